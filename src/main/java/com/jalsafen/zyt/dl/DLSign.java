/*
 * Collects a handwritten signature on a canvas, turns it into a JBIG-compressed image and uploads
 * it with the transaction details as an ISO 8583 message, then shows the outcome. In the normal
 * flow initView reads the Intent and shows a hint derived from the order. The confirm button then
 * runs startSignFlow, which checks the drawing, the network and the DL device and starts a worker
 * thread for prepareSignData, which finally calls sendSignMessage. The batch reversal flow skips
 * the canvas and calls sendSignMessage at once with data cached by an earlier attempt. Worker
 * threads report back only through resultHandler, and convert polls oldMac, lastMac and macError,
 * which a MAC callback fills in.
 */
package com.jalsafen.zyt.dl;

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
import com.zaldalia.p27.lib.swiper.b;
import com.zaldalia.p27.lib.e.a_2;

import java.io.File;

public class DLSign extends Activity implements View.OnClickListener, TextConverter{
	/**
	 * Values of signFlag read from the Intent. MANUAL_LOGIN_IN_SIGN_FLAG and
	 * SELECTED_REVERSAL_CONSUME_FLAG are both 1, so a single-order reversal takes the manual
	 * branch in sendSignMessage, and a missing extra defaults to 2, the auto branch.
	 */
	private static final int BATCH_REVERSAL_CONSUME_FLAG = 0;
	private static final int SELECTED_REVERSAL_CONSUME_FLAG = 1;
	private static final int MANUAL_LOGIN_IN_SIGN_FLAG = 1;
	private static final int AUTO_LOGIN_IN_SIGN_FLAG = 2;
	/**
	 * The RESULT_FLAG values are the msg.what codes posted to resultHandler; the request code tags
	 * the Bluetooth search activity so onActivityResult can resume the flow.
	 */
	private static final int RESULT_FLAG_OK = 1;
	private static final int RESULT_FLAG_ERROR = -1;
	private static final int RESULT_FLAG_RESET_SIGN = -2;
	private static final int REQUEST_CODE_CONNECT_BLUETOOTH_DEVICE = 200;

	private ElecSign elecSign = null;
	/**
	 * IC card data that is sent and cached per reference number in the auto flow; when the Intent
	 * carries none, AppContext.deviceTypeFlag is used instead.
	 */
	private String field55ForSign;
	/**用于电子签名时标识是 否消费交始化上送 55域*/
	private int signFlag = 2;
	private Order order =null;
	private String retrievalReferenceNumber;
	/**
	 * Holds the MAC last returned by convert; a callback value equal to it is treated as not yet
	 * new.
	 */
	private String lastMac=null;
	private String oldMac=null;
	/**
	 * Volatile because the MAC callback may set it on another thread while convert polls it; null
	 * means no error so far.
	 */
	private volatile String macError=null;
	
