/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.CardReadListener: the events of reading a card.
 */
package com.mpos.device.api;

public interface CardReadListener {
    void cancelReadCard();

    void readCardSuccess(CardInfo info);

    void notifyReadCard();

    void failReadCard();

    void notifyPinInput();

    void inputPinSuccess(CardInfo info);

    void emvSecondIssuanceSuccess(CardInfo info);

    void cancelPinInput();
}
