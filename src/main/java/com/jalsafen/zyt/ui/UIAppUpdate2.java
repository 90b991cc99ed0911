/*
 * Shows an update prompt whose wording, colour and exit behaviour follow the "isForce", "URL" and
 * "description" extras read in onCreate. Pressing update (on API 23+ only after the storage
 * permission is granted) swaps the choice area for a progress area and starts a background thread
 * that streams the download into the update APK file, posting progress to progressHandler on the
 * main thread. A 100% message enables the install button. Install checks that the downloaded
 * package's signatures match the running app's, starts the system installer and exits the app. The
 * downloading and downloadCancelled flags are shared between the UI thread and the download
 * thread: the first blocks Back, the second stops the read loop.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * APP版本升级界面
 */
public class UIAppUpdate2 extends Activity implements View.OnClickListener {
    /**
     * 下载更新包进度条
     */
    private ProgressBar progressBar;
    /**
     * 下载文件进度信息-大小
     */
    private TextView fileSizeView;
    /**
     * 下载文件进度信息-百分比
     */
    private TextView percentageView;

    /**
     * choiceLayout is shown before a download and downloadLayout while one runs;
     * showDownloadProgress switches from the first to the second.
     */
    private LinearLayout choiceLayout;
    private LinearLayout downloadLayout;
    private TextView updateTipsView;
    private Button updateButton;
    private Button nextOrExitButton;
    private Button cancelButton;
    private Button installButton;
    /**
     * 是否强制升级
     */
    private boolean forceUpdate = false;
    /**
     * Comes from the "URL" extra and is read only on the download thread; a missing or malformed
     * value makes new URL throw, which ends in the failure toast.
     */
    private String downloadUrl;
    /**
     * 标识是否正在下载中
     */
    private boolean downloading = false;
    /**
     * 标识是否取消下载
     */
    private boolean downloadCancelled = false;
    /**
     * 升级描述
     */
    private String description;

    /**
     * apk安装包路径
     */
    private Uri apkUri;

    // 初始化UI控件
    private void initViews() {
        choiceLayout = (LinearLayout) findViewById(R.id.layout_choice_01);
        downloadLayout = (LinearLayout) findViewById(R.id.layout_dnld_01);
        updateTipsView = (TextView) findViewById(R.id.updateTips);
        nextOrExitButton = (Button) findViewById(R.id.nextOrExit_btn);
        updateButton = (Button) findViewById(R.id.update_btn);
        cancelButton = (Button) findViewById(R.id.cancel_btn_98);
        installButton = (Button) findViewById(R.id.install_btn_75);

        // The activity itself listens to all four buttons, and onClick dispatches on the view id.
        nextOrExitButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        installButton.setOnClickListener(this);

        // These three views are written only by progressHandler, so the download thread never
        // touches them directly.
        progressBar = (ProgressBar) findViewById(R.id.apk_dlnd_progress);
        fileSizeView = (TextView) findViewById(R.id.file_size);
        percentageView = (TextView) findViewById(R.id.percentage);
    }

    /**
     * Packs one update for progressHandler: what selects the kind (only 1 is handled), obj carries
     * the "done/total" size text and arg1 the percentage. The download thread calls this so views
     * are changed only on the main thread.
     */
    private void sendProgressMessage(Handler handler, int what, Object obj,
            int progress) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    /**
     * 接收下载数据
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressBar.setProgress(msg.arg1);
                // A message without text falls back to "0M/0M".
                String fileInfo = msg.obj == null ? "0M/0M"
                        : (String) msg.obj;
                fileSizeView.setText(fileInfo);
                percentageView.setText(msg.arg1 + "%");
                // Only an exact 100 enables install. Truncated values stay below it, e.g.
                // 1,048,575 of 1,048,576 bytes gives 99, so the loop sends a separate 100 at end
                // of stream or when the declared length is reached.
                if (100 == msg.arg1) {
                    installButton.setEnabled(true);
                }
                break;
            }
        };
    };

    /**
     * 显示强制升级样式
     */
    private void showForceUpdateTips() {
        // A forced update offers only exit and shows the text in red; the server description wins
        // over the default text.
        nextOrExitButton.setText(R.string.app_update_btn_exit);
        if (!TextUtils.isEmpty(description)) {
            updateTipsView.setText(description);
        } else {
            updateTipsView.setText(R.string.app_update_force);
        }
        updateTipsView.setTextColor(Color.RED);
    }

    /**
     * 显示非强制升级样式
     */
    private void showOptionalUpdateTips() {
        // Same as the forced style, but the button means "next" and the text stays black.
        nextOrExitButton.setText(R.string.app_update_btn_next);
        if (!TextUtils.isEmpty(description)) {
            updateTipsView.setText(description);
        } else {
            updateTipsView.setText(R.string.app_update_optional);
        }
        updateTipsView.setTextColor(Color.BLACK);
    }

