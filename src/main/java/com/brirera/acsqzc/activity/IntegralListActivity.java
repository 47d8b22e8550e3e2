/*
 * Shows a paged list of points records with a header holding the current total. onCreate builds
 * the dialog and the list, then fetches page 1. Each later page is fetched when the adapter
 * reports a scroll to its end. Each success appends records and updates the header. A response
 * whose r is not 1 ends paging, and the shared fields page and hasMore carry that state between
 * requests.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppConfig;
import util.AppLog;
import util.PreferenceHelper;
import util.SoundPlayer;

import callback.ConsumerCallback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.IntegralAdapter;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.IntegralModel;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import recycler.AdapterListeners;

import api.ApiClient;

import io.reactivex.schedulers.Schedulers;

import helper.SignInHelper;

public class IntegralListActivity extends BaseActivity2 {

    /**
     * Set in initViews; it holds the adapter's header and load-more footer.
     */
    public SamonEasyRecyclerView recyclerView;
    public IntegralAdapter adapter;
    /**
     * Null until the adapter binds the header; showModel checks it before writing the total.
     */
    public TextView countText;

    public LoadingDialog progressDialog;


    /**
     * Next page number to ask the server for, starting at 1.
     */
    public int page = 1;
    /**
     * Turns false once the server answers with r other than 1; after that, load-more only pauses
     * the footer.
     */
    public boolean hasMore = true;

    /**
     * Needs the adapter from initViews. The total is only saved to preferences when the header is
     * bound, so an early response still appends rows but stores no total.
     */
    private void showModel(IntegralModel model){
        if (countText != null) {
            PreferenceHelper.getInstance().putString("sigin_data",model.getTotal_points());
            countText.setText(model.getTotal_points());
        }
        // Rows are appended, never replaced, so pages build up in the order they arrive.
        adapter.addAll(model.getPoints_list());
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the session and page as a JSON body and hands the result to showModel on the main
     * thread.
     */
    private void requestIntegralList(){
        if (!isFinishing()&& progressDialog != null) {
            progressDialog.show(); }
        // A TreeMap keeps the keys sorted, so the body for page 1 serialises as
        // {"ak":…,"page":"1","sessionid":…}.
        Map<String, String> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("page",""+ page);
        ApiClient apiClient=new ApiClient();
        Gson gson = new Gson();
        // Work runs on the io scheduler and the callbacks on the main thread, so they can touch
        // views and the adapter directly.
        apiClient.getIntegralList(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(params)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<IntegralModel>() {
                    @Override
                    public void accept(IntegralModel integralModel) throws Exception {
                        AppLog.log("IntegralListActivity", integralModel.toString());
                        // Incremented on every successful response, including the one that ends
                        // paging.
                        page++;
                        if (integralModel.getR() == 1){
                            showModel(integralModel);
                        } else {
                            // Any r other than 1 counts as the end of the data.
                            adapter.stopMore();
                            hasMore =false;
                            if (AppConfig.debug) {
                                Toast.makeText(IntegralListActivity.this, "我们是有底线的", Toast.LENGTH_LONG).show();
                            }
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLog.log("IntegralListActivity", throwable.getMessage());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Must run before requestIntegralList, because the response handler writes to the adapter.
     */
    private void initViews(){
        recyclerView = findViewById(R.id.easyrecyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new IntegralAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.addHeader(new AdapterListeners.ViewCreator() {
            @Override
            public View onCreateView(ViewGroup viewGroup) {
                View view = LayoutInflater.from(IntegralListActivity.this).inflate(R.layout.integral_seeding_one_item_layout,null);
                return view;
            }

            @Override
            public void onBindView(View view) {
                // Fills the field that showModel writes the total into.
                countText = (TextView)view.findViewById(R.id.tv_count);
                view.findViewById(R.id.tv_to_comsume).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IntegralListActivity.this, AczkWebViewActivity.class);
                        intent.putExtra("url", "http://points.example/weixin/tb/pd/lp");
                        intent.putExtra("title","积分兑换");
                        startActivity(intent);
                    }
                });
                view.findViewById(R.id.tv_text).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignInHelper.start(IntegralListActivity.this);
                    }
                });
                view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
        // The footer layout triggers this callback; with hasMore false it pauses the footer rather
        // than sending another request.
        adapter.setMore(R.layout.view_more, new AdapterListeners.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore){
                    requestIntegralList();
                } else {
                    adapter.pauseMore();
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView with a fully transparent colour, so content lies under a
        // see-through status bar.
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_integral_list);
        setStatusBarFont(true);
        // Created before the first request so that requestIntegralList has a dialog to show.
        progressDialog = new LoadingDialog(this, R.style.progressDialog);
        progressDialog.setCanceledOnTouchOutside(false);
        initViews();
        requestIntegralList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog when the screen stops keeps it from staying up after the screen is
        // left.
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        // keep the status bar visible and lay the content out behind it
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the layout extend under the status bar while keeping its insets stable.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        com.jaeger.library.StatusBarUtil.setColor(activity, color, statusBarAlpha);
    }

    @Override
    public void setStatusBarFont(boolean lightIcons) {
        if (lightIcons) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
