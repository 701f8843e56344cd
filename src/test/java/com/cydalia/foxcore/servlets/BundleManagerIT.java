package com.cydalia.foxcore.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.cydalia.foxcore.probe.ProbeActivator;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * download, activate, deactivate and delete of /bundles/ with a bundle name without '.jar'.
 */
public class BundleManagerIT {

	private static CoreProcess core;

	@BeforeClass
	public static void start() throws Exception {
		core = new CoreProcess();
	}

	@AfterClass
	public static void stop() throws Exception {
		core.close();
	}

	@Test
	public void downloadActivateDeactivateDelete() throws Exception {
		String sid = core.login();
		String b = "/bundles/" + sid + "/";
		byte[] jar = ProbeActivator.jar();
		Path file = core.workDir.resolve("bundles/probe.jar");
		assertTrue(core.post(b + "upload/bundle=probe", jar).contains("ok"));
		assertArrayEquals(jar, core.request(b + "download/bundle=probe", null));
		assertTrue(core.get(b + "activate/bundle=probe").contains("ok"));
		assertEquals(32, state(sid));		// ACTIVE
		assertTrue(core.get(b + "deactivate/bundle=probe").contains("ok"));
		assertEquals(1, state(sid));		// UNINSTALLED
		assertTrue(Files.exists(file));
		assertTrue(core.get(b + "delete/bundle=probe").contains("ok"));
		assertFalse(Files.exists(file));
	}

	private static int state(String sid) throws Exception {
		for (JsonNode bundle : CoreProcess.json(core.get("/bundles/" + sid + "/list/"))) {
			if (bundle.get("symbolicName").asText().equals(ProbeActivator.class.getPackageName())) {
				return bundle.get("state").asInt();
			}
		}
		return -1;
	}
}
