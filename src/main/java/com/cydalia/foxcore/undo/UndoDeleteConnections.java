/*
 * Records connections removed by one user action and, on undo, hands each back to the connection
 * manager to add again, in the order they were recorded.
 */
package com.cydalia.foxcore.undo;

import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;

import java.util.LinkedList;
import java.util.List;

/**
 * Impl. Undo Instruction for Deleting Connection Instances.
 * 
 */
public class UndoDeleteConnections extends UndoInstruction {

	private List<FoxConnection> deletedConnections = new LinkedList<FoxConnection>();

	public void addDeletedConnection(FoxConnection conn) {
		deletedConnections.add(conn);
	}

	@Override
	public void undo() {
		for (FoxConnection fc : deletedConnections) {
			FoxCoreService.getInstance().getConnManager().addConnection(fc);
		}
	}

}
