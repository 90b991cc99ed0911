/*
 * Shows the progress of a limit-raising flow that has two checks, a face check and a credit check.
 * On each resume, requestRaiseInfo posts a request to a worker, parses the reply and sends it to
 * the handler. On the main thread the handler calls updateStatus, which fills the limit, tip and
 * status views and copies the limits and status codes into fields. onClick later reads those
 * fields to choose the next screen and fill its extras. The two rows get their click listener only
 * inside updateStatus, so they do not respond until a recognised status has arrived.
 */
package com.jalsafen.zyt.ui.creditrz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.response.RzProcessStatusBean;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UIFaceRecogntion;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class UIRzHome extends Activity implements OnClickListener{
	private TextView limitView;
	private TextView faceStatusView;
	private TextView creditStatusView;
	private RelativeLayout faceLayout;
	private RelativeLayout creditLayout;
	
	private TextView faceTipView;
	private TextView creditTipView;
	/**
	 * Set on the main thread before a request is posted and cleared by the worker on both the
	 * success and the failure path. While it is true, requestRaiseInfo does not post another
	 * request.
	 */
	private boolean requesting = false;
	/**
	 * These are final fields with constant initialisers, which lets them serve as case labels in
	 * the handler's switch.
	 */
	public final int statusOkWhat = 0x122;
	public final int statusErrorWhat = 0x123;
	
	/**
	 * Set true only by a successful status in a reply. faceVerified goes back to false on UNVALDT
	 * or FAIL, but nothing in this class resets creditVerified.
	 */
	private boolean faceVerified = false;
	private boolean creditVerified = false;
	/**
	 * Copied from the latest reply with returnCode "00" and forwarded as intent extras. They hold
	 * empty strings until such a reply arrives.
	 */
	private String creditStatus = "";
	private String creditCheckInfo = "";
	private String bankCardNo = "";
	private String faceLimit = "";
	private String icLimit = "";
	private String magNoCheckLimit = "";
	private String magCheckLimit = "";
	/**
	 * 增信进度主页
	 */
	public UIRzHome() {
		super();
	}

	private void initViews(){
		((TextView)findViewById(R.id.title)).setText(getString(R.string.rz_xyk_home_title));
		findViewById(R.id.iv_back).setOnClickListener(this);
		limitView = (TextView)findViewById(R.id.tv_limit);
		faceLayout = (RelativeLayout) findViewById(R.id.rl_face_de);
		creditLayout = (RelativeLayout) findViewById(R.id.rl_credit_rz);
		
		faceStatusView = (TextView) findViewById(R.id.tv_face_status);
		creditStatusView = (TextView) findViewById(R.id.tv_credit_status);
		
		faceTipView =  (TextView) findViewById(R.id.tv_face_tip);
		creditTipView =  (TextView) findViewById(R.id.tv_credit_tip);
	}
	
	
	/**
	 * Built during activity construction on the main thread, so messages sent from the worker are
	 * handled on the UI thread, where the views may be changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case statusOkWhat:
				RzProcessStatusBean bean = (RzProcessStatusBean) msg.obj;
				if(bean != null){
					updateStatus(bean);
				}
				break;
			case statusErrorWhat:
				RzProcessStatusBean bean1 = (RzProcessStatusBean) msg.obj;
				if(bean1 != null){
					if(TextUtils.isEmpty(bean1.returnMsg)){
						CommonUtils.showToast(UIRzHome.this, getString(R.string.rz_my_limit_credit_rz_obtain_data_ex));
					}else{
						CommonUtils.showToast(UIRzHome.this, bean1.returnMsg);
					}
				}
				break;
			}
		}
	};

	private void updateStatus(RzProcessStatusBean bean){
		// Only a returnCode of "00" with a non-null result changes the screen. Any other reply
		// shows its returnMsg, or a generic message when that is empty.
		if(TextUtils.equals("00", bean.returnCode) && bean.result != null){
			RzProcessStatusBean.Result result = bean.result;
			faceLimit = result.faceLimit;
			icLimit = result.icLimit;
			magNoCheckLimit = result.magNoCheckLimit;
			magCheckLimit = result.magCheckLimit;
			// 是否刷脸
			if (TextUtils.equals("true", result.isVeriface)) {
				faceLayout.setVisibility(View.VISIBLE);
			} else {
				faceLayout.setVisibility(View.GONE);
			}
			//amountLimit
			if(!TextUtils.isEmpty(result.amountLimit)){
				// The pattern groups thousands and forces two decimals: 12345.5 prints as
				// "12,345.50". Because no integer digit is required, 0.5 prints as ".50".
				DecimalFormat format = new DecimalFormat();
				format.applyPattern("##,###.00");
				limitView.setText(format.format(CommonUtils.parseAmount(result.amountLimit)));
			}
			
			//context
			if(!TextUtils.isEmpty(result.context)){
				try {
					// The face tip and the credit tip come joined by '|', which is escaped because
					// split takes a regex. For "abc", or "abc|" whose trailing empty part is
					// dropped, con has one element, so con[1] throws and both tips fall back to
					// the built-in strings.
					String[] con = result.context.split("\\|");
					faceTipView.setText(con[0]);
					creditTipView.setText(con[1]);
				} catch (Exception e) {
					creditTipView.setText(getString(R.string.rz_my_limit_credit_tip));
					faceTipView.setText(getString(R.string.rz_my_limit_face_tip));
				}
			}
			
			creditStatus = result.creditStatus;
			creditCheckInfo = result.creditCheckInfo;
			bankCardNo = result.bankCardNo;
			
			// UNVALDT, FAIL, NOSUPPORT and MAXCOUNT all give the same not-verified label in red.
			// Only SUCC looks further at creditCheckInfo. An unknown code leaves the label and the
			// click handling as they were.
			if(TextUtils.equals("UNVALDT", creditStatus)){
				 // 认证详情 -- 未认证
				creditStatusView.setText("未认证");
				creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
				creditLayout.setOnClickListener(this);
			}else if(TextUtils.equals("FAIL", creditStatus)){
				 // 认证详情 -- 未认证
				creditStatusView.setText("未认证");
				creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
				creditLayout.setOnClickListener(this);
			}else if(TextUtils.equals("SUCC", creditStatus)){
				// Only SUCC together with SUCC sets creditVerified and uses the blue colour.
				// FIRST, AUTHING and FAIL each get their own label in red.
				if(TextUtils.equals("SUCC", creditCheckInfo)){ // 认证详情-- 已认证
					creditVerified = true;
					creditStatusView.setText("已认证");
					creditStatusView.setTextColor(getResources().getColor(R.color._0096FF));
					creditLayout.setOnClickListener(this);
				}else if(TextUtils.equals("FIRST", creditCheckInfo)){ // 认证详情-- 还差一步
					creditStatusView.setText("还差一步");
					creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
					creditLayout.setOnClickListener(this);
				}else if(TextUtils.equals("AUTHING", creditCheckInfo)) { // 认证详情-- 审核中
					creditStatusView.setText("审核中");
					creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
					creditLayout.setOnClickListener(this);
				}else if(TextUtils.equals("FAIL", creditCheckInfo)) { // 认证详情-- 审核失败
					creditStatusView.setText("审核失败");
					creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
					creditLayout.setOnClickListener(this);
				}
			}else if(TextUtils.equals("NOSUPPORT", creditStatus)){
				// 认证详情-- 未认证
				creditStatusView.setText("未认证");
				creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
				creditLayout.setOnClickListener(this);
			}else if(TextUtils.equals("MAXCOUNT", creditStatus)){
				// 认证详情-- 未认证
				creditStatusView.setText("未认证");
				creditStatusView.setTextColor(getResources().getColor(R.color._FF323C));
				creditLayout.setOnClickListener(this);
			}
			
			// 人脸认证
			if(TextUtils.equals("SUCC", result.verifaceInfo)){ // 认证详情 -- 已认证
				faceVerified = true;
				faceStatusView.setText("已认证");
				faceStatusView.setTextColor(getResources().getColor(R.color._0096FF));
				faceLayout.setOnClickListener(this);
			}else if(TextUtils.equals("UNVALDT", result.verifaceInfo) 
					|| TextUtils.equals("FAIL", result.verifaceInfo)){ // 认证详情 -- 未认证
				faceVerified = false;
				faceStatusView.setText("未认证");
				faceStatusView.setTextColor(getResources().getColor(R.color._FF323C));
				faceLayout.setOnClickListener(this);
			}
		}else{
			if(!TextUtils.isEmpty(bean.returnMsg)){
				CommonUtils.showToast(this, bean.returnMsg);
			}else{
				CommonUtils.showToast(this, getString(R.string.rz_my_limit_credit_rz_obtain_data_ex));
			}
		}
	}
	
	/**
	 * 查询增信进度
	 */
	private void requestRaiseInfo(){
		// The progress indicator is shown even when a request is already running. The worker of
		// that running request dismisses it.
		if(!CommonUtils.isNetworkConnected(this)){
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		}else{
			CommonUtils.showProgress(UIRzHome.this);
			if(!requesting){
				requesting = true;
				// The network call and parsing run off the main thread. The result reaches the
				// views only through the handler.
				AppContext.singleExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try{
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCompanyName());
							params.put("phoneMAC", AppContext.getTfjDeviceUid());
							params.put("loginKey", AppContext.getLkValue());
							String url = "https://app.service.example/mes/auth/findRaiseInfoNew";
							// The login key is sent both as a form parameter and as a separate
							// argument to post.
							String re = HttpUtil.post(params, AppContext.getLkValue(), url);
							AppLog.print("rz raise info new"+re);
							RzProcessStatusBean statusBean = JsonResponseParser.parseRzStatus(re);
							requesting = false;
							CommonUtils.dismissProgress();
							MessageSender.sendMessage(handler, statusOkWhat, statusBean);
						}catch(Exception ex){
							// Any exception from the post or the parse lands here, which still
							// clears the flag, so a failed request does not block the next resume.
							requesting = false;
							CommonUtils.dismissProgress();
							MessageSender.sendEmptyMessage(handler, statusErrorWhat);
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_face_de:
			Intent intent = new Intent(UIRzHome.this, UIFaceRecogntion.class);
			// isFinish tells the face screen whether the check has already passed. faceLimit comes
			// from the last reply with returnCode "00".
			if(faceVerified){
				intent.putExtra("isFinish", true);
			}else{
				intent.putExtra("isFinish", false);
			}
			intent.putExtra("faceLimit", faceLimit);
			startActivity(intent);
			break;
		case R.id.rl_credit_rz:
			// An unverified credit check opens the credit flow with the current status codes, card
			// number and IC limit. A verified one opens the success screen with only icLimit.
			if(!creditVerified){
				Intent credit = new Intent(UIRzHome.this, UIRzCreditHome.class);
				credit.putExtra("creditStatus", creditStatus);
				credit.putExtra("creditCheckInfo", creditCheckInfo);
				credit.putExtra("bankCardNo", bankCardNo);
				credit.putExtra("icLimit", icLimit);
				startActivity(credit);
			}else{
				Intent i = new Intent(UIRzHome.this, UIRzCreditSucc.class);
				i.putExtra("icLimit", icLimit);
				startActivity(i);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_zyk_home);
		initViews();
	}

 
	@Override
	protected void onResume() {
		super.onResume();
		// The request runs on every resume, so coming back from the face or credit screens
		// refreshes the statuses.
		requestRaiseInfo();
	}
 
	 
}
