/*
 * Runs the first-time setup of an IC card reader on an Android screen. If no reader is connected
 * it opens BtSearchIC for a result; otherwise worker threads and reader callbacks carry setup
 * forward in steps. A first pass updates parameters from the server, reads the batch and trace
 * numbers stored in the reader, signs in with an ISO 8583 message, loads the returned PIN and MAC
 * keys into the reader, and saves batch and trace back to it. A retry pass also loads the master
 * key first. Each step posts a code to the main-thread handler, which starts the next step or
 * shows the result; the shared running flag halts further steps once a result is shown.
 */
package com.jalsafen.zyt.ic;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.itron.android.lib.Logger;
import com.dornenex.device.callback.CompleteCallback;
import com.dornenex.device.callback.NfcSwipeCallback;
import com.dornenex.device.callback.ProgressCallback;
import com.dornenex.device.callback.TextCallback;
import com.dornenex.device.callback.TimeoutCallback;
import com.dornenex.device.callback.WaitingCardCallback;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

public class InitializationIC extends Activity {
	// handler消息类型
	private static final int STOP = -100;
	/**
	 * Negative codes end setup or trigger a retry; positive codes advance it. Each code is read
	 * only by the handler below.
	 */
	private static final int NEXT_1_ERROR_RELOAD = -3;
	private static final int NEXT_2_ERROR_EXIT = -2;
	private static final int PARAM_ERROR = -1;
	private static final int NEXT = 1;
	private static final int NEXT_1 = 2;
	private static final int COMPLETE = 100;

	/**
	 * Request code passed to BtSearchIC; onActivityResult accepts its result only together with
	 * RESULT_CODE_ADD_DEVICE.
	 */
	private static final int REQUEST_CODE_SEARCH = 904830;
	private static final int RESULT_CODE_ADD_DEVICE = 904831;

