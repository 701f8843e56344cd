/*
 * Records when the server started and keeps lists of active visualization (visu) and configuration
 * (cfgr) sessions, with both lists guarded by one lock object. Each add method stamps the login
 * time as the current milliseconds; a cfgr login, and any session removal, also posts a message
 * through the core service's message manager. writeJson emits the start time, both session lists
 * and a systemInfo object with JVM memory, OS details and disk figures for the working directory,
 * all while holding the same lock.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.tools.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Diagnostics {

	// a visu session
	class VisuSession {
		long loginTime; // Date stored as ms since 1970
		String user;
		String sessionId;
		String fromHost;
	}

	// a config (cfgr) session
	class CfgrSession {
		long loginTime; // Date stored as ms since 1970
		String user;
		String sessionId;
		String fromHost;
	}

	private long serverStartTime;

	private List<VisuSession> activeVisuSessions;
	private List<CfgrSession> activeCfgrSessions;
	/**
	 * One lock guards both lists, so removals, additions and JSON output never interleave.
	 */
	private Object syncObject = new Object();

	public Diagnostics() {
		this.serverStartTime = System.currentTimeMillis();
		activeVisuSessions = new ArrayList<VisuSession>();
		activeCfgrSessions = new ArrayList<CfgrSession>();
	}

	public void addVisuSession(String sessionId, String fromHost, String userId, String style) {
		VisuSession vs = new VisuSession();
		vs.sessionId = sessionId;
		vs.loginTime = System.currentTimeMillis();
		vs.fromHost = fromHost;
		vs.user = userId;

		// The session record is filled outside the lock; only the list insertion is locked.
		synchronized (syncObject) {
			activeVisuSessions.add(vs);
		}
	}

	public void addCfgrSession(String sessionId, String fromHost, String userId) {
		CfgrSession cs = new CfgrSession();
		cs.sessionId = sessionId;
		cs.loginTime = System.currentTimeMillis();
		cs.fromHost = fromHost;
		cs.user = userId;

		synchronized (syncObject) {
			activeCfgrSessions.add(cs);
		}

		// info message
		StringBuffer sb = new StringBuffer();
		sb.append("Login (cfgr), user=");
		sb.append(userId);
		sb.append(", sessionId=");
		sb.append(sessionId);
		sb.append(", from=");
		sb.append(fromHost);

		// Posted after the lock is released; unlike a visu login, a cfgr login always produces a
		// message.
		FoxCoreService.getInstance().getMsgManager().createMessage(sb.toString(), 0L, 1, false,
				true, userId);
	}

	public void removeSession(String sessionId) {
		synchronized (syncObject) {
			// Searches visu sessions first; the cfgr list is only searched when no visu session
			// matched, and only the first matching id is removed.
			boolean hasFound = false;

			// visu?
			for (VisuSession s : activeVisuSessions) {
				if (s.sessionId.equals(sessionId)) {
					// The loop breaks right after removing, which avoids a
					// ConcurrentModificationException from continuing the for-each over the
					// changed list.
					activeVisuSessions.remove(s);
					hasFound = true;

					// Unlike the login message, this one is posted while the lock is still held.
					FoxCoreService.getInstance().getMsgManager()
							.createMessage("Session ended (visu):" + sessionId, 0L, 1, false,
									true, s.user);
					break;
				}
			}

			if (!hasFound) {
				// cfgr?
				for (CfgrSession s : activeCfgrSessions) {
					if (s.sessionId.equals(sessionId)) {
						activeCfgrSessions.remove(s);
						FoxCoreService.getInstance().getMsgManager()
								.createMessage("Session ended (cfgr):" + sessionId, 0L, 1, false,
										true, s.user);
						break;
					}
				}
			}
		}
	}

	public void writeJson(JsonGenerator jg) {
		try {
			jg.writeStartObject();
			// Server start time in milliseconds since 1970, taken in the constructor.
			jg.writeNumberField("starttime", this.serverStartTime);

			// The lock is held across both lists and the system figures, so sessions cannot change
			// during output.
			synchronized (syncObject) {

				if (activeCfgrSessions != null) {
					// write all cfgr sessions
					jg.writeFieldName("cfgrSessions");
					jg.writeStartArray();
					for (CfgrSession ses : activeCfgrSessions) {
						jg.writeStartObject();
						jg.writeStringField("id", ses.sessionId);
						jg.writeNumberField("ts", ses.loginTime);
						jg.writeStringField("user", ses.user);
						jg.writeStringField("from", ses.fromHost);
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}

				if (activeVisuSessions != null) {
					// write all visu sessions
					jg.writeFieldName("visuSessions");
					jg.writeStartArray();
					for (VisuSession ses : activeVisuSessions) {
						jg.writeStartObject();
						jg.writeStringField("id", ses.sessionId);
						jg.writeNumberField("ts", ses.loginTime);
						jg.writeStringField("user", ses.user);
						jg.writeStringField("from", ses.fromHost);
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}

				// write system information
				SystemInfo info = new SystemInfo();

				jg.writeFieldName("systemInfo");
				jg.writeStartObject();

				Runtime runtime = Runtime.getRuntime();

				// get mem info
				long maxMemory = runtime.maxMemory();
				long allocatedMemory = runtime.totalMemory();
				long freeMemory = runtime.freeMemory();

				File f = new File(".");
				System.out.println("fullPath:" + f.getAbsolutePath());

				runtime.gc();
				jg.writeNumberField("freeMem", freeMemory);
				jg.writeNumberField("allocMem", allocatedMemory);
				jg.writeNumberField("maxMem", maxMemory);
				// Free space inside the allocated heap plus heap not yet allocated: with max 1024
				// MB, allocated 256 MB and free 56 MB this gives 56 + 768 = 824 MB.
				jg.writeNumberField("totalFree", (freeMemory + (maxMemory - allocatedMemory)));
				jg.writeNumberField("totalMem", info.totalMem());
				// Heap in use, allocated minus free: 256 − 56 = 200 MB in the example above.
				jg.writeNumberField("usedMem", allocatedMemory - freeMemory);
				jg.writeNumberField("avaCpus", runtime.availableProcessors());

				jg.writeStringField("osArch", info.OsArch());
				jg.writeStringField("osInfo", info.OsInfo());
				jg.writeStringField("osName", info.OSname());
				jg.writeStringField("osVersion", info.OSversion());

				// Disk figures are for the filesystem that holds the current working directory
				// ".".
				jg.writeNumberField("diskFree", f.getFreeSpace());
				jg.writeNumberField("diskUsable", f.getUsableSpace());
				jg.writeNumberField("diskTotal", f.getTotalSpace());
				jg.writeEndObject();
			}

			jg.writeEndObject();

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
