/*
 * Stand-in for the SMS platform client's send outcome.
 */
package com.dornenex.smsplatform.isms.enums;

public enum SmsSendFlag {
    SUCCESS, FAIL
}
