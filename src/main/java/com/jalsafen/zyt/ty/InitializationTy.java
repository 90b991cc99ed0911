/*
 * Prepares a card reader for payments by running a chain of server requests and reader commands,
 * each step reporting to uiHandler. The chain first makes sure the reader is connected, and
 * otherwise opens the Bluetooth search screen. It then requests a parameter update that returns
 * the master key and the terminal and shop codes, loads the master key, and reads the stored batch
 * and trace numbers from the reader. Next it signs in with an ISO 8583 message that returns PIN
 * and MAC key data, loads both keys, and writes the new batch and sequence back. Blocking work
 * runs on new threads or reader callbacks, and uiHandler starts the next step or shows the result
 * screen. Fields filled by one step are read by the next, and the active flag stops the chain once
 * the user leaves or a result is shown.
 */
package com.jalsafen.zyt.ty;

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
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.SetUserDataListener;

public class InitializationTy extends Activity {
	

	private Button backButton;
	// 状态标签
	private TextView statusLabel;
	
	/**
	 * Counts sign-in attempts starting at 1; each RETRY_SIGN_IN message adds one, so the third
	 * retry makes it 4, which is above 3 and turns into a sign-in failure with "R1".
	 */
	private int retryCount = 1;
	
	private boolean bFailed = false;
	/**
	 * Cleared by the back key, the back button, showResult and the failure cases; uiHandler and
	 * every reader success callback check it before going further, so steps still in flight stop
	 * after the user leaves.
	 */
	private boolean active = true;
	/**
	 * Sent to the server with the serial number; when it is "1", proceedAfterUpdate skips loading
	 * the master key and goes straight to reading terminal data.
	 */
	private String updateFlag= "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();
		// With no connected reader or an empty serial number, the search screen is opened for a
		// result, which comes back to onActivityResult under CONN_BT_DEVICE.
		if (CommonUtils.isDeviceConnected(DeviceModel.TY)&& !"".equals(AppContext.getSerialNumber())) {
			startUpdateFlow();
		} else {
			Intent intent = new Intent(this, BtSearchTy.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		}
	}

	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed; back clears active first so pending reader callbacks do not
		// start the next step after finish.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}else if (KeyEvent.KEYCODE_BACK == keyCode) {
			active = false;
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		} 
	}

	


	@Override
	protected void onPause() {
		try {
			Thread thread = new Thread();
			thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * 根据密钥值获取输入，密钥+密钥校验值
	 */
	private byte[] buildKeyBytes(String keyData) {
		// Inserts sixteen zero hex digits after the first sixteen key digits and appends the rest.
		// For example, 16 'A's followed by 8 'B's becomes 16 'A's, 16 zeros and 8 'B's before hex
		// conversion. Input shorter than 16 characters throws StringIndexOutOfBoundsException.
		return CommonUtils.hexToBytes(keyData.substring(0, 16)
				+ "0000000000000000" + keyData.substring(16, keyData.length()));
	}

	/**
	 * Set by updateParams when the server answers "00"; loadMasterKey reads it, so it must be set
	 * before UPARAM_SUCC leads there.
	 */
	private String masterKeyValue;

	/**
	 * Receives every progress, success and failure code from worker threads and reader callbacks;
	 * the numbers must match the constants declared below.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Drops everything once inactive, so a late progress or callback message cannot
			// overwrite the result screen or start another step.
			if (!active)
				return;
			String text = null;
			switch (msg.what) {
			
			// Parameter update succeeded; the next step runs on a new thread in
			// proceedAfterUpdate.
			case 1:
				AppContext.setParamsUpdated(InitializationTy.this, true);
				proceedAfterUpdate();
				break;
			case 2:
				loadMacKeyAsync();
				break;
			// Final success after the sequence is written: marks the app initialized, remembers
			// the reader model, then shows the result.
			case 100:
				AppContext.firstRunFlag = true;
				AppContext.setInitialized(InitializationTy.this, true);
				AppContext.saveDeviceModel(
						InitializationTy.this,
						DeviceModel.TY);
				active = false;
				showResult(true, getString(R.string.init_success));
				break;
			// Parameter failure clears both flags, saves a Bluetooth binding for this model and
			// closes the reader in the background before showing the message.
			case -1:
				text = (String) msg.obj;
				bFailed = true;
				AppContext.setParamsUpdated(InitializationTy.this, false);
				AppContext.setInitialized(InitializationTy.this, false);
				active = false;
				AppContext.saveDeviceBinding(true,new DeviceProfile(DeviceModel.TY,ConnectionType.BLUETOOTH),InitializationTy.this);
				closeDeviceAsync();
				showResult(false,
						getString(R.string.params_update_failed, text));
				break;
			case -2:
				text = (String) msg.obj;
				bFailed = true;
				AppContext.setInitialized(InitializationTy.this, false);
				active = false;
				showResult(false,
						getString(R.string.init_sign_in_failed, text));
				break;
			case -3:
				// 如果重试3次还是失败，置出错标志
				retryCount++;
				// With retryCount at 3 on entry, it becomes 4 here and the retry stops; at 1 or 2
				// it becomes 2 or 3 and the whole update runs again.
				if (retryCount > 3) {
					// Discards queued retry messages so no further update starts after the failure
					// is reported.
					uiHandler.removeMessages(RETRY_SIGN_IN);
					Message message = new Message();
					message.what = SIGN_IN_FAIL_03;
					message.obj = "R1";// 重新签到3次
					uiHandler.sendMessage(message);
				} else {
					// A retry restarts from the parameter update, not only the sign-in, so the
					// master key is requested and loaded again.
					retryUpdateParams();
				}
				break;
			case -100:
				text = (String) msg.obj;
				bFailed = true;
				AppContext.setInitialized(InitializationTy.this, false);
				active = false;
				showResult(false, getString(R.string.init_failed, text));
				break;

			// Progress codes only change the status label.
			case 201:
				statusLabel.setText("请求服务器 ......");
				break;

			case 202:
				statusLabel.setText("正在传输数据......");// 传输数据
				break;

			case 204:
				statusLabel.setText("正在校验数据......");// 校验数据
				break;

			case 205:
				statusLabel.setText("注入终端数据......");// 注入终端数据
				break;

			case 206:

				statusLabel.setText("校验终端数据......");// 校验数据
				break;

			case 207:
				statusLabel.setText("检验数据合法性......");// 校验数据
				break;

			case 208:
				statusLabel.setText("获取终端数据......");// 获取终端数据
				break;

			case 209:
				statusLabel.setText("服务器下发数据......");
				break;
			}
		}
	};
	/**
	 * These values must stay equal to the literal case labels in uiHandler, which switches on the
	 * raw numbers.
	 */
	private static final int SIGN_IN_FAIL = -100;
	private static final int STEP_5 = 100;// 写入终端批次号和流水号之后
	private static final int UPARAM_SUCC = 1; // 参数更新成功

	private static final int PARAM_FAIL = -1; // 参数更新失败

	private static final int LOAD_MACK = 2; // 加载macKey
	private static final int EXC_STEP = 208; // 获取终端批次号
	private static final int GET_LOAD_KEY = 209;// 服务器下发秘钥
	/**
	 * Equals the request code passed to startActivityForResult in onCreate.
	 */
	private static final int CONN_BT_DEVICE = 904830;
	private static final int RETRY_SIGN_IN = -3; // 3次重试签到

	private static final int SIGN_IN_FAIL_03 = -2;// 签到失败

	private static final int STEP_1 = 201;// 请求服务器
	private static final int STEP_2 = 202;// 传输数据
	private static final int STEP_4 = 204;// 校验数据
	private static final int STEP_WRITE_DATA = 205;// 注入终端数据
	private static final int STEP_6 = 206;// 校验终端数据

	/**
	 * 启动签到流程
	 */
	private void startUpdateFlow() {
		// Runs off the main thread because the server call blocks; any exception not caught inside
		// is reported as an initialization failure with E07.
		new Thread() {
			public void run() {
				try {
					if (!AppContext.isLoggedIn()) {
						updateParams();
					} else {
						fetchTerminalData();
					}
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100, getString(
							R.string.error_call_dev, ":E07"));

				}
			}
		}.start();
	}

	/**
	 * 签到重试
	 */
	private void retryUpdateParams() {
		new Thread() {
			public void run() {
				// Resets the flag so a retry always asks for the full update path, including the
				// master key load.
				updateFlag = "0";
				updateParams();
			}
		}.start();
	}

	/**
	 * 更新参数
	 */
	private void updateParams() {

		// Runs on a worker thread and never throws out; every outcome, including exceptions,
		// becomes a handler message.
		MessageSender.sendEmpty(uiHandler, STEP_1);
		try {
			RequestUpdateParamBean requestBean = new RequestUpdateParamBean();

			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLkValue();
			requestBean.macKey = AppContext.getMkValue();
			requestBean.operatorCode = AppContext.getOcValue();
			requestBean.setData(AppContext.getSerialNumber(), updateFlag);

			UpdateParamsHandler operation = new UpdateParamsHandler();
			ResponseUpdateParamBean responseBean = operation.send(requestBean);
			// Only "00" stores the master key and codes. Known failure codes map to string
			// resources, and any other code is shown after "01?", so "99" appears as "01?99".
			if ("00".equals(responseBean.responseCode)) {
				masterKeyValue = responseBean.masterKeyValue;
				AppContext.setTerminalCode(this, responseBean.terminalCode);
				AppContext.setShopCode(this, responseBean.shopCode);
				MessageSender.sendEmpty(uiHandler, UPARAM_SUCC); // 参数更新成功
			} else if ("01".equals(responseBean.responseCode)) {
				MessageSender.send(uiHandler, PARAM_FAIL, getString(R.string.login_overdue));// 登录过期
			} else if ("02".equals(responseBean.responseCode)) {
				MessageSender.send(
						uiHandler,
						PARAM_FAIL,
						getString(R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseBean.responseCode)) {
				MessageSender.send(uiHandler, PARAM_FAIL,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseBean.responseCode)) {
				MessageSender.send(uiHandler, PARAM_FAIL,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseBean.responseCode)) {
				MessageSender.send(uiHandler, PARAM_FAIL,
						getString(R.string.params_update_failed_03));
			} else {
				MessageSender.send(uiHandler, PARAM_FAIL,
						"01?"
								+ responseBean.responseCode);
			}
		} catch (SocketCoreException sce) {
			AppLog.log("Initialization-1", sce);
			MessageSender.send(uiHandler, PARAM_FAIL,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException iie) {
			AppLog.log("Initialization-2", iie);
			// Index 1 is reported as a bad device address; any other index is reported as an ISO
			// 8583 MAC error.
			if (1 == iie.index) {
				MessageSender.send(uiHandler, PARAM_FAIL,
						getString(R.string.error_phone_mac));// message.obj为设备物理地址不正确
			} else {
				MessageSender
						.send(uiHandler, PARAM_FAIL, getString(R.string.error_msg_8583_mac));// message.obj为8583报文MAC错误
			}

		} catch (Exception e) {
			AppLog.log("Initialization-3", e);
			MessageSender.send(uiHandler, PARAM_FAIL, ":E071");
		}
	}

	/**
	 * 在参数更新后继续流程
	 */
	private void proceedAfterUpdate() {
		new Thread() {
			public void run() {
				try {
					// Both branches talk to the reader and run on a new thread; an exception gives
					// E08.
					if ("1".equals(updateFlag)) {
						fetchTerminalData();
					} else {
						loadMasterKey();
					}
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100, getString(
							R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * 加载MacKey
	 */
	private void loadMacKeyAsync() {
		// LOAD_MACK arrives on the main thread, so the key load is moved to a new thread; an
		// exception gives E09.
		new Thread() {
			public void run() {
				try {
					loadMacKey();
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100, getString(
							R.string.error_call_dev, ":E09"));
				}

			}

		}.start();
	}

	/**
	 * 获取终端批次号和流水号
	 */
	private void fetchTerminalData() {
		// Reads user-data slot 0 of the reader with a timeout argument of 6000; the result arrives
		// in one of the listener methods, not as a return value.
		MessageSender.sendEmpty(uiHandler, EXC_STEP);
		AppContext.lfApi.TYMposGetUserData(0, new GetUserDataListener() {

			@Override
			public void onGetUserDataSucc(String sn) {

				if (TextUtils.isEmpty(sn)) {
					sn = "000001" + "000001";
				}

				// Splits the stored user data into two halves: the first half becomes batchNo
				// and the second becomes traceNo. An empty read becomes "000001000001", which
				// gives "000001" and "000001". With an odd length the first half is shorter, so 11
				// characters split into 5 and 6.
				int blnum = sn.length() / 2;
				AppContext.batchNo = sn.substring(0, blnum);
				AppContext.traceNo = sn.substring(blnum, sn.length());

				// signIn makes a blocking network call, so it gets its own thread, and it is
				// skipped if the user has already left.
				new Thread() {
					public void run() {
						if (active) {
							signIn();
						}
					}
				}.start();

			}

			@Override
			public void onError(int code, String msg) {
				// The reader's error code is appended after the E16 text.
				MessageSender.send(uiHandler, -100, getString(
						R.string.error_call_dev, ":E16#") + code);

			}
		}, 6000);
	}
	
	private void initViews() {
		ImageView title = (ImageView) findViewById(R.id.title);
		title.setImageResource(R.drawable.ty633_face);
		
		// 初始化界面元素
		statusLabel = (TextView) findViewById(R.id.initialing_label);

		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears active before finishing so in-flight steps stop.
				active = false;
				finish();
			}
		});
	}

	private void closeDeviceAsync() {
		new Thread() {
			public void run() {
				// The close result is ignored in both outcomes; the failure screen is shown
				// without waiting for it.
				AppContext.lfApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int code, String msg) {

					}

					@Override
					public void closeSucc() {

					}
				});
			}

		}.start();
	}

	private void finishDelayed() {
		// Finishes one second later so the failure message stays visible briefly.
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);
	}

	/**
	 * Uses macKeyData from signIn, so it must follow a successful sign-in. A reader error sends
	 * RETRY_SIGN_IN, which reruns the update within the retry limit; success goes on to the PIN
	 * key.
	 */
	protected void loadMacKey() {
		MessageSender.sendEmpty(uiHandler, STEP_2);
		byte[] macValue = buildKeyBytes(macKeyData);
		AppContext.lfApi.TYMposLoadMacKey((byte) 0x00, macValue,
				new LoadMacKeyListener() {

					@Override
					public void onError(int code, String msg) {
						MessageSender.sendEmpty(uiHandler, RETRY_SIGN_IN);
						return;
					}

					@Override
					public void onLoadMacKeySucc() {
						if (active) {
							loadPinKey();
						}
					}
				});
	}

	/**
	 * Uses pinKeyData from signIn; errors retry like the MAC key load, and success moves on to
	 * updating the batch and sequence.
	 */
	protected void loadPinKey() {
		MessageSender.sendEmpty(uiHandler, STEP_4);
		byte[] pinValue = buildKeyBytes(pinKeyData);
		AppContext.lfApi.TYMposLoadPinKey((byte) 0x00, pinValue,
				new LoadPinKeyListener() {
					@Override
					public void onError(int code, String msg) {
						MessageSender.sendEmpty(uiHandler, RETRY_SIGN_IN);
						return;
					}

					@Override
					public void onLoadPinKeySucc() {
						if (active) {
							updateTerminalSequence();
						}
					}
				});
	}

	public void updateTerminalSequence() {
		// If the server's batch differs from the device's, the sequence restarts at "000001" and
		// both batch and sequence are written. Otherwise the sequence goes up by one, so "000041"
		// becomes 42 before formatting. parseInt throws NumberFormatException if traceNo is
		// not numeric.
		if (!AppContext.batchNo.equals(batchNo)) {// if the batch number has
														// changed
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
			// Writes the batch to slot 0; its success callback then writes the sequence, so both
			// writes happen in that order.
			writeTerminalInfo(batchNo);
		} else {
			AppContext.traceNo = CommonUtils.formatSequence(Integer
					.parseInt(AppContext.traceNo) + 1);
			writeTerminalSequence(AppContext.traceNo);
		}
	}

	/**
	 * Filled by signIn from the response and read by the key loads and updateTerminalSequence.
	 */
	private String batchNo;
	private String pinKeyData;
	private String macKeyData;

	private static final int CHECK_LOAD_MAKEY = 207;

	public void loadMasterKey() {
		MessageSender.sendEmpty(uiHandler, CHECK_LOAD_MAKEY);
		// masterKeyValue comes from updateParams; the path where the user is already logged in
		// never reaches this method.
		byte[] loadmakeKey = buildKeyBytes(masterKeyValue);
		AppContext.lfApi.TYMposLoadMasterKey((byte) 0X00, loadmakeKey,
				new LoadMasterKeyListener() {

					@Override
					public void onError(int code, String msg) {
						// A master key failure is treated as a parameter failure, so the handler
						// also closes the reader.
						MessageSender.send(uiHandler, PARAM_FAIL, getString(
								R.string.error_call_dev, ":E15#")
								+ code);

					}

					@Override
					public void onLoadMasterKeySucc() {
						if (active) {
							fetchTerminalData();
						}
					}
				});
	}

	/**
	 * Runs on a worker thread; the trace and batch sent here are the values just read from the
	 * reader by fetchTerminalData.
	 */
	public void signIn() {
		MessageSender.sendEmpty(uiHandler, GET_LOAD_KEY);
		try {

			Iso8583Message requestMessage = new Iso8583Message();
			UnionPayBean requestBean = new UnionPayBean();
			requestMessage.setIsoData(TransType.SIGN_IN);

			requestBean.setSystemsTraceAuditNumber(AppContext.traceNo);

			requestBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			requestBean.setCardAcceptorId(AppContext.getSecurityCode());
			requestBean.setMsgTypeCode("00");
			requestBean.setBatchNo(AppContext.batchNo);
			requestBean.setNetMngInfoCode("001");
			requestBean.setOperator("01 ");

			requestMessage.setUnionPay(requestBean);
			byte[] msg8583 = MessageBuilder
					.buildMessage(requestMessage, null);

			TransHandler operation = new TransHandler();

			RequestTransBean transBean = new RequestTransBean();
			transBean.field5 = AppContext.getTfjDeviceUid();
			transBean.loginKey = AppContext.getLkValue();
			transBean.macKey = AppContext.getMkValue();
			transBean.operatorCode = AppContext.getOcValue();
			transBean.setData(msg8583);// signIn

			// The outer response code reports the transport call; only when it is "00" is the
			// returned ISO 8583 message parsed for its own response code.
			ResponseTransBean responseBean = operation.send(transBean);

			if ("00".equals(responseBean.responseCode)) {

				UnionPayBean responseMessage = Iso8583Parser.parse(
						responseBean.msg8583, null);

				if ("00".equals(responseMessage.getResponseCode())) {

					// 签到成功
					// 启动获取密钥和批次号
					batchNo = responseMessage.getBatchNo();

					// 其中包含PIK和MAK
					String keyData = responseMessage.getSwitchingData();
					// The switching data holds the PIN key in its first half and the MAC key in
					// its second; a 48-character value splits into 24 and 24.
					int len = keyData.length() / 2;
					pinKeyData = keyData.substring(0, len).toString();
					macKeyData = keyData.substring(len, keyData.length());

					MessageSender.sendEmpty(uiHandler, LOAD_MACK); // 加载macKey
				} else if ("97".equals(responseMessage.getResponseCode()) || "96".equals(responseMessage.getResponseCode())) {
					// On 96 or 97 with retryCount at 1 or 2, another attempt is queued; at 3 the
					// sign-in fails with the delay message instead.
					if (retryCount == 3) {
						MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(
								R.string.bind_dev_delay10));
					} else {
						MessageSender.sendEmpty(uiHandler, RETRY_SIGN_IN);
					}
				} else if ("03".equals(responseMessage.getResponseCode())) {
					// Clears the parameters-updated flag before reporting the failure.
					AppContext.setParamsUpdated(this, false);
					MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(
							R.string.init_sign_in_err_03));
				} else {
					MessageSender
					.send(uiHandler, SIGN_IN_FAIL_03, "033?" + responseMessage.getResponseCode());
				}
			} else if ("01".equals(responseBean.responseCode)) {
				MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(R.string.login_overdue));
			} else {// 签到失败
				// Unknown outer codes are shown after "04f?".
				MessageSender.send(uiHandler, SIGN_IN_FAIL_03, "04f?" + responseBean.responseCode);
			}
		} catch (SocketCoreException sce) {
			MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(
					R.string.network_not_connected));
		} catch (ItemIndexException iie) {
			AppLog.log("Initialization failed-2", iie);
			if (1 == iie.index) {
				MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(
						R.string.error_phone_mac));
			} else {
				MessageSender.send(uiHandler, SIGN_IN_FAIL_03, getString(
						R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.log("Initialization failed-2", e);
			MessageSender.send(uiHandler, SIGN_IN_FAIL_03, "055?" + e.getMessage());
		}
	}

	/**
	 * 写入终端批次号和流水号
	 * 
	 * @param sn
	 *            写入批次号
	 */
	private void writeTerminalInfo(String sn) {
		// Failures here and in writeTerminalSequence use SIGN_IN_FAIL (-100), which ends the flow
		// without closing the reader.
		MessageSender.sendEmpty(uiHandler, STEP_WRITE_DATA);
		AppContext.lfApi.TYMposSetUserData(0, sn, new SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				writeTerminalSequence(AppContext.traceNo);

			}

			@Override
			public void onError(int code, String msg) {
				MessageSender.send(uiHandler, SIGN_IN_FAIL, getString(
						R.string.error_call_dev, ":E14#")
						+ code);

			}
		}, 6000);

	}

	private void writeTerminalSequence(String text)// 写入终端流水号
	{
		// Writes the sequence to slot 1; success posts STEP_5, the final success message.
		MessageSender.sendEmpty(uiHandler, STEP_6);
		AppContext.lfApi.TYMposSetUserData(1, text, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				MessageSender.sendEmpty(uiHandler, STEP_5);
			}

			@Override
			public void onError(int code, String msg) {

				MessageSender.send(uiHandler, SIGN_IN_FAIL, getString(
						R.string.error_call_dev, ":E13#")
						+ code);

			}
		}, 6000);
	}

	private void showResult(boolean bSuccess, String text) {
		// Replaces the whole layout, so the views must be looked up again; the old references
		// belong to the discarded layout.
		active = false;
		setContentView(R.layout.initialization_result_layout);
		ImageView title = (ImageView) findViewById(R.id.title);
		title.setImageResource(R.drawable.ty633_face);
				
		backButton = (Button) findViewById(R.id.back);
		// 初始化界面元素
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(text);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// active is already false, so later messages are ignored.
	}

	/**
	 * Only the Bluetooth search request and result code 906666 are handled; any other result
	 * leaves the screen showing its initial state.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONN_BT_DEVICE:
			switch (resultCode) {
			case 906666:
				if (data == null) {
					active = false;
					showResult(false, getString(R.string.conn_bt_divice_tips));
					finishDelayed();
				} else {
					// A non-null result still needs a connected reader of this model before the
					// update flow starts.
					boolean isTy = CommonUtils.isDeviceConnected(DeviceModel.TY);
					if (!isTy) {
						showResult(false, getString(R.string.conn_bt_divice_tips));
						finishDelayed();
					} else {
						data.getStringExtra("sn");
						// 通过网络请求参数更新签到流程
						startUpdateFlow();
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
