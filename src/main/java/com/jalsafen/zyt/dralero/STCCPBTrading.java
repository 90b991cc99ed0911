/*
 * Runs one credit-card repayment while the card is read. onCreate binds the views. If the network
 * is up, it starts a 60-second countdown and a worker thread that builds the ISO 8583 request from
 * AppContext values, sends it and parses the reply. The worker reports each outcome as a message
 * code to messageHandler, which clears inProgress, sets shared AppContext trade flags, shows the
 * success or failure panel and, for IC cards, starts reverseTrading. The activity is passed as the
 * TextConverter for building and parsing, and its convert blocks the calling thread until the card
 * device returns a MAC. inProgress links the threads: it blocks the back key and decides whether
 * the countdown end shows a timeout.
 */
package com.jalsafen.zyt.dralero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.callback.b;
import com.dralero.mpos.b.d;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.CreditCardPayBackHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款:正在刷卡
 * 
 */
public class STCCPBTrading extends Activity implements View.OnClickListener,
        TextConverter {

    /**
     * ingLayout is the in-progress panel and resultLayout the result panel; showSuccess and
     * showFailure hide the first and show the second, and nothing in this class shows the first
     * again.
     */
    private RelativeLayout ingLayout, resultLayout;
    private TextView secondsText, resultText;

    /**
     * Created only when the network check passes, so it stays null on the offline path; both
     * result methods null-check it before cancelling.
     */
    private TradeCountdown countdownTimer;

    /**
     * mac is the last MAC that convert accepted, and receivedMac is the last value the device
     * callback delivered. convert clears both before it asks the device.
     */
    private String mac = null;
    private String receivedMac = null;
    /**
     * True from construction until an outcome is handled. The back key and the countdown end read
     * it. The handler and the result methods clear it on the main thread, and an interrupt in
     * convert clears it on the worker.
     */
    private boolean inProgress = true;
    /**
     * Starts as "99" and is replaced by the parsed reply code only when the transport reply is
     * "00". The g override in reverseTrading picks its warning by whether this is "00", so after a
     * network or transport error it stays "99" and selects the other warning.
     */
    private String responseCode = "99";

    /**
     * bindViews must run before startTrading, because the offline branch calls showFailure at once
     * and that method uses the layout fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);

        bindViews();
        startTrading();
    }

    /**
     * 绑定页面控件及事件
     */
    private void bindViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        secondsText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);

    }

    /**
     * 启动交易信道
     */
    private void startTrading() {

        // Offline, no timer or thread is started; inProgress is cleared so the back key can close
        // the screen straight away.
        boolean isConnected = CommonUtils.isNetworkAvailable(this);
        if (isConnected) {
            // 启动定时器
            countdownTimer = new TradeCountdown(60 * 1000, 1 * 1000);
            countdownTimer.start();

            // 启动线程
            new Thread() {
                public void run() {
                    sendTrading();
                };
            }.start();

        } else {
            inProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }

    }

    /**
     * 刷新UI
     */
    private void showFailure(String errMsg) {
        // Runs on the main thread, from the handler, the countdown end or the offline path.
        // Cancelling the timer here stops onFinish from replacing this result later.
        inProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        // A null or empty detail still fills the format string, giving the failure text with no
        // detail.
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = "";
        }
        String resultMsg = getString(R.string.ccpb_pay_result_failed, errMsg);
        resultText.setText(resultMsg);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);

    }

    /**
     * 发送信用卡还款交易
     */
    private void sendTrading() {
        // Every path except the two reinitialisation ones posts a code to messageHandler: 0 on
        // success, -1 with text, -2 on SocketCoreException, and -6 or -7 on ItemIndexException.
        try {
            UnionPayBean upb = new UnionPayBean();

            // The card type and the PIN value in AppContext pick the entry mode. The all-F
            // deviceIdFlag is the no-PIN case; any other value is sent as the PIN. If
            // deviceLinkFlag matches neither string, none of these fields are set and neither are
            // the IC fields.
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) { // 磁条卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // 无密码
                    upb.setPosEntryModeCode("022");
                } else { // 带密码
                    upb.setPosEntryModeCode("021");
                    upb.setPin(AppContext.deviceIdFlag);
                    upb.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {// IC卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // 无密码
                    upb.setPosEntryModeCode("052");
                } else { // 带密码
                    upb.setPosEntryModeCode("051");
                    upb.setPosPinCaptureCode("12");
                    upb.setPin(AppContext.deviceIdFlag);
                    upb.setSecurityControlInfo("1000000000000000");
                }
                // IC卡相关域赋值
                upb.setDateExpiration(AppContext.deviceBindFlag);
                upb.setCardSequenceNumber(AppContext.deviceReadyFlag);
                upb.setICSystemRelated(AppContext.deviceTypeFlag);
                upb.setNetMngInfoCode("000");
                upb.setTerminalAbility("5");
                upb.setCardConditionCode("0");
            }

            // These fields are set for every card type, with track 2 taken from deviceVersionFlag
            // and additional data 48 from deviceStatusFlag.
            upb.setAmount(AppContext.tradeAmount);
            upb.setSystemsTraceAuditNumber(AppContext.traceNo);
            upb.setPosConditionCode("00");
            upb.setTrack2(AppContext.deviceVersionFlag);
            upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            upb.setCardAcceptorId(AppContext.getSecurityCode());
            upb.setAdditionalData48(AppContext.deviceStatusFlag);
            upb.setCurrencyCode("156");
            upb.setProcessCode("003000");
            upb.setMsgTypeCode("22");
            upb.setBatchNo(AppContext.batchNo);
            // The source batch number is filled from idNo (the ID number typed for big-bank cards) only when isBigBank is set.
            if (AppContext.isBigBank) {
                upb.setSourceBatchNo(AppContext.idNo);
            }

            Iso8583Message im = new Iso8583Message();
            im.setUnionPay(upb);
            im.setIsoData(TransType.CREDIT_CARD_PAY);

            // buildMessage receives this activity as its TextConverter, so building may call
            // convert and wait for the device.
            byte[] sendData = MessageBuilder.buildMessage(im, this);
            AppLog.info("sendData length:" + sendData.length);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(sendData);
            AppLog.info("ccpb trading send..");
            // There are two separate layers of reply codes. responseTransBean.responseCode is
            // checked first, and only "00" leads to parsing msg8583 and checking its own code.
            ResponseTransBean responseTransBean = new CreditCardPayBackHandler()
                    .send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {

                UnionPayBean outUpb = Iso8583Parser.parse(
                        responseTransBean.msg8583, this);

                // Stored before branching, so reverseTrading later sees the parsed code for
                // success, A0 and failure codes alike.
                responseCode = outUpb.getResponseCode();
                if ("00".equals(outUpb.getResponseCode())) { // 认证成功

                    MessageSender.sendMessage(messageHandler, 0);

                } else if ("A0"
                        .equals(outUpb.getResponseCode())) {
                    // 需要重新初始化
                    startActivity(new Intent(this,
                            InitializationDralero.class));
                    // The parsed A0 code and the transport code "08" both open
                    // InitializationDralero and finish without posting a message. On these paths
                    // the handler's AppContext flags, the result panel and the IC reversal are all
                    // skipped.
                    finish();
                    
                } else { // 认证失败
                    
                    // appRouter turns the reply code into display text under the CCPB category;
                    // the -1 message then shows that text and reverses an IC card.
                    String errMsg = AppContext.appRouter.resolveError(outUpb.getResponseCode(), ErrorCategory.CCPB);
                    MessageSender.sendMessage(messageHandler, -1, errMsg);
                    
                }

            } else if ("01"
                    .equals(responseTransBean.responseCode)
                    || "02"
                            .equals(responseTransBean.responseCode)) {
                
                // Transport codes "01" and "02" share the phone MAC message.
                MessageSender.sendMessage(messageHandler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("10"
                    .equals(responseTransBean.responseCode)) { // 当前状态超时
                
                MessageSender.sendMessage(messageHandler, -1, getString(R.string.error_trade_time_out));
            } else if ("08"
                    .equals(responseTransBean.responseCode)) { 
                
                // 需要重新初始化
                startActivity(new Intent(this,
                        InitializationDralero.class));
                finish();

            } else { // 其他错误码
                // Any transport code not listed above shows the same timeout text as "10".
                MessageSender.sendMessage(messageHandler, -1,
                        getString(R.string.error_trade_time_out));
            }

        } catch (SocketCoreException e) { // 网络错误
            AppLog.error("Trading failed-2", e);
            MessageSender.sendMessage(messageHandler, -2);

        } catch (ItemIndexException e) {
            AppLog.error("Trading failed-2", e);

            // Index 1 selects -6, which shows the phone MAC text; any other index selects -7,
            // which shows the 8583 MAC text.
            if (1 == e.index) {
                MessageSender.sendMessage(messageHandler, -6);
            } else {
                MessageSender.sendMessage(messageHandler, -7);
            }

        } catch (Exception e) {
            AppLog.error("Trading failed-2", e);
            MessageSender.sendMessage(messageHandler, -1, getString(R.string.error_other_code));
        }

    }

    /**
     * 若为IC卡，则撤销
     */
    private void rollbackIfIcCard() {
        // Reversal depends only on the card type. Magnetic-stripe cards never get one, while IC
        // cards get one after success and after every failure code except -101.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            reverseTrading();
        }
    }

    /**
     * 撤销IC卡交易
     */
    private void reverseTrading() {
        // The device call runs on a new thread and answers through the overrides below. The
        // override taking an int and a String shows warning 04 and posts -101. g shows warning 03
        // when responseCode is "00" and warning 04 otherwise.
        new Thread() {
            public void run() {

                try {
                    AppLog.info("undo trading, responseCode:" + responseCode);
                    AppContext.draleroApi.a(0, new b() {

                        @Override
                        public void a(int errCode, String errMsg) {
                            
                            CommonUtils.showWarningDialog(
                                    getString(R.string.pos_show_warning_04),
                                    getString(R.string.pos_show_warning_05),
                                    3);

                            // -101 shows this text as a failure but, unlike -1, does not call
                            // rollbackIfIcCard, so a failed reversal does not start another one.
                            MessageSender.sendMessage(
                                    messageHandler,
                                    -101,
                                    getString(R.string.error_call_dev, ":F66")
                                            + getString(R.string.error_conform_order));

                        }

                        @Override
                        public void g() {
                            if ("00"
                                    .equals(responseCode)) {
                                CommonUtils.showWarningDialog(
                                        getString(R.string.pos_show_warning_03),
                                        getString(R.string.pos_show_warning_05),
                                        3);
                            } else {
                                CommonUtils.showWarningDialog(
                                        getString(R.string.pos_show_warning_04),
                                        getString(R.string.pos_show_warning_05),
                                        3);
                            }
                        }
                    });

                } catch (Exception e) {
                    // If the device call itself throws, the same warning and the same -101 path
                    // are used, with ":F59" in the text instead of ":F66".
                    CommonUtils.showWarningDialog(
                            getString(R.string.pos_show_warning_04),
                            getString(R.string.pos_show_warning_05), 3);
                    MessageSender.sendMessage(
                            messageHandler,
                            -101,
                            getString(R.string.error_call_dev, ":F59")
                                    + getString(R.string.error_conform_order));
                    AppLog.error("onlineDataProcess error:", e);
                }
            };
        }.start();

    }

    /**
     * 交易成功
     */
    private void showSuccess() {
        // Same panel switch and timer cancel as showFailure, but with the success text, colour and
        // background.
        inProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);

    }

    /**
     * 消息统一处理
     */
    private Handler messageHandler = new Handler() {
        // The field is built with the no-argument Handler constructor while the activity is
        // constructed, so messages run on the main thread and may touch views.
        public void handleMessage(Message msg) {
            inProgress = false;
            // These AppContext flags are set for every message code, success or failure, before
            // the switch.
            AppContext.tradeCompleted = true;
            AppContext.lastDeviceStatusFlag = AppContext.deviceStatusFlag;
            AppContext.tradeStateChanged = true;
            switch (msg.what) {
            // Success on an IC card also starts reverseTrading before the success panel is shown.
            case 0:
                rollbackIfIcCard();
                showSuccess();
                break;
            case -1:
            case -101:
                String errMsg = null;
                // A -1 or -101 message without text still shows the failure message, with an empty
                // detail.
                if (msg.obj == null) {
                    errMsg = "";
                } else {
                    errMsg = (String) msg.obj;
                }
                showFailure(errMsg);
                if (msg.what == -1) {
                    rollbackIfIcCard();
                }
                break;

            // -2 comes from a SocketCoreException and shows the network timeout text.
            case -2:
                showFailure(getString(R.string.error_operator_timeout,
                        getString(R.string.error_net)));
                rollbackIfIcCard();
                break;

            case -6:
                showFailure(getString(R.string.error_trade,
                        getString(R.string.error_phone_mac)));
                rollbackIfIcCard();
                break;
            case -7:
                showFailure(getString(R.string.error_trade,
                        getString(R.string.error_msg_8583_mac)));

                rollbackIfIcCard();
                break;

            }
        };
    };

    /**
     * 计算MAC
     */
    @Override
    public String convert(String orgin) {

        byte[] stData = d.a(orgin);
        mac = null;
        receivedMac = null;
        AppContext.draleroApi.d(0, stData, new b() {

            // This override stores the delivered bytes as ASCII text. The override below, taking
            // an int and a String, only logs, so the wait then runs to its end.
            @Override
            public void a(byte[] data) {
                try {
                    // If decoding fails, receivedMac stays null.
                    receivedMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLog.info("get mac:" + receivedMac);

            }

            @Override
            public void a(int errCode, String errMsg) {
                AppLog.info("计算mac失败:" + errCode + "," + errMsg);

            }
        });

        // 在超时前循环等待MAC生成
        int i = 0;
        // The loop waits up to 101 rounds (i = 0 to 100) of 200 ms, about 20.2 s. If no value
        // arrives, null is returned. An interrupt skips i++, so that round repeats.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.info("sleep oldMac" + receivedMac + ",mac:" + mac);
                // mac was cleared at the start, so any non-null value is accepted the first round
                // it is seen. For example, a value delivered at 650 ms is picked up after the
                // fourth sleep, at 800 ms, with i still 3.
                if (receivedMac != null && !receivedMac.equals(mac)) { // 判断mac为另一个
                    mac = receivedMac;
                    break;
                }
                i++;
            } catch (InterruptedException ex) {
                // Clearing inProgress here re-enables the back key and lets onFinish show the
                // timeout if no result panel has cancelled the timer.
                inProgress = false;
            }
        }
        AppLog.info("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Both buttons record the same C821 event and finish, so this screen is not kept under the
        // next one. Continue opens CCPBInputAmount and back opens CCPBMain.
        Intent i = null;
        switch (v.getId()) {
        case R.id.swipe_continue: // 继续刷卡
            i = new Intent(this, CCPBInputAmount.class);
            startActivity(i);
            CommonUtils.recordEvent(DeviceModel.C821);
            finish();
            break;
        case R.id.result_back: // 返回主菜单
            i = new Intent(this, CCPBMain.class);
            startActivity(i);
            CommonUtils.recordEvent(DeviceModel.C821);
            finish();
            break;
        }
    }

    /**
     * The timer runs on the main thread. Each tick updates the seconds text. At the end a trade
     * still out is left to show its own result.
     */
    class TradeCountdown extends CountDownTimer {
        public TradeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        // 计时结束
        public void onFinish() {
            secondsText.setText("0");
            if (inProgress) {
                return;
            }
            // Reached only when inProgress was cleared without a result method cancelling the
            // timer, as on convert's interrupt path; the timeout message then replaces the
            // in-progress panel.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        // 计时过程
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated, so 59,400 ms remaining shows 59.
            long second = millisUntilFinished / 1000;
            secondsText.setText(second + "");

        }

    }

    protected void onDestroy() {
        messageHandler = null;
        super.onDestroy();
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed with no action, because result stays true. Back is refused
        // with the trading message while inProgress is set. Every other key goes to the base
        // class.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
        case KeyEvent.KEYCODE_BACK:
            // 处理交易中的状态
            if (inProgress) {
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                finish();
            }
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;

        }
        return result;
    }
}
