/*
 * Runs a settlement and then a sign-in against the payment host for the connected card reader,
 * with a 60-second countdown on screen. onCreate starts a worker thread that sends a SETTLE ISO
 * 8583 message built from the "domain48" intent extra and AppContext values. When the host accepts
 * it, a SIGN_IN follows. Its switching data is split into firstHalf and secondHalf, imported into
 * the reader by the branch for AppContext.getConnectStyle(), and then the batch and trace numbers
 * in AppContext are advanced and saved to the device. Every outcome reaches resultHandler as a
 * numeric code, which clears trading, stops the timer and switches the layout to a result message.
 * The activity is also the TextConverter handed to MessageBuilder for settlement; its convert asks
 * the reader for a MAC and blocks until the reader answers or about 20 seconds pass.
 */
package com.jalsafen.zyt.ui.common;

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

import com.dralero.callback.b;
import com.dralero.mpos.b.d;
import com.landicorp.basereader.e;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

/**
 * 支付结果通知或计时界面
 * 
 */
public class Paying extends Activity implements View.OnClickListener, TextConverter {
    /** 背景 */
    private RelativeLayout contentLayout;

    /** 计时区 */
    private RelativeLayout countLayout;

    /** 标题 */
    private TextView titleView;

    /** 分隔线 */
    private ImageView lineView;

    /** 计时区文字 */
    private TextView countDownText;

    /** 计时 */
    private TextView secondText;

    /** 返回按钮 */
    private Button backButton;

    /** 域48数据 */
    private String additionalData48;

    /** 设备回调返回的mac */
    private String mac = null;

    /**
     * Value that convert returns. convert resets it to null together with mac at the start of each
     * call, and copies mac into it once a device callback has set one.
     */
    private String lastMac = null;

    /** 计时器 */
    private PayingCountdown timer;

    /** 正在交易 */
    private boolean trading;

    /** 批次号 */
    private String batchNo;

    /** 密钥前半截 */
    private String firstHalf;

