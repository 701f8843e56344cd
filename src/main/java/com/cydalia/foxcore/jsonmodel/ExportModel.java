/*
 * Jackson data holder describing an exported node type: identity and text fields, an integer flags
 * value, template ids, enumerations and the in-event, out-event and property descriptor lists.
 * Instances are built either through the no-arg constructor plus setters or through the
 * constructor whose parameters carry JSON names, and the getters expose the same values for
 * serialization; the class itself holds no logic.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;

import java.util.List;

public class ExportModel {
    private String id;
    private String name;
    private String desc;
    private String path;
    
    private String implClass;
    private String manuf;
    private List<String> templateIds;
    private int flags;
    private String sysTag;
    private List<FoxEnumeration> enums;
    private List<FoxEventDesc> inDescs;
    private List<FoxEventDesc> outDescs;
    private List<FoxPropertyDesc> propDescs;
    

    /**
     * Leaves every reference field null and flags at 0 until the setters fill them.
     */
    public ExportModel() {
    	super();
	}
    
	public ExportModel(@JsonProperty("id") String id,
	    	@JsonProperty("name")  String name,
	    	@JsonProperty("desc")  String desc,
	    	@JsonProperty("path")  String path,
	    	@JsonProperty("implClass")  String implClass,
	    	@JsonProperty("manuf")  String manuf,
	     	@JsonProperty("templateIds") List<String> templateIds,	    	
	    	@JsonProperty("flags")  int flags,
	    	@JsonProperty("sysTag")  String sysTag,
	       @JsonProperty("enums") List<FoxEnumeration> enums,
	       @JsonProperty("inDescs") List<FoxEventDesc> inDescs,
	       @JsonProperty("outDescs") List<FoxEventDesc> outDescs,
	       @JsonProperty("propDescs") List<FoxPropertyDesc> propDescs) {
		this.id = id;
	    this.name = name;
	    this.desc = desc;
	    this.path = path;
	    this.implClass = implClass;
	    this.manuf = manuf;
	    this.templateIds = templateIds;
	    this.flags = flags;
	    this.sysTag =sysTag;
		// The three descriptor lists are stored through their setters while the other fields are
		// assigned directly, so logic added to those setters runs here too; every list is kept by
		// reference as passed, including null.
		setInDescs(inDescs);
		setOutDescs(outDescs);
		setPropDescs(propDescs);
		this.enums = enums;
	}
    
    public void createExportDescriptions() {
    	
    }
    

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImplClass() {
		return implClass;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

	public String getManuf() {
		return manuf;
	}

	public void setManuf(String manuf) {
		this.manuf = manuf;
	}

	public List<String> getTemplateIds() {
		return templateIds;
	}

	public void setTemplateIds(List<String> templateIds) {
		this.templateIds = templateIds;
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

	public List<FoxEnumeration> getEnums() {
		return enums;
	}

	public void setEnums(List<FoxEnumeration> enums) {
		this.enums = enums;
	}


	public List<FoxEventDesc> getInDescs() {
		return inDescs;
	}

	public void setInDescs(List<FoxEventDesc> inDescs) {
		this.inDescs = inDescs;
	}

	public List<FoxEventDesc> getOutDescs() {
		return outDescs;
	}

	public void setOutDescs(List<FoxEventDesc> outDescs) {
		this.outDescs = outDescs;
	}

	public List<FoxPropertyDesc> getPropDescs() {
		return propDescs;
	}

	public void setPropDescs(List<FoxPropertyDesc> propDescs) {
		this.propDescs = propDescs;
	}
    
 
	}
