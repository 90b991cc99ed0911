/*
 * Header for pull-to-refresh: the inflated content starts at zero height and sits at the bottom
 * while the caller grows it with setVisibleHeight. setState swaps between an arrow and a progress
 * bar and flips the arrow with 180 ms rotations, choosing the animation from the previous state.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 下拉刷新列表头
 * 
 */
public class ListViewHeader extends LinearLayout {
    private LinearLayout container;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;

    private Animation rotateUp;
    private Animation rotateDown;

    /**
     * Duration in milliseconds of each arrow rotation.
     */
    private final int animDuration = 180;

    private int state = STATE_NORMAL;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_PREPARE = 1;
    public final static int STATE_LOADING = 2;

    public ListViewHeader(Context context) {
        super(context);

        init(context);
    }

    public ListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // Height 0 keeps the header hidden until setVisibleHeight grows it; bottom gravity keeps
        // the content at the lower edge meanwhile.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0);

        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.auto_listview_header,
                null);
        addView(container, params);
        setGravity(Gravity.BOTTOM);

        arrowView = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
        
        // Both rotations pivot on the arrow's center, and fillAfter keeps the end angle so the
        // arrow stays flipped after the animation.
        rotateUp = new RotateAnimation(0.0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF ,0.5f);
        rotateUp.setDuration(animDuration);
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-180f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(animDuration);
        rotateDown.setFillAfter(true);
       
    }
  

    public int getVisibleHeight() {
        return container.getHeight();
    }
    public void setState(int newState) {
		// Repeating the current state returns early so animations are not restarted.
		if (newState == state)
			return;
        
		// Loading hides the arrow and stops its animation; every other state shows the arrow and
		// hides the progress bar.
		if (newState == STATE_LOADING ) {
			arrowView.clearAnimation();
			arrowView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
        
        switch(newState){
	        case STATE_NORMAL:       
	        	// Leaving prepare rotates the arrow back down; leaving loading drops any kept
	        	// rotation instead.
	        	if (state == STATE_PREPARE) {
	        		arrowView.startAnimation(rotateDown);
	            }
	            if (state == STATE_LOADING) {
	            	arrowView.clearAnimation();
	            }
	            hintView.setText(R.string.ptr_release_to_refresh); 
	            break;
	        case STATE_PREPARE:
	        	if(state != STATE_PREPARE){
		        	arrowView.clearAnimation();
		            arrowView.startAnimation(rotateUp);
		            hintView.setText(R.string.ptr_release_to_refresh);
	        	}
	        	break;
	        case STATE_LOADING:
	        	hintView.setText(R.string.ptr_loading);
	        	break;
	        default:
        
        } 
        // Updated last because the switch above compares against the previous state.
        state = newState; 
    }
    
    public void setVisibleHeight(int height) {
        // Negative heights clamp to 0.
        if (height < 0)
            height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }


	
}
