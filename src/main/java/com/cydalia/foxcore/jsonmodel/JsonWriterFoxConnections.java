/*
 * Writes live connections from the connection manager as JSON records, either all of them as a
 * bare array or one at a time. Records use the same short keys as the saved configuration plus a
 * numeric "id", and when a UnitConverter is supplied the target sub-key is first converted for the
 * target node's input event. IO errors are printed and swallowed, so a failure can leave a partly
 * written array.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.UnitConverter;

import java.io.IOException;
import java.util.List;

public class JsonWriterFoxConnections {
	private JsonGenerator jg;
    private UnitConverter units = null;

	
	public JsonWriterFoxConnections(JsonGenerator jg, UnitConverter units) {
		super();
		this.jg = jg;
		this.units = units;
	}
	
	/**
	 * Writes an array value with no field name, so the generator must be at a position that
	 * accepts a value, such as after writeFieldName or at the root.
	 */
	public void writeFoxConnections() {
		List<FoxConnection> conns = FoxCoreService.getInstance().getConnManager().getConnections();
		   try {
		       jg.writeStartArray();
			   if (conns != null) {
			        for (FoxConnection fc : conns) {
			        	writeFoxConnection(fc);
			        }    			   
			   }
		       jg.writeEndArray();
		 } catch (JsonGenerationException e) {
		       e.printStackTrace();
		 } catch (IOException e) {
		       e.printStackTrace();
		 }
	}
	
	/**
	 * Public entry for writing a single record with the instance's generator.
	 */
	public void writeFoxConnection(FoxConnection conn) {
		writeFoxConnection(jg,conn);
	}
	
	private void writeFoxConnection(JsonGenerator jg, FoxConnection conn) {
		   try {
			     jg.writeStartObject();
			     jg.writeNumberField("id", conn.getId());
			     jg.writeStringField("s", conn.getSourceId());
			     jg.writeStringField("sk", conn.getSourceOutKey());
			     if (conn.getSourceSubKey() != null) {
			    	 if (!conn.getSourceSubKey().isEmpty())
			    		 jg.writeStringField("ssk", conn.getSourceSubKey());
			     }
			     if (conn.getSourceHost() != null) {
			    	 if (!conn.getSourceHost().isEmpty())
			    		 jg.writeStringField("sh", conn.getSourceHost());
			     }
			     jg.writeStringField("t", conn.getTargetId());
			     jg.writeStringField("tk", conn.getTargetInKey());
			     if (conn.getTargetSubKey() != null) {
			    	 if (!conn.getTargetSubKey().isEmpty())
			    	 {
			    		 String tgtSubKey = conn.getTargetSubKey();
			    		 // Conversion runs only when units is set, the target node exists and it
			    		 // has an input descriptor for the target key; otherwise, e.g. with units
			    		 // null, the raw sub-key is written unchanged.
			    		 if (units != null) {
			    			    FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(conn.getTargetId());
			    			    if (node != null) {
									FoxEventDesc inDesc = node.getInEventDesc(conn.getTargetInKey());
									if (inDesc != null) {
										tgtSubKey = FoxCoreService.getInstance().convertSubConnectionUnits(conn.getTargetInKey(), tgtSubKey, inDesc, units, false);   			    					
									}
			    			    }
			    		 }
			    		 jg.writeStringField("tsk", tgtSubKey);
			    	 }
			     }
			     if (conn.getTargetHost() != null) {
			    	 if (!conn.getTargetHost().isEmpty())
			    		 jg.writeStringField("th", conn.getTargetHost());
			     }			     
			     jg.writeEndObject();
		 } catch (JsonGenerationException e) {
		       e.printStackTrace();
		 } catch (IOException e) {
		       e.printStackTrace();
		 }		
	}	

}
