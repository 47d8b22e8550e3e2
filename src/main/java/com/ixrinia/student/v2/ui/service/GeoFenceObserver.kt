package com.ixrinia.student.v2.ui.service

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import cn.bluemobi.dylan.base.utils.DensityUtils
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.v2.data.RunDataHolder
import com.ixrinia.student.v2.vm.RunViewModel
import dialogs.DialogUtils

/**
 * The run's area: the run params' "geofence" (a list of {latitude, longitude}, the corners of the
 * area) is outlined on the map, and a location outside it shows a warning, once each time the
 * runner leaves. No area (fewer than 3 corners) does nothing.
 */
class GeoFenceObserver(val mActivity: FragmentActivity, var mViewModel: RunViewModel, val aMap: AMap) : LifecycleObserver {
    private var area: List<LatLng> = emptyList()
    private var outside = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        area = MapValues.getList(mViewModel.params, "geofence")
            .map { LatLng(MapValues.getDouble(it, "latitude"), MapValues.getDouble(it, "longitude")) }
        if (area.size < 3) return
        aMap.addPolyline(
            PolylineOptions().add(*area.toTypedArray()).add(area[0])
                .width(DensityUtils.dp2px(2f, mActivity).toFloat())
                .color(ContextCompat.getColor(mActivity, R.color.themeColor))
        )
        RunDataHolder.getLocation().observe(mActivity) { location ->
            val inside = contains(LatLng(location.latitude, location.longitude))
            if (!inside && !outside) {
                DialogUtils.showMessage(mActivity, "您已离开跑步区域，请返回区域内跑步！")
            }
            outside = !inside
        }
    }

    /** Ray casting: whether the point lies within the area's polygon. */
    private fun contains(point: LatLng): Boolean {
        var inside = false
        var j = area.size - 1
        for (i in area.indices) {
            val a = area[i]
            val b = area[j]
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
                point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
