/*
 * Opens the system settings screens a run relies on: app permissions, location, notifications,
 * battery saver and battery optimisation.
 */
package com.ixrinia.student.v2.ui.set

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.ixrinia.base.util.NotificationUtils
import com.ixrinia.student.R

/** The settings a run needs, each opening its system screen. */
class PermissionSetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_v2_permission_set)
        // The package URI names this app for the details screen and the battery-optimisation
        // request, which both act on one app.
        val app = Uri.parse("package:$packageName")
        open(R.id.bt_app_permission, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app))
        open(R.id.bt_gps, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        findViewById<android.view.View>(R.id.bt_notification)!!.setOnClickListener { NotificationUtils.openSettings(this) }
        open(R.id.bt_power_save, Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
        open(R.id.bt_battery, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app))
    }

    /**
     * Each button gets a fixed intent, built once in onCreate and started on every tap.
     */
    private fun open(id: Int, intent: Intent) {
        findViewById<android.view.View>(id)!!.setOnClickListener { startActivity(intent) }
    }
}
