/*
 * Collects what one core sends to another in a single exchange (events, value changes, visu id
 * registrations and unregistrations, and tunnelled requests and responses) in six lists, and
 * writes them as one JSON object. Callers fill the lists through the add methods, then toJson sets
 * up a generator and writeJson writes each non-empty list as a named array in a fixed order.
 * hasData is the gate: when all six lists are empty, nothing at all is written. The getters return
 * the live lists, so changes made through them show up in the next serialization.
 */
package com.cydalia.foxcore.multicore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.jsonmodel.HexSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This Object holds the data that is exchanged between 2 Core s.
 */
public class MultiCoreDataExchange {

	/**
	 * generic Data Event
	 */
	private List<MCEvent> events = new ArrayList<MCEvent>();

	
	/**
	 * Each call adds one entry and nothing removes duplicates, so an id registered twice is
	 * written twice.
	 */
	private List<RegVisuId> regVisuIds = new ArrayList<RegVisuId>();
	private List<UnregVisuId> unregVisuIds = new ArrayList<UnregVisuId>();
	
	/**
	 * changed values of nodes
	 */
	private List<ValueChanged> valChanged = new ArrayList<ValueChanged>();
	
	/**
	 * Requests and responses are paired only by the tunnelId the caller passes in; nothing here
	 * checks that ids are unique or that a response has a matching request.
	 */
	private List<TRequest> requests = new ArrayList<TRequest>();
	private List<TResponse> responses = new ArrayList<TResponse>();
	
