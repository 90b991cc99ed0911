/*
 * Process-wide singleton that forwards each call, arguments unchanged, to the app's one
 * CardReaderApi; results arrive through PosCallback. Many methods are aliases. disconnect, stop
 * and a() all call api.stop, and readDeviceInfo and getDeviceInfo both call getVersion. c,
 * readBatchAndTrace and getBatchNo call readDeviceInfo, a(mode) and onlineDataProcess call
 * resetDevice, and d and calculateMac call calculateData. Short and long names can be mixed
 * freely.
 */
package com.dralero.c;

import android.content.Context;

import com.dralero.callback.CardReaderApi;
import com.dralero.callback.PosCallback;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * The ST (C821) reader's API as the screens call it (AppContext.draleroApi): each call goes to the
 * app's one CardReaderApi. The batch and trace numbers are kept in the reader's customer data area,
 * written by a(text)/saveBatchAndTrace and read back by c()/readBatchAndTrace/getBatchNo.
 */
public class a_2 {

	private static a_2 instance;

	private final CardReaderApi api;

	private a_2(Context context) {
		api = CardReaderApi.getInstance(context);
	}

	/**
	 * synchronized so only one instance is built; the first caller's context is the only one
	 * passed to CardReaderApi.getInstance.
	 */
	public static synchronized a_2 a(Context context) {
		if (instance == null)
			instance = new a_2(context);
		return instance;
	}

	/**
	 * Found readers reach the listener; stopSearch cancels a search that is still running.
	 */
	public void searchDevice(int timeout, BluetoothController.BluetoothSearchListener listener) {
		api.startDiscovery(timeout, listener);
	}

	public void stopSearch() {
		api.cancelDiscovery();
	}

	/**
	 * Connects by Bluetooth address; state changes reach the listener, and getConnectionState
	 * returns the current state code.
	 */
	public void connectDevice(String address, BluetoothController.BluetoothStateListener listener) {
		api.connect(address, listener);
	}

	public int getConnectionState() {
		return api.getState();
	}

	public void disconnect() {
		api.stop();
	}

	public void stop() {
		api.stop();
	}

	/** Closes the link (when another reader is chosen). */
	public void a() {
		api.stop();
	}

	/** The reader's version information (serial number, versions). */
	public void readDeviceInfo(PosCallback callback) {
		api.getVersion(callback);
	}

	public void getDeviceInfo(PosCallback callback) {
		api.getVersion(callback);
	}

	/** Writes the batch and trace numbers into the customer data area (0x33, read back by c()). */
	public void a(String batchAndTrace, PosCallback callback) {
		// The text goes out through api.sendText; saveBatchAndTrace makes the same call under a
		// longer name.
		api.sendText(batchAndTrace, callback);
	}

	public void saveBatchAndTrace(String batchAndTrace, PosCallback callback) {
		a(batchAndTrace, callback);
	}

	/** Reads the batch and trace numbers back. */
	public void c(PosCallback callback) {
		api.readDeviceInfo(callback);
	}

	public void readBatchAndTrace(PosCallback callback) {
		api.readDeviceInfo(callback);
	}

	public void getBatchNo(PosCallback callback) {
		api.readDeviceInfo(callback);
	}

	public void loadMasterKey(int appid, byte[] masterKey, PosCallback callback) {
		api.loadMasterKey(appid, masterKey, callback);
	}

	/** The working keys from the sign-in: the track, MAC and PIN key blocks. */
	public void a(int appid, byte[] trackKey, byte[] macKey, byte[] pinKey, PosCallback callback) {
		// Hands the three key blocks to api.computeMac; loadWorkingKeys below makes the same call.
		api.computeMac(appid, trackKey, macKey, pinKey, callback);
	}

	public void loadWorkingKeys(int appid, byte[] trackKey, byte[] macKey, byte[] pinKey, PosCallback callback) {
		api.computeMac(appid, trackKey, macKey, pinKey, callback);
	}

	/** Waits for a card and reads it. */
	public void a(int type, int appid, int timeout, int span, String tips, String amount, PosCallback callback) {
		// All seven arguments go unchanged to startTransaction; card events come back through the
		// callback.
		api.startTransaction(type, appid, timeout, span, tips, amount, callback);
	}

	/** Runs the IC card's EMV steps on the terminal data (TLV). */
	public void a(byte[] tlv, PosCallback callback) {
		// The TLV can be built from a tag map with e.a.
		api.readEmvData(tlv, callback);
	}

	/** Asks for the PIN on the reader's keypad and returns its block. */
	public void a(int appid, int masterKeyIndex, int pinKeyIndex, int timeout, String pan, String tips,
			String amount, String maskedPan, PosCallback callback) {
		// Both key indexes and the full and masked PAN pass through unchanged; the result returns
		// through the callback.
		api.getPinBlock(appid, masterKeyIndex, pinKeyIndex, timeout, pan, tips, amount, maskedPan, callback);
	}

	/** Hands the host's answer (response code, authorization data) to the IC card. */
	public void a(byte[] responseCode, byte[] authData, PosCallback callback) {
		// Both byte arrays go unchanged to writeEmvData; the card's answer comes back through the
		// callback.
		api.writeEmvData(responseCode, authData, callback);
	}

	/** Ends the trade on the reader. */
	public void a(int mode, PosCallback callback) {
		// onlineDataProcess below makes this same resetDevice call.
		api.resetDevice(mode, callback);
	}

	public void onlineDataProcess(int mode, PosCallback callback) {
		api.resetDevice(mode, callback);
	}

	/** The MAC of the data under the MAC key. */
	public void d(int keyIndex, byte[] data, PosCallback callback) {
		// The data bytes can come from hex via d.a; the MAC arrives through the callback.
		api.calculateData(keyIndex, data, callback);
	}

	public void calculateMac(int keyIndex, byte[] data, PosCallback callback) {
		api.calculateData(keyIndex, data, callback);
	}

	/**
	 * updatePublicKey reaches setWorkKey and updateAid reaches loadWorkKey, each with action and
	 * data unchanged.
	 */
	public void updatePublicKey(int action, byte[] data, PosCallback callback) {
		api.setWorkKey(action, data, callback);
	}

	public void updateAid(int action, byte[] data, PosCallback callback) {
		api.loadWorkKey(action, data, callback);
	}

	/**
	 * The stream goes to the reader library as given; this class neither reads nor closes it.
	 */
	public void updateFirmware(InputStream firmware, PosCallback callback) {
		api.updateFirmware(firmware, callback);
	}
}
