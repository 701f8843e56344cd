package com.cydalia.foxcore.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.cydalia.foxcore.probe.ProbeActivator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor jobs of /filemgr/, /import/, /export/, /tools/ and /icons/ against a running core.
 */
public class EditorJobsIT {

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
	public void fileManagerWorksOnFilesOfTheLocation() throws Exception {
		String f = "/filemgr/" + core.login() + "/web/";
		Path web = core.workDir.resolve("web");
		Files.writeString(web.resolve("a.txt"), "hello");
		assertEquals("hello", core.get(f + "getfile/name=a.txt"));
		assertEquals("{\"error\":\"Session id not valid!\"}", core.get("/filemgr/nosuch/web/getfile/name=a.txt"));
		// %2F is an encoded '/', so the name climbs out of the location and must be refused.
		assertTrue(core.get(f + "getfile/name=..%2Fconsole.log").contains("error"));
		// A getfile without a name is an error, not a listing.
		assertTrue(core.get(f + "getfile").contains("error"));
		core.post(f + "putfile/path=p,name=b.txt", "body");
		assertEquals("body", Files.readString(web.resolve("p/b.txt")));
		assertTrue(core.get(f + "changedir/name=p").contains("\"b.txt\""));
		core.get(f + "delfile/path=p,name=b.txt");
		// b.txt is deleted first, so p is empty when deldir runs.
		core.get(f + "deldir/name=p");
		core.get(f + "createdir/name=d");
		assertFalse(Files.exists(web.resolve("p")));
		assertTrue(Files.isDirectory(web.resolve("d")));
	}

	@Test
	public void importKeepsTheFileOfTheSameNameAndLoadsTheWrittenOne() throws Exception {
		String sid = core.login();
		add(sid, "iOld");
		core.get("/tools/" + sid + "/save/name=imp");
		Path configs = core.workDir.resolve("data/configs");
		String saved = Files.readString(configs.resolve("imp.cfg"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("imp.cfg"));
			out.write("{\"foxNodes\":[{\"name\":\"iNew\",\"descId\":\"fox.ghost\",\"propVals\":{\".orig\":\"\"}}]}"
					.getBytes(StandardCharsets.UTF_8));
		}
		// imp.cfg exists already: the import is written as imp1.cfg, and activate=yes loads it, so
		// iNew appears.
		assertTrue(core.post("/import/" + sid + "/conf/name=imp,activate=yes", zip.toByteArray()).contains("ok"));
		assertEquals(saved, Files.readString(configs.resolve("imp.cfg")));
		assertTrue(Files.exists(configs.resolve("imp1.cfg")));
		assertTrue(node(sid, "iNew") != null);
		assertEquals("{\"error\":\"Session id not valid!\"}", core.post("/import/nosuch/conf/name=imp,activate=no", zip.toByteArray()));
		assertEquals("{\"error\":\"Session id not valid!\"}", core.get("/export/nosuch/conf/"));
		// Neither import with a bad session wrote a file, so no imp2.cfg.
		assertFalse(Files.exists(configs.resolve("imp2.cfg")));
		// an upload that breaks off is not imported
		postBrokenOff(core.port, "/import/" + sid + "/conf/name=cut,activate=no", zip.toByteArray());
		assertFalse(Files.exists(configs.resolve("cut.cfg")));
	}

	@Test
	public void childOfASelectedNodeIsNeitherMovedOutNorDeletedOnItsOwn() throws Exception {
		String sid = core.login();
		String tools = "/tools/" + sid + "/";
		String t = add(sid, "mT"), a = add(sid, "mA"), b = add(sid, "mB"), c = add(sid, "mC");
		core.get(tools + "move/targetId=" + a + ",nodeIds=" + b);
		// B lies in A, which is also selected, so only A and C move into T; B stays A's child, and
		// T holds 2.
		core.get(tools + "move/targetId=" + t + ",nodeIds=" + a + ";" + b + ";" + c);
		assertEquals(b, node(sid, "mA").path("foxNodes").path(0).path("id").asText());
		assertEquals(2, node(sid, "mT").get("foxNodes").size());

		// Clears the session's changes, so the next poll shows only what the delete did.
		poll(sid);
		// B comes first though it is A's child; it goes with A and is not reported as deleted on
		// its own.
		core.get(tools + "del/nodeIds=" + b + ";" + a + ";" + c);
		assertFalse(poll(sid).contains(b));

		a = add(sid, "dA");
		b = add(sid, "dB");
		c = add(sid, "dC");
		core.get(tools + "move/targetId=" + a + ",nodeIds=" + b);
		poll(sid);
		// The same delete with the selection in a JSON body.
		core.post(tools + "del/", "{\"nodeIds\":[\"" + b + "\",\"" + a + "\",\"" + c + "\"]}");
		assertFalse(poll(sid).contains(b));
		assertEquals(null, node(sid, "dB"));
	}

