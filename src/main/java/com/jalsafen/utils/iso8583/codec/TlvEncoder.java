/*
 * Serialises TLV entries into one byte array. For each entry it writes the hex tag as raw bytes,
 * then a short-form or long-form length, then the value.
 */
package com.jalsafen.utils.iso8583.codec;

public class TlvEncoder {
  private byte hexValue(char c) {
		// Only digits and upper-case A to F map to 0 to 15, so tags must be given in upper case.
		return (byte)"0123456789ABCDEF".indexOf(c);
	}
	private byte[] hexToBytes(String s) {
		if (s.length() % 2 !=0 ) s = "0"+s;
		int len = s.length() / 2;
		byte[] bs = new byte[len];
		char[] cs = s.toCharArray();
		for(int i=0;i<len;i++){
			bs[i] = (byte)((hexValue(cs[2*i])<<4) | hexValue(cs[2*i+1]));
		}
		return bs;
	}

	

	public byte[] encode(TlvEntry[] tlv) {
		byte[] sb = new byte[2048];
		int roff = 0;
		for (int i = 0; i < tlv.length; i++) {
			TlvEntry te = tlv[i];
			byte[] tagBytes = hexToBytes(te.getTag());
			System.arraycopy(tagBytes, 0, sb, roff, tagBytes.length);
			roff += tagBytes.length;
			byte[] value = te.getValue();
			byte[] length = hexToBytes(Integer.toHexString(value.length).toUpperCase());
			if(value.length < 128){
				System.arraycopy(length, 0, sb, roff, length.length);
				roff += length.length;
			}else{
				byte[] t = new byte[1];
				// Lengths of 128 or more use long form. For 300 bytes, "12C" is padded to 0x01
				// 0x2C, preceded by 0x80 OR 2, which gives 0x82.
				t[0] = (byte)(length.length | 128);
				System.arraycopy(t, 0, sb, roff, 1);
				roff ++;
				System.arraycopy(length, 0, sb, roff, length.length);
				roff += length.length;
			}
			
			System.arraycopy(value, 0, sb, roff, value.length);
			roff += value.length;
		}
		byte[] b = new byte[roff];
		System.arraycopy(sb, 0, b, 0, roff);
		return b;
	}

}
