/*
 * Callback for a card check, carrying the result kind and the card data table; both are null when
 * EmvSwipeManager's controller call throws.
 */
package com.jalsafen.zyt.bbpos;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.Hashtable;

/**
 * 刷卡回调
 */

public abstract class CheckCardCallback {

    public abstract void onCheckCardResult(int errCode, EmvSwipeController.CheckCardResult swipeCardFailed, Hashtable<String, String> cardData);
}
