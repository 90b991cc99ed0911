/*
 * Screen for rolling out (selling) part of the available amount. It shows the amount passed in by
 * the caller and filters typed input to a money format. On submit it checks the input against that
 * amount and posts the sale on a worker thread. The thread reports back through handler with what
 * 841 (parsed result) or 32 (error). The handler clears the requesting flag and the loading
 * indicator, then opens the success or fail screen, passing accountTime or the server reason.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbRollOutResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 转出窗口
 */
public class UIHqbRollOut extends Activity implements View.OnClickListener {

    /**
     * Changed only through AmountInputWatcher, so by the time submitRollOut parses it, its text is
     * empty or matches the amount pattern.
     */
    private EditText amountInput;

    private WebView webView;

    /**
     * Set from the "totalAmount" intent extra in initViews. submitRollOut parses it as a double,
     * so callers must pass a numeric string.
     */
    private String totalAmount = "";// 当前可用份额

    /**
     * Last text the watcher accepted; rejected edits roll back to it. It starts empty, so an
     * invalid first character clears the field.
     */
    private String lastAmount = "";

    /**
     * Blocks a second submit while a request is in flight. submitRollOut sets it and the handler
     * clears it on every message.
     */
    private boolean requesting = false;

    /**
     * Read from the intent and passed on unchanged to the success screen as the "accountTime"
     * extra.
     */
    private String accountTime;// 到账时间

    private String failReason; // 失败原因

    /**
     * Created with the activity on the main thread, so results posted by the worker thread are
     * handled where views can be touched and activities started.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            requesting = false;
            CommonUtils.dismissLoading();
            switch (msg.what) {
                case 841:
                    HqbRollOutResult result = (HqbRollOutResult) msg.obj;
                    // SUCCESS and ERROR both finish this screen after starting the next one. Any
                    // other result value opens the fail screen without a reason extra.
                    if ("SUCCESS".equals(result.result)) {
                        Intent submit = new Intent(UIHqbRollOut.this, UIHqbRollOutSuccess.class);
                        submit.putExtra("accountTime", accountTime);
                        startActivity(submit);
                        UIHqbRollOut.this.finish();
                    } else if ("ERROR".equals(result.result)) {
                        failReason = result.reason;
                        Intent submit = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                        submit.putExtra("reason", failReason);
                        startActivity(submit);
                        UIHqbRollOut.this.finish();
                    } else {
                        Intent submit = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                        startActivity(submit);
                        UIHqbRollOut.this.finish();
                    }
                    break;
                case 32:
                    WSError error = (WSError) msg.obj;
                    // Code 840 goes to MessageSender.showError and skips the generic path. Every
                    // other code goes to handleWSError, with a toast of the message when that
                    // returns false.
                    if (error.getErrCode() == 840) {
                        MessageSender.showError(UIHqbRollOut.this, error);
                        return;
                    }
                    if (!CommonUtils.handleWSError(UIHqbRollOut.this, error))
                        CommonUtils.showToast(UIHqbRollOut.this, error.getMessage());
                    break;
            }
        }
    };

    private void loadTable() {
        String data = "";
        try {
            InputStream stream = getAssets().open("hqb_rollout_table.html");
            data = CommonUtils.readString(stream, "UTF-8");
        } catch (IOException e) {
            AppLog.error("", e);
        }
        // If the asset cannot be read, data stays empty and a blank page loads. The asset base URL
        // lets relative links in the HTML resolve to files under assets.
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
    }

    private void submitRollOut() {
        // The checks run in order: empty, zero, more than available, then network. Each shows its
        // own toast and stops. Example: with totalAmount "100.50", input "100.6" passes the zero
        // check and fails the third.
        if (TextUtils.isEmpty(amountInput.getText().toString())) {
            CommonUtils.showToast(this, getString(R.string.hqb_text_hintin_tips));
            return;
        }
        // The watcher accepts text such as "12.", which parses to 12.0 here.
        double nowAmount = Double.parseDouble(amountInput.getText().toString());
        if (0.0 == nowAmount) {
            CommonUtils.showToast(this, getString(R.string.hqb_money_text1));
            return;
        }
        if (nowAmount > Double.valueOf((Double.parseDouble(totalAmount)))) {
            CommonUtils.showToast(this, getString(R.string.hqb_money_text2));
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "19");
            return;
        }
        // needRefresh (UIHQBProfit reloads) is set even when the requesting check below returns early.
        AppContext.needRefresh = true;
        if (requesting)
            return;
        requesting = true;
        CommonUtils.showLoading(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The amount is read again on the worker thread and sent as the trimmed text,
                    // not as the parsed double.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCompanyName());// 客户号
                    params.put("productCode", AppPaths.APP_CODE);
                    params.put("sellAmount", amountInput.getText().toString().trim());
                    String responseText = HttpUtil.post(params, AppContext.getLastLinkKey(),
                            "https://app.fundpay.example/customerapp/fund/tosell");
                    HqbRollOutResult result = JsonResponseParser.parseRollOut(responseText);
                    MessageSender.sendMessage(handler, 841, result);
                } catch (WSError e) {
                    // A WSError from the post or the parser keeps its own code. Any other
                    // exception is logged and reported as WSError 35.
                    MessageSender.sendMessage(handler, 32, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler, 32, new WSError(35));
                }
            }
        }.start();
    }

    public void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_text_rollout);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        totalAmount = getIntent().getStringExtra("totalAmount");
        accountTime = getIntent().getStringExtra("accountTime");
        String sumText = totalAmount + getString(R.string.rmb);
        ((TextView) findViewById(R.id.hqb_rollout_sum_01)).setText(sumText);
        amountInput = (EditText) findViewById(R.id.hqb_rollout_amount);
        amountInput.addTextChangedListener(new AmountInputWatcher(amountInput));
        findViewById(R.id.hqb_rollout_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.hqb_rollout_web);
        loadTable();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
            case R.id.hqb_rollout_btn:
                submitRollOut();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class AmountInputWatcher implements TextWatcher {

        /**
         * Digits, optionally followed by a dot and at most two decimals. It accepts "5", "5." and
         * "5.25", and rejects ".5", "5.256" and "5..".
         */
        private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

        private EditText editText;

        public AmountInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is allowed and leaves lastAmount unchanged.
            if (TextUtils.isEmpty(s))
                return;
            Matcher matcher = amountPattern.matcher(s.toString());
            if (matcher.find()) {
                lastAmount = s.toString();
            } else {
                if ("0.00".equals(s.toString())) {
                    editText.setText("0.0");
                    editText.setSelection(3);
                } else {
                    // setText calls onTextChanged again with lastAmount, which matches or is
                    // empty, so the rollback does not repeat. The cursor moves to the end.
                    // Example: "12.34" plus a typed "5" becomes "12.345", which is rejected and
                    // restored to "12.34".
                    editText.setText(lastAmount);
                    editText.setSelection(lastAmount.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

}
