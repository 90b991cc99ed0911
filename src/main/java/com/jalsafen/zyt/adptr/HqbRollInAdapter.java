/*
 * Binds roll-in records to rows with an amount, a status label, a time and, for cancellable
 * orders, a cancel button. A button click does not cancel anything here. It posts a Message with
 * what set to 1 and the record under the key "lidata" to the handler given to the constructor, and
 * the owner of that handler decides what happens next. Rows reuse a ViewHolder kept in the view
 * tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.HqbRollinVO;

import java.util.List;

/**
 * 负责活期通转入列表
 */
public class HqbRollInAdapter extends BaseAdapter
{
	private Context context;
	private List<HqbRollinVO> rollIns;
	private int layoutRes;//item的布局资源id
	/**
	 * Receives the cancel requests from row buttons. It is used only when a record has allowCancel
	 * set to "Y".
	 */
	private Handler handler;

	public HqbRollInAdapter(Context context, List<HqbRollinVO> rollIns, int layoutRes, Handler handler)
	{
		this.layoutRes = layoutRes;
		this.rollIns = rollIns;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public int getCount()
	{
		return rollIns == null ? 0 : rollIns.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rollIns == null ? null : rollIns.get(position);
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
		if (convertView == null)
		{
			convertView = View.inflate(context, layoutRes, null);
			holder = new ViewHolder();
			holder.amountText = (TextView) convertView.findViewById(R.id.hqb_deposit_money_001);
			holder.statusText = (TextView) convertView.findViewById(R.id.hqb_deposit_status_001);
			holder.timeText = (TextView) convertView.findViewById(R.id.hqb_deposit_time_001);
			holder.cancelButton = (Button) convertView.findViewById(R.id.hqb_deposit_pic_img);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final HqbRollinVO rollIn = rollIns.get(position);
		holder.amountText.setText("\uFFE5" + rollIn.amount);
		// SUCCESS and REVOKED each get their own label. Any other order status, including null,
		// gets the fail label.
		if ("SUCCESS".equals(rollIn.orderStatus))
		{
			holder.statusText.setText(R.string.settle_type_map_success);
		}
		else if ("REVOKED".equals(rollIn.orderStatus))
		{
			holder.statusText.setText(R.string.hqb_rollin_revoked);
		}
		else
		{
			holder.statusText.setText(R.string.settle_type_map_fail);
		}
		holder.timeText.setText(rollIn.createTime);
		
		// Only the exact value "Y" shows the button. "N", null or any other value sets it to GONE,
		// so it takes no space in the row.
		if ( "Y".equals(rollIn.allowCancel) )
		{
			holder.cancelButton.setVisibility(View.VISIBLE);
			holder.cancelButton.setFocusable(true);
			// A new listener is created on every bind and captures this position's final rollIn. A
			// recycled row therefore always sends the record it currently shows.
			holder.cancelButton.setOnClickListener(new OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
				{
					// Each click builds a fresh Message and Bundle. putSerializable accepts only
					// Serializable values, so HqbRollinVO has to remain Serializable for this to
					// compile.
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putSerializable("lidata", rollIn);
					msg.setData(data);
					handler.sendMessage(msg);
			    }
			});
		}else
		{
			holder.cancelButton.setVisibility(View.GONE);
		}

		// The record is stored on the button as a tag on every bind, whether the button is shown
		// or hidden.
		holder.cancelButton.setTag(rollIn);
		return convertView;   
	}

	class ViewHolder
	{
		TextView amountText;
		TextView timeText;
		TextView statusText;
		Button cancelButton;
	}
}
