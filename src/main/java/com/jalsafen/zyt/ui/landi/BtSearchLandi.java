/*
 * Finds and connects a Bluetooth device whose name starts with M35 or LD18. On create, the screen
 * either reconnects at once to a saved M35 Bluetooth profile or shows a list that a background
 * search fills; tapping a row stops the search and connects to that device. Worker threads and
 * library callbacks never touch views; they post coded messages to the handler, which updates the
 * screen on the main thread. After a connection, the request code decides the next step: save and
 * close, or read the serial number and then return it, open InitializationLandi, or close.
 */
package com.jalsafen.zyt.ui.landi;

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

import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.d;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

/**
 * 蓝牙查找设备
 */
public class BtSearchLandi extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/** 搜索中状态  */
	private boolean searching = false;
	/** 连接中状态  */
	private boolean connecting = false;
	
	/**
	 * Created only when no saved profile exists, so it stays null on the reconnect path, where no
	 * search or row tap happens.
	 */
	private QposSearchAdapter deviceAdapter;
	/** Handler消息处理  */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {// 处理消息
			switch (msg.what) {
			case -400: // 获取序列号失败
				CommonUtils.dismissProgressDialog();
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case -300: // 连接或停止搜索失败
				CommonUtils.dismissProgressDialog();
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case -100: // 搜索出错
				CommonUtils.dismissProgressDialog();
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showError((String) (msg.obj == null ? "" : msg.obj));
				break;
			case 100: // 发现新设备
				// The device found is carried in the message itself.
				deviceAdapter.addItem((DeviceProfile) msg.obj);
				break;
			case 200: // 搜索结束
				CommonUtils.dismissProgressDialog();
				searching = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// foundDevice is set only by a result whose name starts with M35 or LD18, so a
				// search without such a result ends with this hint.
				if (foundDevice == null) {
					showError("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			case 300: // 设备已连接
				// Posted by openDevice's success callback; what follows depends on requestCode.
				reconnectOrInit();
				break;
			case 400: // 设备已初始化
				CommonUtils.dismissProgressDialog();
				CommonUtils.showToast(BtSearchLandi.this, getString(R.string.search_conn_succ));
				// Reached only when fetchSerialNumber read the same serial as stored and the
				// device is already initialized.
				AppContext.saveDeviceModel(BtSearchLandi.this, DeviceModel.M35);
				finish();
				break;
			default:
				break;
			}
		};
	};

	private Button searchButton;
	private ProgressBar progressBar;
	private ListView deviceListView;
	private TextView statusText;
	private ImageView waitingImage;
	/** 已发现设备  */
	private DeviceProfile foundDevice;
	/** 已连接设备  */
	private DeviceProfile connectedDevice;
	/**
	 * Read from the REQUEST_CODE extra, 0 if absent; 200 to 205 mean reconnect only, 904830 and
	 * 90483 mean return the serial number, and any other value runs the initialization check.
	 */
	private int requestCode;
	

	/**
	 *  开始查找设备
	 *   
	 */
	private void startSearch() {
		// The flag and UI change on the caller's thread before the worker starts, so a second
		// click on the button goes to stopSearch.
		searchButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;
		
		new Thread() {	
			public void run() {
				try {
					// The listener's no-argument method posts 200; the DeviceInfo method filters
					// each result and posts 100.
					AppContext.landiApi.a(new d.c() {
						
						@Override
						public void a() {
							MessageSender.sendMessage(handler, 200);
						}
						
						@Override
						public void a(DeviceInfo device) {
							// Results with no name, or with names not starting with M35 or LD18,
							// are dropped without a message; each match builds a new profile
							// handed to addItem.
							if(device!=null && null != device.a()){
								 AppLog.info(device.a());
								 if(device.a().startsWith("M35") ||
										 device.a().startsWith("LD18")){
									 	 foundDevice = new DeviceProfile(DeviceModel.M35,ConnectionType.BLUETOOTH);
									     foundDevice.address=device.b();
									     foundDevice.name=device.a();
									     MessageSender.sendMessage(handler, 100, foundDevice);
								 }
							}
						}
					}, false, true, 6000L);
				} catch (Exception e) {
					AppLog.error("searchDevice,error:", e);
					// Only an exception thrown by the call itself lands here, ending the search
					// state through -100.
					MessageSender.sendMessage(handler, -100, getString(R.string.error_call_dev, "请尝试重新启动POS:E00"));
				}
			}
		}.start();
	}

	/**
	 * On success connecting stays true until reconnectOrInit or the serial callbacks clear it; on
	 * failure b() clears it and posts the E03 text.
	 */
	private void openDevice(final DeviceInfo deviceInfo) {
		AppLog.info("open device..."+deviceInfo.a());
		// 连接交易设备
		AppContext.landiApi.a(deviceInfo, new com.landicorp.b.a.e.bt() {
			
			@Override
			public void a() {
				AppLog.info("open device success");
				MessageSender.sendMessage(handler, 300);
			}
			
			@Override
			public void b() {
				connecting = false;
				AppLog.info("open device failed");
				MessageSender.sendMessage(handler, -300, getString(R.string.bt_conn_fail) + "请检查机具是否打开或机具电量是否充足:E03");
			}
		});
	}

	/**
	 *  连接蓝牙设备
	 *  @param device 设备信息
	 *   
	 */
	private void connectDevice(final DeviceProfile device) {
		// Rebuilds the library's DeviceInfo from the stored address and name, marked Bluetooth, so
		// a saved profile can be reopened without searching.
		final DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.a(d.b.BLUETOOTH);
		deviceInfo.b(device.address);
		deviceInfo.a(device.name);
		
		new Thread() {
			public void run() {
				try {
					connecting = true;
					openDevice(deviceInfo);
				} catch (Exception e) {
					// Only a synchronous exception from openDevice reaches this (E02); an
					// asynchronous failure arrives through b() as E03.
					connecting = false;
					AppLog.error("openDev ,err:", e);
					MessageSender.sendMessage(handler, -300, getString(R.string.bt_conn_fail)+":E02");
				}
			}
		}.start();
	}

	/**
	 * Hides the list, progress bar, button and waiting image, so after any error only the orange
	 * message remains and the user can only go back.
	 */
	private void showError(String errorMessge) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(errorMessge);
		deviceListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	/**
	 *  搜索中停止搜索，关蓝牙设备
	 */
	private void stopSearch() {
		// Does nothing when idle, so onItemClick and the back key call it unconditionally.
		if (searching) {
			AppLog.info("停止搜索..");
			searchButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			
			
			new Thread() {
				public void run() {
					try {
						AppContext.landiApi.a();
					} catch (Exception e) {
						AppLog.error("stopDev ,err:", e);
						MessageSender.sendMessage(handler, -300, getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			
			
			// Cleared without waiting for the worker; if the stop call fails, -300 is still posted
			// later.
			searching = false;
			AppLog.info("停止搜索888");
		}
	}

	/**
	 *  重连或者重新连接设备
	 *   
	 */
	private void reconnectOrInit() {
		// For example, requestCode 203 gives 3, which saves the profile and finishes with
		// RESULT_OK; a missing extra gives -200 and reads the serial number.
		int dealType = this.requestCode - 200;
		switch (dealType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			AppContext.saveDeviceProfile(false, connectedDevice, this);
			this.setResult(Activity.RESULT_OK);
			AppLog.info("InitializationLandi---->JUST_RECONN_DEV..success");
			connecting = false;
			AppContext.saveDeviceModel(this, DeviceModel.M35);
			finish();
			break;
		default:
			new Thread() {
				public void run() {
					try {
						// An exception from starting the call posts E04; failures reported later
						// come through the listener's error method as E05.
						fetchSerialNumber();
					} catch (Exception e) {
						connecting = false;
						MessageSender.sendMessage(handler, -400,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
		}
	}
	/**
	 *  获取序列号
	 *   
	 */
	private void fetchSerialNumber() {
		AppContext.landiApi
				.a(1, new com.landicorp.b.a.e.bh() {
					@Override
					public void a(String cn) {
						AppLog.info("get the sn succ:" + cn);
						boolean needInit = false;
						
						// For these callers the serial is returned as the extra sn with result
						// code 904831, skipping the initialization check.
						if(requestCode == 904830 || requestCode == 90483) {
							AppContext.savePosSn(BtSearchLandi.this, cn);
							AppContext.saveDeviceProfile(false, connectedDevice, BtSearchLandi.this);
							Intent intent = BtSearchLandi.this.getIntent();
							intent.putExtra("sn", cn);
							
							BtSearchLandi.this.setResult(904831, intent);
							AppLog.info("InitializationLandi---->BtSearch..");
							connecting = false;
							finish();
							return;
						}
						
						// Initialization is needed when no serial is stored, when the stored one
						// differs from cn, or when it matches but isPosInitialized is false; for
						// example, stored X and read Y leads to InitializationLandi.
						if ("".equals(AppContext.getPosSn()) || !AppContext.getPosSn().equals(cn)) {
							needInit = true;
						} else if (!AppContext.isPosInitialized()) {
							needInit = true;
						}
						// Saved before branching, so both InitializationLandi and the success path
						// see the new serial and profile.
						AppContext.savePosSn(BtSearchLandi.this, cn);
						AppContext.saveDeviceProfile(false, connectedDevice, BtSearchLandi.this);
						if (needInit) {
							connecting = false;
							CommonUtils.dismissProgressDialog();
							startActivity(new Intent(BtSearchLandi.this,  InitializationLandi.class));
							finish();
						}else{
							MessageSender.sendMessage(handler, 400);
							connecting = false;
						}
					}
					
					@Override
					public void a(int errCode, String msg) {
						AppLog.info("get sn ,errCode:" + errCode + ",:errDesc" + msg);
						MessageSender.sendMessage(handler, -400,
								getString(R.string.error_call_dev, ":E05#")+errCode);
						connecting = false;
					}
				}, 6000);
		
	}
	/**
	 * 关闭蓝牙连接
	 */
	
	private void closeBluetooth() {
		// Only a log line runs on completion; onKeyDown finishes the activity right after calling
		// this, without waiting.
		new Thread() {
			public void run() {
				AppContext.landiApi.a(new com.landicorp.b.a.e.u() {
					@Override
					public void a() {
						AppLog.info("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_blue_start:
			// The one button toggles between starting and stopping, using the searching flag.
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		
		TextView titleTextView=((TextView)findViewById(R.id.title_serach_bt));
		
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceListView = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		searchButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);
		this.requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		
		// A saved M35 Bluetooth profile skips the search UI entirely and connects straight away,
		// showing the saved name and the waiting image.
		connectedDevice = AppContext.getDeviceProfile(this, DeviceModel.M35,ConnectionType.BLUETOOTH);
		if (connectedDevice != null) {// 已保存连接记录
			titleTextView.setText(R.string.search_conn_ing);
			
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(connectedDevice.name);
			
			waitingImage.setVisibility(View.VISIBLE);
			deviceListView.setVisibility(View.GONE);
			
			progressBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			
			connectDevice(connectedDevice);
		} else {// 不存在连接记录
			titleTextView.setText(R.string.search_and_conn);
			
			waitingImage.setVisibility(View.GONE);
			
			deviceListView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			
			deviceAdapter = new QposSearchAdapter(this);
			deviceListView.setAdapter(deviceAdapter);
			deviceListView.setOnItemClickListener(this);
			
			searchButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while a connection is in progress.
		if (!connecting) {
			connectedDevice = deviceAdapter.getItemAt(position);
			// The flag defaults to 1 and becomes 0 when the tapped name starts with LD18.
			AppContext.saveDeviceTypeFlag(this, "1");
			if(connectedDevice.name.startsWith("LD18")) {
				AppContext.saveDeviceTypeFlag(this, "0");
			}
					
			AppLog.info("index"+position+",click device:"+connectedDevice.name+",mac:"+connectedDevice.address);
			CommonUtils.showProgressDialog(this);
			// The search is stopped before connecting, and the progress dialog stays up until a
			// handler message dismisses it.
			stopSearch();
			connectDevice(connectedDevice);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			if (connecting) {
				closeBluetooth();
			}
			//登录跳入特别处理
			if(requestCode == 904830) {
				AppLog.info("InitializationLandi---->BtSearch,BACK");
				BtSearchLandi.this.setResult(904831, null);
			}
			
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		CommonUtils.dismissProgressDialog();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Assumes the layout gives the waiting image an AnimationDrawable background; the
		// animation runs only while the window has focus.
		AnimationDrawable background = (AnimationDrawable) waitingImage.getBackground();
		if (hasFocus) {
			background.start();
		} else {
			background.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
