/*
 * Hosts a WebView screen whose page is chosen by the "type" intent extra, attaches a login key as
 * cookie and header for the app's own hosts, and turns JavaScript alerts from those pages into
 * native actions. An alert starting with "java:" starts a payment: card payment goes from connect
 * device to initialize device to ConsumeScreen, passing through activity results and handler
 * messages. Scan payment chains a code request, a QR info request and an image download. Any other
 * alert carries share data, which the share popup later sends to WeChat, Moments, QQ or Sina
 * Weibo. Background threads never touch views; they post results to the single handler, and
 * boolean flags stop a second request of each kind while one is running.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatHelper;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.utils.client.bean.QrCodeResult;
import com.jalsafen.utils.client.bean.TYResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.InitializationDralero;
import com.jalsafen.zyt.db.MsgCenterDao;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.InitializationDL;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.InitializationIC;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.NfcConsumeScreen;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.SharePopup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多个WEBVIEW显示逻辑处理 通过返回的图片地址分享不同界面，分享成功与否没有知会服务器
 */
public class UIWebShow extends Activity implements View.OnClickListener {

	// 帮助中心请求URL地址参数
	private String helpCenterUrl = "";

	/**
	 * Intent extra that selects the page and headers in onCreate; "creditcardact" also makes the
	 * back key and back button step through WebView history before finishing.
	 */
	private String type;
	/**
	 * Together with type and isNotification, the exact title text picks one of the message-center
	 * branches in onCreate.
	 */
	private String title = "";
	/**
	 * Page address for the notification branches of the message center: notices get user and app
	 * query parameters appended, activities load it unchanged.
	 */
	private String url = "";
	/**
	 * Filled from the third '&' part of a share alert; when empty, the share title falls back to
	 * webViewTitle.
	 */
	private String creditTitle;
	/**
	 * Filled from the second '&' part of a share alert; when empty, every share target uses the
	 * fixed logo image instead.
	 */
	private String creditImgUrl;
	private ProgressBar progressBar;
	/**
	 * When true, back and close open UINavi before finishing, and notice pages show a close button
	 * in place of back.
	 */
	private boolean isNotification = false;
	/**
	 * Notice list passed as "mGongaoData"; position indexes into it and the next-notice button
	 * walks it forward.
	 */
	private List<MsgCenterListVO> gonggaoData = null;
	/**
	 * Written by the background read request just before it posts its result, so
	 * handleMsgReadResult knows which local row to mark read.
	 */
	private MsgCenterListVO currentMsg;
	/**
	 * Starts at -1, is set from the "position" extra, and grows by one on each next-notice tap.
	 */
	private int position = -1;
	/**
	 * Relative path appended to the fixed credit card activity prefix in every share link; derived
	 * in onJsAlert and null until a share alert arrives.
	 */
	private String shareUrlPath;
	/**
	 * Last page title reported by onReceivedTitle, used as the share title when no creditTitle was
	 * sent.
	 */
	private String webViewTitle;
	private WebView webView;
	/**
	 * Raw registration query response written by the worker in checkRegistration and read by
	 * handler case 1093, which passes it trimmed to RegisterStepOne.
	 */
	private String regResult;
	// 注册审核状态是否查询中
	private boolean registering = false;
	/**
	 * Parts of the last alert message, split on ':' for payment alerts or on '&' for share alerts;
	 * kept outside the try blocks so the later checks in onJsAlert can still read it.
	 */
	private String[] splitParts = null;
	/**
	 * codeRequesting, qrRequesting and imageDownloading each guard one network call: set before
	 * the worker starts and cleared in the handler's success or failure case. A repeated call
	 * while one runs still shows the waiting indicator but starts no second thread.
	 */
	private boolean codeRequesting = false;
	private boolean qrRequesting = false;

	private boolean imageDownloading = false;
	// 分享弹出菜单
	SharePopup sharePopup;

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread. Every
	 * worker in this class reports here by message number, and each case clears its busy flag and
	 * loading indicator before acting.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Result of markMsgRead; handleMsgReadResult returns early on a null bean or an empty
			// code.
			case 290:

				MsgCenterGroupUnreadBean mMsgCenterGroupUnreadBean = (MsgCenterGroupUnreadBean) msg.obj;

				handleMsgReadResult(mMsgCenterGroupUnreadBean);

				break;

			// General request failure carrying a WSError. Specific code and message pairs are
			// checked first and each returns, so handleWsError and the plain message only see the
			// remaining errors.
			case 32:
				// 请求失败
				WSError err = (WSError) msg.obj;
				if (err == null) {
					CommonUtils.showMessage(UIWebShow.this,
							getResources().getString(R.string.requesting_data_error));
					return;
				}
				// Code 838 with message "123" opens UIHqbProtocol instead of showing the error
				// text.
				if (err.getErrCode() == 838) {
					if ("123".equals(err.getMessage())) {
						startActivity(new Intent(UIWebShow.this,
								UIHqbProtocol.class));
					} else {
						MessageSender.showWsError(UIWebShow.this, err);
					}
					return;
				}
				// Code 1364 with "E0" sends the user to UILogin and closes this screen; other
				// messages of that code go through MessageSender.
				if (err.getErrCode() == 1364) {
					if ("E0".equals(err.getMessage())) {
						startActivity(new Intent(UIWebShow.this, UILogin.class));
						finish();
					} else {
						MessageSender.showWsError(UIWebShow.this, err);

					}
					return;
				}
				// 登陆过期
				if (err.getErrCode() == 33) {
					// For code 33 only the "E0" message produces output, as a fixed text; other
					// messages of this code show nothing.
					if ("E0".equals(err.getMessage())) {

						CommonUtils.showMessage(UIWebShow.this, "登录过期，请重新登录");

					}
					return;
				}

				// When handleWsError returns true nothing more is shown; otherwise the error's own
				// message is displayed.
				if (CommonUtils.handleWsError(UIWebShow.this, err))
					return;
				CommonUtils.showMessage(UIWebShow.this, err.getMessage());
				break;
			// Generic failure with optional text; null text falls back to a fixed failure message.
			case -200:
				CommonUtils.dismissLoading();
				String msgs = (String) msg.obj;
				if (msgs == null) {
					msgs = "获取数据失败";
				}
				CommonUtils.showMessage(UIWebShow.this, msgs);
				break;
			// Posted by connectDevice when the device is already connected, so the readiness check
			// runs after that call has returned.
			case 100:
				checkDeviceReady();
				break;
			case 1093:
				// Reached only after the post and the parse both succeeded, so regResult holds the
				// response here.
				registering = false;
				CommonUtils.hideLoading();
				Intent intent1 = new Intent(UIWebShow.this,
						RegisterStepOne.class);
				intent1.putExtra("rp", regResult.trim());
				startActivity(intent1);
				break;
			case 200:
				// The current connect style is stored again through setConnectStyle before
				// ConsumeScreen opens with the getVipContent value as "content".
				CommonUtils.dismissLoading();
				AppContext.setConnectStyle(UIWebShow.this, AppContext.getConnectStyle());
				Intent it = new Intent(UIWebShow.this, ConsumeScreen.class);
				it.putExtra("content", AppContext.getVipContent());

