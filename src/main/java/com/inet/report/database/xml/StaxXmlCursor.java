package com.inet.report.database.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of XmlCursor using stax.
 *
 */
public class StaxXmlCursor implements XmlCursor {

  private InputStream inputStream;
  private XMLStreamReader parser;
  
  /**
   * @param inputStream the xml data
   * @throws XMLStreamException 
   */
  StaxXmlCursor(@Nonnull InputStream inputStream) throws XMLStreamException {
    XMLInputFactory f = XMLInputFactory.newInstance();
    // Coalescing merges adjacent text and CDATA into one CHARACTERS event, so scanValue gets the
    // whole text at once.
    f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    try {
      // do not resolve external entities
      f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    } catch (IllegalArgumentException e) {
      // property not supported by this implementation
    }
    parser = f.createXMLStreamReader(inputStream);
    this.inputStream = inputStream;
  }

  /* (non-Javadoc)
   * @see com.inet.report.database.xml.XmlCursor#next()
   */
  @Override
  public int next() throws XMLStreamException {
    return parser.next();
  }

  /* (non-Javadoc)
   * @see com.inet.report.database.xml.XmlCursor#getLocalName()
   */
  @Override
  public String getLocalName() {
    return parser.getLocalName();
  }

  /* (non-Javadoc)
   * @see com.inet.report.database.xml.XmlCursor#getText()
   */
  @Override
  public String getText() {
    return parser.getText();
  }

  @Override
  public void close() throws XMLStreamException, IOException {
    parser.close();
    inputStream.close();
  }

  /* (non-Javadoc)
   * @see com.inet.report.database.xml.XmlCursor#getAttribute(java.lang.String)
   */
  @Override
  public String getAttribute(String name) {
    // A null namespace matches the attribute by local name only, whatever its namespace.
    return parser.getAttributeValue(null, name);
  }

  /* (non-Javadoc)
   * @see com.inet.report.database.xml.XmlCursor#getNamespaceURI()
   */
  @Override
  public String getNamespaceURI() {
    return parser.getNamespaceURI();
  }

}
