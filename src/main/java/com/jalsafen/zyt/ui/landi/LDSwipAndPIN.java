/*
 * Drives one card read on the M35 reader as a chain of reader callbacks and handler messages.
 * onCreate prepares the amount and calls startWaitingCard; onCard leads to processCard, which
 * reads tracks or runs EMV and hands the number to cardRead. cardRead either ends the screen
 * (number-only read, type 71) or posts 100, which shows the PIN prompt and calls requestPin. The
 * PIN result posts 200; fetchUserData then reads batch and trace, updateUserData writes the next
 * trace back, and openNextScreen starts the trading screen. Card data travel in the AppContext
 * fields that NfcTrading.buildCardInfo reads.
 */
package com.jalsafen.zyt.ui.landi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.landicorp.b.a.e;

/**
 * Card-reading screen of the Landi M35 reader: waits for a card, reads the tracks (magnetic) or runs the
 * EMV start (IC), takes the PIN typed on the reader's keypad as a PIN block, advances the trace number kept
 * in the reader and opens the screen for businessType (21 sale, 31 void, 41 balance, 51 credit-card
 * repayment, 61 mobile recharge; 71 returns the card number to the caller). Reader callbacks may arrive off
 * the UI thread, so every view change goes through the handler.
 */
public class LDSwipAndPIN extends Activity implements View.OnClickListener {
    private ImageView magneticCardView, icCardView, handView;
    private TextView titleView, cardNumberView;
    /** 交易类型，消费："21"，撤销："31"，查询："41"，还款："51"，充值："61"，读卡号："71" */
    private int businessType;

