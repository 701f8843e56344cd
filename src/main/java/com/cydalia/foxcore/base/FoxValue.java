package com.cydalia.foxcore.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Value carried by a FoxEvent: the event key, a timestamp and the sub-values
 * by sub-key. The main value has the sub-key "#".
 */
public class FoxValue {

	private String key;
	private long timestamp;
	private Map<String, Object> values;

	public FoxValue(String key) {
		this.key = key;
		this.values = new HashMap<String, Object>();
	}

	/**
	 * Creates a value with the given main value
	 */
	public FoxValue(String key, Object value) {
		this(key);
		this.values.put("#", value);
	}

	/**
	 * Creates a value with the given map of sub-values (the map itself is
	 * kept)
	 */
	public FoxValue(String key, Map<String, Object> values) {
		this.key = key;
		this.values = values;
	}

	public String getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	/**
	 * Returns the main value (sub-key "#")
	 */
	public Object getValue() {
		return values.get("#");
	}

	public Object getValue(String subKey) {
		return values.get(subKey);
	}

	/**
	 * Sets the main value (sub-key "#")
	 */
	public void setValue(Object value) {
		values.put("#", value);
	}

	public void setValue(String subKey, Object value) {
		values.put(subKey, value);
	}

	public int asInt() {
		Integer i = (Integer) Common.getValueAsType(getValue(), Common.TYPE_INT);
		return i != null ? i : 0;
	}

	public String asString() {
		return (String) Common.getValueAsType(getValue(), Common.TYPE_STRING);
	}

	@Override
	public String toString() {
		return "key:[" + key + "], ts=" + timestamp + ", values=" + values;
	}

}
