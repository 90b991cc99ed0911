/*
 * Binds HqbProfitVO records to rows that show the income date and the amount. Rows are inflated
 * with the owning fragment's activity and reuse a ViewHolder kept in the view tag.
 */
package com.jalsafen.zyt.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.HqbProfitVO;
import com.jalsafen.zyt.ui.UIHqbProfitList;

import java.util.List;

/**
 * 负责活期通收益明细列表
 */
public class HqbProfitAdapter extends BaseAdapter
{
	/**
	 * The fragment is stored instead of a Context, and getActivity is called each time a row is
	 * inflated. The fragment therefore has to be attached to an activity while the list draws new
	 * rows.
	 */
	private UIHqbProfitList fragment;
	private List<HqbProfitVO> profits;
	private int layoutRes;//item的布局资源id
	
	public HqbProfitAdapter(UIHqbProfitList fragment, List<HqbProfitVO> profits, int layoutRes)
	{
		this.layoutRes = layoutRes;
		this.profits = profits;
		this.fragment = fragment;
	}

	@Override
	public int getCount()
	{
		// A null list reports zero rows, which keeps getView from ever reading it.
		return profits == null ? 0 : profits.size();
	}

	@Override
	public Object getItem(int position)
	{
		return profits == null ? null : profits.get(position);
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
			convertView = View.inflate(fragment.getActivity(), layoutRes, null);
			holder = new ViewHolder();
			holder.dateText  = (TextView)convertView.findViewById(R.id.hqb_hitory_createtime);
			holder.amountText    = (TextView)convertView.findViewById(R.id.hqb_hitory_amount);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		HqbProfitVO profit = profits.get(position);
		// The amount is concatenated after a currency sign; the date is shown exactly as stored.
		holder.amountText.setText("\uFFE5"+profit.incomeAmount);
		holder.dateText.setText(profit.incomeDate);
		return convertView;
	}
	
	/**
	 * Holds the two text views found at inflate time. As a non-static inner class, it keeps a
	 * reference to the adapter.
	 */
	class ViewHolder 
	{  
        TextView dateText;
		TextView amountText;  
	}  
}
