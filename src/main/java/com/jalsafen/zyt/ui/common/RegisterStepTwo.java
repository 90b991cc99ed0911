/*
 * Runs the second registration screen: it collects bank account details, loads bank, city and
 * branch choices from the server, and submits the finished registration. Each network call runs on
 * its own Thread and reports back by posting a numbered message to the shared handler, which
 * updates spinners or suggestions on the main thread and turns error codes into toasts. Choices
 * chain from province to state (city), then from bank plus state plus typed text to branch
 * suggestions. validateForm copies the chosen codes into AppContext.mainDevice, which
 * submitRegistration then reads. A successful submission saves the returned keys through
 * saveAccountState, starts a background trans-code request and closes the screen.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.response.ResponseRegisterBean;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.BankChoices;
import com.jalsafen.zyt.device.CityChoices;
import com.jalsafen.zyt.device.AccountInfo;
import com.jalsafen.zyt.device.SubBankLookup;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects AppContext.mainDevice to be filled before launch; restoreBankInfo finishes the activity
 * when it is null.
 */
public class RegisterStepTwo extends Activity implements View.OnClickListener {

    private ImageView backButton;

    /**
     * Re-entry guard for submitRegistration, set on the main thread and cleared by the worker
     * thread on every exit path, and again by the handler on success.
     */
    private boolean submitting;
    private Button submitButton;

    /**
     * Optional value from the "po" extra; it is sent only when non-empty.
     */
    private String referralCode;
    /**
     * Value of the "cn" extra, saved as the user name after a successful registration.
     */
    private String registerName;

    private EditText accountNameInput;
    private Spinner bankSpinner;
    /**
     * Holds the bank list fetched by loadBankList; index 0 of bankSpinner is not in it, so spinner
     * position p maps to entry p - 1.
     */
    private BankChoices bankData;

    private Spinner provinceSpinner;
    private Spinner stateSpinner;
    /**
     * Holds the cities fetched by loadStateList for the selected province, using the same
     * position-minus-one mapping as bankData.
     */
    private CityChoices stateData;

    /**
     * Branch name field whose suggestions come from BankSubNameWatcher; validateForm looks the
     * typed text up in branchData.
     */
    private AutoCompleteTextView bankSubInput;
    private EditText bankCardNumInput;

    /**
     * Created in a field initializer, so it is bound to the main thread's looper and every
     * handleMessage branch may touch views; worker threads only set data fields and then post a
     * code here.
     */
    @SuppressLint("HandlerLeak")
    private Handler     handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Every message closes the loading indicator, including
                                        // ones sent by requests that never opened it.
                                        CommonUtils.hideLoading();

                                        switch (msg.what) {
                                        case 1090:
                                        case 32:
                                            // Both error codes rely on the WSError arriving in
                                            // msg.obj, as MessageSender.sendWithError is called
                                            // with it.
                                            WSError error = (WSError) msg.obj;
                                            // A toast with the error message is shown only when
                                            // CommonUtils.handleError does not take care of the
                                            // error itself.
                                            if (!CommonUtils.handleError(
                                                    RegisterStepTwo.this, error)) {
                                                CommonUtils.showToast(
                                                        RegisterStepTwo.this,
                                                        error.getMessage());
                                            }
                                            break;
                                        case 1095:
                                            // bankData.banks was set on the worker thread before
                                            // this code was posted, so the adapter sees the fresh
                                            // list.
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                                    RegisterStepTwo.this,
                                                    android.R.layout.simple_spinner_item,
                                                    bankData.getBankNames());
                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            bankSpinner.setAdapter(adapter);
                                            break;
                                        // Replaces the placeholder adapter that loadStateSpinner
                                        // installed while the city request was running.
                                        case 1077:
                                            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(
                                                    RegisterStepTwo.this,
                                                    android.R.layout.simple_spinner_item,
                                                    stateData.getCityNames());
                                            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            stateSpinner.setAdapter(stateAdapter);
                                            break;
                                        case 1079:
                                            ArrayAdapter<String> branchAdapter = new ArrayAdapter<String>(
                                                    RegisterStepTwo.this,
                                                    R.layout.auto_complete_item,
                                                    branchData.getSubBankNames());
                                            // A new adapter is set for each response, so the
                                            // suggestions always reflect the last branch list to
                                            // arrive.
                                            bankSubInput.setAdapter(branchAdapter);
                                            branchAdapter
                                                    .notifyDataSetChanged();
                                            break;
                                        // Success path: registerResponse was assigned on the
                                        // worker thread before this message was sent.
                                        case 1089:
                                            submitting = false;
                                            CommonUtils.hideLoading();
                                            // Clears the shared form data once it has been
                                            // submitted; nothing after this line reads mainDevice.
                                            AppContext.mainDevice = null;
                                            CommonUtils
                                                    .showToast(
                                                            RegisterStepTwo.this,
                                                            getString(R.string.submit_result));
                                            AppContext.setDeviceSavedFlag(
                                                    RegisterStepTwo.this, false);

