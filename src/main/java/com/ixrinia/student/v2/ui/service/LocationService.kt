package com.ixrinia.student.v2.ui.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Location tracking during a run. */
class LocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
