/*
 * Shows the repayment records for one card. Every row shows the same card number, given to the
 * constructor and formatted by CommonUtils.formatCardNo. Each row also has the amount to two
 * decimals, the creation time and a colored status. The colors are read once at construction, and
 * rows are recycled through a holder in the tag.
 */
package com.jalsafen.zyt.adptr.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.RepayHistoryBean;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.List;

public class RepayHistoryAdapter extends BaseAdapter {

	private List<RepayHistoryBean> records;

	private String cardNo;

	private LayoutInflater inflater;

	private int warnColor;
	private int successColor;

	/**
	 * cardNo is shared by all rows. records is kept by reference, and a null list counts as empty.
	 */
	public RepayHistoryAdapter(Context context, List<RepayHistoryBean> records, String cardNo) {
		this.records = records;
		this.cardNo = cardNo;
		inflater = LayoutInflater.from(context);
		// warnColor (orange) is for an unknown status and successColor (black) is for success.
		warnColor = context.getResources().getColor(R.color.orange);
		successColor = context.getResources().getColor(R.color.black);
	}

	@Override
	public int getCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		RepayHistoryViewHolder holder = new RepayHistoryViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ccp_record_item, null);
			holder.cardNoText = (TextView) convertView.findViewById(R.id.record_cardno);
			holder.amountText = (TextView) convertView.findViewById(R.id.record_amount);
			holder.timeText = (TextView) convertView.findViewById(R.id.record_time);
			holder.statusText = (TextView) convertView.findViewById(R.id.repaystatus);
			convertView.setTag(holder);
		} else {
			holder = (RepayHistoryViewHolder) convertView.getTag();
		}

		if (records != null) {
			RepayHistoryBean repay = (RepayHistoryBean) records.get(position);
			// The record's own fields give no card number, so the constructor's cardNo is
			// formatted again on each bind.
			String bankCardShow = CommonUtils.formatCardNo(cardNo);
			holder.cardNoText.setText(bankCardShow);
			// currency format
			String amountShow = String.format("%.2f", Float.valueOf(Float.parseFloat(repay.payBackAmount)));
			holder.amountText.setText(amountShow);
			holder.timeText.setText(repay.createTime);
			// status is the receiver of equals, so it must be non-null. Only "SUCCESS" and
			// "UNKNOWN" set a label.
			if (repay.status.equals("SUCCESS")) {
				holder.statusText.setTextColor(successColor);
				holder.statusText.setText(R.string.ccpb_pay_result_ok);
			} else if (repay.status.equals("UNKNOWN")) {
				holder.statusText.setTextColor(warnColor);
				holder.statusText.setText(R.string.ccpb_pay_result_unknown);
			} else {
				// Any other status clears the text but leaves the color the recycled view already
				// had.
				holder.statusText.setText("");
			}
		}

		return convertView;
	}

	/**
	 * Holds the four TextViews of one repayment row.
	 */
	class RepayHistoryViewHolder {
		private TextView cardNoText;
		private TextView amountText;
		private TextView timeText;
		private TextView statusText;
	}
}
