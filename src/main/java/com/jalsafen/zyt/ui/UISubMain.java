/*
 * Runs the tools tab screen. It shows an ad carousel that is filled from a local cache first and
 * then refreshed from the server, above a WebView home page loaded from assets, and it routes that
 * page's action keys through onFirstAction into card-reader, payment, recharge, QR-code,
 * registration and promotion flows. Every network call runs on a worker thread or on
 * AppContext.ioExecutor and posts a numeric message code to the single handler, which updates the
 * UI or opens the next screen. Card-reader work runs in this order: select a device, connect it
 * (request 512), then ensureInitialized, then the initialization screen (request 1587), then
 * message 200, which opens ConsumeScreen.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.d.a.b.d_2;
import com.google.gson.Gson;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.ChangeTransFeeResult;
import com.jalsafen.utils.client.bean.ImaUPathVO;
import com.jalsafen.utils.client.bean.ImagePathResult;
import com.jalsafen.utils.client.bean.MainScreenResult;
import com.jalsafen.utils.client.bean.MsgCenterRegisterJPushBean;
import com.jalsafen.utils.client.bean.MsgCenterUnReadNumBean;
import com.jalsafen.utils.client.bean.QrCodeResult;
import com.jalsafen.utils.client.bean.RzCustermerStateVo;
import com.jalsafen.utils.client.bean.TXShowResult;
import com.jalsafen.utils.client.bean.TYResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.InitializationDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSwipAndPIN;
import com.jalsafen.zyt.dl.InitializationDL;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.ic.InitializationIC;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.okhttp.responseBean.CheckUserActivityBean;
import com.jalsafen.zyt.okhttp.responseBean.UserActivityBean;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.NfcConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.ui.creditrz.UIRzHome;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.msgcenter.UIMsgCenterHome;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.WebViewHelper;
import com.jalsafen.zyt.widget.AdItem;
import com.jalsafen.zyt.widget.ImageCycleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能栏目主页面
 * */
public class UISubMain extends Activity implements WebViewHelper.InvokeListener{
	/**
	 * Loaded in initViews with one of several home-page variants and reloaded from handler case
	 * 8199 when the promotion state changes, so the list of offered action keys follows the user's
	 * state.
	 */
	private WebView webView;
	/**
	 * Raw reply body from queryProducts. The worker thread writes it before it posts 1093, and
	 * case 1093 passes it, trimmed, to RegisterStepOne.
	 */
	private String proResponse;
	private ScrollView scrollView;
	private ImageCycleView imageCycleView; 						//首页轮播广告
	private AlertDialog adDialog;								//活动对话框
	private Button activityButton,closeButton;					//活动对话框按钮
	private BindDeviceDialog deviceAlertDialog;					//绑定机具对话框
	/**
	 * Written by the checkActivityStatus worker. It stays null until a reply is recognised, and if
	 * attendStatus is not one of INIT, SUCC or QUIT it keeps its previous value.
	 */
	private String activityStatus;								//活动状态
	/**
	 * Must match what the carousel currently shows, because adClickListener indexes this list by
	 * the clicked position. It is replaced by the cache read in initViews and by handler case
	 * 8464.
	 */
	private ArrayList<AdItem> adList = new ArrayList<AdItem>(); //保存轮播图片的数据源
	/**
	 * Single-request guard shared by requestRegCode, downloadQrImage, queryTransFee and
	 * queryQrCode. It is set before the work starts and cleared at the top of handleMessage for
	 * every message, so any incoming message releases it, not only the reply to the guarded
	 * request.
	 */
	private Boolean requesting = false;
	/**
	 * Guards queryProducts against a second concurrent registration query. It is cleared in that
	 * worker's finally block and again in handler cases 1093 and 256.
	 */
	private boolean registering = false;
	private String unusedText = "";
	
