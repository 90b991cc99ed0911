/*
 * Stand-in support for runs and tests: holds the presented card to the phone. Switches the
 * phone's NFC on (Robolectric's adapter) and hands the resumed activity the tag as Android does
 * for a foreground dispatch: an ACTION_TECH_DISCOVERED intent with EXTRA_TAG, to onNewIntent.
 */
package com.jalsafen.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class NfcTap {
    private NfcTap() {
    }

    /** Before the NFC screen resumes: the phone has NFC and it is on. */
    public static void phoneHasNfc(Context context) {
        // Both the package manager feature and the shadow hardware flag are set before
        // getDefaultAdapter is queried.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the given context and the application context are enabled, so the adapter is on
        // whichever one the screen asks; a null adapter is skipped.
        for (Context c : new Context[] { context, context.getApplicationContext() }) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(c);
            if (adapter != null) {
                Shadows.shadowOf(adapter).setEnabled(true);
            }
        }
    }

    /** The card leaves after takeAwayAfter commands (negative: it stays for the whole read). */
    public static void tap(Activity activity, int takeAwayAfter) {
        ContactlessCard.takeAwayAfter(takeAwayAfter);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, ContactlessCard.tag());
        // Calls onNewIntent directly, as a foreground dispatch would, before tap returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // Set back to -1 afterwards, so the next tap starts with a card that stays unless that tap
        // asks otherwise.
        ContactlessCard.takeAwayAfter(-1);
    }
}
