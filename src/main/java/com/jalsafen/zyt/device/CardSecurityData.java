/*
 * Collects cardholder check values into a private map through setters. It encodes them as TLV
 * bytes turned into a string by IsoUtils.bytesToHex, and decodes a returned hex TLV string back
 * through the same setters. Each setter also sets mode, so the last setter called decides which
 * tag set encoding emits. The public cvv2, validDate, idCardNo, phoneNo and checkCode fields are
 * not read here; only the map feeds encoding.
 */
package com.jalsafen.zyt.device;

import android.text.TextUtils;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvParser;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 卡片校验数据（TLV 编码）
 * 
 */
public class CardSecurityData implements Serializable {

	/**
	 * 1：编码 DF13/DF18/DF14/DF15；2：编码 DF16
	 */
	public int mode = 1;
	
	public String cvv2;
	
	public String validDate;
	
	public String idCardNo;
	
	public String phoneNo;
	
	public String checkCode;
	
	/**
	 * Keys are fixed strings (note IDCardNo). The constructor and clearFields put an empty string
	 * under each key, so encodeField55 finds all five.
	 */
	private HashMap<String, String> fields = new HashMap<String, String>();

	// The trade these checks belong to, as the trading screens fill it (each under its own names).
	public String processCode;
	public String amount;
	public String batchNo;
	public String traceNo;
	public String traceNumber;
	public String traceAuditNumber;
	public String retrievalRefNo;
	public String retrievalReferenceNumber;
	

	public CardSecurityData() {
		fields.put("cvv2","");
		fields.put("validDate","");
		fields.put("IDCardNo","");
		fields.put("phoneNo","");
		fields.put("checkCode","");
	}

	/**
	 * Empties every value but leaves mode as it was, so a cleared object still encodes whichever
	 * tag set the last setter chose.
	 */
	public void clearFields(){
		fields.put("cvv2","");
		fields.put("validDate","");
		fields.put("IDCardNo","");
		fields.put("phoneNo","");
		fields.put("checkCode","");
	}

	public void setCvv2(String mCvv2) {
		this.mode = 1;
		fields.put("cvv2",mCvv2);
	}

	public  HashMap<String, String> getFields() {
		return fields;
	}

	public void setValidDate(String mValidDate) {
		this.mode = 1;
		fields.put("validDate",mValidDate);
	}
	
	/**
	 * Values are turned into bytes with getBytes() in the platform default charset, so a null
	 * stored by a setter throws NullPointerException here. With only setCvv2("123") called, mode
	 * is 1 and the output holds DF13 carrying 123 plus zero-length DF18, DF14 and DF15.
	 */
	public String encodeField55(){
		TlvEntry[] entries = null;
		if(mode==1){
			entries  = new TlvEntry[]{
				new TlvEntry( "DF13", fields.get("cvv2").getBytes()),
				new TlvEntry( "DF18", fields.get("validDate").getBytes()),
				new TlvEntry( "DF14",fields.get("IDCardNo").getBytes()),
				new TlvEntry( "DF15",fields.get("phoneNo").getBytes())
			};
		}else{
			entries  = new TlvEntry[]{
				new TlvEntry( "DF16",fields.get("checkCode").getBytes())
			};
		}
		TlvEncoder encoder = new TlvEncoder();
		byte[] bytes = encoder.encode(entries);
		return IsoUtils.bytesToHex(bytes);
	}
	

	public void setIdCardNo(String mIdCardNo) {
		this.mode = 1;
		fields.put("IDCardNo",mIdCardNo);
	}

	public void setPhoneNo(String mPhoneNo) {
		this.mode = 1;
		fields.put("phoneNo",mPhoneNo);
	}

	public void setCheckCode(String mCheckCode) {
		this.mode = 2;
		fields.put("checkCode",mCheckCode);
	}

	public boolean decodeField51(String field51Value) {
		// A null or empty input changes nothing and returns true. A parse failure returns false
		// and keeps any values set before it.
		if (!TextUtils.isEmpty(field51Value)) {
			try {
				AppLog.log("decode return field51");
				TlvParser parser = new TlvParser();
				TlvEntry[] entries = parser.parse(IsoUtils.hexStringToBytes(field51Value));
				// Tags are applied in order through the setters, so mode ends as the last
				// recognised tag set it. Unknown tags are skipped.
				for (TlvEntry entry : entries) {
					String value = new String(entry.getValue());
					AppLog.log("field51:tag" + entry.getTag());
					if ("DF13".equals(entry.getTag())) {
						setCvv2(value);
					}
					if ("DF18".equals(entry.getTag())) {
						setValidDate(value);
					}
					if ("DF14".equals(entry.getTag())) {
						setIdCardNo(value);
					}
					if ("DF15".equals(entry.getTag())) {
						setPhoneNo(value);
					}
					if ("DF16".equals(entry.getTag())) {
						setCheckCode(value);
					}
					// DF17 lists the tags whose values are to be cleared
					if ("DF17".equals(entry.getTag())) {
						// Only DF13, DF18, DF14 and DF15 can be cleared, each through its setter,
						// which sets mode to 1. For example, a DF17 of DF13|DF15 empties cvv2 and
						// phoneNo.
						String[] tags = value.split("\\|");
						for (String tag2 : tags) {
							if ("DF13".equals(tag2)) {
								setCvv2("");
							}
							if ("DF18".equals(tag2)) {
								setValidDate("");
							}
							if ("DF14".equals(tag2)) {
								setIdCardNo("");
							}
							if ("DF15".equals(tag2)) {
								setPhoneNo("");
							}
						}
						// Stops the loop, so entries after DF17 are never applied.
						break;
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/** The same as clearFields. */
	public void reset() {
		clearFields();
	}

	/** Field 51 (the cardholder checks) as encodeField55 builds it. */
	public String encodeField51() {
		return encodeField55();
	}

	/** The same as encodeField51. */
	public String getCardholderIdCheck() {
		return encodeField55();
	}

	/** The same as decodeField51. */
	public boolean parseCardholderIdCheck(String field51Value) {
		return decodeField51(field51Value);
	}

	/** The same as decodeField51. */
	public boolean parseCheckResult(String field51Value) {
		return decodeField51(field51Value);
	}
}
