package com.cydalia.foxcore.multicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two linked cores on 127.0.0.1: A (coreid A, mcmode 2: waits, core password) and B (coreid B, mcmode 1: dials A).
 */
public class MultiCoreIT {

	private static CoreProcess a, b;
	private static String aSid, bSid;

	@BeforeClass
	public static void start() throws Exception {
		// A never dials (mcmode 2), so its controller's port is not used
		a = new CoreProcess(config("A", 2, "pw", "a_toB", "B", 0, "", "", "a_val", "a_v2", "a_v3", "a_v4", "a_v5"));
		aSid = a.login();
		// B's visu page shows A's a_v2 (fox.ref.object, refid a_v2@<B's controller id>)
		b = new CoreProcess(config("B", 1, "", "b_toA", "A", a.port, "pw", ",{\"id\":\"visu\",\"name\":\"Visu\",\"descId\":\"fox.visu\","
				+ "\"foxNodes\":[{\"id\":\"page\",\"name\":\"Page\",\"descId\":\"fox.page\",\"foxNodes\":[{\"id\":\"ref\",\"name\":\"Ref\","
				+ "\"descId\":\"fox.ref.object\",\"propVals\":{\"refid\":\"a_v2@b_toA\"}}]}]}", "b_val", "b_v2", "b_v3", "b_v4", "b_v5"));
		bSid = b.login();
		// mend 2: B registers with A's core password (the controller's corepwd, sent as corepwd)
		assertTrue("B did not link with A\n" + a.log() + b.log(), b.waitFor(bSid, "b_toA", "state", 3));
		// a second load of A's configuration while linked runs MultiCoreManager.init() again; the loaded controller is
		// registered anew (the old one freed its registration) and B, no longer known to A, registers again
		a.get("/tools/" + aSid + "/load/name=current");
		// Later requests to A use a sid taken after the load.
		aSid = a.login();
		assertTrue("A's loaded controller not linked\n" + a.log() + b.log(), a.waitFor(aSid, "a_toB", "state", 3));
		assertTrue(b.waitFor(bSid, "b_toA", "state", 3));
		// a watchdog started for A's freed registration runs about 4 s after B registers again; it must leave B's new session
		Thread.sleep(6000);
	}

	@AfterClass
	public static void stop() throws Exception {
		// B is closed before A, and A is still closed if closing B throws; either may be null if
		// start failed.
		try {
			if (b != null) {
				b.close();
			}
		} finally {
			if (a != null) {
				a.close();
			}
		}
	}

	/** Mends 1 and 7: A's login names its core id; a login tunnelled through B with sid= is answered by A. */
	@Test
	public void tunnelledLoginAnsweredByA() throws Exception {
		assertEquals("A", CoreProcess.json(a.get("/login/user=x,pwd=y")).path("coreId").asText());
		// The sid is B's, and coreId names B's controller for A, so the answer must carry coreId
		// A, not B.
		String answer = b.get("/login/user=x,pwd=y,coreId=b_toA,sid=" + bSid);
		assertEquals(answer, "A", CoreProcess.json(answer).path("coreId").asText());
	}

	/** Mends 5 and 4: a connection B -> A carries B's value at once (priority 0) and then a cmd on B's node. */
	@Test
	public void eventAcross() throws Exception {
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_val,key=set,value=5");
		// The value is in place before the connection is added, so the value the connection
		// carries first is 5.
		assertTrue(b.waitFor(bSid, "b_val", "value", 5));
		// tgtHostId names B's controller for A, so the target a_val is the node in A.
		b.get("/tools/" + bSid + "/addc/srcNodeId=b_val,srcOutKey=value,tgtNodeId=a_val,tgtInKey=set,tgtHostId=b_toA");
		assertTrue("first value not at A", a.waitFor(aSid, "a_val", "value", 5));
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_val,key=set,value=7");
		assertTrue("cmd on B not at A", a.waitFor(aSid, "a_val", "value", 7));
	}

	@Test
	public void tunnelledToolsAnsweredByA() throws Exception {
		// The sid is A's: the request is passed on to A, so only A's configs folder may get the
		// file.
		assertEquals("{\"ok\":\"foxore tools, key:save\"}", b.get("/tools/" + aSid + "/save/name=fromb,coreId=b_toA"));
		assertTrue(Files.exists(a.workDir.resolve("data/configs/fromb.cfg")));
		assertFalse(Files.exists(b.workDir.resolve("data/configs/fromb.cfg")));
	}

