/* Stand-in for the Newland ME SDK's KekUsingType: how a loaded main key is protected. */
package com.newland.mtype.module.common.pin;

public enum KekUsingType {
    ENCRYPT_TMK
}
