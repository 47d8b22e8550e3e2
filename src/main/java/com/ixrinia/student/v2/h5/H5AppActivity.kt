/*
 * Hosts a web app inside a SmartWebView and handles the native side of it: picking a URL and title
 * from the intent, registering the JsBridge, swapping between the page and an error view, and
 * returning picked images to the page. When it starts, it runs a version check, and after either
 * outcome it calls loadSchoolInfo. That call stores the school settings on LoginUser, rebases
 * Http, sets a push tag and may hand over to SportsHomeActivity. Two flags shared by the callbacks
 * order the rest: hasLoadError keeps a failed page hidden until the user retries, and
 * versionChecked stops onResume from starting a second check.
 */
package com.ixrinia.student.v2.h5

import android.Manifest
import android.annotation.TargetApi
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import cn.bluemobi.dylan.base.view.iOSOneButtonDialog
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog
import cn.bluemobi.dylan.http.Http
import cn.bluemobi.dylan.http.HttpCallBack
import cn.bluemobi.dylan.http.JsonParse
import cn.bluemobi.dylan.smartwebview.SmartWebView
import cn.jpush.android.api.JPushInterface

import com.ixrinia.base.user.LoginUser
import com.ixrinia.base.util.NotificationUtils
import com.ixrinia.base.v2.base.BaseActivity
import com.ixrinia.student.v2.ui.SportsHomeActivity
import com.ixrinia.student.common.versionupdate.VersionUpdater
import com.ixrinia.student.databinding.AcV2H5AppBinding
import com.ixrinia.student.v2.h5.js.JsBridge
import com.ixrinia.student.v2.vm.H5ViewModel
import com.orhanobut.logger.Logger

import permission.PermissionRequest

import com.ixrinia.student.api.ApiService

/**
 * 加载H5应用页面
 */
class H5AppActivity : BaseActivity<AcV2H5AppBinding, H5ViewModel>() {

