/*
 * Runs one card purchase from this screen and routes every outcome back to the UI thread through
 * numeric codes posted to messageHandler. If there is no login date it first gets a GPS fix, and
 * the location callback then posts 800 to start the purchase; otherwise the purchase starts at
 * once. doTransaction builds an ISO 8583 purchase from values held in AppContext and sends it on a
 * worker thread; convert supplies each MAC by polling the card reader. Approvals on an IC card go
 * through an online EMV step whose tags become field 55 for the signature screen. C1 and C2
 * responses lead to cardholder verification and then an ID recognition request. The transacting
 * flag and a 60-second TimeoutTimer cover each request in flight.
 */
package com.jalsafen.zyt.ic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.dornenex.device.OnlineData;
import com.dornenex.device.RawData;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.RawDataCallback;
import com.dornenex.device.callback.WaitingOperCallback;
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
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * TextConverter is implemented so that MessageBuilder.buildMessage can be handed this activity and
 * call convert for MACs on the worker thread that builds the message.
 */
public class ICTrading extends Activity implements View.OnClickListener, TextConverter {
    /**
     * Worker threads and device callbacks post result codes here, so all view updates and activity
     * launches below run on the thread that created the activity. transacting is cleared for every
     * code, so the back key works again. Cases 800 and 60 set it back to true when they start a
     * new request, but case 100 does not.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            transacting = false;
            switch (msg.what) {
            // 50 is a response that still needs the cardholder checked: C1 or C2 from the
            // purchase, or C2, C3, or a 00 ID-check reply from doIdRecognize. The response values
            // are copied into transDataContainer before the verify screen opens.
            case 50:
                showApproved();
                UnionPayBean responseBean = (UnionPayBean) msg.obj;
                fillTransData(responseBean);
                verifyCardholder(responseBean);
                break;
            case -100:
                // A null reason becomes "", and showError then swaps the empty reason for text
                // built from errorCode.
                abortTransaction(msg.obj == null ? "" : (String) msg.obj);
                break;
            case -200:
                showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                break;
            case -700:
                showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            case -600:
                showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            // 100 is an approval: the shared transaction count goes up, then startIcRead either
            // finishes EMV on the card or goes straight to signing.
            case 100:
                AppContext.transCount++;
                startIcRead();
                break;
            case -101:
                showError(msg.obj == null ? "" : (String) msg.obj);
                break;
            case 800:
                startTransaction();
                break;
            // 60 follows a successful verify screen. An arg1 of 1024 runs startIdCheck, which
            // first sets the processing code to 170809; any other value keeps the processing code
            // already stored.
            case 60:
                if (msg.arg1 == 1024) {
                    startIdCheck();
                } else {
                    startIdRecognition();
                }
                break;
            // 300 is the end of every EMV path, successful or not, and always leads to the
            // signature screen.
            case 300:
                goToSign();
                break;
            default:
                break;
            }
        }
    };
    private RelativeLayout contentLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView secondView, secondLabel, countDownView, failLabel, failReason;
    private Button continueButton;
    /**
     * Holds the ISO response code of the last parsed reply. The "99" default stays until a reply
     * is parsed, so error text built before then uses it.
     */
    private String responseCode = "99";
    /**
     * The IC system-related data from the last parsed reply; startIcRead hands it with
     * responseCode to the card for online processing.
     */
    private String responseDetail;
    private TimeoutTimer timeoutTimer;
    private String settlementDate;
    private String retrievalReferenceNumber;
    /**
     * Starts as true, so the back key is blocked from creation, including while the location
     * dialogs are up, until the first handler message or error screen clears it.
     */
    private boolean transacting = true;
    /**
     * Shared between convert's polling loop and the device's MAC callback: the callback writes
     * macResult, and the loop copies it to lastMac once it sees a new value.
     */
    private String lastMac = null, macResult = null;
    /**
     * iccResponseData is the card's reply to online processing as hex; field55 is the tag string
     * rebuilt from it for the signature screen.
     */
    private String field55, iccResponseData;
    /**
     * Carries values between the purchase reply, the verify screen and doIdRecognize. onCreate
     * replaces it with a fresh instance after starting the request; that is the one filled later,
     * because handler messages run after onCreate returns.
     */
    private CardSecurityData transDataContainer = new CardSecurityData();
    private LocationHelper locationHelper;
    private String errorCode;

