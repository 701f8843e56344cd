/*
 * Starts one core for both tests and drives its /bundles/ servlet over HTTP. The first test
 * uploads the probe bundle under the name probe and checks that its download gives back the same
 * bytes. It then reads the bundle's state from the list after activate and after deactivate. The
 * second test uploads a firmware file whole, then one that breaks off, and checks which entry was
 * unpacked.
 */
package com.cydalia.foxcore.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.cydalia.foxcore.probe.ProbeActivator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * download, activate, deactivate and delete of /bundles/ with a bundle name without '.jar'; firmware upload.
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
		// The name given without '.jar' is stored as bundles/probe.jar.
		Path file = core.workDir.resolve("bundles/probe.jar");
		assertTrue(core.post(b + "upload/bundle=probe", jar).contains("ok"));
		assertArrayEquals(jar, core.request(b + "download/bundle=probe", null));
		assertTrue(core.get(b + "activate/bundle=probe").contains("ok"));
		assertEquals(32, state(sid));		// ACTIVE
		assertTrue(core.get(b + "deactivate/bundle=probe").contains("ok"));
		assertEquals(1, state(sid));		// UNINSTALLED
		// Deactivating leaves the jar on disk; only delete removes it.
		assertTrue(Files.exists(file));
		assertTrue(core.get(b + "delete/bundle=probe").contains("ok"));
		assertFalse(Files.exists(file));
	}

	@Test
	public void firmwareIsUnpackedOnlyWhenTheUploadIsWhole() throws Exception {
		String fw = "/bundles/" + core.login() + "/firmware/name=fw";
		Path update = core.workDir.resolve("libs/update/core");
		assertTrue(core.post(fw, firmware("core/a.txt")).contains("ok"));
		assertEquals("fw", Files.readString(update.resolve("a.txt")));
		// This upload declares 100 more bytes than it sends, so it is incomplete and b.txt must
		// not be unpacked.
		EditorJobsIT.postBrokenOff(core.port, fw, firmware("core/b.txt"));
		assertFalse(Files.exists(update.resolve("b.txt")));
	}

	/** A firmware file: a zip with the entry holding "fw", whose first 4 bytes are 'FOX1'. */
	private static byte[] firmware(String entry) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("fw".getBytes());
		}
		byte[] data = zip.toByteArray();
		// Replaces the first 4 bytes, the zip's local header signature, with the marker.
		System.arraycopy("FOX1".getBytes(), 0, data, 0, 4);
		return data;
	}

	private static int state(String sid) throws Exception {
		for (JsonNode bundle : CoreProcess.json(core.get("/bundles/" + sid + "/list/"))) {
			// Matches on the symbolic name that jar() writes, which is the probe's package name.
			if (bundle.get("symbolicName").asText().equals(ProbeActivator.class.getPackageName())) {
				return bundle.get("state").asInt();
			}
		}
		// Returns -1 when the bundle is not listed, which matches neither expected state.
		return -1;
	}
}
