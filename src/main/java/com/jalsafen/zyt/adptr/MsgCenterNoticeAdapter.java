/*
 * Binds announcement records to rows with a time, title, HTML content and an unread marker.
 * Tapping the title, the content or the detail area opens UIWebShow. Each tap passes the whole
 * list as a Serializable extra and the tapped position as a string, so the detail screen can pick
 * out the record. Rows are reused through a tag-held holder. Each bind sets the listeners, title,
 * content, marker visibility and text colours again.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.zyt.ui.UIWebShow;

import java.io.Serializable;
import java.util.List;

/**
 * 消息中心公告adapter数据
 */
public class MsgCenterNoticeAdapter extends BaseAdapter {

	/**
	 * Held per instance: the context passed to this adapter's constructor inflates rows, reads
	 * colours and starts the detail screen.
	 */
	private Context appContext;
	private LayoutInflater inflater;
	private List<MsgCenterListVO> msgList;
	/**
	 * Set to the record being bound at the start of each getView and read only during that call.
	 * The click listeners use their own captured position against msgList instead.
	 */
	private MsgCenterListVO currentVo;

	public MsgCenterNoticeAdapter(Context appContext,
			List<MsgCenterListVO> msgList) {
		MsgCenterNoticeAdapter.this.appContext = appContext;
		MsgCenterNoticeAdapter.this.inflater = LayoutInflater
				.from(MsgCenterNoticeAdapter.this.appContext);
		MsgCenterNoticeAdapter.this.msgList = msgList;
	}

	@Override
	public int getCount() {
		return msgList == null ? 0 : msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Row views are found once per inflated row and reached afterwards through the view tag.
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.msg_center_gong_gao_item,
					parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.detailView = (TextView) convertView
					.findViewById(R.id.tv_look_detail);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_content); // 点击进入公告详情
			holder.readIcon = (ImageView) convertView
					.findViewById(R.id.iv_youxuan_notice_read);
			holder.readLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_look_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		currentVo = msgList.get(position);
		// position is final, so each listener keeps the index it was bound with. Rebinding a
		// recycled row replaces the listener with one for the new position.
		holder.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(appContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				// The cast needs the constructor's list to be a Serializable List implementation;
				// otherwise the tap throws ClassCastException.
				intent.putExtra("mGongaoData", (Serializable) msgList);
				// Concatenating with an empty string sends the index as a String extra rather than
				// an int.
				intent.putExtra("position", position + "");
				intent.putExtra("type", "msgcenter");// 从哪个页面进来的
				appContext.startActivity(intent);
			}
		});
		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(appContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable) msgList);
				intent.putExtra("position", position + "");

				AppLog.debug("click position" + position);
				AppLog.debug("click position data" + msgList.get(position).title);

				intent.putExtra("type", "msgcenter");// 从哪个页面进来的
				appContext.startActivity(intent);
			}
		});
		holder.readLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(appContext, UIWebShow.class);
				intent.putExtra("title", "公告详情");
				intent.putExtra("mGongaoData", (Serializable) msgList);
				intent.putExtra("position", position + "");
				intent.putExtra("type", "msgcenter");// 从哪个页面进来的
				appContext.startActivity(intent);
			}
		});

		holder.readLayout.setTag(currentVo.id);
		try
		{
			// 解析数据
			String gonggaoTime = currentVo.sendTime;
			AppLog.debug("gonggao format time" + gonggaoTime);
			// Same parsing as the finance list, applied to sendTime: yyyy-MM-dd HH:mm:ss style
			// text becomes MM月dd日 HH:mm. A null value or a missing separator throws and is caught
			// below.
			String mouth = gonggaoTime.split("-")[1];
			AppLog.debug("gonggao mouth" + mouth + "月");

			String day = gonggaoTime.split("-")[2].split(" ")[0];
			AppLog.debug("gonggao day" + day + "日");

			String hourAndMinte = gonggaoTime.split(" ")[1];// 12:21:12
			String resultTime = hourAndMinte.split(":")[0] + ":"
					+ hourAndMinte.split(":")[1];

			String totalTime = mouth + "月" + day + "日" + " " + resultTime;// 11月21日
																			// 20:23

			holder.time.setText(totalTime);
		} catch (Exception e) {
			// On a parse failure only the time view is skipped; title, content and read state are
			// still bound.
			AppLog.error( "process time format time exception" + e);
		}
		holder.title.setText(currentVo.title);
		// contentTxt is rendered as HTML. When it is null the content view is cleared.
		if (currentVo.contentTxt != null) {
			holder.content.setText(Html.fromHtml(currentVo.contentTxt));
		} else {
			holder.content.setText("");
		}

		// A userRead of 0 shows the marker icon and gives content, title and detail text their
		// message colours. Any other value hides the icon and greys all three. Both branches set
		// all four properties, so a recycled row never keeps the previous record's look.
		if (currentVo.userRead == 0) {
			holder.readIcon.setVisibility(View.VISIBLE);
			holder.content.setTextColor(appContext.getResources().getColor(
					R.color.msg_center_dialog_text));
			holder.title.setTextColor(appContext.getResources().getColor(
					R.color.msg_center_text_black));
			holder.detailView.setTextColor(appContext.getResources().getColor(
					R.color.msg_center_text_black));

		}
		else {
			holder.readIcon.setVisibility(View.GONE);
			holder.content.setTextColor(appContext.getResources().getColor(
					R.color.gray_text));
			holder.title.setTextColor(appContext.getResources().getColor(
					R.color.gray_text));
			holder.detailView.setTextColor(appContext.getResources().getColor(
					R.color.gray_text));
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView time;
		public TextView title;
		public TextView content;
		public ImageView readIcon;
		public RelativeLayout readLayout;
		public TextView detailView;
	}
}
