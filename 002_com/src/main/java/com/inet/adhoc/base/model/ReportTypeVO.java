package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Value object for a report template. Its key is the name, and it is empty only when both name and
 * URL are unset.
 */
public class ReportTypeVO extends BoundVO {

  /** Report type for empty report. */
  public static final int TYPE_EMPTY_REPORT = -1;

  /** Report type for empty report in landscape orientation. */
  public static final int TYPE_EMPTY_REPORT_LANDSCAPE = -2;

  private int id;
  private URL url;
  private String name;
  private String displayName;
  private byte[] thumbnail;

  /**
   * Constructor.
   * 
   * @param id unique id in that context
   * @param url that points to the report template
   * @param name unique name in that context
   */
  public ReportTypeVO( int id, URL url, String name ) {
    if( name == null ) {
      throw new IllegalArgumentException( "null argument 'name'" );
    }

    this.id = id;
    this.url = url;
    this.name = name;
    // The display name starts out equal to the name. Only readXMLElement can make the two differ.
    this.displayName = name;
  }

  /**
   * Constructor to fill attributes later, e.g. by {@link #readXMLElement(Element)}.
   */
  public ReportTypeVO() {
    super();
  }

  public int getId() {
    return id;
  }

  @Override
  public URL getURL() {
    return url;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * The locale is ignored, so every locale gets the same display name.
   */
  public String getDisplayName( Locale locale ) {
    return displayName;
  }

  /**
   * The thumbnail for the report type.
   *
   * @param thumbnail byte[]
   */
  public void setThumbnail( byte[] thumbnail ) {
    this.thumbnail = thumbnail;
  }

  /**
   * The thumbnail for the report type.
   * 
   * @return byte[]
   */
  public byte[] getThumbnail() {
    return thumbnail;
  }

  @Override
  public ReportTypeVO copy() {
    // The constructor resets the display name to the name, so it is set on the copy afterwards.
    // A null name throws here.
    ReportTypeVO rType = new ReportTypeVO( id, url, name );
    rType.displayName = displayName;

    // The thumbnail array is cloned so the copy and the original never share one mutable byte
    // array.
    rType.setThumbnail( this.thumbnail == null ? null : this.thumbnail.clone() );

    return rType;
  }

  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element result = document.createElement( AdHocXmlTag.ReportType.name() );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.id, String.valueOf( getId() ) );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.name, getName() );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.displayname, getDisplayName( locale ) );
    if( getURL() != null ) {
      AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.url, getURL().toString() );
    }

    if( thumbnail != null ) {
      // The thumbnail is written as a string in an unnamed CDATA child. readXMLElement finds it
      // again by taking the first CDATA child.
      result.appendChild( document.createCDATASection( AHBaseUtils.encodeArrayToString( thumbnail ) ) );
    }

    return result;
  }

  @Override
  public void readXMLElement( Element element ) {
    // A missing or non-numeric id attribute makes parseInt throw NumberFormatException.
    id = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.id ) );
    name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
    displayName = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.displayname );

    if( element.hasAttribute( AdHocXmlAttribute.url.name() ) ) {
      try {
        // A malformed URL is only logged. The url field then keeps its previous value instead of
        // failing the whole read.
        url = new URL( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.url ) );
      } catch( MalformedURLException e ) {
        AHBaseUtils.printStackTrace( e );
      }
    }

    NodeList children = element.getChildNodes();
    for( int i = 0; i < children.getLength(); i++ ) {
      if( children.item( i ) instanceof CDATASection ) {
        CDATASection cdata = (CDATASection)children.item( i );
        // Only the first CDATA child counts. If there is none, the thumbnail stays as it was.
        thumbnail = AHBaseUtils.decodeStringToArray( cdata.getData() );
        break;
      }
    }
  }

  @Override
  public Object getKey() {
    return getName();
  }

  @Override
  public String toString() {
    return "Report '" + getName() + "', location:" + getURL();
  }

  @Override
  public boolean isEmpty() {
    if( name == null && url == null ) {
      return true;
    }
    return false;
  }
}
