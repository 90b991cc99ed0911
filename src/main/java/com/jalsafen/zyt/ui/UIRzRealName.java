/*
 * Shows the customer's real-name status: the identity-document review result and the
 * settlement-card verification result. onCreate binds the views and calls loadRealNameInfo, which
 * fetches the data on a worker thread and posts the parsed result to messageHandler, so
 * showRealNameInfo runs on the main thread. showRealNameInfo stores checkStatus, debitStatus and
 * bankAccountName, and onClick reads them later to choose between the document upload screen, the
 * settlement-card screen and startDeditAuth. The result of startDeditAuth goes through the same
 * handler to showVerifyResult. onActivityResult updates the status texts when a child screen
 * returns one of the expected result codes.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.RealNameInfo;
import com.jalsafen.utils.client.bean.ResponseVerifyBean;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.common.RealNameAuthForSettleCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzRealName extends Activity implements View.OnClickListener {
	/**
	 * Set on the main thread before the worker starts and cleared in the worker's finally block;
	 * while it is true, another call shows a toast and sends no second request.
	 */
	private boolean isChecking = false;
	private boolean isChangingCard;

	private TextView nameView;
	private TextView idCardView;
	private TextView idVerifyView;
	private TextView statusView;
	private ImageView bankLogoView;
	private TextView bankNameView;
	private TextView bankPinView;
	private TextView verifyStatusView;
	private TextView changeCardView;
	/**
	 * Stored only when the review status is FAIL, so the retry link in onClick works only after a
	 * failed review.
	 */
	private String checkStatus = ""; //身份证认证状态
	/**
	 * Holds the raw debit status code, or MAXCOUNT, or the code forced by a failed verification in
	 * showVerifyResult; onClick dispatches the change-card tap on it.
	 */
	private String debitStatus = "";//结算卡认证状态
	private String productCode = "A20160105001";
	private String bankAccountName;

	/**
	 * Request codes are passed to startActivityForResult and matched in onActivityResult;
	 * auditResultCode is the result code that the upload screen must return for this screen to
	 * show the under-review state.
	 */
	private int uploadDocRequestCode = 290;
	private final int auditResultCode = 291;
	private final int settleCardRequestCode = 292;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name);

		initViews();
		loadRealNameInfo();
	}

	/**
	 * The header back button and the two clickable texts all route to onClick, which switches on
	 * the view id.
	 */
	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(getResources()
				.getString(R.string.rz_real_name_title));

		nameView = (TextView) findViewById(R.id.tv_name);
		idCardView = (TextView) findViewById(R.id.tv_sfz_no);
		statusView = (TextView) findViewById(R.id.tv_sh_status);
		idVerifyView = (TextView) findViewById(R.id.tv_sfz_yz);
		bankLogoView = (ImageView) findViewById(R.id.iv_bank_logo);
		bankNameView = (TextView) findViewById(R.id.tv_bank_name);
		bankPinView = (TextView) findViewById(R.id.tv_bank_pin);
		verifyStatusView = (TextView) findViewById(R.id.tv_yz_status);
		changeCardView = (TextView) findViewById(R.id.tv_change_card);

		idVerifyView.setOnClickListener(this);
		changeCardView.setOnClickListener(this);
	}

	private void loadRealNameInfo() {
		if (!isChecking) {
			isChecking = true;
			CommonUtils.showProgressDialog(this);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// A new request is built on each call, with the company name from
						// AppContext as customerNo and a loginKey header.
						HttpRequest httpreq = new HttpRequest(
								"https://app.wallet.example/mes/auth/findAuthInfo",
								"android");
						List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();
						HttpRequest.NameValuePair nvpCustomerNo = httpreq.new NameValuePair(
								"customerNo", AppContext.getCompanyName());
						params.add(nvpCustomerNo);

						httpreq.setParams(params);

						Map<String, String> headers = new HashMap<String, String>();
						headers.put("loginKey", "YOUR_LOGIN_KEY");
						httpreq.setHeaders(headers);
						HttpRequest.HttpResponse2 response = httpreq.execute();

						// Only status 200 is parsed and posted as 1367; 504 maps to WSError(36)
						// and any other status to WSError(35), both posted under 1368, where the
						// handler only dismisses the progress dialog.
						if (200 == response.statusCode) {
							AppLog.debug("real name rz, return :" + response.body);
							RealNameInfo data = JsonResponseParser
									.parseRealNameInfo(response.body);
							MessageSender.send(messageHandler, 1367, data);
						} else if (504 == response.statusCode) {
							MessageSender.send(messageHandler, 1368,
									new WSError(36));
						} else {
							MessageSender.send(messageHandler, 1368,
									new WSError(35));
						}
					} catch (WSError error) {
						AppLog.error("real name, failed:", error);
						MessageSender.send(messageHandler, 32, error);
					} catch (Exception exception) {
						AppLog.error("final err,", exception);
						MessageSender.send(messageHandler, 32,
								new WSError(35));
					} finally {
						// Runs on every path, including exceptions, so the guard cannot stay stuck
						// on.
						isChecking = false;
					}
				}
			};
			thread.start();
		} else {
			CommonUtils.showToast(UIRzRealName.this, getString(R.string.auth_info_ing_check_msg));
		}
	}

	//对结算卡进行认证
	private void startDeditAuth() {
		// Uses the same guard-and-worker pattern as loadRealNameInfo, with isChangingCard as the
		// flag. A 200 response is parsed into a ResponseVerifyBean and posted as 1369 for
		// showVerifyResult.
		if (!isChangingCard) {
			isChangingCard = true;
			CommonUtils.showProgressDialog(this);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						HttpRequest httpreq = new HttpRequest(
								"https://app.wallet.example/mes/auth/deditAuth",
								"android");
						List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();
						HttpRequest.NameValuePair nvpCustomerNo = httpreq.new NameValuePair(
								"customerNo", AppContext.getCompanyName());
						params.add(nvpCustomerNo);

						httpreq.setParams(params);

						Map<String, String> headers = new HashMap<String, String>();
						headers.put("loginKey", "YOUR_LOGIN_KEY");
						httpreq.setHeaders(headers);
						HttpRequest.HttpResponse2 response = httpreq.execute();
						if (200 == response.statusCode) {
							AppLog.debug("beginRaiseLimit, return :" + response.body);
							ResponseVerifyBean data = JsonResponseParser
									.parseVerifyAuth(response.body);

							MessageSender.send(messageHandler, 1369, data);
						} else if (504 == response.statusCode) {
							isChangingCard = false;
							MessageSender.send(messageHandler, 1376,
									new WSError(36));
						} else {
							isChangingCard = false;
							MessageSender.send(messageHandler, 1376,
									new WSError(35));
						}
					} catch (Exception exception) {
						AppLog.error("final err,", exception);
						MessageSender.send(messageHandler, 32,
								new WSError(35));
					} finally {
						isChangingCard = false;
					}
				}
			};
			thread.start();
		} else {
			CommonUtils.showToast(UIRzRealName.this, getString(R.string.auth_info_ing_check_msg));
		}
	}

	/**
	 * Each view is updated only when its field is non-empty, so a blank field keeps whatever text
	 * the view already shows.
	 */
	protected void showRealNameInfo(RealNameInfo info) {
		if (null != nameView && !TextUtils.isEmpty(info.bankAccountName)) {
			nameView.setText(info.bankAccountName);
		}

		if (null != idCardView && !TextUtils.isEmpty(info.IDCard)) {
			idCardView.setText(CommonUtils.maskNumber(info.IDCard));
		}

		if (null != statusView && null != idVerifyView) {
			// A status other than SUCC, FAIL or AUTHING leaves both views unchanged.
			if (!TextUtils.isEmpty(info.checkStatus)) {
				if (TextUtils.equals(info.checkStatus, "SUCC")) {
					statusView.setText("审核成功");
					statusView.setTextColor(getResources().getColor(R.color.cls));
					idVerifyView.setVisibility(View.GONE);
				} else if (TextUtils.equals(info.checkStatus, "FAIL")) {
					statusView.setText("审核失败");
					statusView.setTextColor(getResources().getColor(
							R.color.fresh_red));

					idVerifyView.setVisibility(View.VISIBLE);
					idVerifyView.setText("点此重新审核");
					checkStatus = info.checkStatus;
				} else if (TextUtils.equals(info.checkStatus, "AUTHING")) {
					statusView.setTextColor(getResources().getColor(R.color.cls));
					statusView.setText("审核中");
					idVerifyView.setVisibility(View.GONE);
				}
			}
		}

		if (null != bankLogoView && null != bankNameView
				&& !TextUtils.isEmpty(info.bankCode)) {
			String bankCode = info.bankCode;
			CommonUtils.showBankInfo(bankLogoView, bankNameView, bankCode);
		}

		if (null != bankPinView && !TextUtils.isEmpty(info.debitCardNo)) {
			bankPinView.setText(CommonUtils.maskNumber(info.debitCardNo));
		}

		// dedit_status holds the status codes and dedit_status_value holds their labels at the
		// same index. For example, a code equal to dedit_status[2] shows dedit_status_value[2] in
		// red.
		if (null != verifyStatusView && !TextUtils.isEmpty(info.debitStatus)) {
			String[] preTable = getResources().getStringArray(R.array.dedit_status);
			String[] table = getResources().getStringArray(R.array.dedit_status_value);
			// MAXCOUNT is not in the code table, so it is given the label at index 3;
			// bankAccountName is not stored in this branch.
			if(TextUtils.equals(info.debitStatus,"MAXCOUNT")){
				verifyStatusView.setText(table[3]);
				verifyStatusView.setTextColor(getResources().getColor(R.color.fresh_red));
				debitStatus=info.debitStatus;
			}else {
				for (int i = 0; i < preTable.length; i++) {
					if (TextUtils.equals(info.debitStatus, preTable[i])) {
						verifyStatusView.setText(table[i]);
						// This compares the index as text, which is true only when i is 4; that
						// code gets the cls color and every other matched code is red.
						if (TextUtils.equals(i + "", "4"))
							verifyStatusView.setTextColor(getResources().getColor(
									R.color.cls));
						else
							verifyStatusView.setTextColor(getResources().getColor(
									R.color.fresh_red));
						debitStatus = info.debitStatus;
						bankAccountName=info.bankAccountName;
					}
				}
			}
		}

		// Every branch sets VISIBLE. Only the text differs, and code index 4 gets the card-change
		// success text.
		if (null != changeCardView && !TextUtils.isEmpty(info.debitStatus)) {
			String[] preTable = getResources().getStringArray(
					R.array.dedit_status);
			if (TextUtils.equals(info.debitStatus, preTable[2])) {
				changeCardView.setVisibility(View.VISIBLE);
				changeCardView.setText(getResources().getString(
						R.string.rz_change_card));
			}else if(TextUtils.equals(info.debitStatus,preTable[4])){//换卡成功
				changeCardView.setVisibility(View.VISIBLE);
				changeCardView.setText(getResources().getString(R.string.rz_change_card_succ));
			} else {
				changeCardView.setVisibility(View.VISIBLE);
				changeCardView.setText(getResources().getString(
						R.string.rz_change_card));
			}
		}
	}

	/**
	 * The server message is toasted in every case. Result code "00" hides the change-card link.
	 * Any other result sets debitStatus to code index 3, so the next tap on the link opens
	 * RealNameAuthForSettleCard instead of calling startDeditAuth again.
	 */
	protected void showVerifyResult(ResponseVerifyBean data) {
		String resultCode = data.resultCode;
		CommonUtils.showToast(UIRzRealName.this, data.resultMsg);
		if (TextUtils.equals(resultCode, "00")) {
			if (null != verifyStatusView) {
				verifyStatusView.setText("验证成功");
				verifyStatusView.setTextColor(getResources().getColor(
						R.color.cls));
			}
			if (null != changeCardView) {
				changeCardView.setText("");
				changeCardView.setVisibility(View.GONE);
			}
		} else {
			if (null != verifyStatusView) {
				verifyStatusView.setText("验证失败");
				verifyStatusView.setTextColor(getResources().getColor(
						R.color.fresh_red));
			}

			if (null != changeCardView) {
				changeCardView.setVisibility(View.VISIBLE);
				changeCardView.setText("点此更换结算卡");
			}
			String[] preTable = getResources().getStringArray(R.array.dedit_status);

			debitStatus = preTable[3];
		}
	}

	/**
	 * Only two request/result pairs are acted on: the upload screen returning 291 shows the
	 * under-review state, and the settlement-card screen returning 1639 shows the card as verified
	 * and hides the change link. Every other return is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == uploadDocRequestCode
				&& resultCode == auditResultCode) {
			if (null != statusView && null != idVerifyView) {
				statusView.setTextColor(getResources().getColor(R.color.cls));
				statusView.setText("审核中");
				idVerifyView.setVisibility(View.GONE);
			}
		} else if (requestCode == settleCardRequestCode && resultCode == 1639) {//实名认证成功返回
			if (changeCardView != null) {
				changeCardView.setVisibility(View.GONE);
			}
			if (verifyStatusView != null) {
				verifyStatusView.setText("验证成功");
				verifyStatusView.setTextColor(getResources().getColor(
						R.color.cls));
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		// The link does nothing unless the last loaded review status was FAIL.
		case R.id.tv_sfz_yz:
			if (!TextUtils.isEmpty(checkStatus)) {
				if (TextUtils.equals(checkStatus, "FAIL")) {//重新审核 
					Intent intent = new Intent(UIRzRealName.this,
							UIUploadDoc.class);
					startActivityForResult(intent, uploadDocRequestCode);
				}
			}

			break;
		case R.id.tv_change_card:
			// Dispatch on debitStatus. MAXCOUNT only shows a toast. Code index 0 opens
			// RealNameAuthForSettleCard only when bankAccountName is known, while indexes 1, 3 and
			// 4 always open it. Index 2 re-runs card verification, and any other code does
			// nothing.
			if (!TextUtils.isEmpty(debitStatus)) {
				String[] preTable = getResources().getStringArray(R.array.dedit_status);
				 if(TextUtils.equals(debitStatus,"MAXCOUNT")){
					 CommonUtils.showToast(UIRzRealName.this,"您已经验证过两次，请明天再试");
				 }else if ((!TextUtils.isEmpty(bankAccountName) &&TextUtils.equals(debitStatus,preTable[0]))||
						 TextUtils.equals(debitStatus, preTable[1]) || TextUtils.equals(debitStatus, preTable[3])||
						 TextUtils.equals(debitStatus, preTable[4])) {
					Intent intent = new Intent(UIRzRealName.this ,RealNameAuthForSettleCard.class);
					intent.putExtra("bankaccountname",bankAccountName);
					startActivityForResult(intent, settleCardRequestCode);
				} else if (TextUtils.equals(debitStatus, preTable[2])) {//更换卡
					startDeditAuth();
				}
			}
			break;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it; here that is the
	 * thread constructing the activity. The progress dialog is dismissed before the switch, so it
	 * closes for every message code.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgressDialog();
			switch (msg.what) {
			case 1367:// 实名信息已获取
				RealNameInfo info = (RealNameInfo) msg.obj;
				if (info != null) {
					showRealNameInfo(info);
				}
				break;
			case 32:
				WSError error = (WSError) msg.obj;
				if (error != null) {
					// handleError returns false when it has not dealt with the error itself, and
					// in that case the error message is shown as a toast.
					if (!CommonUtils.handleError(UIRzRealName.this, error)) {
						CommonUtils.showToast(UIRzRealName.this, error.getMessage());
					}
				}
				break;
			case 1369:
				ResponseVerifyBean verifyData = (ResponseVerifyBean) msg.obj;
				if (verifyData != null) {
					showVerifyResult(verifyData);
				}
				break;

			}
		}
	};
}
