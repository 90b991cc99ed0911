/*
 * Runs one contactless card read in which every APDU goes through transceive, and that returns
 * response data only on status 9000. The primitive tags of each response are stored in
 * NfcSessionCache.stringMap, which readCard clears first. terminalData supplies the terminal
 * values for the sale: fillDol uses them to answer the card's PDOL, and field55 uses them wherever
 * the card gave no value. The card number and names come from the stored tags at the end.
 */
package com.jalsafen.zyt.nfc;

import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.jalsafen.app.AppContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a contactless bank card (PBOC qPBOC / EMV contactless) over IsoDep: SELECT of the
 * directory (NfcSessionCache.selectPseCommand), SELECT of the first application it lists, GET
 * PROCESSING OPTIONS with the PDOL filled from this sale (amount, date, unpredictable number),
 * then READ RECORD over the AFL. Every primitive tag lands in NfcSessionCache.stringMap; the
 * callback gets field 55 (the ICC data of the sale) through onResult.
 */
public final class EmvCardSession {

	/** What the screens show of the card. */
	public static class BankCardInfo {
		public String cardId;
		public String description;
		public String holderName;
	}

	/** Tags of field 55, in the order the host expects them. */
	private static final String[] FIELD55_TAGS = { "9F26", "9F27", "9F10", "9F37", "9F36", "95",
			"9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E",
			"84", "9F09", "9F41", "9F63" };

	private EmvCardSession() {
	}

	/**
	 * Reads the card. Returns null (and tells the callback onError) when the card answers with an
	 * error status or lacks its track 2 data; throws IOException when the card leaves the field.
	 */
	public static BankCardInfo readCard(IsoDep isoDep, NfcCallback callback) throws IOException {
		NfcSessionCache.clear();
		Map<String, String> terminal = terminalData();

		// Null here means any status other than 9000, or a reply under 2 bytes.
		String ppse = transceive(isoDep, NfcSessionCache.selectPseCommand);
		if (ppse == null) {
			return fail(callback, "卡片不支持非接支付");
		}
		// The first 4F found is used, whatever else the directory lists.
		String aid = firstValue(ppse, "4F");
		if (aid == null) {
			return fail(callback, "卡片没有可用的应用");
		}

		String fci = transceive(isoDep, apdu("00A40400", aid, true));
		if (fci == null) {
			return fail(callback, "选择应用失败");
		}
		store(fci);
		// Kept as terminal tag 84 so that field 55 still carries the AID if the FCI lacked it; a
		// card value for 84 wins.
		terminal.put("84", aid);

		String pdol = NfcSessionCache.stringMap.get("9F38");
		// Without a PDOL the command template is just 8300.
		String pdolData = pdol == null ? "" : fillDol(pdol, terminal);
		// Example: a PDOL asking for 9F02 (6 bytes) and 9F37 (4 bytes) gives 20 hex digits, so the
		// body is 830A followed by them.
		String gpoBody = "83" + String.format("%02X", pdolData.length() / 2) + pdolData;
		String gpo = transceive(isoDep, apdu("80A80000", gpoBody, true));
		if (gpo == null) {
			return fail(callback, "卡片拒绝交易");
		}
		String afl;
		// A reply starting with tag 80 is format 1; otherwise it is a template whose tags 82 and
		// 94 are stored like any others.
		if (gpo.startsWith("80")) {
			// Format 1: AIP (2 bytes) then the AFL.
			String value = TlvNode.parse(gpo, true).get(0).value;
			NfcSessionCache.stringMap.put("82", value.substring(0, 4));
			afl = value.substring(4);
		} else {
			store(gpo);
			afl = NfcSessionCache.stringMap.get("94");
		}

		if (afl != null) {
			// Each AFL entry is 4 bytes: the SFI in the top 5 bits of the first, then the first
			// and last record numbers, then a fourth byte that is not read. Example: 08010300
			// reads records 1 to 3 of SFI 1. A trailing partial entry is ignored.
			for (int i = 0; i + 8 <= afl.length(); i += 8) {
				int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
				int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
				int last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
				for (int rec = first; rec <= last; rec++) {
					// P2 is the SFI shifted left 3 with 4 in the low bits, so P1 is a record
					// number; SFI 1, record 2 gives 00B2020C00.
					String record = transceive(isoDep, String.format("00B2%02X%02X00", rec, (sfi << 3) | 4));
					// Records that fail are skipped and reading goes on.
					if (record != null) {
						store(record);
					}
				}
			}
		}

		String track2 = NfcSessionCache.stringMap.get("57");
		if (TextUtils.isEmpty(track2)) {
			return fail(callback, "卡数据不全，请重新贴卡");
		}
		String seq = NfcSessionCache.stringMap.get("5F34");
		NfcSessionCache.expiryDate = seq == null ? "" : seq;

		BankCardInfo info = new BankCardInfo();
		// The card number is the track 2 equivalent data up to the D separator.
		info.cardId = track2.toUpperCase(Locale.US).split("D")[0];
		info.description = ascii(NfcSessionCache.stringMap.get("50"));
		info.holderName = ascii(NfcSessionCache.stringMap.get("5F20")).trim();
		if (callback != null) {
			// onResult fires only once the card data is complete; every fail path calls onError
			// instead and returns null.
			callback.onResult(field55(terminal));
		}
		return info;
	}

