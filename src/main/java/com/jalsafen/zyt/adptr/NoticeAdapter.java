/*
 * Shows notices as rows of a sequence label and a title, read from NoticeVO fields. It uses a
 * caller-supplied layout that needs the notice_seq_001 and notice_title_001 views. Inflated rows
 * keep both views in a holder tag for reuse.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.NoticeVO;

import java.util.List;

/**
 * 公告列表adapter
 * 
 */
public class NoticeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int layoutRes;
	private List<NoticeVO> noticeList;

	public NoticeAdapter(Context context, List<NoticeVO> noticeList,
			int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.noticeList = noticeList;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, and getItem returns null for it.
		return this.noticeList == null ? 0 : this.noticeList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.noticeList == null ? null : this.noticeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null root, so layout params declared on the layout's root are not
			// applied.
			convertView = inflater.inflate(this.layoutRes, null);
			holder = new ViewHolder();
			holder.seq = (TextView) convertView
					.findViewById(R.id.notice_seq_001);
			holder.title = (TextView) convertView
					.findViewById(R.id.notice_title_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both views are set on every bind, so a recycled row shows only the current notice.
		NoticeVO vo = this.noticeList.get(position);
		holder.title.setText(vo.title);
		holder.seq.setText(vo.showSeq);
		return convertView;
	}

	static class ViewHolder {
		public TextView seq;
		public TextView title;
	}
}
