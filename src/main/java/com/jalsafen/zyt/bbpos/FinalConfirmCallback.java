/*
 * Callback raised with an error code when the controller requests final confirmation.
 */
package com.jalsafen.zyt.bbpos;

public abstract class FinalConfirmCallback {
    public abstract void onFinalConfirm(int errCode);
}
