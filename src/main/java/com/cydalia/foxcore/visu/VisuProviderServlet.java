/*
 * Serves a JSON HTTP interface for visualization clients. Every GET and POST goes through
 * processRequest, which splits the request path into a session id, a command key and
 * comma-separated name=value parameters, then runs the branch for that key. A login creates a
 * VisuLoginData that VisuSessionManager holds. Every other key looks that session up by the id in
 * the path and answers an error object when it is absent. The branches read and write node data
 * through FoxCoreService, long-poll through an AsyncContext, and manage files under the style, web
 * scada and scada config folders; the scada page index lives in the scadaEntries field, loaded
 * lazily from a content file and written back after each change. In its filter role the same class
 * adds CORS headers and answers OPTIONS requests itself.
 */
package com.cydalia.foxcore.visu;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.SystemUtils;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.jsonmodel.JsonWriterFileManager;
import com.cydalia.foxcore.jsonmodel.JsonWriterScadaEntries;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

/**
 * Registered both as a servlet and as a filter. The servlet role uses the scadaEntries field; the
 * filter role uses only the logger.
 */
public class VisuProviderServlet extends HttpServlet implements Filter {

  private static final long serialVersionUID = -7315949279080697693L;

  /**
   * Cast to logback's Logger type. This holds only while logback is the SLF4J binding; with any
   * other binding the cast throws when the instance is created.
   */
  private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

  /**
   * Cached scada page index. It is null until parseScadaContent first runs. After that, the
   * in-memory list drives all lookups, id assignment and rewrites of the content file, including
   * entries flagged deleted but kept. Scada requests read and change it without any locking in
   * this class.
   */
  private List<ScadaEntry> scadaEntries = null;
  
  /**
   * Base folder for the scada/files key. Request subpaths are appended to it and then checked
   * against it with isOutside.
   */
  private static final String SCADA_DIR_WEB = "./web/scada/";

  public VisuProviderServlet() {

  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    // Calls the HttpServlet version so the container's config stays reachable through
    // getServletConfig; without the super call it is not stored.
    super.init(config);
  }

