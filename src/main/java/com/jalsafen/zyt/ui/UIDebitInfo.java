/*
 * Loads and shows the merchant's settlement products, laying out at most two of them. onCreate
 * binds the views in initView and then calls loadData, which hands off to requestDebitInfo. That
 * method checks the network, sets isRequesting, shows a progress dialog and fetches the data on a
 * background thread. The thread parses the reply into a DebitInfoBean and posts it to handler: as
 * 1377 when resultCode is "00", as 1378 with the server's message otherwise, or as 32 with a
 * WSError. handler runs on the main thread and passes a successful bean to showDebitInfo, which
 * picks the visible product blocks and fills them through fillProduct.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.DebitInfoBean;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

/**
 * 结算产品信息页面
 * 
 */
public class UIDebitInfo extends Activity implements View.OnClickListener {

	/**
	 * Views suffixed 1 belong to the first product block and those suffixed 2 to the second;
	 * fillProduct writes to one set, chosen by its flag.
	 */
	private TextView productNameView1, limitAmountView1, minSettleView1,
			timeView1, outTimeView1;
	private TextView productNameView2, limitAmountView2, minSettleView2,
			timeView2, outTimeView2;
	private LinearLayout productLayout1, productLayout2;
	private TextView noProductNotice;
	private TextView bankMarkText;

	private boolean isRequesting = false;

	/**
	 * Each handled case dismisses the progress dialog itself; an unknown code leaves it showing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取成功
			case 1377:
				CommonUtils.dismissProgress();
				DebitInfoBean debitInfo = (DebitInfoBean) msg.obj;
				if (debitInfo != null) {
					showDebitInfo(debitInfo);
				}
				break;
			// 服务端返回失败
			case 1378:
				CommonUtils.dismissProgress();
				String errorMsg = (String) msg.obj;
				// An empty or null server message closes the dialog without any toast.
				if (!TextUtils.isEmpty(errorMsg)) {
					CommonUtils.showToast(UIDebitInfo.this, errorMsg);
				}
				break;
			// 请求出错
			case 32:
				CommonUtils.dismissProgress();
				WSError wsError = (WSError) msg.obj;
				// Code 809 goes to MessageSender.handleWSError; other errors go to
				// CommonUtils.handleError, and the message is toasted only if that returns false.
				if (wsError.getErrCode() == 809) {
					MessageSender.handleWSError(UIDebitInfo.this, wsError);
				} else {
					if (!CommonUtils.handleError(UIDebitInfo.this, wsError))
						CommonUtils.showToast(UIDebitInfo.this,
								wsError.getMessage());
				}
				break;
			default:
				break;
			}
		};
	};

	private void initView() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(getResources().getString(R.string.tab_wo_account_js));

		productNameView1 = (TextView) findViewById(R.id.tv_current_debit_product);
		productNameView2 = (TextView) findViewById(R.id.tv_current_debit_product2);
		limitAmountView1 = (TextView) findViewById(R.id.tv_max_debit_limit);
		limitAmountView2 = (TextView) findViewById(R.id.tv_max_debit_limit2);
		minSettleView1 = (TextView) findViewById(R.id.debit_min_limit);
		minSettleView2 = (TextView) findViewById(R.id.debit_min_limit2);
		timeView1 = (TextView) findViewById(R.id.tv_debit_time);
		timeView2 = (TextView) findViewById(R.id.tv_debit_time2);
		outTimeView1 = (TextView) findViewById(R.id.tv_out_time);
		outTimeView2 = (TextView) findViewById(R.id.tv_out_time2);
		productLayout1 = (LinearLayout) findViewById(R.id.ll_product1);
		productLayout2 = (LinearLayout) findViewById(R.id.ll_product2);
		noProductNotice = (TextView) findViewById(R.id.tv_debit_info_no_product_notice);
		bankMarkText = (TextView) findViewById(R.id.debit_info_banmark_text);

	}

	/*
	 * 填充产品信息
	 */
	private void fillProduct(DebitInfoBean.ProductsList dp, int flag) {
		// Flag 0 fills the first block, 1 fills the second, and any other value changes nothing. A
		// field is written only when its view exists and its value is non-empty, so a blank value
		// leaves the layout's existing text.
		if (flag == 0) {
			if (productNameView1 != null
					&& !TextUtils.isEmpty(dp.productName)) {
				productNameView1.setText(dp.productName);
			}
			if (limitAmountView1 != null
					&& !TextUtils.isEmpty(dp.limitAmount)) {
				limitAmountView1.setText(dp.limitAmount);
			}
			if (minSettleView1 != null && !TextUtils.isEmpty(dp.lowestSettle)) {
				// Appends the unit, so lowestSettle "100" shows as "100元" and limitTime "18" as
				// "18点".
				minSettleView1.setText(dp.lowestSettle + "元");
			}
			if (timeView1 != null && !TextUtils.isEmpty(dp.limitTime)) {
				timeView1.setText(dp.limitTime + "点");
			}
			if (outTimeView1 != null && !TextUtils.isEmpty(dp.settleTime)) {
				outTimeView1.setText(dp.settleTime);
			}
			if (bankMarkText != null && !TextUtils.isEmpty(dp.description)) {
				bankMarkText.setText(dp.description);
			}
		} else {
			if (1 == flag) {
				if (productNameView2 != null
						&& !TextUtils.isEmpty(dp.productName)) {
					productNameView2.setText(dp.productName);
				}
				if (limitAmountView2 != null
						&& !TextUtils.isEmpty(dp.limitAmount)) {
					limitAmountView2.setText(dp.limitAmount);
				}
				if (minSettleView2 != null
						&& !TextUtils.isEmpty(dp.lowestSettle)) {
					minSettleView2.setText(dp.lowestSettle + "元");
				}
				if (timeView2 != null && !TextUtils.isEmpty(dp.limitTime)) {
					timeView2.setText(dp.limitTime + "点");
				}
				if (outTimeView2 != null && !TextUtils.isEmpty(dp.settleTime)) {
					outTimeView2.setText(dp.settleTime);
				}
				// bankMarkText is shared by both blocks, so when two products are filled, a
				// non-empty description on the second replaces the first's.
				if (bankMarkText != null && !TextUtils.isEmpty(dp.description)) {
					bankMarkText.setText(dp.description);
				}
			}
		}

	}

