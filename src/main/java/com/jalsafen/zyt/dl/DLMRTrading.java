/*
 * Runs one mobile recharge request for the DL reader and shows its outcome on a single screen.
 * startTrading checks the network and the DL device, then starts a 60 s countdown and a worker
 * thread running sendTransaction. That method builds an ISO 8583 message from AppContext values,
 * sends it through MobileRechargeHandler and posts a result code to handler. The main-thread
 * handler clears tradingInProgress and shows success or failure, which also cancels the timer. The
 * activity is passed to the message builder and parser as the TextConverter; its convert method
 * resets the MAC fields, asks AppContext.dynamicApi for a MAC and blocks its caller while it
 * polls.
 */
package com.jalsafen.zyt.dl;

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
import com.zaldalia.p27.lib.e.a_2;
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
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

public class DLMRTrading extends Activity implements View.OnClickListener, TextConverter {

    /**
     * Null until startTrading passes both checks; the result methods test for null before
     * cancelling.
     */
    private MRCountdownTimer timer;
    private TextView countdownText, resultText;
    private RelativeLayout ingLayout, resultLayout;

    /**
     * convert() clears this and pendingMac, then accepts the MAC the reader gives.
     */
    private String lastMac = null;
    /**
     * Set by the dynamicApi callback and polled by convert(). Because convert() clears it first,
     * the value logged before the loop is null unless the callback has already run.
     */
    private String pendingMac;

    /**
     * While set, onKeyDown refuses the back key and onFinish holds off its failure. It is cleared
     * by the handler, the result methods and an interrupted wait in convert().
     */
    private boolean tradingInProgress = true;

