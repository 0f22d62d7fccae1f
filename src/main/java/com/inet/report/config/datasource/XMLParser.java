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
 * A simple xml utility that parses a document into a tree of XMLNode objects.
 */
public class XMLParser
{
    private final ParserAdapter parserAdapter;

    private XMLNode root = null;

    private XMLNode current = null;

    /**
     * Create a new instance of the XMLParser
     * 
     * @throws Exception if the XML parser is not configured correctly.
     */
    public XMLParser() throws Exception
    {
        SAXParserFactory spf = BaseUtils.newSaxParserFactory();
        SAXParser saxParser = spf.newSAXParser();

        // The SAX1 parser is wrapped in a ParserAdapter so that events reach the SAX2 content
        // handler.
        this.parserAdapter = new ParserAdapter( saxParser.getParser() );
        this.parserAdapter.setContentHandler( new ContentHandler() );
    }

    /**
     * Parse the given input stream as a XML file and return the created xml node.
     * 
     * @param is the IS, will be closed always.
     * @return the created xml node
     * @throws Exception if some IO errors occur while parsing or any other exception
     */
    public XMLNode parseXML( InputStream is ) throws Exception
    {
        try {
            // Resetting root and current lets one parser be reused for several documents, but not
            // concurrently.
            this.root = null;
            this.current = null;
            this.parserAdapter.parse( new InputSource( is ) );
            return this.root;
        } finally {
            is.close();
        }
    }

    /**
     * The xml content handler for SAX parser.
     */
    private class ContentHandler extends DefaultHandler
    {
        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
         *      java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException
        {
            // The local name is used, so a prefixed tag is stored without its prefix.
            XMLNode node = new XMLNode( localName );
            for (int i = 0; i < atts.getLength(); i++) {
                node.addAttribute( atts.getLocalName( i ), atts.getValue( i ) );
            }
            // The first element becomes the root; each later one becomes a child of the element
            // still open.
            if (XMLParser.this.current != null) {
                XMLParser.this.current.addNode( node );
            }
            XMLParser.this.current = node;
            if (XMLParser.this.root == null) {
                XMLParser.this.root = node;
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
         *      java.lang.String)
         */
        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException
        {
            // After the root element closes, current becomes null again.
            XMLParser.this.current = XMLParser.this.current.getParent();
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters( char[] ch, int start, int length ) throws SAXException
        {
            // Text is added to the innermost open element, including whitespace between child
            // elements.
            XMLParser.this.current.appendValue( ch, start, length );
        }
    }

}
