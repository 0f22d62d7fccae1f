/*
 * Describes one column by a name, an integer type, an optional list of pattern strings and an
 * optional index into that list, and writes it to and reads it from a DOM element whose tag and
 * attribute names come from CSVPropsVO.XMLTags. getXMLElement emits a column element with a type
 * attribute, a CDATA name child and, when patterns exist, a patterns child holding one CDATA
 * pattern element per entry. readXMLElement parses that same shape back, so the two methods must
 * keep the same tags and nesting. equals compares all four fields, which is why reading normalises
 * an empty pattern list to null.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.CSVPropsVO.XMLTags;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A description of a column.
 *
 */
public class ColumnDescription implements XMLSerializable
{
  private String name;
  /**
   * Starts at -1 until set or read; it is always written as the type attribute, so -1 round-trips
   * as "-1".
   */
  private int type = -1;
  private List<String> patterns;
  /**
   * -1 means no pattern is chosen; any negative value is left out of the XML, and reading keeps
   * the current value when the attribute is absent.
   */
  private int usePattern = -1;

  /**
   * @return Returns the name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name
   *          The name to set.
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * @return Returns the type.
   */
  public int getType()
  {
    return type;
  }

  /**
   * @param type
   *          The type to set.
   */
  public void setType( int type )
  {
    this.type = type;
  }

  /**
   * @return Returns the patterns.
   */
  public List<String> getPatterns()
  {
    return patterns;
  }

  /**
   * @param patterns
   *          The patterns to set.
   */
  public void setPatterns( List<String> patterns )
  {
    this.patterns = patterns;
  }

  /**
   * @return Returns the usePattern.
   */
  public int getUsePattern()
  {
    return usePattern;
  }

  /**
   * @param usePattern
   *          The usePattern to set.
   */
  public void setUsePattern( int usePattern )
  {
    this.usePattern = usePattern;
  }

  public Element getXMLElement( Document document, Locale locale )
  {
    Element element = document.createElement( XMLTags.column.name() );
    element.setAttribute( XMLTags.type.name(), Integer.toString( type ) );
    if( usePattern >= 0 )
    {
      element.setAttribute( XMLTags.patternindex.name(), Integer.toString( usePattern ) );
    }

    Element name = document.createElement( XMLTags.name.name() );
    // The name is stored as CDATA because readXMLElement reads it back by casting the first child
    // of the name element to CDATASection.
    name.appendChild( document.createCDATASection( this.name ) );
    element.appendChild( name );

    // A null list writes no patterns element, while an empty list writes an empty one; reading
    // either form yields null.
    if( patterns != null )
    {
      Element pattern = document.createElement( XMLTags.patterns.name() );
      element.appendChild( pattern );
      for( String string : patterns )
      {
        Element adetail = document.createElement( XMLTags.pattern.name() );
        adetail.appendChild( document.createCDATASection( string ) );
        pattern.appendChild( adetail );
      }
    }
    return element;
  }

  public void readXMLElement( Element element )
  {
    // An element with any other tag leaves this object unchanged.
    if( !element.getNodeName().equals( XMLTags.column.name() ) )
    {
      return;
    }
    // A missing type attribute gives an empty string, which Integer.parseInt rejects with
    // NumberFormatException.
    type = Integer.parseInt( element.getAttribute( XMLTags.type.name() ) );
    if( element.hasAttribute( XMLTags.patternindex.name() ) )
    {
      usePattern = Integer.parseInt( element.getAttribute( XMLTags.patternindex.name() ) );
    }
    // A fresh list replaces any earlier patterns, so reading into a reused object does not append
    // to old entries.
    patterns = new ArrayList<String>();
    // read all details
    NodeList list = element.getChildNodes();
    for( int i = 0; i < list.getLength(); i++ )
    {
      Node sub = list.item( i );
      XMLTags tag = XMLTags.getTag( sub );
      if( !( sub instanceof Element ) )
      {
        continue;
      }

      switch( tag )
      {
        case name:
          name = ( (CDATASection)sub.getFirstChild() ).getData();
          break;
        case patterns:
          NodeList clist = sub.getChildNodes();
          for( int ci = 0; ci < clist.getLength(); ci++ )
          {
            Node csub = clist.item( ci );
            XMLTags ctag = XMLTags.getTag( csub );
            // Only pattern children are collected, in document order; other children of patterns
            // are skipped.
            if( ctag == XMLTags.pattern )
            {
              patterns.add( ( (CDATASection)csub.getFirstChild() ).getData() );
            }

          }
          break;
      }
    }
    // An empty list becomes null so that a read object equals one whose patterns were never set.
    if( patterns.size() == 0 )
    {
      patterns = null;
    }
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof ColumnDescription == false )
    {
      return false;
    }
    ColumnDescription data = ( (ColumnDescription)obj );
    if( !name.equals( data.name ) )
    {
      return false;
    }
    if( type != data.type )
    {
      return false;
    }
    if( usePattern != data.usePattern )
    {
      return false;
    }
    // Both lists must be null or both non-null before their contents are compared; a null and an
    // empty list are unequal.
    if( patterns == null ? data.patterns != null : data.patterns == null )
    {
      return false;
    }
    if( patterns != null && !patterns.equals( data.patterns ) )
    {
      return false;
    }
    return true;
  }
}
