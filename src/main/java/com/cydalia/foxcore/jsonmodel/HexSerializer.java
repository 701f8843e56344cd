/*
 * Jackson serializer that writes a string-keyed value map as a JSON object, turning byte-array
 * values into hex strings and leaving all other values to Jackson's normal serialization.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.cydalia.foxcore.base.FoxUtils;

import java.io.IOException;
import java.util.Map;

public class HexSerializer extends JsonSerializer<Map<String, Object>> {

	@Override
	public void serialize(Map<String, Object> values, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
	     jgen.writeStartObject();
	     // A null map still produces an empty object {}, never JSON null.
	     if (values != null) {
		      for (String key : values.keySet()){
		          Object o = values.get(key);
	              jgen.writeFieldName(key);
		          // Same byte-array rule as the propVals output in JsonWriterConfigSave.
		          if (o instanceof byte [] ) {
		              jgen.writeString(FoxUtils.toHexString((byte[])o));		        	  
		          } else {
		              jgen.writeObject(o);	        	  
		          }
		      }	       
	       }
	       jgen.writeEndObject();		
	}
	
}
