/*
 * Maps error codes, and order, settle, trade and card status names, to localized strings. When no
 * text is found it falls back to a title plus the code. The constructor fills eight static tables
 * and the title from a Context, and each later construction rewrites them with that Context's
 * strings. getErrorText serves string codes for six categories and getNumericErrorText serves
 * integer codes for ST and NL. Every public alias routes to one of these two, through
 * numericOrText for integers.
 */
package com.jalsafen.zyt.device;

import android.content.Context;
import android.text.TextUtils;

import com.jalsafen.ttfzf.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
	/**
	 * The fallback prefix, shared by every instance. It stays null until the first constructor
	 * runs, and each later constructor replaces it.
	 */
	private static String title = null;
	/**
	 * All eight tables are static, so every instance reads the same entries and each constructor's
	 * puts overwrite those of the last one.
	 */
	private static final Map<String, String> balanceErrors = new HashMap<String, String>();
	private static final HashMap<String, String> ccpbErrors = new HashMap<String, String>();
	/**
	 * Integer-keyed tables, read only by getNumericErrorText; getErrorText never consults them.
	 */
	private static final Map<Integer, String> nlErrors = new HashMap<Integer, String>();
	private static final HashMap<String, String> rcgErrors = new HashMap<String, String>();
	private static final Map<Integer, String> stErrors = new HashMap<Integer, String>();
	private static final Map<String, String> transErrors = new HashMap<String, String>();
	private static final Map<String, String> ltErrors = new HashMap<String, String>();
	private static final Map<String, String> orderStatusTexts = new HashMap<String, String>();

	/**
	 * Loads the title and then every table from ctx's resources. The order of the loads does not
	 * matter, since no table reads another. Building a second instance with a Context in another
	 * locale switches the text for all instances.
	 */
	public ErrorMessages(Context ctx) {
		title = ctx.getString(R.string.td_fail_code_title);
		loadBalanceErrors(ctx);
		loadCcpbErrors(ctx);
		loadNlErrors(ctx);
		loadRcgErrors(ctx);
		loadStErrors(ctx);
		loadTransErrors(ctx);
		loadLtErrors(ctx);
		loadOrderStatusTexts(ctx);
	}

	/**
	 * Codes for the BALANCE category. 55 and 96 take different resources from the TRANS entries
	 * with the same codes.
	 */
	private void loadBalanceErrors(Context ctx) {
		balanceErrors.put("38", ctx.getString(R.string.error_code_38));
		balanceErrors.put("54", ctx.getString(R.string.error_code_54));
		balanceErrors.put("55", ctx.getString(R.string.error_code_55_1));
		balanceErrors.put("75", ctx.getString(R.string.error_code_75));
		balanceErrors.put("96", ctx.getString(R.string.error_code_96_2));
	}

	/**
	 * Codes for the CCPB category, mixing digit and letter pairs. "05" is reachable only through
	 * the String overloads, since String.valueOf(5) is "5".
	 */
	private void loadCcpbErrors(Context ctx) {
		ccpbErrors.put("13", ctx.getString(R.string.ccpb_error_code_13));
		ccpbErrors.put("14", ctx.getString(R.string.ccpb_error_code_14));
		ccpbErrors.put("51", ctx.getString(R.string.ccpb_error_code_51));
		ccpbErrors.put("54", ctx.getString(R.string.ccpb_error_code_54));
		ccpbErrors.put("55", ctx.getString(R.string.ccpb_error_code_55));
		ccpbErrors.put("61", ctx.getString(R.string.ccpb_error_code_61));
		ccpbErrors.put("62", ctx.getString(R.string.ccpb_error_code_62));
		ccpbErrors.put("64", ctx.getString(R.string.ccpb_error_code_64));
		ccpbErrors.put("E4", ctx.getString(R.string.ccpb_error_code_E4));
		ccpbErrors.put("E5", ctx.getString(R.string.ccpb_error_code_E5));
		ccpbErrors.put("E7", ctx.getString(R.string.ccpb_error_code_E7));
		ccpbErrors.put("CE", ctx.getString(R.string.ccpb_error_code_CE));
		ccpbErrors.put("CM", ctx.getString(R.string.ccpb_error_code_CM));
		ccpbErrors.put("98", ctx.getString(R.string.ccpb_error_code_98));
		ccpbErrors.put("T2", ctx.getString(R.string.ccpb_error_code_T2));
		ccpbErrors.put("05", ctx.getString(R.string.ccpb_error_code_05));
		ccpbErrors.put("45", ctx.getString(R.string.ccpb_error_code_45));
	}

	/**
	 * Integer codes for the NL category, in groups 1-8, 1001-1003, 2001-2003, 3001-3003, 4002-4008
	 * and 9001-9002. Any other value, such as 4001, falls back to the title plus the code.
	 */
	private void loadNlErrors(Context ctx) {
		nlErrors.put(1, ctx.getString(R.string.nl_err_1));
		nlErrors.put(2, ctx.getString(R.string.nl_err_2));
		nlErrors.put(3, ctx.getString(R.string.nl_err_3));
		nlErrors.put(4, ctx.getString(R.string.nl_err_4));
		nlErrors.put(5, ctx.getString(R.string.nl_err_5));
		nlErrors.put(6, ctx.getString(R.string.nl_err_6));
		nlErrors.put(7, ctx.getString(R.string.nl_err_7));
		nlErrors.put(8, ctx.getString(R.string.nl_err_8));

		nlErrors.put(1001, ctx.getString(R.string.nl_err_1001));
		nlErrors.put(1002, ctx.getString(R.string.nl_err_1002));
		nlErrors.put(1003, ctx.getString(R.string.nl_err_1003));

		nlErrors.put(2001, ctx.getString(R.string.nl_err_2001));
		nlErrors.put(2002, ctx.getString(R.string.nl_err_2002));
		nlErrors.put(2003, ctx.getString(R.string.nl_err_2003));

		nlErrors.put(3001, ctx.getString(R.string.nl_err_3001));
		nlErrors.put(3002, ctx.getString(R.string.nl_err_3002));
		nlErrors.put(3003, ctx.getString(R.string.nl_err_3003));

		nlErrors.put(4002, ctx.getString(R.string.nl_err_4002));
		nlErrors.put(4003, ctx.getString(R.string.nl_err_4003));
		nlErrors.put(4004, ctx.getString(R.string.nl_err_4004));
		nlErrors.put(4005, ctx.getString(R.string.nl_err_4005));
		nlErrors.put(4006, ctx.getString(R.string.nl_err_4006));
		nlErrors.put(4007, ctx.getString(R.string.nl_err_4007));
		nlErrors.put(4008, ctx.getString(R.string.nl_err_4008));

		nlErrors.put(9001, ctx.getString(R.string.nl_err_9001));
		nlErrors.put(9002, ctx.getString(R.string.nl_err_9002));
	}

	/**
	 * RCG reuses the CCPB texts for 51 and 55, so changing those resources changes both
	 * categories.
	 */
	private void loadRcgErrors(Context ctx) {
		rcgErrors.put("51", ctx.getString(R.string.ccpb_error_code_51));
		rcgErrors.put("55", ctx.getString(R.string.ccpb_error_code_55));
		rcgErrors.put("F4", ctx.getString(R.string.rcg_err_F4));
		rcgErrors.put("CS", ctx.getString(R.string.rcg_err_CS));
	}

	/**
	 * Integer codes 1 to 15 for the ST category, with 13 absent, so getNumericErrorText(13, ST)
	 * returns the title followed by 13.
	 */
	private void loadStErrors(Context ctx) {
		stErrors.put(1, ctx.getString(R.string.st_err_01));
		stErrors.put(2, ctx.getString(R.string.st_err_02));
		stErrors.put(3, ctx.getString(R.string.st_err_03));
		stErrors.put(4, ctx.getString(R.string.st_err_04));
		stErrors.put(5, ctx.getString(R.string.st_err_05));
		stErrors.put(6, ctx.getString(R.string.st_err_06));
		stErrors.put(7, ctx.getString(R.string.st_err_07));
		stErrors.put(8, ctx.getString(R.string.st_err_08));
		stErrors.put(9, ctx.getString(R.string.st_err_09));
		stErrors.put(10, ctx.getString(R.string.st_err_0A));
		stErrors.put(11, ctx.getString(R.string.st_err_0B));
		stErrors.put(12, ctx.getString(R.string.st_err_0C));
		stErrors.put(14, ctx.getString(R.string.st_err_0E));
		stErrors.put(15, ctx.getString(R.string.st_err_0F));
	}

	/**
	 * Codes for the TRANS category. "61" is put twice, and the later qp_err_61 text replaces
	 * error_code_61 because HashMap.put keeps only the last value.
	 */
	private void loadTransErrors(Context ctx) {
		transErrors.put("03", ctx.getString(R.string.error_code_03));
		transErrors.put("13", ctx.getString(R.string.error_code_13));
		transErrors.put("15", ctx.getString(R.string.error_code_15));
		transErrors.put("31", ctx.getString(R.string.error_code_31));
		transErrors.put("38", ctx.getString(R.string.error_code_38));
		transErrors.put("51", ctx.getString(R.string.error_code_51));
		transErrors.put("54", ctx.getString(R.string.error_code_54));
		transErrors.put("55", ctx.getString(R.string.error_code_55));
		transErrors.put("56", ctx.getString(R.string.error_code_56));
		transErrors.put("57", ctx.getString(R.string.error_code_57));
		transErrors.put("58", ctx.getString(R.string.error_code_58));
		transErrors.put("61", ctx.getString(R.string.error_code_61));
		transErrors.put("65", ctx.getString(R.string.error_code_65));
		transErrors.put("68", ctx.getString(R.string.error_code_68));
		transErrors.put("75", ctx.getString(R.string.error_code_75));
		transErrors.put("77", ctx.getString(R.string.error_code_77));
		transErrors.put("96", ctx.getString(R.string.error_code_96));
		transErrors.put("99", ctx.getString(R.string.error_code_99));
		transErrors.put("A0", ctx.getString(R.string.error_code_A0));
		transErrors.put("E1", ctx.getString(R.string.qp_err_E1));
		transErrors.put("E5", ctx.getString(R.string.qp_err_E5));
		transErrors.put("E6", ctx.getString(R.string.qp_err_E6));
		transErrors.put("C3", ctx.getString(R.string.qp_err_C3));
		transErrors.put("C9", ctx.getString(R.string.qp_err_C9));
		transErrors.put("61", ctx.getString(R.string.qp_err_61));
		transErrors.put("D2", ctx.getString(R.string.qp_err_D2));
		transErrors.put("D3", ctx.getString(R.string.qp_err_D3));
		transErrors.put("D4", ctx.getString(R.string.qp_err_D4));
		transErrors.put("D5", ctx.getString(R.string.qp_err_D5));
		transErrors.put("D6", ctx.getString(R.string.qp_err_D6));
		transErrors.put("D7", ctx.getString(R.string.qp_err_D7));
	}

	/**
	 * Codes for the LT category. Keys are exact strings, so "022" and "22" are separate entries,
	 * and "01" to "09" and "022" cannot be reached from an Integer code. The non-numeric key
	 * waitForSync is also looked up here.
	 */
	private void loadLtErrors(Context ctx) {
		ltErrors.put("01", ctx.getString(R.string.err_01));
		ltErrors.put("02", ctx.getString(R.string.err_02));
		ltErrors.put("03", ctx.getString(R.string.err_03));
		ltErrors.put("04", ctx.getString(R.string.err_04));
		ltErrors.put("05", ctx.getString(R.string.err_05));
		ltErrors.put("06", ctx.getString(R.string.err_06));
		ltErrors.put("07", ctx.getString(R.string.err_07));
		ltErrors.put("08", ctx.getString(R.string.err_08));
		ltErrors.put("09", ctx.getString(R.string.err_09));
		ltErrors.put("10", ctx.getString(R.string.err_10));
		ltErrors.put("11", ctx.getString(R.string.err_11));
		ltErrors.put("12", ctx.getString(R.string.err_12));
		ltErrors.put("13", ctx.getString(R.string.err_13));
		ltErrors.put("14", ctx.getString(R.string.err_14));
		ltErrors.put("15", ctx.getString(R.string.err_15));
		ltErrors.put("16", ctx.getString(R.string.err_16));
		ltErrors.put("17", ctx.getString(R.string.err_17));
		ltErrors.put("19", ctx.getString(R.string.err_19));
		ltErrors.put("20", ctx.getString(R.string.err_20));
		ltErrors.put("21", ctx.getString(R.string.err_21));
		ltErrors.put("22", ctx.getString(R.string.err_22));
		ltErrors.put("23", ctx.getString(R.string.err_23));
		ltErrors.put("24", ctx.getString(R.string.err_24));
		ltErrors.put("25", ctx.getString(R.string.err_25));
		ltErrors.put("26", ctx.getString(R.string.err_26));
		ltErrors.put("27", ctx.getString(R.string.err_27));
		ltErrors.put("28", ctx.getString(R.string.err_28));
		ltErrors.put("51", ctx.getString(R.string.err_51));
		ltErrors.put("52", ctx.getString(R.string.err_52));
		ltErrors.put("53", ctx.getString(R.string.err_53));
		ltErrors.put("54", ctx.getString(R.string.err_54));
		ltErrors.put("55", ctx.getString(R.string.err_55));
		ltErrors.put("56", ctx.getString(R.string.err_56));
		ltErrors.put("57", ctx.getString(R.string.err_57));
		ltErrors.put("58", ctx.getString(R.string.err_58));
		ltErrors.put("60", ctx.getString(R.string.err_60));
		ltErrors.put("99", ctx.getString(R.string.err_99));
		ltErrors.put("106", ctx.getString(R.string.err_106));
		ltErrors.put("107", ctx.getString(R.string.err_107));
		ltErrors.put("114", ctx.getString(R.string.err_114));
		ltErrors.put("117", ctx.getString(R.string.err_117));
		ltErrors.put("130", ctx.getString(R.string.err_130));
		ltErrors.put("131", ctx.getString(R.string.err_131));
		ltErrors.put("133", ctx.getString(R.string.err_133));
		ltErrors.put("022", ctx.getString(R.string.err_022));
		ltErrors.put("waitForSync", ctx.getString(R.string.td_signpic_err));
	}

	/**
	 * Status and type names for ORDER_STATUS, kept in one table in groups: order, Y/N, settle,
	 * trade and card types. INIT, TRADED and TRADE share one text. SUCCESS is put twice, so the
	 * settle text replaces the order text.
	 */
	private void loadOrderStatusTexts(Context ctx) {
		orderStatusTexts.put("SETTLED", ctx.getString(R.string.order_type_map_settled));
		orderStatusTexts.put("SUCCESS", ctx.getString(R.string.order_type_map_success));
		orderStatusTexts.put("INIT", ctx.getString(R.string.order_type_map_init));
		orderStatusTexts.put("TRADED", ctx.getString(R.string.order_type_map_init));
		orderStatusTexts.put("TRADE", ctx.getString(R.string.order_type_map_init));
		orderStatusTexts.put("REPEAL", ctx.getString(R.string.order_type_map_repeal));
		orderStatusTexts.put("REVERSALED", ctx.getString(R.string.order_type_map_reversaled));
		orderStatusTexts.put("AUTHORIZED", ctx.getString(R.string.order_type_map_authorized));
		
		orderStatusTexts.put("Y", ctx.getString(R.string.order_type_map_y));
		orderStatusTexts.put("N", ctx.getString(R.string.order_type_map_n));
		
		orderStatusTexts.put("WAIT",ctx.getString(R.string.settle_type_map_wait));
		orderStatusTexts.put("UNDERWAY",ctx.getString(R.string.settle_type_map_underway));
		orderStatusTexts.put("SUCCESS",ctx.getString(R.string.settle_type_map_success));
		orderStatusTexts.put("FAIL",ctx.getString(R.string.settle_type_map_fail));
		orderStatusTexts.put("SUSPEND",ctx.getString(R.string.settle_type_map_suspend));
		
		orderStatusTexts.put("PURCHASE",ctx.getString(R.string.trans_type_map_purchase));
		orderStatusTexts.put("PRE_AUTH",ctx.getString(R.string.trans_type_map_pre_auth));
		orderStatusTexts.put("SPECIFY_QUANCUN",ctx.getString(R.string.trans_type_map_specify_quancun));
		orderStatusTexts.put("NOT_SPECIFY_QUANCUN",ctx.getString(R.string.trans_type_map_not_specify_quancun));
		orderStatusTexts.put("CASH_RECHARGE_QUNCUN",ctx.getString(R.string.trans_type_map_cash_recharge_quncun));
		orderStatusTexts.put("OFFLINE_PURCHASE",ctx.getString(R.string.trans_type_map_offline_purchase));
		
		orderStatusTexts.put("DEBIT_CARD",ctx.getString(R.string.card_type_map_debit_card));
		orderStatusTexts.put("CREDIT_CARD",ctx.getString(R.string.card_type_map_credit_card));
		orderStatusTexts.put("PREPAID_CARD",ctx.getString(R.string.card_type_map_prepaid_card));
		orderStatusTexts.put("SEMI_CREDIT_CARD",ctx.getString(R.string.card_type_map_semi_credit_card));
	}

	/**
	 * Only ST and NL are looked up. A missing or empty text becomes the title plus the code; for
	 * example, 99 under NL gives the title followed by 99. Any other category, null included,
	 * returns an empty string with no fallback.
	 */
	public String getNumericErrorText(Integer errorCode, ErrorCategory category) {
		String result = "";
		if (category == ErrorCategory.ST) {
			// HashMap accepts a null key, so a null errorCode misses and yields the title followed
			// by "null".
			result = stErrors.get(errorCode);
			if (TextUtils.isEmpty(result)) {
				result = title + errorCode;
			}
		} else if (category == ErrorCategory.NL) {
			result = nlErrors.get(errorCode);
			if (TextUtils.isEmpty(result)) {
				result = title + errorCode;
			}
		}
		return result;
	}

	/**
	 * Looks up BALANCE, CCPB, RCG, TRANS, LT and ORDER_STATUS. For ST, NL or a null category no
	 * table is read, so the result is always the fallback.
	 */
	public String getErrorText(String errorCode, ErrorCategory category) {
		String result = "";
		if (category == ErrorCategory.BALANCE) {
			result = balanceErrors.get(errorCode);
		} else if (category == ErrorCategory.CCPB) {
			result = ccpbErrors.get(errorCode);
		} else if (category == ErrorCategory.RCG) {
			result = rcgErrors.get(errorCode);
		} else if (category == ErrorCategory.TRANS) {
			result = transErrors.get(errorCode);
		} else if (category == ErrorCategory.LT) {
			result = ltErrors.get(errorCode);
		}else if (category == ErrorCategory.ORDER_STATUS) {
			result = orderStatusTexts.get(errorCode);
		}

		// TextUtils.isEmpty is true both for a missing entry and for an empty resource string, so
		// either gives the title plus the code; for example, "ZZ" under TRANS gives the title
		// followed by ZZ.
		if (TextUtils.isEmpty(result)) {
			result = title + errorCode;
		}
		
		return result;
	}

	// The screens ask for these texts under many names; each is getErrorText for a text code
	// and, for a numeric one, getNumericErrorText in the numeric tables (ST, NL), getErrorText
	// of its digits in the others.

	private String numericOrText(Integer errorCode, ErrorCategory category) {
		// Integer codes for the string-keyed tables become decimal text without padding. For
		// example, 5 under CCPB looks up "5", misses "05" and falls back to the title plus 5.
		if (category == ErrorCategory.ST || category == ErrorCategory.NL) {
			return getNumericErrorText(errorCode, category);
		}
		// A null Integer goes through String.valueOf(Object) and becomes "null", which no table
		// holds.
		return getErrorText(String.valueOf(errorCode), category);
	}

	/**
	 * A String code in ST or NL never reaches the integer tables, so describe("1", ST) returns the
	 * fallback even though describe(1, ST) finds text.
	 */
	public String describe(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * The overload is picked by static type: an int argument boxes to Integer and takes this path,
	 * while a String takes the one above. A bare null literal matches both and does not compile
	 * without a cast.
	 */
	public String describe(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String describeError(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String describeError(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String describeEvent(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String describeEvent(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String formatError(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * formatError(4002, NL) finds the NL text through getNumericErrorText, while formatError(4001,
	 * NL) falls back to the title plus 4001.
	 */
	public String formatError(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String getErrorMessage(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * With BALANCE, 38 becomes "38" and finds its entry, and 96 finds the error_code_96_2 variant
	 * rather than the TRANS text.
	 */
	public String getErrorMessage(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String getErrorMessageByCode(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * With ST, 10 finds the st_err_0A text through the integer table. With TRANS, 10 becomes "10",
	 * which that table lacks.
	 */
	public String getErrorMessageByCode(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String getErrorMsg(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String getErrorMsg(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	/**
	 * With ORDER_STATUS, "TRADE" gives the same text as "INIT", and a lowercase "init" misses
	 * because keys match case exactly.
	 */
	public String getMessage(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String getMessage(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String getResponseMessage(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * Letter codes such as F4 and CS exist only as Strings, so with RCG only 51 and 55 can match
	 * here.
	 */
	public String getResponseMessage(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String resolveError(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * With LT, 22 looks up "22" and finds err_22. The separate "022" entry is reachable only
	 * through resolveError(String).
	 */
	public String resolveError(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String resolveMessage(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String resolveMessage(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	/**
	 * translate("waitForSync", LT) returns the td_signpic_err text; the same key under any other
	 * category falls back.
	 */
	public String translate(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String translate(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String translateCode(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	public String translateCode(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}

	public String translateMessage(String errorCode, ErrorCategory category) {
		return getErrorText(errorCode, category);
	}

	/**
	 * With ORDER_STATUS every Integer misses, since every key there is made of letters, so the
	 * result is the title plus the number.
	 */
	public String translateMessage(Integer errorCode, ErrorCategory category) {
		return numericOrText(errorCode, category);
	}
}
