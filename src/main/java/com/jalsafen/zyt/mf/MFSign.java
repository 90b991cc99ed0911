/*
 * Collects a handwritten signature for a card transaction, turns it into a compressed monochrome
 * image and uploads it as an ISO 8583 signature message. Transaction data comes from intent extras
 * and AppContext globals (signFlag 2, a new transaction) or from a serialized Order (flags 0 and
 * 1), which also overwrites those globals. Flag 0 skips drawing and at once resends a signature
 * saved earlier in preferences; the other flags wait for the user to confirm a drawing. Signing
 * and sending run on worker threads and report back through resultHandler with codes -2, -1 and 1.
 * The activity is also the TextConverter for building and parsing messages, getting MACs from the
 * card reader's asynchronous callback.
 */
package com.jalsafen.zyt.mf;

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

import com.mf.mpos.lefu.CalcMacListener;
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
import java.io.UnsupportedEncodingException;

public class MFSign extends Activity implements View.OnClickListener, TextConverter {
	private ElecSign signCanvas = null;
	private String signBmpPath; // 画板点阵保存的bmp图片
	private String signatureBmpPath; // 用于jbig压缩的bmp图片
	private String jbgPath; // jbig压缩后的图片
	/**
	 * Filled by performSign from the JBIG file; only flags 1 and 2 hex-encode it in
	 * sendSignRequest, while flag 0 sends the stored preference text instead.
	 */
	private byte[] signData;
	/**
	 * 0 resends stored data for an order, 1 re-signs an order, 2 (the default) is a new
	 * transaction.
	 */
	private int signFlag = 2; // 签名类型，0、1时从订单信息取值
	private Order order = null;
	private String field55;
	private String retrievalRefNo;
	private String filesDirPath;
	/**
	 * Shared between convert and the card reader callback: the callback writes oldMac, and convert
	 * copies it into mac and returns it.
	 */
	private String mac = null;
	private String oldMac = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext
				.getMerchantName());
		
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		// Fixed file names in the private files directory, so each signing overwrites the previous
		// files.
		filesDirPath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDirPath + "sign.bmp";
		jbgPath = filesDirPath + "test.jbg";
		signatureBmpPath = filesDirPath + "signature.bmp";

		Intent intent = getIntent();
		retrievalRefNo = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55 = intent.getStringExtra("field55ForSign");
		// With no field 55 extra, the global device type flag is used instead.
		if (TextUtils.isEmpty(field55)) {
			field55 = AppContext.deviceTypeFlag;
		}

		// For flags 0 and 1 the "toSignOrderInfo" extra must be present. Its values are copied
		// into AppContext because sendSignRequest reads the PAN, amount, batch and trace numbers
		// from there.
		if (signFlag == 0 || signFlag == 1) {
			order = (Order) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.amountText = order.amount;
			AppContext.amountFen = CommonUtils.amountToFen(order.amount);
			retrievalRefNo = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}

		// Flag 0 needs no drawing, so the request is sent straight away, off the UI thread because
		// it uses the network.
		if (signFlag == 0) {
			CommonUtils.showLoading(this);
			new Thread() {

				@Override
				public void run() {
					sendSignRequest();
				}

			}.start();
		} else {
			String signHint = null;
			// Only flag 1 reaches this branch. For example, an orderTime of the form
			// "YYYY-MM-DD..." gives "MM-DD" from chars 5 to 9, which becomes "MMDD" before the
			// order number is appended.
			if (signFlag == 0 || signFlag == 1) {
				signHint = order.orderTime.substring(5, 10).replace("-", "")
						+ order.orderNo;
			} else {
				signHint = getIntent().getStringExtra("uniqueSrc");
			}
			// The hint must decode to at least 8 bytes (16 hex chars), or the copies below throw.
			// Bytes 0-3 and 4-7 are combined by xorBytesLen into the 4-byte value shown on the
			// canvas.
			byte[] raw = IsoUtils.hexToBytes(signHint);
			byte[] low = new byte[4];
			byte[] high = new byte[4];
			System.arraycopy(raw, 0, low, 0, 4);
			System.arraycopy(raw, 4, high, 0, 4);
			byte[] finalByte = IsoUtils.xorBytesLen(low, high, 4);
			signHint = IsoUtils.bytesToHex(finalByte);
			signCanvas.setHintText(signHint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 200 is the Bluetooth search that startSign opens when the reader is not
		// connected; on success the whole signing check is run again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 200:
				startSign();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showResultDialog(String hint) {
		CommonUtils.dismissLoading();
		signCanvas.setEnabled(true); // 激活所有touch事件
		String title = hint;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View divView = inflater.inflate(R.layout.dialog_content, null);
		TextView dialogTipsTxt = (TextView) divView
				.findViewById(R.id.dialog_content_tv);
		dialogTipsTxt.setText(title);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(divView)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Only goes back to the consume screen when no unsigned orders
								// remain. Otherwise the dialog closes with a toast and the user
								// stays here.
								if (AppContext.unsignedOrderCount <= 0) {
									startActivity(new Intent(MFSign.this,
											ConsumeScreen.class));
									finish();
								} else {
									CommonUtils.showToast(MFSign.this,
											"有未签名订单,请补签");
								}
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								startActivity(new Intent(MFSign.this,
										OrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * -2 only shows a toast and leaves files and stored data alone. -1 deletes the JBIG file but
	 * keeps the preferences so the order can be re-signed. 1 also clears the preferences.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case -2:
				CommonUtils.showToast(MFSign.this,
						getString(R.string.plz_sign));
				break;

			case -1:
				clearSignData(false);
				String result = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, result));
				break;

			case 1:
				// The guard keeps the unsigned order counter from going below zero.
				if(AppContext.unsignedOrderCount > 0){
					AppContext.unsignedOrderCount--;
				}
				clearSignData(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// The stroke count is reset with the drawing so the six-stroke minimum in startSign
			// starts over.
			signCanvas.setStrokeCount(0);
			signCanvas.clear();
			break;
		case R.id.sign_sure:
			startSign();
			break;
		}
	}

	private void startSign() {
		// Three checks in order: something was drawn, the hint text was touched, and at least 6
		// strokes were made.
		if (!signCanvas.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
			return;
		}

		if (!signCanvas.isTextTouched()) {
			CommonUtils.showToast(this, getString(R.string.resign_tips));
			return;
		}
		
		if(signCanvas.getStrokeCount() < 6){
			CommonUtils.showToast(this, getString(R.string.stroke_limit));
			return;
		}
		

		// The network is checked before the reader; a missing reader opens BtSearchMF, whose
		// result comes back through onActivityResult.
		if (CommonUtils.isNetworkAvailable(this)) {
			// 判断蓝牙设备是否连接
			if (CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				CommonUtils.showLoading(this);

				new Thread() {
					@Override
					public void run() {
						try {
							// Any exception from the image pipeline is reported as code -2 with
							// "F6".
							performSign();
						} catch (Exception e) {
							AppLog.error("sign err:", e);
							MessageSender.sendMessage(resultHandler, -2,
									getString(R.string.sign_failed, "F6"));
						}
					}

				}.start();

			} else {
				Intent svrIntent = new Intent(this, BtSearchMF.class);
				svrIntent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(svrIntent, 200);
			}

		} else {
			CommonUtils.alertNoNetwork(this);
		}
	}

	/**
	 * Runs on a worker thread. The canvas bitmap goes to grayscale, then a dot matrix, then
	 * sign.bmp; it is decoded back, re-encoded as monochrome signature.bmp, compressed to test.jbg
	 * and read into signData. A failure at any step ends in the same -2 "F6" message.
	 */
	public void performSign() throws Exception {

		// 1.先对画板的图片进行灰度化
		Bitmap orginBitmap = signCanvas.exportBitmap(true);
		Bitmap spicalBitmap = BitmapUtils.toGrayscale(orginBitmap);

		// 2.将bitmap转换为点阵
		byte[][] largeImageBuffer = BitmapCompressor.toMatrix(spicalBitmap);

		// spicalBitmap需要recycle，否则内存会很快爆掉
		spicalBitmap.recycle();

		// 3.将点阵保存为bmp文件
		BitmapCompressor.saveAsBitmap(largeImageBuffer, signBmpPath);

		Bitmap bmpForMF;

		try {
			// If decoding by path returns null, the same sign.bmp is read through openFileInput;
			// any exception leaves the bitmap null.
			bmpForMF = BitmapFactory.decodeFile(signBmpPath);
			if (bmpForMF == null) {
				bmpForMF = BitmapUtils.decodeStream(this
						.openFileInput("sign.bmp"));
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception" + e);
			bmpForMF = null;
		}
		if (bmpForMF != null) {
			MonoBitmapEncoder mb = new MonoBitmapEncoder();
			if (mb.encodeBitmap(bmpForMF, signatureBmpPath)) {
				int jbg = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);

				// Only a return of 0 from bmp2jbg leads to reading the file and sending.
				if (jbg == 0) {
					signData = CommonUtils.readFileBytes(jbgPath);
					// 发签名请求
					sendSignRequest();
					return;
				}
			}
		}
		MessageSender.sendMessage(resultHandler, -2,
				getString(R.string.sign_failed, "F6"));
	}

	/**
	 * Called on a worker thread. Builds the signature request from AppContext and this activity's
	 * fields, sends it, and checks two response codes: the outer code of the transport reply, then
	 * the code inside the parsed 8583 message. For example, outer "00" with inner "05" reports
	 * "E68#05".
	 */
	private void sendSignRequest() {
		try {
			Iso8583Message signInfo = new Iso8583Message();
			UnionPayBean signReqBean = new UnionPayBean();

			signInfo.setIsoData(TransType.SIGNATURE);
			signReqBean.setPan(AppContext.deviceSerialFlag);
			signReqBean.setAmount(AppContext.amountFen);

			signReqBean.setRetrievalReferenceNumber(retrievalRefNo);

			signReqBean.setBatchNo(AppContext.batchNo);
			signReqBean.setSystemsTraceAuditNumber(AppContext.traceNo);

			signReqBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			signReqBean.setCardAcceptorId(AppContext.getSecurityCode());

			if (signFlag == 2) {
				// For IC card reads, field 55 is stored under "sign_f55_" plus the reference
				// number so it is kept for a later attempt.
				if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
					// 保存icc信息
					// key: "sign_f55_" + retrievalRefNo

					AppContext.savePreference(this, "sign_f55_"
							+ retrievalRefNo, field55);
					signReqBean.setICSystemRelated(field55);
				}
				String hexSignData = IsoUtils.bytesToHex(signData);
				// hexSignData字符长度超过3000的，直接放弃提交
				if (hexSignData.length() > 3000) {
					MessageSender.sendMessage(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}

				// Saved before sending so a later flag 0 resend can reuse the same image.
				AppContext.savePreference(this, "sign_pic_" + retrievalRefNo,
						hexSignData);
				signReqBean.setSwitchingData(hexSignData);
			} else if (signFlag == 1) {
				// IC orders send field 55, or "4F00" when it is empty; non-IC orders send an empty
				// field 55.
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				String hexSignData = IsoUtils.bytesToHex(signData);
				if (hexSignData.length() > 3000) {
					MessageSender.sendMessage(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				signReqBean.setICSystemRelated(field55);
				AppContext.savePreference(this, "sign_pic_" + retrievalRefNo,
						hexSignData);
				signReqBean.setSwitchingData(hexSignData);
			} else if (signFlag == 0) {
				if ("Y".equals(order.isIC)) {
					if (TextUtils.isEmpty(field55)) {
						field55 = "4F00";
					}
				} else {
					field55 = "";
				}
				signReqBean.setICSystemRelated(field55);
				// Reads the hex image saved by an earlier flag 1 or 2 attempt for the same
				// reference number.
				signReqBean.setSwitchingData(AppContext
						.getPreferenceString(this, "sign_pic_" + retrievalRefNo));
			}
			signReqBean.setMsgTypeCode("22");
			signInfo.setUnionPay(signReqBean);

			// This activity is passed as the TextConverter, so getting the MAC can block this
			// thread while convert polls the reader.
			byte[] build2 = MessageBuilder.buildMessage(signInfo, this);

			RequestSignPicBean msgBean = new RequestSignPicBean();
			msgBean.field5 = AppContext.getTfjDeviceUid();
			msgBean.loginKey = AppContext.getLkValue();
			msgBean.macKey = AppContext.getMkValue();
			msgBean.operatorCode = AppContext.getOcValue();

			// Orders re-signed from the order list (flags 0 and 1) use the fixed code "3000". A
			// new transaction uses AppContext.transTime.
			if (signFlag == 0 || signFlag == 1) {
				msgBean.setData(build2, "3000");
			} else {
				msgBean.setData(build2, String.valueOf(AppContext.transTime));
			}
			// Blocking network call; socket failures are caught below and reported as a network
			// error.
			ResponseSignPicBean response = new SignPicHandler().send(msgBean);

			if ("00".equals(response.responseCode)) {
				AppLog.info("++++++++++++++++++ MFSign  ------->   PosMessageDecoder.decoding ");
				UnionPayBean bean = Iso8583Parser.parse(response.msg8583, this);

				if ("00".equals(bean.getResponseCode())) {
					MessageSender.sendMessage(resultHandler, 1);
				} else {
					MessageSender.sendMessage(resultHandler, -1, "E68#"
							+ bean.getResponseCode());
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				MessageSender.sendMessage(resultHandler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(resultHandler, -1, "E69#"
						+ response.responseCode);
			}
		} catch (ItemIndexException e) {
			// An ItemIndexException with index 1 gets the phone MAC message; any other index gets
			// the 8583 MAC message.
			if (1 == e.index) {
				MessageSender.sendMessage(resultHandler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(resultHandler, -1,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(resultHandler, -1,
					getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.error("fatal err:", e);
			MessageSender.sendMessage(resultHandler, -1, "E70");
		}
	}

	private void clearSignData(boolean clearPrefData) {
		// Only test.jbg is deleted; sign.bmp and signature.bmp stay until the next signing
		// overwrites them.
		File jbt = new File(jbgPath);

		if (jbt.exists()) {
			jbt.delete();
		}
		// Preferences are cleared only after success (true), so failed attempts can still be
		// resent.
		if (clearPrefData) {
			// 签名完成后，清除保存的签名数据
			AppContext.removePreference(this, "sign_f55_" + retrievalRefNo);
			AppContext.removePreference(this, "sign_pic_" + retrievalRefNo);
		}
	}

	@Override
	public void finish() {
		System.gc();
		// Drops the handler reference when the activity closes.
		resultHandler = null;
		super.finish();
	}

	@Override
	protected void onPause() {
		// Hides the loading indicator when the activity leaves the foreground.
		CommonUtils.dismissLoading();
		super.onPause();
	}

	@Override
	public String convert(String macXORSource) {
		CalcMacListener oldmacListener = new CalcMacListener() {

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					oldMac = new String(mac,"US-ASCII");
				} catch (UnsupportedEncodingException e) {}
			}

			@Override
			public void onError(int code, String msg) {
				MessageSender.sendMessage(resultHandler, -1,
						"E66#" + code);
			}
			
		};

		mac = null;
		oldMac = null;
		AppContext.mfApi.MfcalculateMac(CommonUtils.stringToBytes(macXORSource
				 + "0000000000000000"), oldmacListener);
		AppLog.info("++++++++++++++++++ macXORSource MFSign ------->  " + macXORSource
				+ "  oldMac -----> " + oldMac);
		// 轮询等待设备返回新的MAC，每次间隔200毫秒
		int y = 0;
		// Polls every 200 ms for up to 101 rounds (about 20.2 s) until the device callback stores
		// a MAC for this call. If none arrives in time, null is returned.
		while (y <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null) {
					// mac was reset to null above, so any non-null oldMac from the callback ends
					// the loop.
					if(!oldMac.equals(mac)){
						mac = oldMac;
						break;
					}
				}
			} catch (InterruptedException e) {
				// An interrupted sleep skips y++, so interruptions do not count toward the 101
				// rounds.
				continue;
			}
			y++;
		}
		return mac;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed with no action. Back returns order re-signing (flags 0 and 1)
		// to the order list; a new transaction asks first through the reversal dialog.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:

			break;
		case KeyEvent.KEYCODE_BACK:
			if ((signFlag == 0 || signFlag == 1)) {
				startActivity(new Intent(this,OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			break;
		default:
			consume = super.onKeyDown(keyCode, event);
			break;
		}
		return consume;
	}

	/**
	 * The positive button leaves for the order list, and the negative button only closes the
	 * dialog so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View divView = inflater.inflate(R.layout.dialog_content, null);
		TextView dialogTipsTxt = (TextView) divView
				.findViewById(R.id.dialog_content_tv);
		dialogTipsTxt.setText(R.string.reversale_tips);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(divView)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(MFSign.this,
										OrderScreen.class));
								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
	}
}
