/*
 * Holds one process-wide controller and listener adapter in static fields. Each request method
 * registers the caller's callback on the adapter and then calls the controller, so the
 * asynchronous reply is routed to that callback. getInstance must run first, because every other
 * method dereferences the static controller or listener. A failing controller call is reported in
 * three ways: request methods taking a callback invoke it at once with the error code, setAmount
 * returns false, and the other send methods except sendOnlineResult catch and ignore the
 * exception. startEmv registers the callbacks for a transaction's prompts, which are answered
 * through setAmount, sendPinEntry, sendFinalConfirm and sendOnlineResult.
 */
package com.jalsafen.zyt.bbpos;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;
import com.jalsafen.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Wraps the shared EmvSwipeController; when a controller call throws,
 * the callback is notified with error code 39321.
 */

public class EmvSwipeManager {
    /**
     * These fields are static, so every getInstance call, whatever Context it receives, shares one
     * manager, one controller and one adapter.
     */
    private static EmvSwipeManager instance;
    private static EmvSwipeController controller;
    private static EmvSwipeListenerAdapter listener;

    private EmvSwipeManager() {
    }

    /**
     * Creates the adapter first because the controller is built with it as its listener. Audio and
     * device-change detection start only when the controller is first created, and the context is
     * used only on that first call.
     */
    public static EmvSwipeManager getInstance(Context context) {
        if (listener == null) {
            listener = new EmvSwipeListenerAdapter();
        }
        if (controller == null) {
            controller = EmvSwipeController.getInstance(context, listener);
            controller.startAudio();
            controller.setDetectDeviceChange(true);
        }
        if (instance == null) {
            instance = new EmvSwipeManager();
        }
        return instance;
    }


    public void sendPinEntry() {
        try {
            controller.sendPinEntryResult("000000");
        } catch (Exception e) {
        }
    }

    /**
     * The callback is set before the request so that the reply relayed by onReturnDeviceInfo finds
     * it. If the call throws, the same callback receives the error code with a null table.
     */
    public void getDeviceInfo(DeviceInfoCallback deviceInfoCallback) {
        listener.setDeviceInfoCallback(deviceInfoCallback);
        try {
            controller.getDeviceInfo();
        } catch (Exception e) {
            deviceInfoCallback.onDeviceInfo(39321, null);
        }
    }

    /**
     * Only registers the callbacks and makes no controller call; they stay active until replaced.
     */
    public void setDeviceCallbacks(DevicePluggedCallback devicePluggedCallback, DeviceUnpluggedCallback deviceUnpluggedCallback) {
        listener.setDevicePluggedCallback(devicePluggedCallback);
        listener.setDeviceUnpluggedCallback(deviceUnpluggedCallback);
    }

    /**
     * If the call throws, the callback receives cancelCard false and the exception is logged.
     */
    public void cancelCheckCard(CancelCheckCardCallback cancelCheckCardCallback) {
        listener.setCancelCheckCardCallback(cancelCheckCardCallback);
        try {
            controller.cancelCheckCard();
        } catch (Exception e) {
            cancelCheckCardCallback.onCancelCheckCard(39321, false);
            AppLog.error("emvSwipeController.cancelCheckCard----" + e);
        }
    }

    /**
     * If getEmvCardNumber throws, the callback receives a null number with the error code.
     */
    public void readEmvCardNumber(EmvCardNumberCallback emvCardNumberCallback) {
        listener.setEmvCardNumberCallback(emvCardNumberCallback);
        try {
            controller.getEmvCardNumber();
        } catch (Exception e) {
            emvCardNumberCallback.onEmvCardNumber(39321, null);
        }

    }

