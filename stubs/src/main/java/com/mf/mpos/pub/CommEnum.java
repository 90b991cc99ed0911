/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.pub.CommEnum: the enums of its Controler calls.
 */
package com.mf.mpos.pub;

public class CommEnum {
    public enum COMMRET { NOERROR, ERROR }

    public enum CONNECTMODE { BLUETOOTH, AUDIO }

    public enum ICPUBLICKEYACTION { ADD, CLEAR }

    public enum ICAIDACTION { ADD, CLEAR }

    public enum MAINKEYENCRYPT { KEK_FIXED }

    public enum KEYINDEX { INDEX0 }

    public enum MAINKEYTYPE { DOUBLE }

    public enum WORKKEYTYPE { SIGNALE }

    public enum MACALG { EBC }
}
