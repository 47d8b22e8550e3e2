package runrecord

import android.content.Context
import android.os.Build
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.alibaba.fastjson.JSON
import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import com.ixrinia.student.run.app.utils.DistanceFormatter

/**
 * A run kept on this device: one still running or ended abnormally (finished false), or a finished
 * one waiting for upload. distance in metres, duration in milliseconds, steps a JSON array of
 * counts, sportsSet the run's settings as JSON, uploadType the upload's type (1 a cancelled run), track its
 * LatLngTimeSpeed points and passPoints the must-pass points passed (both JSON).
 */
class RunRecord {
    var userId: String = ""
    var identify: String = ""
    var runType: Int = 0
    var startTime: Long = 0
    var distance: Double = 0.0
    var duration: Long = 0
    var steps: String = "[]"
    var sportsSet: String = "{}"
    var track: String = "[]"
    var passPoints: String = "[]"
    var finished: Boolean = false
    var uploadType: Int = 0

    companion object {
        private fun prefs() = App.getAppContext().getSharedPreferences("run_records", Context.MODE_PRIVATE)

        /** The signed-in user's records, oldest first. */
        fun all(): List<RunRecord> = stored().filter { it.userId == LoginUser.getLoginUser().userId }

        /** Adds the record, or replaces the one with its identify. */
        fun save(record: RunRecord) {
            write(stored().filter { it.identify != record.identify } + record)
        }

        fun delete(identify: String) {
            write(stored().filter { it.identify != identify })
        }

        /** Uploads the record, which is no longer kept here once the server has it; then done. */
        fun upload(record: RunRecord, done: () -> Unit) {
            Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage().setObservable(
                Http.getApiService(RunApi::class.java).uploadRunData(
                    record.userId, record.runType, record.startTime, record.startTime + record.duration, null,
                    record.identify, TimeFormatter.format(record.duration), DistanceFormatter.format(record.distance),
                    null, null, null, Build.BRAND, Build.MODEL, "Android", Build.VERSION.RELEASE, null,
                    record.steps, "0", record.uploadType
                )
            ).setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    delete(record.identify)
                }

                override fun netOnFinish() {
                    done()
                }
            })
        }

        private fun stored(): List<RunRecord> =
            JSON.parseArray(prefs().getString("records", "[]"), RunRecord::class.java) ?: emptyList()

        private fun write(records: List<RunRecord>) {
            prefs().edit().putString("records", JSON.toJSONString(records)).apply()
        }
    }
}
