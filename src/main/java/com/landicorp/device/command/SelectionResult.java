/*
 * Collects the outcome of choosing a card application: a status plus card and application details,
 * each set through its own setter.
 */
package com.landicorp.device.command;

import java.util.List;

public class SelectionResult {
    public enum SelectionStatus {
        SELECT_COMPLETE,
        SELECT_MANUAL,
        IC_CARD_FALLBACK,
        IC_CARD_DATA_ERROR
    }

    /**
     * Both status and candidates start null and stay null until their setters are called; the
     * other fields also default to null.
     */
    private SelectionStatus status = null;
    private List<Object> candidates = null;
    private String cardNumber;
    private String cardholderName;
    private String expiryDate;
    private String appLabel;
    private String aid;
    private String preferredName;

    public void setStatus(SelectionStatus status) {
        this.status = status;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * The list is kept as passed, not copied, and its element type is Object, so nothing here
     * checks what it holds.
     */
    public void setCandidates(List<Object> candidates) {
        this.candidates = candidates;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
