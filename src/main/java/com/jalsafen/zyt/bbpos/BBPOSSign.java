/*
 * Collects a handwritten card-payment signature, encodes it as a JBIG image and posts it with the
 * card chip data to a signing endpoint. initViews reads intent extras and the signFlag mode. Mode
 * 0 submits a stored signature at once without drawing. Other modes wait for the confirm button:
 * processSignature turns the canvas into JBIG bytes, prepareSignData and buildRequestJson assemble
 * the JSON, and uploadSignature posts it on a worker thread. Results come back through the handler
 * to the UI thread, which clears stored data on success and offers navigation dialogs.
 */
package com.jalsafen.zyt.bbpos;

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
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.BBPOSInitializationResult;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.BitmapCompressor;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.MonoBitmapEncoder;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POS签名界面。
 */
public class BBPOSSign extends Activity implements View.OnClickListener {

	/**
	 * Drawing canvas; it also shows the hint code derived in initViews and reports stroke and
	 * touch state for the confirm checks.
	 */
	private ElecSign signView = null;

	private String picData = "";

	/**
	 * Chip data stored under "sign_f55_" plus the reference; empty when nothing was stored for
	 * this reference.
	 */
	private String savedField55 = "";

	/**
	 * TLV string sent in the request; it is rewritten by prepareSignData and buildRequestJson, so
	 * its final value depends on signFlag and the card type.
	 */
	private String field55ForSign = "";

	/**
	 * Suffix of the preference keys and the request's externalId; in modes 0 and 1 it is replaced
	 * by the order number.
	 */
	private String retrievalReference;;

	/**
	 * 0 resubmits a stored picture, 1 re-signs an existing order on the canvas, and any other
	 * value (default 2) signs using data from intent extras.
	 */
	private int signFlag = 2;

	/**
	 * Raw JBIG file contents read in processSignature; prepareSignData hex-encodes them into
	 * picData.
	 */
	private byte[] signatureBytes;

	private String basePath, signBmpPath, jbgPath, signatureBmpPath;

	private Order order = null;

	private String unusedValue = null;

