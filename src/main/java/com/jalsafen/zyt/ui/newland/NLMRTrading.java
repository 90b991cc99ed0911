/*
 * Runs one mobile recharge paid by card and shows its outcome on this screen. onCreate builds the
 * views and, only when both the network and the DeviceModel.ME30 reader are available, starts a
 * 60-second countdown and a worker thread. The worker fills a UnionPayBean from AppContext,
 * including orderId and rechargePhone, builds an ISO 8583 message, sends it through
 * MobileRechargeHandler and posts an outcome code to resultHandler. The handler runs on the main
 * thread and switches to the failure or success layout. convert supplies MACs by blocking until
 * the card reader's callback answers, and tradingActive keeps the back key blocked until an
 * outcome is shown.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * Implements TextConverter so the activity can be handed to MessageBuilder.buildMessage and
 * Iso8583Parser.parse, with convert supplying a MAC from the card reader.
 */
public class NLMRTrading extends Activity implements OnClickListener, TextConverter {

    // status layouts
    private RelativeLayout ingLayout, resultLayout;
    // count down
    private TextView secondsText, resultText;
    /**
     * Null unless startTrading passed both of its checks, which is why showFailure and showSuccess
     * test it before cancelling.
     */
    private RechargeCountdown countdown;

    /**
     * mac is written by the reader's MAC callback and oldMac holds what convert returns. Both are
     * reset at the start of each convert call.
     */
    private String oldMac = null;
    private String mac = null;

    /**
     * Starts true and turns false on any handled message, a failed start or a shown result. While
     * it is true, the back key only shows a tip and countdown expiry only updates the seconds
     * text.
     */
    private boolean tradingActive = true;

