/*
 * Shows a paged list of payment receipts that can be refreshed and extended. initViews sets up the
 * auto-refresh list and starts a refresh when the list is empty. onRefresh resets the page
 * counters and requests type 0x102, while onLoadMore requests 0x103 for the next page. requestPage
 * runs loadOrders on a worker thread and posts either 0x407 with the list or 32 with a WSError.
 * The handler merges the list into orders, which the adapter shares. The loading flag allows only
 * one request at a time, and only the handler clears it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.PayOderResult;
import com.jalsafen.utils.client.bean.PayOrderBean;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.PayOrderAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayOrder extends Activity implements View.OnClickListener,
	AutoRefreshListView.RefreshListener {

    private AutoRefreshListView listView;
    private PayOrderAdapter adapter;
    private List<PayOrderBean> orders = new ArrayList();
    private Handler handler;

    private boolean loading = false;// 是否在载入中
    private String currentPage = "1";
    private String totalPages = "1";

    /**
     * Returns the number of records received, which becomes the footer state. Types 0x101 and
     * 0x102 replace the list and 0x103 appends to it. An empty or null page leaves orders
     * unchanged and returns 0.
     */
    private int applyResult(Object msg, int requestType) {
	List<PayOrderBean> orderList = (List<PayOrderBean>) msg;
	if (null == orderList)
	    orderList = new ArrayList<PayOrderBean>();
	int size = 0;
	// 数据有效
	if (!orderList.isEmpty()) {
	    size = orderList.size();
	    switch (requestType) {
	    case 0x101:
		orders.clear();
		orders.addAll(orderList);
		break;
	    case 0x102:
		this.orders.clear();
		this.orders.addAll(orderList);
		break;
	    case 0x103:
		this.orders.addAll(orderList);
		break;
	    }
	}
	return size;
    }

    private Handler createHandler(final AutoRefreshListView refreshView,
	    final BaseAdapter listAdapter, final int refreshType) {
	return new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
		// Clears loading on every reply, so the next refresh or load-more can start.
		loading = false;
		if (msg.what == 0x407) {
		    int count = applyResult(msg.obj, msg.arg1);
		    listView.setFooterState(count);
		    refreshView.finishRefreshWithTime(getString(R.string.ptr_last_update_time)
			    + new Date().toLocaleString());
		} else if (msg.what == 32) {
		    if (listView != null)
			listView.setFooterState(-1);
		    WSError err = (WSError) msg.obj;
		    // Error 786 goes to the not-logged-in handler. Any other error goes to
		    // CommonUtils.handleError first, with a toast only when that returns false.
		    if (err.getErrCode() == 786)
			MessageSender.handleNotLogin(PayOrder.this, err);
		    else if (!CommonUtils.handleError(PayOrder.this, err))
			CommonUtils.showToast(PayOrder.this, err.getMessage());
		}
		refreshView.finishRefresh();
		listAdapter.notifyDataSetChanged();
	    }
	};
    }

    /**
     * Page numbers are kept as strings and parsed on each call. Past the last page it returns an
     * empty list without a request. With totalPages "3" and currentPage "3", page 3 is fetched and
     * currentPage becomes "4", so the next call returns empty. A missing network throws WSError
     * 36. A WSError from the request is passed on; any other failure throws WSError 35.
     */
    private List<PayOrderBean> loadOrders(String operType) throws WSError {
	PayOderResult result = null;
	if (!CommonUtils.isNetworkConnected(this)) {
	    throw new WSError(36);
	}
	try {
	    int curPage = Integer.parseInt(currentPage);
	    int maxPage = Integer.parseInt(totalPages);
	    if (curPage <= maxPage) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("oc", AppContext.getOcValue());
		params.put("lk", AppContext.getLkValue());
		params.put("pm", AppContext.getTfjDeviceUid());
		params.put("cp", currentPage);
		result = JsonResponseParser.parsePayOrders(HttpUtil.post(
			params,
			AppContext.getLkValue(),
			"https://app.payment.example/mes/scc/"
				+ "newRemitBillQuery.action"));
		// The page counter advances before totalPages is replaced by the server's total. The
		// comparison at the next call then uses the server's value.
		currentPage = "" + (curPage + 1);
		totalPages = result.totalPage;
	    } else {
		result = new PayOderResult();
		result.list = new ArrayList();
	    }
	} catch (WSError e) {
	    throw e;
	} catch (Exception e) {
	    // 加载失败时抛出错误
	    throw new WSError(35);
	}
	if (result == null) {
	    result = new PayOderResult();
	}
	if (result.list == null)
	    result.list = new ArrayList();
	return result.list;
    }

    private void requestPage(String operType, Handler handler,
	    final int requestType) {
	// A request made while another is loading is dropped. The caller's page counters are not
	// restored.
	if (!loading) {
	    loading = true;
	    final Handler tmphandler = handler;
	    final String p = operType;
	    new Thread() {
		@Override
		public void run() {
		    if (requestType == 0x102 || requestType == 0x103
			    || requestType == 0x101) {
			try {
			    List<PayOrderBean> orders = loadOrders(p);
			    MessageSender.sendMessage(tmphandler, 0x407,
				    requestType, orders);
			} catch (WSError err) {
			    MessageSender.sendMessage(tmphandler, 32,
				    requestType, err);
			} catch (Exception err) {
			    // Errors that are not WSError are logged and reported as WSError 35, so the
			    // handler always receives a WSError in msg.obj.
			    AppLog.logError("final err,", err);
			    MessageSender.sendMessage(tmphandler, 32,
				    requestType, new WSError(35));
			}
		    }
		}
	    }.start();
	}
    }

    private void initViews() {
	((TextView) findViewById(R.id.main_head_title)).setText("到账记录");
	findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
	findViewById(R.id.main_head_back).setOnClickListener(this);
	adapter = new PayOrderAdapter(this, orders, R.layout.payorder_list_item1);
	listView = (AutoRefreshListView) this.findViewById(R.id.pay_order_list);
	listView.setLoadMoreEnabled(true);
	listView.setAdapter(adapter);
	listView.setRefreshListener(this);
	// The adapter is built on the same orders list that applyResult changes. Because of that,
	// notifyDataSetChanged alone updates the rows.
	listView.setTotalCount(10);

	handler = createHandler(listView, adapter, 10);
	if (orders.isEmpty()) {
	    listView.startRefresh(false);
	}
    }

    @Override
    public void onRefresh() {
	// Resetting both counters to "1" makes loadOrders fetch page 1 even after the previous last
	// page was reached.
	currentPage = "1";
	totalPages = "1";
	requestPage(currentPage, handler, 0x102);
    }

    @Override
    public void onLoadMore() {
	requestPage(currentPage, handler, 0x103);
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
	setContentView(R.layout.pay_order);
	initViews();
    }

    @Override
    protected void onPause() {
	CommonUtils.dismissDialog();
	super.onPause();
    }
}
