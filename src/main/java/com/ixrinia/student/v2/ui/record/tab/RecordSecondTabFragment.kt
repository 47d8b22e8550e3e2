/*
 * Draws one record's track on a map. It reads the track JSON from the activity's shared
 * RecordDetailViewModel, turns it into points, and adds a line, start and end markers and a camera
 * fit. The MapView has the fragment's lifecycle calls forwarded to it, from creation to destroy.
 */
package com.ixrinia.student.v2.ui.record.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.alibaba.fastjson.JSON
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.v2.vm.record.RecordDetailViewModel
import cn.bluemobi.dylan.http.JsonParse

/** The record detail's track on the map: a line from the start marker to the end marker. */
class RecordSecondTabFragment : Fragment() {
    private lateinit var mapView: MapView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mapView = inflater.inflate(R.layout.fragment_record_second_tab, container, false) as MapView
        // The map view gets the saved state in its own onCreate before it draws anything.
        mapView.onCreate(savedInstanceState)
        return mapView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewModelProvider(requireActivity()).get(RecordDetailViewModel::class.java).detailMap
            .observe(viewLifecycleOwner) { map ->
                val track = MapValues.getString(map, "gitudeLatitude")
                // A missing or non-array value, such as an empty string, leaves the map blank
                // instead of reaching the JSON parse.
                if (!track.startsWith("[")) return@observe
                val points = JSON.parseArray(track).map {
                    @Suppress("UNCHECKED_CAST")
                    val point = it as Map<String, Any>
                    // Each element is read as an object with latitude and longitude; for example
                    // {"latitude":30.1,"longitude":120.2} becomes LatLng(30.1, 120.2).
                    LatLng(JsonParse.getDouble(point, "latitude"), JsonParse.getDouble(point, "longitude"))
                }
                if (points.isEmpty()) return@observe
                val aMap = mapView.map
                aMap.addPolyline(PolylineOptions().add(*points.toTypedArray()).width(12f)
                    .color(ContextCompat.getColor(requireContext(), R.color.themeColor)))
                aMap.addMarker(MarkerOptions().position(points.first()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start)))
                aMap.addMarker(MarkerOptions().position(points.last()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_end)))
                val bounds = LatLngBounds.builder()
                points.forEach { bounds.include(it) }
                // The camera fits every point with 50 px of padding; a one-point track puts both
                // markers on the same spot.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50))
            }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        // Destroy is forwarded from onDestroyView, because the map view belongs to the fragment's
        // view and onCreateView makes a new one each time.
        mapView.onDestroy()
        super.onDestroyView()
    }
}
