/*
 * Adapts one listener interface to another. The controller calls each listener method, and this
 * class either passes the event on to the object in field a or does nothing with it. Enum
 * arguments are translated one constant at a time into nested types of e, using a local variable
 * and a switch. A null argument, or a constant with no case, therefore reaches a as null. Strings,
 * booleans, ints and Hashtables pass through unchanged, and some results are converted by M.a
 * instead of a local switch. The only state is the reference set once in the constructor, so the
 * callbacks do not depend on call order.
 */
package com.bbpos.a;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards the WisePad controller callbacks to the handler, translating the
 * controller's enums into the handler's own types.
 */
final class E implements
        WisePadController.WisePadControllerListener {

    /**
     * Set only by the constructor and never reassigned. If the constructor received null, every
     * callback that calls through this field throws NullPointerException.
     */
    private e a;

    /**
     * Constructor.
     * 
     * @param handler
     *            handler that receives the callbacks
     */
    protected E(e handler) {
        // Stored as given, with no null check.
        this.a = handler;
    }

    @Override
    public final void onAudioDeviceNotFound() {
        // The event has no arguments, so it maps directly to the no-argument call t with nothing
        // to translate.
        a.t();
    }

    @Override
    public final void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        // The BluetoothDevice argument is dropped, so only the fact of the connection reaches a.
        a.c();
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onBTv2Detected() {
    }

    /**
     * Scanned device lists are not forwarded, so the list goes no further than this method.
     */
    @Override
    public final void onBTv2DeviceListRefresh(
            List<BluetoothDevice> scannedDeviceList) {
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onBTv2DeviceNotFound() {
    }

    /**
     * The Bluetooth v2 disconnect, scan-stopped and scan-timeout events all stop here, while the
     * v2 connect event above is forwarded.
     */
    @Override
    public final void onBTv2Disconnected() {
    }

    @Override
    public final void onBTv2ScanStopped() {
    }

    @Override
    public final void onBTv2ScanTimeout() {
    }

    @Override
    public final void onBTv4Connected() {
        // Unlike the v2 connect callback, this one carries no device, so nothing is dropped.
        a.e();
    }

    /**
     * The v4 scan list, disconnect and scan-end events below are ignored, the same as their v2
     * counterparts.
     */
    @Override
    public final void onBTv4DeviceListRefresh(
            List<BluetoothDevice> scannedDeviceList) {
    }

    @Override
    public final void onBTv4Disconnected() {
    }

    @Override
    public final void onBTv4ScanStopped() {
    }

    @Override
    public final void onBTv4ScanTimeout() {
    }

    @Override
    public final void onBatteryLow(
            com.bbpos.wisepad.WisePadController.BatteryStatus battery) {
        // Starts as null so that a null status, or one with no case below, is still reported to a
        // as null rather than skipped.
        e.b batteryLevel = null;
        if (battery != null) {
            switch (battery) {
                case LOW:
                    batteryLevel = e.b.LOW;
                    break;
                case CRITICALLY_LOW:
                    batteryLevel = e.b.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        // The declared type e.b of the local decides which a.a overload runs, even when the value
        // is null. Passing a bare null literal here could make the call ambiguous among a's
        // overloads.
        a.a(batteryLevel);
    }

    @Override
    public final void onDevicePlugged() {
    }

    @Override
    public final void onDeviceUnplugged() {
    }

    @Override
    public final void onError(
            com.bbpos.wisepad.WisePadController.Error errorState,
            String errorMessage) {
        // Most error constants map to the e.m constant of the same name, but several are merged,
        // as the cases below show.
        e.m errorCode = null;
        if (errorState != null) {
            switch (errorState) {
                case UNKNOWN:
                    errorCode = e.m.UNKNOWN;
                    break;
                case CMD_NOT_AVAILABLE:
                    errorCode = e.m.CMD_NOT_AVAILABLE;
                    break;
                case TIMEOUT:
                    errorCode = e.m.TIMEOUT;
                    break;
                case DEVICE_BUSY:
                    errorCode = e.m.DEVICE_BUSY;
                    break;
                // This case and the four after it all become e.m.INPUT_INVALID, so a cannot tell
                // them apart. For example, INPUT_ZERO_VALUES and CASHBACK_NOT_SUPPORTED arrive
                // identically.
                case INPUT_OUT_OF_RANGE:
                    errorCode = e.m.INPUT_INVALID;
                    break;
                case INPUT_INVALID_FORMAT:
                    errorCode = e.m.INPUT_INVALID;
                    break;
                case INPUT_ZERO_VALUES:
                    errorCode = e.m.INPUT_INVALID;
                    break;
                case INPUT_INVALID:
                    errorCode = e.m.INPUT_INVALID;
                    break;
                case CASHBACK_NOT_SUPPORTED:
                    errorCode = e.m.INPUT_INVALID;
                    break;
                case CRC_ERROR:
                    errorCode = e.m.CRC_ERROR;
                    break;
                case COMM_ERROR:
                    errorCode = e.m.COMM_ERROR;
                    break;
                case FAIL_TO_START_BTV2:
                    errorCode = e.m.FAIL_TO_START_BTV2;
                    break;
                case FAIL_TO_START_BTV4:
                    errorCode = e.m.FAIL_TO_START_BTV4;
                    break;
                case FAIL_TO_START_AUDIO:
                    errorCode = e.m.FAIL_TO_START_AUDIO;
                    break;
                case INVALID_FUNCTION_IN_CURRENT_MODE:
                    errorCode = e.m.INVALID_FUNCTION_IN_CURRENT_MODE;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    errorCode = e.m.COMM_LINK_UNINITIALIZED;
                    break;
                // The v2 and v4 already-started errors both become the single e.m.ILLEGAL_STATE.
                case BTV2_ALREADY_STARTED:
                    errorCode = e.m.ILLEGAL_STATE;
                    break;
                case BTV4_ALREADY_STARTED:
                    errorCode = e.m.ILLEGAL_STATE;
                    break;
                case BTV4_NOT_SUPPORTED:
                    errorCode = e.m.BTV4_NOT_SUPPORTED;
                    break;
                case FAIL_TO_START_SERIAL:
                    errorCode = e.m.FAIL_TO_START_SERIAL;
                    break;
                // An error with no case leaves errorCode null, but errorMessage is still
                // forwarded.
                default:
                    break;
            }
        }
        // The message text goes through unchanged, whatever the mapping produced.
        a.a(errorCode, errorMessage);
    }

    @Override
    public final void onPrintDataCancelled() {
        a.r();
    }

    @Override
    public final void onPrintDataEnd() {
        a.s();
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onRequestAdviceProcess(String isoEmvAdviceData) {
    }

    @Override
    public final void onRequestCheckServerConnectivity() {
        // Answers at once with a fixed true, without checking anything here. The reply goes
        // through e.a, a member reached through the type e, not through the instance field a, so
        // renaming the field does not affect this line.
        e.a.sendServerConnectivity(true);
    }

    @Override
    public final void onRequestClearDisplay() {
        a.m();
    }

    @Override
    public final void onRequestDisplayText(
            com.bbpos.wisepad.WisePadController.DisplayText displayText) {
        // Each displayed text maps to the e.g constant of the same name. No two controller texts
        // share a target.
        e.g displayMessage = null;
        if (displayText != null) {
            switch (displayText) {
                case AMOUNT_OK_OR_NOT:
                    displayMessage = e.g.AMOUNT_OK_OR_NOT;
                    break;
                case APPROVED:
                    displayMessage = e.g.APPROVED;
                    break;
                case CALL_YOUR_BANK:
                    displayMessage = e.g.CALL_YOUR_BANK;
                    break;
                case CANCEL_OR_ENTER:
                    displayMessage = e.g.CANCEL_OR_ENTER;
                    break;
                case CARD_ERROR:
                    displayMessage = e.g.CARD_ERROR;
                    break;
                case DECLINED:
                    displayMessage = e.g.DECLINED;
                    break;
                case ENTER_PIN:
                    displayMessage = e.g.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    displayMessage = e.g.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    displayMessage = e.g.INSERT_CARD;
                    break;
                case NOT_ACCEPTED:
                    displayMessage = e.g.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    displayMessage = e.g.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    displayMessage = e.g.PLEASE_WAIT;
                    break;
                case PROCESSING_ERROR:
                    displayMessage = e.g.PROCESSING_ERROR;
                    break;
                case REMOVE_CARD:
                    displayMessage = e.g.REMOVE_CARD;
                    break;
                case USE_CHIP_READER:
                    displayMessage = e.g.USE_CHIP_READER;
                    break;
                case USE_MAG_STRIPE:
                    displayMessage = e.g.USE_MAG_STRIPE;
                    break;
                case TRY_AGAIN:
                    displayMessage = e.g.TRY_AGAIN;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    displayMessage = e.g.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case TRANSACTION_TERMINATED:
                    displayMessage = e.g.TRANSACTION_TERMINATED;
                    break;
                case TRY_ANOTHER_INTERFACE:
                    displayMessage = e.g.TRY_ANOTHER_INTERFACE;
                    break;
                case ONLINE_REQUIRED:
                    displayMessage = e.g.ONLINE_REQUIRED;
                    break;
                case PROCESSING:
                    displayMessage = e.g.PROCESSING;
                    break;
                case WELCOME:
                    displayMessage = e.g.WELCOME;
                    break;
                case PRESENT_ONLY_ONE_CARD:
                    displayMessage = e.g.PRESENT_ONLY_ONE_CARD;
                    break;
                case CAPK_LOADING_FAILED:
                    displayMessage = e.g.CAPK_LOADING_FAILED;
                    break;
                case LAST_PIN_TRY:
                    displayMessage = e.g.LAST_PIN_TRY;
                    break;
                case SELECT_ACCOUNT:
                    displayMessage = e.g.SELECT_ACCOUNT;
                    break;
                case ENTER_AMOUNT:
                    displayMessage = e.g.ENTER_AMOUNT;
                    break;
                case INSERT_OR_TAP_CARD:
                    displayMessage = e.g.INSERT_OR_TAP_CARD;
                    break;
                case APPROVED_PLEASE_SIGN:
                    displayMessage = e.g.APPROVED_PLEASE_SIGN;
                    break;
                case TAP_CARD_AGAIN:
                    displayMessage = e.g.TAP_CARD_AGAIN;
                    break;
                case AUTHORISING:
                    displayMessage = e.g.AUTHORISING;
                    break;
                case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
                    displayMessage = e.g.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    displayMessage = e.g.INSERT_OR_SWIPE_CARD;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    displayMessage = e.g.MULTIPLE_CARDS_DETECTED;
                    break;
                // Any text without a case, and a null argument, reach a as null, so controller
                // texts added later arrive as null unless they get a case here.
                default:
                    break;
            }
        }
        // The e.g type of displayMessage selects the display overload of a.a.
        a.a(displayMessage);
    }

    @Override
    public final void onRequestFinalConfirm() {
        a.n();
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onRequestInsertCard() {
        // Although deprecated, this callback still forwards. It sends the same e.c.INSERT that
        // onWaitingForCard sends for CheckCardMode.INSERT, so a sees both paths alike.
        a.a(e.c.INSERT);
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        // The TLV string passes as is, and its String type selects this overload of a.a.
        a.a(tlv);
    }

    @Override
    public final void onRequestPinEntry(
            com.bbpos.wisepad.WisePadController.PinEntrySource pinEntrySource) {
        // Only PHONE and KEYPAD are mapped. Any other source, or null, reaches a as null.
        e.q entrySource = null;
        if (pinEntrySource != null) {
            switch (pinEntrySource) {
                case PHONE:
                    entrySource = e.q.PHONE;
                    break;
                case KEYPAD:
                    entrySource = e.q.KEYPAD;
                    break;
                default:
                    break;
            }
        }
        a.a(entrySource);
    }

    @Override
    public final void onRequestPrintData(int index, boolean isLastAvailable) {
        // Both print arguments go straight through. The index is not range-checked here.
        a.a(index, isLastAvailable);
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onRequestReferProcess(String isoEmvReferData) {
    }

    @Override
    public final void onRequestSelectApplication(ArrayList<String> applicationLabelList) {
        // The label list is passed on as the same reference, together with a constant false as the
        // second argument.
        a.a(applicationLabelList, false);
    }

    @Override
    public final void onRequestSetAmount() {
        a.o();
    }

    @Override
    public final void onRequestTerminalTime() {
        a.p();
    }

    @Override
    public final void onRequestVerifyID(String verifyIdData) {
        a.b(verifyIdData);
    }

    @Override
    public final void onReturnAmount(Hashtable<String, String> resultMap) {
        // Many calls here share the name a.a. The Hashtable argument type selects the overload.
        a.a(resultMap);
    }

    @Override
    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        // Each boolean-only result goes to a differently named method of a: a here, then b, c and
        // e below. They share one parameter type, so only the name keeps them apart.
        a.a(isSuccess);
    }

    @Override
    public final void onReturnApduResult(boolean isSuccess, String apduResponse,
            int apduResponseLength) {
    }

    @Override
    public final void onReturnApduResultWithPkcs7Padding(boolean isSuccess,
            String apduResponse) {
    }

    @Override
    public final void onReturnBatchData(String tlv) {
        // TLV strings go to three differently named methods of a, depending on the callback: a for
        // online processing, c for batch data and g for reversal data.
        a.c(tlv);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The cancel-check-card outcome uses b, keeping it apart from the amount-confirm flag
        // above.
        a.b(isSuccess);
    }

    @Override
    public final void onReturnCheckCardResult(
            com.bbpos.wisepad.WisePadController.CheckCardResult checkCardResult,
            Hashtable<String, String> decodeData) {
        // The check-card result is converted by M.a rather than by a local switch. The
        // decoded-data table passes through untouched.
        a.a(M.a(checkCardResult), decodeData);
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable<String, String> resultMap) {
        a.b(resultMap);
    }

    @Override
    public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        a.c(isSuccess);
    }

    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String tags) {
        // a.a and a.b both take a boolean and a String here. Only the method name separates the
        // card-balance result from the card-data result.
        a.a(isSuccess, tags);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        a.b(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        // The EMV card number is forwarded through e, apart from the mag-stripe card number path
        // further down.
        a.e(cardNumber);
    }

    /**
     * EMV load and transaction logs are not forwarded.
     */
    @Override
    public final void onReturnEmvLoadLog(String[] loadLog) {
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] transactionLog) {
    }

    @Override
    public final void onReturnEnableInputAmountResult(boolean isSuccess) {
        a.e(isSuccess);
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> resultMap) {
        // The result table is forwarded together with the flag, without being inspected.
        a.b(isSuccess, resultMap);
    }

    /**
     * Session-key injection results, like the APDU results above, stop here.
     */
    @Override
    public final void onReturnInjectSessionKeyResult(boolean isSuccess) {
    }

    @Override
    public final void onReturnMagStripeCardNumber(
            com.bbpos.wisepad.WisePadController.CheckCardResult checkCardResult,
            String cardNumber) {
        // Uses the same M.a conversion as onReturnCheckCardResult, so both card paths give a the
        // same result type, here paired with a card number instead of a table.
        a.a(M.a(checkCardResult), cardNumber);
    }

    @Override
    public final void onReturnPhoneNumber(
            com.bbpos.wisepad.WisePadController.PhoneEntryResult result,
            String phoneNumber) {
        // Each phone-entry result maps to the e.o constant of the same name. A null or unlisted
        // result reaches a as null.
        e.o phoneEntryOutcome = null;
        if (result != null) {
            switch (result) {
                case ENTERED:
                    phoneEntryOutcome = e.o.ENTERED;
                    break;
                case TIMEOUT:
                    phoneEntryOutcome = e.o.TIMEOUT;
                    break;
                case CANCEL:
                    phoneEntryOutcome = e.o.CANCEL;
                    break;
                case WRONG_LENGTH:
                    phoneEntryOutcome = e.o.WRONG_LENGTH;
                    break;
                case BYPASS:
                    phoneEntryOutcome = e.o.BYPASS;
                    break;
                default:
                    break;
            }
        }
        // phoneNumber is forwarded whatever the outcome, so a also receives it for TIMEOUT, CANCEL
        // or WRONG_LENGTH.
        a.a(phoneEntryOutcome, phoneNumber);
    }

    @Override
    public final void onReturnPinEntryResult(
            com.bbpos.wisepad.WisePadController.PinEntryResult result, Hashtable<String, String> resultMap) {
        // PIN outcomes map by name, except NO_PIN, which is merged below.
        e.p pinEntryOutcome = null;
        if (result != null) {
            switch (result) {
                case ENTERED:
                    pinEntryOutcome = e.p.ENTERED;
                    break;
                case BYPASS:
                    pinEntryOutcome = e.p.BYPASS;
                    break;
                case CANCEL:
                    pinEntryOutcome = e.p.CANCEL;
                    break;
                case TIMEOUT:
                    pinEntryOutcome = e.p.TIMEOUT;
                    break;
                case KEY_ERROR:
                    pinEntryOutcome = e.p.KEY_ERROR;
                    break;
                // NO_PIN becomes e.p.BYPASS, so a sees a missing PIN and a bypassed PIN as the
                // same outcome.
                case NO_PIN:
                    pinEntryOutcome = e.p.BYPASS;
                    break;
                case WRONG_PIN_LENGTH:
                    pinEntryOutcome = e.p.WRONG_PIN_LENGTH;
                    break;
                case INCORRECT_PIN:
                    pinEntryOutcome = e.p.INCORRECT_PIN;
                    break;
                default:
                    break;
            }
        }
        // The result table goes through alongside the mapped outcome, even when that outcome is
        // null.
        a.a(pinEntryOutcome, resultMap);
    }

    /**
     * ICC power-off and power-on results, including the KSN and ATR, are dropped.
     */
    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
    }

    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr,
            int atrLength) {
    }

    @Override
    public final void onReturnPrintResult(
            com.bbpos.wisepad.WisePadController.PrintResult printResult) {
        e.r printOutcome = null;
        if (printResult != null) {
            switch (printResult) {
                case SUCCESS:
                    printOutcome = e.r.SUCCESS;
                    break;
                // One controller constant covers both no paper and an opened cover, and it becomes
                // e.r.NO_PAPER. WRONG_PRINTER_COMMAND below is likewise renamed to WRONG_CMD.
                case NO_PAPER_OR_COVER_OPENED:
                    printOutcome = e.r.NO_PAPER;
                    break;
                case WRONG_PRINTER_COMMAND:
                    printOutcome = e.r.WRONG_CMD;
                    break;
                case OVERHEAT:
                    printOutcome = e.r.OVERHEAT;
                    break;
                case PRINTER_ERROR:
                    printOutcome = e.r.PRINTER_ERROR;
                    break;
                default:
                    break;
            }
        }
        // The e.r type of printOutcome selects the print-result overload of a.a.
        a.a(printOutcome);
    }

    @Override
    public final void onReturnReadTerminalSettingResult(com.bbpos.wisepad.WisePadController.TerminalSettingStatus status,
            String terminalSetting) {
        // The status is converted by M.a, and the terminal-setting string passes through
        // unchanged.
        a.a(M.a(status), terminalSetting);
    }

    @Override
    public final void onReturnReversalData(String tlv) {
        // Reversal TLV uses g, the third of the TLV-forwarding names.
        a.g(tlv);
    }

    /**
     * The start-EMV result and its parameter are dropped.
     */
    @Override
    public final void onReturnStartEmvResult(
            com.bbpos.wisepad.WisePadController.StartEmvResult startEmvResult,
            String param) {
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onReturnTransactionLog(String tlv) {
    }

    /**
     * Deprecated.
     */
    @Override
    @Deprecated
    public final void onReturnTransactionResult(
            com.bbpos.wisepad.WisePadController.TransactionResult transactionResult) {
    }

    /**
     * Only this two-argument form forwards; the deprecated one-argument overload above does
     * nothing. resultMap is not passed on here, so only the mapped outcome reaches a.
     */
    @Override
    public final void onReturnTransactionResult(com.bbpos.wisepad.WisePadController.TransactionResult transactionResult,
            Hashtable<String, String> resultMap) {
        // Each transaction result maps to the e.w constant of the same name.
        e.w transactionOutcome = null;
        if (transactionResult != null) {
            switch (transactionResult) {
                case APPROVED:
                    transactionOutcome = e.w.APPROVED;
                    break;
                case TERMINATED:
                    transactionOutcome = e.w.TERMINATED;
                    break;
                case DECLINED:
                    transactionOutcome = e.w.DECLINED;
                    break;
                case CANCEL:
                    transactionOutcome = e.w.CANCEL;
                    break;
                case CAPK_FAIL:
                    transactionOutcome = e.w.CAPK_FAIL;
                    break;
                case NOT_ICC:
                    transactionOutcome = e.w.NOT_ICC;
                    break;
                case SELECT_APP_FAIL:
                    transactionOutcome = e.w.SELECT_APP_FAIL;
                    break;
                case DEVICE_ERROR:
                    transactionOutcome = e.w.DEVICE_ERROR;
                    break;
                case APPLICATION_BLOCKED:
                    transactionOutcome = e.w.APPLICATION_BLOCKED;
                    break;
                case ICC_CARD_REMOVED:
                    transactionOutcome = e.w.ICC_CARD_REMOVED;
                    break;
                case CARD_BLOCKED:
                    transactionOutcome = e.w.CARD_BLOCKED;
                    break;
                case CARD_NOT_SUPPORTED:
                    transactionOutcome = e.w.CARD_NOT_SUPPORTED;
                    break;
                case CONDITION_NOT_SATISFIED:
                    transactionOutcome = e.w.CONDITION_NOT_SATISFIED;
                    break;
                case INVALID_ICC_DATA:
                    transactionOutcome = e.w.INVALID_ICC_DATA;
                    break;
                case MISSING_MANDATORY_DATA:
                    transactionOutcome = e.w.MISSING_MANDATORY_DATA;
                    break;
                case NO_EMV_APPS:
                    transactionOutcome = e.w.NO_EMV_APPS;
                    break;
                default:
                    break;
            }
        }
        // A null or unmapped transaction result reaches a as null.
        a.a(transactionOutcome);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(
            com.bbpos.wisepad.WisePadController.TerminalSettingStatus status) {
        // Uses the same M.a status conversion as the read-setting callback, but with no setting
        // string.
        a.a(M.a(status));
    }

    /**
     * The VIPOS APDU exchange results, single and batch, are not forwarded.
     */
    @Override
    public final void onReturnViposBatchExchangeApduResult(
            Hashtable<Integer, String> resultHashtable) {
    }

    @Override
    public final void onReturnViposExchangeApduResult(String result) {
    }

    @Override
    public final void onWaitingForCard(
            com.bbpos.wisepad.WisePadController.CheckCardMode checkCardMode) {
        // Only four card modes have cases. Each maps to the e.c constant of the same name.
        e.c cardInputMode = null;
        if (checkCardMode != null) {
            switch (checkCardMode) {
                case SWIPE_OR_INSERT:
                    cardInputMode = e.c.SWIPE_OR_INSERT;
                    break;
                case SWIPE:
                    cardInputMode = e.c.SWIPE;
                    break;
                case INSERT:
                    cardInputMode = e.c.INSERT;
                    break;
                case TAP:
                    cardInputMode = e.c.TAP;
                    break;
                // Any other mode, or a null argument, reaches a as null.
                default:
                    break;
            }
        }
        a.a(cardInputMode);
    }

    /**
     * The wait for reprint or next print is not forwarded, unlike the print-data request above.
     */
    @Override
    public final void onWaitingReprintOrPrintNext() {
    }
}
