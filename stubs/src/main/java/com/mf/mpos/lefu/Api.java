/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.Api: a Bluetooth reader that is found and connected,
 * presents the card held by com.jalsafen.stub.CardHolder, keeps the master, MAC and PIN keys the app
 * loads into it (working keys decrypted under the master key) and computes MACs and PIN blocks with them.
 * Its user data (slot 0: batch number, slot 1: trace number, six digits each and zeros in a new reader;
 * reading item 0 gives both, item 1 the serial number) lives as long as the process, as the reader's
 * memory would.
 */
package com.mf.mpos.lefu;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;

public class Api {
    public static final String NAME = "MF60-STANDIN";
    public static final String ADDRESS = "00:0A:0B:0C:0D:60";
    public static final String SERIAL = "MF600000000001";

    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] macKey;
    private static byte[] pinKey;
    private static final String[] userData = { "000000", "000000" };

    public Api(Context context) {
    }

    /** Forgets keys, user data and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = macKey = pinKey = null;
        userData[0] = userData[1] = "000000";
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    /**
     * Reports one fixed reader and ends at once, ignoring both flags and the timeout, unlike the
     * SDK, which scans over Bluetooth for nearby readers.
     */
    public void MfstartSearchDev(DeviceSearchListener listener, boolean a, boolean b, long timeoutMs) {
        DeviceInfo info = new DeviceInfo();
        info.setName(NAME);
        info.setIdentifier(ADDRESS);
        listener.discoverOneDevice(info);
        listener.discoverComplete();
    }

    public void MfstopSearchDev() {
    }

    /** The screen may hand the address under either field. */
    public void MfopenDevice(DeviceInfo device, OpenDeviceListener listener) {
        if (device != null && (ADDRESS.equals(device.getIdentifier()) || ADDRESS.equals(device.getName()))) {
            connected = true;
            listener.openSucc();
        } else {
            listener.onError(36357, "设备连接失败");
        }
    }

    public void MfcloseDevice(CloseDeviceListener listener) {
        connected = false;
        listener.closeSucc();
    }

    public void MfgetUserData(int index, GetUserDataListener listener, int timeoutMs) {
        if (!connected) listener.onError(36357, "设备未连接");
        else listener.onGetUserDataSucc(index == 0 ? userData[0] + userData[1] : SERIAL);
    }

    public void MfsetUserData(int index, String value, SetUserDataListener listener, int timeoutMs) {
        if (!connected || index < 0 || index > 1) {
            listener.onError(36357, "设备未连接");
            return;
        }
        userData[index] = value;
        listener.onSetUserDataSucc();
    }

    public void MfloadMasterKey(byte index, byte[] raw, LoadMasterKeyListener listener) {
        if (!connected) {
            listener.onError(36357, "设备未连接");
            return;
        }
        masterKey = PosCrypto.keyPart(raw);
        listener.onLoadMasterKeySucc();
    }

    public void MfloadMacKey(byte index, byte[] raw, LoadMacKeyListener listener) {
        if (!connected || masterKey == null) {
            listener.onError(51717, "主密钥不存在");
            return;
        }
        macKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        listener.onLoadMacKeySucc();
    }

    public void MfloadPinKey(byte index, byte[] raw, LoadPinKeyListener listener) {
        if (!connected || masterKey == null) {
            listener.onError(51717, "主密钥不存在");
            return;
        }
        pinKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        listener.onLoadPinKeySucc();
    }

    /** MAC over data with the MAC key (8 ASCII characters). */
    public void MfcalculateMac(byte[] data, CalcMacListener listener) {
        if (!connected) listener.onError(36357, "设备未连接");
        else if (macKey == null) listener.onError(51714, "MAC密钥不存在");
        else listener.onCalcMacSucc(PosMac.mac(macKey, data).getBytes());
    }

    /** Waits up to timeoutSec for the card that CardHolder presents; answers on its own thread when it has to wait. */
    public void MfwaitingCard(final WaitCardType type, String amount, String tips, final int timeoutSec,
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

    public void MfgetPANPlain(GetPANListener listener) {
        if (!CardHolder.hasCard()) listener.onError(12, "无卡");
        else listener.onGetPANSucc(CardHolder.pan());
    }

    /** Track 2 of the magnetic stripe, '=' as separator. */
    public void MfgetTrackDataPlain(GetTrackDataPlainListener listener) {
        if (!CardHolder.hasCard()) listener.onError(12, "无卡");
        else listener.onGetTrackDataPlainSucc("", CardHolder.track2().replace('D', '=').replace('d', '='), "");
    }

    /** The PIN typed in the app, as an ISO format 0 PIN block with the card's PAN, under the PIN key. */
    public void MfgetEncPinblock(String pin, GetEncPinblockListener listener) {
        if (pinKey == null || !CardHolder.hasCard()) {
            listener.onError(51714, "PIN密钥不存在");
            return;
        }
        StringBuilder p = new StringBuilder(String.format("%02d", pin.length())).append(pin);
        while (p.length() < 16) p.append('F');
        String pan = CardHolder.pan();
        String acct = "0000" + pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        byte[] x = CardHolder.hex(p.toString());
        byte[] y = CardHolder.hex(acct.substring(acct.length() - 16));
        for (int i = 0; i < 8; i++) x[i] ^= y[i];
        listener.GetEncPinblockSucc(CardHolder.des(pinKey, x, true));
    }

    /** Starts the EMV flow on the IC card: its field 55 data, then its track 2 equivalent and sequence number. */
    public void MfstartPBOC(StartPBOCParam param, EMVProcessListener emv, PBOCStartListener start) {
        String ic = CardHolder.icData();
        if (ic == null) {
            start.onError(18, "非IC卡");
            return;
        }
        start.onPBOCStartSuccess(new StartPBOCResult(CardHolder.hex(ic)));
        String seq = "000" + tlvValue(ic, "5F34");
        emv.onEMVProcessSucc(new MPosEMVProcessResult(CardHolder.track2().replace('=', 'D') + "F",
                tlvValue(ic, "5F34") == null ? "000" : seq.substring(seq.length() - 3)));
    }

    /** The host's answer for the card: an approval ("00") gives the card's TC data, anything else none. */
    public void MfonlineDataProcess(PBOCOnlineData data, PBOCOnlineDataProcessListener listener) {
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

    public void MfPBOCStop(PBOCStopListener listener) {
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
