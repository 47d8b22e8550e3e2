// Stand-in for the AMap SDK's map view: keeps what the app hands it; renders plainly.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    // Size used for projection and screenshots while the view has not been laid out.
    static final int DEFAULT_WIDTH = 480;
    static final int DEFAULT_HEIGHT = 800;
    private static final int BACKGROUND = 0xFFF2EFE9;
    private static final int MARKER_COLOR = 0xFFE53935;

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint();
    private final Map<Integer, Bitmap> icons = new HashMap<>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The map exists from construction, so callers that read it before onCreate also get it.
    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        invalidate();
    }

    /**
     * Empty here, as are onPause and onSaveInstanceState, whereas the SDK's view pauses and
     * resumes its rendering through these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Only drops the icon cache; the map keeps its markers and polylines and the view can
        // still draw, while the SDK's map is torn down.
        icons.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are only passed to the listener: no pan or pinch gesture moves the camera,
        // unlike the SDK's map.
        if (map.touchListener != null) map.touchListener.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawMap(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
    }

    // Pixel area the map projects into: the view's size, or a default one before layout.
    int[] viewport() {
        int w = getWidth(), h = getHeight();
        return w > 0 && h > 0 ? new int[] {w, h} : new int[] {DEFAULT_WIDTH, DEFAULT_HEIGHT};
    }

    // The map alone (no children, no foreground), as the SDK's screenshot gives it.
    Bitmap renderMap() {
        int[] size = viewport();
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        drawMap(new Canvas(bitmap), size[0], size[1]);
        return bitmap;
    }

    private void drawMap(Canvas canvas, int w, int h) {
        // No base map tiles are drawn, only a flat background under the app's lines and markers.
        canvas.drawColor(BACKGROUND);
        List<Polyline> lines = new ArrayList<>(map.getPolylines());
        lines.sort(Comparator.comparingDouble(p -> p.getOptions().getZIndex()));
        for (Polyline line : lines) drawPolyline(canvas, line.getOptions(), w, h);
        List<Marker> markers = new ArrayList<>(map.getMarkers());
        markers.sort(Comparator.comparingDouble(m -> m.getOptions().getZIndex()));
        for (Marker marker : markers) drawMarker(canvas, marker.getOptions(), w, h);
    }

    private void drawPolyline(Canvas canvas, PolylineOptions o, int w, int h) {
        List<LatLng> points = o.getPoints();
        List<Integer> colors = o.getColorValues();
        float width = Math.max(1f, o.getWidth());
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(o.isDottedLine() ? new DashPathEffect(new float[] {width * 2, width * 2}, 0) : null);
        Point prev = null;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) == null) continue;
            Point p = map.toPixels(points.get(i), w, h);
            if (prev != null) {
                // Segment i-1 -> i takes colour i-1 of colorValues, else the line's colour.
                paint.setColor(i - 1 < colors.size() ? colors.get(i - 1) : o.getColor());
                canvas.drawLine(prev.x, prev.y, p.x, p.y, paint);
            }
            prev = p;
        }
    }

    private void drawMarker(Canvas canvas, MarkerOptions o, int w, int h) {
        if (o.getPosition() == null) return;
        Point p = map.toPixels(o.getPosition(), w, h);
        Bitmap icon = icon(o.getIcon());
        if (icon != null) {
            // Anchored bottom-centre on its position.
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            return;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MARKER_COLOR);
        canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
    }

    private Bitmap icon(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        int id = descriptor.getResourceId();
        if (!icons.containsKey(id)) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), id);
            } catch (RuntimeException e) {
                // Missing or undecodable resource: drawn as a plain dot instead.
            }
            icons.put(id, bitmap);
        }
        return icons.get(id);
    }
}
