package com.cydalia.foxcore.services;

import java.util.HashMap;
import java.util.Map;

public class FoxImporterService {

	private static FoxImporterService instance = new FoxImporterService();
	
	public static FoxImporterService getInstance() {
		return instance;
	}
	
	/**
	 * One importer per key. Registering an existing key replaces it; an unknown key yields null.
	 */
	private Map<String, IFoxImporter> importers = new HashMap<String, IFoxImporter>();

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 * @param importer
	 */
	public void registerService(String key, IFoxImporter importer) {
		importers.put(key, importer);
	}

	/**
	 * 
	 * @param key - id which will be presented to the client.
	 */
	public void unregisterService(String key) {
		importers.remove(key);
	}

	public IFoxImporter getImporterService(String key) {
		return importers.get(key);
	}

}
