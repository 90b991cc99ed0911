/*
 * Drives a card reader one command session at a time. Each send method stores its callback in a
 * dedicated listener field and sets sessionStart to a fixed id for that command. It then builds a
 * frame, mostly with commandBuilder, and either hands it to sendData or passes it straight to
 * onDataReceived. Reply bytes enter through onDataReceived, become a ResponseApdu and reach
 * onResponse, while bad status words, send failures and link errors end in handleError. Both
 * onResponse and handleError choose the listener by comparing sessionStart with the same ids, so a
 * send method, its reply branch and its error branch must agree on one id. Reply bodies are TLV
 * tables read with TlvParser and turned into ASCII, GBK, GB2312, BCD or hex strings before a
 * listener is called.
 */
package com.landicorp.basereader;

import android.util.Log;

import com.landicorp.device.command.CapabilityFlags;
import com.landicorp.device.command.CardDataSet;
import com.landicorp.device.reader.command.CardInfo;
import com.landicorp.device.command.CryptogramResponse;
import com.landicorp.device.command.DeviceCardData;
import com.landicorp.device.command.DeviceInfo2;
import com.landicorp.device.command.DeviceInfo3;
import com.landicorp.device.command.DolType;
import com.landicorp.device.command.EmvCardData;
import com.landicorp.device.command.ErrorMessages;
import com.landicorp.device.command.IssuerAuthData;
import com.landicorp.device.command.IssuerResponseData;
import com.landicorp.device.reader.command.KeyInput;
import com.landicorp.device.command.PaymentInfo;
import com.landicorp.device.command.PinAuthData;
import com.landicorp.device.command.PinConfig;
import com.landicorp.device.command.ReaderFlags;
import com.landicorp.device.command.ResponseApdu;
import com.landicorp.device.command.SelectionResult;
import com.landicorp.device.command.TerminalConfig;
import com.landicorp.device.command.TerminalConfig2;
import com.landicorp.device.command.TransactionData;
import com.landicorp.device.command.TransactionParams;
import com.landicorp.device.command.TransactionResponse;
import com.landicorp.device.util.BcdUtil;
import com.landicorp.device.util.HexUtil;
import com.landicorp.device.util.TlvData;
import com.landicorp.device.util.TlvParser;

import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * @brief 基础读卡器
 */
public class BasicReader extends AbstractReader {
    /**
     * Exposed only through getCharset. The decoding in this class names its charsets inline
     * ("gbk", "US-ASCII", "GB2312") and does not read this field, so changing it does not change
     * how replies are parsed here.
     */
    private static String charset = "GBK";
    /**
     * Static, so the key index given to sendResetWithKey is shared by every instance of the class
     * and keeps its value until the next call to sendResetWithKey replaces it.
     */
    private static byte keyIndex;

    /**
     * 获取字符集
     *
     * @return 字符集名称
     */
    public static String getCharset() {
        return charset;
    }

    /**
     * Holds the object that getInstance hands out. The field is public and not final, so
     * getInstance returns whatever it holds at the moment of the call, including a value assigned
     * from outside.
     */
    public static BasicReader instance;
    /**
     * 指令对象
     */
    public CommandBuilder commandBuilder = createCommandBuilder();

    /*
     * The listener of each command session; a send method stores its listener here and the reply
     * (onResponse) or handleError reports to it.
     */
    private Callbacks.ActionListener actionListener1;
    private Callbacks.ActionListener actionListener2;
    private Callbacks.ActionListener actionListener3;
    private Callbacks.ActionListener actionListener4;
    private Callbacks.ActionListener actionListener5;
    private Callbacks.ActionListener actionListener6;
    private Callbacks.ActionListener actionListener7;
    private Callbacks.ActionListener actionListener8;
    private Callbacks.ActionListener actionListener9;
    private Callbacks.ActionListener actionListener10;
    private Callbacks.ActionListener actionListener11;
    private Callbacks.ActionListener bootstrapListener;
    private Callbacks.ActionListener bufferClearListener;
    private Callbacks.ActionListener bufferCloseListener;
    /**
     * Hears both outcomes of cancelCardDetect under session 1095216660480L: onSuccess from
     * onResponse and onError from handleError.
     */
    private Callbacks.CancelListener cancelListener;
    private Callbacks.ActionListener capkListener;
    private Callbacks.ActionListener cardDataAuthListener;
    private Callbacks.ActionListener cardDetectCloseListener;
    private Callbacks.ActionListener deviceInfoAckListener;
    private Callbacks.ActionListener emvEventListener;
    private Callbacks.ActionListener keyShaListener;
    private Callbacks.ActionListener pinChoiceListener;
    private Callbacks.ActionListener printerCheckListener;
    private Callbacks.ActionListener printerOpenListener;
    private Callbacks.ActionListener printerPassListener;
    private Callbacks.ActionListener printerStartListener;
    private Callbacks.ActionListener printerWriteListener;
    private Callbacks.ActionListener qpbocEndListener;
    private Callbacks.ActionListener qpbocOfflineAuthListener;
    private Callbacks.ActionListener qpbocSelectListener;
    private Callbacks.ActionListener resetListener;
    private Callbacks.ActionListener systemConfigListener;
    private Callbacks.ActionListener systemSettingListener;
    private Callbacks.ActionListener terminalNumberSetListener;
    private Callbacks.ActionListener updateFinishListener;
    private Callbacks.ActionListener updateStatusListener;
    private Callbacks.ActionListener wirelessParamListener;
    private Callbacks.ActionListener wirelessRegisterListener;
    private Callbacks.ActionListener wirelessSettingListener;
    /**
     * Set by sendAidCommand; on success dispatchFF03 gives it the FF03 tag as US-ASCII text.
     */
    private Callbacks.NameListener aidListener;
    private Callbacks.SelectionListener appSelectListener;
    /**
     * Set by sendCardReadCommand. It gets prompts through onRawData while the session is open, and
     * then a card type or an error once the FF4E reply arrives.
     */
    private Callbacks.StringListener cardDetectListener;
    private Callbacks.CardInfoSendListener cardInfoSendListener;
    /**
     * Set by sendCommandWithId. In both the reply and the error branch of session 1095216988416L
     * it is tried before cardInfoListener.
     */
    private Callbacks.TextListener cardNumberListener;
    private Callbacks.CryptogramListener cryptogramListener;
    private Callbacks.DeviceListener deviceInfoListener;
    private Callbacks.SettingsListener dolListener;
    private Callbacks.DataListener flagCommandListener;
    private Callbacks.FinishListener keyUpdateListener;
    private Callbacks.PackageListener packageListener;
    /**
     * First choice in the 1097532112896L reply branch; when it is set, pbocDataListener and
     * pbocTrackListener are not consulted for that reply.
     */
    private Callbacks.ByteArrayListener pbocListener;
    private Callbacks.PinListener pinConfigListener;
    /**
     * Set by sendInfoCommand and not cleared anywhere in this class. While it holds a value,
     * session 1097381052416L reports to it rather than to pinResultListener.
     */
    private Callbacks.StartListener pinStartListener;
    private Callbacks.PollListener pollListener;
    private Callbacks.ResetListener protocolResetListener;
    private Callbacks.CompleteListener qpbocTradeListener;
    private Callbacks.EventListener searchCardListener;
    private Callbacks.ResponseBytesListener sendDataListener;
    private Callbacks.TerminalInfoListener terminalInfoListener;
    private Callbacks.TerminalInfoListener threeTextListener;
    private Callbacks.ErrorTextListener textListener6;
    private Callbacks.TransactionListener transactionListener;
    private Callbacks.ReadyListener voiceConfigListener;
    private Callbacks.ValueListener<String> terminalNumberListener;
    private Callbacks.ValueListener<String> textListener1;
    private Callbacks.ValueListener<String> textListener2;
    private Callbacks.ValueListener<String> textListener3;
    private Callbacks.ValueListener<String> textListener4;
    private Callbacks.ValueListener<String> textListener5;
    private Callbacks.ValueListener<String> textListener7;
    private Callbacks.ValueListener<String> masterKeyCheckListener;
    private Callbacks.ValueListener<String> versionListener;
    private Callbacks.ValueListener<byte[]> bufferReadListener;
    private Callbacks.ValueListener<byte[]> bytesListener1;
    private Callbacks.ValueListener<byte[]> bytesListener3;
    private Callbacks.ValueListener<byte[]> bytesListener4;
    private Callbacks.ValueListener<byte[]> cardInfoDataListener;
    private Callbacks.ValueListener<byte[]> customDataExtListener;
    private Callbacks.ValueListener<byte[]> customDataListener;
    private Callbacks.ValueListener<byte[]> dataBlockListener;
    private Callbacks.ValueListener<byte[]> masterKeyInitListener;
    /**
     * Reached for session 1097381052416L only while pinStartListener is null; it then receives the
     * raw FF36 value or null.
     */
    private Callbacks.ValueListener<byte[]> pinResultListener;
    private Callbacks.ValueListener<byte[]> qpbocSearchListener;
    private Callbacks.ValueListener<byte[]> terminalStatusListener;
    private Callbacks.ValueListener<byte[]> wirelessStatusListener;
    private Callbacks.ValueListener<SelectionResult> appSelectOptionalListener;
    private Callbacks.ValueListener<Callbacks.BatteryLevel> batteryListener;
    private Callbacks.ValueListener<CapabilityFlags> capabilityListener;
    /**
     * Receives the parsed CardInfo before cardNumberListener gets the joined number. On errors it
     * hears only when cardNumberListener is null.
     */
    private Callbacks.ValueListener<CardInfo> cardInfoListener;
    private Callbacks.ValueListener<KeyInput> keyInputListener;
    private Callbacks.ValueListener<Integer> intListener;
    /**
     * Unlike the other listeners, the lock session reports failure as onResult(false) rather than
     * through onError, so no error code reaches it.
     */
    private Callbacks.ValueListener<Boolean> lockListener;
    private Callbacks.ValueListener<Callbacks.PrintStatus> printStatusListener;
    /**
     * When set, dispatchCardInfo packs the track fields into a DeviceInfo3 for it, and
     * trackListener is skipped.
     */
    private Callbacks.ValueListener<DeviceInfo3> trackDataListener;
    private Callbacks.ValueListener<TransactionParams> transactionParamsListener;
    private Callbacks.PairListener2<Callbacks.MasterKeyStatus, Byte> masterKeyStatusListener;
    private Callbacks.PairListener2<byte[], byte[]> pbocDataListener;
    private Callbacks.PairListener2<byte[], Integer> pbocTrackListener;
    private Callbacks.PairListener2<byte[], Integer> wirelessMacListener;
    private Callbacks.TrackResultListener trackListener;
    private Callbacks.OfflineResultListener offlineResultListener;
    /**
     * Takes code 36369 ahead of every session listener; see handleError.
     */
    private Callbacks.NotifyListener interruptListener;

    /**
     * 获取实例
     *
     * @return BasicReader实例
     */
    public static synchronized BasicReader getInstance() {
        // Lazy singleton. The first call builds the reader and later calls get the same object.
        // Because the method is synchronized, two threads cannot both see null and build two
        // readers.
        if (null != instance) {
            return instance;
        } else {
            try {
                // If the constructor throws, the exception is dropped and null is returned, so
                // callers must check the result. The field stays null, so the next call tries
                // again.
                instance = new BasicReader();
            } catch (Exception ex) {
                instance = null;
            }
            return instance;
        }
    }

