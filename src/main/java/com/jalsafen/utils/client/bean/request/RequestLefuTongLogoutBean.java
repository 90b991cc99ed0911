/*
 * Logout request whose field-4 payload is the stored login key string as bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestLefuTongLogoutBean extends Iso8583MessageBase {
    private String lefutongLoginKey;

    @Override
    public byte[] generateField4Data() {
        // Throws NullPointerException if setData was never called with a key.
        return lefutongLoginKey.getBytes();
    }

    public RequestLefuTongLogoutBean() {

    }

    public void setData(String lefutongLoginKey) {
        this.lefutongLoginKey = lefutongLoginKey;
    }
}
