/*
 * Receives generateAc's outcome: onResult with the issuer data, or reader status codes through the
 * inherited onStatus.
 */
package com.landicorp.pay.trade;

import com.landicorp.basereader.StatusListener;
import com.landicorp.pay.trade.model.AuthResult;

public interface AuthResultCallback extends StatusListener {
    public void onResult(AuthResult result);
}
