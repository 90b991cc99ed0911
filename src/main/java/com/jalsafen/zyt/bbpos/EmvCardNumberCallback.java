/*
 * Callback that receives the card number read by the reader, with an error code.
 */
package com.jalsafen.zyt.bbpos;

public abstract class EmvCardNumberCallback {
    public abstract void onEmvCardNumber(int errCode, String cardNumber);
}
