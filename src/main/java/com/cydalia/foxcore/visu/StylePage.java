/*
 * Keeps styles for one page: an optional page-level Style, plus a list of Styles for each object
 * id. addStyle appends to an id's list and creates the list on first use. The one-argument
 * getStyle and the id-based property methods only work on the first entry of that list, and create
 * it when it is absent. writeJson writes out the non-empty per-id styles, while isEmpty and
 * toString also count the page-level style.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StylePage 
{
    /**
     * Lists are added in addStyle and never removed, so an id stays present even after its styles
     * lose all their properties.
     */
    private Map<String,List<Style> > styles = new HashMap<String,List<Style>>();
    /**
     * Page-level style: setProperty creates it lazily and removeProperty can drop it again;
     * writeJson never writes it.
     */
    private Style style = null;
    
    public int addStyle( String id, Style style )
    {
        List<Style> styleList = styles.get( id );
        if( styleList == null )
        {
            styleList = new ArrayList<Style>();
            styles.put( id, styleList );
        }
        styleList.add( style );
        // indexOf finds the first entry equal to style, so adding an equal style a second time
        // reports the earlier position.
        return styleList.indexOf( style );
    }
    
    public Style getStyle( String id, int index )
    {
        List<Style> styleList = styles.get( id );
        // Returns null when the id has no list or index is past its end, for example index 1 on a
        // one-element list.
        if( styleList != null && styleList.size() > index )
            return styleList.get( index );
        else
            return null;
    }
    
    public Style getStyle( String id )
    {
        return getStyle( id, 0 );
    }
    
    /**
     * Writes a field named o holding an array, so jg must already be inside an open object. Each
     * non-empty style becomes one element; for example id btn with color=red gives
     * {"i":"btn","s":{"color":"red"}}. The order follows HashMap iteration. Generation errors are
     * printed and swallowed, so the output may be left incomplete.
     */
    public void writeJson( JsonGenerator jg )
    {
        try
        {
            jg.writeFieldName( "o" );
            jg.writeStartArray();
            for( String key: styles.keySet() )
            {
                List<Style> styleList = styles.get( key );
                if( styleList != null )
                {
                    for( Style style: styleList )
                    {
                        if( !style.isEmpty() )
                        {
                            jg.writeStartObject();
                            jg.writeStringField( "i", key );
                            jg.writeFieldName( "s" );
                            jg.writeStartObject();
                            for( String pKey: style.getKeys() )
                                jg.writeStringField( pKey, style.getProperty( pKey ) );
                            jg.writeEndObject();
                            jg.writeEndObject();
                        }
                    }
                }
            }
            jg.writeEndArray();
        }
        catch( JsonGenerationException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }
    
    public int getNumOfStyles( String id )
    {
        List<Style> styleList = styles.get( id );
        if( styleList != null )
            return styleList.size();
        else
            return 0;
    }
    
    /**
     * Any non-empty list makes the page non-empty, even one whose styles hold no properties; only
     * after that does the page-level style decide.
     */
    public boolean isEmpty()
    {
        for( String key: styles.keySet() )
        {
            List<Style> styleList = styles.get( key );
            if( styleList != null )
            {
                if( !styleList.isEmpty() )
                    return false;
            }
        }
        return style == null || style.isEmpty();
    }
    
    public Style getStyle()
    {
        return style;
    }

    public void setStyle( Style style )
    {
        this.style = style;
    }
    
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("\n--StylePage:");
    	sb.append(this.style);
    	sb.append("\n");
    	if(styles != null)
    	{
    		for(String key : styles.keySet())
    		{
    			sb.append("----Style:");
    			sb.append(key);
    			for(Style style : styles.get(key))
    			{
    				sb.append("---->");
    				sb.append(style);
    			}
    			sb.append("\n");
    		}
    	}
    	else
    	{
    		sb.append("----this page has NO Style objects----");
    	}
    	
    	return sb.toString();
    }
    
    public void setProperty( String propKey, String propValue )
    {
        if( this.style == null )
            this.style = new Style();
        this.style.addProperty( propKey, propValue );
    }
    
    public void removeProperty( String propKey )
    {
        if( this.style != null )
        {
            this.style.removeProperty( propKey );
            // A null key set from Style is taken to mean that no properties remain, and the
            // page-level style is then discarded.
            if( this.style.getKeys() == null )
                this.style = null;
        }
    }
    
    /**
     * Only direct children of pageObject are visited, and children that are pages are skipped; the
     * first style of each child's id is created if missing.
     */
    public void setPropertyOnAllObjects( VisuObject pageObject, String propKey, String propValue )
    {
        if( pageObject == null )
            return;
        List<VisuObject> objs = pageObject.getVisuObjects();
        if( objs != null )
        {
            for( VisuObject obj: objs )
            {
                if( obj.isPage() )
                    continue;
                Style style = getStyle( obj.getId() );
                if( style == null )
                {
                    style = new Style();
                    addStyle( obj.getId(), style );
                }
                style.addProperty( propKey, propValue );
            }
        }
    }
    
    /**
     * Clears the key from every style of every id, but leaves the page-level style untouched.
     */
    public void removePropertyOnAllObjects( String propKey )
    {
        if( styles == null || styles.keySet() == null )
            return;
        
        for( String key: styles.keySet() )
        {
            List<Style> objs = styles.get( key );
            if( objs != null )
            {
                for( Style style: objs )
                    style.removeProperty( propKey );
            }
        }
    }

    public void setProperty( String id, String propKey, String propValue )
    {
        Style style = getStyle( id );
        if( style == null )
        {
            style = new Style();
            addStyle( id, style );
        }
        style.addProperty( propKey, propValue );
    }
    
    public void removeProperty( String id, String propKey )
    {
        Style style = getStyle( id );
        if( style != null )
            style.removeProperty( propKey );
    }
}
