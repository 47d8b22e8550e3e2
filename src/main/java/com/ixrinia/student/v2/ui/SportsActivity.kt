/*
 * Drives the screen shown while a run is in progress. It loads the run settings from the launching
 * intent into the view model and the shared RunDataHolder, and restores any saved record. It then
 * starts the location service and attaches map, geofence and pass-point observers to the
 * lifecycle. LiveData in RunDataHolder feeds the time, distance, speed, pace, GPS and step views,
 * and the first location update starts step counting. The stop button and the back key both go
 * through checkRunCompletion, which requires every pass point and optionally a face check before
 * finishRun stops both services and submits the run. RunDataHolder.isStopping is set true while a
 * stop prompt is open and set back to false by each cancel listener.
 */
package com.ixrinia.student.v2.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleObserver
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog
import com.alibaba.fastjson.JSON
import com.ixrinia.base.util.ServiceUtil
import com.ixrinia.base.v2.base.BaseActivity
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.base.v2.data.ParcelableMap
import com.ixrinia.student.R
import com.ixrinia.student.databinding.AcV2SportsBinding
import com.ixrinia.student.run.app.utils.DistanceFormatter
import com.ixrinia.student.v2.data.RunDataHolder
import com.ixrinia.student.v2.data.RunType
import com.ixrinia.student.run.app.face.FaceLivenessExpActivity
import com.ixrinia.student.v2.ui.service.GeoFenceObserver
import com.ixrinia.student.v2.ui.service.LocationService
import com.ixrinia.student.v2.ui.service.MapObserver
import com.ixrinia.student.v2.ui.service.PassPointObserver
import com.ixrinia.student.v2.ui.set.SportsSetActivity
import com.ixrinia.student.v2.ui.step.StepService
import com.ixrinia.student.v2.vm.RunViewModel
import com.orhanobut.logger.Logger
import permission.PermissionRequest
import launcher.FaceDetectLauncher
import dialogs.DialogUtils
import com.ixrinia.student.run.app.utils.RawSoundPlayer

/**
 * mDataBinding, mViewModel, mContext and mActivity are not declared here and come from
 * BaseActivity; the map view inside the binding needs its lifecycle forwarded by hand in the
 * overrides below.
 */
class SportsActivity : BaseActivity<AcV2SportsBinding, RunViewModel>() {

