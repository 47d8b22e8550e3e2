/*
 * Records a run's GPS track in a foreground service and publishes the live figures through
 * RunDataHolder. onStartCommand sets up the notification and, once per service instance, finds or
 * makes the RunRecord and asks for GPS updates every second. onLocationChanged then feeds the
 * track, distance, bounds, speed, pace and signal state, while the tick adds run time and saves
 * the record each second. Both run on the main looper, so they never overlap, and onDestroy stops
 * both before a last save.
 */
package com.ixrinia.student.v2.ui.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.alibaba.fastjson.JSON
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.R
import com.ixrinia.student.run.app.location.LatLngTimeSpeed
import com.ixrinia.student.v2.data.RunDataHolder
import runrecord.RunRecord
import java.util.Locale

/**
 * Location tracking during a run, as a foreground service (notification 100) that keeps the run
 * alive with the silent track. Each GPS location becomes RunDataHolder values: the track point
 * (flagged while the run is paused), start point, bounds points, distance, speed, pace and GPS
 * state; the run time ticks each second from the first location, not while paused. The run is
 * kept as a RunRecord (not finished) so an interrupted run can be resumed.
 */
class LocationService : LifecycleService(), LocationListener {
    private val handler = Handler(Looper.getMainLooper())
    private var record: RunRecord? = null
    /**
     * Bounds of the track so far; they stay 0 until the first point sets all four to it.
     */
    private var south = 0.0
    private var north = 0.0
    private var west = 0.0
    private var east = 0.0

    /**
     * Adds a second to the elapsed time only while not paused, but still mirrors it to the timer
     * and saves every second; it reposts itself until onDestroy removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!RunDataHolder.isPaused()) {
                RunDataHolder.elapsedLive.value = (RunDataHolder.elapsedLive.value ?: 0L) + 1000
            }
            RunDataHolder.getTimer().value = RunDataHolder.elapsedLive.value
            save()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        lifecycle.addObserver(SilentMusicObserver())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "跑步", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // StepService posts under the same id and channel, so both services show as one
        // notification.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.icon).setContentTitle("跑步中").build())
        // The null check makes repeated start commands reuse the record and the one location
        // request; a record already kept under the run's identify is picked up instead of a second
        // one being made.
        if (record == null) {
            val identify = MapValues.getString(RunDataHolder.sportsSet, "identify")
            record = RunRecord.all().firstOrNull { it.identify == identify } ?: RunRecord().apply {
                userId = LoginUser.getLoginUser().userId
                this.identify = identify
                runType = MapValues.getInt(RunDataHolder.sportsSet, "runType")
                startTime = System.currentTimeMillis()
                sportsSet = JSON.toJSONString(RunDataHolder.sportsSet)
            }
            save()
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper())
            // A resumed run goes on ticking at once; a new one from its first location.
            if (RunDataHolder.getTrackPoints().isNotEmpty()) handler.postDelayed(tick, 1000)
        }
        // START_NOT_STICKY: a service the system kills is not restarted by it.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val point = LatLng(location.latitude, location.longitude)
        val paused = RunDataHolder.isPaused()
        val track = RunDataHolder.getTrackPoints()
        // The first point of a new run becomes the start point and starts the tick, so time counts
        // from the first fix, not from the service start.
        if (track.isEmpty()) {
            RunDataHolder.getStartPoint().value = point
            handler.postDelayed(tick, 1000)
        } else if (!paused) {
            // Points are appended while paused too, so the first leg after a pause is measured
            // from the last paused point; AMap's straight-line distance adds metres.
            val last = track[track.size - 1]
            RunDataHolder.getDistance().value = (RunDataHolder.getDistance().value ?: 0.0) +
                    AMapUtils.calculateLineDistance(LatLng(last.latitude, last.longitude), point)
        }
        // Bounds change only when a point falls outside them. Example: bounds 30.000 to 30.001
        // latitude, a point at 30.002 raises north to 30.002 and posts it as the bounds point.
        if (track.isEmpty() || point.latitude < south || point.latitude > north ||
            point.longitude < west || point.longitude > east
        ) {
            if (track.isEmpty()) {
                south = point.latitude; north = point.latitude; west = point.longitude; east = point.longitude
            }
            south = minOf(south, point.latitude); north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude); east = maxOf(east, point.longitude)
            RunDataHolder.getBoundsPoint().value = point
        }
        // Location speed is in metres per second, set to 0 while paused so a paused point records
        // no movement.
        val speed = if (paused) 0f else location.speed
        val trackPoint = LatLngTimeSpeed(location.latitude, location.longitude, speed, paused)
        track.add(trackPoint)
        RunDataHolder.speedLive.value = String.format(Locale.US, "%.2f", speed * 3.6)
        // Pace is seconds per kilometre: at 3.0 m/s, 1000 / 3.0 gives 333 s, shown as 5'33", and
        // the speed as 10.80 km/h; at 0 the pace shows "--".
        val pace = if (speed > 0) (1000 / speed).toLong() else 0L
        RunDataHolder.paceLive.value = if (speed > 0) String.format(Locale.US, "%d'%02d\"", pace / 60, pace % 60) else "--"
        val accuracy = location.accuracy
        // Accuracy is the fix's radius in metres: up to 20 counts as strong, up to 50 as medium,
        // anything larger as weak.
        RunDataHolder.gpsStateLive.value = when {
            accuracy <= 20 -> R.mipmap.ic_gps_strong
            accuracy <= 50 -> R.mipmap.ic_gps_medium
            else -> R.mipmap.ic_gps_weak
        }
        RunDataHolder.gpsTipsLive.value = when {
            accuracy <= 20 -> "GPS信号良好"
            accuracy <= 50 -> "GPS信号一般"
            else -> "GPS信号弱，请到空旷处跑步"
        }
        RunDataHolder.getLocation().value = trackPoint
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * The run so far into its RunRecord; not while it is stopping (paused, nothing changes), when
     * the upload deletes the record or keeps it finished.
     */
    private fun save() {
        val record = record ?: return
        if (RunDataHolder.isStopping) return
        record.duration = RunDataHolder.elapsedLive.value ?: 0L
        record.distance = RunDataHolder.getDistance().value ?: 0.0
        record.steps = JSON.toJSONString(listOf(RunDataHolder.stepLive.value ?: 0))
        record.track = JSON.toJSONString(RunDataHolder.getTrackPoints())
        record.passPoints = JSON.toJSONString(RunDataHolder.passPoints)
        RunRecord.save(record)
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        // Location updates and the tick are removed before the final save, so nothing changes the
        // figures after it.
        handler.removeCallbacks(tick)
        save()
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 100
        const val CHANNEL_ID = "run"
    }
}
