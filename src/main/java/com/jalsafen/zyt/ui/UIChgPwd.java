/*
 * Lets a logged-in merchant change their password. The confirm button runs submitChange, which
 * first calls checkInput to read the three fields, validate them and replace oldPassword and
 * newPassword with their encrypted forms. It then checks the network and posts those fields to the
 * server on a background thread. The thread reports back through handler with 791 on success or 32
 * with a WSError. handler runs on the main thread; on success it logs out and switches to the
 * merchant screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码界面
 *
 */
public class UIChgPwd extends Activity implements View.OnClickListener{
	
	// 旧密码
	private EditText oldPwdEdit;
	// 新密码
	private EditText newPwdEdit;
	// 确认新密码
	private EditText confirmPwdEdit;
	
	// 旧密码 String
	private String oldPassword;
	// 新密码 String
	private String newPassword;
	// 确认新密码 String
	private String confirmPassword;
	
	/**
	 * Set just before the request thread starts and cleared at the top of handleMessage; onClick
	 * ignores the confirm button while it is true, so a double tap sends one request.
	 */
	private boolean isRequesting = false;
	
	/**
	 * 密码强度校验，需要8-16位，数字和字母组合
	 * 
	 * @param password
	 * @return 100表示OK，0表示密码位数不合法，-100表示不符合数字和字母组合
	 */
	private int checkPasswordStrength(String password) {
		// Length must be 8 to 16 inclusive, and then at least one ASCII digit and one ASCII letter
		// must appear; other characters are allowed but count as neither. For example, "abc12345"
		// gives 100, "abcdefgh" gives -100 and "a1b2" gives 0.
		int len = password.length();
		if (len < 8 || len > 16)
			return 0;
		boolean flagLetter = false;
		boolean flagDigit = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (c >= '0' && c <= '9')
				flagDigit = true;
			if (c >= 'A' && c <= 'Z')
				flagLetter = true;
			if (c >= 'a' && c <= 'z')
				flagLetter = true;
		}
		if (!flagDigit || !flagLetter)
			return -100;
		return 100;
	}


	private void initView(){
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.chg_pwd_title);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		oldPwdEdit = (EditText) findViewById(R.id.chg_old_pwd_001);
		newPwdEdit = (EditText) findViewById(R.id.chg_new_pwd_001);
		confirmPwdEdit = (EditText) findViewById(R.id.chg_again_pwd_001);
		
		findViewById(R.id.chg_ok_001).setOnClickListener(this);
		
		MessageSender.bindHeader(this);
	}
	
	/**
	 * 校验新密码和确认新密码，返回false,true
	 * @param newPsw 新密码
	 * @param confirmPsw 确认新密码
	 */
	private boolean validatePasswords(String newPsw, String confirmPsw) {
		// Every failing check shows its own toast instead of stopping at the first, so a
		// mismatched and too-short password produces two toasts; the strength results 0 and -100
		// never occur together.
		boolean result = true;
		// 两次输入是否一样
		if (!newPsw.equals(confirmPsw)) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_not_equal_pwd_hint));
			result =  false;
		}
		
		// 验证密码强度
		int pwdlevel = checkPasswordStrength(newPsw);
		if(pwdlevel == 0) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_input_8_16));
			result =  false;
		}
		if(pwdlevel == -100){
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_input_num_letter));
			result =  false;
		}
		return result;
	}
	
	/**
	 * 提交修改
	 */
	private void submitChange() {
			
		// checkInput also stores the encrypted passwords in the fields the request thread reads,
		// so it must run before the thread starts.
		if (!checkInput()) {
			return;
		}

		if (!CommonUtils.isNetworkAvailable(UIChgPwd.this)) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.no_net_conn)+"6");
			return;
		}

		isRequesting = true;
		CommonUtils.showProgress(UIChgPwd.this);
		
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// oldPassword and newPassword were written on the main thread before start(),
					// which makes them visible here.
					params.put("customerNo", AppContext.getCompanyName());
					params.put("oldPassword", oldPassword);
					params.put("newPassword", newPassword);
					String response = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://service.pay.example/customerapp//user/resetpassword");
					// The success message is sent only if checkMsgSuccess returns without
					// throwing.
					JsonResponseParser.checkMsgSuccess(response);
					MessageSender.sendMessage(handler, 791);
				} catch (WSError e) {
					MessageSender.sendMessage(handler, 32,
							e);
				} catch (Exception e) {
					AppLog.logError("final err,", e);
					MessageSender.sendMessage(handler, 32,
							new WSError(35));
				}
			};
		}.start();
	}

	/**
	 * 输入检测
	 * 
	 * @return true全部通过; false未通过
	 */
	private boolean checkInput() {

		// 检测旧密码是否输入
		boolean result = true;
		oldPassword = oldPwdEdit.getText().toString();
		// The blank check uses the trimmed text, but the stored value keeps its spaces, so " abc "
		// is accepted and sent with the spaces.
		if (TextUtils.isEmpty(oldPassword.trim())) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_old_pwd_hint));
			return false;
		}
		
		// 检测新密码是否输入
		newPassword = newPwdEdit.getText().toString();
		if (TextUtils.isEmpty(newPassword.trim())) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_new_pwd_hint));
			return false;
		}
		
		// 检测确认密码是否输入
		confirmPassword = confirmPwdEdit.getText().toString();
		if (TextUtils.isEmpty(confirmPassword.trim())) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_again_pwd_hint));
			return false;
		}
		
		// 检测新密码, 确认密码是否一致
		result  = validatePasswords(newPassword, confirmPassword);
		if (!result) {
			return false;
		}
		
		// 检测旧密码和新密码是否相同
		if (newPassword.equals(oldPassword)) {
			CommonUtils.showToast(UIChgPwd.this, getString(R.string.chg_no_equal_pwd_hint));
			return false;
		}
		
		// 加密
		newPassword = CommonUtils.encryptPassword(newPassword);
		oldPassword = CommonUtils.encryptPassword(oldPassword);
		
		return true;
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			isRequesting = false;
			CommonUtils.dismissProgress();

			switch (msg.what) {
			// 修改成功
			case 791:
				CommonUtils.showToast(UIChgPwd.this, UIChgPwd.this.getString(R.string.chg_success));
				MessageSender.logout(UIChgPwd.this);
				MessageSender.switchScreen(UIChgPwd.this, ScreenType.MERCHANT);
				break;
			// 请求出错
			case 32:
				WSError wsError = (WSError) msg.obj;
				// Error code 792 goes to MessageSender.handleWSError; any other error is offered
				// to CommonUtils.handleError, and its message is toasted only if that returns
				// false.
				if (wsError.getErrCode() == 792) {
					MessageSender.handleWSError(UIChgPwd.this, wsError);
				}else {
					if (!CommonUtils.handleError(UIChgPwd.this, wsError))
						CommonUtils.showToast(UIChgPwd.this, wsError.getMessage());
				}
				break;
			default:
				break;
			}
		};
	};
	
	/*
	*****************************************************************
	*****************************生命周期*******************************
	*****************************************************************
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chg_pwd);
		initView();
	}
	
	/*
	*****************************************************************
	*****************************事件监听*******************************
	*****************************************************************
	*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chg_ok_001:
			if(!isRequesting) {
				submitChange();
			}
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

}