    /**
     * finish() does not return, so a missing sportsSet extra still reaches the identify check
     * below, which is what returns early.
     */
    override fun initData() {
        setSupportActionBar(mDataBinding.titleLayout.toolbar)

        intent.run {
            if (hasExtra("sportsSet")) {
                val sportsSet = getParcelableExtra<ParcelableMap>("sportsSet")
                sportsSet?.let {
                    // The same settings map goes to the view model and is also merged into the
                    // shared RunDataHolder.sportsSet, so code that reads the holder sees the same
                    // values.
                    mViewModel.setSportsParams(it.map)

                    RunDataHolder.sportsSet.putAll(it.map)

                    // toInt() throws NumberFormatException on text that is not a plain integer,
                    // such as "1.0"; only an absent key falls back to -1.
                    val runType = it.map["runType"]?.toString()?.toInt() ?: -1
                    mDataBinding.setTitle("${RunType.getName(runType)}中")

                }
            } else {
                finish()
            }
        }

        // identify is read back from the view model's params; if it is absent or empty the screen
        // closes and none of the setup below runs.
        val identify = mViewModel.params["identify"]?.toString() ?: ""
        if (TextUtils.isEmpty(identify)) {
            finish()
            return
        }

        // The location service and the observers are set up inside the load callback, so they
        // start only after the record lookup answers, whether or not a record came back.
        mViewModel.loadRecord(identify) {
            it?.run {
                // Steps are stored as a JSON integer array of segments; for example [120, 80, 50]
                // sums to 250, which is pushed to stepLive so the counter resumes from there.
                val stepArr: MutableList<Int>? =
                    JSON.parseArray(this.steps, Int::class.java)
                var stepCount = 0
                if (!stepArr.isNullOrEmpty()) {
                    stepArr.forEach { stepCount += it }
                    RunDataHolder.stepLive.value = stepCount
                }

                // If no segments were stored, stepLive is left unchanged and the log reports 0
                // steps.
                Logger.d("恢复数据\n时间：${TimeFormatter.format(this.duration)}\n" +
                        "距离：${DistanceFormatter.format(this.distance)}\n步数：$stepCount")
            }
            startLocationService()

            // All three observers share this view model and the same map instance.
            val observers: MutableList<LifecycleObserver> = mutableListOf()
            observers += MapObserver(this, mViewModel, mDataBinding.mMapView.map)
            observers += GeoFenceObserver(this, mViewModel, mDataBinding.mMapView.map)
            observers += PassPointObserver(this, mViewModel, mDataBinding.mMapView.map)

            for (observer in observers) {
                // addObserver brings each observer up to the lifecycle's current state at once, so
                // they receive the creation and start events they would otherwise have missed.
                lifecycle.addObserver(observer)
            }
        }

        val notice = mViewModel.params["context"]?.toString() ?: ""

        // isClock defaults to "0" when absent and, like the notice, is only handed to the layout
        // binding here.
        val isClock: String = mViewModel.params["isClock"]?.toString() ?: "0"

        mDataBinding.setNotice(notice)
        mDataBinding.setIsClock(isClock)

        // A non-empty notice appears both in the layout and as a one-off dialog when the screen
        // opens.
        if (!TextUtils.isEmpty(notice)) {
            DialogUtils.showMessage(this, notice)
        }

        mDataBinding.btStop.setOnFinishListener {
            // The flag is raised before the confirmation appears, and only the "continue" button
            // lowers it again.
            RunDataHolder.isStopping = true

            val dialog = iOSTwoButtonDialog(mContext)

            dialog.setTitle("提示")
                .setMessage("确定要结束跑步吗？")
                .setLeftButtonText("继续")
                .setRightButtonText("结束")
                .setLeftButtonOnClickListener {
                    dialog.dismiss()
                    RunDataHolder.isStopping = false
                }
                .setRightButtonOnClickListener {
                    // This button does not dismiss the dialog; state 0 marks the stop-button path,
                    // while the back key passes 1.
                    checkRunCompletion(0)
                }
                .show()

            // The dialog cannot be closed with the back key, so it leaves only through one of its
            // two buttons.
            dialog.setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate because mDataBinding must already exist; the saved bundle lets
        // the map restore its state.
        mDataBinding.mMapView.onCreate(savedInstanceState)  //保持创建地图
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.v2_sports_home, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping both services and clearing the holder here means that leaving the screen by any
        // path ends tracking and discards the shared run state.
        stopService(Intent(this, LocationService::class.java))
        stopService(Intent(this, StepService::class.java))

        RunDataHolder.clear()

        mDataBinding.mMapView.onDestroy()  //销毁地图
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.set -> startActivity(Intent(mContext, SportsSetActivity::class.java))
        }
        // Every item is reported as handled, including ids other than R.id.set.
        return true
    }

    override fun onPause() {
        super.onPause()
        mDataBinding.mMapView.onPause()
    }

    override fun onResume() {
        super.onResume()

        mDataBinding.mMapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mDataBinding.mMapView.onSaveInstanceState(outState)  //保存地图当前状态
    }

    override fun initBackEvent() {
        mDataBinding.setBackEvent(this)
    }

    override fun initObserver() {
        // Step counting starts only after a location arrives, and the run's start time is set at
        // the first one. Later updates call startStepService again, but the running-service check
        // makes those calls do nothing.
        RunDataHolder.getLocation().observe(mActivity) { location ->
            if (RunDataHolder.startTimeLive.value == null) RunDataHolder.startTimeLive.value = System.currentTimeMillis()
            startStepService()
        }

        // Each observer is bound to mActivity, so updates arrive only while the screen is at least
        // started, and the latest value is delivered again when it returns.
        RunDataHolder.elapsedLive.observe(mActivity) { elapsed ->
            mDataBinding.tvTime.text = TimeFormatter.format(elapsed)
        }

        RunDataHolder.getDistance().observe(mActivity) { distance ->
            mDataBinding.tvDistance.text = DistanceFormatter.format(distance)
        }

        RunDataHolder.speedLive.observe(mActivity) { speed ->
            mDataBinding.tvSpeed.text = speed
        }

        RunDataHolder.paceLive.observe(mActivity) { pace ->
            mDataBinding.tvPeisu.text = pace
        }

        // The GPS state LiveData carries a drawable resource id, not a text value.
        RunDataHolder.gpsStateLive.observe(mActivity) { state ->
            mDataBinding.ivGpsState.setImageResource(state)
        }

        RunDataHolder.gpsTipsLive.observe(mActivity) { tips ->
            mDataBinding.tvGpsTips.text = tips
        }

        // 观察步数变化
        RunDataHolder.stepLive.observe(mActivity) { steps ->
            mDataBinding.tvStep.text = steps.toString()
        }
    }

