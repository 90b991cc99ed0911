/*
 * Runs one card purchase as an Android screen. On creation it checks the network, the reader
 * connection and the location, starts a 60-second countdown, and on a worker thread builds an ISO
 * 8583 purchase from values held in AppContext, sends it through TransHandler and parses the
 * reply. The worker reports back to the UI thread through handler message codes (100, 50, -100 and
 * others), which lead to signing, a cardholder verification screen, or the failure view.
 * Verification round-trips through TransCardHolderVerify and resends an ID recognition message
 * built from dataContainer. For IC cards the host result is passed back to the reader through
 * dynamicApi before signing, and convert blocks while polling the reader for a MAC.
 */
package com.jalsafen.zyt.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.CancelCallback;
import com.zaldalia.p27.lib.swiper.MacCallback;
import com.zaldalia.p27.lib.swiper.OnlineCallback;
import com.zaldalia.p27.lib.swiper.OnlineRequest;
import com.zaldalia.p27.lib.swiper.OnlineResponse;
import com.zaldalia.p27.lib.util.BleLog;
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
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DLTrading extends Activity implements View.OnClickListener, TextConverter {
    private RelativeLayout contentLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView countDownView;
    private TextView secondLabel;
    private TextView secondsView;
    private Button continueButton;
    private TextView failLabel;
    private TextView failReason;
    private TradingCountDownTimer timer;
    /**
     * Gates the back key in onKeyDown: while true, back only shows a "trading" notice. Every
     * handler message, every failure and markTradeComplete clear it.
     */
    private boolean inProgress = true;
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * Host response code from the last parsed reply. It stays "99" until one is parsed, and
     * handleError sends it to the reader as the authorization code.
     */
    private String responseCode = "99";
    private String adData;
    /**
     * Built by buildTcData after the reader's online step, and passed to DLSign only for IC cards.
     * It stays null if that step fails.
     */
    private String field55ForSign;
    /**
     * Shown by showFailure as "交易失败 ：<code>" when the failure text is empty.
     */
    private String errorCode;
    private String icData;
    /**
     * convert waits until currentMac, set by the reader callback, differs from lastMac. This keeps
     * a MAC left over from an earlier call from being taken as the new one.
     */
    private String lastMac = null;
    private String currentMac = null;

    /**
     * Carries verification data across the verify screen round trip: filled from the host reply,
     * updated from the screen's result, then encoded into sendIdRecognize.
     */
    private CardSecurityData dataContainer = new CardSecurityData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.transaction_layout);
        // Views must be bound before startTrade, because its failure paths call showFailure, which
        // writes to them.
        bindViews();
        startTrade();
        dataContainer = new CardSecurityData();
    }

    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondsView = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        continueButton.setOnClickListener(this);
    }

    /**
     * Checks run in order: network, then reader, then location; the first one that fails decides
     * the message shown. On an invalid location the countdown has already started but no request
     * is sent, so after 60 seconds onFinish replaces the notice with the timeout failure.
     */
    private void startTrade() {
        if (CommonUtils.isNetworkAvailable(DLTrading.this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                timer = new TradingCountDownTimer(60 * 1000, 1000);
                timer.start();
                inProgress = true;
                if (!CommonUtils.isLocationValid(AppContext.getLocateData())) {
                    inProgress = false;
                    CommonUtils.showMessage(DLTrading.this, getString(R.string.location_failed_tip));
                } else {
                    // The network exchange blocks, so it runs off the UI thread. Anything that
                    // escapes sendPurchase becomes a -100 failure showing the code text.
                    Thread th = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sendPurchase();
                            } catch (Exception e) {
                                MessageSender.send(handler, -100, ":dlE45");
                            }
                        }
                    };
                    th.start();
                }
            } else {
                showFailure(getString(R.string.device_out));
            }
        } else {
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Same checks as startTrade minus location. It is reached from handler message 60 after the
     * verify screen returns, and resends the verification data instead of a purchase.
     */
    private void startIdRecognize() {
        if (CommonUtils.isNetworkAvailable(DLTrading.this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                timer = new TradingCountDownTimer(60 * 1000, 1000);
                timer.start();
                inProgress = true;
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendIdRecognize();
                        } catch (Exception e) {
                            MessageSender.send(handler, -100, ":E68");
                        }
                    }
                };
                th.start();
            } else {
                showFailure(getString(R.string.device_out));
            }
        } else {
            showFailure(getString(R.string.network_not_connected));
        }
    }

    private void restartIdRecognize() {
        // sendIdRecognize puts cvv2 in the processing code. On a "00" reply, this value sends the
        // flow back to verification (message 50) instead of success.
        dataContainer.cvv2 = "170809";
        startIdRecognize();
    }

    /**
     * Runs on the worker thread. Everything shared with the UI thread (responseCode, adData,
     * dateSettlement, retrievalReferenceNumber, errorCode) is written before the handler message
     * that reads it is sent.
     */
    private void sendPurchase() {
        Iso8583Message iso8583Message;
        UnionPayBean unionPayBean;
        iso8583Message = new Iso8583Message();
        unionPayBean = new UnionPayBean();
        iso8583Message.setIsoData(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.transAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        // Entry mode depends on card type and PIN. When deviceIdFlag equals the all-F value, no
        // PIN is set (022 or 052); otherwise it is sent as the PIN with security control info (021
        // or 051). For any other deviceLinkFlag no entry mode or PIN is set at all.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {//磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {//免密
                unionPayBean.setPosEntryModeCode("022");
            } else {//密码
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {//免密
                unionPayBean.setPosEntryModeCode("052");
            } else {//密码
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards send PAN, expiry, sequence number and chip data explicitly. Magnetic
            // cards rely on track 2, set below for both types.
            unionPayBean.setPan(AppContext.deviceSerialFlag);
            unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
            unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.deviceVersionFlag);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        String model = Build.MODEL;
        // Builds the DF53 value: "Android|" plus model and version plus "|TTF". For model "M1" and
        // version "3.0" it is "Android|M1|3.0|TTF". With an empty model it becomes
        // "Android|OTHER|3.0|TTF".
        StringBuffer buffer = new StringBuffer();
        buffer.append("Android|");
        AppLog.debug("VIP标识----" + AppContext.getVipFlag());
        TlvEntry[] tlvEntries = null;
        String mccCode = null;
        // For flag "S", slots are DF42, DF52, DF53, and DF40 as a fourth slot only when both NPA
        // and MCC codes are present. DF42 holds the product type if set, otherwise the MCC (with
        // NPA) or the literal "S". Every slot of the chosen array size is filled before encoding.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            String npaCode = AppContext.getNpaCode();
            mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(npaCode) && !TextUtils.isEmpty(mccCode)) {
                tlvEntries = new TlvEntry[4];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvEntries[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvEntries[3] = new TlvEntry("DF40", npaCode.getBytes());
            } else {
                tlvEntries = new TlvEntry[3];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvEntries[0] = new TlvEntry("DF42", "S".getBytes());
                }
            }
            tlvEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
            String versionName = AppContext.appVersionName;
            if (!TextUtils.isEmpty(model)) {
                buffer.append(model + "|" + versionName);
            } else {
                buffer.append("OTHER|" + versionName);
            }
            buffer.append("|TTF");
            tlvEntries[2] = new TlvEntry("DF53", buffer.toString().getBytes());
            unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvEntries)));
        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
            String npaCode = AppContext.getNpaCode();
            mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(npaCode) && !TextUtils.isEmpty(mccCode)) {
                tlvEntries = new TlvEntry[4];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvEntries[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvEntries[3] = new TlvEntry("DF40", npaCode.getBytes());
            } else {
                tlvEntries = new TlvEntry[3];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvEntries[0] = new TlvEntry("DF42", "Y".getBytes());
                }
            }
            tlvEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
            String versionName = AppContext.appVersionName;
            if (!TextUtils.isEmpty(model)) {
                buffer.append(model + "|" + versionName);
            } else {
                buffer.append("OTHER|" + versionName);
            }
            buffer.append("|TTF");
            tlvEntries[2] = new TlvEntry("DF53", buffer.toString().getBytes());
            unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvEntries)));
        } else {
            String npaCode = AppContext.getNpaCode();
            mccCode = AppContext.getMccCode();
            if (!TextUtils.isEmpty(npaCode) && !TextUtils.isEmpty(mccCode)) {
                tlvEntries = new TlvEntry[4];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvEntries[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvEntries[2] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvEntries[3] = new TlvEntry("DF40", npaCode.getBytes());
            } else if (!TextUtils.isEmpty(AppContext.getProductType())) {
                tlvEntries = new TlvEntry[3];
                tlvEntries[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
            } else {
                tlvEntries = new TlvEntry[2];
            }
            tlvEntries[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
            String versionName = AppContext.appVersionName;
            if (!TextUtils.isEmpty(model)) {
                buffer.append(model + "|" + versionName);
            } else {
                buffer.append("OTHER|" + versionName);
            }
            buffer.append("|TTF");
            tlvEntries[1] = new TlvEntry("DF53", buffer.toString().getBytes());
            // The TLV entries are encoded, hex-converted and sent as the cardholder ID check
            // field.
            unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvEntries)));
        }
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        iso8583Message.setUnionPay(unionPayBean);
        try {
            logTransaction(iso8583Message);
            // Passes this activity as the TextConverter; its convert method computes a MAC through
            // the card reader, blocking for up to about 20 seconds.
            byte[] msg8583 = MessageBuilder.buildMessage(iso8583Message, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            bytesToHex(msg8583);
            requestTransBean.setData(msg8583);
            logRequest(requestTransBean);
            TransHandler transHandler = new TransHandler();

            // timeU first holds the start time, then is replaced by the elapsed milliseconds of
            // the send.
            AppContext.timeU = System.currentTimeMillis();
            ResponseTransBean resBean = transHandler.send(requestTransBean);
            AppContext.timeU = System.currentTimeMillis() - AppContext.timeU;
            // There are two levels of result. resBean.responseCode is the result of the exchange
            // itself; the ISO reply inside msg8583 has its own responseCode, checked below.
            if ("00".equals(resBean.responseCode)) {//总返回成功
                UnionPayBean unionBean = Iso8583Parser.parse(resBean.msg8583, this);
                // Computes a MAC over the whole reply in hex, which also updates lastMac and
                // currentMac.
                convert(IsoUtils.bytesToHex(resBean.msg8583));
                responseCode = unionBean.responseCode;
                adData = unionBean.icSystemRelated;
                // On approval, the settlement date and reference number are captured, with fixed
                // fallbacks when absent. startSign joins them into uniqueSrc.
                if ("00".equals(responseCode)) {
                    AppContext.flagAt = true;
                    dateSettlement = unionBean.getDateSettlement();
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = unionBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                    MessageSender.send(handler, 100);//处理交易成功
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    MessageSender.send(handler, 50, unionBean);//持卡人验证
                } else if ("A0".equals(responseCode)) {
                    startActivity(new Intent(DLTrading.this, InitializationDL.class));
                    finish();
                } else if (isRedirectCode(unionBean.errMsg)) {
                    startActivity(new Intent(DLTrading.this, InitializationDL.class));
                    finish();
                } else if (TextUtils.isEmpty(unionBean.errMsg)) {
                    // errorCode is set so that showFailure still shows the code if the router has
                    // no message for it.
                    errorCode = responseCode;
                    AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                    String errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
                    AppLog.debug("errorMsg--" + errorMsg);
                    MessageSender.send(handler, -100, errorMsg);//处理交易失败
                } else {
                    // Lookup order: paramMap by the code pulled from errMsg, then appRouter by
                    // responseCode.
                    errorCode = CommonUtils.extractErrorCode(unionBean.errMsg);
                    String errorMsg = AppContext.paramMap.get(errorCode);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
                    }
                    AppLog.error("transErrCode---" + errorCode);
                    MessageSender.send(handler, -100, errorMsg);//处理交易失败
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                MessageSender.send(handler, -100, getString(R.string.error_phone_mac));//处理交易失败
            } else if ("08".equals(resBean.responseCode)) {
                // A "08" result from the exchange also leads to re-initialization.
                startActivity(new Intent(DLTrading.this, InitializationDL.class));
                finish();
            } else if (TextUtils.isEmpty(resBean.errorMsg)) {
                // On this path the ISO reply was never parsed, so responseCode still holds its
                // earlier value ("99" for a first attempt).
                errorCode = responseCode;
                AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                String errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
                AppLog.debug("errorMsg--" + errorMsg);
                MessageSender.send(handler, -100, errorMsg);//处理交易失败
            } else {
                errorCode = CommonUtils.extractErrorCode(resBean.errorMsg);
                String errorMsg = AppContext.paramMap.get(errorCode);
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
                }
                AppLog.error("transErrCode---" + errorCode);
                MessageSender.send(handler, -100, errorMsg);//处理交易失败
            }
        } catch (SocketCoreException e) {
            AppLog.error("Trading-2", e);
            MessageSender.send(handler, -200);//处理交易失败
        } catch (ItemIndexException e) {
            AppLog.error("Trading-3", e);
            if (1 == e.index) {
                MessageSender.send(handler, -600);//处理交易失败
            } else {
                MessageSender.send(handler, -700);//处理交易失败
            }
        } catch (Exception e) {
            AppLog.error("Trading-4", e);
            MessageSender.send(handler, -100, getString(R.string.error_other_code));//处理交易失败
        }
    }

    /**
     * Debug dump of the request inputs; PIN and track 2 are written as "***", other values as they
     * are.
     */
    private void logTransaction(Iso8583Message iso8583Message) {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("AppContext.amount : " + AppContext.transAmount)
                .append("  AppContext.traceNo :  " + AppContext.traceNo)
                .append(" systemTrackingNumber :  " + AppContext.traceNo)
                .append(" pinBlock :  ***")
                .append(" debitCardNoField2 :  " + AppContext.deviceSerialFlag)
                .append(" validity :  " + AppContext.deviceBindFlag)
                .append(" panSerial :  " + AppContext.deviceReadyFlag)
                .append(" field55 :  " + AppContext.deviceTypeFlag)
                .append(" track2Data :  ***")
                .append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
                .append("AppContext.getLocateData():" + AppContext.getLocateData())
                .append("batchNo:" + AppContext.batchNo)
        ;
        AppLog.debug("+++++++++++++++++++" + logBuffer.toString());
    }

    /**
     * Debug dump of the transport fields; the MAC and login keys are written as "***".
     */
    private void logRequest(RequestTransBean requestTransBean) {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.idNo)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + AppContext.deviceStatusFlag)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.traceNo)
                .append(" .amount " + AppContext.transAmount)
                .append(" .field55 " + AppContext.deviceTypeFlag)
                .append(" .panSerial " + AppContext.deviceReadyFlag)
                .append(" .validity " + AppContext.deviceBindFlag)
                .append(" .pinBlock ***");
        AppLog.debug("+++++++++++++++++++" + logBuffer.toString());
    }

    /**
     * Reuses purchase fields to carry verification data: processing code ← cvv2, amount ←
     * validDate, trace number ← idCardNo, reference number ← checkCode, batch ← phoneNo.
     * fillDataContainer reads the same fields back from the reply, so both mappings must change
     * together.
     */
    private void sendIdRecognize() {
        Iso8583Message iso8583Message;
        UnionPayBean unionPayBean;
        iso8583Message = new Iso8583Message();
        unionPayBean = new UnionPayBean();
        iso8583Message.setIsoData(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.deviceSerialFlag);
        unionPayBean.setProcessCode(dataContainer.cvv2);
        unionPayBean.setAmount(dataContainer.validDate);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.idCardNo);
        unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.checkCode);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.encodeField55());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.phoneNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLocateData());
        iso8583Message.setUnionPay(unionPayBean);
        try {
            byte[] msg8583 = MessageBuilder.buildMessage(iso8583Message, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(msg8583);
            TransHandler transHandler = new TransHandler();
            AppContext.timeU = System.currentTimeMillis();
            ResponseTransBean resBean = transHandler.send(requestTransBean);
            AppContext.timeU = System.currentTimeMillis() - AppContext.timeU;
            // Unlike sendPurchase, the reply is parsed without calling convert on it, and
            // errorCode is not set on failures.
            if ("00".equals(resBean.responseCode)) {
                AppLog.debug("++++++++++++++++++ macXORSource MFTrading ------->  ");
                UnionPayBean unionBean = Iso8583Parser.parse(resBean.msg8583, this);
                responseCode = unionBean.responseCode;
                adData = unionBean.icSystemRelated;
                if ("00".equals(responseCode)) {
                    // A "00" reply after restartIdRecognize (cvv2 still holding its value) sends
                    // the flow back to verification. Any other "00" completes the trade like a
                    // purchase approval.
                    if ("170809".equals(dataContainer.cvv2)) {
                        MessageSender.send(handler, 50, unionBean);//持卡人验证
                    } else {
                        dateSettlement = unionBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = unionBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        MessageSender.send(handler, 100);//处理交易成功
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    MessageSender.send(handler, 50, unionBean);//持卡人验证
                } else {
                    String errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
                    MessageSender.send(handler, -100, errorMsg);//处理交易失败
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.send(handler, -100, getString(R.string.error_phone_mac));//处理交易失败
            } else {
                AppLog.error("Trading-1");
                MessageSender.send(handler, -100, getString(R.string.error_other_code));//处理交易失败
            }
        } catch (SocketCoreException e) {
            AppLog.error("Trading-2", e);
            MessageSender.send(handler, -200);//处理交易失败
        } catch (ItemIndexException e) {
            AppLog.error("Trading-3", e);
            if (1 == e.index) {
                MessageSender.send(handler, -600);//处理交易失败
            } else {
                MessageSender.send(handler, -700);//处理交易失败
            }
        } catch (Exception e) {
            AppLog.error("Trading-4", e);
            MessageSender.send(handler, -100, getString(R.string.error_other_code));//处理交易失败
        }
    }

    /**
     * Runs on the main thread. Every message clears inProgress first; message 60 sets it again
     * through startIdRecognize once its checks pass.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            inProgress = false;
            switch (msg.what) {
                case -700:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

                case -600:
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;

                case -200:
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;

                // -101 carries text that is shown as is. It comes from reader callbacks and can
                // replace a failure text that is already on screen.
                case -101:
                    showFailure(msg.obj == null ? "" : (String) msg.obj);
                    break;

                // -100 goes through handleError so that IC cards also report the decline to the
                // reader.
                case -100:
                    String failMsg = msg.obj == null ? "" : (String) msg.obj;
                    handleError(failMsg);
                    break;

                case 50:
                    // Stops the countdown before the verification screen opens, so the 60 seconds
                    // do not expire while the user types.
                    markTradeComplete();
                    UnionPayBean unionBean = (UnionPayBean) msg.obj;
                    fillDataContainer(unionBean);
                    startCardholderVerify(unionBean);
                    break;

                case 60:
                    // 1024 equals the 0x400 that onActivityResult sends with message 60 when the
                    // verify screen returns 0x400. That path resends through restartIdRecognize.
                    if (1024 == msg.arg1) {
                        restartIdRecognize();
                    } else {
                        startIdRecognize();
                    }
                    break;

                case 100:
                    proceedAfterAuth();
                    break;

                case 300:
                    startSign();
                    break;

                case 400:
                    cancelCardReader();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reads the verification fields from the reply, mirroring the request fields used in
     * sendIdRecognize. cvv2 is reset to its own value here, and a non-empty expiry from AppContext
     * overrides validDate.
     */
    private void fillDataContainer(UnionPayBean bean) {
        dataContainer.validDate = bean.amount;
        dataContainer.phoneNo = bean.batchNo;
        dataContainer.checkCode = bean.retrievalReferenceNumber;
        dataContainer.idCardNo = bean.systemsTraceAuditNumber;
        dataContainer.cvv2 = "000909";
        if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
            dataContainer.setValidDate(AppContext.deviceBindFlag);
        }
    }

    /**
     * Relies on the responseCode field written by the worker before message 50. C1 clears the
     * container. C2 and C3 must parse the reply's check TLV, and a parse failure ends the trade
     * with ":E67". C2 also sets its own cvv2 value and clears the check code.
     */
    private void startCardholderVerify(UnionPayBean unionPayBean) {
        if ("C1".equals(responseCode)) {
            dataContainer.reset();
        }
        if ("C2".equals(responseCode)) {
            String respTlv = unionPayBean.getCardholderIDCheck();
            if (!dataContainer.parseCheckResult(respTlv)) {
                MessageSender.send(handler, -100, ":E67");
                return;
            }
            dataContainer.cvv2 = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String respTlv = unionPayBean.getCardholderIDCheck();
            if (!dataContainer.parseCheckResult(respTlv)) {
                MessageSender.send(handler, -100, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.setCheckCode("");
        }
        Intent intent = new Intent(DLTrading.this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        // Request code 0x90 is matched in onActivityResult.
        startActivityForResult(intent, 0x90);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (0x90 == request) {
            // 0x100 means input was entered. Mode 2 only collects a check code; other modes
            // collect cvv2, validity, ID number and phone. Message 60 then resends. Any result
            // other than 0x100, 0x500 or 0x400 sends nothing.
            if (0x100 == result) {
                if (dataContainer.mode == 2) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIdCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                MessageSender.send(handler, 60);
            } else if (0x500 == result) {
                MessageSender.send(handler, -100, getString(R.string.cv_input_t6));
            } else if (0x400 == result) {
                MessageSender.send(handler, 60, 0x400);
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * For IC cards the declined responseCode is passed to the reader. Reader errors arrive later
     * as -101 and overwrite the failure text that showFailure writes right after this.
     */
    private void handleError(String failMsg) {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            try {
                OnlineRequest r = new OnlineRequest();
                AppLog.error("-=-=-=-=-=-=error+++:" + responseCode);
                r.authResponseCode = responseCode;
                AppContext.dynamicApi.onlineProcess(r, new OnlineCallback() {
                    @Override
                    public void onError(int i, String s) {
                        MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E50#") + i + getString(R.string.error_conform_order));
                    }

                    @Override
                    public void onResult(OnlineResponse onlineResponse) {
                    }
                });
            } catch (Exception e) {
                AppLog.error("onlineDataProcess error:", e);
                MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
            }
        }
        inProgress = false;
        showFailure(failMsg);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * For IC cards, signing starts only when the reader callback posts message 300. If the call
     * throws, 300 is still sent and signing proceeds with field55ForSign unset.
     */
    private void proceedAfterAuth() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            try {
                OnlineRequest r = new OnlineRequest();
                r.authResponseCode = responseCode;
                r.iccData = adData;
                sendIcRequest(r);
            } catch (Exception e) {
                MessageSender.send(handler, 300);
            }
        } else {
            startSign();
        }
    }

    /**
     * Compares the whole errMsg string against six codes, so a longer message containing one of
     * them does not match. Empty or null returns false.
     */
    private boolean isRedirectCode(String code) {
        return !TextUtils.isEmpty(code) && ("000035".equals(code) || "000038".equals(code) || "000015".equals(code) || "000016".equals(code) || "000037".equals(code) || "000105".equals(code));
    }

    /**
     * Reached only through handler message 400.
     */
    private void cancelCardReader() {
        AppContext.dynamicApi.cancel(new CancelCallback() {
        });
    }

    /**
     * Both outcomes lead to message 300 and signing, except when the reader returns null TLV data,
     * which fails with ":E531". A reader error skips buildTcData, so field55ForSign stays null.
     */
    private void sendIcRequest(OnlineRequest onlineRequest) {
        AppContext.dynamicApi.onlineProcess(onlineRequest, new OnlineCallback() {
            @Override
            public void onError(int i, String reason) {
                MessageSender.send(handler, 300);
            }

            @Override
            public void onResult(OnlineResponse onlineResponse) {
                String icData = onlineResponse.getTlvData();
                if (icData == null) {
                    MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
                    return;
                }
                DLTrading.this.icData = icData;
                field55ForSign = buildTcData();
                MessageSender.send(handler, 300);
            }
        });
    }

    /**
     * Rebuilds TC data in a fixed tag order with fixed lengths: 9F26 is 8 bytes, 95 is 5, 5F34,
     * 9B, 9F36 and 82 are 2 each, and 9F37 is 4. The values are taken as hex without a length
     * check. A missing tag throws inside the try, and an empty string is returned.
     */
    private String buildTcData() {
        String tcStr = "";
        try {
            StringBuilder tcBuilder = new StringBuilder();
            Map<String, TlvEntry2> tlvMap = TlvParser2.parseToMap(icData);
            tcBuilder.append("9F2608").append(tlvMap.get("9F26").getValue());
            tcBuilder.append("9505").append(tlvMap.get("95").getValue());
            // The 4F length is the byte count of the hex-encoded value. A 16-character value
            // becomes 16 bytes and 32 hex digits, and the length written is "10".
            tcBuilder.append("4F").append(IsoUtils.padLeftZeros(Integer.toHexString(IsoUtils.bytesToHex(tlvMap.get("4F").getValue().getBytes()).length() / 2).toUpperCase(), 2)).append(IsoUtils.bytesToHex(tlvMap.get("4F").getValue().getBytes()));
            tcBuilder.append("5F3402").append(IsoUtils.padLeftZeros(tlvMap.get("5F34").getValue(), 4));
            tcBuilder.append("9B02").append(tlvMap.get("9B").getValue());
            tcBuilder.append("9F3602").append(tlvMap.get("9F36").getValue());
            tcBuilder.append("8202").append(tlvMap.get("82").getValue());
            tcBuilder.append("9F3704").append(tlvMap.get("9F37").getValue());
            // The length of tag 50 is its hex length halved and rounded up. A 13-character value
            // gives 7, written as "07"; a 12-character value gives "06".
            String data50 = tlvMap.get("50").getValue();
            int data50Len = data50.length();
            tcBuilder.append("50").append(IsoUtils.padLeftZeros(Integer.toHexString(data50Len % 2 == 0 ? data50Len / 2 : data50Len / 2 + 1).toUpperCase(), 2)).append(data50);
            tcStr = tcBuilder.toString();
        } catch (Exception e) {
            AppLog.error("TC value error data:" + icData);
        }
        return tcStr;
    }

    /**
     * uniqueSrc joins settlement date and reference number, for example "0612" plus "123456789012"
     * gives "0612123456789012". The timer is cancelled before leaving so onFinish cannot fire on a
     * finished screen.
     */
    private void startSign() {
        AppContext.firstRunFlag = true;
        Intent intent = new Intent(this, DLSign.class);
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            intent.putExtra("field55ForSign", field55ForSign);
        }
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (timer != null) {
            timer.cancel();
        }
        startActivity(intent);
        finish();
    }

    private void markTradeComplete() {
        AppContext.firstRunFlag = true;
        inProgress = false;
        secondsView.setText("0");
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Can be called more than once, each time rewriting the same views. An empty message falls
     * back to errorCode, or to the "server err" text when no code is known.
     */
    private void showFailure(String failMsg) {
        if (TextUtils.isEmpty(failMsg)) {
            if (TextUtils.isEmpty(errorCode)) {
                failMsg = "交易失败 ：server err";
            } else {
                failMsg = "交易失败 ：" + errorCode;
            }
        }
        AppContext.firstRunFlag = true;
        inProgress = false;
        if (timer != null) {
            timer.cancel();
        }
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondsView.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        // The continue button becomes the only way forward; onClick opens a new swipe on
        // ConsumeScreen.
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.transaction_error));
        continueButton.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReason.setText(failMsg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.swipe_continue):
                startActivity(new Intent(DLTrading.this, ConsumeScreen.class));
                finish();
                break;
        }
    }

    /**
     * Created on the main thread in startTrade or startIdRecognize, so its callbacks run there and
     * may touch views.
     */
    class TradingCountDownTimer extends CountDownTimer {
        public TradingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondsView.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            // When the countdown ends with no result, the screen shows the same timeout text as a
            // network timeout (-200).
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left: 59999 ms becomes 59.
            long seconds = millisUntilFinished / 1000;
            secondsView.setText("" + seconds);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        // Volume keys return true without reaching super, so they are consumed here. Back is
        // refused while inProgress is set; otherwise it returns to ConsumeScreen.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (inProgress) {
                    CommonUtils.showMessage(DLTrading.this, getString(R.string.trading));
                } else {
                    startActivity(new Intent(DLTrading.this, ConsumeScreen.class));
                    finish();
                }
            } else {
                isHandled = super.onKeyDown(keyCode, event);
            }
        }

        return isHandled;
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so none of them updates views of a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        CommonUtils.cleanUp();
        handler = null;
        super.onDestroy();
    }

    @Override
    public String convert(String tlv) {
        // Appends 16 zero hex digits (8 zero bytes) to the input before asking the reader for a
        // MAC over it.
        byte[] macXOR = CommonUtils.hexToBytes(tlv + "0000000000000000");
        final AtomicBoolean macFailed = new AtomicBoolean(false);
        AppContext.dynamicApi.calculateMac(macXOR, new MacCallback() {
            @Override
            public void onError(int i, String s) {
                AppLog.debug("计算mac失败:" + i + "," + s);
                macFailed.set(true);
            }

            @Override
            public void onResult(byte[] bytes) {
                currentMac = BleLog.bytesToHex(bytes);
                AppLog.debug("get mac:" + currentMac);
            }
        });

        AppLog.debug("++++++++++++++++++ macXORSource MFTrading ------->  " + tlv + "  oldMac -----> " + currentMac);

        // Poll for a new MAC from the reader; an interrupted sleep does not count as an attempt
        int i = 0;
        // Checks every 200 ms for 101 rounds, about 20 seconds. A reader error throws to the
        // caller. If the time runs out, the previous lastMac is returned (null on the very first
        // call).
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed.get()) {
                    throw new IllegalStateException("MAC calculation failed");
                }
                if (currentMac != null && !currentMac.equals(lastMac)) {
                    lastMac = currentMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }

        return lastMac;
    }

    @SuppressLint("DefaultLocale")
    public String bytesToHex(byte[] a) {
        String b = "";
        for (int n = 0; n < a.length; n++) {
            String stmp = Integer.toHexString(a[n] & 0xFF);
            b += (stmp.length() == 1) ? ("0" + stmp) : stmp;
            b = b.toUpperCase();
        }
        return b;
    }
}
