/*
 * Shows one run's details: four summary figures and the route on an AMap map, first played as an
 * animated drawing and then redrawn as real map overlays. initData gets the figures and two JSON
 * strings (track points and check points) from a server request keyed by sportRecordId or from
 * intent extras, then calls drawTrack. drawTrack parses the points into mLatLngs, adds the start
 * marker and zooms the camera to fit them. The first finished camera move hands screen-space
 * segments to the RecordPathView, whose end callback calls drawRoute to add polylines and markers.
 * The title bar's share button merges a map screenshot with the bottom panel.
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
import com.ixrinia.student.run.app.utils.ColoredPath;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.ixrinia.student.run.app.utils.RecordPathView;
import com.ixrinia.student.run.app.utils.ShareHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跑步详情，带轨迹动画
 */
public class RunRecordDetailActivityBackUp extends BaseActivity {

    //根布局
    private LinearLayout mLlRoot;
    //底部布局
    private LinearLayout mLlBottom;
    private TextView mTvSpeed;
    private TextView mTvTime;
    private TextView mTvPeisu;
    private TextView mTvDistance;

    //地图
    private AMap mAMap;
    private MapView mMapView;
    //路径容器
    private RecordPathView mRpv;
    //坐标
    private ArrayList<LatLng> mLatLngs = new ArrayList<>();

    /**实线*/
    private PolylineOptions mPolylineOptions = new PolylineOptions();
    /**虚线*/
    private PolylineOptions mPolylineDottedOptions = new PolylineOptions();
    /** 速度颜色数组*/
    private List<Integer> mSpeedColors = new ArrayList<>();

    /**
     * Solid polyline currently being extended. drawSegment sets it to null when a paused point
     * starts a dotted stretch, so the next moving point opens a new one.
     */
    private Polyline colorfulPolyline;
    /**
     * Dotted polyline for paused stretches. It is set to null in turn when a moving point ends the
     * pause.
     */
    private Polyline dottedPolyline;
    /**
     * Track JSON: a list of objects with latitude, longitude, speed and puase keys, as read by
     * drawTrack and drawRoute.
     */
    private String mTrackJson;
    /**
     * Check point JSON: a list of latitude/longitude objects drawn as dkh markers. drawTrack draws
     * nothing at all when this string is empty.
     */
    private String mOkPointList;

    @Override
    protected int getContentView() {
        return R.layout.ac_run_detail;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mLlRoot = findViewById(R.id.ll_root);
        mLlBottom = findViewById(R.id.ll_bottom);
        mTvSpeed = findViewById(R.id.tv_speed);
        mTvTime = findViewById(R.id.tv_time);
        mTvPeisu = findViewById(R.id.tv_peisu);
        mTvDistance = findViewById(R.id.tv_distance);
        mMapView = findViewById(R.id.map);
        // MapView needs the activity's lifecycle calls forwarded to it. That starts with onCreate
        // here, before getMap, and continues in onResume, onPause, onSaveInstanceState and
        // onDestroy.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        // Lays a semitransparent colour drawable over the map view's content.
        mMapView.setForeground(new ColorDrawable(ContextCompat.getColor(mContext, R.color.semitransparent)));
        mRpv = findViewById(R.id.rpv);
    }

    @Override
    public void addListener() {

    }

    @Override
    public void initTitleBar() {
        setTitle("跑步详情");
        // Sharing is started only from this title bar button, through the asynchronous map
        // screenshot in shareScreenshot.
        setRightButton("分享", () -> shareScreenshot());
    }

