/*
 * Callback that receives the key serial number table together with an error code.
 */
package com.jalsafen.zyt.bbpos;

import java.util.Hashtable;

public abstract class KsnCallback {
    public abstract void onKsn(int errCode, Hashtable<String, String> ksn);
}
