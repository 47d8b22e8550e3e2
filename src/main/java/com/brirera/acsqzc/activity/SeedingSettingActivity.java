/*
 * Shows a settings screen of eleven on/off toggle images, each backed by a PreferenceHelper
 * boolean key with the same suffix as its view id. onCreate binds the views and draws icons from
 * the stored values, then posts the session id and app key as JSON. On success the response
 * overwrites every key, loads an optional image and redraws. A tap flips one key, swaps that icon
 * and records status "0" through StatusStore. The first nine keys use the opposite true/false
 * meaning from setting_voice and setting_autio, so applySettings, refreshIcons and onClick must
 * agree on each key's polarity.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppLog;
import util.PreferenceHelper;
import util.SoundPlayer;

import util.StatusStore;

import callback.ConsumerCallback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.SeedingSettingModel;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.squareup.picasso.Picasso;

import api.ApiClient;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Acts as the click listener for the back button and all eleven toggles; the two text links get
 * their own listeners in initViews. The view fields are reassigned each time initViews runs.
 */
public class SeedingSettingActivity extends BaseActivity2 implements View.OnClickListener {

    public ImageView iv_back;
    /**
     * Each toggle image pairs with the preference key of the same suffix, e.g. iv_setting_taobao
     * with "setting_taobao"; refreshIcons and onClick rely on that pairing.
     */
    public ImageView iv_setting_taobao;
    public ImageView iv_setting_jingdong;
    public ImageView iv_setting_pinduoduo;
    public ImageView iv_setting_meituan;
    public ImageView iv_setting_eleme;
    public ImageView iv_setting_video;
    public ImageView iv_setting_red;
    public ImageView iv_setting_day;
    public ImageView iv_setting_choujiang;
    public ImageView iv_setting_voice;
    public ImageView iv_setting_autio;
    /**
     * Target for the image URL from the settings response; it keeps its layout content when the
     * response carries no URL.
     */
    public ImageView iv_imageView;
    public long lastClickTime = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fully transparent colour, handled by the overridden setStatusBarColor(int) below.
        this.setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_setting);
        // Runs after setStatusBarColor and replaces the flags it set; see setStatusBarFont.
        this.setStatusBarFont(true);
        // Views must be bound before the request starts, because its success handler loads into
        // iv_imageView and redraws every toggle field.
        initViews();
        // Until this response arrives the icons show the locally stored values; a failed request
        // leaves them that way.
        loadSettings();
    }

    /**
     * Turns the server's string flags into stored booleans. For the first nine keys "0" stores
     * true; for setting_voice and setting_autio "0" stores false. Both cases draw seach_off for a
     * server "0" and seach_on for any other value. Example: setting_taobao "0" stores true and
     * shows seach_off; setting_voice "0" stores false and also shows seach_off. Every getter must
     * return a non-null string, since equals is called on it.
     */
    private void applySettings(SeedingSettingModel settingModel) {
        PreferenceHelper.getInstance().putBoolean("setting_taobao", settingModel.getSetting_taobao().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_jingdong", settingModel.getSetting_jingdong().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_pinduoduo", settingModel.getSetting_pinduoduo().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_meituan", settingModel.getSetting_meituan().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_eleme", settingModel.getSetting_eleme().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_video", settingModel.getSetting_video().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_red", settingModel.getSetting_red().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_day", settingModel.getSetting_day().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_choujiang", settingModel.getSetting_choujiang().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_voice", !settingModel.getSetting_voice().equals("0"));
        PreferenceHelper.getInstance().putBoolean("setting_autio", !settingModel.getSetting_autio().equals("0"));
        // Skips the load for a null or empty URL; during loading and on error the image shows
        // R.mipmap.ewm.
        if (!TextUtils.isEmpty(settingModel.getImage())) {
            Picasso.with(this).load(settingModel.getImage()).placeholder(R.mipmap.ewm).error(R.mipmap.ewm).into(iv_imageView);
        }
        // Re-binds views and listeners, and through refreshIcons redraws all eleven icons from the
        // keys just written.
        initViews();
    }

    /**
     * Called with "0" after every toggle tap in onClick.
     */
    private void saveStatus(String type) {
        StatusStore.save(type);
    }

    private void saveFlag(boolean isOpen) {
        StatusStore.saveFlag(isOpen);
    }


    /**
     * Fetches the server copy of the settings once per onCreate.
     */
    private void loadSettings() {
        ApiClient client = new ApiClient();
        Gson gson = new Gson();
        // TreeMap keeps its keys sorted, so the JSON body lists ak before sessionid.
        Map<String, String> querymap = new TreeMap<>();
        SoundPlayer.getInstance();
        querymap.put("sessionid", SoundPlayer.getSessionId());
        querymap.put("ak", SoundPlayer.getAppKey());
        // The request runs on the IO scheduler and both callbacks run on the main thread, so
        // applySettings can touch views directly.
        client.getSeedingSetting(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(querymap)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingSettingModel>() {
                    @Override
                    public void accept(SeedingSettingModel settingModel) throws Exception {
                        AppLog.log("SeedingSettingActivity", "s =" + settingModel.toString());
                        applySettings(settingModel);
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Only logs the failure; no keys are written and the icons keep their
                        // earlier state.
                        AppLog.log("SeedingSettingActivity", "统计发送失败 throwable =" + throwable.getMessage());
                    }
                });
    }

    /**
     * Finds every view by id, registers this activity for the back button and the eleven toggles,
     * then draws the icons. It runs from onCreate and again from applySettings, and each run
     * re-registers the same listeners.
     */
    private void initViews() {
        iv_back = findViewById(R.id.iv_back);
        iv_setting_taobao = findViewById(R.id.iv_setting_taobao);
        iv_setting_jingdong = findViewById(R.id.iv_setting_jingdong);
        iv_setting_pinduoduo = findViewById(R.id.iv_setting_pinduoduo);
        iv_setting_meituan = findViewById(R.id.iv_setting_meituan);
        iv_setting_eleme = findViewById(R.id.iv_setting_eleme);
        iv_setting_video = findViewById(R.id.iv_setting_video);
        iv_setting_red = findViewById(R.id.iv_setting_red);
        iv_setting_day = findViewById(R.id.iv_setting_day);
        iv_setting_choujiang = findViewById(R.id.iv_setting_choujiang);
        iv_setting_voice = findViewById(R.id.iv_setting_voice);
        iv_setting_autio = findViewById(R.id.iv_setting_autio);
        iv_imageView = findViewById(R.id.iv_imageView);
        iv_back.setOnClickListener(this);
        iv_setting_taobao.setOnClickListener(this);
        iv_setting_jingdong.setOnClickListener(this);
        iv_setting_pinduoduo.setOnClickListener(this);
        iv_setting_meituan.setOnClickListener(this);
        iv_setting_eleme.setOnClickListener(this);
        iv_setting_video.setOnClickListener(this);
        iv_setting_red.setOnClickListener(this);
        iv_setting_day.setOnClickListener(this);
        iv_setting_choujiang.setOnClickListener(this);
        iv_setting_voice.setOnClickListener(this);
        iv_setting_autio.setOnClickListener(this);


        // Every toggle field must be assigned before this call, because refreshIcons sets an image
        // on each one.
        refreshIcons();
        findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SeedingSettingActivity.this, ServiceActivity.class));
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SeedingSettingActivity.this, SeedingIntimityActivity.class));
            }
        });
    }

    /**
     * Draws each toggle from its key alone. For the first nine keys true shows seach_off, while
     * for the last two true shows seach_on. Change this mapping together with applySettings and
     * onClick, which write the keys on that assumption.
     */
    private void refreshIcons() {
        if (PreferenceHelper.getInstance().getBoolean("setting_taobao")) {
            iv_setting_taobao.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_taobao.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_jingdong")) {
            iv_setting_jingdong.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_jingdong.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_pinduoduo")) {
            iv_setting_pinduoduo.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_pinduoduo.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_meituan")) {
            iv_setting_meituan.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_meituan.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_eleme")) {
            iv_setting_eleme.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_eleme.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_video")) {
            iv_setting_video.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_video.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_red")) {
            iv_setting_red.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_red.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_day")) {
            iv_setting_day.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_day.setImageResource(R.mipmap.seach_on);
        }

        if (PreferenceHelper.getInstance().getBoolean("setting_choujiang")) {
            iv_setting_choujiang.setImageResource(R.mipmap.seach_off);
        } else {
            iv_setting_choujiang.setImageResource(R.mipmap.seach_on);
        }
        // Polarity flips here: setting_voice and setting_autio show seach_on when true.
        if (PreferenceHelper.getInstance().getBoolean("setting_voice")) {
            iv_setting_voice.setImageResource(R.mipmap.seach_on);
        } else {
            iv_setting_voice.setImageResource(R.mipmap.seach_off);
        }
        if (PreferenceHelper.getInstance().getBoolean("setting_autio")) {
            iv_setting_autio.setImageResource(R.mipmap.seach_on);
        } else {
            iv_setting_autio.setImageResource(R.mipmap.seach_off);
        }
    }

    /**
     * Colours the status bar through the three-argument overload with alpha 0. It then forces a
     * non-fullscreen window and lets content lay out under the status bar. A later
     * setStatusBarFont call replaces the decor view flags set here.
     */
    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int statusColor, @IntRange(from = 0, to = 255) int alpha) {
        // Passes the colour and alpha straight to StatusBarUtil; alpha is declared as 0 to 255.
        StatusBarUtil.setColor(activity, statusColor, alpha);
    }

    /**
     * Each call replaces the whole system UI flag set, so the LAYOUT_STABLE bit from setStatusBarColor(int)
     * is dropped. true sets only LAYOUT_FULLSCREEN; false also sets LIGHT_STATUS_BAR.
     */
    @Override
    public void setStatusBarFont(boolean lightIcons) {
        if (lightIcons) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes by view id. Back finishes the activity, a toggle flips its own key and icon and
        // then records a status, and any other id does nothing.
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.iv_setting_taobao
                || v.getId() == R.id.iv_setting_jingdong
                || v.getId() == R.id.iv_setting_pinduoduo
                || v.getId() == R.id.iv_setting_meituan
                || v.getId() == R.id.iv_setting_eleme
                || v.getId() == R.id.iv_setting_video
                || v.getId() == R.id.iv_setting_red
                || v.getId() == R.id.iv_setting_day
                || v.getId() == R.id.iv_setting_choujiang
                || v.getId() == R.id.iv_setting_voice
                || v.getId() == R.id.iv_setting_autio) {
            // Each branch reads the current value, writes its opposite and sets the icon
            // refreshIcons would pick, so storage and screen stay in step without a full redraw.
            // Example: setting_jingdong true (seach_off) becomes false (seach_on) after one tap.
            if (v.getId() == R.id.iv_setting_taobao) {
                if (PreferenceHelper.getInstance().getBoolean("setting_taobao")) {
                    PreferenceHelper.getInstance().putBoolean("setting_taobao", false);
                    iv_setting_taobao.setImageResource(R.mipmap.seach_on);
                    // Only the move to false (seach_on) clears close_all_coupon; the reverse tap
                    // leaves close_all_coupon unchanged.
                    PreferenceHelper.getInstance().putBoolean("close_all_coupon", false);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_taobao", true);
                    iv_setting_taobao.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_jingdong) {
                if (PreferenceHelper.getInstance().getBoolean("setting_jingdong")) {
                    PreferenceHelper.getInstance().putBoolean("setting_jingdong", false);
                    iv_setting_jingdong.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_jingdong", true);
                    iv_setting_jingdong.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_pinduoduo) {
                if (PreferenceHelper.getInstance().getBoolean("setting_pinduoduo")) {
                    PreferenceHelper.getInstance().putBoolean("setting_pinduoduo", false);
                    iv_setting_pinduoduo.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_pinduoduo", true);
                    iv_setting_pinduoduo.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_meituan) {
                if (PreferenceHelper.getInstance().getBoolean("setting_meituan")) {
                    PreferenceHelper.getInstance().putBoolean("setting_meituan", false);
                    iv_setting_meituan.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_meituan", true);
                    iv_setting_meituan.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_eleme) {
                if (PreferenceHelper.getInstance().getBoolean("setting_eleme")) {
                    PreferenceHelper.getInstance().putBoolean("setting_eleme", false);
                    iv_setting_eleme.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_eleme", true);
                    iv_setting_eleme.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_video) {
                if (PreferenceHelper.getInstance().getBoolean("setting_video")) {
                    PreferenceHelper.getInstance().putBoolean("setting_video", false);
                    iv_setting_video.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_video", true);
                    iv_setting_video.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_red) {
                if (PreferenceHelper.getInstance().getBoolean("setting_red")) {
                    PreferenceHelper.getInstance().putBoolean("setting_red", false);
                    iv_setting_red.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_red", true);
                    iv_setting_red.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_day) {
                if (PreferenceHelper.getInstance().getBoolean("setting_day")) {
                    PreferenceHelper.getInstance().putBoolean("setting_day", false);
                    iv_setting_day.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_day", true);
                    iv_setting_day.setImageResource(R.mipmap.seach_off);
                }

            } else if (v.getId() == R.id.iv_setting_choujiang) {
                if (PreferenceHelper.getInstance().getBoolean("setting_choujiang")) {
                    PreferenceHelper.getInstance().putBoolean("setting_choujiang", false);
                    iv_setting_choujiang.setImageResource(R.mipmap.seach_on);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_choujiang", true);
                    iv_setting_choujiang.setImageResource(R.mipmap.seach_off);
                }
            } else if (v.getId() == R.id.iv_setting_voice) {
                // Opposite polarity from the branches above: true is drawn as seach_on.
                if (PreferenceHelper.getInstance().getBoolean("setting_voice")) {
                    PreferenceHelper.getInstance().putBoolean("setting_voice", false);
                    iv_setting_voice.setImageResource(R.mipmap.seach_off);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_voice", true);
                    iv_setting_voice.setImageResource(R.mipmap.seach_on);
                }
            } else if (v.getId() == R.id.iv_setting_autio) {
                if (PreferenceHelper.getInstance().getBoolean("setting_autio")) {
                    PreferenceHelper.getInstance().putBoolean("setting_autio", false);
                    iv_setting_autio.setImageResource(R.mipmap.seach_off);
                } else {
                    PreferenceHelper.getInstance().putBoolean("setting_autio", true);
                    iv_setting_autio.setImageResource(R.mipmap.seach_on);
                    // Switching setting_autio to true, its seach_on state, also clears
                    // close_all_coupon, as the taobao branch does on its seach_on transition.
                    PreferenceHelper.getInstance().putBoolean("close_all_coupon", false);
                }
            }
            // Runs once per toggle tap after the branch above; the back button never reaches it.
            saveStatus("0");
        }
    }
}
