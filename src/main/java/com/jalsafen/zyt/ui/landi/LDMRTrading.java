/*
 * Runs one mobile-recharge transaction as soon as the screen is created. It requires network
 * access and a ready M35 device, starts a 60 s countdown and sends an ISO 8583 request from a
 * worker thread. The worker maps the server's transport code, the parsed reply code or any
 * exception to a code posted to the main-thread handler, which shows success or a failure text.
 * convert is handed to the message builder and parser as their TextConverter; it sends hex input
 * to the card device and polls for the answer. inProgress is shared by the back key, the timer's
 * expiry and the handler.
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

import com.landicorp.b.a.e.l;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.io.UnsupportedEncodingException;

public class LDMRTrading extends Activity implements View.OnClickListener, TextConverter {

	/**
	 * Null when either precondition check fails, hence the null checks before cancel.
	 */
	private TimeoutTimer countDownTimer;

	private TextView countdownText;

	private RelativeLayout ingLayout, resultLayout;

	private TextView resultText;

	/**
	 * Set again to true just before the worker starts; cleared by any handled message, by
	 * showSuccess or showFailure, or by an interrupted wait in convert.
	 */
	private boolean inProgress = true;

	/**
	 * Last value convert accepted; a device answer equal to it counts as not yet arrived.
	 */
	private String mac = null;

	/**
	 * Latest answer written by the device callback in convert; never reset between calls.
	 */
	private String receivedMac = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);

		bindViews();

		startTrading();
	}

	@Override
	protected void onDestroy() {
		// The worker reads this field when posting, so posts made after destruction pass null to
		// MessageSender.
		handler = null;
		super.onDestroy();
	}

	private void bindViews() {

		ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * Network is checked first, so with both missing the network message shows. Either failure
	 * shows a result at once, with no timer or worker.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(this)) {
			if (CommonUtils.isDeviceReady(DeviceModel.M35)) {
				// 60 000 ms in all, one tick per 1000 ms. If it finishes first, the screen keeps
				// waiting for the worker's own result.
				countDownTimer = new TimeoutTimer(60 * 1000, 1000);
				countDownTimer.start();

				inProgress = true;

				new Thread() {
					public void run() {
						try {
							runTrading();
						} catch (Exception ex) {
							// Any exception that escapes runTrading becomes a -1 failure carrying
							// ":E45".
							MessageSender.send(handler, -1, ":E45");
						}
					}
				}.start();
			} else {
				inProgress = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			inProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the main thread because it is built during construction. Each handled code clears
	 * inProgress: 0 shows success, -1 and -101 show the text in obj, -2 a network timeout, -6 and
	 * -7 MAC errors. Any other code changes no view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			inProgress = false;
			switch (msg.what) {
			case 0:
				showSuccess();
				break;
			case -1:
				String err = msg.obj == null ? "" : (String) msg.obj;
				showFailure(err);
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -6:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				String err2 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(err2);
				break;
			}
		}
	};

	private void runTrading() {
		try {
			UnionPayBean unionpay = new UnionPayBean();
			// The sixteen-F deviceIdFlag gives entry mode "022" with no PIN; any other value gives
			// "021", the PIN and the fixed security control value. Card type is not checked, so no
			// IC fields are ever set.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionpay.setPosEntryModeCode("022");
			} else {
				unionpay.setPosEntryModeCode("021");
				unionpay.setPin(AppContext.deviceIdFlag);
				unionpay.setSecurityControlInfo("2600000000000000");
			}

			unionpay.setAmount(AppContext.amount);
			unionpay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionpay.setPosConditionCode("00");
			unionpay.setTrack2(AppContext.deviceVersionFlag);

			unionpay.setRetrievalReferenceNumber(AppContext.orderId);
			unionpay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionpay.setCardAcceptorId(AppContext.getSecurityCode());

			// The recharge flow takes field 48 from rechargePhone and also sends a retrieval
			// reference number.
			String additionalData48 = AppContext.rechargePhone;
			unionpay.setAdditionalData48(additionalData48);
			unionpay.setCurrencyCode("156");
			unionpay.setProcessCode("003000");
			unionpay.setMsgTypeCode("22");
			unionpay.setBatchNo(AppContext.batchNo);

			Iso8583Message m = new Iso8583Message();
			m.setUnionPay(unionpay);
			m.setIsoData(TransType.MOBILE_CHARGE);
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
			MobileRechargeHandler client = new MobileRechargeHandler();
			// Blocks until the server answers or throws; a SocketCoreException ends in the -2
			// branch.
			ResponseTransBean resp = client.send(req);
			AppLog.debug("mobile recharge trading receive,responseTransBean.responseCode:"
					+ resp.responseCode);

			// resp.responseCode is the transport result; the ISO reply is parsed only when it is
			// "00".
			if ("00".equals(resp.responseCode)) {
				UnionPayBean ret = Iso8583Parser.parse(resp.msg8583,
						this);
				if ("00".equals(ret.responseCode)) {
					// Posted directly with an empty message; code 0 never reads obj.
					handler.sendEmptyMessage(0);
				} else if ("A0".equals(ret.getResponseCode())) {
					// Like transport code "08" below, this opens InitializationLandi and finishes
					// without posting, so inProgress stays true and no result screen appears.
					startActivity(new Intent(LDMRTrading.this,
							InitializationLandi.class));
					finish();
				} else {
					// Reply codes are turned into text using the RCG category.
					String errorMsg = AppContext.appRouter.getErrorMessage(ret.getResponseCode(),ErrorCategory.RCG);
					MessageSender.send(handler, -1, errorMsg);
				}
			} else if ("01".equals(resp.responseCode) || "02".equals(resp.responseCode)) {
				MessageSender.send(handler, -1, getString(R.string.error_phone_mac));
			}
			else if ("10".equals(resp.responseCode)) {
				MessageSender.send(handler, -1, getString(R.string.error_trade_time_out));
			}
			else if ("08".equals(resp.responseCode)) {
				startActivity(new Intent(LDMRTrading.this,
						InitializationLandi.class));
				finish();
			}else{
				MessageSender.send(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (SocketCoreException ex) {
			AppLog.error("Trading failed-2", ex);
			// A socket failure becomes -2, shown as a network timeout.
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
	 * Cancelling stops onFinish from firing after the result is shown.
	 */
	private void showSuccess() {
		inProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * A null or empty err is passed as an empty string to the failure template, so the base text
	 * still shows.
	 */
	private void showFailure(String err) {
		inProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String msg = getString(R.string.cz_result_failed,
				TextUtils.isEmpty(err) ? "" : err);
		resultText.setText(msg);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Continue releases the M35 device and reopens MobileRechargeScreen; back goes to UINavi
		// with deviceKind TOOL and does not release the device.
		case R.id.swipe_continue:
			startActivity(new Intent(this, MobileRechargeScreen.class));
			CommonUtils.releaseDevice(DeviceModel.M35);
			finish();
			break;
		case R.id.result_back:
			intent = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent);
			this.finish();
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
				CommonUtils.showToast(LDMRTrading.this, getString(R.string.trading));
				return result;
			}
			// After a result, back goes to UINavi with deviceKind set to TOOL, matching the
			// result_back button.
			Intent intent = new Intent(LDMRTrading.this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			LDMRTrading.this.startActivity(intent);
			LDMRTrading.this.finish();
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
	 * every 200 ms. The loop allows 101 waits, about 20.2 s. A new answer found at i = 3 is stored
	 * in mac and returned; if none appears, i ends at 101 and null is returned. A device error
	 * only logs, so it too ends in null after the full wait.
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
				// An answer identical to the previous call's accepted value counts as no answer,
				// so that call waits out the loop and returns null.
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
