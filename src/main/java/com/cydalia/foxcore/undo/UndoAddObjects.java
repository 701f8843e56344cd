package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxCoreService;

import java.util.LinkedList;
import java.util.List;

/**
 * Impl. Undo Instruction for Adding Nodes to Fb-Network.
 * 
 */
public class UndoAddObjects extends UndoInstruction {

	private List<String> addedObjects = new LinkedList<String>();

	public void addAddedObject(String nodeId) {
		if (!addedObjects.contains(nodeId)) {
			addedObjects.add(nodeId);
		}
	}

	@Override
	public void undo() {
		List<String> checkList = new LinkedList<String>();
		if (addedObjects.size() != 1) {
			for (String id : addedObjects) {
				for (String id2 : addedObjects) {
					if (!id.equals(id2)
							&& !FoxCoreService.getInstance()
									.getFoxConfiguration()
									.containsParent(id, id2)) {
						if (!checkList.contains(id)) {
							checkList.add(id);
						}
					}
				}
			}
		} else {
			checkList.addAll(addedObjects);
		}
		for (String id : checkList) {
			FoxCoreService.getInstance().getFoxConfiguration()
					.removeFoxNode(id);
		}
	}
}
