/*
 * Runs a card balance inquiry through a Newland card reader. onCreate checks the network and the
 * ME30 device, starts a 60-second countdown and sends the request from a worker thread.
 * sendBalanceQuery fills a UnionPayBean from card data held in AppContext, builds an ISO 8583
 * message whose MAC comes from convert via the reader, sends it and parses the reply. The worker
 * reports only by numeric messages to the handler, which swaps in a result or failure layout on
 * the main thread. For IC cards the reader's PBOC session is ended once an outcome arrives.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 新大陆-余额查询-60秒倒计时
 */
public class NLBalanceQuery extends Activity implements View.OnClickListener, TextConverter
{
    /**
     * Built in the constructor, which runs on the main thread, so handleMessage runs there too and
     * may touch views. Workers hold no views and report only through it.
     */
    private Handler handler;

    private RelativeLayout balanceIngLayout, balanceResultLayout;

    private TextView countdownText;

    private TextView resultText;

    private Button backButton;

    /**
     * Set by the worker before it posts message 0, so showResult can read it on the main thread
     * afterwards.
     */
    private String balanceAmount;

    /**
     * The response code parsed from the ISO 8583 reply. It is also logged when the PBOC session
     * ends.
     */
    private String responseCode;

    /**
     * Written by the reader's GetMACListener callback and polled by convert. It is reset to null
     * at the start of each convert call.
     */
    private String mac = null;

    /**
     * The MAC that convert last accepted and returns. It is reset with mac, so any non-null
     * callback value ends the wait.
     */
    private String lastMac = null;

    /**
     * Starts true and is cleared by every message the handler receives. While it is true,
     * onKeyDown blocks the back key with a tip.
     */
    private boolean tradeInProgress = true;

    /**
     * Created in startBalanceQuery before the worker thread starts, so it is non-null whenever
     * handleError or handleSuccess cancel it.
     */
    private BalanceCountdown countDownTimer;
    
