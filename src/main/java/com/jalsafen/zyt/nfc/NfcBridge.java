/*
 * Static entry points for driving NFC reads from an activity. init stores the activity, creates
 * the singleton, finds its msgResult method and builds the NfcDispatcher that startDispatch,
 * onNewIntent and stopDispatch all use, so init must run first. onNewIntent passes the singleton
 * as the callback, and onResult forwards text to msgResult.
 */
package com.jalsafen.zyt.nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.io.IOException;
import java.lang.reflect.Method;

public class NfcBridge implements NfcCallback {
	private static Activity activity;
	private static NfcDispatcher dispatcher;
    public static NfcBridge instance;
    private Method resultMethod;
    
    private NfcBridge(Activity activity) {
    	NfcBridge.activity = activity;
      
    }
    
    /**
	 * 开启NFC设备的查询任务
	 */
	public static void startDispatch() {

		dispatcher.resumeDispatch();

	}

	/**
	 * 初始化单例并查找Activity中的msgResult回调方法
	 * 
	 * @param context
	 */
	public static void init(Activity context) {
		activity = context;
		if (instance == null) {
			synchronized (NfcBridge.class) {
				if (instance == null) {
					instance = new NfcBridge(context);
				}
			}
		}
		 // Runs on every init, so each call rescans the current activity and replaces the
		 // dispatcher.
		 instance.findResultMethod();

	}

	/**
	 * 处理NFC Tag接近时传入的Intent
	 * 
	 * @param intet
	 */
	public static void onNewIntent(Intent intet) {
		try {
			// Reassigned before every readTag call, replacing whatever value an earlier read left
			// in the shared cache.
			NfcSessionCache.selectPseCommand = "00A404000E325041592E5359532E4444463031";
			dispatcher.readTag(intet, instance);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 关闭NFC设备的查询任务
	 */
	public static void stopDispatch() {
		try {
			dispatcher.pauseDispatch();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void findResultMethod(){
		try {
			System.out.println(
			        "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&" + "dataValue:" + "msgResult");
			// getDeclaredMethods skips inherited methods, so msgResult must be declared on the
			// activity's own class; if several share the name, the last match wins.
			Method[] methods= activity.getClass().getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				System.out.println(methods[i].getName() + "<>");
				if("msgResult".equals(methods[i].getName())){
					resultMethod=methods[i];
					SparseArray<String> kuCuns=new SparseArray<String>();
					kuCuns.append(0,"12");
					
				}
			}
			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&"+"ac:"+activity.getClass().getSimpleName());
			dispatcher=new NfcDispatcher(activity);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onResult(String result) {
		 
	try {
			System.out.println("传递回来值得了");
			SparseArray<String> kuCuns=new SparseArray<String>();
			kuCuns.append(0,result);
		// msgResult receives a SparseArray holding the result at key 0 plus the integer 1, so its
		// parameters must accept those two arguments.
		resultMethod.invoke(activity, kuCuns,1);
		
	} catch (Exception e) {
				e.printStackTrace();
		
		}
	}
	
	@Override
	public void onTagRead(EmvCardSession.BankCardInfo bankCardInfo) {
		
	}
 

	@Override
	public void onError(String msg) {
		
	}
	

}
