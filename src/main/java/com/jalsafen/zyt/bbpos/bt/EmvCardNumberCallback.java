/*
 * Receives the card number the reader reports for an EMV card.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class EmvCardNumberCallback {

    public abstract void onEmvCardNumber(int boxId, String number);
}
