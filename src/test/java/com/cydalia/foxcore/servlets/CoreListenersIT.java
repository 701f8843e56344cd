package com.cydalia.foxcore.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydalia.foxcore.CoreProcess;
import com.cydalia.foxcore.probe.ProbeActivator;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A plug-in's config, in-event and shutdown listeners are told of a move, the events that nodes
 * receive (each by the receiving node), a reboot, a halt and a restart;
 * reboot and halt run the harmless command 'true'.
 */
public class CoreListenersIT {

	private static CoreProcess core;

	@BeforeClass
	public static void start() throws Exception {
		core = new CoreProcess("foxcore.reboot=true", "foxcore.halt=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (!core.get("/login/user=x,pwd=y").isEmpty()) {		// not stopped by the test's restart
			core.close();
		}
	}

	@Test
	public void listenersAreToldOfMoveInEventsRebootHaltAndRestart() throws Exception {
		String sid = core.login();
		assertTrue(core.post("/bundles/" + sid + "/upload/bundle=probe,activate=true", ProbeActivator.jar())
				.contains("installed"));
		core.get("/tools/" + sid + "/add/nodeDescId=fox.ghost,rootNodeId=root,name=P");
		core.get("/tools/" + sid + "/add/nodeDescId=fox.ghost,rootNodeId=root,name=K");
		JsonNode nodes = CoreProcess.json(core.get("/conf/" + sid + "/nodes/"));
		// Relies on the nodes list giving P before K, the order they were added in, so that K
		// moves into P.
		core.get("/tools/" + sid + "/move/targetId=" + nodes.get(0).get("id").asText() + ",nodeIds="
				+ nodes.get(1).get("id").asText());
		String a = core.add(sid, "example.value", "root", "A", null, null);
		String b = core.add(sid, "example.value", "root", "B", null, null);
		// A is set before the connection exists, so "in A set" is logged before "in B set".
		core.get("/tools/" + sid + "/cmd/nodeIds=" + a + ",key=set,value=1");
		core.waitFor(sid, a, "value", 1);		// so its in-event is logged
		// the new connection hands A's value on to B at once
		core.get("/tools/" + sid + "/addc/srcNodeId=" + a + ",srcOutKey=value,tgtNodeId=" + b + ",tgtInKey=set");
		core.waitFor(sid, b, "value", 1);
		core.get("/tools/" + sid + "/reboot/");
		core.get("/tools/" + sid + "/halt/");
		core.get("/bundles/" + sid + "/restart/");
		// Waits at most 150 × 200 ms = 30 s.
		for (int i = 0; i < 150 && !core.get("/login/user=x,pwd=y").isEmpty(); i++) {
			Thread.sleep(200);		// until the restart has stopped the core
		}
		// The log is read once the core has stopped; one "beforeShutdown" comes from the halt and
		// one from the restart.
		assertEquals(List.of("started", "moved K into P", "in A set", "in B set", "beforeReboot", "beforeShutdown", "beforeShutdown", "stopped"),
				Files.readAllLines(core.workDir.resolve("probe.log")));
	}
}
