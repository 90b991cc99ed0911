/*
 * Listener for processOnlineTrade: onOnlineResult at the end of its command chain, and status
 * codes from each step through onStatus.
 */
package com.landicorp.pay.trade;

import com.landicorp.basereader.StatusListener;
import com.landicorp.pay.trade.model.OnlineAuthResult;

public interface OnlineResultCallback extends StatusListener {
    public void onOnlineResult(OnlineAuthResult result);
}
