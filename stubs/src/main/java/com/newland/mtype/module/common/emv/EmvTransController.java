/* Stand-in for the Newland ME SDK's EmvTransController: runs EMV on the presented IC card and asks for the online step. */
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public class EmvTransController {
    private final EmvControllerListener listener;
    private final String serial;
    private EmvTransInfo info;

    EmvTransController(EmvControllerListener listener, String serial) {
        this.listener = listener;
        this.serial = serial;
    }

    public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline) {
        try {
            info = new EmvTransInfo(amount, serial);
            listener.onRequestOnline(this, info);
        } catch (Exception e) {
            listener.onError(this, e);
        }
    }

    public void cancelEmv() {
        listener.onError(this, new RuntimeException("PBOC_CANCEL"));
    }

    /** The issuer's answer goes to the card: approved when the authorisation code is 00. */
    public void secondIssuance(SecondIssuanceRequest request) throws Exception {
        listener.onEmvFinished("00".equals(request.getAuthorisationResponseCode()), info);
    }
}
