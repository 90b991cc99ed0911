/*
 * Converts field values held as strings into the bytes of a UnionPay POS ISO 8583 message, and
 * back. Callers fill fields with setField, either whole or, for 57, 60, 61 and 63, by sub-field,
 * and then call pack. pack builds each field through valueOf and encode, sets the bitmap bits, and
 * can ask a TextConverter for the MAC. unpack walks the bitmap with decode, which advances a
 * shared cursor, and split fills in the sub-fields. The static tables defs, subFields and
 * subWidths drive both directions and are only written while the class loads.
 */
package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.codec.FieldDef;
import com.jalsafen.utils.iso8583.codec.FieldType;
import com.jalsafen.utils.iso8583.codec.IsoException;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.LengthType;
import com.jalsafen.utils.iso8583.codec.ValueEncoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One ISO 8583 message in the UnionPay POS layout: TPDU (5 bytes, starting 0x60), message type
 * (n4 BCD), primary bitmap (8 bytes), then fields 2 to 64. Numeric fields are BCD, right-aligned
 * when fixed and left-aligned when variable; text fields are GBK, fixed ones padded with spaces;
 * binary fields are held as hex. LLVAR lengths take one BCD byte, LLLVAR lengths two. Fields 57,
 * 60, 61 and 63 are built from their sub-fields (571..., 601..., 611..., 631...) when they are not
 * set whole.
 * <p>
 * The MAC (field 64) covers the bytes from the message type to the end of field 63. pack hands
 * their hex to the TextConverter, whose answer is 8 characters (sent as ASCII) or 16 hex digits.
 */
public class IsoMessage {

	/** TPDU of a request: ID 0x60, destination 0003, source 0000. A reply swaps the addresses. */
	public static final byte[] REQUEST_TPDU = { 0x60, 0x00, 0x03, 0x00, 0x00 };

	private static final Charset TEXT = Charset.forName("GBK");
	/**
	 * Field definitions keyed by field number, with 0 standing for the message type; encode and
	 * decode read only the width, length format, type and encoding of each.
	 */
	private static final Map<Integer, FieldDef> defs = new HashMap<Integer, FieldDef>();
	/**
	 * Maps a parent field to its sub-field numbers in wire order; valueOf joins them and split
	 * cuts them in this order.
	 */
	private static final Map<Integer, int[]> subFields = new HashMap<Integer, int[]>();
	/**
	 * Maps a sub-field number to its width in characters: digits for fields 60 and 61, text for 57
	 * and 63.
	 */
	private static final Map<Integer, Integer> subWidths = new HashMap<Integer, Integer>();

