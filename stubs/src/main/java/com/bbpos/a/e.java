/*
 * Stand-in for the BBPOS SDK's obfuscated handler com.bbpos.a.e, to which com.bbpos.a.E forwards the WisePad
 * callbacks: its enums and the members E calls, with plain bodies (nothing in the app takes these callbacks).
 */
package com.bbpos.a;

import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;

public class e {
    /** The controller the handler answers server-connectivity requests through. */
    public static WisePadController a;

    public enum b { LOW, CRITICALLY_LOW }
    public enum c { INSERT, SWIPE_OR_INSERT, SWIPE, TAP }
    /**
     * M.a maps each result with valueOf(result.name()), as it does with v below, so a WisePad
     * constant name missing here throws IllegalArgumentException.
     */
    public enum d { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, USE_ICC_CARD, TAP_CARD_DETECTED }
    public enum g { AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN,
        INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER,
        USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE,
        ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT,
        ENTER_AMOUNT, INSERT_OR_TAP_CARD, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING,
        INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED }
    public enum m { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR,
        FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE,
        COMM_LINK_UNINITIALIZED, ILLEGAL_STATE, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL }
    public enum o { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
    public enum p { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN }
    public enum q { PHONE, KEYPAD }
    public enum r { SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR }
    public enum v { SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND }
    public enum w { APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS }

    public void t() {}
    public void c() {}
    public void e() {}
    public void m() {}
    public void n() {}
    public void o() {}
    public void p() {}
    public void r() {}
    public void s() {}
    public void a(b battery) {}
    public void a(m error, String message) {}
    public void a(g text) {}
    public void a(c mode) {}
    public void a(String tlv) {}
    public void a(q source) {}
    public void a(int index, boolean last) {}
    public void a(ArrayList<String> apps, boolean flag) {}
    public void a(Hashtable<String, String> amount) {}
    public void a(boolean ok) {}
    public void a(d result, Hashtable<String, String> data) {}
    public void a(d result, String cardNumber) {}
    public void a(boolean ok, String tlv) {}
    public void a(o result, String number) {}
    public void a(p result, Hashtable<String, String> data) {}
    public void a(r result) {}
    public void a(v status, String value) {}
    public void a(v status) {}
    public void a(w result) {}
    public void b(String id) {}
    public void b(boolean ok) {}
    public void b(Hashtable<String, String> info) {}
    public void b(boolean ok, String tlv) {}
    public void b(boolean ok, Hashtable<String, String> data) {}
    public void c(String tlv) {}
    public void c(boolean ok) {}
    public void e(String cardNumber) {}
    public void e(boolean ok) {}
    public void g(String tlv) {}
}
