/*
 * Declares the counterpart of NewLandADController, with the same key, AID, public key, MAC, PIN,
 * card-reading and user-data operations minus the ad prefix. Each returns void and reports through
 * its own listener type. It adds searching for devices and stopping the search, ending PBOC, and
 * updating from an InputStream, and most calls carry an int timeout. User data is addressed by an
 * int index, and opening a device takes a DeviceInfo.
 */
package com.newland.controller;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.ResetDeviceListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.ReadCardParams;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public interface NewLandBTController {
    void addAID(byte[] aid, AddAIDListener listener);

    void addPubKey(byte[] pubKey, AddPubKeyListener listener);

    void clearAID(byte[] aid, ClearAIDListener listener);

    void clearPubKey(int index, ClearPubKeyListener listener);

    void closeDevice(CloseDeviceListener listener);

    void connect();

    void destory();

    void disperseTMK(byte[] tmk, int index, DisperseTMKListener listener);

    void disperseWKey(byte[] pinKey, byte[] macKey, int tmkIndex, int pinKeyIndex, int macKeyIndex, DisperseWKeyListener listener);

    void endPBOC(EndPBOCListener listener);

    /**
     * fetchUserData and saveUserData share an int index parameter, which the index-free AD
     * versions lack.
     */
    void fetchUserData(int index, FetchUserDataListener listener);

    /**
     * Only this call pairs its timeout with a TimeUnit; the other int timeouts in this interface
     * declare no unit.
     */
    void getCardNo(String title, String amount, String prompt, int timeout, TimeUnit timeUnit, GetCardNoListener listener);

    void getMAC(String data, GetMACListener listener);

    void getPosDetailInfo(PosDetailInfoListener listener);

    boolean isConnected();

    void openDevice(DeviceInfo deviceInfo, OpenDeviceListener listener);

    void resetDevice(ResetDeviceListener listener);

    void saveUserData(int index, String userData, SaveUserDataListener listener);

    /**
     * searchDev and stopSearchDev each take an int timeout; the interface sets no order between
     * them or with openDevice.
     */
    void searchDev(DeviceSearchListener listener, int timeout);

    void secondPBOC(String responseCode, String issuerData, SecondPBOCListener listener);

    void startInputPIN(InputPINParam param, int timeout, StartInputPINListener listener);

    void startReadCard(ReadCardParams params, ReadCardListener readCardListener, StartPBOCListener pbocListener, int timeout);

    void stopSearchDev(int timeout);

    /**
     * The interface does not say whether the stream is closed, or who owns it, after the call.
     */
    void updateKernal(InputStream input, UpdateKernalListener listener);
}
