/*
 * Reports counts of successful and failed operations in two categories, kept by AppContext, to a
 * remote endpoint as form parameters. Each intent first asks shouldSend whether the success share
 * of the second pair of counters is above 0.3. Only then are all four counters read and posted.
 * Depending on the outcome, the last send time is stamped and the counters are reset through
 * AppContext.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报ME11统计信息
 */
public class ME11StatisticService extends IntentService {
	
	public ME11StatisticService() {
		super("ME11StatisticService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// When the check fails, the else branch at the end stamps the current time and resets the
		// counters without posting anything.
		boolean sendStatus = shouldSend();
		if(sendStatus){
			Map<String, String> postParams;
			try {
				int mrSuccessCount = AppContext.getMrSuccessCount();
				int mrFailCount = AppContext.getMrFailCount();
				
				int msSuccessCount = AppContext.getMsSuccessCount();
				int msFailCount = AppContext.getMsFailCount();
				
				// Nothing has been counted since the last reset, so only the send time is updated
				// and the counters are left untouched.
				if(mrSuccessCount == 0 && mrFailCount == 0 && msSuccessCount == 0 && msFailCount == 0){
					AppLog.info("me11 statistic param all is 0,then don't send");
					AppContext.saveLastSendTime(this,System.currentTimeMillis());
					
				}else{
					AppLog.info("me11 statistic start...");
					postParams = new HashMap<String, String>();
					postParams.put("di", AppContext.getTfjDeviceUid());
					postParams.put("ot", "ANDROID");
					postParams.put("cn", AppContext.getCompanyName());
					
					postParams.put("rc", String.valueOf(mrSuccessCount));
					postParams.put("rfc", String.valueOf(mrFailCount));
					postParams.put("sc", String.valueOf(msSuccessCount));
					postParams.put("sfc", String.valueOf(msFailCount));
					
					postParams.put("sv", AppContext.appVersionName);
					
					String append = "";
					String api = "https://service.payment.example/mes/masc/sm";
					// append is empty here, while the registration service passes the lk value in
					// the same position.
					String result = HttpUtil.post(postParams, append, api);
					boolean res = JsonResponseParser.isResultOk(result);
					
					// Counters are reset only after the server reports success; on failure 0 is
					// stored as the last send time and the counts are kept.
					if(res){
						AppLog.error("me11 statistic send success");
						AppContext.saveLastSendTime(this, System.currentTimeMillis());
						AppContext.resetStatistics(this);
					}else{
						AppContext.saveLastSendTime(this, 0L);
					}
				}
				
			} catch (WSError e) {
				// A WSError or any other exception is only logged, and neither the send time nor
				// the counters change.
				AppLog.info("ME11StatisticService :" + e.toString());
			}catch(Exception e){
				AppLog.error("final err,",e);
			}
			
		}else{
			AppLog.error("me11 statistic send success");
			AppContext.saveLastSendTime(this, System.currentTimeMillis());
			AppContext.resetStatistics(this);
		}
		stopSelf();
		
	}
	/**
	 * 成功次数在总次数中的占比大于0.3时才上报
	 */
	private boolean shouldSend(){
		// Only the second pair of counters decides: 4 successes and 6 failures give a ratio of
		// 0.40, above 0.3, so this returns true, while 3 and 7 give 0.30, which is not greater, so
		// it returns false.
		boolean send = false;
		
		int msSuccessCount = AppContext.getMsSuccessCount();
		int msFailCount = AppContext.getMsFailCount();
		try{
			String db = "0.3";
			Double min = Double.parseDouble(db);
			Double mss = Double.valueOf(String.valueOf(msSuccessCount));
			Double msf = Double.valueOf(String.valueOf(msFailCount));
			Double sum = MathUtil.add(mss, msf);
			double ta = MathUtil.divide(mss, sum, 2);
			Double ii = Double.valueOf(ta);
			
			if(ii > min){
				send = true;
			}
		}catch(Exception e){
			// Any failure in the arithmetic leaves send false, so the caller takes its no-send
			// branch.
			AppLog.error("calculation-ME11--ERR");
		}
		
		
		return send;
	}
	
}
