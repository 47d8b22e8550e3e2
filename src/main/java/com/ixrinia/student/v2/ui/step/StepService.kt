/*
 * Each start command puts the service in the foreground under LocationService's notification id
 * and channel, so both services share one notification, and registers for the step detector once.
 * Each detector event adds to the shared step total, and onDestroy unregisters the listener.
 */
package com.ixrinia.student.v2.ui.step

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixrinia.student.R
import com.ixrinia.student.v2.data.RunDataHolder
import com.ixrinia.student.v2.ui.service.LocationService

/**
 * Step counting during a run, as a foreground service (the run's notification 100): each step of
 * the step detector adds to RunDataHolder.stepLive, except while the run is paused.
 */
class StepService : Service(), SensorEventListener {
    private var counting = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(LocationService.CHANNEL_ID, "跑步", NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(LocationService.NOTIFICATION_ID, NotificationCompat.Builder(this, LocationService.CHANNEL_ID)
            .setSmallIcon(R.mipmap.icon).setContentTitle("跑步中").build())
        // counting holds registerListener's result, so with no step detector, or a failed
        // registration, it stays false and the next start command tries again.
        if (!counting) {
            val sensors = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let {
                counting = sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
            }
        }
        return START_NOT_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!RunDataHolder.isPaused()) {
            // The step detector sends one event per step with value 1.0, so the total grows by
            // one; steps taken while paused are dropped, not held back.
            RunDataHolder.stepLive.value = (RunDataHolder.stepLive.value ?: 0) + Math.round(event.values[0])
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        super.onDestroy()
    }
}
