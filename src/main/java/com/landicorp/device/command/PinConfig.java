/*
 * Collects the texts shown on a PIN entry screen, together with a PinMode that PinAuthData also
 * refers to. The class only stores values and makes no checks, so any text may be null.
 */
package com.landicorp.device.command;

public class PinConfig
{
    private String primaryText;
    private String secondaryText;
    private String hintText;
    private String prompt;
    private String errorText;
    private String footerText;
    private String title;
    /**
     * Stays null until setPinMode is called.
     */
    private PinMode pinMode;

    /**
     * 获取PIN 输入主要提示
     * @return PIN 输入主要提示
     */
    public String getPrimaryText() {
        return primaryText;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public void setPinMode(PinMode pinMode) {
        this.pinMode = pinMode;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    /**
     * Each mode carries a one-byte code from 0 to 5 in declaration order; OFFLINE_PIN_AUTH, code
     * 2, is the mode PinAuthData checks for.
     */
    public enum PinMode
    {
        WITHOUT_ONLINE_PIN((byte)0),

        ONLINE_PIN_AUTH((byte)1),

        OFFLINE_PIN_AUTH((byte)2),

        CREDENTIAL_AUTH((byte)3),

        IC_FALL_BACK((byte)4),

        IC_CARD_DATA_ERROR((byte) 5);
        private byte code;
        PinMode(byte code)
        {
            this.code = code;
        }
    }
}
