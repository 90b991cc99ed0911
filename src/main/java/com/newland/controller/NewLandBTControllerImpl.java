/*
 * Drives a Bluetooth-connected card terminal through a device SDK: it discovers nearby devices,
 * opens a connection, loads EMV application and CA key settings, writes master and working keys
 * with check-value comparison, reads magnetic or IC cards, runs the EMV flow, captures PINs,
 * computes MACs and stores one user string. Public operations report an integer status to a
 * caller-supplied listener instead of throwing. Where the shown code checks connection, it returns
 * 1001 when disconnected. Card reading and EMV share state through listener fields, which
 * startReadCard, getCardNo and secondPBOC assign and the nested callback class reads later.
 * openDevice must succeed before the other device calls, and an IC card must go through
 * startReadCard before secondPBOC or endPBOC have anything to act on.
 */
package com.newland.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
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
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.ByteUtils;
import com.newland.controller.common.DataAndKCV;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;
import com.newland.controller.common.ReadCardParams;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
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
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Instance fields hold per-call listeners and EMV results, but deviceManager is static, so every
 * instance from getInstance drives the same connection and closing it through one instance
 * disconnects all of them.
 */
public class NewLandBTControllerImpl implements NewLandBTController {

	/**
	 * Driver class name loaded reflectively in the constructor and passed again to
	 * deviceManager.init in openDevice, so both steps use the same driver.
	 */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	private static final String ME11_DRIVER_NAME = "com.newland.me.ME11Driver";
	
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(NewLandBTControllerImpl.class);

	/**
	 * Replaced on every onRequestOnline callback and handed straight to the start listener;
	 * nothing else reads it.
	 */
	private PBOCResult pbocResult;
	/**
	 * Static, so it is created once when the class loads and shared by every controller instance.
	 */
	private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
	/**
	 * saveUserData appends this tag and fetchUserData reads it back. getOrginTag leaves it
	 * unchanged: 0x9F79 & 0xFF0000 is 0, and 0x9F79 & 0xFF00 is 0x9F00, not 0xFF00.
	 */
	private final int usrDataTag = 0x9F79;
	/**
	 * Maps a CA key index to the RID it was loaded under, so clearPubKey can rebuild the device
	 * call from the index alone. put replaces earlier entries, so two RIDs sharing one index keep
	 * only the RID added last.
	 */
	private Map<Integer, byte[]> publicKeyMap = new HashMap<Integer, byte[]>();
	/**
	 * A single zero byte; clearAID compares its argument with Arrays.equals, so passing exactly
	 * {0} clears every AID instead of deleting one.
	 */
	private byte[] defaultClearAll = new byte[] { 0 };
	/**
	 * Shared codes: cardFlag in startReadCard and typeflag in startTransfer take 0, 1 or 2,
	 * getCardType returns 0 or 1, and 3 is reported when no card type can be derived.
	 */
	private static final int swipcard = 0, iccard = 1, nccard = 2,
			unknowcardtype = 3;
	private String TAG = NewLandBTControllerImpl.class.getName();
	/**
	 * Written only by onEmvFinished and read by endPBOC; it stays false until an EMV run finishes,
	 * so endPBOC reports 4002 before that.
	 */
	private boolean secondPBOCisSuccess;
	/**
	 * Assigned only when startTransfer sees an IC card, then used by secondPBOC to send the issuer
	 * response back into the same EMV run.
	 */
	private EmvTransController emvController;
	private DeviceSearchListener deviceSerchListener;
	/**
	 * Held in a field because startgetCardNo and its recursive retries report through it instead
	 * of taking a listener argument.
	 */
	private GetCardNoListener thegetcardnolistener;
	/**
	 * Set, possibly to null, on every startReadCard call; startTransfer and the callbacks
	 * null-check it before use.
	 */
	private ReadCardListener thereadCardlistener;
	/**
	 * Set by secondPBOC; onEmvFinished reports through it and clears it after a failed run.
	 */
	private SecondPBOCListener thesecondPBOCListener;
	/**
	 * Set on every startReadCard call; the EMV callbacks report through it, and onEmvFinished
	 * clears it after a failure when no second-stage listener is set.
	 */
	private StartPBOCListener thestartPBOCListener;
	private ListenDevListener listenDevListener;
	/**
	 * Latest EMV result from onEmvFinished, used right away to build the second-stage reply.
	 */
	private EmvTransInfo transInfo;
	private Context context;

	/**
	 * Returns a new controller on every call, so listener fields and the key map are not shared
	 * between callers, while the static device connection is.
	 */
	public static NewLandBTController getInstance(Context context) {
		return new NewLandBTControllerImpl(context);
	}

	/**
	 * One-shot latch that turns the SDK's asynchronous card-reader callback into a blocking wait.
	 * The caller passes it to openCardReader, calls awaitEvent, then reads event directly.
	 * Checking eventReceived under the lock means an event delivered before awaitEvent is not
	 * missed.
	 */
	private class BlockingEventListener<T extends DeviceEvent> implements
			DeviceEventListener<T> {

		private final Object lock = new Object();
		private boolean eventReceived = false;
		private T event;

		/**
		 * 等待一个事件被执行
		 * 
		 * @throws InterruptedException
		 *             中断异常
		 */
		void awaitEvent() throws InterruptedException {
			synchronized (lock) {
				if (!eventReceived) {
					lock.wait();
				}
			}
		}

		@Override
		public Handler getUIHandler() {
			// No UI handler is supplied to the SDK for this listener.
			return null;
		}

		@Override
		public void onEvent(T event, Handler handler) {
			// Stores the event for the waiting caller, which reads it through dl.event once
			// awaitEvent returns.
			this.event = event;
			synchronized (lock) {
				eventReceived = true;
				lock.notify();
			}
		}
	}

	/**
	 * Loads the driver class by name and instantiates it once, discarding the instance. Both
	 * failures are swallowed: if the class is absent, deviceDriverClass stays null and the
	 * resulting exception from newInstance is absorbed by the second catch.
	 */
	public NewLandBTControllerImpl(Context context) {
		this.context=context;
		Class deviceDriverClass = null;
		try {
			deviceDriverClass = Class
					.forName(ME3X_DRIVER_NAME);
		} catch (ClassNotFoundException e1) {
		}
		// 初始化设备驱动
		try {
			deviceDriverClass.newInstance();
		} catch (Exception e) {
		}
	}

	/**
	 * 标签带 0xFF 前缀时只保留其后的低位部分
	 */
	private int getOrginTag(int tag) {
		// Example: 0xFF9F79 matches the first mask and becomes 0x9F79; 0xFF50 fails it, matches
		// 0xFF00 and becomes 0x50; 0x9F79 matches neither and is returned as is.
		if ((tag & 0xFF0000) == 0xFF0000) {
			tag = tag & 0xFFFF;
		} else if ((tag & 0xFF00) == 0xFF00) {
			tag = tag & 0xFF;
		}
		return tag;
	}

