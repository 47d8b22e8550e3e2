/*
 * Shows the result of a finished run (route screenshot, speed, pace, time, distance) from the
 * launching Intent's extras and lets the student submit or abandon it. initData fills the views
 * and, when a face check is required, starts FaceLivenessExpActivity at once. onActivityResult
 * records a successful check in faceLiveDone, which uploadRunResult reads before sending the run
 * to RunApi. On success it tells the open StartRunActivity to refresh and closes this screen. A
 * front-camera photo can also be taken, compressed with Luban and previewed, and the screen can be
 * shared as a drawing-cache bitmap.
 */
package com.ixrinia.student.run.app.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.base.utils.AppManager;
import cn.bluemobi.dylan.base.utils.DensityUtils;
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog;
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.ixrinia.base.user.LoginUser;
import com.ixrinia.base.util.DeviceUtil;
import com.ixrinia.base.util.QrCodeUtils;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.run.app.StartRunActivity;
import com.ixrinia.student.run.app.face.FaceLivenessExpActivity;
import com.ixrinia.student.run.app.utils.ShareHelper;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import top.zibin.luban.OnCompressListener;

/**
 * 完成跑步的页面
 */
public class FinishRunBackUpActivity extends BaseActivity {
    /**
     * Request code for the camera Intent; onActivityResult compares it with faceLiveRequestCode
     * (255) to tell the two results apart.
     */
    private final int cameraRequestCode = 170;
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Kept as a field because the camera app writes into this file and onActivityResult must find
     * it again after the camera returns.
     */
    private File photoFile;
    private ImageView screenshotView;
    private Button cameraButton;
    private TextView speedView;
    private TextView paceView;
    private TextView timeView;
    private Button stopButton;
    /**
     * Set only after Luban compression succeeds; stays null if no photo was taken or compression
     * failed.
     */
    private String compressedPath;
    private TextView distanceView;
    private Button addPicButton;
    /**
     * Read from the "surplusNum" extra and shown only in the abandon dialog when runType is not 3.
     */
    private int surplusNum = 0;//今天剩余次数
    /**
     * Defaults to 3 when the "runType" extra is absent; onBackPressed chooses its dialog text by
     * whether this equals 3.
     */
    private int runType = 3;//跑步类型
    private Button cardButton;
    private boolean needFinishFaceLive;//是否需要完成人脸识别
    private final int faceLiveRequestCode = 255;
    /**
     * Becomes true only on a RESULT_OK return for faceLiveRequestCode; while false and
     * needFinishFaceLive is true, uploadRunResult starts the face check instead of uploading.
     */
    private boolean faceLiveDone = false;
    private String identify;

    /**
     * Reads a whole file into a byte array through a read-only memory map, returning null if
     * opening, mapping or reading throws an IOException.
     */
    public static byte[] readFileBytes(String filePath) {
        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel = null;
        try {
            randomAccessFile = new RandomAccessFile(filePath, "r");
            fileChannel = randomAccessFile.getChannel();

            // load() asks for the mapped pages to be brought into memory before the copy below.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(
                    FileChannel.MapMode.READ_ONLY, 0, fileChannel.size())
                    .load();
            System.out.println(mappedByteBuffer.isLoaded());
            // The array is sized from the channel size; for an empty file it has length 0 and the
            // copy is skipped, giving an empty array rather than null.
            byte[] result = new byte[(int) fileChannel.size()];
            if (mappedByteBuffer.remaining() > 0) {
                mappedByteBuffer.get(result, 0, mappedByteBuffer.remaining());
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Path of the route screenshot from the "path" extra, displayed by initData.
     */
    private String path;

    /**
     * 调用api上传跑步数据
     */
    private void uploadRunResult() {
        // Gates the upload on the face check: the check is started instead, and the user must
        // trigger the upload again after a successful return sets faceLiveDone.
        if (needFinishFaceLive && !faceLiveDone) {
            startActivityForResult(new Intent(mContext, FaceLivenessExpActivity.class).putExtra("identify", getIntent().getStringExtra("identify")), faceLiveRequestCode);
            overridePendingTransition(R.anim.anim_exit, R.anim.anim_enter);
            return;
        }
        // Sends the run: times, route points and step count come from Intent extras, while time,
        // distance, speed and pace are sent as the text currently shown in the views, so they go
        // in exactly as displayed.
        Http.with(mContext)
                .setObservable(Http.getApiService(RunApi.class).uploadRunData(
                        LoginUser.getLoginUser().getUserId(),
                        runType,
                        getIntent().getLongExtra("startTime", System.currentTimeMillis()),
                        getIntent().getLongExtra("endTime", System.currentTimeMillis()),
                        JSON.toJSONString(getIntent().getParcelableArrayListExtra("latLngTimeSpeed")),
                        identify,
                        timeView.getText().toString(),
                        distanceView.getText().toString(),
                        speedView.getText().toString(),
                        paceView.getText().toString(),
                        getIntent().getStringExtra("okPointList"),
                        DeviceUtil.getDeviceBrand(),
                        DeviceUtil.getDeviceModel(),
                        "Android",
                        DeviceUtil.getSystemVersion(),
                        DeviceUtil.getAppVersionName(mContext),
                        getIntent().getStringExtra("step"),
                        getIntent().getBooleanExtra("faceLiveDistanceIn", true) ? "0" : "1",
                        null))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnFinish() {
                        stopButton.setEnabled(true);
                        super.netOnFinish();
                    }

                    @Override
                    public void netOnStart() {
                        // Disabling the stop button while the request is running keeps repeated
                        // taps from submitting the same run twice; netOnFinish enables it again.
                        stopButton.setEnabled(false);
                        super.netOnStart();
                    }

                    @Override
                    public void netOnSuccess(Map<String, Object> map) {
                        ((StartRunActivity) AppManager.getInstance().getActivity(StartRunActivity.class)).refreshRunState();
                        FinishRunBackUpActivity.this.finish();
                    }
                });
    }

