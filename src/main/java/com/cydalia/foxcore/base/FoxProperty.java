/*
 * Holds one keyed, timestamped value and converts it on demand through Common.getValueAsType. The
 * int, long, double, float and boolean forms give 0 or false when the conversion yields null. The
 * String and byte[] forms pass null through.
 */
package com.cydalia.foxcore.base;

public class FoxProperty {

	private String key;
	private long timestamp;
	private Object value;

	public FoxProperty() {}

	public FoxProperty(String key) {
		this.key = key;
	}

	public FoxProperty(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int asInt() {
		Integer i = (Integer) Common.getValueAsType(this.value, Common.TYPE_INT);
		// A null from the conversion becomes 0, so callers cannot tell a missing value from a real
		// zero.
		return i != null ? i : 0;
	}

	public long asLong() {
		Long i = (Long) Common.getValueAsType(this.value, Common.TYPE_LONG);
		return i != null ? i : 0;
	}

	public String asString() {
		return (String) Common.getValueAsType(this.value, Common.TYPE_STRING);
	}

	public byte[] asBytes() {
		return (byte[]) Common.getValueAsType(this.value, Common.TYPE_BYTES);
	}

	public double asDouble() {
		Double i = (Double)Common.getValueAsType(this.value, Common.TYPE_DOUBLE);
		return i != null ? i : 0;
	}

	public float asFloat() {
		Float i = (Float)Common.getValueAsType(this.value, Common.TYPE_FLOAT);
		return i != null ? i : 0;
	}

	public boolean asBoolean() {
		Boolean i = (Boolean)Common.getValueAsType(this.value, Common.TYPE_BOOLEAN);
		return i != null ? i : false;
	}


	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("key:[");
		sb.append(this.key);
		sb.append("], value=");
		// A null value prints as nothing after "value=", e.g. key k gives "key:[k], value=".
		if (this.value != null)
			sb.append(this.value.toString());
		return sb.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
