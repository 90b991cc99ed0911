/*
 * Checks whether a string is a well-formed resident ID number, of 15 or 18 characters.
 * isValidIdCard trims and upper-cases the input, then chooses the form by pattern. Both forms need
 * a province code and a real birth date, which come from validProvince and validBirth. Only the
 * 18-character form is also checked against its weighted check character.
 */
package com.jalsafen.zyt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a resident ID card number of the People's Republic of China: the 18-digit form (GB 11643,
 * ISO 7064 MOD 11-2 check character) and the old 15-digit form.
 */
public class IdCardUtils {

	/**
	 * These are the 17 weights applied, in order, to the first 17 digits.
	 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * This is indexed by the weighted sum mod 11. For example, a sum of 100 gives 100 % 11 = 1, so
	 * the expected last character is '0'.
	 */
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/** True for a well-formed number: province code, a real birth date not in the future, and for 18 digits the check character. */
	public static boolean isValidIdCard(String idCard) {
		if (idCard == null) {
			return false;
		}
		// Upper-casing lets a lower-case x count as the check character X.
		String id = idCard.trim().toUpperCase();
		if (id.matches("\\d{15}")) {
			// The 15-digit form stores the birth date as yymmdd at positions 6 to 11, so it is
			// taken as 19yymmdd. For example, "850312" becomes "19850312". This form has no check
			// character.
			return validProvince(id) && validBirth("19" + id.substring(6, 12));
		}
		// Reaching this line means the input is not 15 digits, so it must be 17 digits followed by
		// a digit or X. Any other length or character fails here.
		if (!id.matches("\\d{17}[0-9X]")) {
			return false;
		}
		if (!validProvince(id) || !validBirth(id.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Subtracting '0' turns each digit character into its value. The pattern above has
			// already ensured that these 17 are digits.
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		return CHECK_CODES[sum % 11] == id.charAt(17);
	}

	private static boolean validProvince(String id) {
		// This cannot throw, because the caller has already matched the input to all digits.
		int p = Integer.parseInt(id.substring(0, 2));
		return p >= 11 && p <= 91;
	}

	private static boolean validBirth(String yyyymmdd) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as 19850230, which would otherwise
		// roll over into March.
		f.setLenient(false);
		try {
			Date d = f.parse(yyyymmdd);
			// The date must not be after the current moment, and its year must be 1900 or later.
			return !d.after(new Date()) && Integer.parseInt(yyyymmdd.substring(0, 4)) >= 1900;
		} catch (ParseException e) {
			return false;
		}
	}
}
