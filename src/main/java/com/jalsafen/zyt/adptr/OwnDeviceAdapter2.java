/*
 * Lists devices as rows showing a device type and a POS serial number from each OwnDeviceVO. It
 * inflates the layout resource passed by the caller and reuses rows through a holder tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.OwnDeviceVO;

import java.util.List;

/**
 * 所有设备列表, adapter
 * 
 */
public class OwnDeviceAdapter2 extends BaseAdapter {

	private LayoutInflater inflater;
	private List<OwnDeviceVO> deviceList;

	public OwnDeviceAdapter2(Context context, List<OwnDeviceVO> deviceList,
			int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		// layoutRes is declared further down the class; field order has no effect on this
		// assignment.
		this.layoutRes = layoutRes;
		this.deviceList = deviceList;
	}

	@Override
	public int getCount() {
		return this.deviceList == null ? 0 : this.deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.deviceList == null ? null : this.deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null root, so the row layout's root layout params are not applied.
			convertView = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.type = (TextView) convertView.findViewById(R.id.dev_type_001);
			holder.serialNo = (TextView) convertView
					.findViewById(R.id.dev_sn_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OwnDeviceVO vo = this.deviceList.get(position);
		holder.type.setText(vo.type);
		// The serial-number view is filled from posSn.
		holder.serialNo.setText(vo.posSn);
		return convertView;
	}

	/**
	 * Row layout resource, set once by the constructor. It needs dev_type_001 and dev_sn_001, or
	 * the holder fields stay null and binding throws.
	 */
	private int layoutRes;

	static class ViewHolder {
		public TextView type;
		public TextView serialNo;
	}
}
