/*
 * Runs a four-panel account-recovery flow in which each panel's input is posted to a server and
 * the reply decides which panel is shown next. Each request is sent on a new background thread.
 * The parsed reply comes back to messageHandler on the main thread with a "what" code, and the
 * handler clears requestInFlight, dismisses the progress dialog and switches panels. Step one may
 * answer TRUE with a checkKey, which goes straight to the phone panel, or MULT, which first asks
 * for a POS serial. The later requests send that checkKey, so the steps must succeed in order.
 * Messages 265 and 272 run the send-code countdown on the same handler.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.FindUsrNameResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One onClick method handles every button by view id, because the activity registers itself as the
 * listener for all of them.
 */
public class UIFindUserName extends Activity implements View.OnClickListener {
	
	/**Layouts*/
	private LinearLayout stepOneLayout;
	/**
	 * Every panel change in the handler sets the visibility of all four layouts, so exactly one
	 * panel is visible after any successful step.
	 */
	private LinearLayout stepTwoLayout;
	private LinearLayout stepThreeLayout;
	private LinearLayout stepFourLayout;
	
	/**Step one*/
    private EditText fullNameInput;
    private EditText certiNoInput;
    private EditText cardNoInput;
    private Button nextButton1;
    /**
     * These fields are filled from the inputs by validateStep1 and reused unchanged by
     * requestStep2, so step two resends what was captured on the first panel.
     */
    private String legalPersonName;
    private String identityNo;
    private String cardNo;
    
    /**Step two*/
    private EditText posSnInput;
    private Button nextButton2;
    /**
     * Set by validatePosSn just before requestStep2 reads it.
     */
    private String posSn;
    
    /**Step three*/
    private EditText phoneInput;
    private EditText veriCodeInput;
    private Button sendCodeButton;
    private Button nextButton3;
    /**
     * Both validateSendCode and validateStep3 write phoneNo, so the number posted with the code is
     * whatever the input holds when Next is tapped.
     */
    private String phoneNo;
    private String veriCode;
    /**Key returned by the server after step one or two, sent with the later steps*/
    private String checkKey;
    
    /**Step four*/
    private EditText passwordInput;
    private EditText passwordAgainInput;
    private Button nextButton4;
    /**
     * Holds the raw text only briefly: validatePasswords replaces it with the encryptPassword
     * result, and that result is what gets posted.
     */
    private String newPassword;
    private String passwordAgain;
    
    /**Access server*/
    private boolean requestInFlight = false;
    
    /**
     * Time in milliseconds of the last accepted send-code tap. It is 0 at start and after a 272
     * reset, which makes the next tap pass the 60-second check.
     */
    private long lastSendTime = 0;
    
    /**Password level: 0 for a wrong length, 100 with digits and letters, -100 otherwise*/
    private int passwordStrength(String password) {
        
    	// Both bounds are inclusive, and only ASCII digits and letters are counted. For example,
    	// "abc12345" (length 8) gives 100, "abcdefgh" gives -100 and "abc123" (length 6) gives 0.
    	// Symbols neither raise nor lower the result.
    	int Lv = 0;
        if (password.length() < 8 || password.length() > 16){
            return Lv;
        } else {
            boolean hasDigit = false;
            boolean hasAlpha = false;
            for (int index = 0; index < password.length(); index++) {
                char c = password.charAt(index);
                if (c >= '0' && c <= '9'){
                    hasDigit = true;
                }
                if (c >= 'A' && c <= 'Z'){
                    hasAlpha = true;
                }
                if (c >= 'a' && c <= 'z'){
                    hasAlpha = true;
                }
            }
            if (hasDigit && hasAlpha) {
                Lv += 100;
            } else {
                Lv += -100;
            }
            return Lv;
        }
    }
    
