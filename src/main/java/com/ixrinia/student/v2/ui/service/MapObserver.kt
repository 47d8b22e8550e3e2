/*
 * Draws a run on an AMap map and drives mid-run face checks, using LiveData in RunDataHolder. At
 * creation it styles the location dot, sets zoom and tilt, and makes every map touch reset
 * startTime. It then subscribes to that data. Bounds points widen the camera bounds. The start
 * point adds a marker and replays the stored track. Timer ticks and location updates re-centre the
 * camera once 30 s have passed since startTime. Each live location draws one segment through
 * drawPolyline and checks the distance against the middleFaces thresholds, which may open the face
 * dialog. The location observer uses observeForever, so onDestroy must remove it.
 */
package com.ixrinia.student.v2.ui.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Vibrator
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import cn.bluemobi.dylan.base.utils.DensityUtils
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog
import cn.bluemobi.dylan.http.JsonParse
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.run.app.location.LatLngTimeSpeed
import com.ixrinia.student.run.app.utils.DateUtil
import com.ixrinia.student.run.app.utils.RawSoundPlayer
import com.ixrinia.student.v2.data.RunDataHolder
import com.ixrinia.student.run.app.face.FaceLivenessExpActivity
import com.ixrinia.student.v2.vm.RunViewModel
import com.orhanobut.logger.Logger
import permission.PermissionRequest
import launcher.FaceDetectLauncher
import dialogs.DialogUtils

/**
 * 地图生命周期观察者
 */
class MapObserver(val mActivity: FragmentActivity, var mViewModel: RunViewModel, val aMap: AMap) : LifecycleObserver {
    /**
     * The activity is the owner for most LiveData subscriptions below, so those stop on its own
     * when the activity is destroyed.
     */
    val lifecycleOwner: LifecycleOwner = mActivity
    val mContext: Context = mActivity

    //是否正在进行人脸识别中的标识
    private var faceDetecting = false
    /**
     * Created in onCreate and never reset, so it holds every bounds point received and the camera
     * fits all of them together.
     */
    private var boundsBuilder: LatLngBounds.Builder? = null
    /**
     * Holds one colour per solid segment, appended in drawPolyline and handed to the solid line's
     * options. It is replaced by an empty list when a pause starts, so a new solid line's colours
     * match only its own segments.
     */
    private var colorValues: MutableList<Int> = mutableListOf<Int>()

    //地图用户动作改变后，开始计时，避免每次定位更新都重置地图位置，以免影响用户对地图操作
    var startTime = 0L

    //当前定位
    private var currentLocation: LatLng? = null

    //上一次定位
    private var lastLocation: LatLng? = null

    /**
     * Kept in a field because it is registered with observeForever, and only this same instance
     * can be removed in onDestroy.
     */
    private var locationObserver: Observer<LatLngTimeSpeed>? = null

    /**
     * After the first drawPolyline call exactly one of the solid and dotted lines is non-null.
     * Switching between moving and paused nulls the other pair, so the next segment of that kind
     * starts a new line, while the old line stays drawn.
     */
    private var solidPolylineOptions: PolylineOptions? = null
    private var solidPolyline: Polyline? = null
    private var dottedPolylineOptions: PolylineOptions? = null
    private var dottedPolyline: Polyline? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Seeding startTime here keeps the timer and location observers from re-centring the
        // camera during the first 30 s.
        startTime = System.currentTimeMillis()
        //范围以显示起始点与终点
        boundsBuilder = LatLngBounds.builder()

