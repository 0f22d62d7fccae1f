package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * An XML reader that builds a tree of
 * {@link com.inet.report.config.datasource.ConfigElement} objects.
 */
public class ConfigXmlReader
{

  /** The SAX parser. */
  private final ParserAdapter saxParser;

  /** The root element. */
  private ConfigElement rootElement = null;

  /**
   * The current element.
   */
  private ConfigElement currentElement = null;

  /**
   * A SAX XML Reader that produces a tree containing
   * {@link com.inet.report.config.datasource.ConfigElement} objects.
   * 
   * @throws Exception When <code>SAXParser</code> creation fails.
   */
  public ConfigXmlReader() throws Exception
  {
    SAXParserFactory factory = BaseUtils.newSaxParserFactory();
    SAXParser p = factory.newSAXParser();
    // startElement reads localName rather than qName. As the handler's own documentation says,
    // localName is empty when namespace processing is off.
    saxParser = new ParserAdapter( p.getParser() );
    saxParser.setContentHandler( new TreeBuildingHandler() );
  }

  /**
   * Parses the given inputStream and returns the root
   * {@link com.inet.report.config.datasource.ConfigElement}.
   * 
   * @param inputStream The InputStream with xml-data
   * @return {@link com.inet.report.config.datasource.ConfigElement}
   * @throws Exception if an error occurs
   */
  public ConfigElement parse( InputStream inputStream ) throws Exception
  {
    try
    {
      // Parse state lives in fields shared with the handler. The reset allows reuse, but one
      // reader must not parse two streams at once.
      rootElement = null;
      currentElement = null;
      saxParser.parse( new InputSource( inputStream ) );
      return rootElement;
    }
    finally
    {
      // The stream is closed even when parsing fails, so callers must not use it afterwards.
      inputStream.close();
    }
  }

  /**
   * A SAX XML handler that builds an XML tree from the SAX-Events.
   */
  private class TreeBuildingHandler extends DefaultHandler
  {
    /**
     * Creates a <code>ConfigElement</code> for the element that started and
     * copies all attributes to the <code>ConfigElement</code>.
     * 
     * @param uri The Namespace URI, or the empty string if the element has no
     *          Namespace URI or if Namespace processing is not being performed
     * @param localName The local name (without prefix), or the empty string if
     *          Namespace processing is not being performed
     * @param qName The qualified name (with prefix), or the empty string if
     *          qualified names are not available
     * @param attributes The attributes attached to the element. If there are no
     *          attributes, it shall be an empty <code>Attributes</code> object
     * @throws SAXException any SAX exception
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
        throws SAXException
    {
      ConfigElement element = new ConfigElement( localName );

      for( int i = 0; i < attributes.getLength(); i++ )
      {
        // Attributes are stored under their local names, so two attributes that differ only in
        // prefix overwrite each other.
        element.addAttribute( attributes.getLocalName( i ), attributes.getValue( i ) );
      }

      // Every element after the first is attached to the innermost open element.
      if( currentElement != null )
      {
        currentElement.addChild( element );
      }
      currentElement = element;

      // Only the first element seen becomes the root.
      if( rootElement == null )
        rootElement = element;
    }

    /**
     * Makes the parent of the current element the current element.
     * 
     * @param uri the Namespace URI, or the empty string if the element has no
     *          Namespace URI or if Namespace processing is not being performed
     * @param localName the local name (without prefix), or the empty string if
     *          Namespace processing is not being performed
     * @param qName the qualified name (with prefix), or the empty string if
     *          qualified names are not available
     * @throws SAXException any SAX exception
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
      // After the root's end tag this becomes null. This relies on the parser reporting only
      // properly nested elements.
      currentElement = currentElement.getParent();
    }

    /**
     * Adds the given character sequence to the current
     * <code>ConfigElement</code>.
     * 
     * @param ch The characters from the XML document
     * @param start The start position in the array
     * @param length The number of characters to read from the array
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
      // Text goes to the innermost open element and can arrive in several chunks for one text run.
      currentElement.appendText( ch, start, length );
    }

  }

}
