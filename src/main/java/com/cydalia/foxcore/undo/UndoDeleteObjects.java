/*
 * Snapshots deleted node subtrees and their connections so that one undo can rebuild them.
 * addDeletedObject stores each root's parent id, its index among its siblings and the nested child
 * nodes beneath it. undo replays the roots newest first and recreates each subtree from the top
 * down. It then re-adds every recorded connection once the nodes exist again.
 */
package com.cydalia.foxcore.undo;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.NodeStruct;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.LoggerFactory;

/**
 * Impl. Undo Instruction for Deleting Nodes in Fb-Network.
 * 
 */
public class UndoDeleteObjects extends UndoInstruction {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	/**
	 * One deleted root: the parent id (or the literal root when the parent has no node), its index
	 * in the parent's node list, and its subtree.
	 */
	class StructRoot {
		String parentId;
		Struct struct;
		int pos = 0;
	}

	class Struct {
		FoxNode node;
		List<Struct> children;
	}

	private List<StructRoot> deletedObjects = new LinkedList<StructRoot>();
	private List<FoxConnection> deletedConnections = new LinkedList<FoxConnection>();

	public void addDeletedObject(FoxNode node) {
		NodeStruct ns = node.getStruct();
		FoxNode parent = ns.getParent().getNode();
		String parentId = (parent != null ? parent.getId() : "root");
		StructRoot s = new StructRoot();
		s.struct = new Struct();
		s.parentId = parentId;
		s.struct.node = node;
		s.pos = ns.getParent().getNodes().indexOf(ns);
		logger.debug("---> parentId={}, pos={}", parentId, s.pos);
		addChildren(ns.getNodes(), s.struct);
		deletedObjects.add(s);
	}

	/**
	 * Copies the tree recursively; a null child list leaves children null, which createObjects
	 * treats as a leaf.
	 */
	private void addChildren(List<NodeStruct> children, Struct s) {
		if (children != null) {
			s.children = new LinkedList<Struct>();
			for (NodeStruct ns : children) {
				logger.debug("child:{}, parentId={}", ns.getNode().getName(), ns
						.getParent().getNode().getId());
				Struct cs = new Struct();
				s.children.add(cs);
				cs.node = ns.getNode();
				addChildren(ns.getNodes(), cs);
			}
		}
	}

	public void addDeletedConnection(FoxConnection conn) {
		deletedConnections.add(conn);
	}

	public void addDeletedConnections(List<FoxConnection> undoList) {
		logger.debug("addDelConns:{}", undoList);
		deletedConnections.addAll(undoList);
	}

	@Override
	public void undo() {
		// Iterates from the end, so the last recorded root is recreated first.
		ListIterator<StructRoot> it = deletedObjects
				.listIterator(deletedObjects.size());
		while (it.hasPrevious()) {
			StructRoot s = it.previous();
			createObjects(s.parentId, s.struct, s.pos);
		}
		// Connections follow the nodes so their endpoints are present.
		for (FoxConnection fc : deletedConnections) {
			logger.debug("add conns:{}", fc.getId());
			FoxCoreService.getInstance().getConnManager().addConnection(fc);
		}
	}

	private void createObjects(String parentId, Struct s, int pos) {
		// Roots go back at their recorded index; children below get -1 and are added in the order
		// they were captured.
		FoxCoreService.getInstance().getFoxConfiguration()
				.addFoxNode(parentId, s.node, null, null, pos);
		if (s.children != null) {
			for (Struct cs : s.children) {
				logger.debug("recreate:" + cs.node.getName() + " onID:"
						+ s.node.getId());
				createObjects(s.node.getId(), cs, -1);
			}
		}
	}
}
