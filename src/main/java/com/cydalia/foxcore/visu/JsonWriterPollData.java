/*
 * Writes one poll response object whose optional values array lists, for each changed node, its id
 * i and a v object holding a single entry named by the change's key. Booleans are sent as 1 or 0
 * and byte arrays as hex strings; I/O errors propagate to the caller.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonWriterPollData {
	
	private JsonGenerator jg;
	
	public JsonWriterPollData(JsonGenerator jg) {
		super();
		this.jg = jg;
	}

	public void writePollData(PollData pollData) throws IOException {

			jg.writeStartObject();	
			
			// No values field is written when nothing changed, so the result is {}.
			if (pollData.getValueChanged() != null && !pollData.getValueChanged().isEmpty()) {
				List<String> removeFromClients = new ArrayList<String>();
				
				jg.writeFieldName("values");
				jg.writeStartArray();
			
				for (PollData.ValueChanged vc : pollData.getValueChanged()) {
					jg.writeStartObject();
					
					jg.writeStringField("i", vc.getNodeId());
					
					jg.writeFieldName("v");
					jg.writeStartObject();
					
					if (vc.getValues() != null && !vc.getValues().isEmpty()) {
						boolean first = true;
						for (String key : vc.getValues().keySet()) {
							// The inner object for the key opens on the first map entry; the map
							// is non-empty here, so it is always closed after the loop.
							if (first) {
								jg.writeFieldName(vc.getKey());
		
								jg.writeStartObject();
								first = false;
							}				
							
							Object val = vc.getValues().get(key);
							if (val != null) {
								if (val instanceof Boolean) {
									boolean b = (Boolean) val;
									jg.writeNumberField(key, b ? 1 : 0);
									continue;
								}
								if (val instanceof byte[]) {
									jg.writeObjectField(key, FoxUtils.toHexString((byte[])val));
									continue;
								}						
								jg.writeObjectField(key, val);
							}
						}
						
						if (!first) {
							jg.writeEndObject();
						}
						
					} else {
						// A null or empty value map sends the key with a null value instead of an
						// object.
						jg.writeStringField(vc.getKey(), null);
					}
					
					jg.writeEndObject();
					jg.writeEndObject();
				}
			
				jg.writeEndArray();
			}		
			
			jg.writeEndObject();
	}	

}
