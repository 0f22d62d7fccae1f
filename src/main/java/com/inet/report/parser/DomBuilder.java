package com.inet.report.parser;

import com.inet.report.BaseUtils;

import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * DOM build helper
 *
 */
public class DomBuilder {

    private Document document;

    private Stack<Node> stack = new Stack<Node>();

    private Node root;

    /**
     * Creates the builder with an empty document
     */
    public DomBuilder() {
        try {
            document = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles the startElement method of the SAXHandler
     * 
     * @param uri  The namespace URI, or the empty string if the element has no namespace URI or if Namespace processing
     *             is not being performed
     * @param localName  The local name (without prefix), or the empty string if Namespace processing is not being
     *                   performed
     * @param qName  The qualified name (with prefix), or the empty string if qualified names are not available
     * @param atts  The attributes attached to the element. If there are no attributes, it shall be an empty Attributes
     *              object
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        Element element = null;

        element = document.createElement(qName);
        // The first element opened becomes the root; later ones are nested under the open element.
        if (stack.isEmpty()) {
            root = element;
        } else {
            stack.peek().appendChild(element);
        }

        for (int i = 0; i < atts.getLength(); i++) {
            // Attributes are copied by qualified name, matching the element created from qName.
            element.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        stack.push(element);
    }

    /**
     * Handles the endElement method of the SAXHandler
     * 
     * @param uri  The namespace URI
     * @param localName  The local name
     * @param qName  The qualified name
     */
    public void endElement(String uri, String localName, String qName) {
        // Ignores ends without an open element, so a stray end tag cannot underflow the stack.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    /**
     * Handles the characters method of the SAXHandler
     * 
     * @param chars  The characters from the XML document.
     * @param start  The start position in the array.
     * @param length  The number of characters to read from the array.
     */
    public void characters(char[] chars, int start, int length) {
        if (!stack.isEmpty()) {
            String s = new String(chars, start, length);
            Node curr = stack.peek();
            // Only text inside TextData elements is kept; other character data is dropped.
            if (curr.getNodeName().equals(ReportElementType.TextData.name())) {
                NodeList nl = curr.getChildNodes();
                // SAX may split text into several calls, so later chunks are appended to the
                // existing CDATA section.
                if (nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        if (nl.item(i) instanceof CDATASection) {
                            ((CDATASection)nl.item(i)).appendData(s);
                        }
                    }
                } else {
                    curr.appendChild(document.createCDATASection(s));
                }
            }
        }
    }

    /**
     * Check if there are any open elements. Can be used to check if a {@link #startElement(String, String, String, Attributes)} if
     * performed
     *
     * @return <code>true</code> if there are any open elements.
     */
    public boolean hasOpenElements() {
        return !stack.isEmpty();
    }

    /**
     * @return the root of the created document or <code>null</code>
     */
    public Node getNode() {
        return root;
    }

    /**
     * Reset the builder for next jobs
     */
    public void clear() {
        // The document itself is kept; old nodes stay in it but are no longer reachable through
        // root.
        stack.clear();
        root = null;
    }

}
