/* Stand-in for the Newland ME SDK's SwipResultType. */
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
    SUCCESS, SWIP_FAILED
}
