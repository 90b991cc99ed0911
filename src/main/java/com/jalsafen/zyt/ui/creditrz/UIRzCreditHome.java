/*
 * Shows a credit screen whose tip text and buttons depend on the creditStatus and creditCheckInfo
 * extras, then reads a card either through a bound reader device or through a tap screen. onCreate
 * reads the extras and lays out the views. onClick either picks a device (chooseDeviceAndConnect,
 * when AppContext.getConnectStyle() is DeviceModel.NULL) or connects the one already selected
 * (connectSelectedDevice). Search screens started with request code 768 return through
 * onActivityResult, which calls openCardReader to start the per-model swipe screen with request
 * code 4097; the tap screen uses 4098. A non-empty "pan" from either read is posted to
 * messageHandler as message 2, which opens UIRzInputPhone with the pan and icLimit, while device
 * choice and connection state live in static AppContext members shared with other screens.
 */
package com.jalsafen.zyt.ui.creditrz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.jalsafen.zyt.ui.UINfcPay;
import com.jalsafen.zyt.ui.UIRzInputPhone;
import com.jalsafen.zyt.ui.UIRzXykTwo;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

/**
 * 信用认证首页
 * 
 *
 */
public class UIRzCreditHome extends Activity implements OnClickListener {
	// 信用认证的状态 UNVALDT FAIL NOSUPPORT SUCC MAXCOUNT
	private String creditStatus = "";
	// 信用认证的审核信息 状态为SUCC时使用
	// FIRST 第一次提交 FAIL 提交失败 AUTHING 认证中 SUCC 成功
	private String creditCheckInfo = "";
	// 银行卡号
	private String bankCardNo = "";
	// 刷卡说明视图
	private View helpView;
	// 刷卡说明弹窗
	private PopupWindow helpPopup;
	// 是否是再次认证
	private boolean rzRetry = false;

	/**
	 * Not shown on this screen; it is only forwarded unchanged to UIRzCreditSucc and
	 * UIRzInputPhone.
	 */
	private String icLimit;

	/**
	 * Also the anchor view for the help popup in showSwipHelp.
	 */
	private TextView swipCardView;
	private TextView playCardView;
	/**
	 * Only given text in the FIRST/FAIL retry case of initViews.
	 */
	private TextView ctTipView;

