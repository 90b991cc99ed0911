/*
 * Shows the signature image for one business batch, either electronic or paper type as chosen by
 * the launching intent. onCreate sets up the views, reads the extras and starts loadSignPic, whose
 * background thread first tries the local image cache and otherwise asks the server, caching any
 * bitmap it gets back. The worker reports back through the handler with message 808 when
 * signBitmap is ready, or 32 with a WSError. The handler hides the loading indicator and enables
 * the zoomable view only on success.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.GetSignPicResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.ImageFileCache;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.ZoomableImageView;

import java.util.HashMap;
import java.util.Map;

//签名图片页面

public class UISignPic extends Activity implements View.OnClickListener{
    /**
     * Written by the worker thread before it posts 808, then read by the handler when displaying.
     */
    private Bitmap signBitmap;
    private ZoomableImageView signImageView;
    private String externalId;//业务批次号
    private boolean isElectronic;//是否为电子签名图片

    private void initViews(){
        TextView informationText=(TextView)findViewById(R.id.main_head_title);
        informationText.setText(R.string.ep_sign_pic_title);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        signImageView=(ZoomableImageView)findViewById(R.id.sign_pic_001);
        // Stays disabled until an image arrives; the handler enables it on 808 and disables it
        // again on 32.
        signImageView.setEnabled(false);
    }

    private void loadSignPic(){
        // Hidden again by the handler whichever message the worker posts.
        CommonUtils.showLoading(this);
        new Thread(){
            @Override
            public void run() {
                try {
                    ImageFileCache imageFileCache=new ImageFileCache(false);
                    // The cache key and the request both use this type, e.g. batch "A1" with the
                    // electronic flag gives cache key "A1ELC".
                    String signPicType=isElectronic?"ELC":"PAPER";
                    // A cache hit skips the network and goes straight to message 808.
                    signBitmap=imageFileCache.load(externalId+signPicType);
                    if (signBitmap==null){
                        Map<String, String> params=new HashMap<String, String>();
                        params.put("externalId",externalId);
                        params.put("signPicType",signPicType);
                        //根据签名图片类型加载对应图片
                        String remoteUrl="https://app.payment.example/customerapp/order/getsignpic";
                        // The batch id and type are appended to the query string by plain
                        // concatenation; the last link key from AppContext and "Android" are
                        // passed to HttpUtil with it.
                        java.io.InputStream result=HttpUtil.doGet(AppContext.getLastLinkKey(),"Android",remoteUrl+"?externalId="+externalId+"&signPicType="+signPicType);
                        GetSignPicResult signPicResult= JsonResponseParser.parseSignPic(result);
                        if (signPicResult.errCode==null&&signPicResult.bitmap==null){
                            MessageSender.sendMessage(handler, 32,
                                    new WSError(33));
                        }
                        // "waitForSync" becomes error 809, which the handler routes to
                        // MessageSender.showError instead of the generic error path.
                        if("waitForSync".equals(signPicResult.errCode)){
                            MessageSender.sendMessage(handler, 32,
                                    new WSError(809,"waitForSync"));
                        } else if ("succ".equals(signPicResult.errCode)){
                            // Only "succ" with a decoded bitmap is cached and shown; "succ"
                            // without a bitmap is reported as error 33.
                            if ("succ".equals(signPicResult.errCode)&&signPicResult.bitmap!=null){
                                signBitmap=signPicResult.bitmap;
                                imageFileCache.save(signBitmap,externalId+signPicType);
                                MessageSender.sendMessage(handler,808);
                            }else{
                                MessageSender.sendMessage(handler, 32,
                                        new WSError(33));
                            }
                        } else {
                            //其他返回码均按待同步处理
                            MessageSender.sendMessage(handler, 32,
                                    new WSError(809,"waitForSync"));
                        }
                    }else{
                        MessageSender.sendMessage(handler,808);
                    }
                } catch (WSError e){
                    MessageSender.sendMessage(handler,32,e);
                } catch (Exception e){
                    AppLog.error("final err,",e);
                    MessageSender.sendMessage(handler,32,
                            new WSError(35));
                }
            }
        }.start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            CommonUtils.hideLoading();
            switch (msg.what) {
                case 32:
                    signImageView.setEnabled(false);
                    WSError signPicError=(WSError)msg.obj;
                    // Code 809 goes to MessageSender.showError; any other code goes to
                    // CommonUtils.handleWSError first, with a toast of the message when that
                    // returns false.
                    if (signPicError.getErrCode()==809)
                        MessageSender.showError(UISignPic.this,signPicError);
                    else if(!CommonUtils.handleWSError(UISignPic.this,signPicError))
                        CommonUtils.showToast(UISignPic.this,signPicError.getMessage());
                    break;
                case 808:
                    signImageView.setEnabled(true);
                    // The bitmap comes from signBitmap, so it must be assigned before message 808
                    // is sent.
                    signImageView.setSignBitmap(signBitmap);
                    break;
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The back button in the header is the only view registered with this listener.
            case R.id.main_head_back:
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_pic_layout);

        initViews();

        Intent intent=getIntent();
        externalId=intent.getStringExtra("externalId");
        // Without the extra the page loads the paper signature.
        isElectronic=intent.getBooleanExtra("isElectronic",false);

        // Must run after the extras are read, because the worker builds its cache key and request
        // from externalId and isElectronic.
        loadSignPic();
    }
}
