/*
 * Parses an XML stream into a tree of XmlElement objects and returns its root. A SAX handler
 * attaches each started element to the current one and makes it current, and each end tag moves
 * back to the parent, so the tree follows the document nesting. The root and current element are
 * fields shared by parse and the handler, reset at the start of each parse.
 */
package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Simple SAX based parser that builds a tree of XmlElement objects.
 */
public class XmlParser {

    /**
     * Default handler to receive XML parse events.
     */
    private class ElementHandler extends DefaultHandler {

        @Override
        public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException {
            XmlElement element = new XmlElement( localName );
            for( int i = 0; i < atts.getLength(); i++ ) {
                element.addAttribute( atts.getLocalName( i ), atts.getValue( i ) );
            }
            if( currentElement != null ) {
                currentElement.addChild( element );
            }
            currentElement = element;
            // The first element started becomes the root returned by parse.
            if( rootElement == null ) {
                rootElement = currentElement;
            }
        }

        @Override
        public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
            currentElement = currentElement.getParent();
        }

        @Override
        public void characters( char[] ch, int start, int length ) throws SAXException {
            // Character data, including whitespace between child elements, is added to the element
            // currently open.
            currentElement.appendText( ch, start, length );
        }
    }

    private final ParserAdapter reader;

    private XmlElement rootElement = null;

    private XmlElement currentElement = null;

    public XmlParser() throws Exception {
        SAXParserFactory spf = LoaderUtils.newSaxParserFactory();
        SAXParser saxParser = spf.newSAXParser();
        // The SAX1 parser is wrapped in a ParserAdapter so it can report SAX2 content events to
        // ElementHandler.
        reader = new ParserAdapter( saxParser.getParser() );
        reader.setContentHandler( new ElementHandler() );
    }

    public XmlElement parse( InputStream is ) throws Exception {
        try {
            rootElement = null;
            currentElement = null;
            reader.parse( new InputSource( is ) );
        } finally {
            // The stream is closed even when parsing fails.
            is.close();
        }
        return rootElement;
    }
}
