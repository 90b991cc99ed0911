/*
 * Shows a product introduction, read from the app's assets, in a WebView. onCreate binds the title
 * bar and the WebView first, because loadIntroduction writes into that WebView.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.zyt.util.CommonUtils;

import java.io.IOException;

/**
 * 产品介绍
 */
public class UIHqbProduct extends Activity implements View.OnClickListener {

	// 产品介绍
	private WebView webView;

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.hqb_product_introduction));
		webView = (WebView) findViewById(R.id.hqb_pro_itt);
	}

	private void loadIntroduction(){
		String content = "";
		try {
			content = CommonUtils.readText(getAssets().open("product_introduce.html"), "UTF-8");
		} catch (IOException e) {
			AppLog.logError("", e);
		}
		// The asset base URL lets relative links and images in the page resolve inside the assets
		// folder. If reading fails, content stays empty and a blank page loads.
		webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_product_introduction);
		// 初始化页面显示
		initViews();
		// 加载产品介绍
		loadIntroduction();
	}

}
