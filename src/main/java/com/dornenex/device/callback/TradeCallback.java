/*
 * Delivers the CardInfo from a trade, or an error code.
 */
package com.dornenex.device.callback;

import com.dornenex.device.CardInfo;

public interface TradeCallback
{

	public void onTrade(CardInfo cardInfo);

	public void onError(int code, String message);

}
