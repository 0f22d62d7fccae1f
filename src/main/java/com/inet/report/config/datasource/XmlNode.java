/*
 * Holds one parsed XML element: its tag name, its attributes in a Properties table, ordered text
 * pieces, child elements in an XmlNodeList and a link to the enclosing node. The loader in this
 * package reads each node's "name" and "value" attributes and walks getChildren, while
 * setAttribute and addChild are package-private, so only code in this package builds the tree.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Properties;

public final class XmlNode
{
    String tagName;

    private Properties attributes = new Properties( );

    private ArrayList valueParts = new ArrayList( );

    private XmlNodeList children = new XmlNodeList( );

    XmlNode parent;

    /**
     * One piece of element text, with a flag that decides whether getValue includes it.
     */
    public static final class ValuePart
    {
        public String text;

        public boolean includeInValue;
    }

    public XmlNode( XmlNode parent, String name )
    {
        this.tagName = name;
        this.parent = parent;
    }

    public final XmlNode getParent()
    {
        return parent;
    }

    public final String getAttribute( String name )
    {
        return attributes.getProperty( name );
    }

    public final String getTagName( )
    {
        return tagName;
    }

    final void addChild( XmlNode node )
    {
        children.add( node );
    }

    final void setAttribute( String key, String value )
    {
        // A repeated key replaces the earlier value, and a null key or value throws
        // NullPointerException from Properties.
        attributes.put( key, value );
    }

    public final XmlNodeList getChildren( )
    {
        return children;
    }

    private int valuePartCount( )
    {
        return valueParts.size( );
    }

    private ValuePart getValuePart( int i )
    {
        return (ValuePart)valueParts.get( i );
    }

    public final void addValuePart( String vp, boolean include )
    {
        ValuePart evp = new ValuePart( );
        evp.text = vp;
        evp.includeInValue = include;
        valueParts.add( evp );
    }

    /**
     * Joins only the flagged parts, in the order they were added; parts "a" (true), "b" (false)
     * and "c" (true) give "ac".
     */
    public final String getValue( )
    {
        StringBuffer vp = new StringBuffer( );
        for( int i = 0; i < valuePartCount( ); i++ )
        {
            ValuePart evp = getValuePart( i );
            if( evp.includeInValue )
            {
                vp.append( evp.text );
            }
        }
        return vp.toString( );
    }

    /**
     * Attribute values are not quoted, and the attribute order follows the Properties key set.
     */
    public final String toString( )
    {
        String ret = "<" + tagName + " ";
        Object[] pkeys = attributes.keySet( ).toArray( );
        for( int e = 0; e < pkeys.length; e++ )
        {
            ret = ret + pkeys[e] + "=" + attributes.get( pkeys[e] ) + " ";
        }

        ret = ret + ">";
        return ret;
    }
}