    /**
     * Must run after setContentView, because findViewById can only find views in the inflated
     * find_usrname layout.
     */
    private void initViews() {
    	
    	/**Init UI components*/
    	((TextView)findViewById(R.id.main_head_title)).setText(R.string.login_find_username);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        
    	stepOneLayout = (LinearLayout)findViewById(R.id.step_01_layout);
    	fullNameInput = (EditText)findViewById(R.id.fu_name_et_001);
    	certiNoInput = (EditText)findViewById(R.id.fu_certi_et_001);
    	cardNoInput = (EditText)findViewById(R.id.fu_card_et_001);
    	nextButton1 = (Button)findViewById(R.id.next_btn_001);
    	nextButton1.setOnClickListener(this);
    	
    	stepTwoLayout = (LinearLayout)findViewById(R.id.step_02_layout);
    	posSnInput = (EditText)findViewById(R.id.fu_sn_et_001);
    	nextButton2 = (Button)findViewById(R.id.next_btn_002);
    	nextButton2.setOnClickListener(this);
    	
    	stepThreeLayout = (LinearLayout)findViewById(R.id.step_03_layout);
    	phoneInput = (EditText)findViewById(R.id.fu_phoneno_et_001);
    	veriCodeInput = (EditText)findViewById(R.id.fu_veri_code_et_001);
    	sendCodeButton = (Button)findViewById(R.id.fu_veri_code_btn_001);
    	sendCodeButton.setOnClickListener(this);
    	nextButton3 = (Button)findViewById(R.id.next_btn_003);
    	nextButton3.setOnClickListener(this);
    	
    	stepFourLayout = (LinearLayout)findViewById(R.id.step_04_layout);
    	passwordInput = (EditText)findViewById(R.id.fu_pwd_et_001);
    	passwordAgainInput = (EditText)findViewById(R.id.fu_pwd_again_et_001);
    	nextButton4 = (Button)findViewById(R.id.next_btn_004);
    	nextButton4.setOnClickListener(this);
    	
    }
    
    /**
     * Does not stop at the first failure, so a mismatch plus a bad length can show two toasts. The
     * 0 and -100 strength results exclude each other, so at most one strength toast appears. Only
     * pwd1 is rated, because equality covers pwd2.
     */
    private boolean checkPasswords(String pwd1, String pwd2) {
        
		boolean isNormal = true;
        if (!pwd1.equals(pwd2)) {
        	CommonUtils.showToast(UIFindUserName.this, getString(R.string.chg_not_equal_pwd_hint));
        	isNormal = false;
        }
		if (passwordStrength(pwd1) == 0) {
			CommonUtils.showToast(UIFindUserName.this, getString(R.string.chg_input_8_16));
			isNormal = false;
		}
		if (passwordStrength(pwd1) == -100) {
			CommonUtils.showToast(UIFindUserName.this, getString(R.string.chg_input_num_letter));
			isNormal = false;
		}
		
		return isNormal;
    }
    
