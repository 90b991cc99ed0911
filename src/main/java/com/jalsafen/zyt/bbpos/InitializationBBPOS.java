/*
 * Registers the connected card reader with the server and shows the outcome. onCreate restores the
 * login keys and calls checkDevice, which either starts requestInitialization on a worker thread
 * or queues an error message and a delayed finish. Every result returns to handler on the main
 * thread: 100 carries the parsed reply, 32 a WSError, and -100 and -200 mark failures. A
 * successful reply stores the shop number, terminal code, device model and the initialized flag,
 * then swaps in the result layout.
 */
package com.jalsafen.zyt.bbpos;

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
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.BBPOSInitializationResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;

import java.util.HashMap;
import java.util.Map;

public class InitializationBBPOS extends Activity {

	private TextView initialingLabel;
	private Button backButton;
	// 控制线程是否有效,默认有效
	private boolean active = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
		setContentView(R.layout.initialization_layout);
		initViews();
		checkDevice();
	}
	
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			active = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	@Override
	protected void onPause() {
		// Blocks the main thread for one second before the pause continues; an interrupt is only
		// printed.
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	private void initViews() {
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.bbpos_face);
		initialingLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				active = false;
				finish();
			}
		});
	}
	
	private void showResult(boolean success, String msg) {
		active = false;
		// Replacing the content view discards the old views, so the button and label are looked up
		// again in the new layout; this back button only finishes.
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.bbpos_face);
		backButton = (Button) findViewById(R.id.back);
		initialingLabel = (TextView) findViewById(R.id.initialing_label);
		initialingLabel.setText(msg);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * checkDevice:校验设备SDK连接状态
	 * @return: void 		返回类型
	 */
	private void checkDevice() {
		//  检测SDK连接状态
		if( AppContext.deviceConnected){
			// Connected with no serial number reports -100, which toasts and finishes at once. Not
			// connected reports -200, which shows the failure layout. Both also close after one
			// second through finishDelayed.
			if(active){
				if(!TextUtils.isEmpty(AppContext.getSerialNumber())){
					// 请求后台初始化
					requestInitialization();
				}else{
					MessageSender.sendMessage(handler, -100, getString(R.string.connect_device_tips));
					finishDelayed();
				}
			}
		}else{
			MessageSender.sendMessage(handler, -200, getString(R.string.connect_device_tips));
			finishDelayed();
		}
	}
	
	/**
	 * finishDelayed:延迟关闭当前Activity
	 * @return: void 		返回类型
	 */
	private void finishDelayed() {
		// Posted on handler, so it runs only while handler is set; the one-second delay lets the
		// queued result message show first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -200:
				final String resultMsg= (String)msg.obj;
				AppContext.setInitialized(InitializationBBPOS.this, false);
				active = false;
				showResult(false, getString(R.string.init_failed, resultMsg));
				break;
			case 100:
				BBPOSInitializationResult result = (BBPOSInitializationResult) msg.obj;
				AppLog.debug("OPERATE_SUCCESS---" + result.resultCode);
				// Only resultCode "00" saves the shop number and terminal code returned by the
				// server and marks the app initialized; any other code marks it not initialized
				// and shows resultMsg in the failure text.
				if("00".equals(result.resultCode)){
					// 保存终端编码和商户号
					AppContext.saveShopNo(InitializationBBPOS.this, result.shopNo);
					AppContext.saveTerminalCode(InitializationBBPOS.this, result.posCati);
					
					AppContext.setInitialized(InitializationBBPOS.this, true);
					AppContext.firstRunFlag = true;
					AppContext.saveDeviceModel(InitializationBBPOS.this,DeviceModel.M1210);
					active = false;
					showResult(true, getString(R.string.init_success));
				}else{
					final String msg2=result.resultMsg;
					AppContext.setInitialized(InitializationBBPOS.this, false);
					active = false;
					showResult(false,getString(R.string.init_failed,msg2));
				}
				break;

			case 32:// 服务器错误
				// Some error codes lead to the login screen or the shared error display, and
				// others go to CommonUtils.handleError, with a toast when it does not handle them.
				// A null error toasts a generic server text, and in every branch the screen then
				// closes.
				WSError error  = (WSError)msg.obj;
				if(error!=null){
					// 商户未登录
					if(error.getErrCode()==1360){
						if("123".equals(error.getMessage())){
							Intent intent2 = new Intent(InitializationBBPOS.this,UILogin.class);
							startActivity(intent2);
						}else{
							MessageSender.showError(InitializationBBPOS.this, error);
						}
					}else{
						if(!CommonUtils.handleError(InitializationBBPOS.this,error)){
							CommonUtils.showToast(InitializationBBPOS.this,error.getMessage());
						}
					}
				}else{
					CommonUtils.showToast(InitializationBBPOS.this, "后台服务异常");
				}
				finish();
				break;

			case -100:
				CommonUtils.showToast(InitializationBBPOS.this, "请求失败");
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * requestInitialization:请求后台数据
	 * @return: void 		返回类型
	 */
	private void requestInitialization() {
		new Thread() {
			public void run() {
				try {
					Map<String,String> paramMap = new HashMap<String,String>();
					// Sends the serial number as s, the company name as c and the login values oc,
					// pm and lk; here the second post argument is empty.
					paramMap.put("s", AppContext.getSerialNumber());
					paramMap.put("c", AppContext.getCompanyName());
					paramMap.put("oc", AppContext.getOcValue());
					paramMap.put("pm", AppContext.getTfjDeviceUid());
					paramMap.put("lk", AppContext.getLkValue());
					
					String postResult = HttpUtil.post(paramMap, "", "https://v.pay.example/mes/bb/si");
					BBPOSInitializationResult tr = JsonResponseParser.parseBbposInit(postResult);
					MessageSender.sendMessage(handler, 100, tr);
					
				} catch(WSError e){
					MessageSender.sendMessage(handler, 32, e);
				}catch (Exception e) {
					MessageSender.sendMessage(handler, -100);
				}
			}
		}.start();
	}
}
