/*
 * Shows a face-verification screen: onCreate inflates the layout, initViews binds the views, and
 * initData reads the "isFinish" and "faceLimit" extras and configures the livenessSdk object.
 * Tapping the start button hands that object to b.a. On API 23 and up this happens only after
 * camera and storage permissions are granted. The outcome comes back through onActivityResult
 * under request code 30097. A success result switches the screen to its success state through
 * showSuccess, while a cancelled result keeps the start button and shows a failure hint chosen by
 * error code. The faceLimit string feeds the success text both for the initial finished state and
 * for later successful results.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.liveness.sample.helper.b;
import com.cytalin.liveness.sample.helper.d;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.PermissionHelper;

public class UIFaceRecogntion extends Activity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backButton;
    private ImageView faceImage;
    private TextView failHintView;
    private TextView hintContent;
    private TextView startButton;
    private TextView safeHint;
    private TextView hintLink;

    /**
     * Taken from the "isFinish" extra, defaulting to false; when true the screen opens already in
     * the success state with the start button hidden.
     */
    private boolean finished;
    /**
     * Text placed into the success message; stays "30000" unless the launching intent supplies a
     * non-empty "faceLimit" extra.
     */
    private String faceLimit = "30000";
    /**
     * Configured in initData and passed to b.a whenever verification starts, so initData must run
     * before any click on the start button.
     */
    private d livenessSdk;


    /**
     * 初始化方法
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.main_head_title);
        backButton = (ImageView) findViewById(R.id.main_head_back);
        backButton.setVisibility(View.VISIBLE);
        // The back button, start button and hint link all use this activity as their listener, so
        // onClick tells them apart by view id.
        backButton.setOnClickListener(this);

        faceImage = (ImageView) findViewById(R.id.iv_face_image);
        failHintView = (TextView) findViewById(R.id.tv_face_fail_hint);
        hintContent = (TextView) findViewById(R.id.tv_face_hint_content);
        startButton = (TextView) findViewById(R.id.tv_face_start);
        startButton.setOnClickListener(this);
        safeHint = (TextView) findViewById(R.id.tv_face_safe_hint);
        hintLink = (TextView) findViewById(R.id.tv_face_hint);
        hintLink.setOnClickListener(this);
    }


    /**
     * Puts the screen into its success state by swapping in the success image, hiding the start
     * button, the failure hint, the safety hint and the hint link, and formatting the given limit
     * into the success text.
     */
    private void showSuccess(String info_face_limit) {
        faceImage.setImageResource(R.drawable.img_face_yes);
        startButton.setVisibility(View.GONE);
        failHintView.setVisibility(View.GONE);
        hintContent.setText(getString(R.string.face_recognition_suc, info_face_limit));
        hintContent.setTextColor(getResources().getColor(R.color._0096FF));
        safeHint.setVisibility(View.GONE);
        hintLink.setVisibility(View.GONE);
    }

    private void initData() {
        titleView.setText(R.string.face_recognition_title);

        //获取参数
        finished = getIntent().getBooleanExtra("isFinish", false);
        String fl = getIntent().getStringExtra("faceLimit");
        if (!TextUtils.isEmpty(fl)) {
            faceLimit = fl;
        }

        livenessSdk = new d();
        livenessSdk.d("示例支付");
        livenessSdk.a(AppContext.getCompanyName());
        livenessSdk.c("https://app.payservice.example/mes/auth/pairVerificationNew");

        // Same end state as showSuccess, except hintContent is made visible explicitly and
        // failHintView keeps whatever visibility the layout gives it.
        if (finished) {
            faceImage.setImageResource(R.drawable.img_face_yes);
            startButton.setVisibility(View.GONE);
            hintContent.setVisibility(View.VISIBLE);
            safeHint.setVisibility(View.GONE);
            hintLink.setVisibility(View.GONE);
            hintContent.setText(getString(R.string.face_recognition_suc, faceLimit));
            hintContent.setTextColor(getResources().getColor(R.color._0096FF));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // resultCode 如果为RESULT_OK表示检验成功，Activity.RESULT_CANCELED为检测失败
        if (responseCode == RESULT_OK) {
            // Only request code 30097 is handled; a success that carries null data leaves the
            // screen unchanged.
            switch (requestCode) {
                case 30097:
                    if (data != null) {
                        //刷新页面
                        showSuccess(faceLimit);
                    }
                    break;
            }
        } else if (responseCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 30097:
                    // On failure the start button stays visible and is relabelled for a retry.
                    // "out_limit_error" shows the errorMsg extra verbatim, while an unknown or
                    // missing errorCode falls back to the same hint as "image_contrast_error".
                    if (data != null) {
                        //刷新页面
                        String errorCode = data.getStringExtra("errorCode");
                        failHintView.setVisibility(View.VISIBLE);
                        startButton.setText(getString(R.string.face_recognition_redone));

                        if ("image_contrast_error".equals(errorCode)) {
                            hintContent.setText(getString(R.string.face_recognition_fail_hint));
                        } else if ("Net_error".equals(errorCode)) {
                            hintContent.setText(getString(R.string.face_recognition_fail_hint3));
                        } else if ("out_limit_error".equals(errorCode)) {
                            hintContent.setText(data.getStringExtra("errorMsg"));
                        } else {
                            hintContent.setText(getString(R.string.face_recognition_fail_hint));
                        }
                    }
                    break;

            }


        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_start:
                // Below API 23 permissions are granted at install time, so verification starts at
                // once. From 23 on they are requested at runtime, and verification starts only
                // from onGranted.
                if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 23) {
                    PermissionHelper.requestPermissions2(this, 1,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    b.a(UIFaceRecogntion.this, livenessSdk);
                                }

                                @Override
                                public void onDenied() {
                                    CommonUtils.showToast(UIFaceRecogntion.this, "相机未授权");
                                }
                            });
                } else {
                    b.a(this, livenessSdk);
                }
                break;

            case R.id.tv_face_hint:
                // Opens UIWebShow with type "face_hint" to display the explanatory page.
                Intent intent = new Intent(this, UIWebShow.class);
                intent.putExtra("type", "face_hint");
                startActivity(intent);
                break;

            case R.id.main_head_back:
                finish();
                break;
        }
    }


    /**
     * 复写onCreate方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews so findViewById can find the views, and
        // initViews must come before initData, which writes to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_recogntion);
        initViews();
        initData();
    }

}
