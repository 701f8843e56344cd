/*
 * Tree-shaped JSON model of a configured node, read back from the saved configuration format: each
 * node carries its id, name, optional description, the id of its node description, child nodes,
 * event and property descriptors, and a map of property values. Children nest recursively through
 * the same class, mirroring the nested "foxNodes" arrays that JsonWriterConfigSave emits.
 */
package com.cydalia.foxcore.jsonmodel;

import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FoxNodeModel {
    private String id;
    private String name;
    private String desc;
    private String descId;
    /**
     * Starts as an empty list so getFoxNodes returns non-null for leaf nodes, unless setFoxNodes
     * is given null.
     */
    private List<FoxNodeModel> fNodes = new ArrayList<FoxNodeModel>();
    private List<FoxEventDesc> inDescs;
    private List<FoxEventDesc> outDescs;
    private List<FoxPropertyDesc> propDescs;
    private Map <String, Object> propVals = null;
    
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
    public String getDescId() {
        return descId;
    }
    public void setDescId(String descId) {
        this.descId = descId;
    }
    /**
     * The accessor pair is named foxNodes, not fNodes, so the bean property matches the "foxNodes"
     * JSON key.
     */
    public List<FoxNodeModel> getFoxNodes() {
        return fNodes;
    }
    public void setFoxNodes(List<FoxNodeModel> fNodes) {
        this.fNodes = fNodes;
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
    public Map<String, Object> getPropVals() {
        return propVals;
    }
    
	public void setPropVals(Map<String, Object> propVals) {
		this.propVals = propVals;
	}
 
}
