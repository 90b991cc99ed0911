/*
 * Runs a screen that loads IC public keys or AID parameters from the host into a card reader,
 * using the device controller held in AppContext, and can also read device info, check the link
 * and push a kernel image. A download run goes fetchBatchNo, then queryParamIndexes for the index
 * list, then downloadNext plus a device write per index, then sendParamFinish. Host exchanges run
 * on worker threads and report through numbered messages to handler. After a successful device
 * write, the listener calls downloadNext or sendParamFinish directly. operationType picks keys (0)
 * or parameters (1) for the whole run, and resetState clears the shared index arrays, cursor and
 * set when a run ends.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.mpos.b.b;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.POSDetailInfo;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Newland 设备公钥、参数下载测试.
 * 
 */

public class KeyTestNewLand extends Activity implements View.OnClickListener {

    /**
     * Receives handler messages 201, 202 and 300, and also the link status written straight from
     * onClick.
     */
    private TextView resultView;
    private ProgressBar downloadProgressBar;
    private TextView progressText;

    private int operationType = 0; // 0 - addIC-Key，1- addParams
    /**
     * Parallel to pkData: slot k holds the rebuilt 9F06+9F22 TLV string sent as switching data to
     * download key k, and pkData[k] receives that key's data.
     */
    private String[] pkIndexes = new String[3]; // 存放后台返回的index+keyIndex
    private String[] pkData = new String[3]; // 存放后台返回的公钥
    /**
     * Cursor into pkIndexes/pkData. It is read by the download thread and by writePublicKey, and
     * advanced only after the device accepts a key.
     */
    private int pkIndex = 0; // 控制index顺序
    /**
     * A TreeSet, so duplicate indexes from several query pages collapse into one, and first()
     * hands them out in string order.
     */
    private TreeSet<String> paramIndexes = new TreeSet<>(); // 存放所有参数索引
    private int aidsListed = 0; // 服务器已列出的AID个数，下一页查询从此开始
    private String pendingParamData; // 存放后台返回的参数
    /**
     * 0 means the device AID list has not been cleared yet in this run. writeParam sets it to 1
     * once clearAID succeeds.
     */
    private int aidStep = 0; // 增加aid的逻辑，控制只清空一次

