/*
 * Holds one configuration as a tree of NodeStruct entries under a synthetic root with no node,
 * plus a flat index from id to FoxNode, and performs every structural change on that tree:
 * loading, adding, renaming, moving, deleting, starting and stopping nodes, and swapping nodes for
 * ghost placeholders and back when a bundle's node descriptions go away or return. Each FoxNode
 * points back to its struct, and the recursive private helpers walk the tree while the public
 * caller holds a single non-reentrant lock built from a one-slot queue. setConfig installs a tree
 * without indexing it, so its nodes are found by id only after syncNodeMap runs. Mutations bump a
 * version counter and then report to the undo manager, the event manager and change listeners.
 */
package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.undo.UndoDeleteObjects;
import com.cydalia.foxcore.undo.UndoMoveObjects;
import com.cydalia.foxcore.undo.UndoRename;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.LoggerFactory;

public class FoxConfiguration {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	/**
	 * Flat id index of nodes, filled by addFoxNode, syncNodeMap and replaceInNodeMap; reads such
	 * as getFoxNode and getUserNode use it without taking the structure lock.
	 */
	private ConcurrentMap<String, FoxNode> nodes = new ConcurrentHashMap<String, FoxNode>();
	/**
	 * Synthetic root of the tree: it carries a null node and has no parent, so upward walks stop
	 * here and top-level structs point to it as their parent.
	 */
	private NodeStruct rootStruct = new NodeStruct(null);
	/**
	 * Change counter bumped by every mutating method and by increaseVersion, then read through
	 * getVersion.
	 */
	private long version;

	/**
	 * When true, every lock and unlock is traced together with this instance.
	 */
	private boolean logToken = false;

	private Object writeToken = new Object();
	
	/**
	 * Capacity-one fair queue used as a binary lock: put blocks while writeToken sits in it and
	 * take frees the slot, with blocked threads served in arrival order. It is not reentrant and
	 * not tied to a thread, so code already holding it must not call any method that calls
	 * lockStructures again.
	 */
	private ArrayBlockingQueue<Object> syncWrite = new ArrayBlockingQueue<Object>(1, true);
	
	/**
	 * Blocks until the structure lock is free and takes it; num only labels the trace output. Each
	 * call must be paired with unlockStructures in a finally block, as every caller here does.
	 */
	public long lockStructures(int num) {
		if (logToken) logger.trace("FoxConfiguration setToken()...{}, num:{}", this, num);
		
		long now = System.currentTimeMillis();
		try {
			syncWrite.put(writeToken);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (logToken) logger.trace("!FoxConfiguration setToken()...");
		
		// Reports how many milliseconds the caller waited for the lock, measured from before the
		// blocking put.
		return System.currentTimeMillis() - now;
	}

	/**
	 * Releases the lock by removing the token; if no token is present, take blocks until one is
	 * put.
	 */
	public void unlockStructures() {
		if (logToken) logger.trace("FoxConfiguration releaseToken()...{}", this);
		try {
			syncWrite.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (logToken) logger.trace("!FoxConfiguration releaseToken()...");
	}
	
	
	public FoxNode getFoxNode(String nodeId) {
		try {
			// ConcurrentHashMap rejects a null key with a NullPointerException, so a null id lands
			// in the catch, logs a warning and yields null.
			return nodes.get(nodeId); 
		} catch (Exception e) {
			logger.warn("Node with id '{}' not available.", nodeId);
		}
		return null;
	}
	
	/**
	 * If the given style node is a member of a visualisation a reference to it
	 * is returned, null otherwise.
	 * 
	 * @param styleNode
	 * @return
	 */
	public FoxNode getVisuNodeOfStyle(FoxNode styleNode) {
		FoxNode visuNode = null;
		if (styleNode != null) {
			lockStructures(17);
			try {
				NodeStruct struct = styleNode.getStruct();
				if (struct != null) {
					NodeStruct parent = struct.getParent();
					// Top-level styles have rootStruct as parent, whose node is null, so they also
					// yield null here.
					visuNode = parent.getNode();

					// Only a direct parent whose node description id is "fox.visu" counts; any
					// other parent type gives null.
					if (visuNode == null || !"fox.visu".equals(visuNode.getNodeDesc().getId())) {
						visuNode = null;
					}
				}
			} finally {
				unlockStructures();
			}
		}
		return visuNode;
	}


	/**
	 * Sets a new {@link NodeStruct} which represents a backend configuration.
	 * 
	 * @param config
	 * @return {@code true} in case there was no previous config.
	 */
	public boolean setConfig(List<NodeStruct> config) {
		// Bumped before waiting for the lock, so a reader may see the new version before the tree
		// is replaced.
		version++;
		boolean wasEmpty = true;
		lockStructures(0);
		try {
			// Reports non-empty whenever the root held a list, even an empty one; only a null list
			// counts as no previous config.
			if (rootStruct.getNodes() != null) {
				wasEmpty = false;
				for (NodeStruct node : rootStruct.getNodes()) {
					// Each old subtree gets tickers removed and a cleanup event, children before
					// parents; the id map is left as it is, and syncNodeMap later overwrites
					// entries with matching ids.
					internalRemoveAll(node);
				}
			}
			rootStruct.setStructs(config);
			if (config != null) {
				for (NodeStruct ns : config) {
					// Re-parenting the new top-level structs to rootStruct lets getParent,
					// containsParent and moveFoxNode stop at the root.
					ns.setParent(rootStruct);
				}
			}
		} finally {
			unlockStructures();
		}
		return wasEmpty;
	}


	/**
	 * Create map of all node objects with IDs as key and update struct property
	 * to the new instance of old node. This method is used for rebuilding the
	 * whole node map.
	 */
	public void syncNodeMap() {
		logger.debug("sync Node map with Structure, current size={}", nodes.size());
		lockStructures(14);
		try {
			// Walks the whole tree and re-links every node to its struct, since a freshly loaded
			// tree has nodes that are not yet indexed or linked back.
			if (rootStruct.getNodes() != null) {
				for (NodeStruct struct : rootStruct.getNodes()) {
					internalSyncNodeMap(struct);
				}
			}
		} finally {
			unlockStructures();
		}
		// Runs only after the lock is released, so the load can continue with the tree indexed.
		FoxCoreService.getInstance().continueWithLoadConfig();
	}
	
	/**
	 * Create map of nodes of the given subtree of the structure with IDs as key 
	 * and update struct property to the new instance of old node. This method is used 
	 * when adding a subtree to a config. 
	 * 
	 * @param fromStruct
	 */
	public void syncNodeMap(NodeStruct fromStruct) {
		logger.debug("sync Node map with Structure, current size={}", nodes.size());
		lockStructures(14);
		try {
			// Only the children of fromStruct are indexed, not fromStruct's own node.
			if (fromStruct.getNodes() != null) {
				for (NodeStruct struct : fromStruct.getNodes()) {
					internalSyncNodeMap(struct);
				}
			}
		} finally {
			unlockStructures();
		}
	}
	

	/**
	 * Pre-order walk: structs without a node are skipped, but their children are still visited.
	 */
	private void internalSyncNodeMap(NodeStruct struct) {
		FoxNode node = struct.getNode();
		if (node != null) {
			// A later node with the same id replaces the earlier entry.
			nodes.put(node.getId(), node);
			node.setStruct(struct);
		}
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes())
				internalSyncNodeMap(ns);
		}
	}
	
	
	

