package com.inet.report.config.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;

/**
 * little, dead simple XML parser. This parser assumes that the xml content is valid.
 * <p>
 * There are alot of limitations:
 * <ul>
 * <li>Only UTF8 encoded input is read correctly.
 * <li>No DTD validation
 * <li>No Schema
 * <li>No special features
 * </ul>
 * <p>
 * For complex XML parsing it is recommended to use a real parser
 * 
 */
public final class XmlParser {

	/**
	 * line of the current read char for debuging
	 */
	int line = 1;

	// colum of the current char
	int column = 1;
	
	// stack for all tags until the last root tag is closed.
	Stack tagStack = new Stack();

	// reader for the stream
	private Reader reader = null;
	
	// Root xml node, set for the root/first tag
	private XmlNode root = null;
	
	// Current xml node parsed.
	private XmlNode current = null;

	/**
	 * Read a char 
	 * @return the char
	 * @throws IOException an I/O Error occurs.
	 */
	private char readChar() throws IOException {
		// At end of stream, read() returns -1, which the char cast turns into 0xFFFF. parse stops
		// on that value.
		char side = (char) reader.read();
		if (side == '\n') {
			line++;
			column = 1;
		} else {
			column++;
		}
		return side;
	}
	
	/**
	 * replace tabs ant line feed with spaces.
	 * 
	 * @param xmlPart a xml part
	 * @return return normal space text
	 */
	private static String normalizeWhitespace(String xmlPart) {
		// For example, "a\t\n  b " becomes "a b". Tabs and line breaks become spaces, each pass
		// drops one space of a double space, and then the ends are trimmed.
		xmlPart = xmlPart.replace('\t', ' ');
		xmlPart = xmlPart.replace('\n', ' ');
		xmlPart = xmlPart.replace('\r', ' ');
		
		while (true) {
			int pos = xmlPart.indexOf("  ");
			if (pos != -1) {
				xmlPart = xmlPart.substring(0, pos) + xmlPart.substring(pos + 1);
			} else {
			    break;
			}
		}
		
		return xmlPart.trim();
	}
	
	/**
	 * Parse the xml and returns the root node.
	 * 
	 * @param inputStream the xml stream, the method close the stream after parsing.
	 * @return xml node root or null if no xml tags was found
	 * @throws IOException if reading or parsing fails
	 */
	public final XmlNode parse(InputStream inputStream) throws IOException {
		try {
			reader = new InputStreamReader(inputStream, "UTF8");

			root = null;
			current = null;
			
			// Text between tags is gathered here. It is whitespace-normalized and handed to the
			// current node when the next '<' is met.
			String value = "";
			while (true) {
	            char side = readChar();
	            if (side == -1 || side == (char)0xFFFF ) {
	                break;
	            }
				if (side == '<') {
					if (current != null) {
						//add old value
						current.addValuePart(normalizeWhitespace(value), false);
						value = "";
					}
					String markup = "" + readChar();
					// After "<!" only comments and CDATA sections are recognised. Other
					// declarations have their first characters consumed and no node is made.
					if (markup.equals("!")) {
						markup += readChar();
						markup += readChar();
						if (markup.equals("!--")) {
							skipComment();
						} else {
							markup += readChar();
							markup += readChar();
							markup += readChar();
							markup += readChar();
							markup += readChar();
							if (markup.equals("![CDATA[")) {
								readCData();
							}
						}
					} else if (markup.equals("?")) {
						skipProcessingInstruction();
					} else {
						// The already read "<" and first character are passed on so readTag sees
						// the whole tag.
						readTag("<" + markup);
					}
				} else {
					value += side;
				}
			}
			
			return root;
		} catch (Throwable t) {
			StringBuffer error = new StringBuffer();
			error.append("Error at line: " + line + " column: " + column + "\n");
			// path to root
			Stack stack = new Stack();
			XmlNode node = current;
			while (node != null) {
				stack.push(node.getTagName());
				node = node.getParent();
			}
			error.append("Path: ");
			while(!stack.isEmpty()) {
				error.append(stack.pop());
				if (!stack.isEmpty()) {
					error.append('/');
				}
			}
			error.append('\n');
			error.append("Cause: " + t);
			
			IOException ioe = new IOException(error.toString());
			ioe.initCause(t);

			throw ioe;
		} finally {
			// The stream is closed on success and failure alike.
			inputStream.close();			
		}
	}

