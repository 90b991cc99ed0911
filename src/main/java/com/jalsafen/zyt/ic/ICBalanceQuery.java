/*
 * Runs a card balance inquiry. On creation it checks the network and the card device, starts a
 * 60-second countdown and builds an ISO 8583 balance request on a worker thread from card data
 * held in AppContext. The request's MAC comes from the device through convert, which blocks that
 * worker while it polls for the device callback. The worker sends the packed message through
 * BalanceSearchHandler, parses the reply and posts an outcome code to handler. On the main thread,
 * handler clears tradingInProgress and shows the success or failure page. For chip-card links,
 * both outcomes first hand the host response code back to the device on another thread.
 */
package com.jalsafen.zyt.ic;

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

import com.itron.android.lib.Logger;
import com.dornenex.device.OnlineData;
import com.dornenex.device.RawData;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.RawDataCallback;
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

public class ICBalanceQuery extends Activity implements View.OnClickListener, TextConverter {
	/**
	 * MAC returned by convert; each call clears it and waits for a device result.
	 * macByBytes is written from the device callback.
	 */
	private String mac = null;
	private String macByBytes = null;
	// 用于显示倒计时
	private TextView countdownText;
	// 倒计时
	private CountdownTimer countdownTimer;
	// 余额查询过程中提示页面
	private RelativeLayout ingLayout;
	// 查询结果页面
	private RelativeLayout resultLayout;
	// 查询结果显示
	private TextView resultText;
	// 返回按钮
	private Button backButton;
	// 交易结果返回码
	private String responseCode;
	// 当前交易的状态，true：交易进行中；false：交易已经完成（包括成功和失败）
	private boolean tradingInProgress = true;
	// 本次查询的余额
	private String balance;

	/**
	 * Receives outcome codes from worker threads through MessageSender, and every message marks
	 * the trade as finished. Code 0 is success and -1 is failure with its text in obj. Code -2 is
	 * a communication failure, and -6 and -7 are the two MAC errors chosen by the
	 * ItemIndexException index. Code -101 is a device reversal failure: it only shows the failure
	 * page, without starting another reversal or touching the countdown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 交易已经完成（包括成功和失败）
			tradingInProgress = false;

			switch (msg.what) {
			// 成功
			case 0:
				onTradeSuccess();
				break;

			// 失败
			case -1:
				// A null obj becomes an empty string, so the failure text template is still
				// filled.
				onTradeFailed((String) (msg.obj == null ? "" : msg.obj));
				break;

			// 通讯异常
			case -2:
				onTradeFailed(getString(R.string.balance_out));

				break;

			// 本地计算手机端mac错误
			case -6:
				onTradeFailed(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			// 本地计算后台mac错误
			case -7:
				onTradeFailed(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;

			// 设备冲正失败
			case -101:
				showFailedResult((String) (msg.obj == null ? "" : msg.obj));
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Keeps the last 12 characters, parses them as a number of cents, divides by 100 and formats
	 * two decimals with a yuan sign. For example, "000000012345" gives 123.45 and then "￥123.45".
	 * Input shorter than 12 characters throws here, and queryBalance's generic catch reports it as
	 * error_other_code.
	 */
	private String formatBalance(String balanceSrc) {
		String balance = balanceSrc.substring(balanceSrc.length() - 12,
				balanceSrc.length());
		AppLog.debug("balance1=" + balance);
		double balance2 = Double.parseDouble(balance);
		balance2 = balance2 / 100;

		balance = String.format("%.2f", balance2);

		balance = "￥" + balance;

		return balance;
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);

