/*
 * Lets the user pick fee categories from the list passed in the serializable extra "feeRsult" and
 * submit a fee-rate change. onClick requires at least one checked row before calling submitChange.
 * submitChange works on a background thread: it joins the checked rows' mcc and name values with
 * "|", adds the fee mode and values taken from AppContext, and posts them. The parsed reply goes
 * to handler as what 8193, or 8194 on an unexpected error. For those two the handler dismisses the
 * progress dialog, shows a toast chosen by the reply code and closes the screen. The requesting
 * flag keeps a second submission from posting while one is in flight.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.ChangeTransFeeResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.TransFeeAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UIChangeTransFree extends Activity implements View.OnClickListener {
    private ListView listView;
    private ChangeTransFeeResult feeResult;
    private TransFeeAdapter adapter;
    /**
     * Set on the worker thread before posting and cleared by the handler when a reply arrives.
     */
    private boolean requesting = false;
    /**
     * Holds the result of the last scan for a checked row in onClick.
     */
    private boolean confirmed = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including what values the switch ignores.
            CommonUtils.dismissProgress();
            requesting = false;
            switch (msg.what) {
                // 提交完成
                case 8193:
                    String data = (String) msg.obj;
                    // "00" means accepted and "E0" means the login has expired; any other reply is
                    // shown as it is.
                    if ("00".equals(data)) {
                        CommonUtils.showToast(UIChangeTransFree.this, "申请成功，收到审核通过短信10分钟之后再交易!");
                    } else if ("E0".equals(data)) {
                        CommonUtils.showToast(UIChangeTransFree.this, "登录过期，请重新登录");
                    } else {
                        CommonUtils.showToast(UIChangeTransFree.this, data);
                    }
                    finish();
                    break;
                // 提交失败
                case 8194:
                    CommonUtils.showToast(UIChangeTransFree.this, "获取数据失败");
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.change_transfree_btn).setOnClickListener(this);

        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.chg_tre_titile);
        ((TextView) findViewById(R.id.change_transfree_aler)).setText(R.string.chg_tre_textview1);

        // The row order in feeResult.resultList must match the indices of adapter.checkedStates,
        // because submitChange reads rows by those indices.
        feeResult = (ChangeTransFeeResult) getIntent().getSerializableExtra(
                "feeRsult");
        listView = (ListView) findViewById(R.id.change_transfree_listview);
        adapter = new TransFeeAdapter(this, feeResult.resultList,
                R.layout.change_transfree_list_item, feeResult.feeModle);
        listView.setAdapter(adapter);
    }

    public void submitChange() {
        new Thread() {
            @Override
            public void run() {
                // This check and the progress dialog both run on the worker thread.
                if (!CommonUtils.isNetworkConnected(UIChangeTransFree.this)) {
                    CommonUtils.showToast(UIChangeTransFree.this, getString(R.string.network_not_connected));
                } else {
                    CommonUtils.showProgress(UIChangeTransFree.this);
                    if (!requesting) {
                        requesting = true;
                        try {
                            StringBuffer b1 = new StringBuffer();
                            StringBuffer b2 = new StringBuffer();
                            // The request is built and posted only when there are check states.
                            if (adapter.checkedStates != null
                                    && adapter.checkedStates.size() > 0) {
                                // Joins checked rows in list order. With mcc values A, B, C:
                                // states [true, false, true] give "A|C", and states [true, true,
                                // false] give "A|B|", whose trailing separator is removed below.
                                for (int i = 0; i < adapter.checkedStates.size(); i++) {
                                    if (adapter.checkedStates.get(i)) {
                                        if (i < adapter.checkedStates.size()) {
                                            b1.append(feeResult.resultList.get(i).mcc);
                                            if (i < adapter.checkedStates.size() - 1) {
                                                b1.append("|");
                                            }
                                            b2.append(feeResult.resultList.get(i).name);
                                            if (i < adapter.checkedStates.size() - 1) {
                                                b2.append("|");
                                            }
                                        }
                                    }
                                }
                                String mcc = "";
                                String names = "";
                                try {
                                    // A separator is added after every checked row except the last
                                    // index, so a trailing "|" is left whenever the last row is
                                    // unchecked; this removes it.
                                    if (b1.toString().endsWith("|")) {
                                        mcc = b1.toString().substring(0,
                                                b1.length() - 1);
                                    } else {
                                        mcc = b1.toString();
                                    }
                                    if (b2.toString().endsWith("|")) {
                                        names = b2.toString().substring(0,
                                                b2.length() - 1);
                                    } else {
                                        names = b2.toString();
                                    }
                                } catch (Exception e) {
                                    // On failure only names is reset; mcc keeps whatever it
                                    // already holds.
                                    names = "";
                                }
                                // A feeModle of true is sent as "SINGLE" and false as "MANY".
                                String fristRadio = feeResult.feeModle ? "SINGLE" : "MANY";
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("oc", AppContext.getOcValue());
                                params.put("lk", AppContext.getLkValue());
                                params.put("fr", fristRadio);
                                params.put("pm", AppContext.getPmValue());
                                params.put("mc", mcc);
                                params.put("fn", names);
                                params.put("rc", "ANDROID");
                                // Posted with an empty token; the reply is reduced to a code or
                                // message by parseHandlerResult.
                                String data = HttpUtil.post(params, "", "https://app.paygate.example/mes/cflv/crc");
                                String rsp = JsonResponseParser
                                        .parseHandlerResult(data);
                                MessageSender.send(handler,
                                        8193, rsp);
                            }
                        } catch (WSError e) {
                            MessageSender.send(handler, 32, e);
                        } catch (Exception e) {
                            MessageSender.sendEmpty(handler, 8194);
                        }
                    }
                }
            }

        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_change_transfree);

        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_transfree_btn:
                // Scans until the first checked row, so confirmed ends true if any row is checked;
                // with no rows it keeps its earlier value.
                int count = adapter.checkedStates.size();
                for (int i = 0; i < count; i++) {
                    confirmed = adapter.checkedStates.get(i);
                    if (confirmed) {
                        break;
                    }
                }
                if (confirmed) {
                    submitChange();
                } else {
                    CommonUtils.showToast(UIChangeTransFree.this, "请先选择调整内容");
                }
                break;

            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
