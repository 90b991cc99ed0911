/*
 * Runs a password-recovery screen for a mobile number. The user first requests an SMS code, which
 * starts a 60-second countdown on the send button and a background request. The user then submits
 * the number to the findPWD service. Worker threads report results by posting codes through
 * MessageSender to the handler, which updates widgets, shows toasts and, on success, opens UILogin
 * and finishes. The flags sendingCode, countingDown and submitting are shared between click
 * handling, the handler and the worker threads to suppress duplicate requests. Submission passes
 * only when the entered phone equals the one captured when the code arrived and the typed code
 * equals the code the server returned.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.response.ResponseFindPwdBean;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.AccountInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UIFindPwd extends Activity implements View.OnClickListener {

    /**
     * Message codes posted to handler. FP_ERROR+1 (0x34) and FP_ERROR+102 (0x99, i.e. 153) are
     * also used as codes, and neither collides with the values declared here.
     */
    protected static final int REGISTER_ERROR = 0x0020;
    protected static final int FP_ERROR = 0x0033;
    protected static final int FP_EXCEPTION = 0x0100;
    protected static final int FP_SUCC = 0x0441;
    protected static final int SMS_T = 0x0032;
    protected static final int SMS_SUCC = 0x0439;


    /**
     * 手机号码
     */
    private String phoneNumber;

    /**
     * 手机号
     */
    private EditText phoneInput;

    /**
     * 获取验证码
     */
    private Button sendCodeButton;

    /**
     * Set by startCountdown and cleared by resetCountdown; when a countdown tick finds it false,
     * the countdown stops and the send button is restored at once.
     */
    private boolean countingDown = false;

    /**
     * True while a code request or countdown is in progress; it blocks new code requests until the
     * countdown reaches zero or is reset.
     */
    private boolean sendingCode = false;
    /**
     * Code returned by the server with SMS_SUCC; validateInputs compares the typed code against it
     * locally.
     */
    private String verifyCode;

    private EditText smsCodeInput;

    /**
     * 是否正在提交数据
     */
    private boolean submitting = false;

    /**
     * Receives the codes posted by the worker threads and runs them on the UI thread, because the
     * handler is created there as an instance field of the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMS_SUCC:
                    // The phone number is captured when the code arrives, so validateInputs later
                    // rejects submission if the field was edited since.
                    phoneNumber = phoneInput.getText().toString();
                    verifyCode = (String) msg.obj;
                    AppLog.debug("验证码已获取");
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fu_veri_code_succ_tip));
                    break;
                case FP_SUCC:
                    CommonUtils.dismissProgress();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_success));
                    startActivity(new Intent(UIFindPwd.this, UILogin.class));
                    finish();
                    break;
                case FP_ERROR:
                    CommonUtils.dismissProgress();
                    // Failures after submission also call resetCountdown, so a running countdown
                    // stops at its next tick and the send button is re-enabled.
                    resetCountdown();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_01_error));
                    break;
                case FP_ERROR+1:
                    CommonUtils.dismissProgress();
                    resetCountdown();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_02_error));
                    break;
                case FP_ERROR+102:
                    CommonUtils.dismissProgress();
                    resetCountdown();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_99_error));
                    break;
                case FP_EXCEPTION:
                    CommonUtils.dismissProgress();
                    resetCountdown();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_99_error));
                    break;
                case REGISTER_ERROR:
                    resetCountdown();
                    CommonUtils.showToast(UIFindPwd.this, getString(R.string.fd_99_error));
                    break;
                // Each tick shows arg1 seconds and reposts itself with arg1 - 1 after 1000 ms.
                // Starting from 60 this gives 61 ticks, 60 down to 0, about one minute, and the
                // tick at 0 restores the send button.
                case SMS_T:
                    if (countingDown) {
                        sendingCode = true;
                        sendCodeButton.setText(getString(R.string.fu_veri_minute, msg.arg1));
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setBackground(getResources().getDrawable(R.drawable.red_btn_disable));

                        if (msg.arg1 > 0) {
                            Message m = new Message();
                            m.arg1 = msg.arg1 - 1;
                            m.what = SMS_T;
                            handler.sendMessageDelayed(m, 1000);
                        } else {
                            sendingCode = false;
                            sendCodeButton.setText(R.string.regist_sms_code_s);
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setBackground(getResources().getDrawable(R.drawable.regist_red_btn));
                        }
                    } else {
                        // Reached when countingDown was cleared by resetCountdown: pending ticks
                        // are dropped and the button is restored immediately.
                        try {
                            handler.removeMessages(SMS_T);
                        } catch (Exception e) {
                        }
                        sendingCode = false;
                        sendCodeButton.setText(R.string.regist_sms_code_s);
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setBackground(getResources().getDrawable(R.drawable.regist_red_btn));
                    }
                    break;
            }
        }
    };

    /**
     * Reads resultCode, resultMsg and result with getString. If a key is missing or the text is
     * not JSON, the exception is printed and fields assigned before it are kept; for example, a
     * response with resultCode but no result still yields a usable resultCode.
     */
    private ResponseFindPwdBean parseResponse(String res) {
        ResponseFindPwdBean rfpb = new ResponseFindPwdBean();
        try {
            JSONObject jo = new JSONObject(res);
            rfpb.resultCode = jo.getString("resultCode");
            rfpb.resultMsg = jo.getString("resultMsg");
            rfpb.result = jo.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rfpb;

    }

    /**
     * The sendingCode guard stops a second click from starting another countdown, and pending
     * SMS_T messages are removed first so that only one tick chain runs.
     */
    private void startCountdown() {
        if (!sendingCode) {
            sendingCode = true;
            countingDown = true;
            Message msg = new Message();
            msg.what = SMS_T;
            msg.arg1 = 60;
            handler.removeMessages(SMS_T);
            handler.sendMessage(msg);
        }
    }

    private void resetCountdown() {
        sendingCode = false;
        countingDown = false;
    }

    /**
     * Finishes the screen when AppContext.mainDevice is null; otherwise it prefills the phone
     * field from the device's expiryDate.
     */
    private void fillPhone() {

        // 检查是否已填手机号
        if (AppContext.mainDevice == null) {
            finish();
        } else {
            phoneInput.setText(AppContext.mainDevice.expiryDate);
        }
    }

    /**
     * 请求验证码
     */
    private void requestVerifyCode() {

        // The request runs on a worker thread. The returned code is posted as SMS_SUCC and any
        // failure as REGISTER_ERROR, which resets the countdown. A WSError is forwarded as the
        // message object, and other exceptions are wrapped in a new WSError(35).
        new Thread() {
            public void run() {
                try {
                    // 组装参数

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pn", phoneInput.getText().toString());

                    // 获取发送验证码flg

                    String res = HttpUtil.post(params, "YOUR_LINK_KEY", "https://app.payservice.example/mes/murc/svc");

                    String str = JsonResponseParser.parseVerifyCode(res);

                    MessageSender.sendMessage(handler, SMS_SUCC, str);


                } catch (WSError e) {
                    AppLog.error("VerifyCode,failed:", e);
                    MessageSender.sendMessage(handler, REGISTER_ERROR, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler, REGISTER_ERROR, new WSError(35));
                }
            }

        }.start();

    }

    /**
     * Validation runs first on the UI thread. The submitting flag then stops a second tap from
     * starting another request while one is in flight and shows a toast instead.
     */
    private void submitFindPwd() {
        if (!validateInputs()) {
            return;
        }
        if (!submitting) {
            submitting = true;

            CommonUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("pn", phoneNumber);
                        // Unlike the code request, this call takes its link key from
                        // AppContext.getLastLinkKey().
                        String keyLink = AppContext.getLastLinkKey();
                        String res = HttpUtil.post(params, keyLink, "https://app.payservice.example/mes/murc/findPWD");
                        // The trimmed resultCode maps "00" to FP_SUCC, "01" to FP_ERROR, "02" to
                        // FP_ERROR+1 and "99" to FP_ERROR+102. Any other code posts nothing, so
                        // the progress dialog stays until onPause dismisses it. If resultCode ends
                        // up null, trim throws and the catch posts FP_EXCEPTION.
                        ResponseFindPwdBean rfpb = parseResponse(res);
                        // 如果找回成功
                        if (rfpb.resultCode.trim().equals("00")) {
                            // 发送提示
                            MessageSender.sendEmptyMessage(handler, FP_SUCC);
                        } else if (rfpb.resultCode.trim().equals("01")) {
                            MessageSender.sendEmptyMessage(handler, FP_ERROR);
                        } else if (rfpb.resultCode.trim().equals("02")) {
                            MessageSender.sendEmptyMessage(handler, FP_ERROR + 1);
                        } else if (rfpb.resultCode.trim().equals("99")) {
                            MessageSender.sendEmptyMessage(handler, FP_ERROR + 102);
                        }
                    } catch (Exception e) {

                        MessageSender.sendEmptyMessage(handler, FP_EXCEPTION);

                    } finally {
                        // Cleared in finally, so every outcome, including an exception, allows
                        // another submission.
                        submitting = false;
                    }

                }

            }.start();
        } else {
            CommonUtils.showToast(this, getString(R.string.find_ing_msg));
        }
    }

    /**
     * 校验数据
     */
    private boolean validateInputs() {

        // Checks run in order and stop at the first failure, each with its own toast: empty phone,
        // bad mobile format, phone differing from the one captured at SMS_SUCC, empty code, and
        // code mismatch. Before any code has arrived phoneNumber is null, so the third check fails
        // for any non-empty number.
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            CommonUtils.showToast(this, getString(R.string.fd_phone_hint));
            return false;
        } else if (!CommonUtils.isMobileNumber(phoneInput.getText().toString())) {
            CommonUtils.showToast(this, getString(R.string.fu_new_phone_err_tips));
            return false;
        } else if (!TextUtils.equals(phoneInput.getText().toString(), phoneNumber)) {
            CommonUtils.showToast(this, getString(R.string.regist_phone_num_rules1));
            return false;
        } else if (TextUtils.isEmpty(smsCodeInput.getText().toString())) {
            CommonUtils.showToast(this, getString(R.string.regist_sms_code_hint));
            return false;
        } else if (!TextUtils.equals(verifyCode, smsCodeInput.getText().toString())) {
            CommonUtils.showToast(this, getString(R.string.regist_sms_code_not_match));
            return false;
        }
        return true;
    }

    private void initViews() {

        TextView titleText = (TextView) findViewById(R.id.main_head_title);
        titleText.setText(R.string.login_register_txt);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // regist_step03 is the submit control that onClick routes to submitFindPwd.
        findViewById(R.id.regist_step03).setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.phone_num);
        sendCodeButton = (Button) findViewById(R.id.get_sms_code);
        sendCodeButton.setOnClickListener(this);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);

    }

    /**
     * 复写onCreate方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_pwd);

        // 初始化变量
        AppContext.mainDevice = new AccountInfo();

        // 初始化
        initViews();

        // onCreate assigns a new AccountInfo to AppContext.mainDevice just before this call, so
        // fillPhone reads that fresh object.
        fillPhone();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the hardware back button from leaving the screen; the
        // header back button closes it instead.
        if (event.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.get_sms_code:

                // Same phone checks as validateInputs, minus the match against phoneNumber,
                // because no code has been fetched for this number yet.
                if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                    CommonUtils.showToast(this, getString(R.string.fd_phone_hint));
                    break;
                } else if (!CommonUtils.isMobileNumber(phoneInput.getText().toString())) {
                    CommonUtils.showToast(this, getString(R.string.fu_new_phone_err_tips));
                    break;
                }

                // While a countdown runs, further taps are ignored without any message.
                if (!sendingCode) {
                    startCountdown();
                    requestVerifyCode();
                }
                break;


            case R.id.regist_step03:// 找回密码
                // Network availability is checked before validation, so an offline tap shows the
                // network error even when the input is invalid.
                if (!CommonUtils.isNetworkAvailable(this)) {
                    CommonUtils.showNetworkError(this);
                    break;
                }
                submitFindPwd();
                break;
            case R.id.main_head_back:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Dismissing here stops a progress dialog from outliving the visible screen, for example
        // when the server returns a resultCode that posts no message.
        CommonUtils.dismissProgress();
        super.onPause();
    }


}
