/*
 * Runs a card reader's first-time setup as a chain of background steps: an optional parameter
 * update that supplies the master key and the terminal and shop codes, reading the stored batch
 * and trace numbers from the reader, an ISO 8583 sign-in that returns the work PIN and MAC keys,
 * loading those keys into the reader, and saving the advanced batch and trace numbers back. Each
 * step reports to uiHandler with an integer code. Positive codes advance the chain or update the
 * status label. Negative codes end it on a failure screen, except -3, which restarts from the
 * parameter update. Clearing the running flag makes the handler ignore every later message.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ErrorCategory;

public class InitializationNewLand extends Activity {

	private Button backButton;
	/**
	 * Bound twice, once in initViews for the progress layout and again in showResult after the
	 * result layout replaces it.
	 */
	private TextView statusLabel;

	/** 批次号 */
	private String batchNo;

	/** 工作PIN密钥 */
	private String workPinKey;

	/** 工作MAC密钥 */
	private String workMacKey;

	/** 主密钥 */
	private String masterKey;

	/** 初始化是否失败 */
	private boolean failed = false;

	/** 初始化是否仍在进行 */
	private boolean running = true;

	/** 签到重试次数 */
	private int retryCount = 1;

	/** 参数更新请求标志，重试时为 "0" */
	private String paramUpdateFlag = "1";

	/**
	 * Created as a field, so it is tied to the looper of the thread that builds the activity, and
	 * it is the one place where worker-thread results touch views and saved state.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once a result screen is shown or the user leaves, messages still arriving from
			// worker threads or device callbacks are dropped.
			if (!running) {
				return;
			}

			switch (msg.what) {
			// General failure, used when a worker thread throws or a reader read or write fails.
			case -100:
				failed = true;
				showResult(false, getString(R.string.init_failed, (String) msg.obj));
				AppContext.setInitialized(InitializationNewLand.this, false);
				running = false;
				break;

			// if data server err-retry
			case -3:
				// retryCount starts at 1. When import keeps failing with 2001 or 2002, the first
				// two -3 messages raise it to 2 and 3 and retry, and the third raises it to 4 and
				// ends with a sign-in failure.
				retryCount++;
				if (retryCount > 3) {
					// Drops any -3 still queued, so no extra retry starts after the failure is
					// reported.
					uiHandler.removeMessages(-3);

					Message smsg = new Message();
					smsg.what = -2;
					smsg.obj = "T1";
					uiHandler.sendMessage(smsg);
				} else {
					retryParamUpdate();
				}
				break;

			case -2:
				failed = true;
				showResult(false, getString(R.string.init_sign_in_failed, (String) msg.obj));
				AppContext.setInitialized(InitializationNewLand.this, false);
				running = false;
				break;

			// A parameter-update failure also clears the params-updated flag, saves a Bluetooth
			// device profile and releases the reader on a separate thread.
			case -1:
				failed = true;
				showResult(false, getString(R.string.params_update_failed, (String) msg.obj));
				AppContext.setParamsUpdated(InitializationNewLand.this, false);
				AppContext.setInitialized(InitializationNewLand.this, false);
				running = false;
				AppContext.saveDeviceProfile(true, new DeviceProfile(DeviceModel.ME30, ConnectionType.BLUETOOTH), InitializationNewLand.this);
				closeDevice();
				break;

			// Parameters arrived: mark them updated, then either read the batch number or load the
			// new master key first.
			case 1:
				AppContext.setParamsUpdated(InitializationNewLand.this, true);
				continueInitialization();
				break;

			// Sign-in returned work keys; load them into the reader off this thread.
			case 2:
				runWorkKeyImport();
				break;

			case 100:
				showResult(true, getString(R.string.init_success));
				AppContext.firstRunFlag = true;
				AppContext.setInitialized(InitializationNewLand.this, true);
				AppContext.saveDeviceModel(InitializationNewLand.this, DeviceModel.ME30);
				running = false;
				break;

			// Codes from 201 upward only change the status text and never end the run.
			case 201:
				statusLabel.setText("请求服务器 ......");
				break;
			case 202:
				statusLabel.setText("正在传输数据......");
				break;
			case 204:
				statusLabel.setText("正在校验数据......");
				break;
			case 205:
				statusLabel.setText("注入终端数据......");
				break;
			case 206:
				statusLabel.setText("校验终端数据......");
				break;
			case 207:
				statusLabel.setText("检验数据合法性......");
				break;
			case 208:
				statusLabel.setText("获取终端数据......");
				break;
			case 209:
				statusLabel.setText("服务器下发数据......");
				break;

			}
		}
	};

	/**
	 * Writes batch plus trace as one string to user-data slot 1, the same slot fetchBatchNumber
	 * reads, and finishes the run with 100 on success or -100 on failure.
	 */
	private void saveBatchAndTrace(String value) {
		MessageSender.send(uiHandler, 205);
		AppContext.newlandBtController.saveUserData(1, value, new SaveUserDataListener() {

			@Override
			public void result(int code) {
				if (code == 0) {
					AppLog.debug("更新批次号+流水号，成功");
					MessageSender.send(uiHandler, 100);
				} else {
					AppLog.debug("12保存流水号失败errCode:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":D12") + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
				}
			}
		});
	}

	/**
	 * Replaces the progress layout, so the views must be looked up again. This back button only
	 * finishes, because running is already false.
	 */
	private void showResult(boolean success, String message) {
		running = false;
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me30_face);
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(message);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (!success && failed) {
		}
	}

	/**
	 * Starts the chain on a new thread, since the steps below block on network sends.
	 */
	private void startInitialization() {
		new Thread() {
			@Override
			public void run() {
				try {

					// A logged-in user skips the parameter update and key download and goes
					// straight to reading the batch number.
					if (!AppContext.isLoggedIn()) {
						paramUpdateFlag = "1";
						requestParamUpdate();
					} else {
						fetchBatchNumber();
					}
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":D08"));
				}
			};
		}.start();
	}

	/**
	 * The flag "0" sent here also makes continueInitialization load the new master key before
	 * reading the batch number.
	 */
	private void retryParamUpdate() {
		new Thread() {
			@Override
			public void run() {
				paramUpdateFlag = "0";
				requestParamUpdate();
			}
		}.start();
	}

	/**
	 * Blocks the calling thread. Every outcome, thrown exceptions included, is turned into one
	 * handler message, with all failures sent as -1.
	 */
	private void requestParamUpdate() {
		MessageSender.send(uiHandler, 201);
		try {

			RequestUpdateParamBean p = new RequestUpdateParamBean();
			p.field5 = AppContext.getTfjDeviceUid();
			p.loginKey = AppContext.getLkValue();
			p.macKey = AppContext.getMkValue();
			p.operatorCode = AppContext.getOcValue();
			p.setData(AppContext.getSerialNumber(), paramUpdateFlag);
			AppLog.debug("debug-2" + p.toString());
			UpdateParamsHandler h = new UpdateParamsHandler();
			ResponseUpdateParamBean r = h.send(p);
			// Only "00" stores the master key and codes. Each other known code maps to its own
			// message, and an unknown code is shown raw after the prefix.
			if ("00".equals(r.responseCode)) {
				masterKey = r.masterKeyValue;

				AppContext.saveTerminalCode(InitializationNewLand.this, r.terminalCode);
				AppContext.saveShopCode(InitializationNewLand.this, r.shopCode);
				MessageSender.send(uiHandler, 1);
			} else if ("01".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -1, getString(R.string.login_overdue));
			} else if ("02".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -1, getString(R.string.params_update_failed_01));
			} else if ("04".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -1, getString(R.string.params_update_failed_02));
			} else if ("05".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -1, getString(R.string.params_update_failed_03));
			} else {
				MessageSender.send(uiHandler, -1, "01?" + r.responseCode);
			}

		} catch (SocketCoreException e) {
			AppLog.error("Initialization-1", e);
			MessageSender.send(uiHandler, -1, getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			AppLog.error("Initialization-2", e);
			// The exception's index picks which message is shown: 1 gives the phone message, any
			// other value the 8583 message.
			if (1 == e.index) {
				MessageSender.send(uiHandler, -1, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(uiHandler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization-3", e);
			MessageSender.send(uiHandler, -1, ":D071");
		}
	}

	/**
	 * Runs on a new thread because it is called from the handler.
	 */
	private void continueInitialization() {
		new Thread() {
			@Override
			public void run() {
				try {
					// "1" is set by startInitialization and "0" only by retryParamUpdate.
					if ("1".equals(paramUpdateFlag)) {
						fetchBatchNumber();
					} else {
						downloadMasterKey();
					}

				} catch (Exception e) {
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":D09"));
				}
			};
		}.start();
	}

	/**
	 * Called from the handler on case 2. A throw inside importWorkKey becomes -100.
	 */
	private void runWorkKeyImport() {
		new Thread() {
			@Override
			public void run() {
				try {
					importWorkKey();
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":D10"));
				}
			};
		}.start();
	}

	/**
	 * Asynchronous: the listener carries the chain on to signIn or reports -100.
	 */
	private void fetchBatchNumber() {
		MessageSender.send(uiHandler, 208);
		AppContext.newlandBtController.fetchUserData(1, new FetchUserDataListener() {

			@Override
			public void result(String data, int code) {
				if (code == 0) {
					AppLog.debug("读取批次号流水号成功" + data);
					// An empty slot is treated as batch 000001, trace 000001.
					if(TextUtils.isEmpty(data)){
						data = "000001000001";
					}
					
					// Splits at half the length, so the two parts must have been saved with equal
					// length. For example, "000003000017" gives batch "000003" and trace "000017".
					int middle = data.length() / 2;
					
					AppContext.batchNo = data.substring(0, middle);
					AppContext.traceNo = data.substring(middle, data.length());

					// Sign-in sends over the network, so it runs on its own thread instead of the
					// reader listener's thread.
					new Thread() {
						@Override
						public void run() {
							AppLog.debug("debug-6");
							if (running) {
								signIn();
							}
						};
					}.start();

				} else {
					AppLog.debug("读取批次号失败errCode:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":D15") + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
				}
			}
		});
	}

	/**
	 * The back button here clears running, so the handler ignores later results from steps still
	 * in flight.
	 */
	private void initViews() {
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me30_face);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				running = false;
				finish();
			}
		});
	}

	/**
	 * Only logs a failure to close; nothing waits for the result.
	 */
	private void closeDevice() {
		new Thread() {
			@Override
			public void run() {
				AppContext.newlandBtController.closeDevice(new CloseDeviceListener() {

					@Override
					public void result(int code) {
						if (code != 0) {
							AppLog.debug("newLand closeDevice err, :" + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The work keys are hex strings split from the sign-in response and are turned into bytes for
	 * the reader. The status codes sent first only change the label.
	 */
	protected void importWorkKey() {
		MessageSender.send(uiHandler, 204);
		MessageSender.send(uiHandler, 202);
		
		byte[] macKey = ISOUtils.hex2byte(workMacKey);
		byte[] pinKey = ISOUtils.hex2byte(workPinKey);
		AppContext.newlandBtController.disperseWKey(macKey, pinKey, 1, 3, 2, new DisperseWKeyListener() {

			@Override
			public void result(int code) {
				if (code == 0) {
					AppLog.debug("导入工作密钥成功");
					if (running) {
						advanceTraceNumber();
					}
				} else {
					AppLog.debug("导入工作密钥失败:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
					if ((2002 == code) || (2001 == code)) {
						// 这两个错误码触发重新签到
						MessageSender.send(uiHandler, -3);
					} else {
						MessageSender.send(uiHandler, -2,
								getString(R.string.error_call_dev, ":D11") + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
					}

				}
			}
		});
	}

	/**
	 * If the reader's stored batch differs from the one sign-in returned, the trace restarts. For
	 * example, stored "000001"+"000005" with server batch "000002" saves "000002000001". With
	 * server batch "000001", the trace goes to 6, formatted by CommonUtils.formatNumber.
	 */
	public void advanceTraceNumber() {
		if (!AppContext.batchNo.equals(batchNo)) {
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
		} else {
			AppContext.traceNo = CommonUtils.formatNumber(Integer.parseInt(AppContext.traceNo) + 1);
		}
		saveBatchAndTrace(AppContext.batchNo + AppContext.traceNo);
	}

	/**
	 * Loads the master key received in requestParamUpdate. On success the chain goes on to
	 * fetchBatchNumber. On failure it is reported as -1, like other parameter-update failures.
	 */
	public void downloadMasterKey() {
		MessageSender.send(uiHandler, 207);
		byte[] key = ISOUtils.hex2byte(masterKey);
		AppContext.newlandBtController.disperseTMK(key, 1, new DisperseTMKListener() {

			@Override
			public void result(int code) {
				if (code == 0) {
					if (running) {
						fetchBatchNumber();
					}

					AppLog.debug("下载主密钥成功");

				} else {
					AppLog.debug("下载主密钥失败:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
					MessageSender.send(uiHandler, -1,
							getString(R.string.error_call_dev, ":D14") + AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
				}
			}
		});
	}

	/**
	 * Builds a sign-in message from the batch and trace numbers read from the reader and sends it
	 * wrapped in a transport request. Every outcome is a single handler message: 2 on success, -3
	 * to retry, or -2 on failure.
	 */
	public void signIn() {
		MessageSender.send(uiHandler, 209);
		try {
			Iso8583Message isoMessage = new Iso8583Message();
			UnionPayBean bean = new UnionPayBean();
			isoMessage.setIsoData(TransType.SIGN_IN);
			bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getSecurityCode());
			bean.setMsgTypeCode("00");
			bean.setBatchNo(AppContext.batchNo);
			bean.setNetMngInfoCode("001");
			bean.setOperator("01 ");
			isoMessage.setUnionPay(bean);
			byte[] data = MessageBuilder.buildMessage(isoMessage, null);

			TransHandler handler = new TransHandler();
			RequestTransBean p = new RequestTransBean();
			p.field5 = AppContext.getTfjDeviceUid();
			p.loginKey = AppContext.getLkValue();
			p.macKey = AppContext.getMkValue();
			p.operatorCode = AppContext.getOcValue();
			p.setData(data);

			ResponseTransBean r = handler.send(p);
			// Two response codes are checked: the transport layer's first, then the one inside the
			// parsed 8583 reply.
			if ("00".equals(r.responseCode)) {
				byte[] resData = r.msg8583;
				AppLog.debug("resData:" + IsoUtils.bytesToHex(resData));
				UnionPayBean b = Iso8583Parser.parse(resData, null);
				if ("00".equals(b.getResponseCode())) {
					batchNo = b.getBatchNo();
					String keyStr = b.getSwitchingData();

					// 前半部分为PIN密钥，后半部分为MAC密钥
					int middle = keyStr.length() / 2;
					workPinKey = keyStr.substring(0, middle).toString();
					workMacKey = keyStr.substring(middle, keyStr.length());

					MessageSender.send(uiHandler, 2);

				} else if ("97".equals(b.getResponseCode()) || "96".equals(b.getResponseCode())) {
					// With retryCount starting at 1, codes 96 and 97 get two retries through -3.
					// The third time it equals 3 and fails directly.
					if (retryCount == 3) {
						MessageSender.send(uiHandler, -2, getString(R.string.bind_dev_delay10));
					} else {
						MessageSender.send(uiHandler, -3);
					}
				} else if ("03".equals(b.getResponseCode())) {
					// Code 03 also clears the params-updated flag before failing.
					AppContext.setParamsUpdated(InitializationNewLand.this, false);
					MessageSender.send(uiHandler, -2, getString(R.string.init_sign_in_err_03));
				} else {
					MessageSender.send(uiHandler, -2, "033?" + b.getResponseCode());
				}
			} else if ("01".equals(r.responseCode)) {
				MessageSender.send(uiHandler, -2, getString(R.string.login_overdue));
			} else {
				MessageSender.send(uiHandler, -2, "04f?" + r.responseCode);
			}
		} catch (SocketCoreException e) {
			AppLog.error("Initialization failed-22", e);
			MessageSender.send(uiHandler, -2, getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			AppLog.error("Initialization failed-2", e);
			if (1 == e.index) {
				MessageSender.send(uiHandler, -2, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(uiHandler, -2, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization failed-2", e);
			MessageSender.send(uiHandler, -2, "055?" + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 83474 matches the one onCreate uses to open the Bluetooth search screen.
		// Only that request with result code 904363 is handled here.
		if (83474 == requestCode && 904363 == resultCode) {
			AppLog.debug("data:" + data);
			// No data means no reader was chosen, so the run ends with the connect prompt.
			if (data == null) {
				running = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
			} else {
				// The search screen may return while the reader is still not connected.
				// Initialization starts only when it is connected.
				if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
					AppLog.debug("onActivityResult...from BtSearchDralero, sn:" + data.getStringExtra("sn"));

					startInitialization();
				} else {
					showResult(false, getString(R.string.conn_bt_divice_tips));
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the login keys, which requestParamUpdate and signIn read through AppContext.
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();

		// Starts at once only when the reader is connected and a serial number is stored;
		// otherwise the user first picks a reader.
		if (CommonUtils.isDeviceConnected(DeviceModel.ME30) && (!"".equals(AppContext.getSerialNumber()))) {
			startInitialization();

		} else {
			Intent intent = new Intent(this, BtSearchNewLand.class);
			intent.putExtra("REQUEST_CODE", 83474);
			startActivityForResult(intent, 83474);

		}
	}

	@Override
	protected void onDestroy() {
		// From here on, no message can reach this activity's views through this field.
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys are consumed and do nothing while this screen is open.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return ret;
		}

		// Back stops the run the same way the back button does.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			running = false;
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

}
