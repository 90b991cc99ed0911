/*
 * Integer result codes, grouped by value range. 0 to 9 are general outcomes, 1001 to 1003
 * connection, 2001 to 2003 keys and MAC, 3001 to 3003 card reading, 4002 to 4008 AID, key and PBOC
 * steps, and 9001 and 9002 user data and firmware. Values 1001 and 1002 equal DevPlugCode's
 * DEVICE_CHECKED and DEVICE_OUT.
 */
package com.newland.controller.common;

public class EventID {
    public static final int CMD_SUCCESS = 0;
    public static final int CMD_TIMEOUT = 1;
    public static final int CMD_CANCEL = 2;
    public static final int CMD_FAILED = 3;
    public static final int CMD_UNKNOW_DEVICE = 4;
    public static final int CMD_UNKNOW_TAG = 5;
    public static final int CMD_UNKNOWINDEX = 6;
    public static final int CMD_INIT_FAILED = 7;
    public static final int CMD_POS_FAILED = 8;
    public static final int CMD_SWIP = 9;
    public static final int CMD_MAINKEYNOTEXIST = 2001;
    public static final int CMD_KCVVALUEFAILED = 2002;
    public static final int CMD_MAC_FAILED = 2003;
    /**
     * The declarations do not follow numeric order: 1002 comes before 1001, and 4002 comes after
     * 4008 below.
     */
    public static final int CMD_OPENBLUETOOTH_FAILED = 1002;
    public static final int CMD_BULETOOTHCONNECTFAILED = 1001;
    public static final int CMD_ME11CONNECTFAILED = 1003;
    public static final int CMD_NOSUPPORT_MODULE = 3002;
    public static final int CMD_GET_TRACKTEXT_FAILED = 3001;
    public static final int CMD_READCARD_FAILED = 3003;
    public static final int CMD_ADDAID_FAILED = 4003;
    public static final int CMD_ADDPUBLICKEY_FAILED = 4004;
    public static final int CMD_DELETEPUBLICKEY_FAILED = 4005;
    public static final int CMD_LISTNULL = 4006;
    public static final int CMD_NOCARD = 4007;
    public static final int CMD_WRONG_STEP = 4008;
    public static final int CMD_PBOC_FAILED = 4002;
    public static final int CMD_USRDATA_FAILED = 9001;
    public static final int CMD_UPDATEFIRMWARE_FAILED = 9002;
}
