/*
 * Runs the purchase-amount screen: the user types an amount, picks a settlement option and is then
 * sent to the card-reader screen for the configured device. Each onResume clears the stored
 * prefix, serial and status values and starts requestTransPrefix on a background thread. Its
 * result comes back as message 200 on the handler, which sets the balance, the amount hint and
 * which settlement views show. The OK button runs startConsume, which checks the amount, the
 * location setting, the settlement limits and device binding, then stores the amount in
 * AppContext. It then either posts message 100 at once or opens a Bluetooth search screen whose
 * RESULT_OK posts 100. Message 100 opens the swipe screen and may start a one-shot location fix.
 * The two checkbox listeners and AmountTextWatcher share settleType, balance, overLimit and
 * prefixCode, and write the chosen prefix code to AppContext.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSwipAndPIN;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.okhttp.responseBean.TransPrefixBean;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.listener.DebouncedClickListener;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.VipDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 普通交易
 */

public class ConsumeScreen extends Activity implements View.OnClickListener{
	private EditText amountInput;//用户输入的交易金额 
	private VipDialog vipDialog;//VIP特权升级提示框
	private Button vipButton;//VIP升级按钮
	private RelativeLayout vipFlagLayout;//VIP提示背景色
	private String vipLevel;//VIP特权提示框内容
	private LinearLayout t0Layout;
	private CheckBox t0CheckBox, t1CheckBox;
	/**
	 * Mirrors the T1 checkbox; set and cleared only by its listener.
	 */
	private boolean t1Selected;
	/**
	 * Mirrors the T0 checkbox; message 200 also sets it for the "T0" and default settle types.
	 */
	private boolean t0Selected;
	/**
	 * True only after a response with resultCode "00", a non-null result and openProduct "true";
	 * every other outcome of requestTransPrefix sets it false.
	 */
	private boolean productOpen;
	private LinearLayout productTypeLayout;
	private LinearLayout productTipsLayout;
	private TextView productTipsText;
	private TextView t1TipsText;
	/**
	 * Text put back when an edit breaks the amount pattern; empty text never updates it.
	 */
	private String lastValidInput="";//上次有效输入
	private int counter=0;//计数器
	/**
	 * Filled from limitAmount by message 200 and 0 until then; compared with the typed amount by
	 * the watcher and by startConsume.
	 */
	private float balance;//可用额度
	private String inputText;
	/**
	 * Kept so the hint can be restored when T0 is checked again after T1 swapped it out.
	 */
	private String balanceHint="";
	/**
	 * Server settle type; handled values are "T0", "T1" and "T0T1", with any other value treated
	 * like the default branch.
	 */
	private String settleType="";
	private String prefixCode="";// T1对应的通道参数号(DF42)，在requestTransPrefix()中获取
	/**
	 * Set by the watcher in "T0T1" mode when the amount exceeds balance; while true the T0
	 * listener reverts any change with a toast.
	 */
	private boolean overLimit = false;
	/**
	 * Kept so startLocation and onDestroy can unregister the previous listener from the shared
	 * location client.
	 */
	private BDLocationListener locationListener;