                                            // Must run before finish() because it stores the keys
                                            // that later screens read and starts the trans-code
                                            // request.
                                            saveAccountState();

                                            finish();
                                            break;
                                        }
                                    }

                                };

    /**
     * Written by the submit thread and read by saveAccountState on the main thread, after the
     * success message.
     */
    private ResponseRegisterBean registerResponse;

    /**
     * Reads the fields from the "result" object of the body; getString throws when a key is
     * missing, so parsing stops at the first missing key.
     */
    private ResponseRegisterBean parseRegisterResponse(String responseBody) {
        ResponseRegisterBean response = new ResponseRegisterBean();
        try {
            JSONObject json = (new JSONObject(responseBody))
                    .getJSONObject("result");
            // Keys are read in order, so if, for example, "mk" is absent, cn, oc, ilk and llk are
            // filled while mk, bf, mc and ptl keep the bean's defaults.
            response.cn = json.getString("cn");
            response.oc = json.getString("oc");

            response.ilk = json.getString("ilk");
            response.llk = json.getString("llk");
            response.mk = json.getString("mk");

            response.bf = json.getString("bf");
            response.mc = json.getString("mc");
            response.ptl = json.getString("ptl");

        } catch (JSONException e) {
            // The exception is only printed; the caller gets the partly filled bean and carries on
            // as if parsing had succeeded.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Stores the registration result as a logged-in session in AppContext, then requests the trans
     * code.
     */
    private void saveAccountState() {
        if (AppContext.flagT) {
            AppContext.flagT = false;
        }

        // cn from the intent is saved as the user name, while the cn from the response is saved as
        // the customer number.
        AppContext.saveUserName(this, registerName);

        AppContext.saveCustomerNo(this, registerResponse.cn);
        AppContext.saveLoginKey(this, registerResponse.llk);
        AppContext
                .saveSecondaryLoginKey(this, registerResponse.ilk);
        AppContext.saveMacKey(this, registerResponse.mk);

        AppContext.setLoggedInFlag(this, true);

        // Calls equals on the stored oc, so getOcValue() must not return null; when the server
        // sends a different oc, the first-use flags are reset and the devices are re-initialised
        // for it.
        if (!AppContext.getOcValue().equals(registerResponse.oc)) {
            AppContext.setInaiFlag(this, false);
            AppContext.setFirstUse(this, false);
            AppContext.saveOcValue(this, registerResponse.oc);

            AppContext.initDevices(this);
        }

        // An empty mc leaves the stored merchant category code unchanged.
        if (!TextUtils.isEmpty(registerResponse.mc)) {
            AppContext.saveMerchantCategoryCode(this, registerResponse.mc);
        }

        // Only "Y" sets the bind flag to true; any other non-empty value sets it false, and an
        // empty value leaves it unchanged.
        if (!TextUtils.isEmpty(registerResponse.bf)) {
            AppContext.setBindFlag(this,
                    "Y".equals(registerResponse.bf));
        }

        AppLog.log("responseLoginBean.deviceTypes:" + registerResponse.ptl);
        AppContext.saveDeviceTypes(this, registerResponse.ptl);
        AppContext.flagAk = true;
        AppContext.setStateK(this, false);

        AppContext.flagAr = true;
        // Runs last, after the oc above has been saved, because the request sends getOcValue().
        requestTransCode();
    }

    /**
     * Fire-and-forget: nothing is posted to the handler, and a failure is only logged, so
     * registration completes even when this call fails.
     */
    private void requestTransCode() {

        // Keeps running after the activity has finished and uses it as the Context for the saves.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> nameValuePairs = new HashMap<String, String>();
                    nameValuePairs.put("oc", AppContext.getOcValue());
                    nameValuePairs.put("lk", AppContext.getLastLinkKey());
                    nameValuePairs.put("pm", AppContext.getTerminalDeviceUid());

                    String url = "https://app.service.example/mes/emc/" + "c";
                    String responseBody = HttpUtil.post(nameValuePairs, "",
                            url);
                    AppLog.log("creatTransCode---" + responseBody);
                    // The whole response body is saved as the trans code; the same body is then
                    // parsed into AppContext.paramMap.
                    AppContext.saveTransCode(RegisterStepTwo.this,
                            responseBody);
                    // parse transresp
                    AppContext.paramMap = JsonResponseParser
                            .parseTransErrMsgs(responseBody);
                    // The time is saved only after both the save and the parse above succeed.
                    AppContext.saveTransTime(RegisterStepTwo.this,
                            System.currentTimeMillis());

                } catch (Exception e) {
                    AppLog.log("get trans errmsg err ---" + e);
                }
            }

        }.start();

    }

    private void readIntentExtras() {
        // getExtras() returns null when the intent has no extras, so launching this screen without
        // "cn" and "po" extras fails here.
        Bundle bundle = getIntent().getExtras();
        this.registerName = bundle.getString("cn");
        this.referralCode = bundle.getString("po");
    }

    private void restoreBankInfo() {
        // Prefills the account name field from mainDevice.accountNumber and the card field from
        // mainDevice.serialNo.
        if (AppContext.mainDevice == null) {
            finish();
        } else {
            accountNameInput
                    .setText(AppContext.mainDevice.accountNumber);
            bankCardNumInput.setText(AppContext.mainDevice.serialNo);
        }
    }

    /**
     * Fills bankSpinner once per onCreate; with no network the screen closes, since no bank can
     * then be chosen.
     */
    private void loadBankList() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "3");
            finish();
        } else {
            CommonUtils.showLoading(this);
            new Thread() {
                public void run() {
                    try {

                        String url = "https://app.service.example/mes/" + "rb"
                                + "/" + "rbl";

                        String loginKey = "YOUR_LOGIN_KEY";

                        // Posts with no form parameters, only the login key.
                        String responseBody = HttpUtil.post(null, loginKey,
                                url);

                        bankData.banks = JsonResponseParser
                                .parseBankList(responseBody);
                        // Code 1095 makes the handler build the bank adapter from bankData.
                        MessageSender.send(handler,
                                1095);
                    } catch (final WSError err) {
                        // A WSError is forwarded as it is; any other exception is reported as
                        // WSError(35), both under code 32.
                        AppLog.error("StateInfo,failed:", err);
                        MessageSender.sendWithError(handler,
                                32, err);
                    } catch (Exception ex) {
                        AppLog.error("final err,", ex);
                        MessageSender.sendWithError(handler,
                                32, new WSError(35));
                    }
                }
            }.start();
        }
    }

    /**
     * Validation runs first because validateForm is what writes the chosen codes into mainDevice;
     * the request below only reads them.
     */
    private void submitRegistration() {

        if (!validateForm()) {
            return;
        }

        // A second tap while a request is running only shows a toast.
        if (!submitting) {
            submitting = true;
        } else {
            CommonUtils.showToast(this, getString(R.string.submit_ing_msg));
            return;
        }

        CommonUtils.showLoading(this);
        new Thread() {
            public void run() {
                try {

                    String url = "https://app.service.example/mes/"
                            + "murc" + "/" + "complete";

                    HttpRequest request = new HttpRequest(url, "android");
                    List<HttpRequest.NameValuePair> params = new ArrayList<HttpRequest.NameValuePair>();

                    // Each pair sends one mainDevice field under the server's key; the comments
                    // below trace which form value validateForm stored in each field.
                    params.add(request.new NameValuePair("cn",
                            AppContext.mainDevice.accountName));
                    params.add(request.new NameValuePair("IDUN",
                            AppContext.mainDevice.accountNumber));

                    params.add(request.new NameValuePair("IDN",
                            AppContext.mainDevice.bankName));

                    params.add(request.new NameValuePair("IDA",
                            AppContext.mainDevice.branchName));

                    // cc carries the city code that validateForm stored in phoneNumber.
                    params.add(request.new NameValuePair("cc",
                            AppContext.mainDevice.phoneNumber));

                    // pc carries the region code of the selected province, stored in idNumber.
                    params.add(request.new NameValuePair("pc",
                            AppContext.mainDevice.idNumber));
                    params.add(request.new NameValuePair("pn",
                            AppContext.getDeviceUid()));

                    params.add(request.new NameValuePair(
                            "lp",
                            AppContext
                                    .getUserPassword()));

                    // bc carries the bank code stored in holderName.
                    params.add(request.new NameValuePair("bc",
                            AppContext.mainDevice.holderName));

                    // obn carries the typed branch name stored in amount.
                    params.add(request.new NameValuePair("obn",
                            AppContext.mainDevice.amount));

                    // csn and cbc carry the two numbers that validateForm looked up in branchData
                    // for that branch name.
                    params.add(request.new NameValuePair("csn",
                            AppContext.mainDevice.remark));
                    params.add(request.new NameValuePair("cbc",
                            AppContext.mainDevice.referenceNo));

                    // bcn carries the card number from bankCardNumInput.
                    params.add(request.new NameValuePair("bcn",
                            AppContext.mainDevice.serialNo));
                    params.add(request.new NameValuePair("pm",
                            AppContext.getTerminalDeviceUid()));

                    // The referral value is optional and omitted when empty or null.
                    if (!TextUtils.isEmpty(referralCode)) {
                        params.add(request.new NameValuePair("po", referralCode));
                    }
                    request.setFormParams(params);
                    // These three values go through setIdPhotoParams, separate from the form
                    // parameters.
                    Map<String, String> idPhotoParams = new HashMap<String, String>();
                    idPhotoParams.put("IDF",
                            AppContext.mainDevice.province);
                    idPhotoParams.put("IDB",
                            AppContext.mainDevice.city);
                    idPhotoParams.put("IDH",
                            AppContext.mainDevice.cardNumber);
                    request.setIdPhotoParams(idPhotoParams);

                    Map<String, String> headers = new HashMap<String, String>();
                    String loginKey = "YOUR_LOGIN_KEY";
                    headers.put("loginKey", loginKey);

                    request.setHeaders(headers);
                    HttpRequest.Response response = request.execute();
                    int statusCode = response.statusCode;
                    // Only status 200 reaches parsing; 504 is reported as WSError(36) and every
                    // other status as WSError(35), both under code 1090.
                    if (200 == statusCode) {

                        // the body carries login and MAC keys, so it is not logged
                        AppLog.log("beginRaiseLimit, return :" + statusCode);
                        // If checkResult throws a WSError, the catch below reports it under code
                        // 32 and registerResponse is not set.
                        JsonResponseParser.checkResult(response.body);

                        // Assigned before the success message is sent, so the handler reads the
                        // new response.
                        registerResponse = parseRegisterResponse(response.body);

                        MessageSender.send(handler,
                                1089);
                    } else if (504 == statusCode) {
                        // Cleared before posting so the user can retry as soon as the error toast
                        // appears.
                        submitting = false;
                        MessageSender.sendWithError(handler,
                                1090,
                                new WSError(36));
                    } else {
                        submitting = false;
                        MessageSender.sendWithError(handler,
                                1090,
                                new WSError(35));
                    }
                } catch (final WSError err) {
                    // Thrown errors use code 32 rather than 1090, but the handler treats both the
                    // same way.
                    submitting = false;
                    AppLog.error("regist, failed:", err);
                    MessageSender.sendWithError(handler,
                            32, err);
                } catch (Exception ex) {
                    submitting = false;
                    AppLog.error("final err,", ex);
                    MessageSender.sendWithError(handler,
                            32, new WSError(35));
                } finally {
                    // Runs on every path, including success, so the guard is open again as soon as
                    // the request ends.
                    submitting = false;
                }
            }
        }.start();
    }

    /**
     * Checks run in screen order and the first failure shows its toast; each passing step writes
     * into mainDevice, so values set before a failed check stay there.
     */
    private boolean validateForm() {


        // Position 0 of every spinner is treated as "nothing chosen"; for example bank position 3
        // gives getBankCode(2).
        if (bankSpinner.getSelectedItemPosition() == 0) {
            CommonUtils.showToast(this, getString(R.string.regist_bank_owner_tips));
            return false;
        }

        AppContext.mainDevice.holderName =bankData
                .getBankCode((Integer) bankSpinner.getSelectedItemPosition() - 1);

        // Province and state are checked together with one message.
        if (provinceSpinner.getSelectedItemPosition() == 0 || stateSpinner.getSelectedItemPosition() == 0) {
            CommonUtils.showToast(this,  getString(R.string.regist_bank_district_state_rules));
            return false;
        }

       AppContext.mainDevice.phoneNumber = stateData
                .getCityCode((Integer) stateSpinner.getSelectedItemPosition() - 1);

       // Unlike bank and city, regionCodes is read at the spinner position itself, without
       // subtracting one.
       AppContext.mainDevice.idNumber = AccountInfo.regionCodes.get((Integer) provinceSpinner.getSelectedItemPosition());

        // 开户行支行
        AppContext.mainDevice.amount = bankSubInput.getText().toString();

        if(TextUtils.isEmpty(AppContext.mainDevice.amount)){
            CommonUtils.showToast(this, getString(R.string.regist_bank_owner_sub_hint));
            return false;
        }

       // Both numbers come from the last branch list fetched by BankSubNameWatcher for the exact
       // typed text; an empty result means the name was not in that list.
       AppContext.mainDevice.remark = branchData.getCnapsNo(AppContext.mainDevice.amount);

       AppContext.mainDevice.referenceNo = branchData.getClearingBankNo(AppContext.mainDevice.amount);

        if (TextUtils.isEmpty(AppContext.mainDevice.remark)) {
            CommonUtils.showToast(this, getString(R.string.regist_bank_owner_sub_hint2));
            return false;
        }

        if (TextUtils.isEmpty(AppContext.mainDevice.referenceNo)) {
            CommonUtils.showToast(this, getString(R.string.regist_bank_owner_sub_hint3));
            return false;
        }

        // The card number is stored before it is checked, so a rejected number stays in
        // mainDevice.
        AppContext.mainDevice.serialNo = bankCardNumInput
                .getText().toString();

        if(TextUtils.isEmpty(AppContext.mainDevice.serialNo)){
            CommonUtils.showToast(this, getString(R.string.regist_bank_card_hint));
            return false;
        }

        // Emptiness is checked first, so this format check only sees non-empty input.
        if(!CommonUtils.isValidBankCardNo(bankCardNumInput.getText().toString())){
            CommonUtils.showToast(this, getString(R.string.regist_bank_card_rules));
            return false;
        }
        return true;
    }

    /**
     * The lookup holders must exist before any request or listener uses them, and initViews must
     * run before restoreBankInfo writes into the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_layout_two);
        bankData = new BankChoices();
        stateData = new CityChoices();
        branchData = new SubBankLookup();

        initViews();

        readIntentExtras();

        restoreBankInfo();

        loadBankList();

    }

    /**
     * Resets the state spinner to the default options, so cities from the previous province vanish
     * while the new ones load.
     */
    private void loadStateSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CityChoices.defaultOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        loadStateList();
    }

    /**
     * Needs no loading indicator; the handler fills the state spinner under code 1077.
     */
    private void loadStateList() {
        final String regionCode = AccountInfo.regionCodes.get((Integer) provinceSpinner.getSelectedItemPosition());

        // TextUtils.isEmpty covers both null and "", so an empty region code shows a toast instead
        // of a request.
        if(!TextUtils.isEmpty(regionCode)) {

            new Thread() {
                public void run() {
                    try {

                        String url = "https://app.service.example/mes/" + "murc" + "/" + "ct";

                        Map<String, String> nameValuePairs = new HashMap<String, String>();
                        nameValuePairs.put("pc", regionCode);

                        String loginKey = "YOUR_LOGIN_KEY";
                        String responseBody = HttpUtil.post(nameValuePairs, loginKey, url);
                        // Overwrites the previous province's cities; the handler then rebuilds the
                        // state adapter from them.
                        stateData.cities = JsonResponseParser.parseCityList(responseBody);

                        MessageSender.send(handler, 1077);
                    } catch (final WSError err) {
                        AppLog.error("StateInfo,failed:", err);
                        MessageSender.sendWithError(handler, 32, err);
                    } catch (Exception ex) {
                        AppLog.error("final err,", ex);
                        MessageSender.sendWithError(handler, 32, new WSError(35));
                    }
                }
            }.start();
        }else {
            CommonUtils.showToast(this, getString(R.string.regist_bank_district_state_tips));
        }
    }

    /**
     * Binds the views and listeners; the state spinner starts with the default options, so
     * position 0 exists before any city list has loaded.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.regist_title_one);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        backButton = (ImageView) findViewById(R.id.main_head_back);
        backButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.perfect_info);
        submitButton.setOnClickListener(this);

        accountNameInput = (EditText) findViewById(R.id.bank_regist_account_name);
        bankSpinner = (Spinner) findViewById(R.id.bank_select);

        provinceSpinner = (Spinner) findViewById(R.id.province_select);

        provinceSpinner.setSelection(0, true);

        // Every province selection, including a re-selection, resets the state spinner and
        // requests a new city list.
        provinceSpinner.setOnItemSelectedListener(new ProvinceSelectListener());
        stateSpinner = (Spinner) findViewById(R.id.state_select);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                CityChoices.defaultOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        bankSubInput = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete);

        // Branch suggestions are fetched while the user types; see BankSubNameWatcher.
        bankSubInput.addTextChangedListener(new BankSubNameWatcher());

        // Only hints on focus which earlier choice is missing; it does not block typing.
        bankSubInput.setOnFocusChangeListener(new BankFieldFocusListener());

        bankCardNumInput = (EditText) findViewById(R.id.bank_card_num);

        // Returning true consumes the long press, so the field's default long-press handling does
        // not run.
        bankCardNumInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    // 判断返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing; leaving goes through the header back
        // button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.main_head_back:
                // Starts RegisterStepOne without finishing this activity.
                startActivity(new Intent(this, RegisterStepOne.class));
            break;
        case R.id.perfect_info:
            // The network is checked here before submitting; submitRegistration itself does not
            // check it.
            if (CommonUtils.isNetworkAvailable(this)) {
                submitRegistration();
            } else {
                CommonUtils.showNetworkError(this);
            }
            break;
        default:
            break;
        }
    }

    class ProvinceSelectListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

            // Ignores which position was picked; loadStateList reads the spinner's current
            // selection itself.
            loadStateSpinner();

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Branch list from the last suggestion request, read by the handler for suggestions and by
     * validateForm for the two branch numbers.
     */
    private SubBankLookup branchData;

    class BankFieldFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {

                // Bank uses the position, while province and state use the item id; with
                // ArrayAdapter the id equals the position, so all three test the placeholder
                // entry.
                if(bankSpinner.getSelectedItemPosition() == 0){
                    CommonUtils.showToast(RegisterStepTwo.this, getString(R.string.regist_bank_owner_tips));
                    return ;
                }

                if(provinceSpinner.getSelectedItemId() == 0){
                    CommonUtils.showToast(RegisterStepTwo.this, getString(R.string.regist_bank_district_tips));
                    return ;
                }

                if(stateSpinner.getSelectedItemId() == 0){
                    CommonUtils.showToast(RegisterStepTwo.this, getString(R.string.regist_bank_district_state_tips));
                    return ;
                }
            }
        }
    }

    /**
     * Requests branch suggestions for the typed text, filtered by the chosen bank and city.
     */
    private class BankSubNameWatcher implements TextWatcher{

        /**
         * Kept on the watcher and read by the worker thread started in onTextChanged.
         */
        String stateCode;
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Needs at least two characters, so "A" sends nothing while "AB" does; changes made by
            // picking a suggestion are skipped so a pick does not start another request.
            if(s.length() < 2 || bankSubInput.isPerformingCompletion()){
                return ;
            }

            final String bankName = s.toString();

            // A bank and a city must be chosen first because their codes go into the request.
            if(bankSpinner.getSelectedItemPosition() == 0){
                CommonUtils.showToast(RegisterStepTwo.this, getString(R.string.regist_bank_owner_tips));
                return ;
            }

            final String bankCode = bankData.getBankCode((Integer) bankSpinner.getSelectedItemPosition() - 1);

            if(stateSpinner.getSelectedItemPosition() == 0){
                CommonUtils.showToast(RegisterStepTwo.this, getString(R.string.regist_bank_district_state_tips));
                return ;
            }
            stateCode =stateData.getCityCode((Integer) stateSpinner.getSelectedItemPosition() - 1);

            // A new thread starts for every qualifying keystroke, and each response overwrites
            // branchData.subBanks, so the one that arrives last wins.
            new Thread() {
                public void run() {
                    try {

                        String url = "https://app.service.example/mes/" + "murc" + "/"
                                + "abn";

                        Map<String, String> nameValuePairs = new HashMap<String, String>();
                        nameValuePairs.put("bn", bankName);
                        nameValuePairs.put("bc", bankCode);
                        nameValuePairs.put("cc", stateCode);

                        String loginKey = "YOUR_LOGIN_KEY";
                        String responseBody = HttpUtil.post(nameValuePairs,
                                loginKey, url);

                        branchData.subBanks = JsonResponseParser.parseSubBankMap(responseBody);

                        // Code 1079 makes the handler attach the new suggestions to bankSubInput.
                        MessageSender.send(handler,
                                1079);
                    } catch (final WSError err) {
                        AppLog.error("StateInfo,failed:", err);
                        MessageSender.sendWithError(handler,
                                32, err);
                    } catch (Exception ex) {
                        AppLog.error("final err,", ex);
                        MessageSender.sendWithError(handler,
                                32, new WSError(35));
                    }

                }
            }.start();

        }

    }
}