    @SuppressLint("HandlerLeak")
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the reader error code forwarded by handleError, or 0 for a void-card
                // mismatch. The listed codes end the trade; any other code only shows its text and
                // keeps the screen open.
                case -100:// 刷卡或输密出错
                    String err = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {// 取消交易
                        cancelTrade();
                    } else {
                        CommonUtils.showToast(LDSwipAndPIN.this, err);
                    }
                    break;
                case 54:// 停止卡片动画，显示输密提示动画
                    // The pending alternation messages are removed before the animations are
                    // cleared. Otherwise the next delayed 1234 or 4321 would restart the card loop
                    // under the hand.
                    h.removeMessages(1234);
                    h.removeMessages(4321);
                    icCardView.clearAnimation();
                    magneticCardView.clearAnimation();
                    startHandAnimation();
                    break;
                case 100:// 读卡完成，在键盘上输密
                    showEnterPin();
                    requestPin();
                    break;
                case 200:// 已取得密码
                    fetchUserData();
                    break;
                // Message 342 is sent before every finish and stops every animation.
                case 342:// 停止所有动画
                    h.removeMessages(1234);
                    h.removeMessages(4321);
                    icCardView.clearAnimation();
                    magneticCardView.clearAnimation();
                    handView.clearAnimation();
                    break;
                // 4321 and 1234 alternate every 2 s between the IC and the magnetic animation.
                // Each one first removes the other's pending message, so only one chain runs.
                case 4321:
                    startIcCardAnimation();
                    h.removeMessages(1234);
                    h.sendEmptyMessageDelayed(1234, 2000);
                    break;
                case 1234:
                    startSwipeAnimation(0);
                    h.removeMessages(4321);
                    h.sendEmptyMessageDelayed(4321, 2000);
                    break;
                case 2312:
                    // arg1 555 is the timeout marker that handleError sends, and it cancels the
                    // trade. Otherwise the string in obj (device errors) is only shown, and the
                    // screen stays open.
                    if (msg.arg1 == 555) {// 超时
                        cancelTrade();
                        CommonUtils.showToast(LDSwipAndPIN.this, getString(R.string.error_operator_timeout,
                                getString(R.string.error_cancel_trade_tips)));
                    } else {
                        CommonUtils.showToast(LDSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        ImageView img = (ImageView) findViewById(R.id.pos_icon);
        img.setImageResource(R.drawable.m35_face);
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
        // businessType is only read here, so onCreate must call initViews before any code that
        // tests it.
        businessType = getIntent().getIntExtra("businessType", 21);
        TextView amountValue = (TextView) findViewById(R.id.amount_value);
        if (businessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            amountValue.setText(AppContext.displayAmount);
        } else if (businessType == 21) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            amountValue.setText(AppContext.displayAmount);
        } else if (businessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.GONE);
            amountValue.setVisibility(View.GONE);
        } else if (businessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            // Intent flags equal to 12345 mark the number-only read, which cardRead, cancelTrade
            // and onCreate also test.
            if (12345 == getIntent().getFlags()) {// 只读卡号
                ((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
                titleView.setText(getString(R.string.tool_function_sub_title2));
            } else {
                titleView.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                // stringE holds the masked number that a number-only read stored in cardRead.
                cardNumberView.setText(AppContext.stringE);
                amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
                amountValue.setText(AppContext.displayAmount);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.stateK);
            }
        } else if (businessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));// 手机号
            amountValue.setText(AppContext.rechargePhone);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            // For recharge, the card-number slot shows the recharge amount and a second slot shows
            // the amount actually charged.
            cardNumberView.setText(AppContext.rechargeAmount);
            TextView actualTitle = (TextView) findViewById(R.id.card_title);
            actualTitle.setVisibility(View.VISIBLE);
            actualTitle.setText(R.string.acturl_amount_title);
            TextView actualAmount = (TextView) findViewById(R.id.card_number);
            actualAmount.setVisibility(View.VISIBLE);
            actualAmount.setText(AppContext.displayAmount);
        } else if (businessType == 71) {
            // Type 71 only reads a number, so no amount is shown.
            findViewById(R.id.amount_layout).setVisibility(View.GONE);
        }
    }

    /**
     * repeat 0 plays a single 2 s sweep, as used by the 1234/4321 alternation. -1
     * (Animation.INFINITE) loops, as used for recharge, where no IC card is offered.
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
        // The hand belongs to the PIN step, so it is hidden while a card is expected.
        handView.setVisibility(View.GONE);
    }

    private void startIcCardAnimation() {
        magneticCardView.clearAnimation();
        magneticCardView.setVisibility(View.INVISIBLE);
        icCardView.setVisibility(View.VISIBLE);
        // Slides the IC card left by half the device width in absolute pixels, once; the handler
        // repeats it.
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -AppContext.getDeviceWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(2000);
        a.setRepeatCount(0);
        icCardView.startAnimation(a);
    }

    private void startHandAnimation() {
        magneticCardView.setVisibility(View.GONE);
        icCardView.setVisibility(View.GONE);
        handView.setVisibility(View.VISIBLE);
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.4f);
        a.setDuration(2000);
        // Loops until message 342 clears it.
        a.setRepeatCount(Animation.INFINITE);
        handView.startAnimation(a);
    }

    /** Codes 12 and 18 are dropped; 3 and 36368 are a timeout; anything else is shown. */
    private void handleError(int errcode, String err) {
        // Runs on reader callback threads, so it only posts messages. The -100 path keeps the code
        // in arg1, where the handler tells the cancel codes apart.
        if (errcode == 12 || errcode == 18) {
            return;
        } else if (errcode == 3 || errcode == 36368) {
            MessageSender.sendMessage(h, 2312, 555);
        } else {
            MessageSender.sendMessage(h, -100, errcode, err);
        }
    }

    private void startWaitingCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Mobile recharge takes magnetic cards only.
                    AppContext.landiApi.waitingCard(businessType == 61, 60, new e.WaitCard() {
                        @Override
                        public void onCard(String cardType) {
                            // deviceLinkFlag holds "MAGNETIC_CARD" or "IC_CARD"; the trading screens
                            // branch on these exact strings.
                            AppContext.deviceLinkFlag = cardType;
                            AppLog.debug("landi waitingCard,cardType:" + cardType);
                            // Called on the reader's callback thread, so processCard and cardRead
                            // change no views directly.
                            processCard();
                        }

                        @Override
                        public void a(int code, String message) {
                            // Every failure of the card wait shows the same fixed text, whatever
                            // the code.
                            handleError(code, "刷卡失败，请重新交易");
                        }
                    });
                } catch (Exception ex) {
                    // An exception from the call only shows E38; the trade is not cancelled.
                    MessageSender.sendMessage(h, 2312, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    private void processCard() {
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            AppContext.landiApi.readTracks(new e.Tracks() {
                @Override
                public void onTracks(String pan, String track2, String expiry) {
                    // Only the card number and track 2 are kept from a magnetic read.
                    AppContext.deviceVersionFlag = track2;
                    AppContext.deviceBindFlag = null;// 磁条卡不送有效期
                    cardRead(pan);
                }

                @Override
                public void a(int code, String message) {
                    handleError(code, getString(R.string.error_call_dev, ":E42#") + code);
                }
            });
        } else {
            // stateI is the 12-character amount that onCreate prepared; it is all zeros for reads
            // that move no money.
            AppContext.landiApi.startEmv(AppContext.stateI, new e.Emv() {
                @Override
                public void onEmv(String pan, String track2, String expiry, String panSerial, byte[] icData) {
                    // Fills slots 3, 4, 5 and 7 of buildCardInfo; the PIN step later fills slot 6.
                    AppContext.deviceVersionFlag = track2;
                    AppContext.deviceBindFlag = expiry;// 有效期
                    AppContext.deviceReadyFlag = panSerial;
                    AppContext.deviceTypeFlag = IsoUtils.bytesToHex(icData);
                    cardRead(pan);
                }

                @Override
                public void a(int code, String message) {
                    handleError(code, getString(R.string.error_call_dev, ":E43#") + code);
                }
            });
        }
    }

    /** The card number is known: return it (71, or flags 12345), check it (31), then ask for the PIN. */
    private void cardRead(String pan) {
        // Set before any branch, so even number-only reads leave it; requestPin sends it to the
        // reader.
        AppContext.deviceSerialFlag = pan;
        // A number-only read stores the plain and masked number for the caller and finishes
        // without a PIN or a result code.
        if (12345 == getIntent().getFlags()) {
            AppContext.plainPan = pan;
            AppContext.stringE = CommonUtils.maskPan(pan);
            MessageSender.sendMessage(h, 342);
            finish();
            return;
        }
        if (businessType == 71) {
            Intent data = new Intent();
            data.putExtra("pan", pan);
            // The caller receives the number under result code 4098, and the reader is released
            // first.
            setResult(4098, data);
            CommonUtils.releaseDevice(DeviceModel.M35);
            MessageSender.sendMessage(h, 342);
            finish();
            return;
        }
        if (businessType == 31) {// 撤销：卡号后四位须与原交易一致
            // Compares the last four digits with the original trade's masked number in stringD, so
            // the masking must keep them. An original "****1234" and a card ending 1234 pass; a
            // card ending 5678 posts -100 with arg1 0 and the read stops here.
            String current = pan.substring(pan.length() - 4);
            String original = AppContext.stringD.substring(AppContext.stringD.length() - 4);
            if (!current.equals(original)) {
                MessageSender.sendMessage(h, -100, 0, getString(R.string.plz_swipe_err));
                return;
            }
        }
        // stringD now holds the new masked number, which showEnterPin displays.
        AppContext.stringD = CommonUtils.maskPan(pan);
        MessageSender.sendMessage(h, 100);
    }

    /** The PIN is typed on the reader; none typed gives the all-F block that the trading screens read as no PIN. */
    private void requestPin() {
        new Thread() {
            @Override
            public void run() {
                // The card number and amount go to the reader. The result arrives on the reader's
                // thread and continues by message 200.
                AppContext.landiApi.inputPin(AppContext.deviceSerialFlag, AppContext.stateI, 60, new e.Pin() {
                    @Override
                    public void onPin(byte[] pinBlock) {
                        AppContext.deviceIdFlag = pinBlock == null || pinBlock.length == 0
                                ? "FFFFFFFFFFFFFFFF" : IsoUtils.bytesToHex(pinBlock);
                        MessageSender.sendMessage(h, 200);
                    }

                    @Override
                    public void a(int code, String message) {
                        handleError(code, getString(R.string.error_call_dev, ":E44#") + code);
                    }
                });
            }
        }.start();
    }

    /** Reads batch and trace number from the reader, then writes back the next trace number. */
    private void fetchUserData() {
        new Thread() {
            @Override
            public void run() {
                // Calls landiApi.a with 0 and 6000. The returned string is split into
                // six-character batch and trace, so "000123000045" gives batch "000123" and trace
                // "000045".
                AppContext.landiApi.a(0, new e.bh() {
                    @Override
                    public void a(String data) {
                        if (data == null || data.length() < 12) {
                            // A null or shorter-than-12 reply falls back to batch 000001 and trace
                            // 000001.
                            data = "000001000001";
                        }
                        AppContext.batchNo = data.substring(0, 6);
                        AppContext.traceNo = data.substring(6, 12);
                        updateUserData();
                    }

                    @Override
                    public void a(int code, String message) {
                        MessageSender.sendMessage(h, 2312, getString(R.string.error_call_dev, ":E46#") + code);
                    }
                }, 6000);
            }
        }.start();
    }

    private void updateUserData() {
        try {
            // The trace is advanced before being written: "000045" parses to 45, and 46 goes to
            // formatCounter.
            AppContext.traceNo = CommonUtils.formatCounter(Integer.parseInt(AppContext.traceNo) + 1);
        } catch (NumberFormatException ex) {
            // A non-numeric trace stops the chain with E65, and the screen stays open.
            MessageSender.sendMessage(h, 2312, getString(R.string.error_call_dev, ":E65"));
            return;
        }
        // Calls landiApi.a with 1, the new trace and 6000. The next screen opens only from the
        // success callback; a failure shows E49.
        AppContext.landiApi.a(1, AppContext.traceNo, new e.cv() {
            @Override
            public void a() {
                openNextScreen();
            }

            @Override
            public void a(int code, String message) {
                MessageSender.sendMessage(h, 2312, getString(R.string.error_call_dev, ":E49#") + code);
            }
        }, 6000);
    }

    private void openNextScreen() {
        // Type 71 never reaches here, because cardRead has already returned it to the caller.
        if (businessType == 21) {
            startActivity(new Intent(this, LDTrading.class));
        } else if (businessType == 31) {
            startActivity(new Intent(this, LDUndoTrading.class));
        } else if (businessType == 41) {
            startActivity(new Intent(this, LDBalanceQuery.class));
        } else if (businessType == 51) {
            startActivity(new Intent(this, LDCCPBTrading.class));
        } else if (businessType == 61) {
            startActivity(new Intent(this, LDMRTrading.class));
        }
        MessageSender.sendMessage(h, 342);
        finish();
    }

    private void showEnterPin() {
        // Runs on the UI thread from message 100. Message 54 swaps the card animation for the
        // hand.
        MessageSender.sendMessage(h, 54);
        titleView.setText(getString(R.string.plz_enter_pin));
        // Where the masked number appears depends on the type, since repayment and recharge
        // already use cardNumberView for other values.
        if (businessType == 51) {
            TextView title = (TextView) findViewById(R.id.card_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.content_sub_title2);
            TextView number = (TextView) findViewById(R.id.card_number);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.stringD);
        } else if (businessType == 61) {
            TextView title = (TextView) findViewById(R.id.ext_data_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView number = (TextView) findViewById(R.id.ext_data);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.stringD);
        } else {
            cardNumberView.setText(AppContext.stringD);
        }
    }

    private void cancelTrade() {
        CommonUtils.showToast(this, getString(R.string.user_cancle));
        // The reader is released on every cancel. A number-only read and types 51, 61 and 71
        // finish without opening another screen.
        CommonUtils.releaseDevice(DeviceModel.M35);
        if (12345 != getIntent().getFlags()) {
            if (businessType == 31) {
                startActivity(new Intent(this, OrderScreen.class));
            } else if (businessType == 21) {
                startActivity(new Intent(this, ConsumeScreen.class));
            } else if (businessType == 41) {
                // A cancelled balance query returns to UINavi with deviceKind set to TOOL.
                AppContext.deviceKind = ScreenType.TOOL;
                startActivity(new Intent(this, UINavi.class));
            }
        }
        MessageSender.sendMessage(h, 342);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 等待刷卡时保持屏幕常亮
        setContentView(R.layout.ldswipcard_layout);
        // initViews sets businessType, which everything below depends on.
        initViews();
        if (businessType == 61 && 12345 != getIntent().getFlags()) {// 手机充值只收磁条卡
            startSwipeAnimation(-1);
        } else {
            // Starts the magnetic/IC alternation.
            MessageSender.sendMessage(h, 1234);
        }
        if (12345 == getIntent().getFlags() || businessType == 41 || businessType == 71) {
            AppContext.stateI = "000000000000";// 不动账，金额为零
        } else if (businessType == 21 && AppContext.transAmount != null) {
            // ConsumeScreen leaves the amount typed in transAmount: shown as it is, sent as 12 digits of fen.
            AppContext.displayAmount = CommonUtils.formatAmount(AppContext.transAmount);
            // stateI and tradeAmount get the same cents string; stateI is what startEmv and
            // inputPin receive.
            AppContext.stateI = AppContext.tradeAmount = CommonUtils.amountToCents(AppContext.transAmount);
            // LDSign shows and uploads the sale under these names
            AppContext.amountText = AppContext.displayAmount;
            AppContext.amountCents = AppContext.tradeAmount;
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.displayAmount);
        }
        // Clearing expiry and PIN block keeps values from an earlier read out of the next request.
        AppContext.deviceBindFlag = null;
        AppContext.deviceIdFlag = null;
        // Called last, so stateI is already set when a card arrives and EMV uses it.
        startWaitingCard();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            cancelTrade();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the animation chain and any callbacks still queued.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back cancels the trade at any stage, PIN entry included.
            cancelTrade();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