    companion object {
        /**
         * Shared by the Lollipop multi-file callback and the older single-Uri callback, so
         * onActivityResult tells them apart by which callback field is set.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 10000
    }

    /**
     * Set by showLoadError and cleared only by the retry click, so onPageFinished does not reveal
     * a page whose main frame failed.
     */
    private var hasLoadError: Boolean = false
    private var versionChecked = false
    var updateDialog: Dialog? = null
    /**
     * Pending callback from the older openFileChooser hooks, which take a single Uri; nulled once
     * answered.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending callback from onShowFileChooser; it takes an array and is answered in
     * handleFilePathResult.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun loadUrlFromIntent() {
        val title: String?
        val url: String

        // If the extra exists but is not a string, getStringExtra yields null, so title stays
        // nullable.
        title = if (intent.hasExtra("title")) {
            intent.getStringExtra("title")
        } else {
            "首页"
        }
        if (intent.hasExtra("url")) {
            // A url extra that is not a string falls back to an empty string rather than the
            // default site.
            url = intent.getStringExtra("url") ?: ""
        } else {
            url = "http://www.school-portal.example"
        }
        Logger.d("smartWebView.url=" + url)

        mDataBinding.setTitle(title)

        mDataBinding.smartWebView.loadUrl(url)
        // Page scripts reach JsBridge under the name tsn; onNewIntent runs this again for each new
        // intent.
        mDataBinding.smartWebView.webView.addJavascriptInterface(JsBridge(this, mDataBinding.smartWebView.webView), "tsn")
        mDataBinding.tvEmptyView.setOnClickListener { v ->
            hasLoadError = false
            mDataBinding.smartWebView.webView.reload()
        }
    }

    override fun initData() {
        mDataBinding.setMActivity(this)
        // The version check comes first; its listener is what starts loadSchoolInfo, whatever the
        // update outcome.
        checkVersion()
        requestStoragePermissions()

        // The push-notification prompt is only considered on KitKat and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //如果推送服务没有开启的时候弹窗提示用户开启推送服务
            if (!NotificationUtils.isEnabled(mContext)) {
                iOSTwoButtonDialog(mContext)
                        .setMessage("为了能够让你不错过重要的通知消息,强烈建议你开始允许推送通知功能")
                        .setRightButtonOnClickListener { NotificationUtils.openSettings(mActivity) }
                        .setLeftButtonText("不了")
                        .setRightButtonText("去开启")
                        .show()
            }
        }
    }

    /**
     * 获取学校信息
     */
    fun loadSchoolInfo() {
        val apiService = Http.getApiService(ApiService::class.java)
        // All loading and status messages are hidden, so this request runs without any visible
        // feedback.
        Http.with(mContext)
                .hideLoadingDialog()
                .hideSuccessMessage()
                .hideOtherStatusMessage()
                .hideFailMessage()
                .setObservable(apiService.getSchoolTags(LoginUser.getLoginUser().schoolId))
                .setDataListener(object : HttpCallBack() {
                    // Any exception thrown while applying the response is printed, and the steps
                    // after it are skipped, including the push tag and the redirect.
                    override fun netOnSuccess(data: Map<String, Any?>) {
                        try {
                            LoginUser.getLoginUser().setSchoolName(JsonParse.getString(data, "schName"))
                            LoginUser.getLoginUser().setServerUrl(JsonParse.getString(data, "urlSite"))
                            LoginUser.getLoginUser().setAppId(JsonParse.getString(data, "openId"))
                            LoginUser.getLoginUser().setSysType(JsonParse.getInt(data, "sysType"))
                            LoginUser.getLoginUser().setIsOpenKeep(JsonParse.getInt(data, "isOpenKeep"))
                            // Later Http calls go to the server URL saved just above, so it must
                            // be stored before this line.
                            Http.changeBaseUrl(LoginUser.getLoginUser().serverUrl)

                            val tagSet = HashSet<String>()
                            // The push tag set holds exactly one entry, the school name.
                            tagSet.add(LoginUser.getLoginUser().schoolName)
                            JPushInterface.setTags(mContext, tagSet) { responseCode, _, tags ->
                                if (responseCode == 0) {
                                    Logger.d("极光注册标签成功，标签=" + tags)
                                }
                            }

                            // A sysType of 1 replaces this screen with SportsHomeActivity; any
                            // other value keeps the web app.
                            if (LoginUser.getLoginUser().sysType == 1) {
                                startActivity(Intent(mContext, SportsHomeActivity::class.java))
                                finish()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    /**
     * 检查软件版本
     */
    private fun checkVersion() {
        // A check under way counts as checked, so onResume does not start a second one.
        versionChecked = true
        val versionUpdater = VersionUpdater(mContext)
        versionUpdater.setUpdateListener(object : VersionUpdater.UpdateListener {
            override fun onNoUpdate() {
                // Clearing the flag here means the next onResume runs the check again, while the
                // onUpdate path leaves it set.
                versionChecked = false
                loadSchoolInfo()
            }

            override fun onUpdate(needUpdate: Boolean, versionName: String, downLoadUrl: String, instruction: String) {
                versionChecked = true
                if (needUpdate) {
                    // The dialog is only created and stored in updateDialog here; it is not shown
                    // in this method.
                    updateDialog = versionUpdater.createDialog(versionName, downLoadUrl, instruction)
                }
                loadSchoolInfo()
            }
        })
    }

    override fun setupWebView() {
        mDataBinding.smartWebView.setWebChromeClient(object : SmartWebView.SmartWebChromeClient() {

            override fun onReceivedTitle(view: WebView, title: String) {
                if (!TextUtils.isEmpty(title))
                    setTitle(title)
            }

            override// （文件列表，文件选择）
            // Returning true tells WebView the callback will be answered; onActivityResult answers
            // it, with an empty array if the pick was cancelled.
            fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                this@H5AppActivity.filePathCallback = filePathCallback
                showImageChooser()
                return true
            }

            // These overloads match the hidden file-chooser hooks of older WebViews, which pass a
            // single-Uri callback.
            fun openFileChooser(valueCallback: ValueCallback<Uri>) {
                uploadMessage = valueCallback
                showImageChooser()
            }

            fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String?) {
                uploadMessage = valueCallback
                showImageChooser()
            }

            override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String?, capture: String?) {
                uploadMessage = valueCallback
                showImageChooser()
            }
        })

        mDataBinding.smartWebView.setWebViewClient(object : SmartWebView.SmartWebViewClient() {

            override fun onPageFinished(webView: WebView, url: String) {
                super.onPageFinished(webView, url)
                Logger.d("onPageFinished  isError=" + hasLoadError)
                // After a main-frame error this still fires, but the views stay as showLoadError
                // left them.
                if (!hasLoadError) {
                    mDataBinding.tvEmptyView.visibility = View.GONE
                    mDataBinding.smartWebView.visibility = View.VISIBLE
                }
                val title = webView.title
                if (!TextUtils.isEmpty(title))
                    mDataBinding.setTitle(title)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Logger.d("onReceivedError")
                // Only the page itself failing shows the error view; a failed image or script
                // does not.
                if (request.isForMainFrame) showLoadError()
            }
        })
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFilePathResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback == null) {
                return
            }
            // Starts empty, so a cancelled pick or an intent with no data hands the page an empty
            // array.
            var resultList = mutableListOf<Uri>()
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val dataString = data.dataString
                    val clipData = data.clipData
                    if (clipData != null) {
                        val itemCount = clipData.itemCount
                        if (itemCount > 0) {
                            for (i in 0 until itemCount) {
                                val item = clipData.getItemAt(i)
                                resultList.add(item.uri)
                            }
                        }
                    }
                    // A single data URI replaces everything gathered from clipData; with three
                    // clip items plus a data string, the page receives one URI.
                    if (dataString != null) {
                        resultList = mutableListOf(Uri.parse(dataString))
                    }
                }
            }
            filePathCallback?.onReceiveValue(resultList.toTypedArray())
            // Cleared after answering, because WebView allows each callback to be used only once.
            filePathCallback = null
        }
    }

