/*
 * Reads the signed-in user's stored run records from the local SQLite table once, when the
 * screen's data is set up. It then parses the settings JSON kept in the first record and shows its
 * description and runs left. With no record, it shows a message and leaves the count view as the
 * layout has it. Nothing is loaded from the server, and both listener methods do nothing.
 */
package com.ixrinia.student.run.app.set;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixrinia.base.user.LoginUser;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.offline.RunExceptionDataDB;
import com.ixrinia.student.run.app.ready.RunRoleSetBean;

import java.util.List;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.sqlitelibrary.SQLiteManager;

/** Shows the settings of the student's run in progress (kept with its stored record). */
public class RunSettingActivity extends BaseActivity {
    private TextView descriptionView;
    private TextView surplusNumView;

    @Override
    protected int getContentView() {
        return R.layout.ac_run_setting;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        descriptionView = findViewById(R.id.tv_description);
        surplusNumView = findViewById(R.id.tv_surplus_num);
    }

    @Override
    public void initTitleBar() {
        setTitle("跑步设置");
    }

    @Override
    public void initData() {
        List<RunExceptionDataDB> runs = SQLiteManager.getInstance().query(RunExceptionDataDB.class,
                "userId=?", new String[]{LoginUser.getLoginUser().getUserId()});
        if (runs.isEmpty()) {
            descriptionView.setText("当前没有进行中的跑步");
            return;
        }
        // Only the first matching record is used. A null parse result leaves both views as they
        // were.
        RunRoleSetBean.DataBean dataBean = JSON.parseObject(runs.get(0).getRunSet(), RunRoleSetBean.DataBean.class);
        if (dataBean != null) {
            descriptionView.setText(dataBean.getContext());
            surplusNumView.setText("今天剩余可跑步次数" + dataBean.getSurplusNum() + "次");
        }
    }

    @Override
    public void addListener() {
    }

    @Override
    public void onClick(View v) {
    }
}
