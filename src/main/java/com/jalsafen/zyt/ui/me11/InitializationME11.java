/*
 * Runs the first-time setup of an ME11 reader connected over Bluetooth as a chain of background
 * steps that report back through one main-thread Handler keyed by integer codes. The chain is:
 * parameter update on the server when not logged in, optional master-key injection into the
 * reader, reading the stored batch and trace numbers from the reader, an ISO 8583 sign-in that
 * returns two working keys, injecting those keys, then writing the advanced trace number back to
 * the reader. Positive codes move to the next step or change the status text, negative codes end
 * the run on a result screen, and -3 restarts from the parameter update. The fields masterKey,
 * batchNo, pinKey and macKey carry data between steps, and active stops further work once a result
 * is shown or the user leaves.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ErrorCategory;

/**
 * ME11初始化设备
 */
public class InitializationME11 extends Activity {

    /**
     * Progress text during the run; showResult rebinds it to the result layout's label and writes
     * the final message there.
     */
    private TextView statusLabel;

    private Button backButton;

    /**
     * Set by the failure branches before showResult is called; read only in showResult.
     */
    private boolean initFinished = false;

    /**
     * Counts sign-in attempts starting at 1: case -3 increments it and signIn compares it with 3,
     * so "96"/"97" replies allow three sign-ins in all (1 to 2 retry, 2 to 3 retry, then signIn
     * sees 3 and fails with the delay message).
     */
    private int signInRetryCount = 1;

    /**
     * Gate for the whole chain: the handler ignores every message once it is false, and device
     * callbacks check it before starting the next step. Cleared by each terminal branch,
     * showResult, the back button and the Back key.
     */
    private boolean active = true;

    /**
     * "1" for the first run started when not logged in, "0" on the retry path; it goes into the
     * parameter request and makes startKeyLoad skip or perform master-key injection.
     */
    private String updateFlag = "0";

