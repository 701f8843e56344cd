package com.cydalia.foxcore.jetty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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
			// Debug logging is switched on before the login, so the password check below also
			// covers lines written only at debug level.
			core.get("/tools/" + sid + "/loglevel/name=com.cydalia.foxcore.servlets.LoginProviderServlet,level=DEBUG");
			// The answer to this login is not checked; only the log matters here.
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

	/** A framework that starts at the core's level and is raised afterwards loads the stored configuration once the plug-in of a higher level runs. */
	@Test
	public void storedConfigurationLoadsAfterAPlugInOfAHigherLevel() throws Exception {
		Properties ini = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("target/equinox/configuration/config.ini"))) {
			ini.load(in);
		}
		// The example plug-in's start level is raised to 5 while the framework begins at 4, so the
		// plug-in starts after the core's level has been reached.
		String bundles = ini.getProperty("osgi.bundles").replace("example.jar@start", "example.jar@5:start");
		Path work = Files.createTempDirectory(Files.createDirectories(Path.of("target/it-work")), "core");
		Files.writeString(Files.createDirectories(work.resolve("data/configs")).resolve("current.cfg"),
				"{\"foxNodes\":[{\"id\":\"v\",\"name\":\"V\",\"descId\":\"example.value\"}]}");
		try (CoreProcess core = new CoreProcess(work, "osgi.bundles=" + bundles, "org.osgi.framework.startlevel.beginning=4")) {
			core.login();		// answered once the configuration is loaded
			// 'ghost node' in the log means example.value was unknown when the configuration was
			// read; the whole log becomes the failure message.
			assertFalse(core.log(), core.log().contains("ghost node"));
		}
	}
}
