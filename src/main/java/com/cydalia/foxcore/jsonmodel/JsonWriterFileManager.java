/*
 * Writes a directory listing as one JSON object: a "files" array with each file's name, size,
 * modification time and directory flag, followed by the free and total space of a chosen path. The
 * generator comes from the caller, and errors are printed rather than thrown.
 */
package com.cydalia.foxcore.jsonmodel;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

public class JsonWriterFileManager {
	private JsonGenerator jg;
    private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	public JsonWriterFileManager(JsonGenerator jg) {
		this.jg = jg;
	}
	
	public void writeFileList(List<File> files, File freeSpacePath) {
		try {
		       jg.writeStartObject();
		       jg.writeFieldName("files");
		       jg.writeStartArray();
		       // A null or empty list still yields "files":[], so that key is always present.
		       if (files != null) {
		    	   if (!files.isEmpty()) {
				       for (File f : files) {
				    	   jg.writeStartObject();
				    	   jg.writeStringField("name", f.getName());
				    	   // Per java.io.File, size is in bytes and date in milliseconds since the
				    	   // epoch, both 0 for a missing file.
				    	   jg.writeNumberField("size", f.length());
				    	   jg.writeNumberField("date", f.lastModified());
				    	   jg.writeBooleanField("dir", f.isDirectory());
				    	   jg.writeEndObject();
				       }
				       
		    	   }
		       }
		       jg.writeEndArray();
		       if (freeSpacePath != null) {
				       jg.writeNumberField("freespace", freeSpacePath.getUsableSpace());
				       jg.writeNumberField("totalspace", freeSpacePath.getTotalSpace());
		       }
		       jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
