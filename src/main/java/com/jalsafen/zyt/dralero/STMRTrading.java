/*
 * Runs one mobile recharge. onCreate binds the views. When the network is up, it starts a
 * 60-second countdown and a worker thread that builds the ISO 8583 request, sends it through
 * MobileRechargeHandler and parses the reply. The worker posts a message code to messageHandler,
 * which clears inProgress and shows the success or failure panel on the main thread. The activity
 * is passed as the TextConverter for building and parsing, and its convert blocks the calling
 * thread until the card device returns a MAC or about 20 s pass. The handler changes no state
 * outside this activity and starts no further device call.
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
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

/**
 * 手机充值:正在充值
 * 
 */
public class STMRTrading extends Activity implements View.OnClickListener,
        TextConverter {

    /**
     * ingLayout is the in-progress panel and resultLayout the result panel; each result method
     * hides the first and shows the second.
     */
    private RelativeLayout ingLayout, resultLayout;
    private TextView secondsText, resultText;

    /**
     * Stays null on the offline path, which is why the result methods check it before cancelling.
     */
    private RechargeCountdown countdownTimer;

    /**
     * mac is the last MAC that convert accepted, and receivedMac is the last value the device
     * callback delivered. convert clears both before it asks the device.
     */
    private String mac = null;
    private String receivedMac = null;
    /**
     * True until an outcome is handled. It blocks the back key and makes onFinish return early; an
     * interrupt in convert also clears it.
     */
    private boolean inProgress = true;

    /**
     * bindViews must come first, because the offline branch of startTrading calls showFailure at
     * once and that method uses the layout fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);

        bindViews();
        startTrading();
    }

    /**
     * 绑定页面控件及事件
     */
    private void bindViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        secondsText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * 启动交易信道
     */
    private void startTrading() {

        // Offline, no timer or worker starts, and inProgress is cleared so the back key closes the
        // screen.
        boolean isConnected = CommonUtils.isNetworkAvailable(this);
        if (isConnected) {
            // 启动定时器
            countdownTimer = new RechargeCountdown(60 * 1000, 1 * 1000);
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
        // Cancelling the timer here keeps onFinish from later replacing the shown result with the
        // timeout text.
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
        String resultMsg = getString(R.string.cz_result_failed, errMsg);
        resultText.setText(resultMsg);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);

    }

    /**
     * 进行交易处理
     */
    private void sendTrading() {
        // Every path except the two reinitialisation ones posts a code: 0 on success, -1 with
        // text, -2 on SocketCoreException, and -6 or -7 on ItemIndexException.
        try {
            UnionPayBean upb = new UnionPayBean();

            // The all-F deviceIdFlag is the no-PIN case; any other value is sent as the PIN
            // together with its security control value. The entry mode is chosen from the PIN
            // alone, with no card-type check.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // 无密码
                upb.setPosEntryModeCode("022");
            } else { // 带密码
                upb.setPosEntryModeCode("021");
                upb.setPin(AppContext.deviceIdFlag);
                upb.setSecurityControlInfo("2600000000000000");
            }

            upb.setAmount(AppContext.tradeAmount);
            upb.setSystemsTraceAuditNumber(AppContext.traceNo);
            upb.setPosConditionCode("00");
            upb.setTrack2(AppContext.deviceVersionFlag);
            // The order id fills the retrieval reference, and the recharge phone number fills
            // additional data 48.
            upb.setRetrievalReferenceNumber(AppContext.orderId);
            upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            upb.setCardAcceptorId(AppContext.getSecurityCode());
            upb.setAdditionalData48(AppContext.rechargePhone);
            upb.setCurrencyCode("156");
            upb.setProcessCode("003000");
            upb.setMsgTypeCode("22");
            upb.setBatchNo(AppContext.batchNo);

            Iso8583Message im = new Iso8583Message();
            im.setUnionPay(upb);
            im.setIsoData(TransType.MOBILE_CHARGE);

            // buildMessage receives this activity as its TextConverter, so building may call
            // convert and wait for the device.
            byte[] sendData = MessageBuilder.buildMessage(im, this);
            AppLog.info("sendData length:" + sendData.length);

            RequestTransBean rtb = new RequestTransBean();
            rtb.field5 = AppContext.getDeviceUid();
            rtb.loginKey = AppContext.getLkValue();
            rtb.macKey = AppContext.getMkValue();
            rtb.operatorCode = AppContext.getOcValue();
            rtb.setData(sendData);

            ResponseTransBean responseTransBean = new MobileRechargeHandler()
                    .send(rtb);
            AppLog.info("mobile recharge trading receive,responseTransBean.responseCode:"
                    + responseTransBean.responseCode);
            // The transport code is checked first; only "00" leads to parsing msg8583 and checking
            // the code inside it.
            if ("00"
                    .equals(responseTransBean.responseCode)) { // 操作成功

                UnionPayBean outUpb = Iso8583Parser.parse(
                        responseTransBean.msg8583, this);

                if ("00".equals(outUpb.responseCode)) { // 认证成功

                    // The success code goes straight to the handler through sendEmptyMessage;
                    // every other outcome goes through MessageSender.
                    messageHandler.sendEmptyMessage(0);

                } else if ("A0"
                        .equals(outUpb.responseCode)) {
                    // 需要重新初始化
                    startActivity(new Intent(this,
                            InitializationDralero.class));
                    // The parsed A0 code and the transport code "08" open InitializationDralero
                    // and finish without a message, so inProgress stays set and no result panel is
                    // shown.
                    finish();
                } else { // 认证失败

                    // appRouter turns the reply code into display text under the RCG category.
                    String errMsg = AppContext.appRouter.resolveError(
                            outUpb.getResponseCode(), ErrorCategory.RCG);
                    MessageSender.sendMessage(messageHandler, -1, errMsg);

                }

            } else if ("01"
                    .equals(responseTransBean.responseCode)
                    || "02"
                            .equals(responseTransBean.responseCode)) {

                // Transport codes "01" and "02" share the phone MAC message.
                MessageSender.sendMessage(messageHandler, -1, getString(R.string.error_phone_mac));
            } else if ("10"
                    .equals(responseTransBean.responseCode)) { // 超时

                MessageSender.sendMessage(messageHandler, -1,
                        getString(R.string.error_trade_time_out));
            } else if ("08"
                    .equals(responseTransBean.responseCode)) {

                // 需要重新初始化
                startActivity(new Intent(this, InitializationDralero.class));
                finish();

            } else { // 其他错误码
                // Any unlisted transport code shows the same timeout text as "10".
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
     * 交易成功
     */
    private void showSuccess() {
        inProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);

    }

    /**
     * 消息统一处理
     */
    private Handler messageHandler = new Handler() {
        // Built during activity construction with the no-argument constructor, so it runs on the
        // main thread. It clears inProgress for every code before picking the panel text.
        public void handleMessage(Message msg) {
            inProgress = false;
            switch (msg.what) {
            case 0:
                showSuccess();
                break;
            case -1:
            case -101:
                String errMsg = null;
                if (msg.obj == null) {
                    errMsg = "";
                } else {
                    errMsg = (String) msg.obj;
                }
                showFailure(errMsg);
                break;

            // -2 comes from a SocketCoreException and shows the network timeout text.
            case -2:
                showFailure(getString(R.string.error_operator_timeout,
                        getString(R.string.error_net)));
                break;

            case -6:
                showFailure(getString(R.string.error_trade,
                        getString(R.string.error_phone_mac)));
                break;
            case -7:
                showFailure(getString(R.string.error_trade,
                        getString(R.string.error_msg_8583_mac)));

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
            // This override stores the delivered bytes as ASCII text. The override taking an int
            // and a String only logs, so the wait then runs out.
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
        // The loop waits up to 101 rounds of 200 ms, about 20.2 s. If nothing arrives, null is
        // returned. An interrupt skips i++, so that round repeats.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.info("sleep oldMac" + receivedMac + ",mac:" + mac);
                // mac starts null, so the first non-null value is accepted. For example, a value
                // delivered at 650 ms is seen after the fourth 200 ms sleep, with i at 3.
                if (receivedMac != null && !receivedMac.equals(mac)) { // 判断mac为另一个
                    mac = receivedMac;
                    break;
                }
                i++;
            } catch (InterruptedException ex) {
                // Clearing inProgress here lets the back key close the screen and lets onFinish
                // show the timeout if no result has cancelled the timer.
                inProgress = false;
            }
        }
        AppLog.info("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        // Continue opens MobileRechargeScreen, records the C821 event and finishes; back only
        // finishes and records nothing.
        Intent i = null;
        switch (v.getId()) {
        case R.id.swipe_continue: // 继续充值
            i = new Intent(this, MobileRechargeScreen.class);
            startActivity(i);
            CommonUtils.recordEvent(DeviceModel.C821);
            finish();
            break;
        case R.id.result_back:
            finish();
            break;
        }
    }

    /**
     * Callbacks run on the main thread; each tick shows the whole seconds left, and the finish
     * shows 0.
     */
    class RechargeCountdown extends CountDownTimer {
        public RechargeCountdown(long millisInFuture, long countDownInterval) {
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
            // Seconds are truncated, so 42,700 ms remaining shows 42.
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
        // The volume keys are swallowed because result stays true. Back shows the trading message
        // while inProgress is set and closes the screen otherwise. Every other key goes to the
        // base class.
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
