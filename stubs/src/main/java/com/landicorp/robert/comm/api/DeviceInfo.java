/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.api.DeviceInfo: a reader's name, address and link.
 */
package com.landicorp.robert.comm.api;

public class DeviceInfo {
    private String name;
    private String address;
    private d.b link;

    public String a() {
        return name;
    }

    public String b() {
        return address;
    }

    public void a(String n) {
        name = n;
    }

    public void b(String addr) {
        address = addr;
    }

    public void a(d.b type) {
        link = type;
    }

    public d.b c() {
        return link;
    }

    /** The link type as the SDK's link layer names it. */
    public CommunicationManager.DeviceType getDeviceType() {
        return link == d.b.AUDIOJACK ? CommunicationManager.DeviceType.AUDIOJACK : CommunicationManager.DeviceType.BLUETOOTH;
    }

    public String getIdentifier() {
        return address;
    }
}
