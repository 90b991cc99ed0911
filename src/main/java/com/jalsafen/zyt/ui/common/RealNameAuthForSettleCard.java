/*
 * Collects a settlement bank card's details (bank, province, city, branch and card number) and
 * posts them to an auth endpoint. Background threads load the bank list on start, the city list
 * whenever a province is picked, and branch suggestions as the user types. Each thread posts a
 * message code to messageHandler, which builds adapters or shows errors on the UI thread. The
 * parsed data in bankData, regionData and branchLookup is shared between those threads and
 * validateInput, which reads codes by spinner position. validateInput must pass before the submit
 * thread starts, because it fills the fields that the request sends.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.zyt.device.AccountInfo;
import com.jalsafen.zyt.device.BankChoices;
import com.jalsafen.zyt.device.CityChoices;
import com.jalsafen.zyt.device.SubBankLookup;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealNameAuthForSettleCard extends Activity implements View.OnClickListener {

	private Button submitButton; // 提交
	private Spinner bankSpinner; // 支持银行
	private AutoCompleteTextView subBankInput; // 支行名称
	private EditText cardNumInput; // 卡号
	private EditText accountNameInput; // 账户名
	private Spinner provinceSpinner;
	private Spinner stateSpinner;

	/**
	 * Filled by the loadBankList thread and read by the bank spinner adapter and validateInput,
	 * where the spinner position minus one indexes it.
	 */
	private BankChoices bankData = new BankChoices();
	private CityChoices regionData = new CityChoices();
	private SubBankLookup branchLookup = new SubBankLookup();
	
	/**
	 * These code fields are written only by validateInput and read by the submit thread, so they
	 * always hold the values from the last validation that got past each step.
	 */
	private String bankCode ; //代码 银行的代码
	private String bankCardNo; //银行卡号
	private String provinceCode; //省份代码
	private String cityCode; //城市代码
	private String openBankName; //银行支行名称string
	private String unionBankCode ;//联行号
	private String clearBankCode; //清算行号
	
	/**
	 * Set on the UI thread in submitAuth and cleared in the worker's finally block, so it resets
	 * whether the request succeeds, fails or throws.
	 */
	private boolean submitting = false;

	/**
	 * Stays empty unless the launching intent carries extras; readIntentExtras then takes the
	 * "bankaccountname" value.
	 */
	private String accountName = ""; // 账户名

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the loading indicator shown by the initial load or by
			// submit hides on success, error or data alike.
			CommonUtils.dismissLoading();

			switch (msg.what) {
			case 1089: // 提交成功
				CommonUtils.dismissLoading();
				
				CommonUtils
						.showToast(
								RealNameAuthForSettleCard.this,
								RealNameAuthForSettleCard.this
										.getString(R.string.submit_result));
				
				Intent intent = RealNameAuthForSettleCard.this.getIntent();
				
				// Hands the launching intent back unchanged with result code 1639 for the caller's
				// onActivityResult.
				RealNameAuthForSettleCard.this.setResult(1639, intent);
				
				RealNameAuthForSettleCard.this.finish();
				break;
			// Both codes carry a WSError in msg.obj; CommonUtils.handleWSError gets the first
			// chance, and the raw error message is toasted only when it returns false.
			case 1090:
			case 32: // 请求出错
				WSError err = (WSError) msg.obj;
				if (!CommonUtils.handleWSError(
						RealNameAuthForSettleCard.this, err)) {
					CommonUtils.showToast(RealNameAuthForSettleCard.this,
							err.getMessage());
				}
				break;
			// Replaces the defaultOptions adapter set by reloadStateSpinner with the names just
			// parsed into regionData.
			case 1077: // 加载城市数据
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						RealNameAuthForSettleCard.this,
						android.R.layout.simple_spinner_item,
						regionData.getCityNames());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				stateSpinner.setAdapter(adapter);
				break;
			case 1095: // 加载银行数据
				ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
						RealNameAuthForSettleCard.this,
						android.R.layout.simple_spinner_item,
						bankData.getBankNames());
				adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				bankSpinner.setAdapter(adapter1);
				break;
			// A new suggestion adapter is built from each branch lookup response, so the newest
			// finished response sets the dropdown.
			case 1079: // 加载支行数据
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
						RealNameAuthForSettleCard.this,
						R.layout.auto_complete_item,
						branchLookup.getSubBankNames());
				subBankInput.setAdapter(adapter2);
				adapter2.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout_two);

		// initViews must run first, because fillAccountName writes into accountNameInput, which
		// initViews looks up.
		initViews();
		readIntentExtras();
		fillAccountName();

		loadBankList();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.real_name_auth_for_dedit_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		submitButton = (Button) findViewById(R.id.perfect_info);
		submitButton.setText(getResources().getString(
				R.string.submit_verify_info));
		submitButton.setOnClickListener(this);

		accountNameInput = (EditText) findViewById(R.id.bank_regist_account_name); // 姓名
		bankSpinner = (Spinner) findViewById(R.id.bank_select); // 银行
		provinceSpinner = (Spinner) findViewById(R.id.province_select); // 省级市
		provinceSpinner.setSelection(0, true);
		provinceSpinner
				.setOnItemSelectedListener(new ProvinceSelectListener());

		// 市级市
		stateSpinner = (Spinner) findViewById(R.id.state_select);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				RealNameAuthForSettleCard.this,
				android.R.layout.simple_spinner_item,
				CityChoices.defaultOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		subBankInput = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete); // 银行开户支行名称
		subBankInput.addTextChangedListener(new BankSubTextWatcher());
		subBankInput.setOnFocusChangeListener(new BankSubFocusListener());

		cardNumInput = (EditText) findViewById(R.id.bank_card_num); // 结算卡号

		/**
		 * 屏蔽长按（复制拷贝）事件
		 */
		cardNumInput.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}

		});
	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			accountName = bundle.getString("bankaccountname");
		}

	}

	private void fillAccountName() {
		accountNameInput.setText(accountName);
	}

	private void loadBankList() {
		// With no network the toast is shown and the activity closes at once, since no bank list
		// can be fetched.
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, this.getString(R.string.no_net_conn)
					+ "3");
			finish();
		} else {
			CommonUtils.showLoading(this);
			new Thread() {
				public void run() {
					try {
						// The response is parsed into bankData.banks on this worker thread, and
						// 1095 is sent only afterwards, so the handler's adapter reads a filled
						// list.
						String responseMap = HttpUtil
								.post(null, "YOUR_LOGIN_KEY", "https://app.pay-service.example/mes/rb/rbl");
						bankData.banks = JsonResponseParser
								.parseBankList(responseMap);

						MessageSender.sendMessage(messageHandler,
								1095);
					} catch (WSError e) {
						AppLog.error("StateInfo,failed:", e);
						MessageSender.sendMessage(messageHandler,
								32, e);
					} catch (Exception e2) {
						AppLog.error("final err,", e2);
						WSError retE = new WSError(35);

						MessageSender.sendMessage(messageHandler,
								32, retE);
					}
				}
			}.start();
		}
	}

	private void submitAuth() {
		// validateInput runs before the duplicate check and fills the code fields that the worker
		// thread reads below.
		if (validateInput()) {
			// 防止重复提交
			if (!this.submitting) {
				this.submitting = true;
				CommonUtils.showLoading(this);
				new Thread() {
					public void run() {
						try {

							HttpRequest httpRequest = new HttpRequest(
									"https://app.pay-service.example/mes/auth/deditChange", "android");
							List<HttpRequest.NameValuePair> valuesPairs = new ArrayList<HttpRequest.NameValuePair>();
							valuesPairs.add(httpRequest.new NameValuePair(
									"customerNo", AppContext.getCompanyName()));
							valuesPairs.add(httpRequest.new NameValuePair(
									"bankCardNo", bankCardNo));
							valuesPairs.add(httpRequest.new NameValuePair(
									"unionBankCode", unionBankCode));
							valuesPairs.add(httpRequest.new NameValuePair(
									"clearBankCode", clearBankCode));
							valuesPairs.add(httpRequest.new NameValuePair(
									"provinceCode", provinceCode));
							valuesPairs.add(httpRequest.new NameValuePair(
									"cityCode", cityCode));
							valuesPairs.add(httpRequest.new NameValuePair(
									"openBankName", openBankName));
							valuesPairs.add(httpRequest.new NameValuePair(
									"bankCode", bankCode));
							// The card number is masked to its last four digits, e.g.
							// "6222000011112222" logs as "****2222"; a number of four or fewer
							// characters logs as "****".
							AppLog.info(" AppContext.getCustomerNo() ----> " + AppContext.getCompanyName()+
									"bankCardNoString --> " + (bankCardNo.length() > 4
											? "****" + bankCardNo.substring(bankCardNo.length() - 4) : "****")+
									"unionbanckCode --> "+unionBankCode+
									"clearBankCode ---> " + clearBankCode+
									"  provinceCode  ---> " + provinceCode+ 
									" cityCode ---> " + cityCode + 
									"  openBankName  ---> " + openBankName+
									"  bankCode  ---> " + bankCode);
							
							httpRequest.addParams(valuesPairs);
							Map<String, String> valuesMap = new HashMap<String, String>();
							valuesMap.put("loginKey", "YOUR_LOGIN_KEY");
							httpRequest.addHeaders(valuesMap);

							HttpRequest.HttpResponse2 responses = httpRequest.execute();

							int statusCode = responses.statusCode;

							// On HTTP 200 the body goes to checkResult; if that throws WSError,
							// the catch below sends code 32 instead of 1089.
							if (200 == statusCode) {
								AppLog.info("beginRaiseLimit, return :"
										+ responses.body);
								// 检查返回的json内容
								JsonResponseParser.checkResult(
										responses.body);
								MessageSender
										.sendMessage(
												messageHandler,
												1089);
							} else if (504 == statusCode) {
								WSError retErr = new WSError(36);

								MessageSender
										.sendMessage(
												messageHandler,
												1090,
												retErr);
							} else {
								WSError retErr = new WSError(35);

								MessageSender
										.sendMessage(
												messageHandler,
												1090,
												retErr);
							}

						} catch (WSError e) {
							AppLog.error("regist, failed:", e);
							MessageSender.sendMessage(messageHandler,
									32, e);
						} catch (Exception e2) {
							AppLog.error("final err,", e2);
							WSError retE = new WSError(35);

							MessageSender.sendMessage(messageHandler,
									32, retE);
						} finally {
							// Runs on the worker thread after every outcome, so the submit button
							// works again once the response or error has been posted.
							RealNameAuthForSettleCard.this.submitting = false;
						}

					}
				}.start();
			} else {
				// A tap while a request is in flight only shows this toast; no second request
				// starts.
				CommonUtils.showToast(this, this.getString(R.string.submit_ing_msg));
			}

		}
	}

	/**
	 * Checks bank, then province and city, then branch, then card number, stopping at the first
	 * failure with one toast; each step that passes stores its value in a field for submitAuth.
	 */
	private boolean validateInput() {
		boolean validated = true;

		if (bankSpinner.getSelectedItemPosition() == 0) {
			CommonUtils.showToast(this, this.getString(R.string.regist_bank_owner_tips));
			validated = false;
		} else {
			// Spinner position 0 is treated as no choice, so position 3 reads
			// bankData.getBankCode(2).
			bankCode = bankData.getBankCode(bankSpinner.getSelectedItemPosition() - 1);
			if (provinceSpinner.getSelectedItemPosition() == 0
					|| stateSpinner.getSelectedItemPosition() == 0) {
				CommonUtils.showToast(this, this.getString(R.string.regist_bank_district_state_rules));
				validated = false;
			} else {
				cityCode = regionData.getCityCode(stateSpinner.getSelectedItemPosition()
						- 1);
				// regionCodes is indexed by the spinner position itself, with no minus one, unlike
				// the bank and city lookups.
				provinceCode = AccountInfo.regionCodes.get(provinceSpinner
						.getSelectedItemPosition());

				openBankName = subBankInput.getText().toString();
				if (TextUtils.isEmpty(openBankName)) {
					CommonUtils.showToast(this, this.getString(R.string.regist_bank_owner_sub_hint));
					validated = false;
				} else {
					// 读取银行清算行号和联行号
					unionBankCode = branchLookup.getCnapsNo(openBankName);
					clearBankCode = branchLookup.getClearingBankNo(openBankName);

					if (TextUtils.isEmpty(unionBankCode)) {
						CommonUtils.showToast(this, this.getString(R.string.regist_bank_owner_sub_hint2));
						validated = false;
					} else if (TextUtils.isEmpty(clearBankCode)) {
						CommonUtils.showToast(this, this.getString(R.string.regist_bank_owner_sub_hint3));
						validated = false;
					} else {
						bankCardNo = cardNumInput.getText().toString();
						if (TextUtils.isEmpty(bankCardNo)) {
							CommonUtils.showToast(this, this.getString(R.string.regist_bank_card_hint));
							validated = false;
						} else {
							// Runs only after the empty check, so isValidCardNumber always
							// receives non-empty text.
							if (!CommonUtils.isValidCardNumber(cardNumInput
									.getText().toString())) {
								CommonUtils.showToast(this,
										this.getString(R.string.regist_bank_card_rules));
								validated = false;
							}
						}
					}
				}
			}

		}
		return validated;
	}

	/**
	 * Resets the cities to the defaults before fetching, so a city from the previous province
	 * can't stay selected while the new list loads.
	 */
	private void reloadStateSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				RealNameAuthForSettleCard.this,
				android.R.layout.simple_spinner_item,
				CityChoices.defaultOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		loadRegionList();
	}

	private void loadRegionList() {
		final String regionCode = AccountInfo.regionCodes.get(provinceSpinner
				.getSelectedItemPosition());

		// An empty code for the selected province shows a hint instead of sending a request.
		if (!TextUtils.isEmpty(regionCode)) {
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("pc", regionCode);

						String responseMap = HttpUtil
								.post(params, "YOUR_LOGIN_KEY",
										"https://app.pay-service.example/mes/murc/ct");

						regionData.cities = JsonResponseParser
								.parseCityList(responseMap);

						MessageSender
								.sendMessage(messageHandler,
										1077);
					} catch (WSError e) {
						AppLog.error("StateInfo,failed:", e);
						MessageSender.sendMessage(messageHandler,
								32, e);
					} catch (Exception e2) {
						AppLog.error("final err,", e2);
						WSError retE = new WSError(35);

						MessageSender.sendMessage(messageHandler,
								32, retE);
					}
				}
			}.start();
		} else {
			CommonUtils.showToast(this, this.getString(R.string.regist_bank_district_state_tips));
		}
	}

	/**
	 * Only shows hints when the branch field gains focus; it doesn't block focus or typing, and it
	 * checks bank, province and city in the same order as validateInput.
	 */
	class BankSubFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (bankSpinner.getSelectedItemPosition() == 0) {
					CommonUtils.showToast(
							RealNameAuthForSettleCard.this,
							RealNameAuthForSettleCard.this
									.getString(R.string.regist_bank_owner_tips));
				} else if (provinceSpinner.getSelectedItemId() == 0) {
					CommonUtils.showToast(
							RealNameAuthForSettleCard.this,
							RealNameAuthForSettleCard.this
									.getString(R.string.regist_bank_district_tips));
				} else if (stateSpinner.getSelectedItemId() == 0) {
					CommonUtils.showToast(
							RealNameAuthForSettleCard.this,
							RealNameAuthForSettleCard.this
									.getString(R.string.regist_bank_district_state_tips));
				}
			}
		}

	}

	private class BankSubTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Lookups start from two characters; isPerformingCompletion is true while a picked
			// suggestion is being written into the field, so picking one doesn't start a new
			// lookup.
			if (s.length() >= 2) {
				if (!subBankInput.isPerformingCompletion()) {
					final String text = s.toString();
					if (bankSpinner.getSelectedItemPosition() == 0) {
						CommonUtils
								.showToast(
										RealNameAuthForSettleCard.this,
										RealNameAuthForSettleCard.this
												.getString(R.string.regist_bank_owner_tips));
					} else {
						final String bankCodeValue = bankData
								.getBankCode(bankSpinner
										.getSelectedItemPosition() - 1);
						if (stateSpinner.getSelectedItemPosition() == 0) {
							CommonUtils
									.showToast(
											RealNameAuthForSettleCard.this,
											RealNameAuthForSettleCard.this
													.getString(R.string.regist_bank_district_state_tips));
						} else {

							// stateCode is stored on the watcher so the worker thread can read it;
							// each qualifying keystroke starts its own thread.
							stateCode = regionData.getCityCode(stateSpinner
									.getSelectedItemPosition() - 1);

							new Thread() {
								public void run() {
									try {
										Map<String, String> params = new HashMap<String, String>();
										// The request sends the typed text, the selected bank's
										// code and the selected city's code.
										params.put("bn", text);
										params.put("bc", bankCodeValue);
										params.put("cc", stateCode);
										String response = HttpUtil
												.post(params, "YOUR_LOGIN_KEY",
														"https://app.pay-service.example/mes/murc/abn");

										branchLookup.subBanks = JsonResponseParser
												.parseSubBankMap(response);

										MessageSender
												.sendMessage(
														messageHandler,
														1079);
									} catch (WSError e) {
										AppLog.error("StateInfo,failed:", e);
										MessageSender.sendMessage(
												messageHandler, 32, e);
									} catch (Exception e2) {
										AppLog.error("final err,", e2);
										WSError retE = new WSError(35);

										MessageSender.sendMessage(messageHandler,
												32, retE);
									}
								}
							}.start();
						}
					}

				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		/**
		 * Written on the UI thread in onTextChanged and read by the lookup thread it starts.
		 */
		String stateCode;

	}

	class ProvinceSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Every selection, including position 0, resets the city list; if that position's
			// region code is empty, loadRegionList shows a hint instead of fetching.
			reloadStateSpinner();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.perfect_info:
			// Submitting needs a network connection; without one a network error dialog is shown
			// and validation is skipped.
			if (CommonUtils.isNetworkConnected(this)) {
				submitAuth();
			} else {
				CommonUtils.showNetErrorDialog(this);
			}
			break;
		default:
			break;
		}
	}

}
