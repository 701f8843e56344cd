/*
 * Mutable record of one system or alarm message: its text, time, duration, severity, originating
 * node id and acknowledgement state. All fields are set and read through plain accessors that
 * store whatever value they are given.
 */
package com.cydalia.foxcore.base;

/**
 * System or alarm message: severity 1 info, 2 warning, 3 error, 4 alarm, 5 fatal.
 */
public class FoxMessage {
	private int id;
	private String msg;
	private long timestamp;
	private long duration;
	/**
	 * Meant to hold 1 to 5 as listed above; setSeverity stores any int as passed.
	 */
	private int severity;
	/**
	 * Whether the message must be confirmed. confirmedTs and confirmedUserId record when and by
	 * whom; they stay 0 and null until their setters are called.
	 */
	private boolean needAck;
	private String nodeId;
	private long confirmedTs;
	private String confirmedUserId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public boolean isNeedAck() {
		return needAck;
	}

	public void setNeedAck(boolean needAck) {
		this.needAck = needAck;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public long getConfirmedTs() {
		return confirmedTs;
	}

	public void setConfirmedTs(long confirmedTs) {
		this.confirmedTs = confirmedTs;
	}

	public String getConfirmedUserId() {
		return confirmedUserId;
	}

	public void setConfirmedUserId(String confirmedUserId) {
		this.confirmedUserId = confirmedUserId;
	}
}