    /**
     * Created with the no-argument constructor while the activity is built on the UI thread, so
     * messages dispatch on the main looper; worker threads and device callbacks reach the views
     * only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops any message that arrives after a result is shown or the user has left, so a
            // late callback cannot overwrite the result screen.
            if (!active)
                return;
            switch (msg.what) {
            // Parameter update failed: besides marking the device uninitialised, this clears the
            // params-updated flag and records an ME11 Bluetooth DeviceProfile.
            case -1:
                // 参数更新，失败！
                String errorMsg = (String) msg.obj;
                initFinished = true;
                // 设备参数状态
                AppContext.setParamsUpdated(InitializationME11.this, false);
                AppContext.setDeviceInitialized(InitializationME11.this, false);
                active = false;
                AppContext.updateDeviceProfile(true,
                        new DeviceProfile(DeviceModel.ME11,
                                ConnectionType.BLUETOOTH), InitializationME11.this);
                showResult(false,
                        getString(R.string.params_update_failed, errorMsg));
                break;
            // Sign-in or key-injection failure; unlike case -1 it leaves the params-updated flag
            // as it was.
            case -2:
                // 签到，失败！
                errorMsg = (String) msg.obj;
                initFinished = true;
                AppContext.setDeviceInitialized(InitializationME11.this, false);
                active = false;
                showResult(false,
                        getString(R.string.init_sign_in_failed, errorMsg));
                break;
            // Retry request: after the increment, a count of 2 or 3 reruns the parameter update
            // with flag "0", which also re-injects the master key; at 4 it stops with sign-in
            // failure T1. Removing pending -3 messages keeps a queued retry from firing after that
            // failure.
            case -3:
                signInRetryCount++;
                if (signInRetryCount > 3) {
                    handler.removeMessages(-3);
                    Message errMsg = new Message();
                    errMsg.what = -2;
                    errMsg.obj = "T1";
                    handler.sendMessage(errMsg);
                } else {
                    retryUpdateParams();
                }
                break;
            // Generic failure used for reader errors, a missing connection and exceptions escaping
            // the worker threads.
            case -100:
                // 初始化失败！
                errorMsg = (String) msg.obj;
                initFinished = true;
                AppContext.setDeviceInitialized(InitializationME11.this, false);
                active = false;
                showResult(false, getString(R.string.init_failed, errorMsg));
                break;
            // Parameters arrived; startKeyLoad runs the next step on its own thread because it
            // talks to the reader.
            case 1:
                // 获取密钥
                AppContext.setParamsUpdated(InitializationME11.this, true);
                startKeyLoad();
                break;
            case 2:
                // 获取工作密钥
                startWorkingKeyThread();
                break;
            // Trace number saved on the reader: mark the device initialised, store the model and
            // show success.
            case 100:
                // 初始化成功！
                AppContext.firstRunFlag = true;
                // 设备参数状态
                AppContext.setDeviceInitialized(InitializationME11.this, true);
                AppContext.saveDeviceModel(InitializationME11.this, DeviceModel.ME11);
                active = false;
                showResult(true, getString(R.string.init_success));
                break;
            // Codes 201 to 209 only change the status text; each step sends its code as it starts.
            case 201:
                statusLabel.setText("请求服务器 ......");
                break;
            case 204:
                statusLabel.setText("正在校验数据......");
                break;
            case 205:
                statusLabel.setText("注入终端数据......");
                break;
            case 206:
                statusLabel.setText("校验终端数据......");
                break;
            case 207:
                statusLabel.setText("检验数据合法性......");
                break;
            case 208:
                statusLabel.setText("获取终端数据......");
                break;
            case 209:
                statusLabel.setText("服务器下发数据......");
                break;
            case 202:
                statusLabel.setText("正在传输数据......");
                break;
            }
        }
    };

    /**
     * 保存TraceNumber
     */
    private void saveTraceNumber(String number) {
        // Status 205 goes out first; the save result arrives later through the listener.
        MessageSender.sendMessage(handler, 205);
        // Writes the combined batch and trace string back to the reader, the same value
        // fetchBatchNo reads on the next run. Error code 0 ends the run with 100; any other code
        // fails it with T15 plus the described reader error.
        AppContext.newlandAdController.adSaveUserData(number, new SaveUserDataListener() {
            public void result(int errorCode) {
                if (errorCode == 0) {
                    AppLog.info("更新批次号+流水号，成功");
                    MessageSender.sendMessage(handler, 100);
                } else {
                    AppLog.info("12保存流水号失败errCode:"
                            + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL));
                    // 初始化失败！
                    MessageSender.sendMessage(handler, -100,
                            getString(R.string.error_call_dev, ":T15")
                                    + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * 显示结果
     */
    private void showResult(boolean startApp, String result) {
        // Clears active itself so the handler ignores later messages even on paths that did not
        // clear it first.
        active = false;
        // Swapping the layout detaches the progress views, so the label and button are looked up
        // again below.
        setContentView(R.layout.initialization_result_layout);
        ImageView iv = (ImageView) findViewById(R.id.title);
        iv.setImageResource(R.drawable.me11_face);
        backButton = (Button) findViewById(R.id.back);
        statusLabel = (TextView) findViewById(R.id.initialing_label);
        statusLabel.setText(result);
        // Only finishes; active is already false at this point.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!startApp && initFinished) {

        }
    }

    /**
     * 检查设备
     */
    private void checkDevice() {
        // Work starts only with a connected reader, an active screen and a non-empty serial
        // number, which the parameter request carries. If connected but not active nothing
        // happens; otherwise the connection tip is shown and the screen closes one second later.
        if (AppContext.deviceConnected) {
            if (active) {
                if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
                    runInitThread();
                } else {
                    // 请确认ME11蓝牙设备已连好
                    MessageSender.sendMessage(handler, -100,
                            getString(R.string.connect_device_tips));
                    finishDelayed();
                }
            }
        } else {
            // 请确认ME11蓝牙设备已连好
            MessageSender.sendMessage(handler, -100,
                    getString(R.string.connect_device_tips));
            finishDelayed();
        }
    }

    /**
     * 异常退出关闭
     */
    private void finishDelayed() {
        // Posted after the -100 message, so the result screen appears and stays for one second
        // before finish.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InitializationME11.this.finish();
            }
        }, 1000);
    }

