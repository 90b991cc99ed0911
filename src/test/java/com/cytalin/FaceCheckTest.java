/*
 * Drives the liveness screen under Robolectric against StubServer, which holds one registered
 * merchant. Each test starts the screen with the same parameters and pumps the main looper until
 * the screen finishes or a deadline passes. It then checks the result code and what the server
 * recorded for the merchant. CameraController.scene is static and decides what the camera shows,
 * so a test that changes it relies on stop() to set it back.
 */
package com.cytalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cytalin.camerasdk.CameraController;
import com.cytalin.liveness.sample.TTFSampleLivenessActivity;
import com.cytalin.liveness.sample.helper.d;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Face check: the liveness screens run the detector on the camera's frames and submit the face to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceCheckTest {
    private StubServer server;
    private Ledger.User merchant;

    @Before
    public void start() {
        server = StubServer.start();
        server.pointAppHere();
        server.ledger().register("13800000017", "pw");
        merchant = server.ledger().user("13800000017");
        // This customer number is the same value that check() passes to params.a.
        merchant.info.put("customerNo", "813800000017");
    }

    @After
    public void stop() {
        // Restores the face scene after every test, because noFaceKeepsAskingAndSubmitsNothing
        // sets this shared static field to EMPTY.
        CameraController.scene = CameraController.FACE;
        server.stop();
    }

    private static Activity check(BooleanSupplier until) throws Exception {
        d params = new d();
        params.a("813800000017");
        params.c("https://app.payservice.example/mes/auth/pairVerificationNew");
        params.d("示例支付");
        Activity a = Robolectric.buildActivity(TTFSampleLivenessActivity.class,
                new Intent().putExtra("paramBean", params)).setup().get();
        // At most 150 rounds of idling plus 20 ms sleeps, about three seconds; until lets a test
        // stop earlier when the screen never finishes.
        for (int i = 0; i < 150 && !a.isFinishing() && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return a;
    }

    @Test
    public void faceInFrontOfTheCameraPassesAndRaisesTheLimit() throws Exception {
        // A condition that is always false waits until the screen finishes or the rounds run out.
        Activity a = check(() -> false);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent().getStringExtra("errorCode"));
        assertEquals("Y", merchant.info.get("face"));
        assertEquals("50000", merchant.info.get("limit"));
    }

    @Test
    public void faceCheckGoesOnAfterTheScreenIsLeftAndReturnedTo() throws Exception {
        d params = new d();
        params.a("813800000017");
        params.c("https://app.payservice.example/mes/auth/pairVerificationNew");
        params.d("示例支付");
        ActivityController<TTFSampleLivenessActivity> c = Robolectric.buildActivity(TTFSampleLivenessActivity.class,
                new Intent().putExtra("paramBean", params)).setup();
        // About 200 ms of pumping before the screen is left and brought back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The full leave-and-return cycle; the assertions below still require the check to finish
        // with RESULT_OK.
        c.pause().stop().restart().start().resume();
        Activity a = c.get();
        for (int i = 0; i < 150 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Y", merchant.info.get("face"));
    }

    @Test
    public void noFaceKeepsAskingAndSubmitsNothing() throws Exception {
        CameraController.scene = CameraController.EMPTY;
        // With no face the screen never finishes, so a deadline 1.5 s ahead ends the wait.
        long end = System.currentTimeMillis() + 1500;
        Activity a = check(() -> System.currentTimeMillis() > end);
        // The hint view is looked up by resource name because the app's R class is not imported
        // here.
        TextView hint = a.findViewById(a.getResources().getIdentifier("cytalin_detected_hint_text", "id", a.getPackageName()));
        assertEquals("未检测到人脸", hint.getText().toString());
        // The screen is still open and the merchant's record is unchanged: nothing reached the
        // server.
        assertFalse(a.isFinishing());
        assertNull(merchant.info.get("face"));
    }
}
