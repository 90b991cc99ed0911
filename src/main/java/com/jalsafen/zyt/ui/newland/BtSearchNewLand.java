/*
 * Finds and connects a Bluetooth card reader whose Bluetooth name starts with "ME30". It either
 * reconnects a saved profile at once or lets the user search and pick a reader from a list.
 * Search, connect and serial-number reads run on background threads, and their listener callbacks
 * post numbered messages to the handler, which updates the views on the UI thread. The searching
 * and connecting flags are shared between those threads and the UI, and they decide what the
 * button, list taps and back key do. Once the reader opens, the incoming request code decides
 * whether the activity finishes at once, returns the serial number, or goes on to
 * InitializationNewLand.
 */
package com.jalsafen.zyt.ui.newland;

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

import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.AppLog;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

public class BtSearchNewLand extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView statusText;
	private Button searchButton;
	private ProgressBar progressBar;

	private ListView deviceList;
	private QposSearchAdapter deviceAdapter;
	/**
	 * Read from the REQUEST_CODE extra, 0 when absent; 200 to 205, 83474 and 90483 each lead to a
	 * different ending after the reader opens.
	 */
	private int requestCode;
	/**
	 * foundDevice is rebuilt for each matching discovery and handed to the list; selectedDevice is
	 * either the saved profile or the tapped list item, and is what gets saved after a successful
	 * open.
	 */
	private DeviceProfile foundDevice, selectedDevice;

	/**
	 * True from startSearch until the search ends, fails or is stopped; the button toggles between
	 * start and stop on it.
	 */
	private boolean searching = false;
	/**
	 * Set while a reader is being opened or its serial read; it blocks further list taps and makes
	 * the back key close the device.
	 */
	private boolean connecting = false;
	private ImageView waitingImage;

	@Override
	protected void onCreate(Bundle arg0) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(arg0);
		setContentView(R.layout.search_bt_conn);
		TextView titleText = (TextView) findViewById(R.id.title_serach_bt);

		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		searchButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// A saved ME30 Bluetooth profile skips the search screen: only the waiting image and the
		// saved address stay visible, and the connection starts straight away.
		selectedDevice = AppContext.getSavedDevice(BtSearchNewLand.this,
				DeviceModel.ME30, ConnectionType.BLUETOOTH);
		if (selectedDevice != null) {// 重连读卡器
			titleText.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(selectedDevice.address);
			waitingImage.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			connectDevice(selectedDevice);
		} else {
			// The adapter and both listeners are created only in this branch, when no profile is
			// saved; the progress bar stays INVISIBLE until a search starts.
			titleText.setText(R.string.search_and_conn);
			waitingImage.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.VISIBLE);

			deviceAdapter = new QposSearchAdapter(this);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(this);
			searchButton.setOnClickListener(this);
		}
	}

	private void startSearch() {
		searchButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);

		searching = true;
		// searchDev runs off the UI thread. Result 0 with an ME30 device posts 100, result 1 posts
		// 200 to end the search, and any other result posts -100 with the described error.
		new Thread() {
			@Override
			public void run() {

				try {
					AppContext.newlandBtController.searchDev(
							new DeviceSearchListener() {

								@Override
								public void discoverOneDevice(
										DeviceInfo device, int result) {

									if (result == 0) {
										// A device with no address or no Bluetooth name is dropped
										// without any message.
										if (device != null
												&& !TextUtils
														.isEmpty(device.address)) {
											String btName = device.bluetoothName;
											String btMac = device.address;

											if (!TextUtils.isEmpty(btName)) {
												AppLog.logInfo("newland search bt:"
														+ btName + "address:"
														+ btMac);
												if (btName.startsWith("ME30")) {
													foundDevice = new DeviceProfile(
															DeviceModel.ME30,
															ConnectionType.BLUETOOTH);
													// The profile's name holds the MAC and its address
													// holds the Bluetooth name; openDevice builds
													// DeviceInfo from address first and name second, so
													// both places must keep this crossed order.
													foundDevice.name = btMac;
													foundDevice.address = btName;
													MessageSender
															.sendMessage(
																	handler,
																	100, foundDevice);
												}
											}
										}

									} else if (result == 1) {
										MessageSender.sendMessage(handler,
												200);
									} else {
										MessageSender
												.sendMessage(
														handler,
														-100,
														getString(
																R.string.error_call_dev,
																":D00")
																+ AppContext.appRouter
																		.describeError(
																				result,
																				ErrorCategory.NL));
									}
								}
							}, 10 * 1000);
				} catch (Exception e) {
					// If the search cannot start, -100 with code D01 resets the button and shows
					// the error.
					AppLog.logError("searchDevice,error:", e);
					MessageSender.sendMessage(handler,
							-100,
							getString(R.string.error_call_dev, ":D01"));
				}

			}
		}.start();
	}

	/**
	 * 连接设备
	 */
	private void connectDevice(final DeviceProfile device) {
		AppLog.logInfo("start open device..." + device.address + ",address:"
				+ device.name);

		new Thread() {
			@Override
			public void run() {
				try {
					// The flag is set inside the thread before openDevice; an exception clears it
					// and posts -300 with D3.
					connecting = true;
					openDevice(device);
				} catch (Exception e) {
					connecting = false;
					AppLog.logError("openDev ,err:", e);
					MessageSender.sendMessage(handler,
							-300,
							getString(R.string.bt_conn_fail) + ":D3");
				}

			}
		}.start();
	}

	/**
	 * Message codes: 100 adds a found device, 200 ends a search, -100 ends a search with an error,
	 * 300 means the reader opened, -300 and -400 show a connect or serial-number error, and 400
	 * means no initialisation is needed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				deviceAdapter.addItem((DeviceProfile) msg.obj);
				break;
			case 200:
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case 300:
				onDeviceOpened();
				break;
			case -300:
				CommonUtils.hideLoading();
				showStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -400:
				CommonUtils.hideLoading();
				showStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Posted only by loadSerialNumber when the serial matches a logged-in session; it
			// saves the model and closes without setting a result.
			case 400:
				CommonUtils.hideLoading();
				CommonUtils.showToast(BtSearchNewLand.this,
						getString(R.string.search_conn_succ));
				AppContext
						.saveDeviceModel(BtSearchNewLand.this, DeviceModel.ME30);
				finish();
				break;
			case -100:
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showStatus(msg.obj == null ? "" : (String) msg.obj);
			}
		}
	};

	/**
	 * Hides the list, progress bar, button and waiting image, leaving one orange message, so after
	 * an error the back key is the only way out.
	 */
	private void showStatus(String msg) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(msg);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	/**
	 * 停止搜索
	 */
	private void stopSearch() {
		// Does nothing unless a search is running; the flag is still cleared when stopSearchDev
		// throws, after -300 with D02 is posted.
		if (searching) {
			AppLog.logInfo("停止搜索..");
			searchButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.newlandBtController.stopSearchDev(0);
			} catch (Exception e) {
				AppLog.logError("stopDev ,err:", e);
				MessageSender.sendMessage(handler, -300,
						getString(R.string.error_call_dev, ":D02"));
			}
			searching = false;
			AppLog.logInfo("停止搜索888");
		}
	}

	private void openDevice(final DeviceProfile device) {
		DeviceInfo d = new DeviceInfo(device.address,// 地址也叫蓝牙名称
				device.name);// 蓝牙mac地址

		// Result 0 posts 300, 1001 posts -300 with the no-device text, and other codes post -300
		// prefixed D4; connecting stays true on success because the serial step still follows.
		AppContext.newlandBtController.openDevice(d, new OpenDeviceListener() {

			@Override
			public void result(int result) {

				if (result == 0) {
					// 打开设备结果,result ==0操作成功

					MessageSender.sendMessage(handler,
							300);

				} else if (result == 1001) {

					MessageSender.sendMessage(handler, -300,
							getString(R.string.search_bt_none));
					connecting = false;
				} else {// 打开设备失败

					MessageSender
							.sendMessage(handler, -300,
									"D4:"
											+ AppContext.appRouter
													.describeError(result,
															ErrorCategory.NL));
					connecting = false;
				}

			}
		});
	}

	private void onDeviceOpened() {
		// The offset maps requestCode 200..205 to 0..5. For example, 203 gives 3, so the profile
		// is saved, RESULT_OK is set and the activity ends without reading the serial; other
		// codes, such as 0 or 83474, read the serial first.
		int LashRequest = requestCode - 200;// 请求码偏移量--重连还是初始化需要

		if (LashRequest == 0
				|| LashRequest == 1
				|| LashRequest == 2
				|| LashRequest == 3
				|| LashRequest == 4
				|| LashRequest == 5) {

			AppContext.updateDeviceProfile(false, selectedDevice,
					BtSearchNewLand.this);
			setResult(RESULT_OK);
			AppLog.logInfo("InitializationNewLand---->JUST_RECONN_DEV..success");
			AppContext
					.saveDeviceModel(BtSearchNewLand.this, DeviceModel.ME30);
			connecting = false;
			finish();
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						loadSerialNumber();
					} catch (Exception e) {
						// An exception while starting the serial read posts -400 with D05.
						connecting = false;
						MessageSender.sendMessage(handler,
								-400,
								getString(R.string.error_call_dev, ":D05"));
					}

				}
			}.start();
		}

	}

	private void loadSerialNumber() {

		AppContext.newlandBtController
				.getPosDetailInfo(new PosDetailInfoListener() {

					@Override
					public void result(POSDetailInfo arg0, int result) {
						String sn_number = "";
						if (result == 0) {
							sn_number = arg0.getCSN();
							final String serial_number = sn_number;
							// For 83474 and 90483 the serial is saved and returned in the "sn"
							// extra of the starting intent, under result code 904363.
							if (requestCode == 83474
									|| requestCode == 90483) {

								AppContext.saveSerialNumber(
										BtSearchNewLand.this, sn_number);
								AppContext.updateDeviceProfile(false,
										selectedDevice, BtSearchNewLand.this);
								Intent itit = getIntent();
								itit.putExtra("sn", serial_number);
								setResult(
										904363,
										itit);
								AppLog.logInfo("InitializationNewLand---->BtSearch..");
								connecting = false;
								finish();
							} else {
								boolean initNeeded;
								// Initialisation is skipped only when the stored serial is
								// non-empty, equals the reader's serial, and the logged-in flag is
								// set. For example, stored "A1", read "A1" and logged in gives
								// false, while reading "B2" gives true. The check runs before
								// saveSerialNumber, so it compares against the previously stored
								// value.
								final boolean mustInit = (!"".equals(AppContext
										.getSerialNumber()))
										&& AppContext.getSerialNumber().equals(
												sn_number)
										&& AppContext.isLoggedInFlag() ? false
										: true;
								initNeeded = mustInit;
								AppContext.saveSerialNumber(
										BtSearchNewLand.this, sn_number);
								AppContext.updateDeviceProfile(false,
										selectedDevice, BtSearchNewLand.this);
								// When initialisation is needed, InitializationNewLand is started
								// and this screen closes; otherwise message 400 finishes it.
								if (initNeeded) {
									connecting = false;
									CommonUtils.hideLoading();
									Intent intent = new Intent(
											BtSearchNewLand.this,
											InitializationNewLand.class);
									startActivity(intent);
									finish();
								} else {
									MessageSender
											.sendMessage(
													handler,
													400);
									connecting = false;
								}
							}

						} else {
							AppLog.logInfo("get sn ,errCode:" + result);
							MessageSender
									.sendMessage(handler,
											-400,
											getString(R.string.error_call_dev,
													":D06")
													+ AppContext.appRouter
															.describeError(
																	result,
																	ErrorCategory.NL));
							// A failed serial read also marks the device as not ready.
							AppContext.deviceReady = false;
							connecting = false;
						}

					}
				});

	}

	@Override
	protected void onDestroy() {
		// Callbacks that complete after this point pass a null handler to MessageSender.
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Taps are ignored while an open is in progress; a running search is stopped before the
		// tapped reader is opened.
		if (!connecting) {
			selectedDevice = deviceAdapter.getItemAt(arg2);
			AppLog.logInfo("index" + arg2 + ",click device:"
					+ selectedDevice.address + ",mac:" + selectedDevice.name);
			CommonUtils.showLoading(BtSearchNewLand.this);
			stopSearch();
			connectDevice(selectedDevice);

		}

	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.choose_blue_start) {
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is the Android back key. It stops any search, closes a reader still being opened on
		// its own thread, and for 83474 returns 904363 with no data before finishing.
		if (4 == keyCode) {
			stopSearch();
			if (connecting) {
				closeDevice();
			}
			if (requestCode == 83474) {
				AppLog.logInfo("InitializationLandi---->BtSearch,BACK");
				setResult(904363, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}@Override
	protected void onPause() {
		CommonUtils.hideLoading();
		super.onPause();
	}

	private void closeDevice() {

		new Thread() {
			public void run() {
				// The close result is only logged.
				AppContext.newlandBtController
						.closeDevice(new CloseDeviceListener() {
							@Override
							public void result(int result) {
								AppLog.logInfo("newLandPos.stop()..");
							}

						});
			}
		}.start();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable; the animation runs only
		// while the window has focus.
		AnimationDrawable drawable = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			drawable.start();
		} else {
			drawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
