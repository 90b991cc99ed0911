/*
 * Drives first-time setup of an MF card reader. It downloads terminal parameters and a master key
 * from the server, then signs in with an ISO 8583 message to receive PIN and MAC keys. It loads
 * all three keys into the reader, then reconciles and writes the batch and trace numbers kept in
 * the reader's user-data slots. Each step runs on a worker thread or a device callback and reports
 * to uiHandler with a numeric code: codes in the 200s only update the status line, 1 and 2 start
 * the next stage, 100 marks success, and negative codes end or retry the flow. The running flag
 * gates both the handler and the device callbacks. A logged-in user skips the parameter download
 * and master key and starts at reading the reader's batch data.
 */
package com.jalsafen.zyt.mf;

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

import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.SetUserDataListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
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
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

public class InitializationMf extends Activity {
	private TextView statusText;
	private Button backButton;

	/**
	 * Master key hex from the parameter download; toKeyBytes needs at least 16 hex characters of
	 * it.
	 */
	private String masterKeyValue;
	/**
	 * PIN and MAC key hex are the two halves of the sign-in response's switching data, set in
	 * signIn before message 2 starts loading them.
	 */
	private String pinKeyData;
	private String macKeyData;
	/**
	 * Batch number returned by sign-in; syncBatchNo compares it with the one read from the reader
	 * into AppContext.batchNo.
	 */
	private String batchNo;
	/**
	 * Counts attempts from 1; each -3 message adds one, and reaching 4 ends the flow, so the whole
	 * download is retried at most twice.
	 */
	private int retryCount = 1;
	private boolean failed = false;
	/**
	 * Cleared by every result, by the back key and by the back button; once false the handler
	 * drops messages and the key and data callbacks stop chaining.
	 */
	private boolean running = true;
	/**
	 * Sent with the parameter request; startKeyLoad skips the master key load when it is "1", and
	 * retryParams resets it to "0".
	 */
	private String downloadState = "0";

