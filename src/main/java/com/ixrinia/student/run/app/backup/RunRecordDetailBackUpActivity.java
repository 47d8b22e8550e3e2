/*
 * Shows a run's saved summary: four figures, a background screenshot and the user's avatar, all
 * filled from a server request keyed by the sportRecordId extra. The response also leaves the
 * track and check point JSON strings in fields, which the track button passes on to
 * RunDetailTrackActivity. Tapping the screenshot opens it full screen in ImagePagerActivity.
 */
package com.ixrinia.student.run.app.backup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.JsonParse;
import cn.bluemobi.dylan.photoview.ImagePagerActivity;

import com.bumptech.glide.Glide;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;

import java.util.Map;

/**
 * 跑步详情
 */
public class RunRecordDetailBackUpActivity extends BaseActivity {


    //根布局
    private LinearLayout mLlRoot;
    //跑步截图
    private ImageView mIvScreenshot;
    //头像
    private ImageView mIvPic;
    //本次成绩
    private TextView mTvSpeed;
    //用时
    private TextView mTvTime;
    //平均配速
    private TextView mTvPeisu;
    //距离
    private TextView mTvDistance;
    //跑步轨迹
    private Button mBtTrack;

    private String mWalkTrack;
    //背景照片
    private String bgImg;
    /**
     * Raw track JSON from the response, forwarded unparsed. It and mOkPointList stay null until
     * the request succeeds.
     */
    private String mGitudeLatitude;
    private String mOkPointList;

    @Override
    protected int getContentView() {
        return R.layout.ac_run_detail;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mLlRoot = findViewById(R.id.ll_root);
        mIvScreenshot = findViewById(R.id.iv_screenshot);
        mIvPic = findViewById(R.id.iv_pic);
        mTvSpeed = findViewById(R.id.tv_speed);
        mTvTime = findViewById(R.id.tv_time);
        mTvPeisu = findViewById(R.id.tv_peisu);
        mTvDistance = findViewById(R.id.tv_distance);
        mBtTrack = findViewById(R.id.bt_track);
    }

    @Override
    public void addListener() {
        // These clicks all go to this activity's onClick, which switches on the view id.
        mBtTrack.setOnClickListener(this);
        mIvScreenshot.setOnClickListener(this);
        mIvPic.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        setTitle("跑步详情");
    }

    @Override
    public void initData() {
        // The root stays hidden until the response arrives, and stays hidden for good when no
        // sportRecordId extra is given.
        mLlRoot.setVisibility(View.GONE);
        if (getIntent().hasExtra("sportRecordId")){
            String sportRecordId = getIntent().getStringExtra("sportRecordId");
            Http.with(mContext)
                    .setObservable(Http.getApiService(RunApi.class).getSportRecordDetail(sportRecordId))
                    .setDataListener(new HttpCallBack() {
                        @Override
                        public void netOnSuccess(Map<String, Object> resultObj) {
                            mLlRoot.setVisibility(View.VISIBLE);
                            mTvSpeed.setText(JsonParse.getString(resultObj,"avgspeed"));
                            mTvPeisu.setText(JsonParse.getString(resultObj,"speed"));
                            mTvTime.setText(JsonParse.getString(resultObj,"sportTime"));
                            mTvDistance.setText(JsonParse.getString(resultObj,"sportRange"));
                            bgImg = JsonParse.getString(resultObj,"bgCutImg");

                            // Glide loads both images asynchronously into their views; bgImg is
                            // also kept so openImage can show it.
                            Glide.with(mContext).load(bgImg).into(mIvScreenshot);
                            Glide.with(mContext).load(JsonParse.getString(resultObj,"userImg")).into(mIvPic);

                            mGitudeLatitude = JsonParse.getString(resultObj,"gitudeLatitude");
                            mOkPointList = JsonParse.getString(resultObj,"okPointList");
                        }
                    });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_screenshot:
                openImage(0);
                break;
            case R.id.bt_track:
                // The extras keep the server's key names, gitudeLatitude and okPointList, and pass
                // the strings on unparsed.
                startActivity(new Intent(mContext,RunDetailTrackActivity.class)
                        .putExtra("gitudeLatitude",mGitudeLatitude)
                        .putExtra("okPointList",mOkPointList));
                break;

        }
    }

    private void openImage(int index) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        // The pager receives a one-element URL array, so index 0 is the only valid index.
        intent.putExtra("image_urls", new String[]{bgImg});
        intent.putExtra("image_index", index);
        startActivity(intent);
        // Replaces the default transition with the zoom animations; it has to follow startActivity
        // to apply to that launch.
        this.overridePendingTransition(R.anim.zoom_ente,
                R.anim.zoom_exit);
    }
}
