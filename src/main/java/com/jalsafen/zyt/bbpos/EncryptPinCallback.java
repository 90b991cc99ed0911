/*
 * Callback that receives the encrypted PIN result table together with an error code.
 */
package com.jalsafen.zyt.bbpos;

import java.util.Hashtable;

public abstract class EncryptPinCallback {
    public abstract void onEncryptPinResult(int errCode, Hashtable<String, String> EncryptPinResult);
}
