/*
 * Shows a receipt image read from the app file "xiaopiao.png" and lets the user copy it into the
 * device's image gallery. onCreate sets the layout and calls initView, which decodes the file into
 * the image view and sends header clicks to onClick. The save text calls saveImage, which inserts
 * the file into MediaStore under a randomized title and then broadcasts a media scan for the same
 * file.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.util.CommonUtils;

import java.io.File;
import java.util.UUID;

/**
 * 小票详情界面
 */
@SuppressLint("NewApi")
public class UICheckSmallTicket extends Activity implements View.OnClickListener{
	
	private TextView rightText;
	
	/**
	 * 随机生成文件名称前缀
	 */
	public static String newRandomName(){
		// A UUID string has 36 characters, and removing its four hyphens leaves 32, so the length
		// check always passes and the result is the first 12 hex characters. Each save therefore
		// gets a new random title prefix.
		String str =UUID.randomUUID().toString();
		str=str.replace("-", "");
		if(str.length()>13){
			str=str.substring(0, 12);
		}
		return str;
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText("小票详情");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);		
		rightText = (TextView) findViewById(R.id.main_head_right_text);
		rightText.setText("保存小票");
		rightText.setVisibility(View.VISIBLE);
		rightText.setOnClickListener(this);
	
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
		// the image view is then simply left empty.
		Bitmap bitmap = BitmapFactory.decodeFile(CommonUtils.getFilePath(UICheckSmallTicket.this,"xiaopiao.png"));
		((ImageView) findViewById(R.id.shar_layout_qr_ima)).setImageBitmap(bitmap);
	}
	
	
	
	/**
	 * 保存小票图片
	 */
	private void saveImage () {
		try {
			final File needToSave = new File(CommonUtils.getFilePath(UICheckSmallTicket.this,"xiaopiao.png"));
			// insertImage throws FileNotFoundException if the file is absent; that and any other
			// exception land in the catch, which shows the failure toast instead of the success
			// one.
			MediaStore.Images.Media.insertImage(getContentResolver(), needToSave.getAbsolutePath(), newRandomName()+"xiaopiao.png", null);
	        Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        Uri uri = Uri.fromFile(needToSave);
	        intent.setData(uri);
	        sendBroadcast(intent);
	        CommonUtils.showToast(this, "保存成功");
		} catch (Exception e) {
			CommonUtils.showToast(this, "保存失败");
		}
    }	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			saveImage();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_small_ticket);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
