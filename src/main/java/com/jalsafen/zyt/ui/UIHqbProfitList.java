/*
 * Shows a paged list of income records fetched from the server, with pull-to-refresh and
 * load-more. onRefresh and onLoadMore call requestData with a request type (258 refresh, 259
 * append) and a start date. A worker thread calls fetchProfitList and posts either 1041 with the
 * rows or 32 with a WSError to the handler built by createHandler. The handler merges the rows
 * into profitList, the list the adapter shows, and updates the footer and refresh state. The
 * loading flag allows one request at a time and is cleared when any reply is handled.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbProfitVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.adptr.HqbProfitAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活期宝机器收入历史信息
 *
 */

public class UIHqbProfitList extends Fragment implements AutoRefreshListView.RefreshListener {

	private AutoRefreshListView listView;
	private HqbProfitAdapter adapter;
	private List<HqbProfitVO> profitList = new ArrayList<HqbProfitVO>();
	private Handler handler;

	private Activity activity;

	private boolean loading = false;

	/**
	 * Returns the number of rows received, which the handler passes to setFooterState; an empty
	 * page returns 0 and leaves profitList unchanged. Type 257 replaces the list. Type 258
	 * replaces it and then falls through into the 259 branch, where every row already matches by
	 * incomeDate, so nothing more is added. Type 259 appends only rows whose incomeDate is not yet
	 * held: with [d1, d2] held and a page of [d2, d3], only d3 is added and 2 is returned.
	 */
	private int mergeResults(Object lst, int requestType) {
		List<HqbProfitVO> list = (List<HqbProfitVO>) lst;
		int length = 0;
		if (!list.isEmpty()) {
			length = list.size();
			switch (requestType) {
			case 257:
				profitList.clear();
				profitList.addAll(list);
				break;
			case 258:
				profitList.clear();
				profitList.addAll(list);
			case 259:
				if (profitList.size() > 0) {
					for (HqbProfitVO newInfo : list) {
						boolean isExist = false;
						for (HqbProfitVO info : profitList) {
							if (info.incomeDate.equals(newInfo.incomeDate)) {
								isExist = true;
							}
						}
						if (!isExist) {
							profitList.add(newInfo);
						}
					}
				} else {
					profitList = list;
				}
				break;
			}
		}

		return length;
	}

	private Handler createHandler(final AutoRefreshListView listView, final BaseAdapter adapter, final int rows) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so that a reply of either kind lets the next request through.
				loading = false;
				switch (msg.what) {
				/* 请求失败 */
				case 32:
					UIHqbProfitList.this.listView.setFooterState(-1);
					WSError error = (WSError) msg.obj;
					
					if (error.getErrCode() == 1042) {
						MessageSender.sendError(activity, error);
					} else if (!CommonUtils.handleWsError(activity, error)) {
						CommonUtils.showToast(activity, error.getMessage());
					}
					break;
				case 1041:
					int resultCount = mergeResults(msg.obj, msg.arg1);
					UIHqbProfitList.this.listView.setFooterState(resultCount);
					listView.finishRefreshWithTime(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
					break;
				}
				// Runs after every message, ending the refresh indicator and redrawing from
				// profitList.
				listView.finishRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 从服务端获取收入历史信息
	 * 
	 * @param lastDate
	 * @return
	 * @throws WSError
	 */
	private List<HqbProfitVO> fetchProfitList(String lastDate) throws WSError {

		// Being offline becomes WSError 36, which requestData posts to the handler like any other
		// request error.
		if (!CommonUtils.isNetworkAvailable(activity)) {
			throw new WSError(36);
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("customerNo", AppContext.getCompanyName());
		// The page size of 10 matches setTotalCount in initList. The date "-1" means no startDate
		// is sent, so the first page is requested.
		paramsMap.put("length", String.valueOf(10));
		paramsMap.put("productCode", AppPaths.APP_CODE);
		if (!"-1".equals(lastDate))
			paramsMap.put("startDate", lastDate);
		String resp = HttpUtil.post(paramsMap, AppContext.getLastLinkKey(), "https://app.paycenter.example/customerapp/fund/userprofitlist");
		return JsonResponseParser.parseProfitList(resp).orderList;
	}

	/**
	 * 向服务器请求数据
	 * 
	 * @param lastDate
	 * @param handler2
	 * @param requestType
	 */
	private void requestData(final String lastDate, final Handler handler2, final int requestType) {
		if (loading)
			return;
		loading = true;
		new Thread() {
			public void run() {
				if (requestType == 258 || requestType == 259
						|| requestType == 257) {
					try {
						// 请求网路
						Object lst = fetchProfitList(lastDate);
						MessageSender.sendMessage(handler2, 1041, requestType, lst);
					} catch (WSError ws) {
						// 网络错误
						MessageSender.sendMessage(handler2, 32, requestType, ws);
					} catch (Exception e) {
						// 其他错误,将更改为可理解错误
						AppLog.logError("final err,", e);
						MessageSender.sendMessage(handler2, 32, requestType,
								new WSError(35));
					}
				}
			};
		}.start();
	}

	/**
	 * 设置列表
	 */
	private void initList() {
		adapter = new HqbProfitAdapter(this, profitList, R.layout.hqb_frg_history_item);
		listView = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_history_listview);
		listView.setAdapter(adapter);
		listView.setLoadMoreEnabled(true);
		listView.setRefreshListener(this);
		listView.setTotalCount(10);
		handler = createHandler(listView, adapter, 10);
		// A refresh starts on its own only while nothing is loaded, for example when the view is
		// first built.
		if (profitList.isEmpty()) {
			listView.startRefresh(false);
		}
	}

	@Override
	public void onRefresh() {
		requestData("-1", handler, 258);
	}

	@Override
	public void onLoadMore() {
		// Needs at least one loaded row; the last row's incomeDate becomes the startDate of the
		// next page.
		HqbProfitVO lasetIncome = profitList.get(profitList.size() - 1);
		requestData(lasetIncome.incomeDate, handler, 259);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Captured before initList, since the handler and fetchProfitList use activity.
		activity = getActivity();
		initList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hqb_fragment_history, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
	}

}
