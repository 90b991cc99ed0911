/*
 * Rows are rebuilt from scratch on each setItems call, so weights set afterwards affect only the
 * next call. Text sizes are applied when a build*View method runs, so a size setter must come
 * before the build calls it should affect.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A vertical timeline: each TimeLineItem becomes a row of three columns (left, middle, right)
 * whose widths follow the column weights. The build*View methods wrap a column's view and give its
 * texts that column's size (sp); setItems lays the rows out in order.
 */
public class TimeLineView extends LinearLayout {
	/**
	 * These are relative shares of the row width: with weights 1, 2, 1, a 400 px row gives columns
	 * of 100, 200 and 100 px.
	 */
	private float leftWeight = 1, middleWeight = 1, rightWeight = 1;
	private float leftSize = 14, middleSize = 14, rightSize = 14;

	public TimeLineView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public TimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setColumnWeights(int left, int middle, int right) {
		leftWeight = left;
		middleWeight = middle;
		rightWeight = right;
	}

	public void setLeftSize(int sp) {
		leftSize = sp;
	}

	public void setMiddleSize(int sp) {
		middleSize = sp;
	}

	public void setRightSize(int sp) {
		rightSize = sp;
	}

	public View buildLeftView(Context context, View view) {
		return wrap(context, view, leftSize);
	}

	public View buildMiddleView(Context context, View view) {
		return wrap(context, view, middleSize);
	}

	public View buildRightView(Context context, View view) {
		return wrap(context, view, rightSize);
	}

	/** Replaces the rows with one row per item. */
	public void setItems(List<TimeLineItem> items) {
		// Clearing comes first, so a null list leaves the timeline empty.
		removeAllViews();
		if (items == null) {
			return;
		}
		for (TimeLineItem item : items) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			addColumn(row, item.leftView, leftWeight);
			addColumn(row, item.middleView, middleWeight);
			addColumn(row, item.rightView, rightWeight);
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void addColumn(LinearLayout row, View column, float weight) {
		if (column == null) {
			// An empty placeholder keeps the missing column's share, so the other columns stay
			// aligned with the other rows.
			column = new View(getContext());
		}
		// A view may have only one parent; detaching it lets the same item views be laid out again
		// by a later setItems call.
		if (column.getParent() instanceof ViewGroup) {
			((ViewGroup) column.getParent()).removeView(column);
		}
		// A width of 0 leaves all horizontal space to the weights.
		row.addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
	}

	private View wrap(Context context, View view, float sp) {
		applyTextSize(view, sp);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(VERTICAL);
		column.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return column;
	}

	/**
	 * It recurses through groups, so every TextView in the subtree gets the size, including
	 * subclasses such as Button.
	 */
	private static void applyTextSize(View view, float sp) {
		if (view instanceof TextView) {
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTextSize(group.getChildAt(i), sp);
			}
		}
	}
}
