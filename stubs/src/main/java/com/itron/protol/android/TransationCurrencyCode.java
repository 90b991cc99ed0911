/*
 * Stand-in for the itron SDK's com.itron.protol.android.TransationCurrencyCode: one field of the transaction the reader is told.
 */
package com.itron.protol.android;

public class TransationCurrencyCode {
    private String value;

    public void setCode(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
