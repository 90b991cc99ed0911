/*
 * Hosts the three-tab main screen, with a custom bottom bar whose clicks switch tabs and play
 * slide animations. onCreate wires the bar and creates the tab intents before setupTabs uses them.
 * It then starts GongGaoService and device initialization, and picks an ME11 notice, a bind dialog
 * or a device-selection toast from AppContext flags. Each onResume starts a worker that refreshes
 * sign status and index data into AppContext fields only, with no UI update. The back key is
 * intercepted to close whichever card reader getConnectStyle names before ActivityStack exits the
 * app.
 */
package com.jalsafen.zyt.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.d;
import com.google.gson.Gson;
import com.landicorp.basereader.e;
import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MainScreenResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.okhttp.responseBean.IsSignBean;
import com.jalsafen.zyt.service.DevStatcSrvc;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.me11.ME11Knows;

import java.util.HashMap;
import java.util.Map;

public class UINavi extends TabActivity implements View.OnClickListener {
	/**
	 * Public static and assigned in setupTabs, so it is null until this activity's onCreate has
	 * run.
	 */
	public static TabHost tabHost;
	public static LinearLayout applicationLayout;
	private Intent payCardIntent, applicationIntent, mineIntent;
	public static String payCardTag = "pay_card",
			interestTag = "interest", applicationTag = "application",
			mineTag = "mine";
	/**
	 * Title colors: onClick gives every title unselectedColor, then gives the clicked one
	 * selectedColor.
	 */
	static final int	selectedColor = Color.parseColor("#871E1B"),
	unselectedColor = Color.parseColor("#808080");
	/**
	 * Starts on the pay-card item, matching the first tab added, which the TabHost shows first.
	 * onClick compares these numeric view ids to choose the slide direction, so the direction
	 * follows the bar order only if the ids ascend left to right.
	 */
	private int currentTabId = R.id.pay_card_ll;
	/**
	 * True between onResume and onPause of this activity.
	 */
	public static boolean visible = false;

