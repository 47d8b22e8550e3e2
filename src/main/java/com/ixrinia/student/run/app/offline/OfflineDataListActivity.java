/*
 * Shows the logged-in user's locally saved runs and lets the user open, delete or upload each one.
 * initData builds the adapter first, then loads this user's rows from SQLite on a worker thread,
 * reverses them and hands them to the adapter on the UI thread. The delete and upload actions each
 * remove a record in the same order: first its database row by id, then its entry in dataList,
 * then they refresh the adapter. dataList is shared by the loader, the row binder and both removal
 * paths, so any change to it has to keep the database and the list in step.
 */
package com.ixrinia.student.run.app.offline;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.base.adapter.common.recyclerview.CommonAdapter;
import cn.bluemobi.dylan.base.adapter.common.recyclerview.EmptyRecyclerView;
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog;
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.dialog.LoadingDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixrinia.base.user.LoginUser;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.run.app.backup.RunRecordDetailActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OfflineDataListActivity extends BaseActivity {

    private SmartRefreshLayout refresh;
    private EmptyRecyclerView recyclerView;
    private TextView tv_emptyView;
    /**
     * Stays null until the background load finds rows, then is replaced wholesale; delete and
     * upload remove entries from it by identity.
     */
    private List<RunDataDB> dataList;
    private CommonAdapter<RunDataDB> adapter;
    /**
     * Created lazily on the first load and reused after that.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void addListener() {
        // A tap opens the detail screen with the stored fields as extras. "step" carries the raw
        // stepNumbers string, not the summed total, and "geoFence" is always empty here.
        adapter.setOnItemClickListener((parent, view, data, position) -> {
            RunDataDB runDataDB = adapter.getItem(position);
            startActivity(new Intent(mContext, RunRecordDetailActivity.class)
                    .putExtra("runType", runDataDB.getRunType())
                    .putExtra("latLngTimeSpeed", runDataDB.getLatLngList())
                    .putExtra("speed", runDataDB.getAvgSpeed())
                    .putExtra("peisu", runDataDB.getSpeed())
                    .putExtra("time", runDataDB.getFormatSportTime())
                    .putExtra("distance", runDataDB.getFormatSportRange())
                    .putExtra("startTime", runDataDB.getStartTime())
                    .putExtra("endTime", runDataDB.getEndTime())
                    .putExtra("identify",runDataDB.getIdentify())
                    .putExtra("okPointList", runDataDB.getOkPointList())
                    .putExtra("step", runDataDB.getStepNumbers())
                    .putExtra("geoFence", "")
            );
        });
    }

    @Override
    public void initData() {
        initAdapter();
        initOfflineData();
    }

    @Override
    public void initTitleBar() {
        setTitle("本地跑步记录");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        refresh = findViewById(R.id.refresh);
        recyclerView = findViewById(R.id.recyclerView);
        tv_emptyView = findViewById(R.id.tv_emptyView);
        // Both pull gestures are off because the list is filled only once, from initData.
        refresh.setEnableLoadMore(false);//禁止加载更多
        refresh.setEnableRefresh(false);//禁止刷新
    }

    @Override
    protected int getContentView() {
        return R.layout.pub_recyclerview_with_empty_view;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * 获取总步数
     */
    private int getStepCount(String stepNumbers){
        if(TextUtils.isEmpty(stepNumbers)){
            return 0;
        }
        List<Integer> stepCounts = new ArrayList<>();
        try {
            // If the text is not valid JSON, JSON.parse throws, and the catch below retries with
            // the comma split.
            if(JSON.parse(stepNumbers) instanceof JSONArray){
                stepCounts = JSON.parseArray(stepNumbers, Integer.class);
            }else{
                String[] split = stepNumbers.split(",");
                if(split.length>0){
                    for (int i = 0; i < split.length; i++) {
                        stepCounts.add(Integer.parseInt(split[i]));
                    }
                }

            }
        }catch (Exception e){
            String[] split = stepNumbers.split(",");
            if(split.length>0){
                for (int i = 0; i < split.length; i++) {
                    stepCounts.add(Integer.parseInt(split[i]));
                }
            }

        }
        // parseArray can return null, so that case is checked along with an empty list before
        // summing.
        if(stepCounts==null|| stepCounts.size()==0) return 0;
        int total = 0;
        for (int i = 0; i < stepCounts.size(); i++) {
            total+=stepCounts.get(i);
        }
        return total;
    }

    private void initAdapter() {
        // startTime is read as epoch milliseconds and shown in local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // dataList is still null at this point; the loader supplies the real list later.
        adapter = new CommonAdapter<RunDataDB>(mContext, R.layout.item_for_offline_run_recorder_list, dataList) {
            @Override
            public void convert(cn.bluemobi.dylan.base.adapter.common.ViewHolder holder, RunDataDB record) {
                // Row numbers are 1-based and come from the holder's current position, so they
                // shift after a removal.
                holder.setText(R.id.tv_no, String.valueOf(holder.getItemPosition() + 1));
                holder.setText(R.id.tv_distance, record.getFormatSportRange());//总里程
                holder.setText(R.id.tv_time_count, record.getFormatSportTime());//总时间

                holder.setText(R.id.tv_start_time, dateFormat.format(new Date(record.getStartTime())));
                // The position is captured at click time and is later used for notifyItemRemoved
                // after a successful upload.
                holder.setOnClickListener(R.id.bt_upload, v -> upload(record, holder.getItemPosition()));
                holder.setOnClickListener(R.id.bt_del, v -> {
                    new iOSTwoButtonDialog(mContext)
                            .setMessage("确定要删除吗？")
                            .setRightButtonOnClickListener(() -> {
                                // Runs only after confirmation. The database row is deleted by id
                                // before the in-memory entry is removed, so the record does not
                                // come back on the next load.
                                cn.bluemobi.dylan.sqlitelibrary.SQLiteManager.getInstance().deleteById(RunDataDB.class, record.getId());
                                dataList.remove(record);
                                OfflineDataListActivity.this.adapter.notifyItemRemoved(holder.getItemPosition());
                                OfflineDataListActivity.this.adapter.notifyDataSetChanged();
                            })
                            .show();
                });

                // Shows the total from getStepCount, not the raw per-sample string.
                holder.setText(R.id.tv_step_count,String.valueOf(getStepCount(record.getStepNumbers())));

            }
        };
        recyclerView.setAdapter(adapter);
        // The empty text view stands in while the adapter has no items, including when the load
        // returns nothing.
        recyclerView.setEmptyView(tv_emptyView);
    }

    private void initOfflineData() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mContext);
        }
        loadingDialog.show();
        // The database query runs off the UI thread; only the list swap below touches views.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Only rows whose userId matches the logged-in user are returned.
                final List dbData = cn.bluemobi.dylan.sqlitelibrary.SQLiteManager.getInstance().query(RunDataDB.class, "userId=?", new String[]{LoginUser.getLoginUser().getUserId()});
                // The dialog is closed before the result is checked, so an empty result still
                // clears it and leaves the empty view showing.
                loadingDialog.dismiss();
                if (dbData == null || dbData.size() == 0) {
                    return;
                }
                // Reverses the order the query returned before display.
                Collections.reverse(dbData);//将数据倒序排列
                runOnUiThread(() -> {
                    dataList = dbData;
                    adapter.notifyDataSetChanged(dataList);
                });
            }
        }.start();

    }

    /**
     * Sends one stored run to the server. runType 4 is sent as 2, empty track and checkpoint
     * strings are sent as null, and the last argument is always 0. The local row is removed only
     * on a success path.
     */
    private void upload(final RunDataDB runDataDB, final int position) {
        Http.with(mContext)
                .setLoadingMessage("正在上传,请不要退出或卸载APP")
                .hideSuccessMessage()
                .hideFailMessage()
                .setObservable(Http.getApiService(RunApi.class).uploadRunData(
                        LoginUser.getLoginUser().getUserId(),
                        runDataDB.getRunType() == 4 ? 2 : runDataDB.getRunType(),
                        runDataDB.getStartTime(),
                        runDataDB.getEndTime(),
                        TextUtils.isEmpty(runDataDB.getLatLngList()) ? null : runDataDB.getLatLngList(),
                        runDataDB.getIdentify(),
                        runDataDB.getFormatSportTime(),
                        runDataDB.getFormatSportRange(),
                        runDataDB.getAvgSpeed(),
                        runDataDB.getSpeed(),
                        !TextUtils.isEmpty(runDataDB.getOkPointList()) ? runDataDB.getOkPointList() : null,
                        runDataDB.getBrand(),
                        runDataDB.getModel(),
                        runDataDB.getSystem(),
                        runDataDB.getVersion(),
                        runDataDB.getAppVersion(),
                        runDataDB.getStepNumbers(),
                        runDataDB.getIsFaceStatus(),
                        0))
                .setDataListener(new HttpCallBack() {

                    @Override
                    public void netOnSuccess(Map<String, Object> jsonMap, String message) {
                        // The success call that carries a message is the one that finishes the
                        // upload; the map-only overload below is left empty.
                        super.netOnSuccess(jsonMap, message);
                        uploadSuccess(message);
                    }

                    @Override
                    public void netOnSuccess(Map<String, Object> jsonMap) {
                    }

                    @Override
                    public void netOnOtherStatus(int status, String message) {
                        super.netOnOtherStatus(status, message);
                        // Status 202 is handled like a success, so the local copy is deleted as
                        // well.
                        if (status == 202) {
                            uploadSuccess(message);
                        }
                    }

                    @Override
                    public void netOnSuccessServerError(int status, String message) {
                        super.netOnSuccessServerError(status, message);
                        // A server-side error keeps the record, so the user can try again.
                        new iOSOneButtonDialog(mContext).setMessage("上传异常,请稍后再试！").show();
                    }

                    @Override
                    public void netOnFailure(Throwable e) {
                        // A timeout gets its own message; every other failure shows a generic one.
                        // In both cases the record stays in the list and the database.
                        if(e instanceof SocketTimeoutException){
                            new iOSOneButtonDialog(mContext).setMessage("上传超时,请检查网络后重试").setOneButtonText("确定").show();
                        }else {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            sw.toString();
                            new iOSOneButtonDialog(mContext).setMessage("上传失败,请稍后再试").show();
                        }
                    }

                    // Deletes the database row by id, shows the server's message, then removes the
                    // entry from dataList and the adapter at the position captured when the upload
                    // was clicked.
                    private void uploadSuccess(String message) {
                        cn.bluemobi.dylan.sqlitelibrary.SQLiteManager.getInstance().deleteById(RunDataDB.class, runDataDB.getId());
                        new iOSOneButtonDialog(mContext).setMessage(message).show();
                        dataList.remove(runDataDB);
                        OfflineDataListActivity.this.adapter.notifyItemRemoved(position);
                        OfflineDataListActivity.this.adapter.notifyDataSetChanged();
                    }
                });
    }
}
