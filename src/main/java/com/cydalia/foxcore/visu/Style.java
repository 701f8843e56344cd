package com.cydalia.foxcore.visu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Style properties of one visu page or object.
 */
public class Style {

	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @return the property keys, null when the style has none
	 */
	public Set<String> getKeys() {
		return properties.isEmpty() ? null : properties.keySet();
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}
}
