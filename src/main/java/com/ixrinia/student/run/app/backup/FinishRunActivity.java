/*
 * Shows the result of a finished run: the speed, pace, time and distance strings from the
 * launching intent go into text views, and the recorded track, passed as JSON, is replayed on an
 * AMap map. drawRunTrack parses the track, places a start marker and zooms the camera to fit every
 * point. When that camera move first finishes, the points are projected to screen positions and
 * animated in recordPathView, and only after that animation ends does drawRoute put the real
 * polylines and markers on the map. drawRoute hands each pair of neighbouring points to
 * drawSegment, which keeps one solid speed-coloured line or one dotted pause line growing and
 * starts a new one whenever the pause flag changes. The share button takes a map screenshot,
 * stacks the bottom stats panel under it and passes the image to ShareHelper.
 */
package com.ixrinia.student.run.app.backup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.base.utils.DensityUtils;
import cn.bluemobi.dylan.http.JsonParse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.utils.ColoredPath;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.ixrinia.student.run.app.utils.RecordPathView;
import com.ixrinia.student.run.app.utils.ShareHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FinishRunActivity extends BaseActivity {

    /**
     * Raw JSON list of pass points from the "okPointList" extra; it stays null when the extra is
     * absent, which drawRunTrack treats as no pass points.
     */
    private String okPointJson;
    private MapView mapView;
    /**
     * Raw JSON list of track points from the "latLngTimeSpeed" extra; each entry is later read for
     * latitude, longitude, speed and the puase flag, and without it nothing is drawn.
     */
    private String latLngTimeSpeedJson;
    /**
     * Track coordinates in recorded order, filled by drawRunTrack; the first and last entries
     * place the start and end markers, and the whole list sets the camera bounds.
     */
    private ArrayList<LatLng> latLngs = new ArrayList<>();
    private PolylineOptions polylineOptions = new PolylineOptions();
    /**
     * One color per segment of the current solid line, so it holds one fewer entry than that line
     * has points; it is cleared when a pause starts a dotted line.
     */
    private List<Integer> colorValues = new ArrayList<>();
    private AMap map;
    private PolylineOptions dottedPolylineOptions = new PolylineOptions();
    /**
     * At most one of solidPolyline and dottedPolyline is non-null while the route is drawn,
     * because drawSegment nulls the other whenever it starts a line; a null tells drawSegment to
     * start a new line instead of extending one.
     */
    private Polyline solidPolyline;
    private Polyline dottedPolyline;
    private RecordPathView recordPathView;
    private LinearLayout bottomLayout;
    private TextView speedView;
    private TextView timeView;
    private TextView paceView;
    private TextView distanceView;


    @Override
    public void initTitleBar() {
        setTitle("已完成跑步");
        // The share button runs shareScreenshot, whose work happens later in the map screenshot
        // callback.
        setRightButton("分享", this::shareScreenshot);
    }

    @Override
    public void initData() {
        // The text views are looked up in initViews, so that must have run before this method.
        speedView.setText(getIntent().getStringExtra("speed"));
        paceView.setText(getIntent().getStringExtra("peisu"));
        timeView.setText(getIntent().getStringExtra("time"));
        distanceView.setText(getIntent().getStringExtra("distance"));
        if (getIntent().hasExtra("okPointList")) {
            okPointJson = getIntent().getStringExtra("okPointList");
        }
        if (getIntent().hasExtra("latLngTimeSpeed")) {
            latLngTimeSpeedJson = getIntent().getStringExtra("latLngTimeSpeed");
        }
        // Called last so both JSON fields are already set; drawRunTrack returns early when the
        // track extra is missing or empty.
        drawRunTrack();
    }

    @Override
    protected int getContentView() {
        return R.layout.ac_finish_run;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        bottomLayout = findViewById(R.id.ll_bottom);
        speedView = findViewById(R.id.tv_speed);
        timeView = findViewById(R.id.tv_time);
        paceView = findViewById(R.id.tv_peisu);
        distanceView = findViewById(R.id.tv_distance);
        mapView = findViewById(R.id.map);
        // The AMap MapView needs its lifecycle forwarded: onCreate gets the saved state here, and
        // the onResume, onPause and onDestroy overrides below pass on the rest.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        mapView.setForeground(new ColorDrawable(ContextCompat.getColor(mContext, R.color.semitransparent)));
        recordPathView = findViewById(R.id.rpv);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void addListener() {

    }

    @Override
    public void onClick(View v) {

    }

    private void shareScreenshot() {
        // The screenshot arrives in a callback, so the footer capture and the share happen there
        // rather than in this method.
        map.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                // bottomLayout is captured from its drawing cache when the screenshot arrives, so
                // the stats shown at that moment end up in the footer.
                Bitmap footerBitmap = captureViewBitmap(bottomLayout);
                bitmap = appendFooter(bitmap, footerBitmap);
                new ShareHelper(FinishRunActivity.this).share(bitmap);
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {

            }
        });
    }

    public void drawRunTrack() {        //地图跑步数据展示
        List<Map<String, Object>> okPoints = new ArrayList<>();
        // The track JSON must be present and have at least one point, because latLngs.get(0)
        // below needs a first point; the pass points may be missing.
        if (TextUtils.isEmpty(latLngTimeSpeedJson)) {
            return;
        }
        // fastjson parses the track into a list of string-keyed maps; coordinates and flags are
        // read from them later with JsonParse.
        List<Map<String, Object>> latLngTimeSpeeds = JSON.parseObject(latLngTimeSpeedJson, new TypeReference<List<Map<String, Object>>>() {
        }.getType());    // 解析跑步路程对象信息
        if (!TextUtils.isEmpty(okPointJson)) {
            okPoints.addAll(JSON.parseObject(okPointJson, new TypeReference<List<Map<String, Object>>>() {
            }.getType()));
        }
        // An empty list leaves no first point for the start marker, so nothing is drawn.
        if (latLngTimeSpeeds.isEmpty()) {
            return;
        }
        for (Map<String, Object> latLngTimeSpeed : latLngTimeSpeeds) {  //循环填入路程坐标
            LatLng latLng = new LatLng(JsonParse.getDouble(latLngTimeSpeed, "latitude"), JsonParse.getDouble(latLngTimeSpeed, "longitude"));
            latLngs.add(latLng);
        }
        // The start marker appears with a one-second scale animation from zero to full size.
        BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start);
        MarkerOptions startOptions = new MarkerOptions()
                .position(latLngs.get(0))//设置定位数据
                .icon(startIcon)  // 设置定位图标
                .zIndex(9.0f)
                .draggable(true);
        Marker marker = map.addMarker(startOptions);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        scaleAnimation.setDuration(1000);
        marker.setAnimation(scaleAnimation);
        marker.startAnimation();
        // The replay waits for the camera move started at the end of this method to finish, so the
        // screen projection below matches the final fitted view.
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            // Ensures only the first finished camera move starts the replay; later pans or zooms
            // do not rebuild it.
            boolean started = false;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                if (!started) {
                    started = true;
                    ColoredPath coloredPath = new ColoredPath();
                    // Each pair of neighbouring points becomes one screen-space segment in the
                    // theme color, so n points give n-1 segments and a single point gives an empty
                    // path.
                    for (int i = 1; i < latLngs.size(); i++) {
                        LatLng startLatLng = latLngs.get(i - 1);
                        LatLng endLatLng = latLngs.get(i);
                        Point startPoint = map.getProjection().toScreenLocation(startLatLng);
                        Point endPoint = map.getProjection().toScreenLocation(endLatLng);
                        coloredPath.addSegment(startPoint, endPoint, ContextCompat.getColor(mContext, R.color.themeColor), ContextCompat.getColor(mContext, R.color.themeColor));

                    }
                    recordPathView.setPath(coloredPath);
                    // The on-map route is drawn only after the replay animation ends; the overlay
                    // view is cleared and hidden first so it no longer covers the polylines.
                    recordPathView.setOnAnimEnd(() -> {
                        recordPathView.clear();
                        recordPathView.setVisibility(View.GONE);
                        drawRoute(latLngTimeSpeeds, okPoints);
                    });
                }
            }
        });

        //计算包含全部轨迹点的范围
        LatLngBounds.Builder builder = LatLngBounds.builder();
        LatLngBounds bounds = builder.build();
        // The builder is rebuilt after each include, so bounds ends up covering every point in
        // latLngs.
        for (LatLng latLng : latLngs) {
            bounds = builder.include(latLng).build();
        }
        // Fits all points with 50dp padding over 2000 ms; the end of this move triggers the replay
        // listener above.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(50, mContext)), 2000, null);
    }

    /**
     * Turns on the decor view's drawing cache and returns that cache bitmap, which covers the
     * whole window.
     */
    public static Bitmap captureActivityBitmap(Activity activity) {
        activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
        return activity.getWindow().getDecorView().getDrawingCache();
    }

    /**
     * Builds the view's drawing cache and returns it, reflecting the view as currently laid out.
     */
    public Bitmap captureViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    private Bitmap appendFooter(Bitmap mapBitmap, Bitmap footerBitmap) {
        // With no screenshot there is nothing to share, so null is returned. footerBitmap must be
        // non-null.
        if (mapBitmap == null)
            return null;
        int width1 = mapBitmap.getWidth();
        int height1 = mapBitmap.getHeight();
        int width2 = footerBitmap.getWidth();
        int height2 = footerBitmap.getHeight();
        // The result is as wide as the map shot and as tall as both images together; a 1080x1600
        // map and a 1080x300 footer give 1080x1900, with the footer starting at y 1600.
        Bitmap bitmap = Bitmap.createBitmap(width1, height1 + height2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill shows through wherever the footer is narrower than the map.
        canvas.drawRGB(255, 255, 255);
        canvas.drawBitmap(mapBitmap, 0, 0, null);
        // The footer is right-aligned: a 1000-pixel-wide footer under a 1080-pixel map starts at x
        // 80, leaving an 80-pixel white strip on the left.
        canvas.drawBitmap(footerBitmap, width1 - width2, (height1), null);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 画笔
        textPaint.setColor(Color.BLACK);        // 字体颜色
        textPaint.setTextSize(DensityUtils.dp2px(20, mContext));//字体大小
        Rect bounds = new Rect();
        String appName = getString(R.string.app_name);
        textPaint.getTextBounds(appName, 0, appName.length(), bounds);
        // The app name is drawn over the top-left of the map image, 20dp high, with its baseline
        // at y 50.
        canvas.drawText(appName, 50, 50, textPaint);//在(50,50)位置用该画笔绘制文字
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }


    /**
     * trackPoints must hold at least one entry; drawRunTrack only calls this after checking that.
     */
    private void drawRoute(List<Map<String, Object>> trackPoints, List<Map<String, Object>> okPoints) {
        PolylineOptions options;// 绘制路线的点、颜色（分速度颜色、暂停为虚线）等信息，在地图上展示出来
        // A fresh options object seeded with only the first point starts the solid line, so the
        // first non-paused segment extends it instead of creating a second line.
        polylineOptions = new PolylineOptions();
        LatLng firstLatLng = new LatLng(JsonParse.getDouble(trackPoints.get(0), "latitude"), JsonParse.getDouble(trackPoints.get(0), "longitude"));
        options = polylineOptions.add(firstLatLng)   // 地图绘制 路程线路展示
                .width(DensityUtils.dp2px(5, mContext))               // 宽度
                .colorValues(colorValues)       // 按照每一段的数据展示不同颜色
                .zIndex(10); // 地图层级设置
        solidPolyline = map.addPolyline(options);
        // Point i supplies both the speed and the puase flag for the segment from point i-1 to
        // point i. With A, then B normal, C paused and D normal: A-B extends the seeded solid
        // line, B-C starts a dotted line, and C-D starts a new solid line.
        for (int i = 1; i < trackPoints.size(); i++) {
            LatLng latLng;
            Map<String, Object> trackPoint = trackPoints.get(i);
            latLng = new LatLng(JsonParse.getDouble(trackPoints.get(i - 1), "latitude"), JsonParse.getDouble(trackPoints.get(i - 1), "longitude"));
            // drawSegment takes the newer point first and the older point second.
            drawSegment(new LatLng(JsonParse.getDouble(trackPoint, "latitude"), JsonParse.getDouble(trackPoint, "longitude")), latLng, JsonParse.getFloat(trackPoint, "speed"), JsonParse.getBoolean(trackPoint, "puase"));
        }
        // Each pass point gets a fixed, non-draggable marker at the same z-level as the start and
        // end markers.
        for (Map<String, Object> okPoint : okPoints) {
            BitmapDescriptor okPointIcon = BitmapDescriptorFactory.fromResource(R.mipmap.dkh);
            double latitude = JsonParse.getDouble(okPoint, "latitude");
            double longitude = JsonParse.getDouble(okPoint, "longitude");
            MarkerOptions okPointOptions = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))//设置定位数据
                    .icon(okPointIcon)  // 设置定位图标
                    .zIndex(9.0f)
                    .draggable(false);
            map.addMarker(okPointOptions);
        }

        BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_end);
        // The end marker uses the last parsed coordinate, which is the same point as the last
        // entry of trackPoints.
        MarkerOptions endMarker = new MarkerOptions()
                .position(latLngs.get(latLngs.size() - 1))//设置定位数据
                .icon(marker)  // 设置定位图标
                .zIndex(9.0f)
                .draggable(true);
        map.addMarker(endMarker);
    }

    /**
     * currentLatLng is the newer point and lastLatLng the older one. A new line is seeded with both,
     * in the order older then newer. An existing line gets only the newer point, since the older
     * one is already its last point.
     */
    private void drawSegment(LatLng currentLatLng, LatLng lastLatLng, float speed, boolean puase) { //地图画线，状态改变时颜色覆盖避免交迭，速度变化时颜色跟着变化等
        // A paused segment after solid segments drops the solid line's references and colors, so
        // the next normal segment starts a new solid line rather than joining across the pause.
        if (puase) {  //暂停时画虚线，状态切换时重新起一条线
            if (dottedPolyline == null) {
                polylineOptions = null;
                solidPolyline = null;
                colorValues.clear();
                dottedPolylineOptions = new PolylineOptions();
                dottedPolyline = map.addPolyline(dottedPolylineOptions.add(lastLatLng, currentLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .setDottedLine(true)
                        .color(ContextCompat.getColor(mContext, R.color.colorBlack))
                        .zIndex(10));
            } else {
                dottedPolyline.setOptions(dottedPolylineOptions.add(currentLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .setDottedLine(true)
                        .color(ContextCompat.getColor(mContext, R.color.colorBlack))
                        .zIndex(10));
            }
        } else {
            // Each normal segment adds exactly one color, keeping colorValues one shorter than the
            // points of the current solid line: a new line has two points and one color, and each
            // extension adds one of each.
            int color = DateUtil.getSpeedColor(mContext, speed);
            colorValues.add(color);
            if (solidPolyline == null) {
                // Ending the dotted line here means a later pause starts a fresh dotted line
                // instead of extending the old one.
                dottedPolylineOptions = null;
                dottedPolyline = null;
                polylineOptions = new PolylineOptions();
                solidPolyline = map.addPolyline(polylineOptions.add(lastLatLng, currentLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .colorValues(colorValues)
                        .geodesic(true)
                        .zIndex(10));
            } else {
                // Extending reuses polylineOptions, which already ends with lastLatLng, and
                // reapplies every option with gradient coloring so the per-segment colors blend.
                solidPolyline.setOptions(polylineOptions.add(currentLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .colorValues(colorValues)
                        .useGradient(true)
                        .geodesic(true)
                        .zIndex(10)
                        .color(DateUtil.getSpeedColor(mContext, speed)));
            }
        }
    }
}
