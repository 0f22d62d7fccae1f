package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;

import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates information about one report (zipped xml data and its file name)
 */
public class ReportInfoVO extends VO {

  private byte[] zippedXmlData;

  private String fileName;

  /**
   * The set of valid attributes to describe a report's data in xml
   */
  enum ReportInfoAttribute {
    filename, zipdata;
  }

  /**
   * @param zippedXmlData The zipped xml data of the report
   * @param fileName The file name
   */
  public ReportInfoVO( byte[] zippedXmlData, String fileName ) {
    this.zippedXmlData = zippedXmlData;
    this.fileName = fileName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    // The root tag is reportData; readXMLElement ignores elements with any other name.
    Element element = document.createElement( AdHocXmlTag.reportData.name() );

    //add the file name
    if( fileName != null ) {
      Element filenameElement = document.createElement( ReportInfoAttribute.filename.name() );
      element.appendChild( filenameElement );
      filenameElement.appendChild( document.createCDATASection( fileName ) );
    }

    if( zippedXmlData != null ) {
      Element zipData = document.createElement( ReportInfoAttribute.zipdata.name() );
      // The bytes are written as a nested element below zipdata, and readXMLElement expects that
      // element to be the first child.
      zipData.appendChild( new XMLSerializableByteArray( zippedXmlData ).getXMLElement( document, locale ) );
      element.appendChild( zipData );
    }
    return element;
  }

  /**
   * Get the attribute for the name of the given node
   * 
   * @param node
   * @return the matching attribute or null if the name is unknown
   */
  private static ReportInfoAttribute parseAttribute( Node node ) {
    String name = node.getNodeName();
    try {
      // valueOf throws for text nodes (#text) and unknown names, and those are turned into null so
      // the caller skips them.
      return ReportInfoAttribute.valueOf( name );
    } catch( Exception e ) {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement( Element element ) {
    if( !element.getNodeName().equals( AdHocXmlTag.reportData.name() ) ) {
      return;
    }
    NodeList infos = element.getChildNodes();
    for( int i = 0; i < infos.getLength(); i++ ) {
      Node item = infos.item( i );
      ReportInfoAttribute attribute = parseAttribute( item );
      if( item instanceof Element && attribute != null ) {
        switch( attribute ) {
          case filename:
            // Assumes the first child is a CDATA section, as getXMLElement writes it; plain text
            // content would cause a ClassCastException.
            fileName = ( (CDATASection)item.getFirstChild() ).getData();
            break;
          case zipdata:
            XMLSerializableByteArray array = new XMLSerializableByteArray( null );
            array.readXMLElement( (Element)item.getFirstChild() );
            zippedXmlData = array.getValue();
            break;
        }
      }
    }
  }

  /**
   * @return the file name of this report
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @return the zipped xml data of this report
   */
  public byte[] getZippedXmlData() {
    return zippedXmlData;
  }
}
