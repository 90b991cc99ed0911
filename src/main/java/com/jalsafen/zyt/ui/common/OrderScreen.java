/*
 * Shows the merchant's orders for today in a pull-to-refresh list and lets each row start a
 * signature, a void or a picture download. Network requests run on plain background threads and
 * report back through the Handler, which switches on the message code and then updates the header,
 * the adapter or the paging footer. Signing first checks that the card reader for the configured
 * DeviceModel is initialized and connected; if it is not, a search screen is launched with request
 * 202, and onActivityResult resumes from the order kept in pendingOrder. Much of the state is
 * shared through AppContext statics, such as updateOrderCache, the device model and the void
 * fields that repeal fills. The instance fields loading and downloading keep a second load or
 * download from starting while one is running.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.client.bean.OrderListBean;
import com.jalsafen.utils.client.api.JsonParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.adptr.order.OrderAction;
import com.jalsafen.zyt.adptr.order.OrderListAdapter;
import com.jalsafen.zyt.bbpos.BBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.dralero.BtSearchDralero;
import com.jalsafen.zyt.dralero.STSign;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.DLSign;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSign;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSign;
import com.jalsafen.zyt.nfc.NFCSign;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSign;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSign;
import com.jalsafen.zyt.ui.UICheckSmallTicket;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.me11.ME11Sign;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSign;
import com.jalsafen.zyt.widget.PullToRefreshView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for today's orders; it listens for clicks on the back button and row buttons, and for
 * pulls on the list header and footer.
 */