    /**
     * All five callbacks are set before startEmv so that each prompt the controller raises during
     * the transaction reaches its callback. Any exception in the try block, including one from
     * building the options, is reported only to setAmountCallback.
     */
    public void startEmv(SetAmountCallback setAmountCallback, PinEntryCallback pinEntryCallback, FinalConfirmCallback finalConfirmCallback, OnlineProcessCallback onlineProcessCallback, BatchDataCallback batchDataCallback) {
        listener.setSetAmountCallback(setAmountCallback);
        listener.setPinEntryCallback(pinEntryCallback);
        listener.setFinalConfirmCallback(finalConfirmCallback);
        listener.setOnlineProcessCallback(onlineProcessCallback);
        listener.setBatchDataCallback(batchDataCallback);
        try {
            // terminalTime is twelve digits, two each for year, month, day, hour, minute and
            // second, taken from the device clock in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
            String dateString = format.format(Calendar.getInstance().getTime());
            Hashtable<String, Object> optionsTable = new Hashtable<>();
            optionsTable.put("terminalTime", dateString);
            optionsTable.put("checkCardTimeout", "120");
            optionsTable.put("setAmountTimeout", "120");
            optionsTable.put("selectApplicationTimeout", "120");
            optionsTable.put("finalConfirmTimeout", "120");
            optionsTable.put("onlineProcessTimeout", "120");
            optionsTable.put("pinEntryTimeout", "120");
            optionsTable.put("emvOption", "START");
            optionsTable.put("enableDisplayText", "NO");
            // Unlike checkCard, the card mode here is fixed to swipe or insert rather than chosen
            // by the caller.
            optionsTable.put("checkCardMode", EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT);
            controller.startEmv(optionsTable);
        } catch (Exception e) {
            setAmountCallback.onSetAmount(39321);
        }
    }

    /**
     * If the call throws, the callback receives the error code with a null result and null card
     * data.
     */
    public void checkCard(String amount, EmvSwipeController.CheckCardMode checkCardMode, CheckCardCallback checkCardCallback) {
        listener.setCheckCardCallback(checkCardCallback);
        try {
            Hashtable<String, Object> table = new Hashtable<>();
            table.put("checkCardTimeout", "120");
            table.put("checkCardMode", checkCardMode);
            controller.checkCard(table);
        } catch (Exception e) {
            checkCardCallback.onCheckCardResult(39321, null, null);
        }
    }

    public void sendFinalConfirm(boolean confirm) {
        try {
            controller.sendFinalConfirmResult(confirm);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whether the controller accepted the amount, or false if it throws. The amount string
     * is passed through unchanged, with an empty state and transaction type PAYMENT.
     */
    public boolean setAmount(String amount) {
        boolean setAmountResult = false;
        String amountState = "";
        EmvSwipeController.TransactionType transactionType = EmvSwipeController.TransactionType.PAYMENT;
        String currencyCode;
        // The currency follows the default locale's country, not the card: a country of "cn" or
        // "CN" gives "156", and any other country, including an empty one, gives "840".
        if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
            currencyCode = "156";
        } else {
            currencyCode = "840";
        }
        try {
            setAmountResult = controller.setAmount(amount, amountState, currencyCode, transactionType);
        } catch (Exception e) {
        }
        return setAmountResult;
    }

    /**
     * Does nothing if no controller has been created yet; the static fields keep their objects.
     */
    public void release() {
        if (controller != null) {
            controller.stopAudio();
            controller.setDetectDeviceChange(false);
        }
    }

    /**
     * There is no try/catch here, so an exception from the controller reaches the caller.
     */
    public void sendOnlineResult(String icData) {
        controller.sendOnlineProcessResult(icData);
    }

    /**
     * Decodes the TLV into a tag table and reads encTrack2EqRandomNumber. Returns "" if decoding
     * throws and null if that key is absent, so callers can receive either value.
     */
    public String getIcRandom(String icData) {
        String icRandom = "";
        try {
            Hashtable<String, String> decodeData = EmvSwipeController.decodeTlv(icData);
            icRandom = decodeData.get("encTrack2EqRandomNumber");
        } catch (Exception e) {
            AppLog.error("getICRandom--" + e);
        }
        return icRandom;
    }
}
