/*
 * Wraps one BLECommandController in a process-wide singleton and turns each CommandReturn it gets
 * back into a call on a caller-supplied callback, with 0 meaning success and -1 standing in when
 * the controller returns nothing. waitingCard is the hub: it clears and then refills the per-card
 * fields (pan, ksn, cardNo, track strings, trackData, emvResult). getPanPlain, getTrackDataPlain,
 * startPboc and getEncPinblock only read those fields, so they give useful results only after a
 * waitingCard that captured the needed data. Key loading repacks 20-byte inputs before sending
 * them. Search and close store their callbacks in package-visible fields and hand the controller a
 * DeviceSearchHandler or ProtocolListener built with this instance.
 */
package com.dornenex.device;

import android.content.Context;
import android.text.TextUtils;

import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.android.lib.SecurityUtils;
import com.itron.protol.android.BLECommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.ProtocolType;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.BytesResultCallback;
import com.dornenex.device.callback.CardDataCallback;
import com.dornenex.device.callback.CardTypeCallback;
import com.dornenex.device.callback.CompleteCallback;
import com.dornenex.device.callback.DataResultCallback;
import com.dornenex.device.callback.NfcSwipeCallback;
import com.dornenex.device.callback.PayloadCallback;
import com.dornenex.device.callback.ProgressCallback;
import com.dornenex.device.callback.RawDataCallback;
import com.dornenex.device.callback.StringCallback;
import com.dornenex.device.callback.TextCallback;
import com.dornenex.device.callback.TimeoutCallback;
import com.dornenex.device.callback.TradeCallback;
import com.dornenex.device.callback.WaitingCardCallback;
import com.dornenex.device.callback.WaitingOperCallback;
import com.dornenex.device.callback.WaitingPinCallback;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class AcDeviceController {

    /**
     * Set by the first getInstance call and never cleared, so every caller shares one controller
     * and the per-card state below.
     */
    private static AcDeviceController instance;

    /**
     * Every device command in this class goes through this one controller, obtained once in the
     * constructor.
     */
    private BLECommandController controller;

    private Context context;

    /**
     * Built with this instance and registered with the controller as its listener.
     */
    private ProtocolListener bleCallback;

    /**
     * Package-visible so other classes in the package can reach the caller's search callback;
     * startSearch only stores it here.
     */
    DataResultCallback searchCallback;

    /**
     * Stored by closeDevice; nothing in this class invokes it.
     */
    CompleteCallback closeCallback;

    /**
     * Built by waitingCard from track, serial and expiry data; startPboc hands it to the caller.
     */
    private CardInfo trackData;

    /**
     * Holds the EMV data from the last card read; it must be non-null, together with trackData,
     * for startPboc to report success.
     */
    private com.dornenex.device.DataPacket emvResult;

    /**
     * Decoded from hex once, at class load, into a shared static array.
     */
    private static byte[] terminalConfigTlv = Util.hexStringToByteArray(
            "319F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000");

    /**
     * Decoded the same way as terminalConfigTlv, once per class load.
     */
    private static byte[] emvConfigTlv = Util.hexStringToByteArray(
            "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26");

    /**
     * Hex string of Return_PAN from the last card read; getEncPinblock XORs it into the PIN field.
     */
    private String pan;

    /**
     * Hex of Return_PSAMNo; getEncPinblock cuts this field to its first 16 hex digits in place, so
     * after a PIN request it keeps only those.
     */
    private String ksn;

    private String cardNo;

    private String track2Str;

    private String track3Str;

    /**
     * Static, so it is ready before any instance exists; getInstance logs through it before
     * construction.
     */
    static Logger log = Logger.getInstance(AcDeviceController.class);

    /**
     * Private so that getInstance is the only way to create the controller and its listener.
     */
    private AcDeviceController(Context paramContext) {
        log.error("AcDeviceControl");
        this.context = paramContext;
        this.bleCallback = new ProtocolListener(this);
        this.controller = BLECommandController.GetInstance(paramContext,
                this.bleCallback);
    }

    /**
     * Returns the device result code, 0 on success, or -1 when the key is null, shorter than 20
     * bytes, or the type is not 0, 1 or 2. Type 0 fills the first Get_RenewKey slot, 1 the second
     * and 2 the third, leaving the others null.
     */
    private int loadWorkingKey(int type, byte[] key) {
        CommandReturn localCommandReturn = null;
        log.error("loadWorkingKey");
        byte returnCode = -1;
        if ((key == null) || (key.length < 20))
            return returnCode;
        // the first 8 bytes are repeated, the 4 bytes at offset 16 are kept
        byte[] wkey = new byte[20];
        // Bytes 8 to 15 of the input are never read; for example, an input of A(8 bytes) B(8) C(4)
        // is sent as A A C.
        System.arraycopy(key, 0, wkey, 0, 8);
        System.arraycopy(key, 0, wkey, 8, 8);
        System.arraycopy(key, 16, wkey, 16, 4);
        switch (type) {
            case 0:
                localCommandReturn = this.controller
                        .Get_RenewKey(wkey, null, null);
                log.debug("更新pin工作密钥");
                break;
            case 1:
                localCommandReturn = this.controller
                        .Get_RenewKey(null, wkey, null);
                log.debug("更新mac工作密钥");
                break;
            case 2:
                localCommandReturn = this.controller
                        .Get_RenewKey(null, null, wkey);
                log.debug("更新磁道工作密钥");
            default:
                break;
        }
        // The byte -1 widens to the int -1, so both failure paths return the same code to
        // loadMacKey and loadPinKey.
        if (localCommandReturn != null) {
            returnCode = localCommandReturn.Return_Result;
            if (localCommandReturn.Return_Result == 0) {
                log.debug("更新工作密钥成功");
                return returnCode;
            } else {
                log.debug("更新工作密钥失败");
                return returnCode;
            }
        } else {
            log.debug("更新工作密钥失败");
            return returnCode;
        }
    }

    /**
     * Synchronized so that two threads cannot each build a controller; the Context from the first
     * call is kept, and later arguments are ignored.
     */
    public static synchronized AcDeviceController getInstance(Context paramContext) {
        log.error("getInstance");
        if (instance == null) {
            instance = new AcDeviceController(paramContext);
        }
        return instance;
    }

    public void stopSearch() {
        log.error("acI21bStopSearchDev");
        this.controller.stopSearchDevices();

    }

    /**
     * Type 0 reads two blocks of terminal parameters and joins them into one string; type 1
     * reports the KSN from the terminal-type query. Any other type invokes no callback. paramInt
     * is not read.
     */
    public void getUserData(int type, final TextCallback paramTextCallback, int paramInt) {
        int returnResult = -1;
        String result = null;
        CommandReturn localCommandReturn1 = null;
        CommandReturn[] returnArr;
        StringBuilder sb = new StringBuilder();
        String temp = "";

        log.error("acI21bGetUserData");

        switch (type) {
            case 0:
                CommandReturn localCommandReturn0 = null;
                // Requests index 0 and then index 1 with the selector bytes {0, 1, i}. A null
                // reply just moves on to the next index, while a failing reply or missing
                // parameters stops the loop.
                for (int i = 0; ; i++) {
                    if (i >= 2) {
                        returnResult = -1;
                        break;
                    }
                    byte[] arrayOfByte = new byte[3];
                    arrayOfByte[0] = 0;
                    arrayOfByte[1] = 1;
                    arrayOfByte[2] = (byte) i;
                    localCommandReturn0 = controller.getTerminalParameters(arrayOfByte);
                    if (localCommandReturn0 != null) {
                        if (localCommandReturn0.Return_Result != 0) {
                            log.debug("数据上传失败");
                            returnResult = -1;
                            break;
                        }
                        if (localCommandReturn0.Return_Result == 0) {
                            log.debug("数据上传成功");
                            if (localCommandReturn0.terminalParameters == null) {
                                log.debug("数据上传失败");
                                returnResult = localCommandReturn0.Return_Result;
                                break;
                            }
                            result = Util.BinToHex(localCommandReturn0.terminalParameters, 0,
                                    localCommandReturn0.terminalParameters.length);
                            log.debug("终端参数: " + result);
                            // The reply carries a big-endian length in bytes 2 and 3 and the data
                            // from offset 4; for bytes 0x00 0x05 the length is 5, so five bytes
                            // are copied.
                            int returnCode = (0xFF & localCommandReturn0.terminalParameters[2]) * 256
                                    + (0xFF & localCommandReturn0.terminalParameters[3]);
                            log.debug("dataLength: " + returnCode);
                            // A zero-length block still adds six zero characters, so an empty
                            // first block does not shift the second block's text.
                            if (returnCode == 0) {
                                result = "000000";
                                temp = temp + "000000";
                            } else {
                                byte[] arrayOfByte2 = new byte[returnCode];
                                System.arraycopy(localCommandReturn0.terminalParameters, 4, arrayOfByte2, 0, returnCode);
                                result = null;
                                try {
                                    // GBK is the charset used to encode these blocks; if it is
                                    // unsupported, the block is skipped and temp stays unchanged.
                                    result = new String(arrayOfByte2, "GBK");
                                    temp = temp + result;
                                } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
                                    localUnsupportedEncodingException.printStackTrace();
                                }
                            }
                            log.debug("result: " + result);
                        }
                    }
                }
                // Text gathered before a failure is still delivered, so a failure on index 1 after
                // a good index 0 yields only the first block.
                if (!TextUtils.isEmpty(temp)) {
                    paramTextCallback.onText(temp);
                    return;
                } else {
                    paramTextCallback.onError(returnResult, "获取批次流水号信息失败");
                    return;
                }
            case 1:
                returnArr = new CommandReturn[1];
                returnArr[0] = controller.getTerminalTypeReI21();
                localCommandReturn1 = returnArr[0];
                if (localCommandReturn1 != null) {
                    if (localCommandReturn1.Return_Result != 0) {
                        paramTextCallback.onError(localCommandReturn1.Return_Result, "获取SN失败");
                    }
                    else {
                        // The text built in the StringBuffer and the StringBuilder only feeds the
                        // debug log; the callback receives the KSN alone as hex.
                        new StringBuffer().append("Return_Result:" + localCommandReturn1.Return_Result);
                        sb.append("设备类型: " + localCommandReturn1.deviceType + '\n');
                        if (localCommandReturn1.ksn != null) {
                            sb.append("ksn: " + Util.BinToHex(localCommandReturn1.ksn, 0, localCommandReturn1.ksn.length) + '\n');
                        }
                        log.debug("sb: " + sb.toString());
                        paramTextCallback.onText(Util.BinToHex(localCommandReturn1.ksn));
                    }
                } else {
                    paramTextCallback.onError(-1, "获取SN失败");
                }
            default:
        }

    }

    /**
     * Sends the text as a length-prefixed GBK frame and reports success through onNfcSwiping. A
     * null data argument fails when getBytes is called, before anything is sent.
     */
    public void setUserData(int type, String data, final NfcSwipeCallback paramNfcSwipeCallback, int extra) {
        log.error("acI21bSetUserData");
        CommandReturn returnValue;
        byte[] dataBytes = null;
        try {
            dataBytes = data.getBytes("GBK");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        int dataLength = dataBytes.length;
        // Frame layout: two length bytes covering everything after them, the byte 1, the type, two
        // data-length bytes, then the data. For "AB" the frame is 00 06 01 type 00 02 41 42, eight
        // bytes in all.
        byte[] command = new byte[dataLength + 6];
        // Both length pairs are big-endian, split with division and remainder by 256.
        command[0] = (byte) ((command.length - 2) / 256);
        command[1] = (byte) ((command.length - 2) % 256);
        command[2] = 1;
        command[3] = (byte) type;
        command[4] = (byte) (dataLength / 256);
        command[5] = (byte) (dataLength % 256);
        System.arraycopy(dataBytes, 0, command, 6, dataLength);

        returnValue = controller.saveParameters(command);
        if (returnValue != null) {
            if (returnValue.Return_Result == 0) {
                log.debug("数据保存成功");
                paramNfcSwipeCallback.onNfcSwiping();
            } else {
                log.debug("数据保存失败");
                paramNfcSwipeCallback.onError(returnValue.Return_Result, "数据保存失败");
            }
        } else {
            log.debug("数据保存失败");
            paramNfcSwipeCallback.onError(-1, "数据保存失败");
        }


    }

    /**
     * Only issues the close; the stored callback is left for the listener side to reach.
     */
    public void closeDevice(final CompleteCallback paramCompleteCallback) {
        log.error("acI21bCloseDevice");
        this.closeCallback = paramCompleteCallback;
        this.controller.closeDevice();
    }

    /**
     * The filter flags and timeout are not passed to the controller; results go through a
     * DeviceSearchHandler built with this instance.
     */
    public void startSearch(final DataResultCallback paramDataResultCallback,
                            boolean filterByName, boolean filterByRssi, long timeout) {
        log.error("acI21bStartSearchDev");
        this.searchCallback = paramDataResultCallback;
        this.controller.searchDevices(new DeviceSearchHandler(this));
    }

    /**
     * Reports the card number captured by the last waitingCard; waitingCard clears it to null
     * first, so a read without Return_CardNo leads to onError.
     */
    public void getPanPlain(StringCallback stringCallback) {
        log.error("acI21bGetPANPlain");
        log.error("cardNo： " + this.cardNo);
        if(cardNo != null) {
            stringCallback.onText(cardNo);
        } else {
            stringCallback.onError(-1, "获取卡号失败");
        }
    }

    /**
     * Reports track 1 as null, track 2 as the cleaned string and track 3 as null when the card had
     * no bytes past the first 24.
     */
    public void getTrackDataPlain(CardDataCallback cardDataCallback) {
        log.error("acI21bGetTrackDataPlain");
        log.error("track2str： " + this.track2Str);
        if (track2Str != null) {
            cardDataCallback.onCardData(null, track2Str, track3Str);
        } else {
            cardDataCallback.onError(-1, "获取磁道明文失败");
        }
    }

    /**
     * Sends the same exit command as cancelTrade but reports the result; success is signalled
     * through onWaitingOper.
     */
    public void stopPboc(final WaitingOperCallback paramWaitingOperCallback) {
        CommandReturn returnValue;
        log.error("acI21bPBOCStop");

        returnValue = controller.Get_CommExit();//停止
        if (returnValue != null) {
            if (returnValue.Return_Result == 0) {
                log.debug("停止成功");
                paramWaitingOperCallback.onWaitingOper();
            } else {
                log.debug("停止失败");
                paramWaitingOperCallback.onError(returnValue.Return_Result, "停止失败");
            }
        } else {
            log.debug("停止失败");
            paramWaitingOperCallback.onError(-1, "停止失败");
        }

    }

    /**
     * Connects to the address in the input; a 0 result is reported through onWaitingPin, and any
     * other code is passed on to onError.
     */
    public void openDevice(OpenDeviceInput input, final WaitingPinCallback paramWaitingPinCallback) {
        log.error("acI21bOpenDevice");

        String broadcast = input.getAddress();
        int returnCode = controller.openDevice(broadcast);//连接设备
        if (returnCode == 0) {
            paramWaitingPinCallback.onWaitingPin();
        } else {
            paramWaitingPinCallback.onError(returnCode, "蓝牙连接失败：" + returnCode);
        }

    }

    /**
     * Sends the IC data and the optional hex response to the card for the second issuance step; a
     * null hex string is sent as a null array.
     */
    public void onlineDataProcess(OnlineData paramOnlineData, final RawDataCallback paramRawDataCallback) {
        log.error("acI21bOnlineDataProcess");

        byte[] arg2 = null;
        if (paramOnlineData.getHexData() != null)
            arg2 = Util.hexStringToByteArray(paramOnlineData.getHexData());
        final CommandReturn localCommandReturn = this.controller.secondIssuanceRe(paramOnlineData.getIcData(), arg2);
        if (localCommandReturn != null) {
            if (localCommandReturn.Return_Result == 0) {
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append("resultIC:" + localCommandReturn.resultIC + '\n');
                if (localCommandReturn.resuiltScriptIC != null) {
                    localStringBuffer.append("resuiltScriptIC:" + Util.BinToHex(localCommandReturn.resuiltScriptIC, 0, localCommandReturn.resuiltScriptIC.length) + '\n');
                }
                // On success the callback fires only when resuiltDataIC is present; with a 0
                // result and no data, no callback is invoked.
                if (localCommandReturn.resuiltDataIC != null) {
                    localStringBuffer.append("resuiltDataIC:" + Util.BinToHex(localCommandReturn.resuiltDataIC, 0, localCommandReturn.resuiltDataIC.length) + '\n');
                    RawData returnValue = new RawData(localCommandReturn.resuiltDataIC);
                    paramRawDataCallback.onRawData(returnValue);
                }
                log.debug(localStringBuffer.toString());
            } else {
                log.error("IC卡回写失败");
                paramRawDataCallback.onError(localCommandReturn.Return_Result, "IC卡回写失败");
            }
        } else {
            log.error("IC卡回写失败");
            paramRawDataCallback.onError(-1, "IC卡回写失败");
        }

    }

    /**
     * No device command is sent here; it replays trackData and emvResult cached by the last
     * waitingCard, so it fails whenever that read produced no EMV data or no CardInfo.
     * paramDeviceConfig is not read.
     */
    public void startPboc(final DeviceConfig paramDeviceConfig,
                          final TradeCallback tradeCallback, final PayloadCallback paramPayloadCallback) {
        log.error("acI21bStartPBOC");
        log.error("mMPosEMVProcessResult: " + this.trackData);
        log.error("mStartPBOCResult： " + this.emvResult);
        if (this.trackData != null && this.emvResult != null) {
            tradeCallback.onTrade(this.trackData);
            paramPayloadCallback.onPayload(this.emvResult);
            return;
        } else {
            tradeCallback.onError(-1, "交易失败");
        }
    }

    /**
     * Clears all per-card state, starts a card read with the current date and time and fixed
     * currency and type codes, then caches whatever the reply holds. Because the fields are
     * cleared first, stale data from an earlier card never reaches startPboc or getEncPinblock.
     */
    public void waitingCard(SwipeCardMode type, String arg1, String arg2, int arg3, final CardTypeCallback paramCardTypeCallback) {
        log.error("acI21bWaitingCard");
        this.pan = null;
        this.ksn = null;
        this.emvResult = null;
        this.trackData = null;
        this.track2Str = null;
        this.track3Str = null;
        this.cardNo = null;
        TransactionInfo localTransactionInfo = new TransactionInfo();
        TransactionDateTime paramTransactionDateTime = new TransactionDateTime();
        paramTransactionDateTime.setDateTime(Util.getCurrentDate());
        TransationTime paramTransationTime = new TransationTime();
        paramTransationTime.setTime(Util.getCurrentTime());
        TransationCurrencyCode paramTransationCurrencyCode = new TransationCurrencyCode();
        paramTransationCurrencyCode.setCode("0156");
        TransationType paramTransationType = new TransationType();
        paramTransationType.setType("00");
        localTransactionInfo.setDateTime(paramTransactionDateTime);
        localTransactionInfo.setCurrencyCode(paramTransationCurrencyCode);
        localTransactionInfo.setTime(paramTransationTime);
        localTransactionInfo.setType(paramTransationType);
        int swByte1 = Util.binaryStr2Byte("00011000");
        int swByte2 = Util.binaryStr2Byte("01111011");
        int swByte3 = Util.binaryStr2Byte("00011110");
        // The card number is passed as null and arg1 goes in the fourth argument; arg2 and arg3
        // are not read.
        CommandReturn localCommandReturn = controller.statEmvSwiperI21(
                (byte) 0, new byte[]{(byte) swByte1, (byte) swByte2, (byte) swByte3, (byte) 0x00}, null,
                arg1, null, 50, localTransactionInfo,
                ProtocolType.PROTOCOL_36);
        if (localCommandReturn != null) {
            if (localCommandReturn.Return_Result == 0) {
                log.error("CardType:" + localCommandReturn.CardType + '\n');
                log.error("type.ordinal():" + type.ordinal());
                CardType2 swipeCardMode1 = CardType2.MAGNETIC_CARD;
                // A reported card type of 2 is rejected before any reply fields are parsed, so
                // every cached field stays null after this error.
                if (localCommandReturn.CardType == 2) {
                    paramCardTypeCallback.onError(-11, "此卡为IC卡请插卡");
                } else {
                    // An unrecognised card type keeps the MAGNETIC_CARD default set above.
                    switch (localCommandReturn.CardType) {
                        default:
                            break;
                        case 0:
                            swipeCardMode1 = CardType2.MAGNETIC_CARD;
                            break;
                        case 1:
                            swipeCardMode1 = CardType2.IC_CARD;
                            break;
                        case 2:
                            swipeCardMode1 = CardType2.MAGNETIC_CARD;
                            break;
                    }
                    if (localCommandReturn.Return_CardNo != null) {
                        log.debug("Return_CardNo:" + Util.BinToHex(localCommandReturn.Return_CardNo, 0, localCommandReturn.Return_CardNo.length) + '\n');
                        // The card number bytes are turned into a String with the platform default
                        // charset, not as hex.
                        cardNo = new String(localCommandReturn.Return_CardNo, 0, localCommandReturn.Return_CardNo.length);
                        log.error("cardNo: " + cardNo);
                    }
                    if (localCommandReturn.Return_PSAMNo != null) {
                        log.debug("PSAMNo:" + Util.BinToHex(localCommandReturn.Return_PSAMNo, 0, localCommandReturn.Return_PSAMNo.length) + '\n');
                        ksn = Util.BinToHex(localCommandReturn.Return_PSAMNo, 0, localCommandReturn.Return_PSAMNo.length);
                    }
                    if (localCommandReturn.Return_PSAMTrack != null) {
                        trackData = new CardInfo();
                        log.debug("PSAMTrack:" + Util.BinToHex(localCommandReturn.Return_PSAMTrack, 0, localCommandReturn.Return_PSAMTrack.length) + '\n');
                        // the first 24 bytes hold track 2, any remaining bytes track 3
                        int location = localCommandReturn.Return_PSAMTrack.length;
                        // Assumes the reply holds at least 24 track bytes and that the track 2 hex
                        // holds an F; otherwise the copy or the substring call throws.
                        int length = 24;
                        byte[] arrayOfByte = new byte[24];
                        System.arraycopy(localCommandReturn.Return_PSAMTrack, 0, arrayOfByte, 0, arrayOfByte.length);
                        track2Str = Util.BinToHex(arrayOfByte, 0, arrayOfByte.length);
                        log.debug("track2str: " + track2Str);
                        // The hex separator D becomes '=' and the string is cut at the first F
                        // padding; for example, hex 6222...D2512...FFFF becomes 6222...=2512....
                        track2Str = track2Str.replace('D', '=');
                        track2Str = track2Str.substring(0, track2Str.indexOf("F"));
                        // The cleaned track 2 string fills the CardInfo card-number slot, the card
                        // serial fills its track slot and the expiry date its pin slot.
                        trackData.setCardNo(track2Str);
                        log.debug("track2str: " + track2Str);
                        // Only bytes past the first 24 count as track 3; it gets the same D
                        // replacement but no trimming at F.
                        if (location > length) {
                            int count = location-length;
                            byte[] arrayOfByte2 = new byte[count];
                            System.arraycopy(localCommandReturn.Return_PSAMTrack, length, arrayOfByte2, 0, arrayOfByte2.length);
                            track3Str = Util.BinToHex(arrayOfByte2, 0, arrayOfByte2.length);
                            log.debug("track3str: " + track3Str);
                            track3Str = track3Str.replace('D', '=');
                            log.debug("track3str: " + track3Str);
                        }
                    }
                    if (localCommandReturn.Return_PAN != null) {
                        log.debug("Return_PAN:" + Util.BinToHex(localCommandReturn.Return_PAN, 0, localCommandReturn.Return_PAN.length) + '\n');
                        // Stored as hex so that getEncPinblock can turn it back into bytes with
                        // HexToBin.
                        pan = Util.BinToHex(localCommandReturn.Return_PAN);
                    }
                    if (localCommandReturn.CardSerial != null) {
                        // CardInfo is created on demand, because a card may report a serial or
                        // expiry date without track data.
                        if (trackData == null)
                            trackData = new CardInfo();
                        log.debug("CardSerial:" + Util.BinToHex(localCommandReturn.CardSerial, 0,
                                localCommandReturn.CardSerial.length) + '\n');
                        trackData.setTrack(Util.BinToHex(localCommandReturn.CardSerial));
                    }
                    if (localCommandReturn.cardexpiryDate != null) {
                        if (trackData == null)
                            trackData = new CardInfo();
                        log.debug("cardexpiryDate:" + Util.BinToHex(localCommandReturn.cardexpiryDate, 0,
                                localCommandReturn.cardexpiryDate.length) + '\n');
                        trackData.setPin(Util.BinToHex(localCommandReturn.cardexpiryDate));
                    }
                    if (localCommandReturn.emvDataInfo != null) {
                        String str5 = Util.BinToHex(localCommandReturn.emvDataInfo, 0, localCommandReturn.emvDataInfo.length);
                        log.debug("emvDataInfo:" + str5 + '\n');
                        emvResult = new DataPacket();
                        emvResult.setData(localCommandReturn.emvDataInfo);
                    }
                    log.error("判断卡类型。。。");
                    // Ordinal 2 of the requested mode accepts any card; ordinals 0 and 1 require
                    // the detected CardType2 ordinal to match. Any other ordinal invokes no
                    // callback. On a mismatch the cached card data stays set.
                    switch (type.ordinal()) {
                        case 2:
                            paramCardTypeCallback.onCardType(swipeCardMode1);
                            return;
                        case 1:
                            if ((swipeCardMode1.ordinal() == 1))
                                paramCardTypeCallback.onCardType(swipeCardMode1);
                            else
                                paramCardTypeCallback.onError(-1, "卡类型不匹配");
                            break;
                        case 0:
                            if ((swipeCardMode1.ordinal() == 0))
                                paramCardTypeCallback.onCardType(swipeCardMode1);
                            else
                                paramCardTypeCallback.onError(-1, "卡类型不匹配");
                            break;
                    }

                }
            } else {
                paramCardTypeCallback.onError(localCommandReturn.Return_Result, "拿到卡类型失败");
            }
        } else
            paramCardTypeCallback.onError(-1, "拿到卡类型失败");
    }

    /**
     * Loads the MAC working key through loadWorkingKey type 1 and signals success through
     * onWaiting; paramByte is not read.
     */
    public void loadMacKey(Byte paramByte, byte[] arg2, final ProgressCallback paramProgressCallback) {
        log.error("acI21bLoadMacKey");
        int result = loadWorkingKey(1, arg2);
        if (result == 0) {
            paramProgressCallback.onWaiting();
        } else {
            paramProgressCallback.onError(result, "更新mac密钥失败");
        }

    }

    /**
     * Checks the key and repacks it the same way as loadWorkingKey, but sends it with Get_TMK
     * instead; success is reported through onTimeout.
     */
    public void loadMasterKey(Byte paramByte, byte[] arg2, final TimeoutCallback paramTimeoutCallback) {
        log.error("acI21bLoadMasterKey");
        if ((arg2 == null) || (arg2.length < 20)) {
            paramTimeoutCallback.onError(-1, "灌入主密钥失败");
            return;
        }
        byte[] tempTMK = new byte[20];
        System.arraycopy(arg2, 0, tempTMK, 0, 8);
        System.arraycopy(arg2, 0, tempTMK, 8, 8);
        System.arraycopy(arg2, 16, tempTMK, 16, 4);
        CommandReturn result = this.controller.Get_TMK(tempTMK);//下载主密钥
        if (result != null) {
            if (result.Return_Result == 0) {
                paramTimeoutCallback.onTimeout();
            } else {
                paramTimeoutCallback.onError(result.Return_Result, "灌入主密钥失败");
            }
        } else {
            paramTimeoutCallback.onError(-1, "灌入主密钥失败");
        }
    }

    /**
     * Loads the PIN working key through loadWorkingKey type 0 and signals success through
     * onWaitingCard.
     */
    public void loadPinKey(Byte paramByte, byte[] arg2, final WaitingCardCallback paramWaitingCardCallback) {
        log.error("acI21bLoadPinKey");
        int result = loadWorkingKey(0, arg2);
        if (result == 0) {
            paramWaitingCardCallback.onWaitingCard();
        } else {
            paramWaitingCardCallback.onError(result, "更新pin密钥失败");
        }
    }

    /**
     * First fills eight bytes from SecureRandom, then builds the PIN field, XORs it with the PAN
     * and passes it through SecurityUtils under a key derived from the KSN and those random bytes.
     * It then sends the random bytes and the result to transPin. It needs pan and ksn from a prior
     * waitingCard.
     */
    public void getEncPinblock(String paramString, final BytesResultCallback paramBytesResultCallback) {
        log.error("acI21bGetEncPinblock");
        byte[] arrayOfByte = new byte[8];
        for (int i = 0; ; i++) {
            if (i >= 8) {
                log.error("pans: " + this.pan);
                log.error("ksndes: " + this.ksn);
                if ((this.pan == null) || (this.ksn == null)) {
                    paramBytesResultCallback.onError(-1, "pin转加密失败");
                    return;
                }
                // "0", the pin length and the pin, padded with F to 16 hex digits
                String str1 = "0" + paramString.length() + paramString;
                if (str1.length() < 16) {
                    int padding = 16 - str1.length();
                    for (int k = 0; k < padding; k++)
                        str1 = str1 + "F";
                }
                byte[] arrayOfByte1 = Util.HexToBin(str1);
                byte[] arrayOfByte2 = Util.HexToBin(this.pan);
                // Runs once for each byte of the PAN; a PAN of up to eight bytes XORs only the
                // leading bytes of the eight-byte PIN field.
                for (int n = 0; ; n++) {
                    if (n >= arrayOfByte2.length) {
                        // Needs a KSN of at least 16 hex digits; the cut is kept in the field, so
                        // later calls reuse the shortened value.
                        this.ksn = this.ksn.substring(0, 16);
                        log.debug("ksndes:" + this.ksn);
                        SecurityUtils util = new SecurityUtils();
                        // The 8-byte KSN prefix is doubled into a 16-byte value before subKey
                        // mixes it with the random bytes.
                        byte[] arrayOfByte3 = Util.HexToBin(this.ksn + this.ksn);
                        byte[] arrayOfByte4 = util.subKey(arrayOfByte3, arrayOfByte);
                        byte[] arrayOfByte5 = util.encryptoCBCKey2(arrayOfByte1, arrayOfByte4);
                        log.debug("加密后的pin" + Util.BinToHex(arrayOfByte5, 0, arrayOfByte5.length));
                        // The same random bytes go to the device, so it can use them when
                        // translating the block.
                        CommandReturn returnValue = this.controller.transPin(arrayOfByte, arrayOfByte5);
                        if (returnValue != null) {
                            if (returnValue.Return_Result == 0) {
                                log.error("pin转加密成功" + Util.BinToHex(returnValue.transPin, 0, returnValue.transPin.length));
                                paramBytesResultCallback.onData(returnValue.transPin);
                                return;
                            } else {
                                paramBytesResultCallback.onError(returnValue.Return_Result, "pin转加密失败");
                            }
                        } else {
                            paramBytesResultCallback.onError(-1, "pin转加密失败");
                        }
                        return;
                    }
                    // xor the pin field with the PAN
                    int j = arrayOfByte1[n];
                    int l = arrayOfByte2[n];
                    arrayOfByte1[n] = ((byte) (j ^ l));
                }
            }
            // Each iteration builds a new SecureRandom to draw one byte in the range 0 to 255.
            arrayOfByte[i] = (byte) new SecureRandom().nextInt(256);
        }
    }

    /**
     * Asks the device for a MAC over the given data with mode values 0, 0, 1 and two null arrays.
     * A success reply without Return_PSAMMAC invokes no callback.
     */
    public void calculateMac(byte[] paramArrayOfByte, final BytesCallback bytesCallback) {
        log.error("acI21bCalculateMac");
        byte[] arrayOfByte1 = null;
        byte[] arrayOfByte2 = null;
        CommandReturn returnValue = this.controller.calculateMac(0, 0, 1, arrayOfByte1, arrayOfByte2, paramArrayOfByte);//计算mac
        if (returnValue != null) {
            if (returnValue.Return_Result == 0) {
                if (returnValue.Return_PSAMMAC != null) {
                    bytesCallback.onData(returnValue.Return_PSAMMAC);
                    log.debug("mac计算成功");
                }
            } else {
                log.debug("mac计算错误");
                bytesCallback.onError(returnValue.Return_Result, "mac计算错误");
            }
        } else {
            log.debug("mac计算错误");
            bytesCallback.onError(-1, "mac计算错误");
        }

    }

    /**
     * Passes the controller's connection state straight through, with no cached flag.
     */
    public boolean isConnected() {
        log.error("acI21bIsConnected");
        return controller.isConnected();
    }

    /**
     * Sends the same exit command as stopPboc but has no callback; the result only reaches the
     * log.
     */
    public void cancelTrade() {
        log.error("acI21bCancleTrade");
        CommandReturn result = this.controller.Get_CommExit();
        if (result != null) {
            if (result.Return_Result == 0) {
                log.debug("停止成功");
            } else {
                log.debug("停止失败");
            }
        } else
            log.debug("停止失败");
    }
}
