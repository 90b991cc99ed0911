/*
 * Runs a card balance inquiry on screen. onCreate loads the progress layout, then startQuery
 * checks the network and the device, starts a 60-second countdown and runs queryBalance on a
 * worker thread. queryBalance builds an ISO 8583 balance request from card data held in
 * AppContext, sends it, and reports the outcome to the main-thread handler as an integer code with
 * optional text. The handler clears busy and routes to the success or failure screen; for IC cards
 * both paths also run showDeviceWarning on another thread. convert is the TextConverter hook that
 * gets a MAC from the device by polling fields that a callback sets.
 */
package com.jalsafen.zyt.dralero;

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

import com.dralero.mpos.b.d;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.BalanceSearchHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询
 */
public class STBalanceQuery extends Activity implements View.OnClickListener, TextConverter {

    private TextView second_change; // 返回的倒计时改变

    /**交易异常处理handler */
    private Handler handler = new Handler() {
        // Runs on the main thread for codes posted by queryBalance, startQuery and
        // showDeviceWarning. Only -1 and -101 carry text in msg.obj, and null text becomes an
        // empty string. Codes not listed here are ignored, except that busy is still cleared.
        @Override
        public void handleMessage(Message msg) {
            busy = false;
            String result = "";
            switch (msg.what) {
                case 0:// 成功
                {
                    onQuerySuccess();
                }
                break;
                case -1:// 返回错误
                {
                    result = (msg.obj == null) ? "" : ((String) msg.obj);
                    onTradeError(result);
                }
                break;
                case -2:// 网络连接异常
                {
                    showFailure(getString(R.string.balance_out));
                }
                break;
                case -101:// 设备调用异常
                {
                    result = (msg.obj == null) ? "" : ((String) msg.obj);
                    showFailure(result);
                }
                break;
                case -6:// 手机mac异常
                {
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                }
                break;
                case -7:// 8583 mac异常
                {
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                }
                break;
            }
        }

      };

    /**
     * Created in startQuery before the worker thread starts, so every handler path that calls
     * timer.cancel() finds it set.
     */
    private BalanceTimer timer;
    /**
     * Written by the MAC callback in convert, off the calling thread, and read by the polling loop
     * there.
     */
    private String mac = null;
    /**
     * Holds the MAC that convert last returned, so each call waits for a value that differs from
     * the previous one.
     */
    private String oldMac = null;
    private RelativeLayout balance_ing;
    private RelativeLayout balance_result;
    private Button result_back;
    private TextView transaction_result;
    /**
     * Starts true so the back key is refused from the first frame; cleared when the handler
     * receives any result code.
     */
    private boolean busy = true;
    /**
     * Response code parsed from the reply message; also logged by showDeviceWarning.
     */
    private String responseCode;
    /**
     * Formatted display string set by queryBalance just before it posts success, then read by
     * showResult on the main thread.
     */
    private String balance;

    /**
     * Counts down the wait for a reply; started with 60000 ms and 1000 ms ticks, so the screen
     * shows 59 down to 0.
     */
    class BalanceTimer extends CountDownTimer {
        public BalanceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            second_change.setText("0");
            // The timeout screen does not stop the worker thread, so a later handler message can
            // still replace it.
            if(timer!=null)timer.cancel();
			showFailure(getString(
                    R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 59999 ms shows as 59.
            long second = millisUntilFinished / 1000;
            second_change.setText(String.valueOf(second));
        }

    }

