/*
 * Lists Point3D entries as rows with a title and an icon. z is the title text, index is the image
 * resource id, and y is copied into the row's holder as itemId. A click handler can then read y
 * back from the view's tag. The list starts empty and is replaced as a whole through setItems.
 */
package com.jalsafen.zyt.adptr.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.Point3D;

import java.util.ArrayList;
import java.util.List;

public class FunctionListAdapter extends BaseAdapter {

	private List<Point3D> items = new ArrayList<Point3D>();

	private LayoutInflater inflater;

	public FunctionListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is swapped without notifying the view, so the caller must call notifyDataSetChanged
	 * afterwards. Passing null makes the count zero.
	 */
	public void setItems(List<Point3D> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		// A holder is made on every call, but for a recycled row it is replaced at once by the one
		// stored in the tag.
		FunctionViewHolder holder = new FunctionViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.simple_list_item_1, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.func_title_055);
			holder.iconView = (ImageView) convertView.findViewById(R.id.func_next_055);
			holder.itemId = items.get(position).y;
			convertView.setTag(holder);
		} else {
			holder = (FunctionViewHolder) convertView.getTag();
		}
		if (items != null) {
			holder.titleText.setText(items.get(position).z);
			holder.iconView.setImageResource(items.get(position).index);
			// itemId is written again on every bind, so a recycled row's tag always reports y for
			// the position it now shows, not the one it was first made for.
			holder.itemId = items.get(position).y;
		}
		return convertView;
	}

	public class FunctionViewHolder {
		/**
		 * Public so that code outside the adapter, holding only the row view, can read the item's
		 * y value through getTag.
		 */
		public int itemId;

		private TextView titleText;

		private ImageView iconView;
	}
}
