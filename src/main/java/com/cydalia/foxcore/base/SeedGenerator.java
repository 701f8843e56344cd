package com.cydalia.foxcore.base;

import java.util.UUID;

/**
 * Creates ids for new nodes and sessions. They are random UUIDs (32 hex digits, no dashes), so they
 * do not repeat, also across restarts, and hold none of the separators used in request URIs.
 */
public class SeedGenerator {

	public String createId() {
		return newId();
	}

	public String createSessionId() {
		return newId();
	}

	private String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
