/*
 * Voids an earlier card sale. onCreate checks network and device model, starts a 60 s countdown
 * and sends the void from a worker thread, which builds an ISO 8583 message from values held in
 * AppContext. Building and parsing both call back into convert, which asks the card device for a
 * MAC and polls for it. Outcomes are posted as integer codes to the handler, which on the UI
 * thread stops the countdown and shows the success or failure layout. The trading flag gates the
 * back key, and the continue button opens the order screen.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.OrderScreen;

/**
 * 撤销交易 (ME11): the void of a sale paid with the ME11, as NLUndoTrading does it for the ME30, with the MAC
 * computed by the ME11.
 */
public class ME11UndoTrading extends Activity implements View.OnClickListener, TextConverter {
    /**
     * Root of the result screen; its background drawable is switched between the success and
     * failure images.
     */
    private RelativeLayout contentLayout;
    /**
     * 标题view
     */
    private TextView titleView;

    /**
     * 结果图像view
     */
    private ImageView resultImage;

    /**
     * 倒计时TextView
     */
    private TextView countDownView;

    /**
     * 秒TextView
     */
    private TextView secondsView;

    /**
     * 秒标签TextView
     */
    private TextView secondLabel;

    /**
     * 继续刷卡Button
     */
    private Button continueButton;

    /**
     * 撤销失败标签TextView
     */
    private TextView failLabel;

    /**
     * 撤销失败原因TextView
     */
    private TextView failReason;

    /**
     * 计时器
     */
    private TimeoutTimer timeoutTimer;

    /**
     * Backend result code parsed from the 8583 reply. It is written on the request thread and read
     * only for logging in sendEndPboc.
     */
    private String responseCode;

    /**
     * mac holds the last MAC accepted by convert, and newMac is filled by the device callback.
     * convert clears both before it asks the device.
     */
    private String mac = null;
    private String newMac = null;
    /**
     * Starts true, so the back key stays blocked until a result or an early failure clears it.
     */
    private boolean trading = true;

