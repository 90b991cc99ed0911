/* Stand-in for the Newland ME SDK's CAPublicKey: a certification authority key as the reader keeps it. */
package com.newland.mtype.module.common.emv;

public class CAPublicKey {
    final int index;
    final byte[] modulus;
    final byte[] exponent;
    final byte[] checkSum;
    final String expiredDate;

    public CAPublicKey(int index, int modulusLen, int exponentLen, byte[] modulus, byte[] exponent, byte[] checkSum, String expiredDate) {
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checkSum = checkSum;
        this.expiredDate = expiredDate;
    }
}
