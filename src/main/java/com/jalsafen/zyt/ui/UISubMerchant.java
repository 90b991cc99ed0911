/*
 * Shows the merchant's own profile page: a header with shop name, phone, transaction amount and
 * count, a pull-to-refresh layout, and a list of function rows whose content depends on the stored
 * account status. Network work (index info, signing status, update check, registration products)
 * runs on background threads, and most results come back as Message codes to the one handler,
 * which runs on the main thread, clears the loading state and then updates views or shows errors.
 * In tourist mode (AppContext.isInaiFlag()) nothing is loaded and a pull opens a registration
 * prompt instead. Logout unregisters from the message center, closes the connected card-reader
 * device, clears login info, opens the login screen and sends a logout request.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.p27.lib.swiper.d;
import com.google.gson.Gson;
import com.landicorp.basereader.e;
import com.dornenex.device.callback.CompleteCallback;
import com.dornenex.push.offline.OfflineNotifier;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.client.bean.AppUpdateResult;
import com.jalsafen.utils.client.bean.MainScreenResult;
import com.jalsafen.utils.client.bean.MerchantFuncVO;
import com.jalsafen.utils.client.bean.MsgCenterRegisterJPushBean;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.MerchantFuncAdapter;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.okhttp.responseBean.IsSignBean;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.ScrollSwipeRefreshLayout;
import com.whty.lfmposlib.listener.CloseDeviceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新商户
 * 
 */
public class UISubMerchant extends Activity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener {
	/**
	 * Pull-to-refresh container; every message the handler receives also stops its spinner.
	 */
	private ScrollSwipeRefreshLayout db_FreshLayout;

	// 用户信息UI
	private TextView shopNameView;
	private TextView phoneView;
	private TextView moneyView;
	private TextView transCountView;

	// 功能列表
	private ListView listView;
	/**
	 * Replaced with a fresh adapter whenever index data arrives, so row contents follow the latest
	 * account status.
	 */
	private MerchantFuncAdapter funcAdapter;
	/**
	 * List built in initView; the item click listener reads rows by position from this list, not
	 * from the adapter.
	 */
	private List<MerchantFuncVO> funcs;

	// 是否正在加载商户主页信息
	private boolean isLoading;

	/**
	 * Raw response of the registration product query, written by the worker in checkRegistration
	 * and read by handler case 1093, which passes it trimmed as the "rp" extra.
	 */
	private String proResult;

	/**
	 * Guards checkRegistration against overlapping queries; set before the worker starts and
	 * cleared by the worker and by handler cases 257 and 1093.
	 */
	private boolean isChecking = false;