	/**
	 * Created with the no-argument Handler constructor while the Activity is being constructed, so
	 * it is bound to the main looper and may touch views directly. Before any case runs, it
	 * dismisses the progress dialog and clears requesting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgressDialog();
			requesting = false;
			switch (msg.what) {
			case -200:
				CommonUtils.dismissProgressDialog();
				// A null payload falls back to a generic failure text instead of an empty toast.
				String errText = (String) msg.obj;
				CommonUtils.showToast(UISubMain.this, errText == null ? "获取数据失败" : errText);
				break;
			case 32:
				// Carries a WSError from queryTransFee, queryMainScreen, queryUnreadMsgCount or
				// registerJPush. Codes 838, 1364 and 33 are handled before the shared
				// handleWsError path, and any error that path does not consume is shown as a
				// toast.
				WSError wsError = (WSError) msg.obj;
				if (wsError == null) {
					CommonUtils.showToast(UISubMain.this, getResources().getString(R.string.requesting_data_error));
					return;
				}
				if (wsError.getErrCode() == 838) {
					// Under code 838, the exact message "123" opens the protocol screen instead of
					// an error dialog. Any other message shows the dialog.
					if ("123".equals(wsError.getMessage())) {
						startActivity(new Intent(UISubMain.this, UIHqbProtocol.class));
						return;
					}
					MessageSender.showErrorDialog(UISubMain.this, wsError);
					return;
				}
				if (wsError.getErrCode() == 1364) {
					// Under code 1364, the message "E0" sends the user to login and calls finish,
					// so Back cannot return to this screen. Any other message shows the dialog.
					if ("E0".equals(wsError.getMessage())) {
						startActivity(new Intent(UISubMain.this, UILogin.class));
						finish();
						return;
					}
					MessageSender.showErrorDialog(UISubMain.this, wsError);
					return;
				}
				if (wsError.getErrCode() == 33) {
					// For code 33, only the message "E0" shows the re-login toast. Any other
					// message returns silently with no feedback.
					if ("E0".equals(wsError.getMessage())) {
						CommonUtils.showToast(UISubMain.this, "登录过期，请重新登录");
					}
					return;
				}
				if (!CommonUtils.handleWsError(UISubMain.this, wsError)) {
					CommonUtils.showToast(UISubMain.this, wsError.getMessage());
				}
				break;
			case 100:
				// Sent by connectDevice when the reader is already connected (or, for M1210, when
				// flagAh is set). The flow goes straight to the initialization check.
				ensureInitialized();
				break;
			case 200:
				CommonUtils.dismissProgressDialog();
				// Re-applies the stored connect style before opening the consume screen.
				// ConsumeScreen receives the VIP content as its "content" extra.
				AppContext.switchDevice(UISubMain.this, AppContext.getConnectStyle());
				Intent initIntent = new Intent(UISubMain.this,ConsumeScreen.class);
				initIntent.putExtra("content", AppContext.getVipContent());
				startActivity(initIntent);
				break;
		
			// queryProducts succeeded. The registration flow starts with the trimmed product
			// reply.
			case 1093:
				CommonUtils.dismissLoadingDialog();
				registering = false;
				Intent intent = new Intent(UISubMain.this, RegisterStepOne.class);
				intent.putExtra("rp", proResponse.trim());
				startActivity(intent);
				break;
			case 256:
				// queryProducts failed. Codes 1088 and 1090 show the server's message text
				// directly, and other codes go through handleWsError first.
				registering = false;
				CommonUtils.dismissLoadingDialog();
				WSError err = (WSError) msg.obj;
				if (err == null) {
					CommonUtils.showToast(UISubMain.this, getResources().getString(R.string.requesting_data_error));
					return;
				}
				if (err.getErrCode() == 1088) {
					CommonUtils.showToast(UISubMain.this, err.getMessage());
					return;
				}
				if(err.getErrCode() == 1090){
					CommonUtils.showToast(UISubMain.this, err.getMessage());
					return;
				}
				if (!CommonUtils.handleWsError(UISubMain.this, err)) {
					CommonUtils.showToast(UISubMain.this, err.getMessage());
				}
				break;

				//下载二维码图片结果
					case 8193:
						// Image bytes from downloadQrImage. They are decoded, then written to the
						// app cache and to the QR directory. Only the cache copy is checked
						// afterwards, and cases 8195 and 8197 check that same cache path, so once
						// it exists, later requests skip the download.
						byte[] imgBytes = (byte[]) msg.obj;
						if(imgBytes!=null&&imgBytes.length>0){
							Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, new BitmapFactory.Options());
							if(bitmap!=null){
							
								CommonUtils.saveBitmapToCache(UISubMain.this, "qr.png", bitmap);
								CommonUtils.saveBitmapToPath(AppPaths.QR_DIR + "qr.png", bitmap);
								String path = CommonUtils.getCacheFilePath(UISubMain.this, "qr.png");
								// The share screen opens only if the cached file was actually
								// written. Each of the three failure toasts carries a different
								// suffix, so a user report shows which step failed.
								if (CommonUtils.isFileValid(path)) {
									Intent it = new Intent(UISubMain.this, UISharAndWXpay.class);
									startActivity(it);

								} else {
									CommonUtils.showToast(UISubMain.this, "保存数据失败01");
								}
							}else{
								CommonUtils.showToast(UISubMain.this, "保存数据失败02");
							}
						}else{
							CommonUtils.showToast(UISubMain.this, "读取数据失败03");
						}
						break;
					case 8194:
						CommonUtils.showToast(UISubMain.this, "获取数据失败04");
						break;
				case 8195:
					// Reply from queryQrCode. On "00", a missing cached image triggers a download
					// of codePath (which ends in case 8193), and an existing one opens the share
					// screen directly. Any other code is shown as the code and message joined
					// together.
					QrCodeResult qrCodeResult = (QrCodeResult) msg.obj;
					if("00".equals(qrCodeResult.resultCode)){
						String path = CommonUtils.getCacheFilePath(UISubMain.this, "qr.png");
						if(!CommonUtils.isFileValid(path)){
							downloadQrImage(qrCodeResult.codePath);
						}else{
							Intent it = new Intent(UISubMain.this, UISharAndWXpay.class);
							startActivity(it);
						}
					}else{
						CommonUtils.showToast(UISubMain.this, qrCodeResult.resultCode+qrCodeResult.resultMsg);
					}
					break;
				case 8196:
					CommonUtils.showToast(UISubMain.this, "99请求失败");
					break;
					
				case 8197:
					// Reply from requestRegCode. arg1 echoes its requestType: 1 (key A13)
					// continues to the QR-code path, and any other value (A14 sends 2) posts 25377
					// to open the NFC consume screen.
					TYResult tyResult = (TYResult) msg.obj;
					int flag = msg.arg1;
					if("00".equals(tyResult.resultCode)){
						if(1==flag){
							String path = CommonUtils.getCacheFilePath(UISubMain.this, "qr.png");
							if(!CommonUtils.isFileValid(path)){
								queryQrCode();
							}else{
								Intent it = new Intent(UISubMain.this, UISharAndWXpay.class);
								startActivity(it);
							}
						}else{
							MessageSender.sendMessage(handler, 25377);
						}
					}else if("01".equals(tyResult.resultCode)){
						// Code "01" opens the authentication screen and passes the same flag
						// along, so that screen knows which of the two paths was asked for.
						Intent it = new Intent(UISubMain.this, UIWXAuthentication.class);
						it.putExtra("flag",flag);
						startActivity(it);
					}else{
						CommonUtils.showToast(UISubMain.this, tyResult.resultCode+":"+tyResult.resultMsg);
					}
					break;
				case 8198:
					CommonUtils.showToast(UISubMain.this, "请求异常，请检查您的网络");
					break;
				case 25377:
					// Reached only through case 8197, for a non-1 flag. It opens the NFC consume
					// screen with the VIP content.
					Intent weixintIntent = new Intent(UISubMain.this, NfcConsumeScreen.class);
					weixintIntent.putExtra("content", AppContext.getVipContent());
					startActivity(weixintIntent);
					break;
				case 25378:
					CommonUtils.showToast(UISubMain.this, "贴卡支付请求数据失败");
					break;
					
					
			case 4097:
				// Reply from queryTransFee. A status of "INIT" means a change request is still
				// under audit. Otherwise, an auditCount above 2 blocks a new request: for example,
				// 2 passes and opens UIChangeTransFree, while 3 shows the limit toast.
				ChangeTransFeeResult transFeeResult = (ChangeTransFeeResult) msg.obj;
				if("SUCCESS".equals(transFeeResult.handlerResult)){
					if("INIT".equals(transFeeResult.auditStatus)){
						CommonUtils.showToast(UISubMain.this, "正在审核中");
					}else{
						if(transFeeResult.auditCount>2d){
							CommonUtils.showToast(UISubMain.this, "次数超限:每天至多两次");
						}else{
							Intent changeTransIntent = new Intent(UISubMain.this,UIChangeTransFree.class);
							changeTransIntent.putExtra("feeRsult", transFeeResult);
							startActivity(changeTransIntent);
						}
					}
				}else{
					CommonUtils.showToast(UISubMain.this, transFeeResult.handlerMeg);
				}
				break;
			case 4098:
				CommonUtils.showToast(UISubMain.this, "获取数据失败");
				break;
				
			case 8464:
				// Ad list from fetchAdImages. The list is rebuilt only when isAdListChanged
				// reports a difference. The field is pointed at a new list before it is filled, so
				// the click listener never indexes a half-updated list from the old data.
				ImagePathResult imgResult=(ImagePathResult) msg.obj;
				if(isAdListChanged(imgResult.list)){//如果广告更新
					AppLog.info("appcon--imat=="+AppContext.getImat());
					
					ArrayList<AdItem> adList = new ArrayList<AdItem>();
					UISubMain.this.adList=adList;
					for(int i=0;i<imgResult.list.size();i++){
						AdItem adItem=new AdItem();
						adItem.setImgPath(imgResult.list.get(i).imgPath);
						adItem.setUrl(imgResult.list.get(i).url);
						adItem.setId(imgResult.list.get(i).id);
						adItem.setCm(imgResult.list.get(i).cm);
						UISubMain.this.adList.add(adItem);
					}
					// A failure to persist the list is ignored, and the carousel is still updated
					// from memory.
					try {
						AppContext.saveAdList(UISubMain.this,adList);
						AppContext.saveAdList(UISubMain.this,UISubMain.this.adList);
					} catch (IOException e) {
					}
					imageCycleView.setData(UISubMain.this.adList, adClickListener);
				
				}else{//如果广告没有更新
					AppLog.info("广告无更新－－－－－－");
				}
				break;

			case 14193:

				TXShowResult txShowResult = (TXShowResult) msg.obj;
				// Only a "00" reply stores the withdrawal flag (txShow, as UIAppStart stores the same
				// reply); the category code that A06 reads stays the login's.
				if (txShowResult != null && "00".equals(txShowResult.resultCode)) {
					AppContext.setTxShow(UISubMain.this, txShowResult.flag);
				}
				break;
			case 14194:
				AppLog.error("GET_TX_FAIL");
				break;
			
				
				case 290:
					// Reply from queryUnreadMsgCount, which posts only on a "0000" code. A null
					// payload leaves the unread dot as it is.
					MsgCenterUnReadNumBean mc = (MsgCenterUnReadNumBean) msg.obj;
					if(mc!=null){
							showUnreadMark(mc);
					}
					
					break;
			case 773:

				// Main-screen info from queryMainScreen. It caches the account status, the service
				// phone (in AppContext.textAu) and the customer short name. A null result changes
				// nothing.
				MainScreenResult mainScreenResult = (MainScreenResult) msg.obj;
				if (mainScreenResult != null) {
					AppContext.setAccountStatus(UISubMain.this, mainScreenResult.accountStatus);
					//缓存客服电话
					AppContext.textAu=mainScreenResult.servicePhone;
					AppContext.setCustomerShortName(UISubMain.this, mainScreenResult.customerShortName);
				}
				break;

				//查询实名认证接口
					case 14195:
						// Real-name credit state. "SUCC" opens the result screen with the card
						// details, "MAXCOUNT" shows the daily-limit toast, and any other status
						// opens the first verification step with the account name. A non-"00"
						// resultCode shows resultMsg instead.
						RzCustermerStateVo rsv = (RzCustermerStateVo) msg.obj;
						AppContext.textAw=rsv.describe;
						if ("00".equals(rsv.resultCode)) {
							if("SUCC".equals(rsv.creditStatus)){
								Intent it = new Intent(UISubMain.this, UIRzResult.class);
								it.putExtra("cardNum", rsv.bankCard);
								it.putExtra("cardType", rsv.bankCode);
								it.putExtra("creditStatus", rsv.creditStatus);
								it.putExtra("creditCheckInfo", rsv.creditCheckInfo);
								startActivity(it);
							}else if("MAXCOUNT".equals(rsv.creditStatus)){
								CommonUtils.showToast(UISubMain.this, "当天认证次数超限");
							}else{
								AppContext.textAx=rsv.bankAccountName;
								Intent it2=new Intent(UISubMain.this, UIRzXykOne.class);
								it2.putExtra("bankAccountName", rsv.bankAccountName);
								it2.putExtra("describe", rsv.describe);
								startActivity(it2);
							}
						}else{
							CommonUtils.showToast(UISubMain.this, rsv.resultMsg);
						}
						break;

			case 8199:
				// Promotion state from checkActivityStatus. Nothing happens unless a state is
				// already stored and it differs from the fetched one. In that case the new state
				// is stored and the page is reloaded with the list that matches it. For example,
				// stored INIT and fetched QUIT stores QUIT and reloads the page without A16, the
				// key that opens the promotion dialog.
				String ats = (String) msg.obj;
				AppLog.error("getActityUser===="+AppContext.getIsActiveUser());
				if(!TextUtils.isEmpty(AppContext.getIsActiveUser())){
					if(!AppContext.getIsActiveUser().equals(activityStatus.trim())){
						AppContext.setIsActiveUser(UISubMain.this, ats.trim());
						// Same selection as in initViews. For the six listed device uids, the list
						// depends only on which device types are bound, and for everyone else A16
						// is offered only in INIT or SUCC.
						if (AppContext.getDeviceUid().equals("13800000001")||AppContext.getDeviceUid().equals("13800000002")||AppContext.getDeviceUid().equals("13800000003")||
								AppContext.getDeviceUid().equals("13800000004")||AppContext.getDeviceUid().equals("13800000005")||AppContext.getDeviceUid().equals("13800000006")) {
							if (AppContext.getUpdateTime().contains("TY633")||AppContext.getUpdateTime().contains("LD18")||AppContext.getUpdateTime().contains("M188")
									||AppContext.getUpdateTime().contains("MF60")||AppContext.getUpdateTime().contains("A19")||
									AppContext.getUpdateTime().contains("ME11")||AppContext.getUpdateTime().contains("M1210")||AppContext.getUpdateTime().contains("I21B")||
									AppContext.getUpdateTime().contains("P27")) {
								webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A02CA03CA06CA12CA15");
							}else {
								webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA14CA15");
							}
						}else {
							if(AppContext.getIsActiveUser().equals("INIT")){
								webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA13CA14CA15CA16");
							}else if(AppContext.getIsActiveUser().equals("SUCC")){
								webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA13CA14CA15CA16");
							}else{
								webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA13CA14CA15");
							}
						}
					}
				}
				break;
				
				case 8200:
					// Reply from attendActivity. "00" makes the button clickable with the success
					// text. Every other code disables it and explains why, and "03" also opens
					// BindDeviceDialog so the user can go to the device screen. An unrecognised
					// code disables the button without changing its text.
					CommonUtils.dismissProgressDialog();
					String resultC=(String) msg.obj;
					if("00".equals(resultC)){
						activityButton.setClickable(true);
						activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn));
						activityButton.setText(getResources().getString(R.string.user_activity_succ_1));
					}else{
						activityButton.setClickable(false);
						activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn_disable));
							if("01".equals(resultC)){
							activityButton.setText(getResources().getString(R.string.user_activity_succ_2));
						}else if("02".equals(resultC)){
							activityButton.setText("当前产品非秒到");
						}
						else if("03".equals(resultC)){
							activityButton.setText("原所属机具已变更");
							deviceAlertDialog = new BindDeviceDialog(UISubMain.this, R.style.MyDialogs);
							deviceAlertDialog.show();
						}else if("04".equals(resultC)){
							activityButton.setText("不属于活动商户");
						}else if("05".equals(resultC)){
							activityButton.setText("活动参加失败");
							CommonUtils.showToast(UISubMain.this, "绑机数量超过一台，请解绑多余机具");
						}
						else if("99".equals(resultC)){
							activityButton.setText("系统异常,稍后重试");
						}
					}
					break;
			default:
				break;
			}
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getResources().getString(R.string.tab_title_tool));
		imageCycleView = (ImageCycleView) findViewById(R.id.sub_main_lb);
		scrollView = (ScrollView) findViewById(R.id.sub_main_scroll);

		// 初始化消息中心图标
		findViewById(R.id.ll_msg_center).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_read_msg).setVisibility(View.GONE);
		findViewById(R.id.main_head_right).setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_msg));
		findViewById(R.id.ll_msg_center).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 点击消息中心图标
				startActivity(new Intent(UISubMain.this, UIMsgCenterHome.class));
			}
		});
		
		try {
			// Cache file chosen by AppContext.getTck(). If the read throws, the exception is
			// logged and the field keeps its prior value.
			adList= (ArrayList<AdItem>) CommonUtils.readAdCache(AppContext.getTck());
			AppLog.info("----bao cunchenggg   ima -----"+adList.size());
		} catch (Exception e) {
			AppLog.info("IMAINFORS --ERR"+e);
		}
		imageCycleView.setData(adList, adClickListener);

		// For every action except ACTION_SCROLL, the ScrollView is asked not to intercept, so
		// horizontal swipes reach the carousel. Returning false lets the carousel still handle the
		// event itself.
		imageCycleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_SCROLL) {
					scrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		fetchAdImages();

		webView = (WebView) findViewById(R.id.sub_main_webview);
		WebViewHelper webViewHelper = new WebViewHelper(this);
		webViewHelper.setupWebView(webView);
		webViewHelper.setListener( this);
		
		AppLog.error("AppContext.getActityUser()======="+AppContext.getIsActiveUser());
		// For the six listed device uids, the short list is used when the bound types string
		// contains any of the listed models, and the longer list otherwise. Neither of these lists
		// carries A13 or A16.
		if (AppContext.getDeviceUid().equals("13800000001")||AppContext.getDeviceUid().equals("13800000002")||AppContext.getDeviceUid().equals("13800000003")||
				AppContext.getDeviceUid().equals("13800000004")||AppContext.getDeviceUid().equals("13800000005")||AppContext.getDeviceUid().equals("13800000006")) {
			if (AppContext.getUpdateTime().contains("TY633")||AppContext.getUpdateTime().contains("LD18")||AppContext.getUpdateTime().contains("M188")
					||AppContext.getUpdateTime().contains("MF60")||AppContext.getUpdateTime().contains("A19")||
					AppContext.getUpdateTime().contains("ME11")||AppContext.getUpdateTime().contains("M1210")||AppContext.getUpdateTime().contains("I21B")||
					AppContext.getUpdateTime().contains("P27")) {
				webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A02CA03CA06CA12CA15");
			}else {
				webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA14CA15");
			}
		}else {
			// Other users get A16 (the promotion dialog) only when the stored state is INIT or
			// SUCC. An empty state gets the list without it.
			if(!TextUtils.isEmpty(AppContext.getIsActiveUser())&&(AppContext.getIsActiveUser().equals("INIT")||AppContext.getIsActiveUser().equals("SUCC"))){
				webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA13CA14CA15CA16");
			}else{
				webView.loadUrl("file:///android_asset/moblie-homePage.html?dataStr=A01CA02CA03CA05CA06CA10CA11CA12CA13CA14CA15");
			}
		}
		
		
	}
	
	private ImageCycleView.BannerCallback adClickListener=new ImageCycleView.BannerCallback() {
		
		@Override
		public void onItemClick(AdItem info, int position, View imageView) {
			AppLog.info("onImageClick----"+position);
			try {
				if(adList!=null&&adList.size()>position){
					Intent mainIntent=new Intent(UISubMain.this,UIAdService.class);
					mainIntent.putExtra("webcm", adList.get(position).getUrl());
					startActivity(mainIntent);
				}
			} catch (Exception e) {
				AppLog.error("ImageCycleViewListener==errr==="+e);
			}
		}
		
		@Override
		public void loadImage(String path,ImageView w) {
			d_2.a().a(path, w);
		}
	};
	
	/**
	 * Result of the last attendActivity call in this Activity instance. "100" means no attempt has
	 * been made yet. It is read by showAdDialog to restore the button state and by the button's
	 * click handler.
	 */
	private String activityResultCode = "100";

