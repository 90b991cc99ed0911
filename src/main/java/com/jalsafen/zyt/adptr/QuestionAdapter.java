/*
 * Binds question records to rows that show the question and the answer rendered from HTML. Only
 * the last row shows a call link. Clicking it starts a phone call to a number read from resources
 * when the adapter is built. A single click listener instance is shared by whichever row is
 * currently last.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.QuestionVO;

import java.util.List;

/**
 * 普通问题列表Adapter
 */
public class QuestionAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<QuestionVO> questions;
	private int layoutRes;//item的布局资源id
	/**
	 * Created once in the constructor and attached only to the last row's call layout.
	 */
	private CallClickListener telClickListener;
	
	/**
	 * 拨打电话监听器
	 */
	class CallClickListener implements OnClickListener
	{
	    private String telNumber;
	    private Context context;
	    CallClickListener(Context context, String telNumber)
	    {
	        this.telNumber = telNumber;
	        this.context = context;
	    }
	    @Override
        public void onClick(View v)
        {
	        // ACTION_CALL places the call directly instead of opening the dialer, and Android
	        // requires the CALL_PHONE permission for it.
	        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
			context.startActivity(intent);
        }
	}
	
	public QuestionAdapter(Context context, List<QuestionVO> questions, int layoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.questions = questions;
		// The phone number is read from the os_droid_tel resource once, so changes to it apply
		// only to adapters built afterwards.
		this.telClickListener = new CallClickListener(context, context.getString(R.string.os_droid_tel));
	}

	@Override
	public int getCount()
	{
		// A null list reports zero rows; getView also relies on questions.size() for its last-row
		// check.
		return questions == null ? 0 : questions.size();
	}

	@Override
	public Object getItem(int position)
	{
		return questions == null ? null : questions.get(position);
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
			convertView = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.questionText  = (TextView)convertView.findViewById(R.id.d_question_001);
			holder.answerText    = (TextView)convertView.findViewById(R.id.d_answer_001);
			holder.telLayout     = (LinearLayout)convertView.findViewById(R.id.serv_to_tel);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		QuestionVO question = questions.get(position);
		// Both texts are parsed as HTML, so markup in the records displays as formatting rather
		// than as raw tags.
		holder.questionText.setText(Html.fromHtml(question.question));
		holder.answerText.setText(Html.fromHtml(question.answer));
		// 列表显示到最后一条数据的时候，显示打电话链接
		if ( position == questions.size()-1 )
		{
		    // With 5 questions, only position 4 reaches this branch.
		    holder.telLayout.setVisibility(View.VISIBLE);
		    holder.telLayout.setOnClickListener(telClickListener);
		}else
		{
		    holder.telLayout.setVisibility(View.GONE);
		    // Rows are recycled, so a view that was once the last row has its link hidden and its
		    // listener removed when it shows another position.
		    holder.telLayout.setOnClickListener(null);
		}
		return convertView;
	}
	
	static class ViewHolder 
	{  
		public TextView questionText;
		public TextView answerText;  
		public LinearLayout telLayout;  
	}  
}