        //初始化定位蓝点样式类
        val myLocationStyle = MyLocationStyle()
        //设置定位蓝点的Style
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker))
        myLocationStyle.strokeColor(Color.BLACK) // 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180)) // 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1f) // 设置圆形的边框粗细
        myLocationStyle.myLocationType(6)
        aMap.setMyLocationStyle(myLocationStyle)

        aMap.uiSettings.isMyLocationButtonEnabled = true//显示默认的定位按钮
        aMap.isMyLocationEnabled = true // 可触发定位并显示当前位置
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18f))//缩放级别
        aMap.moveCamera(CameraUpdateFactory.changeTilt(0f))//俯仰角

        //地图可视化用户移动后重新开始计时
        aMap.setOnMapTouchListener { startTime = System.currentTimeMillis() }
    }

    /**
     * Also bound to ON_CREATE, so these subscriptions are made once at creation and not on every
     * start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onStart() {
        //人脸识别信息
        middleFaces = JsonParse.getList(mViewModel.params, "middleFaces", Double::class.java)

        //观察地图绘制起点终点
        RunDataHolder.getBoundsPoint().observe(lifecycleOwner, Observer<LatLng?> { latLng ->
            if (latLng != null) {
                // 50 dp of padding, converted to pixels, keeps the bounds points away from the map
                // edges.
                val DEFAULT_PADDING = DensityUtils.dp2px(50.0F, mContext)
                // The builder keeps the points added earlier, so for example a start and an end
                // point are both kept in view.
                boundsBuilder?.include(latLng)
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder?.build(), DEFAULT_PADDING), 1000, null)
            }
        })

        //观察绘制轨迹
        RunDataHolder.getStartPoint().observe(lifecycleOwner, Observer { startPosition ->
            if (startPosition != null) {
                // Gives the timer and onResume a target to centre on before the first live
                // location arrives.
                currentLocation = LatLng(startPosition.latitude, startPosition.longitude)
                addStartMarker(startPosition)
                // Seeds the segment start, so the first live location draws from the start point
                // when no stored track follows.
                lastLocation = startPosition
                val trackPoints = RunDataHolder.getTrackPoints()
                // Replays the stored track in pairs. For 3 points p0, p1 and p2, index 1 draws p0
                // to p1, index 2 draws p1 to p2, and then index reaches 3 and the loop breaks. The
                // speed and pause flag come from the later point of each pair, and lastLocation
                // ends on the final stored point so live drawing continues from there.
                if (trackPoints.size > 1) {
                    val trackSize: Int = trackPoints.size
                    if (1 < trackSize) {
                        var index = 1
                        while (true) {
                            val point = trackPoints.get(index)
                            val previousPoint = trackPoints.get(index - 1)
                            val latLng = LatLng(point.latitude, point.longitude)
                            val previousLatLng = LatLng(previousPoint.latitude, previousPoint.longitude)
                            lastLocation = latLng
                            drawPolyline(latLng, previousLatLng, point.speed, point.isPuase)
                            if (++index >= trackSize) {
                                break
                            }
                        }
                    }
                }
            }
        })

        //地图缩放
        RunDataHolder.getTimer().observe(mActivity, Observer {
            //当用户触摸地图后开始计时，30s内不刷新地图
            if (System.currentTimeMillis() - startTime > 30000L) {
                // This path does not reset startTime, so once the 30 s have passed every tick
                // animates the camera back to currentLocation.
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(currentLocation, 18F)), 500, null)
            }
        })

        //定位变化
        locationObserver = Observer<LatLngTimeSpeed> { trackPoint ->
            if (trackPoint != null) {
                val currentLatLng = LatLng(trackPoint.latitude, trackPoint.longitude)
                currentLocation = currentLatLng
                // The start point observer sets lastLocation. A location that arrives before it,
                // as when the screen is recreated mid-run, draws no segment.
                lastLocation?.let { drawPolyline(currentLatLng, it, trackPoint.speed, trackPoint.isPuase) }
                // The new point becomes the start of the next segment.
                lastLocation = currentLocation
                //判断在中途人脸识别的距离
                val distance = RunDataHolder.getDistance().value ?: 0.0
                checkFaceDistance(distance, currentLocation!!)
                // Resetting startTime here limits this location-driven re-centre to once every 30
                // s, unless a touch resets startTime again.
                if (System.currentTimeMillis() - startTime > 30000L) {
                    startTime = System.currentTimeMillis()
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(currentLocation, 18F)), 500, null)
                }
            }
        }
        // Unlike the observers above, this one keeps receiving updates while the activity is not
        // started.
        RunDataHolder.getLocation().observeForever(locationObserver!!)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Copied to a local value so the lambda uses one value that does not change.
        val initLocation = currentLocation
        initLocation?.let {
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(initLocation, 18F)), 1000, null)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        locationObserver?.let { RunDataHolder.getLocation().removeObserver(it) }
    }

    /**
     * The face count serves as an index into middleFaces, and each threshold is multiplied by 1000
     * before the comparison. For example, with [1.0, 2.5] and a count of 1, the check fires once
     * distance is at least 2500. Once the count reaches the list size, no more checks fire. The
     * faceDetecting flag stops later locations from firing again while a check is still open.
     */
    private fun checkFaceDistance(distance: Double, current: LatLng) {
        val faceNumber = RunDataHolder.getFaceCount().value ?: 0
        val faces = middleFaces
        if (faces.isNullOrEmpty())
            return
        else {
            if (faceNumber >= faces.size)
                return
            val middleFace = faces[faceNumber]
            if (distance >= middleFace * 1000 && !faceDetecting) {
                faceDetecting = true
                RunDataHolder.setFaceDetecting(true)
                // Records where the check fired; after a success this is compared with the
                // location at that time.
                faceLocation = current
                showFaceDetectDialog()
            }
        }
    }

    private var faceLocation: LatLng? = null
    private var middleFaces: List<Double>? = null
    /**
     * 中途人脸识别
     */
    private fun showFaceDetectDialog() {
        // Vibrates for 2000 ms to get the runner's attention.
        val vibrator = mActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(2000);
        //播放原始音频文件
        RawSoundPlayer.play(mContext, R.raw.run_pause_face_live)
        // The factor is multiplied by 1000 and truncated, for example 0.05 becomes 50. That number
        // appears in the spoken and shown message and is the limit later compared with
        // calculateLineDistance, which returns metres.
        val faceOut = MapValues.getDouble(mViewModel.params, "faceDistanceOut")
        var faceOutValue = (faceOut * 1000).toInt()
        var msg = "跑步已暂停，请在${faceOutValue}米范围内进行人脸识别！"
        Logger.d(msg)
        VoiceSpeaker.speak(mContext, msg)
        // Each click on the dialog button asks again for camera and storage permissions before the
        // face activity is launched.
        val dialog = DialogUtils.showOneButtonDialog(mActivity, msg) { oneButtonDialog ->
            PermissionRequest(mActivity).permissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(object : PermissionRequest.PermissionCallback {
                        override fun onGranted() {
                            val launcher = FaceDetectLauncher(mActivity)
                            val intent = Intent(mContext, FaceLivenessExpActivity::class.java)
                            intent.putExtra("identify", MapValues.getString(mViewModel.params, "identify"))
                            intent.putExtra("type", "2")
                            launcher.launch(intent)
                                    .setResultCallback(object : FaceDetectLauncher.ResultCallback {
                                        override fun onResult(resultCode: Int, data: Intent?) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                oneButtonDialog.dismiss()
                                                // Measures how far the runner moved between the
                                                // trigger point and the successful check. Beyond
                                                // faceOutValue the run is marked invalid, but the
                                                // count is still increased, so the next threshold
                                                // becomes active.
                                                val faceDistance = AMapUtils.calculateLineDistance(currentLocation, faceLocation)
                                                if (faceDistance > faceOutValue) {
                                                    RunDataHolder.getRunValid().value = false
                                                }
                                                RunDataHolder.getFaceCount().value = (RunDataHolder.getFaceCount().value
                                                        ?: 0) + 1
                                                RawSoundPlayer.play(mContext, R.raw.face_live_success_run_continue)
                                                iOSOneButtonDialog(mContext).setMessage("人脸识别成功，请继续跑步").show()
                                                // Clearing both flags is the only way the next
                                                // threshold can fire.
                                                faceDetecting = false
                                                RunDataHolder.setFaceDetecting(false)
                                            } else {
                                                oneButtonDialog.dismiss()
                                                // A result other than OK dismisses this dialog and
                                                // opens a new one, with vibration, sound and speech
                                                // again. The faceDetecting flag stays true.
                                                showFaceDetectDialog()
                                            }
                                        }
                                    })
                            // Applies the custom enter and exit animations to the face screen that
                            // was just launched.
                            mActivity.overridePendingTransition(R.anim.anim_exit, R.anim.anim_enter)
                        }

                        override fun onDenied(permission: Array<String>) {
                            // Only a message is shown. The dialog stays open and faceDetecting
                            // stays true, so the next click asks for permission again.
                            DialogUtils.showMessage(mActivity, mContext.getString(R.string.you_refuse_not_face_detection))
                        }

                        override fun onPermanentlyDenied(permission: Array<String>) {
                            DialogUtils.showMessage(mActivity, mContext.getString(R.string.you_refuse_not_face_detection))
                        }
                    })
        }
        // Together these settings stop the dialog from closing on a button click, a back press or
        // an outside touch, so only a face result closes it.
        dialog.setClickAutoCancel(false)
        dialog.isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Paused segments extend a dotted grey line, and moving segments extend a solid line with a
     * speed colour per segment. The first segment after a switch creates a new line from last to
     * current, and later segments add only current. For example, moving A to B and B to C gives a
     * solid line A, B, C with 2 colours. Pausing for C to D starts a dotted line C, D and clears
     * the colours. Resuming for D to E then starts a new solid line D, E with 1 colour.
     */
    private fun drawPolyline(current: LatLng, last: LatLng, speed: Float, pause: Boolean) {
        if (pause) {
            if (dottedPolyline == null) {
                solidPolylineOptions = null
                solidPolyline = null
                colorValues = mutableListOf()
                dottedPolylineOptions = PolylineOptions().add(last, current)
                dottedPolylineOptions!!.width(DensityUtils.dp2px(5.0F, mContext).toFloat())
                dottedPolylineOptions!!.setDottedLine(true)
                dottedPolylineOptions!!.color(ContextCompat.getColor(mContext, R.color.cardDivider))
                dottedPolylineOptions!!.zIndex(DensityUtils.dp2px(5.0F, mContext).toFloat())
                dottedPolyline = aMap.addPolyline(dottedPolylineOptions)
            } else {
                dottedPolylineOptions?.add(current)
                dottedPolylineOptions?.width(DensityUtils.dp2px(5.0F, mContext).toFloat())
                dottedPolylineOptions?.setDottedLine(true)
                dottedPolylineOptions?.color(ContextCompat.getColor(mContext, R.color.cardDivider))
                dottedPolylineOptions?.zIndex(DensityUtils.dp2px(5.0F, mContext).toFloat())
                // Assigning the changed options again pushes the longer point list to the polyline
                // already on the map.
                dottedPolyline?.options = dottedPolylineOptions
            }
        } else {
            // The colour is added before the line is created or extended, so the number of colours
            // equals the number of segments, with 1 for a new line.
            colorValues.add(DateUtil.getSpeedColor(mContext, speed))
            if (solidPolyline == null) {
                dottedPolylineOptions = null
                dottedPolyline = null
                solidPolylineOptions = PolylineOptions()
                        .add(last, current)
                        .width(DensityUtils.dp2px(5.0F, mContext).toFloat())
                        .colorValues(colorValues)
                        .zIndex(DensityUtils.dp2px(5.0F, mContext).toFloat())
                solidPolyline = aMap.addPolyline(solidPolylineOptions)
            } else {
                solidPolylineOptions?.add(current)
                solidPolylineOptions?.width(DensityUtils.dp2px(5.0F, mContext).toFloat())
                solidPolylineOptions?.colorValues(colorValues)
                // Gradient drawing is switched on only when an existing solid line is extended,
                // once it has two or more colours.
                solidPolylineOptions?.useGradient(true)
                solidPolylineOptions?.zIndex(DensityUtils.dp2px(5.0F, mContext).toFloat())
                solidPolylineOptions?.color(DateUtil.getSpeedColor(mContext, speed))
                solidPolyline?.options = solidPolylineOptions
            }
        }
    }

    /**
     * 标记一个Marker点,通过图标路径。
     */
    private fun addStartMarker(location: LatLng) {
        // Places the start icon with zIndex 9 at the given point; the marker is draggable.
        val startIcon: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start)
        val startOption: MarkerOptions = MarkerOptions()
                .position(location)
                .icon(startIcon) // 起点
                .zIndex(9F)
                .draggable(true)
        aMap.addMarker(startOption)
    }
}
