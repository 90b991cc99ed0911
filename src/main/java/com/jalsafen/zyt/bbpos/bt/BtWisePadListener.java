/*
 * Adapts the WisePadController listener interface to a set of single-purpose callback objects.
 * WisePadBtManager stores the callbacks it needs on its one shared instance of this listener, then
 * calls the controller. When the controller reports the matching event, the listener forwards it
 * with box id 0; if that callback is still null, the event is dropped, and most events have empty
 * bodies and are ignored. Connection events also update the shared AppContext.btBbposConnectState
 * flag, and disconnect and terminal-time requests are handed to AppContext.bbposBtApi. Setting a
 * callback replaces whichever one was set before, so the last registration wins.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BtWisePadListener implements WisePadController.WisePadControllerListener {

    /**
     * Each field starts null and keeps its callback until the matching setter replaces it; while
     * it is null, the event it serves is dropped.
     */
    private ConnectCallback connectCallback;
    private DeviceListCallback deviceListCallback;
    private ErrorCallback errorCallback;
    private FinalConfirmCallback finalConfirmCallback;
    private OnlineProcessCallback onlineProcessCallback;
    private PinEntryCallback pinEntryCallback;
    private BatchDataCallback batchDataCallback;
    private CheckCardCallback checkCardCallback;
    private DeviceInfoCallback deviceInfoCallback;
    private EmvCardNumberCallback emvCardNumberCallback;
    private SetAmountCallback amountCallback;
    private ScanTimeoutCallback scanTimeoutCallback;

    /**
     * Setters only store the reference; WisePadBtManager calls them before the controller call
     * whose reply the callback should receive.
     */
    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void setDeviceListCallback(DeviceListCallback deviceListCallback) {
        this.deviceListCallback = deviceListCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setFinalConfirmCallback(FinalConfirmCallback finalConfirmCallback) {
        this.finalConfirmCallback = finalConfirmCallback;
    }

    public void setOnlineProcessCallback(OnlineProcessCallback onlineProcessCallback) {
        this.onlineProcessCallback = onlineProcessCallback;
    }

    public void setPinEntryCallback(PinEntryCallback pinEntryCallback) {
        this.pinEntryCallback = pinEntryCallback;
    }

    public void setBatchDataCallback(BatchDataCallback batchDataCallback) {
        this.batchDataCallback = batchDataCallback;
    }

    public void setCheckCardCallback(CheckCardCallback checkCardCallback) {
        this.checkCardCallback = checkCardCallback;
    }

    public void setDeviceInfoCallback(DeviceInfoCallback deviceInfoCallback) {
        this.deviceInfoCallback = deviceInfoCallback;
    }

    public void setEmvCardNumberCallback(EmvCardNumberCallback emvCardNumberCallback) {
        this.emvCardNumberCallback = emvCardNumberCallback;
    }

    public void setAmountCallback(SetAmountCallback amountCallback) {
        this.amountCallback = amountCallback;
    }

    /**
     * Swipe card numbers are not forwarded; the EMV number below is the only card number that
     * reaches a callback.
     */
    @Override
    public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult result, String number) {

    }

    @Override
    public void onReturnEmvCardNumber(String number) {
        if (emvCardNumberCallback != null) {
            emvCardNumberCallback.onEmvCardNumber(0, number);
        }

    }

    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult) {

    }

    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        // The flag is set before the callback runs, so code inside onConnectResult already sees
        // the reader as connected; InitializationBBPOS_BT reads this flag to decide whether to
        // request initialization.
        AppContext.btBbposConnectState = true;
        if (connectCallback != null) {
            connectCallback.onConnectResult(0);
        }
    }

    @Override
    public void onBTv2Disconnected() {
        AppLog.debug("BBPOS -BT--onBTv2Disconnected");
        // Clears the flag and resets the controller without notifying any callback, so screens
        // learn of the drop only by reading the flag.
        AppContext.btBbposConnectState = false;
        if (AppContext.bbposBtApi != null) {
            AppContext.bbposBtApi.resetController();
        }
    }


    @Override
    public void onBTv4Connected() {

    }

    @Override
    public void onBTv4Disconnected() {

    }

    /**
     * Only Bluetooth v2 lists are forwarded, passed as received with id 0; the v4 list refresh
     * below is ignored.
     */
    @Override
    public void onBTv2DeviceListRefresh(List<BluetoothDevice> arg0) {
        if (deviceListCallback != null) {
            deviceListCallback.onDeviceListResult(0, arg0);
        }
    }

    @Override
    public void onBTv4DeviceListRefresh(List<BluetoothDevice> arg0) {

    }

    @Override
    public void onBTv2DeviceNotFound() {

    }

    @Override
    public void onBTv4ScanStopped() {

    }

    @Override
    public void onBTv2ScanStopped() {

    }

    @Override
    public void onBTv2ScanTimeout() {
        if (scanTimeoutCallback != null) {
            scanTimeoutCallback.onScanTimeout(0);
        }
    }

    @Override
    public void onBTv4ScanTimeout() {

    }

    @Override
    public void onAudioDeviceNotFound() {

    }

    @Override
    public void onBTv2Detected() {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean arg0) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean arg0) {

    }

    /**
     * Hands the controller's key/value info table on unchanged with id 0; getDeviceInfo's failure
     * path sends null with 39321 instead.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if (deviceInfoCallback != null) {
            deviceInfoCallback.onDeviceInfo(0, deviceInfoData);
        }
    }

    /**
     * 交易错误提示
     */
    @Override
    public void onError(WisePadController.Error error, String message) {
        // Only searchDevice registers an error callback, so errors raised during any later
        // operation go to whichever callback the last search set.
        if (errorCallback != null) {
            errorCallback.onError(0, error, message);
        }
    }

    @Override
    public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {

    }

    /**
     * 读卡结果
     */
    @Override
    public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // The decoded table is passed through without inspection, together with the result enum,
        // for the callback registered by checkCard.
        if (checkCardCallback != null) {
            checkCardCallback.onCheckCardResult(0, checkCardResult, decodeData);
        }
    }

    @Override
    public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus arg0, String arg1) {

    }

    /**
     * PIN entry results are ignored; the only PIN handling here is forwarding the request in
     * onRequestPinEntry.
     */
    @Override
    public void onReturnPinEntryResult(WisePadController.PinEntryResult arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onReturnStartEmvResult(WisePadController.StartEmvResult arg0, String arg1) {

    }

    @Override
    public void onRequestSetAmount() {
        // The callback is the one registered by startEmv; setAmount in WisePadBtManager is the
        // method that sends an amount back to the controller.
        if (amountCallback != null) {
            amountCallback.onSetAmount(0);
        }
    }

    @Override
    public void onRequestPinEntry(WisePadController.PinEntrySource arg0) {
        if (pinEntryCallback != null) {
            pinEntryCallback.onPinEntry(0, arg0);
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        // confirmAmount in WisePadBtManager is the method that sends a final confirm result of
        // true to the controller.
        if (finalConfirmCallback != null) {
            finalConfirmCallback.onFinalConfirm(0);
        }
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        if (onlineProcessCallback != null) {
            // The TLV string is forwarded untouched; WisePadBtManager.getEncRandomNumber can read
            // one field from such a string, and sendOnlineResult replies to the controller.
            onlineProcessCallback.onOnlineProcess(0, tlv);
        }
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> amountDetail) {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean arg0) {

    }

    @Override
    public void onRequestTerminalTime() {
        // Answered here without any callback: sendTerminalTime formats and sends the current time;
        // nothing happens when bbposBtApi is null.
        if (AppContext.bbposBtApi != null) {
            AppContext.bbposBtApi.sendTerminalTime();
        }
    }

    @Override
    public void onReturnBatchData(String tlv) {
        // Batch TLV data goes with id 0 to the callback registered by startEmv.
        if (batchDataCallback != null) {
            batchDataCallback.onBatchData(0, tlv);
        }
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean arg0) {

    }

    @Override
    public void onRequestDisplayText(WisePadController.DisplayText arg0) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {

    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnPrintResult(WisePadController.PrintResult arg0) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] arg0) {

    }

    @Override
    public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus arg0) {

    }

    @Override
    public void onReturnEmvCardBalance(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnTransactionLog(String arg0) {

    }

    @Override
    public void onRequestPrintData(int arg0, boolean arg1) {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onReturnPhoneNumber(WisePadController.PhoneEntryResult arg0, String arg1) {

    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onReturnReversalData(String arg0) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean arg0) {

    }

    /**
     * Server connectivity, ID verification, advice and referral requests here and below are all
     * ignored.
     */
    @Override
    public void onRequestCheckServerConnectivity() {

    }

    @Override
    public void onRequestVerifyID(String arg0) {

    }

    @Override
    public void onRequestAdviceProcess(String arg0) {

    }

    @Override
    public void onRequestReferProcess(String arg0) {

    }

    @Override
    public void onBatteryLow(WisePadController.BatteryStatus arg0) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {

    }

    @Override
    public void onReturnViposExchangeApduResult(String arg0) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] arg0) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arg0) {

    }

    @Override
    public void onRequestInsertCard() {

    }

    /**
     * This overload with a data table is ignored, like the one-argument transaction result above.
     */
    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult arg0, Hashtable<String, String> arg1) {

    }

}
