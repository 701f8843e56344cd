/*
 * Tests the editor's configuration jobs against one core process shared by the whole class, which
 * logs in once before any test. Before each test, build deletes every top-level node and creates a
 * fox.visu node with include=x holding example.value nodes A and B, with A's output value
 * connected to B's input set. Tests send tool commands with tools() and read the configuration
 * back through node() and assertConnected(), all using the static sid, which assertLoaded replaces
 * after a load.
 */
package com.cydalia.foxcore.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configurations of the editor against a running core: save and load, ghosts, undo, partial export and import.
 * Each test builds a visu node holding two connected value nodes.
 */
public class ConfigJobsIT {

	/**
	 * Static, so every test uses the same core and session; assertLoaded overwrites sid after a
	 * load.
	 */
	private static CoreProcess core;
	private static String sid;
	/**
	 * Ids of the nodes build creates, new for each test.
	 */
	private String visu, a, b;

	@BeforeClass
	public static void start() throws Exception {
		// Starts in a new temporary directory under target/it-work; the tests later write into its
		// data/ and bundles/ folders.
		core = new CoreProcess();
		// Polls for up to 60 s and fails the class setup if no answer has a sessionId.
		sid = core.login();
	}

	@AfterClass
	public static void stop() throws Exception {
		core.close();
	}

	@Before
	public void build() throws Exception {
		// Deletes each top-level node left by the previous test, so the node list holds only what
		// build adds; partialExportImportsAsACopy counts on exactly one node here.
		for (JsonNode n : CoreProcess.json(core.get("/conf/" + sid + "/nodes/"))) {
			tools("del/nodeIds=" + n.get("id").asText());
		}
		// The include value x is what the load and import tests expect to see restored.
		visu = core.add(sid, "fox.visu", "root", "Visu", "include", "x");
		a = core.add(sid, "example.value", visu, "A", null, null);
		b = core.add(sid, "example.value", visu, "B", null, null);
		// assertConnected looks for exactly this source and target pair.
		tools("addc/srcNodeId=" + a + ",srcOutKey=value,tgtNodeId=" + b + ",tgtInKey=set");
	}

	/** Loaded over the running configuration, and imported with activation: the new nodes' inits do not wait behind the load. */
	@Test
	public void savedConfigLoadsAndImportsOverTheRunningOne() throws Exception {
		// Exported before the edit below, so the zip still holds include=x.
		byte[] zip = core.request("/export/" + sid + "/conf/", null);
		tools("save/name=s");
		// Changes the value after the save, so only the load can bring back x.
		tools("prop/nodeIds=" + visu + ",key=include,value=y");
		tools("load/name=s");
		assertLoaded();
		// Changes it again so the import has something to revert.
		tools("prop/nodeIds=" + visu + ",key=include,value=y");
		// Sent as an octet-stream body; the answer must contain ok.
		assertTrue(core.post("/import/" + sid + "/conf/name=i,activate=yes", zip).contains("ok"));
		assertLoaded();
	}

	private void assertLoaded() throws Exception {
		// Logging in again waits until the core answers; the new session replaces the static sid
		// used by the helpers below.
		sid = core.login();		// once the load has finished
		assertFalse("the load waited for the init timeout", core.log().contains("INIT IS STILL ACTIVE"));
		assertEquals("x", node("id", visu).path("propVals").path("include").asText());
		assertEquals("A", node("id", a).path("name").asText());
		assertConnected(a, b);
	}

	/** A save whose file cannot be written (a folder of that name is in the way) answers an error. */
	@Test
	public void saveThatCannotWriteItsFileAnswersAnError() throws Exception {
		// A folder at the path the save would write makes the write fail.
		Path blocked = Files.createDirectories(core.workDir.resolve("data/configs/blocked.cfg"));
		assertTrue(core.get("/tools/" + sid + "/save/name=blocked").contains("error"));
		// With the folder gone the same save succeeds, so the earlier error came from the folder.
		Files.delete(blocked);
		assertTrue(core.get("/tools/" + sid + "/save/name=blocked").contains("ok"));
	}