	/**
	 * Returns true as soon as any one of the six lists holds an entry; writeJson uses this to skip
	 * empty exchanges.
	 */
	public boolean hasData() {
		if (events.isEmpty() && regVisuIds.isEmpty() && unregVisuIds.isEmpty() 
				&& valChanged.isEmpty() && requests.isEmpty() && responses.isEmpty()) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * REGISTER VISU ID -> register
	 */
	public class RegVisuId {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
	
	public class UnregVisuId {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
	
	public void registerVisuId(String id) {
		RegVisuId v = new RegVisuId();
		v.setId(id);
		regVisuIds.add(v);
	}
	public void unregisterVisuId(String id) {
		UnregVisuId v = new UnregVisuId();
		v.setId(id);
		unregVisuIds.add(v);
	}	
	
	public List<RegVisuId> getRegVisuIds() {
		return regVisuIds;
	}

	public List<UnregVisuId> getUnregVisuIds() {
		return unregVisuIds;
	}

	////////////////////////////////////////////////
	//MC_EVENT

	public void addMCEvent(String targetId, String key, long timestamp, int prio, Map<String, Object> values) {
		MCEvent e = new MCEvent();
		e.setTargetId(targetId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setPrio(prio);
		e.setValues(values);
		events.add(e);
	}

	public List<MCEvent> getEvents() {
		return events;
	}

	public void setEvents(List<MCEvent> events) {
		this.events = events;
	}	
	public class MCEvent {
		private String targetId;
		private String key;
		
		private long ts;
		private int prio;
		private Map<String,Object> values;
		
		public String getTargetId() {
			return targetId;
		}
		public void setTargetId(String targetId) {
			this.targetId = targetId;
		}
		
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public long getTs() {
			return ts;
		}
		public void setTs(long timestamp) {
			this.ts = timestamp;
		}
		public int getPrio() {
			return prio;
		}
		public void setPrio(int prio) {
			this.prio = prio;
		}
		public Map<String, Object> getValues() {
			return values;
		}
		public void setValues(Map<String, Object> values) {
			this.values = values;
		}
		
	}

	
	///////////////////////////////
	// VALUECHANGED
	
	/** register a changed value 
	 * @param nodeId
	 * @param key
	 * @param timestamp
	 * @param values
	 */
	public void valueChanged(String nodeId, String key, long timestamp, Map<String, Object> values) {
		// As in addMCEvent, the map is kept by reference; its byte[] entries are hex-encoded only
		// at write time, in writeVals.
		ValueChanged e = new ValueChanged();
		e.setNodeId(nodeId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setValues(values);
		valChanged.add(e);
	}
	
	public List<ValueChanged> getValueChanged() {
		return valChanged;
	}

	public void setValueChanged(List<ValueChanged> valChanged) {
		this.valChanged = valChanged;
	}
	
	public class ValueChanged {
		/**
		 * the node id
		 */
		private String nodeId;
		private String key;
		private long ts;
		private Map<String,Object> values;
		
		public String getNodeId() {
			return nodeId;
		}

		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}
		
		public long getTs() {
			return ts;
		}
		public void setTs(long timestamp) {
			this.ts = timestamp;
		}
		
		/**
		 * serialize the values in hex using
		 * the custom serializer class.
		 * This way it can be output as hex on json.
		 */
		@JsonSerialize(using=HexSerializer.class)
		public Map<String, Object> getValues() {
			// writeJson reads this map through the getter but writes it with writeVals, so the
			// annotation above does not shape that output.
			return values;
		}
		public void setValues(Map<String, Object> values) {
			this.values = values;
		}
	}

	/////////////////////////////
	//tunnelRequest / tunnelResponse
	/** tunnel a HTTP-Request to a remote Core
	 * @param request
	 * @param tunnelId
	 * @param postData 
	 */
	public void tunnelRequest(String request, int tunnelId, byte[] postData) {
		// postData may be null; writeJson then leaves the postData field out of that request's
		// object.
		TRequest req = new TRequest();
		req.setRequest(request);
		req.setTunnelId(tunnelId);
		req.setPostData(postData);
		requests.add(req);
	}
	public class TRequest {
		/**
		 * the tunneled request
		 */
		private String request;
		private byte[] postData;
		private int tunnelId;
		
		public String getRequest() {
			return request;
		}
		public void setRequest(String request) {
			this.request = request;
		}
		public int getTunnelId() {
			return tunnelId;
		}
		public void setTunnelId(int tunnelId) {
			this.tunnelId = tunnelId;
		}
		public byte[] getPostData() {
			return postData;
		}
		public void setPostData(byte[] postData) {
			this.postData = postData;
		}
	}
	
	public List<TRequest> getRequests() {
		return requests;
	}
	public void setRequests(List<TRequest> requests) {
		this.requests = requests;
	}

	/** adds a tunnel Response
	 * @param response
	 * @param tunnelId
	 */
	public void tunnelResponse(String response, int tunnelId) {
		TResponse resp = new TResponse();
		resp.setResponse(response);
		resp.setTunnelId(tunnelId);
		responses.add(resp);
	}
	public class TResponse {
		/**
		 * the full response
		 */
		private String response;
		private int tunnelId;
				
		public String getResponse() {
			return response;
		}
		public void setResponse(String response) {
			this.response = response;
		}
		public int getTunnelId() {
			return tunnelId;
		}
		public void setTunnelId(int tunnelId) {
			this.tunnelId = tunnelId;
		}
	}
	
	public List<TResponse> getResponses() {
		return responses;
	}

	public void setResponses(List<TResponse> responses) {
		this.responses = responses;
	}

	///////////////////////////////
	// GENERATE JSON
	
	public String toJson() {
		// with a codec: a value that holds a list, a map or a date is written as JSON too
		JsonFactory jFactory = new MappingJsonFactory();
		// Returns null if writing fails. For an exchange with no data, writeJson writes nothing,
		// so the result is the empty string, not "{}".
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			writeJson(jg);
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * write values to JsonGenerator
	 * in the case of getting a byte[] value, its written as hex-encoded 
	 * @param jg
	 * @param values
	 */
	private void writeVals(JsonGenerator jg, Map<String, Object> values) {
		// Returning before the field name is written means a null or empty map leaves out "vals"
		// entirely, rather than writing an empty object.
		if (values == null || values.isEmpty()) {
			return;
		}
		
		try {
			jg.writeFieldName("vals");//values
			jg.writeStartObject();
			// Keys come out in the map's own iteration order, so a HashMap gives no fixed order.
			for (String key : values.keySet()) {
				Object val = values.get(key);
				// A byte[] value becomes a string made by FoxUtils.toHexString. Every other value
				// goes to writeObjectField, which needs the codec that toJson sets up.
				if (val instanceof byte[]) {
					String byteStr = FoxUtils.toHexString((byte[])val);
					jg.writeStringField(key, byteStr);
				} else {
					jg.writeObjectField(key, val);
				}
			}
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeJson(JsonGenerator jg) {
		// With this early return, an empty exchange writes no object at all. A generator passed in
		// by another caller is left untouched in that case.
		if (!hasData()) {
			//aka empty
			return;
		}
		try {
			jg.writeStartObject();
			
			// Arrays are written in the order events, valChanged, regVisuIds, unregVisuIds,
			// requests, responses, and each key is present only when its list is non-empty. A
			// reader must therefore treat a missing key as an empty list. Example: a single
			// valueChanged call gives {"valChanged":[{...}]} and no other keys.
			if (!events.isEmpty()) {
				jg.writeFieldName("events");
				jg.writeStartArray();
				for (MCEvent e : events) {
					jg.writeStartObject();
					jg.writeStringField("key", e.getKey());
					jg.writeStringField("tgtId", e.getTargetId());
					jg.writeNumberField("ts", e.getTs());
					jg.writeNumberField("prio", e.getPrio());
					// The values are nested as a "vals" object inside each event; it is left out
					// when the map is null or empty.
					writeVals(jg, e.getValues());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			if (!valChanged.isEmpty()) {
				jg.writeFieldName("valChanged");
				jg.writeStartArray();
				for (ValueChanged d : valChanged) {
					jg.writeStartObject();
					jg.writeStringField("key", d.getKey());
					jg.writeStringField("id", d.getNodeId());
					jg.writeNumberField("ts", d.getTs());
					writeVals(jg, d.getValues());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			if (!regVisuIds.isEmpty()) {
				jg.writeFieldName("regVisuIds");
				jg.writeStartArray();
				for (RegVisuId d : regVisuIds) {
					jg.writeStartObject();
					jg.writeStringField("id", d.getId());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			if (!unregVisuIds.isEmpty()) {
				jg.writeFieldName("unregVisuIds");
				jg.writeStartArray();
				for (UnregVisuId d : unregVisuIds) {
					jg.writeStartObject();
					jg.writeStringField("id", d.getId());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			if (!requests.isEmpty()) {
				jg.writeFieldName("requests");
				jg.writeStartArray();
				for (TRequest d : requests) {
					jg.writeStartObject();
					jg.writeNumberField("tunnelId", d.getTunnelId());
					jg.writeStringField("request", d.getRequest());
					if (d.getPostData() != null) {
						// writeBinaryField writes Jackson's default base64 encoding. Request
						// bodies therefore travel as base64, while byte[] entries in vals travel
						// as hex.
						jg.writeBinaryField("postData", d.getPostData());
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			if (!responses.isEmpty()) {
				jg.writeFieldName("responses");
				jg.writeStartArray();
				for (TResponse d : responses) {
					jg.writeStartObject();
					jg.writeNumberField("tunnelId", d.getTunnelId());
					jg.writeStringField("response", d.getResponse());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
