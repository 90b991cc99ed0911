/*
 * Drives a terminal's setup against a bound Bluetooth device: it binds a device first if none is
 * bound (via BtSearchDL), downloads terminal parameters from the server, passes the master, MAC
 * and PIN key data to AppContext.dynamicApi, signs in with an ISO 8583 message and writes batch
 * and trace numbers back through the same API. Network requests run on worker threads, and the
 * handler field is the state machine: workers and device callbacks post message codes, and
 * handleMessage moves to the next step or shows a result screen. The running flag is shared by
 * every step, and once it is cleared, queued messages and later callbacks stop moving the flow
 * forward. The steps run in this order: parameter update, master key (unless skipped), batch/trace
 * read, sign-in, MAC key, PIN key, then batch/trace write.
 */
package com.jalsafen.zyt.dl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.d;
import com.zaldalia.p27.lib.swiper.m;
import com.zaldalia.p27.lib.swiper.n;
import com.zaldalia.p27.lib.swiper.o;
import com.zaldalia.p27.lib.swiper.p;
import com.zaldalia.p27.lib.swiper.x;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

public class InitializationDL extends Activity {

	private TextView statusLabel;
	private Button backButton;
	/**
	 * Set from the parameter-update response on a worker thread before message 1 is posted, and
	 * read by loadMasterKey only after that message is handled.
	 */
	private String masterKeyValue;
	/**
	 * macKeyData and pinKeyData are the two halves of the sign-in switching data, and buildRawKey
	 * needs each to be at least 16 characters long.
	 */
	private String macKeyData;
	private String pinKeyData;
	/**
	 * Batch number returned by the sign-in response, compared with AppContext.batchNo in
	 * advanceBatch.
	 */
	private String batchNo;
	/**
	 * Starts at 1 and is raised only by message -3, so two retries run before the third -3 turns
	 * into failure -2.
	 */
	private int retryCount = 1;
	private boolean failed = false;
	private boolean running = true;
	/**
	 * Sent with every parameter request, and tested by continueInit: "1" skips the master key
	 * step, while anything else loads it.
	 */
	private String updateFlag = "0";
	/**
	 * Created on the UI thread, so every step started from handleMessage (continueInit,
	 * runProcessSignIn) runs on the main thread, while network work is pushed to new threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once a result is shown or the user leaves, every queued message is ignored, so a
			// late status code cannot overwrite the result text and a late success cannot start
			// the next step.
			if (!running) {
				return;
			}
			switch (msg.what) {
			// Parameter update succeeded; masterKeyValue, terminal code and shop code are already
			// stored.
			case 1:
				AppContext.setParamsUpdated(InitializationDL.this, true);
				InitializationDL.this.continueInit();
				break;
			// Sign-in response parsed and the key halves stored; the next step is loading the MAC
			// key.
			case 2:
				runProcessSignIn();
				break;

			// Parameter update failed: the update and init flags are cleared, the DL Bluetooth
			// profile is saved, and clearKeys is called, so the next attempt downloads the
			// parameters again.
			case -1:
				String error = (String) msg.obj;
				failed = true;
				showResult(false,
						getString(R.string.params_update_failed, error));
				AppContext.setParamsUpdated(InitializationDL.this, false);
				AppContext.setInitialized(InitializationDL.this, false);
				running = false;
				AppContext.saveDeviceProfile(true, new DeviceProfile(DeviceModel.DL,
						ConnectionType.BLUETOOTH), InitializationDL.this);
				clearKeys();
				break;
			case -2:
				String error2 = (String) msg.obj;
				failed = true;
				showResult(false,
						getString(R.string.init_sign_in_failed, error2));
				AppContext.setInitialized(InitializationDL.this, false);
				running = false;
				break;
			// 请重试
			case -3:
				// Example: retryCount 1 becomes 2 and the whole flow reruns; 2 becomes 3 and it
				// reruns again; 3 becomes 4, which is over 3, so the failure is turned into a -2
				// result.
				retryCount++;
				if (retryCount > 3) {
					// Drops any -3 still queued so that a stale retry cannot start another run
					// once the failure is posted.
					InitializationDL.this.handler.removeMessages(-3);
					Message m = new Message();
					m.what = -2;
					m.obj = "R1";
					InitializationDL.this.handler.sendMessage(m);
				} else {
					// 重新联网
					retryUpdateArgs();
				}
				break;
			case -100:
				String error100 = (String) msg.obj;
				failed = true;
				showResult(false,
						getString(R.string.init_failed, error100));
				AppContext.setInitialized(InitializationDL.this, false);
				running = false;
				break;

			// The only success path, reached after the trace number is written; it marks the app
			// initialized and records DL as the device model.
			case 100:
				showResult(true, getString(R.string.init_success));
				AppContext.firstRunFlag = true;
				AppContext.setInitialized(InitializationDL.this, true);
				AppContext.saveDeviceModel(InitializationDL.this, DeviceModel.DL);
				running = false;
				break;

			// The 2xx codes only change the progress text, and each step posts one as it starts.
			case 201:
				statusLabel.setText("请求服务器 ......");
				break;
			case 202:
				statusLabel.setText("正在传输数据......");
				break;
			case 209:
				statusLabel.setText("服务器下发数据......");
				break;

			case 205:
				statusLabel.setText("注入终端数据......");
				break;
			case 208:
				statusLabel.setText("获取终端数据......");
				break;
			case 206:
				statusLabel.setText("校验终端数据......");
				break;
			case 207:
				statusLabel.setText("检验数据合法性......");
				break;
			case 204:
				statusLabel.setText("正在校验数据......");
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request/result pair from BtSearchDL is acted on; any other result leaves the
		// activity as it is, with no init started.
		if (requestCode == 904830
				&& resultCode == 906666) {
			AppLog.debug("data:" + data);
			if (data == null) {
				running = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else {
				// A non-null result is not enough, because the binding must also be recorded for
				// DL before init starts.
				if (CommonUtils.isDeviceBound(DeviceModel.DL)) {
					AppLog.debug("onActivityResult...from BtSearch, sn:"
							+ data.getStringExtra("sn"));
					startInit();
				} else {
					showResult(false, getString(R.string.conn_bt_divice_tips));
					finishDelayed();
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();

		// An empty stored serial number is treated as unbound, because the serial is sent in the
		// parameter request.
		if (!CommonUtils.isDeviceBound(DeviceModel.DL)
				|| "".equals(AppContext.getDeviceSn())) {
			Intent intent = new Intent(this, BtSearchDL.class);
			intent.putExtra("REQUEST_CODE",
					904830);
			startActivityForResult(intent, 904830);
		} else {
			startInit();
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			Thread thread = new Thread();
			thread.sleep(1 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		switch (keyCode) {
		// Volume keys are consumed so that they do nothing during init.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			consumed = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Clearing running before finishing makes pending callbacks stop instead of posting
			// further steps.
			running = false;
			InitializationDL.this.finish();
			consumed = true;
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}

		return consumed;
	}

	private void initViews() {
		ImageView iv = (ImageView) findViewById(R.id.title);
		iv.setImageResource(R.drawable.p27_face);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				running = false;
				InitializationDL.this.finish();
			}
		});

	}

	/**
	 * Parameters already updated from an earlier run skip the network download and go straight to
	 * reading batch/trace; otherwise the download runs off the main thread.
	 */
	private void startInit() {
		try {
			if (!AppContext.isParamsUpdated()) {
				new Thread() {
					@Override
					public void run() {
						updateArgs();
					}
				}.start();
			} else {
				startSignIn();
			}
		} catch (Exception e) {
			MessageSender.sendMessage(handler, -100,
					getString(R.string.error_call_dev, ":E07"));
		}

	}

