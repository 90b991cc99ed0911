/*
 * Holds one ISO 8583 message as public string fields, one per field or sub-field number, each with
 * a plain getter and setter that read and write it unchanged. The only exception is setAmount,
 * which rewrites a yuan amount as 12 digits of fen. Widths and encodings noted on the accessors
 * below are those that IsoMessage defines for the same field numbers.
 */
package com.jalsafen.utils.iso8583;

import java.io.Serializable;

/**
 * The fields of one ISO 8583 message, as text: digits for numeric fields, hex for binary ones
 * (PIN block, IC data, keys, MAC), plain text otherwise. Numbers 571-573, 601-605, 611-613 and
 * 631-632 are the sub-fields of fields 57, 60, 61 and 63. FieldNames maps each field number to
 * these accessors, which MessageBuilder and Iso8583Parser call by reflection.
 */
public class UnionPayBean implements Serializable {
	/** Field 1. */
	public String mti;
	/** Field 2. */
	public String pan;
	/** Field 3. */
	public String processCode;
	/** Field 4. */
	public String amount;
	/** Field 7. */
	public String transmissionDateAndTime;
	/** Field 11. */
	public String systemsTraceAuditNumber;
	/** Field 12. */
	public String timeLocalTransaction;
	/** Field 13. */
	public String dateLocalTransaction;
	/** Field 14. */
	public String dateExpiration;
	/** Field 15. */
	public String dateSettlement;
	/** Field 18. */
	public String merchantType;
	/** Field 22. */
	public String posEntryModeCode;
	/** Field 23. */
	public String cardSequenceNumber;
	/** Field 25. */
	public String posConditionCode;
	/** Field 26. */
	public String posPinCaptureCode;
	/** Field 32. */
	public String aquiringInstitutionId;
	/** Field 33. */
	public String forwardInstitutionId;
	/** Field 35. */
	public String track2;
	/** Field 36. */
	public String track3;
	/** Field 37. */
	public String retrievalReferenceNumber;
	/** Field 38. */
	public String authorizationCode;
	/** Field 39. */
	public String responseCode;
	/** Field 41. */
	public String cardAcceptorTerminalId;
	/** Field 42. */
	public String cardAcceptorId;
	/** Field 43. */
	public String cardAcceptorName;
	/** Field 44. */
	public String additionalResponseData;
	/** Field 48. */
	public String additionalData48;
	/** Field 49. */
	public String currencyCode;
	/** Field 51. */
	public String cardholderIDCheck;
	/** Field 52. */
	public String pin;
	/** Field 53. */
	public String securityControlInfo;
	/** Field 54. */
	public String additionalAmount;
	/** Field 55. */
	public String icSystemRelated;
	/** Field 56. */
	public String errMsg;
	/** Field 59. */
	public String detailInqrng;
	/** Field 60. */
	public String reserved;
	/** Field 61. */
	public String cardholderAuthInfo;
	/** Field 62. */
	public String switchingData;
	/** Field 63. */
	public String finaclNetData;
	/** Field 64. */
	public String mac;
	/** Field 571. */
	public String updateFlag;
	/** Field 572. */
	public String softVersion;
	/** Field 573. */
	public String paramVersion;
	/** Field 601. */
	public String msgTypeCode;
	/** Field 602. */
	public String batchNo;
	/** Field 603. */
	public String netMngInfoCode;
	/** Field 604. */
	public String terminalAbility;
	/** Field 605. */
	public String cardConditionCode;
	/** Field 611. */
	public String sourceBatchNo;
	/** Field 612. */
	public String sourcePosRequestId;
	/** Field 613. */
	public String sourceTranDate;
	/** Field 631. */
	public String operator;
	/** Field 632. */
	public String customField632;

