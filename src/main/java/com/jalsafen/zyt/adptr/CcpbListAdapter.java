/*
 * Binds a list of CCPBVO records to rows of a layout chosen by the caller. Each row shows a status
 * icon, a coloured status label, the card number, the time and the amount. The constructor reads
 * both status colours and both status texts from resources once, so getView only chooses between
 * the cached pairs. Each row's child views are kept in a ViewHolder stored as the view's tag, so
 * the id lookups run only when a row is first inflated.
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
import com.jalsafen.utils.client.bean.CCPBVO;

import java.util.List;

public class CcpbListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<CCPBVO> items;
	private int layoutResId;//item的布局资源id
	/**
	 * Both pairs are read once in the constructor. Records with status INIT or FAILED use the fail
	 * colour and text; every other record uses the success pair.
	 */
	private int successColor;
	private int failColor;
	private String successText;
	private String failText;
	
	public CcpbListAdapter(Context context, List<CCPBVO> items, int layoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
		this.items = items;
		failColor = context.getResources().getColor(R.color.orange);
		failText = context.getString(R.string.cp_fail_text);
		successColor = context.getResources().getColor(R.color.btn_green);
		successText = context.getString(R.string.cp_succ_text);
	}

	@Override
	public int getCount()
	{
		// A null list reports zero rows, so the list shows as empty instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if ( convertView == null )
		{
			// Inflating with a null parent means the item root's layout params are not resolved
			// against the list.
			convertView = inflater.inflate(layoutResId, null);
			holder = new ViewHolder();
			holder.statusIcon = (ImageView)convertView.findViewById(R.id.ccpb_status_001);
			holder.cardNoText = (TextView)convertView.findViewById(R.id.ccpb_cardno_001);
			holder.timeText = (TextView)convertView.findViewById(R.id.ccpb_time_001);
			holder.amountText = (TextView)convertView.findViewById(R.id.ccpb_amount_001);
			holder.statusText = (TextView)convertView.findViewById(R.id.ccpb_status_007);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// The framework only calls getView for positions below getCount, so a null list never
		// reaches this line.
		CCPBVO ccpbvo = items.get(position);
		// Two statuses render as failure. Any other value, including null, takes the success
		// branch; for example, "SUCCESS" or null both get the success icon.
		if("INIT".equals(ccpbvo.status))
		{
		    holder.statusIcon.setImageResource(R.drawable.icon_error);
            holder.statusText.setTextColor(failColor);
            holder.statusText.setText(failText);
		}
		else if("FAILED".equals(ccpbvo.status))
		{
			holder.statusIcon.setImageResource(R.drawable.icon_error);
			holder.statusText.setTextColor(failColor);
			holder.statusText.setText(failText);
		}else
		{
		    holder.statusIcon.setImageResource(R.drawable.icon_success);
			holder.statusText.setTextColor(successColor);
			holder.statusText.setText(successText);
		}
		holder.cardNoText.setText(ccpbvo.creditCardNo);
		holder.timeText.setText(ccpbvo.createTime);
		// Builds the text by concatenating a currency sign with the amount, so the field is used
		// in whatever form its toString gives.
		holder.amountText.setText("\u00A5"+ccpbvo.paybackAmount);
		return convertView;
	}
	
	/**
	 * Child views are found once per inflated row and reused on every later bind of that row.
	 */
	static class ViewHolder 
	{  
		public ImageView statusIcon;
		public TextView cardNoText;  
	    public TextView timeText;
	    public TextView amountText;
	    public TextView statusText;  
	}  
}
