/*
 * Runs one card payment on screen, from the purchase request to the sign screen, for a card reader
 * whose read results sit in AppContext. Each network request is built and sent on a worker thread.
 * Its outcome comes back as a single numbered message to uiHandler, which shows an error, opens
 * TransCardHolderVerify, or starts the second authorization that leads to ME11Sign. A cardholder
 * check returns through onActivityResult and sends an ID recognition request, which reports
 * through the same message codes. A 60 second OperatorTimer runs while a request is out, and
 * tradingInProgress blocks the back key until a result or error is shown. When no login date is
 * stored, a location fix is taken first and message 800 starts the trade.
 */
package com.jalsafen.zyt.ui.me11;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;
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
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.util.Map;

/**
 * 刷卡交易界面
 */
public class ME11Trading extends Activity implements View.OnClickListener,
        TextConverter {

    /**
     * Root layout whose background showError switches to the blank check background when a trade
     * fails.
     */
    private RelativeLayout contentLayout;

    /** 标题 */
    private TextView titleText;
    /** 倒记时 */
    private TextView countDownText;
    /** 秒 */
    private TextView secondText;
    /** 秒 */
    private TextView secondLabel;
    /** 继续键 */
    private Button continueButton;
    /** 失败原因 */
    private TextView failLabel;
    /**
     * Shows the text passed to showError. When that text is empty, it shows a fallback built from
     * errorCode.
     */
    private TextView failReasonText;
    /** 交易结果 */
    private ImageView resultImage;

    /**
     * Created anew by startTrade and startIdRecognize for each request. It is cancelled by every
     * uiHandler message, by stopTimerAndReset and by openSignScreen. It stays null until the first
     * request, for example while the location dialog is open.
     */
    private OperatorTimer timer;
    /** 签名所需55域 */
    private String field55;

    /** 清算日期 */
    private String dateSettlement;
    /** 系统参考号 */
    private String retrievalReferenceNumber;
    /** 二次授权返回55域 */
    private String pbocData;
    /** 交易结果返回码 */
    private String transResultCode = "99";
    /** 二次授权所需的返回数据 */
    private String responseIcData;

    // * 交易过程中标志
    private boolean tradingInProgress = true;

    /** SecurityDataHolder */
    private CardSecurityData tradeData = new CardSecurityData();
    /** last mac */
    private String lastMac = null;
    /**
     * Written by the reader's GetMACListener callback and polled by convert. convert resets it to
     * null before each request so that an older value is not taken.
     */
    private String mac = null;
    /**
     * Set only by sendPurchaseRequest when the host declines, from the result code or from the
     * code parsed out of errMsg. showError falls back to it when given an empty message.
     */
    private String errorCode;
    /** 定位 */
    private LocationHelper locationHelper;

    /** 消息处理 handler */
    private Handler uiHandler = new Handler() {

        // Message codes: 50 means a cardholder check is needed, 60 sends ID recognition, 100 means
        // approved, 300 opens signing and 800 means the location is ready. Negative codes pick an
        // error text, and any unlisted code shows the order confirmation error. Worker threads
        // post these codes through MessageSender, so this method is where the background work
        // returns to the UI thread.
        @Override
        public void handleMessage(Message msg) {
            // Every message first ends the in-progress state and stops the countdown, so the back
            // key works and no timeout is shown over a result screen. Steps that send again (60,
            // 800) set the flag and start a fresh timer themselves; the second authorization (100)
            // sets the flag.
            tradingInProgress = false;
            // timer can still be null here, because the location path has not created one before
            // message 800 arrives.
            if (null != timer) {
                timer.cancel();
            }
            UnionPayBean resBean = null;

            switch (msg.what) {
            // Sent with the parsed reply when the host asks for a cardholder check, both after the
            // purchase and after ID recognition. stopTimerAndReset also sets the countdown text to
            // 0. fillTradeData copies the reply's amount, batch, reference and trace numbers into
            // tradeData before openCardholderVerify hands tradeData to the verify screen.
            case 50:
                stopTimerAndReset();
                resBean = (UnionPayBean) msg.obj;
                // 用已输入数据覆盖…
                fillTradeData(resBean);
                // 打开持卡人验证界面
                openCardholderVerify(resBean);
                break;

            // Posted by onActivityResult. arg1 1024 first switches the process code to 170809. Any
            // other value sends with the process code already set by fillTradeData or
            // openCardholderVerify.
            case 60:
                if (msg.arg1 == 1024) {// 重试
                    retryIdRecognize();
                } else {
                    startIdRecognize();
                }
                break;

            // An approved reply counts one trade. The flag is set again so that the back key stays
            // blocked while the worker thread runs the second authorization.
            case 100:// 二次授权
                AppContext.tradeCount++;
                tradingInProgress = true;
                startPostProcess();
                break;

            // Posted by the second authorization callback in every outcome, and also by
            // startPostProcess if it throws, so the sign screen opens even without chip data.
            case 300:// 开始签名
                openSignScreen();
                break;

            // Posted only by the location callback, after the fix has been saved.
            case 800:
                startTrade();
                break;

            case -100:
                showError((String) msg.obj);
                break;

            // Posted when TransHandler throws SocketCoreException, and shown with the same timeout
            // text as OperatorTimer.onFinish.
            case -200:
                showError(getString(R.string.error_operator_timeout,
                        getString(R.string.error_net)));
                break;

            // ItemIndexException with index 1.
            case -600:
                showError(getString(R.string.error_trade,
                        getString(R.string.error_phone_mac)));
                break;

            // ItemIndexException with any index other than 1.
            case -700:
                showError(getString(R.string.error_trade,
                        getString(R.string.error_msg_8583_mac)));
                break;

            case -101:
                showError((String) msg.obj);
                break;

            default:
                showError(getString(R.string.error_trade,
                        getString(R.string.error_conform_order)));
                break;
            }
        };
    };

    /**
     * 开始交易
     */
    private void startTrade() {
        // 添加网络检测
        if (!CommonUtils.isNetworkConnected(this)) {
            // With no network, the flag is cleared so that back can leave the error screen, and
            // nothing is sent.
            tradingInProgress = false;
            // 提示用户检查网络
            showError(getString(R.string.network_not_connected));
            return;
        } else {
            // The timer starts only when both the network and the reader are available. It runs
            // for 60 000 ms with one tick per second.
            if (AppContext.deviceConnected) {
                timer = new OperatorTimer(60 * 1000, 1000);
                timer.start();
            } else {
                tradingInProgress = false;
                // 设备未开机
                showError(getString(R.string.device_out));
                return;
            }
        }

        tradingInProgress = true;
        // A login date that fails isValidDate ends the screen with the location failed toast and
        // sends no request.
        if (CommonUtils.isValidDate(AppContext.getLoginDate())) {
            // sendPurchaseRequest blocks on the network and may wait in convert, so it runs off
            // the UI thread. Any exception that escapes it is reported as message -100 with a
            // fixed code text.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendPurchaseRequest();
                    } catch (Exception e) {
                        MessageSender.sendMessage(uiHandler, -100,
                                ":me11E45");
                    }
                }
            }.start();
        } else {
            tradingInProgress = false;
            CommonUtils.showToast(this, getString(R.string.location_failed_tip));
            finish();
        }
    }

    /**
     * 获取已输入信息
     * 
     * @param resBean
     */
    private void fillTradeData(UnionPayBean resBean) {
        // 用已输入数据覆盖…
        tradeData.amount = resBean.amount;
        tradeData.batchNo = resBean.batchNo;
        tradeData.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        tradeData.traceNo = resBean.systemsTraceAuditNumber;
        // Default process code for the follow-up ID recognition. openCardholderVerify changes it
        // to 000809 for C2, and retryIdRecognize changes it to 170809.
        tradeData.processCode = "000909";// 重置

        // Seeds tradeData's valid date from the expiry read off the card. onActivityResult may
        // later overwrite it with what the user entered.
        if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {// 保存上次有效期信息
            tradeData.setValidDate(AppContext.deviceBindFlag);
        }
    }

    /**
     * 发送消费请求
     */
    private void sendPurchaseRequest() {
        // Builds an ISO 8583 purchase from AppContext values filled in by the card read and the
        // login. It sends the purchase with TransHandler and ends every path with one uiHandler
        // message: 100 on approval, 50 on C1 or C2, and an error code otherwise.
        Iso8583Message iso = new Iso8583Message();
        UnionPayBean bean = new UnionPayBean();
        // 交易类型
        iso.setIsoData(TransType.PURCHASE);
        // 处理码
        bean.setProcessCode("000000");
        // 交易金额
        bean.setAmount(AppContext.transAmount);
        // 终端流水号
        bean.setSystemsTraceAuditNumber(AppContext.traceNo);

        // 设置域22 ME11
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {// 刷卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {// 不加密
                bean.setPosEntryModeCode("022");
            } else {// 密文
                bean.setPosEntryModeCode("021");
                bean.setPin(AppContext.deviceIdFlag);
                bean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {// 插卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                bean.setPosEntryModeCode("052");
            } else {
                bean.setPosEntryModeCode("051");
                bean.setPosPinCaptureCode("12");
                bean.setPin(AppContext.deviceIdFlag);
                bean.setSecurityControlInfo("2000000000000000");
            }
            // Only chip reads send the PAN, expiry, card sequence number, IC data and terminal
            // ability. A swipe relies on the track 2 data set below.
            bean.setPan(AppContext.deviceSerialFlag);
            bean.setDateExpiration(AppContext.deviceBindFlag);
            bean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            bean.setICSystemRelated(AppContext.deviceTypeFlag);
            bean.setNetMngInfoCode("000");
            bean.setTerminalAbility("5");
            bean.setCardConditionCode("0");
        }

        // 服务点条件码 00 持卡人在场
        bean.setPosConditionCode("00");
        // Track 2 is sent for both swiped and chip cards.
        bean.setTrack2(AppContext.deviceVersionFlag);

        // 终端号
        bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        // 商户号
        bean.setCardAcceptorId(AppContext.getSecurityCode());
        // 交易货币代码 156
        bean.setCurrencyCode("156");

        // 终端型号
        String terminalModel = Build.MODEL;
        // The TLV block sent through setCardholderIDCheck depends on the VIP flag (S, Y or other)
        // and on whether both the industry and MCC codes exist. For example, flag S with both
        // codes gives four entries: DF42, DF52, DF53 and DF40.
        TlvEncoder tlvBuilder;
        // Ends as Android, then Build.MODEL or OTHER, then the app version, then TTF, joined by
        // bars (for example Android|X1|2.0|TTF), and is sent as DF53.
        StringBuffer posTypeBuff = new StringBuffer();
        posTypeBuff.append("Android|");
        AppLog.debug("VIP标识----" + AppContext.getVipFlag());
        // For flag S with both codes, DF42 takes the product type, or the MCC code when the
        // product type is empty.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(industryCode)
                    && !TextUtils.isEmpty(mccCode)) {
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys = new TlvEntry[4];
                // 产品类型
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys[0] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                // 行业码
                tlvEntrys[3] = new TlvEntry("DF40", industryCode.getBytes());
                // 设备唯一标识码
                tlvEntrys[1] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[2] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            } else {
                // Without both codes no DF40 is sent, and DF42 falls back to the literal S.
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys = new TlvEntry[3];
                // 产品类型
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys[0] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys[0] = new TlvEntry("DF42", "S".getBytes());
                }
                // 设备唯一标识码
                tlvEntrys[1] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[2] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            }
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(industryCode)
                    && !TextUtils.isEmpty(mccCode)) {
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys = new TlvEntry[4];
                // 产品类型
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys[0] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                // 行业码
                tlvEntrys[3] = new TlvEntry("DF40", industryCode.getBytes());
                // 设备唯一标识码
                tlvEntrys[1] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[2] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            } else {
                // DF42 falls back to the literal Y here.
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys = new TlvEntry[3];
                // 产品类型
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys[0] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys[0] = new TlvEntry("DF42", "Y".getBytes());
                }
                // 设备唯一标识码
                tlvEntrys[1] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[2] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            }
        } else {
            // For any other flag, DF52 takes slot 0 and DF53 takes slot 1. DF42 still falls back
            // to the MCC code.
            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(industryCode)
                    && !TextUtils.isEmpty(mccCode)) {
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys = new TlvEntry[4];
                // 设备唯一标识码
                tlvEntrys[0] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 产品类型
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys[2] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys[2] = new TlvEntry("DF42", mccCode.getBytes());
                }
                // 行业码
                tlvEntrys[3] = new TlvEntry("DF40", industryCode.getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[1] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            } else {
                // Without both codes, DF42 is included only when a product type exists, so the
                // array holds two or three entries and never a flag letter.
                tlvBuilder = new TlvEncoder();
                TlvEntry[] tlvEntrys;
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntrys = new TlvEntry[3];
                    tlvEntrys[2] = new TlvEntry("DF42", AppContext
                            .getProductType().getBytes());
                } else {
                    tlvEntrys = new TlvEntry[2];
                }
                // 设备唯一标识码
                tlvEntrys[0] = new TlvEntry("DF52", AppContext
                        .getTfjDeviceUid().getBytes());
                // 机具型号
                String appVersionCode = AppContext.appVersionName;
                if (!TextUtils.isEmpty(terminalModel)) {
                    posTypeBuff.append(terminalModel + "|" + appVersionCode);
                } else {
                    posTypeBuff.append("OTHER|" + appVersionCode);
                }
                posTypeBuff.append("|TTF");
                tlvEntrys[1] = new TlvEntry("DF53", posTypeBuff.toString()
                        .getBytes());
                bean.setCardholderIDCheck(IsoUtils.bytesToHex(tlvBuilder
                        .encode(tlvEntrys)));
            }

        }

        // 消息类型标识
        bean.setMsgTypeCode("22");
        // 批次号
        bean.setBatchNo(AppContext.batchNo);
        // 操作员号
        bean.setOperator("01 ");

        // 自定义域
        bean.setCustomField632(AppContext.getLoginDate());
        iso.setUnionPay(bean);
        try {
            // This activity is passed as the TextConverter. Its convert asks the reader for a MAC
            // and can block this worker thread for up to about 20 seconds.
            byte[] req = MessageBuilder.buildMessage(iso, this);
            // Wraps the raw message with the device id, the stored login key, the MAC key and the
            // operator code.
            RequestTransBean req2 = new RequestTransBean();
            req2.field5 = AppContext.getTfjDeviceUid();
            req2.loginKey = AppContext.getLkValue();
            req2.macKey = AppContext.getMkValue();
            req2.operatorCode = AppContext.getOcValue();
            req2.setData(req);
            TransHandler sender = new TransHandler();
            // transElapsedTime holds the start time only while send runs, and then holds the
            // duration. A call taking 1.2 s leaves 1200.
            AppContext.transElapsedTime = System.currentTimeMillis();
            ResponseTransBean resBean = sender.send(req2);
            AppContext.transElapsedTime = System.currentTimeMillis()-AppContext.transElapsedTime;
            // The outer code comes from the transport. Only 00 carries an 8583 reply to parse, 01
            // or 02 show the phone MAC text, and any other code shows a generic error.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean ret = Iso8583Parser.parse(
                        resBean.msg8583, this);
                // Both values stay on the activity: openCardholderVerify reads the result code,
                // and runSecondPboc passes both to the reader.
                transResultCode = ret.responseCode;
                responseIcData = ret.icSystemRelated;
                if ("00".equals(transResultCode)) {// 交易成功
                    AppContext.tradeSucceeded = true;
                    // 清算日期
                    dateSettlement = ret.getDateSettlement();
                    // Settlement date and reference number are later joined into uniqueSrc for
                    // ME11Sign, so a null is replaced with a fixed literal.
                    dateSettlement = dateSettlement == null ? "1111"
                            : dateSettlement;
                    // 37域
                    retrievalReferenceNumber = ret.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
                    // 成功返回
                    MessageSender.sendEmptyMessage(uiHandler, 100);
                } else if ("C1".equals(transResultCode)
                        || "C2".equals(transResultCode)) {// 需持卡人验证
                    // Only C1 and C2 lead to the verify screen after a purchase. C3 is reached
                    // only from ID recognition.
                    MessageSender.sendMessage(uiHandler, 50, ret);
                } else {
                    // 用户显示供参考的错误码
                    if (TextUtils.isEmpty(ret.errMsg)) {
                        // When errMsg is empty, the raw result code becomes errorCode and
                        // appRouter supplies the text for it.
                        errorCode = transResultCode;
                        AppLog.debug("resBean.errMsg---NULL--" + transResultCode);
                        String errorMsg = AppContext.appRouter.getErrorMessage(
                                transResultCode, ErrorCategory.TRANS);
                        AppLog.debug("errorMsg--" + errorMsg);
                        MessageSender.sendMessage(uiHandler, -100, errorMsg);
                    } else {
                        // Otherwise the code parsed from errMsg is looked up in paramMap. A
                        // missing or empty entry falls back to the router text for the result
                        // code.
                        String errCode = CommonUtils.parseErrorCode(ret
                                .errMsg);
                        errorCode = errCode;
                        String errorMsg = AppContext.paramMap.get(errCode);
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.appRouter.getErrorMessage(
                                    transResultCode, ErrorCategory.TRANS);
                        }
                        AppLog.error("transErrCode---" + errorCode);
                        MessageSender.sendMessage(uiHandler, -100, errorMsg);
                    }
                }
            } else if ("01".equals(resBean.responseCode)
                    || "02".equals(resBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.sendMessage(uiHandler, -100,
                        getString(R.string.error_phone_mac));
            } else {
                AppLog.error("Trading-1");
                MessageSender.sendMessage(uiHandler, -100,
                        getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            AppLog.exception("Trading-2", e);
            MessageSender.sendEmptyMessage(uiHandler, -200);
        } catch (ItemIndexException e) {
            AppLog.exception("Trading-3", e);
            // index 1 maps to the phone MAC message (-600), and any other index maps to the 8583
            // MAC message (-700).
            if (1 == e.index) {
                MessageSender.sendEmptyMessage(uiHandler, -600);
            } else {
                MessageSender.sendEmptyMessage(uiHandler, -700);
            }
        } catch (Exception e) {
            AppLog.exception("Trading-4", e);
            MessageSender.sendMessage(uiHandler, -100,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 调用持卡人验证界面
     * 
     * @param resBean
     */
    private void openCardholderVerify(UnionPayBean resBean) {
        // Prepares tradeData by result code. C1 clears earlier entries. C2 and C3 decode field 51
        // from the reply, and stop with error E67 when decoding fails. C2 also switches to process
        // code 000809 and empties the check code. 00, which arrives after a 170809 retry, only
        // empties the check code.
        if ("C1".equals(transResultCode)) {
            tradeData.clearFields();
        }
        if ("C2".equals(transResultCode)) {
            String field51 = resBean.getCardholderIDCheck();
            if (!tradeData.decodeField51(field51)) {
                MessageSender.sendMessage(uiHandler, -100, ":E67");
                return;
            }
            // C2 模式处理码
            tradeData.processCode = "000809";
            tradeData.setCheckCode("");
        } else if ("C3".equals(transResultCode)) {
            String field51 = resBean.getCardholderIDCheck();
            if (!tradeData.decodeField51(field51)) {
                MessageSender.sendMessage(uiHandler, -100, ":E67");
                return;
            }
        } else if ("00".equals(transResultCode)) {
            tradeData.setCheckCode("");
        }

        // The verify screen answers with request code 144 in onActivityResult. tradeData travels
        // as an Intent extra, which needs CardSecurityData to be Parcelable or Serializable. Input
        // comes back as separate extras that are copied into tradeData.
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer",
                tradeData);
        startActivityForResult(intent, 144);
    }

    /**
     * 显示交易错误信息
     */
    private void showError(String msg) {
        // showError touches views, so it is called only on the UI thread: from uiHandler, from
        // OperatorTimer or from the start methods. An empty message becomes 交易失败 followed by
        // errorCode, or by server err when no code is stored. For example, errorCode 51 shows 交易失败
        // ：51.
        if (TextUtils.isEmpty(msg)) {
            if (TextUtils.isEmpty(errorCode)) {// 用于跟踪
                msg = "交易失败 ：server err";
            } else {
                msg = "交易失败 ：" + errorCode;
            }
        }
        AppContext.firstRunFlag = true;
        // Ends the trade state. The back key now opens OrderScreen, the countdown views hide, and
        // the continue button returns to ConsumeScreen.
        tradingInProgress = false;
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        // 隐藏计时器
        countDownText.setVisibility(TextView.GONE);
        secondText.setVisibility(TextView.GONE);
        secondLabel.setVisibility(TextView.GONE);
        // 显示按钮
        continueButton.setVisibility(Button.VISIBLE);
        resultImage.setVisibility(ImageView.VISIBLE);
        // 设置标题
        titleText.setText(getString(R.string.transaction_error));
        continueButton.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(TextView.VISIBLE);
        failReasonText.setVisibility(TextView.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReasonText.setText(msg);
    }

    /**
     * 开始后续处理(二次授权)
     */
    private void startPostProcess() {
        // The reader call runs on a worker thread. IC cards go through the second authorization.
        // Swiped cards call openSignScreen straight from this thread. Any exception posts 300 so
        // that signing still opens.
        new Thread() {
            @Override
            public void run() {
                try {// 二次授权
                    if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
                        runSecondPboc();// 插卡
                    } else {
                        openSignScreen();// 刷卡支付
                    }
                } catch (Exception e) {
                    MessageSender.sendEmptyMessage(uiHandler, 300);
                }
            }
        }.start();
    }

    /**
     * 二次授权
     */
    private void runSecondPboc() {
        AppLog.debug("me11...startSecondPBOC");
        // Gives the reader the host's result code and the IC data from the approved reply. Every
        // outcome posts 300. Only eventId 0 with data builds field55 first; no data, 4007 or any
        // other eventId goes on without it.
        AppContext.newlandAdController.adSecondPBOC(transResultCode,
                responseIcData, new SecondPBOCListener() {

                    @Override
                    public void result(byte[] arg0, int arg1) {
                        if (arg1 == 0) {
                            if (arg0 == null) {
                                MessageSender.sendEmptyMessage(uiHandler, 300);
                            } else {
                                // The reader's bytes become hex for TlvParser2. field55 has to be
                                // assigned before 300 is posted, because openSignScreen reads it.
                                pbocData = IsoUtils.bytesToHex(arg0);
                                AppLog.debug("PBOC二次授权结果：" + pbocData);
                                field55 = buildField55();
                                MessageSender.sendEmptyMessage(uiHandler, 300);
                            }
                        } else {// fail
                            if (arg1 == 4007) {
                                MessageSender.sendEmptyMessage(uiHandler, 300);
                            } else {
                                AppLog.debug("adSecondPBOC, eventId:"
                                        + arg1);
                                // 帮其走完流程
                                MessageSender.sendEmptyMessage(uiHandler, 300);
                            }
                        }

                    }
                });
    }

    /**
     * 打开签名界面
     */
    private void openSignScreen() {
        AppContext.firstRunFlag = true;
        Intent intent = new Intent(this, ME11Sign.class);
        // field55 is sent only for IC cards. It is still null when the second authorization
        // returned no data or failed.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            intent.putExtra("field55ForSign", field55);
        }
        // Joins the settlement date and reference number. For example, 0315 and 123456789012 give
        // 0315123456789012.
        intent.putExtra(
                "uniqueSrc",
                dateSettlement
                        + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber",
                retrievalReferenceNumber);
        // 终止计时器
        if (null != timer) {
            timer.cancel();
        }
        // ME11Sign replaces this screen, and finish closes it.
        startActivity(intent);
        finish();
    }

    /**
     * 中止计时器
     */
    private void stopTimerAndReset() {
        // Used only for message 50, so the verify screen opens with the countdown at 0 and the
        // back key freed.
        AppContext.firstRunFlag = true;
        tradingInProgress = false;
        secondText.setText("0");
        if (null != timer) {
            timer.cancel();
        }
    }

    /** 构造PBOC数据包到55域 */
    private String buildField55() {
        // Rebuilds field 55 for the sign screen as a hex TLV string from the tags the second
        // authorization returned. The tags go in the fixed order 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
        // 9F37, 50. A missing tag is still written, with length 00. result is assigned only at the
        // end, so any parse error returns an empty string.
        Map<String, TlvEntry2> tlvts1 = null;
        String result = "";
        try {
            StringBuilder tmpBuilder = new StringBuilder();
            tlvts1 = TlvParser2.parseToMap(pbocData);

            // 构造55域数据包
            TlvEntry2 tlv2 = tlvts1.get("9F26");
            if (null != tlv2) {
                // The length byte is a fixed 08 and is not computed from the value. 95 (05), 9B,
                // 9F36 and 82 (02), and 9F37 (04) are written the same way.
                tmpBuilder.append("9F2608");
                tmpBuilder.append(tlv2.getValue());
            } else {
                tmpBuilder.append("9F2600");
            }

            tlv2 = tlvts1.get("95");
            if (null != tlv2) {
                tmpBuilder.append("9505");
                tmpBuilder.append(tlv2.getValue());
            } else {
                tmpBuilder.append("9500");
            }

            tlv2 = tlvts1.get("4F");
            if (null != tlv2) {
                // The value's characters are hex-encoded again, and the length written is the
                // byte count of the result. A 16-character value becomes 32 hex
                // characters, written as length "10".
                byte[] bufApp = tlv2.getValue().getBytes();
                String tmpAid = IsoUtils.bytesToHex(bufApp);
                String tmpLen = Integer.toHexString(tmpAid.length() / 2)
                        .toUpperCase();
                tmpLen = IsoUtils.padLeftZeros(tmpLen, 2);// 补足2位
                tmpBuilder.append("4F");
                tmpBuilder.append(tmpLen);
                tmpBuilder.append(tmpAid);
            } else {
                tmpBuilder.append("4F00");
            }

            String tmpStr;
            // 构造5F34--非必须
            tlv2 = tlvts1.get("5F34");
            tmpStr = null != tlv2 ? tlv2.getValue() : null;
            if (null != tmpStr) {
                // The value goes through padLeftZeros to 4 characters to fill the two-byte length.
                // For example, 1 becomes 0001.
                tmpBuilder.append("5F3402");
                tmpBuilder.append(IsoUtils.padLeftZeros(tmpStr, 4));
            } else {
                tmpBuilder.append("5F3400");
            }

            // 构造9B--非必须
            tlv2 = tlvts1.get("9B");
            tmpStr = null != tlv2 ? tlv2.getValue() : null;
            if (null != tmpStr) {
                tmpBuilder.append("9B02");
                tmpBuilder.append(tmpStr);
            } else {
                tmpBuilder.append("9B00");
            }

            tlv2 = tlvts1.get("9F36");
            if (null != tlv2) {
                tmpBuilder.append("9F3602");
                tmpBuilder.append(tlv2.getValue());
            } else {
                tmpBuilder.append("9F3600");
            }

            tlv2 = tlvts1.get("82");
            if (null != tlv2) {
                tmpBuilder.append("8202");
                tmpBuilder.append(tlv2.getValue());
            } else {
                tmpBuilder.append("8200");
            }

            tlv2 = tlvts1.get("9F37");
            if (null != tlv2) {
                tmpBuilder.append("9F3704");
                tmpBuilder.append(tlv2.getValue());
            } else {
                tmpBuilder.append("9F3700");
            }

            tlv2 = tlvts1.get("50");
            if (null != tlv2) {
                String itemValue = tlv2.getValue();
                // 求出长度
                int itemLen = itemValue.length();
                // Converts hex characters to bytes, rounding an odd count up. For example, 9
                // characters give 5, written as 05.
                itemLen = itemLen % 2 == 0 ? itemLen / 2 : itemLen / 2 + 1;
                String lenStr = Integer.toHexString(itemLen).toUpperCase();
                lenStr = IsoUtils.padLeftZeros(lenStr, 2);// 补足2位

                tmpBuilder.append("50");
                tmpBuilder.append(lenStr);
                tmpBuilder.append(itemValue);
            } else {
                tmpBuilder.append("5000");
            }

            result = tmpBuilder.toString();
        } catch (Exception e) {
            // The raw reader data is logged. The empty result then reaches ME11Sign as field55.
            AppLog.error("TC value error data:" + pbocData);
        }
        AppLog.debug("field55 for sign:" + result);
        return result;
    }

    /**
     * bind page elements
     */
    private void bindViews() {
        // Must run after setContentView and before startTrade or checkLocation, because showError
        // and the timer write to these views.
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleText = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownText = (TextView) findViewById(R.id.count_down);
        secondText = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReasonText = (TextView) findViewById(R.id.fail_reason);
        continueButton.setOnClickListener(this);
    }

    /**
     * 重刷
     */
    private void retryIdRecognize() {
        // 170809 marks a retry. sendIdRecognize checks this code and, on approval, reopens the
        // verify screen instead of finishing.
        tradeData.processCode = "170809";// 1,7 ID识别
        startIdRecognize();
    }

    /**
     * ID识别
     */
    private void startIdRecognize() {
        // 添加网络检测
        if (!CommonUtils.isNetworkConnected(this)) {
            // No flag reset is needed on these early returns, because uiHandler cleared
            // tradingInProgress before calling here.
            showError(getString(R.string.network_not_connected));
            return;
        } else {
            if (AppContext.deviceConnected) {
                // The timer restarts for the new request with the same 60 s limit as the purchase.
                timer = new OperatorTimer(60 * 1000, 1000);
                timer.start();
            } else {
                // 设备未开机
                showError(getString(R.string.device_out));
                return;
            }
        }

        tradingInProgress = true;
        // The request runs off the UI thread. An escaping exception shows the fixed code E68.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendIdRecognize();
                } catch (Exception e) {
                    MessageSender.sendMessage(uiHandler, -100, ":E68");
                }
            }
        }.start();
    }

    /**
     * 发送ID识别请求
     */
    private void sendIdRecognize() {
        // Sends the entered cardholder data as an ID recognition request. It reuses the amount,
        // trace, batch and reference number that fillTradeData copied from the earlier reply, and
        // its answer comes back with the same message codes as the purchase.
        Iso8583Message iso = new Iso8583Message();
        UnionPayBean bean = new UnionPayBean();
        // 交易类型
        iso.setIsoData(TransType.ID_RECOGNIZE);
        // 主账号
        bean.setPan(AppContext.deviceSerialFlag);
        bean.setProcessCode(tradeData.processCode);
        bean.setAmount(tradeData.amount);
        bean.setSystemsTraceAuditNumber(tradeData.traceNo);
        bean.setDateExpiration(AppContext.deviceBindFlag);
        // 服务点条件码 00 持卡人在场
        bean.setPosConditionCode("00");
        bean.setRetrievalReferenceNumber(tradeData.retrievalReferenceNumber);
        // 设备终端号
        bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        bean.setCardAcceptorId(AppContext.getSecurityCode());
        // tradeData, now holding what the verify screen returned, is encoded and sent through
        // setCardholderIDCheck.
        bean.setCardholderIDCheck(tradeData.encodeField55());
        // 消息类型标识
        bean.setMsgTypeCode("22");
        bean.setBatchNo(tradeData.batchNo);
        bean.setTerminalAbility("6");
        bean.setCardConditionCode("0");
        bean.setOperator("01 ");
        bean.setCustomField632(AppContext.getLoginDate());
        iso.setUnionPay(bean);
        try {
            byte[] req = MessageBuilder.buildMessage(iso, this);
            RequestTransBean req2 = new RequestTransBean();
            req2.field5 = AppContext.getTfjDeviceUid();
            req2.loginKey = AppContext.getLkValue();
            req2.macKey = AppContext.getMkValue();
            req2.operatorCode = AppContext.getOcValue();
            req2.setData(req);
            TransHandler sender = new TransHandler();
            AppContext.transElapsedTime = System.currentTimeMillis();
            ResponseTransBean resBean = sender.send(req2);
            AppContext.transElapsedTime = System.currentTimeMillis()-AppContext.transElapsedTime;
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean ret = Iso8583Parser.parse(
                        resBean.msg8583, this);
                transResultCode = ret.responseCode;
                responseIcData = ret.icSystemRelated;
                if ("00".equals(transResultCode)) {// 交易成功
                    // Under the retry code, even an approval posts 50 and sends the user back to
                    // the verify screen. openCardholderVerify then empties the check code because
                    // the result is 00.
                    if ("170809".equals(tradeData.processCode)) {
                        // 提示重刷卡
                        MessageSender.sendMessage(uiHandler, 50, ret);
                    } else {
                        // 清算日期
                        dateSettlement = ret.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111"
                                : dateSettlement;
                        // 37域
                        retrievalReferenceNumber = ret
                                .getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber;
                        // 成功返回
                        MessageSender.sendEmptyMessage(uiHandler, 100);
                    }
                } else if ("C2".equals(transResultCode)
                        || "C3".equals(transResultCode)) {// 需持卡人验证
                    // C2 and C3 both reopen the verify screen after field 51 is decoded again.
                    MessageSender.sendMessage(uiHandler, 50, ret);
                } else {// 用户显示供参考的错误码
                    // errorCode is not updated here. If the router text is empty, showError shows
                    // the code stored by the purchase, or server err.
                    String transErrCode = transResultCode;
                    String errorMsg = AppContext.appRouter.getErrorMessage(
                            transErrCode, ErrorCategory.TRANS);
                    AppLog.debug("debug-98 errorMsg:" + errorMsg);
                    MessageSender.sendMessage(uiHandler, -100, errorMsg);
                }
            } else if ("01".equals(resBean.responseCode)
                    || "02".equals(resBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.sendMessage(uiHandler, -100,
                        getString(R.string.error_phone_mac));
            } else {
                AppLog.error("Trading-1");
                MessageSender.sendMessage(uiHandler, -100,
                        getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            AppLog.exception("Trading-2", e);
            MessageSender.sendEmptyMessage(uiHandler, -200);
        } catch (ItemIndexException e) {
            AppLog.exception("Trading-3", e);
            if (1 == e.index) {
                MessageSender.sendEmptyMessage(uiHandler, -600);
            } else {
                MessageSender.sendEmptyMessage(uiHandler, -700);
            }
        } catch (Exception e) {
            AppLog.exception("Trading-4", e);
            MessageSender.sendMessage(uiHandler, -100,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 判断gps,wifi定位
     */
    private void checkLocation() {
        // Runs only when no login date is stored. With GPS off, a non-cancelable dialog whose
        // button closes the screen is shown, and no trade starts.
        ContentResolver cResolver = getContentResolver();
        boolean gpsOpen = Settings.Secure.isLocationProviderEnabled(cResolver,
                LocationManager.GPS_PROVIDER);
        if (!gpsOpen) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(
                    getResources().getString(R.string.location_title))
            .setMessage(
                    getResources()
                            .getString(R.string.location_gps_tip))
            .setPositiveButton(
                    getResources().getString(R.string.gps_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog,
                                int pWhich) {
                            finish();
                        }
                    });
            builder.show();
        } else {
            // Local handler for the location dialogs. Both 10000 and 10001 stop tracking and close
            // the screen, and errors from stopTracking are ignored so that finish still runs.
            final LocationData locationData = new LocationData();
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 10000:
                    case 10001:
                        try {
                            locationHelper.stopTracking();
                        } catch (Exception e) {
                        } finally {
                            finish();
                        }
                    }
                }
            };

            // Non-cancelable while locating. Its only button posts 10000, which stops tracking and
            // closes the screen.
            final ProgressDialog dialog = new ProgressDialog(this);// 定位弹窗
            dialog.setTitle(
                    getResources().getString(R.string.location_title));
            dialog.setMessage(
                    getResources().getString(R.string.location_ing));
            String cancel = getResources().getString(R.string.btn_cancel);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Message msg = new Message();
                            msg.what = 10000;
                            handler.sendMessage(msg);
                        }
                    });
            dialog.show();
            // The callback takes the fix from the lefulocation preferences, not from its
            // arguments. The islocation entry there tells a fresh fix apart from a failed one.
            locationHelper = new LocationHelper(
                    ME11Trading.this, new LocationCallback() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onLocationReceived() {
                            dialog.dismiss();
                            SharedPreferences saveInfo = getSharedPreferences(
                                    "lefulocation", 0);
                            String latitude = saveInfo.getString(
                                    "latitude", "");
                            String lontitude = saveInfo.getString(
                                    "longitude", "");
                            String islocation = saveInfo.getString(
                                    "islocation", "");
                            // "y" marks a fresh fix. On failure the dialog's cancel stops tracking
                            // and closes this screen without a trade.
                            if (!islocation.equals("y")) {
                                new AlertDialog.Builder(
                                        ME11Trading.this)
                                .setCancelable(false)
                                .setTitle(
                                        getResources()
                                                .getString(
                                                        R.string.location_title))
                                .setMessage(
                                        getResources()
                                                .getString(
                                                        R.string.location_failture))
                                .setNegativeButton(
                                        R.string.btn_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                handler.sendEmptyMessage(10000);
                                            }
                                        }).show();
                            } else {
                                // islocation is cleared after it is read, so a later check needs a
                                // new fix.
                                locationData.latitude = latitude;
                                locationData.longitude = lontitude;
                                locationHelper.saveLocationPref(
                                        "islocation", "");
                                double latitudeDouble = Double
                                        .parseDouble(locationData
                                                .latitude);
                                double longitudeDouble = Double
                                        .parseDouble(locationData
                                                .longitude);
                                // Formats both coordinates to five decimals with a T prefix. For
                                // example, 31.2304 and 121.4737 give T31.23040|121.47370.
                                String mobileLocationStr = "T"
                                        + String.format(
                                                "%.5f",
                                                latitudeDouble)
                                        + "|"
                                        + String.format(
                                                "%.5f",
                                                longitudeDouble);
                                AppLog.debug("## latitude,lontitude: "
                                        + mobileLocationStr);
                                AppContext
                                .saveLocationInfo(
                                        ME11Trading.this,
                                        mobileLocationStr);
                                // Message 800 runs startTrade on the UI thread, which still
                                // requires the login date to pass isValidDate.
                                MessageSender.sendEmptyMessage(uiHandler, 800);
                            }
                        }
                    });

        }

    }

    /*********************** mac call back ***************************************/
    @Override
    public String convert(String mobileData) {
        // Both fields are cleared so that a MAC from an earlier call is not returned. The loop
        // accepts only a value that differs from lastMac. It sleeps between polls, so it must not
        // run on the UI thread.
        mac = null;
        lastMac = null;
        AppContext.newlandAdController.adGetMAC(mobileData,
                new GetMACListener() {
                    @Override
                    public void result(String mac, int eventId) {
                        // eventId 0 stores the MAC for the polling loop. Any other eventId is only
                        // logged, and the loop then runs out and returns null.
                        if (eventId == 0) {
                            ME11Trading.this.mac = mac;
                            AppLog.debug("get mac:" + ME11Trading.this.mac);
                        } else {
                            AppLog.debug("计算mac失败:" + eventId);
                        }
                    }
                });
        // 等待新的 mac，被中断时不计次
        int j = 0;
        // The counter stops after 101 empty polls of 200 ms each, about 20.2 seconds. If no
        // value arrives by then, null is returned.
        while (j <= 100) {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + mac + ",mac:" + lastMac);
                if (mac == null || mac.equals(lastMac)) {
                    j++;
                    continue;
                }
                // The first new value ends the loop and becomes the result.
                lastMac = mac;// update lastMac
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }

        AppLog.debug("generate mac: " + lastMac);

        return lastMac;
    }

    /**
     * 计时器
     * 
     * @param millisInFuture
     * @param countDownInterval
     */
    class OperatorTimer extends CountDownTimer {
        public OperatorTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After 60 s with no uiHandler message, the countdown shows 0 and the timeout error
            // appears. A reply that arrives later is still handled by uiHandler.
            secondText.setText("0");
            if (null != timer) {
                timer.cancel();
            }
            showError(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left. For example, 45 800 ms shows 45.
            long second = millisUntilFinished / 1000;
            secondText.setText("" + second);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 144 is the verify screen. Result 256 copies the input into tradeData: only the check
        // code when mode is 2, otherwise CVV2, valid date, ID number and phone. It then posts 60.
        // Result 1280 shows the cv_input_t6 text. Result 1024 posts 60 with arg1 1024, which
        // resends under 170809. Any other result posts nothing.
        if (144 == requestCode) {
            if (256 == resultCode) {
                if (tradeData.mode == 2) {
                    tradeData.setCheckCode(data
                            .getStringExtra("checkCode"));
                } else {
                    tradeData.setCvv2(data
                            .getStringExtra("cvv2"));
                    tradeData.setValidDate(data
                            .getStringExtra("validDate"));
                    tradeData.setIdCardNo(data
                            .getStringExtra("IDCardNo"));
                    tradeData.setPhoneNo(data
                            .getStringExtra("phoneNo"));
                }

                MessageSender.sendEmptyMessage(uiHandler, 60);
            } else if (1280 == resultCode) {
                MessageSender.sendMessage(uiHandler, -100,
                        getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                MessageSender.sendMessageWithArg(uiHandler, 60,
                        1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // The continue button is made visible by showError. It opens ConsumeScreen for a new
        // swipe, reports the device model and closes this screen.
        switch (v.getId()) {
        case R.id.swipe_continue: {
            Intent i = new Intent(ME11Trading.this, ConsumeScreen.class);
            startActivity(i);
            CommonUtils.reportDeviceModel(DeviceModel.ME11);
            finish();
            break;
        }
        }
    }

    // 程序启动
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        bindViews();
        // getLoginDate() is trimmed here, so a null value would throw. A blank date means there is
        // no location yet, and checkLocation must run before any trade.
        if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {// 为空时先定位
            checkLocation();
        } else {
            startTrade();
        }
    }

    // 程序结束
    @Override
    protected void onDestroy() {
        uiHandler = null;
        super.onDestroy();
    }

    // dispatch key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed on this screen. Back is refused with a toast while
        // tradingInProgress is set. Otherwise back opens OrderScreen, reports the device model and
        // closes this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (tradingInProgress) {
                CommonUtils
                        .showToast(this, getString(R.string.trading));
                return true;
            } else {
                Intent i = new Intent(this, OrderScreen.class);
                startActivity(i);
                CommonUtils.reportDeviceModel(DeviceModel.ME11);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
