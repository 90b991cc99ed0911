/*
 * Turns reply bytes into a UnionPayBean: IsoMessage unpacks them, then the message type is checked
 * and, when a converter is given, the MAC in field 64. Only after that is each present field
 * copied into a new bean by reflection, through the setter that FieldNames maps to its number.
 * Every check runs before the bean exists, so a rejected reply never yields a partial bean.
 */
package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.codec.FieldNames;
import com.jalsafen.utils.iso8583.codec.IsoException;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.MsgTypeWhitelist;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reads a reply that the back end sent in IsoMessage's layout into a UnionPayBean, through the
 * setters that FieldNames names (field 0, the message type, goes to setMti).
 */
public class Iso8583Parser {

	/**
	 * With a converter, a reply that carries field 64 must carry the MAC that the converter
	 * computes for it: a different one throws ItemIndexException(64), none from the converter
	 * ItemIndexException(1). A message type that is not a reply the app knows throws
	 * IsoException(notDefinedKey).
	 */
	public static UnionPayBean parse(byte[] data, TextConverter macConverter) {
		IsoMessage msg = IsoMessage.unpack(data);
		if (!MsgTypeWhitelist.isKnownType(msg.getField(0))) {
			throw new IsoException(IsoException.notDefinedKey);
		}
		String mac = msg.getField(64);
		// Without a converter, or without field 64, no MAC is checked.
		if (macConverter != null && mac != null) {
			byte[] expected = IsoMessage.macBytes(macConverter.convert(IsoUtils.bytesToHex(msg.getMacData())));
			if (!Arrays.equals(expected, IsoUtils.hexStringToBytes(mac))) {
				throw new ItemIndexException(64);
			}
		}
		UnionPayBean bean = new UnionPayBean();
		bean.setMti(msg.getField(0));
		for (int n : msg.fieldNumbers()) {
			String setter = FieldNames.setterNames.get(n);
			// Fields with no setter name are skipped.
			if (setter == null) {
				continue;
			}
			try {
				// The setter must be public and take one String; any reflective failure, including
				// an exception thrown by the setter itself, becomes IsoException(notDefinedKey).
				Method method = UnionPayBean.class.getMethod(setter, String.class);
				method.invoke(bean, msg.getField(n));
			} catch (ReflectiveOperationException e) {
				throw new IsoException(IsoException.notDefinedKey);
			}
		}
		return bean;
	}
}
