/*
 * Runs a purchase-void transaction for a stored sale and shows the result on one screen. onCreate
 * binds the views and calls startUndo, which starts a 60-second countdown and a worker thread. The
 * worker builds an ISO 8583 request from values held in AppContext, sends it, and posts a result
 * code to the handler. The handler runs on the main thread, stops the countdown, clears busy and
 * draws the success or error view. For IC cards it also starts a device callback that shows a
 * message on the card reader.
 */
package com.jalsafen.zyt.dralero;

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

import com.dralero.callback.PosCallback;
import com.dralero.mpos.util.StringCodec;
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
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

public class STUndoTrading extends Activity implements View.OnClickListener, TextConverter {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonView;

	private CountdownTimer timer;

	/**
	 * Inner ISO 8583 response code parsed from the host reply; it is written on the worker thread
	 * and later logged by notifyDeviceResult.
	 */
	private String responseCode;
	/**
	 * Holds the MAC returned by convert; each call clears it and mac first.
	 */
	private String lastMac = null;
	private String mac = null;
	/**
	 * Starts true so the back key is blocked until a result arrives; it is cleared by the handler
	 * or when there is no network.
	 */
	private boolean busy = true;

	/**
	 * Created on the main thread during activity construction, so handleMessage runs there and may
	 * touch views. Codes: 100 is success, -100 is a failure with a message, -200 is a socket
	 * error, and -600/-700 are ItemIndexException with index 1 or any other index.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			busy = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (message.what) {
			case -200:
				notifyIcCardFailure();
				showError(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case 100:
				notifyIcCardSuccess();
				AppContext.firstRunFlag = true;
				showSuccess();
				break;
			case -100:
				notifyIcCardFailure();
				AppContext.firstRunFlag = true;
				String str = "";
				if (message.obj != null) {
					str = (String) message.obj;
				}
				showError(str);
				break;
			// Posted only from notifyDeviceResult's catch block, so it skips notifyIcCardFailure;
			// calling it here would start another device notification thread for the same failure.
			case -101:
				String str2 = "";
				if (message.obj != null) {
					str2 = (String) message.obj;
				}
				showError(str2);
				break;
			case -600:
				notifyIcCardFailure();
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -700:
				notifyIcCardFailure();
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/**
	 * Ticks every second to show the remaining seconds; onFinish shows the timeout error, but a
	 * result posted later still reaches the handler and redraws the screen.
	 */
	class CountdownTimer extends CountDownTimer {

		public CountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (timer != null) {
				timer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59500 ms remaining shows as 59.
			long second = millisUntilFinished / 1000;
			secondsView.setText(second + "");
		}

	}

