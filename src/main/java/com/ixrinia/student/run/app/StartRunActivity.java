/*
 * Loads the signed-in user's run settings through RunApi when the screen's data is set up, and
 * fills the description and runs-left text from the reply. The start button then opens
 * InnerRunningActivity with those settings and the time of the tap. dataBean is the only state
 * that the network callback and the click handler share, and it stays null until the first reply
 * arrives.
 */
package com.ixrinia.student.run.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixrinia.base.user.LoginUser;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.ready.RunRoleSetBean;

import java.util.Map;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;

/**
 * Start of a run: loads the student's run settings from the server, shows them, and starts the
 * indoor run with them. The run screens refresh it after an upload.
 */
public class StartRunActivity extends BaseActivity {
    private TextView descriptionView;
    private TextView surplusNumView;
    private View startButton;
    private RunRoleSetBean.DataBean dataBean;

    @Override
    protected int getContentView() {
        return R.layout.ac_start_run;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        descriptionView = findViewById(R.id.tv_description);
        surplusNumView = findViewById(R.id.tv_surplus_num);
        startButton = findViewById(R.id.bt_start);
    }

    @Override
    public void initTitleBar() {
        setTitle("开始跑步");
    }

    @Override
    public void initData() {
        refreshRunState();
    }

    @Override
    public void addListener() {
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_start) {
            // The settings go as a Parcelable extra. startTime is the moment of the tap in epoch
            // milliseconds.
            startActivity(new Intent(mContext, InnerRunningActivity.class)
                    .putExtra("dataBean", dataBean)
                    .putExtra("startTime", System.currentTimeMillis()));
        }
    }

    /** Reloads the run settings (after a run was uploaded, the runs left today change). */
    public void refreshRunState() {
        Http.with(mContext)
                .setObservable(Http.getApiService(RunApi.class).getRunRoleSet(LoginUser.getLoginUser().getUserId()))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> data) {
                        // The reply map is turned back into JSON text and parsed into the bean, so
                        // fastjson fills fields such as surplusNum through their setters by key
                        // name.
                        dataBean = JSON.parseObject(JSON.toJSONString(data), RunRoleSetBean.DataBean.class);
                        descriptionView.setText(dataBean.getContext());
                        // For example, a surplusNum of 2 shows 今天剩余可跑步次数2次.
                        surplusNumView.setText("今天剩余可跑步次数" + dataBean.getSurplusNum() + "次");
                        // The button is enabled only here, after a reply has set dataBean.
                        startButton.setEnabled(true);
                    }
                });
    }
}
