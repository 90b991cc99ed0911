/*
 * Maps field numbers to the names of a bean's setter and getter, kept as two static tables that
 * are filled once when the class loads. MessageBuilder uses a field number as the key into
 * getterNames to find the method it calls through reflection. Both maps hold the same keys:
 * standard numbers up to 103 and a custom group numbered from 571 to 632. Any number missing from
 * getterNames makes MessageBuilder leave that field out of the message.
 */
package com.jalsafen.utils.iso8583.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * 域类型表，可以存放更多信息，比如说明等
 */

public class FieldNames {
	/**
	 * 存放setXXX方法
	 */
	public static final Map<Integer, String> setterNames = new HashMap<Integer, String>();
	/**
	 * 存放getXXX方法
	 */
	public static final Map<Integer, String> getterNames = new HashMap<Integer, String>();

	static {
		// Setter names are stored as plain strings, and nothing checks at load time that a bean
		// declares them. A misspelt name only shows up when a caller looks the method up
		// reflectively.
		setterNames.put(1,"setMti");
		setterNames.put(2,"setPan");
		setterNames.put(3,"setProcessCode");
		// Field 4 maps to getAmount on the getter side, which MessageBuilder casts to String, so
		// the bean's amount getter must return text.
		setterNames.put(4,"setAmount");
		setterNames.put(7,"setTransmissionDateAndTime");
		setterNames.put(11,"setSystemsTraceAuditNumber");
		setterNames.put(12,"setTimeLocalTransaction");
		setterNames.put(13,"setDateLocalTransaction");
		setterNames.put(14,"setDateExpiration");
		setterNames.put(15,"setDateSettlement");
		setterNames.put(18,"setMerchantType");
		setterNames.put(22,"setPosEntryModeCode");
		setterNames.put(23,"setCardSequenceNumber");
		setterNames.put(25,"setPosConditionCode");
		setterNames.put(26,"setPosPinCaptureCode");
		setterNames.put(32,"setAquiringInstitutionId");
		setterNames.put(33,"setForwardInstitutionId");
		setterNames.put(35,"setTrack2");
		setterNames.put(36,"setTrack3");
		setterNames.put(37,"setRetrievalReferenceNumber");
		setterNames.put(38,"setAuthorizationCode");
		setterNames.put(39,"setResponseCode");
		setterNames.put(41,"setCardAcceptorTerminalId");
		setterNames.put(42,"setCardAcceptorId");
		setterNames.put(43,"setCardAcceptorName");
		setterNames.put(44,"setAdditionalResponseData");
		setterNames.put(48,"setAdditionalData48");
		setterNames.put(49,"setCurrencyCode");
		setterNames.put(51,"setCardholderIDCheck");
		setterNames.put(52,"setPin");
		setterNames.put(53,"setSecurityControlInfo");
		setterNames.put(54,"setAdditionalAmount");
		setterNames.put(55,"setICSystemRelated"); 
		setterNames.put(56,"setErrMsg");
		setterNames.put(59,"setDetailInqrng"); 
		setterNames.put(60,"setReserved");
		setterNames.put(61,"setCardholderAuthInfo");
		setterNames.put(62,"setSwitchingData");
		setterNames.put(63,"setFinaclNetData");
		setterNames.put(64,"setMac");
		setterNames.put(70,"setNetwk_mgmt_info_code");
		setterNames.put(90,"setOriginalDataElements");
		setterNames.put(96,"setMsg_security_code");
		setterNames.put(100,"setRcvg_inst_id_code");
		setterNames.put(102,"setAccountId1");
		setterNames.put(103,"setAccountId2");
		//自定义
		setterNames.put(571,"setUpdateFlag");
		// Keys from 571 up are ordinary ints here, and nothing in this class limits the key range.
		setterNames.put(572,"setSoftVersion");
		setterNames.put(573,"setParamVersion");
		setterNames.put(601,"setMsgTypeCode");
		setterNames.put(602,"setBatchNo");
		setterNames.put(603,"setNetMngInfoCode");
		setterNames.put(604,"setTerminalAbility");
		setterNames.put(605,"setCardConditionCode");
		setterNames.put(611,"setSourceBatchNo");
		setterNames.put(612,"setSourcePosRequestId");
		setterNames.put(613,"setSourceTranDate");
		setterNames.put(631,"setOperator");
		setterNames.put(632,"setCustomField632");
		
		// Getter entries mirror the setter entries key for key, with get in place of set. Adding a
		// field needs a put in both maps, but MessageBuilder reads only this one.
		getterNames.put(1,"getMti");
		getterNames.put(2,"getPan");
		getterNames.put(3,"getProcessCode");
		getterNames.put(4,"getAmount");
		getterNames.put(7,"getTransmissionDateAndTime");
		getterNames.put(11,"getSystemsTraceAuditNumber");
		getterNames.put(12,"getTimeLocalTransaction");
		getterNames.put(13,"getDateLocalTransaction");
		getterNames.put(14,"getDateExpiration");
		getterNames.put(15,"getDateSettlement");
		getterNames.put(18,"getMerchantType");
		getterNames.put(22,"getPosEntryModeCode");
		getterNames.put(23,"getCardSequenceNumber");
		getterNames.put(25,"getPosConditionCode");
		getterNames.put(26,"getPosPinCaptureCode");
		getterNames.put(32,"getAquiringInstitutionId");
		getterNames.put(33,"getForwardInstitutionId");
		getterNames.put(35,"getTrack2");
		getterNames.put(36,"getTrack3");
		getterNames.put(37,"getRetrievalReferenceNumber");
		getterNames.put(38,"getAuthorizationCode");
		getterNames.put(39,"getResponseCode");
		getterNames.put(41,"getCardAcceptorTerminalId");
		getterNames.put(42,"getCardAcceptorId");
		getterNames.put(43,"getCardAcceptorName");
		getterNames.put(44,"getAdditionalResponseData");
		getterNames.put(48,"getAdditionalData48");
		getterNames.put(49,"getCurrencyCode");
		getterNames.put(51,"getCardholderIDCheck");
		getterNames.put(52,"getPin");
		getterNames.put(53,"getSecurityControlInfo");
		getterNames.put(54,"getAdditionalAmount");
		getterNames.put(55,"getICSystemRelated"); 
		getterNames.put(56,"getErrMsg");
		getterNames.put(59,"getDetailInqrng"); 
		getterNames.put(60,"getReserved");
		getterNames.put(61,"getCardholderAuthInfo");
		getterNames.put(62,"getSwitchingData");
		getterNames.put(63,"getFinaclNetData");
		getterNames.put(64,"getMac");
		getterNames.put(70,"getNetwk_mgmt_info_code");
		getterNames.put(90,"getOriginalDataElements");
		getterNames.put(96,"getMsg_security_code");
		getterNames.put(100,"getRcvg_inst_id_code");
		getterNames.put(102,"getAccountId1");
		getterNames.put(103,"getAccountId2");
		//自定义
		getterNames.put(571,"getUpdateFlag");
		getterNames.put(572,"getSoftVersion");
		getterNames.put(573,"getParamVersion");
		// Keys 601 and 602 appear in every transaction table in MessageBuilder, so these getters
		// are consulted for all twelve registered types.
		getterNames.put(601,"getMsgTypeCode");
		getterNames.put(602,"getBatchNo");
		getterNames.put(603,"getNetMngInfoCode");
		getterNames.put(604,"getTerminalAbility");
		getterNames.put(605,"getCardConditionCode");
		getterNames.put(611,"getSourceBatchNo");
		getterNames.put(612,"getSourcePosRequestId");
		getterNames.put(613,"getSourceTranDate");
		// Key 631 appears in eight of MessageBuilder's twelve tables, so getOperator is read for
		// SIGN_IN, SETTLE, PURCHASE and others.
		getterNames.put(631,"getOperator");
		getterNames.put(632,"getCustomField632");

	}
	
}
