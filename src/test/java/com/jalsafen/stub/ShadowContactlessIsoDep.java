/*
 * Stand-in support for runs and tests: IsoDep under Robolectric talks to the contactless card
 * held to the phone (ContactlessCard), so that the card answers each APDU the app sends.
 */
package com.jalsafen.stub;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowContactlessIsoDep extends ShadowIsoDep {
    /**
     * Every APDU goes to ContactlessCard unchanged, and its reply or IOException reaches the app
     * as the tag's own would.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return ContactlessCard.transceive(data);
    }
}
