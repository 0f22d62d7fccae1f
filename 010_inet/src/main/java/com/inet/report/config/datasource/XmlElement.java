/*
 * Node of the tree built by XmlParser, holding a name, attributes, accumulated text and children,
 * with a parent link used to climb back up while parsing.
 */
package com.inet.report.config.datasource;

import java.util.Properties;

public class XmlElement {

    private final Properties attributes;

    private final String name;

    private final StringBuilder text;

    private final XmlElementList children;

    private XmlElement parent;

    public XmlElement( String name ) {
        attributes = new Properties();
        text = new StringBuilder();
        children = new XmlElementList();
        this.name = name;
    }

    XmlElement getParent() {
        return parent;
    }

    public String getAttribute( String key ) {
        return attributes.getProperty( key );
    }

    public String getName() {
        return name;
    }

    /**
     * Setting parent here is what lets XmlParser return to this element when the child ends.
     */
    void addChild( XmlElement element ) {
        element.parent = this;
        children.add( element );
    }

    void addAttribute( String key, String value ) {
        attributes.put( key, value );
    }

    public XmlElementList getChildren() {
        return children;
    }

    /**
     * Text may arrive in several pieces, so each call appends rather than replaces.
     */
    public void appendText( char[] ch, int start, int length ) {
        text.append( ch, start, length );
    }

    public String getValue() {
        return text.toString();
    }

    /**
     * Debug form such as <Datasource name=Sales >, with unquoted values in the key order of the
     * Properties.
     */
    @Override
    public String toString() {
        String dummy = "<" + name + " ";
        Object[] keys = attributes.keySet().toArray();
        for( int i = 0; i < keys.length; i++ ) {
            dummy = dummy + keys[i] + "=" + attributes.get( keys[i] ) + " ";
        }
        return dummy + ">";
    }
}
