/*
 * Holds a FoxNode, its Style and an optional container id as plain mutable fields, without the
 * parent and child links that VisuObject keeps.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;

/**
 * Flat visu object.
 */
public class VisuObjectFlat 
{
	private FoxNode node;
	private Style style;
	private String containerId = null;
	
	public FoxNode getNode()
	{
		return node;
	}
	public void setNode( FoxNode node )
	{
		this.node = node;
	}
	public Style getStyle()
	{
		return style;
	}
	public void setStyle( Style style )
	{
		this.style = style;
	}

	public String getContainerId()
	{
		return containerId;
	}
	
	public void setContainerId( String containerId )
	{
		this.containerId = containerId;
	}
}
