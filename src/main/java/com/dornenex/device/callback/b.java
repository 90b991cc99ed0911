package com.dornenex.device.callback;

/**
 * Told when the IC reader has been disconnected (lefuApi.a(b) closes the device).
 */
public interface b
{

	public void a();

}
