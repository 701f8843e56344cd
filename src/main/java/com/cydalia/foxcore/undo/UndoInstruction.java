package com.cydalia.foxcore.undo;

/**
 * One step that the undo manager can take back.
 */
public abstract class UndoInstruction {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract void undo();
}
