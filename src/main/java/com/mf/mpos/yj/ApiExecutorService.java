/*
 * Runs methods of a caller object on one background thread through reflection. run() builds a
 * LongTask that records the name of the method that called run(), then looks up and invokes the
 * caller's public method of that name, using parameter types derived from the arguments. Any
 * argument with a public one-parameter OnReturn method is pulled out as a listener. After the
 * call, the listener gets the result on the main thread while the worker blocks in WaitRet.
 * Because the executor has a single thread, tasks run one at a time in submission order.
 */
package com.mf.mpos.yj;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApiExecutorService {
	
	ExecutorService service = Executors.newSingleThreadExecutor();
	Context appcxt;
	String longTaskReturnFuncName = "OnReturn";
	Object longTaskObj = null;
	/**
	 * Shared between the worker and the main-thread runnable; WaitRet loops until it becomes
	 * non-null, so the posted runnable must store a non-null value.
	 */
	Object uiret = null;
	
	public ApiExecutorService(Object caller,Context context){
		appcxt = (Context)context.getApplicationContext();
		longTaskObj = caller;
	}
	
	public void SetRet(Object ret){
		uiret = ret;
	}
	
	/**
	 * Polls every 100 ms and keeps looping after an interrupt. Calling it on the main thread would
	 * block the looper that must run the runner, so it is only used from the worker.
	 */
	public Object WaitRet(Runnable runner){
		uiret = null;
		mainLooperPost(runner);
		
		while(uiret==null)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
		return uiret;
	}
	
	public void mainLooperPost(Runnable runner)
	{
		new Handler(appcxt.getMainLooper()).post(runner);
	}
	
	/**
	 * The Future always resolves to null because call() returns null; the result reaches the
	 * caller only through a listener's OnReturn.
	 */
	public Future<Object> run(Object ...args){
		LongTask task = new LongTask(args);
		return service.submit(task);
	}

	private class LongTask implements Callable<Object> {
	
		Method onreturn;
		Object slistener,ret;
		Object[] args ;
		String funcname;
		int argslen = 0;
		public LongTask(Object ...args)
		{
			ret = null;
			slistener = null;
			// name of the method that called run(), invoked later on longTaskObj
			funcname = new Exception().getStackTrace()[2].getMethodName();
			this.args = new Object[args.length];
			int n =0;
			// Keeps non-listener arguments in order and drops listeners; with several listeners
			// the last one wins. For example, run(5, "x", l) gives args {5, "x"} and argslen 2.
			for(Object t : args){
				Method onrf = (t == null) ? null : getOnReturn(t);
				if(onrf != null){
					onreturn = onrf;
					slistener = t;
				}else{
					this.args[n++] = t;
					argslen++;
				}
			}
		}
		
		@Override public Object call() throws Exception {
			Log.w("LongTask", funcname+" start");
			
			Method func = null; 

			try {
				func = longTaskObj.getClass().getMethod(funcname,getparameterTypes());
				// Only 0 to 12 arguments are dispatched; any other count makes no call. Lookup or
				// invocation failures are printed, ret stays null, and a listener still receives
				// null.
				switch(argslen){
				case 0: ret = func.invoke(longTaskObj);
				break;
				case 1: ret = func.invoke(longTaskObj,args[0]);
				break;
				case 2: ret = func.invoke(longTaskObj,args[0],args[1]);
				break;
				case 3: ret = func.invoke(longTaskObj,args[0],args[1],args[2]);
				break;
				case 4: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3]);
				break;
				case 5: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4]);
				break;
				case 6: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5]);
				break;
				case 7: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6]);
				break;
				case 8: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6],args[7]);
				break;
				case 9: ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6],args[7],args[8]);
				break;
				case 10:ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6],args[7],args[8],args[9]);
				break;
				case 11:ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6],args[7],args[8],args[9],args[10]);
				break;
				case 12:ret = func.invoke(longTaskObj,args[0],args[1],args[2],args[3],args[4],
						args[5],args[6],args[7],args[8],args[9],args[10],args[11]);
				break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(slistener != null){
				WaitRet(new Runnable(){

					@Override
					public void run() {
						try {
							onreturn.invoke(slistener, ret);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
						// Storing funcname, which is non-null, releases the worker blocked in
						// WaitRet.
						uiret = funcname;
					}});
			}
			
			Log.w("LongTask", funcname+" exit");
			return null;
		}

		/**
		 * Returns the first public method named OnReturn that takes exactly one parameter, or null
		 * if there is none.
		 */
		Method getOnReturn(Object c){
			Method onreturn = null;
			Method[] methods = c.getClass().getMethods();
			for(Method m : methods){
				if(m.getName().equals(longTaskReturnFuncName)){
					Class<?>[] parameterTypes = m.getParameterTypes();
					if(parameterTypes.length == 1){
						onreturn = m;
						break;
					}
				}
			}				
			return onreturn;
		}
		
		Class<?>[] getparameterTypes(){
			Class<?>[] pat = new Class<?>[argslen];
			for(int i=0;i<argslen;i++){
				// Wrapper classes become primitives, so Integer 5 matches a method taking int but
				// not one taking Integer. A null argument throws here, and call() catches it.
				pat[i] = args[i].getClass();
			
				if( pat[i].getName().equals("java.lang.Long") ) pat[i] = long.class;
				else if( pat[i].getName().equals("java.lang.Integer") )	pat[i] = int.class;
				else if( pat[i].getName().equals("java.lang.Boolean") )	pat[i] = boolean.class;
				else if( pat[i].getName().equals("java.lang.Float") ) pat[i] = float.class;
				else if( pat[i].getName().equals("java.lang.Byte") ) pat[i] = byte.class;
				else if( pat[i].getName().equals("java.lang.Short") ) pat[i] = short.class;
				else if( pat[i].getName().equals("java.lang.Character") ) pat[i] = char.class;
				else if( pat[i].getName().equals("java.lang.Double") ) pat[i] = double.class;
			}
			return pat;
		}
	}
}
