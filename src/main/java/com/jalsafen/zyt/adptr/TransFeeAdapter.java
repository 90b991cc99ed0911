/*
 * Shows fee options as checkboxes in single-select or multi-select mode. The selection lives in
 * the static checkedStates map, keyed by list position and filled from each fee's isSlect flag in
 * the constructor. Being static, the map is shared by every instance and can be read from other
 * classes, and each new adapter replaces it. getView attaches a listener that writes each box
 * change into the map. In single-select mode, checking one box sets all other entries to false and
 * calls notifyDataSetChanged so the visible boxes redraw from the map.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.TransFee;

import java.util.HashMap;
import java.util.List;

/**
 * 显示费率列表到页面
 */
public class TransFeeAdapter extends BaseAdapter
{

    private List<TransFee> fees;
    private Context context;
    /**
     * Replaced on every construction or initCheckedStates call, and it holds one entry for each
     * index from 0 to fees.size()-1.
     */
    public static HashMap<Integer, Boolean> checkedStates;//页面选择状态 true 为勾选中 false为未勾选
    private int layoutRes;//传入的资源id R.layout.xxx 用来获得相应的布局对象
    /**
     * Set from the constructor's last argument; false switches to multi-select.
     */
    private boolean singleSelect = true; //记录是否是单选，为true表示为单选

    public TransFeeAdapter(Context context, List<TransFee> fees, int layoutRes, boolean bool)
    {
        this.layoutRes = layoutRes;
        this.fees = fees;
        this.context = context;
        this.singleSelect = bool;
        initCheckedStates();
    }

    /**
     * 初始化 所使用的checkedStates
     */
    public void initCheckedStates()
    {
        // The fee list must be non-null. This must run again after the list changes size, because
        // getView unboxes the entry for each position and a missing key would fail there.
        checkedStates = new HashMap<Integer, Boolean>();
        for (int i = 0; i < fees.size(); i++)
        {
            if (fees.get(i).isSlect)
            {
                checkedStates.put(i, true);// 当前已经被选中的条目 集体放入 checkedStates
            }
            else
            {
                checkedStates.put(i, false);
            }

        }
    }

    @Override
    public int getCount()
    {
        return fees == null ? null : fees.size();
    }

    @Override
    public Object getItem(int position)
    {
        return fees == null ? null : fees.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(context, layoutRes, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.change_transfree_list_item_checbox);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        final CheckBox checkBox = holder.checkBox;
        // The listener is replaced on every bind, so it always refers to this row's position. It
        // is installed before setChecked below, so that call also runs it whenever the stored
        // state differs from the recycled box's current state.
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (singleSelect)
                {
                    // In single-select mode, only a check event changes the map. Worked example:
                    // three rows with row 1 selected, and the user checks row 2. The map becomes
                    // {0:false, 1:false, 2:true}, and the redraw unchecks row 1.
                    if (checkBox.isChecked())
                    {
                        for (Integer key : checkedStates.keySet())// 所以的key均置为false
                                                                  // 即不选中状态
                        {
                            checkedStates.put(key, false);
                        }

                        // The other keys are cleared first, so exactly one entry is true after the
                        // loop.
                        checkedStates.put(position, true);// 将表示当前位置被选中checkbox
                                                          // 的键设为true
                        notifyDataSetChanged();// 更新页面中的数据state
                    }
                }// 如果是多选，则
                else
                {
                	// 将点击的此条目的位置信息记下
                    if (checkBox.isChecked())
                    {
                        // Multi-select only records this row's new state, and no redraw is needed
                        // because only this box changed.
                        checkedStates.put(position, true);
                    }
                    else
                    {
                    	checkedStates.put(position, false);
                    }
                }
            }
        });

        TransFee fee = fees.get(position);
        holder.checkBox.setText(fee.name);
        // The Boolean from the map is unboxed here, which is why every position needs an entry
        // from initCheckedStates.
        holder.checkBox.setChecked(checkedStates.get(position));// 根据 checkedStates
                                                                // 来显示页面的checkbox的选中情况

        return convertView;
    }

    /**
     * Holds the single checkbox, which also displays the fee name as its text.
     */
    static class ViewHolder
    {
        private CheckBox checkBox;
    }

}
