/*
 * Binds message-center records to rows that show a short time, a title and HTML content. Each
 * row's three text views are looked up once and kept in a holder tag, so recycled rows skip
 * findViewById. getView rewrites createTime from a dash-and-space separated timestamp into
 * month/day and hour:minute text. It renders contentTxt through Html.fromHtml, or clears the view
 * when it is null.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MsgCenterListVO;

import java.util.List;

/**
 * 消息中心理财adapter数据
 */
public class FinanceMsgAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<MsgCenterListVO> msgList;

	public FinanceMsgAdapter(Context context, List<MsgCenterListVO> msgList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.msgList = msgList;
	}

	@Override
	public int getCount() {
		return msgList == null ? 0 : msgList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so the record is only reachable through the list passed
		// to the constructor.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false keeps the root layout params
			// and leaves attaching the row to the list.
			convertView = inflater.inflate(R.layout.msg_center_li_cai_item,
					parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MsgCenterListVO vo = msgList.get(position);
		try
		{
			// 解析数据
			String leshouTime = vo.createTime;
			AppLog.debug("leshou format time" + leshouTime);
			// Splitting on '-' gives year, month, and day plus time, so index 1 is the month. Text
			// shaped yyyy-MM-dd HH:mm:ss ends up as MM月dd日 HH:mm, with the seconds dropped.
			String mouth = leshouTime.split("-")[1];
			AppLog.debug("leshou mouth" + mouth + "月");

			// The third dash part still carries the clock time, so it is cut at the first space to
			// leave only the day.
			String day = leshouTime.split("-")[2].split(" ")[0];
			AppLog.debug("leshou day" + day + "日");

			String hourAndMinte = leshouTime.split(" ")[1];// 12:21:12
			String resultTime = hourAndMinte.split(":")[0] + ":"
					+ hourAndMinte.split(":")[1];

			String totalTime = mouth + "月" + day + "日" + " " + resultTime;// 11月21日
																			// 20:23

			holder.time.setText(totalTime);
		} catch (Exception e) {
			// A null createTime, or one without the expected dashes, space or colon, throws inside
			// the try. The error is logged and the time view is not set for this bind.
			AppLog.error( "process time format time exception" + e);
		}
		holder.title.setText(vo.title);
		// contentTxt is rendered as HTML. When it is null the content view is cleared.
		if (vo.contentTxt != null) {
			holder.content.setText(Html.fromHtml(vo.contentTxt));
		} else {
			holder.content.setText("");
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView time;
		public TextView title;
		public TextView content;
	}
}
