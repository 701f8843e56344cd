package com.cydalia.foxcore.services;

import java.util.HashMap;
import java.util.Map;

public class FoxExporterService {

	private static FoxExporterService instance = new FoxExporterService();
	
	public static FoxExporterService getInstance() {
		return instance;
	}
	
	/**
	 * One exporter per key. Registering an existing key replaces it; an unknown key yields null.
	 */
	private Map<String, IFoxExporter> exporters = new HashMap<String, IFoxExporter>();

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 * @param exporter
	 */
	public void registerService(String key, IFoxExporter exporter) {
		exporters.put(key, exporter);
	}

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 */
	public void unregisterService(String key) {
		exporters.remove(key);
	}

	public IFoxExporter getExporterService(String key) {
		return exporters.get(key);
	}

}
