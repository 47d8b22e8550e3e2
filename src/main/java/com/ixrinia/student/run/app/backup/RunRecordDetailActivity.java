/*
 * Shows one run's figures and route. initData fills four text views, either from a server record
 * fetched by id or from intent extras, then calls loadRoute. loadRoute parses the track, adds an
 * animated start marker, animates the camera to fit the route and registers a one-shot camera
 * listener. That listener hands a screen-space path to pathView; when pathView's end listener
 * fires, drawTrack draws speed-coloured and dotted polylines plus check-in and end markers. The
 * share button takes a map screenshot, appends the bottom panel beneath it, writes the app name on
 * it and shares the result.
 */
package com.ixrinia.student.run.app.backup;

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
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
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
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.run.app.utils.RecordPathView;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.ixrinia.student.run.app.utils.ColoredPath;
import com.ixrinia.student.run.app.utils.ShareHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 运动记录详情界面
 **/
public class RunRecordDetailActivity extends BaseActivity {

    /**
     * contentLayout stays hidden until figures arrive; bottomLayout is also the image appended
     * under the map when sharing.
     */
    private LinearLayout contentLayout, bottomLayout;

    private TextView speedText, timeText, paceText, distanceText;

    private MapView mapView;
    private AMap aMap;

    private RecordPathView pathView;

    /**
     * Track JSON, taken from "gitudeLatitude" in the server result or from the "latLngTimeSpeed"
     * extra; loadRoute does nothing while it is empty.
     */
    private String trackJson;

    /**
     * Check-in JSON; when it is empty, loadRoute uses an empty list and no check-in markers are
     * drawn.
     */
    private String pointJson;

    /**
     * Track coordinates in recorded order, appended by loadRoute; the end marker in drawTrack is
     * read from the last entry.
     */
    private ArrayList<LatLng> points = new ArrayList<>();

    /**
     * The solid or dotted run being extended; drawSegment nulls one side whenever it opens the
     * other.
     */
    private Polyline polyline, dottedPolyline;
    private PolylineOptions polylineOptions = new PolylineOptions();
    /**
     * Speed colours for the current solid run, one per moving segment, cleared when a dotted run
     * starts.
     */
    private List<Integer> colorList = new ArrayList();

    private PolylineOptions dottedOptions = new PolylineOptions();

    @Override
    public void initTitleBar() {
        setTitle("跑步详情");
        // The right title button runs shareMap.
        setRightButton("分享", this::shareMap);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        contentLayout = findViewById(R.id.ll_root);
        bottomLayout = findViewById(R.id.ll_bottom);
        speedText = findViewById(R.id.tv_speed);
        timeText = findViewById(R.id.tv_time);
        paceText = findViewById(R.id.tv_peisu);
        distanceText = findViewById(R.id.tv_distance);

        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        // Lays a semi-transparent colour over the map view as its foreground.
        mapView.setForeground(new ColorDrawable(ContextCompat.getColor(mContext, R.color.semitransparent)));

        pathView = findViewById(R.id.rpv);
    }

    @Override
    public void addListener() {
    }

