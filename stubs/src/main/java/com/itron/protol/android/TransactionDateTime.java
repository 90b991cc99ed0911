/*
 * Stand-in for the itron SDK's com.itron.protol.android.TransactionDateTime: one field of the transaction the reader is told.
 */
package com.itron.protol.android;

public class TransactionDateTime {
    private String value;

    public void setDateTime(String value) {
        this.value = value;
    }

    public String getDateTime() {
        return value;
    }
}
