/*
 * Picks which ErrorMessages table an error code is looked up in.
 */
package com.jalsafen.zyt.device;

public enum ErrorCategory {
	BALANCE, CCPB, NL, RCG, ST, TRANS, LT, ORDER_STATUS
}
