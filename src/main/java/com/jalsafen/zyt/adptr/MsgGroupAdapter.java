/*
 * Lists message groups, each row showing an icon, a small read-state icon, a title and a time, all
 * taken straight from a MsgGroupData entry. Rows are reused through a tag-held holder. The divider
 * is hidden under the last row only, and the no-open text is hidden on every bind.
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
import com.jalsafen.utils.client.bean.MsgGroupData;

import java.util.List;

/**
 * 消息中心首页, adapter
 * 
 */
public class MsgGroupAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<MsgGroupData> groupList;

	public MsgGroupAdapter(Context context, List<MsgGroupData> groupList) {
		this.context = context;
		this.groupList = groupList;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return groupList == null ? 0 : groupList.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null here, matching the zero count from getCount.
		return groupList == null ? null : groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_msg_group_item, parent,
					false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.readIcon = (ImageView) convertView
					.findViewById(R.id.iv_read);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			// The cast to View is a plain widening of the findViewById result.
			holder.divider = (View) convertView.findViewById(R.id.msg_div);
			holder.noOpenText = (TextView) convertView
					.findViewById(R.id.tv_no_open);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MsgGroupData data = groupList.get(position);
		// Drawables are set as given; a null drawable leaves the image view empty.
		holder.icon.setImageDrawable(data.iconDrawable);
		holder.readIcon.setImageDrawable(data.iconReadDrawable);
		holder.title.setText(data.title);
		holder.time.setText(data.time);
		// position + 1 equals the size only on the last row: for example, position 4 in a list of
		// 5. Only that row loses its divider, and the else branch restores it on rows recycled
		// from the end.
		if (groupList.size() == position + 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		// Hidden on every bind, recycled rows included, so this adapter never shows the no-open
		// text.
		holder.noOpenText.setVisibility(View.GONE);

		return convertView;
	}

	static class ViewHolder {
		public ImageView icon; // 大图标
		public ImageView readIcon; // 已读小图标
		public TextView title;
		public TextView time;
		public View divider;
		public TextView noOpenText;// 未发过公告显示
	}
}
