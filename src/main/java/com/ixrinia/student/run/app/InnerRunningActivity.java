/*
 * Runs an in-progress indoor run screen that shows time and step counts reported by a bound
 * StepService and ends with an upload or a local save. initData either resumes the first stored
 * RunExceptionDataDB row or creates and stores a new one, then starts and binds the service with
 * that row and the start time. The service pushes step and time updates into the views through
 * listeners set when the binding connects. Ending the run (long press) or cancelling it (back)
 * first pauses the service, then confirms in a dialog. Confirming uploads the run; on success or
 * failure, openRunDetail clears the stored rows and replaces this screen with the run detail
 * screen.
 */
package com.ixrinia.student.run.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.base.utils.AppManager;
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog;
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.dialog.DialogOnKeyListener;
import cn.bluemobi.dylan.http.dialog.LoadingDialog;
import cn.bluemobi.dylan.sqlitelibrary.SQLiteManager;

import com.alibaba.fastjson.JSON;
import com.ixrinia.base.user.LoginUser;
import com.ixrinia.base.util.ServiceUtil;
import com.ixrinia.base.util.DeviceUtil;
import com.ixrinia.base.view.MarqueeTextView;
import com.ixrinia.student.R;
import com.ixrinia.student.common.view.LongPressToFinishButton;
import com.ixrinia.student.run.app.offline.RunDataDB;
import com.ixrinia.student.run.app.offline.RunExceptionDataDB;
import com.ixrinia.student.run.app.ready.RunRoleSetBean;
import com.ixrinia.student.run.app.backup.RunRecordDetailActivity;
import com.ixrinia.student.run.app.set.RunSettingActivity;
import com.ixrinia.student.run.app.step.service.StepService;
import com.ixrinia.student.run.app.utils.RunPageTracker;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * 功能描述：跑步//
 */

public class InnerRunningActivity extends BaseActivity {

    private MarqueeTextView descriptionView;
    private TextView timeView;
    private TextView stepView;
    private LongPressToFinishButton stopButton;
    private TextView buttonDescriptionView;

    /**
     * Remaining runs for today, copied from the run settings in initData. It stays 0 when there
     * are no settings, and it is only shown in the cancel dialog.
     */
    private int surplusNum = 0;
    /**
     * Start time in milliseconds, set only when a new run begins: the current time, or the
     * "startTime" intent extra when present. When a stored run is resumed it stays 0.
     */
    private long startTime;
    /**
     * Result of bindService. stopStepService unbinds only when this is true, because unbinding a
     * connection that was never bound throws.
     */
    private boolean serviceBound = false;
    /**
     * Set in onServiceConnected and null until the binding completes, which is why the pause and
     * resume calls check it first.
     */
    private StepService stepService;
    private int stepCount = 0;

    private RunPageTracker pageTracker;
    /**
     * Pending-run row kept in SQLite while the run is in progress. It is handed to the service and
     * deleted only in openRunDetail, so while it exists initData resumes it instead of starting a
     * new run.
     */
    private RunExceptionDataDB exceptionData;
    /**
     * Run settings, read from the stored JSON when resuming or from the "dataBean" extra
     * otherwise; null when neither exists.
     */
    private RunRoleSetBean.DataBean dataBean;

    @Override
    protected int getContentView() {
        return R.layout.ac_inner_runing;
    }

