package com.cydalia.foxcore.base;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder ("fox.ghost") for a node whose node description is not loaded.
 * It keeps the values of the node it stands in for, so the node can be
 * restored once its type is back. The original node description id is kept in
 * the property ".orig", the property values as JSON in the property ".vals".
 */
public class Ghost extends FoxNode {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private Map<String, FoxValue> tempInValues;
	private Map<String, FoxValue> tempOutValues;
	private Map<String, FoxProperty> tempPropValues;
	private boolean wasStarted;

	/**
	 * A ghost loaded from a saved config only gets ".orig" and ".vals", so the
	 * kept property values are rebuilt from ".vals" if there are none yet.
	 */
	@Override
	public void setProperty(FoxProperty property, boolean fireChangeEvent) {
		super.setProperty(property, fireChangeEvent);
		// Only the first non-null ".vals" builds the kept values. Once the map exists, even empty
		// after a parse error, later ".vals" values do not replace it.
		if (".vals".equals(property.getKey()) && tempPropValues == null && property.getValue() != null) {
			tempPropValues = readPropertiesFromJson(property.asString());
		}
	}

	/**
	 * Returns the kept property values as a JSON object (key: value), byte
	 * arrays as hex strings, null values are left out.
	 */
	public String getPropertiesAsJson() {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator jg = new JsonFactory(new ObjectMapper()).createGenerator(writer);
			jg.writeStartObject();
			// Needs the kept property values to be set, either by setTempPropValues or through a
			// ".vals" property.
			for (Map.Entry<String, FoxProperty> e : tempPropValues.entrySet()) {
				Object o = e.getValue().getValue();
				// Byte arrays are written as hex strings. A value that reads back from ".vals"
				// therefore comes back as text, not bytes.
				if (o instanceof byte[]) {
					jg.writeStringField(e.getKey(), FoxUtils.toHexString((byte[]) o));
				} else if (o != null) {
					jg.writeObjectField(e.getKey(), o);
				}
			}
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			// On a write error the message is logged and whatever the writer holds so far is
			// returned.
			logger.error("Could not write properties of ghost {} as json: {}", getId(), e.getMessage());
		}
		return writer.toString();
	}

	/**
	 * Values come back as the plain types Jackson maps JSON to (strings, numbers, booleans, lists,
	 * maps). Text that does not parse gives an empty map, never null.
	 */
	private Map<String, FoxProperty> readPropertiesFromJson(String json) {
		Map<String, FoxProperty> props = new HashMap<String, FoxProperty>();
		try {
			Map<String, Object> vals = new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {});
			for (Map.Entry<String, Object> e : vals.entrySet()) {
				props.put(e.getKey(), new FoxProperty(e.getKey(), e.getValue()));
			}
		} catch (JsonProcessingException e) {
			logger.error("Could not read properties of ghost {} from json: {}", getId(), e.getMessage());
		}
		return props;
	}

	public Map<String, FoxValue> getTempInValues() {
		return tempInValues;
	}

	public void setTempInValues(Map<String, FoxValue> tempInValues) {
		this.tempInValues = tempInValues;
	}

	public Map<String, FoxValue> getTempOutValues() {
		return tempOutValues;
	}

	public void setTempOutValues(Map<String, FoxValue> tempOutValues) {
		this.tempOutValues = tempOutValues;
	}

	public Map<String, FoxProperty> getTempPropValues() {
		return tempPropValues;
	}

	public void setTempPropValues(Map<String, FoxProperty> tempPropValues) {
		this.tempPropValues = tempPropValues;
	}

	public boolean isWasStarted() {
		return wasStarted;
	}

	public void setWasStarted(boolean wasStarted) {
		this.wasStarted = wasStarted;
	}

}
