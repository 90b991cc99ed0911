/*
 * Implements the device interface by forwarding each call to the static Controler methods, which
 * talk to whichever terminal Controler is currently connected to, and turning each COMMRET result
 * into a boolean, a byte array or null. Device parameters and the rolling flow number live in the
 * instance's DeviceParamterHelper rather than on the terminal. Printer, LCD and store are reported
 * as absent. The Bluetooth name given to the constructor decides hasLCD and hasPinKeyboard.
 * Instances are meant to be built after Controler has connected, as the driver does.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.util.Log;

import com.mpos.device.api.DeviceParam;
import com.mpos.device.api.MposCardReader;
import com.mpos.device.api.MposDevice;
import com.mpos.device.api.MposLCD;
import com.mpos.device.api.MposPrinter;
import com.mpos.device.api.MposStore;
import com.mpos.device.api.WorkingKeyType;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.SetDateTimeResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

//直接与硬件通信 
public class MposDevicemf implements MposDevice {
	private static String TAG = MposDevicemf.class.getSimpleName();
	/**
	 * Bluetooth device name, or an empty string for an audio connection; only its "MP" prefix is
	 * checked.
	 */
	String bluename;
	public MposDevicemf(String bluename) {
		this.bluename = bluename;
	}
	@Override
	public void destory() {
		
	}

	@Override
	public void addParameters(Map<DeviceParam, String> params) {
		// Every parameter read and write, including the flow number counter, goes through this
		// helper, so values persist only as long as it keeps them.
		paramHelper.addParameters(params);
	}

	DeviceParamterHelper paramHelper=new DeviceParamterHelper();
	@Override
	public Map<DeviceParam, String> getParameters(List<DeviceParam> keys) {
		return paramHelper.getParameters(keys);
	}
	
	@Override
	public MposPrinter getPrinter() {
		return null;
	}

	@Override
	public boolean hasPrinter() {
		return false;
	}

	@Override
	public MposLCD getLCD() {
		return null;
	}

	@Override
	public MposCardReader getMposCardReader() {
		// A new reader object is returned on each call; it carries no state from this device.
		return new MPosCardReadermf();
	}

	@Override
	public boolean isAlive() {
		return Controler.posConnected();
	}

	@Override
	public void disconnect() {
		Controler.disconnectPos();
		// Disconnects before tearing Controler down, so the link is closed while Controler still
		// holds it.
		Controler.Destory();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public Date getDeviceDate() {
		GetDateTimeResult result=Controler.GetDatetime();
		DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = null;
		try {
			// The terminal reports its clock as a 14-digit yyyyMMddHHmmss string; if parsing fails
			// the stack trace is printed and null is returned.
			d =sdf.parse(result.datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void setDeviceDate(Date date) {
		// Uses the same 14-digit layout as getDeviceDate with a 5000 timeout; a failed write is
		// only logged, and the caller gets no signal.
		SetDateTimeResult result=Controler.SetDatetime(new SimpleDateFormat("yyyyMMddHHmmss").format(date),5000);
		if(!result.commResult.equals(CommEnum.COMMRET.NOERROR)){
			Log.w(TAG,"setDeviceDate ="+result.commResult.name());
		}
	}

	@Override
	public String getParameter(DeviceParam params) {
		return paramHelper.getParameter(params);
	}

	@Override
	public void addParameter(DeviceParam params, String value) {
		paramHelper.addParameter(params, value);
	}

	@Override
	public String getDeviceSn() {
		// Queries the terminal on every call; the serial is not cached.
		return Controler.ReadPosInfo().sn;
	}

	@Override
	public boolean clearAllCAPublicKey(byte[] rid) {
		// Removes the stored IC public keys with the CLEAR action and no key data; true only when
		// the exchange returned NOERROR.
		return Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, null).commResult.equals(CommEnum.COMMRET.NOERROR);
	}
	@Override
	public boolean addPulbicKey(byte[] rid,byte[] key){
		return Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, key).commResult.equals(CommEnum.COMMRET.NOERROR);
	}

	@Override
	public boolean addICCParameter(byte[] param) {
		// The AID parameter block is sent as-is; success means only that communication reported
		// NOERROR.
		return Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, param).commResult.equals(CommEnum.COMMRET.NOERROR);
	}

	@Override
	public boolean clearAllAID() {
		return Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null).commResult.equals(CommEnum.COMMRET.NOERROR);
	}

	@Override
	public boolean hasLCD() {
		// True only for a non-audio connection whose Bluetooth name starts with "MP"; an audio
		// device, named "", is always false.
		return Controler.GetMode()!=CommEnum.CONNECTMODE.AUDIO && bluename.startsWith("MP");
	}
	@Override
	public boolean hasPinKeyboard() {
		return Controler.GetMode()!=CommEnum.CONNECTMODE.AUDIO && bluename.startsWith("MP");
	}

	@Override
	public boolean loadMasterKey(byte[] masterkey, byte[] checkvalue) {
		// The 16-byte double-length key is split into two 8-byte halves; a key shorter than 16
		// bytes makes arraycopy throw IndexOutOfBoundsException.
		byte[] k0=new byte[8];
		byte[] k1=new byte[8];
		System.arraycopy(masterkey, 0, k0, 0, 8);
		System.arraycopy(masterkey,8, k1, 0, 8);
		
		LoadMainKeyResult result=Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK_FIXED, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, k0, k1, checkvalue);
		// The terminal's own load result counts only when communication succeeded; any comm error
		// yields false.
		return result.commResult.equals(CommEnum.COMMRET.NOERROR)?result.loadResult:false;
	}


	@Override
	public boolean loadWorkingKey(WorkingKeyType keyType, byte[] encryptkey, byte[] factorkey) {
		CommEnum.WORKKEYTYPE wType=CommEnum.WORKKEYTYPE.SIGNALE;
		// MAC keys are sent with type byte 2 and every other working key type with 1.
		byte k=(byte)((keyType==WorkingKeyType.MAC_KEY)?2:1);
		return Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, wType, k,encryptkey, encryptkey, factorkey).loadResult;
	}
	@Override
	public byte[] loadMasterKey(byte[] masterkey) {
		byte[] k0=new byte[8];
		byte[] k1=new byte[8];
		byte[] kcv=new byte[4];
		System.arraycopy(masterkey, 0, k0, 0, 8);
		// With fewer than 16 bytes the second half repeats the first: an 8-byte key K loads as
		// K|K. At least 8 bytes are still required.
		System.arraycopy(masterkey, masterkey.length >= 16 ? 8 : 0, k1, 0, 8);
		
		// kcv is a 4-byte buffer passed to the terminal; the check value returned to the caller
		// comes from result.checkvalue, or null on a comm error.
		LoadMainKeyResult result=Controler.LoadMainKey2(CommEnum.MAINKEYENCRYPT.KEK_FIXED, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, k0, k1, kcv);
		return result.commResult.equals(CommEnum.COMMRET.NOERROR)?result.checkvalue:null;
	}
	
	@Override
	public byte[] calMac(byte[] data) {
		// The MAC covers the whole array and is taken straight from the result, with no comm-error
		// check.
		return Controler.CalMac(CommEnum.MACALG.EBC, data, data.length).macvalue;
	}
	
	@Override
	public byte[] transPin(byte[] pan, byte[] pin) {
		// PAN and PIN go to the terminal in one message, in that order; on NOERROR the first 8
		// bytes of the reply are returned, otherwise null.
		MessageSend send=new MessageSend(6693);
		send.Add(pan);
		send.Add(pin);
		MessageRecv recv=MessageComm.blue_comm_prc(send);
		return recv.getCommRet()==CommEnum.COMMRET.NOERROR?recv.readBytes(8):null;
	}

	@Override
	public int getIncreaseFlowNo() {
		// A missing or non-numeric stored value leaves 0, which is saved and returned, so the next
		// call returns 1.
		int index=0;
		String str=paramHelper.getParameter(DeviceParam.DeviceParamFlowNo);
		try {
			index=Integer.parseInt(str);
			index++;
			// Counting wraps: a stored "999998" becomes 999999, which is reset to 0 and saved. A
			// stored "41" saves and returns 42.
			if(index==999999)
				index=0;
			paramHelper.addParameter(DeviceParam.DeviceParamFlowNo, String.valueOf(index));
		} catch (Exception e) {
			paramHelper.addParameter(DeviceParam.DeviceParamFlowNo, String.valueOf(index));
		}
		return index;
	}

	@Override
	public MposStore getStore() {
		return null;
	}
	
}
