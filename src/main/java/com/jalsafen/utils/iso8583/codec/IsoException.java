/*
 * Runtime exception whose message is one of the key strings below, each naming an error kind; the
 * keys are public static and not final, so any code can reassign them before they are used.
 */
package com.jalsafen.utils.iso8583.codec;

public class IsoException extends RuntimeException {

	public static String responseTpudKey = "error.response.item.tpud";

	public static String parseLengthKey = "error.parse.item.length";

	public static String successParseLengthKey = "success.order.error.parse.item.length";

	public static String dataTypeErrorKey = "error.item.data.type.error";
	public static String outOfRangeKey = "error.item.out.of.range";
	public static String notDefinedKey = "error.item.not.defined";

	public static String dataTooLongKey = "error.item.data.too.long";

	public IsoException(String key) {
		super(key);
	}
}