	/** A deleted node's outgoing connection is reported deleted; a selection naming a node deleted meanwhile deletes the others. */
	@Test
	public void deleteDropsOutgoingConnectionsAndSkipsAGoneNode() throws Exception {
		String sid = core.login();
		String tools = "/tools/" + sid + "/";
		String a = core.add(sid, "example.value", "root", "cA", null, null);
		String b = core.add(sid, "example.value", "root", "cB", null, null);
		core.get(tools + "addc/srcNodeId=" + a + ",srcOutKey=value,tgtNodeId=" + b + ",tgtInKey=set");
		poll(sid);
		core.get(tools + "del/nodeIds=" + a);
		assertTrue(poll(sid).contains("connRemoved"));
		// A is already gone; B is still deleted and reported.
		core.get(tools + "del/nodeIds=" + b + ";" + a);
		assertTrue(poll(sid).contains(b));
	}

	@Test
	public void addKeepsAnEmptyLastPropertyValue() throws Exception {
		String sid = core.login();
		// The trailing ';' gives .vals an empty value, which must be kept, not dropped.
		assertTrue(core.get("/tools/" + sid + "/add/nodeDescId=fox.ghost,rootNodeId=root,name=eE,"
				+ "propKeys=.orig;.vals,propVals=abc;").contains("ok"));
		assertEquals("", node(sid, "eE").get("propVals").get(".vals").asText());
	}

	/** A session that polls again before its delayed check has run: the new poll gets its answer and the changes. */
	@Test
	public void pollAgainBeforeTheDelayedCheckIsAnswered() throws Exception {
		String sid = core.login();
		String p = "/poll/" + sid + "/changes/";
		// the first poll's delayed check runs while the second waits: the second still gets its long poll answer
		poll(sid);
		// The first poll's window is 2000–2500 ms; the second comes 300 ms later.
		CompletableFuture.runAsync(() -> core.get(p + "minTime=2000,maxTime=2500"));
		Thread.sleep(300);
		assertTrue(core.get(p + "minTime=100,maxTime=4000").contains("longpoll"));

		// a change while the second poll waits reaches the second, not the first poll's check
		poll(sid);
		CompletableFuture.runAsync(() -> core.get(p + "minTime=1500,maxTime=5000"));
		Thread.sleep(300);
		// Sent about 600 ms in, before the first poll's 1500 ms check; the node is added while it
		// waits for its 3000 ms.
		CompletableFuture<String> again = CompletableFuture.supplyAsync(() -> core.get(p + "minTime=3000,maxTime=4000"));
		Thread.sleep(300);
		add(sid, "pollAgain");
		assertTrue(again.get().contains("pollAgain"));

		// answered at once with the changes, the new poll leaves nothing for the old one's check
		poll(sid);
		CompletableFuture.runAsync(() -> core.get(p + "minTime=2000,maxTime=2500"));
		Thread.sleep(300);
		add(sid, "pollAgainAtOnce");
		assertTrue(core.get(p + "minTime=100,maxTime=1000").contains("pollAgainAtOnce"));
		// Outlasts the first poll's 2500 ms maxTime, so its check has run and found nothing left.
		Thread.sleep(2500);
		assertTrue(poll(sid).contains("longpoll"));
	}

	/** A long poll that outlasts the server's wait for the request (30 s) leaves the later polls answered. */
	@Test
	public void pollLongerThanTheServerWaitsLeavesLaterPollsAnswered() throws Exception {
		String sid = core.login();
		poll(sid);
		// Returns when the server stops waiting at 30 s; the 1.5 s pause takes it past the poll's
		// own 31 s.
		core.get("/poll/" + sid + "/changes/maxTime=31000");
		Thread.sleep(1500);
		assertTrue(poll(sid).startsWith("{"));
	}

