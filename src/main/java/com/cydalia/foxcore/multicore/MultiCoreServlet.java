/*
 * Serves the HTTP endpoint through which another core registers with this core, long-polls it and
 * pushes data to it, answering with JSON bodies. GET and POST both go to processRequest, which
 * dispatches on query parameters. A register request is handled before any core lookup. Poll and
 * data requests need a coreid whose CoreDesc the MultiCoreManager marks as registered client.
 * Registration checks the core password from the system node, then hands an MCRegistrationData to
 * the manager. Polls are parked as async contexts in the manager, while data bodies are read fully
 * and passed to the manager for parsing and processing.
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

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class MultiCoreServlet extends HttpServlet {
	private static final long serialVersionUID = -51480279518995913L;
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	public MultiCoreServlet() {
		logger.debug("MultiCoreServlet started"); 
	}

	@Override
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		System.out.println("MultiCoreServlet init");
		
	}

	/**
	 * Content type and status 200 are set before dispatch, so error answers also go out as 200
	 * with an error object in the body. A request carrying both register and poll is treated as
	 * register only. A known client core that sends neither poll nor data gets an empty body.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException 
	{
	    response.setCharacterEncoding("UTF-8");
	    response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		String uri = request.getRequestURI();
		logger.debug("MC_request_reveived:{}, Params:{}", uri, request.getParameterMap());
		if (request.getParameter("register") != null) {
			handleRegister(request, response);
			return;
		}
		
		// all others must have a core id:
		String coreId = request.getParameter("coreid");
		// Any null CoreDesc from this lookup, including for a missing coreid parameter, is
		// answered as "not configured".
		CoreDesc coreDesc = FoxCoreService.getInstance().getMultiCoreManager().getCoreDescByCoreId(coreId);
		if (coreDesc != null) {
			// core is registered as client
			if (coreDesc.isRegistered() == CoreDesc.REG_AS_CLIENT) {
				// If poll and data are both present, poll wins and the body is not read.
				if (request.getParameter("poll") != null) {
					handlePoll(coreDesc, request, response);
				} else if (request.getParameter("data") != null) {
					handleData(coreDesc, request, response);
				}
			} else {
				logger.warn("Core is not registered: {}", coreId);
			    response.getWriter().write("{\"error\":\"Core is not active as client!\"}");
			}
		} else {
			logger.warn("Core is not configured: {}", coreId);
		    response.getWriter().write("{\"error\":\"Core is not configured!\"}");
		}
	}

	/**
	 * Buffers the whole request body in memory in 1 KB reads before parsing, so the manager only
	 * sees a complete payload. A read error propagates and nothing is confirmed. The string built
	 * with the platform default charset is used only for logging; parseData gets the raw bytes.
	 * The ok answer is written only after processExchangeData returns.
	 */
	private void handleData(CoreDesc coreDesc, HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletInputStream bif = request.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024]; int len;
			while ((len = bif.read(buf)) > -1) {
				os.write(buf, 0, len);
			}
		} catch (IOException e) {
			// a body cut off is neither processed nor confirmed
			throw e;
		}		
		byte[] data = os.toByteArray();
		String s = new String(data);
		logger.debug("MC DATA received from client:{}", s);
		
		MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
		if (mcm != null) {
			logger.debug("parse and process data...");
			MultiCoreDataExchange dataExchange = mcm.parseData(data);
			logger.debug("processData:" + dataExchange);
			mcm.processExchangeData(dataExchange, coreDesc);
			logger.debug("processExchangeData done.");
			response.getWriter().write("{\"ok\":\"Data received.\"}");
		} else {
			logger.error("MultiCoreManager not active");
			response.getWriter().write("{\"error\":\"MultiCoreManager not active!\"}");
		}
	}

	/**
	 * Does not answer the poll itself. It switches the request to async mode and passes the
	 * context to the manager with a 10 ms minimum wait, a 10000 ms maximum wait and the arrival
	 * time. The manager then completes the response. With no manager, the method just returns and
	 * the response ends empty.
	 */
	private void handlePoll(CoreDesc coreDesc, HttpServletRequest request, HttpServletResponse response) throws IOException {
		long start = System.currentTimeMillis();
		logger.debug("MC poll received from coreDesc: {}", coreDesc);
		
		int maxTime = 10000;
		int minTime = 10;
		MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
		if (mcm != null) {
			AsyncContext aCtx = request.startAsync(request, response);
			mcm.putPollRequest(coreDesc, aCtx, minTime, maxTime, start);
		}
	}

	private void handleRegister(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String coreId = request.getParameter("coreid");
		String corePwd = request.getParameter("corepwd");
		// simple check password:
		FoxNode systemNode = FoxCoreService.getInstance().getFoxConfiguration().getSystemNode();
		String myCoreId = null;
		String myCorePwd = null;
		if (systemNode != null) {
			myCorePwd = systemNode.getProperty("corepwd").asString();
			myCoreId = systemNode.getProperty("coreid").asString();
			
			// Rejects when this core has a non-empty password and the client's differs, or when
			// this core has none but the client sends a non-empty one. Examples: own password
			// empty and client sends null or empty, accepted; own "x" and client null, rejected.
			// Without a system node no check runs and myCoreId stays null.
			if ((myCorePwd != null && !myCorePwd.isEmpty() && !myCorePwd.equals(corePwd)) ||
				((myCorePwd == null || myCorePwd.isEmpty()) && corePwd != null && !corePwd.isEmpty()))
			{
				logger.warn("Password does not match on coreId: {}", coreId);
			    response.getWriter().write("{\"error\":\"Core password does not match!\"}");
			    return;
			}
		}
		
		MCRegistrationData regData = new MCRegistrationData();
		regData.setCoreId(coreId);
		regData.setTimestamp(System.currentTimeMillis());
		regData.setFromHost(request.getRemoteHost());
		
		MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
		if (mcm == null) {
			logger.error("No MultiCore manager found!");
			response.getWriter().write("{\"error\":\"No MultiCore manager found!\"}");
		    return;
		}
		
		// registerCore returns null on success or an error text, and writeJsonRegistrationData
		// reports either one in the body.
		String errorMsg = mcm.registerCore(regData);
		// return data: status (and error message), own core id and timestamp
		writeJsonRegistrationData(myCoreId, regData, response.getWriter(), errorMsg);
	}
	
	/**
	 * Writes one JSON object with status ("registered", or "failed" plus msg), this core's id and
	 * the registration timestamp. With null registration data it writes an empty object.
	 * Generation errors are printed, not thrown, so the caller is not told about a partial body.
	 * Closing the generator flushes into the response writer and, by Jackson's default, closes it
	 * too.
	 */
	private void writeJsonRegistrationData(String myCoreId, 
		MCRegistrationData mcRegData, 
		PrintWriter writer, String errorMsg) 
	{
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			try {
				jg.writeStartObject();
				if (mcRegData != null) {
					if (errorMsg == null) {
						jg.writeStringField("status", "registered");
					} else {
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
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET and POST are handled identically.
	 */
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