				startActivity(it);
				break;
			// Registration query failed; codes 1088 and 1090 show the server's message directly
			// without going through handleWsError.
			case 256:
				CommonUtils.hideLoading();
				registering = false;
				WSError err3 = (WSError) msg.obj;
				if (err3 == null) {
					CommonUtils.showMessage(UIWebShow.this,
							getResources().getString(R.string.requesting_data_error));
					return;
				}
				// 注册失败
				if (err3.getErrCode() == 1088) {
					CommonUtils.showMessage(UIWebShow.this, err3.getMessage());
					return;
				}
				if (err3.getErrCode() == 1090) {
					CommonUtils.showMessage(UIWebShow.this, err3.getMessage());
					return;
				}
				if (CommonUtils.handleWsError(UIWebShow.this, err3))
					return;
				CommonUtils.showMessage(UIWebShow.this, err3.getMessage());
				break;
			case 8195:
				// 请求二维码成功
				qrRequesting = false;
				CommonUtils.dismissLoading();
				QrCodeResult qrData = (QrCodeResult) msg.obj;
				if ("00".equals(qrData.resultCode)) {
					if (!CommonUtils.fileExists(CommonUtils
							.getImagePath(UIWebShow.this, "qr.png"))) {
						downloadImage(qrData.codePath);
					} else {
						startActivity(new Intent(UIWebShow.this,
								UISharAndWXpay.class));
					}
				} else {
					// Non-"00" results show code and message joined with nothing between, e.g.
					// code "05" and message "busy" display as "05busy".
					CommonUtils.showMessage(UIWebShow.this, ""
							+ qrData.resultCode + qrData.resultMsg);
				}
				break;
			case 8196:
				// 请求二维码失败
				qrRequesting = false;
				CommonUtils.dismissLoading();
				CommonUtils.showMessage(UIWebShow.this, "99请求失败");
				break;
			case 8193:
				// 下载二维码图片成功
				imageDownloading = false;
				CommonUtils.dismissLoading();
				byte[] img = (byte[]) msg.obj;
				if (img == null || img.length <= 0) {
					CommonUtils.showMessage(UIWebShow.this, "读取数据失败03");
					return;
				}
				Bitmap map = BitmapFactory.decodeByteArray(img, 0, img.length,
						new BitmapFactory.Options());
				if (map != null) {
					// 保存到私有路径
					CommonUtils.saveImage(UIWebShow.this, "qr.png", map);
					// 保存到公共路径
					CommonUtils.saveBitmapToPath(AppPaths.QR_DIR + "qr.png",
							map);
					// Only the private path decides whether to continue, matching the checks in
					// cases 8195 and 8197 that reuse the cached image.
					if (CommonUtils.fileExists(CommonUtils.getImagePath(
							UIWebShow.this, "qr.png"))) {
						startActivity(new Intent(UIWebShow.this,
								UISharAndWXpay.class));
					} else {
						CommonUtils.showMessage(UIWebShow.this, "保存数据失败01");
					}
				} else {
					CommonUtils.showMessage(UIWebShow.this, "保存数据失败02");
				}

				break;
			case 8194:
				// 下载二维码图片失败
				imageDownloading = false;
				CommonUtils.dismissLoading();
				CommonUtils.showMessage(UIWebShow.this, "获取数据失败04");
				break;
			case 8197:
				// 获取扫码支付二维码URL地址
				codeRequesting = false;
				CommonUtils.dismissLoading();
				TYResult typ = (TYResult) msg.obj;
				int src = msg.arg1;
				if ("00".equals(typ.resultCode)) {
					if (1 == src) {

						if (!CommonUtils.fileExists(CommonUtils
								.getImagePath(UIWebShow.this, "qr.png"))) {
							requestQrCode();
						} else {
							startActivity(new Intent(UIWebShow.this,
									UISharAndWXpay.class));
						}

					} else {
						MessageSender.sendMessage(handler, 25377);
					}
				} else if ("01".equals(typ.resultCode)) {
					CommonUtils.showMessage(UIWebShow.this, "商户未开通扫码支付功能");
				} else {
					CommonUtils.showMessage(UIWebShow.this, typ.resultCode + ":"
							+ typ.resultMsg);
				}
				break;
			case 8198:
				// 获取扫码支付二维码URL地址失败
				codeRequesting = false;
				CommonUtils.dismissLoading();
				CommonUtils.showMessage(UIWebShow.this, "请求异常，请检查您的网络");
				break;
			case 25377:
				// Opens the NFC consume screen with the same "content" extra that ConsumeScreen
				// receives.
				Intent ittp = new Intent(UIWebShow.this, NfcConsumeScreen.class);
				ittp.putExtra("content", AppContext.getVipContent());

