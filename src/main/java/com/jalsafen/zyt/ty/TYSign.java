/*
 * Collects a handwritten signature for a card transaction, turns it into a JBIG image and sends it
 * to a server as an ISO 8583 signature message. The "signFlag" intent extra picks the mode: 2 for
 * a new transaction, 1 to re-sign a stored order, 0 to resend a signature already saved in
 * preferences without drawing. The confirm button leads through startSign to prepareSignData on a
 * worker thread, which fills signData and calls sendSignData; mode 0 calls sendSignData directly
 * from initViews. The activity is passed as the TextConverter to the message builder and parser,
 * and its convert asks the card device for a MAC while blocking the worker thread. Outcomes go to
 * resultHandler, which updates shared AppContext state, clears stored entries on success and shows
 * a dialog.
 */
package com.jalsafen.zyt.ty;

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
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.BitmapCompressor;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.MonoBitmapEncoder;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class TYSign extends Activity implements View.OnClickListener, TextConverter {
	private ElecSign signCanvas = null;
	private String filesDirPath;
	private String signBmpPath;
	private String jbgPath;
	private String signatureBmpPath;
	private int signFlag = 2; // signFlag 0-庫存訂單,發送已存簽名,1-庫存訂單,重新簽名,2-新交易簽名
	/**
	 * Bytes of the JBIG file read in prepareSignData; sendSignData hex-encodes them and rejects
	 * more than 3000 hex characters, so at most 1500 bytes can be sent.
	 */
	private byte[] signData;
	/**
	 * Field 55 data. It starts from the intent extra, falls back to AppContext.deviceTypeFlag, and
	 * for stored orders is replaced by order.icData.
	 */
	private String field55Data;
	private String retrievalReferenceNo;
	private Order order = null;
	/**
	 * Last MAC returned by convert; a device result is accepted only when it differs from this
	 * value.
	 */
	private String lastMacValue = null;
	/**
	 * Written by the device callback and read by the polling loop in convert, on different
	 * threads.
	 */
	private String macResult = null;
	/**
	 * Created on the UI thread with the field initializer, so its messages run there. What 1 means
	 * success, -1 failure with optional text in obj, and -2 a prompt to sign again.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgress();
			AppContext.firstRunFlag = true;

			switch (msg.what) {
			case 1:
				// Guarded so the shared unsigned-order count never drops below zero.
				if (AppContext.unsignedOrderCount > 0) {
					AppContext.unsignedOrderCount--;
				}
				cleanUp(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			case -1:
				cleanUp(false);
				// A null obj gives an empty detail in the failure text.
				String mark = null == msg.obj ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, mark));
				break;
			case -2:
				CommonUtils.showToast(TYSign.this, getString(R.string.plz_sign));
				break;
			}
		}
	};

	/**
	 * Always deletes the temporary JBIG file. On success it also drops the stored field 55 and
	 * signature entries keyed by the reference number, so a later mode-0 resend finds nothing; on
	 * failure they are kept so the order can be sent again.
	 */
	private void cleanUp(boolean removePref) {
		File tmpFile = new File(jbgPath);
		if (tmpFile.exists()) {
			tmpFile.delete();
		}

		if (removePref) {
			AppContext.removePreference(this, "sign_f55_" + retrievalReferenceNo);
			AppContext.removePreference(this, "sign_pic_" + retrievalReferenceNo);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);

		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.displayAmount); // 交易金額
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);

		// All three work files live in the app's private files directory: sign.bmp is the first
		// bitmap, signature.bmp the encoded mono bitmap, and test.jbg the JBIG output that cleanUp
		// removes.
		filesDirPath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDirPath + "sign.bmp";
		jbgPath = filesDirPath + "test.jbg";
		signatureBmpPath = filesDirPath + "signature.bmp";

		Intent intent = getIntent();
		retrievalReferenceNo = intent
				.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55Data = intent.getStringExtra("field55ForSign");
		if (TextUtils.isEmpty(field55Data)) {
			field55Data = AppContext.deviceTypeFlag;
		}

		// For stored orders the order object overrides the intent values and the shared AppContext
		// transaction fields, so sendSignData reads the order's card, amount, batch and trace. The
		// toSignOrderInfo extra must be present in these modes.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) intent.getSerializableExtra("toSignOrderInfo");
			field55Data = order.icData;
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.displayAmount = order.amount;
			AppContext.transAmount = CommonUtils.formatAmount(order.amount);
			retrievalReferenceNo = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Mode 0 has nothing to draw and sends at once; the network call runs on a background
		// thread so it stays off the UI thread.
		if (signFlag == 0) {
			CommonUtils.showProgress(this);
			new Thread() {
				public void run() {
					sendSignData();
				};
			}.start();
		} else {
			// Hint source: a new transaction uses the uniqueSrc extra; a stored order uses
			// characters 5 to 9 of orderTime with dashes removed, followed by orderNo. The hex
			// must decode to at least 8 bytes (16 hex characters), because bytes 0–3 and 4–7 are
			// copied out and passed to xorBytesLen.
			String currentUniqueNo = signFlag != 0 && signFlag != 1 ? getIntent()
					.getStringExtra("uniqueSrc") : order.orderTime.substring(5,
					10).replace("-", "") + order.orderNo;
			byte[] uniqueSrcHex = IsoUtils.hexToBytes(currentUniqueNo);
			byte[] uniqueSrcHex1 = new byte[4];
			byte[] uniqueSrcHex2 = new byte[4];
			System.arraycopy(uniqueSrcHex, 0, uniqueSrcHex1, 0, 4);
			System.arraycopy(uniqueSrcHex, 4, uniqueSrcHex2, 0, 4);
			String uniqueSrcDesc = IsoUtils.bytesToHex(IsoUtils
					.xorBytesLen(uniqueSrcHex1, uniqueSrcHex2, 4));
			signCanvas.setHintText(uniqueSrcDesc);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. "Next" opens ConsumeScreen
	 * only when no unsigned orders remain and otherwise stays here with a toast; the other button
	 * opens OrderScreen.
	 */
	private void showResultDialog(String message) {
		CommonUtils.dismissProgress();
		// Re-enables the canvas so the user can sign again after a failure.
		signCanvas.setEnabled(true);
		LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflate.inflate(R.layout.dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv))
				.setText(message);
		new AlertDialog.Builder(TYSign.this)
				.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (AppContext.unsignedOrderCount <= 0) {
									startActivity(new Intent(TYSign.this,
											ConsumeScreen.class));
									finish();
								} else {
									CommonUtils
											.showToast(TYSign.this, "有未签名订单,请补签");
								}
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(TYSign.this,
										OrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * Back during a new transaction: confirming leaves for OrderScreen without sending anything,
	 * and the other button only dismisses so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflate.inflate(R.layout.dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(dialogView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(TYSign.this, OrderScreen.class));
						finish();
					}
				})
				.setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 200 is the Bluetooth search that startSign opens when the device is not
		// connected; on success startSign runs again, so every check is repeated.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 200) {
			startSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: something drawn, the hint text touched, at least 6 strokes (5 is
	 * rejected), network available, and device connected. Only then does the work start.
	 */
	private void startSign() {
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
		} else if (!signCanvas.isTextTouched()) {
			CommonUtils.showToast(this, getString(R.string.resign_tips));
		} else if (signCanvas.getStrokeCount() < 6) {
			CommonUtils.showToast(this, getString(R.string.stroke_limit));
		} else {
			if (CommonUtils.isNetworkAvailable(this)) {
				if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
					// 生成位圖並保存
					CommonUtils.showProgress(this);
					// Bitmap encoding, the native JBIG call and the network send all run here. Any
					// exception thrown by prepareSignData posts -2, which the handler shows as a
					// toast asking to sign.
					new Thread() {
						@Override
						public void run() {
							try {
								prepareSignData();
							} catch (Exception e) {
								MessageSender
										.sendMessage(resultHandler, -2,
												getString(R.string.sign_failed,
														"F6"));
							}
						}
					}.start();
				} else {
					// 200 is passed both as an extra and as the request code so onActivityResult
					// can match the result.
					Intent intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE",
							200);
					startActivityForResult(intent,
							200);
				}
			} else {
				CommonUtils.showNetworkUnavailable(this);
			}
		}
	}

	/**
	 * Builds a UnionPayBean from shared AppContext fields plus mode-specific field 55 and
	 * signature data, wraps the ISO 8583 bytes in a RequestSignPicBean with the stored keys and
	 * codes, sends it synchronously and maps the result to a handler message. Each exception is
	 * caught here and turned into a failure message.
	 */
	private void sendSignData() {
		try {
			Iso8583Message iso8583Message = new Iso8583Message();
			final UnionPayBean bean = new UnionPayBean();
			iso8583Message.setIsoData(TransType.SIGNATURE);
			bean.setPan(AppContext.deviceSerialFlag);
			bean.setAmount(AppContext.transAmount);
			bean.setRetrievalReferenceNumber(retrievalReferenceNo);
			bean.setBatchNo(AppContext.batchNo);
			bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getSecurityCode());
			if (signFlag == 2) { // 新交易
				// For IC transactions the raw field55Data is saved before the default is
				// substituted, so the stored value may be empty.
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) { // IC卡交易
					AppContext.savePreference(this, "sign_f55_" + retrievalReferenceNo,
							field55Data);
					if (TextUtils.isEmpty(field55Data)) {
						field55Data = "4F00";
					}
					bean.setICSystemRelated(field55Data);
				}
				// 1. 保存電子簽名字串報文
				String signStr = IsoUtils.bytesToHex(signData);
				// 3000 hex characters equals 1500 bytes. Oversized data fails before anything is
				// saved.
				if (signStr.length() > 3000) {
					MessageSender.sendMessage(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				// Saved so a later mode-0 call can resend this signature without redrawing.
				AppContext.savePreference(this, "sign_pic_" + retrievalReferenceNo, signStr);
				// 2. 設置簽名數據
				bean.setSwitchingData(signStr);
			} else if (signFlag == 1) { // 庫存訂單,重新簽名
				String signStr = IsoUtils.bytesToHex(signData);
				if (signStr.length() > 3000) {
					MessageSender.sendMessage(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				if ("Y".equals(order.isIC)) { // IC卡交易
					if (TextUtils.isEmpty(field55Data)) {
						field55Data = "4F00";
					}
				} else { // 非IC卡交易
					// Non-IC orders send an empty field 55.
					field55Data = "";
				}
				bean.setICSystemRelated(field55Data);
				AppContext.savePreference(this, "sign_pic_" + retrievalReferenceNo, signStr);
				bean.setSwitchingData(signStr);
			} else if (signFlag == 0) { // 庫存訂單,發送已存簽名
				// Mode 0 reads both values back from preferences saved by an earlier mode 2 or 1
				// run.
				field55Data = AppContext.getPreferenceString(this, "sign_f55_"
						+ retrievalReferenceNo);
				if ("Y".equals(order.isIC)) { // IC卡交易
					if (TextUtils.isEmpty(field55Data)) {
						field55Data = "4F00";
					}
				} else { // 非IC卡交易
					field55Data = "";
				}
				bean.setICSystemRelated(field55Data);
				bean.setSwitchingData(AppContext.getPreferenceString(this,
						"sign_pic_" + retrievalReferenceNo));
			}
			bean.setMsgTypeCode("22");
			iso8583Message.setUnionPay(bean);
			byte[] contentBuff = MessageBuilder.buildMessage(iso8583Message,
					this);
			final RequestSignPicBean reqBean = new RequestSignPicBean();
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			// Stored orders pass the fixed "3000" as the second argument; new transactions pass
			// AppContext.timeU.
			if (signFlag == 0 || signFlag == 1) {
				reqBean.setData(contentBuff, "3000");
			} else {
				reqBean.setData(contentBuff, String.valueOf(AppContext.timeU));
			}
			SignPicHandler signPicHandler = new SignPicHandler();
			ResponseSignPicBean responseBean = signPicHandler.send(reqBean);
			AppLog.debug("debug- send" + responseBean.responseCode + responseBean.toString());
			// Success needs two checks: the transport responseCode "00", then the response code
			// inside the parsed ISO 8583 reply. A host refusal reports E68 with that code, "01" or
			// "02" the phone MAC error, and any other transport code E69.
			if ("00".equals(responseBean.responseCode)) { // 成功
				UnionPayBean unionPayBean = Iso8583Parser.parse(
						responseBean.msg8583, this);
				AppLog.debug("debug- send2" + unionPayBean.additionalResponseData);
				if ("00"
						.equals(unionPayBean.getResponseCode())) {
					MessageSender
							.sendMessage(resultHandler, 1);
				} else {
					MessageSender.sendMessage(resultHandler,
							-1, "E68#"
									+ unionPayBean.getResponseCode());
				}
			} else if ("01"
					.equals(responseBean.responseCode)
					|| "02"
							.equals(responseBean.responseCode)) {
				MessageSender
						.sendMessage(resultHandler, -1,
								getString(R.string.error_phone_mac));
			} else {
				MessageSender
						.sendMessage(resultHandler, -1, "E69#"
								+ responseBean.responseCode);
			}
		} catch (ItemIndexException e) {
			// Index 1 maps to the phone MAC error; any other index maps to the ISO 8583 MAC error.
			if (1 == e.index) {
				MessageSender
						.sendMessage(resultHandler, -1,
								getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(resultHandler,
						-1, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(resultHandler, -1,
					getString(R.string.error_net));
		} catch (Exception e) {
			MessageSender.sendMessage(resultHandler, -1, "E70");
		}
	}

	@Override
	protected void onPause() {
		CommonUtils.dismissProgress();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		resultHandler = null;
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// The stroke count is reset together with the canvas, so the 6-stroke check starts
			// again from zero.
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;
		case R.id.sign_sure:
			startSign();
			break;
		}
	}

	/**
	 * Appends 16 zero hex characters (8 zero bytes) to the hex message, asks the device for a MAC,
	 * then polls every 200 ms. The blocking wait means it must not run on the UI thread.
	 */
	@Override
	public String convert(String message) {
		byte[] signMessage = CommonUtils.hexStringToBytes(message+"0000000000000000");
		AppContext.lfApi.TYMposCalculateMac(signMessage,
				new CalcMacListener() {
					@Override
					public void onCalcMacSucc(byte[] macValue) {
						try {
							macResult = new String(macValue, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						MessageSender.sendMessage(resultHandler, -1, "E66#" + errorCode);
					}
				});
		// 等待設備返回新的MAC值
		int waitTime = 0;
		while (waitTime <= 100) {
			try {
				Thread.sleep(200);
				// Only a non-null result that differs from the previous MAC ends the wait.
				if (null != macResult && !macResult.equals(lastMacValue)) {
					lastMacValue = macResult;
					break;
				}
				waitTime++;
			} catch (InterruptedException e) {
			}
		}

		// waitTime passes 100 only when all 101 polls (about 20.2 seconds) ran without a break;
		// null is then returned.
		return waitTime > 100 ? null : lastMacValue;
	}

	/**
	 * Pipeline: export the canvas as grayscale, convert it to a matrix, save sign.bmp, decode it
	 * back, mono-encode it to signature.bmp, convert it to JBIG, read the bytes and send. Each
	 * failing stage throws to the caller in startSign.
	 */
	public void prepareSignData() throws Exception {
		Bitmap bitmap = BitmapUtils.toGrayscale(signCanvas.exportBitmap(true));
		byte[][] matrix = BitmapCompressor.toMatrix(bitmap);
		// The source bitmap is recycled once the matrix exists, because only the matrix is used
		// afterwards.
		bitmap.recycle();
		BitmapCompressor.saveAsBitmap(matrix, signBmpPath);
		Bitmap tempBmp = null;
		try {
			tempBmp = BitmapFactory.decodeFile(signBmpPath);
			if (null == tempBmp) {
				// Fallback decode through an app file stream when decodeFile returns null.
				tempBmp = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
		}
		if (null != tempBmp) {
			// 1. 对签名位图处理
			MonoBitmapEncoder e = new MonoBitmapEncoder();
			// If encoding or JBIG conversion fails, this throws so the caller posts a failure
			// message to the handler.
			if (!e.encodeBitmap(tempBmp, signatureBmpPath)) {
				throw new Exception("Bitmap encoding failed");
			}
			// 2. 转jbg
			int t = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
			// Any nonzero return code from the native converter counts as failure.
			if (t != 0) {
				throw new Exception("JBIG conversion failed: " + t);
			}
			// 3. 生成签名报文
			signData = CommonUtils.readFile(jbgPath);
			sendSignData();
		} else {
			throw new Exception("Bitmap decoding failed");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed with no action. Back in stored-order modes returns to
		// OrderScreen; for a new transaction it only shows the reversal dialog, so back never
		// leaves directly.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK: // 返回键
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
