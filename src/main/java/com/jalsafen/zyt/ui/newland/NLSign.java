/*
 * Captures a handwritten signature, converts it to a JBIG image, and sends it inside an ISO 8583
 * signature message through SignPicHandler, then reports the outcome in a dialog. The intent's
 * signFlag chooses the mode: 2 signs the current purchase, 1 signs a stored order, and 0 resends
 * stored data for an order without drawing. Field 55 and the image hex are kept in preferences
 * keyed by reference number until a send succeeds. The activity passes itself as the TextConverter
 * to MessageBuilder and Iso8583Parser, and its convert blocks the worker thread until the
 * Bluetooth controller returns a MAC. Worker threads report back only by posting codes to handler.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.Iso8583Message;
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
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.io.FileInputStream;

/**
 * 电子签名
 */
public class NLSign extends Activity implements View.OnClickListener, TextConverter {
	/**
	 * 手写区域
	 */
	private ElecSign elecSign = null;
	/**
	 * 文件存储路径
	 */
	private String filesDirPath;
	/**
	 * bmp签名路径
	 */
	private String signBmpPath;
	/**
	 * jbg签名路径
	 */
	private String signJbgPath;
	/**
	 * jbg签名字节
	 */
	private byte[] signData;
	/**
	 * 签名结果路径
	 */
	private String signatureBmpPath;
	/**
	 * Suffix of the "sign_f55_" and "sign_pic_" preference keys. It comes from the intent, and
	 * order.orderNo replaces it when signFlag is 0 or 1.
	 */
	private String retrievalReferenceNumber;
	/**
	 * 0 resends stored data for an order, 1 signs a stored order, and 2 (the default when the
	 * extra is absent) signs the current transaction.
	 */
	private int signFlag = 2;
	/**
	 * Set only when signFlag is 0 or 1; otherwise it stays null.
	 */
	private Order order = null;
	/**
	 * The MAC listener writes pendingMac and convert's polling loop copies it here; convert clears
	 * both before each request.
	 */
	private String lastMac = null;
	private String pendingMac = null;

