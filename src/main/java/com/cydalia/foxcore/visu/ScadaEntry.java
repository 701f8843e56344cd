/*
 * Mutable record of one SCADA page's metadata. It holds its id and parent id, the visu it belongs
 * to, name and description, who created and last changed it and when, and a deleted flag. All
 * fields are read and written through plain accessors without checks.
 */
package com.cydalia.foxcore.visu;

/**
 * Metadata of one SCADA page.
 */
public class ScadaEntry {
	private int id;
	/**
	 * Holds an int id like the entry's own id; nothing here checks that such an entry exists.
	 */
	private int parentId;
	private String visuId;
	private String name;
	private String desc;
	private String creator;
	private long creationDate;
	private String lastModUser;
	private long lastModDate;
	/**
	 * A flag rather than removal, so a page marked deleted still keeps all its other metadata.
	 */
	private boolean deleted;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getVisuId() {
		return visuId;
	}

	public void setVisuId(String visuId) {
		this.visuId = visuId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastModUser() {
		return lastModUser;
	}

	public void setLastModUser(String lastModUser) {
		this.lastModUser = lastModUser;
	}

	public long getLastModDate() {
		return lastModDate;
	}

	public void setLastModDate(long lastModDate) {
		this.lastModDate = lastModDate;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
