/*
 * Collects a handwritten signature for a card payment, turns it into a JBIG file and uploads it
 * with the payment's reference data, or re-uploads a stored signature for an existing order.
 * onCreate calls initViews, which reads the intent's signFlag and either submits straight away
 * (flag 0) or shows a hint derived from an order or source string. The confirm button runs
 * checkAndSign, then prepareSignature on a worker thread, then submitSignature, buildSignPayload
 * and submitSignRequest. The outcome reaches resultHandler as a message code, and the main thread
 * then shows a result dialog. State is shared through AppContext globals and through preferences
 * keyed by "sign_f55_" or "sign_pic_" plus the retrieval reference.
 */
package com.jalsafen.zyt.nfc;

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
import com.jalsafen.utils.client.bean.request.RequestNfcSignBean;
import com.jalsafen.utils.client.bean.response.ResponseNfcSignBean;
import com.jalsafen.utils.client.operation.NfcSignHandler;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.NfcConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.BitmapCompressor;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.MonoBitmapEncoder;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;

/**
 * Acts as its own click listener for the clear and confirm buttons wired in initViews.
 */
public class NFCSign extends Activity implements View.OnClickListener {
	// 签名的核心类
	private ElecSign signCanvas = null;

	/**
	 * Grayscale matrix bitmap written by BitmapCompressor and then decoded again in
	 * prepareSignature.
	 */
	private String signBmpPath;
	/**
	 * JBIG output of bmp2jbg; clearSignCache deletes it after every upload outcome.
	 */
	private String jbgPath;
	// 存储bmp 的路径
	private String signatureBmpPath;

	// 转换后的签名字符串
	private String signDate = "";
	/**
	 * Ends with "/" because file names are appended to it directly.
	 */
	private String filesDir;

	/**
	 * Set only for flags 0 and 1, from the "toSignOrderInfo" extra.
	 */
	private Order order = null;

	/**
	 * Suffix of both preference keys and the first field of the upload payload; flags 0 and 1
	 * replace the intent value with order.orderNo.
	 */
	private String retrievalRef = "";

	/**
	 * Falls back to AppContext.deviceTypeFlag in initViews, and to "4F00" in buildSignPayload if
	 * it is still empty there.
	 */
	private String field55 = "";

	// 签名的来源
	private int signFlag = 2;

