package runrecord

import android.content.Context
import android.os.Build
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.alibaba.fastjson.JSON
import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.util.DeviceUtil
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import com.ixrinia.student.run.app.utils.DistanceFormatter
import java.util.Locale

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

    /** Average speed in km/h, two decimals. */
    fun avgSpeed(): String {
        val hours = duration / 3_600_000.0
        return String.format(Locale.US, "%.2f", if (hours > 0) distance / 1000 / hours else 0.0)
    }

    /** Time per km, as 5'30". */
    fun pace(): String {
        val pace = if (distance > 0) (duration / 1000 / (distance / 1000)).toLong() else 0L
        return String.format(Locale.US, "%d'%02d\"", pace / 60, pace % 60)
    }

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

        /**
         * Uploads the record with its track, figures and passed points (isFaceStatus "1": the run
         * was marked invalid). Once the server has it (200, or 202: uploaded before) it is no longer
         * kept here and done(true) follows; otherwise it stays here as a finished record and
         * done(false) follows.
         */
        fun upload(
            record: RunRecord, endTime: Long = record.startTime + record.duration, isFaceStatus: String = "0",
            done: (Boolean) -> Unit
        ) {
            Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage().setObservable(
                Http.getApiService(RunApi::class.java).uploadRunData(
                    record.userId, record.runType, record.startTime, endTime, record.track,
                    record.identify, TimeFormatter.format(record.duration), DistanceFormatter.format(record.distance),
                    record.avgSpeed(), record.pace(), record.passPoints, Build.BRAND, Build.MODEL, "Android",
                    Build.VERSION.RELEASE, DeviceUtil.getAppVersionName(App.getAppContext()), record.steps,
                    isFaceStatus, record.uploadType
                )
            ).setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    delete(record.identify)
                    done(true)
                }

                override fun netOnOtherStatus(status: Int, message: String?) {
                    if (status == 202) netOnSuccess(emptyMap()) else keep()
                }

                override fun netOnFailure(e: Throwable?) = keep()

                override fun netOnSuccessServerError(status: Int, message: String?) = keep()

                private fun keep() {
                    record.finished = true
                    save(record)
                    done(false)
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
