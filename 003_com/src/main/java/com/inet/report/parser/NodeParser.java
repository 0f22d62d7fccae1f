package com.inet.report.parser;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This interface is used to parse an element in the report file.
 * 
 *
 */
public interface NodeParser {

    /**
     * Called if a node in the report xml file must be parsed. Return this if the same class can parse the subnodes too.
     * 
     * @param parent the {@link ReportElementType parent} type if known
     * @param node the name of the node to parse
     * @param attributes the attributes of the node
     * @param context a map containing the context of the parsing
     * @return instance to use, or null if the elements of this element should not be parsed
     * @throws FatalParserException A fatal error occurs thrown by the implementations
     */
    public NodeParser parseElement(ReportElementType parent, String node, Attributes attributes, Map<String, Object> context)
            throws FatalParserException;

    /**
     * This method is called if a text appears in the xml.
     * 
     * @param text the text to process
     * @param context a map containing the context of the parsing
     */
    public void parseText(String text, Map<String, Object> context);

    /**
     * Whenever {@link #parseElement(ReportElementType, String, Attributes, Map)} returns not null, this method is
     * called.
     * 
     * @param parent the {@link ReportElementType parent} type if known
     * @param localName the local name without prefix, or the empty string if Namespace processing is not being
     *        performed
     * @param context a map containing the context of the parsing
     * @throws FatalParserException A fatal error occurs thrown by the implementations
     */
    public void parseEndElement(ReportElementType parent, String localName, Map<String, Object> context) throws FatalParserException;

    /**
     * You must return true if you use the DOMParser
     * 
     * @return true -> the element is passed as DOM tree to {@link #parseDOM(Node, Map)}
     */
    public boolean isDOMParser();

    /**
     * This method is called with the DOM-Tree if the {@link #isDOMParser()} is true
     * 
     * @param aNode The DOM-Tree of the Element. The root of the aNode is the current Element
     * @param context the context map
     * @throws FatalParserException A fatal error occurs thrown by the implementations
     */
    public void parseDOM(Node aNode, Map<String, Object> context) throws FatalParserException;
}
