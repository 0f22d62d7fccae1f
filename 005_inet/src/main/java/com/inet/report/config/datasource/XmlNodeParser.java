package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * A simple sax parser to get an XmlNode tree.
 */
public class XmlNodeParser {

	private final ParserAdapter saxParser;

	/**
	 * root and current hold parse state, so one parser instance must not parse two documents at
	 * the same time.
	 */
	private XmlNode root = null;

	private XmlNode current = null;

	/**
	 * Constructor
	 *
	 * @throws Exception if the parser can not be created
	 */
	public XmlNodeParser() throws Exception {
		SAXParser parser = LoaderUtils.newSaxParserFactory().newSAXParser();
		this.saxParser = new ParserAdapter(parser.getParser());
		saxParser.setContentHandler(new TreeBuildingHandler());
	}

	/**
	 * Parse the given xml document and return its XmlNode tree.
	 *
	 * @param source An input stream with the xml document.
	 * @return The root node, or <code>null</code> if document is empty.
	 * @throws Exception if the document can not be read or parsed
	 */
	public XmlNode parse(InputStream source) throws Exception {
		try {
			// Resets state from an earlier parse so a reused parser builds a new tree.
			root = null;
			current = null;
			saxParser.parse(new InputSource(source));
			return this.root;
		} finally {
			// The stream is always closed, even when parsing fails.
			source.close();
		}
	}

	/**
	 *
	 * The content handler implementation.
	 *
	 */
	private class TreeBuildingHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Uses the local name, so namespace prefixes on tags and attributes are dropped.
			XmlNode node = new XmlNode(localName);
			for (int i = 0; i < attributes.getLength(); i++) {
				node.putAttribute(attributes.getLocalName(i), attributes.getValue(i));
			}
			if (current != null) {
				current.addChild(node);
			}
			current = node;
			// Only the first element opened becomes root; every later element hangs below it.
			if (root == null) {
				root = node;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// After the root element closes, current becomes null again.
			current = current.getParent();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text outside the root element would find current null; text within an element may
			// arrive in several chunks and is appended.
			current.appendText(ch, start, length);
		}
	}
}
