/*
 * Checks configurator logins and answers with session data as JSON. processRequest takes
 * comma-separated name=value entries from the third path segment. A coreId entry sends the login
 * on to another core through MultiCoreManager, passing the unit settings of an existing session
 * when sid is given. Otherwise user and pwd are checked against the configuration's user node, and
 * on success getLoginData creates and registers a session that JsonWriterLoginData writes out.
 * Each refusal is written as an object with a single error field.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.jsonmodel.JsonWriterLoginData;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class LoginProviderServlet extends HttpServlet {

	private static final long serialVersionUID = -3097306871251928663L;
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		long start = System.currentTimeMillis();
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");
		String uri = request.getRequestURI();
		// The password value is masked up to the next comma before the URI reaches the log.
		logger.debug("Request URI: {}", uri.replaceAll("pwd=[^,]*", "pwd=****"));
		
		// Requests are refused before any parsing until the core service reports it is ready.
		if(!FoxCoreService.getInstance().isReadyForLogin()){
			response.getWriter().write("{\"error\":\"foxcore is not ready for login. Please try again later.\"}");
			return;
		}
		String[] reqdata = null;

		try {
			// Seven characters are dropped and only the text after the second slash is used, so
			// x/y/user=a,pwd=b yields the entries user=a and pwd=b.
			uri = uri.substring(7);
			int slash = uri.indexOf('/');
			int nextSlash = uri.indexOf('/', slash + 1);

			reqdata = uri.substring(nextSlash + 1).split(",");
		} catch (IndexOutOfBoundsException e) {
			System.out.println("IndexOutOfBounds");
		}

		// At least two entries are required; with fewer the response gets only its content type
		// and no body.
		if (reqdata != null && reqdata.length > 1) {
			String coreId = null;
			String sid = null;
			for (String s : reqdata) {
				String[] data = s.split("=");
				if (data != null && data.length == 2){
					// There is no break here, so a later coreId or sid overrides an earlier one.
					if ("coreId".equalsIgnoreCase(data[0])) {
						coreId = data[1];
					}
					if ("sid".equalsIgnoreCase(data[0])) {
						sid = data[1];
					}
				}
			}
			if (coreId != null) {
				MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
				AsyncContext aCtx = request.startAsync(request, response);
				// With sid, the session's unit settings go along as JSON; an unknown sid ends the
				// request with an error and completes the async context itself, since nothing is
				// dispatched.
				if (sid != null) {// retrieve unitConverter from session data
					LoginData lData = FoxChangesFactory.getInstance().getLoginData(sid);
					if (lData == null) {
						logger.warn("Session id not valid! (Unit conversion would not work)");
						response.getWriter().write("{\"error\":\"Session id not valid! - (Unit conversion would not work)\"}");
						aCtx.complete();
						return;
					}
					UnitConverter units = lData.getUnits();
					logger.debug("MultiCore tunnel login with existing sessionId:{}", sid);
					mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, "", reqdata, units != null ? units.toJson() : null);
				} else {// do not retrieve unitConverter from session data 
					mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, "", reqdata);
					logger.debug("MultiCore tunnel login without sessionId (unit conversion will not work properly)");
				}
				return;
			}
			
			String user = null;
			String pwd = null;
			for (String s : reqdata) {
				final String[] entry = s.split("=");
				if (entry != null && entry.length == 2) {
					// Unlike coreId and sid, these names are case-sensitive; both values are
					// URL-decoded as UTF-8.
					if ("user".equals(entry[0])) {
						user = URLDecoder.decode(entry[1], "UTF-8");
					} else if ("pwd".equals(entry[0])) {
						pwd = URLDecoder.decode(entry[1], "UTF-8");
					}
				}
			}
			
			logger.debug("Request entries: user:{}, pwd:{}", user, pwd != null ? "****" : null);
			FoxNode userNode = FoxCoreService.getInstance().getFoxConfiguration().getUserNode(user);
			
			if (userNode  != null) {
				String pPassword = userNode.getProperty("pwd").asString();
				// Accepted when the stored and given passwords are both null or empty, or when
				// they are equal, so a stored empty password with no pwd entry passes.
				if ( (pPassword == null || pPassword.isEmpty()) && (pwd == null || pwd.isEmpty()) || (pPassword != null && pPassword.equals(pwd))) {
					
					FoxProperty pPermission = userNode.getProperty("permission");
					// A user without a permission property counts as 1, and only permission 1 may
					// log in.
					int permission = (pPermission != null) ?  pPermission.asInt() : 1;
					if(permission==1){
						ServletInputStream bif = request.getInputStream();
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						try {
							byte[] buf = new byte[1024];
							int len;
							while ((len = bif.read(buf)) > -1) {
								os.write(buf, 0, len);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						byte[] data = os.toByteArray();
						UnitConverter units = null;
						// A non-empty body is read as unit settings in JSON; with no body the
						// units are built from the user node.
						if (data != null && data.length > 0) {
							if(logger.isDebugEnabled()){
								String s = new String(data);
								logger.debug("Units data received from MultiCore: {}", s);
							}
							units = UnitConverter.createFromJson(data);
						}
						// The session is registered before anything is written, so it exists even
						// if writing the JSON fails.
						LoginData lData = getLoginData(user, pwd, request);
						lData.setUserNode(userNode);
						if (units == null) {
							units = new UnitConverter(userNode);
						}
						logger.debug("Units:{}", units);
						lData.setUnits(units);
	
						JsonFactory jFactory = new JsonFactory();
						try {
							JsonGenerator jg = jFactory.createGenerator(response.getWriter());
							JsonWriterLoginData jw = new JsonWriterLoginData(jg);
							jw.writeLoginData(lData);
							jg.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						logger.info("user: {} has no Admin rights", user);
						response.getWriter().write("{\"error\":\"User has not 'Admin' rights!\"}");
						return;
					}
				}else{
					logger.warn("Password does not match");
					response.getWriter().write("{\"error\":\"Password does not match!\"}");
					return;
				}
			}else{
				boolean hasUsers = FoxCoreService.getInstance().getFoxConfiguration().hasUsers(0);
				
				// With no matching user node, login still goes through as the admin user when the
				// fixed service credentials are given or hasUsers(0) returns false.
				if ("serviceuser".equals(user) && "<SERVICE_PASSWORD>".equals(pwd) || !hasUsers) {
					LoginData lData = getLoginData("admin", "1234", request);
					userNode = FoxCoreService.getInstance().getFoxConfiguration().getUserNode("admin");
					lData.setUserNode(userNode);
					logger.info("No users found, we are creating default login");
					
					JsonFactory jFactory = new JsonFactory();
					try {
						JsonGenerator jg = jFactory.createGenerator(response.getWriter());
						JsonWriterLoginData jw = new JsonWriterLoginData(jg);
						jw.writeLoginData(lData);
						jg.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else{
					logger.info("User: {} not found!", user);
					response.getWriter().write("{\"error\":\"User not found!\"}");
					return;
				}
			}
			
			// Reached only on success; every refusal returns above, so its duration is not logged.
			long end = System.currentTimeMillis();
			logger.trace("Duration: {}ms.", end - start);
		}
	}

	/**
	 * Builds a new session from an id made by the seed generator, the current versions of
	 * descriptions, templates, configuration and connections as strings, the core start time,
	 * configs, public host and core key. The session is added to FoxChangesFactory, where
	 * ImportServlet looks it up by id, and to the diagnostics with the caller's address and user
	 * name.
	 */
	private LoginData getLoginData(String user, String pwd, HttpServletRequest req) {
		String newSessionId = FoxCoreService.getInstance().getSeedGenerator()
				.createSessionId();
		logger.info("Incoming fox.configurator connection from:{}, newSessionId:{}", req.getRemoteAddr(), newSessionId);
		String tplVersion = String.valueOf(FoxCoreService.getInstance()
				.getFoxTemplates().getVersion());
		String confVersion = String.valueOf(FoxCoreService.getInstance()
				.getFoxConfiguration().getVersion());
		String descVersion = String.valueOf(FoxCoreService.getInstance()
				.getFoxDescriptions().getVersion());
		String connVersion = String.valueOf(FoxCoreService.getInstance()
				.getConnManager().getVersion());
		long startedTimeStamp = FoxCoreService.getInstance().getStartedTimeStamp();

		LoginData loginData = new LoginData(newSessionId, descVersion,
				tplVersion, confVersion, connVersion, startedTimeStamp);
		loginData.setConfigs(FoxCoreService.getInstance().getConfigs());
		loginData.setMyHost(FoxCoreService.getInstance().getPublicHost());
		loginData.setCoreKey(FoxCoreService.getInstance().getCoreKey());
		FoxChangesFactory.getInstance().addSession(newSessionId, loginData);
		FoxCoreService.getInstance().getDiagnostics()
				.addCfgrSession(newSessionId, req.getRemoteAddr(), user);
		return loginData;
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
