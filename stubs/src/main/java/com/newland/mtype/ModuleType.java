/* Stand-in for the Newland ME SDK's ModuleType: the modules of a reader that the project asks for. */
package com.newland.mtype;

public enum ModuleType {
    COMMON_CARDREADER, COMMON_SWIPER, COMMON_ICCARD, COMMON_EMV, COMMON_ME11EMV, COMMON_PININPUT, COMMON_LCD
}
