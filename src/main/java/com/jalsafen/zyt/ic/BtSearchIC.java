/*
 * Lets the user find a Bluetooth card reader and connect to it, or reconnects at once to a reader
 * already bound for the IC model. onCreate picks the path: with a bound device it calls
 * connectDevice straight away, otherwise it shows a list that startSearch fills. SDK callbacks run
 * on worker threads and post message codes to messageHandler, which changes the views on the UI
 * thread. A successful open (code 300) leads to finishOrReconnect, which either finishes or reads
 * the serial number and decides where to go next. The searching and connecting flags are shared
 * between the UI and worker threads so that start/stop and list taps do not overlap.
 */
package com.jalsafen.zyt.ic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itron.android.lib.Logger;
import com.dornenex.device.OpenDeviceInput;
import com.dornenex.device.callback.CompleteCallback;
import com.dornenex.device.callback.DataResultCallback;
import com.dornenex.device.callback.TextCallback;
import com.dornenex.device.callback.WaitingPinCallback;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;

/**
 * 搜索蓝牙并连接
 */
public class BtSearchIC extends Activity implements OnClickListener, OnItemClickListener {

    /**
     * Created only in the search branch of onCreate, so it stays null when a bound device exists;
     * item clicks are registered only in that same branch.
     */
    private QposSearchAdapter adapter;

    /**
     * Set by startSearch and cleared by stopSearch, search failure (-100) or search end (200);
     * onClick reads it to decide whether the button starts or stops a search.
     */
    private boolean searching = false;// 搜索状态标识
    /**
     * Set before the device is opened and cleared on every outcome; while true, list taps are
     * ignored, and the back key also closes the device.
     */
    private boolean connecting = false;// 连接状态标识

    private TextView statusText;// 蓝牙搜索状态

    private ListView listView;// 显示搜索到的蓝牙设备

    private ImageView waitingImage;// 动画

    private Button startButton;// 开始

    private ProgressBar progressBar;

    /**
     * Read from the "REQUEST_CODE" extra with default 0; finishOrReconnect and fetchSerialNumber
     * use it to choose how the screen ends.
     */
    private int requestCode;// 请求码

    /**
     * Holds the last kept search result, or null if no result passed the address filter; case 200
     * relies on that null to report that nothing was found.
     */
    private DeviceProfile connectingDevice;// 搜索到的设备

    /**
     * The bound device found in onCreate, or the tapped list item; this is what gets saved once
     * the open succeeds.
     */
    private DeviceProfile selectedDevice;// 选中设备

    /**
     * Created during construction on the main thread, so handleMessage runs there. Negative codes
     * are failures that carry text in msg.obj, and positive codes are progress steps.
     */
    private android.os.Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            // 获取SN失败

            case -400:

                CommonUtils.dismissProgressDialog();
                // A message sent without text shows an empty error rather than failing on the
                // cast.
                showError((String) (msg.obj == null ? "" : msg.obj));
                break;

            // 打开或停止设备失败

            case -300:

                CommonUtils.dismissProgressDialog();
                showError((String) (msg.obj == null ? "" : msg.obj));
                break;

            // 搜索设备失败

            case -100:

                // Resets the search controls as well as showing the error, because the failure
                // comes from the search thread.
                CommonUtils.dismissProgressDialog();
                searching = false;
                startButton.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                showError((String) (msg.obj == null ? "" : msg.obj));
                break;

            // 搜索到设备,更新数据

            case 100:

                adapter.addItem((DeviceProfile) msg.obj);
                break;

            // 搜索结束

            case 200:

                CommonUtils.dismissProgressDialog();
                searching = false;
                startButton.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                // Because connectingDevice is only set for kept results, a search that saw only
                // other addresses also ends here.
                if (connectingDevice == null) // 没有发现任何蓝牙设备

                    showError("未发现设备，请检查是否打开POS或POS电量是否充足");
                break;

            // 设备已打开

            case 300:

                // The open succeeded; finishOrReconnect decides between returning now and reading
                // the serial number.
                finishOrReconnect();
                break;

            // 连接成功,finish

            case 400:

                CommonUtils.dismissProgressDialog();
                CommonUtils.showToast(BtSearchIC.this, getString(R.string.search_conn_succ));
                // Records IC as the current model before closing, so later screens use this reader
                // type.
                AppContext.setDeviceModel(BtSearchIC.this, DeviceModel.IC);
                BtSearchIC.this.finish();
                break;

