/*
 * Single-method signal that an operation finished, carrying no data.
 */
package com.dornenex.device.callback;

public interface CompleteCallback
{

	public void onComplete();

}
