package com.cydalia.foxcore.services;

import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.jetty.JettyServer;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxConfigListener;
import com.cydalia.foxcore.listeners.IFoxConnectionListener;
import com.cydalia.foxcore.listeners.IFoxDescsListener;
import com.cydalia.foxcore.listeners.IFoxEventListener;
import com.cydalia.foxcore.listeners.IFoxInEventListener;

import java.util.HashSet;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

/** Exported API to all devices which may run in using Fox! */
public class FoxDevService {

	/**
	 * Created eagerly when the class loads; all callers share this one instance.
	 */
	static final FoxDevService instance = new FoxDevService();

	public static FoxDevService getInstance() {
		return instance;
	}

	/**
	 * Creates new node.
	 */
	public FoxNode createFoxNode(String name, String desc, String foxNodeDescId, String nodeId) {
		// Returns null whenever the core service returns anything that is not a FoxNode, including
		// null.
		Object o = FoxCoreService.getInstance().createFoxNode(name, desc, foxNodeDescId,
				nodeId);
		if (o instanceof FoxNode) {
			return (FoxNode) o;
		}
		return null;
	}
	
	/**
	 * Fuegt eine existierende FN zum FC -> Baum zu.
	 * @param rootId
	 * @param foxNode
	 * @param values - may be null; maps "prop key" to "prop value"
	 */
	public void addFoxNode(String rootId, FoxNode foxNode, Map<String, Object> values) {
		// A null map skips this step. Properties are applied before the node is added under
		// rootId, so the node already carries them when it enters the tree.
		if (values != null) {
			for (String key : values.keySet()) {
				foxNode.setProperty(new FoxProperty(key, values.get(key)), false);
			}
		}
		FoxCoreService.getInstance().getFoxConfiguration().addFoxNode(rootId, foxNode);
	}

	/**
	 * Deletes node.
	 */
	public void delFoxNode(String nodeId) {
		FoxCoreService.getInstance().getFoxConfiguration().removeFoxNode(nodeId, null);
	}

	public void moveFoxNode(String idFoxNode, String newParentId, int newPos) {
		FoxCoreService.getInstance().getFoxConfiguration().moveFoxNode(idFoxNode, newParentId, newPos, null);
	}
	
	/**
	 * Rename an existing node.
	 * @param idFoxNode - not null
	 * @param name - not null
	 * @param desc
	 */
	public void renameFoxNode(String idFoxNode, String name, String desc) {
		FoxCoreService.getInstance().getFoxConfiguration().renameFoxNode(idFoxNode, name, desc);
	}
	
	
	/**
	 * Sets value of a property.
	 * @param nodeId
	 * @param propKey
	 * @param value
	 */
	public void setPropertyValue(String nodeId, String propKey, Object value) {
		FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(nodeId, propKey, value, null);
	}
	
	/**
	 * Sends a command through the FoxCore.
	 * The source node must exist in the configuration model, else nothing is sent.
	 * @param nodeId
	 * @param value
	 */
	public void sendCommand(String nodeId, FoxValue value) {
		// An unknown nodeId returns silently; no event is sent and no error is reported.
		FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
		if (fn == null)
			return;
		
		FoxEvent e = new FoxEvent(value);
		e.setValue(value);
		e.setSource(fn);
		FoxCoreService.getInstance().getEventManager().sendEvent(e, fn, null, null);
	}
	
	public int addFoxConnection(String srcNodeId, String srcOutKey, String srcOutSub, 
			String srcHostId, String tgtNodeId, String tgtInKey, String tgtInSub, String tgtHostId) {
		FoxConnection fc = FoxCoreService.getInstance().addFoxConnection(srcNodeId, srcOutKey, srcOutSub, 
				srcHostId, tgtNodeId, tgtInKey, tgtInSub, tgtHostId, null);
		// Returns -1 when the core service creates no connection.
		return (fc != null ? fc.getId() : -1);
	}
	
	public void delFoxConnection(int id) {
		FoxCoreService.getInstance().delFoxConnection(id);
	}
	
