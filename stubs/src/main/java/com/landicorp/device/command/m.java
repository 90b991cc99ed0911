/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.device.command.m: the reader's description.
 */
package com.landicorp.device.command;

public class m {
    /** device SN */
    public String a;
    /** pinpad SN */
    public String b;
    /** product type */
    public String c;
    /** product model */
    public String d;
    /** boot software version */
    public String e;
    /** control software version */
    public String f;
    /** user software version */
    public String g;
    /** file system software version */
    public String h;
    /** hardware version */
    public String i;
    /** hardware SN */
    public String j;
    /** client SN */
    public String m;
}
