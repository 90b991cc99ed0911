/*
 * Decodes a hex string of TLV items into entries. parse and parseToMap walk it with a cursor
 * counted in hex characters: readTag takes one or two tag bytes, readLength decodes the length and
 * returns the advanced cursor, and the value spans length*2 characters. parse returns a list in
 * input order, while parseToMap keys the entries by tag.
 */
package com.jalsafen.utils.iso8583.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jalsafen.utils.AppLog;

public class TlvParser2 {
	/**
	 * 读取长度
	 * 
	 * @param data
	 * @param cursor
	 * @return
	 */
	private static ParsedLength readLength(String data, int cursor) {// 长度
		String length = "";
		// A first byte under 0x80 is the length itself; otherwise its low 7 bits count the length
		// bytes that follow, so "819A" gives 154 and moves the cursor by 4.
		int number = Integer.parseInt(data.substring(cursor, cursor + 2), 16);
		int firstBit = (number >>> 7) & 1;
		if (firstBit == 0) { // 短长 第一位为0
			length = data.substring(cursor, cursor + 2);
			cursor = cursor + 2;
		} else {
			length = data.substring(cursor + 2, cursor + 2 + (number & 127) * 2);// 长长
			cursor = cursor + (number & 127) * 2 + 2;
		}
		return new ParsedLength(Integer.parseInt(length, 16), cursor);
	}
	/**
	 * Negative indexes count from the end and out-of-range ones are clamped, so ("ABCDEF", -2, 10)
	 * gives "EF"; null input gives null.
	 */
	public static String safeSubstring(String str, int f, int t) {  
		if (str == null) {  
			return null;  
		}  
		if (t < 0) {  
			t = str.length() + t;  
		}  
		if (f < 0) {  
			f = str.length() + f;  
		}  
		if (t > str.length()) {  
			t = str.length();  
		}  
		if (f > t) {  
			return "";  
		}  
		if (f < 0) {  
			f = 0;  
		}  
		if (t < 0) {  
			t = 0;  
		}  
		return str.substring(f, t);  
	}
	public static List<TlvEntry2> parse(String data) {
		List<TlvEntry2> tlvlist = new ArrayList<TlvEntry2>();
		int cursor = 0;// 游标
		// Null data has length 0, so it yields an empty list.
		while (cursor != lengthOf(data)) { 
			String tag = readTag(data, cursor);// tag
			cursor += tag.length();
			ParsedLength parsedValue = readLength(data, cursor);// 长度
			int length = parsedValue.getLength();
			cursor = parsedValue.getCursor();
			// A value cut short by the end of the data is clipped, and the cursor advances by what
			// was actually read, so the loop ends exactly at the end.
			String value = safeSubstring(data, cursor, cursor + length * 2); // value
			cursor += value.length();

			TlvEntry2 entry = new TlvEntry2(tag, length, value);
			tlvlist.add(entry);
		}

		return tlvlist;
	}
 
	/**
	 * 读取Tag
	 * 
	 * @param data
	 * @param cursor
	 * @return
	 */ 
	private static String readTag(String data, int cursor) {
		// Low five bits all set mark a two-byte tag, so "9F26" takes four characters and "82" two.
		int two = Integer.parseInt(safeSubstring(data, cursor, cursor + 2), 16);
		if ((two & 31) == 31) {
			return data.substring(cursor, cursor + 4);
		}
		return data.substring(cursor, cursor + 2);
	}

	public static int lengthOf(String value) {
		if (value == null) {
			return 0;
		}
		return value.length();
	}
	public static Map<String, TlvEntry2> parseToMap(String data){

		Map<String, TlvEntry2> tlvlist = new HashMap();
		int cursor = 0;// 游标
		while (cursor != data.length()) {
			String tag = readTag(data, cursor);// tag
			cursor += tag.length();
			ParsedLength parsedValue = readLength(data, cursor);// 长度
			int length = parsedValue.getLength();
			cursor = parsedValue.getCursor();
			// Plain substring here means truncated data throws, and a repeated tag replaces the
			// earlier entry in the map.
			String value = data.substring(cursor, cursor + length * 2); // value
			cursor += value.length();

			AppLog.debug("tag[" + tag + "]:[" + length + "]");

			TlvEntry2 entry = new TlvEntry2(tag, length, value);
			tlvlist.put(tag, entry);
		}

		return tlvlist;
	}
}
