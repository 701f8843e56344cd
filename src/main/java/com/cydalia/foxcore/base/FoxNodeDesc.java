/*
 * Describes one node type: identifying text, the class to instantiate, its OSGi bundle, and keyed
 * tables of input events, output events, properties and enumerations. Each table setter turns a
 * list into a map keyed by the entry's key. A null or empty list returns before touching the map,
 * so an earlier table stays in place. Event and property lookups check the node's own map first,
 * then each attached template in list order. A node entry therefore shadows a template entry with
 * the same key, and an earlier template shadows a later one.
 */
package com.cydalia.foxcore.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

public class FoxNodeDesc {
	private String id; //ID of the node (no classes!)
	private String desc; //This is the description
	private String version; //version of the node
	private String name; //additional description
	private String manuf; //manufacturer
	private String path; //path of the node in the tree
	private Class<?> nodeClass; //actual node class to instantiate.
	/**
	 * Starts as an empty list so lookups can loop at once; setTemplateDescs stores the caller's
	 * list itself rather than a copy.
	 */
	private List<FoxTemplateDesc> tplDescs = new ArrayList<FoxTemplateDesc>();
	/**
	 * These maps stay null until a non-empty list is set, and their getters then return null, not
	 * an empty collection.
	 */
	private Map<String, FoxEventDesc> inDescs = null;
	private Map<String, FoxEventDesc> outDescs = null;
	private Map<String, FoxPropertyDesc> propDescs = null;
	private Map<String, FoxEnumeration> enums = null;
	private int flags;
	private String sysTag;
	private Bundle bundle;

	public FoxNodeDesc(String id) {
		this.id = id;
	}

	public FoxNodeDesc(String id, String name, String desc) {
		this.id = id;
		this.name = name;
		this.desc = desc;
	}

	public FoxNodeDesc(String id, String name, String desc, String path, String manuf,
			String version) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.path = path;
		this.manuf = manuf;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getManuf() {
		return manuf;
	}

