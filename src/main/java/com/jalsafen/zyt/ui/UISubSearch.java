/*
 * Drives a withdrawal screen that loads the merchant's daily withdrawal figures, checks a typed
 * amount and submits it in two steps: a check request, then a confirmed withdrawal. Each network
 * call runs on its own thread and reports back only by posting a numbered message to the handler,
 * which updates the views and clears the shared guard flags. The main path is onCreate → onRefresh
 * → loadMainInfo → message 3 → showMainInfo; then a click on the withdraw button →
 * submitWithdrawCheck → message 5 → showWithdrawStateDialog → confirm → submitWithdraw → message
 * 9. WithdrawDialog sends every button click back to this activity's onClick, so one switch
 * handles both screen and dialog events.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.OpenTXResult;
import com.jalsafen.utils.client.bean.ZZTXMainResult;
import com.jalsafen.utils.client.bean.ZZTXSendResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.common.RegisterStepOne;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 从此加载主界面数据
 */
public class UISubSearch extends Activity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private ProgressBar progressBar;
    /**
     * The one dialog that is currently open, of any type. Later branches dismiss it through this
     * field, so each new WithdrawDialog replaces the reference to the previous one.
     */
    private Dialog dialog;
    private SwipeRefreshLayout refreshLayout;
    private EditText amountEdit;
    private TextView remainingAmountView;
    /**
     * Holds the last amount the watcher accepted, so a rejected keystroke can be rolled back to
     * it. onClick also sets it just before the check request, and submitWithdraw sends it as the
     * amount.
     */
    private String amountText = "";
    /**
     * A guard shared by loadMainInfo, submitOpenT0, submitWithdrawCheck and submitWithdraw. Each
     * background thread sets it before posting, and only the handler clears it, so a second
     * request is refused until the first one's message has been handled.
     */
    private boolean requestInProgress = false;
    private String lastAmount = "";
    /**
     * Set to null after a failed load, a server error or a finished withdrawal. While it is null,
     * the withdraw button's amount check falls into its catch and asks for a pull-to-refresh.
     */
    private ZZTXMainResult mainResult = new ZZTXMainResult();
    /**
     * Filled by both the check and the withdrawal requests. It is read later on the UI thread by
     * showWithdrawStateDialog, by the type 3 dialog and by message 9.
     */
    private ZZTXSendResult sendResult;
    /**
     * The raw product query body. queryProduct stores it here so that message 1093 can forward it
     * to the next screen.
     */
    private String queryResponse;
    /**
     * Guards queryProduct separately from requestInProgress, so the product query and the
     * withdrawal requests do not block each other.
     */
    private boolean queryInProgress = false;

    /**
     * Binds the header, the navigation buttons, the pull-to-refresh colours and the amount field.
     * It also picks which parts of the withdrawal block show, based on AppContext.getTxShow().
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.tab_titile_trans);
        findViewById(R.id.sub_serch_1_history).setOnClickListener(this);
        findViewById(R.id.sub_serch_1_txsm).setOnClickListener(this);
        findViewById(R.id.sub_serch_1_orderlist).setOnClickListener(this);
        findViewById(R.id.sub_serch_1_tj).setOnClickListener(this);
        // The progress row only shows when flagAv is set. onResume later clears that flag and
        // starts the ticking animation, which hides the row once it passes 100.
        if (AppContext.flagAv) {
            findViewById(R.id.sub_search_1_progress_lin).setVisibility(
                    View.VISIBLE);
        }
        progressBar = (ProgressBar) findViewById(R.id.update_progressbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sub_search_fre);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.red, R.color.red,
                R.color.blue_light, R.color.red_text);
        amountEdit = (EditText) findViewById(R.id.zztx_edi);
        remainingAmountView = (TextView) findViewById(R.id.zztx_syje);

        // The hint gets its own 14dp size span, so the hint text is sized apart from the text size
        // used for typed amounts.
        SpannableString ss = new SpannableString("请收入提现金额");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountEdit.setHint(new SpannedString(ss));
        amountEdit.addTextChangedListener(new AmountInputWatcher(amountEdit));
        // "0" shows the full withdrawal block. "2" shows it with the input and button swapped for
        // a pending notice. Any other value, null included, hides the block, and onRefresh then
        // skips the load.
        if ("0".equals(AppContext.getTxShow())) {
            findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
        } else if ("2".equals(AppContext.getTxShow())) {
            findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
            amountEdit.setVisibility(View.GONE);
            findViewById(R.id.zztx_tx).setVisibility(View.GONE);
            findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sub_search_hide))
                    .setText("自助提现正在开通中，次日生效");
        } else {
            findViewById(R.id.sub_search_1_lin12).setVisibility(View.GONE);
        }

        findViewById(R.id.zztx_tx).setOnClickListener(this);
    }

    /**
     * Shows the loaded figures and picks the input state from handlerCode. Only "0" re-enables the
     * input and the button; "1" and any unknown code only show a toast and leave the current
     * visibility as it is.
     */
    private void showMainInfo(ZZTXMainResult info) {
        try {
            // Always two decimals with at least one integer digit, e.g. 1234.5 becomes "1234.50"
            // and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("######0.00");
            // Clearing the field does not reset amountText, because the watcher ignores empty
            // text.
            amountEdit.setText("");
            remainingAmountView.setText(String.valueOf(df
                    .format(info.DayRemainingSum)));
            ((TextView) findViewById(R.id.zztx_drkt)).setText("¥ "
                    + df.format(info.AvailableCash));
            if ("0".equals(info.handlerCode)) {
                amountEdit.setVisibility(View.VISIBLE);
                findViewById(R.id.zztx_tx).setVisibility(View.VISIBLE);
                findViewById(R.id.sub_search_hide).setVisibility(View.GONE);
            } else if ("1".equals(info.handlerCode)) {
                CommonUtils.showToast(UISubSearch.this, "无效商户");
            } else if ("2".equals(info.handlerCode)) {
                amountEdit.setVisibility(View.GONE);
                findViewById(R.id.zztx_tx).setVisibility(View.GONE);
                findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
            } else {
                CommonUtils.showToast(UISubSearch.this, "获取信息失败");
            }
        } catch (Exception e) {
            AppLog.log("setTXMainInfo-err-" + e);
        }
    }

    /**
     * Asks for confirmation through CommonUtils and starts the product query only on confirm. The
     * three navigation buttons use this path in place of their own screen while
     * AppContext.isInaiFlag() is true.
     */
    private void verifyThenQuery() {
        CommonUtils.showConfirm(UISubSearch.this,
                new CommonUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        queryProduct();
                    }
                });
    }

    /**
     * Posts a fixed parameter string, parses the reply for registration products and then hands
     * the raw body to message 1093. Failures go out as message 256 carrying a WSError; other
     * exceptions are wrapped as code 35.
     */
    private void queryProduct() {
        if (!queryInProgress) {
            queryInProgress = true;
            CommonUtils.showLoading(UISubSearch.this);

            new Thread() {
                public void run() {
                    try {
                        String url = "https://api.payments.example/mes/murc/queryPro";
                        String queryParam = "4e2f-8c5f";
                        // The body is kept in a field, not a local, because the handler reads it
                        // later on the UI thread.
                        queryResponse = HttpUtil.post(null, queryParam, url);

                        JsonResponseParser.parseRegistProducts(queryResponse);

                        // parseRegistProducts runs first, so a reply it rejects by throwing never
                        // reaches message 1093.
                        MessageSender.sendMessage(handler, 1093);
                    } catch (WSError e) {
                        queryInProgress = false;
                        AppLog.log("StateInfo,failed:", e);
                        MessageSender.sendMessage(handler, 256, e);
                    } catch (Exception e) {
                        queryInProgress = false;
                        AppLog.log("final err,", e);
                        WSError error = new WSError(35);
                        MessageSender.sendMessage(handler, 256, error);
                    } finally {
                        queryInProgress = false;
                    }
                }
            }.start();
        } else {
            CommonUtils.showToast(UISubSearch.this,
                    getString(R.string.regist_ing_check_msg));
        }

    }

    /**
     * Loads the daily figures on a worker thread. It sends message 3 after storing mainResult, 32
     * with a WSError from the request or parser, and 4 for any other exception. When a request is
     * already running it does nothing and shows no toast.
     */
    private void loadMainInfo() {
        new Thread() {

            @Override
            public void run() {
                if (!CommonUtils.isNetworkAvailable(UISubSearch.this)) {
                    CommonUtils.showToast(UISubSearch.this,
                            getString(R.string.network_not_connected));
                } else {
                    CommonUtils.showProgress(UISubSearch.this);
                    // The progress is shown before this check, so a skipped call still relies on
                    // the running request's message to hide it.
                    if (!requestInProgress) {
                        requestInProgress = true;
                        try {
                            String address = "https://api.payments.example/mes/scc/wdv";
                            Map<String, String> param = new HashMap<String, String>();
                            param.put("oc", AppContext.getOcValue());
                            param.put("lk", AppContext.getLkValue());
                            param.put("pm", AppContext.getTfjDeviceUid());
                            final String response = HttpUtil.post(param, "",
                                    address);
                            // Assigned before message 3 is posted, so case 3 reads the new value.
                            mainResult = JsonResponseParser
                                    .parseZztxMain(response);
                            MessageSender.sendMessage(handler, 3);
                        } catch (WSError e) {
                            MessageSender.sendMessage(handler, 32, e);
                        } catch (Exception e) {
                            MessageSender.sendMessage(handler, 4);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Sends the same three identity fields as loadMainInfo and parses the reply as an
     * OpenTXResult. Message 7 carries that result in obj, a WSError goes out as 32, and anything
     * else as 8.
     */
    private void submitOpenT0() {
        new Thread() {
            public void run() {
                if (!CommonUtils.isNetworkAvailable(UISubSearch.this)) {
                    CommonUtils.showToast(UISubSearch.this,
                            getString(R.string.network_not_connected));
                } else {

                    if (!requestInProgress) {
                        CommonUtils.showProgress(UISubSearch.this);
                        requestInProgress = true;
                        try {
                            String address = "https://api.payments.example/mes/scc/wdv";
                            Map<String, String> param = new HashMap<String, String>();
                            param.put("oc", AppContext.getOcValue());
                            param.put("lk", AppContext.getLkValue());
                            param.put("pm", AppContext.getTfjDeviceUid());
                            final String response = HttpUtil.post(param, "",
                                    address);
                            OpenTXResult info = JsonResponseParser
                                    .parseOpenTx(response);
                            MessageSender.sendMessage(handler, 7, info);
                        } catch (WSError e) {
                            MessageSender.sendMessage(handler, 32, e);
                        } catch (Exception e) {
                            MessageSender.sendMessage(handler, 8);
                        }
                    } else {
                        CommonUtils.showToast(UISubSearch.this, "正在处理上一次请求");
                    }
                }

            }

        }.start();
    }

    /**
     * The first step of a withdrawal. It sends the field's current text as "ta" and stores the
     * parsed result in sendResult; message 5 then opens the dialog chosen by that result's state.
     */
    private void submitWithdrawCheck() {
        new Thread() {
            public void run() {
                if (!requestInProgress) {
                    CommonUtils.showProgress(UISubSearch.this);
                    requestInProgress = true;
                    try {
                        String address = "https://api.payments.example/mes/scc/wdc";
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("oc", AppContext.getOcValue());
                        param.put("lk", AppContext.getLkValue());
                        param.put("pm", AppContext.getTfjDeviceUid());
                        // Reads the EditText directly, while submitWithdraw sends amountText.
                        // onClick sets the two to the same string just before calling this method.
                        param.put("ta", amountEdit.getText().toString());
                        final String response = HttpUtil.post(param, "",
                                address);
                        sendResult = JsonResponseParser
                                .parseSendResult(response);
                        MessageSender.sendMessage(handler, 5);
                    } catch (WSError e) {
                        MessageSender.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 6);
                    }
                } else {
                    CommonUtils.showToast(UISubSearch.this, "正在处理上一次请求");
                }
            }
        }.start();
    }

    /**
     * The confirmed withdrawal, started from the type 3 dialog's confirm button. It overwrites
     * sendResult with the final result and posts 9, or 16 for a non-WSError failure.
     */
    private void submitWithdraw() {
        new Thread() {
            public void run() {
                if (!requestInProgress) {
                    CommonUtils.showProgress(UISubSearch.this);
                    requestInProgress = true;
                    try {
                        String address = "https://api.payments.example/mes/scc/wde";
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("oc", AppContext.getOcValue());
                        param.put("lk", AppContext.getLkValue());
                        param.put("pm", AppContext.getTfjDeviceUid());
                        param.put("ta", amountText);
                        final String response = HttpUtil.post(param, "",
                                address);
                        sendResult = JsonResponseParser
                                .parseSendResult(response);
                        MessageSender.sendMessage(handler, 9);
                    } catch (WSError e) {
                        MessageSender.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 16);
                    }
                } else {
                    CommonUtils.showToast(UISubSearch.this, "正在处理上一次请求");
                }
            }
        }.start();
    }

    /**
     * Maps the check result's state to a dialog or a toast. "0" opens the confirmation (type 3),
     * "2" offers to turn on the feature (type 1), and "3" shows the in-progress notice (type 2).
     * Every other state closes any open dialog and shows the matching limit or failure toast. An
     * empty state shows a server-error toast and leaves any open dialog as it is.
     */
    private void showWithdrawStateDialog() {
        String state = sendResult.state;
        if (TextUtils.isEmpty(state)) {
            CommonUtils.showToast(UISubSearch.this, "服务端异常");
        } else if ("0".equals(state)) {
            // Touching outside is turned off for all three dialog types, so they close only
            // through their own buttons or the back key.
            dialog = new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 3);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if ("1".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "无效商户");
        } else if ("2".equals(state)) {
            dialog = new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 1);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if ("3".equals(state)) {
            dialog = new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 2);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if ("4".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "请在每天的有效时间内提现");
        } else if ("5".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
        } else if ("6".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "提现金额大于可提现金额");
        } else if ("7".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
        } else if ("8".equals(state)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "T+0自助提现功能尚未开通，请联系代理商");
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            CommonUtils.showToast(UISubSearch.this, "提现失败");
        }
    }

    /**
     * A centred alert whose content depends on dialogType: 1 offers to turn on the feature, 2
     * explains it is being turned on, and 3 shows the withdrawal details for confirmation. Any
     * other type gets no content view.
     */
    class WithdrawDialog extends AlertDialog {
        private int dialogType;

        protected WithdrawDialog(Context context, int theme, int type) {

            super(context);
            this.dialogType = type;
            // The gravity is applied in the constructor, before show(), so the window is already
            // centred when it first appears.
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The click listeners are bound inside onCreate because the view ids only exist after
            // setContentView. Every button routes to UISubSearch.onClick.
            if (1 == dialogType) {
                setContentView(R.layout.mydialog_zztx1);
                setContentView(R.layout.mydialog_zztx1);
                findViewById(R.id.mydialog_zztx1_sm).setOnClickListener(
                        UISubSearch.this);
                ((TextView) findViewById(R.id.mydialog_zztx1_sm))
                        .setText(getString(R.string.zztx_sm));
                findViewById(R.id.mydialog_zzyx1_ok).setOnClickListener(
                        UISubSearch.this);
                findViewById(R.id.mydialog_zzyx1_cancle).setOnClickListener(
                        UISubSearch.this);
            } else if (2 == dialogType) {
                setContentView(R.layout.mydialog_zztx2);
                findViewById(R.id.mydialog_zztx2_about).setOnClickListener(
                        UISubSearch.this);
                findViewById(R.id.mydialog_zztx2_btn).setOnClickListener(
                        UISubSearch.this);
            } else if (3 == dialogType) {
                setContentView(R.layout.mydialog_zztx3);
                DecimalFormat df = new DecimalFormat("######0.00");
                StringBuffer sb = new StringBuffer();
                // Html.fromHtml turns the font tag into a red span, so only the amount, e.g.
                // "1500.00元", shows in red.
                sb.append("您将通过T+0提现<font color='#ff0000'>")
                        .append(df.format(sendResult.CashWithdrawal) + "元")
                        .append("</font>")
                        .append("到您的结算卡：");
                findViewById(R.id.mydialog_zztx3_btn).setOnClickListener(
                        UISubSearch.this);
                findViewById(R.id.mydialog_zztx3_btn_cancle)
                        .setOnClickListener(UISubSearch.this);
                ((TextView) findViewById(R.id.mydialog_zztx3_money))
                        .setText(Html.fromHtml(sb.toString()));
                try {
                    // The masking call gets 3 and length minus 4, e.g. 3 and 12 for a 16-digit
                    // card number. An exception anywhere in this block, such as a null card
                    // number, stops the remaining fields from being filled, and the dialog still
                    // shows.
                    String out = CommonUtils.maskCardNum(sendResult.cardNum, 3,
                            sendResult.cardNum.length() - 4);
                    ((TextView) findViewById(R.id.mydialog_zztx3_cardnum))
                            .setText(out);
                    ((TextView) findViewById(R.id.mydialog_zztx3_username))
                            .setText(sendResult.name);
                    ((TextView) findViewById(R.id.mydialog_zztx3_time))
                            .setText(sendResult.PaymentDate + "小时");
                    ((TextView) findViewById(R.id.mydialog_zztx3_sxf))
                            .setText(df.format(sendResult.transFee) + "元");
                    ((TextView) findViewById(R.id.mydialog_zztx3_syje))
                            .setText(df.format(sendResult.DayRemainingSum)
                                    + "元");
                    ((TextView) findViewById(R.id.mydialog_zztx3_dzje))
                            .setText(df.format(sendResult.factAmount) + "元");
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Keeps the amount field in a valid money format by rolling back any edit the pattern rejects.
     * It also records each accepted value in the activity's amountText.
     */
    private class AmountInputWatcher implements TextWatcher {

        private EditText editText;
        /**
         * Accepts digits with an optional point and at most two decimals. "12", "12." and "12.34"
         * pass, while "12.345", ".5" and "1a" fail.
         */
        private java.util.regex.Pattern amountPattern = Pattern
                .compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

        public AmountInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (!TextUtils.isEmpty(s)) {

                java.util.regex.Matcher matcher = amountPattern.matcher(s
                        .toString());
                // find() on an anchored pattern amounts to a full match here.
                if (matcher.find()) {
                    amountText = s.toString();
                } else {
                    if ("0.00".equals(s.toString())) {
                        editText.setText("0.0");
                        editText.setSelection(3);
                    } else {
                        // Restores the last accepted text and puts the cursor at its end. Typing
                        // "12.345" after "12.34" puts back "12.34" with the cursor at 5. The
                        // setText calls this watcher again, and that call passes because the
                        // restored text was accepted before.
                        editText.setText(amountText);
                        editText.setSelection(amountText.length());
                    }
                }
            }

        }
    }

    /**
     * Runs on the main thread and is the only place where worker results reach the views. Codes
     * 3/4 belong to loading, 5/6 to the check, 7/8 to turning on the feature and 9/16 to the
     * withdrawal. Code 32 carries a WSError for any of these requests; 256 and 1093 belong to the
     * product query, and 99 is a progress tick.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message except progress ticks hides the progress and clears the request
            // guard. Each background request sets it and sends exactly one message, so this is
            // where the next request is let through.
            if (msg.what != 99) {
                CommonUtils.hideLoading();
                requestInProgress = false;
            }
            switch (msg.what) {
                // Clearing flagAt stops onResume from reloading once data has loaded successfully.
                case 3:
                    AppContext.flagAt = false;
                    refreshLayout.setRefreshing(false);
                    showMainInfo(mainResult);
                    break;
                case 5:

                    showWithdrawStateDialog();

                    break;
                // Setting flagAt makes the next onResume try the load again.
                case 4:
                    AppContext.flagAt = true;
                    mainResult = null;
                    refreshLayout.setRefreshing(false);
                    CommonUtils.showToast(UISubSearch.this, "获取数据失败");
                    break;
                case 6:
                    CommonUtils.showToast(UISubSearch.this, "上送数据失败");
                    break;
                // Only handlerCode "0" closes the offer dialog. Any other code shows the server's
                // handlerMeg and leaves the dialog open for another try.
                case 7:
                    OpenTXResult o = (OpenTXResult) msg.obj;
                    if ("0".equals(o.handlerCode)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "您已开通T+0自助提现，次日生效");
                    } else {
                        CommonUtils.showToast(UISubSearch.this, o.handlerMeg);
                    }
                    break;
                case 8:
                    CommonUtils.showToast(UISubSearch.this, "上送数据失败");
                    break;
                case 9:
                    // Dropping the figures makes a new withdraw click ask for a refresh until
                    // onRefresh's reload, started on success, has posted message 3.
                    mainResult = null;
                    String state = sendResult.state;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if ("0".equals(state)) {
                        CommonUtils.showToast(UISubSearch.this, "提现成功");
                        onRefresh();
                    } else if ("2".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "没有开通");
                    } else if ("3".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "正在开通中");
                    } else if ("4".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "请在每天的有效时间内提现");
                    } else if ("5".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
                    } else if ("6".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "提现金额大于可提现金额");
                    } else if ("7".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
                    } else if ("999".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, sendResult.errMSG);
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        CommonUtils.showToast(UISubSearch.this, "提现失败");
                    }
                    break;
                case 16:
                    CommonUtils.showToast(UISubSearch.this, "提现失败");
                    break;
                case 99:
                    // Each tick sets the bar and schedules the next one a second later, 3 higher.
                    // Starting from 3, the values run 3, 6, … 99, then 102, which hides the row
                    // after about 33 seconds.
                    progressBar.setProgress(msg.arg1);
                    if (msg.arg1 >= 100) {
                        findViewById(R.id.sub_search_1_progress_lin)
                                .setVisibility(View.GONE);
                    } else {
                        Message msgNext = new Message();
                        msgNext.arg1 = msg.arg1 + 3;
                        msg.arg2 = 0;
                        msgNext.what = 99;
                        handler.sendMessageDelayed(msgNext, 1000L);
                    }
                    break;
                // Only code 33 shows the server's message; "E0" is shown as an expired login. A
                // WSError with any other code shows nothing here, but the figures are still
                // dropped.
                case 32: {
                    refreshLayout.setRefreshing(false);
                    WSError e = (WSError) msg.obj;

                    if (e == null) {
                        CommonUtils.showToast(
                                UISubSearch.this,
                                getResources().getString(
                                        R.string.requesting_data_error));
                    } else {
                        if (e != null) {
                            if (e.getErrCode() == 33) {
                                if ("E0".equals(e.getMessage())) {
                                    CommonUtils
                                            .showToast(UISubSearch.this, "登录过期，请重新登录");
                                } else if (TextUtils.isEmpty(e.getMessage())) {
                                    CommonUtils.showToast(UISubSearch.this,
                                            e.getMessage() + "E000");
                                } else {
                                    CommonUtils.showToast(UISubSearch.this,
                                            e.getMessage());
                                }
                            }
                        } else {
                            CommonUtils.showToast(UISubSearch.this, "信息异常");
                        }
                    }
                    mainResult = null;
                    break;
                }
                // Errors from the product query. Codes 1088 and 1090 show the message directly.
                // Any other error goes first to CommonUtils.handleResultError, and its message is
                // shown only if that call returns false.
                case 256:

                    CommonUtils.hideProgress();

                    queryInProgress = false;
                    WSError errorObj = (WSError) msg.obj;

                    if (errorObj == null) {
                        CommonUtils.showToast(
                                UISubSearch.this,
                                getResources().getString(
                                        R.string.requesting_data_error));
                    } else if (errorObj.getErrCode() == 1088) {
                        CommonUtils
                                .showToast(UISubSearch.this, errorObj.getMessage());
                    } else if (errorObj.getErrCode() == 1090) {
                        CommonUtils
                                .showToast(UISubSearch.this, errorObj.getMessage());
                    } else {
                        if (!CommonUtils.handleResultError(UISubSearch.this, errorObj)) {
                            CommonUtils
                                    .showToast(UISubSearch.this, errorObj.getMessage());
                        }
                    }
                    break;
                // Hands the trimmed raw query response to RegisterStepOne as the "rp" extra.
                case 1093:
                    CommonUtils.hideProgress();
                    queryInProgress = false;
                    Intent intent = new Intent(UISubSearch.this, RegisterStepOne.class);
                    intent.putExtra("rp", queryResponse.trim());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles both the screen's buttons and the WithdrawDialog buttons, since every dialog layout
     * binds its buttons to this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zztx_tx:
                if (!CommonUtils.isNetworkAvailable(UISubSearch.this)) {
                    CommonUtils.showToast(UISubSearch.this,
                            getString(R.string.network_not_connected));
                } else {
                    if (!TextUtils.isEmpty(amountEdit.getText())) {
                        double maxAmount;
                        double remainingAmount;
                        // Parsing and the read from mainResult share one try, so both non-numeric
                        // text and a null mainResult show the refresh toast.
                        try {
                            maxAmount = Double.valueOf(amountEdit.getText()
                                    .toString());
                            remainingAmount = mainResult.DayRemainingSum;
                        } catch (Exception ee) {
                            CommonUtils.showToast(UISubSearch.this,
                                    "数据异常，请下拉刷新");
                            break;
                        }
                        // With DayRemainingSum at 2000, entering 800 gives the minimum toast, 1500
                        // starts the check request, and 2500 gives the over-limit toast.
                        if (1000 > Double.valueOf(amountEdit.getText()
                                .toString())) {
                            CommonUtils.showToast(UISubSearch.this,
                                    "单笔提现金额在1000-50000之间");
                        } else if (maxAmount <= remainingAmount) {
                            // Copied here so that the later submitWithdraw sends the same amount
                            // that was checked.
                            amountText = amountEdit.getText().toString();
                            submitWithdrawCheck();
                        } else {
                            CommonUtils.showToast(UISubSearch.this,
                                    "提现金额不能大于当日剩余提现金额");
                        }
                    } else {
                        CommonUtils.showToast(UISubSearch.this, "请输入提现金额");
                    }

                }
                break;
            // The history, order list and summary buttons all go through verifyThenQuery while
            // isInaiFlag() is true; otherwise each opens its own screen.
            case R.id.sub_serch_1_history:
                if (AppContext.isInaiFlag()) {
                    verifyThenQuery();
                } else {
                    startActivity(new Intent(UISubSearch.this, SelfHelpOrder.class));
                }
                break;
            case R.id.sub_serch_1_orderlist:
                if (AppContext.isInaiFlag()) {
                    verifyThenQuery();
                } else {
                    startActivity(new Intent(UISubSearch.this, UITransOrders.class));
                }
                break;
            case R.id.sub_serch_1_tj:
                if (AppContext.isInaiFlag()) {
                    verifyThenQuery();
                } else {
                    startActivity(new Intent(UISubSearch.this, UITransSum.class));
                }
                break;
            case R.id.sub_serch_1_txsm:
                Intent intent1 = new Intent(UISubSearch.this, UIWebShow.class);
                intent1.putExtra("type", "zztx_konws");
                startActivity(intent1);
                break;
            // 提现确认界面事件处理
            case R.id.mydialog_zztx3_btn:
                // Starts the second step of the withdrawal. It sends amountText, not the field's
                // text.
                submitWithdraw();
                break;
            case R.id.mydialog_zztx3_btn_cancle:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            // 开通T+0界面事件处理
            case R.id.mydialog_zzyx1_ok:
                submitOpenT0();
                break;
            case R.id.mydialog_zzyx1_cancle:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case R.id.mydialog_zztx1_sm:
                Intent intent2 = new Intent(UISubSearch.this, UIWebShow.class);
                intent2.putExtra("type", "zztx_konws");
                startActivity(intent2);
                break;
            case R.id.mydialog_zztx2_about:
                Intent intent3 = new Intent(UISubSearch.this, UIWebShow.class);
                intent3.putExtra("type", "zztx_konws");
                startActivity(intent3);
                break;

            case R.id.mydialog_zztx2_btn:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the first figures straight after the views are bound, so initViews must run before
     * onRefresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_search_1);
        initViews();
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        // drop pending progress steps so they do not run against a null handler
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads only when getTxShow() is "0". Otherwise it just stops the pull-to-refresh spinner,
     * since there is nothing to load.
     */
    @Override
    public void onRefresh() {
        if ("0".equals(AppContext.getTxShow())) {
            loadMainInfo();
        } else {
            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * Both flags are read before super.onResume. flagAv is one-shot and is cleared before the
     * animation starts; flagAt stays set after a failed load, so each resume retries it until one
     * succeeds.
     */
    @Override
    protected void onResume() {
        if (AppContext.flagAv) {
            AppContext.flagAv = false;
            startProgressAnimation();
        }
        if (AppContext.flagAt) {
            onRefresh();
        }
        super.onResume();
    }

    /**
     * Starts the progress ticks at 3. Removing pending ticks first keeps only one chain running,
     * so repeated starts do not speed the bar up.
     */
    private void startProgressAnimation() {
        Message msg = new Message();
        msg.what = 99;
        msg.arg1 = 3;
        handler.removeMessages(99);
        handler.sendMessage(msg);
    }
}
