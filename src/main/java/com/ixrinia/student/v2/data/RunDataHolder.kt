package com.ixrinia.student.v2.data

import androidx.lifecycle.MutableLiveData
import com.amap.api.maps.model.LatLng
import com.ixrinia.student.R
import com.ixrinia.student.run.app.location.LatLngTimeSpeed

/**
 * The state of the run in progress, shared by the run screen and its services. LocationService
 * writes the track, time, distance, speed, pace and GPS state, StepService the steps; clear()
 * starts everything afresh (new LiveData, so nothing of the last run is delivered again).
 */
object RunDataHolder {
    /** The run's settings (the sportsSet the run screen was started with). */
    val sportsSet: MutableMap<String, Any?> = HashMap()

    var stepLive = MutableLiveData(0); private set
    /** Set by the run screen at each location. */
    var startTimeLive = MutableLiveData<Long>(); private set
    /** Counted (not paused) run time in milliseconds. */
    var elapsedLive = MutableLiveData(0L); private set
    var speedLive = MutableLiveData("0.00"); private set
    var paceLive = MutableLiveData("--"); private set
    var gpsStateLive = MutableLiveData(R.mipmap.ic_gps_weak); private set
    var gpsTipsLive = MutableLiveData(""); private set

    /** True while an end or cancel dialog is open: the run is paused. */
    var isStopping = false

    /** The must-pass points passed: {id, time, content, latitude, longitude}. */
    val passPoints: MutableList<Map<String, Any>> = mutableListOf()

    private var location = MutableLiveData<LatLngTimeSpeed>()
    private var distance = MutableLiveData(0.0)
    private var boundsPoint = MutableLiveData<LatLng?>()
    private var startPoint = MutableLiveData<LatLng>()
    private val trackPoints: MutableList<LatLngTimeSpeed> = mutableListOf()
    private var timer = MutableLiveData<Long>()
    private var faceCount = MutableLiveData(0)
    private var faceDetecting = false
    private var runValid = MutableLiveData(true)

    /** Each location of the run (paused ones flagged). */
    fun getLocation(): MutableLiveData<LatLngTimeSpeed> = location

    /** Metres run (paused stretches not counted). */
    fun getDistance(): MutableLiveData<Double> = distance

    /** Each point that widened the track's bounds, the start point first. */
    fun getBoundsPoint(): MutableLiveData<LatLng?> = boundsPoint

    fun getStartPoint(): MutableLiveData<LatLng> = startPoint

    fun getTrackPoints(): MutableList<LatLngTimeSpeed> = trackPoints

    /** Ticks each second of the run. */
    fun getTimer(): MutableLiveData<Long> = timer

    /** Mid-run face checks done. */
    fun getFaceCount(): MutableLiveData<Int> = faceCount

    /** True while a mid-run face check is pending: the run is paused. */
    fun setFaceDetecting(detecting: Boolean) {
        faceDetecting = detecting
    }

    fun isPaused(): Boolean = isStopping || faceDetecting

    /** False once a face check was done too far from where it was asked for. */
    fun getRunValid(): MutableLiveData<Boolean> = runValid

    fun clear() {
        sportsSet.clear()
        stepLive = MutableLiveData(0)
        startTimeLive = MutableLiveData()
        elapsedLive = MutableLiveData(0L)
        speedLive = MutableLiveData("0.00")
        paceLive = MutableLiveData("--")
        gpsStateLive = MutableLiveData(R.mipmap.ic_gps_weak)
        gpsTipsLive = MutableLiveData("")
        isStopping = false
        passPoints.clear()
        location = MutableLiveData()
        distance = MutableLiveData(0.0)
        boundsPoint = MutableLiveData()
        startPoint = MutableLiveData()
        trackPoints.clear()
        timer = MutableLiveData()
        faceCount = MutableLiveData(0)
        faceDetecting = false
        runValid = MutableLiveData(true)
    }
}
