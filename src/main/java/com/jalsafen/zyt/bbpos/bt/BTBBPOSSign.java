/*
 * Captures a handwritten signature for a card payment, compresses it and uploads it with the
 * payment's TLV field, then lets the user move on. initViews reads the intent and signFlag, fills
 * shared AppContext values, and then does one of two things: it starts an immediate resend (flag
 * 0), or it shows a hint code on the canvas. Confirming a drawn signature runs processSignature on
 * a worker thread. That step turns the canvas into a JBIG file and passes it through
 * prepareAndUpload, buildRequestJson and uploadSignData. Results come back through handler on the
 * UI thread, which clears local files and preferences and shows a dialog leading to the next
 * consume screen or the order list. Signature and TLV data are kept in preferences keyed by the
 * retrieval reference number until an upload succeeds.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.BBPOSInitializationResult;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.BitmapCompressor;
import com.jalsafen.zyt.util.BitmapUtils;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.MonoBitmapEncoder;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/* The sign interface */
public class BTBBPOSSign extends Activity implements View.OnClickListener {
    private ElecSign signView = null;//canvas area
    /**
     * Hex text of the compressed signature; prepareAndUpload fills it either from signData or, for
     * a resend, from preferences.
     */
    private String picData = "";
    /**
     * TLV value read from preferences under sign_f55_ plus the reference number during initViews;
     * buildRequestJson falls back to it for flags 0 and 1.
     */
    private String savedField55 = "";
    /**
     * TLV value sent as the request's TLV field. It starts from the intent, is replaced by the
     * order's icData for flags 0 and 1, and may be defaulted or cleared by prepareAndUpload.
     */
    private String field55ForSign = "";
    private int signFlag = 2;   // 0: resend the saved sign of an order; 1: sign an order;
    // 2: normal sign
    private Order order = null;
    private String baseDir;
    private String signBmpPath;
    private String jbgPath;
    private String signatureBmpPath;
    /**
     * Key suffix for every saved preference entry and the externalId of the request.
     */
    private String retrievalReferenceNumber;
    private String cardType;
    /**
     * Bytes of the JBIG file written in processSignature; flag 0 never sets it and uses the saved
     * hex picture instead.
     */
    private byte[] signData;
    private String extraText = null;