		backButton = (Button) findViewById(R.id.result_back);
		// Sets deviceKind to TOOL before opening UINavi, then finishes this screen.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ICBalanceQuery.this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * 开始查询余额
	 */
	private void startQuery() {
		// 检查网络
		boolean flag = CommonUtils.isNetworkConnected(this);
		// When the network or device check fails, the failure page is shown at once, and no
		// countdown or worker thread is started.
		if (flag) {
			// 检查设备
			flag = CommonUtils.isDeviceConnected(DeviceModel.IC);
			if (flag) {
				// 开始查询余额

				// 余额查询过程中显示界面
				countdownTimer = new CountdownTimer(60000L, 1000L);
				countdownTimer.start();
				tradingInProgress = true;
				// 开始进行余额查询处理
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// queryBalance blocks on the device MAC and the network, so it runs
							// off the main thread; any exception escaping it is reported as a
							// failure tagged ":E27".
							queryBalance();
						} catch (Exception e1) {
							MessageSender.sendMessage(handler, -1, ":E27");
						}
					}
				};
				thread.start();

			} else {
				showFailedResult(getString(R.string.device_out));
			}
		} else {
			showFailedResult(getString(R.string.network_not_connected));
		}

	}

	class CountdownTimer extends CountDownTimer {
		public CountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown reaches zero, the timeout failure page replaces the progress
			// view; the worker thread itself is not stopped here.
			countdownText.setText("0");// 显示倒计时为0秒
			if (countdownTimer != null) {
				// 取消对象
				countdownTimer.cancel();
			}

			showFailedResult(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		// 计时过程显示
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the value, so 59,999 ms shows as 59.
			long time = millisUntilFinished / 1000;
			countdownText.setText("" + time);
		}
	}

	/**
	 * 交易成功后处理函数
	 */
	private void onTradeSuccess() {
		tradingInProgress = false;

		// 停止倒计时
		countdownTimer.cancel();

		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			// reverseTrade only starts a thread, so showResult runs without waiting for the
			// device.
			reverseTrade();
		}

		showResult();
	}

	/**
	 * 交易失败后处理函数
	 * 
	 * @param errorInfo
	 */
	private void onTradeFailed(String errorInfo) {
		tradingInProgress = false;

		// 停止倒计时
		countdownTimer.cancel();

		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			reverseTrade();
		}

		showFailedResult(errorInfo);
	}

	/**
	 * 交易失败界面显示处理
	 * 
	 * @param errorInfo
	 */
	private void showFailedResult(String errorInfo) {
		// setContentView replaces the whole view tree, so initViews must find the views again
		// before they are used. This also hooks up the back button on the new layout.
		setContentView(R.layout.balance_query);

		initViews();
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		String errorInfo2 = getResources()
				.getString(R.string.balance_failed, errorInfo);

		resultText.setText(errorInfo2);
		resultText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * IC卡交易结束后通知设备的冲正操作
	 */
	private void reverseTrade() {
		// 设备冲正处理
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// responseCode is the host code saved by queryBalance; it is still null if no
					// host reply was parsed.
					OnlineData req = new OnlineData(
							responseCode, null);
					AppLog.debug("undo trading, responseCode:" + responseCode);
					AppContext.lefuApi.onlineDataProcess(req,
							new RawDataCallback() {

								@Override
								public void onRawData(RawData rawData) {
								}

								@Override
								public void onError(int error, String msg) {
									// 显示冲正失败信息
									MessageSender.sendMessage(
											handler, -101,
											getString(R.string.error_call_dev,
													":E30#")
													+ error);
								}

							});
				} catch (Exception e) {
					// 显示冲正失败信息
					MessageSender.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":E31"));
					AppLog.error("onlineDataProcess error:", e);
				}

			}
		};
		thread.start();
	}

	/**
	 * 交易成功界面显示处理
	 */
	private void showResult() {
		// The balance text was set by the worker thread before it posted code 0, so it is ready
		// here.
		setContentView(R.layout.balance_query_result);

		TextView mTitleBar_Title2 = (TextView) findViewById(R.id.main_head_title);
		mTitleBar_Title2.setText(getString(R.string.yecx_result_title));

		((TextView) findViewById(R.id.balance)).setText(balance);
		// The time shown is the phone's local time when the result is displayed, not a time from
		// the host.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		((TextView) findViewById(R.id.balance_time)).setText(str);
		((TextView) findViewById(R.id.balance_cardno)).setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	/**
	 * Called as the TextConverter that queryBalance passes to MessageBuilder.buildMessage and
	 * Iso8583Parser.parse. It blocks the calling thread for up to about 20 s, so it must not run
	 * on the main thread.
	 */
	@Override
	public String convert(String sampleData) {
		// 由设备计算传入数据的mac
		mac = null;
		macByBytes = null;
		// Appends 16 '0' characters before conversion; for example, "ABCD" becomes
		// "ABCD0000000000000000".
		AppContext.lefuApi.calculateMac(CommonUtils.toMacData(sampleData + "0000000000000000"), new BytesCallback() {

			@Override
			public void onError(int error, String msg) {
				// Only logs, so after a device error the loop below waits out its full time and
				// the method returns null.
				AppLog.debug("计算mac失败:" + error + "," + msg);

			}

			@Override
			public void onData(byte[] mac) {
				try {
					macByBytes = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLog.debug("get mac:" + macByBytes);

			}
		});
		// 等待设备返回新的mac
		int idx = 0;
		// Polls up to 101 times at 200 ms, about 20 s in all. An interrupted sleep is not counted.
		// The wait ends once the device gives a result for this call. If none arrives, null is
		// returned.
		while (idx <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + macByBytes + ",mac:" + mac);
				// Both fields were cleared on entry, so the first non-null device result ends the
				// wait.
				if (macByBytes != null && !macByBytes.equals(mac)) {
					mac = macByBytes;
					break;
				}
				idx++;
			} catch (InterruptedException e) {
			}
		}
		// 返回计算出的mac
		AppLog.debug("generate mac: " + mac);
		return mac;
	}

	/**
	 * Runs on the worker thread and reports only through handler messages. The POS entry mode and
	 * the PIN fields depend on deviceLinkFlag and deviceIdFlag, and only chip-card links add the
	 * PAN, expiry, sequence number and IC fields. Other link values get only the common fields set
	 * after the branch.
	 */
	public void queryBalance() {
		// 根据卡类型组装交易数据
		UnionPayBean unionPay = new UnionPayBean();

		// 多种数据处理
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				// 无pin输入
				unionPay.setPosEntryModeCode("022");
			} else {
				// pin输入
				unionPay.setPosEntryModeCode("021");
				unionPay.setPin(AppContext.deviceIdFlag);
				unionPay.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				// 无pin输入
				unionPay.setPosEntryModeCode("052");
			} else {
				// pin输入
				unionPay.setPosEntryModeCode("051");
				unionPay.setPosPinCaptureCode("12");
				unionPay.setPin(AppContext.deviceIdFlag);
				unionPay.setSecurityControlInfo("2000000000000000");
			}

			unionPay.setPan(AppContext.deviceSerialFlag);
			unionPay.setDateExpiration(AppContext.deviceBindFlag);
			unionPay.setCardSequenceNumber(AppContext.deviceReadyFlag);
			unionPay.setICSystemRelated(AppContext.deviceTypeFlag);
			unionPay.setNetMngInfoCode("000");
			unionPay.setTerminalAbility("5");
			unionPay.setCardConditionCode("0");
		}
		
		unionPay.setProcessCode("310000");
		unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
		unionPay.setPosConditionCode("00");
		unionPay.setTrack2(AppContext.deviceVersionFlag);
		unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPay.setCardAcceptorId(AppContext.getSecurityCode());
		unionPay.setCurrencyCode("156");
		unionPay.setMsgTypeCode("01");
		unionPay.setBatchNo(AppContext.batchNo);
		unionPay.setOperator("01 ");

		Iso8583Message isoMessage = new Iso8583Message();
		isoMessage.setUnionPay(unionPay);

		byte[] message2;
		// The transaction type must be set before buildMessage packs the message.
		isoMessage.setIsoData(TransType.BALANCE);
		try {
			// 组装8583报文
			message2 = MessageBuilder.buildMessage(isoMessage, this);

			// 进行余额查询
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLkValue();
			requestBean.macKey = AppContext.getMkValue();
			requestBean.operatorCode = AppContext.getOcValue();
			requestBean.setData(message2);

			// 进行交易
			ResponseTransBean responseBean = new BalanceSearchHandler()
					.send(requestBean);
			// 对通讯结果进行判断
			if ("00".equals(responseBean.responseCode)) {
				// 解析返回的8583数据
				UnionPayBean enhanceIsoBean = Iso8583Parser
						.parse(responseBean.msg8583, this);
				// Kept in a field because reverseTrade sends it back to the device after the trade
				// ends.
				responseCode = enhanceIsoBean.getResponseCode();

				if ("00".equals(responseCode)) {
					// 获取余额标识
					balance = formatBalance(enhanceIsoBean
							.getAdditionalAmount());
					MessageSender.sendMessage(handler, 0);
				} else {
					// A host refusal is turned into display text by looking up the code under the
					// BALANCE category.
					String errorInfo = AppContext.appRouter
							.getErrorMessage(responseCode, ErrorCategory.BALANCE);
					// 交易失败
					MessageSender.sendMessage(handler, -1, errorInfo);
				}
			} else if ("01".equals(responseBean.responseCode)
					|| "02".equals(responseBean.responseCode)) {
				// 服务器mac错误
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) {
				// 超时错误
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_trade_time_out));
			} else {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_other_code));
			}
		} catch (SocketCoreException e) {
			AppLog.error("Trading failed-2", e);
			// 交易失败
			MessageSender.sendMessage(handler, -2);
		} catch (ItemIndexException ex) {
			AppLog.error("Trading failed-2", ex);
			// Index 1 selects the phone-side MAC message (-6); any other index selects the host
			// MAC message (-7).
			if (1 == ex.index) {
				MessageSender.sendMessage(handler, -6);
			} else {
				MessageSender.sendMessage(handler, -7);
			}
		} catch (Exception e11) {
			// 交易失败
			AppLog.error("Trading failed-2", e11);
			MessageSender.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		Intent in;
		// Both buttons go to the same place: UINavi with deviceKind set to TOOL.
		switch (v.getId()) {
		case R.id.balance_return:
			// 跳到功能列表界面
			in = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(in);
			finish();
			break;
		case R.id.main_head_back:
			// 跳到功能列表界面
			in = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(in);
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

		// Turns on debug output for this class's Logger before the query starts.
		Logger.getInstance(ICBalanceQuery.class).setDebug(true);

		// 初始化界面
		initViews();

		// 开始查询余额
		startQuery();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true, so they are consumed and do nothing here. Back is also
		// consumed: it shows a toast while the trade is in progress, and otherwise it returns to
		// UINavi. All other keys get the default handling.
		boolean flag = true;
		// 对特殊按键处理
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return flag;
		}
		// 对返回操作处理
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (tradingInProgress) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				// 跳到功能列表界面
				Intent in = new Intent(this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(in);
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

}