	/** A plug-in's message confirmed by the admin while a visu user exists, then by an editor user, whom confirmed.log names. */
	@Test
	public void confirmedMessageNamesTheConfirmingUser() throws Exception {
		String sid = core.login();
		core.post("/bundles/" + sid + "/upload/bundle=probe,activate=true", ProbeActivator.jar());
		String v = core.add(sid, "example.value", "root", "cV", null, null);
		String op = core.add(sid, "fox.user", "root", "Op", "user;pwd;permission", "op;o;2");
		assertNull(core.login());		// a visu user is a user: no more admin login for anyone
		// The admin session from before the visu user existed still works.
		assertEquals("{\"ok\":\"Messages confirmed.\"}", confirm(core, sid, v));
		String alice = core.add(sid, "fox.user", "root", "Alice", "user;pwd;permission", "alice;a;1");
		confirm(core, core.login("alice", "a"), v);
		core.get("/tools/" + sid + "/del/nodeIds=" + v + ";" + op + ";" + alice);
		// Waits at most 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && core.login() == null; i++) {
			Thread.sleep(100);		// until the users are gone: the other tests log in as admin
		}
		// The log line names the confirming user's node id and name between ';'.
		assertTrue(Files.readString(core.workDir.resolve("data/logs/confirmed.log")).contains(";" + alice + ";Alice;"));
	}

	/** A message whose text holds a ';' and a line break (the node's name, which the probe puts in it) reads back whole and confirmed after a restart. */
	@Test
	public void messageWithSemicolonAndLineBreakReadsBackAfterARestart() throws Exception {
		Path work;
		try (CoreProcess first = new CoreProcess()) {
			work = first.workDir;
			String sid = first.login();
			first.post("/bundles/" + sid + "/upload/bundle=probe,activate=true", ProbeActivator.jar());
			// %3B is ';' and %0A a line break, encoded in the path.
			first.get("/tools/" + sid + "/add/nodeDescId=example.value,rootNodeId=root,name=Pump%3B1%0Ahall");
			assertEquals("{\"ok\":\"Messages confirmed.\"}", confirm(first, sid, first.node(sid, "nodes", "name", "Pump;1\nhall").get("id").asText()));
		}
		// Starts a new core on the first one's work directory, so its messages are read back from
		// disk.
		try (CoreProcess again = new CoreProcess(work)) {
			String msgs = again.get("/tools/" + again.login() + "/getmsgs/back=20");
			JsonNode m = CoreProcess.find(CoreProcess.json(msgs), "msg", "in Pump;1\nhall set");
			// A message with ack 1 and a cts is the confirmed one.
			assertTrue(msgs, m != null && m.path("ack").asInt() == 1 && m.has("cts"));
		}
	}

	/** With the event manager's trace on, a command whose value lacks the described one ('#') reaches the node, which takes the default. */
	@Test
	public void commandLackingTheDescribedValueWithTraceOn() throws Exception {
		// A fresh work directory, so trace.xml lies where the core resolves the logback file name.
		Path work = Files.createTempDirectory(Files.createDirectories(Path.of("target/it-work")), "core");
		Files.writeString(work.resolve("trace.xml"), "<configuration><logger name=\"com.cydalia.foxcore.base.FoxEventManager\" level=\"TRACE\"/></configuration>");
		try (CoreProcess traced = new CoreProcess(work, "logback.configurationFile=trace.xml")) {
			String sid = traced.login();
			String v = traced.add(sid, "example.value", "root", "tV", null, null);
			traced.get("/tools/" + sid + "/cmd/nodeIds=" + v + ",key=set,value=21.5");
			assertTrue(traced.waitFor(sid, v, "value", 21.5));
			traced.post("/tools/" + sid + "/cmd/key=set", "{\"nodeIds\":[\"" + v + "\"],\"value\":{\"x\":\"1\"}}");
			// The value object has no '#', so the node falls back to 0.
			assertTrue(traced.waitFor(sid, v, "value", 0));
		}
	}

	@Test
	public void iconOfAPlugInTypeThatSuppliesItsBytes() throws Exception {
		String sid = core.login();
		core.post("/bundles/" + sid + "/upload/bundle=probe,activate=true", ProbeActivator.jar());
		assertEquals(ProbeActivator.IconDesc.ICON, core.get("/icons/" + sid + "/16/probe.icon"));
	}

	/**
	 * Posts the body under a Content-Length 100 bytes longer and closes the sending side, so the
	 * upload breaks off after the body; waits for the core's answer.
	 */
	static void postBrokenOff(int port, String path, byte[] body) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A core that never answers makes the read fail after 30 s instead of hanging the
			// test.
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			out.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/octet-stream\r\n"
					+ "Content-Length: " + (body.length + 100) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			// Ends the stream 100 bytes short of the announced length.
			socket.shutdownOutput();
			// Reads until the core closes, so the caller's checks run after the broken upload is
			// handled.
			socket.getInputStream().readAllBytes();
		}
	}

	/** Sends a value to the node, whose in-event the probe raises as a message, and confirms that message. */
	private static String confirm(CoreProcess core, String sid, String node) throws Exception {
		core.get("/tools/" + sid + "/cmd/nodeIds=" + node + ",key=set,value=1");
		// Tries for at most 100 × 100 ms = 10 s.
		for (int i = 0; i < 100; i++) {
			for (JsonNode m : CoreProcess.json(core.get("/tools/" + sid + "/getmsgs/back=20"))) {
				// ack 1 without a cts: a message still waiting for confirmation.
				if (m.path("ack").asInt() == 1 && !m.has("cts")) {
					return core.get("/tools/" + sid + "/confirmmsgs/ids=" + m.path("id").asInt());
				}
			}
			Thread.sleep(100);
		}
		// Returned rather than thrown, so the caller's assertion shows it.
		return "no message to confirm";
	}

	private static String add(String sid, String name) throws Exception {
		return core.add(sid, "fox.ghost", "root", name, null, null);
	}

	private static JsonNode node(String sid, String name) throws Exception {
		return core.node(sid, "nodes", "name", name);
	}

	// the changes of the session since its last poll
	private static String poll(String sid) {
		// maxTime=300 keeps the poll short when nothing has changed.
		return core.get("/poll/" + sid + "/changes/maxTime=300");
	}
}
