/*
 * Receives every event from the EmvSwipeController as its registered listener and forwards a
 * subset of them to callback objects held in per-event fields. Each forwarding method checks its
 * field for null and, when a callback is set, calls it with error code 0 and the SDK's arguments
 * unchanged; with no callback set, the event is dropped. EmvSwipeManager fills a field through its
 * setter just before it issues the matching controller call, so the asynchronous reply finds the
 * right callback. A later setter call replaces the earlier callback, so only the most recent one
 * hears the event. All other listener methods have empty bodies, and their events are discarded.
 */
package com.jalsafen.zyt.bbpos;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.jalsafen.utils.AppLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvSwipeListenerAdapter implements EmvSwipeController.EmvSwipeControllerListener {

    /**
     * Each field holds at most one callback and keeps it until its setter is called again, so a
     * callback registered for an earlier request still receives later events of the same kind.
     */
    private CheckCardCallback checkCardCallback;

    /**
     * Passing null here stops check-card results from being forwarded; the same holds for every
     * setter below.
     */
    public void setCheckCardCallback(CheckCardCallback callback) {
        this.checkCardCallback = callback;
    }

    private DeviceInfoCallback deviceInfoCallback;

    public void setDeviceInfoCallback(DeviceInfoCallback callback) {
        this.deviceInfoCallback = callback;
    }


    private PinEntryCallback pinEntryCallback;

    public void setPinEntryCallback(PinEntryCallback pinEntryCallback) {
        this.pinEntryCallback = pinEntryCallback;
    }

    private KsnCallback ksnCallback;

    public void setKsnCallback(KsnCallback ksnCallback) {
        this.ksnCallback = ksnCallback;
    }

    private DeviceHereCallback deviceHereCallback;

    private DevicePluggedCallback devicePluggedCallback;

    public void setDevicePluggedCallback(DevicePluggedCallback devicePluggedCallback) {
        this.devicePluggedCallback = devicePluggedCallback;
    }

    private DeviceUnpluggedCallback deviceUnpluggedCallback;

    public void setDeviceUnpluggedCallback(DeviceUnpluggedCallback deviceUnpluggedCallback) {
        this.deviceUnpluggedCallback = deviceUnpluggedCallback;
    }

    private FinalConfirmCallback finalConfirmCallback;

    public void setFinalConfirmCallback(FinalConfirmCallback finalConfirmCallback) {
        this.finalConfirmCallback = finalConfirmCallback;
    }

    private OnlineProcessCallback onlineProcessCallback;

    public void setOnlineProcessCallback(OnlineProcessCallback onlineProcessCallback) {
        this.onlineProcessCallback = onlineProcessCallback;
    }

    private BatchDataCallback batchDataCallback;

    public void setBatchDataCallback(BatchDataCallback batchDataCallback) {
        this.batchDataCallback = batchDataCallback;
    }

    private CancelCheckCardCallback cancelCheckCardCallback;

    public void setCancelCheckCardCallback(CancelCheckCardCallback cancelCheckCardCallback) {
        this.cancelCheckCardCallback = cancelCheckCardCallback;
    }

    private EmvCardNumberCallback emvCardNumberCallback;

    public void setEmvCardNumberCallback(EmvCardNumberCallback emvCardNumberCallback) {
        this.emvCardNumberCallback = emvCardNumberCallback;
    }

    private SetAmountCallback setAmountCallback;

    public void setSetAmountCallback(SetAmountCallback setAmountCallback) {
        this.setAmountCallback = setAmountCallback;
    }

    private EncryptPinCallback encryptPinCallback;

    public void setEncryptPinCallback(EncryptPinCallback encryptPinCallback) {
        this.encryptPinCallback = encryptPinCallback;
    }

    /**
     * Passes the TLV string through unchanged; EmvSwipeManager.sendOnlineResult is the wrapper
     * that hands the answer back to the controller.
     */
    @Override
    public void onRequestOnlineProcess(final String tlv) {
        if (this.onlineProcessCallback != null) {
            onlineProcessCallback.onOnlineProcess(0, tlv);
        }
    }

    /**
     * No field handles card data or balance results, so these events end here.
     */
    @Override
    public void onReturnEmvCardDataResult(boolean arg0, String arg1) {
    }


    @Override
    public void onReturnEmvCardBalance(boolean arg0, String arg1) {
    }

    /**
     * startEmv already supplies the time up front in its options under terminalTime.
     */
    @Override
    public void onRequestTerminalTime() {
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText arg0) {
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(
            EmvSwipeController.TerminalSettingStatus arg0) {
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean arg0) {
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult arg0, String arg1) {
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean arg0, String arg1, int arg2) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                         String arg2, int arg3) {
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean arg0) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus arg0, String arg1,
                                      int arg2) {
    }

    @Override
    public void onReturnEmvLoadLog(String[] arg0) {
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> arg0) {
    }

    @Override
    public void onReturnEmvReport(String arg0) {
    }

    @Override
    public void onReturnEmvTransactionLog(String[] arg0) {
    }

    /**
     * Completes EmvSwipeManager.getDeviceInfo by handing the SDK's table over as is; the manager's
     * failure path instead sends a null table with its own error code.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> arg0) {
        if (this.deviceInfoCallback != null) {
            deviceInfoCallback.onDeviceInfo(0, arg0);
        }
    }

    /**
     * Completes readEmvCardNumber by forwarding the card number string unchanged.
     */
    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
        if (this.emvCardNumberCallback != null) {
            emvCardNumberCallback.onEmvCardNumber(0, cardNumber);
        }
    }

    @Override
    public void onReturnCAPKLocation(String arg0) {
    }

    @Override
    public void onReturnCAPKList(List<CAPK> arg0) {
    }

    @Override
    public void onReturnCAPKDetail(CAPK arg0) {
    }

    /**
     * Forwards the key serial number table unchanged with code 0.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> arg0) {
        if (ksnCallback != null) {
            ksnCallback.onKsn(0, arg0);
        }
    }

    /**
     * Completes cancelCheckCard by passing the SDK's flag through as cancelCard; the manager
     * itself sends false only when the controller call throws.
     */
    @Override
    public void onReturnCancelCheckCardResult(boolean arg0) {
        if (cancelCheckCardCallback != null) {
            cancelCheckCardCallback.onCancelCheckCard(0, arg0);
        }
    }

    /**
     * Completes checkCard: the CheckCardResult becomes the callback's second argument and the card
     * data table its third, both unchanged.
     */
    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult arg0,
                                        Hashtable<String, String> arg1) {
        if (this.checkCardCallback != null) {
            checkCardCallback.onCheckCardResult(0, arg0, arg1);
        }
    }

    @Override
    public void onReturnEncryptDataResult(String arg0, String arg1) {
    }

    /**
     * Forwards the encrypted PIN result table unchanged with code 0.
     */
    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {
        if (encryptPinCallback != null) {
            encryptPinCallback.onEncryptPinResult(0, arg0);
        }
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {
    }

    @Override
    @Deprecated
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult arg0) {
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult arg0,
                                          Hashtable<String, String> arg1) {
    }

    @Override
    public void onReturnTransactionLog(String arg0) {
    }

    /**
     * Forwards batch TLV data raised during the flow that startEmv began, using the callback
     * registered there.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        if (batchDataCallback != null) {
            batchDataCallback.onBatchData(0, tlv);
        }
    }

    @Override
    public void onReturnReversalData(String arg0) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus arg0,
                                                  String arg1) {
    }

    @Override
    public void onRequestVerifyID(String arg0) {
    }

    /**
     * The log line prints the registered callback, which shows as null when none was set.
     * EmvSwipeManager.setAmount is the call that gives the amount to the controller.
     */
    @Override
    public void onRequestSetAmount() {
        AppLog.debug("onRequestSetAmount----evmiCallBack=" + setAmountCallback);
        if (this.setAmountCallback != null) {
            setAmountCallback.onSetAmount(0);
        }
    }


    @Override
    public void onRequestAdviceProcess(String arg0) {
    }

    @Override
    public void onRequestCheckServerConnectivity() {
    }

    @Override
    public void onReturnViposExchangeApduResult(String arg0) {
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {
    }

    @Override
    public void onRequestClearDisplay() {
    }

    @Override
    public void onBatchDataDetected() {
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultAid, String AIDList) {
    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
    }


    /**
     * The plug and unplug callbacks are registered together by EmvSwipeManager.setDeviceCallbacks
     * and stay until replaced.
     */
    @Override
    public void onDevicePlugged() {
        if (devicePluggedCallback != null) {
            devicePluggedCallback.onDevicePlugged(0);
        }
    }

    @Override
    public void onError(EmvSwipeController.Error arg0) {
    }

    @Override
    public void onDeviceUnplugged() {
        if (this.deviceUnpluggedCallback != null) {
            this.deviceUnpluggedCallback.onDeviceUnplugged(0);
        }
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
    }

    /**
     * EmvSwipeManager.sendFinalConfirm is the call that answers this request.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (this.finalConfirmCallback != null) {
            finalConfirmCallback.onFinalConfirm(0);
        }
    }

    /**
     * EmvSwipeManager.sendPinEntry is the manager's matching reply to this request.
     */
    @Override
    public void onRequestPinEntry() {
        if (pinEntryCallback != null) {
            pinEntryCallback.onPinEntry(0);
        }
    }

    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode arg0) {
    }

    @Override
    public void onPowerDown() {
    }

    @Override
    public void onDeviceHere(boolean arg0) {
        if (deviceHereCallback != null) {
            deviceHereCallback.onDeviceHere(0, arg0);
        }
    }

    @Override
    public void onRequestReferProcess(String arg0) {
    }

    @Override
    public void onNoDeviceDetected() {
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
    }

    @Override
    public void onOnlineProcessDataDetected() {
    }

    @Override
    public void onReversalDataDetected() {
    }

}
