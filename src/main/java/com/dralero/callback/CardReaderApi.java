/*
 * Wraps a card reader behind one shared instance: most public operations run their device command
 * on a new background thread through the shared KeyCommandClient, then report back by posting a
 * Message whose what code picks the PosCallback method to call in callbackHandler. Exceptions on
 * those threads go to sendError, which turns the exception type into an error code and posts
 * message 0. Bluetooth discovery, connection, state and stop calls go straight to the shared
 * BluetoothController, and sendCommand runs on the caller's thread. Firmware upgrade keeps its
 * progress in instance fields and loops processStep, handleResponse and sendNextBlock until the
 * device confirms the final step or a failure sets aborted. getInstance must be called before the
 * Bluetooth methods, since it sets the context and controller they use.
 */
package com.dralero.callback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralero.command.CommandTransmitter;
import com.dralero.command.KeyCommandClient;
import com.dralero.command.VersionInfo;
import com.dralero.exception.PosException;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringCodec;
import com.dralero.mpos.util.TlvUtil;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton with a private constructor, so every caller shares the same upgrade state, Bluetooth
 * controller and device client.
 */
public class CardReaderApi {
    /**
     * Created eagerly when the class loads, so the constructor creates cardSdk at that moment,
     * before getInstance is ever called.
     */
    private static CardReaderApi instance = new CardReaderApi();
    /**
     * Replaced by every getInstance call; only startDiscovery and connect read it.
     */
    private static Context context;
    /**
     * One client shared by every worker thread; each operation below issues its commands through
     * it.
     */
    private static KeyCommandClient cardSdk;
    /**
     * Stays null until the first getInstance call; stop, startDiscovery, connect, getState and
     * cancelDiscovery all dereference it.
     */
    private static BluetoothController bluetooth;
    /**
     * Number of firmware bytes sent per step-1 command; the last block may be shorter.
     */
    private int blockSize = 1000;
    /**
     * Highest percentage already reported during the current upgrade, so a progress message is
     * posted only when the value rises.
     */
    private int lastProgress = 0;
    /**
     * Set when a step gets no response or a non-"00" status; it stops the upgrade loop in
     * updateFirmware.
     */
    private boolean aborted = false;
    /**
     * True while an upgrade loop runs; updateFirmware ignores new requests while it is set.
     */
    private boolean running = false;
    /**
     * Byte count the device reports as received; it is also the offset of the next block
     * sendNextBlock cuts from the image.
     */
    private int sentBytes;
    /**
     * Upgrade phase: 0 sends the start command, 1 sends data blocks, 2 sends the end command; 3
     * means the end command was acknowledged.
     */
    private int step;


    /**
     * Built with no Looper argument inside a static initializer, so it binds to the Looper of the
     * thread that first loads this class, and callbacks run there rather than on the worker
     * threads.
     */
    private static Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The callback travels in msg.obj, set by sendMessage or sendError, so each request's
            // result reaches the callback passed with that request.
            PosCallback callback = (PosCallback) msg.obj;
            // Message.getData creates an empty Bundle when none was set, so messages sent with a
            // null Bundle still dispatch, and missing keys read as 0, false or null.
            Bundle data = msg.getData();

