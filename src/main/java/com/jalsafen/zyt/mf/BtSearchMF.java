/*
 * Finds and connects an MF Bluetooth card reader, then either returns to the caller or reads the
 * reader's serial number to decide whether initialization must run. A device already stored as
 * linked is connected at once. Otherwise the page lists searched readers whose name starts with MF
 * and connects the one tapped. Search, open, serial-number read and close calls run on worker
 * threads, and their results reach resultHandler, which updates the views on the main thread. The
 * searching and connecting flags are shared across these threads and gate the search button, item
 * taps and the back key.
 */
package com.jalsafen.zyt.mf;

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

import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.OpenDeviceListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;

/**
 * 文件描述：MF的通用的蓝牙设备的连接
 *
 */
public class BtSearchMF extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Message codes for resultHandler. Each negative code leads to showError.
	 */
	private static final int SEARCH_START_ERROR = -100;
	private static final int DEVICE_ERROR = -300;
	private static final int GET_SN_ERROR = -400;
	private static final int SEARCH_DEVICE = 100;
	private static final int SEARCH_FINISH = 200;
	private static final int OPEN_DEV_SUCC = 300;
	private static final int GET_SN_OK = 400;

	/** 待连接设备 */
	private DeviceProfile discoveredBtDevice,//发现的设备
			linkedBtDevice;//已连接的设备
	/** 搜索到的设备列表 */
	private ListView mBlueListView;
	/** 设备列表的适配器 */
	private QposSearchAdapter mBlueListAdapter;
	/**
	 * True from startSearch until stopSearch, SEARCH_FINISH or SEARCH_START_ERROR. It decides
	 * whether the button starts or stops a search.
	 */
	private boolean searching = false;
	private ProgressBar mProgressBar;
	// 开始搜索的button
	private Button mSearchBtn;
	// 文字链接蓝牙
	private TextView mToLinkBt;
	private ImageView mWaitLinkBt;

	/** 启动本页面时传入的请求码 */
	 private int requestCode;
	/** 正在连接蓝牙 */
	private boolean connecting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		// The reader's SDK instance is made when its model is switched to; the home page opens this
		// screen right after storing the model, before any switch.
		if (AppContext.mfApi == null) {
			AppContext.switchDevice(this, DeviceModel.MF);
		}

		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		mToLinkBt = (TextView) findViewById(R.id.to_link_bt);
		mBlueListView = (ListView) findViewById(R.id.choose_blue_listview);
		mProgressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		mSearchBtn = (Button) findViewById(R.id.choose_blue_start);
		mWaitLinkBt = (ImageView) findViewById(R.id.waiting_link_bt);

		// Defaults to 0 when absent. That value falls outside 200–205, so the serial number is
		// read after connecting.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		//查询MF设备
		linkedBtDevice = AppContext.getLinkedDevice(this,
				DeviceModel.MF, ConnectionType.BLUETOOTH);

		// With a stored device, the list and search button are hidden and connecting starts at
		// once. The list adapter and its listeners are set up only in the search branch.
		if (linkedBtDevice != null) {
			// 设置初始状态
			title.setText(R.string.search_conn_ing);
			mToLinkBt.setVisibility(View.VISIBLE);
			mToLinkBt.setText(linkedBtDevice.address);
			mWaitLinkBt.setVisibility(View.VISIBLE);
			mBlueListView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mSearchBtn.setVisibility(View.GONE);
			// 连接MF设备
			connectDevice(linkedBtDevice);
		} else {
			// 设置初始状态
			title.setText(R.string.search_and_conn);
			mWaitLinkBt.setVisibility(View.GONE);
			mBlueListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mSearchBtn.setVisibility(View.VISIBLE);
			// 选择框选项
			mBlueListAdapter = new QposSearchAdapter(this);
			mBlueListView.setAdapter(mBlueListAdapter);
			mBlueListView.setOnItemClickListener(this);
			// 按钮监听
			mSearchBtn.setOnClickListener(this);
		}
	}

	/***
	 * 按钮触发事件(搜索或者停止搜索)
	 *
	 * @param v
	 *            button
	 * */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {// 搜索按钮被点击
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
		}
	}

	/**
	 * 选择设备并连接
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView,
			View view, int position, long id) {
		// Taps are ignored while a connection is under way, so a second tap cannot start another
		// open.
		if (!connecting) {
			linkedBtDevice = mBlueListAdapter
					.getItemAt(position);//找到我们选择的蓝牙设备
			AppLog.debug("index" + position + ",click device:"
					+ linkedBtDevice.address
					+ ",mac:" + linkedBtDevice.name);
			CommonUtils.showLoading(this); // 显示加载提示的对话框
			stopSearch();
			connectDevice(linkedBtDevice);
		}
	}

	/**
	 * 回退时关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean f = true;
		// Back stops any search and closes the reader if a connection was in progress. For request
		// code 904830 it also sets result 906666 with no data. The key is always consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 如果回退则主动停止MF设备的搜索
			stopSearch();
			// 关闭已连接的设备
			if (connecting)
				closeDevice();
			if (requestCode == 904830) {
				AppLog.debug("InitializationTy---->BtSearch,BACK");
				setResult(906666, null);
			}
			finish();
		} else {
			f = super.onKeyDown(keyCode, event);
		}
		return f;
	}

	@Override
	protected void onPause() {
		// 关闭网络加载提示的对话框
		CommonUtils.dismissLoading();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Worker threads and SDK callbacks read this field when they post, so those that finish
		// after destruction pass null.
		this.resultHandler = null;
		super.onDestroy();
	}

	/**
	 * 动画
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable. It plays only while the
		// window has focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) mWaitLinkBt
				.getBackground();
		if (hasFocus) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/*----------------------------------------内部------------------------------------------*/

	/**
	 * 搜索设备
	 */
	private void startSearch() {
		// The view switches to stop mode before the SDK call, so a second click goes to
		// stopSearch.
		mSearchBtn.setText(R.string.search_bt_stop);
		mProgressBar.setVisibility(View.VISIBLE);
		searching = true;
		new Thread() {
			@Override
			public void run() {
				try {
					// Discoveries and completion arrive through the listener and are forwarded as
					// SEARCH_DEVICE and SEARCH_FINISH. Devices without a name, or whose name does
					// not start with MF, are dropped.
					AppContext.mfApi.MfstartSearchDev(new DeviceSearchListener() {
						@Override
						public void discoverComplete() {
							MessageSender.sendEmptyMessage(resultHandler, SEARCH_FINISH);
						}

						@Override
						public void discoverOneDevice(DeviceInfo deviceInfo) {
							//只显示以MF开头的设备
							if (deviceInfo != null && deviceInfo.getName() != null) {
								AppLog.debug(deviceInfo.getName());
								if (deviceInfo.getName().startsWith("MF")) {
									// A single field is reused for every discovery; each
									// SEARCH_DEVICE message carries its own device, and the
									// adapter must exist in this mode.
									discoveredBtDevice = new DeviceProfile(
											DeviceModel.MF,
											ConnectionType.BLUETOOTH);
									// The SDK identifier goes into name and the device name into
									// address. connectDevice reverses this mapping, so the two
									// places must change together.
									discoveredBtDevice.name = deviceInfo
											.getIdentifier();
									discoveredBtDevice.address = deviceInfo
											.getName();

									AppLog.debug("蓝牙名=========="
											+ discoveredBtDevice.address);
									MessageSender.sendMessage(resultHandler, SEARCH_DEVICE, discoveredBtDevice);
								}

							}
						}
					}, false, true, 6000L);
				} catch (Exception throwable) {
					AppLog.logException("searchDevice,error:", throwable);
					MessageSender.sendMessage(resultHandler,
							SEARCH_START_ERROR,
							getString(R.string.error_call_dev,":E00"));
				}
			}
		}.start();
	}

	/**
	 * 打开设备(初始化状态)
	 *
	 * @param devInfo
	 *            读卡器的信息
	 */
	private void openDevice(DeviceInfo devInfo) {
		AppLog.debug("open device..." + devInfo.getName());

		// Only the error callback clears connecting. After openSucc it stays set until
		// handleReconnect or the serial-number read finishes.
		AppContext.mfApi.MfopenDevice(devInfo,
				new OpenDeviceListener() {

					@Override
					public void onError(int errorCode, String errorDesc) {
						connecting = false;
						AppLog.debug("open device failed");
						MessageSender
								.sendMessage(resultHandler,
										DEVICE_ERROR,getString(R.string.bt_conn_fail)+":E03");
					}

					@Override
					public void openSucc() {
						AppLog.debug("open device success");
						MessageSender.sendEmptyMessage(resultHandler,
								OPEN_DEV_SUCC);
					}
				});
	}

	/**
	 * 连接选择的设备
	 *
	 * @param device
	 *            发现的设备
	 */
	private void connectDevice(DeviceProfile device) {
		// Rebuilds the SDK device description from the stored profile, using the reversed field
		// mapping.
		final DeviceInfo devInfo = new DeviceInfo();
		devInfo.setIdentifier(device.name);
		devInfo.setName(device.address);
		new Thread() {
			@Override
			public void run() {
				try {
					// connecting is set on the worker thread, just before the open call.
					connecting = true;
					// 打开设备
					openDevice(devInfo);
				} catch (Exception e) {
					connecting = false;
					AppLog.logException("openDev ,err:", e);
					MessageSender.sendMessage(resultHandler,
							DEVICE_ERROR, getString(R.string.bt_conn_fail)+":E02");
				}
			}
		}.start();
	}

	/**
	 * 显示错误信息
	 *
	 * @param errorDesc 错误描述
	 */
	private void showError(String errorDesc) {
		// Replaces the page with the error text in orange and hides the list, progress bar, search
		// button and waiting image.
		mToLinkBt.setVisibility(View.VISIBLE);
		mToLinkBt.setTextColor(getResources().getColor(R.color.orange));
		mToLinkBt.setText(errorDesc);
		mBlueListView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mSearchBtn.setVisibility(View.GONE);
		mWaitLinkBt.setVisibility(View.GONE);
	}

	/**
	 * 停止搜索
	 */
	private void stopSearch() {
		// Does nothing unless a search is running. The view changes and the flag reset happen
		// immediately, while the SDK stop call runs on a worker thread.
		if (searching) {
			AppLog.debug("停止搜索..");
			mSearchBtn.setText(R.string.search_bt_again);
			mProgressBar.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					try {
						AppContext.mfApi.MfstopSearchDev();
					} catch (Exception e) {
						AppLog.logException("stopDev ,err:", e);
						MessageSender.sendMessage(resultHandler,
								DEVICE_ERROR, getString(R.string.error_call_dev,":E01"));
					}
				}
			}.start();
			searching = false;
			AppLog.debug("停止搜索888");
		}

	}

	/**
	 * 处理设备连接结果(MF设备)
	 */
	private Handler resultHandler = new Handler() {
		// Runs on the main thread. SEARCH_DEVICE appends the posted profile to the list adapter.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_DEVICE:
				// 显示搜索到的设备
				mBlueListAdapter.addItem((DeviceProfile) msg.obj);
				break;
			case SEARCH_FINISH:
				CommonUtils.dismissLoading();
				searching = false;
				mSearchBtn.setText(R.string.search_bt_again);
				mProgressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEV_SUCC:
				handleReconnect();
				break;
			// Both errors dismiss the loading dialog and show the text, or an empty string when
			// none was sent.
			case DEVICE_ERROR:
			case GET_SN_ERROR:
				CommonUtils.dismissLoading();
				showError((String) (null == msg.obj ? "" : msg.obj));
				break;
			case SEARCH_START_ERROR:
				CommonUtils.dismissLoading();
				searching = false;
				mSearchBtn.setText(R.string.search_bt_again);
				mProgressBar.setVisibility(View.GONE);
				showError((String) (null == msg.obj ? "" : msg.obj));
				break;
			// Reached only when the serial number read matched the saved one and the user is
			// logged in.
			case GET_SN_OK:
				CommonUtils.dismissLoading();
				CommonUtils.showToast(BtSearchMF.this,
						getString(R.string.search_conn_succ));
				AppContext.setCurrentDeviceModel(BtSearchMF.this,
						DeviceModel.MF);
				BtSearchMF.this.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 处理已连接的设备，判断是否需要读取SN
	 */
	private void handleReconnect() {
		// 请求码为200~205时直接返回,否则读取设备SN
		int step = requestCode - 200;
		// Example: requestCode 203 gives step 3, so the device is saved, RESULT_OK is set and the
		// page closes without a serial-number read. 206 gives step 6 and the default 0 gives -200,
		// and both lead to fetchSerialNumber.
		if (step == 0
				|| step == 1
				|| step == 2
				|| step == 3
				|| step == 4
				|| step == 5) {

			AppContext.saveLinkedDevice(false, linkedBtDevice, this);
			setResult(RESULT_OK);
			AppLog.debug("InitializationLandi---->JUST_RECONN_DEV..success");
			connecting = false;
			AppContext.setCurrentDeviceModel(this, DeviceModel.MF);
			finish();
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						fetchSerialNumber();
					} catch (Exception e) {
						connecting = false;
						MessageSender.sendMessage(resultHandler,
								GET_SN_ERROR,
								getString(R.string.error_call_dev,":E04"));
					}
				}
			}.start();
		}
	}

	// 获取SN
	private void fetchSerialNumber() {
		// Passes 1 and 6000 to the SDK as given. Both callbacks clear connecting.
		AppContext.mfApi.MfgetUserData(1,
				new GetUserDataListener() {
					@Override
					public void onError(int errorCode, String errorDesc) {
						AppLog.debug("get sn ,errCode:" + errorCode + ",:errDesc" + errorDesc);
						MessageSender.sendMessage(
								resultHandler,
								GET_SN_ERROR,
								getString(R.string.error_call_dev,":E05#")+errorCode);
						connecting = false;
					}

					@Override
					public void onGetUserDataSucc(String sn) {
						AppLog.debug("get the sn succ:" + sn);
						// sn比较.读取已保存的sn(判别是否需要初始化)
						boolean needInit = false;
						// For request codes 904830 and 90483, the serial number and device are
						// saved without any comparison. The caller then gets result 906666 with
						// the serial number under the "sn" extra.
						if (requestCode == 904830|| requestCode == 90483) {
							AppContext.saveSerialNumber(
									BtSearchMF.this, sn);
							AppContext.saveLinkedDevice(false,
									linkedBtDevice,
									BtSearchMF.this);
							Intent forward = BtSearchMF.this.getIntent();
							forward.putExtra("sn", sn);
							setResult(906666, forward);
							AppLog.debug("InitializationLandi---->BtSearch..");
							connecting = false;
							BtSearchMF.this.finish();
							return;
						}else{
						    // Initialization is needed when the saved serial number is empty,
						    // differs from the one read, or the user is not logged in. A reader
						    // swapped for another one therefore forces initialization.
						    if ("".equals(AppContext
	    								.getSerialNumber())||!AppContext
	    								.getSerialNumber().equals(sn)||!AppContext.isLoggedInFlag()) {
	    						needInit = true;
	    					}
	    					// The new serial number and device are saved before the branch, so
	    					// they are stored on both the initialization path and the GET_SN_OK
	    					// path.
	    					AppContext.saveSerialNumber(
	    							BtSearchMF.this, sn);
	    					AppContext.saveLinkedDevice(false,
	    							linkedBtDevice,
	    							BtSearchMF.this);
	    					if (needInit) {
	    						connecting = false;
	    						CommonUtils.dismissLoading();
	    						// The initialization page is started directly, and this page
	    						// finishes without setting a result.
	    						startActivity(new Intent(
	    								BtSearchMF.this,
	    								InitializationMf.class));
	    						BtSearchMF.this.finish();
	    						return;
	    					} else {
	    						MessageSender.sendEmptyMessage(resultHandler, GET_SN_OK);
	    					}
                            connecting = false;
						}
					}
				}, 6000);
	}

	// 关闭设备
	private void closeDevice() {
		// The close call runs on a worker thread. Success is only logged and errors are ignored.
		new Thread() {
			@Override
			public void run() {
				AppContext.mfApi
						.MfcloseDevice(new CloseDeviceListener() {
							@Override
							public void closeSucc() {
								AppLog.debug("close the MF bluetooth --");
							}

							@Override
							public void onError(int errorCode, String errorDesc) {

							}
						});
			}
		}.start();
	}
}
