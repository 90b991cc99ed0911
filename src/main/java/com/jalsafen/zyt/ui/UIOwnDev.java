/*
 * Shows the devices registered to the current customer, or an empty-state text when there are
 * none. loadDevices posts customerNo, taken from AppContext.getCompanyName(), on a background
 * thread. The thread reports to the handler with 816 (an OwnDevResult) or 32 (a WsException). The
 * handler first clears the loading flag, spinner and swipe indicator, so the pull-to-refresh can
 * start a new load only after a reply has arrived.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.net.http.WsException;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.OwnDevResult;
import com.jalsafen.utils.client.bean.OwnDeviceVO;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.OwnDeviceAdapter2;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的设备
 */
public class UIOwnDev extends Activity implements OnRefreshListener,
		OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private TextView emptyTips;
	private OwnDeviceAdapter2 adapter;
	/**
	 * Filled in place by the handler, so the list object given to the adapter is the one that
	 * holds the new devices.
	 */
	private List<OwnDeviceVO> devices = new ArrayList<OwnDeviceVO>();
	private boolean loading = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch for every message, so success and error both end the pending
			// state.
			loading = false;
			CommonUtils.hideLoading();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 32:
				WsException e3 = (WsException) msg.obj;
				// Code 817 goes to the session handler. Other codes go to handleWsError, with a
				// plain toast of the message only when it returns false.
				if (e3.getErrCode() == 817) {
					MessageSender.handleSessionError(UIOwnDev.this, e3);
				} else if (!CommonUtils.handleWsError(UIOwnDev.this, e3)) {
					CommonUtils.showToast(UIOwnDev.this, e3.getMessage());
				}
				break;
			case 816:
				OwnDevResult result = (OwnDevResult) msg.obj;

				// An empty result only swaps visibility: the list is hidden and devices keeps
				// whatever it held before. Only a non-empty result replaces the items and shows
				// the list again.
				if (result.devList.isEmpty()) {
					emptyTips.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					emptyTips.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					devices.clear();
					devices.addAll(result.devList);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	private void loadDevices() {
		// With no network nothing is sent and loading stays false, so a later swipe can retry;
		// "23" is appended to the toast text.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "23");
			refreshLayout.setRefreshing(false);
			return;
		}

		if (!loading) {
			CommonUtils.showLoading(this);
			loading = true;

			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> body = new HashMap<String, String>();
						body.put("customerNo", AppContext.getCompanyName());
						// 读取用户所有的设备信息列表
						String url = "https://app.payservice.example/customerapp/pos/getshopposinfo";
						// The customer number is the only body field, and it is sent with
						// AppContext.getLastLinkKey().
						String json = HttpUtil.post(body,
								AppContext.getLastLinkKey(), url);
						OwnDevResult result = JsonResponseParser
								.parseOwnDevices(json);
						MessageSender.sendMessage(handler, 816, result);
					} catch (WsException e) {
						MessageSender.sendMessage(handler, 32, e);
					} catch (Exception e) {
						// Any failure other than WsException is wrapped as WsException(35), so the
						// handler only deals with one error type.
						AppLog.error("final err,", e);
						MessageSender.sendMessage(handler, 32,
								new WsException(35));
					}
				}
			}.start();
		}
	}

	private void initViews() {
		TextView titleStr = (TextView) findViewById(R.id.main_head_title);
		titleStr.setText(R.string.od_own_dev_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		emptyTips = (TextView) findViewById(R.id.own_dev_void_tips);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new OwnDeviceAdapter2(this, devices, R.layout.own_dev_listitem);
		listView = (ListView) findViewById(R.id.own_dev_list_listview);
		listView.setAdapter(adapter);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_dev_main);
		initViews();
		loadDevices();

	}

	@Override
	public void onRefresh() {
		// loadDevices checks loading again, so this guard only skips the call; a pending load
		// still turns the swipe indicator off when its reply arrives.
		if (!loading) {
			loadDevices();
		}
	}
}
