/*
 * Fills the record detail's figure labels from the detail map that the activity's
 * RecordDetailViewModel publishes.
 */
package com.ixrinia.student.v2.ui.record.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.v2.vm.record.RecordDetailViewModel

/** The record detail's figures: distance, time, average speed and pace. */
class RecordFirstTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_record_first_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model comes from the activity, so this tab and the map tab share one detailMap
        // and one load; observing with viewLifecycleOwner refills the labels on each new value and
        // stops once this view is gone.
        ViewModelProvider(requireActivity()).get(RecordDetailViewModel::class.java).detailMap
            .observe(viewLifecycleOwner) { map ->
                view.findViewById<TextView>(R.id.tv_distance)!!.text = "里程：${MapValues.getString(map, "sportRange")}公里"
                view.findViewById<TextView>(R.id.tv_time)!!.text = "用时：${MapValues.getString(map, "sportTime")}"
                view.findViewById<TextView>(R.id.tv_speed)!!.text = "平均速度：${MapValues.getString(map, "avgspeed")}公里/小时"
                view.findViewById<TextView>(R.id.tv_peisu)!!.text = "配速：${MapValues.getString(map, "speed")}"
            }
    }
}
