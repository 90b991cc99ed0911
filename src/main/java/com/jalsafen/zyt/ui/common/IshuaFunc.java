/*
 * Function menu screen: buildFuncList picks the entries shown, and ItemClickListener reads the
 * item id from each row's view holder to choose an action. The raise-limit action posts session
 * values over HTTP on a background thread. uiHandler turns the outcome into a toast or, through
 * handleReturnCode, into the next screen. onResume and onPause switch the active flag of the ME11
 * or M1210 device model on and off around this screen's lifetime.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.order.FunctionListAdapter;
import com.jalsafen.zyt.dralero.KeyTestDralero;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.Point3D;
import com.jalsafen.zyt.ui.UIBindList;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.newland.KeyTestNewLand;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class IshuaFunc extends Activity implements View.OnClickListener {

	private ListView listView = null;

	private FunctionListAdapter adapter;


	/**
	 * Entries appear in the order added. point1 is always present. point2 is added only when mcc
	 * equals "9998" and no device is bound. point3 is added only when device types split on ","
	 * into more than one part: "a,b" gives 2 and adds it, "a" gives 1 and omits it.
	 */
	public List<Point3D> buildFuncList() {
		List<Point3D> flist = new ArrayList<Point3D>();
		Point3D point1 = new Point3D(3, 1, R.string.tab_wo_jjgl);
		String mcc = AppContext.getMcc();
		AppLog.info("mcc:" + mcc);
		Point3D point2 = null;
		if ("9998".equals(mcc)) {
			if (!AppContext.isDeviceBound())
				point2 = new Point3D(7, 2, R.string.ishua_func_title2);
		}

		Point3D point3 = new Point3D(10, 5, R.string.ishua_func_title4);

		flist.add(point1);
		if (point2 != null)
			flist.add(point2);
		// A null device types string leaves point3 out.
		String deviceTypes = AppContext.getDeviceTypes();
		if (deviceTypes != null
				&& deviceTypes.split(",").length > 1) 
		{
			flist.add(point3);

		}
		return flist;
	}


	// 提额
	public void beginRaiseLimit() {
		// With no network it shows an error and returns, so no request is made and the loading
		// indicator is not shown.
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNetworkError(this);
			return;
		}
		CommonUtils.showLoading(this);
		// The result is posted to uiHandler: what 1 carries the body, 2 means failure, and 3 is
		// used for HTTP status 504.
		new Thread() {
			@Override
			public void run() {
				String url = "https://app.payservice.example/mes/rlc/as";
				HttpRequest httpPost = new HttpRequest(url, "android");
				List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();
				params.add(httpPost.new NameValuePair("operatorCode",
						AppContext.getOperatorCode()));
				params.add(httpPost.new NameValuePair("loginKey", AppContext
						.getLoginKey()));
				params.add(httpPost.new NameValuePair("phoneMAC", AppContext
						.getPhoneMac()));
				httpPost.setParams(params);
				HttpRequest.HttpResponse2 res = httpPost.execute();
				// A 200 response still counts as failure (2) when the body is null or contains
				// "html"; any other 200 body goes unchanged to handleReturnCode.
				if (200 == res.statusCode) {
					if (res.body == null) {
						uiHandler.sendEmptyMessage(2);// 异常
					} else if (res.body.contains("html")) {
						AppLog.error("beginRaiseLimit, error,return :"
								+ res.body);
						uiHandler.sendEmptyMessage(2);
					} else {
						AppLog.info("beginRaiseLimit, return :" + res.body);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = res.body;
						uiHandler.sendMessage(msg);
					}
				} else if (504 == res.statusCode) {
					uiHandler.sendEmptyMessage(3); // 连接超时
				} else {
					uiHandler.sendEmptyMessage(2);// 异常
				}
			}
		}.start();
	}

	/**
	 * Maps the raw response body to the next step. "00" opens RaiseLimitResult with progress 201
	 * and "01" with progress 200. "03" opens RaiseLimitRequest with whichStep 100. "E0" and "E2"
	 * only show toasts. Anything unmatched, including null, is logged and shown as a server error.
	 */
	private void handleReturnCode(String res) {
		if ("00".equals(res)) {
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 201);
			startActivity(intent);
		} else if ("01".equals(res)) {
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 200);
			startActivity(intent);
		} else if (res != null && res.contains("02")) {
			// 需要提交申请
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			// This branch matches any body containing "02" that is not exactly "00" or "01". The
			// reason follows a colon: "02:abc" splits to ["02","abc"] and passes reason "abc" with
			// whichStep 101. A body without a colon splits to length 1 and gets the server error
			// toast.
			String[] split = res.split(":");
			if (split != null && split.length > 1) {
				intent.putExtra("whichStep", 101);
				intent.putExtra("reason", split[1]);
				startActivity(intent);
			} else {
				CommonUtils.showToast(this,
						getString(R.string.error_final_server));
			}
		} else if ("03".equals(res)) {
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			intent.putExtra("whichStep", 100);
			startActivity(intent);
		} else if ("E0".equals(res)) {
			// 手机码不匹配
			CommonUtils.showToast(this, getString(R.string.error_phone_mac));
		} else if ("E2".equals(res)) {
			CommonUtils.showToast(this, getString(R.string.raise_limit_not_complete));
		} else {
			AppLog.error("process returnCode error:" + res);
			CommonUtils.showToast(this, getString(R.string.error_final_server));
		}
	}

	/**
	 * Every message dismisses the loading indicator first; unlisted what values do nothing more.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 1: // ok
				handleReturnCode((String) msg.obj);
				break;
			case 2: // error
				CommonUtils.showToast(IshuaFunc.this,
						getString(R.string.error_final_server));
				break;
			case 3: // timeout
				CommonUtils.showToast(IshuaFunc.this,
						getString(R.string.error_net));
				break;
			}
		};
	};

	/**
	 * Only the header back button is handled; it closes this screen.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Relies on the adapter tagging each row with a FunctionViewHolder; its itemId selects
			// the case below.
			Object holder = view.getTag();
			int x = ((FunctionListAdapter.FunctionViewHolder) holder).itemId;

			switch (x) {
			case 1: // 绑定设备
			{
				// When no device is bound it shows a tip instead of opening UIBindList.
				if (!AppContext.isDeviceBound()) {
					CommonUtils.showToast(IshuaFunc.this,
							getString(R.string.bind_one_device_tip));
				} else {
					Intent intent = new Intent(IshuaFunc.this,
							UIBindList.class);
					startActivity(intent);
				}
				break;
			}
			case 2: // 刷卡器设备
			{
				Intent intent = new Intent(IshuaFunc.this, BindDevice.class);
				startActivity(intent);
				// Finishes after opening BindDevice, so back does not return to this menu.
				finish();
				break;
			}
			case 3: // 提额
			{
				beginRaiseLimit();
				break;
			}
			case 4: { // 密码键盘检测
				// Opens the key test screen for the current device model. M1210 and any unlisted
				// model open nothing.
				if (AppContext.getDeviceModel() == DeviceModel.M35) {
					Intent intent = new Intent(IshuaFunc.this,
							KeyTestLandi.class);
					startActivity(intent);
				}

				else if (AppContext.getDeviceModel() == DeviceModel.C821) 
				{
					Intent intent = new Intent(IshuaFunc.this,
							KeyTestDralero.class);
					startActivity(intent);
				}
				else if (AppContext.getDeviceModel() == DeviceModel.ME30) 
				{
					Intent intent = new Intent(IshuaFunc.this,
							KeyTestNewLand.class);
					startActivity(intent);
				}
				else if (AppContext.getDeviceModel() == DeviceModel.ME11) 
				{
					Intent intent = new Intent(IshuaFunc.this,
							KeyTestME11.class);
					startActivity(intent);
				}
				else if (AppContext.getDeviceModel() == DeviceModel.M1210) 
				{
					
				}
				break;
			}
			case 5: { // 刷卡器
				String deviceTypes = AppContext.getDeviceTypes();
				// Uses the same comma-separated format that buildFuncList counts; the parts go to
				// ChoseDevice as a CharSequence[] extra named "deviceTypes".
				String[] split = deviceTypes.split(",");
				Intent intent = new Intent(IshuaFunc.this, ChoseDevice.class);
				intent.putExtra("deviceTypes", (CharSequence[]) split);
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ishua_layout);

		TextView txtTitle = (TextView) findViewById(R.id.main_head_title);
		txtTitle.setText(R.string.tool_ishua_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list1);
		listView.setOnItemClickListener(new ItemClickListener());

		// The list is built once here, so a later change in bound state or device types shows only
		// after the activity is recreated.
		adapter = new FunctionListAdapter(IshuaFunc.this);
		adapter.setItems(buildFuncList());
		listView.setAdapter(adapter);

	}

	
	protected void onPause() {
		CommonUtils.dismissLoading();
		super.onPause();

		// Clears the active flag of whichever of ME11 or M1210 is the current model; other models
		// are left alone.
		if (AppContext.getDeviceModel() == DeviceModel.ME11) 
		{

			AppContext.setMe11Active(false, IshuaFunc.this);

		} 
		else if (AppContext.getDeviceModel() == DeviceModel.M1210) 
		{
			
			AppContext.setM1210Active(false, IshuaFunc.this);
		}
	}

	protected void onResume() 
	{
		super.onResume();
		// For ME11 it clears the M1210 flag, re-sets the model and marks ME11 active; M1210 is the
		// mirror case. This restores what onPause cleared.
		if (AppContext.getDeviceModel() == DeviceModel.ME11) 
		{
			AppContext.setM1210Active(false, IshuaFunc.this);
			AppContext.setDeviceModel(IshuaFunc.this, DeviceModel.ME11);
			AppContext.setMe11Active(true, IshuaFunc.this);

		} 
		else if (AppContext.getDeviceModel() == DeviceModel.M1210) 
		{
			AppContext.setMe11Active(false, IshuaFunc.this);
			AppContext.setDeviceModel(IshuaFunc.this, DeviceModel.M1210);
			AppContext.setM1210Active(true, IshuaFunc.this);
		}
	}

}
