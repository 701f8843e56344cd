/*
 * Holds one FoxChangesManager created at class load, returned by every getInstance call.
 */
package com.cydalia.foxcore.listeners;

public class FoxChangesFactory {
	private static FoxChangesManager foxChangesManager = new FoxChangesManager();
	
	public static FoxChangesManager getInstance() {
		return foxChangesManager;
	}
}
