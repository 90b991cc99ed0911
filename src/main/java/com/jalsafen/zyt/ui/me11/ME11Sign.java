/*
 * An Android activity that captures a customer's handwritten signature for a card transaction and
 * uploads it as an ISO 8583 signature message. initViews reads signFlag from the intent. The
 * default 2 is a fresh signature, 1 re-signs a stored order on the canvas, and 0 resubmits the
 * field 55 and picture data saved earlier, with no drawing. For 1 and 2, confirmSign checks the
 * drawing and starts a worker thread for prepareSignData. That method turns the canvas into a JBIG
 * file and calls uploadSignature, which builds and sends the message and posts the outcome to
 * handler. handler then runs on the UI thread, deletes the temporary file and shows the result
 * dialog. The fields and the AppContext statics read by the worker are set on the UI thread before
 * the thread starts.
 */
package com.jalsafen.zyt.ui.me11;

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

import com.newland.controller.Listener.GetMACListener;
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
import com.jalsafen.zyt.device.ErrorCategory;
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

import java.io.File;

public class ME11Sign extends Activity implements View.OnClickListener, TextConverter {
	/**
	 * 签名控件
	 */
	private ElecSign signCanvas = null;

	/**
	 * JBIG file contents written by prepareSignData just before it calls uploadSignature; still
	 * null when signFlag is 0, which uploads stored hex instead.
	 */
	private byte[] signBytes;

	/**
	 * 签名文件存放目录
	 */
	private String baseDir;

	/**
	 * Bitmap written from the pixel matrix, then decoded again in prepareSignData.
	 */
	private String signBmpPath;

	/**
	 * JBIG output of bmp2jbg; cleanupSignData deletes it after every result that reaches handler.
	 */
	private String jbgPath;

	/**
	 * Monochrome re-encoding of the decoded bitmap, used as the input to bmp2jbg.
	 */
	private String signatureBmpPath;

	/**
	 * Suffix of the local keys "sign_f55_" and "sign_pic_"; taken from the intent, then replaced
	 * by order.orderNo when an order is passed.
	 */
	private String retrievalRefNo;

	private int signFlag = 2;// 0代表补签(读取本地保存的签名数据),1和2代表提交新签名

	private String field55;

	private Order order = null;

	private String lastMac = null;

	private String currentMac = null;

	/**
	 * Built on the UI thread with the activity, so results posted from worker threads through
	 * MessageSender run here. Each message closes the progress dialog. The codes are 1 for
	 * success, -1 for an error whose optional String obj is the detail, and -2 for a prompt to
	 * sign.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgressDialog();
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case -2: {
				CommonUtils.showToast(ME11Sign.this, getString(R.string.plz_sign));
				break;
			}
			case 1: // success
			{
				// The guard keeps the count of unsigned orders from going below zero.
				if(AppContext.unsignedOrderCount>0){
					AppContext.unsignedOrderCount--;
				}
				// Success removes the saved field 55 and picture. Failure keeps them, so a later
				// run with signFlag 0 can read them back under the same reference number.
				cleanupSignData(true);
				AppContext.signSucceeded = true;
				showResultDialog(getString(R.string.sign_success));
			}
				break;
			case -1: // error
			{
				cleanupSignData(false);
				// A bare -1, as sent at the end of prepareSignData, has no obj and yields an empty
				// detail.
				String errMsg = (msg.obj == null) ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, errMsg));
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 删除文件
	 */
	private void cleanupSignData(boolean flag) {
		// jbgPath is set in initViews, so this needs onCreate to have run. The file is removed in
		// both cases, but the stored keys only on success.
		File jbgFile = new File(jbgPath);
		if (jbgFile.exists()) {
			jbgFile.delete();
		}

		if (flag) {
			AppLog.debug("del sign-f55 data from local, key:sign_f55_" + retrievalRefNo);
			AppContext.removeValue(ME11Sign.this, "sign_f55_" + retrievalRefNo);

			AppLog.debug("del sign-pic data from local, key:sign_pic_" + retrievalRefNo);
			AppContext.removeValue(ME11Sign.this, "sign_pic_" + retrievalRefNo);
		}
	}

	/**
	 * 初始化界面及签名参数
	 */
	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		baseDir = getApplicationContext().getFilesDir() + "/";// 签字存放的路径
		signBmpPath = baseDir + "sign.bmp";
		jbgPath = baseDir + "test.jbg";
		signatureBmpPath = baseDir + "signature.bmp";

		Intent intent = getIntent();
		retrievalRefNo = intent.getStringExtra("retrievalReferenceNumber");

		signFlag = intent.getIntExtra("signFlag", 2);

