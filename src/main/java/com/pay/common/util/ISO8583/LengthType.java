/*
 * Field length kinds; needLength answers true only for the fixed APPOINT kind.
 */
package com.pay.common.util.ISO8583;

public enum LengthType {
	/** 无长度标识，默认固定值 */
	APPOINT,
	/** 两位长度，最大长度不超过99 */
	LLVAR,
	/** 三位长度 */
	LLLVAR;

	public boolean needLength(){
		switch(this){
		case APPOINT:
			return true;
		default :
			return false;
		}
	}
}
