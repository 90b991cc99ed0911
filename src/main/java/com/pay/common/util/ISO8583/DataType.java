package com.pay.common.util.ISO8583;

/**
 * Data kind of an ISO 8583 field, kept in Field8583.
 */
public enum DataType {
	/** 数字 */
	N,
	/** BINARY类型数据 */
	B,
	/** 字符串 */
	S;
}
