/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.message.MessageComm: sends a raw command to the reader. The
 * stand-in reader knows no raw command and answers each with an error.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;

public class MessageComm {
    public static MessageRecv blue_comm_prc(MessageSend send) {
        // Each raw command gets ERROR with no data, while the real call sends it to the reader and
        // returns its reply.
        return new MessageRecv(CommEnum.COMMRET.ERROR, new byte[0]);
    }
}