    /**
     * Codes are 0 for success, -1 and -101 for failure with text in msg.obj, -2 for a network
     * error, and -6 and -7 for ItemIndexException index 1 and any other index. Any code not listed
     * only clears the flag. Unlike the other codes, 0 is sent with handler.sendEmptyMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            tradingInProgress = false;

            switch (msg.what) {
                case 0:
                    showSuccess();
                    break;
                case -1:
                    String error = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(error);
                    break;
                case -2:
                    // network failure
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -6:
                    // mac failure when encrypt data
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -7:
                    // mac failure when encrypt 8583 message
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -101:
                    // A null obj becomes an empty string, so the failure template shows with no
                    // detail.
                    showFailure((String) (msg.obj == null ? "" : msg.obj));
                    break;

            }
        }
    };

    /**
     * Must run before startTrading, whose failure paths write to resultText and both layouts at
     * once.
     */
    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * Start transaction:
     */
    private void startTrading() {
        // 1: check network
        if (CommonUtils.isNetworkAvailable(this)) {
            // 2: check device
            if (CommonUtils.isDeviceReady(DeviceModel.DL)) {
                // 60 s limit with a tick each second. If it expires first, the screen keeps
                // waiting for the sending thread's own result.
                timer = new MRCountdownTimer(60000, 1000);
                timer.start();
                tradingInProgress = true;
                // Any exception that escapes sendTransaction posts -1 with the text ":E45".
                new Thread() {
                    public void run() {
                        try {
                            sendTransaction();
                        } catch (Exception e) {
                            MessageSender.sendMessage(handler, -1, ":E45");
                        }
                    }
                }.start();
            } else {
                // If the DL device is not ready, the failure shows at once, before any timer or
                // thread is made.
                tradingInProgress = false;
                showFailure(getString(R.string.device_out));
            }
        } else {
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Cancels the timer so onFinish cannot replace this result later, then swaps the progress
     * layout for the result layout and fills the cz_result_failed template; a null or empty msg
     * gives an empty detail.
     */
    private void showFailure(String msg) {

        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String message = getString(R.string.cz_result_failed, TextUtils.isEmpty(msg) ? "" : msg);
        resultText.setText(message);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Send out 8583 message and handle response
     */
    private void sendTransaction() {
        // Entry mode depends only on whether deviceIdFlag holds a PIN. The order id goes in as the
        // retrieval reference number and the recharge phone as additional data 48, and the message
        // is built as TransType.MOBILE_CHARGE.
        try {
            UnionPayBean pmb = new UnionPayBean();
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // no pwd
                pmb.setPosEntryModeCode("022");
            } else {
                pmb.setPosEntryModeCode("021"); // 服务点条,密码可以捕获，
                pmb.setPin(AppContext.deviceIdFlag); // 密码
                pmb.setSecurityControlInfo("2600000000000000"); // 安全控制附加信息
            }
            pmb.setAmount(AppContext.stateI);
            pmb.setSystemsTraceAuditNumber(AppContext.traceNo);
            pmb.setPosConditionCode("00");
            pmb.setTrack2(AppContext.deviceVersionFlag); // 磁条卡信息

            pmb.setRetrievalReferenceNumber(AppContext.orderId);
            pmb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            pmb.setCardAcceptorId(AppContext.getSecurityCode());
            pmb.setAdditionalData48(AppContext.rechargePhone);

            pmb.setCurrencyCode("156");
            pmb.setProcessCode("003000");
            pmb.setMsgTypeCode("22");

            pmb.setBatchNo(AppContext.batchNo);

            Iso8583Message pmsg = new Iso8583Message(); // new msg instance
            pmsg.setUnionPay(pmb);
            pmsg.setIsoData(TransType.MOBILE_CHARGE);

            // The build runs on the worker thread, so any wait in convert() blocks only this
            // thread, not the UI.
            byte[] data = MessageBuilder.buildMessage(pmsg, this);
            RequestTransBean requestTransBean = new RequestTransBean();

            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(data);
            ResponseTransBean resTrans = new MobileRechargeHandler().send(requestTransBean);
            // Transport code "00" means a reply message came back to parse. "01" or "02" gives the
            // MAC error text, "08" restarts initialization, and "10" or any other code gives the
            // timeout text.
            if ("00".equals(resTrans.responseCode)) {

                AppLog.info("++++++++++++++++++ MFMRTrading  ------->   PosMessageDecoder.decoding ");
                UnionPayBean pmbRes = Iso8583Parser.parse(resTrans.msg8583, this); // decoding

                // A parsed "00" is success. "A0" opens InitializationDL and finishes without a
                // handler message. Any other code is translated by appRouter under
                // ErrorCategory.RCG.
                if ("00".equals(pmbRes.responseCode)) {
                    handler.sendEmptyMessage(0);
                } else if ("A0".equals(pmbRes.getResponseCode())) {
                    startActivity(new Intent(DLMRTrading.this, InitializationDL.class));
                    finish();
                } else {
                    String text = AppContext.appRouter.translateCode(pmbRes.getResponseCode(), ErrorCategory.RCG);
                    MessageSender.sendMessage(handler, -1, text);
                }

            } else if ("01".equals(resTrans.responseCode) || "02".equals(resTrans.responseCode)) {
                MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));

            } else if ("10".equals(resTrans.responseCode)) {
                MessageSender.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            } else if ("08".equals(resTrans.responseCode)) {
                startActivity(new Intent(DLMRTrading.this, InitializationDL.class));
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
            // Index 1 gives -6, shown as the phone MAC text; any other index gives -7, shown as
            // the 8583 MAC text.
            if (1 == e.index) { // mac failure
                MessageSender.sendMessage(handler, -6);
            } else { // process failure
                MessageSender.sendMessage(handler, -7);
            }
        } catch (Exception e1) {
            // Any other exception posts -1 with error_other_code; the handler then clears the flag
            // and cancels the timer.
            AppLog.error("Trading failed-2", e1);
            MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * Display swiping success information.
     */
    private void showSuccess() {

        // Clears the flag and cancels the timer so a later onFinish cannot replace this result.
        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Appends sixteen '0' characters before hexToBytes, so "A1B2" becomes "A1B20000000000000000".
     * Because both MAC fields are reset first, any non-null value the callback delivers counts as
     * new, even one equal to the previous call's MAC.
     */
    @Override
    public String convert(String macXORSource) {
        byte[] sources = CommonUtils.hexToBytes(macXORSource + "0000000000000000");
        lastMac = null;
        pendingMac = null;
        AppContext.dynamicApi.a(sources, new b() {

            @Override
            public void a(byte[] mac) {
                String newMac = a_2.b(mac);
                pendingMac = newMac;

            }

            // Reader errors are ignored. convert() then waits out its limit and returns null.
            @Override
            public void a(int errorCode, String errorMessage) {
            }
        });

        /**
         * Keep sleeping until a new MAC differs from lastMac
         */
        AppLog.info("++++++++++++++++++ macXORSource MFMRTrading ------->  " + macXORSource + "  oldMac -----> " + pendingMac);
        // Polls every 200 ms for up to 101 rounds, about 20.2 s. If no MAC arrives, null is
        // returned.
        for (int i = 0; i <= 100; ) { // 20s
            try {
                // The sleep comes before each check, so even a MAC delivered at once is seen only
                // after 200 ms.
                Thread.sleep(200);
                if (pendingMac != null && !pendingMac.equals(lastMac)) {
                    lastMac = pendingMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // An interrupted sleep clears tradingInProgress, which frees the back key and lets
                // onFinish show the timeout failure. It also skips i++, so interruptions do not
                // use up the limit.
                tradingInProgress = false;
                continue;
            }
        }

        return lastMac;
    }

    /**
     * Continue releases the DL device and opens MobileRechargeScreen. Back sets deviceKind to TOOL
     * and opens UINavi, the same target the back key uses once trading is over.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue: // continue
                Intent intent = new Intent(DLMRTrading.this, MobileRechargeScreen.class);
                startActivity(intent);
                CommonUtils.releaseDevice(DeviceModel.DL);
                finish();
                break;
            case R.id.result_back: // back
                // return to main
                Intent navigationActivity = new Intent(DLMRTrading.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(navigationActivity);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);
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
     * while trading; otherwise it opens UINavi. Other keys get the default handling.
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
                    CommonUtils.showToast(DLMRTrading.this, getString(R.string.trading));
                } else {
                    // return to main
                    Intent navigationActivity = new Intent(DLMRTrading.this, UINavi.class);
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
    class MRCountdownTimer extends CountDownTimer {
        public MRCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * when time out trading failure, unless the request is still out
         */
        @Override
        public void onFinish() {

            // The last onTick usually comes with about a second left, so the display is set to 0
            // here. While the request is still out, its own result is shown when it arrives.
            countdownText.setText("0");
            if (tradingInProgress) {
                return;
            }

            // Reached only when no request is outstanding, for example after an interrupted MAC
            // wait.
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
