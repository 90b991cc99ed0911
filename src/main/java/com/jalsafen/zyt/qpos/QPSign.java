/*
 * Lets a cardholder draw a signature, turns it into a compressed bilevel image file and uploads it
 * to a server in an ISO 8583 signature message, or re-uploads a signature stored earlier. Setup in
 * initViews reads the intent extras and signFlag. Flag 0 sends stored data at once. Otherwise
 * checkAndSign validates the drawing, convertAndSend builds the jbg bytes and sendSignToServer
 * builds and sends the message on a worker thread. While the message is built, convert asks the
 * card reader for a value and waits for PosCallback to deliver it through lastMac. Results return
 * through handler to the main thread. Trade values travel through static AppContext fields.
 */
package com.jalsafen.zyt.qpos;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Implements TextConverter so that MessageBuilder can be given this activity and call convert back
 * on the worker thread.
 */
public class QPSign extends Activity implements View.OnClickListener, TextConverter {

	// 签名画布
	private ElecSign signCanvas = null;
	// 签名标记：0 上送本地保存的签名数据；1 补签订单；2 当前交易
	private int signFlag = 2;

	private String dirPath;
	// 缓存签名图片路径
	private String signBmpPath;
	private String jbgPath;
	private String signaturePath;
	// 签购单序列号
	private String retrievalNo;
	// 获取签名信息
	private byte[] signData;
	// ICC卡特殊数据域
	private String field55;

	private Order order = null;

	/**
	 * Registered with AppContext.xposApi in every onResume. Its e(String) method is the only
	 * writer of lastMac.
	 */
	private com.dspread.xpos.a_2.j posListener = new PosCallback();
	/**
	 * mac holds the value that convert last accepted and returns. lastMac is written by the
	 * callback and read by the polling loop in convert. Both are reset to null at the start of
	 * each convert call.
	 */
	private String mac = null;
	private String lastMac = null;

	/**
	 * Receives results posted by the worker threads, so dialogs and toasts run on the main thread.
	 * Code -2 asks for a signature, -1 reports failure with msg.obj as the detail text (empty when
	 * null), and 1 reports success.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			CommonUtils.dismissProgress();
			AppContext.firstRunFlag = true;

			switch (msg.what) {
			// 检测是否已签名
			case -2:
				CommonUtils.showToast(QPSign.this, getString(R.string.plz_sign));
				break;

			case -1:
				// On failure only the jbg file is deleted. The sign_f55_ and sign_pic_ preferences
				// stay, so the signature can later be re-uploaded with signFlag 0.
				clearSignCache(false);

				String ms = msg.obj == null ? "" : (String) msg.obj;
				showSignResult(getString(R.string.sign_failed, ms));
				break;

			case 1:
				// Guarded so the unsigned-order count never drops below zero.
				if (AppContext.unsignedOrderCount > 0)
					AppContext.unsignedOrderCount--;

				clearSignCache(true);
				AppContext.signedFlag = true;

				showSignResult(getString(R.string.sign_success));

				break;

			default:
				break;
			}
		}
	};

	/****************************************
	 * 签名完成清理：删除 jbg 缓存文件，成功时同时删除本地保存的签名数据
	 * 
	 * @param refresh 是否删除本地保存的签名数据
	 */
	private void clearSignCache(boolean refresh) {

		File file = new File(jbgPath);
		if (file.exists())
			file.delete();

		if (refresh) {
			AppLog.debug("del sign-f55 data from local, key:sign_f55_" + retrievalNo);
			AppContext.removePreference(this, "sign_f55_" + retrievalNo);
			AppLog.debug("del sign-pic data from local, key:sign_pic_" + retrievalNo);
			AppContext.removePreference(this, "sign_pic_" + retrievalNo);
		}
	}