  /**
   * Status 200 and the JSON content type are set before anything else, so errors are also answered
   * with 200 and an {"error":...} body. For a URI such as /visu/ab12/values/x, the first six
   * characters are dropped, leaving ab12/values/x; the session id is then ab12, the key is values
   * and the parameters are [x]. Each branch either writes its reply and returns, or hands the
   * response over to an async poll.
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


    // Arrival time of the request. The finally block uses it for the duration log, and the poll
    // branch passes it to the poll queue.
    long start = System.currentTimeMillis();

    response.setCharacterEncoding("UTF-8");
    response.setContentType("application/json;charset=utf-8");
    // Set on every reply from this method, including the not-ready error just below, so browser
    // clients from other origins can read the body.
    response.setHeader("Access-Control-Allow-Origin", "*");
    response.setHeader("Access-Control-Allow-Headers", "X-Requested-With,Content-Type");

    response.setStatus(HttpServletResponse.SC_OK);


    String uri = request.getRequestURI();


    // is foxcore ready for login (usually for the first login)??
    if (!FoxCoreService.getInstance().isReadyForLogin()) {
      // foxcore is still starting. Return error.
      response.getWriter().write("{\"error\":\"foxcore is not ready for login. Please try again later.\"}");
      return;
    }

    // Filled by the parsing block. They stay null when the path cannot be split; the check after
    // that block then skips all handling, leaving status 200 and an empty body.
    String sessionId = null;
    String key = null;
    // Stays null for a non-login path with no slash after the key. Branches that loop over it
    // without a null check then throw, and the final catch answers Command not recognized.
    String[] reqdata = null;
   
    try {

      logger.trace("VISU REQUEST, URI={}",uri);

      // Drops a fixed six-character prefix matching /visu/. A URI shorter than that throws. So
      // does a path with no slash after the session id: firstSlash is -1 and substring(0, -1)
      // fails. Both cases land in the IndexOutOfBoundsException catch.
      uri = uri.substring(6);

      // search first "/"
      int firstSlash = uri.indexOf('/');

      // search second "/", if any
      // if not found, index = -1
      int keyEnd = uri.indexOf('/', firstSlash + 1);

      sessionId = uri.substring(0, firstSlash);


      // A login has no session id yet, so the first segment is the literal login and everything
      // after it is the parameter list. For example, login/user=u1,pwd=x gives reqdata [user=u1,
      // pwd=x].
      if ("login".equals(sessionId)) {
        // there is no second slash in this case.
        // format ../visu/login/user=x,pwd=y,style=z.
        key = "login";
        reqdata = uri.substring(firstSlash + 1).split(",");
      } else {
        // format: /visu/descs/ctrx/cty/ctz..
        // or:     /visu/values/ctz,cty,ctz

        // if none found set end of string
        
        key = (keyEnd > 0) ? uri.substring(firstSlash + 1, keyEnd) : uri.substring(firstSlash + 1);

       
        // Parameters exist only when a second slash follows the key. With keyEnd -1 there are no
        // parameters and reqdata stays null.
        if (keyEnd > 0) {
          
          // scada/files is the one two-segment key. For sid/scada/files/cmd=list, firstSlash is 3,
          // keyEnd is 9 and nextSlash is 15, so k is scada/files, keyEnd moves to 15 and reqdata
          // becomes [cmd=list]. Any other second segment keeps the one-segment key and is left
          // inside reqdata.
          int nextSlash = uri.indexOf('/', (keyEnd+1) );
          if(nextSlash>0) {
	          String k = uri.substring(firstSlash+1, nextSlash);
	          if("scada/files".equals(k)) {
	        	  key = k;
	        	  keyEnd = nextSlash;
	          }
          }
         
          // first split params by , then by =
          logger.trace("uriToSplit={}, is={}", uri.substring(keyEnd + 1), keyEnd);
          // Commas separate parameters, and each one is later split on =. A value holding a comma
          // or an equals sign must therefore arrive percent-encoded. A raw pwd=a=b splits into
          // three parts and is ignored by the length-2 checks, and so is an empty value such as
          // name=.
          reqdata = uri.substring(keyEnd + 1).split(",");
        }
      }

      logger.debug("Visu request sessionId={}, key={}, URI: {}, from {}/host:{}", sessionId, key, uri, request.getRemoteAddr(), request.getRemoteHost());


    } catch (IndexOutOfBoundsException e) {
      // Only the message is logged. sessionId or key may stay null, which the next check treats as
      // no request at all.
      logger.error("Error in request");
    }


    // Both parts must be non-null and non-empty. Otherwise no branch runs and nothing is written
    // to the response.
    if (sessionId != null && sessionId.length() > 0 &&
        key != null && key.length() > 0) {

      try {

        // Keys are matched case-insensitively here and in every branch below, so LOGIN and Values
        // are accepted.
        if (key.equalsIgnoreCase("login")) {

          // do the login. Format of data is: user=xxx,pwd=yyy,style=zzz
          String user = null;
          String pwd = null;
          String style = null;
          String appId = null;
          String devToken = null;
          String id = null;
          String rights = null;

          // Unknown names are ignored, and a repeated name keeps its last value. user, pwd, appId,
          // devToken, id and rights are URL-decoded (so + becomes a space); style is taken raw.
          for (String s : reqdata) {
            String[] data = s.split("=");
            if (data != null && data.length == 2) {
              if ("user".equalsIgnoreCase(data[0])) {
                user = URLDecoder.decode(data[1], "UTF-8");
              } else if ("pwd".equalsIgnoreCase(data[0])) {
                pwd = URLDecoder.decode(data[1], "UTF-8");
              } else if ("style".equalsIgnoreCase(data[0])) {
                style = data[1];
              } else if ("appId".equalsIgnoreCase(data[0])) {
                appId = URLDecoder.decode(data[1], "UTF-8");
              } else if ("devToken".equalsIgnoreCase(data[0])) {
                devToken = URLDecoder.decode(data[1], "UTF-8");
              } else if ("id".equalsIgnoreCase(data[0])) {
                id = URLDecoder.decode(data[1], "UTF-8");
              } else if ("rights".equalsIgnoreCase(data[0])) {
                rights = URLDecoder.decode(data[1], "UTF-8");
              }
            }
          }

          // A login without style= gets the style named default. The session therefore carries a
          // non-null style, which the files branch and the login reply rely on.
          if (style == null) {
            style = "default";
          }

          // Without a user= parameter nothing is written, and the try falls through to its return,
          // leaving an empty 200 reply.
          if (user != null) {

            // get the user node..

            FoxNode userNode = FoxCoreService.getInstance().getFoxConfiguration().getUserNode(user);

            // A null user node goes to the User not found reply at the end of this block.
            if (userNode != null) {

              // check the password..
              String pPassword = userNode.getProperty("pwd").asString();

              // password in config is empty and entered password also. -> OK

              if ((pPassword != null && !pPassword.isEmpty() ||
                  (pwd != null && !pwd.isEmpty()))) {

                // we have a password or we entered one. Default must match the entered one
                if (!(pPassword != null && pPassword.equals(pwd))) {
                  // The check is skipped only when both the stored and the entered password are
                  // null or empty. Otherwise they must be equal: a stored abc with pwd missing
                  // fails here, and so does a stored empty password with pwd=x, because
                  // pPassword.equals("x") is false.
                  logger.warn("Password does not match");
                  response.getWriter().write("{\"error\":\"Password does not match!\"}");
                  return;
                }
              }


              // check permissions (none=0, supervisor=1, guest=2)
              FoxProperty pPermission = userNode.getProperty("permission");
              // A missing permission property counts as 0. Only 1 and 2 may log in; a user with 0
              // or 3 is refused here, before any session exists.
              int permission = (pPermission != null) ? pPermission.asInt() : 0;
              if (permission != 1 && permission != 2) {
                logger.warn("User: {} has no permissions for visualizations. permission=", user, permission);
                response.getWriter().write("{\"error\":\"User has no permission for visualizations.\"}");
                return;
              }


              // Creates and registers the new session at once. From here on the session sits in
              // VisuSessionManager, even if a later step of this login answers an error.
              VisuLoginData lData = getLoginData(user, pwd, style, request);
              lData.setUserNode(userNode);
              lData.setPermission(permission);
              // Any non-empty rights= value, even rights=0, switches this on. writeJsonLoginData
              // then adds the permission number to the reply as rights.
              if (rights != null) {
                lData.setInclRights(true);
              }

              // which visu should we use?
              FoxProperty pIdVisu = userNode.getProperty("visu");
              // A user node without a visu property gives a null id, which is passed to getFoxNode
              // as is.
              String idVisu = (pIdVisu != null) ? pIdVisu.asString() : null;

              // Built from the user node and stored in the session. The descs, values and cmd
              // branches reuse these units for this session's requests.
              UnitConverter units = new UnitConverter(userNode);
              lData.setUnits(units);

              logger.info("User '{}' logging in for Visualization: idVisu={}, style={}, devToken={}, appId={}", user, idVisu, style, devToken, appId);


              FoxNode visu = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(idVisu);



              // Builds the login text for the message manager from the user, the new session id,
              // the style and the remote address. The style != null test is true at this point
              // because of the default set above.
              StringBuffer sb = new StringBuffer();
              sb.append("Login (visu), user=");
              sb.append(user);
              sb.append(", sessionId=");
              sb.append(lData.getSessionId());
              if (style != null) {
                sb.append(", style=");
                sb.append(style);
              }
              sb.append(", from=");
              sb.append(request.getRemoteAddr());
              // Runs before the visu null check below, so a login whose user has no visualization
              // still creates this message, with null as the last argument.
              FoxCoreService.getInstance().getMsgManager().createMessage(sb.toString(),
                  0, 1, false, true, (visu != null) ? visu.getId() : null);


              if (visu == null) {
                logger.warn("There is no valid visualization for this user");
                response.getWriter().write("{\"error\":\"There is no valid visualization for this user\"}");
                return;
              }
              
              lData.setVisuNode(visu);

              // Built without a generator or units, only to collect the visualization's objects
              // and the node ids they touch. Those ids are stored in the session when the helper
              // returns a list.
              JsonWriterVisuInterface helper = new JsonWriterVisuInterface(visu, null, null);
              VisuObject vo = helper.getVisuObjects();
              List<String> nodeIds = helper.getAffectedNodeIds(vo);
              if (nodeIds != null) {
                lData.setIds(nodeIds);
              }

              // register the push notification device, if available
              if ((appId != null) && (devToken != null)) {
                // is there a push notification node?
                List<FoxNode> nodes = FoxCoreService.getInstance().getFoxConfiguration().getNodesByDescId(null, "fox.push", true);
                // Every node with desc id fox.push receives the same regdev event carrying
                // devToken, appid and id; id is null when not sent. At this point sessionId still
                // holds the literal login from the path, not the new session id kept in lData.
                if (nodes != null) {
                  // send the devToken to the push.
                  FoxValue foxValue = new FoxValue("regdev", devToken);
                  foxValue.setValue("appid", appId);
                  foxValue.setValue("id", id);
                  FoxEvent event = new FoxEvent(foxValue);
                  for (FoxNode n : nodes) {
                    FoxCoreService.getInstance().getEventManager().sendEvent(event, n, units, sessionId);
                  }
                }
              }

              // The reply carries the sessionId the client must place as the first path segment of
              // every later request.
              writeJsonLoginData(lData, response.getWriter());


            } else {
              logger.warn("User: {} not found!", user);
              response.getWriter().write("{\"error\":\"User '" + user + "' not found!\"}");
              return;
            }
          }


        } else if (key.equalsIgnoreCase("descs")) {

          // return json data for descs (structure)
          boolean includeSingleDescs = true;
          boolean includeValues = true;
          boolean inclContainers = true;


          logger.debug("get Descs for visu: sessionId={}, loginData:{}", sessionId, VisuSessionManager.getInstance().getLoginData(sessionId));


          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          // The same lookup opens each session-bound branch. An id that VisuSessionManager does
          // not know gets the not-logged-in error, and nothing else runs.
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          FoxNode visuNode = lData.getVisuNode();
          UnitConverter units = lData.getUnits();

          // All three include flags are fixed to true. The values branch passes the same flags but
          // calls writeVisuValues instead.
          writeJsonDescsAndValues(visuNode, response.getWriter(), includeSingleDescs, includeValues, inclContainers, units);


        } else if (key.equalsIgnoreCase("values")) {

          // return json data for values only
          boolean includeSingleDescs = true;
          boolean includeValues = true;
          boolean inclContainers = true;


          logger.debug("get Values for visu: sessionId={}, loginData:{}", sessionId, VisuSessionManager.getInstance().getLoginData(sessionId));


          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          FoxNode visuNode = lData.getVisuNode();
          UnitConverter units = lData.getUnits();

          writeJsonValues(visuNode, response.getWriter(), includeSingleDescs, includeValues, inclContainers, units);

          // without longpooling!!!!

        } else if (key.equalsIgnoreCase("structure")) {

          // return json data for pages

          logger.debug("get Structure for visu: sessionId={}, loginData:{}", sessionId, VisuSessionManager.getInstance().getLoginData(sessionId));


          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          String style = lData.getStyle();
          FoxNode visuNode = lData.getVisuNode();

          // The style chosen at login selects what writeVisuStructure writes; no units are passed
          // for the structure.
          writeJsonStructure(visuNode, response.getWriter(), style);

        } else if (key.equalsIgnoreCase("poll")) {

          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          // do the long polling.
          int minTime = 100;
          // The defaults 100 and 10000 are used when minTime or maxTime is absent or not an
          // integer; maxTime=abc keeps 10000. Range and order are not checked here, so a minTime
          // above maxTime is passed on unchanged.
          int maxTime = 10000;

          // reqdata is null for /visu/sid/poll with no trailing segment, which keeps both
          // defaults.
          if (reqdata != null) {

            String strMaxTime = null;
            String strMinTime = null;

            for (String s : reqdata) {
              String[] data = s.split("=");
              if (data != null && data.length == 2) {
                if ("minTime".equalsIgnoreCase(data[0])) {
                  strMinTime = data[1];
                } else if ("maxTime".equalsIgnoreCase(data[0])) {
                  strMaxTime = data[1];
                }
              }
            }

            if (strMaxTime != null) {
              try {
                maxTime = Integer.parseInt(strMaxTime);
              } catch (NumberFormatException n) {
              }
            }

            if (strMinTime != null) {
              try {
                minTime = Integer.parseInt(strMinTime);
              } catch (NumberFormatException n) {
              }
            }

          }


          // stop the request and put into queue

          // puts client request as waiting in the VisuSessionManager
          VisuSessionManager vsm = VisuSessionManager.getInstance();
          // startAsync keeps the response open after this method returns. VisuSessionManager now
          // holds the context with both time bounds and the arrival time, and completing the reply
          // is left to whoever holds the context. Nothing may be written to the response in this
          // branch.
          AsyncContext aCtx = request.startAsync(request, response);
          vsm.putPollRequest(sessionId, aCtx, minTime, maxTime, start);

          // Don't send anything here. Client will get the event later when it occurs.


        } else if (key.equalsIgnoreCase("cmd")) {

          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }


          // set value of given keys.
          String cmdKey = null;
          String value = null;
          String subKeys = null;
          String subVals = null;
          String nodeIds = null;

          // Looped without a null check, so a cmd request with no parameter segment throws and
          // ends in the Command not recognized reply.
          for (String s : reqdata) {
            String[] data = s.split("=");
            if (data != null && data.length == 2) {
              if ("key".equalsIgnoreCase(data[0])) {
                // key, subKeys and objIds are taken raw; value and subVals are URL-decoded.
                cmdKey = data[1];
              } else if ("value".equalsIgnoreCase(data[0])) {
                value = URLDecoder.decode(data[1], "UTF-8");
              } else if ("subKeys".equalsIgnoreCase(data[0])) {
                subKeys = data[1];
              } else if ("subVals".equalsIgnoreCase(data[0])) {
                subVals = URLDecoder.decode(data[1], "UTF-8");
              } else if ("objIds".equalsIgnoreCase(data[0])) {
                nodeIds = data[1];
              }
            }
          }


          // Without both objIds and key nothing is written, and the reply is an empty 200.
          if (nodeIds != null && cmdKey != null) {

            // objIds is a ;-separated list. Duplicates are dropped while first-seen order is kept,
            // so a;b;a sends the command to a and then b, once each.
            String[] ids = nodeIds.split(";");
            if (ids != null) {

              List<String> checkList = new ArrayList<String>();
              for (String id : ids) {
                if (!checkList.contains(id)) {
                  checkList.add(id);
                }
              }

              // parse subkeys and subvals

              String[] subs = null;
              String[] vals = null;

              // Sub keys and sub values are passed only as a pair; if either is missing, both
              // arrays stay null. Their lengths are not compared here: subKeys=x;y with subVals=1
              // gives arrays of two and one.
              if (subVals != null && subKeys != null) {
                subs = subKeys.split(";");
                vals = subVals.split(";");
              }

              for (String id : checkList) {
                logger.debug("send cmd to node:{}, key:{}, value:{}", id, cmdKey, value);
                // Each node receives the command with the session's units and the session id from
                // the path.
                FoxCoreService.getInstance().getFoxConfiguration().sendCommand(id, cmdKey, value, subs, vals, lData.getUnits(), sessionId);
              }

              response.setStatus(HttpServletResponse.SC_OK);
              response.getWriter().println("{\"ok\":\"Value sent to key:" + cmdKey + "\"}");
            }
          }

        } else if (key.equalsIgnoreCase("reqmsgs")) {
          // request latest messages

          logger.debug("get Messages for visu: sessionId={}, loginData:{}", sessionId, VisuSessionManager.getInstance().getLoginData(sessionId));


          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          // Write the latest alarm- and infomessages, if
          // configured to do so or fetch the latest from the visu node...

          FoxNode visuNode = lData.getVisuNode();
          // msgbuf is passed as both numeric arguments of writeJson. sysmsgs chooses between the
          // message manager's own latest messages and the message ids the visu node lists.
          int maxMessages = visuNode.getProperty("msgbuf").asInt();
          boolean useSysMsgs = visuNode.getProperty("sysmsgs").asBoolean();

          if (useSysMsgs) {
            JsonFactory jFactory = new JsonFactory();
            // With Jackson's default settings, closing the generator also closes the response
            // writer, so nothing can be written after jg.close() in this branch.
            JsonGenerator jg = jFactory.createGenerator(response.getWriter());
            FoxCoreService.getInstance().getMsgManager().writeJson(jg, maxMessages, maxMessages, true);
            jg.close();

          } else {

            // get the latest messages from the nodes..
            JsonFactory jFactory = new JsonFactory();
            JsonGenerator jg = jFactory.createGenerator(response.getWriter());
            // The visu node is cast to IVisuMsg. A node of any other type throws
            // ClassCastException, which the outer catch turns into the Command not recognized
            // reply.
            IVisuMsg msgs = (IVisuMsg) visuNode;
            FoxCoreService.getInstance().getMsgManager().writeJson(jg, msgs.getMessageIds(), true);
            jg.close();
          }
          response.setStatus(HttpServletResponse.SC_OK);


        } else if (key.equalsIgnoreCase("style")) {

          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          // set a style property (json).

          FoxNode styleNode = FoxCoreService.getInstance().getFoxConfiguration().getStyleNode(lData.getVisuNode(), lData.getStyle());
          // The style node comes from the session's visu and style. If it is absent, the error is
          // written before any parameter is read.
          if (styleNode == null) {
            response.getWriter().write("{\"error\":\"Requested style not found: " + lData.getStyle() + "\"}");
            return;
          }

          // do style change..

          String cmdKey = null;
          String keyPageId = null;
          String objIds = null;
          String propKey = null;
          String propVal = null;

          for (String s : reqdata) {
            String[] data = s.split("=");
            if (data != null && data.length == 2) {
              if ("cmd".equalsIgnoreCase(data[0])) {
                cmdKey = data[1];
              } else if ("keyPageId".equalsIgnoreCase(data[0])) {
                keyPageId = data[1];
              } else if ("objIds".equalsIgnoreCase(data[0])) {
                objIds = data[1];
              } else if ("propKey".equalsIgnoreCase(data[0])) {
                propKey = data[1];
              } else if ("propVal".equalsIgnoreCase(data[0])) {
                // Only propVal is URL-decoded; cmd, keyPageId, objIds and propKey are used raw.
                propVal = URLDecoder.decode(data[1], "UTF-8");
              }
            }
          }


          // keyPageId and propVal may stay null. Without cmd, objIds and propKey nothing is
          // written, and the reply is an empty 200.
          if (cmdKey != null && objIds != null && propKey != null) {
            // do a direct communication to the Style object.

            // create the StyleChangeCmd
            StyleChangeCmd cmd = new StyleChangeCmd();
            cmd.cmdKey = cmdKey;
            cmd.objIds = objIds;
            cmd.keyPageId = keyPageId;
            cmd.propKey = propKey;
            cmd.propVal = propVal;
            cmd.visuNode = lData.getVisuNode();

            // send sync request to Style object
            int id = 1; // setProp, id=1
            // setProp maps to request id 1 and delProp to 2. Any other cmd value, such as
            // moveProp, keeps 1 and is sent exactly like setProp.
            if ("setProp".equalsIgnoreCase(cmdKey)) {
              id = 1;
            } else if ("delProp".equalsIgnoreCase(cmdKey)) {
              id = 2; // id=2 -> delProp
            }

            // The style node's answer is cast to String. A null answer is reported as no response;
            // any text is returned inside a status field.
            String statusText = (String) FoxCoreService.getInstance().getEventManager().syncRequest(styleNode, id, cmd, 0);

            if (statusText == null) {
              response.getWriter().write("{\"error\":\"No response from Style object\"}");
              return;
            }

            response.getWriter().write("{\"status\":\"" + statusText + "\"}");

          }

        } else if (key.equalsIgnoreCase("files") || key.equalsIgnoreCase("scada/files")) {
          

          // scada/files works in ./web/scada/ instead of the style folder. The parsing block at
          // the top is what turns the two path segments into this key.
          boolean useScadaDirectory = key.equalsIgnoreCase("scada/files");
          
          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }

          // manage files for the current style
          // where?
          // write into the directory where the style is stored.
          String path;
          if(!useScadaDirectory) {
            String style = lData.getStyle();
            if (style == null) {
              response.getWriter().write("{\"error\":\"No style defined. File management is only available if a style is set.\"}");
              return;
            }
            // The style name from login becomes a folder name. isOutside answers the outside error
            // when Common.isInFolder does not place that folder inside ./web/styles/.
            path = "./web/styles/" + style + "/";
            if (isOutside(new File(path), "./web/styles/", response)) {
              return;
            }
          } else {
        	  path = SCADA_DIR_WEB;
          }
          
          String cmdKey = null;
          // Empty by default, so without path= every command works in the base folder itself.
          String subPath = "";

          if (reqdata != null) {

            for (String s : reqdata) {
              String[] data = s.split("=");
              if (data != null && data.length == 2) {
                if ("cmd".equalsIgnoreCase(data[0])) {
                  cmdKey = data[1];
                }
                if ("path".equalsIgnoreCase(data[0])) {
                  subPath = URLDecoder.decode(data[1], "UTF-8");
                }
              }
            }
          }

          // folder keeps the base folder. Every later path and file name is checked against it,
          // not against the subfolder.
          String folder = path;
          path += subPath;
          // Makes path end with / so names can be appended directly: base ./web/scada/ with
          // path=img becomes ./web/scada/img/. If subPath already ends with /, nothing is added.
          if (!subPath.endsWith("/") && !path.endsWith("/")) {
            path += "/";
          }
          logger.debug("path={}", path);
          // Checks the joined path against the base folder before any command runs.
          if (isOutside(new File(path), folder, response)) {
            return;
          }

          if ("list".equalsIgnoreCase(cmdKey)) {
            // list files for style
            
            File f = new File(path);
            List<File> files = FoxCoreService.getInstance().getFiles(f);

            JsonFactory jFactory = new JsonFactory();
            try {
              JsonGenerator jg = jFactory.createGenerator(response.getWriter());
              JsonWriterFileManager jw = new JsonWriterFileManager(jg);
              
              File fileForFreeSpace = null;
              // subPath is never null here. A free-space folder is passed only when no path= was
              // given, so listings of subfolders carry none.
              if(subPath != null && subPath.isEmpty()) {
            	// for free space, use the current style directory
            	fileForFreeSpace = new File(path);
              }
              
              jw.writeFileList(files, fileForFreeSpace);
              jg.close();
            } catch (IOException e) {
              e.printStackTrace();
            }

          } else if ("put".equalsIgnoreCase(cmdKey)) {
            // upload a new file..

            String name = null;
            if (reqdata != null) {
              for (String s : reqdata) {
                String[] data = s.split("=");
                if (data != null && data.length == 2) {
                  if ("name".equalsIgnoreCase(data[0])) {
                    name = URLDecoder.decode(data[1], "UTF-8");
                  }
                }
              }
            }
            logger.debug("put file: {}", name);

            // The whole body is read into memory before the name is checked. An IOException while
            // reading is only printed, and the bytes collected up to then are what gets written.
            ServletInputStream in = request.getInputStream();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > -1) {
                os.write(buf, 0, len);
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
            byte[] fileData = os.toByteArray();

            // The target directory is created if missing, even when a later check then refuses the
            // upload.
            File file = new File(path);
            if (file.exists()) {
              logger.debug("directory exists:{}", file.getAbsolutePath());
            } else {
              logger.debug("creating dirs:{}", file.getAbsolutePath());
              file.mkdirs();
            }

            // Without name=, name is null, and string concatenation turns it into a file literally
            // called null.
            file = new File(path + name);
            if (isOutside(file, folder, response)) {
              return;
            }
            // Uploads do not overwrite: an existing name is answered with an error and the data is
            // dropped.
            if (file.exists()) {
              // error. file already exists
              response.getWriter().write("{\"error\":\"File already exists.\"}");
              return;
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(fileData);
            fos.close();

            response.getWriter().write("{\"ok\":\"File uploaded. Size=" + fileData.length + " bytes\"}");
            logger.debug("File uploaded, name={}, len={} bytes", path + name, fileData.length);


          } else if ("get".equalsIgnoreCase(cmdKey)) {
            // download an existing file..
            // get byte array, write in http response


            String name = null;
            if (reqdata != null) {
              for (String s : reqdata) {
                String[] data = s.split("=");
                if (data != null && data.length == 2) {
                  if ("name".equalsIgnoreCase(data[0])) {
                    name = URLDecoder.decode(data[1], "UTF-8");
                  }
                }
              }
            }
            logger.debug("Download file:{}" + path + name);
            File file = new File(path + name);
            if (isOutside(file, folder, response)) {
              return;
            }
            if (!file.exists()) {
              // file does not exist
              response.getWriter().write("{\"error\":\"File does not exist.\"}");
              return;
            }

            // Raw file bytes go to the output stream. The content type set at the start is left
            // unchanged, and the copy loop stops when read returns 0 or -1.
            ServletOutputStream os = response.getOutputStream();
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;

            while ((len = fis.read(buf)) > 0) {
              os.write(buf, 0, len);
            }
            fis.close();
            os.close();

            response.flushBuffer();

          } else if ("del".equalsIgnoreCase(cmdKey)) {
            // delete an existing file


            String name = null;
            if (reqdata != null) {
              for (String s : reqdata) {
                String[] data = s.split("=");
                if (data != null && data.length == 2) {
                  if ("name".equalsIgnoreCase(data[0])) {
                    name = URLDecoder.decode(data[1], "UTF-8");
                  }
                }
              }
            }

            // The name is required here and in ren, with an error reply when it is missing. In
            // put, get and mkdir, a missing name becomes the text null.
            if (name != null) {
              File file = new File(path + name);
              if (isOutside(file, folder, response)) {
                return;
              }
              if (!file.exists()) {
                // file does not exist
                response.getWriter().write("{\"error\":\"File '" + path + name + "' does not exist.\"}");
                return;
              }
              file.delete();
              response.getWriter().write("{\"ok\":\"File deleted.\"}");
            } else {
              response.getWriter().write("{\"error\":\"Filename parameter 'name' missing.\"}");
            }

          } else if ("ren".equalsIgnoreCase(cmdKey)) {
            // rename an existing file

            String name = null;
            String newname = null;
            if (reqdata != null) {
              for (String s : reqdata) {
                String[] data = s.split("=");
                if (data != null && data.length == 2) {
                  if ("name".equalsIgnoreCase(data[0])) {
                    name = URLDecoder.decode(data[1], "UTF-8");
                  }
                  if ("newname".equalsIgnoreCase(data[0])) {
                    newname = URLDecoder.decode(data[1], "UTF-8");
                  }
                }
              }
            }

            if (name != null && newname != null) {
              File file = new File(path + name);
              File newFile = new File(path + newname);
              // Both the old and the new name must stay inside the base folder. The first failing
              // check writes the error, and || skips the second.
              if (isOutside(file, folder, response) || isOutside(newFile, folder, response)) {
                return;
              }
              if (!file.exists()) {
                // file does not exist
                response.getWriter().write("{\"error\":\"File '" + path + name + "' does not exist.\"}");
                return;
              }
              if (newFile.exists()) {
                response.getWriter().write("{\"error\":\"Filename '" + path + newname + "' already exists.\"}");
                return;
              }

              // The boolean result of renameTo is not read, so the ok reply follows either way.
              file.renameTo(newFile);
              response.getWriter().write("{\"ok\":\"File renamed.\"}");
            } else {
              response.getWriter().write("{\"error\":\"Filename parameter 'name' or 'newname' missing.\"}");
            }
          } else if ("mkdir".equalsIgnoreCase(cmdKey)) {

            String name = null;
            if (reqdata != null) {
              for (String s : reqdata) {
                String[] data = s.split("=");
                if (data != null && data.length == 2) {
                  if ("name".equalsIgnoreCase(data[0])) {
                    name = URLDecoder.decode(data[1], "UTF-8");
                  }
                }
              }
            }

            File file = new File(path + name);
            if (isOutside(file, folder, response)) {
              return;
            }
            boolean exists = file.exists();
            if (exists) {
              logger.debug("directory exists:{}", file.getAbsolutePath());
              response.getWriter().write("{\"error\":\"Directories exists already. \"}");
            } else {
              logger.debug("creating dirs:{}", file.getAbsolutePath());
              // mkdirs also creates missing parents, so name=a/b creates both a and b under the
              // current path.
              file.mkdirs();
              response.getWriter().write("{\"ok\":\"Directories created. \"}");
            }
          }

        } else if ("reboot".equalsIgnoreCase(key)) {
          
          // check session id
          VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
          if (lData == null) {
            response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
            return;
          }
          
          response.setStatus(HttpServletResponse.SC_OK);
          
          // canReboot gates both reboot and halt. On systems where it is false, the reply is an ok
          // text rather than an error, and only permission 1 (supervisor) may trigger either
          // action.
          if(SystemUtils.canReboot()) {
            // check permissions (none=0, supervisor=1, guest=2)
            if (lData.getPermission() == 1) {
            	// The reply text is written before rebootSystem is called.
            	response.getWriter().write("{\"ok\":\"System will be rebooted.\"}");
                SystemUtils.rebootSystem();
            } else {
              response.getWriter().write("{\"error\":\"User has no permission to reboot the system.\"}");
            }
        	 
          } else {
        	  response.getWriter().write("{\"ok\":\"Reboot not supported on this system.\"}");
          }

        } else if ("halt".equalsIgnoreCase(key)) {
        	
        	// check session id
        	VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
            if (lData == null) {
              response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
              return;
            }
            
        	// Halting is gated by canReboot as well; there is no separate check for halt support.
        	if(SystemUtils.canReboot()) {
                // check permissions (none=0, supervisor=1, guest=2)
                if (lData.getPermission() == 1) {
                	response.getWriter().write("{\"ok\":\"System will be halted.\"}");
                    SystemUtils.haltSystem();
                } else {
                  response.getWriter().write("{\"error\":\"User has no permission to shutdown the system.\"}");
                }
        	} else {
        		 response.getWriter().write("{\"ok\":\"Halt not supported on this system.\"}");
        	}
        	
        } else if(key.equalsIgnoreCase("scada")) {
        	
        	// check session id
            VisuLoginData lData = VisuSessionManager.getInstance().getLoginData(sessionId);
            if (lData == null) {
              response.getWriter().write("{\"error\":\"Session id not valid - you are not logged in!\"}");
              return;
            }
        	
            String cmdKey = null;
            String subPath = "";
            
        	if (reqdata != null) {

                for (String s : reqdata) {
                  String[] data = s.split("=");
                  if (data != null && data.length == 2) {
                    if ("cmd".equalsIgnoreCase(data[0])) {
                      cmdKey = data[1];
                    }
                    if ("path".equalsIgnoreCase(data[0])) {
                      subPath = URLDecoder.decode(data[1], "UTF-8");
                    }
                  }
                }
        	}
        	
        	 logger.debug("SCADA, URI={}, cmdKey={}, path={}, len={}",uri,cmdKey, subPath,(reqdata != null) ? reqdata.length : 0);
            
            // all is saved in: ./data/scada/config/
            String path = FoxCoreService.STORAGE_SCADACONF + subPath;
            // Pages are stored under STORAGE_SCADACONF plus the optional path=. The get and del
            // commands below read scada_<id> from the fixed ./data/scada/config/ folder, without
            // the subpath.
            if (!subPath.endsWith("/")) {
              path += "/";
            }
            if (isOutside(new File(path), FoxCoreService.STORAGE_SCADACONF, response)) {
              return;
            }
        	
            // handle scada objects for the scada modeler
        	logger.debug("PARAMS:{}",request.getParameterMap());
        	
        	
        	// The request parameters list, get, upload and delete take priority. If any of them is
        	// present, handleScadaObjects answers and the cmd= commands below are skipped.
        	if(handleScadaObjects(request, response))
        		return;
        	
        	
            // parseScadaContent makes sure the index is loaded. writeJsonScadaContent then
            // receives it together with the session's visu id.
            if ("list".equalsIgnoreCase(cmdKey)) {
              // list files for visu

              parseScadaContent();

              // write in json..
              writeJsonScadaContent(lData.getVisuNode(), response.getWriter());


            } else if ("put".equalsIgnoreCase(cmdKey)) {

              // raw data in inputstream


              String strId = null;
              int id = 0;
              String name = null;
              String parent = null;
              int parentId = -1;
              String desc = null;
              if (reqdata != null) {

                for (String s : reqdata) {
                  String[] data = s.split("=");
                  if (data != null && data.length == 2) {
                    if ("id".equalsIgnoreCase(data[0])) {
                      strId = data[1];
                    }

                    if ("parentId".equalsIgnoreCase(data[0])) {
                      parent =  URLDecoder.decode(data[1], "UTF-8");
                    }

                    if ("name".equalsIgnoreCase(data[0])) {
                      name = URLDecoder.decode(data[1], "UTF-8");
                    }

                    if ("desc".equalsIgnoreCase(data[0])) {
                      desc = URLDecoder.decode(data[1], "UTF-8");
                    }
                  }
                }
              }

              // A missing or non-numeric id leaves id at 0, since parseInt(null) also throws
              // NumberFormatException. getScadaEntry(0) then decides, and with no entry 0 a new
              // page is created. parentId falls back to -1 the same way.
              try {
                id = Integer.parseInt(strId);
              } catch (NumberFormatException n) {
              }

              try {
                parentId = Integer.parseInt(parent);
              } catch (NumberFormatException n) {
              }

              // get the "scada page" entry..
              ScadaEntry se = getScadaEntry(id);

              long now = System.currentTimeMillis();

              // New pages get getNextScadaPageId and ignore the id that was sent. With pages 1 and
              // 3 in the index, a put with id=7 creates page 4.
              if (se == null) {
                se = new ScadaEntry();

                id = getNextScadaPageId();
                se.setId(id);
                se.setVisuId(lData.getVisuNode().getId());
                se.setName(name);
                se.setDesc(desc);
                se.setParentId(parentId);
                se.setCreationDate(now);
                se.setCreator(lData.getUserNode().getId());

                // The entry joins the cached list before the body is read; writeScadaContentToFile
                // persists the list after the page file is written.
                scadaEntries.add(se);

              } else {
                if (name != null) {
                  se.setName(name);
                }

                if (desc != null) {
                  se.setDesc(desc);
                }

                // Unlike name and desc, parentId is overwritten even when it is not sent, which
                // resets it to -1.
                se.setParentId(parentId);

                se.setLastModDate(now);
                se.setLastModUser(lData.getUserNode().getId());
              }

              // The page data is stored as scada_<id> in path, for example scada_4.
              String fileName = "scada_" + id;

              logger.debug("put SCADA file:{}", name);

              ServletInputStream in = request.getInputStream();

              ByteArrayOutputStream os = new ByteArrayOutputStream();
              try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > -1) {
                  os.write(buf, 0, len);
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              byte[] fileData = os.toByteArray();

              File file = new File(path);
              if (!file.exists()) {
                file.mkdirs();
              }

              file = new File(path + fileName);
              logger.debug("creating scada page:{}", path + fileName);

              if (file.exists()) {
                // page exists already - we overwrite the page.
                logger.debug("Scada page exists already:{}, we overwrite it...", path + fileName);
              }

              // write file
              FileOutputStream fos = new FileOutputStream(file);
              // An existing page file is replaced by the new body.
              fos.write(fileData);
              fos.close();

              // write the scada page entries
              writeScadaContentToFile();

              // The reply reports the id actually used, which for a new page is the generated one.
              response.getWriter().write("{\"ok\":\"File uploaded. Size=" + fileData.length + " bytes, Id=" + id + "\"}");

              logger.debug("Page written:{}", path + fileName);

            } else if ("get".equalsIgnoreCase(cmdKey)) {

              // download file with given name.
              String strId = null;
              int id = 0;
              if (reqdata != null) {

                for (String s : reqdata) {
                  String[] data = s.split("=");
                  if (data != null && data.length == 2) {
                    if ("id".equalsIgnoreCase(data[0])) {
                      strId =  URLDecoder.decode(data[1], "UTF-8");
                    }
                  }
                }
              }

              try {
                id = Integer.parseInt(strId);
              } catch (NumberFormatException n) {
              }

              // Only ids present in the index are served, and the file is read from
              // ./data/scada/config/ regardless of path=. When the entry exists but its file does
              // not, nothing is written and the reply is empty.
              ScadaEntry se = getScadaEntry(id);
              logger.debug("getScadaPage, id={}, ScadaEntry={}", id, se);

              if (se != null) {

                // write SCADA entry with given ID to the response
                File file = new File("./data/scada/config/scada_" + id);
                if (file.exists()) {
                  FileInputStream fis = new FileInputStream(file);

                  // Raw page bytes; the loop copies until read returns -1.
                  ServletOutputStream os = response.getOutputStream();
                  try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > -1) {
                      os.write(buf, 0, len);
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                  fis.close();
                }

              } else {
                response.getWriter().write("{\"error\":\"Scada page with id:" + id + " not found.\"}");
              }

            } else if ("del".equalsIgnoreCase(cmdKey)) {

              // delete a file
              String strId = null;
              // keepfile is compared as text; only an absent value or exactly false leads to
              // removal.
              String keepFile = null;
              int id = 0;
              if (reqdata != null) {
                for (String s : reqdata) {
                  String[] data = s.split("=");
                  if (data != null && data.length == 2) {
                    if ("id".equalsIgnoreCase(data[0])) {
                      strId =  data[1];
                    }
                    if ("keepfile".equalsIgnoreCase(data[0])) {
                      keepFile = data[1];
                    }
                  }
                }
              }

              try {
                id = Integer.parseInt(strId);
              } catch (NumberFormatException n) {
              }

              // get the entry
              ScadaEntry se = getScadaEntry(id);
              if (se != null) {
            	  
                // The entry is flagged deleted in every case. Without keepfile, or with
                // keepfile=false, the page file is removed and the entry leaves the index. Any
                // other value keeps both, so the flagged entry stays in the content file and still
                // counts for getNextScadaPageId.
                se.setDeleted(true);

                File file = new File("./data/scada/config/scada_" + id);
                if(keepFile == null || keepFile.equals("false")) {
	                if (file.exists()) {
	                  file.delete();
	                }
	                
	                scadaEntries.remove(se);
                }

                // write the content file...
                writeScadaContentToFile();

                response.getWriter().write("{\"ok\":\"Scada page with id:" + id + " deleted.\"}");

              } else {
                response.getWriter().write("{\"error\":\"Scada page with id:" + id + " not found.\"}");
              }


            } else if ("ren".equalsIgnoreCase(cmdKey)) {
              // edit properties of an existing file

              String strId = null;
              int id = 0;
              String name = null;
              String parent = null;
              int parentId = -1;
              String desc = null;
              if (reqdata != null) {
                for (String s : reqdata) {
                  String[] data = s.split("=");
                  if (data != null && data.length == 2) {
                    if ("id".equalsIgnoreCase(data[0])) {
                      strId =  URLDecoder.decode(data[1], "UTF-8");
                    }

                    if ("parentId".equalsIgnoreCase(data[0])) {
                      parent = URLDecoder.decode(data[1], "UTF-8");
                    }

                    if ("name".equalsIgnoreCase(data[0])) {
                      name = URLDecoder.decode(data[1], "UTF-8");
                    }

                    if ("desc".equalsIgnoreCase(data[0])) {
                      desc = URLDecoder.decode(data[1], "UTF-8");
                    }
                  }
                }
              }

              try {
                id = Integer.parseInt(strId);
              } catch (NumberFormatException n) {
              }

              try {
                parentId = Integer.parseInt(parent);
              } catch (NumberFormatException n) {
              }

              // get the "scada page" entry..
              ScadaEntry se = getScadaEntry(id);
              if (se != null) {

                if (name != null) {
                  se.setName(name);
                }

                if (desc != null) {
                  se.setDesc(desc);
                }

                // Here parentId changes only when parentId= is sent, unlike put. A non-numeric
                // value still sets -1.
                if (parent != null) {
                  se.setParentId(parentId);
                }

                // write the content file...
                writeScadaContentToFile();

                response.getWriter().write("{\"ok\":\"Scada page with id:" + id + " renamed.\"}");
              } else {
                response.getWriter().write("{\"error\":\"Scada page with id:" + id + " not found.\"}");
              }

            } else if ("getuserconfig".equalsIgnoreCase(cmdKey)) {
              // get current user configuration
              String userId = lData.getUserNode().getId();

              // get the file and answer it
              File file = new File("./data/scada/config/user/" + userId);
              // One file per user, named by the user node's id; a missing file is answered with a
              // msg object, not an error.
              if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                ServletOutputStream os = response.getOutputStream();
                try {
                  byte[] buf = new byte[1024];
                  int len;
                  while ((len = fis.read(buf)) > -1) {
                    os.write(buf, 0, len);
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
                fis.close();

              } else {
                response.getWriter().write("{\"msg\":\"No config for this user available.\"}");
              }


            } else if ("setuserconfig".equalsIgnoreCase(cmdKey)) {
              // set current user configuration
              // as post.
              String userId = lData.getUserNode().getId();
              logger.debug("setUserConfig for user:{}", lData.getUserNode().getName());

              ServletInputStream in = request.getInputStream();

              ByteArrayOutputStream os = new ByteArrayOutputStream();
              try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > -1) {
                  os.write(buf, 0, len);
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              byte[] fileData = os.toByteArray();

              // The config folders are created on demand. Each set replaces the previous file for
              // that user or visu with the request body.
              File file = new File("./data/scada/config/user");
              if (!file.exists()) {
                file.mkdirs();
              }

              file = new File("./data/scada/config/user/" + userId);

              FileOutputStream fos = new FileOutputStream(file);
              fos.write(fileData);
              fos.close();

              response.getWriter().write("{\"ok\":\"VisuConfig written. Size="
                  + fileData.length + " bytes, userId=" + userId + "(" + lData.getUserNode().getName() + ")\"}");

              logger.debug("VisuConfig written:{}", file.getName());

            } else if ("getvisuconfig".equalsIgnoreCase(cmdKey)) {
              // get current visu configuration
              String visuId = lData.getVisuNode().getId();

              // get the file and answer it
              File file = new File("./data/scada/config/visu/" + visuId);
              if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                ServletOutputStream os = response.getOutputStream();
                try {
                  byte[] buf = new byte[1024];
                  int len;
                  while ((len = fis.read(buf)) > -1) {
                    os.write(buf, 0, len);
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
                fis.close();

              } else {
                response.getWriter().write("{\"msg\":\"No config for this visu available.\"}");
              }

            } else if ("setvisuconfig".equalsIgnoreCase(cmdKey)) {
              // set current visu configuration
              // as post.
              String visuId = lData.getVisuNode().getId();
              logger.debug("setVisuConfig for visu:{}", lData.getVisuNode().getName());

              ServletInputStream in = request.getInputStream();

              ByteArrayOutputStream os = new ByteArrayOutputStream();
              try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > -1) {
                  os.write(buf, 0, len);
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              byte[] fileData = os.toByteArray();

              // Same pattern as setuserconfig, keyed by the session's visu node id instead of the
              // user id.
              File file = new File("./data/scada/config/visu");
              if (!file.exists()) {
                file.mkdirs();
              }

              file = new File("./data/scada/config/visu/" + visuId);

              FileOutputStream fos = new FileOutputStream(file);
              fos.write(fileData);
              fos.close();

              response.getWriter().write("{\"ok\":\"VisuConfig written. Size="
                  + fileData.length + " bytes, visuId=" + visuId
                  + "(" + lData.getVisuNode().getName() + ")\"}");

              logger.debug("VisuConfig written:{}", file.getName());

            }
          }
        // Every branch that completes without throwing leaves here. That includes keys matching no
        // branch, which get an empty 200 reply.
        return;
        
      } catch (Throwable t) {		 
        // Catches everything the branches throw, including null parameters, failed casts and
        // invalid versions. Execution then continues after finally to the error reply.
        logger.error("error:{}", t);
        
      } finally {
    	  
        // Runs on every exit from the try, including the early returns and the poll hand-off.
        if (logger.isDebugEnabled()) {
          long end = System.currentTimeMillis();
          logger.debug("Duration: {}ms", (end - start));
        }

      }
      // only reached after an error
      response.getWriter().write("{\"error\":\"Command not recognized\"}");
    }
  }

  // answers the error and returns true if the file lies outside the folder
  private boolean isOutside(File file, String folder, HttpServletResponse response) throws IOException {
    // When this answers true the error has already been written, so callers must return at once.
    // The containment rule itself belongs to Common.isInFolder.
    if (Common.isInFolder(file, folder)) {
      return false;
    }
    response.getWriter().write("{\"error\":\"Path is outside the directory.\"}");
    return true;
  }

  private ScadaEntry getScadaEntry(int id) {

    // Loads the index on first use, then scans it in order. The first entry with the id wins, and
    // entries flagged deleted but kept still match.
    parseScadaContent();

    if (scadaEntries != null) {
      for (ScadaEntry se : scadaEntries) {
        if (se.getId() == id) {
          return se;
        }
      }
    }
    return null;
  }

  private void writeScadaContentToFile() {

    // Makes sure STORAGE_SCADACONF exists, then replaces ./data/scada/config/content with the
    // whole cached list, including entries flagged deleted. Nothing is written while the list has
    // never been loaded.
    File f = new File(FoxCoreService.STORAGE_SCADACONF);
    if (!f.exists()) {
      f.mkdirs();
    }

    f = new File("./data/scada/config/content");

    if (scadaEntries != null) {
      JsonFactory jFactory = new JsonFactory();
      try {
        // The file is written in UTF-8. An IOException is only printed, so callers still answer
        // ok.
        JsonGenerator jg = jFactory.createGenerator(f, JsonEncoding.UTF8);
        JsonWriterScadaEntries jw = new JsonWriterScadaEntries(jg);
        jw.writeScadaEntries(scadaEntries);
        jg.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void writeJsonScadaContent(FoxNode visuNode, PrintWriter writer) {

    JsonFactory jFactory = new JsonFactory();
    try {
      JsonGenerator jg = jFactory.createGenerator(writer);
      JsonWriterScadaEntries jw = new JsonWriterScadaEntries(jg);
      // The whole cached list is passed together with the visu id.
      jw.writeScadaEntriesFromVisu(scadaEntries, visuNode.getId());
      jg.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private int getNextScadaPageId() {
    // Returns one more than the highest id in the index, or 1 when the index is empty: ids 2 and 5
    // give 6. parseScadaContent runs first, so scadaEntries is non-null in the loop.
    int nextId = 1;
    parseScadaContent();
    for (ScadaEntry se : scadaEntries) {

      if (se.getId() >= nextId) {
        nextId = se.getId() + 1;
      }
    }
    return nextId;
  }

  private void parseScadaContent() {

    // Loads at most once per servlet instance. After the first call the list is non-null and the
    // file is not read again, so later outside changes to the content file are not seen.
    if (scadaEntries == null) {
      File f = new File("./data/scada/config/content");
      // The list is created before the file is read. A missing or unreadable file therefore leaves
      // an empty or partly filled index, never null.
      scadaEntries = new ArrayList<ScadaEntry>();

      if (f.exists()) {
        JsonFactory jFactory = new JsonFactory();
        try { // parse...
          JsonParser jp = jFactory.createParser(f);
          // Expects a top-level array of flat objects. The first token is the array start, and
          // each inner loop reads a field name and then its value until the object ends.
          jp.nextToken(); // [ENTRIES] ;

          while (jp.nextToken() != JsonToken.END_ARRAY) {
            ScadaEntry se = new ScadaEntry();
            scadaEntries.add(se);

            while (jp.nextToken() != JsonToken.END_OBJECT) {
              // getCurrentName is read on the field-name token, and nextToken then moves to its
              // value. A field not listed below has its scalar value passed over.
              String field = jp.getCurrentName();

              jp.nextToken();

              if ("id".equals(field)) {
                se.setId(jp.getValueAsInt());

              } else if ("name".equals(field)) {
                String name = jp.getValueAsString();
                se.setName(name);

              } else if ("parentId".equals(field)) {
                se.setParentId(jp.getValueAsInt());

              } else if ("visuId".equals(field)) {
                se.setVisuId(jp.getValueAsString());

              } else if ("desc".equals(field)) {
                se.setDesc(jp.getValueAsString());

              } else if ("creator".equals(field)) {
                se.setCreator(jp.getValueAsString());

              } else if ("cdate".equals(field)) {
                se.setCreationDate(jp.getValueAsLong());

              } else if ("lmuser".equals(field)) {
                se.setLastModUser(jp.getValueAsString());

              } else if ("lmdate".equals(field)) {
                se.setLastModDate(jp.getValueAsLong());
              } else if ("deleted".equals(field)) {
                // deleted is stored as a number, with any value above 0 meaning true.
                se.setDeleted(jp.getValueAsInt() > 0);
              }
            }
          }

          jp.close();

        } catch (JsonParseException e) {
          // Entries parsed before the error stay in the list, and the last one may be only partly
          // filled.
          logger.warn("Error on parsing ScadaEntries: {}", e.getMessage());

        } catch (IOException e) {
          logger.error("Message:{}", e.getMessage());
        }
      }
    }
  }

  /**
   * Wraps the writer in a Jackson generator and lets JsonWriterVisuInterface write descs and
   * values with the session's units. An IOException is only printed, leaving whatever was already
   * written.
   */
  private void writeJsonDescsAndValues(FoxNode visuNode, PrintWriter writer, boolean includeSingleDescs, boolean includeValues, boolean inclContainers, UnitConverter units) {

    JsonFactory jFactory = new JsonFactory();
    try {
      JsonGenerator jg = jFactory.createGenerator(writer);
      JsonWriterVisuInterface jw = new JsonWriterVisuInterface(visuNode, jg, units);
      jw.writeVisuDescsAndValues(includeSingleDescs, includeValues, inclContainers);
      jg.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same wrapping as writeJsonDescsAndValues, but calls writeVisuValues.
   */
  private void writeJsonValues(FoxNode visuNode, PrintWriter writer, boolean includeSingleDescs, boolean includeValues, boolean inclContainers, UnitConverter units) {

    JsonFactory jFactory = new JsonFactory();
    try {
      JsonGenerator jg = jFactory.createGenerator(writer);
      JsonWriterVisuInterface jw = new JsonWriterVisuInterface(visuNode, jg, units);
      jw.writeVisuValues(includeSingleDescs, includeValues, inclContainers);
      jg.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void writeJsonStructure(FoxNode visuNode, PrintWriter writer, String style) {

    JsonFactory jFactory = new JsonFactory();
    try {
      JsonGenerator jg = jFactory.createGenerator(writer);
      // No units are given, since only the page structure for the style is written.
      JsonWriterVisuInterface jw = new JsonWriterVisuInterface(visuNode, jg, null);
      jw.writeVisuStructure(style);
      jg.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes one object: sessionId, userId and descVersion, then style and styleVersion when a style
   * is set, then timestamp, and rights only when the login asked for it. A null loginData gives
   * {}.
   */
  private void writeJsonLoginData(VisuLoginData loginData, PrintWriter writer) {
    JsonFactory jFactory = new JsonFactory();
    try {
      JsonGenerator jg = jFactory.createGenerator(writer);
      try {
        jg.writeStartObject();

        if (loginData != null) {

          jg.writeStringField("sessionId", loginData.getSessionId());
          jg.writeStringField("userId", loginData.getUserNode().getId());
          jg.writeStringField("descVersion", loginData.getDescsVersion());

          if (loginData.getStyle() != null) {
            jg.writeStringField("style", loginData.getStyle());
            jg.writeStringField("styleVersion", loginData.getStyleVersion());
          }

          jg.writeNumberField("timestamp", loginData.getTimestamp());

          if (loginData.isInclRights()) {
            jg.writeNumberField("rights", loginData.getPermission());
          }
        }

        jg.writeEndObject();

      } catch (JsonGenerationException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Closed even after a generation error, which flushes what has been written so far.
      jg.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private VisuLoginData getLoginData(String user, String pwd, String style, HttpServletRequest req) {

    // Creates a new session id with the seed generator. The new VisuLoginData is registered with
    // VisuSessionManager and with the diagnostics, which record the remote address, user and
    // style. The descVersion and styleVersion in the login reply come from the fixed literals
    // passed to this object.
    String newSessionId = FoxCoreService.getInstance().getSeedGenerator().createSessionId();

    // create new VisuLoginData object...
    VisuLoginData lg = new VisuLoginData(newSessionId, style, "sty123", "desc456", "conf789");
    VisuSessionManager.getInstance().addSession(newSessionId, lg);
    FoxCoreService.getInstance().getDiagnostics().addVisuSession(newSessionId, req.getRemoteAddr(), user, style);

    logger.debug("sessionId created:{}, user:{}", newSessionId, user);

   
    // this info is sent back to the client as login-response.

    return lg;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET and POST go through the same handler; the upload commands read the request body under
    // either method.
    processRequest(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    processRequest(request, response);
  }
  
  /**
   * Tests the request parameters list, get, upload and delete in that order and handles the first
   * one present through ScadaObjectManager. Returns false only when none is present, so the caller
   * falls back to the cmd= commands.
   */
  private boolean handleScadaObjects(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  
	  if(request.getParameter("list") != null) {
		  // list all scada objects of given type
		  String type = request.getParameter("type");
		  String strVersion = request.getParameter("minversion");
		  Version minVersion = null;
		  
		  if(type != null) {
			// do we have a minimum version of the scada objects?
			  if(strVersion != null) {
				  // minversion is parsed as an OSGi Version such as 1.2.0. A malformed value
				  // throws IllegalArgumentException, which processRequest's catch answers with
				  // Command not recognized.
				  minVersion = new Version(strVersion);
			  } 
			  
			  List<ScadaObjectInfo> scadaObjs = ScadaObjectManager.getInstance().getScadaObjects(type, minVersion);
			  // A null list gives an info object, not an error. Without type= the error is written
			  // and no lookup is made.
			  if(scadaObjs != null) {
				  // yes, write objects in Json
				  ScadaObjectManager.getInstance().writeScadaObjsToJson(response.getWriter(), scadaObjs);
			  } else {
				  response.getWriter().write("{\"info\":\"No objects found!\"}");
			  }
			  
		  } else {
			  response.getWriter().write("{\"error\":\"Parameter 'type' is missing\"}");	
		  }
	  } else if(request.getParameter("get") != null) {
		  // download resource file
		  String strId = request.getParameter("id");
		  String fileType = request.getParameter("file");
		  ScadaObjectManager.getInstance().handleGetScadaFileRequest(response, strId, fileType);

	  } else if(request.getParameter("upload") != null) {
		  // upload resource
		  ScadaObjectManager.getInstance().handleUploadScadaFileRequest(request, response);
		  
	  } else if(request.getParameter("delete") != null) {
		  // delete resource
		  String strId = request.getParameter("id");
		  int id = 0; 
		  try {
			  // A missing or non-numeric id becomes 0 and is still passed to the delete handler.
			  id = Integer.parseInt(strId);
		  } catch(Exception e) {
			  
		  }
		  ScadaObjectManager.getInstance().handleDeleteScadaFileRequest(response, id);
		  
	  } else {
		  return false;
	  }
	  return true;
  }

	/**
	 * Adds CORS headers to every request passing the filter and ends OPTIONS preflight requests
	 * with 200 here. All other methods continue down the chain with the headers already added.
	 */
	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
			    
			    HttpServletRequest request = (HttpServletRequest)servletRequest;
			       
			    // Logs the method of every filtered request at info level.
			    logger.info("Request/doFilter: " + request.getMethod());
			    
			    HttpServletResponse resp = (HttpServletResponse) servletResponse;
			    resp.addHeader("Access-Control-Allow-Origin", "*");
			    resp.addHeader("Access-Control-Allow-Methods", "GET,POST,PUT");
			    resp.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
			    // OPTIONS requests stop here and never reach the servlet or later filters.
			    if(request.getMethod().equals("OPTIONS")) {
			    	 resp.setStatus(HttpServletResponse.SC_OK);
			    	 // stop here.
			    	 return;
			    }
			    // Call next filter in the filter chain
			    chain.doFilter(request, servletResponse);
			
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		    // Nothing is read from filterConfig; the filter keeps no settings.
		    logger.info("Filter initiated");
	}
}
