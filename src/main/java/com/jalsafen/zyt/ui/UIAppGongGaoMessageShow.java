/*
 * Pages through announcements whose ids arrive in the "huancun" string-list extra, showing one at
 * a time in a WebView. pageIndex points at the current id. Next advances and marks each shown id
 * as read; after the last id it switches the button to close and sets isEnd. Closing, or pressing
 * back, writes every collected id into the "config-info" preferences.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIAppGongGaoMessageShow extends Activity implements OnClickListener {

	private WebView webView;

	private Button theLastButton, nextButton;

	/**
	 * bulletinIds is assigned only in onCreate. readBulletinIds starts empty and holds each id
	 * once, in the order it was first shown.
	 */
	private List<String> bulletinIds, readBulletinIds = new ArrayList<String>();

	/**
	 * Always stays between 0 and bulletinIds.size() - 1: it is decremented only above 0 and
	 * incremented only below the last index.
	 */
	private int pageIndex = 0;

	private boolean isEnd = false;;

	// 初始化控件
	private void initWidgets() {
		webView = (WebView) findViewById(R.id.gonggao_webview);

		nextButton = (Button) findViewById(R.id.gonggao_next);

		theLastButton = (Button) findViewById(R.id.gonggao_thelast);

		nextButton.setOnClickListener(this);
		theLastButton.setOnClickListener(this);
	}

	// 加载公告
	private void doLoadBulletinInfo(String bulletinId) {
		AppLog.debug("request bulletinId:" + bulletinId);
		// The login key goes both into a cookie on the announcement URL and into a LOGINKEY header
		// passed as loadUrl's extra HTTP headers.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("https://app.payment.example/customerapp/notice/getbulletininfo",
				"LOGINKEY=" + AppContext.getLastLinkKey());
		CookieSyncManager.getInstance().sync();
		Map<String, String> params = new HashMap<String, String>();
		params.put("LOGINKEY", AppContext.getLastLinkKey());
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.loadUrl("https://app.payment.example/customerapp/notice/getbulletininfo" + "?bulletinId="
				+ bulletinId, params);
		// A new WebViewClient is installed on every load.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Links off the announcement host over https are loaded plainly. Links on that
				// host are reloaded with the LOGINKEY header, so each page there receives the key
				// too.
				if (!"https".equalsIgnoreCase(uri.getScheme())
						|| !"app.payment.example".equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
					return true;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("LOGINKEY", AppContext.getLastLinkKey());
				view.loadUrl(url, params);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error shows the no-network text with "5" appended.
				CommonUtils.showMessage(
						UIAppGongGaoMessageShow.this,
						getString(R.string.no_net_conn)
								+ "5");
			}

		});
	}

	// 保存已读公告为session
	private void doSaveReadBulletinOfSession() {
		SharedPreferences mShared = getSharedPreferences(
				"config-info", MODE_PRIVATE);
		SharedPreferences.Editor et = mShared.edit();
		for (String bulletinId : readBulletinIds) {
			// Each id is stored as both key and value. Saving again rewrites the same keys, and
			// commit writes synchronously.
			et.putString(bulletinId, bulletinId);
		}
		et.commit();
	}

	// 标记为已读公告
	private void doMarkReadToBulletin(String bugid) {
		// The contains check keeps duplicates out, so going back and forward over the same id adds
		// it once.
		if (!readBulletinIds.contains(bugid)) {
			readBulletinIds.add(bugid);
		}
	}

	// 点击上一页事件
	private void toTheLast() {
		if (pageIndex > 0) {
			// For example, from index 2 this loads index 1. After a decrement pageIndex is always
			// below size, so the button reverts to next and isEnd is cleared. Ids loaded here are
			// not marked again, because they were marked when first shown.
			pageIndex--;
			doLoadBulletinInfo(bulletinIds.get(pageIndex));
			if (pageIndex < bulletinIds.size()) {
				nextButton.setText(R.string.gonggao_next);
				isEnd = false;
			}
		} else {
			CommonUtils.showMessage(UIAppGongGaoMessageShow.this,
					getString(R.string.gonggao_first_end));
			// On the first page, the close state is undone only when there is more than one id;
			// with a single id the button stays as close.
			if (bulletinIds.size() > 1) {
				nextButton.setText(R.string.gonggao_next);
				isEnd = false;
			}
		}
	}

	// 点击下一页事件
	private void toNext() {
		if (isEnd) {
			doSaveReadBulletinOfSession();
			finish();
		} else {
			// With 3 ids the indexes are 0 to 2. At index 2, the first press shows the last-page
			// message and turns the button into close; the next press saves the read ids and
			// finishes.
			if (pageIndex < bulletinIds.size() - 1) {
				pageIndex++;
				String bulletinId = bulletinIds.get(pageIndex);
				doMarkReadToBulletin(bulletinId);
				doLoadBulletinInfo(bulletinId);
			} else {
				CommonUtils.showMessage(UIAppGongGaoMessageShow.this,
						getString(R.string.gonggao_last_end));
				nextButton.setText(R.string.gonggao_close);
				isEnd = true;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gonggao_thelast:
			toTheLast();
			break;

		case R.id.gonggao_next:
			toNext();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gonggao);

		// The list must be present and non-empty, because its first id is read straight away.
		bulletinIds = getIntent().getStringArrayListExtra(
				"huancun");
		initWidgets();
		String bulletinId = bulletinIds.get(pageIndex);
		doLoadBulletinInfo(bulletinId);
		// The first id is marked here; every later one is marked in toNext.
		doMarkReadToBulletin(bulletinId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doSaveReadBulletinOfSession();
			finish();
		}
		// Returns true for every key, so back is handled entirely here (save, then finish) and all
		// other keys are consumed.
		return true;
	}

}
