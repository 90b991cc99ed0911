/*
 * Lists payout orders with the amount, a status text, a labelled value and a formatted card
 * number. remitBillStatus picks the label. SUCCESS, WAIT, HANGUP, HANDING and INIT show the time
 * label with lastUpdateDate. FAILED, any other status and null show the failure label with
 * failReason. The status view always shows billStatusDesc.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.PayOrderBean;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.List;

public class PayOrderAdapter extends BaseAdapter {

	private int layoutRes;
	private List<PayOrderBean> orderList;
	private Context context;

	public PayOrderAdapter(Context context, List<PayOrderBean> orderList,
			int layoutRes) {
		this.layoutRes = layoutRes;
		this.orderList = orderList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.orderList == null ? 0 : this.orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.orderList == null ? null : this.orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// View.inflate with a null root drops the row layout's root layout params.
			convertView = View.inflate(context, layoutRes, null);
			holder.amount = (TextView) convertView
					.findViewById(R.id.payorder_amount);
			holder.state = (TextView) convertView
					.findViewById(R.id.payorder_state);
			holder.time = (TextView) convertView.findViewById(R.id.payorder_time);
			holder.reason = (TextView) convertView
					.findViewById(R.id.payorder_reason);
			holder.cardNo = (TextView) convertView
					.findViewById(R.id.payorder_cardnum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PayOrderBean bean = this.orderList.get(position);
		holder.amount.setText(bean.remitAmount);
		// Calling equals on the constant keeps a null status from throwing; null falls through to
		// the last branch.
		if ("SUCCESS".equals(bean.remitBillStatus)) {
			holder.state.setText(bean.billStatusDesc);
			holder.reason.setText("时间:");
			holder.time.setText(bean.lastUpdateDate);
		} else if ("WAIT".equals(bean.remitBillStatus)
				|| "HANGUP".equals(bean.remitBillStatus)
				|| "HANDING".equals(bean.remitBillStatus)) {
			holder.state.setText(bean.billStatusDesc);
			holder.reason.setText("时间:");
			holder.time.setText(bean.lastUpdateDate);
		} else if ("INIT".equals(bean.remitBillStatus)) {
			holder.state.setText(bean.billStatusDesc);
			holder.reason.setText("时间:");
			holder.time.setText(bean.lastUpdateDate);
		} else if ("FAILED".equals(bean.remitBillStatus)) {
			holder.state.setText(bean.billStatusDesc);
			holder.reason.setText("失败:");
			holder.time.setText(bean.failReason);
		} else {
			holder.state.setText(bean.billStatusDesc);
			holder.reason.setText("失败：");
			holder.time.setText(bean.failReason);
		}
		// An empty or null cardNum clears the card view.
		if (!TextUtils.isEmpty(bean.cardNum)) {
			holder.cardNo.setText(CommonUtils.formatCardNum(bean.cardNum));
		} else {
			holder.cardNo.setText("");
		}
		return convertView;
	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	class ViewHolder {
		TextView amount;
		TextView time;
		TextView state;
		TextView reason;
		TextView cardNo;
	}
}
