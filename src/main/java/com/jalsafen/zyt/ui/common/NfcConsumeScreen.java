/*
 * Collects the amount for a card-tap payment, checks it against per-transaction limits and a
 * settlement quota, then passes it on to UINfcPay through fields on AppContext. Each time the
 * screen resumes, it clears the saved settlement code, remark and extra. It refreshes the location
 * when the last fix is 30 minutes old or more. It also asks the server on a background thread for
 * product settings; a usable answer reaches the main-thread handler as message 200, which sets the
 * quota hint and the T0/T1 check boxes. The two check boxes, the amount watcher and the handler
 * all write the settlement code stored in AppContext, so whichever writes last decides it.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.client.bean.TransFee;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.okhttp.responseBean.TransPrefixBean;
import com.jalsafen.zyt.ui.UINfcPay;
import com.jalsafen.zyt.widget.VipDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NfcConsumeScreen extends Activity implements View.OnClickListener {
	private Spinner feeSpinner;

	private EditText amountEdit;
	// 输入金额
	private String inputText;
	// 记录最后一次输入金额的中间变量
	private String lastValidInput = "";
	// VIP说明对话框显示的内容
	private String content = "";
	private Button vipButton;
	private VipDialog vipDialog;
	private RelativeLayout vipFlag;

	// 记录费率索引
	private int selectedFeeIndex = 0;

	/**
	 * Written by the background query and read on the main thread; true only when the server
	 * answers resultCode "00" with openProduct "true".
	 */
	private boolean openProduct;
	/**
	 * Quota hint built by the handler, restored as the amount hint whenever T0 gets checked.
	 */
	private String balanceHint = "";
	/**
	 * Server settlement type ("T0", "T1", "T0T1" or other); stays empty until a successful query,
	 * which makes the amount watcher skip its T0/T1 switching.
	 */
	private String settleType = "";
	/**
	 * Server DF42 value, stored as the settle code whenever T1 is the active choice and cleared
	 * for T0.
	 */
	private String settleCode = "";
	/**
	 * Set only by the amount watcher in "T0T1" mode when the typed amount exceeds limitBalance;
	 * while true, T0 cannot be checked.
	 */
	private boolean overLimit = false;
	private BDLocationListener locationListener;
	private LinearLayout productTypeLayout;
	private LinearLayout productTipsLayout;
	private TextView productTipsText;
	private LinearLayout t0Layout;
	private TextView t1TipsText;
	private CheckBox t0CheckBox;
	private CheckBox t1CheckBox;
	/**
	 * Remaining T0 quota from the server, 0 when the server sent none.
	 */
	private float limitBalance;
	private boolean settleDateChosen;// T0是否选择结算日期
	private boolean t1Selected;// 是否选中t1
	/**
	 * Created while the activity is constructed, so it runs on the main thread and lets the
	 * background query touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, not only 200.
			CommonUtils.dismissDialog();
			switch (msg.what) {
			case 200:
				CommonUtils.dismissLoading();
				String limitAmount = msg.obj == null ? "" : (String) msg.obj;
				// Example: "1234.5" becomes 1234.5 and is shown as "1234.50"; with the ".00"
				// pattern a value of 0 is shown as ".00" and 0.5 as ".50".
				limitBalance = TextUtils.isEmpty(limitAmount) ? 0f : Float.parseFloat(limitAmount);
				DecimalFormat decf = new DecimalFormat(".00");
				String limitFormatAmount = decf.format(limitBalance);
				balanceHint = "剩余额度" + limitFormatAmount + "元";
				amountEdit.setHint("剩余额度" + limitFormatAmount + "元");
				if (openProduct) {
					productTypeLayout.setVisibility(View.VISIBLE);
					productTipsLayout.setVisibility(View.VISIBLE);
					productTipsText.setVisibility(View.VISIBLE);

					// T0-only merchants get T0 preselected with an empty settle code, and the
					// product panels are hidden.
					if (TextUtils.equals("T0", settleType)) {
						t0CheckBox.setChecked(true);
						settleDateChosen = true;
						AppContext.setSettleCode(NfcConsumeScreen.this, "");
						// 不显示产品提示
						productTypeLayout.setVisibility(View.GONE);
						productTipsLayout.setVisibility(View.GONE);
						productTipsText.setVisibility(View.GONE);
					} else if (TextUtils.equals("T1", settleType)) {
						AppContext.setSettleCode(NfcConsumeScreen.this, settleCode);
						t1CheckBox.setChecked(true);
						t0Layout.setVisibility(View.INVISIBLE);
						t1TipsText.setText("目前仅支持T1结算，无产品费");
					} else {
						settleDateChosen = true;
						t0CheckBox.setChecked(true);
						AppContext.setSettleCode(NfcConsumeScreen.this, "");

					}
				} else {
					// 不显示产品提示
					productTypeLayout.setVisibility(View.GONE);
					productTipsLayout.setVisibility(View.GONE);
					productTipsText.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	private void initViews() {
		AppLog.debug("nfc输入交易金额界面");
		TextView mainTitleTextView = (TextView) findViewById(R.id.main_head_title);
		mainTitleTextView.setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		// 是否显示产品类型
		productTypeLayout = (LinearLayout) findViewById(R.id.product_type_ll);
		productTipsLayout = (LinearLayout) findViewById(R.id.productTips);
		productTipsText = (TextView) findViewById(R.id.product_tips_0);
		t1TipsText = (TextView) findViewById(R.id.t1_tips);
		t0Layout = (LinearLayout) findViewById(R.id.t0_ll);
		t0CheckBox = (CheckBox) findViewById(R.id.checkBox_t0);
		t1CheckBox = (CheckBox) findViewById(R.id.checkBox_t1);
		// While overLimit is set, checking T0 is undone at once with a toast. Otherwise checking
		// it unchecks T1, whose listener then clears t1Selected, and the settle code ends up empty
		// either way.
		t0CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (overLimit) {
					CommonUtils.showToast(NfcConsumeScreen.this, "已经超过当日额度,请选择下个工作日到账");
					t0CheckBox.setChecked(false);
				} else {
					if (isChecked) {
						settleDateChosen = true;
						amountEdit.setHint(balanceHint);
						t1CheckBox.setChecked(false);
					} else {
						settleDateChosen = false;
					}
					AppContext.setSettleCode(NfcConsumeScreen.this, "");
				}

			}
		});
		// Checking T1 unchecks T0, and that unchecking runs the T0 listener, which clears the
		// settle code and settleDateChosen.
		t1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					t1Selected = true;
					t0CheckBox.setChecked(false);
					amountEdit.setHint(getString(R.string.trans_consume_mouey_tip));
					// Must follow the T0 uncheck above, so that settleCode, not the empty code the
					// T0 listener wrote, is what stays stored.
					AppContext.setSettleCode(NfcConsumeScreen.this, settleCode);
				} else {
					t1Selected = false;
					AppContext.setSettleCode(NfcConsumeScreen.this, "");
				}

			}
		});
		// 单笔限额说明，点击显示VIP说明
		findViewById(R.id.vip_info).setOnClickListener(this);
		// vip商户
		vipButton = (Button) findViewById(R.id.vip_click);
		vipButton.setOnClickListener(this);
		vipFlag = (RelativeLayout) findViewById(R.id.vip_flag);
		// "S" or "Y" shows the VIP look with the button enabled, "N" disables the button but keeps
		// the info link, and any other value, including null, also hides the info link.
		if (TextUtils.equals("S", AppContext.getVipFlag())|| TextUtils.equals("Y", AppContext.getVipFlag())) {
			vipFlag.setBackground(this.getResources().getDrawable(R.drawable.bg_vip));
			findViewById(R.id.vip_image).setVisibility(View.VISIBLE);
			vipButton.setEnabled(true);
		} else if (TextUtils.equals("N", AppContext.getVipFlag())) {
			findViewById(R.id.vip_image).setVisibility(View.GONE);
			vipButton.setEnabled(false);
		} else {
			vipFlag.setBackgroundColor(this.getResources().getColor(R.color.non_vip));
			vipButton.setEnabled(false);
			findViewById(R.id.vip_info).setVisibility(View.INVISIBLE);
			findViewById(R.id.vip_image).setVisibility(View.GONE);
		}
		// Text for the VIP dialog; null when the starting intent carries no "content" extra.
		content = this.getIntent().getStringExtra("content");
		TextView remarkTextView = (TextView) findViewById(R.id.main_head_right_text);
		remarkTextView.setVisibility(View.INVISIBLE);
		// 金额输入框
		amountEdit = (EditText) findViewById(R.id.consume_input_edit);
		amountEdit.setText("");
		amountEdit.addTextChangedListener(new AmountTextWatcher(amountEdit));

		// 显示当前操作的商户
		TextView merchantTextView = (TextView) findViewById(R.id.consume_to_merchant);
		merchantTextView.setText(AppContext.getMerchantName());

		// 费率选择控件，费率只有一个时隐藏
		feeSpinner = (Spinner) findViewById(R.id.trans_fee_select);
		// Fees are keyed by spinner position; the selector is offered only when there is more than
		// one.
		HashMap<Integer, TransFee> transFeeMap = AppContext.getFeeInfo(NfcConsumeScreen.this).fees;
		if (transFeeMap != null) {
			if (transFeeMap.size() > 1) {
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AppContext.getFeeInfo(NfcConsumeScreen.this).getNames());
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				feeSpinner.setAdapter(arrayAdapter);
				feeSpinner.setOnItemSelectedListener(new FeeSelectListener());
				// The first flagged entry found decides the preselected position and
				// selectedFeeIndex; with several flagged, HashMap order picks one. The return only
				// ends initViews.
				for (Integer key : transFeeMap.keySet()) {
					TransFee mTransFee = transFeeMap.get(key);
					if (mTransFee.isSlect) {
						feeSpinner.setSelection(key);
						selectedFeeIndex = key;
						return;
					}
				}
			} else {
				// With a single fee, its mcc becomes the fee type directly and the selector and
				// its label are hidden.
				AppContext.transFeeType = (transFeeMap.get(0).mcc);
				findViewById(R.id.consum_textview2233).setVisibility(View.INVISIBLE);
				feeSpinner.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Applies a spinner choice to AppContext.transFeeType when fee switching is open; otherwise it
	 * snaps the spinner back to selectedFeeIndex, so the user cannot change the fee.
	 */
	class FeeSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			TransFee mTransFee = AppContext.getFeeInfo(NfcConsumeScreen.this).fees.get(position);
			if (AppContext.isFeeOpen) {
				AppContext.transFeeType = (mTransFee.mcc);
				AppLog.debug("isopen=true--" + AppContext.transFeeType);
			} else {
				AppLog.debug("isopen=false--" + AppContext.transFeeType);
				HashMap<Integer, TransFee> transFeeMap = AppContext.getFeeInfo(NfcConsumeScreen.this).fees;
				for (Integer key : transFeeMap.keySet()) {
					TransFee mTransFee1 = transFeeMap.get(key);
					if (mTransFee1.isSlect) {
						AppContext.transFeeType = (mTransFee.mcc);
					}
				}
				feeSpinner.setSelection(selectedFeeIndex);
			}
			AppLog.debug("AppContext.transFeeType---=" + AppContext.transFeeType);
			AppLog.debug("transFeeName:" + mTransFee.name + ", transFeeType:" + mTransFee.mcc);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// The trade-permission check comes before any amount validation.
			if (CommonUtils.isTradeAllowed(this)) {
				submitAmount();
			} else {
				CommonUtils.showTradeNotAllowed(this);
			}
			break;
		case R.id.vip_info:
		case R.id.vip_click:
			showVipDialog(this, new CommonUtils.OnActionListener() {

				@Override
				public void onAction() {
				}
			});
			break;
		case R.id.main_head_back:
			NfcConsumeScreen.this.finish();
			break;
		}
	}

	/**
	 * The dialog is built on first use and reused after that, so its text and OK action come from
	 * that first call; a dialog already showing is left alone.
	 */
	private void showVipDialog(Activity activity, final CommonUtils.OnActionListener listener) {
		if (activity != null) {
			if (vipDialog == null || !vipDialog.isShowing()) {
				VipDialog.VipDialogBuilder builder = new VipDialog.VipDialogBuilder(activity);
				builder.setOkButton(activity.getResources().getString(R.string.vip_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onAction();
					}
				});
				if (vipDialog == null) {
					vipDialog = builder.build(content);
				}
				vipDialog.show();
			}
		}
	}

	/**
	 * 提交金额信息
	 */
	private void submitAmount() {
		// Checks run in order: amount format, network, settlement choice, then the limits for the
		// chosen settlement; any failure returns without leaving the screen.
		if (validateAmount()) {
			if (!CommonUtils.isNetworkConnected(this)) {
				CommonUtils.showNetworkError(this);
			} else {
				if (openProduct) {
					// With products open, a settlement day must be chosen unless the server type
					// is plain "T0".
					if (!settleDateChosen && !t1Selected && !TextUtils.equals("T0", settleType)) {
						CommonUtils.showToast(this, "请选择到账日期");
						return;
					} else {
						// T1 only caps the amount at 50000.
						if (t1Selected) {
							if (Float.parseFloat(amountEdit.getText().toString()) > 50000) {
								CommonUtils.showToast(this, "刷卡金额不能大于5万元");
								return;
							}
						} else {
						// The T0 path needs at least 15, at most limitBalance, and at most 50000.
						// Example: a quota of 1000 with an amount of 1200 fails the quota check.
						if (Float.parseFloat(amountEdit.getText().toString()) < 15) {
							CommonUtils.showToast(this, "刷卡金额不能低于15元");
							return;
						} else if (limitBalance < Float.parseFloat(amountEdit.getText().toString())) {
							CommonUtils.showToast(this, "交易金额大于秒到额度，不能交易");
							return;
						}else if (Float.parseFloat(amountEdit.getText().toString()) > 50000) {
							CommonUtils.showToast(this, "刷卡金额不能大于5万元");
							return;
						}
						}
					}
				}else{
					// Without products, only the 50000 cap applies.
					if(Float.parseFloat(amountEdit.getText().toString()) > 50000){
						CommonUtils.showToast(this, "刷卡金额不能大于5万元");
						return;
					}
				}
				// UINfcPay reads the raw and formatted amount from AppContext; finish() drops this
				// screen from the back stack.
				AppContext.amountText = amountEdit.getText().toString();
				AppContext.formattedAmount = CommonUtils.formatAmount(AppContext.amountText);
				Intent toAuthIntent = new Intent(this, UINfcPay.class);
				startActivity(toAuthIntent);
				finish();
			}
		}
	}

	/**
	 * Rejects, with a shake, an empty field, a trailing dot such as "5.", a zero value such as
	 * "0.00", and a leading zero not followed by a dot such as "012". The empty check comes first,
	 * so parseDouble never sees empty text.
	 */
	private boolean validateAmount() {
		if (TextUtils.isEmpty(amountEdit.getText().toString())) {
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountEdit.startAnimation(shakeAnimation);
			return false;
		} else if (amountEdit.getText().toString().endsWith(".")) {
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountEdit.startAnimation(shakeAnimation);
			return false;
		} else if (0 == Double.parseDouble(amountEdit.getText().toString())) {
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountEdit.startAnimation(shakeAnimation);
			return false;
		} else if (amountEdit.getText().toString().startsWith("0") && !amountEdit.getText().toString().startsWith("0.")) {
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountEdit.startAnimation(shakeAnimation);
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_layout_vip);
		initViews();

	}

	private class AmountTextWatcher implements TextWatcher {
		private EditText editText;
		/**
		 * Accepts digits with an optional dot and at most two decimals: "12", "12.", "12.3" and
		 * "12.34" pass, "12.345" and ".5" do not.
		 */
		private Pattern p = Pattern.compile("^[0-9]+([.]|[.][0-9]{1,2})?$");

		public AmountTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null) {
				inputText = s.toString();
				// In "T0T1" mode, each edit picks the settlement from the amount. Example: with a
				// quota of 500, "499" checks T0 with an empty code, and "501" sets overLimit,
				// stores settleCode and checks T1. This runs before the regex rollback, so the
				// text being typed is judged too.
				if ("T0T1".equals(settleType)) {
					if (CommonUtils.parseAmount(inputText) <= limitBalance) {
						overLimit=false;
						AppContext.setSettleCode(NfcConsumeScreen.this, "");
						t0CheckBox.setChecked(true);
					} else if (CommonUtils.parseAmount(inputText) > limitBalance) {
						overLimit=true;
						AppContext.setSettleCode(NfcConsumeScreen.this, settleCode);
						t1CheckBox.setChecked(true);
					}
				}
				if (!TextUtils.isEmpty(s)) {
					Matcher m = p.matcher(s.toString());
					if (m.find()) {
						// Kept as the rollback target for the next rejected edit.
						lastValidInput = s.toString();
					} else {
						if ("0.00".equals(s.toString())) {
							this.editText.setText("0.0");
							this.editText.setSelection(3);
						} else {
							// The rejected edit is replaced by the last accepted text with the
							// cursor at the end; for example, typing a third decimal into "12.34"
							// restores "12.34". The setText call runs this watcher again with the
							// accepted text.
							this.editText.setText(lastValidInput);
							this.editText.setSelection(lastValidInput.length());
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startLocationIfNeeded();
		AppContext.setSettleCode(this, "");
		AppContext.setTransRemark(this, "");
		AppContext.setTransExtra(this, "");
		amountEdit.setText("");
		queryTransPrefix();
	}

	private void startLocationIfNeeded() {
		boolean shouldLocate = shouldLocate();

		if (shouldLocate) {
			startLocate();
		}
	}

	private void startLocate() {
		try {
			if (AppContext.locationClient != null) {
				if (locationListener != null) {
					AppContext.locationClient.unregisterLocationListener(locationListener);
				}
				locationListener = new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						// A zero latitude or longitude counts as no fix, so the saved time is
						// cleared and the next resume tries again.
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							StringBuilder builder = new StringBuilder();
							builder.append("T");
							// Example: 31.230416, 121.473701 is stored as "T31.23042|121.47370".
							builder.append(String.format("%.5f", location.getLatitude()));
							builder.append("|");
							builder.append(String.format("%.5f", location.getLongitude()));
							String latitudeLontitude = builder.toString();
							AppLog.debug("## latitude,lontitude: " + latitudeLontitude);
							AppContext.setLocation(NfcConsumeScreen.this, latitudeLontitude);
							AppContext.saveLocateTime(NfcConsumeScreen.this);
						} else {
							AppContext.clearLocateTime(NfcConsumeScreen.this);
							AppContext.setLocation(NfcConsumeScreen.this, "");
						}

						// Stopping after the first callback keeps it to one fix per start().
						if (AppContext.locationClient != null && AppContext.locationClient.isStarted()) {
							AppLog.debug("## locClient.stop..");
							AppContext.locationClient.stop();
						}
					}
				};
				// Each call replaces the previous call's listener on the shared client.
				AppContext.locationClient.registerLocationListener(locationListener);
				LocationClientOption mOption = new LocationClientOption();
				mOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
				mOption.setCoorType("gcj02");
				mOption.setScanSpan(1);
				mOption.setIsNeedAddress(false);
				AppContext.locationClient.setLocOption(mOption);
				AppContext.locationClient.start();
			}
		} catch (Exception e) {
			AppLog.error("## locate SDK err", e);
		}
	}

	/**
	 * Locates when no time is saved or the saved time is 30 minutes old or more, and skips when
	 * the time cannot be parsed. Example: saved at 10:00:00, a check at 10:29:59 gives 29 whole
	 * minutes and skips, while one at 10:30:00 locates.
	 */
	private boolean shouldLocate() {
		boolean shouldLocate = true;
		String lastTime = AppContext.getLastLocateTime();
		AppLog.debug("## loc lastTime:" + lastTime);
		if ("".equals(lastTime)) {
			shouldLocate = true;
			AppLog.debug("## no send time saved! locating..");
		} else {
			try {
				Date lastTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(lastTime);
				long diff = new Date().getTime() - lastTimeDate.getTime();
				long minutes = diff / (1000 * 60);
				if (minutes >= 30) {
					shouldLocate = true;
					AppLog.debug("## minutes >= 30! locating..");
				} else {
					shouldLocate = false;
					AppLog.debug("## minutes < 30! ignore..");
				}
			} catch (ParseException e) {
				AppLog.error("calcute locate time err", e);
				shouldLocate = false;
			}

		}
		return shouldLocate;
	}

	private void queryTransPrefix() {
		// Loading is shown on the main thread before the request starts; each path ends by
		// dismissing it, either directly or through the handler.
		CommonUtils.showLoading(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Map<String, String> reqParam = new HashMap<String, String>();
				reqParam.put("cusNo", AppContext.getCusNo());
				try {
					String transPrefix = HttpUtil.post(reqParam, AppContext.getSessionKey(), "https://app.payment.example/mes/sec/transPrefix");
					Gson g = new Gson();
					// The response must contain all five key names as text before it is parsed;
					// otherwise products are treated as closed.
					if (transPrefix.contains("flag") && transPrefix.contains("openProduct") && transPrefix.contains("limitAmount") && transPrefix.contains("DF42") && transPrefix.contains("settleType")) {
						TransPrefixBean transPrefixBean = g.fromJson(transPrefix, TransPrefixBean.class);
						if (transPrefixBean != null) {
							if (TextUtils.equals("00", transPrefixBean.resultCode)) {
								if (transPrefixBean.result != null) {
									if (TextUtils.equals("true", transPrefixBean.result.openProduct)) {
										// The fields are set before the message is sent, so the
										// handler reads the new openProduct, settleCode and
										// settleType.
										openProduct = true;
										settleCode = transPrefixBean.result.DF42;
										settleType = transPrefixBean.result.settleType;
										MessageSender.send(handler, 200, TextUtils.isEmpty(transPrefixBean.result.limitAmount) ? "" : transPrefixBean.result.limitAmount);
									} else {
										CommonUtils.dismissLoading();
										openProduct = false;
									}
								} else {
									CommonUtils.dismissLoading();
									openProduct = false;
								}
							} else {
								openProduct = false;
								CommonUtils.dismissLoading();

							}
						} else {
							CommonUtils.dismissLoading();
							openProduct = false;
						}
					} else {
						openProduct = false;
						CommonUtils.dismissLoading();
					}
				} catch (WSError e) {
					// A WSError is treated the same as a closed product: products off and loading
					// dismissed.
					openProduct = false;
					CommonUtils.dismissLoading();
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		CommonUtils.dismissDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the shared location client from calling back into this finished
		// activity.
		if (locationListener != null && AppContext.locationClient != null) {
			AppContext.locationClient.unregisterLocationListener(locationListener);
			locationListener = null;
		}
		super.onDestroy();
	}

}
