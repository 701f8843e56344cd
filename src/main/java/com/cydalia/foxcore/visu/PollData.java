/*
 * Collects the value changes reported for one session under the object's own lock; hasChanges()
 * tells whether any entries are waiting.
 */
package com.cydalia.foxcore.visu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Value changes of one visu session, collected until the next poll answer.
 */
public class PollData {

	private List<ValueChanged> valueChanged = new ArrayList<ValueChanged>();

	public synchronized void valueChanged(String nodeId, String key, long timestamp, Map<String, Object> values) {
		ValueChanged vc = new ValueChanged();
		vc.nodeId = nodeId;
		vc.key = key;
		vc.values = values;
		valueChanged.add(vc);
	}

	public synchronized boolean hasChanges() {
		return !valueChanged.isEmpty();
	}

	/**
	 * Returns the live list field itself, not a copy, without taking the lock, so later additions
	 * show up in it.
	 */
	public List<ValueChanged> getValueChanged() {
		return valueChanged;
	}

	/**
	 * Entry fields are filled only by valueChanged in the outer class; the values map is kept as
	 * passed.
	 */
	public static class ValueChanged {
		private String nodeId;
		private String key;
		private Map<String, Object> values;

		public String getNodeId() {
			return nodeId;
		}

		public String getKey() {
			return key;
		}

		public Map<String, Object> getValues() {
			return values;
		}
	}
}
