package com.cydalia.foxcore.base;

import java.util.List;

/**
 * Validation unit which bundles a limited number of nodes. It holds the ids of the node descriptions
 * belonging to this unit and the maximum number of objects allowed in it, and counts the objects
 * adopted while processing.
 */
public class FoxValidNode
{
	/** ids of nodeDescriptions which belong to this validation unit */
	private List<String> nodeDescIds;
	
	/** max allowed number of nodes in this unit */ 
	private int maxObjects;
	
	// tmp counter while processing, resets after FoxNode adoption
	private int curObjects = 0;
	
	private String name;
	
	/**
	 * Creates a validation unit with maxObjects as limitation of how many nodes are in this unit.
	 * 
	 * @param maxObjects
	 */
	public FoxValidNode(int maxObjects)
	{
		this.maxObjects = maxObjects;
	}

	
	public List<String> getNodeDescIds()
	{
		return nodeDescIds;
	}
	public void setNodeDescIds(List<String> nodeDescIds)
	{
		this.nodeDescIds = nodeDescIds;
	}

	
	public int getMaxObjects()
	{
		return maxObjects;
	}
	public void setMaxObjects(int maxObjects)
	{
		this.maxObjects = maxObjects;
	}


	/**
	 * Checks if the given nodeDescId is defined in this validation unit.
	 * 
	 * @param nodeDescId
	 * @return
	 */
	public boolean contains(String nodeDescId)
	{
		// Without an id list the unit holds no ids.
		if(nodeDescIds != null)
			return nodeDescIds.contains(nodeDescId);
		else
			return false;
	}
	
	/**
	 * Returns the remaining number of free slots for the given nodeDescId. Returns -1 if nodeDescId is
	 * not part of this validation unit. Returns 0 if full, there are no more free slots.
	 * 
	 * @param nodeDescId
	 * @return
	 * 
	 * @see #contains(String)
	 */
	public int getRemaining(String nodeDescId)
	{
		// if validation unit is valid
		if(this.contains(nodeDescId))
		{
			// Nothing bounds curObjects, so rem can drop below 0 once more than maxObjects nodes
			// are adopted. A result of -1 then looks the same as a non-member.
			int rem= maxObjects - curObjects;
			return rem;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Decrements the number of remaining nodes by one. A node is adopted.
	 */
	public void decrementRemaining()
	{
		// Remaining slots fall as curObjects rises; the method names describe the remaining count,
		// not the field.
		this.curObjects ++;
	}
	
	/**
	 * Increments the number of remaining nodes by one. A node was removed.
	 */
	public void incrementRemaining()
	{
		this.curObjects --;
	}
	
	/**
	 * Resets the tmp counter which need to be reseted after each FoxNode process (adopt).
	 */
	public void resetCounter()
	{
	    this.curObjects = 0;
	}
	
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
}
