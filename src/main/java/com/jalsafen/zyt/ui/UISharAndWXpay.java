/*
 * Displays a QR image decoded from the app file "qr.png" and offers saving it to the gallery or
 * sharing it through the system chooser. Each onResume starts a thread that waits one second and
 * posts 99. The handler then shows WxSharePopup over the QR image only while AppContext reports
 * the help flag as unset, and sets the flag, so the popup appears once.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.widget.WxSharePopup;

import java.io.File;

/**
 * 微信扫码交易
 */
@SuppressLint("NewApi")
public class UISharAndWXpay extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back: {
				this.finish();
				break;
			}
			case R.id.shar_layout_weixin: {
				shareToWeixin();
				break;
			}
			case R.id.shar_layout_xc: {
				saveToAlbum();
				break;
			}
			case R.id.main_head_right_text: {
				Intent intent = new Intent(UISharAndWXpay.this,UIWxPayHelp.class);
				startActivity(intent);
				break;
			}
		}
	}
	
	private WxSharePopup popup;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 延时检查微信帮助
				case 99: {
					boolean helped = AppContext.isWeChatHelp();
					// Passes true only when isWeChatHelp returns false, and showPopup acts only on
					// true.
					showPopup(!helped);
					break;
				}
			}
		}
	};

	private void showPopup(boolean helped){
		if(helped){
			popup = new WxSharePopup(this, this);
			popup.showAtLocation((View) findViewById(R.id.shar_layout_qr_ima), Gravity.CENTER, 0, 0);
			// Storing the flag makes later resumes pass false, so the popup is not shown again.
			AppContext.setWeChatHelp(this, true);
		}
	}
	
	
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText("扫码支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setText("使用说明");
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// decodeFile returns null when the file is missing or undecodable, which leaves the image
		// view empty.
		Bitmap qrBitmap = BitmapFactory.decodeFile(CommonUtils.getFilePath(UISharAndWXpay.this, "qr.png"));
		((ImageView)findViewById(R.id.shar_layout_qr_ima)).setImageBitmap(qrBitmap);
		findViewById(R.id.shar_layout_weixin).setOnClickListener(this);
		findViewById(R.id.shar_layout_xc).setOnClickListener(this);
	}
	
	/**
	 * 延时检查并显示微信帮助页面
	 */
	private void delayCheckWeChatHelp(){
		new Thread() {
			public void run(){
				try {
					// Runs on every resume, so each return to this screen starts another
					// one-second check.
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 99;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shar_layout);
		initViews();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		delayCheckWeChatHelp();
	}

	/**
	 * 保存到相册
	 */
	private void saveToAlbum(){
		try{
			File file = new File(CommonUtils.getFilePath(UISharAndWXpay.this, "qr.png"));
			// insertImage adds the image to the MediaStore, and the scan broadcast below asks the
			// media scanner to index the source file.
			MediaStore.Images.Media.insertImage(getContentResolver(),
					file.getAbsolutePath(), "qr.png", null);
			//通知刷新
			Intent broad = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			broad.setData(uri);
			sendBroadcast(broad);
			// Any exception from inserting or broadcasting shows the failure toast instead.
			CommonUtils.showToast(UISharAndWXpay.this,"保存成功,请在切换用户前到相册删除二维码");
		}catch(Exception e){
			CommonUtils.showToast(UISharAndWXpay.this,"保存失败");
		}
	}
	
	/**
	 * 分享图片到微信
	 */
    public void shareToWeixin() {
        try {
			if(CommonUtils.fileExists(CommonUtils.getFilePath(UISharAndWXpay.this,"qr.png"))){
                String path = CommonUtils.getFilePath(UISharAndWXpay.this,"qr.png");
        		if (!new File(path).exists()) {
        			Toast.makeText(this, "文件不存在",
        					Toast.LENGTH_LONG).show();
        			return;
        		}
        		Uri uri = Uri.fromFile(new File(path));
        		Intent intent = new Intent();
        		intent.setAction(Intent.ACTION_SEND);
        		intent.putExtra(Intent.EXTRA_STREAM, uri);
        		intent.setType("image/*");
        		startActivity(Intent.createChooser(intent, "分享到"));
			}else{
				CommonUtils.showToast(UISharAndWXpay.this,"数据异常V01");
			}
		}catch(Exception e){
    		CommonUtils.showToast(UISharAndWXpay.this,"数据异常V01");
    	}

    }
	

}
