package com.cydalia.foxcore.visu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The visu and SCADA jobs of /visu/ as the visu client runs them, on a visu built through the
 * editor's /tools/ add: a fox.visu with a fox.style and a fox.page referencing two value nodes.
 */
public class VisuIT {

	private static final String NO_SESSION = "Session id not valid";

	private static CoreProcess core;
	/**
	 * Built once in start and shared by all tests; tests that need their own visu use
	 * loginToNewVisu.
	 */
	private static String sid, vsid, visu, page, val1, val2;

	@BeforeClass
	public static void start() throws Exception {
		core = new CoreProcess();
		sid = core.login();
		visu = core.add(sid, "fox.visu", "root", "Visu1", null, null);
		core.add(sid, "fox.style", visu, "Style1", "key", "blue");
		page = core.add(sid, "fox.page", visu, "Page1", null, null);
		val1 = core.add(sid, "example.value", "root", "Val1", null, null);
		val2 = core.add(sid, "example.value", "root", "Val2", null, null);
		core.add(sid, "fox.ref.object", page, "Ref1", "refid", val1);
		core.add(sid, "fox.ref.object", page, "Ref2", "refid", val2);
		// Op gets permission 1 and this visu; the login asks for style=blue, the key of Style1.
		core.add(sid, "fox.user", "root", "Op", "user;pwd;permission;visu", "op;secret;1;" + visu);
		vsid = CoreProcess.json(core.get("/visu/login/user=op,pwd=secret,style=blue")).get("sessionId").asText();
	}

	@AfterClass
	public static void stop() throws Exception {
		core.close();
	}

	/** Logs in a new user of a new fox.visu with the given style (keys/vals of the fox.style) and returns the visu session. */
	private static String loginToNewVisu(String name, String styleKeys, String styleVals, String... pageAndRef) throws Exception {
		// pageAndRef[0] names the page; an optional pageAndRef[1] adds a ref with no refid, so it
		// points at no node.
		String own = core.add(sid, "fox.visu", "root", name, null, null);
		core.add(sid, "fox.style", own, name + "Style", styleKeys, styleVals);
		String p = core.add(sid, "fox.page", own, pageAndRef[0], null, null);
		if (pageAndRef.length > 1) {
			core.add(sid, "fox.ref.object", p, pageAndRef[1], null, null);
		}
		core.add(sid, "fox.user", "root", name + "Op", "user;pwd;permission;visu", name + ";pw;1;" + own);
		return CoreProcess.json(core.get("/visu/login/user=" + name + ",pwd=pw")).get("sessionId").asText();
	}

