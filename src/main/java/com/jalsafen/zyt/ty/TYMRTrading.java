/*
 * Runs one mobile recharge trade of type MOBILE_CHARGE and shows its result. onCreate calls
 * initViews and then startTrade. startTrade requires both a network and an available TY reader,
 * starts a 60 s countdown and runs doTrade on a worker thread. doTrade builds an ISO 8583 request
 * with the recharge phone number in field 48, sends it through MobileRechargeHandler and posts a
 * numeric code to resultHandler. resultHandler switches to the result layout. convert supplies
 * MACs from the reader while the message is built and parsed, and throws if none arrives in time.
 */
package com.jalsafen.zyt.ty;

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
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

/**
 * Passed as the TextConverter to MessageBuilder.buildMessage and Iso8583Parser.parse, so MAC text
 * for the 8583 messages comes from convert.
 */
public class TYMRTrading extends Activity implements View.OnClickListener,
        TextConverter {

    private RelativeLayout processingLayout, resultLayout;

    private TextView countdownText, resultText;

    private MrTimeoutCountdown countdownTimer;

    /**
     * The MAC last returned by convert. A reader result equal to it is not accepted as new.
     */
    private String macResult = null;

    /**
     * Set on the reader's callback thread and polled by convert.
     */
    private String pendingMac = null;

    /**
     * True from creation, so the back key is blocked until a result or failure clears it.
     */
    private boolean tradeInProgress = true;

    /**
     * Handles messages on the main thread. Unlike the payment screen, it sets no AppContext flags,
     * and unknown codes do nothing except clear tradeInProgress.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tradeInProgress = false;
            String message = null;
            switch (msg.what) {
                case 0:
                    showSuccess();
                    break;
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
                case -101:
                    message = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(message);
                    break;
                case -1:
                    // 处理交易返回错误信息
                    message = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(message);
                    break;
            }
        }
    };

    private void initViews() {
        // The view IDs belong to sjcz_sending_layout; initViews must run before startTrade, whose
        // failure paths write to these views.
        processingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startTrade() {
        // 判断网络状态
        if (CommonUtils.isNetworkAvailable(TYMRTrading.this)) {
        	// The reader check comes second: without it, the failure shown is device_out and no
        	// timer or thread is started.
        	if (CommonUtils.isDeviceAvailable(DeviceModel.TY)) {
	            countdownTimer = new MrTimeoutCountdown(60000, 1000);
	            countdownTimer.start();
	            // Set again here because the worker's failure paths and the back key both read it.
	            tradeInProgress = true;
	            new Thread() {
	                @Override
	                public void run() {
	                    try {
	                        doTrade();
	                    } catch (Exception e) {
	                        // A last guard around doTrade. Anything escaping its own catches is
	                        // shown as a -1 failure with the text ":E45".
	                        MessageSender.sendMessage(resultHandler, -1, ":E45");
	                    }
	                }
	            }.start();
        	} else {
	            tradeInProgress = false;
	            showFailure(getString(R.string.device_out));
	        }
        } else {
            tradeInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Cancels the countdown and maps a null or empty message to "" before formatting the recharge
     * failure text.
     */
    private void showFailure(String message) {
        tradeInProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        message = TextUtils.isEmpty(message) ? "" : message;
        String text = getString(R.string.cz_result_failed, message);
        resultText.setText(text);
        resultText.setTextColor(this.getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Magnetic-stripe style only: entry mode is "022" without a PIN or "021" with one. There are
     * no IC fields, and the recharge phone number travels in field 48.
     */
    private void doTrade() {
        try {
            // 构造交易信息
            UnionPayBean unionPayBean = new UnionPayBean();
            // 如果pinblock为全F，则没有密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean
                        .setPosEntryModeCode("022");
            } else {// 有密码
                unionPayBean
                        .setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                // The security control value differs from the payment screen's; it is sent only
                // together with a PIN.
                unionPayBean
                        .setSecurityControlInfo("2600000000000000");
            }
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean
                    .setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.deviceVersionFlag);
            // The order ID from AppContext is sent as the retrieval reference number.
            unionPayBean.setRetrievalReferenceNumber(AppContext.orderId);
            unionPayBean.setCardAcceptorTerminalId(AppContext
                    .getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
            unionPayBean.setAdditionalData48(AppContext.rechargePhone);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            // 转换为Iso8583Message对象
            Iso8583Message iso8583Message = new Iso8583Message();
            iso8583Message.setUnionPay(unionPayBean);
            // MOBILE_CHARGE selects the recharge message layout before buildMessage runs.
            iso8583Message.setIsoData(TransType.MOBILE_CHARGE);
            // 构造请求的8583报文
            byte[] requestData = MessageBuilder.buildMessage(iso8583Message,
                    this);

            // 构造请求bean
            RequestTransBean requestTransBean = new RequestTransBean();
            // Session values travel beside the 8583 bytes in the request bean.
            requestTransBean.field5 = AppContext.getDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            // 设置请求数据 -- 8583报文
            requestTransBean.setData(requestData);

            MobileRechargeHandler mobileRechargeHandler = new MobileRechargeHandler();
            ResponseTransBean responseTransBean = mobileRechargeHandler
                    .send(requestTransBean);
            // The transport code is checked first; only "00" leads to parsing the host reply,
            // whose own code decides success.
            if ("00".equals(responseTransBean.responseCode)) {// 返回成功
                UnionPayBean upBean = Iso8583Parser.parse(
                        responseTransBean.msg8583, this);
                if ("00".equals(upBean.responseCode)) { // 处理结果为成功
                    // Posts directly with sendEmptyMessage; every other outcome goes through
                    // MessageSender.
                    resultHandler.sendEmptyMessage(0);
                } else if ("A0".equals(upBean.getResponseCode())) {// 终端未进行初始化
                    // "A0" from the host leaves for the initialization screen without posting a
                    // result.
                    startActivity(new Intent(this, InitializationTy.class));
                    finish();
                } else {// 取8583相应数据
                    // Other host codes are turned into text under the RCG category and shown as a
                    // -1 failure.
                    String message = AppContext.appRouter.resolveMessage(
                            upBean.getResponseCode(), ErrorCategory.RCG);
                    MessageSender.sendMessage(resultHandler,
                            -1, message);
                }
            } else if ("01".equals(responseTransBean.responseCode)
                    || ("02".equals(responseTransBean.responseCode))) { // 手机校验码无效
                MessageSender.sendMessage(resultHandler,
                        -1,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.responseCode)) { // 交易超时
                MessageSender.sendMessage(resultHandler,
                        -1,
                        getString(R.string.error_trade_time_out));
            } else if ("08".equals(responseTransBean.responseCode)) { // 重新初始化
                startActivity(new Intent(this, InitializationTy.class));
                finish();
            } else { // 交易超时
                // Any transport code not listed above gets the same timeout text as "10".
                MessageSender.sendMessage(resultHandler,
                        -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException socketException) {// 通信异常
            // A socket failure becomes -2, shown as a network timeout.
            MessageSender.sendMessage(resultHandler, -2);
        } catch (ItemIndexException itemException) {
            // 手机校验码无效
            if (1 == itemException.index) {
                MessageSender.sendMessage(resultHandler, -6);
            } else {
                // 8583报文返回校验码无效
                MessageSender.sendMessage(resultHandler, -7);
            }
        } catch (Exception e) {
            // This also catches the IllegalStateException from convert when it propagates out of
            // building or parsing, showing error_other_code.
            MessageSender.sendMessage(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    private void showSuccess() {
        tradeInProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(this.getResources().getColor(
                R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public String convert(String strSource) {
        // Appends sixteen '0' characters to the source before turning it into bytes for the
        // reader. A reader error leaves pendingMac unchanged, so the wait below runs to its limit.
        AppContext.lfApi.TYMposCalculateMac(CommonUtils
                .toBytes(strSource + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int errorcode, String errormessage) {
            }

            @Override
            public void onCalcMacSucc(byte[] macdata) {
                try {
                    pendingMac = new String(macdata, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
        // 等待设备回调新的MAC结果
        int countdown = 0;
        // Up to 101 polls of 200 ms each, about 20.2 s on the calling thread. Null, or the same
        // value as the last MAC, counts as not yet arrived.
        while (countdown <= 100) {
            try {
                Thread.sleep(200);
                if (pendingMac == null || pendingMac.equals(macResult)) {
                    countdown++;
                    continue;
                }
                macResult = pendingMac;
                break;
            } catch (InterruptedException e) {
                // An interrupt does not count toward the limit, so the loop simply polls again.
                tradeInProgress = false;
            }
        }
        // Past the limit, countdown is 101, and the call fails with an exception instead of
        // returning null.
        if (countdown > 100) {
            throw new IllegalStateException("MAC not received from device");
        }
        return macResult;
    }

    @Override
    public void onClick(View v) {
        // "Continue" closes the TY reader and returns to the recharge screen. "Back" goes to
        // UINavi in TOOL mode without the closeDevice call.
        switch (v.getId()) {
            case R.id.swipe_continue: {
                startActivity(new Intent(TYMRTrading.this,
                        MobileRechargeScreen.class));
                CommonUtils.closeDevice(DeviceModel.TY);
                finish();
                break;
            }
            case R.id.result_back:
                Intent naviIntent = new Intent(TYMRTrading.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(naviIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);
        initViews();
        startTrade();
    }

    @Override
    protected void onDestroy() {
        // The handler reference is dropped; a worker posting after this passes null to
        // MessageSender.
        resultHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed. Back is refused while tradeInProgress is true, and otherwise
        // leaves for UINavi in TOOL mode.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (tradeInProgress) {
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                Intent naviIntent = new Intent(TYMRTrading.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(naviIntent);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the seconds left. On expiry a trade still out is left to show its own result, as the
     * worker thread keeps running.
     */
    class MrTimeoutCountdown extends CountDownTimer {

        public MrTimeoutCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // "0" is always written at expiry, even if a result is already on screen, unless the
            // timer was cancelled first.
            countdownText.setText("0");
            if (tradeInProgress) {
                return;
            }
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds by integer division. For example, 1,999 ms left shows "1".
            long second = millisUntilFinished / 1000;
            countdownText.setText("" + second);
        }
    }
}
