/*
 * Stores the previous value of one property key per node and, on undo, writes each value back
 * where the current value differs.
 */
package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Impl. Undo Instruction for Setting Property in Fb-Network.
 * 
 */
public class UndoSetProperty extends UndoInstruction {

	/**
	 * Keyed by node id; a repeated addObject for a node replaces its earlier value.
	 */
	private Map<String, String> oldValues = new HashMap<String, String>();
	private String key;

	public void addObject(String nodeId, String oldValue) {
		oldValues.put(nodeId, oldValue);
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void undo() {
		for (String nodeId : oldValues.keySet()) {
			FoxNode node = FoxCoreService.getInstance().getFoxConfiguration()
					.getFoxNode(nodeId);
			// Nodes no longer in the configuration are skipped.
			if (node != null) {
				String curVal = node.getProperty(key).asString();
				String oldValue = oldValues.get(nodeId);
				if (!curVal.equals(oldValue)) {
					FoxCoreService
							.getInstance()
							.getFoxConfiguration()
							.setPropertyValue(nodeId, key, oldValue, null);
				}
			}
		}
	}
}