		field55 = intent.getStringExtra("field55ForSign");
		if (TextUtils.isEmpty(field55)) {
			// An empty field55 extra falls back to AppContext.deviceTypeFlag; for signFlag 0 and 1
			// it is replaced again just below.
			field55 = AppContext.deviceTypeFlag;
		}

		// For stored orders the order overwrites the AppContext globals that uploadSignature
		// reads, such as the PAN, amount, batch and trace numbers. The "toSignOrderInfo" extra
		// must be present, or order.icData throws a NullPointerException.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) intent.getSerializableExtra("toSignOrderInfo");
			field55 = order.icData;
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.amountText = order.amount;
			AppContext.amount = CommonUtils.amountToFen(order.amount);
			retrievalRefNo = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Resubmission skips the canvas and uploads at once, on a worker thread, because
		// uploadSignature blocks on the network and on the MAC wait.
		if (signFlag == 0) {
			CommonUtils.showProgressDialog(this);
			new Thread() {
				@Override
				public void run() {
					uploadSignature();
				}
			}.start();
		} else {
			String src = null;
			// In this branch signFlag is 1 or 2. For 1, substring(5, 10) of an orderTime such as
			// "YYYY-MM-DD hh:mm" gives "MM-DD", which becomes "MMDD" and is prefixed to orderNo.
			if (signFlag == 0 || signFlag == 1) {
				src = order.orderTime.substring(5, 10).replace("-", "") + order.orderNo;
			} else {
				src = intent.getStringExtra("uniqueSrc");
			}

			// src must hold at least 16 hex digits, or the copies throw. Only bytes 0 to 3 and 4
			// to 7 are passed to xorBytesLen, so for signFlag 1 the hint depends on MMDD and the
			// first 12 digits of orderNo.
			byte[] temp = IsoUtils.hexToBytes(src);
			byte[] x1 = new byte[4];
			byte[] x2 = new byte[4];
			System.arraycopy(temp, 0, x1, 0, 4);
			System.arraycopy(temp, 4, x2, 0, 4);
			byte[] x3 = IsoUtils.xorBytesLen(x1, x2, 4);
			/**
			 * 根据唯一传入参数生成签名提示码
			 */
			String hintText = IsoUtils.bytesToHex(x3);
			signCanvas.setHintText(hintText);
		}

	}

	/**
	 * Non-cancelable. Next with orders still unsigned only shows a toast and leaves the user on
	 * this screen; otherwise it opens ConsumeScreen. Refresh opens OrderScreen.
	 */
	private void showResultDialog(String msg) {
		CommonUtils.dismissProgressDialog();
		signCanvas.setEnabled(true);
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
		TextView tv = (TextView) view.findViewById(R.id.dialog_content_tv);
		tv.setText(msg);

		new AlertDialog.Builder(this).setCustomTitle(view).setCancelable(false).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (AppContext.unsignedOrderCount > 0) {
					CommonUtils.showToast(ME11Sign.this, "有未签名订单,请补签");
				} else {
					startActivity(new Intent(ME11Sign.this, ConsumeScreen.class));
					ME11Sign.this.finish();
				}
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(ME11Sign.this, OrderScreen.class));
				ME11Sign.this.finish();
			}
		}).create().show();
	}

	/**
	 * Reached only through Back during a fresh signature. OK leaves for the order list; resume
	 * only closes the dialog and keeps the drawing.
	 */
	private void showReversalDialog() {
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
		TextView tv = (TextView) view.findViewById(R.id.dialog_content_tv);
		tv.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(ME11Sign.this, OrderScreen.class));
				ME11Sign.this.finish();
			}
		}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/***
	 * 确认签名
	 */
	private void confirmSign() {
		// The checks run in order: something drawn, the hint text touched, at least 6 strokes,
		// network available, device connected. Only when all pass does the upload thread start;
		// for example, 5 strokes are rejected and 6 pass.
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
		} else {
			if (!signCanvas.isTextTouched()) {
				CommonUtils.showToast(this, getString(R.string.resign_tips));
			} else {
				if (signCanvas.getStrokeCount() < 6) {
					CommonUtils.showToast(this, getString(R.string.stroke_limit));
				} else {
					if (CommonUtils.isNetworkAvailable((Context) ME11Sign.this)) {
						if (AppContext.deviceConnected) {
							CommonUtils.showProgressDialog(this);
							new Thread() {
								@Override
								public void run() {
									try {
										prepareSignData();
									} catch (Exception ex) {
										// Any exception thrown by prepareSignData or
										// uploadSignature ends here with detail N19.
										CommonUtils.showToast(ME11Sign.this, getString(R.string.sign_failed, ":N19"));
									}
								}
							}.start();
						} else {
							CommonUtils.showToast(this, getString(R.string.device_out));
						}
					} else {
						CommonUtils.promptNetworkSettings(this);
					}
				}
			}
		}
	}

	/** 上传签名 */
	private void uploadSignature() {
		try {
			Iso8583Message message = new Iso8583Message();
			UnionPayBean unionPayBean = new UnionPayBean();

			// 发送 签名数据
			message.setIsoData(TransType.SIGNATURE);

			unionPayBean.setPan(AppContext.deviceSerialFlag);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(retrievalRefNo);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());

			// Fresh signatures save field 55 and the picture locally before sending, so a failed
			// upload can be retried later with signFlag 0.
			if (signFlag == 2) {
				// Field 55 is set only when the reader link is IC_CARD. An IC order, or no order,
				// with an empty value sends "4F00"; a non-IC order sends an empty string.
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {// 是否为IC卡
					if (order == null || "Y".equals(order.isIC)) {
						if (TextUtils.isEmpty(field55)) {
							field55 = "4F00";
						}
					} else {
						field55 = "";
					}
					AppLog.debug("save sign-f55 data to local, key:sign_f55_" + retrievalRefNo);
					AppContext.saveValue(ME11Sign.this, "sign_f55_" + retrievalRefNo, field55);
					AppLog.debug("save sign-f55 data to local, value:" + field55);
					unionPayBean.setICSystemRelated(field55);
				}

				AppLog.debug("save sign-pic data to local, key:sign_pic_" + retrievalRefNo);
				String s62 = IsoUtils.bytesToHex(signBytes);
				AppLog.debug("debug- sign size:" + s62.length());
				// 3000 hex characters are 1500 bytes of JBIG data. Larger signatures are rejected
				// before the picture is saved and before any network call; in this branch field 55
				// has already been stored.
				if (s62.length() > 3000) {
					MessageSender.send(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}

				AppContext.saveValue(ME11Sign.this, "sign_pic_" + retrievalRefNo, s62);

				AppLog.debug("save sign-pic data to local, value:" + s62);
				unionPayBean.setSwitchingData(s62);

			} else if (signFlag == 1) {
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				String s62 = IsoUtils.bytesToHex(signBytes);
				if (s62.length() > 3000) {
					MessageSender.send(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(ME11Sign.this, "sign_f55_" + retrievalRefNo, field55);
				unionPayBean.setICSystemRelated(field55);
				AppContext.saveValue(ME11Sign.this, "sign_pic_" + retrievalRefNo, s62);
				AppLog.debug("save sign-pic data to local, key:sign_pic_" + retrievalRefNo);
				AppLog.debug("save sign-pic data to local, value:" + s62);
				unionPayBean.setSwitchingData(s62);
			} else if (signFlag == 0) {
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}

				AppLog.debug("read sign-f55 data from local, key:sign_f55_" + retrievalRefNo);

				// The value saved by an earlier signFlag 1 or 2 upload replaces field55, and the
				// picture below is read the same way.
				field55 = AppContext.readValue(this, "sign_f55_" + retrievalRefNo);

				AppLog.debug("read sign-f55 data from local, value:" + field55);

				unionPayBean.setICSystemRelated(field55);

				AppLog.debug("read sign-pic data from local, key:sign_pic_" + retrievalRefNo);
				String tmp = AppContext.readValue(this, "sign_pic_" + retrievalRefNo);
				AppLog.debug("read sign-pic data from local, value:" + tmp);
				unionPayBean.setSwitchingData(tmp);

			}

			unionPayBean.setMsgTypeCode("22");

			message.setUnionPay(unionPayBean);

			// Passing this activity as the TextConverter means convert may block here for up to
			// about 20 s while it waits for the reader's MAC.
			byte[] b8583 = MessageBuilder.buildMessage(message, this);

			RequestSignPicBean reqBean = new RequestSignPicBean();
			reqBean.field5 = AppContext.getPhoneMac();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			// Stored orders send the fixed value "3000"; fresh signatures send the elapsed time of
			// the purchase.
			if (signFlag == 0 || signFlag == 1) {
				reqBean.setData(b8583, "3000");
			} else {
				reqBean.setData(b8583, String.valueOf(AppContext.transElapsedTime));
			}
			AppLog.debug("current-purchase-time:" + AppContext.transElapsedTime);

			ResponseSignPicBean result = new SignPicHandler().send(reqBean);

			// The outer code comes from SignPicHandler and the inner one from the parsed 8583
			// reply. Outer and inner "00" mean success. An inner "55" gives "D66#55". An outer
			// "01" or "02" is reported as a phone MAC error, and any other outer code gives "D67#"
			// plus the code.
			if ("00".equals(result.responseCode)) {
				UnionPayBean temp = Iso8583Parser.parse(result.msg8583, this);

				if ("00".equals(temp.getResponseCode())) {
					MessageSender.send(handler, 1);
				} else {
					MessageSender.send(handler, -1, "D66#" + temp.getResponseCode());
				}
			} else if ("01".equals(result.responseCode) || "02".equals(result.responseCode)) {
				MessageSender.send(handler, -1, getString(R.string.error_phone_mac));

			} else {
				MessageSender.send(handler, -1, "D67#" + result.responseCode);
			}

		} catch (ItemIndexException exx) {
			// Index 1 is reported as a phone MAC error and any other index as a message MAC error.
			// Network failures and other exceptions follow below, the latter logged and reported
			// as D68.
			if (1 == exx.index) {
				MessageSender.send(handler, -1, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(handler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException ex) {
			MessageSender.send(handler, -1, getString(R.string.error_net));
		} catch (Exception ex) {
			AppLog.error("fatal err:", ex);
			MessageSender.send(handler, -1, "D68");
		}
	}

	@Override
	public String convert(String content) {// 生成mac调用转换器
		// Both are cleared, so any non-null MAC stored after this point ends the wait.
		currentMac = null;
		lastMac = null;
		AppContext.newlandAdController.adGetMAC(content, new GetMACListener() {
			@Override
			public void result(String mac, int resultCode) {
				if (resultCode == 0) {
					currentMac = mac;
					AppLog.debug("get mac:" + currentMac);
				} else {
					AppLog.debug("计算mac失败:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
					// On failure the error reaches handler at once, but polling continues until
					// the timeout and then returns null.
					MessageSender.send(handler, -1, AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
				}
			}
		});

		// 等待异步回调返回新的mac,被中断的等待不计次数
		int i = 0;
		// Up to 101 polls of 200 ms, about 20 s. A MAC for this call ends the wait. If none comes,
		// null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200L);
				AppLog.debug("sleep oldMac" + currentMac + ",mac:" + lastMac);
				if ((null != currentMac) && (!currentMac.equals(lastMac))) {
					lastMac = currentMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue;
			}

		}
		AppLog.debug("generate mac: " + lastMac);
		return lastMac;
	}

	/**
	 * 准备签名数据
	 */
	public void prepareSignData() throws Exception {

		// The export goes through prepareBitmap, a pixel matrix and a BMP file. The source bitmap
		// is recycled once the matrix holds its pixels.
		Bitmap bitmap = BitmapUtils.prepareBitmap(signCanvas.exportBitmap(true));
		byte[][] matrix = BitmapCompressor.toMatrix(bitmap);
		bitmap.recycle();
		BitmapCompressor.saveAsBitmap(matrix, signBmpPath);

		Bitmap signBitmap = null;
		try {
			signBitmap = BitmapFactory.decodeFile(signBmpPath);
			if (null == signBitmap) {
				// openFileInput resolves "sign.bmp" inside getFilesDir(), the same file as
				// signBmpPath.
				signBitmap = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
			}
		} catch (Exception ex) {
			AppLog.error("BitmapFactory.decode exception" + ex);
		}

		if (null != signBitmap) {
			boolean writeToFile = new MonoBitmapEncoder().encodeBitmap(signBitmap, signatureBmpPath);
			if (writeToFile) {
				// A result of 0 is treated as success; only then are the JBIG bytes read and
				// uploaded.
				int result = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
				if (result == 0) {
					signBytes = CommonUtils.readFile(jbgPath);
					uploadSignature();
					return;
				}
			}
		}
		// Reached when decoding fails, monochrome encoding returns false, or bmp2jbg returns a
		// nonzero code; handler then shows a failure with an empty detail.
		MessageSender.send(handler, -1);

	}

	@Override
	public void finish() {
		System.gc();
		// After this, any MessageSender.send from a worker that is still running receives a null
		// handler.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of RESULT_OK for request code 200 re-runs the whole confirmation check.
		if ((resultCode == RESULT_OK) && (requestCode == 200)) {
			confirmSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 点击事件的事件处理 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear: {
			// The stroke count is reset together with the drawing, so the 6-stroke minimum counts
			// only the new strokes.
			signCanvas.setStrokeCount(0);
			signCanvas.clear();// 清除签字信息并重画
			break;
		}
		case R.id.sign_sure: {
			confirmSign();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys are consumed and do nothing. Back returns stored orders to the order list,
		// but during a fresh signature it asks through the reversal dialog. Other keys get the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((signFlag == 0) || (signFlag == 1)) {
				startActivity(new Intent(this, OrderScreen.class));
				this.finish();
			} else {
				showReversalDialog();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		// Only the progress dialog is closed; a running upload thread keeps going.
		CommonUtils.dismissProgressDialog();
		super.onPause();
	}

}
