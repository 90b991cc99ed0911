/*
 * Fragment listing roll-out (sell) orders, with pull-to-refresh and paged loading. A refresh or
 * load-more calls loadAsync, which fetches one page on a worker thread. It posts the page to the
 * handler from createHandler as what 1033, or an error as what 32, with the action in arg1. The
 * handler merges the page through updateList and updates the footer and refresh time. On either
 * outcome it finishes the refresh and notifies the adapter. The loading flag lets only one fetch
 * run at a time.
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
import com.jalsafen.utils.client.bean.HqbRollOutVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.HqbRollOutAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 转出订单列表 */
public class UIHqbRolloutList extends Fragment implements AutoRefreshListView.RefreshListener {

    private List<HqbRollOutVO> items = new ArrayList<HqbRollOutVO>();

    private boolean loading = false;

    /**
     * Returns the size of the fetched page, not the number added. An empty page returns 0 and
     * changes nothing.
     */
    private int updateList(Object data, int action) {
        List<HqbRollOutVO> datas = (List<HqbRollOutVO>) data;
        if (datas.isEmpty()) return 0;
        int count = datas.size();
        switch (action) {
            case 257:
                items.clear();
                items.addAll(datas);
                break;
            // After the refill, each fetched order matches itself in the merge below, so the
            // fall-through adds nothing. Example: fetched A,B leaves exactly A,B.
            case 258: // 刷新；无 break，继续执行 259 的合并
                items.clear();
                items.addAll(datas);
            // Appends fetched orders whose orderCode is not listed yet. Example: listed A,B plus
            // fetched B,C gives A,B,C and returns 2.
            case 259: // 加载更多
                if (items.size() > 0) {
                    for (HqbRollOutVO item : datas) {
                        boolean isChange = false;
                        for (HqbRollOutVO rolloutvo : items) {
                            if (rolloutvo.orderCode.equals(item.orderCode)) {
                                isChange = true;
                                break;
                            }
                        }
                        if (!isChange) items.add(item);
                    }
                } else {
                    items = datas;
                }
                break;
        }

        return count;
    }

    private HqbRollOutAdapter adapter;

    private AutoRefreshListView listView;

    private Handler handler;

    private Activity activity;

    /**
     * pageSize is never read; msg.arg1 carries the action given to loadAsync.
     */
    private Handler createHandler(final AutoRefreshListView listView, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                loading = false;
                if (msg.what == 1033) {
                    int count = updateList(msg.obj, msg.arg1);
                    listView.setFooterState(count);
                    // Uses the activity field for the label string. That field is set in
                    // onActivityCreated before this handler is built.
                    listView.finishRefreshWithTime(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == 32) {
                    listView.setFooterState(-1);
                    WSError error = (WSError) msg.obj;
                    // Code 786 goes to showError; other codes go to handleWSError, with a toast
                    // fallback.
                    if (error.getErrCode() == 786) {
                        MessageSender.showError(activity, error);
                    } else if (!CommonUtils.handleWSError(activity, error)) {
                        CommonUtils.showToast(activity, error.getMessage());
                    }
                }
                listView.finishRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    private List<HqbRollOutVO> fetchList(String orderCode) throws WSError {
        // With no network it throws WSError 36, which the handler receives as what 32.
        if (!CommonUtils.isNetworkAvailable(this.getActivity())) throw new WSError(36);
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCompanyName());// 客户号
        params.put("length", String.valueOf(10));
        // sellOrderCode is sent only for load-more. The "-1" from onRefresh means the first page.
        if (!"-1".equals(orderCode)) params.put("sellOrderCode", orderCode);
        String responseText = HttpUtil.post(params, AppContext.getLastLinkKey(),
                "https://app.fundpay.example/customerapp/fund/getselllist");
        return JsonResponseParser.parseRollOutList(responseText).orderList;
    }

    private void loadAsync(final String orderCode, final Handler handler, final int action) {
        // A fetch requested while another is running is dropped, not queued.
        if (loading) return;
        loading = true;
        new Thread() {
            @Override
            public void run() {
                if (action == 258 || action == 259 || action == 257) {
                    try {
                        List<HqbRollOutVO> data = fetchList(orderCode);
                        MessageSender.sendMessage(handler, 1033, action, data);
                    } catch (WSError e) {
                        MessageSender.sendMessage(handler, 32, action, e);
                    } catch (Exception e) {
                        AppLog.error("final err,", e);
                        MessageSender.sendMessage(handler, 32, action, new WSError(35));
                    }
                }
            }
        }.start();
    }

    /**
     * Called from onActivityCreated, after onCreateView, because it needs getView.
     */
    private void initList() {
        adapter = new HqbRollOutAdapter(activity, items, R.layout.hqb_frg_rollout_listitem);
        listView = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_rollout_listview);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnabled(true);
        listView.setRefreshListener(this);
        listView.setTotalCount(10);
        handler = createHandler(listView, adapter, 10);
        if (items.isEmpty()) listView.startRefresh(false);
    }

    @Override
    public void onRefresh() {
        loadAsync("-1", handler, 258);
    }

    @Override
    public void onLoadMore() {
        // Needs a non-empty list; the last order's code asks for the next page.
        loadAsync(items.get(items.size() - 1).orderCode, handler, 259);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = this.getActivity();
        initList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hqb_fragment_rollout, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load thread already running keeps the handler it was passed.
        handler = null;
    }

}