	/**
	 * 数据变更
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// These three steps run for every message code, so any result, success or error, ends
			// an index load and lets loadIndexInfo start again.
			CommonUtils.dismissLoading();
			isLoading = false;

			db_FreshLayout.setRefreshing(false);

			switch (msg.what) {
			// Code 110 only shows a login-expired toast.
			case 110:
				Toast.makeText(UISubMerchant.this, "登录过期，请重新登录",
						Toast.LENGTH_LONG).show();
				break;
			// Registration query failed: null error gives the generic request error; two specific
			// codes show the server message as is; otherwise CommonUtils.handleError gets the
			// first chance and the raw message is shown only when it returns false.
			case 257:
				CommonUtils.dismissProgress();
				isChecking = false;
				WSError check = (WSError) msg.obj;
				if (check == null) {
					CommonUtils.showToast(
							UISubMerchant.this,
							UISubMerchant.this
									.getResources()
									.getString(R.string.requesting_data_error));
				} else if (check.getErrCode() == 0x00000440) {
					CommonUtils.showToast(UISubMerchant.this, check.getMessage());
				} else if (check.getErrCode() == 0x00000442) {
					CommonUtils.showToast(UISubMerchant.this, check.getMessage());
				} else {
					boolean result = CommonUtils.handleError(UISubMerchant.this, check);
					if (!result) {
						CommonUtils.showToast(UISubMerchant.this, check.getMessage());
					}
				}
				break;

			// Errors from the index load, the update check and the message-center unregister all
			// arrive here.
			case 32:// 发生异常了

				WSError error = (WSError) msg.obj;
				if (error == null) {
					CommonUtils.showToast(
							UISubMerchant.this,
							UISubMerchant.this
									.getResources()
									.getString(R.string.requesting_data_error));
				} else {
					// One code clears login info, shows the translated message, opens login and
					// exits the whole activity stack; another is passed to
					// MessageSender.showError.
					if (error.getErrCode() == 0x00000316) {
						CommonUtils
								.showToast(UISubMerchant.this, AppContext.appRouter
										.translateMessage(error.getMessage(), ErrorCategory.LT));
						AppContext.clearLoginInfo(UISubMerchant.this);
						startActivity(new Intent(UISubMerchant.this,
								UILogin.class));
						ActivityStack.getInstance().exitApp();
					} else if (error.getErrCode() == 0x00000310) {
						MessageSender.showError(UISubMerchant.this, error);
					} else {
						boolean result = CommonUtils.handleError(UISubMerchant.this,
								error);
						if (!result) {
							CommonUtils.showToast(UISubMerchant.this,
									error.getMessage());
						}
					}
				}
				break;

			// Sent by checkRegistration on success as 0x00000445, which is 4×256 + 4×16 + 5 =
			// 1093.
			case 1093:
				CommonUtils.dismissProgress();
				isChecking = false;

				Intent intentt = new Intent(UISubMerchant.this,
						RegisterStepOne.class);
				intentt.putExtra("rp", proResult.trim());
				startActivity(intentt);

				break;

			// Index data from loadIndexInfo; a null result leaves the views unchanged.
			case 773:
				MainScreenResult result = (MainScreenResult) msg.obj;
				if (result != null) {

					shopNameView.setText(result.customerShortName);
					moneyView.setText(result.transAmount);
					transCountView.setText(result.transNum);

					// Must precede buildFuncList, which reads the account status back from
					// AppContext to label the status row.
					AppContext.setAccountStatus(UISubMerchant.this, result.accountStatus);

					funcAdapter = new MerchantFuncAdapter(UISubMerchant.this,
							buildFuncList());
					listView.setAdapter(funcAdapter);
					// An empty phone number hides the phone line instead of showing a blank one.
					if (TextUtils.isEmpty(result.phoneNumber)) {
						phoneView.setVisibility(View.GONE);
					} else {
						phoneView.setVisibility(View.VISIBLE);
						phoneView.setText(result.phoneNumber);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.sub_merchant_new);
		initView();

		// Tourists get no data load; initView has already shown the tourist label and device UID.
		if (!AppContext.isInaiFlag()) {
			// 初始化加载数据
			loadIndexInfo();
		}
	}

	private void initView() {
		// 标题
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_merchant);
		// 头部显示用户信息
		shopNameView = (TextView) findViewById(R.id.sub_merchant_new_shopname);
		phoneView = (TextView) findViewById(R.id.sub_merchant_new_phnum);
		if (AppContext.isInaiFlag()) {
			shopNameView.setText(getResources().getString(R.string.tourist));
			phoneView.setText(AppContext.getDeviceUid());
		}

		moneyView = (TextView) findViewById(R.id.sub_main_money);
		transCountView = (TextView) findViewById(R.id.sub_main_trans_count);
		findViewById(R.id.safe_center_logout).setOnClickListener(this);

		// Built from whatever account status is already stored, before any index data arrives.
		funcs = buildFuncList();

		db_FreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.sub_merchant_fre);
		// 设置刷新Loading的颜色
		db_FreshLayout
				.setColorScheme(R.color.red, R.color.red, R.color.red, R.color.red);
		// 下拉刷新
		db_FreshLayout.setOnRefreshListener(this);

		funcAdapter = new MerchantFuncAdapter(UISubMerchant.this, funcs);
		listView = (ListView) findViewById(R.id.merchant_funcs_list_listvie_n);
		listView.setAdapter(funcAdapter);
		// 点击启动对应的功能界面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked row position; the row's busType picks the target, and
				// busType 9 (account status row) falls through to default with no action.
				MerchantFuncVO vo = funcs.get(arg2);
				Intent intent = null;
				if (vo != null) {
					AppLog.debug("func.title:" + vo.title);
					switch (vo.busType) {
					case 16:

						intent = new Intent(UISubMerchant.this, UIOwnDev.class);
						startActivity(intent);
						break;

					case 17:
						// 安全中心
						intent = new Intent(UISubMerchant.this,
								UISafeCenter.class);
						startActivity(intent);
						break;
					case 18:
						// 帮助中心
						intent = new Intent(UISubMerchant.this,
								UIHelpOrder.class);
						startActivity(intent);
						break;
					case 19:
						// 联系我们
						if (!TextUtils.isEmpty(AppContext.servicePhone)) {
							intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ AppContext.servicePhone));
							startActivity(intent);
						}
						break;

					case 20:
						// 检查更新
						checkAppUpdate();
						break;
					// 0x00000091 equals 145, the busType given to the settlement-info row in
					// buildFuncList.
					case 0x00000091:
						startActivity(new Intent(UISubMerchant.this,
								UIDebitInfo.class));
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Builds the type string by concatenating with "", so the match works for a numeric or string
	 * updateType: "2" forces an update, "1" offers one, "0" reports up to date, and any other
	 * value only dismisses the loading dialog.
	 */
	private void handleUpdateResult(AppUpdateResult result) {
		CommonUtils.dismissLoading();
		if ("2".equals("" + result.updateType)) {
			// 得到新版本，强制更新
			AppContext.setUpdateCheckTime(this, 0L);
			Intent intent = new Intent();
			intent.putExtra("URL", result.updateUrl);
			intent.putExtra("isForce", true);
			intent.putExtra("description", result.description);
			// NEW_TASK lets the update screen be started outside the usual task flow.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(UISubMerchant.this, UIAppUpdate2.class);
			startActivity(intent);
		} else if ("1".equals("" + result.updateType)) {
			// 得到新版本，非强制更新
			Intent intent = new Intent();
			intent.putExtra("URL", result.updateUrl);
			intent.putExtra("isForce", false);
			intent.putExtra("description", result.description);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(UISubMerchant.this, UIAppUpdate2.class);
			startActivity(intent);
		} else if ("0".equals("" + result.updateType)) {
			// 已经是最新版本
			CommonUtils.showToast(this, getString(R.string.app_update_no_update));
		}
	}

