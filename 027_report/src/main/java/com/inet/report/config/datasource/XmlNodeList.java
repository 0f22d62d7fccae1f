package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A simple class to hold a list of element nodes.
 */
public final class XmlNodeList
{
    /**
     * Keeps nodes in insertion order.
     */
    ArrayList nodes = new ArrayList( );

    public final void add( XmlNode node )
    {
        nodes.add( node );
    }

    public final Iterator iterator( )
    {
        return nodes.iterator( );
    }

    public final int size( )
    {
        return nodes.size( );
    }

    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
     */
    public final XmlNode get( int index )
    {
        return (XmlNode)nodes.get( index );
    }

} // XmlNodeList
