/*
 * Holds the app's settings and shared runtime state, and on start wires up the third-party SDKs
 * and reloads every saved value from the private "config-info" preferences file. Each static
 * setter first updates its static field and then commits the same value under a short key, so
 * getters read memory and never touch disk; the fields are trustworthy only after onCreate has
 * reloaded them. switchDevice keeps one card-reader SDK object alive for the chosen DeviceModel
 * and nulls the others, and setConnectStyle calls it when an Activity picks a different model. A
 * long run of forwarding methods exposes the same setters and getters under other names, and
 * volatile static fields carry one trade's data between screens.
 */
package com.jalsafen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.LocationClient;
import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.itron.protol.android.AudioAndBluetoothListener;
import com.itron.protol.android.BLECommandController;
import com.mf.mpos.lefu.Api;
import com.newland.controller.NewLandADController;
import com.newland.controller.NewLandBTController;
import com.newland.controller.NewLandBTControllerImpl;
import com.tendcloud.tenddata.TCAgent;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.zyt.bbpos.EmvSwipeManager;
import com.jalsafen.zyt.bbpos.bt.WisePadBtManager;
import com.jalsafen.zyt.service.CheckVipService;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.device.AccountInfo;
import com.jalsafen.zyt.util.model.AppRegistry;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ErrorMessages;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.device.TransFeeRegistry;
import com.jalsafen.zyt.widget.AdItem;
import com.jalsafen.zyt.widget.BbposDeviceChecker;
import com.jalsafen.zyt.widget.NewLandDeviceChecker;
import com.whty.lfmposlib.api.LFMposApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything is static so any screen or service can reach it without a reference; the one instance
 * Android creates is stored in appInstance during onCreate and is the Context handed to most SDK
 * constructors in switchDevice.
 */
public class AppContext extends MultiDexApplication {

	/**
	 * Public and written directly by some callers; only setUserName also persists it (key "usn"),
	 * so a direct assignment is lost at the next process start.
	 */
	public static String userName;
	public static String userPassword;
	/**
	 * Persisted under "ltlk"; both clearAll and clearLoginState blank it.
	 */
	private static String lastLinkKey;
	private static String companyName;
	private static String merchantName;
	private static boolean lsFlag;
	/**
	 * onCreate reloads it with a default of true, so a fresh install reports first use until
	 * setFirstUseFlag(false) is committed.
	 */
	private static boolean firstUseFlag;
	private static boolean inaiFlag;
	/**
	 * The true initialiser only matters before onCreate runs, since the reload of "ifs" also
	 * defaults to true.
	 */
	private static boolean ifsFlag = true;
	/**
	 * ocValue, lkValue and mkValue are the persisted operator code, login key and MAC key;
	 * loginOperatorCode, loginKey and loginMacKey hold a second copy so resumeLoginKeys can
	 * restore them after a reader choice blanks these three.
	 */
	private static String ocValue;
	private static String lkValue;
	private static String mkValue;
	/**
	 * iisFlag and iuasFlag only count when terminalCode and securityCode are both non-empty:
	 * isLoggedInFlag and isLoggedIn return false otherwise, whatever these flags hold.
	 */
	private static boolean iisFlag;
	private static boolean iuasFlag;
	public static String versionTag = "A19";
	private static String xunName;
	private static String xunPassword;
	
	/**
	 * Not reloaded in onCreate; it stays null until loadLd18Tag or setLd18Tag runs, and
	 * loadLd18Tag reads the same "config-info" file directly rather than through getPrefs.
	 */
	public static volatile String ld18Tag;
	private static boolean dicFlag;
	private static String lastLoginTime;
	private static String loginDate;
	private static boolean dbFlag;
	private static String merchantCategoryCode;
	
	/**
	 * Replaced in onCreate by the value under "pbkey", which also defaults to "", so it is never
	 * null after start unless a caller assigns null.
	 */
	public static String publicKey = "";

	private static String vipFlag;

	private static String serialNumber;
	/**
	 * This and the other public volatile device fields below are neither loaded nor saved in this
	 * class; they live only in memory and start as null in each process.
	 */
	public static volatile String deviceSerialFlag;
	public static com.dornenex.a.a_2 lefuApi;

	private static String deviceUid;
	private static boolean pinInUseFlag;
	private static boolean xirFlag;
	private static String terminalCode;
	private static String securityCode;
	private static String updateTime;
	private static String jriValue;
	private static boolean markFlag;
	/**
	 * Reloaded from "sard" with the same default, so the sound alert stays on until a setter turns
	 * it off.
	 */
	private static boolean soundAlertFlag = true;

	private static String bankUid = "";
	/**
	 * Kept as a primitive long; getTransactionTime boxes it into a Long, so that getter can never
	 * return null.
	 */
	private static long transactionTime;
	private static String terminalEjectTime;
	private static String txShow;

	private static boolean inxrFlag = true;

	private static int deviceWidth;
	private static int deviceHeight;

	private static String mcrjsValue;

	public static volatile String deviceNameFlag;
	public static volatile String deviceTypeFlag;
	public static volatile String deviceVersionFlag;
	/**
	 * Starts as ScreenType.TOOL in every process, since nothing here saves or reloads it.
	 */
	public static volatile ScreenType deviceKind = ScreenType.TOOL;
	public static volatile String deviceModelFlag;
	public static volatile String deviceStatusFlag;
	public static volatile String deviceIdFlag;
	public static volatile String deviceLinkFlag;
	public static volatile String deviceExtraFlag;
	public static volatile String deviceParamFlag;
	public static volatile String responseCode = "";
	public static volatile String responseMessage = "";
	/**
	 * batchNo and traceNo restart at "000001" in every process because they are not persisted
	 * here.
	 */
	public static volatile String batchNo = "000001";
	public static volatile String traceNo = "000001";

	public static LFMposApi lfApi;
	public static boolean isM1000Mode = false;
	public static boolean isM35Mode = false;
	public static String workMode = "";
	public static boolean isBluetoothMode = false;
	/**
	 * Holds a NewLandDeviceChecker even though its name says bbpos; switchDevice creates it only
	 * for DeviceModel.ME11 and toggleNewLandChecker binds or stops it.
	 */
	public static NewLandDeviceChecker bbposWidget;

	/**
	 * volatile makes each write visible to other threads at once, but a check followed by a set on
	 * these flags is not atomic.
	 */
	public static volatile boolean isDeviceBusy = false;
	public static volatile boolean isSwiping = false;
	public static volatile boolean isTrading = false;
	public static volatile boolean isCanceled = false;
	public static com.landicorp.a.a.a.a_2 landiApi = null;

	public static com.dralero.c.a_2 draleroApi = null;
	public static NewLandBTController newlandBtController = null;
	public static NewLandADController newlandAdController = null;
	public static EmvSwipeManager bbposApi = null;
	public static WisePadBtManager bbposBtApi = null;
	/**
	 * Holds a BbposDeviceChecker; switchDevice creates it only for DeviceModel.M1210 and
	 * toggleBbposChecker binds or stops it.
	 */
	public static BbposDeviceChecker m1210Widget;
	public static Api mfApi = null;
	public static String appFlagValue;
	public static volatile String transAmount;
	public static volatile String operatorNo;
	public static volatile String shiftNo;
	public static volatile String remark;
	public static volatile String merchantNameText;
	public static volatile String merchantNo;
	public static volatile String terminalNo;
	public static String orderNo;
	public static String deprecatedValue;
	public static String qrCodeType;
	public static String embedWebCode;

	public static boolean isVerifySwipeMode = false;
	public static com.dspread.xpos.a_2 xposApi = null;
	public static com.zaldalia.p27.lib.c.a_2 dynamicApi = null;

	/**
	 * The four counters are persisted under "mrsc", "mrfc", "mssc" and "msfc", survive restarts
	 * through onCreate, and return to zero only through resetCounters.
	 */
	private static int mrSuccessCount;
	private static int mrFailCount;
	private static int msSuccessCount;
	private static int msFailCount;

	public static boolean needUpdate = false;
	public static boolean hasNewVersion = false;
	public static boolean forceUpdate = false;
	public static boolean isUpdating = false;
	public static boolean hasNotice = false;
	public static boolean noticeShown = false;
	public static boolean isPaying = false;

	/**
	 * Boxed Long; onCreate reloads it with 0 when "msst" is absent, so after start it is not null.
	 */
	private static Long msgSendStartTime;
	public static String noticeText = "";
	public static boolean isPrinting = false;
	public static String printTitle = "";
	public static String printContent = "";

	private static String imatValue;
	private static String imalsValue;
	private static String accountStatus;
	private static String tckValue;
	private static String appNotice;

	public static String appVersionName;

	public static String appTagValue;
	private static Long ntValue;
	private static Long autValue;
	private static Long stValue;
	public static long lastActionTime = 0L;
	public static boolean needRefresh = false;
	private static String qrPayType = "";
	private static boolean ntupFlag = false;
	private static boolean weChatHelpFlag = false;
	private static boolean bindFlag = false;

	public static List<String> supportList;
	public static List<String> supportLowList;
	/**
	 * The reader currently chosen. setConnectStyle compares against this before deciding whether
	 * to call switchDevice, and onCreate restores it from the int code under "cdt", defaulting to
	 * DeviceModel.NULL.
	 */
	private static DeviceModel connectStyle = DeviceModel.NULL;
	/**
	 * Null until onCreate assigns it; switchDevice and several SDK constructors pass it, so they
	 * must not run before the Application has been created.
	 */
	public static AppContext appInstance = null;
	public static String payChannel = "1";
	public static String versionTypeName;
	public static HashMap<String, String> paramMap;
	public static int retryCount = 0;
	private static String isActiveUser;

	private static String isActiveUserFirst;
	private static String productType;

	/**
	 * Three worker threads for parallel background work; singleExecutor runs its tasks one at a
	 * time in submit order. onTerminate shuts both down.
	 */
	public static final ExecutorService ioExecutor = Executors.newFixedThreadPool(3);
	public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
	private static String vipContent;

	/**
	 * Cache filled lazily by getTfjInfo; it is rebuilt whenever it is null or its fees list is
	 * null.
	 */
	private static TransFeeRegistry tokenFileInfo;
	public static AccountInfo mainDevice;
	public static AppRegistry appRegistry;
	public static ErrorMessages appRouter;
	public static LocationClient locationClient;
	/**
	 * Instance field because ForegroundMonitor.register returns the monitor tied to this
	 * Application; onCreate adds the listener that restarts CheckVipService.
	 */
	private ForegroundMonitor vipMonitor;

	public static String getUserName() {
		return userName;
	}

	/**
	 * Every setter of this shape updates the static field before committing, so readers on other
	 * threads see the new value even if the write fails; commit writes synchronously on the
	 * caller's thread and its boolean result is ignored here.
	 */
	public static void setVipFlag(Context appContext, String vipflag) {
		AppContext.vipFlag = vipflag;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("vipflag", vipflag);
		preferences.commit();
	}

	public static String getUserPassword() {
		return userPassword;
	}

	public static String getVipFlag() {
		return vipFlag;
	}

	public static void setVipContent(Context appContext, String vipflag) {
		AppContext.vipContent = vipflag;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		// The key must match the one onCreate reads ("vipCotent") character for character, or the
		// value comes back empty after a restart.
		preferences.putString("vipCotent", vipflag);
		preferences.commit();
	}

	public static String getVipContent() {
		return vipContent;
	}

	public static String getLoginDate() {
		return loginDate;
	}

	public static void setIsActiveUser(Context appContext, String isActiveUser) {
		AppContext.isActiveUser = isActiveUser;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		// Same pairing rule: onCreate reads back "isactityuser", and setIsActiveUserFirst pairs
		// with "isactityuserfirst".
		preferences.putString("isactityuser", isActiveUser);
		preferences.commit();
	}

	public static String getIsActiveUser() {
		return isActiveUser;
	}

	public static String getXunName() {
		return xunName;
	}

