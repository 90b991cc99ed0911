/*
 * Runs one mobile recharge trade through the IC device and shows its result. onCreate binds the
 * views; startTrading checks the network and the IC device and then starts a 60 s countdown and a
 * worker thread. The worker builds an ISO 8583 recharge request from AppContext values, sends it,
 * and posts a result code to resultHandler. The handler runs on the main thread, clears
 * tradeInProgress and shows a success or failure screen. convert, handed to the message builder
 * and parser as their TextConverter, gets a MAC from the device by polling a field its callback
 * fills.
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
import com.dornenex.device.callback.BytesCallback;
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
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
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
public class ICMRTrading extends Activity implements View.OnClickListener, TextConverter {

    private RelativeLayout processingLayout;

    private RelativeLayout resultLayout;

    private TextView countdownText;

    private TextView resultText;

    /**
     * Null unless both checks in startTrading pass, hence the null checks before cancelling.
     */
    private MrTradeTimer timer;

    /**
     * Holds the MAC that convert returns. Each call resets it to null before asking the device.
     */
    private String lastMac = null;

    /**
     * Filled by the device callback on another thread and polled by convert.
     */
    private String latestMac = null;

    /**
     * Blocks the back key until a result or failure is shown. It is cleared on every handler
     * message.
     */
    private boolean tradeInProgress = true;

    /**
     * Created on the main thread, so results posted from the worker are applied on the UI thread.
     * Unlike repayment, success needs no further device step.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            tradeInProgress = false;
            switch (msg.what) {
                // -101 and -1 carry their text in msg.obj; null shows as an empty detail.
                case -101:
                    String errorMsg0 = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorMsg0);
                    break;
                // -7 and -6 come from an ItemIndexException in sendTrade, chosen by its index.
                case -7:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -6:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -2:
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -1:
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorMsg);
                    break;
                case 0:
                    showSuccess();
                    break;
            }
        }
    };

    private void initViews() {
        processingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startTrading() {
        if (CommonUtils.isNetworkConnected(this)) {
            // A missing IC device fails at once with no timer and no thread.
            if (CommonUtils.isDeviceConnected(DeviceModel.IC)) {
                timer = new MrTradeTimer(60000, 1000);
                timer.start();
                // Set again here even though the field starts true.
                tradeInProgress = true;
                new Thread() {
                    public void run() {
                        try {
                            sendTrade();
                        } catch (Exception e) {
                            // Catches anything that escapes sendTrade's own handlers and shows the
                            // ":E45" tag.
                            MessageSender.send(resultHandler, -1, ":E45");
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
     * Cancels the timer so onFinish cannot later replace this screen.
     */
    private void showFailure(String msg) {
        tradeInProgress = false;
        if (timer != null) {
            timer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        // A null or empty message leaves the detail part of the failure text blank.
        String content = TextUtils.isEmpty(msg) ? "" : msg;
        String text = getString(R.string.cz_result_failed, content);
        resultText.setText(text);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    private void sendTrade() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // The all-F deviceIdFlag sends no PIN. Any other value is sent as the PIN, with this
            // flow's security control value.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2600000000000000");
            }
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.deviceVersionFlag);
            // Unlike repayment, the recharge request carries orderId as the retrieval reference
            // and rechargePhone in field 48.
            unionPayBean.setRetrievalReferenceNumber(AppContext.orderId);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
            unionPayBean.setAdditionalData48(AppContext.rechargePhone);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);

            Iso8583Message message = new Iso8583Message();
            message.setUnionPay(unionPayBean);
            message.setIsoData(TransType.MOBILE_CHARGE);
            // Passing this activity makes convert the TextConverter used while building.
            byte[] sends = MessageBuilder.buildMessage(message, this);
            AppLog.debug("sendData length:" + sends.length);

            RequestTransBean requestBean = new RequestTransBean();
            requestBean.field5 = AppContext.getTfjDeviceUid();
            requestBean.loginKey = AppContext.getLkValue();
            requestBean.macKey = AppContext.getMkValue();
            requestBean.operatorCode = AppContext.getOcValue();
            requestBean.setData(sends);

            AppLog.debug("ccpb trading send..");
            MobileRechargeHandler transHandler = new MobileRechargeHandler();
            // Blocks the worker thread until the server replies or throws.
            ResponseTransBean responseTransBean = transHandler.send(requestBean); // received
            AppLog.debug("mobile recharge trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
            // Only outer code "00" has a reply message to parse.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean receiveBean = Iso8583Parser.parse(responseTransBean.msg8583, this);
                if ("00".equals(receiveBean.responseCode)) {
                    resultHandler.sendEmptyMessage(0);
                } else if ("A0".equals(receiveBean.getResponseCode())) {
                    // "A0" and outer "08" go to InitializationIC without posting a result, so the
                    // countdown is not cancelled here.
                    startActivity(new Intent(this, InitializationIC.class));
                    finish();
                } else {
                    // Other inner codes get their text from appRouter under the RCG category.
                    String info = AppContext.appRouter.getErrorMessage(receiveBean.getResponseCode(), ErrorCategory.RCG);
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
                // Unlisted outer codes share the timeout text used for "10".
                MessageSender.send(resultHandler, -1, getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException we) {
            AppLog.error("Trading failed-2", we);
            MessageSender.sendEmpty(resultHandler, -2);
        } catch (ItemIndexException e) {
            AppLog.error("Trading failed-2", e);
            // Index 1 shows the phone MAC text (-6); any other index shows the 8583 MAC text (-7).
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

    private void showSuccess() {
        // Stops the countdown before switching to the result layout.
        tradeInProgress = false;
        if (timer != null) {
            timer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public String convert(String s) {
        // Reset so that only a MAC produced by this call can end the wait.
        latestMac = null;
        lastMac = null;
        // The text gets sixteen '0' characters appended before buildMacData; the device answers
        // through the callback.
        AppContext.lefuApi.calculateMac(CommonUtils.buildMacData(s + "0000000000000000"), new BytesCallback() {
            @Override
            public void onError(int error, String msg) {
                AppLog.debug("计算mac失败:" + error + "," + msg);
            }

            @Override
            public void onData(byte[] data) {
                try {
                    latestMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLog.debug("get mac:" + latestMac);
            }
        });
        // Up to 101 rounds of 200 ms (about 20.2 s), sleeping on the calling worker thread.
        int i = 0;
        while (i <= 100) {
            // 最多循环20秒
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + latestMac + ",mac:" + lastMac);
                // With lastMac reset to null, any non-null latestMac is accepted as this call's
                // MAC.
                if (latestMac != null && !latestMac.equals(lastMac)) {
                    lastMac = latestMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // Clears tradeInProgress; the loop keeps polling and this round is not counted.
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
            // Continue reselects the IC device and goes back to the recharge screen.
            case R.id.swipe_continue: {
                startActivity(new Intent(this, MobileRechargeScreen.class));
                CommonUtils.selectDevice(DeviceModel.IC);
                finish();
                break;
            }
            case R.id.result_back: {
                // Back opens UINavi in the TOOL screen type, the same as the back key after a
                // result.
                Intent intent = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sjcz_sending_layout);

        // Views are bound before startTrading because its failure paths call showFailure
        // immediately.
        Logger.getInstance(ICMRTrading.class).setDebug(true);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // Later posts from a worker still running pass a null handler to MessageSender.
        resultHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed. Back is blocked with a toast while a trade is out; other keys
        // get the default handling.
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
    class MrTradeTimer extends CountDownTimer {
        public MrTradeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Shows 0 whether or not the trade has finished.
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
            // Integer division gives whole seconds left, so 59,400 ms shows 59.
            long seconds = millisUntilFinished / 1000;
            countdownText.setText(seconds + "");
        }
    }
}
