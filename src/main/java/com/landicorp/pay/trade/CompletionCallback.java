/*
 * Listener for initCard: onComplete on success, otherwise reader status codes through onStatus.
 */
package com.landicorp.pay.trade;

import com.landicorp.basereader.StatusListener;

public interface CompletionCallback extends StatusListener {
    public void onComplete();
}
