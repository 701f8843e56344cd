/*
 * Keeps a bounded, id-ordered history of undo instructions. undo(id) pops and runs every
 * instruction from the newest back to id, and instructions added during that replay are dropped.
 * After an undo, the next added instruction first discards the remaining history.
 */
package com.cydalia.foxcore.undo;

import ch.qos.logback.classic.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.LoggerFactory;

/**
 * Managing Undo instructions (e.g. to implement UNDO Feature).
 * 
 */
public class UndoManager {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	private List<UndoInstruction> undoList = Collections
			.synchronizedList(new LinkedList<UndoInstruction>());
	private int maxEntries = 20;
	private int curId = 0;
	private boolean ignoreDuringUndo = false;
	private boolean flagClearOnNextAdd = false;

	public void undo(int id) {
		ignoreDuringUndo = true;
		try {
			synchronized (undoList) {
				ListIterator<UndoInstruction> it = undoList
						.listIterator(undoList.size());
				UndoInstruction undo = null;
				while (it.hasPrevious()) {
					undo = it.previous();
					// Example: with ids 3, 4 and 5, undo(4) runs 5 then 4 and leaves 3.
					if (undo.getId() < id) {
						break;
					}
					logger.debug("UNDO:{}:{}", undo.getId(), undo.getName());
					it.remove();
					undo.undo();
					flagClearOnNextAdd = true;
				}
			}
		} finally {
			ignoreDuringUndo = false;
		}
	}

	public void clear() {
		undoList.clear();
	}

	public List<UndoInstruction> getUndoList() {
		return undoList;
	}

	public void addUndoInstruction(UndoInstruction undoInstruction) {
		logger.debug("addUndoInstruction:{}", undoInstruction.getName());
		if (ignoreDuringUndo) {
			return;
		}
		if (flagClearOnNextAdd) {
			undoList.clear();
			flagClearOnNextAdd = false;
		}
		// Ids keep rising; clear does not reset curId.
		undoInstruction.setId(++curId);
		undoList.add(undoInstruction);
		// Only the oldest entry is dropped per add, so with 20 entries the 21st add removes index
		// 0.
		if (undoList.size() > maxEntries) {
			undoList.remove(0);
		}
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
}
