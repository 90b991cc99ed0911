/*
 * Runs a test screen that loads IC card public keys or AID parameters from a host into a
 * card-reader device reached through AppContext.landiApi; it also pushes a firmware file to the
 * device, reads its version data and checks its Bluetooth link. A load starts in onClick and
 * fetches the batch number from the device. It then cycles through queryParams, downloadPk and
 * writePublicKey or writeParam, and ends with sendPkFinish. Network steps run on new threads and
 * device results arrive in callbacks; most of them report back by sending codes to handler, which
 * chains the next step. The fields from pkIndexes to aidIndex carry one run's progress between
 * these steps, and only resetState clears them.
 */
package com.jalsafen.zyt.ui.landi;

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
 * 公钥测试
 */
public class KeyTestLandi extends Activity implements View.OnClickListener {

    /**
     * Set by the button pressed in onClick. 0 drives key loading with net-management codes 370,
     * 371 and 372, and 1 drives parameter loading with 380, 381 and 382. Background threads read
     * it while building each request, so a change mid-run alters the codes of the remaining
     * requests.
     */
    private int keyType = 0;// 0 keys 1 params

    /**
     * Three slots each, more when the host lists more keys. pkData[i] holds the downloaded data
     * for pkIndexes[i].
     */
    private String[] pkIndexes = new String[3];
    private String[] pkData = new String[3];

    /**
     * Position in pkIndexes of the key being downloaded or written; downloadPk sends
     * pkIndexes[pkIndex] and stores the reply in pkData[pkIndex].
     */
    private int pkIndex = 0;// 已下载公钥索引

    /**
     * Sorted, duplicate-free AID entries still to download, each beginning with 9F06. downloadPk
     * takes and removes the smallest entry per request, so the set shrinks by one per parameter.
     * Paged query replies keep adding to it until the last page.
     */
    private TreeSet<String> paramIndexes = new TreeSet<String>();
    // 服务器已列出的AID个数，下一页查询从此开始
    private int aidsListed = 0;
    // 当前下载的参数
    private String pendingParam;

    // 下载AID
    private int aidIndex = 0;

    private TextView resultView;

    /**
     * Both progress views change only through handler messages 200 and 201 during a firmware
     * download.
     */
    private ProgressBar progressBar;

    private TextView progressText;

    /**
     * Blocks the back key in onKeyDown. It is set by the firmware confirm button and by every
     * progress message 200. Each handler message clears it first, so any other message, such as
     * 201 or 202, releases the back key.
     */
    private boolean busy = false;

