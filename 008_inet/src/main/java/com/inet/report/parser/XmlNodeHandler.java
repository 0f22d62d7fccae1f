/*
 * Runs a SAX parse over a byte buffer and routes element events to a stack of NodeParsers.
 * parseDocument seeds stackNodes with the caller's parser. On each start tag the top parser may
 * return a child parser, which stays on top until an element of the same ReportElement closes. A
 * parser reporting isDOMParser gets its whole subtree at once through DomTreeBuilder and parseDOM,
 * and TextData content is buffered for parseText. tagStack holds the open elements flagged dom,
 * and its top is passed to parsers as the enclosing tag; reset clears all this state after every
 * parse.
 */
package com.inet.report.parser;

import com.inet.report.BaseUtils;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * This class is used to read Xml piecewise and pass its elements to
 * {@link NodeParser}s. This class is not Thread safe.
 * 
 */
public class XmlNodeHandler extends DefaultHandler
{

    /**
     * The factory is static and shared by all instances; each parse asks it for a new SAXParser.
     */
    private static SAXParserFactory saxParserFactory = BaseUtils.createSAXParserFactory();

    /**
     * While this builder has open elements, it takes every event before any other handling in
     * startElement, endElement and characters.
     */
    private DomTreeBuilder domBuilder = new DomTreeBuilder();

    /**
     * Holds StackNode entries. The top entry's parser receives element, text and end events; the
     * bottom one is the parser given to parseDocument.
     */
    private Stack stackNodes = new Stack();

    /**
     * Holds only ReportElements whose isDom is true, in nesting order. currentTag returns its top,
     * or null when it is empty.
     */
    private Stack tagStack = new Stack();

    /**
     * True after a TextData start tag outside DOM collection; only then does characters keep text.
     */
    private boolean inTextData = false;

    /**
     * Reused for each TextData element and cleared at its start tag, because SAX may deliver one
     * text run in several characters calls.
     */
    private StringBuilder textBuffer = new StringBuilder( 1024 );

    /**
     * The map provided to the NodeParser.
     */
    private final Map contextMap;

    public XmlNodeHandler()
    {
        // Passing null makes the other constructor create a new HashMap.
        this( null );
    }

    /**
     * Create a SAXParser that uses the given map to store attributes while
     * parsing {@link NodeParser}s. The map is cleared when parsing has
     * finished.
     * 
     * @param map the map to use, created if null
     */
    public XmlNodeHandler( Map map )
    {
        if( map == null )
        {
            this.contextMap = new HashMap();
        }
        else
        {
            this.contextMap = map;
        }
    }

    public static XmlNodeHandler create()
    {
        XmlNodeHandler saxParser = new XmlNodeHandler();
        return saxParser;
    }

    public void parseDocument( NodeParser nodeParser, ReportElement tag, byte[] buffer ) throws ReportException
    {
        // A null parser or tag and a null or empty buffer are rejected before parsing starts.
        // Failures during the parse itself are caught in parseBytes and printed, not thrown to the
        // caller.
        if( nodeParser == null )
        {
            throw EngineReportExceptionFactory.createReportException( null, "InvalidArgument nodeParser" ); //$NON-NLS-1$
        }
        if( tag == null )
        {
            throw EngineReportExceptionFactory.createReportException( null, "InvalidArgument tag" ); //$NON-NLS-1$
        }
        if( buffer == null || buffer.length == 0 )
        {
            throw EngineReportExceptionFactory.createReportException( null, "InvalidArgument buffer" ); //$NON-NLS-1$
        }

        // The root StackNode carries tag, so it is popped when an element of that ReportElement
        // ends.
        stackNodes.push( new StackNode( nodeParser, tag ) );

        parseBytes( buffer );

    }

    private void parseBytes( byte[] buffer )
    {
        try
        {
            ByteArrayInputStream is = new ByteArrayInputStream( buffer );
            InputSource inputSource = new InputSource( is );

            SAXParser saxParser = saxParserFactory.newSAXParser();
            // The SAX1 parser is wrapped in a ParserAdapter so this handler receives SAX2
            // callbacks with namespace and local names.
            ParserAdapter parser = new ParserAdapter( saxParser.getParser() );
            parser.setContentHandler( this );

            parser.parse( inputSource );
        }
        catch( Exception e )
        {
            // Every failure ends here, including the SAXException that wraps an
            // ElementParseException, and is only printed.
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            // reset runs whether or not parsing succeeded and also empties contextMap. Values
            // parsers stored there are gone once parseDocument returns.
            reset();
        }
    }

