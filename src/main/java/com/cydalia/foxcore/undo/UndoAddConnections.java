/*
 * Records connections created by one user action and, on undo, asks the connection manager to
 * remove each of them again, in the order they were added.
 */
package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;

import java.util.LinkedList;
import java.util.List;

/**
 * Impl. Undo Instruction for Adding Connection Instances.
 * 
 */
public class UndoAddConnections extends UndoInstruction {

	private List<FoxConnection> addedConnections = new LinkedList<FoxConnection>();

	public void addAddedConnection(FoxConnection conn) {
		addedConnections.add(conn);
	}

	@Override
	public void undo() {
		for (FoxConnection fc : addedConnections) {
			FoxCoreService.getInstance().getConnManager().removeConnection(fc);
		}
	}
}
