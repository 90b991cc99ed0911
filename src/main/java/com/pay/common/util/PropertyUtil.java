package com.pay.common.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read from NAME.properties at the root of the class path, one instance a name. A file
 * that is not there gives an instance with no settings, whose getProperty returns null.
 */
public class PropertyUtil {
	private static final Map<String, PropertyUtil> instances = new HashMap<String, PropertyUtil>();

	private final Properties properties = new Properties();

	private PropertyUtil(String name) {
		try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(name + ".properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (Exception e) {
			properties.clear();
		}
	}

	public static synchronized PropertyUtil getInstance(String name) {
		PropertyUtil util = instances.get(name);
		if (util == null) {
			util = new PropertyUtil(name);
			instances.put(name, util);
		}
		return util;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