    /**
     * 检查打卡完成
     */
    private fun checkRunCompletion(state: Int) {
        // Decides from counts alone: when fewer points were passed than required, the missing ones
        // are found by id.
        val list = MapValues.getList(mViewModel.params, "list")
        val passedPoints = RunDataHolder.passPoints

        if (passedPoints.size < list.size) {
            // Example: required ids a, b and c with only a passed gives a set {a}, so b and c are
            // collected and their "content" fields are listed in the message.
            val passedPointIds =
                passedPoints.map { map -> MapValues.getString(map, "id") }.toSet()
            val notPassedPoints: MutableList<MutableMap<String, Any?>> = mutableListOf()
            for (item in list) {
                val id = MapValues.getString(item, "id")
                if (!passedPointIds.contains(id)) {
                    notPassedPoints += item
                }
            }
            val builder = StringBuilder()
            builder.append("本次需通过${list.size}个必经点\n")
            builder.append("您已经通过${passedPoints.size}个必经点\n")
            builder.append("您还未通过\n")
            for (map in notPassedPoints) {
                builder.append("必经点:${MapValues.getString(map, "content")}\n")
            }
            // NotPassedDialogListener clears isStopping, so the run continues after this message.
            DialogUtils.showOneButtonDialog(this, builder, NotPassedDialogListener)
        } else {
            // An isEndFace value of 1 puts a face check between completion and finishRun; any
            // other value finishes at once.
            if (MapValues.getInt(mViewModel.params, "isEndFace") == 1) {
                // 刷脸
                val dialog = DialogUtils.showTwoButtonDialog(
                    this, null,
                    "跑步结束前，请先进行人脸识别",
                    object : Function1<iOSTwoButtonDialog, Unit> {
                        override fun invoke(it: iOSTwoButtonDialog) {
                            // The camera and storage permissions are requested each time the
                            // prompt is confirmed; the detection screen is launched only once all
                            // are granted.
                            PermissionRequest(mActivity)
                                .permissions(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                                .request(object : PermissionRequest.PermissionCallback {
                                    override fun onGranted() {
                                        // The detection screen receives the run's identify and a
                                        // type of "3".
                                        FaceDetectLauncher(mActivity)
                                            .launch(
                                                Intent(
                                                    mContext,
                                                    FaceLivenessExpActivity::class.java
                                                )
                                                    .putExtra(
                                                        "identify",
                                                        MapValues.getString(mViewModel.params, "identify")
                                                    )
                                                    .putExtra(
                                                        "type",
                                                        "3"
                                                    )
                                            )
                                            .setResultCallback(object :
                                                FaceDetectLauncher.ResultCallback {
                                                override fun onResult(
                                                    resultCode: Int,
                                                    data: Intent?
                                                ) {
                                                    // On success the prompt closes and the run finishes
                                                    // with the original state.
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        it.dismiss()
                                                        finishRun(state)
                                                    } else {
                                                        it.dismiss()
                                                        // On any other result the whole check runs again, so
                                                        // the pass points are re-checked and the face prompt
                                                        // reappears.
                                                        checkRunCompletion(state)
                                                    }
                                                }
                                            })
                                        // Called right after the launch so that the custom
                                        // animation applies to that transition.
                                        overridePendingTransition(
                                            R.anim.anim_exit,
                                            R.anim.anim_enter
                                        )
                                    }

                                    override fun onDenied(permission: Array<String>) {
                                        val message =
                                            mContext.getString(R.string.you_refuse_not_face_detection)
                                        // A denial only shows a message; the prompt stays open and
                                        // isStopping stays true until the user confirms again or
                                        // cancels.
                                        DialogUtils.showMessage(
                                            this@SportsActivity,
                                            message
                                        )
                                    }

                                    override fun onPermanentlyDenied(
                                        permission: Array<String>
                                    ) {
                                        val message =
                                            mContext.getString(R.string.you_refuse_not_face_detection)
                                        DialogUtils.showMessage(
                                            this@SportsActivity,
                                            message
                                        )
                                    }
                                })
                        }
                    },
                    FaceRecognitionCancelListener
                )
                // The back key and outside taps cannot close the prompt, so it leaves only through
                // a listener, and the cancel listener also clears isStopping.
                dialog.setClickAutoCancel(false)
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            } else {
                finishRun(state)
            }
        }
    }

    /**
     * 必经点没有完成
     */
    private object NotPassedDialogListener : (iOSOneButtonDialog) -> Unit {
        override fun invoke(it: iOSOneButtonDialog) {
            RunDataHolder.isStopping = false
            it.dismiss()
        }
    }

    //region 结束跑步一系列操作

