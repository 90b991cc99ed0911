/*
 * Shows the user's transaction orders in a list with pull-to-refresh and load-more, fetched ten at
 * a time from the server. `onRefresh` and `onLoadMore` call `loadOrders`, which fetches on a
 * worker thread and sends the page to the handler as 785 with the request kind in `arg1`, or as 32
 * on error. The handler merges the page into `orders` through `applyResult` and notifies the
 * adapter, which was built over that list. The `loading` flag allows one fetch at a time.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.TransOrderVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.TransOrderAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UITransOrders extends Activity implements View.OnClickListener, AutoRefreshListView.RefreshListener {
	
	private AutoRefreshListView listView;
	private TransOrderAdapter adapter;
	private Handler handler;
	/**
	 * Handed to the adapter in `initListView`; refresh clears and refills this same object.
	 */
	private List<TransOrderVO> orders = new ArrayList<TransOrderVO>();
	/**
	 * Set by `loadOrders` and cleared by the handler on any message.
	 */
	private boolean loading = false;
	
	/**
	 * Returns the size of the received page, not the number of orders added. For example, with A,B
	 * listed and a load-more page of B,C, the list becomes A,B,C and the result is 2. An empty
	 * page returns 0 and leaves the list unchanged, even on a refresh.
	 */
	private int applyResult(Object result, int what) {
		int add = 0;
		List<TransOrderVO> temp = (List<TransOrderVO>)result;
		if(!temp.isEmpty()) {
			add = temp.size();
			switch (what) {
				// refresh: replace the list
				case 257:
				case 258:
					orders.clear();
					orders.addAll(temp);
					break;
				// load more: append orders not yet listed
				case 259:
					if(orders.size() > 0) {
						for(TransOrderVO order1 : temp) {
							boolean contain = false;
							for(TransOrderVO order2 : orders) {
								// Duplicates are matched by `externalId`, scanning the whole list
								// for each incoming order.
								if(order2.externalId.equals(order1.externalId)) {
									contain = true;
								}
							}
							if(!contain) {
								orders.add(order1);
							}
						}
					} else {
						orders = temp;
					}
					break;
			}
		}
		return add;
	}
	
	/**
	 * On 785 the result is merged, the footer gets the page size and the refresh time is stamped.
	 * On 32 the footer gets -1 and the error is shown, with code 786 going through
	 * `MessageSender`. Both paths end the refresh and notify the adapter.
	 */
	private Handler createHandler(final AutoRefreshListView listView, final BaseAdapter adapter, final int what) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading = false;
				if(msg.what == 785) {
					int add = applyResult(msg.obj, msg.arg1);
					listView.setFooterState(add);
					listView.finishRefreshWithTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if(msg.what == 32) {
					listView.setFooterState(-1);
					WSError error = (WSError) msg.obj;
					if(error.getErrCode() == 786) {
						MessageSender.showWSError(UITransOrders.this, error);
					} else {
						if (!CommonUtils.handleWSError(UITransOrders.this, error)) {
							CommonUtils.showToast(UITransOrders.this, error.getMessage());
						}
					}
					
				}
				listView.finishRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * No network throws `WSError(36)` for `loadOrders` to forward. The cursor "-1" means the first
	 * page and sends no `orderId`; otherwise that id asks for the page after it.
	 */
	private List<TransOrderVO> fetchOrderList(String orderId) throws WSError {
		if(!CommonUtils.isNetworkAvailable(this)) {
			throw new WSError(36);
		}
		
		Map<String, String> map = new HashMap<String, String>();

		map.put("customerNo", AppContext.getCompanyName());
		map.put("length", String.valueOf(10));
		if(!"-1".equals(orderId)) {
			map.put("orderId", orderId);
		}

		String response = HttpUtil.post(map, AppContext.getLastLinkKey(), "https://app.payment.example/customerapp//order/getorderlist");
		
		return JsonResponseParser.parseTransOrders(response).orderList;
	}
	
	/**
	 * The guard is set on the calling thread before the worker starts. Only kinds 257, 258 and 259
	 * are fetched.
	 */
	private void loadOrders(final String orderId, final Handler handler, final int what) {
		if(loading) {
			return;
		} else {
			loading = true;
		}
		new Thread() {
			public void run() {
				if(what != 258 && what != 259 && what != 257) {
					return;
				}
				try {
					List<TransOrderVO> orders = fetchOrderList(orderId);
					MessageSender.sendMessage(handler, 785, what, orders);
				} catch (WSError e) {
					MessageSender.sendMessage(handler, 32, what, e);
				} catch (Exception e) {
					AppLog.logError("final err,", e);
					MessageSender.sendMessage(handler, 32, what, new WSError(35));
				}
			}
		}.start();
	}
	
	private void initHeader() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_list);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}
	
	private void initListView() {
		adapter = new TransOrderAdapter(this, orders, R.layout.trans_order_new_item);
		listView = (AutoRefreshListView)this.findViewById(R.id.trans_order_list_listview);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
			
		});
		listView.setRefreshListener(this);
		// Matches the page length of 10 sent in `fetchOrderList`.
		listView.setTotalCount(10);
		handler = createHandler(listView, adapter, 10);
		if(orders.isEmpty()) {
			listView.startRefresh(false);
		}
    }
	
	@Override
	public void onRefresh() {
		// "-1" requests the first page, and kind 258 replaces the list.
		loadOrders("-1", handler, 258);
	}
	
	@Override
	public void onLoadMore() {
		// Uses the last order's `orderId` as the cursor; does nothing while the list is empty.
		if(orders != null && orders.size() > 0) {
			String orderId = orders.get(orders.size() - 1).orderId;
			loadOrders(orderId, handler, 259);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
		setContentView(R.layout.trans_orders);
		
		initHeader();
		
		initListView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on back, even while a fetch is running, and still passes the key to `super`.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