    /**
     * Created on the main thread with the activity, so handleMessage may change views. Only
     * tradingActive is changed before dispatch; no shared AppContext flags or card session are
     * touched here.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            tradingActive = false;
            switch (msg.what) {
                case -6:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case -7:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case -2:
                    showFailure(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                // The device error text, formatted with an empty argument, is placed before
                // msg.obj; a null obj adds nothing.
                case -102:
                    String string = getString(R.string.error_call_dev, "");
                    showFailure(string + ((String) (msg.obj == null ? "" : msg.obj)));
                    break;
                case -101:
                    String s = (String) msg.obj;
                    if (s == null) {
                        s = "";
                    }
                    showFailure(s);
                    break;
                case -1:
                    String str = (String) msg.obj;
                    if (str == null) {
                        str = "";
                    }
                    showFailure(str);
                    break;
                // Reached both by sendEmptyMessage(0) and by any message whose what is 0.
                case 0:
                    showSuccess();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        resultHandler = null;
        super.onDestroy();
    }

    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        secondsText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Two checks must pass before anything is sent: a network, then a connected DeviceModel.ME30
     * reader. Either failure shows its own message at once, with no countdown or worker thread.
     */
    private void startTrading() {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
                // countdown for trading
                countdown = new RechargeCountdown(60 * 1000, 1000);
                countdown.start();
                new Thread() {
                    @Override
                    public void run() {
                        runTrading();
                    }
                }.start();
            } else {
                tradingActive = false;
                showFailure(getString(R.string.device_out));
            }
        } else {
            tradingActive = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Called only on the main thread, since it changes views. Cancelling the countdown stops the
     * seconds display and prevents onFinish.
     */
    private void showFailure(String detail) {
        tradingActive = false;

        if (countdown != null) {
            countdown.cancel();
        }

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        // A null or empty detail is replaced by an empty argument, so the formatted text never
        // shows the word null.
        String textHint = getString(R.string.cz_result_failed,
                TextUtils.isEmpty(detail) ? "" : detail);
        resultText.setText(textHint);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Worker thread body. Each path posts one outcome; a handler response code outside "00", "01",
     * "02" and "10" gets the same text as "10".
     */
    private void runTrading() {
        try {
            // There is no link-type branch here; only deviceIdFlag decides the PIN fields. The
            // sixteen-F value gets just an entry mode code, and any other value is sent as the PIN
            // with its own entry mode and security control info.
            UnionPayBean gupBean = new UnionPayBean();
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                gupBean.setPosEntryModeCode("022");
            } else {
                gupBean.setPosEntryModeCode("021");
                gupBean.setPin(AppContext.deviceIdFlag);
                gupBean.setSecurityControlInfo("2600000000000000");
            }

            // Besides the shared card and batch fields, the retrieval reference number carries
            // orderId and field 48 carries rechargePhone.
            gupBean.setAmount(AppContext.stateI);
            gupBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            gupBean.setPosConditionCode("00");
            gupBean.setTrack2(AppContext.deviceVersionFlag);
            gupBean.setRetrievalReferenceNumber(AppContext.orderId);
            gupBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            gupBean.setCardAcceptorId(AppContext.getSecurityCode());
            gupBean.setAdditionalData48(AppContext.rechargePhone);
            gupBean.setCurrencyCode("156");
            gupBean.setProcessCode("003000");
            gupBean.setMsgTypeCode("22");
            gupBean.setBatchNo(AppContext.batchNo);

            Iso8583Message iso8583Message = new Iso8583Message();
            iso8583Message.setUnionPay(gupBean);
            iso8583Message.setIsoData(TransType.MOBILE_CHARGE);

            // build the 8583 message to send
            byte[] sendData = MessageBuilder.buildMessage(iso8583Message, this);
            // An exception from building here or from sending below skips the rest and lands in
            // the catches at the end.
            AppLog.debug("sendData length:" + sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(sendData);

            ResponseTransBean responseTransBean = new MobileRechargeHandler()
                    .send(requestTransBean);
            AppLog.debug("mobile recharge trading receive,responseTransBean.responseCode:"
                    + responseTransBean.responseCode);
            // Handler status "00" means msg8583 is parsed and its own response code decides. A
            // non-"00" 8583 code is turned into text by appRouter under ErrorCategory.RCG.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean rgError = Iso8583Parser.parse(
                        responseTransBean.msg8583, this);
                if ("00".equals(rgError.responseCode)) {
                    // ok
                    resultHandler.sendEmptyMessage(0);
                } else {
                    String errorMessage = AppContext.appRouter.getErrorMessage(rgError
                            .getResponseCode(), ErrorCategory.RCG);
                    MessageSender.sendText(resultHandler, -1, errorMessage);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || "02".equals(responseTransBean.responseCode)) {
                MessageSender.sendText(resultHandler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) {
                MessageSender.sendText(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            } else {
                MessageSender.sendText(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException e) {
            // Socket errors post -2, shown as an operator timeout with the network error text.
            AppLog.error("Trading failed-2", e);
            MessageSender.send(resultHandler, -2);
        } catch (ItemIndexException e) {
            AppLog.error("Trading failed-2", e);
            // An index of 1 maps to -6 (the phone MAC error text); any other index maps to -7 (the
            // 8583 MAC error text).
            if (1 == e.index) {
                MessageSender.send(resultHandler, -6);
            } else {
                MessageSender.send(resultHandler, -7);
            }
        } catch (Exception e) {
            // Other exceptions, such as a NullPointerException from a missing response, still
            // reach the handler as a generic -1 error.
            AppLog.error("Trading failed-2", e);
            MessageSender.sendText(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // 24 and 25 are Android's volume key codes, consumed here with no action.
            case 25:
            case 24:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is refused while trading; afterwards it goes to UINavi with deviceKind set
                // to TOOL.
                if (tradingActive) {
                    CommonUtils.showTip(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, UINavi.class);
                    AppContext.deviceKind = ScreenType.TOOL;
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Its callbacks run on the main thread, where startTrading creates it, so they can set the
     * seconds text directly.
     */
    class RechargeCountdown extends CountDownTimer {

        public RechargeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondsText.setText("0");
            // Expiry while the worker is still running only shows 0; the timeout failure appears
            // only once tradingActive is false.
            if (tradingActive) {
                return;
            }
            if (countdown != null)
                countdown.cancel();
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 12,400 ms left shows as 12.
            long secondsLeft = millisUntilFinished / 1000;
            secondsText.setText(secondsLeft + "");
        }
    }

    @Override
    public void onClick(View v) {
        // swipe_continue releases the reader before opening MobileRechargeScreen. result_back goes
        // to UINavi with deviceKind TOOL, the same as the back key, and does not release the
        // reader.
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Swipe again
                startActivity(new Intent(this, MobileRechargeScreen.class));
                CommonUtils.releaseDevice(DeviceModel.ME30);
                finish();
                break;
            case R.id.result_back:
                // Back
                Intent intent = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Same steps as showFailure, with the recharge success text and success styling.
     */
    private void showSuccess() {
        tradingActive = false;

        if (countdown != null) {
            countdown.cancel();
        }

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Blocks its caller with Thread.sleep for up to about 20 seconds, so it has to run off the
     * main thread, as runTrading does.
     */
    @Override
    public String convert(String msg256) {
        // The reader replies asynchronously. A successful MAC is stored in mac; a failure is only
        // logged and leaves mac null.
        oldMac = null;
        mac = null;
        AppContext.newlandBtController.getMAC(msg256, new GetMACListener() {
            @Override
            public void result(String arg0, int arg1) {
                if (arg1 == 0) {
                    NLMRTrading.this.mac = arg0;
                    AppLog.debug("get mac:" + mac);
                } else {
                    AppLog.debug("计算mac失败:"
                            + AppContext.appRouter.getErrorMessageByCode(arg1,
                                    ErrorCategory.NL));
                }
            }
        });

        // Each uninterrupted 200 ms poll without a new MAC adds 200, and the loop ends when the
        // total exceeds 20000: 101 polls, about 20.2 seconds. A MAC delivered at 1,050 ms is seen
        // on the sixth poll, about 1,200 ms in.
        int realSleeped = 0;

        // poll until the device delivers a new MAC or the wait runs out
        do {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + mac + ",mac:" + oldMac);
                // A MAC for this call ends the wait. On timeout null is returned.
                if (mac != null && !mac.equals(oldMac)) {
                    oldMac = mac;
                    break;
                }
                realSleeped += 200;
            } catch (InterruptedException e1) {
            }
        } while (realSleeped <= 20000);

        AppLog.debug("generate mac: " + oldMac);
        return oldMac;
    }

}