    @Override
    public void addListener() {
        addPicButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        // The title bar's left button goes through the same abandon-or-upload dialog as the system
        // back key.
        setLeftButtonOnClickListener(() -> onBackPressed());
        cardButton.setOnClickListener(view -> {
            iOSOneButtonDialog dialog = new iOSOneButtonDialog(mContext);
            dialog.setTitle("请刷码");
            dialog.setCenterCustomView(R.layout.dialog_qr_code);
            dialog.setMessageGrivity(Gravity.CENTER);
            ImageView qrView = dialog.findViewById(R.id.iv_qr);
            // The QR code encodes the logged-in user's account, drawn 260dp wide with the app icon
            // as its logo.
            Bitmap qrcode = QrCodeUtils.createQrCodeWithLogo(LoginUser.getLoginUser().getAccount(), DensityUtils.dp2px(260, mContext), BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
            qrView.setImageBitmap(qrcode);
            dialog.show();
        });
    }

    public void setCompressedPath(String compressedPath) {
        this.compressedPath = compressedPath;
    }

    /** 相机 */
    public void takePhoto() {
        // The camera needs external storage to write the full-size photo, so without a mounted
        // card only a toast is shown.
        if (isStorageMounted()) {
            File file = new File(Environment.getExternalStorageDirectory() + "/boxin");
            if (!file.exists()) {
                file.mkdir();
            }
            // The millisecond timestamp prefix gives each shot its own file, for example
            // 1700000000000_temp_photo.jpg, so a retake does not overwrite the earlier file.
            photoFile = new File(file, System.currentTimeMillis() + "_" + TEMP_PHOTO_FILE_NAME);
            Uri outputFileUri = Uri.fromFile(photoFile);
            Intent intent = new Intent();
            // Asks the camera app for the front camera; camera apps may ignore this extra.
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);//前置摄像头
            // With EXTRA_OUTPUT the image is written to photoFile rather than returned in the
            // result Intent, which is why onActivityResult reads photoFile.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(intent, cameraRequestCode);
        } else {
            Toast.makeText(mContext, "未找到存储卡，无法拍照！", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void initData() {
        // The screenshot file must exist at this path; Glide loads it asynchronously into
        // screenshotView.
        path = getIntent().getStringExtra("path");
        Glide.with(mContext).load(new File(path)).into(screenshotView);
        speedView.setText(getIntent().getStringExtra("speed"));
        paceView.setText(getIntent().getStringExtra("peisu"));
        timeView.setText(getIntent().getStringExtra("time"));
        distanceView.setText(getIntent().getStringExtra("distance"));

        // Each optional extra is read only when present, so the field defaults (runType 3,
        // surplusNum 0, needFinishFaceLive false) hold otherwise.
        if (getIntent().hasExtra("runType")) {
            runType = getIntent().getIntExtra("runType", 3);
        }
        if (getIntent().hasExtra("buttonCardVisibility")) {
            int visibility = getIntent().getIntExtra("buttonCardVisibility", View.GONE);
            cardButton.setVisibility(visibility);
        }
        if (getIntent().hasExtra("surplusNum")) {
            surplusNum = getIntent().getIntExtra("surplusNum", 0);
        }
        if (getIntent().hasExtra("isNeedFinishFaceLive")) {
            needFinishFaceLive = getIntent().getBooleanExtra("isNeedFinishFaceLive", false);
        }
        if (getIntent().hasExtra("identify")) {
            identify = getIntent().getStringExtra("identify");
        }
        // A required face check starts as soon as the screen opens, so the user normally finishes
        // it before reaching the upload button.
        if (needFinishFaceLive) {
            startActivityForResult(new Intent(mContext, FaceLivenessExpActivity.class).putExtra("identify", identify), faceLiveRequestCode);
            overridePendingTransition(R.anim.anim_exit, R.anim.anim_enter);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.ac_finish_run;
    }

    @Override
    public void initTitleBar() {
        setTitle("完成跑步");
        setRightButton("分享", () -> {
            ShareHelper shareHelper = new ShareHelper(this);
            // Shares a bitmap of the whole window, including the title bar, taken from the decor
            // view's drawing cache.
            shareHelper.share(captureWindow(this));
        });
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        screenshotView = findViewById(R.id.iv_screenshot);
        cameraButton = findViewById(R.id.bt_camera);
        picView = findViewById(R.id.iv_pic);
        bottomLayout = findViewById(R.id.ll_bottom);
        speedView = findViewById(R.id.tv_speed);
        timeView = findViewById(R.id.tv_time);
        stopButton = findViewById(R.id.bt_stop);
        paceView = findViewById(R.id.tv_peisu);
        distanceView = findViewById(R.id.tv_distance);
        addPicButton = findViewById(R.id.bt_add_pic);
        cardButton = findViewById(R.id.bt_card);
    }

    private ImageView picView;
    private LinearLayout bottomLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and face-check results are handled only on RESULT_OK; any other result code goes
        // to the retry branch below.
        if (resultCode == RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                if (resultCode != RESULT_CANCELED) {
                    if (isStorageMounted()) {
                        if (photoFile != null) {
                            // A fresh File built from the same path is passed to compression; the
                            // original capture file is left in place.
                            compressAndUpload(new File(photoFile.getPath()));
                        } else {
                            Toast.makeText(mContext, "相机异常请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == faceLiveRequestCode) {
                // Only sets the flag; the upload is not resent automatically here.
                faceLiveDone = true;
            }
        } else {
            // When the face check returns a result code equal to cameraRequestCode (170), it is
            // started again, reusing this screen's Intent with its class replaced and the identify
            // extra reset.
            if (requestCode == faceLiveRequestCode && resultCode == cameraRequestCode) {
                Intent intent = getIntent().setClass(mContext, FaceLivenessExpActivity.class);
                intent.putExtra("identify", identify);
                startActivityForResult(intent, faceLiveRequestCode);
                overridePendingTransition(R.anim.anim_exit, R.anim.anim_enter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both dialogs offer upload on the left and abandon on the right; only run type 3 leaves
        // out the remaining-attempts count.
        if (runType == 3) {
            new iOSTwoButtonDialog(mContext)
                    .setTitle("提示")
                    .setMessage("确定要放弃本次跑步成绩吗？")
                    .setLeftButtonText("上传成绩")
                    .setRightButtonText("确定放弃")
                    .setLeftButtonOnClickListener(() -> uploadRunResult())
                    .setRightButtonOnClickListener(() -> finish()).show();
        } else {
            new iOSTwoButtonDialog(mContext)
                    .setTitle("确定要放弃本次跑步成绩吗？")
                    .setMessage("今天剩余可跑步次数" + surplusNum + "次")
                    .setLeftButtonText("上传成绩")
                    .setRightButtonText("确定放弃")
                    .setLeftButtonOnClickListener(() -> uploadRunResult())
                    .setRightButtonOnClickListener(() -> finish()).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-photo and stop buttons are routed here; the card button has its own lambda
        // in addListener.
        switch (view.getId()) {
            case R.id.bt_add_pic:
                takePhoto();
                break;
            case R.id.bt_stop:
                uploadRunResult();
                break;
        }
    }

    public static Bitmap captureWindow(Activity pActivity) {
        // Enabling the drawing cache makes getDrawingCache build a bitmap of the current window
        // contents; the cache is left enabled afterwards.
        pActivity.getWindow().getDecorView().setDrawingCacheEnabled(true);
        return pActivity.getWindow().getDecorView().getDrawingCache();
    }


    public Bitmap captureView(View pView) {
        // UNSPECIFIED specs with size 0 let the view measure itself at its preferred size, and the
        // layout places it at the origin so the drawing cache covers the full view.
        pView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        pView.layout(0, 0, pView.getMeasuredWidth(), pView.getMeasuredHeight());
        pView.buildDrawingCache();
        return pView.getDrawingCache();
    }

    /**
     * Only compresses and previews the photo; the compressed file's path is stored through
     * setCompressedPath, and an error leaves both the preview and the path unchanged.
     */
    private void compressAndUpload(final File file) {
        top.zibin.luban.Luban.with(this)
                .load(file)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        Logger.d("压缩文件路径" + file.getAbsolutePath());
                        showPhoto(file);
                        setCompressedPath(file.getAbsolutePath());
                    }

                    @Override
                    public void onStart() {
                        // The outer parameter is used here, so the reported path is the original
                        // photo, not the compressed result.
                        showCompressing(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }).launch();
    }

    /**
     * Stacks two bitmaps vertically into a new ARGB_8888 bitmap, returning null if either is null
     * or recycled.
     */
    public Bitmap mergeBitmaps(Bitmap firstBitmap, Bitmap secondBitmap, boolean widthMax) {
        Bitmap merged = null;
        if (firstBitmap != null && !firstBitmap.isRecycled() && secondBitmap != null && !secondBitmap.isRecycled()) {
            int resultWidth = 0;
            // The result width is always one of the two input widths (the wider if widthMax, else
            // the narrower), so at most one bitmap needs scaling below.
            if (widthMax) {
                if (firstBitmap.getWidth() > secondBitmap.getWidth()) {
                    resultWidth = firstBitmap.getWidth();
                } else {
                    resultWidth = secondBitmap.getWidth();
                }
            } else if (firstBitmap.getWidth() < secondBitmap.getWidth()) {
                resultWidth = firstBitmap.getWidth();
            } else {
                resultWidth = secondBitmap.getWidth();
            }
            if (firstBitmap.getWidth() != resultWidth) {
                // Scales keeping the aspect ratio: a 50x80 bitmap scaled to width 100 becomes
                // 100x160, since 80 / 50 * 100 = 160.
                int scaledHeight = (int) (firstBitmap.getHeight() * 1.0F / firstBitmap.getWidth() * resultWidth);
                firstBitmap = Bitmap.createScaledBitmap(firstBitmap, resultWidth, scaledHeight, false);
            } else if (secondBitmap.getWidth() != resultWidth) {
                int scaledHeight = (int) (secondBitmap.getHeight() * 1.0F / secondBitmap.getWidth() * resultWidth);
                secondBitmap = Bitmap.createScaledBitmap(secondBitmap, resultWidth, scaledHeight, false);
            }
            // For example, 100x200 on top of 100x160 gives a 100x360 result with the second image
            // starting at y = 200.
            int bitmapHeight = firstBitmap.getHeight() + secondBitmap.getHeight();
            merged = Bitmap.createBitmap(resultWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(merged);
            Rect firstRect = new Rect(0, 0, firstBitmap.getWidth(), firstBitmap.getHeight());
            Rect secondRect = new Rect(0, 0, secondBitmap.getWidth(), secondBitmap.getHeight());
            Rect finalDest = new Rect(0, firstBitmap.getHeight(), resultWidth, bitmapHeight);
            // The same rect as source and destination draws the first bitmap unscaled at the
            // top-left corner.
            canvas.drawBitmap(firstBitmap, firstRect, firstRect, null);
            canvas.drawBitmap(secondBitmap, secondRect, finalDest, null);
        }

        return merged;
    }

    private BitmapFactory.Options createSampleOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // A sample size of 4 decodes at a quarter of the width and height, about a sixteenth of
        // the pixels.
        options.inSampleSize = sampleSize;
        return options;
    }

    public void showPhoto(File imgFile) {
        // Relabels the add-photo button so it reads as a retake once a compressed photo is shown.
        addPicButton.setText("重新拍照");
        Glide.with(mContext).load(imgFile).into(picView);
    }

    /**
     * Called from the compression start callback with the original photo path; it does nothing at
     * present.
     */
    public void showCompressing(String filePath) {
    }
}