	/**
	 * Mend 3: B's packet with its regVisuIds (sent with the tunnelled cmd) is read, A's answer with valChanged, the event of
	 * the connection a_v2 -> b_v2 and the tunnel response is read, and a packet with unregVisuIds is read;
	 * mend 6: after two loads A sends one valChanged per change.
	 */
	@Test
	public void visuIdsAndChangedValues() throws Exception {
		a.get("/tools/" + aSid + "/cmd/nodeIds=a_v2,key=set,value=1");
		assertTrue(a.waitFor(aSid, "a_v2", "value", 1));
		a.get("/tools/" + aSid + "/addc/srcNodeId=a_v2,srcOutKey=value,tgtNodeId=b_v2,tgtInKey=set,tgtHostId=a_toB");
		assertTrue(b.waitFor(bSid, "b_v2", "value", 1));
		// Client debug logging puts B's poll answers into its log, where the valChanged entries
		// are counted below.
		b.get("/tools/" + bSid + "/loglevel/name=com.cydalia.foxcore.multicore.MultiCoreClient,level=DEBUG");
		assertEquals("{\"ok\":\"foxore tools, key:cmd\"}", b.get("/tools/" + aSid + "/cmd/nodeIds=a_v2,key=set,value=4711,coreId=b_toA"));
		assertTrue("event from A not at B", b.waitFor(bSid, "b_v2", "value", 4711));
		// Counts entries for a_v2 with value 4711 in B's log; after A's configuration has been
		// loaded twice, exactly one is allowed.
		Matcher m = Pattern.compile("\"id\":\"a_v2\",\"ts\":\\d+,\"vals\":\\{\"#\":4711").matcher(b.log());
		int n = 0;
		while (m.find()) {
			n++;
		}
		assertEquals("valChanged entries of one change in B's poll answers", 1, n);

		// A packet as B would send it, posted straight to A as coreid B: a set event for a_v2 plus
		// unregVisuIds; the event must still be applied.
		String packet = "{\"events\":[{\"key\":\"set\",\"tgtId\":\"a_v2\",\"ts\":" + System.currentTimeMillis()
				+ ",\"prio\":4,\"vals\":{\"#\":3.0}}],\"unregVisuIds\":[{\"id\":\"a_v2\"}]}";
		assertEquals("{\"ok\":\"Data received.\"}", a.post("/mc/?coreid=B&data", packet));
		assertTrue("event of the packet not at A", a.waitFor(aSid, "a_v2", "value", 3));
	}

	/** A packet whose event values hold a list (as a core writes one) is read whole: the event is applied and answered. */
	@Test
	public void listValueInPacketRead() throws Exception {
		// The value map holds a list "l" next to "#"; the whole packet must still be read and the
		// set applied.
		String packet = "{\"events\":[{\"key\":\"set\",\"tgtId\":\"a_v5\",\"ts\":" + System.currentTimeMillis()
				+ ",\"prio\":4,\"vals\":{\"#\":3.0,\"l\":[1,2]}}]}";
		assertEquals("{\"ok\":\"Data received.\"}", a.post("/mc/?coreid=B&data", packet));
		assertTrue(a.waitFor(aSid, "a_v5", "value", 3));
	}

	/** A value sent while B's previous data request is on its way gets across once that request is answered. */
	@Test
	public void lastOfQuickValuesGetsAcross() throws Exception {
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_v3,key=set,value=1");
		assertTrue(b.waitFor(bSid, "b_v3", "value", 1));
		b.get("/tools/" + bSid + "/addc/srcNodeId=b_v3,srcOutKey=value,tgtNodeId=a_v3,tgtInKey=set,tgtHostId=b_toA");
		// the value a new connection carries at once has priority 0: a packet that also holds the burst applies it last
		assertTrue(a.waitFor(aSid, "a_v3", "value", 1));
		// Five bursts of three quick sets, 11–13, 21–23 up to 51–53; only the last of each must
		// reach A, for example 23 for burst 2.
		for (int burst = 1; burst <= 5; burst++) {
			for (int i = 1; i <= 3; i++) {
				b.get("/tools/" + bSid + "/cmd/nodeIds=b_v3,key=set,value=" + (burst * 10 + i));
			}
			assertTrue("last value of burst " + burst + " not at A", a.waitFor(aSid, "a_v3", "value", burst * 10 + 3));
		}
	}

