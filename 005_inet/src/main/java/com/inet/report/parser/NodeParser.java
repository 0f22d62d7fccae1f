package com.inet.report.parser;

import com.inet.annotations.PublicApi;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Interface that defines a parser that can be used within a chain of parsers. It receives the SAX events of the
 * elements it is responsible for and can return the next parser in the chain.
 *
 */
@PublicApi
public interface NodeParser
{

    /**
     * parses a element
     *
     * @param parentType the parent {@link ReportElementType}
     * @param qName The element type name.
     * @param atts The attributes attached to the element, if any.
     * @param parameters a temporary object holding references to used variables
     * @return the parser or null for the current parser
     * @throws FatalParserException in case of parsing errors
     */
    NodeParser parseElement( ReportElementType parentType, String qName, Attributes atts, Map<String, Object> parameters )
        throws FatalParserException;

    /**
     * parses accumulated character data
     *
     * @param chars the character data
     * @param parameters a temporary object holding references to used variables
     */
    void parseText( String chars, Map<String, Object> parameters );

    /**
     * parses the end of an element
     *
     * @param elementType the {@link ReportElementType} of the element
     * @param qName the element name
     * @param parameters a temporary object holding references to used variables
     * @throws FatalParserException in case of parsing errors
     */
    void parseEndElement( ReportElementType elementType, String qName, Map<String, Object> parameters ) throws FatalParserException;

    /**
     * @return <code>true</code> if the parser will receive a DOM representation of parsed XML node.
     */
    boolean isDOMParser();

    /**
     * Parses a DOM representation of an XML node.
     *
     * @param subNode the root node of the DOM-tree
     * @param parameters a temporary object holding references to used variables
     * @throws FatalParserException in case of parsing errors
     */
    void parseDOM( Node subNode, Map<String, Object> parameters ) throws FatalParserException;

}
