/*
 * Lets the user photograph the front of a credit card and submit it for verification. Tapping the
 * image checks permissions and starts TakePhotoThread, which opens the camera with a timestamped
 * output file. onActivityResult stores that path in cardFrontPath and posts 38912, so processImage
 * builds a thumbnail and a compressed copy off the main thread, then posts 38913 to show the
 * thumbnail. submitCredit posts the compressed path as creditImgPath on a worker thread and
 * reports back through 12289 or 12290. photoPath is kept in the instance state so it survives
 * recreation while the camera is open.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.request.CurrencyResult;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.PermissionHelper;
import com.jalsafen.zyt.ui.creditrz.UIRzHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzXykTwo extends Activity implements View.OnClickListener{
	@Override
	public void onClick(View v) {
		// View ids map to the listeners registered in initViews; the photo and next buttons lead
		// to the two long-running flows.
		switch(v.getId()){
		case R.id.main_head_back:
			this.finish();
			break;
		// 信用卡认证信用卡照片 照相
		case R.id.rz_xykrz_two_xykzm_ima:
			checkPermissionAndTakePhoto();
			break;
		// 信用卡认证下一步
		case R.id.rz_xykrz_two_btn:
			submitCredit();
			break;
		}
	}
	
	
	/**
	 * Only ever holds 2, so every pageType == 2 branch below runs.
	 */
	private int pageType = 2;
	private static boolean cameraOpen = false;
	/**
	 * Output file the camera writes to, saved and restored through the instance state bundle under
	 * "photoPath".
	 */
	private String photoPath;
	private Uri photoUri;
	private Bitmap thumbnail = null;
	private String tempFilePath = null;
	/**
	 * Blocks a second upload while one is in flight; every handler message clears it, whatever its
	 * what value.
	 */
	private boolean requesting = false;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views; every message first dismisses the loading dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			requesting = false;
			switch (msg.what) {
				// 显示缩略图
				case 38913: {
					showThumbnail();
					break;
				}
				// 处理拍摄的照片
				case 38912: {
					processImage();
					break;
				}
				// 上传结果
				case 12289: {
					requesting = false;
					CurrencyResult resultCode = (CurrencyResult) msg.obj;
					// Only a resultCode of "00" counts as success; a null result or any other code
					// shows resultMsg, or a fallback text when the result is null.
					if (resultCode != null && "00".equals(resultCode.resultCode)) {
						CommonUtils.showToast(UIRzXykTwo.this, "照片上传成功");
						ActivityStack.getInstance().finishSecondaryActivities();
						Intent intent = new Intent(UIRzXykTwo.this,
								UIRzHome.class);
						startActivity(intent);
						UIRzXykTwo.this.finish();
					} else {
						CommonUtils.showToast(UIRzXykTwo.this,
								resultCode != null ? resultCode.resultMsg : "信息处理异常01");
					}
					break;
				}
				// 上传失败, arg1 为错误类型
				case 12290:{
					requesting = false;
					
					// arg1 is 100 for a parse failure, 200 for HTTP 504 and 300 for an exception
					// thrown during the request; any other value gets the 03 text.
					int errCode = msg.arg1;
					if(100 == errCode){
						CommonUtils.showToast(UIRzXykTwo.this, "信息处理异常01");
					}else if(200 == errCode){
						CommonUtils.showToast(UIRzXykTwo.this, "无网络连接1");
					}else if(300 == errCode){
						CommonUtils.showToast(UIRzXykTwo.this, "信息处理异常02");
					}else{
						CommonUtils.showToast(UIRzXykTwo.this, "信息处理异常03");
					}
					break;
				}
			}
		}
	};

	private ImageView xykImageView;
	private String cardFrontPath;
	private String pan;


	/**
	 * 初始化组件
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("上传照片");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_two_xykzm_ima).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_two_btn).setOnClickListener(this);
		xykImageView = (ImageView)(findViewById(R.id.rz_xykrz_two_xykzm_ima));
		pan = getIntent().getStringExtra("pan");
		// The formatted card number is only displayed and is not part of the upload.
		pan = CommonUtils.formatCardNo(pan);
		((TextView)findViewById(R.id.rz_xykrz_two_cardnum)).setText(pan);
	}

	/**
	 * 压缩拍摄的图片并生成缩略图
	 */
	private void processImage() {
		CommonUtils.showLoading(UIRzXykTwo.this);
		new Thread() {
			public void run() {
				// The square thumbnail side is a sixth of the device height; for example, a height
				// of 1920 gives a 320 by 320 thumbnail.
				int thumbnailHeight = AppContext.getDeviceHeight() / 6;
				if (pageType == 2) {
					// At this point cardFrontPath is still the raw camera file set in
					// onActivityResult.
					Bitmap bitmap = BitmapUtils.decodeSampledFile(
							cardFrontPath, 1024, 768);
					AppLog.debug("height:" + bitmap.getHeight() + "with:"
							+ bitmap.getWidth());
					// The quality-100 JPEG written to memory is used only to log its size in KB,
					// for example 307200 bytes logs 300.
					ByteArrayOutputStream boas = new ByteArrayOutputStream();
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, boas);
					} catch (Exception e) {
						e.printStackTrace();
					}
					AppLog.log("图片大小==============="
							+ (long) (boas.toByteArray().length / 1024));
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
							thumbnailHeight, thumbnailHeight);
					//压缩图片
					String filePath = (AppPaths.XYKRZ_DIR + System
							.currentTimeMillis() + "_c.jpg");
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, filePath);
					cardFrontPath = filePath;
				}
				handler.sendEmptyMessage(38913);
			}
		}.start();

	}

	/**
	 * 图片上传显示缩略图
	 */
	private void showThumbnail() {
		if (pageType == 2) {
			xykImageView.setImageBitmap(thumbnail);
		}
	}

	/**
	 * 信用卡信息上传
	 */
	private void submitCredit() {
//		获取网络判断
		if (!CommonUtils.isNetworkAvailable(UIRzXykTwo.this)) {
			CommonUtils.showToast(UIRzXykTwo.this,
					getString(R.string.network_not_connected));
			return ;
		}
//		输入校验
		if(!validateInput()){
			return ;
		}
//		判断是否连接中
		if (requesting) {
			return;
		}
//		开启线程请求
		requesting = true;
		CommonUtils.showLoading(UIRzXykTwo.this);
		new Thread(){
			public void run(){
				try{
					String url = "https://api.vendor.example/mes/auth/uploadCredit";
					
					HttpRequest request = new HttpRequest(url,
							AppContext.getLkValue());
					 
					List<HttpRequest.NameValuePair> nameValuePairs = new ArrayList<HttpRequest.NameValuePair>();
					// customerNo goes through setParams, and the image path through setFormParams.
					nameValuePairs.add(request.new NameValuePair(
							"customerNo", AppContext.getCompanyName()));
					request.setParams(nameValuePairs);
					
					Map<String, String> formparamsMap = new HashMap<String, String>();
					formparamsMap.put("creditImgPath", cardFrontPath);
					
					request.setFormParams(formparamsMap);
					
					HttpRequest.HttpResponse2 hrt = request.execute();
					if (HttpURLConnection.HTTP_OK == hrt.statusCode) {
						// A 200 response with no body, or with a body containing "html", is sent
						// as 12290 without an error code.
						if(hrt.body == null){
							MessageSender.send(handler, 12290);
						}else if(hrt.body.contains("html")){
							AppLog.log("error,return :"+hrt.body);
							MessageSender.send(handler, 12290);
						}else{
							AppLog.log("merchant reform return :"+hrt.body);
							try{
								CurrencyResult result = JsonResponseParser.parseCurrencyResult(hrt.body);
								MessageSender.send(handler, 12289, result);
							}catch(Exception e){
								MessageSender.send(handler, 12290, 100, null);
							}
						}
					}else if(HttpURLConnection.HTTP_GATEWAY_TIMEOUT == hrt.statusCode){
						MessageSender.send(handler, 12290, 200, null);
					}else{
						MessageSender.send(handler, 12290);
					}
				}catch(Exception e){
					AppLog.debug("UPLOAD--ERRR==="+e);
					CommonUtils.showToast(UIRzXykTwo.this, ""+e);
					MessageSender.send(handler, 12290, 300, null);
				}
			}
		}.start();
	}

	/**
	 * 信用卡信息输入校验
	 */
	private boolean validateInput() {
		// A photo counts as present once onActivityResult has stored a path, even before
		// processImage finishes.
		if (TextUtils.isEmpty(cardFrontPath)) {
			CommonUtils.showToast(UIRzXykTwo.this, "请上传信用卡正面照片");
			return false;
		}
		return true;
	}

	/**
	 * 检验是否开启相机与存储的权限
	 */
	private void checkPermissionAndTakePhoto() {
		Integer sdkVersion = Build.VERSION.SDK_INT;
		// Runtime permissions apply from API 23 with request code 1; below that they are granted
		// at install, so the camera starts directly.
		if (sdkVersion >= 23) {
			PermissionHelper.requestPermissions2(this, 1,
					new String[] { Manifest.permission.CAMERA,
							Manifest.permission.READ_EXTERNAL_STORAGE },
					new PermissionHelper.PermissionCallback() {
						@Override
						public void onGranted() {
							TakePhotoThread t = new TakePhotoThread();
							t.start();
						}

						@Override
						public void onDenied() {
							CommonUtils.showToast(UIRzXykTwo.this,"请先开启相机和存储权限");
						}
					});
		} else {
			TakePhotoThread t = new TakePhotoThread();
			t.start();
		}
	}

	/**
	 * 启动相机拍照, 照片保存到临时文件
	 */
	private class TakePhotoThread extends Thread {
		public void run() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("android.intent.extra.title", "TakePhoto");
			// The timestamped name gives each capture its own file, and the parent directory is
			// created so the camera can write to it.
			tempFilePath = (AppPaths.XYKRZ_DIR +
					System.currentTimeMillis() + ".jpg");
			photoPath = tempFilePath;
			AppLog.debug("TakePicture-----tmpFilePath====="+tempFilePath);
			File file = new File(tempFilePath);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			// 兼容7.0

			if (Build.VERSION.SDK_INT >= 24) {
				photoUri = FileProvider.getUriForFile(UIRzXykTwo.this, "com.jalsafen.ttfzf.fileprovider", file);
			} else {
				photoUri = Uri.fromFile(file);
			}
			intent.putExtra("mime_type", "image/jpeg");

			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// Request code 38400 is the one onActivityResult matches.
			startActivityForResult(intent, 38400);
			cameraOpen = true;
		}
	}
	
	/**
	 * 拍照返回结果显示
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug("data+++"+data);
		// A cancelled capture is not RESULT_OK, so cardFrontPath keeps its earlier value and no
		// processing runs.
		if (resultCode == RESULT_OK){
			// 拍照请求
			if (requestCode == 38400) {
				if (pageType == 2) {
					cardFrontPath = photoPath;
					AppLog.debug("idCardPositivePicPath--ZM"+cardFrontPath);
					handler.sendEmptyMessage(38912);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		};
		cameraOpen = false;
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera path if the activity was destroyed while the camera app was
		// in front.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}
		setContentView(R.layout.rz_xykrz_two);
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

}
