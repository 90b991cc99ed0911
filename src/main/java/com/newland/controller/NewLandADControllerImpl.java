/*
 * Connects an Android app to a card terminal through one static DeviceManager and wraps each
 * device operation in a method that reports an integer result code to a listener supplied by the
 * caller. Most public ad* methods first check the connection state. They then call a device module
 * (EMV, PIN input, card reader, swiper) synchronously and map exceptions to codes: 1 for
 * ProcessTimeoutException, 8 for DeviceRTException, and 1003 when not connected. The card-read and
 * EMV flows keep their listeners in fields because EmvTransferCallback reports results to them
 * later, and startEmv must set the controller field before adSecondPBOC can use it. A headset
 * broadcast receiver tracks plug state and reports changes to the registered ListenDevListener.
 */
package com.newland.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.ListenDevListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.ResetDeviceListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.Listener.TransferListener;
import com.newland.controller.common.ByteUtils;
import com.newland.controller.common.DESKey;
import com.newland.controller.common.DESUtil;
import com.newland.controller.common.DataAndKCV;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;
import com.newland.controller.common.ReadCardParams;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NewLandADControllerImpl implements NewLandADController {
	private Context context;
	private EmvTransController emvController;
	private HeadsetReceiver receiver;
	private DeviceLogger logger;
	private String TAG;
	private SimpleDateFormat formatter;
	private static final String ME11_DRIVER_NAME = "com.newland.me.ME11Driver";
	/**
	 * Sentinel compared with Arrays.equals in adClearAID: a param of exactly one zero byte means
	 * clear every AID rather than delete one.
	 */
	private byte[] defaultClearAll = {0};
	/**
	 * Maps each CA public key index added by adAddPubKey on this instance to its AID, because
	 * adClearPubKey must supply the AID when deleting; keys loaded by other instances or sessions
	 * are not known here.
	 */
	private Map<Integer, byte[]> publicKeyMap;
	private ListenDevListener listenDevListener;
	private StartPBOCListener thestartPBOCListener;
	private GetCardNoListener thegetcardnolistener ;
	private ReadCardListener thereadCardlistener;
	private static final int iccard = 1;
	private static final int swipcard = 0;
	private static final int nccard = 2;
	private static final int unknowcardtype = 3;
	private StartInputPINListener startInputPINListener;
	private PBOCResult pbocResult;
	/**
	 * Set by startEmv and used by adSecondPBOC; it stays null until an EMV flow has started.
	 */
	EmvTransController controller = null;
	private EmvTransInfo transInfo;
	private boolean secondPBOCisSuccess;
	private SecondPBOCListener thesecondPBOCListener;
	/**
	 * Last headset state seen by HeadsetReceiver, used so that only changes (plugged to unplugged
	 * and back) are reported.
	 */
	private boolean _isHeadsetPluged = false;
	/**
	 * Static, so every instance made by getInstance shares the same device connection; destroying
	 * it through one instance affects all.
	 */
	private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
	/**
	 * Parameter tag under which adSaveUserData stores and adFetchUserData reads the free-form user
	 * string.
	 */
	private final int usrDataTag = 0x9F79;

	/**
	 * Loads and instantiates the driver class by reflection and swallows every failure; if the
	 * class is missing, driver stays null and the resulting NullPointerException is caught by the
	 * second block.
	 */
	public NewLandADControllerImpl(Context context) {
		logger = DeviceLoggerFactory.getLogger(NewLandBTControllerImpl.class);
		TAG = NewLandBTControllerImpl.class.getName();
		this.context = context;

		formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		publicKeyMap = new HashMap<Integer, byte[]>();
		Class driver = null;
		try {
			driver = Class.forName(ME11_DRIVER_NAME);
		} catch (ClassNotFoundException e) {
		}
		try {
			driver.newInstance();
		} catch (Exception e) {
		}
	}

	/**
	 * Requests the COMMON_ME11EMV module, which startEmv uses; the public getEmvModule further
	 * down requests COMMON_EMV instead for AID and key management.
	 */
	private EmvModule getEMVModule() {
		return (EmvModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_ME11EMV);
	}

	/**
	 * Returns a new instance on every call, but all instances share the static deviceManager.
	 */
	public static NewLandADControllerImpl getInstance(Context context) {
		return new NewLandADControllerImpl(context);
	}

	/**
	 * Strips a leading 0xFF filler byte from a tag, as a 3-byte or 2-byte pattern. For usrDataTag
	 * 0x9F79, the first mask gives 0 and the second gives 0x9F00, not 0xFF00, so the tag comes
	 * back unchanged.
	 */
	private int getOrginTag(int tag) {
		if ((tag & 0x00FF0000) == 0x00FF0000) {
			return tag & 0x0000FFFF;
		}
		if ((tag & 0x0000FF00) == 0x0000FF00) {
			return tag & 0x000000FF;
		}
		return tag;
	}

	/**
	 * Derives an 8-byte key from the SHA-1 of the device CSN: bytes 1 to 4 and, for a 20-byte
	 * digest, bytes 15 to 18 (b.length - 5). It triple-DES-decrypts the first 8 bytes of data with
	 * that key, then re-encrypts the result under the fixed key constant before it is loaded.
	 */
	private byte[] getTMK(byte[] data) throws Exception {
		final String snVendor = deviceManager.getDevice().getDeviceInfo().getCSN();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(snVendor.getBytes());
		byte[] b = md.digest();

		final byte[] wk3E = new byte[8];
		System.arraycopy(b, 1, wk3E, 0, 4);
		System.arraycopy(b, b.length - 5, wk3E, 4, 4);

		final String wk3EStr = ByteUtils.byteArray2HexString(wk3E);
		byte[] oldprikey = DESUtil.tripleDESDecrypt(new DESKey(wk3EStr), getDataAndKCV(data).getData());
		return DESUtil.tripleDESEncrypt(new DESKey("31313131313131313131313131313131"), oldprikey);
	}

	/**
	 * Passing a null receiver makes registerReceiver return the current sticky ACTION_HEADSET_PLUG
	 * intent without registering anything, so this is a one-off query.
	 */
	private boolean isDevicePluged() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		Intent intent = context.registerReceiver(null, filter);
		return isDevicePluged(intent);
	}

	/**
	 * Counts as plugged only if both the state and microphone extras are at least 1, so headphones
	 * without a microphone read as not plugged. A null intent (no sticky broadcast yet) gives
	 * false.
	 */
	private static boolean isDevicePluged(Intent intent) {
		boolean isConnected = false;
		if (intent != null) {
			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");
			if ((state >= 1) && (microphone >= 1)) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	/**
	 * Returns the event unchanged on success and null on user cancel. Any other failure is thrown:
	 * the event's own RuntimeException as is, a checked exception wrapped in DeviceRTException
	 * 1003, or code -100 when no exception is attached.
	 */
	private <T extends AbstractProcessDeviceEvent> T preEvent(T event, int defaultExCode) {
		if (!event.isSuccess()) {
			if (event.isUserCanceled()) {
				event = null;
			} else if (null == event.getException()) {
				throw new DeviceRTException(-100, "unknown exception!defaultExCode:" + defaultExCode);
			} else if (event.getException() instanceof RuntimeException) {
				throw (RuntimeException) event.getException();
			} else {
				throw new DeviceRTException(1003, "open card reader meet error!", event.getException());
			}
		}
		return event;
	}

	/**
	 * Registers HeadsetReceiver at most once. The maximum priority lets it see ordered
	 * MEDIA_BUTTON broadcasts before other receivers, so that its abortBroadcast can stop them.
	 */
	private void registerListen() {
		try {
			if (this.receiver == null) {
				this.receiver = new HeadsetReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_HEADSET_PLUG);
				filter.addAction(Intent.ACTION_MEDIA_BUTTON);

				filter.setPriority(2147483647);

				this.context.registerReceiver(this.receiver, filter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the field even after unregistering, so that a later registerListen creates and
	 * registers a fresh receiver.
	 */
	private void unregisterListen() {
		try {
			if (this.receiver != null) {
				this.context.unregisterReceiver(this.receiver);
			}
			this.receiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks a TLV block and copies the value of each tag into the matching AIDConfig setter;
	 * BCD-coded fields are turned into ints first. A missing tag or malformed block lands in the
	 * generic catch and reports 4003.
	 */
	public void adAddAID(byte[] param, AddAIDListener listener) {
		if (isConnected())
		{
		try {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			tlv.unpack(param);
			AIDConfig config = new AIDConfig();
			config.setAid(tlv.getValue(40710));
			config.setAppSelectIndicator(ISOUtils.bcdToInt(tlv.getValue(57089), 0, 2, true));
			config.setAppVersionNumberTerminal(tlv.getValue(40713));
			config.setTacDefault(tlv.getValue(57105));
			config.setTacOnLine(tlv.getValue(57106));
			config.setTacDenial(tlv.getValue(57107));
			config.setTerminalFloorLimit(tlv.getValue(40731));
			config.setThresholdValueForBiasedRandomSelection(tlv.getValue(57109));
			config.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils.bcdToInt(tlv.getValue(57110), 0, 2, true));
			config.setTargetPercentageForRandomSelection(ISOUtils.bcdToInt(tlv.getValue(57111), 0, 2, true));
			config.setDefaultDDOL(tlv.getValue(57108));
			config.setOnLinePinCapability(ISOUtils.bcdToInt(tlv.getValue(57112), 0, 2, true));
			config.setEcTransLimit(tlv.getValue(40827));
			config.setNciccOffLineFloorLimit(tlv.getValue(57113));
			config.setNciccTransLimit(tlv.getValue(57120));
			config.setNciccCVMLimit(tlv.getValue(57121));
			getEmvModule().addAID(config);
			listener.result(0);

		} catch (ProcessTimeoutException ex) {
			listener.result(1);
		} catch (DeviceRTException ex) {
			listener.result(8);
		} catch (Exception e) {
			listener.result(4003);
		}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * Builds a CAPublicKey from the TLV fields and adds it under its AID. It then records index to
	 * AID in publicKeyMap so that adClearPubKey can find the AID later; a later key with the same
	 * index replaces the recorded AID.
	 */
	public void adAddPubKey(byte[] param, AddPubKeyListener listener) {
		if (isConnected())
		{try {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			tlv.unpack(param);
			byte[] aid = tlv.getValue(40710);
			Integer index = ISOUtils.bcdToInt(tlv.getValue(40738), 0, 2, true);
			Integer modulLen = ISOUtils.bcdToInt(tlv.getValue(57094), 0, 2, true);
			Integer expoLen = ISOUtils.bcdToInt(tlv.getValue(57095), 0, 2, true);
			byte[] modul = tlv.getValue(57090);
			byte[] expo = tlv.getValue(57092);
			byte[] check = tlv.getValue(57091);
			String expDate = new String(tlv.getValue(57093));

			CAPublicKey publicKey = new CAPublicKey(index.intValue(), modulLen.intValue(), expoLen.intValue(), modul, expo, check, expDate);

			getEmvModule().addCAPublicKey(aid, publicKey);
			this.publicKeyMap.put(index, aid);
			listener.result(0);

		} catch (ProcessTimeoutException ex) {
			listener.result(1);
		} catch (DeviceRTException ex) {
			listener.result(8);
		} catch (Exception e) {
			listener.result(4004);
		}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * Any param other than the single zero byte is passed to deleteAID as the AID bytes
	 * themselves.
	 */
	public void adClearAID(byte[] param, ClearAIDListener listener) {
		if (isConnected()) {
			try {
				if (Arrays.equals(param, this.defaultClearAll)) {
					getEmvModule().clearAllAID();
					listener.result(0);
				} else {
					getEmvModule().deleteAID(param);
					listener.result(0);
				}
			} catch (ProcessTimeoutException ex) {
				listener.result(1);
			} catch (DeviceRTException ex) {
				listener.result(8);
			} catch (Exception e) {
				listener.result(3);
			}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * A param of -1 clears all keys for every AID recorded in publicKeyMap; if two indexes share
	 * an AID, that AID is cleared twice. Any other index is deleted only if recorded, otherwise
	 * the result is 6. The map entries are kept after deletion.
	 */
	public void adClearPubKey(int param, ClearPubKeyListener listener) {
		if (isConnected())
		{
		try {
			if ((param == -1) && (this.publicKeyMap.keySet() != null)) {
				for (int i : this.publicKeyMap.keySet()) {
					getEmvModule().clearAllCAPublicKey(this.publicKeyMap.get(Integer.valueOf(i)));
				}
				listener.result(0);
			} else if ((param == -1) && (this.publicKeyMap.keySet() == null)) {
				listener.result(4006);
			} else if (this.publicKeyMap.containsKey(Integer.valueOf(param))) {
				getEmvModule().deleteCAPublicKey(this.publicKeyMap.get(Integer.valueOf(param)), param);
				listener.result(0);
			} else {
				listener.result(6);
			}
		} catch (ProcessTimeoutException ex) {
			listener.result(1);
		} catch (DeviceRTException ex) {
			listener.result(8);
		} catch (Exception e) {
			listener.result(4005);
		}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * Destroys the shared device manager, which ends the connection for every instance.
	 */
	public void adCloseDevice(CloseDeviceListener listener) {
		if (isConnected()) {
			deviceManager.destroy();
			listener.result(0);
		} else {
			listener.result(1003);
		}
	}

	/**
	 * The param must hold at least 12 bytes: 8 bytes of encrypted key followed by 4 KCV bytes (see
	 * getDataAndKCV). Only the first 4 bytes of the KCV returned by the device are compared.
	 */
	public void adDisperseTMK(byte[] param, int index, DisperseTMKListener listener) {
		if (isConnected())
		{
		try {
			PinInput pininput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);

			byte[] tmkKcv = pininput.loadMainKey(KekUsingType.ENCRYPT_TMK, index, getTMK(param));
			byte[] kcvbytes = new byte[4];
			System.arraycopy(tmkKcv, 0, kcvbytes, 0, kcvbytes.length);
			if (!Arrays.equals(kcvbytes, getDataAndKCV(param).getKCV())) {
				// A plain RuntimeException is not a DeviceRTException, so a KCV mismatch always
				// reaches the RuntimeException catch and reports 2002.
				throw new RuntimeException("failed to check kcv!:[" + Dump.getHexDump(kcvbytes).replaceAll(" ", "") + "," +

						Dump.getHexDump(getDataAndKCV(param).getKCV()).replaceAll(" ", "") + "]");
			}

			listener.result(0);

		} catch (ProcessTimeoutException e) {
			listener.result(1);
		} catch (DeviceRTException e) {

			// The device's answer code 02 is identified only by this text in the exception message
			// and reported as 2001.
			if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
				listener.result(2001);
			} else {
				listener.result(8);
			}
		} catch (RuntimeException e) {
			listener.result(2002);
		} catch (Exception e) {
			listener.result(3);
		}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * Loads a PIN working key into slot index and a MAC working key into slot key, both under the
	 * main key chosen by option. Each param is 8 key bytes plus 4 KCV bytes, and both KCVs must
	 * match or the result is 2002. The PIN key stays loaded even when the MAC load then fails.
	 */
	public void adDisperseWKey(byte[] param1, byte[] param2, int option, int index, int key, DisperseWKeyListener listener) {
		if (isConnected())
		{
		try {
			PinInput pininput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);

			byte[] pinWKeyKcv = null;
			byte[] macKcv = null;

			DataAndKCV pinwk = getDataAndKCV(param1);
			DataAndKCV mackey = getDataAndKCV(param2);

			pinWKeyKcv = pininput.loadWorkingKey(WorkingKeyType.PININPUT, option, index, pinwk.getData());
			macKcv = pininput.loadWorkingKey(WorkingKeyType.MAC, option, key, mackey.getData());

			byte[] pinkcvbytes = new byte[4];
			byte[] mackcvbytes = new byte[4];
			System.arraycopy(pinWKeyKcv, 0, pinkcvbytes, 0, pinkcvbytes.length);
			System.arraycopy(macKcv, 0, mackcvbytes, 0, mackcvbytes.length);
			if ((!Arrays.equals(pinkcvbytes, pinwk.getKCV())) || (!Arrays.equals(mackcvbytes, mackey.getKCV()))) {
				throw new RuntimeException("failed to check kcv!:[" + Dump.getHexDump(pinkcvbytes).replaceAll(" ", "") +

						":" + Dump.getHexDump(pinwk.getKCV()).replaceAll(" ", "") + "," +

						Dump.getHexDump(mackcvbytes).replaceAll(" ", "") +

						":" + Dump.getHexDump(mackey.getKCV()).replaceAll(" ", "") + "]");
			}
			listener.result(0);

		} catch (ProcessTimeoutException e) {
			listener.result(1);
		} catch (DeviceRTException e) {

			if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
				listener.result(2001);
			} else {
				listener.result(8);
			}
		} catch (RuntimeException e) {
			listener.result(2002);
		} catch (Exception e) {
			listener.result(3);
		}
		} else {
			listener.result(1003);
		}
	}

	public void adFetchUserData(FetchUserDataListener listener) {
		if (isConnected()) {
			try {
				// The device is queried by the full tag, but the returned package is read with
				// getOrginTag, which for 0x9F79 leaves the tag as it is.
				TLVPackage tlv = deviceManager.getDevice().getDeviceParams(usrDataTag);
				byte[] param = tlv.getValue(getOrginTag(usrDataTag));
				// GBK decoding matches the encoding used by adSaveUserData; a tag with no value
				// returns an empty string rather than null.
				String usrData = param == null ? "" : new String(param, "GBK");
				listener.result(usrData, 0);
			} catch (ProcessTimeoutException e) {
				listener.result(null, 1);
			} catch (DeviceRTException e) {
				listener.result(null, 8);
			} catch (Exception e) {
				listener.result(null, 9001);
				e.printStackTrace();
			}
		} else {
			listener.result(null, 1003);
		}
	}

	/**
	 * Runs synchronously: startgetCardNo delivers the card number or failure code to the stored
	 * listener before this method returns, with empty prefixes and a 30-second wait.
	 */
	public void adGetCardNo(GetCardNoListener getcardnolistener) {
		if (isConnected()) {
			try {
				this.thegetcardnolistener=getcardnolistener;
				startgetCardNo("", "", "", 30, TimeUnit.SECONDS);
			} catch (ProcessTimeoutException e) {
				this.thegetcardnolistener.result("", 1);
			} catch (DeviceRTException e) {
				this.thegetcardnolistener.result("", 8);
			} catch (Exception e) {
				this.thegetcardnolistener.result("", 3);
			}
		} else {
			getcardnolistener.result("", 1003);
		}
	}

	/**
	 * The param is a hex string. The MAC is computed with MAC_ECB under working key slot 3, and
	 * every failure inside the try, including bad hex, reports 2003. Fetching the module sits
	 * outside the try, so an error there propagates to the caller.
	 */
	public void adGetMAC(String param, GetMACListener listener) {
		if (isConnected()) {
			PinInput pininput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
			try {
				byte[] macResult = pininput.calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(3), ISOUtils.hex2byte(param));

				listener.result(ISOUtils.dumpString(macResult), 0);
			} catch (Exception e) {
				listener.result(null, 2003);
			}
		} else {
			listener.result(null, 1003);
		}
	}

	/**
	 * Copies every DeviceInfo field into a POSDetailInfo for the listener.
	 */
	public void adGetPosDetailInfo(PosDetailInfoListener listener) {
		if (isConnected()) {
			try {
				DeviceInfo device = deviceManager.getDevice().getDeviceInfo();
				POSDetailInfo pOSDetailInfo = new POSDetailInfo();
				pOSDetailInfo.setAppVer(device.getAppVer());
				pOSDetailInfo.setBootVersion(device.getBootVersion());
				pOSDetailInfo.setCSN(device.getCSN());
				pOSDetailInfo.setCustomSN(device.getCustomSN());
				pOSDetailInfo.setFactoryModel(device.isFactoryModel());
				pOSDetailInfo.setFirmwareVer(device.getFirmwareVer());
				pOSDetailInfo.setKSN(device.getKSN());
				pOSDetailInfo.setPID(device.getPID());
				pOSDetailInfo.setPIDNums(device.getPIDNums());
				pOSDetailInfo.setSN(device.getSN());
				pOSDetailInfo.setSupportAudio(device.isSupportAudio());
				pOSDetailInfo.setSupportBlueTooth(device.isSupportBlueTooth());
				pOSDetailInfo.setSupportICCard(device.isSupportICCard());
				pOSDetailInfo.setSupportLCD(device.isSupportLCD());
				pOSDetailInfo.setSupportMagCard(device.isSupportMagCard());
				pOSDetailInfo.setSupportOffLine(device.isSupportOffLine());
				pOSDetailInfo.setSupportPrint(device.isSupportPrint());
				pOSDetailInfo.setSupportQuickPass(device.isSupportQuickPass());
				pOSDetailInfo.setUdid(device.getUdid());
				pOSDetailInfo.setVID(device.getVID());
				listener.result(pOSDetailInfo, 0);
			} catch (ProcessTimeoutException e) {
				listener.result(null, 1);
			} catch (DeviceRTException e) {
				listener.result(null, 8);
			} catch (Exception e) {
				listener.result(null, 3);
			}
		} else {
			listener.result(null, 1003);
		}
	}

	/**
	 * The listener must be set before registering, because the sticky headset intent can reach the
	 * receiver as soon as it is registered.
	 */
	public void adListenDev(ListenDevListener listener) {
		this.listenDevListener = listener;
		registerListen();
	}

	/**
	 * Works in two stages. If init fails, its code is reported and connect is still attempted,
	 * which reports a second code. Once connected, the event listener reports 1003 whenever a
	 * ConnectionCloseEvent arrives as failed.
	 */
	public void adOpenDevice(DeviceConnParams connParams, final OpenDeviceListener listener) {
		try {
			deviceManager.init(context, ME11_DRIVER_NAME, connParams, new DeviceEventListener() {
				@Override
				public void onEvent(DeviceEvent event, Handler handler) {
					// Every event from this listener is cast to ConnectionCloseEvent.
					handleConnectionClose((ConnectionCloseEvent) event, handler);
				}

				@Override
				public Handler getUIHandler() {
					return null;
				}

				private void handleConnectionClose(ConnectionCloseEvent event, Handler handler) {
					if (event.isSuccess()) {
					}
					if (event.isFailed()) {
						listener.result(1003);
					}
				}
			});
		} catch (ProcessTimeoutException ex) {
			listener.result(1);
		} catch (DeviceRTException ex) {
			listener.result(8);
		} catch (Exception e) {
			listener.result(7);
		}
		try {
			deviceManager.connect();
			listener.result(0);
		} catch (ProcessTimeoutException ex) {
			listener.result(1);
		} catch (DeviceOutofLineException ex) {
			listener.result(1003);
		} catch (DeviceRTException ex) {
			listener.result(8);
		} catch (Exception e) {
			listener.result(4);
		}
	}

	public void adResetDevice(ResetDeviceListener listener) {
		if (isConnected()) {
			try {
				deviceManager.getDevice().reset();
				listener.result(0);
			} catch (ProcessTimeoutException e) {
				listener.result(1);
			} catch (DeviceRTException e) {
				listener.result(8);
			} catch (Exception e) {
				listener.result(3);
			}
		} else {
			listener.result(1003);
		}
	}

	/**
	 * The string is stored as GBK bytes under usrDataTag; a null param throws inside the try and
	 * reports 9001.
	 */
	public void adSaveUserData(String param, SaveUserDataListener listener) {
		if (isConnected()) {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			try {
				tlv.append(usrDataTag, param.getBytes("GBK"));
				deviceManager.getDevice().setDeviceParams(tlv);
				listener.result(0);
			} catch (ProcessTimeoutException e) {
				listener.result(1);
			} catch (DeviceRTException e) {
				listener.result(8);
			} catch (Exception e) {
				listener.result(9001);
			}
		} else {
			listener.result(1003);
		}
	}


	/**
	 * Param1 is the authorisation response code and param2, if not null, a hex TLV string. Only
	 * tags 145, 113 and 114 are copied into the request, and only when present. The final result
	 * arrives later through EmvTransferCallback.onEmvFinished, which reads thesecondPBOCListener.
	 */
	public void adSecondPBOC(String param1, String param2, SecondPBOCListener thesecondPBOCListener) {
		if (isConnected()) {
			try {
				this.thesecondPBOCListener=thesecondPBOCListener;
				SecondIssuanceRequest request = new SecondIssuanceRequest();
				request.setAuthorisationResponseCode(param1);
				if (param2 != null) {
					TLVPackage tlvPackage = ISOUtils.newTlvPackage();
					tlvPackage.unpack(ISOUtils.hex2byte(param2));
					if (tlvPackage.getValue(145) != null) {
						request.setIssuerAuthenticationData(tlvPackage.getValue(145));
					}
					if (tlvPackage.getValue(113) != null) {
						request.setIssuerScriptTemplate1(tlvPackage.getValue(113));
					}
					if (tlvPackage.getValue(114) != null) {
						request.setIssuerScriptTemplate2(tlvPackage.getValue(114));
					}
				}
				// If startEmv has not run, controller is null and the NullPointerException reports
				// 3.
				controller.secondIssuance(request);
			} catch (ProcessTimeoutException e) {
				this.thesecondPBOCListener.result(null, 1);
			} catch (DeviceRTException e) {
				this.thesecondPBOCListener.result(null, 8);
			} catch (Exception e) {
				this.thesecondPBOCListener.result(null, 3);
			}
		} else {
			thesecondPBOCListener.result(null, 1003);
		}
	}

	/**
	 * The PIN is not typed on the device: the PIN block is built from the PIN and card number in
	 * param, then encrypted by the device with working key slot 2 in ECB mode with an all-zero
	 * 8-byte vector. The listener receives uppercase hex with no spaces.
	 */
	public void adStartInputPIN(InputPINParam param, StartInputPINListener startInputPINListener) {
		if (isConnected()) {
			try {
				this.startInputPINListener = startInputPINListener;

				byte[] pin = ByteUtils.getPinBlock(param.getPin());
				byte[] pan = ByteUtils.getPanInfo(param.getCardNo());

				byte[] pinBlockData = ByteUtils.process(pin, pan);

				PinInput pininput = (PinInput) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);

				byte[] pinbs = pininput.encrypt(new WorkingKey(2), EncryptType.ECB, pinBlockData, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
				startInputPINListener.result(Dump.getHexDump(pinbs).replaceAll(" ", "").toUpperCase(), 0);

			} catch (ProcessTimeoutException e) {
				startInputPINListener.result(null, 1);
			} catch (DeviceRTException e) {
				startInputPINListener.result(null, 8);
			} catch (Exception e) {
				startInputPINListener.result(null, 3);
			}
		} else {
			startInputPINListener.result(null, 1003);
		}
	}

	/**
	 * Does not check the connection first, so a disconnected device shows up as an exception code
	 * on the PBOC listener. Type 0 opens only the swiper, 1 only the IC reader and 2 both; any
	 * other type leaves rltdata null and reports 2.
	 */
	public void adStartReadCard(ReadCardParams param, ReadCardListener thereadCardlistener, StartPBOCListener thestartPBOCListener) {
		this.thestartPBOCListener = thestartPBOCListener;
		this.thereadCardlistener = thereadCardlistener;
		try {
			ME11External external = (ME11External) deviceManager.getDevice().getExModule("ME11_EXTERNAL");
			String dateTime = "";
			Date date = new Date(param.getSysTime());
			// The 14-digit yyyyMMddHHmmss text loses its first two digits, leaving 12 digits that
			// parse as hex into 6 bytes sent with the read request.
			dateTime = formatter.format(date);
			dateTime = dateTime.substring(2);
			byte[] tag = ByteUtils.hexString2ByteArray(dateTime);
			ME11SwipResult rltdata = null;
			if (param.getType() == 0) {
				rltdata = external.openCardReader(new ModuleType[] { ModuleType.COMMON_SWIPER }, param.getTimeout(), param.getTimeUnit(), new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK }, (byte) -1, "BY_PLAIN_MODEL", new WorkingKey(4), tag, null, null);
			} else if (param.getType() == 1) {
				rltdata = external.openCardReader(new ModuleType[] { ModuleType.COMMON_ICCARD }, param.getTimeout(), param.getTimeUnit(), new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK }, (byte) -1, "BY_PLAIN_MODEL", new WorkingKey(4), tag, null, null);
			} else if (param.getType() == 2) {
				rltdata = external.openCardReader(new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, param.getTimeout(), param.getTimeUnit(), new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK }, (byte) -1, "BY_PLAIN_MODEL", new WorkingKey(4), tag, null, null);
			}
			if ((rltdata != null) && (rltdata.getRsltType() != SwipResultType.SWIP_FAILED)) {
				ModuleType[] readModels = rltdata.getReadModels();
				// Only the first reader in the result decides the path: a swipe goes to the
				// read-card listener, with the string "null" for a missing track.
				if (readModels[0] == ModuleType.COMMON_SWIPER) {
					byte[] secondTrackDatasecondTrackData = rltdata.getSecondTrackData();
					byte[] thirdTrackData = rltdata.getThirdTrackData();
					String acctNo = rltdata.getAccount().getAcctNo();
					this.thereadCardlistener.result(secondTrackDatasecondTrackData == null ? "null" : ISOUtils.dumpString(secondTrackDatasecondTrackData), thirdTrackData == null ? "null" : ISOUtils.dumpString(thirdTrackData), acctNo, getCardType(secondTrackDatasecondTrackData), 0);
				} else if (readModels[0] == ModuleType.COMMON_ICCARD) {
					// Reports code 9 first to signal an IC card, then starts EMV with a fixed
					// amount of 30.00; the outcome comes later through EmvTransferCallback.
					this.thestartPBOCListener.result(null, 9);
					startEmv(new BigDecimal("30.00"), new EmvTransferCallback());
				}
			} else {
				this.thestartPBOCListener.result(null, 2);
			}
		} catch (ProcessTimeoutException e) {
			this.thestartPBOCListener.result(null, 1);
		} catch (Exception e) {
			this.thestartPBOCListener.result(null, 3);
		}
	}

	/**
	 * Connects only when the headset query reports a plug with a microphone. Every failure,
	 * including the not-plugged case, is swallowed, so callers must check isConnected afterwards.
	 */
	public void connect() {
		try {
			if (isDevicePluged()) {
				deviceManager.connect();
			} else {
				throw new RuntimeException("音频未连接.....");
			}
		} catch (Exception e) {

		}
	}

	public void destory() {
		deviceManager.destroy();
	}

	/**
	 * Takes the part of the track 2 text after the first '=' and tests its fifth character; "2" or
	 * "6" gives 1, anything else 0. For example, "...=49121010000" has "2" at index 4, so the
	 * result is 1. A track with no '=' or fewer than 5 characters after it throws.
	 */
	public int getCardType(byte[] secondTrackData) {
		int type = 0;
		String track2 = ISOUtils.dumpString(secondTrackData).split("=")[1];
		String result = track2.substring(4, 5);
		if (("2".equals(result)) || ("6".equals(result))) {
			type = 1;
		}
		return type;
	}

	/**
	 * Splits a key blob into its first 8 bytes (data) and next 4 bytes (KCV); extra bytes are
	 * ignored, and fewer than 12 throw.
	 */
	public DataAndKCV getDataAndKCV(byte[] data) {
		byte[] mac = new byte[8];
		byte[] kcv = new byte[4];
		System.arraycopy(data, 0, mac, 0, mac.length);

		System.arraycopy(data, mac.length, kcv, 0, kcv.length);
		return new DataAndKCV(mac, kcv);
	}

	public EmvModule getEmvModule() {
		return (EmvModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_EMV);
	}

	public boolean isConnected() {
		return DeviceManager.DeviceConnState.CONNECTED == deviceManager.getDeviceConnState();
	}

	/**
	 * The returned connection state is not used; the controller stored here is the one
	 * adSecondPBOC later calls, and the other amount passed is zero.
	 */
	public void startEmv(BigDecimal amount, TransferListener callback) {
		isConnected();
		this.controller = getEMVModule().getEmvTransController(callback);
		this.controller.startEmv(amount, new BigDecimal("0"), true);
	}

	/**
	 * Opens the swiper and IC reader together and blocks on EventWaiter until the reader reports.
	 * The message sent is apdu + prefix. Every outcome goes to thegetcardnolistener, so
	 * adGetCardNo must store it first.
	 */
	public void startgetCardNo(String prefix, String newprefix, String apdu, int timeout, TimeUnit timeunit) {
		CardReader cardReader = (CardReader) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_CARDREADER);

		EventWaiter<OpenCardReaderEvent> eventWaiter = new EventWaiter();
		cardReader.openCardReader(apdu + prefix, new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, timeout, timeunit, eventWaiter);
		try {
			eventWaiter.await();
		} catch (InterruptedException e) {
			// An interrupt cancels the read, but the code still continues to preEvent with
			// whatever event was recorded.
			cardReader.cancelCardRead();
		}
		OpenCardReaderEvent openCardReaderEvent = preEvent(eventWaiter.event, 1003);
		if (null == openCardReaderEvent) {
			this.thegetcardnolistener.result("", 2);
		} else if (!openCardReaderEvent.isSuccess()) {
			adGetCardNo(this.thegetcardnolistener);
		} else {
			ModuleType[] openedCardReaders = openCardReaderEvent.getOpenedCardReaders();
			if ((openedCardReaders != null) && (openedCardReaders.length > 0)) {
				// More than one opened reader reports 3001 and then throws. When called from
				// adGetCardNo, that catch also reports 8, so the listener is called twice.
				if (openedCardReaders.length > 1) {
					this.thegetcardnolistener.result("",3001);
					this.logger.warn("should return only one type of cardread action!but is " + openedCardReaders.length);
					throw new DeviceRTException(1003,"should return only one type of cardread action!but is " + openedCardReaders.length);
				}
				switch (openedCardReaders[0]) {
					case COMMON_SWIPER:
						Swiper swiper = (Swiper) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
						SwipResult swipResult = swiper.readPlainResult(new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK });
						// An account containing ten zeros in a row is treated as unusable, and the
						// read restarts with newprefix as both prefixes.
						if (swipResult.getAccount().getAcctNo().contains("0000000000")) {
							startgetCardNo(newprefix, newprefix, apdu, timeout, timeunit);
						} else {
							this.thegetcardnolistener.result(swipResult.getAccount().getAcctNo(), 0);
						}
						break;
					case COMMON_ICCARD:
						// Code 9 signals an IC card before the card number is read from the EMV
						// module and reported with 0.
						this.thegetcardnolistener.result("",9);
						EmvModule emvModule = getEmvModule();
						EmvCardInfo emvCardInfo = emvModule.getAccountInfo(null);
						this.thegetcardnolistener.result(emvCardInfo.getCardNo(), 0);
						break;
					default:
						startgetCardNo(newprefix, newprefix, apdu, timeout, timeunit);
				}
			} else {
				this.thegetcardnolistener.result("",2);
				this.logger.info("start cardreader,but return is none!may user canceled?");
			}
		}
	}

	public void unregisterListenDev() {
		unregisterListen();
	}

	/**
	 * Drives the EMV flow started by startEmv. Confirmation, PIN entry and application selection
	 * are all answered by cancelling EMV, so an online request or a finish callback is where
	 * results reach the stored listeners.
	 */
	private class EmvTransferCallback implements TransferListener {
		private EmvTransferCallback() {
		}

		public void onSwipMagneticCard(SwipResult swipResult, int swipResultType, int cvmType, int confirmResult, String cardMediumInfo) {
			System.out.println("======onSwipMagneticCard=======");
		}

		public void onRequestTransferConfirm(EmvTransController controller0, EmvTransInfo transInfo) throws Exception {
			controller0.cancelEmv();
		}

		public void onRequestPinEntry(EmvTransController controller0, EmvTransInfo transInfo) throws Exception {
			controller0.cancelEmv();
		}

		public void onRequestSelectApplication(EmvTransController controller0, EmvTransInfo transInfo) throws Exception {
			controller0.cancelEmv();
		}

		/**
		 * Stores the outcome, then picks one listener in this order: a failure goes to the
		 * second-PBOC listener if set, else to the start-PBOC listener, each with 4007 and then
		 * cleared. On success, only a pending second-PBOC listener gets the packed TLV of card
		 * data.
		 */
		public void onEmvFinished(boolean arg0, EmvTransInfo transInfo) throws Exception {
			NewLandADControllerImpl.this.transInfo = transInfo;
			NewLandADControllerImpl.this.secondPBOCisSuccess = arg0;
			if ((!NewLandADControllerImpl.this.secondPBOCisSuccess) && (NewLandADControllerImpl.this.thesecondPBOCListener != null)) {
				NewLandADControllerImpl.this.thesecondPBOCListener.result(null, 4007);
				NewLandADControllerImpl.this.thesecondPBOCListener = null;
			} else if ((!NewLandADControllerImpl.this.secondPBOCisSuccess) && (NewLandADControllerImpl.this.thestartPBOCListener != null)) {
				NewLandADControllerImpl.this.thestartPBOCListener.result(null, 4007);
				NewLandADControllerImpl.this.thestartPBOCListener = null;
			} else if (NewLandADControllerImpl.this.thesecondPBOCListener != null) {
				if (NewLandADControllerImpl.this.transInfo != null) {
					byte[] appCryptogram = NewLandADControllerImpl.this.transInfo.getAppCryptogram();
					byte[] terminalVerificationResults = NewLandADControllerImpl.this.transInfo.getTerminalVerificationResults();
					byte[] aid_card = NewLandADControllerImpl.this.transInfo.getAid_card();
					// The card sequence number text is parsed as hex and left-padded with zeros to
					// 2 bytes.
					byte[] cardSeqNumber = ISOUtils.padLeft(ISOUtils.hex2byte(NewLandADControllerImpl.this.transInfo.getCardSequenceNumber()), 2, (byte) 0);
					byte[] transaction_status_information = NewLandADControllerImpl.this.transInfo.getTransaction_status_information();
					byte[] appTransactionCounter = NewLandADControllerImpl.this.transInfo.getAppTransactionCounter();
					byte[] applicationInterchangeProfile = NewLandADControllerImpl.this.transInfo.getApplicationInterchangeProfile();
					byte[] unpredictableNumber = NewLandADControllerImpl.this.transInfo.getUnpredictableNumber();
					byte[] bytes = NewLandADControllerImpl.this.transInfo.getApplication_label().getBytes();

					TLVPackage tlvPackage = ISOUtils.newTlvPackage();
					tlvPackage.append(40742, appCryptogram);
					tlvPackage.append(149, terminalVerificationResults);
					tlvPackage.append(79, aid_card);
					tlvPackage.append(24372, cardSeqNumber);
					tlvPackage.append(155, transaction_status_information);
					tlvPackage.append(40758, appTransactionCounter);
					tlvPackage.append(130, applicationInterchangeProfile);
					tlvPackage.append(40759, unpredictableNumber);
					tlvPackage.append(80, bytes);
					byte[] packData = tlvPackage.pack();
					NewLandADControllerImpl.this.thesecondPBOCListener.result(packData, 0);
				} else {
					NewLandADControllerImpl.this.thesecondPBOCListener.result(new byte[] { 0 }, 4);
				}
			}
		}

		/**
		 * A null exception or a message containing PBOC_CANCEL reports 3003; any other error
		 * reports 8. Both go to thestartPBOCListener.
		 */
		public void onError(EmvTransController controller0, Exception e) {
			if ((e != null) && (e.getMessage() == null || !e.getMessage().contains("PBOC_CANCEL"))) {
				NewLandADControllerImpl.this.thestartPBOCListener.result(null, 8);
			} else {
				NewLandADControllerImpl.this.thestartPBOCListener.result(null, 3003);
			}
		}

		/**
		 * Packs the transaction data into one TLV block. Numeric text fields are hex-parsed and
		 * left-padded with zeros to a fixed width: date 3 bytes, amounts 6, currency and country
		 * codes 2, terminal type 1. The block is returned in a PBOCResult with the card sequence
		 * number, track 2 and expiry date.
		 */
		public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
			byte[] appCryptogram = transInfo.getAppCryptogram();
			byte[] cryptogramInformationData = { transInfo.getCryptogramInformationData() };
			byte[] issuerApplicationData = transInfo.getIssuerApplicationData();
			byte[] unpredictableNumber = transInfo.getUnpredictableNumber();
			byte[] appTransactionCounter = transInfo.getAppTransactionCounter();
			byte[] terminalVerificationResults = transInfo.getTerminalVerificationResults();
			byte[] transactionDate = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getTransactionDate()), 3, (byte) 0);
			byte[] transactionTypeLong = ISOUtils.intToBytes(transInfo.getTransactionType()
					.intValue(), false);
			byte[] amountAuthorisedNumeric = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getAmountAuthorisedNumeric()), 6, (byte) 0);
			byte[] transactionCurrencyCode = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getTransactionCurrencyCode()), 2, (byte) 0);
			byte[] applicationInterchangeProfile = transInfo.getApplicationInterchangeProfile();
			byte[] terminalCountryCode = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getTerminalCountryCode()), 2, (byte) 0);
			byte[] amountOtherNumeric = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getAmountOtherNumeric()), 6, (byte) 0);
			byte[] terminal_capabilities = transInfo.getTerminal_capabilities();
			byte[] cvmRslt = transInfo.getCvmRslt();
			byte[] terminalType = ISOUtils.padLeft(ISOUtils.hex2byte(transInfo.getTerminalType()), 1, (byte) 0);
			byte[] interface_device_serial_number = transInfo.getInterface_device_serial_number().getBytes();
			byte[] dedicatedFileName = transInfo.getDedicatedFileName();
			byte[] appVersionNumberTerminal = transInfo.getAppVersionNumberTerminal();
			byte[] transactionSequenceCounter = transInfo.getTransactionSequenceCounter();
			TLVPackage tlvPackage = ISOUtils.newTlvPackage();
			tlvPackage.append(40742, appCryptogram);
			tlvPackage.append(40743, cryptogramInformationData);
			tlvPackage.append(40720, issuerApplicationData);
			tlvPackage.append(40759, unpredictableNumber);
			tlvPackage.append(40758, appTransactionCounter);
			tlvPackage.append(149, terminalVerificationResults);
			tlvPackage.append(154, transactionDate);
			tlvPackage.append(156, transactionTypeLong);
			tlvPackage.append(40706, amountAuthorisedNumeric);
			tlvPackage.append(24362, transactionCurrencyCode);
			tlvPackage.append(130, applicationInterchangeProfile);
			tlvPackage.append(40730, terminalCountryCode);
			tlvPackage.append(40707, amountOtherNumeric);
			tlvPackage.append(40755, terminal_capabilities);
			tlvPackage.append(40756, cvmRslt);
			tlvPackage.append(40757, terminalType);
			tlvPackage.append(40734, interface_device_serial_number);
			tlvPackage.append(132, dedicatedFileName);
			tlvPackage.append(40713, appVersionNumberTerminal);
			tlvPackage.append(40769, transactionSequenceCounter);
			byte[] packData = tlvPackage.pack();

			String CardSequenceNumber = transInfo.getCardSequenceNumber();
			// The track 2 bytes become hex text without spaces, and every 'D' becomes '=', so for
			// example "1234D5678" becomes "1234=5678", the form getCardType splits on.
			String track_2 = Dump.getHexDump(transInfo.getTrack_2_eqv_data())
					.replaceAll(" ", "")
					.replace("D", "=");
			String cardExpirationDate = transInfo.getCardExpirationDate();

			NewLandADControllerImpl.this.pbocResult = new PBOCResult(CardSequenceNumber, track_2, cardExpirationDate, packData);
			NewLandADControllerImpl.this.thestartPBOCListener.result(NewLandADControllerImpl.this.pbocResult, 0);
		}

		public void onFallback(EmvTransInfo transInfo) throws Exception {
			System.out.println("======onFallback=======");
			NewLandADControllerImpl.this.thestartPBOCListener.result(null, 3);
		}

		public void onOpenCardreaderCanceled() {
			System.out.println("======onOpenCardreaderCanceled=======");
		}

	}

	/**
	 * A one-shot latch for one device event. The signaled flag covers an event that arrives before
	 * await is called, so await returns at once instead of waiting forever.
	 */
	private class EventWaiter<T extends DeviceEvent> implements DeviceEventListener<T> {
		private T event;
		private final Object lock = new Object();
		private boolean signaled = false;

		private EventWaiter() {
		}

		void await() throws InterruptedException {
			synchronized (this.lock) {
				if (!this.signaled) {
					this.lock.wait();
				}
			}
		}

		@Override
		public Handler getUIHandler() {
			return null;
		}

		public void onEvent(T event, Handler handler) {
			// The event is set before signaling, so the waiter reads it after waking.
			this.event = event;
			synchronized (this.lock) {
				this.signaled = true;
				this.lock.notify();
			}
		}

	}

	private class HeadsetReceiver extends BroadcastReceiver {
		private HeadsetReceiver() {
		}

		/**
		 * MEDIA_BUTTON broadcasts are aborted so no other receiver handles them. HEADSET_PLUG is
		 * reported only on a change of state: 1002 when unplugged, 1000 when plugged. The stored
		 * state starts false, so the first plugged intent, including the sticky one sent on
		 * registration, reports 1000.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
				abortBroadcast();
			}
			if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
				boolean isPlugged = NewLandADControllerImpl.isDevicePluged(intent);
				if ((NewLandADControllerImpl.this._isHeadsetPluged) && (!isPlugged)) {
					NewLandADControllerImpl.this._isHeadsetPluged = false;
					NewLandADControllerImpl.this.listenDevListener.setDeviceState(1002);
				} else if ((!NewLandADControllerImpl.this._isHeadsetPluged) && (isPlugged)) {
					NewLandADControllerImpl.this._isHeadsetPluged = true;
					NewLandADControllerImpl.this.listenDevListener.setDeviceState(1000);
				}
			}
		}

	}

}