	/**
	 * 初始化消息处理器
	 */
	private Handler handler = new Handler() {
			// Created on the main thread, so messages posted from the request thread are handled
			// here on the UI thread. Every message dismisses the progress first.
			public void handleMessage(Message msg) {
				String str = "";
				CommonUtils.dismissProgress();
				switch (msg.what) {
					case 200: // 获取限额成功
						CommonUtils.hideLoading();
						// An empty or null payload leaves balance at its previous value.
						str = msg.obj == null ? "" : (String) msg.obj;
						if(!TextUtils.isEmpty(str)){
							balance = Float.parseFloat(str);
						}
						// The pattern always gives two decimals and no required integer digit:
						// 1234.5 becomes "1234.50" and 0.5 becomes ".50".
						DecimalFormat fPattern = new DecimalFormat(".00");
						String newBalance=fPattern.format(balance);

						balanceHint="剩余额度"+newBalance+"元";
						amountInput.setHint("剩余额度"+newBalance+"元");

						if(productOpen){
							productTypeLayout.setVisibility(View.VISIBLE);
							productTipsLayout.setVisibility(View.VISIBLE);
							productTipsText.setVisibility(View.VISIBLE);
							// With settle type "T0" there is nothing to choose, so T0 is checked
							// and all product views are hidden again.
							if(TextUtils.equals("T0",settleType)){
								t0CheckBox.setChecked(true);
								t0Selected=true;
								// T0结算：清空通道参数号
								AppContext.setPrefixCode(ConsumeScreen.this, "");
								productTypeLayout.setVisibility(View.GONE);
								productTipsLayout.setVisibility(View.GONE);
								productTipsText.setVisibility(View.GONE);
							}else if(TextUtils.equals("T1",settleType)){
								AppContext.setPrefixCode(ConsumeScreen.this, prefixCode);
								t1CheckBox.setChecked(true);
								t0Layout.setVisibility(View.INVISIBLE);
								t1TipsText.setText("目前仅支持T1结算，无产品费");
							}else {
								t0Selected=true;
								t0CheckBox.setChecked(true);
								AppContext.setPrefixCode(ConsumeScreen.this, "");
							}
						}else {
							productTypeLayout.setVisibility(View.GONE);
							productTipsLayout.setVisibility(View.GONE);
							productTipsText.setVisibility(View.GONE);
						}
						break;
					case -100: // 获取限额失败
						str = msg.obj == null ? "" : (String) msg.obj;
						CommonUtils.showToast(ConsumeScreen.this, str);
						break;
					// Sent by startConsume, or by onActivityResult after a search screen succeeds.
					case 100: // 开始刷卡
						startSwipeScreen();
						locateIfNeeded();
						break;
					default:
						break;
				}
		}
	};
	/**
	 * Each device model maps to its own swipe/PIN Activity, and every one gets businessType 21. A
	 * connect style that matches none of the listed models starts nothing.
	 */
	private void startSwipeScreen(){
		// 根据配置不同的刷卡器启动不同的界面:me11、me30、m35...
		if (AppContext.getConnectStyle()==DeviceModel.ME11){
			Intent intent = new Intent(ConsumeScreen.this,ME11SwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.M35){
			Intent intent = new Intent(ConsumeScreen.this,LDSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.C821){
			Intent intent = new Intent(ConsumeScreen.this,STSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.ME30){
			Intent intent = new Intent(ConsumeScreen.this,NLSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle() == DeviceModel.M1210){
			Intent intent = new Intent(ConsumeScreen.this, BBPOSSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.M188){
			Intent intent = new Intent(ConsumeScreen.this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.Qpos){
			Intent intent = new Intent(ConsumeScreen.this, QPSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.TY) {
			Intent intent = new Intent(ConsumeScreen.this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.IC){
			Intent intent = new Intent(ConsumeScreen.this,ICSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle()==DeviceModel.DL){
			Intent intent = new Intent(ConsumeScreen.this,DLSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}else if (AppContext.getConnectStyle() == DeviceModel.MF) {
			Intent intent = new Intent(ConsumeScreen.this, MFSwipAndPIN.class);
			intent.putExtra("businessType", 21); // 消费
			startActivity(intent);
		}

	}
	/**
	 * 显示VIP特权升级提示框
	 * @param activity 调用者界面
	 * @param cb 特权提示框进行操作时的回调接口
	 */
	private void showVipDialog(Activity activity, final CommonUtils.ConfirmCallback cb) {
		// Does nothing for a null activity or while the dialog is already showing, so taps cannot
		// stack dialogs.
		if(activity != null  && (vipDialog == null || !vipDialog.isShowing())){
			VipDialog.VipDialogBuilder builder = new VipDialog.VipDialogBuilder(activity);
			builder.setPositiveButton(
					activity.getResources().getString(R.string.vip_ok),
					new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The callback runs after the dismiss; onClick passes an empty
								// callback, so confirming only closes the dialog.
								cb.onConfirm();
							}
					});

			// The dialog is built only on the first show with the vipLevel current then. Later
			// calls reuse it, and the builder made on those calls is not used.
			if(vipDialog == null){
				vipDialog = builder.build(vipLevel);
			}

			vipDialog.show();

		}

	}

	@SuppressLint("NewApi")
	private void initViews(){
		AppLog.debug("普通交易输入交易金额界面");
		// 主头部
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_consume_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		productTypeLayout=(LinearLayout)findViewById(R.id.product_type_ll);
		productTipsLayout=(LinearLayout)findViewById(R.id.productTips);
		productTipsText=(TextView)findViewById(R.id.product_tips_0);
		t1TipsText=(TextView)findViewById(R.id.t1_tips);
		t0Layout=(LinearLayout)findViewById(R.id.t0_ll);
		t0CheckBox=(CheckBox)findViewById(R.id.checkBox_t0);
		t1CheckBox=(CheckBox)findViewById(R.id.checkBox_t1);
		t0CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While over the limit, any change to T0, including the uncheck caused by checking
				// T1, is reverted to unchecked with a toast.
				if (overLimit){
					CommonUtils.showToast(ConsumeScreen.this, "已经超过当日额度,请选择下个工作日到账");
					t0CheckBox.setChecked(false);
					return;
				}

				// Checking T0 unchecks T1, whose listener then clears t1Selected and the prefix
				// code.
				if(isChecked){
					t0Selected=true;
					amountInput.setHint(balanceHint);
					t1CheckBox.setChecked(false);
				}else {
					t0Selected=false;
				}
				// T0结算：清空通道参数号
				AppContext.setPrefixCode(ConsumeScreen.this,"");
			}
		});

		t1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// T0 and T1 stay mutually exclusive because each listener unchecks the other box.
				// The hint switches to a fixed string resource.
				if(isChecked){
					t1Selected=true;
					t0CheckBox.setChecked(false);
					amountInput.setHint(getString(R.string.trans_consume_mouey_tip));

					// 选择T1：设置T1对应的通道参数号
					AppContext.setPrefixCode(ConsumeScreen.this,prefixCode);
				}else {
					t1Selected=false;

					AppContext.setPrefixCode(ConsumeScreen.this,"");
				}
			}
		});
		findViewById(R.id.vip_info).setOnClickListener(this);
		// VIP升级
		vipButton = (Button)findViewById(R.id.vip_click);
		vipButton.setOnClickListener(this);
		vipFlagLayout=(RelativeLayout) findViewById(R.id.vip_flag);
		// Flag "S" or "Y" means VIP styling with the upgrade button enabled, and "N" means
		// non-VIP. Any other value also hides the info button.
		if(    TextUtils.equals("S", AppContext.getVipFlag())
			|| TextUtils.equals("Y", AppContext.getVipFlag())){
			// VIP
			vipFlagLayout.setBackground(getResources().getDrawable(R.drawable.bg_vip));
			findViewById(R.id.vip_image).setVisibility(View.VISIBLE);

			vipButton.setEnabled(true);
		}else if(TextUtils.equals("N", AppContext.getVipFlag())){
			//非VIP

			vipFlagLayout.setBackgroundColor(getResources().getColor(R.color.non_vip));
			findViewById(R.id.vip_image).setVisibility(View.GONE);
			vipButton.setEnabled(false);
		}else{
			// 未知
			vipFlagLayout.setBackgroundColor(getResources().getColor(R.color.non_vip));
			vipButton.setEnabled(false);

			findViewById(R.id.vip_info).setVisibility(View.INVISIBLE);
			findViewById(R.id.vip_image).setVisibility(View.GONE);
		}
		// Read here and used only when the VIP dialog is first built.
		vipLevel = AppContext.getVipContent();
		
		// 交易历史 TextView
		TextView orderText = (TextView)findViewById(R.id.main_head_right_text);
		orderText.setVisibility(View.VISIBLE);
		orderText.setText(R.string.tool_order_title);
		orderText.setOnClickListener(this);
		
		// ok button
		findViewById(R.id.ok).setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDebouncedClick(View v) {
					// Without a network connection the network settings open instead, and no
					// checks run.
					if(CommonUtils.checkNetwork(ConsumeScreen.this))
						startConsume();
					else{
						CommonUtils.openNetworkSettings(ConsumeScreen.this);
					}
				}
		});
		
		// 交易金额(有效格式：非空、非0、最多2位小数)
		amountInput = (EditText)findViewById(R.id.consume_input_edit);
		amountInput.setText("");
		// The watcher keeps the same EditText so it can rewrite the text and the cursor when an
		// edit is rejected.
		amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
		
		String merchantName = AppContext.getMerchantName();
		((TextView)findViewById(R.id.consume_to_merchant)).setText(merchantName);
	}

