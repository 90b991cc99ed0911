/*
 * Runs one credit-card repayment request for the DL reader and shows its outcome on a single
 * screen. onCreate binds the views, then startTrading starts a 60 s countdown and a worker thread.
 * On that thread, sendTransaction builds an ISO 8583 message from values held in AppContext, sends
 * it through CreditCardPayBackHandler and posts a result code to handler. The handler runs on the
 * main thread, clears tradingInProgress and switches from the progress layout to the result layout
 * through showSuccess or showFailure; for an IC card, success also passes the kept response code
 * to AppContext.dynamicApi. The activity is handed to the message builder and parser as the
 * TextConverter, and its convert method blocks its caller while it polls for a MAC.
 */
package com.jalsafen.zyt.dl;

import android.annotation.SuppressLint;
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

import com.zaldalia.p27.lib.swiper.b;
import com.zaldalia.p27.lib.swiper.r;
import com.zaldalia.p27.lib.swiper.t;
import com.zaldalia.p27.lib.swiper.u;
import com.zaldalia.p27.lib.e.a_2;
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
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;

/**
 * The screen is single use: tradingInProgress starts true, and once a result is shown only the two
 * result buttons or the back key move on.
 */
public class DLCCPBTrading extends Activity implements View.OnClickListener, TextConverter {

    /**
     * Created only when the network check passes, so it stays null on the early failure path; both
     * result methods test for null before cancelling.
     */
    private CCPBCountdownTimer timer;
    private TextView countdownText;
    private TextView resultText;
    private RelativeLayout ingLayout, resultLayout;

    /**
     * Holds the MAC that convert() last returned and is never reset in this class, so each new MAC
     * must differ from it to be accepted.
     */
    private String lastMac = null;
    /**
     * Written by the dynamicApi callback inside convert() and polled by its wait loop.
     */
    private String pendingMac = null;

    /**
     * While set, onKeyDown refuses the back key and the timer's onFinish holds off its failure. It
     * starts true, and the handler and both result methods clear it.
     */
    private boolean tradingInProgress = true;
    /**
     * Set from the parsed reply before any result is posted, and read by sendOnlineData. That
     * method runs only after a parsed "00" reply, so on the shown path the value it sends is "00".
     */
    private String responseCode = "99";