	public void setManuf(String manuf) {
		this.manuf = manuf;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Collection<FoxEventDesc> getInDescs() {
		// Returns a live view of the map's values, in the order the list gave them.
		return inDescs != null ? inDescs.values() : null;
	}

	public void setInDescs(List<FoxEventDesc> inDescs) {
		// An empty list returns early, so it cannot clear descriptors set by an earlier call.
		if (inDescs == null || inDescs.isEmpty()) return;
		this.inDescs = new LinkedHashMap<String, FoxEventDesc>(inDescs.size());
		for(FoxEventDesc d : inDescs) {
			// With a repeated key the later descriptor wins but keeps the first one's position;
			// for example [a1, b, a2] iterates as a2, b.
			this.inDescs.put(d.getKey(), d);
		}
	}

	/**
	 * Any exception during the search, such as the loop over a null template list after
	 * setTemplateDescs(null), is swallowed and reported as null, the same as not found.
	 */
	public FoxEventDesc getInDesc(String id) {
		try{
			if (this.inDescs != null) {
				FoxEventDesc ed = this.inDescs.get(id);
				if (ed != null) return ed;
			}
			// try templates
			for(FoxTemplateDesc td : this.tplDescs) {
				FoxEventDesc ed = td.getInDesc(id);
				if (ed != null) return ed;
			}
		} catch (Exception e) {}
		return null;
	}

	public Collection<FoxEventDesc> getOutDescs() {
		return outDescs != null ? outDescs.values() : null;
	}

	public void setOutDescs(List<FoxEventDesc> outDescs) {
		if (outDescs == null || outDescs.isEmpty()) return;
		this.outDescs = new LinkedHashMap<String, FoxEventDesc>(outDescs.size());
		for(FoxEventDesc d : outDescs) {
			this.outDescs.put(d.getKey(), d);
		}
	}

	public FoxEventDesc getOutDesc(String id) {
		try{
			if (this.outDescs != null) {
				FoxEventDesc d = this.outDescs.get(id);
				if (d != null) return d;
			}
			// try templates
			for(FoxTemplateDesc td : this.tplDescs) {
				FoxEventDesc ed = td.getOutDesc(id);
				if (ed != null) return ed;
			}
		} catch (Exception e) {}
		return null;
	}

	public Collection<FoxPropertyDesc> getPropDescs() {
		return propDescs != null ? propDescs.values() : null;
	}

	public void setPropDescs(List<FoxPropertyDesc> propDescs) {
		if (propDescs == null || propDescs.isEmpty()) return;
		this.propDescs = new LinkedHashMap<String, FoxPropertyDesc>(propDescs.size());
		for(FoxPropertyDesc d : propDescs) {
			// Properties are keyed by their value descriptor's key, not by their name, so
			// getPropertyDesc and getDefaultProperty must be called with that key; a property
			// without a value descriptor throws here.
			this.propDescs.put(d.getValueDesc().getKey(), d);
		}
	}

	public FoxPropertyDesc getPropertyDesc(String id) {
		try{
			if (this.propDescs != null) {
				FoxPropertyDesc pd = this.propDescs.get(id);
				if (pd != null) return pd;
			}
			// try templates
			for(FoxTemplateDesc td : this.tplDescs) {
				FoxPropertyDesc pd = td.getPropDesc(id);
				if (pd != null) return pd;
			}
		} catch (Exception e) {}
		return null;
	}

	public List<FoxTemplateDesc> getTemplateDescs() {
		return tplDescs;
	}

	public void setTemplateDescs(List<FoxTemplateDesc> tplDescs) {
		this.tplDescs = tplDescs;
	}

	public Class<?> getNodeClass() {
		return nodeClass;
	}

	/**
	 * Only FoxNode subclasses can be set, although the getter hands back Class<?>.
	 */
	public void setNodeClass(Class<? extends FoxNode> nodeClass) {
		this.nodeClass = nodeClass;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getSysTag() {
		return sysTag;
	}

	public void setSysTag(String sysTag) {
		this.sysTag = sysTag;
	}

	public Collection<FoxEnumeration> getEnums() {
		return enums != null ? enums.values() : null;
	}

	public void setEnums(List<FoxEnumeration> enums) {
		if (enums == null || enums.isEmpty()) return;
		// Enumerations are keyed by name in a HashMap, so getEnums has no set order, and there is
		// no template fallback for them.
		this.enums = new HashMap<String, FoxEnumeration>(enums.size());
		for(FoxEnumeration e : enums) {
			this.enums.put(e.getName(), e);
		}
	}

	public List<String> getTemplateIds() {
		// Returns null rather than an empty list when there are no templates, otherwise the ids in
		// template order.
		if (tplDescs == null || tplDescs.isEmpty()) return null;
		List<String>  tpls = new ArrayList<String>();
		for(FoxTemplateDesc td : tplDescs) {
			tpls.add(td.getId());
		}
		return tpls;
	}

	/**
	 * Returns the properties default value.
	 * @param key the property key
	 * @return the default value object or null
	 */
	public Object getDefaultProperty(String key) {
		FoxPropertyDesc pd = null;
		// make sure actual props are checked first!
		if (this.propDescs != null) {
			pd = this.propDescs.get(key);
			// A node property found here is returned even when its default is null, so a template
			// default for the same key is never consulted.
			if (pd != null) return pd.getValueDesc().getDefVal();
		}

		// Unlike getPropertyDesc, nothing is caught here, so this guards the loop against a null
		// template list.
		if (this.tplDescs == null) return null;

		// try templates
		for(FoxTemplateDesc td : this.tplDescs) {
			if (td.getPropDescs() == null) continue;
			pd = td.getPropDesc(key);
			if (pd != null) return pd.getValueDesc().getDefVal();
		}
		return null;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}
