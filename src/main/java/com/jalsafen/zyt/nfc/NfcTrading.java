/*
 * Runs one contactless sale from start to result screen. onCreate reads businessType and calls
 * startTransaction, which checks the network and card data, starts a 60-second countdown and sends
 * the request on a worker thread. doTransaction fills the request from AppContext and
 * buildCardInfo, and reports back only through messageHandler, so every view change happens on the
 * UI thread. Approval (code 100) opens NFCSign and finishes. A refusal, error or timeout turns the
 * same layout into a failure view, whose button returns to NfcConsumeScreen.
 */
package com.jalsafen.zyt.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestNfcBean;
import com.jalsafen.utils.client.bean.response.ResponseNfcTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.NfcTransHandler;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.ui.common.NfcConsumeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * Sends the contactless sale that UINfcPay prepared (card data in the AppContext fields, see
 * UINfcPay.initCardInfo) through NfcTransHandler, then opens NFCSign for the signature, as the
 * readers' trading screens do. The card has already left the phone, so unlike them there is no
 * second card step after the approval. businessType (intent extra, default 21) goes with the sale.
 */
public class NfcTrading extends Activity implements View.OnClickListener {
	private RelativeLayout contentLayout;
	private TextView titleView, secondView, secondLabel, countDownView, failLabel, failReason;
	private ImageView resultImage;
	private Button continueButton;
	private TimeoutTimer timeoutTimer;
	/**
	 * True while a request may still be out. It starts true, so back is blocked even before
	 * startTransaction runs. Any handler message or abortTransaction clears it.
	 */
	private boolean transacting = true;
	private int businessType;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any reply, known code or not, ends the busy state, so the back key can leave the
			// screen.
			transacting = false;
			switch (msg.what) {
			case 100:
				// Only approvals are counted.
				AppContext.transCount++;
				goToSign((ResponseNfcTransBean) msg.obj);
				break;
			case -100:
				// A null reason becomes empty here, and abortTransaction then replaces empty with
				// its fixed server-error text.
				abortTransaction(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -200:
				// Code -200 comes from a SocketCoreException and shows the same operator-timeout
				// text as the end of the countdown.
				abortTransaction(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The sale's field 4: amount in fen, PAN, track 2 ("=" separator), expiry YYMM, card sequence
	 * number, encrypted PIN block (empty when no PIN was typed), field 55 from the card, terminal
	 * and merchant codes and the location; the handler appends "|" and the business type.
	 */
	static String buildCardInfo() {
		// Joins these ten values in this order: the amountInFen result, then six AppContext
		// fields, then terminal code, security code and login date. LDSwipAndPIN's reader path
		// fills the six fields with card number, track 2, expiry, sequence number, PIN block hex
		// and IC data hex.
		String[] parts = { EmvCardSession.amountInFen(AppContext.amountText),
				AppContext.deviceSerialFlag, AppContext.deviceVersionFlag, AppContext.deviceBindFlag,
				AppContext.deviceReadyFlag, AppContext.deviceIdFlag, AppContext.deviceTypeFlag,
				AppContext.getTerminalCode(), AppContext.getSecurityCode(), AppContext.getLoginDate() };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			// Null becomes empty and each value is trimmed, so there are always ten slots and nine
			// bars. For example, first parts "100", " 12 " and null give "100|12|".
			sb.append(parts[i] == null ? "" : parts[i].trim());
		}
		return sb.toString();
	}

	private void startTransaction() {
		// Checked before any timer exists; abortTransaction copes with the null timeoutTimer.
		if (!CommonUtils.isNetworkAvailable(this)) {
			abortTransaction(getString(R.string.network_not_connected));
			return;
		}
		// Without the first two card slots of buildCardInfo (card number and track 2) nothing is
		// sent.
		if (TextUtils.isEmpty(AppContext.deviceSerialFlag) || TextUtils.isEmpty(AppContext.deviceVersionFlag)) {
			abortTransaction(getString(R.string.nfc_card_data_missing));
			return;
		}
		// 60 000 ms counted down in 1 000 ms steps. onTick shows whole seconds left, so 59 400 ms
		// remaining shows 59.
		timeoutTimer = new TimeoutTimer(60000, 1000);
		timeoutTimer.start();
		transacting = true;
		// The network call stays off the UI thread; its outcome returns through messageHandler.
		new Thread() {
			@Override
			public void run() {
				doTransaction();
			}
		}.start();
	}

	private void doTransaction() {
		// Runs on the worker thread and touches no views; each outcome becomes exactly one message
		// to messageHandler.
		RequestNfcBean request = new RequestNfcBean();
		request.field5 = AppContext.getTfjDeviceUid();
		request.loginKey = AppContext.getLkValue();
		request.macKey = AppContext.getMkValue();
		request.operatorCode = AppContext.getOcValue();
		// NFC_TRANS carries the reserved field: 0 marks a first send (not a resend after an error).
		request.errRes = "0";
		// The businessType from the intent travels with the card string.
		request.setData(buildCardInfo(), businessType);
		try {
			// transCostTime first holds the start time and is then overwritten with the elapsed
			// milliseconds. For example, a start of 5 000 and an end of 5 350 leave 350. If send
			// throws, the start time stays.
			AppContext.transCostTime = System.currentTimeMillis();
			ResponseNfcTransBean response = new NfcTransHandler().send(request);
			AppContext.transCostTime = System.currentTimeMillis() - AppContext.transCostTime;
			// Only response code "00" counts as approval. tradeSucceeded is set here on the worker
			// thread, before the message is posted.
			if ("00".equals(response.responseCode)) {
				AppContext.tradeSucceeded = true;
				MessageSender.sendMessage(messageHandler, 100, response);
			} else {
				String errorMsg = response.errorMsg;
				// An empty server message is replaced by the text that appRouter gives for the
				// response code in the TRANS category.
				if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = AppContext.appRouter.getErrorText(response.responseCode, ErrorCategory.TRANS);
				}
				MessageSender.sendMessage(messageHandler, -100, errorMsg);
			}
		} catch (SocketCoreException e) {
			// Socket failures post -200 with no text; the handler supplies the timeout message.
			MessageSender.sendMessage(messageHandler, -200);
		} catch (Exception e) {
			// Any other exception is logged and shown with the generic error text.
			AppLog.error("nfc trade err", e);
			MessageSender.sendMessage(messageHandler, -100, getString(R.string.error_other_code));
		}
	}

	private void goToSign(ResponseNfcTransBean response) {
		// Cancelling first keeps onFinish from turning an approved sale into a failure screen.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		AppContext.firstRunFlag = true;
		AppContext.amount = AppContext.amountText;
		String rrn = response.retrievalReferenceNumber;
		// A missing settlement date becomes "1111". An empty date with reference number
		// "000000000123" therefore gives uniqueSrc "1111000000000123".
		String settleDate = TextUtils.isEmpty(response.dateSettlement) ? "1111" : response.dateSettlement;
		Intent sign = new Intent(this, NFCSign.class);
		sign.putExtra("retrievalReferenceNumber", rrn);
		sign.putExtra("uniqueSrc", settleDate + rrn);
		// The server's field55ForSign wins. When it is empty, deviceTypeFlag is sent instead;
		// buildCardInfo put that value in its seventh slot.
		sign.putExtra("field55ForSign", TextUtils.isEmpty(response.field55ForSign)
				? AppContext.deviceTypeFlag : response.field55ForSign);
		sign.putExtra("signFlag", 2);
		startActivity(sign);
		// Finishing keeps this screen out of the back stack behind NFCSign.
		finish();
	}

	/** Shows the failure with its reason; "continue" leads back to the amount screen. */
	private void abortTransaction(String reason) {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// An empty reason, including a null that the handler turned into empty, shows a fixed
		// server-error text.
		if (TextUtils.isEmpty(reason)) {
			reason = "交易失败 ：server err";
		}
		AppContext.firstRunFlag = true;
		// Clearing transacting lets the back key leave for NfcConsumeScreen.
		transacting = false;
		// Turns the countdown layout into the result layout. It hides the countdown and shows the
		// wrong image, the error title, the reason and the continue button.
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		continueButton.setText(R.string.btn_continue_swipe);
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		titleView.setText(R.string.transaction_error);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		failReason.setText(reason);
	}

	/**
	 * Created and started on the UI thread, so onTick and onFinish can touch views directly.
	 */
	class TimeoutTimer extends CountDownTimer {
		TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The last onTick can fire with more than a second left, so zero is set explicitly.
			secondView.setText("0");
			abortTransaction(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			secondView.setText(String.valueOf(millisUntilFinished / 1000));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the continue button uses this listener, and it only becomes visible after a
		// failure.
		if (v.getId() == R.id.swipe_continue) {
			startActivity(new Intent(this, NfcConsumeScreen.class));
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		// Defaults to 21 when the caller passes no type.
		businessType = getIntent().getIntExtra("businessType", 21);
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
		// Sent only after all views are bound, because abortTransaction needs them.
		startTransaction();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onFinish cannot touch the views of a destroyed activity.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// Drops replies still queued for the handler.
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a request may be out, back only shows a toast. Afterwards it returns to
			// NfcConsumeScreen and finishes.
			if (transacting) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, NfcConsumeScreen.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
