/*
 * Runs a card balance inquiry as an Android screen. On creation it checks the network and device,
 * starts a 60-second countdown and a worker thread that builds an ISO 8583 request from card data
 * in AppContext, gets a MAC for it from the card device through convert, sends it and parses the
 * reply. The worker reports back only through Handler messages keyed by code (0 success, -1
 * failure text, -2, -6, -7, -101), and each one cancels the countdown and swaps in the result page
 * or an error view. tradingInProgress blocks the back key while the query runs. For IC cards, a
 * follow-up device command carrying the host response code is sent once the outcome is known.
 */
package com.jalsafen.zyt.ui.landi;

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
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own TextConverter, passing itself to MessageBuilder and Iso8583Parser so message
 * building can reach the device MAC call in convert.
 */
public class LDBalanceQuery extends Activity implements View.OnClickListener,
		TextConverter {

	private RelativeLayout resultLayout;
	private RelativeLayout loadingLayout;

	private String responseCode;

	private String balance;

	private TextView countdownText;
	private TextView resultText;
	private Button backButton;
	private BalanceCountDownTimer timer;
	/**
	 * Written by the device callback in convert; generatedMac keeps the last MAC accepted, so a
	 * later call can tell a fresh value from a stale one.
	 */
	private String mac = null;
	private String generatedMac = null;
	// 是否正在交易，true，磁条卡交易在获取mac时也在交易中
	private boolean tradingInProgress = true;

	/**
	 * Treats the last 12 characters as an amount in cents, e.g. "...000000012345" gives 12345 /
	 * 100 = "￥123.45". Shorter or null input throws, which queryBalance's general catch turns into
	 * the error_other_code message.
	 */
	private String formatBalance(String source) {
		// 格式化数字
		String balance1 = source.substring(source.length() - 12,
				source.length());
		AppLog.d("balance1=" + balance1);
		double balance2 = Double.parseDouble(balance1) / 100;
		return "￥" + String.format("%.2f", balance2);
	}

	/**
	 * Must run after every setContentView of balance_query, because showError inflates the layout
	 * again and older view references would point at detached views.
	 */
	private void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countdownText = (TextView) this.findViewById(R.id.second_change);
		resultText = (TextView) this.findViewById(R.id.transaction_result);

		backButton = (Button) findViewById(R.id.result_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LDBalanceQuery.this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent);
				finish();
			}
		});
	}

	private void startQuery() {
		if (CommonUtils.isNetworkAvailable(LDBalanceQuery.this)) {
			if (CommonUtils.isSupported(DeviceModel.M35)) {

				// 1000 * 30 * 2 = 60000 ms in total, ticking every 1000 ms to update the countdown
				// text.
				timer = new BalanceCountDownTimer(1000 * 30 * 2, 1000);
				timer.start();
				tradingInProgress = true;
				// The network exchange and the MAC polling block, so they run off the UI thread.
				// Any exception queryBalance lets escape is reported as a -1 failure.
				new Thread() {
					public void run() {
						try {
							queryBalance();
						} catch (Exception e) {
							MessageSender.send(handler, -1, ":E27");
						}
					}
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * For IC cards the device command in undoTrade is sent with the responseCode parsed from the
	 * last reply.
	 */
	private void handleFailure(String resultText) {
		this.tradingInProgress = false;
		this.timer.cancel();
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			undoTrade();
		}
		showError(resultText);
	}

	private void handleSuccess() {
		this.tradingInProgress = false;
		this.timer.cancel();
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			undoTrade();
		}
		showResultPage();
	}

	/**
	 * Reuses the query layout for errors, hiding the loading panel and wrapping msg in the
	 * balance_failed text.
	 */
	private void showError(String msg) {
		setContentView(R.layout.balance_query);
		initViews();
		loadingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String result = this.getResources().getString(R.string.balance_failed,
				msg);
		resultText.setText(result);
		resultText.setTextColor(this.getResources()
				.getColor(R.color.black));
	}

	/**
	 * 执行同步指令，仅执行指令
	 */
	private void undoTrade() {
		// Runs on its own thread because the device call is made outside the UI thread. Device
		// errors go out as -101 with the error code appended.
		new Thread() {
			public void run() {
				try {
					c card = new c();
					card.a(CommonUtils.toResponseCodeBytes(responseCode));
					AppLog.d("undo trading, responseCode:"
							+ responseCode);
					AppContext.landiApi.a(card,
							new b_2() {

								@Override
								public void a(int code, String msg) {

									String errMsg = getString(
											R.string.error_call_dev, ":E30#")
											+ code;
									MessageSender
											.send(handler,
													-101,
													errMsg);
								}

								@Override
								public void a(com.landicorp.a.a.a.a.b result) {
								}

							});

				} catch (Exception e) {
					MessageSender.send(handler, -101,
							getString(R.string.error_call_dev, ":E31"));
					AppLog.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * 展示余额查询结果界面
	 */
	private void showResultPage() {
		// Fills the result page with the formatted balance, the current local time and the card
		// number held in AppContext.stringD. Both the header back arrow and the return button go
		// to onClick.
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balance);
		SimpleDateFormat myLogSdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(myLogSdf
				.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno))
				.setText(AppContext.stringD);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	@Override
	public String convert(String msg8583) {
		// 计算mac
		AppContext.landiApi.a(CommonUtils
				.toBytes(msg8583 + "0000000000000000"),
				new e.l() {
					@Override
					public void a(int code, String msg) {
						// On failure mac is left as it was, so the polling loop below sees either
						// null or the stale value and gives up after its time limit.
						AppLog.d("计算mac失败:" + code + "," + msg);
					}

					@Override
					public void a(byte[] data) {
						try {
							// If the encoding is unavailable, mac keeps its old value.
							mac = new String(data, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLog.d("get mac:" + mac);
					}
				});

		// 等待设备返回新的mac，最多约20秒
		int counter = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 seconds. A value equal to the
		// previous generatedMac is treated as stale, so a MAC left over from an earlier message is
		// not reused. If nothing new arrives, null is returned.
		while (counter <= 100) {
			try {
				Thread.sleep(200);
				AppLog.d("sleep oldMac" + mac + ",mac:" + generatedMac);
				if (mac != null) {
					if (!mac.equals(generatedMac)) {
						generatedMac = mac;
						break;
					} else {
						counter++;
						continue;
					}
				} else {
					counter++;
				}
			} catch (InterruptedException e1) {
			}
		}
		AppLog.d("generate mac: " + generatedMac);
		return counter > 100 ? null : generatedMac;
	}

	/**
	 * 查询余额
	 */
	public void queryBalance() {

		// Runs on the worker thread. PAN, expiry, card sequence number and IC data are set only
		// for IC cards. A magnetic card carries just the entry mode, the optional PIN and the
		// fields shared below.
		UnionPayBean bean = new UnionPayBean();
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				bean.setPosEntryModeCode("022"); // 无pin
			} else {
				bean.setPosEntryModeCode("021"); // 磁条刷卡
				bean.setPin(AppContext.deviceIdFlag);
				bean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				bean.setPosEntryModeCode("052"); // 无pin
			} else {
				bean.setPosEntryModeCode("051"); // IC卡有pin
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.deviceIdFlag);
				bean.setSecurityControlInfo("2000000000000000");
			}
			bean.setPan(AppContext.deviceSerialFlag);
			bean.setDateExpiration(AppContext.deviceBindFlag);
			bean.setCardSequenceNumber(AppContext.deviceReadyFlag);
			bean.setICSystemRelated(AppContext.deviceTypeFlag);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}

		bean.setProcessCode("310000"); // 帐户状态查询
		bean.setSystemsTraceAuditNumber(AppContext.traceNo);
		bean.setPosConditionCode("00");
		bean.setTrack2(AppContext.deviceVersionFlag);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		bean.setCardAcceptorId(AppContext.getSecurityCode());
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("01");
		bean.setBatchNo(AppContext.batchNo);
		bean.setOperator("01 ");
		Iso8583Message req8583 = new Iso8583Message();
		req8583.setUnionPay(bean);
		req8583.setIsoData(TransType.BALANCE);
		try {
			// Building the message calls back into convert, so this line can block for up to about
			// 20 seconds while waiting for the device MAC.
			byte[] reqData = MessageBuilder.buildMessage(req8583, this);

			// Wraps the packed message with the session values kept in AppContext before it goes
			// to BalanceSearchHandler.
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLkValue();
			requestBean.macKey = AppContext.getMkValue();
			requestBean.operatorCode = AppContext.getOcValue();
			requestBean.setData(reqData);
			ResponseTransBean transResponse = new BalanceSearchHandler()
					.send(requestBean);
			// This is the transport status. The host's own answer is the 8583 response code parsed
			// below. A transport code other than 00, 01, 02 or 10 sends no message, so the screen
			// stays on loading until the countdown reports a timeout.
			if ("00".equals(transResponse.responseCode)) {
				UnionPayBean yinlian = Iso8583Parser.parse(
						transResponse.msg8583, this);
				this.responseCode = yinlian.getResponseCode();
				if ("00".equals(this.responseCode)) {
					balance = formatBalance(yinlian.getAdditionalAmount());
					MessageSender.send(handler, 0);
				} else {
					String errorMessage = AppContext.appRouter
							.getErrorMessage(this.responseCode,
									ErrorCategory.BALANCE);
					MessageSender.send(handler, -1,
							errorMessage);
				}
			} else if ("01".equals(transResponse.responseCode)
					|| "02".equals(transResponse.responseCode)) {

				MessageSender.send(handler, -1,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(transResponse.responseCode)) {

				MessageSender.send(handler, -1,
						getString(R.string.error_trade_time_out));
			}

		} catch (SocketCoreException e) {
			AppLog.e("Trading failed-2", e);
			MessageSender.send(handler, -2);
		} catch (ItemIndexException e) {
			AppLog.e("Trading failed-2", e);
			// A bad item at index 1 maps to -6, shown as the phone MAC error. Any other index maps
			// to -7, shown as the message MAC error.
			if (1 == e.index) {
				MessageSender.send(handler, -6);
			} else {
				MessageSender.send(handler, -7);
			}
		} catch (Exception e) {
			AppLog.e("Trading failed-2", e);
			MessageSender.send(handler, -1,
					getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons on the result page go back to the navigation screen in tool mode.
		switch (v.getId()) {
		case R.id.balance_return:
		case R.id.main_head_back:
			Intent intent = new Intent(this, UINavi.class);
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
		startQuery();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Created on the main thread, so each case may touch views. timer is always set before a
	 * worker starts, so cancelling it here never sees null on these paths. Every message ends the
	 * trading state first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LDBalanceQuery.this.tradingInProgress = false;
			LDBalanceQuery.this.timer.cancel();
			switch (msg.what) {
			case 0:
				handleSuccess();
				break;
				// Errors from undoTrade go straight to showError, not handleFailure, so a device
				// error never triggers another undo.
				case -101:
				String unknownErrorMsg = msg.obj == null ? "" : (String) msg.obj;
				showError(unknownErrorMsg);
				break;
				case -1:
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				handleFailure(errorMsg);
				break;
				case -2:
				// 服务挂掉
				showError(getString(R.string.balance_out));
				break;
				case -6:
				// 交易中与服务器交互错误
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
				case -7:
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/**
	 * Returning true for the volume keys consumes them. Back shows a notice instead of leaving
	 * while tradingInProgress is set.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (tradingInProgress) {
				CommonUtils.showMessage(this, getString(R.string.trading));
				break;
			}
			Intent intent = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			this.startActivity(intent);
			this.finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	class BalanceCountDownTimer extends CountDownTimer {

		public BalanceCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Shows the timeout error on the main thread. The worker is not stopped, so a reply that
		 * arrives later still reaches the handler and redraws the screen.
		 */
		@Override
		public void onFinish() {
			countdownText.setText("0");
			if (timer != null) {
				timer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long arg) {
			// arg is the remaining time in milliseconds, so 59500 is shown as 59 seconds.
			long time = arg / 1000;
			countdownText.setText("" + time);
		}

	}

}
