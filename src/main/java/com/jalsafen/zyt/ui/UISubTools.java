/*
 * Runs a tools screen whose buttons start payment features, each routed by the card-reader model
 * stored in AppContext. When no model is chosen yet, routeBoundDevice reads the comma-separated
 * bound-device list from AppContext.getUpdateTime. With one entry it sets that model and usually
 * opens its Bluetooth search screen; with several it hands the list to a chooser. Credit repayment
 * and mobile recharge first check network and login. They then open the feature screen at once if
 * the reader is connected, or open the reader's search screen under request code 201 or 203, which
 * onActivityResult turns back into the feature screen. The fee-change query runs on a worker
 * thread and posts its outcome to resultHandler, which clears the busy flag that thread set.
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
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.ChangeTransFeeResult;
import com.jalsafen.utils.client.bean.HqbMainScreenResult;
import com.jalsafen.utils.client.bean.TXShowResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSwipAndPIN;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UISubTools extends Activity implements View.OnClickListener{
	
	/**
	 * Set on the fee-request worker thread before the HTTP call and cleared at the top of every
	 * resultHandler message, whatever its code, so a second click while a request is pending sends
	 * nothing.
	 */
	private Boolean busy = false;
	
	/**
	 * Registers this activity for the eleven tool buttons, reveals their row, shows the transfer
	 * row only when txShow is "0" or "2", and sets the header title; it must run after
	 * setContentView because every step goes through findViewById.
	 */
	private void bindClickListeners(){
		findViewById(R.id.tool_function_consume).setOnClickListener(this);
		findViewById(R.id.tool_function_order).setOnClickListener(this);
		findViewById(R.id.tool_function_yecx).setOnClickListener(this);
		findViewById(R.id.tool_function_ishua).setOnClickListener(this);
		findViewById(R.id.tool_function_lixibao).setOnClickListener(this);
		findViewById(R.id.tool_function_super_transfer).setOnClickListener(this);
		findViewById(R.id.tool_function_game_recharge).setOnClickListener(this);
		findViewById(R.id.tool_change_trans_fee).setOnClickListener(this);
		findViewById(R.id.tool_function_xykhk).setOnClickListener(this);
		findViewById(R.id.tool_function_sjcz).setOnClickListener(this);
		findViewById(R.id.tool_function_zztx).setOnClickListener(this);
		// sub_main's tool buttons sit in a row the home page keeps hidden: shown here
		((View) findViewById(R.id.tool_function_consume).getParent()).setVisibility(View.VISIBLE);
		//获取到txShow来确定转账提现按钮的显示
		if("0".equals(AppContext.getTxShow())||"2".equals(AppContext.getTxShow())){
			// Any other txShow value, null included, leaves the row at its layout default;
			// resultHandler's 14193 case can reveal it later.
			findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
		}
		TextView txtTitle = (TextView)findViewById(R.id.main_head_title);
		txtTitle.setText(R.string.tab_title_tool);
	}
	
	/**
	 * Returns false only when several devices are bound and the chooser opens; every other path
	 * returns true, error toasts included. For example "M35" sets DeviceModel.M35 and opens
	 * BtSearchLandi, while "M35,C821" splits into two entries that both go to ChoseDevice. onClick
	 * ignores the returned value.
	 */
	private boolean routeBoundDevice(){
		boolean done = true;
		// Empty or null means the device list was never fetched and falls to the final else; "N"
		// means it was fetched but holds no device.
		if(!TextUtils.isEmpty(AppContext.getUpdateTime())){
			if("N".equals(AppContext.getUpdateTime())){
				CommonUtils.showMessage(this, getString(R.string.bind_no_device));
			}
			else{
				// String.split drops trailing empty entries, so "M35," still counts as a single
				// device and takes the one-device path.
				String[] deviceTypes = AppContext.getUpdateTime().split(",");
				if(deviceTypes.length == 1){
					AppLog.logDebug("only one device:" + deviceTypes[0]);
					// M35 and LD18 both map to DeviceModel.M35 and the same search screen.
					if("M35".equals(deviceTypes[0])||"LD18".equals(deviceTypes[0])){
						//选择蓝迪M35
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.M35);
						startActivity(new Intent(UISubTools.this, BtSearchLandi.class));
					}
					//盛泰C821
					else if("C821".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.C821);
						startActivity(new Intent(UISubTools.this, BtSearchDralero.class));
					}
					//新大陆ME30
					else if("ME30".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.ME30);
						startActivity(new Intent(UISubTools.this, BtSearchNewLand.class));
					}
					else if("ME11".equals(deviceTypes[0])){
						// ME11, M1210 and M188 only record the model and open no search screen, so
						// the user stays here and must click again, which then takes the model-set
						// path in onClick.
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.ME11);
					}
					else if("M1210".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.M1210);
						AppLog.logDebug("DevizeType--bbpos");
					}else if("M188".equals(deviceTypes[0])){
						//中孚M188
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.M188);
						AppLog.logDebug("DevizeType--M188");
					}
					else if("A19".equals(deviceTypes[0])||"A14".equals(deviceTypes[0])){
						//mpos
						if("A19".equals(deviceTypes[0])){
							// A19 and A14 both map to DeviceModel.Qpos, so the stored connect
							// style is the only trace here of which one was bound.
							AppContext.setConnectStyle(this,"A19");
						}else if("A14".equals(deviceTypes[0])){
							AppContext.setConnectStyle(this,"A14");
						}
						// The model is set after the connect style so both are stored before
						// QPBtSearchQpos starts.
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.Qpos);
						startActivity(new Intent(UISubTools.this, QPBtSearchQpos.class));
					}
					//添通fuiou
					else if("TY633".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.TY);
						startActivity(new Intent(UISubTools.this, BtSearchTy.class));
					}
					//IC
					else if("I21B".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.IC);
						startActivity(new Intent(UISubTools.this, BtSearchIC.class));
					}
					//读易通
					else if("P27".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.DL);
						startActivity(new Intent(UISubTools.this, BtSearchDL.class));
					}
					//MF
					else if("MF60".equals(deviceTypes[0])){
						AppContext.setDeviceModel(UISubTools.this, DeviceModel.MF);
						startActivity(new Intent(UISubTools.this, BtSearchMF.class));
					}
					else{
						// An unrecognised code leaves the stored model unchanged and only shows
						// the code in a toast.
						CommonUtils.showMessage(this, "unknown device:" + deviceTypes[0]);
					}
				}
				else{
					Intent intent = new Intent(UISubTools.this, ChoseDevice.class);
					// The cast makes putExtra store a CharSequence array rather than a String
					// array.
					intent.putExtra("deviceTypes", (CharSequence[]) deviceTypes);
					startActivity(intent);
					// False because no model has been set on this path.
					done = false;
				}
			}
		}
		else{
			//没有联网获取这此参数
			CommonUtils.showMessage(this, getString(R.string.bind_no_device));
		}
		return done;
	}
	
	/**
	 * After the network and login guards, opens MobileRechargeScreen at once when the model's
	 * reader is connected, or the model's search screen with code 203 so onActivityResult opens
	 * MobileRechargeScreen after a successful connect. Models with no branch, such as NULL, M1210
	 * or M188, fall through with no action.
	 */
	private void startMobileRecharge(){
		if(!(CommonUtils.isNetworkConnected(UISubTools.this))){
			CommonUtils.showNoNetwork(UISubTools.this);
		}
		else if(!AppContext.isLoggedInFlag()){
			CommonUtils.showNotLoggedIn(UISubTools.this);
		}
		else{
			// ME11 is checked through the AppContext.deviceConnected flag, not isDeviceConnected,
			// and has no search screen; unconnected it only shows a tip. Connected, the screen
			// opens and, as ME11 matches none of the chain below, nothing more runs.
			if(AppContext.getDeviceModel() == DeviceModel.ME11){
				if(!AppContext.deviceConnected) {
					CommonUtils.showMessage(UISubTools.this, getString(R.string.connect_device_tips));
					return;
				}
				else {
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			if (AppContext.getDeviceModel() == DeviceModel.M35){
				if(!CommonUtils.isDeviceConnected(DeviceModel.M35)){
					Intent intent = new Intent(UISubTools.this, BtSearchLandi.class);
					// The code goes both into the extra and to startActivityForResult; 203 is the
					// value onActivityResult maps back to MobileRechargeScreen.
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			else if(AppContext.getDeviceModel() == DeviceModel.C821){
				if(!CommonUtils.isDeviceConnected(DeviceModel.C821)){
					Intent intent = new Intent(UISubTools.this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			else if(AppContext.getDeviceModel() == DeviceModel.ME30){
				if(!CommonUtils.isDeviceConnected(DeviceModel.ME30)){
					Intent intent = new Intent(UISubTools.this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			else if(AppContext.getDeviceModel() == DeviceModel.Qpos){
				//mpos
				if(!CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
					Intent intent = new Intent(UISubTools.this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			//添通fuiou
			else if(AppContext.getDeviceModel() == DeviceModel.TY){
				if(!CommonUtils.isDeviceConnected(DeviceModel.TY)){
					Intent intent = new Intent(UISubTools.this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			else if(AppContext.getDeviceModel() == DeviceModel.IC){
				//IC
				if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
					Intent intent = new Intent(UISubTools.this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			else if(AppContext.getDeviceModel() == DeviceModel.DL){
				//读易通
				if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
					Intent intent = new Intent(UISubTools.this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
			//MF
			else if(AppContext.getDeviceModel() == DeviceModel.MF){
				if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
					Intent intent = new Intent(UISubTools.this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}
				else{
					startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
				}
			}
		}
	}
	
	/**
	 * Same structure as startMobileRecharge, but the target is CCPBMain and the round-trip code is
	 * 201. The two model chains must be kept in step: a model present in one and absent from the
	 * other makes that feature do nothing for it.
	 */
	private void startCreditRepayment(){
		if(!(CommonUtils.isNetworkConnected(UISubTools.this))){
			CommonUtils.showNoNetwork(UISubTools.this);
		}
		else if(!AppContext.isLoggedInFlag()){
			CommonUtils.showNotLoggedIn(UISubTools.this);
		}
		else{
			// ME11 relies on the connected flag with no search screen; the chain below has no ME11
			// branch, so at most one launch happens.
			if(AppContext.getDeviceModel() == DeviceModel.ME11){
				if(!AppContext.deviceConnected) {
					CommonUtils.showMessage(UISubTools.this, getString(R.string.connect_device_tips));
					return;
				}
				else {
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			if (AppContext.getDeviceModel() == DeviceModel.M35){
				if(!CommonUtils.isDeviceConnected(DeviceModel.M35)){
					Intent intent = new Intent(UISubTools.this, BtSearchLandi.class);
					// 201 is what onActivityResult maps to CCPBMain once the search screen returns
					// RESULT_OK.
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.C821){
				if(!CommonUtils.isDeviceConnected(DeviceModel.C821)){
					Intent intent = new Intent(UISubTools.this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.ME30){
				if(!CommonUtils.isDeviceConnected(DeviceModel.ME30)){
					Intent intent = new Intent(UISubTools.this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.Qpos){
				//mpos
				if(!CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
					Intent intent = new Intent(UISubTools.this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.TY){
				//Fuiou
				if(!CommonUtils.isDeviceConnected(DeviceModel.TY)){
					Intent intent = new Intent(UISubTools.this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.IC){
				//IC
				if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
					Intent intent = new Intent(UISubTools.this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			else if(AppContext.getDeviceModel()==DeviceModel.DL){
				//读易通
				if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
					Intent intent = new Intent(UISubTools.this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
			//MF
			else if(AppContext.getDeviceModel()==DeviceModel.MF){
				if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
					Intent intent = new Intent(UISubTools.this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else{
					startActivity(new Intent(UISubTools.this, CCPBMain.class));
				}
			}
		}
	}
	
	/**
	 * Runs the fee-change query on a new thread so the network call stays off the main thread; it
	 * sends 4097 with the parsed ChangeTransFeeResult, 32 with a WSError, or 4098 for any other
	 * exception, and resultHandler acts on them on the main thread.
	 */
	private void requestChangeTransFee(){//调交易费率变更申请
		Thread t = new Thread(){
			@Override
			public void run(){
				// With no network only a message is shown; busy is not touched and no loading
				// indicator is raised.
				if(!(CommonUtils.isNetworkConnected(UISubTools.this))){
					CommonUtils.showMessage(UISubTools.this, getString(R.string.network_not_connected));
				}
				else{
					CommonUtils.showLoading(UISubTools.this);
					//上一个请求未返回时不重复发起
					if(!busy){
						// Set before the request and cleared by resultHandler, so the flag spans
						// the whole round trip.
						busy = true;
						try{
							String url =  "https://app.pay.example/mes/cflv/amq";
							// Three AppContext values go out under the keys oc, lk and pm, with an
							// empty body string passed alongside.
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("oc", AppContext.getOcValue());
							parameters.put("lk", AppContext.getLkValue());
							parameters.put("pm", AppContext.getTfjDeviceUid());
							String postData = "";
							String response = HttpUtil.post(parameters, postData, url);
							ChangeTransFeeResult result = JsonResponseParser.parseChangeTransFee(response);
							// Parsing happens here on the worker thread, so the handler only
							// receives a ready result object.
							MessageSender.send(resultHandler, 4097, result);
						}
						catch (WSError e){
							// WSError is caught before Exception so server errors keep their code
							// and message for case 32; any other exception becomes the bare 4098.
							MessageSender.send(resultHandler, 32, e);
						}
						catch (Exception e){
							MessageSender.send(resultHandler, 4098);
						}
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so the no-argument
	 * Handler runs its messages on the main looper; each message clears busy and dismisses the
	 * loading indicator before the switch.
	 */
	private Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			busy = false;
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 1046:
				// 1046 forwards an HqbMainScreenResult to UIHQBProfit, tagged with "UISubTools"
				// under "classname".
				HqbMainScreenResult mainScreenData = (HqbMainScreenResult) msg.obj;
				Intent intent = new Intent(UISubTools.this, UIHQBProfit.class);
				intent.putExtra("mainScreenData", mainScreenData);
				intent.putExtra("classname","UISubTools");
				startActivity(intent);
				break;
			// 32 carries the WSError from the worker thread; its code picks the branch and, for
			// some codes, its message text picks the action.
			case 32:
				WSError wse = (WSError) msg.obj;
				// For code 838 the text "123" opens UIHqbProtocol and any other text goes to
				// MessageSender.sendWsError; code 1364 follows the same shape with "E0" opening
				// UILogin.
				if(wse.getErrCode() == 838){
					if("123".equals(wse.getMessage())){
						startActivity(new Intent(UISubTools.this, UIHqbProtocol.class));	
					}else {
						MessageSender.sendWsError(UISubTools.this, wse);
					}
				}else if(wse.getErrCode() == 1364){
					if("E0".equals(wse.getMessage())){
						startActivity(new Intent(UISubTools.this, UILogin.class));
					}else {
						MessageSender.sendWsError(UISubTools.this, wse);
					}
				}
				//后台验证Session是否失效
				else if(wse.getErrCode()==33)
				{
					// Code 33 shows a toast only for "E0" and otherwise does nothing; return here
					// has the same effect as break since nothing follows the switch.
					if("E0".equals(wse.getMessage()))
					{
						CommonUtils.showMessage(UISubTools.this, "登录过期，请重新登录");
					}
					return ;
				}
				else{
					// Other codes go to CommonUtils.handleWsError first; when it returns false the
					// error's own message is shown.
					if(!CommonUtils.handleWsError(UISubTools.this, wse)) {
						CommonUtils.showMessage(UISubTools.this, wse.getMessage());
					}
				}
				break;
			case -200:
				String errorMsg = (String) msg.obj;
				// -200 carries an optional String; null falls back to a fixed failure text.
				CommonUtils.showMessage(UISubTools.this, errorMsg==null?"获取数据失败":errorMsg);
				break;
			
			case 4097://获取交易费修改审核数据
				ChangeTransFeeResult feeRsult = (ChangeTransFeeResult) msg.obj;
				// An INIT status blocks a new request with an in-review message. Otherwise
				// auditCount above 2 blocks it: a count of 2 still opens UIChangeTransFree, while
				// a count of 3 shows the limit message.
				if("INIT".equals(feeRsult.auditStatus)){
					CommonUtils.showMessage(UISubTools.this,"正在审核中" );
				}else{
					if(feeRsult.auditCount>2){
						CommonUtils.showMessage(UISubTools.this,"次数超限:每天至多两次" );
					}else{
						Intent intent2 = new Intent(UISubTools.this,UIChangeTransFree.class);
						// The whole result travels as the feeRsult extra, so ChangeTransFeeResult
						// has to be Serializable or Parcelable for putExtra to accept it.
						intent2.putExtra("feeRsult", feeRsult);
						startActivity(intent2);
					}
				}
				break;
			case 4098://获取交易费修改审核数据失败
				CommonUtils.showMessage(UISubTools.this, "获取数据失败");
				break;
			case 14193:
				// A null result is ignored. Code "00" stores the flag as txShow and then
				// re-checks txShow; "E0" sends the user to login.
				TXShowResult txShowResult = (TXShowResult) msg.obj;
				if(txShowResult!=null){
					if("00".equals(txShowResult.resultCode)){
						AppContext.setTxShow(UISubTools.this,txShowResult.flag);
						// Only the show case is handled; a flag other than "0" or "2" leaves the
						// row as it was, since nothing here hides it.
						if("0".equals(AppContext.getTxShow())||"2".equals(AppContext.getTxShow())){
							findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
						}
					}else if("E0".equals(txShowResult.resultCode)){
						CommonUtils.showMessage(UISubTools.this, "登录过期，请重新登录");
						Intent intent2 = new Intent(UISubTools.this, UILogin.class);
						startActivity(intent2);
					}
				}
				break;
			case 14194:
				// A failed txShow fetch is only logged; the transfer row keeps its current
				// visibility.
				AppLog.logEvent("GET_TX_FAIL");
				break;
			case 200:
				// Posted by the consume click once a model is set; it stores the current model
				// again before opening ConsumeScreen.
				AppContext.setDeviceModel(UISubTools.this, AppContext.getDeviceModel());
				startActivity(new Intent(UISubTools.this,ConsumeScreen.class));
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Only RESULT_OK continues a flow: 201 opens CCPBMain, 203 opens MobileRechargeScreen, and 202
	 * picks a swipe-and-PIN screen by model with businessType 41. A cancelled search leaves the
	 * user on this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 201){
				startActivity(new Intent(UISubTools.this, CCPBMain.class));
			}
			else if(requestCode == 202){
				// Qpos, ME11, M1210 and M188 have no branch here, so 202 with those models opens
				// nothing.
				if(AppContext.getDeviceModel() == DeviceModel.M35){
					Intent i = new Intent(UISubTools.this, LDSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				else if(AppContext.getDeviceModel() == DeviceModel.C821){
					Intent i = new Intent(UISubTools.this, STSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				else if(AppContext.getDeviceModel() == DeviceModel.ME30){
					//启动新大陆的交易刷卡及输入密码页
					Intent i = new Intent(UISubTools.this, NLSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				//添通fuiou
				else if(AppContext.getDeviceModel() == DeviceModel.TY){
					Intent i = new Intent(UISubTools.this, TYSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				//IC
				else if(AppContext.getDeviceModel() == DeviceModel.IC){
					Intent i = new Intent(UISubTools.this, ICSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				//读易通
				else if(AppContext.getDeviceModel() == DeviceModel.DL){
					Intent i = new Intent(UISubTools.this, DLSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				//MF
				else if(AppContext.getDeviceModel() == DeviceModel.MF){
					Intent i = new Intent(UISubTools.this, MFSwipAndPIN.class);
					i.putExtra("businessType", 41);
					startActivity(i);
				}
				
			}
			else if(requestCode == 203){//手机充值
				startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
			}
		}
		// The superclass call runs for every result, after any launch above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Features that need a reader check for DeviceModel.NULL first and fall back to
	 * routeBoundDevice; once a model is set they store it again through setDeviceModel before
	 * going on.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			UISubTools.this.finish();
			break;
		case R.id.main_head_right:
			Intent intent = new Intent(UISubTools.this, UINotice.class);
			startActivity(intent);
			break;
		case R.id.tool_function_consume:
			if(AppContext.getDeviceModel() == DeviceModel.NULL){
				routeBoundDevice();
			}
			else{
				// Consume goes through resultHandler's 200 case instead of launching directly,
				// which also clears busy and dismisses any loading indicator.
				MessageSender.send(resultHandler, 200);
			}
			break;
		case R.id.tool_function_xykhk:
			if(AppContext.getDeviceModel() == DeviceModel.NULL){
				routeBoundDevice();
			}
			else{
				// M1210 and M188 are refused here, so startCreditRepayment never receives them
				// from this button.
				if (AppContext.getDeviceModel() == DeviceModel.M1210||AppContext.getDeviceModel() == DeviceModel.M188) {
					CommonUtils.showMessage(UISubTools.this, "此款机具尚不支持信用卡还款");
				}else{
					
					AppContext.setDeviceModel(this, AppContext.getDeviceModel());
					startCreditRepayment();
				}
				
			}
			break;
		case R.id.tool_function_sjcz:
			if(AppContext.getDeviceModel() == DeviceModel.NULL){
				routeBoundDevice();
			}
			else{
				if (AppContext.getDeviceModel() == DeviceModel.M1210||AppContext.getDeviceModel() == DeviceModel.M188) {
					CommonUtils.showMessage(UISubTools.this, "此款机具尚不支持话费充值");
				}else{
					AppContext.setDeviceModel(this, AppContext.getDeviceModel());
					startMobileRecharge();
				}
			}
			break;
		case R.id.tool_function_yecx:
			// yecx, lixibao, super_transfer and game_recharge only show the waitfor string.
			CommonUtils.showMessage(UISubTools.this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_lixibao:
			CommonUtils.showMessage(UISubTools.this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_order:
			if(AppContext.getDeviceModel() == DeviceModel.NULL){
				routeBoundDevice();
			}
			else{
				AppContext.setDeviceModel(this, AppContext.getDeviceModel());
				// Orders open OrderScreen directly, with no reader-connection check.
				startActivity(new Intent(UISubTools.this, OrderScreen.class));
			}
			
			break;
		case R.id.tool_function_super_transfer:
			CommonUtils.showMessage(UISubTools.this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_game_recharge:
			CommonUtils.showMessage(UISubTools.this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_ishua:
			// Three outcomes: merchant code "9998" without the db flag opens IshuaFunc with no
			// device check; the db flag set, with any code, needs a model and routes through
			// routeBoundDevice if none; neither shows the no-device message.
			String merchantCode = AppContext.getMerchantCategoryCode();
			if("9998".equals(merchantCode)||AppContext.isDbFlag()){
				if("9998".equals(merchantCode)&&!AppContext.isDbFlag()){
					Intent intent2 = new Intent(UISubTools.this, IshuaFunc.class);
					startActivity(intent2);
				}else{
					if(AppContext.getDeviceModel() == DeviceModel.NULL){
						routeBoundDevice();
					}
					else{
						AppContext.setDeviceModel(this, AppContext.getDeviceModel());
						Intent intent2 = new Intent(UISubTools.this, IshuaFunc.class);
						startActivity(intent2);
					}
				}
			}else{
				CommonUtils.showMessage(UISubTools.this, getString(R.string.bind_no_device));
			}
			break;
		case R.id.tool_change_trans_fee://申请费率修改
			// Needs no device model; only the network check and the busy flag gate it.
			requestChangeTransFee();
			break;
		case R.id.tool_function_zztx:
			// Switches the parent navigation to tab index 2 and performs a click on its
			// applicationLayout, both reached through static fields of UINavi rather than through
			// this activity.
			UINavi.tabHost.setCurrentTab(2);
			UINavi.applicationLayout.performClick();
			break;
		}
	}

	/**
	 * The layout must be set before bindClickListeners looks up views; the model already held is
	 * then stored again with this activity as the context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_main);
		bindClickListeners();
		AppContext.setDeviceModel(this, AppContext.getDeviceModel());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(AppContext.getDeviceModel()==DeviceModel.M1210){
        	AppContext.setTfjActive(false, this);
        	AppContext.setDeviceModel(this, DeviceModel.M1210);
        	AppContext.setLandiActive(true, this);
        }else if(AppContext.getDeviceModel()==DeviceModel.ME11){
        	AppContext.setLandiActive(false, this);
        	AppContext.setDeviceModel(this, DeviceModel.ME11);
        	AppContext.setTfjActive(true, this);
        }
	}
}