    /**
     * A disabled GPS provider leaves only a dialog whose button closes the screen. Otherwise a
     * non-cancelable progress dialog stays up until LocationHelper calls back or the user presses
     * its cancel button.
     */
    private void checkGpsAndLocate() {
        if (!Settings.Secure.isLocationProviderEnabled(getContentResolver(), "gps")) {
            new AlertDialog.Builder(ICTrading.this).setCancelable(false).setTitle(getResources().getString(R.string.location_title)).setMessage(getResources().getString(R.string.location_gps_tip))
                    .setPositiveButton(getResources().getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            final LocationData locationData = new LocationData();
            // Only the cancel button below posts here (10000). Both codes stop tracking and close
            // the screen. Any exception from stopTracking is swallowed, and the finally block
            // still runs finish.
            final Handler timeoutHandler = new Handler() {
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
                        break;
                    default:
                        break;
                    }
                }
            };
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(getResources().getString(R.string.location_title));
            dialog.setMessage(getResources().getString(R.string.location_ing));
            String strVerify = getResources().getString(R.string.btn_cancel);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, strVerify, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Message message = new Message();
                    message.what = 10000;
                    timeoutHandler.sendMessage(message);
                }
            });
            dialog.show();

            locationHelper = new LocationHelper(ICTrading.this, new LocationCallback() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onLocationReceived() {
                    dialog.dismiss();
                    // The fix arrives through shared preferences rather than the callback:
                    // "islocation" set to "y" marks a fresh fix.
                    SharedPreferences sharedPreferences = ICTrading.this.getSharedPreferences("lefulocation", Activity.MODE_PRIVATE);
                    String blwd = sharedPreferences.getString("latitude", "");
                    String blwd2 = sharedPreferences.getString("longitude", "");
                    String isloc = sharedPreferences.getString("islocation", "");
                    if (isloc.equals("y")) {
                        locationData.latitude = blwd;
                        locationData.longitude = blwd2;
                        // The flag is cleared so a later callback cannot reuse this fix.
                        locationHelper.saveLocationPref("islocation", "");
                        double latitude = Double.parseDouble(locationData.latitude);
                        double longitude = Double.parseDouble(locationData.longitude);
                        // Coordinates are formatted to five decimals with a leading T, e.g.
                        // latitude 31.2304 and longitude 121.4737 give "T31.23040|121.47370".
                        // String.format uses the default locale, hence the lint suppression.
                        String latLng = "T" + String.format("%.5f", latitude) + "|" + String.format("%.5f", longitude);
                        AppLog.debug("## latitude,lontitude: " + latLng);
                        AppContext.saveLocation(ICTrading.this, latLng);
                        // Starting through the handler runs startTransaction on the UI thread,
                        // where its network, device and login-date checks and the timer start
                        // happen.
                        MessageSender.send(messageHandler, 800);
                    } else {
                        // On failure the progress dialog is already gone and the button closes
                        // the screen without a transaction.
                        new AlertDialog.Builder(ICTrading.this).setCancelable(false).setTitle(getResources().getString(R.string.location_title)).setMessage(getResources().getString(R.string.location_failture))
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    /**
     * Passes the host's response to the card reader for online EMV processing. Every branch,
     * whether an error, a null reply or the end of EMV either way, posts 300, so the flow always
     * reaches goToSign. field55 is filled only when the reader returns data.
     */
    private void runEmvTransaction(OnlineData request) {
        AppContext.lefuApi.onlineDataProcess(request, new RawDataCallback() {
            public void onError(int code, String msg) {
                MessageSender.send(messageHandler, 300);
            }

            public void onRawData(RawData rawData) {
                byte[] data = rawData.getData();
                if (data == null) {
                    MessageSender.send(messageHandler, 300);
                } else {
                    // The raw card reply is kept as hex because buildField55 parses it from this
                    // field rather than from a parameter.
                    iccResponseData = IsoUtils.bytesToHex(data);
                    AppLog.debug("onPBOCOnlineDataProcess,TCvalue：" + iccResponseData);
                    field55 = buildField55();
                    AppContext.lefuApi.endEmv(new WaitingOperCallback() {
                        public void onWaitingOper() {
                            AppLog.debug("emv end..");
                            MessageSender.send(messageHandler, 300);
                        }

                        public void onError(int code, String msg) {
                            AppLog.debug("交易失败2：" + code + msg);
                            MessageSender.send(messageHandler, 300);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the reply's values in transDataContainer fields whose names do not match their
     * content: amount in validDate, batch number in phoneNo, retrieval reference in checkCode, and
     * trace number in idCardNo. doIdRecognize reads them back from those same fields. cvv2 carries
     * the processing code for that request. "000909" is the default, which verifyCardholder
     * changes for C2 and startIdCheck changes to 170809.
     */
    private void fillTransData(UnionPayBean responseBean) {
        transDataContainer.validDate = responseBean.amount;
        transDataContainer.phoneNo = responseBean.batchNo;
        transDataContainer.checkCode = responseBean.retrievalReferenceNumber;
        transDataContainer.idCardNo = responseBean.systemsTraceAuditNumber;
        transDataContainer.cvv2 = "000909";
        if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
            transDataContainer.setValidDate(AppContext.deviceBindFlag);
        }
    }

    /**
     * The network and IC-device checks show an error without starting anything. Otherwise a 60 s
     * countdown with 1 s ticks starts. The login-date check comes after the timer and transacting
     * are set, so a failed check clears transacting and closes the screen.
     */
    private void startTransaction() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            showError(getString(R.string.network_not_connected));
        } else if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
            showError(getString(R.string.device_out));
        } else {
            timeoutTimer = new TimeoutTimer(60000, 1000);
            timeoutTimer.start();
            transacting = true;
            if (!CommonUtils.isLocationValid(AppContext.getLoginDate())) {
                transacting = false;
                CommonUtils.showToast(ICTrading.this, getString(R.string.location_failed_tip));
                ICTrading.this.finish();
            } else {
                // The purchase runs off the UI thread because the MAC polling in convert and the
                // network send both block. Anything doTransaction does not catch itself becomes
                // abort code ":icE45".
                new Thread() {
                    public void run() {
                        try {
                            doTransaction();
                        } catch (Exception e) {
                            MessageSender.send(messageHandler, -100, ":icE45");
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Runs on the UI thread right after fillTransData, so cvv2 is "000909" on entry. C1 clears the
     * container's fields and keeps that code. C2 decodes field 51 from the reply and switches to
     * "000809". C3 decodes field 51 and keeps "000909". A 00 reply, which arrives only from an ID
     * check, clears the check code. A failed decode aborts with ":E67" before the verify screen
     * opens.
     */
    private void verifyCardholder(UnionPayBean responseBean) {
        if ("C1".equals(responseCode)) {
            transDataContainer.clearFields();
        }
        if ("C2".equals(responseCode)) {
            String cardholderIDCheck = responseBean.getCardholderIDCheck();
            if (!transDataContainer.decodeField51(cardholderIDCheck)) {
                MessageSender.send(messageHandler, -100, ":E67");
                return;
            }
            transDataContainer.cvv2 = "000809";
            transDataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String cardholderIDCheck = responseBean.getCardholderIDCheck();
            if (!transDataContainer.decodeField51(cardholderIDCheck)) {
                MessageSender.send(messageHandler, -100, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            transDataContainer.setCheckCode("");
        }
        // Request code 144 is matched in onActivityResult, and the container goes along as an
        // extra for the verify screen to read.
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", transDataContainer);
        startActivityForResult(intent, 144);
    }

    /**
     * Used for code -100. Unlike calling showError directly, it also stops the countdown so the
     * timeout screen cannot replace the failure reason later.
     */
    private void abortTransaction(String reason) {
        transacting = false;
        showError(reason);
        if (null != timeoutTimer)
            timeoutTimer.cancel();
    }

    /**
     * Runs on a worker thread and ends by posting exactly one handler code, or by opening the
     * re-initialisation screen for A0, 08 or a re-init error code. The entry mode depends on the
     * card link flag. An all-F PIN value means no PIN, so the mode ends in 2; otherwise it ends in
     * 1 and the PIN and security control info are added. With any other link flag, no entry mode
     * or PIN is set.
     */
    private void doTransaction() {
        Iso8583Message message = new Iso8583Message();
        UnionPayBean payload = new UnionPayBean();
        message.setIsoData(TransType.PURCHASE);
        payload.setProcessCode("000000");
        payload.setAmount(AppContext.transAmount);
        payload.setSystemsTraceAuditNumber(AppContext.traceNo);
        // 022 051 052
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) { // 022
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                payload.setPosEntryModeCode("022");
            } else {
                payload.setPosEntryModeCode("021");
                payload.setPin(AppContext.deviceIdFlag);
                payload.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) { // 051 052
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // pin=FFFFFFFFFFFFFFFF
                payload.setPosEntryModeCode("052");
            } else {
                payload.setPosEntryModeCode("051");
                payload.setPosPinCaptureCode("12");
                payload.setPin(AppContext.deviceIdFlag);
                payload.setSecurityControlInfo("2000000000000000");
            }
            // Only IC reads add the card data fields: PAN, expiry, sequence number and IC data,
            // along with fixed terminal capability and condition codes.
            payload.setPan(AppContext.deviceSerialFlag);
            payload.setDateExpiration(AppContext.deviceBindFlag);
            payload.setCardSequenceNumber(AppContext.deviceReadyFlag);
            payload.setICSystemRelated(AppContext.deviceTypeFlag);
            payload.setNetMngInfoCode("000");
            payload.setTerminalAbility("5");
            payload.setCardConditionCode("0");
        }
        payload.setPosConditionCode("00");
        payload.setTrack2(AppContext.deviceVersionFlag);
        payload.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        payload.setCardAcceptorId(AppContext.getSecurityCode());
        payload.setCurrencyCode("156");
        // The device model is used in the DF53 value below, and an empty model is written as
        // OTHER.
        String isS = Build.MODEL;
        /** VIP标识 */
        StringBuffer stringBuffer2 = new StringBuffer();
        stringBuffer2.append("Android|");
        AppLog.debug("VIP标识----" + AppContext.getVipFlag());
        // For VIP flags S and Y the TLV array is ordered DF42, DF52, DF53, then DF40. It has four
        // entries when both industry and MCC codes exist, and three otherwise. DF42 takes the
        // product type if one is set, else the MCC in the four-entry case, or the flag letter
        // itself in the three-entry case. Every slot is filled before encoding.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {

            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            TlvEntry[] tlvs;
            if (!TextUtils.isEmpty(industryCode) && !TextUtils.isEmpty(mccCode)) {
                tlvs = new TlvEntry[4];

                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvs[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvs[3] = new TlvEntry("DF40", industryCode.getBytes());

            } else {
                tlvs = new TlvEntry[3];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvs[0] = new TlvEntry("DF42", "S".getBytes());
                }

            }
            // Slot 1 is filled after the branch so both array sizes share it; the DF53 value below
            // fills slot 2.
            tlvs[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

            String packageVersion = AppContext.appVersionName;
            if (!TextUtils.isEmpty(isS)) {
                stringBuffer2.append(isS + "|" + packageVersion);
            } else {
                stringBuffer2.append("OTHER|" + packageVersion);
            }
            stringBuffer2.append("|TTF");
            // DF53 reads "Android|<model>|<version>|TTF", or "Android|OTHER|<version>|TTF" when
            // the model is empty.
            tlvs[2] = new TlvEntry("DF53", stringBuffer2.toString().getBytes());
            // The encoded TLVs go into the request as a hex string under the cardholder ID check
            // field.
            payload.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvs)));

        } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {

            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            TlvEntry[] tlvs;
            if (!TextUtils.isEmpty(industryCode) && !TextUtils.isEmpty(mccCode)) {
                tlvs = new TlvEntry[4];

                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvs[0] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvs[3] = new TlvEntry("DF40", industryCode.getBytes());

            } else {
                tlvs = new TlvEntry[3];
                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvs[0] = new TlvEntry("DF42", "Y".getBytes());
                }

            }
            tlvs[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

            String packageVersion = AppContext.appVersionName;
            if (!TextUtils.isEmpty(isS)) {
                stringBuffer2.append(isS + "|" + packageVersion);
            } else {
                stringBuffer2.append("OTHER|" + packageVersion);
            }
            stringBuffer2.append("|TTF");
            tlvs[2] = new TlvEntry("DF53", stringBuffer2.toString().getBytes());
            payload.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvs)));

        } else {

            // For any other VIP flag the order changes to DF52, DF53, then DF42 and DF40 when
            // present. The array has four entries with both codes, three with only a product type,
            // and two with neither. In the two-entry case DF42 is left out instead of getting a
            // flag default.
            String industryCode = AppContext.getIndustryCode();
            String mccCode = AppContext.getMccCode();
            TlvEntry[] tlvs;
            if (!TextUtils.isEmpty(industryCode) && !TextUtils.isEmpty(mccCode)) {
                tlvs = new TlvEntry[4];

                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {
                    tlvs[2] = new TlvEntry("DF42", mccCode.getBytes());
                }
                tlvs[3] = new TlvEntry("DF40", industryCode.getBytes());

            } else {

                if (!TextUtils.isEmpty(AppContext.getProductType())) {
                    tlvs = new TlvEntry[3];
                    tlvs[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
                } else {

                    tlvs = new TlvEntry[2];
                }

            }

            // Slots 0 and 1 are filled after the branch so they exist in all three array sizes.
            tlvs[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

            String packageVersion = AppContext.appVersionName;
            if (!TextUtils.isEmpty(isS)) {
                stringBuffer2.append(isS + "|" + packageVersion);
            } else {
                stringBuffer2.append("OTHER|" + packageVersion);
            }
            stringBuffer2.append("|TTF");
            tlvs[1] = new TlvEntry("DF53", stringBuffer2.toString().getBytes());

            payload.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(tlvs)));
        }
        payload.setMsgTypeCode("22");
        payload.setBatchNo(AppContext.batchNo);
        payload.setOperator("01 ");
        payload.setCustomField632(AppContext.getLoginDate());
        message.setUnionPay(payload);
        byte[] originalData = null;
        try {
            // buildMessage gets this activity as its TextConverter, so convert may run here and
            // block this thread for up to about 20 seconds while waiting on the reader.
            originalData = MessageBuilder.buildMessage(message, ICTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(originalData);
            TransHandler transHandler = new TransHandler();
            // transCostTime first holds the start time and then, after send returns, the elapsed
            // milliseconds.
            AppContext.transCostTime = System.currentTimeMillis();
            ResponseTransBean responseBean = transHandler.send(requestTransBean);
            AppContext.transCostTime = System.currentTimeMillis() - AppContext.transCostTime;
            // The outer code is the transport result from TransHandler. The inner responseCode is
            // the ISO response code parsed from the returned 8583 message.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean unionPayBean = Iso8583Parser.parse(responseBean.msg8583, this);
                responseCode = unionPayBean.responseCode;
                responseDetail = unionPayBean.icSystemRelated;
                // A missing settlement date or reference number is replaced with a fixed string,
                // so goToSign never joins nulls into uniqueSrc.
                if ("00".equals(responseCode)) {
                    AppContext.tradeSucceeded = true;
                    settlementDate = unionPayBean.getDateSettlement();
                    settlementDate = null == settlementDate ? "1111" : settlementDate;
                    retrievalReferenceNumber = unionPayBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = null == retrievalReferenceNumber ? "203671381757" : retrievalReferenceNumber;
                    MessageSender.send(messageHandler, 100);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    MessageSender.send(messageHandler, 50, unionPayBean);
                } else if ("A0".equals(responseCode)) {
                    Intent intent = new Intent(this, InitializationIC.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Some server error codes in errMsg also send the user to re-initialisation
                    // instead of showing an error.
                    if (needsReinit(unionPayBean.errMsg)) {
                        Intent intent = new Intent(this, InitializationIC.class);
                        startActivity(intent);
                        finish();
                    } else {

                        String errorMsg = null;
                        // Error text is found one of two ways. Without errMsg it comes from the
                        // router by response code. With errMsg, the code parsed from it is looked
                        // up in paramMap first, falling back to the router by response code.
                        // errorCode is kept either way so showError can fall back to it.
                        if (TextUtils.isEmpty(unionPayBean.errMsg)) {
                            errorCode = responseCode;
                            AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                            errorMsg = AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS);
                            AppLog.debug("errorMsg--" + errorMsg);
                            MessageSender.send(messageHandler, -100, errorMsg);
                        } else {

                            errorCode = CommonUtils.parseErrorCode(unionPayBean.errMsg);

                            errorMsg = AppContext.paramMap.get(errorCode);
                            errorMsg = (TextUtils.isEmpty(errorMsg)) ? AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS) : errorMsg;
                            AppLog.error("transErrCode---" + errorCode);
                            MessageSender.send(messageHandler, -100, errorMsg);
                        }
                    }
                }
            } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                MessageSender.send(messageHandler, -100, getString(R.string.error_phone_mac));
            } else if ("08".equals(responseBean.responseCode)) {
                Intent intent = new Intent(this, InitializationIC.class);
                startActivity(intent);
                finish();
            } else {

                // No ISO reply was parsed on this path, so responseCode still holds its earlier
                // value ("99" on a first attempt) for both errorCode and the router lookup.
                String errorMsg = null;
                if (TextUtils.isEmpty(responseBean.errorMsg)) {
                    errorCode = responseCode;
                    AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                    errorMsg = AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS);
                    AppLog.debug("errorMsg--" + errorMsg);
                    MessageSender.send(messageHandler, -100, errorMsg);
                } else {

                    errorCode = CommonUtils.parseErrorCode(responseBean.errorMsg);

                    errorMsg = AppContext.paramMap.get(errorCode);
                    errorMsg = (TextUtils.isEmpty(errorMsg)) ? AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS) : errorMsg;
                    AppLog.error("transErrCode---" + errorCode);
                    MessageSender.send(messageHandler, -100, errorMsg);
                }
            }
        } catch (SocketCoreException e) {
            MessageSender.send(messageHandler, -200);
        } catch (ItemIndexException e) {
            if (1 == e.index)
                MessageSender.send(messageHandler, -600);
            else
                MessageSender.send(messageHandler, -700);
        } catch (Exception e) {
            MessageSender.send(messageHandler, -100, getString(R.string.error_other_code));
        }
    }

    /**
     * Switches the layout to the failure state: countdown hidden, wrong icon, reason shown, and a
     * continue button that leads back to ConsumeScreen. It does not stop the countdown. An empty
     * reason becomes "交易失败 ：" plus errorCode, or "server err" when no code was stored.
     */
    private void showError(String reason) {
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(errorCode)) {
                reason = "交易失败 ：" + "server err";
            } else {
                reason = "交易失败 ：" + errorCode;
            }
        }
        AppContext.firstRunFlag = true;
        transacting = false;
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.transaction_error));
        continueButton.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReason.setText(reason);
    }

    /**
     * Always closes this screen after launching ICSign and stopping the countdown. field55 is
     * passed only for IC cards. uniqueSrc joins settlement date and reference number, e.g. "0315"
     * and "123456789012" give "0315123456789012".
     */
    private void goToSign() {
        AppContext.firstRunFlag = true;
        Intent signIntent = new Intent(this, ICSign.class);
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            signIntent.putExtra("field55ForSign", field55);
        }
        signIntent.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
        signIntent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (null != timeoutTimer)
            timeoutTimer.cancel();
        startActivity(signIntent);
        finish();
    }

    /**
     * Null or empty codes are never a re-init case; only these six exact strings are.
     */
    private boolean needsReinit(String code) {
        return !TextUtils.isEmpty(code) && ("000035".equals(code) || "000038".equals(code) || "000015".equals(code) || "000016".equals(code) || "000037".equals(code) || "000105".equals(code));
    }

    /**
     * Non-IC payments have no EMV step and go straight to signing. IC payments send the response
     * code and IC data back to the card on a worker thread; an exception while starting that step
     * still ends at signing through 300.
     */
    private void startIcRead() {
        if (!"IC_CARD".equals(AppContext.deviceLinkFlag)) {
            goToSign();
        } else {
            new Thread() {
                public void run() {
                    try {
                        OnlineData request = new OnlineData(responseCode, responseDetail);
                        runEmvTransaction(request);
                    } catch (Exception e) {
                        MessageSender.send(messageHandler, 300);
                    }
                }
            }.start();
        }
    }

    /**
     * Rebuilds a field-55 string in a fixed tag order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50.
     * Absent tags are still written with a 00 length. Present tags use fixed length bytes, except
     * 4F and 50, whose lengths are computed. Values come from the stored string form, so the fixed
     * lengths assume values of that size. Any parse or build exception yields "" and logs the raw
     * data.
     */
    private String buildField55() {
        String field55 = "";
        try {
            StringBuilder field55Builder = new StringBuilder();
            Map<String, TlvEntry2> entries = TlvParser2.parseToMap(iccResponseData);
            TlvEntry2 AC = entries.get("9F26");
            if (AC != null) {
                field55Builder.append("9F2608");
                field55Builder.append(AC.getValue());
            } else {
                field55Builder.append("9F2600");
            }
            TlvEntry2 TVR = entries.get("95");
            if (TVR != null) {
                field55Builder.append("9505");
                field55Builder.append(TVR.getValue());
            } else {
                field55Builder.append("9500");
            }
            TlvEntry2 AID = entries.get("4F");
            if (AID != null) {
                // The stored AID string is hex-encoded again and its length counted in bytes of
                // that encoding. For example, a 16-character value becomes 32 bytes, or 64 hex
                // characters, with length byte "20".
                String aid = IsoUtils.bytesToHex(AID.getValue().getBytes());
                String len = Integer.toHexString(aid.length() / 2).toUpperCase();
                len = IsoUtils.padLeftZeros(len, 2);
                field55Builder.append("4F");
                field55Builder.append(len);
                field55Builder.append(aid);
            } else {
                field55Builder.append("4F00");
            }
            String PSN = entries.get("5F34") == null ? null : entries.get("5F34").getValue();
            if (PSN != null) {
                field55Builder.append("5F3402");
                // The sequence number is padded to four characters under a fixed two-byte length,
                // so "1" becomes "0001".
                field55Builder.append(IsoUtils.padLeftZeros(PSN, 4));
            } else {
                field55Builder.append("5F3400");
            }
            String TSI = entries.get("9B") == null ? null : entries.get("9B").getValue();
            if (TSI != null) {
                field55Builder.append("9B02");
                field55Builder.append(TSI);
            } else {
                field55Builder.append("9B00");
            }
            TlvEntry2 ATC = entries.get("9F36");
            if (ATC != null) {
                field55Builder.append("9F3602");
                field55Builder.append(ATC.getValue());
            } else {
                field55Builder.append("9F3600");
            }
            TlvEntry2 AIP = entries.get("82");
            if (AIP != null) {
                field55Builder.append("8202");
                field55Builder.append(AIP.getValue());
            } else {
                field55Builder.append("8200");
            }
            TlvEntry2 UN = entries.get("9F37");
            if (UN != null) {
                field55Builder.append("9F3704");
                field55Builder.append(UN.getValue());
            } else {
                field55Builder.append("9F3700");
            }
            TlvEntry2 labelEntry = entries.get("50");
            if (labelEntry != null) {
                String label = labelEntry.getValue();
                int length = label.length();
                // The label length is rounded up to whole bytes, so an 11-character label gives 6,
                // written as "06", and the label is appended as stored.
                int len2Num = length % 2 == 0 ? length / 2 : length / 2 + 1;
                String len2 = Integer.toHexString(len2Num).toUpperCase();
                len2 = IsoUtils.padLeftZeros(len2, 2);
                field55Builder.append("50");
                field55Builder.append(len2);
                field55Builder.append(label);
            } else {
                field55Builder.append("5000");
            }
            field55 = field55Builder.toString();
        } catch (Exception e) {
            field55 = "";
            AppLog.error("TC value error data:" + iccResponseData);
        }

        AppLog.debug("field55 for sign:" + field55);

        return field55;
    }

    /**
     * Runs before the response is handed to verification, so the countdown shows 0 and stops and
     * cannot trigger the timeout screen during verification.
     */
    private void showApproved() {
        AppContext.firstRunFlag = true;
        transacting = false;
        secondView.setText("0");
        if (null != timeoutTimer)
            timeoutTimer.cancel();
    }

    /**
     * An inner class, so its callbacks reach the activity's views and showError. Each tick shows
     * whole seconds remaining, e.g. 59999 ms shows 59. When time runs out, onFinish shows 0 and
     * the network timeout error.
     */
    class TimeoutTimer extends CountDownTimer {
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            secondView.setText("0");
            if (null != timeoutTimer)
                timeoutTimer.cancel();
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        public void onTick(long millisUntilFinished) {
            long second = millisUntilFinished / 1000;
            secondView.setText(second + "");
        }
    }

    /**
     * Must run before any request starts, since showError and the timer write to these views.
     */
    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondView = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        continueButton.setOnClickListener(this);
    }

    /**
     * Processing code 170809 marks an ID check. doIdRecognize sends it, and a 00 reply to it goes
     * back through verification (code 50) instead of approval.
     */
    private void startIdCheck() {
        transDataContainer.cvv2 = "170809";
        startIdRecognition();
    }

    /**
     * Repeats the network and device checks of startTransaction but skips the login-date check.
     * The same 60 s countdown guards the request, and uncaught failures abort with ":E68".
     */
    private void startIdRecognition() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            showError(getString(R.string.network_not_connected));
        } else if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
            showError(getString(R.string.device_out));
        } else {
            timeoutTimer = new TimeoutTimer(60000, 1000);
            timeoutTimer.start();
            transacting = true;
            new Thread() {
                public void run() {
                    try {
                        doIdRecognize();
                    } catch (Exception e) {
                        MessageSender.send(messageHandler, -100, ":E68");
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the ID recognition request from the fields fillTransData stored: cvv2 as processing
     * code, validDate as amount, idCardNo as trace number, checkCode as reference number and
     * phoneNo as batch number. The verified data goes in through encodeField55.
     */
    private void doIdRecognize() {
        Iso8583Message message = new Iso8583Message();
        UnionPayBean payload = new UnionPayBean();
        message.setIsoData(TransType.ID_RECOGNIZE);
        payload.setPan(AppContext.deviceSerialFlag);
        payload.setProcessCode(transDataContainer.cvv2);
        payload.setAmount(transDataContainer.validDate);
        payload.setSystemsTraceAuditNumber(transDataContainer.idCardNo);
        payload.setDateExpiration(AppContext.deviceBindFlag);
        payload.setPosConditionCode("00");
        payload.setRetrievalReferenceNumber(transDataContainer.checkCode);
        payload.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        payload.setCardAcceptorId(AppContext.getSecurityCode());
        payload.setCardholderIDCheck(transDataContainer.encodeField55());
        payload.setMsgTypeCode("22");
        payload.setBatchNo(transDataContainer.phoneNo);
        payload.setTerminalAbility("6");
        payload.setCardConditionCode("0");
        payload.setOperator("01 ");
        payload.setCustomField632(AppContext.getLoginDate());
        message.setUnionPay(payload);
        byte[] originalData = null;
        try {
            originalData = MessageBuilder.buildMessage(message, ICTrading.this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(originalData);
            TransHandler transHandler = new TransHandler();
            AppContext.transCostTime = System.currentTimeMillis();
            ResponseTransBean responseBean = transHandler.send(requestTransBean);
            AppContext.transCostTime = System.currentTimeMillis() - AppContext.transCostTime;
            // Compared with doTransaction there is no re-init path here. A 00 reply is either
            // another verification round (for 170809) or an approval. C2 and C3 verify again.
            // Other codes show router text, and unknown transport codes show the generic error.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean unionPayBean = Iso8583Parser.parse(responseBean.msg8583, this);
                responseCode = unionPayBean.responseCode;
                responseDetail = unionPayBean.icSystemRelated;
                if ("00".equals(responseCode)) {
                    if ("170809".equals(transDataContainer.cvv2)) {
                        MessageSender.send(messageHandler, 50, unionPayBean);
                    } else {
                        settlementDate = unionPayBean.getDateSettlement();
                        settlementDate = null == settlementDate ? "1111" : settlementDate;
                        retrievalReferenceNumber = unionPayBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = null == retrievalReferenceNumber ? "203671381757" : retrievalReferenceNumber;
                        MessageSender.send(messageHandler, 100);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    MessageSender.send(messageHandler, 50, unionPayBean);
                } else {
                    String errorMsg = AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS);
                    AppLog.debug("debug-98 errorMsg:" + errorMsg);
                    MessageSender.send(messageHandler, -100, errorMsg);
                }
            } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.send(messageHandler, -100, getString(R.string.error_phone_mac));
            } else {
                AppLog.error("Trading-1");
                MessageSender.send(messageHandler, -100, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            AppLog.error("Trading-2", e);
            MessageSender.send(messageHandler, -200);
        } catch (ItemIndexException e) {
            AppLog.error("Trading-3", e);
            if (1 == e.index)
                MessageSender.send(messageHandler, -600);
            else
                MessageSender.send(messageHandler, -700);
        } catch (Exception e) {
            AppLog.error("Trading-4", e);
            MessageSender.send(messageHandler, -100, getString(R.string.error_other_code));
        }
    }

    /**
     * Called from the worker thread building a message. Both fields are cleared first, so a MAC
     * left from an earlier call cannot end the loop. Sixteen zero characters are appended to the
     * source before toMacBlock. If the device reports an error, only a log line is written, so the
     * loop runs out and null is returned.
     */
    @Override
    public String convert(String source) {
        macResult = null;
        lastMac = null;
        AppContext.lefuApi.calculateMac(CommonUtils.toMacBlock(source + "0000000000000000"), new BytesCallback() {
            @Override
            public void onError(int code, String msg) {
                AppLog.debug("计算mac失败:" + code + "," + msg);
            }

            @Override
            public void onData(byte[] data) {
                try {
                    // The device's bytes are taken as ASCII text, so the MAC returned is a string
                    // of those characters.
                    macResult = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLog.debug("get mac:" + macResult);
            }
        });
        // poll every 200ms until the device returns this call's MAC; an interrupted sleep does not count as a try
        int i = 0;
        // 101 counted tries of 200 ms give about 20 seconds before giving up with lastMac still
        // null.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + macResult + ",mac:" + lastMac);
                // lastMac is null at first, so any non-null reply from the device is accepted.
                if (macResult != null && !macResult.equals(lastMac)) {
                    lastMac = macResult;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        AppLog.debug("generate mac: " + lastMac);
        return lastMac;
    }

    /**
     * Handles only request 144 from the verify screen. 256 stores the entered values, only the
     * check code when the container's mode is 2, then posts 60 to send ID recognition. 1280 aborts
     * with the input error text. 1024 posts 60 with 1024, which runs startIdCheck. Any other
     * result leaves the screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (144 == requestCode)
            if (256 == resultCode) {
                if (transDataContainer.mode == 2) {
                    transDataContainer.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    transDataContainer.setCvv2(data.getStringExtra("cvv2"));
                    transDataContainer.setValidDate(data.getStringExtra("validDate"));
                    transDataContainer.setIdCardNo(data.getStringExtra("IDCardNo"));
                    transDataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                MessageSender.send(messageHandler, 60);
            } else if (1280 == resultCode) {
                MessageSender.send(messageHandler, -100, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                MessageSender.send(messageHandler, 60, 1024);
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The continue button shown by showError starts a new purchase screen and closes this one.
        switch (view.getId()) {
        case R.id.swipe_continue:
            Intent intent = new Intent(this, ConsumeScreen.class);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        com.itron.android.lib.Logger.getInstance(ICTrading.class).setDebug(true);
        bindViews();
        if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {
            checkGpsAndLocate();
        } else {
            startTransaction();
        }
        transDataContainer = new CardSecurityData();
    }

    @Override
    protected void onDestroy() {
        messageHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            break;
        default:
            if (KeyEvent.KEYCODE_BACK == keyCode)
                if (transacting) {
                    CommonUtils.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    startActivity(intent);
                    finish();
                }
            else
                returnValue = super.onKeyDown(keyCode, event);
            break;
        }
        return returnValue;
    }
}