    /**
     * Created on the main thread while the activity is built, so every result below is applied on
     * the UI thread. Any message ends the trade and stops the countdown, so the timeout error
     * cannot overwrite the result shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for every code, so after any result the back key leads to the navigation
            // screen instead of showing the toast.
            trading = false;
            // If the timer already finished and showed its timeout error, a result arriving later
            // still replaces that screen.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // Codes 100, -200, -700, -600 and -100 come from the request path. All of them except
            // -101 also end the PBOC flow for IC cards.
            switch (msg.what) {
                case 100:// 撤销成功
                    endPbocSucceeded();
                    // firstRunFlag is set on success and on a plain request failure (-100), but
                    // not on the timeout or MAC codes.
                    AppContext.firstRunFlag = true;
                    showSuccess();
                    break;
                case -200:// 网络超时
                    endPbocFailed();
                    // -200 and the timer's onFinish use the same timeout text, so a socket failure
                    // and a silent 60 s wait look alike to the user.
                    showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -700:// 报文mac错误
                    endPbocFailed();
                    // -700 and -600 both come from ItemIndexException in sendUndoRequest; they
                    // differ only in the reason text.
                    showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -600:// 手机mac错误
                    endPbocFailed();
                    showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                // obj may carry the reason text. When it is null, an empty reason is shown.
                case -100:// 请求失败
                    endPbocFailed();
                    AppContext.firstRunFlag = true;
                    String errorMsg0 = msg.obj == null ? "" : (String) msg.obj;
                    showError(errorMsg0);
                    break;
                // -101 is posted by sendEndPboc itself, so it must not call endPbocFailed again,
                // or a device failure would repeat endPBOC.
                case -101:// 只显示错误
                    String errorMsg1 = msg.obj == null ? "" : (String) msg.obj;
                    showError(errorMsg1);
                    break;
            }
        }
    };

    /**
     * 开始撤销
     */
    private void startUndo() {
        // Without a network no timer is started, and trading is cleared so the user can leave.
        boolean isConnected = CommonUtils.isNetworkConnected(this);
        if (isConnected) {// 网络可用时,发送撤销请求
            // The timer and worker start only when the network is up and the ME11 model check
            // passes; otherwise the error is shown at once from onCreate.
            boolean isModelSupported = CommonUtils.isModelSupported(DeviceModel.ME11);
            if (isModelSupported) {
                // 60 s timeout with one tick per second: 60000 / 1000 gives 60 countdown updates.
                timeoutTimer = new TimeoutTimer(60000L, 1000L);
                timeoutTimer.start();

                // Set before the thread starts, so back stays blocked for the whole request.
                trading = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendUndoRequest();
                        } catch (Exception e) {
                            // Any exception escaping sendUndoRequest still reaches the UI as a
                            // -100 failure.
                            MessageSender.sendMessage(handler, -100, ":D54");// D.发送信息给服务器时出现的异常:54
                        }
                    }
                }.start();
            } else {
                showError(getString(R.string.device_out));
            }
        } else {
            trading = false;
            showError(getString(R.string.network_not_connected));
        }
    }

    /**
     * The ME11 has no end step for an IC card session (its read ends it, as ME11Trading and ME11BalanceQuery
     * show), so only the outcome is logged.
     */
    private void sendEndPboc(final boolean isSuccess) {
        // responseCode may still be null here when the failure happened before the backend reply
        // was parsed.
        AppLog.debug("undo trading, responseCode:" + responseCode + ", success:" + isSuccess);
    }

    /**
     * Runs on a worker thread and blocks, because building and parsing the message call convert(),
     * which waits for the device MAC. Every outcome is posted to handler.
     */
    private void sendUndoRequest() {
        // msg carries the ISO 8583 transaction type and orderMsg the field values; orderMsg is
        // attached to msg only after all fields are set.
        Iso8583Message msg = new Iso8583Message();
        UnionPayBean orderMsg = new UnionPayBean();

        msg.setIsoData(TransType.PURCHASE_VOID);

        orderMsg.setProcessCode("200000");// 交易处理码
        // Amount, trace number and the original-sale values set below are read from AppContext as
        // they stand when the worker runs.
        orderMsg.setAmount(AppContext.transAmount);// 金额
        orderMsg.setSystemsTraceAuditNumber(AppContext.traceNo);// POS流水号

        // The entry mode depends on the card type and on whether deviceIdFlag equals the all-F
        // value treated as no PIN. For any other deviceLinkFlag, no entry mode, PIN or card fields
        // are set.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {// 磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {// 无密码时
                orderMsg.setPosEntryModeCode("022");
            } else {
                // The magnetic PIN branch adds PIN and security control fields but sets no PIN
                // capture code.
                orderMsg.setPosEntryModeCode("021");
                // deviceIdFlag is sent as the PIN.
                orderMsg.setPin(AppContext.deviceIdFlag);
                // 控制信息，包括：PIN加密方式，PIN加密密钥索引
                orderMsg.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {// ic卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {// 无密码时
                orderMsg.setPosEntryModeCode("052");
            } else {
                orderMsg.setPosEntryModeCode("051");
                // IC cards with a PIN also send the PIN capture code 12, which the magnetic branch
                // leaves unset.
                orderMsg.setPosPinCaptureCode("12");
                orderMsg.setPin(AppContext.deviceIdFlag);
                // 控制信息，包括：PIN加密方式，PIN加密密钥索引
                orderMsg.setSecurityControlInfo("2000000000000000");
            }
            // The card fields from here on are sent only for IC cards.
            orderMsg.setPan(AppContext.deviceSerialFlag);// 主账号
            orderMsg.setDateExpiration(AppContext.deviceBindFlag);// 卡的有效期
            orderMsg.setCardSequenceNumber(AppContext.deviceReadyFlag);
            // The network management, terminal ability and card condition codes are fixed values
            // for every IC void.
            orderMsg.setNetMngInfoCode("000");
            orderMsg.setTerminalAbility("5");
            orderMsg.setCardConditionCode("0");
        }

        orderMsg.setPosConditionCode("00");// 受卡方的条件码
        // Track 2 and the fields below are set for every card type, including when deviceLinkFlag
        // matches neither branch.
        orderMsg.setTrack2(AppContext.deviceVersionFlag);// 2磁道数据

        // The retrieval reference number and the original batch and trace numbers set below tie
        // this void to the earlier sale.
        orderMsg.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);// 检索参考号
        // Terminal and acceptor ids come from AppContext getters, the same source as the keys
        // placed in the request wrapper below.
        orderMsg.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 受卡方终端标识码
        orderMsg.setCardAcceptorId(AppContext.getSecurityCode());// 受卡方标识码
        orderMsg.setCurrencyCode("156");// 货币代码
        orderMsg.setMsgTypeCode("23");// 消息类别码

        orderMsg.setBatchNo(AppContext.batchNo);// 批次号
        orderMsg.setSourceBatchNo(AppContext.sourceBatchNo);// 原交易批次号
        orderMsg.setSourcePosRequestId(AppContext.sourcePosRequestId);// 原交易流水号
        // Attached last, so the builder sees every field set above.
        msg.setUnionPay(orderMsg);

        try {
            // 打包成8583报文
            byte[] msg8583 = MessageBuilder.buildMessage(msg, ME11UndoTrading.this);
            // 请求结构
            RequestTransBean request = new RequestTransBean();
            // Besides the packed message, the request wrapper carries the device id and session
            // keys from AppContext; TransHandler.send blocks this worker until a reply arrives or
            // a socket failure is thrown.
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();
            request.setData(msg8583);

            // 发送请求,接收返回结果
            ResponseTransBean responseBean = new TransHandler().send(request);
            // responseBean.responseCode is the transport result. Only "00" leads to parsing the
            // 8583 reply, and that reply's own code then decides success.
            if ("00".equals(responseBean.responseCode)) {
                // Parsing calls convert again, so a second device MAC round may block here;
                // responseCode is kept in the field for the sendEndPboc log.
                responseCode = Iso8583Parser.parse(responseBean.msg8583, this).getResponseCode();// 后台返回码,00成功
                if ("00".equals(responseCode)) {// 交易成功
                    MessageSender.sendMessage(handler, 100);
                } else {
                    // Any non-00 backend code is described through appRouter and shown through the
                    // -100 branch.
                    String desc = AppContext.appRouter.describeError(responseCode, ErrorCategory.TRANS);
                    MessageSender.sendMessage(handler, -100, desc);
                }
            } else if ("01".equals(responseBean.responseCode)
                    || "02".equals(responseBean.responseCode)) {
                // Transport codes 01 and 02 both show the phone MAC text, but through -100, so
                // firstRunFlag is also set, unlike the -600 path.
                MessageSender.sendMessage(handler, -100,
                        getString(R.string.error_phone_mac));
            } else {
                // Any other transport code is logged with a fixed tag and shown as a generic
                // error.
                AppLog.error("UndoTrading-641");
                MessageSender.sendMessage(handler, -100,
                        getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            // Socket failures are shown as the network timeout message.
            MessageSender.sendMessage(handler, -200);
        } catch (ItemIndexException e) {
            // Index 1 is reported as the phone MAC error (-600). Any other index is reported as
            // the message MAC error (-700).
            if (1 == e.index) {
                MessageSender.sendMessage(handler, -600);
            } else {
                MessageSender.sendMessage(handler, -700);
            }
        } catch (Exception e) {
            // Other exceptions from build, send or parse end here, so the -100 with :D54 in
            // startUndo mostly comes from exceptions thrown while the fields are set before this
            // try.
            AppLog.error("UndoTrading-23", e);
            MessageSender.sendMessage(handler, -100,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Switches the screen to the failure layout. It touches views, so it must run on the UI thread
     * (handler or timer).
     */
    private void showError(String error) {
        // Hides the countdown views and reveals the continue button, the wrong icon and both
        // failure texts; an empty error leaves the reason blank.
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondsView.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);

        resultImage.setVisibility(View.VISIBLE);

        titleView.setText(getString(R.string.transaction_error));

        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);

        resultImage.setImageResource(R.drawable.wrong);

        failReason.setText(error);
    }

    /**
     * Both endPboc helpers act only when the card was an IC card, and then only log through
     * sendEndPboc.
     */
    private void endPbocFailed() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendEndPboc(false);
        }
    }

    private void endPbocSucceeded() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            sendEndPboc(true);
        }
    }

    /**
     * Switches to the success layout and keeps only the continue button active.
     */
    private void showSuccess() {
        // Counterpart of showError: hides the countdown and failure texts, recolors the title and
        // shows the success icon.
        contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
        titleView.setText(getString(R.string.repeal_succecss));
        titleView.setTextColor(Color.rgb(255, 108, 0));
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.success);
        countDownView.setVisibility(View.GONE);
        secondsView.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);

        failLabel.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);

        continueButton.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // The casts assume transaction_layout holds views of these types under these ids; the
        // continue button is wired here but shown only by the result layouts.
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondsView = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        continueButton.setOnClickListener(this);
    }

    /**
     * Called from the worker thread during build and parse. It sleeps while polling, so it must
     * never run on the main thread.
     */
    @Override
    public String convert(String pin) {
        // Both fields are reset so a MAC from an earlier call is not returned for this pin.
        mac = null;
        newMac = null;
        // The listener writes newMac only on success; on failure it just logs, so the loop below
        // runs all its rounds and returns null.
        AppContext.newlandAdController.adGetMAC(pin, new GetMACListener() {

            @Override
            public void result(String result, int resultCode) {
                // resultCode 0 is the only success; any other value is turned into text with the
                // NL error category for the log.
                if (resultCode == 0) {
                    newMac = result;
                    AppLog.debug("get mac:" + newMac);
                } else {
                    String errorMsg = AppContext.appRouter.describeError(resultCode, ErrorCategory.NL);
                    AppLog.debug("计算mac失败:" + errorMsg);
                }
            }
        });
        // Polls every 200 ms for up to 101 rounds, about 101 × 200 = 20.2 s. If nothing arrives,
        // null is returned.
        for (int i = 0; i <= 100; i++) {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + newMac + ",mac:" + mac);
                // Each round sleeps first, so even an immediate device reply is returned after at
                // least 200 ms.
                if (newMac == null) {
                    continue;// 还没算出新的mac
                }
                if (newMac.equals(mac)) {
                    continue;// 新的mac没变
                }
                mac = newMac;
                break;// 新的mac算出来了
            } catch (InterruptedException e) {
                i--;// 被中断的这次不计入次数
            }
        }
        AppLog.debug("generate mac: " + mac);
        return mac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // Continue opens the order screen and closes this one.
                Intent crossIntent = new Intent(this, OrderScreen.class);
                startActivity(crossIntent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // transaction_layout must provide every id that initViews looks up.
        setContentView(R.layout.transaction_layout);

        // Views must be bound before startUndo, which can call showError at once.
        initViews();
        startUndo();
    }

    /**
     * 计时器,用来检测是否超时
     */
    class TimeoutTimer extends CountDownTimer {
        /**
         * millisInFuture and countDownInterval are passed to CountDownTimer unchanged; startUndo
         * uses 60000 and 1000.
         */
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Callbacks run on the thread that created the timer, the main thread here, so calling
            // showError directly is allowed.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms shows 59.
            long seconds = millisUntilFinished / 1000;
            // Only secondsView is updated; countDownView and secondLabel stay as they are until a
            // result hides them.
            secondsView.setText(seconds + "");
        }
    }

    @Override
    protected void onDestroy() {
        // Worker threads read this field at the moment they post, so results arriving after
        // destroy no longer target this handler.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // used starts true; only keys other than volume and back fall through to the default
        // handling.
        boolean used = true;
        switch (keyCode) {
            default:
                // Volume keys are consumed and do nothing.
                if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
                    return true;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (trading) {
                        CommonUtils.showToast(this, getString(R.string.trading));// 正在交易不能返回
                        // Breaking here leaves used true, so the back press is consumed.
                        break;
                    }
                    // With no trade running, back opens the navigation screen and closes this one
                    // instead of returning to the previous activity.
                    Intent natigationIntent = new Intent(this, UINavi.class);
                    startActivity(natigationIntent);
                    finish();
                } else {
                    // Other keys get the Activity's default handling and its return value.
                    used = super.onKeyDown(keyCode, event);
                }
                break;
        }
        return used;
    }
}
