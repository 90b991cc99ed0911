/*
 * Shows the settlement bill list as a paged, pull-to-refresh list. onRefresh and onLoadMore call
 * loadPage, which fetches one page on a background thread through requestPage and posts the result
 * or a WSError to the handler built by createHandler. That handler runs on the main thread, merges
 * the page into payments through applyLoadedData, updates the list footer and redraws the adapter.
 * The payments list is shared with PaymentAdapter, and the loading flag lets only one request run
 * at a time; initListView creates the handler before it starts the first refresh.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.PaymentVO;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.PaymentAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账单页面
 */
public class UIPayment extends Activity implements
        View.OnClickListener, AutoRefreshListView.RefreshListener {

    private Handler handler;

    /**
     * Backing list handed to PaymentAdapter; it is changed only on the main thread inside the
     * handler, and then notifyDataSetChanged is called.
     */
    private List<PaymentVO> payments = new ArrayList<PaymentVO>();
    private PaymentAdapter paymentAdapter;
    private AutoRefreshListView listView;


    /**
     * Index of the last page that was loaded; reset to 0 on refresh and raised only after a
     * load-more page arrives.
     */
    private int pageIndex = 0;
    /**
     * Total count reported by the server; taken from the items of load-more pages and sent back
     * with each request.
     */
    private int totalResult = 0;
    /**
     * Set when a load starts and cleared in the handler, so a refresh or load-more that comes in
     * while a request is running is dropped, not queued.
     */
    private boolean loading = false;


    /**
     * Returns the size of the fetched page, not the number of rows added. For an empty page the
     * list is left unchanged and 0 is returned.
     */
    private int applyLoadedData(Object loadData, int actionType) {
        List<PaymentVO> result = (List<PaymentVO>) loadData;
        int requestDataSize = 0;

        if (!result.isEmpty()) {
            requestDataSize = result.size();

            switch (actionType) {
                // Action types 257 and 258 both replace the whole list with the new page.
                case 257:
                    payments.clear();
                    payments.addAll(result);
                    break;
                case 258: // refresh
                    payments.clear();
                    payments.addAll(result);
                    break;
                case 259: // load more: append only entries not yet in the list
                    // Duplicates are found by settleId with a nested scan. Example: the list holds
                    // A and B and the page brings B and C; only C is appended, and the method
                    // returns 2.
                    if (payments.size() > 0) {
                        for (PaymentVO comm : result) {
                            totalResult = Integer.parseInt(comm.totalResult);
                            boolean found = false;
                            for (PaymentVO tmpComm : payments) {
                                if (tmpComm.settleId.equals(comm.settleId)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                payments.add(comm);
                            }
                        }
                    } else {
                        payments.addAll(result);
                    }
                    break;
            }

        }

        return requestDataSize;
    }


    /**
     * The returned handler is created in onCreate, so it belongs to the main looper and may touch
     * views and the adapter.
     */
    private Handler createHandler(
            final AutoRefreshListView listView,
            final BaseAdapter adapter,
            final int totalCount) {

        return new Handler() {
            public void handleMessage(Message msg) {
                // Cleared first, whatever the message, so the next refresh or load-more can start.
                loading = false;
                if (msg.what == 787) { // data loaded
                    int requestDataSize = applyLoadedData(msg.obj, msg.arg1);
                    // The page index moves forward only after a load-more page arrives, so a
                    // failed load-more asks for the same page again.
                    if (msg.arg1 == 259) {
                        pageIndex++;
                    }
                    UIPayment.this.listView.setFooterState(requestDataSize);

                    String lastUpdateTime = getString(R.string.ptr_last_update_time)
                            + new java.util.Date().toLocaleString();
                    listView.finishRefreshWithTime(lastUpdateTime);

                } else if (msg.what == 32) { // error
                    // A footer state of -1 marks a failed load.
                    UIPayment.this.listView.setFooterState(-1);

                    WSError wsError = (WSError) msg.obj;
                    // Code 788 goes to the session handler; other errors go to CommonUtils first,
                    // and a toast is shown only when it does not handle them.
                    if (wsError.getErrCode() == 788) {
                        MessageSender.handleSessionError(UIPayment.this, wsError);
                    } else if (!CommonUtils.handleWSError(UIPayment.this, wsError)) {
                        CommonUtils.showToast(UIPayment.this, wsError.getMessage());
                    }
                }

                // Runs for every message, so the refresh indicator always stops and the adapter
                // redraws.
                listView.finishRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Runs on the worker thread. With no network it throws WSError(36) before any request is sent,
     * and loadPage forwards that to the handler as an error.
     */
    private List<PaymentVO> requestPage(int pageNum) throws WSError {
        if (!CommonUtils.isNetworkAvailable(this)) {
            // network not connected
            throw new WSError(36);
        }

        String API_USER_GET_SETTLE_BILL_LIST_URL = "https://app.paygate.example/customerapp/settle/getsettlebilllist";

        Map<String, String> requstParam = new HashMap<String, String>();
        requstParam.put("customerNo", AppContext.getCompanyName());
        // Page size 10 matches the total count given to the list view in initListView.
        requstParam.put("pageSize", String.valueOf(10));
        requstParam.put("pageIndex", String.valueOf(pageNum));
        requstParam.put("totalResult", String.valueOf(totalResult));

        String responseBody = HttpUtil.post(requstParam, AppContext.getLastLinkKey(), API_USER_GET_SETTLE_BILL_LIST_URL);
        return JsonResponseParser.parsePayments(responseBody).orderList;
    }


    private void loadPage(final int pageNum, final int totalCount, final Handler handler, final int actionType) {
        if (!loading) {
            loading = true;

            // Any WSError is passed on as is, and any other exception is logged and wrapped in
            // WSError(35), so an error message always carries a WSError.
            new Thread() {
                @Override
                public void run() {
                    if (258 == actionType
                            || 259 == actionType
                            || 257 == actionType) {
                        try {
                            List<PaymentVO> result = requestPage(pageNum);
                            MessageSender.sendMessage(handler, 787, actionType, result);

                        } catch (WSError wsError) {
                            MessageSender.sendMessage(handler, 32, actionType, wsError);

                        } catch (Exception e) {
                            AppLog.logError("final err,", e);
                            MessageSender.sendMessage(handler, 32, actionType, new WSError(35));
                        }
                    }
                }
            }.start();
        }
    }


    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText(R.string.tab_title_pay);
        ImageView back = (ImageView) findViewById(R.id.main_head_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(UIPayment.this);

    }

    private void initListView() {
        paymentAdapter = new PaymentAdapter(this, payments, R.layout.sub_pay_listitem);

        listView = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);

        listView.setLoadMoreEnabled(true);
        listView.setAdapter(paymentAdapter);
        listView.setRefreshListener(this);

        // The page size also used in requestPage.
        final int totalCount = 10;
        listView.setTotalCount(totalCount);

        handler = createHandler(listView, paymentAdapter, totalCount);

        // The first refresh is started only when no data is held yet, and only after the handler
        // exists.
        if (payments.isEmpty()) {
            listView.startRefresh(false);
        }
    }


    @Override
    public void onRefresh() {
        // A refresh always starts again from page 0.
        pageIndex = 0;
        loadPage(pageIndex, 0, handler, 258);
    }


    @Override
    public void onLoadMore() {
        // The next page is asked for; the index is raised only once that page arrives.
        loadPage(pageIndex + 1, totalResult, handler, 259);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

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
        // The layout must be set before the init methods look up their views.
        setContentView(R.layout.sub_pay);

        initTitleBar();
        initListView();
    }


}
