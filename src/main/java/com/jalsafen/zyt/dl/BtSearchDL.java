/*
 * Finds and connects a Bluetooth card reader of the DL model, then decides whether it needs
 * initialization. On start it either opens a saved DL Bluetooth device at once or shows a list
 * that the search fills with devices whose b() value starts with P27 or L0. Tapping an entry stops
 * the search and opens that device. Each SDK callback reports back only by posting a numbered
 * message to the handler, which changes the views, so steps run as search (100, 200), open (300),
 * serial-number check, then finish (400) or InitializationDL. The REQUEST_CODE extra picks how the
 * screen ends.
 */
package com.jalsafen.zyt.dl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.d;
import com.zaldalia.p27.lib.swiper.f;
import com.zaldalia.p27.lib.swiper.m;
import com.zaldalia.p27.lib.swiper.s;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.AppLog;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * 蓝牙搜索
 */
public class BtSearchDL extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
        /**
         * Static, so it outlives a single instance; set by createProgressDialog and cleared by
         * dismissProgressDialog.
         */
        private static volatile ProgressDialog progressDialog;
        private ListView deviceList;
        private ProgressBar progressBar;
        private Button searchButton;
        private ImageView waitingImage;
        private TextView statusText;
        /**
         * True from startSearch until message 200, -100 or stopSearch; onClick uses it to make the
         * one button start or stop.
         */
        private boolean searching = false;
        /**
         * Created only when no saved device exists. Message 100 comes only from startSearch, which
         * is reachable only through the button wired in that same branch, so the adapter is set
         * whenever 100 arrives.
         */
        private QposSearchAdapter adapter;
        /**
         * Overwritten for each matching device; the list, not this field, keeps all of them.
         */
        private DeviceProfile selectedDevice; // 搜索到的设备
        /**
         * Read from the REQUEST_CODE extra, 0 if absent; selects the ending in onDeviceOpened,
         * fetchSerialNumber and onKeyDown.
         */
        private int requestCode;
        /**
         * Read from REQUEST_CODE_TEMP. A value of 1000 starts InitializationDL for a result and
         * keeps this screen open instead of finishing it.
         */
        private int requestCodeTemp;
        /**
         * The saved device or the tapped list entry; this is what saveDevice stores after a
         * successful open.
         */
        private DeviceProfile connectInfo; // 设备信息
        /**
         * Set before opening and cleared on each failure and completion path. While true, list
         * taps are ignored and the back key calls closeBluetooth.
         */
        private boolean connecting = false; // 判断是否需要关闭设备
        private Handler handler = new Handler() {
                // 需要释放handler防止内存泄露
                @Override
                public void handleMessage(Message msg) {
                        // Positive codes are progress steps; negative codes are failures of search
                        // start (-100), open or stop (-300), and serial-number reading (-400).
                        switch (msg.what) {
                        case 100: // 添加设备
                                // The device found is carried in the message itself.
                                adapter.addItem((DeviceProfile) msg.obj);
                                break;
                        // The search ended. The button offers a new search and the spinner hides,
                        // while the list keeps what was found.
                        case 200: // 搜索完成
                                searching = false;
                                searchButton.setText(R.string.search_bt_again);
                                progressBar.setVisibility(View.GONE);
                                break;
                        case 300: // 打开设备
                                onDeviceOpened();
                                break;
                        // The reader was already set up for this user, so the screen marks it
                        // connected and closes.
                        case 400: // 初始化完成
                                dismissProgressDialog();
                                CommonUtils.showToast(BtSearchDL.this,
                                        getString(R.string.search_conn_succ));
                                AppContext.markConnected(BtSearchDL.this,
                                        DeviceModel.DL);// 设置连接状态
                                finish();
                                break;
                        // Search failed to start: the search UI is reset as for 200, then the
                        // error is shown.
                        case -100:
                                searching = false;
                                searchButton.setText(R.string.search_bt_again);
                                progressBar.setVisibility(View.GONE);
                                // A message without text shows as an empty error.
                                String retMessageError = (msg.obj == null) ? ""
                                        : ((String) msg.obj);
                                showError(retMessageError);
                                break;
                        // Unlike -400, this case leaves the progress dialog alone.
                        case -300:
                                retMessageError = (msg.obj == null) ? ""
                                        : ((String) msg.obj);
                                showError(retMessageError);
                                break;
                        // Dismisses the dialog before showing the error text.
                        case -400:
                                dismissProgressDialog();
                                retMessageError = (msg.obj == null) ? ""
                                        : ((String) msg.obj);
                                showError(retMessageError);
                                break;
                        }
                }
        };

        /* 搜索设备 */
        private void startSearch() {
                searchButton.setText(R.string.search_bt_stop);
                progressBar.setVisibility(View.VISIBLE);
                searching = true;
                try {
                        // The callback below reports found devices and the end of the search only
                        // as handler messages 100 and 200.
                        AppContext.dynamicApi.a(
                                new f() {
                                        @Override
                                        public void a(
                                                com.zaldalia.p27.lib.c.e bt) {
                                                // Entries with no object or a null b() are ignored.
                                                if (null == bt
                                                        || null == bt
                                                                .b()) {
                                                        return;
                                                }
                                                AppLog.debug(bt
                                                        .b());

                                                // Only values starting with P27 or L0 are listed,
                                                // e.g. P27-1 is kept and X-1 is skipped.
                                                if (bt.b().startsWith(
                                                        "P27")
                                                        || bt.b().startsWith(
                                                                "L0")) {
                                                        // A new DeviceProfile is built for each hit, with
                                                        // a() as its name and b() as its address, and sent
                                                        // as the payload of message 100.
                                                        selectedDevice = new DeviceProfile(
                                                                DeviceModel.DL,
                                                                ConnectionType.BLUETOOTH);
                                                        selectedDevice.name = bt
                                                                .a();
                                                        selectedDevice.address = bt
                                                                .b();
                                                        AppLog.debug("蓝牙名==========" + selectedDevice.address);
                                                        MessageSender.send(
                                                                handler,
                                                                100, selectedDevice);
                                                }
                                        }

                                        @Override
                                        public void a() {
                                                MessageSender
                                                        .send(handler, 200);
                                        }
                                }, false,
                                true,
                                6000L);
                } catch (Exception e) {
                        // Any exception while starting becomes message -100 with suffix E00.
                        // searching stays true until that message is handled.
                        AppLog.error("searchDevice,error:", e);
                        MessageSender.send(handler, -100, getString(
                                R.string.error_call_dev,
                                ":E00"));
                }
        }

        /* 停止搜索 */
        private void stopSearch() {
                // Does nothing when no search runs, so the back key and item clicks can call it
                // unconditionally.
                if (searching) {
                        AppLog.debug("停止搜索..");
                        searchButton.setText(R.string.search_bt_again);
                        progressBar.setVisibility(View.GONE);
                        // 停止搜索
                        try {
                                AppContext.dynamicApi.a();
                        } catch (Exception e) {
                                AppLog.error("stopDev ,err:", e);
                                MessageSender.send(handler, -300,
                                        getString(R.string.error_call_dev,
                                                ":E01"));
                        }
                        // Cleared even when the stop call throws, so the next button press starts
                        // a new search.
                        searching = false;
                        AppLog.debug("停止搜索888");

                }
        }

        /* 连接设备 */
        private void connectDevice(DeviceProfile item) {
                // Copies the profile's name into b and its address into c of a new SDK device
                // object before opening it.
                com.zaldalia.p27.lib.c.e device = new com.zaldalia.p27.lib.c.e();
                device.b(item.name);
                device.c(item.address);
                try {
                        // Set before the open call so taps during the attempt are ignored. An
                        // exception here resets the flag and reports E02.
                        connecting = true;
                        connectDevice(device);
                } catch (Exception e) {
                        connecting = false;
                        AppLog.error("openDev ,err:", e);
                        MessageSender.send(handler, -300,
                                getString(R.string.bt_conn_fail)
                                        + ":E02");
                }
        }

        /* 连接设备 */
        private void connectDevice(com.zaldalia.p27.lib.c.e bt) {
                // Captured so logElapsed can report how long the open took.
                final long startTime = System.currentTimeMillis();
                AppLog.debug("open device..." + bt.b());
                // Success posts 300 so onDeviceOpened runs from the handler. Failure leaves
                // retCode and retMessage unused and posts -300 with E03.
                AppContext.dynamicApi.a(bt,
                        new s() {
                                @Override
                                public void a() {
                                        AppLog.debug("open device success");
                                        logElapsed("openDevice", startTime);
                                        MessageSender.send(handler, 300);
                                }

                                @Override
                                public void a(int retCode,
                                        String retMessage) {
                                        connecting = false;
                                        AppLog.debug("open device failed");
                                        MessageSender.send(handler, -300,
                                                getString(R.string.bt_conn_fail)
                                                        + ":E03");
                                }
                        });
        }

        /* 初始化 */
        private void onDeviceOpened() {
                // An offset of 0 to 5 means requestCode 200 to 205; e.g. 203 gives 3, and only
                // saves the device and returns RESULT_OK without reading the serial number. The
                // default 0 gives -200 and goes on to fetchSerialNumber.
                int offset = requestCode - 200;
                if (offset == 0
                        || offset == 1
                        || offset == 2 || offset == 3 || offset == 4 || offset == 5) {
                        // 断开重连
                        AppContext.saveDevice(false, connectInfo, BtSearchDL.this);
                        setResult(RESULT_OK);
                        AppLog.debug("InitializationLandi---->JUST_RECONN_DEV..success");
                        connecting = false;
                        AppContext.markConnected(BtSearchDL.this,
                                DeviceModel.DL);
                        finish();
                } else {
                        // 正常流程重连
                        try {
                                // Exceptions thrown while starting the read become -400 with E04.
                                fetchSerialNumber();
                        } catch (Exception e) {
                                connecting = false;
                                MessageSender.send(handler, -400,
                                        getString(R.string.error_call_dev,
                                                ":E04"));
                        }
                }
        }

        /* 获取sn */
        private void fetchSerialNumber() {
                // Used only for the log line on the initialization path.
                final long startTime = System.currentTimeMillis();
                AppContext.dynamicApi.a(1,
                        new m() {
                                @Override
                                public void a(String data) {
                                        AppLog.debug("get the sn succ:" + data);
                                        // needInit becomes 0 only when the stored serial number is
                                        // non-empty, equals the one read and the user is logged
                                        // in. For example, stored ABC, read ABC and logged in
                                        // gives 0, while reading XYZ gives 1.
                                        int needInit = 1;
                                        // 904830 and 90483 skip the login check and hand the
                                        // serial number back to the caller.
                                        if (requestCode != 904830
                                                && requestCode != 90483) {
                                                // serialNumber相同且已登录则无需初始化
                                                needInit = (!"".equals(AppContext
                                                        .getSerialNumber()) &&
                                                        AppContext
                                                                .getSerialNumber()
                                                                .equals(data) &&
                                                        AppContext
                                                                .isLoggedInFlag()) ? 0
                                                        : 1;
                                                // The comparison above must come before this save,
                                                // because saving replaces the stored serial number
                                                // it compares against.
                                                AppContext.saveSerialNumber(BtSearchDL.this,
                                                        data);// 把数据存储在AppContext
                                                // 全局变量里
                                                AppContext.saveDevice(false,
                                                        connectInfo,
                                                        BtSearchDL.this);// 设置连接信息
                                                if (needInit != 0) { // 当前设备未登录，需要初始化
                                                        connecting = false;
                                                        dismissProgressDialog();
                                                        Log.i("===============",
                                                                "============  getUserData "
                                                                        + (System
                                                                                .currentTimeMillis() - startTime));
                                                        // 跳转
                                                        if (requestCodeTemp == 1000) {
                                                                // With REQUEST_CODE_TEMP 1000, InitializationDL
                                                                // starts with request 4096 and REQUEST_CODE_TEMP
                                                                // 1001 while this screen stays; otherwise it starts
                                                                // and this screen finishes.
                                                                Intent intent = new Intent(
                                                                        BtSearchDL.this,
                                                                        InitializationDL.class);
                                                                intent.putExtra(
                                                                        "REQUEST_CODE_TEMP",
                                                                        1001);
                                                                startActivityForResult(
                                                                        intent,
                                                                        4096);
                                                        } else {
                                                                startActivity(new Intent(
                                                                        BtSearchDL.this,
                                                                        InitializationDL.class));
                                                                finish();
                                                        }
                                                } else {
                                                        // Already initialized: message 400 shows the success
                                                        // toast, marks the DL reader connected and finishes.
                                                        MessageSender
                                                                .send(handler,
                                                                        400);
                                                        connecting = false;
                                                }
                                        } else {
                                                AppContext.saveSerialNumber(BtSearchDL.this, data);
                                                AppContext.saveDevice(false, connectInfo,
                                                        BtSearchDL.this);
                                                // The launching intent is reused to carry the
                                                // result: the serial number under sn, with result
                                                // code 906666.
                                                Intent result = getIntent();
                                                result.putExtra("sn", data);
                                                setResult(906666, result);
                                                AppLog.debug("InitializationLandi---->BtSearch..");
                                                connecting = false;
                                                finish();
                                        }
                                }

                                @Override
                                public void a(int errCode, String errMsg) {
                                        AppLog.debug("get sn ,errCode:"
                                                + errCode + ",:errDesc"
                                                + errMsg);
                                        // The error code is appended after the E05# suffix, e.g.
                                        // code 7 makes the text end in E05#7.
                                        MessageSender.send(handler, -400,
                                                getString(R.string.error_call_dev,
                                                        ":E05#") + errCode);
                                        connecting = false;
                                }

                        }, 6000);
        }

        /* 关闭蓝牙 */
        private void closeBluetooth() {

                // Called from the back key only while a connection attempt runs; the callback only
                // logs.
                AppContext.dynamicApi.a(new d() {
                        @Override
                        public void a() {
                                AppLog.debug("close the MF bluetooth --");
                        }
                });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
                // Needs the waiting image's background to be an AnimationDrawable; the animation
                // runs only while the window has focus.
                AnimationDrawable aniDrawable = (AnimationDrawable) waitingImage
                        .getBackground();
                if (hasFocus) {
                        aniDrawable.start();
                } else {
                        aniDrawable.stop();
                }
                super.onWindowFocusChanged(hasFocus);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                Intent data) {
                // Every result, including request 4096 from InitializationDL, goes straight to the
                // superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onClick(View v) {
                if (v.getId() == R.id.choose_blue_start) {
                        if (searching == false) {
                                startSearch();
                        } else {
                                stopSearch();
                        }
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // Must come before setContentView, because Android requires window features to be
                // requested before content is set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.search_bt_conn);
                // The reader's SDK instance is made when its model is switched to; the home page opens this
                // screen right after storing the model, before any switch.
                if (AppContext.dynamicApi == null) {
                	AppContext.switchDevice(this, DeviceModel.DL);
                }
                // 找控件 ID
                TextView titleSearchBluetooth = (TextView) findViewById(R.id.title_serach_bt);
                statusText = (TextView) findViewById(R.id.to_link_bt);
                deviceList = (ListView) findViewById(R.id.choose_blue_listview);
                progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
                searchButton = (Button) findViewById(R.id.choose_blue_start);
                waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

                // 本地Bundle数据获取
                Intent intent = getIntent();
                // Default 0 falls through onDeviceOpened to the serial-number check.
                requestCode = intent.getIntExtra(
                        "REQUEST_CODE", 0);
                requestCodeTemp = intent.getIntExtra(
                        "REQUEST_CODE_TEMP",
                        0);
                // Null means no DL Bluetooth device is saved, so the search list is shown instead.
                connectInfo = AppContext.getSavedDevice(this,
                        DeviceModel.DL,
                        ConnectionType.BLUETOOTH);
                // With a saved device, the list and button are hidden and the reader is opened at
                // once. No progress dialog is shown on this path; the address and the waiting
                // animation show progress instead.
                if (connectInfo != null) {
                        // 直接连接
                        titleSearchBluetooth.setText(R.string.search_conn_ing);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(connectInfo.address);
                        waitingImage.setVisibility(View.VISIBLE);

                        deviceList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        connectDevice(connectInfo);
                } else {
                        // 搜索到列表中
                        titleSearchBluetooth.setText(R.string.search_and_conn);
                        waitingImage.setVisibility(View.GONE);

                        deviceList.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        searchButton.setVisibility(View.VISIBLE);
                        // The adapter, list taps and button are wired only in this branch, so
                        // searching is possible only when nothing was saved.
                        adapter = new QposSearchAdapter(BtSearchDL.this);
                        deviceList.setAdapter(adapter);
                        deviceList.setOnItemClickListener(BtSearchDL.this);
                        searchButton.setOnClickListener(BtSearchDL.this);
                }
        }

        @Override
        protected void onDestroy() {
                // Later SDK callbacks then pass null to MessageSender.send instead of reaching
                // this screen's views.
                handler = null;
                super.onDestroy();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
                // 连接设备
                if (connecting == false) {
                        // The tapped entry becomes connectInfo, which a successful open later
                        // saves.
                        connectInfo = adapter.getItemAt(position);
                        AppLog.debug("index" + position
                                + ",click device:"
                                + connectInfo.address + ",mac:"
                                + connectInfo.name);
                        // The dialog is shown and the search stopped before the open starts, so
                        // searching and opening do not overlap.
                        createProgressDialog().show();

                        stopSearch();
                        connectDevice(connectInfo);
                }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean handled = true;
                // Back always stops the search and finishes. Only 904830 reports 906666, with no
                // data, so the caller gets no serial number.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                        stopSearch();
                        if (connecting) {
                                closeBluetooth();
                        }
                        if (requestCode == 904830) {
                                AppLog.debug("InitializationTy---->BtSearch,BACK");
                                setResult(
                                        906666,
                                        null);
                        }
                        finish();
                } else {
                        // Other keys keep the default handling.
                        handled = super.onKeyDown(keyCode, event);
                }
                return handled;
        }

        @Override
        protected void onPause() {
                // Dismissed on pause so the static dialog is not left showing once the screen
                // leaves the foreground.
                dismissProgressDialog();
                super.onPause();
        }

        private void showError(String str) {
                // Shows the text in orange and hides the list, progress bar, button and animation.
                // After an error only the message remains, and no new search can start from this
                // screen.
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(getResources().getColor(
                        R.color.orange));
                statusText.setText(str);

                deviceList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                waitingImage.setVisibility(View.GONE);
        }

        /**
         * Logs the stage and the milliseconds since startTime, e.g. a start of 1000 and a current
         * time of 1450 log openDevice 450.
         */
        private void logElapsed(String stage, final long startTime) {
                Log.i("++++++++++++++++",
                        "++++++++++++++++  " + stage + "  "
                                + (System.currentTimeMillis() - startTime));
        }

        private ProgressDialog createProgressDialog() {
                // Any earlier dialog reference is dropped and a new dialog is built, cancelable
                // with back but not by touches outside it.
                if (progressDialog != null) {
                        progressDialog = null;
                }
                progressDialog = new ProgressDialog(BtSearchDL.this);
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
        }

        private void dismissProgressDialog() {
                // Cancels only a showing dialog, then always clears the static reference so the
                // next createProgressDialog starts fresh.
                if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                        }
                        progressDialog = null;
                }
        }
}
