/*
 * Shows a web page whose address comes in the "webcm" intent extra. The header title follows the
 * page's own title, and the back button finishes the activity. File and content access are turned
 * off, and JavaScript, wide viewport and overview mode are turned on.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

public class UIAdService extends Activity implements OnClickListener{
	private WebView mWebView;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.letou_web_show);
		// The views must exist after setContentView before the settings and listeners below are
		// applied.
		mWebView = (WebView) this.findViewById(R.id.web_view);
		ImageView back = (ImageView)this.findViewById(R.id.main_head_back);
		title = (TextView)this.findViewById(R.id.main_head_title);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("webcm");
		
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setAllowContentAccess(false);
		mWebView.loadUrl(url);

		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBlockNetworkImage(false);
		
		// 用网页标题作为页面标题
		WebChromeClient mWebChromeClient = new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Uses UIAdService.this.title because the callback parameter named title shadows
				// the field.
				UIAdService.this.title.setText(title);
			}
			
		};
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load the link itself instead of passing it to
				// another app.
				return false;
			}

		});
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view given this listener, so any click closes the page.
		this.finish();
	}
}
