/*
 * Holds the definition and current value of one ISO 8583 message field: identifier, maximum
 * length, length-prefix kind, data kind, encoding and an optional flag. The constructor fixes the
 * five definition properties; the value and option flag are left to setters, with value starting
 * null and option false.
 */
package com.pay.common.util.ISO8583;

/**
 * Implements Cloneable without overriding clone, so Object.clone would give a shallow
 * field-by-field copy.
 */
public class Field8583 implements Cloneable {
	public static final int FLD_MAX_SIZE = 1000 + 2;

	public DataType getDataType() {
		return dataType;
	}

	public EncodeType getEncodeType() {
		return encodeType;
	}

	/**
	 * The identifier is a double, so it can hold a non-integer identifier.
	 */
	public double getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public LengthType getLengthType() {
		return lengthType;
	}

	public String getValue() {
		return value;
	}

	public boolean isOption() {
		return option;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public void setEncodeType(EncodeType encodeType) {
		this.encodeType = encodeType;
	}

	public void setId(double id) {
		this.id = id;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setLengthType(LengthType lengthType) {
		this.lengthType = lengthType;
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** 域标识 */
	private double id;
	/** 最大长度 */
	private int length;
	/** 域长度类型 */
	private LengthType lengthType;
	/** 域数据类型 */
	private DataType dataType;
	/** 域编码方式 */
	private EncodeType encodeType;
	/** 域值 */
	private String value;
	/** 是否可选域 */
	private boolean option = false;
	
	public Field8583(double id, int length, LengthType lengthType,
			DataType dataType, EncodeType encodeType) {
		super();
		this.id = id;
		this.lengthType = lengthType;
		this.dataType = dataType;
		this.length = length;
		this.encodeType = encodeType;
	}
}