    /**
     * Receives the codes that sendTransaction and sendOnlineData post: 0 for success, -1 and -101
     * for failure with text in msg.obj, -2 for a network error, and -6 and -7 for the two
     * ItemIndexException cases. Any other code still clears tradingInProgress and sets the
     * AppContext flags but changes no view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            tradingInProgress = false;

            // These three AppContext updates run for every code, failures included, before the
            // switch; deviceStatusBackup keeps a copy of the value sendTransaction sent as
            // additional data 48.
            AppContext.flagP = true;
            AppContext.deviceStatusBackup = AppContext.deviceStatusFlag;
            AppContext.flagQ2 = true;

            switch (msg.what) {
                case 0:
                    // Runs before showSuccess, so for an IC card the response code is handed on
                    // first; if that step reports an error, a -101 message then shows the failure
                    // text.
                    handleIcCardResult();
                    showSuccess();
                    break;
                case -1:
                    // A null obj becomes an empty string, so the failure template shows with no
                    // detail.
                    String error = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(error);
                    break;
                case -101:
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorMsg);
                    break;
                case -2:
                    // network failure msg
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -6:
                    // mac failure when encrypt
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -7:
                    // (mac failure when encrypt 8583 message )
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
            }
        }
    };

    /**
     * Must run before startTrading, whose no-network path writes to resultText and both layouts at
     * once.
     */
    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Writes a one-line summary of the request. The two keys, the card number, the store code,
     * track 2 and the PIN block appear only as ***.
     */
    private void logRequest(RequestTransBean requestTransBean) {
        /**
         * logger info
         */
        StringBuffer sb = new StringBuffer();
        // Besides the masked fields, the AppContext values handed to the IC-card setters in
        // sendTransaction are logged under their own labels: deviceTypeFlag as field55,
        // deviceReadyFlag as panSerial and deviceBindFlag as validity.
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode).append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***").append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNo).append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***").append(" .getStoreCode ***")
                .append(" .getTerminalCode " + AppContext.getTerminalCode()).append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.traceNo).append(" .amount " + AppContext.stateI)
                .append(" .field55 " + AppContext.deviceTypeFlag).append(" .panSerial " + AppContext.deviceReadyFlag)
                .append(" .validity " + AppContext.deviceBindFlag).append(" .pinBlock ***");
        AppLog.info("====================  transaction data -------> " + sb.toString());
    }

    /**
     * Without a network, no timer or thread is created and the failure shows at once; otherwise
     * the result arrives later through the handler.
     */
    private void startTrading() {
        if (CommonUtils.isNetworkAvailable(this)) {

            // 60 s limit with a tick each second. If it expires first, the screen keeps
            // waiting for the sending thread's own result.
            timer = new CCPBCountdownTimer(60000, 1000);
            timer.start();

            // The request runs off the main thread, since the send returns its reply directly and
            // the MAC wait in convert() sleeps; all view changes go back through handler.
            new Thread() {
                public void run() {
                    sendTransaction();
                }
            }.start();
        } else {
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Cancels the timer so onFinish cannot replace this result later, then swaps the progress
     * layout for the result layout. A null or empty msg still fills the template, with an empty
     * string as its detail.
     */
    private void showFailure(String msg) {
        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String message = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(msg) ? "" : msg);
        resultText.setText(message);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Send out 8583 message and handle response
     */
    private void sendTransaction() {

        // Fields depend on AppContext.deviceLinkFlag: "MAGNETIC_CARD" and "IC_CARD" each set an
        // entry mode and, when a PIN is present, the PIN and security control info; any other
        // value sets neither. The reply is judged twice, first by the transport response code and
        // then by the parsed ISO 8583 response code.
        try {
            UnionPayBean pmb = new UnionPayBean();
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                // When deviceIdFlag holds the all-F value, no PIN is set and entry mode "022" is
                // used; any other value is sent as the PIN with mode "021".
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    pmb.setPosEntryModeCode("022");
                } else {
                    pmb.setPosEntryModeCode("021");
                    pmb.setPin(AppContext.deviceIdFlag);
                    pmb.setSecurityControlInfo("1000000000000000"); // 安全控制附加信息
                }
            } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    pmb.setPosEntryModeCode("052");
                } else {
                    // With a PIN, IC cards also add PIN capture code "12". Expiry, card sequence
                    // number and IC data from AppContext are added whether or not a PIN was
                    // entered.
                    pmb.setPosEntryModeCode("051");
                    pmb.setPosPinCaptureCode("12");
                    pmb.setPin(AppContext.deviceIdFlag);
                    pmb.setSecurityControlInfo("1000000000000000"); // 安全控制附加信息
                }
                pmb.setDateExpiration(AppContext.deviceBindFlag);
                pmb.setCardSequenceNumber(AppContext.deviceReadyFlag);
                pmb.setICSystemRelated(AppContext.deviceTypeFlag);
                pmb.setNetMngInfoCode("000");
                pmb.setTerminalAbility("5");
                pmb.setCardConditionCode("0");
            }
            pmb.setAmount(AppContext.stateI);
            pmb.setSystemsTraceAuditNumber(AppContext.traceNo);
            pmb.setPosConditionCode("00");
            pmb.setTrack2(AppContext.deviceVersionFlag);
            pmb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            pmb.setCardAcceptorId(AppContext.getSecurityCode());
            pmb.setAdditionalData48(AppContext.deviceStatusFlag);
            pmb.setCurrencyCode("156");
            pmb.setProcessCode("003000");
            pmb.setMsgTypeCode("22");

            pmb.setBatchNo(AppContext.batchNo);

            // The source batch number is added only while AppContext.isBigBank is set.
            if (AppContext.isBigBank) {
                pmb.setSourceBatchNo(AppContext.idNo);
            }

            Iso8583Message message = new Iso8583Message();
            message.setUnionPay(pmb);
            message.setIsoData(TransType.CREDIT_CARD_PAY);

            // The activity is passed as the TextConverter, so any wait in convert() during the
            // build blocks only this worker thread, not the UI.
            byte[] data = MessageBuilder.buildMessage(message, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            // Session values for the transport layer; logRequest masks both keys when it writes
            // the summary.
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();

            logHex(data, 1);
            requestTransBean.setData(data);
            logRequest(requestTransBean);

            ResponseTransBean resTrans = new CreditCardPayBackHandler().send(requestTransBean);
            // Transport code "00" means a reply message came back and is parsed. "01" or "02"
            // gives the MAC error text, "08" restarts initialization, and "10" or any other code
            // gives the timeout text.
            if ("00".equals(resTrans.responseCode)) {

                logHex(resTrans.msg8583, 2);
                AppLog.info("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
                UnionPayBean pmbRes = Iso8583Parser.parse(resTrans.msg8583, this);

                // keep response code, it is sent to the card reader afterwards
                this.responseCode = pmbRes.getResponseCode();
                // A parsed "00" posts success. "A0" opens InitializationDL and finishes without a
                // handler message. Any other code is turned into text by appRouter.translateCode
                // under ErrorCategory.CCPB.
                if ("00".equals(pmbRes.getResponseCode())) {
                    MessageSender.sendMessage(handler, 0);
                } else if ("A0".equals(pmbRes.getResponseCode())) {
                    startActivity(new Intent(DLCCPBTrading.this, InitializationDL.class));
                    finish();
                } else {
                    String text = AppContext.appRouter.translateCode(pmbRes.getResponseCode(), ErrorCategory.CCPB);
                    MessageSender.sendMessage(handler, -1, text);
                }
            } else if ("01".equals(resTrans.responseCode) || "02".equals(resTrans.responseCode)) {
                MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac)); // mac

            } else if ("10".equals(resTrans.responseCode)) {
                MessageSender.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            } else if ("08".equals(resTrans.responseCode)) {
                // As with a parsed "A0", no handler message is sent on this path.
                startActivity(new Intent(DLCCPBTrading.this, InitializationDL.class));
                finish();
            } else {
                MessageSender.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException e) {
            // Socket errors map to -2, which the handler shows as the network timeout text.
            AppLog.error("Trading failed-2", e);
            MessageSender.sendMessage(handler, -2);
        } catch (ItemIndexException e) {
            AppLog.error("Trading failed-2", e);
            // Index 1 maps to -6, shown as the phone MAC text; any other index maps to -7, shown
            // as the 8583 MAC text.
            if (e != null && 1 == e.index) { // mac failure
                MessageSender.sendMessage(handler, -6);
            } else { // process failure
                MessageSender.sendMessage(handler, -7);
            }
        } catch (Exception e1) {
            // Any other exception posts -1 with the generic error_other_code text.
            AppLog.error("Trading failed-2", e1);
            MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * Only IC-card trades pass the response code on; magnetic cards go straight to the success
     * view.
     */
    private void handleIcCardResult() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendOnlineData();
        }
    }

    /**
     * Puts the kept responseCode into the request and hands it to AppContext.dynamicApi. The
     * success callback does nothing. An error callback posts -101 with the E58 code followed by
     * errorCode; for example, errorCode 3 yields the error_call_dev text, then "3", then
     * error_conform_order. An exception thrown by the call itself posts -101 with E59.
     */
    private void sendOnlineData() {

        try {
            t onlineRequest = new t();
            onlineRequest.a = responseCode;
            AppContext.dynamicApi.a(onlineRequest, new u() {
                @Override
                public void a(int errorCode, String errorMessage) {
                    MessageSender.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E58#") + errorCode
                            + getString(R.string.error_conform_order));
                }

                @Override
                public void a(r response) {
                }
            });

        } catch (Exception e) {
            MessageSender.sendMessage(handler, -101, //
                    getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
            AppLog.error("onlineDataProcess error:", e);
        }
    }

    /**
     * Like showFailure, it clears the flag and cancels the timer so onFinish cannot override the
     * result, then shows the success text on the success background.
     */
    private void showSuccess() {

        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Appends sixteen '0' characters before hexToBytes, so "A1B2" becomes "A1B20000000000000000",
     * then asks AppContext.dynamicApi for a MAC and polls for it. The first result that differs
     * from lastMac is stored there and returned. After a reader error, a toast is shown and the
     * poll runs to its limit, returning the earlier lastMac, or null on first use.
     */
    @Override
    public String convert(String macXORSource) {

        byte[] sources = CommonUtils.hexToBytes(macXORSource + "0000000000000000");
        AppContext.dynamicApi.a(sources, new b() {

            @Override
            public void a(byte[] mac) {
                pendingMac = a_2.b(mac);
            }

            @Override
            public void a(int errorCode, String errorMessage) {
                CommonUtils.showToast(DLCCPBTrading.this, getString(R.string.mac_err));
            }
        });

        /**
         * Keep sleeping until a new MAC differs from lastMac
         */
        AppLog.info("++++++++++++++++++ macXORSource  MFCCPBTrading  ------->  " + macXORSource + "  oldMac -----> " + pendingMac);
        // Up to 101 sleeps of 200 ms, about 20.2 s. An interrupted sleep skips i++, so
        // interruptions do not use up the limit.
        for (int i = 0; i <= 100; ) { // 20s
            try {
                Thread.sleep(200);
                // A MAC equal to the previous one is not seen as new, so the loop waits out its
                // limit and then returns lastMac, which holds that same value.
                if (pendingMac != null && !pendingMac.equals(lastMac)) {
                    lastMac = pendingMac;
                    break;
                }
                i++;

            } catch (InterruptedException e) {
                continue;
            }
        }

        return lastMac;
    }

    /**
     * Builds two-digit uppercase hex for each byte: -1 masks to 255 and gives "FF", while 10 gives
     * "a", which is padded to "0A". Type 1 is logged as the request length and any other type as
     * the response length; the hex text is returned, not logged.
     */
    @SuppressLint("DefaultLocale")
    public String logHex(byte[] data, int type) {

        String result = "";
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex.toUpperCase();
        }

        if (type == 1) {
            AppLog.info("====================  request 8583  data length : " + data.length);
        } else {
            AppLog.info("====================   response 8583  data length : " + data.length);
        }

        return result;
    }

    /**
     * Both buttons release the DL device and finish; continue opens CCPBInputAmount, and back
     * opens CCPBMain.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue: // continue
                Intent inputAmountActivity = new Intent(DLCCPBTrading.this, CCPBInputAmount.class);
                startActivity(inputAmountActivity);
                CommonUtils.releaseDevice(DeviceModel.DL);
                finish();
                break;
            case R.id.result_back: // back
                Intent ccpbActivity = new Intent(DLCCPBTrading.this, CCPBMain.class);
                startActivity(ccpbActivity);
                CommonUtils.releaseDevice(DeviceModel.DL);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Volume keys return true with no action, so they are consumed. Back is refused with a toast
     * while tradingInProgress is set; otherwise it sets deviceKind to TOOL and opens UINavi. Other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (tradingInProgress) {
                    CommonUtils.showToast(DLCCPBTrading.this, getString(R.string.trading));
                } else {
                    // return to main
                    Intent navigationActivity = new Intent(DLCCPBTrading.this, UINavi.class);
                    AppContext.deviceKind = ScreenType.TOOL;
                    startActivity(navigationActivity);
                    finish();
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    /**
     * Created and started on the main thread from onCreate, so its callbacks run there and can
     * update the views directly.
     */
    class CCPBCountdownTimer extends CountDownTimer {
        public CCPBCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // The last onTick usually comes with about a second left, so the display is set to 0
            // here. While the request is still out, its own result is shown when it arrives.
            countdownText.setText("0");
            if (tradingInProgress) {
                return;
            }

            // Reached only when no request is outstanding; it then shows the network timeout
            // failure.
            if (timer != null) {
                timer.cancel();
            }

            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division truncates, so 59,999 ms left shows 59 and 1,500 ms shows 1.
            long sec = millisUntilFinished / 1000;
            countdownText.setText(sec + "");
        }
    }
}
