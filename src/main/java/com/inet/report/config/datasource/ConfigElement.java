package com.inet.report.config.datasource;

import java.util.Properties;

/**
 * An XML Element representation to be used with a ConfigXmlReader.
 */
public class ConfigElement
{

  /** The Attributes. */
  private final Properties attributes;

  /** The element name. */
  private final String name;

  /** The element text. */
  private final StringBuilder text;

  /** The child elements. */
  private final ConfigElementList children;

  /** The parent of this element. */
  private ConfigElement parent;

  /**
   * Creates a new instance of ConfigElement with the specific tag name.
   * 
   * @param name the tag name of the element.
   */
  public ConfigElement( String name )
  {
    // Attributes are kept in Properties, so a repeated key replaces the earlier value.
    attributes = new Properties();
    text = new StringBuilder();
    children = new ConfigElementList();
    this.name = name;
  }

  /**
   * @return the parent ConfigElement or null if this element is the root.
   */
  ConfigElement getParent()
  {
    return parent;
  }

  /**
   * Gets the attribute value of the given key.
   * 
   * @param key The key
   * @return The value
   */
  public String getAttribute( String key )
  {
    // Returns null when the attribute is absent.
    return attributes.getProperty( key );
  }

  /**
   * Gets the tag name.
   * 
   * @return The tag name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Adds a child to this element.
   * 
   * @param element The child to be added
   */
  void addChild( ConfigElement element )
  {
    // The parent link lets ConfigXmlReader step back up on an end tag. An element added to two
    // parents keeps only the last one as its parent.
    element.parent = this;
    children.add( element );
  }

  /**
   * Add an attribute to this element.
   * 
   * @param key The key of the attribute
   * @param value The value of the attribute
   */
  void addAttribute( String key, String value )
  {
    // Properties rejects a null key or value with NullPointerException.
    attributes.put( key, value );
  }

  /**
   * @return the children
   * @see #addChild(ConfigElement)
   */
  public ConfigElementList getChildren()
  {
    return children;
  }

  /**
   * Adds text data to this element.
   * 
   * @param ch the text data
   * @param start the position in ch at which to start reading data
   * @param length the number of chars to be read from ch
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  public void appendText( char[] ch, int start, int length )
  {
    text.append( ch, start, length );
  }

  /**
   * Returns the value of this element, i.e. the text without the tags of any
   * children of this element.
   * 
   * @return the value of this element.
   */
  public String getValue()
  {
    // The text collects every chunk passed to appendText, including whitespace between child tags.
    return text.toString();
  }

  /**
   * return a String containing the tag name, as well as all attributes.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Attribute values are neither quoted nor escaped, so this string is not well-formed XML. An
    // example is <property name=x value=y >.
    String str = "<" + name + " ";
    Object[] keys = attributes.keySet().toArray();
    for( int i = 0; i < keys.length; i++ )
    {
      str += keys[i] + "=" + attributes.get( keys[i] ) + " ";
    }
    return str + ">";
  }

}
