/*
 * Serializable holder of four strings, so it can travel as an Intent extra to the liveness screen.
 */
package com.cytalin.liveness.sample.helper;

import java.io.Serializable;

/**
 * What the liveness screen needs to submit its result: the customer number (first), a spare value
 * (second), the URL of the pairing check (third) and the source name (fourth).
 */
public class ParamBean implements Serializable {
    /**
     * All four fields start null and nothing checks them, so unset values reach readers as null.
     */
    private String firstValue;
    private String secondValue;
    private String thirdValue;
    private String fourthValue;

    public String getFirstValue() { return firstValue; }
    public void setFirstValue(String v) { firstValue = v; }
    public String getSecondValue() { return secondValue; }
    public void setSecondValue(String v) { secondValue = v; }
    public String getThirdValue() { return thirdValue; }
    public void setThirdValue(String v) { thirdValue = v; }
    public String getFourthValue() { return fourthValue; }
    public void setFourthValue(String v) { fourthValue = v; }
}
