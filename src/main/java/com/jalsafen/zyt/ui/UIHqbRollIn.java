/*
 * Lets the user move an amount into the fund. The typed amount is kept to digits with at most two
 * decimals and checked against the available total passed in the intent. It is then posted from a
 * worker thread to the tobuy endpoint. Results come back as messages to resultHandler on the main
 * thread, which clears the requesting flag and opens the success or failure screen. The same
 * handler serves an optional prompt dialog that switches automatic roll-in on through the
 * setautobuy endpoint, and both paths share the one requesting flag.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbAtRollinResult;
import com.jalsafen.utils.client.bean.HqbRollInResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UIHqbRollIn extends Activity implements View.OnClickListener {

	private WebView webView;
	private EditText amountInput;
	private TextView totalSumView;
	/**
	 * Raw total from the intent, kept unformatted so submitRollIn can parse it for the upper-limit
	 * check.
	 */
	private String totalAmount;
	/**
	 * The same total with the currency string appended, used only for display.
	 */
	private String totalAmountText = null;
	private String earningsTime;
	private String autoStatus;
	/**
	 * Last text that matched the amount pattern; the watcher restores it when an edit breaks the
	 * pattern. It starts empty, so a bad first character such as "." simply clears the field.
	 */
	private String lastValidAmount = "";
	/**
	 * Set when a worker thread starts and cleared by resultHandler on every message, so taps made
	 * while a call is in flight start no second thread.
	 */
	private boolean requesting = false;
	private Dialog checkDialog;

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 * Clearing requesting and the progress first means every outcome, success or error, unlocks
	 * the next request.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			requesting = false;
			CommonUtils.dismissProgress();
			switch (msg.what) {
			case 1056: // auto roll-in switched on
				HqbAtRollinResult atResult = (HqbAtRollinResult) msg.obj;
				if (atResult.result.equals("SUCCESS")) {
					AppContext.setAutoBuyPrompt(UIHqbRollIn.this, false);
					CommonUtils.showToast(UIHqbRollIn.this, UIHqbRollIn.this.getString(R.string.hqb_at_open_success));
				} else {
					CommonUtils.showToast(UIHqbRollIn.this, UIHqbRollIn.this.getString(R.string.hqb_at_open_fail));
				}
				break;
			case 839: // roll-in result
				HqbRollInResult rollinResult = (HqbRollInResult) msg.obj;
				// SUCCESS opens the success screen with earningsTime, ERROR opens the failure
				// screen with the server reason, and any other result opens it with no reason.
				// Each case finishes this screen, so it is removed from the back stack.
				if ("SUCCESS".equals(rollinResult.result)) {
					UIHqbRollIn.this.amountInput.setText("");
					Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInSuccess.class);
					intent.putExtra("earningsTime", earningsTime);
					UIHqbRollIn.this.startActivity(intent);
					UIHqbRollIn.this.finish();
				} else if ("ERROR".equals(rollinResult.result)) {
					AppLog.debug(UIHqbRollIn.this.getResources().getString(R.string.hqb_roll_in_fail));
					Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInFail.class);
					intent.putExtra("reason", rollinResult.reason);
					UIHqbRollIn.this.startActivity(intent);
					UIHqbRollIn.this.finish();
				} else {
					Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInFail.class);
					UIHqbRollIn.this.startActivity(intent);
					UIHqbRollIn.this.finish();
				}
				break;
			case 32: // request failed
				WSError error = (WSError) msg.obj;
				// Error code 840 goes to MessageSender.handleError. Any other code goes to
				// CommonUtils.handleError, and the raw message is toasted only when that call
				// returns false.
				if (error.getErrCode() == 840) {
					MessageSender.handleError(UIHqbRollIn.this, error);
				} else {
					if (!CommonUtils.handleError(UIHqbRollIn.this, error)) {
						CommonUtils.showToast(UIHqbRollIn.this, error.getMessage());
					}
				}
				break;
			}
		}
	};

	/**
	 * Loads the table from assets. The asset base URL lets relative paths in the page resolve to
	 * other asset files, and a read failure is logged and shows an empty page instead.
	 */
	private void loadTableHtml() {
		InputStream is;
		String prepare = null;
		try {
			is = UIHqbRollIn.this.getAssets().open("hqb_rollin_table.html");
			prepare = CommonUtils.readStream(is, "UTF-8");
		} catch (IOException e) {
			AppLog.error("", e);
			prepare = "";
		}
		webView.loadDataWithBaseURL("file:///android_asset/", prepare, "text/html", "utf-8", null);
	}

	public void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_text_deposit);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.hqb_rollin_profit)).setText(earningsTime);

		// Both fields read the same extra: one stays raw for the numeric check, the other gets the
		// currency suffix for the sum view.
		totalAmount = getIntent().getStringExtra("totalAmount");
		totalAmountText = getIntent().getStringExtra("totalAmount");
		totalAmountText = totalAmountText + getString(R.string.rmb);
		totalSumView = (TextView) findViewById(R.id.hqb_rollin_sum_01);
		totalSumView.setText(totalAmountText);

		amountInput = (EditText) findViewById(R.id.hqb_rollin_amount);
		// The watcher holds the field to the amount pattern, which is what lets submitRollIn parse
		// the text without further checks.
		amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
		findViewById(R.id.hqb_rollin_btn).setOnClickListener(this);
		this.webView = (WebView) findViewById(R.id.hqb_rollin_web);
		loadTableHtml();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollin_btn:
			submitRollIn();
			break;
		}
	}

	/**
	 * Checks run in order, and each failure toasts and returns: empty field, zero amount, amount
	 * above the total, no network. For example, with totalAmount "100.00" an input of "150" fails
	 * the third check while "100" passes. Text such as "12." parses as 12.0.
	 */
	private void submitRollIn() {
		if (TextUtils.isEmpty(amountInput.getText().toString())) {
			CommonUtils.showToast(this, getString(R.string.hqb_text_hintin_tips));
			return;
		}
		double rollMoney = Double.parseDouble(amountInput.getText().toString());
		if (0.0 == rollMoney) {
			CommonUtils.showToast(this, getString(R.string.hqb_money_text1));
			return;
		}
		double sumMoney = Double.valueOf(Double.parseDouble(totalAmount));
		if (rollMoney > sumMoney) {
			CommonUtils.showToast(this, getString(R.string.hqb_money_text2));
			return;
		}
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "16");
			return;
		}
		AppContext.needRefresh = true;
		if (!requesting) {
			requesting = true;
			CommonUtils.showProgress(this);
			// The worker reads the field again and trims it for buyAmount, so the server receives
			// the typed text rather than the parsed double.
			Thread th = new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						params.put("productCode", AppPaths.APP_CODE);
						params.put("buyAmount", amountInput.getText().toString().trim());

						// A WSError from the post or the parser is passed on as code 32. Any other
						// exception is logged and becomes WSError(35), so the handler always gets
						// a WSError on failure.
						String json = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://app.wallet-svc.example/customerapp/fund/tobuy");
						HqbRollInResult result = JsonResponseParser.parseRollIn(json);
						MessageSender.sendMessage(resultHandler, 839, result);
					} catch (WSError ws) {
						MessageSender.sendMessage(resultHandler, 32, ws);
					} catch (Exception e) {
						AppLog.error("final err,", e);
						MessageSender.sendMessage(resultHandler, 32, new WSError(35));
					}
				}
			};
			th.start();
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.hqb_roll_in);

		// Extras are read before initViews, which shows earningsTime, and before showAutoDialog,
		// which tests autoStatus.
		Intent intent = getIntent();
		autoStatus = intent.getStringExtra("autoStatus");
		earningsTime = intent.getStringExtra("earningsTime");
		initViews();
		showAutoDialog();
	}

	/**
	 * The prompt shows only when AppContext.isSoundAlert() returns true and autoStatus is exactly
	 * "OFF".
	 */
	private void showAutoDialog() {
		if (AppContext.isSoundAlert() && autoStatus.equals("OFF")) {
			checkDialog = new RollInCheckDialog(this, R.style.MyDialogs);
			checkDialog.show();
		}
	}

	/**
	 * The first option switches automatic roll-in on and closes. The second only closes. The third
	 * calls setAutoBuyPrompt(false), as a successful switch-on also does, then closes.
	 */
	class RollInCheckDialog extends Dialog implements android.view.View.OnClickListener {

		public RollInCheckDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hqb_open_tv_1:
				UIHqbRollIn.this.enableAutoBuy();
				UIHqbRollIn.this.checkDialog.dismiss();
				break;
			case R.id.hqb_open_tv_2:
				UIHqbRollIn.this.checkDialog.dismiss();
				break;
			case R.id.hqb_open_tv_3:
				AppContext.setAutoBuyPrompt(UIHqbRollIn.this, false);
				UIHqbRollIn.this.checkDialog.dismiss();
				break;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.hqb_check_dialog);
			findViewById(R.id.hqb_open_tv_1).setOnClickListener(this);
			findViewById(R.id.hqb_open_tv_2).setOnClickListener(this);
			findViewById(R.id.hqb_open_tv_3).setOnClickListener(this);
		}
	}

	/**
	 * Without network it toasts and closes the dialog. Otherwise it posts autoStatus ON to
	 * setautobuy and reports with code 1056, guarded by the same requesting flag as the roll-in.
	 */
	private void enableAutoBuy() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.no_net_conn) + "17");
			checkDialog.dismiss();
			return;
		}
		if (!requesting) {
			AppContext.needRefresh = true;
			CommonUtils.showProgress(this);
			requesting = true;
			Thread th = new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						params.put("autoStatus", "ON");

						String json = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://app.wallet-svc.example/customerapp/fund/setautobuy");
						HqbAtRollinResult result = JsonResponseParser.parseAtRollin(json);
						MessageSender.sendMessage(resultHandler, 1056, result);

					} catch (WSError ws) {
						MessageSender.sendMessage(resultHandler, 32, ws);
					} catch (Exception e) {
						AppLog.error("final err,", e);
						MessageSender.sendMessage(resultHandler, 32, new WSError(35));
					}
				}
			};

			th.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHqbRollIn.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class AmountTextWatcher implements TextWatcher {
		// Digits, optionally followed by a point and up to two decimals
		private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");
		private EditText amountEdit;

		public AmountTextWatcher(EditText editText) {
			this.amountEdit = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * Each edit is tested against the pattern: a match is remembered, and a mismatch puts back
		 * the last match with the cursor at its end. For example, "12.34" is kept, and typing "5"
		 * gives "12.345", which fails and reverts to "12.34". setText runs this method again, but
		 * the restored text matches or is empty, so it stops there.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				if (amountPattern.matcher(s.toString()).find()) {
					lastValidAmount = s.toString();
				} else if ("0.00".equals(s.toString())) {
					this.amountEdit.setText("0.0");
					this.amountEdit.setSelection(3);
				} else {
					this.amountEdit.setText(lastValidAmount);
					this.amountEdit.setSelection(lastValidAmount.length());
				}
			}
		}
	}

	/**
	 * Clears the amount each time the screen comes to the front, including right after onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		amountInput.setText("");
	}
}
