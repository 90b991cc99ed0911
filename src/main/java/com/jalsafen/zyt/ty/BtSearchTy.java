/*
 * Finds and connects a Bluetooth card reader whose name starts with "TY" through AppContext.lfApi.
 * It then either returns at once or reads the device's user data to decide the next screen. A
 * saved device profile is connected straight away; otherwise the user starts a search and picks
 * from the list. Every lfApi call runs off the main thread, and results come back as messages to
 * uiHandler, which updates the views. The searching and connecting flags are shared between these
 * threads and guard the button, list taps and back key.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.util.DeviceInfo;

public class BtSearchTy extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView statusText;
	private ListView deviceList;
	private ProgressBar progressBar;
	private Button startButton;
	private ImageView waitingImage;
	private QposSearchAdapter adapter;
	/**
	 * Read from the REQUEST_CODE extra, 0 when absent; handleOpenSuccess and fetchUserData use it
	 * to choose between returning early, returning the serial, or continuing.
	 */
	private int requestCode;
	/**
	 * The profile being connected: loaded from storage in onCreate or replaced by the tapped list
	 * item, and written back with updateSavedDevice once the open succeeds.
	 */
	private DeviceProfile savedDevice;
	private DeviceProfile selectedDevice;

	/**
	 * True from startSearch until stopSearch, a completion message or a search error message;
	 * onClick uses it to toggle between starting and stopping.
	 */
	private boolean searching = false;
	/**
	 * Set while an open or user-data read is in flight; it blocks further list taps and makes the
	 * back key close the device.
	 */
	private boolean connecting = false;
	/**
	 * Dispatches the codes posted by worker threads: -300 open failure, 300 opened, 100 device
	 * found, -100 search error, 200 search finished, -400 user data error, 400 known device
	 * confirmed; the field is nulled in onDestroy.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -300:
				CommonUtils.hideProgress();
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case 300:
				handleOpenSuccess();
				break;
			case 100:
				// Carries the profile that discoverOneDevice built for this message in obj.
				adapter.addItem((DeviceProfile) msg.obj);
				break;
			case -100:
				CommonUtils.hideProgress();
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case 200:
				CommonUtils.hideProgress();
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case -400:
				CommonUtils.hideProgress();
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case 400:
				CommonUtils.hideProgress();
				CommonUtils.showToast(BtSearchTy.this,
						getString(R.string.search_conn_succ));
				AppContext.saveDeviceModel(BtSearchTy.this, DeviceModel.TY);
				BtSearchTy.this.finish();
				break;
			}
		}
	};

	private void startSearch() {
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;
		new Thread() {
			public void run() {
				try {
					AppContext.lfApi.TYMposStartSearchDev(
							new DeviceSearchListener() {

								public void discoverOneDevice(
										DeviceInfo devInfo) {
									// Null entries, entries without a name and names not beginning
									// with TY are ignored.
									if (null != devInfo
											&& null != devInfo.getName()
											&& devInfo.getName()
													.startsWith("TY")) {
										final DeviceProfile device = new DeviceProfile(
												DeviceModel.TY,
												ConnectionType.BLUETOOTH);
										// The identifier goes into name and the device name into
										// address; connectDevice reverses this mapping when it
										// rebuilds a DeviceInfo.
										device.name = devInfo
												.getIdentifier();
										device.address = devInfo
												.getName();
										selectedDevice = device;
										// Copied to a local so that the null check and the send
										// use the same reference; discoveries arriving after
										// onDestroy are dropped.
										Handler handler = uiHandler;
										if (handler != null) {
											handler.obtainMessage(100, device)
													.sendToTarget();
										}
									}
								}

								public void discoverComplete() {
									MessageSender
											.sendMessage(
													uiHandler,
													200);
								}
							}, false, true, 6000L);
				} catch (Exception e) {
					// A throwing start posts -100, which also clears searching and restores the
					// button label.
					MessageSender.sendMessage(uiHandler,
							-100,
							getString(R.string.error_call_dev, ":E00"));
				}
			};
		}.start();

	}

	private void connectDevice(final DeviceProfile profile) {
		final DeviceInfo info = new DeviceInfo();
		// Puts name back as the identifier and address back as the device name, matching how
		// discoverOneDevice filled the profile.
		info.setIdentifier(profile.name);
		info.setName(profile.address);
		new Thread() {
			public void run() {
				try {
					// Set on the worker thread before opening; each failure path below clears it
					// again.
					connecting = true;
					openDevice(info);
				} catch (Exception e) {
					// A thrown exception and a listener error both end as a -300 message and
					// differ only by the E02 or E03 suffix.
					connecting = false;
					MessageSender.sendMessage(uiHandler,
							-300,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			};
		}.start();
	}

	private void openDevice(final DeviceInfo devInfo) {
		AppContext.lfApi.TYMposOpenDevice(devInfo, new OpenDeviceListener() {

			@Override
			public void onError(int arg0, String arg1) {
				connecting = false;
				MessageSender.sendMessage(uiHandler,
						-300,
						getString(R.string.bt_conn_fail) + ":E03");
			}

			@Override
			public void openSucc() {
				// Success only posts 300, so handleOpenSuccess runs on the main thread.
				MessageSender.sendMessage(uiHandler,
						300);
			}
		});
	}

	private void showError(String message) {
		// Shows the message in orange and hides the list, progress bar, button and waiting image
		// so only the message remains.
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(message);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	private void stopSearch() {
		if (searching) {
			startButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						AppContext.lfApi.TYMposStopSearchDev();
					} catch (Exception e) {
						MessageSender.sendMessage(uiHandler,
								-300,
								getString(R.string.error_call_dev, ":E01"));
					}
				};
			}.start();
			// Cleared right away on the calling thread, without waiting for the stop call to
			// finish.
			searching = false;
		}
	}

	private void handleOpenSuccess() {
		// 请求码为200~205时只保存设备并返回，否则继续读取设备数据
		switch (requestCode - 200) {
		// Subtracting 200 maps 200–205 onto cases 0–5: 203 gives 3, which saves and finishes with
		// RESULT_OK, while the default 0 gives -200 and goes on to read user data.
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			AppContext.updateSavedDevice(false, savedDevice, this);
			BtSearchTy.this.setResult(RESULT_OK);
			connecting = false;
			AppContext.saveDeviceModel(this, DeviceModel.TY);
			BtSearchTy.this.finish();
			break;
		default:
			// Reading user data gets a new thread because this method is called from uiHandler on
			// the main thread.
			new Thread() {
				public void run() {
					try {
						fetchUserData();
					} catch (Exception e) {
						connecting = false;
						MessageSender.sendMessage(uiHandler,
								-400,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
			break;
		}
	}

	private void fetchUserData() {
		AppContext.lfApi.TYMposGetUserData(1, new GetUserDataListener() {

			@Override
			public void onError(int arg0, String arg1) {
				// The device's error code is appended after the E05# suffix.
				MessageSender.sendMessage(uiHandler,
						-400, getString(
								R.string.error_call_dev, ":E05#") + arg0);
				connecting = false;
			}

			@Override
			public void onGetUserDataSucc(String result) {
				// 只为读取SN而调用时，把SN返回给调用方
				if (requestCode == 904830
						|| requestCode == 90483) {
					// The serial is stored and also returned in the sn extra of the launching
					// intent, with result code 906666.
					AppContext.saveSerialNumber(BtSearchTy.this, result);
					AppContext.updateSavedDevice(false, savedDevice,
							BtSearchTy.this);
					Intent data = getIntent();
					data.putExtra("sn", result);
					BtSearchTy.this.setResult(
							906666, data);
					connecting = false;
					BtSearchTy.this.finish();
				} else {
					// Initialization is skipped only when a serial was stored before, it equals
					// the one just read, and the user is logged in. Stored A1, read A1, logged in
					// gives false; reading B2 gives true. This must run before saveSerialNumber
					// overwrites the stored value.
					boolean initialNeeded = !"".equals(AppContext
							.getSerialNumber())
							&& AppContext.getSerialNumber().equals(result)
							&& AppContext.isLoggedInFlag() ? false : true;
					AppContext.saveSerialNumber(BtSearchTy.this, result);
					AppContext.updateSavedDevice(false, savedDevice,
							BtSearchTy.this);
					if (initialNeeded) {
						connecting = false;
						CommonUtils.hideProgress();
						// A new or changed serial, or no login, hands off to InitializationTy and
						// closes this screen.
						BtSearchTy.this.startActivity(new Intent(
								BtSearchTy.this, InitializationTy.class));
						BtSearchTy.this.finish();
					} else {
						// A known device finishes through message 400, which shows the success
						// toast and saves the model.
						MessageSender.sendMessage(uiHandler,
								400);
						connecting = false;
					}
				}
			}

		}, 6000);
	}
	
	private void closeDevice() {
		// Closes on a background thread, and both listener outcomes are ignored.
		new Thread() {
			public void run() {
				AppContext.lfApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void closeSucc() {
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
				});
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_blue_start:
			// The same button starts or stops a search depending on searching.
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, so it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		savedDevice = AppContext.getSavedDevice(this, DeviceModel.TY,
				ConnectionType.BLUETOOTH);
		// A saved device skips searching and connects immediately; the adapter and click listeners
		// are never set up on this path.
		if (savedDevice != null) {
			title.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(savedDevice.address);
			waitingImage.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			connectDevice(savedDevice);
		} else {
			title.setText(R.string.search_and_conn);
			waitingImage.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
			adapter = new QposSearchAdapter(this);
			deviceList.setAdapter(adapter);
			deviceList.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while a connection is running, so only one device is opened at a time.
		if (!connecting) {
			savedDevice = adapter.getItemAt(position);
			CommonUtils.prepareConnect(this);
			// Any running search is stopped before the chosen device is opened.
			stopSearch();
			connectDevice(savedDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// 4 is KeyEvent.KEYCODE_BACK; back stops the search, closes a device that is being opened
		// and finishes the screen.
		if (4 == keyCode) {
			stopSearch();
			if (connecting){
				closeDevice();
			}
			// Only 904830 gets result code 906666 here, with no data; other codes set no result on
			// this path.
			if(requestCode == 904830){
				BtSearchTy.this.setResult(906666, null);
			}
			BtSearchTy.this.finish();
			return true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// The shared progress indicator is hidden whenever the screen is paused.
		CommonUtils.hideProgress();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable; it animates only while the
		// window has focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
