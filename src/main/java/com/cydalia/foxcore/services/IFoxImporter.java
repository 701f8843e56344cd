package com.cydalia.foxcore.services;

import com.cydalia.foxcore.base.Status;

import java.util.Map;

/**
 * Processes received data.
 */
public interface IFoxImporter {
	/**
	 * @param params - parameters specified by client. 
	 * @param data - bytes received.
	 * @return the processing status.
	 */
	public Status processData(Map<String, String> params, byte[] data);
	
	
}
