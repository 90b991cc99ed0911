/*
 * Collects DeviceProfile entries found during a search and shows each one's address in a row. The
 * adapter owns its list, which starts empty. addItem is the only way to add entries; it rejects a
 * second device with the same name and then refreshes the view. getItemAt returns an entry already
 * typed as DeviceProfile.
 */
package com.jalsafen.zyt.adptr.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceProfile;

import java.util.ArrayList;
import java.util.List;

public class QposSearchAdapter extends BaseAdapter {

	public class QposSearchViewHolder {
		private TextView nameText;
	}

	private LayoutInflater inflater = null;
	private List<DeviceProfile> items;
	private Context context;

	public QposSearchAdapter(Context context) {
		super();
		this.context = context;
		items = new ArrayList<DeviceProfile>();
		// The inflater comes from the system service. getView fetches it again if it is ever null.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The same as getItem, but without the cast. The index must be within the list.
	 */
	public DeviceProfile getItemAt(int index) {
		return items.get(index);
	}

	/** Adds the device unless one with the same name is already listed. */
	public void addItem(DeviceProfile mItem) {
		// Scans every entry, with no early exit. Entries with a null name never match, so devices
		// without a name are always added. For example, with "A" already listed, another "A" is
		// skipped and a "B" is added.
		boolean isContain = false;
		if (!items.isEmpty()) {
			int len = items.size();
			for (int i = 0; i < len; i++) {
				DeviceProfile e = items.get(i);
				if (e.name != null && mItem != null && e.name.equals(mItem.name)) {
					isContain = true;
				}
			}
		}
		// A null argument is ignored, but notifyDataSetChanged still runs.
		if (!isContain && mItem != null) {
			items.add(mItem);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		QposSearchViewHolder holder = new QposSearchViewHolder();
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			convertView = inflater.inflate(R.layout.search_bt_listview_item, null);

			holder.nameText = (TextView) convertView.findViewById(R.id.tv_qpos_name);
			convertView.setTag(holder);

		} else {
			holder = (QposSearchViewHolder) convertView.getTag();
		}
		if (items != null) {
			// The address is what the row shows, not the name that addItem deduplicates by.
			holder.nameText.setText(items.get(position).address);
		}

		return convertView;
	}
}
