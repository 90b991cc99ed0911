/*
 * Wraps one shared BasicReader behind a singleton and turns app-level requests into reader
 * commands, often with fixed parameters. Most methods forward a single command and pass the
 * listener straight through. generateAc and processOnlineTrade instead chain commands, each sent
 * from the previous step's success callback: a data object list of EMV tags is set first, then
 * either issuer data is written or the transaction, PIN entry and PIN submission run in turn.
 * Status codes from those steps go to the caller's callback. The reader held in terminal is the
 * shared state behind every call.
 */
package com.landicorp.pay.trade;

import android.content.Context;

import com.landicorp.basereader.BasicReader;
import com.landicorp.basereader.Callbacks;
import com.landicorp.device.command.CardDataSet;
import com.landicorp.device.command.CryptogramResponse;
import com.landicorp.device.command.DeviceCardData;
import com.landicorp.device.command.DeviceInfo2;
import com.landicorp.device.command.DolType;
import com.landicorp.device.command.EmvCardData;
import com.landicorp.device.command.IssuerAuthData;
import com.landicorp.device.command.IssuerResponseData;
import com.landicorp.device.command.PaymentInfo;
import com.landicorp.device.command.PinAuthData;
import com.landicorp.device.command.PinConfig;
import com.landicorp.device.command.ReaderFlags;
import com.landicorp.device.command.SelectionResult;
import com.landicorp.device.command.TerminalConfig;
import com.landicorp.device.command.TerminalConfig2;
import com.landicorp.device.reader.command.TradeInfo;
import com.landicorp.device.command.TransactionData;
import com.landicorp.device.command.TransactionResponse;
import com.landicorp.device.util.HexUtil;
import com.landicorp.device.util.TlvData;
import com.landicorp.device.util.TlvParser;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.pay.emv.trade.builder.RequestBuilder;
import com.landicorp.pay.trade.model.AuthResult;
import com.landicorp.pay.trade.model.CardData;
import com.landicorp.pay.trade.model.OnlineAuthResult;
import com.landicorp.pay.trade.model.TradeParams;
import com.landicorp.pay.trade.model.TransactionInfo2;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.robert.comm.api.link.LinkType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 读卡器控制台，所有的读卡器操作都需要通过此类的实例。
 */
public class PaymentManager {
    /**
     * Kept from the first getInstance call; the reader is initialised with it in the constructor.
     */
    private Context context;
    /**
     * The one shared manager, set and read only inside the synchronized getInstance.
     */
    private static PaymentManager instance;
    /**
     * Reader obtained from BasicReader.getInstance(); every public method other than getInstance
     * works through it.
     */
    protected BasicReader terminal;
    /**
     * Mode byte that startPolling passes to the reset-with-key call; sendCommand passes its own
     * literal 0 for the same argument.
     */
    private final byte mode = 0;

    /**
     * The reader is initialised with context here, before any command can be sent; an exception
     * thrown here is caught by getInstance.
     */
    private PaymentManager(Context context) {
        this.context = context;
        terminal = BasicReader.getInstance();
        terminal.init(context);
    }

