/*
 * Stand-in for the Landi SDK's com.landicorp.device.command.DeviceInfo2: the reader's description as
 * BasicReader parses it.
 */
package com.landicorp.device.command;

public class DeviceInfo2 {
    public byte flag1c;
    public String serialNumber;
    public String model;
    public String manufacturer;
    public String hardwareVersion;
    public String firmwareVersion;
    public String bootVersion;
    public String deviceId;
    public String productName;
    public String osVersion;
    public String sdkVersion;
    public String terminalCode;
    public String hwModel;
    public String batteryStatus;
    public String batteryLevel;
    public byte[] rawInfo;
    public byte[] extraInfo;
    public CapabilityFlags capabilities;
}
