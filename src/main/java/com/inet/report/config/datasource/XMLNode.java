package com.inet.report.config.datasource;

import java.util.Properties;

/**
 * One node from an xml document, the value must never be null.
 *
 */
public class XMLNode
{
    /**
     * Attributes keep no order, and adding an attribute again with the same name replaces its
     * value.
     */
    private final Properties attributes = new Properties();

    private final String name;

    private final StringBuilder value = new StringBuilder();

    private final XMLNodeList nodes = new XMLNodeList();

    /**
     * The parent is set only by addNode, so the root node's parent stays null; XMLParser uses this
     * to step back up.
     */
    private XMLNode parent;

    /**
     * @param name The name of the node
     */
    public XMLNode( String name )
    {
        this.name = name;
    }

    /**
     * @return the parent or null
     */
    XMLNode getParent()
    {
        return this.parent;
    }

    /**
     * Get an attribute value for the given name.
     * 
     * @param name The attribute name
     * @return The attribute value or null
     */
    public String getAttributeValue( String name )
    {
        return this.attributes.getProperty( name );
    }

    /**
     * @return The name of this node
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Add a node
     * 
     * @param node The node, must not be null
     */
    void addNode( XMLNode node )
    {
        node.parent = this;
        this.nodes.addNode( node );
    }

    /**
     * Add an attribute to this node.
     * 
     * @param name the name of the attribute
     * @param value the value of the attribute
     */
    void addAttribute( String name, String value )
    {
        this.attributes.put( name, value );
    }

    /**
     * @return The list of all subnodes
     */
    public XMLNodeList getSubNodes()
    {
        return this.nodes;
    }

    /**
     * Add a text value.
     * 
     * @param chars The chars, never null
     * @param offset The offset in the given char array
     * @param length The length which should read
     */
    public void appendValue( char[] chars, int offset, int length )
    {
        // Text may come in several chunks, so chunks are appended rather than replacing the value.
        this.value.append( chars, offset, length );
    }

    /**
     * @return The value of this node.
     */
    public String getValue()
    {
        return this.value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // For debugging only: the values are not quoted or escaped, so the result need not be
        // valid XML.
        String ret = "<" + this.name + " ";
        Object[] keys = this.attributes.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            ret += keys[i] + "=" + this.attributes.get( keys[i] ) + " ";
        }
        return ret + ">";
    }

}