	public static void setIsActiveUserFirst(Context appContext, String isActiveUser) {
		AppContext.isActiveUserFirst = isActiveUser;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("isactityuserfirst", isActiveUser);
		preferences.commit();
	}

	public static String getIsActiveUserFirst() {
		return isActiveUserFirst;
	}

	public static String getMcrjsValue() {
		return mcrjsValue;
	}

	public static void setMcrjsValue(Context appContext, String s) {
		AppContext.mcrjsValue = s;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("mcrjs", s);
		preferences.commit();
	}

	public static boolean isMarkFlag() {
		return markFlag;
	}

	public static int getMrSuccessCount() {
		return mrSuccessCount;
	}

	public static String getIndustryCode() {
		return industryCode;
	}

	/**
	 * The field is declared further down the class, which Java allows for static fields; onCreate
	 * reloads it from "industrycode".
	 */
	public static void setIndustryCode(Context appContext, String industryCode) {
		AppContext.industryCode = industryCode;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("industrycode", industryCode);
		preferences.commit();
	}

	public static int getMrFailCount() {
		return mrFailCount;
	}

	public static String getMccCode() {
		return mccCode;
	}

	/**
	 * Separate from merchantCategoryCode: this value lives under "mcccode", the other under "mcc",
	 * and clearAll blanks only the latter.
	 */
	public static void setMccCode(Context appContext, String mccCode) {
		AppContext.mccCode = mccCode;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("mcccode", mccCode);
		preferences.commit();
	}

	public static int getMsSuccessCount() {
		return msSuccessCount;
	}

	public static String getProductType() {
		return productType;
	}

	public static void setProductType(Context appContext, String productType) {
		AppContext.productType = productType;
		SharedPreferences.Editor preferences = AppContext.getEditor(appContext);
		preferences.putString("producttype", productType);
		preferences.commit();
	}

	public static int getMsFailCount() {
		return msFailCount;
	}

	public static Long getMsgSendStartTime() {
		return msgSendStartTime;
	}

	public static String getBankUid() {
		return bankUid;
	}

	public static Long getTransactionTime() {
		return transactionTime;
	}

	public static String getTerminalEjectTime() {
		return terminalEjectTime;
	}

	public static String getTxShow() {
		return txShow;
	}

	public static String getQrPayType() {
		return qrPayType;
	}

	public static String getImat() {
		return imatValue;
	}

	public static String getImals() {
		return imalsValue;
	}

	public static String getAccountStatus() {
		return accountStatus;
	}

	public static String getAppNotice() {
		return appNotice;
	}

	public static boolean isWeChatHelp() {
		return weChatHelpFlag;
	}

	public static boolean isBindFlag() {
		return bindFlag;
	}

	/**
	 * Reads back what saveDeviceProfile wrote for this model and connection, returning null when
	 * nothing is stored or the entry was cleared.
	 */
	public static DeviceProfile getDeviceProfile(Context activity, DeviceModel model, ConnectionType connectionType) {
		SharedPreferences preferences = AppContext.getPrefs(activity);
		final DeviceProfile deviceProfile = new DeviceProfile(model, connectionType);
		// Java's + runs left to right over getCode(), getPort() and the suffix; saveDeviceProfile
		// builds its keys the same way, so the two always address the same pair of entries. The
		// local named name holds the "id" key and code holds the "name" key.
		String name = model.getCode() + connectionType.getPort() + "id";
		String code = model.getCode() + connectionType.getPort() + "name";
		String deviceId = preferences.getString(name, "");
		// A clear by saveDeviceProfile writes "" rather than removing the key, so an empty value
		// is treated exactly like a missing one.
		if (TextUtils.isEmpty(deviceId)) {
			return null;
		} else {
			// The value under the "id" key becomes profile.name and the value under the "name" key
			// becomes address, mirroring how saveDeviceProfile stores name and address.
			deviceProfile.model = model;
			deviceProfile.connection = connectionType;
			deviceProfile.name = deviceId;
			deviceProfile.address = preferences.getString(code, "");
			return deviceProfile;
		}
	}

	/**
	 * Lazily parses the fee table stored under "tfj" and keeps it in tokenFileInfo for later
	 * calls.
	 */
	public static TransFeeRegistry getTfjInfo(Context activity) {
		// The cache is reused only when fees is non-null. If "tfj" is empty, fees stays null and
		// every call rereads the preference until a non-empty value is saved; once fees is set, a
		// later save to "tfj" is not picked up in this process.
		if (null == tokenFileInfo || tokenFileInfo.fees == null) {
			SharedPreferences preferences = AppContext.getPrefs(activity);
			String feeStr = preferences.getString("tfj", "");
			tokenFileInfo = new TransFeeRegistry();
			if (!TextUtils.isEmpty(feeStr)) {
				tokenFileInfo.fees = TransFeeRegistry.parseFees(feeStr);
			}
		}
		return tokenFileInfo;
	}

	public static String getDeviceUid() {
		return deviceUid;
	}

	/**
	 * Returns "" rather than null when the key is absent.
	 */
	public static String getPreferenceString(Context activity, String tfj) {
		SharedPreferences preferences = AppContext.getPrefs(activity);
		return preferences.getString(tfj, "");
	}

