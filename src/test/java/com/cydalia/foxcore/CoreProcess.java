package com.cydalia.foxcore;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The core started as the README says: the Equinox launcher of target/equinox as a child
 * process, in its own working directory under target/it-work, on a free port of 127.0.0.1.
 */
public class CoreProcess implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public final Path workDir;
	public final int port;
	private final Process process;

	/** Starts a core in a new working directory. */
	public CoreProcess(String... sysProps) throws IOException {
		// Every core gets its own new directory under target/it-work, so cores never share stored
		// data.
		this(Files.createTempDirectory(Files.createDirectories(Path.of("target/it-work")), "core"), sysProps);
	}

	/** Starts a core in the given working directory, with -D system properties "key=value". */
	public CoreProcess(Path workDir, String... sysProps) throws IOException {
		this.workDir = workDir.toAbsolutePath();
		// Binding port 0 and closing the socket yields a port that was free a moment ago.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File equinox = new File("target/equinox").getAbsoluteFile();
		List<String> cmd = new ArrayList<String>();
		// The core runs on the same Java installation as the tests.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Dfoxcore.port=" + port);
		for (String p : sysProps) {
			cmd.add("-D" + p);
		}
		cmd.addAll(Arrays.asList("-jar", new File(equinox, "plugins/org.eclipse.osgi.jar").getPath(), "-configuration",
				new File(equinox, "configuration").getPath(), "-clean", "-console"));
		// Standard output and error both go to console.log in the working directory, which log()
		// reads.
		process = new ProcessBuilder(cmd).directory(this.workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(this.workDir.resolve("console.log").toFile()).start();
	}

	/** Waits until the core answers a login and returns the session id. */
	public String login(String user, String pwd) throws Exception {
		String answer = "";
		long end = System.currentTimeMillis() + 60000;
		// Retries every 200 ms for at most 60 s while the process lives. "" means no answer yet;
		// "not ready" means the core is still loading.
		while (!answer.contains("sessionId") && process.isAlive() && System.currentTimeMillis() < end) {
			answer = get("/login/user=" + user + ",pwd=" + pwd);
			// Any other answer is taken as a refused login.
			if (!answer.contains("sessionId") && !answer.contains("not ready") && !answer.isEmpty()) {
				return null;
			}
			Thread.sleep(200);
		}
		// A failed login shows the core's console output.
		assertTrue("login answered: " + answer + "\n" + log(), answer.contains("\"sessionId\""));
		return json(answer).get("sessionId").asText();
	}

	public String login() throws Exception {
		return login("x", "y");
	}

	/** GET of a path, the body of the answer (also of an error status), "" when the core does not answer. */
	public String get(String path) {
		return new String(request(path, null), StandardCharsets.UTF_8);
	}

	public String post(String path, byte[] body) {
		return new String(request(path, body), StandardCharsets.UTF_8);
	}

	public String post(String path, String body) {
		return post(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] request(String path, byte[] body) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(30000);
			if (body != null) {
				// a body as the clients send it, not a form (whose body the servlets would read as parameters)
				con.setRequestProperty("Content-Type", "application/octet-stream");
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				try (OutputStream out = con.getOutputStream()) {
					out.write(body);
				}
			}
			// For a status of 400 or more the body comes from the error stream, which may be null.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null) {
				return new byte[0];
			}
			try (in) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			// A refused or timed-out connection gives an empty body, which login takes as "not up
			// yet".
			return new byte[0];
		}
	}

	/** Adds a node by the tool 'add' and returns its id; keys and vals are ';'-lists or null. */
	public String add(String sid, String descId, String parent, String name, String keys, String vals) throws IOException {
		// keys and vals are passed as given. With null keys no property is set.
		String props = keys != null ? ",propKeys=" + keys + ",propVals=" + vals : "";
		get("/tools/" + sid + "/add/nodeDescId=" + descId + ",rootNodeId=" + parent + ",name=" + name + props);
		// The new node is looked up by name, so names must be unique in the tree.
		return node(sid, "nodes", "name", name).get("id").asText();
	}

	/** The node of /conf/<sid>/<key>/ (nodes, values) whose field has the value, null if none. */
	public JsonNode node(String sid, String key, String field, String value) throws IOException {
		return find(json(get("/conf/" + sid + "/" + key + "/")), field, value);
	}

	/** Waits until the output of the node has the value, 30 s at most. */
	public boolean waitFor(String sid, String id, String out, double value) throws Exception {
		// 300 polls × 100 ms = 30 s.
		for (int i = 0; i < 300; i++) {
			JsonNode n = node(sid, "values", "id", id);
			// A missing output reads as 0.0, so waiting for 0 succeeds as soon as the node exists.
			if (n != null && n.path("outVals").path(out).asDouble() == value) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The node of the tree whose field has the value, null if none. */
	public static JsonNode find(JsonNode nodes, String field, String value) {
		for (JsonNode n : nodes) {
			// Depth first: a node is checked before its children. A missing field reads as "".
			JsonNode found = value.equals(n.path(field).asText()) ? n : find(n.path("foxNodes"), field, value);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static JsonNode json(String text) throws IOException {
		return MAPPER.readTree(text);
	}

	public String log() throws IOException {
		return Files.readString(workDir.resolve("console.log"));
	}

	/** Stops the core with the console's close, waits until the port is free, then ends the JVM; the working directory stays. */
	@Override
	public void close() throws Exception {
		try {
			OutputStream console = process.getOutputStream();
			console.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
			console.flush();
			// The port coming free is the sign that Jetty has stopped.
			long end = System.currentTimeMillis() + 30000;
			while (!isPortFree() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue("port still in use after close\n" + log(), isPortFree());
		} finally {
			// threads of the core outlive the framework: end the JVM
			process.destroyForcibly().waitFor();
		}
	}

	public boolean isPortFree() {
		// Binding succeeds only when no one listens on the port.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
