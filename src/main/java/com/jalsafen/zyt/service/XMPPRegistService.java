/*
 * Registers this device with a remote messaging endpoint by posting the stored user name, company,
 * device uid and the oc and lk values. Whether the server accepted it is recorded through
 * AppContext.saveXmppRegistResult. The lk value is sent both as a parameter and as the append
 * argument of HttpUtil.post.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;

import java.util.HashMap;
import java.util.Map;

public class XMPPRegistService extends IntentService {
	
	public XMPPRegistService() {
		super("XMPPRegistService");

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			String XmppUserName = AppContext.getXunName();
			// With no stored user name nothing is posted and the result is saved as false.
			if(!TextUtils.isEmpty(XmppUserName)){
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("di", XmppUserName);
				postParams.put("p", "android");
				postParams.put("c", AppContext.getCompanyName());
				postParams.put("oc", AppContext.getOcValue());
				postParams.put("lk", AppContext.getLkValue());
				postParams.put("pm",AppContext.getTfjDeviceUid());
				String append = AppContext.getLkValue();
				String api = "https://service.payment.example/mes/xpc/xpr";
				String result = HttpUtil.post(postParams, append, api);
				boolean successful = JsonResponseParser
						.isResultOkChecked(result);
				AppLog.info("XMPPRegistService result:" + successful);
				AppContext.saveXmppRegistResult(this, successful);
			}else{
				AppLog.info("XMPPRegistService XmppUserName == null");
				AppContext.saveXmppRegistResult(this, false);
			}
		} catch (WSError e) {
			// On a WSError or other exception no result is saved, so whatever was stored before
			// stays in place.
			AppLog.info("XMPPRegistService :" + e.toString());
		}catch(Exception e){
			AppLog.error("final err,",e);
		}
		stopSelf();
		
	}
	
}
