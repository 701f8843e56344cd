/*
 * Serves JSON for HTTP GET and POST by splitting the request URI into a session id, a key and
 * comma-separated request data. A coreId entry sends the request to the multi-core manager;
 * otherwise the session id must map to login data, whose unit converter is passed to the JSON
 * writers. The key selects the full node configuration ("nodes"), node values only ("values") or
 * connections ("conns"). Both writeJson overloads wrap the response writer in a Jackson generator
 * and close it once the model writer finishes.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxConfiguration;
import com.cydalia.foxcore.base.FoxConnectionManager;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.jsonmodel.JsonWriterFoxConnections;
import com.cydalia.foxcore.jsonmodel.JsonWriterFoxNodes;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * This is the servlet for delivering the node, connection and value data. The data is
 * delivered in JSON format.
 */
public class ConfigProviderServlet extends HttpServlet {

	
	private static final long serialVersionUID = 7632676706371535843L;
	
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	protected void processRequest(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// The start time is taken before any parsing so the logged duration covers the whole
		// request.
		long start = System.currentTimeMillis();
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");
		
		String uri = request.getRequestURI();
		logger.debug("Request URI: {}", uri);
		
		// parse session id, key and request data from the URI
		String sessionId = null;
		String key = null;
		String[] reqdata = null;
		try {
			// Drops the first six characters, then splits the rest at its first two slashes: a
			// remainder of "abc/nodes/coreId=2,x=1" gives sessionId "abc", key "nodes" and reqdata
			// ["coreId=2", "x=1"]. If either slash is missing, the key substring throws before key
			// or sessionId is set, so the check below fails and nothing is written.
			uri = uri.substring(6);
			
			int slash = uri.indexOf('/');
			int lastSlash = uri.indexOf('/',slash + 1);
			key = uri.substring(slash + 1,lastSlash);
			sessionId = uri.substring(0,slash);
			reqdata = uri.substring(lastSlash + 1).split(",");
			
			logger.debug("Request entries: uri:{}, key:{}, sessionId:{}, reqdata:{}",uri,key,sessionId,reqdata);
		}
		catch (IndexOutOfBoundsException e) {
			logger.error("wrong request");
		}
		
		if (sessionId != null && sessionId.length() > 0 && key != null && key.length() > 0 
				&& reqdata != null && reqdata.length > 0) {
			
			// check if a coreId is given
			String coreId = null;
			// Entry names match case-insensitively and the last coreId entry wins; entries without
			// exactly one '=' are ignored.
			for(String s: reqdata) {
				String[] data = s.split("=");
				if(data != null && data.length == 2 && "coreId".equalsIgnoreCase(data[0])) {
					coreId = data[1];
				}
			}
			// The coreId check runs before the session lookup, so such requests are handed off
			// with the raw URI, key and data, and this method returns without writing anything.
			if(coreId != null) {
				MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
				AsyncContext aCtx = request.startAsync(request, response);
				mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
				return;
			}
			try {
				LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
				if(lData == null) {
					response.getWriter().write("{\"error\":\"Session id not valid!\"}");
					return;
				}
				// A key other than the three handled here leaves the response body empty.
				if("nodes".equals(key)) {
					FoxConfiguration fc = FoxCoreService.getInstance().getFoxConfiguration();
					writeJson(fc,response.getWriter(), lData.getUnits(),false);
				}
				else if("conns".equals(key)) {
					FoxConnectionManager cm = FoxCoreService.getInstance().getConnManager();
					writeJson(cm, response.getWriter(), lData.getUnits());
				
				}
				else if("values".equals(key)) {
					FoxConfiguration fc = FoxCoreService.getInstance().getFoxConfiguration();
					writeJson(fc,response.getWriter(), lData.getUnits(),true);
				}
			}
			catch(Throwable t) {
				logger.error("error:{}",t);
				// Partial output is discarded only if nothing has been committed yet; otherwise
				// the error text cannot replace what the client already received.
				if (!response.isCommitted()) {
					response.resetBuffer();
					response.getWriter().write("{\"error\":\"Configuration could not be written!\"}");
				}
			}
			finally {
				if(logger.isDebugEnabled()) {
					long end = System.currentTimeMillis();
					logger.debug("Duration: {}ms",end - start);
				}
			}
		}
	}

	/**
	 * Writes node data converted through the login's units; valuesOnly selects node values instead
	 * of full nodes. IOExceptions are printed and swallowed, so the catch in processRequest never
	 * sees them.
	 */
	private void writeJson(FoxConfiguration fc,PrintWriter writer, UnitConverter units,boolean valuesOnly) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			JsonWriterFoxNodes jw = new JsonWriterFoxNodes(jg, units);
			if(valuesOnly) {
				jw.writeFoxNodeValues(fc.getConfig());
			}
			else {
				jw.writeFoxNodes(fc.getConfig());
			}
			// Closing the generator flushes the buffered JSON to the writer.
			jg.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	private void writeJson(FoxConnectionManager cm, PrintWriter writer, UnitConverter units) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			JsonWriterFoxConnections jw = new JsonWriterFoxConnections(jg, units);
			jw.writeFoxConnections();
			jg.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		processRequest(request,response);
	}

	@Override
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		processRequest(request,response);
	}

}
