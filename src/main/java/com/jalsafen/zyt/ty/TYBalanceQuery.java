/*
 * Runs a card balance inquiry on a payment terminal screen and shows either the balance or a
 * failure message. onCreate shows the waiting layout, and startQuery checks the network and the
 * card reader, then starts a 60-second countdown and runs queryBalance on a worker thread.
 * queryBalance fills a UnionPayBean from card data held in AppContext, builds an ISO 8583 message,
 * sends it and parses the reply. It reports the outcome to the main-thread handler as an integer
 * code; the handler stops the countdown and picks the result or failure screen. For IC cards, the
 * reply code is also passed back to the reader afterwards.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.BalanceSearchHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements TextConverter so queryBalance can pass the activity itself to MessageBuilder and
 * Iso8583Parser; its convert method blocks while waiting for the reader, so it must not run on the
 * main thread.
 */
public class TYBalanceQuery extends Activity implements View.OnClickListener, TextConverter {

    private RelativeLayout balanceIngLayout; // 查询中
    private RelativeLayout balanceResultLayout; // 查询结果
    private TextView secondsText; // 秒数内容
    private TextView resultText; // 结果文字内容
    private Button backButton; // 返回

    /**
     * Created fresh in each startQuery call, so it stays null until a query has actually started.
     */
    private BalanceCountDownTimer timer;
    /**
     * Written on the worker thread from the parsed reply and read later by sendOnlineData; stays
     * null if the reply was never parsed.
     */
    private String authRespCode; // 交易返回码
    /**
     * Already formatted for display by formatBalance, for example "￥123.45".
     */
    private String balanceAmount; // 金额
    // 计算MAC
    private String mac = null;
    // 提交计算MAC
    private String OlddataMac = null;
    /**
     * Appended to the data before it is converted to bytes for the reader's MAC calculation.
     */
    private static final String DEFAULT_MAC = "0000000000000000";

    // 是否有交易正在发生
    private boolean isTrading = true;

