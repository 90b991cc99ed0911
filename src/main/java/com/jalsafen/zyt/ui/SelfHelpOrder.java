/*
 * Shows the user's self-service withdrawal orders in a paged list that supports pull-to-refresh
 * and load-more, and opens a detail screen when a row is tapped. Page requests and detail requests
 * run on background threads. Their results come back as messages to handlers, which apply them to
 * the list or start the detail activity. One loading flag is shared by both kinds of request, so
 * only one can be in flight at a time. The paging cursor lives in currentPage and totalPages:
 * fetchPage advances it after each successful request, and onRefresh resets it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.SelfHelpOrderDetailedBean;
import com.jalsafen.utils.client.bean.SelfHelpOrderInfo;
import com.jalsafen.utils.client.bean.SelfHelpOrderResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.SelfHelpOrderAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自助提现订单界面
 *
 */

public class SelfHelpOrder extends Activity implements View.OnClickListener, AutoRefreshListView.RefreshListener {
	
	private AutoRefreshListView listView;
	private SelfHelpOrderAdapter adapter;
	
	private Handler pageHandler;
	private Handler detailHandler;
	
	/**
	 * Backing data for the adapter. It is changed only in applyResult, which runs on the handler's
	 * thread.
	 */
	private List<SelfHelpOrderInfo> orders = new ArrayList<SelfHelpOrderInfo>();
	
