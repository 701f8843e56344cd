/*
 * Builds a tree of visu objects over FoxNode entries: each object may hold child objects, a Style,
 * a parent link and a container id that replaces the node id. getKeyPageId walks the parent links
 * upward to find the enclosing container or nearest page.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;

import java.util.ArrayList;
import java.util.List;

public class VisuObject 
{
        private List<VisuObject> visuObjects = null;
	private FoxNode node = null;
	private Style style = null;
	private String refContainerId = null;
	private VisuObject parent = null;
	
        public VisuObject( FoxNode node )
	{
		this.node = node;
	}
	
	public FoxNode getNode()
	{
		return node;
	}
	public void setNode( FoxNode node )
	{
		this.node = node;
	}

	public List<VisuObject> getVisuObjects()
	{
		return visuObjects;
	}

	public void setVisuObjects( List<VisuObject> visuObjects )
	{
		this.visuObjects = visuObjects;
	}
	
        /**
         * The parent comes from the argument, not from this object, so a child can be listed here
         * while pointing elsewhere; the list is created on the first add.
         */
        public void addVisuObject( VisuObject parent, VisuObject visuObject )
	{
		visuObject.setParent( parent );
		if( visuObjects == null )
                    visuObjects = new ArrayList<VisuObject>();
                visuObjects.add( visuObject );
	}

	public Style getStyle()
	{
		return style;
	}

	public void setStyle( Style style )
	{
		this.style = style;
	}

	public String getRefContainerId()
	{
		return refContainerId;
	}

	public void setRefContainerId( String refContainerId )
	{
		this.refContainerId = refContainerId;
	}
        
        public boolean isPage()
        {
            if( node != null )
            {
            	// flag bit 4 of the node description marks a page
            	if( (node.getNodeDesc().getFlags() & 4) > 0 )
                    return true;
                else
                	return false;
            }
            else
            	return false; 
        }

	public VisuObject getParent()
	{
		return parent;
	}

	public void setParent( VisuObject parent )
	{
		this.parent = parent;
	}
	
	public String getId()
	{
		// A non-null node is required unless a container id is set.
		if( refContainerId != null )
			return refContainerId;
		else
			return node.getId();
	}
	
	public String getKeyPageId()
	{
		VisuObject vo = null;
                
                vo = internalGetKeyPageId( this, null );
                // When the search ends on this object itself, as a container or as the only page
                // found, there is no separate key page and null is returned.
                if( vo == this )
                    return null;
                
		if( vo != null )
			return vo.getId();
		else
			return null;
	}
        
        private VisuObject internalGetKeyPageId( VisuObject vo, VisuObject nextFoundKeyPage )
        {
            if( vo != null )
            {
		// A container id ends the search at once, even when a nearer page lies below it. For self,
		// then page A, then B with container id c1, the result is B; without B it is A.
		if( vo.getRefContainerId() != null )
                    return vo;
                else if( nextFoundKeyPage == null && vo.isPage() )
                    nextFoundKeyPage = vo;
                return internalGetKeyPageId( vo.getParent(), nextFoundKeyPage );
            }
            else
                return nextFoundKeyPage;
        }
}