	/**
	 * B's controller stopped and started again links again: its stopped client no longer keeps polling A;
	 * its register request, logged at debug level, does not show A's core password (which A still reads).
	 */
	@Test
	public void controllerStartedAgainLinksAgain() throws Exception {
		b.get("/tools/" + bSid + "/loglevel/name=com.cydalia.foxcore.multicore.MultiCoreClient,level=DEBUG");
		// Stop (state 1), then start again, and wait for state 3 as after the first link.
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_toA,key=start,value=false");
		assertTrue(b.waitFor(bSid, "b_toA", "state", 1));
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_toA,key=start,value=true");
		assertTrue("B did not link again\n" + b.log(), b.waitFor(bSid, "b_toA", "state", 3));
		assertTrue(b.log().contains("sendRegisterCore: id:A"));
		// This text would be the password as a request parameter in the logged register request.
		assertFalse("core password in B's log", b.log().contains("corepwd=pw"));
		// A tunnelled save after the relink shows the new link carries requests.
		assertEquals("{\"ok\":\"foxore tools, key:save\"}", b.get("/tools/" + aSid + "/save/name=again,coreId=b_toA"));
		assertTrue(Files.exists(a.workDir.resolve("data/configs/again.cfg")));
	}

	/** A tunnelled request for a started controller whose core is not linked is answered at once, not after the container's timeout. */
	@Test
	public void tunnelToUnlinkedCoreAnswered() throws Exception {
		// The controller is started, but core C never links, so the tunnelled save must return the
		// not-connected error without waiting.
		String c = a.add(aSid, "fox.controller", "ctrls", "C", "coreid;host;port", "C;127.0.0.1;1");
		a.get("/tools/" + aSid + "/cmd/nodeIds=" + c + ",key=start,value=true");
		assertTrue(a.waitFor(aSid, c, "state", 2));
		assertEquals("{\"error\":\"Core is currently not connected. (coreId=C)\"}", a.get("/tools/" + aSid + "/save/name=toc,coreId=" + c));
		// Both cores are shared by all tests of the class, so the controller is stopped again.
		a.get("/tools/" + aSid + "/cmd/nodeIds=" + c + ",key=start,value=false");
	}

	/** A controller whose host is not found tries again (state 5) instead of waiting for nothing. */
	@Test
	public void unknownHostRetried() throws Exception {
		// Names under .invalid never resolve, so the host lookup always fails; retrytostart is
		// 1000.
		String n = b.add(bSid, "fox.controller", "ctrls", "Nohost", "coreid;host;port;retrytostart", "N;nosuchhost.invalid;8080;1000");
		b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=true");
		assertTrue("no retry\n" + b.log(), b.waitFor(bSid, n, "state", 5));
		b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=false");
	}

	/** A controller whose host holds a space fails on B's queue thread; values still get from B to A afterwards. */
	@Test
	public void queueGoesOnAfterFailedConnect() throws Exception {
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_v4,key=set,value=1");
		assertTrue(b.waitFor(bSid, "b_v4", "value", 1));
		b.get("/tools/" + bSid + "/addc/srcNodeId=b_v4,srcOutKey=value,tgtNodeId=a_v4,tgtInKey=set,tgtHostId=b_toA");
		assertTrue(a.waitFor(aSid, "a_v4", "value", 1));
		String n = b.add(bSid, "fox.controller", "ctrls", "Badhost", "coreid;host;port;retrytostart", "X;no%20host;8080;1000");
		b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=true");
		// Waits up to 300 × 100 ms, about 30 s, for the failed connect to show in B's log.
		for (int i = 0; i < 300 && !b.log().contains("http://no host:8080"); i++) {
			Thread.sleep(100);
		}
		assertTrue(b.log().contains("http://no host:8080"));
		// This set must still travel from B to A, which shows B's queue thread went on after the
		// failure.
		b.get("/tools/" + bSid + "/cmd/nodeIds=b_v4,key=set,value=2");
		assertTrue("value not at A after the failed connect", a.waitFor(aSid, "a_v4", "value", 2));
		b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=false");
	}

	/** A core that answers the register request with an empty body is tried again (state 5); the client does not hang. */
	@Test
	public void emptyRegisterAnswerRetried() throws Exception {
		// Every request gets status 200 with an empty body.
		HttpServer f = fake(x -> answer(x, ""));
		try {
			String n = b.add(bSid, "fox.controller", "ctrls", "Empty", "coreid;host;port;retrytostart", "E;127.0.0.1;" + f.getAddress().getPort() + ";1000");
			b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=true");
			assertTrue("no retry\n" + b.log(), b.waitFor(bSid, n, "state", 5));
			b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=false");
		} finally {
			f.stop(0);
		}
	}

