package com.cydalia.foxcore.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core with the example plug-in (example/): the jobs that look its node types up, over HTTP.
 */
public class ExampleIT {

	private static CoreProcess core;
	private static String sid;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// A socket on port 0 gets a free port and is closed right away, so nothing is listening on
		// it when core2 tries to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// stored configuration: a linked core to start at start-up (nothing listens on its port)
		Path work = Files.createTempDirectory(Files.createDirectories(Path.of("target/it-work")), "core");
		// Written before the core starts, so it is loaded at start-up.
		Files.writeString(Files.createDirectories(work.resolve("data/configs")).resolve("current.cfg"),
				"{\"foxNodes\":[{\"id\":\"ctrls\",\"name\":\"Controllers\",\"descId\":\"fox.controllers\",\"foxNodes\":[{\"id\":\"core2\","
						+ "\"name\":\"Core2\",\"descId\":\"fox.controller\",\"propVals\":{\"coreid\":\"core2\",\"host\":\"127.0.0.1\","
						+ "\"port\":" + port + ",\"autostart\":true}}]}]}");
		core = new CoreProcess(work);
		sid = core.login();
	}

	@AfterClass
	public static void stop() throws Exception {
		core.close();
	}

	@Test
	public void loginWithUserNode() throws Exception {
		// Keys and values are ';'-lists matched by position: user=alice, pwd=secret, permission=1.
		add("fox.user", "root", "Alice", "user;pwd;permission", "alice;secret;1");
		assertNotNull(core.login("alice", "secret"));
		// login returns null as soon as an answer has neither sessionId nor "not ready".
		assertNull(core.login("alice", "wrong"));
	}

	@Test
	public void valueGoesThroughConnection() throws Exception {
		String a = add("example.value", "root", "A", null, null);
		String b = add("example.value", "root", "B", null, null);
		core.get("/tools/" + sid + "/addc/srcNodeId=" + a + ",srcOutKey=value,tgtNodeId=" + b + ",tgtInKey=set");
		// B receives 21.5 only through the connection from A.
		core.get("/tools/" + sid + "/cmd/nodeIds=" + a + ",key=set,value=21.5");
		boolean polled = false;
		// Up to 20 polls of at most 500 ms each, ending at the first event for B whose '#' value
		// is 21.5.
		for (int i = 0; i < 20 && !polled; i++) {
			for (JsonNode e : CoreProcess.json(core.get("/poll/" + sid + "/changes/maxTime=500")).path("events")) {
				polled |= b.equals(e.path("nodeId").asText()) && e.path("values").path("#").asDouble() == 21.5;
			}
		}
		assertTrue("no poll answer with B's value", polled);
		assertEquals(21.5, node("values", "id", b).path("outVals").path("value").asDouble(), 0);
	}

	@Test
	public void storedControllerStartsAndStops() throws Exception {
		// equal=false: waits until state is present and no longer 1.
		assertTrue("not started at start-up", waitForState("core2", 1, false));
		// Setting start to false makes core2's state 1 again.
		core.get("/tools/" + sid + "/cmd/nodeIds=core2,key=start,value=false");
		assertTrue("not stopped", waitForState("core2", 1, true));
	}

	private static String add(String descId, String parent, String name, String keys, String vals) throws Exception {
		return core.add(sid, descId, parent, name, keys, vals);
	}

	private static JsonNode node(String key, String field, String value) throws Exception {
		return core.node(sid, key, field, value);
	}

	/** Waits until the output 'state' of the node is (or is not) the given one. */
	private static boolean waitForState(String id, int state, boolean equal) throws Exception {
		// 100 tries 100 ms apart, about 10 s.
		for (int i = 0; i < 100; i++) {
			JsonNode s = node("values", "id", id).path("outVals").path("state");
			// A missing state counts as neither answer, so the loop keeps waiting.
			if (!s.isMissingNode() && (s.asInt() == state) == equal) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
