/*
 * Loads public keys or AID parameters from a host into the reader held in AppContext, using ISO
 * 8583 messages, and can also show the reader's details. A button sets mode, then fetchBatchNo
 * reads the batch number from the reader and queryParams asks the host for the list of indexes.
 * Each index is then downloaded by sendDownload and written by writePubKey or writeParam, until
 * sendFinish reports the end of the run to the host. Network steps run on worker threads and
 * reader steps answer through listeners; both post integer codes to the handler, which starts the
 * next step or shows the outcome. The index arrays, the sorted AID set and the counters are shared
 * by these steps, and resetState restores them after the finish and most failure outcomes.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestME11 extends Activity implements View.OnClickListener {

    //0 writePk;1 writeAid
    private int mode = 0;
    /**
     * Slot i holds the rebuilt "9F06..9F22.." index TLV sent as the request for key i. pkData[i]
     * holds the key data downloaded for the same slot. Both grow when the host lists more than
     * three keys; addPubKey stops after the last key the host listed.
     */
    private String[] pkIndexes = new String[3];
    private String[] pkData = new String[3];
    /**
     * Current key slot, from 0. It advances only after the reader accepts a key, so sendDownload and
     * writePubKey always address the same slot.
     */
    private int pkIndex = 0;
    /**
     * Indexes of AIDs still to download, each a "9F06..." string. As a TreeSet it keeps them in
     * string order and merges duplicates, so downloads follow that order rather than the host's;
     * sendDownload removes the first one before sending it.
     */
    private TreeSet<String> paramIndexes = new TreeSet<String>();
    /** AIDs the host has listed so far in this query; the next query page starts there. */
    private int aidsListed = 0;
    /**
     * Data of the AID being written, as the host sent it once the leading "31" is stripped;
     * writeParam passes it to b.b.
     */
    private String paramData;
    /**
     * 0 until the reader's AID table has been cleared in this run, then 1, so only the first AID
     * of a run triggers the clear.
     */
    private int aidClearState = 0;
    private TextView resultText, progressText;
    private ProgressBar progressBar;
    /**
     * Read by the back key to keep the user on this screen. Each handler message first sets it
     * false; only a progress update (200) and confirming the remote update set it true.
     */
    private boolean busy = false;

    /**
     * Built without a Looper on the thread that constructs the Activity, so handleMessage runs on
     * the main thread; worker threads and reader listeners post codes here instead of touching
     * views themselves.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            busy = false;
            // Negative codes are transport or MAC errors, 100 to 199 drive the query, download and
            // write loop, 200 to 202 report update progress and 300 shows text.
            switch (msg.what) {

                case -3:
                    resetState();
                    CommonUtils.showMessage(KeyTestME11.this, getString(R.string.error_msg_8583_mac));
                    break;

                case -2:
                    resetState();
                    CommonUtils.showMessage(KeyTestME11.this, getString(R.string.error_phone_mac));

                    break;
                //留在页面不需要额外处理
                case -1:
                    resetState();
                    CommonUtils.showMessage(KeyTestME11.this, getString(R.string.error_net));

                    break;
                // The index list is ready: sendDownload fetches key slot 0, or the smallest AID
                // index.
                case 100:
                    sendDownload();
                    break;
                // Query failures only show the message; unlike the other failure cases they do not
                // call resetState.
                case 101:
                    CommonUtils.showMessage(KeyTestME11.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;
                // The downloaded data is already in pkData or paramData; mode, set by the button
                // that started the run, picks the writer.
                case 110:
                    if (mode == 0) {
                        writePubKey();
                    } else {
                        writeParam();
                    }

                    break;
                case 111:
                    resetState();
                    CommonUtils.showMessage(KeyTestME11.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    break;
                // Network, MAC and download failures reset the counters as the finish outcomes 120
                // and 121 do, so the next run starts afresh.
                case 120:
                    resetState();
                    if (mode == 0) {
                        CommonUtils.showMessage(KeyTestME11.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        CommonUtils.showMessage(KeyTestME11.this, "IC_PARAMS_FINISH_SUCCESS");
                    }


                    break;
                case 121:
                    resetState();
                    if (mode == 0) {
                        CommonUtils.showMessage(KeyTestME11.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        CommonUtils.showMessage(KeyTestME11.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;
                // The host reported more AID indexes, so the next page is queried with the updated
                // aidsListed.
                case 199:
                    queryParams();
                    break;
                case 200:
                    busy = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    // Integer percentage: arg1 37 of arg2 150 gives 3700 / 150 = 24 %. arg2 must
                    // not be 0.
                    int per = (msg.arg1 * 100) / msg.arg2;
                    progressText.setText(per + " %");
                    break;
                case 201:
                    progressBar.setProgress(100);
                    progressBar.setMax(100);
                    progressText.setText("100%");
                    resultText.setText("kernal update success");
                    resultText.invalidate();
                    break;
                case 202:
                    resultText.setText("kernal update failed, code:" + msg.arg1);

                    break;
                // Free text from readDeviceInfo, either the formatted details or an error.
                case 300:
                    resultText.setText((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Joins the reader's details into one labelled line per field, each but the last ending in a
     * comma; the label "sn" shows getCSN and "SN" shows getSN.
     */
    private String formatDeviceInfo(POSDetailInfo paramPOSDetailInfo) {

        return "sn:" + paramPOSDetailInfo.getCSN() + "," +
                "\nAppVer:" + paramPOSDetailInfo.getAppVer() + "," +
                "\nBootVersion:" + paramPOSDetailInfo.getBootVersion() + "," +
                "\nCustomSN:" + paramPOSDetailInfo.getCustomSN() + "," +
                "\nFirmwareVer:" + paramPOSDetailInfo.getFirmwareVer() + "," +
                "\nKSN:" + paramPOSDetailInfo.getKSN() + "," +
                "\nSN:" + paramPOSDetailInfo.getSN() + "," +
                "\nUdid:" + paramPOSDetailInfo.getUdid() + "," +
                "\nVID:" + paramPOSDetailInfo.getVID();
    }


    //---------------------------w_aid------------------------------


    private void resetState() {
        // Returns every counter and collection to its starting size and value, so the next run
        // clears the reader again and lists indexes from scratch; mode and busy are left
        // unchanged.
        pkIndex = 0;
        pkIndexes = new String[3];
        pkData = new String[3];
        paramIndexes.clear();
        aidsListed = 0;
        paramData = "";
        aidClearState = 0;
    }

    //解析9f06 和9f22
    private void parsePkIndexes(String tlvStr) {
        // Drops the two-character "31" prefix that queryParams checked for, then walks the TLV
        // entries in their order.
        List<TlvEntry2> refdata = TlvParser2.parse(tlvStr.substring(2, tlvStr.length()));
        StringBuilder buff = new StringBuilder();
        // Counts completed key indexes. A fourth or later 9F22 entry grows both arrays by a slot.
        int i = 0;
        for (TlvEntry2 entry : refdata) {
            // The length fields are fixed, 05 for 9F06 and 01 for 9F22, and are not taken from the
            // value. Values 0102030405 and 07 give "9F060501020304059F220107" in one slot.
            if ("9F06".equals(entry.getTag())) {
                buff.append("9F0605");
                buff.append(entry.getValue());
            }
            // Only a 9F22 entry closes a slot, so every 9F06 value seen since the previous 9F22
            // goes into that slot's string.
            if ("9F22".equals(entry.getTag())) {
                buff.append("9F2201").append(entry.getValue());
                // On the fourth key i is 3, so both arrays are copied to length 4 and the new
                // index goes into the added slot. Slots the host did not fill stay null, which
                // addPubKey treats as the end.
                if (i == pkIndexes.length) {
                    pkIndexes = Arrays.copyOf(pkIndexes, i + 1);
                    pkData = Arrays.copyOf(pkData, i + 1);
                }
                pkIndexes[i] = buff.toString();
                i++;
                buff = new StringBuilder();

            }

        }

        AppLog.info("indexICPK[]:" + Arrays.toString(pkIndexes));

    }

    /**
     * Adds one key to the reader. On success it either downloads the next slot or, after the last
     * key the host listed, tells the host the download is finished.
     */
    private void addPubKey(final byte[] pkBytes) {
        AppContext.newlandAdController.adAddPubKey(pkBytes, new AddPubKeyListener() {
            @Override
            public void result(int code) {
                if (code == 0) {
                    AppLog.info("添加公钥成功");
                    pkIndex++;
                    // With two keys listed, pkIndex is 2 after slot 1 is accepted and slot 2 is
                    // null, so sendFinish runs. With four keys the arrays have length 4, and
                    // pkIndex equals that length after slot 3. A failed add posts 111 without
                    // advancing pkIndex.
                    if (pkIndex < pkIndexes.length && pkIndexes[pkIndex] != null) {
                        sendDownload();

                    } else {
                        sendFinish();
                    }
                } else {
                    AppLog.error("添加公钥失败:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                    MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T17") + code);
                }
            }
        });


    }

    /**
     * Writes the key downloaded for the current slot. Slot 0 first clears the reader's keys with
     * adClearPubKey(-1, ...) and adds the key from that callback, so a run replaces the key table
     * instead of adding to it; later slots add directly.
     */
    private void writePubKey() {
        AppLog.info("write pk:" + pkData[pkIndex]);
        final byte[] pkBytes = b.b(pkData[pkIndex]);
        if (pkIndex == 0) {
            AppContext.newlandAdController.adClearPubKey(-1, new ClearPubKeyListener() {
                @Override
                public void result(int code) {
                    if (code == 0) {
                        AppLog.info("清除公钥成功");
                        addPubKey(pkBytes);


                    } else {
                        AppLog.error("清除公钥失败:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T16") + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                    }

                }
            });
        } else {
            addPubKey(pkBytes);

        }
    }

    private void parseParamIndexes(String tlvStr) {
        // Drops the "31", "32" or "33" prefix and splits on the tag: "319F06AA9F06BB" becomes
        // "9F06AA9F06BB", which splits into "", "AA" and "BB". The tag is put back on each piece
        // that is kept.
        String[] ss = tlvStr.substring(2, tlvStr.length()).split("9F06");
        for (int i = 0; i < ss.length; i++) {
            // Empty pieces, such as the leading one above, and pieces containing "11223344" are
            // left out. Pieces from an earlier page merge into the same set.
            if (!"".equals(ss[i]) && ss[i] != null && !ss[i].contains("11223344")) {
                paramIndexes.add("9F06" + ss[i]);
            }


        }
        AppLog.info("indexICParams[]:" + paramIndexes.toString());
    }

    private void addAid(final byte[] paramBytes) {
        AppContext.newlandAdController.adAddAID(paramBytes, new AddAIDListener() {
            @Override
            public void result(int code) {
                if (code == 0) {
                    AppLog.info("添加AID成功");
                    // sendDownload removes each index as it fetches it, so an empty set here means
                    // the AID just written was the last one.
                    if (!paramIndexes.isEmpty()) {
                        sendDownload();
                    } else {
                        sendFinish();
                    }
                } else {
                    AppLog.error("添加AID失败:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                    MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T19") + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Writes paramData to the reader. The first AID of a run clears the reader's AID table with
     * adClearAID and is added from that callback; later ones are added directly.
     */
    private void writeParam() {
        AppLog.info("write param:" + paramData);
        final byte[] paramBytes = b.b(paramData);
        if (aidClearState == 0) {
            AppContext.newlandAdController.adClearAID(new byte[]{0}, new ClearAIDListener() {
                @Override
                public void result(int code) {
                    if (code == 0) {
                        AppLog.info("清除aids成功");
                        addAid(paramBytes);
                        // Set after addAid has been started, so the remaining AIDs of the run skip
                        // the clear; a failed clear leaves it at 0, and resetState sets it back to
                        // 0.
                        aidClearState = 1;
                    } else {
                        AppLog.error("清除aids失败:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T18") + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                    }
                }
            });
        } else {
            addAid(paramBytes);
        }
    }

    /**
     * Tells the host the whole key set (371) or AID set (381) has been written. The result arrives
     * as 120 on success, as 121 when the host refuses it, or as -1, -2, -3 or 121 when an
     * exception is thrown.
     */
    private void sendFinish() {
        // Runs on its own thread because TransHandler.send returns only with the host's reply.
        new Thread() {

            @Override
            public void run() {


                Iso8583Message sendmessage = new Iso8583Message();
                UnionPayBean unionPayData = new UnionPayBean();
                sendmessage.setIsoData(TransType.IC_PK_PARAM_FINISH);
                unionPayData.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayData.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayData.setMsgTypeCode("00");
                unionPayData.setBatchNo(AppContext.batchNo);
                // 371 closes a key run and 381 an AID run, matching the 370 and 380 downloads and
                // the 372 and 382 queries.
                if (mode == 0) {
                    unionPayData.setNetMngInfoCode("371");
                } else {
                    unionPayData.setNetMngInfoCode("381");
                }


                sendmessage.setUnionPay(unionPayData);

                try {
                    byte[] message = MessageBuilder.buildMessage(sendmessage, null);

                    RequestTransBean p1 = new RequestTransBean();
                    p1.field5 = AppContext.getTfjDeviceUid();

                    p1.loginKey = AppContext.getLkValue();
                    p1.macKey = AppContext.getMkValue();
                    p1.operatorCode = AppContext.getOcValue();
                    p1.setData(message);

                    TransHandler transHandle = new TransHandler();
                    ResponseTransBean resp2 = transHandle.send(p1);

                    AppLog.info("debug-31 keyTest,phoneMsgReturnCode:" + resp2.responseCode);


                    // Two checks must pass: the wrapper's responseCode from TransHandler, then
                    // field 39 of the parsed 8583 reply, which the "f39" texts report.
                    if ("00".equals(resp2.responseCode)) {
                        UnionPayBean bean1 = Iso8583Parser.parse(resp2.msg8583, null);
                        if (("00").equals(bean1.responseCode)) {
                            MessageSender.sendMessage(handler, 120);
                        } else {
                            AppLog.info("debug-32 keyTest,field39:" + bean1.responseCode);

                            MessageSender.sendMessage(handler, 121, "dld,f39:" + bean1.responseCode);
                        }
                    } else if ("01".equals(resp2.responseCode) || "02".equals(resp2.responseCode)) {
                        AppLog.error("debug-33 keyTest...");
                        MessageSender.sendMessage(handler, 121, getString(R.string.error_phone_mac));

                    } else {
                        AppLog.error("debug-34 keyTest");
                        MessageSender.sendMessage(handler, 121, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException se) {

                    AppLog.error("debug-35 keyTest", se);
                    MessageSender.sendMessage(handler, -1);
                } catch (ItemIndexException ie) {
                    AppLog.error("debug-36 keyTest", ie);
                    if (1 == ie.index) {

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

    /**
     * Downloads the data for one index: the current key slot in mode 0, or the smallest remaining
     * AID index in mode 1. On success it stores the data and posts 110 so the handler writes it;
     * failures post 111 or a negative code, and the handler then resets the run.
     */
    private void sendDownload() {
        new Thread() {

            @Override
            public void run() {


                Iso8583Message sendmessage = new Iso8583Message();
                UnionPayBean unionPayData = new UnionPayBean();
                sendmessage.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);
                unionPayData.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayData.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayData.setMsgTypeCode("00");
                unionPayData.setBatchNo(AppContext.batchNo);
                String currParamdIndex;
                if (mode == 0) {
                    unionPayData.setNetMngInfoCode("370");
                    // addPubKey calls this for a later slot only while that slot exists and holds
                    // an index.
                    String currPKindex = pkIndexes[pkIndex];
                    AppLog.info("currPKindex:" + currPKindex);
                    unionPayData.setSwitchingData(currPKindex);
                } else {
                    unionPayData.setNetMngInfoCode("380");
                    // With no AID indexes left, this posts 111 and returns before any message is
                    // built.
                    if (paramIndexes.isEmpty()) {
                        MessageSender.sendMessage(handler, 111, "no params.");
                        return;
                    }
                    currParamdIndex = paramIndexes.first();
                    AppLog.info("currParamdIndex:" + currParamdIndex);
                    unionPayData.setSwitchingData(currParamdIndex);

                    // The index leaves the set before the request is sent, so a failed download
                    // does not retry it; addAid relies on the shrinking set to know when to
                    // finish.
                    paramIndexes.remove(currParamdIndex);


                }


                sendmessage.setUnionPay(unionPayData);

                try {
                    byte[] message = MessageBuilder.buildMessage(sendmessage, null);

                    RequestTransBean p1 = new RequestTransBean();
                    p1.field5 = AppContext.getTfjDeviceUid();

                    p1.loginKey = AppContext.getLkValue();
                    p1.macKey = AppContext.getMkValue();
                    p1.operatorCode = AppContext.getOcValue();
                    p1.setData(message);


                    TransHandler transHandle = new TransHandler();
                    ResponseTransBean resp2 = transHandle.send(p1);

                    AppLog.info("debug-1 keyTest,phoneMsgReturnCode:" + resp2.responseCode);

                    if ("00".equals(resp2.responseCode)) {
                        UnionPayBean bean1 = Iso8583Parser.parse(resp2.msg8583, null);
                        if (("00").equals(bean1.responseCode)) {
                            String response = bean1.getSwitchingData();
                            if (response != null) {
                                if (mode == 0) {
                                    // Data is accepted only with the "31" prefix, which is
                                    // stripped, so "31ABCD" stores "ABCD". Other prefixes and a
                                    // missing switching data field post 111.
                                    if (response.startsWith("31")) {
                                        pkData[pkIndex] = response.substring(2, response.length());
                                        MessageSender.sendMessage(handler, 110);
                                    } else {
                                        MessageSender.sendMessage(handler, 111, "no pk. curr index:" + pkIndex);
                                    }
                                } else {
                                    if (response.startsWith("31")) {
                                        paramData = response.substring(2, response.length());
                                        MessageSender.sendMessage(handler, 110);
                                    } else {
                                        MessageSender.sendMessage(handler, 111, "no pk. curr index:" + pkIndex);
                                    }
                                }

                            } else {
                                MessageSender.sendMessage(handler, 111, "no pk.. curr index:" + pkIndex);

                            }


                        } else {
                            AppLog.info("debug-12 keyTest,field39:" + bean1.responseCode);

                            MessageSender.sendMessage(handler, 111, "dld,f39:" + bean1.responseCode);
                        }
                    } else if ("01".equals(resp2.responseCode) || "02".equals(resp2.responseCode)) {
                        AppLog.error("debug-13 keyTest...");
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_phone_mac));

                    } else {
                        AppLog.error("debug-14 keyTest");
                        MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException se) {
                    AppLog.error("debug-15 keyTest", se);
                    MessageSender.sendMessage(handler, -1);

                } catch (ItemIndexException ie) {
                    AppLog.error("debug-16 keyTest", ie);
                    if (1 == ie.index) {

                        MessageSender.sendMessage(handler, -2);
                    } else {
                        MessageSender.sendMessage(handler, -3);
                    }
                } catch (Exception e) {
                    AppLog.error("debug-17 keyTest", e);

                    MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
                }


            }
        }.start();

    }
    //---------------------------w_aid------------------------------

    //----------------------layout控件方法------------------------------------------------


    private void fetchBatchNo() {

        //adFetchUserData
        AppContext.newlandAdController.adFetchUserData(new FetchUserDataListener() {
            // Keeps the first six characters of the reader's user data as AppContext.batchNo,
            // which every host message carries; userData needs at least six characters, or
            // substring throws. The query starts only after this, and queryParams then starts its
            // own thread for the network call.
            @Override
            public void result(String userData, int code) {
                if (code == 0) {
                    AppContext.batchNo = userData.substring(0, 6);
                    new Thread() {
                        @Override
                        public void run() {
                            queryParams();
                        }
                    }.start();
                } else {
                    AppLog.info("流水批次获取失败:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                    MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T20") + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                }

            }
        });

    }

    /**
     * Asks the host which key or AID indexes exist. Keys arrive in one reply. AID lists can come
     * in pages: each "32" page adds to paramIndexes and posts 199 for another query, until a "31"
     * or "33" reply ends the list.
     */
    private void queryParams() {

        new Thread() {

            @Override
            public void run() {


                Iso8583Message sendmessage = new Iso8583Message();
                UnionPayBean unionPayData = new UnionPayBean();
                sendmessage.setIsoData(TransType.IC_PK_PARAM_QUERY);
                unionPayData.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayData.setCardAcceptorId(AppContext.getSecurityCode());
                unionPayData.setMsgTypeCode("00");
                unionPayData.setBatchNo(AppContext.batchNo);
                // Key queries send 372 and AID queries 382. aidsListed changes only in AID mode,
                // so key queries always ask from "313030"; with 12 AIDs listed the switching data
                // is "313" + 1 + "3" + 2 = "313132".
                if (mode == 0) {
                    unionPayData.setNetMngInfoCode("372");
                } else {
                    unionPayData.setNetMngInfoCode("382");
                }

                // "1" and the two-digit number of AIDs listed so far, ASCII as hex ("313030" first)
                unionPayData.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);

                sendmessage.setUnionPay(unionPayData);

                try {
                    // The request carries the built bytes together with the device uid, login key,
                    // MAC key and operator code from AppContext.
                    byte[] message = MessageBuilder.buildMessage(sendmessage, null);

                    RequestTransBean p1 = new RequestTransBean();
                    p1.field5 = AppContext.getTfjDeviceUid();

                    p1.loginKey = AppContext.getLkValue();
                    p1.macKey = AppContext.getMkValue();
                    p1.operatorCode = AppContext.getOcValue();
                    p1.setData(message);


                    TransHandler transHandle = new TransHandler();
                    ResponseTransBean resp2 = transHandle.send(p1);

                    AppLog.info("debug-1 keyTest,phoneMsgReturnCode:" + resp2.responseCode);

                    // Both the wrapper's responseCode and field 39 of the parsed reply must be
                    // "00"; "01" or "02" on the wrapper shows the phone MAC message.
                    if ("00".equals(resp2.responseCode)) {
                        UnionPayBean bean1 = Iso8583Parser.parse(resp2.msg8583, null);
                        if (("00").equals(bean1.responseCode)) {
                            String response = bean1.getSwitchingData();
                            if (response != null) {
                                if (mode == 0) {
                                    // Key lists need the "31" prefix; any other prefix posts 101.
                                    if (response.startsWith("31")) {

                                        parsePkIndexes(response);
                                        MessageSender.sendMessage(handler, 100);
                                    } else {
                                        MessageSender.sendMessage(handler, 101, "no pk.");
                                    }
                                } else {
                                    // An AID reply whose prefix is not 31, 32 or 33 posts no
                                    // message, and the run stops there.
                                    if (response.startsWith("31") || response.startsWith("33")) {

                                        parseParamIndexes(response);
                                        // Set back to 0 once the list is complete, so the next AID
                                        // run queries from the first page.
                                        aidsListed = 0;
                                        MessageSender.sendMessage(handler, 100);
                                    } else if (response.startsWith("32")) {
                                        // more indexes follow: collect them and query the next page
                                        parseParamIndexes(response);
                                        // Counts the tags in the raw reply: "329F06AA9F06BB"
                                        // splits into "32", "AA" and "BB", adding 3 - 1 = 2.
                                        // Pieces that parseParamIndexes skips or merges are still
                                        // counted.
                                        aidsListed += response.split("9F06").length - 1;
                                        MessageSender.sendMessage(handler, 199);
                                    }

                                }

                            } else {
                                MessageSender.sendMessage(handler, 101, "no pk..");

                            }

                        } else {
                            AppLog.info("debug-2 keyTest,field39:" + bean1.responseCode);
                            MessageSender.sendMessage(handler, 101, "f39:" + bean1.responseCode);
                        }
                    } else if ("01".equals(resp2.responseCode) || "02".equals(resp2.responseCode)) {
                        AppLog.error("debug-3 keyTest...");
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_phone_mac));
                    } else {
                        AppLog.error("debug-4 keyTest");
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
                    }
                } catch (SocketCoreException se) {
                    AppLog.error("debug-5 keyTest", se);
                    MessageSender.sendMessage(handler, -1);
                } catch (ItemIndexException ie) {
                    AppLog.error("debug-6 keyTest", ie);
                    if (1 == ie.index) {

                        MessageSender.sendMessage(handler, -2);
                    } else {
                        MessageSender.sendMessage(handler, -3);
                    }
                } catch (Exception e) {
                    AppLog.error("debug-7 keyTest", e);
                    MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
                }


            }
        }.start();


    }

    /**
     * Reads the reader's details. Success and failure both go through 300, so the text reaches
     * resultText on the main thread.
     */
    private void readDeviceInfo() {
        AppContext.newlandAdController.adGetPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo ref, int code) {
                if (code == 0) {
                    MessageSender.sendMessage(handler, 300, formatDeviceInfo(ref));
                } else {
                    AppLog.error("getDeviceInfo,:" + AppContext.appRouter.formatError(code, ErrorCategory.NL));

                    MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":T21") + AppContext.appRouter.formatError(code, ErrorCategory.NL));
                }
            }
        });
    }

    private void startRemoteUpdate() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // mode is set first because every later step reads it, from the query code to the
            // writer chosen on 110.
            case R.id.add_pk_btn:
                mode = 0;
                // Without a ready device the user is prompted and nothing is sent.
                if (CommonUtils.isDeviceReady(this)) {
                    try {
                        // The catch covers only starting the fetch; reader failures come back
                        // through the listener as 101.
                        fetchBatchNo();
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T23"));

                    }
                } else {
                    CommonUtils.promptDevice(KeyTestME11.this);
                }
                break;
            case R.id.add_aid_btn:
                mode = 1;
                if (CommonUtils.isDeviceReady(this)) {
                    try {
                        fetchBatchNo();
                    } catch (Exception e) {
                        MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T24"));
                    }
                } else {
                    CommonUtils.promptDevice(KeyTestME11.this);
                }
                break;
            case R.id.read_version_btn:
                try {
                    readDeviceInfo();
                } catch (Exception e) {
                    AppLog.error("KeyTest ,e:", e);
                    MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":T26"));
                }
                break;
            case R.id.remote_update_btn:


                // The update starts only on "sure". busy is set first so the back key shows the
                // waiting text; an exception clears busy and reports code 202.
                AlertDialog.Builder any = new AlertDialog.Builder(KeyTestME11.this);
                any.setTitle("Are you sure?");
                any.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            busy = true;
                            startRemoteUpdate();

                        } catch (Exception e) {
                            busy = false;
                            MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":T25"));
                        }


                    }


                });


                any.create();
                any.show();
                break;
            case R.id.main_head_back:
                // Sets deviceKind to MERCHANT before closing this screen.
                AppContext.deviceKind = ScreenType.MERCHANT;
                finish();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the scrolling result text, the progress views and the button listeners. A
        // disconnected device only triggers a warning; the buttons stay wired, and onClick checks
        // readiness again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);
        ((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");
        resultText = (TextView) findViewById(R.id.result_show_01);
        resultText.setMovementMethod(ScrollingMovementMethod.getInstance());
        progressText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        progressText.setText("0%");

        if (!AppContext.deviceConnected) {
            CommonUtils.showMessage(this, getString(R.string.device_out));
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
        // Listeners and worker threads read this field when they finish, so from here on they pass
        // null to MessageSender instead of this Activity's handler.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN; both are consumed and
        // do nothing. Back is consumed too, and while busy it shows the waiting text instead of
        // closing.
        if (keyCode != 25 && keyCode != 24) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (busy) {
                    CommonUtils.showMessage(this, getString(R.string.waiting));
                } else {
                    this.finish();
                }

                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        return true;


    }

}
