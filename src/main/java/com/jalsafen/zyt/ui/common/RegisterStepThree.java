/*
 * Runs the first registration page. requestVerifyCode fetches an SMS code on a worker thread while
 * a 60-step countdown disables the button, and the handler keeps the number and code that came
 * back. On the next button, validateInput checks the fields against them in a fixed order. Only
 * then are number and password stored, and queryProducts fetches the product list whose raw reply
 * opens RegisterStepOne. Worker threads never touch views; each result is one message to handler.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

/**
 * The first page of registration, opened from the login screen: the mobile number (the future
 * login name) is confirmed with an SMS code from /mes/murc/svc, the login password chosen and the
 * agreement accepted. The number and password are kept in AppContext (RegisterStepOne sends the
 * number with checkInfo, RegisterStepTwo both with complete); the product list from queryPro goes
 * to RegisterStepOne as "rp".
 */
public class RegisterStepThree extends Activity implements View.OnClickListener {

    /**
     * Handler message codes; their values only need to differ from one another. SMS_ERROR reports
     * failures of both network requests.
     */
    private static final int SMS_ERROR = 32;
    private static final int SMS_SUCC = 0x0439;
    private static final int SMS_T = 0x0032;
    private static final int PRODUCTS = 0x0445;

    private EditText phoneInput;
    private EditText smsCodeInput;
    private EditText pwdInput;
    private EditText pwdAgainInput;
    private CheckBox agreeBox;
    private Button sendCodeButton;

    /** The number the last code was sent to, and that code. */
    private String phoneNumber;
    private String verifyCode;
    /**
     * True from the tap that requests a code until the countdown ends or an error arrives. While
     * it is true, further taps on the code button are ignored.
     */
    private boolean counting = false;
    /**
     * Blocks a second product query. It is set on the UI thread and cleared in the worker's
     * finally block.
     */
    private boolean querying = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMS_SUCC:
                    // obj is the two-element array { number, code } built in requestVerifyCode.
                    // validateInput can only pass after this has run.
                    phoneNumber = (String) ((Object[]) msg.obj)[0];
                    verifyCode = (String) ((Object[]) msg.obj)[1];
                    CommonUtils.showToast(RegisterStepThree.this, getString(R.string.fu_veri_code_succ_tip));
                    break;
                case SMS_T:
                    // Each message shows arg1 and reposts itself with arg1 - 1 one second later.
                    // Starting from 60, the button reads 60, 59 … 1 and is enabled again at 0,
                    // about 60 s after the tap.
                    if (counting && msg.arg1 > 0) {
                        sendCodeButton.setText(getString(R.string.fu_veri_minute, msg.arg1));
                        sendCodeButton.setEnabled(false);
                        handler.sendMessageDelayed(handler.obtainMessage(SMS_T, msg.arg1 - 1, 0), 1000);
                    } else {
                        // Also reached when an error has already cleared counting, which ends the
                        // chain.
                        stopCountdown();
                    }
                    break;
                case PRODUCTS:
                    // The reply was already parsed once on the worker thread; RegisterStepOne gets
                    // the raw string.
                    CommonUtils.dismissProgress();
                    Intent intent = new Intent(RegisterStepThree.this, RegisterStepOne.class);
                    intent.putExtra("rp", (String) msg.obj);
                    startActivity(intent);
                    finish();
                    break;
                case SMS_ERROR:
                    // Serves both requests, so it always dismisses the progress dialog and resets
                    // the code button.
                    CommonUtils.dismissProgress();
                    stopCountdown();
                    WSError error = (WSError) msg.obj;
                    // handleError may deal with the error itself. Only when it returns false is
                    // the message shown as a toast.
                    if (!CommonUtils.handleError(RegisterStepThree.this, error)) {
                        CommonUtils.showToast(RegisterStepThree.this, error.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void stopCountdown() {
        counting = false;
        // Removing the pending SMS_T messages is what stops the self-reposting countdown.
        handler.removeMessages(SMS_T);
        sendCodeButton.setText(R.string.regist_sms_code_s);
        sendCodeButton.setEnabled(true);
    }

    private void requestVerifyCode(final String phone) {
        // counting and the first tick are set on the UI thread before the thread starts. The
        // button is therefore disabled at once, and a second tap cannot start another request.
        counting = true;
        handler.sendMessage(handler.obtainMessage(SMS_T, 60, 0));
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pn", phone);
                    String res = HttpUtil.post(params, "YOUR_LINK_KEY", "https://app.payservice.example/mes/murc/svc");
                    // The code the server returns is kept for the on-device comparison in
                    // validateInput.
                    String code = JsonResponseParser.parseVerifyCode(res);
                    MessageSender.sendMessage(handler, SMS_SUCC, new Object[] { phone, code });
                } catch (WSError e) {
                    AppLog.error("VerifyCode,failed:", e);
                    MessageSender.sendMessage(handler, SMS_ERROR, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    // Failures that are not a WSError are wrapped as WSError(35), so the handler
                    // has a single error path.
                    MessageSender.sendMessage(handler, SMS_ERROR, new WSError(35));
                }
            }
        }.start();
    }

