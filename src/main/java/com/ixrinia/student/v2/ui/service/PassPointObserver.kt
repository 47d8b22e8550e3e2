/*
 * Draws must-pass checkpoints on an AMap map and turns each checkpoint not yet passed into an
 * entry geofence, then reacts when the geofence client broadcasts an entry. On ON_CREATE it reads
 * the point list from the view model's params and redraws points already recorded in
 * RunDataHolder.passPoints. It then adds a marker and a fence only for the remaining points. On
 * ON_DESTROY it removes the fences and unregisters the receiver. The checkpoint "id" ties the
 * parts together: it is the fence custom id, the marker's object and the "id" key of each stored
 * record.
 */
package com.ixrinia.student.v2.ui.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import cn.bluemobi.dylan.base.utils.DensityUtils
import com.amap.api.fence.GeoFence
import com.amap.api.fence.GeoFenceClient
import com.amap.api.fence.GeoFenceListener
import com.amap.api.location.DPoint
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.run.app.utils.RawSoundPlayer
import com.ixrinia.student.v2.data.RunDataHolder
import com.ixrinia.student.v2.vm.RunViewModel
import com.orhanobut.logger.Logger
import dialogs.DialogUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class PassPointObserver(
    val mActivity: FragmentActivity,
    var mViewModel: RunViewModel,
    val aMap: AMap
) : LifecycleObserver {

    /**
     * Created only in setupGeoFences, so it stays null when the point list is empty, and the safe
     * calls in onDestroy then do nothing.
     */
    private var geoFenceClient: GeoFenceClient? = null
    private var stickyIntent: Intent? = null
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that was
     * never registered, as happens when the point list is empty.
     */
    private var receiverRegistered = false
    /**
     * Built lazily by the first fence point. If no point needs a fence it stays null, and the
     * camera is not moved.
     */
    private var boundsBuilder: LatLngBounds.Builder? = null

    //已添加的必经点标记(用于区分不同围栏)
    private val list = mutableListOf<Marker>()
    /**
     * Replaced in onCreate. The receiver searches it by id to find the checkpoint's "content"
     * text.
     */
    private var pointList: List<Map<String, Any>> = ArrayList()

    private val mGeoFenceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BROADCAST_ACTION) {
                //获取广播携带的围栏信息
                val bundle = intent.extras ?: return
                // The custom id is the point id given to addGeoFence, so it matches both a marker
                // object and a point "id".
                val customId = bundle.getString(GeoFence.BUNDLE_KEY_CUSTOMID) ?: return
                val fence = bundle.getParcelable<GeoFence>(GeoFence.BUNDLE_KEY_FENCE)
                if (fence == null) return
                val item =
                    pointList.firstOrNull { MapValues.getString(it, "id") == customId }
                // Removes the normal-icon marker for this checkpoint so the pass-icon marker
                // replaces it. The isRemoved check keeps a repeated broadcast from removing it
                // twice.
                list.forEach {
                    if (it.getObject().toString() == customId) {
                        if (!it.isRemoved) it.remove()
                    }
                }
                val descriptor = BitmapDescriptorFactory.fromResource(
                    R.mipmap.img_point_must_pass
                )
                val latitude = fence.center.latitude
                val longitude = fence.center.longitude
                // Uses the default locale and time zone, with a new formatter on each broadcast.
                val passTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                val content = MapValues.getString(item, "content")
                val option = MarkerOptions().position(LatLng(latitude, longitude))
                    .icon(descriptor).zIndex(9f)
                    .title("你已经通过必经点:$content")
                    .draggable(false)
                val map = HashMap<String, Any>()
                map["id"] = customId
                map["time"] = passTime
                map["content"] = content
                map["latitude"] = latitude
                map["longitude"] = longitude
                Logger.d("ActionStatus=${option.title}")
                Logger.d(option.title)
                // This pass marker is added on every broadcast, even when the point was already
                // recorded.
                aMap.addMarker(option).showInfoWindow()
                // Drops the triggered fence so that entering the same area again does not fire for
                // this checkpoint.
                geoFenceClient?.removeGeoFence(fence)
                //避免重复添加已经通过的必经点
                val recordedPoint =
                    RunDataHolder.passPoints.firstOrNull { (MapValues.getString(it, "id") == customId) }
                // Only the first pass of an id plays the sound, stores the record and shows the
                // dialog. Later broadcasts for the same id only redraw the marker.
                if (recordedPoint == null) {
                    RawSoundPlayer.play(mActivity, R.raw.pass_asses)
                    RunDataHolder.passPoints.add(map)
                    DialogUtils.showMessage(mActivity, option.title)
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Takes a mutable copy of the "list" entry from the view model params.
        pointList = MapValues.getList(mViewModel.params, "list").toMutableList()
        Logger.d("pointList=$pointList")
        if (pointList.isNotEmpty()) {
            //添加已经通过的必经点
            restoreMarkers()

            //从全部的点中去掉已经通过的点,计算出最终需要添加的点
            val finalAddList: MutableList<Map<String, Any>> = mutableListOf()
            // Example: with points A, B and C where A is already in passPoints, fences and normal
            // markers are made for B and C only.
            pointList.forEach { item ->
                val passedPoint =
                    RunDataHolder.passPoints.firstOrNull { (MapValues.getString(it, "id") == MapValues.getString(item, "id")) }
                if (passedPoint == null) finalAddList.add(item)
            }
            setupGeoFences(finalAddList)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        //移除创建的围栏
        geoFenceClient?.removeGeoFence()
        if (receiverRegistered) {
            mActivity.unregisterReceiver(mGeoFenceReceiver)
            receiverRegistered = false
        }
    }

    private fun setupGeoFences(finalAddList: List<Map<String, Any?>>) {
        //创建地理围栏的客户端
        geoFenceClient = GeoFenceClient(mActivity).apply {
            //GEOFENCE_IN：进入指定围栏触发报警；
            //GEOFENCE_OUT：离开指定围栏触发报警；
            //GEOFENCE_STAYED：在指定围栏内停留预定时间触发报警。
            setActivateAction(GeoFenceClient.GEOFENCE_IN)
        }
        // For each point, the marker's object is set to its id so the receiver can find it later.
        // The fence uses "okRadius" as its radius, centred on the same coordinates.
        finalAddList.forEach { item ->
            val latitude = MapValues.getDouble(item, "latitude")
            val longitude = MapValues.getDouble(item, "longitude")
            val latLng = LatLng(latitude, longitude)
            val descriptor = BitmapDescriptorFactory.fromResource(
                R.mipmap.img_point_must_normal
            )
            val option = MarkerOptions().position(latLng).icon(descriptor).zIndex(9f)
                .title("必经点：" + MapValues.getString(item, "content"))
                .draggable(false)
            val marker = aMap.addMarker(option)
            val id = MapValues.getString(item, "id")
            marker.`object` = id
            list.add(marker)

            val point = DPoint(latitude, longitude)
            val radius = MapValues.getFloat(item, "okRadius")
            //创建多个地理围栏，每个创建完后回调
            geoFenceClient?.addGeoFence(point, radius, id)
            // Each point extends the bounds, so the camera fits all unpassed points. A single
            // point gives zero-size bounds.
            boundsBuilder = (boundsBuilder ?: LatLngBounds.builder()).include(latLng)
        }
        boundsBuilder?.let {
            // Animates over 2000 ms with 10 dp of padding around the bounds.
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(it.build(), DensityUtils.dp2px(10f, mActivity)),
                2000, null
            )
        }

        //初始化地理围栏回调监听，在添加完围栏后回调
        val geoFenceListener = GeoFenceListener { list, errorCode, _ ->
            if (errorCode == GeoFence.ADDGEOFENCE_SUCCESS) {//判断围栏是否创建成功
                // Here list is the listener's fence list, which shadows the marker list field.
                Logger.d("添加必经点围栏成功!!" + list?.size)
            } else {
                Logger.d("添加必经点围栏失败!!")
            }
        }
        //设置地理围栏回调监听
        geoFenceClient?.setGeoFenceListener(geoFenceListener)

        //初始化广播
        geoFenceClient?.createPendingIntent(BROADCAST_ACTION)
        // The filter action must equal the action passed to createPendingIntent, or the receiver
        // gets no fence broadcasts.
        val mFilter = IntentFilter(BROADCAST_ACTION)
        stickyIntent = ContextCompat.registerReceiver(
            mActivity,
            mGeoFenceReceiver,
            mFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    /**
     * Restored markers are not added to the marker list and get no fence. Their records come from
     * earlier passes kept in RunDataHolder.
     */
    private fun restoreMarkers() {
        val passPoints = RunDataHolder.passPoints
        Logger.d("恢复已经过的必经点$passPoints")
        passPoints.forEach {
            val descriptor = BitmapDescriptorFactory.fromResource(R.mipmap.img_point_must_pass)
            val latitude = MapValues.getDouble(it, "latitude")
            val longitude = MapValues.getDouble(it, "longitude")
            val option = MarkerOptions().position(LatLng(latitude, longitude))
                .icon(descriptor).zIndex(9f)
                .title("你已经通过必经点:" + MapValues.getString(it, "content"))
                .draggable(false)
            aMap.addMarker(option).showInfoWindow()
        }
    }

    companion object {

        /**
         * Shared by the pending intent, the intent filter and the receiver's action check.
         */
        const val BROADCAST_ACTION =
            "com.location.apis.passPoint.broadcast"
    }
}
