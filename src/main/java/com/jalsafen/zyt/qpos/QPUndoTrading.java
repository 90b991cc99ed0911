/*
 * Runs a purchase void: onCreate binds the views and calls startUndo, which checks the network and
 * the device, starts a 60-second OperatorTimer and moves the network work to a new thread. That
 * thread builds an ISO 8583 void message from values held in AppContext, with convert supplying
 * the MAC from the reader. It sends the message through TransHandler and posts an outcome code to
 * handler through MessageSender. handler runs on the main thread, cancels the timer and shows
 * success or failure; IC-card outcomes also go to the card device on a further thread.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.pay.trade.b_2;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

/**
 * Implements TextConverter so the activity itself can be handed to MessageBuilder and
 * Iso8583Parser.
 */
public class QPUndoTrading extends Activity implements
        View.OnClickListener, TextConverter {

    private RelativeLayout contentLayout = null;
    private TextView titleText = null;
    private ImageView resultImage = null;
    private TextView countDownText = null;
    private TextView secondText = null;
    private TextView secondLabel = null;
    private Button continueButton = null;
    private TextView failLabel = null;
    private TextView failReason = null;
    private String responseCode; // 后台返回的response code
    private OperatorTimer timeoutTimer = null; // 操作超时的定时器
    /**
     * Written on different threads, macReply by the reader listener and macValue by the polling
     * loop in convert; each convert call resets both to null.
     */
    private String macValue = null, macReply = null;
    /**
     * Starts true so the back key is refused until an outcome arrives; handler clears it on every
     * message.
     */
    private boolean tradingInProgress = true;

    /**
     * Created on the main thread, so messages are handled there and may touch views; the codes
     * come from sendUndoRequest, startUndo and reportUndoToDevice.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            tradingInProgress = false; // could be exited
            // Any message ends the wait, so cancelling here keeps the 60-second timeout from
            // replacing the screen that is about to be shown.
            if (timeoutTimer != null)
                timeoutTimer.cancel(); // 取消倒计时
            switch (msg.what) {
                case -700: // 报文MAC错误
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -600: // 和手机端的MAC校验不一致
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case 100: // 撤销成功
                    onUndoSuccess();
                    break;
                case -100: // 撤销失败
                    // A socket failure posts -100 without text, so obj is null and the reason line
                    // is left blank.
                    onUndoError(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case -200: // 网络问题
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -101:
                    // -101 comes from reportUndoToDevice and replaces whatever screen is showing,
                    // including a success.
                    showFailure(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case -102: {
                    String message = getString(R.string.error_call_dev,"");
                    message += (msg.obj == null ? "" : (String) msg.obj);
                    showFailure(message);
                }
                break;
            }
        }

    };

    private void startUndo() {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
                // 60 s in 1 s ticks: onTick shows the seconds left, and onFinish shows the timeout
                // failure if no message arrived first.
                timeoutTimer = new OperatorTimer(60 * 1000, 1000);
                timeoutTimer.start(); // 启动软件方面有操作超时计时
                tradingInProgress = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Runs off the main thread because the network send and the MAC
                            // polling in convert block for seconds.
                            sendUndoRequest();

                        } catch (Exception e) {
                            // Only exceptions raised outside sendUndoRequest's own try block reach
                            // here, such as while the request fields are filled; they show as
                            // error E54.
                            MessageSender.sendMessageWithText(handler, -100, ":E54");
                        }
                    }

                }.start();
            } else {
                showFailure(getString(R.string.device_out));
            }
        } else {
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }


    /**
     * Fills the void request from values held in AppContext, builds and sends it, then maps the
     * result to a handler code: 100 on approval, -100 with text on decline or transport errors,
     * and -600 or -700 for MAC failures reported by ItemIndexException.
     */
    private void sendUndoRequest() {
        Iso8583Message msg = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();
        msg.setIsoData(TransType.PURCHASE_VOID);

        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            // When deviceIdFlag equals the all-F string, only the entry mode is set; any other
            // value is sent as the PIN together with the security control field.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // These fields are set only for IC cards; track 2, set below, is sent for both card
            // types.
            unionPayBean.setPan(AppContext.deviceSerialFlag);
            unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
            unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.deviceVersionFlag);
        unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.sourcePosRequestId);
        msg.setUnionPay(unionPayBean);
        try {
            // This activity is passed as the TextConverter, so building can block this thread for
            // about 20 s while convert waits for the reader's MAC.
            byte[] b = MessageBuilder.buildMessage(msg, this);

            //提交交易，并返回交易响应
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(b);

            // Blocking network call; a SocketCoreException from it becomes a -100 message without
            // text.
            ResponseTransBean responseTransBean = new TransHandler().send(requestTransBean);
            // Two levels of result: the transport code from TransHandler must be 00 before the ISO
            // 8583 reply is parsed, and the reply's own response code then decides approval.
            if ("00".equals(responseTransBean.responseCode)) {
                // Kept in a field because reportUndoToDevice later sends it to the card device
                // from another thread.
                responseCode = Iso8583Parser.parse(responseTransBean.msg8583,this).getResponseCode();
                // if response code is returned success
                if ("00".equals(responseCode)) {
                    MessageSender.sendMessage(handler, 100);
                } else {
                    // appRouter turns a decline code into display text, while the raw code stays
                    // in responseCode for the IC-card report.
                    String message = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                    MessageSender.sendMessageWithText(handler, -100,
                            message);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Transport codes 01 and 02 are shown with the phone MAC error text.
                MessageSender.sendMessageWithText(handler, -100, getString(R.string.error_phone_mac));
            } else {
                MessageSender.sendMessageWithText(handler, -100, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            MessageSender.sendMessage(handler, -100);
        } catch (ItemIndexException ie) {
            // Index 1 is shown as a phone-side MAC mismatch (-600); any other index is shown as a
            // MAC error in the 8583 message (-700).
            if (1 == ie.index) {
                MessageSender.sendMessage(handler, -600);
            } else {
                MessageSender.sendMessage(handler, -700);
            }
        } catch (Exception other) {
            MessageSender.sendMessageWithText(handler, -100, getString(R.string.error_other_code));
        }

    }

    /**
     * 撤销失败的处理，显示错误信息
     *
     * @param msg
     */
    private void onUndoError(String msg) {
        // IC-card outcomes go to the card device whether the void succeeded or failed;
        // magnetic-card outcomes do not.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) //如果是IC卡，需要通知设备交易结果
            reportUndoToDevice();
        tradingInProgress = false;
        AppContext.firstRunFlag = true;
        showFailure(msg);
    }

    /**
     * 撤销成功的处理
     */
    private void onUndoSuccess() {
        // If this device report fails, a -101 message later replaces the success screen shown
        // below.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) //如果是IC卡，需要通知设备交易结果
            reportUndoToDevice();
        tradingInProgress = false;
        AppContext.firstRunFlag = true;
        showSuccess();
    }

    /**
     * Shared by every failure path, the timeout included; it hides the countdown and leaves the
     * continue button as the way to close the screen.
     */
    private void showFailure(String msg) {
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownText.setVisibility(View.GONE);
        secondText.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.transaction_error));
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReason.setText(msg);
    }

    /**
     * Counterpart of showFailure for an approved void; both leave the continue button visible.
     */
    private void showSuccess() {
        contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
        titleText.setText(getString(R.string.repeal_succecss));
        titleText.setTextColor(Color.rgb(0xFF, 0x6C, 0x00));
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.success);
        countDownText.setVisibility(View.GONE);
        secondText.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        failLabel.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
    }

    /**
     * 通知设备完成IC卡交易
     *
     */
    private void reportUndoToDevice() {
        // Runs on its own thread so the device call does not block the main thread; its errors
        // come back through handler as -101.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The formatted response code goes into the object built here, which is then
                    // passed with a listener to the device API.
                    com.landicorp.a.a.a.a.c card = new com.landicorp.a.a.a.a.c();
                    card.a(CommonUtils.formatResponseCode(responseCode));
                    AppLog.debug("undo trading, responseCode:" + responseCode);
                    AppContext.landiApi.a(card, new b_2() {
                        @Override
                        public void a(int i, String s) {
                            // The int given to this listener method is appended to the E58 device
                            // error text, followed by the error_conform_order text.
                            MessageSender.sendMessageWithText(handler, -101,
                                    getString(R.string.error_call_dev,":E58#") + i +
                                            getString(R.string.error_conform_order));
                        }

                        @Override
                        public void a(com.landicorp.a.a.a.a.b authResult) {
                            // do nothing
                        }

                    });
                } catch (Exception e) {
                    // Any exception in the device call shows as E59 with the same trailing text.
                    MessageSender.sendMessageWithText(handler, -101,
                            getString(R.string.error_call_dev,":E59") + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleText = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownText = (TextView) findViewById(R.id.count_down);
        secondText = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        continueButton.setOnClickListener(this);
    }

    /**
     * Called while the message is being built. It asks the device for the MAC of str, then polls for
     * the async reply.
     */
    @Override
    public String convert(String str) {
        // the QPOS reader finishes the MAC of the XOR block, as QPTrading has it
        QPUndoTrading.this.macReply = null;
        // Both start null, so the first non-null reply ends the loop below even if it matches the
        // MAC of an earlier call.
        QPUndoTrading.this.macValue = null;
        // The listener is handed over before the request below; e keeps only the first 8
        // characters, so replies need at least that many.
        AppContext.xposApi.a(new com.dspread.xpos.a_2.j() {
            @Override
            public void e(String mac) {
                QPUndoTrading.this.macReply = mac.substring(0, 8);
                AppLog.debug("get mac:" + QPUndoTrading.this.macReply);
            }
        });
        // The request is the XOR fold of str's bytes, written as hex: a 20-byte message folds to 8
        // bytes, calculateMac returns them as 16 ASCII hex digits, and bytesToHex turns those 16
        // bytes into a 32-character string.
        AppContext.xposApi.a(HexUtil.bytesToHex(HexUtil.calculateMac(CommonUtils.hexStringToBytes(str))), 5);
        // 等待设备返回新的MAC，最多约20秒
        int k = 0;
        // Checks every 200 ms for up to 101 rounds, about 20.2 s. A reply to this call ends the
        // wait. On timeout null is returned.
        while (k <= 100) {
            // An interrupted sleep skips the counter update, so that round is retried rather than
            // counted.
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + QPUndoTrading.this.macReply + ",mac:" + QPUndoTrading.this.macValue);
                if (QPUndoTrading.this.macReply == null || QPUndoTrading.this.macReply.equals(QPUndoTrading.this.macValue)) {
                    k += 1;
                    continue;
                } else {
                    QPUndoTrading.this.macValue = QPUndoTrading.this.macReply;
                    break;
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        AppLog.debug("generate mac: " + QPUndoTrading.this.macValue);
        return QPUndoTrading.this.macValue;
    }

    @Override
    public void onClick(View v) {
        // The continue button closes the screen, whatever the outcome.
        switch (v.getId()) {
            case R.id.swipe_continue: // 结束当前界面
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_layout);
        // Must run before startUndo, which can call showFailure at once on this thread.
        bindViews();
        startUndo();
    }

    @Override
    protected void onDestroy() {
        // Worker threads read this field when they post, so messages sent after destruction are
        // given a null handler.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Volume keys are consumed and do nothing; key code 4 is Android's back key, which is
        // refused with a notice while the void is still running.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return handled;
        } else if (4 == keyCode) {
            if (tradingInProgress) {
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 计算操作超时的用定时器
     *
     */
    class OperatorTimer extends CountDownTimer {

        /**
         * Created with 60 s and 1 s in startUndo on the main thread, so its callbacks run there
         * and may update views.
         */
        public OperatorTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // Reached only if no handler message cancelled the timer within 60 s; it shows the
            // same text as code -200.
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59,600 ms left shows 59.
            long second = millisUntilFinished / 1000;
            secondText.setText("" + second);
        }

    }

}
