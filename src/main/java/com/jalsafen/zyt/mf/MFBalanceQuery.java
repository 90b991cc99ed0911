/*
 * Runs a card balance inquiry on the MF card device and shows the result. onCreate shows the
 * waiting layout. startQuery then starts a 60-second countdown and runs queryBalance on a worker
 * thread, which builds an ISO 8583 balance request from card data held in AppContext, sends it and
 * posts an outcome code to the handler. The handler, on the main thread, stops the countdown and
 * routes to the balance screen or an error screen; for IC cards the host response code is also
 * handed back to the device. The class is also the converter passed to message building and
 * parsing, and its convert asks the device for a MAC and waits for the callback.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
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

import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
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

/**
 * Acts as the activity, as the click listener for the result screen's buttons, and as the
 * TextConverter passed to MessageBuilder.buildMessage and Iso8583Parser.parse in queryBalance.
 */
public class MFBalanceQuery extends Activity implements View.OnClickListener, TextConverter {

    private TextView           countdownText;
    private TextView           resultText;
    private Button             backButton;
    /**
     * Host response code from the parsed reply, set on the worker thread in queryBalance and later
     * given to the device by processOnlineData; it stays null when no host reply was parsed.
     */
    private String             responseCode;
    /**
     * Formatted amount such as "￥123.45", written before message 0 is posted and read by
     * showResult.
     */
    private String             balance;
    private RelativeLayout     ingLayout;
    private RelativeLayout     resultLayout;
    /**
     * Created in startQuery; the handler and both result paths cancel it so that onFinish does not
     * put a timeout error over a shown result.
     */
    private BalanceCountDownTimer timer;
    /**
     * Set by the device MAC callback, which may run on another thread, and polled by convert.
     */
    private String mac = null;
    /**
     * MAC accepted by the polling loop and returned by convert; it is reset together with mac at
     * the start of every call.
     */
    private String lastMac = null;
    /**
     * True while a query may be running; while it is true the back key only shows a toast.
     */
    private boolean trading = true;

