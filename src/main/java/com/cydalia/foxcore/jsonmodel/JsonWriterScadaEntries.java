/*
 * Writes scada entries as a JSON array of flat objects to the generator held from construction,
 * either all entries or only those of one visu. Both public methods open and close the array
 * themselves and pass each chosen entry to a shared private writer.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.visu.ScadaEntry;

import java.io.IOException;
import java.util.List;

public class JsonWriterScadaEntries {
	private JsonGenerator jg;

	public JsonWriterScadaEntries(JsonGenerator jg) {
		super();
		this.jg = jg;
	}
	
	public void writeScadaEntries(List<ScadaEntry> scadaEntries) {
		try {
			jg.writeStartArray();
			// A null list still yields an empty array, because both brackets are written outside
			// this check.
			if(scadaEntries != null) { 
				for(ScadaEntry se : scadaEntries) { 
					writeScadaEntry(jg, se);
				}			
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeScadaEntriesFromVisu(List<ScadaEntry> scadaEntries, String visuId) {
		try {
			jg.writeStartArray();
			if(scadaEntries != null) { 
				for(ScadaEntry se : scadaEntries) { 
					// Only entries whose visu id equals the given one are written; with no match
					// the result is [].
					if(se.getVisuId().equals(visuId)) { 
						writeScadaEntry(jg, se);
					}
				}			
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeScadaEntry(JsonGenerator jg, ScadaEntry se) {
		try {
			jg.writeStartObject();
			jg.writeNumberField("id", se.getId());
			jg.writeNumberField("parentId", se.getParentId());
			jg.writeStringField("visuId", se.getVisuId());
			jg.writeStringField("name", se.getName());
			jg.writeStringField("desc", se.getDesc());
			jg.writeStringField("creator", se.getCreator());
			jg.writeNumberField("cdate", se.getCreationDate());
			jg.writeStringField("lmuser", se.getLastModUser());
			jg.writeNumberField("lmdate", se.getLastModDate());
			// The deleted flag is written as the number 1 or 0, not as a JSON boolean.
			jg.writeNumberField("deleted", (se.isDeleted()) ? 1 : 0);
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
