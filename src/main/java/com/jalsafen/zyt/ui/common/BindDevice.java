/*
 * Binds a card-reading device to the account: the user picks a device type, finds the device, and
 * its serial number reaches handler, which checks and stores it before the bind request is sent. A
 * serial arrives in one of three ways: from a search activity started for result with request code
 * 90483, from the barcode scanner with 90486, or through CheckOkReceiver broadcasts for the ME11
 * and M1210 models. Each way sets deviceSn and posts message 1 to handler. bindDevice then posts
 * the stored serial on a worker thread and reports 1091 on success or 32 with a WSError on
 * failure; after 1091, message 100 opens IshuaFunc three seconds later.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.zxing.MipcaActivityCapture;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用:绑定刷卡设备<br/>
 * 应用描述: <br/>
 * 1.按钮:搜索设备 <br/>
 * 2.按钮:确定绑定<br/>
 * 3,按钮返回:关闭页面<br/>
 * 
 */
public class BindDevice extends Activity implements View.OnClickListener {
	/**点击绑定按钮*/
	private Button bindButton;
	/** 显示绑定设备结果的 */
	private TextView feedbackTip;
	private TextView feedbackTip02;
	/**
	 * Latest serial from any source; written in onActivityResult or CheckOkReceiver just before
	 * message 1 is sent, and read by handler to validate it.
	 */
	private String deviceSn;
	/**
	 * Becomes true once a serial comes from the barcode scanner or from a 906666 result; from then
	 * on the bind button calls bindDevice without the per-model connection check.
	 */
	private boolean scanned = false;
	/**
	 * Created only when openSearchActivity takes the ME11 or M1210 branch, and null otherwise.
	 */
	private CheckOkReceiver receiver;
	/**
	 * Picks how to find a device from AppContext.getDeviceModel(). Most models open their own
	 * search activity for result with request code 90483, which is also passed as the REQUEST_CODE
	 * extra; onActivityResult then reads the serial from the "sn" extra. ME11 and M1210 instead
	 * turn on listening in AppContext, set flagS and register CheckOkReceiver for
	 * "check_ok_action". A model with no branch here does nothing.
	 */
	private void openSearchActivity() {
		if (AppContext.getDeviceModel() == DeviceModel.M35) {
			Intent landInte = new Intent(BindDevice.this,
					BtSearchLandi.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		} else if (AppContext.getDeviceModel() == DeviceModel.C821) {
			Intent landInte = new Intent(BindDevice.this,
					BtSearchDralero.class);
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		} else if (AppContext.getDeviceModel() == DeviceModel.ME30) {
			Intent landInte = new Intent(BindDevice.this,
					BtSearchNewLand.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		} else if (AppContext.getDeviceModel() == DeviceModel.ME11) {
			AppContext.setScanListening(true, this);
			AppContext.flagS = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("check_ok_action");
			receiver = new CheckOkReceiver();
			registerCheckOkReceiver(filter);
			
		} else if (AppContext.getDeviceModel() == DeviceModel.M1210) {
			AppContext.setOtherListening(true, this);
			AppContext.flagS = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("check_ok_action");
			receiver = new CheckOkReceiver();
			registerCheckOkReceiver(filter);
		} else if (AppContext.getDeviceModel() == DeviceModel.M188) {
			Intent landInte = new Intent(BindDevice.this, BtSearchBTbbpos.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}else if (AppContext.getDeviceModel() == DeviceModel.Qpos) {
			Intent landInte = new Intent(BindDevice.this, QPBtSearchQpos.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}else if (AppContext.getDeviceModel() == DeviceModel.TY) {
			Intent landInte = new Intent(BindDevice.this, BtSearchTy.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}else if (AppContext.getDeviceModel() == DeviceModel.IC) {
			Intent landInte = new Intent(BindDevice.this, BtSearchIC.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}else if (AppContext.getDeviceModel() == DeviceModel.DL) {
			Intent landInte = new Intent(BindDevice.this, BtSearchDL.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}else if (AppContext.getDeviceModel() == DeviceModel.MF) {
			Intent landInte = new Intent(BindDevice.this, BtSearchMF.class);
			
			landInte.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(landInte,
					90483);
		}
	}

	/**
	 * From API 33 (TIRAMISU) the receiver can be registered with an export flag;
	 * RECEIVER_NOT_EXPORTED means only this app can deliver check_ok_action to it. Older versions
	 * use the two-argument overload.
	 */
	private void registerCheckOkReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * @desc: 初始化试图
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.bind_device_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.bind_device_serch).setOnClickListener(this);
		findViewById(R.id.bind_device_serching).setOnClickListener(this);
		bindButton = (Button) findViewById(R.id.bind_sure);
		bindButton.setOnClickListener(this);
		
		feedbackTip = (TextView) findViewById(R.id.bind_feedback_tip);
		feedbackTip02 = (TextView) findViewById(R.id.bind_feedback_tip02);
		// 初始化界面数据
		if (TextUtils.isEmpty(AppContext.getBindInfo())) {
			feedbackTip.setText(R.string.bind_device_data_lost);
			bindButton.setVisibility(View.GONE);
		}
		// Checked after the bind-info test, so when a device is already bound its text replaces
		// the data-lost text; in either case the bind button is hidden.
		if (AppContext.isDeviceBound()) {
			feedbackTip.setText(R.string.bind_device_already);
			bindButton.setVisibility(View.GONE);
		}
	}

	/**
	 * @desc: 点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The header back button records ScreenType.TOOL, while the hardware back key in
			// onKeyDown records ScreenType.MERCHANT.
			AppContext.deviceKind=ScreenType.TOOL;
			finish();
			break;
		case R.id.bind_sure:
			// A serial from the scanner is enough to bind, so the connection checks below are
			// skipped.
			if(scanned){
				bindDevice();
				break;
			}
			// Each model proves a device in its own way: ME11 and M1210 use AppContext.flagAh,
			// M188 uses flagZ2, and the others ask CommonUtils.isDeviceConnected. Qpos, TY, IC, DL
			// and MF also bind without a live connection when a serial is already stored; a model
			// with no branch does nothing.
			if (AppContext.getDeviceModel() == DeviceModel.ME11) {
				if (AppContext.flagAh) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.M35) {
				if (CommonUtils.isDeviceConnected(DeviceModel.M35)) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.C821) {
				if (CommonUtils.isDeviceConnected(DeviceModel.C821)) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.ME30) {
				if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.M1210) {
				if (AppContext.flagAh) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.M188) {
				if (AppContext.flagZ2) {
					bindDevice();
				} else {
					CommonUtils.showToast(this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.Qpos) {
				if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())){
						bindDevice();
					}else{
						CommonUtils.showToast(this,
								getString(R.string.connect_device_tips));
					}
				}
			} else if (AppContext.getDeviceModel() == DeviceModel.TY) {
				if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())){
						bindDevice();
					}else {
						CommonUtils.showToast(this,
								getString(R.string.connect_device_tips));
					}
				}
			}else if (AppContext.getDeviceModel() == DeviceModel.IC) {
				if (CommonUtils.isDeviceConnected(DeviceModel.IC)) {
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())){
						bindDevice();
					}else {
						CommonUtils.showToast(this,
								getString(R.string.connect_device_tips));
					}
				}
			}else if (AppContext.getDeviceModel() == DeviceModel.DL) {
				if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())){
						bindDevice();
					}else {
						CommonUtils.showToast(this,
								getString(R.string.connect_device_tips));
					}
				}
			}else if (AppContext.getDeviceModel() == DeviceModel.MF) {
				if (CommonUtils.isDeviceConnected(DeviceModel.MF)) {
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())){
						bindDevice();
					}else {
						CommonUtils.showToast(this,
								getString(R.string.connect_device_tips));
					}
				}
			}
			break;
		case R.id.bind_device_serch:
			// ChoseDevice returns the chosen name in the "chooseDev" extra with result code 807631
			// under request 90755.
			CharSequence[] deviceTypes = { "TY633", "LD18", "I21B","P27","M188", "MF60",
					"A19", "M35", "C821", "ME11","M1210","A14"};
			Intent intent = new Intent(BindDevice.this, ChoseDevice.class);
			intent.putExtra("needInitDev", false);
			intent.putExtra("deviceTypes", deviceTypes);
			this.startActivityForResult(intent,
					90755);
			break;
		case R.id.bind_device_serching:
			// The scanner returns its text in the "result" extra under request code 90486.
			startActivityForResult(new Intent(BindDevice.this,
					MipcaActivityCapture.class),
					90486);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_device_layout);
		initViews();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any name in this list leads to openSearchActivity, which branches on
		// AppContext.getDeviceModel() rather than on the returned name; the string "NULL" means
		// nothing was chosen.
		if (requestCode == 90755
				&& resultCode == 807631) {
			String deviceType = data.getStringExtra("chooseDev");
			if ("M35".equals(deviceType) || "LD18".equals(deviceType)
					|| "C821".equals(deviceType) || "ME11".equals(deviceType)
					|| "ME30".equals(deviceType)|| "M1210".equals(deviceType)|| "M188".equals(deviceType)
					|| "A19".equals(deviceType)|| "A14".equals(deviceType)|| "TY633".equals(deviceType)
					|| "MF60".equals(deviceType)|| "I21B".equals(deviceType)|| "P27".equals(deviceType)) {
				openSearchActivity();
			} else if ("NULL".equals(deviceType)) {
				CommonUtils.showToast(this,getString(R.string.chose_divice_title));
			} else {
				CommonUtils.showToast(this, "unknown device:" + deviceType);
			}
		} else if (requestCode == 90483
				&& (resultCode == 904831
						||resultCode == 904352
						||resultCode == 904363
				||requestCode == 906666)) {
			// A search result without data shows the connect-device tip instead of a serial.
			if(data==null){
				CommonUtils.showToast(this, getString(R.string.conn_bt_divice_tips));
			} else {
				String sn = data.getStringExtra("sn");
				Message msg = new Message();
				msg.what = 1;
				deviceSn = sn;
				handler.sendMessage(msg);
			}
		} else if (requestCode == 90486) {
			// Marks the serial as scanned so the bind button skips the connection check; the value
			// is still validated by handler like any other.
			if(data!=null){
				scanned = true;
				Bundle bundle = data.getExtras();
				 String result = bundle.getString("result");
				 Message msg = new Message();
					msg.what = 1;
					deviceSn = result;
					handler.sendMessage(msg);
			}
		} else if (resultCode == 906666) {
			// Reached for result code 906666 under any request code that no earlier branch
			// matched; the serial is read from "sn".
			if(data!=null){
				scanned = true;
				 String result = data.getExtras().getString("sn");
				 
				 Message msg = new Message();
					msg.what = 1;
					deviceSn = result;
					handler.sendMessage(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws when the receiver was never registered, so the failure is
		// logged instead of stopping the teardown.
		if (AppContext.getDeviceModel() == DeviceModel.ME11) {
			try {
				if(receiver!=null){
					unregisterReceiver(receiver);
				}
			} catch (Exception e) {
				AppLog.logError("unregisterReceiver ", e);
			}
		}
		super.onDestroy();
	}

	/**拦截音量键；返回键时记录页面类型并关闭*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they have no effect on this screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP ==keyCode ) {
			return true;
		} else if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
			AppContext.deviceKind=ScreenType.MERCHANT;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Belongs to the main looper and is the one place where the screen reacts to serials and bind
	 * outcomes; loading is dismissed for every message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 1:
				try {
				// Accepts one or more ASCII letters or digits: "AB12" passes, while "AB-12" and an
				// empty string fail. A null deviceSn makes matcher throw NullPointerException,
				// which is caught below with the same toast.
				String regEx="^[A-Za-z0-9]+$";
				Pattern pattern = Pattern.compile(regEx);
				Matcher matcher = pattern.matcher(deviceSn);
				if(matcher.matches()){
					// The stored value is what bindDevice later sends as "s"; both search buttons
					// are hidden once a valid serial is shown.
					AppContext.saveDeviceSn(BindDevice.this,deviceSn);
					CommonUtils.showToast(BindDevice.this, getString(R.string.bind_device_tips_0));
					feedbackTip.setText(deviceSn);
					bindButton.setVisibility(View.VISIBLE);
					findViewById(R.id.bind_device_serch).setVisibility(View.GONE);
					findViewById(R.id.bind_device_serching).setVisibility(View.GONE);
				}else{
					CommonUtils.showToast(BindDevice.this, "请扫描正确的条形码");
					}
				} catch (Exception e) {
					CommonUtils.showToast(BindDevice.this, "请扫描正确的条形码");
				}
				break;
			case 1091:
				CommonUtils.showToast(BindDevice.this,
						getString(R.string.bind_device_tips_2));
				feedbackTip.setText(R.string.bind_device_tips_2);
				feedbackTip02.setVisibility(View.VISIBLE);
				// The bound state and model are saved before message 100 opens IshuaFunc three
				// seconds later.
				AppContext.setDeviceBound(BindDevice.this, true);
				AppContext.saveBoundDeviceName(BindDevice.this, AppContext.getDeviceModel().toString());
				AppContext.saveBoundDeviceModel(BindDevice.this, AppContext.getDeviceModel());
				Message msg01 = new Message();
				msg01.what = 100;
				handler.sendMessageDelayed(msg01,3000);
				break;
			case 100:
				startActivity(new Intent(BindDevice.this, IshuaFunc.class));
				finish();
				break;
			// Resets the screen so another device can be searched, with msg.obj formatted into the
			// tip string.
			case 1092:
				feedbackTip02.setVisibility(View.INVISIBLE);
				bindButton.setVisibility(View.VISIBLE);
				feedbackTip.setText("");
				findViewById(R.id.bind_sure).setVisibility(View.INVISIBLE);
				findViewById(R.id.bind_device_serch).setVisibility(View.VISIBLE);
				findViewById(R.id.bind_device_serching).setVisibility(View.VISIBLE);
				// The wording depends on whether a device is already bound; only the unbound case
				// also writes the tip text.
				if (AppContext.isDeviceBound()) {
					CommonUtils.showToast(BindDevice.this,
							getString(R.string.bind_only_one_device,(String)msg.obj));
				} else {
					CommonUtils.showToast(BindDevice.this,
							getString(R.string.bind_device_tips_1,(String)msg.obj));
					feedbackTip.setText(getString(R.string.bind_device_tips_1,(String)msg.obj));
				}
				break;
			// Failure from bindDevice resets the search buttons. Error code 1092 shows its message
			// directly; any other error goes to CommonUtils.handleWsError, and the message is
			// shown only when that returns false.
			case 32:
				CommonUtils.dismissLoading();
				WSError error = (WSError) msg.obj;
				feedbackTip.setText("");
				feedbackTip02.setVisibility(View.INVISIBLE);
				feedbackTip02.setVisibility(View.INVISIBLE);
				bindButton.setVisibility(View.VISIBLE);
				findViewById(R.id.bind_sure).setVisibility(View.INVISIBLE);
				findViewById(R.id.bind_device_serch).setVisibility(View.VISIBLE);
				findViewById(R.id.bind_device_serching).setVisibility(View.VISIBLE);
				if(error.getErrCode() == 1092){
					CommonUtils.showToast(BindDevice.this, error.getMessage());
					break;
				}
				if (!CommonUtils.handleWsError(BindDevice.this, error)) {
					CommonUtils.showToast(BindDevice.this, error.getMessage());
				}
				break;
			}
		}
	};

	/**
	 * 绑定刷卡设备
	 */
	private void bindDevice() {
		// Sends AppContext.getDeviceSn(), the value saved by handler case 1, with account values
		// from AppContext. If checkPayResult throws a WSError, message 32 carries that error; any
		// other exception sends 32 with a WSError of code 35; a normal return sends 1091.
		if (!CommonUtils.isNetworkConnected(BindDevice.this)) {
			CommonUtils.showNetworkNotConnected(BindDevice.this);
			return;
		}
		CommonUtils.showLoading(BindDevice.this);
		new Thread() {
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("s", AppContext.getDeviceSn());
					map.put("c", AppContext.getChannelNo());
					map.put("oc", AppContext.getOperatorCode());
					map.put("lk", AppContext.getLoginKey());
					map.put("pm", AppContext.getPromoCode());

					String url = "https://app.paygate.example/mes/mbc/b";
					String	JsonResult = HttpUtil.post(map, "", url);
					JsonResponseParser.checkPayResult(JsonResult);
					MessageSender.sendEmpty(handler,
							1091);
				} catch (WSError e) {
					AppLog.logError("pos bind ,failed:", e);
					MessageSender.send(handler,
							32, e);
				} catch (Exception e) {
					AppLog.logError("final err,", e);
					MessageSender.send(handler,
							32,
							new WSError(35));
				}
			};
		}.start();

	}
	/**
	 * Receives the ME11 and M1210 broadcasts started in openSearchActivity; the serial comes in
	 * the "g-s" extra and takes the same message-1 path as search results.
	 */
	public class CheckOkReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String checkCode = intent
					.getStringExtra("g-s");
			if (action
					.equals("check_ok_action")) {
				Message msg = new Message();
				msg.what = 1;
				deviceSn = checkCode;
				handler.sendMessage(msg);
			}
		}
	}
	@Override
	protected void onPause() {
		CommonUtils.dismissLoading();
		// ME11 scan listening and flagS are switched off whenever the screen leaves the
		// foreground, while the receiver stays registered until onDestroy.
		if(AppContext.getDeviceModel() == DeviceModel.ME11){
			AppContext.setScanListening(false, this);
			AppContext.flagS = false;
		}
		super.onPause();
	}
}
