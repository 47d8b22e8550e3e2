package com.ixrinia.student.v2.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.alibaba.fastjson.JSON
import com.ixrinia.base.user.LoginUser
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import runrecord.RunRecord

/**
 * The sports home's data: the menu set and the three record summaries from the server
 * (loadData), the runs kept on this device (refreshOnResume), and the settings of a run about to
 * start (sportsSetMap, from startSports or from resuming a record).
 */
class SportsHomeViewModel : ViewModel() {
    val menuSetMap = MutableLiveData<Map<String, Any>?>()
    val morningRecordMap = MutableLiveData<Map<String, Any>?>()
    val sunshineRecordMap = MutableLiveData<Map<String, Any>?>()
    val freedomRecordMap = MutableLiveData<Map<String, Any>?>()
    val sportsSetMap = MutableLiveData<Map<String, Any>?>()
    val localRecords = MutableLiveData<List<*>?>()
    val abnormalRecords = MutableLiveData<List<RunRecord?>?>()
    private var identify = ""

    private fun api() = Http.getApiService(RunApi::class.java)

    private fun http() = Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage()

    @Suppress("UNCHECKED_CAST")
    fun loadData() {
        http().setObservable(api().getSportsHome(LoginUser.getLoginUser().userId))
            .setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    menuSetMap.value = data["menuSet"] as Map<String, Any>?
                    morningRecordMap.value = data["morningRecord"] as Map<String, Any>?
                    sunshineRecordMap.value = data["sunshineRecord"] as Map<String, Any>?
                    freedomRecordMap.value = data["freedomRecord"] as Map<String, Any>?
                }
            })
    }

    /** Finished runs waiting for upload, and runs that ended abnormally. */
    fun refreshOnResume() {
        val records = RunRecord.all()
        localRecords.value = records.filter { it.finished }
        abnormalRecords.value = records.filter { !it.finished }
    }

    /** Loads the settings of a new run of this type (1 阳光, 2 早操, 0 自由); they start the pre-run chain. */
    fun startSports(runType: Int) {
        http().setObservable(api().getSportsSet(LoginUser.getLoginUser().userId, runType))
            .setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    sportsSetMap.value = data
                }
            })
    }

    /** The identify of the run about to start. */
    fun setIdentify(identify: String) {
        this.identify = identify
    }

    /** Ends the record and uploads it; if the upload fails it stays here as a finished local record. */
    fun endAndUploadRecord(record: RunRecord, done: () -> Unit) {
        record.finished = true
        RunRecord.save(record)
        RunRecord.upload(record) {
            done()
            refreshOnResume()
        }
    }

    /** Starts the record's run again with its own settings (and identify); a record without them fails. */
    @Suppress("UNCHECKED_CAST")
    fun resumeRecord(record: RunRecord, onSuccess: () -> Unit, onFail: () -> Unit) {
        val set = JSON.parseObject(record.sportsSet) as Map<String, Any>?
        if (set.isNullOrEmpty()) {
            onFail()
        } else {
            sportsSetMap.value = set
            onSuccess()
        }
    }
}
