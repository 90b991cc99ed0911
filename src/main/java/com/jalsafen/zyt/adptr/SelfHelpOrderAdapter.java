/*
 * Lists self-help orders as rows of amount, transaction date and a status word. The amount gets a
 * yen sign and a space in front, so an amount of 12.50 shows as ¥ 12.50. INIT maps to the
 * unfinished text, and SUCCESS and FAILED both map to the finished text. Any other value, null
 * included, gets the abnormal-status text.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.SelfHelpOrderInfo;

import java.util.List;

/**
 * order adapter
 * 
 */
public class SelfHelpOrderAdapter extends BaseAdapter {

	private int layoutRes;
	private List<SelfHelpOrderInfo> orderList;
	private Context context;

	public SelfHelpOrderAdapter(Context context,
			List<SelfHelpOrderInfo> orderList, int layoutRes) {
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
			holder.money = (TextView) convertView
					.findViewById(R.id.self_help_order_item_money);
			holder.state = (TextView) convertView
					.findViewById(R.id.self_help_order_item_state);
			holder.time = (TextView) convertView
					.findViewById(R.id.self_help_order_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SelfHelpOrderInfo info = this.orderList.get(position);
		holder.money.setText("¥ " + info.amount);
		holder.time.setText(info.transDate);
		// Calling equals on each constant keeps a null status from throwing and sends it to the
		// final else.
		if ("INIT".equals(info.status)) {
			holder.state.setText("未完成");
		} else if ("SUCCESS".equals(info.status)) {
			holder.state.setText("已完成");
		} else if ("FAILED".equals(info.status)) {
			holder.state.setText("已完成");
		} else {
			holder.state.setText("订单状态异常");
		}
		return convertView;
	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	class ViewHolder {
		TextView money;
		TextView time;
		TextView state;
	}
}
