/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.DeviceInfo: a reader's name and identifier
 * (its Bluetooth address).
 */
package com.mf.mpos.lefu;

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