    /**
     * Returns the existing manager whatever context is passed, so only the first successful call's
     * context reaches the reader. If construction throws, null is returned and instance stays
     * null, so callers must check for null and a later call tries again.
     */
    public static synchronized PaymentManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        try {
            instance = new PaymentManager(context);
        } catch (Exception e) {
            instance = null;
        }
        return instance;
    }

    /**
     * Only calls the reader's stopSearch.
     */
    public void cancelTransaction() {
        terminal.stopSearch();
    }

    /**
     * 发送命令。type为1时读取设备信息，其余类型直接下发给读卡器。
     */
    public void sendCommand(int type, Callbacks.CommandListener listener,
                            int cardcheckTime) {
        // Type 1 resets the reader with mode 0 and passes just the battery level from the returned
        // device info to listener.onResult; status codes from that reset are not passed on to
        // listener. Any other type, including 0 or negative values, goes unchanged to
        // sendCommandWithId together with cardcheckTime.
        if (type == 1) {
            terminal.sendResetWithKey(new Callbacks.DeviceInfoListener() {
                @Override
                public void onDeviceInfo(DeviceInfo2 deviceInfo) {
                    listener.onResult(deviceInfo.batteryLevel);
                }

                @Override
                public void onStatus(int code, String msg) {
                }
            }, (byte) 0);
        } else {
            terminal.sendCommandWithId(type, listener, cardcheckTime);
        }
    }

    /**
     * 发送交易数据,支持批次号或者操作员信息两种情况。
     *
     * @param type       : 0，1;0代表批次号 1：操作员信息
     * @param data       ：设置批次号或者操作员信息
     */
    public void sendData(int type, String data, Callbacks.TradeInfoListener s,
                         int cardcheck) {
        // A type other than 0 or 1 still sends an empty TradeInfo. Exceptions thrown while
        // building or sending are caught and dropped, so s gets no status for them.
        try {
            TradeInfo info = new TradeInfo();
            if (type == 0) {
                info.setBatchNumber(data);
            } else if (type == 1) {
                info.setOperatorId(data);
            }
            terminal.sendCardInfoCommand(info, s, cardcheck);
        } catch (Exception e) {
        }
    }

    /**
     * Starts PIN entry for tradeParams' card number and amount (in fen).
     */
    public void sendAuthRequest(TradeParams tradeParams, Callbacks.PinInputListener listener) {
        DeviceCardData requestData = new DeviceCardData();
        // The whole amount goes as twelve BCD digits, with a 60-second timeout, as processOnlineTrade
        // sends them.
        requestData = RequestBuilder.buildPinInput(
                (byte) 1,
                (byte) 0,
                (byte) 60,
                HexUtil.toHexBytes(String.format("%012d", tradeParams.getAmount())),
                tradeParams.getPan());
        // Example: an amount of 1234 fen is formatted as 000000001234 before hex conversion. The
        // padding holds only for a non-negative amount of at most twelve digits, since %012d puts
        // a minus sign in front of negatives and does not shorten longer values. The PIN entry
        // result goes to listener.
        terminal.sendReadCommand(requestData, listener);
    }


    /**
     * Sets the response DOL, then sends issuer authentication data built from card's ICC data.
     * callback may be null. A failure while setting the DOL is passed on to callback's onStatus.
     */
    public void generateAc(final CardData card, final AuthResultCallback callback) {
        // Filled in onDolSet from the ICC data's tags 91, 71 and 72, then written to the reader.
        final IssuerAuthData issuerAuthData = new IssuerAuthData();
        // Holds only the two fields used later, so card must be non-null. The setters store the
        // arrays by reference, so changing them before onDolSet runs changes what is parsed.
        final CardData cardData = new CardData();
        cardData.setArqc(card.getArqc());
        cardData.setIccData(card.getIccData());
        // Response DOL: the tags the reader is asked to return. The first twenty are the same
        // tags, in the same order, as the online DOL in processOnlineTrade.
        List<String> tagStrings = new ArrayList<String>();
        tagStrings.add("9F26");// ARQC
        tagStrings.add("9F27");// CID
        tagStrings.add("9F10");// Issuer Application Data
        tagStrings.add("9F37");// UNPredictableData
        tagStrings.add("9F36");// ATC
        tagStrings.add("95");// TVR
        tagStrings.add("9A");// Date
        tagStrings.add("9C");// Type
        tagStrings.add("9F02");// AuthAmount
        tagStrings.add("5F2A");// Currency Code
        tagStrings.add("82");// AIP
        tagStrings.add("9F1A");// Terminal Country Code
        tagStrings.add("9F03");// Other need amount
        tagStrings.add("9F33");// Terminal capacity
        tagStrings.add("9F34");// CVM Result
        tagStrings.add("9F35");// Terminal Type
        tagStrings.add("9F1E");// IFD Serial Number
        tagStrings.add("84");// DF Name
        tagStrings.add("9F09");// Version Number (Terminal)
        tagStrings.add("9F41");// Transaction Counter
        // 4F, 9B (Transaction Status Information), 50 (Application Label) and 5F34 (PAN Sequence
        // Number) are the four tags this list adds over the online DOL.
        tagStrings.add("4F");// AID
        tagStrings.add("9B");
        tagStrings.add("50");
        tagStrings.add("5F34");
        // Nothing else is sent until the reader confirms the DOL in onDolSet.
        terminal.sendMessageCommand(DolType.RESPONSE_DOL, tagStrings, new Callbacks.DolListener() {
            @Override
            public void onDolSet() {
                // The ICC data is parsed once. Tags 91, 71 and 72 are looked up in the result, and
                // any tag that is absent is left unset, except that a missing 91 falls back to the
                // ARQC below.
                Hashtable<String, TlvData> tlvMap = TlvParser.parse(cardData.getIccData());
                TlvData tlvData = tlvMap.get("91");
                if (tlvData != null) {
                    byte[] issuerAuth = tlvData.getValue();
                    issuerAuthData.setIssuerAuthData(issuerAuth);
                    // 授权响应码取91标签值的最后两个字节
                    byte[] responseCode = new byte[2];
                    // Example: a ten-byte tag 91 value gives bytes 8 and 9 as the response code. A
                    // value shorter than two bytes makes the start index negative, and arraycopy
                    // then throws inside onDolSet.
                    System.arraycopy(issuerAuth, issuerAuth.length - 2, responseCode, 0, 2);
                    issuerAuthData.setAuthResponseCode(responseCode);
                } else {
                    // Without tag 91 no issuer authentication data is set, and the ARQC bytes, at
                    // whatever length they have, are used as the response code.
                    issuerAuthData.setAuthResponseCode(cardData.getArqc());
                }
                TlvData tlvData2 = tlvMap.get("71");
                if (tlvData2 != null) {
                    byte[] inputIssuerScript1 = tlvData2.getValue();
                    issuerAuthData.setIssuerScript1(inputIssuerScript1);
                }
                TlvData tlvData3 = tlvMap.get("72");
                if (tlvData3 != null) {
                    byte[] inputIssuerScript2 = tlvData3.getValue();
                    issuerAuthData.setIssuerScript2(inputIssuerScript2);
                }
                // The cryptogram from the reader's reply becomes the AuthResult's issuer data,
                // which is the only field the result carries.
                terminal.sendWriteCommand(issuerAuthData, new Callbacks.IssuerAuthListener() {
                    @Override
                    public void onIssuerAuthResult(CryptogramResponse response) {
                        AuthResult authResult = new AuthResult();
                        authResult.setIssuerData(response.getCryptogram());
                        if (callback != null)
                            callback.onResult(authResult);
                    }

                    @Override
                    public void onStatus(int code, String msg) {
                        if (callback != null)
                            callback.onStatus(code, msg);
                    }
                });

            }

            @Override
            public void onStatus(int code, String msg) {
                if (callback != null)
                    callback.onStatus(code, msg);
            }
        });
    }


    /**
     * Runs an online transaction as a chain of reader commands. It sets the online DOL, starts the
     * transaction with the values copied below and, on the reader's PIN request, tells
     * authCallbacks, collects the PIN and submits it. Neither callback is null-checked, so both
     * must be non-null. Status codes from each step go to onlineCallback, except 0x8E03 during PIN
     * entry.
     */
    public void processOnlineTrade(TransactionInfo2 transactionInfo, final Callbacks.PinRequestListener authCallbacks, final OnlineResultCallback onlineCallback) {
        final TransactionData transactionData = new TransactionData();
        transactionData.setAmount(transactionInfo.getAmount());
        transactionData.setDate(transactionInfo.getDate());
        transactionData.setFlagTwo(transactionInfo.isFlagTwo());
        transactionData.setFlagThree(transactionInfo.isFlagThree());
        transactionData.setFlagOne(transactionInfo.isFlagOne());
        // Flag49 is optional; when it is null, the TransactionData keeps its default.
        if (transactionInfo.getFlag49() != null) {
            transactionData.setFlag49(transactionInfo.getFlag49().booleanValue());
        }
        transactionData.setOtherAmount(transactionInfo.getOtherAmount());
        transactionData.setTime(transactionInfo.getTime());
        // getTransactionType must be non-null, because it is unboxed with byteValue.
        transactionData.setTransactionType(transactionInfo.getTransactionType().byteValue());

        // Online DOL sent to the reader; generateAc uses the same twenty tags plus four more.
        List<String> tagStrings = new ArrayList<String>();
        tagStrings.add("9F26");// ARQC
        tagStrings.add("9F27");// CID
        tagStrings.add("9F10");// Issuer Application Data
        tagStrings.add("9F37");// UNPredictableData
        tagStrings.add("9F36");// ATC
        tagStrings.add("95");// TVR
        tagStrings.add("9A");// Date
        tagStrings.add("9C");// Type
        tagStrings.add("9F02");// AuthAmount
        tagStrings.add("5F2A");// Currency Code
        tagStrings.add("82");// AIP
        tagStrings.add("9F1A");// Terminal Country Code
        tagStrings.add("9F03");// Other need amount
        tagStrings.add("9F33");// Terminal capacity
        tagStrings.add("9F34");// CVM Result
        tagStrings.add("9F35");// Terminal Type
        tagStrings.add("9F1E");// IFD Serial Number
        tagStrings.add("84");// DF Name
        tagStrings.add("9F09");// Version Number (Terminal)
        tagStrings.add("9F41");// Transaction Counter

        terminal.sendMessageCommand(DolType.ONLINE_DOL, tagStrings, new Callbacks.DolListener() {
            @Override
            public void onStatus(int code, String msg) {
                onlineCallback.onStatus(code, msg);
            }

            @Override
            public void onDolSet() {
                // The transaction starts only after the reader confirms the DOL.
                terminal.sendPrintCommand(transactionData, new Callbacks.EmvProcessListener() {
                    @Override
                    public void onStatus(int code, String msg) {
                        onlineCallback.onStatus(code, msg);
                    }

                    @Override
                    public void onTransactionStarted(SelectionResult result) {
                        // Passes null as the first argument; the next step waits for the reader's
                        // PIN request.
                        terminal.sendBatchCommand(null, new Callbacks.PinRequestListener() {
                            @Override
                            public void onPinRequest(PinConfig pinConfig) {

                                // The caller is told first, and PIN entry then starts at once
                                // without waiting on the caller.
                                authCallbacks.onPinRequest(pinConfig);
                                final DeviceCardData c = new DeviceCardData();
                                // Same PIN entry settings as sendAuthRequest, but the amount is
                                // the TransactionData's amount string converted as is, and the PIN
                                // config's primary text takes the place of the card number.
                                DeviceCardData requestData = RequestBuilder.buildPinInput(
                                        (byte) 1,
                                        (byte) 0,
                                        (byte) 60,
                                        HexUtil.toHexBytes(transactionData.getAmount()),
                                        pinConfig.getPrimaryText());
                                terminal.sendReadCommand(requestData, new Callbacks.PinInputListener() {

                                    @Override
                                    public void onPinInput(byte[] data) {
                                        // Reports a completed online PIN. The PIN bytes are not
                                        // put in this object; they go back to the caller as the
                                        // result's cryptogram.
                                        PinAuthData pinAuthData = new PinAuthData();
                                        pinAuthData
                                                .setResult(com.landicorp.device.command.AuthResult.COMPLETE);
                                        pinAuthData
                                                .setPinType(PinConfig.PinMode.ONLINE_PIN_AUTH);
                                        terminal.sendPowerCommand(pinAuthData,
                                                new Callbacks.PinSubmitListener() {
                                                    @Override
                                                    public void onStatus(int code, String msg) {
                                                        onlineCallback.onStatus(code, msg);
                                                    }

                                                    @Override
                                                    public void onPinSubmitted(TransactionResponse response) {
                                                        OnlineAuthResult authResult = new OnlineAuthResult();
                                                        // cryptogram carries the PIN entry bytes from
                                                        // onPinInput, and iccData carries the cryptogram
                                                        // from the reader's submission reply.
                                                        authResult.setCryptogram(data);
                                                        authResult.setIccData(response.getCryptogram());
                                                        onlineCallback.onOnlineResult(authResult);
                                                    }
                                                });
                                    }
                                    @Override
                                    public void onStatus(int code, String msg) {
                                        // 该错误码下仍继续提交联机PIN结果
                                        if (code == 0x8E03) {
                                            // This path makes the same submission, but there are
                                            // no PIN bytes here, so the result's cryptogram stays
                                            // null and callers must allow for that.
                                            PinAuthData pinAuthData = new PinAuthData();
                                            pinAuthData
                                                    .setResult(com.landicorp.device.command.AuthResult.COMPLETE);
                                            pinAuthData
                                                    .setPinType(PinConfig.PinMode.ONLINE_PIN_AUTH);
                                            terminal.sendPowerCommand(pinAuthData,
                                                    new Callbacks.PinSubmitListener() {
                                                        @Override
                                                        public void onStatus(int code, String msg) {
                                                            onlineCallback.onStatus(code, msg);
                                                        }

                                                        @Override
                                                        public void onPinSubmitted(TransactionResponse response) {
                                                            OnlineAuthResult authResult = new OnlineAuthResult();
                                                            authResult.setIccData(response.getCryptogram());
                                                            onlineCallback.onOnlineResult(authResult);
                                                        }
                                                    });
                                        } else {
                                            // Any other PIN entry status goes to onlineCallback,
                                            // and nothing is submitted.
                                            onlineCallback.onStatus(code, msg);
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onStatus(int code, String msg) {
                                onlineCallback.onStatus(code, msg);
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * callback must be non-null, since both outcomes are forwarded to it without a check.
     */
    public void initCard(final CompletionCallback callback) {
        terminal.sendPollCommand(new Callbacks.InitListener() {

            @Override
            public void onStatus(int code, String msg) {
                callback.onStatus(code, msg);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    public void execute(PaymentInfo paymentInfo, Callbacks.PaymentListener listener) {
        terminal.sendPaymentCommand(paymentInfo, listener);
    }

    public void detectCard(Callbacks.ResetListener listener) {
        terminal.sendResetCommand(listener);
    }

    /**
     * Same reset-with-key command as sendCommand type 1, but here listener receives the full
     * device info and the status codes.
     */
    public void startPolling(Callbacks.DeviceInfoListener listener) {
        terminal.sendResetWithKey(listener, mode);
    }

    /**
     * Sends three fixed flag bytes and takes no input from the caller.
     */
    public void setConfig(Callbacks.AidConfigListener listener) {
        TerminalConfig config = new TerminalConfig();
        config.setFlag1c(Byte.valueOf((byte) 1));
        config.setFlag1a(Byte.valueOf((byte) 0));
        config.setFlag45(Byte.valueOf((byte) 1));
        terminal.sendAidCommand(config, listener);
    }

    /**
     * Sends three fixed tag values and takes no input from the caller; the reply goes to listener.
     */
    public void setTerminalConfig(Callbacks.TerminalConfigListener listener) {
        TerminalConfig2 config = new TerminalConfig2();
        config.setTagFF1B(Byte.valueOf((byte) 1));
        config.setTagFF06((byte) 0x60);
        config.setTagFF44(Byte.valueOf((byte) 1));
        terminal.sendSyncCommand(config, listener);
    }

    public void startTransaction(Callbacks.CardType2 cardType, String time,
                                 int cardDetectTime,
                                 Callbacks.StringListener s) {
        // Adds a fixed label text to the caller's card type, time and detection time.
        terminal.sendCardReadCommand(cardType, time, "交易", cardDetectTime,
                s);
    }

    public void cancelDetect(Callbacks.CancelListener listener) {
        terminal.cancelCardDetect(listener);
    }

    public void startCardDetect(Callbacks.CardDetectListener listener) {
        // Sends the reader's generic command with the fixed byte 2 and listener.
        terminal.sendCommand((byte) 2, listener);
    }

    public void setListener(Callbacks.VoidListener listener) {
        // Calls the reader's closeDeviceWithListener with listener; nothing is stored on this
        // manager.
        terminal.closeDeviceWithListener(listener);
    }

    public void connect(DeviceInfo info, Callbacks.ActionPair actionPair) {
        terminal.openDevice(info, actionPair);
    }

    public void configureDevice(LinkType networkType, boolean onlyOne,
                                boolean cardDetect, long time) {
        // LinkType is mapped to CommunicationManager.DeviceType by constant name, so each LinkType
        // passed here needs a DeviceType of the same name, or valueOf throws
        // IllegalArgumentException.
        terminal.searchDevices(CommunicationManager.DeviceType.valueOf(networkType.name()), onlyOne, cardDetect, time);
    }

    /**
     * The three sendApdu overloads differ only in listener type, which picks the reader call, so a
     * literal null listener would be ambiguous and not compile. This overload and the
     * ApduResultListener one wrap statusByte and payload in ReaderFlags with mode byte 0.
     */
    public void sendApdu(Byte statusByte, byte[] payload,
                         final Callbacks.ApduListener listener) {
        ReaderFlags flags = new ReaderFlags();
        flags.setStatusByte(statusByte);
        flags.setPayload(payload);
        flags.setModeByte((byte) 0);
        terminal.sendKeyCommand(flags, listener);
    }

    public void sendApdu(Byte statusByte, byte[] payload,
                         Callbacks.RawApduListener listener) {
        // Sends statusByte and payload without wrapping them in ReaderFlags.
        terminal.sendAddressedCommand(statusByte, payload, listener);
    }

    public void sendApdu(Byte statusByte, byte[] payload,
                         Callbacks.ApduResultListener listener) {
        ReaderFlags flags = new ReaderFlags();
        flags.setStatusByte(statusByte);
        flags.setPayload(payload);
        flags.setModeByte((byte) 0);
        // Uses the same flags as the ApduListener overload, but sends them as a key update
        // command.
        terminal.sendKeyUpdateCommand(flags, listener);
    }

    public void download(String filePath, DownloadCallback callback) {
        terminal.downloadFile(filePath, callback);
    }

    public void sendFramed(byte[] byteMac, Callbacks.CompleteListener listener) {
        // Both sendFramed overloads pass the same four-byte first argument, and the listener type
        // decides which one runs. This one wraps byteMac as EMV card data for the status command.
        EmvCardData requestData = RequestBuilder.buildEmvCardData(
                new byte[]{0x00, 0x00, 0x00, 0x00}, byteMac);

        terminal.sendStatusCommand(requestData, listener);

    }

    public void sendFramed(byte[] code, Callbacks.StartListener listener1) {
        IssuerResponseData data = new IssuerResponseData();
        // code is wrapped as issuer response data for the info command.
        data = RequestBuilder.buildIssuerResponse(new byte[]{0x00, 0x00, 0x00, 0x00}, code);
        terminal.sendInfoCommand(data, listener1);
    }

    public void sendRequest(byte[] time, Callbacks.CardDataListener listener1) {
        // time is stored in data10; both flag bytes are fixed.
        CardDataSet ccdcs = new CardDataSet();
        ccdcs.setFlag43((byte) 0);
        ccdcs.setData10(time);
        ccdcs.setFlag1c((byte) 0x01);
        terminal.sendDataCommand(ccdcs, listener1);
    }

    public boolean isReady() {
        // Reports the shared reader's connection state; no state of this manager is involved.
        return terminal.isConnected();
    }

    public void close() {
        // Cancels the reader's current exchange. The singleton and its reader stay in place, so
        // later calls reuse them.
        terminal.cancelExchange();
    }
}
