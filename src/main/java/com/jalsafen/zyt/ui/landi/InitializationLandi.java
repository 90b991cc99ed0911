/*
 * Runs first-time setup for the M35 device over Bluetooth: a parameter request to the server, an
 * optional master key load, reading the stored batch and trace numbers, an ISO 8583 sign-in,
 * loading the returned MAC and PIN keys, then writing the batch and trace numbers back. Each
 * network or device step runs off the main thread and reports progress or outcome by posting a
 * numbered message to the shared handler, which updates the status label or starts the next step.
 * The active flag gates the handler and the device callbacks, so once a result is shown or the
 * user leaves, later messages and chained steps are dropped. A sign-in retry goes back through the
 * parameter request with updateType "0", which routes the chain through the master key load.
 */
package com.jalsafen.zyt.ui.landi;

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
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;

public class InitializationLandi extends Activity
{
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * activity; every step, on any thread, reports through it.
	 */
	private Handler handler;
	private Button backButton;
	private TextView statusLabel; // 初始化状态

	/**
	 * Master key from the last successful parameter response; consumed by downloadMasterKey on the
	 * retry path.
	 */
	private String masterKey;
	/**
	 * Second half of the sign-in switching data, loaded by importMacKey.
	 */
	private String macKeyData;
	/**
	 * First half of the sign-in switching data, loaded by importPinKey.
	 */
	private String pinKeyData;
	/**
	 * Batch number from the sign-in response; compared with the one read from the device to decide
	 * whether the trace number restarts.
	 */
	private String batchNo;

	/**
	 * Starts at 1 and is incremented only by the -3 message; signIn treats a value of 3 as its
	 * last try.
	 */
	private int retryCount = 1; // 签到交易重试次数，重试3次
	/**
	 * Set true by the -1, -2 and -100 failure cases.
	 */
	private boolean failed = false;
	/**
	 * Once false, the handler ignores every message and the device callbacks stop chaining;
	 * showResult, the back key and the back button clear it.
	 */
	private boolean active = true;
	/**
	 * Sent with the parameter request and read by continueInit: "1" goes straight to reading the
	 * batch number, anything else loads the master key first.
	 */
	private String updateType = "1"; // 1-参数初始化 0-参数更新

