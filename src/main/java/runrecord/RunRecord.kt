package runrecord

import android.content.Context
import com.alibaba.fastjson.JSON
import com.ixrinia.base.user.LoginUser
import com.ixrinia.student.App

/**
 * A run kept on this device: one still running or ended abnormally (finished false), or a finished
 * one waiting for upload. distance in metres, duration in milliseconds, steps a JSON array of
 * counts, sportsSet the run's settings as JSON, track its LatLngTimeSpeed points and passPoints the
 * must-pass points passed (both JSON).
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

        private fun stored(): List<RunRecord> =
            JSON.parseArray(prefs().getString("records", "[]"), RunRecord::class.java) ?: emptyList()

        private fun write(records: List<RunRecord>) {
            prefs().edit().putString("records", JSON.toJSONString(records)).apply()
        }
    }
}