	/**
	 * <li>描述:获取待签名数量
	 * 
	 * @param customerNo
	 * @param loginKey
	 */
	private void loadSignStatus(String customerNo, String loginKey) {

		// Blocking HTTP call, so it runs only on the index-load worker; only WSError is caught
		// here, and any other exception reaches loadIndexInfo's catch.
		Map<String, String> nvps = new HashMap<String, String>();
		nvps.put("customerNo", customerNo);
		nvps.put("loginKey", loginKey);

		String result;
		try {
			result = HttpUtil.post(nvps, AppContext.getLkValue(),
					"https://v.paygateway.example/customerapp/user/isSign");

			IsSignBean bean = new Gson().fromJson(result, IsSignBean.class);

			// Missing or empty undoSign counts as zero; otherwise CommonUtils.toInt converts it,
			// e.g. "3" becomes 3.
			if (!TextUtils.isEmpty(bean.undoSign)) {
				String count = bean.undoSign;
				AppContext.unsignedOrderCount = CommonUtils.toInt(count);
			} else {
				AppContext.unsignedOrderCount = 0;
			}

		} catch (WSError e) {
			AppContext.unsignedOrderCount = 0;
		}
	}

	/**
	 * 检查App更新
	 */
	private void checkAppUpdate() {
		// Loading dialog is dismissed either by handleUpdateResult or, on failure, by the handler
		// receiving code 32.
		CommonUtils.showLoading(this);

		new Thread() {
			public void run() {
				try {
					Map<String, String> nvps2 = new HashMap<String, String>();
					nvps2.put("customerNo", AppContext.getCompanyName());
					nvps2.put("appType", AppContext.getAppNotice());
					nvps2.put("osType", "Android");
					nvps2.put("appVersion", AppContext.appVersionName);
					// These device fields are sent empty; only customer number, app type, OS,
					// version and userFlag carry values.
					nvps2.put("externalId", "");
					nvps2.put("carrier", "");
					nvps2.put("deviceModel", "");
					nvps2.put("networkType", "");
					nvps2.put("osVersion", "");
					nvps2.put("resolution", "");
					nvps2.put("userFlag", "true");
					AppUpdateResult result = null;
					String updateResult = HttpUtil.post(nvps2,
							AppContext.getLkValue(),
							"https://app.paycenter.example/customerapp/appversion/getVersion");
					result = JsonResponseParser.parseAppUpdate(updateResult);
					AppLog.debug("--------------" + result.updateType
							+ result.updateUrl);
					// Called on this worker thread, not through the handler.
					handleUpdateResult(result);
				} catch (Exception e) {
					AppLog.logException("checkAppUpdate", e);
					// Any failure, including a null parse result, becomes error 33 with an empty
					// message posted as code 32.
					WSError error = new WSError(33,
							"");
					MessageSender.sendMessage(handler,
							32, error);
				}
			}
		}.start();
	}

