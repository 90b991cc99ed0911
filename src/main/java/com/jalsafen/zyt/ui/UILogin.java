/*
 * Signs a merchant or operator in through a chain of background requests whose results reach the
 * main thread as handler message codes. submitLogin validates input and starts login, which on a
 * WSError retries once through loginFallback against a backup base URL. Success (message 1) starts
 * findCustomer for merchant details; when that also succeeds (message 0), saveLoginState persists
 * everything into AppContext and checkActivity caches the activity status before message -4 opens
 * the main screen. The busy and pending flags block a second submission while a chain runs, and
 * loginBean gathers fields from both responses.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.okhttp.responseBean.CheckUserActivityBean;
import com.jalsafen.zyt.okhttp.responseBean.LoginBean;
import com.jalsafen.zyt.service.CheckVipService;
import com.jalsafen.zyt.ui.common.RegisterStepThree;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UILogin extends Activity implements View.OnClickListener {

	private EditText usernameEdit;

	private EditText passwordEdit;

	private String username;

	private String password;

	/**
	 * Set together with pending on submit and cleared together by every response path; submitLogin
	 * refuses to start while either is true.
	 */
	private boolean busy = false;

	private boolean pending = false;

	/**
	 * Set only by the login step, while resultOk is set only by findCustomer; message 0 proceeds
	 * only when both are true.
	 */
	private boolean loginSucceeded = false;

	private boolean resultOk = false;

	private TextView titleText;

	private TextView registerText;
	/**
	 * Created in onCreate and filled from worker threads by two separate responses, then read on
	 * the main thread by saveLoginState.
	 */
	private volatile LoginBean loginBean;

	/**
	 * Created on the activity's main thread, so worker threads can post results here and UI work
	 * runs on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message, including 1, closes the progress indicator, so it is gone before the
			// merchant lookup finishes.
			CommonUtils.dismissProgress();
			switch (msg.what) {
			// 非法手机设置
			case -3:
				CommonUtils.showInvalidDevice(UILogin.this);
				break;
			// Codes -1 and -2 both show errorMessage, which the sender sets before posting.
			case -2:
				CommonUtils.showToast(UILogin.this, errorMessage);
				break;
			case -1:
				CommonUtils.showToast(UILogin.this, errorMessage);
				break;
			// 登录成功
			case 0:
				if (loginSucceeded && resultOk) {
					AppContext.setUserName(UILogin.this, username);
					AppContext.setDeviceUid(UILogin.this, username); // the phone number the login field shows next time
					// 隐藏输入法
					((InputMethodManager) UILogin.this
							.getSystemService(Activity.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(UILogin.this
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

					saveLoginState();
					checkActivity();
				}
				break;
			case 1:// 获取登录信息成功，
				// Network calls cannot run on the main thread, so the merchant lookup gets its own
				// thread and reports back through this handler.
				new Thread(new Runnable() {
					@Override
					public void run() {

						findCustomer(username);
					}
				}).start();
				break;
			case -4:// 进入主页
				CommonUtils.showToast(UILogin.this,
						getString(R.string.login_success));
				startActivity(new Intent(UILogin.this, UINavi.class));
				finish();
				break;
			default:
				break;
			}
		};
	};

	private String errorMessage = " ";

	private void initViews() {
		usernameEdit = ((EditText) findViewById(R.id.login_username_et_001));
		usernameEdit.setText(AppContext.getDeviceUid());
		// Prefilled with the phone number of the last login (empty on a fresh install), with the cursor placed at its end.
		usernameEdit.setSelection(AppContext.getDeviceUid().length());

		passwordEdit = ((EditText) findViewById(R.id.login_pwd_et_001));
		// 登录按钮
		findViewById(R.id.login_btn_001).setOnClickListener(this);
		// 找回密码
		findViewById(R.id.find_pwd_001).setOnClickListener(this);
		// 标题栏
		titleText = (TextView) findViewById(R.id.main_head_title);
		titleText.setText(getResources().getString(R.string.login_text));
		// 注册
		registerText = (TextView) findViewById(R.id.main_head_right_text);
		registerText.setVisibility(View.VISIBLE);
		registerText.setText(getResources().getString(R.string.regist_btn));
		registerText.setOnClickListener(this);
	}

	/**
	 * Runs as the second step after a successful login. Response code 00 copies the merchant
	 * fields into loginBean and posts 0; 01 and 02 post -1; anything else posts -2. Any exception,
	 * including a null bean from an empty body, posts -2 with the parse-error text.
	 */
	private void findCustomer(String username) {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("username", username);

		try {
			String res = HttpUtil.post(paraMap, AppContext.getLkValue(),
					"https://app.service.example/customerapp/user/findCustomerByUsernameNew");

			LoginBean bean = new Gson().fromJson(res, LoginBean.class);

			// Cleared before the result is examined, so a new submission is allowed as soon as
			// this step answers.
			pending = false;
			busy = false;
			if ("00".equals(bean.resultCode)) {
				resultOk = true;
				loginBean.bf = bean.bf;
				loginBean.ptl = bean.ptl;
				loginBean.mc = bean.mc;
				loginBean.fullName = bean.fullName;
				loginBean.shno = bean.shno;
				handler.sendEmptyMessage(0);
			} else {
				resultOk = false;
				errorMessage = " 错误原因  :  " + bean.msg;
				if ("01".equals(bean.resultCode)) {
					handler.sendEmptyMessage(-1);
				} else if ("02".equals(bean.resultCode)) {
					handler.sendEmptyMessage(-1);
				} else if ("99".equals(bean.resultCode)) {
					handler.sendEmptyMessage(-2);

				} else {
					handler.sendEmptyMessage(-2);

				}
			}
			System.out.println(res);
		} catch (Exception e) {
			pending = false;
			busy = false;
			resultOk = false;
			errorMessage = " 错误原因  :  解析错误 ！";
			handler.sendEmptyMessage(-2);

		}
	}

	/**
	 * 商户/操作员登录接口
	 * 
	 * @param username
	 *            商户/操作员账户
	 * @param password
	 *            商户/操作员密码
	 * @param phoneMac
	 *            手机MAC
	 */
	private void login(final String username, final String password,
			final String phoneMac) {
		// Posts from a thread of its own even though submitLogin already calls this off the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> paraMap = new HashMap<String, String>();
				paraMap.put("username", username);
				paraMap.put("password", password);
				paraMap.put("phoneMAC", phoneMac);
				paraMap.put("appName", "zyt");

				try {
					// The URL is built from AppLog.baseUrl, which loginFallback can switch to the
					// backup address.
					String res = HttpUtil.post(paraMap,
							AppContext.getLkValue(), AppLog.baseUrl
									+ "login.json");
					busy = false;
					pending = false;
					LoginBean bean = new Gson().fromJson(res, LoginBean.class);
					// 登录成功
					if ("00".equals(bean.resultCode)) {
						// Only keys and operator fields are copied here; merchant fields such as
						// fullName and shno arrive later from findCustomer.
						loginBean.oc = bean.oc;
						loginBean.ot = bean.ot;
						loginBean.resultCode = bean.resultCode;
						loginBean.ilk = bean.ilk;
						loginBean.llk = bean.llk;
						loginBean.cn = bean.cn;
						loginBean.mk = bean.mk;
						loginBean.pk = bean.pk;
						loginSucceeded = true;
						// The login key is stored from llk straight away; saveLoginState later
						// overwrites it with ilk.
						AppContext.setLoginKey(getApplicationContext(), bean.llk);
						handler.sendEmptyMessage(1);
					} else {
						busy = false;
						pending = false;
						loginSucceeded = false;
						errorMessage = " 错误原因  :  " + bean.resultMsg;
						if ("01".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-1);
						} else if ("02".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-1);
						} else if ("99".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-2);
						} else {
							handler.sendEmptyMessage(-2);
						}
					}
				} catch (WSError e) {
					// Only WSError triggers the single retry; busy and pending stay set until the
					// retry reports.
					loginFallback(username, password, phoneMac);
				} catch (Exception e) {
					busy = false;
					pending = false;
					loginSucceeded = false;
					errorMessage = " 错误原因  :  解析错误 ！";
					handler.sendEmptyMessage(-2);
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread once both requests have succeeded and writes the merged loginBean
	 * into AppContext.
	 */
	private void saveLoginState() {

		// 启动 CheckVipService 服务
		startService(new Intent(this, CheckVipService.class));

		AppLog.debug("------------------" + loginBean.toString());
		if (AppContext.flagT) {
			AppContext.flagT = false;
		}
		AppContext.setCustomerNo(this, loginBean.cn);
		AppContext.setLtLoginKey(this, loginBean.llk);
		AppContext.setLoginKey(this, loginBean.ilk);
		AppContext.setMacKey(this, loginBean.mk);
		AppContext.setPkey(this, loginBean.pk);
		AppContext.setShopNo(this, loginBean.shno);

		// 判断是否是访客登录
		if (!TextUtils.isEmpty(loginBean.ot)
				&& loginBean.ot.equalsIgnoreCase("VISITOR")) {
			AppContext.setVisitorFlag(this, true);
			// 登录成功,保存UserType
			AppContext.setUserType(this, "VISITOR");
		} else {
			AppContext.setVisitorFlag(this, false);
		}

		AppContext.setLoginState(this, true);

		// A different operator code clears the inai and long-term-login flags and re-initialises
		// devices; a null oc in the response also counts as different.
		if (!AppContext.getOcValue().equals(loginBean.oc)) {
			AppContext.setInaiFlag(this, false);
			AppContext.setLtLoginFlag(this, false);
			AppContext.setOperatorCode(this, loginBean.oc);
			// 重新初始化
			AppContext.initDevices(this);
		}

		// An empty mc keeps the previously stored value; bf is handled the same way, with only Y
		// giving true.
		if (!TextUtils.isEmpty(loginBean.mc)) {
			AppContext.setMcc(this, loginBean.mc);
		}
		AppContext.setMerchantName(this, loginBean.fullName); // the name the pay and signature screens show

		if (!TextUtils.isEmpty(loginBean.bf)) {
			AppContext.setBindFlag(this, "Y".equals(loginBean.bf));
			AppContext.setDbFlag(this, "Y".equals(loginBean.bf));
		}
		// 删除二维码
		CommonUtils.deleteFile(AppPaths.QR_DIR + "qr.png");

		AppLog.debug("responseLoginBean.deviceTypes:" + loginBean.ptl);
		// 缓存当前登录用户支持的交易类型
		AppContext.setDeviceTypes(this, loginBean.ptl);

		// 密钥不输出到日志
		StringBuffer sb = new StringBuffer();
		// Keys are masked with *** so the printed summary carries no secrets.
		sb.append("setCustomerNo  :  " + loginBean.cn).append(
				"  setLtLoginKey : ***");
		sb.append("setLoginKey  :  ***").append(
				"  setMacKey : ***");
		sb.append("setpkey  :  ***")
				.append("setUserDevizeType  :  " + loginBean.ptl)
				.append("setMcc  :  " + loginBean.mc)
				.append("setOperatorCode  :  " + loginBean.oc)
				.append("setStoreCode  :  STORE_CODE_PLACEHOLDER");
		System.out.println(sb.toString());
		AppContext.flagAk = true;
		AppContext.setInitFlag(this, false);
		AppContext.flagAr = true;
		// 获取交易码
		requestTransCode();
		CommonUtils.deleteFile(AppPaths.QR_DIR + "qr.png");
	}

	/**
	 * 容灾使用
	 * 
	 * @param username
	 * @param password
	 * @param phoneMac
	 */
	private void loginFallback(final String username, final String password,
			final String phoneMac) {
		// AppLog.baseUrl is static, so after one fallback every later request built from it in
		// this process uses the backup address.
		AppLog.baseUrl = "https://v2.backup.example/mobilelr/";
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> paraMap = new HashMap<String, String>();
				paraMap.put("username", username);
				paraMap.put("password", password);
				paraMap.put("phoneMAC", phoneMac);
				paraMap.put("appName", "zyt");

				try {
					String res = HttpUtil.post(paraMap,
							AppContext.getLkValue(), AppLog.baseUrl
									+ "login.json");
					busy = false;
					pending = false;
					LoginBean bean = new Gson().fromJson(res, LoginBean.class);
					// 登录成功
					if ("00".equals(bean.resultCode)) {
						loginBean.oc = bean.oc;
						loginBean.ot = bean.ot;
						loginBean.resultCode = bean.resultCode;
						loginBean.ilk = bean.ilk;
						loginBean.llk = bean.llk;
						loginBean.cn = bean.cn;
						loginBean.mk = bean.mk;
						loginBean.pk = bean.pk;
						loginSucceeded = true;
						AppContext.setLoginKey(getApplicationContext(), bean.llk);
						handler.sendEmptyMessage(1);
					} else {
						busy = false;
						pending = false;
						loginSucceeded = false;
						errorMessage = " 错误原因  :  " + bean.resultMsg;
						if ("01".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-1);
						} else if ("02".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-1);
						} else if ("99".equals(bean.resultCode)) {
							handler.sendEmptyMessage(-2);
						} else {
							handler.sendEmptyMessage(-2);
						}
					}
				} catch (Exception e) {
					busy = false;
					pending = false;
					errorMessage = " 错误原因  :  解析错误 ";
					handler.sendEmptyMessage(-2);
				}
			}
		}).start();
	}

	/**
	 * Validation runs first because it also fills username and password. Next comes the network
	 * check, then the busy guard. Both result flags are reset so a stale success from an earlier
	 * attempt cannot satisfy message 0.
	 */
	private void submitLogin() {
		if (!validateInput()) {
			return;
		}
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "20");
			return;
		}
		if (pending || busy) {
			return;
		}
		pending = true;
		busy = true;
		loginSucceeded = false;
		resultOk = false;
		CommonUtils.showProgress(this);
		// 获取登录信息
		new Thread() {
			@Override
			public void run() {
				login(username, password, AppContext.getTfjDeviceUid());
			}
		}.start();
	}

	/**
	 * Checks the username, then the password, stopping with a toast at the first failure. Trimming
	 * is only used for the emptiness test, so the untrimmed text is validated and sent; for
	 * example "  " is rejected but " abc" is sent with its space.
	 */
	private boolean validateInput() {
		boolean vali = false;
		username = usernameEdit.getText().toString();
		if (TextUtils.isEmpty(username.trim())) {
			CommonUtils.showToast(UILogin.this, getString(R.string.login_usname_hint));
			return vali;
		} else {
			if (!CommonUtils.isValidUsername(username)) {
				CommonUtils.showToast(this,
						getString(R.string.login_usname_invalid_hint));
				return vali;
			}
		}

		vali = true;

		password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password.trim())) {
			CommonUtils.showToast(UILogin.this, getString(R.string.login_pwd_hint));
			vali = false;
			return vali;
		}

		return vali;
	}

	/**
	 * Starts only after saveLoginState has stored the values read below. When isActCustomer is Y,
	 * an unrecognised attendStatus leaves the stored status unchanged; otherwise the status
	 * becomes QUIT.
	 */
	private void checkActivity() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 验证是否参加活动，并获取状态，缓存当前登录用户的参加活动状态
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("oc",
						AppContext.getOcValue());
				headers.put("lk",
						AppContext.getLkValue());
				headers.put("pm",
						AppContext.getTfjDeviceUid());
				headers.put("customerNo", AppContext.getCompanyName());
				try {
					String res = HttpUtil.post(headers, AppContext.getLkValue(), "https://app.service.example/mes/activity/checkoutActivity");
					CheckUserActivityBean bean = new Gson().fromJson(res, CheckUserActivityBean.class);
					if ("Y".equals(bean.isActCustomer)) {
						if ("INIT".equals(bean.attendStatus)) {
							AppContext.setActivityStatus(UILogin.this,
									"INIT");
						} else if ("SUCC".equals(bean.attendStatus)) {
							AppContext.setActivityStatus(UILogin.this,
									"SUCC");
						} else if ("QUIT".equals(bean.attendStatus)) {
							AppContext.setActivityStatus(UILogin.this,
									"QUIT");
						}
					} else {
						AppContext.setActivityStatus(UILogin.this,
								"QUIT");
					}
					// Every outcome, success or failure, ends with -4, so login always reaches the
					// main screen once this check starts.
					MessageSender.sendMessage(handler, -4, "");
				} catch (WSError e) {//访问服务器失败也要跳到下个页面
					AppContext.setActivityStatus(UILogin.this,"QUIT");
					MessageSender.sendMessage(handler, -4, "");
				} catch (Exception e) {//解析错误也要跳到下个页面 
					AppContext.setActivityStatus(UILogin.this,"QUIT");
					MessageSender.sendMessage(handler, -4, "");
				}

			}
		}).start();
	}

	/**
	 * Fire-and-forget: the raw response is stored as the trans code, its error messages are parsed
	 * into AppContext.paramMap and the request time is recorded. Failures are only logged and do
	 * not affect login.
	 */
	private void requestTransCode() {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> header = new HashMap<String, String>();
					header.put("oc",
							AppContext.getOcValue());
					header.put("lk",
							AppContext.getLastLinkKey());
					header.put("pm",
							AppContext.getTfjDeviceUid());

					String res = HttpUtil.post(header, "",
							"https://app.service.example/mes/emc/c");
					// 保存交易码的请求结果
					AppLog.debug("creatTransCode---" + res);
					AppContext.setTransCode(UILogin.this, res);
					AppContext.paramMap = JsonResponseParser.parseTransErrMsgs(res);
					// 记录提交code的时间
					AppContext.setLastLoginTime(UILogin.this,
							System.currentTimeMillis());
				} catch (Exception e) {
					AppLog.debug("get trans errmsg err ---" + e);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_001:
			submitLogin();
			break;
		// 找回密码
		case R.id.find_pwd_001:
			startActivity(new Intent(UILogin.this, UIFindPwd.class));
			break;
		// 注册
		case R.id.main_head_right_text:
			startActivity(new Intent(UILogin.this, RegisterStepThree.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Created before anything else because the worker threads write straight into it.
		loginBean = new LoginBean();
		ActivityStack.getInstance().register(this);
		// finish() does not stop onCreate, so initViews still runs before the activity closes.
		if (AppContext.isLsFlag()) {
			startActivity(new Intent(UILogin.this, UINavi.class));
			UILogin.this.finish();
		}
		initViews();
	}
}
