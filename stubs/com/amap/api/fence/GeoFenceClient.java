// Stand-in for the AMap location SDK's geofence client: it follows the device's GPS locations
// (LocationManager) and, when one enters one of its circles, sends the broadcast named
// by createPendingIntent with the fence and its custom id.
package com.amap.api.fence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.DPoint;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoFenceClient {
    /**
     * Only the entry action exists here; the SDK also has exit and stay actions, which this stub
     * never reports.
     */
    public static final int GEOFENCE_IN = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GeoFence> fences = new ArrayList<>();
    private final Set<GeoFence> inside = new HashSet<>();
    private int activateAction = GEOFENCE_IN;
    private GeoFenceListener listener;
    private String action;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GeoFenceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setActivateAction(int action) {
        activateAction = action;
    }

    public void setGeoFenceListener(GeoFenceListener listener) {
        this.listener = listener;
    }

    /** Adds a circle; the listener hears of it afterwards on the main looper. */
    public void addGeoFence(DPoint point, float radius, String customId) {
        GeoFence fence = new GeoFence(customId, point, radius);
        fences.add(fence);
        // Follows raw GPS fixes from LocationManager instead of the SDK's own positioning, so a
        // fence triggers only with location permission and a GPS fix.
        if (fences.size() == 1) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGeoFenceCreateFinished(Collections.singletonList(fence), GeoFence.ADDGEOFENCE_SUCCESS, customId);
            }
        });
    }

    /** The fence events go out as broadcasts of this action (the returned PendingIntent is not used here). */
    public android.app.PendingIntent createPendingIntent(String action) {
        this.action = action;
        // Gives null, whereas the SDK returns a PendingIntent for this action; only the action
        // string is kept for the broadcasts.
        return null;
    }

    public void removeGeoFence() {
        fences.clear();
        inside.clear();
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    public boolean removeGeoFence(GeoFence fence) {
        inside.remove(fence);
        return fences.remove(fence);
    }

    private void check(LatLng location) {
        for (GeoFence fence : new ArrayList<>(fences)) {
            LatLng center = new LatLng(fence.getCenter().getLatitude(), fence.getCenter().getLongitude());
            boolean in = AMapUtils.calculateLineDistance(center, location) <= fence.getRadius();
            if (!in) {
                inside.remove(fence);
            } else if (inside.add(fence) && action != null && (activateAction & GEOFENCE_IN) != 0) {
                Bundle bundle = new Bundle();
                bundle.putString(GeoFence.BUNDLE_KEY_CUSTOMID, fence.getCustomId());
                bundle.putParcelable(GeoFence.BUNDLE_KEY_FENCE, fence);
                // The bundle holds only the custom id and the fence, without the fence status
                // entry that the SDK's broadcast carries.
                context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtras(bundle));
            }
        }
    }
}