    /**
     * Dispatches step results by code: 100 downloads the next item, 110 writes it to the device,
     * 199 queries the next parameter page, and 120 and 121 end a run. 101, 111 and -1 to -3 report
     * failures, 200 to 202 track the firmware download, and 300 shows text in resultView. It is
     * built with the no-argument constructor while the activity is created, so it runs on that
     * thread's looper and may touch views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            busy = false;
            switch (msg.what) {
            case 100:
                downloadPk();
                break;
            case -1:
                CommonUtils.showToast(KeyTestLandi.this,
                        getString(R.string.error_net));
                break;
            case -2:
                CommonUtils.showToast(KeyTestLandi.this,
                        getString(R.string.error_phone_mac));
                break;
            case -3:
                CommonUtils.showToast(KeyTestLandi.this,
                        getString(R.string.error_msg_8583_mac));
                break;

            case 110:
                // 110 follows a successful download; keyType picks whether pkData[pkIndex] or
                // pendingParam is written.
                if (keyType == 0) {
                    writePublicKey();
                } else {
                    writeParam();
                }
                break;
            case 111:
                // A failed download or device write ends the run and clears all progress, so the
                // next press starts again from the first key or page.
                resetState();
                CommonUtils.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                break;
            case 101:
                CommonUtils.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                break;
            case 120:
                // 111, 120 and 121 reset the counters. Failure codes 101 and -1 to -3 leave
                // pkIndex, pkData, paramIndexes and aidsListed where they stopped, and the next run
                // starts from that state.
                resetState();
                if (keyType == 0) {
                    CommonUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
                } else {
                    CommonUtils.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
                }
                break;
            case 121:
                resetState();
                if (keyType == 0) {
                    CommonUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                } else {
                    CommonUtils.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                }
                break;
            case 200:
                // Set again after the reset at the top of handleMessage, so the back key stays
                // blocked while progress keeps arriving.
                busy = true;
                progressBar.setProgress(msg.arg1);
                progressBar.setMax(msg.arg2);
                // Integer percentage: 37 of 80 gives 3700 / 80 = 46 %. An arg2 of zero would throw
                // ArithmeticException here.
                int progress = msg.arg1 * 100 / msg.arg2;
                progressText.setText(progress + " %");

                break;
            case 201:
                progressText.setText("100%");
                resultView.setText("kernal update success");
                resultView.invalidate();
                break;
            case 202:
                resultView.setText("kernal update failed, code:" + msg.arg1);
                break;
            case 199:
                // Sent after a query reply with prefix 32; aidsListed has already been advanced,
                // so this fetches the following page.
                queryParams();
                break;
            case 300:
                resultView.setText((String) msg.obj);
                break;
            default:
                break;
            }

        }
    };

    /**
     * Finds one raw resource by scanning the field names of R.raw by reflection and copies it to a
     * .bin file named after it under AppPaths.ROOT_DIR, returning that path. It returns an empty
     * string when no field has the matching name. Exceptions are printed and swallowed per field,
     * and path is set before copying, so it is returned even if the copy throws.
     */
    public static String extractKeyFile(Context context) {
        Field[] fields = R.raw.class.getFields();
        String path = "";
        for (Field field : fields) {
            try {
                // getIdentifier turns the field name back into a resource id; this runs for every
                // field, matching or not.
                int id = context.getResources().getIdentifier(field.getName(), "raw", context.getPackageName());
                if (field.getName().equals("d010lefum35x01_071_20140725")) {
                    path = AppPaths.ROOT_DIR + "/" + field.getName() + ".bin";
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(path)));
                    BufferedInputStream bis = new BufferedInputStream(context.getResources().openRawResource(id));
                    // Copies in 20480-byte chunks until read reports no more bytes.
                    byte[] arrayOfByte = new byte[20480];
                    while (true) {
                        int len = bis.read(arrayOfByte);
                        if (len <= 0)
                            break;
                        bos.write(arrayOfByte, 0, len);
                    }
                    bos.flush();
                    bos.close();
                    bis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Builds the text that message 300 shows in resultView. It joins eleven labelled fields of the
     * device info, one per line, and every line but the last ends with a comma.
     */
    private String describeDevice(m info) {
        String device = "userSoftVer:" + info.g + ",\n";
        device += "bootSoftVer:" + info.e + ",\n";
        device += "clientSN:" + info.m + ",\n";
        device += "ctrlSoftVer:" + info.f + ",\n";
        device += "deviceSN:" + info.a + ",\n";
        device += "filesysSoftVer:" + info.h + ",\n";
        device += "hardwareSN:" + info.j + ",\n";
        device += "hardwareVer:" + info.i + ",\n";
        device += "pinpadSN:" + info.b + ",\n";
        device += "productModel:" + info.d + ",\n";
        device += "productType:" + info.c;

        return device;

    }

    /**
     * Called only from the 111, 120 and 121 branches of the handler.
     */
    private void resetState() {
        pkIndex = 0;
        // Fresh three-slot arrays drop any slots that parsePkIndexes added during the previous
        // run.
        pkIndexes = new String[3];
        pkData = new String[3];
        paramIndexes.clear();
        aidsListed = 0;
        pendingParam = "";
        // Back to 0, so the next parameter write goes through the clearing call first.
        aidIndex = 0;
    }

    /**
     * Turns a key query reply into request strings for downloadPk. The two-character prefix that
     * queryParams checked is dropped, and the rest is parsed as TLV. Each 9F06 value is buffered
     * as 9F0605 plus the value, and each 9F22 closes one entry by appending 9F2201 plus its value.
     * Example: entries 9F06=X, 9F22=Y, 9F22=Z give pkIndexes {9F0605X9F2201Y, 9F2201Z, null}. A
     * 9F06 with no 9F22 after it is dropped, and slots past the last entry are not cleared here.
     */
    private void parsePkIndexes(String tlvs) {
        List<TlvEntry2> entries = TlvParser2.parse(tlvs.substring(2, tlvs.length()));
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (TlvEntry2 tlv : entries) {
            if ("9F06".equals(tlv.getTag())) {
                sb.append("9F0605").append(tlv.getValue());
            }
            if ("9F22".equals(tlv.getTag())) {
                // A fourth or later 9F22 entry grows both arrays by a slot.
                if (i == pkIndexes.length) {
                    pkIndexes = Arrays.copyOf(pkIndexes, i + 1);
                    pkData = Arrays.copyOf(pkData, i + 1);
                }
                pkIndexes[i] = sb.append("9F2201").append(tlv.getValue())
                        .toString();
                i++;
                sb = new StringBuilder();
            }
        }
        AppLog.debug("indexICPK[]:" + Arrays.toString(pkIndexes));
    }

    /**
     * pkIndex advances only here, after the device accepts a key. No further offered index leads
     * to the finish request; otherwise another download follows.
     */
    private void addPublicKey(byte[] pkBytes) {
        AppContext.landiApi.a(pkBytes, new e.g() {

            @Override
            public void a() {
                AppLog.debug("添加公钥成功");
                // Example: with three indexes, the third success makes pkIndex 3, equal to the
                // length, so sendPkFinish runs. With two parsed indexes, slot 2 is null and the
                // second success finishes.
                pkIndex++;

                if (pkIndex < pkIndexes.length && pkIndexes[pkIndex] != null) {
                    // The next download is started straight from the device callback, not through
                    // handler message 100.
                    downloadPk();
                } else {
                    sendPkFinish();
                }
            }

            @Override
            public void a(int errCode, String msg) {
                AppLog.error("添加公钥失败:errCode" + errCode + ",msg:" + msg);
                // Code 111 resets all progress, so a retry starts again with the clearing call and
                // the first key.
                MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E19#")
                        + errCode);
            }
        });
    }

    private void writePublicKey() {
        AppLog.debug("write pk:" + pkData[pkIndex]);
        // The hex is converted before any device call, so the same bytes are added whether or not
        // the clearing step runs first.
        final byte[] pkBytes = CommonUtils.hexToBytes(pkData[pkIndex]);

        //先清除公钥
        if (pkIndex == 0) {
            // Only the first key of a run (pkIndex 0) goes through the clearing call first. Its
            // success callback adds the key, and its failure ends the run with 111. Later keys go
            // straight to addPublicKey.
            AppContext.landiApi.a(new e.q() {

                @Override
                public void a() {
                    AppLog.debug("清除公钥成功");
                    addPublicKey(pkBytes);
                }

                @Override
                public void a(int errCode, String msg) {
                    AppLog.error("清除公钥失败:errCode" + errCode + ",msg:" + msg);
                    MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E17"));
                }
            });
        } else {
            addPublicKey(pkBytes);
        }
    }

    /**
     * Splits a parameter query reply, minus its two-character prefix, at each 9F06 and puts every
     * non-empty piece back into paramIndexes with 9F06 in front. Example: prefix 31 followed by
     * 9F06AAAA9F06BBBB splits into "", AAAA and BBBB, so 9F06AAAA and 9F06BBBB are added. Pieces
     * that contain 11223344 are skipped. A piece already in the set is kept once.
     */
    private void parseParamIndexes(String tlvs) {
        String[] aids = tlvs.substring(2, tlvs.length()).split("9F06");
        for (int i = 0; i < aids.length; i++) {
            if ("".equals(aids[i]) || aids[i] == null) {
                continue;
            } else {
                if (!aids[i].contains("11223344")) {
                    paramIndexes.add("9F06" + aids[i]);
                }
            }
        }

        AppLog.debug("indexICParams[]:" + paramIndexes.toString());
    }

    /**
     * Runs after each parameter write. On success, an empty paramIndexes means the last parameter
     * has been written, so the run finishes; otherwise the next download starts directly. On
     * failure it only logs. No handler message is sent, so the run stops there with its state kept
     * and no toast shown.
     */
    private void addAid(byte[] aidBytes) {
        AppContext.landiApi.a(aidBytes, new e.d() {

            @Override
            public void a() {
                AppLog.debug("添加AID成功");
                if (paramIndexes.isEmpty()) {
                    sendPkFinish();
                } else {
                    downloadPk();
                }
            }

            @Override
            public void a(int errCode, String msg) {
                AppLog.error("添加AID失败:errCode" + errCode + ",msg:" + msg);
            }
        });
    }

    private void writeParam() {

        AppLog.debug("write param:" + pendingParam);
        final byte[] aidBytes = CommonUtils.hexToBytes(pendingParam);

        //先清除AID
        if (aidIndex == 0) {
            // Only while aidIndex is 0, the first parameter of a run, does the write go through
            // the clearing call first. aidIndex becomes 1 in that call's success callback, so
            // later parameters go straight to addAid until resetState sets it back to 0.
            AppContext.landiApi.a(new e.p() {

                @Override
                public void a() {
                    AppLog.debug("清除aids成功");
                    addAid(aidBytes);
                    aidIndex = 1;
                }

                @Override
                public void a(int errCode, String msg) {
                    AppLog.error("清除aids失败:errCode" + errCode + ",msg:" + msg);
                    MessageSender.send(handler, 111, getString(R.string.error_call_dev, ":E18#")
                            + errCode);
                }
            });
        } else {
            addAid(aidBytes);
        }
    }

    /**
     * On a new thread, tells the host that the run is over, with code 371 for keys or 381 for
     * parameters. When both the transport reply and the host's own response code are 00, it sends
     * 120. Other codes send 121 with text, which also resets state. Socket and ItemIndexException
     * failures send -1, -2 or -3, which leave the state as it is.
     */
    private void sendPkFinish() {
        new Thread() {
            @Override
            public void run() {
                Iso8583Message message = new Iso8583Message();
                UnionPayBean unionPayBean = new UnionPayBean();

                message.setIsoData(TransType.IC_PK_PARAM_FINISH);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);
                if (keyType == 0) {
                    unionPayBean.setNetMngInfoCode("371");
                } else {
                    unionPayBean.setNetMngInfoCode("381");
                }

                // 进行银联8583 相关编码
                message.setUnionPay(unionPayBean);

                try {
                    // 组装8583加密对象
                    byte[] requestBytes = MessageBuilder.buildMessage(message, null);

                    // Each request carries the device uid and the three credential values read
                    // from AppContext at send time, with the built ISO 8583 bytes as its payload.
                    RequestTransBean request = new RequestTransBean();
                    request.field5 = AppContext.getTfjDeviceUid();
                    request.loginKey = AppContext.getLkValue();
                    request.macKey = AppContext.getMkValue();
                    request.operatorCode = AppContext.getOcValue();
                    request.setData(requestBytes);
                    ResponseTransBean response = new TransHandler().send(request);
                    AppLog.debug("debug-31 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    // response.responseCode is the transport result, and upb.responseCode, logged
                    // as field 39, is the host's answer; both must be 00.
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean upb = Iso8583Parser.parse(response.msg8583, null);

                        if ("00".equals(upb.responseCode)) {
                            MessageSender.send(handler, 120);
                        } else {
                            AppLog.debug("debug-32 keyTest,field39:" + upb.responseCode);
                            MessageSender.send(handler, 121, "dld,f39:" + upb.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        AppLog.error("debug-33 keyTest...");
                        MessageSender.send(handler, 121, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-34 keyTest");
                        MessageSender.send(handler, 121, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException ex) {
                    AppLog.error("debug-35 keyTest", ex);
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException ex) {
                    AppLog.error("debug-36 keyTest", ex);
                    // An ItemIndexException with index 1 maps to -2 and any other index to -3, and
                    // the handler shows a different text for each.
                    if (1 == ex.index) {
                        MessageSender.send(handler, -2);
                    } else {
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception ex) {
                    AppLog.error("debug-37 keyTest", ex);
                    // 其他异常
                    MessageSender.send(handler, 121, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    // 下载公钥二进制内容
    private void downloadPk() {
        // Requests one item on a new thread: for keys the entry at pkIndex with code 370, for
        // parameters the smallest remaining entry with code 380. If the reply's switching data
        // starts with 31, the prefix is stripped and the rest is stored in pkData[pkIndex] or
        // pendingParam. Message 110 then writes it to the device. Socket and ItemIndexException
        // failures send -1 to -3, and every other failure sends 111.
        new Thread() {
            @Override
            public void run() {

                Iso8583Message message = new Iso8583Message();
                UnionPayBean unionPayBean = new UnionPayBean();

                message.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);

                String currPKindex = null;
                String currParamdIndex = null;
                if (keyType == 0) {
                    unionPayBean.setNetMngInfoCode("370");
                    currPKindex = pkIndexes[pkIndex];
                    AppLog.debug("currPKindex:" + currPKindex);
                    unionPayBean.setSwitchingData(currPKindex);
                } else {
                    unionPayBean.setNetMngInfoCode("380");
                    if (paramIndexes.isEmpty()) {
                        MessageSender.send(handler, 111, "no params.");
                        return;
                    }
                    currParamdIndex = paramIndexes.first();
                    AppLog.debug("currParamdIndex:" + currParamdIndex);
                    unionPayBean.setSwitchingData(currParamdIndex);
                    // The entry is removed before the request goes out. A failed download does not
                    // put it back, and addAid finds the set empty right after the last write.
                    paramIndexes.remove(currParamdIndex);
                }

                // 进行银联8583 相关编码
                message.setUnionPay(unionPayBean);

                try {
                    // 组装8583加密对象
                    byte[] requestBytes = MessageBuilder.buildMessage(message, null);

                    RequestTransBean request = new RequestTransBean();
                    request.field5 = AppContext.getTfjDeviceUid();
                    request.loginKey = AppContext.getLkValue();
                    request.macKey = AppContext.getMkValue();
                    request.operatorCode = AppContext.getOcValue();
                    request.setData(requestBytes);
                    ResponseTransBean response = new TransHandler().send(request);
                    AppLog.debug("debug-1 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean upb = Iso8583Parser.parse(response.msg8583, null);

                        if ("00".equals(upb.responseCode)) {
                            String swtData = upb.getSwitchingData();
                            if (swtData != null) {
                                if (keyType == 0) {
                                    if (swtData.startsWith("31")) {
                                        // Stored at pkIndex, the slot just requested; pkIndex
                                        // moves only after addPublicKey's success callback.
                                        pkData[pkIndex] = swtData.substring(2, swtData.length());
                                        MessageSender.send(handler, 110);
                                    } else {
                                        MessageSender.send(handler, 111, "no pk. curr index:" + pkIndex);
                                    }

                                } else {
                                    if (swtData.startsWith("31")) {
                                        pendingParam = swtData.substring(2, swtData.length());
                                        MessageSender.send(handler, 110);
                                    } else {
                                        MessageSender.send(handler, 111, "no pk. curr index:" + pkIndex);
                                    }
                                }

                            } else {
                                MessageSender.send(handler, 111, "no pk.. curr index:" + pkIndex);
                            }
                        } else {
                            AppLog.debug("debug-12 keyTest,field39:" + upb.responseCode);
                            MessageSender.send(handler, 111, "dld,f39:" + upb.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        AppLog.error("debug-13 keyTest...");
                        MessageSender.send(handler, 111, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-14 keyTest");
                        MessageSender.send(handler, 111, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException ex) {
                    AppLog.error("debug-15 keyTest", ex);
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException ex) {
                    AppLog.error("debug-16 keyTest", ex);
                    if (1 == ex.index) {
                        MessageSender.send(handler, -2);
                    } else {
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception ex) {
                    AppLog.error("debug-17 keyTest", ex);
                    // 其他异常
                    MessageSender.send(handler, 111, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * 流水批号获取
     */
    private void fetchBatchNo() {
        // The batch number has to be set before any query, because every request copies
        // batchNo into its batch number.
        AppContext.landiApi.a(0, new e.bh() {
            @Override
            public void a(String batchNo) {
                // Keeps the first six characters; a shorter string would throw
                // StringIndexOutOfBoundsException inside this callback.
                AppContext.batchNo = batchNo.substring(0, 6);
                // 查询公钥参数索引 耗时！ 耗时操作切换到线程执行
                new Thread() {
                    @Override
                    public void run() {
                        queryParams();
                    }
                }.start();

            }

            @Override
            public void a(int code, String msg) {
                AppLog.debug("流水批次获取失败：code:" + code + "msg" + msg);
                // A failure here uses 101, which resets nothing.
                MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E20#") + code);

            }
        }, 6000);

    }

    /**
     * 公钥参数批量查询
     */
    private void queryParams() {
        // Every query page sends "1" and the two-digit number of AIDs listed so far (ASCII as hex,
        // "313030" first) as the switching data. The reply prefix decides what happens next.
        new Thread() {
            @Override
            public void run() {

                Iso8583Message message = new Iso8583Message();
                UnionPayBean unionPayBean = new UnionPayBean();

                message.setIsoData(TransType.IC_PK_PARAM_QUERY);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);
                if (keyType == 0) {
                    unionPayBean.setNetMngInfoCode("372");
                } else {
                    unionPayBean.setNetMngInfoCode("382");
                }
                // Example: after 12 AIDs, aidsListed / 10 is 1 and aidsListed % 10 is 2, giving
                // 313132. Above 99 the tens part gains digits, so 123 gives 3131233.
                unionPayBean.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);
                // 进行银联8583 相关编码
                message.setUnionPay(unionPayBean);

                try {
                    // 组装8583加密对象
                    byte[] requestBytes = MessageBuilder.buildMessage(message, null);

                    RequestTransBean request = new RequestTransBean();
                    request.field5 = AppContext.getTfjDeviceUid();
                    request.loginKey = AppContext.getLkValue();
                    request.macKey = AppContext.getMkValue();
                    request.operatorCode = AppContext.getOcValue();
                    request.setData(requestBytes);
                    ResponseTransBean response = new TransHandler().send(request);
                    AppLog.debug("debug-1 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean upb = Iso8583Parser.parse(response.msg8583, null);

                        if ("00".equals(upb.responseCode)) {
                            String swtData = upb.getSwitchingData();
                            if (swtData != null) {
                                if (keyType == 0) {
                                    // Key queries have no paging; any prefix other than 31 reports
                                    // 101.
                                    if (swtData.startsWith("31")) {
                                        parsePkIndexes(swtData);
                                        MessageSender.send(handler, 100);
                                    } else {
                                        MessageSender.send(handler, 101, "no pk.");
                                    }
                                } else {
                                    // Prefixes 31 and 33 go straight to downloading. Prefix 32
                                    // parses this page, counts its AIDs and then queries the next
                                    // page through message 199, adding to the same set. Any other
                                    // prefix sends no message, so the chain stops.
                                    if (swtData.startsWith("31") || swtData.startsWith("33")) {
                                        parseParamIndexes(swtData);
                                        // Back to 0, so a later parameter run starts paging at the
                                        // first page; the indexes gathered from all pages stay in
                                        // paramIndexes.
                                        aidsListed = 0;
                                        MessageSender.send(handler, 100);
                                    } else if (swtData.startsWith("32")) {
                                        parseParamIndexes(swtData);
                                        // Counts the 9F06 occurrences in the whole reply. Example:
                                        // 32, then 9F06AAAA, then 9F06BBBB splits into three
                                        // pieces, so aidsListed grows by 2.
                                        aidsListed += swtData.split("9F06").length - 1;
                                        MessageSender.send(handler, 199);
                                    }
                                }
                            } else {
                                MessageSender.send(handler, 101, "no pk..");
                            }
                        } else {
                            AppLog.debug("debug-2 keyTest,field39:" + upb.responseCode);
                            MessageSender.send(handler, 101, "f39:" + upb.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        AppLog.error("debug-3 keyTest...");
                        MessageSender.send(handler, 101, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-4 keyTest");
                        MessageSender.send(handler, 101, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException ex) {
                    AppLog.error("debug-5 keyTest", ex);
                    MessageSender.send(handler, -1);
                } catch (ItemIndexException ex) {
                    AppLog.error("debug-6 keyTest", ex);
                    if (1 == ex.index) {
                        MessageSender.send(handler, -2);
                    } else {
                        MessageSender.send(handler, -3);
                    }
                } catch (Exception ex) {
                    AppLog.error("debug-7 keyTest", ex);
                    // 其他异常
                    MessageSender.send(handler, 101, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * 读取硬件版本信息
     */
    private void readVersion() {
        // Both callbacks send 300, so resultView shows either the device description or the error
        // text with E21 and the code.
        AppContext.landiApi.a(new e.at() {

            @Override
            public void a(int errorCode, String errorMsg) {
                AppLog.error("getDeviceInfo,errorcode:" + errorCode + ",msg:" + errorMsg);
                MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E21#")
                        + errorCode);
            }

            @Override
            public void a(m deviceInfo) {
                MessageSender.send(handler, 300, describeDevice(deviceInfo));
            }
        });
    }

    /**
     * 远程终端更新
     */
    private void startFirmwareUpdate() {

        // The firmware file is copied out synchronously on the calling thread before any device
        // call, and an empty path from extractKeyFile is passed on unchanged.
        final String firmwarePath = extractKeyFile(getApplicationContext());

        // The download starts only from this call's success callback; its failure sends 202 with
        // E22.
        AppContext.landiApi.a(new e.an() {

            @Override
            public void a(int errCode, String errMsg) {
                AppLog.error("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:"
                        + errMsg);
                MessageSender.send(handler, 202, getString(R.string.error_call_dev, ":E22#")
                        + errCode);
            }

            @Override
            public void a() {
                AppContext.landiApi.a(firmwarePath, new DownloadCallback() {

                    @Override
                    public void onDownloadProgress(int progress,
                            int max) {
                        // Each progress callback becomes a 200 message with progress and max as
                        // arg1 and arg2, which keeps busy set.
                        MessageSender.send(handler, 200, progress, max);
                    }

                    @Override
                    public void onDownloadError(int errorCode) {
                        AppLog.error("onDownloadError,errorcode:"
                                + errorCode);
                        MessageSender.send(handler, 202, getString(R.string.error_call_dev, ":E23#") + errorCode);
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
     * 检查蓝牙链接状态
     */
    private boolean isBtLinked() {
        return AppContext.landiApi.b();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            // Resets the app-wide screen type before leaving.
            AppContext.deviceKind = ScreenType.MERCHANT;
            finish();
            break;
        case R.id.add_pk_btn:
            // keyType is set before fetchBatchNo because the threads started later read it while
            // building each request.
            keyType = 0;
            if (CommonUtils.isNetworkAvailable((Context) KeyTestLandi.this)) {
                try {
                    // The try catches only exceptions thrown while starting the device call;
                    // errors reported later come back through its callback as 101.
                    fetchBatchNo();
                } catch (Exception ex) {
                    MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
                }
            } else {
                CommonUtils.showNetworkUnavailable(KeyTestLandi.this);
            }
            break;
        case R.id.add_aid_btn:
            keyType = 1;
            if (CommonUtils.isNetworkAvailable((Context) KeyTestLandi.this)) {
                try {
                    fetchBatchNo();
                } catch (Exception ex) {
                    MessageSender.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
                }
            } else {
                CommonUtils.showNetworkUnavailable(KeyTestLandi.this);
            }
            break;
        case R.id.remote_update_btn:

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setPositiveButton("sure",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            try {

                                // busy is set on confirmation, so the back key is blocked from the
                                // start. A synchronous exception clears it and reports 202 with
                                // E25.
                                busy = true;
                                startFirmwareUpdate();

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
                readVersion();

            } catch (Exception ex) {
                MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E26"));

            }
            break;
        case R.id.check_bt_link_status_btn:
            try {
                // Runs on the UI thread, so the result is written to resultView directly; an
                // exception becomes message 300 with E261.
                boolean isBtLinked = isBtLinked();
                resultView.setText("BT is linked:" + isBtLinked);
                AppLog.debug("BT is Linked:" + isBtLinked);
            } catch (Exception ex) {
                MessageSender.send(handler, 300, getString(R.string.error_call_dev, ":E261"));
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.key_test_layout);

        // 头信息
        TextView headTv = (TextView) findViewById(R.id.main_head_title);
        headTv.setText("KEY TEST");

        // 数据展示
        resultView = (TextView) findViewById(R.id.result_show_01);

        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());

        progressText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        progressText.setText("0%");

        // 搜索蓝牙
        if (!CommonUtils.isDeviceModel(DeviceModel.M35)) {
            Intent bluetoothSearch = new Intent(KeyTestLandi.this,
                    BtSearchLandi.class);
            KeyTestLandi.this.startActivity(bluetoothSearch);
        }

        this.findViewById(R.id.main_head_back)
                .setVisibility(View.VISIBLE);

        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.add_pk_btn).setOnClickListener(this);

        findViewById(R.id.add_aid_btn).setOnClickListener(this);

        findViewById(R.id.remote_update_btn).setOnClickListener(this);

        findViewById(R.id.read_version_btn).setOnClickListener(this);

        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // Threads and device callbacks that are still running read this field when they send, so
        // after this they pass null to MessageSender.send.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key codes 24 and 25 are Android's volume up and volume down; returning true consumes
        // them on this screen.
        if (keyCode == 25 || keyCode == 24) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Back closes the screen only when busy is false. The method returns true either way,
            // so the default back handling never runs.
            if (busy) {
                CommonUtils.showToast(this, getString(R.string.waiting));
            } else {
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

}
