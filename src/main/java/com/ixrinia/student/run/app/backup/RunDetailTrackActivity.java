/*
 * Shows a stored run on the map. initData reads the track and the check-in points as JSON from the
 * intent, fits the camera to the track, adds an animated start marker and installs a
 * TrackCameraListener. That listener, through FitAnimEndListener, first hands a screen-space copy
 * of the route to pathView. When pathView's end listener fires, it calls drawTrack. drawTrack lays
 * down speed-coloured solid polylines for moving stretches, black dotted polylines for paused
 * stretches, a marker per check-in point and an end marker. The map view's lifecycle is forwarded
 * from the activity's own callbacks.
 */
package com.ixrinia.student.run.app.backup;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.utils.RecordPathView;
import com.ixrinia.student.run.app.utils.SportTrailView;
import com.ixrinia.student.run.app.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 跑步轨迹
 **/
public class RunDetailTrackActivity extends BaseActivity {


    private MapView mapView;
    /**
     * aMap, pathView and points are package-private because TrackCameraListener and
     * FitAnimEndListener read them directly from this activity.
     */
    AMap aMap;

    RecordPathView pathView;

    /**
     * Track coordinates in recorded order, filled in initData; the camera listener projects them
     * to the screen, and drawTrack takes the end marker from the last entry.
     */
    ArrayList<LatLng> points = new ArrayList<>();

    /**
     * The solid or dotted run currently being extended. Once drawTrack starts, at most one of the
     * two is non-null, because drawSegment nulls one side whenever it opens the other.
     */
    private Polyline polyline, dottedPolyline;
    private PolylineOptions polylineOptions = new PolylineOptions();
    /**
     * Speed colours for the segments of the current solid run, one entry per moving segment; it is
     * cleared whenever a dotted run starts.
     */
    private List<Integer> colorList = new ArrayList();

    private PolylineOptions dottedOptions = new PolylineOptions();

    private SportTrailView trailView;


    @Override
    public void initTitleBar() {
        setTitle("跑步轨迹");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Set here because every later dp conversion, colour lookup and the camera listener read
        // mContext.
        mContext = this;
        mapView = findViewById(R.id.map);
        // The MapView must get onCreate with the saved state before getMap and before the
        // lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        pathView = findViewById(R.id.rpv);


        trailView = findViewById(R.id.stv);
    }


    @Override
    public void addListener() {
    }

    @Override
    public void initData() {

        // Without a track nothing is drawn; without check-in points the track is drawn alone.
        String jsonTrack = getIntent().getStringExtra("gitudeLatitude");
        String jsonPoint = getIntent().getStringExtra("okPointList");

        List<Map<String, Object>> oldTrack = new ArrayList<Map<String, Object>>();
        if (TextUtils.isEmpty(jsonTrack)) {
            return;
        }
        // Each element is a map with latitude and longitude; drawTrack also reads speed and the
        // puase flag from the same maps.
        oldTrack = JSON.parseObject(jsonTrack, new TypeReference<List<Map<String, Object>>>() {
        }.getType());

        List<Map<String, Object>> okPointList = new ArrayList<Map<String, Object>>();
        if (!TextUtils.isEmpty(jsonPoint)) {
            okPointList = JSON.parseObject(jsonPoint, new TypeReference<List<Map<String, Object>>>() {
            }.getType());
        }

        // A track that parses to an empty list stops here, before points.get(0) is needed for the
        // start marker.
        if (oldTrack.isEmpty()) {
            return;
        }
        for (Map<String, Object> trackPoint : oldTrack) {
            LatLng latLng;
            latLng = new LatLng(JsonParse.getDouble(trackPoint, "latitude"),
                    JsonParse.getDouble(trackPoint, "longitude"));

            points.add(latLng);


        }


        // 视野包含全部轨迹点
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        // Each include is followed by a rebuild, so the bounds left after the last pass span every
        // track point.
        LatLngBounds bounds = boundsBuilder.build();
        for (LatLng latLng : points) {
            bounds = boundsBuilder.include(latLng).build();
        }
        // Jumps the camera without animation, keeping a 10 dp margin around the track.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(10, mContext)));

        // 设置起始点
        BitmapDescriptor startBD =
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start);
        // The start marker sits at the first track point with zIndex 9; the polylines use zIndex
        // 10.
        MarkerOptions startMarker = new MarkerOptions().position(points.get(0))
                .icon(startBD).zIndex(9).draggable(true);

        Marker marker = aMap.addMarker(startMarker);