	/**
	 * Requires a network connection and a C821 device. The request runs off the main thread
	 * because sendUndoRequest does socket I/O and convert may block for about 20 seconds.
	 */
	private void startUndo() {
		if (CommonUtils.isNetworkConnected(this)) {
			if (CommonUtils.isDeviceType(DeviceModel.C821)) {
				timer = new CountdownTimer(1 * 60 * 1000, 1 * 1000);
				timer.start();
				busy = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendUndoRequest();
						} catch (Exception e) {
							// Any exception that escapes sendUndoRequest is reported as a -100
							// failure with the fixed text ":E54".
							MessageSender.sendMessage(handler, -100, ":E54");
						}
					}

				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			busy = false;
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Reports the outcome to the card device on its own thread. onPause picks warning_03 or
	 * warning_04 from success, while onError and any thrown exception always show warning_04.
	 */
	private void notifyDeviceResult(boolean success) {
		new Thread() {
			@Override
			public void run() {
				try {
					AppLog.debug("undo trading, responseCode:" + responseCode);
					AppContext.draleroApi.onlineDataProcess(0, new PosCallback() {

						@Override
						public void onError(int errcode, String msg) {
							CommonUtils.showOnDevice(
									getString(R.string.pos_show_warning_04),
									getString(R.string.pos_show_warning_05), 3);
						}

						@Override
						public void onPause() {
							if (success) {
								CommonUtils.showOnDevice(
										getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05),
										3);
							} else {
								CommonUtils.showOnDevice(
										getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05),
										3);
							}
						}

					});
				} catch (Exception e1) {
					CommonUtils.showOnDevice(getString(R.string.pos_show_warning_04),
							getString(R.string.pos_show_warning_05), 3);
					MessageSender.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":E59"));
					AppLog.error("onlineDataProcess error:", e1);
				}
			}
		}.start();
	}

	/**
	 * Runs on the worker thread. It assembles the void request, builds the MAC'd message, sends
	 * it, and maps every outcome to exactly one handler message.
	 */
	private void sendUndoRequest() {
		Iso8583Message msg8583Req = new Iso8583Message();
		UnionPayBean body8583 = new UnionPayBean();
		msg8583Req.setIsoData(TransType.PURCHASE_VOID);
		body8583.setProcessCode("200000");
		body8583.setAmount(AppContext.amount);
		body8583.setSystemsTraceAuditNumber(AppContext.traceNo);
		// When deviceIdFlag equals the all-F value, only an entry mode is set; otherwise the flag
		// is sent through setPin together with a security control value.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				body8583.setPosEntryModeCode("022");
			} else {
				body8583.setPosEntryModeCode("021");
				body8583.setPin(AppContext.deviceIdFlag);
				body8583.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				body8583.setPosEntryModeCode("052");
			} else {
				body8583.setPosEntryModeCode("051");
				body8583.setPosPinCaptureCode("12");
				body8583.setPin(AppContext.deviceIdFlag);
				body8583.setSecurityControlInfo("2000000000000000");
			}
			body8583.setPan(AppContext.deviceSerialFlag);
			body8583.setDateExpiration(AppContext.deviceBindFlag);
			body8583.setCardSequenceNumber(AppContext.deviceReadyFlag);
			body8583.setNetMngInfoCode("000");
			body8583.setTerminalAbility("5");
			body8583.setCardConditionCode("0");
		}
		body8583.setPosConditionCode("00");
		body8583.setTrack2(AppContext.deviceVersionFlag);
		body8583.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		body8583.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		body8583.setCardAcceptorId(AppContext.getSecurityCode());
		body8583.setCurrencyCode("156");
		body8583.setMsgTypeCode("23");
		body8583.setBatchNo(AppContext.batchNo);
		body8583.setSourceBatchNo(AppContext.sourceBatchNo);
		body8583.setSourcePosRequestId(AppContext.sourcePosRequestId);

		msg8583Req.setUnionPay(body8583);
		try {
			// Passes this activity in as the TextConverter, which makes its convert method, and so
			// the device MAC call, available to the message builder.
			byte[] sendMsg8583 = MessageBuilder.buildMessage(msg8583Req, this);

			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(sendMsg8583);
			ResponseTransBean response = new TransHandler().send(request);
			// There are two levels of response code. The transport code must be "00" before the
			// ISO 8583 reply is parsed, and then the inner code must also be "00" for success. A
			// non-"00" inner code is turned into text by appRouter.
			if ("00".equals(response.responseCode)) {
				responseCode = Iso8583Parser.parse(
						response.msg8583, this).getResponseCode();
				if ("00".equals(responseCode)) {
					MessageSender.sendMessage(handler, 100);
				} else {
					String errMsg = AppContext.appRouter.getErrorMessage(
							responseCode, ErrorCategory.TRANS);
					MessageSender.sendMessage(handler, -100, errMsg);
				}
			} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
				MessageSender.sendMessage(handler, -100,
						getString(R.string.error_phone_mac));
			} else {
				AppLog.error("UndoTrading-641");
				MessageSender.sendMessage(handler, -100,
						getString(R.string.error_other_code));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(handler, -200);
		} catch (ItemIndexException e) {
			// ItemIndexException with index 1 maps to -600 (phone MAC text) and any other index
			// maps to -700 (8583 MAC text).
			if(1 == e.index){
				MessageSender.sendMessage(handler, -600);
			}else{
				MessageSender.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLog.error("UndoTrading-23",e);
			MessageSender.sendMessage(handler, -100,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Replaces the countdown with the error view and shows the continue button, so the user can
	 * leave even after a timeout.
	 */
	private void showError(String errMsg) {
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);

		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errMsg);
	}

	/**
	 * Only IC card transactions notify the device; magnetic card results are shown on screen
	 * alone.
	 */
	private void notifyIcCardFailure() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			notifyDeviceResult(false);
		}
	}

	private void notifyIcCardSuccess() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			notifyDeviceResult(true);
		}
	}

	/**
	 * Unlike showError, this hides the failure label and reason, because the same layout serves
	 * both outcomes.
	 */
	private void showSuccess() {
		contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(255, 108, 0));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}

	/**
	 * The continue button returns to OrderScreen and finishes this activity, so back navigation
	 * cannot return to a finished void.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startUndo();
	}

	@Override
	protected void onDestroy() {
		// Dropping the handler reference happens before super.onDestroy; later posts from worker
		// threads go through MessageSender with a null handler.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Volume keys are consumed and do nothing. While busy is true, back shows a toast instead of
	 * leaving mid-transaction.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (busy) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String convert(String s) {
		byte[] orgMsg = StringCodec.toBytes(s);
		// Both values are reset before the call, so lastMac is null during polling and any
		// non-null mac counts as a new result.
		lastMac = null;
		mac = null;
		AppContext.draleroApi.calculateMac(0, orgMsg, new PosCallback() {

			@Override
			public void onBytes(byte[] data) {
				try {
					// US-ASCII is a charset every Java platform must support, so the empty catch
					// leaves mac unset only in theory. If onError fires instead, mac stays null
					// and the loop runs until it times out.
					mac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLog.debug("get mac:" + mac);
			}

			@Override
			public void onError(int errcode, String msg) {
				AppLog.debug("计算mac失败:" + errcode + "," + msg);
			}
		});

		// Poll until the device callback delivers a new MAC; an interrupted sleep does not count as a try
		int i = 0;
		// Blocks the calling thread for up to 101 polls of 200 ms, about 20.2 s, so this must not
		// run on the UI thread. If no MAC arrives in that time, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + mac + ",mac:" + lastMac);
				if (mac != null && !mac.equals(lastMac)) {
					lastMac = mac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		AppLog.debug("generate mac: " + lastMac);

		// Returns null when the device never answered.
		return lastMac;
	}
}
