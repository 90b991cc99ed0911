/*
 * Collects a cardholder's on-screen signature for a card payment, turns it into a JBIG image and
 * sends it in an ISO 8583 signature message. initViews reads the intent: signFlag 2 (the default)
 * signs the current sale, 1 re-signs a saved Order, and 0 resends stored data without drawing. For
 * 1 and 2, startSignFlow checks the drawing, and prepareSignImage builds the image on a worker
 * thread and calls submitSign. submitSign builds and sends the message, asking the card device for
 * each MAC through convert, and reports to resultHandler. That handler shows the outcome dialog on
 * the UI thread.
 */
package com.jalsafen.zyt.dralero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Implements TextConverter so that MessageBuilder and Iso8583Parser can call convert while they
 * build or parse a message.
 */
public class STSign extends Activity implements View.OnClickListener, TextConverter {

	/**
	 * JBIG bytes read from jbgPath by prepareSignImage. submitSign hex-encodes them for signFlag 1
	 * and 2; signFlag 0 sends the stored hex instead.
	 */
	private byte[] signImageData;

	private String baseDir;
	private String signBmpPath;
	private String jbgPath;
	private String signatureBmpPath;
	private String retrievalRef;
	private String field55;
	private ElecSign signCanvas = null;
	/**
	 * Set from the intent in initViews and only read after that. Every branch of the class tests
	 * this value.
	 */
	private int signFlag = 2;
	private Order order = null;
	/**
	 * mac holds the MAC that convert last returned, and latestMac holds the last value the device
	 * callback delivered. A reply counts as new only when the two differ.
	 */
	private String mac = null;
	private String latestMac = null;
	/**
	 * Worker threads post here through MessageSender: 1 means success, -1 means failure with an
	 * optional reason in obj, and -2 shows the please-sign toast.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgress();
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case 1:
				// Counts down one unsigned order, but never below zero.
				if (AppContext.unsignedOrderCount > 0)
					AppContext.unsignedOrderCount = AppContext.unsignedOrderCount - 1;
				clearSignCache(true);
				AppContext.signSucceeded = true;
				showResultDialog(getString(R.string.sign_success));
				break;

			case -1:

				// On failure only the temporary JBIG file is removed. The sign_f55_ and sign_pic_
				// preferences stay, so a later signFlag 0 run can read them back.
				clearSignCache(false);
				String reason = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, reason));
				break;
			case -2:
				CommonUtils.showToast(STSign.this,
						getString(R.string.plz_sign));
				break;
			}
		}
	};

	/**
	 * Deletes the JBIG file every time. When deleteFromLocal is true it also removes both
	 * preference keys for retrievalRef, which are the same keys submitSign writes.
	 */
	private void clearSignCache(boolean deleteFromLocal) {
		File tmp = new File(jbgPath);
		if (tmp.exists())
			tmp.delete();
		if (deleteFromLocal) {
			AppLog.debug("del sign-f55 data from local, key:sign_f55_"
					+ retrievalRef);
			AppContext.removePreference(this,
					"sign_f55_" + retrievalRef);
			AppLog.debug("del sign-pic data from local, key:sign_pic_"
					+ retrievalRef);
			AppContext.removePreference(this,
					"sign_pic_" + retrievalRef);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.displayAmount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		baseDir = getApplicationContext().getFilesDir() + "/";
		signBmpPath = baseDir + "sign.bmp";
		jbgPath = baseDir + "test.jbg";
		signatureBmpPath = baseDir + "signature.bmp";
		Intent data = getIntent();
		retrievalRef = data.getStringExtra("retrievalReferenceNumber");
		signFlag = data.getIntExtra("signFlag", 2);
		field55 = data.getStringExtra("field55ForSign");
		// An empty field55 extra falls back to AppContext.deviceTypeFlag before any order data is
		// applied.
		if (TextUtils.isEmpty(field55))
			field55 = AppContext.deviceTypeFlag;

		// Both saved-order modes need the toSignOrderInfo extra. The order's values overwrite
		// field55, retrievalRef and the shared AppContext trade fields that submitSign later
		// reads.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) data.getSerializableExtra("toSignOrderInfo");
			field55 = order.icData;
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.displayAmount = order.amount;
			AppContext.isoAmount = CommonUtils.toIsoAmount(order.amount);
			retrievalRef = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Mode 0 has nothing to draw, so it shows progress and submits the stored data straight
		// away on a worker thread.
		if (signFlag == 0) {
			CommonUtils.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					submitSign();
				}
			}.start();
		} else {
			// The seed source is hex text. For an order it is characters 5–9 of orderTime with
			// dashes removed, followed by orderNo; otherwise it is the uniqueSrc extra. It must
			// parse to at least 8 bytes for the two copies below.
			byte[] reqTemp = IsoUtils
					.hexToBytes(signFlag == 0 || signFlag == 1 ? order.orderTime
							.substring(5, 10).replace("-", "")
							+ order.orderNo
							: getIntent().getStringExtra("uniqueSrc"));
			byte[] left = new byte[4];
			byte[] right = new byte[4];
			System.arraycopy(reqTemp, 0, left, 0, 4);
			System.arraycopy(reqTemp, 4, right, 0, 4);
			// XORs the first 4 bytes with the next 4. For example, 01020304 ^ 10203040 gives
			// 11223344, and the canvas shows it as 8 hex characters of hint text.
			String seed = IsoUtils.bytesToHex(IsoUtils.xorBytesLen(left, right,
					left.length));
			signCanvas.setHintText(seed);
		}
	}

	/**
	 * Re-enables the canvas and shows a modal dialog. "Next" goes to ConsumeScreen only when no
	 * unsigned orders remain, and the other button opens the order list.
	 */
	private void showResultDialog(String msg) {
		CommonUtils.dismissProgress();
		signCanvas.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		((TextView) layout.findViewById(R.id.dialog_content_tv)).setText(msg);
		new AlertDialog.Builder(this).setCustomTitle(layout)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						// While unsignedOrderCount is above zero, the dialog closes and a toast
						// asks for the remaining orders to be signed, so the user stays on this
						// screen.
						if (AppContext.unsignedOrderCount <= 0) {
							startActivity(new Intent(STSign.this,
									ConsumeScreen.class));
							finish();
						} else {
							CommonUtils.showToast(STSign.this, "有未签名订单，请补签");
						}
					}
				})
				.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						startActivity(new Intent(STSign.this, OrderScreen.class));
						finish();
					}
				}).create().show();
	}

	/**
	 * Shown on Back for a new sale. OK leaves for the order list, and the other button only closes
	 * the dialog so signing can go on.
	 */
	private void showReversalDialog() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		((TextView) layout.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								startActivity(new Intent(STSign.this,OrderScreen.class));
								finish();
							}
						}).setNegativeButton(R.string.resume_sign,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).create().show();
	}

	/**
	 * A signature is accepted only if it has been drawn, the seed text has been touched, and there
	 * are at least 6 strokes. C821 devices build the image here on a worker thread. Other devices
	 * first go through BtSearchDralero, whose RESULT_OK comes back to this method.
	 */
	private void startSignFlow() {
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(
					this, getString(R.string.sign_tips));
			return;
		}else{
			if(!signCanvas.isTextTouched()){
				CommonUtils.showToast(this, getString(R.string.resign_tips));
			}else if(signCanvas.getStrokeCount()<6){
				CommonUtils.showToast(this, getString(R.string.stroke_limit));
			}else{
				if (CommonUtils.isNetworkAvailable(this)) {
					// On C821 the image is built on a worker thread because prepareSignImage does
					// file I/O and then the network send in submitSign.
					if (CommonUtils.isCurrentDevice(DeviceModel.C821)) {
						CommonUtils.showProgress(this);
						new Thread() {
							@Override
							public void run() {
								try {
									prepareSignImage();
								} catch (Exception e) {
									AppLog.error("sign err:", e);
									MessageSender.sendMessage(resultHandler,
											-2, getString(
													R.string.sign_failed,
													"F6"));
								}
							}
						}.start();
					} else {
						// Request code 200 must match the check in onActivityResult, which
						// re-enters startSignFlow when the result is RESULT_OK.
						Intent i = new Intent(this, BtSearchDralero.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					}
				} else
					CommonUtils.showNetworkTips(this);
			}
		}
		
	}

	/**
	 * Runs on a worker thread and blocks. buildMessage and parse call convert, which can wait up
	 * to about 20 seconds for each MAC. Every outcome, including exceptions, ends in exactly one
	 * message to resultHandler or an early return.
	 */
	private void submitSign() {
		try {
			Iso8583Message msg8583 = new Iso8583Message();
			UnionPayBean up = new UnionPayBean();
			msg8583.setIsoData(TransType.SIGNATURE);
			up.setPan(AppContext.deviceSerialFlag);
			up.setAmount(AppContext.isoAmount);
			up.setRetrievalReferenceNumber(retrievalRef);
			up.setBatchNo(AppContext.batchNo);
			up.setSystemsTraceAuditNumber(AppContext.traceNo);
			up.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			up.setCardAcceptorId(AppContext.getSecurityCode());
			// For a new sale, IC transactions fall back to "4F00" if field55 is empty and save it
			// under sign_f55_. Non-IC transactions send an empty field 55.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {

					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
					AppLog.debug("save sign-f55 data to local, key:sign_f55_"
							+ retrievalRef);
					AppContext.putPreferenceString(this,"sign_f55_" + retrievalRef, field55);
					AppLog.debug("save sign-f55 data to local, value:" + field55);
				} else {
					field55 = "";
				}
				up.setICSystemRelated(field55);
				AppLog.debug("save sign-pic data to local, key:sign_pic_"
						+ retrievalRef);
				String signData = IsoUtils.bytesToHex(signImageData);
				AppLog.debug("debug- sign size:" + signData.length());
				// The hex text is twice the byte length, so an image over 1500 bytes is refused
				// before anything is saved or sent.
				if(signData.length()>3000){
					MessageSender.sendMessage(resultHandler,
							-1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				// The image hex is saved before sending so that a failed send can later be retried
				// in mode 0 from the preferences.
				AppContext.putPreferenceString(this,"sign_pic_" + retrievalRef, signData);
				AppLog.debug("save sign-pic data to local, value:" + signData);
				up.setSwitchingData(signData);
			} else if (signFlag == 1) {
				String signData = IsoUtils.bytesToHex(signImageData);
				AppLog.debug("debug- sign size:" + signData.length());
				if(signData.length()>3000){
					MessageSender.sendMessage(resultHandler,
							-1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				up.setICSystemRelated(field55);
				AppContext.putPreferenceString(this,"sign_pic_" + retrievalRef, signData);
				AppLog.debug("save sign-pic data to local, key:sign_pic_"
						+ retrievalRef);
				AppLog.debug("save sign-pic data to local, value:" + signData);
				up.setSwitchingData(signData);
			} else if (signFlag == 0) {
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				AppLog.debug("read sign-f55 data from local, key:sign_f55_"
						+ retrievalRef);
				String storedF55 = AppContext.getPreferenceString(this,
						"sign_f55_" + retrievalRef);
				if (!TextUtils.isEmpty(storedF55))
					field55 = storedF55;
				AppLog.debug("read sign-f55 data from local, value:" + field55);
				up.setICSystemRelated(field55);
				AppLog.debug("read sign-pic data from local, key:sign_pic_"
						+ retrievalRef);
				String signData = AppContext.getPreferenceString(this,
						"sign_pic_" + retrievalRef);
				AppLog.debug("read sign-pic data from local, value:" + signData);
				up.setSwitchingData(signData);
			}

			up.setMsgTypeCode("22");
			msg8583.setUnionPay(up);
			byte[] resp = MessageBuilder.buildMessage(msg8583, this);
			RequestSignPicBean request = new RequestSignPicBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			// Saved-order modes pass the fixed "3000" as the second argument, while a new sale
			// passes AppContext.tradeElapsedTime.
			if (signFlag == 0
					|| signFlag == 1)
				request.setData(resp, "3000");
			else
				request.setData(resp, String.valueOf(AppContext.tradeElapsedTime));
			
			AppLog.debug("current-purchase-time:"+AppContext.tradeElapsedTime);
			
			ResponseSignPicBean response = new SignPicHandler().send(request);
			AppLog.debug("debug- send" + response.responseCode);
			// Success needs "00" both from the transport response and from the parsed ISO reply.
			// An ISO code other than "00" is reported as F67# followed by that code.
			if ("00".equals(response.responseCode)) {
				UnionPayBean resPay = Iso8583Parser.parse(
						response.msg8583, this);
				AppLog.debug("debug- send2" + resPay.errMsg);
				if ("00".equals(resPay.getResponseCode()))
					MessageSender.sendEmptyMessage(resultHandler,
							1);
				else
					MessageSender.sendMessage(resultHandler,
							-1,
							"F67#" + resPay.getResponseCode());
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				// Transport codes 01 and 02 share the phone MAC error text. Any other code is
				// reported as F68# followed by the code.
				MessageSender.sendMessage(resultHandler,
						-1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(resultHandler,
						-1, "F68#"
								+ response.responseCode);
			}
		} catch (ItemIndexException e) {
			// An ItemIndexException with index 1 gets the phone MAC text, and any other index gets
			// the 8583 MAC text.
			if (1 == e.index)
				MessageSender.sendMessage(resultHandler,
						-1,
						getString(R.string.error_phone_mac));
			else
				MessageSender.sendMessage(resultHandler,
						-1,
						getString(R.string.error_msg_8583_mac));
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(resultHandler, -1,
					getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.error("fatal err:", e);
			MessageSender.sendMessage(resultHandler, -1,
					"F70");
		}
	}

	@Override
	public String convert(String data) {
		// Hands the converted bytes to the device API. The callback either posts F69# with the
		// error code as a failure, or stores the ASCII reply in latestMac for the loop below.
		byte[] posData = com.dralero.mpos.b.d.a(data);
		AppContext.draleroApi.d(0, posData, new com.dralero.c.b() {
			@Override
			public void a(int errCode, String errMsg) {
				AppLog.debug("计算mac失败:" + errCode + "," + errMsg);
				MessageSender.sendMessage(resultHandler, -1, "F69#" + errCode);
			}

			@Override
			public void a(byte[] data) {
				try {
					latestMac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLog.debug("get mac:" + latestMac);
			}
		});

		// Poll until the device callback delivers a new MAC; interrupted sleeps don't count
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac"+latestMac+",mac:"+mac);
				if (latestMac != null && !latestMac.equals(mac)) {
					mac = latestMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// If no new value arrives within 101 completed sleeps of 200 ms (about 20.2 s), the
		// previous mac is returned. That is null on the first call.
		AppLog.debug("generate mac: "+mac);
		return mac;
	}

	/**
	 * Exports the canvas in grayscale, then builds a matrix and writes sign.bmp. It reads that
	 * file back, re-encodes it to signature.bmp and converts it to test.jbg. On success it calls
	 * submitSign on the same thread; any failed step ends in F6.
	 */
	public void prepareSignImage() throws Exception {
		Bitmap grayBackground = BitmapUtils.toGrayscale(signCanvas
				.exportBitmap(true));
		byte[][] signMatrix = BitmapCompressor.toMatrix(grayBackground);
		// The grayscale bitmap is recycled once the matrix exists, since only the matrix is
		// written to disk.
		grayBackground.recycle();
		BitmapCompressor.saveAsBitmap(signMatrix, signBmpPath);
		Bitmap signBitmap=null;
		
		// If BitmapFactory cannot decode the file, sign.bmp is opened again through the app's file
		// stream, which is the same path under getFilesDir. A decode exception is only logged and
		// falls through to the F6 failure.
		try {
			signBitmap=BitmapFactory.decodeFile(signBmpPath);
			if(signBitmap==null){
				FileInputStream fis=openFileInput("sign.bmp");
				signBitmap=BitmapUtils.decodeStream(fis);
			}
		} catch (Exception e) {
			AppLog.warn("BitmapFactory.decode exception"+e);
		}

		if (signBitmap!=null) {
			MonoBitmapEncoder encoder = new MonoBitmapEncoder();
			if (encoder.encodeBitmap(signBitmap, signatureBmpPath)) {
				// bmp2jbg returning 0 is the only route to submitSign. Any other result falls
				// through to the failure message.
				if (JbigTools.bmp2jbg(signatureBmpPath, jbgPath) == 0) {
					signImageData = CommonUtils.readFile(jbgPath);
					submitSign();
					return;
				}
			}
		}
		MessageSender.sendMessage(resultHandler, -1, "F6");
	}

	/**
	 * Drops the handler reference before finishing, after a System.gc call.
	 */
	public void finish() {
		System.gc();
		resultHandler = null;
		super.finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// 200 is the request code used for BtSearchDralero in startSignFlow.
			if (requestCode == 200) {
				startSignFlow();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;
		case R.id.sign_sure:
			startSignFlow();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();
	}

	/**
	 * Volume keys are consumed and do nothing. Back leaves for the order list in saved-order
	 * modes, and for a new sale it asks for confirmation through showReversalDialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			result = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0
					|| signFlag == 1) {
				startActivity(new Intent(STSign.this, OrderScreen.class));
				finish();
			} else
				showReversalDialog();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog when the screen leaves the foreground, so it is not left
		// showing over another screen.
		CommonUtils.dismissProgress();
		super.onPause();
	}
}
