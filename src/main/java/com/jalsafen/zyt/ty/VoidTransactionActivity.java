/*
 * Runs a purchase void against the card reader and the payment host, then shows the outcome.
 * onCreate binds the views and calls startTransaction. If the network and the reader are
 * connected, it starts a 60-second countdown and a worker thread. The thread builds an ISO 8583
 * void message from values held in AppContext, packs it with this activity as the TextConverter,
 * whose convert asks the reader for a MAC, and sends it through TransHandler. Every outcome is
 * posted as a code to handler, which cancels the countdown and shows the success or error view on
 * the main thread. inProgress is shared by the threads, the timer and the back key.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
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

import com.jalsafen.ttfzf.R;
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
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

public class VoidTransactionActivity extends Activity implements
		View.OnClickListener, TextConverter {

	private RelativeLayout resultLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;

	private OperatorTimer timer;// 倒数计时器

	// 交易应答码
	private String responseCode;

	// 线程是否工作中
	private boolean inProgress = true;

	private Handler handler = new Handler() {

		// Runs on the main thread. Each known code clears inProgress and stops the countdown
		// before drawing. -200 is a timeout, -102 a reader-call error with optional detail, -101 a
		// ready-made message, -100 goes through handleDeviceError, 100 is success, and -600 and
		// -700 are the two MAC failures raised from an ItemIndexException.
		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			if (null != timer) {
				timer.cancel();
			}
			switch (msg.what) {
			case -200:
				showError(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -102:
				String tmpMsg = getString(R.string.error_call_dev, "");
			{
				showError(tmpMsg
						+ (msg.obj == null ? "" : (String) msg.obj));
			}
				break;
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -100: {
				handleDeviceError(msg.obj == null ? "" : (String) msg.obj);
			}
				break;
			case 100:
				showSuccess();
				break;
			case -600:
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -700:
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	private void startTransaction() {
		if (CommonUtils.isNetworkConnected(this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				// 启动倒数计时器
				timer = new OperatorTimer(60000, 1000);
				timer.start();

				inProgress = true;
				new Thread() {
					@Override
					public void run() {
						try {
							// Runs off the main thread. Any exception that escapes the void
							// request is reported as a -100 device error carrying ":E54".
							sendVoidRequest();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, -100,
									":E54");
						}
					}
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			inProgress = false;
			showError(getString(R.string.network_not_connected));
		}
	}

	private void sendVoidRequest() {
		// 构造撤销请求数据
		Iso8583Message msg = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		msg.setIsoData(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.valueV);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		// The entry mode and PIN fields depend on the card type and on deviceIdFlag. When
		// deviceIdFlag equals the all-F value, no PIN is set. Otherwise the flag is sent as the
		// PIN together with the security control info.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only the IC-card branch sets PAN, expiry, card sequence number and the IC-specific
			// codes. The magnetic branch relies on the track data set below.
			unionPayBean.setPan(AppContext.deviceSerialFlag);
			unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
			unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.deviceVersionFlag);
		unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.sourcePosRequestId);
		msg.setUnionPay(unionPayBean);

		// 数据打包并发送
		try {
			byte[] baData = MessageBuilder.buildMessage(msg, this);
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(baData);
			ResponseTransBean response = new TransHandler().send(request);
			// There are two levels of response code. The outer code from TransHandler reports how
			// the exchange went, and only on "00" is the 8583 reply parsed. The inner code is
			// stored in responseCode so that reportOnlineData can later pass it to the reader.
			if ("00".equals(response.responseCode)) {
				responseCode = Iso8583Parser.parse(
						response.msg8583, this).getResponseCode();
				if ("00".equals(responseCode)) {
					MessageSender
							.sendMessage(this.handler, 100);
				} else {
					// A host decline code is turned into readable text by appRouter and shown
					// through the -100 path.
					String errorMsg = AppContext.appRouter
							.getErrorMessage(responseCode, ErrorCategory.TRANS);
					MessageSender.sendMessage(this.handler,
							-100, errorMsg);
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				MessageSender.sendMessage(this.handler,
						-100,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(this.handler,
						-100,
						getString(R.string.error_other_code));
			}
		} catch (SocketCoreException e) {
			// No message object is attached, so handler shows an empty reason.
			MessageSender.sendMessage(this.handler, -100);
		} catch (ItemIndexException ex) {
			// Index 1 is reported as -600, the phone MAC error. Any other index is reported as
			// -700, the 8583 MAC error.
			if (1 == ex.index)
				MessageSender.sendMessage(this.handler,
						-600);
			else
				MessageSender.sendMessage(this.handler,
						-700);
		}

		catch (Exception ex) {
			MessageSender.sendMessage(this.handler,
					-100,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Reached for every -100 result. For IC cards it still passes the reply code to the reader, so
	 * the card session is closed on failure as well. firstRunFlag is set before the error view is
	 * drawn.
	 */
	private void handleDeviceError(String msg) {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			reportOnlineData();
		}
		inProgress = false;
		AppContext.firstRunFlag = true;
		showError(msg);
	}

	/**
	 * Does the same IC-card reporting as handleDeviceError, then shows the void-success view.
	 */
	private void showSuccess() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			reportOnlineData();
		}
		inProgress = false;
		AppContext.firstRunFlag = true;
		showSuccessView();
	}

	private void showError(String errorMsg) {
		resultLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errorMsg);
	}

	private void showSuccessView() {
		resultLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(255, 108, 0));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		failLabelView.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the host reply code to the reader on a new thread as the authorisation response code.
	 * responseCode is null if the request failed before a reply was parsed. Reader errors come
	 * back as -101 with the reader's error number added. The success callback does nothing.
	 */
	private void reportOnlineData() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData data = new PBOCOnlineData();
					data.setAuthRespCode(responseCode);
					AppContext.lfApi
							.TYMposOnlineDataProcess(data, new PBOCOnlineDataProcessListener() {

								@Override
								public void onError(int error, String message) {
									MessageSender.sendMessage(
											handler,
											-101,
											getString(R.string.error_call_dev,
													":E58#")
													+ error
													+ getString(R.string.error_conform_order));
								}

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {

								}
							});
				} catch (Exception ex) {
					MessageSender.sendMessage(handler,
							-101, getString(
									R.string.error_call_dev, ":E59")
									+ getString(R.string.error_conform_order));
				}
			}
		}.start();
	}

	private void bindViews() {
		resultLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);

		continueButton.setOnClickListener(this);
	}

	/**
	 * Inner class, so it reads and writes the activity's timer, inProgress and views directly.
	 */
	class OperatorTimer extends CountDownTimer {

		public OperatorTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (null != timer) {
				timer.cancel();
			}
			inProgress = false;
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds, for example 59500 ms left displays "59".
			long second = millisUntilFinished / 1000;
			secondView.setText("" + second);
		}

	}

	private String macResult = null;
	private String pendingMac = null;

	/**
	 * Called while the message is packed on the worker thread. It appends eight zero bytes,
	 * written as 16 hex zeros, to the hex input, asks the reader for a MAC, and blocks until the
	 * callback's result arrives.
	 */
	@Override
	public String convert(String data) {
		AppContext.lfApi.TYMposCalculateMac(
				CommonUtils.hexToBytes(data + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int code, String message) {
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							pendingMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}

					}
				});
		// 等待设备回调新的MAC，被中断的等待不计次数
		int i = 0;
		// Polls every 200 ms, up to 101 counted polls, about 20 seconds. A result counts only when
		// it differs from the last accepted MAC, so each call waits for a fresh value. After the
		// last poll i is 101, and null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (pendingMac != null && !pendingMac.equals(macResult)) {
					macResult = pendingMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return i > 100 ? null : macResult;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue: {
			finish();
		}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startTransaction();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Volume keys are consumed without action. Back shows a "trading" toast while inProgress is
	 * set and closes the screen otherwise. All other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 音量键直接消费
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (inProgress) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
}
