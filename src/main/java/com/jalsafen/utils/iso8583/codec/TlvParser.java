/*
 * Splits a TLV byte array into TlvEntry objects by reading tag, length and value in turn, then
 * moving to the byte after the value. A tag is one byte, or two when the low five bits of its
 * first byte are all set. Lengths use short or long form, and any overrun raises Iso8583Exception.
 */
package com.jalsafen.utils.iso8583.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Tlv解析
 */

public class TlvParser {
	private int tagLength(byte[] data,int offset) {
  		byte ib = (byte)(data[offset] & 0x1F);
  		// 0x9F has low bits 11111 and takes two bytes, while 0x5A takes one.
  		return (ib == 31)?2:1;
  	}
  	private String toHex(byte[] data,int offset,int len){
  		StringBuffer sb = new StringBuffer(len * 2);
  		for(int i=0;i<len;i++){
  			String s = Integer.toHexString(data[offset+i] & 0xFF);
  			// Pads single digits, so 0x05 becomes "05" and every byte yields exactly two
  			// upper-case hex digits.
  			if(s.length() < 2) sb.append(0);
  			sb.append(s.toUpperCase());
  		}
  		return sb.toString();
  	}
	
	  /**
	   * Offset and length of a TLV value
	   */
	  class Length {
	    private int offset;
	    private int length;
	
	    public Length(int offset, int length) {
	      super();
	      this.offset = offset;
	      this.length = length;
	    }
	
	    public int getOffset() {
	      return offset;
	    }
	
	    public int getLength() {
	      return length;
	    }
	  }
  
  private Length readLength(byte[] data,int offset){
  		Length l = null;
  		if (offset >= data.length)
  			throw new Iso8583Exception("TLV length exceeds data length");
   		if ((data[offset] & 0x80) == 0){
   			l = new Length(offset + 1, data[offset]);
   		}else {
      		int lenBytes = data[offset] & 0x7F;
      		if (lenBytes > data.length - offset - 1)
      			throw new Iso8583Exception("TLV length exceeds data length");
      		long len = 0;
      		for(int i = 1; i <= lenBytes; i ++) {
      			// Accumulates big-endian in a long, so 0x82 0x01 0x2C gives 300, and stops once
      			// the value passes Integer.MAX_VALUE.
      			len = (len << 8) | (data[offset + i] & 0xFF);
      			if (len > Integer.MAX_VALUE)
      				throw new Iso8583Exception("TLV length out of range");
      		}
      		l = new Length(offset + 1 + lenBytes ,(int) len);
   		}
   		return l;
  }
	
  	public TlvEntry[] parse(byte[] data){
  		List<TlvEntry> list = new ArrayList<TlvEntry>();
		int i = 0;
   		int len = data.length;
   		while(i < len){
   			int tagLength = tagLength(data,i);
   			if (tagLength > len - i)
   				throw new Iso8583Exception("TLV tag exceeds data length");
   			String tag = toHex(data, i, tagLength);
   			Length length = readLength(data,i+tagLength);
   			// Rejects a value running past the end of data, which keeps the arraycopy below within
   			// bounds.
   			if (length.getLength() < 0 || length.getLength() > len - length.getOffset())
   				throw new Iso8583Exception("TLV value exceeds data length");
   			byte[] value = new byte[length.getLength()];
   			System.arraycopy(data, length.getOffset(), value, 0, length.getLength());
   			TlvEntry te = new TlvEntry(tag, value);
   			list.add(te);
   			i = length.getOffset() + length.getLength();
   		}
   		return list.toArray(new TlvEntry[0]);
  	}
  	
}
