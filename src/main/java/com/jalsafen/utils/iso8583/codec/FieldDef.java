/*
 * Stores the layout attributes of one message field, fixed by the constructor, with a value string
 * that starts null until setValue replaces it. The class only stores and returns these values.
 */
package com.jalsafen.utils.iso8583.codec;

/**
 * 域定义,包含域内容、类型和定义
 */

public class FieldDef implements Cloneable {

	/**域内容的长度字段定义除0位图字段外单位为字节，如2表示内容的长度需要用2个字节，如果为2.5,则表示需要2个半字节*/
	private double length;
	
	/**域内容的最大字符宽度,不包括长度域的字符宽度*/
	private int width;
	
	/**长度格式(ASCII/BCD/二进制)*/
	private LengthType format;
	
	/**域内容类型*/
	private FieldType type;
	
	/**域内容编码方式*/
	private ValueEncoding encoding;
	
	private String value;
	
	private boolean modified = false;
	
	/**
	 * The argument order is length, width, format, type, encoding. Length is a double so that
	 * fractional byte counts can be passed.
	 */
	public FieldDef(double length,int width,LengthType format,FieldType type,ValueEncoding encoding){
		this.length = length;
		this.format = format;
		this.type = type;
		this.width = width;
		this.encoding = encoding;
	}

	public double getLength() {
		return length;
	}
	
	public void setValue(String value){
		this.value = value;
	}

	public int getWidth() {
		return width;
	}

	public LengthType getFormat() {
		return format;
	}

	public FieldType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public ValueEncoding getEncoding() {
		return encoding;
	}
	
	
}
