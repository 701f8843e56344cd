/*
 * Handles multicore HTTP requests whose path, after its first four characters, has the form
 * sessionId/key/data. GET and POST both run the same parsing. The key chooses one of three
 * actions. "register" checks the sender's password against this core's system node, then passes an
 * MCRegistrationData to the MultiCoreManager and writes the JSON reply. "poll" parks the request
 * as an async context with the manager. "data" reads the whole body and hands the bytes to the
 * manager. Every branch fetches the manager from the FoxCoreService singleton on each request.
 */
package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class CopyOfMultiCoreServlet extends HttpServlet {
	private static final long serialVersionUID = -51980279518995913L;
	private Logger logger;

	public CopyOfMultiCoreServlet() {
		// The cast succeeds only when logback is the SLF4J backend; otherwise the constructor
		// throws ClassCastException.
		logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(getClass());
	}
	
	@Override
	public void init(ServletConfig sc)  throws ServletException {
		super.init(sc);
	}

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	
    	long start = System.currentTimeMillis();
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");
		// Status 200 and the JSON content type are set first, so even rejected or unparsable
		// requests answer 200, with any error carried in the JSON body.
		response.setStatus(HttpServletResponse.SC_OK);
		
		String uri = request.getRequestURI();
		logger.debug("Request URI: {}", uri);
		String sessionId = null;
		String key = null;
		String[] reqdata = null;
		try {
			// Example: "/mc/register/mycoreid=A,pwd=x" becomes "register/mycoreid=A,pwd=x", giving
			// sessionId "register" and reqdata ["mycoreid=A","pwd=x"]. For "/mc/abc/poll",
			// firstSlash is 3 and secondSlash is -1, so key is "poll" and reqdata is the whole
			// remainder split on commas.
			uri = uri.substring(4);
			int firstSlash = uri.indexOf('/');
			int secondSlash = uri.indexOf('/', firstSlash+1);
			sessionId = uri.substring(0, firstSlash);
			if ("register".equals(sessionId)) {
				key = "register";
				reqdata = uri.substring(firstSlash+1).split(",");
			} else {
				key = secondSlash > 0 ? uri.substring(firstSlash+1, secondSlash) : uri.substring(firstSlash+1);
				reqdata = uri.substring(secondSlash+1).split(",");
			}
			
			logger.trace("Request entries: uri:{}, key:{}, sessionId:{}",
					uri, key, sessionId);
		} catch (IndexOutOfBoundsException e) {
			// A path shorter than four characters, or one with no slash after them, makes
			// substring throw here. sessionId then stays null, the check below fails and the
			// response body is left empty.
			this.logger.error("Error in request");
		}
		
		if (sessionId != null && sessionId.length() > 0 && key != null && key.length() > 0) {
			try {
				if (key.equalsIgnoreCase("register")) {
					// register a new remote core
					String coreid = null;
					String pwd = null;
					for (String s : reqdata) {
						String[] data = s.split("=");
						// Entries without exactly one "=" are ignored, and later duplicates
						// overwrite earlier ones. Only the password is URL-decoded.
						if (data != null && data.length == 2) {
							if ("mycoreid".equalsIgnoreCase(data[0]))
								coreid = data[1];
							else if ("pwd".equalsIgnoreCase(data[0]))
								pwd = URLDecoder.decode(data[1], "UTF-8");
						}
					}
					if (coreid != null) {
						FoxNode systemNode = FoxCoreService.getInstance().getFoxConfiguration().getSystemNode();
						String myCoreId = null;
						String myCorePwd;
						
						if (systemNode != null) {
							myCorePwd = systemNode.getProperty("corepwd").asString();
							myCoreId = systemNode.getProperty("coreid").asString();
							// check password
							if ((myCorePwd != null && !myCorePwd.isEmpty() && !myCorePwd.equals(pwd)) ||
									((myCorePwd == null || myCorePwd.isEmpty()) && pwd != null && !pwd.isEmpty())) {	// compare the password with the own core password
								logger.warn("Password does not match at coreId: {}", coreid);
								response.getWriter().write("{\"error\":\"Core password does not match!\"}");
								return;
							}
						}
						
						MCRegistrationData regData = new MCRegistrationData();
						regData.setCoreId(coreid);
						regData.setTimestamp(System.currentTimeMillis());
						regData.setFromHost(request.getRemoteHost());

						MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
						if (mcm == null) {
							logger.error("No MultiCore manager found!");
							response.getWriter().write("{\"error\":\"No MultiCore manager found!\"}");
							return;
						}
						// A null errorMsg means the registration succeeded; any other value is
						// reported as status "failed".
						String errorMsg = mcm.registerCore(regData);
						writeJsonRegistrationData(myCoreId, regData, response.getWriter(), errorMsg);
					} else {
						logger.warn("CoreId of sender is missing!");
						response.getWriter().write("{\"error\":\"Core id of sender is missing!\"}");
					}
					return;
				} 
				
				if (key.equalsIgnoreCase("poll")) {
					// Data request from remote controller
					int maxTime = 10000;	// = 10sec
					int minTime = 10;
					MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
					if (mcm != null) {
					    // The response is not written here; the manager owns the async context and
					    // completes it later. If no manager exists, nothing is written.
					    AsyncContext aCtx = request.startAsync(request, response);
					    mcm.putPollRequest(null, aCtx, minTime, maxTime, start);
					}
				}
				
				if (key.equalsIgnoreCase("data")) {
					// Data sent from remote client
					// Retrieve binary part from input stream
					ServletInputStream bif = request.getInputStream();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try{
					    byte[] buf = new byte[1024];
					    int len;
					    // Reads until end of stream in 1024-byte chunks, so the whole body is
					    // buffered in memory before parsing.
					    while ((len=bif.read(buf)) > -1) {
					        os.write(buf, 0, len);
					    }
					} catch (IOException e) {
					    // a body cut off is neither processed nor confirmed
					    throw e;
					}
					byte[] data = os.toByteArray();
					// Decoded with the platform default charset for the debug log only; the
					// manager receives the raw bytes.
					String s = new String(data);
					
					logger.debug("MC data received from client:{}", s);
					
					MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
					if (mcm != null) {
						logger.debug("parse and process data...");
						mcm.parseData(data);
						System.out.println("done.");
						response.getWriter().write("{\"ok\":\"Data received.\"}");
					} else {
						logger.error("MultiCoreManager not active");
						response.getWriter().write("{\"error\":\"MultiCoreManager not active!\"}");
					}
				}
			} catch (Throwable t) {
				// Catches every Throwable, including failures from the manager, and turns it into
				// a JSON error.
				this.logger.error("error:{}", t);
				response.getWriter().write("{\"error\":\"Multicore request failed!\"}");
			} finally {
				// The duration is measured from the start of processRequest, so it includes body
				// reading and registration.
				if (logger.isDebugEnabled()) {
					long end = System.currentTimeMillis();
					logger.debug("Duration: {}ms", end - start);
				}
			}
			
		}
    }
    
	/**
	 * Writes {"status":"registered","coreId":...,"timestamp":...}, or status "failed" with a "msg"
	 * field. With a null mcRegData it writes only {}. Generator errors are printed to stderr and
	 * never reach the client.
	 */
	private void writeJsonRegistrationData(String myCoreId, MCRegistrationData mcRegData, PrintWriter writer, String errorMsg) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			try {
				jg.writeStartObject();
				if (mcRegData != null) {
					if (errorMsg == null)
						jg.writeStringField("status", "registered");
					else {
						jg.writeStringField("status", "failed");
						jg.writeStringField("msg", errorMsg);						
					}
					jg.writeStringField("coreId", myCoreId);
					jg.writeNumberField("timestamp", mcRegData.getTimestamp());
				}
				jg.writeEndObject();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closing the generator flushes the buffered JSON into the response writer.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

}
