/*
 * Adapts a javax.xml.stream XMLStreamReader to the TreeDataStreamReader calls that the tree
 * parsers use, with each method passing straight through. close releases both the parser and the
 * underlying stream.
 */
package com.inet.report.database.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation for XmlDataFactory used to parse xml
 */
public class XmlStreamReader implements TreeDataStreamReader{

  private InputStream input;
  private XMLStreamReader parser;

  XmlStreamReader(@Nonnull InputStream input) throws XMLStreamException
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Coalescing delivers adjacent text as one CHARACTERS event, so scanValue receives a whole
    // value at once.
    factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    // External entities are not resolved while reading.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    parser = factory.createXMLStreamReader( input );

    this.input = input;
  }

  @Override
  public int next() throws XMLStreamException
  {
    return parser.next();
  }

  @Override
  public String getLocalName()
  {
    return parser.getLocalName();
  }

  @Override
  public Object getPrefix()
  {
    return parser.getPrefix();
  }

  @Override
  public String getText()
  {
    return parser.getText();
  }

  @Override
  public void close() throws XMLStreamException, IOException
  {
    parser.close();
    input.close();
  }

  @Override
  public String getAttributeValue( String attr )
  {
    // A null namespace URI matches the attribute by local name only.
    return parser.getAttributeValue( null, attr );
  }

  @Override
  public String getNamespaceURI()
  {
    return parser.getNamespaceURI();
  }
}
