/*
 * Stand-in for the itron SDK's com.itron.protol.android.ProtocolType.
 */
package com.itron.protol.android;

public enum ProtocolType {
    PROTOCOL_36
}