	/**
	 * Created during construction, so it is bound to the main thread's looper and may touch views.
	 * Code -2 shows the plz_sign text and never reads obj, -1 shows sign_failed with the text in
	 * obj, and 1 shows success; any other code only hides the loading dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			AppContext.firstRunFlag = true;
			String obj;
			switch (msg.what) {
			case -2:
				CommonUtils.showMessage(NLSign.this,
						getString(R.string.plz_sign));
				break;
			case -1:
				// A failure deletes only the JBIG file. The stored sign_f55/sign_pic entries stay,
				// so a later signFlag 0 pass can read them back and resend.
				clearSignFiles(false);
				obj = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, obj));
				break;
			case 1:
				// Only after the server accepts the signature are the stored preference entries
				// dropped, along with the JBIG file.
				clearSignFiles(true);
				AppContext.flagAv = true;
				showResultDialog(getString(R.string.sign_success));
				break;
			}
		}
	};

	/**
	 * Deletes test.jbg if it exists. When deletePicSign is true, it also removes both preference
	 * entries for the current reference number.
	 */
	private void clearSignFiles(boolean deletePicSign) {
		File file = new File(signJbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (deletePicSign) {
			AppLog.info("del sign-f55 data from local, key:sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.removePreference(NLSign.this, "sign_f55_"
					+ retrievalReferenceNumber);
			AppLog.info("del sign-pic data from local, key:sign_pic_"
					+ retrievalReferenceNumber);
			AppContext.removePreference(NLSign.this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.stateJ);
		AlwaysMarqueeTextView customerName = (AlwaysMarqueeTextView) this
				.findViewById(R.id.customer_name_090);
		customerName.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(NLSign.this);
		findViewById(R.id.sign_sure).setOnClickListener(NLSign.this);

		this.elecSign = (ElecSign) this.findViewById(R.id.es_canvas_02);
		// The app-private files directory with a trailing slash; all three sign files live in it.
		this.filesDirPath = getApplicationContext().getFilesDir() + "/";
		this.signBmpPath = this.filesDirPath + "sign.bmp";
		this.signJbgPath = this.filesDirPath + "test.jbg";
		this.signatureBmpPath = this.filesDirPath + "signature.bmp";

		Intent sourceIntent = getIntent();
		this.retrievalReferenceNumber = sourceIntent
				.getStringExtra("retrievalReferenceNumber");
		signFlag = sourceIntent.getIntExtra("signFlag", 2);
		icSystemData = sourceIntent.getStringExtra("field55ForSign");
		// Stored orders copy their card number, amount, batch and trace numbers into the
		// AppContext fields that sendSignRequest reads. The amount is also kept in cents in
		// stateI.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) sourceIntent.getSerializableExtra("toSignOrderInfo");
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.stateJ = order.amount;
			AppContext.stateI = CommonUtils.amountToCents(order.amount);
			this.retrievalReferenceNumber = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Resend mode has nothing to draw, so the request starts at once on a worker thread behind
		// a loading dialog.
		if (signFlag == 0) {
			CommonUtils.showLoading(this);
			new Thread() {
				public void run() {
					sendSignRequest();
				};
			}.start();
		} else {
			byte[] uniqueSrcBuf = null;
			// signFlag is never 0 in this branch, so the order case applies only to 1.
			// substring(5, 10) of a "yyyy-MM-dd..." time gives "MM-dd", and dropping the dash
			// leaves four digits, which are followed by orderNo. The hex must decode to at least 8
			// bytes, so orderNo needs at least 12 hex digits.
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrcBuf = IsoUtils.hexToBytes(order.orderTime.substring(
						5, 10).replace("-", "")
						+ order.orderNo);
			} else {
				String uniqueSrcFromIntent = getIntent()
						.getStringExtra("uniqueSrc");
				uniqueSrcBuf = IsoUtils.hexToBytes(uniqueSrcFromIntent);
			}

			// 前4字节异或后4字节
			byte[] first4Buf = new byte[4];
			byte[] last4Buf = new byte[4];
			System.arraycopy(uniqueSrcBuf, 0, first4Buf, 0, 4);
			System.arraycopy(uniqueSrcBuf, 4, last4Buf, 0, 4);
			// 获取签名域显示内容
			byte[] xorFirstLastBuf = IsoUtils.xorBytesLen(first4Buf, last4Buf,
					4);

			String text = IsoUtils.bytesToHex(xorFirstLastBuf);
			elecSign.setHintText(text);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick the next screen: positive opens
	 * ConsumeScreen, negative opens OrderScreen, and both finish this activity.
	 */
	private void showResultDialog(String msg) {
		CommonUtils.dismissLoading();
		elecSign.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);

		TextView contentView = (TextView) layout
				.findViewById(R.id.dialog_content_tv);
		contentView.setText(msg);

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(NLSign.this, ConsumeScreen.class));
				finish();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(NLSign.this, OrderScreen.class));
				finish();
			}
		};
		new AlertDialog.Builder(this).setCustomTitle(layout).setCancelable(false)
				.setPositiveButton(R.string.consume_next, okListener)
				.setNegativeButton(R.string.refresh_order_list, cancelListener)
				.create().show();
	}

	/**
	 * Reached only through the back key in mode 2. OK leaves for OrderScreen without sending
	 * anything, and the other button closes the dialog so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView contentView = (TextView) layout
				.findViewById(R.id.dialog_content_tv);
		contentView.setText(R.string.reversale_tips);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(NLSign.this, OrderScreen.class));
				finish();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		new AlertDialog.Builder(this).setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok, okListener)
				.setNegativeButton(R.string.resume_sign, cancelListener)
				.create().show();
	}

	/**
	 * Checks run in order: something is drawn, the hint text was touched, there are at least 6
	 * strokes (5 is rejected), and the device is ready. ME30 signs in this process on a worker
	 * thread. Other models first open BtSearchNewLand with request code 200, and onActivityResult
	 * calls this method again on RESULT_OK.
	 */
	private void startSign() {
		ElecSign esCanvas = elecSign;

		if (!esCanvas.hasDrawn()) {
			CommonUtils.showMessage(NLSign.this, getString(R.string.sign_tips));
		} else if (!esCanvas.isTextTouched()) {
			CommonUtils.showMessage(NLSign.this, getString(R.string.resign_tips));
		} else if (esCanvas.getStrokeCount() < 6) {
			CommonUtils.showMessage(NLSign.this, getString(R.string.stroke_limit));
		} else if (CommonUtils.checkDeviceReady(this)) {
			// ME30：直接显示loading，开启线程进行签名
			if (CommonUtils.isDeviceModel(DeviceModel.ME30)) {
				CommonUtils.showLoading(this);
				new Thread() {
					public void run() {
						try {
							createSignImage();
						} catch (Exception e) {
							// Any exception in image creation or sending is reported as code -2,
							// which the handler shows as the plz_sign text.
							AppLog.error("sign err:", e);
							MessageSender.sendMessage(handler, -2, getString(
									R.string.sign_failed, "F6"));
						}
					};
				}.start();

			}
			// 其他设备：先连接蓝牙
			else {
				Intent intent = new Intent(this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}
		} else {
			CommonUtils.showDeviceError(this);
		}
	}

	/**
	 * Runs on a worker thread, called either from initViews in mode 0 or from createSignImage. It
	 * fills the UnionPayBean from AppContext fields, adds field 55 and the signature hex according
	 * to signFlag, then sends. A success needs "00" both in the outer response and in the parsed
	 * inner 8583 response code.
	 */
	private void sendSignRequest() {
		try {
			// 交易信息
			Iso8583Message msg = new Iso8583Message();
			UnionPayBean bean = new UnionPayBean();
			msg.setIsoData(TransType.SIGNATURE);
			bean.setPan(AppContext.deviceSerialFlag);
			bean.setAmount(AppContext.stateI);
			bean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			bean.setBatchNo(AppContext.batchNo);
			bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
			bean.setCardAcceptorId(AppContext.getSecurityCode());

			// In mode 2, field 55 is stored and sent only for an IC card link. The image hex is
			// stored before sending, so a failed send can later be retried as mode 0.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
					AppLog.info("save sign-f55 data to local, key:sign_f55_"
							+ retrievalReferenceNumber);
					AppContext.setPreferenceString(NLSign.this, "sign_f55_"
							+ this.retrievalReferenceNumber, icSystemData);
					AppLog.info("save sign-f55 data to local, value:"
							+ icSystemData);
					bean.setICSystemRelated(icSystemData);
				}
				AppLog.info("save sign-pic data to local, key:sign_pic_"
						+ retrievalReferenceNumber);

				String signHexStr = IsoUtils.bytesToHex(signData);
				AppLog.info("debug- sign size:" + signHexStr.length());
				// The limit of 3000 hex characters is 1500 bytes of JBIG data. For example, 1501
				// bytes gives 3002 characters, which is rejected before anything is stored or
				// sent.
				if (signHexStr.length() > 3000) {
					MessageSender.sendMessage(handler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.setPreferenceString(this,
						"sign_pic_" + retrievalReferenceNumber, signHexStr);
				AppLog.info("save sign-pic data to local, value:"
						+ signHexStr);
				bean.setSwitchingData(signHexStr);
			} else if (signFlag == 1) {
				String signHexStr = IsoUtils.bytesToHex(signData);
				if (signHexStr.length() > 3000) {
					MessageSender.sendMessage(handler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.setPreferenceString(this,
						"sign_pic_" + retrievalReferenceNumber, signHexStr);
				AppLog.info("save sign-pic data to local, key:sign_pic_"
						+ retrievalReferenceNumber);
				AppLog.info("save sign-pic data to local, value:"
						+ signHexStr);
				bean.setSwitchingData(signHexStr);
			} else if (signFlag == 0) {
				AppLog.info("read sign-f55 data from local, key:sign_f55_"
						+ retrievalReferenceNumber);
				icSystemData = AppContext.getPreferenceString(this, "sign_f55_"
						+ retrievalReferenceNumber);
				AppLog.info("read sign-f55 data from local, value:"
						+ icSystemData);
				bean.setICSystemRelated(icSystemData);
				AppLog.info("read sign-pic data from local, key:sign_pic_"
						+ retrievalReferenceNumber);
				String signHex = AppContext.getPreferenceString(this,
						"sign_pic_" + retrievalReferenceNumber);
				AppLog.info("read sign-pic data from local, value:" + signHex);
				bean.setSwitchingData(signHex);
			}
			bean.setMsgTypeCode("22");
			msg.setUnionPay(bean);

			byte[] msg8583 = MessageBuilder.buildMessage(msg, this);

			// 构造签名图片请求报文
			RequestSignPicBean entBean = new RequestSignPicBean();

			entBean.field5 = AppContext.getTfjDeviceUid();
			entBean.loginKey = AppContext.getLkValue();// lk密钥
			entBean.macKey = AppContext.getMkValue();// mac密钥
			entBean.operatorCode = AppContext.getOcValue();// 操作员号
			// Stored orders pass the fixed "3000" as setData's second argument, while the current
			// purchase passes AppContext.transTime.
			if (signFlag == 0 || signFlag == 1) {
				entBean.setData(msg8583, "3000");
			} else {
				entBean.setData(msg8583, String.valueOf(AppContext.transTime));
			}
			AppLog.info("current-purchase-time:" + AppContext.transTime);
			SignPicHandler signPicHandler = new SignPicHandler();
			ResponseSignPicBean resultBean = signPicHandler.send(entBean);

			// An inner code other than "00" shows as "D66#" plus that code. Outer codes "01" and
			// "02" map to the phone MAC error, and any other outer code shows as "D67#" plus that
			// code.
			if ("00".equals(resultBean.responseCode)) {
				UnionPayBean resp = Iso8583Parser.parse(resultBean.msg8583,
						this);
				String rc = resp.getResponseCode();
				if ("00".equals(rc)) {
					MessageSender.sendMessage(handler, 1);
				} else {
					MessageSender.sendMessage(handler, -1, "D66#" + rc);
				}
			} else if ("01".equals(resultBean.responseCode)
					|| "02".equals(resultBean.responseCode)) {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, -1,
						"D67#" + resultBean.responseCode);
			}
		} catch (ItemIndexException e) {
			if (1 == e.index) {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(handler, -1, getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.error("fatal err:", e);
			MessageSender.sendMessage(handler, -1, "D68");
		}
	}

	// ///////////////////////////////////////////////////////////////
	//
	// 实现 TextConverter 计算mac
	//
	// ///////////////////////////////////////////////////////////////
	@Override
	public String convert(String originalText) {
		// Both fields are reset first, so a MAC left over from an earlier call cannot end this
		// wait.
		lastMac = null;
		pendingMac = null;
		AppContext.newlandBtController.getMAC(originalText,
				new GetMACListener() {

					@Override
					public void result(String mac, int resultCode) {
						// On a failed result code, the error is posted as -1, but the loop below
						// keeps polling until its timeout and then returns null.
						if (resultCode == 0) {
							pendingMac = mac;
							AppLog.info("get mac:" + pendingMac);
						} else {
							AppLog.info("\u8ba1\u7b97mac\u5931\u8d25:"
									+ AppContext.appRouter.getErrorMessage(
											resultCode, ErrorCategory.NL));
							MessageSender
									.sendMessage(NLSign.this.handler,
											-1,
											AppContext.appRouter
													.getErrorMessage(
															resultCode,
															ErrorCategory.NL));
						}
					}

				});
		// Polls every 200 ms while count runs 0..100, so 101 checks and at most about 20 seconds,
		// blocking the calling thread. After a timeout, null is returned.
		int count = 0;
		while (count <= 100) {
			// An interrupt is swallowed without raising count, so that pass does not count toward
			// the timeout.
			try {
				// 阻塞等待mac计算完成
				Thread.sleep(200);
				AppLog.info("sleep oldMac" + pendingMac + ",mac:" + lastMac);
				// lastMac starts as null here, so the first non-null MAC that arrives ends the
				// wait and becomes the return value.
				if (pendingMac == null || pendingMac.equals(lastMac)) {
					count++;
					continue;
				} else {
					lastMac = pendingMac;
					break;
				}

			} catch (InterruptedException e1) {
			}
		}
		AppLog.info("generate mac: " + lastMac);
		return lastMac;
	}

	/**
	 * The pipeline is: canvas bitmap, then grayscale, then mono matrix, saved to sign.bmp; that
	 * file is decoded again and two-colour encoded to signature.bmp, which is converted to
	 * test.jbg. A JBIG result of 0 means success: the bytes are read into signData and sent on
	 * this same thread. Any step that fails falls through to the -2 message.
	 */
	public void createSignImage() throws Exception {
		// 获得ElecSign画布中的签名图片，生成原始SignBmpPath位图
		final Bitmap edit = elecSign.exportBitmap(true);
		Bitmap bmp1 = BitmapUtils.toGrayscale(edit);
		byte[][] matrixMono = BitmapCompressor.toMatrix(bmp1);
		// The grayscale copy is no longer needed once the matrix holds its pixels.
		bmp1.recycle();
		// 导出签名原位图
		BitmapCompressor.saveAsBitmap(matrixMono, signBmpPath);

		Bitmap bmp0 = null;
		try {
			bmp0 = BitmapFactory.decodeFile(signBmpPath);
			if (bmp0 == null) {
				// openFileInput("sign.bmp") resolves to the same files directory as signBmpPath,
				// giving a second decoding route.
				FileInputStream fis = openFileInput("sign.bmp");
				bmp0 = BitmapUtils.decodeStream(fis);
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
		}

		if (bmp0 != null) {
			MonoBitmapEncoder signTwoColorEncoder = new MonoBitmapEncoder();
			if (signTwoColorEncoder.encodeBitmap(bmp0, signatureBmpPath)) {

				if (JbigTools.bmp2jbg(signatureBmpPath, signJbgPath) == 0) {
					signData = CommonUtils.readFileBytes(signJbgPath);
					sendSignRequest();
					return;
				}
			}
		}
		MessageSender.sendMessage(handler, -2, getString(
				R.string.sign_failed, "F6"));
	}

	@Override
	public void finish() {
		System.gc();
		// The handler reference is cleared as the activity finishes.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == 200) {
			startSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.clear:
			// The stroke count is reset along with the canvas, so the 6-stroke minimum counts only
			// the new signature.
			elecSign.setStrokeCount(0);
			elecSign.clear();
			break;
		case R.id.sign_sure:
			startSign();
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
		boolean isProcessedForBtn = true;

		switch (keyCode) { // 根据按下的键，做相应的反应
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(NLSign.this, OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			break;
		default:
			isProcessedForBtn = super.onKeyDown(keyCode, event);// 调用系统的方法
			break;
		}
		return isProcessedForBtn;
	}

	@Override
	protected void onPause() {
		// Hides any loading dialog still showing when the activity leaves the foreground.
		CommonUtils.dismissLoading();
		super.onPause();
	}

	/**
	 * Field 55 hex from the field55ForSign extra; in mode 0, sendSignRequest replaces it with the
	 * stored value.
	 */
	private String icSystemData;

}
