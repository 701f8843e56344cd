/*
 * Mutable record of one stored configuration file (its name, file size and date), each set and
 * read through plain accessors without checks.
 */
package com.cydalia.foxcore.base;

/**
 * One stored configuration file of ./data/configs.
 */
public class ConfigEntry {

	private String name;
	private long fileSize;
	private long date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
