// Stand-in for the AMap SDK's polyline: holds the options it is drawn from.
package com.amap.api.maps.model;

public final class Polyline {
    private PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void setOptions(PolylineOptions options) {
        if (options != null) this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