	/** After a data request whose connection the other core closes, B sends its next value (the send token is back). */
	@Test
	public void dataSentAfterFailedDataRequest() throws Exception {
		AtomicInteger dataRequests = new AtomicInteger();
		List<String> data = new CopyOnWriteArrayList<String>();
		// The first data request is closed unanswered, later data bodies are recorded and
		// answered, polls are held 5 s, and anything else gets a register answer.
		HttpServer f = fake(x -> {
			String query = x.getRequestURI().getQuery();
			if (query.contains("data")) {
				String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (dataRequests.getAndIncrement() == 0) {
					x.close(); // no answer: the connection closes
					return;
				}
				data.add(body);
				answer(x, "{\"ok\":\"Data received.\"}");
			} else if (query.contains("poll")) {
				try {
					// Holding the poll keeps B's polls from coming back-to-back; an interrupted
					// sleep leaves the exchange unanswered.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
				answer(x, "{\"longpoll\":\"F\"}");
			} else {
				answer(x, "{\"status\":\"registered\",\"coreId\":\"F\",\"timestamp\":1}");
			}
		});
		try {
			b.get("/tools/" + bSid + "/loglevel/name=com.cydalia.foxcore.multicore.MultiCoreClient,level=DEBUG");
			String n = b.add(bSid, "fox.controller", "ctrls", "Fake", "coreid;host;port;retrytostart", "F;127.0.0.1;" + f.getAddress().getPort() + ";1000");
			b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=true");
			assertTrue(b.waitFor(bSid, n, "state", 3));
			b.get("/tools/" + bSid + "/cmd/nodeIds=b_v5,key=set,value=1");
			assertTrue(b.waitFor(bSid, "b_v5", "value", 1));
			// the connection sends b_v5's value at once: the first data request, which fails
			b.get("/tools/" + bSid + "/addc/srcNodeId=b_v5,srcOutKey=value,tgtNodeId=f_val,tgtInKey=set,tgtHostId=" + n);
			// The log text B writes for the failed data request to F.
			String failed = "coreDesc:id:F[" + n + "], 127.0.0.1 while sending Data!";
			for (int i = 0; i < 300 && !b.log().contains(failed); i++) {
				Thread.sleep(100);
			}
			assertTrue(dataRequests.get() > 0 && b.log().contains(failed));
			b.get("/tools/" + bSid + "/cmd/nodeIds=b_v5,key=set,value=2");
			// Waits up to about 30 s for a data request after the failed one.
			for (int i = 0; i < 300 && data.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// data holds only bodies after the failed request, so entry 0 is the first data
			// request sent after it.
			assertTrue("no data request after the failed one", !data.isEmpty() && data.get(0).contains("\"tgtId\":\"f_val\""));
			b.get("/tools/" + bSid + "/cmd/nodeIds=" + n + ",key=start,value=false");
		} finally {
			f.stop(0);
		}
	}

	/** A stand-in for another core on 127.0.0.1: its /mc/ requests answered by the handler. */
	private static HttpServer fake(HttpHandler handler) throws IOException {
		// Port 0 picks a free port, read back with getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mc/", handler);
		// Daemon threads, so a handler still sleeping in a held poll does not keep the JVM
		// running.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private static void answer(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Length -1 sends no body; 0 would mean a chunked body of unknown length.
		x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	/** A working directory whose data/configs/current.cfg holds fox.system, a fox.controller for the other core, more nodes and value nodes. */
	private static Path config(String coreId, int mode, String pwd, String ctrl, String other, int port, String ctrlPwd, String more,
			String... values) throws IOException {
		// A fresh directory per core under target/it-work.
		Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target/it-work")), "mc" + coreId);
		StringBuilder nodes = new StringBuilder("{\"id\":\"sys\",\"name\":\"System\",\"descId\":\"fox.system\",\"propVals\":{\"coreid\":\"" + coreId
				+ "\",\"mcmode\":" + mode + ",\"corepwd\":\"" + pwd + "\"}},{\"id\":\"ctrls\",\"name\":\"Controllers\",\"descId\":\"fox.controllers\","
				+ "\"foxNodes\":[{\"id\":\"" + ctrl + "\",\"name\":\"" + other + "\",\"descId\":\"fox.controller\",\"propVals\":{\"coreid\":\"" + other
				+ "\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"corepwd\":\"" + ctrlPwd + "\",\"retrytostart\":1000,\"autostart\":true}}]}");
		nodes.append(more);
		// Value nodes follow 'more', so a non-empty 'more' must start with a comma, as B's visu
		// nodes do.
		for (String v : values) {
			nodes.append(",{\"id\":\"" + v + "\",\"name\":\"" + v + "\",\"descId\":\"example.value\"}");
		}
		Files.writeString(Files.createDirectories(dir.resolve("data/configs")).resolve("current.cfg"), "{\"foxNodes\":[" + nodes + "]}");
		return dir;
	}
}
