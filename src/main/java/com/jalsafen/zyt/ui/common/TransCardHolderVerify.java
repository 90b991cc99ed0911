/*
 * Collects cardholder verification data for a transaction and hands it back to the caller through
 * setResult. The caller passes a CardSecurityData as "dataContainer"; in mode 2 only a check-code
 * field is shown, otherwise CVV2, valid date, ID card number and phone fields are shown and
 * prefilled from its field map. Next validates and returns 0x0100 with the entered values, the
 * resend button returns 0x0400 without values, and confirming the exit dialog returns 0x0500. The
 * result is the launching intent with the new extras added.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.IdCardUtils;

import java.util.HashMap;

/**
 * 持卡人信息验证界面
 */
public class TransCardHolderVerify extends Activity implements View.OnClickListener {

    private EditText cvv2Input;

    private EditText validDateInput;

    private EditText idCardInput;

    private EditText phoneInput;

    private EditText checkCodeInput;
    private LinearLayout verifyCodeLayout;

    private TextView phoneTipView;

    /**
     * Supplies the mode that decides which inputs are shown, validated and returned, plus the
     * prefill values; read in initViews and consulted again in validateInput and finishWithResult.
     */
    private CardSecurityData transData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_holder_verify_layout);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.cv_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.next_btn_121).setOnClickListener(this);
        findViewById(R.id.re_check_code_btn_21).setOnClickListener(this);

        cvv2Input = (EditText) findViewById(R.id.cvv2_et_0);
        validDateInput = (EditText) findViewById(R.id.card_valid_date_et_21);
        idCardInput = (EditText) findViewById(R.id.card_holder_id_et_01);
        phoneInput = (EditText) findViewById(R.id.phone_no_et_03);
        checkCodeInput = (EditText) findViewById(R.id.check_code_et_6);
        verifyCodeLayout = (LinearLayout) findViewById(R.id.verify_code_layout);
        phoneTipView = (TextView) findViewById(R.id.phone_tip);

        // All four card inputs and the code layout start hidden; the mode then decides which group
        // becomes visible.
        cvv2Input.setVisibility(View.GONE);
        validDateInput.setVisibility(View.GONE);
        idCardInput.setVisibility(View.GONE);
        phoneInput.setVisibility(View.GONE);
        
        verifyCodeLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        // The launching intent must carry a CardSecurityData under "dataContainer", since
        // getFields is called on it right away.
        transData = (CardSecurityData) intent.getSerializableExtra("dataContainer");
        HashMap<String, String> input = transData.getFields();

        // In mode 2 the phone number appears only inside the phone_tip text, which is hidden when
        // the number is empty, and the code field is cleared; returning here keeps the four card
        // inputs hidden.
        if (transData.mode == 2) {
            String phoneNo = input.get("phoneNo");
            if (!TextUtils.isEmpty(phoneNo)) {
                phoneTipView.setVisibility(View.VISIBLE);
                phoneTipView.setText(getString(R.string.cv_phone_no_t2, phoneNo));
            } else {
                phoneTipView.setVisibility(View.GONE);
            }
            verifyCodeLayout.setVisibility(View.VISIBLE);
            checkCodeInput.setText("");

            return;
        }

        cvv2Input.setVisibility(View.VISIBLE);
        validDateInput.setVisibility(View.VISIBLE);
        idCardInput.setVisibility(View.VISIBLE);
        phoneInput.setVisibility(View.VISIBLE);

        // Each input is filled from its key ("cvv2", "validDate", "IDCardNo", "phoneNo"); a
        // missing or empty value sets the field to an empty string.
        String cvv2 = input.get("cvv2");
        if (!TextUtils.isEmpty(cvv2)) {
            cvv2Input.setText(cvv2);
        } else {
            cvv2Input.setText("");
        }

        String validDate = input.get("validDate");
        if (!TextUtils.isEmpty(validDate)) {
            validDateInput.setText(validDate);
        } else {
            validDateInput.setText("");
        }

        String IDCardNo = input.get("IDCardNo");
        if (!TextUtils.isEmpty(IDCardNo)) {
            idCardInput.setText(IDCardNo);
        } else {
            idCardInput.setText("");
        }

        String phoneNo = input.get("phoneNo");
        if (!TextUtils.isEmpty(phoneNo)) {
            phoneInput.setText(phoneNo);
        } else {
            phoneInput.setText("");
        }
    }

    /**
     * Reuses the launching intent as the result, so its existing extras, including dataContainer,
     * go back along with the new ones. In mode 2 only checkCode is added, otherwise the four card
     * values are; for 0x0400 and 0x0500 every value passed is null, so the added extras are null.
     */
    private void finishWithResult(int resultCode, String cvv2, String validDate,
                                  String IDCardNo, String phoneNo, String checkCode) {
        Intent intent = getIntent();
        if (transData.mode == 2) {
            intent.putExtra("checkCode", checkCode);
        } else {
            intent.putExtra("cvv2", cvv2);
            intent.putExtra("validDate", validDate);
            intent.putExtra("IDCardNo", IDCardNo);
            intent.putExtra("phoneNo", phoneNo);
        }
        setResult(resultCode, intent);
        finish();
    }

    /**
     * 校验输入项
     *
     * @return 校验是否通过
     */
    private boolean validateInput() {
        // Mode 2 only requires a non-empty code; the card fields are not checked.
        if (transData.mode == 2) {
            String checkCode = checkCodeInput.getText().toString();
            if (TextUtils.isEmpty(checkCode)) {
                CommonUtils.showMessage(this,
                        getString(R.string.cv_input_t5, getString(R.string.cv_check_code_t)));
                return false;
            } else {
                return true;
            }
        }

        // Every card check runs even after one fails, so several messages can appear in one pass
        // and result ends false if any failed; for example an empty CVV2 plus an invalid phone
        // shows two messages and returns false.
        boolean result = true;
        String cvv2 = cvv2Input.getText().toString();
        if (TextUtils.isEmpty(cvv2)) {
            CommonUtils.showMessage(this,
                    getString(R.string.cv_input_t5, getString(R.string.cv_cvv2_t)));
            result = false;
        }

        String validDate = validDateInput.getText().toString();
        if (TextUtils.isEmpty(validDate)) {
            CommonUtils.showMessage(this,
                    getString(R.string.cv_input_t5, getString(R.string.cv_card_valid_t)));
            result = false;
        }

        String IDCardNo = idCardInput.getText().toString();
        if (TextUtils.isEmpty(IDCardNo)) {
            CommonUtils.showMessage(this,
                    getString(R.string.cv_input_t5, getString(R.string.cv_id_card_t)));
            result = false;
        }
        if (!IdCardUtils.isValidIdCard(IDCardNo)) {
            CommonUtils.showMessage(this, getString(R.string.regist_id_card_rules));
            result = false;
        }

        String phoneNo = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNo)) {
            CommonUtils.showMessage(this,
                    getString(R.string.cv_input_t5, getString(R.string.cv_phone_no_t)));
            result = false;
        }
        if (!CommonUtils.isValidPhone(phoneNo)) {
            CommonUtils.showMessage(this, getString(R.string.wrong_number));
            result = false;
        }
        return result;
    }

    /**
     * Ends the screen with result 0x0400 and no values; no code is requested from here.
     */
    private void requestCheckCode() {
        finishWithResult(0x0400, null, null, null, null, null);
    }

    /**
     * The negative button (cv_input_t3) ends the screen with 0x0500; the positive one
     * (cv_input_t4) only closes the dialog and keeps the screen open.
     */
    private void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.cv_input_t2)
                .setNegativeButton(R.string.cv_input_t3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult(0x0500, null, null, null, null, null);
                    }
                }).setPositiveButton(R.string.cv_input_t4, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.re_check_code_btn_21:
                requestCheckCode();
                break;

            // Values are read from all five fields; finishWithResult keeps only those that belong
            // to the current mode.
            case R.id.next_btn_121:
                if (validateInput()) {
                    finishWithResult(0x0100, cvv2Input.getText().toString(),
                            validDateInput.getText().toString(),
                            idCardInput.getText().toString(),
                            phoneInput.getText().toString(),
                            checkCodeInput.getText().toString());
                }
                break;
            case R.id.main_head_back:
                showExitDialog();
                break;
        }
    }

    /**
     * Volume keys are consumed; back opens the same exit dialog as the header button instead of
     * finishing directly, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;

            default:
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    showExitDialog();
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                break;
        }
        return true;
    }
}