    /**
     * Order matters: validate, check the network, set requestInFlight, show progress, then start
     * the thread. The flag and the dialog are cleared only when the handler receives the resulting
     * message.
     */
    private void requestStep1(){
    	
    	if(validateStep1()){
    		if(!CommonUtils.isNetworkAvailable((Context) UIFindUserName.this)) {
        		
    			// Each request method adds its own digit to this toast: 7 here and 8 to 11 in the
    			// others.
    			CommonUtils.showToast(UIFindUserName.this, getString(R.string.no_net_conn) + "7");
    			
    		} else {
    			
    			requestInFlight = true;
    			
    			CommonUtils.showProgress(UIFindUserName.this);
    			
    			new Thread() {
    				public void run() {
    					
    					try {
    						
    						// Untrimmed values from validateStep1 are sent as they were entered.
    						Map<String, String> param1 = new HashMap<String, String>();
    						param1.put("legalPerson", legalPersonName);
    						param1.put("customerIdentityNo", identityNo);
    						param1.put("bankAccountNo", cardNo);
    						
    						// The blocking HTTP call runs on this worker thread, because Android
    						// rejects network access on the main thread.
    						String jsonResult = HttpUtil.post(param1, null, "https://app.service.example/customerapp/findusernamestep1");
                			FindUsrNameResult backResult = JsonResponseParser.parseFindUserName(jsonResult);
                			
                			// The result is handed to the main thread as message 818, where the
                			// views may be touched.
                			MessageSender.sendMessage(messageHandler, 818, backResult);

						} catch (WSError e1) {
							
							// A WSError goes to the handler's error case (32) as it is. Any other
							// exception is logged and wrapped as WSError(35), so the handler has a
							// single error path.
							MessageSender.sendMessage(messageHandler, 32, e1);
							
						} catch (Exception e2) {
							
							AppLog.error("final err,", e2);
                    		MessageSender.sendMessage(messageHandler, 32, new WSError(35));
						}
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * Posts to the same endpoint as step one, adding posSn. The reply arrives as 819, which treats
     * anything but TRUE as a failure to show.
     */
    private void requestStep2(){
    	
    	if(validatePosSn()){
    		if(!CommonUtils.isNetworkAvailable((Context) UIFindUserName.this)) {
        		
    			CommonUtils.showToast(UIFindUserName.this, getString(R.string.no_net_conn) + "8");
    			
    		} else {
    			
    			requestInFlight = true;
    			
    			CommonUtils.showProgress(UIFindUserName.this);
    			
    			new Thread() {
    				public void run() {
    					
    					try {
    						
    						Map<String, String> param2 = new HashMap<String, String>();
    						param2.put("legalPerson", legalPersonName);
    						param2.put("customerIdentityNo", identityNo);
    						param2.put("bankAccountNo", cardNo);
    						param2.put("posSn", posSn);
    						
    						// Same URL as step one; only the extra posSn field distinguishes this
    						// request.
    						String jsonResult = HttpUtil.post(param2, null, "https://app.service.example/customerapp/findusernamestep1");
                			FindUsrNameResult backResult = JsonResponseParser.parseFindUserName(jsonResult);
                			
                			MessageSender.sendMessage(messageHandler, 819, backResult);

						} catch (WSError e1) {
							
							MessageSender.sendMessage(messageHandler, 32, e1);
							
						} catch (Exception e2) {
							
							AppLog.error("final err,", e2);
                    		MessageSender.sendMessage(messageHandler, 32, new WSError(35));
						}
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * Does no input validation itself. onClick calls validateSendCode first, which also stores
     * phoneNo for this request.
     */
    private void requestVerifyCode(){
    	
    	if(!CommonUtils.isNetworkAvailable((Context) UIFindUserName.this)) {
    		
			CommonUtils.showToast(UIFindUserName.this, getString(R.string.no_net_conn) + "9");
			
		} else {
			
			// Set even though onClick never checks the flag for the send-code button, so while the
			// code is being requested the Next buttons ignore taps.
			requestInFlight = true;
			
			CommonUtils.showProgress(UIFindUserName.this);
			
			new Thread() {
				public void run() {
					
					try {
						
						Map<String, String> code = new HashMap<String, String>();
						code.put("tel", phoneNo);
						// checkKey comes from the TRUE reply to step one or step two.
						code.put("checkKey", checkKey);
						
						String jsonResult = HttpUtil.post(code, null, "https://app.service.example/customerapp/findusernamestep2");
            			FindUsrNameResult backResult = JsonResponseParser.parseFindUserName(jsonResult);
            			
            			// Message 821 reports whether the code was sent, and on failure also stops
            			// the countdown.
            			MessageSender.sendMessage(messageHandler, 821, backResult);

					} catch (WSError e1) {
						
						MessageSender.sendMessage(messageHandler, 32, e1);
						
					} catch (Exception e2) {
						
						AppLog.error("final err,", e2);
                		MessageSender.sendMessage(messageHandler, 32, new WSError(35));
					}
				}
			}.start();
		}
    }
    
    /**
     * Sends the phone number, the entered code and the checkKey. A TRUE reply (820) reveals the
     * password panel.
     */
    private void requestStep3(){
    	
    	if(validateStep3()){
    		if(!CommonUtils.isNetworkAvailable((Context) UIFindUserName.this)) {
        		
    			CommonUtils.showToast(UIFindUserName.this, getString(R.string.no_net_conn) + "10");
    			
    		} else {
    			
    			requestInFlight = true;
    			
    			CommonUtils.showProgress(UIFindUserName.this);
    			
    			new Thread() {
    				public void run() {
    					
    					try {
    						
    						Map<String, String> param1 = new HashMap<String, String>();
    						param1.put("tel", phoneNo);
    						param1.put("code", veriCode);
    						param1.put("checkKey", checkKey);
    						
    						// Uses the step-three endpoint with the same checkKey sent when the
    						// code was requested.
    						String jsonResult = HttpUtil.post(param1, null, "https://app.service.example/customerapp/findusernamestep3");
                			FindUsrNameResult backResult = JsonResponseParser.parseFindUserName(jsonResult);
                			
                			MessageSender.sendMessage(messageHandler, 820, backResult);

						} catch (WSError e1) {
							
							MessageSender.sendMessage(messageHandler, 32, e1);
							
						} catch (Exception e2) {
							
							AppLog.error("final err,", e2);
                    		MessageSender.sendMessage(messageHandler, 32, new WSError(35));
						}
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * By the time the thread reads newPassword, validatePasswords has already replaced it with its
     * encrypted form.
     */
    private void requestResetPassword(){
    	
    	if(validatePasswords()){
    		if(!CommonUtils.isNetworkAvailable((Context) UIFindUserName.this)) {
        		
    			CommonUtils.showToast(UIFindUserName.this, getString(R.string.no_net_conn) + "11");
    			
    		} else {
    			
    			requestInFlight = true;
    			
    			CommonUtils.showProgress(UIFindUserName.this);
    			
    			new Thread() {
    				public void run() {
    					
    					try {
    						
    						Map<String, String> param1 = new HashMap<String, String>();
    						param1.put("password", newPassword);
    						param1.put("checkKey", checkKey);
    						
    						// Only the encrypted password and the checkKey are sent; the identity
    						// fields are not repeated.
    						String jsonResult = HttpUtil.post(param1, null, "https://app.service.example/customerapp/findusernamestep4");
                			FindUsrNameResult backResult = JsonResponseParser.parseFindUserName(jsonResult);
                			
                			MessageSender.sendMessage(messageHandler, 822, backResult);

						} catch (WSError e1) {
							
							MessageSender.sendMessage(messageHandler, 32, e1);
							
						} catch (Exception e2) {
							
							AppLog.error("final err,", e2);
                    		MessageSender.sendMessage(messageHandler, 32, new WSError(35));
						}
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * Checks the fields in order and returns at the first empty one, so only one toast shows.
     * Fields are trimmed only for the emptiness test, and the untrimmed text is stored.
     */
    private boolean validateStep1(){
    	
    	legalPersonName = fullNameInput.getText().toString();
        if (TextUtils.isEmpty(legalPersonName.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_name_hint));
            return false;
        }
        identityNo = certiNoInput.getText().toString();
        if (TextUtils.isEmpty(identityNo.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_certi_hint));
            return false;
        }
        cardNo = cardNoInput.getText().toString();
        if (TextUtils.isEmpty(cardNo.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_card_hint));
            return false;
        }
        
    	return true;
    }
    
	private boolean validatePosSn() {
		
		// Stored untrimmed; whitespace-only input is rejected.
		posSn = posSnInput.getText().toString();
        if (TextUtils.isEmpty(posSn.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_sn_hint));
            return false;
        }
        
		return true;
	}
    
    /**
     * Returns false with no toast while inside the throttle window. For example, if a tap is
     * accepted at t=100000, a tap at t=130000 differs by 30000 and is refused, a tap at exactly
     * t=160000 is still refused, and t=160001 is accepted. lastSendTime moves only when a tap is
     * accepted.
     */
    private boolean validateSendCode(){
    	
    	phoneNo = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNo.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_hint));
            return false;
        }
        if(!CommonUtils.isValidPhone(phoneNo)){
        	CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_err_tips));
			return false;
        }
        
		Long currentTime = new Date().getTime();
		// The comparison is strict, so exactly 60 seconds after the last send is still blocked.
		boolean canSend = (currentTime - lastSendTime > 60*1000);
		
		if (canSend) {
			lastSendTime = currentTime;
		}
		
		return canSend;
    }
    
    /**
     * Reads the phone input again instead of reusing the number from validateSendCode, then
     * requires a non-empty code. Its length and format are not checked here.
     */
    private boolean validateStep3(){
    	
    	phoneNo = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNo.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_hint));
            return false;
        }
        if(!CommonUtils.isValidPhone(phoneNo)){
        	CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_err_tips));
			return false;
        }
        veriCode = veriCodeInput.getText().toString();
        if (TextUtils.isEmpty(veriCode.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_hint));
            return false;
        }
        
    	return true;
    }
    
    /**
     * The emptiness test uses the trimmed text, but checkPasswords gets the untrimmed strings, so
     * spaces count toward length and equality. Each call reads the inputs again, so a retry never
     * encrypts an already encrypted value.
     */
    private boolean validatePasswords(){
    	
    	newPassword = passwordInput.getText().toString();
        if (TextUtils.isEmpty(newPassword.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_pwd_hint));
            return false;
        }
        passwordAgain = passwordAgainInput.getText().toString();
        if (TextUtils.isEmpty(passwordAgain.trim())) {
            CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_pwd_again_hint));
            return false;
        }

		if (checkPasswords(newPassword, passwordAgain)) {
			// Replaces the plain text in the field, so requestResetPassword posts only the
			// encrypted value.
			newPassword = CommonUtils.encryptPassword(newPassword);
			return true;
		}

		return false;
    }
    
    /**
     * Created without a Looper, so it binds to the thread constructing the activity (the main
     * thread), which lets the worker threads' results update views here. That constructor is
     * deprecated, hence the suppression.
     */
    private Handler messageHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
        public void handleMessage(Message msg) {
            
        	// Countdown messages (265 and 272) leave the flag and the progress dialog alone. Any
        	// other handled message ends a request, so the flag is cleared and the dialog dismissed.
        	if (msg.what != 265 && msg.what != 272) {
        		requestInFlight = false;
            
        		CommonUtils.dismissProgress();
        	}
            
            switch (msg.what) {
            
                // On failure it sends 272, which stops the countdown and clears lastSendTime so a
                // new code can be requested at once.
                case 821:
                	
                	FindUsrNameResult sendCodeBackResult = (FindUsrNameResult) msg.obj;
                	if("TRUE".equals(sendCodeBackResult.resultCode)){
                		CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
                	} else {
                		CommonUtils.showToast(UIFindUserName.this, sendCodeBackResult.resultMsg);
                		MessageSender.sendEmptyMessage(messageHandler, 272);
                	}
                	
                	break;
            	// On TRUE, resultMsg is kept as checkKey and the phone panel is shown. MULT shows
            	// the POS panel without storing a key. FALSE toasts the message. Any other code
            	// changes nothing beyond the dialog already being dismissed.
            	case 818:
                	
                	FindUsrNameResult stepOneBackResult = (FindUsrNameResult) msg.obj;
                	if("TRUE".equals(stepOneBackResult.resultCode)){
                		checkKey = stepOneBackResult.resultMsg;
                		stepOneLayout.setVisibility(View.GONE);
                		stepTwoLayout.setVisibility(View.GONE);
                		stepThreeLayout.setVisibility(View.VISIBLE);
                		stepFourLayout.setVisibility(View.GONE);
                	} else if("MULT".equals(stepOneBackResult.resultCode)) {
                		stepOneLayout.setVisibility(View.GONE);
                		stepTwoLayout.setVisibility(View.VISIBLE);
                		stepThreeLayout.setVisibility(View.GONE);
                		stepFourLayout.setVisibility(View.GONE);
                	}else if("FALSE".equals(stepOneBackResult.resultCode)){
                		CommonUtils.showToast(UIFindUserName.this, stepOneBackResult.resultMsg);
                	}
                	
                	break;
            	// Unlike 818 there is no MULT branch: every result other than TRUE is shown as an
            	// error toast.
            	case 819:
                	
                	FindUsrNameResult stepTwoBackResult = (FindUsrNameResult) msg.obj;
                	if("TRUE".equals(stepTwoBackResult.resultCode)){
                		checkKey = stepTwoBackResult.resultMsg;
                		stepOneLayout.setVisibility(View.GONE);
                		stepTwoLayout.setVisibility(View.GONE);
                		stepThreeLayout.setVisibility(View.VISIBLE);
                		stepFourLayout.setVisibility(View.GONE);
                	} else {
                		CommonUtils.showToast(UIFindUserName.this, stepTwoBackResult.resultMsg);
                	}
                	
                	break;
            	// On TRUE the password panel is shown. On failure the countdown is also reset
            	// through 272, so a new code can be requested without waiting.
            	case 820:
                	
                	FindUsrNameResult stepThreeBackResult = (FindUsrNameResult) msg.obj;
                	if("TRUE".equals(stepThreeBackResult.resultCode)){
                		stepOneLayout.setVisibility(View.GONE);
                		stepTwoLayout.setVisibility(View.GONE);
                		stepThreeLayout.setVisibility(View.GONE);
                		stepFourLayout.setVisibility(View.VISIBLE);
                	} else {
                		CommonUtils.showToast(UIFindUserName.this, stepThreeBackResult.resultMsg);
                		MessageSender.sendEmptyMessage(messageHandler, 272);
                	}
                	
                	break;
            	// finish runs 1000 ms later through this handler, so the success toast appears
            	// while the activity is still open.
            	case 822:
                	
                	FindUsrNameResult resetBackResult = (FindUsrNameResult) msg.obj;
                	if("TRUE".equals(resetBackResult.resultCode)){
                		
                		CommonUtils.showToast(UIFindUserName.this, getString(R.string.fu_finish_tip));
                		messageHandler.postDelayed(new Runnable() {
							
							public void run() {
								
								finish();
							}
						}, 1000);
                		
                	} else {
                		CommonUtils.showToast(UIFindUserName.this, resetBackResult.resultMsg);
                	}
                	
                	break;
                	
            	// Pending 265 messages are removed first, so a new countdown never runs alongside
            	// an old one. Starting from 60, the label shows 60, then 59 a second later, and so
            	// on down to 1. The message with 0 sends 272 instead of rescheduling, so the label
            	// shows 60 to 1 over about 60 seconds.
            	case 265:
                	
                	messageHandler.removeMessages(265);
                	int num = msg.arg1;
                	if(num > 0){
                		AppLog.debug("ticker..." + num);
                		sendCodeButton.setText("    " + getString(R.string.fu_veri_minute, num) + "    ");
                	} else {
                		MessageSender.sendEmptyMessage(messageHandler, 272);
                		break;
                	}
                	num--;
                	MessageSender.sendDelayedArgMessage(messageHandler, 265, num, 1000L);
                	
                	break;
            	// Clears lastSendTime so the next tap passes validateSendCode, restores the button
            	// text and drops any queued tick, which ends the 265 chain.
            	case 272:
            		
            		lastSendTime = 0;
            		sendCodeButton.setText(getString(R.string.fu_veri_code_btn_hint));
            		messageHandler.removeMessages(265);
            		
            		break;
            	
                // Code 823 is formatted through appRouter with category LT and skips the generic
                // path. Other errors go to CommonUtils.handleError first, and the raw message is
                // toasted only when it returns false.
                case 32:
                	
                	WSError error = (WSError) msg.obj;
                    
                    if (error.getCode() == 823){
                    	CommonUtils.showToast(UIFindUserName.this, AppContext.appRouter.formatError(error.getMessage(), ErrorCategory.LT));
                    	break;
                    }
                    if (!CommonUtils.handleError(UIFindUserName.this, error)) {
                    	CommonUtils.showToast(UIFindUserName.this, error.getMessage());
                    }
                    
                    break;
            }
        }
    };
    
	/**
	 * Next buttons are ignored while requestInFlight is set, which blocks duplicate submits. The
	 * send-code button relies only on the 60-second throttle, and it queues the countdown before
	 * requestVerifyCode checks the network.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.next_btn_001:
				if(!requestInFlight){
					requestStep1();
				}
				break;
			case R.id.next_btn_002:
				if(!requestInFlight){
					requestStep2();
				}
				break;
			case R.id.fu_veri_code_btn_001:
				if (validateSendCode()) {
					MessageSender.sendArgMessage(messageHandler, 265, 60);
					requestVerifyCode();
				}
				break;
			case R.id.next_btn_003:
				if(!requestInFlight){
					requestStep3();
				}
				break;
			case R.id.next_btn_004:
				if(!requestInFlight){
					requestResetPassword();
				}
				break;
			case R.id.main_head_back:
				finish();
				break;
		}
	}

	/**
	 * setContentView has to come before initViews so the view lookups find the inflated layout.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.find_usrname);
        initViews();
        
    }
}