	/**
	 * 开始执行交易：校验金额->检查设备连接->开始刷卡
	 */
	private void startConsume() {
		// Checks run in this order: amount format, location services, settlement rules, device
		// binding, then connection per model. Any failure returns after a toast, a shake or a
		// settings screen.
		if(!validateAmount()){
			return;
		}
		if (!CommonUtils.isLocationEnabled(ConsumeScreen.this)) {
			CommonUtils.openLocationSettings(this);
			return;
		}
		if(productOpen){
			// With product open and neither box checked, only settle type "T0" may go on; every
			// other type asks for a payout date.
			if (!t0Selected &&!t1Selected){
				if(!TextUtils.equals("T0",settleType)){
					CommonUtils.showToast(ConsumeScreen.this, "请选择到账日期");
					return;
				}

			}
			// T1 only caps the amount at 50000. The other branch requires at least 15, no more
			// than balance and no more than 50000. For example, with balance 3000, T0 rejects
			// 3000.01 and 10 but accepts 3000.
			if (t1Selected){
				if (Float.parseFloat(amountInput.getText().toString())>50000){
					CommonUtils.showToast(ConsumeScreen.this, "刷卡金额不能大于5万元");
					return;
				}
			}else{
				if(Float.parseFloat(amountInput.getText().toString())<15){
					CommonUtils.showToast(ConsumeScreen.this, "刷卡金额不能低于15元");
					return;
				}
				if (balance<Float.parseFloat(amountInput.getText().toString())){
					CommonUtils.showToast(ConsumeScreen.this, "交易金额大于秒到额度，不能交易");
					return;
				}
				if (Float.parseFloat(amountInput.getText().toString())>50000){
					CommonUtils.showToast(ConsumeScreen.this, "刷卡金额不能大于5万元");
					return;
				}
			}
		}else{
			// With product closed, only the 50000 cap applies.
			if (Float.parseFloat(amountInput.getText().toString())>50000){
				CommonUtils.showToast(ConsumeScreen.this, "刷卡金额不能大于5万元");
				return;
			}
		}

		// A device must be bound before any reader connection is tried.
		if (!AppContext.isDbFlag()) {
			CommonUtils.showToast(ConsumeScreen.this, getString(R.string.bind_one_device_tip));
			return;
		}
		// 设置交易金额
		AppContext.transAmount=amountInput.getText().toString();
		AppContext.transAmountFormatted = CommonUtils.formatAmount(AppContext.transAmount);
		// 开始业务流程
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			if(!AppContext.deviceConnected){
				CommonUtils.showToast(ConsumeScreen.this, getString(R.string.connect_device_tips));
			}else{
				AppContext.transAmount = amountInput.getText().toString();// 交易金额赋值
				AppContext.transAmountFormatted = CommonUtils.formatAmount(AppContext.transAmount);
				MessageSender.sendMessage(handler, 100); // 开始刷卡流程
			}
			return;
		}else{
			// 交易金额赋值
			AppContext.transAmount = amountInput.getText().toString();
			
			AppContext.transAmountFormatted = CommonUtils.formatAmount(AppContext.transAmount);
			// start the current device connection
			if (AppContext.getConnectStyle() == DeviceModel.M35) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {
					Intent intent = new Intent(ConsumeScreen.this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				} else {
					MessageSender.sendMessage(handler, 100);
				}
			} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
					Intent intent = new Intent(ConsumeScreen.this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				} else {
					MessageSender.sendMessage(handler, 100);
				}
			} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
					Intent intent = new Intent(ConsumeScreen.this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				} else {
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.M1210){
				if(!AppContext.deviceConnected){
					CommonUtils.showToast(ConsumeScreen.this, getString(R.string.connect_device_tips));
				}else{
					AppContext.transAmount = amountInput.getText().toString();// 交易金额赋值
					AppContext.transAmountFormatted = CommonUtils.formatAmount(AppContext.transAmount);
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.M188){
				// M188 reads AppContext.btBbposConnectState rather than
				// CommonUtils.isDeviceConnected.
				if(!AppContext.btBbposConnectState){
					Intent intent = new Intent(ConsumeScreen.this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
				if(!CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
					Intent intent = new Intent(ConsumeScreen.this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.TY){
				if(!CommonUtils.isDeviceConnected(DeviceModel.TY)){
					Intent intent = new Intent(ConsumeScreen.this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.IC){
				if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
					Intent intent = new Intent(ConsumeScreen.this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.DL){
				if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
					Intent intent = new Intent(ConsumeScreen.this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}else if(AppContext.getConnectStyle() == DeviceModel.MF){
				if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
					Intent intent = new Intent(ConsumeScreen.this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}else{
					MessageSender.sendMessage(handler, 100);
				}
			}
		}
	}
	/**
	 * 对刷卡金额进行校验
	 */
	private boolean validateAmount() {
		// amount input animation
		boolean validated = false;
		// Rejects empty text, a trailing ".", a zero value and a leading zero not followed by ".".
		// For example, "0.5" and "12" pass, while "05", "12.", "0" and "0.00" shake. The watcher
		// limits input to digits and one dot, which keeps parseDouble from seeing other
		// characters.
		if (TextUtils.isEmpty(amountInput.getText().toString())) {
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shakeAnim);
		} else if (amountInput.getText().toString().endsWith(".")) {
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shakeAnim);
		} else if (0 == Double.parseDouble(amountInput.getText().toString())) {
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shakeAnim);
		} else if (amountInput.getText().toString().startsWith("0") && !amountInput.getText().toString().startsWith("0.")) {
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shakeAnim);
		} else {
			validated = true;
		}
		return validated;
	}
 
	/**
	 * 获取实时余额
	 */
	private void requestTransPrefix() {
		// The loading view shown here is hidden on every outcome: by the handler on success and
		// directly on each other path.
		CommonUtils.showLoading(this);
		new Thread(new Runnable() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					// The request sends cusNo from AppContext.getCompanyName and uses
					// AppContext.getLkValue as the key argument.
					params.put("cusNo", AppContext.getCompanyName());
					try {
						String respData = HttpUtil.request(params, AppContext.getLkValue(), "https://app.payment-service.example/mes/sec/transPrefix");
						Gson gson = new Gson();
						TransPrefixBean transprefixBean = null;

						// This is a plain substring test on the raw response, not a check of JSON
						// keys; Gson runs only when all five names appear somewhere in the text.
						boolean parseFlag = respData.contains("flag")
								&& respData.contains("openProduct")
								&& respData.contains("limitAmount")
								&& respData.contains("DF42")
								&& respData.contains("settleType");
						if (parseFlag) {
							transprefixBean = gson.fromJson(respData, TransPrefixBean.class);
							if (transprefixBean != null) {
								// 请求成功
								if (TextUtils.equals("00", transprefixBean.resultCode)) {
									if (transprefixBean.result != null) {
										if (TextUtils.equals("true", transprefixBean.result.openProduct)) {

											// These fields are written on the request thread
											// before message 200 is posted, and the handler reads
											// them afterwards.
											productOpen = true;
											prefixCode = transprefixBean.result.DF42;
											settleType = transprefixBean.result.settleType;
											// An empty limitAmount is sent as "", so the handler
											// keeps the previous balance.
											MessageSender.sendMessage(handler, 200,
												TextUtils.isEmpty(transprefixBean.result.limitAmount)?
													"": transprefixBean.result.limitAmount);
										}else{
											// On this path and the other failure paths no message
											// is sent, so settleType, balance and the hint keep
											// their earlier values.
											CommonUtils.hideLoading();
											productOpen = false;
										}

									}else{
										CommonUtils.hideLoading();
										productOpen = false;
									}

								} else { // 失败
									productOpen = false;
									CommonUtils.hideLoading();

								}

							} else {
								CommonUtils.hideLoading();
								productOpen = false;
							}
						} else {
							productOpen = false;
							CommonUtils.hideLoading();

						}
					} catch (WSError e) {
						// Only WSError is caught here.
						productOpen = false;
						CommonUtils.hideLoading();

					}
				}
			}).start();
	}

	private void locateIfNeeded(){
		// Called after the swipe screen is opened, so the location request runs alongside it.
		if(shouldLocate()){
			startLocation();
		}
	}

	/**
	 * 开始定位
	 */
	private void startLocation(){
		// Any exception from the location SDK is logged and swallowed, so a failed fix never
		// blocks the purchase.
		try{
			if(AppContext.locationClient != null){
				if(locationListener != null){
					// Removing the previous listener keeps one listener from this screen on the
					// shared client across repeated purchases.
					AppContext.locationClient.unregisterLocationListener(locationListener);
				}
				locationListener = new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						// A zero latitude or longitude counts as no fix and clears the stored
						// location. Otherwise five decimals are kept, so 12.3456789 and 98.7 are
						// saved as "T12.34568|98.70000".
						if(location.getLatitude() != 0l && location.getLongitude() != 0l){
							String newLatLon = "T" +
									String.format("%.5f", location.getLatitude())+
									"|" +
									String.format("%.5f", location.getLongitude());
							
							AppLog.debug("## latitude,lontitude: " + newLatLon);
							
							AppContext.saveLocation(ConsumeScreen.this,newLatLon);
							
							AppContext.uploadLocation(ConsumeScreen.this);
						}else{
							AppContext.clearLocation(ConsumeScreen.this);
							AppContext.saveLocation(ConsumeScreen.this,"");
						}
						
						// Stopping after the first callback turns the 1 ms scan span into a single
						// fix.
						if( AppContext.locationClient != null && AppContext.locationClient.isStarted() ){
							AppLog.debug("## locClient.stop..");
							AppContext.locationClient.stop();
						}
					}
				};
				AppContext.locationClient.registerLocationListener(locationListener);
				
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
				option.setCoorType("gcj02");// 返回的定位结果坐标系为gcj02
				option.setScanSpan(1);// 设置发起定位请求的间隔时间为1ms
				option.setIsNeedAddress(false);// 不返回地址
				AppContext.locationClient.setLocOption(option);
				AppContext.locationClient.start();
			}
		}catch(Exception e){
			AppLog.error("## locate SDK err",e);
		}
	}
	
	/**
	 * 是否应该定位
	 */
	private boolean shouldLocate(){
		// Locates when no last time is stored or when at least 30 minutes have passed. If the time
		// cannot be parsed it skips. For example, from 10:00:00 the check skips at 10:29:59 and
		// locates at 10:30:00. A time in the future gives negative minutes, so it skips.
		boolean should = true;
		String lastTime = AppContext.getLastLoginTime();
		AppLog.debug("## loc lastTime:" + lastTime);
		
		if("".equals(lastTime)){
			AppLog.debug("## no send time saved! locating..");
			return should;
		}
		
		try {
			Date lastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(lastTime);
			long minutes = (new Date().getTime() - lastDate.getTime() ) / (60*1000) ;
			if(minutes >= 30){
				AppLog.debug("## minutes >= 30! locating..");
				return should;
			}
		} catch (ParseException e) {
			AppLog.error("calcute locate time err",e);
			should = false;
			return should;
		}
		
		AppLog.debug("## minutes < 30! ignore..");
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 根据蓝牙搜索页面搜索的结果，判断是否需要刷卡
		if (resultCode == RESULT_OK) {
			// This runs for any request code; a cancelled or failed search leaves the screen as it
			// is.
			MessageSender.sendMessage(handler, 100);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		// Both VIP views open the same dialog.
		switch (v.getId()) {
			case R.id.main_head_back: // 返回
				finish();
				break;
			case R.id.main_head_right_text:
				// 跳转到交易历史界面
				startActivity(new Intent(ConsumeScreen.this, OrderScreen.class));
				break;
			case R.id.vip_info: // VIP升级提示对话框(点击特权说明)
			case R.id.vip_click: // VIP升级提示对话框(点击特权升级)
				showVipDialog(this, new  CommonUtils.ConfirmCallback() {
					@Override
					public void onConfirm() {
					}
				});
				break;
		}
		
	}

	/**
	 * 功能：交易金额输入校验监听器(只允许输入数字及最多2位小数)
	 */
	private class AmountTextWatcher implements TextWatcher {

		/**
		 * Allows digits with an optional "." or "." plus one or two digits: "12", "12.", "12.3"
		 * and "12.34" match, while "12.345", ".5" and "1.2.3" do not.
		 */
		private Pattern amountPattern= Pattern.compile("^[0-9]+([.]|[.][0-9]{1,2})?$");
		private EditText amountView;
		
		public AmountTextWatcher(EditText inputView){
			amountView = inputView;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			if(s!=null){
				inputText=s.toString();
				// In "T0T1" mode every edit compares the amount with balance and checks T0 or T1,
				// and the listeners uncheck the other box. overLimit is set before the box
				// changes, so when T0 was checked, going over the limit makes the T0 listener show
				// the over-limit toast.
				if ("T0T1".equals(settleType)){
					if(CommonUtils.parseAmount(inputText)<=balance){
						overLimit = false;
						// 未超额度：选择T0结算，清空通道参数号
						AppContext.setPrefixCode(ConsumeScreen.this,"");
						t0CheckBox.setChecked(true);
					}else if(CommonUtils.parseAmount(inputText)>balance){
						overLimit = true;
						// 超过额度：选择T1结算，设置T1对应的通道参数号
						AppContext.setPrefixCode(ConsumeScreen.this,prefixCode);
						t1CheckBox.setChecked(true);
					}
				}
				if(!TextUtils.isEmpty(s)) {
					Matcher matcher = amountPattern.matcher(s.toString());
					boolean validInput = matcher.find();
					// Rejected text is replaced with lastValidInput, and the cursor moves to its
					// end. For example, typing "5" after "12.34" gives "12.345", which is put back
					// to "12.34". The setText call re-enters this method with matching text, so it
					// stops after one round.
					if(validInput){
						lastValidInput = s.toString();
					}else{
						if("0.00".equals(s.toString())){
							amountView.setText("0.0");
							amountView.setSelection(3);
						}else{
							amountView.setText(lastValidInput);
							amountView.setSelection(lastValidInput.length());
						}
					}
				}
			}
			
		}
		@Override
		public void afterTextChanged(Editable s) {

			
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_layout_vip);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		// Pending messages are dropped and the handler is nulled so queued work does not touch the
		// destroyed screen. The location listener is unregistered from the shared client.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if(locationListener != null && AppContext.locationClient != null){
			AppContext.locationClient.unregisterLocationListener(locationListener);
			locationListener = null;
		}
		super.onDestroy();
	}
	

	
	@Override
	protected void onPause() {
		// For ME11, auto-connect is turned off while the screen is paused and turned back on in
		// onResume.
		CommonUtils.dismissProgress();
		super.onPause();
		if (AppContext.getConnectStyle()==DeviceModel.ME11){
			AppContext.setAutoConnect(false, ConsumeScreen.this);
		}

	}
	/**
	 * resume时请求获取T0请求参数、实时余额
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The stored values and the amount are cleared on every resume, including the return from
		// a swipe screen, so each purchase starts fresh. Clearing the amount also runs the
		// watcher.
		AppContext.setPrefixCode(ConsumeScreen.this,"");
		AppContext.setSerialValue(ConsumeScreen.this, "");
		AppContext.setStatusValue(ConsumeScreen.this, "");
		amountInput.setText("");
		requestTransPrefix();
		if (AppContext.getConnectStyle()==DeviceModel.ME11){
			AppContext.setAutoConnect(true, ConsumeScreen.this);
			return;
		}


	}

}
