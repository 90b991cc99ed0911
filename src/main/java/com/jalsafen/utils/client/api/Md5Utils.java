/*
 * Computes MD5 over a string's default-charset bytes, either as 16 raw bytes or as 32 lowercase
 * hex characters. It also cuts a fixed six-character segment out of a string.
 */
package com.jalsafen.utils.client.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * 计算MD5码
     * @param mesg 原始明文数据
     * @return  返回小写16进制表示的String
     */
    public static String toHexString(String mesg) {
        byte[] digest = md5Bytes(mesg);

        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < digest.length; i++) {
            int value = digest[i];
            // Bytes are signed, so -1 becomes 255 here. Values below 16 get a leading zero, e.g.
            // 10 prints as 0a.
            if (value < 0) {
                value += 256;
            }

            if (value < 16) {
                buffer.append("0");
            }

            buffer.append(Integer.toHexString(value));
        }

        return buffer.toString();
    }

    /**
     * 计算MD5码
     * @param mesg 原始明文数据
     * @return 16位字节
     */
    public static byte[] md5Bytes(String mesg) {
        byte[] digest = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(mesg.getBytes());
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            // The digest stays null in this case, and toHexString then throws on digest.length.
            e.printStackTrace();
        }
        
        return digest;
    }

    /**
     * 计算哈希码的mid值
     * @param longMac
     * @return
     */
    public static String extractSegments(String longMac) {
        // Takes indexes 6 to 8 and 10 to 12, skipping 9: 0123456789ABCDEF gives 678ABC. Input
        // shorter than 13 characters throws.
        return longMac.substring(6, 9) + longMac.substring(10, 13);
    }
}
