/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.util.DeviceInfo: a reader's name and identifier
 * (its Bluetooth address).
 */
package com.whty.lfmposlib.util;

public class DeviceInfo {
    private String name;
    private String identifier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
