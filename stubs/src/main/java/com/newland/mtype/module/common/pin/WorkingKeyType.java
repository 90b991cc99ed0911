/* Stand-in for the Newland ME SDK's WorkingKeyType. */
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
    MAC, PININPUT
}
