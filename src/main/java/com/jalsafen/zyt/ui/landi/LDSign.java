/*
 * Collects a handwritten signature, turns it into a JBIG image and sends it as an ISO 8583
 * signature message through SignPicHandler, then shows the result in a dialog. signFlag decides
 * where the data comes from. Flag 2, the default, uses the transaction values already in
 * AppContext. Flags 0 and 1 load them from an Order extra; flag 0 sends at once from data saved in
 * preferences, without drawing. Background threads run prepareSignImage and doImmediately and
 * report back through the handler. convert gets each MAC from the Landi device and waits for its
 * callback.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.client.bean.request.RequestSignPicBean;
import com.jalsafen.utils.client.bean.response.ResponseSignPicBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.SignPicHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.BitmapCompressor;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.MonoBitmapEncoder;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

public class LDSign extends Activity implements View.OnClickListener, TextConverter {

	/**
	 * Drawing widget; it supplies the stroke checks in startSigning and the bitmap in
	 * prepareSignImage.
	 */
	private ElecSign signCanvas = null;

	/**
	 * Value 0 or 1 requires the toSignOrderInfo extra; any other value takes the live-transaction
	 * path.
	 */
	private int signFlag = 2;
	private Order currentOrder = null;

	/**
	 * The four paths are built in initViews; test.jbg is the only file clearSignData deletes.
	 */
	private String filesDirPath;
	private String signatureBmpPath;
	private String signBmpPath;
	private String jbgPath;
	/**
	 * IC data for setICSystemRelated; filled from the intent, then AppContext.deviceTypeFlag, then
	 * the order, and it may be replaced again in doImmediately.
	 */
	private String field55;
	/**
	 * Suffix of the two preference keys sign_f55_ and sign_pic_ that keep a signature so it can be
	 * sent again.
	 */
	private String retrievalRef;
	/**
	 * Last MAC returned by convert; convert compares it with receivedMac to tell a fresh device
	 * answer from an old one.
	 */
	private String generatedMac = null;
	private String receivedMac = null;

	/**
	 * JBIG bytes read in prepareSignImage; doImmediately uses them only for flags 1 and 2.
	 */
	private byte[] signData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();
	}

	/**
	 * Called with true only after a successful send, so a failed attempt keeps the saved field 55
	 * and picture for a later resend with flag 0.
	 */
	private void clearSignData(boolean delete) {
		File jbg = new File(jbgPath);
		if (jbg.exists()) {
			jbg.delete();
		}
		if (delete) {
			String key = "sign_f55_" + retrievalRef;
			AppLog.debug("del sign-f55 data from local, key:" + key);
			AppContext.removePreferenceString(this, key);
			key = "sign_pic_" + retrievalRef;
			AppLog.debug("del sign-pic data from local, key:" + key);
			AppContext.removePreferenceString(this, key);
		}
	}

	/**
	 * Created while the activity is constructed, so messages from worker threads run on the UI
	 * thread. Codes: -1 failure with optional text in obj, 1 success, -2 ask the user to sign;
	 * case -2 ignores obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case -1:
				// A null obj puts an empty string into the failure text.
				String data = msg.obj == null ? "" : (String) msg.obj;
				clearSignData(false);
				showResultDialog(getString(R.string.sign_failed, data));
				break;
			case 1:
				// Guard keeps the unsigned-order count from going below zero.
				if (AppContext.unsignedOrderCount > 0) {
					AppContext.unsignedOrderCount--;
				}
				clearSignData(true);
				AppContext.signCompleted = true;
				showResultDialog(getString(R.string.sign_success));
				break;
			case -2:
				CommonUtils.showToast(LDSign.this, getString(R.string.plz_sign));
				break;
			}
		}
	};

	/**
	 * Must run before doImmediately, because for flags 0 and 1 it overwrites the AppContext
	 * amount, batch, trace and card values that the request reads.
	 */
	private void initViews() {
		TextView amountView = (TextView) findViewById(R.id.amount);
		amountView.setText(AppContext.amountText);

		AlwaysMarqueeTextView customerNameView = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
		customerNameView.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);

		filesDirPath = this.getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDirPath + "sign.bmp";
		jbgPath = filesDirPath + "test.jbg";
		signatureBmpPath = filesDirPath + "signature.bmp";

		Intent intent = getIntent();
		retrievalRef = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55 = intent.getStringExtra("field55ForSign");
		// An empty or missing field55ForSign extra falls back to AppContext.deviceTypeFlag.
		if (TextUtils.isEmpty(field55)) {
			field55 = AppContext.deviceTypeFlag;
		}
		// The order extra must be present here; a null order throws at the next line.
		if (signFlag == 0 || signFlag == 1) {
			currentOrder = (Order) intent.getSerializableExtra("toSignOrderInfo");
			field55 = currentOrder.icData;
			AppContext.deviceSerialFlag = currentOrder.realCardNo;
			AppContext.amountText = currentOrder.amount;
			AppContext.amountCents = CommonUtils.amountToCents(currentOrder.amount);
			retrievalRef = currentOrder.orderNo;
			AppContext.batchNo = currentOrder.batchNo;
			AppContext.traceNo = currentOrder.traceNo;
		}
		// Flag 0 needs no drawing and does network work, so it sends on a worker thread; the
		// handler dismisses the loading view.
		if (signFlag == 0) {
			CommonUtils.showLoading(this);
			new Thread() {

				@Override
				public void run() {
					doImmediately();
				}

			}.start();
		} else {
			String challenge;
			// The flag here is never 0, so this branch serves flag 1 only. Characters 5 to 9 of
			// orderTime lose their dash, so a slice such as 12-34 becomes 1234, and the order
			// number follows.
			if (signFlag == 0 || signFlag == 1) {
				challenge = currentOrder.orderTime.substring(5, 10).replace("-", "") + currentOrder.orderNo;
			} else {
				challenge = getIntent().getStringExtra("uniqueSrc");
			}
			// The challenge must decode to at least 8 bytes or arraycopy throws. The hint XORs
			// bytes 0-3 with bytes 4-7, so 01020304 and 10203040 give 11223344. Any later bytes
			// are ignored.
			byte[] challengeBytes = IsoUtils.hexToBytes(challenge);
			byte[] p1 = new byte[4];
			byte[] p2 = new byte[4];
			System.arraycopy(challengeBytes, 0, p1, 0, 4);
			System.arraycopy(challengeBytes, 4, p2, 0, 4);
			String hint = IsoUtils.bytesToHex(IsoUtils.xorBytesLen(p1, p2, 4));
			signCanvas.setHintText(hint);
		}
	}

	/**
	 * 弹出结果对话框
	 * 
	 * @param content
	 */
	private void showResultDialog(String content) {
		// Re-enables the canvas for another attempt. The dialog cannot be cancelled, so one of its
		// two buttons must close it.
		CommonUtils.dismissLoading();
		signCanvas.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		((TextView) layout.findViewById(R.id.dialog_content_tv)).setText(content);

		new AlertDialog.Builder(this).setCustomTitle(layout).setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// While unsigned orders remain, the dialog is already dismissed and the
						// user stays on this screen to sign them.
						if (AppContext.unsignedOrderCount > 0) {
							CommonUtils.showToast(LDSign.this, "有未签名订单,请补签");
							return;
						}
						Intent intent = new Intent(LDSign.this, ConsumeScreen.class);
						startActivity(intent);
						LDSign.this.finish();
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(LDSign.this, OrderScreen.class);
						startActivity(intent);
						LDSign.this.finish();
					}
				}).create().show();
	}

	/**
	 * Shown only when back is pressed on the live-transaction path. OK leaves for the order list;
	 * the other button only closes the dialog so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		((TextView) layout.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);

		new AlertDialog.Builder(this).setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(LDSign.this, OrderScreen.class);
						startActivity(intent);
						LDSign.this.finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed. Back never reaches super, so the activity is not closed by
		// default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, OrderScreen.class));
				this.finish();
			} else {
				showReversalDialog();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * The checks run in order and each stops with its own toast: nothing drawn, hint text not
	 * touched, then fewer than 6 strokes.
	 */
	private void startSigning() {
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
			return;
		}
		if (!signCanvas.isTextTouched()) {
			CommonUtils.showToast(this, getString(R.string.resign_tips));
			return;
		}
		if (signCanvas.getStrokeCount() < 6) {
			CommonUtils.showToast(this, getString(R.string.stroke_limit));
			return;
		}
		if (CommonUtils.checkDeviceReady(this)) {
			// On the M35 model the device is used directly. Other models first open BtSearchLandi,
			// and onActivityResult runs this method again, repeating all checks.
			if (CommonUtils.checkModel(DeviceModel.M35)) {
				CommonUtils.showLoading(this);
				new Thread() {
					@Override
					public void run() {
						try {
							prepareSignImage();
						} catch (Exception e) {
							AppLog.error("sign err:", e);
							// Code -2 only shows the please-sign toast, so this failure text is
							// not displayed.
							MessageSender.sendMessage(handler, -2,
									getString(R.string.sign_failed, "F6"));
						}
					};
				}.start();
			} else {
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}
		} else {
			CommonUtils.showDeviceNotReady(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 200 with RESULT_OK retries; cancelling leaves the user on the canvas.
		if (resultCode == RESULT_OK && requestCode == 200) {
			startSigning();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_sure:
			startSigning();
			break;
		case R.id.clear:
			// Resetting the count restarts the 6-stroke rule along with the cleared drawing.
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;
		}
	}

	/**
	 * Runs on a worker thread, from initViews for flag 0 or from prepareSignImage. Every path ends
	 * by posting to the handler. Flag 2 saves field 55 and the picture, flag 1 saves only the
	 * picture, and flag 0 reads both back.
	 */
	private void doImmediately() {
		try {
			Iso8583Message isoMessage = new Iso8583Message();
			UnionPayBean unionPay = new UnionPayBean();
			isoMessage.setIsoData(TransType.SIGNATURE);

			unionPay.setPan(AppContext.deviceSerialFlag);

			unionPay.setAmount(AppContext.amountCents);
			unionPay.setRetrievalReferenceNumber(retrievalRef);
			unionPay.setBatchNo(AppContext.batchNo);
			unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			if (signFlag == 2) {
				// Field 55 is saved before the size check, so an oversized picture still leaves it
				// stored.
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
					String key = "sign_f55_" + retrievalRef;
					AppLog.debug("save sign-f55 data to local, key:" + key);
					AppContext.savePreferenceString(this, key, field55);
					AppLog.debug("save sign-f55 data to local, value:" + field55);
					unionPay.setICSystemRelated(field55);
				}
				String key = "sign_pic_" + retrievalRef;
				AppLog.debug("save sign-pic data to local, key:" + key);

				String data = IsoUtils.bytesToHex(signData);
				AppLog.debug("debug- sign size:" + data.length());
				// 3000 hex characters is 1500 bytes of JBIG data; larger images are rejected
				// before anything is sent.
				if (data.length() > 3000) {
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}

				AppContext.savePreferenceString(this, key, data);
				AppLog.debug("save sign-pic data to local, value:" + data);
				unionPay.setSwitchingData(data);
			} else if (signFlag == 1) {
				// Non-IC orders send an empty field 55; IC orders without IC data use 4F00.
				if ("Y".equals(currentOrder.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				String data = IsoUtils.bytesToHex(signData);
				AppLog.debug("debug- sign size:" + data.length());
				if (data.length() > 3000) {
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}
				unionPay.setICSystemRelated(field55);
				String key = "sign_pic_" + retrievalRef;
				AppContext.savePreferenceString(this, key, data);
				AppLog.debug("save sign-pic data to local, key:" + key);
				AppLog.debug("save sign-pic data to local, value:" + data);
				unionPay.setSwitchingData(data);
			} else if (signFlag == 0) {
				if ("Y".equals(currentOrder.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}

				String key = "sign_f55_" + retrievalRef;
				AppLog.debug("read sign-f55 data from local, key:" + key);
				String storedF55 = AppContext.getPreferenceString(this, key);
				// A stored field 55 wins over the order's value, but only when it is non-empty.
				if (!TextUtils.isEmpty(storedF55)) {
					field55 = storedF55;
				}
				AppLog.debug("read sign-f55 data from local, value:" + field55);
				unionPay.setICSystemRelated(field55);

				key = "sign_pic_" + retrievalRef;
				AppLog.debug("read sign-pic data from local, key:" + key);
				// The saved picture is sent as stored, with no size check on this path.
				String signPic = AppContext.getPreferenceString(this, key);
				AppLog.debug("read sign-pic data from local, value:" + signPic);
				unionPay.setSwitchingData(signPic);
			}

			unionPay.setMsgTypeCode("22");

			isoMessage.setUnionPay(unionPay);

			// This activity is the TextConverter, so building the message calls convert below to
			// get the MAC from the device.
			byte[] data8583 = MessageBuilder.buildMessage(isoMessage, this);

			RequestSignPicBean request = new RequestSignPicBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			if (signFlag == 0 || signFlag == 1) {
				// Order-based flags send the fixed value "3000". A live transaction sends
				// the purchase's time, as LDTrading measured it (transCostTime).
				request.setData(data8583, "3000");
			} else {
				request.setData(data8583, String.valueOf(AppContext.transCostTime));
			}
			AppLog.debug("current-purchase-time:" + AppContext.transCostTime);

			// This local name hides the handler field, so every message below uses this.handler.
			SignPicHandler handler = new SignPicHandler();
			ResponseSignPicBean response = handler.send(request);
			AppLog.debug("debug- send" + response.responseCode);
			// Two layers of result: the server's code first, then the code inside the returned
			// 8583 message. E68 marks a rejected 8583 code and E69 any other server code.
			if ("00".equals(response.responseCode)) {// 后台接口调用成功
				UnionPayBean upb = Iso8583Parser.parse(response.msg8583, this);
				AppLog.debug("debug- send2" + upb.additionalResponseData);
				if ("00".equals(upb.getResponseCode())) {// 银联接口调用成功
					MessageSender.sendMessage(this.handler, 1);
				} else {// 银联接口调用失败
					MessageSender.sendMessage(this.handler, -1, "E68#" + upb.getResponseCode());
				}
			} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {// 后台接口调用失败
				MessageSender.sendMessage(this.handler, -1, getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(this.handler, -1, "E69#" + response.responseCode);
			}
		} catch (ItemIndexException e) {
			// Index 1 maps to the phone MAC error text; any other index maps to the 8583 MAC error
			// text.
			if (1 == e.index) {
				MessageSender.sendMessage(this.handler, -1, getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(this.handler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(this.handler, -1, getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.error("fatal err:", e);
			MessageSender.sendMessage(this.handler, -1, "E70");
		}
	}

	@Override
	public String convert(String binary) {
		// Sixteen 0 characters are appended to the input before conversion, then the result goes
		// to the device.
		byte[] msg = CommonUtils.toBytes(binary + "0000000000000000");
		com.landicorp.b.a.e.l callback = new com.landicorp.b.a.e.l() {
			@Override
			public void a(byte[] response) {
				try {
					// Runs on the device's callback thread; the polling loop below picks this
					// value up.
					receivedMac = new String(response, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLog.debug("get mac:" + receivedMac);
			}

			@Override
			public void a(int errorCode, String msg) {
				AppLog.debug("计算mac失败:" + errorCode + "," + msg);
				// On a device error this posts a failure, but polling still goes on until the
				// timeout.
				MessageSender.sendMessage(handler, -1, "E66#" + errorCode);
			}
		};

		AppContext.landiApi.a(msg, callback);

		// poll until the device callback delivers a new MAC, counting only uninterrupted waits
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + receivedMac + ",mac:" + generatedMac);
				// receivedMac keeps its value across calls, so only a value different from the
				// last returned MAC counts as a fresh answer. If none arrives within about 101
				// sleeps of 200 ms, null is returned.
				if (null != receivedMac && !receivedMac.equals(generatedMac)) {
					generatedMac = receivedMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		AppLog.debug("generate mac: " + generatedMac);
		return i > 100 ? null : generatedMac;
	}

	/**
	 * Pipeline: canvas bitmap, grayscale, pixel matrix, sign.bmp, decode again, mono
	 * signature.bmp, JBIG test.jbg, then signData and doImmediately on the same thread. A decode
	 * or encode failure posts -2; other exceptions reach the caller's catch.
	 */
	public void prepareSignImage() throws Exception {
		Bitmap bitmap = signCanvas.exportBitmap(true);
		bitmap = BitmapUtils.toGrayscale(bitmap);
		byte[][] rawData = BitmapCompressor.toMatrix(bitmap);
		// The first bitmap is freed once its pixels are in rawData.
		bitmap.recycle();

		BitmapCompressor.saveAsBitmap(rawData, signBmpPath);
		bitmap = null;

		try {
			bitmap = BitmapFactory.decodeFile(signBmpPath);
			if (null == bitmap) {
				// Fallback read of the same file, since signBmpPath is sign.bmp in the app files
				// directory that openFileInput uses.
				FileInputStream fis = openFileInput("sign.bmp");
				bitmap = BitmapUtils.decodeStream(fis);
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
		}

		if (null != bitmap) {
			MonoBitmapEncoder encoder = new MonoBitmapEncoder();
			boolean isSuccess = encoder.encodeBitmap(bitmap, signatureBmpPath);
			if (isSuccess) {
				int flag = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
				// bmp2jbg reports success with 0. Any other result leaves signData unset and sends
				// no request.
				if (0 == flag) {
					signData = CommonUtils.readFileBytes(jbgPath);
					doImmediately();
					return;
				}
			}
		}
		MessageSender.sendMessage(handler, -2);
	}

	@Override
	public void finish() {
		System.gc();
		// After this, a worker thread that reads the handler field gets null.
		this.handler = null;
		super.finish();
	}
	@Override
	protected void onPause() {
		// Removes the loading view whenever the screen leaves the foreground; a running worker
		// thread keeps going.
		CommonUtils.dismissLoading();
		super.onPause();
	}

}
