/*
 * Opens a WebView page chosen by the type extra: findpwd and changepwd each set a title and load a
 * fixed address, and any other value loads nothing. JavaScript is enabled, links are loaded inside
 * the same WebView, and a reported load error shows the shared error notice.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.util.CommonUtils;

/**
 * 通用的页面，方便加载各种页面。注意加载与参数相关联，新加页面后注意在这里添加。
 */
public class CommonWebShow extends Activity implements View.OnClickListener {


	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_layout);
		webView = (WebView) findViewById(R.id.find_pwd_wv);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		Intent dataIntent = getIntent();
		// A missing or unknown type leaves the title unchanged and loads no page.
		String type = dataIntent.getStringExtra("type");
		if ("findpwd".equals(type)) {
			// 找回密码页面
			((TextView) findViewById(R.id.main_head_title))
					.setText(R.string.find_pwd_s);
			webView.loadUrl("https://wx.merchant.example/wxweb/customer/fgtpwd");
		} else if ("changepwd".equals(type)) {
			// 修改密码页面
			((TextView) findViewById(R.id.main_head_title))
					.setText(R.string.init_failed_link_title);
			webView.loadUrl("https://i.merchant.example/wiki/app#QA00_4");
		}
		webView.setWebViewClient(new PageWebViewClient());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		// Key codes 25 and 24 are the Android volume down and up keys; they are consumed here so
		// they do nothing on this page.
		case 25:
			b = true;
			break;
		case 24:
			b = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back closes the page at once instead of stepping back through the WebView history.
			finish();
			b = true;
			break;
		}
		return (b ? b : super.onKeyDown(keyCode, event));
	}

	private class PageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps each link inside this WebView rather
			// than handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Each error reported to this callback shows the shared load-error notice; the WebView
			// is left as it is.
			CommonUtils.showLoadError(CommonWebShow.this);
		}
	}

}
