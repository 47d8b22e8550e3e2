/*
 * Shows the run's notice and its run type name, both taken from the "sportsSet" extra, then hands
 * on to the countdown screen.
 */
package com.ixrinia.student.v2.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.base.v2.data.ParcelableMap
import com.ixrinia.student.R
import com.ixrinia.student.v2.data.RunType

/** The run's notice from sportsSet before it starts; the button goes on to the countdown. */
class SportsDescriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_v2_sports_description)
        val map = intent.getParcelableExtra<ParcelableMap>("sportsSet")?.map
        title = RunType.getName(MapValues.getInt(map, "runType"))
        findViewById<TextView>(R.id.tv_notice)!!.text = MapValues.getString(map, "context")
        // The same intent, extras included, is pointed at the countdown so it reads the same
        // sportsSet; finish keeps this screen out of the back stack.
        findViewById<TextView>(R.id.bt_start)!!.setOnClickListener {
            startActivity(intent.setClass(this, SportsCountDownActivity::class.java))
            finish()
        }
    }
}
