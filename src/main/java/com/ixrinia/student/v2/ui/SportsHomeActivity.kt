/*
 * Shows the sports home screen: a map with the user's location layer, run-record cards bound from
 * view-model maps, and a chain of checks run before a run starts. When sportsSetMap emits,
 * handleIdentify starts the chain in this order: location permission, GPS, notifications, power
 * saving, battery optimization, face recognition, then the countdown or description screen. A step
 * that sends the user to a settings screen runs itself again from the result callback, so the
 * chain moves on only once that condition holds. The map view's lifecycle calls are forwarded from
 * this activity's own callbacks. Dialogs driven by the view model offer to upload records stored
 * locally or to resolve a record that ended abnormally.
 */
package com.ixrinia.student.v2.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MyLocationStyle
import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.util.NotificationUtils
import com.ixrinia.base.v2.base.BaseActivity
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.base.v2.common.view.SportCardView
import com.ixrinia.base.v2.data.ParcelableMap
import com.ixrinia.student.R
import com.ixrinia.student.databinding.AcV2SportsHomeBinding
import com.ixrinia.student.run.app.utils.DateUtil
import com.ixrinia.student.run.app.utils.DistanceFormatter
import com.ixrinia.student.v2.data.RunType
import com.ixrinia.student.v2.ui.record.RecordListActivity
import com.ixrinia.student.v2.ui.service.LocationService
import com.ixrinia.student.v2.ui.set.PermissionSetActivity
import com.ixrinia.student.v2.ui.set.SportsSetActivity
import com.ixrinia.student.v2.ui.step.StepService
import com.ixrinia.student.v2.vm.SportsHomeViewModel

import dialogutil.showDialog
import dialogutil.showToast
import launcher.FaceDetectLauncher
import permission.PermissionRequest
import runrecord.RunRecord

class SportsHomeActivity : BaseActivity<AcV2SportsHomeBinding, SportsHomeViewModel>() {

    /**
     * Set in initView from the binding's map view; must not be read before initView has run.
     */
    private lateinit var aMap: AMap

    override fun initView() {
        setSupportActionBar(mDataBinding.titleLayout.toolbar)
        aMap = mDataBinding.map.map
        setupMyLocation()
        mDataBinding.recordSwitcher.setOnClickListener { v ->
            if (v is SportCardView) {
                // The card's tag carries the sports type as text; a null tag leaves without
                // navigating, and a tag that is not a number makes toInt throw.
                val sportsType = v.tag?.toString()?.toInt() ?: return@setOnClickListener
                // The Intent this activity was started with is reused, so any extras already on it
                // go along with sportsType.
                startActivity(
                    intent.putExtra("sportsType", sportsType)
                        .setClass(mContext, RecordListActivity::class.java)
                )
            }
        }
    }

