/*
 * Lists the card-reader names passed in the deviceTypes extra and lets the user pick one, then
 * records the choice for the rest of the app. Tapping a row moves the check mark and may store a
 * connection style or remote flag at once. Leaving by the confirm button, the header back button
 * or the Back key runs applyChosenDevice. That method disconnects the reader of the stored
 * connection style on a worker thread and stores the new DeviceModel. When needInitDev is true, it
 * also clears stored keys and flags and opens the matching initialization page, then returns the
 * name to the caller under chooseDev.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.d;
import com.landicorp.basereader.e;
import com.dornenex.device.callback.b;
import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.dralero.InitializationDralero;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.ic.InitializationIC;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.ME11Knows;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;

/**
 * 选择刷卡设备
 */
public class ChoseDevice extends Activity implements View.OnClickListener {

	// 刷卡设备
	private CharSequence selectedDevice = "NULL";
	// 是否需要连接设置
	private boolean needInitDevice = true;
	private ListView deviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_device_layout);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.choose_this_device).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.chose_divice_title);
		// 获取刷卡设备
		Intent intent = getIntent();
		final CharSequence[] deviceTypes = intent
				.getCharSequenceArrayExtra("deviceTypes");
		// Defaults to true, so a caller that omits needInitDev gets the reset and initialization
		// step in applyChosenDevice.
		needInitDevice = intent.getBooleanExtra("needInitDev", true);

		// 设备列表
		deviceList = (ListView) findViewById(R.id.choose_device_lv);
		// Footer holding the tip text; the click listener skips any clicked view that is a
		// TextView, which is how taps on this footer are ignored.
		TextView tipsText = new TextView(this);
		tipsText.setTextColor(getResources().getColor(R.color.light_gray));
		tipsText.setTextSize(18);
		tipsText.setText(R.string.chose_divice_tips);
		tipsText.setGravity(Gravity.CENTER);
		// Added before setAdapter, the order older Android versions require for list footers.
		deviceList.addFooterView(tipsText);
		DeviceAdapter adapter = new DeviceAdapter(this, deviceTypes);
		deviceList.setAdapter(adapter);

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 控件是 fotter的时候不做操作
				if (!(view instanceof TextView)) {
					// 将所有对号都隐藏
					for (int i = 0; i < deviceTypes.length; i++) {
						// getChildAt indexes the rows currently laid out, not adapter positions,
						// so only those rows have their check mark hidden.
						View v = deviceList.getChildAt(i);
						if (v != null) {
							v = v.findViewById(R.id.device_choose_img);
							if (v != null) {
								v.setVisibility(View.INVISIBLE);
							}
						}
					}
					// 将点中的对号显示出来
					((ImageView) view.findViewById(R.id.device_choose_img))
							.setVisibility(View.VISIBLE);
					// position indexes deviceTypes directly; the footer sits one past the end and
					// never reaches this line because of the TextView check.
					selectedDevice = deviceTypes[position];
					AppLog.debug("chooseDev----=" + selectedDevice);

					// A14 and A19 are stored as the connection style, and LD18 and M35 as remote
					// flag 0 and 1, as soon as they are tapped, before the choice is confirmed.
					if ("A14".equals(selectedDevice)) {
						AppContext.setConnectStyle(ChoseDevice.this,"A14");
					} else if ("A19".equals(selectedDevice)) {
						AppContext.setConnectStyle(ChoseDevice.this,"A19");
					} else if ("LD18".equals(selectedDevice)) {
						AppContext.setRemoteFlag(ChoseDevice.this,"0");
					} else if ("M35".equals(selectedDevice)) {
						AppContext.setRemoteFlag(ChoseDevice.this,"1");
					}
					// ME11Knows opens only when ME11 is tapped and AppContext.isMarkFlag() returns
					// true.
					if ("ME11".equals(selectedDevice) && AppContext.isMarkFlag()) {
						// 如果以前没有选择ME11,选中后提示知识点
						startActivity(new Intent(ChoseDevice.this,
								ME11Knows.class));
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		AppLog.debug("销毁----choice");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// applyChosenDevice finishes the activity itself in both of its branches, and
			// returning true keeps the default Back handling from also running.
			applyChosenDevice();
			b = true;
			break;
		}
		return b ? b : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_this_device:// 选中当前设备后，返回上一层页面
			// selectedDevice starts as NULL, not empty, so this toast appears only if a null or
			// empty entry was tapped; with no tap the button goes on to applyChosenDevice as no
			// choice.
			if (TextUtils.isEmpty(selectedDevice)) {
				// 请选择刷卡设备
				CommonUtils.showToast(this, getString(R.string.chose_divice_title));
			} else {
				applyChosenDevice();
				finish();
			}
			break;
		case R.id.main_head_back:// 直接返回上一层页面
			applyChosenDevice();
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		// Sets the paused flag only when the stored connection style is ME11 or M1210; other
		// styles pass straight to super.onPause.
		if (AppContext.getConnectStyle() == DeviceModel.ME11) {
			AppContext.setMe11Paused(true,this);
		} else if (AppContext.getConnectStyle() == DeviceModel.M1210) {
			AppContext.setM1210Paused(true,this);
		}
		super.onPause();
	}

	/**
	 * Adapter over the device name array; getView sets an image for each known name.
	 */
	class DeviceAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private CharSequence[] items;

		public DeviceAdapter(Context context, CharSequence[] items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			// A position at or past the end returns the last name instead of reading outside the
			// array.
			return position < items.length ? items[position]
					: items[items.length - 1];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder made here is replaced by the tag of a recycled view, so the views found
			// on first inflation are reused.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.device_list_item, null);
				holder.deviceImage = (ImageView) convertView
						.findViewById(R.id.device_img);
				holder.chooseImage = (ImageView) convertView
						.findViewById(R.id.device_choose_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Names are matched exactly; a name with no branch gets no image set on this call, so
			// a recycled row keeps its earlier image.
			if (items != null && position < items.length) {
				if ("M35".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.m35);
				} else if ("LD18".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.dev_m18);
				} else if ("ME11".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.me11);
				} else if ("C821".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.c821);
				} else if ("ME30".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.me30);
				} else if ("M1210".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.m1210);
				} else if ("M188".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.m188);
				} else if ("A19".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.a19);
				} else if ("A14".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.a14);
				} else if ("TY633".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.ty633);
				} else if ("I21B".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.i21b);
				} else if ("P27".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.p27);
				} else if ("MF60".equals(items[position])) {
					holder.deviceImage.setImageResource(R.drawable.mf60);
				}
			}

			return convertView;
		}

		class ViewHolder {
			ImageView deviceImage, chooseImage;
		}

	}

	// 根据选择的设备进行操作
	private void applyChosenDevice() {
		// With no tap the choice is still NULL: the caller gets chooseDev set to NULL, and the
		// stored model, keys and flags stay as they were.
		if ("NULL".equals(selectedDevice)) {

			Intent dataIntent = getIntent();
			dataIntent.putExtra("chooseDev", selectedDevice);// 选择没有设备
			this.setResult(807631, dataIntent);
			finish();
		} else {

			// The disconnect runs on its own thread and is not awaited, so the new model and any
			// initialization page below proceed while the old reader may still be closing.
			closeCurrentDevice();
			// 修改下面三个标志后，记住要修改设备初始化是否成功的标志和当前连接中的设备提示信息
			if ("M35".equals(selectedDevice) || "LD18".equals(selectedDevice)) {
				// M35 and LD18 share DeviceModel.M35, as A14 and A19 share DeviceModel.Qpos; they
				// are told apart only by the remote flag or connection style stored on tap.
				AppContext.setDeviceModel(this,DeviceModel.M35);
			} else if ("ME11".equals(selectedDevice)) {
				// m1210Widget is cleared when switching to ME11, and bbposWidget when switching to
				// M1210, before the new model is stored.
				AppContext.m1210Widget = null;
				AppContext.setDeviceModel(this,DeviceModel.ME11);
			} else if ("C821".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.C821);
			} else if ("ME30".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.ME30);
			} else if ("M1210".equals(selectedDevice)) {
				AppContext.bbposWidget = null;// 修改后释放掉M1210连接的时候用到的对象
				AppContext.setDeviceModel(this,DeviceModel.M1210);
			} else if ("M188".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.M188);
			} else if ("A14".equals(selectedDevice) || "A19".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.Qpos);
			} else if ("TY633".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.TY);	
			} else if ("I21B".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.IC);
			}else if ("P27".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.DL);
			}else if ("MF60".equals(selectedDevice)) {
				AppContext.setDeviceModel(this,DeviceModel.MF);
			} else if (!"NULL".equals(selectedDevice)) {// 没有一个设备赋值
				CommonUtils.showToast(this, "unknown device:"
						+ selectedDevice);
			}

			// 如果用户选择不同的设备那么设备都需要重新初始化(只有在需要去初始化的时候才去置初始化失败)
			if (needInitDevice) { // 只有在需要去初始化的时候才去置初始化失败

				// These resets happen before the initialization page starts, so it begins with
				// both stored flags false, flagAh and flagZ2 false, and the login key, MAC key and
				// operator code empty.
				AppContext.setBbposFlag(this,false);// 设置初始化蓝牙失败

				AppContext.setSecondFlag(this,false);// 设置跟服务器获取参数失败

				AppContext.flagAh = false; // 设备不可用

				AppContext.flagZ2 = false;// ID不正确

				AppContext.setLkValue(this,"");// 初始化login
												// key

				AppContext.setMkValue(this,"");// 初始化mack key

				AppContext.setOcValue(this,"");// 初始化 operator code

				// 直接默认调用
				if ("M35".equals(selectedDevice) || "LD18".equals(selectedDevice)) {
					// Each known name starts its own initialization activity, and an unknown name
					// starts none.
					Intent intent = new Intent(ChoseDevice.this,
							InitializationLandi.class);
					startActivity(intent);
				} else if ("ME11".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationME11.class);
					startActivity(intent);
				} else if ("C821".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationDralero.class);
					startActivity(intent);
				} else if ("ME30".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationNewLand.class);
					startActivity(intent);
				} else if ("M1210".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationBBPOS.class);
					startActivity(intent);
				} else if ("M188".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationBBPOS_BT.class);
					startActivity(intent);
				} else if ("A14".equals(selectedDevice) || "A19".equals(selectedDevice)) {
					// versionTag keeps A14 or A19 for the Qpos page, because both names map to the
					// same DeviceModel.
					AppContext.versionTag= selectedDevice.toString();
					Intent intent = new Intent(ChoseDevice.this,
							QPInitializationQpos.class);
					startActivity(intent);
				} else if ("TY633".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationTy.class);
					startActivity(intent);
				} else if ("I21B".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationIC.class);
					startActivity(intent);
					
				}else if ("MF60".equals(selectedDevice)) {
					Intent intent = new Intent(ChoseDevice.this,
							InitializationMf.class);
					startActivity(intent);
				} else if ("P27".equals(selectedDevice)) { // the DL reader (P27), set as DeviceModel.DL above
					startActivity(new Intent(ChoseDevice.this, com.jalsafen.zyt.dl.InitializationDL.class));
				}
			}
			// The incoming intent is reused as the result data, so the caller gets back its own
			// extras, such as deviceTypes, along with chooseDev.
			Intent dataIntent = getIntent();
			dataIntent.putExtra("chooseDev", selectedDevice);// 选择了一个设备
			this.setResult(807631, dataIntent);
			// Called after the model and flags above are set, so what it saves reflects this
			// choice.
			AppContext.saveDeviceState(ChoseDevice.this);
			finish();
		}
	}

	// 关闭当前连接的设备
	private void closeCurrentDevice() {
		// Each branch checks the stored connection style and either that the reader reports
		// connected or that its API object is non-null, then closes it. Only the first matching
		// branch runs, and ME11 or M1210 match none.
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (AppContext.getConnectStyle() == DeviceModel.M35
						&& CommonUtils.isDeviceConnected(DeviceModel.M35)) {
					// 断开M35连接
					AppContext.landiApi
							.a(new e.u() {
								@Override
								public void a() {
									AppLog.debug("close the M35 bluetooth .");
								}
							});
				} else if (AppContext.getConnectStyle() == DeviceModel.C821
						&& CommonUtils.isDeviceConnected(DeviceModel.C821)) {
					// 断开C821连接
					AppContext.draleroApi.a();
					AppLog.debug("close the C821 bluetooth .");
				} else if (AppContext.getConnectStyle() == DeviceModel.ME30
						&& CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
					// 断开ME30蓝牙连接
					AppContext.newlandBtController
							.closeDevice(new CloseDeviceListener() {
								@Override
								public void result(int event) {
									// Event 0 is logged as closed; any other event is turned into
									// text through appRouter using the NL category.
									if (event == 0) {
										AppLog.debug("close the ME30 bluetooth .");
									} else {
										// 断开连接失败
										AppLog.debug("close the ME30 bluetooth failed eventId:"
												+ AppContext.appRouter.getErrorMessage(event, ErrorCategory.NL));
									}
								}
							});
				} else if (AppContext.getConnectStyle() == DeviceModel.M188 && AppContext.bbposBtApi != null) {
					// 断开M188bt连接
					if (!"M188".equals(selectedDevice)) {
						// M188 is disconnected only when another device was picked, so choosing
						// M188 again keeps its existing link.
						AppContext.bbposBtApi.disconnect();
					}

				} else if (AppContext.getConnectStyle() == DeviceModel.Qpos && AppContext.xposApi != null) {
					// 断开QPOS蓝牙连接
					AppContext.xposApi.l();
				} else if (AppContext.getConnectStyle() == DeviceModel.TY && AppContext.lfApi != null) {
					// 断开 TY蓝牙
					AppContext.lfApi.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {
										@Override
										public void closeSucc() {
											AppLog.debug("lfMposApi.TYMposCloseDevice closeSucc");
										}
										@Override
										public void onError(int code, String msg) {
											AppLog.debug("lfMposApi.TYMposCloseDevice onError");
										}
									});
				} else if (AppContext.getConnectStyle() == DeviceModel.IC && AppContext.lefuApi != null) {
					// 断开 可可 蓝牙

					AppContext.lefuApi.a(new b() {
						@Override
						public void a() {
						}
					});
 
				} else if (AppContext.getConnectStyle() == DeviceModel.DL&& CommonUtils.isDeviceConnected(DeviceModel.DL)){
					AppContext.dynamicApi.a(new d() {			
					@Override
					public void a() {
						AppLog.debug(" closeSucc close the MF bluetooth .");
					}
				});
				
				} else if (AppContext.getConnectStyle() == DeviceModel.MF
						&& CommonUtils.isDeviceConnected(DeviceModel.MF)) {
					// 断开 MF蓝牙
					AppContext.mfApi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
										@Override
										public void closeSucc() {
											AppLog.debug(" closeSucc close the MF bluetooth .");
										}
										@Override
										public void onError(int code,String msg) {
											AppLog.debug(" onError close  the MF bluetooth .");
										}
									});
				}
			}
		}.start();
	}
}