    /**
     * Runs on the main thread; the worker threads only post codes here, and all screen changes
     * happen in these cases.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, ends the trading state and stops the countdown, so
            // a late onFinish cannot overwrite the outcome.
            isTrading = false;
            if (timer != null) {
                timer.cancel();
            }
            // A code not listed here only stops the countdown and clears isTrading, leaving the
            // current screen as it is.
            switch (msg.what) {
            case -1:
                showTradeError(msg.obj == null ? "" : (String) msg.obj);
                break;
            case -2:
                showFailure(getString(R.string.balance_out));
                break;
            case -6:
                showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case -7:
                showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            case -101:
                showFailure(msg.obj == null ? "" : (String) msg.obj);
                break;
            case 0:
                onQuerySuccess();
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Both the result screen's return button and the header back arrow lead to the navigation
        // screen in tool mode.
        switch (v.getId()) {
        case R.id.balance_return:
            intent = new Intent(this, UINavi.class);
            AppContext.deviceKind = ScreenType.TOOL;
            startActivity(intent);
            finish();
            break;
        case R.id.main_head_back:
            intent = new Intent(this, UINavi.class);
            AppContext.deviceKind = ScreenType.TOOL;
            startActivity(intent);
            finish();
            break;
        }
    }

    /**
     * Replaces the whole content view, so the views bound in initViews are no longer on screen
     * afterwards.
     */
    private void showResult() {
        // 展示查询结果
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(balanceAmount);
        // The time shown is the device's local clock when the result is displayed, not a time
        // taken from the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * 与硬件交互，计算信息的MAC.
     * 
     * @param data
     *            未MAC的数据
     * @return MAC值
     */
    @Override
    public String convert(String data) {

        // The reader answers through the callback on its own thread; convert then waits by polling
        // OlddataMac instead of returning from the callback.
        AppContext.lfApi.TYMposCalculateMac(CommonUtils.toBytes(data + DEFAULT_MAC), new CalcMacListener() {

            @Override
            public void onError(int arg0, String arg1) {

            }

            @Override
            public void onCalcMacSucc(byte[] arg0) {
                try {
                    // The raw MAC bytes are kept as ASCII text; this shared field is the only link
                    // between the callback and the polling loop below.
                    OlddataMac = new String(arg0, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // 与硬件交互获取mac值，返回mac
        int i = 0;
        // Polls every 200 ms, at most 101 times (about 20 s), so this must run off the main
        // thread. A value equal to the previous call's MAC counts as not yet arrived. If nothing
        // new arrives, null is returned.
        do {
            try {
                Thread.sleep(200);
                // Example: if the previous call left mac as the value A and the reader again
                // reports A, the loop keeps waiting; a new value B is accepted at once.
                if (OlddataMac != null && !OlddataMac.equals(mac)) {
                    mac = OlddataMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        } while (i <= 100);
        // After 101 empty polls i is 101, so null is returned even though mac may still hold an
        // older value.
        return i > 100 ? null : mac;
    }

    /**
     * If either check fails, the failure screen is shown at once; no timer is started and no
     * thread is created.
     */
    private void startQuery() {
        // 检查网络，交易
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
                // 查询余额
                timer = new BalanceCountDownTimer(60000, 1000);
                timer.start();
                isTrading = true;
                // The query runs off the main thread because both the MAC wait in convert and the
                // network send block.
                new Thread() {
                    public void run() {
                        try {
                            queryBalance();
                        } catch (Exception e) {
                            // Anything queryBalance does not catch itself is reported as a trade
                            // error with the short code ":E27".
                            MessageSender.sendMessage(handler, -1, ":E27");
                        }
                    };
                }.start();
            } else {
                showFailure(getString(R.string.device_out));
            }
        } else {
            showFailure(getString(R.string.network_not_connected));
        }
    }

    private void showTradeError(String msg) {
        isTrading = false;
        timer.cancel();
        // Even a declined IC card transaction hands its reply code back to the reader before the
        // failure is shown.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendOnlineData();
        }
        showFailure(msg);
    }

    // 余额查询成功
    private void onQuerySuccess() {
        isTrading = false;
        timer.cancel();
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendOnlineData();
        }
        showResult();
    }

    private void showFailure(String msg) {
        // 返回失败画面
        setContentView(R.layout.balance_query);
        // The layout is inflated again, so the views must be looked up again before they are
        // changed.
        initViews();
        // Hides the waiting panel and shows the result panel of the same layout.
        balanceIngLayout.setVisibility(View.INVISIBLE); // 查询中layout
        balanceResultLayout.setVisibility(View.VISIBLE); // 查询结果layout
        String text = getResources().getString(R.string.balance_failed, msg);
        resultText.setText(text);
        resultText.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Runs on its own thread after the result or error screen is already shown; an error here
     * sends code -101, which replaces that screen with the failure layout.
     */
    private void sendOnlineData() {
        // 将交易返回码交给硬件做联机数据处理
        new Thread() {
            public void run() {
                try {
                    PBOCOnlineData data = new PBOCOnlineData();
                    data.setAuthRespCode(authRespCode);
                    AppContext.lfApi.TYMposOnlineDataProcess(data, new PBOCOnlineDataProcessListener() {

                        @Override
                        public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

                        }

                        @Override
                        public void onError(int arg0, String arg1) {
                            // The reader's error number is appended to the ":E30#" message so it
                            // can be told apart from the ":E31" exception case.
                            MessageSender.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E30#")
                                    + arg0);
                        }
                    });
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E31"));
                }
            };
        }.start();
    }

    /**
     * Keeps only the last 12 characters and treats them as a whole number of fen. Example:
     * "...000000012345" becomes 12345 / 100 = 123.45, shown as "￥123.45". Input shorter than 12
     * characters makes substring throw, which queryBalance's general catch reports as
     * error_other_code.
     */
    private String formatBalance(String off) {
        // 格式化返回的余额数据
        int len = off.length();
        String balance = off.substring(len - 12, len);
        double balanceDouble = Double.parseDouble(balance) / 100;
        String result = "￥" + String.format("%.2f", balanceDouble);
        return result;
    }

    /**
     * 初始化画面，取得各画面Item
     */
    private void initViews() {
        balanceIngLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        secondsText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        backButton = (Button) findViewById(R.id.result_back);
        // Only the failure panel's back button is wired here; the result layout's buttons are
        // wired in showResult.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(TYBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * 查询余额：组装8583报文并发送到后台，根据返回结果通知主线程
     */
    public void queryBalance() {
        // 查询余额
        UnionPayBean unionPayBean = new UnionPayBean();
        // For magnetic cards, when deviceIdFlag is all F characters no PIN is set and entry mode
        // 022 is used; otherwise the flag is sent as the PIN with mode 021.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            // The IC branch follows the same PIN choice with modes 052 and 051, and also sets the
            // PIN capture code.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards send the PAN, expiry date, sequence number and IC data here; both card
            // types send track 2 below.
            unionPayBean.setPan(AppContext.deviceSerialFlag);
            unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
            unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);
            unionPayBean.setNetMngInfoCode("000"); // 固定为000
            unionPayBean.setTerminalAbility("5"); // 固定为5
            unionPayBean.setCardConditionCode("0"); // 固定为0
        }
        // These fields are set the same way for both card types.
        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.deviceVersionFlag);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        Iso8583Message im = new Iso8583Message();
        im.setUnionPay(unionPayBean);
        // The transaction type selects which fields of the bean go into the message.
        im.setIsoData(TransType.BALANCE);

        try {
            // 8583拼装
            byte[] buffer = MessageBuilder.buildMessage(im, this);
            // 发送到后台
            RequestTransBean request = new RequestTransBean();
            // The session credentials come from AppContext and travel alongside the packed message
            // bytes.
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();
            request.setData(buffer);

            BalanceSearchHandler balanceTrade = new BalanceSearchHandler();
            ResponseTransBean transBean = balanceTrade.send(request);

            // 返回码解析
            if ("00".equals(transBean.responseCode)) {
                // 校验成功即交易成功，根据返回码判断具体的成功与失败
                UnionPayBean unionPayBeanRe = null;
                // The transport-level code "00" only means the exchange worked; the 8583 reply
                // code parsed here decides between a balance and a decline.
                unionPayBeanRe = Iso8583Parser.parse(transBean.msg8583, this);
                authRespCode = unionPayBeanRe.getResponseCode();
                // Only when both codes are "00" is the balance read from the additional amount
                // field and success (code 0) posted.
                if (("00").equals(authRespCode)) {
                    String balance = unionPayBeanRe.getAdditionalAmount();
                    balanceAmount = formatBalance(balance);
                    MessageSender.sendMessage(handler, 0);// 发送消息给主线程显示结果
                } else {
                    // 根据返回码值查询对应的返回码信息描述
                    String msg = AppContext.appRouter.getResponseMessage(authRespCode, ErrorCategory.BALANCE);
                    MessageSender.sendMessage(handler, -1, msg);// 发送消息给主线程显示错误信息
                }
            } else if ("01".equals(transBean.responseCode) || "02".equals(transBean.responseCode)) {
                // Transport codes "01" and "02" share the phone MAC error text.
                MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            } else if ("10".equals(transBean.responseCode)) {

                // Any other transport code posts nothing, so the countdown keeps running until
                // onFinish reports a timeout.
                MessageSender.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            }

        } catch (SocketCoreException t) {
            // 发送消息给主线程显示错误信息
            MessageSender.sendMessage(handler, -2);
        } catch (ItemIndexException e) {
            // An index of 1 is shown as the phone MAC error (-6); any other index as the 8583 MAC
            // error (-7).
            if (1 == e.index) {
                // 发送消息给主线程显示错误信息
                MessageSender.sendMessage(handler, -6);
            } else {
                // 发送消息给主线程显示错误信息
                MessageSender.sendMessage(handler, -7);
            }
        } catch (Exception e) {
            // Catches everything else, including a short balance string in formatBalance.
            MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Starts true so that the back and volume keys are consumed; only the default case asks
        // the superclass.
        boolean ret = true;

        switch (keyCode) {
        // 处理回退键
        case KeyEvent.KEYCODE_BACK:
            // isTrading starts true and is only cleared by the handler, so back is blocked until a
            // result or error arrives.
            if (isTrading) {
                // 交易进行时显示提示
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                // 结束当前画面，显示主画面
                Intent i = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(i);
                finish();
            }
            break;
        // 处理音量键
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // 音量减少键 不做任何处理
            break;
        // Like volume down, this returns true without calling super, so the key is swallowed and
        // the volume does not change.
        case KeyEvent.KEYCODE_VOLUME_UP:
            // 音量增大键 不做任何处理
            break;
        // 其它键交给父画面处理
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }

    /**
     * Inner class so its callbacks can reach the activity's views and its timer field on the main
     * thread.
     */
    class BalanceCountDownTimer extends CountDownTimer {

        public BalanceCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Shows zero because the last onTick can come before the full minute has passed.
            secondsText.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down; for example 59500 ms left shows "59".
            long seconds = millisUntilFinished / 1000;
            secondsText.setText("" + seconds);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.balance_query);
        initViews();
        // Called after initViews because showFailure, the timer's onTick and the handler all use
        // the views bound there.
        startQuery();
    }

    @Override
    protected void onDestroy() {

        // 释放handler对象
        handler = null;

        super.onDestroy();
    }
}
