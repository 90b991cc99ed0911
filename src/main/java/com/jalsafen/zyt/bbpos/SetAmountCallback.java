/*
 * Callback raised with an error code when the amount must be set, or when startEmv fails.
 */
package com.jalsafen.zyt.bbpos;

public abstract class SetAmountCallback {
    public abstract void onSetAmount(int errCode);
}
