/*
 * Shows 3, 2 and 1 a second apart through a main-thread handler. It then reuses its own launch
 * intent, extras included, to open SportsActivity, and finishes itself.
 */
package com.ixrinia.student.v2.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrinia.student.R

/** Counts down 3, 2, 1, then opens the run screen with the same sportsSet and closes. */
class SportsCountDownActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private var count = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_v2_sports_count_down)
        tick()
    }

    private fun tick() {
        if (count == 0) {
            startActivity(intent.setClass(this, SportsActivity::class.java))
            finish()
            return
        }
        findViewById<TextView>(R.id.tv_count)!!.text = count.toString()
        count--
        handler.postDelayed({ tick() }, 1000)
    }

    override fun onDestroy() {
        // Removing every pending post stops a tick from opening the run screen after this screen
        // is gone, for example when the user leaves during the countdown.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
