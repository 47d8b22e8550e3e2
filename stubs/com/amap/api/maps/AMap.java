// Stand-in for the AMap SDK's map controller: keeps markers, polylines, camera and listeners.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMap {

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;
    OnMapTouchListener touchListener;

    // Camera: fitted to bounds (with padding) when fitBounds is set, otherwise target + zoom.
    private LatLngBounds fitBounds;
    private int fitPadding;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 10f;
    private float tilt;

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options != null ? options : new MarkerOptions());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options != null ? options : new PolylineOptions());
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag: no location is requested and no location dot is drawn, unlike the
        // SDK.
        myLocationEnabled = enabled;
    }

    // The camera changes at once; listeners hear of it later on the main looper
    // (onCameraChange posted, onCameraChangeFinish + callback.onFinish posted after 0 ms).
    public void moveCamera(CameraUpdate update) {
        apply(update);
        notifyCamera(0, null);
    }

    // As moveCamera, but onCameraChangeFinish and callback.onFinish come durationMs later.
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        // The camera jumps at once with no animation between the old and new positions, and the
        // callback's onCancel is never called.
        apply(update);
        notifyCamera(durationMs, callback);
    }

    public void getMapScreenShot(OnMapScreenShotListener listener) {
        handler.post(() -> listener.onMapScreenShot(view.renderMap()));
    }

    // --- Extra members, not in the SDK: read-only getters for tests. ---

    public List<Marker> getMarkers() {
        List<Marker> live = new ArrayList<>();
        for (Marker m : markers) if (!m.isRemoved()) live.add(m);
        return Collections.unmodifiableList(live);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /**
     * Package-private here, though the SDK's AMap offers getCameraPosition publicly; bearing is
     * always 0 because this stub has no rotation.
     */
    CameraPosition getCameraPosition() {
        int[] size = view.viewport();
        float z = fitBounds == null ? zoom
                : (float) (Math.log(scale(size[0], size[1]) * 360 / 256) / Math.log(2));
        return new CameraPosition(target, z, tilt, 0f);
    }

    // --- Internals shared with MapView and Projection. ---

    Point toPixels(LatLng latLng) {
        int[] size = view.viewport();
        return toPixels(latLng, size[0], size[1]);
    }

    // Linear mapping around the camera target; longitude is shrunk by cos(latitude).
    Point toPixels(LatLng latLng, int w, int h) {
        if (latLng == null) return new Point(w / 2, h / 2);
        // Latitude maps linearly here, not through the SDK's Mercator projection, so points far
        // from the target land away from where the real map would draw them.
        double s = scale(w, h);
        double x = w / 2.0 + (latLng.longitude - target.longitude) * lngFactor() * s;
        double y = h / 2.0 - (latLng.latitude - target.latitude) * s;
        return new Point(clamp(x), clamp(y));
    }

    // Pixels per degree of latitude.
    private double scale(int w, int h) {
        if (fitBounds != null) {
            int pad = Math.max(0, Math.min(fitPadding, Math.min(w, h) / 2 - 1));
            double lngSpan = (fitBounds.northeast.longitude - fitBounds.southwest.longitude) * lngFactor();
            double latSpan = fitBounds.northeast.latitude - fitBounds.southwest.latitude;
            double s = Math.min(lngSpan > 0 ? (w - 2 * pad) / lngSpan : Double.MAX_VALUE,
                    latSpan > 0 ? (h - 2 * pad) / latSpan : Double.MAX_VALUE);
            if (s != Double.MAX_VALUE) return s;
            // A single-point bounds falls back on the zoom level.
        }
        return 256 * Math.pow(2, zoom) / 360;
    }

    private double lngFactor() {
        return Math.max(0.01, Math.cos(Math.toRadians(target.latitude)));
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(-1e9, Math.min(1e9, v)));
    }

    private void apply(CameraUpdate u) {
        if (u == null) return;
        switch (u.kind) {
            case CameraUpdate.BOUNDS:
                // An empty or missing bounds leaves the camera where it is.
                if (u.bounds != null && u.bounds.southwest != null && u.bounds.northeast != null) {
                    fitBounds = u.bounds;
                    fitPadding = u.padding;
                    target = new LatLng((u.bounds.southwest.latitude + u.bounds.northeast.latitude) / 2,
                            (u.bounds.southwest.longitude + u.bounds.northeast.longitude) / 2);
                }
                break;
            case CameraUpdate.POSITION:
                if (u.position != null) {
                    // The bearing in the position is ignored here.
                    if (u.position.target != null) target = u.position.target;
                    zoom = u.position.zoom;
                    tilt = u.position.tilt;
                    fitBounds = null;
                }
                break;
            case CameraUpdate.ZOOM:
                // Zoom is stored unclamped; the SDK keeps zoom between its minimum and maximum
                // levels.
                zoom = u.value;
                fitBounds = null;
                break;
            case CameraUpdate.TILT:
                // Tilt is stored unclamped, unlike the SDK, which limits tilt to a fixed range.
                tilt = u.value;
                break;
        }
        view.invalidate();
    }

    // Posted, never synchronous: a listener registered right after the camera call still hears it.
    private void notifyCamera(long delayMs, CancelableCallback callback) {
        final CameraPosition position = getCameraPosition();
        handler.post(() -> {
            OnCameraChangeListener l = cameraListener;
            if (l != null) l.onCameraChange(position);
        });
        handler.postDelayed(() -> {
            OnCameraChangeListener l = cameraListener;
            if (l != null) l.onCameraChangeFinish(position);
            if (callback != null) callback.onFinish();
        }, Math.max(0, delayMs));
    }
}