	/**
	 * Blocking and fire-and-forget: a WSError is swallowed, so the local logout never waits on
	 * this request; exitAccount runs it on its own thread.
	 */
	private void requestLogout() {
		Map<String, String> nvps = new HashMap<String, String>();
		nvps.put("operatorCode", AppContext.getOcValue());
		nvps.put("lefutongLoginKey", AppContext.getLastLinkKey());
		nvps.put("phoneMAC", AppContext.getTfjDeviceUid());
		try {
			HttpUtil
					.post(nvps, AppContext.getLkValue(),
							"https://v.paygateway.example/mobilelr/logout.json");
		} catch (WSError e) {
		}
	}

	private boolean isLoggingOut = false;

	/**
	 * Picks a branch by connect style, each requiring the matching API object to be non-null and
	 * the device to be connected; the branch closes or releases that device and then clears login
	 * info, opens login and exits the activity stack. No match, or any exception, does the same
	 * logout without touching a device.
	 */
	private void closeDeviceAndLogout() {
		isLoggingOut = false;
		OfflineNotifier.sendOfflineBroadcast(this);
		try {
			if (AppContext.getConnectStyle() == DeviceModel.M35
					&& AppContext.landiApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.M35)) {
				// Callback close: login is cleared only when the callback fires.
				AppContext.landiApi.a(new e.u() {
					@Override
					public void a() {
						AppContext.clearLoginInfo(UISubMerchant.this);
						Intent i = new Intent(UISubMerchant.this, UILogin.class);
						startActivity(i);
						ActivityStack.getInstance().exitApp();
					}
				});
			} else if (AppContext.getConnectStyle() == DeviceModel.TY
					&& AppContext.lfApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				// Close runs on a new thread; success and error callbacks log out alike, so a
				// failed close still ends the session.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppContext.lfApi
								.TYMposCloseDevice(new CloseDeviceListener() {

									@Override
									public void closeSucc() {
										AppContext.clearLoginInfo(UISubMerchant.this);
										Intent i = new Intent(
												UISubMerchant.this,
												UILogin.class);
										startActivity(i);
										ActivityStack.getInstance().exitApp();
									}

									@Override
									public void onError(int errorCode,
											String errorMessage) {
										AppContext.clearLoginInfo(UISubMerchant.this);
										Intent i = new Intent(
												UISubMerchant.this,
												UILogin.class);
										startActivity(i);
										ActivityStack.getInstance().exitApp();
									}
								});
					}
				}).start();

			} else if (AppContext.getConnectStyle() == DeviceModel.IC
					&& AppContext.lefuApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				AppContext.lefuApi.a(new CompleteCallback() {

					@Override
					public void onComplete() {
						AppContext.clearLoginInfo(UISubMerchant.this);
						Intent i = new Intent(UISubMerchant.this, UILogin.class);
						startActivity(i);
						ActivityStack.getInstance().exitApp();
					}
				});
			} else if (AppContext.getConnectStyle() == DeviceModel.DL
					&& AppContext.dynamicApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				// In this branch login info is cleared before the close starts; only navigation
				// waits for the callback.
				AppContext.clearLoginInfo(this);
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppContext.dynamicApi.a(new d() {
							@Override
							public void a() {
								Intent i = new Intent(UISubMerchant.this,
										UILogin.class);
								startActivity(i);
								ActivityStack.getInstance().exitApp();
							}
						});
					}
				}).start();
			} else if (AppContext.getConnectStyle() == DeviceModel.MF
					&& AppContext.mfApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.MF)) {
				AppContext.mfApi
						.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
							@Override
							public void closeSucc() {
								AppContext.clearLoginInfo(UISubMerchant.this);
								Intent i = new Intent(UISubMerchant.this,
										UILogin.class);
								startActivity(i);
								ActivityStack.getInstance().exitApp();
							}

							@Override
							public void onError(int errorCode,
									String errorMessage) {
								AppContext.clearLoginInfo(UISubMerchant.this);
								Intent i = new Intent(UISubMerchant.this,
										UILogin.class);
								startActivity(i);
								ActivityStack.getInstance().exitApp();
							}
						});
			} else if (AppContext.getConnectStyle() == DeviceModel.C821
					&& AppContext.draleroApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				// Closes synchronously, then logs out at once.
				AppContext.draleroApi.a();
				AppContext.clearLoginInfo(this);
				startActivity(new Intent(this, UILogin.class));
				ActivityStack.getInstance().exitApp();
			} else if (AppContext.getConnectStyle() == DeviceModel.ME30
					&& AppContext.newlandBtController != null
					&& CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				AppContext.newlandBtController.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {

					@Override
					public void result(int eventCode) {
						// Event code 0 means closed; any other code is only logged and the user
						// stays on this screen.
						if (eventCode == 0) {
							AppContext.clearLoginInfo(UISubMerchant.this);
							Intent i = new Intent(UISubMerchant.this,
									UILogin.class);
							startActivity(i);
							ActivityStack.getInstance().exitApp();
						} else {
							AppLog.debug("close the ME30 bluetooth failed eventId:"
									+ AppContext.appRouter.translateCode(Integer.valueOf(eventCode),
											ErrorCategory.NL));
						}
					}
				});
			} else if (AppContext.getConnectStyle() == DeviceModel.ME11
					&& AppContext.newlandAdController != null
					&& AppContext.deviceConnected == true) {
				// Loading dialog covers the close; both result paths dismiss it.
				CommonUtils.showLoading(this);
				final long startTime = System.currentTimeMillis();
				AppContext.newlandAdController
						.adCloseDevice(new com.newland.controller.Listener.CloseDeviceListener() {

					@Override
					public void result(int eventCode) {
						if (eventCode == 0) {
							AppLog.debug("close the ME11 ....use time"
									+ (System.currentTimeMillis() - startTime));
							CommonUtils.dismissLoading();
							AppContext.clearLoginInfo(UISubMerchant.this);
							Intent i = new Intent(UISubMerchant.this,
									UILogin.class);
							startActivity(i);
							ActivityStack.getInstance().exitApp();
						} else {
							CommonUtils.dismissLoading();
							AppLog.debug("close the ME11 failed eventId:"
									+ AppContext.appRouter.translateCode(Integer.valueOf(eventCode),
											ErrorCategory.NL));
						}
					}

				});
			} else if (AppContext.getConnectStyle() == DeviceModel.M1210
					&& AppContext.bbposApi != null
					&& AppContext.deviceConnected == true) {
				AppContext.bbposApi.release();
				AppContext.clearLoginInfo(this);
				startActivity(new Intent(this, UILogin.class));
				ActivityStack.getInstance().exitApp();
			} else if (AppContext.getConnectStyle() == DeviceModel.M188
					&& AppContext.bbposBtApi != null
					&& AppContext.btBbposConnectState == true) {
				AppContext.bbposBtApi.disconnect();
				AppContext.clearLoginInfo(this);
				startActivity(new Intent(this, UILogin.class));
				ActivityStack.getInstance().exitApp();
			} else if (AppContext.getConnectStyle() == DeviceModel.Qpos
					&& AppContext.xposApi != null
					&& CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				// The same close call is made twice before logout.
				AppContext.xposApi.l();
				AppContext.xposApi.l();
				AppContext.clearLoginInfo(this);
				startActivity(new Intent(this, UILogin.class));
				ActivityStack.getInstance().exitApp();
			} else {
				AppContext.clearLoginInfo(this);
				startActivity(new Intent(this, UILogin.class));
				ActivityStack.getInstance().exitApp();
			}
		} catch (Exception e) {
			// Any exception while closing a device still logs the user out.
			AppContext.clearLoginInfo(this);
			startActivity(new Intent(this, UILogin.class));
			ActivityStack.getInstance().exitApp();
		}

	}

	/**
	 * Maps the stored status to a label, e.g. "FREEZE" picks its own label and any unknown value
	 * keeps the default label unless in tourist mode. Rows come out in a fixed order: account
	 * status (9), settlement info (145), safety center (17), help (18), contact (19) and about
	 * (20).
	 */
	private List<MerchantFuncVO> buildFuncList() {
		List<MerchantFuncVO> funcs = new ArrayList<MerchantFuncVO>();

		MerchantFuncVO meto = null;

		String status = AppContext.getAccountStatus();

		String st = "异常";

		if ("END_IN".equals(status)) {
			st = "止收";
		} else if ("EN_OUT".equals(status)) {
			st = "止支";
		} else if ("FREEZE".equals(status)) {
			st = "冻结";
		} else if ("NORMAL".equals(status)) {
			st = "正常";
		} else {
			if (AppContext.isInaiFlag()) {
				st = "游客";
			}
		}

		// 账户状态
		meto = new MerchantFuncVO();
		meto.busType = 9;
		meto.title = getString(R.string.tab_wo_account_st);
		meto.iconId = R.drawable.icon_wo_user;
		meto.secondtitle = st;
		funcs.add(meto);

		meto = new MerchantFuncVO();
		meto.busType = 0x00000091;
		meto.title = getString(R.string.tab_wo_account_js);
		meto.iconId = R.drawable.icon_js_info;
		// 指定账号不显示结算信息
		if (!AppContext.getDeviceUid().equals("10000000001") && !AppContext.getDeviceUid().equals("10000000002")
				&& !AppContext.getDeviceUid().equals("10000000003") && !AppContext.getDeviceUid().equals("10000000004")
				&& !AppContext.getDeviceUid().equals("10000000005") && !AppContext.getDeviceUid().equals("10000000006")) {
			funcs.add(meto);
		}

		// 安全中心
		meto = new MerchantFuncVO();
		meto.busType = 17;
		meto.title = getString(R.string.tab_wo_safecenter);
		meto.iconId = R.drawable.icon_anquanzhongxin;
		funcs.add(meto);

		// 帮助中心
		meto = new MerchantFuncVO();
		meto.busType = 18;
		meto.title = getString(R.string.tab_wo_helpcenter);
		meto.iconId = R.drawable.icon_bangzhuzhongxin;
		funcs.add(meto);

		// 联系我们
		meto = new MerchantFuncVO();
		meto.busType = 19;
		meto.title = getString(R.string.tab_wo_callus);
		meto.iconId = R.drawable.icon_lianxiwomenpng;
		if (TextUtils.isEmpty(AppContext.servicePhone)) {
			// Empty string rather than null keeps the second title blank when no service phone is
			// set.
			meto.secondtitle = "";
		} else {
			meto.secondtitle = AppContext.servicePhone;
		}
		funcs.add(meto);

		// 关于我们
		meto = new MerchantFuncVO();
		meto.busType = 20;
		meto.title = getString(R.string.tab_wo_aboutus);
		// About row shows the version with a "V" prefix, e.g. "V" + "2.1" gives "V2.1".
		meto.secondtitle = "V" + AppContext.appVersionName;
		meto.iconId = R.drawable.icon_guanyuwomen;
		funcs.add(meto);

		return funcs;
	}

	/**
	 * Only one query at a time; a second call while one runs shows a wait message. Success parses
	 * the products and posts 0x00000445; a WSError is posted as 257, and any other failure as 257
	 * with WSError(35).
	 */
	private void checkRegistration() {
		if (!isChecking) {
			isChecking = true;
			CommonUtils.showProgress(this);
			new Thread() {
				public void run() {
					try {
						String url = "https://app.paycenter.example/mes/murc/queryPro";
						Map<String, String> regMap = null;
						proResult = HttpUtil.post(regMap,
								"YOUR_REQUEST_KEY", url);
						// 解析注册界面显示参数
						JsonResponseParser.parseRegistProducts(proResult);
						MessageSender.sendEmptyMessage(handler, 0x00000445);
					} catch (WSError e) {
						isChecking = false;
						AppLog.logException("StateInfo,failed:", e);
						MessageSender.sendMessage(handler, 257, e);
					} catch (Exception e) {
						isChecking = false;
						AppLog.logException("final err,", e);
						MessageSender.sendMessage(handler, 257,
								new WSError(35));
					} finally {
						// Cleared here too, so the flag is reset even before the handler runs.
						isChecking = false;
					}
				}
			}.start();
		} else {
			CommonUtils.showToast(this, getString(R.string.regist_ing_check_msg));
		}
	}

	@Override
	public void onRefresh() {
		if (AppContext.isInaiFlag()) {
			db_FreshLayout.setRefreshing(false);
			CommonUtils.showRegisterDialog(this, new CommonUtils.ConfirmListener() {
				@Override
				public void onConfirm() {
					checkRegistration();
				}
			});
		} else {
			if (CommonUtils.isNetworkConnected(this))
				loadIndexInfo();
			else {
				db_FreshLayout.setRefreshing(false);
				CommonUtils.showToast(this, getString(R.string.network_not_connected));
			}
		}
	}

	/**
	 * <li>描述:加载用户主页信息
	 */
	private void loadIndexInfo() {
		// 检查网络是否连接
		if (!CommonUtils.isNetworkConnected(this)) {
			// The message gets "26" appended to the no-connection text.
			CommonUtils.showToast(this,
					getString(R.string.no_net_conn) + "26");
			db_FreshLayout.setRefreshing(false);
			return;
		}
		// 是否正在加载
		if (isLoading) {
			return;
		}
		// 开启加载框
		CommonUtils.showLoading(UISubMerchant.this);
		isLoading = true;
		new Thread() {
			public void run() {
				try {
					// Runs before the index request so that unsignedOrderCount is set by the time
					// message 773 is handled.
					loadSignStatus(AppContext.getCompanyName(),
							AppContext.getLastLinkKey());

					Map<String, String> nvps = new HashMap<String, String>();
					nvps.put("customerNo", AppContext.getCompanyName());
					nvps.put("osType", "ANDROID");
					nvps.put("pushId", AppContext.getAppNotice());
					String result = HttpUtil.post(nvps,
							AppContext.getLastLinkKey(),
							"https://app.paycenter.example/mes/user/getindexinfo");
					// 解析得到主页数据
					MainScreenResult merchantInfoResult = JsonResponseParser
							.parseMainScreen(result);

					// Handler case 773 applies this to the header and function list.
					MessageSender.sendMessage(handler,
							773, merchantInfoResult);

				} catch (WSError e) {
					// Posting code 32 on every failure is what clears isLoading.
					MessageSender.sendMessage(handler, 32, e);
					return;
				} catch (Exception e) {
					AppLog.logException("final err,", e);
					MessageSender.sendMessage(handler, 32, new WSError(
							35));
					return;
				}
			}
		}.start();
	}

	// 登出
	private void logout() {
		// No network or an empty user number stops here, before the try, so the user stays logged
		// in.
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showNetworkError(this);
			return;
		}
		String userNo = AppContext.getCompanyName();
		if (TextUtils.isEmpty(userNo)) {
			CommonUtils.showToast(this, "用户编号为空");
			return;
		}
		try {

			final Map<String, String> params = new HashMap<String, String>();

			final String oldUserNo = userNo;

			final String loginKey = AppContext.getLkValue();
			// This return is inside the try, so the finally still runs exitAccount: an empty login
			// key skips only the unregister request.
			if (TextUtils.isEmpty(loginKey)) {
				CommonUtils.showToast(this, "校验数据失败");
				return;
			}

			params.put("user_no", oldUserNo);
			params.put("customerNo", oldUserNo);
			params.put("app", "TTF");
			params.put("loginKey", loginKey);

			// Unregister is queued, not awaited; exitAccount in the finally runs at once, whatever
			// the queued request later returns.
			AppContext.ioExecutor.execute(new Runnable() {
				@Override
				public void run() {
					String result;
					try {
						result = HttpUtil.post(params, loginKey,
								"https://v.paygateway.example/customerapp/mc/unregister");
						AppLog.debug("msg center un register jpush rev" + result);
						MsgCenterRegisterJPushBean response = JsonResponseParser
								.parseJPushRegister(result);
						if (response != null
								&& !TextUtils.isEmpty(response.code)) {
							// "0000" is the success code; any other code is only logged, and a
							// null response or empty code logs nothing.
							if (TextUtils.equals("0000", response.code)) {
								AppLog.debug("msg center un register success");
							} else {
								if (!TextUtils.isEmpty(response.msg)) {
									AppLog.error("msg center un register fail"
											+ response.msg);
								} else {
									AppLog.error("msg center un register fail");
								}
							}
						}
					} catch (WSError e) {
						AppLog.error("msg center un register exception" + e);
						// A failed unregister also reaches the handler as code 32.
						MessageSender.sendMessage(handler, 32, e);
					}
				}
			});

		} catch (Exception e) {
			AppLog.error("msg center un register exception" + e);
		} finally {
			AppLog.debug("process log out");
			exitAccount();
		}
	}

	/**
	 * Device close and login navigation run first on the calling thread; the server logout request
	 * then goes on its own thread.
	 */
	private void exitAccount() {

		closeDeviceAndLogout();

		new Thread() {
			@Override
			public void run() {
				requestLogout();
			}
		}.start();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// The logout button is the only view that registers this listener.
		case R.id.safe_center_logout:
			logout();
			break;

		default:
			break;
		}
	}
}