	private String cardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();

	}

	/**
	 * Runs on the UI thread after an upload result, so it closes the progress view and re-enables
	 * the canvas before offering navigation.
	 */
	private void showResultDialog(String message) {
		CommonUtils.dismissProgress();
		signView.setEnabled(true);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);

		TextView text = (TextView) layout
				.findViewById(R.id.dialog_content_tv);
		text.setText(message);

		new AlertDialog.Builder(this)
				.setCustomTitle(layout)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();

								// While other orders still need signing, the user stays here and
								// sees a reminder instead of moving on to a new payment.
								if (AppContext.pendingSignCount <= 0) {
									startActivity(new Intent(
											BBPOSSign.this,
											ConsumeScreen.class));
									finish();
								} else {
									CommonUtils.showMessage(BBPOSSign.this,
											"有未签名订单，请补签");
								}

							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								startActivity(new Intent(
										BBPOSSign.this,
										OrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * The JBIG file is deleted after every outcome, but the stored keys are removed only on
	 * success, so after a failure initViews can still read sign_f55_ for this reference.
	 */
	private void clearSignFiles(boolean uploadOk) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (uploadOk) {

			AppLog.debug("del sign-f55 data from local, key:sign_f55_"
					+ retrievalReference);
			AppContext.removePreference(this, "sign_f55_"
					+ retrievalReference);
			AppLog.debug("del sign-pic data from local, key:sign_pic_"
					+ retrievalReference);
			AppContext.removePreference(this, "sign_pic_"
					+ retrievalReference);

		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount))
				.setText(AppContext.displayAmount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signView = (ElecSign) findViewById(R.id.es_canvas_02);
		// All three working files sit in the app's private files directory and are overwritten on
		// each signing.
		basePath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = basePath + "sign.bmp";
		jbgPath = basePath + "test.jbg";
		signatureBmpPath = basePath + "signature.bmp";
		Intent intent = getIntent();
		retrievalReference = intent
				.getStringExtra("retrievalReferenceNumber");
		AppLog.debug("retrievalReferenceNumber--正常--"
				+ retrievalReference);
		field55ForSign = intent.getStringExtra("field55ForSign");
		AppLog.debug("field55ForSign--BUON--" + field55ForSign);
		cardType = intent.getStringExtra("card_type");
		signFlag = intent.getIntExtra("signFlag", 2);
		AppLog.debug("signFlag---buon--" + signFlag);
		// In modes 0 and 1 the order extra must be present; its fields replace the intent values
		// and set the shared amount, batch and trace globals used by buildRequestJson and other
		// screens.
		if (signFlag == 0
				|| signFlag == 1) {
			//补签
			order = (Order) intent
					.getSerializableExtra("toSignOrderInfo");
			field55ForSign = order.icData;
			AppContext.deviceSerialFlag = order.realCardNo; // 卡号
			AppContext.displayAmount = order.amount;
			AppContext.formattedAmount = CommonUtils.formatAmount(order.amount);
			retrievalReference = order.orderNo;
			AppLog.debug("retrievalReferenceNumber--补签--"
					+ retrievalReference);
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;

		}

		// Read after retrievalReference is final, so in re-sign modes the key uses the order
		// number.
		savedField55 = AppContext.getPreferenceString(this, "sign_f55_"
				+ retrievalReference);// 有的话，就是IC卡
		AppLog.debug("AppContext.commonSaveData---" + savedField55);
		// Mode 0 skips drawing: prepareSignData runs at once on a worker thread and takes the
		// picture from preferences.
		if (signFlag == 0) {
			AppLog.debug("SIGNFLG----" + signFlag);
			CommonUtils.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					prepareSignData();
				}
			}.start();
		} else {
			// 签名
			String unique128 = "";
			if (signFlag == 0
					|| signFlag == 1) {
				// Characters 5 to 9 of the order time, with hyphens removed, are prefixed to the
				// order number to form the hex source.
				unique128 = order.orderTime.substring(5, 10).replace("-", "")
						+ order.orderNo;
			} else {
				Intent uniqueIntent = getIntent();
				unique128 = uniqueIntent.getStringExtra("uniqueSrc");
				AppLog.debug("uniqueSrc-------=" + unique128);
			}

			// The hex source must decode to at least 8 bytes; bytes 0-3 are XORed with bytes 4-7,
			// so 01 02 03 04 and 10 20 30 40 give 11 22 33 44, shown as the hint.
			byte[] unique = IsoUtils.hexToBytes(unique128);
			byte[] temp1 = new byte[4];// 临时变量
			byte[] temp2 = new byte[4];// 临时变量

			System.arraycopy(unique, 0, temp1, 0, 4);// 取前4个字节
			System.arraycopy(unique, 4, temp2, 0,
					4);// 取后4个字节
			byte[] finalUnique = IsoUtils.xorBytesLen(temp1, temp2,
					4);// 两段异或
			String uniqueCode = IsoUtils.bytesToHex(finalUnique);
			signView.setHintText(uniqueCode);
			AppLog.debug("uniqueCode---" + uniqueCode);

		}

	}

	/**
	 * Starts its own thread, so it may be called from the UI thread or a worker; the payload
	 * travels as "da" beside the device and key values.
	 */
	private void uploadSignature(final String signData) {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();

					params.put("oc", AppContext.getOcValue());
					params.put("pm", AppContext.getTfjDeviceUid());
					params.put("da", signData);
					params.put("lk", AppContext.getLkValue());

					AppLog.debug("THRED--signData--" + signData);

					String signResult = HttpUtil.post(params, AppContext.getLkValue(),
							"https://v.signhost.example/mes/bb/sign");
					BBPOSInitializationResult result = JsonResponseParser.parseBbposInit(signResult);
					// A parsed reply always goes out as message 1, whatever its result code; only
					// exceptions become -1 without a text.
					MessageSender.send(handler,
							1, result);
				} catch (Exception e) {
					MessageSender.send(handler, -1);

				}

			}

		}.start();
	}

	/**
	 * Handler用于接收线程通信。
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created while the activity is constructed on the UI thread, so these
			// cases may touch views and show dialogs.
			switch (msg.what) {

			case 1:
				BBPOSInitializationResult BBContent = (BBPOSInitializationResult) msg.obj;

				if ("00".equals(BBContent.resultCode)) {

					// The guard keeps the shared pending count from going below zero.
					if (AppContext.pendingSignCount > 0) {
						AppContext.pendingSignCount = AppContext.pendingSignCount - 1;
					}
					AppContext.firstRunFlag = true;

					AppContext.signDone = true;
					clearSignFiles(true);

					showResultDialog(getString(R.string.sign_success));

				} else {
					clearSignFiles(false);
					String countrs = "";
					try {
						countrs = ((msg.obj == null) ? "" : (String) msg.obj);

					} catch (Exception e) {
					}
					showResultDialog(getString(R.string.sign_failed, countrs));

				}
				break;
			case -1:

				clearSignFiles(false);
				// The text is ":N19", the too-long notice, or empty when the upload threw.
				String result = ((msg.obj == null) ? "" : (String) msg.obj);
				showResultDialog(getString(R.string.sign_failed, result));

				break;
			case -2:
				CommonUtils.showMessage(BBPOSSign.this,
						getString(R.string.plz_sign));
				break;
			}
		}
	};

	/**
	 * 组装发送数据。
	 */
	private void prepareSignData() {
		// Mode 2 stores the chip data only for cards marked "Y", using 4F00 when none was passed
		// in.
		if (signFlag == 2) {
			if ("Y".equals(cardType)) {
				if (TextUtils.isEmpty(field55ForSign)) {
					field55ForSign = "4F00";
				}
				AppLog.debug("retrievalReferenceNumber--buildData--"
						+ retrievalReference + "----field55ForSign---"
						+ field55ForSign);
				AppLog.debug("save sign-f55 data to local, key:sign_f55_"
						+ retrievalReference);

				AppLog.debug("ZHENGCHANG=--field55ForSign---" + field55ForSign);
				AppContext.savePreferenceString(this, "sign_f55_"
						+ retrievalReference, field55ForSign);
			}
			AppLog.debug("save sign-pic data to local, key:sign_pic_"
					+ retrievalReference);
			picData = IsoUtils.bytesToHex(signatureBytes);
			AppLog.debug("debug- sign size:" + picData.length());

			// 3000 hex characters means at most 1500 JBIG bytes; larger signatures are rejected
			// before any upload.
			if (picData.length() > 3_000) {
				MessageSender.send(handler, -1,
						getString(R.string.sign_tips_data_too_long));
				return;
			} else {
				AppLog.debug("save sign-pic data to local, value:" + picData);
			}
		} else if (signFlag == 1) {
			/***** 补签数据处理 ******/
			if ("Y".equals(order.isIC)) {
				if (!TextUtils.isEmpty(savedField55)) {
					field55ForSign = savedField55;
				} else {
					field55ForSign = "4F00";// 补签过程有的话，就使用实时的IC；没有的话用默认值
				}
			}
			
			picData = IsoUtils.bytesToHex(signatureBytes);
			if (picData.length() > 3_000) {
				MessageSender.send(handler, -1,
						getString(R.string.sign_tips_data_too_long));
				return;
			} else {
				AppLog.debug("save sign-pic data to local, key:sign_pic_"
						+ retrievalReference);
				AppLog.debug("save sign-pic data to local, value:" + picData);
			}
		} else if (signFlag == 0) {
			AppLog.debug("read sign-f55 data from local, key:sign_f55_"
					+ retrievalReference);
			AppLog.debug("read sign-f55 data from local, value:" + field55ForSign);
			if ("Y".equals(order.isIC)) {
				if (!TextUtils.isEmpty(savedField55)) {//有IC卡签名
					field55ForSign = savedField55;
				} else {//没有IC卡签名
					field55ForSign = "4F00";// 补签过程有的话，就使用实时的IC；没有的话用默认值
				}
			}
			AppLog.debug("read sign-pic data from local, key:sign_pic_"
					+ retrievalReference);
			// An empty value here is still uploaded as an empty picData.
			picData = AppContext.getPreferenceString(this, "sign_pic_"
					+ retrievalReference);
		}
		// buildRequestJson may return null, which is then posted as the "da" value.
		uploadSignature(buildRequestJson());
	}

	/**
	 * 创建发送给服务器的JSON数据。
	 */
	private String buildRequestJson() {
		// Stays null if any JSON put throws, which processSignature treats as a failure.
		String jso = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("amount", AppContext.formattedAmount);// 交易金额
			jsonObject.put("externalId", retrievalReference);
			jsonObject.put("posCati", AppContext.getTerminalCode());
			jsonObject.put("shopNo", AppContext.getSecurityCode());// 商户号
			AppLog.debug("creatSendata--signFlag-" + signFlag);
			// Modes 0 and 1 decide by the order's chip flag and modes 2 by the card_type extra;
			// non-chip cases always send an empty TLV.
			if (2 != signFlag) {
				if ("Y".equals(order.isIC)) {// 如果是IC卡
					if (TextUtils.isEmpty(savedField55)) {
						field55ForSign = "4F00";
					} else {
						field55ForSign = savedField55;
					}
				} else {
					field55ForSign = "";
				}
			} else {
				if ("Y".equals(cardType)) {
					if (TextUtils.isEmpty(field55ForSign)) {
						field55ForSign = "4F00";
					}
				} else {
					field55ForSign = "";
				}
			}
			jsonObject.put("TLV", field55ForSign);
			jsonObject.put("picData", picData);
			jso = jsonObject.toString();
			AppLog.debug("jso--data--=" + jso);
		} catch (Exception e) {
			AppLog.debug("creatSendata--BBPOS--SIGN-ERR--" + e);
		}

		return jso;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_sure:
			onSignSureClicked();
			break;
		case R.id.clear:
			// The counter is reset together with the drawing so the six-stroke check counts only
			// the new attempt.
			signView.setStrokeCount(0);
			signView.clear();
			break;

		default:
			break;
		}

	}

	/**
	 * Checks run from canvas state to environment; the first failing check shows its message and
	 * stops the submission.
	 */
	private void onSignSureClicked() {
		if (!signView.hasDrawn()) {
			CommonUtils.showMessage(this,
					getString(R.string.sign_tips));
			return;
		}

		if (!signView.isTextTouched()) {
			CommonUtils.showMessage(this,
					getString(R.string.resign_tips));
			return;
		}
		if (signView.getStrokeCount() < 6) {
			// 少于6笔，需要重新签名
			CommonUtils.showMessage(this, getString(R.string.stroke_limit));
			return;
		}

		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNetworkError(BBPOSSign.this);
			return;
		}
		if (!AppContext.deviceConnected) {
			CommonUtils.showMessage(this, getString(R.string.device_out));
			return;
		}

		CommonUtils.showProgress(this);
		// Image work runs off the UI thread; any exception reaches the handler as failure code
		// ":N19".
		new Thread() {
			public void run() {
				try {
					processSignature();
				} catch (Exception e) {
					MessageSender.send(handler, -1, ":N19");
				}

			}
		}.start();

	}

	/**
	 * 保存电子签名图片，并进行二值化、JBIG等。
	 * 
	 * @throws Exception
	 */
	public void processSignature() throws Exception {

		// Pipeline: grayscale, pixel matrix, BMP file, decode back, monochrome BMP, JBIG file,
		// byte array; a failure at any step falls through to ":N19".
		Bitmap signBitmap = signView.exportBitmap(true);
		signBitmap = BitmapUtils.toGrayscale(signBitmap);

		byte[][] signImageBytes = BitmapCompressor.toMatrix(signBitmap);
		signBitmap.recycle();
		BitmapCompressor.saveAsBitmap(signImageBytes, signBmpPath);
		Bitmap sign = null;
		try {

			// signBmpPath is the same "sign.bmp" in the files directory, so the fallback reads
			// that file again through a stream.
			sign = BitmapFactory.decodeFile(signBmpPath);

			if (sign == null) {
				FileInputStream fis = openFileInput("sign.bmp");
				sign = BitmapUtils.decodeStream(fis);
			}

		} catch (Exception ex) {
			AppLog.error("BitmapFactory.decode exception" + ex);
		}
		if (sign != null) {

			boolean result = (new MonoBitmapEncoder()).encodeBitmap(sign,
					signatureBmpPath);

			if (result) {
				// The native converter reports success with a return value of 0.
				result = JbigTools.bmp2jbg(signatureBmpPath, jbgPath) == 0;

				if (result) {
					signatureBytes = CommonUtils.readFileBytes(jbgPath);
					// This call only checks that the JSON can be built; it also rewrites
					// field55ForSign, and prepareSignData builds the JSON again before uploading.
					if (!TextUtils.isEmpty(buildRequestJson())) {
						prepareSignData();
						return;
					}
				}
			}
		}
		MessageSender.send(handler, -1, ":N19");
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Returning true for the volume keys consumes them, so they do nothing here.
		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Leaving a first-time signature asks for confirmation first; re-sign modes go
			// straight back to the order list.
			if (signFlag != 0
					&& signFlag != 1) {
				showReversalDialog();
			} else {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Confirming leaves for the order list without signing; the other button only closes the
	 * dialog so signing can continue.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView text = (TextView) layout
				.findViewById(R.id.dialog_content_tv);
		text.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								startActivity(new Intent(
										BBPOSSign.this,
										OrderScreen.class));
								finish();

							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();

							}
						}).create().show();
	}

}
