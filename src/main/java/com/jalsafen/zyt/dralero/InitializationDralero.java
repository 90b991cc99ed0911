/*
 * Takes a card terminal from a fresh connection to a signed-in state with its keys loaded.
 * Background threads and device callbacks do the blocking work and post numbered messages to
 * uiHandler, which starts the next step on the main thread. The path runs from onCreate or
 * onActivityResult to checkAndInit, then to updateParams or readBatchNo. A successful update goes
 * through continueInit to readBatchNo or downloadMasterKey, then signIn, importWorkingKey,
 * generateSerial and saveTransSerial, ending in message 100. Negative messages end the run through
 * finishWithResult, except -3, which retries from updateParams until the count passes 3; all steps
 * share the running flag.
 */
package com.jalsafen.zyt.dralero;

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

import com.dralero.callback.PosCallback;
import com.dralero.mpos.util.StringCodec;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * C821 POS机初始化类(经过蓝牙连接POS机后的操作类)
 * 
 * 操作流程:
 * 
 * 1,设备未就绪或没有设备序列号时,启动蓝牙搜索界面
 * 2,未登录时更新参数并下发主密钥,否则直接读取批次号
 * 3,签到,导入工作密钥,保存批次号和流水号
 */
public class InitializationDralero extends Activity {

	/** 签到尝试次数 */
	private int signInRetries = 1;
	/**
	 * Set by the -1, -2 and -100 failure cases and read only in finishWithResult.
	 */
	private boolean initFailed = false;
	
	/**
	 * Shows the progress text for messages 201 to 209; finishWithResult rebinds it to the result
	 * layout's label.
	 */
	private TextView statusLabel;
	private Button backButton;
	
	/**
	 * Batch number from the sign-in response; generateSerial compares it with AppContext.batchNo,
	 * which readBatchNo filled from the terminal.
	 */
	private String batchNo;
	
	/** 工作密钥部分一 */
	private String workingKeyPart1;
	/** 工作密钥部分二 */
	private String workingKeyPart2;
	
	/**
	 * Hex master key taken from a "00" parameter-update response; downloadMasterKey decodes it to
	 * bytes, so it must be set before that call.
	 */
	private String masterKey;
	
	/** 程序是否运行中，如果进度条界面点击取消或发送了错误消息，该变量置为false */
	private boolean running = true;
	
	/**
	 * 更新参数标识，首次为"1"，重试时为"0"
	 */
	private String updateMode = "1";
	
