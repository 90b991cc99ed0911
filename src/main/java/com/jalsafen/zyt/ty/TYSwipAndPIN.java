/*
 * Runs one card-reader session for a payment screen: it animates the swipe or insert prompt, waits
 * for a card on a worker thread, reads the card number, takes a PIN in a dialog, then reads and
 * updates device counters before opening the screen that goes with businessType. Device calls go
 * through AppContext.lfApi, and their listeners report back by posting codes to the handler h, so
 * UI work happens in handleMessage on the main thread. The usual order is startWaitingCard,
 * waitForCard, processCard, startPbocTransaction or readPanPlain, message 156, showPinDialog,
 * message 234, requestPinBlock, message 200, fetchUserData, updateUserData and openNextScreen.
 * Results pass between steps through static AppContext fields such as stateI, deviceLinkFlag,
 * deviceSerialFlag, stringD and traceNo, not through parameters. An intent whose flags equal
 * exactly 12345 only reads and masks the card number and then closes, and type 71 returns the card
 * number as result 4098.
 */
package com.jalsafen.zyt.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.whty.lfmposlib.command.CardType;
import com.whty.lfmposlib.command.WaitCardType;
import com.whty.lfmposlib.listener.EMVProcessListener;
import com.whty.lfmposlib.listener.GetEncPinblockListener;
import com.whty.lfmposlib.listener.GetPANListener;
import com.whty.lfmposlib.listener.GetTrackDataCipherListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.PBOCStartListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.listener.WaitingCardListener;
import com.whty.lfmposlib.util.MPosEMVProcessResult;
import com.whty.lfmposlib.util.StartPBOCParam;
import com.whty.lfmposlib.util.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every exit path (cancelTrade, openNextScreen, the PAN-only finish and the type 71 result) first
 * posts 342 or releases the device, because the animations are driven by queued handler messages.
 */
