package com.ixrinia.student.v2.vm

import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.amap.api.maps.model.LatLng
import com.ixrinia.student.run.app.location.LatLngTimeSpeed
import com.ixrinia.student.v2.data.RunDataHolder
import runrecord.RunRecord

/**
 * The run in progress: its settings (params: identify, runType, context, isClock, list, isEndFace,
 * surplusNum, middleFaces, faceDistanceOut), the record this device keeps of it (loadRecord) and
 * its upload when it ends (stopRun).
 */
class RunViewModel : ViewModel() {
    val params: MutableMap<String, Any?> = HashMap()

    fun setSportsParams(map: Map<String, Any?>) {
        params.putAll(map)
    }

    /**
     * The record kept on this device under identify, or null. Its time, distance, track and passed
     * points go back into RunDataHolder before the callback, which restores the steps.
     */
    fun loadRecord(identify: String, callback: (RunRecord?) -> Unit) {
        val record = RunRecord.all().firstOrNull { it.identify == identify }
        if (record != null) {
            RunDataHolder.elapsedLive.value = record.duration
            RunDataHolder.getDistance().value = record.distance
            val track = JSON.parseArray(record.track, LatLngTimeSpeed::class.java)
            RunDataHolder.getTrackPoints().addAll(track)
            track.firstOrNull()?.let { RunDataHolder.getStartPoint().value = LatLng(it.latitude, it.longitude) }
            JSON.parseArray(record.passPoints).forEach {
                @Suppress("UNCHECKED_CAST")
                RunDataHolder.passPoints.add(it as Map<String, Any>)
            }
        }
        callback(record)
    }

    /**
     * Uploads the run (state 0 finished, 1 cancelled) from the record the location service kept.
     * On success the record is deleted; otherwise it stays here as a finished record for a later
     * upload.
     */
    fun stopRun(state: Int, onSuccess: () -> Unit, onFail: () -> Unit) {
        val identify = params["identify"]?.toString() ?: ""
        val record = RunRecord.all().firstOrNull { it.identify == identify } ?: return onFail()
        record.uploadType = state
        RunRecord.upload(record, System.currentTimeMillis(), if (RunDataHolder.getRunValid().value == false) "1" else "0") {
            if (it) onSuccess() else onFail()
        }
    }
}