    /**
     * 显示签名结果对话框
     */
    private void showResultDialog(String message) {
        CommonUtils.dismissLoadingDialog();
        signView.setEnabled(true);

        LayoutInflater layout = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogContentView = layout.inflate(R.layout.dialog_content,
                null);

        TextView contentTv = (TextView) alertDialogContentView
                .findViewById(R.id.dialog_content_tv);
        contentTv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(alertDialogContentView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.consume_next,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Other orders still need signatures, so the user stays on this screen
                        // with a toast instead of starting a new transaction.
                        if (AppContext.pendingSignCount <= 0) {
                            startActivity(new Intent(
                                    BTBBPOSSign.this,
                                    ConsumeScreen.class));
                            BTBBPOSSign.this.finish();
                        } else {
                            CommonUtils.showToast(
                                    BTBBPOSSign.this,
                                    "有未签名订单，请补签");
                        }
                    }
                });
        builder.setNegativeButton(R.string.refresh_order_list,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(
                                BTBBPOSSign.this, OrderScreen.class));
                        BTBBPOSSign.this.finish();
                    }
                });
        builder.create().show();

    }

    /**
     * Always removes the JBIG file. Only after a successful upload does it also drop both
     * preference entries, so a failed upload leaves the TLV and picture available for a resend
     * with flag 0.
     */
    private void deleteSignFiles(boolean signSuccess) {
        // delete localfile
        File jbgFile = new File(jbgPath);
        if (jbgFile.exists()) {
            jbgFile.delete();
        }
        if (signSuccess) {
            // delete locally saved sign data
            AppLog.debug("del sign-f55 data from local, key:sign_f55_"
                    + retrievalReferenceNumber);
            AppContext.removePreference(this, "sign_f55_" + retrievalReferenceNumber);
            AppLog.debug("del sign-pic data from local, key:sign_pic_"
                    + retrievalReferenceNumber);
            AppContext.removePreference(this, "sign_pic_" + retrievalReferenceNumber);
        }

    }

    /* Initialize the views */
    private void initViews() {
        AlwaysMarqueeTextView nameTv = null;
        TextView amountTV = null;
        amountTV = (TextView) findViewById(R.id.amount);
        amountTV.setText(AppContext.displayAmount);
        nameTv = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
        nameTv.setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        signView = (ElecSign) findViewById(R.id.es_canvas_02);

        // initialize the save filePath
        baseDir = getApplicationContext().getFilesDir() + "/";
        signBmpPath = baseDir + "sign.bmp";
        jbgPath = baseDir + "test.jbg";
        signatureBmpPath = baseDir + "signature.bmp";

        // Intent values are the defaults. For flags 0 and 1 the order object overrides the TLV and
        // reference number, and it also rewrites the shared AppContext amount, batch and trace
        // values that the request later reads.
        Intent extras = getIntent();
        retrievalReferenceNumber = extras
                .getStringExtra("retrievalReferenceNumber");
        AppLog.debug("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);

        field55ForSign = extras.getStringExtra("field55ForSign");
        AppLog.debug("field55ForSign--BUON--" + field55ForSign);
        cardType = extras.getStringExtra("card_type");
        signFlag = extras.getIntExtra("signFlag", 2);
        AppLog.debug("signFlag---buon--" + signFlag);
        if (signFlag == 0 || signFlag == 1) {
            order = (Order) extras.getSerializableExtra("toSignOrderInfo");
            field55ForSign = order.icData;
            AppContext.deviceSerialFlag = order.realCardNo;
            AppContext.displayAmount = order.amount;
            AppContext.transAmount = CommonUtils.convertAmount(order.amount);
            retrievalReferenceNumber = order.orderNo;
            AppLog.debug("retrievalReferenceNumber--补签--"
                    + retrievalReferenceNumber);
            AppContext.batchNo = order.batchNo;
            AppContext.traceNo = order.traceNo;
        }
        // Must come after the reference number is final, because the key depends on it; for a
        // resend this is the TLV saved by the earlier attempt.
        savedField55 = AppContext
                .getPreferenceString(this, "sign_f55_"
                        + retrievalReferenceNumber);
        AppLog.debug("AppContext.commonSaveData---" + savedField55);
        // A resend needs no new drawing, so the upload starts at once on a worker thread using the
        // saved picture.
        if (signFlag == 0) {
            AppLog.debug("SIGNFLG----" + signFlag);
            CommonUtils.showLoadingDialog(this);// 显示加载对话框
            Thread signThread = new Thread() {
                @Override
                public void run() {
                    prepareAndUpload();
                }
            };
            signThread.start();
        } else {
            // uniqueCode
            String retrievalString = null;
            String uniqueCode;
            // Inside this else branch only flag 1 can reach the order case.
            if (signFlag == 0 || signFlag == 1) {
                // Takes characters 5 to 9 of orderTime, drops dashes and appends orderNo. The
                // combined string is read as hex and must yield at least 8 bytes, since two 4-byte
                // halves are copied next.
                retrievalString = order.orderTime.substring(5, 10).replace("-",
                        "");
                retrievalString += order.orderNo;
            } else {
                retrievalString = getIntent().getStringExtra("uniqueSrc");
                AppLog.debug("uniqueSrc-------=" + retrievalString);
            }
            byte[] retrievalByte = IsoUtils.hexToBytes(retrievalString);
            byte[] high = new byte[4];
            byte[] low = new byte[4];
            System.arraycopy(retrievalByte, 0, high, 0, 4);
            System.arraycopy(retrievalByte, 4, low, 0, 4);
            // Folds the first four bytes with the next four by XOR. For example, 01 02 03 04 and
            // 10 20 30 40 give 11 22 33 44, shown on the canvas as the hint 11223344. Bytes after
            // the eighth are ignored.
            byte[] uniqueBytes = IsoUtils.xorBytesLen(high, low, 4);
            uniqueCode = IsoUtils.bytesToHex(uniqueBytes);
            signView.setHintText(uniqueCode);
            AppLog.debug("uniqueCode---" + uniqueCode);
            // Saves the TLV before any upload, so a later resend can read it even if this attempt
            // fails.
            if (!TextUtils.isEmpty(field55ForSign)) {
                AppContext.savePreferenceString(this, "sign_f55_"
                        + retrievalReferenceNumber, field55ForSign);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so worker threads post here
     * and the dialogs run on the UI thread. what 1 carries the parsed server result, -1 a failure
     * with optional text, and -2 a prompt to sign.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BBPOSInitializationResult result = (BBPOSInitializationResult) msg.obj;
                    String code = result.resultCode;

                    // Only result code 00 counts as success; it lowers the pending count without
                    // going below zero and marks the signature as uploaded.
                    if ("00".equals(code)) {
                        if (AppContext.pendingSignCount > 0) {
                            AppContext.pendingSignCount--;
                        }
                        AppContext.firstRunFlag = true;
                        AppContext.signUploaded = true;
                        deleteSignFiles(true);
                        showResultDialog(getString(R.string.sign_success));
                    } else {
                        deleteSignFiles(false);
                        String string = "";
                        try {
                            if (msg.obj == null) {
                                string = "";
                            } else {
                                string = (String) msg.obj;
                            }
                        } catch (Exception e) {

                        }
                        showResultDialog(getString(R.string.sign_failed, string));

                    }
                    break;
                // Sent when the upload or image conversion throws, or when the picture is too
                // long; msg.obj, if set, is put into the failure text.
                case -1:
                    deleteSignFiles(false);
                    String string = "";
                    if (msg.obj == null) {
                        string = "";
                    } else {
                        string = (String) msg.obj;
                    }
                    showResultDialog(getString(R.string.sign_failed, string));
                    break;
                case -2:
                    CommonUtils.showToast(BTBBPOSSign.this,
                            getString(R.string.plz_sign));
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Posts the JSON as field da together with device and key values from AppContext, parses the
     * reply and forwards it as what 1. Any exception thrown in this thread becomes what -1 with no
     * text.
     */
    private void uploadSignData(final String signData) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> requestData = new HashMap<String, String>();
                    requestData.put("oc", AppContext.getOcValue());
                    requestData.put("pm", AppContext.getTfjDeviceUid());
                    requestData.put("da", signData);
                    requestData.put("lk", AppContext.getLkValue());
                    AppLog.debug("THRED--signData--" + signData);
                    String response = HttpUtil.post(
                            requestData,
                            AppContext.getLkValue(),
                            "https://v.payhost.example/mes/bb/sign");
                    BBPOSInitializationResult bbposInitializationResult = JsonResponseParser
                            .parseBbposInit(response);
                    MessageSender.sendMessage(handler, 1,
                            bbposInitializationResult);
                } catch (Exception e) {
                    MessageSender.sendEmptyMessage(handler, -1);
                }
            }
        }.start();
    }

    /*
     * 准备上传, 调用签名接口
     */
    private void prepareAndUpload() {

        // Runs on a worker thread. Each flag decides where picData and the TLV come from, and each
        // path that passes its checks then builds the JSON and starts the upload on another
        // thread.
        if (signFlag == 2) {
            // Card type Y gets a fixed default TLV when none was passed, and the TLV is stored so
            // a resend can reuse it.
            if ("Y".equals(cardType)) {
                if (TextUtils.isEmpty(field55ForSign)) {
                    field55ForSign = "4F00";
                }
                AppLog.debug("retrievalReferenceNumber--buildData--"
                        + retrievalReferenceNumber
                        + "----field55ForSign---" + field55ForSign);
                // 存field55
                AppLog.debug("save sign-f55 data to local, key:sign_f55_"
                        + retrievalReferenceNumber);
                AppLog.debug("ZHENGCHANG=--field55ForSign---" + field55ForSign);
                AppContext.savePreferenceString(this, "sign_f55_" + retrievalReferenceNumber,
                        field55ForSign);
            }
            // 存签名
            AppLog.debug("save sign-pic data to local, key:sign_pic_"
                    + retrievalReferenceNumber);
            picData = IsoUtils.bytesToHex(signData);
            AppLog.debug("debug- sign size:" + picData.length());

            // 3000 hex characters is 1500 bytes of JBIG data. A 1600-byte file gives 3200
            // characters and is rejected before the picture is saved or sent.
            if (picData.length() > 3000) {
                MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
                return;
            }

            AppContext.savePreferenceString(this, "sign_pic_" + retrievalReferenceNumber,
                    picData);
            AppLog.debug("save sign-pic data to local, value:" + picData);
        } else if (signFlag == 1) {
            picData = IsoUtils.bytesToHex(signData);
            // Only IC orders send a TLV: the saved value if any, else the fixed default; other
            // orders send an empty one.
            if ("Y".equals(order.isIC)) {
                if (!TextUtils.isEmpty(savedField55)) {
                    field55ForSign = savedField55;
                } else {
                    field55ForSign = "4F00";
                }
            } else {
                field55ForSign = "";
            }
            if (picData.length() > 3000) {
                MessageSender.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
                return;
            }

            AppContext.savePreferenceString(this, "sign_pic_" + retrievalReferenceNumber,
                    picData);
            AppLog.debug("save sign-pic data to local, key:sign_pic_"
                    + retrievalReferenceNumber);
            AppLog.debug("save sign-pic data to local, value:" + picData);
        } else if (signFlag == 0) {
            // A resend takes the picture stored by the earlier attempt instead of new canvas data,
            // and no length check is repeated here.
            if ("Y".equals(order.isIC)) {
                if (!TextUtils.isEmpty(savedField55)) {
                    field55ForSign = savedField55;
                } else {
                    field55ForSign = "4F00";
                }
            } else {
                field55ForSign = "";
            }
            AppLog.debug("read sign-f55 data from local, key:sign_f55_"
                    + retrievalReferenceNumber);
            AppLog.debug("read sign-f55 data from local, value:" + field55ForSign);

            AppLog.debug("read sign-pic data from local, key:sign_pic_"
                    + retrievalReferenceNumber);
            picData = AppContext.getPreferenceString(this, "sign_pic_"
                    + retrievalReferenceNumber);
        }


        String requestJson = buildRequestJson();
        uploadSignData(requestJson);


    }

    /**
     * Returns null only if building the JSON throws. The amount comes from AppContext.transAmount,
     * which initViews sets for flags 0 and 1. The method may overwrite field55ForSign, and an
     * empty TLV is sent as an empty string.
     */
    private String buildRequestJson() {
        String creatSendata = null;
        try {
            JSONObject json = new JSONObject();
            json.put("amount", AppContext.transAmount);
            json.put("externalId", retrievalReferenceNumber);
            json.put("posCati", AppContext.getTerminalCode());
            json.put("shopNo", AppContext.getSecurityCode());
            AppLog.debug("creatSendata--signFlag-" + signFlag);
            // For flags 0 and 1, an empty TLV falls back to the value read from preferences in
            // initViews. A value that prepareAndUpload assigned to field55ForSign is kept.
            if (2 != signFlag && TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = savedField55;
                AppLog.debug("creatSendata---" + field55ForSign);
            }
            if (TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = "";
            }
            json.put("TLV", field55ForSign);
            json.put("picData", picData);

            creatSendata = json.toString();
            AppLog.debug("jso--data--=" + creatSendata);
        } catch (Exception e) {
            AppLog.debug("creatSendata--BBPOS--SIGN-ERR--" + e);
        }
        return creatSendata;
    }

    /**
     * Shown when back is pressed during a normal sign. OK leaves for the order list, while the
     * other button closes only the dialog so signing can continue.
     */
    private void showReversalDialog() {
        LayoutInflater layout = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogContentView = layout.inflate(R.layout.dialog_content,
                null);
        TextView contentTv = (TextView) alertDialogContentView
                .findViewById(R.id.dialog_content_tv);
        contentTv.setText(R.string.reversale_tips);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(alertDialogContentView);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // refresh the order list
                        startActivity(new Intent(BTBBPOSSign.this, OrderScreen.class));
                        BTBBPOSSign.this.finish();
                    }
                });
        builder.setNegativeButton(R.string.resume_sign,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Checks run in order: something must be drawn, the hint text must have been touched, and at
     * least six strokes are needed. Each failed check shows its own toast and stops, and without a
     * network nothing is processed.
     */
    private void onConfirmSign() {

        if (!signView.hasDrawn()) {
            CommonUtils.showToast(BTBBPOSSign.this, getString(R.string.sign_tips));
            return;
        }

        if (!signView.isTextTouched()) {
            CommonUtils.showToast(BTBBPOSSign.this, getString(R.string.resign_tips));
            return;
        }

        if (signView.getStrokeCount() < 6) {
            CommonUtils.showToast(BTBBPOSSign.this, getString(R.string.stroke_limit));
            return;
        }
        if (CommonUtils.isNetworkAvailable((Context) this)) {
            CommonUtils.showLoadingDialog(BTBBPOSSign.this);
            Thread signThread = new Thread() {
                @Override
                public void run() {
                    try {
                        processSignature();
                    } catch (Exception e) {
                        // Any exception during processing becomes a failure dialog with this fixed
                        // tag as its text.
                        MessageSender.sendMessage(handler, -1, ":N19");
                    }

                }
            };
            signThread.start();
        } else {
            CommonUtils.showNetworkUnavailable(BTBBPOSSign.this);
        }
    }

    /* 处理签名 */
    public void processSignature() throws Exception {

        // Converts the canvas into upload bytes in steps: export to a bitmap, copy to a pixel
        // array, write sign.bmp, and read it back. It then re-encodes the result as signature.bmp
        // and compresses it to test.jbg with JbigTools, where 0 means success.
        Bitmap mBitmap = BitmapUtils.toBitmap(signView.exportBitmap(true));
        byte[][] pixels;

        pixels = BitmapCompressor.toPixelArray(mBitmap);
        // 释放资源
        mBitmap.recycle();

        BitmapCompressor.saveAsBitmap(pixels, signBmpPath);
        Bitmap bitmapSave = null;
        try {
            bitmapSave = BitmapFactory.decodeFile(signBmpPath);
            // When decoding by path returns null, the same file is opened again through
            // openFileInput as a fallback.
            if (bitmapSave == null) {
                bitmapSave = BitmapUtils.decodeStream(openFileInput("sign.bmp"));
            }
        } catch (Exception e) {
            AppLog.error("BitmapFactory.decode exception" + e);
        }

        // bmp to jbg, 压缩
        if (bitmapSave != null
                && new MonoBitmapEncoder().encode(bitmapSave, signatureBmpPath)
                && JbigTools.bmp2jbg(signatureBmpPath, jbgPath) == 0) {

            // get signData
            signData = CommonUtils.readFileBytes(jbgPath);

            // The JSON built here is only checked for being non-empty; prepareAndUpload builds the
            // request again after setting picData.
            String signJson = buildRequestJson();
            if (!TextUtils.isEmpty(signJson)) {
                prepareAndUpload();
            } else {
                CommonUtils.showToast(BTBBPOSSign.this, "签名数据缺失");
            }
        } else {
            MessageSender.sendEmptyMessage(handler, -1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear:// 重签
                // Resetting the stroke count matters because onConfirmSign requires at least six
                // strokes on the new drawing.
                signView.setStrokeCount(0);
                signView.clear();
                break;
            case R.id.sign_sure:
                onConfirmSign();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_layout);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValNav = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, OrderScreen.class));
                    BTBBPOSSign.this.finish();
                } else {
                    showReversalDialog();
                }
                break;
            default:
                retValNav = super.onKeyDown(keyCode, event);
                break;
        }
        return retValNav;
    }
}
