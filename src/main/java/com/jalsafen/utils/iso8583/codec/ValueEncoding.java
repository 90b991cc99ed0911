package com.jalsafen.utils.iso8583.codec;

/**
 * 编码方式,指域内容填写的方式，二进制字段BINARY字段同FieldType中的B
 */

public enum ValueEncoding {
	/**压缩型二进制编码方式*/
	BCD, 
	/**ASCII编码方式,支持byte信息*/
	ASCII,
	/**二进制编码方式*/
	BINARY;
}
