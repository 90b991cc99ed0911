/*
 * Shows a fund account's earnings summary and opens the roll-in, roll-out, auto roll-in setup,
 * product, protocol and record screens from it. Each load method checks connectivity, sets the
 * shared requesting flag and posts a form to the server on a new thread. The parsed result, or a
 * WSError, comes back as a Message to the handler. The handler clears the flag, stops the refresh
 * spinner, hides progress and then acts on msg.what. Summary data arrives either serialized in the
 * launching Intent or from loadMainScreen, which runs on pull-to-refresh or on resume when
 * AppContext.needRefresh is set.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HqbAutomaticRollinResult;
import com.jalsafen.utils.client.bean.HqbGetBuyResult;
import com.jalsafen.utils.client.bean.HqbMainScreenResult;
import com.jalsafen.utils.client.bean.HqbSellResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UIHQBProfit extends Activity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{

    private TextView totalInterestView = null;// 累计收益
    private TextView yesterdayInterestView = null;// 昨日收益
    private TextView totalAmountView = null;// 转入本金总额
    private TextView tenThousandView = null;// 每1万元收益
    private TextView weekIncomeView = null;// 本周收益
    private TextView monthIncomeView = null;// 本月收益

    private SwipeRefreshLayout refreshLayout;
    /**
     * Set just before a background request starts and cleared only in handleMessage. While it is
     * true, every load method returns without sending, so at most one request is in flight at a
     * time.
     */
    private boolean requesting = false;

    /**
     * Last known auto roll-in status. onClick treats "ON" or "OFF" as known and opens the setup
     * screen directly; any other value, including null before the first load, triggers
     * loadAutoStatus instead.
     */
    private String autoStatus;
    /**
     * Written by the loadAutoStatus thread and read by the handler for message 1047 directly from
     * this field rather than from msg.obj.
     */
    private HqbAutomaticRollinResult autoRollinResult;

    /**
     * Filled from the buy-info reply and forwarded to UIHqbRollIn as the totalAmount extra;
     * investAmount plays the same role for UIHqbRollOut.
     */
    private String availableTransitBalance = ""; // 转入
    private String investAmount = ""; // 转出
    private String earningsTime;
    private String accountTime;

    /**
     * Built when the activity is constructed on the UI thread, so handleMessage runs there and may
     * touch views; the worker threads only hand their results over through MessageSender.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for every message, success or error. This is what releases the requesting guard
            // and ends the spinner and the progress dialog started by the load methods.
            requesting = false;
            refreshLayout.setRefreshing(false);
            CommonUtils.dismissProgress();
            switch (msg.what)
            {
                case 837: // main screen data loaded
                    HqbMainScreenResult mainresult = (HqbMainScreenResult) msg.obj;
                    showMainScreen(mainresult);
                    break;
                case 1047: // auto roll-in status loaded
                    // A SUCCESS result stores the fresh status and opens the setup screen. Any
                    // other result is only logged, and only an ERROR result also shows its reason
                    // to the user.
                    if ("SUCCESS".equals(autoRollinResult.result))
                    {
                        autoStatus = autoRollinResult.autoStatus;
                        Intent intent = new Intent(UIHQBProfit.this,
                            UIHqbRollInSetUp.class);
                        intent.putExtra("autoStatus", autoStatus);
                        startActivity(intent);
                    }
                    else
                    {
                        AppLog.debug(autoRollinResult.result
                            + autoRollinResult.reason);
                        if ("ERROR".equals(autoRollinResult.result))
                        {
                            CommonUtils.showToast(UIHQBProfit.this,
                                autoRollinResult.reason);
                        }
                    }
                    break;
                case 1073: // buy info loaded
                    HqbGetBuyResult result = (HqbGetBuyResult) msg.obj;
                    availableTransitBalance = result.availableTransitBalance;
                    earningsTime = result.earningsTime;
                    Intent iten = new Intent(UIHQBProfit.this, UIHqbRollIn.class);
                    iten.putExtra("totalAmount", availableTransitBalance);
                    iten.putExtra("earningsTime", earningsTime);
                    // Passes whatever status was last loaded, which is still null if no summary
                    // has arrived yet.
                    iten.putExtra("autoStatus", autoStatus);
                    startActivity(iten);
                    break;
                // Reached when the buy-info request throws a WSError; the error's own detail is
                // not shown, only a fixed failure string.
                case 1074: // buy info failed
                    CommonUtils.showToast(UIHQBProfit.this,
                        getString(R.string.hqb_getmsg_failed));
                    break;
                case 1075: // sell info loaded
                    HqbSellResult sResult = (HqbSellResult) msg.obj;
                    investAmount = sResult.investAmount;
                    accountTime = sResult.accountTime;
                    Intent inte = new Intent(UIHQBProfit.this, UIHqbRollOut.class);
                    inte.putExtra("totalAmount", investAmount);
                    inte.putExtra("accountTime", accountTime);
                    startActivity(inte);
                    break;
                case 1076: // sell info failed
                    CommonUtils.showToast(UIHQBProfit.this,
                        getString(R.string.hqb_getmsg_failed));
                    break;
                // Generic error path. An error with code 838 opens the protocol screen when its
                // message is "123" and otherwise goes to MessageSender.showError. Other codes go
                // to CommonUtils.handleError, and the raw message is toasted only if that call
                // returns false.
                case 32: // request error
                    WSError error = (WSError) msg.obj;
                    if (error.getErrCode() == 838)
                    {
                        if ("123".equals(error.getMessage()))
                        {
                            Intent intent = new Intent(UIHQBProfit.this,
                                UIHqbProtocol.class);
                            startActivity(intent);
                        }
                        else
                        {
                            MessageSender.showError(UIHQBProfit.this, error);
                        }
                    }
                    else
                    {
                        if (!CommonUtils.handleError(UIHQBProfit.this, error))
                        {
                            CommonUtils.showToast(UIHQBProfit.this, error.getMessage());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Binds the header, the refresh layout and the six summary TextViews. It must run after
     * setContentView and before any showMainScreen call, because showMainScreen writes through
     * these fields.
     */
    private void initViews()
    {
        ((TextView) findViewById(R.id.main_head_title))
            .setText(R.string.hqb);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_right).setVisibility(View.GONE);
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.hqb_open_ima).setOnClickListener(this);
        ((TextView) findViewById(R.id.main_head_right_text))
            .setText(R.string.hqb_head_histoty);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);
        findViewById(R.id.hqb_open_ima).setOnClickListener(this);
        findViewById(R.id.hqb_procol).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) this
            .findViewById(R.id.huoqibao_spl);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.gray_bg, R.color.white,
            R.color.gray_bg, R.color.white);

        // 昨日收益
        yesterdayInterestView = (TextView) findViewById(R.id.hqb_ytv_income_1);
        // 转入总额
        totalAmountView = (TextView) findViewById(R.id.hqb_sum_2);
        // 每万份收益
        tenThousandView = (TextView) findViewById(R.id.hqb_ten_thousnd_count);
        // 累积收益
        totalInterestView = (TextView) findViewById(R.id.hqb_accumulate_count);
        // 本周累积收益
        weekIncomeView = (TextView) findViewById(R.id.hqb_income_week);
        // 本月累积收益
        monthIncomeView = (TextView) findViewById(R.id.hqb_mounth_income);
        // 转入转出
        findViewById(R.id.hqb_roll_in).setOnClickListener(this);
        findViewById(R.id.hqb_roll_out).setOnClickListener(this);
    }

    /**
     * Copies the server strings into the views unformatted and also refreshes autoStatus, so the
     * auto roll-in button can decide without a request.
     */
    private void showMainScreen(HqbMainScreenResult result)
    {
        totalInterestView.setText(result.totalInterest);
        yesterdayInterestView.setText(result.yestodayInterest);
        totalAmountView.setText(result.totalAmount);
        tenThousandView.setText(result.tenThousandToday);
        weekIncomeView.setText(result.incomeThisWeek);
        monthIncomeView.setText(result.incomeThisMonth);
        autoStatus = result.autoStatus;
    }

    /**
     * Fetches the summary. With no network it stops the pull-to-refresh spinner itself, since no
     * message will reach the handler to do it.
     */
    private void loadMainScreen()
    {
        if (!CommonUtils.isNetworkAvailable(this))
        {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "12");
            refreshLayout.setRefreshing(false);
            return;
        }
        // needRefresh is cleared before the requesting check, so a resume that arrives while a
        // request is already running still counts as refreshed and does not queue another load.
        AppContext.needRefresh = false;
        if (requesting == true)
        {
            return;
        }
        CommonUtils.showProgress(this);
        requesting = true;
        // The server call runs off the UI thread. A WSError is forwarded as-is under message 32;
        // any other exception is logged and replaced by new WSError(35), so the handler always
        // receives exactly one message.
        Thread task = new Thread()
        {
            public void run()
            {
                try
                {
                    String companyName = AppContext.getCompanyName();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", companyName);
                    params.put("productCode", AppPaths.APP_CODE);
                    String respon = HttpUtil.post(params,
                        AppContext.getLastLinkKey(),
                        "https://app.wallet.example/customerapp/fund/getcustomerinfo");
                    HqbMainScreenResult result = JsonResponseParser
                        .parseHqbMainScreen(respon);
                    // Also sets autoStatus from the worker thread; showMainScreen sets it again
                    // when message 837 is handled.
                    autoStatus = result.autoStatus;
                    MessageSender
                        .sendMessage(handler, 837, result);
                }
                catch (WSError e)
                {
                    MessageSender.sendMessage(handler,
                        32, e);
                }
                catch (Exception e)
                {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler,
                        32, new WSError(35));
                }
            }
        };
        task.start();
    }

    /**
     * Unlike the other loads, this one shows no progress dialog, although the handler's
     * dismissProgress still runs when the reply arrives.
     */
    private void loadAutoStatus()
    {
        if (!CommonUtils.isNetworkAvailable(this))
        {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "13");
            return;
        }
        if (requesting == true)
        {
            return;
        }
        requesting = true;
        Thread task = new Thread()
        {
            public void run()
            {
                try
                {
                    String companyName = AppContext.getCompanyName();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", companyName);
                    String respon = HttpUtil.post(params,
                        AppContext.getLastLinkKey(),
                        "https://app.wallet.example/customerapp/fund/getautobuy");
                    autoRollinResult = JsonResponseParser
                        .parseAutoRollin(respon);
                    // The SUCCESS or ERROR decision is made in the handler, not here; any parsed
                    // reply is sent under 1047.
                    MessageSender.sendMessage(handler,
                        1047, autoRollinResult);
                }
                catch (WSError e)
                {
                    MessageSender.sendMessage(handler,
                        32, e);
                }
                catch (Exception e)
                {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler,
                        32, new WSError(35));
                }
            }
        };
        task.start();
    }

    // 转入步骤1，获取参数
    private void loadBuyInfo()
    {
        if (!CommonUtils.isNetworkAvailable(this))
        {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "14");
            return;
        }
        // Progress is shown before the requesting check. A tap while another request is running
        // therefore shows the dialog without starting a new request, and the running request's
        // reply dismisses it.
        CommonUtils.showProgress(this);
        if (requesting == true)
        {
            return;
        }
        requesting = true;
        Thread task = new Thread()
        {
            public void run()
            {
                try
                {
                    String companyName = AppContext.getCompanyName();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", companyName);

                    String respon = HttpUtil.post(params,
                        AppContext.getLastLinkKey(),
                        "https://app.wallet.example/customerapp/fund/getbuyinfo");
                    HqbGetBuyResult buyResult = JsonResponseParser
                        .parseGetBuy(respon);
                    MessageSender
                        .sendMessage(handler, 1073,
                            buyResult);
                }
                catch (WSError e)
                {
                    // A WSError from buy info is reported under 1074 rather than 32, so it
                    // bypasses the generic error handling in the handler.
                    MessageSender.sendMessage(handler,
                        1074, e);
                }
                catch (Exception e)
                {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler,
                        32, new WSError(35));
                }
            }
        };
        task.start();
    }

    /**
     * Same flow as loadBuyInfo, but it also sends productCode and reports through 1075 and 1076.
     */
    private void loadSellInfo()
    {
        if (!CommonUtils.isNetworkAvailable(this))
        {
            CommonUtils.showToast(this, getString(R.string.no_net_conn) + "15");
            return;
        }
        CommonUtils.showProgress(this);
        if (requesting == true)
        {
            return;
        }
        requesting = true;
        Thread task = new Thread()
        {
            public void run()
            {
                try
                {
                    String companyName = AppContext.getCompanyName();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", companyName);
                    params.put("productCode", AppPaths.APP_CODE);
                    String respon = HttpUtil.post(params,
                        AppContext.getLastLinkKey(),
                        "https://app.wallet.example/customerapp/fund/getsellinfo");
                    HqbSellResult sellResult = JsonResponseParser
                        .parseSell(respon);
                    MessageSender
                        .sendMessage(handler, 1075,
                            sellResult);
                }
                catch (WSError e)
                {
                    MessageSender.sendMessage(handler,
                        1076, e);
                }
                catch (Exception e)
                {
                    AppLog.error("final err,", e);
                    MessageSender.sendMessage(handler,
                        32, new WSError(35));
                }
            }
        };
        task.start();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            case R.id.hqb_roll_in:
                // 转入
                loadBuyInfo();
                break;
            case R.id.hqb_roll_out:
                // 转出
                loadSellInfo();
                break;
            case R.id.hqb_open_ima:
                // Auto roll-in opens the setup screen straight away when the status is already
                // known from the summary; otherwise it asks the server first, and the handler
                // opens the screen on SUCCESS.
                if ("ON".equals(autoStatus) || "OFF".equals(autoStatus))
                {
                    intent = new Intent(UIHQBProfit.this, UIHqbRollInSetUp.class);
                    intent.putExtra("autoStatus", autoStatus);
                    startActivity(intent);
                }
                else
                {
                    // 自动转入
                    loadAutoStatus();
                }
                break;
            case R.id.hqb_procol:
                intent = new Intent(this, UIHqbProduct.class);
                startActivity(intent);
                break;
            case R.id.main_head_right_text:
                // 交易记录
                intent = new Intent(this, UIHQBRecord.class);
                startActivity(intent);
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_fist);
        initViews();
        Intent intent = getIntent();
        // Only launches from UISubTools or UISubMain carry summary data under mainScreenData. From
        // anywhere else the views keep their layout text until a refresh, or until a resume with
        // needRefresh set.
        String className = intent.getStringExtra("classname");
        if ((("UISubTools".equals(className)) || "UISubMain".equals(className)))
        {
            HqbMainScreenResult result = (HqbMainScreenResult) intent
                .getSerializableExtra("mainScreenData");
            showMainScreen(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press finishes the activity; repeated key events fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh()
    {
        loadMainScreen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // AppContext.needRefresh is shared application state. When it is true on resume the
        // summary is reloaded, and loadMainScreen resets it to false.
        if (AppContext.needRefresh)
        {
            loadMainScreen();
        }
    }

}
