/*
 * Starts a credit card check by getting a card reader connected, opening the reader's swipe screen
 * or an NFC screen with businessType 71, and handing the returned card number to UIRzInputPhone.
 * Device state lives in AppContext. When no connection style is set, selectDevice reads
 * AppContext.getUpdateTime() as a comma-separated list of model names. Otherwise connectDevice
 * opens a Bluetooth search screen when the reader is not connected, and startSwipeActivity picks
 * the swipe screen. Search screens return with request 768 and swipe/NFC screens with 4097 or
 * 4098. onActivityResult chains these steps, and the handler moves the flow on to the next screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSwipAndPIN;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

public class UIRzXykOne extends Activity implements View.OnClickListener {
	
	/**
	 * Message 1 opens the swipe screen for the current style; message 2 carries the card number in
	 * obj and opens UIRzInputPhone with it as "pan".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				startSwipeActivity();
				break;
			case 2:
				String cardNumber = (String) msg.obj;
				Intent intent = new Intent(UIRzXykOne.this, UIRzInputPhone.class);
				intent.putExtra("pan", cardNumber);
				startActivity(intent);
				break;
			default:
				break;
			}
		};
	};

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("信用卡认证");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_one_btn).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_one_nfc_btn).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_one_banks).setOnClickListener(this);
		
		// The name shown comes from the "bankAccountName" extra, or from AppContext.accountName
		// when that extra is empty or missing.
		Intent intentCall = getIntent();
		String name = intentCall.getStringExtra("bankAccountName");
		if(!TextUtils.isEmpty(name)){
			((TextView) findViewById(R.id.rz_xykrz_one_username)).setText(name);
		}else{
		    ((TextView) findViewById(R.id.rz_xykrz_one_username)).setText(AppContext.accountName);
		}
		
		// The "describe" extra is split on '|' into three text lines; for example "a|b|c" fills
		// textview1 to textview3 with a, b and c. A missing or empty value shows a toast and
		// closes the screen.
		String describe = intentCall.getStringExtra("describe");
		if(!TextUtils.isEmpty(describe)){
			
			String datas[] = describe.split("\\|");
			((TextView) findViewById(R.id.rz_xykrz_one_textview1)).setText(datas[0]);
			((TextView) findViewById(R.id.rz_xykrz_one_textview2)).setText(datas[1]);
			((TextView) findViewById(R.id.rz_xykrz_one_textview3)).setText(datas[2]);
		}else{
			CommonUtils.showToast(this, "提额描述异常");
			this.finish();
		}
	}

	/**
	 * Returns false only when several models are listed and ChoseDevice is opened; it returns true
	 * in every other case, including no device and an unknown model. A value of "N" or an empty
	 * value means no reader is bound. For a single model it stores the DeviceModel and usually
	 * opens that model's search screen. ME11 and M1210 only set the model. TY633, I21B and P27 use
	 * request 768, so the swipe screen follows on its own; the others use startActivity, which
	 * returns no result.
	 */
	private boolean selectDevice() {
		boolean bool = true;
		if (!TextUtils.isEmpty(AppContext.getUpdateTime())) {
			if ("N".equals(AppContext.getUpdateTime())) {
				CommonUtils.showToast(this, getString(R.string.bind_no_device));
			} else {
				// For example, "M35" gives one entry and takes the single-model branch, while
				// "M35,ME30" gives two and hands the array to ChoseDevice.
				String[] deviceTypes = AppContext.getUpdateTime().split(",");
				if (deviceTypes.length == 1) {
					AppLog.debug("only one device:" + deviceTypes[0]);
					if ("M35".equals(deviceTypes[0])) {
						AppContext.setDeviceModel(this, DeviceModel.M35);
						startActivity(new Intent(this, BtSearchLandi.class));
					} else if ("C821".equals(deviceTypes[0])) {
						AppContext.setDeviceModel(this, DeviceModel.C821);
						startActivity(new Intent(this, BtSearchDralero.class));
					} else if ("ME30".equals(deviceTypes[0])) {
						AppContext.setDeviceModel(this, DeviceModel.ME30);
						startActivity(new Intent(this, BtSearchNewLand.class));
					}else if("ME11".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.ME11);
					}else if("M1210".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.M1210);
						AppLog.debug("DevizeType--bbpos");
					}else if("M188".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.M188);
						AppLog.debug("DevizeType--M188");
						Intent intent = new Intent(this, BtSearchBTbbpos.class);
						startActivity(intent);
					}else if("A19".equals(deviceTypes[0])||"A14".equals(deviceTypes[0])){
						if("A19".equals(deviceTypes[0])){
							AppContext.saveDeviceType(this,"A19");
						}else if("A14".equals(deviceTypes[0])){
							AppContext.saveDeviceType(this,"A14");
						}
						AppContext.setDeviceModel(this, DeviceModel.Qpos);
						Intent it1 = new Intent(this, QPBtSearchQpos.class);
						startActivity(it1);
					}else if("TY633".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.TY);
						Intent intent = new Intent(this, BtSearchTy.class);
						startActivityForResult(intent, 768);
					}else if("I21B".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.IC);
						Intent intent = new Intent(this, BtSearchIC.class);
						startActivityForResult(intent, 768);
					} else if("P27".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.DL);
						Intent intent = new Intent(this, BtSearchDL.class);
						startActivityForResult(intent, 768);
					} else if("MF60".equals(deviceTypes[0])){
						AppContext.setDeviceModel(this, DeviceModel.MF);
						Intent intent = new Intent(this, BtSearchMF.class);
						startActivity(intent);
					}else {
						CommonUtils.showToast(this, "unknown device:" + deviceTypes[0]);
					}
				} else {
					bool = false;
					Intent intent = new Intent(this, ChoseDevice.class);
					intent.putExtra("deviceTypes", (CharSequence[]) deviceTypes);
					startActivity(intent);
				}
			}
		} else {
			CommonUtils.showToast(this, getString(R.string.bind_no_device));
		}
		return bool;
	}

	/**
	 * For each connection style: when the reader is not connected, it opens that style's search
	 * screen with request 768. The extra REQUEST_CODE=200 is added when a serial number is stored.
	 * When the reader is connected, it posts message 1 to go straight to swiping. ME11 and M1210
	 * have no search screen and only ask the user to connect. M188 reads
	 * AppContext.btBbposConnectState instead of CommonUtils.isDeviceConnected.
	 */
	private void connectDevice() {
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			if(!AppContext.deviceConnected){
				CommonUtils.showToast(this, getString(R.string.connect_device_tips));
			}else{
				startSwipeActivity();
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.M35) {
			if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {
				Intent intent = new Intent(this, BtSearchLandi.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
			if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				Intent intent = new Intent(this, BtSearchDralero.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
			if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				Intent intent = new Intent(this, BtSearchNewLand.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M1210){
            if(!AppContext.deviceConnected){
				CommonUtils.showToast(this, getString(R.string.connect_device_tips));
			}else{
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M188){
			if(!AppContext.btBbposConnectState){
				Intent intent = new Intent(this, BtSearchBTbbpos.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			}else{
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
			if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				Intent it2 = new Intent(this, QPBtSearchQpos.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					it2.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it2, 768);
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.TY){
			if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				Intent intent = new Intent(this, BtSearchTy.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.IC){
			if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				Intent intent = new Intent(this, BtSearchIC.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.DL){
			if (!CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				Intent intent = new Intent(this, BtSearchDL.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){
			if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				Intent intent = new Intent(this, BtSearchMF.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);// 请求蓝牙搜索
			} else {
				MessageSender.sendMessage(handler, 1);
			}
		}
	}

	/**
	 * Stores the current connection style as the device model. It does nothing when no serial
	 * number is stored. Each style maps to its own swipe screen, all started with businessType 71
	 * and request 4097, so the card number comes back through onActivityResult.
	 */
	private void startSwipeActivity() {
		AppContext.setDeviceModel(this, AppContext.getConnectStyle());
		if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
			if(AppContext.getConnectStyle() == DeviceModel.ME11){
				Intent intent = new Intent(this, ME11SwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if (AppContext.getConnectStyle() == DeviceModel.M35) {
				// 进入刷卡-密码界面
				Intent intent = new Intent(this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
				// 进入刷卡-密码界面
				Intent intent = new Intent(this, STSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
				// 进入刷卡-密码界面
				Intent intent = new Intent(this, NLSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.M1210){
				Intent intent = new Intent(this, BBPOSSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.M188){
				Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
				Intent intent = new Intent(this, QPSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.TY){
				Intent intent = new Intent(this, TYSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.IC){
				Intent intent = new Intent(this, ICSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if(AppContext.getConnectStyle() == DeviceModel.DL){
				Intent intent = new Intent(this, DLSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if(AppContext.getConnectStyle() == DeviceModel.MF){
				Intent intent = new Intent(this, MFSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 768 with RESULT_OK (-1) means the search screen finished with a connected
		// reader; any other result code is ignored.
		if (768 == requestCode && resultCode == 0xFFFFFFFF) {// -1
			startSwipeActivity();// 蓝牙配对结束，进入刷卡界面
		} else if (4097 == requestCode || 4098 == requestCode) {
			// 结果为真，进入下一步手机验证码界面
			AppLog.info("date========="+data);
			if (data != null) {
				String cardNumber = data.getStringExtra("pan");// 需要发送验证码的卡号
				if (!TextUtils.isEmpty(cardNumber)) {
					
					MessageSender.sendMessage(handler, 2, cardNumber);
				} else {
					finish();
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.rz_xykrz_one_banks:
			startActivity(new Intent(this, UIRzBanks.class));
			break;
		case R.id.rz_xykrz_one_btn:
			// DeviceModel.NULL means no connection style has been chosen yet, so the bound-device
			// list decides which reader to use.
			if (AppContext.getConnectStyle() == DeviceModel.NULL) {
				// 选择设备走向两处，1.设置连接方式并跳转连接界面，2.选择跳转连接界面
				selectDevice();
			} else {
				connectDevice();
			}
			break;
		case R.id.rz_xykrz_one_nfc_btn:
			// Sets AppContext.transAmount to a fixed 12-digit value before opening UINfcPay; its
			// result arrives as request 4098.
			AppContext.transAmount = "000000000001";
			Intent intent = new Intent(this, UINfcPay.class);
			intent.putExtra("businessType", 71);
			startActivityForResult(intent, 4098);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with ActivityStack as a secondary activity; UIRzVerification calls
		// finishSecondaryActivities before it moves to the next screen.
		ActivityStack.getInstance().registerSecondary(this);
		setContentView(R.layout.rz_xykrz_one);
		initViews();
	}

}