	public void removeAll() {
		version++;

		// Connections are dropped first, outside the structure lock, before nodes get their
		// cleanup events.
		FoxCoreService.getInstance().getConnManager().removeAll();
		lockStructures(1);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct node : rootStruct.getNodes()) {
					internalRemoveAll(node);
				}
			}
			// Clearing the list makes the next setConfig report that there was no previous config.
			rootStruct.setStructs(null);
		} finally {
			unlockStructures();
		}
	}

	/**
	 * Post-order: each child is cleaned up before its parent, so a parent's cleanup runs after its
	 * subtree is already gone.
	 */
	private void internalRemoveAll(NodeStruct struct) {
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes())
				internalRemoveAll(ns);
		}
		FoxNode node = struct.getNode();

		FoxCoreService.getInstance().getEventManager().removeAllTickers(node);
		FoxCoreService.getInstance().getEventManager().sendSystemEvent(node, FoxEventManager.EVENT_CLEANUP, null);
	}

	/**
	 * Returns true when the index is empty after removal, e.g. after deleting the last remaining
	 * node.
	 */
	public boolean removeFoxNodeFromMap(String nodeId) {
		nodes.remove(nodeId);
		return nodes.isEmpty();
	}

	/**
	 * Puts node under nodeId even if that key differs from node.getId(), overwriting any existing
	 * entry.
	 */
	public void replaceInNodeMap(String nodeId, FoxNode node) {
		nodes.put(nodeId, node);
	}

	public long getVersion() {
		return version;
	}

	public NodeStruct getConfig() {
		return rootStruct;
	}

	public void renameFoxNode(String nodeId, String name, String desc) {
		FoxNode node = nodes.get(nodeId);
		if (node != null) {
			renameFoxNode(node, name, desc);
		} else {
			logger.warn("FoxNode with id:{} could not be found!", nodeId);
		}
	}

	public void renameFoxNode(FoxNode node, String name, String desc) {
		// The version is bumped even when node is null and nothing is renamed.
		version++;
		logger.debug("renameFoxNode of id:{}, name:{}, desc:{}", node, name, desc);
		if (node != null) {

			UndoRename undo = new UndoRename();
			// An unchanged name means only the description changed, so the undo label says so;
			// e.g. keeping "Pump" while editing its desc yields a label starting "Object
			// description changed on 'Pump".
			if ((node.getName() != null && node.getName().equals(name))) {
				undo.setName(new StringBuilder("Object description changed on '").append(node.getName()).toString());
			} else {
				undo.setName(new StringBuilder("Object renamed from '").append(node.getName()).append("' to '").append(name).append("'").toString());
			}
			// The old name and description are captured before the setters run, so undo can
			// restore them.
			undo.addObject(node.getId(), node.getName(), node.getDesc());
			FoxCoreService.getInstance().getUndoManager().addUndoInstruction(undo);

			node.setName(name);
			node.setDesc(desc);

			// Listeners are informed after both fields are set, so they see the new name and
			// description together.
			FoxChangesFactory.getInstance().fireFoxNodeRenamed(node);

		} else {
			logger.warn("FoxNode must not be null!");
		}
	}
	
	public void addFoxNode(String rootId, FoxNode foxNode) {
		addFoxNode(rootId, foxNode, null, null, -1);
	}
	
	public void addFoxNode(String rootId, FoxNode foxNode, String[] propKeys, String[] propVals) {
		addFoxNode(rootId, foxNode, propKeys, propVals, -1);
	}
	
	/**
	 * pos is handed to addStruct; the shorter overloads pass -1, and the position that addStruct
	 * returns is what listeners receive.
	 */
	public void addFoxNode(String rootId, FoxNode foxNode, String[] propKeys, String[] propVals, int pos) {
		version++;
		
		logger.debug("addFoxNode of id:{}, name:{} to node with id:{}", foxNode.getNodeDesc().getId(), foxNode.getName(), rootId);
		// Given properties are applied first and paired by index, so setDefaultProperties below
		// only fills keys these left null; propVals must be at least as long as propKeys.
		if (propKeys != null && propVals != null) {
			for (int i = 0; i < propKeys.length; i++) {
				foxNode.setProperty(new FoxProperty(propKeys[i], propVals[i]), false);
			}
		}

		// A null or "root" parent id puts the node at top level; any other id is looked up in the
		// index.
		if (!"root".equals(rootId) && rootId != null) {
			FoxNode rootNode = nodes.get(rootId);
			// An id not in the index adds nothing and fires no event, though the version was
			// already bumped.
			if (rootNode != null) {
				lockStructures(3);
				try {
					NodeStruct	struct = rootNode.getStruct();
					NodeStruct 	ns = new NodeStruct(foxNode);
					// The back-link is set before the struct joins the tree, so anyone reading the
					// tree after unlock finds it linked.
					foxNode.setStruct(ns);
					pos = struct.addStruct(ns, pos);
				} finally {
					unlockStructures();
				}

				// Defaults, indexing, the init event and the added notification all run after the
				// lock is released.
				setDefaultProperties(foxNode);
				nodes.put(foxNode.getId(), foxNode);
				FoxCoreService.getInstance().getEventManager().sendSystemEvent(foxNode, FoxEventManager.EVENT_INIT, null);

				FoxChangesFactory.getInstance().fireFoxNodeAdded(rootNode, foxNode, pos);

			}
		} else {
			NodeStruct	ns = new NodeStruct(foxNode);
			foxNode.setStruct(ns);
			lockStructures(2);
			try {
				pos = rootStruct.addStruct(ns, pos);
			} finally {
				unlockStructures();
			}

			setDefaultProperties(foxNode);
			nodes.put(foxNode.getId(), foxNode);
			FoxCoreService.getInstance().getEventManager().sendSystemEvent(foxNode, FoxEventManager.EVENT_INIT, null);
		
			FoxChangesFactory.getInstance().fireFoxNodeAdded(null, foxNode, pos);
		}
	}


	public void removeFoxNode(String nodeId) {
		removeFoxNode(nodeId, null);
	}

	public void removeFoxNode(String nodeId, UndoDeleteObjects undo) {

		version++;

		// getFoxNode returns null for unknown or null ids, in which case only the version changes.
		FoxNode nodeToDelete = getFoxNode(nodeId);
		logger.debug("remove nodeId:" + nodeId + ", node:" + nodeToDelete);
		if (nodeToDelete != null) {
			List<FoxConnection> undoList = null;
			lockStructures(4);
			try {
			
				if (undo != null) {
					// The node is recorded for undo before the tree is altered.
					undo.addDeletedObject(nodeToDelete);
				}
			
				NodeStruct		struct = nodeToDelete.getStruct();
				// Detaching from the parent first removes the whole subtree from the tree in one
				// step; the index entries are not removed here.
				struct.getParent().removeStruct(struct);
			
				if (undo != null) {
					// A list is created only when undo is requested, so connection removal
					// collects removed connections just in that case.
					undoList = new LinkedList<FoxConnection>();
				}
				// Walks the detached subtree to drop connections, tickers and send cleanup for
				// each node.
				internalRemoveFoxNode(struct, undoList);
			} finally {
				unlockStructures();
			}
			
			// Collected connections are handed to the undo record after the lock is released,
			// together with the deleted node recorded above.
			if (undo != null) {
				undo.addDeletedConnections(undoList);
			}
			FoxChangesFactory.getInstance().fireFoxNodeDeleted(nodeToDelete);
		}
	}
	
	/**
	 * Pre-order, unlike internalRemoveAll: a parent's connections and cleanup are handled before
	 * its children's.
	 */
	private void internalRemoveFoxNode(NodeStruct struct, List<FoxConnection> undoList) {
		FoxNode 	nodeToDelete = struct.getNode();
		if (nodeToDelete != null) {
			logger.debug("deleteFoxNode id:{}, name:{}", nodeToDelete.getId(), nodeToDelete.getName());

			FoxCoreService.getInstance().getConnManager().removeConnection(nodeToDelete.getId(), undoList);

			FoxCoreService.getInstance().getEventManager().removeAllTickers(nodeToDelete);
			FoxCoreService.getInstance().getEventManager().sendSystemEvent(nodeToDelete, FoxEventManager.EVENT_CLEANUP, null);
			FoxCoreService.getInstance().informNodeDeleted(nodeToDelete);

			logger.debug("nodeDeleted: {}", nodeToDelete);
		}
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes())
				internalRemoveFoxNode(ns, undoList);
		}
	}


	/**
	 * Resolves ids to nodes after dropping any id whose ancestor is also in the list, skipping ids
	 * not in the index; returns null instead of an empty list.
	 */
	public List<FoxNode> getBaseNodeCollection(String[] nodeIds) {
		List<String> ids = getBaseNodeIds(nodeIds);
		if (ids == null || ids.isEmpty()) {
			return null;
		} else {
			List<FoxNode> list = new ArrayList<FoxNode>();
			for (String id : ids) {
				FoxNode node = getFoxNode(id);
				if (node != null)
					list.add(node);
			}
			return list;
		}
	}
	

	private List<String> getBaseNodeIds(String[] nodeIds) {
		List<String> checkList = new ArrayList<String>();
		// A single id is returned unchecked, even if it is unknown.
		if (nodeIds.length == 1) {
			checkList.add(nodeIds[0]);
			return checkList;
		} else {
			// keep only the ids which have none of the other ids as parent
			for (String id : nodeIds) {
				boolean hasParent = false;
				for (String innerId : nodeIds) {
					// Skipping equal ids means neither an id itself nor its duplicates count as a
					// parent; e.g. for A, B, C where B sits under A, B is dropped and A, C remain.
					if (!id.equals(innerId) && containsParent(id, innerId)) {
						hasParent = true;
						break;
					}
				}
				// Duplicate ids are added only once.
				if (!hasParent && !checkList.contains(id))
					checkList.add(id);
			}
			return checkList;
		}
	}
	

	/**
	 * True when possibleParent is any ancestor of idNode, not only the direct parent; e.g. for
	 * root > A > B > C, asking about C and A walks C to B to A and returns true.
	 */
	public boolean containsParent(String idNode, String possibleParent) {
		// "root" is handled by name: it has no ancestors, and every node counts as having root as
		// an ancestor.
		if ("root".equals(idNode))
			return false;
		else if ("root".equals(possibleParent)) 
			return true;
		
		boolean containsParent = false;
		FoxNode node = getFoxNode(idNode);
		FoxNode nodePossibleParent = getFoxNode(possibleParent);
		// Unknown ids, or nodes without a struct, give false.
		if (node != null && nodePossibleParent != null) {
			lockStructures(16);
			try {
				NodeStruct structPossibleParent = nodePossibleParent.getStruct();
				NodeStruct struct = node.getStruct();
				if (structPossibleParent != null && struct != null) {
					containsParent = internalContainsParent(struct, structPossibleParent);
				}
			} finally {
				unlockStructures();
			}
		}
		return containsParent;
	}
	
	
	/**
	 * Walks parent links upward until it meets possibleParent or runs past the root, whose parent
	 * is null.
	 */
	private boolean internalContainsParent(NodeStruct node, NodeStruct possibleParent) {
		if (node.getParent() == null)
			return false;
		
		if (node.getParent().equals(possibleParent)) {
			return true;
		}
		return internalContainsParent(node.getParent(), possibleParent);
	}
	
	

	/**
	 * Initializes the FoxNodes below the given struct after a config was loaded.
	 * Sets default property values and sends a system event to each node.
	 * 
	 * @param struct
	 */
	public void initNodesAfterConfigLoad(NodeStruct struct) {
		lockStructures(4);
		try {
			// Only the descendants of struct are initialised, not struct's own node.
			if (struct != null && struct.getNodes() != null) {
				for (NodeStruct ns : struct.getNodes()) {
					internalInitNodes(ns);
				}
			}
		} finally {
			unlockStructures();
		}
	}
	
	/**
	 * Initializes all FoxNodes after base config was loaded. Sets default
	 * property values and sends a system event to each node.
	 */
	public void initNodesAfterConfigLoad() {
		lockStructures(5);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct ns : rootStruct.getNodes()) {
					internalInitNodes(ns);
				}
			}
		} finally {
			unlockStructures();
		}
	}


	/**
	 * Pre-order: each node gets its defaults before its init event, and parents are initialised
	 * before children. Every struct in the subtree must carry a node, since setDefaultProperties
	 * dereferences it.
	 */
	private void internalInitNodes(NodeStruct struct) {
		FoxNode foxNode = struct.getNode();
		setDefaultProperties(foxNode);
		FoxCoreService.getInstance().getEventManager().sendSystemEvent(foxNode, FoxEventManager.EVENT_INIT, null);

		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalInitNodes(ns);
			}
		}
	}
	
	/**
	 * Fills in defaults only for property keys whose current value is null, covering keys from the
	 * node description and from each of its templates.
	 */
	private void setDefaultProperties(FoxNode foxNode) {

		FoxNodeDesc nd = foxNode.getNodeDesc();
		if (nd != null) {
			if (nd.getPropDescs() != null) {
				for (FoxPropertyDesc pd : nd.getPropDescs()) {
					String key = pd.getValueDesc().getKey();
					// Relies on getProperty returning an object even for an unset key and checks
					// its value.
					if (foxNode.getProperty(key).getValue() == null) {
						foxNode.setProperty(new FoxProperty(key, nd.getDefaultProperty(key)), false);
					}
				}
			}
			if (nd.getTemplateDescs() != null) {
				for (FoxTemplateDesc td : nd.getTemplateDescs()) {
					if (td.getPropDescs() != null) {
						for (FoxPropertyDesc pd : td.getPropDescs()) {
							String key = pd.getValueDesc().getKey();
							if (foxNode.getProperty(key).getValue() == null) {
								// Template keys still take their default from the node
								// description, not from the template description.
								foxNode.setProperty(new FoxProperty(key, nd.getDefaultProperty(key)), false);
							}
						}
					}
				}
			}
		}
	}
		

	/**
	 * Returns null for a node without a struct and for top-level nodes, whose parent is rootStruct
	 * with a null node.
	 */
	public FoxNode getParent(FoxNode node) {
		FoxNode parentNode = null;
		lockStructures(24);
		try {
			NodeStruct struct = node.getStruct();
			if (struct != null) {
				NodeStruct parent = struct.getParent();
				if (parent != null) {
					parentNode = parent.getNode();
				}
			}
		} finally {
			unlockStructures();
		}
		return parentNode;
	}
	
	
	
	public void startStartableNodes(NodeStruct struct) {
		lockStructures(10);
		try {
		
			// The root itself is never passed to the helper, because its node is null and
			// containsTemplate would dereference it.
			if (struct == rootStruct) {
				if (rootStruct.getNodes() != null) {
					for (NodeStruct ns : rootStruct.getNodes()) {
						internalStartStartableNodes(ns);
					}
				}
			} else {
				internalStartStartableNodes(struct);
			}
		
		} finally {
			unlockStructures();
		}
	}
	
	
	public void startStartableNodes() {
		lockStructures(6);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct struct : rootStruct.getNodes()) {
					internalStartStartableNodes(struct);
				}
			}
		} finally {
			unlockStructures();
		}
	}

	/**
	 * Pre-order over the subtree including struct's own node; descendants are visited whether or
	 * not the node itself is startable.
	 */
	private void internalStartStartableNodes(NodeStruct struct) {
		FoxNode node = struct.getNode();
		if (containsTemplate(node, "fox.tpl.startable")) {
			FoxProperty autostart = node.getProperty("autostart");
			// A missing "autostart" property counts as false, so such nodes are only logged.
			if (autostart != null && autostart.asBoolean()) {
				logger.info("Starting: {}", node);
				FoxEvent e = new FoxEvent(new FoxValue("start", true));
				e.setSource(node);
				FoxCoreService.getInstance().getEventManager().sendEvent(e, node, null, null);
			} else {
				logger.info("Startable node must be started manually: {}", node.getName());
			}
		}
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalStartStartableNodes(ns);
			}
		}
	}
	
	
	public void stopStartableNodes() {
		lockStructures(22);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct struct : rootStruct.getNodes()) {
					internalStopStartableNodes(struct);
				}
			}
		} finally {
			unlockStructures();
		}
	}

	/**
	 * Every startable node gets a start=false event, regardless of its autostart setting.
	 */
	private void internalStopStartableNodes(NodeStruct struct) {
		FoxNode node = struct.getNode();
		if (containsTemplate(node, "fox.tpl.startable")) {
			FoxEvent e = new FoxEvent(new FoxValue("start", false));
			e.setSource(node);
			FoxCoreService.getInstance().getEventManager().sendEvent(e, node, null, null);
		}
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalStopStartableNodes(ns);
			}
		}
	}

	
	
	/**
	 * Linear scan of the description's template ids.
	 */
	private boolean containsTemplate(FoxNode node, String tplId) {
		List<String> tpls = node.getNodeDesc().getTemplateIds();
		if (tpls != null) {
			for (String id : tpls) {
				if (id.equals(tplId))
					return true;
			}
		}
		return false;
	}

	
	/**
	 * Returns the node's old index only when it stays under the same parent; otherwise, or when
	 * the node is unknown or has no struct, it returns -1.
	 */
	public int moveFoxNode(String idNode, String newParentId, int newPos, final UndoMoveObjects undo) {
		version++;

		FoxNode curNode = getFoxNode(idNode);
		// A null, "root" or unknown parent id puts the node at top level.
		boolean toRoot = ("root".equals(newParentId) || newParentId == null);
		FoxNode newParentNode = null;		
		if (!toRoot)
			newParentNode = getFoxNode(newParentId);

		NodeStruct	newParentStruct;
		if (!toRoot && newParentNode != null) {
			newParentStruct = newParentNode.getStruct();
		} else {
			newParentStruct = rootStruct;
		}

		int oldPos = -1;
		lockStructures(7);
		try {

			if (curNode != null) {
				NodeStruct curStruct = curNode.getStruct();
				if (curStruct != null) {
					NodeStruct			curParentStruct = curStruct.getParent();
			
					// The old index is looked up before removal; it would be lost afterwards.
					boolean sameParent = curParentStruct.equals(newParentStruct);
					if (sameParent)
						oldPos = curParentStruct.getNodes().indexOf(curStruct);

					if (undo != null) {
						// Undo records the original parent, as "root" for top-level nodes, and the
						// original index.
						int pos = oldPos == -1 ? curParentStruct.getNodes().indexOf(curStruct) : oldPos;

						final String parentId;
						if (curParentStruct.getNode() == null) {
							parentId = "root";
						} else {
							parentId = curParentStruct.getNode().getId();
						}
						undo.addMovedObject(idNode, parentId, pos);
					}
				
					// Removal happens before insertion, so within the same parent newPos refers to
					// the list without the node; e.g. moving X out of [X, Y, Z] to 2 gives oldPos
					// 0 and inserts into [Y, Z].
					curParentStruct.removeStruct(curStruct);
					// A negative newPos uses the one-argument addStruct.
					if (newPos >= 0) {
						newParentStruct.addStruct(curStruct, newPos);
					} else {
						newParentStruct.addStruct(curStruct);
					}

				
					// Unlike add and delete, the move is reported while the lock is still held,
					// with newPos as the caller passed it.
					FoxChangesFactory.getInstance().fireFoxNodeMoved(curStruct.getNode(), newParentStruct.getNode(), newPos);
				}
			}
		} finally {
			unlockStructures();
		}
		return oldPos;
	}
	
	
	public void sendValuesOfFoxNode(String nodeId, String sessionId) {
		FoxNode node = getFoxNode(nodeId);
		if (node != null) {
			FoxChangesFactory.getInstance().fireValuesRequested(node, sessionId);
		} else {
			logger.error("Values requested on nonexisting foxnode: {}", nodeId);
		}
	}

	
	public void setPropertyValue(String nodeId, String propKey, Object value, UnitConverter units) {
		FoxNode fn = getFoxNode(nodeId);
		setPropertyValue(fn, propKey, value, units);
	}
	
	public void setPropertyValue(FoxNode fn, String propKey, Object value, UnitConverter units) {
		// The version is bumped even when the property key has no description and nothing changes.
		version++;
		
		FoxPropertyDesc pd = fn.getPropertyDesc(propKey);
		if (pd != null) {
			FoxValueDesc vd = pd.getValueDesc();
			// The value is first converted to the description's type; if a converter is given and
			// the property has a unit, it is then converted to its SI equivalent.
			Object val = Common.getValueAsType(value, vd.getType());
			logger.debug("getValueAsType: {}, type:{}, unit:{}", val, vd.getType(), vd.getUnit());
			
			if (units != null && vd.getUnit() != null)
				val = units.getSiValueFor(vd.getUnit(), val);
					
			FoxProperty fp = new FoxProperty(propKey, val);
			// The stored property, the property event and the listener notification all use the
			// converted value.
			fn.setProperty(fp, false);

			FoxCoreService.getInstance().getEventManager().sendPropEvent(fp, fn, vd);
			
			FoxChangesFactory.getInstance().fireFoxPropertyChanged(fn, propKey, val, vd);
		}
	}
	
	
	public void sendCommand(String nodeId, String cmdKey, String value, String[] subKeys, String[] subValues, UnitConverter units, String sessionId) {
		FoxNode fn = getFoxNode(nodeId);
		if (fn == null) {
			logger.error("Node with ID:{} not found!", nodeId);
			return;
		}
		
		
		FoxValue foxValue = new FoxValue(cmdKey, value);
		// Sub-values are applied only when both arrays exist and have equal length; otherwise they
		// are ignored without a log.
		if (subKeys != null && subValues != null && subKeys.length == subValues.length) {
			for (int i = 0; i < subKeys.length; i++) {
				foxValue.setValue(subKeys[i], subValues[i]);
			}
		}
		
		FoxEvent e = new FoxEvent(foxValue);
		// The node is both source and target of the command event.
		e.setSource(fn);
		FoxCoreService.getInstance().getEventManager().sendEvent(e, fn, units, sessionId);
	}
	
	
	public void sendCommand(String nodeId, FoxValue foxValue, UnitConverter units, String sessionId) {
		FoxNode fn = getFoxNode(nodeId);
		if (fn == null) {
			logger.error("Node with ID:{} not found!", nodeId);
			return;
		}
		
		FoxEvent e = new FoxEvent(foxValue);
		e.setSource(fn);
		FoxCoreService.getInstance().getEventManager().sendEvent(e, fn, units, sessionId);
	}
	
	
	/**
	 * Scans the whole index without the structure lock; if several user nodes share a name, which
	 * one is found depends on the map's iteration order.
	 */
	public FoxNode getUserNode(String user) {
		for (String key : nodes.keySet()) {
			FoxNode node = nodes.get(key);
			if ("fox.user".equals(node.getNodeDesc().getId())) {
				FoxProperty p = node.getProperty("user");
				if (p != null) {
					if (user.equals(p.asString()))
						return node;
				}
			}
		}
		return null;
	}
	
	public boolean hasUsers(int userType) {
		boolean hasUsers = false;
		for (String key : nodes.keySet()) {
			FoxNode node = nodes.get(key);
			if ("fox.user".equals(node.getNodeDesc().getId())) {
				FoxProperty pType = node.getProperty("permission");
				// A userType of 0 matches any user node, even one without a "permission" property.
				if ((pType != null && userType == pType.asInt()) || userType == 0) {
					hasUsers = true;
					break;
				}
			}
		}
		return hasUsers;
	}
	

	
	public FoxNode getStyleNode(FoxNode visuNode, String style) {
		FoxNode styleNode = null;
		if (visuNode != null) {
			lockStructures(21);
			try {
				NodeStruct struct = visuNode.getStruct();
				if (struct != null && struct.getNodes() != null) {
					// Only direct children of the visu node are searched.
					for (NodeStruct ns : struct.getNodes()) {
						FoxNode node = ns.getNode();
						if (node != null && "fox.style".equals(node.getNodeDesc().getId())) {
							FoxProperty p = node.getProperty("key");
							if (p != null) {
								// The first style child in list order whose "key" property equals
								// style wins.
								if (p.asString().equals(style)) {
									styleNode = node;
									break;
								}
							}
						}
					}
				}
			} finally {
				unlockStructures();
			}
		}
		return styleNode;
	}
	
	
	public List<FoxNode> getFriendControllers() {
		List<FoxNode> list = new ArrayList<FoxNode>();
		lockStructures(8);
		try {
			if (rootStruct.getNodes() != null) {
			
				for (NodeStruct struct : rootStruct.getNodes()) {
					internalGetFriendControllers(struct, list);
				}
			}
		} finally {
			unlockStructures();
		}
		return list;
	}
	
	/**
	 * Pre-order, so controllers appear parents-first in tree order.
	 */
	private void internalGetFriendControllers(NodeStruct struct, List<FoxNode> list) {
		FoxNode node = struct.getNode();
		if (node != null && "fox.controller".equals(node.getNodeDesc().getId()))
			list.add(node);
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalGetFriendControllers(ns, list);
			}
		}
	}
	

	public FoxNode getSystemNode() {
		FoxNode node = null;
		lockStructures(9);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct struct : rootStruct.getNodes()) {
					// Stops at the first top-level subtree that contains a system node, in
					// depth-first pre-order.
					node = internalGetSystemNode(struct);
					if (node != null)
						break;
				}
			}
		} finally {
			unlockStructures();
		}
		
		return node;
	}
	
	private FoxNode internalGetSystemNode(NodeStruct struct) {
		FoxNode node = struct.getNode();
		if (node != null && "fox.system".equals(node.getNodeDesc().getId())) {
			return node;
		} else {
			if (struct.getNodes() != null) {
				for (NodeStruct ns : struct.getNodes()) {
					FoxNode nd = internalGetSystemNode(ns);
					if (nd != null)
						return nd;
				}
			}
		}
		return null;
	}
	
	
	public List<FoxNode> getVisuNodes() {
		List<FoxNode> list = new ArrayList<FoxNode>();
		lockStructures(10);
		try {
			// Starts at rootStruct itself; its null node is skipped by the null check in the
			// helper.
			internalGetVisuNodes(rootStruct, list);
		} finally {
			unlockStructures();
		}
		return list;
	}
	
	
	private void internalGetVisuNodes(NodeStruct struct, List<FoxNode> list) {
		FoxNode node = struct.getNode();
		if (node != null && "fox.visu".equals(node.getNodeDesc().getId()))
			list.add(node);
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalGetVisuNodes(ns, list);
			}
		}
		return;
	}
	
	
	
	public List<String> getVisuNodesOnCore(String coreId) {
		// Collected before taking the lock, because getVisuNodes takes the same non-reentrant lock
		// itself.
		List<FoxNode> visus = getVisuNodes();
		List<String> ids = new ArrayList<String>();
		if (visus == null || visus.isEmpty())
			return ids;
		
		lockStructures(11);
		try {
		
			for (FoxNode n : visus) {
				NodeStruct struct = n.getStruct();
				if (struct != null) {
					getVisuNodesOnCoreInternal(ids, struct, coreId);
				}
			}
		} finally {
			unlockStructures();
		}
		return ids;
	}
	
	
	/**
	 * Collects from every reference node in the subtree whose "refid" has the form id@core with
	 * the requested core; e.g. "n17@coreB" with coreId "coreB" adds "n17".
	 */
	private void getVisuNodesOnCoreInternal(List<String> ids, NodeStruct struct, String coreId) {
		FoxNode node = struct.getNode();
		if ("fox.ref.object".equals(node.getNodeDesc().getId()) || "fox.ref.container".equals(node.getNodeDesc().getId())) {
			FoxProperty pRefId = node.getProperty("refid");
			String refId = (pRefId != null ? pRefId.asString() : null);
			
			if (pRefId != null) {
				int marker = refId.indexOf("@");
				// A '@' at index 0 or none at all is ignored, so the part before it is never
				// empty; with more than one '@', the core is the text between the first two.
				if (marker > 0) {
					String[] s = refId.split("@");
					if (coreId.equals(s[1]))
						ids.add(s[0]);
				}
			}
		}
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				getVisuNodesOnCoreInternal(ids, ns, coreId);
			}
		} else {
			return;
		}
	}
	
	public List<FoxNode> getNodesByDescId(FoxNode parent, String nodeDescId) {
		return getNodesByDescId(parent, nodeDescId, false);
	}
	
	/**
	 * Returns a list of {@link FoxNode}s of type given with {@code nodeDescId} below the parent node.
	 * If {@code parent} is {@code null} the root is used as parent. 
	 * If {@code recursive} is false only the child of the given node will be searched, otherwise all nodes
	 * below the parent node are checked.    
	 * 
	 * @param parent
	 * @param nodeDescId
	 * @param recursive
	 * @return
	 */
	public List<FoxNode> getNodesByDescId(FoxNode parent, String nodeDescId, boolean recursive) {
		// A null parent means the root, so top-level nodes are searched.
		NodeStruct parentStruct = parent == null ? rootStruct : parent.getStruct();
		
		List<FoxNode>	list = new ArrayList<FoxNode>();
		lockStructures(11);
		try {
			internalGetNodesByDescId(parentStruct, nodeDescId, list, recursive);
		} finally {
			unlockStructures();
		}
		
		// An empty result is returned as null, not as an empty list.
		if (!list.isEmpty())
			return list;
		else
			return null;
	}
	
	private void internalGetNodesByDescId(NodeStruct parentStruct, String nodeDescId, List<FoxNode> list, boolean recursive) {
		if (parentStruct.getNodes() != null) {			
			for (NodeStruct ns : parentStruct.getNodes()) {
				FoxNode node = ns.getNode();
				if (node != null) {
					if (node.getNodeDesc().getId().equals(nodeDescId)) {
						list.add(node);
					} 
				} 
				// When recursive, the search also descends below matching nodes.
				if (recursive) 
					internalGetNodesByDescId(ns, nodeDescId, list, recursive);
			}
		}
	}
	
	
	public List<FoxNode> getNodesByTemplateId(FoxNode parent, String templateId) {
		return getNodesByTemplateId(parent, templateId, false);
	}
	
	
	public List<FoxNode> getNodesByTemplateId(FoxNode parent, String templateId, boolean recursive) {
		NodeStruct parentStruct = parent == null ? rootStruct : parent.getStruct();
		
		List<FoxNode>	list = new ArrayList<FoxNode>();
		lockStructures(11);
		try {
			internalGetNodesByTemplateId(parentStruct, templateId, list, recursive);
		} finally {
			unlockStructures();
		}
		
		if (!list.isEmpty())
			return list;
		else
			return null;
	}
	
	
	private void internalGetNodesByTemplateId(NodeStruct parentStruct, String templateId, List<FoxNode> list, boolean recursive) {
		if (parentStruct.getNodes() != null) {
			for (NodeStruct ns : parentStruct.getNodes()) {
				FoxNode node = ns.getNode();
				// Matches on template descriptions' ids, and each struct here must carry a node
				// since it is dereferenced directly.
				if (node.getNodeDesc().getTemplateDescs() != null) {
					for (FoxTemplateDesc td : node.getNodeDesc().getTemplateDescs()) {
						if (templateId.equals(td.getId())) {
							list.add(node);
							// Stops after the first matching template, so a node is added once.
							break;
						}
					}
				} 
				if (recursive) 
					internalGetNodesByTemplateId(ns, templateId, list, recursive);
			}
		}
	}
	
	
	/**
	 * Each node description supplied by the named bundle is handled by its own full-tree pass,
	 * each taking the lock separately.
	 */
	public void replaceWithGhost(String symbolicBundleName) {
		version++;

		logger.info("REPLACE WITH GHOST:{}", symbolicBundleName);
		Collection<FoxNodeDesc> descs = FoxCoreService.getInstance().getFoxDescriptions().getFoxDescriptions();
		if (descs != null) {
			for (FoxNodeDesc nd : descs) {
				if (nd.getBundle().getSymbolicName().equals(symbolicBundleName))
					replaceNodesWithGhost(nd.getId());
			}
		}
	}
	

	private void replaceNodesWithGhost(String nodeDescId) {
		lockStructures(12);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct ns : rootStruct.getNodes()) {
					internalReplaceNodesWithGhost(nodeDescId, ns);
				}
			}
		} finally {
			unlockStructures();
		}
		// Listeners learn that the description is gone only after every matching node has been
		// turned into a ghost and the lock is released.
		FoxChangesFactory.getInstance().fireNodeDescRemoved(nodeDescId);
	}
	
	
	/**
	 * Pre-order over the subtree; children of a replaced node are still visited, since the struct
	 * keeps its child list.
	 */
	private void internalReplaceNodesWithGhost(String nodeDescId, NodeStruct struct) {
		FoxNode foxNode = struct.getNode();
		if (nodeDescId.equals(foxNode.getNodeDesc().getId())) {
			logger.debug("Convert to ghost: {} nodeDescId:{}", foxNode, nodeDescId);
			FoxCoreService.getInstance().getEventManager().removeAllTickers(foxNode);
			// The ghost keeps the original name, description and id, so references by id stay
			// valid.
			Ghost	ghost = (Ghost) FoxCoreService.getInstance().createFoxNode(foxNode.getName(), foxNode.getDesc(), 
					"fox.ghost", foxNode.getId());
			// ".orig" records the original description id, which internalReplaceGhostWith matches
			// against when the bundle returns.
			ghost.setProperty(new FoxProperty(".orig", nodeDescId), false);
			ghost.setStruct(struct);
			
			// The struct swaps in the ghost while the old node is still available for the replace
			// event and the snapshots below.
			struct.replaceNodeWith(ghost);
			FoxCoreService.getInstance().getEventManager().sendSystemEvent(foxNode, FoxEventManager.EVENT_REPLACE, ghost);
			
			List<FoxEventDesc> 		inDescs = foxNode.getAllInDescs();
			List<FoxEventDesc> 		outDescs = foxNode.getAllOutDescs();
			List<FoxPropertyDesc> 	propDescs = foxNode.getAllPropDescs();
			
			// Current input, output and property values of the old node are copied into the ghost
			// so they can be restored onto the new node later.
			if (inDescs != null) {
				Map<String, FoxValue> inVals = new HashMap<String, FoxValue>();
				for (FoxEventDesc ed : inDescs) {
					FoxValue foxValue = foxNode.getInputValue(ed.getKey());
					if (foxValue != null)
						inVals.put(ed.getKey(), foxValue);
				}
				ghost.setTempInValues(inVals);
			}
			
			if (outDescs != null) {
				Map<String, FoxValue> outVals = new HashMap<String, FoxValue>();
				for (FoxEventDesc ed : outDescs) {
					FoxValue foxValue = foxNode.getOutputValue(ed.getKey());
					if (foxValue != null)
						outVals.put(ed.getKey(), foxValue);
				}
				ghost.setTempOutValues(outVals);
			}
			
			if (propDescs != null) {
				Map<String, FoxProperty> propVals = new HashMap<String, FoxProperty>();
				for (FoxPropertyDesc pd : propDescs) {
					FoxProperty foxPropety = foxNode.getProperty(pd.getValueDesc().getKey());
					if (foxPropety != null)
						propVals.put(pd.getValueDesc().getKey(), foxPropety);
				}
				ghost.setTempPropValues(propVals);
				
				// Properties are also stored as JSON in ".vals" on the ghost itself.
				String json = ghost.getPropertiesAsJson();
				ghost.setProperty(new FoxProperty(".vals", json), false);
				logger.debug("Properties converted to json:{}", json);
			}
			
			//remember whether a startable node was running
			if (foxNode.getNodeDesc() != null && foxNode.getNodeDesc().getTemplateIds() != null &&
					foxNode.getNodeDesc().getTemplateIds().contains("fox.tpl.startable")) {
				FoxValue val = foxNode.getOutputValue("state");
				// Only a startable node whose "state" output is above 1 is flagged, and only
				// flagged ghosts are restarted later.
				if (val != null && val.asInt() > 1) {
					logger.debug("node '{}' ({}) was started.", foxNode.getId(), foxNode.getName());
					ghost.setWasStarted(true);
				}
			}
			
		}
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalReplaceNodesWithGhost(nodeDescId, ns);
			}
		}
	}
	
	
	public void replaceGhostsWith(String symbolicBundleName) {
		version++;
		
		logger.trace("REPLACE GHOST WITH:{}", symbolicBundleName);
		Collection<FoxNodeDesc> descs = FoxCoreService.getInstance().getFoxDescriptions().getFoxDescriptions();
		if (descs != null) {
			for (FoxNodeDesc nd : descs) {
				if (nd.getBundle().getSymbolicName().equals(symbolicBundleName))
					replaceGhostNodesWith(nd.getId());
			}
		}
	}


	private void replaceGhostNodesWith(String nodeDescId) {
		// Unlike ghost creation, listeners learn of the returned description before the nodes are
		// converted back.
		FoxChangesFactory.getInstance().fireNodeDescAdded(FoxCoreService.getInstance().getFoxDescriptions().getFoxNodeDesc(nodeDescId));
		
		lockStructures(13);
		try {
			if (rootStruct.getNodes() != null) {
				for (NodeStruct ns : rootStruct.getNodes()) {
					internalReplaceGhostWith(nodeDescId, ns);
				}
			}
		} finally {
			unlockStructures();
		}
	}
	
	private void internalReplaceGhostWith(String nodeDescId, NodeStruct struct) {
		FoxNode foxNode = struct.getNode();
		// Only ghosts whose ".orig" equals this description id are converted; other ghosts stay as
		// they are.
		if ("fox.ghost".equals(foxNode.getNodeDesc().getId())) {
			FoxProperty pOrig = foxNode.getProperty(".orig");
			
			if (pOrig != null && nodeDescId.equals(pOrig.asString())) {
				
				Ghost		ghost = (Ghost) foxNode;
				logger.debug("Convert Ghost {} to nodeDescId:{}", foxNode, nodeDescId);
				
				Object obj = FoxCoreService.getInstance().createFoxNode(foxNode.getName(), foxNode.getDesc(), nodeDescId, foxNode.getId());
				// createFoxNode returns a String when it cannot build the node; the ghost then
				// stays in place and only a warning is logged.
				if (obj instanceof String) {
					logger.warn("Could not convert ghost to '{}':{}", nodeDescId, obj);
				} else {
					FoxNode	newNode = (FoxNode) obj;
					newNode.setStruct(struct);
					struct.replaceNodeWith(newNode);
					
					// Saved inputs, outputs and properties are restored onto the new node before
					// defaults are checked.
					Map<String, FoxValue> 	inVals = ghost.getTempInValues();
					Map<String, FoxValue> 	outVals = ghost.getTempOutValues();
					Map<String, FoxProperty> propVals = ghost.getTempPropValues();
					
					if (inVals != null) {
						for (String key : inVals.keySet()) {
							newNode.setInput(key, inVals.get(key));
						}
					}
					
					if (outVals != null) {
						for (String key : outVals.keySet()) {
							newNode.setOutput(key, outVals.get(key));
						}
					}
					
					if (propVals != null) {
						for (String key : propVals.keySet()) {
							newNode.setProperty(propVals.get(key), false);
						}
					}
					
					//check default properties and add default if there isn't any
					FoxNodeDesc nd = FoxCoreService.getInstance().getFoxDescriptions().getFoxNodeDesc(nodeDescId);
					if (nd != null && nd.getPropDescs() != null) {
						
						for (FoxPropertyDesc pd : nd.getPropDescs()) {
							String key = pd.getValueDesc().getKey();
							// Defaults are written only for keys that had no saved property, e.g.
							// a property the returning description adds.
							if (propVals == null || !propVals.containsKey(key)) {
								newNode.setProperty(key, nd.getDefaultProperty(key));
							} 
						}
						
						List<FoxTemplateDesc> tplDescs = nd.getTemplateDescs();
						if (tplDescs != null) {
							for (FoxTemplateDesc td : tplDescs) {
								if (td.getPropDescs() != null) {
									for (FoxPropertyDesc pd : td.getPropDescs()) {
										String key = pd.getValueDesc().getKey();
										if (propVals == null || !propVals.containsKey(key)) {
											newNode.setProperty(key, nd.getDefaultProperty(key));
										} 
									}
								}
							}
						}
					}
					
					// The replace event is sent on the ghost with the new node as argument,
					// mirroring the event sent when the ghost was created.
					FoxCoreService.getInstance().getEventManager().sendSystemEvent(foxNode, FoxEventManager.EVENT_REPLACE, newNode);
					
					// Only nodes flagged as started when they became ghosts get a start=true
					// event.
					if (ghost.isWasStarted()) {
						logger.debug("Start again... '{}' ({})", newNode.getId(), newNode.getName());
						FoxEvent e = new FoxEvent(new FoxValue("start", true));
						e.setSource(newNode);
						FoxCoreService.getInstance().getEventManager().sendEvent(e, newNode, null, null);
					}
				}
			}
		}
		
		if (struct.getNodes() != null) {
			for (NodeStruct ns : struct.getNodes()) {
				internalReplaceGhostWith(nodeDescId, ns);
			}
		}
	}


	/**
	 * Lets callers mark a change made outside this class so readers of getVersion see a new value.
	 */
	public void increaseVersion() {
		version++;
	}
	
	
}