    /**
     * Receives outcome codes posted from worker threads: 0 for success, -1 for rejection or
     * failure with a message in obj, -2 for a socket failure, -6 and -7 for MAC errors sorted by
     * ItemIndexException, and -101 for device errors with a ready message.
     */
    private Handler            handler          = new Handler() {

                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        // Any message ends the trade, so the countdown stops
                                                        // before any screen change; a code not listed below
                                                        // still stops it but changes no screen.
                                                        trading = false;
                                                        timer.cancel();
                                                        switch (msg.what) {
                                                            case -101:
                                                                String msgStr = "";
                                                                // A -101 without text shows the failure template
                                                                // with an empty detail.
                                                                if (msg.obj != null) {
                                                                    msgStr = (String) (msg.obj);
                                                                }
                                                                showError(msgStr);
                                                                break;

                                                            case 0:
                                                                onQuerySucceeded();
                                                                break;
                                                            case -1: {
                                                                // A null obj becomes "" so that the cast and the
                                                                // formatting in showError get a value.
                                                                if (msg.obj == null) {
                                                                    msg.obj = "";
                                                                }
                                                                onQueryFailed((String) msg.obj);
                                                                break;
                                                            }
                                                            case -2:
                                                                showError(getString(R.string.balance_out));
                                                                break;
                                                            case -6:
                                                                showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                                                                break;
                                                            case -7:
                                                                showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                                                                break;
                                                        }
                                                    }
                                                };

    /**
     * Reads the last 12 characters as an amount in cents and formats it with two decimals. For
     * example, "...000000012345" gives 12345 / 100 = 123.45 and returns "￥123.45". The input needs
     * at least 12 characters that parse as a number, or substring or parseDouble throws.
     */
    private String formatBalance(String balanceStr) {
        String num = Double.parseDouble(balanceStr.substring(balanceStr.length() - 12,
                                                             balanceStr.length())) / 100 + "";
        num = "￥" + String.format("%.2f", Double.parseDouble(num));
        return num;
    }

    /**
     * Looks up views in whichever layout is current, so it must follow
     * setContentView(R.layout.balance_query); showError calls it again after reloading that
     * layout.
     */
    private void initViews() {
        this.ingLayout = (RelativeLayout) this.findViewById(R.id.balance_ing_layout);
        this.resultLayout = (RelativeLayout) this.findViewById(R.id.balance_result_layout);
        this.countdownText = (TextView) this.findViewById(R.id.second_change);
        this.resultText = (TextView) this.findViewById(R.id.transaction_result);
        this.backButton = (Button) this.findViewById(R.id.result_back);
        // Returns to UINavi with deviceKind set to TOOL, the same exit used by onClick and the
        // back key.
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                MFBalanceQuery.this.finish();
            }
        });
    }

    /**
     * Shows an error instead of querying when the network or the MF device is unavailable.
     * Otherwise it starts the countdown on the main thread and runs the blocking query on a new
     * thread.
     */
    private void startQuery() {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceAvailable(DeviceModel.MF)) {

                // A 60-second countdown ticking every second, created here on the main thread so
                // that its callbacks can update views.
                timer = new BalanceCountDownTimer(60 * 1000, 1000);
                timer.start();

                trading = true;

                new Thread() {

                    @Override
                    public void run() {
                        try {
                            queryBalance();
                        } catch (Exception e) {
                            // Any exception escaping queryBalance is reported as failure -1 with
                            // the detail ":E27".
                            MessageSender.sendMessage(handler, -1,":E27");
                        }
                    }

                }.start();
            } else {
                this.showError(getString(R.string.device_out));
            }
        } else {
            this.showError(getString(R.string.network_not_connected));
        }
    }

    /**
     * Stops the countdown, lets the device finish IC processing when the card was read as IC_CARD,
     * and shows the error text.
     */
    private void onQueryFailed(String result) {
        trading = false;
        timer.cancel();

        // processOnlineData runs on its own thread, so the error screen below appears without
        // waiting for the device.
        if("IC_CARD".equals(AppContext.deviceLinkFlag)){
            processOnlineData();
        }

        showError(result);
    }

    private void onQuerySucceeded() {
        trading = false;
        timer.cancel();

        // The same device step as in onQueryFailed, here carrying the approving response code.
        if("IC_CARD".equals(AppContext.deviceLinkFlag)){
            processOnlineData();
        }

        showResult();
    }

    /**
     * Reloads the waiting layout, hides its progress part and shows result inside the
     * balance_failed template; timeout, device and network failures also end here.
     */
    private void showError(String result) {
        setContentView(R.layout.balance_query);
        this.initViews();
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String str = getResources().getString(R.string.balance_failed, result);
        this.resultText.setText(str);
        this.resultText.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Passes the host response code to the device's online data step on a separate thread. A
     * device error, or an exception from the call, is posted as -101 so that the handler shows it.
     */
    private void processOnlineData()
    {
        new Thread() {
            public void run() {
                try
                {
                    PBOCOnlineData onlineData = new PBOCOnlineData();
                    onlineData.setAuthRespCode(responseCode);
                    AppContext.mfApi.MfonlineDataProcess(onlineData,
                            new PBOCOnlineDataProcessListener() {

                        // errorCode is appended after the formatted text; for example, code 5
                        // gives the error_call_dev message followed by "5".
                        public void onError(int errorCode, String msg) {
                            MessageSender.sendMessage(handler, -101,
                                    getString(R.string.error_call_dev,":E30#")+errorCode);
                        }

                        // The device's processing result is not read; only errors reach the
                        // handler.
                        public void onPBOCOnlineDataProcess(
                                OnlineDataProcessResult paramOnlineDataProcessResult) {
                        }
                    });
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -101, getString(R.string.error_call_dev,":E31"));
                    AppLog.logError("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    /**
     * Switches to the result layout and fills it with the formatted balance, the current local
     * time and the card number; both back controls route to onClick.
     */
    private void showResult() {
        setContentView(R.layout.balance_query_result);
        TextView title = (TextView) this.findViewById(R.id.main_head_title);
        title.setText(getString(R.string.yecx_result_title));
        TextView balanceText = (TextView) this.findViewById(R.id.balance);
        balanceText.setText(balance);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView balanceTime = (TextView) this.findViewById(R.id.balance_time);
        balanceTime.setText(formatter.format(new Date()));
        TextView cardno = (TextView) this.findViewById(R.id.balance_cardno);
        // The card number comes from deviceSerialFlag and passes through CommonUtils.maskPan
        // before display.
        cardno.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        this.findViewById(R.id.main_head_back).setOnClickListener(this);
        this.findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * Blocks the calling thread for at least about 20 seconds (101 counted waits of 200 ms) when
     * no MAC arrives, so it belongs off the main thread, as in queryBalance's worker.
     */
    @Override
    public String convert(String data) {
        StringBuffer sb = new StringBuffer(data);

        // Clearing both fields keeps a MAC from an earlier call from being returned; because
        // lastMac is null, any non-null mac then counts as new.
        mac = null;
        lastMac = null;
        // Sixteen hex zeros, which are eight zero bytes, are appended before decoding; for
        // example, "AB" becomes "AB0000000000000000", which is nine bytes.
        AppContext.mfApi.MfcalculateMac(CommonUtils.hexToBytes(sb.append("0000000000000000").toString()),
               new CalcMacListener() {
                   public void onCalcMacSucc(byte[] MAC) {
                       try {
                           // Stores the MAC bytes as ASCII text. On an encoding error or a device
                           // onError, mac stays null, the loop spends its attempts and convert
                           // returns null.
                           mac = new String(MAC, "US-ASCII");
                       } catch (UnsupportedEncodingException ex) {
                       }
                   }

                   public void onError(int errorCode, String msg) {
                   }
               });

        int i = 0;

        // Poll until the device callback delivers a new MAC or the attempts run out
        while (i <= 100) {
            try {
                Thread.sleep(200L);
                if ((mac == null) || (mac.equals(lastMac))) {
                    i++;
                }
                else {
                    lastMac = mac;
                    break;
                }
            } catch (InterruptedException ex) {
                // an interrupted wait does not count as an attempt
            }
        }

        // Returns the MAC the device gave for this call, or null if none arrived.
        return lastMac;
    }

    /**
     * Builds and sends the balance request on the worker thread started by startQuery, then posts
     * one outcome code to the handler.
     */
    public void queryBalance() {

        UnionPayBean request = new UnionPayBean();

        // The entry mode depends on the link flag and on whether deviceIdFlag equals the sixteen-F
        // value. With that value it is 022 (magnetic) or 052 (IC) and no PIN is set; otherwise it
        // is 021 or 051, with the PIN and security control info. Any other link flag sets no entry
        // mode.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)){  //磁条卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {// 判断是否有PIN
                request.setPosEntryModeCode("022");
            } else {
                request.setPosEntryModeCode("021");
                request.setPin(AppContext.deviceIdFlag);// PIN
                request.setSecurityControlInfo("2000000000000000");
            }
        }else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) { //ic卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                request.setPosEntryModeCode("052");
            } else {
                request.setPosEntryModeCode("051");// 有密
                request.setPosPinCaptureCode("12");// 12密码键盘接受
                request.setPin(AppContext.deviceIdFlag);// PIN
                request.setSecurityControlInfo("2000000000000000");
            }
            // Only IC card requests carry the PAN, expiry, sequence number and IC data fields;
            // magnetic requests carry only the shared fields below, including track 2.
            request.setPan(AppContext.deviceSerialFlag);
            request.setDateExpiration(AppContext.deviceBindFlag);
            request.setCardSequenceNumber(AppContext.deviceReadyFlag);
            request.setICSystemRelated(AppContext.deviceTypeFlag);// 55对磁条卡没有要求，IC卡必填
            request.setNetMngInfoCode("000");
            request.setTerminalAbility("5");
            request.setCardConditionCode("0");
        }

        // Fields shared by both card kinds, with the trace and batch numbers taken from
        // AppContext.
        request.setProcessCode("310000");
        request.setSystemsTraceAuditNumber(AppContext.traceNo);
        request.setPosConditionCode("00");
        request.setTrack2(AppContext.deviceVersionFlag);
        request.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        request.setCardAcceptorId(AppContext.getSecurityCode());
        request.setCurrencyCode("156");
        request.setMsgTypeCode("01");
        request.setBatchNo(AppContext.batchNo);
        request.setOperator("01 ");

        Iso8583Message model = new Iso8583Message();
        model.setUnionPay(request);
        model.setIsoData(TransType.BALANCE);

        try {
            // Encodes the request with this activity as the converter; an ItemIndexException
            // raised here or in parsing is sorted below by its index.
            byte[] requestBytes = MessageBuilder.buildMessage(model, this);

            // Session values from AppContext travel alongside the encoded bytes.
            RequestTransBean trans = new RequestTransBean();
            trans.field5 = AppContext.getTfjDeviceUid();
            trans.loginKey = AppContext.getLkValue();
            trans.macKey = AppContext.getMkValue();
            trans.operatorCode = AppContext.getOcValue();
            trans.setData(requestBytes);

            BalanceSearchHandler tranfer = new BalanceSearchHandler();
            // Blocks until the transport replies or throws; a SocketCoreException becomes message
            // -2.
            ResponseTransBean result = tranfer.send(trans);

            // Only transport code "00" means a host reply came back to parse, and that reply's own
            // response code then decides success. Codes other than 00, 01, 02 and 10 report
            // error_other_code.
            if ("00".equals(result.responseCode)) {
                UnionPayBean response = Iso8583Parser.parse(result.msg8583, this);
                this.responseCode = response.getResponseCode();
                if ("00".equals(responseCode)) {// 认可交易
                    // The balance is formatted before message 0 is posted, so showResult reads a
                    // ready value.
                    this.balance = formatBalance(response.getAdditionalAmount());
                    MessageSender.sendEmptyMessage(handler, 0);
                } else {// 拒绝交易
                    String errorMsg = AppContext.appRouter.getErrorMessage(responseCode,
                                                                           ErrorCategory.BALANCE);
                    MessageSender.sendMessage(handler, -1, errorMsg);
                }
            }else if("01".equals(result.responseCode) || "02".equals(result.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            }else if("10".equals(result.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            }else{
                MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            AppLog.logError("Trading failed-2", e);
            MessageSender.sendEmptyMessage(handler, -2);
        } catch (ItemIndexException e) {
            AppLog.logError("Trading failed-2", e);
            // Index 1 posts -6 (phone MAC error text); any other index posts -7 (8583 MAC error
            // text).
            if (1 == e.index) {
                MessageSender.sendEmptyMessage(handler, -6);
            } else {
                MessageSender.sendEmptyMessage(handler, -7);
            }
        } catch (Exception e) {
            AppLog.logError("Trading failed-2", e);
            MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * Both the header back control and the return button go to UINavi with deviceKind set to TOOL.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back:
                Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();

                break;

            case R.id.balance_return:
                intent = new Intent(MFBalanceQuery.this, UINavi.class);
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * The query starts as soon as the waiting layout is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        initViews();
        startQuery();
    }

    /**
     * Volume keys (24 and 25) are consumed with no effect. Back (4) shows a toast while trading
     * and otherwise returns to UINavi; both paths return true. Other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case 24:
            case 25:
                break;
            default:
                if (4 == keyCode) {
                    if (trading) {
                        CommonUtils.showToast(this, getString(R.string.trading));
                    } else {
                        Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
                        AppContext.deviceKind = ScreenType.TOOL;
                        startActivity(intent);
                        finish();
                    }
                } else {
                    flag = super.onKeyDown(keyCode, event);
                }
        }
        return flag;
    }

    @Override
    protected void onDestroy() {

        handler = null;
        super.onDestroy();
    }

    /**
     * Updates the countdown label every second and turns expiry into a timeout error screen.
     */
    class BalanceCountDownTimer extends CountDownTimer {

        public BalanceCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownText.setText("0");
            if (timer != null){
                timer.cancel();
            }
            // Expiry sets the label to 0 and shows the error_operator_timeout message built around
            // error_net.
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated; for example, 59400 ms shows 59.
            long num = millisUntilFinished / 1000;
            countdownText.setText(num + "");
        }
    }
}
