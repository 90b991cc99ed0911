/*
 * Runs one credit card payback transaction and shows its outcome on this screen. onCreate builds
 * the views and, when the network is up, starts a 60-second countdown and a worker thread. The
 * worker fills a UnionPayBean from card and session data in AppContext, builds an ISO 8583
 * message, sends it through CreditCardPayBackHandler and posts an integer outcome code to
 * resultHandler. The handler runs on the main thread, updates shared AppContext flags, ends the IC
 * card session for IC card links and switches to the failure or success layout. convert gets MACs
 * from the card reader by blocking until the reader's callback answers, and tradingActive keeps
 * the back key blocked until an outcome is shown.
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

import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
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
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * Implements TextConverter so the activity itself can be handed to MessageBuilder.buildMessage and
 * Iso8583Parser.parse, with convert supplying a MAC from the card reader.
 */
public class NLCCPBTrading extends Activity implements OnClickListener, TextConverter {

    // status layouts
    private RelativeLayout ingLayout, resultLayout;
    // count down
    private TextView secondsText, resultText;
    /**
     * Created only when startTrading finds a network and null otherwise, which is why showFailure
     * and showSuccess check it before cancelling.
     */
    private TradeCountdown countdown;

    /**
     * mac is written by the reader's MAC callback and oldMac holds what convert returns. convert
     * resets both to null at its start, so a MAC from an earlier call is not returned.
     */
    private String oldMac = null;
    private String mac = null;