	/**
	 * Set before a page or detail thread starts and cleared when its handler runs. While it is
	 * set, a further page load is silently skipped and a detail tap gets a toast.
	 */
	private boolean loading = false;
	/**
	 * The next page to request, kept as a string. It is advanced by one after each successful
	 * fetch.
	 */
	private String currentPage = "1";
	/**
	 * Last total page count reported by the server. A request is sent only while currentPage is
	 * not greater than this value.
	 */
	private String totalPages = "1";
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * detail results are handled on that thread.
	 */
	public SelfHelpOrder(){
		detailHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Clearing the flag and the progress dialog first means both are released for
				// success, failure and any unexpected code.
				loading = false;
				CommonUtils.dismissProgress();
				switch (msg.what) {
					case 8193: 
						SelfHelpOrderDetailedBean bean = (SelfHelpOrderDetailedBean)msg.obj;
						// Only result code "00" opens the detail screen, with the bean as the
						// "bean" extra. Any other code shows the server's message instead.
						if("00".equals(bean.resultCode)){
							Intent intent = new Intent(SelfHelpOrder.this, SelfHelpOrderDetail.class);
							intent.putExtra("bean", bean);
							startActivity(intent);
						}else {
							CommonUtils.showToast(SelfHelpOrder.this, bean.resultMsg);
						}
						break;
					case 8194:
						CommonUtils.showToast(SelfHelpOrder.this, "请求失败");
						break;
				}
			}
		};
	}
	
	private Handler createPageHandler(final AutoRefreshListView lv,
									  final BaseAdapter adapter, final int direction){
		// On code 1031 the handler merges the page, sets the footer from the row count and stamps
		// the refresh time. On code 32 it sets the footer to -1 and routes the error: code 786
		// goes to MessageSender, and other codes go to CommonUtils, which falls back to a toast.
		// In every case it then ends the refresh and redraws the list.
		return new Handler(){
			public void handleMessage(Message msg) {

				loading = false;

				if(msg.what == 1031){

					int size = applyResult(msg.obj, msg.arg1);
					listView.setFooterState(size);
					lv.finishRefreshWithTime(getString(R.string.ptr_last_update_time)
							+ (new Date().toLocaleString()));
				}else if(msg.what == 32){

					if(listView != null){
						listView.setFooterState(-1);
					}

					WSError error = (WSError)msg.obj;
					if(error.getErrCode() == 786){
						MessageSender.handleError(SelfHelpOrder.this, error);
					}else if(!CommonUtils.handleError(SelfHelpOrder.this, error)){
						CommonUtils.showToast(SelfHelpOrder.this, error.getMessage());
					}
				}

				lv.finishRefresh();
				adapter.notifyDataSetChanged();

			};
		};
	}
	/**
	 * Merges a fetched page into orders according to the direction in arg1. A null or empty page
	 * leaves orders unchanged and returns 0. Codes 257 and 258 replace the whole list. Code 259
	 * appends only rows whose id is not already present. For example, if orders holds ids A, B and
	 * the page holds B, C, the list becomes A, B, C, and 2 is returned, because the result is the
	 * fetched page's size rather than the number of rows added.
	 */
	private int applyResult(Object result, int direction){
		List<SelfHelpOrderInfo> l = (List<SelfHelpOrderInfo>)result;
		if(l == null){
			l = new ArrayList<SelfHelpOrderInfo>();
		}
		int size = 0;
		if(!l.isEmpty()){
			size = l.size();
			switch(direction){
				case 257:
					this.orders.clear();
					this.orders.addAll(l);
					break;
				case 258:
					this.orders.clear();
					this.orders.addAll(l);
					break;
				case 259:
					if(this.orders.size() > 0){
						for(SelfHelpOrderInfo dto : l){
							boolean exist = false;
							for(SelfHelpOrderInfo e : orders){
								if(e.id.equals(dto.id)){
									exist = true;
									break;
								}
							}
							if(!exist){
								this.orders.add(dto);
							}
						}
					}else{
						this.orders.addAll(l);
					}
					break;
			}
		}
		return size;
	}
	
	/**
	 * Throws WSError(36) when offline. Once currentPage has passed totalPages, it returns an empty
	 * list without a request. For example, with totalPages "3", after pages 1 to 3 currentPage is
	 * "4", so the next call yields 0 rows. Parse or number errors are rethrown as WSError(35).
	 */
	private List<SelfHelpOrderInfo> fetchPage(String pageIndex)throws WSError{
		if(!CommonUtils.isNetworkAvailable(this)){
			throw new WSError(36);
		}
		SelfHelpOrderResult result = null;
		try {
			int page = Integer.parseInt(currentPage);
			if(page <= Integer.parseInt(totalPages)){
				Map<String, String> params = new HashMap<String, String>();
				params.put("oc", AppContext.getOcValue());
				params.put("lk", AppContext.getLkValue());
				params.put("pm", AppContext.getTfjDeviceUid());
				params.put("cp", currentPage);
				result = JsonResponseParser.parseSelfHelpOrders(HttpUtil.post(params, AppContext.getLkValue(),
						"https://app.paysvc.example/mes/scc/getWithdrawPageList.action"));

				// The cursor moves only after the response has been parsed, so a failed request
				// retries the same page.
				currentPage = page+1+"";
				totalPages = result.totalPage;

			}else{
				result = new SelfHelpOrderResult();
				result.list = new ArrayList<>();
			}
		} catch (final Exception e) {
			// a failed request is reported to the caller as an error
			if(e instanceof WSError){
				throw (WSError)e;
			}
			throw new WSError(35);
		}
		// These guards mean the caller always receives a non-null list.
		if(result == null){
			result = new SelfHelpOrderResult();
		}
		if(result.list == null){
			result.list = new ArrayList<SelfHelpOrderInfo>();
		}
		return result.list;
	}

	/**
	 * Does nothing while another request is running. The worker thread posts either the page or
	 * the error, tagged with the direction in arg1.
	 */
	private void loadPage(final String pageIndex, final Handler handler, final int direction){
		if(!loading){
			loading = true;
			new Thread(){
				public void run() {
					if(direction == 258
							|| direction == 259
							|| direction == 257){
						try {

							MessageSender.sendMessage(handler, 1031, direction, fetchPage(pageIndex));
						} catch (final WSError e) {
							MessageSender.sendMessage(handler, 32, direction, e);
						} catch (Exception e){
							AppLog.error("final err,", e);
							MessageSender.sendMessage(handler, 32, direction, new WSError(35));
						}
					}
				};
			}.start();
		}
	}
	
	/**
	 * Checks the network before claiming the loading flag. The thread posts code 8193 with the
	 * parsed bean, or 8194 on any exception.
	 */
	private void loadDetail(final String id){
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + 4);
		} else {
			if (!loading) {
				loading = true;
				CommonUtils.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						try {

							Map<String, String> params = new HashMap<>();
							params.put("oc", AppContext.getOcValue());
							params.put("lk", AppContext.getLkValue());
							params.put("pm", AppContext.getTfjDeviceUid());
							params.put("id", id);
							String tempStr = "";
							String tempUrl = "https://app.paysvc.example/mes/scc/getWithdrawStatusInfo";

							SelfHelpOrderDetailedBean data = JsonResponseParser.parseSelfHelpOrderDetail(
									HttpUtil.post(params, tempStr, tempUrl));

							MessageSender.sendMessage(detailHandler, 8193, data);
						} catch (Exception e) {
							MessageSender.sendMessage(detailHandler, 8194);
						}
					}
				}.start();
			} else {
				CommonUtils.showToast(this, "正在进行上一次请求");
			}
		}
	}
	
	private void initViews(){
		TextView titleName = (TextView) findViewById(R.id.main_head_title);
				titleName.setText("提现历史");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// The adapter is given the same orders list that applyResult later changes, and
		// notifyDataSetChanged redraws it.
		adapter = new SelfHelpOrderAdapter(this, orders, R.layout.self_help_order_item);
		listView = (AutoRefreshListView)findViewById(R.id.zztx_order_list);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(adapter);
		listView.setRefreshListener(this);
		listView.setTotalCount(10);
		// The page handler must exist before the first refresh below, because onRefresh and
		// onLoadMore pass it to loadPage.
		pageHandler = createPageHandler(listView, adapter, 10);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long rowId) {
				AppLog.debug("onItemClick--" + position);
				// The list's own item at the position: none for its pull header and its footer rows.
				SelfHelpOrderInfo order = (SelfHelpOrderInfo) parent.getItemAtPosition(position);
				// Rows that give no order, such as the header and footer, are ignored.
				if (order != null) loadDetail(order.id);
			}
		});
		// The automatic refresh starts only when no orders are held yet.
		if(orders.isEmpty()){
			listView.startRefresh(false);
		}
	}
	
	@Override
	public void onRefresh() {
		// Resets the cursor so fetchPage requests page 1 again. Direction 258 then replaces the
		// list rather than appending to it.
		this.currentPage = "1";
		this.totalPages = "1";
		loadPage(currentPage, pageHandler, 258);
	}
	@Override
	public void onLoadMore() {
		// Continues from the current cursor. Direction 259 appends the new rows and skips ids
		// already shown.
		loadPage(currentPage, pageHandler, 259);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				this.finish();
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zztx_order);
		initViews();
	}
	
	@Override
	protected void onPause() {
		// Dismisses any progress dialog still showing from a detail request when the screen is
		// left.
		CommonUtils.dismissProgress();
		super.onPause();
	}

	
}
