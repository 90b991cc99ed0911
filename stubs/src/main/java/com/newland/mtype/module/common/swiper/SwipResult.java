/* Stand-in for the Newland ME SDK's SwipResult: the tracks of the swiped card. */
package com.newland.mtype.module.common.swiper;

import com.jalsafen.stub.CardHolder;

import java.nio.charset.StandardCharsets;

/**
 * Track 3 is always null here; the tracks come from CardHolder, and with no card the result is
 * SWIP_FAILED with no track or account.
 */
public class SwipResult {
    public static class Account {
        private final String acctNo;

        Account(String acctNo) {
            this.acctNo = acctNo;
        }

        public String getAcctNo() {
            return acctNo;
        }
    }

    private final SwipResultType rsltType;
    private final byte[] secondTrackData;
    private final Account account;

    /** The presented card as a swipe gives it: track 2 as text with '=' as separator. */
    public static SwipResult ofPresentedCard() {
        if (!CardHolder.hasCard()) return new SwipResult(SwipResultType.SWIP_FAILED, null, null);
        String t2 = CardHolder.track2().replace('D', '=').replace('d', '=');
        return new SwipResult(SwipResultType.SUCCESS, t2.getBytes(StandardCharsets.ISO_8859_1), CardHolder.pan());
    }

    protected SwipResult(SwipResultType type, byte[] track2, String pan) {
        this.rsltType = type;
        this.secondTrackData = track2;
        this.account = pan == null ? null : new Account(pan);
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getThirdTrackData() {
        return null;
    }

    public Account getAccount() {
        return account;
    }
}