        // Grows the marker from zero to full size on both axes over 1000 ms.
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1);
        anim.setDuration(1000);
        marker.setAnimation(anim);
        marker.startAnimation();


        // Passes the raw maps rather than points because drawTrack needs the speed and puase
        // values that the LatLng list does not keep.
        aMap.setOnCameraChangeListener(new TrackCameraListener(this, oldTrack, okPointList));


    }

    @Override
    protected int getContentView() {
        return R.layout.ac_run_track;
    }

    /**
     * The map view's resume, pause, destroy and save calls are forwarded from the matching
     * activity callbacks.
     */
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


    /**
     * Called from FitAnimEndListener. It opens a solid polyline at the first track point, then
     * hands each later point and its predecessor to drawSegment, so the solid and dotted state
     * carries from one iteration to the next. oldTrack must be non-empty, and it must hold the
     * same points as points, because the end marker is read from that list.
     */
    final void drawTrack(List<Map<String, Object>> oldTrack, List<Map<String, Object>> okPointList) {


        // New options, so the first run does not carry points from an earlier call.
        polylineOptions = new PolylineOptions();

        // 截取的起始点
        LatLng start = new LatLng(JsonParse.getDouble(oldTrack.get(0), "latitude"), JsonParse.getDouble(oldTrack.get(0), "longitude"));
        // Starts with one point and the current colour list. If the first segment is a moving one,
        // drawSegment extends this same polyline through its else branch.
        polyline = aMap.addPolyline(
                polylineOptions.add(start).width(DensityUtils.dp2px(5, mContext)).colorValues(colorList).zIndex(10));
        for (int i = 1; i < oldTrack.size(); i++) {
            Map<String, Object> trackPoint = oldTrack.get(i);


            LatLng startLatLng = new LatLng(JsonParse.getDouble(oldTrack.get(i - 1), "latitude"),
                    JsonParse.getDouble(oldTrack.get(i - 1), "longitude"));
            LatLng endLatLng = new LatLng(JsonParse.getDouble(trackPoint, "latitude"),
                    JsonParse.getDouble(trackPoint, "longitude"));

            // Arguments go current point first, then the previous one, matching drawSegment's
            // parameter order.
            drawSegment(endLatLng, startLatLng, JsonParse.getFloat(trackPoint, "speed"), JsonParse.getBoolean(trackPoint, "puase"));
        }


        // When no check-in JSON was given, this list is empty and no check-in markers are added.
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
        // The end marker uses the last entry of points, which initData built from the same track.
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
        // Example for points 1 to 5 flagged move, move, pause, pause, move. Point 1 extends the
        // initial polyline and point 2 extends it again. Point 3 opens a dotted line from 2 to 3
        // and drops the solid state. Point 4 extends that dotted line. Point 5 opens a new solid
        // line from 4 to 5, with one colour in colorList.
        if (isPause) {

            if (null == dottedPolyline) {
                // Clearing the solid state makes the next moving segment open a new polyline
                // instead of joining across the pause.
                polylineOptions = null;
                polyline = null;

                // Cleared so the next solid run's colours start with its own first segment.
                colorList.clear();
                //虚线
                dottedOptions = new PolylineOptions();
                dottedPolyline = aMap.addPolyline(
                        dottedOptions.add(lastLatLng, currentLatLng).width(DensityUtils.dp2px(5, mContext)).setDottedLine(true)
                                .color(ContextCompat.getColor(mContext, R.color.colorBlack)).zIndex(10));
            } else {
                // setOptions with the grown dotted options redraws the dotted run out to the new
                // point.
                dottedPolyline.setOptions(
                        dottedOptions.add(currentLatLng).width(DensityUtils.dp2px(5, mContext)).setDottedLine(true)
                                .color(ContextCompat.getColor(mContext, R.color.colorBlack)).zIndex(10));
            }
        } else {
            // Each moving segment adds one colour, derived from its speed.
            colorList.add(DateUtil.getSpeedColor(mContext, speed));
            if (null == polyline) {
                // Dropping the dotted state makes the next pause start a new dotted line instead
                // of extending the old one.
                dottedOptions = null;
                dottedPolyline = null;
                polylineOptions = new PolylineOptions();
                polyline = aMap.addPolyline(polylineOptions
                        .add(lastLatLng, currentLatLng).width(DensityUtils.dp2px(5, mContext)).colorValues(colorList).geodesic(true)
                        .zIndex(10));
            } else {
                // When an existing run is extended, the polyline is redrawn with gradient blending
                // across the per-segment colours, and its single colour is also set to this
                // segment's speed colour.
                polyline.setOptions(polylineOptions.add(currentLatLng).width(DensityUtils.dp2px(5, mContext))
                        .colorValues(colorList).useGradient(true).geodesic(true).zIndex(10)
                        .color(DateUtil.getSpeedColor(mContext, speed)));
            }
        }
    }
}
