/*
 * Binds a list of bank entries to rows that show the bank name and a logo chosen from the bank
 * code. Inflated rows are reused through a holder kept as the view tag. Tapping the name shows a
 * toast with that name, and the context is cast to Activity for that toast, so the adapter must be
 * given an Activity. The list is held by reference, so callers change it in place and then call
 * notifyDataSetChanged.
 */
package com.jalsafen.zyt.ui.creditrz;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.response.RzSupportBankBean;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.List;

public class SupportBankAdapter extends BaseAdapter {

	private Context context;
	private List<RzSupportBankBean.BankInfo> banks;
	
	public SupportBankAdapter(Context context,
			List<RzSupportBankBean.BankInfo> banks) {
		super();
		this.context = context;
		this.banks = banks;
	}
	
	/**
	 * The index goes straight to List.get, so it must lie in 0..getCount()-1.
	 */
	public RzSupportBankBean.BankInfo getBank(int index){
		return banks.get(index);
	}
	
	
	@Override
	public int getCount() {
		return banks.size();
	}

	@Override
	public Object getItem(int position) {
		return getBank(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The row is inflated and its children looked up once. Later binds of a recycled row read
		// the holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(this.context,
					R.layout.list_item_support_bank_list, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_bank_name);
			holder.logoView = (ImageView) convertView.findViewById(R.id.iv_bank_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final RzSupportBankBean.BankInfo bank = getBank(position);
		holder.nameView.setText(bank.bankName);
		// A fresh listener is set on each bind so the toast names the bank now at this position,
		// not the one the recycled row first showed.
		holder.nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showToast((Activity) context, bank.bankName);
			}
		});
		 CommonUtils.setBankLogo(holder.logoView, bank.bankCode);
		return convertView;
	}

	class ViewHolder {
		TextView nameView;
		ImageView logoView;
	}
}
