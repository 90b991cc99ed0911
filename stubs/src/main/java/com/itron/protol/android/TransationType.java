/*
 * Stand-in for the itron SDK's com.itron.protol.android.TransationType: one field of the transaction the reader is told.
 */
package com.itron.protol.android;

public class TransationType {
    private String value;

    public void setType(String value) {
        this.value = value;
    }

    public String getType() {
        return value;
    }
}
