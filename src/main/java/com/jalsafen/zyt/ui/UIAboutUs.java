/*
 * Shows the about screen with the version label, a button that opens a web page and a button that
 * checks for updates on a background thread. The update check posts its parameters, parses the
 * reply into an AppUpdateResult and hands it to handleUpdateResult, which picks the update screen
 * or a "no update" message from updateType. Any exception in that thread is logged and becomes a
 * WSError sent as message 32 to messageHandler. The handler dismisses the loading indicator and
 * reacts by error code. onCreate must set the layout before initViews, because initViews looks up
 * the views.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.AppUpdateResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * 关于我们
 */
public class UIAboutUs extends Activity implements OnClickListener {
    /**
     * Created at field initialisation, so it is bound to the looper of the thread that builds the
     * activity. Every message dismisses the loading indicator first, whatever its what value.
     */
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            CommonUtils.dismissLoading();

            switch (msg.what) {
            // Only what 32 is handled. checkAppUpdate always sends a WSError built with code 33
            // and an empty message, so on that path neither 790 nor 784 matches and the last
            // branch runs.
            case 32 : // 检查更新失败
                WSError err = (WSError) msg.obj;
                // For code 790 the login state is cleared and UILogin is started before exitApp is
                // called on ActivityStack.
                if (err.getErrCode() == 790) {
                    // 登录失效，返回登录页
                    CommonUtils.showMessage(UIAboutUs.this, AppContext.appRouter.resolveMessage(err.getMessage(), ErrorCategory.LT));
                    AppContext.clearLoginState(UIAboutUs.this);
                    startActivity(new Intent(UIAboutUs.this,UILogin.class));
                    ActivityStack.getInstance().exitApp();
                } else if (err.getErrCode() == 784) {
                	MessageSender.showOfflineNotice(UIAboutUs.this, err);
                } else {
                    // The raw message is shown only when handleError returns false.
                    if (!CommonUtils.handleError(UIAboutUs.this, err)) {
                    	CommonUtils.showMessage(UIAboutUs.this, err.getMessage());
                    }

                }
                break;
            }
        }
    };

    private void initViews() {
    	((TextView)findViewById(R.id.main_head_title)).setText(R.string.sage_center_ab_titile);
    	findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
    	findViewById(R.id.main_head_back).setOnClickListener(this);
    	
        // 关于我们
        findViewById(R.id.safe_about_gfwz).setOnClickListener(this);
        findViewById(R.id.safe_about_check).setOnClickListener(this);

        TextView versionCode2 = (TextView) findViewById(R.id.safe_about_tittl2);
        // The label is "V" followed by appVersionName, e.g. "1.2.0" is shown as "V1.2.0".
        versionCode2.setText("V" + AppContext.appVersionName);
    }    

    /**
     * updateType is compared as text through ""+, so a numeric or a string field matches the same
     * way. "2" is a forced update and "1" an optional one; "0" shows the no-update message, and
     * any other value does nothing beyond dismissing the loading indicator.
     */
    private void handleUpdateResult(final AppUpdateResult result) {
    	CommonUtils.dismissLoading();
 
    	if("2".equals(""+result.updateType)){//需要强制更新
    		// Stores 0 through setAutValue. UIAppStart subtracts getAutValue from the current time
    		// and starts the update service when the gap exceeds six hours, so a zero makes that
    		// gap large.
    		AppContext.setAutValue(UIAboutUs.this, 0L);//清除更新检查时间标识
    		Intent startUpdate = new Intent();
    		startUpdate.putExtra("URL", result.updateUrl);
			startUpdate.putExtra("isForce", true);
			startUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startUpdate.setClass(UIAboutUs.this, UIAppUpdate2.class);
	        startActivity(startUpdate);
    	}else if("1".equals(""+result.updateType)){//不强制更新
    		Intent startUpdate = new Intent();
    		startUpdate.putExtra("URL", result.updateUrl);
			startUpdate.putExtra("isForce", false);
			startUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startUpdate.setClass(UIAboutUs.this, UIAppUpdate2.class);
	        startActivity(startUpdate);
    	}else if("0".equals(""+result.updateType)){//不需要更新
    		CommonUtils.showMessage(this, getString(R.string.app_update_no_update));
    	}
    }

    // 检查软件更新
    private void checkAppUpdate() {
        // The indicator shown here is dismissed either in handleUpdateResult or by messageHandler
        // when the thread fails.
        CommonUtils.showLoading(this);

        new Thread() {
            @Override
            public void run() {
            	try {
          		 // Every key is sent, even those with empty values.
          		 Map<String,String> paramsMap = new HashMap<String, String>();
          		 paramsMap.put("customerNo", AppContext.getCompanyName());
          		 paramsMap.put("appType", AppContext.getAppNotice());
          		 paramsMap.put("osType", "Android");
          		 paramsMap.put("appVersion", AppContext.appVersionName);
          		 paramsMap.put("externalId", "");//外部id
          		 paramsMap.put("carrier", "");//运营商
          		 paramsMap.put("deviceModel", "");//手机型号
          		 paramsMap.put("networkType", "");//网络类型
          		 paramsMap.put("osVersion", "");//操作系统版本
          		 paramsMap.put("resolution", "");//分辨率
          		 
            		// A blocking network call, which is why it runs in a separate thread;
            		// getLkValue is passed as the second argument.
            		String ret = HttpUtil.post(paramsMap, AppContext.getLkValue(), "https://app.payment.example/customerapp/appversion/getVersion");
            		AppUpdateResult info = JsonResponseParser.parseAppUpdate(ret);
            		// If the parser returned null, reading info.updateType here would throw, and
            		// the catch below would handle it like any other failure.
            		AppLog.debug("--------------"+info.updateType+info.updateUrl);
            		

            		handleUpdateResult(info);
          		
				} catch (Exception e) {
					AppLog.exception("checkAppUpdate", e);
					// The original exception is only logged; the handler receives a fresh error
					// with code 33 and an empty message.
					WSError err = new WSError(33, "");
					MessageSender.sendMessage(messageHandler, 32, err);
				}
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {       
        case R.id.safe_about_gfwz:
            //官方网站
        	Intent intent = new Intent();
        	// The fixed address goes to whatever app handles ACTION_VIEW, so the page opens
        	// outside this activity.
        	intent.setAction("android.intent.action.VIEW");
        	Uri content_url = Uri.parse("http://www.cnblogs.com");
        	intent.setData(content_url);
        	startActivity(intent);
        	break;
        case R.id.safe_about_check:
            //检查更新
        	checkAppUpdate();
        	break;
        case R.id.main_head_back:
        	this.finish();
        	break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		// The activity is registered with ActivityStack so that exitApp in messageHandler can
		// reach it.
		ActivityStack.getInstance().register(this);
		
		initViews();
	}
}
