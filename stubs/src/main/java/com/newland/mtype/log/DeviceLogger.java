/* Stand-in for the Newland ME SDK's DeviceLogger. */
package com.newland.mtype.log;

public class DeviceLogger {
    private final String tag;

    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void info(String msg) {
        System.out.println(tag + " I " + msg);
    }

    public void warn(String msg) {
        System.out.println(tag + " W " + msg);
    }
}
