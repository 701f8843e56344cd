/*
 * Keeps a process-wide registry of device searchers, keyed by the id shown to clients, and writes
 * the devices they find as a JSON array. The registry is an unsynchronized HashMap shared through
 * the singleton instance.
 */
package com.cydalia.foxcore.services;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoxDeviceSearchService {

	private static FoxDeviceSearchService instance = new FoxDeviceSearchService();
	public static FoxDeviceSearchService getInstance() {
		return instance;
	}
	
	private Map<String, IFoxDeviceSearch> devSearchers = new HashMap<String, IFoxDeviceSearch>();

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 * @param deviceSearch
	 */
	public void registerService(String key, IFoxDeviceSearch deviceSearch) {
		// A second registration under the same key replaces the first.
		devSearchers.put(key, deviceSearch);
	}

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 */
	public void unregisterService(String key) {
		devSearchers.remove(key);
	}

	public IFoxDeviceSearch getDevSearcherService(String key) {
		return devSearchers.get(key);
	}

	/**
	 * Returns null, not an empty list, when nothing is registered. The order follows the HashMap
	 * iteration and is not defined.
	 */
	public List<IFoxDeviceSearch> getAllDevSearcherService() {
		List<IFoxDeviceSearch> searchers = null;
		if (devSearchers.size() > 0) {
			searchers = new ArrayList<IFoxDeviceSearch>();
			for (String s : devSearchers.keySet()) {
				searchers.add(devSearchers.get(s));
			}
			return searchers;
		}
		return searchers;
	}

	/**
	 * Writes the given devices as JSON array.
	 * @param jg
	 * @param devData
	 */
	public void writeJson(JsonGenerator jg, List<IFoxDeviceSearch.DeviceData> devData) {
		/*

startArray()
startObject()
 "name", "ip", "descId"
 "props": key:value
 "data": key: value
endObject()
endArray()
		 */
		try {
			// A null device list still yields an empty array "[]".
			jg.writeStartArray();
			if (devData != null) {
				for (IFoxDeviceSearch.DeviceData device : devData) {
					jg.writeStartObject();
					jg.writeStringField("name", device.getName());
					jg.writeStringField("ip", device.getIp());
					jg.writeStringField("descId", device.getDescId());
					
					// "props" and "data" are always written as objects, left empty when the
					// matching map is null.
					jg.writeObjectFieldStart("props");
					if (device.getProperties() != null) {
						for (String key : device.getProperties().keySet()) {
							// Values must be Strings; any other type fails this cast and the
							// exception leaves the method.
							jg.writeStringField(key, (String) device.getProperties().get(key));
						}
					}
					jg.writeEndObject();
					
					jg.writeObjectFieldStart("data");
					if (device.getData() != null) {
						for (String key : device.getData().keySet()) {
							jg.writeStringField(key, (String) device.getData().get(key));
						}
					}
					jg.writeEndObject();
					
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			// Generator errors are printed and swallowed, so a caller cannot tell a truncated
			// array from a complete one.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