	/** Field 55: each tag of FIELD55_TAGS that the card or the terminal has, as tag, length, value. */
	static String field55(Map<String, String> terminal) {
		StringBuilder sb = new StringBuilder();
		for (String tag : FIELD55_TAGS) {
			String value = NfcSessionCache.stringMap.get(tag);
			if (value == null) {
				value = terminal.get(tag);
			}
			if (value != null) {
				// The length byte is half the hex length: 9F02 with 12 digits is written as 9F0206
				// followed by the value.
				sb.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
			}
		}
		return sb.toString();
	}

	/** The terminal's side of this sale, by tag. */
	static Map<String, String> terminalData() {
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("9F66", "26000080"); // TTQ: contactless qPBOC, online capable
		// AppContext.amountText must hold the yuan amount before readCard; a missing or bad amount
		// sends zeros.
		t.put("9F02", amountInFen(AppContext.amountText));
		t.put("9F03", "000000000000");
		t.put("9F1A", "0156");
		t.put("5F2A", "0156");
		t.put("95", "0000000000");
		t.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
		t.put("9C", "00");
		// The unpredictable number is 4 fresh random bytes for each read.
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		t.put("9F37", HexUtil.bytesToHex(un));
		t.put("9F33", "E0E1C8");
		t.put("9F35", "22");
		t.put("9F09", "0030");
		return t;
	}

	/** 12 digits of fen, e.g. "12.5" gives 000000001250; an empty or bad amount gives zeros. */
	static String amountInFen(String yuan) {
		try {
			// longValueExact throws when a fraction of a fen is left, so "12.345" gives zeros
			// rather than a rounded amount; a null amount also lands in the catch.
			long fen = new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
			return String.format(Locale.US, "%012d", fen);
		} catch (Exception e) {
			return "000000000000";
		}
	}

	/** Values for a data object list (tag, length pairs); a tag the terminal lacks gets zeros. */
	static String fillDol(String dol, Map<String, String> terminal) {
		StringBuilder sb = new StringBuilder();
		byte[] b = HexUtil.hexToBytes(dol);
		int i = 0;
		while (i < b.length) {
			// A first tag byte with its low five bits all set means a two-byte tag.
			int tagLen = (b[i] & 0x1F) == 0x1F ? 2 : 1;
			// Stops when the list ends before a length byte.
			if (i + tagLen >= b.length) {
				break;
			}
			String tag = dol.substring(i * 2, (i + tagLen) * 2).toUpperCase(Locale.US);
			int len = b[i + tagLen] & 0xFF;
			i += tagLen + 1;
			String value = terminal.get(tag);
			if (value == null) {
				value = "";
			}
			StringBuilder v = new StringBuilder(value);
			// Short values are zero-padded on the left and long ones keep their rightmost bytes; a
			// tag of length 4 that the terminal lacks gives 00000000.
			while (v.length() < len * 2) {
				v.insert(0, '0');
			}
			sb.append(v.substring(v.length() - len * 2));
		}
		return sb.toString();
	}

	private static BankCardInfo fail(NfcCallback callback, String msg) {
		if (callback != null) {
			callback.onError(msg);
		}
		return null;
	}

	/** The response data (status word removed), or null when the status is not 9000. */
	private static String transceive(IsoDep isoDep, String command) throws IOException {
		byte[] resp = isoDep.transceive(HexUtil.hexToBytes(command));
		// A reply under 2 bytes has no status word.
		if (resp == null || resp.length < 2) {
			return null;
		}
		String hex = HexUtil.bytesToHex(resp);
		if (!hex.endsWith("9000")) {
			return null;
		}
		return hex.substring(0, hex.length() - 4);
	}

	private static String apdu(String header, String data, boolean le) {
		// Lc is the data length in bytes, and with le a 00 Le byte is appended; a 7-byte AID gives
		// the header, 07, the AID, then 00.
		return header + String.format("%02X", data.length() / 2) + data + (le ? "00" : "");
	}

	private static void store(String tlvHex) {
		List<TlvNode> nodes = TlvNode.parse(tlvHex, true);
		synchronized (NfcSessionCache.stringMap) {
			for (TlvNode node : nodes) {
				// Bit 0x20 of the first tag byte marks a constructed template. Only primitive
				// values are kept, upper-cased, and a repeated tag keeps its last value.
				boolean constructed = (Integer.parseInt(node.tag.substring(0, 2), 16) & 0x20) != 0;
				if (!constructed) {
					NfcSessionCache.stringMap.put(node.tag.toUpperCase(Locale.US), node.value.toUpperCase(Locale.US));
				}
			}
		}
	}

	private static String firstValue(String tlvHex, String tag) {
		for (TlvNode node : TlvNode.parse(tlvHex, true)) {
			if (tag.equalsIgnoreCase(node.tag)) {
				return node.value;
			}
		}
		return null;
	}

	private static String ascii(String hex) {
		if (hex == null) {
			return "";
		}
		try {
			// Decodes the bytes as GBK; a null tag or bad hex gives an empty string.
			return new String(HexUtil.hexToBytes(hex), "GBK");
		} catch (Exception e) {
			return "";
		}
	}
}
