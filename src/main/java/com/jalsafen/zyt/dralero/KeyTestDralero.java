/*
 * Drives loading of IC-card public keys or AID parameters from a payment server into a connected
 * card reader, and also reads device info, runs a firmware update and checks the link state. A key
 * or parameter run starts from a button: the reader's batch number is read, a query message lists
 * the entries on the server, each entry is then downloaded in its own message and written to the
 * reader, and a finish message closes the run. Network steps run on background threads and post
 * integer codes to the handler, which starts the next step on the main thread, while reader
 * callbacks chain steps directly. The run fields from mode to aidCleared are shared by every step
 * and returned to their start values by resetState.
 */
package com.jalsafen.zyt.dralero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.callback.PosCallback;
import com.dralero.command.VersionInfo;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringCodec;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestDralero extends Activity implements View.OnClickListener{

	/**
	 * Read by the query, download and finish messages and by handler case 110, and set only in
	 * onClick just before a run starts, so it must not change while a run is in flight.
	 */
	private int mode = 0;//0:添加公钥，1:添加参数
	private TextView resultText;
	private TextView progressText;
	private ProgressBar progressBar;
	/**
	 * 公钥索引,最多只能获得3个公钥
	 */
	private String pkIndexes[] = new String[3];
	
	/**
	 * Holds, for the slot of the same number in pkIndexes, the key record the server returned with
	 * its leading "31" removed; downloadNext fills it and writePublicKey reads it.
	 */
	private String pkData[] = new String[3];
	private int currentIndex = 0;//当前处于第几个索引
	
	/**
	 * The TreeSet keeps entries in string order and drops duplicates, so an entry listed on two
	 * pages is downloaded once; downloadNext always takes and removes the first one.
	 */
	private TreeSet<String> paramSet = new TreeSet<String>();
	//服务器已列出的AID个数，下一页查询从此开始
	private int aidsListed = 0;
	
	/**
	 * Only the most recently downloaded parameter record, again without its "31" prefix; each
	 * round overwrites it before writeParams converts it.
	 */
	private String paramData;
	/**
	 * 0 until the reader's AID list has been cleared in the current run, 1 after, so later rounds
	 * only add; resetState puts it back to 0.
	 */
	private int aidCleared = 0;
	/**
	 * While true, the back key shows a wait message instead of closing the screen.
	 */
	private boolean busy = false;

	/**
	 * Created on the main thread when the activity is built, so every case below runs on the main
	 * thread and may touch views, whichever thread posted the message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Cleared first for every message, so only case 200 leaves it true and any other
			// message, including an unrelated one, ends the busy state.
			busy = false;
			switch (msg.what) {
			case -1:
				CommonUtils.showMessage(KeyTestDralero.this, getString(R.string.error_net));
				break;
			case -2:
				CommonUtils.showMessage(KeyTestDralero.this, getString(R.string.error_phone_mac));
				break;
			case -3:
				CommonUtils.showMessage(KeyTestDralero.this, getString(R.string.error_msg_8583_mac));
				break;
				
			// The entry list has been parsed; start the first download round.
			case 100:
				downloadNext();
				break;
			case 101:
				CommonUtils.showMessage(KeyTestDralero.this,"IC_PK_QUERY_FAILED:"+(String)msg.obj);
				break;
			// A record has been downloaded and stored; write it to the reader with the writer that
			// matches the current mode.
			case 110:
				if(mode==0){
					writePublicKey();
				}else{
					writeParams();
				}
				break;
			case 111:
				resetState();
				CommonUtils.showMessage(KeyTestDralero.this,"IC_PK_DNLOD_FAILED:"+(String)msg.obj);
				break;
			// 120 and 121 end a run. They reset the index, buffers and AID-clear flag so the next
			// run starts at slot 0. Failures reported through 111 reset them too; 101 does not.
			case 120:
				resetState();
				if(mode==0){
					CommonUtils.showMessage(KeyTestDralero.this,"IC_PK_FINISH_SUCCESS");
				}else{
					CommonUtils.showMessage(KeyTestDralero.this,"IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case 121:
				resetState();
				if(mode==0){
					CommonUtils.showMessage(KeyTestDralero.this,"IC_PK_FINISH_FAILED:"+(String)msg.obj);
				}else{
					CommonUtils.showMessage(KeyTestDralero.this,"IC_PARAMS_FINISH_FAILED:"+(String)msg.obj);
				}
				break;
			// More parameter entries remain on the server; aidsListed has already been advanced,
			// so the next query asks for the following page.
			case 199:
				queryParams();
				break;
				
			case 200:
				busy =true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Integer division truncates: arg1 40 with arg2 100 shows "40 %", and 2 of 3 shows
				// "66 %".
				int i = msg.arg1 * 100 / msg.arg2;
				progressText.setText(i + " %");
				break;
			case 201:
				progressBar.setProgress(100);
				progressBar.setMax(100);
				progressText.setText("100%");
				resultText.setText("kernal update success");
				resultText.invalidate();
				break;
			case 202:
				resultText.setText("kernal update failed, code:" + msg.arg1);
				break;

			//on version refresh code.
			case 300:
				resultText.setText((String)msg.obj);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Builds the multi-line text for the version button; the key serial is shown as hex and the
	 * product id is converted to text by StringCodec.
	 */
	private String describeDevice(VersionInfo info)
	{
		return  new StringBuilder()
			.append("sn:" + info.getSerialNumber())
			.append(",\nvendorID:" + info.getVendorId())
			.append(",\nhardwareVer:" + info.getHardwareVersion())
			.append(",\nsoftwareVer:" + info.getSoftwareVersion())
			.append(",\nKSN:" + HexUtil.toHexString(info.getKeySerial()))
			.append(",\nMPOSModel:" +info.getDeviceModel())
			.append(",\nmodulesStatus:" + info.getHardwareStatus())
			.append(",\nisInit:" + info.isInitialized())
			.append(",\nproductId:" +StringCodec.toText(info.getProductId())).toString();
        
	}
	/**
	 * 
	 * 指出当前需要下载的pk
	 */
	private void parsePkIndexes(String distribution) {
        // Drops the two-character "31" prefix the caller has already checked, so the remainder
        // parses as TLV.
        String plain = distribution.substring(2, distribution.length());
		List<TlvEntry2> entres = TlvParser2.parse(plain);
		// i counts the 9F22 entries seen so far and is the slot the next one goes into.
		int i=0;
		StringBuilder sb = new StringBuilder();
		for (TlvEntry2 entry : entres) {
			if ("9F06".equals(entry.getTag())) {
				// The length parts "05" and "01" are fixed here rather than taken from the entry,
				// so with 9F06 value X and 9F22 value Y the slot reads "9F0605" X "9F2201" Y.
				sb.append("9F0605").append(entry.getValue());
			}
			if ("9F22".equals(entry.getTag())) {
				sb.append("9F2201").append(entry.getValue());
				// A fourth or later 9F22 entry grows both arrays by a slot. A 9F22 entry with no
				// 9F06 before it is stored without the 9F06 part.
				if (i == pkIndexes.length) {
					pkIndexes = Arrays.copyOf(pkIndexes, i + 1);
					pkData = Arrays.copyOf(pkData, i + 1);
				}
				pkIndexes[i] = sb.toString();
				i++;
				sb = new StringBuilder();
			}
		}
		AppLog.info("indexICPK[]:" + Arrays.toString(pkIndexes));
	}
	
	/**
	 * 添加公钥，参数为TLV
	 */
	private void addPublicKey(byte[] param) {
		// Code 2 with a record adds it; writePublicKey uses code 1 with null to clear before the
		// first key.
		AppContext.draleroApi.updatePublicKey(2, param, new PosCallback() {

			@Override
			public void onError(int errorCode, String message) {

				AppLog.error("添加公钥失败:errCode" + errorCode + ",msg:" + message);
				// Posting 111 resets the run state, so the next button press starts again at slot
				// 0.
				MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":F19")+ errorCode);
			}

			@Override
			public void onClose() {

				AppLog.info("添加公钥成功");
				// The key loop runs one round per parsed index. After the last round the finish
				// message is sent.
				currentIndex++;
				// Stops at the first empty slot: with two indexes parsed into the three-slot
				// array, slot 2 is null, so finish is sent after the second round.
				if (currentIndex < pkIndexes.length && pkIndexes[currentIndex] != null) {
					downloadNext();
				} else {
					sendParamFinish();
				}
			}
		});
	}

	/**
	 * Returns every run field to its start value and replaces both arrays with fresh three-slot
	 * ones, which undoes any growth made by parsePkIndexes; mode and busy are left alone.
	 */
	private void resetState() {
		currentIndex = 0;
		pkIndexes = new String[3];
		pkData = new String[3];
		paramSet.clear();
		aidsListed = 0;
		paramData="";
		aidCleared= 0;
	}

	private void parseParamList(String paramIndexesTlv){
		
		// After the prefix is dropped, splitting on "9F06" cuts just before each entry's tag, and
		// the tag is added back below: "9F06aa9F06bb" gives "", "aa", "bb", and the empty first
		// piece is skipped.
		String data = paramIndexesTlv.substring(2, paramIndexesTlv.length());
		String[] array = data.split("9F06");
		for(int i=0;i<array.length;i++){
			if("".equals(array[i]) || array[i]==null)continue;
			// Pieces containing "11223344" anywhere are left out of the set, so they are never
			// downloaded.
			if( !array[i].contains("11223344")){
				String value = "9F06"+array[i];
				paramSet.add(value);
			}
		}
		AppLog.info("indexICParams[]:"+paramSet.toString());
	}
	
	/**
	 * 添加aid
	 */
	private void addAids(byte[] param) {

		// Same pattern as addPublicKey for parameter records; success continues the loop and
		// failure goes to 111.
		AppContext.draleroApi.updateAid(2, param, new PosCallback() {

			@Override
			public void onError(int errorCode, String message) {

				AppLog.error("添加AID失败" + ":errCode" + errorCode + ",msg:" + message);
				MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":F18")
						+ AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode), ErrorCategory.ST));
			}

			@Override
			public void onReset() {
				

				AppLog.info("添加AID成功");
				// downloadNext removes each entry before downloading it, so an empty set here
				// means the record just written was the last one.
				if (!paramSet.isEmpty()) {
					downloadNext();
				} else {
					sendParamFinish();
				}

			}
		});
	}

	/**
	 * Runs on the main thread through case 110. Slot 0 clears the reader's keys first and then
	 * adds, and later slots add directly, so the clear happens once per run before the first key.
	 */
	private void writePublicKey() {
		
		AppLog.info("write pk:" + pkData[currentIndex]);
		// Converted before the clear call because the callback that adds the key needs it as a
		// final local.
		final byte[] param = HexUtil.toBytes(pkData[currentIndex]);
		if( currentIndex == 0){
			AppContext.draleroApi.updatePublicKey(1, null, new PosCallback() {
				@Override
				public void onError(int errorCode, String message) {
					
					AppLog.error("清除公钥失败:errCode" + errorCode + ",msg:" + message);
					MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":F17")+AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode),ErrorCategory.ST));
				}
				@Override
				public void onClose() {
					
					AppLog.info("清除公钥成功");
					addPublicKey(param);
				}
			});
		}else{
			addPublicKey(param);
		}
	}
	
	
	/**
	 * Works like writePublicKey, but with no slot number to test, the aidCleared flag decides
	 * whether the reader's AID list must be cleared first.
	 */
	private void writeParams() {

		AppLog.info("write param:" + paramData);
		final byte[] param = HexUtil.toBytes(paramData);
		if( aidCleared ==0){
			AppContext.draleroApi.updateAid(1, null, new PosCallback() {
				
				@Override
				public void onError(int errorCode, String message) {
					
					AppLog.error("清除aids失败:errCode" + errorCode + ",msg:" + message);
					MessageSender.sendMessage(handler, 111, getString(R.string.error_call_dev, ":F18")+AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode),ErrorCategory.ST));
				}
				@Override
				public void onReset() {
					
					AppLog.info("清除aids成功");
					addAids(param);
					// Marks the clear as done so the later rounds of this run skip it.
					aidCleared = 1;
				}
			});
		}else{
			addAids(param);
		}
	}
	
	/**
	 * Reports the end of a run to the server on a new thread, using network code 371 for keys or
	 * 381 for parameters. An accepted reply posts 120, and a refusal or unexpected error posts
	 * 121. Both reset the run state, but the socket and ItemIndexException paths post -1, -2 or
	 * -3, which only show a message and leave the state as it was.
	 */
	private void sendParamFinish(){
		
		new Thread() {

			public void run() {
				Iso8583Message m8583 = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				m8583.setIsoData(TransType.IC_PK_PARAM_FINISH);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				bean.setCardAcceptorId(AppContext.getSecurityCode());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if (mode == 0) {
					bean.setNetMngInfoCode("371");
				} else {
					bean.setNetMngInfoCode("381");
				}
				m8583.setUnionPay(bean);

				try {
					byte[] data = MessageBuilder.buildMessage(m8583, null);
					RequestTransBean request = new RequestTransBean();
					request.field5 = AppContext.getTfjDeviceUid();
					request.loginKey = AppContext.getLkValue();
					request.macKey = AppContext.getMkValue();
					request.operatorCode = AppContext.getOcValue();
					request.setData(data);
					TransHandler sender = new TransHandler();
					ResponseTransBean response = sender.send(request);
					AppLog.info("debug-31 keyTest,phoneMsgReturnCode:" + response.responseCode);
					// The check has two levels: the transport code in the response must be "00",
					// and then field 39 of the parsed reply must also be "00".
					if ("00".equals(response.responseCode)) {
						UnionPayBean retBean = Iso8583Parser.parse(response.msg8583, null);
						if ("00".equals(retBean.responseCode)) {
							MessageSender.sendMessage(handler, 120);
						} else {
							AppLog.info("debug-32 keyTest,field39:" + retBean.responseCode);
							MessageSender.sendMessage(handler, 121, "dld,f39:" + retBean.responseCode);
						}
					} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
						AppLog.error("debug-33 keyTest...");
						MessageSender.sendMessage(handler, 121, getString(R.string.error_phone_mac));
					} else {
						AppLog.error("debug-34 keyTest");
						MessageSender.sendMessage(handler, 121, getString(R.string.error_other_code));
					}
				}catch (SocketCoreException e1) {
					AppLog.error("debug-35 keyTest", e1);
					MessageSender.sendMessage(handler, -1);
				} catch (ItemIndexException e2) {
					AppLog.error("debug-36 keyTest", e2);
					// An ItemIndexException with index 1 shows the phone MAC text (-2), and any
					// other index shows the 8583 MAC text (-3).
					if (1 == e2.index) {
						MessageSender.sendMessage(handler, -2);
					} else {
						MessageSender.sendMessage(handler, -3);
					}
				} catch (Exception e3) {
					AppLog.error("debug-37 keyTest", e3);
					MessageSender.sendMessage(handler, 121, getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	
	/**
	 * Fetches one record per call on a new thread: code 370 sends the current key index, and code
	 * 380 sends the first remaining parameter entry. The reply data must start with "31"; the rest
	 * is stored and 110 is posted, otherwise 111 ends the run.
	 */
	private void downloadNext() {

		new Thread() {

			public void run() {
				Iso8583Message m8583 = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				m8583.setIsoData(TransType.IC_PK_PARAM_DOWNLOAD);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				bean.setCardAcceptorId(AppContext.getSecurityCode());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if (mode == 0) {
					bean.setNetMngInfoCode("370");
					AppLog.info("currPKindex:"+pkIndexes[currentIndex]);
					bean.setSwitchingData(pkIndexes[currentIndex]);
				} else {
					bean.setNetMngInfoCode("380");
					// Taken and removed before the network call, so a failed download is not
					// retried within the run.
					String currParamdIndex = paramSet.first();
					AppLog.info("currParamdIndex:"+currParamdIndex);
					bean.setSwitchingData(currParamdIndex);
					paramSet.remove(currParamdIndex);
				}
				m8583.setUnionPay(bean);
				
				try {
					byte[] data = MessageBuilder.buildMessage(m8583, null);
					RequestTransBean request = new RequestTransBean();
					
					request.field5 = AppContext.getTfjDeviceUid();
					request.loginKey = AppContext.getLkValue();
					request.macKey = AppContext.getMkValue();
					request.operatorCode = AppContext.getOcValue();
					request.setData(data);
					TransHandler sender = new TransHandler();
					
					
					ResponseTransBean response = sender.send(request);

					AppLog.info("debug-1 keyTest,phoneMsgReturnCode:"+response.responseCode);
					if ("00".equals(response.responseCode)) {
						UnionPayBean retBean = Iso8583Parser.parse(response.msg8583, null);
						if ("00".equals(retBean.responseCode)) {
							String distributionData = retBean.getSwitchingData();
							if( distributionData !=null){
								if(mode == 0){
									if (distributionData.startsWith("31")) {
										pkData[currentIndex] = distributionData.substring(2, distributionData.length());
										// 公钥下载，调中设备写入
										MessageSender.sendMessage(handler, 110);
									} else {
										MessageSender.sendMessage(handler, 111, "no pk. curr index:"+currentIndex);
									}
								}else{
									if (distributionData.startsWith("31")) {
										paramData = distributionData.substring(2, distributionData.length());
										MessageSender.sendMessage(handler, 110);
									} else {
										MessageSender.sendMessage(handler, 111, "no pk. curr index:"+currentIndex);
									}
								}
							}else{
								MessageSender.sendMessage(handler, 111, "no pk.. curr index:"+currentIndex);
							}
						} else {
							AppLog.info("debug-12 keyTest,field39:" + retBean.responseCode);
							MessageSender.sendMessage(handler, 111, "dld,f39:" + retBean.responseCode);
						}
					} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
						AppLog.error("debug-13 keyTest...");
						MessageSender.sendMessage(handler, 111, getString(R.string.error_phone_mac));
					} else {
						AppLog.error("debug-14 keyTest");
						MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
					}
				} catch (SocketCoreException e1) {
					AppLog.error("debug-15 keyTest", e1);
					MessageSender.sendMessage(handler, -1);
				} catch (ItemIndexException e2) {
					AppLog.error("debug-16 keyTest", e2);
					if (1 == e2.index) {
						MessageSender.sendMessage(handler, -2);
					} else {
						MessageSender.sendMessage(handler, -3);
					}
				} catch (Exception e3) {
					AppLog.error("debug-17 keyTest", e3);
					MessageSender.sendMessage(handler, 111, getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	
	/**
	 * Reads the batch number from the reader, stores it for all three message kinds, and then
	 * starts the list query; a reader error posts 101, which shows the error but does not reset
	 * the run state.
	 */
	private void queryBatchNo(){
		
		AppContext.draleroApi.getBatchNo(new PosCallback() {
			
			@Override
			public void onWarning(String batchNo) {
				
				// The reported batch number needs at least six characters, or substring throws
				// inside the callback. queryParams starts its own worker thread, so the extra
				// thread here only launches it.
				AppContext.batchNo = batchNo.substring(0, 6);
				new Thread() {
					public void run() {
						queryParams();
					};
				}.start();
			}


			@Override
			public void onError(int errorCode, String message) {
				
				AppLog.info("流水批次获取失败：code:" + errorCode +"msg"+ message);
				MessageSender.sendMessage(handler,101, getString(R.string.error_call_dev, ":F20")+
						 AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode),ErrorCategory.ST));
			}
			
		});
	}
	

	/**
	 * Asks the server for the entry list, with code 372 for keys or 382 for parameters. A key list
	 * arrives in one reply, while a parameter list may arrive in pages, each page coming back
	 * through case 199.
	 */
	private void queryParams() {
	
		new Thread() {

			public void run() {
				Iso8583Message m8583 = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				m8583.setIsoData(TransType.IC_PK_PARAM_QUERY);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				bean.setCardAcceptorId(AppContext.getSecurityCode());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if (mode == 0) {
					bean.setNetMngInfoCode("372");
				} else {
					bean.setNetMngInfoCode("382");
				}
				// "1" and the two-digit number of AIDs listed so far, ASCII as hex: "313030" for keys
				// and the first AID page.
				bean.setSwitchingData("313" + aidsListed / 10 + "3" + aidsListed % 10);
				m8583.setUnionPay(bean);
				
				try {
					byte[] data = MessageBuilder.buildMessage(m8583, null);
					RequestTransBean request = new RequestTransBean();
					
					request.field5 = AppContext.getTfjDeviceUid();
					request.loginKey = AppContext.getLkValue();
					request.macKey = AppContext.getMkValue();
					request.operatorCode = AppContext.getOcValue();
					request.setData(data);
					TransHandler sender = new TransHandler();
					
					
					ResponseTransBean response = sender.send(request);

					AppLog.info("debug-1 keyTest,phoneMsgReturnCode:"+response.responseCode);
					if ("00".equals(response.responseCode)) {
						UnionPayBean retBean = Iso8583Parser.parse(response.msg8583, null);
						if ("00".equals(retBean.responseCode)) {
							String distributionData = retBean.getSwitchingData();
							if( distributionData !=null){
								if(mode==0){
									if (distributionData.startsWith("31")) {
										parsePkIndexes(distributionData);
										//获取公钥索引列表
										MessageSender.sendMessage(handler, 100);
									} else {
										MessageSender.sendMessage(handler, 101, "no pk.");
									}
								}else{
									// A prefix of "31" or "33" means the list is complete and
									// downloads start. "32" means more entries follow, so the
									// query asks for the next page. Any other prefix sends no
									// message at all.
									if (distributionData.startsWith("31") || distributionData.startsWith("33")) {
										parseParamList(distributionData);
										// Set back to 0 so the next parameter run starts its query
										// from the first page.
										aidsListed = 0;
										//获取参数索引列表
										MessageSender.sendMessage(handler, 100);
									} else if(distributionData.startsWith("32")){
										parseParamList(distributionData);
										// The number of pieces minus one is the number of "9F06"
										// tags on the page, counting entries dropped by the
										// "11223344" filter, so three tags add 3.
										aidsListed += distributionData.split("9F06").length - 1;
										//获取参数索引列表，继续查询
										MessageSender.sendMessage(handler, 199);
									}
								}
							}else{
								MessageSender.sendMessage(handler, 101, "no pk..");
							}
						} else {
							AppLog.info("debug-2 keyTest,field39:" + retBean.responseCode);
							MessageSender.sendMessage(handler, 101, "f39:" + retBean.responseCode);
						}
					} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
						AppLog.error("debug-3 keyTest...");
						MessageSender.sendMessage(handler, 101, getString(R.string.error_phone_mac));
					} else {
						AppLog.error("debug-4 keyTest");
						MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
					}
				} catch (SocketCoreException e1) {
					AppLog.error("debug-5 keyTest", e1);
					MessageSender.sendMessage(handler, -1);
				} catch (ItemIndexException e2) {
					AppLog.error("debug-6 keyTest", e2);
					if (1 == e2.index) {
						MessageSender.sendMessage(handler, -2);
					} else {
						MessageSender.sendMessage(handler, -3);
					}
				} catch (Exception e3) {
					AppLog.error("debug-7 keyTest", e3);
					MessageSender.sendMessage(handler, 101, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * The reader returns its info through onTimeoutLevel; both that and an error post 300, which
	 * writes the text into resultText.
	 */
	private void readVersion()
	{
		AppContext.draleroApi.getDeviceInfo(new PosCallback()
        {

			@Override
			public void onError(int errorCode, String message) {
				
				AppLog.error("getDeviceInfo,errCode:" + errorCode + ",msg:" + message);
				MessageSender.sendMessage(handler, 300,  getString(R.string.error_call_dev, ":F21")+
						 AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode),ErrorCategory.ST));
			}
			
			@Override
			public void onTimeoutLevel(VersionInfo info) {
				
				MessageSender.sendMessage(handler, 300, describeDevice(info));
			}

        });
	}
	
	/**
	 * Streams the asset from openKeyFile to the reader. onFlag with flag false posts 202, a
	 * progress below 100 posts 200 with a maximum of 100, and 100 or more posts 201. Each 200
	 * keeps busy true until a final message arrives.
	 */
	private void enterFirmwareUpdate()
	{
		AppContext.draleroApi.updateFirmware(openKeyFile(), new PosCallback() {
			
			@Override
			public void onError(int errorCode, String message) {
				
				AppLog.error( "enterFirmwareUpdateMode,errorcode:"+errorCode+",msg:"+message);
				MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":F22-")+
						 AppContext.appRouter.getErrorMessage(Integer.valueOf(errorCode),ErrorCategory.ST));
				
			}
			
			@Override
			public void onFlag(int progress, boolean flag) {
				if(!flag){
					
					AppLog.error( "enterFirmwareUpdateMode,errorcode:333");
					MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":F23"));
					return;
					
				}
				
				if(progress<100){
					
					MessageSender.sendMessage(handler, 200, progress,100L);
				}else{
					
					MessageSender.sendMessage(handler, 201);
				}
			}
		});
	}
	
	private boolean isBtLinked()
	{
		// 3 表示蓝牙已连接
		return AppContext.draleroApi.getConnectionState() == 3;
	}

	/**
	 * Opens a fixed asset for the firmware update; on IOException it prints the trace and returns
	 * null, which is passed on to updateFirmware as it is.
	 */
	public  InputStream openKeyFile(){

		InputStream in  = null;
		try {
			in = getResources().getAssets().open("LefumPOS_C821-3_H310S102B09");
		
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return in;
	}
	
	/**
	 * Both download buttons set mode and then need permissions; without them, permissions are
	 * requested and nothing else happens, so the button must be pressed again. The try blocks
	 * catch only errors thrown while starting a call, and reader errors come back through the
	 * callbacks.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 下载所有公钥
		case R.id.add_pk_btn:
			mode = 0;
			if (CommonUtils.checkPermissions(this)) {
				try {
					queryBatchNo();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":F24"));
				}
			} else {
				CommonUtils.requestPermissions(this);
			}
			break;
		// 添加所有参数
		case R.id.add_aid_btn:
			mode = 1;
			if (CommonUtils.checkPermissions(this)) {
				try {
					queryBatchNo();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, 101, getString(R.string.error_call_dev, ":F24"));
				} 
			} else {
				CommonUtils.requestPermissions(this);
			}
			break;
		case R.id.read_version_btn:
			try
			{
				readVersion();
			}
			catch(Exception e)
			{
				AppLog.error( "KeyTest ,e:", e);
				MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":F26"));
			}
			break;
		case R.id.remote_update_btn:
			// The update starts only from the positive button; dismissing the dialog does nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Are you sure?");
	        builder.setPositiveButton("sure",new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						busy = true;
						enterFirmwareUpdate();
					}catch(Exception e){
						busy = false;
						MessageSender.sendMessage(handler, 202, getString(R.string.error_call_dev, ":F25"));
					}
					
				}
	         });
	         builder.create();
	         builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try{
				boolean isLinked = isBtLinked();
				resultText.setText("BT is linked:"+isLinked);
				AppLog.info("BT is Linked:"+isLinked);
			}catch(Exception e){
				MessageSender.sendMessage(handler, 300, getString(R.string.error_call_dev, ":F261"));
			}
			
			break;
		case R.id.main_head_back:
			// Set before leaving so the screen that is returned to sees the merchant kind.
			AppContext.deviceKind = ScreenType.MERCHANT;
			this.finish();
			break;
		}
	}

	/**
	 * Binds the views and the button listeners. When the C821 check returns false, BtSearchDralero
	 * is started on top, and this activity stays beneath it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);

		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText("KEY TEST");
		resultText = (TextView) findViewById(R.id.result_show_01);
		resultText.setMovementMethod(ScrollingMovementMethod.getInstance());

		progressText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar)findViewById(R.id.dnld_prgsbar);

		progressText.setText("0%");

		if(!CommonUtils.isDeviceSupported(DeviceModel.C821)){
			    Intent intent = new Intent(KeyTestDralero.this, BtSearchDralero.class);
	            startActivity(intent);
		}

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);
		findViewById(R.id.remote_update_btn).setOnClickListener(this);
		findViewById(R.id.read_version_btn).setOnClickListener(this);
		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);

	}
	
	@Override
	protected void onDestroy() {

		// After this, a worker thread or reader callback that is still running passes null as the
		// handler to MessageSender.
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * Volume keys are consumed. Back closes the screen only when busy is false, which in practice
	 * means no firmware update progress is being shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
		
			
			if (busy) {
				
				CommonUtils.showMessage(KeyTestDralero.this, getString(R.string.waiting));
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
}
