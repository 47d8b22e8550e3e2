package com.ixrinia.student.v2.vm

import android.os.Build
import androidx.lifecycle.ViewModel
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.alibaba.fastjson.JSON
import com.amap.api.maps.model.LatLng
import com.ixrinia.base.util.DeviceUtil
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import com.ixrinia.student.run.app.location.LatLngTimeSpeed
import com.ixrinia.student.run.app.utils.DistanceFormatter
import com.ixrinia.student.v2.data.RunDataHolder
import runrecord.RunRecord
import java.util.Locale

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
        val hours = record.duration / 3_600_000.0
        val pace = if (record.distance > 0) (record.duration / 1000 / (record.distance / 1000)).toLong() else 0L
        Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage().hideFailMessage()
            .setObservable(
                Http.getApiService(RunApi::class.java).uploadRunData(
                    record.userId, record.runType, record.startTime, System.currentTimeMillis(), record.track,
                    identify, TimeFormatter.format(record.duration), DistanceFormatter.format(record.distance),
                    String.format(Locale.US, "%.2f", if (hours > 0) record.distance / 1000 / hours else 0.0),
                    String.format(Locale.US, "%d'%02d\"", pace / 60, pace % 60), record.passPoints,
                    Build.BRAND, Build.MODEL, "Android", Build.VERSION.RELEASE,
                    DeviceUtil.getAppVersionName(App.getAppContext()), record.steps,
                    if (RunDataHolder.getRunValid().value == false) "1" else "0", state
                )
            ).setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    RunRecord.delete(identify)
                    onSuccess()
                }

                override fun netOnOtherStatus(status: Int, message: String?) {
                    // 202: this run was uploaded before.
                    if (status == 202) netOnSuccess(emptyMap()) else keep()
                }

                override fun netOnFailure(e: Throwable?) = keep()

                override fun netOnSuccessServerError(status: Int, message: String?) = keep()

                private fun keep() {
                    record.finished = true
                    RunRecord.save(record)
                    onFail()
                }
            })
    }
}
