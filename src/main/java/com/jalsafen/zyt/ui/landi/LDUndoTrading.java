/*
 * Runs a purchase void as an Android screen: onCreate binds the views and calls startUndo, which
 * checks network and device, starts a 60-second TimeoutTimer and runs sendUndoRequest on a worker
 * thread. That method builds an ISO 8583 void from values held in AppContext, sends it through
 * TransHandler and posts a result code to the handler, which stops the timer and picks the success
 * or error view. The activity also serves as the TextConverter for building and parsing messages;
 * its convert method blocks while polling for a MAC that a callback writes into receivedMac. For
 * IC card trades, the outcome handlers also pass responseCode on through uploadOnlineData.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.pay.trade.b_2;
import com.landicorp.pay.trade.model.b;
import com.landicorp.pay.trade.model.c;
import com.landicorp.b.a.e.l;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.io.UnsupportedEncodingException;

public class LDUndoTrading extends Activity implements View.OnClickListener, TextConverter
{
	/**
	 * Last MAC that convert accepted; a new MAC is taken only if it differs from this one.
	 */
	private String			mac			= null;
	/**
	 * Written by the MAC callback, possibly on another thread, and polled by convert.
	 */
	private String			receivedMac	= null;
	private RelativeLayout	contentLayout;
	
	private TextView		titleView;
	
	private ImageView		resultView;
	
	private TextView		countDownView;
	
	private TextView		secondView;
	
	private TextView		secondLabel;
	
	private Button			continueButton;
	
	private TextView		failLabel;
	
	private TextView		failReasonView;
	
	private TimeoutTimer	timer;
	
	/**
	 * Set by sendUndoRequest from the parsed reply and read later by uploadOnlineData, so it is
	 * only filled once the transport code was "00".
	 */
	private String			responseCode;
	
	/**
	 * While true, the back key shows a toast instead of closing the screen.
	 */
	private boolean			tradingInProgress	= true;
	
	private Handler			handler				= new Handler()
												{
													// Every result first clears tradingInProgress and
													// cancels the timer, so a late onFinish cannot
													// replace the result view with the timeout text.
													public void handleMessage(Message msg)
													{
														tradingInProgress = false;
														if (timer != null)
														{
															timer.cancel();
														}
														switch (msg.what)
														{
														// 撤销交易失败
														case -100:
															// A null obj, as sent on SocketCoreException,
															// becomes an empty reason.
															onUndoError((String) (msg.obj == null ? "" : msg.obj));
															break;
														// 展示失败提示信息
														case -101:
															showErrorView((String) (msg.obj == null ? "" : msg.obj));
															break;
														// 设备调用异常
														case -102:
															String prefix = getString(R.string.error_call_dev, "");
															showErrorView(prefix
																	+ (msg.obj == null ? "" : (String) msg.obj));
															break;
														// 超时
														case -200:
															showErrorView(getString(R.string.error_operator_timeout,
																	getString(R.string.error_net)));
															break;
														// 密钥管理错误
														case -600:
															showErrorView(getString(R.string.error_trade,
																	getString(R.string.error_phone_mac)));
															break;
														// 8583报文错误
														case -700:
															showErrorView(getString(R.string.error_trade,
																	getString(R.string.error_msg_8583_mac)));
															break;
														case 100:
															onUndoSuccess();
															break;
														default:
															break;
														}
													}
												};
	
	private void startUndo()
	{
		// With no network, the screen fails at once and no timer or thread is started.
		if (!CommonUtils.isNetworkConnected(LDUndoTrading.this))
		{
			tradingInProgress = false;
			showErrorView(getString(R.string.network_not_connected));
			return;
		}
		if (!CommonUtils.isDeviceConnected(DeviceModel.M35))
		{
			showErrorView(getString(R.string.device_out));
			return;
		}
		// 60000 ms with 1000 ms ticks makes onTick count the seconds down from 59 to 0 before
		// onFinish.
		timer = new TimeoutTimer(60000L, 1000);
		timer.start();
		tradingInProgress = true;
		// The request runs off the UI thread; any exception that escapes sendUndoRequest is
		// reported as -100 with ":E54".
		new Thread()
		{
			public void run()
			{
				try
				{
					sendUndoRequest();
				}
				catch (Exception e)
				{
					MessageSender.send(handler, -100, ":E54");
				}
			}
		}.start();
	}
	
	private void sendUndoRequest()
	{
		Iso8583Message isoMessage = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		// Builds the void message; the entry mode depends on the card type in deviceLinkFlag and
		// on whether deviceIdFlag holds the sixteen-F value, and only the other case adds the PIN
		// and security control fields.
		isoMessage.setIsoData(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag))
		{
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag))
			{
				unionPayBean.setPosEntryModeCode("022");
			}
			else
			{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}
		else if ("IC_CARD".equals(AppContext.deviceLinkFlag))
		{
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag))
			{
				unionPayBean.setPosEntryModeCode("052");
			}
			else
			{
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.deviceSerialFlag);
			unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
			unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.deviceVersionFlag);
		unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.sourcePosRequestId);
		isoMessage.setUnionPay(unionPayBean);
		byte[] message8583;
		try
		{
			// This activity is passed as the TextConverter, so building the message can call
			// convert.
			message8583 = MessageBuilder.buildMessage(isoMessage, this);
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(message8583);
			TransHandler send = new TransHandler();
			ResponseTransBean responseTransBean = send.send(request);
			// Two response codes are checked in turn: the transport code from TransHandler first,
			// then the ISO 8583 response code inside msg8583; only "00" at both levels posts 100.
			if ("00".equals(responseTransBean.responseCode))
			{
				// 返回数据正常
				responseCode = Iso8583Parser.parse(responseTransBean.msg8583, this).getResponseCode();
				if ("00".equals(responseCode))
				{
					// 交易成功
					MessageSender.send(handler, 100);
				}
				else
				{
					// code返回00以外的值
					String r8583Meaning = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
					MessageSender.send(handler, -100, r8583Meaning);
				}
			}
			else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode))
			{
				MessageSender.send(handler, -100, getString(R.string.error_phone_mac));
			}
			else
			{
				AppLog.error("UndoTrading-641");
				MessageSender.send(handler, -100, getString(R.string.error_other_code));
			}
		}
		catch (SocketCoreException s)
		{
			MessageSender.send(handler, -100);
		}
		catch (ItemIndexException i)
		{
			// An ItemIndexException with index 1 maps to the key management message (-600); every
			// other index maps to the 8583 message error (-700).
			if (1 == i.index)
			{
				MessageSender.send(handler, -600);
			}
			else
			{
				MessageSender.send(handler, -700);
			}
		}
		catch (Exception e)
		{
			AppLog.error("UndoTrading-23", e);
			MessageSender.send(handler, -100, getString(R.string.error_other_code));
		}
	}
	
	/**
	 * 撤销失败后的处理
	 * 
	 * @param msg 失败原因
	 */
	private void onUndoError(String msg)
	{
		if ("IC_CARD".equals(AppContext.deviceLinkFlag))
		{
			uploadOnlineData();
		}
		tradingInProgress = false;
		AppContext.firstRunFlag = true;
		showErrorView(msg);
	}
	
	/**
	 * 撤销成功后的处理
	 */
	private void onUndoSuccess()
	{
		if ("IC_CARD".equals(AppContext.deviceLinkFlag))
		{
			uploadOnlineData();
		}
		tradingInProgress = false;
		AppContext.firstRunFlag = true;
		showSuccessView();
	}
	
	/**
	 * Hides the countdown, shows the wrong icon and the reason, and shows the continue button,
	 * which closes the screen.
	 */
	private void showErrorView(String reason)
	{
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultView.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultView.setImageResource(R.drawable.wrong);
		failReasonView.setText(reason);
	}
	
	private void showSuccessView()
	{
		// The title colour is set only here; the error view keeps the layout's colour.
		contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(0xff, 0x6c, 0x00));
		resultView.setVisibility(View.VISIBLE);
		resultView.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Converts responseCode to bytes into a card data object on a new thread. The a(int, String)
	 * override posts -101 with the returned code; an exception posts -101 with ":E59".
	 */
	private void uploadOnlineData()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					c cardData = new c();
					// 将应答码交给设备处理
					cardData.a(CommonUtils.toBytes(responseCode));
					AppLog.debug("undo trading, responseCode:" + responseCode);
					AppContext.landiApi.a(cardData, new b_2()
					{
						@Override
						public void a(int code, String message)
						{
							MessageSender.send(	handler,
												-101,
												getString(R.string.error_call_dev, ":E58#")
												+ code
												+ getString(R.string.error_conform_order));
						}
						
						@Override
						public void a(b result)
						{
						}
					});
				}
				catch (Exception e)
				{
					MessageSender.send(handler, -101, getString(R.string.error_call_dev, ":E59")
							+ getString(R.string.error_conform_order));
					AppLog.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}
	
	private void initViews()
	{
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultView = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}
	
	@Override
	public String convert(String s)
	{
		// Appends sixteen hex zeros, i.e. eight zero bytes, before converting; "AB" becomes
		// "AB0000000000000000", which is nine bytes.
		byte[] macData = CommonUtils.hexToBytes(s + "0000000000000000");
		// 获取mac
		AppContext.landiApi.a(macData, new l()
		{
			@Override
			public void a(int code, String message)
			{
				AppLog.debug("计算mac失败:" + code + "," + message);
			}
			
			@Override
			public void a(byte[] mac)
			{
				try
				{
					receivedMac = new String(mac, "US-ASCII");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				AppLog.debug("get mac:" + receivedMac);
			}
		});
		// Blocks the calling thread: the check comes before each 200 ms sleep, so at most 101
		// sleeps, about 20.2 s, occur before i reaches 101.
		int i = 0;
		while (true)
		{
			// 最多循环约20秒
			if (i > 100)
			{
				break;
			}
			try
			{
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + receivedMac + ",mac:" + mac);
				// Only a value that differs from the last MAC is accepted, so a result from an
				// earlier call is not reused. If nothing new arrives in time, null is returned.
				if (receivedMac != null && !receivedMac.equals(mac))
				{
					mac = receivedMac;
					break;
				}
			}
			catch (InterruptedException e)
			{
				// 被中断时不计入次数
				continue;
			}
			i++;
		}
		AppLog.debug("generate mac: " + mac);
		// i exceeds 100 only when the loop timed out; a matching MAC breaks out with i at most 100
		// and is returned.
		return i > 100 ? null : mac;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.swipe_continue:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		initViews();
		startUndo();
	}
	
	protected void onDestroy()
	{
		// Messages posted after this point go to a null handler.
		handler = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = true;
		switch (keyCode)
		{
		// Volume keys are consumed and do nothing, since processed stays true.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (tradingInProgress)
			{
				CommonUtils.showToast(this, getString(R.string.trading));
			}
			else
			{
				finish();
			}
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
			break;
		}
		return processed;
	}
	
	class TimeoutTimer extends CountDownTimer
	{
		public TimeoutTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish()
		{
			// Here timer is the same object that is finishing.
			if (timer != null)
			{
				timer.cancel();
			}
			// Shows the same text as the -200 result; tradingInProgress is left unchanged.
			showErrorView(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
		
		@Override
		public void onTick(long millisUntilFinished)
		{
			// Integer division rounds down to whole seconds, so 59500 ms shows 59.
			long time = millisUntilFinished / 1000;
			secondView.setText(time + "");
		}
	}
}
