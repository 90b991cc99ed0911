/*
 * Runs one card payment trade of type CREDIT_CARD_PAY and shows its result. onCreate calls
 * initViews and then startTrade. startTrade checks the network, starts a 60 s countdown and runs
 * doTrade on a worker thread. doTrade builds an ISO 8583 request from AppContext values, sends it
 * through CreditCardPayBackHandler and turns the reply into a numeric code posted to
 * resultHandler. resultHandler then swaps the processing layout for the result layout. For IC
 * cards, the host's reply code is also passed to the card reader for online EMV processing. This
 * can post a later failure that replaces the success screen.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

/**
 * Implements TextConverter so the activity itself can be handed to MessageBuilder.buildMessage and
 * Iso8583Parser.parse, with MAC values computed by the card reader in convert.
 */
public class TYCCPBTrading extends Activity implements View.OnClickListener,
        TextConverter {

    private RelativeLayout processingLayout, resultLayout;

    private TextView countdownText, resultText;

    private CcpbTimeoutCountdown countdownTimer;

    /**
     * Last MAC that convert accepted. A device result equal to it is treated as not yet arrived,
     * so each call waits for a fresh value.
     */
    private String macResult = null;

    /**
     * Written by the reader's MAC callback and polled by convert on the calling thread; the two
     * fields are only compared, never locked.
     */
    private String pendingMac = null;

    /**
     * Starts true so the back key is blocked from the moment the screen opens. It is cleared by
     * resultHandler, showFailure, showSuccess, and by an interrupt inside convert.
     */
    private boolean tradeInProgress = true;

    /**
     * Starts at "99" and is overwritten with the parsed host reply code before code 0 is posted.
     * startEmvProcess passes this value to the reader as the authorisation response code.
     */
    private String responseCode = "99";

    /**
     * Created during activity construction, so messages are handled on the main thread. The codes
     * are: 0 for success, -6 and -7 for the two MAC checks, -2 for a communication failure, -101
     * for reader errors, and -1 for a failure carrying its text in obj.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tradeInProgress = false;
            // These global flags are set for every message, including codes the switch ignores, so
            // other screens see the trade as finished with a changed result.
            AppContext.tradeFinished = true;
            AppContext.lastDeviceStatusFlag = AppContext.deviceStatusFlag;
            AppContext.tradeResultChanged = true;
            String message = null;
            switch (msg.what) {
                case 0:
                    // IC卡交易时进行联机数据处理
                    processIcCardData();
                    // The EMV thread has only been started here, so success is shown at once. A
                    // reader error arrives later as -101 and replaces it with the failure text.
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
                    // 处理PBOC错误信息
                    message = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(message);
                    break;
                case -1:
                    // 处理交易返回错误信息
                    message = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(message);
                    break;
                // An unknown code changes no views; only the flags above are updated.
                default:
                    break;
            }
        }
    };

    /**
     * Must run before startTrade, because showFailure and showSuccess write to these views,
     * including on the no-network path inside startTrade.
     */
    private void initViews() {
        processingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void logRequest(RequestTransBean requestTransBean) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer
                .append("requestTransBean.operatorCode:"
                        + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : "
                        + requestTransBean.macKey)
                .append(" requestTransBean.loginKey "
                        + requestTransBean.loginKey)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNo)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + AppContext.deviceStatusFlag)
                .append(" .getStoreCode " + AppContext.getSecurityCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + AppContext.deviceVersionFlag)
                .append(" .systemTrackingNumber " + AppContext.traceNo)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + AppContext.deviceTypeFlag)
                .append(" .panSerial " + AppContext.deviceReadyFlag)
                .append(" .validity " + AppContext.deviceBindFlag)
                .append(" .pinBlock " + AppContext.deviceIdFlag);
    }

    private void startTrade() {
        // 判断网络状态
        if (CommonUtils.isNetworkAvailable(this)) {
            // 60000 ms in steps of 1000 ms gives about sixty onTick calls, each showing the whole
            // seconds left.
            countdownTimer = new CcpbTimeoutCountdown(60000, 1000);
            countdownTimer.start();
            new Thread() {
                @Override
                public void run() {
                    // doTrade runs off the main thread; apart from the initialization redirects,
                    // it reports back only by posting to resultHandler.
                    doTrade();
                }
            }.start();
        } else {
            // No countdown is created on this path, so showFailure finds countdownTimer null and
            // skips the cancel.
            tradeInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Cancels the countdown so onFinish cannot fire after a result is shown. A null or empty
     * message becomes "" before it is put into the failure format string.
     */
    private void showFailure(String message) {
        tradeInProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        message =
                TextUtils.isEmpty(message) ? "" : message;
        String text =
                getString(R.string.ccpb_pay_result_failed, message);
        resultText.setText(text);
        resultText.setTextColor(this.getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * Builds the request, sends it, and maps every outcome to a handler code or to the
     * initialization screen. Exceptions are split three ways: socket failure, MAC index failure,
     * and anything else.
     */
    private void doTrade() {
        try {
            // 构造交易信息
            UnionPayBean unionPayBean = new UnionPayBean();
            // 刷磁条卡
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                // 如果pinblock为全F，则没有密码
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    // Entry mode "022" is sent without PIN fields. "021" adds the PIN block and
                    // security control info.
                    unionPayBean.setPosEntryModeCode("022");
                } else {// 有密码
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.deviceIdFlag);
                    unionPayBean
                            .setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
                // 如果pinblock为全F，则没有密码
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                    // The IC branch uses "052" and "051" in the same way, and with a PIN also sets
                    // the PIN capture code "12".
                    unionPayBean.setPosEntryModeCode("052");
                } else {// 有密码
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.deviceIdFlag);
                    unionPayBean
                            .setSecurityControlInfo("1000000000000000");
                }
                // Only IC trades carry expiry, card sequence number and field 55 data, plus the
                // three fixed condition values below.
                unionPayBean.setDateExpiration(AppContext.deviceBindFlag);// 有效期
                unionPayBean
                        .setCardSequenceNumber(AppContext.deviceReadyFlag);// 卡序列号
                unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);// IC卡域55
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // The fields from here on are set for every card type. A deviceLinkFlag that matches
            // neither string arrives here with no entry mode, PIN or IC data.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean
                    .setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.deviceVersionFlag);
            unionPayBean.setCardAcceptorTerminalId(AppContext
                    .getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
            unionPayBean
                    .setAdditionalData48(AppContext.deviceStatusFlag);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number is sent only when isBigBank is set.
            if (AppContext.isBigBank) {
                unionPayBean.setSourceBatchNo(AppContext.idNo);
            }

            // 转换为Iso8583Message对象
            Iso8583Message iso8583Message = new Iso8583Message();
            iso8583Message.setUnionPay(unionPayBean);
            // The transaction type is set on the message before buildMessage is called, together
            // with the bean holding all field values.
            iso8583Message.setIsoData(TransType.CREDIT_CARD_PAY);
            // 构造请求的8583报文
            byte[] requestData =
                    MessageBuilder.buildMessage(iso8583Message, this);

            // 构造请求bean
            RequestTransBean requestTransBean = new RequestTransBean();
            // Session values from AppContext travel beside the 8583 bytes in the request bean
            // rather than inside the message.
            requestTransBean.field5 = AppContext.getDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            // 设置请求数据 -- 8583报文
            requestTransBean.setData(requestData);
            logRequest(requestTransBean);

            CreditCardPayBackHandler creditCardPayBackHandler =
                    new CreditCardPayBackHandler();
            ResponseTransBean responseTransBean =
                    creditCardPayBackHandler.send(requestTransBean);
            // Two levels of result: the transport code from the handler comes first, and only a
            // transport "00" leads to parsing the host's 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {// 返回成功
                UnionPayBean upBean =
                        Iso8583Parser.parse(responseTransBean.msg8583, this);
                // Stored before the success post, so the EMV thread started from resultHandler
                // reads the host's code (here "00"), not the initial "99".
                responseCode = upBean.getResponseCode();
                if ("00".equals(upBean.getResponseCode())) { // 处理结果为成功
                    MessageSender
                            .sendMessage(resultHandler, 0);
                } else if ("A0".equals(upBean.getResponseCode())) {// 终端未进行初始化
                    // Host code "A0" opens the initialization screen and closes this one without
                    // posting to resultHandler, so no result layout is shown.
                    startActivity(new Intent(this, InitializationTy.class));
                    finish();
                } else {// 取8583相应数据
                    String message =
                            AppContext.appRouter.resolveMessage(
                                    upBean.getResponseCode(),
                                    ErrorCategory.CCPB);
                    // Any other host code is turned into text by appRouter under the CCPB category
                    // and shown as a -1 failure.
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
                // Transport codes not listed above get the same timeout text as "10". For example,
                // a "05" shows error_trade_time_out.
                MessageSender.sendMessage(resultHandler,
                        -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException socketException) {// 通信异常
            MessageSender.sendMessage(resultHandler, -2);
        } catch (ItemIndexException itemException) {
            // 手机校验码无效
            if (1 == itemException.index) {
                // Index 1 is reported as -6 and shown with the phone MAC text; any other index
                // becomes -7 with the 8583 MAC text.
                MessageSender.sendMessage(resultHandler, -6);
            } else {
                // 8583报文返回校验码无效
                MessageSender.sendMessage(resultHandler, -7);
            }
        } catch (Exception e) {
            // Any other exception is shown as the generic error_other_code text through the -1
            // path.
            MessageSender.sendMessage(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Called only for a successful reply; magnetic stripe trades finish without talking to the
     * reader again.
     */
    private void processIcCardData() {
        // 处理IC卡EMV流程
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            startEmvProcess();
        }
    }

    private void startEmvProcess() {
        // 调用 PBOC 接口，进行联机处理
        new Thread() {
            @Override
            public void run() {
                try {
                    PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
                    pbocOnlineData.setAuthRespCode(responseCode);
                    // The success callback only logs, so the shown result stays as it is. onError
                    // posts -101 with ":E58#", the reader's error number and a closing text. For
                    // example, ret 3 yields the E58 text, then "3", then the closing text.
                    AppContext.lfApi.TYMposOnlineDataProcess(
                            pbocOnlineData,
                            new PBOCOnlineDataProcessListener() {
                                @Override
                                public void onPBOCOnlineDataProcess(
                                        OnlineDataProcessResult result) {
                                    Log.i("121212", "onPBOCOnlineDataProcess");
                                }

                                @Override
                                public void onError(int ret, String msg) {
                                    // 处理pboc错误
                                    MessageSender.sendMessage(
                                            resultHandler,
                                            -101,
                                            getString(R.string.error_call_dev,
                                                    ":E58#") + ret
                                                    + getString(R.string.error_conform_order));
                                }
                            });
                } catch (Exception e) {
                    // pboc过程中，程序出现异常
                    MessageSender.sendMessage(resultHandler,
                            -101,
                            getString(R.string.error_call_dev, ":E59#")
                                    + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * Shares its steps with showFailure but uses the success text, colour and background.
     */
    private void showSuccess() {
        tradeInProgress = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        processingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(this.getResources().getColor(
                R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public String convert(String strSource) {
        // Sixteen '0' characters are appended to the source before it is turned into bytes for the
        // reader. The callback stores the MAC as US-ASCII text in pendingMac; onError leaves
        // pendingMac unchanged, so the loop below waits out its limit.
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
        // The limit allows 101 waits of 200 ms, about 20.2 s, blocking the calling thread for the
        // whole time.
        while (countdown <= 100) {
            try {
                Thread.sleep(200);
                // Null or the previous MAC counts as no new result. A genuinely new MAC that
                // matches the last one is therefore not noticed before the limit.
                if (pendingMac == null || pendingMac.equals(macResult)) {
                    countdown++;
                    continue;
                }
                macResult = pendingMac;
                break;
            } catch (InterruptedException e) {
                // An interrupt does not advance countdown, so the loop retries without using up an
                // attempt.
                tradeInProgress = false;
            }
        }
        // Returns null once the limit is passed; otherwise it returns the new MAC, which is kept
        // for the next comparison.
        return countdown > 100 ? null : macResult;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the TY reader and finish this screen. "Continue" returns to amount
        // entry for another trade, and "back" returns to CCPBMain.
        switch (v.getId()) {
            case R.id.swipe_continue: {
                startActivity(new Intent(this, CCPBInputAmount.class));
                CommonUtils.closeDevice(DeviceModel.TY);
                finish();
                break;
            }
            case R.id.result_back:
                startActivity(new Intent(this, CCPBMain.class));
                CommonUtils.closeDevice(DeviceModel.TY);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        initViews();
        startTrade();
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference; a worker finishing after this hands null to MessageSender.
        resultHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed. Back only shows a "trading" notice while tradeInProgress is
        // true; afterwards it opens UINavi in TOOL mode.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (tradeInProgress) {
                CommonUtils.showMessage(this, getString(R.string.trading));
            } else {
                Intent naviIntent = new Intent(TYCCPBTrading.this, UINavi.class);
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
     * Drives the visible 60 s countdown. On expiry a trade still out is left to show its own
     * result, as the worker thread is not stopped.
     */
    class CcpbTimeoutCountdown extends CountDownTimer {

        public CcpbTimeoutCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // "0" is written even when a result is already shown, because onFinish always runs at
            // the end unless the timer was cancelled.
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
            // Integer division drops the fraction. For example, 59,400 ms left shows "59".
            long second = millisUntilFinished / 1000;
            countdownText.setText("" + second);
        }
    }
}