    private fun setupMyLocation() {
        //初始化定位小蓝点
        val locationStyle = MyLocationStyle()
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker))//设置小蓝点图片
        locationStyle.strokeColor(Color.BLACK)//设置圆形的边框颜色
        locationStyle.radiusFillColor(Color.argb(100, 0, 0, 180))//设置圆形的填充颜色
        locationStyle.strokeWidth(1f)//设置圆形的边框粗细
        aMap.setMyLocationStyle(locationStyle)
        aMap.uiSettings.isMyLocationButtonEnabled = true//设置默认定位按钮是否显示
        aMap.isMyLocationEnabled = true//设置为true表示显示定位层并可触发定位
        // Zoom level 19 is close to street level, so the location dot and its accuracy circle are
        // easy to see on first display.
        val cu = CameraUpdateFactory.zoomTo(19f)
        aMap.moveCamera(cu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view needs the same saved-state bundle as the activity so it can restore its own
        // state.
        mDataBinding.map.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.v2_sports_home, menu)
        return true
    }

    override fun onDestroy() {
        // The map is torn down before super.onDestroy, while the binding still holds the view.
        mDataBinding.map.onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.set) startActivity(
            Intent(
                mContext,
                SportsSetActivity::class.java
            )
        )
        return true
    }

    override fun onPause() {
        super.onPause()
        mDataBinding.map.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only when returning from a stopped state, and onResume follows it, so
        // loadData and refreshOnResume both run on such a return.
        mViewModel.loadData()
    }

    override fun onResume() {
        super.onResume()
        mDataBinding.map.onResume()
        mViewModel.refreshOnResume()
        // Both services are stopped whenever this screen comes to the front, and the run's
        // notification is cancelled with them.
        stopService(Intent(this, LocationService::class.java))
        // Both services are stopped here, but the notification is cancelled separately by its id
        // so it does not stay in the shade.
        stopService(Intent(this, StepService::class.java))
        val systemService = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        systemService.cancel(LocationService.NOTIFICATION_ID)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mDataBinding.map.onSaveInstanceState(outState)
    }

    override fun initData() {
        mDataBinding.setBackEvent(this)
        mDataBinding.mViewModel = mViewModel
        mViewModel.loadData()
        // This first request only warns the user on denial; granting does nothing here, because
        // the real pre-run chain asks again in requestLocationPermission.
        PermissionRequest(mActivity)
            .permissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .request(object : PermissionRequest.PermissionCallback {
                override fun onGranted() {}

                override fun onDenied(permission: Array<String>) {
                    showToast("你拒绝了定位权限无法定位")
                }

                override fun onPermanentlyDenied(permission: Array<String>) {
                    showToast("你拒绝了定位权限无法定位")
                }
            })
    }

    override fun initObserver() {
        mViewModel.menuSetMap.observe(mActivity) { bindMenuSetMap(it) }
        mViewModel.morningRecordMap.observe(mActivity) { bindMorningRecordMap(it) }
        mViewModel.sunshineRecordMap.observe(mActivity) { bindSunshineRecordMap(it) }
        mViewModel.freedomRecordMap.observe(mActivity) { bindFreedomRecordMap(it) }
        // An emission of sportsSetMap is what starts the pre-run check chain, not a click in this
        // class.
        mViewModel.sportsSetMap.observe(mActivity) { handleIdentify(it) }
        mViewModel.localRecords.observe(mActivity) { showUploadLocalRecordsDialog(it) }
        mViewModel.abnormalRecords.observe(mActivity) { showAbnormalRecordDialog(it) }
    }

    private fun bindMenuSetMap(map: Map<String, Any>?) {
        mDataBinding.setMenuSetMap(map)
    }

    private fun bindMorningRecordMap(map: Map<String, Any>?) {
        mDataBinding.setMorningRecordMap(map)
    }

    private fun bindSunshineRecordMap(map: Map<String, Any>?) {
        mDataBinding.setSunshineRecordMap(map)
    }

    private fun bindFreedomRecordMap(map: Map<String, Any>?) {
        mDataBinding.setFreedomRecordMap(map)
    }

    private fun handleIdentify(map: Map<String, Any>?) {
        // A null map stops the chain before anything is set or requested.
        map ?: return
        // A missing identify entry is passed on as an empty string.
        mViewModel.setIdentify(map["identify"]?.toString() ?: "")
        requestLocationPermission(map)
    }

    private fun requestLocationPermission(map: Map<String, Any>) {
        PermissionRequest(mActivity)
            .permissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .request(object : PermissionRequest.PermissionCallback {
                override fun onGranted() {
                    // 检查GPS是否开启
                    checkGpsEnabled(map)
                }

                override fun onDenied(permission: Array<String>) {
                    val string = mContext.getString(R.string.run_permission_hint)
                    showToast(string)
                }

                override fun onPermanentlyDenied(permission: Array<String>) {
                    val string = mContext.getString(R.string.run_permission_hint)
                    showToast(string)
                }
            })
    }

    private fun checkGpsEnabled(map: Map<String, Any>) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked, so network-based location being on does not count as
        // enabled.
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsEnabled) {
            val message = getString(R.string.run_request_location)
            // The negative button only dismisses the dialog, which ends the chain; it starts again
            // only on the next sportsSetMap emission.
            showDialog("GPS未开启", message,
                { dialog ->
                    dialog.dismiss()
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    // The launcher is used here as a generic start-for-result; onResult checks GPS
                    // again whatever the result code, so the chain goes on only if GPS is now on.
                    FaceDetectLauncher(mActivity)
                        .launch(intent)
                        .setResultCallback(object : FaceDetectLauncher.ResultCallback {
                            override fun onResult(resultCode: Int, data: Intent?) {
                                checkGpsEnabled(map)
                            }
                        })
                },
                { dialog -> dialog.dismiss() }
            )
        } else {
            checkNotificationPermission(map)
        }
    }

    private fun checkNotificationPermission(map: Map<String, Any>) {
        // Below KitKat the notification check is skipped and the chain goes straight to the
        // power-saving step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val enabled = NotificationUtils.isEnabled(mContext)
            if (!enabled) {
                showDialog("允许体适能推送通知未开启",
                    "为了能够让你在跑步过程中不错过重要的通知消息,必须开启允许推送通知功能",
                    {
                        it.dismiss()
                        NotificationUtils.openSettings(mActivity, object : FaceDetectLauncher.ResultCallback {
                            override fun onResult(resultCode: Int, data: Intent?) {
                                checkNotificationPermission(map)
                            }
                        })
                    },
                    { it.dismiss() }
                )
            } else {
                // 进入下一阶段：检查省电模式
                checkPowerSaveMode(map)
            }
        } else {
            checkPowerSaveMode(map)
        }
    }

    private fun checkPowerSaveMode(map: Map<String, Any>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // With power saving on, the chain waits on the dialog; declining ends it, and coming
            // back from settings checks the mode again.
            if (powerManager.isPowerSaveMode) {
                // 如果省电模式已开启，弹出提示
                showDialog("请勿开启省电模式",
                    "开始跑步前请关闭省电模式，否则轨迹记录可能不准确！",
                    { dialog ->
                        dialog.dismiss()
                        val intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                        FaceDetectLauncher(this@SportsHomeActivity).launch(intent)
                            .setResultCallback(object : FaceDetectLauncher.ResultCallback {
                                override fun onResult(resultCode: Int, data: Intent?) {
                                    checkPowerSaveMode(map)
                                }
                            })
                    },
                    { dialog -> dialog.dismiss() })
            } else {
                // 省电模式未开启，进入下一阶段：检查电池优化
                checkBatteryOptimization(map)
            }
        } else {
            // 当前Android版本不支持省电模式检查，进入下一阶段：检查电池优化
            checkBatteryOptimization(map)
        }
    }

    private fun checkBatteryOptimization(map: Map<String, Any>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // Without the exemption the system request dialog for this package is opened, and
            // after it returns the check runs again until the app is exempt.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                try {
                    FaceDetectLauncher(mActivity).launch(intent)
                        .setResultCallback(object : FaceDetectLauncher.ResultCallback {
                            override fun onResult(resultCode: Int, data: Intent?) {
                                checkBatteryOptimization(map)
                            }
                        })
                } catch (e: Exception) {
                    // If the request cannot be launched, the exception is only printed and the
                    // chain stops at this step.
                    e.printStackTrace()
                }
            } else {
                // 进入下一阶段：检查人脸识别
                checkFaceRecognition(map)
            }
        } else {
            // 当前Android版本不支持电池优化检查，直接进入下一阶段
            checkFaceRecognition(map)
        }
    }

    private fun checkFaceRecognition(map: Map<String, Any>) {
        val isStartFace = MapValues.getInt(map, "isStartFace")
        // Only the value 1 asks for face recognition; any other value skips straight to starting
        // the run.
        if (isStartFace == 1) {
            // The dialog stays open until the permissions are granted, because setClickAutoCancel
            // is off and onGranted is the only path that dismisses it on the left button, so a
            // denied user can try again.
            showDialog(
                message = RunType.getName(MapValues.getInt(map, "runType")) + "开始前，请先进行人脸识别",
                onLeftClick = {
                    PermissionRequest(this)
                        .permissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        )
                        .request(object : PermissionRequest.PermissionCallback {
                            override fun onGranted() {
                                it.dismiss()
                                // Only after camera and storage access are granted does the run
                                // start.
                                startSportsActivity(map)
                            }

                            override fun onDenied(permission: Array<String>) {
                                showToast(getString(R.string.run_permission_hint))
                            }

                            override fun onPermanentlyDenied(permission: Array<String>) {
                                showToast(getString(R.string.run_permission_hint))
                            }
                        })
                },
                onRightClick = { it.dismiss() }
            ).apply {
                setClickAutoCancel(false)
                setCancelable(false)
                setCanceledOnTouchOutside(false)
            }
        } else {
            // 人脸识别开关已关闭，进入下一阶段
            startSportsActivity(map)
        }
    }

    /**
     * The sports settings map is passed on as a ParcelableMap so the next screen can read it from
     * the Intent; the user's isNoPrompt flag picks the countdown screen instead of the description
     * screen.
     */
    private fun startSportsActivity(map: Map<String, Any>) {
        startActivity(
            intent.putExtra("sportsSet", ParcelableMap(map))
                .setClass(
                    mContext,
                    if (LoginUser.getLoginUser().isNoPrompt)
                        SportsCountDownActivity::class.java
                    else SportsDescriptionActivity::class.java
                )
        )
    }

    fun openPermissionSettings() {
        // Like the other navigations here, this reuses the activity's launching Intent, so extras
        // set earlier, such as sportsType or sportsSet, are carried into the permission screen.
        startActivity(intent.setClass(mContext, PermissionSetActivity::class.java))
    }

    private fun showAbnormalRecordDialog(records: List<RunRecord?>?) {
        if (records.isNullOrEmpty()) return
        // Only the first record is offered; if that element is null, nothing is shown even when
        // later records exist.
        val record = records[0] ?: return
        showDialog(
            message = "系统检测到您在${DateUtil.format(record.startTime, null)}开始的的已运动${
                DistanceFormatter.format(record.distance)
            }KM用时${
                TimeFormatter.format(record.duration)
            }的${RunType.getName(record.runType)}记录异常结束,强烈建议您检查运动权限设置是否正确后尽快恢复继续跑步",
            onLeftClick = { dialog ->
                mViewModel.endAndUploadRecord(record) {
                    // The dialog is dismissed only when the view model calls back, so it stays up
                    // while the record is ended and uploaded; the resume button likewise dismisses
                    // from either of its two callbacks.
                    dialog.dismiss()
                }
            },
            onRightClick = { dialog ->
                mViewModel.resumeRecord(record,
                    { dialog.dismiss() },
                    { dialog.dismiss() }
                )
            }
        ).apply {
            // The dialog cannot be cancelled, auto-closed or closed by an outside touch, so the
            // user must choose between ending and uploading the record or resuming the run.
            setCancelable(false)
            setClickAutoCancel(false)
            setCanceledOnTouchOutside(false)
            setLeftButtonText("结束并上传")
            setRightButtonText("恢复继续跑步")
        }
    }

    private fun showUploadLocalRecordsDialog(records: List<*>?) {
        records ?: return
        if (records.isEmpty()) return
        // Only the size of the list is used; the left button opens the record list, where
        // uploading takes place, while the right button leaves the records stored locally.
        showDialog(
            message = "系统检测到您还有${records.size}条跑步记录在本地暂存,是否上传？",
            onLeftClick = { it.dismiss();startActivity(this.intent.setClass(mContext, RecordListActivity::class.java)) },
            onRightClick = { it.dismiss() }
        ).apply {
            setCancelable(false)
            setClickAutoCancel(false)
            setCanceledOnTouchOutside(false)
            setLeftButtonText("现在上传")
            setRightButtonText("暂存本地")
        }
    }
}
