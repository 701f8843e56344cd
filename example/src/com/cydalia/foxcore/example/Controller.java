package com.cydalia.foxcore.example;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

/**
 * Linked core (fox.controller, template fox.tpl.startable): registered with the multi-core
 * manager while started.
 */
public class Controller extends FoxNode {

	public void onStart(boolean start) {
		if (start) {
			FoxCoreService.getInstance().registerMultiCore(this, getId(), getString(property("coreid")),
					getString(property("host")), getInt(property("port")), getLong(property("retrytostart")));
		} else {
			FoxCoreService.getInstance().unregisterMultiCore(this);
		}
	}

	/** A load cleans up every node: free the registration, so that the loaded node registers anew. */
	@Override
	public void cleanup() {
		FoxCoreService.getInstance().unregisterMultiCore(this);
	}

	/** The multi-core manager's status (id 1) and message (id 2) of the connection. */
	@Override
	public void syncEvent(int id, Object load) {
		if (id == 1) {
			sendOutputEvent("state", load);
		} else if (id == 2) {
			sendOutputEvent("msg", load);
		}
	}
}
