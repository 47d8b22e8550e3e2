// Stand-in for the AMap SDK's marker animation base: keeps its duration (nothing animates here).
package com.amap.api.maps.model.animation;

public abstract class Animation {
    private long duration;

    public void setDuration(long durationMs) {
        duration = durationMs;
    }
}
