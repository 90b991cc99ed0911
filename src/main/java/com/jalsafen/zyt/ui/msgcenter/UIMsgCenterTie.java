/*
 * Shows the "tie" group of message-center messages: each resume asks the server for messages newer
 * than the highest id stored locally, stores any it gets in the DAO table, and then reloads the
 * list from that table. Network calls run on AppContext.ioExecutor and post their results, keyed
 * by message code, to messageHandler, which handles them on the thread that created the activity.
 * The list starts with 20 stored rows, and onLoadMore adds further 20-row slices from the same
 * stored list. The header button empties the group on the server and, on success, in the local
 * table, and the group is marked read when the screen is created and again when it stops.
 */
package com.jalsafen.zyt.ui.msgcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.utils.client.bean.MsgCenterTiXingBean;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.FinanceMsgAdapter;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.db.MsgCenterDao;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;
import com.jalsafen.zyt.widget.MsgCenterDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the header buttons and as the refresh listener for the list,
 * so pull-to-refresh and load-more call back into onRefresh and onLoadMore.
 */
public class UIMsgCenterTie extends Activity implements View.OnClickListener, AutoRefreshListView.RefreshListener {
    private FinanceMsgAdapter msgAdapter;
    private AutoRefreshListView msgListView;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    /**
     * Reused by mergeMessages, which clears it on every call, so it only ever holds the latest
     * server batch.
     */
    private List<MsgCenterListVO> cachedMessages = new ArrayList<MsgCenterListVO>();
    /**
     * The backing list given to FinanceMsgAdapter; it is cleared and refilled in place, so
     * notifyDataSetChanged sees the changes.
     */
    private List<MsgCenterListVO> displayedMessages = new ArrayList<MsgCenterListVO>();
    /**
     * Holds every row read from the local "tie" table by showFirstPage, not only what the server
     * just sent; onLoadMore pages through it.
     */
    private List<MsgCenterListVO> serverMessages;

    /**
     * Number of 20-row pages already copied into displayedMessages; showFirstPage sets it to 1 and
     * onLoadMore adds one per page.
     */
    private int pageIndex = 0;

    /**
     * Read from the "isNotification" intent extra in onResume; decides where the back button and
     * back key go.
     */
    private boolean fromNotification;

    private MsgCenterDialog clearDialog = null;

    private MsgCenterDao msgDao;

    /**
     * 1 for a pull-to-refresh fetch, 0 for a plain fetch; it is set on the UI thread before the
     * request starts and sent back as arg1, so the handler knows which branch to take.
     */
    int refreshType = -1;

