/*
 * Serves an HTTP tool API in which every GET or POST goes through processRequest. That method
 * reads a session id, a command key and comma-separated name=value pairs from the request path.
 * Requests carrying coreId are handed off asynchronously to the MultiCoreManager. All others need
 * login data for the session from FoxChangesFactory, then run the branch matching the key against
 * the singleton FoxCoreService. Several configuration edits (adding, deleting, moving and copying
 * nodes, JSON property changes, connections) push an undo instruction to the shared undo manager;
 * other branches cover messages, files below the web storage folder, logging, device search,
 * license upload and reboot. Branches that do not return fall through to a generic ok reply.
 */
package com.cydalia.foxcore.servlets;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.SystemUtils;
import com.cydalia.foxcore.jsonmodel.JsonHelper;
import com.cydalia.foxcore.jsonmodel.JsonWriterFileManager;
import com.cydalia.foxcore.jsonmodel.JsonWriterLoginData;
import com.cydalia.foxcore.jsonmodel.JsonWriterUndo;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.CoreDesc;
import com.cydalia.foxcore.multicore.MultiCoreManager;
import com.cydalia.foxcore.services.FoxDeviceSearchService;
import com.cydalia.foxcore.services.IFoxDeviceSearch;
import com.cydalia.foxcore.tools.SystemInfo;
import com.cydalia.foxcore.undo.UndoAddConnections;
import com.cydalia.foxcore.undo.UndoAddObjects;
import com.cydalia.foxcore.undo.UndoCopyObjects;
import com.cydalia.foxcore.undo.UndoDeleteConnections;
import com.cydalia.foxcore.undo.UndoDeleteObjects;
import com.cydalia.foxcore.undo.UndoMoveObjects;
import com.cydalia.foxcore.undo.UndoSetProperty;
import com.cydalia.foxcore.visu.JsonWriterVisuInterface;
import com.cydalia.foxcore.visu.StyleMap;
import com.cydalia.foxcore.visu.VisuObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Dispatches on the second path segment. Keys are matched case-insensitively, but some parameter
 * values, such as cmd in the undo branch, are compared with exact equals.
 */
public class FoxToolsProviderServlet extends HttpServlet {

	private static final long serialVersionUID = 2789049906682936052L;

	/**
	 * Cast to the logback Logger so writeJsonAvailableLoggers can reach the logger context and
	 * list every registered logger with its level.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * Handles one request end to end: parse the path, then tunnel or look up the session, then run
	 * at most one key branch. Parameters come from the path, not the query string. Each branch
	 * scans reqdata itself and ignores names it does not know. Replies go to the response writer,
	 * except file downloads, which use the output stream.
	 */
	@SuppressWarnings("resource")
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// Both are set before any getWriter call, which the servlet API requires for the writer to
		// encode in UTF-8.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");

		String uri = request.getRequestURI();
		logger.debug("Request URI: {}", uri);
		String key=null, sessionId=null;
		String[] reqdata=null;
		try {
			// Drops a fixed seven-character prefix; the rest is sessionId/key/params. For a
			// remainder "s1/add/nodeDescId=d,rootNodeId=r" the steps below give sessionId "s1",
			// key "add" and reqdata ["nodeDescId=d","rootNodeId=r"]. A URI shorter than the
			// prefix, or a remainder without any slash, throws IndexOutOfBoundsException, which is
			// caught below.
			uri = uri.substring(7);
			int slash = uri.indexOf('/');
			int nextSlash = uri.indexOf('/', slash+1);
			// Without a second slash the key runs to the end of the string, as in "s1/getdiag".
			key = (nextSlash != -1) ? uri.substring(slash+1, nextSlash) : uri.substring(slash+1);
			sessionId = uri.substring(0, slash);
			// With no parameter segment, reqdata holds one empty string, which no branch
			// recognises because it does not split into two parts.
			reqdata = (nextSlash != -1) ? uri.substring(nextSlash+1).split(",") : new String[]{""}; 
			
			logger.debug("Tool Request - uri:{}, key:{}, sessionId:{}, reqdata:{}", 
					new Object[]{uri, key, sessionId, reqdata});
		} catch (IndexOutOfBoundsException e) {
			// On a malformed URI the fields stay null, so the check below returns without writing
			// any body.
			logger.error("wrong request");
		}
		
		// Ends the request with an empty body and the default status when any of the three parts
		// is missing or empty.
		if (sessionId == null || sessionId.length() <=0 || key == null || key.length() <= 0 || reqdata==null || reqdata.length<=0) {
			return;
		}
		
		// check if tunneling of request is necessary!
		String coreId = null;
		// If several coreId pairs are given, the last one wins. Its presence alone decides whether
		// the request is handled here or tunnelled, before any session check.
		for (String s : reqdata) {
			String data[] = s.split("=");
			if (data!=null && data.length==2 && "coreId".equalsIgnoreCase(data[0])) {
				coreId = data[1];
			}
		}
		if (coreId != null) {
			MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
			// startAsync keeps the response open after this method returns. The async context, the
			// full original URI, the key and the parsed pairs all go to dispatchTunnelRequest.
			AsyncContext aCtx = request.startAsync(request, response);
			mcm.dispatchTunnelRequest(request.getRequestURI(), coreId, aCtx, key, reqdata);
			return;
		}
		
		// The returned LoginData supplies the units passed to permission-dependent calls and holds
		// per-session visibility settings. An unknown session gets a JSON error and nothing else
		// runs.
		LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
		if (lData == null) {
			response.getWriter().write("{\"error\":\"Session id not valid!\"}");
			return;
		}

		// Creates one node of type nodeDescId under rootNodeId. It can optionally take properties,
		// one incoming connection and one outgoing connection to existing nodes.
		if ("add".equalsIgnoreCase(key)) {
			String nodeDescId=null, rootNodeId=null, name=null, desc=null;
			String propKeys=null, propVals=null;
			String cFromSrcNodeId=null, cFromSrcOutKey=null, cFromTgtInKey=null;
			String cToSrcOutKey=null, cToTgtNodeId=null, cToTgtInKey=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				// A pair is used only when splitting at "=" yields exactly two parts. So an empty
				// value such as "name=", or a value that itself contains "=", is ignored here and
				// in every other branch.
				if (data!=null && data.length==2) {
					if ("nodeDescId".equalsIgnoreCase(data[0]))
						nodeDescId = data[1];
					else if ("rootNodeId".equalsIgnoreCase(data[0]))
						rootNodeId = data[1];
					else if ("name".equalsIgnoreCase(data[0]))
						name = URLDecoder.decode(data[1], "UTF-8");
					else if ("desc".equalsIgnoreCase(data[0]))
						desc = URLDecoder.decode(data[1], "UTF-8");
					else if ("propKeys".equalsIgnoreCase(data[0]))
						propKeys = data[1];
					else if ("propVals".equalsIgnoreCase(data[0]))
						propVals = URLDecoder.decode(data[1], "UTF-8");
					else if ("cFromSrcNodeId".equalsIgnoreCase(data[0]))
						cFromSrcNodeId = data[1];
					else if ("cFromSrcOutKey".equalsIgnoreCase(data[0]))
						cFromSrcOutKey = data[1];
					else if ("cFromTgtInKey".equalsIgnoreCase(data[0]))
						cFromTgtInKey = data[1];
					else if ("cToSrcOutKey".equalsIgnoreCase(data[0]))
						cToSrcOutKey = data[1];
					else if ("cToTgtNodeId".equalsIgnoreCase(data[0]))
						cToTgtNodeId = data[1];
					else if ("cToTgtInKey".equalsIgnoreCase(data[0]))
						cToTgtInKey = data[1];
				}
			}
			// Reports each missing id. With both missing, the text reads "New object could not be
			// created: nodeDescId and rootNodeId is missing." with error code 1.
			if (nodeDescId == null || rootNodeId == null) {
				String errMsg = "New object could not be created: ";
				if (nodeDescId == null) errMsg += "nodeDescId ";
				if (nodeDescId==null && rootNodeId==null) errMsg += "and ";
				if (rootNodeId == null) errMsg += "rootNodeId ";
				errMsg += "is missing.";
				JsonHelper.writeErrorMsg(response.getWriter(), errMsg, 1);
				return;
			}
			String[] pKeys=null, pVals=null;
			if (propKeys != null && propVals != null) {
				// Keys and values pair by index. Keys use the default split, which drops trailing
				// empty strings. Values use limit -1, so a trailing empty value survives: "5;"
				// gives ["5",""]. propVals was URL-decoded before this split, so an encoded ";"
				// inside a value also separates.
				pKeys = propKeys.split(";");
				pVals = propVals.split(";", -1);
			}
			logger.debug("createNewNode - name:{}, rootNodeId:{}, nodeDescId:{}", new Object[]{name, rootNodeId, nodeDescId});
			if (pKeys != null) {
				for (int i=0; i<pKeys.length; i++)
					logger.debug("property: {}, value:{}", pKeys[i], pVals[i]);
			}
			// NOTES CREATED ON SYSTEM NEED NO USER AND NO UNITS!
			Object nodeOrError = FoxCoreService.getInstance().createFoxNode(name, desc, nodeDescId, null);
			if (nodeOrError instanceof FoxNode == false) {
				String errMsg = (String) nodeOrError;
				JsonHelper.writeErrorMsg(response.getWriter(), errMsg, 1);
				return;
			}
			FoxNode fn = (FoxNode)nodeOrError;
			// Only after creation is the node attached under rootNodeId with the property keys and
			// values, which may both be null.
			FoxCoreService.getInstance().getFoxConfiguration().addFoxNode(rootNodeId, fn, pKeys, pVals);
			
