/*
 * Collects three identity-card photos (front, back and hand-held) from the camera, compresses each
 * one, and uploads them together with device and company fields as a multipart request. Tapping an
 * image sets currentSide and opens a sample dialog; its camera button asks for permissions on API
 * 23+ and starts a capture into tempPhotoPath. onActivityResult copies that path into the field
 * for currentSide, and the handler then runs compressImages on a worker thread and showPhotos back
 * on the main thread. currentSide and tempPhotoPath are saved in the instance bundle because the
 * activity can be recreated while the camera app is in front. The send button fills
 * AppContext.appRegistry through validateInputs, and uploadRealName then posts in the background
 * and reports through the same handler.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.PermissionHelper;
import com.jalsafen.zyt.util.model.AppRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIUploadDoc extends Activity implements View.OnClickListener {

	/**
	 * Static, so it survives activity recreation. It is set after the capture intent starts and
	 * cleared on any activity result, which stops a second capture from starting.
	 */
	private static boolean cameraPending = false;
	/**
	 * Passed to setResult after a successful upload; inside onActivityResult the parameter of the
	 * same name hides it.
	 */
	private final int resultCode = 291;

	/** 标识当前选择的是哪张图: 2正面, 3反面, 4手持 */
	private int currentSide = 2;

	/**
	 * Holds the most recently created sample dialog, which is dismissed when its camera button is
	 * tapped.
	 */
	private Dialog pickerDialog;

	/** 临时拍摄的图 */
	private String tempPhotoPath = null;
	/**
	 * Written on the compression thread and read by showPhotos on the main thread after message
	 * 0x9801.
	 */
	private Bitmap thumbnail = null;

	/**
	 * Each path first points to the raw capture and is then replaced by the path of its compressed
	 * copy, so the upload sends the compressed file.
	 */
	private String frontPath, backPath, holdPath;
	private ImageView frontView, backView, holdView;

	/**
	 * Stops duplicate uploads; it is reset in the worker's finally block whether the upload
	 * succeeds or fails.
	 */
	private boolean submitting = false;

	private void initViews() {
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(getResources()
				.getString(R.string.rz_upload_doc));
		frontView = (ImageView) findViewById(R.id.iv_sfz_zm);
		backView = (ImageView) findViewById(R.id.iv_sfz_bm);
		holdView = (ImageView) findViewById(R.id.iv_sfz_sc);
		findViewById(R.id.rz_send_btn).setOnClickListener(this);
		frontView.setOnClickListener(this);
		backView.setOnClickListener(this);
		holdView.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			tempPhotoPath = savedInstanceState.getString("tempPhotoPath");
			currentSide = savedInstanceState.getInt("currentSide", 2);
		}
		setContentView(R.layout.upload_doc);
		initViews();
		// A fresh registry is created on every onCreate, including after recreation;
		// validateInputs fills it again before each upload.
		AppContext.appRegistry = new AppRegistry();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tempPhotoPath", tempPhotoPath);
		outState.putInt("currentSide", currentSide);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 0x9600 records the photo, so a cancelled capture
		// keeps that side's previous path.
		if (resultCode == RESULT_OK && requestCode == 0x9600) {
			if (currentSide == 2) {
				frontPath = tempPhotoPath;
			} else if (currentSide == 3) {
				backPath = tempPhotoPath;
			} else if (currentSide == 4) {
				holdPath = tempPhotoPath;
			}
			// Starts the handler chain: progress is dismissed, then the new photo is compressed.
			handler.sendEmptyMessage(0x9800);
		}
		cameraPending = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 发送注册请求
	 */
	private void uploadRealName() {

		if (!submitting) {
			submitting = true;
			CommonUtils.showProgress(this);

			Thread thread = new Thread() {
				public void run() {

					try {

						HttpRequest post = new HttpRequest("https://service.example/mes/murc/uploadRegist", "android");

						List<HttpRequest.NameValuePair> normalParams = new ArrayList<HttpRequest.NameValuePair>();
						// These values come from appRegistry, so validateInputs must have
						// succeeded before this runs.
						normalParams.add(post.new NameValuePair("pn", AppContext.appRegistry.pn));
						normalParams.add(post.new NameValuePair("cm", AppContext.appRegistry.cm));
						post.setParams(normalParams);

						// 设置图片文件
						Map<String, String> fileMap = new HashMap<String, String>();
						// The keys IDF, IDB and IDH map to the compressed file paths for the
						// front, back and hand-held photos.
						fileMap.put("IDF", AppContext.appRegistry.idFront);
						fileMap.put("IDB", AppContext.appRegistry.idBack);
						fileMap.put("IDH", AppContext.appRegistry.idHold);
						post.setFiles(fileMap);

						// 添加header
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("loginKey", "YOUR_LOGIN_KEY");
						post.setHeaders(headers);

						HttpRequest.HttpResponse2 response = post.execute();
						// Status 200 sends the parsed message as 1365; 504 maps to WSError(36),
						// and any other status maps to WSError(35).
						if (200 == response.statusCode) {
							AppLog.debug("beginRaiseLimit, return :"
									+ response.body);
							String msg = JsonResponseParser.parseResultMsg(response.body);
							MessageSender.send(handler, 1365, msg);
						} else if (504 == response.statusCode) {
							MessageSender.send(handler, 32, new WSError(36));
						} else {
							MessageSender.send(handler, 32, new WSError(35));
						}

					} catch (WSError e) {
						AppLog.error("real name, failed:", e);
						MessageSender.send(handler, 32, e);
						// The finally block still runs after this return, so submitting is always
						// cleared.
						return;
					} catch (Exception e) {
						AppLog.error("final err,", e);
						MessageSender.send(handler, 32,
								new WSError(35));
						return;
					} finally {
						submitting = false;
					}

				} // end run

			};
			thread.start();
		} else {
			CommonUtils.showToast(this,
					this.getString(R.string.real_name_ing_check_msg));
		}
	}

	/**
	 * Checks the device id, the company name, then the front, back and hand-held paths in that
	 * order. It stops at the first empty value with a single toast and returns true only when all
	 * five are set.
	 */
	private boolean validateInputs() {
		boolean verified = false;
		AppContext.appRegistry.pn = AppContext.getDeviceUid();
		if (TextUtils.isEmpty(AppContext.appRegistry.pn)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_pic_positive));
		} else {
			AppContext.appRegistry.cm = AppContext.getCompanyName();
			if (TextUtils.isEmpty(AppContext.appRegistry.cm)) {
				CommonUtils.showToast(this, getString(R.string.raise_limit_pic_positive));
			} else {
				AppContext.appRegistry.idFront = frontPath;
				if (TextUtils.isEmpty(AppContext.appRegistry.idFront)) {
					CommonUtils.showToast(this, getString(R.string.raise_limit_pic_positive));
				} else {
					AppContext.appRegistry.idBack = backPath;
					if (TextUtils.isEmpty(AppContext.appRegistry.idBack)) {
						CommonUtils.showToast(this, getString(R.string.raise_limit_pic_contrary));
					} else {
						AppContext.appRegistry.idHold = holdPath;
						if (TextUtils.isEmpty(AppContext.appRegistry.idHold)) {
							CommonUtils.showToast(this, getString(R.string.raise_limit_pic_cardholder));
						} else {
							verified = true;
						}
					}
				}
			}
		}

		return verified;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:// 返回
			finish();
			break;
		case R.id.mydialog_camara_camara:// 在弹出的窗口,点击"相机"
			// A capture starts only when none is pending, but the dialog is dismissed in either
			// case.
			if (!cameraPending) {
				requestCamera();
			}
			if (null != pickerDialog && pickerDialog.isShowing()) {
				pickerDialog.dismiss();
			}
			break;
		case R.id.iv_sfz_zm:// 选择图片(正面)
			currentSide = 2;
			// The dialog type follows its own numbering (1 front, 0 back, 2 hand-held), which
			// differs from the currentSide values 2, 3 and 4.
			pickerDialog = new CameraDialog(this, R.style.MyDialogs, 1);
			pickerDialog.show();
			break;
		case R.id.iv_sfz_bm:// 选择图片(反面)
			currentSide = 3;
			pickerDialog = new CameraDialog(this, R.style.MyDialogs, 0);
			pickerDialog.show();
			break;
		case R.id.iv_sfz_sc:// 选择图片（手持）
			currentSide = 4;
			pickerDialog = new CameraDialog(this, R.style.MyDialogs, 2);
			pickerDialog.show();
			break;
		case R.id.rz_send_btn:
			if (validateInputs()) {
				uploadRealName();
			}
			break;
		}
	}

	private void requestCamera() {
		List<String> reqPerList = new ArrayList<String>();
		// Below API 23 permissions are granted at install time, so the capture starts at once.
		if (!(Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 23)) {
			new TakePhotoThread().start();
			return;
		}

		// If either permission is denied, only a toast is shown and no capture starts.
		reqPerList.add(Manifest.permission.CAMERA);
		reqPerList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

		String[] reqPers = new String[reqPerList.size()];
		reqPers = reqPerList.toArray(reqPers);
		PermissionHelper.requestPermissions2(this, 1, reqPers, new PermissionHelper.PermissionCallback() {
			@Override
			public void onGranted() {
				new TakePhotoThread().start();
			}

			@Override
			public void onDenied() {
				CommonUtils.showToast(UIUploadDoc.this, "请先开启相机和存储权限");
			}
		});

	}

	protected void compressImages() {

		CommonUtils.showProgress(this);
		new Thread() {
			public void run() {

				// extractThumbnail takes width then height, so the thumbnail is 0.6 of the device
				// width by 0.3 of the device height; for example, a 1080x1920 screen gives
				// 648x576.
				int desiredWidth = (int) (AppContext.getDeviceHeight() * 0.3);
				int desiredHeight = (int) (AppContext.getDeviceWidth() * 0.6);
				if (currentSide == 2) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(frontPath,
							1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
							desiredHeight, desiredWidth);
					// Each compressed copy gets a new timestamped "_c.jpg" name, so an earlier
					// copy is never overwritten.
					String path = AppPaths.REGIST_PIC_DIR
							+ System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, path);
					frontPath = path;
				} else if (currentSide == 3) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(backPath,
							1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
							desiredHeight, desiredWidth);
					String path = AppPaths.REGIST_PIC_DIR
							+ System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, path);
					backPath = path;
				} else if (currentSide == 4) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(holdPath,
							1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
							desiredHeight, desiredWidth);
					String path = AppPaths.REGIST_PIC_DIR
							+ System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, path);
					holdPath = path;
				}
				// Sent after any of the three branches, so the main thread then dismisses the
				// progress and shows the thumbnail.
				handler.sendEmptyMessage(0x9801);
			};
		}.start();
	}

	@SuppressLint("NewApi")
	protected void showPhotos() {
		// The side to update is read when the message arrives, not when compression started.
		if (currentSide == 2) {
			if (null != frontView) {
				frontView.setImageBitmap(thumbnail);
				frontView
						.setBackground(getResources().getDrawable(R.drawable.seletor_stroke_lightred));
			}
		} else if (currentSide == 3) {
			if (null != backView) {
				backView.setImageBitmap(thumbnail);
				backView
						.setBackground(getResources().getDrawable(R.drawable.seletor_stroke_lightred));
			}
		} else if (currentSide == 4) {
			if (null != holdView) {
				holdView.setImageBitmap(thumbnail);
				holdView
						.setBackground(getResources().getDrawable(R.drawable.seletor_stroke_lightred));
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x9800:
				CommonUtils.dismissProgress();
				compressImages();
				break;
			case 0x9801:
				CommonUtils.dismissProgress();
				showPhotos();
				break;
			case 1365:
				CommonUtils.dismissProgress();

				String msg2Show = (String) msg.obj;
				// The screen closes with resultCode only when the server message is non-empty;
				// otherwise it stays open with the progress dismissed.
				if (!TextUtils.isEmpty(msg2Show)) {
					CommonUtils.showToast(UIUploadDoc.this, msg2Show);
					setResult(UIUploadDoc.this.resultCode);
					UIUploadDoc.this.finish();
				}

				break;
			case 32:
				CommonUtils.dismissProgress();
				WSError err = (WSError) msg.obj;
				if (null != err) {
					// Codes 0x440 and 0x556 show their message here, and handleError is still
					// called afterwards for every error.
					if (err.getErrCode() == 0x440) {
						CommonUtils.showToast(UIUploadDoc.this,
								err.getMessage());
					}
					
					if (err.getErrCode() == 0x556) {
						CommonUtils.showToast(UIUploadDoc.this,
								err.getMessage());
					}

					if (!CommonUtils.handleError(UIUploadDoc.this, err)) {
						CommonUtils.showToast(UIUploadDoc.this,
								err.getMessage());
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/* 点击选择图片时弹出的拍照示例框 */
	class CameraDialog extends AlertDialog {

		private int type = 0;

		protected CameraDialog(Context context, int theme, int type) {
			super(context);
			Window window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			// Centres the dialog window; type chooses which sample image and title onCreate shows.
			wl.gravity = Gravity.CENTER;
			window.setAttributes(wl);
			this.type = type;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mydialog_camara);
			// The camera button in the dialog is handled by the activity's onClick, which starts
			// the capture.
			findViewById(R.id.mydialog_camara_camara).setOnClickListener(
					UIUploadDoc.this);
			if (type == 0) {
				((ImageView) findViewById(R.id.mydialog_camara_ima))
						.setImageResource(R.drawable.icon_sfz_bm);
				((TextView) findViewById(R.id.mydialog_camara_titile))
						.setText("身份证背面样例");
			} else if (1 == type) {
				((ImageView) findViewById(R.id.mydialog_camara_ima))
						.setImageResource(R.drawable.icon_sfz_zm);
				((TextView) findViewById(R.id.mydialog_camara_titile))
						.setText("身份证正面样例");
			} else if (2 == type) {
				((ImageView) findViewById(R.id.mydialog_camara_ima))
						.setImageResource(R.drawable.icon_sfz_sc);
				((TextView) findViewById(R.id.mydialog_camara_titile))
						.setText("手持身份证样例");
			}
		}
	}

	/**
	 * 拍摄图片。
	 * 
	 */
	private class TakePhotoThread extends Thread {

		private Uri photoUri;

		@Override
		public void run() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("android.intent.extra.title", "TakePhoto");
			// Each capture goes to a new timestamped file, and its parent directory is created if
			// it is missing.
			tempPhotoPath = AppPaths.REGIST_PIC_DIR
					+ System.currentTimeMillis() + ".jpg";
			File mediaFile = new File(tempPhotoPath);
			if (!mediaFile.getParentFile().exists()) {
				mediaFile.getParentFile().mkdirs();
			}
			
			if (android.os.Build.VERSION.SDK_INT >= 24) {
		    	photoUri = FileProvider.getUriForFile(UIUploadDoc.this, "com.jalsafen.ttfzf.fileprovider", mediaFile);
		    } else {
		    	photoUri = Uri.fromFile(mediaFile);
		    }
			intent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, 0x9600);
			// Set only after the capture has been started, and cleared again in onActivityResult.
			cameraPending = true;
		}

	}

}
