/*
 * Single-method callback that tells a caller an action has happened.
 */
package com.jalsafen.zyt.widget;

public interface ActionCallback {
	public void onAction();
}