	/**
	 * requestType is sent back as arg1 of message 8197, which decides between the QR path (1) and
	 * the NFC path (2). The progress dialog is shown before the requesting check, and a failure
	 * posts 8198 (a network toast).
	 */
	private void requestRegCode(final int requestType) {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		} else {
			CommonUtils.showProgress(this);
			if (!requesting) {
				requesting = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> maps = new HashMap<String, String>();
							maps.put("oc", AppContext.getOcValue());
							maps.put("lk", AppContext.getLkValue());
							maps.put("pm", AppContext.getTfjDeviceUid());
							maps.put("pushId", AppContext.getAppNotice());
							maps.put("cn", AppContext.getCompanyName());
							String result = HttpUtil.post(maps, AppContext.getLkValue(), "https://app.paygate.example/mes/regCode/cos");
							TYResult tyData = JsonResponseParser.parseTyResult(result);
							MessageSender.sendMessage(handler, 8197, requestType, tyData);
						} catch (Exception e) {
							MessageSender.sendMessage(handler, 8198);
						}
						
						
					};
				}.start();

			}
		}
	}

	/**
	 * Reached from case 8195 after handleMessage has already cleared requesting, so the guard lets
	 * it through. It fetches the image with the login key and posts the bytes as 8193, or posts
	 * 8194 on any exception.
	 */
	private void downloadQrImage(final String url) {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		} else {
			CommonUtils.showProgress(this);
			if (!requesting) {
				requesting = true;
				new Thread() {
					public void run() {
						byte[] imgBytes;
						try {
							AppLog.info("开始下载图片＝－－－－－"+url);
							Map<String, String> maps = new HashMap<String, String>();
							maps.put("loginKey", AppContext.getLkValue());
							imgBytes = CommonUtils.readImageBytes(HttpUtil.doGet(AppContext.getLkValue(), "Android", url));
							MessageSender.sendMessage(handler, 8193, imgBytes);
						} catch (Exception e) {
							MessageSender.sendMessage(handler, 8194);
						}
						
						
					};
				}.start();

			}
		}
	}
	
	/**
	 * Returns true when the carousel should be rebuilt: when there is no current list, when the
	 * sizes differ, or when any id at the same index differs. Example: current ids 7,8 and server
	 * ids 7,9 stop at index 1 with true. A null server list, or two empty lists, returns false and
	 * keeps the current ads. Any exception during the comparison, such as a null id, returns true,
	 * so a refresh is attempted.
	 */
	private boolean isAdListChanged(List<ImaUPathVO> list){
		boolean isCHangedList=false;
		try {
			if(adList==null){
				isCHangedList=true;
			}else{
				int size=adList.size();
				if(list==null){
					isCHangedList=false;
				}else{
					if(list.size()!=size){
						isCHangedList=true;
					}else{
						if(list.size()>0){
							if(adList.size()>0){
								for(int i=0;i<adList.size();i++){
									if(!adList.get(i).getId().equals(list.get(i).id)){
										isCHangedList=true;
										break;
									}
								}
							}else{
								isCHangedList=true;
							}
							
						}else{
							isCHangedList=false;
						}
						
					}
				}
			}
		} catch (Exception e) {
			isCHangedList=true;
			AppLog.error("checkBinerUpdata===err=="+e);
		}
		return isCHangedList;
	}
	
	/**
	 * Runs only when a network is available, and is silently skipped otherwise. It sends the
	 * device, network and time parameters and posts the parsed result as 8464. On failure it posts
	 * 8465, which falls to the handler's default branch, so a failure is only logged.
	 */
	private void fetchAdImages(){
		if(CommonUtils.isNetworkConnected(UISubMain.this)){
			new Thread(){
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("app", "1");	
						params.put("p", "y");
						params.put("uid", AppContext.getCompanyName());
						params.put("did", AppContext.getTfjDeviceUid());
						params.put("net", AppContext.stateAB);
						params.put("ip", CommonUtils.getLocalIp());
						params.put("os", "android");
						params.put("ts", CommonUtils.getTimestamp());
						String result = HttpUtil.getWithParams(AppContext.getLkValue(), "https://ads.paycenter.example/a?", params);
						ImagePathResult imgResult= JsonResponseParser.parseImagePaths(result);
						MessageSender.sendMessage(handler, 8464,imgResult);
					} catch (Exception e) {
						AppLog.error("getImagePath--err=="+e);
						MessageSender.sendMessage(handler, 8465);
					}
				};
			}.start();
		}
	}
	
	private void onConsumeClick() {
		// The stored login date and failure count are cleared each time consumption is started.
		AppContext.setLoginDate(UISubMain.this, "");
		AppContext.setMrFailCount(UISubMain.this, "");
		String tp=AppContext.getUpdateTime();
		// "N" as the bound-type string is treated as having no bound device, the same check used
		// by the A02, A03 and A07 keys.
		if("N".equals(tp)){
			CommonUtils.showToast(this, getString(R.string.bind_no_device));
		}else{
			// unsignedOrderCount above zero means there are unsigned orders, and consuming stays blocked
			// until they are handled.
			if(AppContext.unsignedOrderCount>0){
				CommonUtils.showToast(this, "您有未签名的订单，请您先去订单查询补签");
			}else{
				// With no model chosen yet, the device picker runs. Otherwise the chosen model is
				// connected and initialized.
				if(AppContext.getConnectStyle() ==DeviceModel.NULL){
					selectDevice();
				}else{
					connectDevice();
				}
			
			}
		}
	}

	/**
	 * Only one query may run at a time, and a second tap shows the "registering" toast. The call
	 * uses a fixed key instead of the login key. If parsing throws a WSError, that error is passed
	 * on as 256. Any other exception is wrapped as WSError(35), so the handler always receives an
	 * error object.
	 */
	private void queryProducts() {
		if (!registering) {
			registering = true;
			CommonUtils.showRequestProgress(UISubMain.this);
			new Thread() {
				public void run() {
					try {
						proResponse = HttpUtil.post(null, "REGIST_KEY_PLACEHOLDER", "https://app.paygate.example/mes/murc/queryPro");
						JsonResponseParser.parseRegistProducts(proResponse);
						MessageSender.sendMessage(handler, 1093);
					} catch (WSError err) {
						registering = false;
						AppLog.error("StateInfo,failed:", err);
						MessageSender.sendMessage(handler, 256, err);
					} catch (Exception e) {
						registering = false;
						AppLog.error("final err,", e);
						MessageSender.sendMessage(handler, 256, new WSError(35));
					} finally {
						registering = false;
					}
				};
			}.start();
		} else {
			CommonUtils.showToast(this, getString(R.string.regist_ing_check_msg));
		}
	}

	/**
	 * Reads the comma-separated list of bound device types. With exactly one type, it sets the
	 * model and opens that model's Bluetooth search screen; the two audio readers (ME11 and M1210)
	 * instead check their detection flag and post 200 when already logged in. With several types,
	 * for example "M35,TY633", it opens ChoseDevice with the array and returns false. An empty
	 * string or "N" shows the no-device toast.
	 */
	private boolean selectDevice() {
		boolean doInit = true;
		String typesString = AppContext.getUpdateTime();
		if (!TextUtils.isEmpty(typesString)) {
			if ("N".equals(typesString)) {
				CommonUtils.showToast(this,getString(R.string.bind_no_device));
			} else {
				String[] types = typesString.split(",");
				if (types.length == 1) {
					AppLog.info("only one device:" + types[0]);
					// LD18 shares the M35 model and search screen and differs only in the stored
					// serial flag: "M35" leaves it at "1", while "LD18" overwrites it with "0".
					if("M35".equals(types[0])||"LD18".equals(types[0])){
						AppContext.switchDevice(this, DeviceModel.M35);
						AppContext.setSerialNumber(this, "1");
						if("LD18".equals(types[0])){
							AppContext.setSerialNumber(this, "0");
						}
						Intent it = new Intent(this,BtSearchLandi.class);
						startActivity(it);
					}else if("C821".equals(types[0])){
						AppContext.switchDevice(this,DeviceModel.C821);
						Intent btSearchIntent = new Intent(this,BtSearchDralero.class);
						startActivity(btSearchIntent);
					}else if("ME30".equals(types[0])){
							AppContext.switchDevice(this,DeviceModel.ME30);
							Intent btSearchIntent = new Intent(this,BtSearchNewLand.class);
							startActivity(btSearchIntent);
						
							
						} else if ("ME11".equals(types[0])) {
							AppContext.switchDevice(this,DeviceModel.ME11);
							if(AppContext.flagAh){
								if(AppContext.isLoggedInFlag()){
									MessageSender.sendMessage(handler, 200);
								}else{
									CommonUtils.showToast(this, "请插入音频机具,等待初始化");
								}
							}else{
							CommonUtils.showToast(this, "未检测到机具，请先插入音频机具");
							}
					}else if("M1210".equals(types[0])){
						// Here the readiness check runs before switchDevice to M1210, whereas the
						// ME11 branch switches first.
						if(AppContext.flagAi){
							if(AppContext.isLoggedInFlag()){
								MessageSender.sendMessage(handler, 200);
							}else{
								CommonUtils.showToast(this, "请插入音频机具,等待初始化");
							}
						}else{
							CommonUtils.showToast(this, "未检测到机具，请先插入音频机具");
						}
						AppContext.switchDevice(this, DeviceModel.M1210);
						AppLog.info("DevizeType--bbpos");
					} else if ("M188".equals(types[0])) {
						AppContext.switchDevice(this, DeviceModel.M188);
							AppLog.info("DevizeType--M188");
							Intent btSearchIntent = new Intent(this,BtSearchBTbbpos.class);
							startActivity(btSearchIntent);
						} else if ("A19".equals(types[0]) || "A14".equals(types[0])) {
							
							// A19 and A14 share the Qpos model and search screen. The model code
							// is stored separately so later code can tell them apart.
							if ("A19".equals(types[0])) {
								AppContext.setModelCode(this, "A19");
							} else if ("A14".equals(types[0])){
								AppContext.setModelCode(this, "A14");
							}
							AppContext.switchDevice(this, DeviceModel.Qpos);
							Intent btSearchIntent = new Intent(this,QPBtSearchQpos.class);
							startActivity(btSearchIntent);
						} else if ("TY633".equals(types[0])) {
								AppContext.switchDevice(this, DeviceModel.TY);
								Intent btSearchIntent = new Intent(this,BtSearchTy.class);
								startActivity(btSearchIntent);
							
						}else if ("I21B".equals(types[0])) {
							AppContext.switchDevice(this, DeviceModel.IC);
							Intent btSearchIntent = new Intent(this,BtSearchIC.class);
							startActivity(btSearchIntent);
						}else if ("P27".equals(types[0])) {
							AppContext.switchDevice(this, DeviceModel.DL);
							Intent btSearchIntent = new Intent(this,BtSearchDL.class);
							startActivity(btSearchIntent);
							
						}else if("MF60".equals(types[0])){
							AppContext.switchDevice(this,DeviceModel.MF);
							Intent btSearchIntent = new Intent(this,BtSearchMF.class);
							startActivity(btSearchIntent);

						}else{
							CommonUtils.showToast(this, "unknown device:" + types[0]);
						}
				} else {
					doInit = false;
					Intent it2 = new Intent(this,ChoseDevice.class);
					it2.putExtra("deviceTypes", (CharSequence[]) types);
					startActivity(it2);
				}
			}
		} else {
			CommonUtils.showToast(this, getString(R.string.bind_no_device));
		}

		return doInit;
	}

	
	/**
	 * For each Bluetooth model, a reader that is not connected opens that model's search screen
	 * for request 203, and onActivityResult opens the recharge screen on RESULT_OK. A connected
	 * reader opens it directly. M188 checks AppContext.flagZ2 instead of isDeviceConnected.
	 */
	private void startRecharge() {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showNoNetworkDialog(UISubMain.this);
			return;
		}
		// ME11 is an audio reader, so flagAh stands in for the connection check. When the flag is
		// missing, a toast is shown and the method returns.
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			if(AppContext.flagAh){
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}else{
				CommonUtils.showToast(this, getString(R.string.connect_device_tips));
				return;
			}
		}
		if (AppContext.getConnectStyle() == DeviceModel.M35) {
			if(! CommonUtils.isDeviceConnected(DeviceModel.M35)){
					Intent intent = new Intent(UISubMain.this,BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
					return;
				}else{
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}
		}else if(AppContext.getConnectStyle() == DeviceModel.C821){
			if(! CommonUtils.isDeviceConnected(DeviceModel.C821)){
				Intent intent = new Intent(UISubMain.this,BtSearchDralero.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.ME30){
			if(! CommonUtils.isDeviceConnected(DeviceModel.ME30)){
				Intent intent = new Intent(UISubMain.this,BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
			if(! CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
				Intent intent = new Intent(UISubMain.this,QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M188){
			if (! AppContext.flagZ2) {
				Intent intent = new Intent(UISubMain.this, BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			} else {
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() ==DeviceModel.TY){
			if(! CommonUtils.isDeviceConnected(DeviceModel.TY)){
				Intent it2 = new Intent(UISubMain.this, BtSearchTy.class);
				it2.putExtra("REQUEST_CODE", 203);
				startActivityForResult(it2, 203);
				return;
			}else{
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.IC) {
			if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
				Intent intent = new Intent(UISubMain.this,BtSearchIC.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent=new Intent(this,MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.DL) {
			if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
				Intent intent = new Intent(UISubMain.this,BtSearchDL.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent=new Intent(this,MobileRechargeScreen.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){
			if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
				Intent intent = new Intent(UISubMain.this,BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
				return;
			}else{
				Intent intent=new Intent(this,MobileRechargeScreen.class);
				startActivity(intent);
			}
		}

	}

	/**
	 * Same structure as startRecharge, but it uses request 201 and ends in CCPBMain. Here M188 is
	 * checked with isDeviceConnected rather than flagZ2.
	 */
	private void startPayFlow() {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showNoNetworkDialog(UISubMain.this);
			return;
		}
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			if(AppContext.flagAh){
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}else{
				CommonUtils.showToast(UISubMain.this, getString(R.string.connect_device_tips));
				return;
			}
		}
		if (AppContext.getConnectStyle() == DeviceModel.M35) {
			if(! CommonUtils.isDeviceConnected(DeviceModel.M35)){
					Intent intent = new Intent(UISubMain.this,BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
					return;
				}else{
					Intent intent = new Intent(UISubMain.this, CCPBMain.class);
					startActivity(intent);
				}
		}else if(AppContext.getConnectStyle() == DeviceModel.M188){
			if (!CommonUtils.isDeviceConnected(DeviceModel.M188)) {
				Intent intent = new Intent(UISubMain.this, BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
				return;
			} else {
				Intent intent = new Intent(UISubMain.this, CCPBMain.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.C821){
			if(! CommonUtils.isDeviceConnected(DeviceModel.C821)){
				Intent intent = new Intent(UISubMain.this,BtSearchDralero.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
				return;
			}else{
				Intent intent = new Intent(UISubMain.this, CCPBMain.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.ME30){
			if(! CommonUtils.isDeviceConnected(DeviceModel.ME30)){
				Intent intent = new Intent(UISubMain.this,BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
				return;
			}else{
				Intent intent = new Intent(UISubMain.this, CCPBMain.class);
				startActivity(intent);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
			if(! CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
				Intent intent = new Intent(UISubMain.this,QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 201);
				startActivityForResult(intent, 201);
				return;
			}else{
				Intent intent = new Intent(UISubMain.this,CCPBMain.class);
				startActivity(intent);
			}
		}else if(AppContext.getConnectStyle() ==  DeviceModel.TY){
			if(! CommonUtils.isDeviceConnected(DeviceModel.TY)){
				Intent it2 = new Intent(UISubMain.this, BtSearchTy.class);
				it2.putExtra("REQUEST_CODE", 201);
				startActivityForResult(it2, 201);
				return;
			}else{
				Intent it2=new Intent(this,CCPBMain.class);
				startActivity(it2);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.IC) {
			if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
				Intent it2=new Intent(UISubMain.this,BtSearchIC.class);
				it2.putExtra("REQUEST_CODE", 201);
				startActivityForResult(it2, 201);
				return;
			}else{
				Intent it2=new Intent(UISubMain.this,CCPBMain.class);
				startActivity(it2);
			}
		}else if (AppContext.getConnectStyle() == DeviceModel.DL) {
			if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
				Intent it2=new Intent(UISubMain.this,BtSearchDL.class);
				it2.putExtra("REQUEST_CODE", 201);
				startActivityForResult(it2, 201);
				return;
			}else{
				Intent it2=new Intent(UISubMain.this,CCPBMain.class);
				startActivity(it2);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){
			if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
				Intent it2=new Intent(UISubMain.this,BtSearchMF.class);
				it2.putExtra("REQUEST_CODE", 201);
				startActivityForResult(it2, 201);
				return;
			}else{
				Intent it2=new Intent(UISubMain.this,CCPBMain.class);
				startActivity(it2);
			}
		}

	}

	/**
	 * The network check, the progress dialog and the request all run on the new thread. The reply
	 * is posted as 4097, a WSError as 32, and any other failure as 4098.
	 */
	private void queryTransFee() {
		new Thread() {
			public void run() {
				if (!CommonUtils.isNetworkConnected(UISubMain.this)) {
					CommonUtils.showToast(UISubMain.this, getString(R.string.network_not_connected));
				} else {
					CommonUtils.showProgress(UISubMain.this);

					if (!requesting) {
						requesting = true;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("oc", AppContext.getOcValue());
							params.put("lk", AppContext.getLkValue());
							params.put("pm", AppContext.getTfjDeviceUid()); // 设备号
							// 请求服务器对应的接口
							String response = HttpUtil.post(params,"", "https://app.paygate.example/mes/cflv/amq");
							
							ChangeTransFeeResult feeResult = JsonResponseParser.parseChangeTransFee(response);
							MessageSender.sendMessage(handler, 4097,feeResult);
						} catch (WSError e) {
							MessageSender.sendMessage(handler, 32,e);
						} catch (Exception e) {
							MessageSender.sendMessage(handler, 4098);

						}
					}
				}
			}
		}.start();
	}

	

	/**
	 * Called from onCreate only while no withdrawal flag is cached. It has no progress dialog and
	 * no guard. The result goes to 14193, and a failure posts 14194, which only logs.
	 */
	private void queryTxStatus() {
		new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOcValue());
					params.put("lk", AppContext.getLkValue());
					params.put("pm", AppContext.getTfjDeviceUid()); // 设备号
					// 请求服务器对应的接口
					String response = HttpUtil.post(params, AppContext.getLkValue(), "https://app.paygate.example/mes/scc/os");

					TXShowResult feeResult = JsonResponseParser.parseTxShow(response);

					MessageSender.sendMessage(handler, 14193, feeResult);
				} catch (Exception e) {
					AppLog.error("GET_TX_FAIL--" + e);
					MessageSender.sendMessage(handler, 14194);

				}
			}
		}.start();

	}

	/**
	 * 请求数据
	 */
	private void queryMainScreen() {
		// The offline toast text ends with the number 25 appended. The request is signed with
		// getHhValue() rather than the login key, and every failure reaches case 32, with
		// non-WSError exceptions wrapped as WSError(35).
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(UISubMain.this, getString(R.string.no_net_conn) + 25);
		} else {
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						params.put("osType", "ANDROID");
						params.put("pushId", AppContext.getAppNotice());
						String response = HttpUtil.post(params, AppContext.getHhValue(),"https://app.paygate.example/mes/user/getindexinfo");
						MainScreenResult mainScreenResult = JsonResponseParser.parseMainScreen(response);
						MessageSender.sendMessage(handler, 773, mainScreenResult);
					} catch (WSError err) {
						MessageSender.sendMessage(handler, 32, err);
					} catch (Exception e) {
						AppLog.error("final err,", e);
						MessageSender.sendMessage(handler, 32,new WSError(35));
					}
				}
			}.start();
		}
	}

	/**
	 * For Bluetooth models, a reader that is not connected opens the search screen for request
	 * 512, and the REQUEST_CODE 200 extra is added only when a serial number is stored.
	 * onActivityResult calls ensureInitialized for 512 whatever the result. A connected reader
	 * posts 100, which leads to the same check.
	 */
	private void connectDevice() {
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			// ME11 goes straight to ensureInitialized when detected, and then also reaches the
			// shared if-chain below.
			if(AppContext.flagAh){
				ensureInitialized();
			}else{
				CommonUtils.showToast(UISubMain.this, getString(R.string.connect_device_tips));
				return;
			}
		}
		if(AppContext.getConnectStyle() == DeviceModel.M35){
		if(! CommonUtils.isDeviceConnected(DeviceModel.M35)){
			Intent intent = new Intent(UISubMain.this,BtSearchLandi.class);
			if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
				intent.putExtra("REQUEST_CODE", 200);
			}
			startActivityForResult(intent, 512);
		}else{
			MessageSender.sendMessage(handler,100);
		}
		}else if(AppContext.getConnectStyle() == DeviceModel.C821){
			if(! CommonUtils.isDeviceConnected(DeviceModel.C821)){
				Intent intent = new Intent(UISubMain.this,BtSearchDralero.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.ME30){
			if(! CommonUtils.isDeviceConnected(DeviceModel.ME30)){
				Intent intent = new Intent(UISubMain.this,BtSearchNewLand.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
			
		}else if(AppContext.getConnectStyle() == DeviceModel.M1210){
			if(AppContext.flagAh){
				MessageSender.sendMessage(handler,100);
			}else{
				CommonUtils.showToast(UISubMain.this, getString(R.string.connect_device_tips));
				return;
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M188){
			// M188 uses flagZ2 as its connected state here, as startRecharge does.
			if (!AppContext.flagZ2) {
				Intent intent = new Intent(UISubMain.this, BtSearchBTbbpos.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 512);
			} else {
				MessageSender.sendMessage(handler, 100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
			if(! CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
				Intent intent = new Intent(UISubMain.this,QPBtSearchQpos.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.TY){
			if(! CommonUtils.isDeviceConnected(DeviceModel.TY)){
				Intent it2 = new Intent(UISubMain.this,BtSearchTy.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					it2.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it2, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.IC){
			if(!CommonUtils.isDeviceConnected(DeviceModel.IC)){
				Intent it2=new Intent(UISubMain.this,BtSearchIC.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					it2.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it2, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.DL){
			if(!CommonUtils.isDeviceConnected(DeviceModel.DL)){
				Intent it2=new Intent(UISubMain.this,BtSearchDL.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					it2.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it2, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){
			if(!CommonUtils.isDeviceConnected(DeviceModel.MF)){
				Intent it2=new Intent(UISubMain.this,BtSearchMF.class);
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					it2.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it2, 512);
			}else{
				MessageSender.sendMessage(handler,100);
			}
		}

	}

	/**
	 * The logged-in flag marks a reader that has already been initialized. In that case 200 opens
	 * the consume screen directly; otherwise the model's initialization screen is started.
	 */
	private void ensureInitialized() {
		if (!AppContext.isLoggedInFlag()) {
			startInitialization();
		} else {
			MessageSender.sendMessage(handler,200);
		}
	}

	/**
	 * Each model's initialization screen is started for request 1587, and only a result code of
	 * 1604 from it posts 200. A reader that is not connected gets a "connect first" toast. ME30
	 * reuses its Bluetooth search screen as the initialization step.
	 */
	private void startInitialization() {
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			if(AppContext.flagAh){
				Intent intent = new Intent(UISubMain.this, InitializationME11.class);
				startActivityForResult(intent, 1587);
			}else{
				CommonUtils.showToast(UISubMain.this, getString(R.string.connect_device_tips));
				return;
			}
		}
		if(AppContext.getConnectStyle()== DeviceModel.M35){
		if(CommonUtils.isDeviceConnected(DeviceModel.M35)){
			Intent intent = new Intent(UISubMain.this, InitializationLandi.class);
			startActivityForResult(intent, 1587);
		}else{
			CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			return;
		}
		}else if(AppContext.getConnectStyle() == DeviceModel.C821){
			if(CommonUtils.isDeviceConnected(DeviceModel.C821)){
				Intent intent = new Intent(UISubMain.this, InitializationDralero.class);
				startActivityForResult(intent, 1587);
			}else{
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.ME30){
			if(CommonUtils.isDeviceConnected(DeviceModel.ME30)){
				Intent intent = new Intent(UISubMain.this, BtSearchNewLand.class);
				startActivityForResult(intent, 1587);
			}else{
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M1210){
			if(AppContext.flagAh){
				Intent intent = new Intent(UISubMain.this,InitializationBBPOS.class);
				startActivityForResult(intent, 1587);
			}else{
				CommonUtils.showToast(UISubMain.this, getString(R.string.connect_device_tips));
				return;
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.M188){
			// M188 tests flagZ2 rather than isDeviceConnected, as connectDevice does.
			if (AppContext.flagZ2) {
				Intent intent = new Intent(UISubMain.this, InitializationBBPOS_BT.class);
				startActivityForResult(intent, 1587);
			} else {
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle()== DeviceModel.Qpos){
			if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				Intent intent = new Intent(UISubMain.this, QPInitializationQpos.class);
				startActivityForResult(intent, 1587);
			} else {
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.TY){
			if(CommonUtils.isDeviceConnected(DeviceModel.TY)){
				Intent intent = new Intent(UISubMain.this, InitializationTy.class);
				startActivityForResult(intent, 1587);
			}else{
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.IC){
			if(CommonUtils.isDeviceConnected(DeviceModel.IC)){
				Intent intent = new Intent(UISubMain.this, InitializationIC.class);
				startActivityForResult(intent, 1587);
			}else {
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.DL){
			if(CommonUtils.isDeviceConnected(DeviceModel.DL)){
				Intent intent = new Intent(UISubMain.this, InitializationDL.class);
				startActivityForResult(intent, 1587);
			}else {
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}else if(AppContext.getConnectStyle() == DeviceModel.MF){
			if(CommonUtils.isDeviceConnected(DeviceModel.MF)){
				Intent intent = new Intent(UISubMain.this, InitializationMf.class);
				startActivityForResult(intent, 1587);
			}else {
				CommonUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
			}
		}

	}
	
	/**
	 * 查询二维码信息
	 */
	private void queryQrCode(){
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(UISubMain.this, getString(R.string.network_not_connected));
		} else {
			CommonUtils.showProgress(UISubMain.this);

			if (!requesting) {
				requesting = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCompanyName());
							params.put("lk", AppContext.getLkValue());
							params.put("oc", AppContext.getOcValue());
							params.put("pm", AppContext.getTfjDeviceUid()); // 设备号
							// 请求服务器对应的接口
							String response = HttpUtil.post(params,AppContext.getLkValue(), "https://app.paygate.example/mes/qrCode/queryQrCodeInfo/");
							QrCodeResult feeResult = JsonResponseParser.parseQrCode(response);
							MessageSender.sendMessage(handler, 8195,feeResult);
						
						} catch (Exception e) {
							MessageSender.sendMessage(handler, 8196);
						}
						
					}
				}.start();
			}
		}
	}
	
	/**
	 * 查询未读消息数
	 */
	private void queryUnreadMsgCount() {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showNoNetworkDialog(UISubMain.this);
			return;
		}
		if (TextUtils.isEmpty(AppContext.getCompanyName())) {
			CommonUtils.showToast(this, "用户编号为空");
			return;
		}
		try {
			final Map<String, String> params = new HashMap<String, String>();
			String user_no = AppContext.getCompanyName();
			final String loginKey = AppContext.getLkValue();
			if (TextUtils.isEmpty(loginKey)) {
				CommonUtils.showToast(this, "校验数据失败");
				return;
			}
			params.put("user_no", user_no);
			params.put("app", "TTF");
			params.put("loginKey", loginKey);
			AppContext.ioExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String result = HttpUtil.post(params, loginKey,"https://msg.paycenter.example/customerapp/mc/countUnread");
						AppLog.info("msg center query unread num rev" + result);
						MsgCenterUnReadNumBean unReadData = JsonResponseParser.parseUnreadNum(result);
						if (unReadData == null || TextUtils.isEmpty(unReadData.code)) {
							return;
						}
						if (TextUtils.equals(unReadData.code, "0000")) {
							AppLog.info("msg center query unread num success");
							MessageSender.sendMessage(handler, 290, unReadData);
						} else {
							if (!TextUtils.isEmpty(unReadData.msg)) {
								AppLog.error("msg center query unread num fail" + unReadData.msg);
							} else {
								AppLog.error("msg center query unread num fail");
							}

						}

					} catch (WSError err) {
						AppLog.error("msg center unRead exception" + err);
						MessageSender.sendMessage(handler, 32, err);
					}
				}
			});

		} catch (Exception e) {
			AppLog.error("msg center unRead exception" + e);
		}
	}
	
	/**
	 * 注册极光推送
	 */
	private void registerJPush() {
		if(TextUtils.equals(AppContext.getMcrjsValue(), "success")){
			// 已经注册成功，不再注册
			return;
		}
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showNoNetworkDialog(UISubMain.this);
			return;
		}
		if (TextUtils.isEmpty(AppContext.getJriValue())) {
			AppLog.error("jpush registion id is null");
			return;
		}
		AppLog.info("getJpushRegistionId--->"+AppContext.getJriValue());
		if (TextUtils.isEmpty(AppContext.getCompanyName())) {
			CommonUtils.showToast(this, "用户编号为空");
			return;
		}
		final String loginKey = AppContext.getLkValue();
		if (TextUtils.isEmpty(loginKey)) {
			CommonUtils.showToast(this, "校验数据失败");
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("user_no", AppContext.getCompanyName());
		params.put("app", "TTF");
		params.put("push_id", AppContext.getJriValue());
		params.put("os_type", "android");
		params.put("loginKey", loginKey);
		AppContext.ioExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = HttpUtil.post(params, loginKey,"https://msg.paycenter.example/customerapp/mc/register");
					MsgCenterRegisterJPushBean msgCenterRegisterJPush = JsonResponseParser.parseJPushRegister(result);
					if (msgCenterRegisterJPush == null || TextUtils.isEmpty(msgCenterRegisterJPush.code)) {
						return;
					}
					if (TextUtils.equals(msgCenterRegisterJPush.code, "0000")) {
						AppLog.info("msg center register Jpush success");
						AppContext.setMarkFlag(UISubMain.this, "success");
					} else {
						AppLog.error("msg center register Jpush fail");
						AppContext.setMarkFlag(UISubMain.this, "");
					}

				} catch (WSError err) {
					AppLog.error("msg center register jpush exception" + err);
					MessageSender.sendMessage(handler, 32, err);
				}
			}
		});

	}

	/**
	 * 根据未读消息数显示提示标记
	 */
	protected void showUnreadMark(MsgCenterUnReadNumBean unread) {
		// The count arrives as text and is parsed as a long. For example, "3" shows the dot and
		// "0" hides it. Non-numeric text is logged and leaves the dot as it was.
		if (!TextUtils.isEmpty(unread.content)) {
			try {
				long unReadNum = Long.valueOf(unread.content);
				AppLog.info("msg center query unread num" + unReadNum);
				if (unReadNum > 0) {
					findViewById(R.id.iv_read_msg).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.iv_read_msg).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				AppLog.error("msg center query unread exception" + e);
			}

		}
	}

	@Override
	public void onFirstAction(String key, String data) {
		if (AppContext.isInaiFlag()) {
			CommonUtils.showConfirmDialog(UISubMain.this, new CommonUtils.ConfirmListener(){

				@Override
				public void onConfirm() {
					queryProducts();					
				}});
		} else {
			if ("A01".equals(key)) {
				onConsumeClick();
				return;
			}
			// A02 needs a bound device. With no model chosen it runs the picker, M1210 is refused,
			// and other models continue into startPayFlow.
			if ("A02".equals(key)) {
				String tp = AppContext.getUpdateTime();
				if ("N".equals(tp)) {
					CommonUtils.showToast(this, getString(R.string.bind_no_device));
					return;
				}
				if(AppContext.getConnectStyle() == DeviceModel.NULL){
					selectDevice();
				}else if(AppContext.getConnectStyle() ==DeviceModel.M1210){
					CommonUtils.showToast(this, "此款机具尚不支持信用卡还款");
				}else{
					AppContext.switchDevice(this,AppContext.getConnectStyle());
					startPayFlow();
				}
				return;
			}
			// A03 refuses both M1210 and M188 and otherwise continues into startRecharge.
			if ("A03".equals(key)) {
				String tp = AppContext.getUpdateTime();
				if ("N".equals(tp)) {
					CommonUtils.showToast(this, getString(R.string.bind_no_device));
				} else {
					if(AppContext.getConnectStyle() ==DeviceModel.NULL){
						selectDevice();
					}else if(AppContext.getConnectStyle() == DeviceModel.M1210 || AppContext.getConnectStyle() == DeviceModel.M188){
						CommonUtils.showToast(this, "此款机具尚不支持话费充值");
					}else{
						AppContext.switchDevice(this, AppContext.getConnectStyle());
						startRecharge();
					}
					
				}
				return;
			}
			if ("A04".equals(key)) {
				startActivity(new Intent(this, UIRzRealName.class));
				return;
			}
			if ("A05".equals(key)) {
				startActivity(new Intent(this, OrderScreen.class));
				return;
			}
			if ("A06".equals(key)) {
				
				
				// Category codes 9999 and 9998 open the function screen without a device unless
				// the db flag is set. When the db flag is set, a chosen model is required, and the
				// picker runs when none is chosen. Example: code 9999 with the flag off opens
				// IshuaFunc at once, while another code with the flag off shows the no-device
				// toast.
				String ecType=AppContext.getMerchantCategoryCode();
				if(!"9999".equals(ecType)&&!"9998".equals(ecType)&&!AppContext.isDbFlag()){
					CommonUtils.showToast(this, getString(R.string.bind_no_device));
				}else{
					if(("9999".equals(ecType)||"9998".equals(ecType))&&!AppContext.isDbFlag()){
						startActivity(new Intent(this, IshuaFunc.class));
					}else{
						if(AppContext.getConnectStyle() ==DeviceModel.NULL){
							selectDevice();
						}else{
							AppContext.switchDevice(this,AppContext.getConnectStyle());
							startActivity(new Intent(this, IshuaFunc.class));
						}
					}		
					
				}
				return;
			}
			if ("A07".equals(key)) {
				String tp = AppContext.getUpdateTime();
				if ("N".equals(tp)) {
					CommonUtils.showToast(this, getString(R.string.bind_no_device));
				} else {
					queryTransFee();
				}
				return;
			}
			if ("A10".equals(key)) {
				startActivity(new Intent(this, PayOrder.class));
				return;
			}
			if ("A11".equals(key)) {
				startActivity(new Intent(this, UIRzHome.class));
				return;
			}
			if ("A12".equals(key)) {//实名认证页面
				startActivity(new Intent(this, UIRzRealName.class));
				return;
			}
			// A13 clears the same stored values as onConsumeClick and asks for the QR-code path
			// (requestType 1). A14 asks for the NFC path (requestType 2).
			if("A13".equals(key)){
				AppContext.setLoginDate(UISubMain.this, "");
				AppContext.setMrFailCount(UISubMain.this, "");
				requestRegCode(0x01);
				return;
			}
			if("A14".equals(key)){
				// Blocked while unsignedOrderCount is above zero, the same condition onConsumeClick uses for
				// unsigned orders.
				if(AppContext.unsignedOrderCount<=0){
					AppLog.info("AppContext.undoCount==="+AppContext.unsignedOrderCount);
					requestRegCode(0x02);
				}else{
					CommonUtils.showToast(this, "您有未签名的订单，请您先去订单查询补签");
				}
				return;
			}
			
			if("A15".equals(key)){//查看活动页面
				if(CommonUtils.isNetworkConnected(this)) {
					Intent mainIntent = new Intent(this,UIWebShow.class);
					mainIntent.putExtra("type", "creditcardact");
					startActivity(mainIntent);
				} else {
					CommonUtils.showNoNetworkDialog(this);
				}
				return;
			}
			
			if("A16".equals(key)){
				showAdDialog();
			}
			
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showAdDialog(){
		if (adDialog == null) {
			adDialog = new AlertDialog.Builder(this).create();
		}
		adDialog.show();
		
		Window window = adDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		adDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		adDialog.getWindow().setContentView(R.layout.layout_show_bill_adv);
		
		TextView adContent = (TextView)adDialog.getWindow().findViewById(R.id.ad_content);
		adContent.setText(Html.fromHtml("平台开展刷卡优惠活动，点击参加活动即可享受低至<font color='#FF0000'>0.62%</font>的交易手续费，秒到费用<font color='#FF0000'>3元/笔</font>。"));
		activityButton = (Button)adDialog.getWindow().findViewById(R.id.btn_ok);
		// In INIT with no attempt yet ("100"), the join button is enabled. After "00" or "01" it
		// is disabled with the done text, and any other earlier code re-enables it for a retry. In
		// SUCC it is always disabled. Any other state leaves the layout's default button.
		if(AppContext.getIsActiveUser().equals("INIT")){
			if(!activityResultCode.equals("100")){
				activityButton.setEnabled(false);
				activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn_disable));
				if("00".equals(activityResultCode)){
					activityButton.setText(getResources().getString(R.string.user_activity_succ_2));	
				}else if("01".equals(activityResultCode)){
					activityButton.setText(getResources().getString(R.string.user_activity_succ_2));	
				}else{
					activityButton.setEnabled(true);
					activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn));	
					activityButton.setText(getString(R.string.user_activity_init));
				}
			}else{
				activityButton.setEnabled(true);
				activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn));	
				activityButton.setText(getString(R.string.user_activity_init));
			}
		}else if(AppContext.getIsActiveUser().equals("SUCC")){
			activityButton.setEnabled(false);
			activityButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_activity_btn_disable));	
			activityButton.setText(getString(R.string.user_activity_succ_2));
		}
		
		activityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only in INIT. After a successful join ("00") it closes the dialog and
				// starts consumption; otherwise it tries to join again through attendActivity.
				if(AppContext.getIsActiveUser().equals("INIT")){
					if(activityResultCode.equals("00")){
						adDialog.dismiss();
						onConsumeClick();
					}else{
						attendActivity();
					}
				}
			}
		});
		
		closeButton = (Button)adDialog.getWindow().findViewById(R.id.close_iv);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adDialog.dismiss();
			}
		});
	}
	
	/**
	 * Confirmation dialog shown from case 8200 when the reply is "03". Its OK button opens the
	 * function screen and dismisses through the outer deviceAlertDialog field, which holds this
	 * instance.
	 */
	class BindDeviceDialog extends Dialog implements View.OnClickListener{

		public BindDeviceDialog(Context context, int theme) {
			super(context, theme);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bind_ok:
				startActivity(new Intent(UISubMain.this, IshuaFunc.class));
				deviceAlertDialog.dismiss();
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
	 * Called on every onResume. It reduces the reply to INIT, SUCC or QUIT, with any non-"Y"
	 * isActCustomer counting as QUIT, and posts the state as 8199 only when it is set. Network and
	 * parse failures are swallowed and post nothing, so the page keeps its current variant.
	 */
	private void checkActivityStatus(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("oc", AppContext.getOcValue());
				params.put("lk", AppContext.getLkValue());
				params.put("pm", AppContext.getTfjDeviceUid());
				params.put("customerNo", AppContext.getCompanyName());
				try {
					String result = HttpUtil.post(params,AppContext.getLkValue(), "https://app.paygate.example/mes/activity/checkoutActivity");
					CheckUserActivityBean checkUserActivityBean = new Gson().fromJson(result, CheckUserActivityBean.class);
					if("Y".equals(checkUserActivityBean.isActCustomer)){
						if("INIT".equals(checkUserActivityBean.attendStatus)){
							activityStatus = "INIT";
						}else if("SUCC".equals(checkUserActivityBean.attendStatus)){
							activityStatus = "SUCC";
						}else if("QUIT".equals(checkUserActivityBean.attendStatus)){
							activityStatus = "QUIT";
						}
					}else{
						activityStatus = "QUIT";
					}
					
					if (activityStatus != null) {
						MessageSender.sendMessage(handler, 8199,activityStatus);
					}
				
				} catch (WSError err) {
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Shows progress, then posts the reply's code as 8200. A code outside the listed set leaves
	 * activityResultCode at its previous value, which is still sent. Any exception records and
	 * sends "99".
	 */
	private void attendActivity(){
		CommonUtils.showProgress(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("oc", AppContext.getOcValue());
				params.put("lk", AppContext.getLkValue());
				params.put("pm", AppContext.getTfjDeviceUid());
				params.put("customerNo", AppContext.getCompanyName());
				try {
					String result = HttpUtil.post(params, AppContext.getLkValue(), "https://app.paygate.example/mes/activity/userAttendActivity");
					UserActivityBean userActivityBean = new Gson().fromJson(result, UserActivityBean.class);
					AppLog.error("resultCode======"+userActivityBean.resultCode);
					if("00".equals(userActivityBean.resultCode)){
						activityResultCode = "00";
					}else if("01".equals(userActivityBean.resultCode)){
						activityResultCode = "01";
					}else if("02".equals(userActivityBean.resultCode)){
						activityResultCode = "02";
					}else if("03".equals(userActivityBean.resultCode)){
						//原所属机具已变更
						activityResultCode = "03";
					}else if("04".equals(userActivityBean.resultCode)){
						//不属于活动商户
						activityResultCode = "04";
					}else if("05".equals(userActivityBean.resultCode)){
						//绑机数量大于1
						activityResultCode = "05";
					}else if("99".equals(userActivityBean.resultCode)){
						//系统级别错误
						activityResultCode = "99";
					}
					MessageSender.sendMessage(handler, 8200,activityResultCode);
					
				} catch (WSError err) {
					activityResultCode = "99";
					MessageSender.sendMessage(handler, 8200,activityResultCode);
				} catch (Exception e) {
					activityResultCode = "99";
					MessageSender.sendMessage(handler, 8200,activityResultCode);
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK: 201 (reader connected for payment) opens CCPBMain, 202 opens the connected
		// model's swipe screen with businessType 41, 512 runs the initialization check, and 203
		// opens recharge.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 201) {
				Intent it = new Intent(this,CCPBMain.class);
				startActivity(it);
			} else if (requestCode == 202) {
				
				if(AppContext.getConnectStyle()==DeviceModel.M35){
					Intent initIntent  = new Intent(this,LDSwipAndPIN.class);
					initIntent.putExtra("businessType", 41);
					startActivity(initIntent);
				}else if(AppContext.getConnectStyle()==DeviceModel.C821){
					Intent initIntent  = new Intent(this,STSwipAndPIN.class);
					initIntent.putExtra("businessType", 41);
					startActivity(initIntent);
					
				}else if(AppContext.getConnectStyle()==DeviceModel.ME30){
					Intent initIntent  = new Intent(this,NLSwipAndPIN.class);
					initIntent.putExtra("businessType", 41);
					startActivity(initIntent);
				}else if(AppContext.getConnectStyle() == DeviceModel.TY){
					Intent intent2= new Intent(UISubMain.this, TYSwipAndPIN.class);
					intent2.putExtra("businessType", 41);
					startActivity(intent2);
				}else if(AppContext.getConnectStyle() == DeviceModel.IC){
					Intent intent2= new Intent(UISubMain.this, ICSwipAndPIN.class);
					intent2.putExtra("businessType", 41);
					startActivity(intent2);
				}else if(AppContext.getConnectStyle() == DeviceModel.DL){
					Intent intent2= new Intent(UISubMain.this, DLSwipAndPIN.class);
					intent2.putExtra("businessType", 41);
					startActivity(intent2);
				}else if(AppContext.getConnectStyle() == DeviceModel.MF){
					Intent intent2= new Intent(UISubMain.this, MFSwipAndPIN.class);
					intent2.putExtra("businessType", 41);
					startActivity(intent2);
				}

			} 
			else if(requestCode == 512){
				ensureInitialized();
			}else if(requestCode == 203){
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
			
		} else {
			// A cancelled or failed connect (512) still runs ensureInitialized, which either
			// starts initialization or shows a "connect first" toast. For 1587, only result 1604
			// continues to the consume screen.
			if(requestCode == 512){
				ensureInitialized();
			}else if (requestCode == 1587 ) {
				if(resultCode == 1604){
					MessageSender.sendMessage(handler,200);
				}
			}
		 }
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSecondAction(String key, String data) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViews looks up views. The withdrawal flag is fetched
		// only when none is cached, and the main-screen query is skipped while the inai flag is
		// set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_main);
		
		JPushInterface.clearAllNotifications(this);
		ActivityHelper.attach(this);
		initViews();
		AppContext.switchDevice(this, AppContext.getConnectStyle());
		if(TextUtils.isEmpty(AppContext.getTxShow())){
			queryTxStatus();
		}
		if(!AppContext.isInaiFlag()){
			queryMainScreen();
		}
		// A non-empty push registration id is stored, presumably for registerJPush to use, which
		// runs later in onResume.
		String registrationID = JPushInterface.getRegistrationID(AppContext.appInstance);
		if (!TextUtils.isEmpty(registrationID)) {
			AppLog.info("jpush id ----->" + registrationID);
			AppContext.setRegistrationId(this, registrationID);
		}
		String customerNo = AppContext.getCompanyName();
		if (!TextUtils.isEmpty(customerNo)) {
			AppLog.info("customer no" + customerNo);
		}
		
		// For a user whose promotion state is INIT and whose first-visit value is "0",
		// setXunName("1") is called and the promotion dialog opens.
		if (!TextUtils.isEmpty(AppContext.getIsActiveUser())&&AppContext.getIsActiveUser().equals("INIT")&&AppContext.getIsActiveUserFirst().equals("0")){
			AppContext.setXunName(this, "1");
			//活动初始状态的用户首次进入时弹出活动对话框
			showAdDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so none run against a destroyed Activity. Because requesting is
		// cleared only in handleMessage, a dropped reply leaves it set until a later message is
		// handled.
		handler.removeCallbacksAndMessages(null);
		CommonUtils.dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Queued replies are discarded on every pause, so a reply that arrives while the screen is
		// in the background is only handled if it is posted after the Activity resumes.
		handler.removeCallbacksAndMessages(null);
		CommonUtils.dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The two audio readers swap their detection flags on each resume. M1210 clears flagAi and
		// sets flagAh, and ME11 does the reverse, before any action reads them.
		if(AppContext.getConnectStyle() ==DeviceModel.M1210){
			AppContext.setFlagAi(false, this);
			AppContext.setConnectStyle(this, DeviceModel.M1210);
			AppContext.setFlagAh(true, this);
		}else if(AppContext.getConnectStyle() ==DeviceModel.ME11){
			AppContext.setFlagAh(false,this);
			AppContext.setConnectStyle(this, DeviceModel.ME11);
			AppContext.setFlagAi(true, this);
		}
		
		ActivityHelper.attach(this);
		JPushInterface.clearAllNotifications(this);
		// Unread count, push registration and promotion state are refreshed on every resume, so
		// changes made on other screens show up here.
		queryUnreadMsgCount();
		registerJPush();
		checkActivityStatus();
	}

	
}
