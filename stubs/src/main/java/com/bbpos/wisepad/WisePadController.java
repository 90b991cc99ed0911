/*
 * Stand-in for the BBPOS WisePad SDK's WisePadController: a Bluetooth reader (M188) that connects. A scan
 * discovers with the phone's adapter and lists the readers in range whose names start with a model name asked
 * for. It reads the card the run presented (com.jalsafen.stub.CardHolder) and answers on the main
 * thread, as the SDK does.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.emvswipe.BbposCard;
import com.jalsafen.stub.CardHolder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WisePadController {
    public enum BatteryStatus { LOW, CRITICALLY_LOW }
    public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2,
        FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED,
        BTV2_ALREADY_STARTED, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL }
    public enum DisplayText { AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
        ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD,
        USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED,
        TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED,
        LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT, INSERT_OR_TAP_CARD, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN,
        AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED }
    public enum PinEntrySource { PHONE, KEYPAD }
    public enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN, WRONG_PIN_LENGTH, INCORRECT_PIN }
    public enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR }
    public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL,
        DEVICE_ERROR, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS }
    public enum CheckCardMode { SWIPE_OR_INSERT, SWIPE, INSERT, TAP }
    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, USE_ICC_CARD, TAP_CARD_DETECTED }
    public enum TerminalSettingStatus { SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND }
    public enum StartEmvResult { SUCCESS, FAIL }
    public enum CurrencyCharacter { YUAN, DOLLAR }
    public enum EmvOption { START, START_WITH_FORCE_ONLINE }
    public enum TransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, PAYMENT }

    /** The SDK's listener; every callback has a plain default so that a listener overrides what it uses. */
    public interface WisePadControllerListener {
        default void onAudioDeviceNotFound() {}
        default void onBTv2Connected(BluetoothDevice device) {}
        default void onBTv2Detected() {}
        default void onBTv2DeviceListRefresh(List<BluetoothDevice> devices) {}
        default void onBTv2DeviceNotFound() {}
        default void onBTv2Disconnected() {}
        default void onBTv2ScanStopped() {}
        default void onBTv2ScanTimeout() {}
        default void onBTv4Connected() {}
        default void onBTv4DeviceListRefresh(List<BluetoothDevice> devices) {}
        default void onBTv4Disconnected() {}
        default void onBTv4ScanStopped() {}
        default void onBTv4ScanTimeout() {}
        default void onBatteryLow(BatteryStatus status) {}
        default void onDevicePlugged() {}
        default void onDeviceUnplugged() {}
        default void onError(Error error, String message) {}
        default void onPrintDataCancelled() {}
        default void onPrintDataEnd() {}
        default void onRequestAdviceProcess(String tlv) {}
        default void onRequestCheckServerConnectivity() {}
        default void onRequestClearDisplay() {}
        default void onRequestDisplayText(DisplayText text) {}
        default void onRequestFinalConfirm() {}
        default void onRequestInsertCard() {}
        default void onRequestOnlineProcess(String tlv) {}
        default void onRequestPinEntry(PinEntrySource source) {}
        default void onRequestPrintData(int index, boolean isLastAvailable) {}
        default void onRequestReferProcess(String pan) {}
        default void onRequestSelectApplication(ArrayList<String> apps) {}
        default void onRequestSetAmount() {}
        default void onRequestTerminalTime() {}
        default void onRequestVerifyID(String id) {}
        default void onReturnAmount(Hashtable<String, String> amount) {}
        default void onReturnAmountConfirmResult(boolean ok) {}
        default void onReturnApduResult(boolean ok, String apdu, int len) {}
        default void onReturnApduResultWithPkcs7Padding(boolean ok, String apdu) {}
        default void onReturnBatchData(String tlv) {}
        default void onReturnCancelCheckCardResult(boolean ok) {}
        default void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data) {}
        default void onReturnDeviceInfo(Hashtable<String, String> info) {}
        default void onReturnDisableInputAmountResult(boolean ok) {}
        default void onReturnEmvCardBalance(boolean ok, String tlv) {}
        default void onReturnEmvCardDataResult(boolean ok, String tlv) {}
        default void onReturnEmvCardNumber(String cardNumber) {}
        default void onReturnEmvLoadLog(String[] log) {}
        default void onReturnEmvTransactionLog(String[] log) {}
        default void onReturnEnableInputAmountResult(boolean ok) {}
        default void onReturnEncryptDataResult(boolean ok, Hashtable<String, String> data) {}
        default void onReturnInjectSessionKeyResult(boolean ok) {}
        default void onReturnMagStripeCardNumber(CheckCardResult result, String cardNumber) {}
        default void onReturnPhoneNumber(PhoneEntryResult result, String number) {}
        default void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data) {}
        default void onReturnPowerOffIccResult(boolean ok) {}
        default void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int atrLength) {}
        default void onReturnPrintResult(PrintResult result) {}
        default void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {}
        default void onReturnReversalData(String tlv) {}
        default void onReturnStartEmvResult(StartEmvResult result, String ksn) {}
        default void onReturnTransactionLog(String tlv) {}
        default void onReturnTransactionResult(TransactionResult result) {}
        default void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data) {}
        default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {}
        default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus) {}
        default void onReturnViposExchangeApduResult(String apdu) {}
        default void onWaitingForCard(CheckCardMode mode) {}
        default void onWaitingReprintOrPrintNext() {}
    }

    private static WisePadController instance;
    private final WisePadControllerListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String amount = "0";
    private String onlineTlv;
    private boolean connected;
    private final Context context;
    private BroadcastReceiver scan;

    private WisePadController(Context context, WisePadControllerListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
        if (instance == null || instance.listener != listener) instance = new WisePadController(context, listener);
        return instance;
    }

    public static Hashtable<String, String> decodeTlv(String tlv) {
        return BbposCard.decodeTlv(tlv);
    }

    private void post(Runnable r) {
        main.post(r);
    }

    /**
     * timeoutSeconds is ignored. Discovery runs until stopped and onBTv2ScanTimeout never comes,
     * unlike the SDK, which ends the scan after that many seconds.
     */
    public void scanBTv2(final String[] modelNames, int timeoutSeconds) {
        stopDiscovery();
        final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        scan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = d == null ? null : d.getName();
                for (String model : modelNames) {
                    if (name != null && name.startsWith(model) && !found.contains(d)) {
                        found.add(d);
                        listener.onBTv2DeviceListRefresh(new ArrayList<BluetoothDevice>(found));
                    }
                }
            }
        };
        context.registerReceiver(scan, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void stopDiscovery() {
        if (scan != null) {
            context.unregisterReceiver(scan);
            scan = null;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    public void stopScanBTv2() {
        stopDiscovery();
        post(listener::onBTv2ScanStopped);
    }

    /**
     * No Bluetooth connection is opened here and the reader counts as connected at once, while the
     * SDK reports onBTv2Connected only after it has connected to the device.
     */
    public void startBTv2(final BluetoothDevice device) {
        stopDiscovery();
        connected = true;
        post(() -> listener.onBTv2Connected(device));
    }

    public void stopBTv2() {
        if (connected) {
            connected = false;
            post(listener::onBTv2Disconnected);
        }
    }

    public void resetWisePadController() {
        onlineTlv = null;
    }

    public void getDeviceInfo() {
        post(() -> listener.onReturnDeviceInfo(BbposCard.deviceInfo("M188")));
    }

    /**
     * The params are ignored and the card is read at once, unlike the SDK, which waits for a card
     * in the mode and for the timeout the params set.
     */
    public void checkCard(Hashtable<String, Object> params) {
        post(() -> {
            if (!CardHolder.hasCard()) listener.onReturnCheckCardResult(CheckCardResult.NO_RESPONSE, null);
            else if (BbposCard.isChip()) listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
            else listener.onReturnCheckCardResult(CheckCardResult.MCR, BbposCard.swipeData());
        });
    }

    public void getEmvCardNumber() {
        post(() -> listener.onReturnEmvCardNumber(CardHolder.pan()));
    }

    /** EMV on the presented chip card: amount, PIN, final confirmation, then the online request. */
    public void startEmv(Hashtable<String, Object> params) {
        post(listener::onRequestSetAmount);
    }

    /**
     * Cashback, currency code, type and currency characters are ignored here and true is always
     * returned, while the SDK uses them in the transaction.
     */
    public boolean setAmount(String amount, String cashback, String currencyCode, TransactionType type, CurrencyCharacter[] characters) {
        this.amount = amount;
        post(() -> listener.onRequestPinEntry(PinEntrySource.PHONE));
        return true;
    }

    /**
     * The PIN is dropped here, while the SDK hands it on to the reader.
     */
    public void sendPinEntryResult(String pin) {
        post(listener::onRequestFinalConfirm);
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        if (!confirmed) {
            post(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL, new Hashtable<String, String>()));
            return;
        }
        post(() -> {
            onlineTlv = BbposCard.onlineTlv(amount);
            listener.onRequestOnlineProcess(onlineTlv);
        });
    }

    /**
     * The server's answer in tlv is ignored and the result is always APPROVED, unlike the SDK,
     * where the card's decision on that answer sets the result.
     */
    public void sendOnlineProcessResult(String tlv) {
        post(() -> {
            listener.onReturnBatchData(BbposCard.batchTlv(onlineTlv));
            listener.onReturnTransactionResult(TransactionResult.APPROVED, new Hashtable<String, String>());
        });
    }

    /**
     * Empty here, unlike the SDK, where the time is passed to the reader. This stub never asks for
     * it.
     */
    public void sendTerminalTime(String time) {
    }

    /**
     * Empty here, unlike the SDK, where the answer goes on to the reader. This stub never asks for
     * it.
     */
    public void sendServerConnectivity(boolean reachable) {
    }
}
