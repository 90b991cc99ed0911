/*
 * Declares the operations a caller uses to drive a card-reading device: open, close, reset and
 * listen, AID and public key lists, key loading, MAC, card number and card reading, PIN entry, and
 * stored user data. Every operation returns void and takes a listener type specific to it, so
 * results can reach the caller only through those listener objects. The interface fixes no
 * threading and no call order. connect, destory, isConnected and unregisterListenDev are the only
 * members without a listener.
 */
package com.newland.controller;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.ListenDevListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.ResetDeviceListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.ReadCardParams;
import com.newland.mtype.conn.DeviceConnParams;

public interface NewLandADController {

    void adAddAID(byte[] aid, AddAIDListener listener);

    void adAddPubKey(byte[] pubKey, AddPubKeyListener listener);

    void adClearAID(byte[] aid, ClearAIDListener listener);

    void adClearPubKey(int index, ClearPubKeyListener listener);

    void adCloseDevice(CloseDeviceListener listener);

    /**
     * The TMK bytes come with a separate int index; no length or range rule is declared here.
     */
    void adDisperseTMK(byte[] tmk, int index, DisperseTMKListener listener);

    /**
     * The three indices are plain ints in the order tmk, PIN, MAC, so swapping two of them still
     * compiles.
     */
    void adDisperseWKey(byte[] pinKey, byte[] macKey, int tmkIndex, int pinKeyIndex, int macKeyIndex, DisperseWKeyListener listener);

    void adFetchUserData(FetchUserDataListener listener);

    void adGetCardNo(GetCardNoListener listener);

    void adGetMAC(String data, GetMACListener listener);

    void adGetPosDetailInfo(PosDetailInfoListener listener);

    void adListenDev(ListenDevListener listener);

    /**
     * Unlike NewLandBTController.openDevice, connection settings arrive as a DeviceConnParams from
     * com.newland.mtype.conn rather than as a DeviceInfo.
     */
    void adOpenDevice(DeviceConnParams connParams, OpenDeviceListener listener);

    void adResetDevice(ResetDeviceListener listener);

    void adSaveUserData(String userData, SaveUserDataListener listener);

    void adSecondPBOC(String responseCode, String issuerData, SecondPBOCListener listener);

    void adStartInputPIN(InputPINParam param, StartInputPINListener listener);

    /**
     * This is the only method that takes two listeners, a ReadCardListener and a
     * StartPBOCListener, for the same call.
     */
    void adStartReadCard(ReadCardParams params, ReadCardListener readCardListener, StartPBOCListener pbocListener);

    void connect();

    void destory();

    boolean isConnected();

    void unregisterListenDev();
}