    /**
     * 处理错误
     *
     * @param errorCode 错误码
     */
    public void handleError(int errorCode) {
        // Sends a failure to the listener of the session named by sessionStart, using the same ids
        // the send methods store. Most branches check their listener for null and do nothing when
        // it is unset. An id with no branch drops the error without a sound. The message text
        // comes from ErrorMessages for the given code.
        if (debugEnabled) {
            Log.e("BasicReader", "error mCommandId=" + sessionStart
                    + "error code = " + errorCode);
        }
        String errorMessage = ErrorMessages.getErrorMessage(errorCode);

        // Code 36369 overrides the session routing when an interruptListener is set: that code
        // goes only to onNotify and no session listener hears it. Without an interruptListener the
        // same code falls through to the normal routing below.
        if (null != interruptListener && errorCode == 36369) {
            interruptListener.onNotify();
        } else {
            // Example: after cancelCardDetect stores 1095216660480L, a reply with SW1 0x6A and SW2
            // 0x82 arrives here as 27266 and reaches cancelListener.onError together with
            // ErrorMessages' text for 27266.
            if (sessionStart == 1095216660480L) {
                if (null != cancelListener) {
                    cancelListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216791552L) {
                // Capability failures end here, while on success onResponse passes the body to
                // dispatchFF2F for the same listener.
                if (null != capabilityListener) {
                    capabilityListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216857088L) {
                if (null != versionListener) {
                    versionListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216857344L) {
                if (null != systemSettingListener) {
                    systemSettingListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216922624L) {
                // Failures of sendResetWithKey's session reach deviceInfoListener; a successful
                // reply is turned into DeviceInfo2 by parseCardInfo.
                if (null != deviceInfoListener) {
                    deviceInfoListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216922625L) {
                if (null != deviceInfoAckListener) {
                    deviceInfoAckListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095217053696L) {
                if (null != systemConfigListener) {
                    systemConfigListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095233437696L) {
                // The boolean result is the only signal the lock listener gets, so the error code
                // and message are lost on this path.
                if (null != lockListener) {
                    lockListener.onResult(false);
                }
            } else if (sessionStart == 1095233503232L) {
                // Card detection failures, including those onResponse raises for a bad FF4E tag,
                // come back here to cardDetectListener.
                if (null != cardDetectListener) {
                    cardDetectListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095233568768L) {
                if (null != cardDetectCloseListener) {
                    cardDetectCloseListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095250280448L) {
                if (null != terminalNumberListener) {
                    terminalNumberListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095250214912L) {
                if (null != terminalNumberSetListener) {
                    terminalNumberSetListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095267057664L) {
                // Two session ids, here and in the next branch, share terminalStatusListener,
                // matching the two reply branches that both read tag FF4D.
                if (null != terminalStatusListener) {
                    terminalStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095267188736L) {
                if (null != terminalStatusListener) {
                    terminalStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095283769344L) {
                if (null != printerOpenListener) {
                    printerOpenListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095283769600L) {
                if (null != printerCheckListener) {
                    printerCheckListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095283769856L) {
                if (null != printerWriteListener) {
                    printerWriteListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095283770112L) {
                if (null != printerStartListener) {
                    printerStartListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095283770368L) {
                if (null != printerPassListener) {
                    printerPassListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095300546560L) {
                // Sessions 1095300546560L and 1095300547072L both report to the same capkListener,
                // on error as on success.
                if (null != capkListener) {
                    capkListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095300547072L) {
                if (null != capkListener) {
                    capkListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095384432640L) {
                if (null != bootstrapListener) {
                    bootstrapListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095384498176L) {
                if (null != updateFinishListener) {
                    updateFinishListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095384498177L) {
                if (null != updateStatusListener) {
                    updateStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095384563712L) {
                if (null != batteryListener) {
                    batteryListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095401209856L) {
                // 该指令无回调
            } else if (sessionStart == 1097565470720L) {
                if (null != wirelessSettingListener) {
                    wirelessSettingListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097565536256L) {
                if (null != wirelessMacListener) {
                    wirelessMacListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095401275392L) {
                if (null != printStatusListener) {
                    printStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095401340928L) {
                // 该指令无回调
            } else if (sessionStart == 1095401406464L) {
                if (null != wirelessParamListener) {
                    wirelessParamListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095401472000L) {
                // 该指令无回调
            } else if (sessionStart == 1095468384256L) {
                if (null != wirelessRegisterListener) {
                    wirelessRegisterListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095468318720L) {
                if (null != qpbocSearchListener) {
                    qpbocSearchListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095468449792L) {
                if (null != qpbocEndListener) {
                    qpbocEndListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097380921344L) {
                if (null != qpbocTradeListener) {
                    qpbocTradeListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381576704L) {
                if (null != qpbocOfflineAuthListener) {
                    qpbocOfflineAuthListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381642240L) {
                if (null != qpbocSelectListener) {
                    qpbocSelectListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097380986880L) {
                if (null != searchCardListener) {
                    searchCardListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381511168L) {
                if (null != pinChoiceListener) {
                    pinChoiceListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381052416L) {
                // pinStartListener wins when both are set, mirroring onResponse, so
                // pinResultListener hears an error only while pinStartListener is still null.
                if (null != pinStartListener) {
                    pinStartListener.onError(errorCode, errorMessage);
                } else if (null != pinResultListener) {
                    pinResultListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381117952L) {
                if (null != resetListener) {
                    resetListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381183488L) {
                if (null != flagCommandListener) {
                    flagCommandListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381249024L) {
                if (null != cardDataAuthListener) {
                    cardDataAuthListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381380096L) {
                // Errors of sendMessageCommand's session go to dolListener.
                if (null != dolListener) {
                    dolListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381445632L) {
                if (null != cardInfoDataListener) {
                    cardInfoDataListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097381969920L) {
                if (null != appSelectListener) {
                    appSelectListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097382035456L) {
                if (null != appSelectOptionalListener) {
                    appSelectOptionalListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097382100992L) {
                if (null != pinConfigListener) {
                    pinConfigListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097382166528L) {
                // Errors of sendPowerCommand's session; onResponse also routes malformed
                // transaction replies here through handleError(19) or handleError(21).
                if (null != transactionListener) {
                    transactionListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097382232064L) {
                if (null != cryptogramListener) {
                    cryptogramListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097382297600L) {
                if (null != pollListener) {
                    pollListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097531982080L) {
                if (null != emvEventListener) {
                    emvEventListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097531982336L) {
                if (null != voiceConfigListener) {
                    voiceConfigListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097531982592L) {
                if (null != keyUpdateListener) {
                    keyUpdateListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097531982593L) {
                if (null != keyShaListener) {
                    keyShaListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532047360L) {
                // Errors of sendDataCommand's session, including a reply that lacks tag FF0E.
                if (null != sendDataListener) {
                    sendDataListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532112896L) {
                if (null != pbocListener) {
                    pbocListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532178688L) {
                if (null != trackListener) {
                    trackListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532178432L) {
                if (null != terminalInfoListener) {
                    terminalInfoListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532244224L) {
                if (null != masterKeyCheckListener) {
                    masterKeyCheckListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532243968L) {
                // Errors of sendAidCommand's session, including a reply without tag FF03, which
                // dispatchFF03 reports as 19.
                if (null != aidListener) {
                    aidListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097548693504L) {
                if (null != masterKeyStatusListener) {
                    masterKeyStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097548759040L) {
                if (null != masterKeyInitListener) {
                    masterKeyInitListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097548824576L) {
                if (null != bufferClearListener) {
                    bufferClearListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097548890112L) {
                if (null != bufferReadListener) {
                    bufferReadListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097548955648L) {
                if (null != bufferCloseListener) {
                    bufferCloseListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532043008L) {
                if (null != packageListener) {
                    packageListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == -255L) {
                // -255L is the session id set by sendResetCommand, whose fixed reset frame is sent
                // without commandBuilder.
                if (null != protocolResetListener) {
                    protocolResetListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095367655424L) {
                // Errors of the key-input session, whose success branch reads tag FF31.
                if (null != keyInputListener) {
                    keyInputListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095367655424L) {
                if (null != keyInputListener) {
                    keyInputListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216988416L) {
                // cardNumberListener takes the error when set and cardInfoListener only otherwise,
                // whereas on success onResponse calls both of them.
                if (null != cardNumberListener) {
                    cardNumberListener.onError(errorCode, errorMessage);
                } else if (null != cardInfoListener) {
                    cardInfoListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095216988160L) {
                if (null != cardInfoSendListener) {
                    cardInfoSendListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097383018496L) {
                if (null != offlineResultListener) {
                    offlineResultListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097383084032L) {
                if (null != transactionParamsListener) {
                    transactionParamsListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097383149568L) {
                if (null != actionListener10) {
                    actionListener10.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097383280640L) {
                if (null != actionListener11) {
                    actionListener11.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097383215104L) {
                if (null != intListener) {
                    intListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 280976794058752L) {
                if (null != textListener1) {
                    textListener1.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 280976794124288L) {
                // Session 280976794124288L reuses bufferCloseListener, as does 1097548955648L, so
                // failures of either command reach the same listener.
                if (null != bufferCloseListener) {
                    bufferCloseListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 280968271233024L) {
                if (null != bytesListener1) {
                    bytesListener1.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 280414153342976L) {
                if (null != textListener2) {
                    textListener2.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == -1L) {
                // -1L routes to textListener3, whose success branch turns the whole reply body
                // into a BCD string.
                if (null != textListener3) {
                    textListener3.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 4287430656L) {
                if (null != actionListener1) {
                    actionListener1.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 4287430912L) {
                if (null != actionListener2) {
                    actionListener2.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 4279304192L) {
                if (null != bytesListener3) {
                    bytesListener3.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095501873152L) {
                if (null != textListener4) {
                    textListener4.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532440576L) {
                if (null != textListener5) {
                    textListener5.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097532506112L) {
                if (null != textListener6) {
                    textListener6.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485095936L) {
                // Errors of the three-value session whose success branch reads tags DF30, DF31 and
                // DF32.
                if (null != threeTextListener) {
                    threeTextListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485161472L) {
                if (null != actionListener3) {
                    actionListener3.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485227008L) {
                if (null != textListener7) {
                    textListener7.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485292544L) {
                if (null != actionListener4) {
                    actionListener4.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485358080L) {
                if (null != actionListener5) {
                    actionListener5.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485423616L) {
                if (null != actionListener6) {
                    actionListener6.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485489152L) {
                if (null != actionListener7) {
                    actionListener7.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095485554688L) {
                if (null != actionListener8) {
                    actionListener8.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1097565470976L) {
                if (null != wirelessStatusListener) {
                    wirelessStatusListener.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == 1095486144512L) {
                if (null != bytesListener4) {
                    bytesListener4.onError(errorCode, errorMessage);
                }
            } else if (sessionStart == -7731711L) {
                customDataExtListener.onError(errorCode, errorMessage);
            } else if (sessionStart == 1095486210048L) {
                actionListener9.onError(errorCode, errorMessage);
            } else if (sessionStart == -7731712L) {
                customDataListener.onError(errorCode, errorMessage);
            }
        }
    }

    /**
     * 处理数据
     *
     * @param responsedata 应答数据
     */
    public void onResponse(ResponseApdu responsedata) {
        // Entry point for every parsed reply. It logs the status bytes when debugEnabled, folds
        // them into one status word, and then either passes that word to handleError or sends the
        // body to the success branch of the current session.
        if (debugEnabled) {
            Log.e("BasicReader",
                    "SW1:" + Integer.toHexString(responsedata.getSw1() & 0xFF) + " SW2:" +
                    Integer.toHexString(responsedata.getSw2() & 0xFF));
        }
        // Both bytes are masked with 0xFF so negative bytes count as 0 to 255. SW1 0x90 (byte
        // -112) and SW2 0x00 give 144*256+0 = 36864 = 0x9000. SW1 0x6A and SW2 0x82 give
        // 106*256+130 = 27266, which goes to handleError.
        int sw = (responsedata.getSw1() & 0xFF) * 256
                + (responsedata.getSw2() & 0xFF);
        // Only 0x9000 counts as success. Any other word skips all parsing and is passed to
        // handleError as the error code itself.
        if (sw != 0x9000) {
            handleError(sw);
        } else {
            if (debugEnabled) {
                Log.e("BasicReader", "mCommandId=" + sessionStart);
            }
            if (sessionStart == 1095216660480L) {
                if (null != cancelListener) {
                    cancelListener.onSuccess();
                }
            } else if (sessionStart == 1095216791552L) {
                // The capability body is parsed in dispatchFF2F, which needs tag FF2F and reports
                // 19 without it.
                dispatchFF2F(responsedata.getData());
            } else if (sessionStart == 1095216857088L) {
                if (null != versionListener) {
                    try {
                        // The version body is the version text itself and is read as US-ASCII
                        // without TLV parsing. The catch turns an unsupported charset into error
                        // 19 on the same listener.
                        String tradeResult = new String(responsedata.getData(),
                                "US-ASCII");
                        versionListener.onResult(tradeResult);
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                        versionListener.onError(19,
                                ErrorMessages
                                        .getErrorMessage(19));
                    }
                }
            } else if (sessionStart == 1095216857344L) {
                if (null != systemSettingListener) {
                    systemSettingListener.onSuccess();
                }
            } else if (sessionStart == 1095216922624L) {
                if (null != deviceInfoListener) {
                    // parseCardInfo fills a DeviceInfo2 from whatever device tags are present and
                    // leaves absent ones at their defaults, so this branch raises no error of its
                    // own.
                    DeviceInfo2 deviceInfo2 = parseCardInfo(responsedata
                            .getData());
                    deviceInfoListener.onResult(deviceInfo2);
                }
            } else if (sessionStart == 1095216922625L) {
                if (null != deviceInfoAckListener) {
                    deviceInfoAckListener.onSuccess();
                }
            } else if (sessionStart == 1095217053696L) {
                if (null != systemConfigListener) {
                    systemConfigListener.onSuccess();
                }
            } else if (sessionStart == 1095233437696L) {
                if (null != lockListener) {
                    lockListener.onResult(true);
                }
            } else if (sessionStart == 1095233503232L) {
                if (null != cardDetectListener) {
                    // The reply must carry tag FF4E with exactly one byte. 0x02 maps to IC_CARD,
                    // 0x01 to MAGNETIC_CARD and 0x04 to RF_CARD; any other byte or length gives
                    // onError(19). Prompts for this session arrive separately through onRawData.
                    if (responsedata.getData() != null) {
                        byte[] data = responsedata.getData();
                        TlvData cardTypeTlv = TlvParser
                                .parse(data).get("FF4E");

                        if (cardTypeTlv != null) {
                            if (cardTypeTlv.getLength() != 1) {
                                cardDetectListener.onError(19, ErrorMessages
                                        .getErrorMessage(19));
                            } else {
                                if (cardTypeTlv.getValue()[0] == 0x02) {
                                    cardDetectListener.onCardType(Callbacks.LegacyCardType.IC_CARD);
                                } else if (cardTypeTlv.getValue()[0] == 0x01) {
                                    cardDetectListener.onCardType(Callbacks.LegacyCardType.MAGNETIC_CARD);
                                } else if (cardTypeTlv.getValue()[0] == 0x04) {
                                    cardDetectListener.onCardType(Callbacks.LegacyCardType.RF_CARD);
                                } else {
                                    cardDetectListener.onError(19, ErrorMessages
                                            .getErrorMessage(19));
                                }
                            }
                        } else {
                            cardDetectListener.onError(19, ErrorMessages
                                    .getErrorMessage(19));
                            handleError(19);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1095233568768L) {
                if (null != cardDetectCloseListener) {
                    cardDetectCloseListener.onSuccess();
                }
            } else if (sessionStart == 1095250280448L) {
                if (null != terminalNumberListener) {
                    // The terminal number is the FF4F value rendered by BcdUtil.toBcdString. An
                    // empty body yields "" rather than an error.
                    String nameValue = responsedata.getData() != null ? BcdUtil.toBcdString(
                            TlvParser.parse(responsedata.getData())
                                    .get("FF4F").getValue())
                            : "";
                    terminalNumberListener.onResult(nameValue);
                }
            } else if (sessionStart == 1095250214912L) {
                if (null != terminalNumberSetListener) {
                    terminalNumberSetListener.onSuccess();
                }
            } else if (sessionStart == 1095267057664L) {
                if (null != terminalStatusListener) {
                    if (responsedata.getData() != null) {
                        // Both terminal status sessions pass the FF4D value on as raw bytes
                        // without conversion; a reply without a body reports 19.
                        TlvData tlvDeviceStatus = TlvParser.parse(responsedata.getData())
                                .get("FF4D");
                        terminalStatusListener.onResult(tlvDeviceStatus.getValue());
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1095267188736L) {
                if (null != terminalStatusListener) {
                    if (responsedata.getData() != null) {
                        TlvData tlvDeviceStatus = TlvParser.parse(responsedata.getData())
                                .get("FF4D");
                        terminalStatusListener.onResult(tlvDeviceStatus.getValue());
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1095283769344L) {
                if (null != printerOpenListener) {
                    printerOpenListener.onSuccess();
                }
            } else if (sessionStart == 1095283769600L) {
                if (null != printerCheckListener) {
                    printerCheckListener.onSuccess();
                }
            } else if (sessionStart == 1095283769856L) {
                if (null != printerWriteListener) {
                    printerWriteListener.onSuccess();
                }
            } else if (sessionStart == 1095283770112L) {
                if (null != printerStartListener) {
                    printerStartListener.onSuccess();
                }
            } else if (sessionStart == 1095283770368L) {
                if (null != printerPassListener) {
                    printerPassListener.onSuccess();
                }
            } else if (sessionStart == 1095300546560L) {
                if (null != capkListener) {
                    capkListener.onSuccess();
                }
            } else if (sessionStart == 1095300547072L) {
                if (null != capkListener) {
                    capkListener.onSuccess();
                }
            } else if (sessionStart == 1095384432640L) {
                if (null != bootstrapListener) {
                    bootstrapListener.onSuccess();
                }
            } else if (sessionStart == 1095367655424L) {
                if (null != keyInputListener) {
                    byte[] data = responsedata.getData();
                    // A fresh KeyInput is built for each reply, and exactly one of confirmed,
                    // cancelled or otherKey is set from the first byte of FF31. A reply without a
                    // body reports 19 instead.
                    KeyInput keyInput = new KeyInput();
                    if (data != null) {
                        TlvData keyTlv = TlvParser.parse(responsedata.getData()).get("FF31");
                        // 13: 确认键, 27: 取消键
                        if (keyTlv.getValue()[0] == 13) {
                            keyInput.setConfirmed(true);
                        } else if (keyTlv.getValue()[0] == 27) {
                            keyInput.setCancelled(true);
                        } else {
                            keyInput.setOtherKey(true);
                        }
                        keyInputListener.onResult(keyInput);
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1095216988160L) {
                if (null != cardInfoSendListener) {
                    cardInfoSendListener.onSuccess();
                }
            } else if (sessionStart == 1095216988416L) {
                // The card-number reply is a TLV table. FF02 (card number), FF2D (prefix), FF51
                // (code) and FF53 (serial) are US-ASCII, FF52 (message) is GB2312, and DF01 is
                // kept as raw bytes. Missing tags become "", or null for DF01.
                byte[] data = responsedata.getData();
                String prefix = "";
                try {
                    if (data != null) {
                        Hashtable<String, TlvData> tlvs = TlvParser.parse(responsedata.getData());
                        TlvData cardNumberTlv = tlvs.get("FF02");
                        TlvData prefixTlv = tlvs.get("FF2D");
                        TlvData messageTlv = tlvs.get("FF52");
                        TlvData codeTlv = tlvs.get("FF51");
                        TlvData serialTlv = tlvs.get("FF53");
                        TlvData terminalTlv = tlvs.get("DF01");
                        String cardNumber;
                        String fullCardNumber;
                        if (cardNumberTlv != null) {
                            fullCardNumber = cardNumber = new String(cardNumberTlv.getValue(), "US-ASCII");
                        } else {
                            fullCardNumber = "";
                            cardNumber = "";
                        }
                        if (prefixTlv != null) {
                            prefix = new String(prefixTlv.getValue(), "US-ASCII");
                            // Example: prefix "AB" and card number "1234" give fullCardNumber
                            // "AB1234" for cardNumberListener, while CardInfo keeps the prefix and
                            // the number as separate fields.
                            fullCardNumber = prefix + cardNumber;
                        }
                        String message = messageTlv != null ? new String(messageTlv.getValue(), "GB2312") : "";
                        String code = codeTlv != null ? new String(codeTlv.getValue(), "US-ASCII") : "";
                        String serialNumber = serialTlv != null ? new String(serialTlv.getValue(), "US-ASCII") : "";
                        byte[] terminalData = terminalTlv != null ? terminalTlv.getValue() : null;
                        CardInfo cardInfo = new CardInfo();
                        cardInfo.setPrefix(prefix);
                        cardInfo.setCardNumber(cardNumber);
                        cardInfo.setCode(code);
                        cardInfo.setMessage(message);
                        cardInfo.setTerminalData(terminalData);
                        cardInfo.setSerialNumber(serialNumber);
                        // cardInfoListener gets the parts first and cardNumberListener the joined
                        // number second. The enclosing try also covers both callbacks, so anything
                        // either one throws is swallowed without an error report.
                        if (cardInfoListener != null) {
                            cardInfoListener.onResult(cardInfo);
                        }
                        cardNumberListener.onResult(fullCardNumber);
                    } else {
                        handleError(19);
                    }
                } catch (Exception ex) {
                    // 解析失败时不回调
                }
            } else if (sessionStart == 1095384498176L) {
                if (null != updateFinishListener) {
                    updateFinishListener.onSuccess();
                }
            } else if (sessionStart == 1095384498177L) {
                if (null != updateStatusListener) {
                    updateStatusListener.onSuccess();
                }
            } else if (sessionStart == 1095384563712L) {
                byte[] data = responsedata.getData();
                // FF54 must hold one byte. 0x00 to 0x05 map in order to BAD_BATTERY, NEED_CHARGE,
                // LOW_BATTERY, NORMAL_BATTERY, HIGH_BATTERY and FULL_BATTERY. BAD_BATTERY is the
                // starting value, so bytes above 0x05 keep it, and the listener call after the
                // checks also runs on the paths that called handleError(19).
                Callbacks.BatteryLevel batteryLevel = Callbacks.BatteryLevel.BAD_BATTERY;
                if (data != null) {
                    TlvData tlvBattery = TlvParser.parse(responsedata.getData())
                            .get("FF54");
                    if (tlvBattery != null && tlvBattery.getValue() != null && tlvBattery.getValue().length == 1) {
                        byte batteryLevelByte = tlvBattery.getValue()[0];
                        if (batteryLevelByte == 0x00) {
                            batteryLevel = Callbacks.BatteryLevel.BAD_BATTERY;
                        } else if (batteryLevelByte == 0x01) {
                            batteryLevel = Callbacks.BatteryLevel.NEED_CHARGE;
                        } else if (batteryLevelByte == 0x02) {
                            batteryLevel = Callbacks.BatteryLevel.LOW_BATTERY;
                        } else if (batteryLevelByte == 0x03) {
                            batteryLevel = Callbacks.BatteryLevel.NORMAL_BATTERY;
                        } else if (batteryLevelByte == 0x04) {
                            batteryLevel = Callbacks.BatteryLevel.HIGH_BATTERY;
                        } else if (batteryLevelByte == 0x05) {
                            batteryLevel = Callbacks.BatteryLevel.FULL_BATTERY;
                        }
                    } else {
                        handleError(19);
                    }
                } else {
                    handleError(19);
                }
                if (null != batteryListener) {
                    batteryListener.onResult(batteryLevel);
                }
            } else if (sessionStart == 1095401209856L) {
                // 该指令无回调
            } else if (sessionStart == 1097565470720L) {
                if (null != wirelessSettingListener) {
                    wirelessSettingListener.onSuccess();
                }
            } else if (sessionStart == 1097565470976L) {
                // Wireless status is the raw FF47 value. The body is parsed before the listener
                // check, so parsing runs even when no listener is set.
                TlvData tlvStatus = TlvParser.parse(responsedata.getData())
                        .get("FF47");
                if (null != wirelessStatusListener) {
                    wirelessStatusListener.onResult(tlvStatus.getValue());
                }
            } else if (sessionStart == 1097565536256L) {
                // FF48 is passed as raw bytes. For strength only the first FF78 byte is read and
                // 48 is subtracted, so byte 0x37 (55) gives 7 and a single digit byte gives a
                // value from 0 to 9.
                Hashtable<String, TlvData> tlvs = TlvParser.parse(responsedata.getData());
                TlvData macData = tlvs.get("FF48");
                TlvData strengthData = tlvs.get("FF78");

                if (null != wirelessMacListener) {
                    // 信号强度为ASCII数字
                    wirelessMacListener
                            .onResult(macData.getValue(), strengthData.getValue()[0] - 48);
                }
            } else if (sessionStart == 1095401275392L) {
                byte[] data = responsedata.getData();
                // FF37 must hold one byte. 0x00 to 0x06 map to PRINT_NORMAL, OUT_OF_PAPER,
                // PRINT_BUSY, NOT_RESPONSE, PRINT_ERROR, LOW_BATTERY and NO_BATTERY. Other bytes
                // keep the starting PRINT_NORMAL, and the listener call after the checks also runs
                // on the paths that reported 19.
                Callbacks.PrintStatus printStatus = Callbacks.PrintStatus.PRINT_NORMAL;
                if (data != null) {
                    TlvData tlvPrintStatus = TlvParser.parse(responsedata.getData())
                            .get("FF37");
                    if (tlvPrintStatus != null && tlvPrintStatus.getValue() != null && tlvPrintStatus.getValue().length == 1) {
                        byte printStatusByte = tlvPrintStatus.getValue()[0];
                        if (printStatusByte == 0x00) {
                            printStatus = Callbacks.PrintStatus.PRINT_NORMAL;
                        } else if (printStatusByte == 0x01) {
                            printStatus = Callbacks.PrintStatus.OUT_OF_PAPER;
                        } else if (printStatusByte == 0x02) {
                            printStatus = Callbacks.PrintStatus.PRINT_BUSY;
                        } else if (printStatusByte == 0x03) {
                            printStatus = Callbacks.PrintStatus.NOT_RESPONSE;
                        } else if (printStatusByte == 0x04) {
                            printStatus = Callbacks.PrintStatus.PRINT_ERROR;
                        } else if (printStatusByte == 0x05) {
                            printStatus = Callbacks.PrintStatus.LOW_BATTERY;
                        } else if (printStatusByte == 0x06) {
                            printStatus = Callbacks.PrintStatus.NO_BATTERY;
                        }
                    } else {
                        handleError(19);
                    }
                } else {
                    handleError(19);
                }
                if (null != printStatusListener) {
                    printStatusListener.onResult(printStatus);
                }
            } else if (sessionStart == 1095401340928L) {
                // 该指令无回调
            } else if (sessionStart == 1095401406464L) {
                if (null != wirelessParamListener) {
                    wirelessParamListener.onSuccess();
                }
            } else if (sessionStart == 1095401472000L) {
                // 该指令无回调
            } else if (sessionStart == 1095468384256L) {
                if (null != wirelessRegisterListener) {
                    wirelessRegisterListener.onSuccess();
                }
            } else if (sessionStart == 1095468318720L) {
                // The search body is handled by dispatchFF5E, which passes the raw FF5E value to
                // qpbocSearchListener.
                dispatchFF5E(responsedata.getData());
            } else if (sessionStart == 1095468449792L) {
                if (null != qpbocEndListener) {
                    qpbocEndListener.onSuccess();
                }
            } else if (sessionStart == 1097380921344L) {
                if (null != qpbocTradeListener) {
                    qpbocTradeListener.onSuccess();
                }
            } else if (sessionStart == 1097381576704L) {
                if (null != qpbocOfflineAuthListener) {
                    qpbocOfflineAuthListener.onSuccess();
                }
            } else if (sessionStart == 1097381642240L) {
                if (null != qpbocSelectListener) {
                    qpbocSelectListener.onSuccess();
                }
            } else if (sessionStart == 1097380986880L) {
                if (null != searchCardListener) {
                    searchCardListener.onSuccess();
                }
            } else if (sessionStart == 1097381511168L) {
                if (null != pinChoiceListener) {
                    pinChoiceListener.onSuccess();
                }
            } else if (sessionStart == 1097381052416L) {
                // With no pinStartListener, the PIN result is the raw FF36 value, or null when
                // that tag is absent.
                if (null != pinStartListener) {
                    pinStartListener.onSuccess();
                } else if (null != pinResultListener) {
                    TlvData emvPinResultTlv = TlvParser.parse(responsedata.getData())
                            .get("FF36");
                    pinResultListener.onResult(emvPinResultTlv != null ? emvPinResultTlv.getValue() : null);
                }
            } else if (sessionStart == 1097381117952L) {
                if (null != resetListener) {
                    resetListener.onSuccess();
                }
            } else if (sessionStart == 1097381183488L) {
                if (null != flagCommandListener) {
                    flagCommandListener.onSuccess();
                }
            } else if (sessionStart == 1097381249024L) {
                if (null != cardDataAuthListener) {
                    cardDataAuthListener.onSuccess();
                }
            } else if (sessionStart == 1097381380096L) {
                if (null != dolListener) {
                    dolListener.onSuccess();
                }
            } else if (sessionStart == 1097381445632L) {
                if (null != cardInfoDataListener) {
                    cardInfoDataListener.onResult(responsedata.getData());
                }
            } else if (sessionStart == 1097383149568L) {
                // These two sessions carry no payload, so success is only onSuccess on their
                // action listeners.
                actionListener10.onSuccess();
            } else if (sessionStart == 1097383280640L) {
                actionListener11.onSuccess();
            } else if (sessionStart == 1097383215104L) {
                // The FF77 value becomes a BCD string and then an int through Integer.parseInt, so
                // the string must hold only decimal digits and fit in an int. A body without FF77
                // reports 19.
                if (responsedata.getData() == null) {
                    handleError(19);
                } else {
                    Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());

                    if (null != tlvRet
                            && null != tlvRet.get("FF77")) {
                        String snDecimal = BcdUtil.toBcdString(tlvRet.get("FF77").getValue());
                        intListener.onResult(Integer.parseInt(snDecimal));
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097383018496L) {
                if (null != offlineResultListener) {
                    if (responsedata.getData() == null) {
                        handleError(19);
                    } else {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());

                        // FF71 must be one byte. 0x00 maps to OFFLINE_APPROVE, 0x01 to
                        // OFFLINE_REFUSE, 0x02 to TURN_ONLINE, -3 (0xFD) to TURN_PAYOFF and -1
                        // (0xFF) to FAILURE. Any other byte calls handleError(19) and still
                        // reports FAILURE along with the fields below.
                        TlvData magEmvResultTlv = tlvRet.get("FF71");
                        TlvData cryptogramTlv = tlvRet.get("FF56");
                        TlvData cardNumberTlv = tlvRet.get("FF03");
                        TlvData track2Tlv = tlvRet.get("57");
                        TlvData panSequenceTlv = tlvRet.get("5F34");
                        TlvData expiryDateTlv = tlvRet.get("5F24");

                        if (magEmvResultTlv != null && magEmvResultTlv.getValue() != null && magEmvResultTlv.getValue().length == 1) {
                            Callbacks.OfflineResult offlineResult = Callbacks.OfflineResult.FAILURE;
                            if (magEmvResultTlv.getValue()[0] == 0x00) {
                                offlineResult = Callbacks.OfflineResult.OFFLINE_APPROVE;
                            } else if (magEmvResultTlv.getValue()[0] == 0x01) {
                                offlineResult = Callbacks.OfflineResult.OFFLINE_REFUSE;
                            } else if (magEmvResultTlv.getValue()[0] == 0x02) {
                                offlineResult = Callbacks.OfflineResult.TURN_ONLINE;
                            } else if (magEmvResultTlv.getValue()[0] == -3) {
                                offlineResult = Callbacks.OfflineResult.TURN_PAYOFF;
                            } else if (magEmvResultTlv.getValue()[0] == -1) {
                                offlineResult = Callbacks.OfflineResult.FAILURE;
                            } else if (magEmvResultTlv.getValue()[0] == -1) {
                                handleError(21);
                            } else {
                                handleError(19);
                            }
                            // The cryptogram is FF56 as BCD. Card number FF03, track 2 tag 57 and
                            // expiry 5F24 are decoded with the platform default charset. A missing
                            // PAN sequence value defaults to "000" and the others to "".
                            String cryptogram = cryptogramTlv != null && cryptogramTlv.getValue() != null
                                    ? BcdUtil.toBcdString(cryptogramTlv.getValue()) : "";
                            String cardNumber = cardNumberTlv != null && cardNumberTlv.getValue() != null
                                    ? new String(cardNumberTlv.getValue()) : "";
                            String track2Data = track2Tlv != null && track2Tlv.getValue() != null
                                    ? new String(track2Tlv.getValue()) : "";
                            String panSequence = panSequenceTlv != null && panSequenceTlv.getValue() != null
                                    ? new String(panSequenceTlv.getValue()) : "000";
                            String expiryDate = expiryDateTlv != null && expiryDateTlv.getValue() != null
                                    ? new String(expiryDateTlv.getValue()) : "";
                            offlineResultListener.onResult(offlineResult, cryptogram, cardNumber, track2Data, panSequence, expiryDate);
                        } else {
                            handleError(19);
                        }
                    }
                }
            } else if (sessionStart == 1097383084032L) {
                if (responsedata.getData() == null) {
                    handleError(19);
                } else {
                    // Top-level tags map as follows: FF74 to raw binary data plus a nested table,
                    // FF03 to terminal id text, 9F02 to merchant id in BCD, 5F24 to operator id in
                    // BCD, 5F34 to amount text and DF03 to raw extra data. A missing tag leaves
                    // its field unset.
                    Hashtable<String, TlvData> tlvValue = TlvParser.parse(responsedata.getData());

                    if (null != tlvValue) {
                        TlvData binaryDataTlv = tlvValue.get("FF74");
                        TlvData terminalIdTlv = tlvValue.get("FF03");
                        TlvData operatorIdTlv = tlvValue.get("5F24");
                        TlvData merchantIdTlv = tlvValue.get("9F02");
                        TlvData amountTlv = tlvValue.get("5F34");
                        TlvData extraTlv = tlvValue.get("DF03");

                        TransactionParams transactionParams = new TransactionParams();

                        if (null != binaryDataTlv && null != binaryDataTlv.getValue()) {
                            Hashtable<String, TlvData> binaryHashtable = TlvParser.parse(responsedata.getData());
                            transactionParams.setBinaryData(binaryDataTlv.getValue());

                            // The FF74 value is parsed again as a TLV table of its own. From it,
                            // 9A gives the currency, 9F21 the trace number and 5F2A the order id,
                            // each in BCD and "" when absent.
                            binaryHashtable = TlvParser.parse(binaryHashtable.get("FF74").getValue());

                            String currencyCode = "";
                            String serialNumber = "";

                            if (binaryHashtable.containsKey("9A") &&
                                    binaryHashtable.get("9A") != null &&
                                    binaryHashtable.get("9A").getValue() != null) {
                                currencyCode = BcdUtil.toBcdString(binaryHashtable.get("9A")
                                        .getValue());
                            }

                            if (binaryHashtable.containsKey("9F21") &&
                                    binaryHashtable.get("9F21") != null &&
                                    binaryHashtable.get("9F21").getValue() != null) {
                                serialNumber = BcdUtil.toBcdString(binaryHashtable.get("9F21")
                                        .getValue());
                            }

                            if (binaryHashtable.containsKey("5F24") &&
                                    binaryHashtable.get("5F24").getValue() != null) {
                                BcdUtil.toBcdString(binaryHashtable.get("5F24").getValue());
                            }

                            String orderId = binaryHashtable.containsKey("5F2A") &&
                                    binaryHashtable.get("5F2A").getValue() != null
                                    ? BcdUtil.toBcdString(binaryHashtable.get("5F2A").getValue()) : "";

                            transactionParams.setCurrency(currencyCode);
                            transactionParams.setTraceNo(serialNumber);
                            transactionParams.setOrderId(orderId);
                        }
                        if (null != terminalIdTlv && null != terminalIdTlv.getValue()) {
                            transactionParams.setTerminalId(new String(terminalIdTlv.getValue()));
                        }

                        if (null != merchantIdTlv && null != merchantIdTlv.getValue()) {
                            transactionParams.setMerchantId(BcdUtil.toBcdString(merchantIdTlv.getValue()));
                        }

                        if (null != operatorIdTlv && null != operatorIdTlv.getValue()) {
                            transactionParams.setOperatorId(BcdUtil.toBcdString(operatorIdTlv.getValue()));
                        }

                        if (null != amountTlv && null != amountTlv.getValue()) {
                            transactionParams.setAmount(new String(amountTlv.getValue()));
                        }

                        if (null != extraTlv && null != extraTlv.getValue()) {
                            transactionParams.setExtraData(extraTlv.getValue());
                        }

                        // Called once the body is present, whatever subset of tags it held, so the
                        // listener must accept a TransactionParams with unset fields.
                        transactionParamsListener.onResult(transactionParams);
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097381969920L) {
                if (null != appSelectListener) {
                    SelectionResult selectionResult = new SelectionResult();
                    if (responsedata.getData() == null) {
                        handleError(19);
                    } else {
                        Hashtable<String, TlvData> tlvRet = TlvParser
                                .parse(responsedata.getData());

                        TlvData tlvStatus = tlvRet.get("FF71");

                        if (tlvStatus != null && tlvStatus.getValue() != null
                                && tlvStatus.getValue().length == 1) {
                            // -96 is the signed byte 0xA0. Both key-count cases set
                            // SELECT_COMPLETE with no candidates. -2 (0xFE) reports
                            // IC_CARD_FALLBACK, -1 (0xFF) goes to handleError(21) and any other
                            // byte to handleError(19).
                            if (tlvStatus.getValue()[0] == -96) {
                                if (tlvRet.keySet().size() == 1) {
                                    selectionResult.setStatus(SelectionResult.SelectionStatus.SELECT_COMPLETE);
                                    selectionResult.setCandidates(null);
                                } else {
                                    selectionResult.setStatus(SelectionResult.SelectionStatus.SELECT_COMPLETE);
                                    selectionResult.setCandidates(null);
                                }

                                // Each optional field is decoded in its own try, so a failing
                                // field stays unset without stopping the others. FF03 is the card
                                // number, 57 gives both the cardholder name (GBK) and the expiry
                                // date (BCD), 5F20 is the preferred name, 5F24 the app label and
                                // 5F34 the aid.
                                TlvData tlvCard = tlvRet.get("FF03");
                                if (tlvCard != null && tlvCard.getValue() != null) {
                                    try {
                                        String cardnumber = new String(
                                                tlvCard.getValue(), "gbk");

                                        selectionResult.setCardNumber(cardnumber);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvName = tlvRet.get("57");
                                if (tlvName != null && tlvName.getValue() != null) {
                                    try {
                                        String date = BcdUtil.toBcdString(tlvName.getValue());
                                        String caldholdername = new String(
                                                tlvName.getValue(), "gbk");
                                        selectionResult.setCardholderName(caldholdername);
                                        selectionResult.setExpiryDate(date);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvPreferred = tlvRet.get("5F20");
                                if (tlvPreferred != null && tlvPreferred.getValue() != null) {
                                    try {
                                        String preferredname = new String(
                                                tlvPreferred.getValue(), "gbk");

                                        selectionResult
                                                .setPreferredName(preferredname);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvApp = tlvRet.get("5F24");
                                if (tlvApp != null && tlvApp.getValue() != null) {
                                    try {
                                        String AppLabel = new String(
                                                tlvApp.getValue(), "gbk");
                                        // The label is cut to its first four characters. A shorter
                                        // string makes substring throw, the empty catch drops the
                                        // exception and the label stays unset.
                                        selectionResult.setAppLabel(AppLabel != null ? AppLabel.substring(0, 4) : AppLabel);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvAid = tlvRet.get("5F34");
                                if (tlvAid != null && tlvAid.getValue() != null) {
                                    try {
                                        String aid = new String(
                                                tlvAid.getValue(), "gbk");
                                        selectionResult.setAid(aid);
                                    } catch (Exception ex) {
                                    }
                                }

                                appSelectListener.onResult(selectionResult);
                            } else if (tlvStatus.getValue()[0] == -2) {
                                selectionResult.setStatus(SelectionResult.SelectionStatus.IC_CARD_FALLBACK);
                                selectionResult.setCandidates(null);
                                appSelectListener.onResult(selectionResult);
                            } else if (tlvStatus.getValue()[0] == -1) {
                                handleError(21);
                            } else {
                                handleError(19);
                            }
                        } else {
                            handleError(19);
                        }
                    }
                }
            } else if (sessionStart == 1097382035456L) {
                if (null != appSelectOptionalListener) {
                    SelectionResult selectionResult = new SelectionResult();
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        TlvData tlvStatus = tlvRet.get("FF71");

                        if (tlvStatus != null && tlvStatus.getValue() != null
                                && tlvStatus.getValue().length == 1) {
                            if (tlvStatus.getValue()[0] == -96) {
                                // Here a table holding only FF71 is SELECT_COMPLETE, while any
                                // extra tag gives SELECT_MANUAL. The other branch reports
                                // SELECT_COMPLETE for both cases and reads the detail tags, which
                                // this one does not.
                                if (tlvRet.keySet().size() == 1) {
                                    selectionResult.setStatus(SelectionResult.SelectionStatus.SELECT_COMPLETE);
                                    selectionResult.setCandidates(null);
                                } else {
                                    selectionResult.setStatus(SelectionResult.SelectionStatus.SELECT_MANUAL);
                                    selectionResult.setCandidates(null);
                                }
                                appSelectOptionalListener.onResult(selectionResult);
                            } else if (tlvStatus.getValue()[0] == -2) {
                                selectionResult.setStatus(SelectionResult.SelectionStatus.IC_CARD_FALLBACK);
                                selectionResult.setCandidates(null);
                                appSelectOptionalListener.onResult(selectionResult);
                            } else if (tlvStatus.getValue()[0] == -1) {
                                handleError(21);
                            } else {
                                handleError(19);
                            }
                        } else {
                            handleError(19);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097382100992L) {
                if (null != pinConfigListener) {
                    PinConfig pinConfig = new PinConfig();
                    if (responsedata.getData() == null) {
                        handleError(19);
                    } else {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata
                                .getData());

                        TlvData tlvStatus = tlvRet.get("FF71");
                        PinConfig.PinMode pinMode = null;
                        if (tlvStatus != null && tlvStatus.getValue() != null
                                && tlvStatus.getValue().length == 1) {
                            if (tlvStatus.getValue()[0] == -96) {
                                if (responsedata.getData() != null) {
                                    TlvData tlvPinMode = tlvRet.get("FF6C");
                                    if (tlvPinMode == null || tlvPinMode.getValue() == null
                                            || tlvPinMode.getValue().length != 1) {
                                        handleError(19);
                                    } else {
                                        // FF6C must be one byte. 0x00 maps to WITHOUT_ONLINE_PIN,
                                        // 0x01 to ONLINE_PIN_AUTH, 0x02 to OFFLINE_PIN_AUTH and
                                        // 0x05 to CREDENTIAL_AUTH. Other values or a bad tag call
                                        // handleError(19), yet parsing goes on and pinMode stays
                                        // null in the result.
                                        if (tlvPinMode.getValue()[0] == 0x00) {
                                            pinMode = PinConfig.PinMode.WITHOUT_ONLINE_PIN;
                                        } else if (tlvPinMode.getValue()[0] == 0x01) {
                                            pinMode = PinConfig.PinMode.ONLINE_PIN_AUTH;
                                        } else if (tlvPinMode.getValue()[0] == 0x02) {
                                            pinMode = PinConfig.PinMode.OFFLINE_PIN_AUTH;
                                        } else if (tlvPinMode.getValue()[0] == 0x05) {
                                            pinMode = PinConfig.PinMode.CREDENTIAL_AUTH;
                                        } else {
                                            handleError(19);
                                        }
                                    }
                                } else {
                                    handleError(19);
                                }

                                // The texts follow the per-field try pattern of the selection
                                // reply. 57 gives the secondary text (GBK) and the hint text
                                // (BCD), 5F20 the footer, 5F24 the prompt cut to four characters
                                // and 5F34 the error text.
                                TlvData tlvprimaryText = tlvRet.get("FF03");
                                TlvData tlvHintText = tlvRet.get("57");
                                if (tlvHintText != null && tlvHintText.getValue() != null) {
                                    try {
                                        String date = BcdUtil.toBcdString(tlvHintText
                                                .getValue());

                                        String hintText = new String(
                                                tlvHintText.getValue(), "gbk");
                                        pinConfig.setSecondaryText(hintText);
                                        pinConfig.setHintText(date);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvpreferredname = tlvRet.get("5F20");
                                if (tlvpreferredname != null
                                        && tlvpreferredname.getValue() != null) {
                                    try {
                                        String footerText = new String(
                                                tlvpreferredname.getValue(), "gbk");

                                        pinConfig.setFooterText(footerText);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvAppLabel = tlvRet.get("5F24");
                                if (tlvAppLabel != null
                                        && tlvAppLabel.getValue() != null) {
                                    try {
                                        String prompt = new String(
                                                tlvAppLabel.getValue(), "gbk");
                                        pinConfig.setPrompt(prompt != null ? prompt.substring(0, 4) : prompt);
                                    } catch (Exception ex) {
                                    }
                                }

                                TlvData tlvCertainCode = tlvRet.get("5F34");
                                if (tlvCertainCode != null
                                        && tlvCertainCode.getValue() != null) {
                                    try {
                                        String errorText = new String(
                                                tlvCertainCode.getValue(), "gbk");
                                        pinConfig.setErrorText(errorText);
                                    } catch (Exception ex) {
                                    }
                                }

                                // FF03 is the only required text. Without it the branch reports 19
                                // and returns before pinConfigListener is called, even if every
                                // other field parsed.
                                if (tlvprimaryText == null) {
                                    handleError(19);
                                    return;
                                }
                                String primaryText;
                                try {
                                    primaryText = new String(
                                            tlvprimaryText.getValue(), "US-ASCII");
                                } catch (UnsupportedEncodingException ex) {
                                    ex.printStackTrace();
                                    handleError(19);
                                    primaryText = null;
                                }

                                TlvData tlvTitle = tlvRet.get("FF40");

                                if (tlvTitle != null && tlvTitle.getValue() != null) {
                                    try {
                                        // The FF40 title is the hex string of all its bytes.
                                        String title = HexUtil.toHexString(
                                                tlvTitle.getValue(), tlvTitle.getValue().length);
                                        pinConfig.setTitle(title);
                                    } catch (Exception ex) {
                                    }
                                }

                                pinConfig.setPinMode(pinMode);
                                pinConfig.setPrimaryText(primaryText);

                                pinConfigListener.onResult(pinConfig);
                            } else if (tlvStatus.getValue()[0] == -2) {
                                // -2 (0xFE) yields a PinConfig carrying only IC_FALL_BACK, with no
                                // texts or prompt.
                                pinConfig
                                        .setPinMode(PinConfig.PinMode.IC_FALL_BACK);
                                pinConfigListener.onResult(pinConfig);
                            } else if (tlvStatus.getValue()[0] == -1) {
                                handleError(21);
                            } else {
                                handleError(19);
                            }
                        } else {
                            handleError(19);
                        }
                    }
                }
            } else if (sessionStart == 1097382166528L) {
                if (null != transactionListener) {
                    TransactionResponse transactionResponse = new TransactionResponse();
                    if (responsedata.getData() == null) {
                        handleError(19);
                    } else {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata
                                .getData());

                        TlvData tlvStatus = tlvRet.get("FF71");
                        if (tlvStatus != null && tlvStatus.getValue() != null
                                && tlvStatus.getValue().length == 1) {
                            // A status of 0 means APPROVE and 2 means ONLINE_REQUEST, and both
                            // need FF56. 1 is DENIAL with no data. -96 (0xA0) is treated as an
                            // error here, -1 gives 21 and any other byte 19.
                            if (tlvStatus.getValue()[0] == 0) {
                                TransactionResponse.TransactionStatus status = TransactionResponse.TransactionStatus.APPROVE;

                                TlvData tlvinfo = tlvRet.get("FF56");
                                if (tlvinfo != null && tlvinfo.getValue() != null) {
                                    // The cryptogram is FF56 without its first byte, while
                                    // issuerData keeps the whole value, so a 9-byte value gives an
                                    // 8-byte cryptogram copied from index 1. The value needs at
                                    // least one byte, or the array size goes negative.
                                    byte[] sourcecryptogram = new byte[tlvinfo.getValue().length - 1];
                                    System.arraycopy(tlvinfo.getValue(), 1, sourcecryptogram, 0,
                                            tlvinfo.getValue().length - 1);
                                    transactionResponse.setStatus(status);
                                    transactionResponse.setIssuerData(tlvinfo.getValue());
                                    transactionResponse.setCryptogram(sourcecryptogram);
                                    transactionListener.onResult(transactionResponse);
                                } else {
                                    handleError(19);
                                }
                            } else if (tlvStatus.getValue()[0] == 1) {
                                transactionResponse.setStatus(TransactionResponse.TransactionStatus.DENIAL);
                                transactionListener.onResult(transactionResponse);
                            } else if (tlvStatus.getValue()[0] == 2) {
                                TransactionResponse.TransactionStatus status = TransactionResponse.TransactionStatus.ONLINE_REQUEST;

                                TlvData tlvinfo = tlvRet.get("FF56");
                                if (tlvinfo != null && tlvinfo.getValue() != null) {
                                    byte[] sourcecryptogram = new byte[tlvinfo.getValue().length - 1];
                                    System.arraycopy(tlvinfo.getValue(), 1, sourcecryptogram, 0,
                                            tlvinfo.getValue().length - 1);
                                    transactionResponse.setStatus(status);
                                    transactionResponse.setCryptogram(sourcecryptogram);
                                    transactionResponse.setIssuerData(tlvinfo.getValue());
                                    transactionListener.onResult(transactionResponse);
                                } else {
                                    handleError(19);
                                }
                            } else if (tlvStatus.getValue()[0] == -96) {
                                handleError(19);
                            } else if (tlvStatus.getValue()[0] == -1) {
                                handleError(21);
                            } else {
                                handleError(19);
                            }
                        } else {
                            handleError(19);
                        }
                    }
                }
            } else if (sessionStart == 1097382232064L) {
                if (null != cryptogramListener) {
                    CryptogramResponse cryptogramResponse = new CryptogramResponse();
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata
                                .getData());
                        TlvData tlvStatus = tlvRet.get("FF71");
                        if (tlvStatus != null && tlvStatus.getValue() != null
                                && tlvStatus.getValue().length == 1) {
                            // 0x00 (AC_APPROVE) and 0x01 (AC_DENIAL) both need FF56 and split it
                            // as the transaction reply does. Any other single status byte,
                            // including -1, is reported as IC_TRADE_FAILED instead of as an error.
                            if (tlvStatus.getValue()[0] == 0x00) {
                                CryptogramResponse.CryptogramStatus status = CryptogramResponse.CryptogramStatus.AC_APPROVE;
                                TlvData arpctag = tlvRet.get("FF56");

                                if (arpctag != null && arpctag.getValue() != null) {
                                    byte[] sourcecryptogram = new byte[arpctag.getValue().length - 1];
                                    System.arraycopy(arpctag.getValue(), 1,
                                            sourcecryptogram, 0,
                                            arpctag.getValue().length - 1);
                                    cryptogramResponse.setStatus(status);
                                    cryptogramResponse
                                            .setCryptogram(sourcecryptogram);
                                    cryptogramResponse.setIssuerData(arpctag.getValue());
                                    cryptogramListener.onResult(cryptogramResponse);
                                } else {
                                    handleError(19);
                                }
                            } else if (tlvStatus.getValue()[0] == 0x01) {
                                CryptogramResponse.CryptogramStatus status = CryptogramResponse.CryptogramStatus.AC_DENIAL;
                                TlvData arpctag = tlvRet.get("FF56");

                                if (arpctag != null && arpctag.getValue() != null) {
                                    byte[] sourcecryptogram = new byte[arpctag.getValue().length - 1];
                                    System.arraycopy(arpctag.getValue(), 1,
                                            sourcecryptogram, 0,
                                            arpctag.getValue().length - 1);
                                    cryptogramResponse.setStatus(status);
                                    cryptogramResponse
                                            .setCryptogram(sourcecryptogram);
                                    cryptogramResponse.setIssuerData(arpctag.getValue());
                                    cryptogramListener.onResult(cryptogramResponse);
                                } else {
                                    handleError(19);
                                }
                            } else {
                                cryptogramResponse.setStatus(CryptogramResponse.CryptogramStatus.IC_TRADE_FAILED);
                                cryptogramListener.onResult(cryptogramResponse);
                            }
                        } else {
                            handleError(19);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097382297600L) {
                if (null != pollListener) {
                    pollListener.onSuccess();
                }
            } else if (sessionStart == 1097531982080L) {
                if (null != emvEventListener) {
                    emvEventListener.onSuccess();
                }
            } else if (sessionStart == 1097531982336L) {
                if (null != voiceConfigListener) {
                    voiceConfigListener.onSuccess();
                }
            } else if (sessionStart == 1097531982592L) {
                if (null != keyUpdateListener) {
                    keyUpdateListener.onSuccess();
                }
            } else if (sessionStart == 1097531982593L) {
                if (null != keyShaListener) {
                    keyShaListener.onSuccess();
                }
            } else if (sessionStart == 1097532047360L) {
                if (null != sendDataListener) {
                    if (responsedata.getData() != null) {
                        // Only the raw FF0E value is passed on; a reply without a body or without
                        // that tag reports 19.
                        TlvData tlvRet = TlvParser.parse(responsedata.getData()).get("FF0E");

                        if (null != tlvRet) {
                            sendDataListener.onResult(tlvRet.getValue());
                        } else {
                            handleError(19);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097532112896L) {
                // Three listeners may take this reply, tried in a fixed order. pbocListener gets
                // FF07 alone. Otherwise pbocDataListener gets FF07 with FF40 when FF40 is present.
                // Otherwise pbocTrackListener gets FF07 with FF78 read as ASCII decimal, so bytes
                // "12" become 12. If none of these applies, no listener is called.
                if (null != pbocListener || null != pbocDataListener || null != pbocTrackListener) {
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        TlvData tlvStatus = tlvRet.get("FF07");
                        TlvData tlvCardNum = tlvRet.get("FF40");
                        TlvData tlvTrackNum = tlvRet.get("FF78");

                        if (null != tlvStatus) {
                            if (null != pbocListener)
                                pbocListener.onResult(tlvStatus.getValue());
                            else if (null != tlvCardNum && null != pbocDataListener)
                                pbocDataListener.onResult(tlvStatus.getValue(), tlvCardNum.getValue());
                            else if (null != tlvTrackNum && null != pbocTrackListener) {
                                String trackNumStr = new String(tlvTrackNum.getValue());
                                pbocTrackListener.onResult(tlvStatus.getValue(), Integer.parseInt(trackNumStr));
                            }
                        } else {
                            handleError(19);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097532178688L) {
                // Two session ids, 1097532178688L and 1097532375040L, feed the same track parser
                // in dispatchCardInfo.
                dispatchCardInfo(responsedata.getData());
            } else if (sessionStart == 1097532375040L) {
                dispatchCardInfo(responsedata.getData());
            } else if (sessionStart == 1097532178432L) {
                // The reply to sendSyncCommand; dispatchSetupStrings needs all three of FF0B, FF0C
                // and FF0D.
                dispatchSetupStrings(responsedata.getData());
            } else if (sessionStart == 1097532244224L) {
                // dispatchFF0F gives masterKeyCheckListener the FF0F value as hex text.
                dispatchFF0F(responsedata.getData());
            } else if (sessionStart == 1097532243968L) {
                // The reply to sendAidCommand, with FF03 read as US-ASCII in dispatchFF03.
                dispatchFF03(responsedata.getData());
            } else if (sessionStart == 1097532178432L) {
                dispatchSetupStrings(responsedata.getData());
            } else if (sessionStart == 1097548693504L) {
                if (masterKeyStatusListener != null) {
                    // The first byte decides the master key state. -1 (0xFF) means NO_MASTERKEY
                    // with a null index; any other byte means HAS_MATERKEY with that byte boxed as
                    // the index. An empty body reports 19.
                    if (responsedata.getData().length > 0) {
                        if (-1 != responsedata.getData()[0]) {
                            masterKeyStatusListener.onResult(Callbacks.MasterKeyStatus.HAS_MATERKEY, Byte.valueOf(responsedata.getData()[0]));
                        } else {
                            masterKeyStatusListener.onResult(Callbacks.MasterKeyStatus.NO_MASTERKEY, null);
                        }
                    } else {
                        handleError(19);
                    }
                }
            } else if (sessionStart == 1097548759040L) {
                if (null != masterKeyInitListener) {
                    // The init and buffer-read sessions pass the body on unchanged, which may be
                    // null when the reply carried no data.
                    masterKeyInitListener.onResult(responsedata.getData());
                }
            } else if (sessionStart == 1097548824576L) {
                if (null != bufferClearListener) {
                    bufferClearListener.onSuccess();
                }
            } else if (sessionStart == 1097548890112L) {
                if (null != bufferReadListener) {
                    bufferReadListener.onResult(responsedata.getData());
                }
            } else if (sessionStart == 1097548955648L) {
                if (null != bufferCloseListener) {
                    bufferCloseListener.onSuccess();
                }
            } else if (sessionStart == 280976794124288L) {
                if (null != bufferCloseListener) {
                    bufferCloseListener.onSuccess();
                }
            } else if (sessionStart == 1097532043008L) {
                // Success is reported only when a body is present; with no body the package
                // listener hears nothing at all.
                if (null != packageListener && responsedata.getData() != null) {
                    TlvParser.parse(responsedata.getData());
                    packageListener.onSuccess();
                }
            } else if (sessionStart == -255L) {
                if (null != protocolResetListener) {
                    protocolResetListener.onSuccess();
                }
            } else if (sessionStart == 280976794058752L) {
                // The FF78 value is given to textListener1 as a BCD string.
                if (responsedata.getData() != null) {
                    TlvData tlvRet = TlvParser.parse(responsedata.getData())
                            .get("FF78");
                    textListener1.onResult(BcdUtil.toBcdString(tlvRet.getValue()));
                }
            } else if (sessionStart == 280968271233024L) {
                // Both sessions read tag FF73 as raw bytes; when the tag is missing no listener is
                // called and no error is raised.
                if (responsedata.getData() != null) {
                    TlvData tlvRet = TlvParser.parse(responsedata.getData())
                            .get("FF73");
                    if (null != tlvRet) {
                        bytesListener1.onResult(tlvRet.getValue());
                    }
                }
            } else if (sessionStart == 1097532964864L) {
                if (responsedata.getData() != null) {
                    TlvData tlvRet = TlvParser.parse(responsedata.getData())
                            .get("FF73");
                    if (null != tlvRet) {
                        dataBlockListener.onResult(tlvRet.getValue());
                    }
                }
            } else if (sessionStart == 280414153342976L) {
                // The FF31 value is read as US-ASCII text, and "" is used when the tag is missing
                // or the charset fails.
                if (responsedata.getData() != null) {
                    TlvData tlvRet = TlvParser.parse(responsedata.getData())
                            .get("FF31");
                    String state;
                    if (null != tlvRet) {
                        try {
                            state = new String(tlvRet.getValue(), "US-ASCII");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            state = "";
                        }
                    } else {
                        state = "";
                    }
                    textListener2.onResult(state);
                }
            } else if (sessionStart == 4287430656L) {
                if (null != actionListener1) {
                    actionListener1.onSuccess();
                }
            } else if (sessionStart == 4287430912L) {
                if (null != actionListener2) {
                    actionListener2.onSuccess();
                }
            } else if (sessionStart == 4279304192L) {
                // The FF35 value is passed to bytesListener3 as raw bytes.
                if (responsedata.getData() != null) {
                    TlvData tlvRet = TlvParser.parse(responsedata.getData())
                            .get("FF35");
                    bytesListener3.onResult(tlvRet.getValue());
                }
            } else if (sessionStart == -1L) {
                // The whole body goes out as one BCD string, with no TLV parsing.
                if (responsedata.getData() != null) {
                    textListener3.onResult(BcdUtil.toBcdString(responsedata.getData()));
                }
            } else if (sessionStart == 1095501873152L) {
                // dispatchFF35 gives textListener4 the FF35 value as hex text, or "" when the
                // value is empty.
                dispatchFF35(responsedata.getData());
            } else if (sessionStart == 1097532440576L) {
                // FF40 becomes BCD text, "" when absent. A missing body is reported directly on
                // this listener with code 19 and local text, not through handleError and
                // ErrorMessages.
                if (null != textListener5) {
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        String value = null != tlvRet && tlvRet.containsKey("FF40")
                                ? BcdUtil.toBcdString(tlvRet.get("FF40").getValue()) : "";
                        textListener5.onResult(value);
                    } else {
                        textListener5.onError(19, "tlv解析错误");
                    }
                }
            } else if (sessionStart == 1097532506112L) {
                // Same shape as the previous branch, but it reads FF07 for textListener6, the
                // listener set by sendPaymentCommand.
                if (null != textListener6) {
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        String value = null != tlvRet && tlvRet.containsKey("FF07")
                                ? BcdUtil.toBcdString(tlvRet.get("FF07").getValue()) : "";
                        textListener6.onResult(value);
                    } else {
                        textListener6.onError(19, "tlv解析错误");
                    }
                }
            } else if (sessionStart == 1095485095936L) {
                // DF30, DF31 and DF32 each become BCD strings defaulting to "", and the listener
                // gets all three even when the body is empty.
                if (null != threeTextListener) {
                    String rncpTina = "";
                    String rncpTi = "";
                    String rncpTi195aKey = "";
                    if (null != responsedata.getData()) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        if (null != tlvRet && tlvRet.containsKey("DF30")) {
                            rncpTina = BcdUtil.toBcdString(tlvRet.get("DF30").getValue());
                        }
                        if (null != tlvRet && tlvRet.containsKey("DF31")) {
                            rncpTi = BcdUtil.toBcdString(tlvRet.get("DF31").getValue());
                        }
                        if (null != tlvRet && tlvRet.containsKey("DF32")) {
                            rncpTi195aKey = BcdUtil.toBcdString(tlvRet.get("DF32").getValue());
                        }
                    }
                    threeTextListener.onResult(rncpTina, rncpTi, rncpTi195aKey);
                }
            } else if (sessionStart == 1095485161472L) {
                if (null != actionListener3) {
                    actionListener3.onSuccess();
                }
            } else if (sessionStart == 1095485227008L) {
                // The DF38 value becomes BCD text, "" when the tag or the body is missing.
                if (null != textListener7) {
                    String rncpTina = "";
                    if (null != responsedata.getData()) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        if (null != tlvRet && tlvRet.containsKey("DF38")) {
                            rncpTina = BcdUtil.toBcdString(tlvRet.get("DF38").getValue());
                        }
                    }
                    textListener7.onResult(rncpTina);
                }
            } else if (sessionStart == 1095485292544L) {
                if (null != actionListener4) {
                    actionListener4.onSuccess();
                }
            } else if (sessionStart == 1095485358080L) {
                if (null != actionListener5) {
                    actionListener5.onSuccess();
                }
            } else if (sessionStart == 1095485423616L) {
                if (null != actionListener6) {
                    actionListener6.onSuccess();
                }
            } else if (sessionStart == 1095485489152L) {
                if (null != actionListener7) {
                    actionListener7.onSuccess();
                }
            } else if (sessionStart == 1095485554688L) {
                if (null != actionListener8) {
                    actionListener8.onSuccess();
                }
            } else if (sessionStart == 1095486144512L) {
                // Unlike the previous DF38 branch, this one passes the raw value, or null when the
                // tag is absent.
                if (null != bytesListener4) {
                    byte[] tempReult = null;
                    if (null != responsedata.getData()) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        if (null != tlvRet && tlvRet.containsKey("DF38")) {
                            tempReult = tlvRet.get("DF38").getValue();
                        }
                    }
                    bytesListener4.onResult(tempReult);
                }
            } else if (sessionStart == 1095486210048L) {
                actionListener9.onSuccess();
            } else if (sessionStart == -7731712L) {
                // Both custom sessions read FF10 as raw bytes and pass null when the tag or the
                // body is missing.
                if (null != customDataListener) {
                    byte[] customData = null;
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata
                                .getData());
                        if (tlvRet != null && tlvRet.containsKey("FF10")) {
                            customData = tlvRet.get("FF10").getValue();
                        }
                    }
                    customDataListener.onResult(customData);
                }
            } else if (sessionStart == -7731711L) {
                byte[] customData = null;
                if (null != customDataExtListener) {
                    if (responsedata.getData() != null) {
                        Hashtable<String, TlvData> tlvRet = TlvParser.parse(responsedata.getData());
                        if (tlvRet != null && tlvRet.containsKey("FF10")) {
                            customData = tlvRet.get("FF10").getValue();
                        }
                    }
                    customDataExtListener.onResult(customData);
                }
            }
        }
    }

    /**
     * 发送标志指令
     *
     * @param commandCode 指令码
     * @param dl          DataListener对象
     */
    public synchronized void sendCommand(byte commandCode, Callbacks.DataListener dl) {
        // The listener and sessionStart are set before building, so any error raised while
        // handling the frame finds them. The built frame goes to onDataReceived rather than
        // sendData, so parseFrame and onResponse run on it at once on this thread.
        this.flagCommandListener = dl;
        this.sessionStart = 1097381183488L;
        try {
            byte[] data = null;
            // The try spans building, parsing and the listener callbacks, so an exception from any
            // of them is printed and dropped and the listener gets no error call for it.
            data = commandBuilder.buildFlagCommand(commandCode).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送指令,指定超时时间
     *
     * @param command 指令参数
     * @param dl      TextListener对象
     * @param timeout 指令超时时间
     */
    public synchronized void sendCommandWithId(int command, Callbacks.TextListener dl, int timeout) {
        // Shares session 1095216988416L with the card-number reply branch, so onResponse parses
        // the number tags for this command. cardInfoListener, if it is set, also hears that reply.
        this.cardNumberListener = dl;
        this.sessionStart = 1095216988416L;
        try {
            byte[] data;
            data = commandBuilder.buildDisplayCommand(command, timeout).read();
            // The frame goes out through sendData with the same timeout that was built into it.
            sendData(data, timeout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 数据接收
     *
     * @param data 接收到的数据
     */
    @Override
    public void onDataReceived(byte[] data) {
        // A frame under two bytes cannot hold SW1 and SW2, so it is reported as 19 without
        // parsing. A null result from parseFrame is treated the same way.
        if (data.length < 2) {
            handleError(19);
        } else {
            ResponseApdu response = commandBuilder.parseFrame(data);

            if (response == null) {
                handleError(19);
                return;
            } else {
                onResponse(response);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Transport errors enter the same routing as bad status words and are sent to whatever
        // listener the current sessionStart names.
        handleError(errorCode);
    }

    /**
     * 发送AID指令
     *
     * @param config 参数配置
     * @param nl     NameListener
     */
    public synchronized void sendAidCommand(TerminalConfig config,
                                            Callbacks.NameListener nl) {
        // Pairs with the 1097532243968L reply branch, which answers through dispatchFF03. The
        // frame is fed to onDataReceived, not sendData.
        aidListener = nl;
        this.sessionStart = 1097532243968L;
        try {
            byte[] data = null;
            data = commandBuilder.buildTerminalConfigCommand(config).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送卡信息指令
     *
     * @param cardInfo 卡信息
     * @param listener CardInfoSendListener
     * @param timeout  指令超时时间
     */
    public synchronized void sendCardInfoCommand(CardInfo cardInfo, Callbacks.CardInfoSendListener listener,
                                                 int timeout) {
        // The reply is a plain success on cardInfoSendListener under 1095216988160L. The timeout
        // is both built into the frame and passed to sendData.
        cardInfoSendListener = listener;
        this.sessionStart = 1095216988160L;
        try {
            byte[] data = commandBuilder.buildCardInfoCommand(cardInfo, timeout).read();
            sendData(data, timeout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRawData(byte[] data) {
        // Raw frames matter only during card detection and are ignored in every other session. The
        // bytes are turned into upper-case hex and looked up, so 0xCE 0x10 gives key CE10 and the
        // insert-card prompt. An unknown frame passes null to onPrompt.
        if (sessionStart == 1095233503232L) {
            Dictionary<String, String> dictionary = new Hashtable<>();
            dictionary.put("CE01", "请刷卡");
            dictionary.put("CE02", "请确认卡号");
            dictionary.put("CE03", "请输入密码");
            dictionary.put("CE04", "不支持的指令");
            dictionary.put("CE05", "非法参数");
            dictionary.put("CE06", "Data域内容有误");
            dictionary.put("CE07", "Le不为0");
            dictionary.put("CE08", "用户操作超时");
            dictionary.put("CE09", "用户取消操作");
            dictionary.put("CE0A", "请重刷");
            final String CE10 = "请插卡";
            dictionary.put("CE10", CE10);
            final String CE11 = "请刷卡或插入IC卡";
            dictionary.put("CE11", CE11);
            final String CE12 = "请插入IC卡";
            dictionary.put("CE12", CE12);
            final String CE13 = "请刷卡或插入IC卡,设备电量低,请及时充电!";
            dictionary.put("CE13", CE13);
            cardDetectListener.onPrompt(dictionary.get(HexUtil.toHexString(data, data.length).toUpperCase()));
        }
    }

    /**
     * Stops a card detection under way (FF 00 00 00); the reader answers on cancelListener.
     */
    public synchronized void cancelCardDetect(Callbacks.CancelListener listener) {
        // Sent through sendData with a timeout argument of 5000, unlike sendPollCommand, which
        // builds the same cancel frame but feeds it to onDataReceived.
        cancelListener = listener;
        this.sessionStart = 1095216660480L;
        try {
            sendData(commandBuilder.buildCancelCommand().read(), 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** A new link starts with no command pending. */
    @Override
    protected void onConnected() {
        sessionStart = 0;
    }

    /**
     * A dropped link ends whatever command was pending: its reply can no longer come, so the
     * session is cleared and the next command starts afresh.
     */
    @Override
    protected void onDisconnected() {
        sessionStart = 0;
    }

    public void onSendComplete() {
        if (debugEnabled) {
            Log.d("BasicReader", "Send ok");
        }
    }

    public void onSendFailed() {
        // A failed send reports code 3 to whatever listener the current session names.
        handleError(3);
    }

    /**
     * 解析设备信息
     */
    private DeviceInfo2 parseCardInfo(byte[] data) {
        // Reads each device tag on its own: a present tag sets one field and a missing tag leaves
        // that field untouched, so the DeviceInfo2 may be partly filled. Text tags are US-ASCII,
        // FF53 and the terminal-code tags are BCD, and FF69 and FF6A stay raw bytes.
        DeviceInfo2 deviceInfo2 = new DeviceInfo2();
        Hashtable<String, TlvData> tlvs = TlvParser.parse(data);

        TlvData tlvData = tlvs
                .get("FF1C".toUpperCase());

        // FF1C counts only when it is exactly one byte; any other length leaves flag1c at its
        // default.
        if (tlvData != null && tlvData.getValue() != null
                && tlvData.getValue().length == 1)
            deviceInfo2.flag1c = tlvData.getValue()[0];

        tlvData = tlvs.get("FF21".toUpperCase());

        if (null != tlvData) {
            try {
                String strSerial = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.serialNumber = strSerial;
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs.get("FF22".toUpperCase());
        if (null != tlvData) {
            try {
                String model = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.model = (model);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF26".toUpperCase());
        if (null != tlvData) {
            try {
                if (tlvData.getValue() != null) {
                    String firmFacture = new String(tlvData.getValue(), "US-ASCII");
                    deviceInfo2.manufacturer = (firmFacture);
                }

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF27".toUpperCase());
        if (null != tlvData) {
            try {
                String hardwareVersion = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.hardwareVersion = (hardwareVersion);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF28".toUpperCase());
        if (null != tlvData) {
            try {
                String firmwareVersion = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.firmwareVersion = (firmwareVersion);

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs.get("FF2A".toUpperCase());
        if (null != tlvData) {
            try {
                String bootloadVersion = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.bootVersion = (bootloadVersion);

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF53".toUpperCase());
        if (tlvData != null) {
            try {
                String DeviceId = BcdUtil.toBcdString(tlvData.getValue());
                deviceInfo2.deviceId = DeviceId;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF76".toUpperCase());

        if (tlvData != null) {
            try {
                String ProductName = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.productName = ProductName;

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF29".toUpperCase());

        if (tlvData != null) {
            try {
                String Osversion = new String(tlvData.getValue(), "US-ASCII");

                deviceInfo2.osVersion = Osversion;

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs
                .get("FF1E".toUpperCase());

        if (tlvData != null) {
            try {
                String SdkVersion = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.sdkVersion = SdkVersion;
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        tlvData = tlvs.get("FF69");
        if (tlvData != null) {
            deviceInfo2.rawInfo = tlvData.getValue();
        }

        // DF01 sets terminalCode first and DF37 then overwrites it, so DF37 wins when both tags
        // are present.
        TlvData tlvPhoneMsg = tlvs.get("DF01");
        TlvData tmsTerminalCode = null;

        if (tlvs.containsKey("DF37")) {
            tmsTerminalCode = tlvs.get("DF37");
        }

        if (tlvPhoneMsg != null) {
            deviceInfo2.terminalCode = BcdUtil.toBcdString(tlvPhoneMsg.getValue());
        }

        if (tmsTerminalCode != null) {
            deviceInfo2.terminalCode = BcdUtil.toBcdString(tmsTerminalCode.getValue());
        }

        tlvData = tlvs.get("FF6A");
        if (tlvData != null) {
            deviceInfo2.extraInfo = tlvData.getValue();
        }

        tlvData = tlvs.get("FF2F".toUpperCase());
        if (tlvData != null && tlvData.getValue() != null && tlvData.getValue().length > 0) {
            // FF2F is wrapped in CapabilityFlags only when it is non-empty; it is the same tag
            // dispatchFF2F reads for the capability session.
            deviceInfo2.capabilities = new CapabilityFlags(tlvData.getValue());
        }

        tlvData = tlvs.get("FF30".toUpperCase());
        if (tlvData != null && tlvData.getValue() != null && tlvData.getValue().length > 0) {
            // Only the first FF30 byte is kept, as signed decimal text: 0x05 gives "5" and 0x80
            // gives "-128".
            deviceInfo2.batteryStatus = String.valueOf(tlvData.getValue()[0]);
        }

        tlvData = tlvs.get("FF1F".toUpperCase());

        if (null != tlvData) {
            try {
                String hwModel = new String(tlvData.getValue(), "US-ASCII");
                deviceInfo2.hwModel = hwModel;
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        return deviceInfo2;
    }

    /**
     * 发送DOL数据指令
     *
     * @param dolType DOL类型
     * @param value   DOL数据
     * @param vl      SettingsListener
     */
    public synchronized void sendMessageCommand(DolType dolType,
                                                List<String> value, Callbacks.SettingsListener vl) {
        // Pairs with the 1097381380096L reply branch, which only calls onSuccess. The frame is fed
        // straight to onDataReceived.
        dolListener = vl;
        this.sessionStart = 1097381380096L;
        try {
            byte[] data = null;
            data = commandBuilder.buildMessageCommand(dolType, value).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param paymentInfo 支付信息
     * @param cl          ErrorTextListener
     */
    public void sendPaymentCommand(PaymentInfo paymentInfo,
                                   Callbacks.ErrorTextListener cl) {
        // Its reply is read from FF07 by the 1097532506112L branch as BCD text. The frame goes out
        // through sendData with timeout 6000.
        this.sessionStart = 1097532506112L;
        textListener6 = cl;
        byte[] data = null;
        try {
            data = commandBuilder.buildEventCommand(paymentInfo).read();
            sendData(data, 6000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送密钥更新指令
     *
     * @param key 读卡器参数
     * @param fl  FinishListener对象
     */
    public synchronized void sendKeyUpdateCommand(ReaderFlags key, Callbacks.FinishListener fl) {
        // Pairs with the 1097531982592L branch, which reports plain success. The frame is fed
        // straight to onDataReceived.
        keyUpdateListener = fl;
        this.sessionStart = 1097531982592L;
        try {
            byte[] data = null;
            data = commandBuilder.buildKeyUpdateCommand(key).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送密钥指令
     *
     * @param key 读卡器参数
     * @param rl  ReadyListener对象
     */
    public synchronized void sendKeyCommand(ReaderFlags key, Callbacks.ReadyListener rl) {
        // Despite the method's name, it stores voiceConfigListener, which session 1097531982336L
        // answers with onSuccess or onError.
        voiceConfigListener = rl;
        this.sessionStart = 1097531982336L;
        try {
            byte[] data = null;
            data = commandBuilder.buildKeyCommand(key).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送数据指令
     *
     * @param key 卡数据
     * @param rl  ResponseBytesListener对象
     */
    public synchronized void sendDataCommand(CardDataSet key, Callbacks.ResponseBytesListener rl) {
        // Pairs with the 1097532047360L branch, which passes the raw FF0E value to
        // sendDataListener.
        sendDataListener = rl;
        this.sessionStart = 1097532047360L;
        byte[] data = null;
        try {
            data = commandBuilder.buildDataCommand(key).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送状态指令
     *
     * @param key EMV卡数据
     * @param cl  CompleteListener对象
     */
    public synchronized void sendStatusCommand(EmvCardData key, Callbacks.CompleteListener cl) {
        // Stores qpbocTradeListener under 1097380921344L, which onResponse answers with plain
        // success.
        qpbocTradeListener = cl;
        this.sessionStart = 1097380921344L;
        try {
            byte[] data = null;
            data = commandBuilder.buildStatusCommand(key).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送发卡行应答数据指令
     *
     * @param iresponse 发卡行应答数据
     * @param il        StartListener
     */
    public synchronized void sendInfoCommand(IssuerResponseData iresponse, Callbacks.StartListener il) {
        // Sets pinStartListener, which from then on takes session 1097381052416L ahead of
        // pinResultListener.
        pinStartListener = il;
        this.sessionStart = 1097381052416L;
        try {
            byte[] data = null;
            data = commandBuilder.buildInfoCommand(iresponse).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送交易处理指令
     *
     * @param authData PIN认证数据
     * @param il       TransactionListener
     */
    public synchronized void sendPowerCommand(PinAuthData authData, Callbacks.TransactionListener il) {
        // Pairs with the transaction branch 1097382166528L, which maps the FF71 status and splits
        // FF56.
        transactionListener = il;
        this.sessionStart = 1097382166528L;
        try {
            byte[] data = null;
            data = commandBuilder.buildPowerCommand(authData).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送应用选择指令
     *
     * @param data 交易数据
     * @param il   SelectionListener
     */
    public synchronized void sendPrintCommand(TransactionData data, Callbacks.SelectionListener il) {
        // Stores appSelectListener for the selection branch 1097381969920L and sends with timeout
        // 60000.
        appSelectListener = il;
        this.sessionStart = 1097381969920L;
        try {
            byte[] bytes = null;
            bytes = commandBuilder.buildPrintCommand(data).read();
            sendData(bytes, 60000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 请求卡片数据
     *
     * @param cl ByteArrayListener 回调对象
     */
    public synchronized void sendReadCommand(DeviceCardData flag, Callbacks.ByteArrayListener cl) {
        // Only pbocListener is set here, so this command's reply goes to it with the raw FF07
        // value.
        pbocListener = cl;
        this.sessionStart = 1097532112896L;
        try {
            byte[] dataout = commandBuilder.buildReadCommand(flag).read();
            sendData(dataout, 90000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送发卡行认证数据指令
     *
     * @param s  发卡行认证数据
     * @param sl CryptogramListener
     */
    public synchronized void sendWriteCommand(IssuerAuthData s, Callbacks.CryptogramListener sl) {
        // Pairs with the 1097382232064L branch, which maps FF71 to a CryptogramStatus.
        cryptogramListener = sl;
        this.sessionStart = 1097382232064L;
        try {
            byte[] data = null;
            data = commandBuilder.buildWriteCommand(s).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 终端信息
     *
     * @param key 参数配置
     * @param il  TerminalInfoListener
     */
    public synchronized void sendSyncCommand(TerminalConfig2 key,
                                             Callbacks.TerminalInfoListener il) {
        // Pairs with dispatchSetupStrings, which needs FF0B, FF0C and FF0D all present.
        terminalInfoListener = il;
        this.sessionStart = 1097532178432L;

        try {
            byte[] data = null;
            data = commandBuilder.buildSyncCommand(key).read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送取消指令
     *
     * @param pl PollListener
     */
    public synchronized void sendPollCommand(Callbacks.PollListener pl) {
        // Builds the same cancel frame as cancelCardDetect, but under session 1097382297600L and
        // fed to onDataReceived, so the reply goes to pollListener.
        pollListener = pl;
        this.sessionStart = 1097382297600L;
        try {
            byte[] data = null;
            data = commandBuilder.buildCancelCommand().read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送复位报文
     *
     * @param l ResetListener
     */
    public void sendResetCommand(Callbacks.ResetListener l) {
        protocolResetListener = l;
        this.sessionStart = -255L;
        // A fixed byte sequence sent as is, outside commandBuilder; its reply goes to
        // protocolResetListener under -255L. The method is not synchronized.
        byte out[] = {(byte) 0xF6, 0x00, 0x07, 0x53, 0x44, (byte) 0xDD, 0x5A,
                (byte) 0xA5, 0x00, (byte) 0xFF, (byte) 0xCA, 0x03};
        sendData(out, 20000);
    }

    /**
     * 获取设备信息
     *
     * @param il       DeviceListener
     * @param keyindex 密钥索引
     */
    public synchronized void sendResetWithKey(Callbacks.DeviceListener il, byte keyindex) {
        deviceInfoListener = il;
        this.sessionStart = 1095216922624L;
        // Stores keyindex in the static keyIndex before building, so the value outlives this call.
        keyIndex = keyindex;
        try {
            byte[] data = null;
            data = commandBuilder.buildReset().read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 读卡指令, 带超时时间
     *
     * @param cardtype
     * @param systemDataObjects
     * @param privatedata
     * @param timeout
     * @param growListener
     */
    public synchronized void sendCardReadCommand(Callbacks.CardType2 cardtype,
                                                 String systemDataObjects, String privatedata, int timeout,
                                                 Callbacks.StringListener growListener) {
        // Prompts come through onRawData while sessionStart stays 1095233503232L, and the card
        // type comes through the FF4E branch of onResponse. The timeout goes into the frame, while
        // sendData gets a fixed 60000.
        cardDetectListener = growListener;
        this.sessionStart = 1095233503232L;
        try {
            byte[] data = commandBuilder.buildCardReadCommand(cardtype,
                    systemDataObjects, privatedata, timeout).read();
            sendData(data, 60000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送空闲指令
     *
     * @param s EventListener
     */
    public synchronized void sendIdleCommand(Callbacks.EventListener s) {
        // Stores searchCardListener under 1097380986880L, which onResponse answers with plain
        // success.
        searchCardListener = s;
        this.sessionStart = 1097380986880L;
        try {
            byte[] data = commandBuilder.buildIdleCommand().read();
            onDataReceived(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送带地址的指令
     *
     * @param s PackageListener
     */
    public synchronized void sendAddressedCommand(Byte cmdId, byte[] data, Callbacks.PackageListener s) {
        // Its reply needs a body before packageListener hears onSuccess.
        packageListener = s;
        this.sessionStart = 1097532043008L;
        try {
            byte[] bytes = commandBuilder.buildAddressedCommand(cmdId, data).read();
            onDataReceived(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送TLV批量数据指令
     *
     * @param s PinListener
     */
    public synchronized void sendBatchCommand(List<TlvData> tlvData, Callbacks.PinListener s) {
        // Pairs with the PinConfig branch 1097382100992L, which needs FF71 and FF03 in the reply.
        pinConfigListener = s;
        this.sessionStart = 1097382100992L;
        try {
            byte[] bytes = commandBuilder.buildBatchCommand(tlvData).read();
            onDataReceived(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 处理FF2F TAG(设备能力)
     *
     * @param data 二进制数据
     */
    private void dispatchFF2F(byte[] data) {


        // Runs only when capabilityListener is set; a body without FF2F reports 19 through the
        // capability error branch.
        if (null != capabilityListener) {
            TlvData tlvData = TlvParser.parse(data).get(
                    "FF2F".toUpperCase());

            if (tlvData == null) {
                handleError(19);
            } else {
                CapabilityFlags capabilities = new CapabilityFlags(tlvData.getValue());
                capabilityListener.onResult(capabilities);
            }
        }
    }


    /**
     * 处理FF5E TAG
     *
     * @param data 二进制TLV数据
     */
    private void dispatchFF5E(byte[] data) {

        // Runs only when qpbocSearchListener is set. A missing FF5E reports 19; otherwise the raw
        // value is passed on.
        if (null != qpbocSearchListener) {
            TlvData tlvData = TlvParser.parse(data).get(
                    "FF5E".toUpperCase());

            if (tlvData == null) {
                handleError(19);
            } else {
                qpbocSearchListener.onResult(tlvData.getValue());
            }
        }
    }

    /**
     * 处理FF0B、FF0C、FF0D三个字符串
     *
     * @param data 二进制TLV数据
     */
    private void dispatchSetupStrings(byte[] data) {

        // FF0B, FF0C and FF0D must all be present. The first missing one reports 19 and returns
        // before the listener, so it never receives partial strings. Values are read as US-ASCII.
        if (null != terminalInfoListener) {
            Hashtable<String, TlvData> tlvs;
            tlvs = TlvParser.parse(data);

            try {
                String appName = "";
                String model = "";
                String vendorName = "";

                TlvData tlvData = tlvs.get("FF0B".toUpperCase());
                if (tlvData == null) {
                    handleError(19);
                    return;
                }
                appName = new String(tlvData.getValue(), "US-ASCII");

                tlvData = tlvs.get("FF0C".toUpperCase());
                if (tlvData == null) {
                    handleError(19);
                    return;
                }
                model = new String(tlvData.getValue(), "US-ASCII");

                tlvData = tlvs.get("FF0D".toUpperCase());
                if (tlvData == null) {
                    handleError(19);
                    return;
                }
                vendorName = new String(tlvData.getValue(), "US-ASCII");

                terminalInfoListener.onResult(appName, model, vendorName);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                handleError(19);
            }
        }
    }

    /**
     * 处理磁道数据
     *
     * @param data
     */
    private void dispatchCardInfo(byte[] data) {

        // Track tags FF23, FF24 and FF25 become hex text and 5F24 US-ASCII. DF01, when present,
        // replaces track1 with BCD text, and FF08, when present, replaces track2 and sets track3
        // to "".
        if (null != trackListener || null != trackDataListener) {
            Hashtable<String, TlvData> tlvs = TlvParser.parse(data);
            String expiryDate;
            String track1;
            String track2;
            String track3;
            String extraInfo;

            try {
                TlvData tlvData = tlvs.get("5F24".toUpperCase());
                if (tlvData != null) {
                    expiryDate = new String(tlvData.getValue(), "US-ASCII");
                } else {
                    expiryDate = null;
                }

                tlvData = tlvs.get("FF23".toUpperCase());
                if (tlvData != null) {
                    track1 = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                } else {
                    track1 = null;
                }

                tlvData = tlvs.get("FF24".toUpperCase());
                if (tlvData != null) {
                    track2 = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                } else {
                    track2 = null;
                }

                tlvData = tlvs.get("FF25".toUpperCase());
                if (tlvData != null) {
                    track3 = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                } else {
                    track3 = null;
                }

                tlvData = tlvs.get("DF01");
                if (tlvData != null) {
                    track1 = BcdUtil.toBcdString(tlvData.getValue());
                }

                tlvData = tlvs.get("FF08".toUpperCase());
                if (tlvData != null) {
                    track2 = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                    track3 = "";
                }

                tlvData = tlvs.get("FF40".toUpperCase());
                extraInfo = tlvData != null ? HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length) : null;

                // At least one of track2 and track3 must be set, or the reply is reported as 19
                // and no listener is called.
                if (null == track2 && null == track3) {
                    handleError(19);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                handleError(19);
                return;
            }

            // trackDataListener takes precedence. Its DeviceInfo3 carries expiry as model, track1
            // as name, track2 as version, track3 as serial number and FF40 hex as manufacturer.
            if (null != trackDataListener) {
                DeviceInfo3 info = new DeviceInfo3();
                info.setModel(expiryDate);
                info.setName(track1);
                info.setVersion(track2);
                info.setSerialNumber(track3);
                info.setManufacturer(extraInfo);
                trackDataListener.onResult(info);
            } else {
                trackListener.onResult(track1, track2, track3, expiryDate);
            }
        }
    }

    /**
     * 处理FF0F TAG, 返回十六进制字符串
     *
     * @param data
     */
    private void dispatchFF0F(byte[] data) {

        // Runs only when masterKeyCheckListener is set, and gives it the FF0F value as hex text.
        if (null != masterKeyCheckListener) {
            TlvData tlvData = TlvParser.parse(data).get(
                    "FF0F".toUpperCase());
            if (tlvData == null) {
                handleError(19);
            } else {
                String setMasterKey_final = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                masterKeyCheckListener.onResult(setMasterKey_final);
            }
        }
    }

    /**
     * 处理FF03 TAG, 返回ASCII字符串
     *
     * @param data
     */
    private void dispatchFF03(byte[] data) {

        // Runs only when aidListener is set. FF03 is read as US-ASCII, and a missing tag or a
        // charset failure reports 19.
        if (null != aidListener) {
            try {
                TlvData tlvData = TlvParser.parse(data).get(
                        "FF03".toUpperCase());
                if (tlvData == null) {
                    handleError(19);
                } else {
                    String setMasterKey_final = new String(tlvData.getValue(), "US-ASCII");
                    aidListener.onResult(setMasterKey_final);
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                handleError(19);
            }
        }
    }

    /**
     * 处理FF35 TAG, 返回十六进制字符串
     *
     * @param data 二进制TLV数据
     */
    private void dispatchFF35(byte[] data) {
        // Runs without a listener check. An empty FF35 value gives "" directly; otherwise the
        // value is rendered as hex.
        TlvData tlvData = TlvParser.parse(data).get("FF35".toUpperCase());

        if (tlvData == null) {
            handleError(19);
        } else {
            if (tlvData.getValue().length == 0) {
                textListener4.onResult("");
            } else {
                String tlvValue = HexUtil.toHexString(tlvData.getValue(), tlvData.getValue().length);
                textListener4.onResult(tlvValue);
            }
        }
    }

    /**
     * Factory for the commandBuilder field initializer. Because that initializer runs during
     * construction, an override in a subclass runs before the subclass's own fields are set.
     */
    public CommandBuilder createCommandBuilder() {
        return new CommandBuilder();
    }
}