	public void saveConfigToFile(String name) {
		FoxCoreService.getInstance().saveConfigToFile(name);
	}

	public void loadConfigFromFile(String name) {
		FoxCoreService.getInstance().loadConfigFromFile(name);
	}
	
	public void delConfig(String name) {
		FoxCoreService.getInstance().deleteConfigFromFile(name);
	}
	
	
	/*
	 * Change Listeners:
	 * - event listener to receive events sent by nodes.
	 * - config listener to changes in configuration
	 * - desc listeners to new imported desc files
	 */
	
	public void addEventListener(IFoxEventListener listener) {
		FoxChangesFactory.getInstance().addEventListener(listener);
	}

	public void removeEventListener(IFoxEventListener listener) {
		FoxChangesFactory.getInstance().removeEventListener(listener);
	}

	public void addInEventListener(IFoxInEventListener listener) {
		FoxChangesFactory.getInstance().addInEventListener(listener);
	}

	public void removeInEventListener(IFoxInEventListener listener) {
		FoxChangesFactory.getInstance().removeInEventListener(listener);
	}
	
	public void addConfigListener(IFoxConfigListener listener) {
		FoxChangesFactory.getInstance().addConfigListener(listener);
	}

	public void removeConfigListener(IFoxConfigListener listener) {
		FoxChangesFactory.getInstance().removeConfigListener(listener);
	}

	public void addDescsListener(IFoxDescsListener listener) {
		FoxChangesFactory.getInstance().addDescsListener(listener);
	}

	public void removeDescsListener(IFoxDescsListener listener) {
		FoxChangesFactory.getInstance().removeDescsListener(listener);
	}
	
	public void addConnectionListener(IFoxConnectionListener listener) {
		FoxChangesFactory.getInstance().addConnectionListener(listener);
	}

	public void removeConnectionListener(IFoxConnectionListener listener) {
		FoxChangesFactory.getInstance().removeConnectionListener(listener);
	}


	/*
	 * registerServlet, unregisterServlet, getServletContextHandler
	 */
	
	/**
	 * Registers the given servlet with the given path spec (eg '/fox/*'). The given servlet
	 * will be accessible under this url. Note: If this servlet was added it must be removed via
	 * {@link #unregisterServlet(Servlet)}
	 * 
	 * @param servlet
	 * @param pathSpec
	 */
	public void registerServlet(Servlet servlet, String pathSpec) {
		// Each call wraps the servlet in a new holder. Registering the same servlet twice adds two
		// holders, and both must be matched on removal.
		JettyServer jettyServer = FoxCoreService.getInstance().getJettyServer();
		ServletHandler servletHandler = jettyServer.getServletHandler();
		servletHandler.addServletWithMapping(new ServletHolder(servlet), pathSpec);
	}

	/**
	 * Removes all url mappings of the given servlet from the server.
	 * 
	 * @param servlet
	 */
	public void unregisterServlet(Servlet servlet) {
		// Holders are matched by identity (==), not equals. Only the mappings are removed; the
		// holders stay in the handler.
		JettyServer jettyServer = FoxCoreService.getInstance().getJettyServer();
		ServletHandler servletHandler = jettyServer.getServletHandler();
		
		try {
			HashSet<String> names = new HashSet<String>();
			// Names are collected first, so that every mapping of every matching holder is dropped
			// in the second pass.
			for (ServletHolder so : servletHandler.getServlets()) {
				if (so.getServlet() == servlet) {
					names.add(so.getName());
				}
			}
			
			// The kept mappings are gathered in a HashSet, so their previous order is not
			// preserved.
			HashSet<ServletMapping> sms = new HashSet<ServletMapping>();
			for (ServletMapping sm : servletHandler.getServletMappings()) {
				if (!names.contains(sm.getServletName())) {
					sms.add(sm);
				}
			}
			servletHandler.setServletMappings(sms.toArray(new ServletMapping[sms.size()]));
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the servlet context handler of the jetty server.
	 */
	public ServletContextHandler getServletContextHandler() {
		return FoxCoreService.getInstance().getJettyServer().getServletContextHandler();
	}

}