	/**
	 * Wipes the saved pairing of each of the eleven reader and connection pairs listed, then
	 * blanks the saved reader-type text and resets the chosen reader to NULL.
	 */
	public static void initDevices(Activity activity) {
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.C821, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.ME11, ConnectionType.AUDIOJACK), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.M35, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.ME30, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.M1210, ConnectionType.AUDIOJACK), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.M188, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.Qpos, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.TY, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.IC, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.DL, ConnectionType.BLUETOOTH), activity);
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.MF, ConnectionType.BLUETOOTH), activity);
		// Blanks the same field that getDeviceTypes returns, because setDeviceTypes stores the
		// merchant's reader types through setUpdateTime.
		AppContext.setUpdateTime(activity, "");
		// With an Activity and a previous model other than NULL, this calls switchDevice(NULL); no
		// branch matches NULL, so no SDK object is created or released.
		AppContext.setConnectStyle(activity, DeviceModel.NULL);
	}

	/**
	 * Always rereads the file rather than returning the cached field, and refreshes the volatile
	 * field as a side effect.
	 */
	public static String loadLd18Tag(Context appContext) {
		SharedPreferences preferences = appContext.getSharedPreferences("config-info", Context.MODE_PRIVATE);
		ld18Tag = preferences.getString("ld18tag", "");
		return ld18Tag;
	}

	public static void setLd18Tag(Context appContext, String ld18Tag) {
		AppContext.ld18Tag = ld18Tag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("ld18tag", ld18Tag);
		editor.commit();
	}

	public static void setDeviceWidth(Context appContext, int deviceWidth) {
		AppContext.deviceWidth = deviceWidth;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("dw", deviceWidth);
		editor.commit();
	}

	/**
	 * The stored long can be any value; onCreate reloads it with 0 when "tmt" is absent.
	 */
	public static void setTransactionTime(Context appContext, long transactionTime) {
		AppContext.transactionTime = transactionTime;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putLong("tmt", transactionTime);
		editor.commit();
	}

	// 按设备型号创建对应的 SDK 实例，并释放其余设备的实例
	public static void switchDevice(final Context appContext, DeviceModel deviceModel) {
		// Each branch reuses its SDK object if one exists, stops or binds the two checker widgets,
		// and nulls a fixed list of the other SDK fields. The (Activity) casts are evaluated even
		// when a widget is null, so callers must pass an Activity for every model except NULL or a
		// ClassCastException is thrown.
		if (deviceModel == DeviceModel.ME11) {
			if (null == bbposWidget) {
				bbposWidget = new NewLandDeviceChecker(AppContext.appInstance);
			}
			// The ME11 checker is stopped only when the widget is non-null, then the NewLand
			// checker is bound to the calling Activity so it follows that screen.
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			AppContext.toggleNewLandChecker(true, (Activity) appContext);
			// Fields missing from a branch's list keep their value; here xposApi and
			// newlandAdController are left as they were.
			m1210Widget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.M35) {
			// The landi object is created only once per process and kept until another branch
			// nulls it.
			if (null == landiApi) {
				landiApi = com.landicorp.a.a.a.a_2.a(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.C821) {
			if (null == draleroApi) {
				draleroApi = com.dralero.c.a_2.a(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.ME30) {
			if (null == newlandBtController) {
				newlandBtController = NewLandBTControllerImpl.getInstance(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandAdController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.M1210) {
			// The widget is built from the passed Context rather than appInstance, so it is tied
			// to the screen that chose the reader.
			if (null == m1210Widget) {
				m1210Widget = new BbposDeviceChecker(appContext);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			// The BBPOS checker is bound for both M1210 and M188; for M188 it is a no-op whenever
			// m1210Widget is null.
			AppContext.toggleBbposChecker(true, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.M188) {
			// getInstance receives the calling Context, not appInstance.
			if (null == bbposBtApi) {
				bbposBtApi = WisePadBtManager.getInstance(appContext);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(true, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.Qpos) {
			// The xpos object is built once in Bluetooth mode, but a(appInstance) runs on every
			// switch to Qpos, including repeat calls.
			if (null == xposApi) {
				xposApi = com.dspread.xpos.a_2.c(com.dspread.xpos.a_2.c.BLUETOOTH_2Mode);
			}
			xposApi.a(AppContext.appInstance);
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			lfApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.TY) {
			// TY and IC are the only branches that release xposApi.
			if (null == lfApi) {
				lfApi = new LFMposApi(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			xposApi = null;
			mfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.IC) {
			// The lefu object and the BLE controller are set up together and only the first time;
			// a later switch to IC reuses lefuApi and skips the controller setup.
			if (null == lefuApi) {
				lefuApi = com.dornenex.a.a_2.a(AppContext.appInstance);
				// Every callback of this listener is empty, so events the controller reports
				// through it are dropped; setConectStyle(true) is applied to the instance
				// getInstance returns.
				BLECommandController.GetInstance(AppContext.appInstance, new AudioAndBluetoothListener() {
					@Override
					public void OnNoAck() {

					}

					@Override
					public void OnWaitingcard() {

					}

					@Override
					public void OnTimeout() {

					}

					@Override
					public void OnKeyError() {

					}

					@Override
					public void OnWaitingPin() {

					}

					@Override
					public void onNfcSwipingcard() {

					}

					@Override
					public void onICWaitingOper() {

					}

					@Override
					public void OnCheckCRCErr() {

					}

					@Override
					public void OnPrinting() {

					}

					@Override
					public void OnDevicePresent() {

					}

					@Override
					public void OnDeviceUnPlug() {

					}

					@Override
					public void OnDeviceUnPresent() {

					}

					@Override
					public void OnConnectErr() {

					}

					@Override
					public void onQueryIcRecord(int i, String s) {

					}

					@Override
					public void onUploadOfflineTradeRecord(int i, String s) {

					}

					@Override
					public void OnWaitingOper() {

					}

					@Override
					public void OnDevicePlug() {

					}

					@Override
					public void onShowMessage(String s) {

					}

					@Override
					public void onWaitingcard() {

					}

					@Override
					public void onError(int i, String s) {

					}

					@Override
					public void onTimeout() {

					}

					@Override
					public void onWaitingOper() {

					}

					@Override
					public void onWaitingPin() {

					}

					@Override
					public void onGetKsn(String s) {

					}

					@Override
					public void onGetCardNo(String s) {

					}

					@Override
					public void onRemoveCard(int i, String s) {

					}
				}).setConectStyle(true);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			xposApi = null;
			mfApi = null;
			dynamicApi = null;
			lfApi = null;
		} else if (deviceModel == DeviceModel.MF) {
			// The MF branch leaves xposApi as it was.
			if (null == mfApi) {
				mfApi = new Api(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			dynamicApi = null;
			lefuApi = null;
		} else if (deviceModel == DeviceModel.DL) {
			// The DL object takes the application instance, so it outlives the screen that chose
			// it.
			if (null == dynamicApi) {
				dynamicApi = new com.zaldalia.p27.lib.c.a_2(AppContext.appInstance);
			}
			AppContext.toggleNewLandChecker(false, (Activity) appContext);
			AppContext.toggleBbposChecker(false, (Activity) appContext);
			bbposWidget = null;
			landiApi = null;
			draleroApi = null;
			newlandBtController = null;
			newlandAdController = null;
			bbposApi = null;
			bbposBtApi = null;
			lfApi = null;
			mfApi = null;
			lefuApi = null;
		}
		// Only a direct call with a new model reaches this. It marks a first run and calls
		// setConnectStyle, which, for an Activity, calls switchDevice once more; the existing SDK
		// object is then reused, and because connectStyle already equals the model the nested call
		// stops here. Coming from setConnectStyle, the field was already updated, so this test
		// fails and nothing recurses.
		if (connectStyle != deviceModel) {
			firstRunFlag = true;
			AppContext.setConnectStyle(appContext, deviceModel);
		}
	}

	/**
	 * putLong unboxes the argument, so a null Long stores null in the field and then throws
	 * NullPointerException before anything is committed.
	 */
	public static void setAutValue(Context appContext, Long autValue) {
		AppContext.autValue = autValue;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putLong("aut", autValue);
		editor.commit();
	}

	public static void saveString(Context appContext, String key, String value) {
		SharedPreferences.Editor edit = AppContext.getEditor(appContext);
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Starts true in each process and is set back to true whenever switchDevice itself records a
	 * different model.
	 */
	public static boolean firstRunFlag = true;

	/**
	 * Stores the ad list as the serialised text CommonUtils produces.
	 */
	public static void setImalsValue(Context appContext, List<AdItem> list) throws IOException {
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		// Serialisation runs before any assignment, so an IOException leaves both the field and
		// the "imals" preference unchanged.
		String ast = CommonUtils.serialize(list);
		imalsValue = ast;
		editor.putString("imals", ast);
		editor.commit();
	}

	public static void setInaiFlag(Context appContext, boolean z) {
		AppContext.inaiFlag = z;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("inai", z);
		editor.commit();
	}

	/**
	 * f true binds the ME11 checker to the Activity, false stops it; with no widget created the
	 * call does nothing.
	 */
	public static void toggleNewLandChecker(boolean f, Activity activity) {
		if (null != bbposWidget) {
			if (f) {
				bbposWidget.bindActivity(activity);
			} else {
				bbposWidget.stop();
			}
		}
	}

	/**
	 * Writes or clears one reader pairing and keeps CommonUtils.linkedModel in step; returns the
	 * commit result.
	 */
	public static boolean saveDeviceProfile(boolean clear, DeviceProfile profile, Context activity) {
		SharedPreferences.Editor preferenceEdit = AppContext.getEditor(activity);
		final DeviceProfile deviceInfo = profile;
		// The editor is already open at this point, but nothing has been written to it, so
		// throwing leaves the stored pairing unchanged.
		if (deviceInfo == null) {
			throw new RuntimeException("devizeInfo can not be null");
		}
		String name = deviceInfo.model.getCode() + deviceInfo.connection.getPort() + "id";
		String code = deviceInfo.model.getCode() + deviceInfo.connection.getPort() + "name";
		// A clear stores empty strings under both keys, which getDeviceProfile reads as "nothing
		// saved".
		if (clear) {
			preferenceEdit.putString(name, "");
			preferenceEdit.putString(code, "");
			// linkedModel is reset only when it still names this model, so clearing a different
			// reader's entry leaves the current link alone.
			if (CommonUtils.linkedModel == profile.model) CommonUtils.linkedModel = null;
		} else {
			preferenceEdit.putString(name, profile.name);
			preferenceEdit.putString(code, profile.address);
			CommonUtils.linkedModel = profile.model; // the search screens save the reader once its link is up
		}
		// Both keys go out in one commit, so the id and name entries never disagree on disk.
		return preferenceEdit.commit();
	}

	/**
	 * Declared here but read by getIndustryCode and getMccCode above; onCreate loads both.
	 */
	private static String industryCode;
	private static String mccCode;

	/**
	 * Debug mode is switched on unconditionally after init.
	 */
	private void initJPush() {
		JPushInterface.init(this);
		JPushInterface.setDebugMode(true);
	}

	/**
	 * Runs before the preference reload in onCreate, so getAppNotice() returns whatever appNotice
	 * held before that reload, which is null in a new process.
	 */
	private void initTalkingData() {
		TCAgent.init(getApplicationContext(), "YOUR_TALKINGDATA_APP_ID", getAppNotice());
		TCAgent.setReportUncaughtExceptions(true);
	}

	/**
	 * Reads the asset "me11_support" one entry per line, in file order; the result is never null.
	 */
	private List<String> loadSupportList() {
		List<String> supportList = new ArrayList<>();
		try {
			InputStream in = getAssets().open("me11_support");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				supportList.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return supportList;
	}

	/**
	 * Same as loadSupportList for the asset "me11_support_low", with the error also written to
	 * AppLog.
	 */
	private List<String> loadSupportLowList() {
		List<String> supportLowList = new ArrayList<>();
		try {
			InputStream in = getAssets().open("me11_support_low");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				supportLowList.add(line);
			}
		} catch (IOException e) {
			AppLog.error("me11_support_low---ERR--" + e);
			e.printStackTrace();
		}
		return supportLowList;
	}

	public static int getDeviceWidth() {
		return deviceWidth;
	}

	/**
	 * Logout: blanks the login, merchant and reader settings one setter at a time, each with its
	 * own commit, so an interrupted run leaves some keys cleared and others not.
	 */
	public static void clearAll(Context appContext) {
		setLastLinkKey(appContext, "");
		setCompanyName(appContext, "");
		setLkValue(appContext, "");
		setOcValue(appContext, "");
		setLsFlag(appContext, false);
		setMkValue(appContext, "");
		setMerchantName(appContext, "");
		setDbFlag(appContext, false);
		setMerchantCategoryCode(appContext, "");
		setSerialNumber(appContext, "");
		// With an Activity and a current reader other than NULL, this calls switchDevice(NULL),
		// which matches no branch and leaves the SDK objects in place.
		setConnectStyle(appContext, DeviceModel.NULL);
		setIisFlag(appContext, false);
		setTxShow(appContext, "");
		setInaiFlag(appContext, false);
		setAutValue(appContext, (long) 0);
		// The QR image is deleted from both the app file path and AppPaths.QR_DIR.
		CommonUtils.deleteFile(CommonUtils.getFilePath(appContext, "qr.png"));
		CommonUtils.deleteFile(AppPaths.QR_DIR + "qr.png");
		setWeChatHelp(appContext, false);
		saveDeviceProfile(true, new DeviceProfile(AppContext.connectStyle, ConnectionType.BLUETOOTH), appContext);
		setMcrjsValue(appContext, "");
		setIsActiveUser(appContext, "");
		// isActiveUserFirst is reset to "0" rather than "", unlike the other values cleared here.
		setIsActiveUserFirst(appContext, "0");
		setProductType(appContext, "");
		// Blanking the kept copies is what stops resumeLoginKeys from bringing lk, mk and oc back
		// after logout.
		loginKey = ""; loginMacKey = ""; loginOperatorCode = "";
	}

	public static void setDeviceHeight(Context appContext, int deviceHeight) {
		AppContext.deviceHeight = deviceHeight;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("dh", deviceHeight);
		editor.commit();
	}

	/**
	 * Persists the chosen reader and, when an Activity picks a different one, creates that
	 * reader's SDK object.
	 */
	public static void setConnectStyle(Context appContext, DeviceModel connectStyle) {
		// A reader newly chosen on a screen gets its SDK object, as UINavi's startDeviceInit gives
		// the one in use at start.
		boolean chosen = AppContext.connectStyle != connectStyle && appContext instanceof Activity;
		// The field is updated before switchDevice runs, so switchDevice's closing check sees no
		// change and does not call back into this method.
		AppContext.connectStyle = connectStyle;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		// Stored as the model's int code; onCreate turns it back with DeviceModel.fromCode.
		editor.putInt("cdt", connectStyle.getCode());
		editor.commit();
		// Services and the Application context only persist the choice; the SDK object for it is
		// created when switchDevice runs from a screen.
		if (chosen) {
			switchDevice(appContext, connectStyle);
		}
	}

	/**
	 * As with setAutValue, a null argument is stored in the field and then throws at putLong.
	 */
	public static void setMsgSendStartTime(Context appContext, Long msgSendStartTime) {
		AppContext.msgSendStartTime = msgSendStartTime;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putLong("msst", msgSendStartTime);
		editor.commit();
	}

	public static void setFirstUseFlag(Context appContext, boolean firstUseFlag) {
		AppContext.firstUseFlag = firstUseFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("isfirstuse", firstUseFlag);
		editor.commit();
	}

	public static int getDeviceHeight() {
		return deviceHeight;
	}

	/**
	 * f true binds the M1210 checker to the Activity, false stops it; nothing happens while
	 * m1210Widget is null.
	 */
	public static void toggleBbposChecker(boolean f, Activity activity) {
		if (null != m1210Widget) {
			if (f) {
				m1210Widget.bindActivity(activity);
			} else {
				m1210Widget.stop();
			}
		}
	}

	public static void clearLastLoginTime(Context appContext) {
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		lastLoginTime = "";
		editor.putString("llt", lastLoginTime);
		editor.commit();
	}

	public static void setDeviceUid(Context appContext, String deviceUid) {
		AppContext.deviceUid = deviceUid;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("dui", deviceUid);
		editor.commit();
	}

	/**
	 * Removes the key from the file only; a static field mirrored from that key keeps its value
	 * until onCreate reloads it with its default.
	 */
	public static boolean removePreference(Context activity, String key) {
		SharedPreferences.Editor preferences = AppContext.getEditor(activity);
		return preferences.remove(key).commit();
	}

	public static void setLsFlag(Context appContext, boolean lsFlag) {
		AppContext.lsFlag = lsFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("ls", lsFlag);
		editor.commit();
	}

	/**
	 * Locale.US keeps the digits and separators fixed whatever the phone's language; the time is
	 * in the device's default time zone.
	 */
	public static void updateLastLoginTime(Context appContext) {
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		lastLoginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		editor.putString("llt", lastLoginTime);
		editor.commit();
	}

	public static void setCompanyName(Context appContext, String companyName) {
		AppContext.companyName = companyName;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("cn", companyName);
		editor.commit();
	}

	public static void setIfsFlag(Context appContext, boolean z) {
		AppContext.ifsFlag = z;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("ifs", z);
		editor.commit();
	}

	public static boolean isLsFlag() {
		return lsFlag;
	}

	public static void setLastLinkKey(Context appContext, String lastLinkKey) {
		AppContext.lastLinkKey = lastLinkKey;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("ltlk", lastLinkKey);
		editor.commit();
	}

	public static void setIuasFlag(Context appContext, boolean isf) {
		AppContext.iuasFlag = isf;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("iuas", isf);
		editor.commit();
	}

	public static boolean isFirstUse() {
		return firstUseFlag;
	}

	/**
	 * The count survives restarts because onCreate reloads "mrsc"; the increment is a plain ++,
	 * not an atomic step.
	 */
	public static void incrementMrSuccessCount(Context appContext) {
		++mrSuccessCount;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("mrsc", mrSuccessCount);
		editor.commit();
	}

	public static String getJriValue() {
		return jriValue;
	}

	public static void setJriValue(Context appContext, String jriValue1) {
		jriValue = jriValue1;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("jri", jriValue);
		editor.commit();
	}

	public static void setIisFlag(Context appContext, boolean iisFlag) {
		AppContext.iisFlag = iisFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("iis", iisFlag);
		editor.commit();
	}

	public static boolean isInaiFlag() {
		return inaiFlag;
	}

	public static String getCompanyName() {
		return companyName;
	}

	public static void incrementMrFailCount(Context appContext) {
		++mrFailCount;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("mrfc", mrFailCount);
		editor.commit();
	}

	public static void setOcValue(Context appContext, String ocValue) {
		AppContext.ocValue = ocValue;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("oc", ocValue);
		editor.commit();
	}

	public static void setDicFlag(Context s, boolean dicFlag1) {
		dicFlag = dicFlag1;
		SharedPreferences.Editor editor = AppContext.getEditor(s);
		editor.putBoolean("dic", dicFlag1);
		editor.commit();
	}

	public static String getLastLinkKey() {
		return lastLinkKey;
	}

	public static void incrementMsSuccessCount(Context appContext) {
		++msSuccessCount;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("mssc", msSuccessCount);
		editor.commit();
	}

	/** Forgets the login: the login key, the last link key and the logged-in flag. */
	public static void clearLoginState(Context appContext) {
		// Only the in-memory copies of the keys are blanked directly; the three persisted values
		// below are committed separately.
		loginKey = ""; loginMacKey = ""; loginOperatorCode = "";
		setLkValue(appContext, "");
		setLastLinkKey(appContext, "");
		setLsFlag(appContext, false);
	}

	public static void setLkValue(Context appContext, String lkValue) {
		AppContext.lkValue = lkValue;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("lk", lkValue);
		editor.commit();
	}

	public static void setDbFlag(Context appContext, boolean dbFlag) {
		AppContext.dbFlag = dbFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("db", dbFlag);
		editor.commit();
	}

	public static Long getAutValue() {
		return autValue;
	}

	public static void incrementMsFailCount(Context appContext) {
		++msFailCount;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("msfc", msFailCount);
		editor.commit();
	}

	public static void setMkValue(Context appContext, String mkValue) {
		AppContext.mkValue = mkValue;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("mk", mkValue);
		editor.commit();
	}

	public static void setSoundAlertFlag(Context appContext, boolean soundAlertFlag) {
		AppContext.soundAlertFlag = soundAlertFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("sard", soundAlertFlag);
		editor.commit();
	}

	/**
	 * The chained assignment zeroes all four counters, and the four keys are written in a single
	 * commit.
	 */
	public static void resetCounters(Context appContext) {
		mrFailCount = msFailCount = mrSuccessCount = msSuccessCount = 0;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putInt("msfc", msFailCount);
		editor.putInt("mssc", msSuccessCount);
		editor.putInt("mrfc", mrFailCount);
		editor.putInt("mrsc", mrSuccessCount);
		editor.commit();
	}

	public static void setMerchantName(Context appContext, String merchantName) {
		AppContext.merchantName = merchantName;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("mn", merchantName);
		editor.commit();
	}

	public static void setPinInUseFlag(Context appContext, boolean pinInUseFlag) {
		AppContext.pinInUseFlag = pinInUseFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("piu", pinInUseFlag);
		editor.commit();
	}

	public static String getOcValue() {
		return ocValue;
	}

	public static void clearM188Device(Context appContext) {
		saveDeviceProfile(true, new DeviceProfile(DeviceModel.M188, ConnectionType.BLUETOOTH), appContext);
	}

	public static void setSerialNumber(Context appContext, String serialNumber) {
		AppContext.serialNumber = serialNumber;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("sn", serialNumber);
		editor.commit();
	}

	public static void setXirFlag(Context appContext, boolean xirFlag) {
		AppContext.xirFlag = xirFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("xir", xirFlag);
		editor.commit();
	}

	/**
	 * Every value in this class lives in one private file named "config-info".
	 */
	private static SharedPreferences getPrefs(Context appContext) {
		return appContext.getSharedPreferences("config-info", MODE_PRIVATE);
	}

	public static String getLkValue() {
		return lkValue;
	}

	public static void setTerminalCode(Context appContext, String terminalCode) {
		AppContext.terminalCode = terminalCode;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("tc", terminalCode);
		editor.commit();
	}

	public static void setMarkFlag(Context appContext, boolean markFlag) {
		AppContext.markFlag = markFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("ismk", markFlag);
		editor.commit();
	}

	/**
	 * Each call opens a new editor, so setters never share pending writes and each commits on its
	 * own.
	 */
	private static SharedPreferences.Editor getEditor(Context appContext) {
		return AppContext.getPrefs(appContext).edit();
	}

	public static String getMkValue() {
		return mkValue;
	}

	public static void setSecurityCode(Context appContext, String securityCode) {
		AppContext.securityCode = securityCode;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("sc", securityCode);
		editor.commit();
	}

	public static void setWeChatHelp(Context appContext, boolean weChatHelpFlag) {
		AppContext.weChatHelpFlag = weChatHelpFlag;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putBoolean("wxhl", weChatHelpFlag);
		editor.commit();
	}

	public static String getMerchantName() {
		return merchantName;
	}

	public static void setMerchantCategoryCode(Context appContext, String merchantCategoryCode) {
		AppContext.merchantCategoryCode = merchantCategoryCode;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("mcc", merchantCategoryCode);
		editor.commit();
	}

	/**
	 * Writes both "bdfg" and "db" in one commit so the two keys always agree; setDbFlag alone
	 * changes only "db".
	 */
	public static void setBindFlag(Context activity, boolean f) {
		AppContext.bindFlag = f;
		AppContext.dbFlag = f; // the same "device bound" flag, read as isDbFlag by the pay screens
		SharedPreferences.Editor editor = AppContext.getEditor(activity);
		editor.putBoolean("bdfg", f);
		editor.putBoolean("db", f);
		editor.commit();
	}

	public static String getSerialNumber() {
		return serialNumber;
	}

	public static String getTerminalCode() {
		return terminalCode;
	}

	public static void setUpdateTime(Context appContext, String updateTime) {
		AppContext.updateTime = updateTime;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("udt", updateTime);
		editor.commit();
	}

	public static String getSecurityCode() {
		return securityCode;
	}

	/**
	 * The value written is the field just assigned, so the file and memory hold the same name.
	 */
	public static void setUserName(Context appContext, String name) {
		AppContext.userName = name;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("usn", userName);
		editor.commit();
	}

	public static void setUserPassword(Context appContext, String password) {
		AppContext.userPassword = password;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("uspwd", userPassword);
		editor.commit();
	}

	/**
	 * Example: terminalCode "" gives false even when iuasFlag is true; both codes must be
	 * non-empty before iuasFlag decides.
	 */
	public static boolean isLoggedIn() {
		if (!TextUtils.isEmpty(terminalCode) && !TextUtils.isEmpty(securityCode)) {
			return iuasFlag;
		}
		return false;
	}

	public static void setLoginDate(Context appContext, String loginDate) {
		AppContext.loginDate = loginDate;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("ld", loginDate);
		editor.commit();
	}

	/**
	 * Same rule as isLoggedIn, but the deciding flag is iisFlag.
	 */
	public static boolean isLoggedInFlag() {
		boolean flag = !(TextUtils.isEmpty(terminalCode) || TextUtils.isEmpty(securityCode));
		if (flag) {
			return iisFlag;
		} else {
			return false;
		}
	}

	public static String getLastLoginTime() {
		return lastLoginTime;
	}

	public static void setBankUid(Context appContext, String bankUid) {
		AppContext.bankUid = bankUid;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("bbuid", bankUid);
		editor.commit();
	}

	public static void setTerminalEjectTime(Context appContext, String terminalEjectTime) {
		AppContext.terminalEjectTime = terminalEjectTime;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("tej", terminalEjectTime);
		editor.commit();
	}

	public static boolean isDbFlag() {
		return dbFlag;
	}

	public static String getMerchantCategoryCode() {
		return merchantCategoryCode;
	}

	public static void setTxShow(Context appContext, String txShow) {
		AppContext.txShow = txShow;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("txshow", txShow);
		editor.commit();
	}

	public static DeviceModel getConnectStyle() {
		return connectStyle;
	}

	public static void setQrPayType(Context appContext, String newType) {
		qrPayType = newType;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("qpt", qrPayType);
		editor.commit();
	}

	public static String getUpdateTime() {
		return updateTime;
	}

	public static void setAccountStatus(Context appContext, String accountStatus) {
		AppContext.accountStatus = accountStatus;
		SharedPreferences.Editor edit = AppContext.getEditor(appContext);
		edit.putString("acsta", accountStatus);
		edit.commit();
	}

	public static void setAppNotice(Context appContext, String appNotice) {
		AppContext.appNotice = appNotice;
		SharedPreferences.Editor edit = AppContext.getEditor(appContext);
		edit.putString("apne", appNotice);
		edit.commit();
	}

	public static boolean isSoundAlert() {
		return soundAlertFlag;
	}

	public static String getPublicKey() {
		return publicKey;
	}

	public static void setPublicKey(Context appContext, String publicKey) {
		AppContext.publicKey = publicKey;
		SharedPreferences.Editor editor = AppContext.getEditor(appContext);
		editor.putString("pbkey", publicKey);
		editor.commit();
	}

	public static boolean isPinInUse() {
		return pinInUseFlag;
	}

	/**
	 * Startup runs in a fixed order: the instance is published, the SDKs and foreground monitor
	 * are set up, the preferences are loaded into the static fields, and the asset lists and
	 * image-loader setup follow.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since LocationClient and any later switchDevice call take appInstance
		// as their Context.
		appInstance = this;
		locationClient = new LocationClient(appInstance);
		initTalkingData();
		initJPush();
		ShareSDK.initSDK(this);
		// Each time the app comes to the foreground, CheckVipService is started again; going to
		// the background only prints a line.
		vipMonitor = ForegroundMonitor.register(this);
		vipMonitor.addListener(new ForegroundMonitor.AppStateListener() {
			@Override
			public void onForeground() {
				startService(new Intent(AppContext.this, CheckVipService.class));
				System.out.println("---------------------------- 前台");
			}

			@Override
			public void onBackground() {
				System.out.println("---------------------------- 后台");
			}
		});

		// Every load below pairs with a setter's key; the default given to each get is what a
		// fresh install, or a key never written, produces.
		SharedPreferences prefs = AppContext.getPrefs(this);
		companyName = prefs.getString("cn", "");
		merchantName = prefs.getString("mn", "");
		lastLoginTime = prefs.getString("llt", "");
		xirFlag = prefs.getBoolean("xir", false);
		ocValue = prefs.getString("oc", "");
		lkValue = prefs.getString("lk", "");
		mkValue = prefs.getString("mk", "");
		// Seeding the kept copies from the saved lk, mk and oc lets resumeLoginKeys restore them
		// after a restart as well as within one run.
		loginKey = lkValue; loginMacKey = mkValue; loginOperatorCode = ocValue; // the last login's, kept (resumeLoginKeys)

		pinInUseFlag = prefs.getBoolean("piu", false);
		imatValue = prefs.getString("imat", "");
		imalsValue = prefs.getString("imals", "");
		bankUid = prefs.getString("bbuid", "");
		inaiFlag = prefs.getBoolean("inai", false);
		// Defaults to true, matching the field's initialiser.
		ifsFlag = prefs.getBoolean("ifs", true);
		accountStatus = prefs.getString("acsta", "");
		ntValue = prefs.getLong("nt", 0L);
		tckValue = prefs.getString("tck", "");
		appNotice = prefs.getString("apne", "");
		lsFlag = prefs.getBoolean("ls", false);
		userName = prefs.getString("usn", "");
		productType = prefs.getString("producttype", "");

		publicKey = prefs.getString("pbkey", "");
		bindFlag = prefs.getBoolean("bdfg", false);
		userPassword = prefs.getString("uspwd", "");
		deviceUid = prefs.getString("dui", "");
		dbFlag = prefs.getBoolean("db", false);
		xunName = prefs.getString("xun", "");
		deviceHeight = prefs.getInt("dh", 0);
		terminalEjectTime = prefs.getString("tej", "");
		deviceWidth = prefs.getInt("dw", 0);
		weChatHelpFlag = prefs.getBoolean("wxhl", false);
		terminalCode = prefs.getString("tc", "");
		dicFlag = prefs.getBoolean("dic", false);
		qrPayType = prefs.getString("qpt", "");
		// Defaults to true here although the field starts false, so before onCreate isMarkFlag
		// reports false.
		markFlag = prefs.getBoolean("ismk", true);
		iisFlag = prefs.getBoolean("iis", false);
		soundAlertFlag = prefs.getBoolean("sard", true);
		merchantCategoryCode = prefs.getString("mcc", "");
		stValue = prefs.getLong("st", 0L);
		updateTime = prefs.getString("udt", "");
		securityCode = prefs.getString("sc", "");
		serialNumber = prefs.getString("sn", "");
		lastLinkKey = prefs.getString("ltlk", "");
		jriValue = prefs.getString("jri", "");
		vipFlag = prefs.getString("vipflag", "");
		isActiveUser = prefs.getString("isactityuser", "");
		isActiveUserFirst = prefs.getString("isactityuserfirst", "");
		vipContent = prefs.getString("vipCotent", "");
		mcrjsValue = prefs.getString("mcrjs", "");
		iuasFlag = prefs.getBoolean("iuas", false);
		autValue = prefs.getLong("aut", 0L);
		inxrFlag = prefs.getBoolean("inxr", true);
		industryCode = prefs.getString("industrycode", "");
		mccCode = prefs.getString("mcccode", "");
		mrFailCount = prefs.getInt("mrfc", 0);
		mrSuccessCount = prefs.getInt("mrsc", 0);
		msFailCount = prefs.getInt("msfc", 0);
		msSuccessCount = prefs.getInt("mssc", 0);
		msgSendStartTime = prefs.getLong("msst", 0L);
		xunPassword = prefs.getString("xup", "");
		loginDate = prefs.getString("ld", "");
		txShow = prefs.getString("txshow", "");
		// Assigned directly, not through setConnectStyle, so starting the app never creates a
		// reader SDK object.
		connectStyle = DeviceModel.fromCode(prefs.getInt("cdt", DeviceModel.NULL.getCode()));
		// A missing "isfirstuse" means this is the first use.
		firstUseFlag = prefs.getBoolean("isfirstuse", true);
		transactionTime = prefs.getLong("tmt", 0);
		// generated loads
		deviceModel = prefs.getString("dmod", "");
		// Each of these keys has a setter further down that writes the same key; a key never
		// written reads back as the default given here.
		channelNo = prefs.getString("chno", "");
		promoCode = prefs.getString("prmc", "");
		npaCode = prefs.getString("npa", "");
		df42Value = prefs.getString("df42", "");
		field5Value = prefs.getString("f5", "");
		gpsDeviceInfo = prefs.getString("gpsd", "");
		lastLocateTime = prefs.getString("llot", "");
		transCode = prefs.getString("trc", "");
		transErrMsgs = prefs.getString("tem", "");
		curPackageName = prefs.getString("cpn", "");
		registrationId = prefs.getString("rgid", "");
		remoteFlag = prefs.getString("rmf", "");
		activityStatus = prefs.getString("acts", "");
		userType = prefs.getString("ust", "");
		prefixCode = prefs.getString("pfc", "");
		settleCode = prefs.getString("stlc", "");
		serialValue = prefs.getString("srv", "");
		statusValue = prefs.getString("stv", "");
		transExtra = prefs.getString("tre", "");
		transRemark = prefs.getString("trr", "");
		mrFailText = prefs.getString("mrft", "");
		lastLoginMillis = prefs.getLong("llm", 0L);
		updateCheckTime = prefs.getLong("uct", 0L);
		visitorFlag = prefs.getBoolean("vis", false);
		autoBuyPrompt = prefs.getBoolean("abp", false);
		bbposFlag = prefs.getBoolean("bbf", false);
		secondFlag = prefs.getBoolean("scf", false);
		stateKFlag = prefs.getBoolean("stk", false);
		updateFlag = prefs.getBoolean("upf", false);
		bindDialogShown = prefs.getBoolean("bds", false);
		flagAhValue = prefs.getBoolean("fah", false);
		flagAiValue = prefs.getBoolean("fai", false);
		deviceActive = prefs.getBoolean("dac", false);
		autoConnect = prefs.getBoolean("auc", false);
		deviceListening = prefs.getBoolean("dls", false);
		foreground = prefs.getBoolean("fgd", false);
		boundDeviceName = prefs.getString("bdn", "");
		// end of generated loads

		ntupFlag = prefs.getBoolean("ntup", false);

		// ErrorMessages receives the Application itself and is kept in the public appRouter field.
		appRouter = new ErrorMessages(this);

		// If the package lookup fails, the error is logged and appVersionName stays null.
		try {
			appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			AppLog.debug("currAppVersion:" + appVersionName);
		} catch (Exception e) {
			AppLog.error("DevStatcSrvc-5", e);
		}
		// Both asset lists are read synchronously on the main thread before onCreate returns.
		supportList = loadSupportList();
		supportLowList = loadSupportLowList();
		// 初始化图片加载器
		com.d.a.b.c_2 options = new com.d.a.b.c_2.a_2().a(R.drawable.icon_stub).b(R.drawable.icon_empty)
				.c(R.drawable.icon_error_ima).a(true).b(true).a();

		// The options object built just above must exist first, since this configuration takes it
		// as an argument.
		e_2 config = new e_2.a_2(getApplicationContext()).a(options).a(3).a()
				.a(new com.d.a.a.a.b.c()).a(com.d.a.b.a.g.LIFO).b();

		d_2.a().a(config);
	}

	/**
	 * Shutting the pools down lets tasks already queued finish while any later submit is rejected.
	 */
	@Override
	public void onTerminate() {
		ioExecutor.shutdown();
		singleExecutor.shutdown();
		super.onTerminate();
	}

	// ---- generated: members the screens call (see README) ----

	// State of the running app that the screens share (not kept across starts).
	public static volatile String accountName;
	/**
	 * volatile makes single reads and writes visible across threads; compound updates such as
	 * incrementing pendingSignCount or tradeCount are not atomic.
	 */
	public static volatile String amount;
	public static volatile String amountCents;
	public static volatile String amountFen;
	public static volatile String amountText;
	public static volatile String appData;
	public static volatile String authorizedAmount;
	public static volatile String bankCardNo;
	public static volatile String bankName;
	public static volatile boolean bindListDirty;
	public static volatile boolean bindingDevice;
	public static volatile boolean btBbposConnectState;
	public static volatile String cardExtraData;
	public static volatile boolean cardListDirty;
	public static volatile String cardManageMaskedNo;
	public static volatile String cardManagePan;
	public static volatile String cardNo;
	public static volatile String cardNumber;
	public static volatile String cardSeqNo;
	public static volatile String cardType;
	public static volatile String ccpbAmount;
	public static volatile String consumeAmount;
	public static volatile String counterPrefix;
	public static volatile String counterValue;
	public static volatile String creditAuthDescription;
	public static volatile boolean dataChanged;
	public static volatile String deviceBindFlag;
	public static volatile boolean deviceConnected;
	public static volatile boolean deviceReady;
	public static volatile String deviceReadyFlag;
	public static volatile String deviceStatusBackup;
	public static volatile String displayAmount;
	public static volatile String displayCardNo;
	public static volatile String encTrack2;
	public static volatile String encodedAmount;
	public static volatile String expireDate;
	public static volatile String field55;
	public static volatile boolean flagAh;
	public static volatile boolean flagAi;
	public static volatile boolean flagAk;
	public static volatile boolean flagAr;
	public static volatile boolean flagAt;
	public static volatile boolean flagAv;
	public static volatile boolean flagP;
	public static volatile boolean flagQ2;
	public static volatile boolean flagR;
	public static volatile boolean flagS;
	public static volatile boolean flagT;
	public static volatile boolean flagZ2;
	public static volatile String formattedAmount;
	public static volatile String formattedCardNo;
	public static volatile boolean hasTraded;
	public static volatile boolean hqbOpened;
	public static volatile String iccData;
	public static volatile String idNo;
	public static volatile boolean inRepaymentFlow;
	public static volatile String inputCardNo;
	public static volatile boolean isBigBank;
	public static volatile boolean isFeeOpen;
	public static volatile String isoAmount;
	public static volatile String lastCreditCardNo;
	public static volatile String lastDeviceStatusFlag;
	public static volatile String lastStatusFlag;
	public static volatile String maskedCardNo;
	public static volatile String maskedCcpbCardNo;
	public static volatile String maskedPan;
	public static volatile String maskedTargetCardNo;
	public static volatile ScreenType naviType;
	public static volatile String orderId;
	public static volatile String pan;
	public static volatile String panSerial;
	public static volatile String payAmount;
	public static volatile int pendingSignCount;
	public static volatile String pendingTradeData;
	public static volatile String pinBlock;
	public static volatile String plainPan;
	public static volatile String randomNumber;
	public static volatile String rechargeAmount;
	public static volatile String rechargePhone;
	public static volatile boolean refreshRequired;
	public static volatile String repayAmount;
	public static volatile String repayCardNumber;
	public static volatile boolean requestSent;
	public static volatile String retrievalReferenceNumber;
	public static volatile String servicePhone;
	public static volatile boolean signCompleted;
	public static volatile boolean signDone;
	public static volatile boolean signSucceeded;
	public static volatile boolean signUploaded;
	public static volatile boolean signedFlag;
	public static volatile String sourceBatchNo;
	public static volatile String sourcePosRequestId;
	public static volatile String stateAB;
	public static volatile String stateI;
	public static volatile String stateJ;
	public static volatile String stateK;
	public static volatile String stateO;
	public static volatile boolean statusFlagUpdated;
	public static volatile String stringD;
	public static volatile String stringE;
	public static volatile int successCount;
	public static volatile String swipeResult;
	public static volatile String targetCardNo;
	public static volatile String textAu;
	public static volatile String textAw;
	public static volatile String textAx;
	public static volatile long timeU;
	public static volatile String track2;
	public static volatile String tradeAmount;
	public static volatile boolean tradeCompleted;
	public static volatile int tradeCount;
	public static volatile long tradeElapsedTime;
	public static volatile boolean tradeFinished;
	public static volatile boolean tradeHandled;
	public static volatile boolean tradeResultChanged;
	public static volatile boolean tradeResultReceived;
	public static volatile boolean tradeResultUpdated;
	public static volatile boolean tradeStateChanged;
	public static volatile boolean tradeSucceeded;
	public static volatile boolean tradeSuccess;
	public static volatile String transAmountFormatted;
	public static volatile long transCostTime;
	public static volatile int transCount;
	public static volatile long transElapsedTime;
	public static volatile boolean transFeeFlag;
	public static volatile String transFeeType;
	public static volatile String transInfo;
	public static volatile long transTime;
	public static volatile int unsignedOrderCount;
	public static volatile boolean updateOrderCache;
	public static volatile boolean updateShowing;
	public static volatile String valueV;
	public static volatile String wifiState;

	// State kept in the preferences (loaded in onCreate).
	/** The kinds of reader the merchant has (as the server names them). */
	private static String deviceModel;
	/** The reader's terminal id as the BBPOS initialisation gives it. */
	/** The channel number. */
	private static String channelNo;
	/** The promotion code. */
	private static String promoCode;
	/** The NPA code sent with DL trades. */
	private static String npaCode;
	/** The value of tag DF42 sent with MF trades. */
	private static String df42Value;
	/** The phone's fingerprint (UIAppStart): tag DF52 and field5 of trades, pm of requests (getTfjDeviceUid). */
	private static String field5Value;
	/** The GPS device information sent with MF trades. */
	private static String gpsDeviceInfo;
	/** When the location was last taken (milliseconds as text). */
	private static String lastLocateTime;
	/** The transaction code the login or registration gave. */
	private static String transCode;
	/** The server's table of transaction error texts. */
	private static String transErrMsgs;
	/** The package name of this app. */
	private static String curPackageName;
	/** The push registration id. */
	private static String registrationId;
	/** The remote flag of the device choice. */
	private static String remoteFlag;
	/** The activity status the login gave. */
	private static String activityStatus;
	/** The user type the login gave. */
	private static String userType;
	/** The settlement prefix code of the next trade (T0/T1). */
	private static String prefixCode;
	/** The settlement code of the next NFC trade. */
	private static String settleCode;
	/** The serial value of the next trade. */
	private static String serialValue;
	/** The status value of the next trade. */
	private static String statusValue;
	/** The extra data of the next trade. */
	private static String transExtra;
	/** The remark of the next trade. */
	private static String transRemark;
	/** The recharge failure note. */
	private static String mrFailText;
	/** When the user last logged in. */
	private static long lastLoginMillis;
	/** When the app last checked for an update. */
	private static long updateCheckTime;
	/** When the ME11 statistics were last sent. */
	/** Whether the user logged in as a visitor. */
	private static boolean visitorFlag;
	/** Whether the savings screen prompts for automatic buying. */
	private static boolean autoBuyPrompt;
	/** Whether a BBPOS reader was chosen. */
	private static boolean bbposFlag;
	/** The second flag of the device choice. */
	private static boolean secondFlag;
	/** Whether the ME11 notes are shown. */
	/** The registration's K state. */
	private static boolean stateKFlag;
	/** Whether an update was offered. */
	private static boolean updateFlag;
	/** Whether the bind prompt was shown. */
	private static boolean bindDialogShown;
	/** Whether the M1210 reader is in use. */
	private static boolean flagAhValue;
	/** Whether the ME11 reader is in use. */
	private static boolean flagAiValue;
	/** Whether the reader is in use. */
	private static boolean deviceActive;
	/** Whether the reader connects automatically. */
	private static boolean autoConnect;
	/** Whether a screen listens for the reader. */
	private static boolean deviceListening;
	/** Whether the recharge screen is in front. */
	private static boolean foreground;
	/** The name of the reader bound to the account. */
	private static String boundDeviceName;

	/** The reader chosen (getConnectStyle). */
	public static DeviceModel getDeviceModel() {
		// Returns the DeviceModel enum, not the String field named deviceModel;
		// getDeviceType(Context) returns that string.
		return connectStyle;
	}

	/** The same as setConnectStyle. */
	public static void setDeviceModel(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as setConnectStyle. */
	public static void saveDeviceModel(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as setConnectStyle. */
	public static void setCurrentDeviceModel(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as setConnectStyle. */
	public static void setActiveDevice(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as setConnectStyle. */
	public static void markConnected(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as setConnectStyle. */
	public static void markDeviceConnected(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The same as switchDevice. */
	public static void startDeviceInit(Context c, DeviceModel model) {
		// Unlike setConnectStyle, a direct call with a new model also sets firstRunFlag and then
		// persists the model, which runs switchDevice once more through setConnectStyle.
		switchDevice(c, model);
	}

	/** The same as getDeviceProfile. */
	public static DeviceProfile getSavedDevice(Context c, DeviceModel model, ConnectionType type) {
		return getDeviceProfile(c, model, type);
	}

	/** The same as getDeviceProfile. */
	public static DeviceProfile getLinkedDevice(Context c, DeviceModel model, ConnectionType type) {
		return getDeviceProfile(c, model, type);
	}

	/** The same as getDeviceProfile. */
	public static DeviceProfile getBoundDevice(Context c, DeviceModel model, ConnectionType type) {
		return getDeviceProfile(c, model, type);
	}

	/** The same as saveDeviceProfile. */
	public static boolean saveDevice(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The same as saveDeviceProfile. */
	public static boolean saveDeviceBinding(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The same as saveDeviceProfile. */
	public static boolean saveLinkedDevice(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The same as saveDeviceProfile. */
	public static boolean setDeviceProfile(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The same as saveDeviceProfile. */
	public static boolean updateDeviceProfile(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The same as saveDeviceProfile. */
	public static boolean updateSavedDevice(boolean clear, DeviceProfile profile, Context c) {
		return saveDeviceProfile(clear, profile, c);
	}

	/** The phone's fingerprint (UIAppStart), sent as pm, phoneMAC and field5: the same as getField5, not getDeviceUid (the phone number). */
	public static String getTfjDeviceUid() {
		// Reads field5Value (key "f5"); getDeviceUid returns a different value under "dui".
		return getField5();
	}

	/** The same as getTfjDeviceUid. */
	public static String getTerminalDeviceUid() {
		return getField5();
	}

	/** The same as getTfjDeviceUid. */
	public static String getPhoneMac() {
		return getField5();
	}

	/** The same as getTfjDeviceUid. */
	public static String getPmValue() {
		return getField5();
	}

	/** The same as setField5 (the phone's fingerprint). */
	public static void setTfjDeviceUid(Context c, String uid) {
		setField5(c, uid);
	}

	/** The same as getLkValue. */
	public static String getLoginKey() {
		return getLkValue();
	}

	/** The same as getLkValue. */
	public static String getSessionKey() {
		return getLkValue();
	}

	/** The same as getLkValue. */
	public static String getRequestKey() {
		return getLkValue();
	}

	/** The same as getLkValue. */
	public static String getHhValue() {
		return getLkValue();
	}

	/**
	 * The login's keys of the phone messages (login key, MAC key, operator code), as the login
	 * set them: lk, mk and oc hold them too, and ChoseDevice clears those three when a reader is
	 * chosen; the reader's initialisation then takes them again (resumeLoginKeys).
	 */
	private static String loginKey = "", loginMacKey = "", loginOperatorCode = "";

	/** Sets lk (setLkValue), kept as the login's key. */
	public static void setLoginKey(Context c, String key) {
		// Updates both the kept copy and lk, so a later blanking of lk can be undone by
		// resumeLoginKeys.
		loginKey = key;
		setLkValue(c, key);
	}

	/** A reader's initialisation starts: lk, mk and oc are the login's again where the reader choice cleared them. */
	public static void resumeLoginKeys(Context c) {
		// All three values are restored together when lk is empty and a kept key exists. Example:
		// a reader choice blanked lk while loginKey holds a key, so lk, mk and oc get the kept
		// values back; after a logout loginKey is "" and nothing changes.
		if (TextUtils.isEmpty(lkValue) && !TextUtils.isEmpty(loginKey)) {
			setLkValue(c, loginKey);
			setMkValue(c, loginMacKey);
			setOcValue(c, loginOperatorCode);
		}
	}

	/** The same as setLkValue. */
	public static void saveLoginKey(Context c, String key) {
		// Writes lk only; the kept copy is untouched, so resumeLoginKeys can later restore the
		// older key set through setLoginKey.
		setLkValue(c, key);
	}

	/** The same as setLastLinkKey. */
	public static void setLtLoginKey(Context c, String key) {
		setLastLinkKey(c, key);
	}

	/** The same as setLastLinkKey. */
	public static void saveSecondaryLoginKey(Context c, String key) {
		setLastLinkKey(c, key);
	}

	/** The same as getMkValue. */
	public static String getMacKey() {
		return getMkValue();
	}

	/** Sets mk (setMkValue), kept as the login's MAC key. */
	public static void setMacKey(Context c, String key) {
		// Kept copy plus mk; saveMacKey below writes mk only.
		loginMacKey = key;
		setMkValue(c, key);
	}

	/** The same as setMkValue. */
	public static void saveMacKey(Context c, String key) {
		setMkValue(c, key);
	}

	/** The same as getOcValue. */
	public static String getOperatorCode() {
		return getOcValue();
	}

	/** Sets oc (setOcValue), kept as the login's operator code. */
	public static void setOperatorCode(Context c, String code) {
		loginOperatorCode = code;
		setOcValue(c, code);
	}

	/** The same as setOcValue. */
	public static void saveOcValue(Context c, String code) {
		setOcValue(c, code);
	}

	/** The same as setSerialNumber. */
	public static void saveSerialNumber(Context c, String sn) {
		setSerialNumber(c, sn);
	}

	/** The same as setSerialNumber. */
	public static void saveDeviceSn(Context c, String sn) {
		setSerialNumber(c, sn);
	}

	/** The same as setSerialNumber. */
	public static void savePosSn(Context c, String sn) {
		setSerialNumber(c, sn);
	}

	/** The same as setSerialNumber. */
	public static void savePosId(Context c, String sn) {
		setSerialNumber(c, sn);
	}

	/** The same as getSerialNumber. */
	public static String getDeviceSn() {
		return getSerialNumber();
	}

	/** The same as getSerialNumber. */
	public static String getPosSn() {
		return getSerialNumber();
	}

	/** The same as getSerialNumber. */
	public static String getPosId() {
		return getSerialNumber();
	}

	/** The same as getSerialNumber. */
	public static String getSavedDeviceAddress() {
		return getSerialNumber();
	}

	/** What binding a reader needs from the login: the operator code it binds to (BindDevice's "oc"). */
	public static String getBindInfo() {
		return getOcValue();
	}

	/** The same as setTerminalCode. */
	public static void saveTerminalCode(Context c, String code) {
		setTerminalCode(c, code);
	}

	/** The same as getTerminalCode. */
	public static String getTerminalId() {
		return getTerminalCode();
	}

	/** The merchant number (setSecurityCode). */
	public static void saveShopCode(Context c, String code) {
		// The merchant number is stored as securityCode, so blanking it makes isLoggedIn and
		// isLoggedInFlag return false.
		setSecurityCode(c, code);
	}

	/** The merchant number (setSecurityCode). */
	public static void setShopCode(Context c, String code) {
		setSecurityCode(c, code);
	}

	/** The merchant number (setSecurityCode). */
	public static void saveShopNo(Context c, String code) {
		setSecurityCode(c, code);
	}

	/** The merchant number (setSecurityCode). */
	public static void setShopNo(Context c, String code) {
		setSecurityCode(c, code);
	}

	/** The merchant number (getSecurityCode). */
	public static String getShopCode() {
		return getSecurityCode();
	}

	/** The merchant number (getSecurityCode). */
	public static String getStoreCode() {
		return getSecurityCode();
	}

	/** The merchant number (getSecurityCode). */
	public static String getMerchantCode() {
		return getSecurityCode();
	}

	/** The merchant number (getSecurityCode). */
	public static String getMerchantId() {
		return getSecurityCode();
	}

	/** The same as setMerchantCategoryCode. */
	public static void saveMerchantCategoryCode(Context c, String mcc) {
		setMerchantCategoryCode(c, mcc);
	}

	/** The same as setMerchantCategoryCode. */
	public static void setMcc(Context c, String mcc) {
		setMerchantCategoryCode(c, mcc);
	}

	/** The same as getMerchantCategoryCode. */
	public static String getMcc() {
		return getMerchantCategoryCode();
	}

	/** The same as setUserName. */
	public static void saveUserName(Context c, String name) {
		setUserName(c, name);
	}

	/** The customer number, kept as the company name (setCompanyName). */
	public static void setCustomerNo(Context c, String no) {
		// Stored under "cn" as the company name; getCustomerNo, getCusNo and getAccountId read the
		// same field.
		setCompanyName(c, no);
	}

	/** The customer number, kept as the company name (setCompanyName). */
	public static void saveCustomerNo(Context c, String no) {
		setCompanyName(c, no);
	}

	/** The customer number (getCompanyName). */
	public static String getCustomerNo() {
		return getCompanyName();
	}

	/** The customer number (getCompanyName). */
	public static String getCusNo() {
		return getCompanyName();
	}

	/** The customer number (getCompanyName). */
	public static String getAccountId() {
		return getCompanyName();
	}

	/** The same as setFirstUseFlag. */
	public static void setFirstUse(Context c, boolean first) {
		setFirstUseFlag(c, first);
	}

	/** The same as setFirstUseFlag. */
	public static void setFirstLaunch(Context c, boolean first) {
		setFirstUseFlag(c, first);
	}

	/** The same as setLsFlag. */
	public static void setLoggedInFlag(Context c, boolean f) {
		setLsFlag(c, f);
	}

	/** The same as setLsFlag. */
	public static void setLoginState(Context c, boolean f) {
		setLsFlag(c, f);
	}

	/**
	 * The long-login flag, which the login clears with the init flag when the operator changes: a flag of its own
	 * (nothing reads it), not the login state (setLsFlag) that the login sets just before.
	 */
	public static void setLtLoginFlag(Context c, boolean f) {
		getEditor(c).putBoolean("ltl", f).commit();
	}

	/** Whether the reader was initialised: isLoggedIn reads it as iuas, the home page (isLoggedInFlag) as iis. */
	public static void setInitialized(Context c, boolean f) {
		// Two separate commits: iuas first, then iis.
		setIuasFlag(c, f);
		setIisFlag(c, f);
	}

	/** Whether the reader was initialised (setIuasFlag; isLoggedIn reads it). */
	public static void setDeviceInitialized(Context c, boolean f) {
		setIuasFlag(c, f);
	}

	/** Whether the reader was initialised (setIuasFlag; isLoggedIn reads it). */
	public static void setInitDone(Context c, boolean f) {
		setIuasFlag(c, f);
	}

	/** Whether the reader was initialised (setIuasFlag; isLoggedIn reads it). */
	public static void setInitFlag(Context c, boolean f) {
		setIuasFlag(c, f);
	}

	/** Whether the reader's parameters were updated (setIisFlag; QPInitializationQpos sets it where InitializationTy sets setParamsUpdated). */
	public static void setDeviceReady(Context c, boolean f) {
		// Only iis changes here; isLoggedIn still depends on iuas.
		setIisFlag(c, f);
	}

	/** The same as isLoggedIn. */
	public static boolean isDeviceInitialized() {
		return isLoggedIn();
	}

	/** The same as isLoggedIn. */
	public static boolean isPosInitialized() {
		return isLoggedIn();
	}

	/** Whether the reader's parameters were updated (setIisFlag; isLoggedInFlag reads it). */
	public static void setParamsUpdated(Context c, boolean f) {
		setIisFlag(c, f);
	}

	/** The same as isLoggedInFlag. */
	public static boolean isParamsUpdated() {
		// Also false whenever terminalCode or securityCode is empty.
		return isLoggedInFlag();
	}

	/** The same as isLoggedInFlag. */
	public static boolean isKeyUpdated() {
		return isLoggedInFlag();
	}

	/** Whether this phone bound a reader (isDbFlag, "db": what ConsumeScreen checks before a sale). */
	public static boolean isDeviceBound() {
		return isDbFlag();
	}

	/** The same as setDbFlag. */
	public static void setDeviceBound(Context c, boolean f) {
		setDbFlag(c, f);
	}

	/** The same as setBindFlag. */
	public static void setDeviceSavedFlag(Context c, boolean f) {
		setBindFlag(c, f);
	}

	/** The same as isInaiFlag: the merchant is not opened yet. */
	public static boolean isUnregistered() {
		return isInaiFlag();
	}

	/** The same as setImalsValue. */
	public static void saveAdList(Context c, List<AdItem> list) throws IOException {
		setImalsValue(c, list);
	}

	/** The serialized advertisement list kept under "tck". */
	public static String getTck() {
		// Reloaded in onCreate from "tck"; no setter in this class writes that key.
		return tckValue;
	}

	/** The same as saveString. */
	public static void putPreferenceString(Context c, String key, String value) {
		saveString(c, key, value);
	}

	/** The same as saveString. */
	public static void savePreferenceString(Context c, String key, String value) {
		saveString(c, key, value);
	}

	/** The same as saveString. */
	public static void savePreference(Context c, String key, String value) {
		saveString(c, key, value);
	}

	/** The same as saveString. */
	public static void setPreferenceString(Context c, String key, String value) {
		saveString(c, key, value);
	}

	/** The same as saveString. */
	public static void saveValue(Context c, String key, String value) {
		saveString(c, key, value);
	}

	/** The same as getPreferenceString. */
	public static String readValue(Context c, String key) {
		return getPreferenceString(c, key);
	}

	/** The same as getPreferenceString. */
	public static String getValue(Context c, String key) {
		return getPreferenceString(c, key);
	}

	/** The same as removePreference. */
	public static boolean removePreferenceString(Context c, String key) {
		return removePreference(c, key);
	}

	/** The same as removePreference. */
	public static boolean removeValue(Context c, String key) {
		return removePreference(c, key);
	}

	/** The location sent with each trade (kept as loginDate). */
	public static void setLocation(Context c, String location) {
		// The location shares "ld" and the loginDate field, so setLoginDate and these location
		// setters overwrite each other.
		setLoginDate(c, location);
	}

	/** The location sent with each trade (kept as loginDate). */
	public static void saveLocation(Context c, String location) {
		setLoginDate(c, location);
	}

	/** The location sent with each trade (kept as loginDate). */
	public static void saveLocationInfo(Context c, String location) {
		setLoginDate(c, location);
	}

	/** The location sent with each trade (getLoginDate). */
	public static String getLocation() {
		return getLoginDate();
	}

	/** The location sent with each trade (getLoginDate). */
	public static String getLocateData() {
		return getLoginDate();
	}

	/** The location sent with each trade (getLoginDate). */
	public static String getGpsInfo() {
		return getLoginDate();
	}

	/** Forgets the location. */
	public static void clearLocation(Context c) {
		// Blanks "ld", which also blanks what getLoginDate returns.
		setLoginDate(c, "");
	}

	/** The same as getTfjInfo. */
	public static TransFeeRegistry getFeeInfo(Context c) {
		return getTfjInfo(c);
	}

	/** The application. */
	public static AppContext getInstance() {
		return appInstance;
	}

	/** The same as getDeviceWidth. */
	public static int getScreenWidth() {
		return deviceWidth;
	}

	/** The same as clearAll (logout). */
	public static void clearLoginInfo(Context c) {
		clearAll(c);
	}

	/** The same as setTransactionTime. */
	public static void saveTransTime(Context c, long time) {
		setTransactionTime(c, time);
	}

	/** The same as setTxShow. */
	public static void setTxShowFlag(Context c, String flag) {
		setTxShow(c, flag);
	}

	/** The merchant's short name (setXunName). */
	public static void putPreference(Context c, String name) {
		// Despite its name, this writes only the short name under "xun".
		setXunName(c, name);
	}

	/** The merchant's short name (setXunName). */
	public static void setCustomerShortName(Context c, String name) {
		setXunName(c, name);
	}

	/** The merchant's short name. */
	public static void setXunName(Context c, String v) {
		xunName = v;
		getEditor(c).putString("xun", v).commit();
	}

	/** The kinds of reader the merchant has (as the server names them): kept as setUpdateTime keeps it. */
	public static void setDeviceTypes(Context c, String v) {
		setUpdateTime(c, v);
	}

	/** The kinds of reader the merchant has (as the server names them): kept as setUpdateTime keeps it. */
	public static void saveDeviceTypes(Context c, String v) {
		setUpdateTime(c, v);
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void saveDeviceType(Context c, String v) {
		// Seven setters write this same field and "dmod" key; getDeviceType(Context) reads it
		// back.
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void saveDeviceTypeFlag(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void setLandiType(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void setLandiMode(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void setQposType(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void setQposModel(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The model of the reader in use (Landi "0"/"1", QPOS "A19"/"A14"). */
	public static void setModelCode(Context c, String v) {
		deviceModel = v;
		getEditor(c).putString("dmod", v).commit();
	}

	/** The kinds of reader the merchant has (as the server names them). */
	public static String getDeviceTypes() {
		// The value written by setDeviceTypes, which stores it through setUpdateTime, and blanked
		// by initDevices.
		return updateTime;
	}

	/** The kinds of reader the merchant has (as the server names them). */
	public static String getBoundDeviceTypes() {
		return updateTime;
	}

	/** The terminal's id (card acceptor terminal, field 41) as MRHistory names it: the terminal code sign-in gives. */
	public static String getPosCati() {
		// Blank after clearReaderState, since that clears terminalCode.
		return getTerminalCode();
	}

	/** The channel number. */
	public static void setChannelNo(Context c, String v) {
		channelNo = v;
		getEditor(c).putString("chno", v).commit();
	}

	/** The channel number. */
	public static String getChannelNo() {
		return channelNo;
	}

	/** The promotion code. */
	public static void setPromoCode(Context c, String v) {
		promoCode = v;
		getEditor(c).putString("prmc", v).commit();
	}

	/** The promotion code. */
	public static String getPromoCode() {
		return promoCode;
	}

	/** The NPA code sent with DL trades. */
	public static void setNpaCode(Context c, String v) {
		npaCode = v;
		getEditor(c).putString("npa", v).commit();
	}

	/** The NPA code sent with DL trades. */
	public static String getNpaCode() {
		return npaCode;
	}

	/** The value of tag DF42 sent with MF trades. */
	public static void setDf42Value(Context c, String v) {
		df42Value = v;
		getEditor(c).putString("df42", v).commit();
	}

	/** The value of tag DF42 sent with MF trades. */
	public static String getDf42Value() {
		return df42Value;
	}

	/** The phone's fingerprint (UIAppStart): tag DF52 and field5 of trades, pm of requests (getTfjDeviceUid). */
	public static void setField5(Context c, String v) {
		field5Value = v;
		getEditor(c).putString("f5", v).commit();
	}

	/** The phone's fingerprint (UIAppStart): tag DF52 and field5 of trades, pm of requests (getTfjDeviceUid). */
	public static String getField5() {
		return field5Value;
	}

	/** The GPS device information sent with MF trades. */
	public static void setGpsDeviceInfo(Context c, String v) {
		gpsDeviceInfo = v;
		getEditor(c).putString("gpsd", v).commit();
	}

	/** The GPS device information sent with MF trades. */
	public static String getGpsDeviceInfo() {
		return gpsDeviceInfo;
	}

	/** When the location was last taken (milliseconds as text). */
	public static void setLastLocateTime(Context c, String v) {
		lastLocateTime = v;
		getEditor(c).putString("llot", v).commit();
	}

	/** When the location was last taken (milliseconds as text). */
	public static String getLastLocateTime() {
		return lastLocateTime;
	}

	/** The transaction code the login or registration gave. */
	public static void setTransCode(Context c, String v) {
		transCode = v;
		getEditor(c).putString("trc", v).commit();
	}

	/** The transaction code the login or registration gave. */
	public static void saveTransCode(Context c, String v) {
		transCode = v;
		getEditor(c).putString("trc", v).commit();
	}

	/** The server's table of transaction error texts: the same as setTerminalEjectTime, which UIAppStart reads back. */
	public static void saveTransErrMsgs(Context c, String v) {
		transErrMsgs = v;
		// The table reaches disk only under "tej"; the "tem" key that onCreate reads is not
		// written here, so after a restart getTerminalEjectTime holds the table.
		setTerminalEjectTime(c, v);
	}

	/** The package name of this app. */
	public static void setCurPackageName(Context c, String v) {
		curPackageName = v;
		getEditor(c).putString("cpn", v).commit();
	}

	/** The push registration id. */
	public static void setRegistrationId(Context c, String v) {
		registrationId = v;
		getEditor(c).putString("rgid", v).commit();
	}

	/** The remote flag of the device choice. */
	public static void setRemoteFlag(Context c, String v) {
		remoteFlag = v;
		getEditor(c).putString("rmf", v).commit();
	}

	/** The activity status the login gave. */
	public static void setActivityStatus(Context c, String v) {
		activityStatus = v;
		getEditor(c).putString("acts", v).commit();
	}

	/** The user type the login gave. */
	public static void setUserType(Context c, String v) {
		userType = v;
		getEditor(c).putString("ust", v).commit();
	}

	/** The public key the login gave (login's "pk"): the same as setPublicKey, which UINfcPay reads. */
	public static void setPkey(Context c, String v) {
		setPublicKey(c, v);
	}

	/** The same as setVipFlag (CheckVipService's S/Y/N, which the pay screens read with getVipFlag). */
	public static void setVipType(Context c, String v) {
		setVipFlag(c, v);
	}

	/** The settlement prefix code of the next trade (T0/T1). */
	public static void setPrefixCode(Context c, String v) {
		prefixCode = v;
		getEditor(c).putString("pfc", v).commit();
	}

	/** The settlement code of the next NFC trade. */
	public static void setSettleCode(Context c, String v) {
		settleCode = v;
		getEditor(c).putString("stlc", v).commit();
	}

	/** The serial value of the next trade. */
	public static void setSerialValue(Context c, String v) {
		serialValue = v;
		getEditor(c).putString("srv", v).commit();
	}

	/** The status value of the next trade. */
	public static void setStatusValue(Context c, String v) {
		statusValue = v;
		getEditor(c).putString("stv", v).commit();
	}

	/** The extra data of the next trade. */
	public static void setTransExtra(Context c, String v) {
		transExtra = v;
		getEditor(c).putString("tre", v).commit();
	}

	/** The remark of the next trade. */
	public static void setTransRemark(Context c, String v) {
		transRemark = v;
		getEditor(c).putString("trr", v).commit();
	}

	/** The recharge failure note. */
	public static void setMrFailCount(Context c, String v) {
		// Shares its name with the int counter but, taking a String, touches only mrFailText and
		// "mrft"; the counter stays as it was.
		mrFailText = v;
		getEditor(c).putString("mrft", v).commit();
	}

	/** When the user last logged in. */
	public static void setLastLoginTime(Context c, long v) {
		lastLoginMillis = v;
		getEditor(c).putLong("llm", v).commit();
	}

	/** When the app last checked for an update. */
	public static void setUpdateCheckTime(Context c, long v) {
		updateCheckTime = v;
		getEditor(c).putLong("uct", v).commit();
	}

	/** When the ME11 statistics were last sent: the time UIAppStart counts the next report from. */
	public static void saveLastSendTime(Context c, long v) {
		// The long is boxed to Long, so the null case of setMsgSendStartTime cannot arise here.
		setMsgSendStartTime(c, v);
	}

	/** Whether the user logged in as a visitor. */
	public static void setVisitorFlag(Context c, boolean v) {
		visitorFlag = v;
		getEditor(c).putBoolean("vis", v).commit();
	}

	/** Whether the savings screen prompts for automatic buying. */
	public static void setAutoBuyPrompt(Context c, boolean v) {
		autoBuyPrompt = v;
		getEditor(c).putBoolean("abp", v).commit();
	}

	/** Whether a BBPOS reader was chosen. */
	public static void setBbposFlag(Context c, boolean v) {
		bbposFlag = v;
		getEditor(c).putBoolean("bbf", v).commit();
	}

	/** The second flag of the device choice. */
	public static void setSecondFlag(Context c, boolean v) {
		secondFlag = v;
		getEditor(c).putBoolean("scf", v).commit();
	}

	/** Whether the ME11 notes are shown (isMarkFlag, what UINavi and ChoseDevice read). */
	public static void setShowMe11Knows(Context c, boolean v) {
		setMarkFlag(c, v);
	}

	/** The registration's K state. */
	public static void setStateK(Context c, boolean v) {
		stateKFlag = v;
		getEditor(c).putBoolean("stk", v).commit();
	}

	/** Whether an update was offered. */
	public static void saveFlag(Context c, boolean v) {
		updateFlag = v;
		getEditor(c).putBoolean("upf", v).commit();
	}

	/** Whether the push registration succeeded: the first commit's "xir" flag (setXirFlag). */
	public static void saveXmppRegistResult(Context c, boolean v) {
		setXirFlag(c, v);
	}

	/** Whether the phone information was uploaded: the first commit's "piu" flag, which UINavi reads (isPinInUse). */
	public static void setPhoneInfoUploaded(Context c, boolean v) {
		setPinInUseFlag(c, v);
	}

	/** Whether the bind prompt was shown. */
	public static void markBindDialogShown(Context c, boolean v) {
		bindDialogShown = v;
		getEditor(c).putBoolean("bds", v).commit();
	}

	/** Whether the M1210 reader is in use. */
	public static void setFlagAh(boolean v, Context c) {
		// These setters take the value first and the Context second, the reverse of the other
		// setters in this class.
		flagAhValue = v;
		getEditor(c).putBoolean("fah", v).commit();
	}

	/** Whether the M1210 reader is in use. */
	public static void setM1210Active(boolean v, Context c) {
		flagAhValue = v;
		getEditor(c).putBoolean("fah", v).commit();
	}

	/** Whether the M1210 reader is in use. */
	public static void setM1210Paused(boolean v, Context c) {
		flagAhValue = v;
		getEditor(c).putBoolean("fah", v).commit();
	}

	/** Whether the ME11 reader is in use. */
	public static void setFlagAi(boolean v, Context c) {
		flagAiValue = v;
		getEditor(c).putBoolean("fai", v).commit();
	}

	/** Whether the ME11 reader is in use. */
	public static void setMe11Active(boolean v, Context c) {
		flagAiValue = v;
		getEditor(c).putBoolean("fai", v).commit();
	}

	/** Whether the ME11 reader is in use. */
	public static void setMe11Paused(boolean v, Context c) {
		flagAiValue = v;
		getEditor(c).putBoolean("fai", v).commit();
	}

	/** Whether the reader is in use. */
	public static void setTfjActive(boolean v, Context c) {
		// Three setters share "dac"; whichever runs last decides the stored value.
		deviceActive = v;
		getEditor(c).putBoolean("dac", v).commit();
	}

	/** Whether the reader is in use. */
	public static void setLandiActive(boolean v, Context c) {
		deviceActive = v;
		getEditor(c).putBoolean("dac", v).commit();
	}

	/** Whether the reader is in use. */
	public static void setDeviceActive(boolean v, Context c) {
		deviceActive = v;
		getEditor(c).putBoolean("dac", v).commit();
	}

	/** Whether the reader connects automatically. */
	public static void setAutoConnect(boolean v, Context c) {
		autoConnect = v;
		getEditor(c).putBoolean("auc", v).commit();
	}

	/** Whether a screen listens for the reader. */
	public static void setDeviceListening(boolean v, Context c) {
		deviceListening = v;
		getEditor(c).putBoolean("dls", v).commit();
	}

	/** Whether a screen listens for the reader. */
	public static void setScanListening(boolean v, Context c) {
		deviceListening = v;
		getEditor(c).putBoolean("dls", v).commit();
	}

	/** Whether a screen listens for the reader. */
	public static void setOtherListening(boolean v, Context c) {
		deviceListening = v;
		getEditor(c).putBoolean("dls", v).commit();
	}

	/** Whether the recharge screen is in front. */
	public static void setForeground(boolean v, Context c) {
		foreground = v;
		getEditor(c).putBoolean("fgd", v).commit();
	}

	/** Counts a reader check that succeeded (incrementMsSuccessCount). */
	public static void onDeviceSuccess(Context c) {
		incrementMsSuccessCount(c);
	}

	/** Counts a reader check that succeeded (incrementMsSuccessCount). */
	public static void recordCheckSuccess(Context c) {
		incrementMsSuccessCount(c);
	}

	/** Counts a reader check that failed (incrementMsFailCount). */
	public static void onDeviceFailure(Context c) {
		incrementMsFailCount(c);
	}

	/** Counts a reader check that failed (incrementMsFailCount). */
	public static void recordCheckFailure(Context c) {
		incrementMsFailCount(c);
	}

	/** The same as resetCounters. */
	public static void resetStatistics(Context c) {
		resetCounters(c);
	}

	/** Keeps the reader chosen in the preferences. */
	public static void saveDeviceState(Context c) {
		// Passes the current value, so setConnectStyle sees no change and only rewrites "cdt"
		// without calling switchDevice.
		setConnectStyle(c, connectStyle);
	}

	/** Notes that the location was taken now. */
	public static void saveLocateTime(Context c) {
		// The time is stored as decimal milliseconds text.
		setLastLocateTime(c, String.valueOf(System.currentTimeMillis()));
	}

	/** Forgets when the location was taken. */
	public static void clearLocateTime(Context c) {
		setLastLocateTime(c, "");
	}

	/** The location goes to the server with each trade (field 63.2); nothing more is sent now. */
	public static void uploadLocation(Context c) {
		// Only writes a debug log line; no request is made.
		AppLog.debug("location now " + getLoginDate());
	}

	/** The model of the reader in use, as the setters above keep it. */
	public static String getDeviceType(Context c) {
		// The Context is ignored; the value comes from the field loaded in onCreate or set by the
		// "dmod" setters.
		return deviceModel;
	}

	/** The M1210's uuid, made when it is plugged in: the bank uid (setBankUid) its PIN key and trades use, as the M188 screen makes it. */
	public static void saveUuid(Context c, String uid) {
		setBankUid(c, uid);
	}

	/** Another reader was plugged in: forgets its serial number, codes and initialisation; keepDevice false also forgets the pairing. */
	public static void clearDeviceSession(Context c, boolean keepDevice) {
		// keepDevice true keeps the saved pairing and clears only the reader's serial, codes and
		// initialisation flags.
		clearReaderState(c, keepDevice);
	}

	private static void clearReaderState(Context c, boolean keepDevice) {
		// Six independent commits; because terminalCode and securityCode become "", both login
		// checks return false from here on.
		setSerialNumber(c, "");
		setTerminalCode(c, "");
		setSecurityCode(c, "");
		setIuasFlag(c, false);
		setIisFlag(c, false);
		// The pairing cleared is the one stored for the current connectStyle with the Bluetooth
		// port.
		if (!keepDevice) {
			saveDeviceProfile(true, new DeviceProfile(connectStyle, ConnectionType.BLUETOOTH), c);
		}
	}

	/** When the app last checked for an update. */
	public static void setLastUpdateCheckTime(Context c, Long v) {
		// A null argument becomes 0 instead of throwing at putLong.
		setUpdateCheckTime(c, v == null ? 0L : v);
	}

	/** The same as getLkValue. */
	public static String getToken() {
		return getLkValue();
	}

	/** Keeps the location sent with each trade (setLoginDate). */
	public static void savePreferenceString(Context c, String location) {
		// Same name as the three-argument helper, but with two arguments it writes the location
		// under "ld", not an arbitrary key.
		setLoginDate(c, location);
	}

	/** The push registration's result ("success" or ""), what UISubMain reads back through getMcrjsValue. */
	public static void setMarkFlag(Context c, String result) {
		// The String overload writes "mcrjs"; the boolean overload above writes the markFlag under
		// "ismk".
		setMcrjsValue(c, result);
	}

	/** A reader that the server names by its type code (e.g. "A19"): keeps the code (setDeviceTypes). */
	public static void setConnectStyle(Context c, String readerType) {
		// Overload resolution picks this for a String and the enum version for a DeviceModel; it
		// stores only the type text and neither changes connectStyle nor creates an SDK object. A
		// bare null argument is ambiguous and does not compile.
		setDeviceTypes(c, readerType);
	}

	/** The same as setConnectStyle. */
	public static void saveBoundDeviceModel(Context c, DeviceModel model) {
		setConnectStyle(c, model);
	}

	/** The name of the reader bound to the account. */
	public static void saveBoundDeviceName(Context c, String v) {
		// Stored under "bdn" and reloaded in onCreate.
		boundDeviceName = v;
		getEditor(c).putString("bdn", v).commit();
	}
	// ---- end of the members the screens call ----
}
