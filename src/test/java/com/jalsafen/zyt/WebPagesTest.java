/*
 * Checks UIWebShow: which URL it loads for a notice, what it starts when a reader initialisation
 * returns its result, how its share panel opens and closes, and how its WebChromeClient answers a
 * page's JavaScript alert.
 */
package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.ui.UIWebShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Web pages: UIWebShow loads the page its caller names, and its share panel hands the page to a share target. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void noticePageIsTheNoticeAskedFor() {
        UIWebShow a = Robolectric.buildActivity(UIWebShow.class,
                new Intent().putExtra("type", "notice_detail").putExtra("notice_id", "2")).setup().get();
        WebView web = a.findViewById(R.id.ui_wv_001);
        // The notice id from the extra ends up as the bulletinId query parameter of the loaded
        // URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/customerapp/notice/getbulletininfo?bulletinId=2"));
    }

    /** A reader initialized from a web page (result 1604 of the initialization screen) goes on to the payment. */
    @Test
    public void paymentGoesOnAfterTheReaderIsInitialized() {
        UIWebShow a = Robolectric.buildActivity(UIWebShow.class,
                new Intent().putExtra("type", "notice_detail").putExtra("notice_id", "2")).setup().get();
        // Request code 1587 and result 1604 are sent as the initialisation screen's result. The
        // looper is idled so the posted start of ConsumeScreen takes place.
        shadowOf(a).callOnActivityResult(1587, 1604, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.jalsafen.zyt.ui.common.ConsumeScreen.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creditCardActivityPageSharesToWeChat() throws Exception {
        UIWebShow a = Robolectric.buildActivity(UIWebShow.class, new Intent().putExtra("type", "creditcardact"))
                .setup().get();
        assertEquals("信用卡活动", ((TextView) a.findViewById(R.id.main_head_title)).getText().toString());
        a.onClick(a.findViewById(R.id.main_head_right));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is held in the private field sharePopup and read by reflection, so renaming
        // that field breaks this test.
        java.lang.reflect.Field f = UIWebShow.class.getDeclaredField("sharePopup");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(a);
        assertTrue(popup.isShowing());
        a.onClick(popup.getContentView().findViewById(R.id.weixin_ll));
        assertFalse(popup.isShowing());
    }

    /** A page's plain alert (a notice, not a credit card activity's link) is answered; the screen goes on. */
    @Test
    public void plainAlertOfAPageIsAnswered() throws Exception {
        UIWebShow a = Robolectric.buildActivity(UIWebShow.class, new Intent().putExtra("type", "creditcardact"))
                .setup().get();
        WebView web = a.findViewById(R.id.ui_wv_001);
        String page = shadowOf(web).getLastLoadedUrl();
        // JsResult can only be built through its hidden ResultReceiver interface. A proxy whose
        // methods return null stands in for it, so confirm or cancel calls do nothing.
        Class<?> rr = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(rr.getClassLoader(), new Class<?>[] { rr }, (p, m, args) -> null);
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, page, "系统维护通知",
                (android.webkit.JsResult) android.webkit.JsResult.class.getConstructor(rr).newInstance(receiver)));
        // onJsAlert returned true, so the alert was handled, and the unchanged URL shows the alert
        // did not make the page navigate.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
