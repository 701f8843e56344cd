/*
 * Mutable holder for one object package's descriptive fields: callers fill it through the setters
 * and read it back through the getters. Nothing is validated, defaulted or copied, so unset
 * reference fields stay null and unset numbers stay zero.
 */
package com.cydalia.foxcore.visu;

import org.osgi.framework.Version;

/**
 * Metadata of a SCADA object package (a zip holding scada.properties), its file size and date.
 */
public class ScadaObjectInfo {
	private int id;
	private String name;
	private String symname;
	/**
	 * Held as an OSGi Version, not a string, so two package versions compare by major, minor and
	 * micro number and then by qualifier.
	 */
	private Version version;
	private String type;
	private String desc;
	private Version minFoxObjVersion;
	private String vendor;
	private long fileSize;
	/**
	 * Stays 0 until setCreated is called.
	 */
	private long created;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSymname() {
		return symname;
	}

	public void setSymname(String symname) {
		this.symname = symname;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setMinFoxObjVersion(Version minFoxObjVersion) {
		this.minFoxObjVersion = minFoxObjVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
