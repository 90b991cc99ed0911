/*
 * Shows the outcome of a limit-raise application based on the "progress" extra, which defaults to
 * 201. Only 200 switches the layout's image and text to the approved state and empties the local
 * photo directory. Every other value keeps the layout's default content. The header back button
 * and the Back key both finish the screen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppPaths;

import java.io.File;

/**
 * 提升提现额度结果页面
 */
public class RaiseLimitResult extends Activity {
	/**
	 * Deletes each entry directly inside the photo directory; File.delete does not remove a
	 * directory that still holds files.
	 */
	private void clearImageCache() {
		File fileCacheDir = new File(AppPaths.RAISE_LIMIT_PIC_DIR);
		if (fileCacheDir.exists()) {
			File[] files = fileCacheDir.listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int iProgress = getIntent().getIntExtra("progress", 201);
		// Only 200 counts as approved. RaiseLimitRequest opens this page with 201, which shows the
		// default layout and keeps the photos.
		if (iProgress == 200) {// 处理成功
			setContentView(R.layout.raise_limit_result);
			((ImageView) findViewById(R.id.raise_limit_result_img)).setImageResource(R.drawable.raise_limit_success);
			((TextView) findViewById(R.id.raise_limit_restlt_text)).setText(R.string.raise_limit_pass);
			clearImageCache();
		} else {
			setContentView(R.layout.raise_limit_result);
		}
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_result_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