    // 获取余额异常：
    private void showFailure(String result) {
        // Re-inflating the layout makes earlier view references stale, which is why initViews runs
        // again before the panes are switched.
        if (timer != null) timer.cancel();
        setContentView(R.layout.balance_query);
        initViews();
        balance_ing.setVisibility(View.INVISIBLE);
        balance_result.setVisibility(View.VISIBLE);
        String fail = getResources().getString(R.string.balance_failed, result);
        transaction_result.setText(fail);
        transaction_result.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Binds the views of the balance_query layout; its back button finishes the activity whether
     * or not a request is still running.
     */
    private void initViews() {
        balance_ing = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        balance_result = (RelativeLayout) findViewById(R.id.balance_result_layout);
        second_change = (TextView) findViewById(R.id.second_change);
        transaction_result = (TextView) findViewById(R.id.transaction_result);
        result_back = (Button) findViewById(R.id.result_back);
        result_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Failures found before any request is sent are shown directly, so no timer or thread is
     * started for them.
     */
    private void startQuery() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            showFailure(getString(R.string.network_not_connected));
            return;
        }
        if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
            showFailure(getString(R.string.device_out));
            return;
        }
        timer = new BalanceTimer(60000, 1000);
        timer.start();
        busy = true;
        // Network I/O and device MAC polling block, so the request runs off the main thread and
        // reports back only through the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    queryBalance();
                } catch (Exception e) {
                    // Catches exceptions raised before queryBalance's own try block, such as while
                    // the field bean is being filled.
                    MessageSender.send(
                        handler,
                            -1,
            ":E27");
                }
            }
        }.start();

    }

    private void onTradeError(String message) {
        busy = false;
        // Safe only because startQuery assigns timer before any thread that can post to the
        // handler is started.
        timer.cancel();
        // An IC card gets a separate device notice as well as the on-screen failure.
        if ("IC_CARD".equals(AppContext.cardType)) {
            showDeviceWarning(false);
        }
        showFailure(message);
    }

    /**
     * Stops the countdown before the result layout replaces the progress screen.
     */
    private void onQuerySuccess() {
        busy = false;
        timer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            showDeviceWarning(true);
        }
        showResult();
    }

	/**
	 * Shows the value formatted by formatBalance, the current local time and a masked card number,
	 * and routes both return controls to onClick.
	 */
	private void showResult() {
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balance);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time))
				.setText(simpleDateFormat.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno))
				.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));

		// The header back button is hidden in the layout by default and is made visible here.
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
    }

	/**
	 * Runs on its own thread while the result or failure screen is already showing, so a -101
	 * posted here replaces that screen with a device failure.
	 */
	private void showDeviceWarning(final boolean success) {
		new Thread() {
			@Override
			public void run() {
				try {
					AppLog.debug("balance query, responseCode:" + responseCode);
					AppContext.draleroApi.a(
							0,
							new com.dralero.c.b() {
								@Override
								public void a(int code, String msg) {
									CommonUtils
											.showOnPos(getString(
													R.string.pos_show_warning_04),
													getString(
															R.string.pos_show_warning_05),
													3);
								}

								@Override
								public void g() {
									// success chooses which notice text is shown when the device
									// call ends through this callback method.
									if (success) {
										CommonUtils
												.showOnPos(getString(
														R.string.pos_show_warning_03),
														getString(
																R.string.pos_show_warning_05),
																3);
									} else {
										CommonUtils
												.showOnPos(getString(
														R.string.pos_show_warning_04),
														getString(
																R.string.pos_show_warning_05),
																3);
									}
								}
							});
				} catch (Exception e) {
					// On an exception the failure notice is shown and the error is also sent to
					// the handler with the ":F60" suffix.
					CommonUtils
							.showOnPos(getString(R.string.pos_show_warning_04),
									getString(R.string.pos_show_warning_05), 3);
					MessageSender.send(
							handler,
									-101,
									getString(R.string.error_call_dev,":F60"));
					AppLog.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

    /**
     * 通过设备计算MAC，轮询等待结果，最多约20秒
     */
    @Override
    public String convert(String mac1) {
		// The device call returns at once, and the result comes back on the callback, which stores
		// it in mac as ASCII text.
		byte[] macbt = d.a(mac1);
		AppContext.draleroApi.d(0,
                macbt, new com.dralero.c.b() {
            @Override
            public void a(int errorCode, String msg) {
                AppLog.debug("计算mac失败:" + errorCode + "," + msg);
            }

            @Override
            public void a(byte[] value) {
                try {
                    mac = new String(value, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppLog.debug("get mac:" + mac);
            }
        });
        // i runs from 0 to 100 with a 200 ms sleep each pass, giving at most 101 passes, about
        // 20.2 seconds.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                AppLog.debug("sleep oldMac" + mac + ",mac:" + oldMac);
                // Accepts the value only if it is new; the match is saved in oldMac so the next
                // call ignores it.
                if (mac != null && !mac.equals(oldMac)) {
                    oldMac = mac;
                    break;
                }
                // An interrupted sleep skips this increment, so interrupts do not count toward the
                // limit.
                i++;
            } catch (InterruptedException e) {
            }
        }
        AppLog.debug("generate mac: " + oldMac);
        // With no new value this returns whatever oldMac already held, which is null if no MAC has
        // ever arrived.
        return oldMac;
    }

    /**
     * Uses the last 12 characters as an amount in cents, e.g. "000000012345" becomes 123.45 and
     * displays as "￥123.45". A string shorter than 12 characters throws, and queryBalance reports
     * that as error_other_code.
     */
    private String formatBalance(String str) {
        str = str.substring(str.length() - 12, str.length());
        AppLog.debug("balance1=" + str);
        String string = "￥"
                + String.format("%.2f",
                Double.parseDouble(str.toString())/ 100);
        return string;
    }

    /** 余额查询  */
    public void queryBalance() {
        // 创建8583域值
        UnionPayBean isoBean = new UnionPayBean();
        // The entry mode depends on the card type and on whether pinBlock holds the all-F marker;
        // only with a real PIN block are the PIN and security control fields filled.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 刷卡
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 密码需要二次交互的情况
                isoBean.setPosEntryModeCode("022");
            } else {// 密码能够获取到的情况
                isoBean.setPosEntryModeCode("021");
                isoBean.setPin(AppContext.pinBlock);
                isoBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType))// IC卡
        {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 密码需要二次交互的情况
                isoBean.setPosEntryModeCode("052");
            } else {// 密码能够获取到的情况
                isoBean.setPosEntryModeCode("051");// 设置密码的获取方式
                isoBean.setPosPinCaptureCode("12");// 设置支持的PIN最大长度
                isoBean.setPin(AppContext.pinBlock);// 密码 域值
                isoBean.setSecurityControlInfo("2000000000000000");// 安全相关控制信息域值
            }
            // Only IC cards set the PAN, expiry, sequence number and chip data explicitly; a
            // swiped card relies on track 2, which is set below for both card types.
            isoBean.setPan(AppContext.pan);// 卡号
            isoBean.setDateExpiration(AppContext.deviceBindFlag);// 有效期
            isoBean.setCardSequenceNumber(AppContext.deviceReadyFlag);// 卡序列号
            isoBean.setICSystemRelated(AppContext.deviceTypeFlag);// IC相关系统信息
            isoBean.setNetMngInfoCode("000");// 网络管理信息码
            isoBean.setTerminalAbility("5");// 终端性能
            isoBean.setCardConditionCode("0");// 读卡器状态码
        }
        // These fields are common to both card types.
        isoBean.setProcessCode("310000");// 交易处理码
        isoBean.setSystemsTraceAuditNumber(AppContext.traceNo);// 受卡方交易流水号
        isoBean.setPosConditionCode("00");// 服务点条件码
        isoBean.setTrack2(AppContext.track2);// 二磁道
        isoBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 受卡方终端标识码
        isoBean.setCardAcceptorId(AppContext.getSecurityCode());// 受卡方标识码
        isoBean.setCurrencyCode("156");// 货币代码
        isoBean.setMsgTypeCode("01");// 消息类型码
        isoBean.setBatchNo(AppContext.batchNo);// 批次号
        isoBean.setOperator("01 ");
        Iso8583Message iso8583Message = new Iso8583Message();
        iso8583Message.setUnionPay(isoBean);
        iso8583Message.setIsoData(TransType.BALANCE);
        try {
            // Passes this activity as the TextConverter, so its convert method is the MAC routine
            // available to the builder.
            byte[] iso8583Data = MessageBuilder.buildMessage(iso8583Message,this);
            // 创建RequestTransBean
            RequestTransBean transBean = new RequestTransBean();
            transBean.field5 = AppContext.getTfjDeviceUid();// deviceUid：手机标识码
            transBean.loginKey = AppContext.getLkValue();// 登录密钥
            transBean.macKey = AppContext.getMkValue();// MAC密钥
            transBean.operatorCode = AppContext.getOcValue();// 操作员编号
            // 设置请求数据域
            transBean.setData(iso8583Data);
            // 发送请求建立连接
            BalanceSearchHandler balanceQueryHandler = new BalanceSearchHandler();
            ResponseTransBean response = balanceQueryHandler.send(transBean);
            // There are two levels of result: the transport code in response.responseCode, then
            // the response code inside the parsed reply.
            if ("00".equals(response.responseCode)) {// 8583交换成功
                UnionPayBean unionPayBean = Iso8583Parser.parse(response.msg8583,this);
                responseCode = unionPayBean.getResponseCode();
                // Only a reply code of "00" yields a balance; any other code is mapped to a
                // message through appRouter under the BALANCE category.
                if ("00".equals(responseCode)) {
                    balance = formatBalance(unionPayBean.getAdditionalAmount());
                    MessageSender.send(handler, 0);
                } else  {
                    String error = AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.BALANCE);
                    MessageSender.send(
                        handler,
                            -1,
                        error);
                }
            } else if ("01".equals(response.responseCode)
                    || "02".equals(response.responseCode)) {// EMAC密钥错误
                // Transport codes 01 and 02 are reported as a phone MAC error.
                MessageSender.send(
                    handler,
                        -1,
                    getString(R.string.error_phone_mac));
            } else if ("10".equals(response.responseCode)) {// 交易超时
                // Any transport code other than 00, 01, 02 or 10 posts nothing, so the screen
                // waits until the 60-second timer fires.
                MessageSender.send(
                    handler,
                        -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (SocketCoreException socketCoreException) {// 网络连接异常
            // A socket failure becomes code -2, which the handler shows as balance_out.
            AppLog.error("Trading failed-2", socketCoreException);
            MessageSender.send(handler, -2);
        } catch (ItemIndexException e) {// 8583域值错误
            AppLog.error("Trading failed-2", e);
            // Index 1 is reported as a phone MAC error (-6); any other index is reported as a
            // message MAC error (-7).
            if (1 == e.index) {
                MessageSender.send(handler,
                        -6);
            } else {
                MessageSender.send(handler,
                        -7);
            }
        } catch (Exception e) {
            // Any other exception, including a bad amount passed to formatBalance, is reported
            // with error_other_code.
            AppLog.error("Trading failed-2", e);
            MessageSender.send(
                handler,
                    -1,
                getString(R.string.error_other_code));
        }
    }

	/**
	 * Only the two return controls on the result layout are registered with this listener.
	 */
	@Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.main_head_back:
            case R.id.balance_return:
                intent = new Intent(this, UINavi.class);
				// Set before navigating so that UINavi opens in the TOOL screen mode.
				AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }

    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.balance_query);

        initViews();
        // The query starts as soon as the activity is created, with no user action.
        startQuery();
    }
	@Override
    protected void onDestroy() {
        if (timer != null) timer.cancel();
        // Clearing the reference lets later posts from a still-running worker find no handler.
        handler = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are consumed so they have no effect on this screen.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back is refused with a toast until a handler message clears busy.
                if (busy) {
                    CommonUtils.showToast(this,getString(R.string.trading));
                } else {
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
}
