/*
 * Collects three identity-card photos (front, back, and holding the card), each from the camera or
 * the gallery, and uploads them to request a higher withdrawal limit. currentPhotoStep (2, 3 or 4)
 * chooses which slot a picked image, its compression and its thumbnail go to. Work moves between
 * background threads and the main thread through the handler's message codes. Codes 0 and 1 launch
 * a picker, 5 compresses, 6 shows the thumbnail, 7 carries the server return code, 8 and 9 report
 * errors, and 10 opens RaiseLimitResult. The pending camera path and the current step are saved
 * across activity recreation, so a late camera result still fills the right slot.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提升提现额度申请页面
 */
public class RaiseLimitRequest extends Activity implements View.OnClickListener {
	/**
	 * This flag is static and so shared by every instance. It is set once a picker has been
	 * launched and cleared in onActivityResult whatever the result, which stops a second picker
	 * from starting while one is open.
	 */
	private static boolean isPicking = false;
	private String cardFrontPath, cardBackPath, cardHolderPath;
	private String pendingPhotoPath;
	private TextView positiveHintText, contraryHintText, holdHintText;
	private ImageView positivePicView, contraryPicView, holdPicView;
	/**
	 * This is the slot the next image belongs to: 2 for the card front, 3 for the back, 4 for the
	 * holder photo. The onClick handler sets it before the pick dialog opens.
	 */
	private int currentPhotoStep = 2;
	/**
	 * A worker thread in compressPhoto writes this, and showThumbnail reads it on the main thread
	 * only after message 6 arrives.
	 */
	private Bitmap thumbnail = null;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses the progress dialog, so each background result ends
			// the wait shown by compressPhoto or the submit button.
			CommonUtils.dismissProgress();
			switch (msg.what) {
			case 0: // 拍照
				if (!isPicking) {
					new TakePhotoThread().start();
				}
				break;
			case 1: // 从图库选择
				if (!isPicking) {
					new PickImageThread().start();
				}
				break;
			case 5:
				// 压缩图片
				compressPhoto();
				break;
			case 6:
				showThumbnail();
				break;
			case 7:
				handleReturnCode((String) msg.obj);
				break;
			case 8:
				CommonUtils.showToast(RaiseLimitRequest.this, getString(R.string.error_final_server));
				break;
			case 9:
				CommonUtils.showToast(RaiseLimitRequest.this, getString(R.string.error_net));
				break;
			case 10:
				Intent intent = new Intent(RaiseLimitRequest.this, RaiseLimitResult.class);
				intent.putExtra("progress", 201);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	private void handleReturnCode(String returnCode) {
		// "00" means success. The local images are deleted, a toast is shown, and after one second
		// message 10 opens the result page. Each E code maps to its own toast, and any other value
		// is logged and shown as a server error.
		if ("00".equals(returnCode)) {
			deleteImages();
			CommonUtils.showToast(this, getString(R.string.raise_limit_sended_ok_tips));
			handler.sendEmptyMessageDelayed(10, 1000);
		} else if ("E0".equals(returnCode)) { // 手机设备信息不匹配
			CommonUtils.showToast(this, getString(R.string.error_phone_mac));
		} else if ("E2".equals(returnCode)) { // 资料未填写完全
			CommonUtils.showToast(this, getString(R.string.raise_limit_not_complete));
		} else if ("E3".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e3));
		} else if ("E4".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e4));
		} else if ("E5".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e5));
		} else if ("E6".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e6));
		} else if ("E7".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e7));
		} else if ("E8".equals(returnCode)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_e8));
		} else {
			AppLog.error("process returnCode error:" + returnCode);
			CommonUtils.showToast(this, getString(R.string.error_final_server));
		}
	}

	/**
	 * 压缩照片
	 */
	private void compressPhoto() {
		CommonUtils.showProgress(RaiseLimitRequest.this);
		new Thread() {
			public void run() {
				// The square thumbnail side is one sixth of the device height; for example, a
				// 1920-pixel-high screen gives 320.
				int thumbSize = AppContext.getDeviceHeight() / 6;
				if (currentPhotoStep == 2) {
					// Each branch decodes a sample bounded by 1024 by 768 and cuts the thumbnail
					// from it. It then writes a compressed copy under a time-stamped "_c.jpg" name
					// and points the slot's path at that copy, so the copy is what submitApply
					// uploads.
					Bitmap bitmap = BitmapUtils.decodeSampledFile(cardFrontPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
					String compressedPicPath = AppPaths.RAISE_LIMIT_PIC_DIR + System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, compressedPicPath);
					cardFrontPath = compressedPicPath;
				} else if (currentPhotoStep == 3) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(cardBackPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
					String compressedPicPath = AppPaths.RAISE_LIMIT_PIC_DIR + System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, compressedPicPath);
					cardBackPath = compressedPicPath;
				} else if (currentPhotoStep == 4) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(cardHolderPath, 1024, 768);
					thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
					String compressedPicPath = AppPaths.RAISE_LIMIT_PIC_DIR + System.currentTimeMillis() + "_c.jpg";
					BitmapUtils.compressToSizeRange(bitmap, 50, 200, compressedPicPath);
					cardHolderPath = compressedPicPath;
				}
				// Message 6 is sent even when currentPhotoStep matches no branch, in which case
				// showThumbnail changes nothing.
				handler.sendEmptyMessage(6);
			}
		}.start();
	}

	/**
	 * 更新显示的照片
	 */
	private void showThumbnail() {
		// Showing a thumbnail hides the slot's hint text, which marks that slot as filled.
		if (currentPhotoStep == 2) {
			positiveHintText.setVisibility(View.INVISIBLE);
			positivePicView.setImageBitmap(thumbnail);
		} else if (currentPhotoStep == 3) {
			contraryHintText.setVisibility(View.INVISIBLE);
			contraryPicView.setImageBitmap(thumbnail);
		} else if (currentPhotoStep == 4) {
			holdHintText.setVisibility(View.INVISIBLE);
			holdPicView.setImageBitmap(thumbnail);
		}
	}

	/**
	 * 申请成功后删除所有图片
	 */
	private void deleteImages() {
		// The three paths are non-empty here, because the submit button only uploads once all
		// three are set; they are the compressed copies.
		File file = new File(cardFrontPath);
		if (file.exists()) {
			file.delete();
		}
		file = new File(cardBackPath);
		if (file.exists()) {
			file.delete();
		}
		file = new File(cardHolderPath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		Intent intent = getIntent();
		// A whichStep of 101 means an earlier application was refused, so the reason is shown and
		// the button is relabelled for resubmission. Any other value, with 100 as the default,
		// hides the refusal panel.
		int whitchPage = intent.getIntExtra("whichStep", 100);
		AppLog.info("whichPage:" + whitchPage);
		if (whitchPage == 101) { // 没有通过认证跳转
			String reason = intent.getStringExtra("reason");
			((TextView) findViewById(R.id.refused_reason)).setText(getString(R.string.common_reason, reason));
			((Button) findViewById(R.id.submit_apply)).setText(R.string.raise_limit_submit_again); // 重新提交申请
		} else { // 从申请进
			((RelativeLayout) findViewById(R.id.raise_limit_refused_rl)).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_title);
		findViewById(R.id.submit_apply).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.pic_positive_rl).setOnClickListener(this);
		findViewById(R.id.pic_contrary_rl).setOnClickListener(this);
		findViewById(R.id.pic_cardholder_rl).setOnClickListener(this);
		positiveHintText = (TextView) findViewById(R.id.please_positive_tv);
		contraryHintText = (TextView) findViewById(R.id.please_contrary_tv);
		holdHintText = (TextView) findViewById(R.id.please_hold_tv);

		positivePicView = (ImageView) findViewById(R.id.positive_pic); // 身份证正面照
		contraryPicView = (ImageView) findViewById(R.id.contrary_pic); // 身份证反面照
		holdPicView = (ImageView) findViewById(R.id.hold_pic); // 手拿身份证照
	}

	/**
	 * 弹出拍照和图库选择框
	 */
	private void showPickDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.make_choice)
		// 设置对话框标题
				.setSingleChoiceItems(// 列表项单选
						R.array.single_chose_image, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog routes its choice through the handler instead of
								// starting a picker directly, so the isPicking check there applies
								// to both choices.
								if (which == 0) { // 拍照
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(1);
								}
								dialog.dismiss();
							}
						});
		builder.setCancelable(true); // 可取消
		builder.create();
		builder.show();
	}

	/**
	 * 提交申请
	 */
	private void submitApply() {
		// The upload runs off the main thread. The caller has already shown a progress dialog, and
		// every outcome posts a message that dismisses it.
		new Thread() {
			public void run() {
				String loginUrl = "https://app.pay-service.example/mes/rlc/rl";
				HttpRequest request = new HttpRequest(loginUrl, "android");
				List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();
				params.add(request.new NameValuePair("operatorCode", AppContext.getOcValue()));
				params.add(request.new NameValuePair("loginKey", AppContext.getLkValue()));
				params.add(request.new NameValuePair("phoneMAC", AppContext.getTfjDeviceUid()));
				request.setParams(params);

				Map<String, String> fileParams = new HashMap<String, String>();
				fileParams.put("cardFront", cardFrontPath); // 身份证正面
				fileParams.put("cardBack", cardBackPath); // 身份证反面
				fileParams.put("cardHolder", cardHolderPath); // 手拿身份证
				request.setFileParams(fileParams);

				HttpRequest.HttpResponse2 response = request.execute();
				// An HTTP 200 body that is null or contains "html" counts as a server error
				// (message 8). Any other body is passed as the return code in message 7. A 504 is
				// reported as a network error (message 9), and every other status as a server
				// error.
				if (HttpURLConnection.HTTP_OK == response.statusCode) {
					if (response.body == null) {
						handler.sendEmptyMessage(8);
					} else if (response.body.contains("html")) {
						AppLog.error("beginRaiseLimit, error,return :" + response.body);
						handler.sendEmptyMessage(8);
					} else {
						AppLog.info("beginRaiseLimit, return :" + response.body);
						Message msg = new Message();
						msg.what = 7;
						msg.obj = response.body;
						handler.sendMessage(msg);
					}
				} else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
					handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(8);
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// 201498 is the camera and 201499 the gallery. For the camera the target path was
			// stored before launch and is applied to the current step only now.
			if (requestCode == 201498) { // 拍照
				if (currentPhotoStep == 2) {
					cardFrontPath = pendingPhotoPath;
				} else if (currentPhotoStep == 3) {
					cardBackPath = pendingPhotoPath;
				} else if (currentPhotoStep == 4) {
					cardHolderPath = pendingPhotoPath;
				}
				handler.sendEmptyMessage(5);
			} else if (requestCode == 201499) { // 从图库选择
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
				// If the query returns no cursor or no row, the path for this step keeps its
				// previous value and nothing is compressed.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// Unlike the camera branch, any step other than 2 or 3 fills the holder slot
					// here.
					if (currentPhotoStep == 2) {
						cardFrontPath = cursor.getString(columnIndex);
					} else if (currentPhotoStep == 3) {
						cardBackPath = cursor.getString(columnIndex);
					} else {
						cardHolderPath = cursor.getString(columnIndex);
					}
					handler.sendEmptyMessage(5);
				}
			}
		}
		// The flag is cleared for cancelled and failed results too, so the user can try picking
		// again.
		isPicking = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The shared deviceKind is reset to MERCHANT before leaving through the header back
			// button.
			AppContext.deviceKind = ScreenType.MERCHANT;
			finish();
			break;
		case R.id.pic_positive_rl: // 身份证正面照
			currentPhotoStep = 2;
			showPickDialog();
			break;
		case R.id.pic_contrary_rl: // 身份证反面照
			currentPhotoStep = 3;
			showPickDialog();
			break;
		case R.id.pic_cardholder_rl: // 手拿身份证照
			currentPhotoStep = 4;
			showPickDialog();
			break;
		case R.id.submit_apply: // 提交审核
			// All three photos must be chosen before the network check and upload run.
			if (TextUtils.isEmpty(cardFrontPath) || TextUtils.isEmpty(cardBackPath) || TextUtils.isEmpty(cardHolderPath)) {
				CommonUtils.showToast(this, getString(R.string.raise_limit_not_complete));
			} else {
				if (!CommonUtils.isNetworkAvailable(this)) {
					CommonUtils.showNetworkError(this);
					break;
				}
				CommonUtils.showProgress(RaiseLimitRequest.this);
				submitApply();
			}
			break;
		}
	}

	/**
	 * 拍照的线程
	 */
	private class TakePhotoThread extends Thread {

		public void run() {
			Intent imageCaptureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			imageCaptureIntent.putExtra("android.intent.extra.title", "TakePhoto");
			// The target directory and an empty file are created before the camera starts, so it
			// has a file URI to write into through EXTRA_OUTPUT.
			File file = new File(AppPaths.RAISE_LIMIT_PIC_DIR);
			if (!file.exists()) {
				file.mkdirs();
			}
			String picPath = AppPaths.RAISE_LIMIT_PIC_DIR + System.currentTimeMillis() + ".jpg";
			File picFile = new File(picPath);
			if (!picFile.exists()) { // 创建空文件
				try {
					picFile.createNewFile();
				} catch (IOException e) {
				}
			}

			// The path is only staged here. onActivityResult copies it into the current slot when
			// the camera returns RESULT_OK, so a cancelled capture leaves the slot unchanged.
			pendingPhotoPath = picPath;

			imageCaptureIntent.putExtra("mime_type", "image/jpeg");
			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));

			startActivityForResult(imageCaptureIntent, 201498);
			isPicking = true;
		}
	}

	/**
	 * 从图库选择图片
	 */
	private class PickImageThread extends Thread {
		public void run() {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 201499);
			isPicking = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring these two values lets a camera result delivered after recreation still land in
		// the right slot.
		if (savedInstanceState != null) {
			pendingPhotoPath = savedInstanceState.getString("pendingPhotoPath");
			currentPhotoStep = savedInstanceState.getInt("currentPhotoStep", currentPhotoStep);
		}
		setContentView(R.layout.raise_limit_request_layout);
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pendingPhotoPath", pendingPhotoPath);
		outState.putInt("currentPhotoStep", currentPhotoStep);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// This dismisses any progress dialog while the screen is covered, for example by the
		// camera or the gallery.
		CommonUtils.dismissProgress();
		super.onPause();
	}

}
