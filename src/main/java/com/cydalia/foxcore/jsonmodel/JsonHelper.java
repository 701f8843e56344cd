/*
 * Writes one-line JSON status replies to a Writer: {"ok":msg}, optionally with a numeric "id", or
 * {"error":msg} with an optional "code". writeStatusMsg picks between them from a Status object.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Status;

import java.io.IOException;
import java.io.Writer;

public class JsonHelper {

	public static void writeErrorMsg(Writer writer, String msg, int errCode) {
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try {
			jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			jg.writeStringField("error", msg);
			// Codes of 1 or below are left out, so errCode 1 yields just {"error":msg}.
			if (errCode > 1) {
				jg.writeNumberField("code", errCode);
			}
			jg.writeEndObject();
			// Closing flushes the output; with Jackson's default factory settings it also closes
			// the writer, so nothing more can be written to it afterwards.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void writeOkMsg(Writer writer, String msg) {
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try {
			jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			jg.writeStringField("ok", msg);
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public static void writeOkMsg(Writer writer, String msg, int id) {
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try {
			jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			jg.writeStringField("ok", msg);
			jg.writeNumberField("id", id);
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static void writeStatusMsg(Writer writer, Status status) {

		// Code 0 means success; any other code, e.g. 5, becomes {"error":text,"code":5}, while
		// code 1 gives no "code" field.
		if (status.getCode() == 0) {
			writeOkMsg(writer,status.getStatusText());
		} else 
			writeErrorMsg(writer, status.getStatusText(),status.getCode());


	}

}
