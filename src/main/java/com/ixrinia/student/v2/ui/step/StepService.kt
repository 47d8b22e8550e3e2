package com.ixrinia.student.v2.ui.step

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Step counting during a run. */
class StepService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