    /**
     * Entry of the chain on a background thread, since updateParams waits on the network. A
     * logged-out user gets a parameter update with flag "1"; a logged-in one goes straight to
     * reading batch and trace numbers. Any exception escaping the step becomes failure T05.
     */
    private void runInitThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isLoggedIn()) {
                        updateFlag = "1";
                        updateParams();
                    } else {
                        fetchBatchNo();
                    }
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -100,
                            getString(R.string.error_call_dev, ":T05"));
                }
            }
        }.start();
    }

    /**
     * Hex master key from a successful parameter update; loadMasterKey converts it to bytes and
     * injects it.
     */
    private String masterKey;

    /**
     * 更新参数
     */
    private void updateParams() {
        // Called only from worker threads; status 201 reaches the UI while the request runs.
        MessageSender.sendMessage(handler, 201);
        try {
            // 参数更新
            RequestUpdateParamBean request = new RequestUpdateParamBean();
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();
            request.setData(AppContext.getSerialNumber(), updateFlag);
            AppLog.info("debug-2" + request.toString());
            UpdateParamsHandler send = new UpdateParamsHandler();
            ResponseUpdateParamBean response = send.send(request);
            // "00" stores the master key and terminal and shop codes, then sends 1; "01" to "05"
            // map to fixed messages and any other code is reported as T06 with the code appended,
            // all through -1.
            if ("00".equals(response.responseCode)) {
                masterKey = response.masterKeyValue;
                AppContext.saveTerminalCode(this, response.terminalCode);
                AppContext.saveShopCode(this, response.shopCode);
                MessageSender.sendMessage(handler, 1);
            } else if ("01".equals(response.responseCode)) {
                // 登录凭证失效
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.login_overdue));
            } else if ("02".equals(response.responseCode)) {
                // 报文手机MAC不正确
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("03".equals(response.responseCode)) {
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(response.responseCode)) {
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(response.responseCode)) {
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.params_update_failed_03));
            } else {
                // 参数更新失败!
                MessageSender.sendMessage(handler, -1,
                        ":T06#" + response.responseCode);
            }
        } catch (SocketCoreException e) {
            // No network is reported through -1, the same as a server rejection.
            MessageSender.sendMessage(handler, -1,
                    getString(R.string.network_not_connected));
        } catch (ItemIndexException e) {
            AppLog.error("Initialization-2", e);
            // The exception's index separates the phone MAC check (1) from the ISO 8583 message
            // MAC (any other value).
            if (1 == e.index) {
                // 报文手机MAC不正确!
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.error_phone_mac));
            } else {
                // 报文MAC不正确!
                MessageSender.sendMessage(handler, -1,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLog.error("fatal err:", e);
            MessageSender.sendMessage(handler, -1, ":T07");
        }
    }

    /**
     * Retry path from case -3; flag "0" makes startKeyLoad inject the master key before the batch
     * and trace read.
     */
    private void retryUpdateParams() {
        new Thread() {
            @Override
            public void run() {
                updateFlag = "0";
                updateParams();
            }
        }.start();
    }

    /**
     * Flag "1" (first run from runInitThread) skips master-key injection and reads batch and trace
     * directly; flag "0" injects the key first, and loadMasterKey then calls fetchBatchNo from its
     * callback.
     */
    private void startKeyLoad() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(updateFlag)) {
                        fetchBatchNo();
                    } else {
                        loadMasterKey();
                    }
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -100,
                            getString(R.string.error_call_dev, ":T08"));
                }
            }
        }.start();
    }

    /**
     * An exception thrown while starting injection ends the run as failure T13.
     */
    private void startWorkingKeyThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    loadWorkingKey();
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -100,
                            getString(R.string.error_call_dev, ":T13"));
                }
            }
        }.start();
    }

    /**
     * Batch number from the sign-in reply, compared in updateTraceNumber with AppContext.batchNo,
     * which came from the reader.
     */
    private String batchNo;

    /**
     * 读取批次号、流水号
     */
    private void fetchBatchNo() {
        MessageSender.sendMessage(handler, 208);
        // The reader returns one string holding batch then trace; on success sign-in starts on a
        // new thread because signIn waits on the network.
        AppContext.newlandAdController.adFetchUserData(new FetchUserDataListener() {
            public void result(String traceNumberValue, int errCode) {
                if (errCode == 0) {
                    AppLog.info("读取批次号流水号成功" + traceNumberValue);
                    // The stored batch and trace numbers are used when the device returns them;
                    // otherwise they start from "000001000001".
                    String No = "";
                    if (!TextUtils.isEmpty(traceNumberValue)) {
                        No = traceNumberValue;
                    } else {
                        // 批次号和流水号默认为000001
                        No = "000001000001";
                    }
                    // Splits the string in half, e.g. "000003000127" gives batch "000003" and
                    // trace "000127"; with an odd length the trace half gets the extra character.
                    int halfLen = No.length() / 2;
                    AppContext.batchNo = No.substring(0, halfLen);
                    AppContext.traceNo = No.substring(halfLen, No.length());
                    new Thread() {
                        public void run() {
                            AppLog.info("debug-6");
                            // Skipped if the user left while the reader was answering.
                            if (active) {
                                signIn();
                            }
                        }
                    }.start();
                } else {
                    // 读取批次号、流水号失败！
                    AppLog.info("读取批次号失败errCode:"
                            + AppContext.appRouter.describeError(errCode, ErrorCategory.NL));
                    // A reader error here ends the run with T09 plus the described error.
                    MessageSender.sendMessage(handler, -100, getString(R.string.error_call_dev, ":T09")
                            + AppContext.appRouter.describeError(errCode, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Binds the progress screen; its back button also clears active so running steps stop
     * advancing.
     */
    private void bindViews() {
        ImageView iv = (ImageView) findViewById(R.id.title);
        iv.setImageResource(R.drawable.me11_face);
        statusLabel = (TextView) findViewById(R.id.initialing_label);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                active = false;
                finish();
            }
        });
    }

    /**
     * Second half of the sign-in switching data as hex; passed as the first key to adDisperseWKey.
     */
    private String macKey;

    /**
     * First half of the switching data as hex; passed as the second key to adDisperseWKey.
     */
    private String pinKey;

    /**
     * Injects the two working keys from sign-in into the reader. On success with the screen still
     * active it advances the trace number; error codes 2001 and 2002 send -3, restarting from the
     * parameter update with master-key injection, and any other code fails sign-in with T14.
     */
    protected void loadWorkingKey() {
        MessageSender.sendMessage(handler, 204);
        byte[] macKeyData = ISOUtils.hex2byte(macKey);
        byte[] queryKeyData = ISOUtils.hex2byte(pinKey);
        AppContext.newlandAdController.adDisperseWKey(macKeyData, queryKeyData, 1, 3, 2,
                new DisperseWKeyListener() {
                    public void result(int errorCode) {
                        if (errorCode == 0) {
                            AppLog.info("导入工作密钥成功");
                            if (active) {
                                updateTraceNumber();
                            }
                        } else {
                            AppLog.info("导入工作密钥失败:"
                                    + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL));
                            // 重新签到
                            if (2002 == errorCode) {
                                MessageSender.sendMessage(handler, -3);
                            } else if (2001 == errorCode) {
                                MessageSender.sendMessage(handler, -3);
                            } else {
                                MessageSender.sendMessage(handler, -2, getString(R.string.error_call_dev, ":T14")
                                        + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL));
                            }
                        }
                    }
                });
    }

    /**
     * Runs after the working keys are injected and relies on batchNo from the sign-in reply. A new
     * batch resets the trace to "000001"; the same batch increments the stored trace, e.g.
     * "000127" becomes 128, formatted by CommonUtils.formatSixDigits. The result is saved to the
     * reader as batch followed by trace.
     */
    public void updateTraceNumber() {
        // 如果流水号为新批次号则从000001开始
        if (!AppContext.batchNo.equals(batchNo)) {
            AppContext.traceNo = "000001";
            AppContext.batchNo = batchNo;
        } else {
            AppContext.traceNo = CommonUtils.formatSixDigits(Integer.parseInt(AppContext.traceNo) + 1);
        }
        saveTraceNumber(AppContext.batchNo + AppContext.traceNo);
    }

    /**
     * Injects the master key from the parameter update; reached only with updateFlag "0". Success
     * with the screen active continues to fetchBatchNo, while a failure goes through -1, so the
     * run ends as a parameter-update failure with T14.
     */
    public void loadMasterKey() {
        MessageSender.sendMessage(handler, 207);
        byte[] masterZKeyData = ISOUtils.hex2byte(masterKey);
        AppContext.newlandAdController.adDisperseTMK(masterZKeyData, 1,
                new DisperseTMKListener() {
                    public void result(int errorCode) {
                        if (errorCode == 0) {
                            if (active) {
                                // 更新参数流水号重置
                                fetchBatchNo();
                            }
                            AppLog.info("下载主密钥成功");
                        } else {
                            AppLog.info("下载主密钥失败:"
                                    + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL)
                                    + ",eventId:" + errorCode);
                            MessageSender.sendMessage(handler, -1, getString(R.string.error_call_dev, ":T14")
                                    + AppContext.appRouter.describeError(errorCode, ErrorCategory.NL));
                        }
                    }
                });
    }

    /**
     * 签到
     */
    public void signIn() {
        // Waits on the network; runs on the worker thread started in fetchBatchNo.
        MessageSender.sendMessage(handler, 209);
        try {
            // Builds an ISO 8583 sign-in from the trace and batch numbers just read from the
            // reader and the stored terminal and security codes, then wraps the encoded bytes in a
            // transport request with the login credentials.
            Iso8583Message message = new Iso8583Message();
            UnionPayBean unionPay = new UnionPayBean();
            message.setIsoData(TransType.SIGN_IN);
            unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPay.setCardAcceptorId(AppContext.getSecurityCode());
            unionPay.setMsgTypeCode("00");
            unionPay.setBatchNo(AppContext.batchNo);
            unionPay.setNetMngInfoCode("001");
            unionPay.setOperator("01 ");
            message.setUnionPay(unionPay);
            byte[] content = MessageBuilder.buildMessage(message, null);
            TransHandler send = new TransHandler();
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();
            request.setData(content);
            ResponseTransBean response = send.send(request);
            // Two levels of result: the transport code in response.responseCode, then the ISO 8583
            // response code parsed from msg8583.
            if ("00".equals(response.responseCode)) {
                byte[] resData = response.msg8583;
                AppLog.info("resData:" + IsoUtils.bytesToHex(resData));
                UnionPayBean responseData = Iso8583Parser.parse(resData, null);
                if ("00".equals(responseData.getResponseCode())) {
                    batchNo = responseData.getBatchNo();
                    // Switching data holds both keys as one hex string split in half: for 64
                    // characters, positions 0 to 31 become pinKey and 32 to 63 macKey.
                    String keys = responseData.getSwitchingData();
                    int keyLen = (keys.length()) / 2;
                    pinKey = keys.substring(0, keyLen).toString();
                    macKey = keys.substring(keyLen, keys.length());
                    MessageSender.sendMessage(handler, 2);
                } else if ("97".equals(responseData.getResponseCode()) || "96".equals(responseData.getResponseCode())) {
                    // 系统异常，签到失败！
                    if (signInRetryCount == 3) {
                        // After two retries signInRetryCount is 3, so this attempt ends the run
                        // instead of asking for another retry.
                        MessageSender.sendMessage(handler, -2, getString(R.string.bind_dev_delay10));
                    } else {
                        // Case -3 raises the count and reruns the parameter update with flag "0"
                        // before signing in again.
                        MessageSender.sendMessage(handler, -3);
                    }
                } else if ("03".equals(responseData.getResponseCode())) {
                    // 清除参数更新状态
                    AppContext.setParamsUpdated(this, false);
                    MessageSender.sendMessage(handler, -2, getString(R.string.init_sign_in_err_03));
                } else {
                    // 签到失败！
                    MessageSender.sendMessage(handler, -2, ":T10#" + responseData.getResponseCode());
                }
            } else if ("01".equals(response.responseCode)) {
                // 登录凭证失效
                MessageSender.sendMessage(handler, -2, getString(R.string.login_overdue));
            } else {
                // 签到失败！
                MessageSender.sendMessage(handler, -2, ":T11#" + response.responseCode);
            }
        } catch (SocketCoreException e) {
            AppLog.error("Initialization failed-22", e);
            // Network and MAC failures here go through -2, which leaves the params-updated flag
            // untouched.
            MessageSender.sendMessage(handler, -2, getString(R.string.network_not_connected));
        } catch (ItemIndexException e) {
            AppLog.error("Initialization failed-2", e);
            if (1 == e.index) {
                // 报文手机MAC不正确!
                MessageSender.sendMessage(handler, -2, getString(R.string.error_phone_mac));
            } else {
                // 报文MAC不正确!
                MessageSender.sendMessage(handler, -2, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLog.error("Initialization failed-2", e);
            MessageSender.sendMessage(handler, -2, ":T12" + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
        setContentView(R.layout.initialization_layout);
        bindViews();
        // Starts the chain only after the views are bound, since the handler writes to
        // statusLabel.
        checkDevice();
    }

    @Override
    protected void onDestroy() {
        // Worker threads and device callbacks read this field each time they report, so any report
        // after destruction passes null to MessageSender.
        this.handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed; Back clears active before finishing so pending callbacks stop
        // advancing and queued messages are ignored.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            active = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        try {
            new Thread();
            // Sleeps one second on the thread calling onPause before the pause proceeds.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
