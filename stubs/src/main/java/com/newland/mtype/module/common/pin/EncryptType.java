/* Stand-in for the Newland ME SDK's EncryptType. */
package com.newland.mtype.module.common.pin;

public enum EncryptType {
    ECB
}
