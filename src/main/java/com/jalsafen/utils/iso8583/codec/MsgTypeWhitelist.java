/*
 * Holds the accepted message type codes; isKnownType compares each by equals, so null or any
 * unlisted code returns false.
 */
package com.jalsafen.utils.iso8583.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持的消息类型列表
 */
public class MsgTypeWhitelist {
    static List msgTypes = new ArrayList();

    static {
        msgTypes.add("0210");
        msgTypes.add("0810");
        msgTypes.add("0830");
        msgTypes.add("0510");
        msgTypes.add("0410");
        msgTypes.add("0910");
        msgTypes.add("0230");
        msgTypes.add("0220");
    }

    public static boolean isKnownType(String mesType) {
        boolean b = false;
        // A linear scan, so the order of the list does not matter.
        for (int i = 0; i < msgTypes.size(); i++) {
            if (msgTypes.get(i).equals(mesType)) {
                b = true;
                break;
            }
        }
        return b;
    }
}