    /** The same rule as UIChgPwd: 8 to 16 characters with at least one letter and one digit. */
    static int passwordStrength(String password) {
        // Returns 0 for a length outside 8–16, 100 with both an ASCII letter and a digit, and -100
        // otherwise. For example, "abc12345" gives 100, "abcdefgh" gives -100 and "abc1" gives 0.
        // Letters outside a–z and A–Z do not count. password must not be null; validateInput tests
        // for empty first.
        if (password.length() < 8 || password.length() > 16) {
            return 0;
        }
        boolean letter = false;
        boolean digit = false;
        for (char c : password.toCharArray()) {
            digit |= c >= '0' && c <= '9';
            letter |= (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }
        return digit && letter ? 100 : -100;
    }

    /**
     * Only the first failing rule is reported, so the order decides which toast appears. A wrong
     * SMS code, for example, is reported before any password problem.
     */
    private boolean validateInput() {
        String phone = phoneInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        int msg = 0;
        if (TextUtils.isEmpty(phone)) {
            msg = R.string.fd_phone_hint;
        } else if (!CommonUtils.isMobileNumber(phone)) {
            msg = R.string.fu_new_phone_err_tips;
        } else if (!TextUtils.equals(phone, phoneNumber)) {
            msg = R.string.regist_phone_num_rules1;
        } else if (TextUtils.isEmpty(smsCodeInput.getText().toString())) {
            msg = R.string.regist_sms_code_hint;
        } else if (!TextUtils.equals(verifyCode, smsCodeInput.getText().toString())) {
            msg = R.string.regist_sms_code_not_match;
        } else if (TextUtils.isEmpty(pwd)) {
            msg = R.string.login_pwd_hint;
        } else if (passwordStrength(pwd) == 0) {
            msg = R.string.chg_input_8_16;
        } else if (passwordStrength(pwd) < 0) {
            msg = R.string.chg_input_num_letter;
        } else if (!pwd.equals(pwdAgainInput.getText().toString())) {
            msg = R.string.chg_not_equal_pwd_hint;
        } else if (!agreeBox.isChecked()) {
            msg = R.string.regist_agree_tips;
        }
        if (msg != 0) {
            CommonUtils.showToast(this, getString(msg));
            return false;
        }
        return true;
    }

    private void queryProducts() {
        // A tap while a query is still running only shows a toast.
        if (querying) {
            CommonUtils.showToast(this, getString(R.string.regist_ing_check_msg));
            return;
        }
        querying = true;
        CommonUtils.showProgress(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sent without parameters.
                    String res = HttpUtil.post(null, "REGIST_KEY_PLACEHOLDER", "https://app.paygate.example/mes/murc/queryPro");
                    // A reply that is no product list is reported here rather than on step one.
                    JsonResponseParser.parseRegistProducts(res);
                    MessageSender.sendMessage(handler, PRODUCTS, res);
                } catch (WSError e) {
                    MessageSender.sendMessage(handler, SMS_ERROR, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler, SMS_ERROR, new WSError(35));
                } finally {
                    // Cleared on success and failure alike, so the next button works again after
                    // an error.
                    querying = false;
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.get_sms_code:
                // Same number checks as validateInput. While the countdown runs, taps fall through
                // silently.
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    CommonUtils.showToast(this, getString(R.string.fd_phone_hint));
                } else if (!CommonUtils.isMobileNumber(phone)) {
                    CommonUtils.showToast(this, getString(R.string.fu_new_phone_err_tips));
                } else if (!counting) {
                    requestVerifyCode(phone);
                }
                break;
            case R.id.regist_step03:
                if (!validateInput()) {
                    break;
                }
                if (!CommonUtils.isNetworkAvailable(this)) {
                    CommonUtils.showNetworkError(this);
                    break;
                }
                // Stored before the query, so number and password stay in AppContext even if the
                // product query then fails. phoneNumber equals the typed number here, as
                // validateInput checked.
                AppContext.setDeviceUid(this, phoneNumber);
                AppContext.setUserPassword(this, pwdInput.getText().toString());
                queryProducts();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_layout_three);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.login_register_txt);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.phone_num);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        pwdInput = (EditText) findViewById(R.id.regist_pwd);
        pwdAgainInput = (EditText) findViewById(R.id.regist_pwd_again);
        agreeBox = (CheckBox) findViewById(R.id.regist_agree);
        sendCodeButton = (Button) findViewById(R.id.get_sms_code);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.regist_step03).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown chain so it does not keep reposting after the screen is gone.
        handler.removeMessages(SMS_T);
        super.onDestroy();
    }
}