			// The undo entry covers only the added node; the optional connections made below are
			// not recorded in it.
			UndoAddObjects undo = new UndoAddObjects();
			undo.setName("Object added: "+fn.getName());
			undo.addAddedObject(fn.getId());
			FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);

			// The incoming connection needs all three values. The new node's id is the target, and
			// sub keys and host ids are passed as null, which is why the log prints empty sub and
			// host fields.
			if (cFromSrcNodeId != null && cFromSrcOutKey != null && cFromTgtInKey != null) {
				logger.info("addConnection :" + cFromSrcNodeId+" ["+cFromSrcOutKey+"]["+""+"]@"
						+ " , target:" + fn.getId() +" ["+cFromTgtInKey+"]["+""+"]@");
				
				FoxCoreService.getInstance().addFoxConnection(
					cFromSrcNodeId, cFromSrcOutKey, null, null,
					fn.getId(), cFromTgtInKey, null, null,			// target node must be just the created one...
					lData.getUnits());
			}
			// The outgoing connection likewise needs all three values and uses the new node as
			// source. Both connections carry the session's units, and the generic ok reply follows
			// this branch.
			if (cToSrcOutKey != null && cToTgtNodeId != null && cToTgtInKey != null) {
				logger.info("addConnection :" + fn.getId() + " ["+cToSrcOutKey+"]["+""+"]@"
						+ " , target:" + cToTgtNodeId +" ["+cToTgtInKey+"]["+""+"]@");
				
				FoxCoreService.getInstance().addFoxConnection(
					fn.getId(), cToSrcOutKey, null, null,			// source node must be just the created one...
					cToTgtNodeId, cToTgtInKey, null, null,
					lData.getUnits());
			}

		}
		else if ("del".equalsIgnoreCase(key)) {
			// Deletes nodes given either as a ";"-separated nodeIds parameter or, when that
			// parameter is absent, as a JSON body {"nodeIds":["a","b"]}.
			String nodeIds=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
				}
			}
			if (nodeIds != null) {
				logger.debug("del nodes:{}", nodeIds);
				String[] delIds = nodeIds.split(";");
				if (delIds != null) {
					List<String> checkList = new ArrayList<String>();
					// In the path form, the loop removing connections runs only when several ids
					// are given, before the list is narrowed to base nodes. This path passes null
					// as undo and records no undo entry.
					if (delIds.length == 1) {			// only a single node id - no need to verify
						checkList.add(delIds[0]);
					} else {
						for (String id : delIds) {
							FoxCoreService.getInstance().getConnManager().removeConnection(id, null);
						}
						for (FoxNode n : FoxCoreService.getInstance().getFoxConfiguration().getBaseNodeCollection(delIds)) {
							checkList.add(n.getId());		// only nodes without a selected parent
						}
					}
					for (String id : checkList) {
						logger.debug("del node id:{}", id);
						FoxCoreService.getInstance().getFoxConfiguration().removeFoxNode(id, null);
					}
				}
			}
			else {
				// The body is read in full. An empty body deletes nothing and still ends in the
				// generic ok reply.
				byte[] postData = readPostData(request);
				if (postData!=null && postData.length>0) {
					logger.debug("del:{}", new String(postData));
					List<String> delIds = new LinkedList<String>();
					JsonFactory factory = new JsonFactory();
					try {
						JsonParser jp = factory.createParser(postData);
						// Expects a top-level object. Each pass reads a field name and steps onto
						// its value; for nodeIds it consumes array elements up to END_ARRAY. Other
						// fields are stepped over by a single token, so they must hold scalar
						// values.
						jp.nextToken();	// current token := {
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							jp.nextToken();
							if ("nodeIds".equals(field)) {
								while (jp.nextToken()!=JsonToken.END_ARRAY) {
									String nodeId = jp.getValueAsString();
									delIds.add( nodeId );
								}
							}
						}
						List<String> checkList = new LinkedList<String>();
						// With zero or one id no narrowing is done. Zero ids still lead to an
						// empty undo entry being pushed below.
						if (delIds.size() <= 1) {			// only a single node id - no need to verify
							checkList.addAll(delIds);
						} else {
							for (FoxNode n : FoxCoreService.getInstance().getFoxConfiguration().getBaseNodeCollection(delIds.toArray(new String[0]))) {
								checkList.add(n.getId());		// only nodes without a selected parent
							}
						}
						UndoDeleteObjects undo = new UndoDeleteObjects();
						// The name is taken before removal, while the node can still be looked up:
						// deleting a node named "Lamp" gives "Object deleted: Lamp".
						if (delIds.size() == 1) {
							String undoName = "Object deleted";
							FoxNode delNode = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(delIds.get(0));
							if (delNode != null)
								undoName += ": "+delNode.getName();
							undo.setName(undoName);
						} else {
							undo.setName("Multiple objects deleted");
						}
						for (String id : checkList) {
							logger.debug("del node id:{}", id);
							// Unlike the path form, the undo instance is passed in so
							// removeFoxNode can record what it removes before the entry is pushed.
							FoxCoreService.getInstance().getFoxConfiguration().removeFoxNode(id, undo);
						}
						FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
					} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if ("move".equalsIgnoreCase(key)) {
			// Moves ";"-separated nodeIds into targetId, optionally at index pos. Without pos,
			// iPos stays -1 and is handed to moveFoxNode unchanged.
			String targetId=null, nodeIds=null, pos=null;
			int iPos=-1;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("targetId".equalsIgnoreCase(data[0]))
						targetId = data[1];
					else if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
					else if ("pos".equalsIgnoreCase(data[0]))
						pos = data[1];
				}
			}
			if (pos != null) {
				iPos = Integer.parseInt(pos);
			}
			if (targetId != null && nodeIds!=null) {
				logger.debug("move nodes - nodeIds:{}, targetId:{}, pos:{}", new Object[]{nodeIds, targetId, pos});
				String[] moveIds = nodeIds.split(";");
				if (moveIds != null) {
					List<String> checkList = new ArrayList<String>();
					// A single node is kept only when it is not the target itself and
					// containsParent(targetId, id) is false. The log text describes the rejected
					// case as the node containing the target.
					if (moveIds.length == 1) {			// only a single node id - no need to verify
						if (FoxCoreService.getInstance().getFoxConfiguration().containsParent(targetId, moveIds[0]) == false) {
							if (moveIds[0].equals(targetId) == false)
								checkList.add(moveIds[0]);
							else
								logger.debug("node and target are the same!");
						} else
							logger.debug("at least 1 node contains target... moving not possible this way!");
					} else {
						// Several ids are first reduced to base nodes. Each is then dropped if it
						// is the target or if containsParent reports true for it.
						for (FoxNode n : FoxCoreService.getInstance().getFoxConfiguration().getBaseNodeCollection(moveIds)) {
							String id = n.getId();		// only nodes without a selected parent
							if (id.equals(targetId) == false) {		// don't move node in itself!
								if (FoxCoreService.getInstance().getFoxConfiguration().containsParent(targetId, id) == false) {
									checkList.add(id);
								} else {
									logger.debug("node contains target... omitted id: {}", id);
								}
							}
						}
					}
					// The undo entry is named from the request and pushed even if every node was
					// filtered out.
					UndoMoveObjects undo = new UndoMoveObjects();
					if (moveIds.length == 1) {
						FoxNode n = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(moveIds[0]);
						if (n != null)
							undo.setName("Object moved: "+n.getName());
						else
							undo.setName("Object moved");
					} else {
						undo.setName("Multiple objects moved");
					}
					for (String id : checkList) {
						logger.debug("move node, id:{}, pos:{}", id, iPos);
						int oldPos = FoxCoreService.getInstance().getFoxConfiguration().moveFoxNode(id, targetId, iPos, undo);
						// Places several moved nodes at consecutive positions. With pos 2 and the
						// first node coming from 5, iPos becomes 3. If the next node came from 0,
						// iPos rises to 4 and drops back to 3, because its old position lay before
						// the new one. Without pos, iPos is never incremented.
						if (iPos >= 0) iPos++;			// position for next node should be after this node!
						// if source node position was ABOVE (before) new position we have to decrease position 
						if (oldPos!=-1 && oldPos < iPos) iPos--;
					}
					FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
				}
			}
		}
		else if ("rename".equalsIgnoreCase(key)) {
			// Renames without any undo entry. name and desc are URL-decoded and passed on even
			// when null.
			String nodeId=null, name=null, desc=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("nodeId".equalsIgnoreCase(data[0]))
						nodeId = data[1];
					else if ("name".equalsIgnoreCase(data[0]))
						name = URLDecoder.decode(data[1], "UTF-8");
					else if ("desc".equalsIgnoreCase(data[0]))
						desc = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			if (nodeId != null) {
				logger.debug("Rename node with id:{} to name:{}", nodeId, name);
				FoxCoreService.getInstance().getFoxConfiguration().renameFoxNode(nodeId, name, desc);
			}
		}
		else if ("setvisib".equalsIgnoreCase(key)) {
			String nodeIds=null, visib=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
					else if ("visib".equalsIgnoreCase(data[0]))
						visib = data[1];
				}
			}
			if (nodeIds != null) {
				// Integer.parseInt throws NumberFormatException for null too, so a missing or
				// non-numeric visib keeps VISIBILITY_INFO.
				int vis = Common.VISIBILITY_INFO;			// default if no valid visibility is given
				try {
					vis = Integer.parseInt(visib);
				} catch (NumberFormatException e) {
				}
				logger.debug("Set visibility of node with id:{} to:{}", nodeIds, vis);
				String[] ids = nodeIds.split(";");
				if (ids != null) {
					for (String id : ids) {
						// The value is set on this session's LoginData per id, not on the nodes
						// themselves.
						lData.setVisibility(id, vis);
					}
				}
			}
		}
		else if ("undo".equalsIgnoreCase(key)) {
			String cmdKey=null, strId=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("cmd".equalsIgnoreCase(data[0]))
						cmdKey = data[1];
					else if ("id".equalsIgnoreCase(data[0]))
						strId = data[1];
				}
			}
			// A numeric id undoes that entry and takes precedence over cmd. A non-numeric id is
			// ignored and only the generic ok reply follows.
			if (strId != null) {
				try {
					logger.debug("UNDO:{}", strId);
					int id = Integer.parseInt(strId);
					FoxCoreService.getInstance().getUndoManager().undo(id);
				} catch (NumberFormatException nfe) {
				}
			}
			else if (cmdKey != null) {
				// cmd is compared case-sensitively. "list" streams the undo entries as JSON and
				// returns before the generic reply, "clear" empties them, and any other value does
				// nothing.
				if ("list".equals(cmdKey)) {
					logger.debug("list undo entries");
					JsonFactory jFactory = new JsonFactory();
					JsonGenerator jg = jFactory.createGenerator(response.getWriter());
					JsonWriterUndo jw = new JsonWriterUndo(jg);
					jw.writeUndoEntries(FoxCoreService.getInstance().getUndoManager().getUndoList());
					jg.close();
					return;
				} else if ("clear".equals(cmdKey)) {
					logger.debug("clear undo entries");
					FoxCoreService.getInstance().getUndoManager().clear();
				}
			}
		}
		else if ("copy".equalsIgnoreCase(key)) {
			// Copies each ";"-separated node under targetId, recording all copies in one
			// UndoCopyObjects entry.
			String targetId=null, nodeIds=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("targetId".equalsIgnoreCase(data[0]))
						targetId = data[1];
					else if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
				}
			}
			if (targetId != null && nodeIds != null) {
				logger.debug("Copy nodes:{} to target:{}", nodeIds, targetId);
				String[] copyIds = nodeIds.split(";");
				if (copyIds != null) {
					UndoCopyObjects undo = new UndoCopyObjects();
					for (String id : copyIds) {
						String errMsg = FoxCoreService.getInstance().createFoxNodeCopy(id, targetId, undo);
						// The first failing copy stops the loop and is reported with code 1. The
						// copies already made are still pushed as an entry named "Objects copied
						// with error".
						if (errMsg != null) {
							JsonHelper.writeErrorMsg(response.getWriter(), errMsg, 1);
							undo.setName("Objects copied with error");
							FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
							return;
						}
					}
					if (copyIds.length == 1) {
						// The undo name uses the source node, since copyIds holds the ids of the
						// originals.
						FoxNode cpNode = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(copyIds[0]);
						if (cpNode != null)
							undo.setName("Object copied: "+cpNode.getName());
						else
							undo.setName("Object copied");
					} else {
						undo.setName("Multiple objects copied");
					}
					FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
				}
			}
		}
		else if ("values".equalsIgnoreCase(key)) {
			String nodeIds=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
				}
			}
			if (nodeIds != null) {
				logger.debug("send value of nodes: {}", nodeIds);
				String[] valIds = nodeIds.split(";");
				if (valIds != null) {
					// Duplicates are dropped in first-seen order: "a;b;a" sends the values of a,
					// then b.
					List<String> checkList = new ArrayList<String>();
					for (String id : valIds) {
						if (checkList.contains(id) == false)		// check if it's id is not already added...
							checkList.add(id);
					}
					for (String id : checkList) {
						logger.debug("node id:{}", id);
						// pass sessionId to make direct response possible
						FoxCoreService.getInstance().getFoxConfiguration().sendValuesOfFoxNode(id, sessionId);	
					}
				}
			}
		}
		else if ("prop".equalsIgnoreCase(key)) {
			// Sets property key on nodes in one of two forms. Either nodeIds comes in the path,
			// with the value in the path or the raw body, or nodeIds is absent and a JSON body
			// {"value":"v","nodeIds":[...]} is used. The property key always comes from the path.
			String propKey=null, value=null;
			String nodeIds=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("key".equalsIgnoreCase(data[0]))
						propKey = data[1];
					else if ("value".equalsIgnoreCase(data[0]))
						value = URLDecoder.decode(data[1], "UTF-8");
					else if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
				}
			}
			if (nodeIds!=null && propKey!=null) {
				String[] ids = nodeIds.split(";");
				if (ids != null) {
					List<String> checkList = new ArrayList<String>();
					for (String id : ids) {
						if (checkList.contains(id) == false)		// check if it's id is not already added...
							checkList.add(id);
					}
					// The body is decoded with the platform default charset and is not
					// URL-decoded. readPostData never returns null, so an empty body sets the
					// empty string.
					if (value==null) {
						logger.debug("take value from post request...");
						byte[] postData = readPostData(request);
						if (postData != null) {
							value = new String(postData);
						}
					}
					// This form calls setPropertyValue by id with the session's units and records
					// no undo entry.
					for (String id : checkList) {
						logger.debug("set new property value on node:{}, propKey:{}, value:{}", id, propKey, value);
						// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
						FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(id, propKey, value, lData.getUnits());
					}
				}
			}
			else if (nodeIds == null) {		// assume an array of values...
				// TODO implement an array of properties to change in 1 "properties" command
				// only implemented 1 property to many nodes...
				byte[] postData = readPostData(request);
				if (postData!=null && postData.length>0) {
					List<String> ids = new LinkedList<String>();
					JsonFactory factory = new JsonFactory();
					try {
						JsonParser jp = factory.createParser(postData);
						jp.nextToken();	// current token := {
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							jp.nextToken();
							// value is read as a string. nodeIds is collected without duplicates,
							// so the undo entry and the update loop see each node once.
							if ("value".equals(field)) {
								value = jp.getValueAsString();
							} else if ("nodeIds".equals(field)) {
								while (jp.nextToken()!=JsonToken.END_ARRAY) {
									String nodeId = jp.getValueAsString();
									if (ids.contains(nodeId) == false)
										ids.add( nodeId );
								}
							}
						}
						UndoSetProperty undo = new UndoSetProperty();
						int len = ids.size();
						String undoName;
						// One id uses the node's name, e.g. "Property 'on' changed on Lamp". Three
						// ids give "Property 'on' changed on 3 objects". No ids give "No propery
						// changed", and that empty entry is still pushed.
						if (len == 1) {
							FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(ids.get(0));
							undoName = "Property '"+propKey+"' changed on "+fn.getName();
						} else if (len > 0) {
							undoName = "Property '"+propKey+"' changed on "+len+" objects";
						} else {
							undoName = "No propery changed";
						}
						undo.setName(undoName);
						undo.setKey(propKey);
						for (String id : ids) {
							logger.debug("set new property value on node:{}, propKey:{}, value:{}", id, propKey, value);
							FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(id);
							// The old value is captured with asString before setPropertyValue
							// overwrites it, so the entry can restore it; these two calls must
							// stay in this order.
							undo.addObject(fn.getId(), fn.getProperty(propKey).asString());
							FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(fn, propKey, value, lData.getUnits());
						}
						FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
					} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if ("cmd".equalsIgnoreCase(key)) {
			// Sends command key to nodes in one of two forms. With nodeIds in the path, it sends a
			// value and optional sub key/value lists. Without nodeIds, it sends one FoxValue built
			// from a JSON body.
			String cmdKey=null, value=null;
			String subKeys=null, subVals=null;
			String nodeIds=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("key".equalsIgnoreCase(data[0]))
						cmdKey = data[1];
					else if ("value".equalsIgnoreCase(data[0]))
						value = URLDecoder.decode(data[1], "UTF-8");
					else if ("subKeys".equalsIgnoreCase(data[0]))
						subKeys = data[1];
					else if ("subVals".equalsIgnoreCase(data[0]))
						subVals = URLDecoder.decode(data[1], "UTF-8");
					else if ("nodeIds".equalsIgnoreCase(data[0]))
						nodeIds = data[1];
				}
			}
			if (nodeIds!=null && cmdKey!=null) {
				String[] ids = nodeIds.split(";");
				if (ids != null) {
					List<String> checkList = new ArrayList<String>();
					for (String id : ids) {
						if (checkList.contains(id) == false)		// check if it's id is not already added...
							checkList.add(id);
					}
					String[] subs = null, vals = null;
					// Sub keys and values pair by index and are used only when both are given.
					// subVals is URL-decoded before splitting on ";".
					if (subVals != null && subKeys != null) {
						subs = subKeys.split(";");
						vals = subVals.split(";");
					}
					for (String id : checkList) {
						logger.debug("send cmd to node:{}, key:{}, value:{}", id, cmdKey, value);
						FoxCoreService.getInstance().getFoxConfiguration().sendCommand(id, cmdKey, value, subs, vals, 
								lData.getUnits(), sessionId);
					}
				}
			}
			else if (nodeIds == null) {		// assume an array of values...
				// TODO implement an array of properties to change in 1 "properties" command
				// only implemented 1 property to many nodes...
				byte[] postData = readPostData(request);
				if (postData!=null && postData.length>0) {
					List<String> ids = new LinkedList<String>();
					// The FoxValue is named after the command key from the path and fully filled
					// from the body before any node receives it; every node gets the same
					// instance.
					FoxValue foxValue = new FoxValue(cmdKey);
					JsonFactory factory = new JsonFactory();
					try {
						JsonParser jp = factory.createParser(postData);
						jp.nextToken();	// current token := {
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							jp.nextToken();
							if ("value".equals(field)) {
								while(jp.nextToken() != JsonToken.END_OBJECT) {
									String k = jp.getCurrentName();
									jp.nextToken();
									String val = jp.getValueAsString();
									// The key "#" sets the main value and any other key sets a
									// named value.
									// {"value":{"#":"1","speed":"5"},"nodeIds":["n1"]} sends main
									// value "1" and speed "5" to n1. The inner loop reads until
									// END_OBJECT, so value must be an object here.
									if ("#".equals(k) == false) {
										foxValue.setValue(k, val);
									} else {
										foxValue.setValue(val);
									}
								}
							} else if ("nodeIds".equals(field)) {
								while (jp.nextToken()!=JsonToken.END_ARRAY) {
									String nodeId = jp.getValueAsString();
									if (ids.contains(nodeId) == false)
										ids.add( nodeId );
								}
							}
						}
						for (String id : ids) {
							logger.debug("send cmd to node:{}, key:{}, value:{}", id, cmdKey, foxValue);
							FoxCoreService.getInstance().getFoxConfiguration().sendCommand(id, foxValue,
									lData.getUnits(), sessionId);
						}
					} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if ("addc".equalsIgnoreCase(key)) {
			// Adds one connection from srcNodeId's output srcOutKey to tgtNodeId's input tgtInKey.
			// All four are required, sub keys are URL-decoded and host ids are optional.
			String srcNodeId=null, tgtNodeId=null;
			String srcOutKey=null, tgtInKey=null;
			String srcOutSub=null, tgtInSub=null;
			String srcHostId=null, tgtHostId=null, tgtHostCoreId=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("srcNodeId".equalsIgnoreCase(data[0]))
						srcNodeId = data[1];
					else if ("tgtNodeId".equalsIgnoreCase(data[0]))
						tgtNodeId = data[1];
					else if ("srcOutKey".equalsIgnoreCase(data[0]))
						srcOutKey = data[1];
					else if ("tgtInKey".equalsIgnoreCase(data[0]))
						tgtInKey = data[1];
					else if ("srcOutSub".equalsIgnoreCase(data[0]))
						srcOutSub = URLDecoder.decode(data[1], "UTF-8");
					else if ("tgtInSub".equalsIgnoreCase(data[0]))
						tgtInSub = URLDecoder.decode(data[1], "UTF-8");
					else if ("srcHostId".equalsIgnoreCase(data[0]))
						srcHostId = data[1];
					else if ("tgtHostId".equalsIgnoreCase(data[0]))
						tgtHostId = data[1];
					else if ("tgtHostCoreId".equalsIgnoreCase(data[0]))
						tgtHostCoreId = data[1];
				}
			}
			if (srcNodeId!=null && tgtNodeId!=null && srcOutKey!=null && tgtInKey!=null) {
				
				// a given target core id is remapped to the local id of that core
				if (tgtHostCoreId != null) {
					// If no core matches tgtHostCoreId, the tgtHostId from the path, possibly
					// null, is kept and only a warning is logged.
					CoreDesc coreDesc = FoxCoreService.getInstance().getMultiCoreManager().getCoreDescByCoreId(tgtHostCoreId);
					if (coreDesc != null) {
						logger.info("core with id '{}' found in coreDescMap, localId={}", coreDesc.getCoreId(), coreDesc.getId());
						tgtHostId = coreDesc.getId();
					} else {
						logger.warn("core with id '{}' NOT found in coreDescMap!", tgtHostCoreId);
					}
				}

				logger.info("addConnection source:" + srcNodeId +" ["+srcOutKey+"]["+srcOutSub+"]@"+srcHostId
						+ " , target:" + tgtNodeId +" ["+tgtInKey+"]["+tgtInSub+"]@"+tgtHostId);
				
				// The connection returned by addFoxConnection is recorded as added in a new entry,
				// pushed right after.
				UndoAddConnections undo = new UndoAddConnections();
				undo.setName("Connection added");
				// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
				FoxConnection fc = FoxCoreService.getInstance().addFoxConnection(
						srcNodeId, srcOutKey, srcOutSub, srcHostId,
						tgtNodeId, tgtInKey, tgtInSub, tgtHostId, lData.getUnits());
				undo.addAddedConnection(fc);
				FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
			}
		}
		else if ("delc".equalsIgnoreCase(key)) {
			// Deletes a connection by numeric id, a ";"-separated list in ids, or both in one
			// request. All of them go into a single undo entry.
			String id=null, ids=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("id".equalsIgnoreCase(data[0]))
						id = data[1];
					if ("ids".equalsIgnoreCase(data[0]))
						ids = data[1];
				}
			}
			UndoDeleteConnections undo = new UndoDeleteConnections();
			if (id != null) {
				undo.setName("Connection deleted");
				logger.info("delete Connection with id: {}", id);
				int iId = Integer.parseInt(id);
				FoxConnection fc = FoxCoreService.getInstance().getConnManager().getConnection(iId);
				// The connection is fetched before deletion so the entry holds it. An id with no
				// connection is deleted without being recorded.
				if (fc != null) undo.addDeletedConnection(fc);
				// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
				FoxCoreService.getInstance().delFoxConnection(iId);
			}
			if (ids != null) {
				String[] strIds = ids.split(";");
				int len = strIds.length;
				// The name shows the count: ids "4;7;9" gives "3 Connections deleted.". When id
				// and ids both come, this name replaces the single one.
				undo.setName(len==1 ? "Connection deleted" : len+" Connections deleted.");
				int[] iIds = new int[len];
				for (int i=0; i<len; i++) {
					iIds[i] = Integer.parseInt( strIds[i]);
					FoxConnection fc = FoxCoreService.getInstance().getConnManager().getConnection(iIds[i]);
					if (fc != null) undo.addDeletedConnection(fc);
				}
				FoxCoreService.getInstance().delFoxConnections(iIds);
			}
			// The name is set only in the two branches above, so the entry is pushed only when id
			// or ids was given.
			if (undo.getName()!=null) {
				FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);
			}
		}
		else if ("addStyleProp".equalsIgnoreCase(key)) {
			// keyPageId may be null
			String styleId=null, keyPageId=null, objIds=null, propKey=null, propVal=null;
			for (String s : reqdata) {
				String[] data = s.split("=");
				if (data!=null && data.length==2) {
					if ("styleId".equalsIgnoreCase(data[0]))
						styleId = data[1];
					else if ("keyPageId".equalsIgnoreCase(data[0]))
						keyPageId = data[1];
					else if ("objIds".equalsIgnoreCase(data[0]))
						objIds = data[1];
					else if ("propKey".equalsIgnoreCase(data[0]))
						propKey = data[1];
					else if ("propVal".equalsIgnoreCase(data[0]))
						propVal = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			// Requires styleId, objIds, propKey and propVal. objIds is a ";"-separated id list or
			// exactly "pages" or "objects". The style's JSON lives in its "data" property and is
			// parsed into a StyleMap, changed, then written back as a whole.
			if (styleId != null && objIds != null && propKey!=null && propVal!=null) {
				// TODO all this should go to a core helper class
				final boolean allPages = "pages".equals(objIds);
				final boolean allObjects = "objects".equals(objIds);
				String[] pIds = objIds.split(";");
				FoxNode styleNode = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(styleId);
				if (styleNode != null) {
					// The style must resolve to a visualization node through getVisuNodeOfStyle.
					// Otherwise the plain-text message below is written instead of JSON.
					FoxNode visuNode = FoxCoreService.getInstance().getFoxConfiguration().getVisuNodeOfStyle(styleNode);
					if (visuNode != null) {
						FoxProperty pJsonStyle = styleNode.getProperty("data");
						String jsonStyle = (pJsonStyle!=null) ? pJsonStyle.asString() : null;
						StyleMap styleMap = StyleMap.createStyleMapFromJson(jsonStyle);
						
						// there are now 3 cases!
						if (allObjects == false && allPages == false) {
							if (keyPageId == null) {									// case 1: parameter keyPageId is NULL
								for (String id : pIds) {
									styleMap.setProperty(id, propKey, propVal);
								}
							} else {													// case 2: parameter keyPageId is NOT NULL
								for (String id : pIds) {
									styleMap.setProperty(keyPageId, id, propKey, propVal);
								}
							}
						} else {														// case 3: special keys "pages" "objects" found in objIds
							// Only the "pages" and "objects" cases need the flat page map built
							// from visuNode's visu objects; the list cases work on the style map
							// alone.
							JsonWriterVisuInterface jw = new JsonWriterVisuInterface(visuNode, null, null);
							VisuObject vo = jw.getVisuObjects();
							Map<String, VisuObject> pages = jw.createFlatPageMap(vo);
							if (allPages) {
								styleMap.setPropertyOnAllPages(pages, propKey, propVal);
							} else if (allObjects) {
								styleMap.setPropertyOnAllObjects(pages, propKey, propVal);
							}
						}
						
						// The changed map is serialised with toJson and stored back into "data"
						// with null units.
						logger.debug("modifiedStyleMap (properties added):{}", styleMap);
						// at last write modified styleMap back to property
						// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
						FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(styleNode.getId(), "data", 
								styleMap.toJson(), null);
					} else {
						logger.warn("Visu object not found! \na style must be a child of a Visualization object (fox.visu)");
						response.getWriter().write("Visu object not found! \na style must be a child of a Visualization object (fox.visu)");
						return;
					}
				} else {
					logger.warn("StyleNode not found:{}", styleId);
					response.getWriter().write("StyleNode not found:"+styleId);
					return;
				}
			}
		}
		else if ("delStyleProp".equalsIgnoreCase(key)) {
			// keyPageId may be null
			String styleId=null, keyPageId=null, objIds=null, propKey=null;
			for (String s : reqdata) {
				String[] data = s.split("=");
				if (data!=null && data.length==2) {
					if ("styleId".equalsIgnoreCase(data[0]))
						styleId = data[1];
					else if ("keyPageId".equalsIgnoreCase(data[0]))
						keyPageId = data[1];
					else if ("objIds".equalsIgnoreCase(data[0]))
						objIds = data[1];
					else if ("propKey".equalsIgnoreCase(data[0]))
						propKey = data[1];
				}
			}
			// Same shape as addStyleProp, minus the value. Here every case works on the style map
			// alone, so the visu node is looked up only as a precondition.
			if (styleId != null && objIds != null && propKey!=null) {
				// TODO all this should go to a core helper class
				final boolean allPages = "pages".equals(objIds);
				final boolean allObjects = "objects".equals(objIds);
				String[] pIds = objIds.split(";");
				FoxNode styleNode = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(styleId);
				if (styleNode != null) {
					FoxNode visuNode = FoxCoreService.getInstance().getFoxConfiguration().getVisuNodeOfStyle(styleNode);
					if (visuNode != null) {
						FoxProperty pJsonStyle = styleNode.getProperty("data");
						String jsonStyle = (pJsonStyle!=null) ? pJsonStyle.asString() : null;
						StyleMap styleMap = StyleMap.createStyleMapFromJson(jsonStyle);
						
						// there are now 3 cases!
						if (allObjects == false && allPages == false) {
							if (keyPageId == null) {									// case 1: parameter keyPageId is NULL
								for (String id : pIds) {
									styleMap.removeProperty(id, propKey);
								}
							} else {													// case 2: parameter keyPageId is NOT NULL
								for (String id : pIds) {
									styleMap.removeProperty(keyPageId, id, propKey);
								}
							}
						} else {														// case 3: special keys "pages" "objects" found in objIds
							if (allPages) {
								styleMap.removePropertyOnAllPages(propKey);
							} else if (allObjects) {
								styleMap.removePropertyOnAllObjects(propKey);
							}
						}
						logger.debug("modifiedStyleMap (properties removed):{}", styleMap);
						// at last write modified styleMap back to property
						// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
						FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(styleNode.getId(), "data", 
								styleMap.toJson(), null);
					} else {
						logger.warn("Visu object not found! \na style must be a child of a Visualization object (fox.visu)");
						response.getWriter().write("Visu object not found! \na style must be a child of a Visualization object (fox.visu)");
						return;
					}
				} else {
					logger.warn("StyleNode not found:{}", styleId);
					response.getWriter().write("StyleNode not found:"+styleId);
					return;
				}
			}
		}
		else if ("save".equalsIgnoreCase(key)) {
			// A missing name is passed as null. Only a false result from saveConfigToFile yields a
			// JSON error; success ends in the generic ok reply.
			String name = null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("name".equalsIgnoreCase(data[0])) {
						name = URLDecoder.decode(data[1], "UTF-8");
					}
				}
			}
			// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
			if (!FoxCoreService.getInstance().saveConfigToFile(name)) {
				response.getWriter().write("{\"error\":\"Config could not be saved.\"}");
				return;
			}
		}
		else if ("load".equalsIgnoreCase(key)) {
			// Loads the named configuration; the reply is the generic ok whatever
			// loadConfigFromFile does.
			String name = null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("name".equalsIgnoreCase(data[0])) {
						name = URLDecoder.decode(data[1], "UTF-8");
					}
				}
			}
			// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
			FoxCoreService.getInstance().loadConfigFromFile(name);
		}
		else if ("delconfig".equalsIgnoreCase(key)) {
			// Deletes the named configuration; as with load, the generic ok reply follows.
			String name = null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("name".equalsIgnoreCase(data[0])) {
						name = URLDecoder.decode(data[1], "UTF-8");
					}
				}
			}
			// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
			FoxCoreService.getInstance().deleteConfigFromFile(name);
		}
		/**************************************************************************************************
		 * 
		 * Messages & Events
		 * 
		 **************************************************************************************************/
		else if ("getmsgs".equalsIgnoreCase(key)) {
			String strCntBack=null, strCnt=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("back".equalsIgnoreCase(data[0]))
						strCntBack = data[1];
					else if ("count".equalsIgnoreCase(data[0]))
						strCnt = data[1];
				}
			}
			int cntBackMsgs = 0;
			if (strCntBack != null) {
				try {
					cntBackMsgs = Integer.parseInt(strCntBack);
				} catch (NumberFormatException nfe) { }
			}
			// Without count, as many messages are fetched as back: back=10 alone gives 10 and 10,
			// while back=10,count=5 gives 10 and 5. Non-numeric values keep the defaults 0 and
			// back.
			int cntMsgs = cntBackMsgs;		// by default we fetch only all backMsgs
			if (strCnt != null) {
				try {
					cntMsgs = Integer.parseInt(strCnt);
				} catch (NumberFormatException nfe) { }
			}

			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jg = jFactory.createGenerator(response.getWriter());
			// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
			FoxCoreService.getInstance().getMsgManager().writeJson(jg, cntBackMsgs, cntMsgs, false);
			jg.close();
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		else if ("delmsgs".equalsIgnoreCase(key)) {
			String ids=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("ids".equalsIgnoreCase(data[0]))
						ids = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			if (ids != null) {
				// Ids that are not numbers are skipped. The user node's id, or null without one,
				// goes to deleteMessages. The ok reply is written even when ids was missing.
				String[] strIds = ids.split(";");
				int len = strIds.length;
				List<Integer> iIds = new LinkedList<Integer>();
				for (int i=0; i<len; i++) {
					try {
						int id = Integer.parseInt( strIds[i]);
						iIds.add(id);
					} catch (NumberFormatException nfe) { }
				}
				// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
				String userId = (lData.getUserNode() != null) ? lData.getUserNode().getId() : null;
				FoxCoreService.getInstance().getMsgManager().deleteMessages(iIds, userId);
			}
			response.getWriter().write("{\"ok\":\"Messages deleted.\"}");
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		else if ("confirmmsgs".equalsIgnoreCase(key)) {
			String ids=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("ids".equalsIgnoreCase(data[0]))
						ids = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			if (ids != null) {
				// Same parsing and user lookup as delmsgs, but the ids go to confirmMessages, and
				// the ok reply again comes even without ids.
				String[] strIds = ids.split(";");
				int len = strIds.length;
				List<Integer> iIds = new LinkedList<Integer>();
				for (int i=0; i<len; i++) {
					try {
						int id = Integer.parseInt( strIds[i]);
						iIds.add(id);
					} catch (NumberFormatException nfe) { }
				}
				// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
				String userId = (lData.getUserNode() != null) ? lData.getUserNode().getId() : null;
				FoxCoreService.getInstance().getMsgManager().confirmMessages(iIds, userId);
			}
			
			response.getWriter().write("{\"ok\":\"Messages confirmed.\"}");
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		/**************************************************************************************************
		 * End Messages/Events
		 **************************************************************************************************/
		else if ("getdiag".equalsIgnoreCase(key)) {
			// The diagnostics JSON is written and the generator closed first. The memory and
			// system report below goes only to the log, not to the response.
			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jg = jFactory.createGenerator(response.getWriter());
			// UNITS NEEDED HERE! - USER IS NEEDED TO CHECK PERMISSIONS!
			FoxCoreService.getInstance().getDiagnostics().writeJson(jg);
			jg.close();
			response.setStatus(HttpServletResponse.SC_OK);
			
			// write some system info to logger!
			SystemInfo info = new SystemInfo();
			StringBuilder sb = new StringBuilder();
			final NumberFormat format = NumberFormat.getInstance();
			final Runtime runtime = Runtime.getRuntime();

			final long maxMemory = runtime.maxMemory();
			final long allocatedMemory = runtime.totalMemory();
			final long freeMemory = runtime.freeMemory();
			// Figures are in KiB. Total free adds free heap to heap not yet allocated: with max
			// 512 MiB, allocated 128 MiB and free 32 MiB it reports 32 + (512 − 128) = 416 MiB,
			// shown in KiB.
			sb.append("free memory: " + format.format(freeMemory / 1024)+"<br/>");
			sb.append("allocated memory: " + format.format(allocatedMemory / 1024)+"<br/>");
			sb.append("max memory: " + format.format(maxMemory / 1024)+"<br/>");
			sb.append("total free memory: " + format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024)+"<br/>");
			sb.append("available CPU's: " + runtime.availableProcessors()+"<br/>");
			
			sb.append("\n\n");
			sb.append(info.DiskInfo());
			sb.append(info.OsArch());
			sb.append(info.OsInfo());
			sb.append(info.OSname());
			sb.append(info.OSversion());
			sb.append(info.Info());
			
			logger.info("system info:"+sb.toString());
			
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		else if (key.equalsIgnoreCase("files")) {
			String cmdKey=null;
			String path=FoxCoreService.STORAGE_WEB, subPath="";
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("cmd".equalsIgnoreCase(data[0]))
						cmdKey = data[1];
					if ("path".equalsIgnoreCase(data[0]))
						subPath = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			// path always ends with one slash while subPath loses one for messages. Both "img/"
			// and "img" give path STORAGE_WEB+"img/" and subPath "img".
			path += subPath;
			if (subPath.endsWith("/") == false) path += "/";
			if (subPath.endsWith("/")) subPath = subPath.substring(0, subPath.length()-1);
			
			logger.debug("path={}", path);
			// The directory is checked with Common.isInFolder before any command runs. Each
			// command that appends a name checks the full file path again.
			if (!Common.isInFolder(new File(path), FoxCoreService.STORAGE_WEB)) {
				response.getWriter().write("{\"error\":\"Path '"+subPath+"' is not in the web directory.\"}");
				return;
			}
			
			if ("list".equalsIgnoreCase(cmdKey)) {
				File f = new File(path);
				List<File> files = FoxCoreService.getInstance().getFiles(f);
				JsonFactory jFactory = new JsonFactory();
				JsonGenerator jg;
				try {
					jg = jFactory.createGenerator(response.getWriter());
					JsonWriterFileManager jw = new JsonWriterFileManager(jg);
					File fileForFreeSpace=null;
					// Free space is reported only for the web root itself, i.e. when no path was
					// given; subPath is never null here.
					if (subPath != null && subPath.isEmpty()) {		// compute free disk space usage in web dir
						fileForFreeSpace = new File(path);
					}
					jw.writeFileList(files, fileForFreeSpace);
					jg.close();
					response.setStatus(HttpServletResponse.SC_OK);
					return;
				} catch (IOException e) {
					// If writing the list fails, control leaves the files branch and the generic
					// ok reply follows.
					e.printStackTrace();
				}

			} else if ("put".equalsIgnoreCase(cmdKey)) {
				String name=null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String data[] = s.split("=");
						if (data!=null && data.length==2) {
							if ("name".equalsIgnoreCase(data[0]))
								name = URLDecoder.decode(data[1], "UTF-8");
						}
					}
				}

				logger.debug("put file: {}", name);
				// Open input stream of the request.
				ServletInputStream bif = request.getInputStream();
				// The whole upload is buffered in memory before anything is written; a read error
				// is rethrown to the container.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
 
				// Write the input stream to output stream
				try{
					int len;
					byte[] buf = new byte[1024];
					while((len = bif.read(buf))>-1){
						os.write(buf, 0, len);
					}
				} catch (IOException e){
					throw e;
				}
				byte[] fileData = os.toByteArray();
				
				File file = new File(path);
				// Missing directories along path are created before the file name itself is
				// checked.
				if (file.exists() == true) {
					logger.debug("directory exists:{}", file.getAbsolutePath());
				} else {
					logger.debug("creating dirs:{}", file.getAbsolutePath());
					file.mkdirs();		// create path if not existing
				}
				
				file = new File(path + name);
				if (!Common.isInFolder(file, FoxCoreService.STORAGE_WEB)) {
					response.getWriter().write("{\"error\":\"File '"+subPath+name+"' is not in the web directory.\"}");
					return;
				}
				// Existing files are never overwritten; the upload is refused with an error
				// instead.
				if (file.exists()) {
					response.getWriter().write("{\"error\":\"File already exists.\"}");
					return;
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(fileData);
				fos.close();
				
				// The reply echoes subPath and name, and gives the stored size in bytes and
				// lastModified in epoch milliseconds, both as strings.
				response.getWriter().write("{\"ok\":\"File uploaded.\",\"path\":\""+subPath+"\",\"name\":\""+name+
						"\",\"size\":\""+file.length()+
						"\",\"date\":\""+file.lastModified()+"\"}");
				logger.debug("File uploaded, name={}, len={} bytes", path + name, fileData.length);
				return;
				
			} else if ("get".equalsIgnoreCase(cmdKey)) {
				String name=null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String data[] = s.split("=");
						if (data!=null && data.length==2) {
							if ("name".equalsIgnoreCase(data[0]))
								name = URLDecoder.decode(data[1], "UTF-8");
						}
					}
				}
				logger.debug("Download file:{}" + path + name);
				File file = new File(path + name);
				// A missing file and one outside the web folder get the same "does not exist"
				// reply.
				if (file.exists() == false || !Common.isInFolder(file, FoxCoreService.STORAGE_WEB)) {
					response.getWriter().write("{\"error\":\"File does not exist.\"}");
					return;
				}
				
				// answer with content of file in response stream
				ServletOutputStream os = response.getOutputStream();
				// getWriter has not been called on this path, so the raw output stream can be
				// used; the file is copied in 1024-byte chunks.
				FileInputStream fis = new FileInputStream(file);
				
				byte[] buf = new byte[1024];
		        int len=0;
		        while((len = fis.read(buf)) >0) {
		        	os.write(buf, 0, len);	// write file to output stream
		        }

				fis.close();
				os.close();
				response.flushBuffer();
				return;
			
			} else if ("del".equalsIgnoreCase(cmdKey)) {
				String name=null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String data[] = s.split("=");
						if (data!=null && data.length==2) {
							if ("name".equalsIgnoreCase(data[0]))
								name = URLDecoder.decode(data[1], "UTF-8");
						}
					}
				}
				if (name != null) {
					File file = new File(path + name);
					if (file.exists() == false || !Common.isInFolder(file, FoxCoreService.STORAGE_WEB)) {
						response.getWriter().write("{\"error\":\"File '"+subPath+name+"' does not exist.\"}");
						return;
					}
					// File.delete removes a directory only when it is empty. So a failed delete on
					// a directory is reported as not empty, and anything else as a generic
					// failure.
					if (file.delete())
						response.getWriter().write("{\"ok\":\"File deleted.\",\"path\":\""+subPath+"\",\"name\":\""+name+"\"}");
					else if (file.isDirectory())
						response.getWriter().write("{\"error\":\"Directory '"+subPath+name+"' must be empty to be deleted.\"}");
					else
						response.getWriter().write("{\"error\":\"File '"+subPath+name+"' could not be deleted.\"}");
				} else {
					response.getWriter().write("{\"error\":\"Filename parameter 'name' missing.\"}");
				}
				return;
				
			} else if ("ren".equalsIgnoreCase(cmdKey)) {
				String name=null, newname=null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String data[] = s.split("=");
						if (data!=null && data.length==2) {
							if ("name".equalsIgnoreCase(data[0]))
								name = URLDecoder.decode(data[1], "UTF-8");
							if ("newname".equalsIgnoreCase(data[0]))
								newname = URLDecoder.decode(data[1], "UTF-8");
						}
					}
				}
				// Both names must lie inside the web folder, the source must exist and the target
				// must not, before renameTo runs.
				if (name != null && newname != null) {
					File file = new File(path + name);
					File newFile = new File(path + newname);
					if (!Common.isInFolder(file, FoxCoreService.STORAGE_WEB) || !Common.isInFolder(newFile, FoxCoreService.STORAGE_WEB)) {
						response.getWriter().write("{\"error\":\"File '"+subPath+name+"' or '"+subPath+newname+"' is not in the web directory.\"}");
						return;
					}
					if (file.exists() == false) {
						response.getWriter().write("{\"error\":\"File '"+path+name+"' does not exist.\"}");
						return;
					}
					if (newFile.exists()) {
						response.getWriter().write("{\"error\":\"Filename '"+path+newname+"' already exists.\"}");
						return;
					}
					file.renameTo(newFile);
					response.getWriter().write("{\"ok\":\"File renamed.\",\"path\":\""+subPath+"\",\"name\":\""+name+"\",\"newname\":\""+newname+"\"}");
				} else {
					response.getWriter().write("{\"error\":\"Filename parameter 'name' or 'newname' missing.\"}");
				}
				return;
				
			} else if ("mkdir".equalsIgnoreCase(cmdKey)) {
				String name=null;
				if (reqdata != null) {
					for (String s : reqdata) {
						String data[] = s.split("=");
						if (data!=null && data.length==2) {
							if ("name".equalsIgnoreCase(data[0]))
								name = URLDecoder.decode(data[1], "UTF-8");
						}
					}
				}
				// mkdirs also creates missing parents, so a name like "a/b" creates both levels.
				File file = new File(path + name);
				if (!Common.isInFolder(file, FoxCoreService.STORAGE_WEB)) {
					response.getWriter().write("{\"error\":\"Directory '"+subPath+name+"' is not in the web directory.\"}");
					return;
				}
				boolean exists = file.exists();
				
				if (exists) {
					logger.debug("directory exists:{}", file.getAbsolutePath());
					response.getWriter().write("{\"error\":\"Directory exists already.\"}");
				} else {
					logger.debug("creating dirs:{}", file.getAbsolutePath());
					file.mkdirs();
					response.getWriter().write("{\"ok\":\"Directory created.\",\"path\":\""+subPath+"\",\"name\":\""+name+
							"\",\"date\":\""+file.lastModified()+"\"}");
				}
				return;
			}
		}
		else if ("netlog".equalsIgnoreCase(key)) {
			// With a host, starts the remote log client on port, which falls back to 6000 when
			// missing or non-numeric. Without a host, stops the client.
			String host=null, strPort=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("port".equalsIgnoreCase(data[0]))
						strPort = data[1];
					else if ("host".equalsIgnoreCase(data[0]))
						host = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			int port;
			try {
				port = Integer.parseInt(strPort);
			} catch (NumberFormatException e) {
				port = 6000;
			}
			if (host != null) {
				logger.debug("activate net log to:{} port:{}", host, port);
				FoxCoreService.getInstance().startLogClient(host, port);
				response.getWriter().write("{\"ok\":\"Net log activated to host:"+host+", port:"+port+"\"}");
				return;
			}
			else {
				logger.debug("stop net log");
				FoxCoreService.getInstance().stopLogClient();
				response.getWriter().write("{\"ok\":\"Net log dectivated.\"}");
				return;
			}
			
		}
		else if ("loglevel".equalsIgnoreCase(key)) {
			String name=null, level=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("level".equalsIgnoreCase(data[0]))
						level = data[1];
					else if ("name".equalsIgnoreCase(data[0]))
						name = URLDecoder.decode(data[1], "UTF-8");
				}
			}
			// With both name and level, changeLogLevel's boolean picks the reply. Without both,
			// this branch stops the net log client and answers exactly as netlog does without a
			// host.
			if (name != null && level != null) {
				logger.debug("change log level:{}:{}", name, level);
				boolean success = FoxCoreService.getInstance().changeLogLevel(name, level);
				if (success)
					response.getWriter().write("{\"ok\":\"Log level '"+name+"' changed to:"+level+"\"}");
				else
					response.getWriter().write("{\"error\":\"Log level could not be changed!.\"}");
				return;
			}
			else {
				logger.debug("stop net log");
				FoxCoreService.getInstance().stopLogClient();
				response.getWriter().write("{\"ok\":\"Net log dectivated.\"}");
				return;
			}
			
		}
		else if ("listloggers".equalsIgnoreCase(key)) {
			// Streams the logger list produced by writeJsonAvailableLoggers and returns before the
			// generic reply.
			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jg = jFactory.createGenerator(response.getWriter());
			writeJsonAvailableLoggers(jg);
			jg.close();
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		else if ("devsearch".equalsIgnoreCase(key)) {
			// we should have a key to find the concrete device search manager
			String devKey=null, descId=null;
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("key".equalsIgnoreCase(data[0]))
						devKey = data[1];
					if ("descid".equalsIgnoreCase(data[0]))
						descId = data[1];
				}
			}
			// key selects one searcher. When none matches, every registered searcher runs with the
			// same descid, and their lists are appended in order.
			IFoxDeviceSearch search = FoxDeviceSearchService.getInstance().getDevSearcherService(devKey);
			List<IFoxDeviceSearch.DeviceData> result = null;
			if (search != null) {			// do only one searcher!
				result = search.searchDevices(descId);
			}
			else {							// do all available searchers!
				List<IFoxDeviceSearch> searchers = FoxDeviceSearchService.getInstance().getAllDevSearcherService();
				if (searchers != null) {
					for (IFoxDeviceSearch sr : searchers) {
						List<IFoxDeviceSearch.DeviceData> devices = sr.searchDevices(descId);
						if (devices != null) {
							if (result == null) {
								result = new ArrayList<IFoxDeviceSearch.DeviceData>();
							}
							for (IFoxDeviceSearch.DeviceData device : devices) {
								// TODO merge devices lists!!!!
								result.add(device);
							}
						}
					}
				}
			}
			
			// result stays null only when no searcher returned a list; an empty list from a
			// searcher still produces a JSON answer.
			if (result != null) {
				JsonFactory jFactory = new JsonFactory();
				JsonGenerator jg = jFactory.createGenerator(response.getWriter());
				FoxDeviceSearchService.getInstance().writeJson(jg, result);
				jg.close();
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			} else {
				response.getWriter().write("{\"ok\":\"No devices found.\"}");
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			}			
		}
		else if ("injectLicense".equalsIgnoreCase(key)) {
			// The body is written to libs/license.lic relative to the working directory, replacing
			// any existing file. refreshLicenseInfo runs before the license info is returned as
			// JSON.
			logger.info("INJECT LICENSE:");
			// Open input stream of the request.
			ServletInputStream bif = request.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
 
			// Write the input stream to output stream
			try{
				int len;
				byte[] buf = new byte[1024];
				while((len = bif.read(buf))>-1){
					os.write(buf, 0, len);
				}
			} catch (IOException e){
				e.printStackTrace();
			}
			byte[] fileData = os.toByteArray();
			
			File file = new File("./libs/license.lic");
			if (file.exists() == true) {
				logger.warn("License file already exists - we overwrite old license file!");
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileData);
			fos.flush();
			fos.close();
			
			FoxCoreService.getInstance().refreshLicenseInfo();
			
			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jg = jFactory.createGenerator(response.getWriter());
			JsonWriterLoginData jw = new JsonWriterLoginData(jg);
			jw.writeLicenseInfo();
			jg.close();
			response.setStatus(HttpServletResponse.SC_OK);
			
			logger.info("license file created.");
			return;
		}
		else if ("reboot".equalsIgnoreCase(key)) {
			// The ok text is written before rebootSystem is called; systems that cannot reboot get
			// an ok reply saying so.
			response.setStatus(HttpServletResponse.SC_OK);
			if (SystemUtils.canReboot()) {
				response.getWriter().write("{\"ok\":\"System will be rebooted.\"}");
				SystemUtils.rebootSystem();
			} else {
				response.getWriter().write("{\"ok\":\"Reboot not supported on this system.\"}");
			}
			return;
		}
		else if ("halt".equalsIgnoreCase(key)) {
			// Halt uses the same canReboot check as reboot and sets no explicit status.
			if (SystemUtils.canReboot()) {
				response.getWriter().write("{\"ok\":\"System will be halted.\"}");
				SystemUtils.haltSystem();
			} else {
				response.getWriter().write("{\"ok\":\"Halt not supported on this system.\"}");
			}
			return;
		}
		else if ("unblock".equalsIgnoreCase(key)) {
			String objId=null;		// id of locking object
			for (String s : reqdata) {
				String data[] = s.split("=");
				if (data!=null && data.length==2) {
					if ("objId".equalsIgnoreCase(data[0]))
						objId = data[1];
				}
			}
			if (objId != null) {
				// TODO release locked object
				JsonHelper.writeOkMsg(response.getWriter(), "Method is not yet implemented");
			} else {
				JsonHelper.writeErrorMsg(response.getWriter(), "Missing ObjectId (objId=).", 1);
			}
			return;
		}

		// Reached by every branch that did not return. Only this path logs the duration, so early
		// returns are never timed.
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			JsonHelper.writeOkMsg(response.getWriter(), "foxore tools, key:"+key+"");
		} catch (Throwable t) {
			logger.error("error:{}", t);
		} finally {
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("Duration: {}ms", end-start);
			}
		}
	}

	/**
	 * GET and POST share all handling. A body is read only by branches that call readPostData or
	 * read the input stream.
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
	
	/**
	 * Reads the request body to the end in 1024-byte chunks. An IOException is printed and the
	 * bytes read so far are returned, so the result is never null, only possibly empty. The stream
	 * can be read once, and each request path calls this at most once.
	 */
	private byte[] readPostData(HttpServletRequest request) throws IOException {
		// Open input stream of the request.
		ServletInputStream bif = request.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Write the input stream to output stream
		try{
			int len;
			byte[] buf = new byte[1024];
			while((len = bif.read(buf))>-1){
				os.write(buf, 0, len);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
		return os.toByteArray();
	}
	
	/**
	 * Writes a JSON array with one object per logger in this logger's context: "n" is the name and
	 * "l" the level. "l" is left out when no level was set explicitly, since logback's getLevel
	 * then returns null. Errors are only printed.
	 */
	public void writeJsonAvailableLoggers(JsonGenerator jg) {
		try {
			List<Logger> loggers = logger.getLoggerContext().getLoggerList();
			jg.writeStartArray();
			for (Logger l : loggers) {
				jg.writeStartObject();
				jg.writeStringField("n", l.getName());
				Level level = l.getLevel();
				if (level != null)
					jg.writeStringField("l", level.toString());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