    @Override
    public void initData() {
        // Hidden first; each branch shows it only once it has figures. With neither extra it stays
        // hidden and no route is loaded.
        contentLayout.setVisibility(View.GONE);
        if (getIntent().hasExtra("sportRecordId")) {
            String recordId = getIntent().getStringExtra("sportRecordId");

            // loadRoute runs only inside the success callback, so drawing waits for the response
            // that fills trackJson and pointJson.
            Http.with(mContext).setObservable(
                    Http.getApiService(RunApi.class).getSportRecordDetail(recordId))
                    .setDataListener(new HttpCallBack() {
                        @Override
                        public void netOnSuccess(Map<String, Object> result) {
                            contentLayout.setVisibility(View.VISIBLE);
                            // The "avgspeed" value goes to the speed text and the "speed" value to
                            // the pace text.
                            speedText.setText(JsonParse.getString(result, "avgspeed"));
                            paceText.setText(JsonParse.getString(result, "speed"));
                            timeText.setText(JsonParse.getString(result, "sportTime"));
                            distanceText.setText(JsonParse.getString(result, "sportRange"));

                            trackJson = JsonParse.getString(result, "gitudeLatitude");
                            pointJson = JsonParse.getString(result, "okPointList");

                            loadRoute();
                        }
                    });
        } else if (getIntent().hasExtra("latLngTimeSpeed")) {
            // The local branch reads all four figures and both JSON strings from intent extras
            // instead of the server.
            contentLayout.setVisibility(View.VISIBLE);
            speedText.setText(getIntent().getStringExtra("speed"));
            paceText.setText(getIntent().getStringExtra("peisu"));
            timeText.setText(getIntent().getStringExtra("time"));
            distanceText.setText(getIntent().getStringExtra("distance"));
            this.pointJson = getIntent().getStringExtra("okPointList");
            trackJson = getIntent().getStringExtra("latLngTimeSpeed");
            loadRoute();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.ac_run_detail;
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
    public void onSaveInstanceState(Bundle bundle) {
        mapView.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onClick(View v) {

    }

    private void shareMap() {
        // The screenshot arrives in a callback. Only the one-argument overload acts; the overload
        // with a status does nothing.
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap) {


                // The bottom panel's drawing cache is appended below the screenshot before the
                // image is shared.
                bitmap = mergeWithWatermark(bitmap, getViewBitmap(bottomLayout));
                new ShareHelper(RunRecordDetailActivity.this).share(bitmap);
            }

        });
    }

    /**
     * Needs the track JSON; okPointList may be missing. It returns without drawing if the track is
     * empty or parses to an empty list.
     */
    public void loadRoute() {
        if (TextUtils.isEmpty(trackJson)) {
            return;
        }
        // Each element is a map with latitude and longitude; drawTrack also reads speed and puase
        // from the same maps.
        List<Map<String, Object>> oldTrack = JSON.parseObject(trackJson, new TypeReference<List<Map<String, Object>>>() {
        }.getType());

        List<Map<String, Object>> okPointList = TextUtils.isEmpty(pointJson) ? new ArrayList<>()
                : JSON.parseObject(pointJson, new TypeReference<List<Map<String, Object>>>() {
        }.getType());

        // The check-in list is already parsed here, but an empty track still ends the method
        // before anything is drawn.
        if (oldTrack.isEmpty()) {
            return;
        }

        for (Map<String, Object> trackPoint : oldTrack) {
            LatLng latLng;
            latLng = new LatLng(JsonParse.getDouble(trackPoint, "latitude"),
                    JsonParse.getDouble(trackPoint, "longitude"));

            points.add(latLng);
        }

        BitmapDescriptor startBD =
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start);
        // The start marker sits at the first track point and grows from zero to full size over
        // 1000 ms.
        MarkerOptions startMarker = new MarkerOptions().position(points.get(0))
                .icon(startBD).zIndex(9).draggable(true);

