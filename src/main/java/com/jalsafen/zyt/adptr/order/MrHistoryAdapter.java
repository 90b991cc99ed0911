/*
 * Shows a history of MRHistoryBean records: phone number, amount formatted by a string resource,
 * creation time, and a status label colored by the charge status code. Rows are recycled through a
 * holder stored in the tag. The list can be replaced with setItems, and a null list counts as
 * empty.
 */
package com.jalsafen.zyt.adptr.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.MRHistoryBean;

import java.util.List;

public class MrHistoryAdapter extends BaseAdapter {

	private List<MRHistoryBean> items;

	private Context context;

	private LayoutInflater inflater;

	public MrHistoryAdapter(Context context, List<MRHistoryBean> items) {
		this.items = items;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is replaced without notifying the view, so notifyDataSetChanged has to follow.
	 */
	public void setItems(List<MRHistoryBean> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set. Otherwise the position must be within the list.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		MrHistoryViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mr_history_list_item, null);
			holder = new MrHistoryViewHolder();
			holder.phoneText = (TextView) convertView.findViewById(R.id.mr_phone_num);
			holder.amountText = (TextView) convertView.findViewById(R.id.mr_amount);
			holder.timeText = (TextView) convertView.findViewById(R.id.mr_time);
			holder.statusText = (TextView) convertView.findViewById(R.id.mr_status);
			convertView.setTag(holder);
		} else {
			holder = (MrHistoryViewHolder) convertView.getTag();
		}
		MRHistoryBean mr = items.get(position);

		holder.phoneText.setText(mr.phoneNo);

		// rechargeAmount is passed as the format argument of the money_format resource, so its
		// type must match that resource's placeholder.
		holder.amountText.setText(context.getString(R.string.money_format, mr.rechargeAmount));

		// The mapping is "30" to green recharge_status_02, "31" to red recharge_status_03, and
		// "32", "33" or "34" to orange recharge_status_01. Each comparison uses the constant as
		// the receiver, so a null code never throws.
		if ("30".equals(mr.chargeStatus)) {
			holder.statusText.setTextColor(context.getResources().getColor(R.color.green));
			holder.statusText.setText(context.getString(R.string.recharge_status_02));
		} else if ("31".equals(mr.chargeStatus)) {
			holder.statusText.setTextColor(context.getResources().getColor(R.color.red));
			holder.statusText.setText(context.getString(R.string.recharge_status_03));
		} else if ("32".equals(mr.chargeStatus) || "33".equals(mr.chargeStatus) || "34".equals(mr.chargeStatus)) {
			holder.statusText.setTextColor(context.getResources().getColor(R.color.orange));
			holder.statusText.setText(context.getString(R.string.recharge_status_01));
		}

		holder.timeText.setText(mr.createTime);
		return convertView;
	}

	/**
	 * Holds the four TextViews of one history row.
	 */
	class MrHistoryViewHolder {
		TextView phoneText;
		TextView amountText;
		TextView timeText;
		TextView statusText;
	}

}
