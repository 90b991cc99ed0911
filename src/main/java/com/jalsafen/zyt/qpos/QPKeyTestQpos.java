/*
 * Runs a test screen that loads IC public keys or AID parameters from a payment server into a card
 * reader. The same screen also updates the reader's kernel from a bundled raw resource, shows the
 * reader's device information and shows its Bluetooth link status. The key and parameter run is a
 * chain of steps: queryBatchNo reads a batch number from the reader, then queryPkParams asks the
 * server for the list of indexes. The handler then alternates downloadParam, which runs on a
 * network thread, with writePk or writeParam, which write to the reader, one entry at a time,
 * until sendParamFinish reports the end to the server. Background threads and reader callbacks
 * report only through numbered messages to the handler, and the handler chooses the next step.
 * keyType, the index arrays, aidIndexes, aidsListed, paramData and paramStep are shared across
 * these threads and callbacks, and resetState clears them when a run ends or fails.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.landicorp.device.command.m;
import com.landicorp.basereader.e;
import com.landicorp.liu.comm.api.DownloadCallback;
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
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements OnClickListener so that one onClick method serves the header back button and all five
 * test buttons set up in onCreate.
 */
public class QPKeyTestQpos extends Activity implements View.OnClickListener {

    /**
     * Hex data of the AID entry being loaded, with its leading "31" removed by downloadParam, then
     * converted to bytes by writeParam; resetState sets it back to "".
     */
    private String paramData;
    /**
     * Selects the run type: 0 loads public keys and 1 loads AID parameters. onClick sets it before
     * a run starts, and each later step reads it to choose its server code and its branch, so it
     * must not change while a run is in progress.
     */
    private int keyType = 0;
    //公钥序号列表
    private String[] pkIndexes = new String[3];
    //公钥值列表
    private String[] pkData = new String[3];
    //当前添加的公钥序号下标
    private int pkIndex = 0;
    //AID的序号列表
    private TreeSet<String> aidIndexes = new TreeSet<String>();
    //服务器已列出的AID个数，下一页查询从此开始
    private int aidsListed = 0;
    //0：清除aids前，1：清除aids后
    private int paramStep = 0;
    /**
     * Blocks the back key while true. onClick sets it for a kernel update and message 200 sets it
     * again on each progress report, while every other handler message clears it.
     */
    private boolean busy = false;

    /**
     * Bound in onCreate and only used by the progress case of the handler.
     */
    private ProgressBar progressBar;
    private TextView result, progressText;

