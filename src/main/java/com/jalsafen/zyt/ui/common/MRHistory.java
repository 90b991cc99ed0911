/*
 * Lists recharge order history for the bound device. loadHistory runs only when no load is in
 * progress, the network is up and the device is both bound and initialized; it then runs
 * fetchHistory on a worker thread. fetchHistory posts posCati with the login key and parses the
 * reply into records. uiHandler, on the main thread, clears the loading flag and either hands
 * records to the adapter (1) or shows a failure toast and stops the refresh (-1). Loads start from
 * onCreate, from touching an empty list and from onRefresh.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.MRHistoryBean;
import com.jalsafen.utils.client.api.JsonParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.MrHistoryAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.widget.PullToRefreshView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MRHistory extends Activity implements View.OnClickListener, PullToRefreshView.OnRefreshListener{
	private PullToRefreshView refreshView;
	private ListView listView;
	private MrHistoryAdapter adapter;
	private List<MRHistoryBean> records;
	/**
	 * Set when a load starts and cleared on every early return and by each handler message, so
	 * overlapping triggers do not start a second request.
	 */
	private boolean loading = false;
	
	private void loadHistory(){
		if(loading)
		{
			return;
		}
		loading = true;

		if(!CommonUtils.isNetworkAvailable(this)){
			loading = false;
			CommonUtils.showNetworkError(this);
			return;
		}
		
		// An unbound device gets a tip and no request; the bound check comes before the
		// initialized check.
		if(!AppContext.isDeviceBound()){
			loading = false;
			CommonUtils.showToast(this, getString(R.string.bind_one_device_tip));
		}else{
			if(AppContext.isDeviceInitialized()){
				CommonUtils.showLoading(this);
				new Thread(){
					@Override
					public void run() {
						fetchHistory();
					}
				}.start();
			}else {
				loading = false;
				CommonUtils.showToast(this, getString(R.string.init_device_tips));
			}
		}
	}
	
	/**
	 * Runs on the worker thread. The records it writes are read by uiHandler after message 1. Only
	 * WSError is mapped to -1.
	 */
	private void fetchHistory(){

		
		Map<String, String> params = new HashMap<String, String>();
		params.put("posCati", AppContext.getPosCati());
		
		
		try {
			records = JsonParser.parseMrHistory(HttpUtil.post(params, AppContext.getLoginKey(), "https://app.payservice.example/customerapp/recharge/rechargeOrderQuery"));
			uiHandler.sendEmptyMessage(1);
		} catch (WSError e) {
			
			uiHandler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * Each message clears loading and the indicator before acting, so a later trigger can reload.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			loading = false;
			switch(msg.what){
			case -1:
				CommonUtils.showToast(MRHistory.this, getString(R.string.request_failed));
				refreshView.stopRefresh();
				break;
			case 1:
				adapter.setItems(records);
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.main_head_back:finish();break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_recharge_history_layout);
		
		initViews();
		
		loadHistory();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_history));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		refreshView = (PullToRefreshView)findViewById(R.id.mr_history_refresh_view);
		refreshView.setOnRefreshListener(this);
		// Pull-to-refresh starts disabled.
		refreshView.setRefreshEnabled(false);
		
		listView = (ListView)findViewById(R.id.mr_history_list);
		adapter = new MrHistoryAdapter(this, records);
		listView.setAdapter(adapter);
		// Touching the list while it is empty retries the load. Returning false lets the list
		// still handle the touch.
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(adapter.getCount() == 0){
					loadHistory();
				}
				return false;
			}
		});
	}

	/**
	 * After 1000 ms it stamps the update time and ends the refresh animation, whether or not the
	 * load has finished.
	 */
	public void onRefresh(PullToRefreshView view) {

		loadHistory();
		
		refreshView.postDelayed(new Runnable() {
			public void run() {
				refreshView.setLastUpdateText(String.format(getString(R.string.refresh_at), new Date().toLocaleString()));
				refreshView.finishRefresh();
			}
		}, 1000);
	}
}
