/*
 * Turns an Iso8583Message into packed bytes. The static table picks, for each transaction type,
 * which field numbers to fill. FieldNames.getterNames maps each number to a getter name, and
 * reflection calls that getter on the message's UnionPayBean. Field 0 gets the type code from
 * MsgTypeMap, and only getter results that are neither null nor empty are set on an IsoMessage,
 * which is then packed with the supplied TextConverter.
 */
package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.codec.FieldNames;
import com.jalsafen.utils.iso8583.codec.MsgTypeMap;
import com.jalsafen.utils.iso8583.codec.TransType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 报文帮助类
 */

public class MessageBuilder {
	
	/**
	 * 报文类型和可用的域定义
	 */
	private static Map<TransType,int[]> fieldNumbersByType = new HashMap<TransType,int[]>();
		
	static {
		// Each array lists the field numbers read for one transaction type, in the order
		// buildMessage walks them. Numbers such as 571 or 601 are looked up in FieldNames like any
		// other key.
		fieldNumbersByType.put(TransType.SIGN_IN, new int[]{11, 41, 42, 571, 572, 573, 601, 602, 603, 631});
		
		fieldNumbersByType.put(TransType.SETTLE, new int[]{11, 12, 13, 15, 32, 41, 42, 48, 49, 601, 602, 603, 631});
		
		fieldNumbersByType.put(TransType.PURCHASE, new int[]{2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 51, 52, 53, 55,
				601, 602, 603, 604, 605, 631, 632, 64});
		
		fieldNumbersByType.put(TransType.SIGNATURE, new int[]{3, 4, 11, 37, 41, 42, 55, 601, 602, 62});
		
		fieldNumbersByType.put(TransType.PURCHASE_VOID, new int[]{2, 3, 4, 11, 14, 22, 23, 25, 35, 37, 38, 41, 42, 49, 52, 53,
				601, 602, 603, 604, 605, 611, 612});
		
		fieldNumbersByType.put(TransType.BALANCE, new int[]{2, 3, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 52, 53, 55,
				601, 602, 603, 604, 605, 631, 64});
		
		fieldNumbersByType.put(TransType.CREDIT_CARD_PAY, new int[]{3, 4, 11, 14, 22, 23, 25, 35, 41, 42, 48, 49, 52, 53, 55,
				601, 602, 603, 604, 605, 611, 64});
		
		//IC卡参数查询
		fieldNumbersByType.put(TransType.IC_PK_PARAM_QUERY, new int[]{41, 42, 601, 602, 603, 62, 631});
		//IC卡参数下载
		fieldNumbersByType.put(TransType.IC_PK_PARAM_DOWNLOAD, new int[]{41, 42, 601, 602, 603, 62, 631});
		//IC卡参数下载结束
		fieldNumbersByType.put(TransType.IC_PK_PARAM_FINISH, new int[]{41, 42, 601, 602, 603, 631});

		//手机充值
		fieldNumbersByType.put(TransType.MOBILE_CHARGE, new int[]{3, 4, 11, 22, 35, 37, 41, 42, 48, 49, 52, 53, 601, 602, 64});
		
		//身份证识别
		fieldNumbersByType.put(TransType.ID_RECOGNIZE, new int[]{2, 3, 4, 11, 14, 25, 37, 41, 42, 51, 601, 602, 631, 632, 64});
		
	}

	/**
	 * The type returned by getIsoData must be one registered in the static block, because the
	 * array fetched for it is iterated without a null check.
	 */
	public static byte[] buildMessage(Iso8583Message message, TextConverter textConverter) throws Exception{
		TransType transType = message.getIsoData();
		IsoMessage msg = new IsoMessage();
		UnionPayBean unionPay = null;
		Method method = null;
		String value = "";
		int[] fieldNumbers = fieldNumbersByType.get(transType);
		msg.setField(0, MsgTypeMap.typeCodes.get(transType));
		for(int i=0; i < fieldNumbers.length; i++){
			int fieldNumber = fieldNumbers[i];
			unionPay = message.getUnionPay();
			Class c = unionPay.getClass();
			// A field number with no registered getter name gives an empty value, so that field is
			// skipped.
			String methodName = FieldNames.getterNames.get(fieldNumber);
			if(methodName != null){
				try {
					method = c.getMethod(methodName);
				} catch (SecurityException e) {
					e.printStackTrace();
					method = null;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					method = null;
				}
				try {
					// The result is cast to String, so every mapped getter on the bean must return
					// a String or null. Reflection failures are printed and leave the field out.
					value = (String) method.invoke(unionPay);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					value = "";
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					value = "";
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					value = "";
				}
			}else {
				value = "";
			}
			// Null and empty strings are both treated as absent. For example, if getOperator
			// returns an empty string for SIGN_IN, field 631 is not sent.
			if(value != null && !"".equals(value)){
				msg.setField(fieldNumber,value);
			}
		}
		return msg.pack(textConverter);
	}
	
}
