/*
 * Describes one property of a node or template: a display name, a category, a value descriptor,
 * integer flags and a visib value. FoxNodeDesc and FoxTemplateDesc index it by its value
 * descriptor's key, not by its name. The value descriptor must therefore be set before the
 * descriptor is handed to them.
 */
package com.cydalia.foxcore.base;

public class FoxPropertyDesc {
	private String name;
	private FoxValueDesc valueDesc;
	private int flags;
	private String category;
	private int visib;

	public FoxPropertyDesc() {}

	public FoxPropertyDesc(String name, String category, FoxValueDesc valueDesc, int flags, int visib) {
		this.name = name;
		this.valueDesc = valueDesc;
		this.category = category;
		this.flags = flags;
		this.visib = visib;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FoxValueDesc getValueDesc() {
		return valueDesc;
	}

	public void setValueDesc(FoxValueDesc valueDesc) {
		this.valueDesc = valueDesc;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getVisib() {
		return visib;
	}

	public void setVisib(int visib) {
		this.visib = visib;
	}
}