        Marker marker = aMap.addMarker(startMarker);
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1);
        anim.setDuration(1000);
        marker.setAnimation(anim);
        marker.startAnimation();

        // Registered before the camera animation below, so that when this move finishes, the route
        // preview is built from screen positions that match the fitted view.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            // Set on the first finished camera move, so later pans or zooms do not rebuild the
            // preview.
            private boolean fitted = false;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

                if (fitted) { // 只绘制一次
                    return;
                }

                fitted = true;

                ColoredPath coloredPath = new ColoredPath();

                // Starts at 1 so that each step joins point i-1 to point i; a single-point track
                // adds no segment.
                for (int i = 1; i < points.size(); i++) {
                    LatLng last = points.get(i - 1);
                    LatLng now = points.get(i);

                    Point startPoint = aMap.getProjection().toScreenLocation(last);
                    Point endPoint = aMap.getProjection().toScreenLocation(now);

                    // Both ends use the theme colour, so the preview is one colour; speed colours
                    // appear only once drawTrack runs.
                    int themeColor = ContextCompat.getColor(mContext, R.color.themeColor);
                    coloredPath.addSegment(startPoint, endPoint, themeColor, themeColor);
                }


                pathView.setPath(coloredPath);
                // When pathView's end listener fires, the preview is cleared and hidden, then the
                // real track is drawn from the lists captured by this lambda.
                pathView.setOnAnimEnd(() -> {
                    pathView.clear();
                    pathView.setVisibility(View.GONE);

                    drawTrack(oldTrack, okPointList);
                });
            }
        });

        // 视野包含全部轨迹点
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        // Each include is followed by a rebuild, so the final bounds span every track point.
        LatLngBounds bounds = boundsBuilder.build();
        for (LatLng latLng : points) {
            bounds = boundsBuilder.include(latLng).build();
        }
        // Animates over 2000 ms with a 50 dp margin, with no callback of its own; the camera
        // listener above picks up the finish.
        aMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(50, mContext)),
                2000, null);

    }

    /**
     * 获取 View 截图
     *
     * @param v 获取该 View 的截图
     * @return
     */
    public Bitmap getViewBitmap(View v) {
        // Turns on the view's drawing cache, builds it and returns that cached bitmap.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * 将水印图片叠加至地图截屏图上
     *
     * @param mapScreenshot 高德地图生成的地图截屏
     * @return
     */
    private Bitmap mergeWithWatermark(Bitmap mapScreenshot, Bitmap watermark) {
        // A null screenshot returns null, and shareMap then passes null on to ShareHelper.
        if (mapScreenshot == null) return null;
        int w = mapScreenshot.getWidth(), h = mapScreenshot.getHeight();

        int watermarkWidth = watermark.getWidth();
        // The height is the map height plus the panel height. For example, a 1080×1600 map with a
        // 1080×300 panel gives 1080×1900, with the panel drawn at (0, 1600).
        Bitmap merged = Bitmap.createBitmap(w, h + watermark.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        // A white base, so any area covered by neither bitmap, such as beside a panel narrower
        // than the map, shows as white.
        canvas.drawRGB(255, 255, 255);
        canvas.drawBitmap(mapScreenshot, 0, 0, null);// 在 0，0坐标开始画入底图

        // The panel is right-aligned at x = w - watermarkWidth; a narrower panel leaves white to
        // its left.
        canvas.drawBitmap(watermark, w - watermarkWidth, h, null);// 在 w - watermarkWidth,h坐标开始画入水印图片
        // 加入文字
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);

        textPaint.setTextSize(DensityUtils.dp2px(20, mContext));
        Rect bounds = new Rect();
        String text = getString(R.string.app_name);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The app name is drawn at a fixed (50, 50), with y as the text baseline, so it lies over
        // the map's top-left corner.
        float x = 50, y = 50;

        canvas.drawText(text, x, y, textPaint);

        canvas.save(Canvas.ALL_SAVE_FLAG); // 保存
        canvas.restore();// 存储
        return merged;
    }


    /**
     * Called from the preview's end listener. It opens a solid polyline at the first track point,
     * then passes each later point and its predecessor to drawSegment, so run state carries across
     * iterations. Check-in markers and the end marker follow. oldTrack must be non-empty and hold
     * the same points as points.
     */
    private void drawTrack(List<Map<String, Object>> oldTrack, List<Map<String, Object>> okPointList) {
        polylineOptions = new PolylineOptions();

        // 截取的起始点
        LatLng start = new LatLng(JsonParse.getDouble(oldTrack.get(0), "latitude"), JsonParse.getDouble(oldTrack.get(0), "longitude"));
        // Starts with one point; if the first segment is a moving one, drawSegment extends this
        // polyline rather than opening a new one.
        polyline = aMap.addPolyline(
                polylineOptions.add(start).width(DensityUtils.dp2px(5, mContext)).colorValues(colorList).zIndex(10));
        for (int i = 1; i < oldTrack.size(); i++) {
            Map<String, Object> trackPoint = oldTrack.get(i);


            LatLng startLatLng = new LatLng(JsonParse.getDouble(oldTrack.get(i - 1), "latitude"),
                    JsonParse.getDouble(oldTrack.get(i - 1), "longitude"));
            LatLng endLatLng = new LatLng(JsonParse.getDouble(trackPoint, "latitude"),
                    JsonParse.getDouble(trackPoint, "longitude"));

            // Arguments go current point first, then the previous one, matching drawSegment's
            // parameters.
            drawSegment(endLatLng, startLatLng, JsonParse.getFloat(trackPoint, "speed"), JsonParse.getBoolean(trackPoint, "puase"));
        }


        for (Map<String, Object> okPoint : okPointList) {
            BitmapDescriptor dotBD =
                    BitmapDescriptorFactory.fromResource(R.mipmap.dkh);
            LatLng dotLatLng;

            double lat = JsonParse.getDouble(okPoint, "latitude");
            double lng = JsonParse.getDouble(okPoint, "longitude");

            dotLatLng = new LatLng(lat, lng);

            MarkerOptions dotMarker = new MarkerOptions().position(dotLatLng)
                    .icon(dotBD).zIndex(9).draggable(false);

            aMap.addMarker(dotMarker);

        }

        // 设置终点
        BitmapDescriptor endBD =
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_end);
        // The end marker uses the last entry of points, which loadRoute built from the same track.
        MarkerOptions endMarker = new MarkerOptions()
                .position(points.get(points.size() - 1))
                .icon(endBD).zIndex(9).draggable(true);
        aMap.addMarker(endMarker);
    }

    /**
     * 绘制分段不同颜色线
     *
     * @param currentLatLng
     * @param lastLatLng
     */
    private void drawSegment(LatLng currentLatLng, LatLng lastLatLng, float speed, boolean isPause) {
        // A pause opens a black dotted run or extends the open one. A moving segment adds its
        // speed colour and opens or extends a solid run. For example, flags move, pause, move give
        // three separate polylines.
        if (isPause) {

            if (null == dottedPolyline) {
                // Clearing the solid state makes the next moving segment start a new polyline
                // instead of joining across the pause.
                polylineOptions = null;
                polyline = null;

                // Cleared so the next solid run's colours begin at its own first segment.
                colorList.clear();
                //虚线
                dottedOptions = new PolylineOptions();
                dottedPolyline = aMap.addPolyline(
                        dottedOptions.add(lastLatLng, currentLatLng).width(DensityUtils.dp2px(5, mContext)).setDottedLine(true)
                                .color(ContextCompat.getColor(mContext, R.color.colorBlack)).zIndex(10));
            } else {
                dottedPolyline.setOptions(
                        dottedOptions.add(currentLatLng).width(DensityUtils.dp2px(5, mContext)).setDottedLine(true)
                                .color(ContextCompat.getColor(mContext, R.color.colorBlack)).zIndex(10));
            }
        } else {
            colorList.add(DateUtil.getSpeedColor(mContext, speed));
            if (null == polyline) {
                // Dropping the dotted state makes the next pause start a new dotted line.
                dottedOptions = null;
                dottedPolyline = null;
                polylineOptions = new PolylineOptions();
                polyline = aMap.addPolyline(polylineOptions
                        .add(lastLatLng, currentLatLng).width(DensityUtils.dp2px(5, mContext)).colorValues(colorList).geodesic(true)
                        .zIndex(10));
            } else {
                // Extending an existing run redraws it with gradient blending across the
                // per-segment colours, and also sets its single colour to this segment's speed
                // colour.
                polyline.setOptions(polylineOptions.add(currentLatLng).width(DensityUtils.dp2px(5, mContext))
                        .colorValues(colorList).useGradient(true).geodesic(true).zIndex(10)
                        .color(DateUtil.getSpeedColor(mContext, speed)));
            }
        }
    }
}
