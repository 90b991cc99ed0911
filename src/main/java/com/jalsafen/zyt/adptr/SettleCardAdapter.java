/*
 * Lists settlement cards with a sequence label, bank name, account number, an optional starting
 * settle amount and a priority label. The three label templates are loaded from string resources
 * once in the constructor. Each is filled by String.format with one SettleCardVO field. Views are
 * reused through a holder tag, so every bind sets each view again.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.SettleCardVO;

import java.util.List;

/**
 * 结算卡设置, adapter
 */
public class SettleCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int layoutRes;
	/**
	 * Each template must accept the type of the field it is formatted with, or String.format
	 * throws IllegalFormatConversionException.
	 */
	private String seqFormat, amountFormat, priorityFormat;
	private List<SettleCardVO> cardList;

    public SettleCardAdapter(Context context, List<SettleCardVO> cardList, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.cardList = cardList;
        this.seqFormat = context.getString(R.string.sd_card_seq);
        this.amountFormat = context.getString(R.string.sd_settle_money);
        this.priorityFormat = context.getString(R.string.sd_card_priroity);
    }

    @Override
    public int getCount() {
        return this.cardList == null ? 0 : this.cardList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.cardList == null ? null : this.cardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null root, so the row layout's root layout params are not applied.
            convertView = inflater.inflate(this.layoutRes, null);
            holder = new ViewHolder();
            holder.seq = (TextView) convertView.findViewById(R.id.stc_seq_001);
            holder.priority = (TextView) convertView.findViewById(R.id.stc_priroity_001);
            holder.cardNo = (TextView) convertView.findViewById(R.id.stc_card_no_001);
            holder.amount = (TextView) convertView.findViewById(R.id.stc_amount_001);
            holder.bankName = (TextView) convertView.findViewById(R.id.stc_bank_001);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SettleCardVO vo = this.cardList.get(position);
        holder.seq.setText(String.format(this.seqFormat, vo.seq));
        holder.bankName.setText(vo.openBankName);
        holder.cardNo.setText(vo.bankAccountNo);
        // An empty or null startSettleAmount makes the amount view INVISIBLE, which keeps its
        // space in the layout, unlike GONE. The else branch sets VISIBLE again because a recycled
        // row may have been hidden. A value of 100 shows the amount template filled with 100.
        if (TextUtils.isEmpty(vo.startSettleAmount)){
        	holder.amount.setVisibility(View.INVISIBLE);
        } else {
        	holder.amount.setVisibility(View.VISIBLE);
        	holder.amount.setText(String.format(this.amountFormat, vo.startSettleAmount));
        }
        // Priority is formatted on every bind with no empty check, so a null priority is passed to
        // String.format as is.
        holder.priority.setText(String.format(this.priorityFormat, vo.priority));
        return convertView;
    }

    static class ViewHolder {
        public TextView seq;
        public TextView priority;
        public TextView cardNo;
        public TextView amount;
        public TextView bankName;
    }
}