	/**
	 * Built on the main thread, so worker threads post result codes here (-2 local processing
	 * error, -1 server rejection or send failure, 1 success) and the UI work runs on the main
	 * thread.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			CommonUtils.hideProgressDialog();
			AppContext.firstRunFlag = true;
			switch (msg.what) {

			// 签名处理异常
			case -2:
				CommonUtils.showToast(NFCSign.this, getString(R.string.plz_sign));
				break;

			// 签名失败
			case -1:
				// A failed upload keeps the cached field 55 so the order can be signed again
				// later; only the JBIG file is removed.
				clearSignCache(false);
				// For a rejection the text is "code|errorMsg"; the exception path sends -1 with no
				// object, which gives an empty detail.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, errMsg));
				break;

			// 签名成功
			case 1:
				// 未签名订单的数量
				if (AppContext.unsignedOrderCount > 0) {
					// The guard keeps the counter from going below zero.
					AppContext.unsignedOrderCount--;
				}
				clearSignCache(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			default:

				break;
			}
		}
	};

	/**
	 * The dialog cannot be cancelled, so the user must pick one of its two ways off this screen.
	 */
	private void showResultDialog(String msg) {
		CommonUtils.hideProgressDialog();
		// 恢复签名板
		signCanvas.setEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastRoot = mInflater.inflate(R.layout.dialog_content, null);
		((TextView) toastRoot.findViewById(R.id.dialog_content_tv)).setText(msg);

		new AlertDialog.Builder(this)
				.setCustomTitle(toastRoot)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The dialog closes either way; while unsigned orders remain, the
								// user stays here and gets only a toast.
								if (AppContext.unsignedOrderCount <= 0) {
									// 消费界面
									startActivity(new Intent(NFCSign.this,
											NfcConsumeScreen.class));
									finish();
								} else {
									CommonUtils.showToast(NFCSign.this, "有未签名订单,请补签");
								}
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 订单列表界面
								startActivity(new Intent(NFCSign.this,
										OrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * 签名缓存的清理
	 * 
	 * @param isSuccess
	 *            为true时,同时清除缓存的55域和签名图片,否则只删除jbg文件
	 */
	private void clearSignCache(boolean isSuccess) {
		// 删除缓存的jbg文件
		File jbgFile = new File(jbgPath);
		// The file exists only after a bmp2jbg call, so the existence check is needed.
		if (jbgFile.exists()) {
			jbgFile.delete();
		}
		// Success also drops both cached entries for this reference, since nothing is left to
		// re-sign.
		if (isSuccess) {
			AppContext.removePreference(NFCSign.this, "sign_f55_"
					+ retrievalRef);
			AppContext.removePreference(NFCSign.this, "sign_pic_"
					+ retrievalRef);
		}
	}

	/**
	 * Runs on the worker thread and blocks on the network send, then reports the outcome to
	 * resultHandler.
	 */
	private void submitSignRequest(byte[] opera) {
		RequestNfcSignBean sb = new RequestNfcSignBean();
		sb.field5 = AppContext.getTfjDeviceUid();
		sb.loginKey = AppContext.getLkValue();
		sb.macKey = AppContext.getMkValue();
		sb.operatorCode = AppContext.getOcValue();
		sb.setData(opera, 0);
		// 缓存55域,留待补签
		if (signFlag == 2) {
			AppContext.putPreferenceString(NFCSign.this,
					"sign_f55_" + retrievalRef,
					field55);
		}
		NfcSignHandler consumeBairocon = new NfcSignHandler();
		try {
			ResponseNfcSignBean cb = consumeBairocon.send(sb);
			// Comparing from the literal means a null response code counts as a failure rather
			// than throwing.
			if ("00".equals(cb.responseCode)) {
				MessageSender.sendMessage(resultHandler, 1);

			} else {
				MessageSender.sendMessage(resultHandler, -1,
						cb.responseCode + "|" + cb.errorMsg);
			}
		} catch (Exception e) {
			AppLog.debug("NFC--SIGN--ERR-==" + e);

			MessageSender.sendMessage(resultHandler, -1);
		}
	}

	/**
	 * Paths are set and the old cache is cleared before the intent is read. For flags 0 and 1 the
	 * order's values then overwrite the AppContext globals that the amount label and
	 * buildSignPayload read.
	 */
	private void initViews() {
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		String test = "test.jbg";
		String signBmp = "sign.bmp";
		filesDir = getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDir + signBmp;
		jbgPath = filesDir + test;
		signatureBmpPath = filesDir + "signature.bmp";

		// 删除以前缓存的签名
		clearSignCache(true);

		Intent data = getIntent();
		retrievalRef = data.getStringExtra("retrievalReferenceNumber");
		/*
		 * 签名入口的判断 默认为2, 0和1表示对已有订单补签(0时直接上送)
		 */
		signFlag = data.getIntExtra("signFlag", 2);

		field55 = data.getStringExtra("field55ForSign");

		// Covers both a missing extra (null) and an empty string.
		if (TextUtils.isEmpty(field55)) {
			field55 = AppContext.deviceTypeFlag;
		}
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) data.getSerializableExtra("toSignOrderInfo");
			// These globals feed the amount label below and the amount field of the payload.
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.amount = order.amount;
			AppContext.formattedAmount = CommonUtils.formatAmount(order.amount);

			retrievalRef = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;

			// 读取缓存的55域
			field55 = AppContext.getPreferenceString(NFCSign.this,
					"sign_f55_" + retrievalRef);
		}

		((TextView) findViewById(R.id.amount)).setText(AppContext.amount);

		if (signFlag == 0) {
			// Flag 0 uploads straight away with no drawing step: the signature stored for this order
			// is sent again. No hint text is set in this mode.
			signData = IsoUtils.hexToBytes(AppContext.getPreferenceString(
					NFCSign.this, "sign_pic_" + retrievalRef));
			// The upload blocks on the network, so it runs on a worker thread behind a progress
			// dialog.
			CommonUtils.showProgressDialog(NFCSign.this);
			new Thread() {
				@Override
				public void run() {
					submitSignature();
				}
			}.start();
		} else {
			String src = "";
			// Inside this else branch only flag 1 reaches the order path; flag 2 uses the caller's
			// "uniqueSrc" extra.
			if (signFlag == 0 || signFlag == 1) {
				// 补签订单的时间和订单号
				src = order.orderTime.substring(5, 10).replace("-", "")
						+ order.orderNo;
			} else {
				src = getIntent().getStringExtra("uniqueSrc");
			}
			// src must decode to at least 8 bytes (16 hex digits), or the copies below throw. For
			// example "0102030405060708" splits into 01 02 03 04 and 05 06 07 08.
			byte[] temp1 = IsoUtils.hexToBytes(src);
			byte[] firstPacket = new byte[4];
			byte[] secondPacket = new byte[4];
			// 分别取四个字节
			System.arraycopy(temp1, 0, firstPacket, 0, 4);
			System.arraycopy(temp1, 4, secondPacket, 0, 4);
			// 签名的提示字符串
			String hexstr = IsoUtils.bytesToHex(IsoUtils.xorBytesLen(
					firstPacket, secondPacket, 4));
			signCanvas.setHintText(hexstr);
		}

	}

	/**
	 * Shown when Back is pressed during a new signature. OK leaves for the order list without
	 * uploading, and the other button just closes the dialog so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastRoot = mInflater.inflate(R.layout.dialog_content, null);
		((TextView) toastRoot.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);

		new AlertDialog.Builder(NFCSign.this)
				.setCustomTitle(toastRoot)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 订单列表界面
								startActivity(new Intent(NFCSign.this,
										OrderScreen.class));
								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();

	}

	// 签名之前的各项验证
	private void checkAndSign() {
		// 1. 没有签名
		// 2. 没有写名字
		// 3. 笔画太少
		// 4. 无网络
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(NFCSign.this, getString(R.string.sign_tips));
		} else if (!signCanvas.isTextTouched()) {
			CommonUtils.showToast(NFCSign.this, getString(R.string.resign_tips));
		}
		// 至少需要6划
		else if (signCanvas.getStrokeCount() < 6) {
			CommonUtils.showToast(NFCSign.this, getString(R.string.stroke_limit));
		}
		else {
			// Network is checked before any work starts. Exceptions in prepareSignature become a
			// -2 message, so the handler still hides the progress dialog.
			if (CommonUtils.isNetworkAvailable(NFCSign.this)) {
				CommonUtils.showProgressDialog(NFCSign.this);
				new Thread() {
					@Override
					public void run() {
						try {
							prepareSignature();
						} catch (Exception e) {
							MessageSender.sendMessage(
									resultHandler,
									-2,
									getString(R.string.sign_failed, "F6"));
						}
					};
				}.start();

			} else {
				CommonUtils.showNoNetworkDialog(NFCSign.this);
			}
		}

	}

	// 组装签名数据并上送
	private void submitSignature() {
		// Reached from a worker thread in both the draw flow and the flag 0 flow; a null or empty
		// payload means building it failed.
		byte[] operation = buildSignPayload();
		// send to server
		if (operation != null && operation.length > 0) {
			submitSignRequest(operation);
		} else {
			CommonUtils.hideProgressDialog();
			CommonUtils.showToast(NFCSign.this, "签名数据缺失，加密出错");
		}
	}

	/**
	 * Each field gets a four-character length prefix; a 12-byte reference, for example, becomes
	 * "0012" plus 12 bytes. The fields are joined in the order reference, field 55, amount,
	 * security code, signature, even though the security code is built before the amount.
	 */
	private byte[] buildSignPayload() {
		byte[] operation = null;
		try {
			// 流水号, 每段数据前加4位长度

			byte[] ByteFF04 = retrievalRef.getBytes();
			byte[] f04PacketLen = CommonUtils.concat(
					CommonUtils.padNumber(ByteFF04.length, 4).getBytes(), ByteFF04);

			if (TextUtils.isEmpty(field55)) {
				field55 = "4F00";
			}
			byte[] ByteFF53 = field55.getBytes();

			byte[] f04f53 = CommonUtils.concat(
					CommonUtils.padNumber(ByteFF53.length, 4).getBytes(), ByteFF53);

			byte[] cpib = AppContext.getSecurityCode()
					.getBytes();
			byte[] securityStringC = CommonUtils.concat(
					CommonUtils.padNumber(cpib.length, 4).getBytes(), cpib);

			// 金额
			byte[] amountBytes = CommonUtils.formatAmount(AppContext.formattedAmount).getBytes();
			amountBytes = CommonUtils.concat(
					CommonUtils.padNumber(amountBytes.length, 4).getBytes(), amountBytes);

			// 签名数据的字节数组
			byte[] signBytes = signData;
			// If signData was never set, this throws; the catch below then leaves operation null.
			byte[] signPacketLen = CommonUtils.concat(
					CommonUtils.padNumber(signBytes.length, 4).getBytes(), signBytes);

			operation = CommonUtils.concat(
					CommonUtils.concat(
							CommonUtils.concat(
									CommonUtils.concat(f04PacketLen, f04f53),
									amountBytes),
							securityStringC),
					signPacketLen);
			AppLog.debug("al-----------" + operation.length);

		} catch (Exception e) {
			// Any failure is only logged, and the null result is handled by submitSignature.
			AppLog.error("initinfo--err ==" + e);
		}
		return operation;
	}

	/**
	 * 保存当前签名, bmp转jbg后上送
	 * 
	 * @throws Exception
	 * */
	public void prepareSignature() throws Exception {
		// The canvas image is made grayscale before it becomes a byte matrix.
		Bitmap signBitmap = BitmapUtils
				.toGrayscale(signCanvas.exportBitmap(true));

		byte[][] bytes = BitmapCompressor.toMatrix(signBitmap);

		// The matrix now holds the pixels, so the bitmap's memory can be freed.
		signBitmap.recycle();

		// 将matrix保存为bmp
		BitmapCompressor.saveAsBitmap(bytes, signBmpPath);

		Bitmap bitmap = null;

		// 安卓手机上BitmapFactory 可能会出现异常
		try {
			// "sign.bmp" under the files directory is the same file as signBmpPath, so the stream
			// decode is a second attempt on it.
			bitmap = BitmapFactory.decodeFile(signBmpPath);
			if (bitmap == null) {
				bitmap = BitmapUtils
						.decodeStream(openFileInput("sign.bmp"));
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
		}
		// The encoder writes signature.bmp, which is the input that bmp2jbg converts.
		if (bitmap != null
				&& new MonoBitmapEncoder().encodeBitmap(
						bitmap, signatureBmpPath)) {
			// Nothing is uploaded unless bmp2jbg returns 0. signData is set here, or from the stored
			// signature under flag 0.
			if (JbigTools.bmp2jbg(signatureBmpPath, jbgPath) == 0) {
				// 获取签名的字节数组数据
				signData = CommonUtils.readFileBytes(jbgPath);
				// 签名数据转成hex字符串
				signDate = IsoUtils.bytesToHex(signData);
				AppLog.debug("signdate============" + signDate);
				// 开始发送签名数据
				submitSignature();
				// Returns early so the failure message below is sent only when a step fails.
				return;
			}
		}
		MessageSender.sendMessage(resultHandler, -2,
				getString(R.string.sign_failed, "F6"));
	}

	// 签名数据的字节数组
	private byte[] signData;

	/**
	 * Pending result messages are dropped before the screen closes.
	 */
	@Override
	public void finish() {
		System.gc();
		resultHandler.removeCallbacksAndMessages(null);
		resultHandler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The stroke count is reset before clearing, because checkAndSign requires at least 6 strokes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 重写按钮
		case R.id.clear:
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;
		// 签名按钮
		case R.id.sign_sure:
			checkAndSign();
			break;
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

		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A re-sign returns straight to the order list; a new signature asks first through the
			// dialog.
			if (signFlag == 0 || signFlag == 1) {
				// 回到订单列表界面
				startActivity(new Intent(NFCSign.this, OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Hides any progress dialog so it does not stay up while the screen is paused.
		CommonUtils.hideProgressDialog();
		super.onPause();
	}
}
