/*
 * Shows an array of bank names as list rows, one text view per row, inflated from the layout
 * resource given to the constructor. Inflated rows keep their text view in a holder set as the
 * view tag, so reused rows skip the lookup. A null array gives an empty list.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 选择认证银行, adapter
 */
public class BankNameAdapter extends BaseAdapter {

	private Context context;
	private int layoutRes;
	private String[] bankNames;

	public BankNameAdapter(Context context, String[] bankNames, int layoutRes) {
		this.context = context;
		this.bankNames = bankNames;
		this.layoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the list never calls getView on it.
		return bankNames == null ? 0 : bankNames.length;
	}

	@Override
	public Object getItem(int position) {
		return bankNames == null ? null : bankNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// View.inflate with a null root ignores the layout params declared on the row layout's
			// root.
			convertView = View.inflate(context, layoutRes, null);
			holder = new ViewHolder();
			holder.bankName = (TextView) convertView
					.findViewById(R.id.rz_banks_item_bankname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads the array directly; getCount keeps positions inside its length.
		holder.bankName.setText(this.bankNames[position]);
		return convertView;
	}

	static class ViewHolder {
		public TextView bankName;
	}
}
