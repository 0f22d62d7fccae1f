package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.util.Base64;

import java.io.ByteArrayInputStream;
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
 * SAX handler which delegates the parsing of a report to a tree of {@link NodeParser}s.
 */
public class ParserContext extends DefaultHandler
{
    /**
     * The SAX parser factory.
     */
    private static SAXParserFactory saxFactory = LoaderUtils.newSaxParserFactory();

    // if DOM mode is activated, children are added and all SAX msgs redirected to collector
    // until the node in DOM mode was closed. If this occurred, the returned root node is delivered
    // to the NodeParser stored in the ParseFrame where DOM was activated to hand over the   DOM structure
    private DomCollector domCollector = new DomCollector();

    /**
     * Frames of active node parsers; the bottom frame is the root parser pushed by parseReport,
     * which reportWarning relies on.
     */
    private Stack<ParseFrame> stack = new Stack<ParseFrame>();

    /**
     * Enclosing group tags; the top one is passed as context to parseElement and parseEndElement.
     */
    private Stack<XMLTag> groupTagStack = new Stack<XMLTag>();

    /**
     * True only between a TextData start and its end; any other start element resets it.
     */
    private boolean inTextData = false;
    private boolean textBase64 = false;
    private StringBuilder textBuffer = new StringBuilder( 1024);

    private final Map<String, Object> parseParams;

    /**
     * Create new ParserContext.
     */
    public ParserContext()
    {
        this( null);
    }

    /**
     * Create new ParserContext.
     */
    public ParserContext( Map<String, Object> parseParams )
    {
        // A null map is replaced by an empty one. clear() empties this map after every parse, so a
        // map passed in here is emptied too.
        this.parseParams = parseParams == null ? new HashMap<String, Object>() : parseParams;
    }

    /**
     * Create a new ParserContext.
     * 
     * @return new {@link ParserContext}
     */
    public static ParserContext create()
    {
        return new ParserContext();
    }

    /**
     * Parse the report content, starting with the given node parser for the root tag.
     * 
     * @param nodeParser the node parser for the report
     * @param tag the Root tag
     * @param report the report content
     * @throws ReportException if a problem occurs while parsing the report.
     */
    public void parseReport( NodeParser nodeParser, XMLTag tag, byte[] report ) throws ReportException
    {
        // Checked before anything is pushed, so a rejected call leaves the stack untouched.
        if( nodeParser == null || tag == null || report == null || report.length == 0 )
        {
            // show context message
            final String msg = tag == null ? "null" : tag.name();
            throw new FatalParserException( msg, null, "Initializing parser failed", 187);
        }
        // Pushed before parsing so the root element's start has a parser to peek at and its end
        // pops this frame.
        stack.push( new ParseFrame( nodeParser, tag));
        parse( report);
    }

    private void parse( byte[] reportContent )
    {
        try
        {
            final ByteArrayInputStream is = new ByteArrayInputStream( reportContent);
            final InputSource inputSource = new InputSource( is);
            final SAXParser parser = newSaxParser();
            ParserAdapter adapter = new ParserAdapter( parser.getParser());
            adapter.setContentHandler( this);

            // These handlers only log; none of them throws.
            adapter.setErrorHandler( new ErrorHandler()
            {
                @Override
                public void warning( SAXParseException ex ) throws SAXException
                {
                    BaseUtils.warning( ex);
                }

                @Override
                public void fatalError( SAXParseException ex ) throws SAXException
                {
                    BaseUtils.error( "fatal");
                    BaseUtils.error( ex);
                }

                @Override
                public void error( org.xml.sax.SAXParseException ex ) throws SAXException
                {
                    BaseUtils.error( ex);
                }
            });
            adapter.parse( inputSource);
        }
        catch( Exception ex )
        {
            // Parse failures, including a FatalParserException wrapped in a SAXException, end here
            // and become a warning on the root report instead of being thrown. This runs before
            // clear(), so the root frame is still on the stack for reportWarning.
            BaseUtils.printStackTrace( ex);
            reportWarning( "Report file corrupt!\n" + ex.getMessage());
        }
        finally
        {
            // Resets all state so the same context can parse again.
            clear();
        }
    }

    /**
     * pass a warning to the sub class.
     * 
     * @param msgContent the warning
     */
    private void reportWarning( String msgContent )
    {
        // register warnings only for the main report
        if( stack.size() > 0 && stack.get( 0).nodeParser instanceof Engine )
        {
            try
            {
                final NodeParser subParser = stack.get( 0).nodeParser.parseElement( null, XMLTag.Warning.name(), null, null);
                subParser.parseText( msgContent, null);
            }
            catch( FatalParserException e1 )
            {
                // drop it
                BaseUtils.printStackTrace( e1);
            }
        }
    }

