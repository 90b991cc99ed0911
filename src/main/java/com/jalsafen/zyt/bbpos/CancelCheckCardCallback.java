/*
 * Callback that reports the outcome of cancelling a card check, with an error code.
 */
package com.jalsafen.zyt.bbpos;

public abstract class CancelCheckCardCallback {
    public abstract void onCancelCheckCard(int errCode, boolean cancelCard);
}
