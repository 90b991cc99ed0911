/*
 * Shows the orders waiting for settlement, taken from the OrderSettleListBean in the "orders"
 * extra, along with a summary line that highlights the pending count and sum. Confirming the
 * payment first checks that there is something to settle and that the card device set in
 * AppContext is connected. It then builds a 62-character field 48 from the count and sum and hands
 * it to Paying as the "domain48" extra. If a Bluetooth device is not connected, its search screen
 * opens with request code 200, and onActivityResult resumes the same hand-off once that screen
 * returns RESULT_OK.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.OrderSettleListBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.OrderItemAdapter;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;

/**
 * 代付款界面
 */
public class Payment extends Activity implements View.OnClickListener {
	private TextView todayPayText;
	private ListView orderListView;
	private OrderItemAdapter orderAdapter;
	private OrderSettleListBean settleBean;
	private Button payButton;
	/**
	 * These hold the displayed pending count and formatted sum; buildDomain48 later rewrites both
	 * fields in place into their zero-padded forms.
	 */
	String settleSumText, settleCountText;

	/**
	 * 初始化
	 */
	private void initViews() {
		todayPayText = (TextView) findViewById(R.id.today_pay);
		orderListView = (ListView) findViewById(R.id.order_list);
		// The calling screen must put an OrderSettleListBean under "orders". Its orderList feeds
		// the list adapter, and its count and sum feed the summary line below.
		settleBean = (OrderSettleListBean) getIntent().getSerializableExtra("orders");
		orderAdapter = new OrderItemAdapter(this, settleBean.orderList);
		orderListView.setAdapter(orderAdapter);

		payButton = (Button) findViewById(R.id.pay_ok);
		payButton.setOnClickListener(this);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.settle);

		settleCountText = settleBean.waitSettleCount;
		settleSumText = CommonUtils.formatAmount(settleBean.watiSettleSum);
		String allText = String.format(getString(R.string.pay_today), settleCountText, settleSumText);
		// Each value is found by its first occurrence in the formatted text so it can be coloured
		// on its own; each span runs from that index for the value's length.
		int[] indexs = new int[] { allText.indexOf(settleCountText), allText.indexOf(settleSumText) };
		SpannableStringBuilder style = new SpannableStringBuilder(allText);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), indexs[0], indexs[0]
				+ settleCountText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), indexs[1], indexs[1] + settleSumText.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		todayPayText.setText(style);
	}

	/**
	 * 由待结算金额和笔数生成48域
	 */
	private String buildDomain48() {
		// 替换点号和逗号
		settleSumText = settleSumText.replaceAll(",", "");
		// Stripping both separators leaves the amount as digits only, so its width can be fixed by
		// padding.
		settleSumText = settleSumText.replace(".", "");
		// 左填零到12位
		settleSumText = IsoUtils.padLeftZeros(settleSumText, 12);

		// 左填零到3位
		settleCountText = IsoUtils.padLeftZeros(settleCountText, 3);

		// Worked example: a sum shown as 1,234.50 becomes 123450 and then 000000123450, and a
		// count of 7 becomes 007. Together they make the 15 characters 000000123450007, which are
		// then right-padded with zeros to 62.
		String domain = settleSumText + settleCountText;

		// 右填充到62位
		domain = IsoUtils.padRightZeros(domain, 62);

		return domain;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 200, which every Bluetooth search screen here is started with, leads
		// on to payment, and only on RESULT_OK. A cancelled search leaves this screen open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 200:
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48());
				startActivity(intent);
				finish();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_ok:
			// A pending count of "0" blocks payment with a toast before any device check runs.
			if (settleCountText.equals("0")) {
				CommonUtils.showToast(Payment.this, getString(R.string.no_settleed_order));
				return;
			}

			// Each device model has its own connection check. ME11 reads the shared
			// AppContext.deviceConnected flag and only warns. M35, C821 and ME30 instead open
			// their matching search screen and continue in onActivityResult. A connect style that
			// matches none of these does nothing.
			if (AppContext.getConnectStyle() == DeviceModel.ME11) {
				if (AppContext.deviceConnected == false) {
					CommonUtils.showToast(Payment.this, getString(R.string.connect_device_tips));
					return;
				}
				// Calling finish() after starting Paying takes this screen off the back stack.
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48());
				startActivity(intent);
				finish();
			} else if (AppContext.getConnectStyle() == DeviceModel.M35) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48());
				startActivity(intent);
				finish();
			} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
					Intent intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48());
				startActivity(intent);
				finish();
			} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
				if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
					Intent intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48());
				startActivity(intent);
				finish();
			}

			break;
		case R.id.main_head_back:
			// The header back button returns to OrderScreen explicitly instead of popping the
			// stack, just as the hardware Back key does in onKeyDown.
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_layout);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they have no effect on this screen.
		if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