    /**
     * Starts true and is set false by any handled message, a failed start, showFailure or
     * showSuccess. While it is true, the back key only shows a tip and the countdown's expiry only
     * sets the seconds text.
     */
    private boolean tradingActive = true;

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * change views. Codes: 0 success; -1 and -101 carry their text in msg.obj; -2 network timeout;
     * -6 and -7 MAC errors raised as ItemIndexException.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // These shared AppContext writes happen for every message code, including codes that
            // no case matches: flagP and flagQ2 become true and deviceStatusFlag is copied into
            // deviceStatusBackup.
            tradingActive = false;
            AppContext.flagP = true;
            AppContext.deviceStatusBackup = AppContext.deviceStatusFlag;
            AppContext.flagQ2 = true;
            switch (msg.what) {
                case -6:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    endCardIfNeeded();
                    break;
                case -7:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    endCardIfNeeded();
                    break;
                case -2:
                    showFailure(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    endCardIfNeeded();
                    break;
                // -101 is posted only by endPbocAsync's failure path, so this case does not end
                // the card again. Doing so would start another endPBOC attempt that could post
                // -101 once more.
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
                    endCardIfNeeded();
                    break;
                // The IC card session is ended before the success layout appears; for other links
                // endCardIfNeeded does nothing.
                case 0:
                    endCardIfNeeded();
                    showSuccess();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        resultHandler = null;
        super.onDestroy();
    }

    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        secondsText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Without a network, nothing is sent and the failure layout shows at once, with no countdown
     * or worker thread. With a network, the countdown ticks once per second for 60 seconds while
     * runTrading runs off the main thread, because it blocks on the network and on convert.
     */
    private void startTrading() {
        if (CommonUtils.isNetworkAvailable(this)) {
            // countdown for trading
            countdown = new TradeCountdown(60 * 1000, 1000);
            countdown.start();
            new Thread() {
                @Override
                public void run() {
                    runTrading();
                }
            }.start();
        } else {
            tradingActive = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Called only from main-thread paths (the handler, startTrading and the countdown), since it
     * changes views. Cancelling the countdown freezes the seconds text and keeps onFinish from
     * firing later.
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
        String textHint = getString(R.string.ccpb_pay_result_failed,
                TextUtils.isEmpty(detail) ? "" : detail);
        resultText.setText(textHint);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Worker thread body. Every path posts one outcome to resultHandler; a handler response code
     * other than "00", "01", "02" or "10" gets the same text as "10".
     */
    private void runTrading() {
        try {
            // When deviceIdFlag equals the sixteen-F string, only an entry mode code is set.
            // Otherwise deviceIdFlag is sent as the PIN, together with security control info and a
            // different entry mode code. A link flag that is neither MAGNETIC_CARD nor IC_CARD
            // leaves all of these unset.
            UnionPayBean gupBean = new UnionPayBean();
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    gupBean.setPosEntryModeCode("022");
                } else {
                    gupBean.setPosEntryModeCode("021");
                    gupBean.setPin(AppContext.deviceIdFlag);
                    gupBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    gupBean.setPosEntryModeCode("052");
                } else {
                    gupBean.setPosEntryModeCode("051");
                    gupBean.setPosPinCaptureCode("12");
                    gupBean.setPin(AppContext.deviceIdFlag);
                    gupBean.setSecurityControlInfo("1000000000000000");
                }

                // IC cards also carry the expiry date, card sequence number and IC data taken from
                // AppContext, plus fixed network, terminal ability and card condition codes.
                gupBean.setDateExpiration(AppContext.deviceBindFlag);
                gupBean.setCardSequenceNumber(AppContext.deviceReadyFlag);// 卡片序列号
                gupBean.setICSystemRelated(AppContext.deviceTypeFlag);
                gupBean.setNetMngInfoCode("000");
                gupBean.setTerminalAbility("5");
                gupBean.setCardConditionCode("0");
            }

            // These fields are set for every link type. Amount, trace and batch numbers, track 2
            // and field 48 all come from shared AppContext state.
            gupBean.setAmount(AppContext.stateI);
            gupBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            gupBean.setPosConditionCode("00");
            gupBean.setTrack2(AppContext.deviceVersionFlag);
            gupBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            gupBean.setCardAcceptorId(AppContext.getSecurityCode());
            gupBean.setAdditionalData48(AppContext.deviceStatusFlag);
            gupBean.setCurrencyCode("156");
            gupBean.setProcessCode("003000");
            gupBean.setMsgTypeCode("22");
            gupBean.setBatchNo(AppContext.batchNo);
            // Source batch number is only sent when isBigBank is set.
            if (AppContext.isBigBank) {
                gupBean.setSourceBatchNo(AppContext.idNo);
            }
            Iso8583Message iso8583Message = new Iso8583Message();
            iso8583Message.setUnionPay(gupBean);
            iso8583Message.setIsoData(TransType.CREDIT_CARD_PAY);

            // build the 8583 message to send
            byte[] sendData = MessageBuilder.buildMessage(iso8583Message, this);

            // An exception thrown while building here or sending below skips straight to the
            // catches at the end of this method.
            AppLog.debug("sendData length:" + sendData.length);
            RequestTransBean requestTransBean = new RequestTransBean();

            // Alongside the raw 8583 bytes, the request carries the device uid and the login key,
            // MAC key and operator code held in AppContext.
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(sendData);

            AppLog.debug("ccpb trading send..");
            ResponseTransBean responseTransBean = new CreditCardPayBackHandler()
                    .send(requestTransBean);

            // The result has two levels. responseCode is the handler's own status, and only when
            // it is "00" is msg8583 parsed to read the 8583 response code. For example, a handler
            // status of "00" with an 8583 code of "51" ends with the text that appRouter maps for
            // "51" under ErrorCategory.CCPB.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean rgError = Iso8583Parser.parse(
                        responseTransBean.msg8583, this);
                if ("00".equals(rgError.getResponseCode())) {
                    // ok
                    MessageSender.send(resultHandler, 0);
                } else {
                    String errorMessage = AppContext.appRouter
                            .getErrorMessage(rgError.getResponseCode(), ErrorCategory.CCPB);
                    MessageSender.sendText(resultHandler, -1,
                            errorMessage);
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
            // Socket errors post -2, which the handler shows as an operator timeout with the
            // network error text.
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
            // Any other exception, including a NullPointerException from a missing response or
            // parse result, ends as a generic -1 error, so unexpected failures still reach the
            // handler.
            AppLog.error("Trading failed-2", e);
            MessageSender.sendText(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 24 and 25 are Android's volume up and volume down key codes. They are consumed with no
        // action, so the volume keys do nothing on this screen.
        boolean handled = true;
        switch (keyCode) {
            case 25:
            case 24:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Leaving is refused while the transaction runs. Afterwards, back returns to
                // UINavi with deviceKind set to TOOL and closes this screen.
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
     * Drives the seconds display. Its callbacks run on the main thread because startTrading
     * creates it there.
     */
    class TradeCountdown extends CountDownTimer {

        public TradeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondsText.setText("0");
            // While the worker is still running, expiry only shows 0 and the screen keeps waiting
            // for the outcome. The timeout failure is shown only if tradingActive is already
            // false.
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
            // Integer division truncates, so 59,950 ms left shows as 59.
            long secondsLeft = millisUntilFinished / 1000;
            secondsText.setText(secondsLeft + "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons release the DeviceModel.ME30 reader and finish this screen.
            // swipe_continue starts a new amount entry; result_back returns to CCPBMain.
            case R.id.swipe_continue:
                // Swipe again
                startActivity(new Intent(this, CCPBInputAmount.class));
                CommonUtils.releaseDevice(DeviceModel.ME30);
                finish();
                break;
            case R.id.result_back:
                // Back
                startActivity(new Intent(this, CCPBMain.class));
                CommonUtils.releaseDevice(DeviceModel.ME30);
                finish();
                break;
        }
    }

    /**
     * Only IC card links end a session on the reader; magnetic and other links skip it.
     */
    private void endCardIfNeeded() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            endPbocAsync();
        }
    }

    /**
     * endPBOC runs on its own thread and its result is only logged. If the call throws, -101 is
     * posted with the device error text, a fixed ":D61" argument and the order confirmation text,
     * and this replaces the result already shown.
     */
    private void endPbocAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.newlandBtController
                            .endPBOC(new EndPBOCListener() {

                                @Override
                                public void result(int arg0) {
                                    if (arg0 == 0) {
                                        AppLog.debug("ccpbtrading, endPBOC succ");
                                    } else {
                                        AppLog.debug("ccpbtrading, endPBOC fail");
                                    }
                                }
                            });
                } catch (Exception e) {
                    MessageSender
                            .sendText(resultHandler,
                                    -101,
                                    getString(R.string.error_call_dev,
                                            ":D61")
                                            + getString(R.string.error_conform_order));
                    AppLog.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * Matches showFailure but uses the success text and styling; like showFailure, it runs only on
     * the main thread.
     */
    private void showSuccess() {
        tradingActive = false;

        if (countdown != null) {
            countdown.cancel();
        }

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Polls with Thread.sleep and can block its caller for about 20 seconds, so it has to run off
     * the main thread, as runTrading does.
     */
    @Override
    public String convert(String msg256) {
        // The reader answers asynchronously. A successful MAC is stored in mac; a failure is only
        // logged and leaves mac null.
        oldMac = null;
        mac = null;
        AppContext.newlandBtController.getMAC(msg256, new GetMACListener() {
            @Override
            public void result(String arg0, int arg1) {
                if (arg1 == 0) {
                    NLCCPBTrading.this.mac = arg0;
                    AppLog.debug("get mac:" + mac);
                } else {
                    AppLog.debug("计算mac失败:"
                            + AppContext.appRouter.getErrorMessageByCode(arg1,
                                    ErrorCategory.NL));
                }
            }
        });

        // Each uninterrupted 200 ms poll that finds no new MAC adds 200, and the loop exits once
        // the total passes 20000: after 101 polls, about 20.2 seconds. A MAC that arrives after
        // 650 ms is picked up on the fourth poll, about 800 ms in.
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