    /**
     * 显示下载进度条
     */
    private void showDownloadProgress() {
        // onKeyDown reads this flag to block Back. A failed download sets it back to false, so
        // Back leaves the screen again.
        downloading = true;
        updateTipsView.setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.layout_progress)).setVisibility(View.VISIBLE);
        choiceLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 退出或者进入下个界面；需根据是否强制升级来处理
     */
    private void exitOrFinish() {
        // A forced update closes the whole app through ActivityStack, so the user cannot carry on
        // without updating; otherwise only this screen closes.
        if (forceUpdate) {
            // 退出App
            ActivityStack.getInstance().exitApp();
        } else {
            finish();
        }
    }

    /**
     * 开始下载APK安装包
     */
    private void startDownload() {
        // 使用子线程下载APK
        new Thread() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.connect();
                    // HttpURLConnection returns -1 when the server sends no length. fileInfo is
                    // that size in MB with two decimals, e.g. 5,242,880 bytes gives "5.00".
                    int length = connection.getContentLength();
                    int fileSize = length;
                    String fileInfo = String.format("%.2f",
                            (fileSize / 1024d / 1024d));
                    is = connection.getInputStream();
                    // getApkFile creates the update directory first, so opening the output stream
                    // can succeed.
                    fos = new FileOutputStream(getApkFile());
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    int progress = 0;
                    // The cancel flag is checked before each 1 KB read, so a cancel takes effect
                    // after at most one more chunk.
                    while (!downloadCancelled) {
                        int numread = is.read(buffer);
                        // End of stream: everything read has been written, so 100% is reported
                        // with the total as both sizes.
                        if (numread == -1) {
                            sendProgressMessage(progressHandler, 1, fileInfo
                                    + "M/" + fileInfo + "M", 100);
                            break;
                        }
                        count += numread;
                        // Float ratio times 100, truncated, e.g. 512,000 of 2,048,000 bytes gives
                        // 25.
                        progress = (int) (((float) count / length) * 100);
                        String readedData = String.format("%.2f",
                                (count / 1024d / 1024d));
                        AppLog.debug("progress---" + progress);
                        sendProgressMessage(progressHandler, 1,
                                readedData + "M/" + fileInfo + "M", progress);
                        fos.write(buffer, 0, numread);
                        // Stops as soon as the declared length has been written, without waiting
                        // for end of stream, and reports 100%.
                        if (count == fileSize) {
                            sendProgressMessage(progressHandler, 1, fileInfo
                                    + "M/" + fileInfo + "M", 100);
                            break;
                        }
                    }
                    fos.flush();
                } catch (Exception e) {
                    // A network or file error ends the download: say so and let Back leave again.
                    downloading = false;
                    CommonUtils.showToast(UIAppUpdate2.this, "下载失败，请检查网络后重试");
                } finally {
                    // Both streams are closed whatever happened; close errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            };
        }.start();
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        // Reads AppPaths.APK_PATH, the same path getApkFile hands to the download.
        File file = new File(AppPaths.APK_PATH);
        if (!file.exists())
            return;
        // An archive that cannot be parsed, or that is signed differently, is dropped silently.
        if (!isSignedLikeThisApp(file))
            return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //判断7.0
        if (Build.VERSION.SDK_INT >= 24) {//Build.VERSION_CODES.N
            apkUri = FileProvider.getUriForFile(this, "com.jalsafen.ttfzf.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(file);
        }
        if (!file.exists()) {
            return;
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
        // The app exits right after handing the package to the installer.
        ActivityStack.getInstance().exitApp();
    }

    /**
     * 校验APK签名是否与当前应用一致
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo parses the APK file; it returns null when the file is not a
            // valid package, which counts as a mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(
                    file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // Arrays.equals compares the two signature arrays element by element, in order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 取消下载
     */
    private void cancelDownload() {
        // Sets the flag the download thread polls, then deletes the partial file.
        downloadCancelled = true;
        File file = new File(AppPaths.APK_PATH);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 构建APK存储文件对象
     * 
     * @return APK存储文件对象
     */
    private File getApkFile() {
        // Creates AppPaths.APP_UPDATE_DIR if it is missing, then returns a File for
        // AppPaths.APK_PATH.
        File file = new File(AppPaths.APP_UPDATE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(AppPaths.APK_PATH);
        return file;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while a download runs; otherwise it leaves through exitOrFinish, so
            // Back on a forced update closes the app.
            if (downloading) {
                return true;
            }
            exitOrFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_update);
        // Marks the update screen as showing; onStop clears the mark.
        AppContext.updateShowing = true;

        initViews();

        // Needs the launching Intent to carry extras; a missing "isForce" reads as false, which
        // means an optional update.
        Bundle extras = getIntent().getExtras();
        forceUpdate = extras.getBoolean("isForce");
        downloadUrl = extras.getString("URL");
        description = extras.getString("description");
        if (forceUpdate) {
            showForceUpdateTips();
        } else {
            showOptionalUpdateTips();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.nextOrExit_btn:
            exitOrFinish();
            break;

        case R.id.cancel_btn_98:
            // Deletes the partial file before leaving.
            cancelDownload();
            exitOrFinish();
            break;

        case R.id.update_btn:
            AppContext.saveFlag(this, false);

            // Runtime permissions exist from API 23. Download and progress start only in
            // onGranted; a denial shows a toast and leaves the choice buttons in place.
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
                //6.0才用动态权限
                PermissionHelper.requestPermissions2(this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        //开始下载
                        startDownload();
                        //显示下载进度
                        showDownloadProgress();
                    }

                    @Override
                    public void onDenied() {
                        CommonUtils.showToast(UIAppUpdate2.this, "SD卡未授权");
                    }
                });
            } else {
                //开始下载
                startDownload();
                //显示下载进度
                showDownloadProgress();
            }

            break;

        case R.id.install_btn_75:
            //开始安装
            installApk();
            break;
        }
    }

    /**
     * Hands the result to PermissionHelper, which holds the callback given for request code 1 on
     * the update button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //接收申请的回调
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        AppContext.updateShowing = false;
        super.onStop();
    }

}
