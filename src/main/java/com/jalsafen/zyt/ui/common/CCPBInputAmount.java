/*
 * Collects a repayment amount for the card picked on the card list, plus a six-digit ID number
 * when that card is flagged as big-bank, and then hands off to the swipe-and-PIN screen of the
 * connected reader. The card number and bank name come in through AppContext fields that the list
 * screen set. AmountWatcher keeps the amount field to a money pattern, and onClick validates the
 * value and checks the reader. If the reader is not connected, a search screen opens with request
 * code 200, and onActivityResult continues into startPayment on RESULT_OK. startPayment writes the
 * amounts into AppContext, launches the device screen with businessType 51 and finishes this one.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSwipAndPIN;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.util.regex.Pattern;

public class CCPBInputAmount extends Activity implements View.OnClickListener {

	private EditText amountEdit;
	
	private EditText idNoEdit;

	/**
	 * Last text the watcher accepted; it is restored when an edit breaks the pattern and cleared
	 * after a valid submit.
	 */
	private String lastValidAmount = "";

	private LinearLayout idNoTipLayout;

	/**
	 * Must run after setContentView. deviceStatusFlag and deviceModelFlag hold the card number and
	 * bank name that CCPBMain copied from the tapped row.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.amount_cardno)).setText(AppContext.deviceStatusFlag);
		
		 // For M188 this sets the card number again (displayCardNo is the card chosen in CCPBMain, deviceStatusFlag
		 // also the one just added).
		 if(AppContext.getConnectStyle() == DeviceModel.M188){
		 	 ((TextView)findViewById(R.id.amount_cardno)).setText(AppContext.deviceStatusFlag);
		 }
		// Computed once here; startPayment later copies this masked number into the several
		// AppContext fields the reader screens show.
		AppContext.maskedCardNo=CommonUtils.maskCardNo(AppContext.deviceStatusFlag);
		((TextView) findViewById(R.id.bank_name)).setText(AppContext.deviceModelFlag);

		amountEdit = (EditText) findViewById(R.id.ccpb_input_edit);
		// The watcher keeps the field so it can rewrite the text when input is rejected.
		amountEdit.addTextChangedListener(new AmountWatcher(amountEdit));
		findViewById(R.id.amount_next).setOnClickListener(this);
		
		idNoTipLayout = (LinearLayout) findViewById(R.id.idno_input_tip_06);
		idNoEdit = (EditText) findViewById(R.id.idno_input_et);
	}

	private void hideIdNoInput(){
		idNoTipLayout.setVisibility(View.GONE);
		// Clearing the text whenever the field's visibility changes means an ID typed for an
		// earlier card is never kept.
		idNoEdit.setText(null);
		idNoEdit.setVisibility(View.GONE);
	}
	
	private void showIdNoInput(){
		idNoTipLayout.setVisibility(View.VISIBLE);
		idNoEdit.setText(null);
		idNoEdit.setVisibility(View.VISIBLE);
	}
	
	/**
	 * find() succeeds when any run of six digits appears, so "123456" and "a1234567" pass while
	 * "12345" fails. Only on success is the trimmed value stored in AppContext.idNo, which the
	 * M188 screen later receives.
	 */
	private boolean validateIdNo(){
		boolean result = false;
		String idNo = idNoEdit.getText().toString().trim();
		if(TextUtils.isEmpty(idNo)){
			CommonUtils.showToast(this, getString(R.string.req_inputf_idno_hint));
		}else if(!Pattern.compile("\\d{6}").matcher(idNo).find()) {
			CommonUtils.showToast(this, getString(R.string.req_inputf_idno_wrong));
		}else{
			AppContext.idNo = idNo;
			result = true;
		}
		return result;
	}
	
	private void resetDevice(){
		// Dismisses any open progress dialog before the reader for the current connect style is
		// reset.
		CommonUtils.dismissProgress();
		CommonUtils.resetDevice(AppContext.getConnectStyle());
		AppLog.debug("CCPBScreen device reset:");
	}
	
	
	public void startPayment(){
		
		// Login is checked again because this method is also reached from onActivityResult, not
		// only from the validated click path.
		if (!AppContext.isLoggedInFlag()) {
			CommonUtils.showLoginPrompt(CCPBInputAmount.this);
		} else {
			String tmpAmount = amountEdit.getText().toString();
			// The text has already passed the watcher's pattern, so it parses. "12.5" becomes
			// "12.50" and "100" becomes "100.00".
			AppContext.amount = String.format("%.2f", Float.parseFloat(tmpAmount));
			AppContext.payAmount = String.format("%.2f", Float.parseFloat(tmpAmount));
			AppContext.formattedAmount = CommonUtils.formatAmount(tmpAmount);
			if (AppContext.isBigBank) {
				// Big-bank cards pay three more than the entered amount: "100" gives payAmount
				// "103.00" while amount stays "100.00". formattedAmount is rebuilt from payAmount
				// so it shows the larger figure.
				AppContext.payAmount = String.format("%.2f", Float.parseFloat(tmpAmount) + 3f);
				AppContext.formattedAmount = CommonUtils.formatAmount(new String(AppContext.payAmount));
				
				AppLog.debug("ccpb big bank amount:" + AppContext.formattedAmount);
				
			}
			
			// the reader screens show the card, the amount and what is paid under these names
			AppContext.stringE = AppContext.maskedCardNo; AppContext.stateJ = AppContext.displayAmount = AppContext.amount; AppContext.stateK = AppContext.payAmount; AppContext.tradeAmount = AppContext.amount;
			AppContext.maskedTargetCardNo = AppContext.cardManageMaskedNo = AppContext.maskedCcpbCardNo = AppContext.stateO = AppContext.maskedCardNo; AppContext.ccpbAmount = AppContext.payAmount; // as the IC, ST, MF and M188 swipe screens read them
			Intent intent = null ;
			// Picks the swipe-and-PIN screen by connect style; only the M188 screen also gets
			// extras.
			if(AppContext.getConnectStyle() == DeviceModel.M35){
				intent = new Intent(CCPBInputAmount.this, LDSwipAndPIN.class);
			}else if(AppContext.getConnectStyle() == DeviceModel.M188){
				intent = new Intent(CCPBInputAmount.this,BTbbposSwipAndPIN.class);
				String big = AppContext.isBigBank?"Y":"N"; 
				// Empty strings stand in for null idNo or cardNo, so the M188 screen always reads
				// a non-null extra.
				String num = TextUtils.isEmpty(AppContext.idNo)?"":AppContext.idNo;
				String cardNum = TextUtils.isEmpty(AppContext.cardNo)?"":AppContext.cardNo;
				intent.putExtra("IsBigBank", big);
				intent.putExtra("idNoForCCPB", num);
				intent.putExtra("cardNum", cardNum);
			} else if(AppContext.getConnectStyle() == DeviceModel.C821){
				intent = new Intent(CCPBInputAmount.this, STSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.ME30){
				intent = new Intent(CCPBInputAmount.this, NLSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.ME11){
				intent = new Intent(CCPBInputAmount.this, ME11SwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
				intent = new Intent(CCPBInputAmount.this, QPSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.TY){
				intent = new Intent(CCPBInputAmount.this, TYSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.IC){
				intent = new Intent(CCPBInputAmount.this, ICSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.DL){
				intent = new Intent(CCPBInputAmount.this, DLSwipAndPIN.class);
			} else if(AppContext.getConnectStyle() == DeviceModel.MF){
				intent = new Intent(CCPBInputAmount.this, MFSwipAndPIN.class);
			}

			// businessType 51 goes to whichever screen was chosen. finish() removes this screen,
			// so backing out of the reader screen does not return here.
			intent.putExtra("businessType", 51);
			startActivity(intent);
			finish();
		}
	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 200 matches the one used when onClick opens a search screen. onActivityResult runs
		// before onResume, so the amount field still holds its text when startPayment reads it,
		// and onResume only clears it afterwards.
		if(resultCode == RESULT_OK && requestCode == 200){
			startPayment();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.amount_next: {

			if (!TextUtils.isEmpty(amountEdit.getText().toString())) {
				// The watcher's pattern lets the text end in a point, so "5." parses as 5.0.
				double d = Double.parseDouble(amountEdit.getText().toString());
				// Zero in any form, such as "0" or "0.00", only shakes the field.
				if (0 == d) {
					Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
					amountEdit.startAnimation(shakeAnimation);

				} else if (amountEdit.getText().toString().startsWith("0") && !amountEdit.getText().toString().startsWith("0.")) {

					// Rejects a leading zero that is not followed by a point: "05" shakes, while
					// "0.5" passes.
					Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
					amountEdit.startAnimation(shakeAnimation);

				} else if (d > 25000) {
					// Amounts above 25000 are refused with a hint; exactly 25000 is allowed.
					CommonUtils.showToast(this, getString(R.string.ccpb_edit_text_hint));
				} else {
					// Clearing here means that after submit, the first rejected keystroke reverts
					// the field to empty.
					lastValidAmount = "";
					// 如果已经登入
					if (AppContext.isLoggedInFlag()) {
						if(AppContext.isBigBank){
							// A missing or malformed ID breaks out of the switch, so no reader
							// check or payment starts.
							if(!validateIdNo()){
								break;
							}
						}
						
						// ME11 relies on the AppContext connected flag and only shows a tip; it
						// has no search screen to fall back to.
						if(AppContext.getConnectStyle() == DeviceModel.ME11){
							if (AppContext.deviceConnected) {
								startPayment();
							} else {
								CommonUtils.showToast(this, getString(R.string.connect_device_tips));
							}
						}else if(AppContext.getConnectStyle() == DeviceModel.M35){
							if(CommonUtils.isDeviceConnected(DeviceModel.M35)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchLandi.class);
								intent.putExtra("REQUEST_CODE", 200);
								// The code is passed both as an extra and as the request code, and
								// onActivityResult resumes payment only for 200.
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.M188){
							if(CommonUtils.isDeviceConnected(DeviceModel.M188)){
								startPayment();
							}else{
								// M188 uses the same search screen as M35.
								Intent intent = new Intent(this, BtSearchLandi.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						}else if(AppContext.getConnectStyle() == DeviceModel.C821){
							if(CommonUtils.isDeviceConnected(DeviceModel.C821)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchDralero.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.ME30){
							if(CommonUtils.isDeviceConnected(DeviceModel.ME30)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchNewLand.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.Qpos){
							if(CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
								startPayment();
							}else{
								Intent intent = new Intent(this, QPBtSearchQpos.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.TY){
							if(CommonUtils.isDeviceConnected(DeviceModel.TY)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchTy.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.IC){
							if(CommonUtils.isDeviceConnected(DeviceModel.IC)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchIC.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.DL){
							if(CommonUtils.isDeviceConnected(DeviceModel.DL)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchDL.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						} else if(AppContext.getConnectStyle() == DeviceModel.MF){
							if(CommonUtils.isDeviceConnected(DeviceModel.MF)){
								startPayment();
							}else{
								Intent intent = new Intent(this, BtSearchMF.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
							}
						}

					} else {
						CommonUtils.showLoginPrompt(CCPBInputAmount.this);
					}

				}
			} else {
				// An empty field shakes instead of parsing, which avoids parseDouble on "".
				Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
				amountEdit.startAnimation(shakeAnimation);
			}
		}
			break;

		case R.id.main_head_back:{
			// Resets the reader and returns the screen kind to TOOL before closing, the same steps
			// the hardware back key takes.
			resetDevice();
			AppContext.deviceKind = ScreenType.TOOL;
			finish();
		}
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_amount_layout);

		initViews();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed without action because the method returns true for them; back
		// closes like the header button; other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			break;
		case KeyEvent.KEYCODE_VOLUME_UP:

			break;
		case KeyEvent.KEYCODE_BACK:
			resetDevice();
			AppContext.deviceKind = ScreenType.TOOL;
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	protected void onPause() {
		CommonUtils.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The field is emptied on every resume, and the ID input is shown or hidden from
		// isBigBank, which CCPBMain set from the card check.
		amountEdit.setText("");
		if (AppContext.isBigBank) {
			showIdNoInput();
		} else {
			hideIdNoInput();
		}

		
		super.onResume();
	}

	/**
	 * Restores the last accepted text whenever an edit breaks the pattern. The setText call fires
	 * onTextChanged again, but the restored text matches, so the recursion stops after one level.
	 */
	private class AmountWatcher implements TextWatcher {

		private EditText editText;
		/**
		 * Accepts "12", "12.", "12.3" and "12.34"; rejects ".5", "12.345" and "1..2".
		 */
		private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

		public AmountWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			if (!TextUtils.isEmpty(arg0)) {

				if (amountPattern.matcher(arg0.toString()).find()) {
					lastValidAmount = arg0.toString();
				} else {
					if ("0.00".equals(arg0.toString())) {
						editText.setText("0.0");
						editText.setSelection(3);
					} else {
						// Typing "12.345" after "12.34" puts "12.34" back with the cursor at its
						// end.
						editText.setText(lastValidAmount);
						editText.setSelection(lastValidAmount.length());
					}
				}

			}
		}
	}
	
	
}