    @Override
    public void startElement( String namespaceUri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        try
        {
            if( domBuilder.isBuilding() )
            {
                domBuilder.appendStartElement( namespaceUri, localName, qName, attributes );
                return;
            }

            NodeParser newParser;
            // do not process inner TextData entries
            ReportElement tag = ReportElement.fromName( localName );
            // Any other start tag sets the flag back to false, so an element nested in TextData
            // stops text collection.
            inTextData = ReportElement.TextData == tag;
            if( inTextData )
            {
                textBuffer.setLength( 0 );
                return;
            }

            NodeParser parser = ( (StackNode)stackNodes.peek() ).parser;
            // currentTag is read before this element's own tag is pushed, so the parser sees the
            // enclosing dom element. For example, with tagStack holding CommonProperties, a Field
            // start tag is passed CommonProperties.
            newParser = parser.parseElement( currentTag(), localName, attributes, contextMap );

            if( newParser != null )
            {
                // The StackNode remembers the tag so endElement pops this parser when a matching
                // element closes.
                stackNodes.push( new StackNode( newParser, tag ) );
                if( newParser.isDOMParser() )
                {
                    // The element that created a DOM parser becomes the root of the tree, so every
                    // later event goes to domBuilder until that element ends.
                    domBuilder.appendStartElement( namespaceUri, localName, qName, attributes );
                }
            }
            if( tag != null && tag.isDom() )
            {
                tagStack.push( tag );
            }
        }
        catch( ElementParseException e )
        {
            // Wrapping in SAXException stops the SAX parse; other exceptions below are printed and
            // parsing goes on.
            throw new SAXException( e );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    private ReportElement currentTag()
    {
        ReportElement lastDomTag = null;
        if( !tagStack.isEmpty() )
        {
            lastDomTag = (ReportElement)tagStack.peek();
        }
        return lastDomTag;
    }

    @Override
    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException
    {
        try
        {
            if( domBuilder.isBuilding() )
            {
                domBuilder.appendEndElement( namespaceURI, localName, qName );
                // The builder's stack empties when the root element closes. Only then is the
                // finished tree handed to the parser that started it, and that parser is popped.
                if( !domBuilder.isBuilding() )
                {
                    StackNode pop = (StackNode)stackNodes.pop();
                    pop.parser.parseDOM( domBuilder.getRoot(), contextMap );
                }
                return;
            }

            if( ReportElement.TextData.name().equals( localName ) )
            {
                inTextData = false;
                NodeParser parser = ( (StackNode)stackNodes.peek() ).parser;
                // All text buffered since the TextData start tag reaches the current top parser in
                // a single parseText call.
                parser.parseText( textBuffer.toString(), contextMap );
                return;
            }

            ReportElement tag = ReportElement.fromName( localName );

            StackNode stackNode = (StackNode)stackNodes.peek();

            // Pops only when the closing element matches the top, so non-dom elements leave
            // tagStack untouched. Because the pop comes first, parseEndElement receives the
            // enclosing dom tag.
            if( !tagStack.isEmpty() && tag == tagStack.peek() )
            {
                tagStack.pop();
            }

            // Unknown elements cause no end event for parsers and never pop a parser.
            if( tag != ReportElement.Unknown )
            {
                stackNode.parser.parseEndElement( currentTag(), localName, contextMap );
                // A parser is removed only when an element of the same ReportElement as its
                // creator closes; nested elements of other types leave it in place.
                if( tag == stackNode.tag )
                {
                    stackNodes.pop();
                }
            }
        }
        catch( ElementParseException e )
        {
            throw new SAXException( e );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        if( domBuilder.isBuilding() )
        {
            // Text inside a DOM subtree goes to the builder, which keeps only TextData content.
            domBuilder.appendText( ch, start, length );
            return;
        }

        if( inTextData )
        {
            // Text outside TextData is dropped.
            textBuffer.append( ch, start, length );
        }
    }

    /**
     * Get the map passed in the constructor. It may contain attributes provided
     * by the {@link NodeParser} while parsing. It is cleared when parsing has
     * finished.
     * 
     * @return the map given to the constructor, or the map created in its place
     */
    public Map getContextMap()
    {
        return contextMap;
    }

    public void reset()
    {
        inTextData = false;
        // The base parser is cleared too, so each parse needs its own parseDocument call.
        stackNodes.clear();
        domBuilder.reset();
        tagStack.clear();
        textBuffer.setLength( 0 );
        contextMap.clear();
    }

    /**
     * Pairs a parser with the ReportElement of the element that created it, or with the tag passed
     * to parseDocument.
     */
    private class StackNode
    {
        private NodeParser parser;

        private ReportElement tag;

        StackNode( NodeParser parser, ReportElement tag )
        {
            this.parser = parser;
            this.tag = tag;
        }
    }

}
