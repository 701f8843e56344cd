/*
 * Streams the byte output of a named exporter. The URI is split into a session id, an exporter key
 * and comma-separated name=value pairs, and the session is checked against stored login data. The
 * pairs are then passed to the exporter found by key. Malformed URIs and unknown sessions get a
 * JSON error message, while an unknown exporter leaves the response empty.
 */
package com.cydalia.foxcore.servlets;

import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.services.FoxExporterService;
import com.cydalia.foxcore.services.IFoxExporter;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet writes the export data of the exporter named by the key in the request URI.
 */
public class ExportServlet extends HttpServlet {

	
	private static final long serialVersionUID = 8782315119957254683L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	protected void processRequest(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		long start = System.currentTimeMillis();
		
		response.setCharacterEncoding("UTF-8");
		
		String uri = request.getRequestURI();
		System.out.println("Export Request URI:" + uri);
		
		// parse session id, key and request data from the URI
		String sessionId = null;
		String key = null;
		String[] reqdata = null;
		try {
			// Same splitting as in ConfigProviderServlet but after eight characters:
			// "abc/k1/from=1" gives sessionId "abc", key "k1" and reqdata ["from=1"].
			uri = uri.substring(8);
			
			int slash = uri.indexOf('/');
			int lastSlash = uri.indexOf('/',slash + 1);
			key = uri.substring(slash + 1,lastSlash);
			sessionId = uri.substring(0,slash);
			reqdata = uri.substring(lastSlash + 1).split(",");
			
			System.out.println("Request entries: uri:" + uri + ", key:" + key + ", sessionId:" + sessionId 
					+ ", reqdata:" + reqdata);
		}
		catch (IndexOutOfBoundsException e) {
			System.out.println("IndexOutofBounds");
			response.getWriter().write("{\"error\":\"wrong request\"}");
			return;
		}
		
		if (sessionId != null && sessionId.length() > 0 && key != null && key.length() > 0 
				&& reqdata != null && reqdata.length > 0) {
			if (FoxChangesFactory.getInstance().getLoginData(sessionId) == null) {
				response.getWriter().write("{\"error\":\"Session id not valid!\"}");
				return;
			}
			Map<String, String> reqData = new HashMap<String, String>();
			for(String s: reqdata) {
				String[] data = s.split("=");
				if(data != null && data.length == 2) {
					// Names are lower-cased so exporters see case-insensitive keys, values are
					// URL-decoded as UTF-8, a repeated name keeps its last value, and pieces
					// without exactly one '=' are dropped.
					reqData.put(data[0].toLowerCase(), URLDecoder.decode(data[1],"UTF-8") );
				}
			}
			IFoxExporter exporter = FoxExporterService.getInstance().getExporterService(key);
			if(exporter != null) {
				byte[] data = exporter.getExportData(reqData);
				// The exporter's bytes go out unchanged through the output stream; only the
				// character encoding is set here, no content type.
				ServletOutputStream os = response.getOutputStream();
				os.write(data);
				os.close();
			}
			else {
				System.out.println("Exporter for:" + key + " not found!");
			}
			// The duration is printed only for requests that get this far, including those with no
			// matching exporter; invalid sessions return earlier.
			long end = System.currentTimeMillis();
			System.out.println("Duration: " + (end - start) + "ms.");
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
