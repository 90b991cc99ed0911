/*
 * Registered by startEmv; told when the reader requests the transaction amount.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class SetAmountCallback {

    public abstract void onSetAmount(int boxId);
}
