/* Stand-in for the Newland ME SDK's MacAlgorithm. */
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
    MAC_ECB
}