	/** Whether the core (a process this test started) holds a file below the folder open; Linux /proc. */
	private static boolean isOpenInCore(Path folder) throws IOException {
		// Resolved because the /proc fd links hold real paths; a linked work directory would
		// otherwise never match.
		Path dir = folder.toRealPath();
		// The core runs as a child of this JVM, so its descendants are searched.
		for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.current().descendants()::iterator) {
			try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc", "" + p.pid(), "fd"))) {
				for (Path fd : fds) {
					try {
						// Links to sockets or pipes are no paths below dir and never match.
						if (Files.readSymbolicLink(fd).startsWith(dir)) {
							return true;
						}
					} catch (IOException e) {
						// closed meanwhile
					}
				}
			} catch (IOException e) {
				// no /proc, or the process has ended
			}
		}
		return false;
	}

	@Test
	public void loginAndPages() throws Exception {
		assertEquals("{\"error\":\"Password does not match!\"}", core.get("/visu/login/user=op,pwd=wrong"));
		String structure = core.get("/visu/" + vsid + "/structure/");
		// "p" holds the page id and "i" a referenced node's id.
		assertTrue(structure, structure.contains("\"p\":\"" + page + "\"") && structure.contains("\"i\":\"" + val2 + "\""));
		assertTrue(core.get("/visu/" + vsid + "/descs/").contains("\"i\":\"example.value\""));
		assertTrue(core.get("/visu/" + vsid + "/values/").contains("\"i\":\"" + val1 + "\""));
		// The visu login itself shows up as a message.
		assertTrue(core.get("/visu/" + vsid + "/reqmsgs/").contains("Login (visu), user=op"));
		assertTrue(core.get("/visu/nosuch/structure/").contains(NO_SESSION));
	}

	@Test
	public void messagesOfNodesWithoutSystemMessages() throws Exception {
		// A visu with sysmsgs false.
		String own = core.add(sid, "fox.visu", "root", "Visu2", "sysmsgs", "false");
		core.add(sid, "fox.user", "root", "Op2", "user;pwd;permission;visu", "op2;pw;2;" + own);
		String msgs = "";
		// At most 50 tries of 100 ms; each try logs in again, since only logins after the init are
		// kept.
		for (int i = 0; i < 50 && !msgs.contains("Login (visu), user=op2"); i++) {
			// the new visu keeps messages once its init (run on the node's event queue) has added it as listener
			String s = CoreProcess.json(core.get("/visu/login/user=op2,pwd=pw")).get("sessionId").asText();
			msgs = core.get("/visu/" + s + "/reqmsgs/");
			Thread.sleep(100);
		}
		assertTrue(msgs, msgs.contains("Login (visu), user=op2"));
	}

	@Test
	public void pollAndCmd() throws Exception {
		assertTrue(core.get("/visu/" + vsid + "/cmd/key=set,value=42,objIds=" + val1).contains("\"ok\""));
		// the poll comes once the value is out: a change that comes in while the poll registers waits for its timeout
		assertTrue(core.waitFor(sid, val1, "value", 42));
		// The value sits under "#" of the first changed value.
		assertEquals(42, CoreProcess.json(core.get("/visu/" + vsid + "/poll/minTime=100,maxTime=5000"))
				.path("values").path(0).path("v").path("value").path("#").asDouble(), 0);
		assertTrue(core.get("/visu/nosuch/cmd/key=set,value=1,objIds=" + val1).contains(NO_SESSION));
	}

	@Test
	public void style() throws Exception {
		String cmd = "/visu/" + vsid + "/style/objIds=" + page + ",propKey=bg,";
		assertEquals("{\"status\":\"Property set\"}", core.get(cmd + "cmd=setProp,propVal=red"));
		assertTrue(core.get("/visu/" + vsid + "/structure/").contains("\"s\":{\"bg\":\"red\"}"));
		assertEquals("{\"status\":\"Property removed\"}", core.get(cmd + "cmd=delProp"));
		assertTrue(core.get("/visu/nosuch/style/cmd=setProp,objIds=" + page + ",propKey=bg,propVal=red").contains(NO_SESSION));
	}

	@Test
	public void structureWithEmptyStyleData() throws Exception {
		// The style's data value is empty after the ';'.
		String s = loginToNewVisu("v3", "key;data", "default;", "Page3");
		assertTrue(core.get("/visu/" + s + "/structure/").contains("\"n\":\"Page3\""));
	}

	@Test
	public void styleOfAllPagesWithRefWithoutNode() throws Exception {
		String s = loginToNewVisu("v4", null, null, "Page4", "Ref4");
		// objIds=pages styles every page; Ref4 has no node and must not stop it.
		assertEquals("{\"status\":\"Property set\"}", core.get("/visu/" + s + "/style/cmd=setProp,objIds=pages,propKey=bg,propVal=red"));
		assertTrue(core.get("/visu/" + s + "/structure/").contains("\"n\":\"Page4\",\"s\":{\"bg\":\"red\"}"));
	}

	@Test
	public void files() throws Exception {
		// Both file areas follow the same rules.
		for (String key : new String[] { "files", "scada/files" }) {
			String cmd = "/visu/" + vsid + "/" + key + "/cmd=";
			byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
			assertTrue(core.post(cmd + "put,name=a.txt", data).contains("\"ok\""));
			// A second put of the same name is refused, not overwritten.
			assertEquals("{\"error\":\"File already exists.\"}", core.post(cmd + "put,name=a.txt", data));
			assertTrue(core.get(cmd + "list").contains("\"name\":\"a.txt\""));
			assertEquals("hello", core.get(cmd + "get,name=a.txt"));
			assertEquals("{\"ok\":\"File renamed.\"}", core.get(cmd + "ren,name=a.txt,newname=b.txt"));
			assertEquals("{\"ok\":\"File deleted.\"}", core.get(cmd + "del,name=b.txt"));
			assertTrue(core.get("/visu/nosuch/" + key + "/cmd=list").contains(NO_SESSION));
		}
	}

	@Test
	public void scadaPagesAndConfigs() throws Exception {
		String cmd = "/visu/" + vsid + "/scada/cmd=";
		// Page ids start at 1.
		assertTrue(core.post(cmd + "put,name=A", "a").contains("Id=1\""));
		assertTrue(core.post(cmd + "put,name=B", "b").contains("Id=2\""));
		assertTrue(core.get(cmd + "del,id=1").contains("\"ok\""));
		// After id 1 is deleted the highest is 2, so C takes 3 rather than the freed 1.
		assertTrue(core.post(cmd + "put,name=C", "c").contains("\"ok\""));
		// the pages are listed as 2 and C: the next id is one above the highest, page 2 keeps its data
		assertTrue(core.post(cmd + "put,name=D", "d").contains("Id=4\""));
		assertEquals("b", core.get(cmd + "get,id=2"));
		assertTrue(core.get(cmd + "ren,id=2,name=B2").contains("\"ok\""));
		assertTrue(core.get(cmd + "list").contains("\"name\":\"B2\""));
		assertEquals("{\"error\":\"Scada page with id:9 not found.\"}", core.get(cmd + "get,id=9"));
		for (String c : new String[] { "userconfig", "visuconfig" }) {
			// Before any set, each config answers "No config".
			assertTrue(core.get(cmd + "get" + c).contains("\"msg\":\"No config"));
			assertTrue(core.post(cmd + "set" + c, "{\"c\":1}").contains("\"ok\""));
			assertEquals("{\"c\":1}", core.get(cmd + "get" + c));
		}
		// the page and the configs read are closed again
		assertFalse(isOpenInCore(core.workDir.resolve("data/scada/config")));
		assertTrue(core.get("/visu/nosuch/scada/cmd=list").contains(NO_SESSION));
	}

	@Test
	public void scadaObjects() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("scada.properties"));
			out.write("Name: Pump\nSymName: pump\nVersion: 1.0.0\nType: hvac\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("pump.svg"));
			out.write("<svg/>".getBytes(StandardCharsets.UTF_8));
		}
		// The query form with '?' and '&'; the same list is also asked without the '/' before '?'.
		String scada = "/visu/" + vsid + "/scada/?";
		assertTrue(core.post(scada + "upload", zip.toByteArray()).contains("\"ok\""));
		assertTrue(core.post(scada + "upload", "no zip").contains("not valid"));
		JsonNode listed = CoreProcess.json(core.get(scada + "list&type=hvac")).path(0);
		int id = listed.path("id").asInt();
		// fileSize is the zip's length in bytes.
		assertEquals(zip.size(), listed.path("fileSize").asInt());
		assertTrue(listed.path("fileDate").asLong() > 0);
		assertEquals(listed, CoreProcess.json(core.get("/visu/" + vsid + "/scada?list&type=hvac")).path(0));
		assertEquals("<svg/>", core.get(scada + "get&id=" + id + "&file=svg"));
		// The download is the uploaded zip byte for byte.
		assertArrayEquals(zip.toByteArray(), core.request("/bundles/" + sid + "/downloadscadaobject/id=" + id, null));
		assertTrue(core.get("/bundles/" + sid + "/listscadaobjects/").contains("\"symbolicName\":\"pump\""));
		assertEquals("{\"ok\":\"ScadaObject deleted.\"}", core.get("/bundles/" + sid + "/deletescadaobject/id=" + id));
		assertEquals("[]", core.get(scada + "list&type=hvac"));
	}

	@Test
	public void scadaObjectsWithoutVersionOrProperties() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("scada.properties"));
			out.write("Name: Valve\nSymName: valve\nType: pipes\n".getBytes(StandardCharsets.UTF_8));
		}
		String scada = "/visu/" + vsid + "/scada/?";
		assertTrue(core.post(scada + "upload", zip.toByteArray()).contains("\"ok\""));
		// A stray file in the type folder is no scada object and must not be listed.
		Files.writeString(core.workDir.resolve("data/scada/offline/pipes/notes.txt"), "no scada object");
		JsonNode listed = CoreProcess.json(core.get(scada + "list&type=pipes"));
		assertEquals(1, listed.size());
		// A missing Version reads as 0.0.0.
		assertEquals("0.0.0", listed.path(0).path("version").asText());
		assertEquals("{\"ok\":\"ScadaObject deleted.\"}", core.get(scada + "delete&id=" + listed.path(0).path("id").asInt()));
	}

	@Test
	public void pollAgainBeforeTheDelayedAnswer() throws Exception {
		String s = CoreProcess.json(core.get("/visu/login/user=op,pwd=secret")).get("sessionId").asText();
		String poll = "/visu/" + s + "/poll/";
		// With minTime 0 and nothing changed, the answer is the bare longpoll.
		assertEquals("{\"longpoll\":\"" + s + "\"}", core.get(poll + "minTime=0,maxTime=100"));
		// a poll before its minTime is answered after a delay; a new poll of the session cancels it
		Thread first = new Thread(() -> core.get(poll + "minTime=4000,maxTime=6000"));
		first.start();
		Thread.sleep(1000);
		assertEquals("{\"longpoll\":\"" + s + "\"}", core.get(poll + "minTime=2000,maxTime=5000"));
		// The first poll's request still ends; its answer is not checked.
		first.join();
		// a value changed after the new poll was answered at once goes to the next poll, not to the old delayed answer
		Thread second = new Thread(() -> core.get(poll + "minTime=3000,maxTime=6000"));
		second.start();
		Thread.sleep(500);
		core.get("/visu/" + s + "/cmd/key=set,value=7,objIds=" + val1);
		assertEquals(7, CoreProcess.json(core.get(poll + "minTime=0,maxTime=5000")).path("values").path(0).path("v").path("value").path("#").asDouble(), 0);
		core.get("/visu/" + s + "/cmd/key=set,value=8,objIds=" + val1);
		second.join();
		// Outlasts the second poll's 3 s minTime, so any delayed answer left from it has run
		// before the check.
		Thread.sleep(4000);
		assertEquals(8, CoreProcess.json(core.get(poll + "minTime=0,maxTime=1000")).path("values").path(0).path("v").path("value").path("#").asDouble(), 0);
	}

	@Test
	public void corsPreflight() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + core.port + "/visu/" + vsid + "/scada/cmd=put")
				.openConnection();
		// A preflight answered with 200 and the CORS headers.
		con.setRequestMethod("OPTIONS");
		assertEquals(200, con.getResponseCode());
		assertEquals("*", con.getHeaderField("Access-Control-Allow-Origin"));
		assertTrue(con.getHeaderField("Access-Control-Allow-Methods").contains("POST"));
		// Even an answer for a bad session carries the CORS header; the status is not read.
		con = (HttpURLConnection) new URL("http://127.0.0.1:" + core.port + "/visu/nosuch/structure/").openConnection();
		assertEquals("*", con.getHeaderField("Access-Control-Allow-Origin"));
	}
}