	/**
	 * Created during construction on the main thread, so view updates and AppContext result flags
	 * happen here while worker threads and device callbacks only post codes.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages still queued after a result or after leaving are ignored, so a late
			// callback cannot overwrite the result screen.
			if (!running) {
				return;
			}

			switch (msg.what) {
			case 201:
				statusText.setText("请求服务器 ......");
				break;

			case 202:
				statusText.setText("正在传输数据......");
				break;

			case 204:
				statusText.setText("正在校验数据......");
				break;

			case 205:
				statusText.setText("注入终端数据......");
				break;

			case 206:
				statusText.setText("校验终端数据......");
				break;

			case 207:
				statusText.setText("检验数据合法性......");
				break;

			case 208:
				statusText.setText("获取终端数据......");
				break;

			case 209:
				statusText.setText("服务器下发数据......");
				break;

			case 100: {
				showResult(true, getString(R.string.init_success));
				AppContext.firstRunFlag = true;
				AppContext.setInitialized(InitializationMf.this, true);
				AppContext.setDeviceModel(InitializationMf.this, DeviceModel.MF);
				running = false;
				break;
			}

			// Parameter download succeeded; this flag is later cleared only by a -1 result or a
			// sign-in reply of 03.
			case 1: {
				AppContext.setParamsUpdated(InitializationMf.this, true);
				startKeyLoad();
				break;
			}
			// Sign-in produced the PIN and MAC keys; loading starts with the MAC key.
			case 2: {
				startMacKeyLoad();
				break;
			}

			// Parameter or master key failure: besides the failed result, a Bluetooth MF profile
			// is recorded and the reader is closed, which the -2 and -100 cases do not do.
			case -1: {
				String backMsg = (String) msg.obj;
				failed = true;

				showResult(false, getString(R.string.params_update_failed, backMsg));

				AppContext.setParamsUpdated(InitializationMf.this, false);
				AppContext.setInitialized(InitializationMf.this, false);
				running = false;
				AppContext.setDeviceProfile(true, new DeviceProfile(DeviceModel.MF,
						ConnectionType.BLUETOOTH), InitializationMf.this);
				// 关闭设备
				closeDevice();
				break;
			}

			case -2: {
				String backMsg = (String) msg.obj;
				failed = true;
				showResult(false,
						getString(R.string.init_sign_in_failed, backMsg));
				
				AppContext.setInitialized(InitializationMf.this, false);
				running = false;

				break;
			}
			// Retry after a key-load error or a 96/97 sign-in reply. retryCount goes 1 to 2 and
			// then 2 to 3, each time with a fresh parameter download; the third such message takes
			// it to 4 and becomes a -2 with R1, after dropping any queued -3 so no further retry
			// starts.
			case -3: {

				retryCount++;
				
				if (retryCount > 3) {
					uiHandler.removeMessages(-3);
					Message signFailedMsg = new Message();
					signFailedMsg.what = -2;
					signFailedMsg.obj = "R1";
					uiHandler.sendMessage(signFailedMsg);
				} else {
					retryParams();
				}
				break;

			}
			
			// Reader data errors and escaped thread exceptions end here; the parameter flag and
			// reader connection are left as they are.
			case -100: {
				String backMsg = (String) msg.obj;
				failed = true;

				showResult(false, getString(R.string.init_failed, backMsg));
				
				AppContext.setInitialized(InitializationMf.this, false);
				running = false;

				break;
			}

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);

		initViews();

		// A ready reader with a known serial number starts at once; otherwise BtSearchMF is
		// opened, and onActivityResult resumes the flow on request code 904830.
		if (CommonUtils.isDeviceReady(DeviceModel.MF)) {
			if (!"".equals(AppContext.getSerialNumber())) {
				startInit();
			} else {
				Intent intent = new Intent(this, BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 904830);
				startActivityForResult(intent, 904830);
			}
		} else {
			Intent intent = new Intent(this, BtSearchMF.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		}

	}

	@Override
	protected void onPause() {
		// Holds the calling thread for one second before the superclass pause runs; an interrupt
		// is only printed.
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed so they do nothing on this screen.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Stopping the flow first keeps queued messages and pending device callbacks from
			// acting after finish.
			running = false;
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only result code 906666 is acted on; any other result leaves the progress screen as it
		// is.
		if (requestCode == 904830 && resultCode == 906666) {
			AppLog.debug("data:" + data);
			// No data from the search screen shows the connection hint and closes after one
			// second.
			if (data == null) {
				running = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else if (CommonUtils.isDeviceReady(DeviceModel.MF)) {
				AppLog.debug("onActivityResult...from BtSearch, sn:"
						+ data.getStringExtra("sn"));
				startInit();
			} else {
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes its argument followed by the current trace number to device user-data slot 0, then
	 * chains saveBatchNo with the current trace number, which writes slot 1 and reports 100. A
	 * failure in either write ends with -100.
	 */
	private void saveSerialNo(String serialNo) {
		MessageSender.sendEmpty(uiHandler, 205);
		// Slot 0 holds batch and trace joined, and queryBatchNo splits it at the midpoint, so both
		// need equal length, e.g. batch 000002 and trace 000001 give 000002000001.
		AppContext.mfApi.MfsetUserData(0, serialNo + AppContext.traceNo,
				new SetUserDataListener() {
					
					@Override
					public void onSetUserDataSucc() {
						AppLog.debug("保存批次号成功");
						saveBatchNo(AppContext.traceNo);
					}
					
					@Override
					public void onError(int errCode, String errDesc) {
						AppLog.debug("12保存流水号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						
						MessageSender.send(uiHandler,
								-100,
								getString(R.string.error_call_dev, ":E14#")
										+ errCode);
					}
				}, 6000);
	}

	/**
	 * Writes only slot 1, with the trace number in both callers, and on success posts 100, the
	 * final success of the whole flow; a reported error posts -100 with E13.
	 */
	private void saveBatchNo(String serialNo) {
		MessageSender.sendEmpty(uiHandler, 206);
		AppContext.mfApi.MfsetUserData(1, serialNo,
				new SetUserDataListener() {
					
					@Override
					public void onSetUserDataSucc() {
						AppLog.debug("1保存流水号成功");
						MessageSender.sendEmpty(uiHandler, 100);
					}
					
					@Override
					public void onError(int errCode, String errDesc) {
						AppLog.debug("保存批次号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						
						MessageSender.send(uiHandler,
								-100,
								getString(R.string.error_call_dev, ":E13#")
										+ errCode);
					}
				}, 6000);
	}

	/**
	 * 在密钥前16位之后插入16个0，并转换为字节
	 * 
	 * @param key
	 *            hex密钥
	 * @return 密钥字节
	 */
	private byte[] toKeyBytes(String key) {
		// Example: a 32-hex key becomes 48 hex, i.e. 24 bytes, with the zeros between its two
		// 16-character halves; a null key or one shorter than 16 characters throws here.
		String rawKey = key.substring(0, 16) + "0000000000000000"
				+ key.substring(16, key.length());
		AppLog.debug("rawKey length:" + rawKey.length());
		return CommonUtils.hexToBytes(rawKey);
	}

	/**
	 * 开始INIT流程
	 */
	private void startInit() {
		// Runs on a worker because requestParams blocks on the network; any exception escaping
		// either branch ends the flow with -100 and E07.
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isLoggedIn()) {
						requestParams();
					} else {
						queryBatchNo();
					}
				} catch (Exception e) {
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":E07"));
				}
			}

		}.start();
	}

	/**
	 * 重试参数下载
	 */
	private void retryParams() {
		new Thread() {
			@Override
			public void run() {
				// Resetting to "0" makes the retried download load the master key again.
				downloadState = "0";
				requestParams();
			}

		}.start();
	}

	/**
	 * 请求获取参数
	 */
	private void requestParams() {
		MessageSender.sendEmpty(uiHandler, 201);
		
		try {
			// The request carries the stored login values, the reader serial number and
			// downloadState.
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(AppContext.getSerialNumber(), downloadState);
			
			AppLog.debug("debug-2" + request.toString());
			UpdateParamsHandler handler = new UpdateParamsHandler();
			ResponseUpdateParamBean response = handler.send(request);

			// Only 00 continues: the master key, terminal code and shop code are kept and message
			// 1 starts key loading. Codes 01 to 05 map to fixed messages and any other code shows
			// 01? with it, all ending as -1.
			if ("00".equals(response.responseCode)) {
				masterKeyValue = response.masterKeyValue;
				AppContext.setTerminalCode(this, response.terminalCode);
				AppContext.setShopCode(this, response.shopCode);
				MessageSender.sendEmpty(uiHandler, 1);
			} else if ("01".equals(response.responseCode)) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.login_overdue));
			} else if ("02".equals(response.responseCode)) {
				MessageSender.send(uiHandler, -1, getString(R.string.error_request,
						getString(R.string.error_phone_mac)));
			} else if ("03".equals(response.responseCode)) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(response.responseCode)) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(response.responseCode)) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.params_update_failed_03));
			} else {
				MessageSender
						.send(uiHandler, -1, "01?" + response.responseCode);
			}

		} catch (SocketCoreException soce) {
			AppLog.error("Initialization-1", soce);
			MessageSender.send(uiHandler, -1, getString(R.string.network_not_connected));
		} catch (ItemIndexException iie) {
			AppLog.error("Initialization-2", iie);
			// Index 1 is reported as the phone MAC error, any other index as the ISO 8583 MAC
			// error.
			if (1 == iie.index) {
				MessageSender.send(uiHandler, -1,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(uiHandler, -1,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization-3", e);
			MessageSender.send(uiHandler, -1, ":E071");
		}
	}

	private void startKeyLoad() {
		new Thread() {
			@Override
			public void run() {
				try {
					if("1".equals(downloadState)) {
						queryBatchNo();
					} else {
						loadMasterKey();
					}
				} catch (Exception e) {
					// Exceptions thrown synchronously, such as from toKeyBytes on a short master
					// key, end as -100 with E08.
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * Mac key
	 */
	private void startMacKeyLoad() {
		new Thread() {
			@Override
			public void run() {
				try {
					loadMacKey();
				} catch (Exception e) {
					// Synchronous errors, such as a short MAC key in toKeyBytes, end as -100 with
					// E09; errors the reader reports come back through the listener as -3.
					MessageSender.send(uiHandler, -100,
							getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	private void initViews() {
		ImageView imgView = (ImageView) findViewById(R.id.title);
		imgView.setImageResource(R.drawable.mf60_face);

		statusText = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				running = false;
				finish();
			}
		});
	}

	/**
	 * Swaps in the result layout, so the title, label and button are looked up again because the
	 * old references belong to the discarded layout; clearing running also stops any step still in
	 * flight.
	 */
	private void showResult(boolean successFlag, String message) {
		running = false;

		setContentView(R.layout.initialization_result_layout);

		ImageView imgView = (ImageView) findViewById(R.id.title);
		imgView.setImageResource(R.drawable.mf60_face);
		backButton = (Button) findViewById(R.id.back);
		statusText = (TextView) findViewById(R.id.initialing_label);
		statusText.setText(message);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (!successFlag) {
			if (failed) {
			}
		}

	}

	/**
	 * Closes the reader on a worker thread; both callbacks ignore the outcome.
	 */
	private void closeDevice() {
		new Thread() {
			@Override
			public void run() {
				AppContext.mfApi.MfcloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
					}
					
					@Override
					public void onError(int errCode, String errDesc) {						
					}
				});
			}
		}.start();
	}

	/**
	 * Loads the MAC key into reader index 0; on success, and only while running, it continues to
	 * the PIN key, and a reported error posts -3 for a retry.
	 */
	protected void loadMacKey() {
		MessageSender.sendEmpty(uiHandler, 202);
		
		byte[] MKBytes = toKeyBytes(macKeyData);
		AppContext.mfApi.MfloadMacKey((byte) 0x00, MKBytes,
				new LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						AppLog.debug("导入mac密钥成功");
						
						if (running) {
							loadPinKey();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLog.debug("导入mac密钥失败:" + errCode + "," + errDesc);
						MessageSender.sendEmpty(uiHandler, -3);
					}

				});

	}

	/**
	 * 导入Pin密钥
	 */
	protected void loadPinKey() {
		// Loads the PIN key into index 0, then syncs batch data while running; a reported error
		// also retries through -3.
		MessageSender.sendEmpty(uiHandler, 204);
		
		byte[] MKBytes = toKeyBytes(pinKeyData);
		AppContext.mfApi.MfloadPinKey((byte) 0x00, MKBytes,
				new LoadPinKeyListener() {

					@Override
					public void onLoadPinKeySucc() {

						AppLog.debug("导入Pin密钥成功");

						if (running) {
							syncBatchNo();
						}

					}

					@Override
					public void onError(int errCode, String errDesc) {

						AppLog.debug("导入Pin密钥失败:" + errCode + "," + errDesc);

						MessageSender.sendEmpty(uiHandler, -3);
					}

				});

	}
	
	/**
	 * Example: reader data 000001000005 and sign-in batch 000002 reset the trace to 000001,
	 * writing slot 0 as 000002000001 and slot 1 as 000001. With sign-in batch 000001, trace 5
	 * becomes 6, is formatted by CommonUtils.formatNumber, and only slot 1 is written.
	 */
	public void syncBatchNo() {
		// 和设备内存的批次号作比较，如果批次号不同，则保存并重置流水号
		if (!AppContext.batchNo.equals(batchNo)) {
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
			
			saveSerialNo(batchNo);
		} else {
			AppContext.traceNo = CommonUtils.formatNumber(Integer
					.parseInt(AppContext.traceNo) + 1);
			// 更新终端批次/流水号
			saveBatchNo(AppContext.traceNo);
		}
	}

	/**
	 * 主密钥下载
	 */
	public void loadMasterKey() {
		MessageSender.sendEmpty(uiHandler, 207);

		// Success moves on to reading batch data while running; a reported error ends as -1 with
		// E15, which also closes the reader.
		byte[] MKBytes = toKeyBytes(masterKeyValue);
		AppContext.mfApi.MfloadMasterKey((byte) 0x00, MKBytes,
				new LoadMasterKeyListener() {

					@Override
					public void onLoadMasterKeySucc() {
						if (running) {
							queryBatchNo();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLog.debug("下载主密钥失败:" + errCode + "," + errDesc);
						MessageSender.send(uiHandler, -1,
								getString(R.string.error_call_dev, ":E15#")
										+ errCode);
					}
				});
	}
	
	private void queryBatchNo() {
		MessageSender.sendEmpty(uiHandler, 208);

		AppContext.mfApi.MfgetUserData(0,
				new GetUserDataListener() {

					@Override
					public void onGetUserDataSucc(String obj) {
						AppLog.debug("读取批次号流水号成功" + obj);
						// An empty slot falls back to batch 000001 and trace 000001; the split is
						// at the midpoint, so an odd length gives the extra character to the
						// trace.
						if (TextUtils.isEmpty(obj))
							obj = "000001000001";
						int len = obj.length() / 2;
						AppContext.batchNo = obj.substring(0, len);
						AppContext.traceNo = obj.substring(len, obj.length());
						
						// signIn blocks on the network, so it runs on a fresh thread rather than
						// on the listener's.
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
						AppLog.debug("读取批次号失败errCode:" + errCode + ",errDesc:"
								+ errDesc);
						
						MessageSender.send(uiHandler,
								-100,
								getString(R.string.error_call_dev, ":E16#")
										+ errCode);
					}

				}, 6000);
		
	}

	private void finishDelayed() {
		// Posts the finish one second after showResult has put the failure text up.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	/**
	 * Builds a sign-in with the current trace and batch numbers and sends it wrapped with the
	 * login values. On success it splits the returned switching data into PIN and MAC keys. Every
	 * failure posts -2, except a 96 or 97 reply before the third attempt, which posts -3 to retry
	 * from the parameter download.
	 */
	public void signIn() {
		MessageSender.sendEmpty(uiHandler, 209);

		try {

			Iso8583Message request = new Iso8583Message();

			UnionPayBean unionPay = new UnionPayBean();
			request.setIsoData(TransType.SIGN_IN);
			unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			unionPay.setMsgTypeCode("00");
			unionPay.setBatchNo(AppContext.batchNo);
			unionPay.setNetMngInfoCode("001");
			unionPay.setOperator("01 ");
			request.setUnionPay(unionPay);
			
			// 转换为二进制原文
			byte[] rawBytes = MessageBuilder.buildMessage(request, null);

			// 请求交易
			TransHandler handler = new TransHandler();
			RequestTransBean transReq = new RequestTransBean();
			transReq.field5 = AppContext.getTfjDeviceUid();
			transReq.loginKey = AppContext.getLkValue();
			transReq.macKey = AppContext.getMkValue();
			transReq.operatorCode = AppContext.getOcValue();
			transReq.setData(rawBytes);

			ResponseTransBean transAns = handler.send(transReq);

			// The outer code is the transport result; the parsed ISO 8583 response code then
			// decides the sign-in itself.
			if ("00".equals(transAns.responseCode)) {
				byte[] resData = transAns.msg8583;
				
				AppLog.debug("resData:" + IsoUtils.bytesToHex(resData));

				AppLog.debug("++++++++++++++++++ InitializationMf  ------->  PosMessageDecoder.decoding ");
				UnionPayBean ansUnionPay = Iso8583Parser.parse(resData, null);

				if ("00".equals(ansUnionPay.getResponseCode())) {
					batchNo = ansUnionPay.getBatchNo();
					String switchData = ansUnionPay.getSwitchingData();
					AppLog.debug("switchData length:" + switchData.length());
					// Example: 64 characters of switching data give a 32-character PIN key and a
					// 32-character MAC key, each later widened by toKeyBytes.
					int pinKeyIndex = switchData.length() / 2;

					pinKeyData = switchData.substring(0, pinKeyIndex)
							.toString();
					macKeyData = switchData.substring(pinKeyIndex,
							switchData.length());

					MessageSender.sendEmpty(uiHandler, 2);
				} else if ("97".equals(ansUnionPay.getResponseCode())
						|| "96".equals(ansUnionPay.getResponseCode())) {
					// At the third attempt a 96 or 97 reply fails directly instead of starting
					// another retry.
					if (retryCount == 3) {
						MessageSender.send(
								uiHandler,
								-2,
								getString(R.string.bind_dev_delay10));
					} else {
						MessageSender.sendEmpty(uiHandler, -3);
					}

				} else if ("03".equals(ansUnionPay.getResponseCode())) {

					// Reply 03 also clears the stored parameter-updated flag before failing.
					AppContext.setParamsUpdated(this, false);
					MessageSender.send(uiHandler, -2,
							getString(R.string.init_sign_in_err_03));
				} else {
					MessageSender.send(uiHandler, -2, "033?"
							+ ansUnionPay.getResponseCode());
				}

			} else if ("01".equals(transAns.responseCode)) {
				MessageSender.send(uiHandler, -2,
						getString(R.string.login_overdue));
			} else {
				MessageSender.send(uiHandler, -2,
						"04f?" + transAns.responseCode);
			}

		} catch (SocketCoreException soce) {
			MessageSender.send(uiHandler, -2,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException iie) {
			AppLog.error("Initialization failed-2", iie);
			if (1 == iie.index) {
				MessageSender.send(uiHandler, -2,
						getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(uiHandler, -2,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLog.error("Initialization failed-2", e);
			MessageSender.send(uiHandler, -2, "055?" + e.getMessage());
		}
	}


}
