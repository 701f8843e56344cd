/*
 * Writes the undo entries to the given JSON generator as an array of objects, each holding an
 * entry's id and name, in list order.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.undo.UndoInstruction;

import java.io.IOException;
import java.util.List;

public class JsonWriterUndo {
	private JsonGenerator jg;

	public JsonWriterUndo(JsonGenerator jg) {
		super();
		this.jg = jg;
	}

	public void writeUndoEntries(List<UndoInstruction> undoList) throws IOException {
			jg.writeStartArray();
			// Locks the list so code synchronizing on it cannot change it while it is written.
			synchronized (undoList) {
				for (UndoInstruction undo : undoList) {
					jg.writeStartObject();
					jg.writeNumberField("id", undo.getId());
					jg.writeStringField("name", undo.getName());
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
	}
}
