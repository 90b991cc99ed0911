/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.MposDevice: a connected device.
 */
package com.mpos.device.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MposDevice {
    void destory();

    void addParameters(Map<DeviceParam, String> params);

    Map<DeviceParam, String> getParameters(List<DeviceParam> keys);

    MposPrinter getPrinter();

    boolean hasPrinter();

    MposLCD getLCD();

    MposCardReader getMposCardReader();

    boolean isAlive();

    void disconnect();

    Date getDeviceDate();

    void setDeviceDate(Date date);

    String getParameter(DeviceParam param);

    void addParameter(DeviceParam param, String value);

    String getDeviceSn();

    boolean clearAllCAPublicKey(byte[] rid);

    boolean addPulbicKey(byte[] rid, byte[] key);

    boolean addICCParameter(byte[] param);

    boolean clearAllAID();

    boolean hasLCD();

    boolean hasPinKeyboard();

    boolean loadMasterKey(byte[] masterkey, byte[] checkvalue);

    boolean loadWorkingKey(WorkingKeyType keyType, byte[] encryptkey, byte[] factorkey);

    byte[] loadMasterKey(byte[] masterkey);

    byte[] calMac(byte[] data);

    byte[] transPin(byte[] pan, byte[] pin);

    int getIncreaseFlowNo();

    MposStore getStore();
}
