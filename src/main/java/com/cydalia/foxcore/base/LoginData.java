/*
 * Per-session state of one configurator login. It holds the versions of descriptions, templates,
 * configuration and connections the session started with, plus its user node, unit converter,
 * host, core key, last poll time and a visibility threshold per node. The creation time is taken
 * in the constructor; the other values are attached later through setters. Thresholds live in a
 * concurrent map, so several threads can read and set them for the same session.
 */
package com.cydalia.foxcore.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session data of a configurator login.
 */
public class LoginData {

	private String sessionId;
	private long timestamp;
	private String descsVersion;
	private String tplsVersion;
	private String configVersion;
	private String connsVersion;
	private long startTimeStamp;
	private List<ConfigEntry> configs;
	private UnitConverter units;
	private FoxNode userNode;
	private String myHost;
	private String coreKey;
	private long lastPollTs;
	// node id -> lowest event visibility sent to this session
	private Map<String, Integer> visibilities = new ConcurrentHashMap<String, Integer>();

	/**
	 * timestamp is set to the current time in milliseconds here and has no setter, so it keeps the
	 * login time.
	 */
	public LoginData(String sessionId, String descsVersion, String tplsVersion, String configVersion,
			String connsVersion, long startTimeStamp) {
		this.sessionId = sessionId;
		this.descsVersion = descsVersion;
		this.tplsVersion = tplsVersion;
		this.configVersion = configVersion;
		this.connsVersion = connsVersion;
		this.startTimeStamp = startTimeStamp;
		this.timestamp = System.currentTimeMillis();
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getDescsVersion() {
		return descsVersion;
	}

	public String getTplsVersion() {
		return tplsVersion;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	public String getConnsVersion() {
		return connsVersion;
	}

	public long getStartTimeStamp() {
		return startTimeStamp;
	}

	public List<ConfigEntry> getConfigs() {
		return configs;
	}

	public void setConfigs(List<ConfigEntry> configs) {
		this.configs = configs;
	}

	public UnitConverter getUnits() {
		return units;
	}

	public void setUnits(UnitConverter units) {
		this.units = units;
	}

	public FoxNode getUserNode() {
		return userNode;
	}

	public void setUserNode(FoxNode userNode) {
		this.userNode = userNode;
	}

	public String getMyHost() {
		return myHost;
	}

	public void setMyHost(String myHost) {
		this.myHost = myHost;
	}

	public String getCoreKey() {
		return coreKey;
	}

	public void setCoreKey(String coreKey) {
		this.coreKey = coreKey;
	}

	public long getLastPollTs() {
		return lastPollTs;
	}

	public void setLastPollTs(long lastPollTs) {
		this.lastPollTs = lastPollTs;
	}

	/**
	 * Returns the visibility threshold set for the node: its events are sent when their visibility is
	 * at least this. 0 (every event) for a node never set.
	 */
	public int getVisibility(String nodeId) {
		Integer vis = visibilities.get(nodeId);
		// With no entry, this falls back to Common.VISIBILITY_TRACE; once set, a node keeps its
		// threshold, as no entry is ever removed.
		return vis != null ? vis : Common.VISIBILITY_TRACE;
	}

	public void setVisibility(String nodeId, int visibility) {
		// Replaces any earlier threshold for the same node id.
		visibilities.put(nodeId, visibility);
	}
}
