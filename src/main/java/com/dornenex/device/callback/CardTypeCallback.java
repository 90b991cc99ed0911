/*
 * Reports the detected CardType2 value, or an error code and message.
 */
package com.dornenex.device.callback;

import com.dornenex.device.CardType2;

public interface CardTypeCallback
{

	public void onCardType(CardType2 cardType);

	public void onError(int code, String message);

}
