/*
 * Binds a list of Orders to the order_list_item layout, showing the amount through the rmb2
 * template, the card number and the order time. The layout's delete and sign-again buttons are
 * hidden on every bind. The status view is looked up but left as the layout defines it. Rows are
 * recycled through a holder in the tag.
 */
package com.jalsafen.zyt.adptr.order;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.Order;

import java.util.List;

public class OrderItemAdapter extends BaseAdapter {

	private List<Order> orders;

	private String amountFormat;
	private LayoutInflater inflater;

	/**
	 * The Activity is used only to read the amount template and to build the inflater. It is not
	 * kept as a field.
	 */
	public OrderItemAdapter(Activity screen, List<Order> orders) {
		this.orders = orders;
		amountFormat = screen.getString(R.string.rmb2);
		inflater = LayoutInflater.from(screen);
	}

	@Override
	public int getCount() {
		// A null list shows as empty, but getItem has no such guard and expects a real list.
		return orders != null ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		OrderItemViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_list_item, null);
			holder = new OrderItemViewHolder();
			holder.amountText = (TextView) convertView.findViewById(R.id.amount);
			holder.cardNoText = (TextView) convertView.findViewById(R.id.card_no);
			holder.orderTimeText = (TextView) convertView.findViewById(R.id.order_time);
			holder.orderStatusText = (TextView) convertView.findViewById(R.id.order_status);
			holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
			holder.signAgainButton = (Button) convertView.findViewById(R.id.signAgain);
			convertView.setTag(holder);
		} else {
			holder = (OrderItemViewHolder) convertView.getTag();
		}
		Order o = orders.get(position);
		// o.amount is the single argument to the rmb2 template and must suit its placeholder.
		holder.amountText.setText(String.format(amountFormat, o.amount));
		holder.cardNoText.setText(o.cardNo);
		holder.orderTimeText.setText(o.orderTime);
		// These two buttons come from the layout shared with OrderListAdapter, which can show
		// them. Here they are set to GONE every time so that no row ever shows them.
		holder.deleteButton.setVisibility(View.GONE);
		holder.signAgainButton.setVisibility(View.GONE);
		return convertView;
	}

	class OrderItemViewHolder {
		TextView amountText;
		TextView cardNoText;
		TextView orderTimeText;
		Button deleteButton;
		Button signAgainButton;
		TextView orderStatusText;
	}
}
