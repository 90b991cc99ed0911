/*
 * Stand-in for the itron SDK's com.itron.protol.android.TransationTime: one field of the transaction the reader is told.
 */
package com.itron.protol.android;

public class TransationTime {
    private String value;

    public void setTime(String value) {
        this.value = value;
    }

    public String getTime() {
        return value;
    }
}
