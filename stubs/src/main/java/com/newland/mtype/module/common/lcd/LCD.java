/* Stand-in for the Newland ME SDK's LCD module. */
package com.newland.mtype.module.common.lcd;

public class LCD {
    public void clearScreen() {
    }
}
