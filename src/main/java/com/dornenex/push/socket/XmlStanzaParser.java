/*
 * Pulls id, stream namespace, body and recipient out of a push message string into a Stanza.
 * parseXml strips every angle bracket and then offers each of eight field names to setField. Only
 * four of those names change the Stanza. Each value comes from extractValue, which returns an
 * empty string whenever its search fails.
 */
package com.dornenex.push.socket;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import com.dornenex.push.model.Stanza;
import com.dornenex.push.settings.store.PushSettings;

/**
 * 解析xml报文中的字段
 */
public final class XmlStanzaParser {
	private static String tag = "SocketCore";
	public static Stanza message = new Stanza();
	private static ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			System.out.println("心跳服务连接成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			System.out.println("心跳服务连接断开");
		}
	};

	public XmlStanzaParser() {
	}

	/**
	 * Fills the passed Stanza in place and returns that same object. Any name other than the four
	 * matched here leaves it unchanged.
	 */
	public static Stanza setField(String resource, String param, Stanza mesage) {

		if (param.equalsIgnoreCase("id")) {
			mesage.setId(extractValue(resource, param));
			// The id is also copied into the static PushSettings.cachedValue, which is shared
			// beyond this call.
			PushSettings.cachedValue = mesage.getId();
			System.out.println(mesage.getId() + "idddd");
		} else if (param.equalsIgnoreCase("xmlns:stream")) {
			mesage.setXmlns(extractValue(resource, param));
			System.out.println(mesage.getXmlns() + "xmlll");
		} else if (param.equalsIgnoreCase("body")) {
			mesage.setBody(extractValue(resource, param));
		} else if (param.equalsIgnoreCase("to")) {
			mesage.setTo(extractValue(resource, param));
		}

		return mesage;
	}

	private static String extractValue(String resource, String param) {

		String return_value = "";
		try {
			if (param.equalsIgnoreCase("body")) {
				int point = resource.indexOf(param);
				// The value starts right after the first "body" and ends one character before the
				// next "body". For example, "<body>hi</body>" becomes "bodyhi/body", which gives
				// "hi". Without a second "body", substring throws and the result stays empty.
				return_value = resource.substring(point + 1 + 3, resource.indexOf(param, point + 1) - 1);
			} else {
				int p_initial = resource.indexOf(param);
				if (p_initial < 0) {
					return return_value;
				}
				// The value is the text between the first pair of single quotes after the name, so
				// "id='abc'" gives "abc".
				int first_token_p = resource.indexOf("'", p_initial);
				int end_token_p = resource.indexOf("'", first_token_p + 1);
				System.out.println(first_token_p + "he" + end_token_p);
				return_value = resource.substring(first_token_p + 1, end_token_p);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return return_value;
	}

	/**
	 * The list's order sets the order in which fields are filled.
	 */
	public static void parseXml(String value, Stanza message) {
		ArrayList<String> paremeters = new ArrayList<String>();
		paremeters.add("xmlns");
		paremeters.add("to");
		paremeters.add("xmlns:stream");
		paremeters.add("version");
		paremeters.add("from");
		paremeters.add("xml");
		paremeters.add("id");
		paremeters.add("body");

		// 去掉尖括号
		String value_Revised = value.replace("<", "");
		value_Revised = value_Revised.replace(">", "");

		System.out.println(value_Revised);

		for (int value_i = 0; value_i < paremeters.size(); value_i++) {
			setField(value_Revised, paremeters.get(value_i).toString(), message);
		}
	}
}
