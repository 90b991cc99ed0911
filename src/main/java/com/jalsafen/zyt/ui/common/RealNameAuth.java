/*
 * Shows a real-name verification screen with a settle-card button and a credit button whose text
 * and background follow status strings fetched from the server. On every resume or new intent, a
 * worker thread fetches the status into authBean and posts a message code to the main-thread
 * handler, which redraws both buttons through updateButtons. A tap either toasts the current
 * state, sends a dedit-auth request directly, or opens a form activity with request code 280; a
 * result of 1639 or 1638 from that form marks the dedit or credit status as SUCC. The busy flag is
 * shared by the UI thread and the worker threads so that a second request is refused while one is
 * running.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.response.ResponseRealNameAuthBean;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpRequest.HttpResponse2;
import com.jalsafen.utils.http.HttpRequest.NameValuePair;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 实名认证及提额操作 */
public class RealNameAuth extends Activity implements View.OnClickListener
{
    /**
     * Its label and background follow authBean.deditStatus, and onClick decides what a tap does
     * from that same status.
     */
    private Button settleCardButton;
    private Button creditButton;
    /**
     * Latest status snapshot. It is null until the first fetch finishes or onActivityResult
     * creates one. Worker threads write it and the UI thread reads it.
     */
    private ResponseRealNameAuthBean authBean;
    
    /**
     * Set on the UI thread before a worker starts and cleared by the worker. While it is true,
     * requestAuthInfo and requestDeditAuth only show a toast.
     */
    private boolean busy = false;

