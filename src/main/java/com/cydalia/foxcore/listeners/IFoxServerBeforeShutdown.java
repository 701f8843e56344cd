/*
 * Two no-argument callbacks named for shutdown and for reboot, with no result.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxServerBeforeShutdown {
	void beforeShutdown();
	void beforeReboot();
	
}
