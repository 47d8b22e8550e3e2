package com.ixrinia.student.v2.vm.record

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.student.App
import com.ixrinia.student.run.app.RunApi
import runrecord.RunRecord

/**
 * The record list's data: the school's data set (the sports home's menu set: which run types it
 * offers), pages of the user's records from the server, and the finished runs kept on this device.
 */
class RecordListViewModel : ViewModel() {
    private val dataSet = MutableLiveData<Map<String, Any>?>()

    private fun api() = Http.getApiService(RunApi::class.java)

    private fun http() = Http.with(App.getAppContext()).hideLoadingDialog().hideSuccessMessage()

    /** Loaded from the server when first asked for. */
    @Suppress("UNCHECKED_CAST")
    fun getDataSet(): LiveData<Map<String, Any>?> {
        if (dataSet.value == null) {
            http().setObservable(api().getSportsHome(LoginUser.getLoginUser().userId))
                .setDataListener(object : HttpCallBack() {
                    override fun netOnSuccess(data: Map<String, Any>) {
                        dataSet.value = data["menuSet"] as Map<String, Any>?
                    }
                })
        }
        return dataSet
    }

    /** Page pageNo (from 1) of the records of this run type to block; complete after the answer or failure. */
    fun getRecordList(
        sportsType: Int, pageNo: Int, pageSize: Int,
        block: (List<Map<String, Any>>) -> Unit, complete: () -> Unit
    ) {
        http().setObservable(api().getSportRecordList(LoginUser.getLoginUser().userId, sportsType, pageNo, pageSize))
            .setDataListener(object : HttpCallBack() {
                override fun netOnSuccess(data: Map<String, Any>) {
                    block(MapValues.getList(data, "list"))
                }

                override fun netOnFinish() {
                    complete()
                }
            })
    }

    /** The finished runs of this type kept on this device, waiting for upload. */
    fun getLocalRecords(sportsType: Int, callback: (List<RunRecord?>?) -> Unit) {
        callback(RunRecord.all().filter { it.finished && it.runType == sportsType })
    }

    /** Uploads the run kept here under identify; done after the answer or failure. */
    fun uploadRecord(identify: String, done: () -> Unit) {
        val record = RunRecord.all().firstOrNull { it.identify == identify }
        if (record == null) done() else RunRecord.upload(record) { done() }
    }
}