	@Test
	public void nodeOfAMissingTypeIsAGhostUntilTheTypeIsBack() throws Exception {
		// the bundle manager manages the jars of ./bundles/
		Path jar = Files.createDirectories(core.workDir.resolve("bundles")).resolve("example.jar");
		Files.copy(Path.of("target/equinox/plugins/com.cydalia.foxcore-example.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
		String example = null;
		// Looks the bundle id up by symbolic name, because the id is assigned at install.
		for (JsonNode bundle : CoreProcess.json(core.get("/bundles/" + sid + "/list/"))) {
			if ("com.cydalia.foxcore.example".equals(bundle.path("symbolicName").asText())) {
				example = bundle.path("bundleId").asText();
			}
		}
		assertNotNull(example);
		// Once the example type is gone, the visu node is reported as fox.ghost.
		core.get("/bundles/" + sid + "/uninstall/ids=" + example);
		assertEquals("fox.ghost", node("id", visu).path("descId").asText());
		// Saved while the nodes are ghosts, so the stored configuration holds ghosts.
		tools("save/name=g");
		// The .orig property names the type this ghost turns into.
		core.add(sid, "fox.ghost", visu, "G", ".orig", "fox.visu");		// a ghost that kept no property values

		// the type comes back: the running ghosts turn back into their nodes
		core.get("/bundles/" + sid + "/install/bundle=example.jar,activate=true");
		assertEquals("fox.visu", node("id", visu).path("descId").asText());
		assertEquals("x", node("id", visu).path("propVals").path("include").asText());
		// G had no property values, yet after the install it reports msgbuf 20.
		assertEquals(20, node("name", "G").path("propVals").path("msgbuf").asInt());

		// and so do the ghosts of a stored configuration when it is loaded
		tools("del/nodeIds=" + visu);
		tools("load/name=g");
		assertEquals("example.value", node("id", a).path("descId").asText());
		assertEquals("x", node("id", visu).path("propVals").path("include").asText());
	}

	@Test
	public void undoTakesBackAnEdit() throws Exception {
		tools("rename/nodeId=" + a + ",name=Renamed");
		// The last entry of the list is taken as the newest step, the rename.
		JsonNode list = CoreProcess.json(core.get("/tools/" + sid + "/undo/cmd=list"));
		JsonNode last = list.get(list.size() - 1);
		assertTrue(last.path("name").asText().contains("Renamed"));
		tools("undo/id=" + last.path("id").asInt());
		assertEquals("A", node("id", a).path("name").asText());
	}

	@Test
	public void partialExportImportsAsACopy() throws Exception {
		// Exports only the visu subtree.
		byte[] zip = core.request("/export/" + sid + "/partconf/nodeIds=" + visu, null);
		assertTrue(core.post("/import/" + sid + "/partconf/targetId=root", zip).contains("ok"));
		JsonNode nodes = CoreProcess.json(core.get("/conf/" + sid + "/nodes/"));
		// The original visu plus its copy.
		assertEquals(2, nodes.size());
		// Takes the copy to be the second top-level node.
		JsonNode copy = nodes.get(1);
		assertNotEquals(visu, copy.path("id").asText());
		assertEquals("x", copy.path("propVals").path("include").asText());
		// The connection is rebuilt between the copy's own A and B.
		assertConnected(CoreProcess.find(copy.path("foxNodes"), "name", "A").path("id").asText(),
				CoreProcess.find(copy.path("foxNodes"), "name", "B").path("id").asText());
		// A target id that does not exist is answered with an error.
		assertTrue(core.post("/import/" + sid + "/partconf/targetId=none", zip).contains("error"));
	}

	/**
	 * Ignores the answer; a failed command shows up only through later assertions.
	 */
	private static void tools(String cmd) {
		core.get("/tools/" + sid + "/" + cmd);
	}

	private static JsonNode node(String field, String value) throws Exception {
		return core.node(sid, "nodes", field, value);
	}

	/**
	 * Fails unless some entry of /conns/ has s equal to src and t equal to tgt.
	 */
	private static void assertConnected(String src, String tgt) throws Exception {
		boolean found = false;
		for (JsonNode c : CoreProcess.json(core.get("/conf/" + sid + "/conns/"))) {
			found |= src.equals(c.path("s").asText()) && tgt.equals(c.path("t").asText());
		}
		assertTrue("no connection " + src + " -> " + tgt, found);
	}
}
