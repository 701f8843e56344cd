/*
 * Serializes the node configuration and its connections into one JSON object holding a "foxNodes"
 * array of nested node objects and a "conns" array of compact connection records, the format
 * ConfigModel and FoxNodeModel read back. All work happens inside the constructors, so
 * constructing an instance is the whole write and the object keeps no state. Node trees are walked
 * only while the configuration's structures are locked, and the generator is left open for the
 * caller.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.NodeStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonWriterConfigSave {
	
	/**
	 * Writes the children of rootStruct, not rootStruct itself, as the top-level "foxNodes" array;
	 * connections are written after the lock is released.
	 */
	public JsonWriterConfigSave(JsonGenerator jg, NodeStruct rootStruct, List<FoxConnection> conns) throws IOException {
		       jg.writeStartObject();
		       FoxCoreService.getInstance().getFoxConfiguration().lockStructures(18);
		       try {
		    	   writeFoxNodes(jg, rootStruct);
		       } finally {
		    	   FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
		       }
		       writeFoxConnections(jg, conns);
		       jg.writeEndObject();
	}
	

	public JsonWriterConfigSave(JsonGenerator jg, List<FoxNode> baseNodes, List<FoxConnection> conns) throws IOException {
		       jg.writeStartObject();
		       if (baseNodes != null) {
		    	   FoxCoreService.getInstance().getFoxConfiguration().lockStructures(19);
		    	   try {
		    		   // A placeholder NodeStruct built with null holds the base nodes' structs so
		    		   // writeFoxNodes can write them as one top-level array; a null baseNodes
		    		   // list skips both the lock and the "foxNodes" key.
		    		   NodeStruct dummy = new NodeStruct(null);
		    		   List<NodeStruct> baseStructs = new ArrayList<NodeStruct>();
		    		   for (FoxNode n : baseNodes) {
		    			   NodeStruct struct = n.getStruct();
		    			   baseStructs.add(struct);
		    		   }
		    		   dummy.setStructs(baseStructs);
		    		   writeFoxNodes(jg, dummy);
		    	   } finally {
		    		   FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
		    	   }
		       }
		       writeFoxConnections(jg, conns);
		       jg.writeEndObject();
	}

	/**
	 * A null or empty list writes no "conns" key at all, so a reader sees the field as absent
	 * rather than as an empty array.
	 */
	private void writeFoxConnections(JsonGenerator jg, List<FoxConnection> conns) throws IOException {
			   if (conns == null) return;
			   if (conns.isEmpty()) return;
		       jg.writeFieldName("conns");
		       jg.writeStartArray();
		       for (FoxConnection c : conns) {
		    	   writeFoxConnection(jg, c);
		       }
		       jg.writeEndArray();
	}

	/**
	 * Uses the short keys s, sk, t and tk, adds ssk, sh, tsk and th only when non-null and
	 * non-empty, and writes no connection id.
	 */
	private void writeFoxConnection(JsonGenerator jg, FoxConnection conn) throws IOException {
			     jg.writeStartObject();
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
			    		 jg.writeStringField("tsk", conn.getTargetSubKey());
			     }
			     if (conn.getTargetHost() != null) {
			    	 if (!conn.getTargetHost().isEmpty())
			    		 jg.writeStringField("th", conn.getTargetHost());
			     }			     
			     jg.writeEndObject();
	}


	/**
	 * Recurses with writeFoxNode: each node's children become a nested "foxNodes" array inside its
	 * object, e.g. root, A, B gives foxNodes[A{foxNodes[B]}].
	 */
	private void writeFoxNodes(JsonGenerator jg, NodeStruct struct) throws IOException {
		if (struct == null) return;
		if (struct.getNodes() == null) return;
		       jg.writeFieldName("foxNodes");
		       jg.writeStartArray();
		       for (NodeStruct ns : struct.getNodes()) {
	    	     writeFoxNode(jg, ns);
		       }
		       jg.writeEndArray();
	}

	private void writeFoxNode(JsonGenerator jg, NodeStruct struct) throws IOException {
		FoxNode foxNode = struct.getNode();
			     jg.writeStartObject();
			     jg.writeStringField("id", foxNode.getId());
			     jg.writeStringField("name", foxNode.getName());
			     if (foxNode.getDesc() != null) {
			    	 if (!foxNode.getDesc().isEmpty()) {
			    		 jg.writeStringField("desc",foxNode.getDesc());	    		 
			    	 }
			     }
			     // getNodeDesc() is dereferenced without a null check, so every node written must
			     // have a node description.
			     jg.writeStringField("descId",foxNode.getNodeDesc().getId());
		         if (struct.getNodes() != null) {
				       writeFoxNodes(jg, struct);        	 
		        	 
		         }
			     // Values come from getPropertyValues with a null first argument and
			     // Common.VISIBILITY_TRACE; byte arrays are hex-encoded as in HexSerializer, other
			     // values go through writeObjectField, and an empty map writes no "propVals" key.
			     Map <String, Object> values = foxNode.getPropertyValues(null, Common.VISIBILITY_TRACE);
		       if (values != null) {
		       if (!values.isEmpty()) {
		          jg.writeFieldName("propVals");
		          jg.writeStartObject();
		          Set <String> keys = values.keySet();
		          for (String key : keys) {
		        	  Object o = values.get(key);
		        	  if (o instanceof byte [] ) {
			    	          jg.writeStringField(key, FoxUtils.toHexString((byte[])o));		        		  
		        	  } else {
				          jg.writeObjectField(key, o);		        		  		        		  
		        	  }
		          }
		          jg.writeEndObject();
		       }
		     }

			     jg.writeEndObject();
		
	}

}