	/**
	 * Parsed reply of the last dedit-auth call. It is reset to null before each request, and case
	 * 289 reads its resultCode.
	 */
	private AuthResult deditResult;
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for every message, including codes with no case, so the progress indicator
            // always closes.
            CommonUtils.dismissProgress();
            // 32 and 1090 carry a WSError to show. 281 and 293 mean the status fetch failed, and
            // 291 means it succeeded. 289 means the dedit-auth request raised a WSError, and 290
            // means it succeeded.
            switch (msg.what)
            {
                case 1090:
                case 32://失败
                    CommonUtils.dismissProgress();
                    busy = false;
                    WSError error = (WSError) msg.obj;
                    if (error != null)
                    {
                        // Codes 1088 and 35 get a toast here. Every error is then passed to
                        // handleWSError, and its message is toasted whenever that returns false.
                        if (error.getErrCode() == 1088)
                        {
                            CommonUtils.showToast(RealNameAuth.this, error.getMessage());
                        }
                        if (error.getErrCode() == 35)
                        {
                            CommonUtils.showToast(RealNameAuth.this, error.getMessage());
                        }
                        if (!CommonUtils.handleWSError(RealNameAuth.this, error))
                        {
                            CommonUtils.showToast(RealNameAuth.this, error.getMessage());
                        }
                    }
                    break;
                case 281:
                case 293:
                	// A fresh bean with both statuses set to ERROR makes both buttons show
                	// requesting_data_error. Later taps on either button then toast instead of
                	// sending a request.
                	authBean = new ResponseRealNameAuthBean();
                	authBean.deditStatus = "ERROR";
                	authBean.creditStatus = "ERROR";
					updateButtons();
					break;
                // The worker has already stored the parsed authBean before posting 291, so this
                // only redraws. If either status is empty, updateButtons leaves the buttons as
                // they are.
                case 291:
                	busy = false;
                	CommonUtils.dismissProgress();
                	updateButtons();
                	break;
                case 289:
                	CommonUtils.dismissProgress();
                	busy = false;
                	// deditResult is parsed before checkResult throws, so the server's resultCode
                	// is available here. For example, " 05 " trims to "05", which gives MAXCOUNT
                	// and the limit toast. "99" keeps the old status. Any other code, or a failure
                	// before anything was parsed, gives FAIL.
                	if(deditResult !=null && deditResult.resultCode != null)
                   {
                           if(deditResult.resultCode.trim().equals("02")){  //已提交，预校验中
                        		authBean.deditStatus = "VALDTING";  
                        	   CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.credit_done_valdting));
                           }else if(deditResult.resultCode.trim().equals("03")){  //已失败，请重试
                        		authBean.deditStatus = "FAIL";
                        	   CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                           }else if(deditResult.resultCode.trim().equals("05")){  //已达上限
                           	authBean.deditStatus = "MAXCOUNT";
                        	   CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_limit_content));
                           }else if(deditResult.resultCode.trim().equals("99")){// 99 时保持原状态
                           }else{
                           	authBean.deditStatus = "FAIL";
                        	   CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                           }
                       }else{
                    	   authBean.deditStatus = "FAIL";
                    	   CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                       }
                	updateButtons();
                	break;
                case 290:
                	busy = false;
                	// The worker set deditStatus to SUCC before posting 290, so updateButtons
                	// switches to the disabled background and the success text.
                	CommonUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_success));
                	updateButtons();
                	break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.increase_settle_amount);
        initViews();
    }

    /**
     * The buttons keep their layout text until the first status arrives, and onClick handles the
     * back header and both buttons.
     */
    private void initViews()
    {

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.real_name_auth_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		settleCardButton = (Button) findViewById(R.id.settle_card);
        creditButton = (Button) findViewById(R.id.credit);
        settleCardButton.setOnClickListener(this);
        creditButton.setOnClickListener(this);
    }
    
    /**
     * Reads resultMsg and resultCode from the top level and the rest from the nested "result"
     * object; the JSON key "debitStatus" goes into deditStatus. Fields are read in order, so a
     * missing "phoneNo" throws there and leaves phoneNo, IDCard and bankAccountName null. A partly
     * filled bean is returned rather than null.
     */
    private ResponseRealNameAuthBean parseAuthBean(String response)
	{
	    ResponseRealNameAuthBean bean = new ResponseRealNameAuthBean();
	    JSONObject json;
	    try
	    {
		    json = new JSONObject(response);
		    bean.resultMsg = json.getString("resultMsg");
		    bean.resultCode = json.getString("resultCode");
		    JSONObject result = json.getJSONObject("result");
		    bean.deditStatus = result.getString("debitStatus");
		    bean.creditStatus = result.getString("creditStatus");
		    bean.phoneNo = result.getString("phoneNo");
		    bean.IDCard = result.getString("IDCard");
		    bean.bankAccountName = result.getString("bankAccountName");
	    }
	    catch (JSONException e)
	    {
		    e.printStackTrace();
	    }
	    return bean;
	}
    
    /**
     * Same pattern as parseAuthBean, but "result" is read as a plain string. On a JSONException
     * the fields read before the failure stay set.
     */
    private AuthResult parseAuthResult(String response)
	{
	    AuthResult result = new AuthResult();
	    JSONObject json;
	    try
	    {
		    json = new JSONObject(response);
		    result.resultMsg = json.getString("resultMsg");
		    result.resultCode = json.getString("resultCode");
		    result.result = json.getString("result");
	    }
	    catch (JSONException e)
	    {
		    e.printStackTrace();
	    }
	    return result;
	}
    
    /**
     * Holds the top-level fields of the dedit-auth reply.
     */
    class AuthResult{
    	public String resultMsg;
    	public String resultCode;
    	public String result;
    }
    
    @SuppressLint("NewApi")
	private void updateButtons()
    {
    	// Both statuses must be non-empty or nothing is redrawn. A status not matched below leaves
    	// that button untouched.
    	if(authBean == null || TextUtils.isEmpty(authBean.deditStatus) || TextUtils.isEmpty(authBean.creditStatus))
    		return;
    	
    	// Only SUCC uses the disabled drawable. MAXCOUNT reuses the unvaldt_new text, and ERROR
    	// shows the request-error text.
    	if(authBean.deditStatus.trim().equals("SUCC")){  //认证成功
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_success));
        }else if(authBean.deditStatus.trim().equals("UNVALDT")){  //未认证
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_unvaldt_new));
        }else if(authBean.deditStatus.trim().equals("FAIL")){  //失败
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_fail));
        }else if(authBean.deditStatus.trim().equals("NOSUPPORT")){  //不支持
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_nosupport));
        }else if(authBean.deditStatus.trim().equals("MAXCOUNT")){  //达上限
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_unvaldt_new));
        }else if(authBean.deditStatus.trim().equals("VALDTING")){  //校验中
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.credit_done_valdting));
        }else if(authBean.deditStatus.trim().equals("ERROR")){
        	settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	settleCardButton.setText(getResources().getString(R.string.requesting_data_error));
        } 
        
        // Same mapping for the credit button, using the credit_* strings.
        if(authBean.creditStatus.trim().equals("SUCC")){  //认证成功
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
        	creditButton.setText(getResources().getString(R.string.credit_done_success));
        }else if(authBean.creditStatus.trim().equals("UNVALDT")){  //未认证
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.credit_done_unvaldt_new));
        }else if(authBean.creditStatus.trim().equals("FAIL")){  //失败
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.credit_done_fail));
        }else if(authBean.creditStatus.trim().equals("NOSUPPORT")){  //不支持
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.credit_done_nosupport));
        }else if(authBean.creditStatus.trim().equals("MAXCOUNT")){  //达上限
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.credit_done_unvaldt_new));
        }else if(authBean.creditStatus.trim().equals("VALDTING")){  //校验中
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.credit_done_valdting));
        }else if(authBean.creditStatus.trim().equals("ERROR")){
        	creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
        	creditButton.setText(getResources().getString(R.string.requesting_data_error));
        }
    }
    
    /**
     * A call while busy only toasts. Otherwise the worker posts customerNo, taken from
     * AppContext.getCompanyName(), with a loginKey header.
     */
    private void requestAuthInfo()
    {
    	if(!busy){
    		busy = true;
        	CommonUtils.showProgress(this);
    	    
    	    Thread t = new Thread()
    		{
    			@Override
    			public void run()
    			{
    				try
    				{
    					HttpRequest request = new HttpRequest("https://app.service.example/mes/auth/findAuthInfo", "android");
    					List<NameValuePair> params = new ArrayList<NameValuePair>();
    					params.add(request.new NameValuePair("customerNo", AppContext.getCompanyName()));
    					request.addParams(params);
    					Map<String, String> headers = new HashMap<String, String>();
    					headers.put("loginKey", "YOUR_LOGIN_KEY");
    					request.addHeaders(headers);
    					HttpResponse2 response = request.execute();
    					
    					// 处理服务器返回的数据
    					
    					if (200 == response.statusCode)
    					{
    						AppLog.info("beginRaiseLimit, return :" + response.body);
    						// authBean is assigned before checkResult. If checkResult throws, the
    						// parsed statuses stay in place but the handler gets 32 and does not
    						// redraw.
    						authBean = parseAuthBean(response.body);
    						JsonResponseParser.checkResult(response.body);
    						MessageSender.send(handler, 291);
    					} else if (504 == response.statusCode) // 超时
    					{
    						// Both 504 (sent as 293) and any other non-200 code (sent as 281) end
    						// in the handler setting both statuses to ERROR.
    						MessageSender.sendWithObject(handler,
                                    293, new WSError(36));
    						busy = false;
    					} else
    					{
    						busy = false;
    						MessageSender.sendWithObject(handler, 281,
                                    new WSError(281));
    					}
    				} catch (WSError e)
    				{
    					busy = false;
    					AppLog.error("regist, failed:", e);
    					MessageSender.sendWithObject(handler, 32, e);
    				} catch (Exception e)
    				{
    					busy = false;
    					AppLog.error("final err,", e);
    					MessageSender.sendWithObject(handler, 32, new WSError(
                                35));
    				}  finally{
    					// Runs on every path, so busy is always cleared when the worker ends.
    					busy = false;
    				}
    			}
    		};
    		t.start();
        }else{
    		CommonUtils.showToast(RealNameAuth.this, getString(R.string.regist_ing_check_msg));
    	}
    }
    
    /**
     * Same guard as requestAuthInfo. It clears deditResult so that case 289 cannot read the reply
     * of an earlier call.
     */
    private void requestDeditAuth()
    {
    	if(!busy){
    		busy = true;
    		CommonUtils.showLoadingDialog(this);
    		deditResult = null;
            Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					HttpRequest request = new HttpRequest("https://app.service.example/mes/auth/deditAuth", "android");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(request.new NameValuePair("customerNo", AppContext.getCompanyName()));
					request.addParams(params);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("loginKey", "YOUR_LOGIN_KEY");
					request.addHeaders(headers);
					
					HttpResponse2 response = request.execute();

					if (200 == response.statusCode)
					{
						AppLog.info("beginRaiseLimit, return :" + response.body);
						// Parsing before checkResult lets case 289 read resultCode even when
						// checkResult throws.
						deditResult = parseAuthResult(response.body);
						JsonResponseParser.checkResult(response.body);
						// authBean is non-null here because onClick only calls this once
						// deditStatus is UNVALDT.
						authBean.deditStatus = "SUCC";
						MessageSender.send(handler, 290);
					} else if (504 == response.statusCode) // 超时
					{
						// 1090 is handled like 32, so the error is shown.
						MessageSender.sendWithObject(handler, 1090,
								new WSError(36));
						busy = false;
					} else
					{
						busy = false;
						MessageSender.sendWithObject(handler, 1090,
								new WSError(35));
					}
				} catch (WSError e)
				{
					AppLog.error("regist, failed:", e);
					// A WSError goes to 289 instead of 32, so the server's resultCode decides the
					// new dedit status.
					MessageSender.sendWithObject(handler, 289, e);
				} catch (Exception e)
				{
					AppLog.error("final err,", e);
					// Any other exception is reported as WSError(35) through the general error
					// case.
					MessageSender.sendWithObject(handler, 32, new WSError(35));
				} finally{
				   busy = false;
				}
			}
		};
		t.start();
        }else{
    		CommonUtils.showToast(RealNameAuth.this, getString(R.string.regist_ing_check_msg));
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // 280 is the request code for both form activities. A missing bean is created so that the
	    // status can be recorded. The buttons are set directly because updateButtons would return
	    // early while the other status is still empty.
	    if(requestCode == 280){
	    	if(authBean==null){
	    		authBean = new ResponseRealNameAuthBean();
	    	}
	    	if(resultCode == 1639){
	    		authBean.deditStatus = "SUCC";
	    		settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
	        	settleCardButton.setText(getResources().getString(R.string.settle_card_done_success));
	    	}else if(resultCode == 1638){
	    		// RealNameAuthForCreditCard returns 1638 after a successful submit.
	    		authBean.creditStatus = "SUCC";
	    		creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
	        	creditButton.setText(getResources().getString(R.string.credit_done_success));
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back key, so only the header back button closes this screen.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.main_head_back:
                finish();
                break;
            // UNVALDT sends the dedit request directly. SUCC, ERROR, VALDTING and MAXCOUNT only
            // toast. FAIL, NOSUPPORT and any other status open the settle-card form.
            case R.id.settle_card:
            	if(authBean == null || authBean.deditStatus == null){
            		CommonUtils.showToast(this, getResources().getString(R.string.requesting_data_error));
            	}else if(authBean.deditStatus.trim().equals("UNVALDT")){
            		requestDeditAuth();
            	}else if(authBean.deditStatus.trim().equals("SUCC")){
            		CommonUtils.showToast(this, getResources().getString(R.string.settle_card_done_success));
            	}else if(authBean.deditStatus.trim().equals("ERROR")){
            		CommonUtils.showToast(this, getResources().getString(R.string.requesting_data_error));
            	}else if(authBean.deditStatus.trim().equals("VALDTING")){  //校验中
            		CommonUtils.showToast(this, getResources().getString(R.string.submit_ing_real_name_msg));
            	}
            	else if(authBean.deditStatus.trim().equals("MAXCOUNT")){
            		CommonUtils.showToast(this, getResources().getString(R.string.settle_card_done_limit_content));
            	}
            	else{
	            	Intent it1 = new Intent(RealNameAuth.this, RealNameAuthForSettleCard.class);
	            	// The account name is passed only when it is non-empty.
	            	if(authBean != null && !TextUtils.isEmpty(authBean.bankAccountName)){
	            		it1.putExtra("bankaccountname", authBean.bankAccountName);
	            	}
	                startActivityForResult(it1, 280);
            	}
                break;

            case R.id.credit:
            	// Unlike the settle-card branch, UNVALDT is not handled here, so it falls through
            	// to opening the credit form.
            	if(authBean == null || authBean.creditStatus == null){
            		CommonUtils.showToast(this, getResources().getString(R.string.requesting_data_error));
            	}else if(authBean.creditStatus.trim().equals("VALDTING")){
            		CommonUtils.showToast(this, getResources().getString(R.string.submit_ing_real_name_msg));
            	}else if(authBean.creditStatus.trim().equals("SUCC")){
            		CommonUtils.showToast(this, getResources().getString(R.string.credit_card_verify_success));
            	}else if(authBean.creditStatus.trim().equals("ERROR")){
            		CommonUtils.showToast(this, getResources().getString(R.string.requesting_data_error));
            	}
            	else if(authBean.creditStatus.trim().equals("MAXCOUNT")){
            		CommonUtils.showToast(this, getResources().getString(R.string.credit_done_limit_content));
            	}
            	else{
            		Intent it1 = new Intent(RealNameAuth.this, RealNameAuthForCreditCard.class);
                	// The three extras are passed only when all three are non-empty; otherwise the
                	// form opens blank.
                	if(authBean != null && !TextUtils.isEmpty(authBean.bankAccountName)
                			&& !TextUtils.isEmpty(authBean.phoneNo)
                			&& !TextUtils.isEmpty(authBean.IDCard)){
                		it1.putExtra("bankaccountname", authBean.bankAccountName);
                		it1.putExtra("phoneNo", authBean.phoneNo);
                		it1.putExtra("IDCard", authBean.IDCard);
                	}
                    startActivityForResult(it1, 280);
            	}
                break;

            default:
                break;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Activity results arrive before onResume, so the server status is fetched again after a
        // form returns.
        requestAuthInfo();
    }
    
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		requestAuthInfo();
	}

    @Override
    protected void onPause()
    {
        // Closes any open progress indicator so it does not stay up after the screen leaves the
        // foreground.
        CommonUtils.dismissProgress();
        super.onPause();
    }
}
