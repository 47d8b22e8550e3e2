// Stand-in for the AMap SDK's camera update: an opaque change applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final int BOUNDS = 0;
    static final int POSITION = 1;
    static final int ZOOM = 2;
    static final int TILT = 3;

    final int kind;
    final LatLngBounds bounds;
    final int padding;
    final CameraPosition position;
    final float value;

    CameraUpdate(int kind, LatLngBounds bounds, int padding, CameraPosition position, float value) {
        this.kind = kind;
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
        this.value = value;
    }
}
