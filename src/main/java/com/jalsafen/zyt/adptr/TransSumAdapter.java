/*
 * Shows one row per TransSumVO with the customer name, the order time, the amount and a
 * transaction count. The amount and the count are filled into two string-resource templates that
 * are read once when the adapter is built. Rows are recycled through a holder stored in each
 * view's tag, and a null list is shown as an empty list.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.TransSumVO;

import java.util.List;

public class TransSumAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<TransSumVO> sums;

	private int layoutRes;
	
	private String amountFormat;
	private String numFormat;

	/**
	 * Each template is read here once instead of on every bind. Each one is later given exactly
	 * one argument by String.format.
	 */
	public TransSumAdapter(Context context, List<TransSumVO> sums, int layoutRes) {
		inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.sums = sums;
		amountFormat = context.getString(R.string.tsm_sum_amount);
		numFormat = context.getString(R.string.tsm_sum_num);
	}

	@Override
	public int getCount() {
		return sums == null ? 0 : sums.size();
	}

	@Override
	public Object getItem(int position) {
		return sums == null ? null : sums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		TransSumViewHolder holder = null;
		if (convertView == null) {
			// Inflating without a parent means layout params from the root of the row layout are
			// not applied here.
			convertView = inflater.inflate(layoutRes, null);
			holder = new TransSumViewHolder();
			holder.companyText = (TextView) convertView.findViewById(R.id.tsm_company_001);
			holder.timeText = (TextView) convertView.findViewById(R.id.tsm_time_001);
			holder.moneyText = (TextView) convertView.findViewById(R.id.tsm_money_001);
			holder.sumText = (TextView) convertView.findViewById(R.id.tsm_sum_001);
			convertView.setTag(holder);
		} else {
			holder = (TransSumViewHolder) convertView.getTag();
		}

		TransSumVO sum = sums.get(position);
		holder.companyText.setText(sum.customerName);
		holder.timeText.setText(sum.orderTime);
		// transAmount is the only argument to the amount template. The placeholder in that
		// template must accept the value's type, or String.format throws.
		holder.moneyText.setText(String.format(amountFormat, sum.transAmount));
		// The count follows the same rule: transNum is the single argument and must match the
		// placeholder in the count template.
		holder.sumText.setText(String.format(numFormat, sum.transNum));
		return convertView;
	}

	/**
	 * A static holder, so each instance does not keep a reference to the adapter.
	 */
	static class TransSumViewHolder {
		public TextView companyText;
		public TextView timeText;
		public TextView moneyText;
		public TextView sumText;
	}
}