    fun finishRun(state: Int) {
        val locationService = Intent(this, LocationService::class.java)
        // Both services are stopped before submitting, so no further location or step updates
        // reach the shared state while the upload is in progress.
        stopService(locationService)

        val stepService = Intent(this, StepService::class.java)
        stopService(stepService)

        RawSoundPlayer.play(mContext, R.raw.stop_run)

        // stopRun takes a success callback first and a failure callback second; both end on the
        // home screen.
        mViewModel.stopRun(state, object : Function0<Unit> {
            override fun invoke() {
                Toast(mContext).run {
                    setView(View.inflate(mContext, R.layout.toast_upload, null))
                    setGravity(Gravity.CENTER, 0, 0)
                    setDuration(Toast.LENGTH_SHORT)
                    show()
                }

                // setClass reuses this activity's own intent, so its extras go along to
                // SportsHomeActivity, and CLEAR_TOP removes the screens above an existing
                // instance.
                startActivity(
                    intent.setClass(
                        mContext,
                        SportsHomeActivity::class.java
                    )
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
            }
        }, object : Function0<Unit> {
            override fun invoke() {
                // The failure dialog cannot be dismissed with the back key or an outside tap; its
                // only button performs the same navigation as the success path.
                DialogUtils.showOneButtonDialog(
                    this@SportsActivity, "提交异常，已为您暂存本地，请稍后在本地跑步记录中重新上传！",
                    object : Function1<iOSOneButtonDialog, Unit> {
                        override fun invoke(dialog: iOSOneButtonDialog) {
                            startActivity(
                                intent.setClass(
                                    mContext,
                                    SportsHomeActivity::class.java
                                )
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            )
                            finish()
                        }
                    }
                ).also {
                    it.setCancelable(false)
                    it.setCanceledOnTouchOutside(false)
                }
            }

        })
    }

    /**
     * super is never called, so the back key never closes the screen directly; it always leads to
     * a confirmation dialog.
     */
    override fun onBackPressed() {
        // Here a missing runType defaults to 1, unlike the -1 used for the title, so it takes the
        // branch that shows the remaining cancel count.
        val runType = mViewModel.params["runType"]?.toString()?.toInt() ?: 1
        RunDataHolder.isStopping = true
        if (runType == 0) {
            DialogUtils.showTwoButtonDialog(this, null, "确定要取消本次跑步吗?", object : Function1<iOSTwoButtonDialog, Unit> {
                override fun invoke(it: iOSTwoButtonDialog) {
                    it.dismiss()
                    checkRunCompletion(1)
                }
            }, RunCancelListener)
        } else {
            // surplusNum is read as a float and truncated for display, so a stored 2.0 shows as 2.
            DialogUtils.showTwoButtonDialog(
                this, "确定要取消本次跑步吗",
                "今天剩余可取消次数${MapValues.getFloat(mViewModel.params, "surplusNum").toInt()}次",
                object : Function1<iOSTwoButtonDialog, Unit> {
                    override fun invoke(it: iOSTwoButtonDialog) {
                        it.dismiss()
                        // Confirming a cancel still goes through the pass-point and face checks,
                        // with state 1.
                        checkRunCompletion(1)
                    }
                }, RunCancelLimitListener
            )
        }
    }

    //endregion

    private object RunCancelLimitListener : Function1<iOSTwoButtonDialog, Unit> {
        /**
         * Dismissing the dialog without cancelling lets the run go on, so the stop flag is
         * cleared.
         */
        override fun invoke(it: iOSTwoButtonDialog) {
            it.dismiss()
            RunDataHolder.isStopping = false
        }
    }

    /**
     * Has the same effect as RunCancelLimitListener; it serves the dialog used when runType is 0.
     */
    private object RunCancelListener : (iOSTwoButtonDialog) -> Unit {
        override fun invoke(it: iOSTwoButtonDialog) {
            it.dismiss()
            RunDataHolder.isStopping = false
        }
    }

    /**
     * Cancelling the face prompt returns to the run and clears the stop flag.
     */
    private object FaceRecognitionCancelListener : (iOSTwoButtonDialog) -> Unit {
        override fun invoke(it: iOSTwoButtonDialog) {
            RunDataHolder.isStopping = false
            it.dismiss()
        }
    }

    private fun startLocationService() {
        // The check by class name makes repeated calls do nothing while the service is still
        // alive.
        if (!ServiceUtil.isServiceRunning(mContext, LocationService::class.java.name)) {
            val serviceIntent = Intent(this, LocationService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // On API 26 and above a service started this way must call startForeground soon
                // after starting, or the system stops it.
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

    /**
     * This method is called on every location update, so the running check is what keeps the step
     * service from being started twice.
     */
    private fun startStepService() {
        if (!ServiceUtil.isServiceRunning(mContext, StepService::class.java.name)) {
            val serviceIntent = Intent(this, StepService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

}
