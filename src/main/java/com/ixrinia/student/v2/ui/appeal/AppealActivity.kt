/*
 * Sends a written appeal for one exercise record and closes once the server accepts it.
 */
package com.ixrinia.student.v2.ui.appeal

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.ixrinia.base.user.LoginUser
import com.ixrinia.student.R
import com.ixrinia.student.run.app.RunApi

/** Appeal against the record exerciseRecordId: the reason written is sent to the server, then the screen closes. */
class AppealActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_v2_appeal)
        val content = findViewById<EditText>(R.id.et_content)!!
        // Each tap sends a new request with the current text, the logged-in user's id and the
        // exerciseRecordId extra; nothing here stops a second tap.
        findViewById<android.view.View>(R.id.bt_submit)!!.setOnClickListener {
            Http.with(this).setObservable(
                Http.getApiService(RunApi::class.java).appealRecord(
                    LoginUser.getLoginUser().userId, intent.getStringExtra("exerciseRecordId"), content.text.toString()
                )
            ).setDataListener(object : HttpCallBack() {
                // Only success closes the screen; on failure it stays open with the text kept, so
                // the user can send again.
                override fun netOnSuccess(data: Map<String, Any>) {
                    finish()
                }
            })
        }
    }
}
