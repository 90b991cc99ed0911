/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.pub.result.LoadMainKeyResult: the answer of one Controler call.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class LoadMainKeyResult {
    public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
    public boolean loadResult;
    public byte[] checkvalue;
}
