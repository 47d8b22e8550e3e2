// Stand-in for the AMap SDK's marker: keeps its options, animation, object and state.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

public final class Marker {
    private final MarkerOptions options;
    private Animation animation;
    private Object object;
    private boolean removed;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    // Nothing animates here; reports whether there was an animation to start.
    public boolean startAnimation() {
        return animation != null;
    }

    public void showInfoWindow() {
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    // A removed marker drops out of AMap.getMarkers() and is no longer drawn.
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public MarkerOptions getOptions() {
        return options;
    }
}
