/*
 * Runs a card balance inquiry on one screen. onCreate shows the progress layout, and startQuery
 * checks the network and the reader, starts a 60 s countdown and runs queryBalance on a worker
 * thread. queryBalance builds an ISO 8583 balance request from card data in AppContext, sends it
 * through BalanceSearchHandler and parses the reply. As the message's TextConverter, the activity
 * gets a MAC from the reader in convert by polling fields that a listener fills. Results reach the
 * main-thread Handler as integer codes; it stops the countdown and shows the result or failure
 * layout, and for IC cards codes 0 and -1 also start undoTrade.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.pay.trade.model.c;
import com.landicorp.pay.trade.b_2;
import com.landicorp.basereader.e;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.BalanceSearchHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QPBalanceQuery extends Activity implements View.OnClickListener,
        TextConverter {
    private RelativeLayout ingLayout;
    private RelativeLayout resultLayout;
    private TextView countdownText;
    private TextView resultText;
    private Button backButton;
    /**
     * Set only when the transport reply code is 00 and the ISO 8583 reply has been parsed;
     * undoTrade later sends it to the reader as bytes.
     */
    private String responseCode;    //后台返回码
    /**
     * Created in startQuery. handleMessage, stopWithError and stopWithSuccess all cancel it, so it
     * has to exist before any message is handled.
     */
    private BalanceCountDownTimer timer; //查询过程倒计时

    /**
     * 从iso8583data中获得additional_amount，格式化金额信息
     */
    private String formatBalance(String amountIso) {
        // Takes the last 12 characters as an amount in cents: "…000000012345" gives 12345 / 100 =
        // 123.45 and returns "￥123.45". Input shorter than 12 characters throws
        // StringIndexOutOfBoundsException, and non-numeric text throws NumberFormatException;
        // queryBalance's general catch turns either one into error_other_code.
        String balance1 = amountIso.substring(amountIso.length() - 12,
                amountIso.length());
        AppLog.log("balance1=" + balance1);
        double balance = Double.parseDouble(balance1) / 100;
        return "￥" + String.format("%.2f", balance);
    }

    /**
     * Written on the worker thread before message 0 is sent; showResult reads it later on the main
     * thread.
     */
    private String balance; // 查询返回的金额

    /**
     * 初始化UI控件，并添加按键事件
     */
    private void initViews() {
        // Looks views up in whichever layout was set last, so it must run again after every
        // setContentView(R.layout.balance_query); otherwise the fields would point at replaced
        // views.
        ingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        backButton = (Button) findViewById(R.id.result_back);
        // The result back button sets deviceKind to TOOL, opens UINavi and finishes, the same exit
        // that onClick and the back key use.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QPBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                QPBalanceQuery.this.finish();
            }
        });
    }

    /**
     * 开始查询操作
     */
    private void startQuery() {
        // 网络连接问题
        if (!CommonUtils.isNetworkConnected((Context) this)) {
            // Both early exits happen before the timer is created and leave tradingInProgress at
            // its initial true.
            showFailure(getString(R.string.network_not_connected));
            return;
        }
        // 设备问题
        if (!CommonUtils.isDeviceAvailable(DeviceModel.Qpos)) {
            showFailure(getString(R.string.device_out));
            return;
        }
        // 启动查询倒计时
        timer = new BalanceCountDownTimer(60 * 1000, 1000);
        // Counts 60 000 ms in steps of 1 000 ms; onTick shows whole seconds left and onFinish
        // shows the timeout failure.
        timer.start();
        tradingInProgress = true;
        // queryBalance does blocking network and reader work, so it runs off the main thread. Any
        // exception escaping it is reported as message -1 with :E27, which goes through
        // stopWithError.
        new Thread() {
            public void run() {
                try {
                    queryBalance();
                } catch (Exception e) {
                    MessageSender.send(handler, -1,
                            ":E27");
                }
            }
        }.start();
    }

    /**
     * 账户查询发生错误，展示错误，并模拟撤销
     *
     * @param stringBuffer 错误原因
     */
    private void stopWithError(String stringBuffer) {
        // Clears the in-progress flag and stops the countdown before showing the reason. When
        // AppContext.cardType is IC_CARD it also starts undoTrade, which runs on its own thread
        // and does not delay the failure screen.
        tradingInProgress = false;
        timer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            undoTrade(); // 模拟撤消
        }
        showFailure(stringBuffer);
    }

    /**
     * 展示查询结果
     */
    private void stopWithSuccess() {
        // Same order as stopWithError but ending in showResult; the undo for IC cards is started
        // and its outcome is not awaited.
        tradingInProgress = false;
        timer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            undoTrade(); // 模拟撤消
        }
        showResult();
    }

    /**
     * 查询失败时的界面
     *
     * @param failStr 失败原因
     */
    private void showFailure(String failStr) {
        // Reloads the balance_query layout and rebinds the views, because showResult or an earlier
        // failure may have replaced the content view. It then hides the progress part and puts the
        // reason into the balance_failed text.
        setContentView(R.layout.balance_query);
        initViews();
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String result = getResources().getString(R.string.balance_failed,
                failStr);
        resultText.setText(result);
        resultText.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Written by the reader listener registered in convert and read by the polling loop there.
     */
    private String pendingMac = null; // 设备回调返回的mac
    /**
     * Takes pendingMac's value when the loop in convert accepts it; convert returns this field.
     */
    private String confirmedMac = null; // 查询变更后的值

    /**
     * IC卡查询结束后，向设备提交后台返回码，模拟撤销
     */
    private void undoTrade() {
        // On a new thread, puts the stored responseCode into a new c instance as bytes and passes
        // it with a b_2 listener to the reader API in AppContext. The a(int, String) overload
        // reports -101 with :E30# and the status, and the other overload does nothing.
        new Thread() {
            @Override
            public void run() {
                try {
                    c card = new c();
                    card.a(CommonUtils.toBytes(responseCode));
                    AppLog.log("undo trading, responseCode:" + responseCode);
                    // 调用SDK方法
                    AppContext.landiApi.a(card, new b_2() {
                        @Override
                        public void a(int status, String msg) {
                            // A -101 message only shows the failure screen, so a failed undo never
                            // starts another undo.
                            MessageSender.send(handler, -101, getString(
                                    R.string.error_call_dev, ":E30#") + status);
                        }

                        @Override
                        public void a(com.landicorp.a.a.a.a.b result) {

                        }
                    });
                } catch (Exception e) {
                    // Any exception while building or making the call also reports -101, this time
                    // with :E31.
                    MessageSender.send(handler, -101,
                            getString(R.string.error_call_dev, ":E31"));
                }
            }
        }.start();
    }

    /**
     * Starts true, and startQuery sets it true again; only handleMessage, stopWithError and
     * stopWithSuccess set it false. onKeyDown reads it to hold the back key.
     */
    private boolean tradingInProgress = true;

    /**
     * Made with no Looper argument while the activity is constructed, so it handles messages on
     * the main thread; worker threads reach the views through it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, including -101 from the undo thread, first stops the timer and clears
            // the flag; the switch then picks the screen.
            tradingInProgress = false;
            timer.cancel();
            // Codes not listed here only stop the timer and clear the flag.
            switch (msg.what) {
                // -101 is a reader call failure and is shown without an undo.
                case -101:
                    showFailure(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // -1 carries server and general errors and goes through stopWithError, which
                // undoes IC card queries.
                case -1:
                    stopWithError(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // -6 and -7 come from ItemIndexException with index 1 and with any other index; -2
                // comes from SocketCoreException. None of these paths starts an undo.
                case -6:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case -7:
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case -2:
                    showFailure(getString(R.string.balance_out));
                    break;
                // 0 means success; queryBalance has already set balance.
                case 0:
                    stopWithSuccess(); // 展示查询结果
                    break;
            }
        }
    };

    /**
     * 展示查询结果
     */
    private void showResult() {
        // Replaces the progress layout with the result layout. The time shown is the phone's clock
        // when this runs, not a time from the reply, and the card number is
        // AppContext.deviceSerialFlag after CommonUtils.maskPan.
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(balance);
        // 获得当前系统时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.balance_time)).setText(simpleDateFormat
                .format(new Date()));
        ((TextView) findViewById(R.id.balance_cardno)).setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        // The header back icon and the return button are both routed to onClick.
        this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        this.findViewById(R.id.main_head_back).setOnClickListener(this);// 返回
        this.findViewById(R.id.balance_return).setOnClickListener(this);// 返回
    }

    /**
     * 通过设备计算报文的mac，并等待设备返回结果
     */
    @Override
    public String convert(String data) {
        // The QPOS reader finishes the MAC of the XOR block (as QPTrading has it); the result arrives
        // asynchronously through the listener.
        pendingMac = null;
        // Both fields are cleared first, so a value left over from an earlier convert call cannot
        // end this wait.
        confirmedMac = null;
        // The listener keeps only the first 8 characters of what the reader reports, and it is
        // registered before the request below is sent.
        AppContext.xposApi.a(new com.dspread.xpos.a_2.j() {
            @Override
            public void e(String mac) {
                pendingMac = mac.substring(0, 8);
                AppLog.log("get mac:" + pendingMac);
            }
        });
        // The hex input is turned into bytes, HexUtil.calculateMac reduces it, and the result goes
        // to the reader in hex form together with the argument 5.
        AppContext.xposApi.a(HexUtil.bytesToHex(HexUtil.calculateMac(CommonUtils.hexStringToBytes(data))), 5);
        // 设备确认的mac
        int i = 0;
        // Polls every 200 ms for at most 101 rounds, about 20 s, and interrupts do not count
        // toward the limit. A MAC for this call ends the wait. On timeout null is returned. A
        // device error is only logged, so the loop still waits out the full time.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.log("sleep oldMac" + pendingMac + ",mac:" + confirmedMac);
                if (pendingMac != null) {
                    if (!pendingMac.equals(confirmedMac)) {
                        confirmedMac = pendingMac;
                        break;
                    }
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }

        }
        // The result is either the 8-character value or null after the timeout.
        AppLog.log("generate mac: " + confirmedMac);
        return confirmedMac;
    }

    /**
     * 执行查询报文的组装和解析
     */
    public void queryBalance() {

        // 按照不同的方式，封装对应的公共域
        UnionPayBean unionpay = new UnionPayBean();
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) { // the card as QPSwipAndPIN leaves it (as QPTrading reads it)
            // Sixteen F characters in deviceIdFlag select the branch with no PIN; any other value
            // is sent as the PIN itself along with security control 2000000000000000. For example,
            // a magnetic card with a PIN gets entry mode 021, and one without gets 022.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionpay.setPosEntryModeCode("022");
            } else {
                unionpay.setPosEntryModeCode("021");
                unionpay.setPin(AppContext.deviceIdFlag);
                unionpay.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionpay.setPosEntryModeCode("052");
            } else {
                unionpay.setPosEntryModeCode("051");
                unionpay.setPosPinCaptureCode("12");
                unionpay.setPin(AppContext.deviceIdFlag);
                unionpay.setSecurityControlInfo("2000000000000000");
            }
            // Only the IC branch copies card number, expiry, sequence number and IC data from
            // AppContext. A deviceLinkFlag that matches neither card type leaves entry mode, PIN
            // and these fields unset.
            unionpay.setPan(AppContext.deviceSerialFlag);
            unionpay.setDateExpiration(AppContext.deviceBindFlag);
            unionpay.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionpay.setICSystemRelated(AppContext.deviceTypeFlag);
            unionpay.setNetMngInfoCode("000");
            unionpay.setTerminalAbility("5");
            unionpay.setCardConditionCode("0");
        }
        // 处理码
        unionpay.setProcessCode("310000");
        // 系统跟踪号
        unionpay.setSystemsTraceAuditNumber(AppContext.traceNo);
        // 服务点条件码
        unionpay.setPosConditionCode("00");
        // 二磁道数据
        unionpay.setTrack2(AppContext.deviceVersionFlag);
        // 终端号
        unionpay.setCardAcceptorTerminalId(AppContext.getTerminalId());
        // 商户编号
        unionpay.setCardAcceptorId(AppContext.getMerchantId());
        // 交易货币代码
        unionpay.setCurrencyCode("156");
        // 报文类型码
        unionpay.setMsgTypeCode("01");
        // 批次号
        unionpay.setBatchNo(AppContext.batchNo);
        // POS终端操作员代号
        unionpay.setOperator("01 ");

        Iso8583Message message = new Iso8583Message();

        message.setUnionPay(unionpay);
        // 查询交易
        message.setIsoData(TransType.BALANCE);
        try {
            // MessageBuilder receives this activity as its TextConverter, so a MAC request through
            // convert can block this worker thread for about 20 s.
            byte[] data = MessageBuilder.buildMessage(message, this);
            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getTfjDeviceUid(); // the phone, as the other balance screens send it
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            request.setData(data);
            // This local variable shadows the Handler field, which is why the replies below use
            // this.handler.
            BalanceSearchHandler handler = new BalanceSearchHandler();
            ResponseTransBean resPacket =
                    handler.send(request);
            // There are two levels of codes: resPacket.responseCode is the transport result, and
            // only when it is 00 is the ISO 8583 reply parsed for its own response code.
            if ("00".equals(resPacket.responseCode)) {
                UnionPayBean unionPay = Iso8583Parser.parse(resPacket.msg8583, this);
                // Stored in the field so that undoTrade can pass it to the reader later.
                this.responseCode = unionPay.getResponseCode();
                // 银联返回成功
                if ("00".equals(responseCode)) {
                    // balance must be set before message 0 is sent, because the success path shows
                    // it.
                    balance = formatBalance(unionPay.getAdditionalAmount());
                    MessageSender.send(this.handler, 0);
                } else {
                    // 银联返回错误
                    MessageSender.send(
                            this.handler,
                            -1,
                            AppContext.appRouter.resolveError(responseCode, ErrorCategory.BALANCE));
                }
            } else if ("01".equals(resPacket.responseCode) || "02".equals(resPacket.responseCode)) {
                // Transport codes 01 and 02 both map to the phone MAC error, and 10 maps to
                // timeout. Any other code reports error_other_code.
                MessageSender.send(this.handler, -1, getString(R.string.error_phone_mac));
            } else if ("10".equals(resPacket.responseCode)) {
                MessageSender.send(this.handler, -1, getString(R.string.error_trade_time_out));
            } else {
                MessageSender.send(this.handler, -1, getString(R.string.error_other_code));
            }

        } catch (SocketCoreException e) {
            // A socket failure reports -2, which shows balance_out without an undo.
            MessageSender.send(this.handler, -2);
        } catch (ItemIndexException e) {
            // Index 1 maps to the phone MAC text through -6, and any other index maps to the 8583
            // MAC text through -7.
            if (1 == e.index) {
                MessageSender.send(this.handler, -6);
            } else {
                MessageSender.send(this.handler, -7);
            }
        } catch (Exception e) {
            // Anything else, including failures in parsing or in formatBalance, reports
            // error_other_code through -1.
            MessageSender.send(this.handler, -1, getString(R.string.error_other_code));
        }

    }

    @Override
    public void onClick(View view) {
        // Both ids set deviceKind to TOOL, open UINavi and finish; other ids are ignored.
        switch (view.getId()) {
            case R.id.main_head_back:
                Intent intent = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                QPBalanceQuery.this.finish();
                break;
            case R.id.balance_return:
                Intent intent1 = new Intent(this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent1);
                QPBalanceQuery.this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the progress layout and binds its views before startQuery, which may replace them
        // at once with a failure screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        this.initViews();
        // 开始查询操作
        this.startQuery();
    }

    @Override
    protected void onDestroy() {
        // Drops the Handler field; a worker thread that reports after this point reads null from
        // this.handler.
        handler = null;
        super.onDestroy();
    }

    /**
     * 屏蔽音量按键，查询进行中拦截返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true without calling super, so they do nothing on this screen. Back
        // is consumed in both states: it shows a toast while tradingInProgress is set, and
        // otherwise takes the same exit as the back buttons.
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (tradingInProgress) {
                    CommonUtils.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(this, UINavi.class);
                    AppContext.deviceKind = ScreenType.TOOL;
                    startActivity(intent);
                    QPBalanceQuery.this.finish();
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    class BalanceCountDownTimer extends CountDownTimer {

        public BalanceCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs after 60 s with no handled message and shows the network timeout failure; the
            // worker thread is not stopped here.
            countdownText.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds, rounded down: 45 800 ms shows 45.
            long leftTime = millisUntilFinished / 1000;
            countdownText.setText("" + leftTime);
        }
    }

}
