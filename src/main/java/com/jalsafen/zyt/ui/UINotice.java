/*
 * Shows the list of notices fetched from the server and opens a tapped one in UIWebShow.
 * loadNotices sends the request on a background thread, which reports to the handler with 775 (a
 * NoticeResult) or 32 (a WsException). The handler clears the loading flag, the spinner and the
 * swipe indicator before acting on either message. The loading flag is read and written only on
 * the UI thread and keeps a second request from starting while one is pending.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.net.http.WsException;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.NoticeResult;
import com.jalsafen.utils.client.bean.NoticeVO;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.NoticeAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.List;

public class UINotice extends Activity implements OnRefreshListener,
		OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private NoticeAdapter adapter;
	/**
	 * The handler updates this list in place rather than replacing it, so the object passed to the
	 * adapter in initViews is the one that gets the new items.
	 */
	private List<NoticeVO> notices = new ArrayList<NoticeVO>();
	private boolean loading = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so any reply, success or error, ends the pending state.
			loading = false;
			CommonUtils.hideLoading();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 32:
				WsException e3 = (WsException) msg.obj;
				// Code 776 goes to the session handler. Other codes go to handleWsError first, and
				// only get a toast of the exception message when it returns false.
				if (e3.getErrCode() == 776) {
					MessageSender.handleSessionError(UINotice.this, e3);
				} else if (!CommonUtils.handleWsError(UINotice.this, e3)) {
					CommonUtils.showToast(UINotice.this, e3.getMessage());
				}
				break;
			case 775:
				NoticeResult noticeResult = (NoticeResult) msg.obj;
				notices.clear();
				notices.addAll(noticeResult.noticeList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private void loadNotices() {
		// With no network the request is skipped and loading stays false, so the next swipe tries
		// again; "22" is appended to the toast text.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "22");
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
						String url = "https://app.payservice.example/customerapp/notice/getbulletinlist";
						// No body is sent; only AppContext.getLastLinkKey() goes with the URL.
						String json = HttpUtil.post(null,
								AppContext.getLastLinkKey(), url);
						NoticeResult result = JsonResponseParser
								.parseNotices(json);
						MessageSender.sendMessage(handler, 775, result);
					} catch (WsException e) {
						MessageSender.sendMessage(handler, 32, e);
					} catch (Exception e) {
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
		titleStr.setText(R.string.mg_notice_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new NoticeAdapter(this, notices, R.layout.notice_listitem);
		listView = (ListView) findViewById(R.id.notice_list_listview);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list the adapter shows; the notice's bulletinId goes
				// to UIWebShow together with type "notice_detail".
				NoticeVO n = notices.get(position);
				if (n != null) {
					AppLog.debug("notice id:" + n.bulletinId);
					Intent intent = new Intent(UINotice.this, UIWebShow.class);
					intent.putExtra("type", "notice_detail");
					intent.putExtra("notice_id", n.bulletinId);
					startActivity(intent);
				}
			}
		});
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
		setContentView(R.layout.notice_main);
		initViews();
		loadNotices();

	}

	@Override
	public void onRefresh() {
		// If a load is still pending, the swipe indicator stays on until the handler's reply turns
		// it off.
		if (!loading) {
			loadNotices();
		}
	}
}
