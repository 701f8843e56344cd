/*
 * Collects change records into typed lists so that a whole batch of changes can be serialized as
 * one JSON object. Each synchronized recording method, such as foxNodeAdded or foxEventDispached,
 * wraps its arguments in a small inner-class record and appends it to the list for that kind.
 * Entries of one kind therefore keep the order of the calls. Bean getters and setters expose the
 * lists directly. hasChanges reports whether anything was recorded at all, counting the newConfig
 * flag. Config entries have no recording method and arrive only through the list accessors.
 */
package com.cydalia.foxcore.listeners;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.ConfigEntry;
import com.cydalia.foxcore.base.FoxBundleManager;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxMessage;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.jsonmodel.HexSerializer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Jackson leaves out properties that are null or empty collections, so a Changes with only a few
 * kinds filled serializes to just those lists.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Changes {
	/**
	 * Public change-kind codes 0 to 3. The int type fields of FoxBundleEvent and FoxMsgEvent hold
	 * whatever number the caller passes.
	 */
	public final static int TYPE_CHANGED = 0;
	public final static int TYPE_ADDED = 1;
	public final static int TYPE_REMOVED = 2;
	public final static int TYPE_CONFIRMED = 3;
	
	/**
	 * One list per kind of change. LinkedList gives cheap appends, and the recording methods in
	 * this class only ever add at the end.
	 */
	private List<FoxNodeAdded> nodesAdded = new LinkedList<FoxNodeAdded>();
	private List<FoxNodeRemoved> nodesRemoved = new LinkedList<FoxNodeRemoved>();
	private List<FoxNodeMoved> nodesMoved = new LinkedList<FoxNodeMoved>();
	private List<FoxNodeRenamed> nodesRenamed = new LinkedList<FoxNodeRenamed>();
	private List<FoxPropertyChanged> propsChanged = new LinkedList<FoxPropertyChanged>();
	private List<FoxSingleNodeDescChanged> singleNodeDescChanged = new LinkedList<FoxSingleNodeDescChanged>();
	private List<FoxNodeDescAdded> nodeDescAdded = new LinkedList<FoxNodeDescAdded>();
	private List<FoxNodeDescRemoved> nodeDescRemoved = new LinkedList<FoxNodeDescRemoved>();
	private List<FoxTplDescChanged> tplDescChanged = new LinkedList<FoxTplDescChanged>();
	private List<FoxEventDispached> events = new LinkedList<FoxEventDispached>();
	private List<InEventDispached> inEvents = new LinkedList<InEventDispached>();
	private List<ValuesRequested> valsRequested = new LinkedList<ValuesRequested>();
	private List<FoxConnAdded> connAdded = new LinkedList<FoxConnAdded>();
	private List<FoxConnRemoved> connRemoved = new LinkedList<FoxConnRemoved>();
	private List<ConfigEntry> configsChanged = new LinkedList<ConfigEntry>();
	private List<FoxBundleEvent> bundleEvents = new LinkedList<FoxBundleEvent>();
	private List<FoxMsgEvent> msgEvents = new LinkedList<FoxMsgEvent>();
	
	/**
	 * Raised by setNewConfig and never lowered by any method here, so once set it keeps hasChanges
	 * true for the life of this object.
	 */
	private boolean newConfig = false;
	
	public boolean hasChanges(){
		// Returns false only when all seventeen lists are empty and newConfig is false. A single
		// entry in any list, or the flag alone, makes it true.
		if(nodesAdded.isEmpty() && nodesRemoved.isEmpty() && nodesMoved.isEmpty() && nodesRenamed.isEmpty() && msgEvents.isEmpty() && propsChanged.isEmpty() && valsRequested.isEmpty() && events.isEmpty() && inEvents.isEmpty()
				&&singleNodeDescChanged.isEmpty() && nodeDescAdded.isEmpty() && nodeDescRemoved.isEmpty() && tplDescChanged.isEmpty()
				&& connAdded.isEmpty() && connRemoved.isEmpty() && configsChanged.isEmpty() && bundleEvents.isEmpty() && !newConfig){
			return false;
		}
		return true;
	}
	
	//Node Added
	public synchronized void foxNodeAdded(FoxNode parent, FoxNode newNode, int pos){
		// A null parent is recorded as the id "root". For example, foxNodeAdded(null, n, 0) yields
		// parent "root", pos 0 and the FoxNode n itself, not just its id.
		FoxNodeAdded fna = new FoxNodeAdded();
		fna.node = newNode;
		fna.parent = (parent==null?"root":parent.getId());
		fna.pos = pos;
		nodesAdded.add(fna);
	}

	/**
	 * Returns the live list, not a copy. The recording methods lock this object while appending,
	 * so a reader iterating at the same time is coordinated with them only if it locks the same
	 * object.
	 */
	public List<FoxNodeAdded> getNodesAdded() {
		return nodesAdded;
	}

	/**
	 * Swaps the list reference without taking the lock. Later recordings append to the new list.
	 */
	public void setNodesAdded(List<FoxNodeAdded> nodesAdded) {
		this.nodesAdded = nodesAdded;
	}

	public class FoxNodeAdded{
		private String parent;
		private FoxNode node;
		private int pos;
		public String getParent() {
			return parent;
		}
		public void setParent(String parent) {
			this.parent = parent;
		}
		public FoxNode getNode() {
			return node;
		}
		public void setNode(FoxNode node) {
			this.node = node;
		}
		public int getPos() {
			return pos;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
	}	
	
	//Node Removed
	public synchronized void foxNodeRemoved(FoxNode parent, FoxNode node){
		// Unlike foxNodeAdded, only the removed node's id is kept. node must be non-null because
		// getId is called on it, while a null parent again becomes "root".
		FoxNodeRemoved f = new FoxNodeRemoved();
		f.node = node.getId();
		f.parent = (parent==null?"root":parent.getId());
		nodesRemoved.add(f);
	}

	public List<FoxNodeRemoved> getNodesRemoved() {
		return nodesRemoved;
	}

	public void setNodesRemoved(List<FoxNodeRemoved> nodesRemoved) {
		this.nodesRemoved = nodesRemoved;
	}

	public class FoxNodeRemoved{
		private String parent;
		private String node;
		public String getParent() {
			return parent;
		}
		public void setParent(String parent) {
			this.parent = parent;
		}
		public String getNode() {
			return node;
		}
		public void setNode(String node) {
			this.node = node;
		}
	}		
	
	//Node Moved
	public synchronized void foxNodeMoved(FoxNode parent, FoxNode node, int pos){
		// Records the node id, the given parent's id (null gives "root") and pos exactly as
		// passed. Nothing here checks pos against the parent's children.
		FoxNodeMoved f = new FoxNodeMoved();
		f.node = node.getId();
		f.parent = (parent==null?"root":parent.getId());
		f.pos = pos;
		nodesMoved.add(f);
	}

	public List<FoxNodeMoved> getNodesMoved() {
		return nodesMoved;
	}

	public void setNodesMoved(List<FoxNodeMoved> nodesMoved) {
		this.nodesMoved = nodesMoved;
	}

	public class FoxNodeMoved{
		private String parent;
		private String node;
		private int pos;
		public String getParent() {
			return parent;
		}
		public void setParent(String parent) {
			this.parent = parent;
		}
		public String getNode() {
			return node;
		}
		public void setNode(String node) {
			this.node = node;
		}
		public int getPos() {
			return pos;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
	}	
	
	//Node Renamed
	public synchronized void foxNodeRenamed(FoxNode node){
		// Id, name and description are read from the node at call time. A later rename therefore
		// produces a separate record rather than altering this one.
		FoxNodeRenamed f = new FoxNodeRenamed();
		f.setNodeId(node.getId());
		f.setName(node.getName());
		f.setDesc(node.getDesc());
		nodesRenamed.add(f);
	}
	public List<FoxNodeRenamed> getNodesRenamed() {
		return nodesRenamed;
	}

	public void setNodesRenamed(List<FoxNodeRenamed> nodesRenamed) {
		this.nodesRenamed = nodesRenamed;
	}

	public class FoxNodeRenamed{
		private String nodeId;
		private String name;
		private String desc;
		public String getNodeId() {
			return nodeId;
		}
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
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
	}
	
	//foxPropertyChanged
	public synchronized void foxPropertyChanged(String nodeId, String key, String newValue){
		// The new value already arrives as a String. nodeId is assigned to the field directly
		// because the record's setter for it is named setNode.
		FoxPropertyChanged f = new FoxPropertyChanged();
		f.nodeId = nodeId;
		f.setKey(key);
		f.setValue(newValue);
		propsChanged.add(f);
	}

	public List<FoxPropertyChanged> getPropsChanged() {
		return propsChanged;
	}

	public void setPropsChanged(List<FoxPropertyChanged> propsChanged) {
		this.propsChanged = propsChanged;
	}

	public class FoxPropertyChanged{
		private String key;
		private String value;
		private String nodeId;
		
		public String getNodeId() {
			return nodeId;
		}

		public void setNode(String nodeId) {
			this.nodeId = nodeId;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
	
	//ValuesRequested
	public synchronized void valuesRequested(FoxNode node, UnitConverter units){
		// Input, output and property values are fetched from the node at the moment of this call,
		// converted through units with Common.VISIBILITY_INFO as the visibility argument. The
		// record thus reflects the node at request time.
		ValuesRequested f = new ValuesRequested();
		f.nodeId = node.getId();
		f.inVals = node.getInputValueList(units, Common.VISIBILITY_INFO);
		f.outVals = node.getOutputValueList(units, Common.VISIBILITY_INFO);
		f.propVals = node.getPropertyValues(units, Common.VISIBILITY_INFO);
		
		valsRequested.add(f);
	}

	/**
	 * Bean naming exposes this getter as the JSON property valuesRequested, while the field and
	 * its setter use the name valsRequested.
	 */
	public List<ValuesRequested> getValuesRequested() {
		return valsRequested;
	}

	public void setValsRequested(List<ValuesRequested> valsRequested) {
		this.valsRequested = valsRequested;
	}

	/**
	 * One node's values: its id, input and output FoxValue lists, and a String-keyed property map.
	 */
	public class ValuesRequested{
		private String nodeId;
		private List<FoxValue> inVals;
		private List<FoxValue> outVals;
		private Map<String, Object> propVals;
		
		public void SetNodeId(String nodeId){
			this.nodeId = nodeId;
		}
		
		public String getNodeId(){
			return nodeId;
		}
		
		public List<FoxValue> getInVals() {
			return inVals;
		}
		public void setInVals(List<FoxValue> inVals) {
			this.inVals = inVals;
		}
		public List<FoxValue> getOutVals() {
			return outVals;
		}
		public void setOutVals(List<FoxValue> outVals) {
			this.outVals = outVals;
		}
		public Map<String, Object> getPropVals() {
			return propVals;
		}
		public void setPropVals(Map<String, Object> propVals) {
			this.propVals = propVals;
		}
	}	
	
	//foxEventDispached
	public synchronized void foxEventDispached(String nodeId, String key, long timestamp, int prio, Map<String, Object> values){
		// The values map is stored by reference. Changes the caller makes to it afterwards show up
		// in this record until it is serialized.
		FoxEventDispached e = new FoxEventDispached();
		e.setNodeId(nodeId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setPrio(prio);
		e.setValues(values);
		events.add(e);
	}

	public List<FoxEventDispached> getEvents() {
		return events;
	}

	public void setEvents(List<FoxEventDispached> events) {
		this.events = events;
	}

	/**
	 * Outgoing event record. ts and prio hold the caller's timestamp and priority unchanged.
	 */
	public class FoxEventDispached{
		private String nodeId;
		private String key;
		private long ts;
		private int prio;
		private Map<String, Object> values;
		public String getNodeId() {
			return nodeId;
		}
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public long getTs() {
			return ts;
		}
		public void setTs(long timestamp) {
			this.ts = timestamp;
		}
		public int getPrio() {
			return prio;
		}
		public void setPrio(int prio) {
			this.prio = prio;
		}
		/**
		 * Jackson writes this map through HexSerializer instead of its default map handling.
		 */
		@JsonSerialize(using=HexSerializer.class)
		public Map<String, Object> getValues() {
			return values;
		}
		public void setValues(Map<String, Object> values) {
			this.values = values;
		}
	}
	
	//foxInEventDispached
	public synchronized void foxInEventDispached(String nodeId, String key, long timestamp, int prio, Map<String, Object> values){
		// Same fields as foxEventDispached, but kept in the separate inEvents list so the
		// serialized output keeps the two kinds apart.
		InEventDispached e = new InEventDispached();
		e.setNodeId(nodeId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setPrio(prio);
		e.setValues(values);
		inEvents.add(e);
	}

	public List<InEventDispached> getInEvents() {
		return inEvents;
	}

	public void setInEvents(List<InEventDispached> inEvents) {
		this.inEvents = inEvents;
	}

	public class InEventDispached{
		private String nodeId;
		private String key;
		private long ts;
		private int prio;
		private Map<String, Object> values;
		public String getNodeId() {
			return nodeId;
		}
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public long getTs() {
			return ts;
		}
		public void setTs(long timestamp) {
			this.ts = timestamp;
		}
		public int getPrio() {
			return prio;
		}
		public void setPrio(int prio) {
			this.prio = prio;
		}
		@JsonSerialize(using=HexSerializer.class)
		public Map<String, Object> getValues() {
			return values;
		}
		public void setValues(Map<String, Object> values) {
			this.values = values;
		}
	}	
	
	//foxSingleNodeDescChanged
	public synchronized void foxSingleNodeDescChanged(String nodeId, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs){
		// Records the node's event and property descriptor lists, keyed by node id and stored as
		// given.
		FoxSingleNodeDescChanged c = new FoxSingleNodeDescChanged();
		c.setNodeId(nodeId);
		c.setInDescs(inDescs);
		c.setOutDescs(outDescs);
		c.setPropDescs(propDescs);
		singleNodeDescChanged.add(c);
	}

	public List<FoxSingleNodeDescChanged> getSingleNodeDescChanged() {
		return singleNodeDescChanged;
	}

	public void setSingleNodeDescChanged(List<FoxSingleNodeDescChanged> singleNodeDescChanged) {
		this.singleNodeDescChanged = singleNodeDescChanged;
	}

	public class FoxSingleNodeDescChanged{
		private String nodeId;
		private List<FoxEventDesc> inDescs;
		private List<FoxEventDesc> outDescs;
		private List<FoxPropertyDesc> propDescs;
		
		public String getNodeId() {
			return nodeId;
		}
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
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
	
	//foxNodeDescAdded
	public synchronized void foxNodeDescAdded(FoxNodeDesc nodeDesc){
		// Keeps the whole FoxNodeDesc object, not just an id.
		FoxNodeDescAdded c = new FoxNodeDescAdded();
		c.setNodeDesc(nodeDesc);
		nodeDescAdded.add(c);
	}

	public List<FoxNodeDescAdded> getNodeDescAdded() {
		return nodeDescAdded;
	}

	public void FoxNodeDescAdded(List<FoxNodeDescAdded> nodeDescAdded) {
		this.nodeDescAdded = nodeDescAdded;
	}

	public class FoxNodeDescAdded{
		private FoxNodeDesc nodeDesc;
		public FoxNodeDesc getNodeDesc() {
			return nodeDesc;
		}
		public void setNodeDesc(FoxNodeDesc nodeDesc) {
			this.nodeDesc = nodeDesc;
		}
	}
	
	//foxNodeDescRemoved
	public synchronized void foxNodeDescRemoved(String nodeDescId){
		// Only the id of the removed descriptor is kept, as foxNodeRemoved keeps only a node id.
		FoxNodeDescRemoved c = new FoxNodeDescRemoved();
		c.setNodeDescId(nodeDescId);
		nodeDescRemoved.add(c);
	}

	public List<FoxNodeDescRemoved> getNodeDescRemoved() {
		return nodeDescRemoved;
	}

	public void FoxNodeDescRemoved(List<FoxNodeDescRemoved> nodeDescRemoved) {
		this.nodeDescRemoved = nodeDescRemoved;
	}

	public class FoxNodeDescRemoved{
		private String nodeDescId;

		public String getNodeDescId() {
			return nodeDescId;
		}

		public void setNodeDescId(String nodeDescId) {
			this.nodeDescId = nodeDescId;
		}
	}
	
	//foxTplDescChanged
	public synchronized void foxTplDescChanged(String tplId, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs,
			List<FoxPropertyDesc> propDescs, List<FoxEnumeration> enums){
		// Like foxSingleNodeDescChanged, but keyed by a template id and also carrying the
		// enumerations list.
		FoxTplDescChanged c = new FoxTplDescChanged();
		c.setTplId(tplId);
		c.setInDescs(inDescs);
		c.setOutDescs(outDescs);
		c.setPropDescs(propDescs);
		c.setEnums(enums);
		tplDescChanged.add(c);
	}

	public List<FoxTplDescChanged> getTplDescChanged() {
		return tplDescChanged;
	}

	public void setTplDescChanged(List<FoxTplDescChanged> tplDescChanged) {
		this.tplDescChanged = tplDescChanged;
	}

	public class FoxTplDescChanged{
		private String tplId;
		private List<FoxEventDesc> inDescs;
		private List<FoxEventDesc> outDescs;
		private List<FoxPropertyDesc> propDescs;
		private List<FoxEnumeration> enums;
		
		public String getTplId() {
			return tplId;
		}
		public void setTplId(String tplId) {
			this.tplId = tplId;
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
		public List<FoxEnumeration> getEnums() {
			return enums;
		}
		public void setEnums(List<FoxEnumeration> enums) {
			this.enums = enums;
		}
	}
	
	public List<FoxConnAdded> getConnAdded() {
		return connAdded;
	}

	public void setConnAdded(List<FoxConnAdded> connAdded) {
		this.connAdded = connAdded;
	}

	public synchronized void foxConnAdded(FoxConnection foxConn){
		// Keeps the FoxConnection object itself, here and in foxConnRemoved. A removal record
		// therefore carries the full connection rather than an id.
		FoxConnAdded c = new FoxConnAdded();
		c.setFoxConn(foxConn);
		connAdded.add(c);
	}
	
	public class FoxConnAdded{
		private FoxConnection foxConn;

		public FoxConnection getFoxConn() {
			return foxConn;
		}

		public void setFoxConn(FoxConnection foxConn) {
			this.foxConn = foxConn;
		}
	}

	public List<FoxConnRemoved> getConnRemoved() {
		return connRemoved;
	}

	public void setConnRemoved(List<FoxConnRemoved> connRemoved) {
		this.connRemoved = connRemoved;
	}
	
	public synchronized void foxConnRemoved(FoxConnection foxConn){
		FoxConnRemoved c = new FoxConnRemoved();
		c.setFoxConn(foxConn);
		connRemoved.add(c);
	}

	public class FoxConnRemoved{
		private FoxConnection foxConn;

		public FoxConnection getFoxConn() {
			return foxConn;
		}

		public void setFoxConn(FoxConnection foxConn) {
			this.foxConn = foxConn;
		}
	}

	/**
	 * No recording method feeds this list. Entries come only from code that appends to the
	 * returned list or passes a list to setConfigsChanged.
	 */
	public List<ConfigEntry> getConfigsChanged() {
		return configsChanged;
	}

	public void setConfigsChanged(List<ConfigEntry> configs) {
		this.configsChanged = configs;
	}
 
	public boolean isNewConfig(){
		return newConfig;
	}
	
	/**
	 * Takes no argument and does not lock. Nothing in this class clears the flag again.
	 */
	public void setNewConfig(){
		newConfig = true;
	}
	
	public List<FoxBundleEvent> getBundleEvents() {
		return bundleEvents;
	}

	public void setBundleEvents(List<FoxBundleEvent> bundleEvents) {
		this.bundleEvents = bundleEvents;
	}
	
	
	/**Callback für ein Bundle-Event
	 */
	public synchronized void foxBundleChanged(FoxBundleManager.BundleInfo bundleInfo, int type){
		// type is stored as passed. This class does not compare it with TYPE_CHANGED through
		// TYPE_CONFIRMED.
		FoxBundleEvent c = new FoxBundleEvent();
		c.setBundleInfo(bundleInfo);
		c.setType(type);
		bundleEvents.add(c);
	}
	
	public class FoxBundleEvent{
		private FoxBundleManager.BundleInfo bundleInfo;
		private int type;
		public FoxBundleManager.BundleInfo getBundleInfo() {
			return bundleInfo;
		}
		public void setBundleInfo(FoxBundleManager.BundleInfo bundleInfo) {
			this.bundleInfo = bundleInfo;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	
	public List<FoxMsgEvent> getMsgEvents(){
		return msgEvents;
	}
	
	public void setMsgEvents(List<FoxMsgEvent> events){
		msgEvents = events;
	}
	
	public synchronized void foxMsgEvent(int type, FoxMessage message){
		// Pairs the caller's int type with the message object, both stored unchanged in call
		// order.
		FoxMsgEvent e = new FoxMsgEvent();
		e.setType(type);
		e.setMessage(message);
		msgEvents.add(e);
	}
	
	public class FoxMsgEvent {
		private int type;
		private FoxMessage message;
		public FoxMessage getMessage() {
			return message;
		}
		public void setMessage(FoxMessage message) {
			this.message = message;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	
}
