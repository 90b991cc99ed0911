/*
 * Shows one transaction fetched from the server by the `externalId` intent extra, and lets the
 * user photograph a signature and upload it for that transaction. On create, the views are bound
 * and `requestDetail` runs a worker thread whose result reaches `handler` as code 800, which
 * `showDetail` renders. An upload runs through `openCamera`, `CameraThread`, `onActivityResult`,
 * `compressSignPic` and `uploadSignPic`, and its outcome comes back to the handler as 824 or 32.
 * The fields `sending`, `cameraBusy` and `picPath` are shared between the UI thread and these
 * workers, and `picPath` is saved across activity recreation.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.TransDetailResult;
import com.jalsafen.utils.client.bean.UploadPicResult;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.PermissionHelper;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UITransDetail extends Activity implements View.OnClickListener {
	
	/**
	 * Request code for the capture intent; `onActivityResult` compresses only for this code.
	 */
	private static final int REQUEST_CAMERA = 0x111;
	
	private TextView statusText;
	private TextView amountText;
	private TextView timeText;
	private TextView typeText;
	
	private TextView merchantNoText;
	private TextView terminalNoText;
	private TextView batchNoText;
	private TextView traceNoText;
	private TextView authCodeText;
	private TextView referNoText;
	private TextView cardNoText;
	private TextView feeText;
	private TextView bankText;
	private TextView cardTypeText;
	private TextView accountedText;
	
	private RelativeLayout failInfoLayout;
	private TextView failCodeText;
	private TextView failMsgText;
	
	private Button uploadButton;
	
	private ImageView statusIcon;
	
	/**
	 * Read from the launching intent and sent with both the detail request and the picture upload.
	 */
	private String externalId;
	/**
	 * Points first at the raw capture and then at the compressed copy made in `compressSignPic`;
	 * saved in `onSaveInstanceState` so it survives recreation while the camera is in front.
	 */
	private String picPath;
	
	/**
	 * True while a request is in flight; it blocks a second detail request and the back key, and
	 * the handler clears it on every message.
	 */
	private boolean sending = false;
	/**
	 * Set before the camera is launched and cleared in `onActivityResult` or on a camera error, so
	 * upload taps are ignored in between.
	 */
	private boolean cameraBusy = false;
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the switch so that any outcome, success or error, re-enables requests
			// and the back key.
			sending = false;
			CommonUtils.dismissProgress();
			switch (msg.what) {
				// order detail loaded
				case 800:
					showDetail((TransDetailResult)msg.obj);
					break;
				// request failed
				case 32:
					WSError error = (WSError)msg.obj;
					// Only error codes 801 and 825 delete the picture file and go to
					// `MessageSender`; other errors go to `handleWSError` first and fall back to a
					// toast when it returns false.
					if(error.getErrCode() == 801 || error.getErrCode() == 825) {
						deleteRubbishFile(picPath);
						MessageSender.showWSError(UITransDetail.this, error);
					} else {
						if(!CommonUtils.handleWSError(UITransDetail.this, error)) {
							CommonUtils.showToast(UITransDetail.this, error.getMessage());
						}
					}
					break;
				// sign picture uploaded
				case 824:
					// By this point `picPath` names the compressed copy, and it is deleted
					// whatever the upload result was.
					deleteRubbishFile(picPath);
					UploadPicResult result = (UploadPicResult)msg.obj;
					// Only an exact "SUCCESS" hides the button; any other message is formatted
					// into the failure toast.
					if("SUCCESS".equals(result.resultMsg)) {
						uploadButton.setVisibility(View.INVISIBLE);
						CommonUtils.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_succ));
					} else {
						CommonUtils.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_failed, result.resultMsg));
					}
					
					break;
				default:
					break;
			}
		}
		
	};
	
	private void requestDetail() {
		if(!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "28");
			return;
		}
		// Returns before showing progress, so only one detail request runs at a time.
		if(sending) {
			return;
		} else {
			CommonUtils.showProgress(this);
			sending = true;
		}
		new Thread(){
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("externalId", externalId);
					
					String response = HttpUtil.post(map, AppContext.getLastLinkKey(),
							"https://app.payment.example/customerapp/order/getorderinfo");
					
					TransDetailResult orderInfo = JsonResponseParser.parseTransDetail(response);
					MessageSender.sendMessage(handler, 800, orderInfo);
				} catch (WSError e) {
					MessageSender.sendMessage(handler, 32, e);
				} catch (Exception e) {
					// Unexpected exceptions are mapped to `WSError(35)` so the handler still runs
					// and dismisses the progress.
					AppLog.logError("final err,", e);
					MessageSender.sendMessage(handler, 32, new WSError(35));
				}
			};
		}.start();
	}

	/**
	 * `uploadSignPicType` "FALSE" hides the button, "TRUE" shows it, and "RESET" shows it with the
	 * retry text; any other value leaves the button as it is. Status, type, card type and credit
	 * status are mapped to text through `getErrorText` with the `ORDER_STATUS` category.
	 */
	private void showDetail(TransDetailResult result) {
		if("FALSE".equals(result.uploadSignPicType)) {
			uploadButton.setVisibility(View.INVISIBLE);
			uploadButton.setText(getString(R.string.td_upload_signpic));
		} else if("TRUE".equals(result.uploadSignPicType)) {
			uploadButton.setVisibility(View.VISIBLE);
			uploadButton.setText(getString(R.string.td_upload_signpic));
		} else if("RESET".equals(result.uploadSignPicType)) {
			uploadButton.setVisibility(View.VISIBLE);
			uploadButton.setText(getString(R.string.td_upload_signpic_again));
		}
		
		// A null or unknown status falls to the error icon.
		if("SUCCESS".equals(result.status) || "SETTLED".equals(result.status)) {
			statusIcon.setImageResource(R.drawable.icon_success);
		} else {
			statusIcon.setImageResource(R.drawable.icon_error);
		}
		
		statusText.setText(AppContext.appRouter.getErrorText(result.status, ErrorCategory.ORDER_STATUS));
		amountText.setText(getString(R.string.sm_trans_today_amount_number, result.amount));
		typeText.setText(AppContext.appRouter.getErrorText(result.transType, ErrorCategory.ORDER_STATUS));
		timeText.setText(result.createTime);
		
		// Every detail field goes through the same `td_deliver_text_0` format.
		merchantNoText.setText(getString(R.string.td_deliver_text_0, result.customerNo));
		terminalNoText.setText(getString(R.string.td_deliver_text_0, result.posCati));
		batchNoText.setText(getString(R.string.td_deliver_text_0, result.posBatch));
		traceNoText.setText(getString(R.string.td_deliver_text_0, result.posRequestId));
		authCodeText.setText(getString(R.string.td_deliver_text_0, result.authorizationCode));
		referNoText.setText(getString(R.string.td_deliver_text_0, result.externalId));
		cardNoText.setText(getString(R.string.td_deliver_text_0, result.pan));
		feeText.setText(getString(R.string.td_deliver_text_0, result.fee));
		bankText.setText(getString(R.string.td_deliver_text_0, result.issuer));
		cardTypeText.setText(getString(R.string.td_deliver_text_0, AppContext.appRouter.getErrorText(result.cardType, ErrorCategory.ORDER_STATUS)));
		accountedText.setText(getString(R.string.td_deliver_text_0, AppContext.appRouter.getErrorText(result.creditStatus, ErrorCategory.ORDER_STATUS)));
		
		// Failure info shows only for INIT, REVERSALED or AUTHORIZED with a response code other
		// than "" and "00". For example, INIT with "51" shows it, INIT with "00" hides it, and
		// SUCCESS with "51" hides it; a null code also shows it.
		if("INIT".equals(result.status) || "REVERSALED".equals(result.status) || "AUTHORIZED".equals(result.status)) {
			if(!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
				failInfoLayout.setVisibility(View.VISIBLE);
				failCodeText.setText(getString(R.string.td_deliver_text_0, result.responseCode));
				failMsgText.setText(getString(R.string.td_deliver_text_0, result.responseMessage));
			} else {
				failInfoLayout.setVisibility(View.GONE);
			}
		} else {
			failInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A null path makes the `File` constructor throw `NullPointerException`, which is caught and
	 * logged; the success line is logged whatever `delete()` returns.
	 */
	private void deleteRubbishFile(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			file.delete();
			AppLog.logInfo("delRubbishFile,succ:" + filePath);
		} catch (Exception e) {
			AppLog.logError("delRubbishFile,fail:" + filePath, e);
		}
	}

	/**
	 * Must run after `setContentView` and before `requestDetail`, because the handler writes into
	 * these fields.
	 */
	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_detail);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		statusIcon = (ImageView)findViewById(R.id.td_status_icon_001);
		statusText = (TextView)findViewById(R.id.td_status_001);
		amountText = (TextView)findViewById(R.id.td_money_001);
		typeText = (TextView)findViewById(R.id.td_type_001);
		timeText = (TextView)findViewById(R.id.td_time_001);
		
		merchantNoText = (TextView)findViewById(R.id.td_merchant_no_001);
		terminalNoText = (TextView)findViewById(R.id.td_terminal_no_001);
		batchNoText = (TextView)findViewById(R.id.td_batch_no_001);
		traceNoText = (TextView)findViewById(R.id.td_systrack_no_001);
		authCodeText = (TextView)findViewById(R.id.td_authorize_no_001);
		referNoText = (TextView)findViewById(R.id.td_refer_no_001);
		cardNoText = (TextView)findViewById(R.id.td_card_no_001);
		feeText = (TextView)findViewById(R.id.td_fee_001);
		bankText = (TextView)findViewById(R.id.td_card_bank_001);
		cardTypeText = (TextView)findViewById(R.id.td_card_type_001);
		accountedText = (TextView)findViewById(R.id.td_accounted_001);
		
		failInfoLayout = (RelativeLayout)findViewById(R.id.fail_info_layout);
		failCodeText = (TextView)findViewById(R.id.td_fail_code_001);
		failMsgText = (TextView)findViewById(R.id.td_fail_msg_001);
		
		uploadButton = (Button)findViewById(R.id.td_upload_btn_001);
		uploadButton.setOnClickListener(this);
	}
	
	/**
	 * On API 23 and above, camera and storage permissions are requested at runtime. `cameraBusy`
	 * is set only once they are granted, so after a denial the button can be tapped again.
	 */
	private void openCamera() {
		if(Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
			PermissionHelper.requestPermissions2(this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					cameraBusy = true;
					new CameraThread().start();
				}
				@Override
				public void onDenied() {
					CommonUtils.showToast(UITransDetail.this, "请先开启相机和存储权限");
				}
			});
		} else {
			cameraBusy = true;
			new CameraThread().start();
		}
	}
	
	/**
	 * Prepares an empty JPEG in `TPS_DIR`, named by the current millis, as the capture output,
	 * then starts the camera for a result.
	 */
	private class CameraThread extends Thread  {
		private Uri fileUri;
		public void run() {
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("android.intent.extra.title", "SignPic");
				File temp = new File(AppPaths.TPS_DIR);
				if(!temp.exists()) {
					temp.mkdirs();
				}
				String tempPicPath = AppPaths.TPS_DIR + System.currentTimeMillis() + ".jpg";
				File tempPic = new File(tempPicPath);
				if(!tempPic.exists()) {
					// A failed create is ignored and the camera is still launched.
					try {
						tempPic.createNewFile();
					} catch (IOException e) {
					}
				}
				// Set before launching so `onActivityResult`, and any saved state, know which file
				// the camera wrote.
				picPath = tempPicPath;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				   fileUri = FileProvider.getUriForFile(UITransDetail.this, "com.jalsafen.ttfzf.fileprovider", tempPic);	
				} else {
				   fileUri = Uri.fromFile(tempPic);
				}
				intent.putExtra("mime_type", "image/jpeg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(intent, REQUEST_CAMERA);
			} catch (Exception e) {
				CommonUtils.showToast(UITransDetail.this, "camera error");
				cameraBusy = false;
			}
		}
	};
	
	/**
	 * Decodes the capture sampled to a 1024×768 bound and saves it to a new `_c.jpg` file. It then
	 * repoints `picPath` and uploads on the same worker thread; `sending` blocks the back key
	 * until the handler replies.
	 */
	private void compressSignPic() {
		CommonUtils.showProgress(this);
		new Thread(){
			@Override
			public void run() {
				Bitmap compressPic = CommonUtils.decodeSampledBitmap(picPath, 1024, 768);
				String temp = AppPaths.TPS_DIR + System.currentTimeMillis() + "_c.jpg";
				CommonUtils.saveBitmap(compressPic, 50, 200, temp);
				picPath = temp;
				sending = true;
				uploadSignPic();
			}
		}.start();
	}
	
	/**
	 * Does blocking network I/O, so it must be called off the main thread. It posts `externalId`,
	 * the `loginKey` header and the file under "pic". Status 200 is parsed and gives 824, or 32 on
	 * a parse error; 504 gives `WSError(36, "34")`; any other status gives `WSError(33)` with the
	 * code as text, e.g. 500 gives "500".
	 */
	private void uploadSignPic() {
		HttpRequest httpRequest = new HttpRequest("https://app.payment.example/customerapp/order/setsignpic", "Android");
		List<HttpRequest.NameValuePair> listParam = new ArrayList<HttpRequest.NameValuePair>();
		listParam.add(httpRequest.new NameValuePair("externalId", externalId));
		httpRequest.setParams(listParam);
		Map<String, String> header = new HashMap<String, String>();
		header.put("loginKey", AppContext.getLastLinkKey());
		httpRequest.setHeaders(header);
		Map<String, String> files = new HashMap<String, String>();
		files.put("pic", picPath);
		httpRequest.setFiles(files);
		HttpRequest.HttpResponse2 response2 = httpRequest.execute();
		if(HttpURLConnection.HTTP_OK == response2.statusCode) {
			AppLog.logInfo("upload pic, return :" + response2.body);
			try {
				UploadPicResult result = JsonResponseParser.parseUploadPic(response2.body);
				MessageSender.sendMessage(handler, 824, result);
			} catch (WSError e) {
				MessageSender.sendMessage(handler, 32, e);
			}
		} else if(HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response2.statusCode) {
			MessageSender.sendMessage(handler, 32, new WSError(36, "34"));
		} else {
			MessageSender.sendMessage(handler, 32, new WSError(33, response2.statusCode + ""));
		}
	}
	
	/**
	 * Compression starts only for a successful capture; `cameraBusy` is cleared for any result,
	 * including a cancel, so the user can retry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CAMERA) {
				compressSignPic();
			}
		}
		cameraBusy = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				finish();
				break;
			case R.id.td_upload_btn_001:
				if(!cameraBusy) {
					openCamera();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			picPath = savedInstanceState.getString("picPath");
		}
		setContentView(R.layout.trans_detail);
		
		initViews();
		
		externalId = this.getIntent().getStringExtra("externalId");
		
		requestDetail();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(sending) {
				CommonUtils.showToast(this, getString(R.string.td_sending));
			} else {
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that `onCreate` reads back.
		outState.putString("picPath", picPath);
	}

}