    /**
     * @return a SAX parser
     */
    protected SAXParser newSaxParser() throws ParserConfigurationException, SAXException
    {
        // A new parser per parse from the shared factory; subclasses may supply their own.
        return saxFactory.newSAXParser();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
    {
        try
        {
            // While collecting, every event goes to the collector and both stacks stay unchanged.
            if( domCollector.isCollecting())
            {
                domCollector.startElement( uri, localName, qName, atts);
                return;
            }
            NodeParser subParser = null;
            final XMLTag tag = XMLTag.getValueOf( localName);
            inTextData = XMLTag.TextData == tag;
            if( inTextData )
            {
                textBuffer.setLength( 0);
                textBase64 = "true".equals( atts.getValue( "base64"));
                // TextData gets no frame; its text goes to the parser on top of the stack when it
                // ends.
                return;
            }
            subParser = stack.peek().nodeParser.parseElement( currentGroupTag(), localName, atts, parseParams);
            // Null means the current parser handles the element itself; no frame is pushed, so the
            // matching end element reaches the same parser.
            if( subParser != null )
            {
                stack.push( new ParseFrame( subParser, tag));

                // DOM
                if( subParser.isDOMParser() )
                {
                    // The collector also receives this start element, so the collected root node
                    // is the element itself.
                    domCollector.startElement( uri, localName, qName, atts);
                }
            }
            // Pushed after parseElement, so a group tag sees the enclosing group tag, not itself,
            // as its context.
            if( tag != null && tag.isGroupTag())
            {
                groupTagStack.push( tag);
            }
        }
        catch( FatalParserException e )
        {
            throw new SAXException( e);
        }
        catch( Exception e )
        { // do not stop parsing
            // Other exceptions become a warning and parsing continues; only FatalParserException
            // stops it.
            BaseUtils.printStackTrace( e);
            reportWarning( "Problem while reading report! Error: '" + e.toString() + "'");
        }
    }

    /**
     * @return the current group tag
     */
    private XMLTag currentGroupTag()
    {
        XMLTag parentTag = null;
        if( !groupTagStack.isEmpty() )
        {
            parentTag = groupTagStack.peek();
        }
        return parentTag;
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        try
        {
            if( domCollector.isCollecting())
            {
                domCollector.endElement( uri, localName, qName);
                if( !domCollector.isCollecting())
                {
                    // The DOM element is complete: pop the frame pushed at its start and hand the
                    // collected node to its parser.
                    stack.pop().nodeParser.parseDOM( domCollector.getNode(), parseParams);
                }
                return;
            }
            if( XMLTag.TextData.name().equals( localName) )
            {
                inTextData = false;
                NodeParser current = stack.peek().nodeParser;
                String textData = textBuffer.toString();
                if( textBase64 )
                {
                    // Base64 content is decoded as UTF-8 bytes.
                    textData = new String( Base64.decode( textData), "utf8");
                }
                current.parseText( textData, parseParams);
                return;
            }
            XMLTag tag = XMLTag.getValueOf( localName);
            ParseFrame frame = stack.peek();
            // Popped before parseEndElement, mirroring startElement where the tag is pushed after
            // parseElement, so both calls for one element see the same enclosing group tag.
            if( !groupTagStack.isEmpty() && tag == groupTagStack.peek() )
            {
                groupTagStack.pop();
            }
            // Unknown tags reach no parser and never pop a frame.
            if( tag != XMLTag.Unknown )
            {
                frame.nodeParser.parseEndElement( currentGroupTag(), localName, parseParams);
                if( tag == frame.tag )
                { // unstack only if we found all nested elements
                    stack.pop();
                }
            }
        }
        catch( FatalParserException e )
        {
            throw new SAXException( e);
        }
        catch( Exception e )
        { // do not stop parsing
            BaseUtils.printStackTrace( e);
            reportWarning( "Problem while reading report! Error: '" + e.toString() + "'");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        if( domCollector.isCollecting())
        {
            domCollector.characters( ch, start, length);
            return;
        }
        if( inTextData )
        {
            // SAX may split one text into several calls, so the chunks are appended.
            textBuffer.append( ch, start, length);
        }
    }

    /**
     * Pairs a parser with the tag that opened it; the end of that tag pops the frame.
     */
    static class ParseFrame
    {
        private NodeParser nodeParser;
        private XMLTag tag;

        ParseFrame( NodeParser nodeParser, XMLTag tag )
        {
            super();
            this.nodeParser = nodeParser;
            this.tag = tag;
        }
    }

    /**
     * Returns the parameter map.
     * 
     * @return Map
     */
    public Map<String, Object> getParams()
    {
        return this.parseParams;
    }

    /**
     * Clear the context for the next parse path.
     */
    public void clear()
    {
        inTextData = false;
        stack.clear();
        domCollector.clear();
        groupTagStack.clear();
        textBuffer.setLength( 0);
        // Also empties the parameter map, so getParams() returns an empty map after a parse.
        parseParams.clear();
    }
}
