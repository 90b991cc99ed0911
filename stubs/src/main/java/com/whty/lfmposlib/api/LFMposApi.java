/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.api.LFMposApi: a Bluetooth reader that is found
 * and connected, presents the card held by com.jalsafen.stub.CardHolder, keeps the master, MAC and PIN keys
 * the app loads into it (working keys decrypted under the master key) and computes MACs and PIN blocks with
 * them. Its user data (slot 0: batch and trace numbers; slot 1 read: serial number) lives as long as the
 * process, as the reader's memory would.
 */
package com.whty.lfmposlib.api;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;
import com.whty.lfmposlib.command.CardType;
import com.whty.lfmposlib.command.WaitCardType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.EMVProcessListener;
import com.whty.lfmposlib.listener.GetEncPinblockListener;
import com.whty.lfmposlib.listener.GetPANListener;
import com.whty.lfmposlib.listener.GetTrackDataCipherListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStartListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.listener.WaitingCardListener;
import com.whty.lfmposlib.util.DeviceInfo;
import com.whty.lfmposlib.util.MPosEMVProcessResult;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;
import com.whty.lfmposlib.util.StartPBOCParam;
import com.whty.lfmposlib.util.StartPBOCResult;

public class LFMposApi {
    public static final String NAME = "TY633-STANDIN";
    public static final String ADDRESS = "00:0A:0B:0C:0D:63";
    public static final String SERIAL = "TY6330000001";

    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] macKey;
    private static byte[] pinKey;
    private static String batchNo = "";
    private static String traceNo = "";

    public LFMposApi(Context context) {
    }

    /** Forgets keys, user data and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = macKey = pinKey = null;
        batchNo = traceNo = "";
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    public void TYMposStartSearchDev(DeviceSearchListener listener, boolean a, boolean b, long timeoutMs) {
        DeviceInfo info = new DeviceInfo();
        info.setName(NAME);
        info.setIdentifier(ADDRESS);
        listener.discoverOneDevice(info);
        listener.discoverComplete();
    }

    public void TYMposStopSearchDev() {
    }

    public void TYMposOpenDevice(DeviceInfo device, OpenDeviceListener listener) {
        if (device != null && (ADDRESS.equals(device.getIdentifier()) || ADDRESS.equals(device.getName()))) {
            connected = true;
            listener.openSucc();
        } else {
            listener.onError(36357, "设备连接失败");
        }
    }

    public void TYMposCloseDevice(CloseDeviceListener listener) {
        connected = false;
        listener.closeSucc();
    }

    public void TYMposGetUserData(int index, GetUserDataListener listener, int timeoutMs) {
        if (!connected) listener.onError(36357, "设备未连接");
        else listener.onGetUserDataSucc(index == 0 ? batchNo + traceNo : SERIAL);
    }

    public void TYMposSetUserData(int index, String value, SetUserDataListener listener, int timeoutMs) {
        if (!connected) {
            listener.onError(36357, "设备未连接");
            return;
        }
        if (index == 0) batchNo = value;
        else traceNo = value;
        // one record: a part never written reads as the 000001 the app takes an empty record for
        if (batchNo.isEmpty()) batchNo = "000001";
        if (traceNo.isEmpty()) traceNo = "000001";
        listener.onSetUserDataSucc();
    }

    public void TYMposLoadMasterKey(byte index, byte[] raw, LoadMasterKeyListener listener) {
        if (!connected) {
            listener.onError(36357, "设备未连接");
            return;
        }
        masterKey = PosCrypto.keyPart(raw);
        listener.onLoadMasterKeySucc();
    }

    public void TYMposLoadMacKey(byte index, byte[] raw, LoadMacKeyListener listener) {
        if (!connected || masterKey == null) {
            listener.onError(51717, "主密钥不存在");
            return;
        }
        macKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        listener.onLoadMacKeySucc();
    }

    public void TYMposLoadPinKey(byte index, byte[] raw, LoadPinKeyListener listener) {
        if (!connected || masterKey == null) {
            listener.onError(51717, "主密钥不存在");
            return;
        }
        pinKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        listener.onLoadPinKeySucc();
    }

    /** MAC over data with the MAC key (8 ASCII characters). */
    public void TYMposCalculateMac(byte[] data, CalcMacListener listener) {
        if (!connected) listener.onError(36357, "设备未连接");
        else if (macKey == null) listener.onError(51714, "MAC密钥不存在");
        else listener.onCalcMacSucc(PosMac.mac(macKey, data).getBytes());
    }

    /** Waits up to timeoutSec for the card that CardHolder presents; answers on its own thread when it has to wait. */
    public void TYMposWaitingCard(final WaitCardType type, String amount, String tips, final int timeoutSec,
                                  final WaitingCardListener listener) {
        if (!connected) {
            listener.onError(36357, "设备未连接");
            return;
        }
        if (CardHolder.hasCard()) {
            listener.onWaitingCardSucc(cardType(type));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeoutSec * 1000L;
                while (!CardHolder.hasCard() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (CardHolder.hasCard()) listener.onWaitingCardSucc(cardType(type));
                else listener.onError(3, "等待刷卡超时");
            }
        }.start();
    }

    private static CardType cardType(WaitCardType type) {
        return CardHolder.icData() != null && type != WaitCardType.MAGNETIC_CARD ? CardType.IC_CARD : CardType.MAGNETIC_CARD;
    }

    public void TYMposGetPANPlain(GetPANListener listener) {
        if (!CardHolder.hasCard()) listener.onError(12, "无卡");
        else listener.onGetPANSucc(CardHolder.pan());
    }

    /** The track data; this reader gives track 2 with 'd' as separator. */
    public void TYMposGetTrackDataCipher(GetTrackDataCipherListener listener) {
        if (!CardHolder.hasCard()) listener.onError(12, "无卡");
        else listener.onGetTrackDataCipherSucc("", track2(), "", CardHolder.pan());
    }

    private static String track2() {
        return CardHolder.track2().replace('=', 'd').replace('D', 'd');
    }

    /** The PIN typed in the app, as an ISO format 0 PIN block with the card's PAN, under the PIN key. */
    public void TYMposGetEncPinblock(String pin, GetEncPinblockListener listener) {
        if (pinKey == null) {
            listener.onError(51714, "PIN密钥不存在");
            return;
        }
        StringBuilder p = new StringBuilder(String.format("%02d", pin.length())).append(pin);
        while (p.length() < 16) p.append('F');
        String pan = CardHolder.pan();
        String acct = "0000" + pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        acct = acct.substring(acct.length() - 16);
        byte[] x = CardHolder.hex(p.toString());
        byte[] y = CardHolder.hex(acct);
        for (int i = 0; i < 8; i++) x[i] ^= y[i];
        listener.GetEncPinblockSucc(CardHolder.des(pinKey, x, true));
    }

    /** Starts the EMV flow on the IC card: its field 55 data, then its track 2 equivalent and sequence number. */
    public void TYMposStartPBOC(StartPBOCParam param, EMVProcessListener emv, PBOCStartListener start) {
        String ic = CardHolder.icData();
        if (ic == null) {
            start.onError(18, "非IC卡");
            return;
        }
        start.onPBOCStartSuccess(new StartPBOCResult(CardHolder.hex(ic)));
        String seq = tlvValue(ic, "5F34");
        emv.onEMVProcessSucc(new MPosEMVProcessResult(track2() + "f",
                seq == null ? "000" : ("000" + seq).substring(("000" + seq).length() - 3)));
    }

    /** The host's answer for the card: an approval ("00") gives the card's TC data, anything else none. */
    public void TYMposOnlineDataProcess(PBOCOnlineData data, PBOCOnlineDataProcessListener listener) {
        if (!connected) {
            listener.onError(36357, "设备未连接");
            return;
        }
        byte[] tc = null;
        if ("00".equals(data.getAuthRespCode()) && CardHolder.icData() != null && macKey != null) {
            byte[] seed = (CardHolder.icData() + data.getAuthRespCode()).getBytes();
            tc = CardHolder.hex("9F2608" + PosMac.mac(macKey, seed) + "00000000");
        }
        listener.onPBOCOnlineDataProcess(new OnlineDataProcessResult(tc));
    }

    public void TYMposPBOCStop(PBOCStopListener listener) {
        listener.onPBOCStopSuccess();
    }

    private static String tlvValue(String tlv, String tag) {
        String s = tlv.toUpperCase();
        int i = 0;
        while (i + 4 <= s.length()) {
            int tl = (Integer.parseInt(s.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tg = s.substring(i, i + tl);
            int len = Integer.parseInt(s.substring(i + tl, i + tl + 2), 16);
            int v = i + tl + 2;
            if (tg.equals(tag)) return s.substring(v, Math.min(s.length(), v + 2 * len));
            i = v + 2 * len;
        }
        return null;
    }
}
