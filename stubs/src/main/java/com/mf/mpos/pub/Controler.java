/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.pub.Controler (the reader core under the yeepay adapter):
 * a reader that connects to any address, keeps the master and working keys loaded into it and computes
 * MACs with the MAC key. Only the yeepay adapter and the adapter test of the first commit call it.
 */
package com.mf.mpos.pub;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.SetDateTimeResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Controler {
    public interface IControlerListener {
        void device_Plugout(String name);

        void device_Plugin(String name);
    }

    public static class ConnectResult {
        public boolean bConnected;
    }

    public static class PosInfo {
        public String sn = "MFPOS00000001";
    }

    public static class MacResult {
        public byte[] macvalue;
    }

    public static IControlerListener listener;
    private static CommEnum.CONNECTMODE mode = CommEnum.CONNECTMODE.BLUETOOTH;
    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] macKey;

    public static String SDKVer() {
        return "MF-STANDIN-1.0";
    }

    public static void Init(Context context, CommEnum.CONNECTMODE m, int flags) {
        mode = m;
    }

    public static CommEnum.CONNECTMODE GetMode() {
        return mode;
    }

    /**
     * Ignores the address and always reports a connection, while the real Controler opens a link
     * to the reader at that address, which can fail.
     */
    public static ConnectResult connectPos(String address) {
        connected = true;
        ConnectResult r = new ConnectResult();
        r.bConnected = true;
        return r;
    }

    public static boolean posConnected() {
        return connected;
    }

    public static void disconnectPos() {
        connected = false;
        if (listener != null) listener.device_Plugout("");
    }

    public static void Destory() {
    }

    public static GetDateTimeResult GetDatetime() {
        GetDateTimeResult r = new GetDateTimeResult();
        r.datetime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return r;
    }

    /**
     * The datetime and timeout are ignored and success is always returned, while the real call
     * sets the reader's clock.
     */
    public static SetDateTimeResult SetDatetime(String datetime, int timeout) {
        return new SetDateTimeResult();
    }

    public static PosInfo ReadPosInfo() {
        return new PosInfo();
    }

    public static CommResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] key) {
        return new CommResult();
    }

    public static CommResult ICAidManage(CommEnum.ICAIDACTION action, byte[] aid) {
        return new CommResult();
    }

    public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT enc, CommEnum.KEYINDEX index,
                                                CommEnum.MAINKEYTYPE type, byte[] k0, byte[] k1, byte[] checkvalue) {
        masterKey = new byte[16];
        System.arraycopy(k0, 0, masterKey, 0, 8);
        System.arraycopy(k1, 0, masterKey, 8, 8);
        LoadMainKeyResult r = new LoadMainKeyResult();
        r.loadResult = true;
        r.checkvalue = PosCrypto.hex(CardHolder.des(masterKey, new byte[8], true)).substring(0, 8).getBytes();
        return r;
    }

    public static LoadMainKeyResult LoadMainKey2(CommEnum.MAINKEYENCRYPT enc, CommEnum.KEYINDEX index,
                                                 CommEnum.MAINKEYTYPE type, byte[] k0, byte[] k1, byte[] checkvalue) {
        return LoadMainKey(enc, index, type, k0, k1, checkvalue);
    }

    /** Key 2 is the MAC key, 1 the PIN key; each given under the master key. */
    public static LoadMainKeyResult LoadWorkKey2(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte which,
                                                 byte[] key, byte[] key2, byte[] factor) {
        LoadMainKeyResult r = new LoadMainKeyResult();
        r.loadResult = masterKey != null;
        if (r.loadResult && which == 2) macKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(key));
        return r;
    }

    public static MacResult CalMac(CommEnum.MACALG alg, byte[] data, int length) {
        MacResult r = new MacResult();
        if (macKey != null) r.macvalue = PosMac.mac(macKey, data).getBytes();
        return r;
    }
}
