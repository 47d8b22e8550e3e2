package com.ixrinia.student.v2.vm.record

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import com.ixrinia.student.run.app.utils.DistanceFormatter
import runrecord.RunRecord

/**
 * One record's detail for the detail tabs: sportRange (km), sportTime, avgspeed, speed (pace) and
 * gitudeLatitude (the track, a JSON array of latitude/longitude points).
 */
class RecordDetailViewModel : ViewModel() {
    val detailMap = MutableLiveData<Map<String, Any>?>()
    private var exerciseRecordId: String? = null
    private var identify: String? = null
    private var status: String? = null

    fun setExerciseRecordId(exerciseRecordId: String?) {
        this.exerciseRecordId = exerciseRecordId
    }

    fun setIdentify(identify: String?) {
        this.identify = identify
    }

    fun setStatus(status: String?) {
        this.status = status
    }

    /** A run kept on this device (status -1) is read here by identify, any other from the server by id. */
    fun loadRecordDetail() {
        if (status == "-1") {
            detailMap.value = RunRecord.all().firstOrNull { it.identify == identify }?.let {
                mapOf(
                    "sportRange" to DistanceFormatter.format(it.distance), "sportTime" to TimeFormatter.format(it.duration),
                    "avgspeed" to it.avgSpeed(), "speed" to it.pace(), "gitudeLatitude" to it.track
                )
            }
            return
        }
        Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage()
            .setObservable(Http.getApiService(RunApi::class.java).getSportRecordDetail(exerciseRecordId))
            .setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    detailMap.value = data
                }
            })
    }
}
