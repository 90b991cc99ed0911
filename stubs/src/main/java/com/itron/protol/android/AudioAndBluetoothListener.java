/*
 * Stand-in for the itron SDK's com.itron.protol.android.AudioAndBluetoothListener: the reader events of the
 * audio and Bluetooth link, those of CommunicationListener and the link's own.
 */
package com.itron.protol.android;

public interface AudioAndBluetoothListener extends CommunicationListener {
    void OnNoAck();

    void OnWaitingcard();

    void OnTimeout();

    void OnKeyError();

    void OnWaitingPin();

    void OnCheckCRCErr();

    void OnPrinting();

    void OnDevicePresent();

    void OnDeviceUnPlug();

    void OnDeviceUnPresent();

    void OnConnectErr();

    void OnWaitingOper();

    void OnDevicePlug();

    void onGetKsn(String ksn);

    void onGetCardNo(String cardNo);
}
