/*
 * Collects a bank choice and card number and submits a credit-card verification request. onCreate
 * builds the views, prefills name, phone and ID from the extras sent by RealNameAuth, then loads
 * the bank list on a worker thread; message 1095 fills the spinner. On submit, validateInput sets
 * bankCode and bankCardNo, and a worker posts them with customerNo. A 200 reply that passes
 * checkResult leads to message 1089, which returns result 1638 and finishes. The submitting flag
 * blocks a second submit while one is running.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpRequest.HttpResponse2;
import com.jalsafen.utils.http.HttpRequest.NameValuePair;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.BankChoices;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 实名认证 用户输入信用卡认证信息 */
public class RealNameAuthForCreditCard extends Activity implements View.OnClickListener
{
    private EditText accountNameEdit;
    private EditText phoneEdit;
    private EditText idCardEdit;
    private Spinner bankSpinner;
    private EditText cardNumberEdit;

    /**
     * The worker writes banks and the UI thread reads the names after 1095. Spinner position p
     * maps to getBankCode(p - 1).
     */
    private BankChoices bankList = new BankChoices();
    /**
     * Set by validateInput on the UI thread and read by the submit worker.
     */
    private String bankCode;
    private String bankCardNo;
    
    private boolean submitting = false;
    
    /**
     * Replaced from the extras in fillFromIntent. Bundle.getString gives null when a key is
     * missing.
     */
    private String bankAccountName = "";
	private String phoneNo = "";
	private String IDCard = "";
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for every message, so the 1090 timeout and HTTP failure messages also close
            // the dialog.
            CommonUtils.dismissProgress();
            // 32 and 1090 carry a WSError. 1089 means the submit succeeded, and 1095 means the
            // bank list is ready.
            switch (msg.what)
            {
                case 1090:
                case 32:
                	submitting = false;
                	WSError error = (WSError) msg.obj;
                	// handleWSError gets the error first, and the message is toasted only when it
                	// returns false.
                	if (!CommonUtils.handleWSError(RealNameAuthForCreditCard.this, error))
                		CommonUtils.showToast(RealNameAuthForCreditCard.this, error.getMessage());
                    break;

                case 1089:
                	submitting = false;
                	CommonUtils.dismissProgress();
                	CommonUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.credit_card_verify_success));
                	
                	// 修改UI显示为通过絮状
                    Intent data = getIntent();
                    // The launching intent is returned as data. RealNameAuth treats 1638 as credit
                    // SUCC and redraws the credit button.
                    setResult(1638, data);
                    finish();
                    
                    break;

                case 1095:
    				// Rebuilt each time the list loads. validateInput treats position 0 as "no
    				// bank chosen".
    				ArrayAdapter<String> adapter = new ArrayAdapter<String>(RealNameAuthForCreditCard.this,
                            android.R.layout.simple_spinner_item, bankList.getBankNames());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bankSpinner.setAdapter(adapter);
    				break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_verify);
        initViews();
        // Must run after initViews, because it writes into the edit fields that initViews looks
        // up.
        fillFromIntent();
        initDefaults();
        loadBankList();
    }
    
    private void initViews()
    {
    	((TextView) findViewById(R.id.main_head_title)).setText(R.string.real_name_auth_for_credit_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((Button) findViewById(R.id.regist_step01)).setText(getResources().getString(R.string.submit_verify_info));
    	((Button) findViewById(R.id.regist_step01)).setOnClickListener(this);
    	
		accountNameEdit = (EditText) findViewById(R.id.bank_account_name);
		phoneEdit = (EditText) findViewById(R.id.phone_no);
		idCardEdit = (EditText) findViewById(R.id.ID_card);
		bankSpinner = (Spinner) findViewById(R.id.bank_select);
		cardNumberEdit = (EditText) findViewById(R.id.bank_card_num);
        cardNumberEdit.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click blocks the field's default long-press handling.
				return true;
			}
        	
        });
    }
    
    private void fillFromIntent()
    {
    	Bundle bundle = getIntent().getExtras();
    	if(bundle!=null){
    		// Each field is set only when extras exist. A missing key puts null into the field and
    		// the edit text.
    		bankAccountName = bundle.getString("bankaccountname");
    		phoneNo = bundle.getString("phoneNo");
    		IDCard = bundle.getString("IDCard");
    		accountNameEdit.setText(bankAccountName);
    		phoneEdit.setText(phoneNo);
    		idCardEdit.setText(IDCard);
    	}
    }
    
    private void initDefaults()
    {
    }
    
    private void loadBankList()
    {
    	// Without a network, the screen shows a toast and closes at once, before any request is
    	// made.
    	if (!CommonUtils.isNetworkConnected(this))
	    {
		    CommonUtils.showToast(this, getString(R.string.no_net_conn) + "2");
            finish();
	    } else
	    {
	        CommonUtils.showLoadingDialog(this);
	        Thread t = new Thread()
	        {
	            @Override
	            public void run()
	            {
	                try
	                {
	                    String responseText;
	                    Map<String, String> headers = null;
	                    responseText = HttpUtil.post(headers, "YOUR_LOGIN_KEY", "https://app.service.example/mes/rb/rbl");
	                    // parseBankList may throw a WSError, which goes to 32; the spinner is
	                    // filled only after 1095.
	                    bankList.banks = JsonResponseParser.parseBankList(responseText);
	                    MessageSender.send(handler, 1095);
	                } catch (WSError e)
	                {
	                    AppLog.error("StateInfo,failed:", e);
	                    MessageSender.sendWithObject(handler, 32, e);
	                } catch (Exception e)
	                {
	                    AppLog.error("final err,", e);
	                    MessageSender.sendWithObject(handler, 32, new WSError(35));
	                }
	            }
	        };
	        t.start();
	    }
    }
    
    private void submitCreditAuth()
    {
    	// Input is checked before the submitting guard, so invalid input shows its own toast even
    	// during a submit.
    	if(!validateInput())
    		return;

        if (!submitting)
        {
        	submitting = true;
            CommonUtils.showLoadingDialog(this);
            
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HttpRequest request = new HttpRequest("https://app.service.example/mes/auth/creditAuth", "android");
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(request.new NameValuePair("customerNo", AppContext.getCompanyName()));
                        params.add(request.new NameValuePair("bankCardNo",bankCardNo));
                        params.add(request.new NameValuePair("bankCode",bankCode));
                        // 日志中只保留卡号后四位
                        String maskedCardNo = (bankCardNo != null && bankCardNo.length() > 4)
                                ? "****" + bankCardNo.substring(bankCardNo.length() - 4) : "****";
                        // maskedCardNo keeps the last four characters, so "1234567812345678" logs
                        // as "****5678", and a number of four or fewer characters logs as "****".
                        AppLog.info(" AppContext.getCustomerNo() ----> "+AppContext.getCompanyName()+"bankCardNoString --> "+maskedCardNo+"unionbanckCode -->   bankCode  ---> "+bankCode);
                        request.addParams(params);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("loginKey", "YOUR_LOGIN_KEY");
                        request.addHeaders(headers);
                        HttpResponse2 response = request.execute();
                        if (200 == response.statusCode)
                        {
                            AppLog.info("beginRaiseLimit, return :" + response.body);
                            // checkResult throws a WSError on a failed result, which the catch
                            // below sends as 32 instead of 1089.
                            JsonResponseParser.checkResult(response.body);
                            MessageSender.send(handler, 1089);
                        } else
                            if (504 == response.statusCode) // 超时
                            {
                                // 1090 is handled like 32: the dialog is closed and the error is
                                // shown. submitting is also cleared by the finally block.
                                MessageSender.sendWithObject(
                                        handler,
                                        1090,
                                        new WSError(36));
                            } else
                            {
                                // Any other HTTP status is reported as WSError(35).
                                MessageSender.sendWithObject(
                                        handler,
                                        1090,
                                        new WSError(35));
                            }
                    } catch (WSError e)
                    {
                        AppLog.error("regist, failed:", e);
                        MessageSender.sendWithObject(handler, 32, e);
                    } catch (Exception e)
                    {
                        AppLog.error("final err,", e);
                        MessageSender.sendWithObject(
                                handler,
                                32,
                                new WSError(35));
                    } finally{
                    	// Runs on every path, so submitting is always cleared when the worker
                    	// ends.
                    	submitting = false;
                    }
                }
            };
            t.start();
        }else{
            CommonUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.submit_ing_msg));
        }
    }
    
    private boolean validateInput()
    {
    	// Position 0 is rejected. For example, position 3 passes and gives getBankCode(2).
    	if (bankSpinner.getSelectedItemPosition() == 0)
        {
            CommonUtils.showToast(this, getString(R.string.regist_bank_owner_tips));
            return false;
        }
        
        bankCode = bankList.getBankCode((Integer) (bankSpinner.getSelectedItemPosition() - 1));

        // An empty number is rejected before the format check in validateBankCardNo.
        bankCardNo = cardNumberEdit.getText().toString();
        if (TextUtils.isEmpty(bankCardNo))
        {
            CommonUtils.showToast(this, getString(R.string.regist_bank_card_hint));
            return false;
        }
        if (!CommonUtils.validateBankCardNo(cardNumberEdit.getText().toString()))
        {
            CommonUtils.showToast(this, getString(R.string.regist_bank_card_rules));
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Returning true consumes the back key, so only the header back button closes this
            // screen.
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
            case R.id.regist_step01:
                // The network is checked before any validation or submit.
                if (CommonUtils.isNetworkConnected(this))
                {
                	submitCreditAuth();
                } else
                {
                    CommonUtils.showNetworkError(this);
                }
                break;
        }
    }
}