    @Override
    public void addListener() {
        // The hint text shows while the button is held and hides if it is released early. A
        // completed long press pauses counting and asks whether to end the run.
        stopButton.setOnFinishListener(new LongPressToFinishButton.OnFinishListener() {
            @Override
            public void onStart() {
                buttonDescriptionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                buttonDescriptionView.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {

                if (stepService != null) {
                    stepService.setPaused(true);
                }
                //提示是否继续跑步
                iOSTwoButtonDialog dialog = new iOSTwoButtonDialog(mContext);
                // The dialog cannot be dismissed without a button, because closing it any other
                // way would leave the service paused.
                dialog.setCancelable(false);
                dialog.setTitle("提示").setMessage("确定要结束跑步吗？")
                        .setLeftButtonText("继续")
                        .setRightButtonText("结束")
                        .setLeftButtonOnClickListener(() -> {
                            if (stepService != null) {
                                stepService.setPaused(false);
                            }
                        }).setRightButtonOnClickListener(() -> {
                            // Ending the run normally uploads it with cancelType 0.
                            uploadRunData(0);
                        }).show();
            }
        });
    }

    @Override
    public void initData() {
        pageTracker = new RunPageTracker();
        // Any stored row means an earlier run was never uploaded or saved locally, so the first
        // row is resumed instead of a new run being created.
        List<RunExceptionDataDB> list = SQLiteManager.getInstance().queryAll(RunExceptionDataDB.class);
        if (list != null && list.size() > 0 && list.get(0) != null) {
            exceptionData = list.get(0);
            // Restores the settings and the displayed step count from the stored row; startTime is
            // not set on this path.
            dataBean = JSON.parseObject(exceptionData.getRunSet(), RunRoleSetBean.DataBean.class);
            stepView.setText(String.valueOf(exceptionData.getStepCount()));
        } else {
            if (getIntent().hasExtra("dataBean"))
                dataBean = getIntent().getParcelableExtra("dataBean");
            exceptionData = new RunExceptionDataDB();
            // Run type 4 is also the run type passed to the detail screen in openRunDetail.
            exceptionData.setRunType(4);
            exceptionData.setCreateTime(DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            startTime = System.currentTimeMillis();
            if (getIntent().hasExtra("startTime")) {
                startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
                Logger.d("跑步开始时间=" + DateUtil.format(startTime, null));
                // The row gets a start time only when the extra is present.
                exceptionData.setStartTime(startTime);
            }
            exceptionData.setUserId(LoginUser.getLoginUser().getUserId());
            exceptionData.setRunSet(JSON.toJSONString(dataBean));
            // Inserted before startStepService so that the stored row is what the service
            // receives, and so that it survives if the app stops mid-run.
            SQLiteManager.getInstance().insert(exceptionData);
        }
        if (dataBean != null) {
            if (!TextUtils.isEmpty(dataBean.getContext())) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(dataBean.getContext());
            }
            // The same non-empty text is also shown once in a left-aligned dialog.
            if (!TextUtils.isEmpty(dataBean.getContext())) {
                new iOSOneButtonDialog(mContext)
                        .setMessageGrivity(Gravity.LEFT) //内容靠左
                        .setMessage(dataBean.getContext())
                        .show();
            }
            surplusNum = dataBean.getSurplusNum();
        }
        // Reached on both the new-run and resume paths, after exceptionData and startTime are
        // settled, because both are put into the service intent.
        startStepService();
    }

    @Override
    public void initTitleBar() {
        setTitle("室内跑步中");
        // The back arrow goes through onBackPressed, so it shows the same cancel confirmation.
        setLeftButtonOnClickListener(() -> InnerRunningActivity.this.onBackPressed());
        setRightButton(R.mipmap.setting_white, () -> {
            startActivity(new Intent(mContext, RunSettingActivity.class));
        });
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        descriptionView = findViewById(R.id.tv_description);

        timeView = findViewById(R.id.tv_time);
        stepView = findViewById(R.id.tv_step);
        stopButton = findViewById(R.id.bt_stop);
        buttonDescriptionView = findViewById(R.id.tv_button_description);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen directly. Counting pauses, and the dialog either resumes it
        // or uploads the run with cancelType 1.
        if (stepService != null) {
            stepService.setPaused(true);
        }
        //询问是否取消本次跑步
        iOSTwoButtonDialog dialog = new iOSTwoButtonDialog(mContext);
        dialog.setCancelable(false);
        dialog.setTitle("确定要取消本次跑步吗？")
                .setMessage("今天剩余可跑步次数" + surplusNum + "次")
                .setLeftButtonText("继续跑步")
                .setRightButtonText("确定取消")
                .setLeftButtonOnClickListener(() -> {
                    if (stepService != null) {
                        stepService.setPaused(false);
                    }
                }).setRightButtonOnClickListener(() -> uploadRunData(1)).show();
    }

    @Override
    protected void onDestroy() {
        // The service is stopped and unbound before the activity goes away, since its listeners
        // write to this activity's views.
        stopStepService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The page tracker receives every pause and resume; onPause also passes the activity.
        pageTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        pageTracker.onResume();
        super.onResume();
    }

    private void startStepService() {
        // A StepService that is already running is stopped first, so the instance started below
        // receives this run's extras.
        boolean isRunning = ServiceUtil.isServiceRunning(mContext, StepService.class.getName());
        if (isRunning) {
            Logger.d("StepService---isRunning");
            stopService(new Intent(mContext, StepService.class));
        }

        Intent intent = new Intent(InnerRunningActivity.this, StepService.class);
        intent.putExtra("runExceptionDataDB", exceptionData);
        intent.putExtra("startTime", startTime);
        // Binding alone ties the service to this connection. The start call below also makes it a
        // started service, which keeps it alive until stopService or stopSelf; from Android O on,
        // it is started as a foreground service.
        serviceBound = bindService(intent, stepServiceConnection, Context.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void stopStepService() {

        // Unbinds, asks the service to stop itself, then stops it by intent if it is still listed
        // as running. Any exception is only printed, so onDestroy still reaches super.onDestroy.
        try {
            if (serviceBound) {
                unbindService(stepServiceConnection);
                if (stepService != null) stepService.stopSelf();
            }
            boolean isRunning = ServiceUtil.isServiceRunning(mContext, StepService.class.getName());
            if (isRunning) {
                stopService(new Intent(mContext, StepService.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single instance is kept because unbindService must receive the same connection object that
     * was passed to bindService.
     */
    ServiceConnection stepServiceConnection = new StepServiceConnection();

    private class StepServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to StepService's own binder type, which gives direct access to
            // the service object.
            StepService.StepBinder stepBinder = (StepService.StepBinder) service;
            stepService = stepBinder.getService();
            // Step and time updates from the service overwrite the two text views. The time text
            // is later sent and stored as the run duration.
            stepService.setStepCountListener(count -> {
                stepCount = count;
                stepView.setText(String.valueOf(stepCount));
            });
            stepService.setRunTimeListener(text -> timeView.setText(text));
            // Hands the activity's start time to the service. It is 0 when resuming, and the
            // service then keeps the stored record's start time.
            stepService.setStartTime(startTime);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * 上传本次跑步数据
     *
     * @param cancelType 1:取消上传 0:正常上传
     */
    private void uploadRunData(int cancelType) {
        // Counting is stopped first. The start time, step list and time text read after this point
        // are what gets uploaded or saved.
        stepService.stopCount();
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.setOnKeyListener(new DialogOnKeyListener(loadingDialog, false));
        // The library's own loading dialog and messages are turned off and cancelling is disabled,
        // so the callbacks below decide the outcome: success or status 202 leads to the detail
        // screen, and a network or server error leads to a local save.
        Http.with(mContext)
                .hideLoadingDialog()
                .setCanCancel(false)
                .hideFailMessage()
                .hideSuccessMessage()
                .setObservable(Http.getApiService(RunApi.class).uploadRunData(
                        LoginUser.getLoginUser().getUserId(),           //用户id
                        2,
                        stepService.getStartTime(),//开始时间
                        System.currentTimeMillis(),
                        null,
                        dataBean.getIdentify(),
                        timeView.getText().toString(),
                        "0",
                        "0",
                        "0",
                        null,
                        DeviceUtil.getDeviceBrand(), // brand before model, as RunApi and RunDataDB take them
                        DeviceUtil.getDeviceModel(),
                        "Android",
                        DeviceUtil.getSystemVersion(),
                        DeviceUtil.getAppVersionName(mContext),
                        JSON.toJSONString(stepService.getStepList()),
                        "0",
                        cancelType
                ))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> map) {
                        showUploadSuccess();
                    }

                    @Override
                    public void netOnFailure(Throwable e) {
                        super.netOnFailure(e);
                        // A network failure falls back to a local record with the same cancelType.
                        saveRunDataLocally(cancelType);
                    }

                    @Override
                    public void netOnSuccessServerError(int code, String msg) {
                        super.netOnSuccessServerError(code, msg);
                        saveRunDataLocally(cancelType);
                    }

                    @Override
                    public void netOnOtherStatus(int status, String msg) {
                        super.netOnOtherStatus(status, msg);
                        // Only status 202 is treated as success here; any other status triggers
                        // neither the detail screen nor a local save.
                        if (status == 202) {
                            showUploadSuccess();
                        }
                    }

                    @Override
                    public void netOnStart() {
                        super.netOnStart();
                        // Shown when the request starts and dismissed in netOnFinish, whatever the
                        // result.
                        loadingDialog.showDefaultStyle("正在上传跑步数据，1分钟内如果上传不成功，会在本地保存数据，请选择其他时间段，选择本地记录进行上传。" +
                                "上传数据这1分钟内，请不要退出或卸载APP，否则数据将丢失。");
                    }

                    @Override
                    public void netOnFinish() {
                        super.netOnFinish();
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    // Refreshes the start screen's state, if it is still open, and then opens the
                    // run detail screen.
                    private void showUploadSuccess() {
                        Toast toast = new Toast(mContext);
                        View toastView = View.inflate(mContext, R.layout.toast_upload, null);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                        // Looked up among the activities tracked by AppManager; null when the
                        // start screen is no longer open.
                        StartRunActivity startRunActivity = (StartRunActivity) AppManager.getInstance().getActivity(StartRunActivity.class);
                        if (startRunActivity != null) startRunActivity.refreshRunState();
                        openRunDetail();
                    }
                });
    }

    /**
     * 打开跑步详情并关闭当前界面
     */
    private void openRunDetail() {
        // The run record list (v2 RecordListActivity) reloads itself when it is shown again.
        // Removing the pending-run rows stops the next launch from resuming this run. This runs
        // after both a successful upload and a local save.
        SQLiteManager.getInstance()
                .delete(RunExceptionDataDB.class, "userId=?", new String[]{LoginUser.getLoginUser().getUserId()});//清除该用户的本地跑步异常数据
        // The route-related extras are passed empty. The time text, start and end times, identify
        // value, step list and geofence settings (both as JSON) describe the run.
        startActivity(new Intent(mContext, RunRecordDetailActivity.class)
                .putExtra("runType", 4)
                .putExtra("latLngTimeSpeed", "")
                .putExtra("time", timeView.getText().toString().trim()) //跑步时间
                .putExtra("startTime", stepService.getStartTime())
                .putExtra("endTime", stepService.getEndTime())
                .putExtra("identify", dataBean.getIdentify()) //跑步标识
                .putExtra("okPointList", "")
                .putExtra("step", JSON.toJSONString(stepService.getStepList()))
                .putExtra("geoFence", JSON.toJSONString(dataBean.getGeofence()))
        );
        // Finishing triggers onDestroy, which stops and unbinds the service.
        finish();
    }

    /**
     * 异常处理:本地保存跑步记录
     */
    private void saveRunDataLocally(int cancelType) {
        // Carries the same values as the upload, except that the run type comes from the settings
        // and the null fields become empty strings.
        RunDataDB runDataDB = new RunDataDB(
                System.currentTimeMillis(),
                LoginUser.getLoginUser().getUserId(),//用户id
                dataBean.getRunType(),
                stepService.getStartTime(),//开始时间
                System.currentTimeMillis(),
                "",
                dataBean.getIdentify(),
                timeView.getText().toString(),
                "0",
                "0",
                "0",
                "",
                DeviceUtil.getDeviceBrand(),
                DeviceUtil.getDeviceModel(),
                "Android",
                DeviceUtil.getSystemVersion(),
                DeviceUtil.getAppVersionName(mContext),
                JSON.toJSONString(stepService.getStepList()),
                "0",
                cancelType
        );
        SQLiteManager.getInstance()
                .insert(runDataDB);
        // The dialog cannot be dismissed, so its button is the only way forward. Because that
        // button calls openRunDetail, a local save also ends on the detail screen with the pending
        // rows cleared.
        iOSOneButtonDialog buttonDialog = new iOSOneButtonDialog(mContext)
                .setMessage("提交异常，已为您暂存本地，请稍后在本地跑步记录中重新上传！");
        buttonDialog.setCancelable(false);
        buttonDialog.setCanceledOnTouchOutside(false);
        buttonDialog.show();
        buttonDialog.setButtonOnClickListener(v -> openRunDetail());
    }
}