	private void initViews() {

		((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		// 签名画布
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);

		// 获取当前Android应用的数据目录
		dirPath = getApplicationContext().getFilesDir() + "/";
		// All three working files sit directly under getFilesDir, so signBmpPath is the same file
		// that openFileInput("sign.bmp") opens in convertAndSend.
		signBmpPath = dirPath + "sign.bmp";
		jbgPath = dirPath + "test.jbg";
		signaturePath = dirPath + "signature.bmp";

		Intent intent = getIntent();
		retrievalNo = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55 = intent.getStringExtra("field55ForSign");
		if (TextUtils.isEmpty(field55))
			field55 = AppContext.deviceTypeFlag;

		// For flags 0 and 1 the serialized Order replaces the current trade's values. They are
		// copied into the AppContext statics that sendSignToServer reads, and retrievalNo becomes
		// the order number, which also keys the stored preferences.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) intent.getSerializableExtra("toSignOrderInfo");
			field55 = order.icData;
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.amountText = order.amount;
			AppContext.isoAmount = CommonUtils.formatAmount(order.amount);
			retrievalNo = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Flag 0 needs no drawing: the stored signature is sent immediately, off the main thread
		// because it does network I/O.
		if (signFlag == 0) {

			CommonUtils.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					sendSignToServer();
				}
			}.start();

		} else {
			final byte[] uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				// The hex source is characters 5 to 9 of orderTime with dashes removed, followed
				// by orderNo. It must decode to at least 8 bytes, or the arraycopy calls below
				// throw.
				uniqueSrc = IsoUtils.hexToBytes(order.orderTime.substring(5, 10).replace("-", "") + order.orderNo);
			} else {
				uniqueSrc = IsoUtils.hexToBytes(getIntent().getStringExtra("uniqueSrc"));
			}
			final byte[] part1 = new byte[4];
			final byte[] part2 = new byte[4];
			System.arraycopy(uniqueSrc, 0, part1, 0, 4);
			System.arraycopy(uniqueSrc, 4, part2, 0, 4);
			// XORs the first four bytes with the next four and shows the 8 hex digits as the
			// canvas hint. For example, 01 02 03 04 XOR 10 20 30 40 gives 11 22 33 44.
			// checkAndSign later requires this hint text to have been touched.
			String hintStr = IsoUtils.bytesToHex(IsoUtils.xorBytesLen(part1, part2, 4));
			signCanvas.setHintText(hintStr);
		}
	}

	private void showSignResult(final String text) {

		CommonUtils.dismissProgress();
		signCanvas.setEnabled(true);

		View content = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
		((TextView) content.findViewById(R.id.dialog_content_tv)).setText(text);
		// The dialog cannot be cancelled, so the user must choose one of the two buttons.
		new AlertDialog.Builder(this).setCustomTitle(content).setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// "Next" goes to ConsumeScreen only when no unsigned orders remain.
						// Otherwise it shows a toast and stays on this screen.
						if (AppContext.unsignedOrderCount <= 0) {
							startActivity(new Intent(QPSign.this, ConsumeScreen.class));
							finish();
						} else {
							CommonUtils.showToast(QPSign.this, "有未签名订单,请补签");
						}
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(QPSign.this, OrderScreen.class));
						finish();
					}
				}).create().show();
	}

	/****************************************
	 * 弹出冲正提示框
	 */
	private void showReversalDialog() {

		View content = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
		((TextView) content.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(content).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(QPSign.this, OrderScreen.class));
				finish();
			}
		}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/****************************************
	 * 检测并转换上送服务器
	 */
	private void checkAndSign() {
		// Checks run in order and stop at the first failure: something drawn, hint touched, at
		// least 6 strokes, network available, reader connected. For example, a drawing with 5
		// strokes gets only the stroke_limit toast.
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
		} else if (!signCanvas.isTextTouched()) {
			CommonUtils.showToast(this, getString(R.string.resign_tips));
		} else if (signCanvas.getStrokeCount() < 6) {
			CommonUtils.showToast(this, getString(R.string.stroke_limit));
		} else if (CommonUtils.isNetworkAvailable(this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				CommonUtils.showProgress(this);
				// Conversion and upload run off the main thread. Any exception escaping
				// convertAndSend is reported through the handler rather than crashing the thread.
				new Thread() {
					@Override
					public void run() {
						try {
							convertAndSend();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, -2, getString(R.string.sign_failed, "F6"));
						}
					}
				}.start();
			} else {
				// With no connected reader, the search screen opens with request code 200.
				// onActivityResult repeats the whole check when it returns RESULT_OK.
				Intent intent = new Intent(this, QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}
		} else {
			CommonUtils.showNetworkError(this);
		}
	}

	// 发送签名数据到服务器
	private void sendSignToServer() {

		AppLog.debug("上送签名！！---------------");
		try {

			Iso8583Message iso8583Message = new Iso8583Message();
			UnionPayBean payBean = new UnionPayBean();

			iso8583Message.setIsoData(TransType.SIGNATURE);
			payBean.setPan(AppContext.deviceSerialFlag);
			payBean.setAmount(AppContext.isoAmount);
			payBean.setRetrievalReferenceNumber(retrievalNo);
			payBean.setBatchNo(AppContext.batchNo);
			payBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			payBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			payBean.setCardAcceptorId(AppContext.getSecurityCode());

			// For the current trade (flag 2), field 55 and the picture are saved in preferences
			// under the retrieval number before sending, so they survive a failed upload. Handler
			// case 1 deletes them after success.
			if (signFlag == 2) {
				// Field 55 is set and saved only when deviceLinkFlag is "IC_CARD", with "4F00"
				// used when it is empty.
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
					if (TextUtils.isEmpty(field55))
						field55 = "4F00";
					AppLog.debug("save sign-f55 data to local, key:sign_f55_" + retrievalNo);
					AppContext.savePreferenceString(this, "sign_f55_" + retrievalNo, field55);
					AppLog.debug("save sign-f55 data to local, value:" + field55);
					payBean.setICSystemRelated(field55);
				}

				AppLog.debug("save sign-pic data to local, key:sign_pic_" + retrievalNo);
				String sign = IsoUtils.bytesToHex(signData);
				AppLog.debug("debug- sign size:" + sign.length());
				// 3000 hex characters equal 1500 bytes of jbg data. Anything longer is refused
				// before it is saved or sent.
				if (sign.length() > 3000) {
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.savePreferenceString(this, "sign_pic_" + retrievalNo, sign);
				AppLog.debug("save sign-pic data to local, value:" + sign);
				payBean.setSwitchingData(sign);

			} else if (signFlag == 1) {

				// For an order re-sign (flag 1), chip orders keep field55 or get "4F00", and other
				// orders get an empty field. The new picture is saved as well.
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55))
						field55 = "4F00";
				} else {
					field55 = "";
				}

				// 获取签名数据
				String sign = IsoUtils.bytesToHex(signData);
				AppLog.debug("debug- sign size:" + sign.length());
				if (sign.length() > 3000) {
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}
				payBean.setICSystemRelated(field55);

				AppContext.savePreferenceString(this, "sign_pic_" + retrievalNo, sign);
				AppLog.debug("save sign-pic data to local, key:sign_pic_" + retrievalNo);
				AppLog.debug("save sign-pic data to local, value:" + sign);
				payBean.setSwitchingData(sign);

			} else if (signFlag == 0) {

				// Flag 0 re-uploads stored data: a saved field 55 overrides the computed one. The
				// picture is read back from preferences with no length check.
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55))
						field55 = "4F00";
				} else {
					field55 = "";
				}

				AppLog.debug("read sign-f55 data from local, key:sign_f55_" + retrievalNo);
				String savedF55 = AppContext.getPreferenceString(this, "sign_f55_" + retrievalNo);
				if (!TextUtils.isEmpty(savedF55))
					field55 = savedF55;
				AppLog.debug("read sign-f55 data from local, value:" + field55);
				payBean.setICSystemRelated(field55);

				AppLog.debug("read sign-pic data from local, key:sign_pic_" + retrievalNo);
				String sign = AppContext.getPreferenceString(this, "sign_pic_" + retrievalNo);
				AppLog.debug("read sign-pic data from local, value:" + sign);
				payBean.setSwitchingData(sign);

			}

			payBean.setMsgTypeCode("22");
			iso8583Message.setUnionPay(payBean);

			// Passing this activity as the TextConverter means that building the message may call
			// convert, which can block for about 20 seconds waiting on the reader.
			byte[] data = MessageBuilder.buildMessage(iso8583Message, this);

			RequestSignPicBean req = new RequestSignPicBean();
			req.field5 = AppContext.getTfjDeviceUid();
			req.loginKey = AppContext.getLkValue();
			req.macKey = AppContext.getMkValue();
			req.operatorCode = AppContext.getOcValue();
			// The second argument to setData is the fixed "3000" for order re-signs and the
			// recorded transCostTime for the current trade.
			if (signFlag == 0 || signFlag == 1) {
				req.setData(data, "3000");
			} else {
				req.setData(data, String.valueOf(AppContext.transCostTime));
			}
			AppLog.debug("current-purchase-time:" + AppContext.transCostTime);

			SignPicHandler object = new SignPicHandler();
			ResponseSignPicBean rsp = object.send(req);

			AppLog.debug("debug- send" + rsp.responseCode);
			// Success needs "00" twice: first as the outer code from SignPicHandler, then as the
			// code inside the parsed 8583 reply. An inner failure is tagged E68# plus the inner
			// code. Outer codes "01" and "02" map to error_phone_mac, and any other outer code is
			// tagged E69#.
			if ("00".equals(rsp.responseCode)) {
				UnionPayBean resultPayBean = Iso8583Parser.parse(rsp.msg8583, this);

				AppLog.debug("debug- send2" + resultPayBean.additionalResponseData);
				if ("00".equals(resultPayBean.getResponseCode())) {
					MessageSender.sendMessage(handler, 1);
				} else {
					MessageSender.sendMessage(handler, -1, "E68#" + resultPayBean.getResponseCode());
				}
			}

			else if ("01".equals(rsp.responseCode) || "02".equals(rsp.responseCode)) {
				MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));

			} else {
				MessageSender.sendMessage(handler, -1, "E69#" + rsp.responseCode);
			}

		} catch (ItemIndexException e) {

			// An exception index of 1 selects the phone MAC message. Every other index selects the
			// 8583 MAC message.
			if (1 == e.index) {
				MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(handler, -1, getString(R.string.error_net));
		} catch (Exception e) {
			// Any other exception is reported as the bare code E70.
			MessageSender.sendMessage(handler, -1, "E70");
		}
	}

	@Override
	public String convert(String s) {
		// Converts the string to bytes, runs HexUtil.calculateMac on them, and passes the hex
		// result with argument 5 to AppContext.xposApi.a. The answer arrives asynchronously
		// through PosCallback.e(String).
		byte[] in = CommonUtils.toBytes(s);
		AppLog.debug("generateMacWithPos: " + HexUtil.bytesToHex(in));
		byte[] pinBlock = HexUtil.calculateMac(in);
		AppLog.debug("ecb: " + HexUtil.bytesToHex(pinBlock));
		// Both values are cleared so that a value left over from an earlier call is not taken as
		// this call's answer.
		mac = null;
		lastMac = null;
		AppContext.xposApi.a(HexUtil.bytesToHex(pinBlock), 5);
		int i = 0;
		// Polls every 200 ms, at most 101 times, for about 20 s in all. It stops once the callback
		// has stored this call's value in lastMac. On timeout null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				final String newMac = lastMac;
				AppLog.debug("sleep oldMac" + newMac + ",mac:" + mac);
				// Because mac was reset to null, the first non-null lastMac is accepted.
				if (newMac == null || newMac.equals(mac)) {
					i++;
					continue;
				}
				mac = newMac;
				break;
			} catch (InterruptedException e) {
				// 被中断时不计入等待次数，继续等待
			}
		}
		AppLog.debug("generate mac: " + mac);
		return mac;
	}

	/****************************************
	 * 签名图片转码
	 * 
	 * @throws Exception
	 */
	public void convertAndSend() throws Exception {

		// The canvas bitmap is made grayscale, reduced to a matrix and written as sign.bmp, then
		// decoded back. MonoBitmapEncoder writes signature.bmp, and JbigTools.bmp2jbg writes
		// test.jbg. Only a return of 0 from bmp2jbg counts as success, after which the jbg bytes
		// become signData and the upload runs on this same thread.
		Bitmap realSign = signCanvas.exportBitmap(true);
		realSign = BitmapUtils.toGrayscale(realSign);

		byte[][] signArray = BitmapCompressor.toMatrix(realSign);
		// The exported bitmap is recycled once its matrix is taken, since nothing reads it
		// afterwards.
		realSign.recycle();
		BitmapCompressor.saveAsBitmap(signArray, signBmpPath);

		Bitmap signBitmap = null;
		try {
			signBitmap = BitmapFactory.decodeFile(signBmpPath);
			if (signBitmap == null) {
				// Falls back to reading the same file through openFileInput when decodeFile
				// returns null.
				signBitmap = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
		}

		if (null != signBitmap) {
			MonoBitmapEncoder monoBitmapEncoder = new MonoBitmapEncoder();
			boolean isOK = monoBitmapEncoder.encodeBitmap(signBitmap, signaturePath);
			if (isOK) {
				// bmp 转 jbg
				AppLog.debug("bmp 转成  jbg----------" + signaturePath + "........+" + jbgPath);
				int jbglen = JbigTools.bmp2jbg(signaturePath, jbgPath);
				AppLog.debug("bmp 转成  jbg----------1");
				AppLog.debug(jbglen + "+++++++++");
				if (jbglen == 0) {
					signData = CommonUtils.readFileBytes(jbgPath);
					sendSignToServer();
					return;
				}
			}
		}
		// Each failed step (no bitmap, encoder returning false, nonzero bmp2jbg) ends here with
		// failure code F6.
		MessageSender.sendMessage(handler, -1, "F6");
	}

	/**
	 * Most methods are empty. Those with bodies either only log or answer the reader through
	 * AppContext.xposApi, and one stores lastMac.
	 */
	class PosCallback implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
			AppLog.debug("onRequestWaitingUser");
		}

		@Override
		public void a(int arg0, String arg1, String arg2) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e arg0) {
			AppLog.debug("onRequestDisplay: " + arg0);
		}

		@Override
		public void a(ArrayList<String> apps) {
			// Always passes 0, whatever the list holds.
			AppContext.xposApi.e(0);
		}

		@Override
		public void a(HashMap<String, String> arg0) {
		}

		@Override
		public void d(boolean arg0) {
		}

		@Override
		public void e() {
		}

		/**
		 * Supplies the value that convert's polling loop waits for. data must hold at least 8
		 * characters, or substring throws on the callback thread.
		 */
		@Override
		public void e(String data) {
			HexUtil.bytesToHex(HexUtil.bytesToHexAscii(HexUtil.hexToBytes(data)));
			// 取返回数据前 8 位作为 MAC
			lastMac = data.substring(0, 8);
		}

		@Override
		public void e(boolean arg0) {
		}

		@Override
		public void f() {
		}

		@Override
		public void f(String arg0) {
		}

		@Override
		public void f(boolean arg0) {
		}

		@Override
		public void g() {
		}

		@Override
		public void g(boolean arg0) {
		}

		@Override
		public void a(boolean arg0) {
		}

		@Override
		public void b(boolean arg0) {
		}

		@Override
		public void c(boolean arg0) {
		}

		@Override
		public void h() {
			// Always passes the fixed string "000000".
			AppContext.xposApi.f("000000");
		}

		@Override
		public void g(String arg0) {
		}

		@Override
		public void a(String arg0) {
		}

		@Override
		public void d(String arg0) {
		}

		@Override
		public void a(Hashtable<String, String> arg0) {
		}

		@Override
		public void a(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void a(byte[] result) {
		}

		@Override
		public void a(LinkedHashMap<Integer, String> arg0) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m arg0) {
		}

		@Override
		public void a(boolean arg0, String arg1) {
		}

		@Override
		public void a(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void a(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.k arg0) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i arg0) {
			AppLog.debug("onError: " + arg0);
		}

		@Override
		public void a(com.dspread.xpos.a_2.g arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void b() {
			// Leading zeros are stripped, so "000000001000" becomes "1000", and an all-zero amount
			// becomes an empty string. The result is passed with "156" and GOODS.
			String money = AppContext.isoAmount.replaceAll("^(0+)", "");
			AppContext.xposApi.a(money, "", "156", com.dspread.xpos.a_2.l.GOODS);
			AppLog.debug(money + "多少钱，多少钱！");
		}

		@Override
		public void b(com.dspread.xpos.a_2.m arg0) {
		}

		@Override
		public void b(String arg0) {
		}

		@Override
		public void b(Hashtable<String, String> arg0) {
		}

		@Override
		public void b(boolean arg0, String arg1) {
		}

		@Override
		public void b(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void b(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void b(boolean arg0, Hashtable<String, Object> arg1) {
		}

		@Override
		public void c() {
			AppContext.xposApi.f(true);
		}

		@Override
		public void c(String arg0) {
		}

		@Override
		public void c(Hashtable<String, String> arg0) {
		}

		@Override
		public void c(boolean arg0, String arg1) {
		}

		@Override
		public void d() {
			// Builds the device's current local time as 14 digits in yyyyMMddHHmmss order.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.xposApi.e(terminalTime);
		}

		@Override
		public void d(Hashtable<String, String> arg0) {
		}

		@Override
		public void h(String arg0) {
		}

		@Override
		public void i() {
		}

		@Override
		public void j() {
		}

		@Override
		public void k() {
		}

		@Override
		public void l() {
		}
	}

	@Override
	public void finish() {
		System.gc();
		// The handler reference is dropped before the normal finish runs.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case Activity.RESULT_OK:
			// Only request 200 is handled. After a successful reader search the full checkAndSign
			// sequence runs again, including the connection test.
			if (requestCode == 200) {
				checkAndSign();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// The stroke counter is reset along with the drawing, so the 6-stroke minimum counts
			// only new strokes.
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;

		case R.id.sign_sure:
			checkAndSign();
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

		boolean flag = true;

		// Volume keys are consumed with no action, because flag stays true. Back returns to
		// OrderScreen for order re-signs (flags 0 and 1), but for the current trade it shows the
		// reversal dialog instead.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;

		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	@Override
	protected void onPause() {
		// Hides any progress indicator while the activity is paused.
		CommonUtils.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers posListener again on every resume, so replies from the reader reach this
		// activity's PosCallback.
		AppContext.xposApi.a(posListener);
	}
}
