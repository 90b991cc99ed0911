/*
 * Footer for a list that shows either a progress bar or a hint text chosen by state. It lets the
 * caller shift or collapse its content by editing the content view's layout params.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

public class ListViewFooter extends LinearLayout {
	private View contentView;
	private View progressBar;
	private TextView hintView;
	
	private int state = STATE_NORMAL;
	
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	 public final static int STATE_FULL = 3;
	 public final static int STATE_EMPTY = 4;
	 public final static int STATE_ERR = 5;
	private Context context;
	
	public ListViewFooter(Context context) {
		super(context);
		init(context);
	}
	
	public ListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(this.context).inflate(
            R.layout.auto_listview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(	LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
		contentView = (View) moreView.findViewById(R.id.xlistview_footer_content);
		progressBar = (View) moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}
	public int getState() {
	    return state;
	}
	/**
	 * Hides both views, then shows what this state needs: loading shows only the progress bar, and
	 * ready, full, empty and error show their own texts. Any other value, including STATE_NORMAL,
	 * shows the load-more text.
	 */
	public void setState(int state) {
		this.state = state;        
        hintView.setVisibility(View.INVISIBLE);       
        progressBar.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
        	hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.ptr_footer_release_to_more);            
        } else if (state == STATE_LOADING) {
            progressBar.setVisibility(View.VISIBLE);        
        }else if (state == STATE_FULL) {
        	hintView.setVisibility(View.VISIBLE);
        	hintView.setText(R.string.ptr_footer_full);
        }
        else if (state == STATE_EMPTY) {
        	hintView.setVisibility(View.VISIBLE);
        	hintView.setText(R.string.ptr_footer_empty);
        }
        else if (state == STATE_ERR) {
        	hintView.setVisibility(View.VISIBLE);
        	hintView.setText(R.string.ptr_footer_err);
        }
        else {
        	hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.ptr_footer_more);
        }
	}

	public int getBottomMargin() {
		// The cast requires the content view's params to be LinearLayout params.
		LayoutParams lp = (LayoutParams)contentView
				.getLayoutParams();
		return lp.bottomMargin;
	}
	
	public void setBottomMargin(int height) {
		// Negative heights are ignored, leaving the margin unchanged.
		if (height < 0) 
		    return ;
		LayoutParams lp = (LayoutParams)contentView
				.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	
	public void hideContent() {
		LayoutParams lp = (LayoutParams)contentView
				.getLayoutParams();
		// Zero height collapses the content while the footer stays attached; showContent restores
		// wrap-content height.
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}
	
	
	public void showContent() {
		LayoutParams lp = (LayoutParams)contentView
				.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}
	
}