	private TextView initialingLabel;
	private Button backButton;
	/**
	 * Hex key from the parameter update; it is loaded into the reader only on the retry pass.
	 */
	private String masterKeyValue;
	/**
	 * MAC key and PIN key hex halves, taken from the sign-in response's switching data and loaded
	 * by importMacKey and importPinKey.
	 */
	private String macKeyData;
	private String pinKeyData;
	/**
	 * Batch number returned by sign-in, compared with AppContext.batchNo in nextBatchNo.
	 */
	private String batchNo;
	/**
	 * Starts at 1 and rises with each NEXT_1_ERROR_RELOAD, so at most two reloads run before setup
	 * gives up.
	 */
	private int retryCount = 1;
	private boolean failed = false;
	/**
	 * Gate for the whole flow: the handler ignores every message once it is false, and callbacks
	 * check it before starting the next reader call.
	 */
	private boolean running = true;
	/**
	 * Sent with the parameter request; "1" on the first pass and "0" on a reload, and continueInit
	 * uses it to choose whether the master key is loaded.
	 */
	private String updateFlag = "1";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once a result screen is shown running is false, so any message that arrives later,
			// such as a late reader error, is dropped.
			if (running) {
				switch (msg.what) {
				case COMPLETE:// 完成初始化
					showResult(true, getString(R.string.init_success));
					// Success marks the app initialized with the IC model, so it is chosen as the
					// device model for later use.
					AppContext.firstRunFlag = true;
					AppContext.setInitialized(InitializationIC.this, true);
					AppContext.setDeviceModel(InitializationIC.this, DeviceModel.IC);
					running = false;
					showResult(true, getString(R.string.init_success));
					break;
				case NEXT:// 下载签到
					// Parameters arrived, so they are marked updated before continueInit picks the
					// next step from updateFlag.
					AppContext.setParamsUpdated(InitializationIC.this, true);
					continueInit();
					break;
				case NEXT_1:// 导入密钥
					startMacKeyImport();
					break;
				case PARAM_ERROR:// 参数错误
					failed = true;
					String param_error_msg = (String) msg.obj;
					showResult(false, getString(R.string.params_update_failed, param_error_msg));
					AppContext.setParamsUpdated(InitializationIC.this, false);
					AppContext.setInitialized(InitializationIC.this, false);
					running = false;
					// A parameter failure records a Bluetooth IC profile and closes the reader
					// connection in the background.
					AppContext.saveDeviceProfile(true, new DeviceProfile(DeviceModel.IC, ConnectionType.BLUETOOTH), InitializationIC.this);
					closeBluetooth();
					showResult(false, getString(R.string.params_update_failed, param_error_msg));
					break;
				case NEXT_1_ERROR_RELOAD:// 签到失败,重试更新参数
					retryCount++;
					// Trace: retryCount goes 1→2 (reload), 2→3 (reload), 3→4, which exceeds 3, so
					// queued reload messages are cleared and setup ends with the code "R1" instead
					// of reloading again.
					if (retryCount > 3) {
						handler.removeMessages(NEXT_1_ERROR_RELOAD);
						Message msg1 = new Message();
						msg1.what = NEXT_2_ERROR_EXIT;
						msg1.obj = "R1";
						handler.sendMessage(msg1);
						return;
					}
					reloadParams();
					break;
				case NEXT_2_ERROR_EXIT:// 签到失败
					String sign_error_msg = (String) msg.obj;
					failed = true;
					showResult(false, getString(R.string.init_sign_in_failed, sign_error_msg));
					AppContext.setInitialized(InitializationIC.this, false);
					running = false;
					showResult(false, getString(R.string.init_sign_in_failed, sign_error_msg));
					break;
				case STOP:// 停止初始化
					String error_msg = (String) msg.obj;
					failed = true;
					AppContext.setInitialized(InitializationIC.this, false);
					running = false;
					showResult(false, getString(R.string.init_failed, error_msg));
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();

		Logger.getInstance(InitializationIC.class).setDebug(true);
		// An empty serial number counts as no reader, just like a disconnected one, and both send
		// the user to the search screen.
		if (!CommonUtils.isDeviceConnected(DeviceModel.IC) || "".equals(AppContext.getSerialNumber())) {
			// 未发现指定的IC设备
			Intent intent = new Intent(InitializationIC.this, BtSearchIC.class);
			// The request code also travels as an extra, presumably so the search screen knows
			// which caller to answer.
			intent.putExtra("REQUEST_CODE", REQUEST_CODE_SEARCH);
			startActivityForResult(intent, REQUEST_CODE_SEARCH);
		} else {
			startInit();
		}
	}

	/**
	 * Runs off the main thread because the server and reader calls that follow block. A logged-in
	 * user skips the parameter update and goes straight to reading the batch numbers.
	 */
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					if (!AppContext.isLoggedIn()) {
						updateFlag = "1";
						updateParams();
					} else {
						readBatchNo();
					}
				} catch (Exception e) {
					MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * 重新更新参数
	 */
	private void reloadParams() {
		new Thread() {
			public void run() {
				updateFlag = "0";
				updateParams();
			}
		}.start();
	}

	/**
	 * 更新参数
	 */
	private void updateParams() {
		// Runs on a worker thread and sends exactly one handler message per call: NEXT on server
		// code "00", PARAM_ERROR on anything else or on any exception.
		try {
			// 更新参数
			RequestUpdateParamBean bean = new RequestUpdateParamBean();
			bean.field5 = AppContext.getTfjDeviceUid();
			bean.loginKey = AppContext.getLkValue();
			bean.macKey = AppContext.getMkValue();
			bean.operatorCode = AppContext.getOcValue();
			bean.setData(AppContext.getSerialNumber(), updateFlag);
			AppLog.debug("debug-2" + bean.toString());
			ResponseUpdateParamBean resBean = new UpdateParamsHandler().send(bean);
			if ("00".equals(resBean.responseCode)) {
				// The master key, terminal code and shop code are stored before NEXT is sent;
				// signIn later reads the terminal code through AppContext.
				masterKeyValue = resBean.masterKeyValue;
				AppContext.setTerminalCode(this, resBean.terminalCode);
				AppContext.setShopCode(this, resBean.shopCode);
				MessageSender.sendEmptyMessage(handler, NEXT);
			} else if ("01".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.login_overdue));
			} else if ("02".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.params_update_failed_01));
			} else if ("04".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.params_update_failed_02));
			} else if ("05".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.params_update_failed_03));
			} else {
				// Unknown server codes are shown with the prefix "01?", for example "01?99".
				MessageSender.sendMessage(handler, PARAM_ERROR, "01?" + resBean.responseCode);
			}
		} catch (SocketCoreException e) {
			AppLog.error("Initialization-1", e);
			MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			AppLog.error("Initialization-2", e);
			// Index 1 of the exception is reported as the phone-side MAC error; any other index
			// gets the ISO 8583 MAC message.
			if (1 == e.index) {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization-3", e);
			MessageSender.sendMessage(handler, PARAM_ERROR, ":E071");
		}
	}

	/**
	 * 更新参数完成后的动作
	 */
	private void continueInit() {
		new Thread() {
			public void run() {
				try {
					// An exception from a reader call, such as a key string shorter than 16
					// characters in toKeyBytes, lands in the catch and ends setup with E08.
					if ("1".equals(updateFlag))
						readBatchNo();
					else
						downloadMasterKey();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * 签到成功后导入MAC密钥
	 */
	private void startMacKeyImport() {
		// Runs the MAC import on its own thread so that a failure throwing out of importMacKey
		// ends setup with E09.
		new Thread() {
			public void run() {
				try {
					importMacKey();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	/**
	 * 读取批次流水号
	 */
	private void readBatchNo() {
		// Reads reader parameter 0 with a 6000 timeout. The text holds the batch number in its
		// first half and the trace number in its second.
		AppContext.lefuApi.readParam(0, new TextCallback() {
			@Override
			public void onText(String text) {
				AppLog.debug("读取批次号流水号成功" + text);
				// An empty reading defaults to "000001000001", which splits at index 6 into batch
				// "000001" and trace "000001".
				if (TextUtils.isEmpty(text)) {
					text = "000001000001";
				}
				int index = text.length() / 2;
				AppContext.batchNo = text.substring(0, index);
				AppContext.traceNo = text.substring(index, text.length());

				// The reply arrives on a reader callback, so sign-in runs on a new thread, and
				// only while setup is still running.
				new Thread() {
					public void run() {
						AppLog.debug("debug-6");
						if (running) {
							signIn();
						}
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.debug("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E16#") + errCode + " : " + errDesc);
			}
		}, 6000);

	}

	private void initViews() {
		ImageView wallpaping = (ImageView) findViewById(R.id.title);
		wallpaping.setImageResource(R.drawable.i21b_face);
		initialingLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping the flow before finishing lets callbacks still in flight see running as
				// false and stop there.
				running = false;
				finish();
			}
		});
	}

	/**
	 * Swaps the whole screen to the result layout, so its views are looked up again and the back
	 * button is rebound to just finish the screen.
	 */
	private void showResult(boolean successed, String resultMsg) {
		running = false;
		setContentView(R.layout.initialization_result_layout);
		ImageView wallpaping = (ImageView) findViewById(R.id.title);
		wallpaping.setImageResource(R.drawable.i21b_face);
		backButton = (Button) findViewById(R.id.back);
		initialingLabel = (TextView) findViewById(R.id.initialing_label);
		initialingLabel.setText(resultMsg);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationIC.this.finish();
			}
		});
		if (!successed && failed) {
		}
	}

	private void closeBluetooth() {
		new Thread() {
			@Override
			public void run() {
				AppContext.lefuApi.closeDevice(new CompleteCallback() {
					@Override
					public void onComplete() {
						AppLog.debug("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result falls through to super, and the screen stays in its loading state.
		if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_CODE_ADD_DEVICE) {
			AppLog.debug("data:" + data);
			if (data == null) {
				running = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				// The failure text stays visible for one second before the screen closes.
				finishDelayed();
			} else if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else {
				AppLog.debug("onActivityResult...from BtSearch, sn:" + data.getStringExtra("sn"));
				startInit();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	private void finishDelayed() {
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed so they have no effect on this screen.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_BACK:
			running = false;
			finish();
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * 导入MAC密钥
	 */
	protected void importMacKey() {
		// Success is reported through onWaiting, which goes straight on to the PIN key; a reader
		// error triggers a reload of parameters.
		byte[] keyData = toKeyBytes(macKeyData);
		AppContext.lefuApi.loadMacKey(Byte.valueOf((byte) 0), keyData, new ProgressCallback() {
			@Override
			public void onWaiting() {
				AppLog.debug("导入mac密钥成功");
				if (running) {
					importPinKey();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MessageSender.sendEmptyMessage(handler, NEXT_1_ERROR_RELOAD);
			}
		});
	}

	/**
	 * 导入PIN密钥
	 */
	protected void importPinKey() {
		byte[] keyData = toKeyBytes(pinKeyData);
		// Success is reported through onWaitingCard, which then updates the batch and trace
		// numbers; errors show a toast and reload.
		AppContext.lefuApi.loadPinKey(Byte.valueOf((byte) 0), keyData, new WaitingCardCallback() {
			@Override
			public void onWaitingCard() {
				AppLog.debug("导入Pin密钥成功");
				if (running) {
					nextBatchNo();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				Toast.makeText(InitializationIC.this, errCode + " :  " + errDesc, Toast.LENGTH_LONG).show();
				MessageSender.sendEmptyMessage(handler, NEXT_1_ERROR_RELOAD);
			}
		});
	}

	/**
	 * 检测批次号并保存
	 */
	public void nextBatchNo() {
		// A new batch from the server resets the trace to "000001", and both are saved, batch
		// first. Otherwise the trace goes up by one, for example "000007" becomes
		// formatSerialNo(8), and only the trace is saved. Each path ends in saveTransactionSerial,
		// whose success sends COMPLETE.
		if (!AppContext.batchNo.equals(batchNo)) {
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
			saveBatchNo(batchNo);
		} else {
			AppContext.traceNo = CommonUtils.formatSerialNo(Integer.parseInt(AppContext.traceNo) + 1);
			saveTransactionSerial(AppContext.traceNo);
		}
	}



	/**
	 * 下载主密钥
	 */
	public void downloadMasterKey() {
		// Runs on the continueInit thread. Success is reported through onTimeout, and then the
		// batch numbers are read again before sign-in.
		byte[] keyData = toKeyBytes(masterKeyValue);
		AppContext.lefuApi.loadMasterKey(Byte.valueOf((byte) 0), keyData, new TimeoutCallback() {
			@Override
			public void onTimeout() {
				if (running) {
					readBatchNo();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.debug("下载主密钥失败:" + errCode + "," + errDesc);
				MessageSender.sendMessage(handler, PARAM_ERROR, getString(R.string.error_call_dev, ":E15#") + errCode + " : " + errDesc);
			}
		});
	}

	/**
	 * 签到
	 */
	public void signIn() {
		// Builds a SIGN_IN ISO 8583 message from the current trace, batch and terminal code and
		// sends it through TransHandler. An outer code "00" means the transport worked; the parsed
		// inner response code then decides the outcome.
		try {
			Iso8583Message bean = new Iso8583Message();
			UnionPayBean unionPay = new UnionPayBean();
			bean.setIsoData(TransType.SIGN_IN);
			unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			unionPay.setMsgTypeCode("00");
			unionPay.setBatchNo(AppContext.batchNo);
			unionPay.setNetMngInfoCode("001");
			unionPay.setOperator("01 ");
			bean.setUnionPay(unionPay);
			byte[] msg = MessageBuilder.buildMessage(bean, null);

			TransHandler th = new TransHandler();
			RequestTransBean reqBean = new RequestTransBean();
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			reqBean.setData(msg);
			ResponseTransBean resBean = th.send(reqBean);
			if ("00".equals(resBean.responseCode)) {
				byte[] resData = resBean.msg8583;
				AppLog.debug("resData length:" + resData.length);

				UnionPayBean resUnionPay = Iso8583Parser.parse(resData, null);

				if ("00".equals(resUnionPay.getResponseCode())) {
					batchNo = resUnionPay.getBatchNo();
					String switchData = resUnionPay.getSwitchingData();

					// The switching data holds the PIN key in its first half and the MAC key in
					// its second. For example, 48 characters give characters 0–23 to the PIN key
					// and 24–47 to the MAC key.
					int index = switchData.length() / 2;
					pinKeyData = switchData.substring(0, index).toString();
					macKeyData = switchData.substring(index, switchData.length());
					MessageSender.sendEmptyMessage(handler, NEXT_1);
				} else if ("97".equals(resUnionPay.getResponseCode()) || "96".equals(resUnionPay.getResponseCode())) {
					// Codes 96 and 97 are retried. With retryCount at 3, two reloads have already
					// run, so setup ends directly.
					if (retryCount == 3) {
						MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.bind_dev_delay10));
					} else {
						MessageSender.sendEmptyMessage(handler, NEXT_1_ERROR_RELOAD);
					}
				} else if ("03".equals(resUnionPay.getResponseCode())) {
					// Code 03 clears the parameters-updated flag, so the parameters count as not
					// updated for the next attempt.
					AppContext.setParamsUpdated(this, false);
					MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.init_sign_in_err_03));
				} else {
					MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, "033?" + resUnionPay.getResponseCode());
				}
			} else if ("01".equals(resBean.responseCode)) {
				MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.login_overdue));
			} else {
				MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, "04f?" + resBean.responseCode);
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			AppLog.error("Initialization failed-2", e);
			if (1 == e.index) {
				MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization failed-2", e);
			MessageSender.sendMessage(handler, NEXT_2_ERROR_EXIT, "055?" + e.getMessage());
		}
	}

	/**
	 * 保存批次号
	 */
	private void saveBatchNo(final String batchNo) {
		// Saves the batch to reader parameter 0, then chains into saving the trace, so COMPLETE is
		// sent only after both writes succeed.
		AppContext.lefuApi.saveParam(0, batchNo, new NfcSwipeCallback() {
			@Override
			public void onNfcSwiping() {
				AppLog.debug("保存批次号成功");
				saveTransactionSerial(AppContext.traceNo);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.debug("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E13#") + errCode + "  :  " + errDesc);
			}
		}, 6000);
	}

	/**
	 * 保存流水号
	 */
	private void saveTransactionSerial(final String deviceTraceNo) {
		// Writes the trace to reader parameter 1; its success callback is the one place that sends
		// COMPLETE.
		AppContext.lefuApi.saveParam(1, deviceTraceNo, new NfcSwipeCallback() {
			@Override
			public void onNfcSwiping() {
				AppLog.debug("1保存流水号成功");
				MessageSender.sendEmptyMessage(handler, COMPLETE);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.debug("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				MessageSender.sendMessage(handler, STOP, getString(R.string.error_call_dev, ":E14#") + errCode + " : " + errDesc);
			}
		}, 6000);
	}

	/**
	 * 16进制字符转换成指定格式的密钥byte[]
	 * 
	 * @param paramStr
	 *            String
	 * @return byte[]
	 */
	private byte[] toKeyBytes(String paramStr) {
		// Inserts sixteen '0' characters after the first 16 characters. For example, a
		// 40-character key becomes 16 + 16 + 24 = 56 characters before CommonUtils.hexToBytes.
		// Input shorter than 16 characters makes substring throw.
		String str = paramStr.substring(0, 16) + "0000000000000000" + paramStr.substring(16, paramStr.length());

		return CommonUtils.hexToBytes(str);
	}
}