            default:
                break;
            }
        }
    };

    // 开启搜索线程

    private void startSearch() {

        // The UI flips before the thread starts, so the button shows "stop" immediately.
        startButton.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        searching = true;
        new Thread() {

            @Override
            public void run() {

                try {

                    // Results arrive one at a time through onResult, and onComplete marks the end.
                    // Both are reposted to the handler because views may only be touched on the UI
                    // thread.
                    AppContext.lefuApi.searchDevice(new DataResultCallback() {

                        /**
                         * 搜索结束后返回
                         */
                        @Override
                        public void onComplete() {

                            MessageSender.send(messageHandler, 200);

                        }

                        @Override
                        public void onResult(OpenDeviceInput device) {

                            if (device != null && device.getAddress() != null) {

                                AppLog.debug(device.getAddress());

                                // Only addresses starting with "AC" are listed. For example, an
                                // address "AC:01:…" is added, while any other address is only
                                // logged.
                                if (device.getAddress().startsWith("AC")) {

                                    // A new profile for each result keeps items already in the
                                    // list from being overwritten.
                                    connectingDevice = new DeviceProfile(DeviceModel.IC, ConnectionType.BLUETOOTH);
                                    connectingDevice.name = device.getName();
                                    connectingDevice.address = device.getAddress();
                                    MessageSender.send(messageHandler, 100, connectingDevice);
                                }
                            }
                        }

                    }, false, true, 6000L);

                }
                catch (Exception e1) {

                    AppLog.error("searchDevice,error:", e1);
                    // A synchronous failure is sent as -100, which also resets the search button
                    // and progress bar.
                    MessageSender.send(messageHandler, -100, getString(R.string.error_call_dev, "请尝试重新启动POS:E00"));
                }
            }

        }.start();
    }

    // 打开设备

    private void openDevice(final OpenDeviceInput device) {

        AppLog.debug("open device..." + device.getAddress());

        // onWaitingPin is taken as the sign that the open succeeded and posts 300. onError clears
        // connecting and posts -300 with the SDK code and text.
        AppContext.lefuApi.openDevice(device, new WaitingPinCallback() {

            @Override
            public void onWaitingPin() {

                AppLog.debug("open device success");
                MessageSender.send(messageHandler, 300);
            }

            @Override
            public void onError(int errCode, String errDesc) {

                connecting = false;
                AppLog.debug("open device failed");
                MessageSender.send(messageHandler, -300, getString(R.string.bt_conn_fail) + errCode + " ： " + errDesc);

            }
        });
    }

    // 连接指定地址的蓝牙设备

    private void connectDevice(final DeviceProfile deviceProfile) {

        // The SDK takes its own input type, so name and address are copied out of the profile.
        final OpenDeviceInput input = new OpenDeviceInput();

        input.setName(deviceProfile.name);
        input.setAddress(deviceProfile.address);

        new Thread() {

            @Override
            public void run() {

                try {

                    // Set before openDevice so that both the onError callback and the catch below
                    // can clear it.
                    connecting = true;
                    openDevice(input);
                }
                catch (Exception e2) {

                    connecting = false;

                    AppLog.error("openDev ,err:", e2);
                    MessageSender.send(messageHandler, -300, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();

    }

    /**
     * Hides the list, button, progress bar and animation, leaving only the orange message. After
     * any error, this screen offers no way to search again; the user can only go back.
     */
    private void showError(String msg) {

        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.orange));
        statusText.setText(msg);
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        waitingImage.setVisibility(View.GONE);
    }

    // 停止搜索

    private void stopSearch() {

        // Does nothing when no search is running, so onItemClick and onKeyDown can call it
        // unconditionally.
        if (searching) {

            AppLog.debug("停止搜索..");
            startButton.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            // The SDK stop runs on a worker thread. The flag is cleared without waiting for it, so
            // the UI is idle at once.
            new Thread() {

                @Override
                public void run() {

                    try {

                        AppContext.lefuApi.stopSearch();
                    }
                    catch (Exception e1) {

                        AppLog.error("stopDev ,err:", e1);
                        MessageSender.send(messageHandler, -300, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();

            searching = false;

            AppLog.debug("停止搜索888");
        }
    }

    private void finishOrReconnect() {

        // Offsets 0 to 5 cover request codes 200 to 205; for example, 203 becomes case 3. These
        // save the device, return RESULT_OK and finish without reading the serial number. Any
        // other code, including the default 0, goes to the serial read.
        switch (requestCode - 200) {
        // 仅重连设备,直接返回

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            AppContext.saveDevice(false, selectedDevice, this);
            setResult(RESULT_OK);
            AppLog.debug("InitializationLandi---->JUST_RECONN_DEV..success");
            connecting = false;
            AppContext.setDeviceModel(this, DeviceModel.IC);

            BtSearchIC.this.finish();
            break;

        // 获取SN

        default:
            // The read runs off the UI thread. Only exceptions thrown synchronously by the call
            // reach the catch; SDK failures come through onError instead.
            new Thread() {

                @Override
                public void run() {

                    try {

                        fetchSerialNumber();
                    }
                    catch (Exception e2) {

                        connecting = false;
                        MessageSender.send(messageHandler, -400, getString(R.string.error_call_dev, ":E04"));
                    }
                }

            }.start();
        }
    }

    /**
     * 获取SN
     */
    private void fetchSerialNumber() {

        // The serial number arrives in onText, and failures arrive in onError as -400 with the SDK
        // code and text.
        AppContext.lefuApi.readDeviceInfo(1, new TextCallback() {

            @Override
            public void onError(int errCode, String errDesc) {

                AppLog.debug("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                MessageSender.send(messageHandler, -400, getString(R.string.error_call_dev, ":E05#") + errCode + " : "
                        + errDesc);

                connecting = false;
            }

            @Override
            public void onText(String text) {

                AppLog.debug("get the sn succ:" + text);
                boolean judge = false;
                // For 904830 or 90483, the serial number is saved and returned to the caller in
                // the "sn" extra with result code 904831, and the check below is skipped.
                if (requestCode == 904830 || requestCode == 90483) {

                    AppContext.saveSerialNumber(BtSearchIC.this, text);
                    AppContext.saveDevice(false, selectedDevice, BtSearchIC.this);
                    Intent intent = BtSearchIC.this.getIntent();
                    intent.putExtra("sn", text);
                    BtSearchIC.this.setResult(904831, intent);
                    AppLog.debug("InitializationLandi---->BtSearch..");
                    connecting = false;

                    BtSearchIC.this.finish();

                }
                else {

                    // SN 与已保存的不一致或未登录时需要重新初始化
                    if ("".equals(AppContext.getSerialNumber()) || !AppContext.getSerialNumber().equals(text)
                            || !AppContext.isLoggedInFlag())

                        judge = true;
                    // The check above compares against the previously saved serial number, so it
                    // must run before this save overwrites it.
                    AppContext.saveSerialNumber(BtSearchIC.this, text);
                    AppContext.saveDevice(false, selectedDevice, BtSearchIC.this);
                    // When reinitialization is needed, InitializationIC is started directly and
                    // this screen closes. Otherwise code 400 shows the success toast and finishes.
                    if (judge) {

                        connecting = false;

                        CommonUtils.dismissProgressDialog();
                        BtSearchIC.this.startActivity(new Intent(BtSearchIC.this, InitializationIC.class));
                        BtSearchIC.this.finish();
                    }
                    else {

                        MessageSender.send(messageHandler, 400);
                        connecting = false;
                    }
                }
            }

        }, 6000);

    }

    /**
     * 关闭蓝牙设备
     */
    private void closeBluetooth() {

        // Closing runs on its own thread; its completion is only logged, and the screen does not
        // wait for it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                AppContext.lefuApi.closeDevice(new CompleteCallback() {

                    @Override
                    public void onComplete() {

                        AppLog.debug("close the M35 bluetooth --");
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.choose_blue_start:
            // A single button toggles between starting and stopping, driven by the searching flag.
            if (!searching)
                startSearch();
            else
                stopSearch();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title must be removed before setContentView adds content, otherwise the window
        // feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Logger.getInstance(BtSearchIC.class).setDebug(true);

        setContentView(R.layout.search_bt_conn);
        // The reader's SDK instance is made when its model is switched to; the home page opens this
        // screen right after storing the model, before any switch.
        if (AppContext.lefuApi == null) {
        	AppContext.switchDevice(this, DeviceModel.IC);
        }

        TextView centerTitle = (TextView) findViewById(R.id.title_serach_bt);
        statusText = (TextView) findViewById(R.id.to_link_bt);
        listView = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startButton = (Button) findViewById(R.id.choose_blue_start);
        waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

        // 获取请求码

        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        // A non-null bound device skips the list and connects at once.
        selectedDevice = AppContext.getBoundDevice(this, DeviceModel.IC, ConnectionType.BLUETOOTH);

        if (selectedDevice != null) {

            centerTitle.setText(R.string.search_conn_ing);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(selectedDevice.address);
            // The waiting animation replaces the progress dialog on this automatic path;
            // onWindowFocusChanged starts it.
            waitingImage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);

            connectDevice(selectedDevice);
        }
        else {

            centerTitle.setText(R.string.search_and_conn);
            waitingImage.setVisibility(View.GONE);// 等待连接动画影藏
            listView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the bar's layout space until a search makes it visible.
            progressBar.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
            adapter = new QposSearchAdapter(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            startButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {

        messageHandler = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (!connecting) {

            // The search is stopped before connecting so the scan does not keep running during the
            // open.
            selectedDevice = adapter.getItemAt(position);
            CommonUtils.showProgressDialog(this);
            stopSearch();// 停止搜索
            connectDevice(selectedDevice);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isConsume;

        if (KeyEvent.KEYCODE_BACK == keyCode) {

            stopSearch();
            isConsume = true;

            // Only a connect in progress needs the device closed; a plain search is stopped by
            // stopSearch above.
            if (connecting)
                closeBluetooth();

            // Only 904830 gets result 904831 on back, with no intent and so no serial number;
            // other codes return the default result.
            if (requestCode == 904830) {

                AppLog.debug("InitializationLandi---->BtSearch,BACK");
                setResult(904831, null);
            }

            BtSearchIC.this.finish();
        }
        else
            isConsume = super.onKeyDown(keyCode, event);

        return isConsume;
    }

    @Override
    protected void onPause() {

        // Dismisses any progress dialog so it does not outlive the screen when it leaves the
        // foreground.
        CommonUtils.dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The image background must be an AnimationDrawable. It runs only while the window has
        // focus, so it starts once the screen is actually shown and stops when the screen is
        // covered.
        AnimationDrawable animed = (AnimationDrawable) waitingImage.getBackground();
        if (hasFocus)
            animed.start();
        else
            animed.stop();

        super.onWindowFocusChanged(hasFocus);
    }
}
