package com.cydalia.foxcore.multicore;

/**
 * Carries one registration request: the sender's core id, its remote host and the arrival time in
 * milliseconds. The servlet fills it, the manager receives it, and the timestamp is echoed in the
 * reply.
 */
public class MCRegistrationData {
	private long timestamp;
	private String coreId;
	private String fromHost;
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getCoreId() {
		return coreId;
	}
	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}
	public String getFromHost() {
		return fromHost;
	}
	public void setFromHost(String fromHost) {
		this.fromHost = fromHost;
	}
}
