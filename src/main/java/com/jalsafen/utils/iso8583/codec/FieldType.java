package com.jalsafen.utils.iso8583.codec;

/**
 * 域的基本类型
 */
public enum FieldType {
	/**数字*/
	N,
	/**二进制*/
	B,
	/**字符串*/
	S;
}