public class TYSwipAndPIN extends Activity implements View.OnClickListener {
    /**
     * magneticCardView and icCardView take turns during the card prompt, and handView replaces
     * both once a PIN is needed.
     */
    private ImageView magneticCardView, icCardView, handView;
    private TextView titleView, cardNumberView;
    /** 交易类型，消费："21"，退货："31" ,"41"查询 */
    private int businessType;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Device listeners and worker threads therefore never touch views directly:
     * they send a code here and each case does the view work.
     */
    @SuppressLint("HandlerLeak")
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // -200 comes from requestPinBlock's error callback. Code 36369 counts as a user
                // cancel, and any other code is shown with the device hint.
                case -200:
                    String errDesc = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == 36369) {// 取消交易
                        cancelTrade();
                    } else {
                        CommonUtils.showToast(TYSwipAndPIN.this, "input pin error:" + msg.arg1 + errDesc);
                    }
                    break;
                // Sent by showEnterPin. Both pending loop messages are removed before the
                // animations are cleared, because a queued 1234 or 4321 would otherwise start a
                // card animation again over the hand prompt.
                case 54:// 停止卡片动画，显示输密提示动画
                    h.removeMessages(1234);
                    h.removeMessages(4321);
                    icCardView.clearAnimation();
                    magneticCardView.clearAnimation();
                    startHandAnimation();
                    break;
                case -100:// 刷卡出错
                    String err = msg.obj == null ? "" : (String) msg.obj;
                    // These codes come through handleError, which has already dropped 12 and 18
                    // and turned the timeout codes into 2312. The codes listed here return the
                    // user to the previous screen, and any other code only shows the error text.
                    if (msg.arg1 == 36369
                            || msg.arg1 == 36370
                            || msg.arg1 == 21
                            || msg.arg1 == 36352) {// 取消交易
                        cancelTrade();
                    } else {// 刷卡失败
                        CommonUtils.showToast(TYSwipAndPIN.this, err);
                    }
                    break;
                // Sent by the EMV success callback once the card number has been checked and
                // stored in stringD.
                case 100:
                    showEnterPin();
                    break;
                // Sent before leaving the activity and before the PIN dialog opens, so no
                // animation keeps running underneath.
                case 342:// 停止所有动画
                    h.removeMessages(1234);
                    h.removeMessages(4321);
                    icCardView.clearAnimation();
                    magneticCardView.clearAnimation();
                    handView.clearAnimation();
                    break;
                // 1234 and 4321 form a ping-pong loop. Each case removes any pending copy of the
                // other code and schedules it 2000 ms later, so only one is ever queued. For
                // example, at 0 s the swipe plays, at 2 s the IC card plays and at 4 s the swipe
                // plays again. Each animation also lasts 2000 ms, so the two alternate with no
                // gap.
                case 4321:// 2s后切换IC卡或者磁条卡的显示
                    startIcCardAnimation();
                    h.removeMessages(1234);
                    h.sendEmptyMessageDelayed(1234, 2000);
                    break;
                case 1234:
                    startSwipeAnimation(0);
                    h.removeMessages(4321);
                    h.sendEmptyMessageDelayed(4321, 2000);
                    break;
                case 156:
                    // Not once the card was refused and the trade cancelled (finishing).
                    if (!isFinishing()) {
                        showPinDialog();
                    }
                    break;
                // obj is the text typed in the PIN dialog, sent by its OK button.
                case 234:
                    String data = (String) msg.obj;
                    // With no PIN, a fixed block of 16 hex characters is stored and the device
                    // counters are fetched and updated before the next screen opens.
                    if (TextUtils.isEmpty(data)) {// 如果用户不需要输入密码
                        AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
                        fetchUserData();
                    } else {// 加密密码
                        requestPinBlock(data);
                    }
                    break;
                // Posted after the encrypted PIN block has been stored in deviceIdFlag.
                case 200:
                    fetchUserData();
                    break;
                // Posted by the dialog's cancel text. It only finishes the activity and does not
                // go back through cancelTrade.
                case 235:
                    finish();
                    break;
                // arg1 555 is the timeout marker that handleError sets for its timeout codes.
                // Other 2312 messages carry a ready-made error text in obj from the worker
                // threads.
                case 2312:
                    if (msg.arg1 == 555) {// 超时
                        cancelTrade();
                        CommonUtils.showToast(TYSwipAndPIN.this,
                                getString(R.string.error_operator_timeout,
                                        getString(R.string.error_cancel_trade_tips)));
                    } else {
                        String errMsg = msg.obj == null ? "" : (String) msg.obj;
                        CommonUtils.showToast(TYSwipAndPIN.this, errMsg);
                    }
                    break;
            }
        }
    };

    /**
     * Must run before anything that reads businessType, because that field is only set here. Each
     * type then relabels the shared layout: amount rows, card rows and titles are reused for
     * different data.
     */
    private void initViews() {
        ImageView img = (ImageView) findViewById(R.id.pos_icon);
        img.setImageResource(R.drawable.ty633_face);
        magneticCardView = (ImageView) findViewById(R.id.magnetic_card_img);
        icCardView = (ImageView) findViewById(R.id.ic_card_img);
        handView = (ImageView) findViewById(R.id.hand);
        titleView = (TextView) findViewById(R.id.main_head_title);
        titleView.setText(getString(R.string.plz_swipe));

        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        cardNumberView = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // With no extra, the screen behaves as a sale (21).
        businessType = getIntent().getIntExtra("businessType", 21);
        if (businessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            TextView tv = (TextView) findViewById(R.id.amount_value);
            tv.setText(AppContext.displayAmount);
        } else if (businessType == 21) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            TextView tv = (TextView) findViewById(R.id.amount_value);
            tv.setText(AppContext.displayAmount);
        } else if (businessType == 41) {
            // Balance queries have no amount, so both the title and the value are removed from the
            // layout.
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.amount_value);
            tv.setVisibility(View.GONE);
        } else if (businessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            TextView mTip = (TextView) findViewById(R.id.tip);
            mTip.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.help_layout_11);
            layout.setVisibility(View.GONE);
            // The flags are compared for exact equality, so an intent carrying this value together
            // with any other flag bit is not treated as PAN-only mode.
            if (12345 == getIntent().getFlags()) {// 输入密码
                RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.amount_layout);
                layout1.setVisibility(View.GONE);
                titleView.setText(getString(R.string.tool_function_sub_title2));
            } else {
                titleView.setText(getString(R.string.tool_function_sub_title3));
                TextView tv = (TextView) findViewById(R.id.card_title1);// 银行卡号
                tv.setText(R.string.content_sub_title1);
                // stringE is the masked PAN that this activity's PAN-only mode stores in
                // processCard.
                cardNumberView.setText(AppContext.stringE);

                TextView amountTite = (TextView) findViewById(R.id.amount_title);
                amountTite.setText(getString(R.string.ccpb_edit_text_tips_1));

                TextView amountValue = (TextView) findViewById(R.id.amount_value);// 账户可用余额
                amountValue.setText(AppContext.displayAmount);

                // 电子现金可用余额
                View ccpbAmountTitle = findViewById(R.id.ccpb_amount_title);
                ccpbAmountTitle.setVisibility(View.VISIBLE);

                TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                // stateK is shown as it stands, without formatting, in the second balance row.
                ccpbAmountValue.setText(AppContext.stateK);
            }

        } else if (businessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            TextView mTip = (TextView) findViewById(R.id.tip);
            mTip.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.help_layout_11);
            layout.setVisibility(View.GONE);
            TextView tv = amountTitle;
            tv.setText(getString(R.string.phoneno_title));// 手机号
            TextView tv1 = (TextView) findViewById(R.id.amount_value);
            tv1.setText(AppContext.rechargePhone);
            TextView tv2 = (TextView) findViewById(R.id.card_title1);
            tv2.setText(R.string.cz_amount_title);// 交易金额
            TextView tv3 = (TextView) findViewById(R.id.card_number1);
            tv3.setText(AppContext.rechargeAmount);

            TextView tv6 = (TextView) findViewById(R.id.card_title);
            tv6.setVisibility(View.VISIBLE);
            tv6.setText(R.string.acturl_amount_title);
            TextView tv7 = (TextView) findViewById(R.id.card_number);
            tv7.setVisibility(View.VISIBLE);
            tv7.setText(AppContext.displayAmount);
        } else if (businessType == 71) {
            // Type 71 shows no amount, although waitForCard still sends the card reader an
            // authorised amount of 0.01.
            findViewById(R.id.amount_layout).setVisibility(View.GONE);
        }

    }

    /**
     * Slides the magnetic card horizontally from -0.9 to +1.0 of its own width over 2000 ms. The
     * handler loop passes 0, so it plays once per turn. onCreate passes -1, which is
     * Animation.INFINITE, for swipe-only recharge, so it loops until cleared.
     */
    private void startSwipeAnimation(int repeat) {
        icCardView.clearAnimation();
        icCardView.setVisibility(View.INVISIBLE);
        magneticCardView.setVisibility(View.VISIBLE);
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(2000);
        a.setRepeatCount(repeat);
        a.setRepeatMode(Animation.RESTART);
        magneticCardView.startAnimation(a);
        handView.setVisibility(View.GONE);
    }

    /**
     * Turns a device error code into a handler message, so that callers on device threads never
     * touch the UI. Codes 12 and 18 are dropped with nothing shown. The timeout codes become 2312
     * with arg1 555, which cancels the trade and shows the timeout text. Every other code becomes
     * -100, where the cancel codes are filtered out again.
     */
    private void handleError(int errcode, String err) {
        if (errcode == 12 || errcode == 18) {
            return;
        } else if (errcode == 3 || errcode == 3 || errcode == 36368) {
            MessageSender.sendMessage(h, 2312, 555);
        } else {
            MessageSender.sendMessage(h, -100, errcode, err);
        }
    }

    /**
     * Hands the typed PIN text to the reader for encryption. On success, the hex of the encrypted
     * block goes into deviceIdFlag, the same field that holds the fixed block when no PIN is
     * typed, so later screens read one field in both cases.
     */
    private void requestPinBlock(String password) {
        AppContext.lfApi.TYMposGetEncPinblock(password, new GetEncPinblockListener() {

            @Override
            public void onError(int error, String hint) {
                MessageSender.sendMessage(h, -200, error, hint);
            }

            @Override
            public void GetEncPinblockSucc(byte[] bEncPinblock) {
                AppContext.deviceIdFlag = IsoUtils.bytesToHex(bEncPinblock);
                MessageSender.sendMessage(h, 200);
            }
        });
    }

    /**
     * Moves the IC card left by half the device width in absolute pixels over 2000 ms. -w / 2 uses
     * integer division before it becomes a float, so w = 1080 gives -540 and w = 1081 gives -540
     * as well.
     */
    private void startIcCardAnimation() {
        magneticCardView.clearAnimation();
        magneticCardView.setVisibility(View.INVISIBLE);
        icCardView.setVisibility(View.VISIBLE);
        int w = AppContext.getDeviceWidth();
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -w / 2, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(2000);
        a.setRepeatCount(0);
        a.setRepeatMode(Animation.RESTART);
        icCardView.startAnimation(a);
    }

    /**
     * The hand moves 0.5 of its width right and 0.4 of its height down, restarting forever, until
     * a 342 message clears it. Both card views are set to GONE, not just hidden, so they stop
     * taking space.
     */
    private void startHandAnimation() {
        magneticCardView.setVisibility(View.GONE);
        icCardView.setVisibility(View.GONE);
        handView.setVisibility(View.VISIBLE);
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.4f);
        a.setDuration(2000);
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.RESTART);
        handView.startAnimation(a);
    }

    /**
     * Waiting for a card is started on its own thread so the device call does not block the main
     * thread. Any exception thrown while it is being set up is reported as E38 through 2312. That
     * message has no timeout marker, so it only shows a toast.
     */
    private void startWaitingCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    waitForCard();
                } catch (Exception e) {
                    MessageSender.sendMessage(h, 2312,
                            getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * 调用lfApi的waitingcard方法等待刷卡。
     */
    private void waitForCard() {
        // This default accepts either card kind. Only recharge (61) narrows it to magnetic stripe.
        WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;// 默认为磁条卡或IC卡。
        // The third argument to TYMposWaitingCard is a title string taken from resources, chosen
        // per type below, not a numeric amount.
        String amount = getString(R.string.consume);
        if (12345 == getIntent().getFlags()) {// 输入密码
            // In PAN-only mode and for balance queries, the authorised amount is forced to twelve
            // zeros. For a sale, stateI was already set in onCreate before this thread started.
            AppContext.stateI = "000000000000";
            amount = getString(R.string.swip_card_for_cardno);
        } else if (businessType == 41) {// 余额查询，参数为消费金额0.0
            AppContext.stateI = "000000000000";
            amount = getString(R.string.yecx_title);
        } else if (businessType == 51) {
            amount = getString(R.string.tool_xykhk_title);
        } else if (businessType == 61) {// 手机充值
            wct = WaitCardType.MAGNETIC_CARD;// 磁条卡
            amount = getString(R.string.tool_sjcz_title);
        } else if (businessType == 31) {
            amount = getString(R.string.repeal_check);
        } else if (businessType == 71) {// 等待刷卡时金额为0.01元
            AppContext.stateI = CommonUtils.amountToCents("0.01");
        }
        // The reader waits with a limit of 60. Errors go through handleError with a fixed retry
        // message as their text.
        AppContext.lfApi.TYMposWaitingCard(wct, AppContext.stateI, amount, 60,
                new WaitingCardListener() {
                    @Override
                    public void onError(int errcode, String err) {
                        handleError(errcode, "刷卡失败，请重新交易");
                    }

                    @Override
                    public void onWaitingCardSucc(CardType cardType) {
                        // A null card type, or one with no name, is reported as E40 instead of
                        // going on with no card kind.
                        String str = cardType != null && cardType.name() != null ? cardType.name() : null;
                        if (str == null) {
                            MessageSender.sendMessage(h, -100,
                                    getString(R.string.error_call_dev, ":E40"));
                            return;
                        }
                        // The enum name is kept as a string. processCard, startPbocTransaction and
                        // showPinDialog compare it with "MAGNETIC_CARD" and "IC_CARD", so a card
                        // type with any other name matches neither branch.
                        AppContext.deviceLinkFlag = cardType.name();
                        AppLog.log("onWaitingCardSucc,cardType:" + cardType.name());
                        if (businessType == 71) {
                            processCard();
                        } else {
                            processCard();
                        }
                    }
                });
    }

    /**
     * Reads user data slot 0 with a 6000 limit on a worker thread, after the PIN step. Device
     * errors are reported as E46 plus the code, and exceptions as E64. Both use 2312, so they show
     * a toast and leave the screen open.
     */
    private void fetchUserData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.lfApi.TYMposGetUserData(0, new GetUserDataListener() {

                        @Override
                        public void onError(int errcode, String err) {
                            MessageSender.sendMessage(h, 2312,
                                    getString(R.string.error_call_dev, ":E46#") + errcode);
                        }

                        @Override
                        public void onGetUserDataSucc(String data) {
                            // data must hold at least 12 characters. The first six go to
                            // batchNo and the next six to traceNo.
                            AppContext.batchNo = data.substring(0, 6);
                            AppContext.traceNo = data.substring(6, 12);
                            updateUserData();
                        }
                    }, 6000);
                } catch (Exception e) {
                    MessageSender.sendMessage(h, 2312,
                            getString(R.string.error_call_dev, ":E64"));
                }
            }
        }.start();
    }

    /**
     * Increments traceNo and writes it back to the reader before the next screen opens, so each
     * trade uses a new number. The write uses slot 1, while fetchUserData reads slot 0.
     */
    private void updateUserData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // traceNo must parse as an int. A NumberFormatException here is caught and
                    // reported as E65. Example: "000041" parses to 41 and 42 is passed to
                    // formatCounter.
                    String tmH = CommonUtils.formatCounter(Integer
                            .parseInt(AppContext.traceNo) + 1);
                    // AppContext.traceNo is updated before the write to the device succeeds, so it
                    // already holds the new value if the write then fails with E49.
                    AppContext.traceNo = tmH;
                    int setType = 1;
                    AppContext.lfApi.TYMposSetUserData(setType, AppContext.traceNo,
                            new SetUserDataListener() {

                                @Override
                                public void onError(int index, String error) {
                                    MessageSender.sendMessage(h, 2312,
                                            getString(R.string.error_call_dev, ":E49#") + index);
                                }

                                @Override
                                public void onSetUserDataSucc() {
                                    openNextScreen();
                                }
                            }, 6000);
                } catch (Exception e) {
                    MessageSender.sendMessage(h, 2312,
                            getString(R.string.error_call_dev, ":E65"));
                }
            }
        }.start();
    }

    /**
     * Types 21, 31, 41, 51 and 61 each open their own trade screen. Any other type, including 71,
     * opens nothing here but still stops the animations and finishes.
     */
    private void openNextScreen() {
        if (businessType == 21) {
            startActivity(new Intent(TYSwipAndPIN.this, TYTrading.class));
        } else if (businessType == 31) {
            startActivity(new Intent(TYSwipAndPIN.this, VoidTransactionActivity.class));
        } else if (businessType == 41) {
            startActivity(new Intent(TYSwipAndPIN.this, TYBalanceQuery.class));
        } else if (businessType == 51) {
            startActivity(new Intent(TYSwipAndPIN.this, TYCCPBTrading.class));
        } else if (businessType == 61) {
            startActivity(new Intent(TYSwipAndPIN.this, TYMRTrading.class));
        }
        MessageSender.sendMessage(h, 342);
        finish();
    }

    /**
     * Chooses how to read the card. PAN-only mode reads the plain PAN, stores the masked form in
     * stringE and finishes without a PIN. Type 71 takes magnetic cards through readPanPlain and
     * all other cards through EMV. Every other type calls readPanPlain for magnetic cards and then
     * always calls startPbocTransaction, which for a magnetic card only opens the PIN dialog.
     */
    private void processCard() {
        if (12345 == getIntent().getFlags()) {
            AppContext.lfApi.TYMposGetPANPlain(new GetPANListener() {

                @Override
                public void onError(int errcode, String err) {
                    handleError(errcode, getString(R.string.error_call_dev, ":E421#") + errcode);
                }

                @Override
                public void onGetPANSucc(String PAN) {
                    AppContext.plainPan = PAN;
                    AppContext.stringE = CommonUtils.maskPan(AppContext.plainPan);
                    // 342 is posted before finish so the animation loop does not keep posting to a
                    // closing activity.
                    MessageSender.sendMessage(h, 342);
                    finish();
                }

            });
        } else {
            if (businessType == 71) {
                if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                    readPanPlain();
                } else {
                    startPbocTransaction();
                }
            } else {
                if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                    readPanPlain();
                }
                startPbocTransaction();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void startPbocTransaction() {
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            if (businessType != 71) {
                MessageSender.sendMessage(h, 156);
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            AppLog.log("ic------------rede-------");
            StartPBOCParam startPBOCParam = new StartPBOCParam();
            // stateI was set in waitForCard. It is zeros for balance query and PAN-only mode, and
            // 0.01 in cents for type 71.
            startPBOCParam.setAuthorizedAmount(AppContext.stateI);
            startPBOCParam.setForbidContactCard(false);
            startPBOCParam.setForbidContactlessCard(false);
            startPBOCParam.setForbidMagicCard(false);// 磁条卡降级
            // Online processing is forced, and the other amount is always twelve zeros, because no
            // cashback is taken.
            startPBOCParam.setForceOnline(true);
            startPBOCParam.setOtherAmount("000000000000");
            // The timestamp is formatted as 12 digits. Characters 0 to 5 give the date as yyMMdd,
            // and characters 6 to 11 give the time as HHmmss.
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String time = df.format(new Date());
            startPBOCParam.setDate(time.substring(0, 6));
            startPBOCParam.setTime(time.substring(6, 12));
            if (businessType == 31) {
                startPBOCParam.setTransactionType((byte) 0x20);// 退货
            } else if (businessType == 41) {
                startPBOCParam.setTransactionType((byte) 0x30);// 余额查询
            } else {
                startPBOCParam.setTransactionType((byte) 0x00);// 普通消费
            }
            AppContext.lfApi.TYMposStartPBOC(startPBOCParam, new EMVProcessListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult emvProcessResult) {
                    // Normalises track 2 by turning the separator 'd' into '=', uppercasing, and
                    // cutting at the first 'F' padding. For example, "1234d5678f" becomes
                    // "1234=5678", the expiry is the four characters after '=' ("5678") and the
                    // PAN is everything before it ("1234"). The code relies on '=' being present
                    // with at least four characters after it.
                    String track2 = emvProcessResult.getTrack2().replace("d", "=")
                            .toUpperCase();
                    if (track2.indexOf("F") != -1) {
                        track2 = track2.substring(0, track2.indexOf("F"));
                    }
                    AppContext.deviceVersionFlag = track2;
                    int index = track2.indexOf("=");
                    AppContext.deviceBindFlag = track2.substring(index + 1, index + 5);// 有效期
                    AppLog.log("validity:" + AppContext.deviceBindFlag);
                    AppContext.deviceReadyFlag = emvProcessResult.getPanSerial();
                    AppLog.log("panSerial:" + AppContext.deviceReadyFlag);
                    AppContext.deviceSerialFlag = track2.substring(0, track2.indexOf("="));
                    boolean flag = true;
                    // Type 71 only needs the card number. It is returned to the caller as result
                    // 4098 with extra "pan", and the reader is released before finishing.
                    if (businessType == 71) {
                        Intent data = new Intent();
                        data.putExtra("pan", AppContext.deviceSerialFlag);
                        TYSwipAndPIN.this.setResult(4098, data);
                        CommonUtils.releaseDevice(DeviceModel.TY);
                        finish();
                    }
                    // 退货类型的交易卡号要后四位相同
                    if (businessType == 31) {// 退货操作,卡号得一致
                        int len = AppContext.deviceSerialFlag.length();
                        String panCurrentCard = AppContext.deviceSerialFlag.substring(
                                len - 4, len);
                        int len1 = AppContext.stringD.length();
                        String panOriginalCard = AppContext.stringD.substring(len1 - 4, len1);
                        if (!panCurrentCard.equals(panOriginalCard)) {// 后四位卡号不一致
                            CommonUtils.showToast(TYSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            CommonUtils.dismissLoading();
                            cancelTrade();
                            flag = false;
                        } else {
                            AppContext.stringD = CommonUtils
                                    .maskPan(AppContext.deviceSerialFlag);
                        }
                    } else {
                        // stringD is replaced by the masked PAN of the card just read.
                        // showEnterPin and showPinDialog display it from there.
                        AppContext.stringD = CommonUtils.maskPan(AppContext.deviceSerialFlag);
                    }
                    if (flag) {
                        MessageSender.sendMessage(h, 100);
                    }
                }

                @Override
                public void onError(int errcode, String err) {
                    handleError(errcode, getString(R.string.error_call_dev, ":E42#") + errcode);
                }

            }, new PBOCStartListener() {
                @Override
                public void onError(int errcode, String err) {
                    handleError(errcode, getString(R.string.error_call_dev, ":E43#") + errcode);
                }

                @Override
                public void onPBOCStartSuccess(StartPBOCResult startPBOCResult) {
                    // The IC card data is kept as hex in deviceTypeFlag for later screens. The PIN
                    // dialog opens from here for all types except 71.
                    AppContext.deviceTypeFlag = IsoUtils.bytesToHex(startPBOCResult
                            .getICCardData());
                    if (businessType != 71) {
                        MessageSender.sendMessage(h, 156);
                    }
                }
            });

        }
    }

    /**
     * Asks the reader for encrypted track data and keeps only track 2, normalised the same way as
     * in the EMV path. For magnetic cards, deviceVersionFlag therefore holds the encrypted track
     * 2, while for IC cards it holds the EMV track 2.
     */
    private void requestTrackDataCipher() {
        AppContext.lfApi.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {

            @Override
            public void onError(int index, String error) {
                String desc = index + " --> " + error;
                handleError(index, getString(R.string.error_call_dev, ":E42#") + index);
            }

            @Override
            public void onGetTrackDataCipherSucc(String cipherTrack1, String cipherTrack2,
                                                 String cipherTrack3, String cipherPan) {
                String track2 = cipherTrack2.replace("d", "=").toUpperCase();
                if (track2.indexOf("F") != -1) {
                    track2 = track2.substring(0, track2.indexOf("F"));
                }
                AppContext.deviceVersionFlag = track2;
            }
        });
    }

    /**
     * Reads the plain PAN of a swiped card into deviceSerialFlag. Type 71 returns it at once as
     * result 4098. A refund whose last four digits differ from stringD is cancelled. Every other
     * case then goes on to fetch the encrypted track data.
     */
    private void readPanPlain() {
        AppContext.lfApi.TYMposGetPANPlain(new GetPANListener() {

            @Override
            public void onError(int errcode, String err) {
                String desc = "errCode --> " + errcode + "  errDesc --> " + err;
                AppLog.log(desc);
                handleError(errcode, getString(R.string.error_call_dev, ":E42#") + errcode);
            }

            @Override
            public void onGetPANSucc(String PAN) {
                AppContext.deviceSerialFlag = PAN;
                AppLog.log("onGetPANSucc");
                if (businessType == 71) {
                    Intent data = new Intent();
                    data.putExtra("pan", PAN);
                    TYSwipAndPIN.this.setResult(4098, data);
                    // 磁条卡也释放连接
                    CommonUtils.releaseDevice(DeviceModel.TY);
                    finish();
                } else if (businessType == 31 && !PAN.substring(PAN.length() - 4).equals(
                        AppContext.stringD.substring(AppContext.stringD.length() - 4))) {// 退货操作,卡号得一致
                    CommonUtils.showToast(TYSwipAndPIN.this, getString(R.string.plz_swipe_err));
                    CommonUtils.dismissLoading();
                    cancelTrade();
                } else {
                    requestTrackDataCipher();
                }
            }

        });
    }

    /**
     * Reached only through message 100, which means the IC path. It posts 54 to swap the card
     * animation for the hand, then shows the masked card number in the row that the current type
     * uses for it.
     */
    private void showEnterPin() {
        MessageSender.sendMessage(h, 54);
        titleView.setText(getString(R.string.plz_enter_pin));
        if (businessType == 51) {
            TextView tv1 = (TextView) findViewById(R.id.card_title);
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(R.string.content_sub_title2);
            TextView tv2 = (TextView) findViewById(R.id.card_number);
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(AppContext.stringD);
        } else if (businessType == 61) {
            TextView tv1 = (TextView) findViewById(R.id.ext_data_title);
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(R.string.sjcz_bankcardno_title);
            TextView tv2 = (TextView) findViewById(R.id.ext_data);
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(AppContext.stringD);
        } else {
            cardNumberView.setText(AppContext.stringD);
        }
    }

    /**
     * The common exit when the user or the reader abandons the trade. It releases the reader, then
     * returns to the screen each type came from: OrderScreen for 31, ConsumeScreen for 21, and the
     * tool navigation for 41. PAN-only mode and types 51, 61 and 71 only finish. 342 is posted
     * before finish so no animation message fires afterwards.
     */
    private void cancelTrade() {
        CommonUtils.showToast(TYSwipAndPIN.this, getString(R.string.user_cancle));
        CommonUtils.releaseDevice(DeviceModel.TY);
        if (12345 != getIntent().getFlags()) {// 输入密码
            if (businessType == 31) {
                startActivity(new Intent(TYSwipAndPIN.this, OrderScreen.class));
            } else if (businessType == 21) {
                startActivity(new Intent(TYSwipAndPIN.this, ConsumeScreen.class));
            } else if (businessType == 41) {
                // deviceKind tells UINavi which content to refresh when it opens.
                AppContext.deviceKind = ScreenType.TOOL;// 设置界面刷新类型
                startActivity(new Intent(TYSwipAndPIN.this, UINavi.class));
            } else if (businessType == 51) {

            } else if (businessType == 61) {

            }
        }
        MessageSender.sendMessage(h, 342);
        finish();
    }

    /**
     * Created in showPinDialog and read inside its button listeners to dismiss it. onDestroy
     * clears it.
     */
    private Dialog dialogPin;

    /**
     * Stops all animations and then builds a modal PIN dialog from input_pwd_layout, filled with
     * the amount and the masked card number. The dialog only closes through its two buttons:
     * cancel posts 235, and OK posts 234 with the typed text, which leads to requestPinBlock or to
     * the no-PIN path.
     */
    private void showPinDialog() {
        MessageSender.sendMessage(h, 342);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.input_pwd_layout, null);
        // 交易信息
        TextView tv = (TextView) v.findViewById(R.id.amount_title32);
        TextView tv2 = (TextView) v.findViewById(R.id.amount_value32);
        tv2.setText(AppContext.displayAmount);
        TextView tv3 = (TextView) v.findViewById(R.id.card_number132);
        TextView tv32 = (TextView) v.findViewById(R.id.card_title132);
        // deviceSerialFlag holds the plain PAN from either path (readPanPlain or the EMV parse),
        // so it is masked here before display.
        tv3.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        final EditText input = (EditText) v.findViewById(R.id.input_pwd_32);
        if (businessType == 51) {
            tv32.setText(R.string.ccpb_card_title);
            tv3.setText(AppContext.stringE);

            TextView tv4 = (TextView) v.findViewById(R.id.card_title32);
            tv4.setVisibility(View.VISIBLE);
            tv4.setText(R.string.card_no_title);

            TextView tv5 = (TextView) v.findViewById(R.id.card_number32);
            tv5.setVisibility(View.VISIBLE);
            tv5.setText(AppContext.stringD);
            // For a swiped card, stringD has not been refreshed from this card, so the masked
            // deviceSerialFlag is shown instead.
            if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
                tv5.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
            }
        } else if (businessType == 61) {
            TextView tv1 = (TextView) v.findViewById(R.id.ext_data_title32);
            // For recharge, the bank card row is filled but kept GONE.
            tv1.setVisibility(View.GONE);
            tv1.setText(R.string.sjcz_bankcardno_title);
            TextView tv2a = (TextView) v.findViewById(R.id.ext_data32);
            tv2a.setVisibility(View.GONE);
            tv2a.setText(AppContext.stringD);
        }
        String title = getString(R.string.consume);// 消费：21
        if (businessType == 41) {
            // This writes to the shared AppContext.displayAmount, so screens opened after a
            // balance query also see "0.00".
            AppContext.displayAmount = "0.00";
            tv2.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            title = getString(R.string.yecx_title);
        } else if (businessType == 31) {
            title = getString(R.string.repeal_check);
        }
        else if(businessType == 51){
            title=getString(R.string.tool_xykhk_title);
        }else if(businessType == 61){
            title=getString(R.string.tool_sjcz_title);
        }

        TextView titleView = (TextView) v.findViewById(R.id.main_head_title);
        titleView.setText(title);
        ImageView imageView = (ImageView) v.findViewById(R.id.main_head_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.app_icon_small);

        TextView cancelText = (TextView) v.findViewById(R.id.main_head_right_text);
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setText(getString(R.string.btn_cancel));
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MessageSender.sendMessage(h, 235, 555);
                dialogPin.dismiss();
            }
        });

        Button pwdOKBtn = (Button) v.findViewById(R.id.pwd_ok_btn_14);
        pwdOKBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field is passed as an empty string, and handler case 234 treats that as
                // no PIN.
                MessageSender.sendMessage(h, 234, input.getText().toString());
                dialogPin.dismiss();

            }
        });
        dialogPin = new Dialog(TYSwipAndPIN.this, R.style.MyDialogs);
        dialogPin.setContentView(v);
        // With cancelling and outside touches turned off, Back and taps outside the dialog cannot
        // close it, so every close goes through the cancel or OK handler.
        dialogPin.setCancelable(false);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.show();
    }

    /**
     * Sets things up in a fixed order. initViews reads businessType first. The prompt animation
     * then starts: swipe-only recharge gets an endlessly repeating swipe, and every other case
     * gets the 1234/4321 ping-pong. Finally the sale amount is prepared, and the card wait starts
     * last because waitForCard passes stateI to the reader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole time the activity is shown, not only while waiting for
        // a card.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 等待刷卡时保持屏幕常亮
        setContentView(R.layout.ldswipcard_layout);
        initViews();
        if (businessType == 61) {// 手机充值,刷卡以磁条卡为主
            if (12345 == getIntent().getFlags()) {// 输入密码
                MessageSender.sendMessage(h, 1234);
            } else {
                startSwipeAnimation(-1);
            }
        } else {
            MessageSender.sendMessage(h, 1234);
        }
        // ConsumeScreen leaves the sale amount typed in transAmount: shown as it is, read by the card and
        // sent by TYTrading as 12 digits of fen.
        if (businessType == 21 && 12345 != getIntent().getFlags() && AppContext.transAmount != null) {
            AppContext.displayAmount = CommonUtils.formatAmount(AppContext.transAmount);
            AppContext.stateI = CommonUtils.amountToCents(AppContext.transAmount);
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.displayAmount);
        }
        // Only the EMV path sets the expiry, so after a magnetic swipe it stays null instead of
        // keeping the value from a previous card.
        AppContext.deviceBindFlag = null; // 有效期需要初始化
        startWaitingCard();
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow in the header is registered with this listener, and it cancels the
        // trade.
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelTrade();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks and messages stops the self-rescheduling 1234/4321 loop and drops
        // any queued device results. h is then set to null.
        h.removeCallbacksAndMessages(null);
        h = null;
        dialogPin = null;
        super.onDestroy();
    }

    /**
     * Volume keys are consumed and do nothing during the session. Back cancels the trade through
     * cancelTrade and returns true, so the default finish never runs. All other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return flag;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelTrade();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
