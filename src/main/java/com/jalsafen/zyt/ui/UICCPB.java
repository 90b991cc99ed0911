/*
 * Shows credit card payback records page by page in an AutoRefreshListView. Pull-to-refresh asks
 * for the first page with the cursor "-1" (tag 258), and load-more asks for the page after the id
 * of the last record shown (tag 259). Each request runs on a background thread through
 * fetchPaybackPage. It returns through the handler built by createHandler as what 787 (page in
 * obj, tag in arg1) or 32 (a WSError). updateList merges the page into paybackList, which the
 * adapter displays, and its count sets the list footer. The loading flag lets only one request run
 * at a time.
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
import com.jalsafen.utils.client.bean.CCPBVO;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.CcpbListAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UICCPB extends Activity implements View.OnClickListener,
        AutoRefreshListView.RefreshListener {

    private AutoRefreshListView listView;
    private List<CCPBVO> paybackList = new ArrayList<CCPBVO>();
    private CcpbListAdapter adapter;
    private Handler handler;
    private boolean loading = false;

    /**
     * Returns the size of the page received, or 0 for an empty page, which changes nothing. Tags
     * 257 and 258 replace the whole list; 259 appends.
     */
    private int updateList(Object o, int tag) {
        List<CCPBVO> data = (List<CCPBVO>) o;
        int retCount = 0;
        if (!data.isEmpty()) {
            retCount = data.size();
            switch (tag) {
                case 257:
                    paybackList.clear();
                    paybackList.addAll(data);
                    break;
                case 258: {
                    paybackList.clear();
                    paybackList.addAll(data);
                }
                break;
                case 259:
                    // 加载更多：只追加列表中还没有的记录
                    if (paybackList.size() > 0) {
                        // Appends only ids not yet shown, e.g. ids 1–10 shown and a page of 10–19
                        // adds 11–19 and still returns 10. Each new record is checked against the
                        // whole list.
                        for (CCPBVO payback : data) {
                            boolean exist = false;
                            for (CCPBVO payback2 : paybackList) {
                                if (payback2.id.equals(payback.id)) {
                                    exist = true;
                                }
                            }
                            if (!exist) {
                                paybackList.add(payback);
                            }
                        }
                    } else {
                        paybackList = data;
                    }
                    break;
            }
        }

        return retCount;
    }

    private Handler createHandler(final AutoRefreshListView lv,
                                  final BaseAdapter adapter, final int maxPageItems) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared for every reply, so the next refresh or load-more can start.
                loading = false;
                if (msg.what == 787) {
                    int count = updateList(msg.obj, msg.arg1);
                    // The footer state is the number of records in the page; errors pass -1
                    // instead.
                    listView.setFooterState(count);

                    lv.finishRefreshWithTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == 32) {
                    listView.setFooterState(-1);
                    WSError err = (WSError) msg.obj;
                    // Code 788 gets an error dialog; other codes go to CommonUtils.handleError,
                    // with a toast as the fallback.
                    if (err.getErrCode() == 788) {
                        MessageSender.showErrorDialog(UICCPB.this, err);
                    } else {
                        //处理其他异常code
                        if (!CommonUtils.handleError(UICCPB.this, err)) {
                            CommonUtils.showToast(UICCPB.this, err.getMessage());
                        }
                    }
                }
                // Runs for both outcomes, so the refresh indicator always stops and the adapter
                // redraws.
                lv.finishRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    private List<CCPBVO> fetchPaybackPage(String endId) throws WSError {
        if (!CommonUtils.isNetworkConnected(UICCPB.this)) {
            // Offline is reported as WSError(36) before any request, so it reaches the handler as
            // an ordinary error.
            throw new WSError(36);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        // Asks for 10 records per page, the same number initList passes to setTotalCount.
        params.put("length", String.valueOf(10));
        final String id = "-1";

        // The cursor "-1" means the first page, so no id is sent; any other value is the id to
        // continue after.
        if (!id.equals(endId)) {
            params.put("id", endId);
        }

        String data = HttpUtil.post(params, AppContext.getToken(),
                "https://app.paygate.example/customerapp/payback/paybacklist");
        return JsonResponseParser.parseCreditCardPaybacks(data).ccpbList;
    }

    private void requestPage(final String lastId, final Handler handler, final int tag) {
        // A request made while another is running is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // Only the three list tags trigger a fetch; the tag is passed back so updateList
                // knows whether to replace or append.
                if (tag == 258
                        || tag == 259
                        || tag == 257) {
                    try {
                        List<CCPBVO> lst = fetchPaybackPage(lastId);
                        MessageSender.sendWithArg(handler,
                                787, tag, lst);
                    } catch (WSError e) {
                        MessageSender.sendWithArg(handler, 32, tag, e);
                    } catch (Exception e) {
                        AppLog.error("final err,", e);
                        MessageSender.sendWithArg(handler, 32, tag, new WSError(35));
                    }
                }
            }
        }.start();
    }

    private void initHeader() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.search_func_title_04);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    private void initList() {
        adapter = new CcpbListAdapter(UICCPB.this, paybackList, R.layout.ccpb_listitem);
        listView = (AutoRefreshListView) findViewById(R.id.ccpb_list_listview);
        listView.setLoadMoreEnabled(true);
        listView.setAdapter(adapter);
        listView.setRefreshListener(this);
        listView.setTotalCount(10);

        // The handler must exist before startRefresh below can lead to a request that posts to it.
        handler = createHandler(listView, adapter, 10);

        // Starts a refresh only when there is nothing to show yet.
        if (paybackList.isEmpty()) {
            listView.startRefresh(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_main);

        initHeader();
        initList();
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
    public void onRefresh() {
        requestPage("-1", handler, 258);
    }

    @Override
    public void onLoadMore() {
        // The id of the last record shown is the cursor for the next page.
        String endId = paybackList.get(paybackList.size() - 1).id;
        requestPage(endId, handler, 259);
    }

}
