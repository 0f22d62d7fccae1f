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
 * Info about the type of the report
 */
public class ReportTypeVO extends BoundVO {

  // empty report
  public static final int        TYPE_EMPTY_REPORT           = -1;

  // empty report (for landscape)
  public static final int        TYPE_EMPTY_REPORT_LANDSCAPE = -2;

  private int                    id;

  private URL                    url;

  private String                 name;

  private String                 displayName;

  private byte[]                 thumbnail;

  /**
   * @param id The id of the report type
   * @param url The url of the report type, used to get the report template (*.mrt)
   * @param name Name of the report type, e.g. "phonenumber"
   */
  public ReportTypeVO( int id, URL url, String name ) {
    // url and name are required because getXMLElement calls getURL().toString() and getKey returns
    // the name.
    if( url == null || name == null ) {
      throw new IllegalArgumentException( "null argument " + ( url == null ? "'url'" : "'name'" ) );
    }

    this.id = id;
    this.url = url;
    this.name = name;
    // The display name starts equal to the name; only readXMLElement can make them differ.
    this.displayName = name;
  }

  public ReportTypeVO() {
    //for parsing
  }

  /**
   * @return The id of the report type
   */
  public int getId() {
    return id;
  }

  /**
   * @return The url of the report type, used to get the report template (*.mrt)
   */
  @Override
  public URL getURL() {
    return url;
  }

  /**
   * @return Name of the report type, e.g. "phonenumber"
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return the name of the report type, e.g. phonenumber
   */
  public String getDisplayName(Locale locale) {
    // The locale is ignored; the stored display name is returned.
    return displayName;
  }

  /**
   * @param thumbnail the thumbnail bytes
   */
  public void setThumbnail( byte[] thumbnail ) {
    this.thumbnail = thumbnail;
  }

  /**
   * @return the thumbnail bytes
   */
  public byte[] getThumbnail() {
    return thumbnail;
  }

  /**
   * Create a copy of this object, the thumbnail bytes are cloned
   * 
   * @return copy
   */
  @Override
  public ReportTypeVO copy() {
    // The constructor resets displayName to name, so the display name is set on the copy afterwards.
    ReportTypeVO copy = new ReportTypeVO( id, url, name );
    copy.displayName = displayName;
    copy.setThumbnail( thumbnail == null ? null : thumbnail.clone() );
    return copy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element element = document.createElement( AdHocXmlTag.ReportType.name() );
    AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.id, String.valueOf( getId() ) );
    AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.name, getName() );
    AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.displayname, getDisplayName(locale) );
    AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.url, getURL().toString() );
    if( thumbnail != null ) {
      element.appendChild( document.createCDATASection( AHBaseUtils.encodeArrayToString( thumbnail ) ) );
    }
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement( Element element ) {
    this.id = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.id ) );
    this.name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
    this.displayName = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.displayname );
    try {
      // A malformed URL is only logged and url stays unchanged, possibly null, so a later
      // getXMLElement would fail.
      this.url = new URL( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.url ) );
    } catch( MalformedURLException e ) {
      AHBaseUtils.printStackTrace( e );
    }
    NodeList list = element.getChildNodes();
    for( int i = 0; i < list.getLength(); i++ ) {
      // Only the first CDATA child is taken as the thumbnail.
      if( list.item( i ) instanceof CDATASection ) {
        this.thumbnail = AHBaseUtils.decodeStringToArray( ( (CDATASection)list.item( i ) ).getData() );
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getKey() {
    // The name serves as the key, so two report types with the same name share a key even if their
    // ids differ.
    return getName();
  }
}
