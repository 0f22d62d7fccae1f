/*
 * Parses an XML byte array with SAX and routes each element to a stack of NodeParser objects.
 * parseWith pushes the top-level parser. startElement then asks the parser on top of nodeStack for
 * a child parser and pushes it, and endElement reports each end tag and pops the entry once its
 * own tag closes. TextData content is buffered, optionally base64-decoded, and handed to the
 * current parser as text. Subtrees claimed by a DOM parser are built by domBuilder and delivered
 * whole, and group tags are tracked separately so each call sees the innermost open group. Every
 * stack, buffer and the parameters map are emptied after each parse.
 */
package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Parser for xml report data
 */
public class ChartXmlParser extends DefaultHandler
{
    /**
     * Shared by all instances; each parse gets its own SAXParser from it through createSAXParser.
     */
    private static SAXParserFactory saxFactory = LoaderUtils.newSaxParserFactory();

    private XmlDomBuilder domBuilder = new XmlDomBuilder();

    /**
     * Active parsers: the bottom entry is the one given to parseWith, and the top one receives
     * each new element, end tag and text.
     */
    private Stack<ParserEntry> nodeStack = new Stack<ParserEntry>();

    /**
     * The innermost open group tag is passed as context to parseElement and parseEndElement, or
     * null when no group is open.
     */
    private Stack<XMLTag> groupTagStack = new Stack<XMLTag>();

    /**
     * True only between a TextData start tag and its end tag; characters are collected only while
     * it is set.
     */
    private boolean inTextData = false;

    private boolean isBase64Text = false;

    private StringBuilder textBuffer = new StringBuilder(1024);

    private final Map<String, Object> parameters;

    /**
     * Create a new XMLParser, the parser must be initialized with the parseWith(...) method
     */
    public ChartXmlParser()
    {
        this( null );
    }

    /**
     * Create a new XMLParser, the parser must be initialized with the parseWith(...) method
     *
     * @param parameters additional infos to allow parsing. These are forwarded to all node parsers.
     */
    public ChartXmlParser( Map<String, Object> parameters )
    {
        // A null map is replaced by an empty one so it can be forwarded and cleared without null
        // checks; a caller's map is used as is and is emptied by clear after each parse.
        this.parameters = parameters == null ? new HashMap<String, Object>() : parameters;
    }

    /**
     * Create a new XMLParser, the parser must be initialized with the parseWith(...) method
     *
     * @return the parser
     */
    public static ChartXmlParser create()
    {
        return new ChartXmlParser();
    }

    /**
     * Parse the data from the given source
     *
     * @param parser the top level node parser, all parsed elements and text must be forwarded to that parser
     * @param tag    the top level node to parse
     * @param source the source input
     * @throws ReportException thrown if the parser could not be initialized
     */
    public void parseWith( NodeParser parser, XMLTag tag, byte[] source ) throws ReportException
    {
        // Rejects missing arguments or an empty source before any state changes; the exception
        // names the tag, or "null" when the tag itself is missing.
        if( parser == null || tag == null || source == null || source.length == 0 )
        {
            String name = tag == null ? "null" : tag.name();
            throw new FatalParserException( name, null, "Initializing parser failed", 187 );
        }
        // The root entry carries the top-level tag, so the matching end tag pops it like any other
        // entry.
        nodeStack.push( new ParserEntry( parser, tag ) );
        parseSource( source );
    }

