/*
 * Fragment listing roll-in orders, with pull-to-refresh, paged loading and cancelling an order
 * with a reason. List loads run on a worker thread and return through listHandler as what 1031 or
 * 32, where updateList merges the page and the list view finishes refreshing. The adapter posts
 * what 1 to messageHandler to open the cancel dialog for one order. Confirming the dialog calls
 * cancelOrder, and its result (1029) triggers a refresh. List loads and the cancel request share
 * one loading flag, so while either is in flight the other returns doing nothing.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbCancelOrderResult;
import com.jalsafen.utils.client.bean.HqbRollinVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.HqbRollInAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHqbRollinList extends Fragment implements AutoRefreshListView.RefreshListener {

    /**
     * Kept in a field so the dialog's own click handler can dismiss it.
     */
    private Dialog cancelDialog;
    
    /**
     * Set from the order chosen in the adapter (what 1) and sent by cancelOrder.
     */
    private String orderCode;//撤单号
    
    private List<HqbRollinVO> rollinItems = new ArrayList<HqbRollinVO>();

    /**
     * Both handlers clear it on every message, including the what 1 dialog request, which never
     * set it.
     */
    private boolean loading = false;

    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            CommonUtils.dismissLoading();
            loading = false;
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    // The adapter sends the tapped order in the message data under "lidata". The
                    // dialog is built from activity, so onActivityCreated must have run.
                    HqbRollinVO hbitem = (HqbRollinVO) bundle.getSerializable("lidata");
                    orderCode = hbitem.orderCode;
                    cancelDialog = new CancelReasonDialog(activity, R.style.MyDialogs);
                    cancelDialog.show();
                    break;
                // The cancel succeeded. loading was cleared above, so loadAsync does not drop the
                // refresh started here.
                case 1029: 
                    onRefresh();
                    break;
                case 32:
                    WSError error = (WSError) msg.obj;
                    // Code 1030 reloads the list and then shows the error. Other codes go to
                    // handleWSError, with a toast fallback.
                    if (error.getErrCode() == 1030) {
                        onRefresh();
                        MessageSender.showError(activity, error);
                        return;
                    }
                    if (!CommonUtils.handleWSError(activity, error)) CommonUtils.showToast(activity, error.getMessage());
                    break;
            }
        }
    };

    private Activity activity;

    /**
     * Returns the number of orders fetched, not the number added, and the handler passes it to
     * setFooterState. An empty page returns 0 and leaves the list untouched for every action.
     */
    private int updateList(Object data, int action) {
        List<HqbRollinVO> items = (List<HqbRollinVO>) data;
        if (items.isEmpty()) return 0;
        int count = items.size();
        switch (action) {
            // Appends only orders whose orderCode is not listed yet. Example: listed A,B,C plus
            // fetched C,D gives A,B,C,D and returns 2. The scan compares every pair, so its cost
            // grows with listed times fetched.
            case 259: // 加载更多
                if (rollinItems.size() > 0) {
                    for (HqbRollinVO item : items) {
                        boolean isChange = false;
                        for (HqbRollinVO rollinvo : rollinItems) {
                            if (rollinvo.orderCode.equals(item.orderCode)) {
                                isChange = true;
                                break;
                            }
                        }
                        if (!isChange) {
                            rollinItems.add(item);
                        }
                    }
                } else {
                    rollinItems = items;
                }
                break;
            // The initial load and a refresh replace the contents with the fetched page.
            case 257:
            case 258: // 刷新
                rollinItems.clear();
                rollinItems.addAll(items);
                break;
        }

        return count;
    }

    private HqbRollInAdapter adapter;

    private AutoRefreshListView listView;

    private Handler listHandler;

    /**
     * pageSize is never read. On both success and error the handler finishes the refresh and
     * notifies the adapter.
     */
    private Handler createHandler(final AutoRefreshListView listView, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                loading = false;
                if (msg.what == 1031) {
                    // msg.arg1 carries the action that was given to loadAsync.
                    int count = updateList(msg.obj, msg.arg1);
                    listView.setFooterState(count);
                    listView.finishRefreshWithTime(listView.getContext().getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == 32) {
                    // -1 goes to setFooterState on any error.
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

    /**
     * Runs on the worker thread. With no network it throws WSError 36, which reaches the handler
     * as what 32. It asks for 10 orders, the same number given to setTotalCount.
     */
    private List<HqbRollinVO> fetchList(String orderCode) throws WSError {
        if (!CommonUtils.isNetworkAvailable(activity)) throw new WSError(36);
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCompanyName());// 客户号
        params.put("length", String.valueOf(10));
        // "-1" means the first page, and no orderCode is sent. onLoadMore passes the code of the
        // last listed order instead.
        if (!"-1".equals(orderCode)) params.put("orderCode", orderCode);
        String responseText = HttpUtil.post(params, AppContext.getLastLinkKey(),
                "https://app.fundpay.example/customerapp/fund/getincomelist");
        return JsonResponseParser.parseRollinList(responseText).orderList;
    }

    private void loadAsync(final String orderCode, final Handler handler, final int action) {
        // A call made while another load or the cancel request is running is dropped, not queued.
        if (loading) return;
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // Only actions 257, 258 and 259 fetch. The page or error is posted to the given
                // handler, tagged with the action.
                if (action == 258 || action == 259 || action == 257) {
                    try {
                        List<HqbRollinVO> items = fetchList(orderCode);
                        MessageSender.sendMessage(handler, 1031, action, items);
                    } catch (WSError e) {
                        MessageSender.sendMessage(handler, 32, action, e);
                    } catch (Exception e) {
                        // Failures other than WSError are logged and reported as WSError 35.
                        AppLog.error("final err,", e);
                        MessageSender.sendMessage(handler, 32, action, new WSError(35));
                    }
                }
            }
        }.start();
    }

    /**
     * Needs getView, so it runs from onActivityCreated, after onCreateView has inflated the
     * layout.
     */
    private void initList() {
        adapter = new HqbRollInAdapter(activity, rollinItems, R.layout.hqb_frg_deposit_listitem, messageHandler);
        listView = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_deposit_listview);
        listView.setLoadMoreEnabled(true);
        listView.setAdapter(adapter);
        listView.setRefreshListener(this);
        listView.setTotalCount(10);
        listHandler = createHandler(listView, adapter, 10);
        // Starts a refresh only when no items are held yet.
        if (rollinItems.isEmpty()) listView.startRefresh(false);
    }

    /**
     * Starts as the "cancelreason" intent extra. The dialog overwrites it before each call to
     * cancelOrder.
     */
    private String cancelReason;
    
    /**
     * 撤单
     */
    private void cancelOrder() {
        getActivity().getIntent().getStringExtra("cancelreason");
        if (!CommonUtils.isNetworkAvailable(activity)) {
            CommonUtils.showNoNetwork(activity);
            return;
        }
        // needRefresh (UIHQBProfit reloads) is set even when the loading check below returns early.
        AppContext.needRefresh = true;
        if (loading) return;
        loading = true;
        CommonUtils.showLoading(activity);
        new Thread() {
            @Override
            public void run() {
                // Sends the orderCode and cancelReason fields as they are when the thread runs.
                // The dialog sets both before it calls cancelOrder.
                Map<String, String> params = new HashMap<String, String>();
                params.put("customerNo", AppContext.getCompanyName());
                params.put("orderCode", orderCode);
                params.put("revokeReason", cancelReason);
                try {
                    String responseText = HttpUtil.post(params, AppContext.getLastLinkKey(),
                            "https://app.fundpay.example/customerapp/fund/cancelorder");
                    HqbCancelOrderResult tempresult = JsonResponseParser.parseCancelOrder(responseText);
                    MessageSender.sendMessage(messageHandler, 1029, tempresult);
                } catch (WSError e) {
                    MessageSender.sendMessage(messageHandler, 32, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(messageHandler, 32, new WSError(35));
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        loadAsync("-1", listHandler, 258);
    }

    @Override
    public void onLoadMore() {
        // Needs at least one listed order; the last order's code is sent to ask for the next page.
        loadAsync(rollinItems.get(rollinItems.size() - 1).orderCode, listHandler, 259);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = this.getActivity();
        cancelReason = activity.getIntent().getStringExtra("cancelreason");
        initList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hqb_fragment_deposit, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load thread already running keeps the handler it was passed. The cancel thread reads
        // messageHandler from this field at the moment it sends.
        listHandler = null;
        messageHandler = null;
    }

    class CancelReasonDialog extends Dialog implements View.OnClickListener {

        public CancelReasonDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancle_ok:
                    String cancelre = ((EditText) findViewById(R.id.cancelreason_editext)).getText().toString();
                    boolean cancelrei = cancelre.equals("");
                    // Empty text is replaced by a default string resource before it is stored.
                    if (cancelre == null | cancelrei) {
                        cancelre = getString(R.string.hqb_cancle_xtreason);
                        cancelReason = cancelre;
                    } else {
                        cancelReason = cancelre;
                    }
                    // cancelReason is set before cancelOrder, whose thread reads it. The dialog is
                    // dismissed even when cancelOrder returns early.
                    cancelOrder();
                    cancelDialog.dismiss();
                    break;
                case R.id.cancle_cancle:
                    cancelDialog.dismiss();
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cancelreason);
            findViewById(R.id.cancle_ok).setOnClickListener(this);
            findViewById(R.id.cancle_cancle).setOnClickListener(this);
        }

    }

}
