/*
 * Binds Orders for an OrderScreen, which also acts as the click listener for each row's buttons.
 * Each button's tag is an OrderAction with code 1 for delete, 2 for sign-again or 3 for
 * check-ticket, together with the row's order. The screen tells these apart by reading the tag.
 * Labels and a color are read once in the constructor. Each row's look depends on businessType,
 * orderStatus, realCardNo and the device uid from AppContext.
 */
package com.jalsafen.zyt.adptr.order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private List<Order> orders;

	private OrderScreen screen;

	/**
	 * Resource strings and the color are cached here so that binding a row does no resource
	 * lookups for them.
	 */
	private String rmbFormat;
	private LayoutInflater inflater;

	private String accountLabel;
	private String repealedLabel;
	private String initLabel;
	private String unknownLabel;
	private String settledLabel;
	private int blackColor;

	/**
	 * The screen is kept because its resources give the title colors and because it is the
	 * listener set on every button.
	 */
	public OrderListAdapter(OrderScreen screen, List<Order> orders) {
		this.orders = orders;
		this.screen = screen;
		rmbFormat = screen.getString(R.string.rmb2);
		inflater = LayoutInflater.from(screen);
		accountLabel = screen.getString(R.string.account);
		repealedLabel = screen.getString(R.string.repealed);
		initLabel = screen.getString(R.string.order_type_map_init);
		unknownLabel = screen.getString(R.string.order_type_map_unknown);
		settledLabel = screen.getString(R.string.order_type_map_settled);
		blackColor = screen.getResources().getColor(R.color.black_text);
	}

	/**
	 * Swaps the backing list without notifying, so the caller must call notifyDataSetChanged.
	 */
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	@Override
	public int getCount() {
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
		OrderListViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_list_item, null);
			holder = new OrderListViewHolder();
			holder.amountText = (TextView) convertView.findViewById(R.id.amount);
			holder.cardNoText = (TextView) convertView.findViewById(R.id.card_no);
			holder.orderTimeText = (TextView) convertView.findViewById(R.id.order_time);
			holder.orderStatusText = (TextView) convertView.findViewById(R.id.order_status);
			holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
			holder.signAgainButton = (Button) convertView.findViewById(R.id.signAgain);
			holder.checkTicketButton = (Button) convertView.findViewById(R.id.check_small_ticket);
			holder.cardNoTitleText = (TextView) convertView.findViewById(R.id.card_no_title);
			convertView.setTag(holder);
		} else {
			holder = (OrderListViewHolder) convertView.getTag();
		}
		Order o = orders.get(position);
		holder.amountText.setText(String.format(rmbFormat, o.amount));
		// For "WX" the card number is hidden with INVISIBLE, which keeps its space in the layout,
		// and the title turns green with a fixed label. Every other type shows the number under a
		// gray title. Both branches set visibility and color, so recycled rows are reset.
		if ("WX".equals(o.businessType)) {
			holder.cardNoText.setVisibility(View.INVISIBLE);
			holder.cardNoTitleText.setTextColor(screen.getResources().getColor(R.color.green));
			holder.cardNoTitleText.setText("微信支付");
		} else {
			holder.cardNoText.setVisibility(View.VISIBLE);
			holder.cardNoTitleText.setTextColor(screen.getResources().getColor(R.color.gray_text));
			holder.cardNoText.setText(o.cardNo);
			holder.cardNoTitleText.setText("卡号: ");
		}
		holder.cardNoText.setText(o.cardNo);
		holder.orderTimeText.setText(o.orderTime);
		// The status mapping is "SUCCESS", "ACCOUNT" and "SETTLED" to settledLabel, "REPEAL" to
		// repealedLabel, "TRADED" and "TRADE" to initLabel, and any other value, null included, to
		// unknownLabel. Only the last two branches set the text color, to black. The delete button
		// is GONE in every branch.
		if ("SUCCESS".equals(o.orderStatus)) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.orderStatusText.setVisibility(View.VISIBLE);
			holder.orderStatusText.setText(settledLabel);
		} else if ("ACCOUNT".equals(o.orderStatus)
				|| "SETTLED".equals(o.orderStatus)) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.orderStatusText.setVisibility(View.VISIBLE);
			holder.orderStatusText.setText(settledLabel);
		} else if ("REPEAL".equals(o.orderStatus)) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.orderStatusText.setVisibility(View.VISIBLE);
			holder.orderStatusText.setText(repealedLabel);
		} else if (("TRADED".equals(o.orderStatus)
				|| "TRADE".equals(o.orderStatus))) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.orderStatusText.setVisibility(View.VISIBLE);
			holder.orderStatusText.setText(initLabel);
			holder.orderStatusText.setTextColor(blackColor);
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.orderStatusText.setVisibility(View.VISIBLE);
			holder.orderStatusText.setText(unknownLabel);
			holder.orderStatusText.setTextColor(blackColor);
		}
		// The delete button always gets its listener and a code-1 tag, even though every status
		// branch hides it.
		OrderAction repeal = new OrderAction();
		repeal.action = 1;
		repeal.order = o;
		holder.deleteButton.setOnClickListener(screen);
		holder.deleteButton.setTag(repeal);
		// The test is only against the empty string, so a null realCardNo also shows the
		// sign-again button.
		if (!"".equals(o.realCardNo)) {
			holder.signAgainButton.setVisibility(View.VISIBLE);
			// A new OrderAction is made on each bind, so a recycled button's tag always points to
			// the order now shown, not the one it was first bound to.
			OrderAction oa = new OrderAction();
			oa.action = 2;
			oa.order = o;
			holder.signAgainButton.setOnClickListener(screen);
			holder.signAgainButton.setTag(oa);
		} else {
			holder.signAgainButton.setVisibility(View.GONE);
		}
		// the ticket button is only shown to a fixed set of accounts
		if (AppContext.getDeviceUid().equals("10000000001") || AppContext.getDeviceUid().equals("10000000002")
				|| AppContext.getDeviceUid().equals("10000000003") || AppContext.getDeviceUid().equals("10000000004")
				|| AppContext.getDeviceUid().equals("10000000005") || AppContext.getDeviceUid().equals("10000000006")) {
			// The ticket button is tagged with action code 3. getDeviceUid is the receiver of each
			// equals call, so it must not return null.
			holder.checkTicketButton.setVisibility(View.VISIBLE);
			OrderAction oa = new OrderAction();
			oa.action = 3;
			oa.order = o;
			holder.checkTicketButton.setOnClickListener(screen);
			holder.checkTicketButton.setTag(oa);
		} else {
			holder.checkTicketButton.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds every view that getView changes in one order row, including the card-number title,
	 * which is changed only for the "WX" type.
	 */
	class OrderListViewHolder {
		TextView amountText;
		TextView cardNoText;
		TextView orderTimeText;
		Button deleteButton;
		Button signAgainButton;
		Button checkTicketButton;
		TextView orderStatusText;
		TextView cardNoTitleText;
	}
}
