/*
 * Runs one credit-card payback transaction as soon as the screen is created. It checks the
 * network, starts a 60 s countdown, and on a worker thread builds an ISO 8583 request from
 * AppContext values, sends it and posts a coded result to the main-thread handler. The handler
 * updates shared AppContext trade flags and shows success or failure. For IC cards it also passes
 * the final response code back to the card device on another thread. convert is handed to the
 * message builder and parser as their TextConverter; it sends hex input to the card device and
 * polls for the answer, while inProgress links the back key, the timer and the handler.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.pay.trade.model.b;
import com.landicorp.pay.trade.model.c;
import com.landicorp.pay.trade.b_2;
import com.landicorp.b.a.e.l;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.CreditCardPayBackHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.io.UnsupportedEncodingException;

public class LDCCPBTrading extends Activity implements View.OnClickListener, TextConverter {

	/**
	 * Stays null when the network check fails, which is why showSuccess and showFailure test it
	 * before cancelling.
	 */
	private TimeoutTimer countDownTimer;

	private TextView countdownText;

	private RelativeLayout ingLayout, resultLayout;

	private TextView resultText;

	/**
	 * True until a result is handled. While true, the back key only shows a toast and
	 * TimeoutTimer.onFinish leaves the screen alone. It is cleared by the handler, by showSuccess
	 * and showFailure, and by an interrupted wait in convert.
	 */
	private boolean inProgress = true;

	/**
	 * Last value convert accepted; a device answer equal to it is treated as not yet arrived.
	 */
	private String mac = null;

	/**
	 * Written by the device callback inside convert and polled by the same method; it is never
	 * reset between calls.
	 */
	private String receivedMac = null;

	/**
	 * Keeps "99" unless the transport answer was "00" and the reply parsed, in which case it holds
	 * the reply's code; sendOnlineData converts whichever value is present for the device.
	 */
	private String responseCode = "99";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);

		bindViews();

		startTrading();
	}

	@Override
	protected void onDestroy() {
		// The worker and the device callbacks read this field when posting, so any post made after
		// destruction passes null to MessageSender.
		handler = null;
		super.onDestroy();
	}

	private void bindViews() {

		ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * With no network, the failure screen appears at once and neither the timer nor the worker
	 * starts.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(this)) {
			// 60 000 ms in all, one tick per 1000 ms. If it finishes first, the screen keeps
			// waiting for the worker's own result.
			countDownTimer = new TimeoutTimer(60 * 1000, 1000);
			countDownTimer.start();

			// The exchange blocks on the server reply and on convert's polling, so it runs off the
			// main thread and reports only through handler.
			new Thread() {
				public void run() {
					runTrading();
				}
			}.start();
		} else {
			inProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views. Codes: 0 success, -1 text in obj, -2 socket failure, -6 and -7 from
	 * ItemIndexException, -101 a device error from sendOnlineData. Any other code still sets the
	 * flags but changes no view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			inProgress = false;
			// Every handled code, failures included, marks the trade done and copies
			// deviceStatusFlag into lastDeviceStatusFlag before the screen changes.
			AppContext.tradeCompleted = true;
			AppContext.lastDeviceStatusFlag = AppContext.deviceStatusFlag;
			AppContext.tradeResultUpdated = true;

			switch (msg.what) {
			case 0:
				// On success the IC result goes to the device before the success screen shows; in
				// the failure cases below, the screen comes first.
				handleIcCardResult();
				showSuccess();
				break;
			case -1:
				String err = msg.obj == null ? "" : (String) msg.obj;
				showFailure(err);
				handleIcCardResult();
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				handleIcCardResult();
				break;
			case -6:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				handleIcCardResult();
				break;
			case -7:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				handleIcCardResult();
				break;
			// No handleIcCardResult here: -101 is posted by sendOnlineData itself, and calling it
			// again would start another device round that could post another -101.
			case -101:
				String err2 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(err2);
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread and ends in one handler message, except for the "A0" reply and
	 * transport code "08". Those open InitializationLandi and finish without posting, so neither a
	 * result screen nor the IC step follows.
	 */
	private void runTrading() {
		try {
			UnionPayBean unionpay = new UnionPayBean();
			// Magnetic cards get "021" with a PIN or "022" without; IC cards get "051" or "052".
			// The sixteen-F deviceIdFlag selects the no-PIN code and leaves the PIN and security
			// control info unset. For example, an IC card with any other deviceIdFlag gets "051",
			// PIN capture code "12" and the PIN. Any other deviceLinkFlag sets no entry mode.
			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
					unionpay.setPosEntryModeCode("022");
				} else {
					unionpay.setPosEntryModeCode("021");
					unionpay.setPin(AppContext.deviceIdFlag);
					unionpay.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
					unionpay.setPosEntryModeCode("052");
				} else {
					unionpay.setPosEntryModeCode("051");
					unionpay.setPosPinCaptureCode("12");
					unionpay.setPin(AppContext.deviceIdFlag);
					unionpay.setSecurityControlInfo("1000000000000000");
				}

				// Only IC cards carry expiry, card sequence number and IC data, read from
				// deviceBindFlag, deviceReadyFlag and deviceTypeFlag.
				unionpay.setDateExpiration(AppContext.deviceBindFlag);
				unionpay.setCardSequenceNumber(AppContext.deviceReadyFlag);
				unionpay.setICSystemRelated(AppContext.deviceTypeFlag);
				unionpay.setNetMngInfoCode("000");
				unionpay.setTerminalAbility("5");
				unionpay.setCardConditionCode("0");
			}
			unionpay.setAmount(AppContext.amount);
			unionpay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionpay.setPosConditionCode("00");
			unionpay.setTrack2(AppContext.deviceVersionFlag);
			unionpay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionpay.setCardAcceptorId(AppContext.getSecurityCode());
			unionpay.setAdditionalData48(AppContext.deviceStatusFlag);
			unionpay.setCurrencyCode("156");
			unionpay.setProcessCode("003000");
			unionpay.setMsgTypeCode("22");
			unionpay.setBatchNo(AppContext.batchNo);

			// The source batch number comes from idNo (the ID number typed for big-bank cards), and only when isBigBank is set.
			if (AppContext.isBigBank) {
				unionpay.setSourceBatchNo(AppContext.idNo);
			}

			Iso8583Message m = new Iso8583Message();
			m.setUnionPay(unionpay);
			m.setIsoData(TransType.CREDIT_CARD_PAY);
			// The builder gets this activity as its TextConverter, so the call can block in
			// convert while the device is polled.
			byte[] data = MessageBuilder.buildMessage(m, this);

			AppLog.debug("sendData:" + data.length + " bytes");

			RequestTransBean req = new RequestTransBean();
			req.field5 = AppContext.getTfjDeviceUid();
			req.loginKey = AppContext.getLkValue();
			req.macKey = AppContext.getMkValue();
			req.operatorCode = AppContext.getOcValue();
			req.setData(data);
			AppLog.debug("ccpb trading send..");
			CreditCardPayBackHandler client = new CreditCardPayBackHandler();
			// resp.responseCode is the transport result; the ISO reply is parsed only when it is
			// "00".
			ResponseTransBean resp = client.send(req);

			if ("00".equals(resp.responseCode)) {
				UnionPayBean ret = Iso8583Parser.parse(resp.msg8583,
						this);
				// Stored before branching, so sendOnlineData reports the exact reply code to the
				// device, failure codes included.
				responseCode = ret.getResponseCode();
				if ("00".equals(ret.getResponseCode())) {
					MessageSender.send(handler, 0);
				} else if ("A0".equals(ret.getResponseCode())) {
					startActivity(new Intent(LDCCPBTrading.this,
							InitializationLandi.class));
					finish();
				} else {
					String errorMsg = AppContext.appRouter.getErrorMessage(ret.getResponseCode(),ErrorCategory.CCPB);
					MessageSender.send(handler, -1, errorMsg);
				}
			} else if ("01".equals(resp.responseCode) || "02".equals(resp.responseCode)) {
				MessageSender.send(handler, -1,
						getString(R.string.error_phone_mac));
			}
			else if ("10".equals(resp.responseCode)) {
				MessageSender.send(handler, -1,
						getString(R.string.error_trade_time_out));
			}
			else if ("08".equals(resp.responseCode)) {
				startActivity(new Intent(LDCCPBTrading.this,
						InitializationLandi.class));
				finish();
			}else{
				MessageSender.send(handler, -1,
						getString(R.string.error_trade_time_out));
			}
		} catch (SocketCoreException ex) {
			AppLog.error("Trading failed-2", ex);
			MessageSender.send(handler, -2);
		} catch (ItemIndexException ex) {
			AppLog.error("Trading failed-2", ex);
			// Index 1 selects -6; any other index selects -7.
			if (1 == ex.index) {
				MessageSender.send(handler, -6); // 手机mac处理失败
			} else {
				MessageSender.send(handler, -7); // 8583mac生成失败
			}
		} catch (Exception ex) {
			AppLog.error("Trading failed-2", ex);
			MessageSender.send(handler, -1, getString(R.string.error_other_code));
		}
	}

	/**
	 * Only IC-card trades report the result back to the device; magnetic trades end at the screen.
	 */
	private void handleIcCardResult() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			sendOnlineData();
		}
	}

	/**
	 * Keeps the device call off the main thread. A successful callback does nothing, while a
	 * device error (":E58#" plus its code) or a thrown exception (":E59#") posts -101.
	 */
	private void sendOnlineData() {
		new Thread() {
			@Override
			public void run() {
				try {
					c cardData = new c();
					cardData.a(CommonUtils.convertResponseCode(responseCode));
					AppLog.debug("ccpbtrading, responseCode:" + responseCode);
					AppContext.landiApi.a(cardData,
							new b_2() {
								@Override
								public void a(b result) {
								}

								@Override
								public void a(int code, String msg) {
									MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E58#") + code
											+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E59#")
							+ getString(R.string.error_conform_order));
					AppLog.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Cancelling stops onFinish from firing after the result is shown.
	 */
	private void showSuccess() {
		inProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * A null or empty err is passed as an empty string to the failure template, so the base
	 * failure text still shows.
	 */
	private void showFailure(String err) {
		inProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String msg = getString(R.string.ccpb_pay_result_failed,
				TextUtils.isEmpty(err) ? "" : err);
		resultText.setText(msg);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both buttons release the M35 device before finishing; continue returns to amount entry,
		// back goes to CCPBMain.
		case R.id.swipe_continue:
			startActivity(new Intent(this, CCPBInputAmount.class));
			CommonUtils.releaseDevice(DeviceModel.M35);
			finish();
			break;
		case R.id.result_back:
			startActivity(new Intent(LDCCPBTrading.this, CCPBMain.class));
			CommonUtils.releaseDevice(DeviceModel.M35);
			finish();
			break;
		}
	}

	/**
	 * Inner class, so both callbacks read the activity's views and inProgress directly.
	 */
	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Shows 0. While the worker is still waiting, its own result is shown when it arrives
		 * instead of a timeout failure.
		 */
		@Override
		public void onFinish() {
			countdownText.setText("0");
			if (inProgress) {
				return;
			}
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 59 999 ms left shows 59.
			long second = millisUntilFinished / 1000;
			countdownText.setText(second + "");
		}
	}

	/**
	 * Returning true consumes the key: volume keys do nothing, and back only shows a toast while a
	 * trade is pending.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return result;
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (inProgress) {
				CommonUtils
						.showToast(LDCCPBTrading.this, getString(R.string.trading));
				return result;
			}
			// After a result, back goes to UINavi with deviceKind set to TOOL; unlike the buttons,
			// it does not release the M35 device.
			Intent intent = new Intent(LDCCPBTrading.this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			LDCCPBTrading.this.startActivity(intent);
			LDCCPBTrading.this.finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}


	/**
	 * Runs on whatever thread the builder or parser calls it from, here the worker. It appends
	 * sixteen hex zeros (eight bytes) to the input, hands the bytes to the device, then polls
	 * every 200 ms for a new ASCII answer. The loop allows 101 waits, about 20.2 s. If a new value
	 * appears at i = 3, that value is returned; otherwise i ends at 101 and null is returned. A
	 * device error only logs, so it also ends in null after the full wait.
	 */
	@Override
	public String convert(String input) {
		final String data = input;
		AppContext.landiApi.a(CommonUtils.hexToBytes(data
				+ "0000000000000000"), new l() {
			@Override
			public void a(byte[] mac) {
				try {
					String result = new String(mac, "US-ASCII");
					receivedMac = result;
				} catch (UnsupportedEncodingException e) {
				}
				AppLog.debug("get mac:" + receivedMac);
			}

			@Override
			public void a(int code, String message) {
				AppLog.debug("计算mac失败:" + code + "," + message);

			}
		});

		int i;
		for (i = 0; i <= 100; i++) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + receivedMac + ",mac:" + mac);
				// A device answer identical to the previous call's accepted value counts as no
				// answer, so that call waits out the loop and returns null.
				if ((receivedMac == null) || receivedMac.equals(mac)) {
					continue;
				} else {
					mac = receivedMac;
					break;
				}
			} catch (InterruptedException e) {
				inProgress = false;
				// an interrupted wait does not count as an attempt
				i--;
			}
		}
		AppLog.debug("generate mac: " + mac);
		return i > 100 ? null : mac;
	}
}
