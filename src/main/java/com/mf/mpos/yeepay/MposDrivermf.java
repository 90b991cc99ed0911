/*
 * Connects to the terminal over Bluetooth by MAC address or over audio, initializing Controler in
 * that mode first, then wraps the live connection in a new MposDevicemf passed to the listener's
 * success callback, or calls fail. The most recent listener is kept so that a plug-out event
 * reported by Controler reaches its closed callback. A successful connection destroys the previous
 * device and replaces it as current. test shows how a caller wires a listener and connects.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mpos.device.api.CardInfo;
import com.mpos.device.api.CardReadListener;
import com.mpos.device.api.DeviceParam;
import com.mpos.device.api.MposDevice;
import com.mpos.device.api.MposDeviceEventListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MposDrivermf {
	static String TAG = MposDrivermf.class.getSimpleName();

	public MposDrivermf(Context cxt) {
		this.cxt = cxt;
		initDriver();
		// Controler.listener is static, so creating another driver replaces this hook and plug-out
		// events reach only the newest driver's listener.
		Controler.listener = new Controler.IControlerListener() {
			@Override
			public void device_Plugout(String arg0) {
				// Forwards to whichever listener was set by the latest connect call.
				currentlistener.closed();
			}

			@Override
			public void device_Plugin(String arg0) {
			}
		};
	}

	public boolean initDriver() {
		return true;
	}

	MposDeviceEventListener currentlistener;
	/**
	 * 根据mac连接pos机
	 * 
	 * @param mac
	 * @param listener
	 */
	public void connectionDevice(String mac,
			final MposDeviceEventListener listener) {
		// Init runs before connectPos on every attempt, so the connection mode can switch between
		// Bluetooth and audio from one call to the next.
		Controler.Init(cxt, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		// Stored before connecting so a plug-out during or after the attempt is reported to this
		// listener.
		currentlistener = listener;
		if (Controler.connectPos(mac).bConnected) {
			if (current != null)
				current.destory();
			BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
			// The remote device's Bluetooth name decides later whether the device reports an LCD
			// and PIN keyboard, through its "MP" prefix.
			BluetoothDevice blueDevice = btAdapt.getRemoteDevice(mac);
			current = new MposDevicemf(blueDevice.getName());
			listener.success(current);
		} else {
			listener.fail("连接失败");
		}
	}
	
	/**
	 * 使用音频连接择默认方式
	 * @param listener
	 */
	@SuppressLint("HandlerLeak")
	public void connectionDeviceByAudio(	final MposDeviceEventListener listener){
		Controler.Init(cxt, CommEnum.CONNECTMODE.AUDIO, 0);
		currentlistener = listener;
		// Audio mode connects with an empty address string.
		if (Controler.connectPos("").bConnected) {
			if (current != null)
				current.destory();
			// An empty name makes hasLCD and hasPinKeyboard false for this device.
			current = new MposDevicemf("");
			listener.success(current);
		} else {
			listener.fail("连接失败");
		}
	}

	/**
	 * The last successfully connected device; it stays null until a connection succeeds and keeps
	 * the previous device if a later attempt fails.
	 */
	MposDevice current = null;

	public MposDevice getCurrentDevice() {
		return current;
	}

	Handler mHandler = null;
	Context cxt;

	/**
	 * Sample wiring: builds a driver and listener and connects to a fixed sample MAC address,
	 * logging card data and parameters through the helpers below.
	 */
	public static void test(Context cxt) {
		MposDrivermf driver = new MposDrivermf(cxt);
		MposDeviceEventListener listener = new MposDeviceEventListener() {

			CardReadListener carlistener = new CardReadListener() {

				@Override
				public void cancelReadCard() {

				}

				@Override
				public void readCardSuccess(CardInfo info) {
					// Dumps each card field: byte-array EMV data through Misc.hex2asc, track data
					// through Misc.BytesToStr, and the remaining fields as they are.
					Log.v(TAG, "readCardSuccess");
					Log.v(TAG, "isICCard:" + info.isICCard());
					Log.v(TAG, "getAccount:" + info.getAccount());
					Log.v(TAG, "getIcTag55Data:"
							+ Misc.hex2asc(info.getIcTag55Data()));
					Log.v(TAG, "getTrack1Data:" + Misc.BytesToStr(info.getTrack1Data()));
					Log.v(TAG, "getTrack2Data:" + Misc.BytesToStr(info.getTrack2Data()));
					Log.v(TAG, "getTrack3Data:" + Misc.BytesToStr(info.getTrack3Data()));
					Log.v(TAG,
							"getIcAID:" + Misc.hex2asc(info.getIcAID()));
					Log.v(TAG, "getIcAPPNM:" + info.getIcAPPNM());
					Log.v(TAG, "getAccount:" + info.getAccount());
					Log.v(TAG,
							"getIcAID:" + Misc.hex2asc(info.getIcAID()));
					Log.v(TAG, "getIcAPPLAB:" + info.getIcAPPLAB());
					Log.v(TAG, "getIcAPPNM:" + info.getIcAPPNM());
					Log.v(TAG,
							"getIcATC:" + Misc.hex2asc(info.getIcATC()));
					Log.v(TAG, "getIcCardExpDate:" + info.getIcCardExpDate());
					Log.v(TAG, "getIcCardSeqNumber:" + info.getIcCardSeqNumber());
					Log.v(TAG, "getIcTVR:"
							+ Misc.hex2asc(info.getIcTVR()));
					Log.v(TAG, "getIcTSI:"
							+ Misc.hex2asc(info.getIcTSI()));
					Log.v(TAG, "getIcTC:"
							+ Misc.hex2asc(info.getIcTC()));

				}

				@Override
				public void notifyReadCard() {

				}

				@Override
				public void failReadCard() {
					
				}

				@Override
				public void notifyPinInput() {
					
				}

				@Override
				public void inputPinSuccess(CardInfo info) {
					
				}

				@Override
				public void emvSecondIssuanceSuccess(CardInfo info) {
					
				}

				@Override
				public void cancelPinInput() {
					
				}
			};

			@Override
			public void closed() {
				// Reached through the driver's plug-out hook when the terminal is removed.
				Log.v(TAG, "MposDeviceEventListener closed");
			}

			@Override
			public void success(MposDevice device) {
			}

			@Override
			public void fail(String msg) {
			}

			// Requests 24 preset parameter keys in one getParameters call and logs every returned
			// entry as "NAME : value".
			Map<DeviceParam, String> readall(MposDevice device) {
				List<DeviceParam> presetParams = new ArrayList<DeviceParam>();
				presetParams.add(DeviceParam.DeviceParamTrmnlNo);
				presetParams.add(DeviceParam.DeviceParamMerchNo);
				presetParams.add(DeviceParam.DeviceParamBatchNo);
				presetParams.add(DeviceParam.DeviceParamFlowNo);
				presetParams.add(DeviceParam.DeviceParamSignFlag);
				presetParams.add(DeviceParam.DeviceParamSettleFlag);
				presetParams.add(DeviceParam.DeviceParamParamterVersion);
				presetParams.add(DeviceParam.DeviceParamParamterTaskId);
				presetParams.add(DeviceParam.DeviceParamSoftVersion);
				presetParams.add(DeviceParam.DeviceParamSoftTaskId);
				presetParams.add(DeviceParam.DeviceParamMerchNm);
				presetParams.add(DeviceParam.DeviceParamDebitTotalAmount);
				presetParams.add(DeviceParam.DeviceParamDebitTotalCount);
				presetParams.add(DeviceParam.DeviceParamCreditTotalAmount);
				presetParams.add(DeviceParam.DeviceParamCreditTotalCount);
				presetParams.add(DeviceParam.DeviceParamSignedDate);
				presetParams.add(DeviceParam.DeviceParamLastOrderPrintStatus);
				presetParams.add(DeviceParam.DeviceParamMerchCode);
				presetParams.add(DeviceParam.DeviceParamUpadteUrl);
				presetParams.add(DeviceParam.DeviceParamUnconfirmRecord);
				presetParams.add(DeviceParam.DeviceParamTmsFlag);
				presetParams.add(DeviceParam.DeviceParamPosYear);
				presetParams.add(DeviceParam.DeviceParamPosDate);
				presetParams.add(DeviceParam.DeviceParamPosSN);

				Map<DeviceParam, String> params = device
						.getParameters(presetParams);
				for (Map.Entry<DeviceParam, String> e : params.entrySet()) {
					Log.d(TAG, e.getKey().name() + " : " + e.getValue());
				}
				return params;
			}

			// Fills the given map with sample values for the same keys readall requests and stores
			// them all in one addParameters call, so a following readall shows them.
			void writeall(MposDevice device,Map<DeviceParam, String> map) {
				map.put(DeviceParam.DeviceParamTrmnlNo,"12345678");
				map.put(DeviceParam.DeviceParamMerchNo,"12345中文678");
				map.put(DeviceParam.DeviceParamBatchNo,"654321");
				map.put(DeviceParam.DeviceParamFlowNo,"1234567");
				map.put(DeviceParam.DeviceParamSignFlag,"1");
				map.put(DeviceParam.DeviceParamSettleFlag,"2");
				map.put(DeviceParam.DeviceParamParamterVersion ,"ParamterVersion");
				map.put(DeviceParam.DeviceParamParamterTaskId ,"6666");
				map.put(DeviceParam.DeviceParamSoftVersion,"111");
				map.put(DeviceParam.DeviceParamSoftTaskId,"2222");
				map.put(DeviceParam.DeviceParamMerchNm,"60的方式的发送到发送到发送到分手费");
				map.put(DeviceParam.DeviceParamDebitTotalAmount,"11111");
				map.put(DeviceParam.DeviceParamDebitTotalCount,"22222");
				map.put(DeviceParam.DeviceParamCreditTotalAmount,"33333");
				map.put(DeviceParam.DeviceParamCreditTotalCount,"44444");
				map.put(DeviceParam.DeviceParamSignedDate,"20150302012014");
				map.put(DeviceParam.DeviceParamLastOrderPrintStatus,"3");
				map.put(DeviceParam.DeviceParamMerchCode ,"01234567890");
				map.put(DeviceParam.DeviceParamUpadteUrl,"DeviceParamUpadteUrl");
				map.put(DeviceParam.DeviceParamUnconfirmRecord,"55555");
				map.put(DeviceParam.DeviceParamTmsFlag,"4");
				map.put(DeviceParam.DeviceParamPosYear,"2015");
				map.put(DeviceParam.DeviceParamPosDate,"20151126093121");
				map.put(DeviceParam.DeviceParamPosSN,"DeviceParamPosSN");
				device.addParameters(map);
			}
		};
		driver.connectionDevice("00:11:22:33:44:55", listener);
	}

}
