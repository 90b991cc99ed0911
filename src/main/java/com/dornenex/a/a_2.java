/*
 * Process-wide singleton that forwards each call, arguments unchanged, to one AcDeviceController;
 * every result comes back through the given callbacks. Several methods differ only in name and end
 * in the same controller call. readDeviceInfo, readParam and getSessionKey all read user data, and
 * saveParam and sendCounter all write it. calculateMac and sendData form one such pair, and so do
 * the two online-data methods.
 */
package com.dornenex.a;

import android.content.Context;

import com.dornenex.device.AcDeviceController;
import com.dornenex.device.DeviceConfig;
import com.dornenex.device.OnlineData;
import com.dornenex.device.OpenDeviceInput;
import com.dornenex.device.SwipeCardMode;
import com.dornenex.device.callback.BytesCallback;
import com.dornenex.device.callback.BytesResultCallback;
import com.dornenex.device.callback.CardDataCallback;
import com.dornenex.device.callback.CardTypeCallback;
import com.dornenex.device.callback.CompleteCallback;
import com.dornenex.device.callback.DataResultCallback;
import com.dornenex.device.callback.NfcSwipeCallback;
import com.dornenex.device.callback.PayloadCallback;
import com.dornenex.device.callback.ProgressCallback;
import com.dornenex.device.callback.RawDataCallback;
import com.dornenex.device.callback.StringCallback;
import com.dornenex.device.callback.TextCallback;
import com.dornenex.device.callback.TimeoutCallback;
import com.dornenex.device.callback.TradeCallback;
import com.dornenex.device.callback.WaitingCardCallback;
import com.dornenex.device.callback.WaitingOperCallback;
import com.dornenex.device.callback.WaitingPinCallback;
import com.dornenex.device.callback.b;

/**
 * The IC reader's API as the screens call it (AppContext.lefuApi): each call goes to the one
 * AcDeviceController of the app. Parameter slot 0 holds the batch and trace numbers, slot 1 the
 * counter; information item 1 is the reader's serial number (KSN).
 */
public class a_2
{

	private static a_2 instance;

	private final AcDeviceController controller;

	private a_2(Context context)
	{
		controller = AcDeviceController.getInstance(context);
	}

	/**
	 * synchronized so two threads cannot build two instances. Only the first call's context
	 * reaches AcDeviceController.getInstance; later contexts are ignored.
	 */
	public static synchronized a_2 a(Context context)
	{
		if (instance == null)
			instance = new a_2(context);
		return instance;
	}

	/**
	 * Found readers arrive through the callback; the two flags switch name and signal-strength
	 * filtering, and timeout bounds the search.
	 */
	public void searchDevice(DataResultCallback callback, boolean filterByName, boolean filterByRssi, long timeout)
	{
		controller.startSearch(callback, filterByName, filterByRssi, timeout);
	}

	public void stopSearch()
	{
		controller.stopSearch();
	}

	/**
	 * The input names the reader by the Bluetooth name and address that a search handed out.
	 */
	public void openDevice(OpenDeviceInput input, WaitingPinCallback callback)
	{
		controller.openDevice(input, callback);
	}

	public void closeDevice(CompleteCallback callback)
	{
		controller.closeDevice(callback);
	}

	/** Closes the link; ChoseDevice hears of it through b. */
	public void a(final b callback)
	{
		// Adapts b to CompleteCallback, so the caller hears only that closing has finished.
		controller.closeDevice(new CompleteCallback()
		{
			@Override
			public void onComplete()
			{
				callback.a();
			}
		});
	}

	/**
	 * Makes the same controller call as closeDevice.
	 */
	public void a(CompleteCallback callback)
	{
		controller.closeDevice(callback);
	}

	/**
	 * readDeviceInfo, readParam and getSessionKey all reach getUserData; the int picks what is
	 * read, and the text arrives through the callback.
	 */
	public void readDeviceInfo(int item, TextCallback callback, int timeout)
	{
		controller.getUserData(item, callback, timeout);
	}

	public void readParam(int slot, TextCallback callback, int timeout)
	{
		controller.getUserData(slot, callback, timeout);
	}

	public void getSessionKey(int slot, TextCallback callback, int timeout)
	{
		controller.getUserData(slot, callback, timeout);
	}

	/**
	 * saveParam and sendCounter both reach setUserData, storing the text under the slot number.
	 */
	public void saveParam(int slot, String value, NfcSwipeCallback callback, int timeout)
	{
		controller.setUserData(slot, value, callback, timeout);
	}

	public void sendCounter(int slot, String value, NfcSwipeCallback callback, int timeout)
	{
		controller.setUserData(slot, value, callback, timeout);
	}

	/**
	 * The three key loaders pass the index and raw key bytes on unchanged, and each reports
	 * through a different callback type.
	 */
	public void loadMasterKey(Byte index, byte[] key, TimeoutCallback callback)
	{
		controller.loadMasterKey(index, key, callback);
	}

	public void loadMacKey(Byte index, byte[] key, ProgressCallback callback)
	{
		controller.loadMacKey(index, key, callback);
	}

	public void loadPinKey(Byte index, byte[] key, WaitingCardCallback callback)
	{
		controller.loadPinKey(index, key, callback);
	}

	/**
	 * Mode, amount, tips and timeout go unchanged to waitingCard; the card type arrives via the
	 * callback.
	 */
	public void startCardRead(SwipeCardMode mode, String amount, String tips, int timeout, CardTypeCallback callback)
	{
		controller.waitingCard(mode, amount, tips, timeout, callback);
	}

	/**
	 * readTrack asks the controller's getPanPlain; readCardData is the one that reaches
	 * getTrackDataPlain.
	 */
	public void readTrack(StringCallback callback)
	{
		controller.getPanPlain(callback);
	}

	public void readCardData(CardDataCallback callback)
	{
		controller.getTrackDataPlain(callback);
	}

	/**
	 * Starts the chip trade with config; trade events and payloads come back on the two separate
	 * callbacks.
	 */
	public void runTrade(DeviceConfig config, TradeCallback tradeCallback, PayloadCallback payloadCallback)
	{
		controller.startPboc(config, tradeCallback, payloadCallback);
	}

	/**
	 * The pin text goes to getEncPinblock, and the result bytes come back through the callback.
	 */
	public void sendCommand(String pin, BytesResultCallback callback)
	{
		controller.getEncPinblock(pin, callback);
	}

	public void calculateMac(byte[] data, BytesCallback callback)
	{
		controller.calculateMac(data, callback);
	}

	/**
	 * sendData computes a MAC exactly as calculateMac does.
	 */
	public void sendData(byte[] data, BytesCallback callback)
	{
		controller.calculateMac(data, callback);
	}

	/**
	 * Both online-data methods hand the host's OnlineData to the card through the same controller
	 * call.
	 */
	public void onlineDataProcess(OnlineData data, RawDataCallback callback)
	{
		controller.onlineDataProcess(data, callback);
	}

	public void processOnlineData(OnlineData data, RawDataCallback callback)
	{
		controller.onlineDataProcess(data, callback);
	}

	/**
	 * Stops through stopPboc, the counterpart of runTrade's startPboc.
	 */
	public void endEmv(WaitingOperCallback callback)
	{
		controller.stopPboc(callback);
	}

}
