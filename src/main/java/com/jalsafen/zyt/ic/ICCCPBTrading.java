/*
 * Runs one credit card repayment trade for a magnetic or IC card and shows its result. onCreate
 * binds the views and, if the network is up, starts a 60 s countdown and a worker thread that
 * builds an ISO 8583 request from AppContext values, sends it, and turns each reply or exception
 * into a code posted to resultHandler. The handler runs on the main thread, clears tradeInProgress
 * and swaps the processing layout for a success or failure screen. convert, which the activity
 * hands to the message builder and parser as their TextConverter, gets a MAC by asking the card
 * device and polling a field its callback writes. After an IC success, another thread reports the
 * response code back to the device.
 */
package com.jalsafen.zyt.ic;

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

import com.itron.android.lib.Logger;
import com.dornenex.device.OnlineData;
import com.dornenex.device.RawData;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.RawDataCallback;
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
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.io.UnsupportedEncodingException;

/**
 * IC modle, new Thread send
 *
 */
public class ICCCPBTrading extends Activity implements View.OnClickListener, TextConverter {

    private RelativeLayout processingLayout;

    private RelativeLayout resultLayout;

    private TextView countdownText;

    private TextView resultText;

    /**
     * Created only in startTrading when the network is up, so it stays null on the no-network
     * path; showFailure and showSuccess check for that before cancelling.
     */
    private CcpbTradeTimer timer;

    /**
     * Holds the MAC that convert returns. Each call clears it and waits for a device result.
     */
    private String lastMac = null;

    /**
     * Written by the device callback and polled by convert. It is null until this call's MAC
     * arrives.
     */
    private String latestMac = null;

    /**
     * Starts true so the back key is blocked from the moment the screen opens. It is cleared by
     * every handler message, by showFailure and showSuccess, and by an interrupt in convert.
     */
    private boolean tradeInProgress = true;

    /**
     * Keeps "99" until a parsed reply overwrites it in sendTrade. sendOnlineData later sends this
     * value to the device, so it must be set before message 0 is posted.
     */
    private String responseCode = "99";

    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch the
     * views that the worker thread must not.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tradeInProgress = false;

            // These AppContext flags are set for every message code, failures included, before the
            // switch runs. deviceStatusFlag is copied to lastStatusFlag at that point.
            AppContext.tradeResultReceived = true;
            AppContext.lastStatusFlag = AppContext.deviceStatusFlag;
            AppContext.statusFlagUpdated = true;

