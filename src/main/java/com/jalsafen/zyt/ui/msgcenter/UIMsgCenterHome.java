package com.jalsafen.zyt.ui.msgcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgGroupData;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.MsgGroupAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心首页: one row for each message group (important notices, settlement reminders, limit
 * reminders), each with the time of its newest message and a dot while it has unread ones. A row
 * opens the group's screen; the counts are asked for again on every resume.
 */
public class UIMsgCenterHome extends Activity implements View.OnClickListener {

    /** The server's group names, in the order of the rows, and the screen each row opens. */
    static final String[] GROUPS = { "BROAD_CALL", "TTF_JS", "TTF_TE" };
    private static final Class<?>[] SCREENS = { UIMsgCenterZhongYao.class, UIMsgCenterJieSuan.class,
            UIMsgCenterTie.class };
    private static final int[] TITLES = { R.string.msg_center_zhongyaogonggao, R.string.msg_center_jiesuan,
            R.string.msg_center_tie };
    private static final int[] ICONS = { R.drawable.icon_zhongyaogomggao, R.drawable.icon_jiesuantixing,
            R.drawable.icon_tietixing };

    private final List<MsgGroupData> groups = new ArrayList<MsgGroupData>();
    private MsgGroupAdapter adapter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 290) {
                showUnread((MsgCenterGroupUnreadBean) msg.obj);
            } else if (msg.what == 32) {
                WSError err = (WSError) msg.obj;
                if (!CommonUtils.handleError(UIMsgCenterHome.this, err)) {
                    CommonUtils.showToast(UIMsgCenterHome.this, err.getMessage());
                }
            }
        }
    };

    private void buildRows() {
        groups.clear();
        for (int i = 0; i < GROUPS.length; i++) {
            MsgGroupData data = new MsgGroupData();
            data.iconDrawable = getResources().getDrawable(ICONS[i]);
            data.title = getString(TITLES[i]);
            data.time = "";
            groups.add(data);
        }
    }

    /** Puts each group's newest time on its row and the unread dot on rows whose count is above 0. */
    private void showUnread(MsgCenterGroupUnreadBean bean) {
        if (bean == null || !"0000".equals(bean.code)) {
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                CommonUtils.showToast(this, bean.msg);
            }
            return;
        }
        for (MsgCenterGroupUnreadBean.MsgGroupUnread item : bean.content) {
            for (int i = 0; i < GROUPS.length; i++) {
                if (GROUPS[i].equals(item.msgGroup)) {
                    MsgGroupData row = groups.get(i);
                    row.time = item.dateTime == null ? "" : item.dateTime;
                    int num = 0;
                    try {
                        num = Integer.parseInt(item.num);
                    } catch (NumberFormatException e) {
                        AppLog.error("msg center group num " + item.num);
                    }
                    row.iconReadDrawable = num > 0 ? getResources().getDrawable(R.drawable.icon_red_circle) : null;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void fetchUnread() {
        final String loginKey = AppContext.getLkValue();
        if (TextUtils.isEmpty(loginKey)) {
            CommonUtils.showToast(this, "校验数据失败");
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("user_no", AppContext.getCompanyName());
        params.put("app", "TTF");
        params.put("loginKey", loginKey);
        AppContext.ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = HttpUtil.post(params, loginKey,
                            "https://v.msgcenter.example/customerapp/mc/groupUnread");
                    MessageSender.sendMessage(handler, 290, JsonResponseParser.parseGroupUnread(res));
                } catch (WSError e) {
                    AppLog.error("msg center group unread exception" + e);
                    MessageSender.sendMessage(handler, 32, e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_home);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        buildRows();
        adapter = new MsgGroupAdapter(this, groups);
        ListView list = (ListView) findViewById(R.id.lv_msg_group);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(UIMsgCenterHome.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchUnread();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
