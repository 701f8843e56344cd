/*
 * Records each moved node's former parent id and position, and on undo moves the nodes back
 * through the configuration.
 */
package com.cydalia.foxcore.undo;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.LoggerFactory;

/**
 * Impl. Undo Instruction for Moving Nodes to Fb-Network.
 * 
 */
public class UndoMoveObjects extends UndoInstruction {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	private List<Struct> movedObjects = new LinkedList<Struct>();

	public void addMovedObject(String nodeId, String oldParentId, int oldPos) {
		Struct s = new Struct();
		s.nodeId = nodeId;
		s.oldParentId = oldParentId;
		s.oldPos = oldPos;
		movedObjects.add(s);
	}

	class Struct {
		String nodeId;
		String oldParentId;
		int oldPos;
	}

	@Override
	public void undo() {
		// Reverses moves newest first, the opposite of recording order, so a node moved twice ends
		// at the position recorded by its first move.
		ListIterator<Struct> it = movedObjects
				.listIterator(movedObjects.size());
		while (it.hasPrevious()) {
			Struct s = it.previous();
			logger.debug("move id:" + s.nodeId + ", to " + s.oldParentId
					+ ", pos:" + s.oldPos);
			FoxCoreService.getInstance().getFoxConfiguration()
					.moveFoxNode(s.nodeId, s.oldParentId, s.oldPos, null);
		}
	}
}
