/*
 * Shows transaction records with a status icon, the paid amount, the settlement date, the settled
 * amount, and either a fee or a failure message. Colours and three format strings are read from
 * resources once in the constructor, so getView only fills templates. A status of SUCCESS shows
 * the success icon and a grey fee line. Any other value, null included, shows the error icon and
 * failMessage in red.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.PaymentVO;

import java.util.List;

/**
 * 交易记录, adapter
 * 
 */
public class PaymentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int layoutRes;
	/**
	 * Resolved once in the constructor so that binding rows needs no resource lookups.
	 */
	private int redColor, grayColor;
	/**
	 * Each template is filled with one value: feeFormat with settleFee, amountFormat with
	 * payAmount, settleFormat with settleAmount.
	 */
	private String feeFormat, amountFormat, settleFormat;
	private List<PaymentVO> paymentList;

	public PaymentAdapter(Context context, List<PaymentVO> paymentList,
			int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.paymentList = paymentList;
		this.redColor = context.getResources().getColor(R.color.red_text);
		this.grayColor = context.getResources().getColor(R.color.gray_text);
		this.feeFormat = context.getString(R.string.py_fee_text);
		this.amountFormat = context
				.getString(R.string.sm_trans_today_amount_number);
		this.settleFormat = context.getString(R.string.py_settle_text);
	}

	@Override
	public int getCount() {
		return paymentList == null ? 0 : paymentList.size();
	}

	@Override
	public Object getItem(int position) {
		return paymentList == null ? null : paymentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.pay_status_001);
			holder.payAmount = (TextView) convertView
					.findViewById(R.id.pay_amount_001);
			holder.payTime = (TextView) convertView
					.findViewById(R.id.pay_time_001);
			holder.settleAmount = (TextView) convertView
					.findViewById(R.id.settle_amount_001);
			holder.settleFee = (TextView) convertView
					.findViewById(R.id.settle_fee_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PaymentVO vo = this.paymentList.get(position);
		// Both branches set the icon, colour and text of the fee view, so a recycled row never
		// keeps the other branch's red or grey.
		if ("SUCCESS".equals(vo.status)) {
			holder.statusIcon.setImageResource(R.drawable.icon_success);
			holder.settleFee.setTextColor(grayColor);
			holder.settleFee.setText(String.format(feeFormat, vo.settleFee));
		} else {
			holder.statusIcon.setImageResource(R.drawable.icon_error);
			holder.settleFee.setTextColor(redColor);
			holder.settleFee.setText(vo.failMessage);
		}
		holder.payAmount.setText(String.format(amountFormat, vo.payAmount));
		// The time view is filled from settleDate.
		holder.payTime.setText(vo.settleDate);
		holder.settleAmount
				.setText(String.format(settleFormat, vo.settleAmount));
		return convertView;
	}

	static class ViewHolder {
		public ImageView statusIcon;
		public TextView payAmount;
		public TextView payTime;
		public TextView settleAmount;
		public TextView settleFee;
	}
}
