/*
 * Stand-in for the BBPOS EmvSwipe SDK's EmvSwipeController: an audio-jack reader. While it detects device
 * changes it reports the headset jack's plug and unplug (a plug with a microphone line is the reader). It reads
 * the card the run presented (com.jalsafen.stub.CardHolder) and answers on the main thread, as the SDK does.
 */
package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.jalsafen.stub.CardHolder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvSwipeController {
    public enum AutoConfigError { PHONE_NOT_SUPPORTED, INTERRUPTED }
    public enum BatteryStatus { LOW, CRITICALLY_LOW }
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }
    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TAP_CARD_DETECTED }
    public enum DisplayText { APPROVED, DECLINED, ENTER_PIN, PLEASE_WAIT, REMOVE_CARD }
    public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, COMM_ERROR }
    public enum NfcDataExchangeStatus { SUCCESS, FAIL }
    public enum StartEmvResult { SUCCESS, FAIL }
    public enum TerminalSettingStatus { SUCCESS, FAIL }
    public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL, DEVICE_ERROR }
    public enum TransactionType { GOODS, PAYMENT, SERVICES, INQUIRY }

    /** The SDK's listener; every callback has a plain default so that a listener overrides what it uses. */
    public interface EmvSwipeControllerListener {
        default void onRequestOnlineProcess(String tlv) {}
        default void onReturnEmvCardDataResult(boolean ok, String tlv) {}
        default void onReturnEmvCardBalance(boolean ok, String tlv) {}
        default void onRequestTerminalTime() {}
        default void onRequestDisplayText(DisplayText text) {}
        default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {}
        default void onReturnUpdateCAPKResult(boolean ok) {}
        default void onReturnStartEmvResult(StartEmvResult result, String ksn) {}
        default void onReturnPowerOnNfcResult(boolean ok, String data, int len) {}
        default void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int atrLength) {}
        default void onReturnPowerOffNfcResult(boolean ok) {}
        default void onReturnPowerOffIccResult(boolean ok) {}
        default void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int len) {}
        default void onReturnEmvLoadLog(String[] log) {}
        default void onReturnEmvReportList(Hashtable<String, String> list) {}
        default void onReturnEmvReport(String report) {}
        default void onReturnEmvTransactionLog(String[] log) {}
        default void onReturnDeviceInfo(Hashtable<String, String> info) {}
        default void onReturnEmvCardNumber(String cardNumber) {}
        default void onReturnCAPKLocation(String location) {}
        default void onReturnCAPKList(List<CAPK> list) {}
        default void onReturnCAPKDetail(CAPK capk) {}
        default void onReturnKsn(Hashtable<String, String> ksn) {}
        default void onReturnCancelCheckCardResult(boolean ok) {}
        default void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data) {}
        default void onReturnEncryptDataResult(String data, String ksn) {}
        default void onReturnEncryptPinResult(Hashtable<String, String> data) {}
        default void onReturnApduResult(boolean ok, String apdu, int len) {}
        default void onReturnApduResultWithPkcs7Padding(boolean ok, String apdu) {}
        default void onReturnTransactionResult(TransactionResult result) {}
        default void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data) {}
        default void onReturnTransactionLog(String log) {}
        default void onReturnBatchData(String tlv) {}
        default void onReturnReversalData(String tlv) {}
        default void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {}
        default void onRequestVerifyID(String id) {}
        default void onRequestSetAmount() {}
        default void onRequestAdviceProcess(String tlv) {}
        default void onRequestCheckServerConnectivity() {}
        default void onReturnViposExchangeApduResult(String apdu) {}
        default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus) {}
        default void onRequestClearDisplay() {}
        default void onBatchDataDetected() {}
        default void onAutoConfigCompleted(boolean isDefaultAid, String aidList) {}
        default void onAutoConfigProgressUpdate(double percentage) {}
        default void onAutoConfigError(AutoConfigError error) {}
        default void onDevicePlugged() {}
        default void onError(Error error) {}
        default void onDeviceUnplugged() {}
        default void onRequestSelectApplication(ArrayList<String> apps) {}
        default void onRequestFinalConfirm() {}
        default void onRequestPinEntry() {}
        default void onWaitingForCard(CheckCardMode mode) {}
        default void onPowerDown() {}
        default void onDeviceHere(boolean here) {}
        default void onRequestReferProcess(String pan) {}
        default void onNoDeviceDetected() {}
        default void onBatteryLow(BatteryStatus status) {}
        default void onOnlineProcessDataDetected() {}
        default void onReversalDataDetected() {}
    }

    private static EmvSwipeController instance;
    private final EmvSwipeControllerListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String amount = "0";
    private String onlineTlv;
    private final Context context;
    private BroadcastReceiver jack;

    private EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static synchronized EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        if (instance == null || instance.listener != listener) instance = new EmvSwipeController(context, listener);
        return instance;
    }

    public static Hashtable<String, String> decodeTlv(String tlv) {
        return BbposCard.decodeTlv(tlv);
    }

    private void post(Runnable r) {
        main.post(r);
    }

    /**
     * Empty in this stub, unlike the SDK, where this starts talking to the reader over the audio
     * jack.
     */
    public void startAudio() {
    }

    public void stopAudio() {
    }

    public void setDetectDeviceChange(boolean detect) {
        if (detect && jack == null) {
            jack = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (i.getIntExtra("state", 0) == 1 && i.getIntExtra("microphone", 0) == 1) listener.onDevicePlugged();
                    else if (i.getIntExtra("state", 0) == 0) listener.onDeviceUnplugged();
                }
            };
            context.registerReceiver(jack, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (!detect && jack != null) {
            context.unregisterReceiver(jack);
            jack = null;
        }
    }

    public void getDeviceInfo() {
        post(() -> listener.onReturnDeviceInfo(BbposCard.deviceInfo("EMVSwipe")));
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

    public void cancelCheckCard() {
        post(() -> listener.onReturnCancelCheckCardResult(true));
    }

    public void getEmvCardNumber() {
        post(() -> listener.onReturnEmvCardNumber(CardHolder.pan()));
    }

    /** EMV on the presented chip card: amount, PIN, final confirmation, then the online request. */
    public void startEmv(Hashtable<String, Object> params) {
        post(listener::onRequestSetAmount);
    }

    /**
     * Cashback, currency code and type are ignored here and true is always returned, while the SDK
     * uses them in the transaction.
     */
    public boolean setAmount(String amount, String cashback, String currencyCode, TransactionType type) {
        this.amount = amount;
        post(listener::onRequestPinEntry);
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
            post(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL));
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
            listener.onReturnTransactionResult(TransactionResult.APPROVED);
        });
    }
}
