/*
 * Wraps one shared WisePadController and one shared BtWisePadListener behind a lazily created
 * singleton. Each operation first stores its callbacks on the listener, then calls the controller,
 * so the controller's later reply reaches the caller through the listener. When the controller
 * call throws, four methods report 39321 straight to the callback; the others log, return false,
 * or ignore the failure. getInstance must run before any other method, since the static controller
 * and listener are created there.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class WisePadBtManager {

    private static BtWisePadListener listener;
    private static WisePadController controller;
    private static WisePadBtManager instance;

    /**
     * Passed to scanBTv2 as the list of model names to scan for.
     */
    protected static final String[] modelNames = new String[]{
            "M188"
    };

    private WisePadBtManager() {

    }

    /**
     * Not synchronized; each static is created only while null, so the controller keeps the
     * context and listener from the first call, and later contexts are ignored.
     */
    public static WisePadBtManager getInstance(Context context) {
        if (listener == null) listener = new BtWisePadListener();

        if (controller == null) controller = WisePadController.getInstance(context, listener);

        if (instance == null) instance = new WisePadBtManager();

        return instance;
    }


    /**
     * Registers successCallback first so onBTv2Connected can report 0 to it; if startBTv2 throws,
     * the same callback gets 39321 instead.
     */
    public void connectBtV2(final ConnectCallback successCallback, BluetoothDevice device, ErrorCallback errorCallback) {
        listener.setConnectCallback(successCallback);
        try {
            controller.startBTv2(device);
        } catch (Exception e) {
            successCallback.onConnectResult(39321);
        }
    }

    /**
     * Registers both callbacks, then scans for modelNames with the value 120. A thrown exception
     * gives the list callback 39321 and a null list, so receivers must check the id before using
     * the list.
     */
    public void searchDevice(final DeviceListCallback listCallback, ErrorCallback errorCallback, ScanTimeoutCallback scanTimeoutCallback) {
        listener.setDeviceListCallback(listCallback);
        listener.setErrorCallback(errorCallback);
        try {
            AppLog.debug("searchDevice--START");
            controller.scanBTv2(modelNames, 120);
        } catch (Exception e) {
            AppLog.debug("searchDevice--ERRR");
            listCallback.onDeviceListResult(39321, null);
        }
    }


    /**
     * Reads by swipe or insert; a thrown exception reports 39321 with null result and data.
     */
    public void checkCard(final CheckCardCallback callback) {
        listener.setCheckCardCallback(callback);
        try {
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            parameters.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
            controller.checkCard(parameters);
        } catch (Exception e) {
            callback.onCheckCardResult(39321, null, null);
        }
    }

    /**
     * The info table arrives later through onReturnDeviceInfo; a thrown exception reports 39321
     * with a null table.
     */
    public void getDeviceInfo(final DeviceInfoCallback callback, ErrorCallback errorCallback) {
        listener.setDeviceInfoCallback(callback);
        try {
            controller.getDeviceInfo();
        } catch (Exception e) {
            callback.onDeviceInfo(39321, null);
        }
    }

    /**
     * A failure here is only logged, and the callback never hears of it.
     */
    public void getEmvCardNumber(EmvCardNumberCallback emvCardNumberCallback) {
        listener.setEmvCardNumberCallback(emvCardNumberCallback);
        try {
            controller.getEmvCardNumber();
        } catch (Exception e) {
            AppLog.debug("getCardNum-bbpos-bt---err");
        }
    }

    /**
     * Registers the five callbacks that the listener forwards during the EMV run, then starts it
     * in swipe or insert mode; a start failure is only logged.
     */
    public void startEmv(final SetAmountCallback amountCallback, final PinEntryCallback pinEntryCallback, FinalConfirmCallback finalConfirmCallback,
                         final OnlineProcessCallback onlineProcessCallback, BatchDataCallback batchDataCallback) {
        listener.setAmountCallback(amountCallback);
        listener.setPinEntryCallback(pinEntryCallback);
        listener.setFinalConfirmCallback(finalConfirmCallback);
        listener.setOnlineProcessCallback(onlineProcessCallback);
        listener.setBatchDataCallback(batchDataCallback);
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("emvOption", WisePadController.EmvOption.START);
        params.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
        try {
            controller.startEmv(params);
        } catch (Exception e) {
            AppLog.error("startemv-BBPOS-BT--ERR");
        }
    }

    /**
     * Returns the controller's answer, or false when it throws. The code is 156 when the default
     * locale's country is CN in any letter case and 840 otherwise, while the currency character
     * stays YUAN either way. Example: a default locale of en_US sends code 840 with YUAN.
     */
    public boolean setAmount(String amount) {
        String transactionAmount = amount;//金额
        boolean result = true;
        WisePadController.TransactionType type = WisePadController.TransactionType.GOODS;
        WisePadController.CurrencyCharacter[] charater = {WisePadController.CurrencyCharacter.YUAN};
        String code = "";
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            code = "156";
            charater = new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.YUAN};
        } else {
            code = "840";
        }
        try {
            result = controller.setAmount(transactionAmount, "", code, type, charater);
        } catch (final Exception e) {
            AppLog.error("wisePadControllerBT.setAmount---ERR");
            result = false;
        }
        return result;
    }

    /**
     * Decodes the TLV string and reads its encTrack2EqRandomNumber entry; on an exception it logs
     * and returns the empty string.
     */
    public String getEncRandomNumber(String tlvData) {
        String encRandomNumber = "";
        try {
            encRandomNumber = (String) WisePadController.decodeTlv(tlvData).get("encTrack2EqRandomNumber");
        } catch (Exception e) {
            AppLog.error("getICRandom--" + e);
        }
        return encRandomNumber;
    }

    public void confirmAmount() {
        try {
            controller.sendFinalConfirmResult(true);
        } catch (Exception e) {
            AppLog.error("confimamount--bt--err");
        }
    }


    /**
     * Sends a fixed result string whatever the online data was; failures are only logged.
     */
    public void sendOnlineResult() {
        try {
            controller.sendOnlineProcessResult("8A023030");
        } catch (Exception e) {
            AppLog.error("sendOnlineProcessResultBT--ERR");
        }
    }

    /**
     * Answers the PIN request with a fixed string; failures are only logged.
     */
    public void enterPin() {
        try {
            controller.sendPinEntryResult("000000");
        } catch (Exception e) {
            AppLog.debug("BT-BBPOS--enterPin--ERR");
        }

    }

    public void stopScan() {
        try {
            controller.stopScanBTv2();
        } catch (Exception e) {
            AppLog.error("stopScanBTv2-- ERR");
        }
    }

    /**
     * Stops the Bluetooth link, then resets the controller; if stopBTv2 throws, the reset is
     * skipped.
     */
    public void disconnect() {
        try {
            controller.stopBTv2();
            resetController();
        } catch (Exception e) {
            AppLog.error("disconnectBTv2-- err");
        }
    }

    /**
     * Any exception from the reset is swallowed without logging.
     */
    public void resetController() {
        try {
            controller.resetWisePadController();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the current time as twelve digits, two each for year, month, day, 24-hour hour, minute
     * and second, in the default time zone; any failure is swallowed.
     */
    public void sendTerminalTime() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            String dateTime = dateFormat.format(Calendar.getInstance().getTime());
            controller.sendTerminalTime(dateTime);
        } catch (Exception e) {
        }
    }
}
