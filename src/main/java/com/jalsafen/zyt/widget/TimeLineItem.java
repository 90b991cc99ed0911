package com.jalsafen.zyt.widget;

import android.view.View;

/**
 * One row of a TimeLineView: the date column, the node with its connectors, and the text column.
 */
public class TimeLineItem {
	public View leftView;
	public View middleView;
	public View rightView;
}
