package com.cytalin.liveness.sample;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.liveness.sample.helper.HttpHelper;
import com.cytalin.liveness.sample.helper.ParamBean;
import com.cytalin.liveness.sample.helper.SignUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass that starts liveness detection as soon as the preview is up and, on a successful
 * liveness result, sends the captured image with fields from the ParamBean intent extra as a
 * signed form to the URL held in that bean. The request runs on a new thread; a non-empty reply
 * goes as code 30099 and an exception as code 30098 to resultHandler, which sets the activity
 * result, adds an errorCode extra where needed, and finishes.
 */
public class TTFSampleLivenessActivity extends LivenessDetectionMainActivity {

    public static final String TAG = TTFSampleLivenessActivity.class.getSimpleName();
    private ProgressDialog progressDialog;

    private ParamBean paramBean;

    /**
     * Taken from the liveness result's model field and sent Base64-encoded in the form.
     */
    private byte[] imageBytes;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so messages
     * sent from the request thread are handled there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 30099:
                    HttpHelper.dismissProgressDialog();
                    try {
                        // msg.obj is the reply string from submitVerification; getString throws
                        // JSONException when resultCode or resultMsg is missing.
                        JSONObject jsonObject = new JSONObject((String) msg.obj);

                        String resultCode = jsonObject.getString("resultCode");
                        String resultMsg = jsonObject.getString("resultMsg");

                        if ("00".equals(resultCode)) {
                            JSONObject resultJson = jsonObject.getJSONObject("result");
                            String pair_verify_result = resultJson.getString("pair_verify_result");

                            Intent result = getIntent();
                            // "0"表示比对通过，其它值附带错误码返回
                            if (!"0".equals(pair_verify_result)) {
                                result.putExtra("errorCode", "image_contrast_error");
                            }
                            // The activity's own intent is returned as the result data, with or
                            // without the added errorCode.
                            setResult(RESULT_OK, result);
                            finish();
                        } else {
                            Intent result = getIntent();

                            if (TextUtils.isEmpty(resultMsg) || !resultMsg.contains("认证次数")) {
                                result.putExtra("errorCode", "image_contrast_error");
                            } else {
                                //接口调用次数达到阈值后的提示信息返回
                                result.putExtra("errorCode", "out_limit_error");
                                result.putExtra("errorMsg", resultMsg);
                            }
                            setResult(RESULT_CANCELED, result);
                            finish();
                        }
                    } catch (JSONException e) {
                        // On a parse failure only a toast is shown; no result is set and the
                        // activity stays open.
                        Toast.makeText(TTFSampleLivenessActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 30098:
                    // The exception carried in msg.obj is not read; only the errorCode is
                    // returned.
                    Intent result = getIntent();
                    result.putExtra("errorCode", "Net_error");
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
            }
        }
    };

    /**
     * A null handler, as after onDestroy, makes this a no-op.
     */
    public static void sendMessage(Handler handler, int what, Object obj) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * Fields are checked in order and only the first empty one is acted on: an empty first, second
     * or fourth value is set to "" and true is returned, and the third value, the URL, is checked
     * only when the other three are non-empty.
     */
    private boolean validateParams(ParamBean paramBean) {
        if (TextUtils.isEmpty(paramBean.getFirstValue())) {
            paramBean.setFirstValue("");
        } else if (TextUtils.isEmpty(paramBean.getSecondValue())) {
            paramBean.setSecondValue("");
        } else if (TextUtils.isEmpty(paramBean.getFourthValue())) {
            paramBean.setFourthValue("");
        } else if (TextUtils.isEmpty(paramBean.getThirdValue())) {
            Toast.makeText(this, "url is null", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void submitVerification() {
        HttpHelper.showProgressDialog(this);
        final Map<String, String> params = new HashMap<>();
        // customerNo and source come from the bean's first and fourth values; every other field is
        // a fixed literal.
        params.put("customerNo", paramBean.getFirstValue());
        params.put("database_image_content", "database_image_content");
        params.put("query_image_type", "301");
        params.put("faceCode", "faceCode");
        params.put("database_image_type", "101");
        params.put("true_negative_rate", "99.9");
        params.put("query_image_detection_mode", "1");
        params.put("max_faces_allowed", "1");
        params.put("source", paramBean.getFourthValue());
        try {
            // The signature is computed over the map as it stands here, before query_image_package
            // is added below; a signing failure is only printed and leaves no sign field.
            params.put("sign", SignUtil.sign(params));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // NO_WRAP yields a single Base64 line with no line breaks.
        params.put("query_image_package", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts to the URL held in the bean's third value.
                    HttpURLConnection conn = HttpHelper.postForm(params, paramBean.getThirdValue());
                    String connToString = HttpHelper.readStream(conn);

                    Log.e("face", "===============" + connToString);
                    // An empty reply ends the activity with RESULT_CANCELED and
                    // image_contrast_error without sending a message to resultHandler.
                    if (!TextUtils.isEmpty(connToString)) {
                        sendMessage(resultHandler, 30099, connToString);
                    } else {
                        Intent result = getIntent();
                        result.putExtra("errorCode", "image_contrast_error");
                        setResult(RESULT_CANCELED, result);
                        finish();
                    }
                    Log.e("face", connToString);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("face", "===============" + e.toString());
                    sendMessage(resultHandler, 30098, e);
                }
            }
        }).start();
    }

    @Override
    public void onPreviewStart() {
        super.onPreviewStart();
        // 相机预览成功之后自动开始活体检测
        super.startLiveness();
    }

    @Override
    public void onDetectionResult(int msgType, ModelData detectResult) {
        // Also reached from the base onResume with msgType 5 and a null result when no camera
        // controller exists, so that case shows this toast too.
        super.onDetectionResult(msgType, detectResult);
        // 活体检测失败时进行的操作
        Toast.makeText(this, "活体检测失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // 初始化活体检测类失败时进行的操作
        Toast.makeText(this, "无法初始化活体检测", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLivenessResult(ModelData dataModel) {
        // The base call stops the hint loop and frees the speaker before the upload starts.
        super.onLivenessResult(dataModel);
        imageBytes = dataModel.model;
        // Submits only when validateParams returns true; otherwise the activity stays open after
        // its toast.
        if (validateParams(paramBean))
            submitVerification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; the bean is used only later, in onLivenessResult.
        paramBean = (ParamBean) getIntent().getSerializableExtra("paramBean");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the handler null, sendMessage drops replies that arrive after destruction.
        resultHandler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