public class OrderScreen extends Activity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private ListView listView;
    private PullToRefreshView refreshView;
    private TextView todayDealText;

    /**
     * Last row action taken from a clicked view's tag; its action value picks between the picture
     * download (3), the void (1) and the sign/swipe path (any other value).
     */
    private OrderAction selectedItem;

    /**
     * The list the adapter shows. It is replaced by the bean's list on each full load, and paging
     * appends to this same instance, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<Order> orders;

    private OrderListAdapter adapter;

    /**
     * Formats the string resource with two arguments and colors each argument's text orange (255,
     * 108, 0). Both arguments are expected to appear in the formatted text, because their
     * positions come from indexOf.
     */
    private SpannableStringBuilder buildHighlightedText(int resId,
            String arg1, String arg2) {
        String s = getString(resId, arg1, arg2);
        // indexOf finds the first occurrence in the whole formatted string, template text
        // included.
        int index1 = s.indexOf(arg1);

        int index2;
        // When both values are the same text, for example "?" and "?", indexOf would find the
        // first "?" twice. lastIndexOf finds the second one, so both get colored.
        if (arg1.equals(arg2)) {
            // 允许数量与金额完全一样
            index2 = s.lastIndexOf(arg2);
        } else {
            index2 = s.indexOf(arg2);
        }

        SpannableStringBuilder style = new SpannableStringBuilder(s);

        // EXCLUSIVE_INCLUSIVE makes text typed at the end of a span take its color, and text typed
        // at the start does not.
        style.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x6c, 0)),
                index1, index1 + arg1.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x6c, 0)),
                index2, index2 + arg2.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;

    }

    /**
     * Serializes the current orderListBean on a background thread. The key is a fixed prefix plus
     * the account id, so each account keeps its own cache entry.
     */
    private void cacheOrderList() {
        new Thread() {
            public void run() {
                AppLog.log("update order list cache");
                CommonUtils.saveObject(OrderScreen.this, "o-l-f"
                        + AppContext.getAccountId(), orderListBean);
            };
        }.start();

    }

    /**
     * Marks the cache for update and then loads from the network on a new thread. When message 1
     * arrives, the handler sees the flag and writes the fresh bean to the cache before showing it.
     */
    private void readOrderCache() {
        new Thread() {
            public void run() {
                AppLog.log("read from order list cache");
                AppContext.updateOrderCache = true;
                loadTodayOrders();

            };
        }.start();

    }

    /**
     * Opens the signing screen for one order. NFC_YHK orders always use NFCSign; every other order
     * uses the screen that matches the configured reader model.
     */
    private void startSignActivity(final Order o) {
        Intent intent = null;
        if ("NFC_YHK".equals(o.businessType)) {
            intent = new Intent(this, NFCSign.class);
        } else {
            if (AppContext.getDeviceModel() == DeviceModel.ME11) {
                intent = new Intent(this, ME11Sign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.C821) {
                intent = new Intent(this, STSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.ME30) {
                intent = new Intent(this, NLSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.M1210) {
                intent = new Intent(this, BBPOSSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.M188) {
                intent = new Intent(this, BTBBPOSSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.Qpos) {
                intent = new Intent(this, QPSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.TY) {
                intent = new Intent(this, TYSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.IC) {
                intent = new Intent(this, ICSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.DL) {
                intent = new Intent(this, DLSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.MF) {
                intent = new Intent(this, MFSign.class);
            } else if (AppContext.getDeviceModel() == DeviceModel.M35) {
                intent = new Intent(this, LDSign.class);
            }

        }

        // The signature stored on the device is keyed by "sign_pic_" plus the order number.
        AppLog.log("read sign-pic data from local, key:"
                + ("sign_pic_" + o.orderNo));
        String localSign = AppContext.readValue(OrderScreen.this, "sign_pic_"
                + o.orderNo);
        AppLog.log("read sign-pic data from local, value:" + localSign);
        // signFlag is 1 when no stored signature exists for this order and 0 when one does, so the
        // signing screen can tell whether it still needs one.
        if (TextUtils.isEmpty(localSign)) {

            intent.putExtra("signFlag", 1);

        } else {

            intent.putExtra("signFlag", 0);
        }

        // The whole Order travels as a Serializable under "toSignOrderInfo".
        Bundle bundle = new Bundle();
        bundle.putSerializable(
                "toSignOrderInfo",
                o
                );
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Order waiting for a reader connection. onActivityResult reads it after a search screen
     * returns RESULT_OK for request 202.
     */
    private Order pendingOrder;

    /**
     * Runs the sign/swipe path for a row. NFC orders go straight to signing. Card orders need an
     * initialized reader; if that is missing, the user is told and the device connect flow starts.
     */
    private void handleOrderClick(OrderAction da) {

        // Saved before any branch, so a search screen started below can return and continue with
        // this order.
        pendingOrder = da.order;

        if ("NFC_YHK".equals(pendingOrder.businessType)) {
            startSignActivity(da.order);
            return;
        }
        // 刷卡
        if (!AppContext.isDeviceInitialized()) {
            CommonUtils.showMessage(this, getString(R.string.init_device_tips));
            ensureDeviceConnected();
        } else {
            // ME11 and M1210 only check the AppContext.deviceConnected flag and show a tip; they
            // never start a search screen from here.
            if (AppContext.getDeviceModel() == DeviceModel.ME11) {
                if (!AppContext.deviceConnected) {
                    CommonUtils.showMessage(this,
                            getString(R.string.connect_device_tips));
                } else {
                    startSignActivity(da.order);
                }

            } else if (AppContext.getDeviceModel() == DeviceModel.M35) {
                // For the Bluetooth models, a search screen is started only when the row's action
                // is 2. With any other action and no connection, nothing happens.
                if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchLandi.class);
                        // Request 202 is sent both as an extra and as the request code, and
                        // onActivityResult treats 202 with RESULT_OK as "connected, now sign
                        // pendingOrder".
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.C821) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {
                    if (da.action == 2) {
                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchDralero.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.ME30) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
                    if (da.action == 2) {
                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchNewLand.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.M1210) {
                if (!AppContext.deviceConnected) {
                    CommonUtils.showMessage(this,
                            getString(R.string.connect_device_tips));
                } else {
                    startSignActivity(da.order);
                }

            } else if (AppContext.getDeviceModel() == DeviceModel.M188) {
                // Here M188 uses CommonUtils.isDeviceConnected, while openDeviceSearch checks
                // AppContext.btBbposConnectState for the same model.
                if (!CommonUtils.isDeviceConnected(DeviceModel.M188)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchBTbbpos.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.Qpos) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                QPBtSearchQpos.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.TY) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchTy.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.IC) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchIC.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.DL) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchDL.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            } else if (AppContext.getDeviceModel() == DeviceModel.MF) {
                if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {
                    if (da.action == 2) {

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchMF.class);
                        intent.putExtra("REQUEST_CODE", 202);

                        startActivityForResult(intent, 202);
                    }

                } else {
                    startSignActivity(da.order);
                }
            }
        }
    }

    /**
     * Base address; downloadSignPic receives it with the order number appended.
     */
    private String signPicUrl = "https://v.payment.example/customerapp/getSignPic?externalId=";

    // 下载电子签名
    private void downloadSignPic(final String url) {
        if (!CommonUtils.isNetworkAvailable(this)) {

            CommonUtils.showMessage(this, getString(R.string.network_not_connected));
        } else {
            // A second tap while a request is running only shows a "please wait" message; it
            // starts no new thread.
            if (!downloading) {

                downloading = true;
                new Thread() {
                    public void run() {
                        try {
                            AppLog.log("开始下载图片＝－－－－－"
                                    + url);

                            CommonUtils.showProgressDialog(OrderScreen.this);

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("loginKey", AppContext.getLoginKey());

                            String response = HttpUtil.post(params,
                                    AppContext.getLoginKey(), url);

                            // Gson maps the response JSON onto SignPicResponse; only its byte
                            // array field is passed on.
                            SignPicResponse r = new Gson().fromJson(
                                    response, SignPicResponse.class);

                            CommonUtils.dismissProgressDialog();
                            // The handler clears downloading when it handles message 4, so the
                            // flag stays set until the main thread has processed the bytes.
                            MessageSender.sendObject(handler, 4,
                                    r.a);
                        } catch (Exception e) { 
                            // On any failure, including a network error or a null response that
                            // makes r.a throw, the flag is reset here so the user can try again.
                            downloading = false;
                            CommonUtils.dismissProgressDialog();
                            CommonUtils.showMessage(OrderScreen.this, "获取小票失败");
                        }
                    }
                }.start();
            } else {
                CommonUtils.showMessage(OrderScreen.this, "请求中...");
            }

        }

    }

    /**
     * True from the start of a picture request until the handler handles message 4 or the request
     * fails.
     */
    private boolean downloading = false;

    /**
     * 显示今日交易信息
     */
    private void showTodayInfo() {
        // Clearing the flag means the next onResume takes the readOrderCache path, which sets it
        // again before loading.
        AppContext.updateOrderCache = false;

        // Missing counts and sums are shown as "?", the same placeholder initViews uses before the
        // first load.
        orderListBean.todayCount = nullToQuestion(orderListBean.todayCount);
        orderListBean.todaySum = nullToQuestion(orderListBean.todaySum);

        this.todayDealText.setText(buildHighlightedText(R.string.deal_today,
                orderListBean.todayCount, orderListBean.todaySum));

        orderListBean.creditDayLeft = nullToQuestion(orderListBean.creditDayLeft);
        orderListBean.creditMonthLeft = nullToQuestion(orderListBean.creditMonthLeft);

        // A credit limit equal to the exact string "-99999.99" is replaced in the bean with the
        // localized "none" text; any other value is kept as it is.
        orderListBean.creditDayLeft = "-99999.99"
                .equals(orderListBean.creditDayLeft) ? getString(R.string.left_day_month_none)
                : orderListBean.creditDayLeft;
        orderListBean.creditMonthLeft = "-99999.99"
                .equals(orderListBean.creditMonthLeft) ? getString(R.string.left_day_month_none)
                : orderListBean.creditMonthLeft;
        // The adapter gets the bean's list itself, so later paging appends go into the list the
        // adapter holds.
        this.orders = orderListBean.orderList;

        this.adapter.setOrders(this.orders);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns "?" for null and the string unchanged otherwise, including for the empty string.
     */
    private static String nullToQuestion(String s) {
        if (s == null) {
            s = "?";
        }
        return s;
    }

    /**
     * Written by the fetch thread before it sends message 1, and read on the main thread when that
     * message is handled.
     */
    private OrderListBean orderListBean;

    /**
     * Guards loadTodayOrders against overlapping requests. The handler clears it on every message,
     * and the no-network branch clears it directly.
     */
    private boolean loading = false;

    /**
     * Main-thread receiver for the background threads. Each message first closes the progress
     * dialog and clears loading, whatever its code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            CommonUtils.dismissProgressDialog();

            loading = false;
            switch (msg.what) {
            // Code -102 shows the message text, or an empty string when obj is null.
            case -102:
                CommonUtils.showMessage(
                        OrderScreen.this,
                        msg.obj == null ? "" : (String) msg.obj);
                break;
            // Code -1 is a failed request. The footer is closed in case paging was in progress.
            case -1:
                CommonUtils.showMessage(OrderScreen.this,
                        getString(R.string.request_failed));
                refreshView.onFooterRefreshComplete();
                break;

            // Code 1 is a finished full load. The result is cached only when updateOrderCache is
            // set, and then shown; showTodayInfo resets that flag.
            case 1:
                if (AppContext.updateOrderCache)
                    cacheOrderList();
                showTodayInfo();
                break;
            // Code 4 carries the picture bytes. A null or empty array, a failed decode, or a file
            // missing after saving each end in the same failure message.
            case 4:
                downloading = false;

                byte[] bytes = (byte[]) msg.obj;
                if (bytes == null || bytes.length <= 0) {
                    CommonUtils.showMessage(OrderScreen.this, "保存小票失败");
                } else {
                    Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length, new BitmapFactory.Options());
                    if (bm != null) {
                        // The bitmap is written both to app storage and under AppPaths.QR_DIR.
                        // Only the app-storage copy is checked before UICheckSmallTicket is
                        // opened.
                        CommonUtils.saveBitmap(OrderScreen.this,
                                "xiaopiao.png", bm);
                        CommonUtils.saveBitmapToPath(AppPaths.QR_DIR
                                + "xiaopiao.png", bm);

                        File file = CommonUtils.getAppFile(OrderScreen.this,
                                "xiaopiao.png");
                        if (CommonUtils.fileExists(file)) {

                            Intent intent = new Intent(OrderScreen.this,
                                    UICheckSmallTicket.class);

                            startActivity(intent);
                        } else {
                            CommonUtils.showMessage(OrderScreen.this, "保存小票失败");
                        }

                    } else {
                        CommonUtils.showMessage(OrderScreen.this, "保存小票失败");

                    }

                }

                break;
            // Code 2 appends the page fetched by fetchMoreOrders and scrolls to the last row,
            // which is the newest appended order.
            case 2:
                if (moreOrders != null) {
                    for (Order o : moreOrders) {
                        orders.add(o);
                    }
                }
                adapter.notifyDataSetChanged();
                refreshView.onFooterRefreshComplete();
                listView.setSelection(orders.size() - 1);
                break;
            // Code 3 tells the user there are no more orders and closes the footer.
            case 3:
                CommonUtils.showMessage(OrderScreen.this,
                        getString(R.string.no_more_orders));
                refreshView.onFooterRefreshComplete();
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The back button closes the screen. Any other view is treated as an order row control
        // whose tag should be an OrderAction.
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        default:

            try {
                // A tag of another type throws ClassCastException and the click is ignored.
                selectedItem = (OrderAction) v.getTag();
            } catch (ClassCastException e) {
                AppLog.log("not order clicked!");
                break;
            }
            if (selectedItem.action == 3) {
                // The picture request needs an order number, because the number is appended to the
                // request address.
                if (!TextUtils.isEmpty(selectedItem.order.orderNo)) {

                    downloadSignPic(signPicUrl
                            + selectedItem.order.orderNo);
                } else {
                    CommonUtils.showMessage(this, "小票获取异常");
                }

            } else if (selectedItem.action == 1) {
                repeal(selectedItem.order);
            } else {

                handleOrderClick(selectedItem);
            }
            break;

        }
    }

    /**
     * The void of an order (its row's void button): the order where RepealCheck and the reader's void screens
     * read it, then RepealCheck.
     */
    private void repeal(Order o) {
        // The order number is stored both as appData and as the retrieval reference number for the
        // void screens.
        AppContext.appData = AppContext.retrievalReferenceNumber = o.orderNo;
        // The original batch and trace numbers identify the transaction being voided.
        AppContext.sourceBatchNo = o.batchNo;
        AppContext.sourcePosRequestId = o.traceNo;
        // sent as 12 digits of fen (amount: Landi, ST, QPOS, DL; transAmount: ME30, ME11, MF; tradeAmount: IC;
        // valueV: TY; stateI: what the Landi, TY and QPOS readers are given)
        AppContext.amount = AppContext.tradeAmount = AppContext.transAmount = AppContext.valueV = AppContext.stateI = CommonUtils.amountToFen(o.amount);
        // shown (displayAmount: Landi, TY; stateJ: ME11, QPOS, DL; amountText: ST, MF; amount: IC)
        AppContext.displayAmount = AppContext.stateJ = AppContext.amountText = o.amount;
        // For the IC model, amount is overwritten with the displayed amount text, replacing the
        // fen value set just above.
        if (AppContext.getDeviceModel() == DeviceModel.IC) {
            AppContext.amount = o.amount;
        }
        // the card the void's card must match (maskedPan: ST; maskedCardNo: IC, MF)
        AppContext.stringD = AppContext.maskedPan = AppContext.maskedCardNo = o.cardNo;
        // Every field above must be set before RepealCheck starts, because it and the reader void
        // screens read them from AppContext.
        startActivity(new Intent(this, RepealCheck.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up views in it.
        setContentView(R.layout.order_layout);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // The handler is cleared before the activity is torn down, so messages sent after this are
        // not handled by this screen.
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Closes any dialog left open by a running request before the screen goes to the
        // background.
        CommonUtils.dismissProgressDialog();
        super.onPause();
    }

    /**
     * 加载今日交易
     */
    private void loadTodayOrders() {
        if (!loading) {
            loading = true;
            if (CommonUtils.isNetworkAvailable(this)) {
                CommonUtils.showProgressDialog(this);

                new Thread() {
                    public void run() {
                        fetchTodayInfo();
                    };
                }.start();
            } else {
                loading = false;

                CommonUtils.showNoNetwork(OrderScreen.this);
            }
        }
    }

    /**
     * Runs on a background thread. An empty orderId asks for the first page of today's orders, and
     * the result is reported as message 1, or -1 on WSError.
     */
    private void fetchTodayInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", "");
        params.put("merchantCode", AppContext.getMerchantCode()
                );
        params.put("terminalNO", "");
        try {
            String jsonStr = HttpUtil
                    .post(params,
                            AppContext.getLoginKey(),
                            "https://v.payment.example/customerapp/order/getOrderTodayInfo");
            System.out
                    .println("----------------------------------" + jsonStr);
            // The bean is stored in a field, not in the message, so the handler reads it from
            // orderListBean.
            orderListBean = JsonParser.parseOrderList(jsonStr);

            MessageSender.send(handler, 1);
        } catch (WSError e) {
            MessageSender.send(handler, -1);
        }
    }

    /**
     * Sets up the header, the pull-to-refresh listeners, the adapter and the touch retry.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.tool_order_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // 顶部信息
        todayDealText = (TextView) findViewById(R.id.today_deal_text01);
        // Shows "?" for both values until the first load finishes.
        todayDealText.setText(buildHighlightedText(R.string.deal_today, "?", "?"));// 先代替

        refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        refreshView.setOnHeaderRefreshListener(this);

        refreshView.setOnFooterRefreshListener(this);

        listView = (ListView) findViewById(R.id.order_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Row clicks are handled through onClick on the row's tagged views, so this listener
            // does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
        // orders is still null here; the rows arrive later through setOrders in showTodayInfo.
        adapter = new OrderListAdapter(this, orders);
        listView.setAdapter(adapter);

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 避免未加载成功时
                if (adapter.getCount() == 0) {

                    loadTodayOrders();

                }
                return false;
            }
        });
    }

    /**
     * Picks the device model from the comma-separated bound device types. A single type sets the
     * model and, for the Bluetooth models, opens its search screen; several types open ChoseDevice
     * instead. Returns false only in that several-types case.
     */
    private boolean selectBoundDevice() {

        boolean gotoBind = true;

        if (!TextUtils.isEmpty(AppContext.getBoundDeviceTypes())) {
            // "N" and an empty value both mean no device is bound.
            if ("N".equals(AppContext.getBoundDeviceTypes())) {
                CommonUtils.showMessage(this, getString(R.string.bind_no_device));

            } else {

                final String[] deviceTypes = AppContext.getBoundDeviceTypes().split(",");
                if (deviceTypes.length == 1) {
                    AppLog.log("only one device:"
                            + deviceTypes[0]);
                    // M35 and LD18 both map to the M35 model. Landi mode is set to "1" and then
                    // changed to "0" when the type is LD18.
                    if ("M35".equals(deviceTypes[0]) || "LD18".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.M35);
                        AppContext.setLandiMode(this, "1");
                        if ("LD18".equals(deviceTypes[0]))
                            AppContext.setLandiMode(this, "0");
                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchLandi.class);
                        startActivity(intent);
                    } else if ("C821".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.C821);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchDralero.class);
                        startActivity(intent);
                    }

                    else if ("ME30".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.ME30);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchNewLand.class);
                        startActivity(intent);
                    } else if ("ME11".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.ME11);
                    } else if ("M1210".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.M1210);
                        AppLog.log("DevizeType--bbpos");
                    } else if ("M188".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.M188);
                        AppLog.log("DevizeType--M188");

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchBTbbpos.class);
                        startActivity(intent);
                    } else if ("A19".equals(deviceTypes[0])
                            || "A14".equals(deviceTypes[0])) {
                        if ("A19".equals(deviceTypes[0])) {
                            AppContext.setQposModel(this, "A19");
                        } else if ("A14".equals(deviceTypes[0])) {
                            AppContext.setQposModel(this, "A14");
                        }
                        AppContext.setDeviceModel(this,
                                DeviceModel.Qpos);

                        Intent intent = new Intent(OrderScreen.this,
                                QPBtSearchQpos.class);
                        startActivity(intent);
                    } else if ("TY633".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.TY);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchTy.class);
                        startActivity(intent);
                    } else if ("I21B".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.IC);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchIC.class);
                        startActivity(intent);
                    } else if ("P27".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.DL);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchDL.class);
                        startActivity(intent);
                    } else if ("MF60".equals(deviceTypes[0])) {
                        AppContext.setDeviceModel(this,
                                DeviceModel.MF);

                        Intent intent = new Intent(OrderScreen.this,
                                BtSearchMF.class);
                        startActivity(intent);
                    } else {
                        CommonUtils.showMessage(this,
                                "unknown device:" + deviceTypes[0]);
                    }

                } else {
                    gotoBind = false;
                    Intent intent = new Intent(this, ChoseDevice.class);
                    // The array is passed as CharSequence[] so the extra is stored as a char
                    // sequence array.
                    intent.putExtra("deviceTypes", (CharSequence[]) deviceTypes);
                    startActivity(intent);

                }
            }
        } else {
            CommonUtils.showMessage(this, getString(R.string.bind_no_device));

        }
        return gotoBind;
    }

    /**
     * With no model chosen yet, a model is picked from the bound device list; otherwise the search
     * for the chosen model is opened. The return value of selectBoundDevice is not used here.
     */
    private void ensureDeviceConnected() {
        DeviceModel deviceModel = AppContext.getDeviceModel();
        if (deviceModel == DeviceModel.NULL) {
            selectBoundDevice();
        } else {
            openDeviceSearch();
        }

    }

    /**
     * Opens the search screen for the current model when it is not connected, using request 512,
     * which onActivityResult does not act on. REQUEST_CODE 200 is added only when a saved device
     * address exists.
     */
    private void openDeviceSearch() {
        // 如果是ME11
        if (AppContext.getDeviceModel() == DeviceModel.ME11) {
            // For ME11 the user gets one tip: connect first, or initialize if already connected.
            if (!AppContext.deviceConnected) {
                CommonUtils.showMessage(this,
                        getString(R.string.connect_device_tips));
            } else {
                if (!AppContext.isDeviceInitialized()) {
                    CommonUtils.showMessage(this,
                            getString(R.string.init_device_tips));
                }
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.M35) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.M35)) {

                Intent intent = new Intent(OrderScreen.this,
                        BtSearchLandi.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.C821) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.C821)) {

                Intent intent = new Intent(OrderScreen.this,
                        BtSearchDralero.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.ME30) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.ME30)) {

                Intent intent = new Intent(OrderScreen.this,
                        BtSearchNewLand.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.M1210) {
            if (!AppContext.deviceConnected) {
                CommonUtils.showMessage(this,
                        getString(R.string.connect_device_tips));
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.M188) {
            // M188 checks AppContext.btBbposConnectState rather than
            // CommonUtils.isDeviceConnected.
            if (!AppContext.btBbposConnectState) {
                Intent intent = new Intent(OrderScreen.this,
                        BtSearchBTbbpos.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.Qpos) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
                Intent intent = new Intent(OrderScreen.this,
                        QPBtSearchQpos.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.TY) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
                Intent intent = new Intent(OrderScreen.this,
                        BtSearchTy.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.IC) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.IC)) {
                Intent intent = new Intent(OrderScreen.this,
                        BtSearchIC.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.DL) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                Intent intent = new Intent(OrderScreen.this,
                        BtSearchDL.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        } else if (AppContext.getDeviceModel() == DeviceModel.MF) {
            if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {
                Intent intent = new Intent(OrderScreen.this,
                        BtSearchMF.class);
                if (!TextUtils.isEmpty(AppContext.getSavedDeviceAddress())) {
                    intent.putExtra(
                            "REQUEST_CODE",
                            200);
                }
                startActivityForResult(intent, 512);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Only successful results matter. Request 202 resumes signing for the order kept by
        // handleOrderClick, and request 1587 has an empty branch.
        if (resultCode == RESULT_OK) {

            if (requestCode == 1587) {

            } else if (requestCode == 202) {
                startSignActivity(pendingOrder);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the flag is set, a plain load runs and its result is cached. Otherwise
        // readOrderCache sets the flag and loads, so both paths end in a network load.
        if (AppContext.updateOrderCache) {
            loadTodayOrders();
        } else {
            readOrderCache();
        }

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The header is closed after a fixed 1000 ms with the current time shown, whether or not
        // the load has finished by then.
        loadTodayOrders();
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 刷新时间
                refreshView.setLastUpdated(String.format(
                        getString(R.string.refresh_at), new Date()
                                .toLocaleString()));
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000);

    }

    /**
     * Paging needs a last order to continue from. With no orders the footer is closed at once and
     * no request is made.
     */
    private void loadMoreOrders() {
        if (orders == null || orders.isEmpty()) {
            refreshView.onFooterRefreshComplete();
            return;
        }
        if (CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showProgressDialog(this);
            new Thread() {
                public void run() {
                    fetchMoreOrders();
                };
            }.start();
        } else {

            CommonUtils.showNoNetwork(OrderScreen.this);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        loadMoreOrders();

    }

    /**
     * The page most recently fetched by fetchMoreOrders; message 2 appends it to orders on the
     * main thread.
     */
    private List<Order> moreOrders;

    /**
     * Runs on a background thread. The last shown order's orderId is sent as the cursor to the
     * same endpoint used for the first page. The result is reported as message 2, or -1 on
     * WSError.
     */
    private void fetchMoreOrders() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId",
                orders.get(orders.size() - 1).orderId);
        params.put("merchantCode", AppContext.getMerchantCode()
                );
        params.put("terminalNO", "");
        try {
            String jsonStr = HttpUtil
                    .post(params,
                            AppContext.getLoginKey(),
                            "https://v.payment.example/customerapp/order/getOrderTodayInfo");
            moreOrders = JsonParser.parseOrderList(jsonStr).orderList;
            MessageSender.send(handler, 2);
        } catch (WSError e) {
            MessageSender.send(handler, -1);
        }

    }

    /**
     * Holds the body of the picture response. Its byte array is sent on as message 4 and decoded
     * into a Bitmap there.
     */
    class SignPicResponse {
        // field name is the JSON key read by Gson
        public byte[] a;

    }

}
