/*
 * Drives a card reader through setup as a chain of steps, each run on a worker thread and reported
 * back to a main-thread Handler through integer message codes. When not logged in it first fetches
 * parameters and a master key from the server; otherwise it asks the reader straight away for its
 * stored batch and trace numbers. Those numbers feed an ISO 8583 sign-in whose reply supplies a
 * batch number and two keys that are loaded into the reader, after which terminal data is written
 * or checked. PosStatusListener receives the reader's replies and starts the next step, so the
 * steps depend on each other's order and on the shared batchNo, key, mode and step fields. The
 * running flag gates the handler and the listener's hand-offs; the -1, -2 and -100 codes end the
 * run on a result screen, while -3 retries.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.TransHandler;
import com.jalsafen.utils.client.operation.UpdateParamsHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPInitializationQpos extends Activity
{
    // ========== 成员字段 ==========
    private boolean initSuccess;
    /**
     * Bound by initViews and bound again by showResult after it swaps the layout, so it points at
     * the label of whichever layout is current.
     */
    private TextView statusLabel;
    private Button backButton;
    /**
     * Set to 1 in onCreate and raised by each -3 message. The second and third -3 (values 2 and 3)
     * retry, and the fourth (value 4) gives up. signIn also reads it to decide when a 96/97 reply
     * stops retrying.
     */
    private int retryCount;
    /**
     * Set to true by the -1, -2 and -100 handler cases, each of which also shows the failure
     * screen.
     */
    private boolean initFailed;
    /**
     * Batch number from the sign-in reply. prepareTerminal compares it with AppContext.batchNo,
     * which the listener fills from the reader.
     */
    private String batchNo;
    /**
     * requestBatchNo sets this to QPOS_STEP_GET_BATCN_NO before querying the reader, and the
     * listener starts sign-in from its Hashtable callback only in that step.
     */
    public InitStep currentStep;
    /**
     * Second half of the sign-in switching data, and macKeyData holds the first half; uploadKeys
     * consumes both.
     */
    private String terminalKeyData;
    private String macKeyData;
    /**
     * True from onCreate until a result is shown or the user leaves. When it is false, the handler
     * drops every message, and the listener does not start the next step.
     */
    private boolean running;
    /**
     * Taken from a "00" parameter reply and read only by verifyKeyValidity.
     */
    private String masterKey;
    /**
     * "1" on the first run and "0" on retries. It is sent to the server in setData and decides the
     * branch taken in continueAfterUpdate.
     */
    private String updateMode;
    /**
     * Registered with AppContext.xposApi in onCreate and again in every onResume.
     */
    private com.dspread.xpos.a_2.j deviceListener;
    /**
     * Created in onCreate, so its messages run on the main thread, where the views are updated;
     * the worker threads post to it.
     */
    private Handler handler;

    // ========== 内部类 PosStatusListener ==========
    class PosStatusListener implements com.dspread.xpos.a_2.j
    {
        @Override
        public void a()
        {
        }

        @Override
        public void a(boolean flag)
        {
        }

        @Override
        public void b()
        {
        }

        @Override
        public void c()
        {
        }

        @Override
        public void a(com.dspread.xpos.a_2.i deviceInfo)
        {
        }

        @Override
        public void a(com.dspread.xpos.a_2.k returnKeyBoardValue)
        {
        }

        @Override
        public void a(Hashtable<String, String> key)
        {
            AppContext.appFlagValue = key.get("isKeyboard");
            // Characters 0–5 of this value become the batch number and 6–11 the trace number, for
            // example "123456000042" gives batch "123456" and trace "000042". A null or empty
            // value sets both to "000000".
            String id = key.get("merchantId");
            if (id == null || "".equals(id)){
                AppContext.batchNo = "000000";
                AppContext.traceNo = "000000";
            }
            else{
                AppContext.batchNo = id.substring(0, 6);
                AppContext.traceNo = id.substring(6, 12);
            }

            AppContext.appFlagValue = key.get("isKeyboard");


            // The same callback can arrive in other steps; only the batch-number step continues
            // into sign-in. signIn does blocking network I/O, so it gets its own thread.
            if(currentStep == InitStep.QPOS_STEP_GET_BATCN_NO){
                new Thread(){
                    @Override
                    public void run(){
                        // Checked again inside the thread, so a user who left in the meantime does
                        // not start a sign-in.
                        if (QPInitializationQpos.this.running){
                            QPInitializationQpos.this.signIn();
                        }
                    }
                }.start();
            }
        }

        @Override
        public void b(Hashtable<String, String> key)
        {
        }

        @Override
        public void a(boolean flag, Hashtable<String, String> result)
        {
        }

        @Override
        public void b(boolean flag, Hashtable<String, Object> paramHashtable)
        {
            // A true flag posts 100, the only success code, which finishes setup. A false flag
            // posts -100 with the failure text.
            if (flag){
                MessageSender.sendMessage(handler, 100);
            }
            else{
                MessageSender.sendMessage(handler, -100, QPInitializationQpos.this.getString(R.string.error_call_dev, ":E14#") + "onSetParamsResult");
            }
        }

        @Override
        public void e() {

        }

        @Override
        public void c(Hashtable<String, String> result)
        {
        }

        @Override
        public void d() {

        }

        @Override
        public void f() {

        }

        @Override
        public void e(boolean flag) {

        }

        @Override
        public void d(boolean flag) {

        }

        @Override
        public void b(boolean flag, String result, String error, int temp)
        {
        }

        @Override
        public void d(Hashtable<String, String> result)
        {
        }

        @Override
        public void f(boolean flag) {

        }

        @Override
        public void a(boolean flag, String keySerial, String tip, int emv_tip) {

        }

        @Override
        public void b(boolean flag, String result, int emv_TAG) {

        }

        @Override
        public void c(boolean flag, String keySerial) {

        }

        @Override
        public void g(boolean flag) {

        }

        @Override
        public void b(String msg)
        {
        }

        @Override
        public void c(String key)
        {
        }

        @Override
        public void d(String key)
        {
        }

        @Override
        public void e(String msg)
        {
        }

        @Override
        public void f(String msg)
        {
        }

        @Override
        public void g(String msg)
        {
        }

        @Override
        public void h(String msg)
        {
        }

        @Override
        public void a(boolean flag, String error)
        {
        }

        @Override
        public void b(boolean flag, String value)
        {
        }

        @Override
        public void c(boolean flag)
        {
            // A true report restarts the batch-number step, which leads back into sign-in; a false
            // one posts -1, which fails the run and disconnects the reader.
            if (flag){
                if (QPInitializationQpos.this.running){
                    QPInitializationQpos.this.requestBatchNo();
                }
            }
            else{
                MessageSender.sendMessage(handler, -1, QPInitializationQpos.this.getString(R.string.error_call_dev, ":E15#") + "12");
            }
        }

        @Override
        public void g()
        {

        }

        @Override
        public void h()
        {

        }

        @Override
        public void b(com.dspread.xpos.a_2.m deviceResponse)
        {
        }

        @Override
        public void a(com.dspread.xpos.a_2.m deviceResponse)
        {
            // UPDATE_SUCCESS moves on to prepareTerminal. Any other value posts -3, which retries
            // through retryUpdateParams until retryCount exceeds 3.
            if (deviceResponse == com.dspread.xpos.a_2.m.UPDATE_SUCCESS){
                if (QPInitializationQpos.this.running){
                    QPInitializationQpos.this.prepareTerminal();
                }
            }
            else{
                MessageSender.sendMessage(handler, -3);
            }
        }

        @Override
        public void a(LinkedHashMap<Integer, String> key)
        {
        }

        @Override
        public void a(ArrayList<String> key)
        {
        }

        @Override
        public void a(byte[] returnvalue)
        {
        }

        @Override
        public void a(com.dspread.xpos.a_2.g deviceInfo, Hashtable<String, String> result)
        {
        }

        @Override
        public void a(HashMap<String, String> result)
        {
        }

        @Override
        public void a(int i, String id, String value)
        {
        }

        @Override
        public void a(String command)
        {
        }

        @Override
        public void a(com.dspread.xpos.a_2.e error)
        {
        }

        @Override
        public void a(boolean flag, String result, int tag)
        {
        }

        @Override
        public void b(boolean flag)
        {
        }

        @Override
        public void i()
        {
        }

        @Override
        public void j()
        {
        }

        @Override
        public void k()
        {
        }

        @Override
        public void l()
        {
        }
    }
    // ========== 枚举 ==========
    enum InitStep
    {
        /**
         * onCreate sets GET_INIT; among the shown code, only GET_BATCN_NO is ever compared.
         */
        QPOS_STEP_GET_INIT,
        QPOS_STEP_GET_QPOSID,
        QPOS_STEP_GET_BATCN_NO;
    }

    // ========== 方法 ==========

    /**
     * 注入终端数据 - 调用设备接口写入终端信息
     */
    private void injectTerminalData(String batchNo)
    {
        MessageSender.sendMessage(handler, 205);
        // For example, batch "123456", trace "000001" and the "000" suffix give the 15-character
        // "123456000001000". Its bytes, one per digit, are hex-encoded into 30 characters before
        // being handed to xposApi.c.
        String t = batchNo + AppContext.traceNo + "000";
        AppContext.xposApi.c(HexUtil.bytesToHex(t.getBytes()), 5);
    }

    private void showResult(boolean success, String resultMessage)
    {
        // Clearing this first makes the handler ignore any worker messages still in flight once a
        // result is on screen.
        QPInitializationQpos.this.running = false;
        // The whole layout is replaced, so the title, label and button must be looked up again
        // from the new view tree.
        QPInitializationQpos.this.setContentView(R.layout.initialization_result_layout);
        if ("A19".equals(AppContext.getQrPayType())){
            ((ImageView)(QPInitializationQpos.this.findViewById(R.id.title))).setImageResource(R.drawable.qpos_a14);
        }
        else{
            ((ImageView)(QPInitializationQpos.this.findViewById(R.id.title))).setImageResource(R.drawable.qpos);
        }
        backButton = (Button)(QPInitializationQpos.this.findViewById(R.id.back));
        statusLabel = (TextView)(QPInitializationQpos.this.findViewById(R.id.initialing_label));
        statusLabel.setText(resultMessage);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        if (!success && QPInitializationQpos.this.initFailed){

        }
        // The 1604 result is set only after a successful run. The result stays shown until the
        // user goes back.
        if (initSuccess){
            QPInitializationQpos.this.setResult(1604, null);
        }
    }

    /**
     * 校验终端数据 - 用当前批次号和流水号调用设备接口校验
     */
    private void verifyTerminalData(String deviceCodeH)
    {
        MessageSender.sendMessage(handler, 206);
        // This builds the same payload as injectTerminalData, from the batchNo field and
        // AppContext.traceNo; the parameter is not read. Only the status code
        // shown differs.
        String sendData = batchNo + AppContext.traceNo + "000";
        AppContext.xposApi.c(HexUtil.bytesToHex(sendData.getBytes()), 5);
    }

    /**
     * 将密钥字符串解析为字节数组（在前16位之后插入16个0，再转换为字节数组）
     */
    private byte[] toKeyBytes(String pinkey)
    {
        // For example, the 24-character "0123456789ABCDEF01234567" becomes "0123456789ABCDEF" +
        // sixteen zeros + "01234567", 40 hex characters that make 20 bytes. The input needs at
        // least 16 characters.
        String pinkeyl = pinkey.substring(0, 16);
        pinkey = pinkeyl + "0000000000000000" + pinkey.substring(16, pinkey.length());
        return CommonUtils.hexToBytes(pinkey);
    }

    /**
     * 开启初始化 - 未登录时先更新参数，否则直接获取批次号
     */
    private void startInit()
    {
        new Thread(){
            @Override
            public void run()
            {
                try{
                    // The not-logged-in path fetches parameters with mode "1", which after success
                    // goes on to requestBatchNo. The logged-in path skips the server and asks the
                    // reader directly.
                    if (!AppContext.isLoggedIn()){
                        QPInitializationQpos.this.updateMode = "1";
                        QPInitializationQpos.this.updateParams();
                    }
                    else{
                        QPInitializationQpos.this.requestBatchNo();
                    }
                }
                catch (Exception e){
                    MessageSender.sendMessage(QPInitializationQpos.this.handler, -100, QPInitializationQpos.this.getString(R.string.error_call_dev, ":E07"));
                }
            }

        }.start();
    }

    private void retryUpdateParams(){
        new Thread(){
            @Override
            public void run()
            {
                // Mode "0" is sent to the server and also sends continueAfterUpdate to
                // verifyKeyValidity instead of back to requestBatchNo.
                QPInitializationQpos.this.updateMode = "0";
                QPInitializationQpos.this.updateParams();
            }

        }.start();
    }

    /**
     * 请求更新参数（含主密钥）
     */
    private void updateParams()
    {
        // Runs on the caller's worker thread (from startInit or retryUpdateParams), because send
        // does blocking network I/O; status and result go to the handler.
        MessageSender.sendMessage(handler, 201);
        try{
            RequestUpdateParamBean params = new RequestUpdateParamBean();
            params.field5 = AppContext.getTfjDeviceUid();
            params.loginKey = AppContext.getLkValue();
            params.macKey = AppContext.getMkValue();
            params.operatorCode = AppContext.getOcValue();
            params.setData(AppContext.getSerialNumber(), updateMode);

            UpdateParamsHandler paramsHandler = new UpdateParamsHandler();
            ResponseUpdateParamBean response = paramsHandler.send(params);
            // Only "00" continues. It keeps the master key, stores the terminal and shop codes,
            // and posts 1, which marks the reader ready and calls continueAfterUpdate. Every other
            // outcome posts -1, whose handler disconnects the reader.
            if ("00".equals(response.responseCode)){
                masterKey = response.masterKeyValue;
                AppContext.setTerminalCode(QPInitializationQpos.this, response.terminalCode);
                AppContext.setShopCode(QPInitializationQpos.this, response.shopCode);
                MessageSender.sendMessage(handler, 1);
            }
            else if("01".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.login_overdue));
            }
            else if("02".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.error_request, getString(R.string.error_phone_mac)));
            }
            else if("03".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.params_update_failed_01));
            }
            else if("04".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.params_update_failed_02));
            }
            else if("05".equals(response.responseCode)){
                MessageSender.sendMessage(handler, -1, getString(R.string.params_update_failed_03));
            }
            else{
                // A response code with no specific message is shown as is after the "01?" prefix.
                MessageSender.sendMessage(handler, -1, "01?" + response.responseCode);
            }

        }
        catch(SocketCoreException e){
            MessageSender.sendMessage(handler, -1, getString(R.string.network_not_connected));
        }
        catch (ItemIndexException e){
            // Index 1 gets the phone message; any other index gets the ISO 8583 message.
            if(1 == e.index){
                MessageSender.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            }
            else{
                MessageSender.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
            }
        }
        catch(Exception e){
            MessageSender.sendMessage(handler, -1, ":E071");
        }
    }

    private void continueAfterUpdate(){
        new Thread(){
            @Override
            public void run()
            {
                try{
                    // Reads the mode set by whichever path called updateParams: "1" from startInit
                    // fetches the batch number, "0" from a retry checks the master key.
                    if ("1".equals(updateMode)){
                        QPInitializationQpos.this.requestBatchNo();
                    }
                    else{
                        QPInitializationQpos.this.verifyKeyValidity();
                    }
                }
                catch (Exception e){
                    MessageSender.sendMessage(QPInitializationQpos.this.handler, -100, QPInitializationQpos.this.getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }

    private void startLoadKeys()
    {
        new Thread(){
            @Override
            public void run()
            {
                try{
                    QPInitializationQpos.this.uploadKeys();
                }
                catch (Exception e){
                    MessageSender.sendMessage(QPInitializationQpos.this.handler, -100, QPInitializationQpos.this.getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * 请求批次号
     */
    private void requestBatchNo()
    {
        MessageSender.sendMessage(handler, 208);
        // Set before asking the reader, so the Hashtable callback already sees this step when it
        // arrives.
        QPInitializationQpos.this.currentStep = InitStep.QPOS_STEP_GET_BATCN_NO;
        AppContext.xposApi.o();
    }

    private void initViews()
    {
        // Binds the views of initialization_layout. Its back button clears running before
        // finishing, so later worker results are dropped.
        if ("A19".equals(AppContext.getQrPayType())){
            ((ImageView)(this.findViewById(R.id.title))).setImageResource(R.drawable.qpos_a14);
        }
        else{
            ((ImageView)(this.findViewById(R.id.title))).setImageResource(R.drawable.qpos);
        }

        statusLabel = (TextView)(QPInitializationQpos.this.findViewById(R.id.initialing_label));
        backButton = (Button)(this.findViewById(R.id.back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                QPInitializationQpos.this.running = false;
                QPInitializationQpos.this.finish();
            }
        });
    }

    private void disconnectDevice()
    {
        // The disconnect runs off the main thread, since the -1 handler case calls it from inside
        // handleMessage.
        new Thread(){
            @Override
            public void run()
            {
                AppContext.xposApi.l();
            }

        }.start();

    }

    /**
     * 延时结束 Activity
     */
    private void finishDelayed(){
        // Leaves the failure text visible for 1000 ms before the activity closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                QPInitializationQpos.this.finish();
            }
        }, 1000);
    }

    protected void uploadKeys()
    {
        MessageSender.sendMessage(handler, 202);

        // Each key is padded by toKeyBytes and turned back into hex before slicing. A 24-character
        // key becomes 40 characters: 0–31 are the first 16 characters plus sixteen zeros, and
        // 32–39 are its last 8.
        byte[] pinkeybytes = toKeyBytes(terminalKeyData);
        String pinkey = HexUtil.bytesToHex(pinkeybytes);

        byte[] trackkeybytes = toKeyBytes(macKeyData);
        String trackkey = HexUtil.bytesToHex(trackkeybytes);

        String PIN = pinkey.substring(0, 32);
        String PIN1 = pinkey.substring(32, 40);

        String MAC = trackkey.substring(0, 32);
        String MAC1 = trackkey.substring(32, 40);

        // Each 8-character tail is extended with eight zeros. The MAC pair is passed twice, in the
        // first four arguments, and the PIN pair fifth and sixth.
        AppContext.xposApi.a(MAC, MAC1+"00000000", MAC, MAC1+"00000000", PIN, PIN1+"00000000", 0, 5);
    }

    public void prepareTerminal(){
        // AppContext.batchNo holds the reader's batch from the listener. A different sign-in batch
        // restarts the trace at "000001" and adopts the new batch before injecting it.
        if (!(AppContext.batchNo.equals(batchNo))){
            AppContext.traceNo = "000001";
            AppContext.batchNo = batchNo;
            injectTerminalData(batchNo);
        }
        else{
            // Same batch: for example "000005" parses to 5, and 6 is handed to
            // CommonUtils.formatSequence to become the new trace number.
            AppContext.traceNo = CommonUtils.formatSequence(Integer.parseInt(AppContext.traceNo) + 1);
            verifyTerminalData(AppContext.traceNo);
        }
    }

    public void verifyKeyValidity(){
        MessageSender.sendMessage(handler, 207);
        // Pads masterKey the same way as uploadKeys, then passes characters 0–31 and characters
        // 32–39 followed by eight zeros.
        String pinkey = HexUtil.bytesToHex(toKeyBytes(masterKey));
        AppContext.xposApi.a(pinkey.substring(0, 32), pinkey.substring(32, 40) + "00000000", 0, 5);
    }

    public void signIn()
    {
        MessageSender.sendMessage(handler, 209);
        try{
            // Runs on the listener's thread after the reader reported its batch and trace. Those
            // values and the stored terminal and security codes form the SIGN_IN message.
            Iso8583Message	reqMsg = new Iso8583Message();
            UnionPayBean transferData = new UnionPayBean();
            reqMsg.setIsoData(TransType.SIGN_IN);
            transferData.setSystemsTraceAuditNumber(AppContext.traceNo);
            transferData.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            transferData.setCardAcceptorId(AppContext.getSecurityCode());
            transferData.setMsgTypeCode("00");
            transferData.setBatchNo(AppContext.batchNo);
            transferData.setNetMngInfoCode("001");
            transferData.setOperator("01 ");
            reqMsg.setUnionPay(transferData);
            byte[] message = MessageBuilder.buildMessage(reqMsg, null);

            TransHandler transHandler = new TransHandler();
            RequestTransBean params = new RequestTransBean();
            params.field5 = AppContext.getTfjDeviceUid();
            params.loginKey = AppContext.getLkValue();
            params.macKey = AppContext.getMkValue();
            params.operatorCode = AppContext.getOcValue();
            params.setData(message);
            ResponseTransBean transBean = transHandler.send(params);
            // Two codes must both be "00": the transport response and the response code parsed
            // from the returned ISO 8583 message.
            if ("00".equals(transBean.responseCode)){
                UnionPayBean backReturn = Iso8583Parser.parse(transBean.msg8583, null);
                if ("00".equals(backReturn.getResponseCode())){

                    batchNo = backReturn.getBatchNo();
                    String key = backReturn.getSwitchingData();
                    // The switching data is cut in half by integer division, for example 48
                    // characters give 24 for the MAC key and 24 for the terminal key; an odd
                    // length leaves the extra character in the second half.
                    int kl = key.length() / 2;
                    macKeyData = key.substring(0, kl).toString();
                    terminalKeyData = key.substring(kl, key.length());
                    MessageSender.sendMessage(handler, 2);
                }
                else if("97".equals(backReturn.getResponseCode()) || "96".equals(backReturn.getResponseCode())){
                    // Starting from retryCount 1, the first 96/97 posts -3, which raises the count
                    // to 2 and retries. This reply fails outright only when the count is already
                    // 3.
                    if (QPInitializationQpos.this.retryCount == 3){

                        MessageSender.sendMessage(handler, -2, getString(R.string.bind_dev_delay10));
                    }
                    else{
                        MessageSender.sendMessage(handler, -3);
                    }
                }
                else if ("03".equals(backReturn.getResponseCode())) {
                    // Code 03 also marks the reader as not ready before failing the sign-in.
                    AppContext.setDeviceReady(this, false);
                    MessageSender.sendMessage(handler, -2, getString(R.string.init_sign_in_err_03));
                }
                else{
                    MessageSender.sendMessage(handler, -2, "033?" + backReturn.getResponseCode());
                }
            }
            else if ("01".equals(transBean.responseCode)){
                MessageSender.sendMessage(handler, -2, getString(R.string.login_overdue));
            }
            else{
                MessageSender.sendMessage(handler, -2, "04f?" + transBean.responseCode);
            }
        }
        catch(SocketCoreException e){
            MessageSender.sendMessage(handler, -2, getString(R.string.network_not_connected));
        }
        catch (ItemIndexException e){
            if(1 == e.index){
                MessageSender.sendMessage(handler, -2, getString(R.string.error_phone_mac));
            }
            else{
                MessageSender.sendMessage(handler, -2, getString(R.string.error_msg_8583_mac));
            }
        }
        catch (Exception e){
            MessageSender.sendMessage(handler, -2, "055?" + e.getMessage());
        }
    }

    // ========== 系统回调方法 ==========

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only this request and result code pair is handled; any other result goes only to super.
        if (requestCode == 904830 && resultCode == 904831){
            // A missing Intent and a reader that is still not connected both show the
            // connect-reader message and close the screen one second later.
            if (data == null) {
                QPInitializationQpos.this.running = false;
                showResult(false, getString(R.string.conn_bt_divice_tips));
                finishDelayed();
            }
            else if(!CommonUtils.isDeviceConnected(DeviceModel.Qpos)){
                showResult(false, getString(R.string.conn_bt_divice_tips));
                finishDelayed();
            }
            else{
                data.getStringExtra("sn");
                this.startInit();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppContext.resumeLoginKeys(this); // the login's keys again where the reader choice (ChoseDevice) cleared them
        setContentView(R.layout.initialization_layout);
        // The counter starts at 1, not 0, so the checks against 3 in signIn and in the -3 case
        // count from this value.
        this.retryCount = 1;
        this.initFailed = false;
        this.currentStep = InitStep.QPOS_STEP_GET_INIT;
        this.deviceListener = new PosStatusListener();
        this.running = true;
        this.initSuccess = false;
        this.updateMode = "1";
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message message){
                // Once running is false, every message, progress or result, is dropped, so only
                // the first terminal result reaches the screen.
                if (QPInitializationQpos.this.running){
                    switch (message.what){
                        case 100:{
                            // Marks setup as done and records the reader model before showing
                            // success; showResult then sets the 1604 result.
                            AppContext.firstRunFlag = true;
                            QPInitializationQpos.this.initSuccess = true;
                            AppContext.setInitDone(QPInitializationQpos.this, true);
                            AppContext.setDeviceModel(QPInitializationQpos.this, DeviceModel.Qpos);
                            QPInitializationQpos.this.running = false;
                            QPInitializationQpos.this.showResult(true, getString(R.string.init_success));
                            break;
                        }
                        case 207:{
                            statusLabel.setText("检验数据合法性......");
                            break;
                        }
                        case 204:
                            statusLabel.setText("正在校验数据......");
                            break;
                        case 208:
                            statusLabel.setText("获取终端数据......");
                            break;
                        case 205:
                            statusLabel.setText("注入终端数据......");
                            break;
                        case 206:
                            statusLabel.setText("校验终端数据......");
                            break;
                        case 201:
                            statusLabel.setText("请求服务器 ......");
                            break;
                        // Posted by updateParams on "00". The reader is flagged ready here on the
                        // main thread, and then the next step starts on a new thread.
                        case 1:
                            AppContext.setDeviceReady(QPInitializationQpos.this, true);
                            continueAfterUpdate();
                            break;
                        case 202:
                            statusLabel.setText("正在传输数据......");
                            break;
                        // Posted by signIn after it stored both keys, so uploadKeys always finds
                        // them set.
                        case 2:
                            startLoadKeys();
                            break;
                        case 209:
                            statusLabel.setText("服务器下发数据......");
                            break;
                        case -100:{
                            String msg1 = (String) message.obj;
                            QPInitializationQpos.this.initFailed = true;
                            AppContext.setInitDone(QPInitializationQpos.this, false);
                            QPInitializationQpos.this.running = false;
                            QPInitializationQpos.this.showResult(false, getString(R.string.init_failed, msg1));
                            break;
                        }
                        case -2:{
                            String msg2 = (String) message.obj;
                            QPInitializationQpos.this.initFailed = true;
                            AppContext.setInitDone(QPInitializationQpos.this, false);
                            QPInitializationQpos.this.running = false;
                            QPInitializationQpos.this.showResult(false, QPInitializationQpos.this.getString(R.string.init_sign_in_failed, msg2));
                            break;
                        }
                        case -1:{
                            String msg3 = (String) message.obj;
                            QPInitializationQpos.this.initFailed = true;
                            AppContext.setDeviceReady(QPInitializationQpos.this, false);
                            AppContext.setInitDone(QPInitializationQpos.this, false);
                            QPInitializationQpos.this.running = false;
                            // Besides failing, this case saves an M35 Bluetooth device profile and
                            // disconnects the current reader.
                            AppContext.saveDevice(true, new DeviceProfile(DeviceModel.M35, ConnectionType.BLUETOOTH), QPInitializationQpos.this);
                            disconnectDevice();
                            showResult(false, QPInitializationQpos.this.getString(R.string.params_update_failed, msg3));
                            break;
                        }
                        case -3:
                            // For example, the first -3 raises 1 to 2 and retries, the second
                            // raises it to 3 and retries, and the third raises it to 4 and fails.
                            ++retryCount;
                            if (QPInitializationQpos.this.retryCount > 3){
                                // Drops any queued -3 messages, then fails through the -2 case
                                // with the text "R1".
                                QPInitializationQpos.this.handler.removeMessages(-3);
                                Message error = new Message();
                                error.what = -2;
                                error.obj = "R1";
                                QPInitializationQpos.this.handler.sendMessage(error);
                            }
                            else{
                                retryUpdateParams();
                            }
                            break;
                    }
                }
            }
        };
        initViews();
        // The listener must be registered before any reader call, because every reply drives the
        // next step.
        AppContext.xposApi.a(deviceListener);
        // With no connected reader or an empty serial number, the search screen opens first, and
        // setup resumes in onActivityResult under request code 904830.
        if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos) || "".equals(AppContext.getSerialNumber())){
            Intent in = new Intent(this, QPBtSearchQpos.class);
            in.putExtra("REQUEST_CODE", 904830);
            startActivityForResult(in, 904830);
        }
        else{
            QPInitializationQpos.this.startInit();
        }
    }

    @Override
    protected void onDestroy() {
        // Posts made after this point use a null handler.
        handler = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean b = true;
        // b stays true, so these two keys are consumed rather than passed on.
        if (keyCode == 0x19 || keyCode == 0x18){
            // 音量键不作处理
        }
        else if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Clearing running stops later steps and results from acting after the screen closes.
            this.running = false;
            finish();
        }
        else{
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    @Override
    protected void onPause(){
        try {
            new java.lang.Thread().sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registering again on each resume puts this listener back in place after returning from
        // another activity.
        AppContext.xposApi.a(deviceListener);
    }
}