	static {
		fixed(0, 4, FieldType.N, ValueEncoding.BCD);
		var(2, 19, LengthType.LLVAR, FieldType.N, ValueEncoding.BCD);
		fixed(3, 6, FieldType.N, ValueEncoding.BCD);
		fixed(4, 12, FieldType.N, ValueEncoding.BCD);
		fixed(7, 10, FieldType.N, ValueEncoding.BCD);
		fixed(11, 6, FieldType.N, ValueEncoding.BCD);
		fixed(12, 6, FieldType.N, ValueEncoding.BCD);
		fixed(13, 4, FieldType.N, ValueEncoding.BCD);
		fixed(14, 4, FieldType.N, ValueEncoding.BCD);
		fixed(15, 4, FieldType.N, ValueEncoding.BCD);
		fixed(18, 4, FieldType.N, ValueEncoding.BCD);
		fixed(22, 3, FieldType.N, ValueEncoding.BCD);
		fixed(23, 3, FieldType.N, ValueEncoding.BCD);
		fixed(25, 2, FieldType.N, ValueEncoding.BCD);
		fixed(26, 2, FieldType.N, ValueEncoding.BCD);
		var(32, 11, LengthType.LLVAR, FieldType.N, ValueEncoding.BCD);
		var(33, 11, LengthType.LLVAR, FieldType.N, ValueEncoding.BCD);
		// tracks: digits with the separator as D ('=' is taken as D)
		var(35, 37, LengthType.LLVAR, FieldType.S, ValueEncoding.BCD);
		var(36, 104, LengthType.LLLVAR, FieldType.S, ValueEncoding.BCD);
		fixed(37, 12, FieldType.S, ValueEncoding.ASCII);
		fixed(38, 6, FieldType.S, ValueEncoding.ASCII);
		fixed(39, 2, FieldType.S, ValueEncoding.ASCII);
		fixed(41, 8, FieldType.S, ValueEncoding.ASCII);
		fixed(42, 15, FieldType.S, ValueEncoding.ASCII);
		fixed(43, 40, FieldType.S, ValueEncoding.ASCII);
		var(44, 25, LengthType.LLVAR, FieldType.S, ValueEncoding.ASCII);
		var(48, 512, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		fixed(49, 3, FieldType.S, ValueEncoding.ASCII);
		var(51, 1024, LengthType.LLLVAR, FieldType.B, ValueEncoding.BINARY);
		fixed(52, 16, FieldType.B, ValueEncoding.BINARY);
		fixed(53, 16, FieldType.N, ValueEncoding.BCD);
		var(54, 40, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		var(55, 1024, LengthType.LLLVAR, FieldType.B, ValueEncoding.BINARY);
		var(56, 512, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		var(57, 100, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		var(59, 600, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		// Field 60 is numeric, so when joined its sub-fields are zero-padded on the left and the
		// result goes out as BCD; their widths 2+6+3+1+1 fill 13 of the 17 digits allowed.
		var(60, 17, LengthType.LLLVAR, FieldType.N, ValueEncoding.BCD);
		var(61, 29, LengthType.LLLVAR, FieldType.N, ValueEncoding.BCD);
		// field 62 carries keys and signature images (up to 1500 bytes)
		var(62, 4096, LengthType.LLLVAR, FieldType.B, ValueEncoding.BINARY);
		var(63, 163, LengthType.LLLVAR, FieldType.S, ValueEncoding.ASCII);
		fixed(64, 16, FieldType.B, ValueEncoding.BINARY);

		sub(57, new int[] { 571, 572, 573 }, new int[] { 2, 20, 20 });
		sub(60, new int[] { 601, 602, 603, 604, 605 }, new int[] { 2, 6, 3, 1, 1 });
		sub(61, new int[] { 611, 612, 613 }, new int[] { 6, 6, 4 });
		// 632 is the rest of field 63
		sub(63, new int[] { 631, 632 }, new int[] { 3, 160 });
	}

	private static void fixed(int n, int width, FieldType type, ValueEncoding enc) {
		// The first FieldDef value is the byte count: half the digits for BCD, so width 3 gives
		// 1.5; half the hex digits for binary, so 16 gives 8; the character count for text.
		double bytes = enc == ValueEncoding.BCD ? width / 2.0 : enc == ValueEncoding.BINARY ? width / 2 : width;
		defs.put(n, new FieldDef(bytes, width, LengthType.APPOINT, type, enc));
	}

	private static void var(int n, int width, LengthType format, FieldType type, ValueEncoding enc) {
		// In the same slot, variable fields carry the size of their length prefix: 1 for LLVAR and
		// 2 for LLLVAR, which matches what decode reads for the length.
		defs.put(n, new FieldDef(format == LengthType.LLVAR ? 1 : 2, width, format, type, enc));
	}

	private static void sub(int n, int[] numbers, int[] widths) {
		subFields.put(n, numbers);
		for (int i = 0; i < numbers.length; i++) {
			// widths must be as long as numbers; subWidths is keyed by sub-field number alone, so
			// a sub-field number cannot belong to two parents.
			subWidths.put(numbers[i], widths[i]);
		}
	}

	/**
	 * Values by field and sub-field number; a TreeMap keeps fieldNumbers in ascending order. After
	 * unpack, a parent field and its sub-fields are both present.
	 */
	private final TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
	/**
	 * Shares the static request array until setTpdu replaces it with a copy; pack only reads it
	 * and getTpdu hands out a copy.
	 */
	private byte[] tpdu = REQUEST_TPDU;
	/** After unpack: the bytes that the received MAC covers. */
	private byte[] macData;

	/** Sets field n (0 = message type, 2-64, or a sub-field number); null clears it. */
	public void setField(int n, String value) {
		// Any number in defs or subWidths is accepted, 0 and 64 included; an unknown number from
		// 65 to 570 gets outOfRangeKey, and anything else, field 1 included, gets notDefinedKey.
		if (!defs.containsKey(n) && !subWidths.containsKey(n)) {
			throw new IsoException(n > 64 && n < 571 ? IsoException.outOfRangeKey : IsoException.notDefinedKey);
		}
		if (value == null) {
			fields.remove(n);
		} else {
			fields.put(n, value);
		}
	}

	public String getField(int n) {
		return fields.get(n);
	}

	/** The field and sub-field numbers that are set, in order. */
	public Iterable<Integer> fieldNumbers() {
		return fields.keySet();
	}

	public void setTpdu(byte[] tpdu) {
		this.tpdu = tpdu.clone();
	}

	public byte[] getTpdu() {
		return tpdu.clone();
	}

	public byte[] getMacData() {
		return macData == null ? null : macData.clone();
	}

	/**
	 * Packs the message. With a converter, bit 64 is set and the MAC it returns for the packed
	 * bytes is appended; it returning nothing usable throws ItemIndexException(1).
	 */
	public byte[] pack(TextConverter macConverter) {
		if (fields.get(0) == null) {
			throw new IsoException(IsoException.notDefinedKey);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] bitmap = new byte[8];
		// Field 1 is never set, so only a primary bitmap is sent; field 64 is handled after the
		// loop.
		for (int n = 2; n <= 63; n++) {
			String value = valueOf(n);
			if (value != null) {
				// Bit n counts from 1 at the top of byte 0: field 2 gives byte 0 with mask 0x40,
				// field 35 gives byte 4 with mask 0x20.
				bitmap[(n - 1) / 8] |= (byte) (0x80 >>> ((n - 1) % 8));
				byte[] b = encode(n, value);
				body.write(b, 0, b.length);
			}
		}
		String mac = fields.get(64);
		// Bit 64 is set before covered is taken, so the bytes handed to the converter already
		// announce the MAC.
		if (mac != null || macConverter != null) {
			bitmap[7] |= 0x01;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] mti = encode(0, fields.get(0));
		out.write(mti, 0, mti.length);
		out.write(bitmap, 0, 8);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		// covered runs from the message type to the end of field 63 and leaves the TPDU out.
		byte[] covered = out.toByteArray();
		// A MAC set directly as field 64 wins, and the converter is asked only when none is set;
		// its answer goes through macBytes and back to hex before encode(64) checks it.
		if (mac == null && macConverter != null) {
			mac = IsoUtils.bytesToHex(macBytes(macConverter.convert(IsoUtils.bytesToHex(covered))));
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(tpdu, 0, tpdu.length);
		all.write(covered, 0, covered.length);
		if (mac != null) {
			byte[] m = encode(64, mac);
			all.write(m, 0, m.length);
		}
		return all.toByteArray();
	}

	/** The 8 bytes of a MAC given as 16 hex digits or as 8 characters; ItemIndexException(1) otherwise. */
	public static byte[] macBytes(String mac) {
		// 16 hex digits in either case become 8 bytes; any other answer must be exactly 8
		// characters, kept as their GBK bytes.
		if (mac != null && mac.length() == 16 && mac.matches("[0-9A-Fa-f]+")) {
			return IsoUtils.hexStringToBytes(mac.toUpperCase());
		}
		if (mac == null || mac.length() != 8) {
			throw new ItemIndexException(1);
		}
		return mac.getBytes(TEXT);
	}

	private String valueOf(int n) {
		// A field set whole wins over its sub-fields; a field without sub-fields returns its own
		// value.
		String whole = fields.get(n);
		int[] subs = subFields.get(n);
		if (whole != null || subs == null) {
			return whole;
		}
		// Sub-fields after the last one set are left out, while earlier unset ones are padded to
		// their full width.
		int last = -1;
		for (int i = 0; i < subs.length; i++) {
			if (fields.get(subs[i]) != null) {
				last = i;
			}
		}
		if (last < 0) {
			return null;
		}
		boolean numeric = defs.get(n).getType() == FieldType.N;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			String v = fields.get(subs[i]);
			int w = subWidths.get(subs[i]);
			if (v == null) {
				v = "";
			}
			if (i == last && n == 63) {
				sb.append(v);
			} else if (v.length() > w) {
				throw new IsoException(IsoException.dataTooLongKey);
			} else {
				// Example: field 60 with 601 "22" and 603 "5" gives "22" + "000000" + "005", which
				// is 22000000005; 604 and 605 are dropped.
				sb.append(numeric ? IsoUtils.padLeftZeros(v, w) : IsoUtils.padRightSpaces(v, w));
			}
		}
		return sb.toString();
	}

	private static byte[] encode(int n, String value) {
		FieldDef def = defs.get(n);
		ValueEncoding enc = def.getEncoding();
		boolean fixed = def.getFormat() == LengthType.APPOINT;
		byte[] data;
		int count;
		if (enc == ValueEncoding.BCD) {
			// Tracks use '=' as the separator and it is sent as the nibble D; type N allows digits
			// only, while type S also allows A to F.
			String v = value.toUpperCase().replace('=', 'D');
			String allowed = def.getType() == FieldType.N ? "[0-9]*" : "[0-9A-F]*";
			if (!v.matches(allowed)) {
				throw new IsoException(IsoException.dataTypeErrorKey);
			}
			checkWidth(def, v.length());
			count = v.length();
			if (fixed) {
				// Fixed BCD is right-aligned: at width 3 the value "51" becomes "0051", two bytes.
				// An odd width gets one leading pad digit.
				v = IsoUtils.padLeftZeros(v, def.getWidth() + def.getWidth() % 2);
			} else if (v.length() % 2 != 0) {
				// Variable BCD is left-aligned: 19 digits get a trailing 0 and fill 10 bytes,
				// while the prefix still says 19.
				v = v + "0";
			}
			data = IsoUtils.hexStringToBytes(v);
		} else if (enc == ValueEncoding.BINARY) {
			String v = value.toUpperCase();
			if (v.length() % 2 != 0 || !v.matches("[0-9A-F]*")) {
				throw new IsoException(IsoException.dataTypeErrorKey);
			}
			checkWidth(def, v.length());
			// Variable binary is limited to width bytes, which is width*2 hex digits; fixed binary
			// must be exactly width hex digits, so the MAC needs all 16.
			if (fixed && v.length() != def.getWidth()) {
				throw new IsoException(IsoException.dataTooLongKey);
			}
			data = IsoUtils.hexStringToBytes(v);
			count = data.length;
		} else {
			data = value.getBytes(TEXT);
			// Text width is checked on the GBK byte count, so a double-byte character counts
			// twice.
			checkWidth(def, data.length);
			if (fixed) {
				// Fixed text is padded with spaces up to width bytes, and decode strips them
				// again.
				data = (value + IsoUtils.padRightSpaces("", def.getWidth() - data.length)).getBytes(TEXT);
			}
			count = data.length;
		}
		if (fixed) {
			return data;
		}
		// The count is written as decimal digits and packed as BCD: 37 in an LLVAR field gives
		// byte 0x37, and 163 in an LLLVAR field gives 0x01 0x63.
		String len = IsoUtils.padLeftZeros(String.valueOf(count), def.getFormat() == LengthType.LLVAR ? 2 : 4);
		byte[] prefix = IsoUtils.hexStringToBytes(len);
		byte[] result = new byte[prefix.length + data.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(data, 0, result, prefix.length, data.length);
		return result;
	}

	private static void checkWidth(FieldDef def, int length) {
		// Variable binary widths are in bytes while length here is in hex digits, hence the
		// doubling.
		int max = def.getEncoding() == ValueEncoding.BINARY && def.getFormat() != LengthType.APPOINT
				? def.getWidth() * 2 : def.getWidth();
		if (length > max) {
			throw new IsoException(IsoException.dataTooLongKey);
		}
	}

	/**
	 * Reads a packed message. A first byte other than 0x60 throws IsoException(responseTpudKey);
	 * data that ends inside a field throws parseLengthKey, or successParseLengthKey when field 39
	 * already read "00"; a bit for a field with no definition throws notDefinedKey.
	 */
	public static IsoMessage unpack(byte[] data) {
		// 15 bytes is the shortest possible message: 5 of TPDU, 2 of message type and 8 of bitmap.
		if (data == null || data.length < 15 || data[0] != 0x60) {
			throw new IsoException(IsoException.responseTpudKey);
		}
		IsoMessage msg = new IsoMessage();
		msg.tpdu = new byte[5];
		System.arraycopy(data, 0, msg.tpdu, 0, 5);
		// A one-element array used as a cursor, which decode moves past each field it reads.
		int[] pos = { 5 };
		msg.fields.put(0, msg.decode(0, data, pos));
		byte[] bitmap = new byte[8];
		System.arraycopy(data, pos[0], bitmap, 0, 8);
		pos[0] += 8;
		// A set first bit would announce a secondary bitmap, which this class never reads.
		if ((bitmap[0] & 0x80) != 0) {
			throw new IsoException(IsoException.outOfRangeKey);
		}
		for (int n = 2; n <= 64; n++) {
			if ((bitmap[(n - 1) / 8] & (0x80 >>> ((n - 1) % 8))) == 0) {
				continue;
			}
			// A bit for a field with no definition, such as 5, 6 or 8, stops the parse, since that
			// field's length cannot be known.
			if (!defs.containsKey(n)) {
				throw new IsoException(IsoException.notDefinedKey);
			}
			if (n == 64) {
				// Copied before field 64 is decoded, from just after the TPDU up to the cursor:
				// the same span that pack hands to the converter.
				msg.macData = new byte[pos[0] - 5];
				System.arraycopy(data, 5, msg.macData, 0, msg.macData.length);
			}
			String value = msg.decode(n, data, pos);
			msg.fields.put(n, value);
			// The whole field stays set as well, so pack ignores later edits to these sub-fields
			// unless the whole field is cleared.
			msg.split(n, value);
		}
		return msg;
	}

	private void split(int n, String value) {
		int[] subs = subFields.get(n);
		if (subs == null) {
			return;
		}
		int at = 0;
		for (int i = 0; i < subs.length && at < value.length(); i++) {
			// Each piece takes its width, or whatever remains when the value is short, and the
			// last part of 63 takes everything left. Example: field 60 "22000001000" gives 601
			// "22", 602 "000001" and 603 "000", with no 604 or 605.
			int end = (i == subs.length - 1 && n == 63) ? value.length()
					: Math.min(value.length(), at + subWidths.get(subs[i]));
			fields.put(subs[i], value.substring(at, end));
			at = end;
		}
	}

	private String decode(int n, byte[] data, int[] pos) {
		FieldDef def = defs.get(n);
		ValueEncoding enc = def.getEncoding();
		int count;
		if (def.getFormat() == LengthType.APPOINT) {
			count = def.getWidth();
		} else {
			int prefix = def.getFormat() == LengthType.LLVAR ? 1 : 2;
			need(data, pos[0], prefix);
			// The prefix bytes read as hex give the decimal count directly, so 0x01 0x03 means
			// 103; a nibble above 9 is a type error.
			String len = IsoUtils.bytesToHexRange(data, pos[0], prefix);
			if (!len.matches("[0-9]+")) {
				throw new IsoException(IsoException.dataTypeErrorKey);
			}
			count = Integer.parseInt(len);
			pos[0] += prefix;
		}
		// Bytes to read: BCD digits rounded up to whole bytes, half the hex width for fixed
		// binary, and otherwise the count itself, since variable binary and text count bytes.
		int bytes = enc == ValueEncoding.BCD ? (count + 1) / 2
				: enc == ValueEncoding.BINARY && def.getFormat() == LengthType.APPOINT ? count / 2 : count;
		need(data, pos[0], bytes);
		String value;
		if (enc == ValueEncoding.ASCII) {
			value = new String(data, pos[0], bytes, TEXT);
			if (def.getFormat() == LengthType.APPOINT) {
				value = IsoUtils.trimTrailingSpaces(value);
			}
		} else {
			value = IsoUtils.bytesToHexRange(data, pos[0], bytes);
			if (enc == ValueEncoding.BCD) {
				// Fixed BCD drops the leading pad nibble and variable BCD the trailing one: at
				// width 3, "0051" gives "051".
				value = def.getFormat() == LengthType.APPOINT ? value.substring(value.length() - count)
						: value.substring(0, count);
			}
		}
		pos[0] += bytes;
		return value;
	}

	private void need(byte[] data, int at, int bytes) {
		if (at + bytes > data.length) {
			// Fields are read in order, so field 39 can be "00" here only if it came before the
			// point where the data ran out.
			throw new IsoException("00".equals(fields.get(39)) ? IsoException.successParseLengthKey
					: IsoException.parseLengthKey);
		}
	}
}
