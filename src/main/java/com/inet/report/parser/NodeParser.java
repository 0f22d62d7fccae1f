package com.inet.report.parser;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A node parser specific to one XML-Object (i.e. FontColor). XMLObjects are objects that are defined through
 * one XML-Node within the report (i.e. Width of the form) and not XMLContainer at which XMLTags dominate.
 * <p>
 * This container gets initialized and is called by the ParserXML automatically (it chooses the appropriate NodeParser).
 * The parsing is performed in 3 steps.
 * <p>
 * The 3 different steps the SAX-Parser executes: parseElement(...), parseText(...), parseEndElement(...).
 * Depending on a given tag the parseElement(...) method is called. It is guaranteed that the same number of parseElement(...)
 * and parseEndElement(...) are called hierarchically. Between them may be parseText(...) calls or
 * additional parseElement(...)/parseEndElement(...) pairs.
 * <p>
 *
 */
public interface NodeParser {

    /**
     * Called if the parser handles tags by the SAX "startElement" event. This can be used as a quick way to
     * parse only interesting information. If the returned value is not null, this parser is send to next level (so endElement and text event)
     * 
     * @param groupTag the current group tag which is the parent of the tag
     * @param tag the current tag
     * @param atts the xml attributes for this tag
     * @param report the report instance
     * @return a NodeParser for this tag or null to let the parserXML do the parsing (depends on {@link #isDOMParser()})
     * @throws FatalParserException is thrown if the element could not be processed. Its recommend for new code to throw ReportExceptions in this case.
     */
    public NodeParser parseElement( XMLTag groupTag, String tag, Attributes atts, Map<String, Object> report ) throws FatalParserException;

    /**
     * Called by SAX if a CDATA event occurs. The CDATA event can occur several times for the same tag. To decide what needs to be done in what case
     * <code>s<code> normally have some if conditions like
     *
     * <code><pre>
     * if(s.startWith("&lt;some tag&gt;"){
     *     // do something
     * }
     * </pre></code>
     *
     * @param s the Data that was parsed
     * @param report the report instance
     */
    public void parseText( String s, Map<String, Object> report );

    /**
     * Called if the parser handles tags by the SAX "endElement" event.
     *
     * @param parent the {@link XMLTag} of the parent
     * @param name the name of the {@link XMLTag}
     * @param report the report instance
     * @throws FatalParserException is thrown if the element could not be processed. Its recommend for new code to throw ReportExceptions in this case.
     */
    public void parseEndElement( XMLTag parent, String name, Map<String, Object> report ) throws FatalParserException;

    /**
     * If true {@link #parseDOM(Node, Map)} is called.
     * 
     * @return Return true if the DOM should be used for this parser
     */
    public boolean isDOMParser();

    /**
     * The DOM is created and then passed to the parser
     * 
     * @param node the dom with the tag that is handled by this parser
     * @param report the report instance
     * @throws FatalParserException is thrown if the element could not be processed. Its recommend for new code to throw ReportExceptions in this case.
     */
    public void parseDOM( Node node, Map<String, Object> report ) throws FatalParserException;
}