	/**
	 * Reads the next character of a block that must be closed before the end of the stream.
	 *
	 * @param block the name of the block, for the error message
	 * @throws IOException IO Error or end of stream
	 */
	private char readCharBefore(String block) throws IOException {
		char side = readChar();
		if (side == (char)0xFFFF) {
			throw new IOException("Unexpected end of stream in " + block);
		}
		return side;
	}

	/**
	 * skip the comment
	 * 
	 * @throws IOException IO Error
	 */
	private void skipComment() throws IOException {
		//skip comment
		String value = "";
		while (!value.endsWith("-->")) {
			value += readCharBefore("comment");
		}
	}
	
	/**
	 * Skip the processing instruction 
	 * @return processing instruction as xml node
	 * @throws IOException IO Error
	 */
	private XmlNode skipProcessingInstruction() throws IOException {
		//skip description / processing instruction tags
		String value = "";
		while (!value.endsWith("?>")) {
			value += readCharBefore("processing instruction");
		}
		return new XmlNode(root, value);
	}

	/**
	 * read data from a CDATA block.
	 * @throws IOException IO Error
	 */
	private void readCData() throws IOException {
		//read CDATA block
		String value = "";
		while (!value.endsWith("]]>")) {
			value += readCharBefore("CDATA section");
		}
		// This drops the closing "]]>". CDATA text is kept raw and is not whitespace-normalized.
		value = value.substring(0, value.length() - 3);
		current.addValuePart(value, true);
	}

	/**
	 * Reads a start or end tag.
	 * @param read the already read start of the tag
	 * @throws IOException parsing error
	 */
	private void readTag(String read) throws IOException {
		//read the tag, but consider also quoted string
		String tag = read;
		boolean quote = false;
		// Double quotes are tracked so a '>' inside an attribute value does not end the tag.
		while (quote || !tag.endsWith(">")) {
			char side = readChar();
			tag += side;
			if (side == '"') {
				quote = !quote;
			}
		}
		tag = tag.trim();
		String xmlTag = tag.substring(1, tag.length() - 1).trim();
		String tagName;
		int pos = -1;
		for (int i = 0; pos == -1 && i < xmlTag.length(); i++) {
			if (Character.isWhitespace(xmlTag.charAt(i))) {
				pos = i;
			}
		}
		if (pos == -1) {
			tagName = xmlTag;
		} else {
			tagName = xmlTag.substring(0, pos);
		}
		if (tagName.endsWith("/")) {
			tagName = tagName.substring(0, tagName.length() - 1);
		}
		if (xmlTag.startsWith("/")) {
			//close tag
			String tagNameCache = (String) tagStack.pop();
			if (tagNameCache == null) {
				throw new IOException("Document already finished but found additional tag " + xmlTag);
			}
			if (!tagNameCache.equals(tagName.substring(1))) {
				throw new IOException("Expected closing tag for " + tagNameCache + " but found " + xmlTag);
			}
			current = current.getParent();
			
		} else {
			//open tag
			XmlNode node = new XmlNode(current, tagName);
			tagStack.push(tagName);

			// read attributes
			xmlTag = xmlTag.substring(pos+1);
			// Each pass takes the name before '=' and the value in the next pair of double quotes.
			// For example, a="1" b="2" gives a=1 and b=2.
			while ((pos = xmlTag.indexOf('=')) != -1) {
				String attrName = xmlTag.substring(0, pos).trim();
				int start = xmlTag.indexOf('"');
				int end = xmlTag.indexOf('"', start + 1);
				node.setAttribute(attrName, xmlTag.substring(start+1, end));
				xmlTag = xmlTag.substring(end + 1);
			}
			
			if (root == null) {
				root = node;
				current = root;
			} else {
				// current is null here once the parent chain has run out after the root element
				// was closed.
				if (current == null) {
					throw new IOException("Document already finished but found additional tag " + xmlTag);
				}
				current.addChild(node);
			}
			//check if empty tag: <tag />
			if (!xmlTag.endsWith("/")) {
				current = node;
			} else {
				//empty tag, don't wait for closing tag
				tagStack.pop();
			}
		}
	}
	
}
