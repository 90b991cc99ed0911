/*
 * Shows the user's bound credit cards and lets them open a card's repayment history, delete a
 * card, or start a repayment for it. The list is fetched from the server on every resume. Network
 * calls run on background threads and post results to a main-thread Handler by message code, and
 * the handler first dismisses progress and clears the requesting flag for every code. Tapping a
 * row copies its card number and bank name from the view tag into AppContext fields read by
 * CCPBInputAmount and the history screen. The card check's result decides isBigBank before the
 * amount screen opens.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.CreditCardBean;
import com.jalsafen.utils.client.bean.TYResult;
import com.jalsafen.utils.client.bean.response.ResponseCardInfoBean;
import com.jalsafen.utils.client.api.JsonParser;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCPBMain extends Activity implements View.OnClickListener {
	private ImageView backButton;
	private RelativeLayout addCardLayout, recordLayout, historyLayout, deleteCardLayout;

	/**
	 * Static, so it is built once when the class loads and keeps that operator value even if it
	 * changes later. It is the key the loaded list is saved under.
	 */
	private static final String bindCcKey = AppContext.getOcValue() + "bindcc";

	/**
	 * Written by the loader thread before it posts message 0; the handler reads it after that
	 * message arrives.
	 */
	private List<CreditCardBean> cardList;
	
	/**
	 * Keeps loadCards and deleteCard from starting overlapping requests. It is set on the main
	 * thread and cleared only by the handler; queryCardInfo does not check it.
	 */
	private boolean requesting = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so codes without a case, such as 1 and 3, still release the
			// progress dialog and the request guard.
			CommonUtils.dismissProgress();
			CCPBMain.this.requesting = false;
			switch (msg.what) {
			case 0: {
				// Marks the cached lists as fresh, rebuilds the rows and saves the list locally
				// under bindCcKey.
				AppContext.cardListDirty = false;
				AppContext.bindListDirty = false;
				showCards(cardList);
				CommonUtils.saveCardList(CCPBMain.this, bindCcKey, cardList);
				
	
			}
				break;
			
			case 2:{
				TYResult result = (TYResult) msg.obj;
				if ("true".equals(result.resultCode)) {
					// A successful delete reloads the list so the removed row disappears;
					// loadCards can start because requesting was just cleared.
					loadCards();
				} else {
					CommonUtils.showToast(CCPBMain.this, result.resultMsg);
				}
			}
				break;
				
			case 0x1002:{ //信用卡信息
				ResponseCardInfoBean bean = (ResponseCardInfoBean) msg.obj;
				if ("true".equals(bean.responseCode)) {
					// "Y" opens the amount screen as a normal card. "YB" sets isBigBank, which
					// makes that screen ask for an ID and add three to the payment.
					if ("Y".equals(bean.result)) {
						AppContext.isBigBank = false;
						AppContext.bankName=bean.bankName;
						startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
					} else if ("YB".equals(bean.result)) {
						AppContext.isBigBank = true;
						AppContext.bankName=bean.bankName;
						startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
					} else {
						// For "D" or any other result, the selection is cleared and a toast
						// explains why.
						if("D".equals(bean.result)){
							AppContext.cardNo = "";
							AppContext.bankName = "";
							CommonUtils.showToast(CCPBMain.this, getString(R.string.please_swip_creditcard));
						}else{
							AppContext.cardNo = "";
							AppContext.bankName = "";
							CommonUtils.showToast(CCPBMain.this, getString(R.string.not_support_bank));
						}
					}
				} else {
					CommonUtils.showToast(CCPBMain.this, bean.errorMsg);
				}
				

			}
				break;
			case 0x1003: {
				AppContext.cardNo = "";
				AppContext.bankName = "";
				// Reached when the card check throws for any reason; the toast adds "F1" to the
				// message.
				CommonUtils.showToast(CCPBMain.this, getString(R.string.get_card_error) + "F1");

			}
				break;
			default:
				break;
			}
		}
	};

	private void deleteCard(final String cardno) {
		if (!CommonUtils.isNetworkConnected(CCPBMain.this)) {
			CommonUtils.showToast(CCPBMain.this, getString(R.string.network_not_connected));
		} else {
			// Progress is shown before the guard, so a click during a running request shows the
			// dialog until that request's message dismisses it.
			CommonUtils.showProgress(this);
			if(!requesting){
				requesting = true;
				new Thread() {

					public void run() {
						try {
							
							Map<String, String> params = new HashMap<String, String>();
							
							
							
							params.put("customerNo", AppContext.getCompanyName());
							
							params.put("posCati", AppContext.getTerminalCode());
							
							params.put("pan", cardno);

							// The server reply is parsed into a TYResult whose resultCode the
							// handler compares with "true".
							String result = HttpUtil.post(params, AppContext.getLkValue(), "https://app.paygate.example/customerapp/cardBind/deleteCardBind");
							TYResult tyObj = JsonResponseParser.parseTySuccess(result);
						
							MessageSender.sendMessage(handler, 2, tyObj);

						} catch (Exception e) {
							
							CommonUtils.showToast(CCPBMain.this, getString(R.string.get_repayhistory_failed));
							// No case of its own: handler just dismisses progress and clears requesting.
							MessageSender.sendEmptyMessage(handler, 3);

						}
					};

				}.start();
			}
		}
	}

	/**
	 * The container is emptied before inflating one row per card, so repeated loads never stack
	 * duplicates, and an empty list leaves it blank. The three layout fields end up pointing at
	 * the last row's views.
	 */
	private void showCards(List<CreditCardBean> cardList) {

		LayoutInflater inflater = LayoutInflater.from(this);
		// 获取要填充的LinearLayout
		LinearLayout allLinearLayout = (LinearLayout) findViewById(R.id.ccpoperate_ll);
		allLinearLayout.removeAllViews();
		for (CreditCardBean creditCardBean : cardList) {
			final LinearLayout innerLinearLayout = (LinearLayout) inflater.inflate(R.layout.ccpoperate, null);

			historyLayout = (RelativeLayout) innerLinearLayout.findViewById(R.id.ccphistory_rl);
			deleteCardLayout = (RelativeLayout) innerLinearLayout.findViewById(R.id.deletecard_rl);
			recordLayout = (RelativeLayout) innerLinearLayout.findViewById(R.id.ccp_record_rl);

			((TextView) innerLinearLayout.findViewById(R.id.bank_name)).setText(creditCardBean.bankName);
			((TextView) innerLinearLayout.findViewById(R.id.ccp_no_tv)).setText(CommonUtils.maskCardNo(creditCardBean.cardNo));
			
			// Each clickable part gets the tag "cardNo,bankName", which onClick splits on the
			// comma.
			historyLayout.setTag(creditCardBean.cardNo + "," + creditCardBean.bankName);
			deleteCardLayout.setTag(creditCardBean.cardNo + "," + creditCardBean.bankName);
			recordLayout.setTag(creditCardBean.cardNo + "," + creditCardBean.bankName);

			historyLayout.setOnClickListener(this);
			deleteCardLayout.setOnClickListener(this);
			recordLayout.setOnClickListener(this);
			allLinearLayout.addView(innerLinearLayout);
		}
	}

	/**
	 * Sends the card number that onClick copied from the tapped row's tag just before this call.
	 */
	private void queryCardInfo(){
		if (!CommonUtils.isNetworkConnected(CCPBMain.this)) {
			CommonUtils.showToast(CCPBMain.this, getString(R.string.network_not_connected));
		} else {
			CommonUtils.showProgress(CCPBMain.this);
			new Thread(){
				@Override
				public void run() {
					try {
						
						Map<String, String> params = new HashMap<String, String>();
						
						params.put("operatorCode", AppContext.getOcValue());
						
						params.put("businessType", "0");
						
						params.put("bankCardNo", AppContext.cardNo);

						String result = HttpUtil.post(params, AppContext.getLkValue(), "https://app.paygate.example/customerapp/bankCard/bankCardNoCheck");
						ResponseCardInfoBean cardInfoBean = JsonResponseParser.parseCardInfo(result);
					
						MessageSender.sendMessage(handler, 0x1002, cardInfoBean);

					} catch (Exception e) {
						// Any exception, whether from the network or from parsing, becomes the
						// 0x1003 failure message.
						MessageSender.sendEmptyMessage(handler, 0x1003);
					}
				}
			}.start();
		}
	}
	
	private void loadCards() {

		if (!CommonUtils.isNetworkConnected(CCPBMain.this)) {
			CommonUtils.showToast(CCPBMain.this, getString(R.string.network_not_connected));
		} else {
			if(!requesting){
				requesting = true;
				new Thread() {
					

					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							
							params.put("customerNo", AppContext.getCompanyName());
							
							params.put("posCati", AppContext.getTerminalCode());

							String result = HttpUtil.post(params, AppContext.getLkValue(), "https://app.paygate.example/customerapp/payback/getCardBindding");
							List<CreditCardBean> tempList = JsonParser.parseCreditCards(result);
							// Assigned on the worker thread before the message is posted, so the
							// handler sees the new list.
							cardList = tempList;
							AppLog.debug(String.valueOf(cardList.size()));
							MessageSender.sendEmptyMessage(handler, 0);
						} catch (Exception e) {
							CommonUtils.showToast(CCPBMain.this, getString(R.string.get_card_error));
							// No case of its own: handler just clears requesting, so the next load runs.
							MessageSender.sendEmptyMessage(handler, 1);
						}
					};

				}.start();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Only the card rows carry a tag; the header back and add-card views have none and skip
		// this copy.
		if(null != v.getTag()){
			final String[] splitInfos = ((String)v.getTag()).split(",");
			AppContext.cardNo = splitInfos[0];
			AppContext.displayCardNo = splitInfos[0];
			AppContext.bankName = splitInfos[1]; 
			// CCPBInputAmount shows these two fields as its card number and bank name.
			AppContext.deviceStatusFlag = splitInfos[0]; AppContext.deviceModelFlag = splitInfos[1]; // as the repayment screens read them
		}
		
		switch (v.getId()) {
		case R.id.ccphistory_rl: {
			startActivity(new Intent(this, CCRHistory.class));
			break;
		}
		case R.id.deletecard_rl: {
		
			// The confirm button deletes AppContext.cardNo, which was just set from the tapped
			// row.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.sure_delete).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteCard(AppContext.cardNo);
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
			break;
		}
		case R.id.ccp_record_rl: {
			queryCardInfo();
			break;
		}
		case R.id.addcard_rl:
			startActivity(new Intent(this, CCPBAddOneCard.class));
			break;
		case R.id.main_head_back:
			// Goes to UINavi explicitly rather than relying on the back stack, and resets the
			// screen kind to TOOL.
			Intent intent =new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ccpb_consume_layout2);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_xykhk_title));

		// 绑定新卡
		addCardLayout = (RelativeLayout) findViewById(R.id.addcard_rl);
		recordLayout = (RelativeLayout) findViewById(R.id.ccp_record_rl);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		backButton = (ImageView) findViewById(R.id.main_head_back);
		backButton.setOnClickListener(this);
		// Only the back and add-card views get listeners here; the row views are wired in
		// showCards.
		addCardLayout.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			break;
		case KeyEvent.KEYCODE_VOLUME_UP:

			break;
		case KeyEvent.KEYCODE_BACK:
			Intent intent =new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent);
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Unlike CCPBInputAmount, volume keys and back all still reach the superclass after their
		// case runs.
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		CommonUtils.dismissProgress();
		// Stops ME11 listening while the screen is hidden; onResume turns it back on, so the two
		// calls stay paired.
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			AppContext.setDeviceListening(false, this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		loadCards();
		if(AppContext.getConnectStyle() == DeviceModel.ME11){
			AppContext.setDeviceListening(true, this);
		}
		super.onResume();
	}

}
