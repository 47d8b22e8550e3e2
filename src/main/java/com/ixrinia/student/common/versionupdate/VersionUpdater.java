/*
 * Builds a silent version request each time setUpdateListener is called and turns the answer into
 * one listener call per handler. A reply that carries versionCode goes to onUpdate along with the
 * result of comparing it to the installed app's code. A reply without versionCode, a network
 * failure, a server error and any other status all go to onNoUpdate. createDialog is separate and
 * is called by the caller with the release strings it was given.
 */
package com.ixrinia.student.common.versionupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixrinia.student.api.ApiService;

import java.util.Map;

import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.JsonParse;

/**
 * Asks the server for the newest release as soon as the listener is set and compares its version
 * code with the app's: onUpdate(needUpdate, ...) when the server named a release (needUpdate when
 * it is newer), onNoUpdate when it named none or could not be asked.
 */
public class VersionUpdater {

    public interface UpdateListener {
        void onNoUpdate();

        void onUpdate(boolean needUpdate, String versionName, String downLoadUrl, String instruction);
    }

    private final Context context;

    public VersionUpdater(Context context) {
        this.context = context;
    }

    public void setUpdateListener(UpdateListener listener) {
        // The four hide calls turn off Http's own loading dialog and messages, so the check shows
        // nothing itself and the listener alone decides what the user sees.
        Http.with(context)
                .hideLoadingDialog()
                .hideSuccessMessage()
                .hideOtherStatusMessage()
                .hideFailMessage()
                .setObservable(Http.getApiService(ApiService.class).getVersion())
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> data) {
                        // A success without versionCode means the server named no release, and it
                        // is reported the same way as a failure.
                        if (!data.containsKey("versionCode")) {
                            listener.onNoUpdate();
                            return;
                        }
                        // needUpdate is a strict greater-than: a server code of 12 against an app
                        // code of 10 gives true, and 10 against 10 gives false, but onUpdate is
                        // still called with the release strings in both cases.
                        listener.onUpdate(JsonParse.getInt(data, "versionCode") > appVersionCode(),
                                JsonParse.getString(data, "versionName"), JsonParse.getString(data, "downLoadUrl"),
                                JsonParse.getString(data, "instruction"));
                    }

                    @Override
                    public void netOnFailure(Throwable e) {
                        listener.onNoUpdate();
                    }

                    @Override
                    public void netOnSuccessServerError(int status, String message) {
                        listener.onNoUpdate();
                    }

                    @Override
                    public void netOnOtherStatus(int status, String message) {
                        listener.onNoUpdate();
                    }
                });
    }

    /** Shows the update dialog: the new version and its notes; 立即下载 opens the download URL. */
    public Dialog createDialog(String versionName, String downLoadUrl, String instruction) {
        // Only a label is set for the left button here; the right button builds an ACTION_VIEW
        // intent from downLoadUrl, so the system picks the app that opens that URL.
        iOSTwoButtonDialog dialog = new iOSTwoButtonDialog(context)
                .setTitle("发现新版本 " + versionName)
                .setMessage(instruction)
                .setLeftButtonText("以后再说")
                .setRightButtonText("立即下载")
                .setRightButtonOnClickListener(() -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downLoadUrl))));
        dialog.show();
        return dialog;
    }

    /**
     * Reads the installed versionCode of this package and falls back to 0 if the package isn't
     * found, so any positive server versionCode then counts as newer.
     */
    private int appVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
