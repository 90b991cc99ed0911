/*
 * Adds a JavaScript bridge to a WebView so a page can call back into its screen. setupWebView
 * turns on JavaScript, keeps asset pages inside the view and sends every other link to an outside
 * app. It then registers this object under JS_NAME. Calls from the page arrive on a WebView
 * background thread. firstAction and secondAction post them to the main thread, where the listener
 * current at that moment gets them if the Activity is not finishing.
 */
package com.jalsafen.zyt.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Joins a page shown in a WebView (the home page asset moblie-homePage.html) to the screen that
 * shows it: the page calls window.android.firstAction(key, data) or secondAction(key, data), and
 * the listener gets the call on the main thread.
 */
public class WebViewHelper {

	/** The name under which the page sees this bridge. */
	public static final String JS_NAME = "android";

	public interface InvokeListener {
		void onFirstAction(String key, String data);

		void onSecondAction(String key, String data);
	}

	private final Activity activity;
	/**
	 * Bound to the main looper, so the listener always runs on the UI thread whichever thread the
	 * page call came from.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The listener is read when each posted call runs rather than when it is posted, so setting or
	 * clearing it later affects calls already queued.
	 */
	private InvokeListener listener;

	public WebViewHelper(Activity activity) {
		this.activity = activity;
	}

	public void setListener(InvokeListener listener) {
		this.listener = listener;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void setupWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages from the app's assets load inside the same WebView.
				if (url != null && url.startsWith("file:///android_asset/")) {
					view.loadUrl(url);
					return true;
				}
				try {
					// Any other link opens in whichever app handles it. Returning true in every
					// case means the WebView itself never loads such a URL.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no app can open this link
				}
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		// The page can call only the methods marked @JavascriptInterface on this object.
		webView.addJavascriptInterface(this, JS_NAME);
	}

	@JavascriptInterface
	public void firstAction(final String key, final String data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A call that arrives while the Activity is finishing is dropped.
				if (listener != null && !activity.isFinishing()) {
					listener.onFirstAction(key, data);
				}
			}
		});
	}

	@JavascriptInterface
	public void secondAction(final String key, final String data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && !activity.isFinishing()) {
					listener.onSecondAction(key, data);
				}
			}
		});
	}
}