	private void loadData() {
		requestDebitInfo();
	}

	/**
	 * 发起产品信息请求
	 */
	private void requestDebitInfo() {
		// The network check comes before the isRequesting guard, so an offline call only shows a
		// toast and leaves the flag untouched.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this,
					getString(R.string.network_not_connected));
			return;
		}
		// isRequesting is set just below, before the thread starts; while it is true, further
		// calls return without a request.
		if (isRequesting) {
			return;
		}
		isRequesting = true;
		CommonUtils.showProgress(this);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCompanyName());
					String loadData = HttpUtil.post(params, null,
							"https://service.pay.example/mes/user/mineProduct");
					AppLog.logDebug("DebitData-----" + loadData);
					DebitInfoBean debitInfo = JsonResponseParser
							.parseDebitInfo(loadData);
					AppLog.logDebug("debitInfo-----" + debitInfo.toString());
					// Only the exact code "00" counts as success; any other code, null included,
					// sends resultMsg as a 1378 message.
					if (TextUtils.equals(debitInfo.resultCode,
							"00"))
						MessageSender.sendMessage(handler,
								1377,
								debitInfo);
					else
						MessageSender.sendMessage(handler,
								1378,
								debitInfo.resultMsg);
				} catch (WSError e) {
					MessageSender.sendMessage(handler,
							32, e);
				} catch (Exception e) {
					AppLog.logError("final err,", e);
					MessageSender.sendMessage(handler,
							32, new WSError(
									35));
				}
			}
		});
		t.start();
	}

	/**
	 * 显示产品信息
	 * 
	 * @param debitInfo
	 *            导入数据
	 */
	protected void showDebitInfo(DebitInfoBean debitInfo) {

		// A null result, a null product list or an empty list all hide both blocks and show the
		// no-product notice.
		if (debitInfo.result == null || debitInfo.result.products == null) {
			if (productLayout1 != null) {
				productLayout1.setVisibility(View.GONE);
			}
			if (productLayout2 != null) {
				productLayout2.setVisibility(View.GONE);
			}
			if (noProductNotice != null) {
				noProductNotice.setVisibility(View.VISIBLE);
			}
		} else {
			if (debitInfo.result.products.size() == 0) {
				if (productLayout1 != null) {
					productLayout1.setVisibility(View.GONE);
				}
				if (productLayout2 != null) {
					productLayout2.setVisibility(View.GONE);
				}
				if (noProductNotice != null) {
					noProductNotice.setVisibility(View.VISIBLE);
				}
			} else {
				// One product shows only the first block; two show both and fill them in list
				// order.
				if (debitInfo.result.products.size() == 1) {

					DebitInfoBean.ProductsList dp = debitInfo.result.products
							.get(0);
					if (productLayout1 != null) {
						productLayout1.setVisibility(View.VISIBLE);
					}
					if (productLayout2 != null) {
						productLayout2.setVisibility(View.GONE);
					}
					if (noProductNotice != null) {
						noProductNotice.setVisibility(View.GONE);
					}
					fillProduct(dp, 0);
				} else {
					// Lists longer than two match no branch, so visibility and text stay as they
					// were.
					if (debitInfo.result.products.size() == 2) {
						if (productLayout1 != null) {
							productLayout1.setVisibility(View.VISIBLE);
						}
						if (productLayout2 != null) {
							productLayout2.setVisibility(View.VISIBLE);
						}
						if (noProductNotice != null) {
							noProductNotice.setVisibility(View.GONE);
						}
						fillProduct(debitInfo.result.products.get(0), 0);
						fillProduct(debitInfo.result.products.get(1), 1);
					}
				}
			}
		}
	}

	/*
	 * ****************************************************************
	 * ***************************生命周期*******************************
	 * ****************************************************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debit_info);
		initView();
		loadData();
	}

	/*
	 * ****************************************************************
	 * ***************************事件监听*******************************
	 * ****************************************************************
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}

	}
}
