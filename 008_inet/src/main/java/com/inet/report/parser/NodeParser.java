package com.inet.report.parser;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * XML-Parser interface
 */
public interface NodeParser {
  
  /**
   * Gets the node for parse.
   * 
   * @return the node
   * @throws ElementParseException thrown if parsing fails
   */
  public NodeParser parseElement( ReportElement parent, String qName, Attributes atts, Map<Object, Object> parameter) throws ElementParseException;

  public void parseText( String text, Map<Object, Object> parameter );
  
  public void parseEndElement( ReportElement parent, String qName, Map<Object, Object> parameter) throws ElementParseException;
  
  /**
   * Tells whether this parser takes its input as a whole DOM node through parseDOM instead of the
   * element, text and end-element callbacks.
   */
  public boolean isDOMParser();
  
  public void parseDOM( Node item, Map<Object, Object> parameter) throws ElementParseException;
}