    /**
     * Blocks the back key. It is set only while a kernel update is confirmed or reports progress,
     * and cleared by any handler message.
     */
    private boolean busy = false;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, the
     * main thread. Worker threads and device listeners post here instead of touching views
     * themselves.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message clears busy first. Only case 200 sets it again, so back stays blocked
            // between progress messages of a kernel update.
            busy = false;
            // Negative codes are network or MAC errors. 100 starts or continues downloading, and
            // 110 means downloaded data is waiting to be written. 101 and 111 report query and
            // download failures, and 120 and 121 end the run. Network, MAC, 111, 120 and 121 reset
            // state. 199 repeats the index query, 200 to 202 track the kernel update, and 300
            // shows text.
            switch (msg.what) {
                case -1:
                    resetState();
                    CommonUtils.showToast(KeyTestNewLand.this, getString(R.string.error_net));
                    break;
                case -2:
                    resetState();
                    CommonUtils.showToast(KeyTestNewLand.this, getString(R.string.error_phone_mac));
                    break;
                case -3:
                    resetState();
                    CommonUtils.showToast(KeyTestNewLand.this, getString(R.string.error_msg_8583_mac));
                    break;
                // Called for the first index once a query succeeds; later indexes are requested
                // from the device listeners instead.
                case 100:
                    downloadNext();
                    break;
                // Unlike 111, a query failure shows a toast without calling resetState, so
                // collected indexes and aidsListed stay as they are.
                case 101:
                    CommonUtils.showToast(KeyTestNewLand.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;
                // Downloaded data is already in pkData[pkIndex] or pendingParamData, and
                // operationType chooses which writer consumes it.
                case 110:
                    if (operationType == 0) {
                        writePublicKey();
                    } else {
                        writeParam();
                    }
                    break;
                case 111:
                    resetState();
                    CommonUtils.showToast(KeyTestNewLand.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    break;
                case 120:
                    resetState();
                    if (operationType == 0) {
                        CommonUtils.showToast(KeyTestNewLand.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        CommonUtils.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    break;
                case 121:
                    resetState();
                    if (operationType == 0) {
                        CommonUtils.showToast(KeyTestNewLand.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        CommonUtils.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;
                case 199: // continue to step: query param indexes again
                    queryParamIndexes();
                    break;
                case 200: // MSG.arg1:current progress, MSG.arg2:max value
                    busy = true;
                    downloadProgressBar.setProgress(msg.arg1);
                    downloadProgressBar.setMax(msg.arg2);
                    // Integer percentage, e.g. arg1 37 and arg2 148 give 3700 / 148 = 25 %. arg2
                    // must not be zero, or the division throws.
                    int per = msg.arg1 * 100 / msg.arg2;
                    progressText.setText(per + " %");
                    break;
                // Forces the bar to full, whatever the last progress message reported.
                case 201: // upgrade kernal result: success
                    downloadProgressBar.setProgress(100);
                    downloadProgressBar.setMax(100);
                    progressText.setText("100%");
                    resultView.setText("kernal update success");
                    resultView.invalidate();
                    break;
                case 202: // upgrade kernal result: failed
                    resultView.setText("kernal update failed, code:" + msg.arg1);
                    break;
                case 300:
                    resultView.setText((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Joins the device info getters into one line per field for resultView. Both getCSN and getSN
     * are shown, under the labels "sn" and "SN".
     */
    private String describeDevice(POSDetailInfo info) {
        return "sn:" + info.getCSN() + ",\n" +
                "AppVer:" + info.getAppVer() + ",\n" +
                "BootVersion:" + info.getBootVersion() + ",\n" +
                "CustomSN:" + info.getCustomSN() + ",\n" +
                "FirmwareVer:" + info.getFirmwareVer() + ",\n" +
                "KSN:" + info.getKSN() + ",\n" +
                "SN:" + info.getSN() + ",\n" +
                "Udid:" + info.getUdid() + ",\n" +
                "VID:" + info.getVID();
    }

    /**
     * Splits the key-query reply into one download index per key. The reply must start with a
     * two-character prefix (already checked to be "31"), and the rest must parse as TLV. Each 9F06
     * value is appended, and the pending string is stored as the next slot when a 9F22 value
     * arrives. Entries after the last 9F22 are dropped.
     */
    private void parsePkIndexes(String indexesStr) {
        List<TlvEntry2> list = TlvParser2.parse(indexesStr.substring(2, indexesStr.length()));
        StringBuilder tmp = new StringBuilder();
        int k = 0;
        for (TlvEntry2 bean : list) {
            // The length byte is written as a fixed 05, so the rebuilt TLV matches only a 5-byte
            // value. For value A000000001 this appends 9F0605A000000001.
            if ("9F06".equals(bean.getTag())) {
                tmp.append("9F0605").append(bean.getValue());
            }
            // Length fixed at 01. With the example above and value 01, the slot becomes
            // 9F0605A0000000019F220101.
            if ("9F22".equals(bean.getTag())) {
                tmp.append("9F2201").append(bean.getValue());
                // There are three slots to start with. A fourth or later 9F22 entry grows both
                // arrays by a slot; fewer than three leave the remaining slots null.
                if (k == pkIndexes.length) {
                    pkIndexes = Arrays.copyOf(pkIndexes, k + 1);
                    pkData = Arrays.copyOf(pkData, k + 1);
                }
                pkIndexes[k] = tmp.toString();
                k += 1;
                // A new builder for each key, so a 9F22 not preceded by its own 9F06 yields a slot
                // holding only the 9F22 part.
                tmp = new StringBuilder();
            }
        }
        AppLog.info("indexICPK[]:" + Arrays.toString(pkIndexes));
    }

    // 增加公钥
    private void addPublicKey(byte[] pkBytes) {
        // Each key write is asynchronous. The listener runs when the device answers and decides
        // whether the run continues or ends.
        AppContext.newlandBtController.addPubKey(pkBytes, new AddPubKeyListener() {

            public void result(int code) {
                if (code == 0) {
                    AppLog.info("添加公钥成功");
                    // pkIndex counts keys the device has accepted. After the last key the host
                    // listed the finish request is sent instead of another download.
                    pkIndex += 1;
                    if (pkIndex < pkIndexes.length && pkIndexes[pkIndex] != null) {
                        downloadNext();
                    } else {// 所列公钥都下载完毕
                        sendParamFinish();
                    }
                } else {
                    AppLog.error("添加公钥失败:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                    // 111 ends the run and resets all download state, so a failed key write
                    // restarts from the first key on the next attempt.
                    MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":D17") + code);
                }
            }

        });
    }

    /**
     * Empties every per-run field and restores three key slots, but leaves operationType and busy
     * as they are.
     */
    private void resetState() {
        pkIndex = 0;
        pkIndexes = new String[3];
        pkData = new String[3];
        paramIndexes.clear();
        aidsListed = 0;
        // Set to an empty string, not null, so the log line in writeParam still has text to print.
        pendingParamData = "";
        aidStep = 0;
    }

    // 解析所有索引.
    private void parseParamIndexes(String indexesStr) {
        // The first two characters are the reply prefix checked in queryParamIndexes. Dropping
        // them keeps the prefix out of the first piece.
        String tmp = indexesStr.substring(2, indexesStr.length());
        // Splitting on the tag removes it from each piece, and it is put back below. E.g.
        // 9F06AA9F06BB gives an empty first piece, then AA and BB.
        String[] indexString = tmp.split("9F06");
        for (int k = 0; k < indexString.length; k++) {
            if ("".equals(indexString[k]) || indexString[k] == null)
                continue;
            // Pieces containing this literal are never added, though queryParamIndexes still
            // counts them toward aidsListed.
            if (indexString[k].contains("11223344"))
                continue;
            paramIndexes.add("9F06" + indexString[k]);
        }
        AppLog.info("indexICParams[]:" + paramIndexes.toString());
    }

    /**
     * Result of one AID write. On success the loop continues while indexes remain. downloadNext
     * removes each index from the set before its request, so the set empties as the run
     * progresses.
     */
    private void addAid(byte[] pkBytes) {
        AppContext.newlandBtController.addAID(pkBytes, new AddAIDListener() {

            public void result(int code) {
                // With the set already empty after the last download, this index was the final one
                // and the finish request goes out.
                if (code == 0) {
                    AppLog.info("添加AID成功");
                    // 下载一个成功后，下载下一个播，直到paramIndexes空，再发下载结束
                    if (!paramIndexes.isEmpty()) {
                        downloadNext();
                    } else {
                        sendParamFinish();
                    }
                } else {

                    AppLog.error("添加AID失败:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                    MessageSender.sendMessage(handler, 111,
                            getString(R.string.error_call_dev, ":D19") + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                }
            }

        });
    }

    /**
     * Writes the key downloaded for the current cursor. Bytes come from b.b applied to the stored
     * string and are computed once, before any clear, so the listener below can use them.
     */
    private void writePublicKey() {
        AppLog.info("write pk:" + pkData[pkIndex]);
        final byte[] pkBytes = b.b(pkData[pkIndex]);
        // Only the first key of a run triggers clearPubKey first; the add follows inside its
        // success listener, keeping clear-then-add order. Later keys skip the clear.
        if (pkIndex == 0) {
            AppContext.newlandBtController.clearPubKey(-1, new ClearPubKeyListener() {

                public void result(int code) {
                    if (code == 0) {
                        AppLog.info("清除公钥成功");
                        addPublicKey(pkBytes);
                    } else {

                        AppLog.error("清除公钥失败:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                        MessageSender.sendMessage(handler, 111,
                                getString(R.string.error_call_dev, ":D16") + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                    }
                }

            });
        } else {
            addPublicKey(pkBytes);// 调用增加公钥的方法
        }
    }

    /**
     * Same shape as writePublicKey for AIDs. aidStep, not a cursor, decides whether the device
     * list is cleared first.
     */
    private void writeParam() {
        AppLog.info("write param:" + pendingParamData);
        final byte[] paramBytes = b.b(pendingParamData);
        if (aidStep == 0) {
            AppContext.newlandBtController.clearAID(new byte[]{0x00}, new ClearAIDListener() {

                public void result(int code) {
                    if (code == 0) {
                        AppLog.info("清除aids成功");
                        addAid(paramBytes);
                        // Set only after a successful clear; a failed clear leaves it at 0 and the
                        // 111 message resets it anyway.
                        aidStep = 1;
                    } else {

                        AppLog.error("清除aids失败:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                        MessageSender.sendMessage(handler, 111,
                                getString(R.string.error_call_dev, ":D18") + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                    }
                }

            });
        } else {
            addAid(paramBytes);
        }
    }

    // 发送结束交易.
    private void sendParamFinish() {
        // Closes the run on the host. The reply is turned into 120 (field 39 is 00) or 121 (any
        // other outcome) except for the transport errors mapped to -1, -2 and -3.
        new Thread() {
            public void run() {
                Iso8583Message mess = new Iso8583Message();
                UnionPayBean beanR = new UnionPayBean();
                mess.setIsoData(TransType.IC_PK_PARAM_FINISH);
                beanR.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                beanR.setCardAcceptorId(AppContext.getSecurityCode());
                beanR.setMsgTypeCode("00");
                beanR.setBatchNo(AppContext.batchNo);
                // Finish uses 371 for keys and 381 for parameters, alongside 370/380 for download
                // and 372/382 for query.
                if (operationType == 0) {
                    beanR.setNetMngInfoCode("371");
                } else {
                    beanR.setNetMngInfoCode("381");
                }
                mess.setUnionPay(beanR);

                try {
                    byte[] msgBytes = MessageBuilder.buildMessage(mess, null);
                    RequestTransBean requestBean = new RequestTransBean();
                    requestBean.field5 = AppContext.getTfjDeviceUid();
                    requestBean.loginKey = AppContext.getLkValue();
                    requestBean.macKey = AppContext.getMkValue();
                    requestBean.operatorCode = AppContext.getOcValue();
                    requestBean.setData(msgBytes);

                    TransHandler th = new TransHandler();
                    ResponseTransBean responseBean = th.send(requestBean);
                    AppLog.info("debug-31 keyTest,phoneMsgReturnCode:" + responseBean.responseCode);

                    // Two levels of result: responseCode on the transport reply must be 00 before
                    // the ISO 8583 reply is parsed. Its own responseCode then decides between
                    // success and a failure showing field 39.
                    if ("00".equals(responseBean.responseCode)) {
                        UnionPayBean resposeBeanR = Iso8583Parser.parse(responseBean.msg8583, null);
                        if ("00".equals(resposeBeanR.responseCode)) {
                            MessageSender.sendMessage(handler, 120);
                        } else {
                            AppLog.info("debug-32 keyTest,field39:" + resposeBeanR.responseCode);
                            MessageSender.sendMessage(handler, 121, "dld,f39:" + resposeBeanR.responseCode);
                        }
                    } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                        // Transport codes 01 and 02 both show the phone-MAC error text but, unlike
                        // the -2 path, go through 121.
                        AppLog.error("debug-33 keyTest...");
                        MessageSender.sendMessage(handler, 121, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-34 keyTest");
                        MessageSender.sendMessage(handler, 121, getString(R.string.error_other_code));
                    }

                } catch (SocketCoreException e) {
                    AppLog.error("debug-35 keyTest", e);
                    MessageSender.sendMessage(handler, -1);
                } catch (ItemIndexException e) {
                    AppLog.error("debug-36 keyTest", e);
                    // Exceptions carrying item index 1 map to -2 (phone MAC message), any other
                    // index to -3 (8583 MAC message).
                    if (1 == e.index) {
                        MessageSender.sendMessage(handler, -2);
                    } else {
                        MessageSender.sendMessage(handler, -3);
                    }
                } catch (Exception e) {
                    AppLog.error("debug-37 keyTest", e);
                    MessageSender.sendMessage(handler, 121, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    // 下载公钥、参数流程中的core logic
    private void downloadNext() {
        // Requests the data for one index on its own thread. In key mode it reads the current
        // cursor slot; in parameter mode it consumes the first set entry.
        new Thread() {
            public void run() {
                Iso8583Message mess = new Iso8583Message();
                UnionPayBean bean = new UnionPayBean();
                mess.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);
                bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                bean.setCardAcceptorId(AppContext.getSecurityCode());
                bean.setMsgTypeCode("00");
                bean.setBatchNo(AppContext.batchNo);

                if (operationType == 0) {
                    bean.setNetMngInfoCode("370");
                    // pkIndexes[pkIndex] is non-null here: the first call follows a successful
                    // parse, and addPublicKey checks the next slot before calling again.
                    AppLog.info("currPKindex:" + pkIndexes[pkIndex]);
                    bean.setSwitchingData(pkIndexes[pkIndex]);
                } else {
                    bean.setNetMngInfoCode("380");
                    // An empty set reports 111 instead of calling first(), which would throw.
                    if (paramIndexes.isEmpty()) {
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
                        return;
                    }
                    String currParamdIndex = paramIndexes.first();
                    AppLog.info("currParamdIndex:" + currParamdIndex);
                    bean.setSwitchingData(currParamdIndex);
                    // Removed before the request is sent, so a failed download of this index does
                    // not put it back in the set.
                    paramIndexes.remove(currParamdIndex);
                }
                mess.setUnionPay(bean);

                try {
                    byte[] msgBytes = MessageBuilder.buildMessage(mess, null);
                    RequestTransBean requestBean = new RequestTransBean();
                    requestBean.field5 = AppContext.getTfjDeviceUid();
                    requestBean.loginKey = AppContext.getLkValue();
                    requestBean.macKey = AppContext.getMkValue();
                    requestBean.operatorCode = AppContext.getOcValue();
                    requestBean.setData(msgBytes);

                    TransHandler th = new TransHandler();
                    ResponseTransBean responseBean = th.send(requestBean);
                    AppLog.info("debug-1 keyTest,phoneMsgReturnCode:" + responseBean.responseCode);
                    // Same two-level check as sendParamFinish: transport code 00, then field 39 of
                    // the parsed reply.
                    if ("00".equals(responseBean.responseCode)) {
                        UnionPayBean resposeBean = Iso8583Parser.parse(responseBean.msg8583, null);
                        if ("00".equals(resposeBean.responseCode)) {
                            String switchingData = resposeBean.getSwitchingData();
                            if (switchingData != null) {
                                if (operationType == 0) {
                                    // Key data must come back with prefix 31. The prefix is cut
                                    // off and the remainder is what writePublicKey turns into
                                    // bytes.
                                    if (switchingData.startsWith("31")) {
                                        pkData[pkIndex] = switchingData.substring(2, switchingData.length());
                                        MessageSender.sendMessage(handler, 110);
                                    } else {
                                        // 找不到公钥结束流程
                                        MessageSender.sendMessage(handler, 111, "no pk. curr index:" + pkIndex);
                                    }
                                } else {
                                    // 参数下载
                                    if (switchingData.startsWith("31")) {
                                        // Only one parameter is pending at a time; the next
                                        // download overwrites it after addAid succeeds.
                                        pendingParamData = switchingData.substring(2, switchingData.length());
                                        MessageSender.sendMessage(handler, 110);
                                    } else {
                                        MessageSender.sendMessage(handler, 111, "no pk. curr index:" + pkIndex);
                                    }
                                }
                            } else {
                                MessageSender.sendMessage(handler, 111, "no pk.. curr index:" + pkIndex);
                            }
                        } else {

                            AppLog.info("debug-12 keyTest,field39:" + resposeBean.responseCode);
                            MessageSender.sendMessage(handler, 111, "dld,f39:" + resposeBean.responseCode);
                        }
                    } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                        AppLog.error("debug-13 keyTest...");
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-14 keyTest");
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
                    }

                } catch (SocketCoreException e) {
                    AppLog.error("debug-15 keyTest", e);
                    MessageSender.sendMessage(handler, -1);
                } catch (ItemIndexException e) {
                    AppLog.error("debug-16 keyTest", e);
                    if (1 == e.index) {
                        MessageSender.sendMessage(handler, -2);
                    } else {
                        MessageSender.sendMessage(handler, -3);
                    }
                } catch (Exception e1) {
                    AppLog.error("debug-17 keyTest", e1);
                    MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    // 从设备获取流水批次号
    private void fetchBatchNo() {
        // Reads the batch number from the device before any host request, because every query,
        // download and finish message carries AppContext.batchNo.
        AppContext.newlandBtController.fetchUserData(1, new FetchUserDataListener() {

            public void result(String str, int code) {

                switch (code) {
                    case 0:
                        // Keeps the first six characters, so the device must return at least six.
                        AppContext.batchNo = str.substring(0, 6);
                        // queryParamIndexes starts its own thread, so this extra thread only moves
                        // the call off the listener thread.
                        new Thread() {
                            public void run() {
                                queryParamIndexes();
                            }
                        }.start();
                        break;
                    default:
                        AppLog.info("流水批次获取失败:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                        MessageSender.sendMessage(handler, 101,
                                getString(R.string.error_call_dev, ":D20") + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                        break;
                }
            }
        });
    }

    // 查询公钥或参数索引
    private void queryParamIndexes() {
        // Asks the host which indexes exist. For parameters the reply may be paged, and message
        // 199 brings control back here with aidsListed advanced.
        new Thread() {
            public void run() {
                Iso8583Message mess = new Iso8583Message();
                UnionPayBean bean = new UnionPayBean();
                mess.setIsoData(TransType.IC_PK_PARAM_QUERY);
                bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                bean.setCardAcceptorId(AppContext.getSecurityCode());
                bean.setMsgTypeCode("00");
                bean.setBatchNo(AppContext.batchNo);
                if (operationType == 0) {
                    bean.setNetMngInfoCode("372");
                } else {
                    bean.setNetMngInfoCode("382");
                }
                // "1" and the two-digit number of AIDs listed so far, ASCII as hex: "313030" first,
                // then where the next page starts for rounds repeated through message 199.
                bean.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);
                mess.setUnionPay(bean);

                try {
                    byte[] msgBytes = MessageBuilder.buildMessage(mess, null);
                    RequestTransBean requestBean = new RequestTransBean();
                    requestBean.field5 = AppContext.getTfjDeviceUid();
                    requestBean.loginKey = AppContext.getLkValue();
                    requestBean.macKey = AppContext.getMkValue();
                    requestBean.operatorCode = AppContext.getOcValue();
                    requestBean.setData(msgBytes);

                    TransHandler th = new TransHandler();
                    ResponseTransBean responseBean = th.send(requestBean);
                    AppLog.info("debug-1 keyTest,phoneMsgReturnCode:" + responseBean.responseCode);
                    if ("00".equals(responseBean.responseCode)) {
                        UnionPayBean resposeBean = Iso8583Parser.parse(responseBean.msg8583, null);
                        if ("00".equals(resposeBean.responseCode)) {
                            String switchingData = resposeBean.getSwitchingData();
                            if (switchingData != null) {
                                if (operationType == 0) {
                                    if (switchingData.startsWith("31")) {
                                        parsePkIndexes(switchingData);
                                        MessageSender.sendMessage(handler, 100);
                                    } else {
                                        MessageSender.sendMessage(handler, 101, "no pk.");
                                    }
                                } else {
                                    // "31" or "33" starts downloading with the parsed indexes.
                                    // "32" keeps them, counts them and asks for the next page
                                    // through message 199, so indexes collect in the set across
                                    // several query rounds. Any other prefix sends no message.
                                    if (switchingData.startsWith("31") || switchingData.startsWith("33")) {
                                        parseParamIndexes(switchingData);
                                        aidsListed = 0;
                                        MessageSender.sendMessage(handler, 100);
                                    } else if (switchingData.startsWith("32")) {
                                        parseParamIndexes(switchingData);
                                        // Counts tag occurrences in the full reply, skipped pieces
                                        // included. E.g. 329F06AA9F06BB splits into three pieces,
                                        // adding 2.
                                        aidsListed += switchingData.split("9F06").length - 1;
                                        MessageSender.sendMessage(handler, 199);
                                    }
                                }
                            } else {
                                // 找不到公钥结束流程
                                MessageSender.sendMessage(handler, 101, "no pk..");
                            }
                        } else {
                            AppLog.info("debug-2 keyTest,field39:" + resposeBean.responseCode);
                            MessageSender.sendMessage(handler, 101, "f39:" + resposeBean.responseCode);
                        }
                    } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                        AppLog.error("debug-3 keyTest...");
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-4 keyTest");
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
                    }

                } catch (SocketCoreException e) {
                    AppLog.error("debug-5 keyTest", e);
                    MessageSender.sendMessage(handler, -1);
                } catch (ItemIndexException e) {
                    AppLog.error("debug-6 keyTest", e);
                    if (1 == e.index) {
                        MessageSender.sendMessage(handler, -2);
                    } else {
                        MessageSender.sendMessage(handler, -3);
                    }
                } catch (Exception e1) {
                    AppLog.error("debug-7 keyTest", e1);
                    MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * Result goes to resultView through message 300 on success and on failure, so the text shows
     * on the main thread.
     */
    private void readDeviceInfo() {
        AppContext.newlandBtController.getPosDetailInfo(new PosDetailInfoListener() {

            public void result(POSDetailInfo info, int code) {
                if (code == 0) {
                    MessageSender.sendMessage(handler, 300, describeDevice(info));
                } else {
                    AppLog.error("getDeviceInfo,:" + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                    MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":D21") + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                }
            }

        });
    }

    // 开启单独的线程进行远程升级
    private void remoteUpdate() {
        // Opens the kernel asset and hands the stream to the controller on a worker thread,
        // keeping the asset read and the update call off the main thread. Results come back as 201
        // or 202.
        new Thread() {

            public void run() {
                // openKernelStream returns null when the asset cannot be opened, and that null is
                // passed on as is.
                InputStream is = openKernelStream();
                AppContext.newlandBtController.updateKernal(is, new UpdateKernalListener() {

                    public void result(int code) {
                        if (code == 0) {
                            MessageSender.sendMessage(handler, 201);
                        } else {

                            AppLog.error("enterFirmwareUpdateMode," + AppContext.appRouter.describeError(code, ErrorCategory.NL));
                            MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":D22"));
                        }
                    }

                });
            }
        }.start();
    }

    private boolean isBtConnected() {
        return AppContext.newlandBtController.isConnected();
    }

    /**
     * Opens a fixed asset file. On IOException it prints the stack trace and returns null instead
     * of throwing.
     */
    public InputStream openKernelStream() {
        InputStream kernelStream = null;
        try {
            kernelStream = getResources().getAssets().open("mapp_lefu_ME30.NLP");
        } catch (IOException e) {
            e.printStackTrace();

        }
        return kernelStream;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.add_pk_btn:
                operationType = 0;
                // Without the permission only a request is made and no download starts; the button
                // has to be pressed again once it is granted.
                if (CommonUtils.isPermissionGranted(this)) {
                    // This catch covers only exceptions thrown while registering the listener.
                    // Failures inside the listener or the worker threads report through handler
                    // messages instead.
                    try {
                        fetchBatchNo();
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":D23"));
                    }
                } else {
                    CommonUtils.requestPermission(this);
                }
                break;
            case R.id.add_aid_btn:
                operationType = 1;
                if (CommonUtils.isPermissionGranted(this)) {
                    try {
                        fetchBatchNo();
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":D24"));
                    }
                } else {
                    CommonUtils.requestPermission(this);
                }
                break;
            case R.id.read_version_btn:
                try {
                    readDeviceInfo();
                } catch (Exception e) {
                    AppLog.error("KeyTest ,e:", e);
                    MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":D26"));
                }
                break;
            case R.id.remote_update_btn:
                // The update starts only from the dialog's positive button, and busy is set before
                // the thread starts so back is blocked at once.
                AlertDialog.Builder tipAlert = new AlertDialog.Builder(this);
                tipAlert.setTitle("Are you sure?");
                tipAlert.setPositiveButton("sure", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            busy = true;
                            remoteUpdate();
                        } catch (Exception e) {
                            busy = false;
                            MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":D25"));
                        }
                    }
                });
                tipAlert.create();
                tipAlert.show();
                break;
            case R.id.check_bt_link_status_btn:
                try {
                    // Called directly on the main thread, and the result is written to resultView
                    // without going through handler.
                    boolean linkStatus = isBtConnected();
                    resultView.setText("BT is linked:" + linkStatus);
                    AppLog.info("BT is Linked:" + linkStatus);
                } catch (Exception e) {

                    MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":D27"));
                }
                break;
            case R.id.main_head_back:
                // Restores the screen type in AppContext before leaving, so the next screen sees
                // the merchant mode.
                AppContext.deviceKind = ScreenType.MERCHANT;
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);

        TextView tv = (TextView) findViewById(R.id.main_head_title);
        tv.setText("KEY TEST");

        resultView = (TextView) findViewById(R.id.result_show_01);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());

        progressText = (TextView) findViewById(R.id.dnld_prgs_text);
        downloadProgressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        progressText.setText("0%");

        // On any device model other than the one checked here, BtSearchNewLand is started on top
        // of this screen as soon as it is created.
        if (!CommonUtils.isDeviceModel(DeviceModel.ME30)) {
            Intent searchIntent = new Intent(this, BtSearchNewLand.class);
            startActivity(searchIntent);
        }

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // Later messages from still-running worker threads or listeners are passed a null handler.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Volume keys fall through with flag still true, so they are consumed and do nothing.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 忽略按键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a waiting toast while busy; otherwise the screen closes, and
            // the key is reported handled in both cases.
            if (busy) {
                CommonUtils.showToast(KeyTestNewLand.this, getString(R.string.waiting));
            } else {
                finish();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