            switch (msg.what) {
                // -101 comes from the device step after success; msg.obj holds the finished text,
                // and null becomes an empty string.
                case -101:
                    String errorMsg0 = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorMsg0);
                    break;
                // -7 and -6 come from an ItemIndexException in sendTrade: -6 when its index is 1,
                // -7 for any other index.
                case -7:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -6:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                // -2 comes from a SocketCoreException during send.
                case -2:
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -1:
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorMsg);
                    break;
                // On success an IC card still has its result sent to the device; a later -101 from
                // that step replaces this success screen with a failure.
                case 0:
                    processIcResult();
                    showSuccess();
                    break;
            }
        }
    };

    private void initViews() {
        processingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * With no network nothing is sent and no timer exists; the failure screen shows at once.
     */
    private void startTrading() {
        if (CommonUtils.isNetworkConnected(this)) {
            timer = new CcpbTradeTimer(60000, 1000);
            timer.start();
            // sendTrade blocks on the network and on convert's polling, so it runs off the main
            // thread and reports back only through resultHandler.
            new Thread() {
                public void run() {
                    sendTrade();
                }
            }.start();
        } else {
            tradeInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Cancels the timer first so its onFinish cannot later overwrite this screen.
     */
    private void showFailure(String msg) {
        tradeInProgress = false;
        if (timer != null) {
            timer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        // A null or empty message still formats the failure string, with an empty detail part.
        String content = TextUtils.isEmpty(msg) ? "" : msg;
        String text = getString(R.string.ccpb_pay_result_failed, content);
        resultText.setText(text);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    private void sendTrade() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // deviceIdFlag equal to the all-F value gets the first entry mode with no PIN or
            // security control field. Any other value is sent as the PIN. A card type that is
            // neither string gets no entry mode at all.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    unionPayBean.setPosEntryModeCode("022");

                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.deviceIdFlag);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.deviceIdFlag);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
                unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
                unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // These fields are set the same way for both card types.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.deviceVersionFlag);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
            unionPayBean.setAdditionalData48(AppContext.deviceStatusFlag);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            // The source batch number is sent only when isBigBank is set, and it is taken
            // from idNo (the ID number typed for big-bank cards).
            if (AppContext.isBigBank)
                unionPayBean.setSourceBatchNo(AppContext.idNo);

            Iso8583Message message = new Iso8583Message();
            message.setUnionPay(unionPayBean);
            message.setIsoData(TransType.CREDIT_CARD_PAY);
            // Passing this activity as the TextConverter is what ties convert into building the
            // message.
            byte[] sends = MessageBuilder.buildMessage(message, this);
            AppLog.debug("sendData length:" + sends.length);

            // Wraps the encoded bytes with the session values that AppContext holds.
            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getTfjDeviceUid();
            requestBean.loginKey = AppContext.getLkValue();
            requestBean.macKey = AppContext.getMkValue();
            requestBean.operatorCode = AppContext.getOcValue();
            requestBean.setData(sends);

            AppLog.debug("ccpb trading send..");
            CreditCardPayBackHandler transHandler = new CreditCardPayBackHandler();
            // Blocks this worker thread until a reply arrives or an exception is thrown.
            ResponseTransBean responseTransBean = transHandler.send(requestBean); // received
            // An outer code of "00" means a reply message came back and must be parsed; any other
            // outer code is handled without parsing.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean receiveBean = Iso8583Parser.parse(responseTransBean.msg8583, this);
                // Stored before branching so that sendOnlineData reports this reply's code to the
                // device.
                responseCode = receiveBean.getResponseCode();
                if ("00".equals(receiveBean.getResponseCode())) {
                    MessageSender.sendEmpty(resultHandler, 0);
                } else if ("A0".equals(receiveBean.getResponseCode())) {
                    // "A0" here and outer "08" below leave for InitializationIC without posting to
                    // the handler, so the timer keeps running until the activity finishes.
                    startActivity(new Intent(this, InitializationIC.class));
                    finish();
                } else {
                    // Any other inner code is turned into text by appRouter under the CCPB
                    // category.
                    String info = AppContext.appRouter.getErrorMessage(receiveBean.getResponseCode(), ErrorCategory.CCPB);
                    MessageSender.send(resultHandler, -1, info);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                MessageSender.send(resultHandler, -1, getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                MessageSender.send(resultHandler, -1, getString(R.string.error_trade_time_out));
            } else if ("08".equals(responseTransBean.responseCode)) {
                startActivity(new Intent(this, InitializationIC.class));
                finish();
            } else {
                MessageSender.send(resultHandler, -1, getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException we) {
            AppLog.error("Trading failed-2", we);
            MessageSender.sendEmpty(resultHandler, -2);
        } catch (ItemIndexException e) {
            AppLog.error("Trading failed-2", e);
            // Index 1 maps to the phone MAC text (-6); any other index maps to the 8583 MAC text
            // (-7).
            if (1 == e.index) {
                MessageSender.sendEmpty(resultHandler, -6);
            } else {
                MessageSender.sendEmpty(resultHandler, -7);
            }
        } catch (Exception e) {
            AppLog.error("Trading failed-2", e);
            MessageSender.send(resultHandler, -1, getString(R.string.error_other_code));
        }
    }

    private void processIcResult() {
        // Magnetic card trades end at showSuccess; only IC cards have an extra device step.
        if ("IC_CARD".equals(AppContext.cardType)) {
            sendOnlineData();
        }
    }

    /*--
     * call E58
     *
     */

    private void sendOnlineData() {
        // Runs on its own thread, so the success screen is already showing while the device
        // processes the result.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The response code set by sendTrade is the only data handed over; the second
                    // argument is null.
                    OnlineData parameter = new OnlineData(responseCode, null);
                    AppLog.debug("ccpbtrading, responseCode:" + responseCode);
                    AppContext.lefuApi.processOnlineData(parameter, new RawDataCallback() {

                        @Override
                        public void onError(int code, String msg) {
                            // The device error code goes between the two fixed texts, and -101
                            // turns the result screen into a failure.
                            MessageSender.send(resultHandler, -101, getString(R.string.error_call_dev, ":E58#") + code + getString(R.string.error_conform_order));
                        }

                        @Override
                        public void onRawData(RawData data) {
                        }
                    });
                } catch (Exception e) {
                    // An exception from the call itself also posts -101, but with a different tag
                    // than the callback error.
                    MessageSender.send(resultHandler, -101, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    AppLog.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void showSuccess() {
        // Mirrors showFailure: it stops the countdown and swaps layouts, then shows the success
        // text and style.
        tradeInProgress = false;
        if (timer != null) {
            timer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public String convert(String s) {
        // Both fields are reset so a MAC left over from an earlier call is never returned.
        latestMac = null;
        lastMac = null;
        // Sixteen '0' characters are appended to the text before buildMacData prepares it for the
        // device.
        AppContext.lefuApi.calculateMac(CommonUtils.buildMacData(s + "0000000000000000"), new BytesCallback() {
            @Override
            public void onError(int error, String msg) {
                AppLog.debug("计算mac失败:" + error + "," + msg);
            }

            @Override
            public void onData(byte[] data) {
                try {
                    // Written on the device callback's thread; the polling loop below reads it.
                    latestMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLog.debug("get mac:" + latestMac);
            }
        });
        // i runs from 0 to 100, so at most 101 sleeps of 200 ms, about 20.2 s. The calling thread
        // sleeps throughout, which is why convert belongs on the worker thread.
        int i = 0;
        while (i <= 100) {
            // 最多循环20秒
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + latestMac + ",mac:" + lastMac);
                // lastMac is null at the start, so the first non-null value from the callback ends
                // the loop.
                if (latestMac != null && !latestMac.equals(lastMac)) {
                    lastMac = latestMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupt clears tradeInProgress, which lets the back key leave, and polling
                // goes on without counting that round.
                tradeInProgress = false;
            }
        }
        // If polling ends without this call's MAC, this is null.
        AppLog.debug("generate mac: " + lastMac);
        return lastMac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons select the IC device again before leaving. Continue returns to amount
            // entry and back returns to the repayment main screen.
            case R.id.swipe_continue: {
                startActivity(new Intent(this, CCPBInputAmount.class));
                CommonUtils.selectDevice(DeviceModel.IC);
                finish();
                break;
            }
            case R.id.result_back: {
                startActivity(new Intent(this, CCPBMain.class));
                CommonUtils.selectDevice(DeviceModel.IC);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);

        // initViews must run before startTrading, because the no-network path calls showFailure
        // straight away and needs the views.
        Logger.getInstance(ICCCPBTrading.class).setDebug(true);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // A worker thread that is still running after this passes null to MessageSender.
        resultHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back is refused with a toast while a trade is
        // out, and otherwise opens UINavi in the TOOL screen type.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK: {
                if (tradeInProgress) {
                    CommonUtils.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, UINavi.class);
                    AppContext.deviceKind = ScreenType.TOOL;
                    startActivity(intent);
                    finish();
                }
                break;
            }
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Counts down the 60 s trade limit on the main thread. While the trade is still out, onFinish
     * leaves the worker's own result to be shown; otherwise it shows the same network timeout
     * text as message -2.
     */
    class CcpbTradeTimer extends CountDownTimer {
        public CcpbTradeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The display reaches 0 whether or not a result has arrived.
            countdownText.setText("0");
            if (tradeInProgress) {
                return;
            }
            if (timer != null) {
                timer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down: 45,800 ms shows 45.
            long seconds = millisUntilFinished / 1000;
            countdownText.setText(seconds + "");
        }
    }
}
