/*
 * Performs DES and triple-DES on raw 8-byte blocks through javax.crypto in ECB mode with no
 * padding, plus a CBC mode built by hand over the ECB triple-DES with a zero IV. The ECB methods
 * catch every exception, print it and return null. So input whose length is not a multiple of 8, a
 * short key or a bad offset yields null rather than an exception. The CBC methods call the ECB
 * triple-DES once per block and chain the blocks themselves.
 */
package com.newland.controller.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DESUtil {

    public static byte[] DESDecrypt(byte[] key, int offset, byte[] data) {
        byte[] ret = null;

        try {
            byte[] sourceKey = new byte[8];
            // Eight bytes are taken from key starting at offset, so offset 8 on a 16-byte key
            // selects the right half. Fewer than eight bytes there throws inside the try, and the
            // method returns null.
            System.arraycopy(key, offset, sourceKey, 0, 8);
            SecretKeySpec keySpec = new SecretKeySpec(sourceKey, "DES");
            Cipher decypher = Cipher.getInstance("DES/ECB/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE; DESEncrypt uses 1, which is ENCRYPT_MODE.
            decypher.init(2, keySpec);
            ret = decypher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static byte[] DESEncrypt(byte[] key, int offset, byte[] data) {
        byte[] ret = null;

        try {
            byte[] sourceKey = new byte[8];
            System.arraycopy(key, offset, sourceKey, 0, 8);
            SecretKeySpec keySpec = new SecretKeySpec(sourceKey, "DES");
            Cipher encypher = Cipher.getInstance("DES/ECB/NoPadding");
            encypher.init(1, keySpec);
            ret = encypher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static byte[] tripleDESDecrypt(DESKey desKey, byte[] data) {
        byte[] ret = null;

        try {
            SecretKeySpec keySpecA = new SecretKeySpec(desKey.getPartA(), "DES");
            SecretKeySpec keySpecB = new SecretKeySpec(desKey.getPartB(), "DES");
            SecretKeySpec keySpecC = new SecretKeySpec(desKey.getPartC(), "DES");
            Cipher decypher = Cipher.getInstance("DES/ECB/NoPadding");
            // Runs D(A), E(B), D(C). Every DESKey.setKey leaves C equal to A, so this undoes
            // tripleDESEncrypt's E(A), D(B), E(C).
            decypher.init(2, keySpecA);
            ret = decypher.doFinal(data);
            decypher.init(1, keySpecB);
            ret = decypher.doFinal(ret);
            decypher.init(2, keySpecC);
            ret = decypher.doFinal(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static byte[] tripleDESDecryptCBC(DESKey desKey, byte[] data) {
        byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tmpBlock = new byte[8];
        // only whole blocks are decrypted; trailing bytes stay zero in the result
        int blockLen = data.length / 8;
        byte[] ret = new byte[data.length];
        int index = 0;

        for (int i = 0; i < blockLen; ++i) {
            int j;
            for (j = 0; j < 8; ++j) {
                if (index < data.length) {
                    tmpBlock[j] = data[index++];
                } else {
                    tmpBlock[j] = 0;
                }
            }

            // If tripleDESDecrypt fails and returns null, the XOR below throws a
            // NullPointerException instead of the method returning null.
            tmpBlock = tripleDESDecrypt(desKey, tmpBlock);

            for (j = 0; j < 8; ++j) {
                ret[i * 8 + j] = (byte) (tmpBlock[j] ^ IV[j]);
                // The next block's IV is this block's ciphertext, so each plaintext block is D(Ci)
                // XOR Ci-1, with C0 all zero.
                IV[j] = data[i * 8 + j];
            }
        }

        return ret;
    }

    public static byte[] tripleDESEncrypt(DESKey desKey, byte[] data) {
        byte[] ret = null;

        try {
            SecretKeySpec keySpecA = new SecretKeySpec(desKey.getPartA(), "DES");
            SecretKeySpec keySpecB = new SecretKeySpec(desKey.getPartB(), "DES");
            SecretKeySpec keySpecC = new SecretKeySpec(desKey.getPartC(), "DES");
            Cipher encypher = Cipher.getInstance("DES/ECB/NoPadding");
            encypher.init(1, keySpecA);
            ret = encypher.doFinal(data);
            encypher.init(2, keySpecB);
            ret = encypher.doFinal(ret);
            encypher.init(1, keySpecC);
            ret = encypher.doFinal(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static byte[] tripleDESEncryptCBC(DESKey desKey, byte[] data) {
        byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tmpBlock = new byte[8];
        // Rounds up to whole blocks. For example, 20 bytes give 2 + 1 = 3 blocks and a 24-byte
        // result, with the last four positions zero-filled. Empty input gives 0 blocks and an
        // empty array.
        int blockLen = data.length / 8 + ((data.length % 8 == 0) ? 0 : 1);
        byte[] ret = new byte[8 * blockLen];
        int index = 0;

        for (int i = 0; i < blockLen; ++i) {
            int j;
            for (j = 0; j < 8; ++j) {
                if (index < data.length) {
                    tmpBlock[j] = data[index++];
                } else {
                    tmpBlock[j] = 0;
                }

                tmpBlock[j] ^= IV[j];
            }

            // The ciphertext also serves as the IV for the next block. If tripleDESEncrypt returns
            // null, the copy below throws a NullPointerException.
            IV = tripleDESEncrypt(desKey, tmpBlock);

            for (j = 0; j < 8; ++j) {
                ret[i * 8 + j] = IV[j];
            }
        }

        return ret;
    }
}
