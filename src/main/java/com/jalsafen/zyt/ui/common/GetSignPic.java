/*
 * Shows the signature image for the order number passed in the launching intent. onCreate checks
 * the network, shows a loading indicator and starts a thread that builds a request from AppContext
 * session values. SignPicThread first looks in the file cache by order number and, on a miss,
 * sends the request, decodes the returned bytes and saves the bitmap to the cache. The worker
 * thread stores the bitmap in signBitmap and reports through uiHandler: message 1 displays the
 * bitmap and -1 leads back to OrderScreen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestGetSignBean;
import com.jalsafen.utils.client.bean.response.ResponseGetSignBean;
import com.jalsafen.utils.client.operation.SignHandler;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.ImageFileCache;
import com.jalsafen.zyt.widget.ZoomableImageView;

public class GetSignPic extends Activity {

	private ZoomableImageView signPicView;
	private TextView titleView;
	private String orderNo;
	RequestGetSignBean request = null;
	private Bitmap signBitmap;
	private boolean useCache;

	/**
	 * Returns null when data is null; otherwise decodes the whole array, passing options only when
	 * they are non-null.
	 */
	private Bitmap decodeBitmap(byte[] data, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (data != null) {
			if (options != null) {

				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			} else {

				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		return bitmap;
	}

	/**
	 * The back icon, the back key and failure messages all leave through here: it opens
	 * OrderScreen and finishes this activity so it does not stay on the back stack.
	 */
	private void goToOrderScreen() {
		Intent intent = new Intent(this, OrderScreen.class);
		startActivity(intent);
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getsign_layout);

		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.getsign));

		signPicView = (ZoomableImageView) findViewById(R.id.signpic);
		// Stays disabled until uiHandler case 1 gives it a bitmap.
		signPicView.setEnabled(false);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		ImageView backView = (ImageView) findViewById(R.id.main_head_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToOrderScreen();
			}
		});

		Intent i = this.getIntent();
		orderNo = i.getStringExtra("orderNo");
		// Without network it returns before any request, so the loading indicator is never shown
		// and the view stays disabled.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNetworkError(this);
			return;
		}
		if (orderNo != null) {
			CommonUtils.showLoading(this);
			new Thread() {
				public void run() {
					try {
						requestSignPic(orderNo);
					} catch (Exception e) {
						CommonUtils.dismissLoading();
					}
				};
			}.start();
		}

	}

	/**
	 * Runs on the thread started in onCreate, then hands the filled request to a second thread, so
	 * no network work happens on the UI thread.
	 */
	protected void requestSignPic(String orderNo) {
		request = new RequestGetSignBean();
		request.field5 = AppContext.getPhoneMac();
		request.loginKey = AppContext.getLoginKey();
		request.macKey = AppContext.getMacKey();
		request.operatorCode = AppContext.getOperatorCode();
		request.setData(orderNo);
		new SignPicThread(request, orderNo).start();
	}

	private class SignPicThread extends Thread {
		private RequestGetSignBean request;
		private String orderNo;

		public SignPicThread(RequestGetSignBean request, String orderNo) {
			this.request = request;
			this.orderNo = orderNo;
		}

		@Override
		public void run() {
			try {
				useCache = false;
				ImageFileCache imgCache = new ImageFileCache(useCache);
				// A cache hit leaves signBitmap non-null, skips the request entirely and goes
				// straight to message 1.
				signBitmap = imgCache.load(orderNo);
				if (signBitmap == null) {
					ResponseGetSignBean res = new SignHandler()
							.send(request);
					AppLog.info("get signPic resCode:" + res.responseCode);
					// Only "00" decodes and caches the image. "10" or "04" show the timeout toast
					// and send -1 after 1000 ms so the toast can be seen before leaving. Any other
					// code sends -1 at once.
					if ("00".equals(res.responseCode)) {
						// 取数据成功
						AppLog.info("get signPic data len:<"
								+ res.signpic.length + ",bytes>,ohh!!!!!!");
						BitmapFactory.Options options = new BitmapFactory.Options();
						signBitmap = decodeBitmap(res.signpic, options);
						imgCache.save(signBitmap, orderNo);
					} else if ("10".equals(res.responseCode)
							|| "04".equals(res.responseCode)) {

						CommonUtils.showToast(GetSignPic.this,
								getString(R.string.getsign_timeout));
						uiHandler.sendEmptyMessageDelayed(-1, 1000);
					} else {
						CommonUtils.showToast(GetSignPic.this,
								getString(R.string.getsign_error));
						uiHandler.sendEmptyMessage(-1);
					}
				}
				uiHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				AppLog.error("get signPic err:", e);
				CommonUtils.dismissLoading();
				CommonUtils.showToast(GetSignPic.this,
						getString(R.string.getsign_error));
				uiHandler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so messages from the worker run on the UI
	 * thread; each message first dismisses the loading indicator.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 1:
				signPicView.setEnabled(true);
				signPicView.setBitmap(signBitmap);
				break;

			case -1:
				signPicView.setEnabled(false);
				goToOrderScreen();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing, back goes to OrderScreen, and every other key
		// gets default handling.
		boolean returnVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP: {
			break;
		}
		case KeyEvent.KEYCODE_BACK:
			goToOrderScreen();
			break;
		default: {
			returnVal = super.onKeyDown(keyCode, event);
		}
		}
		return returnVal;
	}

	@Override
	protected void onPause() {
		// Keeps the loading indicator from outliving this screen when it is paused.
		CommonUtils.dismissLoading();
		super.onPause();
	}

}