    //handler的状态信号：
    //100：获取公钥（参数）序号成功；110：下载公钥（参数）成功 ，120：公钥（参数）流程结束，121：流程失败
    //199：获取AIDparam序号成功，继续查询
    //200：远程更新进度，201：远程更新成功，202远程更新失败，
    //300：显示reader设备信息或结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before the switch, so every message clears it, including step messages such
            // as 100 or 110 that continue a run; only case 200 sets it back.
            busy = false;
            switch (msg.what) {

                // The index list is parsed by now, so the first download uses pkIndexes[0] for
                // keys or the first entry of aidIndexes for AIDs.
                case 100:
                    downloadParam();
                    return;
                // downloadParam stored the data in pkData[pkIndex] or in paramData before it sent
                // this message, so the write step reads data that is already in place.
                case 110:
                    if (keyType == 0) {
                        writePk();
                    } else {
                        writeParam();
                    }
                    return;
                // The server accepted the finish report; resetState clears the run so that the
                // next button press starts from index 0 with an empty AID set.
                case 120:
                    resetState();
                    if (keyType == 0) {
                        CommonUtils.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        CommonUtils.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    return;
                case 121:
                    resetState();
                    if (keyType == 0) {
                        CommonUtils.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_FAILED:" + (String)msg.obj);
                    } else {
                        CommonUtils.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_FAILED:" + (String)msg.obj);
                    }
                    return;
                // Query and download failures show a toast and, like 121, call resetState.
                case 101:
                    resetState();
                    CommonUtils.showToast(QPKeyTestQpos.this, "IC_PK_QUERY_FAILED:" + (String)msg.obj);
                    return;
                case 111:
                    resetState();
                    CommonUtils.showToast(QPKeyTestQpos.this, "IC_PK_DNLOD_FAILED:" + (String)msg.obj);
                    return;
                // Another page of AIDs is expected: the query repeats with the updated aidsListed,
                // and the AIDs parsed so far stay in aidIndexes and build up across pages.
                case 199:
                    queryPkParams();
                    return;
                case 200:
                    busy = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    int size = msg.arg1;
                    int total = msg.arg2;
                    // Integer percentage with the multiply done first, for example 5120 of 20480
                    // gives 512000 / 20480 = 25; arg2 must be above zero or the division throws.
                    int per = size * 100 / total;
                    progressText.setText(per + " %");
                    return;
                case 201:
                    progressText.setText("100%");
                    result.setText("kernal update success");
                    result.invalidate();
                    return;
                case 202:
                    result.setText("kernal update failed, code:" + msg.arg1);
                    return;
                case 300:
                    result.setText((String)msg.obj);
                    return;
                // Network and MAC errors from any of the three server exchanges end up in these
                // cases; they only show a toast and do not call resetState.
                case -1:
                    CommonUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_net));
                    return;
                case -2:
                    CommonUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_phone_mac));
                    return;
                case -3:
                    CommonUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_msg_8583_mac));
                    return;
            }

        }
    };

    /**
     * 将EMV内核文件copy出来到指定目录
     */
    public static String copyKernelFile(Context context) {
        // Stays "" when no raw resource has the expected name, and remoteUpdateKernel passes that
        // empty path on to the reader.
        String copyFile = "";

        // Lists the R.raw fields by reflection, and resolves each one to a resource id by its
        // field name so that the matching resource can be opened.
        Field[] fields = R.raw.class.getFields();
        for (Field field : fields) {
            try {
                int id = context.getResources().getIdentifier(field.getName(),
                        "raw", context.getPackageName());

                // Only the resource with exactly this name is copied, into AppPaths.ROOT_DIR as
                // the resource name plus ".bin", and any file already at that path is overwritten.
                if (field.getName().equals("d010lefum35x01_071_20140725")) {
                    copyFile = AppPaths.ROOT_DIR + "/" + field.getName() + ".bin";
                    File f = new File(copyFile);
                    BufferedOutputStream out = new BufferedOutputStream(
                            new FileOutputStream(f));
                    BufferedInputStream in = new BufferedInputStream(context
                            .getResources().openRawResource(id));
                    int size = 0;
                    byte[] buffer = new byte[20480];
                    // Copies in 20480-byte chunks until read returns -1 at the end of the stream;
                    // the streams are closed only after the loop finishes.
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                    out.flush();
                    out.close();
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return copyFile;
    }

    /**
     * 打印出读到的读卡器设备信息
     */
    private String buildDeviceInfo(m deviceInfo) {
        // Joins eleven labelled values from deviceInfo, one per line, each ending in a comma
        // except the last, for display in the result view through message 300.
        StringBuilder sb = new StringBuilder();
        sb.append("userSoftVer:").append(deviceInfo.g).append(",\n");
        sb.append("bootSoftVer:").append(deviceInfo.e).append(",\n");
        sb.append("clientSN:").append(deviceInfo.m).append(",\n");
        sb.append("ctrlSoftVer:").append(deviceInfo.f).append(",\n");
        sb.append("deviceSN:").append(deviceInfo.a).append(",\n");
        sb.append("filesysSoftVer:").append(deviceInfo.h).append(",\n");
        sb.append("hardwareSN:").append(deviceInfo.j).append(",\n");
        sb.append("hardwareVer:").append(deviceInfo.i).append(",\n");
        sb.append("pinpadSN:").append(deviceInfo.b).append(",\n");
        sb.append("productModel:").append(deviceInfo.d).append(",\n");
        sb.append("productType:").append(deviceInfo.c);
        return sb.toString();
    }

    /**
     * Puts every per-run field back to its starting value, with pkIndexes and pkData back to three
     * empty slots; keyType and AppContext.batchNo are left as they are.
     */
    private void resetState() {
        pkIndex = 0;
        pkIndexes = new String[3];
        pkData = new String[3];
        aidIndexes.clear();
        aidsListed = 0;
        paramData = "";
        paramStep = 0;
    }

    /**
     * 解析获取到的公钥序号TLV
     */
    private void parsePkIndexes(String pkTlvs) {
        // Drops the two-character "31" prefix that queryPkParams checked before it called this
        // method.
        pkTlvs = pkTlvs.substring(2, pkTlvs.length());
        // Parsing is tag based: only 9F06 and 9F22 entries are used and any other tag is ignored.
        List<TlvEntry2> pooTlvs = TlvParser2.parse(pkTlvs);
        StringBuilder sb = new StringBuilder();
        // Each 9F22 entry closes one index and moves to the next slot. A fourth or later 9F22
        // entry grows both arrays by a slot.
        int i = 0;
        for (TlvEntry2 tlv : pooTlvs) {
            if ("9F06".equals(tlv.getTag())) {
                // Each index is rebuilt as tag, fixed length and value, which is the form
                // downloadParam sends back as switching data. For example, 9F06 with value
                // AABBCCDDEE and then 9F22 with value 0F give "9F0605AABBCCDDEE9F22010F".
                sb.append("9F06").append("05").append(tlv.getValue());
            }
            if ("9F22".equals(tlv.getTag())) {
                sb.append("9F22").append("01").append(tlv.getValue());
                // pkData grows along with pkIndexes because writePk and addPublicKey index both
                // arrays with the same pkIndex; when fewer than three indexes arrive, the slots
                // left over stay null.
                if (i == pkIndexes.length) {
                    pkIndexes = Arrays.copyOf(pkIndexes, i + 1);
                    pkData = Arrays.copyOf(pkData, i + 1);
                }
                pkIndexes[i] = sb.toString();
                sb = new StringBuilder();
                i++;
            }
        }
        AppLog.debug("indexICPK[]:" + Arrays.toString(pkIndexes));
    }

    /**
     * 将获得到的公钥写入读卡器
     */
    private void addPublicKey(final byte[] pk9f06) {

        // Writes one key to the reader. A failure posts 111 with the reader code, which ends the
        // run through resetState, and success moves on to the next listed index.
        AppContext.landiApi.a(pk9f06, new e.g() {

            @Override
            public void a(int responseCode, String message) {
                MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E19#") + responseCode);
            }

            @Override
            public void a() {
                AppLog.debug("添加公钥成功");
                // Advanced here before downloadParam starts its thread, so the next download reads
                // the next slot; the run ends at the first null slot or at the end of the array.
                pkIndex++;
                //还有所列公钥则下载下一公钥，否则通知公钥流程结束
                if (pkIndex < pkIndexes.length && pkIndexes[pkIndex] != null) {
                    downloadParam();
                } else {
                    sendParamFinish();
                }
            }
        });
    }

    /**
     * 首次先清除读卡器中的公钥，再写入获得到的公钥
     */
    private void writePk() {
        // pkData[pkIndex] was filled by downloadParam just before message 110 led here.
        AppLog.debug("write pk:" + pkData[pkIndex]);
        final byte[] pk = CommonUtils.hexToBytes(pkData[pkIndex]);
        //第一次调用删除本地公钥
        if (pkIndex == 0) {
            AppContext.landiApi.a(new e.q() {

                @Override
                public void a(int responseCode, String message) {
                    MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E17"));
                }

                @Override
                public void a() {
                    AppLog.debug("清除公钥成功");
                    addPublicKey(pk);
                }
            });
        } else {
            addPublicKey(pk);
        }

    }

    /**
     * 解析获取到的AID的序号TLV
     */
    private void parseParamIndexes(String paramTlvs) {
        // Drops the leading "31", "32" or "33" prefix that queryPkParams matched before it called
        // this method.
        paramTlvs = paramTlvs.substring(2, paramTlvs.length());
        // Splits as plain text on "9F06" and adds the tag back to each piece, so each entry runs
        // from one 9F06 up to the next. For example, "9F0601AA9F0601BB" gives "9F0601AA" and
        // "9F0601BB".
        String[] arr = paramTlvs.split("9F06");
        for (int j = 0; j < arr.length; j++) {
            // Skips the empty piece that comes before a leading 9F06, and skips any piece that
            // contains the literal 11223344.
            if (!"".equals(arr[j]) && arr[j] != null && !arr[j].contains("11223344")) {
                final String aidTlv = "9F06" + arr[j];
                // The TreeSet keeps entries in sorted order and drops duplicates, so an AID listed
                // on two pages is loaded only once.
                aidIndexes.add(aidTlv);
            }
        }
        AppLog.debug("indexICParams[]:" + aidIndexes.toString());
    }

    /**
     * 将获得到的AID写入读卡器
     */
    private void addAid(byte[] aid9f06) {
        // Writes one AID to the reader. A failure posts 111 and success either downloads the next
        // entry or reports the finish to the server.
        AppContext.landiApi.a(aid9f06, new e.d() {

            @Override
            public void a(int responseCode, String message) {
                MessageSender.send(handler, 111, "add aid failed, code:" + responseCode);
            }

            @Override
            public void a() {
                AppLog.debug("添加AID成功");
                //还有参数则下载下一参数，否则通知参数流程结束
                if (!aidIndexes.isEmpty()) {
                    downloadParam();
                } else {
                    sendParamFinish();
                }
            }
        });

    }

    /**
     * 首次先清除读卡器中的AID，再写入获得到的AID
     */
    private void writeParam() {
        AppLog.debug("write param:" + paramData);
        final byte[] aid = CommonUtils.hexToBytes(paramData);
        // paramStep 0 means the reader's stored AIDs have not been cleared yet in this run;
        // resetState sets it back to 0 at the end of each run.
        if (paramStep == 0) {
            AppContext.landiApi.a(new e.p() {

                @Override
                public void a(int responseCode, String message) {
                    MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E18#") + responseCode);
                }

                @Override
                public void a() {
                    AppLog.debug("清除aids成功");
                    addAid(aid);
                    // Set only in the success callback, so a failed clear leaves it at 0 and the
                    // next run clears again.
                    paramStep = 1;
                }
            });
        } else {
            addAid(aid);
        }
    }

    /**
     * 通知银联增加公（参）钥完毕
     */
    private void sendParamFinish() {

        // Runs on its own thread because TransHandler.send blocks on the network; the server reply
        // becomes 120 or 121, and a transport or MAC exception becomes -1, -2 or -3.
        new Thread() {
            @Override
            public void run() {
                Iso8583Message isoMsg = new Iso8583Message();
                UnionPayBean bean = new UnionPayBean();
                isoMsg.setIsoData(TransType.IC_PK_PARAM_FINISH);
                bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                bean.setCardAcceptorId(AppContext.getSecurityCode());
                bean.setMsgTypeCode("00");
                bean.setBatchNo(AppContext.batchNo);
                // The finish report carries a different management code for keys and for AIDs,
                // chosen by keyType.
                if (keyType == 0) {
                    bean.setNetMngInfoCode("371");
                } else {
                    bean.setNetMngInfoCode("381");
                }
                isoMsg.setUnionPay(bean);
                try {
                    byte[] msg8583 = MessageBuilder.buildMessage(isoMsg, null);
                    RequestTransBean req83 = new RequestTransBean();
                    req83.field5 = AppContext.getTfjDeviceUid();
                    req83.loginKey = AppContext.getLkValue();
                    req83.macKey = AppContext.getMkValue();
                    req83.operatorCode = AppContext.getOcValue();
                    req83.setData(msg8583);
                    TransHandler handle = new TransHandler();
                    ResponseTransBean res83 = handle.send(req83);
                    AppLog.debug("debug-31 keyTest,phoneMsgReturnCode:" + res83.responseCode);
                    // The result is checked at two levels: first the transport response code, then
                    // the response code in the parsed ISO 8583 reply, and both must be "00" for
                    // success.
                    if ("00".equals(res83.responseCode)) {
                        UnionPayBean retBean = Iso8583Parser.parse(res83.msg8583, null);
                        if ("00".equals(retBean.responseCode)) {
                            MessageSender.send(handler, 120);
                        } else {
                            AppLog.debug("debug-32 keyTest,field39:" + retBean.responseCode);
                            MessageSender.send(handler, 121, "dld,f39:" + retBean.responseCode);
                        }
                    } else if ("01".equals(res83.responseCode) || "02".equals(res83.responseCode)) {
                        MessageSender.send(handler, 121, getString(R.string.error_phone_mac));
                    } else {
                        MessageSender.send(handler, 121, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException e) {
                    //网络异常，
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException e) {
                    if (1 == e.index) {
                        //通讯数据MAC校验失败
                        MessageSender.send(handler, -2);
                    } else {
                        //8583报文MAC校验失败
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception e) {
                    //其他情况，参数异常、android系统异常
                    MessageSender.send(handler, 121, getString(R.string.error_other_code));
                }
            }
        }.start();


    }

    /**
     * 与银联服务器交互，下载AID参数或者公钥证书
     */
    private void downloadParam() {

        // Network work stays off the main thread; every outcome comes back as 110, 111 or -1 to
        // -3, and the handler decides whether to write, stop or retry nothing.
        new Thread() {
            @Override
            public void run() {
                Iso8583Message isoMsg = new Iso8583Message();
                UnionPayBean bean = new UnionPayBean();
                isoMsg.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);
                bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                bean.setCardAcceptorId(AppContext.getSecurityCode());
                bean.setMsgTypeCode("00");
                bean.setBatchNo(AppContext.batchNo);
                if (keyType == 0) {
                    bean.setNetMngInfoCode("370");
                    //公钥下载
                    AppLog.debug("currPKindex:" + pkIndexes[pkIndex]);
                    // Sends the rebuilt 9F06/9F22 string from parsePkIndexes for the current key,
                    // so pkIndex must point to a slot that is not null.
                    bean.setSwitchingData(pkIndexes[pkIndex]);
                } else {
                    //参数下载
                    bean.setNetMngInfoCode("380");
                    // Removed before the request is sent, so a failed download does not fetch this
                    // entry again. An empty set is reported as 111.
                    if (aidIndexes.isEmpty()) {
                        MessageSender.send(handler, 111, "no aid.");
                        return;
                    }
                    String currParamdIndex = aidIndexes.first();
                    AppLog.debug("currParamdIndex:" + currParamdIndex);
                    bean.setSwitchingData(currParamdIndex);
                    aidIndexes.remove(currParamdIndex);
                }

                isoMsg.setUnionPay(bean);
                try {
                    byte[] msg8583 = MessageBuilder.buildMessage(isoMsg, null);
                    RequestTransBean req83 = new RequestTransBean();
                    req83.field5 = AppContext.getTfjDeviceUid();
                    req83.loginKey = AppContext.getLkValue();
                    req83.macKey = AppContext.getMkValue();
                    req83.operatorCode = AppContext.getOcValue();
                    req83.setData(msg8583);
                    TransHandler handle = new TransHandler();
                    ResponseTransBean res83 = handle.send(req83);
                    AppLog.debug("debug-1 keyTest,phoneMsgReturnCode:" + res83.responseCode);
                    if ("00".equals(res83.responseCode)) {
                        UnionPayBean retBean = Iso8583Parser.parse(res83.msg8583, null);
                        if ("00".equals(retBean.responseCode)) {
                            //未获取到数据
                            String tlvs = retBean.getSwitchingData();
                            // A reply with no switching data ends the run through 111 and
                            // resetState.
                            if (tlvs == null) {
                                MessageSender.send(handler, 111, "no pk.. curr index:" + pkIndex);
                                return;
                            }
                            if (keyType == 0) {
                                // Only data that starts with "31" is accepted, and the prefix is
                                // dropped before storing, for example "31ABCD" is stored as
                                // "ABCD"; the write happens on the handler after 110.
                                if (tlvs.startsWith("31")) {
                                    pkData[pkIndex] = tlvs.substring(2, tlvs.length());
                                    MessageSender.send(handler, 110);
                                } else {
                                    MessageSender.send(handler, 111, "no pk. curr index:" + pkIndex);
                                }
                            } else {
                                if (tlvs.startsWith("31")) {
                                    paramData = tlvs.substring(2, tlvs.length());
                                    MessageSender.send(handler, 110);
                                } else {
                                    MessageSender.send(handler, 111, "no pk. curr index:" + pkIndex);
                                }
                            }

                        } else {
                            //处理失败返回的field39
                            AppLog.debug("debug-12 keyTest,field39:" + retBean.responseCode);
                            MessageSender.send(handler, 111, "dld,f39:" + retBean.responseCode);
                        }
                    } else if ("01".equals(res83.responseCode) || "02".equals(res83.responseCode)) {
                        //其他：MAC校验失败
                        MessageSender.send(handler, 111, getString(R.string.error_phone_mac));
                    } else {
                        MessageSender.send(handler, 111, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException e) {
                    //网络异常，
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException e) {
                    if (1 == e.index) {
                        //通讯数据MAC校验失败
                        MessageSender.send(handler, -2);
                    } else {
                        //8583报文MAC校验失败
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception e) {
                    //其他情况，参数异常、android系统异常
                    MessageSender.send(handler, 111, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * 从读卡器获取流水批次号，再查询公钥（参数）序号
     */
    private void queryBatchNo() {
        // The returned string's first six characters become batchNo, the batch number sent in
        // every request of the run, so it must hold at least six characters.
        AppContext.landiApi.a(0, new e.bh() {

            @Override
            public void a(String cardNo) {
                // Taking the substring throws if the reader returns fewer than six characters.
                AppContext.batchNo = cardNo.substring(0, 6);
                // queryPkParams starts its own thread, so this wrapping thread ends as soon as
                // that thread has started.
                new Thread() {
                    @Override
                    public void run() {
                        queryPkParams();
                    }
                }.start();
            }

            @Override
            public void a(int responseCode, String message) {
                AppLog.debug("流水批次获取失败：code:" + responseCode + "msg" + message);
                MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E20#") + responseCode);
            }
        }, 60 * 100);
    }


    /**
     * 向服务器查询公钥（参数）序号
     */
    private void queryPkParams() {
        new Thread() {
            @Override
            public void run() {
                Iso8583Message isoMsg = new Iso8583Message();
                UnionPayBean bean = new UnionPayBean();
                isoMsg.setIsoData(TransType.IC_PK_PARAM_QUERY);
                bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                bean.setCardAcceptorId(AppContext.getSecurityCode());
                bean.setMsgTypeCode("00");
                bean.setBatchNo(AppContext.batchNo);
                if (keyType == 0) {
                    bean.setNetMngInfoCode("372");
                } else {
                    bean.setNetMngInfoCode("382");
                }
                // "1" and the two-digit number of AIDs listed so far, ASCII as hex: 313030 ("100")
                // first, then where the next page starts for the repeat queries started by message
                // 199.
                bean.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);
                isoMsg.setUnionPay(bean);
                try {
                    byte[] msg8583 = MessageBuilder.buildMessage(isoMsg, null);
                    RequestTransBean req83 = new RequestTransBean();
                    req83.field5 = AppContext.getTfjDeviceUid();
                    req83.loginKey = AppContext.getLkValue();
                    req83.macKey = AppContext.getMkValue();
                    req83.operatorCode = AppContext.getOcValue();
                    req83.setData(msg8583);
                    TransHandler handle = new TransHandler();
                    // Blocks until the server replies or the send throws, which is why this runs
                    // on a background thread.
                    ResponseTransBean res83 = handle.send(req83);
                    AppLog.debug("debug-1 keyTest,phoneMsgReturnCode:" + res83.responseCode);
                    if ("00".equals(res83.responseCode)) {
                        UnionPayBean retBean = Iso8583Parser.parse(res83.msg8583, null);
                        if ("00".equals(retBean.responseCode)) {
                            //未获取到数据
                            String tlvs = retBean.getSwitchingData();
                            if (tlvs == null) {
                                MessageSender.send(handler, 101, "no pk..");
                                return;
                            }
                            if (keyType == 0) {
                                if (tlvs.startsWith("31")) {
                                    // parsePkIndexes fills pkIndexes from slot 0, so a repeated
                                    // query in the same run would replace the earlier entries.
                                    parsePkIndexes(tlvs);
                                    MessageSender.send(handler, 100);
                                } else {
                                    MessageSender.send(handler, 101, "no pk.");
                                }
                            } else {
                                // For AIDs, prefix 31 or 33 parses the list and starts downloads.
                                // Prefix 32 parses, counts the page's AIDs and queries the next
                                // page through message 199. Any other prefix sends no message.
                                if (tlvs.startsWith("31") || tlvs.startsWith("33")) {
                                    parseParamIndexes(tlvs);
                                    // Set back to 0 once the last page arrives; resetState also
                                    // clears it when the run ends.
                                    aidsListed = 0;
                                    MessageSender.send(handler, 100);
                                } else if (tlvs.startsWith("32")) {
                                    parseParamIndexes(tlvs);
                                    // Adds the number of 9F06 tags on the page. For example, "32"
                                    // + "9F06AA" + "9F06BB" splits into three pieces, so 2 is
                                    // added; a 9F06 at the very end is not counted, because split
                                    // drops trailing empty pieces.
                                    aidsListed += tlvs.split("9F06").length - 1;
                                    MessageSender.send(handler, 199);
                                }
                            }
                        } else {
                            //处理失败返回的field39
                            AppLog.debug("debug-2 keyTest,field39:" + retBean.responseCode);
                            MessageSender.send(handler, 101, "f39:" + retBean.responseCode);
                        }
                    } else if ("01".equals(res83.responseCode) || "02".equals(res83.responseCode)) {
                        //其他：MAC校验失败
                        MessageSender.send(handler, 101, getString(R.string.error_phone_mac));
                    } else {
                        MessageSender.send(handler, 101, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException e) {
                    //网络异常，
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException e) {
                    if (1 == e.index) {
                        //通讯数据MAC校验失败
                        MessageSender.send(handler, -2);
                    } else {
                        //8583报文MAC校验失败
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception e) {
                    //其他情况，参数异常、android系统异常
                    MessageSender.send(handler, 101, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * 读取读卡器设备信息
     */
    private void readVersion() {

        // Both outcomes go to message 300, so the result view shows either the device details or
        // the reader error code.
        AppContext.landiApi.a(new e.at() {

            @Override
            public void a(int responseCode, String message) {
                MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E21#") + responseCode);

            }

            @Override
            public void a(m deviceInfo) {
                String deviceInfoStr = buildDeviceInfo(deviceInfo);
                MessageSender.send(handler, 300, deviceInfoStr);
            }
        });
    }

    /**
     * 远程更新EMV内核
     */
    private void remoteUpdateKernel() {

        // Copies the kernel file on the calling thread before the update starts; the path is ""
        // when the resource is not found.
        final String firmwareLocation = copyKernelFile(this.getApplicationContext());
        // Runs in two stages: a prepare call, then a download of the copied file whose progress,
        // error and completion map to messages 200, 202 and 201.
        AppContext.landiApi.a(new e.an() {

            @Override
            public void a(int responseCode, String message) {
                //准备更新失败
                MessageSender.send(handler, 202, getString(R.string.error_call_dev, ":E22#") + responseCode);
            }

            @Override
            public void a() {
                AppContext.landiApi.a(firmwareLocation, new DownloadCallback() {

                    @Override
                    public void onDownloadProgress(int downloadSize, int totalSize) {
                        // Sent for each progress report; the handler needs totalSize above zero
                        // for its percentage.
                        MessageSender.send(handler, 200, downloadSize, totalSize);
                    }

                    @Override
                    public void onDownloadError(int responseCode) {
                        MessageSender.send(handler, 202, getString(R.string.error_call_dev, ":E23#") + responseCode);
                    }

                    @Override
                    public void onDownloadComplete() {
                        AppLog.debug("onDownloadComplete...");
                        MessageSender.send(handler, 201);
                    }
                });
            }
        });
    }

    /**
     * 检查蓝牙是否被链接
     */
    private boolean isBtLinked() {
        return AppContext.landiApi.b();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText("KEY TEST");

        result = (TextView) findViewById(R.id.result_show_01);
        result.setMovementMethod(ScrollingMovementMethod.getInstance());

        progressText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);

        progressText.setText("0%");
        // On models other than M35, this screen still finishes its setup and opens the Bluetooth
        // search screen on top of itself.
        if (!CommonUtils.isDeviceModel(DeviceModel.M35)) {
            Intent i = new Intent(this, QPBtSearchQpos.class);
            startActivity(i);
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
        // Background threads read this field at the moment they send, so any message sent after
        // this point passes null to MessageSender.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed and do nothing. The back key closes the screen only when busy
        // is false, and unlike the header back button it leaves AppContext.deviceKind unchanged.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (busy) {
                CommonUtils.showToast(this, getString(R.string.waiting));
                return true;
            } else {
                finish();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back://返回键
                // Sets the screen type to MERCHANT before closing, which the system back key path
                // does not do.
                AppContext.deviceKind = ScreenType.MERCHANT;
                this.finish();
                break;
            case R.id.add_pk_btn:

                // Set before queryBatchNo so that every later step of the run sees the key branch;
                // the AID button sets 1 in the same way.
                keyType = 0;
                if (CommonUtils.isReady((Context) this)) {
                    try {
                        // The try only catches exceptions thrown while the reader call starts;
                        // later failures come back through the callbacks as message 101.
                        queryBatchNo();
                    } catch (Exception e) {
                        MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    CommonUtils.promptNotReady(this);

                }
                break;
            case R.id.add_aid_btn:

                keyType = 1;
                if (CommonUtils.isReady((Context) this)) {
                    try {
                        queryBatchNo();
                    } catch (Exception e) {
                        MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    CommonUtils.promptNotReady(this);

                }
                break;
            case R.id.check_bt_link_status_btn:
                try {
                    boolean linked = isBtLinked();
                    result.setText("BT is linked:" + linked);
                    AppLog.debug("BT is Linked:" + linked);
                } catch (Exception e) {
                    MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E261"));
                }
                break;

            case R.id.remote_update_btn:
                // Only a confirm button is set, so the update starts only when it is pressed;
                // closing the dialog any other way does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure?");
                builder.setPositiveButton(
                        "sure",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Set before the update so the back key is blocked, and
                                    // cleared again if starting the update throws; after that,
                                    // messages 200, 201 and 202 control busy.
                                    busy = true;
                                    remoteUpdateKernel();
                                } catch (Exception e) {
                                    busy = false;
                                    MessageSender.send(handler, 202, getString(R.string.error_call_dev, ":E25"));
                                }
                            }
                        });
                builder.create();
                builder.show();

                break;

            case R.id.read_version_btn:
                try {
                    // readVersion returns at once; the reader answers through its callback with
                    // message 300.
                    readVersion();
                } catch (Exception e) {
                    MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E26"));
                }
                break;

            default:
                break;
        }

    }
}
