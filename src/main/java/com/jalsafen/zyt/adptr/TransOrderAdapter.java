/*
 * Supplies a ListView with one row per TransOrderVO, using the list and row layout the caller
 * passes in and reusing row views through a holder kept in each view's tag. Each row shows the
 * amount after a currency sign, the creation time, a receipt badge chosen by haveSignPic, and a
 * status badge. The status badge is red for a fixed set of status strings and green for any other
 * value. A null list is shown as an empty list.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.TransOrderVO;

import java.util.List;

public class TransOrderAdapter extends BaseAdapter {

	private List<TransOrderVO> orders;

	private Context context;
	
	private int layoutRes;

	/**
	 * The list is kept by reference, so the caller can change its contents and then call
	 * notifyDataSetChanged to refresh the rows.
	 */
	public TransOrderAdapter(Context mContext, List<TransOrderVO> orders, int layoutRes) {
		this.layoutRes = layoutRes;
		this.orders = orders;
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders == null ? null : orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id does not stay with an order when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransOrderViewHolder holder;
		// Child views are looked up only when a fresh row is inflated. A recycled row gets its
		// holder back from the tag set below, so every new row must get that tag.
		if (convertView == null) {
			holder = new TransOrderViewHolder();
			convertView = View.inflate(context, layoutRes, null);
			holder.amountText = (TextView) convertView.findViewById(R.id.trans_order_item_n_money);
			holder.signText = (TextView) convertView.findViewById(R.id.trans_order_item_n_sigin);
			holder.stateText = (TextView) convertView.findViewById(R.id.trans_order_item_n_state);
			holder.timeText = (TextView) convertView.findViewById(R.id.trans_order_item_n_time);
			convertView.setTag(holder);
		} else {
			holder = (TransOrderViewHolder) convertView.getTag();
		}
		TransOrderVO vo = orders.get(position);
		// Both branches set the background, the color and the text, so a recycled row never keeps
		// the previous order's receipt badge.
		if (vo.haveSignPic == true) {
			holder.signText.setBackgroundResource(R.drawable.stoke_green_soild_gray);
			holder.signText.setTextColor(context.getResources().getColor(R.color.green));
			holder.signText.setText("电子小票");
		} else {
			holder.signText.setBackgroundResource(R.drawable.stoke_red_soild_gray);
			holder.signText.setTextColor(context.getResources().getColor(R.color.red));
			holder.signText.setText("无小票");
		}
		// The constant is the receiver of each equals call, so a null status never throws and gets
		// the green badge. For example, "REVERSALED" gives red and "SUCCESS" gives green.
		if ("REPEAL".equals(vo.status) || "TRADED".equals(vo.status) || "TRADE".equals(vo.status) || "REVERSALED".equals(vo.status)
				|| "INIT".equals(vo.status)) {
			holder.stateText.setBackgroundResource(R.drawable.stoke_red_soild_gray);
			holder.stateText.setTextColor(context.getResources().getColor(R.color.red));
			holder.stateText.setText("失败");
		} else {
			holder.stateText.setBackgroundResource(R.drawable.stoke_green_soild_gray);
			holder.stateText.setTextColor(context.getResources().getColor(R.color.green));
			holder.stateText.setText("成功");
		}
		// The amount is joined as its string form after the sign, so 12.5 is shown as "¥ 12.5".
		holder.amountText.setText(String.format("¥ " + vo.amount + ""));
		holder.timeText.setText(vo.createTime);
		return convertView;
	}

	/**
	 * Caches the four TextViews of one row so that binding a row does no view lookups.
	 */
	class TransOrderViewHolder {
		public TextView amountText;
		public TextView stateText;
		public TextView signText;
		public TextView timeText;
	}
}