    @Override
    public void initData() {
        // The root stays hidden until figures exist; with neither extra present it never appears.
        mLlRoot.setVisibility(View.GONE);
        // Because this is an if / else if, a server record takes precedence over locally passed
        // data when both extras are present.
        if (getIntent().hasExtra("sportRecordId")){
            String sportRecordId = getIntent().getStringExtra("sportRecordId");
            Http.with(mContext)
                    .setObservable(Http.getApiService(RunApi.class).getSportRecordDetail(sportRecordId))
                    .setDataListener(new HttpCallBack() {
                        @Override
                        public void netOnSuccess(Map<String, Object> resultObj) {
                            mLlRoot.setVisibility(View.VISIBLE);
                            mTvSpeed.setText(JsonParse.getString(resultObj,"avgspeed"));//平均配速
                            mTvPeisu.setText(JsonParse.getString(resultObj,"speed"));//速度
                            mTvTime.setText(JsonParse.getString(resultObj,"sportTime"));
                            mTvDistance.setText(JsonParse.getString(resultObj,"sportRange"));//距离

                            //经纬度列表
                            mTrackJson = JsonParse.getString(resultObj,"gitudeLatitude");
                            //虚点
                            mOkPointList = JsonParse.getString(resultObj, "okPointList");

                            // Drawing waits for the response because drawTrack reads the two
                            // fields just set.
                            drawTrack();
                        }
                    });
        } else if (getIntent().hasExtra("latLngTimeSpeed")){
            // On the local path the figures arrive as ready strings, so the root is shown at once
            // without a request.
            mLlRoot.setVisibility(View.VISIBLE);

            mTvSpeed.setText(getIntent().getStringExtra("speed"));//平均配速
            mTvPeisu.setText(getIntent().getStringExtra("peisu"));//速度
            mTvTime.setText(getIntent().getStringExtra("time"));
            mTvDistance.setText(getIntent().getStringExtra("distance"));// 距离

            //虚点
            mOkPointList = getIntent().getStringExtra("okPointList");

            //经纬度列表
            mTrackJson = getIntent().getStringExtra("latLngTimeSpeed");
            drawTrack();

        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the map save its state into the same bundle that initViews later passes back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void shareScreenshot() {
        // The screenshot arrives in a callback, so merging and sharing happen there, and the
        // bottom panel is captured at that moment.
        mAMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                Bitmap merged=mergeWithFooter(bitmap,captureView(mLlBottom));
                new ShareHelper(RunRecordDetailActivityBackUp.this).share(merged);
            }
            @Override
            public void onMapScreenShot(Bitmap bitmap, int i) {
            }
        });
    }

    /**
     * 画轨迹（具体判断那种轨迹及之后的操作）
     */
    public void drawTrack() {
        // 经纬度列表
        List<Map<String, Object>> track;
        if(!TextUtils.isEmpty(mTrackJson)){
            // fastjson reads the string as a list of maps, and each value is then looked up by key
            // through JsonParse.
            track = JSON.parseObject(mTrackJson, new TypeReference<List<Map<String, Object>>>() {});
        } else {
            return;
        }

        // 虚点信息
        List<Map<String, Object>> okPoints;
        if(!TextUtils.isEmpty(mOkPointList)) {
            okPoints = JSON.parseObject(mOkPointList, new TypeReference<List<Map<String, Object>>>() {});
        } else {
            // A missing check point string also returns here, so such a run shows neither the
            // track nor any markers.
            return;
        }

        // An empty list would leave no first point for mLatLngs.get(0) and the start marker below.
        if (track.isEmpty()) {
            return;
        }
        // mLatLngs keeps the same order as track, so index 0 is the start and the last element is
        // the end marker in drawRoute.
        for (Map<String, Object> trackPoint : track) {
            LatLng latLng = new LatLng(JsonParse.getDouble(trackPoint,"latitude"),
                    JsonParse.getDouble(trackPoint,"longitude"));
            mLatLngs.add(latLng);
        }

        BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start);
        // The start marker sits on the first coordinate with zIndex 9, one below the route
        // polylines' 10.
        MarkerOptions startOptions = new MarkerOptions().position(mLatLngs.get(0))
                .icon(startBitmap).zIndex(9.f).draggable(true);
        Marker startMarker = mAMap.addMarker(startOptions);
        //开始的图标添加一个缩放动画，从0%到100%
        ScaleAnimation animation = new ScaleAnimation(0,1,0,1);
        // The marker scales from 0 to full size on both axes over 1000 ms.
        animation.setDuration(1000);
        startMarker.setAnimation(animation);
        startMarker.startAnimation();

        /*
         * 添加监听器，监听地图的放大和缩小以及移动的变化，目的是监听回调图层完成的工作
         */
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            /**
             * 为了解决移动和放大或者缩小的时候，动画会执行多次的问题，设置一个标志变量，保证只执行一次。
             */
            private boolean isCallBack = false;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                //当前动画没有回调的时候才回调
                if (!isCallBack) {
                    //防止被再次回调
                    isCallBack = true;

                    //把轨迹点转换成屏幕坐标，交给路径容器播放动画
                    ColoredPath path = new ColoredPath();
                    // Each point is joined to its predecessor, so n points give n-1 segments, all
                    // in the theme colour. With a single point the path stays empty.
                    for (int i = 1; i < mLatLngs.size(); i++) {
                        LatLng preLatLng = mLatLngs.get(i - 1);
                        LatLng curLatLng = mLatLngs.get(i);

                        // Screen positions are taken only after the camera settles, so the
                        // animated path lines up with the map as zoomed by the bounds animation
                        // below.
                        Point startPoint = mAMap.getProjection().toScreenLocation(preLatLng);
                        Point endPoint = mAMap.getProjection().toScreenLocation(curLatLng);
                        int themeColor = ContextCompat.getColor(mContext, R.color.themeColor);
                        path.addSegment(startPoint, endPoint, themeColor, themeColor);
                    }
                    mRpv.setPath(path);
                    // When the overlay animation ends, the overlay is cleared and hidden, and the
                    // same parsed lists are redrawn as map polylines and markers through
                    // drawRoute.
                    mRpv.setOnAnimEnd(()->{
                        mRpv.clear();
                        mRpv.setVisibility(View.GONE);
                        drawRoute(track, okPoints);
                    });
                }
            }
        });

        /**
         * 根据轨迹点调整地图的范围
         */
        LatLngBounds.Builder builder = LatLngBounds.builder();

        LatLngBounds bounds = builder.build();

        /**
         * 地图的范围，确保在可视范围内必须包含这些点.
         */
        for (LatLng latLng : mLatLngs) {
            // Each include widens the builder and is rebuilt, so after the loop bounds covers
            // every track point.
            bounds = builder.include(latLng).build();
        }
        // 自适应布局
        mAMap.animateCamera(CameraUpdateFactory
                .newLatLngBounds(bounds, DensityUtils.dp2px(50, mContext)),2000,null);
    }

    /**
     * Captures a View as a Bitmap through its drawing cache
     */
    public Bitmap captureView(View view) {
        // Enables and builds the drawing cache, then returns the cached bitmap; the cache is left
        // enabled afterwards.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    //结合图片
    private Bitmap mergeWithFooter(Bitmap mapShot,Bitmap footer) {
        // Without a map screenshot nothing is merged, and null is passed on to ShareHelper.
        if ( mapShot == null){
            return null;
        }
        int w1 = mapShot.getWidth(), h1 = mapShot.getHeight();
        int w2 = footer.getWidth();
        // The result keeps the map's width and stacks the footer below it. For example, a
        // 1080x1500 map with a 1000x300 footer gives 1080x1800, with the footer right-aligned at
        // x=80, y=1500.
        Bitmap result = Bitmap.createBitmap(w1, h1+footer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The white fill shows wherever the footer is narrower than the map.
        canvas.drawRGB(255, 255, 255);
        canvas.drawBitmap(mapShot, 0, 0, null);
        canvas.drawBitmap(footer ,w1-w2,h1,null);

        Rect bounds;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(DensityUtils.dp2px(20, mContext));
        bounds = new Rect();
        String appName = getString(R.string.app_name);
        paint.getTextBounds(appName, 0, appName.length(), bounds);
        // The app name is drawn in black 20 dp text with its baseline at (50, 50), over the
        // top-left of the map image.
        canvas.drawText(appName, 50,50,paint);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return result;
    }

    /**
     * 动画播放结束后，画出轨迹、画速度、画起始点、画虚点
     * @param track 经纬度列表
     * @param okPoints 虚点列表
     */
    private void drawRoute(List<Map<String, Object>> track,List<Map<String, Object>> okPoints){
        // 画实线的option
        mPolylineOptions = new PolylineOptions();
        //画第一个点
        LatLng first = new LatLng(JsonParse.getDouble(track.get(0),"latitude"),
                JsonParse.getDouble(track.get(0),"longitude"));
        // The route opens as a one-point solid polyline, so drawSegment's first moving point
        // extends it instead of starting a new line. mSpeedColors is still empty here.
        colorfulPolyline = mAMap.addPolyline(
                mPolylineOptions.add(first)
                        .width(DensityUtils.dp2px(5, mContext))
                        .colorValues(mSpeedColors)
                        .zIndex(10));

        // 画线
        for (int i = 1; i < track.size(); i++) {
            // 当前点的坐标
            Map<String, Object> curPoint = track.get(i);

            // 速度
            float speed = JsonParse.getFloat(track.get(i),"speed");
            // 是否暂停
            boolean puase = JsonParse.getBoolean(track.get(i),"puase");

            LatLng preLatLng = new LatLng(JsonParse.getDouble(track.get(i-1),"latitude"),
                    JsonParse.getDouble(track.get(i-1),"longitude"));
            LatLng curLatLng = new LatLng(JsonParse.getDouble(curPoint,"latitude"),
                    JsonParse.getDouble(curPoint,"longitude"));

            // Example: flags false, false, true, true, false on points 1 to 5 extend the first
            // solid line through point 2, open a dotted line from point 2 to 3 and extend it to 4,
            // then open a new solid line from 4 to 5.
            drawSegment(curLatLng, preLatLng, speed, puase);
        }

        //画虚点
        for (Map<String, Object> okPoint : okPoints) {
            // Each check point gets its own non-draggable dkh marker; an empty list adds none.
            BitmapDescriptor dkh = BitmapDescriptorFactory.fromResource(R.mipmap.dkh);

            double latitude = JsonParse.getDouble(okPoint,"latitude");
            double longitude = JsonParse.getDouble(okPoint,"longitude");

            MarkerOptions okp = new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(dkh).zIndex(9.f).draggable(false);
            mAMap.addMarker(okp);

        }

        //画结束点
        BitmapDescriptor endBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_end);
        // The end marker uses the last parsed coordinate, the same point as the last entry of track.
        MarkerOptions endOption = new MarkerOptions()
                .position(mLatLngs.get(mLatLngs.size() - 1)).icon(endBitmap)
                .zIndex(9.f).draggable(true);
        mAMap.addMarker(endOption);
    }

    /**
     * 根据当前点和前一个点画小段距离
     * @param curLatLng 当前坐标
     * @param preLatLng 上一个坐标
     * @param speed 速度
     * @param puase 是否暂停
     */
    private void drawSegment(LatLng curLatLng, LatLng preLatLng, float speed, boolean puase){
        // Only one of colorfulPolyline and dottedPolyline is live at a time. Switching modes nulls
        // the other, so the next segment of that kind starts a new polyline.
        if (puase) {
            // 如果当前点是暂停之后的第一个点
            if (dottedPolyline == null) {
                // 清空实线的列表和选项
                mPolylineOptions = null;
                // Dropping the solid references and colours makes the next moving point open a
                // fresh solid polyline with its own colour list.
                colorfulPolyline = null;
                mSpeedColors.clear();

                // The new dotted line starts at the previous point, so it joins the end of the
                // stretch before it.
                mPolylineDottedOptions = new PolylineOptions();
                //画虚线
                dottedPolyline = mAMap.addPolyline(
                        mPolylineDottedOptions.add(preLatLng,  curLatLng)
                                .width(DensityUtils.dp2px(5, mContext))
                                .setDottedLine(true)
                                .color(ContextCompat.getColor(mContext, R.color.colorBlack))
                                .zIndex(10));
            } else {
                // Later paused points append only their own coordinate, because the previous one
                // is already in the options.
                dottedPolyline.setOptions(mPolylineDottedOptions.add(curLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .setDottedLine(true)
                        .color(ContextCompat.getColor(mContext, R.color.colorBlack))
                        .zIndex(10));
            }
        } else {
            // One colour per moving point is appended, from the speed through
            // DateUtil.getSpeedColor, before the line is created or extended.
            mSpeedColors.add(DateUtil.getSpeedColor(mContext, speed));
            // 如果上一个点是暂停的
            if (colorfulPolyline == null) {
                //清空虚线列表和选项
                mPolylineDottedOptions = null;
                dottedPolyline = null;
                //画实线
                mPolylineOptions = new PolylineOptions();
                // Opens with both endpoints, so the solid line starts where the dotted stretch
                // ended.
                colorfulPolyline = mAMap.addPolyline(
                        mPolylineOptions.add(preLatLng, curLatLng)
                                .width(DensityUtils.dp2px(5, mContext))
                                .colorValues(mSpeedColors)
                                .geodesic(true)
                                .zIndex(10));
            } else {
                // Extending reapplies the whole accumulated options and turns on gradient
                // colouring across the colour list.
                colorfulPolyline.setOptions(mPolylineOptions.add(curLatLng)
                        .width(DensityUtils.dp2px(5, mContext))
                        .colorValues(mSpeedColors)
                        .useGradient(true)
                        .geodesic(true)
                        .zIndex(10)
                        .color(DateUtil.getSpeedColor(mContext, speed)));
            }
        }
    }
}