    /**
     * All four live under the app's private files directory: sign.bmp is the dot-matrix image,
     * signature.bmp its mono encoding, and test.jbg the JBIG output that is sent.
     */
    private String signJbgPath,signatureBmpPath,signBmpPath,filesDirPrefix;
	/**
	 * Contents of test.jbg, read only after bmp2jbg returns 0; both sign branches of
	 * sendSignMessage hex-encode it.
	 */
	private byte [] signData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initView();
	}
	private void initView() {
		TextView bill = (TextView)findViewById(R.id.amount);
		bill.setText(AppContext.amountText);
		((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
		
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		
		elecSign = (ElecSign)findViewById(R.id.es_canvas_02);
		
		filesDirPrefix = getApplicationContext().getFilesDir()+"/";
		signBmpPath = filesDirPrefix+"sign.bmp";
		signJbgPath = filesDirPrefix+"test.jbg";
		signatureBmpPath = filesDirPrefix+"signature.bmp";
		
		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag",2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.deviceTypeFlag;
		}
	    //用于批量补单
		if (signFlag==BATCH_REVERSAL_CONSUME_FLAG || signFlag==SELECTED_REVERSAL_CONSUME_FLAG) {
			order = (Order)intent.getSerializableExtra("toSignOrderInfo");
			AppContext.deviceSerialFlag = order.realCardNo;
			AppContext.amountText = order.amount;
			AppContext.transAmount = CommonUtils.formatAmount(order.amount);
			retrievalReferenceNumber = order.orderNo;
			AppContext.batchNo = order.batchNo;
			AppContext.traceNo = order.traceNo;
		}
		
		// A batch reversal needs no new drawing, so a worker thread sends the cached data at once.
		// The progress dialog stays up until resultHandler dismisses it.
		if (signFlag== BATCH_REVERSAL_CONSUME_FLAG) { //补单流程的，直接显示结果
			CommonUtils.showProgress(this);
			new Thread(){
				public void run(){
					sendSignMessage();
				}
			}.start();
		} else {
			// The hint source is a hex string: either characters 5 to 9 of the order time with
			// dashes removed followed by the order number, or the uniqueSrc extra. It must decode
			// to at least 8 bytes, or the copies below throw.
			byte[] bytes = IsoUtils.hexToBytes(signFlag==SELECTED_REVERSAL_CONSUME_FLAG	?	/*补单单个流程*/
					order.orderTime.substring(5, 10).replace("-", "")+order.orderNo	: getIntent().getStringExtra("uniqueSrc")	);
			// XORs bytes 0 to 3 with bytes 4 to 7; for example, 11 22 33 44 and 01 02 03 04 give
			// the hint 10203040.
			byte[] xb_1 = new byte[4];
			byte[] xb_2 = new byte[4];
			System.arraycopy(bytes, 0, xb_1, 0, 4);
			System.arraycopy(bytes, 4, xb_2, 0, 4);
			String hint = IsoUtils.bytesToHex(IsoUtils.xorBytesLen(xb_1, xb_2, 4));
			elecSign.setHintText(hint);
		}
	}
	
	/**
	 * Created on the main thread, so messages sent from worker threads are handled on the UI
	 * thread; every message dismisses the progress dialog first.
	 */
	private Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgress();
			AppContext.firstRunFlag = true;
			switch (msg.what) {
			case RESULT_FLAG_OK:
				// On success the cached field 55 and picture for this reference number are
				// cleared. On failure they are kept, so a later batch reversal can read them back
				// under the same keys.
				cleanupSignFiles(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			case RESULT_FLAG_ERROR:
				cleanupSignFiles(false);
				String info = msg.obj==null ? "" : (String)msg.obj;
				showResultDialog(getString(R.string.sign_failed, info) );
				break;
			// RESET_SIGN comes from a failure in prepareSignData and only asks for a new
			// signature, leaving the screen open.
			case RESULT_FLAG_RESET_SIGN:
				CommonUtils.showToast(DLSign.this ,getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}};
		
	/**
	 * The JBIG file is removed in every case; the AppContext values are removed only when
	 * deleteCache is true.
	 */
	private void cleanupSignFiles(boolean deleteCache) {
		// delete jbig  
		File tempFile = new File(signJbgPath);
		if (tempFile.exists()) tempFile.delete();
		if (deleteCache) {
			AppContext.removeValue(DLSign.this, "sign_f55_"+retrievalReferenceNumber);
			AppContext.removeValue(DLSign.this, "sign_pic_"+retrievalReferenceNumber);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			elecSign.clear();
			break;
		case R.id.sign_sure:
			startSignFlow();
			break;
		default:
			break;
		}
	}
	private void startSignFlow(){
		// Something must be drawn and the hint text must have been touched; failing either check
		// stops the flow with a toast.
		if (!elecSign.hasDrawn()) {
			CommonUtils.showToast(this, getString(R.string.sign_tips));
			return;
		} 
		
		if (!elecSign.isTextTouched()) {
			CommonUtils.showToast(this, getString(R.string.resign_tips));
			return ;
		} 
		if (CommonUtils.isNetworkAvailable(this)) {
			// Without a connected DL device the Bluetooth search opens. After it returns
			// RESULT_OK, onActivityResult calls this method again, so every check runs a second
			// time.
			if(CommonUtils.isDeviceConnected(DeviceModel.DL)){
				CommonUtils.showProgress(this);
				new Thread(){
					public void run(){
						try {
							// Image work and the network call block, so they run off the UI
							// thread; any exception becomes RESET_SIGN carrying code F6.
							prepareSignData();
						} catch (Exception e) {
							AppLog.error("sign err:", e);
							MessageSender.send(resultHandler,RESULT_FLAG_RESET_SIGN, getString(R.string.sign_failed, "F6"));
						}
					}
				}.start();
			}else{
				final Intent intent = new Intent(DLSign.this, BtSearchDL.class);
				intent.putExtra("REQUEST_CODE", REQUEST_CODE_CONNECT_BLUETOOTH_DEVICE);/*蓝牙设备请求码*/
				startActivityForResult(intent, REQUEST_CODE_CONNECT_BLUETOOTH_DEVICE);
			}
		} else{
				CommonUtils.showNetworkError(this);
		}
	}
	/**
	 *  发送签名数据
	 */
	private void sendSignMessage(){
		try {
			Iso8583Message message = new Iso8583Message();
			UnionPayBean payBean = new UnionPayBean();
			message.setIsoData(TransType.SIGNATURE);

			payBean.setPan(AppContext.deviceSerialFlag);
			payBean.setAmount(AppContext.transAmount);
			payBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			payBean.setBatchNo(AppContext.batchNo);
			payBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			payBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			payBean.setCardAcceptorId(AppContext.getSecurityCode());
			// In the auto flow, field 55 is sent and cached only when the device link is IC_CARD.
			// Both sign branches cache the picture hex before sending, so it survives a failed
			// send.
			if(signFlag == AUTO_LOGIN_IN_SIGN_FLAG){
				if("IC_CARD".equals(AppContext.deviceLinkFlag)){
					AppContext.saveValue(this, "sign_f55_"+retrievalReferenceNumber, field55ForSign);/*将55 域保存到本地*/
					payBean.setICSystemRelated(field55ForSign);
				}
				String signResult = IsoUtils.bytesToHex(signData);/*将签购后的pic转为16进制*/
				// The hex string has two characters per byte, so the limit allows JBIG data of up
				// to 1500 bytes. Longer data ends with an error before anything is cached or sent.
				if (signResult.length() > 3000) {
					MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_"+retrievalReferenceNumber, signResult);
				payBean.setSwitchingData(signResult);
			}else if(signFlag ==  MANUAL_LOGIN_IN_SIGN_FLAG ){
				String signResult = IsoUtils.bytesToHex(signData);/*将签购后的pic转为16进制*/
				if (signResult.length() > 3000) {
					MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_"+retrievalReferenceNumber, signResult);
				payBean.setSwitchingData(signResult);
			}else if(signFlag ==  BATCH_REVERSAL_CONSUME_FLAG ){/*批量交易*/
				// A batch reversal reads back what an earlier auto or manual attempt cached under
				// this reference number.
				field55ForSign = AppContext.getValue(this, "sign_f55_"+retrievalReferenceNumber);
				payBean.setICSystemRelated(field55ForSign);
				payBean.setSwitchingData(AppContext.getValue(this, "sign_pic_"+retrievalReferenceNumber));
			}
			payBean.setMsgTypeCode("22");
			message.setUnionPay(payBean);

			// This activity is passed as the TextConverter here and to Iso8583Parser.parse, which
			// lets convert supply the MAC.
			byte[] messageData = MessageBuilder.buildMessage(message, this);
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();

			requestSignPicBean.field5 = AppContext.getPhoneMac();
			requestSignPicBean.loginKey = AppContext.getLkValue();
			requestSignPicBean.macKey = AppContext.getMkValue();
			requestSignPicBean.operatorCode = AppContext.getOcValue();
			// Reversal flows pass a fixed "3000" as the second setData argument; the other flows
			// pass AppContext.timeU.
			if(signFlag ==  BATCH_REVERSAL_CONSUME_FLAG || signFlag ==  SELECTED_REVERSAL_CONSUME_FLAG){//批量与单笔补单
				requestSignPicBean.setData(messageData, "3000");
			}else{
				requestSignPicBean.setData(messageData, String.valueOf(AppContext.timeU));
			}

			SignPicHandler handler = new SignPicHandler();
			ResponseSignPicBean result = handler.send(requestSignPicBean);
			// There are two levels of result: the outer responseCode from SignPicHandler, then the
			// response code inside the parsed 8583 reply. Only when both are "00" is it a success;
			// an inner failure is reported as E68# plus the inner code.
			if ("00".equals(result.responseCode)) {/*正确响应*/
				AppLog.debug("++++++++++++++++++ MFSign  ------->   " + "PosMessageDecoder.decoding ");
				UnionPayBean unionInfo = Iso8583Parser.parse(result.msg8583, this);
				if ("00".equals(unionInfo.getResponseCode())) {
					MessageSender.send(resultHandler,RESULT_FLAG_OK);
				} else {
					MessageSender.send(resultHandler,RESULT_FLAG_ERROR, "E68#"+unionInfo.getResponseCode());
				}
			} else if ("01".equals(result.responseCode) ||"02".equals(result.responseCode)) {
				MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(resultHandler,RESULT_FLAG_ERROR, "E69#"+result.responseCode);
			}
		} catch (ItemIndexException e) {
			// Index 1 maps to the phone MAC message, and any other index to the 8583 MAC message.
			if (1 == e.index) {
				MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.error_msg_8583_mac));
			}
		} catch (SocketCoreException e) {
			MessageSender.send(resultHandler,RESULT_FLAG_ERROR, getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.error("fatal err:", e);
			// An IllegalStateException thrown by convert ends up here, and macError, when set, is
			// shown instead of E70.
			MessageSender.send(resultHandler,RESULT_FLAG_ERROR, macError != null ? macError : "E70");
		}
	}
	/**电子签购单请求mac计算*/
	@Override
	public String convert(String macXORSource) {
		// Clears any error left by an earlier call, so only this request's failure is seen.
		macError = null;
		// Appends sixteen zero hex digits, eight zero bytes, to the source before decoding. The
		// success callback stores the value a_2.b returns for its bytes in oldMac, and the failure
		// callback sets macError to E66# plus the reason.
		AppContext.dynamicApi.a(CommonUtils.hexToBytes(macXORSource+"0000000000000000"), new b() {
			
			@Override
			public void a(byte[] responseBytes) {
				oldMac = a_2.b(responseBytes);
			}
			
			@Override
			public void a(int reason, String errorMsg) {
				macError = "E66#"+reason;
			}
		});
		AppLog.debug("++++++++++++++++++ macXORSource MFSign ------->  " + macXORSource+"  oldMac -----> "+oldMac);
		// Polls every 200 ms. The counter rises only on polls that bring no new value, and i runs
		// from 0 to 100, so the wait lasts about 101 polls, roughly 20 seconds. An interrupt
		// retries without counting.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macError != null) {
					throw new IllegalStateException(macError);
				}
				// A value equal to lastMac is left over from the previous call, so the loop waits
				// for a different one before accepting it.
				if (oldMac == null || oldMac.equals(lastMac)) {/*新老mac是否相等*/
					i++;
					continue;
				}
				lastMac = oldMac;
			} catch (InterruptedException e) {
				continue;
			}
			break;
		}
		// If the wait runs out, this returns the value from the previous call, or null on the
		// first call.
		return lastMac;
	}
	/**
	 * Runs on the worker thread started in startSignFlow. Pipeline: canvas, grayscale, dot matrix,
	 * sign.bmp, mono bitmap, JBIG, then send. If decoding or encoding fails or bmp2jbg returns
	 * non-zero, it throws and nothing is sent.
	 */
	public void prepareSignData()throws Exception{
		Bitmap bmp = elecSign.exportBitmap(true);
		bmp = BitmapUtils.toGrayscale(bmp);
		byte[][] dots = BitmapCompressor.toMatrix(bmp);
		// The grayscale bitmap is freed once it is turned into a dot matrix; the matrix written to
		// sign.bmp is then decoded again for the mono encoder.
		bmp.recycle();
		BitmapCompressor.saveAsBitmap(dots,signBmpPath);
		bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(signBmpPath);
			if(bmp==null){
				// The fallback reads the same file through openFileInput, since signBmpPath is the
				// files directory plus sign.bmp. A decode exception is only logged and leaves bmp
				// null, which leads to the throw below.
				bmp = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
			}
		} catch (Exception e) {
			AppLog.error("BitmapFactory.decode exception"+e);
		}
		if(bmp!=null){
			boolean converted = new MonoBitmapEncoder().encodeBitmap(bmp, signatureBmpPath);
			if(!converted) {
				throw new Exception("mono encode failed");
			}
			int result = JbigTools.bmp2jbg(signatureBmpPath, signJbgPath);
			if(result == 0){
				// signData must be set before sendSignMessage runs, because that method
				// hex-encodes it.
				signData = CommonUtils.readFile(signJbgPath);
				sendSignMessage();
			} else {
				throw new Exception("bmp2jbg failed: "+result);
			}
		} else {
			throw new Exception("sign bitmap decode failed");
		}
	}

	private void showResultDialog(String content){
		CommonUtils.dismissProgress();
		
		// Re-enables the canvas. Both buttons leave this screen, either for a new sale or for the
		// order list.
		elecSign.setEnabled(true);
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.dialog_content, null);

		TextView tvContent = (TextView)dialogView.findViewById(R.id.dialog_content_tv);
		tvContent.setText(content);

		new AlertDialog.Builder(DLSign.this).setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(DLSign.this, ConsumeScreen.class));
						finish() ;
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(DLSign.this, OrderScreen.class)); 
						finish() ;
					}
				}).create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Volume keys are consumed with no action by returning true. Back in a reversal flow
		 // returns straight to the order list; otherwise a dialog asks whether to leave or keep
		 // signing.
		 boolean efect = true;
		 switch (keyCode) {
		 case KeyEvent.KEYCODE_VOLUME_DOWN:
		 case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if(signFlag == BATCH_REVERSAL_CONSUME_FLAG || signFlag == SELECTED_REVERSAL_CONSUME_FLAG){
				startActivity(new Intent(DLSign.this, OrderScreen.class));
				finish();
			}else{
				showReversalDialog();
			}
			break;
		default:
			efect = super.onKeyDown(keyCode, event);
		}
		 return efect;
	}
	
	private void showReversalDialog() {
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.dialog_content, null);

		TextView tvContent = (TextView)dialogView.findViewById(R.id.dialog_content_tv);
		tvContent.setText(R.string.reversale_tips); 
		
		new AlertDialog.Builder(this).setCustomTitle(dialogView)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(DLSign.this, OrderScreen.class)); 
						finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the Bluetooth search resumes signing.
		if ( resultCode==RESULT_OK && requestCode==REQUEST_CODE_CONNECT_BLUETOOTH_DEVICE ) {
			startSignFlow(); 
		} 		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		System.gc();
		resultHandler = null;
		super.finish();
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen removes any progress dialog, so it is not left attached to a paused
		// activity.
		CommonUtils.dismissProgress();
		super.onPause();
	}
}
