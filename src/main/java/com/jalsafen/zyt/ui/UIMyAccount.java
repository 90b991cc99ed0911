/*
 * Shows the merchant's account summary (short name, unsettled balance, today's transaction amount
 * and count, settlement text) from one index request. loadMainScreen runs on every onResume and on
 * each pull-to-refresh, and sends the request from a worker thread. The worker hands either a
 * MainScreenResult or a WSError to handler on the main thread. The loading flag is set on the main
 * thread before the worker starts and cleared in handleMessage, so at most one request is in
 * flight. initViews must run from onCreate first, because both loadMainScreen and handler use
 * swipeRefresh.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MainScreenResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UIMyAccount extends Activity implements SwipeRefreshLayout.OnRefreshListener{
	private TextView       merchantNameText;
	private TextView       balanceText;

	private TextView       transAmountText;


	private TextView       settleInfoText;
	private TextView       transNumText;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * True from the moment a worker starts until its reply reaches handleMessage. A refresh or
	 * resume in that window returns early, and the pending reply still stops the refresh
	 * indicator.
	 */
	private boolean loading = false;
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every reply, success or failure, first clears the flag, the loading dialog and the
			// refresh indicator, so a failed request never leaves them on.
			loading = false;
			CommonUtils.dismissLoading();
			swipeRefresh.setRefreshing(false);
			switch(msg.what){

			case 773:
				MainScreenResult result = (MainScreenResult)msg.obj;
				showMainScreen(result);
				break;


			// Codes 774 and 838 go straight to MessageSender.showError. Any other error is offered
			// to CommonUtils.handleWSError and is shown as a toast only when that returns false.
			case 32:
				WSError error=(WSError)msg.obj;
				if(error.getErrCode()==774){
					MessageSender.showError(UIMyAccount.this, error);
				}

				else if(error.getErrCode()==838){
					MessageSender.showError(UIMyAccount.this, error);
				}
				else if(!CommonUtils.handleWSError(UIMyAccount.this, error)){
					CommonUtils.showToast(UIMyAccount.this, error.getMessage());
				}
				break;		
			}
		}
	};
	private void initViews(){
		TextView title=(TextView) findViewById(R.id.main_head_title);

		title.setText(R.string.tab_title_main);
		balanceText = (TextView) findViewById(R.id.account_balance);
		settleInfoText = (TextView) findViewById(R.id.last_pay_content_01);
		transAmountText=(TextView)findViewById(R.id.trans_amount_33);
		transNumText=(TextView)findViewById(R.id.trans_num_34);
		merchantNameText = (TextView) findViewById(R.id.merchant_name_84);

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_ly_001);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
	}
	private void showMainScreen(MainScreenResult response){
		 // A non-empty server name is stored with putPreference. An empty or null one is replaced
		 // by the locally stored merchant name, so the header falls back to that name.
		 if(!TextUtils.isEmpty(response.customerShortName)){
			AppContext.putPreference(this,response.customerShortName);
		}else{
		response.customerShortName=AppContext.getMerchantName();
		response.customerNo=AppContext.getCompanyName();
		}
		merchantNameText.setText(response.customerShortName);

		balanceText.setText(getString(R.string.sm_text02,response.unsettledAmount));
		transAmountText.setText(getString(R.string.sm_trans_today_amount_number,response.transAmount));
		transNumText.setText(getString(R.string.sm_trans_today_sum_number,response.transNum));
		settleInfoText.setText(response.settleInfo);
	}
	private void loadMainScreen(){
		// The offline check comes before the loading flag is set, so no reply will ever arrive for
		// this call; the refresh indicator is stopped here instead.
		if(!CommonUtils.isNetworkAvailable(this)){
			CommonUtils.showToast(this, getString(R.string.no_net_conn)+21);
			swipeRefresh.setRefreshing(false);
			return;
		}
		if(loading){
			return;
		}
		CommonUtils.showLoading(this);
		loading = true;
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String,String>();
					params.put("customerNo",AppContext.getCompanyName());
					params.put("osType", "ANDROID");
					params.put("pushId", AppContext.getAppNotice());
					String response = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://app.mobilepay.example/mes/user/getindexinfo");
					MainScreenResult result = JsonResponseParser.parseMainScreen(response);
					MessageSender.sendMessage(handler, 773, result);
				} catch (WSError e) {
					MessageSender.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLog.error("final err,",e);
					MessageSender.sendMessage(handler, 32, new WSError(35));
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);

      initViews();
	}
	
	@Override
	protected void onPause() {
		// Only the dialog is dismissed; loading stays true until the worker's reply arrives.
		CommonUtils.dismissLoading();
		super.onPause();
	}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		loadMainScreen();
	}
	@Override
	protected void onResume(){
		loadMainScreen();
		super.onResume();
	}

}