            // The what code selects the callback method; codes with no case here are dropped
            // silently.
            switch (msg.what) {
                case 0:
                    // Only sendError posts code 0.
                    callback.onError(data.getInt("errCode"), data.getString("errMsg"));
                    break;
                case 1:
                    callback.onCardEvent(data.getInt("resEvent"));
                    break;
                case 2:
                    // Posted by startTransaction with the track fields as hex strings.
                    callback.onTrackDataRead(data.getString("pan"), data.getString("expire"), data.getString("one"), data.getString("two"), data.getString("three"));
                    break;
                case 3:
                    // Posted by the upgrade code; "pro" is a percentage and "suc" is false when a
                    // step failed.
                    callback.onUpdateProgress(data.getInt("pro"), data.getBoolean("suc"));
                    break;
                case 4:
                    callback.onPinEvent(data.getInt("resEvent"));
                    break;
                case 5:
                    callback.onPinBlock(data.getInt("pinLen"), data.getByteArray("pinBlock"));
                    break;
                case 6:
                    // readEmvData posts code 6 and code 25 with the same Bundle; this case ignores
                    // the "execute" entry that case 25 passes on.
                    callback.onEmvDataRead(data.getByteArray("result"), data.getString("pan"), data.getString("two"), data.getString("expire"), data.getBoolean("isFallback"));
                    break;
                case 7:
                    callback.onEmvDataWritten(data.getByteArray("result"));
                    break;
                case 8:
                    callback.onVersion((VersionInfo) data.getSerializable("version"));
                    break;
                case 9:
                    callback.onMasterKeyLoaded();
                    break;
                case 10:
                    callback.onMacComputed();
                    break;
                case 11:
                    callback.onDataCalculated(data.getByteArray("result"));
                    break;
                case 12:
                    callback.onTime(data.getString("time"));
                    break;
                case 13:
                    callback.onCommandDone();
                    break;
                case 14:
                    callback.onSdkReset();
                    break;
                case 15:
                    callback.onWorkKeySet();
                    break;
                case 16:
                    callback.onWorkKeyLoaded();
                    break;
                case 17:
                    callback.onDeviceReset();
                    break;
                case 18:
                    callback.onTextSent();
                    break;
                case 19:
                    callback.onDeviceInfo(data.getString("data"));
                    break;
                case 20:
                    callback.onCompleted();
                    break;
                case 21:
                    callback.onDataReceived(data.getString("data"));
                    break;
                case 22:
                    // Repackages the two Bundle entries into a map keyed "exist" and "cv" before
                    // handing it to the callback.
                    Map<String, Object> hasTagEmv = new HashMap<>();
                    hasTagEmv.put("exist", data.getBoolean("exist"));
                    hasTagEmv.put("cv", data.getByteArray("cv"));
                    callback.onEmvTagChecked(hasTagEmv);
                    break;
                case 23:
                    callback.onDataWritten();
                    break;
                case 24:
                    callback.onResultText(data.getString("result"));
                    break;
                case 25:
                    callback.onEmvResult(data.getByteArray("result"), data.getString("pan"), data.getString("two"), data.getString("expire"),data.getString("execute"));
                    break;
            }
        }
    };

    /**
     * Posts asynchronously to callbackHandler; data may be null because the handler reads through
     * getData.
     */
    private void sendMessage(int state, Bundle data, PosCallback callback) {
        Message msg = Message.obtain();
        msg.what = state;
        msg.obj = callback;
        msg.setData(data);
        callbackHandler.sendMessage(msg);
    }

    /**
     * Maps the exception to a code and message by exact class equality, so a subclass of any
     * listed type falls through to code 36.
     */
    private void sendError(Exception error, PosCallback callback) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = callback;

        Bundle data = new Bundle();
        // Null-pointer and index-out-of-range failures share code 33; only the message tells them
        // apart.
        if (error.getClass().equals(NullPointerException.class)) {
            data.putInt("errCode", 33);
            data.putString("errMsg", "空指针异常");
        } else if (error.getClass().equals(ArrayIndexOutOfBoundsException.class)) {
            data.putInt("errCode", 33);
            data.putString("errMsg", "数组越界异常");
        } else if (error.getClass().equals(UnsupportedEncodingException.class)) {
            data.putInt("errCode", 35);
            data.putString("errMsg", "不支持编码格式异常");
        } else if (error.getClass().equals(PosException.class)) {
            PosException ex = (PosException) error;
            // When the PosException has no message, nothing is put, so onError receives code 0 and
            // a null message.
            if (ex != null && ex.getMessage() != null) {
                data.putInt("errCode", ex.getCode());
                data.putString("errMsg", ex.getMessage());
            }
        } else {
            // Code 36 carries the exception class name in its message.
            data.putInt("errCode", 36);
            data.putString("errMsg", "其他执行异常：" + error.getClass());
        }
        msg.setData(data);
        callbackHandler.sendMessage(msg);
    }

    /**
     * 检查磁道数据区间是否在应答数据范围内
     */
    private static void checkTrackRange(byte[] data, int offset, int length) throws PosException {
        // Rejects a slice that would run past the reply, for example offset 13 and length 8 on a
        // 20-byte reply, since 21 > 20. A length byte of 0x80 or higher reaches here as a negative
        // value and is rejected too.
        if (length < 0 || offset < 0 || offset + length > data.length) {
            throw new PosException((byte) 0x0D, "读取磁道数据错误");
        }
    }

    /**
     * 读取流中的全部数据
     */
    private byte[] readAll(InputStream stream) {
        // Returns null when available() fails or when an IOException occurs while reading.
        int read = 0;
        byte[] buffer;
        int offset;
        try {
            // available() only sizes the initial buffer, which grows when the stream delivers
            // more bytes than it reports.
            buffer = new byte[stream.available()];
            offset = 0;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // read returns -1 only at end of stream; a read of 0 bytes just loops again.
            while (read != -1) {
                byte[] chunk = new byte[1024];
                read = stream.read(chunk, 0, 1024);
                if (read > 0) {
                    if (offset + read > buffer.length) {
                        // Grows to at least double the size or the exact need. With available()
                        // returning 0, the first 1024-byte read gives max(0, 1024) = 1024.
                        buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, offset + read));
                    }
                    System.arraycopy(chunk, 0, buffer, offset, read);
                    offset += read;
                }
            }
            // The caller's stream is closed here once fully read.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Trims the buffer to the bytes actually read, since it may have grown past that count.
        return Arrays.copyOf(buffer, offset);
    }

    /**
     * 执行固件升级的当前步骤：0 开始，1 发送数据块，2 结束
     */
    private void processStep(byte[] firmware, PosCallback callback) throws Exception {
        // Sends the command for the current step and passes the reply to handleResponse, which
        // moves step and sentBytes forward. Step 0 sends order 1 and step 2 sends order 3, each
        // with four zero bytes as data; a null reply posts a failed progress message and sets
        // aborted.
        byte[] response = null;
        switch (step) {
            case 0:
                response = sendCommand((byte) 1, new byte[4], null);
                break;
            case 1:
                response = sendNextBlock(firmware, callback);
                break;
            case 2:
                response = sendCommand((byte) 3, new byte[4], null);
                break;
        }
        if (response == null) {
            int progress = sentBytes / firmware.length;
            Bundle data = new Bundle();
            data.putBoolean("suc", false);
            data.putInt("pro", progress);
            sendMessage(3, data, callback);
            aborted = true;
        } else {
            handleResponse(firmware, response, callback);
        }
    }

    /**
     * 处理升级应答：第1字节为步骤号，第2、3字节为状态，末4字节为已接收长度
     */
    private void handleResponse(byte[] firmware, byte[] response, PosCallback callback) {
        // The reply's first byte must echo step + 1; for example, during step 0 the device is
        // expected to answer with 1.
        byte responseStep = response[0];
        byte[] status = {response[1], response[2]};
        // The two status bytes are decoded with the platform default charset, so success means the
        // characters '0' '0' (bytes 0x30 0x30), not two zero bytes.
        if ("00".equals(new String(status))) {
            // A mismatched step posts a failure but leaves aborted and step unchanged, so the loop
            // in updateFirmware sends the same step again.
            if (responseStep != step + 1) {
                int progress = sentBytes / firmware.length;
                Bundle data = new Bundle();
                data.putBoolean("suc", false);
                data.putInt("pro", progress);
                sendMessage(3, data, callback);
            } else {
                byte[] received = new byte[4];
                // The last four reply bytes hold the received length, decoded by
                // StringCodec.bytesToInt into sentBytes.
                System.arraycopy(response, response.length - 4, received, 0, 4);
                sentBytes = StringCodec.bytesToInt(received);
                if (step == 1) {
                    // Once the device reports the whole image, move on to the end command.
                    if (sentBytes == firmware.length) {
                        step++;
                    } else {
                        // Percentage from the device count: 2500 of 10000 bytes gives 25, posted
                        // only if it beats lastProgress.
                        int progress = sentBytes * 100 / firmware.length;
                        if (progress > lastProgress) {
                            Bundle data = new Bundle();
                            data.putBoolean("suc", true);
                            data.putInt("pro", progress);
                            sendMessage(3, data, callback);
                            lastProgress = progress;
                        }
                    }
                } else {
                    // Steps 0 and 2 advance on any matching "00" reply; after step 2 this makes
                    // step 3, which ends the loop.
                    step++;
                }
                // Reached right after the last block is confirmed, so 100% is posted before the
                // end command is sent.
                if (step == 2) {
                    Bundle data = new Bundle();
                    data.putBoolean("suc", true);
                    data.putInt("pro", 100);
                    sendMessage(3, data, callback);
                }
            }
        } else {
            // Any status other than "00" ends the upgrade through aborted.
            int progress = sentBytes / firmware.length;
            Bundle data = new Bundle();
            data.putBoolean("suc", false);
            data.putInt("pro", progress);
            sendMessage(3, data, callback);
            aborted = true;
        }
    }

    /**
     * 从已发送位置起发送下一个固件数据块
     */
    private byte[] sendNextBlock(byte[] firmware, PosCallback callback) throws Exception {
        // Cuts the block that starts at sentBytes. For a 2500-byte image with blockSize 1000,
        // blocks start at 0, 1000 and 2000; at 2000, 3000 > 2500, so the final block is 2500 %
        // 1000 = 500 bytes.
        byte[] block;
        if (sentBytes + blockSize > firmware.length) {
            int size = firmware.length % blockSize;
            block = new byte[size];
            System.arraycopy(firmware, sentBytes, block, 0, size);
        } else {
            block = new byte[blockSize];
            System.arraycopy(firmware, sentBytes, block, 0, blockSize);
        }
        // Order 2 carries the block's start offset, encoded by StringCodec.intToBytes, as its
        // command data.
        return sendCommand((byte) 2, StringCodec.intToBytes(sentBytes), block);
    }

    /**
     * Creates the shared device client only if none exists yet, so it is shared by every instance.
     */
    private CardReaderApi() {
        if (cardSdk == null) {
            cardSdk = new KeyCommandClient();
        }
    }


    /**
     * Updates the static context on every call but fetches the Bluetooth controller only once.
     */
    public static CardReaderApi getInstance(Context context) {
        CardReaderApi.context = context;
        if (instance == null) {
            instance = new CardReaderApi();
        }
        if (bluetooth == null) {
            bluetooth = BluetoothController.getInstance();
        }
        return instance;
    }

    /**
     * 停止蓝牙
     */
    public void stop() {
        // Throws if getInstance has not yet set the Bluetooth controller.
        bluetooth.stop();
    }

    /**
     * 开启事务
     *
     * @param type       事务类型
     * @param appid      应用号
     * @param timeout    超时时间
     * @param span       等待时间
     * @param curvoucher 交易类型
     * @param amount     交易金额
     * @param callback   回调函数
     */
    public void startTransaction(final int type, final int appid, final int timeout, final int span, final String curvoucher, final String amount, final PosCallback callback) {
        // The device exchange runs off the caller's thread; all results and errors come back
        // through callbackHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle resultData = new Bundle();
                    // Eight zero bytes passed as the trace id.
                    byte[] traceids = new byte[8];
                    Arrays.fill(traceids, (byte) 0);

                    byte[] transType = null;
                    // The transaction-type string is optional; when null, transType stays null and
                    // is passed that way.
                    if (curvoucher != null) {
                        if (curvoucher.length() > 10) {
                            throw new PosException((byte) 0x04, "非法参数：交易类型");
                        }
                        try {
                            transType = curvoucher.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            throw new PosException((byte) 0x04, "非法参数：交易类型");
                        }
                    }
                    // Amount is required and encoded by StringCodec.encodeAmount.
                    if (amount == null) {
                        throw new PosException((byte) 0x04, "非法参数：金额");
                    }
                    byte[] lastTransAmount = StringCodec.encodeAmount(amount);
                    // If activation returns false, the method ends without any callback.
                    boolean isActivate = cardSdk.activateBusiness((byte) type, traceids, appid, timeout, transType, lastTransAmount, 0, null, (byte) span, -1, 0x63);
                    if (isActivate){
                        int qlTimeout = timeout;
                        // A timeout of 0 becomes 9999999 for the status query only;
                        // activateBusiness still receives the original 0.
                        if (timeout == 0){
                            qlTimeout = 9999999;
                        }
                        // Statuses 0x04, 0x03 and 0x05 post card events 2, 3 and 1 and stop there;
                        // 0x33 stops with no callback; any other status posts an event and goes on
                        // to read the track data.
                        int status = cardSdk.queryStatus(qlTimeout);
                        if (status == 0x04) {
                            resultData.putInt("resEvent", 2);
                            sendMessage(1, resultData, callback);
                        } else if (status == 0x03) {
                            resultData.putInt("resEvent", 3);
                            sendMessage(1, resultData, callback);
                        } else if (status == 0x05) {
                            resultData.putInt("resEvent", 1);
                            sendMessage(1, resultData, callback);
                        } else if (status != 0x33) {
                            // Only 0x06 and 0x00 set resEvent explicitly, but for other statuses
                            // getInt returns 0 for the missing key, so onCardEvent still receives
                            // 0.
                            if (status == 0x06 || status == 0x00) {
                                resultData.putInt("resEvent", 0);
                            }
                            sendMessage(1, resultData, callback);

                            // Reply layout: 10 bytes of PAN, 2 bytes of expiry, then up to three
                            // tracks, each as a length byte followed by its data. A length of 0xFF
                            // marks an absent track, which has no data bytes.
                            byte[] data = cardSdk.readSerial();
                            // The PAN, expiry and first length byte need 13 bytes.
                            checkTrackRange(data, 0, 13);

                            byte[] pan = new byte[10];
                            System.arraycopy(data, 0, pan, 0, 10);

                            byte[] expire = new byte[2];
                            System.arraycopy(data, 10, expire, 0, 2);

                            byte one_len = data[12];
                            byte next_len;
                            byte[] one = null;
                            // one_len is a signed byte, so 0xFF equals -1 here.
                            if (one_len != (byte) 0xFF) {
                                // The extra byte covers the next track's length byte that follows
                                // the track-one data.
                                checkTrackRange(data, 13, one_len + 1);
                                one = new byte[one_len];
                                System.arraycopy(data, 13, one, 0, one_len);
                                next_len = (byte) (data[13 + one_len] & 0xFF);
                            } else {
                                checkTrackRange(data, 13, 1);
                                next_len = (byte) (data[13] & 0xFF);
                            }

                            byte[] two = null;
                            byte two_len = next_len;
                            // Start of track two's data: with a 5-byte track one, 13 + 5 + 1 = 19;
                            // with track one absent, 13 + 0 + 1 = 14.
                            int nextflag = 13 + (one_len == -1 ? 0 : one_len) + 1;
                            if (two_len != (byte) 0xFF) {
                                checkTrackRange(data, nextflag, two_len + 1);
                                two = new byte[two_len];
                                System.arraycopy(data, nextflag, two, 0, two_len);
                                next_len = (byte) (data[nextflag + two_len] & 0xFF);
                                // nextflag now points at track three's length byte, and the
                                // increment below moves it to track three's first data byte. When
                                // track two is absent, nextflag already sits on that length byte,
                                // so the same increment works for both cases.
                                nextflag = nextflag + two_len;
                            } else {
                                checkTrackRange(data, nextflag, 1);
                                next_len = (byte) (data[nextflag] & 0xFF);
                            }

                            byte[] three = null;
                            byte three_len = next_len;
                            nextflag++;
                            if (three_len != (byte) 0xFF) {
                                // No extra byte is needed, since nothing follows track three.
                                checkTrackRange(data, nextflag, three_len);
                                three = new byte[three_len];
                                System.arraycopy(data, nextflag, three, 0, three_len);
                            }

                            String twoStr = null;

                            if (two != null) {
                                // Track two is hex-encoded and its 'D' separators are shown as
                                // '='.
                                twoStr = HexUtil.encode(two);
                                if (twoStr != null) {
                                    twoStr = twoStr.replace("D", "=");
                                }
                            }

                            // Having all three tracks marked absent counts as a read failure.
                            if (one_len == (byte) 0xFF && two_len == (byte) 0xFF && three_len == (byte) 0xFF) {
                                throw new PosException((byte) 0x0D, "读取磁道数据错误");
                            } else {
                                Bundle cardData = new Bundle();
                                // The PAN is hex-encoded and its 'F' padding nibbles are dropped.
                                cardData.putString("pan", HexUtil.encode(pan).replace("F", ""));
                                cardData.putString("expire", HexUtil.encode(expire));
                                cardData.putString("one", HexUtil.encode(one));
                                cardData.putString("two", twoStr);
                                cardData.putString("three", HexUtil.encode(three));

                                sendMessage(2, cardData, callback);
                            }
                        }
                    }

                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 获取个人密码
     *
     * @param appid          应用号
     * @param masterKeyIndex 主密钥索引
     * @param pinKeyIndex    PIN密钥索引
     * @param timeout        超时时间
     * @param secondTabData  卡号(用于计算PAN)
     * @param curvoucher     交易类型
     * @param span           金额
     * @param firstTabData   显示卡号
     * @param callback       回调函数
     */
    public void getPinBlock(final int appid, final int masterKeyIndex, final int pinKeyIndex, final int timeout, final String secondTabData, final String curvoucher, final String span, final String firstTabData, final PosCallback callback) {
        // The same worker-thread pattern as startTransaction, reporting through codes 4 and 5.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte traceid[] = new byte[8];
                    Arrays.fill(traceid, (byte) 0x00);

                    // 10-byte field holding the GBK transaction type, zero-padded on the right; a
                    // null type leaves all ten bytes zero.
                    byte traceids[] = new byte[10];

                    byte[] bt;
                    if (curvoucher == null) {
                        bt = new byte[10];
                    } else {
                        bt = curvoucher.getBytes("GBK");
                    }
                    int len = bt.length;

                    // Checked before the copy, so an 11-byte or longer GBK encoding fails here
                    // rather than in arraycopy.
                    if (len > 10) {
                        throw new PosException((byte) 0x04, "非法数据：交易类型");
                    }
                    System.arraycopy(bt, 0, traceids, 0, len);
                    if (secondTabData == null) {
                        throw new PosException((byte) 0x04, "非法数据：计算Pan");
                    }
                    len = secondTabData.length();
                    // Only 13 to 19 card digits are accepted.
                    if (len < 13 || len > 19) {
                        throw new PosException((byte) 0x04, "非法数据：计算Pan");
                    }

                    // Takes the 12 digits before the last one and prefixes four zeros: for
                    // "6222021234567890123", substring(6, 18) gives "123456789012", so pan becomes
                    // "0000123456789012", which hexToBytes turns into 8 bytes.
                    String pan = "0000" + secondTabData.substring(len - 13, len - 1);

                    Bundle resultData = new Bundle();
                    // The key slot counts down from 0x63; index 1 gives 0x62.
                    int keySite = 0x63 - pinKeyIndex;

                    byte[] panb = StringCodec.hexToBytes(pan);
                    byte[] amount = StringCodec.hexToBytes(span);

                    if (firstTabData == null) {
                        throw new PosException((byte) 0x04, "非法参数：显示卡号");
                    }

                    byte[] cardNumber = firstTabData.getBytes("GBK");


                    // The final 1 is passed as a byte constant alongside the GBK-encoded display
                    // card number.
                    boolean isInpin = cardSdk.inputPin(traceid, appid, masterKeyIndex, timeout, keySite, panb, traceids, amount, (byte) 1, cardNumber);

                    if (isInpin){
                        // A timeout of 0 becomes 9999999 for the status query only.
                        int qlTimeout = timeout;
                        if (timeout == 0){
                            qlTimeout = 9999999;
                        }
                        int status = cardSdk.queryInfo(qlTimeout);

                        // 0x02 and 0x03 post PIN events 2 and 3; 0x33 posts nothing; 0x01 posts a
                        // zero-length PIN block of eight 0xFF bytes; any other status posts an
                        // event and then reads the PIN block.
                        if (status == 0x02) {
                            resultData.putInt("resEvent", 2);
                            sendMessage(4, resultData, callback);
                        } else if (status == 0x03) {
                            resultData.putInt("resEvent", 3);
                            sendMessage(4, resultData, callback);
                        } else if (status == 0x33){
                            // 0x33：不回调
                        } else if (status == 0x01) {
                            Bundle pinData = new Bundle();
                            pinData.putInt("pinLen", 0);
                            pinData.putByteArray("pinBlock", new byte[]{-1, -1, -1, -1, -1, -1, -1, -1});
                            sendMessage(5, pinData, callback);
                        } else {
                            // For statuses other than 0, resEvent is missing, and onPinEvent still
                            // receives 0 through the getInt default.
                            if (status == 0) {
                                resultData.putInt("resEvent", 0);
                            }
                            sendMessage(4, resultData, callback);

                            // The first byte of the reply is the PIN length and the next eight
                            // bytes are the PIN block.
                            byte[] data = cardSdk.readData();
                            byte len2 = data[0];
                            byte[] pinBlock = new byte[8];

                            System.arraycopy(data, 1, pinBlock, 0, 8);

                            Bundle pinData = new Bundle();
                            pinData.putInt("pinLen", len2);
                            pinData.putByteArray("pinBlock", pinBlock);
                            sendMessage(5, pinData, callback);
                        }
                    }
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 复位S51C
     */
    public void resetDevice(final int checkResetS51C, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts code 17 only after the device call returns without throwing.
                    cardSdk.selectIndex(checkResetS51C);
                    sendMessage(17, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 搜索蓝牙设备
     *
     * @param timeout  超时时间
     * @param callback 搜索结果监听
     */
    public void startDiscovery(int timeout, BluetoothController.BluetoothSearchListener callback) {
        // Discovery results go to the Bluetooth listener, not to a PosCallback.
        bluetooth.discovery(context, timeout, callback);
    }

    /**
     * 写数据到主控板
     *
     * @param addr                  存放偏移地址
     * @param customerAreaDataone   存放客户区数据
     * @param customerAreaArealenth 存放客户区域数据长度
     * @param slotData              第二项数据
     * @param page                  存放页地址
     * @param customerAreaDataTwo   存放客户区第二段数据
     * @param customerAreaTwoLenght 存放客户区第二段长度
     * @param callback              回调函数
     */
    public void writeData(final int addr, final String customerAreaDataone, final int customerAreaArealenth, final String slotData, final int page, final String customerAreaDataTwo, final int customerAreaTwoLenght, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three strings are required; the length arguments are passed as given and
                    // are not derived from the strings.
                    if (customerAreaDataone == null) {
                        throw new PosException((byte) 0x04, "非法参数：二");
                    }

                    if (slotData == null) {
                        throw new PosException((byte) 0x04, "非法参数：三");
                    }

                    if (customerAreaDataTwo == null) {
                        throw new PosException((byte) 0x04, "非法参数：四");
                    }

                    // Each string is GBK-encoded before being handed to the device client.
                    cardSdk.showFourLines(addr, customerAreaDataone.getBytes("GBK"), customerAreaArealenth, slotData.getBytes("GBK"), page, customerAreaDataTwo.getBytes("GBK"), customerAreaTwoLenght);
                    sendMessage(23, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 写入主密钥
     *
     * @param appid     应用号
     * @param masterKey 主密钥（末4字节为校验值）
     * @param callback  回调函数
     */
    public void loadMasterKey(final int appid, final byte[] masterKey, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (masterKey == null) {
                        throw new PosException((byte) 0x04, "参数主密钥为空");
                    }

                    // Accepts an 8- or 16-byte key followed by a 4-byte check value: 20 bytes
                    // split into 16 + 4, 12 bytes into 8 + 4.
                    if ((masterKey.length != 12) && (masterKey.length != 20)) {
                        throw new PosException((byte) 0x04, "主密钥长度错误");
                    }

                    byte[] keyValue = new byte[masterKey.length - 4];
                    byte[] checkValue = new byte[4];

                    System.arraycopy(masterKey, 0, keyValue, 0, masterKey.length - 4);
                    System.arraycopy(masterKey, masterKey.length - 4, checkValue, 0, 4);

                    // The 0x07 and 0x01 arguments are fixed for every master-key load.
                    cardSdk.loadMasterKey((byte) 0x07, appid, 0x01, keyValue, checkValue);
                    sendMessage(9, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 计算MAC
     *
     * @param appid      应用号
     * @param signalData 信号数据1
     * @param multiData  信号数据2
     * @param minutData  信号数据3
     * @param callback   回调函数
     */
    public void computeMac(final int appid, final byte signalData[], final byte multiData[], final byte minutData[], final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At least one of the three inputs must be non-null.
                    if (signalData == null && multiData == null && minutData == null) {
                        throw new PosException((byte) 0x04, "参数错误");
                    }

                    byte[] mac0 = new byte[4];

                    // A null input is sent with length 0, null data and a four-zero-byte check
                    // value.
                    int dataLen0 = signalData == null ? 0 : signalData.length;
                    int dataLen1 = multiData == null ? 0 : multiData.length;
                    int dataLen2 = minutData == null ? 0 : minutData.length;

                    byte[] data0 = signalData;
                    byte[] data1 = multiData;
                    byte[] data2 = minutData;

                    // The key slot is derived from appid, counting down from 0x63.
                    int keySite = 0x63 - appid;
                    // Each input is handled the same way: 20 bytes give 16 key bytes plus a 4-byte
                    // check value; 12 bytes give an 8-byte key repeated to 16 bytes, with the
                    // length reported as (12 - 4) * 2 = 16; a 16-byte input is sent whole with a
                    // zero check value.
                    if (dataLen0 == 20) {
                        dataLen0 = dataLen0 - 4;
                        mac0 = ByteUtil.subArray(signalData, 16, 4);
                        data0 = ByteUtil.subArray(signalData, 0, 16);
                    } else if (dataLen0 == 12) {
                        dataLen0 = (dataLen0 - 4) * 2;
                        mac0 = ByteUtil.subArray(signalData, 8, 4);
                        byte[] b = ByteUtil.subArray(signalData, 0, 8);
                        data0 = ByteUtil.concat(b, b);
                    } else if (dataLen0 != 16 && dataLen0 != 0) {
                        throw new PosException((byte) 0x04, "非法参数");
                    }

                    byte[] mac1 = new byte[4];
                    if (dataLen1 == 20) {
                        dataLen1 = dataLen1 - 4;
                        mac1 = ByteUtil.subArray(multiData, 16, 4);
                        data1 = ByteUtil.subArray(multiData, 0, 16);
                    } else if (dataLen1 == 12) {
                        dataLen1 = (dataLen1 - 4) * 2;
                        mac1 = ByteUtil.subArray(multiData, 8, 4);
                        byte[] b = ByteUtil.subArray(multiData, 0, 8);
                        data1 = ByteUtil.concat(b, b);
                    } else if (dataLen1 != 16 && dataLen1 != 0) {
                        throw new PosException((byte) 0x04, "非法参数");
                    }

                    byte[] mac2 = new byte[4];
                    if (dataLen2 == 20) {
                        dataLen2 = dataLen2 - 4;
                        mac2 = ByteUtil.subArray(minutData, 16, 4);
                        data2 = ByteUtil.subArray(minutData, 0, 16);
                    } else if (dataLen2 == 12) {
                        dataLen2 = (dataLen2 - 4) * 2;
                        mac2 = ByteUtil.subArray(minutData, 8, 4);
                        byte[] b = ByteUtil.subArray(minutData, 0, 8);
                        data2 = ByteUtil.concat(b, b);
                    } else if (dataLen2 != 16 && dataLen2 != 0) {
                        throw new PosException((byte) 0x04, "非法参数");
                    }

                    // All three entries use the same key slot, with 0x80 as the fixed leading
                    // argument.
                    cardSdk.loadKeySet((byte) 0x80, appid, keySite, dataLen0, data0, mac0, keySite, dataLen1, data1, mac1, keySite, dataLen2, data2, mac2);
                    sendMessage(10, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 获取版本信息
     *
     * @param callback 回调函数
     */
    public void getVersion(final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The VersionInfo is placed in the Bundle as a Serializable and handed on
                    // unchanged.
                    VersionInfo versionInfo = cardSdk.fetchResult();
                    Bundle data = new Bundle();
                    data.putSerializable("version", versionInfo);
                    sendMessage(8, data, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 升级固件
     *
     * @param stream   升级包流
     * @param callback 回调函数
     */
    public void updateFirmware(final InputStream stream, final PosCallback callback) {
        // While an upgrade is running, calls return with no callback at all.
        if (!running) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (stream == null) {
                            throw new PosException((byte) 0x04, "非法参数");
                        }

                        // The whole image is read into memory, and the stream is closed, before
                        // any command is sent.
                        byte[] bytes = readAll(stream);
                        if (bytes == null) {
                            throw new PosException((byte) 0x04, "非法参数");
                        }
                        // Resets the upgrade state so each run starts again at step 0 with no
                        // progress reported.
                        aborted = false;
                        step = 0;
                        lastProgress = 0;
                        sentBytes = 0;
                        running = true;
                        // Runs processStep until the end command is acknowledged (step becomes 3)
                        // or a failure sets aborted.
                        do {
                            processStep(bytes, callback);
                        } while (step <= 2 && !aborted);
                        running = false;
                    } catch (Exception err) {
                        err.printStackTrace();
                        // Clearing running on failure lets a later upgrade start.
                        running = false;
                        sendError(err, callback);
                    }
                }
            }.start();
        }
    }

    /**
     * 向主控板发送文本
     *
     * @param text     要显示的文本
     * @param callback 回调函数
     */
    public void sendText(final String text, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bt = null;

                    if (text == null) {
                        throw new PosException((byte) 0x04, "非法参数：数据一");
                    }

                    try {
                        // The text is GBK-encoded.
                        bt = text.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                    }

                    // Length-prefixed frame: "AB" becomes {2, 'A', 'B'}, and the length field
                    // below becomes {0, 3}.
                    byte[] data = new byte[bt.length + 1];
                    data[0] = (byte) bt.length;
                    System.arraycopy(bt, 0, data, 1, bt.length);

                    // The fixed header {0, 0x33} is followed by a two-byte length of the whole
                    // frame, including the length prefix.
                    cardSdk.setPinKey(new byte[]{0, 0x33}, new byte[]{0, (byte) (bt.length + 1)}, data);

                    sendMessage(18, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 连接设备
     *
     * @param macAddr  蓝牙macAddr
     * @param callback 回调函数
     */
    public void connect(String macAddr, BluetoothController.BluetoothStateListener callback) {
        // Connection state changes go to the Bluetooth listener passed in.
        bluetooth.connect(context, macAddr, callback);
    }

    /**
     * 读取EMV卡片数据
     *
     * @param tlv      发送到主控板的tlv数据
     * @param callback 回调函数
     */
    public void readEmvData(final byte[] tlv, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pan = null, two = null, expire = null;
                    if (tlv == null) {
                        throw new PosException((byte) 0x04, "非法参数：tlv数据");
                    }

                    // If sendTlv or checkResult returns false, the method ends without a callback.
                    if (cardSdk.sendTlv(tlv)) {
                        boolean isReadCard = cardSdk.checkResult(0x3C);


                        if (isReadCard) {
                            // Byte 0 of the reply is a status, read as two hex characters; "FE"
                            // sets the fallback flag, and the TLV data starts at byte 9.
                            byte[] data = cardSdk.readData();
                            String execute = StringCodec.bytesToHex(ByteUtil.subArray(data, 0, 1));
                            boolean isRd = execute.equalsIgnoreCase("FE");
                            data = ByteUtil.subArray(data, 9, data.length - 9);
                            // Only status "03" rebuilds the TLV; for any other status the raw TLV
                            // from byte 9 onward is passed on, with pan, two and expire left null.
                            if (execute.equalsIgnoreCase("03")) {

                                Map<String, String> tiTable = TlvUtil.parse(data);
                                // The "pan" value is taken from tag 5F34 and the track-two value
                                // from tag 57.
                                pan = tiTable.get("5F34");
                                two = tiTable.get("57");

                                // Keeps only this fixed list of tags from the parsed reply for the
                                // result passed back.
                                Map<String, String> tagTable = new HashMap<>();
                                tagTable.put("9F26", tiTable.get("9F26"));
                                tagTable.put("9F27", tiTable.get("9F27"));
                                tagTable.put("9F10", tiTable.get("9F10"));
                                tagTable.put("9F37", tiTable.get("9F37"));
                                tagTable.put("9F36", tiTable.get("9F36"));
                                tagTable.put("95", tiTable.get("95"));
                                tagTable.put("9A", tiTable.get("9A"));
                                tagTable.put("9C", tiTable.get("9C"));
                                tagTable.put("9F02", tiTable.get("9F02"));
                                tagTable.put("5F2A", tiTable.get("5F2A"));
                                tagTable.put("82", tiTable.get("82"));
                                tagTable.put("9F1A", tiTable.get("9F1A"));
                                tagTable.put("9F03", tiTable.get("9F03"));
                                tagTable.put("9F33", tiTable.get("9F33"));
                                tagTable.put("9F34", tiTable.get("9F34"));
                                tagTable.put("9F35", tiTable.get("9F35"));
                                tagTable.put("9F1E", tiTable.get("9F1E"));
                                tagTable.put("84", tiTable.get("84"));
                                tagTable.put("9F09", tiTable.get("9F09"));
                                tagTable.put("9F41", tiTable.get("9F41"));

                                if (two != null) {
                                    two = two.replace("D", "=");
                                    int containsIndex = two.indexOf("=");
                                    if (containsIndex != -1) {
                                        // The expiry is the four characters after '=':
                                        // "…=2512101…" gives "2512". Fewer than four characters
                                        // there throws, and sendError reports it as code 36.
                                        expire = two.substring(containsIndex + 1, containsIndex + 1 + 4);
                                    }

                                    data = TlvUtil.build(tagTable);
                                } else {
                                    // Without tag 57, the result sent is null even though the tags
                                    // above were collected.
                                    data = null;
                                }
                            }
                            Bundle resultData = new Bundle();
                            resultData.putByteArray("result", data);
                            resultData.putString("pan", pan);
                            resultData.putString("two", two);
                            resultData.putString("expire", expire);
                            resultData.putBoolean("isFallback", isRd);

                            resultData.putString("execute", execute);
                            // The same Bundle is posted under both codes, so onEmvDataRead and
                            // onEmvResult both fire for one read.
                            sendMessage(6, resultData, callback);
                            sendMessage(25, resultData, callback);
                        }
                    }
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 向卡片写入39域及TLV数据
     *
     * @param pan      39域数据
     * @param tlv      TLV标签数据串
     * @param callback 回调函数
     */
    public void writeEmvData(final byte[] pan, final byte[] tlv, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pan is required; tlv may be null, in which case only tag 8A is sent.
                    if (pan == null) {
                        throw new PosException((byte) 0x04, "非法参数：39域");
                    }

                    Map<String, String> tagTable;
                    if (tlv != null) {
                        tagTable = TlvUtil.parse(tlv);
                        // Tag 9F36 is removed from the caller's TLV, and tag 8A is set to the hex
                        // of pan, replacing any existing 8A.
                        tagTable.remove("9F36");
                        tagTable.put("8A", StringCodec.bytesToHex(pan));
                    } else {
                        tagTable = new HashMap<>();
                        tagTable.put("8A", StringCodec.bytesToHex(pan));
                    }

                    byte[] tlvData = TlvUtil.build(tagTable);
                    // A false result from sendRaw or verifyStatus ends the method with no
                    // callback.
                    boolean isSendTlv = cardSdk.sendRaw(tlvData);

                    if (isSendTlv && cardSdk.verifyStatus(0x3C)) {
                        byte[] newTlv = cardSdk.readInfo();
                        Map<String, String> newTagTable = TlvUtil.parse(newTlv);
                        // The reply's 9F06 value is moved under tag 4F; if 9F06 is missing, 4F is
                        // set to null.
                        String tag4F = newTagTable.get("9F06");
                        newTagTable.remove("9F06");
                        newTagTable.put("4F", tag4F);
                        byte[] result = TlvUtil.build(newTagTable);
                        Bundle resultData = new Bundle();
                        resultData.putByteArray("result", result);

                        sendMessage(7, resultData, callback);
                    }
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 发送指令
     *
     * @param order     指令类型
     * @param orderData 指令数据
     * @param mac       MAC码
     * @return 响应数据
     * @throws Exception 执行失败
     */
    public byte[] sendCommand(byte order, byte[] orderData, byte[] mac) throws Exception {
        // Runs on the caller's thread and returns the device reply directly; the upgrade steps use
        // it from their worker thread.
        return cardSdk.getMacResult(order, orderData, mac);
    }

    /**
     * 获取蓝牙连接状态
     *
     * @return 连接状态
     */
    public int getState() {
        // Throws if getInstance has not yet set the Bluetooth controller.
        return bluetooth.getState();
    }


    /**
     * 设置工作密钥
     *
     * @param bluetooth     类型，为1时不发送数据
     * @param bluetoothDate 数据
     * @param callback      回调函数
     */
    public void setWorkKey(final int bluetooth, final byte[] bluetoothDate, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parameter named bluetooth shadows the static controller field; when it
                    // is 1, null is sent instead of the data.
                    cardSdk.sendFunction(bluetooth, bluetooth == 1 ? null: bluetoothDate);
                    sendMessage(15, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 恢复出厂设置
     *
     * @param callback 回调函数
     */
    public void resetSdk(final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts code 14 only after the reset call returns without throwing.
                    cardSdk.resetDevice();
                    sendMessage(14, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 停止搜索蓝牙设备
     */
    public void cancelDiscovery() {
        // Throws if getInstance has not yet set the Bluetooth controller.
        bluetooth.stopDiscovery();
    }

    /**
     * 加载工作密钥
     *
     * @param bluetooth     类型，为1时不发送数据
     * @param bluetoothDate 数据
     * @param callback      回调函数
     */
    public void loadWorkKey(final int bluetooth, final byte[] bluetoothDate, final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same pattern as setWorkKey: a type of 1 sends null data, and code 16 is
                    // posted on success.
                    cardSdk.sendExtended(bluetooth, bluetooth == 1 ? null: bluetoothDate);
                    sendMessage(16, null, callback);
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 读取主控板信息
     *
     * @param callback 回调函数
     */
    public void readDeviceInfo(final PosCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Byte 2 of the reply is the payload length.
                    byte dataLen = cardSdk.getKeyCheck(new byte[]{0, 0x33}, new byte[]{0, 0x21})[2];
                    // A length outside 0 to 32 posts the fixed string "000001000001" instead of
                    // failing.
                    if (dataLen > 32 || dataLen < 0) {
                        Bundle data = new Bundle();
                        data.putString("data", "000001000001");
                        sendMessage(19, data, callback);
                    } else {
                        // The payload is copied from the static CommandTransmitter.response
                        // buffer, starting after its 3-byte header, not from the array returned by
                        // getKeyCheck.
                        byte[] data = ByteUtil.subArray(CommandTransmitter.response, 3, (int) dataLen);
                        String result = StringCodec.bytesToString(data);
                        Bundle dataResult = new Bundle();
                        dataResult.putString("data", result);
                        sendMessage(19, dataResult, callback);
                    }
                } catch (Exception err) {
                    sendError(err, callback);
                }
            }
        }).start();
    }

    /**
     * 计算数据
     *
     * @param pinKeyIndex 密钥索引
     * @param data       计算数据
     * @param callback   回调函数
     */
    public void calculateData(final int pinKeyIndex, final byte[] data, final PosCallback callback) {
        // The key slot is computed on the caller's thread, counting down from 0x63 (index 3 gives
        // 0x60).
        final int keySite = 0x63 - pinKeyIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null) {
                        throw new PosException((byte) 0x04, "非法参数：计算数据");
                    }

                    // Mode 3 with the derived slot; the returned bytes are passed to
                    // onDataCalculated unchanged.
                    byte[] result = cardSdk.computeMac(3, keySite, data);
                    Bundle resultData = new Bundle();
                    resultData.putByteArray("result", result);
                    sendMessage(11, resultData, callback);
                } catch (NullPointerException err) {
                    PosException globalError = new PosException((byte) 0x0D, "SDK执行异常:空指针");
                    sendError(globalError, callback);
                } catch (ArrayIndexOutOfBoundsException err) {
                    PosException globalError = new PosException((byte) 0x0D, "SDK执行异常:数组越界");
                    sendError(globalError, callback);
                } catch (Exception err) {
                    Log.d("", err + "");
                    // Exact class match; any other exception type is replaced by a generic
                    // PosException.
                    if (err.getClass().equals(PosException.class)) {
                        sendError((PosException) err, callback);
                    } else {
                        PosException globalError = new PosException((byte) 0x0D, "SDK执行异常");
                        sendError(globalError, callback);
                    }
                }
            }
        }).start();
    }

}