    /** 密钥后半截 */
    private String secondHalf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paying_layout);

        // initViews must run first, because startPaying can call showResult at once, and
        // showResult uses the views and backButton that initViews looks up.
        initViews();
        startPaying();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        countLayout = (RelativeLayout) findViewById(R.id.count_araa);
        titleView = (TextView) findViewById(R.id.title);
        lineView = (ImageView) findViewById(R.id.line);
        countDownText = (TextView) findViewById(R.id.count_down);
        secondText = (TextView) findViewById(R.id.second);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        // May be null when the extra is missing. It is passed unchanged into the settlement bean.
        additionalData48 = getIntent().getStringExtra("domain48");
    }

    /**
     * 开始交易并启动计时
     */
    private void startPaying() {
        // Without a network connection no timer or thread is started. trading stays false so the
        // back button works, and the result text appears at once.
        if (CommonUtils.isNetworkOn(this)) {
            // ME11 with AppContext.flagAh false is treated as a disconnected device. onTick,
            // importKeysByDevice and updateTraceNumber repeat the same test.
            if (AppContext.getConnectStyle() == DeviceModel.ME11 && !AppContext.flagAh) {
                trading = false;
                showResult(getString(R.string.device_out));
            } else {
                // 60,000 ms in total, with a tick every 1,000 ms. The timer is created here on the
                // UI thread, and onFinish shows the timeout text if no result has stopped it
                // first.
                timer = new PayingCountdown(1000 * 60, 1000);
                timer.start();
                trading = true;
                // TransHandler.send blocks until the host answers, so settlement and everything
                // chained after it run off the UI thread. Android does not allow network I/O on
                // the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        sendSettle();
                    }
                }.start();
            }
        } else {
            trading = false;
            showResult(getString(R.string.network_not_connected));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener. Any other id is ignored.
        switch (v.getId()) {
        case R.id.back:
            handleBack();
            break;

        default:
            break;
        }
    }

    /**
     * 停止计时器
     */
    private void timerStop() {
        // timer is null when startPaying took an error branch. Cancelling more than once happens
        // in practice, because showResult and the handler both call this.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Worker threads and device callbacks post here so that views are only
     * touched in handleMessage. Codes: 1 means success; -1 and -2 show msg.obj; -3 is a socket
     * failure; -6 and -7 come from ItemIndexException; -102 is a device call failure.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // These two steps run for every code, including unknown ones. An unknown code reaches
            // default, so it ends trading and the countdown but leaves the screen as it was.
            trading = false;
            timerStop();
            switch (msg.what) {
            case 1:
                showResult(getString(R.string.payed_success));
                break;

            case -1:
                // A missing text gives an empty message, not a crash. A message sent with only a
                // code, such as -102 from importKeysByDevice, carries a null obj.
                showResult((String) msg.obj == null ? "" : ((String) msg.obj));
                break;

            case -2:
                showResult((String) msg.obj == null ? "" : ((String) msg.obj));
                break;

            case -3:
                showResult(getString(R.string.error_code_68));
                break;

            case -6:
                showResult(getString(R.string.error_trade,
                        getString(R.string.error_phone_mac)));
                break;

            case -7:
                showResult(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;

            case -102:
                // 调用设备接口失败
                String str = getString(R.string.error_call_dev, "");
                showResult(str + ((String) msg.obj == null ? "" : ((String) msg.obj)));
                break;

            default:
                break;
            }
        }
    };

    /**
     * Turns the countdown layout into a result layout. It hides the counter, title and line,
     * reuses countDownText for the message in orange with 50 px bottom padding, and shows
     * backButton. It also sets trading to false, so a later back press opens OrderScreen.
     */
    private void showResult(String s) {
        trading = false;
        // Shared flag in AppContext, set on every result, success or failure.
        AppContext.firstRunFlag = true;
        contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
        countLayout.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        lineView.setVisibility(View.INVISIBLE);
        countDownText.setText(s);
        countDownText.setTextColor(Color.rgb(255, 108, 0));
        countDownText.setPadding(0, 0, 0, 50);
        backButton.setVisibility(View.VISIBLE);
        timerStop();
    }

    /**
     * Newland-ME11，保存批次号和流水号
     */
    private void saveTraceNumberAd(String batchNoPlusTraceNo) {
        // Used by ME11, which stores batch and trace as one combined string. errCode 0 posts code
        // 1 (success). Any other value posts -1 with a "T105" call-error prefix plus the described
        // device error.
        AppContext.newlandAdController.adSaveUserData(batchNoPlusTraceNo, new SaveUserDataListener() {

            @Override
            public void result(int errCode) {
                if (0 == errCode) {
                    AppLog.info("更新批次号+流水号，成功");
                    MessageSender.sendMessage(resultHandler, 1);
                } else {
                    AppLog.info("12保存流水号失败errCode:"
                            + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                    String str = getString(R.string.error_call_dev, ":T105");
                    MessageSender.sendMessage(resultHandler, -1,
                            str + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Dralero-C821，保存批次号和流水号
     */
    private void saveTraceNumberDralero(String batchNoPlusTraceNo) {
        // Combined batch-plus-trace save for C821. The override taking no arguments posts success
        // (1). The override taking errCode posts -102 with an "F143" prefix and the raw errCode.
        AppContext.draleroApi.a(batchNoPlusTraceNo, new b() {

            @Override
            public void h() {
                AppLog.info("更新批次号+流水号，成功");
                MessageSender.sendMessage(resultHandler, 1);
            }

            @Override
            public void a(int errCode, String errDesc) {
                AppLog.info("121保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                String str = getString(R.string.error_call_dev, ":F143");
                MessageSender.sendMessage(resultHandler, -102, str + errCode);
            }
        });
    }

    /**
     * Newland-ME30，保存批次号和流水号
     */
    private void saveTraceNumberEvent(String batchNoPlusTraceNo) {
        // ME30 variant of the combined save. On failure the described error goes only to the log,
        // and the posted -102 text carries the "D142" prefix and the raw errCode.
        AppContext.newlandBtController.saveUserData(1,
                batchNoPlusTraceNo, new SaveUserDataListener() {

                    @Override
                    public void result(int errCode) {
                        if (0 == errCode) {
                            AppLog.info("更新批次号+流水号，成功");
                            MessageSender.sendMessage(resultHandler, 1);
                        } else {
                            AppLog.info("121保存流水号失败eventId:"
                                    + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                            String str = getString(R.string.error_call_dev, ":D142");
                            MessageSender.sendMessage(resultHandler, -102, str + errCode);
                        }
                    }
                });
    }

    /**
     * 保存批次号
     */
    private void saveBatchNumber(String batchNumber) {
        // Step one of the M35 save when the batch has changed. Its success override goes on to
        // saveTraceNumber with AppContext.traceNo, which updateTraceNumber has already reset, so
        // code 1 is posted only after both saves succeed. Failure posts -102 with a fixed text.
        AppContext.landiApi.a(0, batchNumber, new e.cv() {

            @Override
            public void a() {
                AppLog.info("保存批次号成功");
                saveTraceNumber(AppContext.traceNo);
            }

            @Override
            public void a(int errCode, String errDesc) {
                AppLog.info("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                MessageSender.sendMessage(resultHandler, -102, "M35E01:9980");
            }
        }, 6000);
    }

    /**
     * 保存流水号
     */
    private void saveTraceNumber(String traceNo) {
        // Last M35 step, reached straight from updateTraceNumber for the same batch or through
        // saveBatchNumber for a new batch. Success posts 1, and failure posts -102 with a fixed
        // text.
        AppContext.landiApi.a(1, traceNo, new e.cv() {

            @Override
            public void a() {
                AppLog.info("11保存流水号成功");
                MessageSender.sendMessage(resultHandler, 1);
            }

            @Override
            public void a(int errCode, String errDesc) {
                AppLog.info("22保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                MessageSender.sendMessage(resultHandler, -102, "M35E01:99850");
            }
        }, 6000);
    }

    /**
     * 发送结算交易
     */
    private void sendSettle() {
        // Runs on the worker thread started by startPaying. Network, parse and build errors all
        // end as resultHandler codes, so none escape the thread.
        TransType ic64 = TransType.SETTLE;
        Iso8583Message sendMessage = new Iso8583Message();
        UnionPayBean bookBean = new UnionPayBean();
        sendMessage.setIsoData(ic64);
        // traceNo goes out as the trace number and batchNo as the batch number;
        // updateTraceNumber advances them after a successful sign-in.
        bookBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        bookBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        bookBean.setCardAcceptorId(AppContext.getSecurityCode());
        bookBean.setAdditionalData48(additionalData48);
        bookBean.setCurrencyCode("156");
        bookBean.setMsgTypeCode("22");
        bookBean.setBatchNo(AppContext.batchNo);
        bookBean.setOperator("01 ");

        sendMessage.setUnionPay(bookBean);
        byte[] tTLVInput;
        try {
            // Settlement passes this activity as the converter, while sendSignIn passes null.
            tTLVInput = MessageBuilder.buildMessage(sendMessage, Paying.this);
            RequestTransBean transBean = new RequestTransBean();
            transBean.field5 = AppContext.getTfjDeviceUid();
            transBean.loginKey = AppContext.getLkValue();
            transBean.macKey = AppContext.getMkValue();
            transBean.operatorCode = AppContext.getOcValue();
            // 设置8583报文数据
            transBean.setData(tTLVInput);
            // 发送请求，获取返回的8583报文
            ResponseTransBean response = new TransHandler().send(transBean);
            // "00" here is the response code of the transport layer. Whether to continue is
            // decided by the last character of field 48 in the parsed 8583 reply. For example, a
            // field 48 ending in "1" goes on to sign-in, and one ending in "3" posts -1 with the
            // described reply response code. An empty or null field 48 throws here, and the final
            // catch turns that into -1 with error_other_code.
            if ("00".equals(response.responseCode)) {
                // 解析8583报文数据
                UnionPayBean receiveMessage = Iso8583Parser.parse(response.msg8583, Paying.this);
                String domain48 = receiveMessage.getAdditionalData48();
                // 截取域48字符串的倒数第一位
                String result = domain48.substring(domain48.length() - 1, domain48.length());
                // 最后一位为字符0或字符1时继续签到，否则返回错误信息
                if (!"0".equals(result) && !"1".equals(result)) {
                    String errorCode = AppContext.appRouter.describe(
                            receiveMessage.getResponseCode(), ErrorCategory.TRANS);
                    MessageSender.sendMessage(resultHandler, -1, errorCode);
                } else {
                    // 开始签到
                    startSignIn();
                }
            } else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                AppLog.error("PayingScreen-0");
                MessageSender.sendMessage(resultHandler, -1,
                        getString(R.string.error_phone_mac));
            } else {
                AppLog.error("PayingScreen-1");
                MessageSender.sendMessage(resultHandler, -1, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            // SocketCoreException maps to -3, which shows error_code_68. The two specific catches
            // come before the general Exception so that each keeps its own code.
            AppLog.error("PayingScreen-2", e);
            MessageSender.sendMessage(resultHandler, -3);
        } catch (ItemIndexException e1) {
            AppLog.error("PayingScreen-3", e1);
            // index 1 selects the error_phone_mac message (-6). Any other index selects the 8583
            // MAC message (-7).
            if (1 == e1.index) {
                MessageSender.sendMessage(resultHandler, -6);
            } else {
                MessageSender.sendMessage(resultHandler, -7);
            }
        } catch (Exception e1) {
            AppLog.error("PayingScreen-4", e1);
            MessageSender.sendMessage(resultHandler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * 开始签到
     */
    private void startSignIn() {
        // Sign-in runs on a fresh thread, and the settlement thread ends after starting it.
        // trading is set true again so the back button stays blocked during the second round trip.
        new Thread() {
            @Override
            public void run() {
                trading = true;
                sendSignIn();
            }
        }.start();
    }

    /**
     * 签到
     */
    private void sendSignIn() {
        // Same pattern as sendSettle, but with message type "00", network management code "001"
        // and no field 48. The builder and parser get a null converter here.
        TransType ic64 = TransType.SIGN_IN;
        Iso8583Message sendMessage = new Iso8583Message();
        UnionPayBean bookBean = new UnionPayBean();
        sendMessage.setIsoData(ic64);
        bookBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        bookBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        bookBean.setCardAcceptorId(AppContext.getSecurityCode());
        bookBean.setMsgTypeCode("00");
        bookBean.setBatchNo(AppContext.batchNo);
        bookBean.setNetMngInfoCode("001");
        bookBean.setOperator("01 ");

        sendMessage.setUnionPay(bookBean);
        byte[] tTLVInput;
        try {
            tTLVInput = MessageBuilder.buildMessage(sendMessage, null);
            TransHandler transHandlerUnion = new TransHandler();
            RequestTransBean transBean = new RequestTransBean();
            transBean.field5 = AppContext.getTfjDeviceUid();
            transBean.loginKey = AppContext.getLkValue();
            transBean.macKey = AppContext.getMkValue();
            transBean.operatorCode = AppContext.getOcValue();
            transBean.setData(tTLVInput);
            // 发送请求，获取返回的8583报文
            ResponseTransBean response = transHandlerUnion.send(transBean);
            // Success needs both the transport code and the parsed reply code to be "00". Either
            // check failing posts -2 so the message is shown.
            if ("00".equals(response.responseCode)) {
                // 解析8583报文数据
                UnionPayBean receiveMessage = Iso8583Parser.parse(response.msg8583, null);
                // 返回00表示签到成功
                if ("00".equals(receiveMessage.getResponseCode())) {
                    // 获取批次号
                    batchNo = receiveMessage.getBatchNo();
                    // Besides the batch number kept in the batchNo field for updateTraceNumber,
                    // the reply's switching data carries both key halves as one string. A null
                    // value throws in the next steps and ends as -1 through the final catch.
                    String result = receiveMessage.getSwitchingData();
                    // 拆分密钥数据
                    int length = result.length() / 2;
                    // Integer division splits the string. 64 characters give 32 and 32, and 65
                    // give 32 for firstHalf and 33 for secondHalf. Both fields are written here
                    // and read later on the import threads.
                    firstHalf = result.substring(0, length).toString();
                    secondHalf = result.substring(length, result.length());

                    // Key import goes on asynchronously. The success of the whole flow is posted
                    // only after the batch and trace save that follows the import.
                    importKeysByDevice();
                } else {
                    // The rejection code from the reply is described in the TRANS category and
                    // posted as -2.
                    String errorCode = AppContext.appRouter.describe(
                            receiveMessage.getResponseCode(), ErrorCategory.TRANS);
                    MessageSender.sendMessage(resultHandler, -2, errorCode);
                }
            } else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                MessageSender.sendMessage(resultHandler, -2,
                        getString(R.string.error_phone_mac));
            } else {
                MessageSender.sendMessage(resultHandler, -2, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            // Socket failures during sign-in end with the same -3 result as during settlement.
            AppLog.error("PayingScreen-5", e);
            resultHandler.sendEmptyMessage(-3);
            MessageSender.sendMessage(resultHandler, -3);
        } catch (ItemIndexException e1) {
            AppLog.error("PayingScreen-6", e1);
            if (1 == e1.index) {
                MessageSender.sendMessage(resultHandler, -6);
            } else {
                MessageSender.sendMessage(resultHandler, -7);
            }
        } catch (Exception e1) {
            AppLog.error("PayingScreen-7", e1);
            MessageSender.sendMessage(resultHandler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * 处理返回按钮点击，正在交易不能返回
     */
    private void handleBack() {
        // While trading is true, back only shows a loading dialog and stays on this screen. After
        // any result it opens OrderScreen and finishes this activity.
        if (trading) {
        	CommonUtils.showLoading(this, getString(R.string.trading));
        } else {
            Intent order = new Intent(this, OrderScreen.class);
            startActivity(order);
            finish();
        }
    }

    /**
     * 计时器
     */
    class PayingCountdown extends CountDownTimer {
        /**
         * @param millisInFuture
         *            从开始调用start()到倒计时完成并onFinish()方法被调用的毫秒数
         * @param countDownInterval
         *            接收onTick(long)回调的间隔时间
         */
        public PayingCountdown(long millisInFuture, long countDownInterval) {
            // Created by startPaying with 60,000 ms and 1,000 ms. Its callbacks run on the main
            // thread, so they may touch views directly.
            super(millisInFuture, countDownInterval);
        }

        /**
         * A timeout only changes the screen. The worker thread is not stopped, and a message it
         * sends later still reaches resultHandler and replaces the text.
         */
        @Override
        public void onFinish() {
            timerStop();
            showResult(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder. 59,999 ms shows "59", and the final ticks show
            // "0".
            long second = millisUntilFinished / 1000;
            secondText.setText("" + second);
            // 判断设备是否已断开
            if (AppContext.getConnectStyle() == DeviceModel.ME11 && !AppContext.flagAh) {
                // Polled on every tick, so an ME11 disconnect ends the wait within about a second.
                // It changes only the screen; the worker keeps running.
                showResult(getString(R.string.device_out));
                timerStop();
            }
        }
    }

    /**
     * Both volume keys are reported as handled and do nothing, so the system volume does not
     * change on this screen. Back also returns true after handleBack, which stops the default
     * finish while trading. Every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isClick = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            isClick = true;
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            isClick = true;
            break;

        case KeyEvent.KEYCODE_BACK:
            handleBack();
            break;

        default:
            isClick = super.onKeyDown(keyCode, event);
            break;
        }

        return isClick;
    }

    @Override
    protected void onDestroy() {
        // Drops queued results so that handleMessage cannot update views after destruction.
        // Threads and device callbacks that are still running are not stopped.
        resultHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Starts an asynchronous MAC request on the reader that matches AppContext.getConnectStyle().
     * The reader's callback stores the result in mac from another thread, and this method polls
     * for it, blocking the caller for up to about 20 seconds. Device errors are only logged, so a
     * failed request runs to the timeout and returns null, and so does a model with no branch
     * here.
     */
    @Override
    public String convert(final String srcStr) {
        // 等待次数
        int eqCount = 0;
        // Clearing both values stops a MAC from an earlier call from ending this call's wait.
        mac = null;
        lastMac = null;

        if (AppContext.getConnectStyle() == DeviceModel.ME11) {
            AppContext.newlandAdController.adGetMAC(srcStr,
                    new GetMACListener() {

                        @Override
                        public void result(String mac, int errCode) {
                            if (0 == errCode) {
                                Paying.this.mac = mac;
                                AppLog.info("get mac:" + Paying.this.mac);
                            } else {
                                AppLog.info(
                                        "计算mac失败:" + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                            }
                        }
                    });
        } else if (AppContext.getConnectStyle() == DeviceModel.M35) {
            // Sixteen hex zeros, which is 8 zero bytes, are appended before conversion. For
            // example, "AB" becomes "AB0000000000000000", which is 9 bytes.
            AppContext.landiApi.a(CommonUtils.hexToBytes(srcStr + "0000000000000000"), new e.l() {
                @Override
                public void a(byte[] arg0) {
                    try {
                        // US-ASCII is a charset that every Java platform must support, so the
                        // empty catch does not run in practice.
                        mac = new String(arg0, "US-ASCII");
                    } catch (UnsupportedEncodingException e1) {
                    }
                    AppLog.info("get mac:" + mac);
                }

                @Override
                public void a(int errCode, String errDesc) {
                    AppLog.info("计算mac失败:" + errCode + "," + errDesc);
                }
            });
        } else if (AppContext.getConnectStyle() == DeviceModel.C821) {
            // Dralero-C821
            byte[] srcBytes = d.a(srcStr);
            // C821 path: srcStr is first converted with d.a. The byte-array override stores the
            // reply as ASCII text in mac.
            AppContext.draleroApi.d(0, srcBytes, new b() {

                @Override
                public void a(int errCode, String errDesc) {
                    AppLog.info("计算mac失败:" + errCode + "," + errDesc);
                }

                @Override
                public void a(byte[] buf) {
                    try {
                        mac = new String(buf, "US-ASCII");
                    } catch (UnsupportedEncodingException e1) {
                    }
                    AppLog.info("get mac:" + mac);
                }
            });
        } else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
            // Newland-ME30
            AppContext.newlandBtController.getMAC(srcStr, new GetMACListener() {

                @Override
                public void result(String mac, int errCode) {
                    if (0 == errCode) {
                        Paying.this.mac = mac;
                        AppLog.info("get mac:" + Paying.this.mac);
                    } else {
                        AppLog.info(
                                "计算mac失败:" + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                    }
                }
            });
        }

        // 至多等待约20秒，直到设备返回新的mac
        while (eqCount <= 100) {
            try {
                // An interrupt during sleep skips the count for that pass, so it makes the wait
                // longer rather than ending it.
                Thread.sleep(200);
                AppLog.info("sleep oldMac" + mac + ",mac:" + lastMac);
                // 还没有新的mac时继续等待
                if (null == mac || mac.equals(lastMac)) {
                    // lastMac stays null until the break, so mac.equals(lastMac) is false for any
                    // non-null mac. Only a null mac counts as still waiting.
                    eqCount++;
                } else {
                    // A MAC for this call ends the wait. After 101 polls of 200 ms (about
                    // 20.2 s) without one, null is returned.
                    lastMac = mac;
                    break;
                }
            } catch (InterruptedException e) {
            }
        }

        // Logs null when no device reply arrived within the limit.
        AppLog.info("generate mac: " + lastMac);

        return lastMac;
    }
    
    /**
     * 根据不同设备导入对应密钥
     */
    protected void importKeysByDevice() {
        // Newland-ME11
        if (AppContext.getConnectStyle() == DeviceModel.ME11) {
            // Called from the sign-in thread. Each supported model gets one more thread, whose
            // catch turns any exception into -102 with no text. A disconnected ME11 shows the
            // result straight from the calling thread. A model with no branch imports nothing,
            // posts nothing, and leaves the countdown to reach its timeout.
            if (AppContext.flagAh) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            importKeysMe11();
                        } catch (Exception e) {
                            MessageSender.sendMessage(resultHandler, -102);
                        }
                    }
                }.start();
            } else {
                showResult(getString(R.string.device_out));
            }
            // Landi-M35
        } else if (AppContext.getConnectStyle() == DeviceModel.M35) {
            // M35 imports in two steps: importMacKey, then importPinKey from its success callback,
            // and then updateTraceNumber.
            new Thread() {
                @Override
                public void run() {
                    try {
                        importMacKey();
                    } catch (Exception e) {
                        MessageSender.sendMessage(resultHandler, -102);
                    }
                }
            }.start();
        }
        // Dralero-C821
        else if (AppContext.getConnectStyle() == DeviceModel.C821) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        importKeysDralero();
                    } catch (Exception e) {
                        MessageSender.sendMessage(resultHandler, -102);
                    }
                }
            }.start();
        }
        // Newland-ME30
        else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        importKeysMe30();
                    } catch (Exception e) {
                        MessageSender.sendMessage(resultHandler, -102);
                    }
                }
            }.start();
        }
    }

    /**
     * Dralero-C821导入密钥
     */
    protected void importKeysDralero() {
        // secondHalf becomes bLmk and firstHalf becomes bWmk, the same mapping as the two Newland
        // paths. On success the counters are updated on the callback's thread. Failure posts -2
        // with a "C821E01:" prefix.
        byte[] bLmk = d.a(secondHalf);
        byte[] bWmk = d.a(firstHalf);

        AppContext.draleroApi.a(0, null, bLmk, bWmk, new b() {

            @Override
            public void a(int errCode, String errDesc) {
                AppLog.info("导入mac密钥失败:" + errCode + "," + errDesc);
                String str = "C821E01:";
                MessageSender.sendMessage(resultHandler, -2,
                        str + getString(R.string.error_msg_8583_mac));
            }

            @Override
            public void b() {
                AppLog.info("导入密钥成功");
                // 更新流水号
                updateTraceNumber();
            }
        });
    }

    /**
     * Newland-ME30导入密钥
     */
    protected void importKeysMe30() {
        // ME30 import. errCode 0 goes on to updateTraceNumber. Any other value logs the described
        // error and posts -2 with an "ME30E01:" prefix.
        byte[] bLmk = ISOUtils.hex2byte(secondHalf);
        byte[] bWmk = ISOUtils.hex2byte(firstHalf);

        AppContext.newlandBtController.disperseWKey(bLmk, bWmk, 1, 3, 2, new DisperseWKeyListener() {

            @Override
            public void result(int errCode) {
                if (0 == errCode) {
                    AppLog.info("导入密钥成功");
                    // 更新流水号
                    updateTraceNumber();
                } else {
                    AppLog.info("导入密钥失败:" + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                    String str = "ME30E01:";
                    MessageSender.sendMessage(resultHandler, -2,
                            str + getString(R.string.error_msg_8583_mac));
                }
            }
        });
    }

    /**
     * Newland-ME11导入密钥
     */
    protected void importKeysMe11() {
        // ME11 import with the same arguments and error routing as importKeysMe30. Its failure
        // text also starts with "ME30E01:".
        byte[] bLmk = ISOUtils.hex2byte(secondHalf);
        byte[] bWmk = ISOUtils.hex2byte(firstHalf);

        AppContext.newlandAdController.adDisperseWKey(bLmk, bWmk,
                1, 3,
                2, new DisperseWKeyListener() {
                    @Override
                    public void result(int errCode) {
                        if (0 == errCode) {
                            AppLog.info("导入密钥成功");
                            // 更新流水号
                            updateTraceNumber();
                        } else {
                            AppLog.info("导入密钥失败:"
                                    + AppContext.appRouter.describe(errCode, ErrorCategory.NL));
                            String str = "ME30E01:";
                            MessageSender.sendMessage(resultHandler, -2,
                                    str + getString(R.string.error_msg_8583_mac));
                        }
                    }
                });
    }

    /**
     * Landi-M35导入mac密钥
     */
    protected void importMacKey() {
        // First M35 step, which imports secondHalf in the layout from buildKeyBytes. Only on its
        // success does firstHalf get imported by importPinKey. A failure at either step posts -2
        // and stops the chain.
        byte[] data = buildKeyBytes(secondHalf);
        AppContext.landiApi.a(Byte.valueOf((byte) 0), data,
                new e.bm() {
                    @Override
                    public void a() {
                        AppLog.info("导入mac密钥成功");
                        // 导入pin密钥
                        importPinKey();
                    }

                    @Override
                    public void a(int errCode, String errDesc) {
                        AppLog.info("导入mac密钥失败:" + errCode + "," + errDesc);
                        MessageSender.sendMessage(resultHandler, -2,
                                "M35E01:" + getString(R.string.error_msg_8583_mac));
                    }
                });
    }

    /**
     * Landi-M35导入pin密钥
     */
    protected void importPinKey() {
        // Second M35 step, which imports firstHalf. Its success is the only M35 route into
        // updateTraceNumber.
        byte[] data = buildKeyBytes(firstHalf);
        AppContext.landiApi.a(Byte.valueOf((byte) 0), data,
                new e.bo() {
                    @Override
                    public void a() {
                        AppLog.info("导入Pin密钥成功");
                        // 更新流水号
                        updateTraceNumber();
                    }

                    @Override
                    public void a(int errCode, String errDesc) {
                        AppLog.info("导入Pin密钥失败:" + errCode + "," + errDesc);
                        MessageSender.sendMessage(resultHandler, -2,
                                "M35E01:" + getString(R.string.error_msg_8583_mac));
                    }
                });
    }

    /**
     * 构造密钥
     */
    private byte[] buildKeyBytes(String keyHalf) {
        // Inserts sixteen hex zeros after the first 16 characters. For example, a 32-character
        // half becomes 48 characters, that is 24 bytes. A half shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        String padKey = keyHalf.substring(0, 16) + "0000000000000000" + keyHalf.substring(16, keyHalf.length());
        AppLog.info("rawKey length:" + padKey.length());
        return CommonUtils.hexToBytes(padKey);
    }

    /**
     * 更新流水号
     */
    public void updateTraceNumber() {
        // 判断设备是否已断开
        if (AppContext.getConnectStyle() == DeviceModel.ME11 && !AppContext.flagAh) {
            // A disconnected ME11 leaves both counters unchanged, and no save is attempted.
            showResult(getString(R.string.device_out));
            // 批次号、流水号分别保存于设备
        } else if (AppContext.getConnectStyle() == DeviceModel.M35) {
            // The batch from the sign-in reply is compared with the stored one. If they are the
            // same, only the trace number is advanced and saved. If the batch is new, the trace
            // restarts at "000001" and saveBatchNumber saves the batch before the trace. A null
            // AppContext.batchNo throws here.
            if (AppContext.batchNo.equals(batchNo)) {
                // parseInt drops leading zeros: "000123" becomes 123, then 124 is handed to
                // CommonUtils.formatInt. A non-numeric traceNo throws NumberFormatException
                // here.
                AppContext.traceNo = CommonUtils.formatInt(Integer.parseInt(AppContext.traceNo) + 1);
                // 保存流水号
                saveTraceNumber(AppContext.traceNo);
            } else {
                // AppContext is updated before the device save runs. If the save fails, memory
                // already holds the new values.
                AppContext.traceNo = "000001";
                AppContext.batchNo = batchNo;
                // 保存批次号
                saveBatchNumber(AppContext.batchNo);
            }
            // 批次号和流水号合并保存
        } else {
            // Both values change in memory before one combined save. That save receives
            // batchNo directly followed by traceNo, e.g. "000002" + "000001" gives
            // "000002000001". A model other than ME11, C821 or ME30 updates memory only, and this
            // method then sends no result.
            if (AppContext.batchNo.equals(batchNo)) {
                // The same increment as the M35 branch. For example, "000041" is parsed to 41, and
                // 42 is given to formatInt.
                AppContext.traceNo = CommonUtils.formatInt(Integer.parseInt(AppContext.traceNo) + 1);
            } else {
                AppContext.traceNo = "000001";
                AppContext.batchNo = batchNo;
            }
            // Newland-ME11，保存批次号和流水号同时进行
            if (AppContext.getConnectStyle() == DeviceModel.ME11) {
                // 保存流水号,批次号
                saveTraceNumberAd(AppContext.batchNo + AppContext.traceNo);
                // Dralero-C821，保存批次号和流水号同时进行
            } else if (AppContext.getConnectStyle() == DeviceModel.C821) {
                // 保存流水号,批次号
                saveTraceNumberDralero(AppContext.batchNo + AppContext.traceNo);
                // Newland-ME30，保存批次号和流水号同时进行
            } else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
                // 保存流水号,批次号
                saveTraceNumberEvent(AppContext.batchNo + AppContext.traceNo);
            }
        }
    }
}
