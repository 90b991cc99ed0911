/*
 * Collects a bank card number as the first step of a repayment flow, either typed in or read
 * through a connected card reader. The swipe button checks whether the reader model chosen in
 * AppContext is connected: if so it opens that model's swipe screen, otherwise it opens a pairing
 * screen with request code 200, whose OK result re-enters startSwipe. The Next button validates
 * the typed number, stores it in shared AppContext fields and checks it with the server on a
 * worker thread. The reply returns through messageHandler on the main thread, which either opens
 * the amount screen or clears the stored flags.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.client.bean.response.ResponseCardInfoBean;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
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

import java.util.HashMap;
import java.util.Map;

/** 第一步：输入卡号 */
public class CCPBAddOneCard extends Activity {

    /**
     * Source of the typed card number; onResume refills it from AppContext.inputCardNo.
     */
    private EditText cardNoEdit;
    private ImageButton swipeButton; // 刷卡按钮
    private Button nextButton; // 下一步按钮
    
	/**
	 * Written only in startSwipe for the M188 reader; the Next handler uses its own local variable
	 * of the same name instead.
	 */
	private String cardNumber = "";  //卡号
    /**
     * Reset to false by messageHandler on every reply.
     */
    private boolean requesting = false; // 正在请求标志

    /**
     * Wires the header back button, the swipe and Next buttons, and resets the flow flags in
     * AppContext before any card is checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ccpb_consume_layout1);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);  //头部标题
        cardNoEdit = (EditText) findViewById(R.id.ccno_input_et); //卡号编辑控件

        // 显示返回按钮
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.main_head_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // exitToMain also disconnects the reader, so leaving through this button ends the
                // device session.
                exitToMain();  //断开设备连接并返回主菜单
                finish();
            }
        });

        swipeButton = (ImageButton) findViewById(R.id.ccreqswip_bt);  //刷卡按钮
        swipeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each branch matches one reader model; a model with no branch makes the click do
                // nothing.
                if (AppContext.getConnectStyle() == DeviceModel.ME11) {
                    // M11直接判断连接标识位
                    if (AppContext.deviceConnected) {
                        // ME11 has no pairing screen here: when AppContext.deviceConnected is
                        // false, the user only gets a toast.
                        startSwipe();
                    } else {
                        CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.connect_device_tips));
                    }
                } else if (AppContext.getConnectStyle() == DeviceModel.M35) {
                    // 判断M35是否已连接
                    if (CommonUtils.isDeviceConnected(DeviceModel.M35)) {
                        startSwipe();
                    } else {
                        // M35 and M188 share the same pairing screen; its OK result comes back to
                        // onActivityResult under code 200 and starts the swipe.
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchLandi.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getConnectStyle() == DeviceModel.M188) {
                    // 判断M188是否已连接
                    if (CommonUtils.isDeviceConnected(DeviceModel.M188)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchLandi.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getConnectStyle() == DeviceModel.C821) {
                    // C821直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.C821)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchDralero.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
                    // ME30直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchNewLand.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
                    // Qpos直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, QPBtSearchQpos.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if (AppContext.getConnectStyle() == DeviceModel.TY) {
                    // TY直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.TY)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchTy.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if (AppContext.getConnectStyle() == DeviceModel.IC) {
                    // IC直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.IC)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchIC.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if (AppContext.getConnectStyle() == DeviceModel.DL) {
                    // DL直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchDL.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if (AppContext.getConnectStyle() == DeviceModel.MF) {
                    // MF直接判断连接标识位
                    if (CommonUtils.isDeviceConnected(DeviceModel.MF)) {
                        startSwipe();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this, BtSearchMF.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next_bt);  //下一步按钮
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shadows the cardNumber field, so the field is not updated by this path.
                String cardNumber = cardNoEdit.getText().toString();
                // Empty input gets one message and a failed card check another, and neither stores
                // anything.
                if (!TextUtils.isEmpty(cardNumber)) {
                    if (CommonUtils.isValidCardNumber(cardNumber)) {  //银行卡校验
                        // deviceStatusFlag holds the card number until the server reply says the
                        // card cannot be used, at which point it is cleared.
                        AppContext.deviceStatusFlag = cardNumber;
                        AppContext.inputCardNo = cardNumber;
                        // The formatted form is kept next to the raw input so later screens can
                        // show it without reformatting.
                        AppContext.formattedCardNo = CommonUtils.formatCardNumber(cardNumber);  // 交易卡号
                        checkBankCard(cardNoEdit.getText().toString());
                    } else {
                        CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.ccpb_error_code_14));
                    }
                } else {
                    CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.req_inputf_cardno));
                }
            }
        });
        
        // Cleared so a bank name left from an earlier pass cannot reach the amount screen before
        // this card is checked.
        AppContext.deviceModelFlag = "";
        AppContext.inRepaymentFlow = true;
    }

    /** 通信模块 */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Hides the dialog opened by checkBankCard before any branch shows a toast or starts a
            // screen.
            CommonUtils.dismissProgressDialog();
            requesting = false;
            switch (msg.what) {
                // 查询卡类型
            case 4098:
                ResponseCardInfoBean bean = (ResponseCardInfoBean) msg.obj;
                // Only the exact string "true" counts as success; any other code shows the
                // server's errorMsg and leaves the stored card fields as they are.
                if ("true".equals(bean.responseCode)) {
                    // "Y" and "YB" both open the amount screen with the bank name saved; they
                    // differ only in isBigBank (false for "Y", true for "YB").
                    if ("Y".equals(bean.result)) {
                        AppContext.isBigBank = false;
                        AppContext.deviceModelFlag = bean.bankName;
                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                    } else if ("YB".equals(bean.result)) {
                        AppContext.isBigBank = true;
                        AppContext.deviceModelFlag = bean.bankName;
                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                    } else if ("D".equals(bean.result)) {
                        // 表示需要再次刷卡
                        AppContext.deviceStatusFlag = "";
                        AppContext.deviceModelFlag = "";
                        CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.please_swip_creditcard));
                    } else {
                        AppContext.deviceStatusFlag = "";
                        AppContext.deviceModelFlag = "";
                        CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.not_support_bank));
                    }
                } else {
                    CommonUtils.showToast(CCPBAddOneCard.this, bean.errorMsg);
                }
                break;
                // 获取卡类型发生异常
            case 4099:
                AppContext.deviceStatusFlag = "";
                AppContext.deviceModelFlag = "";
                // The "E1" suffix tells this failure apart from the server-reported errors shown
                // above.
                CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.get_card_error) + "E1");
                break;
            }
        }
    };

    /** 检查用户的银行卡 */
    private void checkBankCard(final String cardNo) {
        if (!CommonUtils.isNetworkAvailable(CCPBAddOneCard.this)) {
            CommonUtils.showToast(CCPBAddOneCard.this, getString(R.string.network_not_connected));
        } else {
            CommonUtils.showProgressDialog(CCPBAddOneCard.this);
            new Thread() {
                public void run() {
                    try {
                        // Form fields of the request: the operator code and businessType "0" come
                        // with the card number; AppContext.getLkValue() is passed as
                        // HttpUtil.post's second argument.
                        Map<String, String> props = new HashMap<String, String>();
                        props.put("operatorCode", AppContext.getOcValue());
                        props.put("businessType", "0");
                        props.put("bankCardNo", cardNo);
                        String json = HttpUtil.post(props, AppContext.getLkValue(),
                                "https://app.payservice.example/customerapp/bankCard/bankCardNoCheck");
                        ResponseCardInfoBean bean = JsonResponseParser.parseCardInfo(json);
                        MessageSender.sendMessage(messageHandler, 4098, (Object) bean);
                    } catch (Exception e) {
                        MessageSender.sendEmptyMessage(messageHandler, 4099);
                    }
                }
            }.start();
        }
    }

    /**
     *  启动刷卡
     */
    private void startSwipe() {
        // Requires a logged-in user; if not logged in, the login prompt is shown and no swipe
        // screen opens.
        if (!AppContext.isLoggedInFlag()) { // 判断用户是否登录
            CommonUtils.showLoginRequired(this);
        } else { // 启动公共刷卡
        	// The target screen depends on the same reader model that the swipe button checked, so
        	// both if-chains must cover the same models.
        	Intent intent = null;
            if (AppContext.getConnectStyle() == DeviceModel.M35) {
                intent = new Intent(this, LDSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.M188) {
                intent = new Intent(this, BTbbposSwipAndPIN.class);  //BBPOS蓝牙刷卡控制界面
                // Only the M188 screen gets the typed number, passed as the "cardNum" extra and
                // trimmed of surrounding spaces.
                cardNumber = cardNoEdit.getText().toString().trim();
                intent.putExtra("cardNum", cardNumber);
            } else if (AppContext.getConnectStyle() == DeviceModel.C821) {
                intent = new Intent(this, STSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
                intent = new Intent(this, NLSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.ME11) {
                intent = new Intent(this, ME11SwipAndPIN.class);
                
            } else if (AppContext.getConnectStyle() == DeviceModel.Qpos) {
                intent = new Intent(this, QPSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.TY) {
                intent = new Intent(this, TYSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.IC) {
                intent = new Intent(this, ICSwipAndPIN.class);
            } else if (AppContext.getConnectStyle() == DeviceModel.DL) {
                intent = new Intent(this, DLSwipAndPIN.class);
            }else if (AppContext.getConnectStyle() == DeviceModel.MF) {
                intent = new Intent(this, MFSwipAndPIN.class);
            }
            // businessType 51 is passed as an int to the swipe screen, while the server check
            // above sends "0" as a string.
            intent.putExtra("businessType", 51);
            intent.setFlags(0x00003039);
            startActivity(intent);
        }
    }

	/**
	 * Code 200 is the pairing screens' request code; only an OK result starts the swipe, so a
	 * cancelled pairing leaves the user on this screen.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 200:  //刷卡按钮
                startSwipe();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 返回主菜单 **/
    protected void exitToMain() {
        // The dialog is dismissed before leaving so it does not outlive this screen.
        CommonUtils.dismissProgressDialog();
        CommonUtils.disconnectDevice(AppContext.getConnectStyle());
        Intent intent = new Intent(this, CCPBMain.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Pending 4098/4099 messages are removed so a late server reply cannot start a screen or toast
     * after this activity is gone.
     */
    @Override
    protected void onDestroy() {
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        super.onDestroy();
    }

    // 监听后退键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else {
            if (4 == keyCode) {
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Hides any progress dialog when the screen loses focus, for example when a swipe or pairing
	 * screen opens over it.
	 */
	protected void onPause() {
		CommonUtils.dismissProgressDialog();
		super.onPause();
	}
	/**
	 * Refills the field from AppContext.inputCardNo each time the screen returns to the
	 * foreground, such as the number saved by Next.
	 */
	protected void onResume() {
	    // 第一步：输入卡号
	    cardNoEdit.setText(AppContext.inputCardNo);
	    super.onResume();
	}
}
