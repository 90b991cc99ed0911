/*
 * Activity that makes sure a Bluetooth card reader is connected, then asks a backend to initialize
 * the terminal. onCreate either goes straight to checkConnection or first opens BtSearchBTbbpos
 * and resumes in onActivityResult. checkConnection starts requestInitialization on a worker
 * thread, which reports back through the handler. On the main thread, the handler stores the
 * returned shop number, terminal code and device model in AppContext on success and swaps in a
 * result screen through showResult. The initializing flag gates the request: once the user backs
 * out or a result is shown, checkConnection no longer sends one.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.BBPOSInitializationResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接蓝牙设备后向后台请求进行初始化
 */
public class InitializationBBPOS_BT extends Activity {

    private Button backButton;
    private TextView statusLabel;
    /**
     * Starts true; the back key, the back button and every result set it false, and only
     * checkConnection reads it.
     */
    private boolean initializing = true;

    /**
     * Built with the default constructor on the thread that creates the activity, so messages sent
     * from the worker thread are handled on the main thread, where views may be touched. Codes
     * used: 100 parsed response, 32 WSError, -100 request failure, -200 local failure carrying a
     * text.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent only by checkConnection when the reader is not connected; the message
                // object is the text placed into init_failed, and finishDelayed closes the screen
                // a second later.
                case -200: // 初始化失败
                    AppContext.setInitialized(InitializationBBPOS_BT.this, false);
                    String err = (String) msg.obj;
                    initializing = false;
                    showResult(false, getString(R.string.init_failed, err));
                    break;

                case 100: // 请求成功
                    BBPOSInitializationResult initBean = (BBPOSInitializationResult) msg.obj;
                    AppLog.debug("OPERATE_SUCCESS---" + initBean.resultCode);
                    // 检测返回的初始化状态码从而判断初始化是否成功
                    if ("00".equals(initBean.resultCode)) {
                        // The string "00" is the only result code accepted as success; the shop
                        // number, terminal code and the fixed model M188 are stored before the
                        // success screen appears.
                        AppContext.setShopNo(InitializationBBPOS_BT.this, initBean.shopNo);
                        AppContext.saveTerminalCode(InitializationBBPOS_BT.this, initBean.posCati);
                        AppContext.setInitialized(InitializationBBPOS_BT.this, true);
                        AppContext.firstRunFlag = true;
                        AppContext.setDeviceModel(InitializationBBPOS_BT.this, DeviceModel.M188);
                        initializing = false;
                        showResult(true, getString(R.string.init_success));
                    } else {
                        // Any other code, including null, counts as failure and shows resultMsg.
                        String error = initBean.resultMsg;
                        AppContext.setInitialized(InitializationBBPOS_BT.this, false);
                        initializing = false;
                        showResult(false, getString(R.string.init_failed, error));
                    }
                    break;

                // Reached when the worker throws something other than WSError, or when
                // checkConnection finds no serial number; its text object is ignored and the
                // screen closes at once with a toast.
                case -100: { // 请求失败
                    CommonUtils.showToast(InitializationBBPOS_BT.this, "请求失败");
                    finish();
                    break;
                }

                // Code 1360 with the message "123" opens UILogin, and code 1360 with any other
                // message goes to MessageSender.showError. Other codes go to
                // CommonUtils.handleError, with a toast of the message when that returns false.
                // Every branch, including a null error, then finishes the activity.
                case 32://服务器返回业务异常
                    WSError appErr = (WSError) msg.obj;
                    if (appErr != null) {
                        if (appErr.getErrCode() == 1360) {
                            if ("123".equals(appErr.getMessage())) {
                                Intent intent = new Intent(InitializationBBPOS_BT.this, UILogin.class);
                                InitializationBBPOS_BT.this.startActivity(intent);
                            } else {
                                MessageSender.showError(InitializationBBPOS_BT.this, appErr);
                            }
                        } else {
                            if (!CommonUtils.handleError(InitializationBBPOS_BT.this, appErr)) {
                                CommonUtils.showToast(InitializationBBPOS_BT.this, appErr.getMessage());
                            }
                        }
                    } else {
                        CommonUtils.showToast(InitializationBBPOS_BT.this, "后台服务异常");
                    }
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The back button on this first layout clears initializing, so a later checkConnection call
     * sends no request.
     */
    private void initViews() {
        ImageView title = (ImageView) findViewById(R.id.title);
        title.setImageResource(R.drawable.m188_face);
        statusLabel = (TextView) findViewById(R.id.initialing_label);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializing = false;
                finish();
            }
        });
    }

    /**
     * setContentView discards the old views, so the fields are looked up again in the new layout;
     * the new back button only finishes.
     */
    private void showResult(boolean success, String tips) {
        initializing = false;
        setContentView(R.layout.initialization_result_layout);
        ImageView title = (ImageView) findViewById(R.id.title);
        title.setImageResource(R.drawable.m188_face);
        backButton = (Button) findViewById(R.id.back);
        statusLabel = (TextView) findViewById(R.id.initialing_label);
        statusLabel.setText(tips);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Connected with a serial number starts the request; connected without one reports -100; not
     * connected reports -200. Connected with initializing already false does nothing. Example: a
     * null serial passes onCreate's check because "".equals(null) is false, but TextUtils.isEmpty
     * treats it as empty here, so the flow ends in -100.
     */
    private void checkConnection() {
        if (AppContext.btBbposConnectState) {
            if (initializing) {
                if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
                    requestInitialization();
                } else {
                    MessageSender.sendMessage(handler, -100, getString(R.string.connect_device_tips));
                    finishDelayed();
                }
            }
        } else {
            MessageSender.sendMessage(handler, -200, getString(R.string.connect_device_tips));
            finishDelayed();
        }
    }

    /**
     * Queues finish on the same handler after 1000 ms.
     */
    private void finishDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Runs on a new thread because HttpUtil.request returns only once the reply has arrived.
     * WSError is routed to case 32 and any other exception to -100, so each attempt ends in a
     * handler message.
     */
    private void requestInitialization() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // 将初始化的参数传入map中
                    Map<String, String> params = new HashMap<String, String>();
                    // All five values are read from AppContext at request time; the keys are sent
                    // as written.
                    params.put("s", AppContext.getSerialNumber());
                    params.put("c", AppContext.getCompanyName());
                    params.put("oc", AppContext.getOcValue());
                    params.put("pm", AppContext.getTfjDeviceUid());
                    params.put("lk", AppContext.getLkValue());
                    // 向后台发送请求进行初始化
                    String responseText = HttpUtil.request(params, "", "https://v.pay.example/mes/bb/si");
                    // If parsing throws, the generic catch below reports -100.
                    BBPOSInitializationResult result = JsonResponseParser.parseBbposInit(responseText);
                    MessageSender.sendMessage(handler, 100, result);
                } catch (WSError e) {
                    MessageSender.sendMessage(handler, 32, e);
                } catch (Exception e) {
                    MessageSender.sendMessage(handler, -100);
                }
            }
        }.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search screen's reply with request code 83474 and result code 904352 is
        // handled; any other result leaves the initializing layout showing.
        if (requestCode == 83474 && resultCode == 904352) {
            AppLog.debug("data:" + data);
            // Without result data, or without a live connection, the failure screen is shown and
            // no request is made; otherwise checkConnection decides, with initializing still true
            // unless the user backed out.
            if (data == null) {
                initializing = false;
                showResult(false, getString(R.string.conn_bt_divice_tips));
            } else {
                if (!AppContext.btBbposConnectState) {//如果设备未连接
                    showResult(false, getString(R.string.conn_bt_divice_tips));
                } else {
                    AppLog.debug("onActivityResult...from BtSearchDralero, sn:" + data.getStringExtra("sn"));
                    checkConnection();
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
        setContentView(R.layout.initialization_layout);
        initViews();
        //如果设备未连接，则重新搜索设备，点击连接
        if (!AppContext.btBbposConnectState || "".equals(AppContext.getSerialNumber())) {
            AppLog.debug("! AppContext.btBbposConnectState ||.equals(AppContext.getSn()");
            Intent intent = new Intent(InitializationBBPOS_BT.this, BtSearchBTbbpos.class);
            // The request code is also passed as an extra; onActivityResult checks the same value.
            intent.putExtra("REQUEST_CODE", 83474);
            startActivityForResult(intent, 83474);
        } else {
            checkConnection();
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears initializing before the default back handling, so no later request is started.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            initializing = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Thread.sleep is static, so this pauses the calling main thread for 1000 ms before
        // onPause continues.
        try {
            Thread thread = new Thread();
            thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
