/*
 * Collects a handwritten signature for a card transaction, compresses it to a JBIG image and sends
 * it as an ISO 8583 signature message, or resends a signature stored earlier. initViews reads the
 * intent: signFlag 2 signs a fresh transaction whose data already sits in AppContext, 1 signs a
 * stored order, and 0 resends stored signature data with no drawing. On confirmation, startSign
 * checks the drawing and runs prepareSignImage on a worker thread, which ends in sendSignData.
 * Results reach the UI thread as handler messages 1, -1 and -2. AppContext fields and preferences
 * keyed by the retrieval reference are state shared across these steps.
 */
package com.jalsafen.zyt.ic;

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
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dornenex.device.callback.BytesCallback;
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
import com.jalsafen.zyt.ty.BtSearchTy;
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

/**
 * 电子签名页面 
 */
public class ICSign extends Activity implements OnClickListener, TextConverter {

	/**
	 * Drawing canvas; the source of the exported bitmap and of the stroke and hint checks in
	 * startSign.
	 */
	private ElecSign signView = null;
	/**
	 * All set by initViews under the app files directory, so clearSignCache and prepareSignImage
	 * depend on initViews having run.
	 */
	private String signBmpPath, jbgPath, signaturePath, basePath;
	/**
	 * 2 means a fresh signature, 1 a stored order to sign, 0 a stored order whose saved signature
	 * is resent.
	 */
	private int signFlag = 2;
	/**
	 * retrievalRef is the suffix of the "sign_f55_" and "sign_pic_" preference keys that hold data
	 * for resending.
	 */
	private String retrievalRef,field55;
	/**
	 * JBIG file bytes, set by prepareSignImage just before sendSignData in modes 1 and 2, then
	 * sent as hex.
	 */
	private byte[] signData;
	private Order order = null;
	/**
	 * receivedResult is written by the device callback and read by the polling loop in convert;
	 * lastResult is what convert returns.
	 */
	private String lastResult = null, receivedResult = null;

	/**
	 * Constructed with the activity, so it runs on the thread that created the activity; worker
	 * threads post outcomes here to touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			CommonUtils.hideLoading();
			// Every outcome hides the loading view and sets firstRunFlag before branching.
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case  1 : 
				// The unsigned order count is decremented on success but never below zero.
				if (AppContext.unsignedOrderCount > 0) {
					AppContext.unsignedOrderCount--;
				}
				// Success also deletes the stored signature and IC data, as nothing is left to
				// resend.
				clearSignCache(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			case -1 :
				// Failure removes only the JBIG file and keeps the preferences, so the signature
				// can be resent in mode 0; a null msg.obj gives an empty description.
				clearSignCache(false);
				String errorDesc = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, errorDesc));
				break;
			case -2 :
				// Shows only a short message, leaving the user on this screen to sign again.
				CommonUtils.showMessage(ICSign.this, getString(R.string.plz_sign));
				break;
			}
		}
	};
	
	/**
	 * 清除签名缓存文件
	 * @param needDelCache 是否清除缓存
	 */
	private void clearSignCache(boolean needDelCache){
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		// True only after a successful send.
		if (needDelCache) {
			AppContext.removePreferenceString(this, "sign_f55_" + retrievalRef);
			AppContext.removePreferenceString(this, "sign_pic_" + retrievalRef);
		}
	}
	