    public NLBalanceQuery()
    {
        handler = new Handler()
        {
            // Any message first clears tradeInProgress. Then msg.what picks the outcome: 0 is
            // success, -1, -2, -6 and -7 go through handleError, and -101 goes straight to
            // showFailure.
            public void handleMessage(Message msg)
            {
                tradeInProgress = false;
                // 消息
                switch (msg.what)
                {
                    case -1:
                        // 交易失败
                        handleError(msg.obj == null ? "" : (String)msg.obj);
                        break;
                    case 0:
                        // 交易成功
                        handleSuccess();
                        break;
                    case -2:
                        // 网络异常
                        handleError(getString(R.string.balance_out));
                        break;
                    case -6:
                        // Sent when MessageBuilder or the parser throws ItemIndexException with
                        // index 1.
                        handleError(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                        break;
                    case -7:
                        // Sent for an ItemIndexException with any index other than 1.
                        handleError(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                        break;
                    // Only endPbocSession posts -101. It skips handleError, so the timer is not
                    // cancelled and the session end is not retried.
                    case -101:
                        // 设备调用失败
                        showFailure(  msg.obj ==null?"":(String)msg.obj);
                        break;
                }

            }
        };
    }

    /**
     * Takes the last 12 characters as a whole number of cents and divides by 100. For example, a
     * value ending in 000000012345 gives ￥123.45. Input shorter than 12 characters throws
     * StringIndexOutOfBoundsException, which sendBalanceQuery's generic catch reports as a -1
     * error.
     */
    private String formatBalance(String balance)
    {
        String balance1 = balance.substring(balance.length() - 12, balance.length());
        AppLog.debug("balance1=" + balance1);
        String result = "￥" + String.format("%.2f", (Double.parseDouble(balance1) / 100));
        return result;
    }

    /**
     * Calls endPBOC on a new thread so the blocking reader call stays off the main thread. The
     * listener's result code is ignored. A thrown exception posts -101 with the ":D31" tag.
     */
    private void endPbocSession(final boolean finished)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    AppLog.debug("balance query, responseCode:" +  responseCode);
                    AppContext.newlandBtController.endPBOC(new EndPBOCListener()
                    {
                        @Override
                        public void result(final int code)
                        {
                        }
                       
                    });

                }
                catch (Exception e)
                {
                    MessageSender.sendMessage(handler, -101, getString(R.string.error_call_dev,":D31"));
                    AppLog.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * Must run after each setContentView of balance_query, because the fields hold the views of
     * whichever layout was inflated last.
     */
    private void initViews()
    {
        balanceIngLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);

        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        backButton = (Button) findViewById(R.id.result_back);

        // Goes back to UINavi with deviceKind set to TOOL and finishes this activity. onClick and
        // the back key do the same.
        backButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(NLBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * 发起余额查询请求 1.判断网络是否链接 1-1.已经链接则判断设备是否连接 1-1-1.已经连接，发起余额查询请求 1-1-2.未连接，提示异常信息 2.未链接，提示异常信息
     */
    private void startBalanceQuery()
    {
        // Both early returns show the failure layout before any timer or thread is created, so
        // countDownTimer stays null on these paths.
        if (!CommonUtils.isNetworkConnected(this))
        {
            showFailure(getString(R.string.network_not_connected));
            return;
        }

        boolean isDeviceStarting = CommonUtils.isDeviceConnected(DeviceModel.ME30);

        if (!isDeviceStarting)
        {
            showFailure(getString(R.string.device_out));
            return;
        }

        // 60000 ms total with a tick each 1000 ms. The countdown runs on its own; only handleError
        // and handleSuccess stop it.
        countDownTimer = new BalanceCountdown(60000, 1000);
        countDownTimer.start();

        tradeInProgress = true;
        // The request runs on a worker because sendBalanceQuery does network I/O and convert
        // blocks for up to about 20 seconds.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    sendBalanceQuery();
                }
                catch (Exception e)
                {
                    // Catches only what escapes sendBalanceQuery's own catch blocks, and tags it
                    // ":D28".
                    MessageSender.sendMessage(handler, -1 ,getString(R.string.error_call_dev,":D28"));
                }
            }
        }).start();
    }

    private void handleError(String errorMessage)
    {
        tradeInProgress = false;
        countDownTimer.cancel();
        // Only IC-card trades open a PBOC session on the reader, so only they need it ended.
        if("IC_CARD".equals(AppContext.deviceLinkFlag)){
            endPbocSession(false);
        }
       
        showFailure(errorMessage);
    }

    private void handleSuccess()
    {
        tradeInProgress = false;
        countDownTimer.cancel();
        if("IC_CARD".equals(AppContext.deviceLinkFlag)){
            endPbocSession(true);
        }
        showResult();
    }

    private void showFailure(String info)
    {
        // Re-inflates the progress layout and rebinds the views, since showResult or an earlier
        // layout may have replaced them. The progress panel is then hidden and the result panel
        // shown.
        setContentView(R.layout.balance_query);
        initViews();

        balanceIngLayout.setVisibility(View.INVISIBLE);
        balanceResultLayout.setVisibility(View.VISIBLE);
        String balanceFailed = getResources().getString(R.string.balance_failed, info);
        resultText.setText(balanceFailed);
        resultText.setTextColor(getResources().getColor(R.color.black));
    }

    private void showResult()
    {
        // Uses a separate layout, so the fields bound by initViews no longer refer to views on
        // screen. Its back controls are handled by onClick.
        setContentView(R.layout.balance_query_result);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
        ((TextView) findViewById(R.id.balance)).setText(balanceAmount);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));

        ((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.cardNo);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * Called by MessageBuilder while the request is built, on the worker thread started in
     * startBalanceQuery. It blocks and polls, so it must never run on the main thread.
     */
    @Override
    public String convert(String mac8583)
    {
       
        // Both values are cleared first, so a MAC left over from an earlier call cannot end this
        // wait. Only a callback from this getMAC request can.
        mac = null;
        lastMac = null;
        AppContext.newlandBtController.getMAC(mac8583, new GetMACListener()
        {
            
            @Override
            public void result(String mac8583, int code)
            {
                 // Only code 0 stores the MAC. On failure the error is logged and mac stays null,
                 // so the loop runs to its limit and null is returned.
                 if (code == 0)
                 {
                     mac = mac8583;
                     AppLog.debug("get mac:" + mac);
                 }
                 else
                 {
                     AppLog.debug("计算mac失败:" + AppContext.appRouter.describeError(code,ErrorCategory.NL));
                 }
            }
        });
        
        // 等待设备回调新的MAC，最多约20秒
        int count = 0;
        while (true)
        {
            // The limit is about 101 polls of 200 ms, so roughly 20 seconds. If no value
            // arrives by then, the result is null.
            if (count > 100)
            {
                break;
            }

            try
            {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + mac + ",mac:" + lastMac);
                if (mac != null && !mac.equals(lastMac))
                {
                    lastMac = mac;
                    break;
                }
                count++;
            }
            catch (InterruptedException e)
            {
                // An interrupt is swallowed and the poll is retried without raising count, so
                // interrupts do not shorten the wait.
                continue;
            }
        }

        AppLog.debug("generate mac: " + lastMac);
        return lastMac;
    }

    public void sendBalanceQuery()
    {
        UnionPayBean unionPaybean = new UnionPayBean();
        // Only MAGNETIC_CARD and IC_CARD set an entry mode. Any other deviceLinkFlag sends the
        // request without an entry mode, PIN or IC fields.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag))
        {
            // 磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag))
            {
                // When deviceIdFlag equals the all-F value, entry mode 022 is used with no PIN.
                // Otherwise 021 is used, deviceIdFlag is sent as the PIN, and security control
                // info is set.
                unionPaybean.setPosEntryModeCode("022");
            }
            else
            {
                unionPaybean.setPosEntryModeCode("021");
                unionPaybean.setPin(AppContext.deviceIdFlag);
                unionPaybean.setSecurityControlInfo("2000000000000000");
            }
        }
        else if ("IC_CARD".equals(AppContext.deviceLinkFlag))
        {
            // IC卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag))
            {
                // Same split for IC cards: 052 without a PIN, or 051 with PIN capture code 12, the
                // PIN and security control info.
                unionPaybean.setPosEntryModeCode("052");
            }
            else
            {
                unionPaybean.setPosEntryModeCode("051");
                unionPaybean.setPosPinCaptureCode("12");

                unionPaybean.setPin(AppContext.deviceIdFlag);

                unionPaybean.setSecurityControlInfo("2000000000000000");

            }

            // 卡号
            unionPaybean.setPan(AppContext.deviceSerialFlag);
            // 卡的有效期
            unionPaybean.setDateExpiration(AppContext.deviceBindFlag);
            // 卡的序列号
            unionPaybean.setCardSequenceNumber(AppContext.deviceReadyFlag);

            // IC卡数据域
            unionPaybean.setICSystemRelated(AppContext.deviceTypeFlag);
            unionPaybean.setNetMngInfoCode("000");
            unionPaybean.setTerminalAbility("5");
            unionPaybean.setCardConditionCode("0");
        }
         unionPaybean.setProcessCode("310000");
         unionPaybean.setSystemsTraceAuditNumber(AppContext.traceNo);
         unionPaybean.setPosConditionCode("00");

        // 卡信息
        unionPaybean.setTrack2(AppContext.deviceVersionFlag);

        unionPaybean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPaybean.setCardAcceptorId(AppContext.getSecurityCode());
        unionPaybean.setCurrencyCode("156");
        unionPaybean.setMsgTypeCode("01");
        unionPaybean.setBatchNo(AppContext.batchNo);
        unionPaybean.setOperator("01 ");

        Iso8583Message iso8583Message = new Iso8583Message();
        iso8583Message.setUnionPay(unionPaybean);
        iso8583Message.setIsoData(TransType.BALANCE);

        try
        {
            // Passes this activity as the TextConverter, so the builder calls convert on this
            // worker thread to get the MAC from the reader.
            byte[] _8583Msg = MessageBuilder.buildMessage(iso8583Message, this);

            RequestTransBean request = new RequestTransBean();
            request.field5 = AppContext.getTfjDeviceUid();
            request.loginKey = AppContext.getLkValue();
            request.macKey = AppContext.getMkValue();
            request.operatorCode = AppContext.getOcValue();

            request.setData(_8583Msg);
            // 发送请求
            BalanceSearchHandler searchHandler = new BalanceSearchHandler();
            ResponseTransBean response = searchHandler.send(request);

            // The transport code is checked first. Only 00 leads to parsing the ISO 8583 reply,
            // whose own response code then decides between success and a described error.
            if ("00".equals(response.responseCode))
            {
                // The parser also gets this activity as its converter, so convert may run again
                // here. A MAC mismatch surfaces as ItemIndexException.
                UnionPayBean msgBean = Iso8583Parser.parse(response.msg8583, NLBalanceQuery.this);
                responseCode = msgBean.getResponseCode();
                if("00".equals(responseCode)){
                    // balanceAmount must be set before message 0 is posted, because handleSuccess
                    // reads it on the main thread.
                    balanceAmount = formatBalance(msgBean.getAdditionalAmount());
                    MessageSender.sendMessage(handler, 0);
                }else{
                    String errMsg = AppContext.appRouter.describeError(responseCode, ErrorCategory.BALANCE);
                    MessageSender.sendMessage(handler, -1, errMsg);
                }
            } else if ("01".equals(response.responseCode)||"02".equals(response.responseCode))
            {
                MessageSender.sendMessage(handler, -1 , getString(R.string.error_phone_mac));
            }else if("10".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1 , getString(R.string.error_trade_time_out));
            }
        }
        catch (SocketCoreException e)
        {
            // 网络异常
            AppLog.error("Trading failed-2", e);
            // SocketCoreException maps to -2, which the handler shows as the balance_out string.
            MessageSender.sendMessage(handler, -2);
        }
        catch (ItemIndexException e)
        {
            AppLog.error("Trading failed-2", e);
            // MAC校验失败
            if (1 == e.index)
            {
                MessageSender.sendMessage(handler, -6);
            }
            else
            {
                MessageSender.sendMessage(handler, -7);
            }
        }
        catch (Exception e)
        {
            // 交易异常
            AppLog.error("Trading failed-2", e);
            MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    @Override
    public void onClick(View v)
    {
        // The header back arrow and the return button both exist only in the result layout shown
        // by showResult.
        switch (v.getId())
        {
            case R.id.main_head_back:
            case R.id.balance_return:
                Intent intent = new Intent(NLBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        initViews();
        // Runs after initViews, because startBalanceQuery's early failure paths and the countdown
        // write to the bound views.
        startBalanceQuery();
    }

    class BalanceCountdown extends CountDownTimer
    {

        public BalanceCountdown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Sets 0 on the countdown text of the current layout and shows the timeout failure.
            // tradeInProgress is not cleared here.
            countdownText.setText("0");
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
            }
            // 超时，提示失败
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // 显示剩余秒数
            long seconds = millisUntilFinished / 1000;
            countdownText.setText(seconds + "");
        }

    }

    @Override
    protected void onDestroy()
    {
        // Drops the activity's handler reference as it is destroyed.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys fall through with isDown still true, so they are consumed and do nothing.
        // Other keys except back go to the default handling.
        boolean isDown = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is refused while the trade runs. Otherwise it navigates to UINavi just like
                // the result-screen buttons.
                if (tradeInProgress)
                {
                    CommonUtils.showTip(NLBalanceQuery.this, getString(R.string.trading));
                }
                else
                {
                    Intent intent = new Intent(NLBalanceQuery.this, UINavi.class);
                    AppContext.deviceKind = ScreenType.TOOL;
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                isDown = super.onKeyDown(keyCode, event);
                break;
        }
        return isDown;
    }
}
