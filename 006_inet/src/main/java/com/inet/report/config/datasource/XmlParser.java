/*
 * Parses a stream with SAX into a tree of XmlElement nodes and returns its root. The inner handler
 * shares the root and current fields with the parser: each start tag makes a child of current and
 * becomes current, and each end tag steps back to the parent. Because of this shared state, an
 * instance runs one parse at a time.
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

public class XmlParser
{

	private final ParserAdapter xmlReader;

	private XmlElement root = null;

	private XmlElement current = null;

	private class ElementHandler extends DefaultHandler
	{

		@Override
		public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
                throws SAXException
		{
			// Attributes are stored under their local names.
			XmlElement e = new XmlElement( localName );
			for( int i = 0; i < atts.getLength(); i++ )
			{
				e.setAttribute( atts.getLocalName( i ), atts.getValue( i ) );
			}

			if( current != null )
			{
				current.addChild( e );
			}
			current = e;

			// Only the first start tag becomes root; every later element is its descendant.
			if( root == null )
			{
				root = e;
			}

		}

		@Override
		public void endElement( String namespaceURI, String localName, String qName ) throws SAXException
		{
			current = current.getParent();
		}

		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException
		{
			// All character data, including whitespace between tags, collects in the innermost
			// open element.
			current.appendText( ch, start, length );
		}

	}

	public XmlParser() throws Exception
	{
		SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
		SAXParser parser = factory.newSAXParser();
		xmlReader = new ParserAdapter( parser.getParser() );
		xmlReader.setContentHandler( new ElementHandler() );
	}

	/**
	 * reads the given stream and parses it as XML
	 * 
	 * @param is the stream that will be parsed
	 * @return the root element of the document or null
	 * @throws Exception if the parsing fails
	 */
	public XmlElement parse( InputStream is ) throws Exception
	{
		try
		{
			// The reset lets the instance be reused. The stream is closed even when parsing
			// throws.
			root = null;
			current = null;
			xmlReader.parse( new InputSource( is ) );
			return root;
		}
		finally
		{
			is.close();
		}
	}

}
