/*
 * Immutable description of one value, built by Jackson through the JSON property names on its
 * constructor. Equality and hash both cover all five fields, so descriptions with the same content
 * can be matched in sets and maps.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Description of one (sub-)value of an event or a property: key ("#" is the
 * main value), type (Common.TYPE_*), SI unit, default value and extra data.
 */
public class FoxValueDesc {

	private String key;
	private int type;
	private String unit;
	private String defVal;
	private String data;

	public FoxValueDesc(@JsonProperty("key") String key, @JsonProperty("type") int type,
			@JsonProperty("unit") String unit, @JsonProperty("defVal") String defVal,
			@JsonProperty("data") String data) {
		this.key = key;
		this.type = type;
		this.unit = unit;
		this.defVal = defVal;
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public int getType() {
		return type;
	}

	public String getUnit() {
		return unit;
	}

	public String getDefVal() {
		return defVal;
	}

	public String getData() {
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FoxValueDesc)) {
			return false;
		}
		FoxValueDesc other = (FoxValueDesc) obj;
		// Null-safe comparisons: two descriptions whose unit or default are both null are still
		// equal if the other fields match.
		return type == other.type && Objects.equals(key, other.key) && Objects.equals(unit, other.unit)
				&& Objects.equals(defVal, other.defVal) && Objects.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal descriptions always get equal hashes.
		return Objects.hash(key, type, unit, defVal, data);
	}

}
