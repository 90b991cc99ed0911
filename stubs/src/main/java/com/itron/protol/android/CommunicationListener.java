/*
 * Stand-in for the itron SDK's com.itron.protol.android.CommunicationListener: reader events.
 */
package com.itron.protol.android;

public interface CommunicationListener {
    void onShowMessage(String message);

    void onWaitingcard();

    void onWaitingPin();

    void onUploadOfflineTradeRecord(int totalNumber, String message);

    void onError(int code, String target);

    void onTimeout();

    void onQueryIcRecord(int status, String target);

    void onICWaitingOper();

    void onWaitingOper();

    void onRemoveCard(int status, String target);

    void onNfcSwipingcard();
}
