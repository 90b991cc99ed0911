package com.jalsafen.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/** Helpers of the HTTP layer: reading a reply body, formatting the amounts it carries. */
public class CommonUtil {

	/** An amount in yuan as text with two decimals ("12.5" -> "12.50"); text that is no number stays as it is. */
	public static String formatAmount(String amount) {
		if (amount == null) {
			return null;
		}
		try {
			return new BigDecimal(amount.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/** Reads the stream to its end (null when there is no stream); a failed read throws its IOException. */
	public static byte[] readBytes(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