	/**
	 * Parses the caller's TLV bytes into an AIDConfig and loads it into the EMV module. Results: 0
	 * on success, 1 on ProcessTimeoutException, 8 on DeviceRTException, 4003 on any other failure
	 * during parsing or loading, and 1001 when not connected. Most device methods below follow the
	 * same 1, 8 and 1001 pattern.
	 */
	@Override
	public void addAID(byte[] tlvPackage, AddAIDListener addAIDListener) {
		/**
		 * TLV结构数据: 9F06 AID, DF01 应用选择指示符, 9F09 应用版本号,
		 * DF11 缺省TAC, DF12 联机TAC, DF13 拒绝TAC, 9F1B 终端最低限额,
		 * DF15 随机选择门限值, DF16 最大目标比例(百分比), DF17 目标比例(百分比),
		 * DF14 默认DDOL, DF18 联机PIN能力, 9F7B 电子现金交易限额,
		 * DF19 非接脱机交易限额, DF20 非接交易限额, DF21 非接CVM限额
		 */
		if (isConnected()) {
			try {
				TLVPackage tlvp = ISOUtils.newTlvPackage();
				tlvp.unpack(tlvPackage);
				AIDConfig aidconfig = new AIDConfig();
				aidconfig.setAid(tlvp.getValue(0x9F06));
				// The indicator, the two percentages and the online PIN capability are BCD-decoded
				// to ints by ISOUtils.bcdToInt; the other fields are passed as raw byte arrays.
				aidconfig.setAppSelectIndicator(ISOUtils.bcdToInt(
						tlvp.getValue(0xDF01), 0, 2, true));
				aidconfig.setAppVersionNumberTerminal(tlvp.getValue(0x9F09));
				aidconfig.setTacDefault(tlvp.getValue(0xDF11));
				aidconfig.setTacOnLine(tlvp.getValue(0xDF12));
				aidconfig.setTacDenial(tlvp.getValue(0xDF13));
				aidconfig.setTerminalFloorLimit(tlvp.getValue(0x9F1B));
				aidconfig
						.setThresholdValueForBiasedRandomSelection(tlvp
								.getValue(0xDF15));
				aidconfig.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils.bcdToInt(
						tlvp.getValue(0xDF16), 0, 2, true));
				aidconfig.setTargetPercentageForRandomSelection(ISOUtils.bcdToInt(
						tlvp.getValue(0xDF17), 0, 2, true));
				aidconfig.setDefaultDDOL(tlvp.getValue(0xDF14));
				aidconfig.setOnLinePinCapability(ISOUtils.bcdToInt(
						tlvp.getValue(0xDF18), 0, 2, true));
				aidconfig.setEcTransLimit(tlvp.getValue(0x9F7B));
				aidconfig.setNciccOffLineFloorLimit(tlvp.getValue(0xDF19));
				aidconfig.setNciccTransLimit(tlvp.getValue(0xDF20));
				aidconfig.setNciccCVMLimit(tlvp.getValue(0xDF21));
				getEmvModule().addAID(aidconfig);
				// The listener hears 0 only after the EMV module has accepted the whole
				// configuration.
				addAIDListener.result(0);
			} catch (ProcessTimeoutException e) {
				addAIDListener.result(1);
			} catch (DeviceRTException e) {
				addAIDListener.result(8);
			} catch (Exception e) {
				addAIDListener.result(4003);// 添加AID失败
			}
		} else {
			addAIDListener.result(1001);
		}
	}

	@Override
	public void addPubKey(byte[] tlvPackage, AddPubKeyListener addPubKeyListener) {
		/**
		 * TLV结构数据: 9F06 RID, 9F22 公钥索引
		 */
		if (isConnected()) {
			try {
				TLVPackage tlvp = ISOUtils.newTlvPackage();
				tlvp.unpack(tlvPackage);
				byte[] rid = tlvp.getValue(0x9F06);
				Integer index = ISOUtils.bcdToInt(tlvp.getValue(0x9F22), 0, 2,
						true);
				Integer modulusLen = ISOUtils.bcdToInt(
						tlvp.getValue(0xDF06), 0, 2, true);
				Integer exponentLen = ISOUtils.bcdToInt(
						tlvp.getValue(0xDF07), 0, 2, true);
				byte[] modulus = tlvp.getValue(0xDF02);
				byte[] exponent = tlvp.getValue(0xDF04);
				byte[] checkSum = tlvp.getValue(0xDF03);
				String expiredDate = new String(tlvp.getValue(0xDF05));
				CAPublicKey capublicKey = new CAPublicKey(index, modulusLen,
						exponentLen, modulus, exponent, checkSum, expiredDate);
				getEmvModule().addCAPublicKey(rid, capublicKey);
				// Recorded only after the device accepted the key, so a failed load leaves no map
				// entry for clearPubKey to act on.
				publicKeyMap.put(index, rid);
				addPubKeyListener.result(0);
			} catch (ProcessTimeoutException e) {
				addPubKeyListener.result(1);
			} catch (DeviceRTException e) {
				addPubKeyListener.result(8);
			} catch (Exception e) {
				addPubKeyListener.result(4004);
			}
		} else {
			addPubKeyListener.result(1001);
		}
	}

	@Override
	public void clearAID(byte[] aid, ClearAIDListener clearAIDListener) {

		if (isConnected()) {
			try {
				// An argument of exactly {0} clears all AIDs; any other array, including an empty
				// one, is passed to deleteAID as an AID value.
				if (Arrays.equals(aid, defaultClearAll)) {
					getEmvModule().clearAllAID();
					clearAIDListener.result(0);

				} else {
					getEmvModule().deleteAID(aid);
					clearAIDListener.result(0);
				}
			} catch (ProcessTimeoutException e) {
				clearAIDListener.result(1);
			} catch (DeviceRTException e) {
				clearAIDListener.result(8);
			} catch (Exception e) {
				clearAIDListener.result(3);
			}
		} else {
			clearAIDListener.result(1001);
		}
	}

	/**
	 * 删除公钥, caNo 为 -1 时清空所有已保存的公钥
	 */

	@Override
	public void clearPubKey(int caNo, ClearPubKeyListener clearPubKeyListener) {

		if (isConnected()) {
			try {
				// With -1, each stored index triggers clearAllCAPublicKey for that index's RID, so
				// a RID shared by several indexes is cleared once per index. The map entries are
				// left in place afterwards.
				if (caNo == -1 && publicKeyMap.keySet() != null) {
					Set<Integer> caNos = publicKeyMap.keySet();
					for (int caIndex : caNos) {
						getEmvModule().clearAllCAPublicKey(
								publicKeyMap.get(caIndex));
					}
					clearPubKeyListener.result(0);
				} else if (caNo == -1 && publicKeyMap.keySet() == null) {
					clearPubKeyListener.result(4006);// 清空整个公钥列表失败
				} else if (publicKeyMap.containsKey(caNo)) {
					getEmvModule().deleteCAPublicKey(publicKeyMap.get(caNo),
							caNo);
					clearPubKeyListener.result(0);
				} else {
					clearPubKeyListener.result(6);// 未在公钥列表中找到相应公钥
				}
			} catch (ProcessTimeoutException e) {
				clearPubKeyListener.result(1);
			} catch (DeviceRTException e) {
				clearPubKeyListener.result(8);
			} catch (Exception e) {
				clearPubKeyListener
						.result(4005);
			}
		} else {
			clearPubKeyListener.result(1001);
		}
	}

	/**
	 * 清屏
	 */
	public void clearScreen() {
		LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_LCD);// 获取LCD模块
		if (lcd != null)
			lcd.clearScreen();

	}

	/**
	 * 关闭设备
	 */
	@Override
	public void closeDevice(CloseDeviceListener closeDeviceListener) {

		// Destroys the shared static manager, so every controller instance loses the connection,
		// not just this one.
		if (isConnected()) {
			deviceManager.destroy();
			closeDeviceListener.result(0);
		} else {
			closeDeviceListener.result(1001);
		}
	}

	/**
	 * 连接设备
	 */

	@Override
	public void connect() {
		// Reports nothing and swallows every exception; callers learn the outcome only by calling
		// isConnected afterwards.
		try {
			if (isConnected()) {
				return;
			}
			deviceManager.connect();
		} catch (Exception e) {

		}
	}

	@Override
	public void destory() {
		// Unlike closeDevice, destroys the manager without checking the connection and without a
		// listener.
		deviceManager.destroy();
	}

	/**
	 * 写入主密钥
	 * 
	 * @param tmk
	 *            主密钥数据(8字节数据 + 4字节KCV)
	 * @param focc
	 *            主密钥的索引
	 */
	@Override
	public void disperseTMK(byte[] tmk, int focc,
			DisperseTMKListener disperseTMKListener) {
		// tmk must hold at least 12 bytes: getDataAndKCV sends bytes 0..7 to loadMainKey at index
		// focc and keeps bytes 8..11 as the expected check value. The first 4 bytes of the device
		// reply must equal it; a mismatch throws RuntimeException, which maps to 2002.
		if (isConnected()) {
			try {
				PinInput pabModule = (PinInput) deviceManager.getDevice()
						.getStandardModule(ModuleType.COMMON_PININPUT);
				byte[] mdata = pabModule.loadMainKey(KekUsingType.ENCRYPT_TMK,
						focc, getDataAndKCV(tmk).getData());
				byte[] kcv = new byte[4];
				System.arraycopy(mdata, 0, kcv, 0, kcv.length);
				// Logs the whole device reply in hex at error level.
				Log.e("disperseTMK", ByteUtils.byteArray2HexString(mdata));
				if (!Arrays.equals(kcv, getDataAndKCV(tmk).getKCV())) {
					throw new RuntimeException("failed to check kcv!:["
							+ Dump.getHexDump(kcv).replaceAll(" ", "") + ","
							+ Dump.getHexDump(getDataAndKCV(tmk).getKCV())
									.replaceAll(" ", "") + "]");
				}
				disperseTMKListener.result(0);
			} catch (ProcessTimeoutException e) {
				disperseTMKListener.result(1);
			} catch (DeviceRTException e) {
				// A device error whose message contains "AnswerCode = 02" is reported as 2001, any
				// other device error as 8; the DeviceRTException clause runs before the
				// RuntimeException clause.
				if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
					disperseTMKListener.result(2001);
				} else {
					disperseTMKListener.result(8);
				}
			} catch (RuntimeException e) {
				disperseTMKListener.result(2002);
			} catch (Exception e) {
				disperseTMKListener.result(3);
			}
		} else {
			disperseTMKListener.result(1001);
		}
	}

	@Override
	public void disperseWKey(byte[] wmac, byte[] wpin, int oldfoc, int oldwidx,
			int newwidx, DisperseWKeyListener disperseWKeyListener) {
		if (isConnected()) {
			try {
				PinInput pinModule = (PinInput) deviceManager.getDevice()
						.getStandardModule(ModuleType.COMMON_PININPUT);
				DataAndKCV macdatasAndKCV = getDataAndKCV(wmac);
				DataAndKCV pindatasAndKCV = getDataAndKCV(wpin);
				// Both keys are loaded under master key index oldfoc, the MAC key at oldwidx and
				// the PIN key at newwidx. Both loads finish before either check value is compared,
				// so a MAC mismatch is reported as 2002 only after the PIN key has also been
				// written.
				byte[] macResp = pinModule.loadWorkingKey(WorkingKeyType.MAC,
						oldfoc, oldwidx, macdatasAndKCV.getData());
				byte[] pinResp = pinModule.loadWorkingKey(
						WorkingKeyType.PININPUT, oldfoc, newwidx,
						pindatasAndKCV.getData());
				byte[] macKCBYTE = new byte[4];
				byte[] pinKCVBYTE = new byte[4];
				System.arraycopy(macResp, 0, macKCBYTE, 0, macKCBYTE.length);
				System.arraycopy(pinResp, 0, pinKCVBYTE, 0, pinKCVBYTE.length);
				if (!Arrays.equals(macKCBYTE, macdatasAndKCV.getKCV())
						|| !Arrays
								.equals(pinKCVBYTE, pindatasAndKCV.getKCV())) {
					throw new RuntimeException("failed to check kcv!:["
							+ Dump.getHexDump(macKCBYTE).replaceAll(" ", "")
							+ ":"
							+ Dump.getHexDump(macdatasAndKCV.getKCV())
									.replaceAll(" ", "")
							+ ","
							+ Dump.getHexDump(pinKCVBYTE).replaceAll(" ", "")
							+ ":"
							+ Dump.getHexDump(pindatasAndKCV.getKCV())
							.replaceAll(" ", "")
							+ "]");
				}
				disperseWKeyListener.result(0);
			} catch (ProcessTimeoutException e) {
				disperseWKeyListener.result(1);
			} catch (DeviceRTException e) {
				if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
					disperseWKeyListener.result(2001);
				} else {
					disperseWKeyListener.result(8);
				}
			} catch (RuntimeException e) {
				disperseWKeyListener.result(2002);
			} catch (Exception e) {
				disperseWKeyListener.result(3);
			}
		} else {
			disperseWKeyListener.result(1001);
		}
	}

	/**
	 * Splits the first 12 bytes of data: bytes 0..7 become the key data and bytes 8..11 the check
	 * value; anything past byte 12 is ignored. Input shorter than 12 bytes makes System.arraycopy
	 * throw an IndexOutOfBoundsException, which the disperse methods report as 2002.
	 */
	public DataAndKCV getDataAndKCV(byte[] data) {
		byte[] datas = new byte[8];
		byte[] kcv = new byte[4];
		System.arraycopy(data, 0, datas, 0, datas.length);
		System.arraycopy(data, datas.length, kcv, 0, kcv.length);
		DataAndKCV datasAndKCV = new DataAndKCV(datas, kcv);
		return datasAndKCV;
	}

	/**
	 * @return emv模块
	 */
	public EmvModule getEmvModule() {
		// Looked up from the device on every call rather than cached, so it always reflects the
		// current connection.
		return (EmvModule) deviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_EMV);
	}

	@Override
	public void endPBOC(EndPBOCListener endPBOCListener) {
		if (isConnected()) {
			try {
				// Contacts no device; it only reports the flag left by the last onEmvFinished, 0
				// if that run succeeded and 4002 otherwise.
				endPBOCListener.result(secondPBOCisSuccess?0:4002);
			} catch (ProcessTimeoutException e) {
				endPBOCListener.result(1);
			} catch (DeviceRTException e) {
				endPBOCListener.result(8);
			} catch (Exception e) {
				endPBOCListener.result(3);
			}
		} else {
			endPBOCListener.result(1001);
		}
	}

	@Override
	public void fetchUserData(int typeNo,FetchUserDataListener fetchUserDataListener) {

		if (isConnected()) {
			// typeNo 0 returns the device serial number and typeNo 1 the stored user string. Any
			// other value gets null with code 5.
			if (typeNo == 0) {
				fetchUserDataListener.result(deviceManager.getDevice()
						.getDeviceInfo().getSN(),0);
			} else if (typeNo == 1) {
				try {
					byte[] usrData = deviceManager.getDevice()
							.getDeviceParams(usrDataTag).getValue(getOrginTag(usrDataTag));
					fetchUserDataListener.result(usrData == null ? "" : new String(
							usrData, "GBK"),0);
				} catch (ProcessTimeoutException e) {
					fetchUserDataListener.result(null,1);
				} catch (DeviceRTException e) {
					fetchUserDataListener.result(null,8);
				} catch (Exception e) {
					fetchUserDataListener.result(null,9001);
					e.printStackTrace();
				}
			} else {
				fetchUserDataListener.result(null,5);
			}
		} else {
			fetchUserDataListener.result(null,1001);
		}
	}

	@Override
	public void getCardNo(String retryMsg,
			final String statusBarMsg, String readType, final int timeoutSeconds,
			TimeUnit timeUnit, GetCardNoListener getCardNoListener) {
		if (isConnected()) {
			try {
				// Stored before the read starts because startgetCardNo and its recursive retries
				// report only through this field.
				thegetcardnolistener = getCardNoListener;
				startgetCardNo(retryMsg, statusBarMsg, readType,
						timeoutSeconds, timeUnit);
			} catch (ProcessTimeoutException e) {
				thegetcardnolistener.result("",1);
			} catch (DeviceRTException e) {
				thegetcardnolistener.result("",8);
			} catch (Exception e) {
				thegetcardnolistener.result("",3);
			}
		} else {
			getCardNoListener.result("",1001);
		}
	}

	/**
	 * Track 2 is dumped to text and split at '='. The field after it begins with a four-digit
	 * expiry, so character 4 is the first service-code digit. Example: "...=2512201..." gives "2",
	 * so the card counts as IC (1). Data without '=' or with fewer than five characters after it
	 * throws.
	 */
	public int getCardType(byte[] tk2) {
		int cardType;
		String track2 = ISOUtils.dumpString(tk2); // 2磁道信息
		String[] trackFileds = track2.split("=");
		String serviceCode = trackFileds[1].substring(4, 5);
		if ("2".equals(serviceCode) || "6".equals(serviceCode)) {// 判断服务代码是否为IC卡
			cardType = iccard; // 是
		} else {
			cardType = swipcard; // 否
		}
		return cardType;
	}

	@Override
	public void getMAC(String data, GetMACListener getMACListener) {
		if (isConnected()) {
			PinInput pin = (PinInput) deviceManager.getDevice()
					.getStandardModule(ModuleType.COMMON_PININPUT);
			try {
				// Uses ECB MAC with working key index 3 over the hex-decoded input. Every failure,
				// including bad hex, maps to 2003, without the timeout and device-error split used
				// elsewhere.
				byte[] mac = pin.calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(
						3), ISOUtils.hex2byte(data));
				getMACListener.result(ISOUtils.dumpString(mac),0);
			} catch (Exception e) {
				getMACListener.result(null,2003);
			}
		} else {
			getMACListener.result(null,1001);
		}
	}

	@Override
	public void getPosDetailInfo(PosDetailInfoListener posDetailInfoListener) {
		if (isConnected()) {
			try {
				// Copies each SDK device-info field into the caller-facing POSDetailInfo so
				// callers never handle the SDK type.
				com.newland.mtype.DeviceInfo info = deviceManager.getDevice()
						.getDeviceInfo();
				POSDetailInfo posinfo = new POSDetailInfo();
				posinfo.setAppVer(info.getAppVer());
				posinfo.setBootVersion(info.getBootVersion());
				posinfo.setCSN(info.getCSN());
				posinfo.setCustomSN(info.getCustomSN());
				posinfo.setFactoryModel(info.isFactoryModel());
				posinfo.setFirmwareVer(info.getFirmwareVer());
				posinfo.setKSN(info.getKSN());
				posinfo.setPID(info.getPID());
				posinfo.setPIDNums(info.getPIDNums());
				posinfo.setSN(info.getSN());
				posinfo.setSupportAudio(info.isSupportAudio());
				posinfo.setSupportBlueTooth(info.isSupportBlueTooth());
				posinfo.setSupportICCard(info.isSupportICCard());
				posinfo.setSupportLCD(info.isSupportLCD());
				posinfo.setSupportMagCard(info.isSupportMagCard());
				posinfo.setSupportOffLine(info.isSupportOffLine());
				posinfo.setSupportPrint(info.isSupportPrint());
				posinfo.setSupportQuickPass(info.isSupportQuickPass());
				posinfo.setUdid(info.getUdid());
				posinfo.setVID(info.getVID());
				posDetailInfoListener.result(posinfo,0);
			} catch (ProcessTimeoutException e) {
				posDetailInfoListener.result(null,1);
			} catch (DeviceRTException e) {
				posDetailInfoListener.result(null,8);
			} catch (Exception e) {
				posDetailInfoListener.result(null,3);
			}
		} else {
			posDetailInfoListener.result(null,1001);
		}
	}

	@Override
	public boolean isConnected() {
		// True only in the CONNECTED state; any other state, including a connection in progress,
		// counts as disconnected.
		return DeviceManager.DeviceConnState.CONNECTED == deviceManager.getDeviceConnState() ? true
				: false;
	}

	@Override
	public void openDevice(final DeviceInfo deviceInfo,
			final OpenDeviceListener openDeviceListener) {
		// When Bluetooth is off, the loop enables it and waits about a second, up to three times.
		// If it comes on, the method calls itself once and takes the connect path; otherwise the
		// listener gets 1002.
		if (!bluetoothAdapter.isEnabled()) {
			int i = 0;
			do {// 蓝牙未打开的情况下，打开蓝牙
				openDeviceBlueTooth();
				// The printed counter starts at 0, so the three attempts print 0, 1 and 2.
				System.out.println("----------做第" + i + "次连接-----------");
				if (bluetoothAdapter.isEnabled()) {
					break;
				}
				i++;
			} while (i < 3);
			if (bluetoothAdapter.isEnabled()) {
				openDevice(deviceInfo, openDeviceListener);
			} else {
				openDeviceListener
						.result(1002);
			}
			return;
		}
		try {
			// The connection-close listener stays registered after openDevice returns: a later
			// failed close event reports 1001 through the same openDeviceListener, so that
			// listener can hear more than one result.
			deviceManager.init(context, ME3X_DRIVER_NAME,new BlueToothV100ConnParams(deviceInfo.address), new DeviceEventListener<ConnectionCloseEvent>() {
				public void onEvent(ConnectionCloseEvent event,
						Handler handler) {
					if (event.isSuccess()) {
					}
					if (event.isFailed()) {
						openDeviceListener.result(1001);
						// 蓝牙断开连接的回调
					}
				}

				@Override
				public Handler getUIHandler() {
					return null;
				}
			});
		} catch (ProcessTimeoutException e) {
			openDeviceListener.result(1);
		} catch (DeviceRTException e) {
			openDeviceListener.result(8);
		} catch (Exception e) {
			openDeviceListener.result(7);
		}
		// Runs even if init threw, so one call can report an init error code followed by the
		// connect result.
		try {
			deviceManager.connect();
			openDeviceListener.result(0);
		} catch (ProcessTimeoutException e) {
			openDeviceListener.result(1);
		} catch (DeviceOutofLineException e) {
			openDeviceListener.result(1001);
		} catch (DeviceRTException e) {
			openDeviceListener.result(8);
		} catch (Exception e) {
			openDeviceListener.result(4);
		}

	}

	/** 蓝牙适配器 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();;
	private boolean _isHeadsetPluged = false;

	/** 打开蓝牙并等待一秒 */
	public void openDeviceBlueTooth() {
		// 蓝牙未开启的情况下，打开蓝牙
		bluetoothAdapter.enable();
		try {
			Thread thread = new Thread();
			// sleep is static, so it pauses the calling thread; the new Thread object is never
			// started.
			thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetDevice(ResetDeviceListener resetDeviceListener) {
		// Resets the terminal through the SDK; the result codes follow the usual pattern, with 3
		// for other failures.
		if (isConnected()) {
			try {
				deviceManager.getDevice().reset();
				resetDeviceListener.result(0);
			} catch (ProcessTimeoutException e) {
				resetDeviceListener.result(1);
			} catch (DeviceRTException e) {
				resetDeviceListener.result(8);
			} catch (Exception e) {
				resetDeviceListener.result(3);
			}
		} else {
			resetDeviceListener.result(1001);
		}
	}

	@Override
	public void saveUserData(int typeNo, String userData, SaveUserDataListener saveUserDataListener) {
		if (isConnected()) {
			// Only typeNo 1 with exactly 12 Java characters is accepted; anything else gets 5.
			// Length is checked before GBK encoding, so 12 Chinese characters are stored as 24
			// bytes.
			if (typeNo == 1 ? (userData.length() == 12 ? true : false) : false) {
				TLVPackage tlvPackage = ISOUtils.newTlvPackage();
				try {
					tlvPackage.append(usrDataTag, userData.getBytes("GBK"));
					deviceManager.getDevice().setDeviceParams(tlvPackage);
					saveUserDataListener.result(0);
				} catch (ProcessTimeoutException e) {
					saveUserDataListener.result(1);
				} catch (DeviceRTException e) {
					saveUserDataListener.result(8);
				} catch (Exception e) {
					saveUserDataListener.result(9001);
				}
			} else {
				saveUserDataListener.result(5);
			}
		} else {
			saveUserDataListener.result(1001);
		}

	}

	/**
	 * 搜索设备
	 * 
	 * @param deviceSearchListener
	 *            搜索结果的回调
	 * @param intervalms
	 *            搜索时长,毫秒
	 */

	@Override
	public void searchDev(final DeviceSearchListener deviceSearchListener,
			final int intervalms) {
		// Stores the listener for the receiver and registers the receiver again on every call.
		// Found devices arrive through discoveryReciever with code 0. A background thread ends the
		// search after intervalms milliseconds by reporting a null device with code 1.
		deviceSerchListener = deviceSearchListener;
		getBlueTooth();
		if (!bluetoothAdapter.isEnabled()) {
			int i = 0;
			do {// 蓝牙未打开的情况下，打开蓝牙
				openDeviceBlueTooth();
				if (bluetoothAdapter.isEnabled()) {
					break;
				}
				i++;
			} while (i < 3);
			if (bluetoothAdapter.isEnabled()) {
				// The recursive call runs only once the adapter is on, so it reaches
				// startDiscovery instead of looping again.
				searchDev(deviceSearchListener, intervalms);
			} else {
				deviceSearchListener.discoverOneDevice(null, 1002);
			}
			return;
		} else {
			bluetoothAdapter.startDiscovery();// 开始搜索
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(intervalms);
					// A null device with code 1 tells the caller the search window has ended.
					deviceSerchListener.discoverOneDevice(null,1); // 搜索结束
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Discovery is cancelled in finally, so it also stops if the sleeping thread
					// is interrupted.
					bluetoothAdapter.cancelDiscovery();
				}
			}
		}).start();

	}

	@Override
	public void secondPBOC(String authResult, String b55,
			SecondPBOCListener secondPBOCListener) {

		if (isConnected()) {
			try {
				// Sends the host reply into the EMV run started by startReadCard; the second-stage
				// result arrives later through onEmvFinished. Only tags 91, 71 and 72 are taken
				// from b55, and a null b55 sends only the response code. If no IC run has assigned
				// emvController, the call fails and reports 3.
				thesecondPBOCListener = secondPBOCListener;
				SecondIssuanceRequest sir = new SecondIssuanceRequest();
				sir.setAuthorisationResponseCode(authResult);
				TLVPackage tlvPackage;
				if (b55 != null) {
					tlvPackage = ISOUtils.newTlvPackage();
					tlvPackage.unpack(ISOUtils.hex2byte(b55));
					if (tlvPackage.getValue(0x91) != null) {
						sir.setIssuerAuthenticationData(tlvPackage
								.getValue(0x91));
					}
					if (tlvPackage.getValue(0x71) != null) {
						sir.setIssuerScriptTemplate1(tlvPackage
								.getValue(0x71));
					}
					if (tlvPackage.getValue(0x72) != null) {
						sir.setIssuerScriptTemplate2(tlvPackage
								.getValue(0x72));
					}
				}
				emvController.secondIssuance(sir);
			} catch (ProcessTimeoutException e) {
				thesecondPBOCListener
						.result(null, 1);
			} catch (DeviceRTException e) {
				thesecondPBOCListener
						.result(null, 8);
			} catch (Exception e) {
				thesecondPBOCListener.result(null,
						3);
			}
		} else {
			secondPBOCListener.result(null, 1001);
		}
	}

	@Override
	public void startInputPIN(InputPINParam data, int timeoutSeconds, StartInputPINListener startInputPINListener) {
		if (isConnected()) {
			try {
				PinInput pabModule = (PinInput) deviceManager.getDevice()
						.getStandardModule(ModuleType.COMMON_PININPUT);
				String n = "";
				// The amount is formatted to two decimals, so 12.5 becomes "12.50". A zero amount
				// is left out, making the prompt type + msg + config instead of type + amount +
				// msg + config.
				String num = new DecimalFormat("0.00").format(data
						.getBigDecimal()); // 转换成0.00类型字符串
				if ("0.00".equals(num) || "".equals(num)) {
					n = "";
				} else {
					n = num;
				}
				PinInputEvent pinresult = pabModule.startStandardPinInput(
						new WorkingKey(data.getPinIndex()), PinManageType.MKSK,
						AccountInputType.USE_ACCOUNT, data.getCardNo(),
						data.getInputMaxLen(),
						new byte[] { 0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46,
								0x46, 0x46, 0x46 }, true, data.getType() + n
								+ data.getMsg() + data.getConfig(), timeoutSeconds,
						TimeUnit.SECONDS);
				// A null event from the SDK is reported as 2; otherwise the encrypted PIN block is
				// returned as hex with spaces removed.
				if (pinresult == null) {
					startInputPINListener
							.result(null, 2);
				} else {
					startInputPINListener.result(
							Dump.getHexDump(pinresult.getEncrypPin()).replaceAll(
									" ", ""), 0);
				}
			} catch (ProcessTimeoutException e) {
				startInputPINListener.result(null,
						1);
			} catch (DeviceRTException e) {
				startInputPINListener
						.result(null, 8);
			} catch (Exception e) {
				startInputPINListener.result(null,
						3);
			}
		} else {
			startInputPINListener.result(null, 1001);
		}
	}

	/**
	 * 读卡
	 * 
	 * @param readParams
	 *            读卡参数
	 * @param cardFlag
	 *            0 磁条卡, 1 IC卡, 2 磁条卡和IC卡
	 */

	@Override
	public void startReadCard(ReadCardParams readParams, ReadCardListener readCardListener, StartPBOCListener startPBOCListener2, int cardFlag) {

		if (isConnected()) {
			try {
				thereadCardlistener = readCardListener;
				thestartPBOCListener = startPBOCListener2;
				// Flag 0 needs the read-card listener, flag 1 the PBOC listener and flag 2 both.
				// Any other combination, including an unknown flag, reports 3002 to whichever
				// listeners are present.
				if ((cardFlag == swipcard && thereadCardlistener != null)
						|| (cardFlag == iccard && thestartPBOCListener != null)
						|| (cardFlag == nccard && thereadCardlistener != null && thestartPBOCListener != null)) {
					// A fresh callback per read; it reads the outer listener fields at callback
					// time, so a later startReadCard call redirects its results.
					startTransfer(readParams, new TransferCallbackImpl(),
							cardFlag);
				} else {
					if (thestartPBOCListener != null) {
						thestartPBOCListener
								.result(null, 3002);
					}
					if (thereadCardlistener != null) {
						thereadCardlistener.result(null, null, null, 3,
								3002);
					}
				}
			} catch (ProcessTimeoutException e) {
				if (thestartPBOCListener != null) {
					thestartPBOCListener
							.result(null, 1);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, 3,
							1);
				}
			} catch (DeviceRTException e) {
				if (thestartPBOCListener != null) {
					thestartPBOCListener
							.result(null, 8);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, 3,
							8);
				}
			} catch (Exception e) {
				if (thestartPBOCListener != null) {
					thestartPBOCListener.result(null,
							3003);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, 3,
							3003);
				}
			}
		} else if (readCardListener != null) {
			readCardListener
					.result(null, null, null, 3, 1001);
		} else if (startPBOCListener2 != null) {
			startPBOCListener2.result(null, 1001);
		}
	}

	/**
	 * EMV callbacks for the IC path of startTransfer. They report through the outer listener
	 * fields rather than through arguments, so those fields must be set before the EMV run starts.
	 */
	private class TransferCallbackImpl implements TransferListener {
		@Override
		public void onError(EmvTransController controller, Exception e) {
			// A failure whose message contains "PBOC_CANCEL" reports 3003 and any other failure 8,
			// both to the start listener only.
			if (e != null && e.getMessage() != null && e.getMessage().contains("PBOC_CANCEL")) {
				thestartPBOCListener.result(null,
						3003);
			} else {
				thestartPBOCListener.result(null, 8);
			}
		}

		@Override
		public void onEmvFinished(boolean success, EmvTransInfo info)
				throws Exception {
			// Failure goes to the second-stage listener if one is set, otherwise to the start
			// listener, and that listener is then cleared. Success with a second-stage listener
			// packs nine card tags and returns them with 0. Success without one reports nothing
			// here.
			transInfo = info;
			secondPBOCisSuccess = success;
			if (success == false && thesecondPBOCListener != null) {
				thesecondPBOCListener.result(null,
						4007);
				thesecondPBOCListener = null;
			} else if (success == false && thestartPBOCListener != null) {
				thestartPBOCListener.result(null,
						4007);
				thestartPBOCListener = null;
			} else if (thesecondPBOCListener != null) {
				if (transInfo != null) {
					byte[] ac = transInfo.getAppCryptogram();// 0x9f26
					byte[] tvr = transInfo
							.getTerminalVerificationResults();// 0x95
					byte[] dfName = transInfo.getAid_card();// 0x4f
					// The sequence number is hex-decoded and left-padded with zero to two bytes,
					// so "01" becomes 00 01.
					byte[] cardSequence = ISOUtils.padLeft(ISOUtils
							.hex2byte(transInfo.getCardSequenceNumber()), 2,
							(byte) 0);// 0x5f34
					byte[] transactionStatus = transInfo
							.getTransaction_status_information();// 0x9b
					byte[] transCounter = transInfo.getAppTransactionCounter(); // 0x9f36
					byte[] aip = transInfo.getApplicationInterchangeProfile(); // 0x82
					byte[] random = transInfo.getUnpredictableNumber();// 0x9f37
					// The label is encoded with the platform default charset.
					byte[] label = transInfo.getApplication_label().getBytes(); // 0x50
					TLVPackage pkg = ISOUtils.newTlvPackage();
					pkg.append(0x9F26, ac);
					pkg.append(0x95, tvr);
					pkg.append(0x4F, dfName);
					pkg.append(0x5F34, cardSequence);
					pkg.append(0x9B, transactionStatus);
					pkg.append(0x9F36, transCounter);
					pkg.append(0x82, aip);
					pkg.append(0x9F37, random);
					pkg.append(0x50, label);
					byte[] b55 = pkg.pack();
					thesecondPBOCListener.result(b55, 0);
				} else {
					// With no transaction info, the listener gets a single zero byte and code 4
					// instead of a TLV package.
					thesecondPBOCListener.result(new byte[] { 0x00 },
							4);
				}
			}
		}

		@Override
		public void onFallback(EmvTransInfo info) throws Exception {
			System.out.println("======onFallback=======");
			// A fallback is reported as 3 to the start listener and does not retry the read.
			thestartPBOCListener.result(null, 3);
		}

		@Override
		public void onOpenCardreaderCanceled() {
			// Only logs; startTransfer has already told the listeners about the cancellation
			// before calling this.
			System.out.println("======onOpenCardreaderCanceled=======");
		}

		/**
		 * Packs 20 tags into the data the caller forwards to the host, then reports it with 0 to
		 * the start listener. The EMV run then waits for secondPBOC. Numeric string fields are
		 * hex-decoded and left-padded: the date to 3 bytes, amounts to 6, currency and country to
		 * 2, and terminal type to 1.
		 */
		@Override
		public void onRequestOnline(EmvTransController controller, EmvTransInfo info)
				throws Exception {
			// 55域(不含5F34)
			byte[] ac = info.getAppCryptogram();// 0x9f26
			// The cryptogram information data is a single byte, wrapped in a one-element array so
			// it can be appended like the other tags.
			byte[] cryptogramInformationData = new byte[] { info
					.getCryptogramInformationData() };// 0x9f27
			byte[] ad = info.getIssuerApplicationData(); // 0x9f10
			byte[] r = info.getUnpredictableNumber();// 0x9f37
			byte[] transCounter = info.getAppTransactionCounter(); // 0x9f36
			byte[] tvr = info.getTerminalVerificationResults();// 0x95
			String td = info.getTransactionDate(); // 0x9a
			byte[] t = ISOUtils
					.intToBytes(info.getTransactionType(), false); // 0x9c
			String ta = info.getAmountAuthorisedNumeric();// 0x9f02
			String currency = info.getTransactionCurrencyCode();// 0x5f2a
			byte[] aip = info.getApplicationInterchangeProfile(); // 0x82
			String ct = info.getTerminalCountryCode();// 0x9f1a
			String ota = info.getAmountOtherNumeric();// 0x9f03
			byte[] tc = info.getTerminal_capabilities(); // 0x9f33
			byte[] cvmResult = info.getCvmRslt();// 0x9f34
			String terminalType = info.getTerminalType(); // 0x9f35

			String dev = info.getInterface_device_serial_number(); // 0x9f1e
			byte[] title = info.getDedicatedFileName();// 0x84
			byte[] terminalVersion = info.getAppVersionNumberTerminal();// 0x9f09
			byte[] tsc = info.getTransactionSequenceCounter();// 0x9f41
			TLVPackage pkg = ISOUtils.newTlvPackage();
			pkg.append(0x9F26, ac);
			pkg.append(0x9F27, cryptogramInformationData);
			pkg.append(0x9F10, ad);
			pkg.append(0x9F37, r);
			pkg.append(0x9F36, transCounter);
			pkg.append(0x95, tvr);
			pkg.append(0x9A, ISOUtils.padLeft(ISOUtils
					.hex2byte(td), 3, (byte) 0));
			pkg.append(0x9C, t);
			pkg.append(0x9F02, ISOUtils.padLeft(ISOUtils
					.hex2byte(ta), 6, (byte) 0));
			pkg.append(0x5F2A, ISOUtils.padLeft(ISOUtils
					.hex2byte(currency), 2, (byte) 0));
			pkg.append(0x82, aip);
			pkg.append(0x9F1A, ISOUtils.padLeft(ISOUtils
					.hex2byte(ct), 2, (byte) 0));
			pkg.append(0x9F03, ISOUtils.padLeft(ISOUtils
					.hex2byte(ota), 6, (byte) 0));
			pkg.append(0x9F33, tc);
			pkg.append(0x9F34, cvmResult);
			pkg.append(0x9F35, ISOUtils.padLeft(ISOUtils
					.hex2byte(terminalType), 1, (byte) 0));
			// The serial number is appended as raw string bytes, not hex-decoded like the numeric
			// fields.
			pkg.append(0x9F1E, dev.getBytes());
			pkg.append(0x84, title);
			pkg.append(0x9F09, terminalVersion);
			pkg.append(0x9F41, tsc);
			byte[] b55 = pkg.pack();
			// 卡信息
			String cardsequence = info.getCardSequenceNumber();// 5f34
			// The track-2 equivalent is hex-dumped with spaces removed and every 'D' turned into
			// '=', giving the same separator that getCardType splits on for swiped track 2.
			String track2 = Dump.getHexDump(info.getTrack_2_eqv_data())
					.replaceAll(" ", "").replace("D", "=");
			String cardExpirationDate = info.getCardExpirationDate();// 0x5f24
			pbocResult = new PBOCResult(cardsequence, track2,
					cardExpirationDate, b55);
			thestartPBOCListener.result(pbocResult, 0);

		}

		@Override
		public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info)
				throws Exception {
			// PIN entry, application selection and transfer confirmation are all answered by
			// cancelling the EMV run.
			controller.cancelEmv();
		}

		@Override
		public void onRequestSelectApplication(EmvTransController controller,
				EmvTransInfo info) throws Exception {
			controller.cancelEmv();
		}

		@Override
		public void onRequestTransferConfirm(EmvTransController controller,
				EmvTransInfo info) throws Exception {
			controller.cancelEmv();
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipResult, int value1, int value2,
				int value3, String text) {
			// Only logs; swiped cards are read directly through the Swiper module in startTransfer
			// and startgetCardNo.
			System.out.println("======onSwipMagneticCard=======");
		}

	}

	/**
	 * Opens the reader for swipe or IC, blocks until the reader reports, then reads just the card
	 * number. preEvent turns a user cancel into null, reported as 2. More than one opened module
	 * reports 3001 and then throws, so getCardNo also reports 8 for that read. The retry paths
	 * recurse with statusBarMsg replacing retryMsg.
	 */
	public void startgetCardNo(final String retryMsg,
			final String statusBarMsg, String readType, final int timeoutSeconds,
			TimeUnit timeUnit) {
		CardReader cardReader = (CardReader) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_CARDREADER);// 获取读刷卡器模块
		BlockingEventListener<OpenCardReaderEvent> dl = new BlockingEventListener<OpenCardReaderEvent>();
		cardReader.openCardReader(readType + retryMsg,
				new ModuleType[] { ModuleType.COMMON_SWIPER,
						ModuleType.COMMON_ICCARD }, timeoutSeconds, timeUnit,
				dl);// 用readType 和 retryMsg 进行打开
		try {
			dl.awaitEvent();
		} catch (InterruptedException e) {
			// Interruption cancels the card read in the device before the screen is cleared.
			cardReader.cancelCardRead();
		} finally {
			clearScreen();
		}
		final OpenCardReaderEvent event = preEvent(dl.event,
				1003);
		if (event == null) {
			// 用户取消
			thegetcardnolistener.result("",
					2);
		} else {
			if (!event.isSuccess()) {
				getCardNo(statusBarMsg, statusBarMsg, readType, timeoutSeconds,
						timeUnit, thegetcardnolistener);
			}
			ModuleType[] cardTypes = event.getOpenedCardReaders();
			final ModuleType[] _cardTypes = cardTypes;
			if (cardTypes == null || cardTypes.length == 0) {
				// 用户取消
				thegetcardnolistener.result("",
						2);
				logger.info("start cardreader,but return is none!may user canceled?");
				return;
			} else if (cardTypes.length > 1) {
				thegetcardnolistener.result("",
						3001);
				logger.warn("should return only one type of cardread action!but is "
						+ cardTypes.length);
				throw new DeviceRTException(1003,
						"should return only one type of cardread action!but is "
								+ cardTypes.length);
			} else {
				switch (_cardTypes[0]) {
				case COMMON_SWIPER:
					// 磁条卡判断
					Swiper swiper = (Swiper) deviceManager.getDevice()
							.getStandardModule(ModuleType.COMMON_SWIPER);
					SwipResult swipResult = swiper
							.readPlainResult(new SwiperReadModel[] {
									SwiperReadModel.READ_SECOND_TRACK,
									SwiperReadModel.READ_THIRD_TRACK });
					String cardno = swipResult.getAccount().getAcctNo();
					// An account number containing ten zeros in a row is treated as a bad read,
					// and the reader is opened again with the status message.
					if (cardno.contains("0000000000")) {
						startgetCardNo(statusBarMsg, statusBarMsg, readType,
								timeoutSeconds, timeUnit);// 递归刷卡
						return;
					} else {
						thegetcardnolistener.result(cardno,
								0);
					}
					break;
				case COMMON_ICCARD:
					// IC卡判断
					EmvModule iemv = getEmvModule();
					// For an IC card, only the account number is read through getAccountInfo; no
					// EMV transaction is started here.
					EmvCardInfo info = iemv.getAccountInfo(null);
					thegetcardnolistener.result(info.getCardNo(),
							0);
					break;
				default:
					startgetCardNo(statusBarMsg, statusBarMsg, readType, timeoutSeconds,
							timeUnit);
					break;
				}
			}
		}
	}

	/**
	 * 成功时返回事件, 用户取消时返回null, 其他情况抛出异常
	 */
	private <T extends AbstractProcessDeviceEvent> T preEvent(T dl,
			int defaultExCode) {
		// Checks run in order: success, user cancel, no exception, RuntimeException, other.
		// Without an exception, it throws code -100 and includes defaultExCode only in the
		// message. A RuntimeException is rethrown unchanged, and anything else is wrapped with
		// code 1003.
		if (dl.isSuccess()) {
			return dl;
		}
		if (dl.isUserCanceled()) {
			return null;
		}
		if (dl.getException() == null) {
			throw new DeviceRTException(-100, "unknown exception!defaultExCode:"
					+ defaultExCode);
		}
		if (dl.getException() instanceof RuntimeException) {
			throw (RuntimeException) dl.getException();
		}
		throw new DeviceRTException(1003,
				"open card reader meet error!", dl.getException());
	}

	/**
	 * 读卡操作
	 *
	 * @param readPram
	 *            读卡参数
	 * @param transfer
	 *            EMV流程回调
	 * @param typeflag
	 *            0 磁条卡, 1 IC卡, 2 磁条卡和IC卡
	 * @throws Exception
	 */
	private void startTransfer(ReadCardParams readPram,
			TransferListener transfer, int typeflag) throws Exception {
		// Every exception inside is rethrown at the end of this method, so the catch clauses in
		// startReadCard report it to the listeners.
		CardReader cardReader = (CardReader) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_CARDREADER);// 获取读刷卡器模块
		try {
			// If the reader module is unavailable, the method immediately calls itself with the
			// same arguments and returns once that call finishes.
			if (cardReader == null) {
				this.startTransfer(readPram, transfer, typeflag);
				return;
			}
			String n = "";
			// Same amount formatting as startInputPIN; the prompt is tradeType + amount + msg, and
			// the reader is asked for IC first, then swipe.
			String num = new DecimalFormat("0.00").format(readPram.getAmount()); // 转换成0.00类型字符串
			if ("0.00".equals(num) || "".equals(num)) {
				n = "";
			} else {
				n = num;
			}
			BlockingEventListener<OpenCardReaderEvent> dl = new BlockingEventListener<OpenCardReaderEvent>();
			cardReader.openCardReader(readPram.getTradeType() + n
					+ readPram.getMsg(), new ModuleType[] {
					ModuleType.COMMON_ICCARD, ModuleType.COMMON_SWIPER },
					readPram.getTimeout(), readPram.getTimeUnit(), dl);// 用tradeType 和 msg
																// 进行打开
			try {
				dl.awaitEvent();
			} catch (InterruptedException e) {
				// Both listeners hear 2 when the wait is interrupted, and the device read is
				// cancelled.
				if (thestartPBOCListener != null) {
					thestartPBOCListener.result(null,
							2);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, unknowcardtype,
							2);
				}
				cardReader.cancelCardRead();
				transfer.onOpenCardreaderCanceled();
			} finally {
				clearScreen();
			}
			// A null result is the user-cancel case below; other failures have already been thrown
			// by preEvent to startReadCard's handlers.
			final OpenCardReaderEvent event = preEvent(dl.event,
					1003);
			if (event == null) {
				// 用户取消
				if (thestartPBOCListener != null) {
					thestartPBOCListener.result(null,
							2);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, 3,
							2);
				}
				transfer.onOpenCardreaderCanceled();
				return;
			} else {
				if (!event.isSuccess()) {
					cardReader.closeCardReader();
					startTransfer(readPram, transfer, typeflag);
					return;
				}
			}
			ModuleType[] cardTypes = event.getOpenedCardReaders();
			// An event with no opened module is treated as a user cancel and reported as 2 to both
			// listeners.
			if (cardTypes == null || cardTypes.length == 0) {
				// 用户取消
				if (thestartPBOCListener != null) {
					thestartPBOCListener.result(null,
							2);
				}
				if (thereadCardlistener != null) {
					thereadCardlistener.result(null, null, null, 3,
							2);
				}
				logger.info("start cardreader,but return is none!may user canceled?");
				transfer.onOpenCardreaderCanceled();
				return;
			} else if (cardTypes.length > 1) {
				cardReader.closeCardReader();
				logger.warn("should return only one type of cardread action!but is "
						+ cardTypes.length);
				startTransfer(readPram, transfer, typeflag);
				return;
			} else {
				switch (cardTypes[0]) {
				case COMMON_SWIPER:
					/** 处理磁条卡信息 当typeflag为0或2的时候 */
					if (typeflag == swipcard || typeflag == nccard) {
						Swiper swiper = (Swiper) deviceManager.getDevice()
								.getStandardModule(ModuleType.COMMON_SWIPER);
						SwipResult swipeResult = swiper
								.readPlainResult(new SwiperReadModel[] {
										SwiperReadModel.READ_SECOND_TRACK,
										SwiperReadModel.READ_THIRD_TRACK });
						if (swipeResult.getRsltType() == SwipResultType.SUCCESS) {
							byte[] trackdata2 = swipeResult
									.getSecondTrackData();
							byte[] trackData3 = swipeResult.getThirdTrackData();
							String cardno = swipeResult.getAccount()
									.getAcctNo();
							// An account number with ten zeros in a row counts as a bad swipe; the
							// reader is closed and reopened with the same message.
							if (cardno.contains("0000000000")) {
								cardReader.closeCardReader();
								startTransfer(readPram, transfer, typeflag);
								return;
							}
							// Without track 2 the service code cannot be read, so the card is
							// reported with type 3 and code 0.
							if (trackdata2 == null) {
								thereadCardlistener.result(
										trackdata2 == null ? "null" : ISOUtils
												.dumpString(trackdata2),
										trackData3 == null ? "null" : ISOUtils
												.dumpString(trackData3), cardno,
										unknowcardtype, 0);
								return;
							}
							String bankcard = ISOUtils.dumpString(trackdata2);
							String[] bankcards = bankcard.split("=");
							// Service code 2 or 6 with flag 2 means the card has a chip; the swipe
							// is refused and the prompt reopens with the swipe-error message so
							// the card is inserted instead. With flag 0 the same card is accepted
							// and reported with type 1 by getCardType.
							String serverTag = bankcards[1].substring(4, 5);// 获取服务代码
							if (("2".equals(serverTag) || "6".equals(serverTag))
									&& typeflag == nccard) {
								cardReader.closeCardReader();
								readPram.setMsg(readPram.getErrorMsgSwip());
								startTransfer(readPram, transfer, typeflag);
							} else {
								thereadCardlistener.result(
										trackdata2 == null ? "null" : ISOUtils
												.dumpString(trackdata2),
										trackData3 == null ? "null" : ISOUtils
												.dumpString(trackData3), cardno,
										getCardType(trackdata2),
										0);
							}
						} else {
							// A swipe whose result type is not SUCCESS restarts the prompt with
							// the swipe-error message.
							cardReader.closeCardReader();
							readPram.setMsg(readPram.getErrorMsgSwip());
							startTransfer(readPram, transfer, typeflag);
						}
					} else {
						// A swipe when only IC is allowed restarts the prompt with the swipe-error
						// message.
						cardReader.closeCardReader();
						readPram.setMsg(readPram.getErrorMsgSwip());
						startTransfer(readPram, transfer, typeflag);
					}
					break;
				case COMMON_ICCARD:
					// For flag 1 or 2, the EMV controller is created with the callback and kept
					// for secondPBOC. startEmv is given the amount and a zero other amount, and
					// results come back through the callback methods.
					if (typeflag == iccard || typeflag == nccard) {
						// IC卡判断
						emvController = getEmvModule().getEmvTransController(
								transfer);
						emvController.startEmv(
								readPram.getAmount(), // 交易金额
								new BigDecimal("0"), // 其他金额
								true
						);
					} else {
						// An inserted IC card when only swipe is allowed restarts the prompt with
						// the IC-error message.
						readPram.setMsg(readPram.getErrorMsgIC());
						startTransfer(readPram, transfer, typeflag);
					}
					break;
				default:
					// Any other module type closes the reader and restarts the prompt unchanged.
					cardReader.closeCardReader();
					startTransfer(readPram, transfer, typeflag);
					break;
				}
			}
		} catch (Exception e) {
			// 读卡过程中的异常交由调用方处理
			throw e;
		}
	}

	@Override
	public void stopSearchDev(int rev) {
		// rev is ignored; discovery stops, but the receiver registered by getBlueTooth stays
		// registered.
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	public void updateKernal(InputStream inputStream,
			UpdateKernalListener listener) {
		if (isConnected()) {
			try {

				// Streams the caller's firmware data to the device; failures other than timeout or
				// device error report 9002.
				deviceManager.getDevice().updateApp(inputStream);
				listener.result(0);
			} catch (ProcessTimeoutException e) {
				listener.result(1);
			} catch (DeviceRTException e) {
				listener.result(8);
			} catch (Exception e) {
				listener.result(9002);
			}
		} else {
			listener.result(1001);
		}
	}

	/**
	 * Receives ACTION_FOUND broadcasts once getBlueTooth has registered it and reports each device
	 * with code 0 to the current search listener. A device with no name is listed under its
	 * address.
	 */
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 过滤掉重复搜索到的蓝牙设备
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (!ifAddressExist(bluetoothDevice.getAddress())) {
					DeviceInfo deviceinfo = new DeviceInfo(bluetoothDevice.getName() == null ? bluetoothDevice.getAddress() : bluetoothDevice.getName(), bluetoothDevice.getAddress());
					deviceSerchListener.discoverOneDevice(deviceinfo, 0);
				}
			}
		}
	};

	/**
	 * Must run before startDiscovery so found-device broadcasts reach the receiver; searchDev
	 * calls it first, and each call registers the receiver again with the context.
	 */
	public void getBlueTooth() {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(discoveryReciever, filter);
	}

	// 已发现的设备列表
	private List<DeviceInfo> discoveredDevices = new ArrayList<DeviceInfo>();

	/**
	 * Linear scan of discoveredDevices by exact address match; address must be non-null because
	 * equals is called on it.
	 */
	private boolean ifAddressExist(String address) {
		for (DeviceInfo info : discoveredDevices) {
			if (address.equals(info.address)) {
				return true;
			}
		}
		return false;
	}
}
