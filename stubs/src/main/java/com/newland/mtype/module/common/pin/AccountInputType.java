/* Stand-in for the Newland ME SDK's AccountInputType. */
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT
}