	private ImageView payCardIcon, applicationIcon,
	mineIcon;
	private TextView payCardTitle,
	applicationTitle, mineTitle;
	private Animation leftOutAnim, leftInAnim, rightOutAnim, rightInAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bottom);
		ActivityStack.getInstance().register(this);
		payCardIcon = (ImageView) findViewById(R.id.pay_card);
		applicationIcon = (ImageView) findViewById(R.id.application);
		mineIcon = (ImageView) findViewById(R.id.mine);

		payCardTitle = (TextView) findViewById(R.id.pay_card_title);
		applicationTitle = (TextView) findViewById(R.id.application_title);
		mineTitle = (TextView) findViewById(R.id.mine_title);

		findViewById(R.id.pay_card_ll).setOnClickListener(this);
		applicationLayout = (LinearLayout) findViewById(R.id.application_ll);
		// The application tab is hidden for these accounts
		if (AppContext.getDeviceUid().equals("13800000001")||AppContext.getDeviceUid().equals("13800000002")||AppContext.getDeviceUid().equals("13800000003")
				||AppContext.getDeviceUid().equals("13800000004")
				||AppContext.getDeviceUid().equals("13800000005")
				||AppContext.getDeviceUid().equals("13800000006")) {
			applicationLayout.setVisibility(View.GONE);
		} else {
			applicationLayout.setVisibility(View.VISIBLE);
		}
		applicationLayout.setOnClickListener(this);
		findViewById(R.id.mine_ll).setOnClickListener(this);
		loadAnimations();
		createIntents();

		// Set up the tab layout.
		setupTabs();
		// Both run on every creation of this activity; device init uses the stored connect style.
		startService(new Intent(this,GongGaoService.class));
		AppContext.startDeviceInit(this,AppContext.getConnectStyle());

		// The ME11Knows screen opens only when updateTime is non-empty, contains "ME11" and
		// markFlag is set.
		if (!TextUtils.isEmpty(AppContext.getUpdateTime())) {
			if (AppContext.getUpdateTime().contains("ME11")){
				if (AppContext.isMarkFlag()) {
					startActivity(new Intent(this,ME11Knows.class));
				}
			}
		}
		// The bind dialog appears only when dbFlag, inaiFlag and bindFlag are all false, and the
		// shown mark is saved right after show. The field must be set before the dialog's button
		// can be clicked, since BindDialog.onClick dismisses through it.
		if (!AppContext.isDbFlag()&&!AppContext.isInaiFlag()&&!AppContext.isBindFlag()) {
			bindDialog=new BindDialog(this, R.style.MyDialogs);
			bindDialog.show();
			AppContext.markBindDialogShown(this,true);
		}

		// Counts the comma-separated entries in updateTime. For "A,B" ml is 2, so with dbFlag set
		// and connect style NULL the toast asks the user to choose a device in settings first. Any
		// exception here is swallowed and only skips the toast.
		try {
			final int ml = AppContext.getUpdateTime().split(",").length;
			if (AppContext.isDbFlag()&&ml>1 &&AppContext.getConnectStyle()== DeviceModel.NULL) {
				CommonUtils.showToast(this,"请先前往设置选择机具，再进行消费");
			}
		}catch (Exception e){

		}

		// DevStatcSrvc starts 10000 ms (10 s) later on the main thread, and only when isPinInUse
		// is false; otherwise there is just a debug log.
		if(!AppContext.isPinInUse()){
			Handler handler  = new Handler();
			Runnable r = new Runnable()
			{
				public void run()
				{
					startService(new Intent(UINavi.this,DevStatcSrvc.class));

				}
			};
			handler.postDelayed(r,10000);
		}
		else{
			AppLog.debug("##phone info already uploaded!");
		}

	}

	private void createIntents() {
		payCardIntent = new Intent(this, UISubMain.class);
		applicationIntent = new Intent(this, UISubSearch.class);
		mineIntent = new Intent(this, UISubMerchant.class);
	}

	private void loadAnimations() {
		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
		rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
		rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
	}

	/**
	 * Each tab gets its tag, a label string, an icon drawable and its activity intent as content.
	 */
	private TabHost.TabSpec createTabSpec(String tag, int label, int icon,
			Intent intent) {
		return tabHost
				.newTabSpec(tag)
				.setIndicator(getString(label),
						getResources().getDrawable(icon))
						.setContent(intent);
	}

	/**
	 * Tabs are added in bar order: pay card, application, mine. onClick selects them by these same
	 * tags.
	 */
	private void setupTabs() {
		tabHost = getTabHost();
		tabHost.addTab(createTabSpec(payCardTag, R.string.tab_title_tool,
				R.drawable.sub_main, payCardIntent));
		tabHost.addTab(createTabSpec(applicationTag, R.string.tab_titile_trans,
				R.drawable.sub_trans, applicationIntent));
		tabHost.addTab(createTabSpec(mineTag, R.string.tab_title_merchant,
				R.drawable.wo, mineIntent));
	}

	/**
	 * Runs on the worker thread from refreshMainInfo. unsignedOrderCount becomes the parsed undoSign count,
	 * or 0 when undoSign is empty or the request throws WSError. Other exceptions are not caught
	 * here and end that thread before the index request.
	 */
	private void querySignStatus(String customerno, String session) {
		// This request uses getRequestKey, while the index request in refreshMainInfo uses
		// getLastLinkKey.
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo",customerno);
		params.put("loginKey", session);
		try {
			String response = HttpUtil.post(params,
					AppContext.getRequestKey(), "https://v.paygate.example/customerapp/user/isSign");
			IsSignBean bean=new Gson().fromJson(response,IsSignBean.class);
			if(!TextUtils.isEmpty(bean.undoSign)){
			    AppContext.unsignedOrderCount=CommonUtils.parseCount(bean.undoSign);
			}
			else{
				AppContext.unsignedOrderCount=0;
			}

		} catch (WSError e) {
		    AppContext.unsignedOrderCount=0;
		}
	}

	
	private void refreshMainInfo() {

		// Both requests run in sequence on one worker: sign status first, then index data. On
		// success the short name is stored and flagAk cleared; any exception sets flagAk true.
		// Nothing is posted back to the UI.
		Thread thread = new Thread() {
			@Override
			public void run() {
				querySignStatus(AppContext.getCompanyName(), AppContext.getLastLinkKey());
				try {

					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("customerNo", AppContext.getCompanyName());
					paramsMap.put("osType", "ANDROID");
					paramsMap.put("pushId", AppContext.getAppNotice());
					String response = HttpUtil.post(paramsMap, AppContext.getLastLinkKey(), "https://app.mobilepay.example/mes/user/getindexinfo");
					MainScreenResult result = JsonResponseParser
							.parseMainScreen(response);
					String shortName = result.customerShortName;

					AppContext.putPreference(UINavi.this,shortName);
					AppContext.flagAk=false;
				} catch (Exception e1) {
					AppLog.error("final err,", e1);
					AppContext.flagAk=true;
				}
			}
		};
		thread.start();
	}

	// Back key: close the connected card reader, then exit the app
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the down event of the back key is consumed and returns true, even when the exit
		// waits on a close callback; every other event goes to super.
		boolean flag;
		if ((event.getAction() == 0) && (event.getKeyCode() == 4))
		{
            // Each branch closes the reader only when its API handle is non-null and it reports
            // ready (ME11 checks flagAh instead); otherwise the app exits at once. M35, ME30,
            // ME11, MF and DL exit from their callbacks. C821 and Qpos exit right after their
            // call, and TY and IC exit without waiting for their empty callbacks.
            if (AppContext.getConnectStyle()==DeviceModel.M35) {

				if (AppContext.landiApi != null && CommonUtils.isDeviceReady(DeviceModel.M35)) {
							CommonUtils.showLoading(UINavi.this);
							final long startTime = System.currentTimeMillis();
							// The exit happens only when the callback passed to landiApi.a runs;
							// its log reports the time since startTime.
							AppContext.landiApi.a(new e.u() {
								@Override
								public void a() {
									final long numtime = System.currentTimeMillis();
									AppLog.debug("close the M35 bluetooth ....use time" + (numtime - startTime));
									CommonUtils.dismissLoading();
									ActivityStack.getInstance().exitApp();

								}
							});


				}else{
					ActivityStack.getInstance().exitApp();
				}

			}
			else if (AppContext.getConnectStyle()==DeviceModel.C821) {

				if (AppContext.draleroApi != null && CommonUtils.isDeviceReady(DeviceModel.C821)) {
						AppLog.debug("controller.stop....");
						AppContext.draleroApi.stop();
						AppLog.debug("controller.stop88888");

							ActivityStack.getInstance().exitApp();
				}else{
					ActivityStack.getInstance().exitApp();
				}
			}else if (AppContext.getConnectStyle()==DeviceModel.ME30) {

				if (AppContext.newlandBtController != null && CommonUtils.isDeviceReady(DeviceModel.ME30)) {
							CommonUtils.showLoading(UINavi.this);
							final long startTime = System.currentTimeMillis();

					AppContext.newlandBtController.closeDevice(new CloseDeviceListener() {
							@Override
							public void result(final int eventId) {

								// Only eventId 0 exits. Any other value is logged through
								// describeEvent and the app stays open.
								if (eventId == 0) {
									final long endTime = System.currentTimeMillis();
									AppLog.debug("close the ME30 bluetooth ....use time" + (endTime - startTime));
									CommonUtils.dismissLoading();
									ActivityStack.getInstance().exitApp();
								}else{
									AppLog.debug("close the ME30 bluetooth failed eventId:" + AppContext.appRouter.describeEvent(eventId, ErrorCategory.NL));
								}
							}
						});
				}else{

					ActivityStack.getInstance().exitApp();
				}

			} else if (AppContext.getConnectStyle()==DeviceModel.ME11) {

				// ME11 uses flagAh rather than isDeviceReady. On a nonzero eventId the loading
				// dialog is dismissed and the app stays open.
				if (AppContext.newlandAdController != null && AppContext.flagAh){
							CommonUtils.showLoading(UINavi.this);
							final long startTime = System.currentTimeMillis();
					AppContext.newlandAdController.adCloseDevice(new CloseDeviceListener() {
							@Override
							public void result(final int eventId) {

								if (eventId == 0) {
									final long endTime = System.currentTimeMillis();
									AppLog.debug("close the ME11 ....use time" + (endTime - startTime));
									CommonUtils.dismissLoading();
									ActivityStack.getInstance().exitApp();
								}else{
									CommonUtils.dismissLoading();
									AppLog.debug("close the ME11 failed eventId:" + AppContext.appRouter.describeEvent(eventId, ErrorCategory.NL));
								}
							}
						});
				}else{
					ActivityStack.getInstance().exitApp();
				}

			}else if (AppContext.getConnectStyle()==DeviceModel.Qpos) {

				if (AppContext.xposApi != null && CommonUtils.isDeviceReady(DeviceModel.Qpos)) {
                     final long endTime = System.currentTimeMillis();
						AppContext.xposApi.l();
						ActivityStack.getInstance().exitApp();
				}else{
					ActivityStack.getInstance().exitApp();
				}

		}else if (AppContext.getConnectStyle()==DeviceModel.TY) {

				if (AppContext.lfApi != null && CommonUtils.isDeviceReady(DeviceModel.TY)) {

						// exitApp is called right after TYMposCloseDevice returns, without waiting
						// for closeSucc or onError.
						AppContext.lfApi.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener(){
							@Override
							public void closeSucc(){

							}
							@Override
							public void onError(int errCode,String message) {

							}
						});

						ActivityStack.getInstance().exitApp();
				}else{
					ActivityStack.getInstance().exitApp();
				}
			}else if (AppContext.getConnectStyle()==DeviceModel.IC) {

				if (AppContext.lefuApi != null && CommonUtils.isDeviceReady(DeviceModel.IC)) {

					// exitApp follows closeDevice immediately; the onComplete callback does
					// nothing.
					AppContext.lefuApi.closeDevice(new com.dornenex.device.callback.CompleteCallback(){
						@Override
						public void onComplete(){
						}
					});

					ActivityStack.getInstance().exitApp();
				}else{
					ActivityStack.getInstance().exitApp();
				}
			}else if (AppContext.getConnectStyle()==DeviceModel.MF) {

				if (AppContext.mfApi != null && CommonUtils.isDeviceReady(DeviceModel.MF)) {
					CommonUtils.showLoading(UINavi.this);
					final long startTime = System.currentTimeMillis();
						// Exit waits for closeSucc; onError is empty, so a failed close leaves the
						// app open.
						AppContext.mfApi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener(){
							@Override
							public void  closeSucc(){
								final long startTimes = System.currentTimeMillis();
								AppLog.debug("close the MF bluetooth ....use time" + (startTimes - startTime));
								CommonUtils.dismissLoading();
								ActivityStack.getInstance().exitApp();


							}//关闭成功

							@Override
							public void onError(int errCode,String message){

							}
						});
				}else{
					ActivityStack.getInstance().exitApp();
				}
			}else if(AppContext.getConnectStyle()==DeviceModel.DL){

				if (AppContext.dynamicApi != null && CommonUtils.isDeviceReady(DeviceModel.DL)){
					CommonUtils.showLoading(UINavi.this);
					final long startTime = System.currentTimeMillis();
					// As with M35, the exit waits for the callback passed to dynamicApi.a.
					AppContext.dynamicApi.a(new d() {
						@Override
						public void a() {
							final long startTimes = System.currentTimeMillis();
							AppLog.debug("close the MF bluetooth ....use time" + (startTimes - startTime));
							CommonUtils.dismissLoading();
							ActivityStack.getInstance().exitApp();
						}
					});

				}else{
					ActivityStack.getInstance().exitApp();
				}
			}else{
				ActivityStack.getInstance().exitApp();
			}

			flag = true;
		}else{
			flag=super.dispatchKeyEvent(event);
		}
		return flag;
	}
	private BindDialog bindDialog;
	/**
	 * Inner class, so onClick can start IshuaFunc from UINavi.this and dismiss through the outer
	 * bindDialog field, which holds this same dialog. Only bind_ok has a listener.
	 */
	class BindDialog extends Dialog implements android.view.View.OnClickListener{

		public BindDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bind_ok:
				startActivity(new Intent(UINavi.this,IshuaFunc.class));
				bindDialog.dismiss();
				break;
			default:
				break;
			}
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.bind_dev_alert);
			findViewById(R.id.bind_ok).setOnClickListener(this);
		}
	}
    /**
     * For ME11 the device is marked inactive when this screen pauses; onResume marks it active
     * again unless flagR is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        if (AppContext.getConnectStyle() == DeviceModel.ME11){
            AppContext.setDeviceActive(false,this);
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		// Runs on every resume, so each return to this screen starts a new worker.
		refreshMainInfo();
        if (!AppContext.flagR){
            if (AppContext.getConnectStyle() == DeviceModel.ME11) {
                AppContext.setDeviceActive(true,this);
            }
        }
	}
	@Override
	public void onClick(View v) {

		// Clicking the current item returns here, leaving the animations and the tab unchanged.
		if (currentTabId == v.getId()) {
			return;
		}
		payCardIcon.setImageResource(R.drawable.sub_main);
		applicationIcon.setImageResource(R.drawable.sub_trans);
		mineIcon.setImageResource(R.drawable.wo);

		payCardTitle.setTextColor(unselectedColor);
		applicationTitle.setTextColor(unselectedColor);
		mineTitle.setTextColor(unselectedColor);

		int currentId = v.getId();
		// Example: going from pay_card_ll to mine_ll, if mine_ll's id is larger then goLeft is
		// true. The old view slides out with leftOutAnim and the new one comes in with leftInAnim;
		// going back uses the right animations.
		boolean goLeft = currentTabId < currentId;

		if (goLeft) {
			tabHost.getCurrentView().startAnimation(leftOutAnim);
		} else {
			tabHost.getCurrentView().startAnimation(rightOutAnim);
		}

		switch (currentId) {
		case R.id.pay_card_ll:
			tabHost.setCurrentTabByTag(payCardTag);
			payCardIcon.setImageResource(R.drawable.sub_main_slected);
			payCardTitle.setTextColor(selectedColor);
			break;
		case R.id.application_ll:
			tabHost.setCurrentTabByTag(applicationTag);
			applicationIcon
			.setImageResource(R.drawable.sub_trans_selected);
			applicationTitle.setTextColor(selectedColor);
			break;
		case R.id.mine_ll:
			tabHost.setCurrentTabByTag(mineTag);
			mineIcon.setImageResource(R.drawable.wo_selected);
			mineTitle.setTextColor(selectedColor);
			break;

		}
		// After setCurrentTabByTag, getCurrentView returns the newly selected tab's view, so the
		// in-animation plays on it.
		if (goLeft) {
			tabHost.getCurrentView().startAnimation(leftInAnim);
		} else {
			tabHost.getCurrentView().startAnimation(rightInAnim);
		}

		// Saved last so the next click compares against this tab, both for the same-tab check and
		// for the direction.
		currentTabId = currentId;
	}
}
