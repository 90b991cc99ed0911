/*
 * Shows the repayment history for the card number held in AppContext.deviceStatusFlag and lets the
 * user start a repayment for that card. On each resume the list comes from a per-card cache or
 * from a background HTTP post whose parsed result is stored in repayHistory. Either way, message 0
 * to the handler binds the list to the ListView on the main thread and writes it back to the
 * cache. The repay button sends a card-info request on another thread. Depending on the response
 * code and result, it opens CCPBInputAmount or clears the shared card fields and shows a toast.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.operation.CardInfoHandler;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.bean.RepayHistoryBean;
import com.jalsafen.utils.client.bean.request.RequestCardInfoBean;
import com.jalsafen.utils.client.bean.response.ResponseCardInfoBean;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.client.api.JsonParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.RepayHistoryAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信用卡还款记录页面
 */
public class CCRHistory extends Activity {

	// 还款记录缓存键前缀
	protected static final String cacheKeyPrefix = AppContext
			.getOcValue() + "ccpbhistory";
	private String cardNumber;
	private ImageView backButton;
	private TextView titleView;
	private ListView listView;
	private Button repayButton;
	private RepayHistoryAdapter historyAdapter;
	/**
	 * Filled by the fetch thread or read from the cache just before message 0 is sent; the handler
	 * reads it, so it must be assigned before that message goes out.
	 */
	private List<RepayHistoryBean> repayHistory;
	/**
	 * Set true when a fetch thread starts and reset by the handler or by the fetch's catch block;
	 * while true, queryRepayHistory starts no new thread, though it still shows the progress
	 * dialog.
	 */
	private boolean loading = false; // 正在加载
	/**
	 * Created on the main thread with the activity, so this code runs on the UI thread even when
	 * the message is sent from the worker thread in queryRepayHistory.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends a load, so the flag and the progress dialog are cleared before
			// the switch, whatever the message code.
			loading = false;
			CommonUtils.dismissProgress();
			switch (msg.what) {
			case 0: {
				// flagQ2 is cleared only when the shown card equals AppContext.repayCardNumber;
				// onResume reads that flag to choose between the cache and the network.
				if (cardNumber.equals(AppContext.repayCardNumber)) {
					AppContext.flagQ2 = false;
				}
				// A new adapter is built on each refresh, and the same list is then saved under
				// the prefix plus card number, which is the key onResume reads back.
				historyAdapter = new RepayHistoryAdapter(CCRHistory.this,
						repayHistory, cardNumber);
				listView.setAdapter(historyAdapter);
				CommonUtils.saveCache(CCRHistory.this, cacheKeyPrefix
						+ cardNumber, repayHistory);
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccp_record_layout);
		titleView = (TextView) findViewById(R.id.main_head_title);
		repayButton = (Button) findViewById(R.id.repay_bt);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backButton = (ImageView) findViewById(R.id.main_head_back);
		((TextView) findViewById(R.id.bankname_tv))
				.setText(AppContext.deviceModelFlag);
		titleView.setText(getString(R.string.repay_record));
		// The button only starts the card-info query; any navigation happens later, from that
		// query's result.
		repayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCardInfo();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.ccp_record_lv);
	}

	@Override
	protected void onPause() {
		CommonUtils.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {

		// if currentCardID equals newCardID, do not use the cache
		cardNumber = AppContext.deviceStatusFlag;
		// This fetch starts before the cache check below; on a cache hit the cached list is shown
		// first and then replaced when this fetch's message arrives. Later calls in this method
		// start no second thread while it is loading.
		queryRepayHistory(cardNumber);
		AppLog.debug("==" + cardNumber.equals(AppContext.repayCardNumber));
		// With flagQ2 set, the card equal to repayCardNumber goes to the network. Any other card,
		// and every card when flagQ2 is clear, uses the cached list if one exists and fetches only
		// on a cache miss.
		if (AppContext.flagQ2) {
			if (cardNumber.equals(AppContext.repayCardNumber)) {
				queryRepayHistory(cardNumber);
			} else {
				repayHistory = (List<RepayHistoryBean>) CommonUtils.readCache(CCRHistory.this, cacheKeyPrefix + cardNumber);
				if (repayHistory != null) {
					AppLog.debug("update payback history size:" + repayHistory.size());
					// sendEmptyMessage only queues message 0, so the adapter is bound after
					// onResume returns.
					handler.sendEmptyMessage(0);
				} else {
					queryRepayHistory(cardNumber);
				}
			}
		} else {
			repayHistory = (List<RepayHistoryBean>) CommonUtils.readCache(CCRHistory.this, cacheKeyPrefix + cardNumber);
			if (repayHistory != null) {
				AppLog.debug("update payback history size:" + repayHistory.size());
				handler.sendEmptyMessage(0);
			} else {
				queryRepayHistory(cardNumber);
			}
		}
		super.onResume();
	}

	/**
	 * Builds a card-info request from the AppContext keys and the current card number and sends it
	 * through CardInfoHandler on a worker thread; every outcome below is handled on that thread.
	 */
	private void queryCardInfo() {
		if (CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showProgress(CCRHistory.this);
			new Thread() {
				@Override
				public void run() {
					RequestCardInfoBean requestCI = new RequestCardInfoBean();
					requestCI.field5 = AppContext.getTfjDeviceUid();
					requestCI.loginKey = AppContext.getLkValue();
					requestCI.macKey = AppContext.getMkValue();
					requestCI.operatorCode = AppContext.getOcValue();
					requestCI.setData(AppContext.deviceStatusFlag, 0);
					CardInfoHandler cardInfoHandler = new CardInfoHandler();
					try {
						ResponseCardInfoBean cardBean = cardInfoHandler
								.send(requestCI);
						AppLog.debug(cardBean.toString());
						// Only responseCode "00" can open CCPBInputAmount. "Y" and "YB" both open
						// it and differ only in isBigBank.
						if ("00".equals(cardBean.responseCode)) {
							if ("Y".equals(cardBean.result)) {
								AppContext.isBigBank = false;
								// The bank name goes into deviceModelFlag, the same field onCreate
								// shows in the bank name view.
								AppContext.deviceModelFlag = cardBean.bankName;
								Intent intent = new Intent(CCRHistory.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("YB".equals(cardBean.result)) {
								AppContext.isBigBank = true;
								AppContext.deviceModelFlag = cardBean.bankName;
								Intent intent = new Intent(CCRHistory.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("D".equals(cardBean.result)) {// 请换一张信用卡刷
								// Each failing branch clears deviceStatusFlag and deviceModelFlag,
								// so the card number this page reads in onResume is empty until
								// another card is set.
								AppContext.deviceStatusFlag = "";
								AppContext.deviceModelFlag = "";
								CommonUtils.showToast(CCRHistory.this,
										getString(R.string.please_swip_creditcard));
							} else {// 不受支持的卡种
								AppContext.deviceStatusFlag = "";
								AppContext.deviceModelFlag = "";
								CommonUtils.showToast(CCRHistory.this,
										getString(R.string.not_support_bank));
							}
						} else if ("30".equals(cardBean.responseCode)) {// 绑定信用卡页面还款规则不一致错误示例
							AppContext.deviceStatusFlag = "";
							AppContext.deviceModelFlag = "";
							CommonUtils.showToast(CCRHistory.this,
									getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(cardBean.responseCode)) {// 银行接口连接异常错误示例
							AppContext.deviceStatusFlag = "";
							AppContext.deviceModelFlag = "";
							CommonUtils.showToast(CCRHistory.this,
									getString(R.string.error_final_server));
						} else {
							AppContext.deviceStatusFlag = "";
							AppContext.deviceModelFlag = "";
							CommonUtils.showToast(
									CCRHistory.this,
									getString(R.string.get_card_error));
						}
					} catch (SocketCoreException ex) {
						AppContext.deviceStatusFlag = "";
						AppContext.deviceModelFlag = "";
						CommonUtils.showConnectionError(CCRHistory.this);
					} catch (Exception e) {
						AppContext.deviceStatusFlag = "";
						AppContext.deviceModelFlag = "";
						// The E1 suffix separates this generic failure from the plain
						// get_card_error toast shown for an unrecognised response code.
						CommonUtils.showToast(CCRHistory.this, getString(R.string.get_card_error) + "E1");
					} finally {
						// Runs after every outcome, including the branches that start
						// CCPBInputAmount, so the progress dialog is dismissed however the request
						// ends.
						CommonUtils.dismissProgress();
					}
				}
			}.start();
		} else {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));// 只有在连接网络后，才能使用此功能
		}
	}

	/**
	 * 获取还款记录数据
	 */
	private void queryRepayHistory(final String cardNo) {
		// Without a network it only toasts and returns, leaving the loading flag untouched.
		if (!CommonUtils.isNetworkAvailable(this)) {// 获取网络状态
			CommonUtils.showToast(this, getString(R.string.network_not_connected));// 当前无网络可用，此操作不能完成
			return;
		} else {
			CommonUtils.showProgress(this);
		}
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {
					try {
						// The request carries the company name as customerNo, the terminal code as
						// posCati and the card number as pan, and is posted with the login key.
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCompanyName());
						params.put("posCati", AppContext.getTerminalCode());
						params.put("pan",cardNo);
						String response = HttpUtil
								.post(params,AppContext.getLkValue(),
										"https://app.payservice.example/customerapp/payback/getPayBackRecord");
						// The list is assigned on the worker thread; message 0 then hands it to
						// the handler, which binds and caches it.
						repayHistory = JsonParser.parseRepayHistory(response);
						MessageSender.send(handler,0);
					} catch (Exception e) {
						// No message reaches the handler on failure, so the flag and the dialog
						// have to be reset here.
						loading = false;
						CommonUtils.dismissProgress();
						CommonUtils.showToast(CCRHistory.this,
								getString(R.string.get_repayhistory_failed));
					}
				}
			}.start();
		}
	}

}
