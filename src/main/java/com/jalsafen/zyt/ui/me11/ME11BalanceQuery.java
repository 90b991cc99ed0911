/*
 * Runs a balance inquiry for a card read by the ME11 device and shows either the balance or a
 * failure reason. onCreate loads the waiting screen, and startQuery checks the network and the
 * device. It then starts a 60-second BalanceCountdown and a worker thread that runs
 * sendBalanceRequest. That thread builds an ISO 8583 BALANCE message from card data in AppContext,
 * gets MACs from the device through convert, sends the message and parses the reply. It posts an
 * outcome code to handler, which cancels the timer and shows the result or failure layout;
 * queryInProgress controls the back key in the meantime.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity itself is the TextConverter passed to MessageBuilder.buildMessage and
 * Iso8583Parser.parse; its convert method supplies MACs computed by the card device.
 */
public class ME11BalanceQuery extends Activity implements OnClickListener,
		TextConverter {

	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	private TextView resultText;

	/**
	 * Written by the device's MAC listener callback and polled by convert on the worker thread;
	 * mac holds the value convert last accepted.
	 */
	private String pendingMac = null;

	private String mac = null;

	/**
	 * Set on the worker thread before message 0 is posted, so showResultPage already has the
	 * formatted amount when it runs.
	 */
	private String balanceValue;

	private BalanceCountdown timer;
	/**
	 * Cleared only when handler receives a message; while it is true, the back key shows the
	 * trading notice instead of leaving.
	 */
	private boolean queryInProgress = true;

	/**
	 * Holds the response code of the parsed 8583 reply; it decides between formatting the balance
	 * and looking up an error text.
	 */
	private String responseCode;

	private android.widget.Button resultBackButton;

	/**
	 * 格式化金额
	 */
	private String formatAmount(String aip8583) {
		// Treats the last 12 characters as an amount in cents. A string ending in 000000012345
		// gives 12345, and 12345 / 100 gives "￥123.45". A shorter string makes substring throw,
		// and sendBalanceRequest's generic catch turns that into the error_other_code message.
		String balance1 = aip8583.substring(aip8583.length() - 12,
				aip8583.length());
		AppLog.debug("balance1=" + balance1);
		String balance = "￥" + String.format("%.2f", Double.valueOf(Double.parseDouble(balance1) / 100.0));
		return balance;
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		// Must run after each setContentView of balance_query, because showFailure reloads that
		// layout and the fields would otherwise point at views that are no longer shown.
		ingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		resultBackButton = (android.widget.Button) findViewById(R.id.result_back);
		// The result back button goes to UINavi with deviceKind set to TOOL, the same exit that
		// onClick and the back key use.
		resultBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ME11BalanceQuery.this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent);
				finish();
			}

		});
	}

	/**
	 * 处理查询前的初始准备工作，主要是判断网络和机器状态
	 */
	private void startQuery() {
		if (CommonUtils.isNetworkAvailable(this)) { // 判断网络是否可用
			// 判断设备是否可用
			boolean isDeviceAvailable = AppContext.deviceConnected;
			if (isDeviceAvailable) {
				// 设置超时定时器为60秒
				timer = new BalanceCountdown(60000, 1000);
				timer.start();
				queryInProgress = true;
				// The request runs off the UI thread because it blocks on the network send and on
				// convert's polling for the device MAC.
				new Thread() {
					@Override
					public void run() {
						try {
							sendBalanceRequest();
						} catch (Exception e) {
							MessageSender.sendText(handler, -1,
									getString(R.string.error_call_dev, ":T28"));
						}
					}
				}.start();

			} else { // 设备不可用
				// When no device is connected, no timer or worker thread is started; only the
				// failure layout is shown.
				showFailure(getString(R.string.device_out));
			}
		} else { // 网络不可用
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 查询过程出错时显示错误信息
	 * 
	 * @param error
	 */
	private void abortWithMessage(String error) {
		// Calls timer.cancel() without a null check. This works because it is reached only through
		// handler messages, and those are posted by the worker thread, which startQuery starts
		// after creating the timer.
		queryInProgress = false;
		timer.cancel();
		showFailure(error); // 执行错误，显示查询失败信息
	}

	/**
	 * 显示查询结果
	 */
	private void showQueryResult() {
		queryInProgress = false;
		timer.cancel();

		showResultPage();
	}

	/**
	 * 显示交易失败
	 */
	private void showFailure(String error) {
		// Reloads the whole balance_query layout and rebinds the views, so it works both from the
		// waiting screen and from BalanceCountdown.onFinish. The reason is inserted into the
		// balance_failed string.
		setContentView(R.layout.balance_query);
		bindViews();
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String orderResult = getResources().getString(R.string.balance_failed,
				error);
		resultText.setText(orderResult);
		resultText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Runs on the main thread and maps worker codes to screens. 0 shows the balance; -1 and -101
	 * show the text in obj, or an empty string if obj is null; -2 shows a network failure; -6 and
	 * -7 show the MAC errors raised as ItemIndexException. Unknown codes clear queryInProgress and
	 * change nothing else.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			queryInProgress = false;
			switch (msg.what) {
			case -1:
				String betData = msg.obj == null ? "" : (String) msg.obj;
				abortWithMessage(betData); // 执行错误，显示查询失败信息
				break;
			case 0:
				showQueryResult();
				break;
			case -2:
				abortWithMessage(getString(R.string.balance_out));
				break;
			case -6:
				abortWithMessage(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -7:
				abortWithMessage(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				betData = msg.obj == null ? "" : (String) msg.obj;
				abortWithMessage(betData); // 执行错误，显示查询失败信息
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 显示查询结果
	 */
	private void showResultPage() {
		// Replaces the whole layout, so the views bound by bindViews are no longer on screen. The
		// time shown is the device's local time at display, not a value taken from the reply.
		setContentView(R.layout.balance_query_result);
		TextView title = ((TextView) findViewById(R.id.main_head_title));
		title.setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balanceValue);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = df.format(new Date());
		((TextView) findViewById(R.id.balance_time)).setText(time);
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.stringD); // the swiped card, as ME11SwipAndPIN leaves it (LDBalanceQuery reads the same)

		/**
		 * 返回按钮
		 */
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// The header back button and balance_return both go through onClick to UINavi.
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * 柜台转码接口回调，需要应用计算mac后返回
	 */
	@Override
	public String convert(String arg) {
		// The device reports the MAC asynchronously through this listener. A nonzero result code
		// only logs and leaves pendingMac null, so the loop below runs out and returns null.
		mac = null;
		pendingMac = null;
		AppContext.newlandAdController.adGetMAC(arg, new GetMACListener() {

			@Override
			public void result(String mac, int resultCode) {
				if (resultCode == 0) {
					pendingMac = mac;
					AppLog.debug("get mac:"+pendingMac);
				} else {
					AppLog.debug("计算mac失败:"
							+ AppContext.appRouter.getErrorMessage(resultCode, ErrorCategory.NL));
				}
			}

		});

		// Polls every 200 ms for up to 101 passes, about 20.2 seconds in all. Because mac was
		// reset to null above, the first non-null pendingMac stored by the listener ends the wait.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200L);
				AppLog.debug("sleep oldMac"+pendingMac+",mac:"+mac);
			} catch (InterruptedException e) {
				continue;
			}
			// Null is returned if no MAC arrives.
			if ((pendingMac != null) && (!pendingMac.equals(mac))) {
				mac = pendingMac;
				break;
			}
			i += 1;
		}
		AppLog.debug("generate mac: " + mac);
		return mac;
	}

	/**
	 * 余额查询交易
	 */
	public void sendBalanceRequest() {
		// Fields depend on deviceLinkFlag and on whether deviceIdFlag equals the all-F string.
		// With that string only an entry mode code is set; otherwise the PIN taken from
		// deviceIdFlag and security control info 2000000000000000 are added. Only the IC_CARD
		// branch sets PAN, expiry, card sequence and IC data. If deviceLinkFlag matches neither
		// string, only the common fields below are set.
		UnionPayBean u8 = new UnionPayBean();
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				u8.setPosEntryModeCode("022"); // 服务点输入方式
			} else {
				u8.setPosEntryModeCode("021"); // 服务点输入方式
				u8.setPin(AppContext.deviceIdFlag); // 个人识别码,密码
				u8.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				u8.setPosEntryModeCode("052"); // 服务点输入方式
			} else {
				u8.setPosEntryModeCode("051"); // 服务点输入方式
				u8.setPosPinCaptureCode("12");
				u8.setPin(AppContext.deviceIdFlag); // 个人识别码,密码
				u8.setSecurityControlInfo("2000000000000000");
			}
			u8.setPan(AppContext.deviceSerialFlag); // 主账号
			u8.setDateExpiration(AppContext.deviceBindFlag); // 卡片有效期
			u8.setCardSequenceNumber(AppContext.deviceReadyFlag); // 卡片序列号
			u8.setICSystemRelated(AppContext.deviceTypeFlag); // 集成电路卡系统相关数据
			u8.setNetMngInfoCode("000");
			u8.setTerminalAbility("5");
			u8.setCardConditionCode("0");
		}
		u8.setProcessCode("310000"); // 交易处理码
		u8.setSystemsTraceAuditNumber(AppContext.traceNo); // 系统跟踪号 :唯一标识某一笔交易
		u8.setPosConditionCode("00"); // 服务点条件码
		u8.setTrack2(AppContext.deviceVersionFlag); // 第二磁道数据
		u8.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 受卡方终端标识码
		u8.setCardAcceptorId(AppContext.getSecurityCode()); // 受卡方标识码
		u8.setCurrencyCode("156"); // 受卡方所在地货币代码
		u8.setMsgTypeCode("01"); // 消息类型码
		u8.setBatchNo(AppContext.batchNo); // 交易批次号
		u8.setOperator("01 ");

		Iso8583Message msg = new Iso8583Message();
		msg.setUnionPay(u8);
		msg.setIsoData(TransType.BALANCE);

		try {
			// Passing this lets buildMessage call convert, so this line can block for roughly 20
			// seconds while the device computes the MAC.
			byte[] sendData = MessageBuilder.buildMessage(msg, this);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getTfjDeviceUid(); // 设备号
			requestBean.loginKey = AppContext.getLkValue(); // 用户key
			requestBean.macKey = AppContext.getMkValue(); // MAC key
			requestBean.operatorCode = AppContext.getOcValue(); // 操作员代码
			requestBean.setData(sendData);
			BalanceSearchHandler searchHandler = new BalanceSearchHandler();
			ResponseTransBean responseBean = searchHandler.send(requestBean);

			// responseBean.responseCode is the transport status. 00 means an 8583 reply is
			// present, 01 or 02 means a MAC error and 10 means a timeout. Any other value posts no
			// message, so the screen stays on the countdown.
			if ("00".equals(responseBean.responseCode)) {
				// 成功
				byte[] msg8583 = responseBean.msg8583;
				UnionPayBean u8Parse = Iso8583Parser.parse(msg8583, this);
				responseCode = u8Parse.getResponseCode();
				// =00（交易成功）
				if ("00".equals(responseCode)) {
					balanceValue = formatAmount(u8Parse
							.getAdditionalAmount());
					MessageSender.send(handler, 0);
				} else {
					// 错误信息
					String errorMsg = AppContext.appRouter.getErrorMessage(
							responseCode, ErrorCategory.BALANCE);
					MessageSender.sendText(handler, -1, errorMsg);
				}
			} else if ("01".equals(responseBean.responseCode) ||
					"02".equals(responseBean.responseCode)) { // mac错误
				MessageSender.sendText(handler, -1,getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) { //交易超时
				MessageSender.sendText(handler, -1,
						getString(R.string.error_trade_time_out));
			}
		} catch (SocketCoreException e1) {
			AppLog.error("Trading failed-2", e1);
			MessageSender.send(handler, -2);
		} catch (ItemIndexException e) {
			AppLog.error("Trading failed-2", e);
			// An index of 1 maps to the phone MAC error (-6); any other index maps to the 8583 MAC
			// error (-7).
			if (1 == e.index) {
				MessageSender.send(handler, -6);
			} else {
				MessageSender.send(handler, -7);

			}
		} catch (Exception e) {
			AppLog.error("Trading failed-2", e);
			MessageSender
					.sendText(handler, -1, getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both return controls go to UINavi with deviceKind set to TOOL and close this screen.
		case R.id.main_head_back:
		case R.id.balance_return:
			Intent intent11 = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent11);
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
		bindViews();
		startQuery();
	}

	@Override
	protected void onDestroy() {
		// The worker thread reads the handler field at each send, so after this point it gets null
		// instead of this activity's handler.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true. Back is also consumed: it shows the trading
		// notice while queryInProgress is set, and otherwise returns to UINavi.
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (queryInProgress) {
				CommonUtils.showMessage(this, getString(R.string.trading));
			} else {
				Intent intent1 = new Intent(this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent1);
				finish();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 交易超时定时器
	 */
	class BalanceCountdown extends CountDownTimer {

		public BalanceCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Fires after 60 seconds unless a handler message cancelled the timer. It shows a
			// network timeout failure without touching queryInProgress or the worker thread.
			countdownText.setText("0");
			if (timer != null) {
				timer.cancel();
			}

			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down: 59400 ms displays 59.
			long time = millisUntilFinished / 1000;
			countdownText.setText(time + "");
		}
	}

}
