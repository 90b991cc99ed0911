/*
 * Shows whether automatic roll-in is on and lets the user flip it with one tap on the status view.
 * The tap posts the opposite of the current autoStatus to the setautobuy endpoint on a worker
 * thread, which records the requested direction in pendingStatus. On success, resultHandler
 * repaints the status view, updates autoStatus and shows a ResultDialog with the matching message.
 * The requesting flag keeps one request in flight, and an intro page from assets is shown below
 * the status.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbAtRollinResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UIHqbRollInSetUp extends Activity implements View.OnClickListener{
	
	private WebView introView;
	private TextView statusView,dialogTextView;
	/**
	 * ON or OFF as the intent passed it. Anything other than "OFF" is treated as on, both when
	 * drawing the status and when choosing the next request.
	 */
	private String autoStatus;
	// 1 = switching on, 2 = switching off
	private int pendingStatus;
	private boolean requesting = false;
	
	/**
	 * Runs on the main thread. For every message, error or not, it clears requesting, hides the
	 * progress and sets needRefresh.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			requesting = false;
			CommonUtils.dismissProgress();
			AppContext.needRefresh = true;
			switch (msg.what) {
			case 1056: // auto roll-in status changed
				HqbAtRollinResult atResult = (HqbAtRollinResult) msg.obj;

				// On any result other than SUCCESS, nothing is shown and the status stays as it
				// was; nor is anything shown once the user has left the screen.
				if ("SUCCESS".equals(atResult.result) && !isFinishing()) {
					// The worker wrote pendingStatus before sending, so it tells which way this
					// successful result switched.
					if(pendingStatus==1){
						statusView=(TextView)findViewById(R.id.hqb_rollin_set_tv);
						statusView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
						statusView.setText(R.string.hqb_at_open);
						autoStatus="ON";
						
						// show() creates the dialog and runs its onCreate, which sets
						// dialogTextView before the next line writes the message into it.
						new ResultDialog(UIHqbRollInSetUp.this,R.style.MyDialogs).show();
						dialogTextView.setText(R.string.hqb_zd_open);
					}else{
						statusView=(TextView)findViewById(R.id.hqb_rollin_set_tv);
						statusView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
						statusView.setText(R.string.hqb_at_close);
						autoStatus="OFF";
						
						new ResultDialog(UIHqbRollInSetUp.this,R.style.MyDialogs).show();
						dialogTextView.setText(R.string.hqb_zd_close);
					}
					
				} 
				break;
			case 32: // request failed
				WSError error = (WSError) msg.obj;
				// Error code 1049 goes to MessageSender.handleError. Other codes go to
				// CommonUtils.handleError, and the message is toasted only if that call returns
				// false.
				if(error.getErrCode()==1049){
					MessageSender.handleError(UIHqbRollInSetUp.this, error);
				}else{
					if(!CommonUtils.handleError(UIHqbRollInSetUp.this, error)){
						CommonUtils.showToast(UIHqbRollInSetUp.this, error.getMessage());
					}
				}
				break;
			}
		}
	};
	
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_main_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		statusView=(TextView)findViewById(R.id.hqb_rollin_set_tv);
		statusView.setOnClickListener(this);
		if("OFF".equals(autoStatus)){
			statusView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
			statusView.setText(R.string.hqb_at_close);
		}else{
			statusView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
			statusView.setText(R.string.hqb_at_open);
		}
		
		introView=(WebView)findViewById(R.id.auto_roll_in_20);
	}
	
	/**
	 * Shows an empty page when the asset cannot be read. The asset base URL resolves relative
	 * links in the page against assets.
	 */
	private void loadIntroHtml(){
		InputStream is;
		String prepare=null;
		try {
			is = getAssets().open("auto_roll_in_intro.html");
			prepare = CommonUtils.readStream(is, "UTF-8");
		} catch (IOException e) {
			AppLog.error("", e);	
			prepare="";
		}
		introView.loadDataWithBaseURL("file:///android_asset/", prepare, "text/html", "utf-8", null);
	}
	
	/**
	 * With autoStatus "OFF" it sends ON and sets pendingStatus to 1; with "ON" or any other value
	 * it sends OFF and sets 2. Failures come back as code 32, and any exception that is not a
	 * WSError becomes WSError(35).
	 */
	private void toggleAutoStatus(){
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "18");
			return;
		}
		if(!requesting){
			CommonUtils.showProgress(this);
			requesting=true;
			Thread th = new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						if("OFF".equals(autoStatus)){
							params.put("autoStatus", "ON");
							pendingStatus=1;
						}else{
							params.put("autoStatus", "OFF");
							pendingStatus=2;
						}

						String json = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://app.wallet-svc.example/customerapp/fund/setautobuy");
						HqbAtRollinResult result=JsonResponseParser.parseAtRollin(json);
						MessageSender.sendMessage(resultHandler, 1056, result);

					} catch (WSError ws) {
						MessageSender.sendMessage(resultHandler, 32, ws);
					} catch (Exception e) {
						AppLog.error("final err,", e);
						MessageSender.sendMessage(resultHandler, 32, new WSError(35));
					}
				}
			};
			th.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.main_head_back:
				finish();
				break;
			case R.id.hqb_rollin_set_tv:
				toggleAutoStatus();
				break;
		}
	}
	
	/**
	 * Centers its window in the constructor. onCreate inflates the message layout and hands its
	 * text view to the activity through dialogTextView.
	 */
	class ResultDialog extends AlertDialog{

		public ResultDialog(Context context, int theme) {
			super(context, theme);
			final Window window=getWindow();
			WindowManager.LayoutParams lp=window.getAttributes();
			lp.gravity=Gravity.CENTER;
			window.setAttributes(lp);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mydialog);
			dialogTextView=(TextView)findViewById(R.id.mydialog_textview);
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.hqb_rollin_setup);
		
		Intent intent=getIntent();
		// autoStatus must be set before initViews, which picks the status look from it.
		// loadIntroHtml must run after initViews, which finds introView.
		autoStatus=intent.getStringExtra("autoStatus");
		
		initViews();
		loadIntroHtml();
	}
}
