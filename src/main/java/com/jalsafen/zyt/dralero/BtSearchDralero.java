/*
 * Activity that finds a Bluetooth card reader, connects to it, and then either returns a result or
 * opens the initialization screen. If a device of this model was saved earlier, onCreate connects
 * to it at once; otherwise the user starts a search and taps a listed device. Searching,
 * connecting and reading the serial number each run on a new thread. Their callbacks post numbered
 * messages to the handler, which is the only place the views change. The shared flags searching
 * and connecting gate repeated taps, and requestCode decides what happens once the reader reports
 * it is connected.
 */
package com.jalsafen.zyt.dralero;

import android.app.Activity;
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

import com.dralero.command.a_2;
import com.dralero.callback.b;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ErrorCategory;

public class BtSearchDralero extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * True from startSearch until message 200 or -100 arrives or stopSearch runs; the start button
	 * toggles on this flag.
	 */
	private boolean searching = false;
	/**
	 * True while a connection attempt or serial read is in progress. Item taps are ignored while
	 * it is set, and the back key stops the controller.
	 */
	private boolean connecting = false;
	private TextView statusText;
	private DeviceProfile selectedDevice;
	/**
	 * Overwritten by each matching device, so message 200 uses it only to tell whether anything
	 * was found.
	 */
	private DeviceProfile foundDevice;
	private QposSearchAdapter deviceAdapter;
	/**
	 * From the REQUEST_CODE extra, 0 when absent. onDeviceReady and fetchSerialNumber use it to
	 * choose between saving and returning, or reading the serial number.
	 */
	private int requestCode;
	private ListView deviceList;
	private ProgressBar progressBar;
	private Button startButton;
	private ImageView waitingImage;
	/**
	 * Created on the main thread, so every view change from worker threads passes through here;
	 * msg.what selects the step and msg.obj carries the device or the error text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String content;
			switch (msg.what) {
			case 100:
				// 搜索到一台设备
				deviceAdapter.addItem((DeviceProfile) msg.obj);
				break;
			case 200:
				// 搜索结束
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				if (foundDevice == null) {
					showStatus("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			case 300:
				// 设备已连接
				onDeviceReady();
				break;
			case -100:
				// 搜索出错
				content = msg.obj == null ? "" : (String) msg.obj;
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showStatus(content);
				break;
			case -300:
				// 连接失败
				CommonUtils.hideLoading();
				content = msg.obj == null ? "" : (String) msg.obj;
				showStatus(content);
				break;
			case -400:
				// 读取设备信息失败
				CommonUtils.hideLoading();
				content = msg.obj == null ? "" : (String) msg.obj;
				showStatus(content);
				break;
			case 400:
				// 设备连接成功，无需重新初始化
				CommonUtils.hideLoading();
				CommonUtils.showMessage(BtSearchDralero.this, getString(R.string.search_conn_succ));
				AppContext.saveDeviceModel(BtSearchDralero.this, DeviceModel.C821);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the start button has this listener, and that one button both starts and stops the
		// search.
		if (v.getId() == R.id.choose_blue_start) {
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
		}
	}

	/**
	 * 开始搜索
	 */
	private void startSearch() {
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;
		// The search call runs off the main thread, and the listener posts each result to the
		// handler.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.draleroApi.searchDevice(6,
							new BluetoothController.BluetoothSearchListener() {

								@Override
								public void onSearchDevice(MposDevice mDevice) {
									if (mDevice != null) {
										// Devices without an address or a name are skipped, and
										// only names with the model prefix become list entries.
										if (!TextUtils.isEmpty(mDevice
												.getAddress())
												&& !TextUtils.isEmpty(mDevice
														.getName())) {
											AppLog.debug("dralero search bt:"
													+ mDevice.getName()
													+ "address:"
													+ mDevice.getAddress());

											if (mDevice.getName().startsWith(
													"C821")) {
												foundDevice = new DeviceProfile(
														DeviceModel.C821,
														ConnectionType.BLUETOOTH);
												foundDevice.address = mDevice
														.getAddress();
												foundDevice.name = mDevice
														.getName();
												MessageSender
														.sendMessage(handler,
																100, foundDevice);
											}
										}
									}
								}

								@Override
								public void onStopSearch() {
									// 停止搜索蓝牙设备，已经搜索到所有设备了
									MessageSender
											.sendMessage(handler,
													200);
								}
							});
				} catch (Exception e) {
					// An exception ends the search state through message -100, with F00 appended
					// to the error text.
					AppLog.error("searchDevice,error:", e);
					MessageSender
							.sendMessageWithText(handler, -100,
									getString(R.string.error_call_dev,
											":F00"));
				}
			}
		}.start();
	}

	/**
	 * 连接设备
	 */
	private void openDevice(DeviceProfile device) {
		AppLog.debug("start open device..." + device.name + ",address:"
				+ device.address);
		// Only the address is copied into the final local that the thread reads.
		final String address = device.address;
		new Thread() {
			@Override
			public void run() {
				try {
					// Stays true until the state listener, the serial read or an exception clears
					// it.
					connecting = true;
					connectAddress(address);
				} catch (Exception e) {
					connecting = false;
					AppLog.error("openDev ,err:", e);
					MessageSender
							.sendMessageWithText(handler, -300,
									getString(R.string.bt_conn_fail)
											+ ":F02");
				}
			}
		}.start();
	}

	/**
	 * Replaces the list, progress bar, button and waiting image with one orange status line.
	 * Because the start button is hidden, back is the only way out afterwards.
	 */
	private void showStatus(String status) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(status);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	private void stopSearch() {
		// Does nothing unless a search is running, so the back key and item taps can call it at
		// any time.
		if (searching) {
			AppLog.debug("停止搜索..");
			startButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				// A failure here is reported as message -300 with F01, but searching is still
				// cleared below.
				AppContext.draleroApi.stopSearch();
			} catch (Exception e) {
				AppLog.error("stopDev ,err:", e);
				MessageSender.sendMessageWithText(handler, -300,
						getString(R.string.error_call_dev, ":F01"));
			}
			searching = false;
			AppLog.debug("停止搜索888");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		// The reader's SDK instance is made when its model is switched to; the home page opens this
		// screen right after storing the model, before any switch.
		if (AppContext.draleroApi == null) {
			AppContext.switchDevice(this, DeviceModel.C821);
		}
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);
		Intent i = getIntent();
		// A missing extra gives 0, so 0 - 200 = -200 reaches the default branch of onDeviceReady
		// and reads the serial number.
		requestCode = i.getIntExtra("REQUEST_CODE", 0);
		selectedDevice = AppContext.getSavedDevice(this,
				DeviceModel.C821, ConnectionType.BLUETOOTH);
		// With a saved device, searching is skipped: the saved name and waiting animation show and
		// the connection starts at once. The adapter and listeners are not set up on this path.
		if (selectedDevice != null) {
			title.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(selectedDevice.name);
			waitingImage.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);

			openDevice(selectedDevice);
		} else {
			title.setText(R.string.search_and_conn);
			waitingImage.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);

			deviceAdapter = new QposSearchAdapter(this);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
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
		// Taps during a connection attempt are ignored, and any running search is stopped before
		// connecting.
		if (!connecting) {
			selectedDevice = deviceAdapter.getItemAt(position);
			AppLog.debug("index" + position + ",click device:"
					+ selectedDevice.name + ",mac:" + selectedDevice.address);
			CommonUtils.showLoading(this);
			stopSearch();
			openDevice(selectedDevice);
		}
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean IsWellHandled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			// An active connection attempt is cancelled on its own thread.
			if (connecting) {
				stopController();
			}
			// Only this request code gets a result when back is pressed: the same code the
			// serial-number path returns, but with no data.
			if (requestCode == 83474) {
				AppLog.debug("InitializationLandi---->BtSearch,BACK");
				setResult(904352, null);
			}
			finish();
			IsWellHandled = true;
		} else {
			IsWellHandled = super.onKeyDown(keyCode, event);
		}
		return IsWellHandled;
	}

	@Override
	protected void onPause() {
		// Dismisses any loading dialog when the screen pauses.
		CommonUtils.hideLoading();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Expects the waiting image's background to be an AnimationDrawable, and runs it only
		// while the window has focus, even while the image is hidden.
		final AnimationDrawable background = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			background.start();
		} else {
			background.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Runs on openDevice's thread. States 0 and 4 post -300 and clear connecting, state 3 posts
	 * 300, and any other state is only logged.
	 */
	private void connectAddress(String address) {
		AppContext.draleroApi.connectDevice(address,
				new BluetoothController.BluetoothStateListener() {

					@Override
					public void onStateChange(int state) {
						AppLog.debug("conn state:" + state);
						switch (state) {
						case 0:
							MessageSender
									.sendMessageWithText(handler,
											-300,
											getString(R.string.search_bt_none)
													+ ",请检查POS是否打开或电量是否充足");
							connecting = false;

							break;
						case 4:
							MessageSender
									.sendMessageWithText(handler,
											-300,
											getString(R.string.search_bt_none)
													+ ",请检查POS是否打开或电量是否充足");
							connecting = false;
							break;
						case 3:
							MessageSender.sendMessage(handler,
									300);
							break;
						}
					}
				});
	}

	private void onDeviceReady() {
		// 请求码减去 200 后为 0~5 时只需重连设备
		switch (requestCode - 200) {
		// For example, request code 203 gives 3 and takes this save-and-return branch, while 83474
		// or 0 fall to default and read the serial number.
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Saves the selected device and returns RESULT_OK without reading the serial number.
			AppContext.saveDevice(false, selectedDevice, this);
			setResult(RESULT_OK);
			AppLog.debug("InitializationDralero---->JUST_RECONN_DEV..success");
			connecting = false;// 解锁
			AppContext.saveDeviceModel(this, DeviceModel.C821);

			finish();// 关闭界面
			break;
		default:
			// Only an exception thrown by the read call itself is caught here and reported as E04.
			new Thread() {
				public void run() {
					try {
						fetchSerialNumber();
					} catch (Exception e) {
						connecting = false;
						MessageSender.sendMessageWithText(handler,
								-400, getString(
										R.string.error_call_dev,
										":E04"));
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * Reads device info through the SDK. The int-and-string overload posts -400 with F05 and the
	 * app router's message for the code. The other overload takes the serial number from the
	 * returned info and acts on it.
	 */
	private void fetchSerialNumber() {
		AppContext.draleroApi.readDeviceInfo(new b() {
			@Override
			public void a(int errCode, String errDesc) {
				AppLog.debug("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				MessageSender.sendMessageWithText(handler,
						-400, getString(
								R.string.error_call_dev, ":F05")
								+ AppContext.appRouter.getErrorMessage(errCode,
										ErrorCategory.ST));
				connecting = false;
			}

			@Override
			public void a(a_2 info) {
				// Chooses between opening the initialization screen and posting message 400.
				boolean isReInit = true;
				String snHead = info.a();
				AppLog.debug("get the cmpossn:" + snHead);
				String mSN = "";
				try {
					// The serial number is the first 13 characters. A shorter string makes
					// substring throw, the raw value is shown, and mSN stays empty.
					mSN = snHead.substring(0, 13);
					AppLog.debug("get the sn succ:" + mSN);
				} catch (Exception e) {
					CommonUtils.showMessage(
							BtSearchDralero.this,
							getString(
									R.string.error_illegal_sn, snHead));
				}
				// For these two request codes the serial number and device are saved and 904352 is
				// returned with the sn extra, with no re-init check.
				if (requestCode == 83474
						|| requestCode == 90483) {
					AppContext.saveSerialNumber(
							BtSearchDralero.this, mSN);
					AppContext.saveDevice(false, selectedDevice, BtSearchDralero.this);
					Intent i = getIntent();
					i.putExtra("sn", mSN);
					setResult(904352, i);
					AppLog.debug("InitializationDralero---->BtSearch..");
					connecting = false;
					finish();
				} else {
					// Re-init is skipped only when a stored serial number exists, equals mSN and
					// the user is logged in. For example, a matching serial with the user logged
					// out still re-initializes.
					if (!"".equals(AppContext.getSerialNumber())) {
						if (AppContext.getSerialNumber().equals(mSN)) {
							if (AppContext.isLoggedInFlag()) {
								// 已登录
								isReInit = false;
							} else {
								isReInit = true;
							}
						} else {
							isReInit = true;
						}
					} else {
						isReInit = true;
					}
					// The new serial number and device are saved on both branches before the
					// choice is acted on.
					AppContext.saveSerialNumber(
							BtSearchDralero.this, mSN);
					AppContext.saveDevice(false, selectedDevice, BtSearchDralero.this);
					// Re-init hands over to InitializationDralero. Otherwise message 400 saves the
					// model and finishes here.
					if (isReInit) {
						connecting = false;
						CommonUtils.hideLoading();
						startActivity(new Intent(BtSearchDralero.this,
								InitializationDralero.class));
						finish();
					} else {
						MessageSender.sendMessage(handler,
								400);
						connecting = false;
					}
				}
			}
		});
	}

	/**
	 * Stops the SDK controller on a new thread so finish() in onKeyDown does not wait for it.
	 */
	private void stopController() {
		new Thread() {
			@Override
			public void run() {
				AppLog.debug("controller.stop()..");
				AppContext.draleroApi
						.stop();
			}
		}.start();
	}

}
