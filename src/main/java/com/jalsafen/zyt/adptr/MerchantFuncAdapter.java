/*
 * Shows merchant function entries using two row layouts. getItemViewType returns 1 for busType 20
 * and 0 for anything else. getViewTypeCount reports 2, so the list only hands getView a recycled
 * row of the same type, and that is what makes each tag cast safe. Both types bind the title,
 * subtitle and left icon the same way. The second layout's holder also finds an extra title view,
 * which getView does not set.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.MerchantFuncVO;

import java.util.List;

public class MerchantFuncAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<MerchantFuncVO> funcs;

	public MerchantFuncAdapter(Context context, List<MerchantFuncVO> funcs)
	{
		this.inflater = LayoutInflater.from(context);
		this.funcs = funcs;
	}

	@Override
	public int getCount()
	{
		return funcs == null ? 0 : funcs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return funcs == null ? null : funcs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // Worked example: busType 20 gives type 1, and busType 5 gives type 0. The list must be
	    // non-null here because there is no null check.
	    int type = 0;
	    MerchantFuncVO func = funcs.get(position);
	    if ( func.busType != 20) // 20表示 关于我们
	        type = 0;
	    else
	        type = 1;
	    return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    ViewHolder holder = null;
        AboutUsViewHolder aboutUsViewHolder = null;
        // The type is worked out before inflation or reuse, so the inflated layout and the holder
        // cast both match the row's type.
        int type = getItemViewType(position);
		if ( convertView == null )
		{
		    switch (type) {
            case 0:
                convertView = inflater.inflate(R.layout.sub_merchant_listitem, null);
                holder = new ViewHolder();
                holder.titleText  = (TextView)convertView.findViewById(R.id.func_title_002);
                holder.subtitleText  = (TextView)convertView.findViewById(R.id.func_title_003);
                convertView.setTag(holder);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.sub_merchant_listitem_about_us, null);
                aboutUsViewHolder = new AboutUsViewHolder();
                aboutUsViewHolder.titleText  = (TextView)convertView.findViewById(R.id.func_title_002);
                aboutUsViewHolder.subtitleText  = (TextView)convertView.findViewById(R.id.func_title_003);
                aboutUsViewHolder.extraTitleText = (TextView)convertView.findViewById(R.id.func_title_005);
                convertView.setTag(aboutUsViewHolder);
                break;
            default:
                break;
            }
		}else
		{
		    // convertView always comes from a row of the same type, so its tag is the holder class
		    // that type created.
		    switch (type) {
            case 0:
                holder = (ViewHolder)convertView.getTag();
                break;
            case 1:
                aboutUsViewHolder = (AboutUsViewHolder)convertView.getTag();
                break;
            default:
                break;
		    }
		}
		MerchantFuncVO func = funcs.get(position);
		switch (type) {
        case 0:
            holder.titleText.setText(func.title);
            holder.subtitleText.setText(func.secondtitle);
            // For busType 39321, the icon comes from the Drawable object on the record. Every
            // other busType uses the iconId resource, and in the int overload a 0 means no
            // drawable on that side.
            if (func.busType == 39321) {
                holder.titleText.setCompoundDrawablesWithIntrinsicBounds(func.iconDrawable, null, null, null);
            } else {
                holder.titleText.setCompoundDrawablesWithIntrinsicBounds(func.iconId, 0, 0, 0);
            }
            break;
        case 1:
            aboutUsViewHolder.titleText.setText(func.title);
            aboutUsViewHolder.subtitleText.setText(func.secondtitle);
            if (func.busType == 39321) {
                aboutUsViewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(func.iconDrawable, null, null, null);
            } else {
                aboutUsViewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(func.iconId, 0, 0, 0);
            }
            break;
        default:
            break;
        }
		 
		return convertView;
	}

	/**
	 * This count must cover every value getItemViewType returns, which is 0 and 1. A third layout
	 * would require raising it.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	/**
	 * Holds the title and subtitle views for type 0 rows.
	 */
	static class ViewHolder 
	{
		public TextView titleText;
		public TextView subtitleText;
	}  
	
	static class AboutUsViewHolder 
	{
        public TextView titleText;
        public TextView subtitleText;
	    public TextView extraTitleText;
	}
}
