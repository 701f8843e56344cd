package com.cydalia.foxcore.base;

/**
 * Result of an operation: a code (0 = OK, 1 = error, 100-103 = licence warnings) and a text.
 */
public class Status {

	private int code;
	private String statusText;

	public Status(int code) {
		this.code = code;
	}

	public Status(int code, String statusText) {
		this.code = code;
		this.statusText = statusText;
	}

	public int getCode() {
		return code;
	}

	public String getStatusText() {
		return statusText;
	}
}
