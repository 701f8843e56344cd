package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a FoxEnumeration: numeric key and display name.
 */
public class FoxEnumEntry {

	private int key;
	private String name;

	public FoxEnumEntry(@JsonProperty("key") int key, @JsonProperty("name") String name) {
		this.key = key;
		this.name = name;
	}

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

}
