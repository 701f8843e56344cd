/*
 * Runs an uploaded import through the importer registered under a key. processRequest reads a
 * session id, that key and comma-separated name=value parameters from the request path, and reads
 * the whole request body as the import data. With a coreId parameter the request is passed
 * asynchronously to MultiCoreManager. Otherwise the session must be known to FoxChangesFactory,
 * the parameters are decoded into a map for IFoxImporter.processData, and the resulting Status is
 * written as JSON.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.Status;
import com.cydalia.foxcore.jsonmodel.JsonHelper;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;
import com.cydalia.foxcore.services.FoxImporterService;
import com.cydalia.foxcore.services.IFoxImporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class ImportServlet extends HttpServlet {

	private static final long serialVersionUID = 8782315119957254683L;
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		response.setCharacterEncoding("UTF-8");
		String uri = request.getRequestURI();
		logger.debug("Import Request URI:{}", uri);
		String sessionId = null;
		String key = null;
		String[] reqdata = null;

		try {
			// Eight characters are dropped; a remainder of s1/csv/coreId=2,mode=a gives sessionId
			// s1, key csv and two parameter entries.
			uri = uri.substring(8);
			int slash = uri.indexOf('/');
			int lastSlash = uri.indexOf('/', slash + 1);
			key = uri.substring(slash + 1, lastSlash);

			sessionId = uri.substring(0, slash);
			reqdata = uri.substring(lastSlash + 1).split(",");
			logger.debug("Request entries: uri:" + uri + ", key:" + key
					+ ", sessionId:" + sessionId + ", reqdata:" + reqdata);
		} catch (IndexOutOfBoundsException e) {
			logger.error("IndexOutofBounds");
		}

		// If this check fails nothing is written and the response body stays empty.
		if (sessionId != null && sessionId.length() > 0 && key != null
				&& key.length() > 0 && reqdata != null && reqdata.length > 0) {
			ServletInputStream bif = request.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = bif.read(buf)) > -1) {
					os.write(buf, 0, len);
				}
			} catch (IOException e) {
				// A failed read propagates to the container, so no import or tunnel is attempted
				// with partial data.
				throw e;
			}
			byte[] importData = os.toByteArray();

			if (reqdata != null) {
				String coreId = null;
				for (String s : reqdata) {
					final String[] data = s.split("=");
					// Entries need exactly one =, so a=b=c is ignored; the coreId name matches in
					// any case and the first one wins.
					if (data != null && data.length == 2) {
						if ("coreId".equalsIgnoreCase(data[0])) {
							coreId = data[1];
							break;
						}
					}
				}
				// if coreId is set, the import is tunneled to that core
				// via the MultiCoreManager
				if (coreId != null) {
					MultiCoreManager mcm = FoxCoreService.getInstance()
							.getMultiCoreManager();
					// Starting async keeps the response open after this method returns; the
					// parameters go on undecoded with the original URI and body, before the local
					// session check below.
					AsyncContext aCtx = request.startAsync(request, response);
					mcm.dispatchTunnelRequest(request.getRequestURI(), coreId,
							aCtx, key, reqdata, importData);
					return;
				}
			}
			if (FoxChangesFactory.getInstance().getLoginData(sessionId) == null) {
				response.getWriter().write("{\"error\":\"Session id not valid!\"}");
				return;
			}

			Status status = null;
			Map<String, String> reqData = new HashMap<String, String>();
			// Names are lower-cased and values URL-decoded as UTF-8, so Mode=a%20b becomes mode
			// with value a b; a repeated name keeps its last value.
			for (String s : reqdata) {
				final String[] data = s.split("=");
				if (data != null && data.length == 2) {
					reqData.put(data[0].toLowerCase(),
							URLDecoder.decode(data[1], "UTF-8"));
				}
			}

			IFoxImporter importer = FoxImporterService.getInstance()
					.getImporterService(key);
			if (importer != null) {
				status = importer.processData(reqData, importData);
			} else {
				logger.error("Importer for key '{}' not found!", key);
				// Without an importer the client still gets a Status, with code 1 and a message
				// naming the key.
				status = new Status(1, "No import service found for '" + key + "'.");
			}
			try {
				JsonHelper.writeStatusMsg(response.getWriter(), status);
			} catch (Throwable t) {
				logger.error("Error: {}", t);
			} finally {
				long end = System.currentTimeMillis();
				logger.info("Import duration: {}ms.", end - start);
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

}