				startActivity(ittp);
				break;
			case 25378:
				CommonUtils.showMessage(UIWebShow.this, "贴卡支付请求数据失败");
				break;
			default:
				break;
			}

		};
	};

	/**
	 * 支付等操作需要进行检查进件信息。
	 */
	private void checkRegistration() {
		// The registering flag keeps a second query from starting; while one runs, calls only show
		// the in-progress message.
		if (!registering) {
			this.registering = true;
			CommonUtils.showLoading(this);
			// Runs the blocking post off the UI thread; the outcome returns only as handler
			// message 1093 or 256.
			new Thread() {
				@Override
				public void run() {
					try {

						// 查看审核状态
						regResult = HttpUtil.post(null, "YOUR_REG_QUERY_KEY",
								"https://app.paysvc.example/mes/murc/queryPro");
						// If parsing throws, the catch blocks report 256 instead, wrapping
						// non-WSError exceptions in WSError(35).
						JsonResponseParser.parseRegistProducts(regResult);
						MessageSender
								.sendMessage(handler, 1093);

					} catch (WSError e) {
						registering = false;
						AppLog.error("StateInfo,failed:", e);
						MessageSender.sendMessage(handler,
								256, e);
					} catch (Exception e) {
						registering = false;
						AppLog.error("final err,", e);
						MessageSender.sendMessage(handler,
								256,
								new WSError(35));
					} finally {
						// The finally block clears the flag on every path, so it is already false
						// before the handler sees either message.
						registering = false;
					}
				}
			}.start();
		} else {
			CommonUtils.showMessage(this,
					this.getString(R.string.regist_ing_check_msg));
		}
	}

	/**
	 * 请求扫码支付二维码
	 */
	private void requestRegCode(final int src) {
		// 1-check network
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showMessage(this,
					this.getString(R.string.network_not_connected));
			return;
		}
		// The waiting indicator is shown before the busy check, and the handler dismisses it when
		// the running request ends.
		CommonUtils.showWaiting(UIWebShow.this);
		if (!codeRequesting) {
			codeRequesting = true;
			new Thread() {
				public void run() {
					try {
						// All parameters come from AppContext session values; the login key is
						// sent as "lk" and also as HttpUtil's key argument.
						Map<String, String> params = new HashMap<String, String>();
						params.put("oc", AppContext.getOcValue());
						params.put("lk", AppContext.getLkValue());
						params.put("pm", AppContext.getTfjDeviceUid());
						params.put("pushId", AppContext.getAppNotice()); // 推送ID
						params.put("cn", AppContext.getCompanyName());
						String result = HttpUtil.post(params,
								AppContext.getLkValue(),
								"https://app.paysvc.example/mes/regCode/cos");
						TYResult mtyResult = JsonResponseParser
								.parseTyResult(result);
						// src travels in the message so the handler can branch on it after the
						// asynchronous reply.
						MessageSender.sendMessage(handler,
								8197, src,
								mtyResult);
					} catch (Exception e) {
						// Any failure, network or parse, collapses into message 8198 without
						// details.
						MessageSender.sendMessage(handler,
								8198);
					}
				};
			}.start();
		}
	}

	/**
	 * 标记消息已读
	 * 
	 * @param msgCenterListVO
	 */
	private void markMsgRead(final MsgCenterListVO msgCenterListVO) {
		// check network
		if (!CommonUtils.isNetworkAvailable(this)) {
			// With no network the user sees a network error and nothing marks the notice read
			// later.
			CommonUtils.showNetworkError(this);
			return;

		} else {

			// check params
			try {
				// Each missing precondition (company name, message id, login key) returns quietly,
				// with no request and no message.
				if (TextUtils.isEmpty(AppContext.getCompanyName())) {
					return;
				}
				AppLog.info("CustomerNo" + AppContext.getCompanyName());
				if (TextUtils.isEmpty(msgCenterListVO.id + "")) {
					return;
				}
				AppLog.info("read gonggao msg id" + msgCenterListVO.id);

				final String loginKey = AppContext.getLkValue();
				if (TextUtils.isEmpty(loginKey)) {
					return;
				}
				final Map<String, String> params = new HashMap<String, String>();

				params.put("user_no", AppContext.getCompanyName());
				params.put("app", "TTF");
				params.put("msg_id", "" + msgCenterListVO.id);
				params.put("loginKey", loginKey);
				// The post runs on the shared ioExecutor; currentMsg is written there and read by
				// handleMsgReadResult once message 290 reaches the UI thread.
				AppContext.ioExecutor.execute(new Runnable() {

					public void run() {
						String result = "";
						try {

							result = HttpUtil.post(params, loginKey,
									"https://v.partnerpay.example/customerapp/mc/readMsg");
						} catch (WSError e) {
							// After a WSError the error is posted as 32, and the still-empty
							// result is also parsed and posted as 290.
							MessageSender.sendMessage(handler,
									32, e);
						}

						currentMsg = msgCenterListVO;

						MsgCenterGroupUnreadBean mMsgCenterGroupUnreadBean = JsonResponseParser.parseGroupUnread(result);
						MessageSender.sendMessage(handler,
								290,
								mMsgCenterGroupUnreadBean);

					}
				});
			} catch (Exception e) {
				// Exceptions while building the request are only logged.
				AppLog.error("msg center read xiaoxi exception" + e);
			}

		}
	}

	/**
	 * 下载图片
	 * 
	 * @param imgUrl
	 */
	private void downloadImage(final String imgUrl) {
		// 1-check network
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showMessage(this,
					this.getString(R.string.network_not_connected));
			return;
		}

		// Same pattern as requestRegCode: the indicator shows on every call, and a second download
		// is not started while one runs.
		CommonUtils.showWaiting(UIWebShow.this);
		if (!imageDownloading) {
			imageDownloading = true;
			new Thread() {
				public void run() {
					try {
						AppLog.info("开始下载图片＝－－－－－" + imgUrl);
						Map<String, String> params = new HashMap<String, String>();
						params.put("loginKey", AppContext.getLkValue());
						// The whole response is read into a byte array before posting, so the
						// handler decodes from memory.
						byte[] img = CommonUtils.toByteArray(HttpUtil.doGet(AppContext.getLkValue(), "Android", imgUrl));
						MessageSender.sendMessage(handler,
								8193,
								img);
					} catch (Exception e) {
						MessageSender
								.sendMessage(handler,
										8194);
					}
				};
			}.start();
		}
	}

	/**
	 * 如果已绑定设备，连接设备
	 */
	private boolean connectBoundDevice() {
		// The bound devices come from AppContext.getUpdateTime() as a comma-separated list of
		// model codes; empty or "N" means nothing is bound. Returns false only when more than one
		// device opens the chooser; every other path returns true after acting or showing a
		// message.
		if (TextUtils.isEmpty(AppContext.getUpdateTime())) {
			// 未绑定任何设备
			CommonUtils.showMessage(this, getString(R.string.bind_no_device));
			return true;
		}
		if ("N".equals(AppContext.getUpdateTime())) {
			CommonUtils.showMessage(this, getString(R.string.bind_no_device));
			return true;
		} else {
			// Example: "M35" gives one entry, handled by the checks below; "M35,P27" gives two
			// entries and opens ChoseDevice with both.
			String[] devices = AppContext.getUpdateTime().split(",");
			if (devices.length == 1) {
				// only 1 device
				AppLog.info("only one device:" + devices[0]);
				// M35 and LD18 share BtSearchLandi; the landi type is set to "1" first and
				// overwritten with "0" for LD18.
				if ("M35".equals(devices[0]) || "LD18".equals(devices[0])) {
					// 联迪
					AppContext.setConnectStyle(this, DeviceModel.M35);
					AppContext.setLandiType(this, "1");
					if ("LD18".equals(devices[0])) {
						// 联迪设备LD18
						AppContext.setLandiType(this, "0");
					}
					Intent it = new Intent(UIWebShow.this, BtSearchLandi.class);
					startActivity(it);
					return true;
				}

				if ("C821".equals(devices[0])) {
					AppContext.setConnectStyle(this, DeviceModel.C821);
					Intent it = new Intent(UIWebShow.this,
							BtSearchDralero.class);
					startActivity(it);
					return true;
				}
				if ("ME30".equals(devices[0])) {
					// 新大陆ME30
					AppContext.setConnectStyle(this, DeviceModel.ME30);
					Intent it = new Intent(UIWebShow.this, BtSearchNewLand.class);
					startActivity(it);
					return true;
				}

				if ("ME11".equals(devices[0])) {
					// ME11 and M1210 open no search screen. If connected with the logged-in flag
					// set, message 200 goes straight to payment; otherwise a prompt is shown.
					AppContext.setConnectStyle(this, DeviceModel.ME11);
					// 音频
					if (AppContext.deviceConnected) {
						if (AppContext.isLoggedInFlag()) {
							MessageSender.sendMessage(handler, 200);
						} else {
							CommonUtils.showMessage(this,
									"请插入音频机具,等待初始化");
						}
					} else {
						CommonUtils.showMessage(this,
								"未检测到机具，请先插入音频机具");
					}
					return true;
				}

				if ("M1210".equals(devices[0])) {
					// bbpos设备M1210
					// 音频
					if (AppContext.deviceConnected) {
						if (AppContext.isLoggedInFlag()) {
							MessageSender.sendMessage(handler, 200);
						} else {
							CommonUtils.showMessage(this,
									"请插入音频机具,等待初始化");
						}
					} else {
						CommonUtils.showMessage(this,
								"未检测到机具，请先插入音频机具");
					}
					// For M1210 the connect style is stored after message 200 is posted, which is
					// still in time because the handler runs only after this method returns.
					AppContext.setConnectStyle(this, DeviceModel.M1210);

					AppLog.info("DevizeType--bbpos");
					return true;
				}
				if ("M188".equals(devices[0])) {
					// M188
					AppContext.setConnectStyle(this, DeviceModel.M188);
					AppLog.info("DevizeType--M188");
					Intent it = new Intent(UIWebShow.this, BtSearchBTbbpos.class);
					startActivity(it);
					return true;

				}

				if ("A19".equals(devices[0]) || "A14".equals(devices[0])) {

					// A19
					if ("A19".equals(devices[0])) {
						// A19 and A14 share the Qpos search screen and differ only in the stored
						// qpos type.
						AppContext.setQposType(this, "A19");
					} else if ("A14".equals(devices[0])) {
						AppContext.setQposType(this, "A14");
					}
					AppContext.setConnectStyle(this, DeviceModel.Qpos);
					Intent it = new Intent(UIWebShow.this, QPBtSearchQpos.class);
					startActivity(it);
					return true;
				}

				if ("TY633".equals(devices[0])) {
					AppContext.setConnectStyle(this, DeviceModel.TY);
					Intent it = new Intent(UIWebShow.this, BtSearchTy.class);
					startActivity(it);
					return true;
				}
				if ("I21B".equals(devices[0])) {
					// IC
					AppContext.setConnectStyle(this, DeviceModel.IC);
					Intent it = new Intent(UIWebShow.this, BtSearchIC.class);
					startActivity(it);
					return true;
				}
				if ("P27".equals(devices[0])) {
					// P27
					AppContext.setConnectStyle(this, DeviceModel.DL);
					Intent it = new Intent(UIWebShow.this, BtSearchDL.class);
					startActivity(it);
					return true;
				}
				if ("MF60".equals(devices[0])) {
					// MF60
					AppContext.setConnectStyle(this, DeviceModel.MF);
					Intent it = new Intent(UIWebShow.this, BtSearchMF.class);
					startActivity(it);
					return true;
				}
				// A single unrecognized code is shown raw, and no connect style is stored.
				CommonUtils.showMessage(this, "unknown device:" + devices[0]);
				return true;
			} else {
				// 2 or more devices
				// choose device
				Intent it = new Intent(UIWebShow.this, ChoseDevice.class);
				// The codes go to the chooser as a CharSequence array extra.
				it.putExtra("deviceTypes", (CharSequence[]) devices);
				startActivity(it);
				return false;
			}

		}
	}

	/**
	 * 连接设备
	 */
	private void connectDevice() {
		// Dispatches on the stored connect style. A Bluetooth model that is not connected opens
		// its search screen for request 512, adding REQUEST_CODE 200 when a serial number is
		// stored; onActivityResult then continues with checkDeviceReady. A connected model posts
		// 100, which reaches checkDeviceReady through the handler. Other styles, including NULL,
		// do nothing.
		if (AppContext.getConnectStyle() == DeviceModel.ME11) {

			if (AppContext.deviceConnected) {
				checkDeviceReady();
			} else {
				CommonUtils.showMessage(this, getString(R.string.connect_device_tips));
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.M35) {
			// 1 check bluetooth connect status

			if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {

				Intent it = new Intent(UIWebShow.this, BtSearchLandi.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {

				Intent it = new Intent(UIWebShow.this, BtSearchDralero.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {

				Intent it = new Intent(UIWebShow.this, BtSearchNewLand.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.M1210) {

			if (AppContext.deviceConnected) {
				MessageSender
						.sendMessage(handler, 100);
			} else {
				CommonUtils.showMessage(this, getString(R.string.connect_device_tips));
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.M188) {
			// 1 check bluetooth connect status
			if (!AppContext.btBbposConnectState) {
				Intent it = new Intent(UIWebShow.this, BtSearchBTbbpos.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				Intent it = new Intent(UIWebShow.this, QPBtSearchQpos.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.TY) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				Intent it = new Intent(UIWebShow.this, BtSearchTy.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.IC) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				Intent it = new Intent(UIWebShow.this, BtSearchIC.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.DL) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				Intent it = new Intent(UIWebShow.this, BtSearchDL.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.MF) {
			// 1 check bluetooth connect status
			if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				Intent it = new Intent(UIWebShow.this, BtSearchMF.class);
				if (!TextUtils.isEmpty(AppContext.getSerialNumber())) {
					it.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(it, 512);
				return;
			} else {
				MessageSender
						.sendMessage(handler, 100);
				return;
			}

		}
	}

	/**
	 * 检查设备是否已经准备好
	 */
	private void checkDeviceReady() {
		// 1 device is initialized?
		if (!AppContext.isLoggedInFlag()) {
			// The logged-in flag serves as the initialized marker: unset starts initialization,
			// set posts 200 to open ConsumeScreen.
			startDeviceInit();
		} else {
			// initialized, try pay
			MessageSender
					.sendMessage(handler, 200);
		}
	}

	/**
	 * 初始化设备
	 */
	private void startDeviceInit() {

		// Opens the model's initialization screen for request 1587 when the device is connected;
		// onActivityResult turns result 0x644 from it into message 200. ME30 reuses
		// BtSearchNewLand for this step. A disconnected device gets a prompt and nothing opens.
		if (AppContext.getConnectStyle() == DeviceModel.ME11) {
			if (AppContext.deviceConnected) {
				Intent it = new Intent(UIWebShow.this, InitializationME11.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, getString(R.string.connect_device_tips));
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.M35) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.M35)) {
				Intent it = new Intent(UIWebShow.this, InitializationLandi.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				Intent it = new Intent(UIWebShow.this, InitializationDralero.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				Intent it = new Intent(UIWebShow.this, BtSearchNewLand.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.M1210) {

			if (AppContext.deviceConnected) {
				Intent it = new Intent(UIWebShow.this, InitializationBBPOS.class);
				startActivityForResult(it, 1587);

			} else {
				CommonUtils.showMessage(this, getString(R.string.connect_device_tips));
				return;
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.M188) {
			// 2 check is connected
			if (AppContext.btBbposConnectState) {
				Intent it = new Intent(UIWebShow.this, InitializationBBPOS_BT.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}

		} else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				Intent it = new Intent(UIWebShow.this, QPInitializationQpos.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.TY) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				Intent it = new Intent(UIWebShow.this, InitializationTy.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.IC) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				Intent it = new Intent(UIWebShow.this, InitializationIC.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.DL) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				Intent it = new Intent(UIWebShow.this, InitializationDL.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}
		} else if (AppContext.getConnectStyle() == DeviceModel.MF) {
			// 2 check is connected
			if (CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				Intent it = new Intent(UIWebShow.this, InitializationMf.class);
				startActivityForResult(it, 1587);
			} else {
				CommonUtils.showMessage(this, "请先连接设备，进行初始化");
			}

		}
	}

	/**
	 * 请求二维码，请求结果如果是已经存在，则进入支付页面。
	 */
	private void requestQrCode() {
		// 1-check network
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showMessage(this,
					this.getString(R.string.network_not_connected));
			return;
		}

		CommonUtils.showWaiting(this);

		// As in the other requests, the flag is cleared by handler case 8195 or 8196 of the
		// running request.
		if (!this.qrRequesting) {
			qrRequesting = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						params.put("lk", AppContext.getLkValue());
						params.put("oc", AppContext.getOcValue());
						params.put("pm", AppContext.getTfjDeviceUid());
						String result = HttpUtil.post(params,
								AppContext.getLkValue(),
								"https://app.paysvc.example/mes/qrCode/queryQrCodeInfo/");
						// Case 8195 checks resultCode before it uses codePath.
						QrCodeResult qr = JsonResponseParser.parseQrCode(result);
						MessageSender.sendMessage(handler,
								8195, qr);

					} catch (Exception e) {

						MessageSender.sendMessage(handler,
								8196);

					}
				};
			}.start();
		}
	}

	/**
	 * 从Cookie获取LoginKey
	 * 
	 * @param webUrl
	 * @return LoginKey;
	 */
	public String getLoginKeyFromCookie(String webUrl) {
		// Returns the 32 characters after "LOGINKEY=" in the cookie for webUrl, or "" when there
		// is no cookie or no such name. The offset 9 skips the eight letters plus '='. Example:
		// "a=1; LOGINKEY=" followed by 32 characters finds index 5 and takes substring(14, 46). If
		// fewer than 32 characters follow, substring throws, the catch logs it, and "" is
		// returned.
		String loginKey = "";
		try {
			String cookie = CookieManager.getInstance().getCookie(webUrl);
			AppLog.info("getLoginKey,cookie found:" + (cookie != null));
			if (cookie != null && cookie.indexOf("LOGINKEY") != -1) {
				loginKey = cookie.substring(cookie.indexOf("LOGINKEY") + 9,
						cookie.indexOf("LOGINKEY") + 9 + 32);
			}

		} catch (Exception e) {
			AppLog.error("get loginkey error,", e);
		}
		return loginKey;
	}

	/**
	 * 信息读成功，更新数据库中的已读状态
	 * 
	 * @param mMsgCenterGroupUnreadBean
	 */
	protected void handleMsgReadResult(MsgCenterGroupUnreadBean mMsgCenterGroupUnreadBean) {
		// Code "0000" is success; any other code is only logged, with its msg when present.
		if (mMsgCenterGroupUnreadBean == null
				|| TextUtils.isEmpty(mMsgCenterGroupUnreadBean.code)) {
			return;
		}
		if (TextUtils.equals(mMsgCenterGroupUnreadBean.code, "0000")) {
			// 成功
			AppLog.info("msg center read xiaoxi success");

			// The local row is updated only when the notice was unread (userRead "0"), setting it
			// to 1 by id; database errors are logged without retry.
			if (TextUtils.equals("0", currentMsg.userRead + "")) {
				MsgCenterDao msgCenterDao = new MsgCenterDao(UIWebShow.this);

				try {
					AppLog.info("set gonggao msg id");
					msgCenterDao.updateUserRead(1,
							currentMsg.id.intValue());
				} catch (Exception e) {
					AppLog.error("msg center read xiaoxi exception" + e);
				}

			}

		} else {
			// 失败
			if (!TextUtils.isEmpty(mMsgCenterGroupUnreadBean.msg)) {
				AppLog.error("msg center read xiaoxi fail"
						+ mMsgCenterGroupUnreadBean.msg);
			} else {
				AppLog.error("msg center read xiaoxi fail");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 512 comes from a search screen, where RESULT_OK means connected, so readiness is
		// checked next. Request 1587 comes from an initialization screen and signals success with
		// 0x644 rather than RESULT_OK; that goes straight to payment through message 200.
		if (resultCode == RESULT_OK) {
			if (requestCode == 512) {

				checkDeviceReady();
			}
		} else if (requestCode == 1587 && resultCode == 0x644) {
			MessageSender.sendMessage(handler,
					200);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:

			// For credit card activities, back first steps through WebView history and hides the
			// share bar that a share alert showed; only with no history left does it finish.
			if ("creditcardact".equals(type)) {
				if (webView.canGoBack()) {
					webView.goBack();
					LinearLayout ll_msg_center = (LinearLayout) findViewById(R.id.ll_msg_center);
					ll_msg_center.setVisibility(View.GONE);
				} else {
					finish();
				}
			} else if (isNotification) {
				// 跳转显示消息页面
				Intent it = new Intent(UIWebShow.this, UINavi.class);
				startActivity(it);
				finish();
			} else {

				finish();
			}
			break;
		case R.id.main_head_close:
			// Close matches back without the history step.
			if (isNotification) {
				// 跳转显示消息页面
				Intent it = new Intent(UIWebShow.this, UINavi.class);
				startActivity(it);
				finish();
			} else {

				finish();
			}
			break;

		case R.id.main_head_right:
			// 分享界面

			sharePopup.showAtLocation((View) findViewById(R.id.ll),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			break;

		case R.id.main_head_right_text:
			try {
				// 查看下一公告
				if (gonggaoData != null && gonggaoData.size() > 0) {
					int size = gonggaoData.size();
					// position advances before the bounds check. Past the end it keeps growing, so
					// every later tap shows the last-message notice.
					position = position + 1;
					if (Integer.valueOf(position) < size) {
						AppLog.info("gonggao current position" + position);
						MsgCenterListVO msgCenterListVO = gonggaoData
								.get(position);
						AppLog.info("gonggao current position url"
								+ msgCenterListVO.url);
						// User number and app are appended with '&', so notice URLs need to carry
						// a query already.
						webView.loadUrl(msgCenterListVO.url + "&userNo="
								+ AppContext.getCompanyName() + "&app=TTF");
						// 标记已读
						markMsgRead(msgCenterListVO);
					} else {

						CommonUtils.showMessage(this,
								getString(R.string.msg_center_last_msg));
					}

				}
			} catch (Exception e) {
				AppLog.error("gonggao next step exception" + e);
			}

			break;
		case R.id.weixin_ll:
			// 微信
			WechatHelper.ShareParams wechat = new Wechat.ShareParams();
			wechat.setShareType(Platform.SHARE_WEBPAGE);
			wechat.setText("助力获得积分礼品，掌握信用卡最新资讯");

			if (!TextUtils.isEmpty(creditTitle)) {
				AppLog.info("share wechat creditTitle" + creditTitle);
				wechat.setTitle(creditTitle);
			} else {
				AppLog.info("share wechat webViewTitle" + webViewTitle);
				wechat.setTitle(webViewTitle);
			}
			if (!TextUtils.isEmpty(creditImgUrl)) {
				AppLog.info("share wechat creditImgUrl" + creditImgUrl);
				wechat.setImageUrl(creditImgUrl);
			} else {
				AppLog.info("share wechat http://www.brandlogo.example");
				wechat.setImageUrl("http://www.brandlogo.example/images/logo.png");
			}

			wechat.setUrl("http://v.partnerpay.example/mes/creditCardActivity/" + shareUrlPath);
			Platform wx = ShareSDK.getPlatform(Wechat.NAME);
			wx.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform platform, int action) {

				}
			});
			wx.share(wechat);
			sharePopup.dismiss();

			break;
		case R.id.weixin_circle_ll:
			// 朋友圈
			WechatHelper.ShareParams wechatMoments = new WechatMoments.ShareParams();
			wechatMoments.setShareType(Platform.SHARE_WEBPAGE);
			wechatMoments.setText("助力获得积分礼品，掌握信用卡最新资讯");
			if (!TextUtils.isEmpty(creditTitle)) {
				wechatMoments.setTitle(creditTitle);
			} else {
				wechatMoments.setTitle(webViewTitle);
			}

			if (!TextUtils.isEmpty(creditImgUrl)) {
				wechatMoments.setImageUrl(creditImgUrl);
			} else {
				wechatMoments
						.setImageUrl("http://www.brandlogo.example/images/logo.png");
			}
			wechatMoments.setUrl("http://v.partnerpay.example/mes/creditCardActivity/"
					+ shareUrlPath);
			Platform wxPlatform = ShareSDK.getPlatform(WechatMoments.NAME);
			wxPlatform.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform platform, int action) {

				}
			});
			wxPlatform.share(wechatMoments);
			sharePopup.dismiss();

			break;
		case R.id.qq_ll:
			// QQ
			QQ.ShareParams qq = new QQ.ShareParams();
			if (!TextUtils.isEmpty(creditTitle)) {
				qq.setTitle(creditTitle);
			} else {
				qq.setTitle(webViewTitle);
			}
			qq.setTitleUrl("http://v.partnerpay.example/mes/creditCardActivity/" + shareUrlPath);
			qq.setText("助力获得积分礼品，掌握信用卡最新资讯");

			if (!TextUtils.isEmpty(creditImgUrl)) {
				qq.setImageUrl(creditImgUrl);
			} else {
				qq.setImageUrl("http://www.brandlogo.example/images/logo.png");
			}
			// QQ also uses creditTitle as the site name, with no fallback.
			qq.setSite(creditTitle);
			qq.setSiteUrl("http://v.partnerpay.example/mes/creditCardActivity/" + shareUrlPath);
			qq.setUrl("http://v.partnerpay.example/mes/creditCardActivity/" + shareUrlPath);

			Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME);
			qqPlatform.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform platform, int action) {

				}
			});
			qqPlatform.share(qq);
			sharePopup.dismiss();

			break;
		case R.id.sina_ll:

			// 新浪微博
			SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
			// Weibo gets no separate URL or title; the link is appended to the share text instead.
			sina.setText("助力获得积分礼品，掌握信用卡最新资讯http://v.partnerpay.example/mes/creditCardActivity/"
					+ shareUrlPath);
			if (!TextUtils.isEmpty(creditImgUrl)) {
				sina.setImageUrl(creditImgUrl);
			} else {
				sina.setImageUrl("http://www.brandlogo.example/images/logo.png");
			}
			
			Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			sinaWeibo.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform platform, int action) {

				}
			});
			sinaWeibo.share(sina);
			sharePopup.dismiss();

			break;
		default:
			break;

		}

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);
		// 初始化分享环境
		ShareSDK.initSDK(this);
		// The login key is stored as a LOGINKEY cookie for the notice page and synced before any
		// page loads; the log records only whether reading it back succeeded, not the key.
		CookieSyncManager.createInstance(UIWebShow.this);
		CookieManager mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.setCookie("https://app.paysvc.example/customerapp/notice/getbulletininfo",
				"LOGINKEY=" + AppContext.getLastLinkKey());
		CookieSyncManager.getInstance().sync();

		AppLog.info("LOGINKEY set:"
				+ !TextUtils.isEmpty(this.getLoginKeyFromCookie(
						"https://app.paysvc.example/customerapp/notice/getbulletininfo")));
		webView = (WebView) this.findViewById(R.id.ui_wv_001);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings ws = webView.getSettings();
		// JavaScript and DOM storage are enabled because the pages call back through alerts;
		// LOAD_NO_CACHE makes every visit fetch fresh content.
		ws.setJavaScriptEnabled(true);

		ws.setDomStorageEnabled(true);
		// 不使用缓存
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new PageWebClient());
		// 二维码请求，需要该方法影响使用。
		webView.setWebChromeClient(new JsChromeClient());
		// 编码格式设置
		ws.setDefaultTextEncodingName("UTF-8");

		// Each type check below is independent. A type matching none of them leaves the WebView
		// blank, except null or empty, which loads the message page.
		Intent load = getIntent();

		type = load.getStringExtra("type");
		helpCenterUrl = load.getStringExtra("help_center_url");
		title = load.getStringExtra("title");
		url = load.getStringExtra("url");
		isNotification = load.getBooleanExtra("isNotification", false);

		Map<String, String> extraHeaders;

		if ("notice_detail".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText(R.string.mg_notice_detail_title);
			// Notice details send LOGINKEY as a request header as well as the cookie, with
			// notice_id appended to the query.
			extraHeaders = new HashMap<String, String>();
			extraHeaders.put("LOGINKEY", AppContext.getLastLinkKey());

			webView.loadUrl("https://app.paysvc.example/customerapp/notice/getbulletininfo?bulletinId="
					+ load.getStringExtra("notice_id"), extraHeaders);

		}

		if ("question".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText(R.string.faq);

			webView.loadUrl("https://app.paysvc.example/app/jsp/zyt/question.html");
		}

		if ("Me11Knows".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText(R.string.me11_know_title);

			webView.loadUrl("http://app.paysvc.example/app/assets/adaptation.html");
		}

		if ("zztx_konws".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText(R.string.zztx_sm1);
			webView.loadUrl("https://app.paysvc.example/mes/t0Speak.html");
		}

		if ("help_center".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("帮助中心");
			// The help center address comes straight from the "help_center_url" extra.
			webView.loadUrl(helpCenterUrl);
		}

		if ("regist_xy".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("注册协议");
			webView.loadUrl("https://app.paysvc.example/mes/user/mineLayer?pushId="
					+ AppContext.getAppNotice() + "&osType=android");
		}
		if ("face_hint".equals(type)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("如何开通系统相机权限");
			webView.loadUrl("http://203.0.113.28:7025/mobileextraserver/jsp/veriFace/operation/operationIndex.html");
		}

		if ("creditcardact".equals(type)) {
			// Only this type builds the share popup. The list loads with the LOGINKEY header, and
			// share alerts from its pages later fill the share fields.
			Map<String, String> extraHeaders1 = new HashMap<String, String>();
			extraHeaders1.put("LOGINKEY", AppContext.getLastLinkKey());

			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("信用卡活动");
			// 初始化九宫格分享菜单
			sharePopup = new SharePopup(this, UIWebShow.this);

			webView.loadUrl("http://v.partnerpay.example/mes/creditCardActivity/pageToCreditCardActivityListPageNew",extraHeaders1);
		}
		// "公告详情"
		if ("msgcenter".equals(type) && !isNotification
				&& "公告详情".equals(title)) {

			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText(title);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_right_text))
					.setText(getString(R.string.msg_center_next_msg));
			findViewById(R.id.main_head_right_text).setOnClickListener(this);
			// The unchecked cast relies on the caller passing a List<MsgCenterListVO> under
			// "mGongaoData".
			gonggaoData = (List<MsgCenterListVO>) load
					.getSerializableExtra("mGongaoData");
			// 如果是公告
			if (gonggaoData != null && gonggaoData.size() > 0) {
				try {
					// A missing or non-numeric "position" extra, or an index out of range, is
					// caught here, leaving the page blank and nothing marked read.
					position = Integer.valueOf(load.getStringExtra("position"));
					MsgCenterListVO msgCenterListVO = gonggaoData.get(position);
					Map<String, String> extraHeaders3 = new HashMap<String, String>();
					extraHeaders3.put("LOGINKEY", AppContext.getLastLinkKey());

					webView.loadUrl(msgCenterListVO.url + "&userNo="
							+ AppContext.getCompanyName() + "&app=TTF", extraHeaders3);
					AppLog.info("gonggao detail item url"
							+ msgCenterListVO.url + "&userNo="
							+ AppContext.getCompanyName() + "&app=TTF");
					AppLog.info("gonggao detail item"
							+ msgCenterListVO.toString());

					// 标记已读
					markMsgRead(msgCenterListVO);
				} catch (Exception e) {
					AppLog.error("gongao next fail" + e);
				}

			}

		}
		// 和上面页面复用。
		if ("msgcenter".equals(type) && isNotification && "公告详情".equals(title)) {
			// Notification notices swap back for close and hide the next button, so there is no
			// list navigation.
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("公告");
			findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close))
					.setText(getString(R.string.msg_center_close));
			// back 不显示
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			findViewById(R.id.main_head_close).setOnClickListener(this);
			findViewById(R.id.main_head_right_text)
					.setVisibility(View.INVISIBLE);
			webView.loadUrl(url + "&userNo=" + AppContext.getCompanyName()
					+ "&app=TTF");

		}
		if ("msgcenter".equals(type) && isNotification && "活动通知".equals(title)) {
			TextView titele = (TextView) findViewById(R.id.main_head_title);
			titele.setText("活动");
			findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close))
					.setText(getString(R.string.msg_center_close));
			// back 不显示
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			findViewById(R.id.main_head_close).setOnClickListener(this);
			findViewById(R.id.main_head_right_text)
					.setVisibility(View.INVISIBLE);
			// Activity notifications load the url extra without added parameters.
			webView.loadUrl(url);

		}
		
		// 消息
		if (TextUtils.isEmpty(type)) {
			// A null or empty type hides the back button, leaving the back key as the way out.
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.main_head_title);
			title.setText("消息");
			webView.loadUrl("https://app.paysvc.example/mes/msg/getMessageHtml");
		}

	}

	/**
	 * 打开错误处理
	 */
	private class PageWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// 添加推送ID至JS
			String FixedMsgJs = "idAddType('" + AppContext.getAppNotice()
					+ "','android')";
			// Runs after every finished page, including ones reached by going back, passing the
			// push id and "android" to the page's idAddType function.
			view.loadUrl("javascript:" + FixedMsgJs);

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Every load error shows the same no-network text with 29 appended, whatever the error
			// code.
			CommonUtils.showMessage(UIWebShow.this, getString(R.string.no_net_conn) + 29);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the app's own hosts receive LOGINKEY as a header; other URLs load plainly.
			// Returning true tells the WebView the navigation is handled, since this method
			// already started the load.
			if (isAppServerUrl(url)) {
				Map<String, String> extraHeaders4 = new HashMap<String, String>();
				extraHeaders4.put("LOGINKEY", AppContext.getLastLinkKey());
				view.loadUrl(url, extraHeaders4);
			} else {
				view.loadUrl(url);
			}
			AppLog.info("UIWebView override url" + url);

			return true;
		}

	}

	/**
	 * 判断URL是否属于应用自身的服务器（仅向这些服务器发送LOGINKEY）
	 */
	private static boolean isAppServerUrl(String url) {
		// Accepts only http or https URLs whose host equals one of the two hosts below, ignoring
		// case. Null input, a missing scheme or host, and other schemes give false. Example: a
		// host with an extra subdomain in front fails the exact comparison.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		return "app.paysvc.example".equalsIgnoreCase(host)
				|| "v.partnerpay.example".equalsIgnoreCase(host);
	}

	private class JsChromeClient extends WebChromeClient {
		/**
		 * Filled from a payment alert and written to AppContext before the payment path starts.
		 */
		private String mccCode;
		private String industryCode;

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			ConsoleMessage.MessageLevel ll = cm.messageLevel();
			// Only ERROR-level console messages are logged, with the script line number.
			if (ConsoleMessage.MessageLevel.ERROR.compareTo(ll) == 0) {
				AppLog.error("js error:lineNumber:" + cm.lineNumber()
						+ cm.message());
			}

			return super.onConsoleMessage(cm);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			if (!TextUtils.isEmpty(message)) {
				// 判断是否为特殊的URL地址
				if (message.startsWith("java:")) {
					try {
						splitParts = message.split("\\:");
						industryCode = splitParts[3];
						AppLog.info("swip card industryCode"
								+ splitParts[3]);
						if (TextUtils.equals(industryCode, "null")||TextUtils.equals(industryCode,"")) {

							AppContext.setIndustryCode(UIWebShow.this, "");
						} else {
							AppContext.setIndustryCode(UIWebShow.this,industryCode);
						}
						
						mccCode =splitParts[4];
						AppLog.info("swip card mccCode"+splitParts[4]);
						if (TextUtils.equals(mccCode, "null")||TextUtils.equals(mccCode,"")) {

							AppContext.setMccCode(UIWebShow.this, "");
						} else {
							AppContext.setMccCode(UIWebShow.this,mccCode);
						}
						
					} catch (Exception e) {
						AppLog.error("split onJsAlert activity exception"+e);
					}
					// If reading part 3 or 4 threw, splitParts is still set from the split, so the
					// action in part 2 is handled anyway.
					if (splitParts != null) {
						AppLog.info("swip card type" + splitParts[2]);
						// Unregistered users get a confirm dialog that leads to checkRegistration.
						// Returning false without confirming leaves the alert to the WebView's
						// default handling.
						if (AppContext.isUnregistered()) {
							CommonUtils.showConfirmDialog(UIWebShow.this,
									new CommonUtils.ConfirmCallback() {
										@Override
										public void onConfirm() {
											checkRegistration();
										}
									});
							return false;
						}

						String creditAcs = splitParts[2];

						if ("A01".equals(creditAcs)) {
							// 跳转刷卡界面
							if ("N".equals(AppContext.getUpdateTime())) {
								CommonUtils.showMessage(UIWebShow.this,
										getString(R.string.bind_no_device));
								return false;
							} else if (AppContext.unsignedOrderCount > 0) {
								CommonUtils.showMessage(
										UIWebShow.this,"您有未签名的订单，请您先去订单查询补签");
							} else {
								if (AppContext.getConnectStyle() == DeviceModel.NULL) {
									connectBoundDevice();
								} else {
									connectDevice();

								}
							}
						} else if ("A13".equals(creditAcs)) {
							// 跳转二维码扫码支付
							requestRegCode(1);
						} else {
							Toast.makeText(UIWebShow.this, "后台数据异常",
									Toast.LENGTH_SHORT).show();
							AppLog.error("creditAcs is null");
						}

					} else {
						AppLog.error("creditAcs is null");
					}

				} else {
					// 配置站点
					try {
						// Share alerts hold three '&' parts: a page path with query, "name=image
						// url", and "name=title".
						splitParts = message.split("\\&");
					} catch(Exception e) {
						AppLog.error("split onJsAlert activity exception"+e);
					}
					

					if (splitParts != null) {
						
						try {
							// process share url 
							String[] urlsArray = splitParts[0].split("\\?");
							String shareUrl = urlsArray[0];
							String shareUrl1 = shareUrl.substring(0, shareUrl.length() - 3);
							AppLog.info("credit activity share url process"+shareUrl1);
							
							String secondUrlPart = urlsArray[1];
							shareUrlPath = shareUrl1 + "?" + secondUrlPart;
						} catch (Exception e) {
							
							AppLog.error("process share url last exception"+e);
							try {
								String shareUrlLast = splitParts[0].split("\\?")[1];
								shareUrlPath = "pageToCreditCardActivityInfoPage?"+shareUrlLast;
							} catch (Exception e1) {
								AppLog.error("process share url last exception"+e1);
								shareUrlPath = splitParts[0];
							}
							
						}
						
						AppLog.info("credit activity urlLast"+shareUrlPath);
						try {
							// Values are taken after the first '='. A missing part or '=' confirms
							// the alert and stops before the page loads.
							creditImgUrl = splitParts[1].split("\\=")[1];
							AppLog.info("credit activity creditImgUrl"+creditImgUrl);
							creditTitle = splitParts[2].split("\\=")[1];
							AppLog.info("credit activity creditTitle"+creditTitle);
						} catch (Exception e) {
							AppLog.error("split onJsAlert activity exception"+e);
							result.confirm();
							return true;
						}
						// The WebView opens the full, unshortened part 0; shareUrlPath is used
						// only in share links.
						webView.loadUrl("http://v.partnerpay.example/mes/creditCardActivity/" + splitParts[0]);
						
						// The share bar and share button appear here; the back handlers hide the
						// bar again when stepping back.
						LinearLayout ll_msg_center = (LinearLayout) findViewById(R.id.ll_msg_center);
						ll_msg_center.setVisibility(View.VISIBLE);
						findViewById(R.id.iv_read_msg).setVisibility(View.GONE);
						((ImageView) findViewById(R.id.main_head_right)).setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_share));
						((ImageView) findViewById(R.id.main_head_right)).setOnClickListener(UIWebShow.this);
						
					}


				}
			}
			// Confirming lets the page's script resume; returning true suppresses the native
			// dialog.
			result.confirm();

			AppLog.info("onJsAlert--" + url + "---"
					+ message);
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Confirm dialogs are accepted at once without showing anything.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// Prompts go to the base class's onJsConfirm with the prompt result; defaultValue is
			// not read.
			return super.onJsConfirm(view, url, message, result);
		}

		/**
		 * Display the newest progress value to the screen.
		 * 
		 * @param newProgress
		 *            the newest progress value
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (progressBar != null) {
				// At 100 the bar hides, and any lower value shows it again, so each new load
				// displays it. Window progress runs from 0 to 10000, hence newProgress times 100.
				if (newProgress == 100)
					progressBar.setVisibility(View.GONE);
				else {
					if (progressBar.getVisibility() == View.GONE)
						progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
						newProgress * 100);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Overwritten by every page that reports a title, so shares use the title of the page
			// on screen.
			webViewTitle = title;
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * Swallows the volume keys and handles the back key like the back button.
	 * 
	 * @param keyCode
	 *            key code to be handled
	 * @param event
	 *            event object of the key been pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen. Back follows the head back
		// button: WebView history first for credit card activities, UINavi for notifications,
		// otherwise finish. The back key always returns true.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else {
			if ((KeyEvent.KEYCODE_BACK == keyCode)) {
				if ("creditcardact".equals(type)) {
					if (webView.canGoBack()) {
						webView.goBack();
						LinearLayout ll = (LinearLayout) findViewById(R.id.ll_msg_center);
						ll.setVisibility(View.GONE);
					} else {
						finish();
					}
				} else if (isNotification) {
					// 跳转显示消息页面
					Intent it = new Intent(UIWebShow.this, UINavi.class);
					startActivity(it);
					finish();
				} else {

					finish();
				}

				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	}
}
