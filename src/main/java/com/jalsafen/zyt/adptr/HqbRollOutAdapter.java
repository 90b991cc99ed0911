/*
 * Binds roll-out records to rows that show an amount, a status label and a creation time. Rows are
 * inflated from the given Context and reuse a ViewHolder stored in the view tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.HqbRollOutVO;

import java.util.List;

/**
 * 负责活期通转出列表
 */
public class HqbRollOutAdapter extends BaseAdapter
{
	private Context context;
	private List<HqbRollOutVO> rollOuts;
	private int layoutRes;//item的布局资源id
	
	/**
	 * The parameter named fragment accepts any Context. It is used only to inflate rows.
	 */
	public HqbRollOutAdapter(Context fragment, List<HqbRollOutVO> rollOuts, int layoutRes)
	{
		this.layoutRes = layoutRes;
		this.rollOuts = rollOuts;
		this.context = fragment;
	}

	@Override
	public int getCount()
	{
		// A null list reports zero rows, so getView never reads it.
		return rollOuts == null ? 0 : rollOuts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rollOuts == null ? null : rollOuts.get(position);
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
			convertView = View.inflate(context, layoutRes, null);
			holder = new ViewHolder();
			holder.amountText  = (TextView)convertView.findViewById(R.id.hqb_rollout_money_003);
			holder.statusText    = (TextView)convertView.findViewById(R.id.hqb_rollout_status_001);
			holder.timeText    = (TextView)convertView.findViewById(R.id.hqb_rollout_time_001);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		HqbRollOutVO rollOut = rollOuts.get(position);
		// The amount is shown after a currency sign through plain string concatenation.
		holder.amountText.setText("\uFFE5"+rollOut.amount);
		// SUCCESS and SETTLED each map to their own label. Every other status, including null,
		// shows the fail label.
		if ( "SUCCESS".equals(rollOut.orderStatus))
		{
			holder.statusText.setText(R.string.settle_type_map_success);
		}else if ( "SETTLED".equals(rollOut.orderStatus))
		{
			holder.statusText.setText(R.string.hqb_rolloutlist_settlement);
		}else 
		{
			holder.statusText.setText(R.string.settle_type_map_fail);
		}
		holder.timeText.setText(rollOut.createTime);
		return convertView;
	}
	
	/**
	 * Caches the three text views for one row between binds.
	 */
	class ViewHolder 
	{  
		TextView amountText;  
		TextView statusText;  
		TextView timeText;
	}  
}
