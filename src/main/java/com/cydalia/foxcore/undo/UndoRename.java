/*
 * Holds one node's previous name and description, and on undo renames that node back to them
 * through the configuration.
 */
package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxCoreService;

/**
 * Impl. Undo Instruction for Renaming Nodes in Fb-Network.
 * 
 */
public class UndoRename extends UndoInstruction {

	private String nodeId;
	private String oldName;
	private String oldDesc;

	/**
	 * A second call replaces the stored node and values.
	 */
	public void addObject(String nodeId, String oldName, String oldDesc) {
		this.nodeId = nodeId;
		this.oldName = oldName;
		this.oldDesc = oldDesc;
	}

	@Override
	public void undo() {
		FoxCoreService
				.getInstance()
				.getFoxConfiguration()
				.renameFoxNode(nodeId, oldName, oldDesc);
	}
}
