/*
 * Shows a list of announcements that is cached in a local table under the "gonggao" key and kept
 * in step with the server's "BROAD_CALL" message group. onCreate builds the views, marks the group
 * read on the server and prunes old rows. Each onResume asks the server for messages after the
 * highest local id. A background task posts the result to the main-thread handler, which saves it
 * through the DAO and reloads the list in pages of 20. messageList holds every local row,
 * pageMessages holds the rows the adapter shows, and pageIndex counts the pages shown; the Clear
 * action empties both the server group and the table.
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
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.utils.client.bean.MsgCenterTiXingBean;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.MsgCenterNoticeAdapter;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.db.MsgCenterDao;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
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
 * Implements the header click listener and the list's pull-to-refresh and load-more callbacks.
 */
public class UIMsgCenterZhongYao extends Activity implements View.OnClickListener,
        AutoRefreshListView.RefreshListener {

    private AutoRefreshListView listView;
    /**
     * Full local list from the last loadLocalData call; onLoadMore and setLoadCount page through
     * it.
     */
    private List<MsgCenterListVO> messageList;
    private MsgCenterDao dao;
    /**
     * Reused buffer that sortMessages fills and returns, so its contents are replaced on every
     * server response.
     */
    private List<MsgCenterListVO> allMessages = new ArrayList<MsgCenterListVO>();
    /**
     * Backing list of the adapter: rows are appended here and then notifyDataSetChanged makes them
     * visible.
     */
    private List<MsgCenterListVO> pageMessages = new ArrayList<MsgCenterListVO>();
    /**
     * Number of 20-row pages in pageMessages, set to 1 when local data is loaded and advanced by
     * onLoadMore.
     */
    private int pageIndex = 0;
    private MsgCenterNoticeAdapter adapter;
    private MsgCenterDialog clearDialog = null;
    /**
     * 1 for pull-to-refresh and 0 for the resume query; the background task reads it when it
     * posts, so it carries the value from the latest queryMessages call.
     */
    int refreshType = -1;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    /**
     * Set in onResume from the launching intent; it decides whether Back opens UINavi before
     * finishing.
     */
    private boolean fromNotification;

    /**
     * Message codes handled here: 290 is the read-group result and is only logged. 291 is the
     * query result with arg1 = refreshType. 292 is a query failure with arg1 = refreshType.
     * 293 is the clear result. 294 is a clear setup failure. Any other code is ignored.
     */
    private Handler handler = new Handler() {

        // The handler is created with no looper argument during field initialisation in the
        // activity, so these cases run on the main thread and may touch views.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 293: {
                // Dismisses the progress shown by clearAllMessages before the result is applied.
                CommonUtils.dismissProgress();
                MsgCenterGroupUnreadBean response = (MsgCenterGroupUnreadBean) msg.obj;
                onClearResult(response);
                break;
            }
            case 290: {
                // The read-group result only affects the log; the UI does not change.
                MsgCenterGroupUnreadBean response = (MsgCenterGroupUnreadBean) msg.obj;
                if (response != null && !TextUtils.isEmpty(response.code)) {
                    if (TextUtils.equals(response.code, "0000")) {
                        AppLog.d("msg center read ZHONGYAO_GG success");

                    } else {
                        if (!TextUtils.isEmpty(response.msg)) {
                            AppLog.e("msg center read ZHONGYAO_GG fail"
                                    + response.msg);

                        } else {
                            AppLog.e("msg center read ZHONGYAO_GG fail");
                        }
                    }
                }
                break;
            }
            case 291: {
                CommonUtils.dismissProgress();
                MsgCenterTiXingBean response = (MsgCenterTiXingBean) msg.obj;
                // arg1 carries refreshType, so onQueryResponse can tell a pull-to-refresh from the
                // resume query.
                int flag = msg.arg1;
                onQueryResponse(response, flag);

                break;
            }
            case 292:
                CommonUtils.dismissProgress();
                // Only a pull-to-refresh has a header indicator to stop; the toast appears for
                // both kinds of query.
                if (1 == msg.arg1) {
                    listView.setHeaderTime(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                    listView.finishRefresh();
                }
                CommonUtils.showToast(UIMsgCenterZhongYao.this, getResources()
                        .getString(R.string.error_final_server));

                break;
            case 294:
                CommonUtils.dismissProgress();
                break;
            default:

                break;
            }
        }
    };

    /**
     * Builds the incremental query. begin_msg_id comes from the newest local record, and lastId is
     * used only when the DAO throws. The network check comes first, so no progress dialog is shown
     * while offline.
     */
    private void queryMessages(boolean isRefresh, int lastId) {
        // 1查询本地数据，起始lastId
        int beginId = 0;
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoNetwork(this);
            return;
        }
        try {
            // The DAO returns the max-id record first. For example, if the local max id is 57, the
            // request sends begin_msg_id "57"; with no local rows it sends "0".
            List list = dao.queryMaxIdRecords("gonggao");
            if (list != null && list.size() > 0) {
                AppLog.d("query max id" + ((MsgCenterListVO) list.get(0)).id);
                beginId = ((MsgCenterListVO) list.get(0)).id;

            }
        } catch (Exception e) {
            beginId = lastId;
            AppLog.e("query ZHONGYAO_GG data exception" + e);

        }
        if (TextUtils.isEmpty(AppContext.getCompanyName())) {
            CommonUtils.showToast(this, "用户编号为空");
            return;
        } else {
            AppLog.d("CustomerNo" + AppContext.getCompanyName());
        }
		// 2查询服务器数据，检查更新
        try {
            CommonUtils.showProgress(this);
            if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                CommonUtils.showToast(this, "用户编号为空");
                return;
            } else {
                AppLog.d("CustomerNo" + AppContext.getCompanyName());
            }

            String loginkey = AppContext.getLkValue();
            // The progress dialog is already showing here, so it must be dismissed before
            // returning.
            if (TextUtils.isEmpty(loginkey)) {
                CommonUtils.dismissProgress();
                CommonUtils.showToast(this, "校验数据失败");
                return;
            }
            // Set on the main thread before the task is submitted, so the runnable sends the value
            // for this call.
            if (isRefresh) {
                refreshType = 1;
            } else {
                refreshType = 0;
            }

            // Final copies let the anonymous Runnable capture the key and start id.
            final String localLoginkey = loginkey;
            final int localBeginId = beginId;

            final Map<String, String> params = new HashMap<String, String>();
            params.put("user_no", AppContext.getCompanyName());
            params.put("app", "YOUR_APP_ID");
            params.put("loginKey", localLoginkey);
            params.put("msg_group", "BROAD_CALL");
            params.put("begin_msg_id", "" + localBeginId);
            // The HTTP call runs on the IO executor. Success posts 291 with the parsed bean, and a
            // WSError posts 292; both carry refreshType in arg1.
            AppContext.ioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String json = HttpUtil
                                .post(params, localLoginkey,
                                        "https://v.msgcenter.example/customerapp/mc/queryMsgs");
                        AppLog.d("msg center read ZHONGYAO_GG rev" + json);
                        MsgCenterTiXingBean response = JsonResponseParser
                                .parseTiXingList(json);
                        MessageSender.sendMessage(handler,
                                291,
                                refreshType, response);
                    } catch (WSError e) {
                        AppLog.e("msg center read ZHONGYAO_GG exception" + e);
                        MessageSender.sendMessage(handler, 292, refreshType);
                    }

                }
            });
        } catch (Exception e) {
            AppLog.e("msg center read ZHONGYAO_GG exception" + e);
            MessageSender.sendMessage(handler, 292,
                    refreshType);
        }

    }

    /**
     * Sorts the server list in place by ascending id and appends it to allMessages, which is
     * cleared first. Each call therefore returns only the messages of this response. If content
     * is empty, get(0) throws and
     * the exception is only logged. If an id is null, the sort throws before addAll, so nothing is
     * appended.
     */
    private List<MsgCenterListVO> sortMessages(MsgCenterTiXingBean response) {
        allMessages.clear();
        try {

            // A one-element list is copied as is. Only longer lists are sorted, and the sort
            // reorders response.content itself.
            if (response.content.size() > 1) {

                List<MsgCenterListVO> newMsgs = response.content;

                Collections.sort(newMsgs, new Comparator() {
                    // 根据id升序排列
                    public int compareById(MsgCenterListVO mc1,
                                           MsgCenterListVO mc2) {
                        // The ids are compared as objects. For example, ids 5, 3, 9 become 3, 5,
                        // 9, so the DAO receives them oldest first.
                        return mc1.id.compareTo(mc2.id);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareById((MsgCenterListVO) o1,
                                (MsgCenterListVO) o2);

                    }
                });

                allMessages.addAll(newMsgs);
            } else {

                allMessages.add(response.content.get(0));
            }
        } catch (Exception e) {
            AppLog.e("ZHONGYAO_GG sort error" + e);
        }
        return allMessages;
    }

    /**
     * Sets up the header with Back and Clear, the empty-state views and the list.
     * setTotalCount(20) matches the page size used by loadLocalData and onLoadMore.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.msg_center_zhongyaogonggao);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.main_head_right_text))
                .setText(getString(R.string.msg_center_clear));
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_msg_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty_text);

        listView = (AutoRefreshListView) findViewById(R.id.lv_gonggao);
        listView.setLoadMoreEnabled(true);
        listView.setRefreshListener(this);
        listView.setTotalCount(20);
        listView.setHeaderTime(getString(R.string.ptr_last_update_time)
                + new Date().toLocaleString());

    }

    /**
     * 弹出清空对话框
     */
    private void showClearDialog() {

        // The views listener is set statically before the dialog is built. Cancel only dismisses;
        // the Clear button dismisses and then starts the server-side clear.
        MsgCenterDialog.setListener(new MsgCenterDialog.ViewsListener() {

            @Override
            public void onViewsReady(TextView tvContent, TextView tvCancel,
                                     TextView tvToStart) {
                tvContent.setText(getString(R.string.msg_center_tip_clear_content));
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();

                    }
                });
                tvToStart.setText(getString(R.string.msg_center_clear));

                tvToStart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                        clearAllMessages();
                    }
                });

            }
        });

        // clearDialog is assigned before show, so the click handlers above can dismiss it.
        clearDialog = new MsgCenterDialog(this,

                R.style.my_dialog);

        clearDialog.show();

    }

    /**
     * Reloads every local row and rebuilds page one with a new adapter each time. For example,
     * with 45 rows it copies rows 0 to 19 and calls setLoadCount(20); with 12 rows it copies all
     * 12 and calls setLoadCount(12).
     */
    private void loadLocalData() {

        messageList = dao.queryMessages("gonggao");
        pageMessages.clear();

        if (messageList != null && messageList.size() > 0) {
            AppLog.d("li cai data size" + messageList.size());
            // Paging restarts at one page because pageMessages was just cleared.
            pageIndex = 1;
            emptyLayout.setVisibility(View.GONE);
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);

            if (messageList.size() <= 20) {
                pageMessages.addAll(messageList);
                setLoadCount(messageList.size());
            } else {
                for (int n = 0; n < 20; n++) {
                    pageMessages.add(messageList.get(n));
                }

                setLoadCount(20);
            }

        } else {
            showEmptyState();
        }
        adapter = new MsgCenterNoticeAdapter(this, pageMessages);

        listView.setAdapter(adapter);
    }

    /**
     * Tells the server that the BROAD_CALL group has been read. It runs from onCreate and onStop
     * with no progress dialog; a parsed reply posts 290, which is only logged.
     */
    private void readGroupUnread() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoNetwork(this);
            return;
        }
        try {
            if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                CommonUtils.showToast(this, "用户编号为空");
                return;
            } else {
                AppLog.d("CustomerNo" + AppContext.getCompanyName());
            }
            final String loginkey = AppContext.getLkValue();
            if (TextUtils.isEmpty(loginkey)) {
                CommonUtils.showToast(this, "校验数据失败");
                return;
            }

            final Map<String, String> params = new HashMap<String, String>();
            params.put("user_no", AppContext.getCompanyName());
            params.put("app", "YOUR_APP_ID");
            params.put("loginKey", loginkey);
            params.put("msg_group", "BROAD_CALL");

            AppContext.ioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        String json = HttpUtil
                                .post(params, loginkey,
                                        "https://v.msgcenter.example/customerapp/mc/readGroup");
                        AppLog.d("msg center read ZHONGYAO_GG rev" + json);

                        MsgCenterGroupUnreadBean response = JsonResponseParser
                                .parseGroupUnread(json);
                        MessageSender.sendMessage(handler,
                                290, response);
                    } catch (WSError e) {
                        AppLog.e("msg center read ZHONGYAO_GG exception" + e);
                        MessageSender.sendMessage(handler, 32, e);
                    }

                }
            });
        } catch (Exception e) {
            AppLog.e("msg center read ZHONGYAO_GG exception" + e);
        }
    }

    /**
     * 删除一个月以前的旧数据
     */
    private void deleteOldData() {

        // Delegates the pruning of "gonggao" rows to CommonUtils; any failure is logged so that
        // onCreate still goes on.
        try {
            CommonUtils.deleteOldMessages(dao, "gonggao");
        } catch (Exception e) {
            AppLog.e("delete ZHONGYAO_GG one mouth ago data fail" + e);
        }
    }

    /**
     * Asks the server to empty the group. The reply is parsed and posted as 293, and onClearResult
     * wipes the local list and table only when the code is "0000".
     */
    private void clearAllMessages() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoNetwork(this);
            return;
        }
        try {
            if (TextUtils.isEmpty(AppContext.getCompanyName())) {
                CommonUtils.showToast(this, "用户编号为空");
                return;
            } else {
                AppLog.d("CustomerNo" + AppContext.getCompanyName());
            }

            CommonUtils.showProgress(this);
            final String loginkey = AppContext.getLkValue();
            if (TextUtils.isEmpty(loginkey)) {
                CommonUtils.dismissProgress();
                CommonUtils.showToast(this, "校验数据失败");
                return;
            }

            final Map<String, String> params = new HashMap<String, String>();
            params.put("user_no", AppContext.getCompanyName());
            params.put("app", "YOUR_APP_ID");
            params.put("loginKey", loginkey);
            params.put("msg_group", "BROAD_CALL");
            AppContext.ioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String json = "";
                    MsgCenterGroupUnreadBean response = null;
                    try {
                        json = HttpUtil.post(params, loginkey,
                                "https://v.msgcenter.example/customerapp/mc/emptyMsgs");

                    } catch (WSError e) {
                        AppLog.e("msg center clear ZHONGYAO_GG exception" + e);
                        MessageSender.sendMessage(handler, 32, e);
                    }
                    response = JsonResponseParser.parseGroupUnread(json);
                    MessageSender.sendMessage(handler,
                            293, response);

                }
            });

        } catch (Exception e) {
            AppLog.e("clear ZHONGYAO_GG data fail" + e);
            // A failure before the task starts posts 294, which only dismisses the progress
            // dialog.
            MessageSender.sendMessage(handler, 294);
        }

    }

    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyText.setText(getString(R.string.msg_center_empty));
        // Hides Clear as well, since the list has nothing to remove.
        findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
    }

    // ///////////override method////////////////////////////////////////////////////////////////
    @Override
    public void onRefresh() {
        // Pull-to-refresh path: refreshType becomes 1, so the reply goes to the refresh branch of
        // onQueryResponse.
        queryMessages(true, 0);
    }

    @Override
    public void onLoadMore() {
        // Pages through messageList already in memory without asking the server. With 45 rows and
        // pageIndex 1: 45 > 40, so rows 20 to 39 are added and pageIndex becomes 2. Next, 45 is
        // not above 60, so rows 40 to 44 are added, setLoadCount(5) runs and pageIndex becomes 3.
        if (messageList != null) {

            int msgTotalCount = messageList.size();

            if (msgTotalCount > pageIndex * 20) {
                if (msgTotalCount > (pageIndex + 1) * 20) {
                    for (int i = pageIndex * 20; i < pageIndex
                            * 20 + 20; i++) {
                        AppLog.d("page ZHONGYAO_GG index" + i);
                        pageMessages.add(messageList.get(i));
                    }
                    setLoadCount(20);

                } else {
                    for (int i = pageIndex * 20; i < msgTotalCount; i++) {
                        AppLog.d("page ZHONGYAO_GG index" + i);
                        pageMessages.add(messageList.get(i));
                    }
                    setLoadCount(msgTotalCount - pageIndex * 20);
                }
                adapter.notifyDataSetChanged();
                pageIndex++;
            }

            // Runs after the paging branch and with count equal to the list size, so the footer
            // always ends in state 5 whenever messageList is set.
            setLoadCount(msgTotalCount);

        }

        // Stops the load-more indicator and stamps the current time; the success toast is shown
        // even when no rows were added.
        listView.finishRefreshWithTime(getString(R.string.ptr_last_update_time)
                + new Date().toLocaleString());
        CommonUtils.showToast(this, "加载成功");
    }

    /**
     * A count equal to the full list size means everything is shown and sets footer state 5; any
     * other count is passed to the footer as its state. For example, a 12-row list gives 5, and 20
     * of 45 gives 20.
     */
    public void setLoadCount(int count) {

        if (pageMessages != null && messageList != null) {
            // 已全部加载时显示状态 5
            if (count == messageList.size()) {
                listView.setFooterState(5);
            } else {
                listView.setFooterState(count);
            }
        }
    }

    // ///////////store data ////////////////////////////////////////////////////////////
    /**
     * 清空返回数据操作
     */
    protected void onClearResult(MsgCenterGroupUnreadBean response) {
        // A null bean or an empty code does nothing further; the handler has already dismissed the
        // progress dialog.
        if (response != null && !TextUtils.isEmpty(response.code)) {
            if (TextUtils.equals(response.code, "0000")) {
                AppLog.d("clear ZHONGYAO_GG data success");
                CommonUtils.showToast(this,
                        getResources().getString(
                                R.string.msg_center_clear_data_success));
                // Clears the adapter's list in place so the visible rows disappear before the
                // table is wiped.
                if (pageMessages != null) {
                    pageMessages.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                try {
                    clearDbData();
                } catch (Exception e) {
                    AppLog.e("clear ZHONGYAO_GG db data fail" + e);
                }
                showEmptyState();


            } else {
                if (!TextUtils.isEmpty(response.msg)) {
                    CommonUtils.showToast(this, response.msg);
                } else {
                    CommonUtils.showToast(this, "系统异常");
                }
                AppLog.e("clear ZHONGYAO_GG data fail");
            }
        }
    }

    /**
     * Used by the resume query on success. New rows are sorted, saved and then reloaded. When
     * content is empty, only the cached rows are reloaded, so the screen still shows local data.
     */
    protected void onQueryResult(MsgCenterTiXingBean response) {
        if (response.content != null && response.content.size() > 0) {

            List<MsgCenterListVO> result = sortMessages(response);

            // 放入数据库

            try {
                // Save failures are logged, and the reload below still shows whatever the table
                // holds.
                dao.insertMessages(result, "gonggao");

            } catch (Exception e) {
                AppLog.e("store ZHONGYAO_GG data to db fail");

            }

            try {

                loadLocalData();
            } catch (Exception e) {
                AppLog.e("query ZHONGYAO_GG data fail");
            }

        } else {
            try {

                loadLocalData();
            } catch (Exception e) {
                AppLog.e("query ZHONGYAO_GG db fail" + e);
            }
        }
    }

    protected void clearDbData() {
        try {
            // Removes every "gonggao" row, which leaves loadLocalData with nothing to show until
            // the next query.
            dao.clearTable("gonggao");
        } catch (Exception e) {

            AppLog.e("clear ZHONGYAO_GG db data fail" + e);
        }

    }

    /**
     * 查询返回数据操作
     */
    protected void onQueryResponse(MsgCenterTiXingBean response, int flag) {
        // flag 1 is a pull-to-refresh. On code "0000" with new content, it saves and reloads; with
        // empty content, it still reports success without reloading.
        if (1 == flag) {
            if (response != null && !TextUtils.isEmpty(response.code)) {
                if (TextUtils.equals(response.code, "0000")) {

                    if (response.content != null && response.content.size() > 0) {
                        List<MsgCenterListVO> result = sortMessages(response);

                        try {
                            // 放入数据库
                            dao.insertMessages(result, "gonggao");
                            loadLocalData();
                        } catch (Exception e) {
                            AppLog.e("refresh data add db fail" + e);

                        }

                    }
                    CommonUtils.showToast(this, "刷新成功");

                } else {
                    if (!TextUtils.isEmpty(response.msg)) {
                        CommonUtils.showToast(this, response.msg);
                    } else {
                        CommonUtils.showToast(this, "系统异常");
                    }

                }
            }
            // Runs for any refresh reply, even a null one, so the pull indicator always stops.
            listView.setHeaderTime(getString(R.string.ptr_last_update_time)
                    + new Date().toLocaleString());

            listView.finishRefresh();

        } else {
            // Resume-query branch: success is delegated to onQueryResult, a server error shows its
            // message, and a null bean or empty code shows a generic query failure.
            if (response != null && !TextUtils.isEmpty(response.code)) {
                if (TextUtils.equals(response.code, "0000")) {

                    AppLog.d("msg center query ZHONGYAO_GG data success");
                    onQueryResult(response);

                } else {
                    if (!TextUtils.isEmpty(response.msg)) {
                        CommonUtils.showToast(this, response.msg);
                    } else {
                        CommonUtils.showToast(this, "系统异常");
                    }
                    AppLog.e("msg center query ZHONGYAO_GG data fail");
                }
            } else {
                CommonUtils.showToast(this, "查询数据失败");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            // When the screen was opened from a notification, Back opens UINavi so the user lands
            // in the app rather than leaving it.
            if (fromNotification) {
                startActivity(new Intent(this, UINavi.class));
                finish();
                return;
            }
            finish();
            break;
        case R.id.main_head_right_text:
            showClearDialog();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_center_gong_gao);
        // Clears all pushed notifications on entry.
        JPushInterface.clearAllNotifications(this);

        ActivityHelper.addActivity(this);

        // The DAO must exist before onResume runs queryMessages, which follows onCreate.
        dao = new MsgCenterDao(this);
        initViews();
        readGroupUnread();
        deleteOldData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The DAO is closed here because the activity opened it in onCreate.
        if (dao != null) {
            dao.close();

        }
        // Drops pending results so that late replies do not update views of a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    // 按下键盘上返回按钮

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys return true without reaching super, so this screen consumes them.
        if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode) {
            if (KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
                // 4 is KEYCODE_BACK; it follows the same notification rule as the header Back
                // button.
                if (4 == keyCode) {
                    if (fromNotification) {
                        startActivity(new Intent(this, UINavi.class));
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                return true;

            }

        }

        return true;
    }

    @Override
    protected void onResume() {
        // Re-read on each resume from the intent that started the activity.
        fromNotification = getIntent().getBooleanExtra(
                "isNotification", false);
        // Runs the non-refresh query on every resume; a successful reply reloads the list and
        // resets paging to page one.
        queryMessages(false, 0);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Marks the group read again whenever the screen leaves view.
        readGroupUnread();
        super.onStop();
    }

}