    private fun showImageChooser() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // Only images are offered, whatever accept type the page asked for.
        i.setType("image/*")
        startActivityForResult(Intent.createChooser(i, "选择文件"), FILE_CHOOSER_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (uploadMessage == null && filePathCallback == null) {
                return
            }
            var result: Uri? = null
            // result stays null on cancel, which tells the single-Uri callback that nothing was
            // chosen.
            if (data != null && resultCode == RESULT_OK) {
                result = data.data
            }
            // The array callback is checked first; the single-Uri one is answered only when no
            // array callback is pending.
            if (filePathCallback != null) {
                handleFilePathResult(requestCode, resultCode, data)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    private fun requestStoragePermissions() {
        val permissionRequest = PermissionRequest(mActivity)
        // Phone state is requested along with the storage permissions; the denial message speaks
        // only of storage.
        permissionRequest.permissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(object : PermissionRequest.PermissionCallback {
                    // Granting needs no action here.
                    override fun onGranted() {

                    }

                    override fun onDenied(permissions: Array<String>) {
                        iOSOneButtonDialog(mContext)
                                .setMessage("您拒绝了应用必须的存储权限，可能导致应用无法运行")
                                .show()
                    }

                    // Permanent denial shows the same dialog as an ordinary denial.
                    override fun onPermanentlyDenied(permissions: Array<String>) {
                        iOSOneButtonDialog(mContext)
                                .setMessage("您拒绝了应用必须的存储权限，可能导致应用无法运行")
                                .show()
                    }
                })
    }

    private fun showLoadError() {
        // Stays set until the retry click, even if a later page load finishes.
        hasLoadError = true
        mDataBinding.tvEmptyView.visibility = View.VISIBLE
        mDataBinding.smartWebView.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // A check is started only when no earlier check left the flag set, so a finished update
        // check is not repeated.
        if (!versionChecked) {
            checkVersion()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // loadUrlFromIntent reads the activity's intent, so it must be replaced first for the new
        // extras to be used.
        setIntent(intent)
        loadUrlFromIntent()
    }

    override fun onBackPressed() {
        // Back walks the web history first and only leaves the activity when there is no earlier
        // page.
        if (mDataBinding.smartWebView.webView.canGoBack()) {
            mDataBinding.smartWebView.webView.goBack()
        } else
            super.onBackPressed()
    }

}
