/* Stand-in for the Newland ME SDK's PinManageType. */
package com.newland.mtype.module.common.pin;

public enum PinManageType {
    MKSK
}
