package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Impl. Undo Instruction for Adding Nodes to Fb-Network.
 * 
 */
public class UndoAddObjects extends UndoInstruction {

	private List<String> addedObjects = new LinkedList<String>();

	public void addAddedObject(String nodeId) {
		// Duplicate ids are ignored, so each node id is passed on at most once.
		if (!addedObjects.contains(nodeId)) {
			addedObjects.add(nodeId);
		}
	}

	@Override
	public void undo() {
		// only the nodes without an added parent (the parent removes them)
		List<FoxNode> checkList = FoxCoreService.getInstance()
				.getFoxConfiguration()
				.getBaseNodeCollection(addedObjects.toArray(new String[0]));
		// On a null collection undo returns without removing anything.
		if (checkList == null) {
			return;
		}
		for (FoxNode node : checkList) {
			FoxCoreService.getInstance().getFoxConfiguration()
					.removeFoxNode(node.getId());
		}
	}
}
