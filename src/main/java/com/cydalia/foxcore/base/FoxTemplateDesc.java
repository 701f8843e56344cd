/*
 * Describes a template of input events, output events, properties and enumerations that node
 * descriptors search after their own entries. The constructor is the only way to fill it, and
 * FoxTemplates uses it through Jackson to read .tdesc files. All setters are private, so no
 * outside code can reset its fields. Each list becomes a map keyed as in FoxNodeDesc, and a null
 * or empty list leaves its map null.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FoxTemplateDesc {
	private String id; //ID of the template
	private String name; //additional description
	private String desc; //description

	private Map<String, FoxEventDesc> inDescs = null;
	private Map<String, FoxEventDesc> outDescs = null;
	private Map<String, FoxPropertyDesc> propDescs = null;
	private Map<String, FoxEnumeration> enums = null;

	public FoxTemplateDesc(@JsonProperty("id") String id,@JsonProperty("name") String name,
			@JsonProperty("desc") String desc,
			@JsonProperty("enums")List<FoxEnumeration> enums,
			@JsonProperty("inDescs")List<FoxEventDesc> inDescs,
			@JsonProperty("outDescs")List<FoxEventDesc> outDescs,
			@JsonProperty("propDescs")List<FoxPropertyDesc> propDescs) {
		setId(id);
		setName(name);
		setDesc(desc);
		setInDescs(inDescs);
		setOutDescs(outDescs);
		setPropDescs(propDescs);
		setEnums(enums);
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	private void setDesc(String desc) {
		this.desc = desc;
	}

	public Collection<FoxEnumeration> getEnums() {
		return enums != null ? enums.values() : null;
	}

	private void setEnums(List<FoxEnumeration> enums) {
		if (enums == null || enums.isEmpty()) return;
		// Keyed by name; a later enumeration with the same name replaces the earlier one.
		this.enums = new HashMap<String, FoxEnumeration>(enums.size());
		for(FoxEnumeration e : enums) {
			this.enums.put(e.getName(), e);
		}
	}

	public Collection<FoxEventDesc> getInDescs() {
		return inDescs != null ? inDescs.values() : null;
	}

	private void setInDescs(List<FoxEventDesc> inDescs) {
		if (inDescs == null || inDescs.isEmpty()) return;
		this.inDescs = new LinkedHashMap<String, FoxEventDesc>(inDescs.size());
		for(FoxEventDesc d : inDescs) {
			this.inDescs.put(d.getKey(), d);
		}
	}

	public Collection<FoxEventDesc> getOutDescs() {
		return outDescs != null ? outDescs.values() : null;
	}

	private void setOutDescs(List<FoxEventDesc> outDescs) {
		if (outDescs == null || outDescs.isEmpty()) return;
		this.outDescs = new LinkedHashMap<String, FoxEventDesc>(outDescs.size());
		for(FoxEventDesc d : outDescs) {
			this.outDescs.put(d.getKey(), d);
		}
	}

	public Collection<FoxPropertyDesc> getPropDescs() {
		return propDescs != null ? propDescs.values() : null;
	}

	private void setPropDescs(List<FoxPropertyDesc> propDescs) {
		if (propDescs == null || propDescs.isEmpty()) return;
		this.propDescs = new LinkedHashMap<String, FoxPropertyDesc>(propDescs.size());
		for(FoxPropertyDesc d : propDescs) {
			// Keyed by the value descriptor's key, as in FoxNodeDesc, so a node lookup by that key
			// reaches this entry.
			this.propDescs.put(d.getValueDesc().getKey(), d);
		}
	}

	/**
	 * Returns null both when no enumerations were set and when the name is unknown.
	 */
	public FoxEnumeration getEnumeration(String id) {
		try{
			if (this.enums == null) return null;
			return this.enums.get(id);
		} catch (Exception e) {}
		return null;
	}

	public FoxEventDesc getInDesc(String id) {
		try{
			if (this.inDescs == null) return null;
			return this.inDescs.get(id);
		} catch (Exception e) {}
		return null;
	}

	public FoxEventDesc getOutDesc(String id) {
		try{
			// There is no null check here: when no output events were set the lookup throws inside
			// the try and the catch returns null, the same result the sibling getters reach
			// explicitly.
			return this.outDescs.get(id);
		} catch (Exception e) {}
		return null;
	}

	public FoxPropertyDesc getPropDesc(String id) {
		try{
			if (this.propDescs == null) return null;
			return this.propDescs.get(id);
		} catch (Exception e) {}
		return null;
	}

}