	private void retryUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				// Without the reset, a retry could take continueInit past the master key step.
				updateFlag = "0";// 必须先下载终端参数
				updateArgs();
			}
		}.start();
	}

	/**
	 * Runs on a worker thread because UpdateParamsHandler.send blocks on the network; every
	 * outcome ends in exactly one posted message, 1 on success or -1 with a reason text.
	 */
	private void updateArgs() {
		MessageSender.sendEmptyMessage(handler, 201);
		long start = System.currentTimeMillis();
		AppLog.debug("  ============ ============   zhixingdao updateArgs+++++++ ");
		try {
			RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
			// The request carries the session's login key, MAC key and operator code from
			// AppContext, plus the device serial and updateFlag.
			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(AppContext.getDeviceSn(), updateFlag);
			AppLog.debug("debug-2" + requestBean.toString());
			UpdateParamsHandler updateParamsHandler = new UpdateParamsHandler();
			ResponseUpdateParamBean bean = updateParamsHandler
					.send(requestBean);

			// Only "00" carries usable data; the terminal and shop codes saved here are read back
			// later by buildSignInData.
			if ("00".equals(bean.responseCode)) {
				masterKeyValue = bean.masterKeyValue;
				// 保存终端参数
				AppContext.saveTerminalCode(InitializationDL.this, bean.terminalCode);
				AppContext.saveShopCode(InitializationDL.this, bean.shopCode);
				logTiming("updateArgs+++++++  ", start);
				MessageSender.sendEmptyMessage(handler, 1);
			} else if ("01".equals(bean.responseCode)) {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler, -1,
						getString(R.string.login_overdue));
			} else if ("02".equals(bean.responseCode)) {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler,
						-1,
						getString(R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(bean.responseCode)) {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler, -1,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(bean.responseCode)) {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler, -1,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(bean.responseCode)) {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler, -1,
						getString(R.string.params_update_failed_03));
			} else {
				logTiming("updateArgs error+++++++  ", start);
				MessageSender.sendMessage(handler,
						-1,
						"" + "01?" + bean.responseCode);
			}
		} catch (SocketCoreException e) {
			logTiming("updateArgs error+++++++  ", start);
			AppLog.error("Initialization-1", e);
			MessageSender.sendMessage(handler, -1,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			logTiming("updateArgs error+++++++  ", start);
			AppLog.error("Initialization-2", e);
			// An index of 1 is reported as a phone MAC error, and any other index as an 8583 MAC
			// error.
			if (1 == e.index) {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_msg_8583_mac));
			}

		} catch (Exception e) {
			logTiming("updateArgs error+++++++  ", start);
			AppLog.error("Initialization-3", e);
			MessageSender.sendMessage(handler, -1, "" + ":E071");
		}
	}

	/**
	 * Called on the UI thread from message 1, so the exception guard catches synchronous failures
	 * from the device API calls.
	 */
	private void continueInit() {
		try {
			if ("1".equals(updateFlag)) {
				startSignIn();
			} else {
				loadMasterKey();
			}
		} catch (Exception e) {
			MessageSender.sendMessage(handler, -100,
					getString(R.string.error_call_dev, ":E08"));
		}
	}

	private void runProcessSignIn() {
		try {
			processSignIn();
		} catch (Exception e) {
			MessageSender.sendMessage(handler, -100,
					getString(R.string.error_call_dev, ":E09"));
		}
	}

	private void startSignIn() {

		// 读取终端中保存的批次号和流水号
		MessageSender.sendEmptyMessage(handler, 208);
		AppLog.debug("  ============ ============   zhixingdao startSignIn ");
		// The callback methods may run on a thread other than the UI thread, so the sign-in
		// request is started on a new thread and results come back to the handler as messages.
		AppContext.dynamicApi.a(0, new m() {

			long start = System.currentTimeMillis();

			@Override
			public void a(int errCode, String errDesc) {
				logTiming("getUserData onError ", start);
				AppLog.debug("读取批次号失败errCode:" + errCode + ",errDesc:"
						+ errDesc);
				// A failed read ends init with -100 and no retry, unlike key-load failures, which
				// post -3.
				MessageSender.sendMessage(handler, -100,
						getString(R.string.error_call_dev, ":E16#") + errCode);
			}

			@Override
			public void a(String userData) {
				logTiming("getUserData onGetUserDataSucc ", start);
				// 获取终端流水号成功
				AppLog.debug("读取批次号流水号成功" + userData);
				if (TextUtils.isEmpty(userData)) {
					// 未保存过的，设置默认
					// 默认批次号为“000001”,流水号“000001”
					userData = "000001000001";
				}
				// The stored value is split in half: "000123000045" gives batch "000123" and trace
				// "000045". With an odd length such as 11, index is 5, so the trace part gets the
				// extra character.
				int index = userData.length() / 2;
				// 批次号
				AppContext.batchNo = userData.substring(0, index);
				// 流水号
				AppContext.traceNo = userData.substring(index, userData.length());
				new Thread() {
					public void run() {
						AppLog.debug("debug-6");
						// Checked again because the user may have left while the read was in
						// progress.
						if (running) {
							buildSignInData();
						}

					};
				}.start();

			}
		}, 6000);
	}

	/**
	 * Called only from the parameter-failure path; the callback does nothing, so the result of the
	 * clear is neither checked nor reported.
	 */
	private void clearKeys() {
		// 清除密钥
		AppContext.dynamicApi.a(new d() {

			@Override
			public void a() {
			}
		});
	}

	private void finishDelayed() {
		// Posted as a Runnable, so it bypasses handleMessage and its running check and still
		// finishes after 1000 ms even though running is already false.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InitializationDL.this.finish();
			}
		}, 1000);
	}

	/**
	 * 显示结果
	 */
	private void showResult(boolean success, String message) {
		// Cleared first so that messages still queued are ignored once the result layout is shown.
		running = false;
		// Replacing the layout means statusLabel and backButton must be looked up again; the new
		// back button only finishes, because nothing is running.
		setContentView(R.layout.initialization_result_layout);
		ImageView iv = (ImageView) findViewById(R.id.title);
		iv.setImageResource(R.drawable.p27_face);
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(message);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (!success && failed) {
		}
	}

	/**
	 * 批次号
	 */
	public void advanceBatch() {
		// 同步流水号
		if (!AppContext.batchNo.equals(batchNo)) {
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
			writeBatchNo(batchNo);
		} else {
			AppContext.traceNo = CommonUtils.formatTraceNo(
					Integer.parseInt(AppContext.traceNo) + 1);
			writeSystemNo(AppContext.traceNo);
		}
	}

	/**
	 * 导入主密钥
	 */
	public void loadMasterKey() {

		// Runs on the UI thread via continueInit; a failure is reported as -1, so it is handled
		// like a failed parameter update and clears keys.
		MessageSender.sendEmptyMessage(handler, 207);
		AppLog.debug("  ============ ============   zhixingdao loadMasterKey ");
		byte[] newMasterKeyValue = buildRawKey(masterKeyValue);
		AppContext.dynamicApi.a((byte) 0x00, newMasterKeyValue,
				new o() {

					long start = System.currentTimeMillis();

					public void a(int errCode, String errDesc) {
						logTiming("loadMasterKey onError ", start);
						AppLog.debug("下载主密钥失败:"
								+ errCode + "," + errDesc);

						MessageSender.sendMessage(handler,
								-1,
								getString(R.string.error_call_dev, ":E15#")
										+ errCode);
					};

					public void a() {
						logTiming("loadMasterKey onLoadMasterKeySucc ", start);
						// Going on to startSignIn only while running stops a finished or abandoned
						// activity from moving forward.
						if (running) {
							startSignIn();
						}
					};

				});
	}

	/**
	 * 签到
	 */
	public void buildSignInData() {

		MessageSender.sendEmptyMessage(handler, 209);
		AppLog.debug("  ============ ============   zhixingdao buildSigninData+++++++ ");
		long start = System.currentTimeMillis();
		try {
			Iso8583Message msg = new Iso8583Message();
			UnionPayBean bean = new UnionPayBean();
			// 根据交易码，创建对应的消息类型
			msg.setIsoData(TransType.SIGN_IN);
			// 具体的消息数据
			bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getShopCode());
			bean.setMsgTypeCode("00");
			bean.setBatchNo(AppContext.batchNo);
			bean.setNetMngInfoCode("001");
			bean.setOperator("01 ");
			msg.setUnionPay(bean);
			// 打包消息
			byte[] reqData = MessageBuilder.buildMessage(msg, null);
			TransHandler mHandler = new TransHandler();
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(reqData);
			ResponseTransBean responseBean = mHandler.send(requestBean);
			if ("00".equals(responseBean.responseCode)) {
				// 解析
				byte[] msg10583 = responseBean.msg8583;
				AppLog.debug("resData:" + IsoUtils.bytesToHex(msg10583));

				bean = Iso8583Parser.parse(msg10583, null);
				if ("00".equals(bean.getResponseCode())) {
					// 签到成功
					// 前半部分为PIN密钥数据,后半部分为MAC密钥数据
					batchNo = bean.getBatchNo();
					String switchData = bean.getSwitchingData();
					// Example: 80 characters of switching data give j = 40, so each key gets 40
					// characters before buildRawKey pads it.
					int j = switchData.length() / 2;
					pinKeyData = switchData.substring(0, j).toString();
					macKeyData = switchData.substring(j, switchData.length());
					logTiming("buildSigninData+++++++ ", start);
					MessageSender.sendEmptyMessage(handler, 2);

				} else if ("97".equals(bean.getResponseCode())
						|| "96".equals(bean.getResponseCode())) {
					logTiming("buildSigninData error +++++++ ", start);
					// 重试 3次
					if (retryCount == 3) {
						MessageSender.sendMessage(handler,
								-2,
								getString(R.string.bind_dev_delay10));
					} else {
						MessageSender.sendEmptyMessage(handler, -3);
					}

				} else if ("03".equals(bean.getResponseCode())) {
					logTiming("buildSigninData error +++++++ ", start);
					// Clearing the params flag makes the next startInit download terminal
					// parameters again instead of going straight to sign-in.
					AppContext.setParamsUpdated(this, false);
					MessageSender.sendMessage(handler, -2,
							getString(R.string.init_sign_in_err_03));
				} else {
					logTiming("buildSigninData error +++++++ ", start);
					MessageSender.sendMessage(handler, -2, ""
							+ "033?" + bean.getResponseCode());
				}
			} else if ("01".equals(responseBean.responseCode)) {

				logTiming("buildSigninData error +++++++ ", start);
				MessageSender.sendMessage(handler, -2,
						getString(R.string.login_overdue));
			} else {
				logTiming("buildSigninData error +++++++ ", start);
				MessageSender.sendMessage(handler, -2, ""
						+ "04f?" + responseBean.responseCode);
			}
		} catch (SocketCoreException e) {
			logTiming("buildSigninData error +++++++ ", start);
			MessageSender.sendMessage(handler, -2,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException e) {
			logTiming("buildSigninData error +++++++ ", start);
			AppLog.error("Initialization failed-2", e);
			if (1 == e.index) {
				MessageSender.sendMessage(handler, -2,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.sendMessage(handler, -2,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			logTiming("buildSigninData error +++++++ ", start);
			AppLog.error("Initialization failed-2", e);
			MessageSender.sendMessage(handler, -2, ""
					+ "055?" + e.getMessage());
		}
	}

	/**
	 * 导入MAC密钥
	 */
	protected void processSignIn() {
		MessageSender.sendEmptyMessage(handler, 202);
		AppLog.debug("  ============ ============   zhixingdao processSignIn ");

		// 设置MAC密钥
		byte[] newMsgKeyValue = buildRawKey(macKeyData);
		AppContext.dynamicApi.a((byte) 0x00, newMsgKeyValue,
				new n() {
					final long start = System.currentTimeMillis();

					public void a() {
						logTiming("loadMacKey    onLoadMacKeySucc ", start);
						AppLog.debug("导入mac密钥成功");
						if (running) {
							injectPinKey();
						}
					};

					public void a(int errCode, String msg) {
						logTiming("loadMacKey    onError ", start);
						AppLog.debug("导入mac密钥失败:" + errCode + "," + msg);
						MessageSender.sendEmptyMessage(handler, -3);
					};

				});
	}

	/**
	 * Second key step; only its success runs advanceBatch, which writes batch/trace and so leads
	 * to the success message.
	 */
	protected void injectPinKey() {

		MessageSender.sendEmptyMessage(handler, 204);
		AppLog.debug("  ============ ============   zhixingdao injectPinkey ");
		byte[] newPinKeyValue = buildRawKey(pinKeyData);

		AppContext.dynamicApi.a((byte) 0x00, newPinKeyValue,
				new p() {
					final long start = System.currentTimeMillis();

					public void a() {
						logTiming("loadPinKey onLoadPinKeySucc ", start);
						AppLog.debug("导入Pin密钥成功");
						if (running) {
							advanceBatch();
						}
					};

					public void a(int errCode, String errDesc) {
						logTiming("loadPinKey onError ", start);
						AppLog.debug("导入Pin密钥失败:" + errCode + "," + errDesc);
						MessageSender.sendEmptyMessage(handler, -3);
					};

				});

	}

	/**
	 * 在前16位之后插入16个0，构造写入设备的密钥数据
	 */
	private byte[] buildRawKey(String temp) {
		// Inserts sixteen "0" characters after the first 16: a 32-character input becomes 48
		// characters (first 16, then sixteen zeros, then the last 16). Input shorter than 16
		// throws StringIndexOutOfBoundsException, and null throws NullPointerException.
		String temp2 = temp.substring(0, 16)
				+ "0000000000000000"
				+ temp.substring(16, temp.length());
		return CommonUtils.hexToBytes(temp2);

	}

	/**
	 * Logs the milliseconds elapsed since start, for timing each step.
	 */
	private void logTiming(String info, long start) {
		AppLog.debug("  ============ ============  " + info + "  "
				+ (System.currentTimeMillis() - start));
	}

	/**
	 * 将批次号写入到设备
	 * 
	 * @param dataContent
	 */
	private void writeBatchNo(String dataContent) {
		MessageSender.sendEmptyMessage(handler, 205);
		AppLog.debug("  ============ ============   zhixingdao writeBatchNo ");
		// On success this goes on to writeSystemNo, so a new batch always ends with the trace
		// write as well; failure ends init with -100 and no retry.
		AppContext.dynamicApi.a(0, dataContent, new x() {

			final long start = System.currentTimeMillis();

			@Override
			public void a() {
				logTiming("setUserData  onSetUserDataSucc ", start);
				// 保存批次号成功
				AppLog.debug("保存批次号成功");
				writeSystemNo(AppContext.traceNo);
			}

			@Override
			public void a(int errCode, String errDesc) {
				logTiming("setUserData  onError ", start);
				AppLog.debug("12保存流水号失败errCode:" + errCode
						+ ",errDesc:"
						+ errDesc);
				MessageSender.sendMessage(handler,
						-100,
						getString(R.string.error_call_dev, ":E14#") + errCode);
			}

		}, 6000);
	}

	/**
	 * 将流水号写入到设备
	 * 
	 * @param dataContent
	 */
	private void writeSystemNo(String dataContent) {
		MessageSender.sendEmptyMessage(handler, 206);
		AppLog.debug("  ============ ============   zhixingdao writeSystemNo ");
		// Last step of the flow: success posts 100, the only message that marks the app
		// initialized, and failure posts -100.
		AppContext.dynamicApi.a(1, dataContent, new x() {
			final long start = System.currentTimeMillis();

			@Override
			public void a() {
				logTiming("setUserData onSetUserDataSucc 1111 ", start);
				AppLog.debug("1保存流水号成功");
				MessageSender.sendEmptyMessage(handler, 100);
			}

			@Override
			public void a(int errCode, String errDesc) {
				logTiming("setUserData onError 1111 ", start);
				AppLog.debug("保存批次号失败errCode:" + errCode
						+ ",errDesc:"
						+ errDesc);

				MessageSender.sendMessage(handler,
						-100,
						getString(R.string.error_call_dev, ":E13#")
								+ errCode);
			}

		}, 6000);
	}

}
