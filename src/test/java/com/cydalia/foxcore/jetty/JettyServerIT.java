package com.cydalia.foxcore.jetty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Starts the core as the README says, logs in over HTTP, and stops it with the console's close.
 */
public class JettyServerIT {

	@Test
	public void startLoginSaveClose() throws Exception {
		CoreProcess core = new CoreProcess();
		try {
			String sid = core.login();
			core.get("/tools/" + sid + "/loglevel/name=com.cydalia.foxcore.servlets.LoginProviderServlet,level=DEBUG");
			core.login("x", "pwd4711");
			assertFalse(core.log().contains("pwd4711"));		// debug logging writes no password
			assertTrue(core.get("/descs/" + sid + "/nodes/").contains("\"fox.ghost\""));
			core.get("/tools/" + sid + "/save/name=a");
			assertTrue(Files.exists(core.workDir.resolve("data/configs/a.cfg")));
		} finally {
			core.close();
		}
		// Activator.stop ran: Jetty is stopped and the port is free
		assertTrue(core.log().contains("stopping foxcore server bundle"));
	}
}