	/**
	 * IsoMessage keeps the message type as field 0, 4 BCD digits, and refuses to pack without it.
	 */
	public String getMti() { return mti; }
	public void setMti(String value) { mti = value; }
	/**
	 * IsoMessage sends field 2 as LLVAR BCD of up to 19 digits; an odd digit count gets a trailing
	 * pad nibble.
	 */
	public String getPan() { return pan; }
	public void setPan(String value) { pan = value; }
	/**
	 * Field 3 is 6 fixed BCD digits, and shorter values are zero-padded on the left.
	 */
	public String getProcessCode() { return processCode; }
	public void setProcessCode(String value) { processCode = value; }
	/**
	 * Returns what setAmount stored: 12 digits of fen after a yuan amount, otherwise the value
	 * exactly as given.
	 */
	public String getAmount() { return amount; }
	/** Field 4 as 12 digits of fen; an amount in yuan ("1000.00" as the repayment and recharge screens keep it, or "1000" as typed) is turned into that form. */
	public void setAmount(String value) {
		// Example: "1000.00" and "1000" both become 100000 fen, stored as 000000100000, and "12.5"
		// becomes 000000001250. A 12-digit value, null, a sign or three decimals fail the pattern
		// and are kept unchanged.
		amount = value != null && value.matches("\\s*\\d{1,11}(\\.\\d{1,2})?\\s*")
				? String.format("%012d", new java.math.BigDecimal(value.trim()).movePointRight(2).longValue()) : value;
	}
	/**
	 * Field 7 is 10 fixed BCD digits.
	 */
	public String getTransmissionDateAndTime() { return transmissionDateAndTime; }
	public void setTransmissionDateAndTime(String value) { transmissionDateAndTime = value; }
	/**
	 * Field 11 is 6 fixed BCD digits.
	 */
	public String getSystemsTraceAuditNumber() { return systemsTraceAuditNumber; }
	public void setSystemsTraceAuditNumber(String value) { systemsTraceAuditNumber = value; }
	/**
	 * Field 12 is 6 fixed BCD digits and field 13 is 4.
	 */
	public String getTimeLocalTransaction() { return timeLocalTransaction; }
	public void setTimeLocalTransaction(String value) { timeLocalTransaction = value; }
	public String getDateLocalTransaction() { return dateLocalTransaction; }
	public void setDateLocalTransaction(String value) { dateLocalTransaction = value; }
	/**
	 * Fields 14 and 15 are 4 fixed BCD digits each.
	 */
	public String getDateExpiration() { return dateExpiration; }
	public void setDateExpiration(String value) { dateExpiration = value; }
	public String getDateSettlement() { return dateSettlement; }
	public void setDateSettlement(String value) { dateSettlement = value; }
	/**
	 * Field 18 is 4 fixed BCD digits.
	 */
	public String getMerchantType() { return merchantType; }
	public void setMerchantType(String value) { merchantType = value; }
	/**
	 * Fields 22 and 23 are 3 fixed digits each, sent in 2 bytes with a leading pad nibble.
	 */
	public String getPosEntryModeCode() { return posEntryModeCode; }
	public void setPosEntryModeCode(String value) { posEntryModeCode = value; }
	public String getCardSequenceNumber() { return cardSequenceNumber; }
	public void setCardSequenceNumber(String value) { cardSequenceNumber = value; }
	/**
	 * Fields 25 and 26 are 2 fixed BCD digits, one byte each.
	 */
	public String getPosConditionCode() { return posConditionCode; }
	public void setPosConditionCode(String value) { posConditionCode = value; }
	public String getPosPinCaptureCode() { return posPinCaptureCode; }
	public void setPosPinCaptureCode(String value) { posPinCaptureCode = value; }
	/**
	 * Fields 32 and 33 are LLVAR BCD of up to 11 digits.
	 */
	public String getAquiringInstitutionId() { return aquiringInstitutionId; }
	public void setAquiringInstitutionId(String value) { aquiringInstitutionId = value; }
	public String getForwardInstitutionId() { return forwardInstitutionId; }
	public void setForwardInstitutionId(String value) { forwardInstitutionId = value; }
	/**
	 * Field 35 allows up to 37 BCD nibbles; IsoMessage turns '=' into D and also accepts hex
	 * letters here.
	 */
	public String getTrack2() { return track2; }
	public void setTrack2(String value) { track2 = value; }
	/**
	 * Field 36 is LLLVAR of up to 104 nibbles, with the same character rules as track 2.
	 */
	public String getTrack3() { return track3; }
	public void setTrack3(String value) { track3 = value; }
	/**
	 * Fields 37 and 38 are fixed text of 12 and 6 bytes, padded with spaces when packed and
	 * trimmed when read.
	 */
	public String getRetrievalReferenceNumber() { return retrievalReferenceNumber; }
	public void setRetrievalReferenceNumber(String value) { retrievalReferenceNumber = value; }
	public String getAuthorizationCode() { return authorizationCode; }
	public void setAuthorizationCode(String value) { authorizationCode = value; }
	/**
	 * Field 39 is 2 characters; IsoMessage.unpack checks it for "00" to choose its error when a
	 * reply is cut short.
	 */
	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String value) { responseCode = value; }
	/**
	 * Fields 41 and 42 are fixed text of 8 and 15 bytes.
	 */
	public String getCardAcceptorTerminalId() { return cardAcceptorTerminalId; }
	public void setCardAcceptorTerminalId(String value) { cardAcceptorTerminalId = value; }
	public String getCardAcceptorId() { return cardAcceptorId; }
	public void setCardAcceptorId(String value) { cardAcceptorId = value; }
	/**
	 * Field 43 is 40 bytes of GBK text, so it holds at most 20 double-byte characters.
	 */
	public String getCardAcceptorName() { return cardAcceptorName; }
	public void setCardAcceptorName(String value) { cardAcceptorName = value; }
	/**
	 * Field 44 is LLVAR text of up to 25 bytes.
	 */
	public String getAdditionalResponseData() { return additionalResponseData; }
	public void setAdditionalResponseData(String value) { additionalResponseData = value; }
	/**
	 * Field 48 is LLLVAR text of up to 512 bytes.
	 */
	public String getAdditionalData48() { return additionalData48; }
	public void setAdditionalData48(String value) { additionalData48 = value; }
	/**
	 * Field 49 is 3 fixed characters.
	 */
	public String getCurrencyCode() { return currencyCode; }
	public void setCurrencyCode(String value) { currencyCode = value; }
	/**
	 * Field 51 is LLLVAR binary given as hex, up to 1024 bytes.
	 */
	public String getCardholderIDCheck() { return cardholderIDCheck; }
	public void setCardholderIDCheck(String value) { cardholderIDCheck = value; }
	/**
	 * Field 52 must be exactly 16 hex digits, which is 8 bytes.
	 */
	public String getPin() { return pin; }
	public void setPin(String value) { pin = value; }
	/**
	 * Field 53 is 16 fixed BCD digits.
	 */
	public String getSecurityControlInfo() { return securityControlInfo; }
	public void setSecurityControlInfo(String value) { securityControlInfo = value; }
	/**
	 * Field 54 is LLLVAR text of up to 40 bytes.
	 */
	public String getAdditionalAmount() { return additionalAmount; }
	public void setAdditionalAmount(String value) { additionalAmount = value; }
	/**
	 * The accessor is spelled ICSystemRelated rather than the field's capitalised name, so callers
	 * that find accessors by name must use this spelling. Field 55 is LLLVAR hex of up to 1024
	 * bytes.
	 */
	public String getICSystemRelated() { return icSystemRelated; }
	public void setICSystemRelated(String value) { icSystemRelated = value; }
	/**
	 * Field 56 is LLLVAR text of up to 512 bytes.
	 */
	public String getErrMsg() { return errMsg; }
	public void setErrMsg(String value) { errMsg = value; }
	/**
	 * Field 59 is LLLVAR text of up to 600 bytes.
	 */
	public String getDetailInqrng() { return detailInqrng; }
	public void setDetailInqrng(String value) { detailInqrng = value; }
	/**
	 * In IsoMessage a whole field 60 takes precedence over sub-fields 601 to 605 when packing.
	 */
	public String getReserved() { return reserved; }
	public void setReserved(String value) { reserved = value; }
	/**
	 * Field 61 holds up to 29 digits, and sub-fields 611 to 613 cover its first 16.
	 */
	public String getCardholderAuthInfo() { return cardholderAuthInfo; }
	public void setCardholderAuthInfo(String value) { cardholderAuthInfo = value; }
	/**
	 * Field 62 is LLLVAR binary as hex, up to 4096 bytes.
	 */
	public String getSwitchingData() { return switchingData; }
	public void setSwitchingData(String value) { switchingData = value; }
	/**
	 * Field 63 holds up to 163 characters: 631 is the first 3 and 632 is the rest.
	 */
	public String getFinaclNetData() { return finaclNetData; }
	public void setFinaclNetData(String value) { finaclNetData = value; }
	/**
	 * Field 64 is 16 hex digits.
	 */
	public String getMac() { return mac; }
	public void setMac(String value) { mac = value; }
	/**
	 * The sub-fields of 57 are text of widths 2, 20 and 20, padded with spaces on the right when
	 * joined.
	 */
	public String getUpdateFlag() { return updateFlag; }
	public void setUpdateFlag(String value) { updateFlag = value; }
	public String getSoftVersion() { return softVersion; }
	public void setSoftVersion(String value) { softVersion = value; }
	public String getParamVersion() { return paramVersion; }
	public void setParamVersion(String value) { paramVersion = value; }
	/**
	 * The sub-fields of 60 are 2, 6, 3, 1 and 1 digits, zero-padded on the left when joined.
	 */
	public String getMsgTypeCode() { return msgTypeCode; }
	public void setMsgTypeCode(String value) { msgTypeCode = value; }
	public String getBatchNo() { return batchNo; }
	public void setBatchNo(String value) { batchNo = value; }
	public String getNetMngInfoCode() { return netMngInfoCode; }
	public void setNetMngInfoCode(String value) { netMngInfoCode = value; }
	public String getTerminalAbility() { return terminalAbility; }
	public void setTerminalAbility(String value) { terminalAbility = value; }
	public String getCardConditionCode() { return cardConditionCode; }
	public void setCardConditionCode(String value) { cardConditionCode = value; }
	/**
	 * The sub-fields of 61 are 6, 6 and 4 digits.
	 */
	public String getSourceBatchNo() { return sourceBatchNo; }
	public void setSourceBatchNo(String value) { sourceBatchNo = value; }
	public String getSourcePosRequestId() { return sourcePosRequestId; }
	public void setSourcePosRequestId(String value) { sourcePosRequestId = value; }
	public String getSourceTranDate() { return sourceTranDate; }
	public void setSourceTranDate(String value) { sourceTranDate = value; }
	/**
	 * 631 is 3 characters; 632 is appended without padding and takes whatever follows when field
	 * 63 is split.
	 */
	public String getOperator() { return operator; }
	public void setOperator(String value) { operator = value; }
	public String getCustomField632() { return customField632; }
	public void setCustomField632(String value) { customField632 = value; }

	@Override
	public String toString() {
		// Shows only the message type, processing code, amount, trace, reference, response code
		// and terminal; card number, track data, PIN block and MAC never appear in it.
		return "UnionPayBean[mti=" + mti + ", processCode=" + processCode + ", amount=" + amount
				+ ", trace=" + systemsTraceAuditNumber + ", rrn=" + retrievalReferenceNumber
				+ ", responseCode=" + responseCode + ", terminal=" + cardAcceptorTerminalId + "]";
	}
}