    /**
     * Created on the activity's thread, so the background runnables hand results back to it.
     * Codes: 291 is a fetch result, 290 a mark-read result (only logged), 292 a fetch failure, 293
     * a clear result and 294 a clear that failed before sending. Any other code falls to default
     * and does nothing.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message resMsg) {
            switch (resMsg.what) {
                case 291: {
                    CommonUtils.dismissProgress();
                    MsgCenterTiXingBean result = (MsgCenterTiXingBean) resMsg.obj;
                    // arg1 carries the refreshType that was current when the background task sent
                    // the message.
                    int fetchType = resMsg.arg1;
                    onFetchResult(result, fetchType);
                }
                break;
                case 290: {
                    MsgCenterGroupUnreadBean result = (MsgCenterGroupUnreadBean) resMsg.obj;
                    // A null response or one with an empty code is ignored without any message to
                    // the user.
                    if (result != null && !TextUtils.isEmpty(result.code)) {
                        //成功。
                        if (TextUtils.equals(result.code, "0000")) {
                            AppLog.info("msg center read tie success");
                        } else {
                            if (!TextUtils.isEmpty(result.msg)) {
                                AppLog.error("msg center read tie fail" + result.msg);
                            } else {
                                AppLog.error("msg center read tie fail");
                            }
                        }
                    }
                }
                break;
                case 292:
                    CommonUtils.dismissProgress();
                    // Only a pull-to-refresh has a header spinner to stop; a plain fetch only
                    // needs its progress dialog dismissed.
                    if (1 == resMsg.arg1) {
                        msgListView.setHeaderTime(getString(R.string.ptr_last_update_time)
                                + new Date().toLocaleString());
                        msgListView.finishRefresh();
                    }
                    // Shown for both refresh and plain fetches once the request or its setup has
                    // failed.
                    CommonUtils.showToast(UIMsgCenterTie.this, getResources().getString(R.string.error_final_server));
                    break;
                case 293: {
                    CommonUtils.dismissProgress();
                    MsgCenterGroupUnreadBean result = (MsgCenterGroupUnreadBean) resMsg.obj;
                    onClearResult(result);
                }
                break;
                case 294:
                    CommonUtils.dismissProgress();
                    break;
                default:
                    break;
            }
        }
    };


    //拉取数据
    private void fetchMessages(boolean inputType, int maxIdInput) {
        //检查网络
        if (!CommonUtils.isNetworkConnected(this)) {
            CommonUtils.showNetworkError(this);
            return;
        }
        // The begin id is the largest id in the local "tie" table, or 0 when the table is empty,
        // and maxIdInput is used only if the query throws. Example: if stored ids reach 57, the
        // request sends begin_msg_id "57", so only newer messages are asked for.
        int maxId;
        try {
            List<MsgCenterListVO> results = msgDao.queryMaxIdRecords("tie");
            if (null != results && results.size() > 0) {
                AppLog.info("query max id" + results.get(0).id);
                maxId = results.get(0).id;
            } else {
                maxId = 0;
            }
        } catch (Exception e) {
            AppLog.error("query tie data exception" + e);
            maxId = maxIdInput;
        }
        if (TextUtils.isEmpty(AppContext.getCompanyName())) {
            CommonUtils.showToast(this, "用户编号为空");
            return;
        } else {
            AppLog.info("CustomerNo" + AppContext.getCompanyName());
            try {
                // The progress dialog opens before the login key check. It is dismissed here when
                // the key is missing, and otherwise by the handler on code 291 or 292.
                CommonUtils.showProgress(this);
                if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                    CommonUtils.showToast(this, "用户编号为空");
                    return;
                } else {
                    AppLog.info("CustomerNo" + AppContext.getCompanyName());
                    final String loginKey = AppContext.getLkValue();
                    if (TextUtils.isEmpty(loginKey)) {
                        CommonUtils.dismissProgress();
                        CommonUtils.showToast(this, "校验数据失败");
                        return;
                    } else {
                        // true comes from onRefresh and false from onResume; the value decides
                        // which branch of onFetchResult handles the response.
                        if (inputType) {
                            refreshType = 1;
                        } else {
                            refreshType = 0;
                        }
                        final Map<String, Object> params = new HashMap<String, Object>();
                        params.put("user_no", AppContext.getCompanyName());
                        params.put("app", "TTF");
                        params.put("loginKey", loginKey);
                        params.put("msg_group", "TTF_TE");
                        params.put("begin_msg_id", "" + maxId);
                        // The HTTP call runs off the UI thread. Success and WSError both post to
                        // the handler, so the progress dialog is closed either way.
                        AppContext.ioExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String strResult = HttpUtil.post(params, loginKey,
                                            "https://v.msgcenter.example/customerapp/mc/queryMsgs");
                                    AppLog.info("msg center read tie rev" + strResult);
                                    MsgCenterTiXingBean result = JsonResponseParser.parseTiXingList(strResult);
                                    MessageSender.sendMessage(messageHandler, 291, refreshType, result);

                                } catch (WSError e) {
                                    AppLog.error("msg center read tie exception" + e);
                                    MessageSender.sendMessage(messageHandler, 292, refreshType);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                AppLog.error("msg center read tie exception" + e);
                MessageSender.sendMessage(messageHandler, 292, refreshType);
            }
        }
    }

    /**
     * Sorts the new batch by ascending id and puts it in cachedMessages, which is cleared first, so
     * the returned list holds only this batch. Example: a refresh returning ids 7, 5, 6 returns
     * 5, 6, 7. Callers check for non-empty content first; an empty list would reach get(0), and
     * the exception is caught and logged.
     */
    private List<MsgCenterListVO> mergeMessages(MsgCenterTiXingBean result) {
        cachedMessages.clear();
        try {
            if (result.content.size() > 1) {
                List<MsgCenterListVO> tempList = result.content;
                // tempList is the same list object as result.content, so the response list itself
                // is sorted in place; compareTo on the id values gives ascending order.
                Collections.sort(tempList, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO msgCenterListVO, MsgCenterListVO msgCenterListVO1) {
                        return (msgCenterListVO.id).compareTo(msgCenterListVO1.id);
                    }
                });
                cachedMessages.addAll(tempList);
            } else {
                // A one-element batch needs no sorting and is copied as is.
                cachedMessages.add(result.content.get(0));
            }
        } catch (Exception e) {
            AppLog.error("tie sort error" + e);
        }
        return cachedMessages;
    }

    /**
     * 初始化UI控件
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_tie);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));

        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_msg_empty);
        emptyTextView = (TextView) findViewById(R.id.tv_empty_text);
        // The list is looked up here and used by every later method, so initViews must run before
        // any fetch result can arrive.
        msgListView = (AutoRefreshListView) findViewById(R.id.lv_licai);
        msgListView.setLoadMoreEnabled(true);
        msgListView.setRefreshListener(this);
        // 20 matches the page size that showFirstPage and onLoadMore use when copying rows.
        msgListView.setTotalCount(20);
        msgListView.setHeaderTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
    }

    /**
     * The listener is set on the MsgCenterDialog class before the dialog is created and shown. The
     * buttons it wires dismiss clearDialog, which has been assigned by the time they can be
     * clicked.
     */
    private void showClearDialog() {
        MsgCenterDialog.setListener(new MsgCenterDialog.ViewsListener() {
            @Override

            public void onViewsReady(TextView contentTV, TextView cancelTV, TextView okTV) {
                contentTV.setText(getString(R.string.msg_center_tip_clear_content));
                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                    }
                });
                okTV.setText(getString(R.string.msg_center_clear));
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                        // The dialog closes first, and clearRemoteMessages then shows its own
                        // progress dialog.
                        clearRemoteMessages();
                    }
                });
            }
        });
        clearDialog = new MsgCenterDialog(this, R.style.my_dialog);
        clearDialog.show();
    }


    /**
     * 显示首页数据
     */
    private void showFirstPage() {

        // The whole table is read again after every insert, so the list always reflects the
        // database and not just the latest batch. Example: 45 rows show 0–19 with pageIndex 1, and
        // 12 rows show all 12 with updateLoadedCount(12).
        serverMessages = msgDao.queryMessages("tie");
        displayedMessages.clear();
        // A null or empty result shows the empty view, which also hides the clear button.
        if (null != serverMessages && serverMessages.size() > 0) {
            AppLog.info("li cai data size" + serverMessages.size());
            emptyLayout.setVisibility(View.GONE);
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            pageIndex = 1;
            int lengthOfRetrievedRows = serverMessages.size();
            if (lengthOfRetrievedRows <= 20) {
                displayedMessages.addAll(serverMessages);
                updateLoadedCount(serverMessages.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    displayedMessages.add(serverMessages.get(i));
                }
                updateLoadedCount(20);
            }
        } else {
            showEmptyView();
        }

        // A new adapter is created on each call and wraps the same displayedMessages instance, so
        // the list starts again at the first page.
        msgAdapter = new FinanceMsgAdapter(this, displayedMessages);
        msgListView.setAdapter(msgAdapter);

    }

    /**
     * 标记已读
     * 请求参数为用户信息和消息组信息。
     * 成功或者失败不做处理
     */
    private void markRead() {
        //检查网络
        if (!CommonUtils.isNetworkConnected(this)) {
            CommonUtils.showNetworkError(this);
            return;
        }
        // No progress dialog is shown; the handler's case 290 only logs whether the server
        // accepted the request.
        try {
            if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                CommonUtils.showToast(this, "用户编号为空");
                return;
            } else {
                AppLog.info("CustomerNo" + AppContext.getCompanyName());
                final String loginKey = AppContext.getLkValue();
                if (TextUtils.isEmpty(loginKey)) {
                    CommonUtils.showToast(this, "校验数据失败");
                    return;
                } else {

                    final Map<String, Object> params = new HashMap<String, Object>();
                    params.put("user_no", AppContext.getCompanyName());
                    params.put("app", "TTF");
                    params.put("loginKey", loginKey);
                    params.put("msg_group", "TTF_TE");
                    AppContext.ioExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String strResult = HttpUtil.post(params, loginKey,
                                        "https://v.msgcenter.example/customerapp/mc/readGroup");
                                AppLog.info("msg center read tie rev" + strResult);
                                MsgCenterGroupUnreadBean result = JsonResponseParser.parseGroupUnread(strResult);
                                MessageSender.sendMessage(messageHandler, 290, result);

                            } catch (WSError e) {
                                AppLog.error("msg center read tie exception" + e);
                                MessageSender.sendMessage(messageHandler, 32, e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppLog.error("msg center read tie exception" + e);
        }
    }

    /**
     * 删除一个月前的数据
     */
    private void deleteOldMessages() {

        // Runs from onCreate, which comes before onResume's fetch, so old rows are pruned before
        // the table is read for display. A failure is only logged.
        try {
            //先删除之前的数据,后查询。
            CommonUtils.clearOldData(msgDao, "tie");
        } catch (Exception e) {
            AppLog.error("delete tie one mouth ago data fail" + e);
        }
    }

    /**
     * 清除远程数据
     */
    private void clearRemoteMessages() {
        //检查网络
        if (!CommonUtils.isNetworkConnected(this)) {
            CommonUtils.showNetworkError(this);
            return;
        }
        // The progress dialog opens after the user number check. The handler closes it on code 293
        // or 294, and it is closed here when the login key is missing.
        try {
            if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                CommonUtils.showToast(UIMsgCenterTie.this, "用户编号为空");
                return;
            } else {
                AppLog.info("CustomerNo" + AppContext.getCompanyName());
                CommonUtils.showProgress(this);
                final String loginKey = AppContext.getLkValue();
                if (TextUtils.isEmpty(loginKey)) {
                    CommonUtils.dismissProgress();
                    CommonUtils.showToast(UIMsgCenterTie.this, "校验数据失败");
                    return;
                } else {
                    final Map<String, Object> params = new HashMap<String, Object>();
                    params.put("user_no", AppContext.getCompanyName());
                    params.put("app", "TTF");
                    params.put("loginKey", loginKey);
                    params.put("msg_group", "TTF_TE");

                    AppContext.ioExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String strResult = "";
                            try {
                                strResult = HttpUtil.post(params, loginKey,
                                        "https://v.msgcenter.example/customerapp/mc/emptyMsgs");
                            } catch (WSError e) {
                                AppLog.error("msg center clear tie exception" + e);
                                MessageSender.sendMessage(messageHandler, 32, e);
                            }
                            // The parsed response goes to onClearResult through code 293, and only
                            // a "0000" code there changes the list or the table.
                            MsgCenterGroupUnreadBean result = JsonResponseParser.parseGroupUnread(strResult);
                            MessageSender.sendMessage(messageHandler, 293, result);

                        }
                    });
                }
            }
        } catch (Exception e) {
            AppLog.error("clear tie data fail" + e);
            MessageSender.sendMessage(messageHandler, 294);
        }
    }

    /**
     * The clear button is hidden because there is nothing left to clear.
     */
    private void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyTextView.setText(getString(R.string.msg_center_empty));
        findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
    }

    /**
     * Passes true so the result goes to the refresh branch of onFetchResult; the 0 is used only if
     * the max-id query throws.
     */
    @Override
    public void onRefresh() {
        //刷新触发更新加载数据操作
        fetchMessages(true, 0);
    }

    /**
     * Gives the footer state 5 when count equals the number of stored rows, and otherwise passes
     * count itself. Example: with 12 stored rows, showFirstPage passes 12 and the footer gets 5;
     * with 45 rows it passes 20 and the footer gets 20. Returns early until showFirstPage has set
     * serverMessages.
     */
    public void updateLoadedCount(int count) {
        if (displayedMessages == null || serverMessages == null) {
            return;
        }
        if (count == serverMessages.size()) {
            msgListView.setFooterState(5);
        } else {
            msgListView.setFooterState(count);
        }
    }

    /**
     * Only code "0000" counts as success. Then the visible list is emptied, the local table is
     * cleared and the empty view is shown, in that order. Other codes show the server message or a
     * generic one, and a null response does nothing.
     */
    protected void onClearResult(MsgCenterGroupUnreadBean result) {
        if (result != null && !TextUtils.isEmpty(result.code)) {
            //成功。
            if (TextUtils.equals(result.code, "0000")) {
                AppLog.info("clear tie data success");
                CommonUtils.showToast(this, getResources().getString(R.string.msg_center_clear_data_success));
                if (displayedMessages != null) {
                    displayedMessages.clear();
                    if (msgAdapter != null) {
                        msgAdapter.notifyDataSetChanged();
                    }
                }
                try {
                    // clearLocalData catches its own exceptions, so this outer catch only adds a
                    // second safeguard.
                    clearLocalData();
                } catch (Exception e) {
                    AppLog.error("clear tie db data fail" + e);
                }
                showEmptyView();
            } else {
                if (!TextUtils.isEmpty(result.msg)) {
                    CommonUtils.showToast(this, result.msg);
                } else {
                    CommonUtils.showToast(this, "系统异常");
                }
                AppLog.error("clear tie data fail");
            }
        }
    }

    /**
     * Called for plain fetches only. The insert and the reload each have their own try, so a
     * failed insert still shows the rows already stored. With no new content, the stored rows are
     * simply shown again.
     */
    protected void onQueryResult(MsgCenterTiXingBean result) {
        if (result.content != null && result.content.size() > 0) {
            List<MsgCenterListVO> tempList = mergeMessages(result);
            //把分页加载的数据保存。
            try {
                msgDao.insertMessages(tempList, "tie");
            } catch (Exception e) {
                AppLog.error("store tie data to db fail");
            }
            try {
                showFirstPage();
            } catch (Exception e) {
                AppLog.error("query tie data fail");
            }
        } else {
            try {
                showFirstPage();
            } catch (Exception e) {
                AppLog.error("query tie db fail" + e);
            }
        }
    }

    /**
     * fetchType 1 is pull-to-refresh and anything else is a plain fetch. In the refresh branch the
     * header time and finishRefresh run whatever the response was, so the spinner always stops.
     */
    protected void onFetchResult(MsgCenterTiXingBean result, int fetchType) {
        if (1 == fetchType) {
            //下拉刷新调用接口。
            if (result != null && !TextUtils.isEmpty(result.code)) {
                //成功。
                if (TextUtils.equals(result.code, "0000")) {
                    if (result.content != null && result.content.size() > 0) {
                        List<MsgCenterListVO> tempList = mergeMessages(result);
                        //把分页加载的数据保存。
                        try {
                            // Insert and reload share one try here, so if the insert throws, the
                            // list is not reloaded.
                            msgDao.insertMessages(tempList, "tie");
                            showFirstPage();
                        } catch (Exception e) {
                            AppLog.error("refresh data add db fail" + e);
                        }
                    }
                    // Shown for any "0000" response, including one that carried no new messages.
                    CommonUtils.showToast(this, "刷新成功");
                } else {
                    if (!TextUtils.isEmpty(result.msg)) {
                        CommonUtils.showToast(this, result.msg);
                    } else {
                        CommonUtils.showToast(this, "系统异常");
                    }
                }
            }
            msgListView.setHeaderTime(getString(R.string.ptr_last_update_time)
                    + new Date().toLocaleString());
            msgListView.finishRefresh();
        } else {
            //直接操作网络查询数据。
            if (result != null && !TextUtils.isEmpty(result.code)) {
                //成功。
                if (TextUtils.equals(result.code, "0000")) {
                    AppLog.info("msg center query tie data success");
                    onQueryResult(result);
                } else {
                    if (!TextUtils.isEmpty(result.msg)) {
                        CommonUtils.showToast(this, result.msg);
                    } else {
                        CommonUtils.showToast(this, "系统异常");
                    }
                    AppLog.error("msg center query tie data fail");
                }
            } else {
                // A null response, or one with an empty code, on a plain fetch ends here.
                CommonUtils.showToast(this, "查询数据失败");
            }
        }

    }

    /**
     * Copies the next slice of serverMessages into the visible list. Example with 45 rows:
     * pageIndex 1 copies rows 20–39 and goes to 2, then rows 40–44 are copied and it goes to 3,
     * and after that nothing is copied. With exactly 40 rows, the strict > sends page 2 to the
     * else branch, which still copies 20–39.
     */
    @Override
    public void onLoadMore() {
        int lengthOfRetrievedRows = serverMessages.size();
        if (lengthOfRetrievedRows > pageIndex * 20) {
            if (lengthOfRetrievedRows > (pageIndex + 1) * 20) {
                for (int i = pageIndex * 20; i < pageIndex * 20 + 20; i++) {
                    AppLog.info("page tie index" + i);
                    displayedMessages.add(serverMessages.get(i));
                }
                updateLoadedCount(20);
            } else {
                for (int i = pageIndex * 20; i < lengthOfRetrievedRows; i++) {
                    AppLog.info("page tie index" + i);
                    displayedMessages.add(serverMessages.get(i));
                }
                updateLoadedCount(lengthOfRetrievedRows - pageIndex * 20);
            }
            msgAdapter.notifyDataSetChanged();
            pageIndex++;
        }
        // Runs after any branch above, passing the full row count, so the footer always ends in
        // state 5 after a load-more.
        updateLoadedCount(lengthOfRetrievedRows);
        msgListView.finishRefreshWithTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        CommonUtils.showToast(this, "加载成功");
    }

    /**
     * Clears only the "tie" rows and logs any exception instead of passing it on.
     */
    protected void clearLocalData() {
        try {
            msgDao.clearTable("tie");
        } catch (Exception e) {
            AppLog.error("clear tie db data fail" + e);
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.main_head_back:
                // When opened from a notification, the main UINavi screen is started before this
                // one finishes, so there is a screen to return to.
                if (fromNotification) {
                    intent = new Intent(UIMsgCenterTie.this, UINavi.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.main_head_right_text:
                showClearDialog();
                break;
            default:
                break;

        }
    }

    /**
     * The layout must be set before initViews looks up views, and msgDao must exist before
     * deleteOldMessages uses it. Fetching is left to onResume. JPush notifications are cleared as
     * soon as the screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_ti_e);
        JPushInterface.clearAllNotifications(this);
        ActivityHelper.init(this);
        msgDao = new MsgCenterDao(this);
        initViews();
        //标记已读
        markRead();
        //删除一个月前的数据
        deleteOldMessages();
    }

    /**
     * Closes the DAO and removes queued handler messages, so no result that arrives later is
     * handled after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (msgDao != null) {
            msgDao.close();
        }
        if (null != messageHandler) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    /**
     * Volume keys are consumed with no action. Back behaves like the header back button, and every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (fromNotification) {
                    Intent intent = new Intent(UIMsgCenterTie.this, UINavi.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;
    }

    @Override
    protected void onResume() {
        // Read on every resume, so the back behaviour follows the intent that is current at that
        // time.
        fromNotification = getIntent().getBooleanExtra("isNotification", false);
        // Every return to the screen fetches messages newer than the highest stored id and reloads
        // the list.
        fetchMessages(false, 0);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Marking the group read again when leaving also covers messages that arrived while the
        // screen was open.
        markRead();
        super.onStop();
    }

}
