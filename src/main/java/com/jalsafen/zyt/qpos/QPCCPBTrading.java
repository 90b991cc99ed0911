/*
 * Runs one credit-card repayment trade as soon as the screen is created: it checks the network,
 * starts a 60 s countdown, and on a worker thread builds a bank message from card and session
 * values held in AppContext, sends it and parses the reply. Each outcome is posted as a numeric
 * code to resultHandler, which on the UI thread swaps the in-progress layout for the result layout
 * and, for IC cards, sends the reply's response code back to the card device. The shared flag
 * tradingInProgress decides whether Back may leave the screen and whether the countdown's end
 * shows a timeout. MAC values come from the card device: convert() hands data to it and polls
 * until the listener registered in onResume stores the device's answer.
 */
package com.jalsafen.zyt.qpos;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 信用卡还款交易处理类
 */

public class QPCCPBTrading extends Activity implements View.OnClickListener,
        TextConverter {
    /**
     * 交易进行中布局
     */
    private RelativeLayout payingLayout;
    // 交易结果页面
    private RelativeLayout resultLayout;
    // 剩余时间
    private TextView countdownText;
    // 交易结果显示文本控件
    private TextView resultText;
    /**
     * miniPos 最后一次的mac
     */
    private String lastMac = null;
    /**
     * Last value received in PosListener.e(String). convert() clears it and waits for the
     * device to set it.
     */
    private String tradeDate = null;
    /**
     * 交易倒计时器
     */
    private TradeCountDown countDownTimer;
    /**
     * Starts true so Back is blocked from the first frame; showFailure, showSuccess, resultHandler
     * and an interrupted wait in convert clear it, and onKeyDown and the countdown's onFinish read
     * it.
     */
    private boolean tradingInProgress = true;
    /**
     * Registered with the device API in onResume; its e(String) callback feeds tradeDate, the
     * value convert() polls for.
     */
    private com.dspread.xpos.a_2.j posListener = new PosListener();

    /**
     * Must run after setContentView; both buttons route to onClick, which leaves either for a new
     * amount entry or for the repayment main screen.
     */
    private void initViews() {
        payingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startTrade() {
        if (CommonUtils.isNetworkAvailable(this)) {
            // The timer starts before the request thread, so the 60 s limit covers the whole
            // network round trip. When it expires the screen keeps waiting for the trade's own
            // result.
            countDownTimer = new TradeCountDown(60000, 1000);// 60000ms,
            countDownTimer.start();
            // The request and all reply handling run on this worker thread; results reach the UI
            // only through resultHandler messages, never by touching views here.
            new Thread() {
                @Override
                public void run() {
                    sendTradeRequest();
                }
            }.start();
        } else {
            // No timer was created on this path, which is why showFailure checks countDownTimer
            // for null.
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Called on the UI thread from resultHandler and the countdown; it re-enables Back, stops the
     * countdown and shows the failed text, with a null or empty msg formatted in as "".
     */
    private void showFailure(String msg) {
        tradingInProgress = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        payingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String result = getString(R.string.ccpb_pay_result_failed,
                TextUtils.isEmpty(msg) ? "" : msg);
        resultText.setText(result);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Starts as "99" and is replaced by the parsed reply's code only when the link-level result is
     * "00"; sendIcOnlineData reads its first two characters, so a shorter value fails there and is
     * reported as a device error.
     */
    private String responseCode = "99";

    /**
     * Maps every outcome to a resultHandler code: 0 success, -1 with a text, -2 socket failure, -6
     * and -7 item index failures. Link code "08" and parsed code "A0" instead open
     * QPInitializationQpos and finish without posting any result.
     */
    private void sendTradeRequest() {
        try {
            UnionPayBean transInfo = new UnionPayBean();// 设置报文内容bean
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                // The all-F value gives entry mode "022" with no PIN field; any other value is
                // sent as the PIN with mode "021" and security control info.
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    transInfo.setPosEntryModeCode("022");
                } else {
                    transInfo.setPosEntryModeCode("021");
                    transInfo.setPin(AppContext.deviceIdFlag);
                    transInfo.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    transInfo.setPosEntryModeCode("052");
                } else {
                    transInfo.setPosEntryModeCode("051");
                    transInfo.setPosPinCaptureCode("12");
                    transInfo.setPin(AppContext.deviceIdFlag);
                    transInfo.setSecurityControlInfo("1000000000000000");
                }
                transInfo.setDateExpiration(AppContext.deviceBindFlag);
                transInfo.setCardSequenceNumber(AppContext.deviceReadyFlag);
                transInfo.setICSystemRelated(AppContext.deviceTypeFlag);
                transInfo.setNetMngInfoCode("000");
                transInfo.setTerminalAbility("5");
                transInfo.setCardConditionCode("0");
            }
            transInfo.setAmount(AppContext.tradeAmount);
            transInfo.setSystemsTraceAuditNumber(AppContext.traceNo);
            transInfo.setPosConditionCode("00");
            transInfo.setTrack2(AppContext.deviceVersionFlag);
            transInfo.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            transInfo.setCardAcceptorId(AppContext.getSecurityCode());
            transInfo.setAdditionalData48(AppContext.deviceStatusFlag);
            transInfo.setCurrencyCode("156");
            transInfo.setProcessCode("003000");// 交易类型 设置
            transInfo.setMsgTypeCode("22");
            transInfo.setBatchNo(AppContext.batchNo);
            // The source batch number is sent only for the isBigBank case.
            if (AppContext.isBigBank) {
                transInfo.setSourceBatchNo(AppContext.idNo);
            }
            Iso8583Message iso8583Msg = new Iso8583Message();
            iso8583Msg.setUnionPay(transInfo);
            iso8583Msg.setIsoData(TransType.CREDIT_CARD_PAY);
            // Passing this as the TextConverter lets the builder reach convert(), which can hold
            // this thread for about 20 s while the device answers.
            byte[] sendData = MessageBuilder.buildMessage(iso8583Msg, this);// 构建报文
            AppLog.log("sendData length:" + sendData.length);
            RequestTransBean requestTrans = new RequestTransBean();// 链路请求MODEbean
            requestTrans.field5 = AppContext.getTfjDeviceUid();
            requestTrans.loginKey = AppContext.getLkValue();
            requestTrans.macKey = AppContext.getMkValue();
            requestTrans.operatorCode = AppContext.getOcValue();
            requestTrans.setData(sendData);// 封装交易8583信息到bean
            AppLog.log("ccpb trading send..");
            CreditCardPayBackHandler handler = new CreditCardPayBackHandler();
            ResponseTransBean responseTrans = handler.send(requestTrans);// 提交交易
            // Two levels of codes: responseTrans.responseCode is the link result, while the parsed
            // bean holds the trade result; only link "00" leads to parsing.
            if ("00".equals(responseTrans.responseCode)) {// 分析提交交易返回结果
                UnionPayBean resultBean = Iso8583Parser.parse(
                        responseTrans.msg8583, this);// 解析交易结果
                this.responseCode = resultBean.getResponseCode();
                if ("00".equals(resultBean.getResponseCode())) {
                    MessageSender.sendMessage(resultHandler, 0);
                } else {
                    if ("A0".equals(resultBean.getResponseCode())) {
                        Intent intent = new Intent(this,
                                QPInitializationQpos.class);
                        startActivity(intent);
                        finish();
                    } else {
                        String responseMsg = AppContext.appRouter.getErrorMessage(
                                resultBean.getResponseCode(),
                                ErrorCategory.CCPB);
                        MessageSender.sendMessage(resultHandler, -1, responseMsg);
                    }
                }
            } else if ("01".equals(responseTrans.responseCode)
                    || "02".equals(responseTrans.responseCode)) {
                MessageSender.sendMessage(resultHandler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTrans.responseCode)) {
                MessageSender.sendMessage(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            } else if ("08".equals(responseTrans.responseCode)) {
                Intent intent = new Intent(this, QPInitializationQpos.class);
                startActivity(intent);
                finish();
            } else {
                MessageSender.sendMessage(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException ex) {
            MessageSender.sendMessage(resultHandler, -2);
        } catch (ItemIndexException ex) {
            // Index 1 gives -6, shown with the phone MAC text; any other index gives -7, shown
            // with the 8583 MAC text.
            if (1 == ex.index) {
                MessageSender.sendMessage(resultHandler, -6);
            } else {
                MessageSender.sendMessage(resultHandler, -7);
            }
        } catch (Exception ex) {
            MessageSender.sendMessage(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Only IC card trades send the reply back to the device; magnetic-stripe trades skip it.
     */
    private void handleIcCardEnd() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendIcOnlineData();
        }
    }

    private void sendIcOnlineData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    com.landicorp.a.a.a.a.c cardData = new com.landicorp.a.a.a.a.c();
                    AppLog.log("ccpbtrading, onlineData:" + cardData);
                    // Each response-code character is written as two hex digits of its char value,
                    // so "00" gives "8A023030" and "05" gives "8A023035".
                    AppContext.xposApi.d("8A02" + String.format("%02X%02X",
                            (int) responseCode.charAt(0), (int) responseCode.charAt(1)));
                } catch (Exception e) {
                    // Any failure in this send, including a response code shorter than two
                    // characters, is posted as -101, which resultHandler handles without calling
                    // handleIcCardEnd again.
                    MessageSender
                            .sendMessage(
                                    resultHandler,
                                    -101,
                                    getString(R.string.error_call_dev, ":E59#")
                                            + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * Mirrors showFailure: clears the busy flag and cancels the timer before swapping layouts, so
     * the countdown cannot replace this screen.
     */
    private void showSuccess() {
        tradingInProgress = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        payingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText
                .setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Ticks once a second on the main thread to update countdownText; its finish path shows a
     * failure only when no trade is marked as running.
     */
    class TradeCountDown extends CountDownTimer {// 60000ms, 1000

        public TradeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownText.setText("0");
            // The timeout failure below appears only once tradingInProgress has been cleared
            // without the timer being cancelled, as by an interrupted wait in convert.
            if (tradingInProgress) {
                return;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division keeps whole seconds, so 59,999 ms left shows 59.
            long millisLeft = millisUntilFinished / 1000;
            countdownText.setText("" + millisLeft);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        initViews();
        // The trade starts as soon as the views exist; the device listener is registered later, in
        // onResume.
        startTrade();
    }

    @Override
    protected void onDestroy() {
        // After this, posts from the worker threads pass null to MessageSender.sendMessage.
        resultHandler = null;
        super.onDestroy();
    }

    @Override
    public String convert(String originalMac) {
        byte[] data = CommonUtils.hexToBytes(originalMac);
        AppLog.log("generateMacWithPos: " + HexUtil.bytesToHex(data));
        byte[] ecbData = HexUtil.calculateMac(data);
        AppLog.log("ecb: " + HexUtil.bytesToHex(ecbData));
        lastMac = null;
        tradeDate = null;
        AppContext.xposApi.a(HexUtil.bytesToHex(ecbData), 5);
        // 等待设备回调返回新的mac，中断时不计次数
        int i = 0;
        // Polls every 200 ms for at most 101 counted rounds, about 20.2 s. The wait ends only when
        // tradeDate, written by PosListener.e(String), is set for this call. If nothing arrives
        // in time, null is returned.
        // Because of the sleep this must not run on the UI thread; here the message builder calls
        // it from the trade thread.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.log("sleep oldMac" + tradeDate + ",mac:" + lastMac);
                // lastMac stays null until the loop breaks, so any non-null tradeDate ends the
                // wait; the returned value is the device's answer, not ecbData.
                if (tradeDate != null && !tradeDate.equals(lastMac)) {
                    lastMac = tradeDate;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // Clearing the flag lets Back leave the screen and the countdown's end show a
                // timeout, while the loop keeps polling.
                tradingInProgress = false;
            }
        }
        AppLog.log("generate mac: " + lastMac);
        return lastMac;
    }

    /**
     * Only some callbacks act: a(ArrayList), b(), c(), d() and h() answer the device with fixed
     * values, the amount or the time; b(String) and c(String) report unusable data; e(String)
     * stores the value convert() waits for; a(), a(e) and a(i) only log.
     */
    class PosListener implements com.dspread.xpos.a_2.j {
        @Override
        public void a(ArrayList<String> data) {
            // Every list is answered with xposApi.e(0), whatever it contains.
            AppContext.xposApi.e(0);
        }

        @Override
        public void a(byte[] data) {

        }

        @Override
        public void a(String data) {

        }

        @Override
        public void b(String data) {
            // A null result from hexToBytes is posted as device error E531 with code -101; a
            // non-null result is not used further.
            byte[] data_uk = HexUtil.hexToBytes(data);
            if (data_uk == null) {
                MessageSender.sendMessage(resultHandler, -101,
                        getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
            }
        }

        @Override
        public void c(String data) {
            // Same check and error text as b(String).
            byte[] data_uk = HexUtil.hexToBytes(data);
            if (data_uk == null) {
                MessageSender.sendMessage(resultHandler, -101,
                        getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
            }
        }

        @Override
        public void d(String data) {

        }

        @Override
        public void e(String data) {
            // The converted result is discarded; only the raw data is used below.
            HexUtil.bytesToHex(
                    HexUtil.bytesToHexAscii(HexUtil.hexToBytes(data)));
            // Keeps the first eight characters; a shorter value makes substring throw, leaving
            // tradeDate unchanged so convert() keeps waiting.
            tradeDate = data.substring(0, 8);
        }

        @Override
        public void f(String data) {

        }

        @Override
        public void g(String data) {

        }

        @Override
        public void h(String data) {

        }

        @Override
        public void a() {

            AppLog.log("onRequestWaitingUser");
        }

        @Override
        public void b() {
            // Leading zeros are stripped, so "000000012345" becomes "12345" and an all-zero amount
            // becomes ""; "156" is the same currency code the request sends.
            String totalFee = AppContext.tradeAmount.replaceAll("^(0+)", "");
            AppContext.xposApi.a(totalFee, "", "156", com.dspread.xpos.a_2.l.GOODS);
            AppLog.log(totalFee + "多少钱，多少钱！");
        }

        @Override
        public void c() {
            AppContext.xposApi.f(true);
        }

        @Override
        public void d() {
            // 系统时间yyyyMMddHHmmss
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(java.util.Calendar.getInstance().getTime());
            // Sends the current local time as a 14-digit string in the format above.
            AppContext.xposApi.e(timestamp);
        }

        @Override
        public void e() {

        }

        @Override
        public void f() {

        }

        @Override
        public void g() {

        }
        @Override
        public void h() {
            AppContext.xposApi.f("000000");
        }
        @Override
        public void i() {

        }
        @Override
        public void j() {

        }
        @Override
        public void k() {

        }


        @Override
        public void l() {

        }

        @Override
        public void a(com.dspread.xpos.a_2.e display) {

            AppLog.log("onRequestDisplay: " + display);
        }

        @Override
        public void a(com.dspread.xpos.a_2.g result, Hashtable<String, String> decodeData) {

        }


        @Override
        public void a(com.dspread.xpos.a_2.i error) {

            AppLog.log("onError: " + error);
        }

        @Override
        public void a(com.dspread.xpos.a_2.k state) {

        }

        @Override
        public void a(com.dspread.xpos.a_2.m state) {

        }


        @Override
        public void b(com.dspread.xpos.a_2.m state) {

        }

        @Override
        public void b(boolean flag) {

        }

        @Override
        public void e(boolean flag) {

        }

        @Override
        public void f(boolean flag) {

        }

        @Override
        public void a(boolean flag, String data) {

        }

        @Override
        public void b(boolean flag, String data) {

        }

        @Override
        public void c(boolean flag, String data) {

        }

        @Override
        public void a(int code, String first, String second) {

        }

        @Override
        public void a(boolean flag, String first, String second, int value) {

        }

        @Override
        public void b(boolean flag, String first, String second, int value) {

        }

        @Override
        public void g(boolean flag) {

        }

        @Override
        public void a(boolean flag, String data, int value) {

        }

        @Override
        public void b(boolean flag, String data, int value) {

        }

        @Override
        public void a(boolean flag, Hashtable<String, String> decodeData) {

        }

        @Override
        public void b(boolean flag, Hashtable<String, Object> cardInfo) {

        }

        @Override
        public void a(LinkedHashMap<Integer, String> cardInfo) {

        }

        @Override
        public void c(Hashtable<String, String> cardInfo) {

        }

        @Override
        public void a(boolean flag) {

        }

        @Override
        public void b(Hashtable<String, String> cardInfo) {

        }

        @Override
        public void d(boolean flag) {

        }

        @Override
        public void d(Hashtable<String, String> cardInfo) {

        }

        @Override
        public void c(boolean flag) {

        }

        @Override
        public void a(Hashtable<String, String> result) {

        }

        @Override
        public void a(HashMap<String, String> qposIdHashMap) {

        }
    }


    /**
     * Built with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread. Every message first marks the trade finished in AppContext and copies
     * deviceStatusFlag to lastDeviceStatusFlag before choosing a screen.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            tradingInProgress = false;
            AppContext.tradeFinished = true;
            AppContext.lastDeviceStatusFlag = AppContext.deviceStatusFlag;
            AppContext.refreshRequired = true;
            switch (message.what) {
                case 0:
                    // On success the device is told before the result shows; on failures below the
                    // result shows first, but the device gets the code either way.
                    handleIcCardEnd();
                    showSuccess();
                    break;
                case -1:
                    // A null obj is shown as an empty reason.
                    showFailure((String) (message.obj == null ? "" : message.obj));
                    handleIcCardEnd();
                    break;
                case -2:
                    showFailure(getString(
                            R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    handleIcCardEnd();
                    break;
                case -6:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    handleIcCardEnd();
                    break;
                case -7:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    handleIcCardEnd();
                    break;
                // Device errors skip handleIcCardEnd, so a failing send in sendIcOnlineData does
                // not start another send.
                case -101:
                    String msg;
                    if (message.obj == null) {
                        msg = "";
                    } else {
                        msg = (String) message.obj;
                    }
                    showFailure(msg);
                    break;
                // Unknown codes still clear the flags above but leave the layout as is and the
                // countdown running.
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Both buttons record the same M35 event and finish this screen, so Back cannot return to
        // a finished trade.
        switch (view.getId()) {
            case R.id.swipe_continue: {
                startActivity(new Intent(this, CCPBInputAmount.class));
                CommonUtils.recordEvent(DeviceModel.M35);
                finish();
                break;
            }
            case R.id.result_back: {
                startActivity(new Intent(this, CCPBMain.class));
                CommonUtils.recordEvent(DeviceModel.M35);
                finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Volume keys (24, 25) are consumed by returning true; Back (4) is refused with a message
        // while a trade runs, and otherwise opens UINavi with deviceKind set to TOOL.
        if (keyCode == 25 || keyCode == 24) {
            // 音量键不处理
        } else if (4 == keyCode) {
            if (tradingInProgress) {
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                Intent intent = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, so returning to this screen re-attaches the listener
        // that convert()'s wait depends on.
        AppContext.xposApi.a(posListener);
    }

}