	/**
	 * 处理初始化各步骤的消息，失败时显示结果
	 */
	private Handler uiHandler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that builds the activity, the
		// main thread, so every case may touch views; worker threads and device callbacks only
		// post codes here.
		@Override
		public void handleMessage(Message msg) {
			
			if (!running) { // 程序结束后，忽略所有消息
				return;
			}
			
			switch (msg.what) {
			
			case 1: // 更新POS参数成功后，继续初始化
				// Posted only by updateParams on response "00", after masterKey and the terminal
				// and shop codes are stored; continueInit then picks its branch from updateMode.
				AppContext.setParamsUpdated(InitializationDralero.this, true);
				continueInit();
				break;
				
			case 2: // 签到成功后，下发工作密钥
				importWorkingKeyAsync();
				break;
				
			case 100: // 一切成功，初始化结束
				// Reached only after saveTransSerial succeeds, so the terminal already holds the
				// working keys and the new batch and trace numbers.
				AppContext.firstRunFlag = true;
				
				AppContext.setDeviceInitialized(InitializationDralero.this, true);
				
				AppContext.saveDeviceModel(InitializationDralero.this, DeviceModel.C821);
				
				running = false;
				
				finishWithResult(true, getString(R.string.init_success));
				break;
		
			case -1: // 更新参数失败
				String msg1;
			
				msg1 = (String) msg.obj;
				// A failed parameter update also clears the params-updated flag, records a
				// Bluetooth profile for this model and disconnects the terminal, which the -2 and
				// -100 cases do not do.
				initFailed = true;
				AppContext.setParamsUpdated(InitializationDralero.this, false);
				AppContext.setDeviceInitialized(InitializationDralero.this, false);
				
				running = false;
				
				AppContext.saveDeviceProfile(true, new DeviceProfile(DeviceModel.C821, 
						ConnectionType.BLUETOOTH), InitializationDralero.this);
				
				closeDevice();
				finishWithResult(false, 
						getString(R.string.params_update_failed, msg1));
				break;
				
			case -2: // 签到错误
				String msg2;
					
				msg2 = (String) msg.obj;
				initFailed = true;
				AppContext.setDeviceInitialized(InitializationDralero.this, false);
				
				running = false;
				
				finishWithResult(false, 
						getString(R.string.init_sign_in_failed, msg2));
				break;
				
			case -3: // 签到失败，发起重试次数+1
					
				// signInRetries starts at 1, so the first two -3 messages raise it to 2 and 3 and
				// retry; the third raises it to 4 and becomes a -2 failure instead.
				signInRetries++;
				if (signInRetries > 3) {
					// Clears any -3 still queued, so no retry starts after the failure is posted.
					uiHandler.removeMessages(-3);
					// 重试次数用完，按签到错误处理
					Message m = new Message();
					m.what = -2;
					m.obj = "T1";
					uiHandler.sendMessage(m);
					return;
				}
					
				// A retry restarts from the parameter update in mode "0", which downloads the
				// master key before reading the batch number and signing in again.
				retryUpdateParams();
				break;
				
			case -100: // 总捕获异常
				String msg3 = (String) msg.obj;
					
				initFailed = true;
				AppContext.setDeviceInitialized(InitializationDralero.this, false);
				
				running = false;
				
				finishWithResult(false,
					getString(R.string.init_failed, msg3));
				break;
					
			case 201: // 请求服务器 ......
				// Codes 201 to 209 only change the progress text; each step posts one as it
				// starts.
				statusLabel.setText("请求服务器 ......");
				break;
				
			case 202: // 正在传输数据......
				statusLabel.setText("正在传输数据......");
				break;
					
			case 204: // 正在校验数据......
				statusLabel.setText("正在校验数据......");
				break;
				
			case 205: // 注入终端数据......
				statusLabel.setText("注入终端数据......");
				break;
					
			case 206: // 校验终端数据......
				statusLabel.setText("校验终端数据......");
				break;
					
			case 207: // 检验数据合法性......
				statusLabel.setText("检验数据合法性......");
				break;
					
			case 208: // 获取终端数据......
				statusLabel.setText("获取终端数据......");
				break;
					
			case 209: // 服务器下发数据......
				statusLabel.setText("服务器下发数据......");
				break;
			}
		}
	};

	/**
	 * 保存批次号和流水号到终端
	 * @param batchNo 批次号+流水号
	 */
	private void saveTransSerial(String batchNo) {
		// 更新面板显示信息
		MessageSender.sendEmptyMessage(uiHandler, 205);
		// Writes batch plus trace as one string, the same layout readBatchNo splits in half; the
		// code treats onResume as the success callback and posts 100 from it.
		AppContext.draleroApi.saveBatchAndTrace(batchNo,
				new PosCallback() {

			@Override
			public void onError(int errorCode, String arg1) {
			
				AppLog.debug("12保存流水号失败errCode:" + errorCode 
						+ ",errDesc:" + arg1);
				MessageSender.sendMessage(uiHandler, -100, 
						getString(R.string.error_call_dev, ":F14") 
						+ AppContext.appRouter.getErrorMessage(errorCode,
								ErrorCategory.ST));
			}

			@Override
			public void onResume() {
			
				AppLog.debug("更新批次号+流水号，成功");
				MessageSender.sendEmptyMessage(uiHandler, 100);
			}
		});

	}
	
	/**
	 * 初始化完成,成功或失败,显示结果面板和"返回"按钮,由"返回"按钮关闭页面
	 * @param isInitSuccess 是否初始化成功
	 * @param message 显示的信息
	 */
	private void finishWithResult(final boolean isInitSuccess, final String message) {
		// Clearing running first makes uiHandler ignore any message that a worker thread or device
		// callback still posts.
		running = false;
		// 关闭进度条界面
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title))
			.setImageResource(R.drawable.c821_face);
		// The old views are gone after setContentView, so both fields are rebound to the result
		// layout; this back button only closes the page, as running is already false.
		backButton = (Button)findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(message);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationDralero.this.finish();
			}
		});
		if (!isInitSuccess && initFailed) {
		}
	}

	/**
	 * 检测是否需要初始化,如果需要就去初始化,异步
	 */
	private void checkAndInit() {
		// Runs on a new thread because updateParams waits for the server and readBatchNo calls the
		// device; any exception thrown here ends the run with -100 and F07.
		new Thread() {
			@Override
			public void run() {
				try {
					// 未登录时,就要做更新参数操作
					if (!AppContext.isLoggedIn()) {
						// 更新参数
						updateMode = "1";
						// Mode "1" marks a first update, after which continueInit skips the
						// master-key download and goes straight to readBatchNo.
						updateParams();
					}
					else {
						// 读取批次号
						readBatchNo();
					}
					
				} catch (Exception e) {
					MessageSender.sendMessage(uiHandler, -100, 
						getString(R.string.error_call_dev, ":F07"));
				}
			}
		}.start();
	}

	/**
	 * 重新更新参数,异步
	 */
	private void retryUpdateParams() {
		
		new Thread() {
			
			@Override
			public void run() {
				
				// Mode "0" is sent to the server as the update flag and also makes continueInit
				// download the master key.
				updateMode = "0";
				updateParams();
			}
		}.start();
	}

	/**
	 * 更新参数
	 */
	private void updateParams() {
		
		// The callers are the checkAndInit and retryUpdateParams threads, because send returns the
		// response directly and so waits for the server.
		MessageSender.sendEmptyMessage(uiHandler,  201);
		
		try {

			RequestUpdateParamBean requestBean = new RequestUpdateParamBean();
			
			// The same four login fields that signIn sends, read from AppContext.
			requestBean.field5 = AppContext.getTfjDeviceUid();
			requestBean.loginKey = AppContext.getLkValue();
			requestBean.macKey = AppContext.getMkValue();
			requestBean.operatorCode = AppContext.getOcValue();
			
			// 设备序列号, 更新参数标识
			requestBean.setData(AppContext.getSerialNumber(), updateMode);
			
			AppLog.debug("debug-2" + requestBean.toString());
			
			UpdateParamsHandler updateParamsHandler = new UpdateParamsHandler();
			ResponseUpdateParamBean responseBean = 
					updateParamsHandler.send(requestBean);
			
			// Every outcome posts exactly one message: 1 on "00", and -1 for each listed code, for
			// an unlisted code such as "99" (text "01?99") and for each exception.
			if ("00".equals(responseBean.responseCode)) {
				
				masterKey = responseBean.masterKeyValue;
				
				AppContext.saveTerminalCode(this,
						responseBean.terminalCode);
				
				AppContext.saveShopCode(this,
						responseBean.shopCode);
				
				// 签到前，处理参数
				MessageSender.sendEmptyMessage(uiHandler, 1);
					
			} else if ("01".equals(responseBean.responseCode)) {
				
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.login_overdue));
				
			} else if ("02".equals(responseBean.responseCode)) {
				
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.error_request, getString(R.string.error_phone_mac)));
				
			} else if ("03".equals(responseBean.responseCode)) {
					
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.params_update_failed_01));
				
			} else if ("04".equals(responseBean.responseCode)) {
				
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.params_update_failed_02));
				
			} else if ("05".equals(responseBean.responseCode)) {
				
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.params_update_failed_03));
				
			} else {
				
				MessageSender.sendMessage(uiHandler, -1,
						"01?" + responseBean.responseCode);
			}
			
		} catch (SocketCoreException coreExp) {
			AppLog.error("Initialization-1", coreExp);
			MessageSender.sendMessage(uiHandler, -1,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException indEx) {
			AppLog.error("Initialization-2", indEx);
			// Index 1 maps to the phone MAC message, any other index to the ISO 8583 MAC message.
			if (1 == indEx.index)
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.error_phone_mac));
			else {
				MessageSender.sendMessage(uiHandler, -1,
						getString(R.string.error_msg_8583_mac));
			}
	
		} catch (Exception ex) {
			AppLog.error("Initialization-3", ex);
			MessageSender.sendMessage(uiHandler, -1, "F071");
		}
	}
	
	/**
	 * Runs after a successful parameter update. Mode "1" goes straight to readBatchNo, while "0"
	 * first loads masterKey into the terminal, and that load's success callback then calls
	 * readBatchNo.
	 */
	private void continueInit() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("1".equals(updateMode)) {
						// 读取批次号
						readBatchNo();
					}
					else {
						// 下发主密钥
						downloadMasterKey();
					}
				} catch (Exception e) {
					MessageSender.sendMessage(uiHandler, -100, 
						getString(R.string.error_call_dev, ":F08"));
				}
			}
		}.start();
	}

	/**
	 * 下发工作密钥,异步
	 */
	private void importWorkingKeyAsync() {
		// Parsing the hex keys and calling the device happen off the main thread; any exception
		// becomes -100 with F09.
		new Thread() {
			@Override
			public void run() {
				try {
					importWorkingKey();
				} catch (Exception e) {
					MessageSender.sendMessage(uiHandler, -100, 
							getString(R.string.error_call_dev, ":F09"));
				}
			}
		}.start();
	}
	
	private void readBatchNo() {
		MessageSender.sendEmptyMessage(uiHandler, 208);
		// The code treats onWarning as the success callback, which carries batch and trace as one
		// string.
		AppContext.draleroApi.readBatchAndTrace(new PosCallback() {

			@Override
			public void onError(int errorCode, String arg1) {
			
				AppLog.debug("读取批次号失败errCode:" + errorCode 
						+ ",errDesc:" + arg1);
				MessageSender.sendMessage(uiHandler, -100, 
						getString(R.string.error_call_dev, ":F16") 
						+ AppContext.appRouter.getErrorMessage(errorCode,
								ErrorCategory.ST));
			}
			
			@Override
			public void onWarning(String warningInfo) {
			
				AppLog.debug("读取批次号流水号成功" + warningInfo);
				// 为空时使用默认的批次号+流水号"000001000001"
				if (TextUtils.isEmpty(warningInfo)) {
					warningInfo = "000001000001";
				}
				// 前一半为批次号,后一半为流水号
				int length = warningInfo.length() / 2;
				AppContext.batchNo = warningInfo.substring(0, length);
				AppContext.traceNo = warningInfo.substring(length, 
						warningInfo.length());
				
				// signIn sends a network request and waits for it, so it gets its own thread
				// rather than running inside the device callback; the running check stops a closed
				// page from signing in.
				new Thread() {
					@Override
					public void run() {
						AppLog.debug("debug-6");
						if (running) {
							signIn();
						}
					}
				}.start();
			}
		});
	}

	/**
	 * 初始化所有View(主界面面板,返回按钮,等)
	 */
	private void initViews() {
		
		((ImageView) findViewById(R.id.title))
			.setImageResource(R.drawable.c821_face);
		
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button)findViewById(R.id.back);
		// On the progress layout the back button also clears running, so later messages and
		// callbacks stop the flow.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				running = false;
				InitializationDralero.this.finish();
			}
		});
	}
	
	/**
	 * 断开终端,异步
	 */
	private void closeDevice() {
		// Called from the -1 case on the main thread; the disconnect call is moved to a new
		// thread.
		new Thread() {
			@Override
			public void run() {
				AppContext.draleroApi.disconnect();
			}
		}.start();
	}

	/**
	 * 导入工作密钥到终端
	 */
	protected void importWorkingKey() {
		// The two progress messages are posted back to back, so 202 replaces 204 at once.
		MessageSender.sendEmptyMessage(uiHandler, 204);
		MessageSender.sendEmptyMessage(uiHandler, 202);
		
		// 部分二, 部分一
		byte[] part2Buffer = StringCodec.hexToBytes(workingKeyPart2);
		byte[] part1Buffer = StringCodec.hexToBytes(workingKeyPart1);
		
		// Part two is passed before part one; both halves come from signIn's split of the
		// switching data.
		AppContext.draleroApi.loadWorkingKeys(0, null, part2Buffer, part1Buffer, 
				new PosCallback() {
			@Override
			public void onError(int errorCode, String arg1) {
				AppLog.debug("导入工作密钥失败:" + errorCode + "," + arg1);
		
				// 这些错误码发起重试, 其他错误码按签到错误处理
				if (1 == errorCode || 3 == errorCode
						|| 4 == errorCode || 7 == errorCode) {
					// -3 does not retry the key load alone; it restarts from the parameter update
					// in mode "0".
					MessageSender.sendEmptyMessage(uiHandler, -3);
				} else {
					MessageSender.sendMessage(uiHandler, -2,
							getString(R.string.error_call_dev, ":F10") 
							+ AppContext.appRouter.getErrorMessage(errorCode,
									ErrorCategory.ST));
				}
			}
		
			@Override
			public void onCancel() {
				AppLog.debug("导入工作密钥成功");
				// The code treats onCancel as the success callback; the running check stops a
				// closed page from writing the serial.
				if (!running) {
					return;
				}
				generateSerial();
			}
		});
	}
	
	/**
	 * 生成device code H + batch code G = serial;
	 */
	public void generateSerial() {
		
		// AppContext.batchNo was set by readBatchNo before sign-in, so it is non-null here.
		// Example: with the same batch and trace "000041", 42 goes to padTraceNumber, and a new
		// batch resets the trace to "000001". traceNo must hold only digits, or Integer.parseInt
		// throws NumberFormatException out of this method.
		if(!AppContext.batchNo.equals(batchNo)){
			// 批次号不同，从1开始
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo;
	    } else if(AppContext.batchNo.equals(batchNo)) {
	    	// 批次号相同，流水号+1
	    	AppContext.traceNo = CommonUtils
	    			.padTraceNumber(Integer.parseInt(AppContext.traceNo) + 1);
	    }
		
		// Batch first, then trace, the layout that readBatchNo splits in half.
		saveTransSerial(AppContext.batchNo+AppContext.traceNo);
	}
	
	/**
	 * 下发主密钥到终端
	 */
	public void downloadMasterKey() {
		
		MessageSender.sendEmptyMessage(uiHandler, 207);
		
		// The code treats onConnected as the success callback; a failure posts -1 like a failed
		// parameter update, which also disconnects the terminal.
		AppContext.draleroApi.loadMasterKey(0,
				StringCodec.hexToBytes(masterKey),
				new PosCallback() {

			@Override
			public void onConnected() {
			
				// readBatchNo is skipped once running is false, so a closed page stops here.
				if (running) {
					readBatchNo();
				}
				AppLog.debug("下载主密钥成功");
			}
			
			@Override
			public void onError(int errorCode, String arg1) {
			
				AppLog.debug("下载主密钥失败:" + errorCode + "," + arg1);
				MessageSender.sendMessage(uiHandler, -1, 
						getString(R.string.error_call_dev, ":F15") 
						+ AppContext.appRouter.getErrorMessage(errorCode,
								ErrorCategory.ST));
			}
		});

		
	}
	
	/**
	 * C821 签到
	 */
	public void signIn() {
		
		MessageSender.sendEmptyMessage(uiHandler, 209);
		
		try {
			// Builds a sign-in request from the trace and batch read by readBatchNo and the stored
			// terminal and security codes. It then wraps the encoded bytes in a transport request
			// that carries the same login fields as updateParams.
			Iso8583Message requestMsg = new Iso8583Message();
			UnionPayBean unionPayBean = new UnionPayBean();

			requestMsg.setIsoData(TransType.SIGN_IN);

			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			requestMsg.setUnionPay(unionPayBean);

			byte[] sendMsg = MessageBuilder.buildMessage(requestMsg, null);
			
			TransHandler handler = new TransHandler();
			RequestTransBean msgBean = new RequestTransBean();

			msgBean.field5 = AppContext.getTfjDeviceUid();
			msgBean.loginKey = AppContext.getLkValue();
			msgBean.macKey = AppContext.getMkValue();
			msgBean.operatorCode = AppContext.getOcValue();
			msgBean.setData(sendMsg);
			
			// Two response codes are checked: first the transport wrapper's responseCode, then the
			// code inside the ISO 8583 reply parsed from msg8583.
			ResponseTransBean resMsg = handler.send(msgBean);

			if ("00".equals(resMsg.responseCode)) {
				
				byte[] resData = resMsg.msg8583;
				AppLog.debug("resData:" + IsoUtils.bytesToHex(resData));

				UnionPayBean response = Iso8583Parser.parse(resData, null);
				if ("00".equals(response.getResponseCode())) {
					// 签到成功
					batchNo = response.getBatchNo();
					String switchData = response.getSwitchingData();
					AppLog.debug("switchData length:" + switchData.length());
					// Example: 64 hex characters of switching data give half 32, so part one is
					// the first 32 and part two the last 32; null switching data throws and ends
					// in the generic -2 branch.
					int half = switchData.length() / 2;
					workingKeyPart1 = switchData.substring(0, half).toString();
					workingKeyPart2 = switchData.substring(half, switchData.length());
					// 继续下发工作密钥
					MessageSender.sendEmptyMessage(uiHandler, 2);
				} else if ("97".equals(response.getResponseCode()) || "96".equals(response.getResponseCode())) { // 重试签到
					// signInRetries reaches 3 after two retries, so a third "96" or "97" reply
					// fails here with -2 instead of posting another -3.
					if (signInRetries == 3) {
						MessageSender.sendMessage(uiHandler, -2,
								getString(R.string.bind_dev_delay10));
						return;
					}
					MessageSender.sendEmptyMessage(uiHandler, -3);
				} else if ("03".equals(response.getResponseCode())) {
					// Response "03" also clears the params-updated flag before failing.
					AppContext.setParamsUpdated(this,false);
					MessageSender.sendMessage(uiHandler, -2,
							getString(R.string.init_sign_in_err_03));
				} else {
					MessageSender.sendMessage(uiHandler, -2, "033?"
							+ response.getResponseCode());
				}
			} else if ("01".equals(resMsg.responseCode)) {
				MessageSender.sendMessage(uiHandler, -2,
						getString(R.string.login_overdue));
			} else {
				MessageSender.sendMessage(uiHandler, -2, "04f?" + resMsg.responseCode);
			}
		} catch (SocketCoreException e) {
			MessageSender.sendMessage(uiHandler, -2,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException indEx) {
			AppLog.error("Initialization failed-2", indEx);
			if (1 == indEx.index)
				MessageSender.sendMessage(uiHandler, -2,
						getString(R.string.error_phone_mac));
			else {
				MessageSender.sendMessage(uiHandler, -2,
						getString(R.string.error_msg_8583_mac));
			}
	
		} catch (Exception e) {
			AppLog.error("Initialization failed-2", e);
			MessageSender.sendMessage(uiHandler, -2, 
					"055?"+e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request and result pair is handled, with the request code the same one passed
		// to BtSearchDralero in onCreate; any other result only reaches super.
		if (requestCode == 83474
				&& resultCode == 904352) {
			AppLog.debug("data:" + data);
			if (data == null) { // 未返回数据，显示错误
				running = false;
				finishWithResult(false, 
						getString(R.string.conn_bt_divice_tips));
			} else if (!CommonUtils.isDeviceReady(DeviceModel.C821)) {
				// 未获取到相应设备类型
				finishWithResult(false,
						getString(R.string.conn_bt_divice_tips));
			} else {
				AppLog.debug("onActivityResult...from BtSearchDralero, sn:"
						+ data.getStringExtra("sn"));

				// 检测是否需要初始化
				checkAndInit();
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

		// 设备未就绪或没有设备序列号时,进入BtSearchCenterm页面搜索蓝牙设备
		if (CommonUtils.isDeviceReady(DeviceModel.C821)
				&& !"".equals(AppContext.getSerialNumber())) {
			// A ready device with a non-empty serial skips the search page; otherwise
			// initialization resumes in onActivityResult.
			checkAndInit();
		} else {
			Intent intent = new Intent(this, BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE",
					83474);
			startActivityForResult(intent,
					83474);
		}
	}
	
	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys are consumed and leave the volume unchanged; back clears running before
		// finishing, so pending steps stop.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				ret = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				running = false;
				finish();
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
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

}
