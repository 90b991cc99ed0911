/*
 * Finds a Bluetooth card reader, connects to it, then reads its serial number to decide where to
 * go next. If a device was saved earlier, onCreate connects to it at once. Otherwise the user
 * starts a scan, and a tapped row goes to openDevice. Scanning, connecting, reading device info
 * and disconnecting each run on a new thread. Those threads reach the views only by posting codes
 * to the handler: 100 adds a row, 300 leads to completeConnection, 400 reports success, and
 * negative codes show an error text. The searching and opening flags are read and written from
 * both the worker threads and the main thread.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;

import java.util.Hashtable;
import java.util.List;

public class BtSearchBTbbpos extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView waitingImage;
	private Button searchButton;
	private TextView statusText;
	private ListView deviceList;
	/**
	 * Reused by the scan callback for each device it turns into a profile; a new object is
	 * assigned per device, so each posted message carries its own profile.
	 */
	private DeviceProfile foundDevice;

	private ProgressBar progressBar;
	private QposSearchAdapter adapter;
	/**
	 * Device being connected: the saved profile loaded in onCreate or the tapped row;
	 * completeConnection and readDeviceInfo save it once connected.
	 */
	private DeviceProfile chosenDevice;
	/**
	 * Value of the REQUEST_CODE extra, 0 when absent. 200 to 205 means reconnect only; 83474 and
	 * 90483 mean return the serial to the caller; other values may lead to initialization.
	 */
	private int requestCode;

	private double timeoutSeconds = 10;
	/**
	 * True from startSearch until stopSearch or a 200 or -100 message; it decides whether the
	 * button starts or stops a scan and whether stopSearch calls stopScan.
	 */
	private boolean searching = false;
	/**
	 * Set on the connect thread when an attempt begins; while true, list taps are ignored and Back
	 * also disconnects.
	 */
	private boolean opening = false;

	/**
	 * Built during construction on the main thread, so handleMessage runs there even though worker
	 * threads post through MessageSender.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message;
			switch (msg.what) {
			case 100:// 搜索到新设备
				// Adds the device carried by this message; the search callback posts one
				// message per device.
				adapter.addItem((DeviceProfile) msg.obj);
				break;
			// Scan finished: the button text changes so the next tap starts a new scan.
			case 200:
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(ProgressBar.GONE);
				break;
			// Scan or connect error: a null text becomes empty, and showStatus replaces the list
			// and button with the message.
			case -100: {
				CommonUtils.dismissProgressDialog();
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(ProgressBar.GONE);
				message = msg.obj==null? "" : (String)msg.obj;
				showStatus(message);
				break;
			}
			case 300:// 蓝牙连接成功
				completeConnection();
				break;
			// Unlike -100, this leaves the searching flag and button text as they are.
			case -300: {
				CommonUtils.dismissProgressDialog();
				message = msg.obj==null? "" : (String)msg.obj;
				showStatus(message);
				break;
			}
			// Device connected and already initialized: it is marked connected and the screen
			// closes without setting a result.
			case 400:
				CommonUtils.dismissProgressDialog();
				CommonUtils.showToast(BtSearchBTbbpos.this,
						getString(R.string.search_conn_succ));

				AppContext.markDeviceConnected(BtSearchBTbbpos.this, DeviceModel.M188);
				finish();
				break;
			case -400: {
				CommonUtils.dismissProgressDialog();
				message = msg.obj==null? "" : (String)msg.obj;
				showStatus(message);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_blue_start:
			if (searching) {
				stopSearch();
			} else {
				startSearch();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		TextView title_serach_bt = (TextView) findViewById(R.id.title_serach_bt);

		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		searchButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

		Intent intent = this.getIntent();
		requestCode = intent.getIntExtra("REQUEST_CODE", 0);

		// With a saved profile the list is hidden and the connection starts at once; adapter stays
		// null on this path, which the scan callback checks before adding rows.
		chosenDevice = AppContext.getSavedDevice(this, DeviceModel.M188, ConnectionType.BLUETOOTH);
		if (chosenDevice != null) {
			title_serach_bt.setText(R.string.search_conn_ing);
			statusText.setVisibility(TextView.VISIBLE);
			statusText.setText(chosenDevice.name);
			waitingImage.setVisibility(ImageView.VISIBLE);
			deviceList.setVisibility(ListView.GONE);
			progressBar.setVisibility(View.GONE);
			searchButton.setVisibility(Button.GONE);
			openDevice(chosenDevice);
		} else {
			title_serach_bt.setText(R.string.search_and_conn);
			waitingImage.setVisibility(ImageView.GONE);
			deviceList.setVisibility(ListView.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(Button.VISIBLE);

			adapter = new QposSearchAdapter(this);
			deviceList.setAdapter(adapter);
			deviceList.setOnItemClickListener(this);

			searchButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored once a connection attempt has set opening, so a second tap does not
		// start another connect thread.
		if (!opening) {
			chosenDevice = adapter.getItemAt(position);
			CommonUtils.showProgressDialog(BtSearchBTbbpos.this);
			// Ends any running scan before connecting; stopSearch does nothing when no scan is
			// running.
			stopSearch();
			openDevice(chosenDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			if (opening) {
				// Back during a connection also asks the device to disconnect, on its own thread.
				disconnectDevice();
			}
			// A caller that used 83474 gets result 904352 with no intent here, while a successful
			// read returns the same code with an sn extra.
			if (this.requestCode == 83474) {
				AppLog.debug("Initializationbbpos-bt---->BtSearch,BACK");
				setResult(904352, null);
			}
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Dismisses any progress dialog so it is not left showing when the activity leaves the
		// foreground.
		CommonUtils.dismissProgressDialog();
		super.onPause();
	}

	/** 根据窗口焦点启动或停止等待动画 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The cast needs waitingImage's background to be an AnimationDrawable; this runs even when
		// the image is hidden.
		AnimationDrawable animationDrawable = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// DEFINITION. PRIVATE METHODS -->

	private void startSearch() {
		searchButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		searching = true;
		// The scan call runs on a new thread; its callbacks post to the handler instead of
		// touching views.
		Thread t = new Thread() {
			public void run() {
				try {
					AppContext.bbposBtApi.searchDevice(new DeviceListCallback() {
						@Override
						public void onDeviceListResult(int resultCode,
								List<BluetoothDevice> devices) {
							AppLog.debug("searchDevice -- SUCC"+ devices.toString());
							// A nonzero resultCode adds nothing; on success each device becomes an
							// M188 Bluetooth profile posted as its own 100 message, with no
							// filtering of repeats here.
							if (resultCode == 0) {
								if (adapter != null) {
									for (int i = 0; i < devices.size(); i++) {
										foundDevice = new DeviceProfile(
												DeviceModel.M188,
												ConnectionType.BLUETOOTH);
										foundDevice.name = devices.get(i)
												.getName();
										foundDevice.address = devices.get(i)
												.getAddress();
										MessageSender.send(handler,100,foundDevice);
									}
								}
							}
						}

					}, new ErrorCallback() {
						@Override
						public void onError(int resultCode,
								WisePadController.Error errorState, String errorMessage) {
							// Each listed library error posts its own fixed text as -100; an error
							// not in this list posts nothing, so the screen stays in its searching
							// state.
							if (errorState == errorState.TIMEOUT) {
								MessageSender.send(handler,-100,"V10设备没有回复");
							} else if (errorState == errorState.UNKNOWN) {
								MessageSender.send(handler,-100,"V10未知错误");
							} else if (errorState == errorState.DEVICE_BUSY) {
								MessageSender.send(handler,-100,"V10装置忙碌");
							} else if (errorState == errorState.COMM_ERROR) {
								MessageSender.send(handler,-100,"V10通讯错误");
							} else if (errorState == errorState.FAIL_TO_START_BTV4) {
								MessageSender.send(handler,-100,"V10开启蓝牙失败");
							} else if (errorState == errorState.COMM_LINK_UNINITIALIZED) {
								MessageSender.send(handler,-100,"V10蓝牙未连接");
							} else if (errorState == errorState.BTV4_ALREADY_STARTED) {
								MessageSender.send(handler,-100,"V10蓝牙已经开启");
							} else if (errorState == errorState.BTV4_NOT_SUPPORTED) {
								MessageSender.send(handler,-100,"V10设备不支持");
							}
						}
					}, new ScanTimeoutCallback() {

						@Override
						public void onScanTimeout(int resultCode) {
							// A scan timeout posts -100, so searching resets and the message is
							// shown.
							MessageSender.send(handler,-100,"搜索设备超时");
						}
					});
				} catch (Exception e) {
					AppLog.error("searchDevice,error:", e);
					// An exception while starting the scan shows a generic error with the F00
					// suffix.
					MessageSender.send(handler,-100,getString(R.string.error_call_dev,":F00"));
				}
			}
		};
		t.start();
	}

	private void openDevice(DeviceProfile deviceProfile) {
		AppLog.debug("start open device..." + deviceProfile.name + ",address:" + deviceProfile.address);
		// Only the address is kept; connectDevice turns it into a BluetoothDevice on the worker
		// thread.
		final String address = deviceProfile.address;
		final Thread tr = new Thread() {
			@Override
			public void run() {
				try {
					opening = true;
					connectDevice(address);
				} catch (Exception e) {
					// connectDevice catches errors from the library call itself, so this catch
					// sees what escapes before it, such as getRemoteDevice rejecting a malformed
					// address; it reports F02.
					opening = false;
					AppLog.error("openDev ,err:" ,e);
					MessageSender.send(handler,-300,getString(R.string.bt_conn_fail)+":F02");
				}
			}
		};
		tr.start();
	}

	/**
	 * Puts the screen into a message-only state: orange text with the list, progress bar, button
	 * and waiting image hidden; no method in this class shows the list or button again.
	 */
	private void showStatus(String errorMsg) {
		statusText.setVisibility(TextView.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(errorMsg);
		deviceList.setVisibility(ListView.GONE);
		progressBar.setVisibility(ProgressBar.GONE);
		searchButton.setVisibility(Button.GONE);
		waitingImage.setVisibility(ImageView.GONE);
	}

	private void stopSearch() {
		// Acts only while a scan runs; a stopScan exception posts -300, which shows the error
		// screen.
		if (searching) {
			AppLog.debug("停止搜索..");
			searchButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(ProgressBar.GONE);
			try {
				AppContext.bbposBtApi.stopScan();	
			} catch (Exception e) {
				AppLog.error("stopDev ,err:" ,e);
				MessageSender.send(handler,-300,getString(R.string.error_call_dev,":F01"));
			}
			// Cleared even if stopScan threw, so a later tap starts a fresh scan.
			searching = false;
			AppLog.debug("停止搜索888");
		}
	}

	/**
	 * 连接蓝牙装置，连接时指定一个蓝牙装置address
	 * 
	 * @param address
	 */
	private void connectDevice(final String address) {
		// getRemoteDevice throws for a malformed address; this call sits outside the try below, so
		// such an error reaches openDevice's catch.
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		try {
			AppLog.debug("kai shi  da kai ");
			AppContext.bbposBtApi.connectBtV2(new ConnectCallback(){
				@Override
				public void onConnectResult(int resultCode) {
					// resultCode 0 means connected and leads to completeConnection through 300;
					// any other value shows an error.
					if (resultCode==0){
						AppLog.debug("connectBTv2---succ");
						MessageSender.send(handler,300);
					}else{
						MessageSender.send(handler,-300,"V01设备异常");
					}
				}
			}, device, new ErrorCallback() {
				@Override
				public void onError(int resultCode, WisePadController.Error errorState,
						String errorMessage) {
					AppLog.debug("connectBTv4----"+errorMessage);
					// Connect errors are posted as -100, like scan errors, so they also reset the
					// searching flag and button text.
					if (errorState == errorState.TIMEOUT) {
						MessageSender.send(handler,-100,"V11设备没有回复");
					} else if (errorState == errorState.UNKNOWN) {
						MessageSender.send(handler,-100,"V11未知错误");
					} else if (errorState == errorState.DEVICE_BUSY) {
						MessageSender.send(handler,-100,"V11装置忙碌");
					} else if (errorState == errorState.COMM_ERROR) {
						MessageSender.send(handler,-100,"V11通讯错误");
					} else if (errorState == errorState.FAIL_TO_START_BTV4) {
						MessageSender.send(handler,-100,"V11开启蓝牙失败");
					} else if (errorState == errorState.COMM_LINK_UNINITIALIZED) {
						MessageSender.send(handler,-100,"V11蓝牙未连接");
					} else if (errorState == errorState.BTV4_ALREADY_STARTED) {
						MessageSender.send(handler,-100,"V11蓝牙已经开启");
					} else if (errorState == errorState.BTV4_NOT_SUPPORTED) {
						MessageSender.send(handler,-100,"V11设备不支持");
					}
				}
			});
		} catch (Exception e) {
			AppLog.logError("open err");
			MessageSender.send(handler,-300,"V02设备异常");
		}

	}
	
	/**
	 * This method is called when m188 device opens successfully.
	 */
	private void completeConnection() {
		// 用于重连判断
		int r = requestCode - 200;
		// r from 0 to 5 means requestCode 200 to 205, a reconnect that saves the device and
		// returns RESULT_OK without reading the serial. For example, 203 gives r = 3 and finishes
		// here, while 83474 gives r = 83274 and goes on to read device info.
		if(r == 0 
				|| r == 1 
				|| r == 2 
				|| r == 3
				|| r == 4
				|| r == 5){
			AppContext.saveDevice(false,chosenDevice,this);
			setResult(RESULT_OK);
			AppLog.debug("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			opening = false;
			AppContext.markDeviceConnected(BtSearchBTbbpos.this, DeviceModel.M188);
			finish();
		}else{
			// Reading the serial runs on a new thread; an exception while starting that request
			// posts -400 with E04.
			Thread t = new Thread() {
				public void run() {
					try {
						readDeviceInfo();
					} catch (Exception e) {
						opening = false;
						MessageSender.send(handler,-400,getString(R.string.error_call_dev,":E04"));
					}
				};
			};
			t.start();
		}
	}

	/**
	 * 查询装置信息(SN号)
	 */
	private void readDeviceInfo(){
		AppContext.bbposBtApi.getDeviceInfo(new DeviceInfoCallback() {
			
			@Override
			public void onDeviceInfo(int resultCode, Hashtable<String, String> deviceInfo) {
				if (resultCode == 0) {
					// The serial is the emvKsn entry, cut to its first 14 characters when it has
					// at least 14, otherwise to its first 12; a 20-character value keeps 14.
					String sn = deviceInfo.get("emvKsn");
					AppLog.debug("getDeviceInfo--SUCEE--SN:" + sn);
					if (!TextUtils.isEmpty(sn)) {
						String snStr = "";
						if (sn.length() >= 14) {
							snStr = sn.substring(0, 14);
						} else {
							snStr = sn.substring(0, 12);
						}
						// The M188 is connected and its ID read: what the home page and binding check (ChoseDevice clears it).
						AppContext.flagZ2 = true;
						// 83474 and 90483 callers get the serial back: it is saved with the device
						// and returned as the sn extra under result code 904352.
						if (requestCode == 83474 || requestCode == 90483) {
							AppContext.saveDeviceSn(BtSearchBTbbpos.this, snStr);
							AppContext.saveDevice(false, chosenDevice, BtSearchBTbbpos.this);
							Intent intent = getIntent();
							intent.putExtra("sn", snStr);
							BtSearchBTbbpos.this.setResult(904352, intent);
							AppLog.debug("InitializationDralero---->BtSearch..");
							opening = false;
							finish();
						}else{
							// Initialization is skipped only when the stored serial is non-empty,
							// equals the new one, and AppContext reports the device initialized; a
							// different or empty stored serial leads to InitializationBBPOS_BT.
							boolean isInit = true;
							if(!"".equals(AppContext.getDeviceSn())){
								if (AppContext.getDeviceSn().equals(snStr)) {
									isInit = AppContext.isDeviceInitialized() ? false : true;
								}
							}else{
								isInit = true;
							}
							// The serial is saved only after the comparison, since saving it first
							// would make every device match the stored one.
							AppContext.saveDeviceSn(BtSearchBTbbpos.this, snStr);
							AppContext.saveDevice(false,chosenDevice,BtSearchBTbbpos.this);
							if(isInit){
								opening = false;
								  CommonUtils.dismissProgressDialog();
								  startActivity(new Intent(BtSearchBTbbpos.this,InitializationBBPOS_BT.class));
								  finish();
							}else{
								// Already initialized: 400 shows a success toast and closes the
								// screen on the main thread.
								MessageSender.send(handler,400);
								opening = false;
							}
						}
					} else {
						// An empty emvKsn is reported as V05.
						MessageSender.send(handler,-400,getString(R.string.error_call_dev,":V05设备异常"));
						opening = false;
					}
				} else {
					// A nonzero resultCode from the info request is reported as V03.
					MessageSender.send(handler,-400,getString(R.string.error_call_dev,":V03设备异常"));
					opening = false;
				}
			}
		} ,new ErrorCallback() {
			
			@Override
			public void onError(int resultCode, WisePadController.Error errorState, String errorMessage) {
				// Library errors while reading info put the library's own message after V04.
				MessageSender.send(handler,-400,getString(R.string.error_call_dev,":V04:"+errorMessage));
				opening = false;
			}
		});
	}

	/**
	 * 在后台线程中断开蓝牙装置
	 */
	private void disconnectDevice() {
		// Runs on its own thread so Back can finish the activity without waiting for the link to
		// close.
		Thread t = new Thread() {
			@Override
			public void run() {
				AppLog.debug("bTbbposCaller.stop()..");
				AppContext.bbposBtApi.disconnect();
			}
		};

		t.start();
	}


}
