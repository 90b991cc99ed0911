/*
 * Lists the devices bound to the current customer. initViews attaches an adapter over the shared
 * devices list and calls loadDevices. loadDevices checks connectivity and the loading flag, shows
 * a progress dialog, and posts the customer number with the session token from a background
 * thread. The parsed result, or an error, comes back through handler as what 816 or 32. The
 * handler clears loading, dismisses the progress dialog, and then either refills the list or
 * reports the error.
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
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.OwnDevResult;
import com.jalsafen.utils.client.bean.OwnDeviceVO;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.OwnDeviceAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UIBindList extends Activity implements View.OnClickListener {

    private ListView listView;
    /**
     * The adapter holds this same list, so the handler changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    private ArrayList<OwnDeviceVO> devices = new ArrayList<OwnDeviceVO>();
    private OwnDeviceAdapter adapter;
    /**
     * Blocks overlapping requests: it is set on the main thread before the worker starts and
     * cleared when any reply arrives.
     */
    private boolean loading = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loading = false;
            CommonUtils.dismissProgress();
            switch (msg.what) {
                // 设备列表加载完成
                case 816: {
                    OwnDevResult result = (OwnDevResult) msg.obj;
                    // An empty result leaves the previously shown devices on screen.
                    if (!result.devList.isEmpty()) {
                        devices.clear();
                        devices.addAll(result.devList);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

                // 请求出错
                case 32: {
                    WSError err = (WSError) msg.obj;
                    // Code 817 gets an error dialog; other codes go to CommonUtils.handleError,
                    // with a toast of the message when that returns false.
                    if (err.getErrCode() == 817) {
                        MessageSender.showErrorDialog(UIBindList.this, err);
                    } else {
                        //处理其他异常code
                        if (!CommonUtils.handleError(UIBindList.this, err)) {
                            CommonUtils.showToast(UIBindList.this, err.getMessage());
                        }
                    }
                }
                break;
            }
        }
    };

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.od_own_dev_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        listView = ((ListView) this.findViewById(R.id.lv_bind_list));
        adapter = new OwnDeviceAdapter(UIBindList.this, devices);
        listView.setAdapter(adapter);

        loadDevices();
    }

    private void loadDevices() {
        // When offline, this returns before loading is set and before a progress dialog is shown.
        if (!CommonUtils.isNetworkConnected(UIBindList.this)) {
            CommonUtils.showToast(
                    UIBindList.this,
                    getString(R.string.no_net_conn)
                            + "23");
            return;
        }
        if (loading) {
            return;
        }
        CommonUtils.showProgress(UIBindList.this);
        loading = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    String data = HttpUtil.post(params, AppContext.getToken(),
                            "https://app.paygate.example/customerapp/pos/getshopactposinfo");
                    OwnDevResult result = JsonResponseParser
                            .parseOwnDevices(data);
                    AppLog.info("result======" + result);
                    MessageSender.send(handler, 816, result);
                } catch (WSError e) {
                    MessageSender.send(handler, 32, e);
                } catch (Exception e) {
                    AppLog.error("final err,", e);
                    // Unexpected failures are wrapped as WSError(35), so case 32 always receives a
                    // WSError.
                    MessageSender.send(handler, 32, new WSError(35));
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_list);

        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
