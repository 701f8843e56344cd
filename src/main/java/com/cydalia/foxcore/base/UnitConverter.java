package com.cydalia.foxcore.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts values between the SI units of the value descriptions (see Common) and the units a user
 * wants to see. The map SI unit -> user unit comes from the user node's property 'units', a JSON object
 * such as {"K":"°C","Pa":"bar"}, or from another core as JSON (toJson() / createFromJson(byte[])).
 */
public class UnitConverter {

	private static final Logger logger = LoggerFactory.getLogger(UnitConverter.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final TypeReference<Map<String, String>> MAP_TYPE = new TypeReference<Map<String, String>>() {};

	private Map<String, String> unitMap = new HashMap<String, String>();

	public UnitConverter(FoxNode userNode) {
		String json = userNode.getProperty("units").asString();
		if (json != null && !json.isEmpty()) {
			try {
				unitMap = mapper.readValue(json, MAP_TYPE);
			} catch (IOException e) {
				logger.warn("Invalid units of user node {}: {}", userNode.getId(), e.getMessage());
			}
		}
	}

	private UnitConverter(Map<String, String> unitMap) {
		this.unitMap = unitMap;
	}

	/**
	 * Creates a converter from the JSON written by toJson(); null if the JSON is not valid.
	 */
	public static UnitConverter createFromJson(byte[] json) {
		try {
			return new UnitConverter(mapper.readValue(json, MAP_TYPE));
		} catch (IOException e) {
			logger.warn("Invalid units JSON: {}", e.getMessage());
			return null;
		}
	}

	public byte[] toJson() {
		try {
			return mapper.writeValueAsBytes(unitMap);
		} catch (JsonProcessingException e) {
			logger.error("Could not write units as JSON", e);
			return null;
		}
	}

	public Map<String, String> getUnitMap() {
		return unitMap;
	}

	/**
	 * Returns the unit the user sees for the SI unit, the SI unit itself if the user has none set.
	 */
	public String getMyUnit(String siUnit) {
		String myUnit = unitMap.get(siUnit);
		return myUnit != null ? myUnit : siUnit;
	}

	/**
	 * Converts a value in the SI unit to the user's unit.
	 */
	public Object getValueFor(String siUnit, Object siValue) {
		if (!(siValue instanceof Number)) {
			return siValue;
		}
		Double value = toMyUnit(siUnit + "|" + unitMap.get(siUnit), ((Number) siValue).doubleValue());
		return value != null ? asTypeOf(siValue, value) : siValue;
	}

	/**
	 * Converts a value in the user's unit to the SI unit.
	 */
	public Object getSiValueFor(String siUnit, Object value) {
		if (!(value instanceof Number)) {
			return value;
		}
		Double siValue = toSiUnit(siUnit + "|" + unitMap.get(siUnit), ((Number) value).doubleValue());
		return siValue != null ? asTypeOf(value, siValue) : value;
	}

	// conversion "siUnit|myUnit", null if there is none
	private static Double toMyUnit(String units, double v) {
		switch (units) {
		case "K|\u00b0C":
			return v - 273.15;
		case "K|\u00b0F":
			return (v - 273.15) * 9 / 5 + 32;
		case "Pa|hPa":
			return v / 100;
		case "Pa|bar":
			return v / 100000;
		case "m/s|km/h":
			return v * 3.6;
		case "Wh|kWh":
		case "W|kW":
			return v / 1000;
		default:
			return null;
		}
	}

	private static Double toSiUnit(String units, double v) {
		switch (units) {
		case "K|\u00b0C":
			return v + 273.15;
		case "K|\u00b0F":
			return (v - 32) * 5 / 9 + 273.15;
		case "Pa|hPa":
			return v * 100;
		case "Pa|bar":
			return v * 100000;
		case "m/s|km/h":
			return v / 3.6;
		case "Wh|kWh":
		case "W|kW":
			return v * 1000;
		default:
			return null;
		}
	}

	// the converted value in the Java type of the original one
	private static Object asTypeOf(Object original, double value) {
		if (original instanceof Integer) {
			return (int) Math.round(value);
		} else if (original instanceof Long) {
			return Math.round(value);
		} else if (original instanceof Float) {
			return (float) value;
		} else if (original instanceof Double) {
			return value;
		}
		return original;
	}

	@Override
	public String toString() {
		return unitMap.toString();
	}
}
