package com.cydalia.foxcore.services;

import java.util.Map;

/**
 * Exports data.
 */
public interface IFoxExporter {
	/**
	 * @param params - parameters specified by client. 
	 * @return data bytes or null.
	 */
	public byte[] getExportData(Map<String, String> params);

}
