/*
 * Holds per-session state for one visu login: session id, login time, the requested style and the
 * style, description and configuration versions, user and visu nodes, poll timestamps, a unit
 * converter, a permission level and a list of ids. Everything is a plain getter or setter, except
 * the constructor, which stamps the current time, and the helpers for the id list.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.UnitConverter;

import java.util.List;

public class VisuLoginData 
{
	private String sessionId;
	private long timestamp;
	private String style;
	private String styleVersion;
	private String descsVersion;
	private String configVersion;
	private FoxNode userNode;
	private FoxNode visuNode;
	private long lastPollTs;
	private long lastPollResponseTs;
	private UnitConverter units;
        private int permission;
        private boolean inclRights = false;
	/**
	 * Null until setIds is called; hasId treats null as no ids, but addId and deleteIds need a
	 * list to have been set first.
	 */
	private List<String> ids;
	
        public VisuLoginData( String sessionId, String style, String styleVersion, String descsVersion,
                              String confVersion )
	{
		this.sessionId = sessionId;
		this.style = style;
		this.styleVersion = styleVersion;
		this.descsVersion = descsVersion;
		this.configVersion = confVersion;
		// Login time in milliseconds since the epoch, taken when the object is built.
		setTimestamp( System.currentTimeMillis() );
	}
	
	public boolean hasId( String id )
	{
		if( ids == null )
			return false;
		else
			return ids.contains( id );
	}
	
	public void addId( String id )
	{
		// Appends to the list passed to setIds, which must be modifiable; duplicates are kept.
		ids.add( id );
	}
	
	public void deleteIds()
	{
		ids.clear();
	}
	
	public void setIds( List<String> ids )
	{
		// The list is stored as given, not copied, so later addId and deleteIds calls change the
		// caller's list as well.
		this.ids = ids;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp( long timestamp )
	{
		this.timestamp = timestamp;
	}

	public String getStyle()
	{
		return style;
	}

	public void setStyle( String style )
	{
		this.style = style;
	}

	public String getStyleVersion()
	{
		return styleVersion;
	}

	public void setStyleVersion( String styleVersion )
	{
		this.styleVersion = styleVersion;
	}

	public String getDescsVersion()
	{
		return descsVersion;
	}

	public void setDescsVersion( String descsVersion )
	{
		this.descsVersion = descsVersion;
	}

	public String getConfigVersion()
	{
		return configVersion;
	}

	public void setConfigVersion( String configVersion )
	{
		this.configVersion = configVersion;
	}

	public FoxNode getUserNode()
	{
		return userNode;
	}

	public void setUserNode( FoxNode userNode )
	{
		this.userNode = userNode;
	}

	public FoxNode getVisuNode()
	{
		return visuNode;
	}

	public void setVisuNode( FoxNode visuNode )
	{
		this.visuNode = visuNode;
	}

	public long getLastPollTs()
	{
		return lastPollTs;
	}

	public void setLastPollTs( long lastPollTs )
	{
		this.lastPollTs = lastPollTs;
	}

	public UnitConverter getUnits()
	{
		return units;
	}

	public void setUnits( UnitConverter units )
	{
		this.units = units;
	}

    public int getPermission()
    {
        return permission;
    }
    
    public void setPermission( int permission )
    {
        this.permission = permission;
    }
    
    public boolean isInclRights()
    {
        return inclRights;
    }
    
    public void setInclRights( boolean inclRights )
    {
        this.inclRights = inclRights;
    }

	public long getLastPollResponseTs()
	{
		return lastPollResponseTs;
	}

	public void setLastPollResponseTs( long lastPollResponseTs )
	{
		this.lastPollResponseTs = lastPollResponseTs;
	}
}