	public InitializationLandi()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Drops late messages from worker threads once a result is on screen or the user
				// has left.
				if (!active)
					return;
				switch(msg.what)
				{
				// Parameter request succeeded; continueInit picks the next step from updateType.
				case 1:
					// 参数更新成功
					AppContext.setParamsUpdated(InitializationLandi.this, true);
					continueInit();
					break;
				// Every parameter request failure and a failed master key load arrive here with
				// the text to show.
				case -1:
					// 参数更新失败
					String updateMsg = (String)msg.obj;
					failed = true;
					showResult(false, getString(R.string.params_update_failed, updateMsg));
					AppContext.setParamsUpdated(InitializationLandi.this, false);
					AppContext.setInitialized(InitializationLandi.this, false);
					active = false;
					// Stores an M35 over Bluetooth profile before closeBluetooth runs.
					AppContext.saveDeviceProfile(true, new DeviceProfile(DeviceModel.M35, ConnectionType.BLUETOOTH), InitializationLandi.this);
					closeBluetooth();
					showResult(false, getString(R.string.params_update_failed, updateMsg));
					break;
				case 208:
					// 读取批次号
					statusLabel.setText("获取终端数据......");
					break;
				case 209:
					// 发送签到报文
					statusLabel.setText("服务器下发数据......");
					break;
				// Sign-in succeeded and both key halves are set; key loading runs off the main
				// thread, and any exception, such as a key shorter than 16 characters in
				// buildRawKey, ends in -100 with E09.
				case 2:
					// 导入MAC密钥
					new Thread()
					{
						public void run()
						{
							try
							{
								importMacKey();
							} catch (Exception e)
							{
								MessageSender.send(handler, 
										-100, 
										getString(R.string.error_call_dev,":E09"));
							}
						}
					}.start();
					break;	
				case 202:
					// 正在传输数据
					statusLabel.setText("正在传输数据......");
					break;
				case 201:
					statusLabel.setText("请求服务器 ......");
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
				// Worked count: retryCount goes from 1 to 2 and then 3 with a retry each time, and
				// the third -3 lifts it to 4, which gives up with reason R1, so at most two
				// retries start here.
				case -3:
					// 签到交易重试
					retryCount++;
					if (retryCount > 3)
					{
						// Removes any further queued retry requests before posting the final
						// failure.
						handler.removeMessages(-3);
						Message sendMsg = new Message();
						sendMsg.what = -2;
						sendMsg.obj = "R1";
						handler.sendMessage(sendMsg);
					} else {
						retryUpdateParams();
					}
					break;
					
				// Sign-in failures; unlike -1, this leaves the params-updated flag and the device
				// profile untouched.
				case -2:
					// 签到失败
					String updateMsgA = (String)msg.obj;
					failed = true;
					showResult(false, getString(R.string.init_sign_in_failed, updateMsgA));
					AppContext.setInitialized(InitializationLandi.this, false);
					active = false;
					showResult(false, getString(R.string.init_sign_in_failed, updateMsgA));
					break;
				// Final success, posted by saveTraceNo after the trace number is written.
				case 100:
					// 初始化完成
					showResult(true, getString(R.string.init_success));
					AppContext.firstRunFlag = true;
					AppContext.setInitialized(InitializationLandi.this, true);
					AppContext.saveDeviceModel(InitializationLandi.this, DeviceModel.M35);
					active = false;
					showResult(true, getString(R.string.init_success));
					break;
					
				// Device call failures and exceptions caught in the step threads.
				case -100:
					// 初始化失败
					String errMsg = (String)msg.obj;
					failed = true;
					AppContext.setInitialized(InitializationLandi.this, false);
					active = false;
					showResult(false, getString(R.string.init_failed, errMsg));
					break;
				}
			}
		};

	}
	
	/**
	 * 关闭蓝牙
	 */
	private void closeBluetooth()
	{
		// Makes the landiApi call on its own thread; the callback only logs.
		new Thread()
		{
			public void run()
			{
				AppContext.landiApi.a(new com.landicorp.b.a.e.u()
				{
					
					@Override
					public void a()
					{
						AppLog.b("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}

	/**
	 * 参数初始化页面，显示初始化结果
	 * 
	 * @param isSuccess
	 *            true -- 成功，false -- 失败
	 * @param resultMsg
	 *            结果描述文本
	 */
	private void showResult(boolean isSuccess, String resultMsg)
	{
		// Clearing active here means any message still queued from a worker thread is ignored once
		// the result layout is shown.
		active = false;
		// The result layout replaces the views, so the status label and back button are looked up
		// again; this back button only finishes, since active is already false.
		setContentView(R.layout.initialization_result_layout);
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		// Device type "0" swaps the title image to the M18 one; any other value keeps M35.
		if (AppContext.getDeviceType(this).trim().equals("0"))
			((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(resultMsg);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InitializationLandi.this.finish();
			}
		});
	}
	

	/**
	 * Reports 205, then passes 0 and the batch number to landiApi with 6000 as the last argument;
	 * the no-argument callback chains to saveTraceNo with the trace number already set in
	 * AppContext, and the error callback ends in -100 with E13 and the code.
	 */
	private void saveBatchNo(String batchNo)
	{
		MessageSender.send(handler, 205);

		AppContext.landiApi.a(0, batchNo, new com.landicorp.b.a.e.cv()
		{
			
			@Override
			public void a()
			{
				AppLog.b("保存批次号成功");
				saveTraceNo(AppContext.traceNo);
			}
			
			@Override
			public void a(int errorCode, String message)
			{
				AppLog.b("保存批次号失败errCode:"+errorCode+",errDesc:"+message);
								
				MessageSender.send(handler, -100, 
								getString(R.string.error_call_dev,":E13#")
								+errorCode);
			}
		}, 6000);
		
	}
	
	
	
	/**
	 * Same pattern with 1 and the trace number; success here is the last step and posts 100,
	 * failure posts -100 with E14 and the code.
	 */
	private void saveTraceNo(String traceNo)
	{
		MessageSender.send(handler, 206);

		AppContext.landiApi.a(1, traceNo, new com.landicorp.b.a.e.cv()
		{
			
			@Override
			public void a()
			{
				AppLog.b("1保存流水号成功");
				MessageSender.send(handler, 100);
				
			}
			
			@Override
			public void a(int errorCode, String message)
			{
				AppLog.b("12保存流水号失败errCode:"+errorCode+",errDesc:"+message);
				MessageSender.send(handler, -100,getString(R.string.error_call_dev,":E14#")
						+errorCode);
				
			}
		}, 6000);
	}
	
	/**
	 * Inserts sixteen 0 digits after the first 16 hex characters and converts to bytes: a 32-digit
	 * key becomes 48 digits (24 bytes), a 16-digit key becomes 32 digits (16 bytes). The key must
	 * be non-null and at least 16 characters, or substring throws.
	 */
	private byte[] buildRawKey(String key)
	{
		String rawKey = key.substring(0, 16) 
				+ "0000000000000000" 
				+ key.substring(16,key.length());
		return CommonUtils.hexToBytes(rawKey);
	}

	/**
	 * 开始参数初始化
	 */
	private void startInit()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// A logged-in session skips the parameter request and reads the batch number
					// directly; otherwise a full initialization request is made. Any exception
					// ends in -100 with E07.
					if (!AppContext.isLoggedIn())
					{
						updateType = "1";
						requestParamUpdate();
					} else
					{
						readBatchNo();
					}
				} catch (Exception e)
				{
					MessageSender.send(handler, 
							-100, 
							getString(R.string.error_call_dev,":E07"));
				}
			}
		}.start();
	}
	
	/**
	 * 签到交易重试
	 */
	private void retryUpdateParams()
	{
		new Thread()
		{
			public void run()
			{
				// With "0", a successful request makes continueInit load the new master key before
				// signing in again.
				updateType = "0"; // 参数更新
				requestParamUpdate();
			}
		}.start();
	}

	/**
	 * 请求参数更新
	 */
	private void requestParamUpdate()
	{
		// Blocking network call, so it must run off the main thread, as startInit and
		// retryUpdateParams do; every outcome except code "00" posts -1 with the text for the
		// failure screen.
		MessageSender.send(handler, 201);

		try
		{
			// Credentials come from AppContext; onCreate calls resumeLoginKeys before any request
			// is made.
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(AppContext.getSerialNumber(), updateType);

			AppLog.b("debug-2"+request.toString());

			UpdateParamsHandler paramsHandler = new UpdateParamsHandler();
			ResponseUpdateParamBean response = paramsHandler.send(request);

			String code = response.responseCode;
			// Only "00" stores the master key and the terminal and shop codes; codes 01 to 05 map
			// to fixed messages, and any other code is shown after the prefix 01?.
			if ("00".equals(code))
			{
				masterKey = response.masterKeyValue;
				
				AppContext.saveTerminalCode(InitializationLandi.this, response.terminalCode);
				AppContext.saveShopCode(InitializationLandi.this, response.shopCode);

				MessageSender.send(handler, 1);
			} else if ("01".equals(code))
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.login_overdue));
			} else if ("02".equals(code))
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.error_request,getString(R.string.error_phone_mac)));
			} else if ("03".equals(code))
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(code))
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(code))
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.params_update_failed_03));
			} else
			{
				MessageSender.send(
						handler,
						-1,
						"01?" + code);
			}

		} catch (SocketCoreException sce)
		{
			AppLog.a("Initialization-1", sce);
			MessageSender
					.send(handler,
							-1,
							getString(R.string.network_not_connected));
		} catch (ItemIndexException iie)
		{
			AppLog.a("Initialization-2", iie);
			// Index 1 is reported as the phone MAC error, any other index as the 8583 MAC error.
			if (1 == iie.index)
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.error_phone_mac));
			} else
			{
				MessageSender.send(handler, 
						-1,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e)
		{
			AppLog.a("Initialization-3", e);
			MessageSender.send(handler, 
					-1,
					":E071");
		}
	}

	/**
	 * 参数更新完成后继续初始化
	 */
	private void continueInit()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// The retry path loads the master key first, and that step's success callback
					// then reads the batch number. Exceptions end in -100 with E08.
					if ("1".equals(updateType))
					{
						readBatchNo();
					} else
					{
						downloadMasterKey();
					}
				} catch (Exception e)
				{
					MessageSender.send(handler, 
							-100, 
							getString(R.string.error_call_dev,":E08"));
				}
			}
		}.start();
	}

	/**
	 * 导入MAC密钥
	 */
	protected void importMacKey()
	{
		MessageSender.send(handler, 202);

		// Reports 202, then loads the widened MAC key; success continues to importPinKey only
		// while active, and any error posts -3, which restarts from the parameter request.
		byte[] rawKeyData = buildRawKey(macKeyData);

		AppContext.landiApi.a(Byte.valueOf((byte) 0), rawKeyData,
				new com.landicorp.b.a.e.bm()
				{
					@Override
					public void a()
					{
						AppLog.b("导入mac密钥成功");
						if (active)
							importPinKey();
					}

					@Override
					public void a(int errorCode, String message)
					{
						AppLog.b("导入mac密钥失败:" + errorCode + "," + message);
						MessageSender.send(handler,
								-3);
					}
				});
	}

	/**
	 * 导入PIN密钥
	 */
	protected void importPinKey()
	{
		MessageSender.send(handler, 204);
		// Three listed error codes post -3 for a retry; any other code fails the sign-in through
		// -2 with E11 and the code.
		byte[] rawKeyData = buildRawKey(pinKeyData);

		AppContext.landiApi.a(Byte.valueOf((byte) 0), rawKeyData,
				new com.landicorp.b.a.e.bo()
				{
					@Override
					public void a()
					{
						AppLog.b("导入Pin密钥成功");
						if (active)
							syncBatchAndTrace();
					}

					@Override
					public void a(int errorCode, String message)
					{
						AppLog.b("导入Pin密钥失败:" + errorCode + "," + message);
						if (51717 == errorCode || 51714 == errorCode
								|| 36357 == errorCode)
							MessageSender
									.send(handler,
											-3);
						else
							MessageSender
									.send(
											handler,
											-2,
											getString(R.string.error_call_dev,":E11#")
											+errorCode);						
					}
				});
	}
	
	 /*
	  * 签到时同步批次号和流水号
	  * */
	 public void syncBatchAndTrace()
	 {
		 // AppContext.batchNo was read from the device in readBatchNo, and batchNo came from the
		 // sign-in. A new batch restarts the trace at 000001 and writes both values; the same
		 // batch only advances the trace, for example "000041" parses to 41, and 42 is formatted
		 // and written.
		 if (!AppContext.batchNo.equals(batchNo))
		 {
			 // 批次号变了
			 AppContext.traceNo = "000001";
			 AppContext.batchNo = batchNo;
			
			 // 保存批次号
			 saveBatchNo(batchNo);
		 } else
		 {
			 AppContext.traceNo = CommonUtils.formatTraceNo(Integer
											.parseInt(AppContext.traceNo)
											  + 1);
			
			 // 保存流水号
			 saveTraceNo(AppContext.traceNo);
		 }	
	 }
	

	/**
	 * 下载主密钥
	 */
	public void downloadMasterKey()
	{
		
		MessageSender.send(handler, 207);
		
		// Uses the master key from the last parameter response; success reads the batch number
		// while active, and failure takes the -1 path with E15 and the code.
		byte[] rawKeyData = buildRawKey(masterKey);

		AppContext.landiApi.a(Byte.valueOf((byte) 0), rawKeyData,
					new com.landicorp.b.a.e.bn()
					{

					@Override
					public void a()
					{
						if (active)
							readBatchNo();
					}

					@Override
					public void a(int errorCode, String message)
					{
						AppLog.b("下载主密钥失败:" + errorCode + "," + message);
						MessageSender.send(handler, 
								-1, 
								getString(R.string.error_call_dev,":E15#")
								+ errorCode);
					}
				});

	}

	/**
	 * 读取批次号和流水号
	 */
	private void readBatchNo()
	{
		MessageSender.send(handler, 208);
		
		// The String callback receives the stored batch and trace numbers as one string; 0 and
		// 6000 are passed as given.
		AppContext.landiApi.a(0, new com.landicorp.b.a.e.bh()
		{
			// 读取批次号失败
			@Override
			public void a(int errorCode, String message)
			{
				AppLog.b("读取批次号失败errCode:"+errorCode+",errDesc:"+message);
						
				MessageSender.send(handler, -100,
						getString(R.string.error_call_dev,":E16#")
						+errorCode);
			}
			
			//读取批次号流水号成功
			@Override
			public void a(String data)
			{
				AppLog.b("读取批次号流水号成功" + data);
				
				// An empty reply falls back to batch 000001 and trace 000001.
				if(TextUtils.isEmpty(data))
					data = "000001000001";
				
				// Splits the string in half: 12 characters give 6 and 6; for an odd length the
				// trace number takes the extra character.
				int len = data.length() / 2;

				AppContext.batchNo = data.substring(0, len);
				AppContext.traceNo = data.substring(len,data.length());
				
				// signIn blocks on the network, so it gets a fresh thread instead of running
				// inside the device callback.
				new Thread()
				{
					public void run()
					{
						AppLog.b("debug-6");
						if (active)
							signIn();
					}
				}.start();
				
				
			}
		}, 6000);
	}

	/**
	 * 发送8583签到交易报文
	 */
	public void signIn()
	{
		MessageSender.send(handler, 209);

		try
		{
			// Builds a sign-in message carrying the current trace and batch numbers, wraps the
			// packed bytes in a transport request with the same credentials as the parameter
			// request, and sends it synchronously.
			Iso8583Message iso8583SignIn = new Iso8583Message();
			UnionPayBean signInXmlMsg = new UnionPayBean();
			iso8583SignIn.setIsoData(TransType.SIGN_IN);

			signInXmlMsg.setSystemsTraceAuditNumber(AppContext.traceNo);
			signInXmlMsg.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			signInXmlMsg.setCardAcceptorId(AppContext.getSecurityCode());
			signInXmlMsg.setMsgTypeCode("00");

			signInXmlMsg.setBatchNo(AppContext.batchNo);
			signInXmlMsg.setNetMngInfoCode("001");
			signInXmlMsg.setOperator("01 ");

			iso8583SignIn.setUnionPay(signInXmlMsg);
			byte[] signInData = MessageBuilder.buildMessage(iso8583SignIn, null);

			TransHandler transHandler = new TransHandler();

			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(signInData);

			ResponseTransBean response = transHandler.send(request);

			String code = response.responseCode;
			// Two levels of codes are checked: the transport code, then the ISO 8583 response code
			// parsed from msg8583.
			if ("00".equals(code))
			{
				byte[] resData = response.msg8583;

				String resData8583 = IsoUtils.bytesToHex(resData);
				AppLog.b("resData:" + resData8583);

				UnionPayBean resBean = Iso8583Parser.parse(resData, null);
				String resCode = resBean.getResponseCode();
				if ("00".equals(resCode))
				{
					batchNo = resBean.getBatchNo();
					String switchData = resBean.getSwitchingData();
					// The switching data holds the PIN key in its first half and the MAC key in
					// its second; a 64-character value gives two 32-character keys.
					int stopPos = switchData.length() / 2;
					pinKeyData = switchData.substring(0, stopPos).toString();
					macKeyData = switchData.substring(stopPos, switchData.length());

					MessageSender.send(handler, 2);
				} else if ("97".equals(resCode) || "96".equals(resCode))
				{
					if (retryCount == 3)
						MessageSender.send(handler, 
								-2, 
								getString(R.string.bind_dev_delay10));
					else
						MessageSender.send(
								handler,
								-3);
				} else if ("03".equals(resCode))
				{
					// Code 03 also clears the params-updated flag before failing.
					AppContext.setParamsUpdated(this, false);
					MessageSender.send(handler, 
							-2, 
							getString(R.string.init_sign_in_err_03));
				} else
				{
					MessageSender.send(
							handler,
							-2,
							"033?" + resCode);
				}
			} else if ("01".equals(code))
			{
				MessageSender.send(handler,
						-2, 
						getString(R.string.login_overdue));
			} else
			{
				MessageSender.send(handler,
						-2, 
						"04f?"+code);
			}
		} catch (SocketCoreException sce)
		{
			MessageSender.send(handler, 
					-2,
					getString(R.string.network_not_connected));
		} catch (ItemIndexException iie)
		{
			AppLog.a("Initialization failed-2", iie);
			if (1 == iie.index)
			{
				MessageSender.send(handler, 
						-2,
						getString(R.string.error_phone_mac));
			} else
			{
				MessageSender.send(handler, 
						-2,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e)
		{
			AppLog.a("Initialization failed-2", e);
			// Every exception fails the sign-in with -2; other exceptions show 055? followed by
			// the exception message.
			MessageSender.send(
					handler,
					-2, 
					"055?"+e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request and result code pair is handled; a null intent or a device that is
		// still not connected shows the connect tip and finishes after one second, otherwise
		// initialization starts.
		if (requestCode == 904830 && 
				resultCode == 904831) 
		{
			AppLog.b("data:" + data);
			if (null == data) 
			{
				active = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else
			{
				if(!CommonUtils.isDeviceConnected(DeviceModel.M35))
				{
					showResult(false, getString(R.string.conn_bt_divice_tips));
					finishDelayed();
				}
				else
				{
					AppLog.b("onActivityResult...from BtSearch, sn:" + data.getStringExtra("sn"));
					startInit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();
		// The Bluetooth search screen opens when the device is not connected or no serial number
		// is known; onActivityResult resumes from there.
		if (!CommonUtils.isDeviceConnected(DeviceModel.M35) || 
				"".equals(AppContext.getSerialNumber())) 
		{
			// 进入蓝牙搜索设备界面
			Intent intent = new Intent(this, BtSearchLandi.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		} else 
		{
			startInit();
		}
	}
		
	@Override
	protected void onDestroy()
	{
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys are consumed with no action; back clears active first, so results from steps
		// still running are ignored.
		boolean ret = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			this.active = false;
			finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onPause()
	{
		try
		{
			// sleep is static, so this pauses the calling thread for one second before the normal
			// pause handling.
			new Thread().sleep(1000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		super.onPause();
	}

	private void initViews()
	{
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		if (AppContext.getDeviceType(this).trim().equals("0"))
			((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing active before finishing makes the handler ignore step messages that
				// arrive afterwards.
				InitializationLandi.this.active = false;
				InitializationLandi.this.finish();
			}
		});
	}
	
	/**
	 * 返回之前的页面
	 */
	private void finishDelayed()
	{
		// Finishes through the handler after 1000 ms, leaving the failure message visible for a
		// second.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				InitializationLandi.this.finish();
			}
		}, 1000);
	}	

}
