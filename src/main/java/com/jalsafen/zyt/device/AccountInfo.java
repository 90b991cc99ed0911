/*
 * A serializable record of public string fields that callers fill and read directly, each starting
 * as an empty string rather than null. It also holds a static table, shared by all instances, that
 * turns an index into a two-character region code.
 */
package com.jalsafen.zyt.device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountInfo implements Serializable{

	/**
	 * Filled by the static block below. Keys 1 to 31 give two-digit codes, key 0 gives an empty
	 * string, and any other key gives null. Because the table is static and mutable, a put
	 * anywhere changes it for every caller.
	 */
	public static Map<Integer, String> regionCodes = new HashMap<Integer, String>();
	
	public String accountName = "";

	public String accountNumber = "";

	public String bankName = "";

	public String branchName = "";

	public String province = "";

	public String city = "";

	public String cardNumber = "";

	public String phoneNumber = "";

	public String idNumber = "";

	public String expiryDate = "";

	public String cvv = "";

	public String holderName = "";

	public String amount = "";

	public String remark = "";

	public String referenceNo = "";
	
	public String serialNo = "";

	/** Paths of the ID card photos (front, back, in hand) a registration uploads. */
	public String idFrontPhoto = "";
	public String idBackPhoto = "";
	public String idHandPhoto = "";

	static {
		regionCodes.put(0, "");
		regionCodes.put(1, "11");
		regionCodes.put(2, "12");
		regionCodes.put(3, "13");
		regionCodes.put(4, "14");
		regionCodes.put(5, "15");
		regionCodes.put(6, "21");
		regionCodes.put(7, "22");
		regionCodes.put(8, "23");
		regionCodes.put(9, "31");
		regionCodes.put(10, "32");
		regionCodes.put(11, "33");
		regionCodes.put(12, "34");
		regionCodes.put(13, "35");
		regionCodes.put(14, "36");
		regionCodes.put(15, "37");
		regionCodes.put(16, "41");
		regionCodes.put(17, "42");
		regionCodes.put(18, "43");
		regionCodes.put(19, "44");
		regionCodes.put(20, "45");
		regionCodes.put(21, "46");
		regionCodes.put(22, "50");
		regionCodes.put(23, "51");
		regionCodes.put(24, "52");
		regionCodes.put(25, "53");
		regionCodes.put(26, "54");
		regionCodes.put(27, "61");
		regionCodes.put(28, "62");
		regionCodes.put(29, "63");
		regionCodes.put(30, "64");
		regionCodes.put(31, "65");
	}
}
