/*
 * Runs one purchase void for the amount, trace number and reference number held in AppContext,
 * then shows a success or error screen. onCreate binds the views and starts the void. A worker
 * thread builds an ISO 8583 message and sends it. The message's MAC comes from convert, which asks
 * the card reader to compute it and polls for the answer. Each outcome is posted to resultHandler,
 * which stops the 60-second countdown, clears isTrading and switches the view. For IC-card links
 * it also reports the host response code back to the reader on another thread. isTrading gates the
 * back key while the request runs.
 */
package com.jalsafen.zyt.ic;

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

import com.dornenex.device.OnlineData;
import com.dornenex.device.RawData;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.RawDataCallback;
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
 * 撤销流程页面
 */
public class UndoTransactionActivity extends Activity implements View.OnClickListener,
        TextConverter {

    /**
     * Message codes posted to resultHandler. Negative values are failures, and each one selects
     * its own branch of the handler's switch.
     */
    private static final int ERROR_TRADING_8583_MAC = -700;
    private static final int ERROR_TRADING_PHONE_MAC = -600;
    private static final int ERROR_TIMEOUT = -200;
    private static final int CONFORM_ORDER_CASE_SERVER_ERROR = -102;
    private static final int CONFORM_ORDER_CASE_ERROR = -101;
    private static final int ERROR_TRADING = -100;
    private static final int TRADING_SUCCESS = 100;
    /** 自动回退时间(毫秒) */
    private static final long AUTO_BACK_TIMEOUT = 60000L;
    /**
     * Tick period of the countdown. Each tick rewrites the seconds label.
     */
    private static final long COUNT_DOWN_INTERVAL = 1000L;

    /** 上次得到的MAC */
    private String oldMac = null;
    /** 设备回调返回的MAC */
    private String mac = null;

    /** 交易进展标识 */
    private boolean isTrading = true;
    /** 撤销应答码,用于IC卡上报 */
    private String responseCode;
    // 屏幕中央
    private TextView failReason, countDownTip, second, secondTip, failTip,
            title;
    private Button swipeContinue;
    private ImageView resultImg;
    // 背景布局元素
    private RelativeLayout content;
    /**
     * Assigned only when both the network check and the IC reader check pass. It stays null
     * otherwise, which is why the handler null-checks it before cancelling.
     */
    private TimeoutCountDown timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // bindViews must run first, because startUndo can call showErrorView at once and that
        // method touches every bound view.
        bindViews();
        startUndo();
    }

    @Override
    protected void onDestroy() {
        // Worker threads read this field when they post. Any of them that finish after destruction
        // pass null instead of the handler.
        this.resultHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for the volume and back keys, so those are consumed. Other keys take the
        // superclass result.
        boolean finished = true;
        // 屏蔽音量加减
        if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
                || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
            return true;
        }else if(KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request runs, back only shows a toast and the key is still consumed. Once
            // the handler has cleared isTrading, back closes the page.
            if(isTrading) {	//交易中不能返回
                CommonUtils.showToast(UndoTransactionActivity.this,getString(R.string.trading));
            }else {
                finish();
            }
        } else {
            finished = super.onKeyDown(keyCode, event);
        }
        return finished;
    }


    /*~~~~~~~~~~~~~~~~~~~内部~~~~~~~~~~~~~~~~~~~~*/

    /**
     * TIPS : 现在只支持IC卡的
     */
    private void startUndo() {
        // No network shows an error at once. With a network but no IC reader connected, an error
        // is shown without starting the timer or the thread.
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.IC)) {
                // The countdown starts before the request thread, so a request that never answers
                // still ends on the timeout view after sixty one-second ticks.
                timer = new TimeoutCountDown(AUTO_BACK_TIMEOUT,
                        COUNT_DOWN_INTERVAL);
                timer.start();

                isTrading = true;
                // The network exchange and the MAC polling in convert both block, so they run off
                // the main thread. Any exception that escapes sendUndoRequest becomes a generic
                // trading error with the :E54 text.
                new Thread() {
                    public void run() {
                        try {
                            sendUndoRequest();
                        } catch (Exception e) {
                            MessageSender.sendMessage(resultHandler, ERROR_TRADING, ":E54");
                        }
                    }
                }.start();
            } else {
                showErrorView(getString(R.string.device_out));
            }
        } else {
            isTrading = false;
            showErrorView(getString(R.string.network_not_connected));
        }
    }

    /**
     * 撤销请求
     */
    private void sendUndoRequest() {
        // Fills the void fields from values that AppContext holds, sends the message, and maps
        // each outcome to exactly one handler message.
        Iso8583Message isoMsg = new Iso8583Message();
        UnionPayBean further = new UnionPayBean();
        isoMsg.setIsoData(TransType.PURCHASE_VOID);
        // 设置撤销交易的报文字段
        further.setProcessCode("200000");
        further.setAmount(AppContext.tradeAmount);
        further.setSystemsTraceAuditNumber(AppContext.traceNo);
        // The entry mode depends on the link type and on whether a PIN was captured. Only the IC
        // branch adds the card number, expiry and sequence number. Any other deviceLinkFlag value
        // leaves the entry mode unset.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF"
                    .equals(AppContext.deviceIdFlag)) {   //无密码
                further.setPosEntryModeCode("022"); // 22磁条卡无密输入
            } else { // 有密
                further.setPosEntryModeCode("021");
                // With a PIN, the stored PIN value is set together with the security control info.
                further.setPin(AppContext.deviceIdFlag);
                further.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF"
                    .equals(AppContext.deviceIdFlag)) { //无密
                further.setPosEntryModeCode("052"); // 52 IC卡无密输入
            } else { //有密
                further.setPosEntryModeCode("051");
                further.setPosPinCaptureCode("12");
                further.setPin(AppContext.deviceIdFlag);
                further.setSecurityControlInfo("2000000000000000");
            }
            further.setPan(AppContext.deviceSerialFlag);
            further.setDateExpiration(AppContext.deviceBindFlag);
            further.setCardSequenceNumber(AppContext.deviceReadyFlag);
            further.setNetMngInfoCode("000");
            further.setTerminalAbility("5");
            further.setCardConditionCode("0");
        }
        // The fields from here on are set for every link type.
        further.setPosConditionCode("00");
        further.setTrack2(AppContext.deviceVersionFlag);
        further.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
        further.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        further.setCardAcceptorId(AppContext.getSecurityCode());
        further.setCurrencyCode("156");
        further.setMsgTypeCode("23");
        further.setBatchNo(AppContext.batchNo);
        further.setSourceBatchNo(AppContext.sourceBatchNo);
        further.setSourcePosRequestId(AppContext.sourcePosRequestId);
        isoMsg.setUnionPay(further);
        // buildMessage receives this activity as its TextConverter and calls convert to obtain the
        // MAC. That call can block for about 20 s while the reader answers.
        try {
            // 交易报文
            byte[] msg8583 = MessageBuilder.buildMessage(isoMsg, this);
            // 发送交易请求
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();
            request.setData(msg8583);
            // Two codes are checked in turn: first the transport's own responseCode, then the ISO
            // 8583 response code inside the returned message.
            ResponseTransBean tradeResponse = new TransHandler().send(request);
            if ("00".equals(tradeResponse.responseCode)) {
                // The reply is parsed with the same converter. responseCode is kept in a field
                // because reportOnlineData later sends it to the reader. It is assigned only on
                // this path, so every other outcome reports null.
                responseCode = Iso8583Parser.parse(
                        tradeResponse.msg8583, this).getResponseCode();
                if ("00".equals(responseCode)) {
                    MessageSender.sendEmptyMessage(resultHandler, TRADING_SUCCESS);
                } else {
                    // A host code other than 00 is turned into display text through the router's
                    // lookup for transaction errors.
                    String line = AppContext.appRouter.getResponseMessage(responseCode,
                            ErrorCategory.TRANS);
                    MessageSender.sendMessage(resultHandler, ERROR_TRADING, line);
                }
            } else if ("01".equals(tradeResponse.responseCode)
                    || "02".equals(tradeResponse.responseCode)) {
                MessageSender.sendMessage(resultHandler, ERROR_TRADING
                        , getString(R.string.error_phone_mac));
            } else {
                AppLog.logError("UndoTrading-641");
                MessageSender.sendMessage(resultHandler, ERROR_TRADING
                        , getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            // Posted without text, so the handler passes an empty string to onUndoError.
            MessageSender.sendEmptyMessage(resultHandler,ERROR_TRADING);
        } catch (ItemIndexException e) {
            // Index 1 means a local MAC failure and any other index a message MAC failure. The
            // handler sends both straight to showErrorView and bypasses onUndoError, so neither
            // triggers the online-data report or sets firstRunFlag.
            if (1 == e.index) { // 本地计算mac异常
                MessageSender.sendEmptyMessage(resultHandler,
                        ERROR_TRADING_PHONE_MAC);
            } else { // 8583报文mac异常
                MessageSender.sendEmptyMessage(resultHandler,
                        ERROR_TRADING_8583_MAC);
            }
        } catch (Exception e) {
            AppLog.logException("UndoTrading-23", e);
            MessageSender.sendMessage(resultHandler,
                    ERROR_TRADING,getString(R.string.error_other_code));
        }
    }

    /**
     * Final steps for the ERROR_TRADING path: report to the IC reader when the link is an IC card,
     * clear isTrading, set AppContext.firstRunFlag, then show the error.
     */
    private void onUndoError(String e) {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            reportOnlineData();
        }
        isTrading = false;
        AppContext.firstRunFlag = true;
        showErrorView(e);
    }

    /**
     * Same steps as onUndoError, but it ends on the success view.
     */
    private void onUndoSuccess() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            reportOnlineData();
        }
        isTrading = false;
        AppContext.firstRunFlag = true;
        showSuccessView();
    }

    /**
     * 显示交易错误页面
     *
     * @param errorDesc 错误描述
     */
    private void showErrorView(String errorDesc) {
        // Hides the countdown and shows the result icon, the reason text and the continue button.
        // The title colour is left as it is.
        content.setBackgroundResource(R.drawable.check_blank_bg);
        countDownTip.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondTip.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        resultImg.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.transaction_error));
        failTip.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImg.setImageResource(R.drawable.wrong);
        failReason.setText(errorDesc);
    }

    /**
     * 显示交易成功页面
     */
    private void showSuccessView() {
        content.setBackgroundResource(R.drawable.traded_success_bg);
        title.setText(getString(R.string.repeal_succecss));
        // Only the success view changes the title colour.
        title.setTextColor(Color.rgb(255, 108, 0));
        resultImg.setVisibility(View.VISIBLE);
        resultImg.setImageResource(R.drawable.success);
        countDownTip.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondTip.setVisibility(View.GONE);
        failTip.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
    }

    /**
     * Created as a field of the activity, so it handles the worker threads' messages on the main
     * thread. Every message first clears isTrading and cancels the timer, and that includes report
     * errors arriving after the success view is shown.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            isTrading = false;
            if (timer != null) {
                timer.cancel();
            }
            switch (msg.what) {
                case ERROR_TIMEOUT:
                    showErrorView(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
                    break;
                case TRADING_SUCCESS:
                    onUndoSuccess();
                    break;
                case ERROR_TRADING:	//交易错误
                    // A null obj, such as the one from the SocketCoreException path, becomes an
                    // empty reason.
                    onUndoError((String) (null == msg.obj ? "" : msg.obj));
                    break;
                case ERROR_TRADING_PHONE_MAC:	//本地计算mac出错
                    showErrorView(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case ERROR_TRADING_8583_MAC:	//报文mac出错
                    showErrorView(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;

                // ～～～～～～～～IC卡上报订单的配置～～～～～～～～
                case CONFORM_ORDER_CASE_ERROR:
                    // Posted by reportOnlineData. It replaces whatever view is showing, the
                    // success view included.
                    showErrorView((String) (null == msg.obj ? "" : msg.obj));
                    break;
                case CONFORM_ORDER_CASE_SERVER_ERROR:
                    // error_call_dev is formatted with an empty argument, and the message text is
                    // appended after it.
                    String errorDesc = getString(
                            R.string.error_call_dev,
                            "") + (null == msg.obj ? "" : (String) msg.obj);
                    showErrorView(errorDesc);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * IC卡交易结束后向设备上报联机数据
     */
    private void reportOnlineData() {
        // Runs on its own thread after the result view has been chosen. Failures come back as
        // CONFORM_ORDER_CASE_ERROR, and raw data returned on success is ignored.
        new Thread() {
            public void run() {
                try {
                    OnlineData reqData = new OnlineData(
                            responseCode, null);
                    AppContext.lefuApi
                            .processOnlineData(reqData, new RawDataCallback() {
                                @Override
                                public void onError(int errorCode, String errorDesc) {
                                    // The reader's error code is placed between the :E58# text and
                                    // the order-confirmation message.
                                    MessageSender.sendMessage(resultHandler,
                                            CONFORM_ORDER_CASE_ERROR,
                                            getString(R.string.error_call_dev,":E58#")
                                                    + errorCode + getString(R.string.error_conform_order));
                                }

                                @Override
                                public void onRawData(RawData data) {
                                }
                            });
                } catch (Exception throwable) {
                    MessageSender.sendMessage(resultHandler,
                            CONFORM_ORDER_CASE_ERROR,
                            getString(R.string.error_call_dev, ":E59") +
                                    getString(R.string.error_conform_order));
                    AppLog.logException("onlineDataProcess error:",throwable);
                }
            }
        }.start();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        content = (RelativeLayout) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);//title
        resultImg = (ImageView) findViewById(R.id.transaction_result);
        countDownTip = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondTip = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failTip = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        // The continue button is the only view wired to onClick, and a click on it finishes the
        // page.
        swipeContinue.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                finish();
                break;
            default:
                break;
        }
    }


    /********************** 回调 ************************/

    @Override//Mac计算
    public String convert(String msg8583) {
        // Both fields are reset, so the poll below accepts only a MAC delivered by this call's
        // callback and never one left from an earlier message.
        oldMac = null;
        mac = null;
        // Sixteen '0' characters are appended to the hex text before conversion. The callback then
        // sets mac asynchronously while this thread polls.
        AppContext.lefuApi.calculateMac(
                CommonUtils.hexToBytes(msg8583 + "0000000000000000"),
                new BytesCallback() {

                    @Override
                    public void onError(int errorCode,
                                        String errorDesc) {
                        // On error mac stays null, so the loop runs its full count and convert
                        // returns null.
                        AppLog.debug("计算mac失败:"
                                + errorCode + ","
                                + errorDesc);
                    }

                    @Override
                    public void onData(byte[] data) {
                        try {
                            // The MAC bytes are read as ASCII text. If the encoding is refused,
                            // mac stays null.
                            mac = new String(
                                    data, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        AppLog.debug("get mac:"
                                + mac);
                    }
                });
        // 轮询等待设备返回新的MAC
        int count = 0;
        // The loop polls every 200 ms. It accepts a value only when it is non-null. Each miss adds
        // one to count, so 101 misses give about 20.2 s. If no value arrives, it returns null.
        while (count <= 100) {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac"
                        + mac + ",mac:" + oldMac);
                if (null == mac
                        || mac.equals(oldMac)) {//对象是否不同
                    count++;
                    continue;
                }
                // A fresh value is copied to oldMac, and the break after the try ends the loop. An
                // interrupted sleep skips both steps and retries without adding to count.
                oldMac = mac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        AppLog.debug("generate mac: " + oldMac);
        return oldMac;
    }

    /********************** 内部类 ************************/

    /**
     * 自动回退计时器
     */
    class TimeoutCountDown extends CountDownTimer {

        public TimeoutCountDown(long millisInFuture,
                                long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Runs only when no result message cancelled the timer within 60 s. It then shows the
         * timeout error view.
         */
        @Override
        public void onFinish() {
            if (timer != null) {
                timer.cancel();
            }
            showErrorView(getString(R.string.error_operator_timeout
					,getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the value, so 59,999 ms left shows as 59.
            long seconds = millisUntilFinished / 1000;
            second.setText(seconds + "");  //倒计时
        }
    }
}