	/**
	 * A missing extra becomes null and overwrites the "" defaults; the TextUtils checks in
	 * initViews accept null, so an absent status matches no branch and leaves the swipe and tap
	 * buttons without click listeners.
	 */
	private void loadIntentExtras() {
		creditStatus = getIntent().getStringExtra("creditStatus");
		creditCheckInfo = getIntent().getStringExtra("creditCheckInfo");
		bankCardNo = getIntent().getStringExtra("bankCardNo");
		icLimit = getIntent().getStringExtra("icLimit");
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		// 标题
		TextView titleText = (TextView) findViewById(R.id.main_head_title);
		titleText.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_rz_title));
		//返回按钮
		ImageView backView = (ImageView) findViewById(R.id.main_head_back);
		backView.setVisibility(View.VISIBLE);
		swipCardView = (TextView) findViewById(R.id.tv_swip_card);
		playCardView = (TextView) findViewById(R.id.tv_play_card);
		TextView swipHelpView = (TextView)findViewById(R.id.tv_swip_help);
		TextView supportBankView = (TextView)findViewById(R.id.tv_support_bank);
		TextView tipView = (TextView) findViewById(R.id.tv_tip);
		ctTipView = (TextView) findViewById(R.id.tv_ct_tip);
		// 设置点击事件
		backView.setOnClickListener(this);
		swipHelpView.setOnClickListener(this);
		supportBankView.setOnClickListener(this);
		// 判断状态
		if (TextUtils.equals("UNVALDT", creditStatus)) {
			tipView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_tip2));
			swipCardView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_swip_card));
			swipCardView.setOnClickListener(this);
			playCardView.setOnClickListener(this);
		} else if (TextUtils.equals("FAIL", creditStatus) || TextUtils.equals("NOSUPPORT", creditStatus)) {
			tipView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_tip2));
			swipCardView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_rz_fail));
			swipCardView.setOnClickListener(this);
			playCardView.setOnClickListener(this);
		} else if (TextUtils.equals("SUCC", creditStatus)) {
			// The success screen replaces this one; initViews still returns normally and onCreate
			// completes before the activity closes.
			if (TextUtils.equals("SUCC", creditCheckInfo)) {//如果已经成功 那么跳到成功界面
				Intent intent = new Intent(this, UIRzCreditSucc.class);
				intent.putExtra("icLimit", icLimit);
				startActivity(intent);
				this.finish();
			} else if(TextUtils.equals("AUTHING", creditCheckInfo)){//正在认证中
				tipView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_tip2));
				swipCardView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_shape_round));
				swipCardView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_check));
				swipCardView.setOnClickListener(null);
				playCardView.setOnClickListener(null);
				playCardView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_shape_round));
			} else if(TextUtils.equals("FIRST", creditCheckInfo)||TextUtils.equals("FAIL", creditCheckInfo)){//第一次提交或者失败
				rzRetry = true;
				tipView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_rz_tip));
				tipView.setTextColor(getResources().getColor(R.color._EF483F));
				// Example: bankCardNo "6222021234567890" gives "7890"; a number of four or fewer
				// characters keeps "****" because of the length > 4 test.
				String lastCardNo = "****";
				if(!TextUtils.isEmpty(bankCardNo)){
					try{
						if(bankCardNo.length()>4){
							lastCardNo = bankCardNo.substring(bankCardNo.length()-4, bankCardNo.length());
						}
					}catch(Exception ex){
						AppLog.info("sub string last ex"+ex);
					}
				}
				String text = "用相机拍摄"+"<font color='#FF323C'>"+"尾号为"+lastCardNo+"</font>"+"的信用卡";
				ctTipView.setText(Html.fromHtml(text));
				swipCardView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_rz_continue));
				swipCardView.setOnClickListener(this);
				playCardView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_shape_round));
				playCardView.setOnClickListener(null);
			}
		} else if(TextUtils.equals("MAXCOUNT", creditStatus)){//认证次数达到当天上限
			tipView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_tip2));
			swipCardView.setText(UIRzCreditHome.this.getString(R.string.rz_my_limit_credit_rz_obtain_day_times));
			swipCardView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_shape_round));
			swipCardView.setOnClickListener(null);
			playCardView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_shape_round));
			playCardView.setOnClickListener(null);
		}
	}

	/**
	 * 选择绑定的设备并连接，返回是否只绑定了一台设备
	 */
	private boolean chooseDeviceAndConnect() {
		// Only the multi-device branch sets this to false; onClick ignores the returned value.
		boolean isSingle = true;
		// getUpdateTime() carries the bound device codes here: "N" means none, otherwise a
		// comma-separated list of codes; null or empty shows the same no-device toast.
		if(!TextUtils.isEmpty(AppContext.getUpdateTime())){
			if("N".equals(AppContext.getUpdateTime())){//没有设备可以使用，请进入设备管理绑定设备
				CommonUtils.showToast(UIRzCreditHome.this, getString(R.string.bind_no_device));
			}else {
				// Example: "M35" splits to one element and is handled inline; "M35,ME30" gives two
				// and goes to ChoseDevice with both codes.
				String[] strings = AppContext.getUpdateTime().split(",");
				if (strings.length == 1) {
					AppLog.debug("only one device:" + strings[0]);
					// Each known code stores its DeviceModel in AppContext, so the next click goes
					// through connectSelectedDevice. TY633, I21B and P27 use request code 768, so
					// a RESULT_OK return opens the card reader at once. The others use plain
					// startActivity, and ME11 and M1210 only set the model and start no screen.
					if("M35".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.M35);
						startActivity(new Intent(UIRzCreditHome.this, BtSearchLandi.class));
					}else if("C821".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.C821);
						startActivity(new Intent(UIRzCreditHome.this, BtSearchDralero.class));
					}else if("ME30".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.ME30);
						startActivity(new Intent(UIRzCreditHome.this, BtSearchNewLand.class));
					}else if("ME11".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.ME11);
					}else if("M1210".equals(strings[0])){//BBPOS
						AppContext.setDeviceModel(this,DeviceModel.M1210);
						AppLog.debug("DevizeType--bbpos");
					}else if("M188".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.M188);
						AppLog.debug("DevizeType--M188");
						startActivity(new Intent(UIRzCreditHome.this, BtSearchBTbbpos.class));
					}else if( "A19".equals(strings[0]) || "A14".equals(strings[0]) ){
						if("A19".equals(strings[0])){
							AppContext.setQposType(UIRzCreditHome.this, "A19");
						}else if("A14".equals(strings[0])){
							AppContext.setQposType(UIRzCreditHome.this, "A14");
						}
						AppContext.setDeviceModel(this,DeviceModel.Qpos);
						startActivity(new Intent(UIRzCreditHome.this, QPBtSearchQpos.class));
					}else if("TY633".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.TY);
						startActivityForResult(new Intent(UIRzCreditHome.this, BtSearchTy.class),768);
					}else if("I21B".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.IC);
						startActivityForResult(new Intent(UIRzCreditHome.this, BtSearchIC.class),768);
					}else if("P27".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.DL);
						startActivityForResult(new Intent(UIRzCreditHome.this, BtSearchDL.class),768);
					}else if("MF60".equals(strings[0])){
						AppContext.setDeviceModel(this,DeviceModel.MF);
						startActivity(new Intent(UIRzCreditHome.this, BtSearchMF.class));
					}	else {
						CommonUtils.showToast(UIRzCreditHome.this, "unknown device:"+strings[0]);
					}
				} else {
					// 如果有多个设备绑定 择其一
					Intent intent = new Intent(this, ChoseDevice.class);
					isSingle = false;
					// The String[] is passed as a CharSequence[] extra under "deviceTypes".
					intent.putExtra("deviceTypes", (CharSequence[]) strings);
					startActivity(intent);
				}
			}
		}else {
			CommonUtils.showToast(UIRzCreditHome.this, getString(R.string.bind_no_device));
		}
		return isSingle;

	}

	/**
	 * 连接已选择的设备
	 */
	private void connectSelectedDevice() {
		// Routes on AppContext.getConnectStyle(). ME11 and M1210 check AppContext.deviceConnected
		// and only show a tip when it is false. When connected, ME11 calls openCardReader
		// directly, while the others post message 1 to messageHandler, which calls openCardReader
		// from handleMessage.
		if (AppContext.getConnectStyle() == DeviceModel.ME11) {
			if (!AppContext.deviceConnected) {
				CommonUtils.showToast(UIRzCreditHome.this, getString(R.string.connect_device_tips));
			} else {
				openCardReader();
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.M35) {
			//M35
			if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {
				// An unconnected reader opens its search screen with request code 768; the
				// "REQUEST_CODE" 200 extra is added only when a serial number is already stored.
				Intent intent = new Intent(UIRzCreditHome.this, BtSearchLandi.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
			//C821
			if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				Intent intent = new Intent(UIRzCreditHome.this,BtSearchDralero.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
			// 新大陆ME30
			if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				Intent intent = new Intent(UIRzCreditHome.this,BtSearchNewLand.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE" , 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.M1210) {
			// BBPOS
			if (!AppContext.deviceConnected) {
				CommonUtils.showToast(UIRzCreditHome.this, getString(R.string.connect_device_tips));
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.M188) {
			// M188 checks AppContext.btBbposConnectState instead of CommonUtils.isDeviceConnected.
			if (!AppContext.btBbposConnectState) {
				Intent intent = new Intent(UIRzCreditHome.this, BtSearchBTbbpos.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
			if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				Intent intent = new Intent(UIRzCreditHome.this,QPBtSearchQpos.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.TY){//TY633
			if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				Intent intent = new Intent(UIRzCreditHome.this,
						BtSearchTy.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.IC){//I21B
			if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				Intent intent = new Intent(UIRzCreditHome.this,
						BtSearchIC.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.DL){//P27
			if (!CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				Intent intent = new Intent(UIRzCreditHome.this,
						BtSearchDL.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){//MF60
			if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				Intent intent = new Intent(UIRzCreditHome.this,
						BtSearchMF.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
				
			} else {
				MessageSender.sendMessage(messageHandler,1);
			}
		}
	}

	private void openCardReader() {
		// Copies the selected connect style into the device model before choosing the swipe
		// screen.
		AppContext.setDeviceModel(this,AppContext.getConnectStyle());

		// Nothing starts and no message is shown if no serial number is stored or the connect
		// style matches none of the branches below.
		if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
			if (AppContext.getConnectStyle() == DeviceModel.ME11) {
				Intent intent = new Intent(this, ME11SwipAndPIN.class);
				// Every branch passes businessType 71 and request code 4097, so all swipe results
				// land in the same onActivityResult case.
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.M35) {
				Intent intent = new Intent(this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
				Intent intent =  new Intent(this, STSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
				// 新大陆ME30
				Intent intent = new Intent(this, NLSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.M1210) {
				// BBPOS
				Intent intent = new Intent(this, BBPOSSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			} else if (AppContext.getConnectStyle() == DeviceModel.M188) {
				// BBPOS
				Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 4097);
			}else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
				Intent intent = new Intent(this,QPSwipAndPIN.class);
				intent.putExtra("businessType",71);
				startActivityForResult(intent,4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.TY){//TY633
				Intent intent = new Intent(this,TYSwipAndPIN.class);
				intent.putExtra("businessType",71);
				startActivityForResult(intent,4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.IC){//I21B
				Intent intent = new Intent(this,ICSwipAndPIN.class);
				intent.putExtra("businessType",71);
				startActivityForResult(intent,4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.DL){//P27
				Intent intent = new Intent(this,DLSwipAndPIN.class);
				intent.putExtra("businessType",71);
				startActivityForResult(intent,4097);
			}else if(AppContext.getConnectStyle() == DeviceModel.MF){//MF60
				Intent intent = new Intent(this,MFSwipAndPIN.class);
				intent.putExtra("businessType",71);
				startActivityForResult(intent,4097);
			}
		}
	}
	
	/**
	 * The help view and popup are built once and reused; the texts, widths and click listener are
	 * set again on each call.
	 */
	private void showSwipHelp() {

		if (helpView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			helpView = inflater.inflate(R.layout.swip_card_help, null);
		}
		TextView icTipText = (TextView) helpView.findViewById(R.id.tv_ic_tip);
		TextView ctTipText = (TextView) helpView.findViewById(R.id.tv_ct_tip);
		TextView ctPicText = (TextView) helpView.findViewById(R.id.tv_ct_pic);
		TextView ctPicText2 = (TextView) helpView.findViewById(R.id.tv_ct_pic2);
		TextView seeText = (TextView) helpView.findViewById(R.id.tv_see);
		// The see button closes the popup through the tv_see case in onClick.
		seeText.setOnClickListener(this);
		icTipText.setText(Html.fromHtml("<font color='#333333'>芯片卡认证，额度可提升至</font>" + "<font color='#FF323C'>3万元</font>"));
		ctTipText.setText(Html.fromHtml("<font color='#333333'>磁条卡认证，额度可提升至</font>" + "<font color='#FF323C'>3万元</font>"));
		ctPicText.setText(Html.fromHtml("<font color='#333333'>磁条卡认证并提交照片，额度可</font>"));
		ctPicText2.setText(Html.fromHtml("<font color='#333333'>提升至</font><font color='#FF323C'>3万元</font>"));
		
		int deviceWidth = AppContext.getDeviceWidth();
		int deviceHeight = AppContext.getDeviceHeight();
		// Example: a 1080x1920 screen gives a popup of 810x640 and a text width of 648 (810/5*4);
		// integer division drops remainders.
		int popupWidth = (deviceWidth/4)*3;
		int popupHeight = deviceHeight/3;
		int textWidth = (popupWidth/5)*4;
		icTipText.setWidth(textWidth);
		ctTipText.setWidth(textWidth);
		ctPicText2.setWidth(textWidth);
		ctPicText.setWidth(textWidth);
		// Because the popup is created only once, its first width and height are kept on later
		// calls.
		if (helpPopup == null) {
			helpPopup = new PopupWindow(helpView, popupWidth, popupHeight, true);
		}
		helpPopup.setTouchable(true);
		helpPopup.setOutsideTouchable(true);
		helpPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		helpPopup.showAtLocation(swipCardView, Gravity.CENTER, 0, 0);

	}

	
	/**
	 * Message 1 comes from connectSelectedDevice; message 2 comes from onActivityResult with the
	 * pan in msg.obj.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 打开刷卡界面
				openCardReader();
				break;
			case 2: // 读卡成功，跳转输入手机号
				String pan = (String)msg.obj;
				Intent intent = new Intent(UIRzCreditHome.this,UIRzInputPhone.class);
				intent.putExtra("pan", pan);
				intent.putExtra("icLimit", icLimit);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from a search screen moves on to reading the card; other results
		// do nothing.
		if (768 == requestCode && resultCode == RESULT_OK ) {
			openCardReader();
		} else if (4097 == requestCode || 4098 == requestCode) {
			AppLog.info("date=========" + data);
			if (data != null) {
				String pan = data.getStringExtra("pan");
				if(!TextUtils.isEmpty(pan)){
					MessageSender.sendMessage(messageHandler, 2, pan);
				}else {
					this.finish();
				}
			} else {
				CommonUtils.showToast(UIRzCreditHome.this, "获取数据失败，请重试");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.tv_swip_card: //刷卡
			// rzRetry is true only after the FIRST/FAIL case in initViews, so the first attempt
			// goes to device selection or connection.
			if(!rzRetry){
				if(AppContext.getConnectStyle() == DeviceModel.NULL){//未选择设备 选择设备进行连接
					chooseDeviceAndConnect();
				}else {//已选择设备，直接尝试连接
					connectSelectedDevice();
				}
			}else {
				Intent intent = new Intent(UIRzCreditHome.this, UIRzXykTwo.class);
				intent.putExtra("pan", bankCardNo);
				startActivity(intent);
			}
			break;
		case R.id.tv_play_card://拍卡
			// Stores a fixed string in the shared AppContext.payAmount before the tap screen
			// opens; its result returns under request code 4098.
			AppContext.payAmount = "000000000001";
			Intent intent = new Intent(UIRzCreditHome.this, UINfcPay.class);
			intent.putExtra("businessType", 71);
			startActivityForResult(intent, 4098);
			break;
		case R.id.tv_swip_help://刷卡说明
			showSwipHelp();
			break;
		case R.id.tv_support_bank://查看可认证的银行
			startActivity(new Intent(UIRzCreditHome.this,UIRzSupportBank.class));
			break;
		case R.id.tv_see:
			if(helpPopup != null && helpPopup.isShowing()){
				helpPopup.dismiss();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_credit_home);
		// Registration runs before initViews, so it is done even when initViews finishes the
		// screen at once for SUCC/SUCC.
		ActivityStack.getInstance().registerSecondary(this);
		loadIntentExtras();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages so handleMessage cannot start screens after the activity is gone.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
	}
}