    private void parseSource( byte[] xmlSource )
    {
        // No parse error reaches the caller: any exception is logged and turned into a warning,
        // and clear runs in every case.
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream( xmlSource );
            InputSource source = new InputSource( byteStream );

            SAXParser parser = createSAXParser();
            // ParserAdapter wraps the SAX1 parser from getParser so that this object can act as
            // its SAX2 content handler.
            ParserAdapter parserAdapter = new ParserAdapter( parser.getParser() );
            parserAdapter.setContentHandler( this );
            // The error handler only logs and never rethrows, so it does not itself stop the
            // parse.
            parserAdapter.setErrorHandler( new ErrorHandler()
            {
                @Override
                public void warning( SAXParseException exception ) throws SAXException
                {
                    BaseUtils.warning( exception );
                }

                @Override
                public void fatalError( SAXParseException exception ) throws SAXException
                {
                    BaseUtils.error( "fatal" );
                    BaseUtils.error( exception );
                }

                @Override
                public void error( SAXParseException exception ) throws SAXException
                {
                    BaseUtils.error( exception );
                }

            } );
            parserAdapter.parse( source );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            // Runs before the finally block's clear, which matters because addWarning needs the
            // bottom entry of nodeStack.
            addWarning( "Report file corrupt!\n" + e.getMessage() );
        }
        finally
        {
            clear();
        }
    }

    /**
     * Add a warning to the report engine.
     *
     * @param msg warning text
     */
    private void addWarning( String msg )
    {
        // The warning is sent as a Warning element to the bottom parser, with the message as that
        // element's text, and only when that parser is an Engine; otherwise the message appears
        // only in the logged stack trace.
        if( nodeStack.size() > 0 && nodeStack.get( 0 ).parser instanceof Engine )
        {
            try
            {
                nodeStack.get( 0 ).parser
                    .parseElement( null, XMLTag.Warning.name(), null, null )
                    .parseText( msg, null );
            }
            catch( FatalParserException e1 )
            {
                BaseUtils.printStackTrace( e1 );
            }
        }
    }

    /**
     * Overwrite to support a different SAXParserFactory.
     *
     * @return new SAXParser to use
     * @throws ParserConfigurationException if parser configuration error
     * @throws SAXException                 if sax error
     */
    protected SAXParser createSAXParser() throws ParserConfigurationException, SAXException
    {
        return saxFactory.newSAXParser();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        try
        {
            // While a DOM subtree is open, every nested element goes to domBuilder, not to the
            // node parsers.
            if( domBuilder.hasOpenElements() )
            {
                domBuilder.startElement( uri, localName, qName, attributes );
            }
            else
            {
                NodeParser parser = null;
                XMLTag tag = XMLTag.getValueOf( localName );
                // TextData never gets a parser of its own; it only resets the buffer and records
                // whether the content is base64.
                inTextData = XMLTag.TextData == tag;
                if( inTextData )
                {
                    textBuffer.setLength( 0 );
                    isBase64Text = "true".equals( attributes.getValue( "base64" ) );
                }
                else
                {
                    // A null result means no child parser; nothing is pushed, so later events for
                    // nested elements stay with the current parser.
                    parser = nodeStack.peek().parser.parseElement( currentGroupTag(), localName, attributes, parameters );
                    if( parser != null )
                    {
                        nodeStack.push( new ParserEntry( parser, tag ) );
                        // The element itself opens the DOM tree, so the captured subtree includes
                        // this element up to its end tag.
                        if( parser.isDOMParser() )
                        {
                            domBuilder.startElement( uri, localName, qName, attributes );
                        }
                    }
                    // Group tags are pushed even when no child parser was returned.
                    if( tag != null && tag.isGroupTag() )
                    {
                        groupTagStack.push( tag );
                    }
                }
            }
        }
        catch( FatalParserException e )
        {
            // Wrapping in SAXException stops the parse; parseSource then catches it and adds a
            // warning. Other exceptions are logged and parsing continues.
            throw new SAXException( e );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            addWarning( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    private XMLTag currentGroupTag()
    {
        XMLTag result = null;
        if( !groupTagStack.isEmpty() )
        {
            result = groupTagStack.peek();
        }
        return result;
    }

    @Override
    public void endElement( String uri, String localName, String name ) throws SAXException
    {
        try
        {
            if( domBuilder.hasOpenElements() )
            {
                domBuilder.endElement( uri, localName, name );
                if( !domBuilder.hasOpenElements() )
                {
                    // When the DOM root closes, the entry pushed for the DOM parser is popped and
                    // given the finished tree.
                    nodeStack.pop().parser.parseDOM( domBuilder.getRoot(), parameters );
                }
            }
            else
            {
                if( XMLTag.TextData.name().equals( localName ) )
                {
                    inTextData = false;
                    NodeParser parser = nodeStack.peek().parser;
                    String value = textBuffer.toString();
                    if( isBase64Text )
                    {
                        // The MIME decoder tolerates line breaks in the base64 text; the decoded
                        // bytes are read as UTF-8.
                        value = new String( Base64.getMimeDecoder().decode( value ), StandardCharsets.UTF_8 );
                    }
                    parser.parseText( value, parameters );
                }
                else
                {
                    XMLTag tag = XMLTag.getValueOf( localName );
                    ParserEntry entry = nodeStack.peek();
                    // The group is popped before parseEndElement is called, so the parser sees the
                    // enclosing group rather than the one that is closing.
                    if( !groupTagStack.isEmpty() && tag == groupTagStack.peek() )
                    {
                        groupTagStack.pop();
                    }
                    // An entry is popped only when the closing tag equals the tag it was pushed
                    // with. For example, if parseElement returned null for an element, its end tag
                    // differs from the top entry's tag and nothing is popped.
                    if( tag != XMLTag.Unknown )
                    {
                        entry.parser.parseEndElement( currentGroupTag(), localName, parameters );
                        if( tag == entry.tag )
                        {
                            nodeStack.pop();
                        }
                    }
                }
            }
        }
        catch( FatalParserException e )
        {
            throw new SAXException( e );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            addWarning( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    @Override
    public void characters( char[] chars, int start, int length ) throws SAXException
    {
        if( domBuilder.hasOpenElements() )
        {
            domBuilder.characters( chars, start, length );
        }
        else
        {
            if( inTextData )
            {
                // SAX may split one text run across several calls, so chunks are appended until
                // the TextData end tag.
                textBuffer.append( chars, start, length );
            }
        }
    }

    /**
     * Get the parameters that are forwarded to the node parsers while parsing.
     *
     * @return parameters
     */
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    /**
     * Clear allocated resources. This method is called when {@link #parseSource(byte[])} finishes.
     */
    public void clear()
    {
        inTextData = false;
        nodeStack.clear();
        domBuilder.clear();
        groupTagStack.clear();
        textBuffer.setLength( 0 );
        // The parameters map is emptied too, including one supplied by the caller, so it must be
        // filled again before another parse.
        parameters.clear();
    }

    /**
     * Pairs a parser with the tag that opened it; endElement compares that tag to decide when to
     * pop.
     */
    static class ParserEntry
    {
        private NodeParser parser;

        private XMLTag tag;

        ParserEntry( NodeParser parser, XMLTag tag )
        {
            super();
            this.parser = parser;
            this.tag = tag;
        }
    }
}
