/*
 * Lets a logged-in user type or pick a phone number, choose a recharge amount, and start a
 * recharge through whichever card reader AppContext.getConnectStyle reports. Tapping next calls
 * startDeviceConnection, which submits at once when the reader is ready or opens that model's
 * Bluetooth search screen with request code 200; a RESULT_OK from that screen runs submitRecharge
 * again through onActivityResult. submitRecharge validates the input, stores the phone and amount
 * in AppContext, and queryRechargeAmount asks the server for an order on a background thread. That
 * thread reports back only through messageHandler: code 98 opens the model's swipe-and-PIN screen,
 * and negative codes show an error.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.operation.RechargeAmountHandler;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.bean.request.RequestGetRecAmountBean;
import com.jalsafen.utils.client.bean.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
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
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

public class MobileRechargeScreen extends Activity implements View.OnClickListener
{
    /**
     * Filled by typing or by the contact picker; submitRecharge checks it again whatever its
     * source.
     */
    private EditText phoneInput; // 手机号码
    /**
     * Entries come from R.array.recharge_amount, and submitRecharge expects each entry to contain
     * 元, parsing the text before it as a number.
     */
    private Spinner amountSpinner; // 充值金额

    /**
     * Created during activity construction, so it is bound to the main looper. The worker thread
     * in queryRechargeAmount posts codes here instead of touching views itself.
     */
    private Handler messageHandler = new Handler()
    {

        @Override
        public void handleMessage(Message message)
        {
            // Dismissed for every code, including unknown ones, so any message from the worker
            // ends the loading state that queryRechargeAmount started.
            CommonUtils.dismissLoading();
            switch (message.what)
            {
                // -98 carries its text in obj; a null obj shows an empty message instead of
                // failing the cast.
                case -98:
                    CommonUtils.showMessage(MobileRechargeScreen.this,
                        message.obj == null ? "" : (String) message.obj);
                    break;

                // -200 follows a SocketCoreException in the worker; the timeout template is filled
                // with the network error text.
                case -200:
                    CommonUtils.showMessage(MobileRechargeScreen.this, MobileRechargeScreen.this
                        .getString(R.string.error_operator_timeout,
                            MobileRechargeScreen.this.getString(R.string.error_net)));
                    break;
                // -600 and -700 both come from ItemIndexException: -600 when its index is 1, -700
                // for any other index. They differ only in the detail string given to the
                // error_trade template.
                case -600:
                    CommonUtils.showMessage(MobileRechargeScreen.this, MobileRechargeScreen.this
                        .getString(R.string.error_trade,
                            MobileRechargeScreen.this.getString(R.string.error_phone_mac)));
                    break;
                case -700:
                    CommonUtils.showMessage(MobileRechargeScreen.this, MobileRechargeScreen.this
                        .getString(R.string.error_trade,
                            MobileRechargeScreen.this.getString(R.string.error_msg_8583_mac)));
                    break;

                // 98 is sent only after the server returned 00/00 and AppContext holds the order
                // id and amounts. It picks the swipe-and-PIN activity for the current connect
                // style. A style with no branch here does nothing, so a new reader model needs a
                // branch both here and in startDeviceConnection.
                case 98:
                    if (AppContext.getConnectStyle() == DeviceModel.ME11)
                    {
                        // Each branch passes the same businessType extra, 61, so only the target
                        // class differs between branches.
                        Intent intentZ9 = new Intent(MobileRechargeScreen.this, ME11SwipAndPIN.class);
                        intentZ9.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentZ9);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.M35)
                    {
                        Intent intentZt = new Intent(MobileRechargeScreen.this, LDSwipAndPIN.class);
                        intentZt.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentZt);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.C821)
                    {
                        Intent intentST = new Intent(MobileRechargeScreen.this, STSwipAndPIN.class);
                        intentST.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentST);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.ME30)
                    {
                        Intent intentM30 = new Intent(MobileRechargeScreen.this, NLSwipAndPIN.class);
                        intentM30.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentM30);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.Qpos)
                    {
                        Intent q = new Intent(MobileRechargeScreen.this, QPSwipAndPIN.class);
                        q.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(q);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.M188)
                    {
                        Intent intentbb = new Intent(MobileRechargeScreen.this, BTbbposSwipAndPIN.class);
                        intentbb.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentbb);
                    }

                    else if (AppContext.getConnectStyle() == DeviceModel.TY)
                    {
                        Intent intentty = new Intent(MobileRechargeScreen.this, TYSwipAndPIN.class);
                        intentty.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentty);
                    }

                    else if (AppContext.getConnectStyle() == DeviceModel.IC)
                    {
                        Intent intentic = new Intent(MobileRechargeScreen.this, ICSwipAndPIN.class);
                        intentic.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intentic);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.DL)
                    {
                        Intent intenticdl = new Intent(MobileRechargeScreen.this, DLSwipAndPIN.class);
                        intenticdl.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intenticdl);
                    }
                    else if (AppContext.getConnectStyle() == DeviceModel.MF)
                    {
                        Intent intenticdl = new Intent(MobileRechargeScreen.this, MFSwipAndPIN.class);
                        intenticdl.putExtra("businessType", 61);
                        MobileRechargeScreen.this.startActivity(intenticdl);
                    }

                	break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because every lookup here is by id in sjcz_main_layout. The
     * back button, contact button, next button and history text all send their clicks to onClick.
     */
    private void initViews()
    {
        phoneInput = (EditText) this.findViewById(R.id.phoneno_input_et);
        TextView titleText = (TextView) this.findViewById(R.id.main_head_title);
        titleText.setText(R.string.tool_sjcz_title);
        amountSpinner = (Spinner) this.findViewById(R.id.cz_amount);
        // The spinner starts on its first entry, so getSelectedItem in submitRecharge has a value
        // whenever the array is non-empty.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.recharge_amount,
            R.layout.spinner_cz_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(adapter);
        amountSpinner.setSelection(0);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.contact_ib).setOnClickListener(this);
        findViewById(R.id.next_bt).setOnClickListener(this);

        // The right header text doubles as the link to the recharge history screen, handled in
        // onClick.
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        TextView rightText = (TextView) findViewById(R.id.main_head_right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(this.getString(R.string.recharge_history));
        rightText.setOnClickListener(this);
    }

    // 向界面发送状态
    private void sendStatus(final int type)
    {
        // Sends only a what code. It can be called from the worker thread because the Handler
        // delivers the message on the main looper.
        messageHandler.sendEmptyMessage(type);
    }

    private void sendStatusWithText(final int type, final String message)
    {
        // Built by hand so that obj can carry the text shown for code -98.
        Message sendMessage = new Message();
        sendMessage.what = type;
        sendMessage.obj = message;
        messageHandler.sendMessage(sendMessage);
    }

    /**
     * Resolves the URI returned by the contact picker. When HAS_PHONE_NUMBER is "1", it passes the
     * display name and _ID to loadContactPhone; otherwise it shows get_phonenum_failed. A null URI
     * or an empty cursor does nothing, and in that case the input stays empty because
     * onActivityResult cleared it.
     */
    private void handleContactPicked(Intent data)
    {
        Uri contactUri = data.getData();
        if (contactUri != null)
        {
            // managedQuery leaves this cursor's lifecycle to the activity, so it is not closed
            // here, unlike the cursor in loadContactPhone.
            Cursor contact = managedQuery(contactUri, null, null, null, null);
            if (contact.moveToFirst())
            {
                // 是否存在号码
                if ("1".equals(contact.getString(contact.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))))
                {
                    // 读取联系人的电话号码
                    loadContactPhone(contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                        contact.getString(contact.getColumnIndex(ContactsContract.Contacts._ID)));
                }
                else
                {
                    CommonUtils.showMessage(MobileRechargeScreen.this,
                        getString(R.string.get_phonenum_failed));
                }
            }
        }
    }

    /**
     * Shows loading, then on a new thread builds a RequestGetRecAmountBean from the AppContext
     * device uid, keys and operator code plus AppContext.rechargePhone and recAmount, and blocks
     * on rah.send. Every outcome becomes a handler code: 98 on success, -98 with text for refusals
     * and unexpected errors, -200 for socket failures, and -600/-700 for ItemIndexException.
     * rechargePhone must already be set, which submitRecharge does just before calling this.
     */
    private void queryRechargeAmount(final String recAmount)
    {

        CommonUtils.showLoading(this);
        Thread queryPhoneMobileThread = new Thread()
        {
            public void run()
            {
                try
                {
                    RechargeAmountHandler rah = new RechargeAmountHandler();
                    RequestGetRecAmountBean r1Bean = new RequestGetRecAmountBean();
                    r1Bean.field5 = AppContext.getTfjDeviceUid();
                    r1Bean.loginKey = AppContext.getLkValue();
                    r1Bean.macKey = AppContext.getMkValue();
                    r1Bean.operatorCode = AppContext.getOcValue();
                    r1Bean.setData(AppContext.rechargePhone, recAmount);
                    ResponseGetRecAmountBean r2Bean = rah.send(r1Bean);
                    // responseCode 00 together with returnCode 00 is the only success path; a 00
                    // response with any other returnCode counts as a refusal and is reported
                    // through returnCode.
                    if ("00".equals(r2Bean.responseCode))
                    {
                        if ("00".equals(r2Bean.returnCode))
                        {
                            // The server's values, not the spinner choice, become the trade data
                            // from here on.
                            AppContext.orderId = r2Bean.orderID;
                            // The server amount is formatted to two decimals; for example "50"
                            // parses to 50.0 and becomes "50.00". A missing or non-numeric amount
                            // throws and ends in the generic Exception handler below.
                            AppContext.tradeAmount = String.format("%.2f", Float.parseFloat(r2Bean.amount));
                            // Encoded from the already formatted tradeAmount, so the two stay in
                            // step.
                            AppContext.encodedAmount = CommonUtils.encodeValue(AppContext.tradeAmount);
                            AppContext.amount = AppContext.stateI = AppContext.stateJ = AppContext.displayAmount = AppContext.tradeAmount; // as the readers' recharge screens read it (stateJ, displayAmount: the amount paid shown)
                            // Sent last, so all the AppContext values above are written before the
                            // handler opens the swipe-and-PIN screen.
                            sendStatus(98);
                        } else
                        {
                        	// F4 and CS have their own messages. Any other code is appended to
                        	// error_final_server, so returnCode 12 shows the server error text
                        	// followed by ":12".
                        	if("F4".equals(r2Bean.returnCode)){
                        		sendStatusWithText(-98, getString(R.string.rcg_err_F4));
                        	}else if("CS".equals(r2Bean.returnCode)){
                        		sendStatusWithText(-98, getString(R.string.rcg_err_CS));
                        	}else {
                        		sendStatusWithText(-98, getString(R.string.error_final_server) + ":" + r2Bean.returnCode);
                        	}
                        }
                    }
                    else if("01".equals(r2Bean.responseCode) || "02".equals(r2Bean.responseCode))
                    {
                        // responseCode 01 or 02 shows error_phone_mac whatever the returnCode is.
                        sendStatusWithText(-98, getString(R.string.error_phone_mac));
                    }
                    else
                    {
                        // Any other responseCode shows the server error with "Err2:" and the
                        // returnCode, not the responseCode.
                        sendStatusWithText(-98, getString(R.string.error_final_server) + "Err2:" + r2Bean.returnCode);
                    }
                } catch (SocketCoreException se)
                {
                    // A socket-level failure becomes the timeout message through code -200.
                    AppLog.error("Trading-2", se);
                    sendStatus(-200);
                } catch (ItemIndexException ie)
                {
                    AppLog.error("Trading-3", ie);
                    // ie.index decides which of the two error_trade details is shown: 1 sends
                    // -600, any other value sends -700.
                    if (1 == ie.index)
                    {
                        sendStatus(-600);
                    } else
                    {
                        sendStatus(-700);
                    }
                } catch (Exception ex)
                {
                    // Catches everything else, including a failed parse of the response amount, so
                    // any Exception still ends in a handler message that dismisses loading.
                    AppLog.error("Trading-4", ex);
                    sendStatusWithText(-98, getString(R.string.error_final_server));

                }
            }
        };

        // start returns at once; the screen stays under the loading indicator until the handler
        // receives a code.
        queryPhoneMobileThread.start();
    }

    /**
     * Reads every phone row for the contact. With exactly one row it validates the number and
     * fills the input directly; with zero or several rows it fills an array and lets the user
     * choose in a dialog. contactID is the _ID value read in handleContactPicked and is joined
     * into the selection string.
     */
    private void loadContactPhone(String contactName, String contactID)
    {
        Cursor contactPhones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID, null, null);
        if (contactPhones.getCount() == 1)
        {
            // moveToNext from the starting position -1 lands on the single row.
            contactPhones.moveToNext();
            String phoneNumber = contactPhones.getString(contactPhones
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            if (CommonUtils.isValidPhone(phoneNumber))
            {
                phoneInput.setText(phoneNumber);
            }
            else
            {
                CommonUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
            }
        }
        else
        {
            // The array is sized to the row count and filled by getPosition, which runs from 0 to
            // count-1 as moveToNext advances; three numbers fill indices 0, 1 and 2. A count of 0
            // also reaches this branch and shows a dialog with no items.
            String[] phoneNumbers = new String[contactPhones.getCount()];
            while (contactPhones.moveToNext())
            {
                phoneNumbers[contactPhones.getPosition()] = contactPhones.getString(contactPhones
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                AppLog.debug("phone number list:" + phoneNumbers[contactPhones.getPosition()]);
            }
            showPhoneChoiceDialog(contactName, phoneNumbers);
        }
        // This cursor comes from ContentResolver.query rather than managedQuery, so it is closed
        // here.
        contactPhones.close();
    }

    /**
     * Shows the numbers as a single-choice list with nothing preselected (-1). Picking any entry
     * closes the dialog; only a number that passes isValidPhone is copied into the input, and any
     * other number shows wrong_number.
     */
    private void showPhoneChoiceDialog(String title, final String[] phoneNumbers)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(phoneNumbers, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (CommonUtils.isValidPhone(phoneNumbers[id]))
                {
                    phoneInput.setText(phoneNumbers[id]);
                    dialog.dismiss();
                }
                else
                {
                    CommonUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
                    dialog.dismiss();
                }
            }
        });
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * For the current connect style, submits at once when the reader counts as ready; otherwise it
     * opens that model's Bluetooth search screen with request code 200, so onActivityResult can
     * run submitRecharge again on RESULT_OK. ME11 differs: when it is not connected, it only shows
     * connect_device_tips and opens no search screen. A connect style with no branch here does
     * nothing on tap.
     */
    private void startDeviceConnection()
    {
        if (AppContext.getConnectStyle() == DeviceModel.ME11)
        {
            // ME11 已连接时直接提交
            if (AppContext.deviceConnected)
            {
                submitRecharge();
            }
            else
            {
                CommonUtils.showMessage(MobileRechargeScreen.this, this
                    .getString(R.string.connect_device_tips));
            }

        }
        else if (AppContext.getConnectStyle() == DeviceModel.M35)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.M35))
            {
                // 200 goes both into the REQUEST_CODE extra and into the request code;
                // onActivityResult checks only the request code.
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchLandi.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.C821)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.C821))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchDralero.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.ME30)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.ME30))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchNewLand.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.Qpos)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.Qpos))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, QPBtSearchQpos.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.M188)
        {

            // M188 is checked through AppContext.btBbposConnectState rather than
            // CommonUtils.isDeviceReady.
            if (!AppContext.btBbposConnectState)
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchBTbbpos.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.TY)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.TY))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchTy.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }

        else if (AppContext.getConnectStyle() == DeviceModel.IC)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.IC))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchIC.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        }
        else if (AppContext.getConnectStyle() == DeviceModel.DL)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.DL))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchDL.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        } 
        else if (AppContext.getConnectStyle() == DeviceModel.MF)
        {

            if (!CommonUtils.isDeviceReady(DeviceModel.MF))
            {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchMF.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
            else
            {
                submitRecharge();
            }

        } 
    }

    /**
     * Runs its checks in order: login, network, non-empty phone, then valid phone. The first check
     * that fails shows its prompt and returns. Only after all checks pass does it write
     * AppContext.rechargePhone and rechargeAmount and start the server query, so a failed check
     * leaves those fields unchanged.
     */
    private void submitRecharge()
    {
        if (!AppContext.isLoggedInFlag())
        {
            CommonUtils.showLoginPrompt(this);
            return;
        }

        if (!CommonUtils.isNetworkAvailable(this))
        {
            CommonUtils.showNetworkSettings(this);
            return;
        }

        String phoneno = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneno))
        {
            CommonUtils.showMessage(MobileRechargeScreen.this, getString(R.string.please_input_number));
            return;
        }
        if (!CommonUtils.isValidPhone(phoneno))
        {
            CommonUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
            return;
        }
        // A leading +86 is removed after validation; "+86" followed by eleven digits is stored as
        // just the eleven digits.
        if (phoneno.startsWith("+86"))
        {
            phoneno = phoneno.substring(3);
        }
        AppContext.rechargePhone = phoneno;

        // 交易金额 (取-元 )
        String amountString = amountSpinner.getSelectedItem().toString();
        // Keeps the text before 元, so an entry "50元" gives "50". That raw text goes to the server,
        // while rechargeAmount gets the formatted "50.00".
        String amountSub = amountString.substring(0, amountString.indexOf("元"));
        AppContext.rechargeAmount = String.format("%.2f", Float.parseFloat(amountSub));
        // 查询充值金额并提交
        queryRechargeAmount(amountSub);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 980 is the contact picker started from onClick. The input is cleared before the result
        // is checked, so a cancelled or failed pick leaves it empty.
        if (requestCode == 980) // 选择联系人
        {
            phoneInput.setText("");
            if (resultCode == Activity.RESULT_OK)
            {
                if (data == null)
                {
                    return;
                }
                handleContactPicked(data);
            }
            else
            {
                CommonUtils.showMessage(MobileRechargeScreen.this, getString(R.string.get_phonenum_failed));
            }
        }

        // 200 is the Bluetooth search screen started in startDeviceConnection. On RESULT_OK the
        // whole submit runs again with all its checks; any other result is ignored without a
        // message.
        if (requestCode == 200)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                submitRecharge();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id: back returns to UINavi, the header text opens MRHistory, the
        // contact button starts the picker with request code 980, and next starts the device
        // check.
        switch (v.getId())
        {
        // 返回键
            case R.id.main_head_back:
            {
                Intent intent = new Intent(MobileRechargeScreen.this, UINavi.class);
                // deviceKind is set to TOOL before UINavi starts; onKeyDown does the same for the
                // hardware back key.
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(intent);
                finish();
            }
                break;

            // View History
            case R.id.main_head_right_text:
            {
                startActivity(new Intent(MobileRechargeScreen.this, MRHistory.class));
            }
                break;

            // 获取通讯录
            case R.id.contact_ib:
            {
                // The picked contact comes back to onActivityResult under request code 980.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    980);
            }
                break;

            // 充值
            case R.id.next_bt:
            {
                startDeviceConnection();
            }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sjcz_main_layout);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware back key acts like the header back button, and the event is still passed on
        // to super afterwards.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            Intent intent = new Intent(MobileRechargeScreen.this, UINavi.class);
            AppContext.deviceKind = ScreenType.TOOL;
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {

        // Foreground state is reported to AppContext only when the connect style is ME11.
        if (AppContext.getConnectStyle() == DeviceModel.ME11)
        {
            AppContext.setForeground(false, this);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Paired with onPause, so for ME11 AppContext sees this screen as foreground only while it
        // is resumed.
        if (AppContext.getConnectStyle() == DeviceModel.ME11)
        {
            AppContext.setForeground(true, this);
        }
        super.onResume();
    }

}
