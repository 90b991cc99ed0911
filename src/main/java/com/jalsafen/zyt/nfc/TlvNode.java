/*
 * Parses hex-encoded BER-TLV data into a flat list of nodes and can re-encode a node with
 * toString. parse converts the hex and calls parseAll, which uses parseNode to read each tag and
 * length and, for constructed tags, recurses into the value. Each constructed node is therefore
 * followed by its children in document order. The base flag decides whether parseNode also
 * captures the value.
 */
package com.jalsafen.zyt.nfc;

import com.jalsafen.zyt.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TlvNode {
	public int length;
	public String tag;
	public String value;

	private TlvNode() {
	}

	private static int bytesToInt(byte[] src, int offset, int len) {
		int value;
		value = 0;
		for (int i = 0; i < len; i++) {
			// Big-endian: bytes {0x01, 0x02} give 0x0102 = 258.
			value += ((src[offset + len - i - 1] & 0xFF) << (8 * i));
		}
		return value;
	}

	// 返回本节点所占的字节数
	private static int parseNode(byte[] data, int offset, boolean hasValue,
			TlvNode ret) {
		int start = offset;

		if (offset < 0 || offset >= data.length) {
			throw new IllegalArgumentException("TLV data truncated");
		}
		// Tags are only one or two bytes long: if the low five bits are all set, as in 0x9F38, the
		// tag takes two bytes.
		int tagLength = (data[offset] & 0x1F) != 0x1F ? 1 : 2;
		if (tagLength >= data.length - offset) {
			throw new IllegalArgumentException("TLV data truncated");
		}
		ret.tag = CommonUtils.bytesToHex(data, offset, tagLength);
		offset += tagLength;

		int length = data[offset] & 0xFF;
		int lengthLength = 0;

		if (length < 0x80) {
			lengthLength = 1;
		} else if (length >= 0x80) {
			// Long form: the low seven bits count the length bytes that follow, e.g. 0x81 0x90
			// gives length 144 and a two-byte length field.
			lengthLength = length & 0x7F;
			lengthLength &= 0xFF;
			if (lengthLength > data.length - offset - 1) {
				throw new IllegalArgumentException("TLV data truncated");
			}
			length = bytesToInt(data, offset + 1, lengthLength);
			// Four or more length bytes can shift into the sign bit and produce a negative value.
			if (length < 0) {
				throw new IllegalArgumentException("invalid TLV length");
			}
			lengthLength += 1;
		}
		offset += lengthLength;

		ret.length = length;

		if (hasValue) {
			if (length > data.length - offset) {
				throw new IllegalArgumentException("TLV data truncated");
			}
			ret.value = CommonUtils.bytesToHex(data, offset, length);
			offset += length;
		}

		return offset - start;
	}

	private static String encodeLength(int length) {

		if (length < 0x80) {
			return String.format("%02X", length);
		}

		String lengthHex = "";
		while (length > 0) {
			lengthHex = String.format("%02X", length & 0xFF) + lengthHex;
			length = length >> 8;
		}

		// The prefix is 0x80 plus the byte count, so 200 encodes as "81C8" while 5 stays "05".
		lengthHex = String.format("%02X", 0x80 + lengthHex.length() / 2)
				+ lengthHex;
		return lengthHex;
	}

	public static List<TlvNode> parse(String tlvString, boolean base) {
		byte[] data = CommonUtils.hexToBytes(tlvString);
		return parseAll(data, 0, data.length, base);
	}

	private static List<TlvNode> parseAll(byte[] data, int offset, int length,
			boolean base) {
		List<TlvNode> result = new ArrayList<TlvNode>();
		if (offset < 0 || length < 0 || length > data.length - offset) {
			throw new IllegalArgumentException("invalid TLV range");
		}
		int end = offset + length;

		while (offset < end) {
			TlvNode tlvNode;
			int nodeStart = offset;

			// Bit 0x20 of the first tag byte marks a constructed tag, e.g. 0x6F, whose value holds
			// nested TLV.
			if ((data[offset] & 0x20) == 0x20) {
				tlvNode = new TlvNode();

				int parsedCount = parseNode(data, offset, base, tlvNode);
				if (parsedCount > end - offset) {
					throw new IllegalArgumentException("TLV data truncated");
				}
				result.add(tlvNode);
				offset += parsedCount;

				// With base true, offset is now past the value, so this is the value's first byte
				// and the children are parsed from there; with base false offset is already there.
				int childOffset = base ? offset - tlvNode.length : offset;
				// For "6F03 8401AA", 6F consumes 5 bytes, childOffset is 5-3=2, and the child 84
				// with value AA follows 6F in the list.
				if (childOffset <= nodeStart) {
					throw new IllegalArgumentException("invalid TLV length");
				}
				result.addAll(parseAll(data, childOffset,
						tlvNode.length, base));
				if (!base) {
					offset += tlvNode.length;
				}
			} else {

				tlvNode = new TlvNode();
				int parsedCount = parseNode(data, offset, base, tlvNode);
				if (parsedCount > end - offset) {
					throw new IllegalArgumentException("TLV data truncated");
				}
				result.add(tlvNode);
				offset += parsedCount;

			}

		}
		return result;

	}

	public String toString() {
		return tag + encodeLength(length) + value;
	}
}
