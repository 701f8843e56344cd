package com.cydalia.foxcore.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the configuration tree: holds a FoxNode (null for the root or a
 * dummy container), the parent struct and the ordered child structs. The
 * child list is null as long as there are no children.
 */
public class NodeStruct {

	private FoxNode node;
	private NodeStruct parent;
	private List<NodeStruct> nodes;

	public NodeStruct(FoxNode node) {
		this.node = node;
	}

	public FoxNode getNode() {
		return node;
	}

	/**
	 * Puts another node in place of the current one, parent and children stay
	 */
	public void replaceNodeWith(FoxNode node) {
		this.node = node;
	}

	public NodeStruct getParent() {
		return parent;
	}

	public void setParent(NodeStruct parent) {
		this.parent = parent;
	}

	/**
	 * Returns the child structs, null if there are none
	 */
	public List<NodeStruct> getNodes() {
		return nodes;
	}

	/**
	 * Sets the child structs as they are, their parent links are not changed
	 */
	public void setStructs(List<NodeStruct> structs) {
		this.nodes = structs;
	}

	/**
	 * Appends a child struct and sets its parent to this struct
	 */
	public void addStruct(NodeStruct struct) {
		addStruct(struct, -1);
	}

	/**
	 * Inserts a child struct at the given position (-1 or beyond the end
	 * appends) and sets its parent to this struct
	 *
	 * @return the index the struct was inserted at
	 */
	public int addStruct(NodeStruct struct, int pos) {
		if (nodes == null) {
			nodes = new ArrayList<NodeStruct>();
		}
		if (pos < 0 || pos > nodes.size()) {
			pos = nodes.size();
		}
		nodes.add(pos, struct);
		struct.setParent(this);
		return pos;
	}

	/**
	 * Removes a child struct, its parent link is kept
	 */
	public void removeStruct(NodeStruct struct) {
		nodes.remove(struct);
		if (nodes.isEmpty()) {
			nodes = null;
		}
	}

}