	/**
	 * Must run before any send, since it fixes the paths, the mode and the AppContext values that
	 * sendSignData reads.
	 */
	private void initViews(){
		((TextView)findViewById(R.id.amount)).setText(AppContext.stateJ);
		((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		
		signView = (ElecSign)findViewById(R.id.es_canvas_02);
		basePath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = basePath + "sign.bmp";
		jbgPath = basePath + "test.jbg";
		signaturePath = basePath + "signature.bmp";
		
		Intent intent = getIntent();
		retrievalRef = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55 = intent.getStringExtra("field55ForSign");
		// With the extra absent or empty, field55 falls back to AppContext.deviceTypeFlag.
		if(TextUtils.isEmpty(field55)){
			field55 = AppContext.deviceTypeFlag;
		}
		// For stored orders the serialized Order replaces the intent values and refills the
		// AppContext fields; the order extra must be present or order.icData throws.
		if(signFlag == 1 || signFlag == 0){
			order = (Order)intent.getSerializableExtra("toSignOrderInfo");
			field55 = order.icData;			
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.stateJ = order.amount;
			// stateI holds the amount converted to fen from the order's amount string.
			AppContext.stateI = CommonUtils.parseAmountToFen(order.amount);
			retrievalRef = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}
		// Mode 0 sends at once on a worker thread, because sendSignData does network and blocking
		// device calls; no hint is drawn.
		if(signFlag == 0 ){// 使用本地保存的签名数据直接发送
			CommonUtils.showLoading(this);
			new Thread(){
				@Override
				public void run() {
					sendSignData();
				}
			}.start();
		}else{// 生成校验码显示在签名区域
			byte[] uniqueBytes;
			// In this branch signFlag 1 builds the hex source from characters 5 to 9 of orderTime
			// without dashes followed by orderNo; otherwise the uniqueSrc extra supplies it.
			if(signFlag == 1 || signFlag == 0){
				uniqueBytes = IsoUtils.hexToBytes(order.orderTime.substring(5, 10).replace("-", "")
						+ order.orderNo);
			}else{
				uniqueBytes = IsoUtils.hexToBytes(getIntent().getStringExtra("uniqueSrc"));
			}
			byte[] searchCode = new byte[4];
			byte[] rawData = new byte[4];
			// uniqueBytes needs at least 8 bytes (16 hex characters) or arraycopy throws.
			System.arraycopy(uniqueBytes, 0, searchCode, 0, 4);
			System.arraycopy(uniqueBytes, 4, rawData, 0, 4);
			// Bytes 0 to 3 are XORed with bytes 4 to 7, for example 0x12 with 0x34 gives 0x26, and
			// the 4 results become 8 hex characters.
			String checkCode = 
					IsoUtils.bytesToHex(IsoUtils.xorBytesLen(searchCode, rawData, 4));
			// The code is drawn on the canvas; startSign later checks isTextTouched on the same
			// view.
			signView.setHintText(checkCode);		
		}
	}

	/** 签名 结果 展示窗口 */
	private void showResultDialog(String content) {
		// Re-enables the canvas so the screen is usable while the dialog is up.
		CommonUtils.hideLoading();
		signView.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View customTitle = inflater.inflate(R.layout.dialog_content, null);
		((TextView) customTitle.findViewById(R.id.dialog_content_tv)).setText(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCustomTitle(customTitle)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Leaves for a new payment only when no unsigned orders remain; otherwise
						// the dialog closes and a message asks for the missing signatures.
						if (AppContext.unsignedOrderCount <= 0) {
							startActivity(new Intent(ICSign.this, ConsumeScreen.class));
							finish();
						}
						else {
							CommonUtils.showMessage(ICSign.this, "有未签名订单,请补签");							
						}
					}
				});
		// Always leaves for the order list, whatever the unsigned count.
		builder.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				startActivity(new Intent(ICSign.this, OrderScreen.class));
				finish();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Shown on back for fresh signatures only; OK leaves for the order list, the other button
	 * closes the dialog and keeps the canvas.
	 */
	private void showReversalDialog(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View customTitle = inflater.inflate(R.layout.dialog_content, null);
		((TextView) customTitle.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCustomTitle(customTitle)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(ICSign.this, OrderScreen.class));
							finish();
						}
					})
				.setNegativeButton(R.string.resume_sign,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();		
	}
	
	private void startSign(){
		// Checks run in order: something drawn, hint touched, then at least 6 strokes; the first
		// failing check shows its message and stops.
		if (!signView.hasDrawn()) {
			CommonUtils.showMessage(this, getString(R.string.sign_tips));
		} else if (!signView.isTextTouched()) {
			CommonUtils.showMessage(this, getString(R.string.resign_tips));
		} else if (signView.getStrokeCount() < 6) {
			CommonUtils.showMessage(this, getString(R.string.stroke_limit));
		} else {
			if (CommonUtils.isNetworkAvailable(this)) {
				// IC devices build and send on a worker thread; any thrown exception posts -2.
				if (CommonUtils.isDeviceType(DeviceModel.IC)) {
					CommonUtils.showLoading(this);
					new Thread(){
						@Override
						public void run() {
							try {
								prepareSignImage();
							} catch (Exception e) {
								MessageSender.sendMessage(ICSign.this.handler, -2, getString(R.string.sign_failed, "F6"));
							}
						}						
					}.start();
				}
				else {
					// Other devices first open BtSearchTy with request code 200; onActivityResult
					// calls startSign again on success, rerunning all checks.
					Intent intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}
			}
			else {
				CommonUtils.showNetworkError(this);
			}
		}
	}

	/** 发送签名数据 */
	private void sendSignData() {
		// Runs on a worker thread; every outcome is posted to the handler, never shown directly.
		try {
			final Iso8583Message isoData = new Iso8583Message();
			UnionPayBean unionPay = new UnionPayBean();
			// 下面是做签名
			isoData.setIsoData(TransType.SIGNATURE);
			unionPay.setPan(AppContext.deviceSerialFlag);
			unionPay.setAmount(AppContext.stateI);
			unionPay.setRetrievalReferenceNumber(retrievalRef);
			unionPay.setBatchNo(AppContext.batchNo);
			unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			// A fresh signature stores field55 before the default is applied, so mode 0 may read
			// an empty value and apply the default itself.
			if (signFlag == 2) {
				if("IC_CARD".equals(AppContext.deviceLinkFlag)){ // 需要IC卡相关字段
					AppContext.savePreferenceString(this, "sign_f55_" + retrievalRef, field55);
					if(TextUtils.isEmpty(field55)){// 无IC数据时使用默认值
						field55 = "4F00";
					}
					unionPay.setICSystemRelated(field55);					
				}
				String signStr = IsoUtils.bytesToHex(signData);
				/* 签名串存入本地，以便补签 */
				if(signStr.length() > 3000){
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}else{
					// Stored before sending, so a failed send can be retried with mode 0.
					AppContext.savePreferenceString(this, "sign_pic_" + retrievalRef, signStr);
					unionPay.setSwitchingData(signStr);
				}
			}
			else if(signFlag ==1){
				String signStr = IsoUtils.bytesToHex(signData);
				if(signStr.length() > 3000){
					MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				}else{
					// IC data is sent only when the order is marked "Y"; otherwise field55 is
					// emptied.
					if("Y".equals(order.isIC)){
						if(TextUtils.isEmpty(field55)){// 无IC数据时使用默认值
							field55 = "4F00";
						}
					}else{
						field55 = "";
					}
					unionPay.setICSystemRelated(field55);
					AppContext.savePreferenceString(this, "sign_pic_" + retrievalRef, signStr);
					unionPay.setSwitchingData(signStr);
				}				
			}else if(signFlag==0){// 使用本地保存的签名数据
				// Both the IC data and the signature come from preferences; order is non-null here
				// because initViews loaded it for mode 0.
				field55 = AppContext.getPreferenceString(this, "sign_f55_" + retrievalRef);
				if("Y".equals(order.isIC)){
					if(TextUtils.isEmpty(field55)){// 无IC数据时使用默认值
						field55 = "4F00";
					}
				}else{
					field55 = "";
				}
				unionPay.setICSystemRelated(field55);
				unionPay.setSwitchingData(AppContext.getPreferenceString(this, "sign_pic_" + retrievalRef));
			}
			// The same type code is used in all three modes.
			unionPay.setMsgTypeCode("22");
			isoData.setUnionPay(unionPay);
			
			// 组装8583报文
			byte[] unionPayBytes = MessageBuilder.buildMessage(isoData, this);
			// 报文包装整体
			RequestSignPicBean reqBean = new RequestSignPicBean();
			// Session values from AppContext wrap the 8583 bytes.
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			// 发送数据
			if(signFlag == 0 || signFlag == 1){
				// Resend modes pass a fixed "3000"; a fresh signature passes AppContext.transCostTime.
				reqBean.setData(unionPayBytes, "3000");// 补签设置为3000
			}else{
				reqBean.setData(unionPayBytes, String.valueOf(AppContext.transCostTime));
			}
			SignPicHandler signHandler = new SignPicHandler();
			// Blocks until the server answers; network failures arrive as SocketCoreException.
			ResponseSignPicBean bean = signHandler.send(reqBean);
			AppLog.logDebug("debug- send" + bean.responseCode + bean.toString());
			
			// Success needs "00" twice: once in the outer response, then as the response code
			// inside the parsed 8583 message.
			if ("00".equals(bean.responseCode)) {
				// 解析报文
				UnionPayBean uPay = Iso8583Parser.parse(bean.msg8583, this);
				AppLog.logDebug("debug- send2" + uPay.errMsg);
				if ("00".equals(uPay.getResponseCode())) {// 签名成功
					MessageSender.sendMessage(handler, 1);
				}
				else {	// 签名失败
					MessageSender.sendMessage(handler, -1, "E68#" + uPay.getResponseCode());
				}
			}
			else if ("01".equals(bean.responseCode) || "02".equals(bean.responseCode)) {	// MAC校验失败
				MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			}
			else {	// 其他错误码
				MessageSender.sendMessage(handler, -1, "E69#" + bean.responseCode);
			}
		} catch (ItemIndexException e) {
			// Index 1 maps to the phone MAC message and any other index to the 8583 MAC message;
			// other exceptions report E70.
			if (1 == e.index) {	// Phone MAC校验错误
				MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			}
			else {
				MessageSender.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(handler, -1, getString(R.string.error_net));
		} catch (Exception e) {
			MessageSender.sendMessage(handler, -1, "E70");
		}
	}
	
	// 通过设备处理数据并等待返回结果
	@Override
	public String convert(String rawText) {
		// Resets both results first so a reply from an earlier call is never taken as this one's.
		String toPrint = rawText;
		receivedResult = null;
		lastResult = null;
		// Sixteen '0' characters are appended to the text before padding and sending.
		AppContext.lefuApi.sendData(CommonUtils.padStringData(toPrint + "0000000000000000"), new BytesCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				// An error posts -1 but leaves receivedResult null, so the loop below runs its
				// full time and returns null.
				MessageSender.sendMessage(ICSign.this.handler, -1, "E66#" + errorCode);
			}

			@Override
			public void onData(byte[] data) {

				try {
					// A decoding failure also leaves receivedResult null.
					receivedResult = new String(data, "US-ASCII");
				}
				catch (UnsupportedEncodingException e) {
				}
			}
		});
		// Polls every 200 ms for at most 101 rounds (about 20 s). A reply to this call ends the
		// wait early; if no reply arrives, null is returned.
		for (int i = 0; i <= 100; i++) {
			try {
				Thread.sleep(200);
				if (receivedResult != null && (!receivedResult.equals(lastResult))) {
					lastResult = receivedResult;
					break;
				}
			}
			catch (InterruptedException ex) {
				// 被中断的等待不计入次数
				i--;
			}
		}
		return lastResult;
	}
	
	
	/** 准备签名图片 */
	public void prepareSignImage() throws Exception {
		// 将手写图片转换为灰度位图
		Bitmap signBitmap = BitmapUtils.toGrayscale(signView.exportBitmap(true));

		// 压缩位图并保存
		byte[][] mono = BitmapCompressor.toMatrix(signBitmap);
		// The matrix is all that later steps use, so the bitmap is freed right away.
		signBitmap.recycle();
		BitmapCompressor.saveAsBitmap(mono, signBmpPath);

		// 将签名位图转换为单色位图
		Bitmap bmp = null;
		try {
			// If decodeFile returns null, the same file is read again through openFileInput, which
			// opens "sign.bmp" in the files directory.
			bmp = BitmapFactory.decodeFile(signBmpPath);
			if (bmp == null) {
				bmp = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
			}
		}
		catch (Exception be) {
			AppLog.logError("BitmapFactory.decode exception" + be);
		}
		// A failed decode, failed mono encoding or nonzero JBIG result all fall through to the -2
		// message below.
		if (bmp != null) {
			MonoBitmapEncoder mnEncoder = new MonoBitmapEncoder();
			if (mnEncoder.encodeBitmap(bmp, signaturePath)) {
				int valid = JbigTools.bmp2jbg(signaturePath, jbgPath);
				// Only a zero result from bmp2jbg sets signData and sends. Any other result posts
				// a failure.
				if (valid == 0) {
					signData = CommonUtils.readFileBytes(jbgPath);
					sendSignData();
					return;
				}
			}
		}
		MessageSender.sendMessage(ICSign.this.handler, -2, getString(R.string.sign_failed, "F6"));
	}
	
	@Override
	public void finish() {
		System.gc();
		// Drops the handler reference before the activity closes.
		handler = null;
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from request 200 reruns startSign.
		if (RESULT_OK == resultCode && 200 == requestCode) {
			startSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear://清空手写区域
			// The stroke count is reset with the canvas so the 6-stroke limit counts only new
			// strokes.
			signView.setStrokeCount(0);
			signView.clear();
			break;
		case R.id.sign_sure://确定签名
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
		boolean result = true;
		// Volume keys are consumed and do nothing, since result stays true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			//dialog提示是否冲正
			if(signFlag==1||signFlag==0){
				startActivity(new Intent(this,OrderScreen.class));
				finish();
			}else{
				showReversalDialog();				
			}
		 
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		// Hides any loading view left by a worker thread when the screen loses focus.
		CommonUtils.hideLoading();
		super.onPause();
	}
}
