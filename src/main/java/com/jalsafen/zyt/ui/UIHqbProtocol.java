/*
 * Shows the product text from assets and opens the product for the customer once the agreement box
 * is checked. The open button calls submitIfChecked, which shows a prompt when the box is
 * unchecked and otherwise calls requestOpen. requestOpen posts the customer number on a worker
 * thread and stores the parsed reply in result. It then posts message 1044, or 32 with a WSError
 * on failure. The handler runs on the main thread, dismisses the loading dialog, clears requesting
 * and acts on the reply.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.HqbProtocolResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UIHqbProtocol extends Activity implements View.OnClickListener {
	private WebView webView;
	private CheckBox agreeCheckBox;

	private HqbProtocolResult result = null;

	private boolean requesting = false;

	// 网络请求部分
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing requesting before the switch means any reply, success or failure, lets the
			// user submit again.
			CommonUtils.dismissLoading();
			requesting = false;
			switch (msg.what) {
			case 32:
				WSError bean = (WSError) msg.obj;
				// 活期宝请求失败,加弹窗
				if (bean.getErrCode() == 1043) {
					MessageSender.sendError(UIHqbProtocol.this,bean);
				} else {
					if (!CommonUtils.handleWsError(UIHqbProtocol.this,
							bean)) {
						CommonUtils.showToast(UIHqbProtocol.this,
								bean.getMessage());
					}
				}
				break;
			case 1044:
				// Reads the result field, which the worker sets just before posting, rather than
				// msg.obj. On SUCCESS it sets AppContext.needRefresh, opens UIHQBProfit with the
				// extra "calssname" naming this screen, and closes this one. A result other than
				// SUCCESS or ERROR shows nothing.
				if ("SUCCESS"
						.equals(result.result)) {
					Intent intent = new Intent(UIHqbProtocol.this,
							UIHQBProfit.class);
					intent.putExtra("calssname",
							"UIHqbProtocol");
					AppContext.needRefresh = true;
					startActivity(intent);
					finish();

				} else if ("ERROR".equals(result.result)) {
					// A null or empty reason falls back to the generic failure string.
					if (result.reason != null && !"".equals(result.reason)) {
						CommonUtils.showToast(UIHqbProtocol.this, result.reason);
					} else {
						CommonUtils.showToast(UIHqbProtocol.this,
								getString(R.string.hqb_open_failure));
					}
				}
				break;
			}

		}

	};

	/**
	 * 加载协议，展示信息
	 */
	private void loadIntroduction() {
		String content = "";
		try {
			content = CommonUtils.readText(getAssets().open(
					"product_introduce.html"), "UTF-8");
		} catch (IOException e) {
			AppLog.logError("", e);
		}
		webView.loadDataWithBaseURL("file:///android_asset/", content,
				"text/html", "utf-8", null);
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_open);
		((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
		
		findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.hqb_open_ok).setOnClickListener(this);
		agreeCheckBox = (CheckBox) findViewById(R.id.hqb_open_checkbox);
		webView = (WebView) findViewById(R.id.product_introduce_00);
	}

	/**
	 * 请求开通活期宝
	 */
	private void submitIfChecked() throws WSError {
		if (agreeCheckBox.isChecked()) {
			requestOpen();
		} else {
			CommonUtils.showToast(this, getString(R.string.hqb_open_checks));
		}
	}

	/**
	 * 请求开通
	 */
	private void requestOpen() {
		// When offline, only a network error is shown and no thread is started.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNetworkError(this);
		}else {
			// 避免重复请求
			if (requesting)
				return;
			// Stays true until the handler handles a reply, so taps during a pending request do
			// nothing.
			requesting = true;
			CommonUtils.showLoading(this);
			new Thread() {
				public void run() {
					/* 组装参数 */
					Map<String, String> paramsMap = new HashMap<String, String>();
					// Only customerNo is sent; HttpUtil.post also receives the last link key from
					// AppContext.
					paramsMap.put("customerNo", AppContext.getCompanyName());
					try {
						// 请求网络
						String resp = HttpUtil.post(paramsMap,
								AppContext.getLastLinkKey(), "https://app.paycenter.example/customerapp/fund/open");
						result = JsonResponseParser.parseProtocol(resp);
						MessageSender.sendMessage(handler,
								1044, result);
					} catch (WSError ws) {
						// 网络错误
						MessageSender.sendMessage(handler,
								32, ws);
					} catch (Exception e) {
						// 其他错误,将更改为可理解错误
						AppLog.logError("final err,", e);
						MessageSender.sendMessage(handler,
								32, new WSError(
										35));
					}
				};
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_open_ok:
			try {
				submitIfChecked();
			} catch (WSError e) {
				e.printStackTrace();
			}
			break;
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
		setContentView(R.layout.hqb_protocol);
		initViews();
		loadIntroduction();
	}

	/**
	 * 键盘监听事件，点击返回键，关闭此页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击返回键
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
