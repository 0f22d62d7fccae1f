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
 * Reads the report content XML and passes the SAX events to a chain of {@link NodeParser}s.
 * Parse errors are reported as warnings to the root parser if it is an {@link Engine}.
 */
public class ReportXmlParser extends DefaultHandler
{

    /**
     * One factory is shared by all instances; each parse asks it for a fresh parser.
     */
    private static SAXParserFactory parserFactory = LoaderUtils.newSaxParserFactory();

    private SaxDomBuilder domBuilder = new SaxDomBuilder();
    /**
     * pushed/pulled by parseBegin/parseEnd parsers
     */
    private Stack<ParserFrame> parserStack = new Stack<>();
    /**
     * pushed/pulled by parseBegin/parseEnd elementType
     */
    private Stack<ReportElementType> elementTypeStack = new Stack<>();

    private boolean inTextData = false;

    private boolean base64Encoded = false;

    private StringBuilder textBuffer = new StringBuilder(1024);

    /**
     * Owned by this parser and emptied by clear after every parse, so a map passed in by a caller
     * is emptied too.
     */
    private final Map<String, Object> parameters;

    /**
     * Creates an instance of the report parser.
     */
    public ReportXmlParser()
    {
        // A null map is replaced by a new empty map in the other constructor.
        this(null);
    }

    /**
     * Creates an instance of the report parser with map of parameters, which can be used by report
     * engine and report store.
     *
     * @param parameters are the parmeters, which are put into a temporary map.
     *            If null then a new empty map is created.
     */
    public ReportXmlParser( Map<String, Object> parameters )
    {
        if( parameters == null )
        {
            parameters = new HashMap<>();
        }
        this.parameters = parameters;
    }

    /**
     * Create a new {@link ReportXmlParser}.
     *
     * @return the new instance
     */
    public static ReportXmlParser createParser()
    {
        return new ReportXmlParser();
    }

    /**
     * @param nodeParser the root parser
     * @param rootElementType the element type of the root parser
     * @param xmlBytes the xml report content
     * @throws ReportException if the initialization or the parsing failed
     */
    public void parse( NodeParser nodeParser, ReportElementType rootElementType, byte[] xmlBytes )
        throws ReportException
    {
        // An empty byte array is rejected up front, as is any null argument; the tag is "null"
        // when no element type is given.
        if( nodeParser == null || rootElementType == null || xmlBytes == null || xmlBytes.length == 0 )
        {
            throw new FatalParserException( rootElementType == null ? "null" : rootElementType.name(), null, "Initializing parser failed",
                                            187 );
        }
        // The root frame stays at the bottom of the stack; reportWarning looks there for an
        // Engine.
        parserStack.push( new ParserFrame( nodeParser, rootElementType) );
        parseBytes( xmlBytes );
    }

    /**
     * Parses the given XML bytes with this handler and cleans up afterwards.
     *
     * @param bytes the xml content
     */
    private void parseBytes( byte[] bytes )
    {
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream( bytes );
            InputSource is = new InputSource( byteStream );
            SAXParser parser = createSAXParser();
            // The SAX parser is wrapped in an adapter so this handler receives namespace-style
            // content events.
            ParserAdapter parserAdapter = new ParserAdapter( parser.getParser() );
            parserAdapter.setContentHandler( this );
            parserAdapter.setErrorHandler( new ErrorHandler()
            {
                @Override
                public void warning( SAXParseException e ) throws SAXException
                {
                    BaseUtils.warning( e );
                }

                @Override
                public void fatalError( SAXParseException e ) throws SAXException
                {
                    // Errors are only logged; the handlers do not throw, so SAX may go on after a
                    // recoverable error.
                    BaseUtils.error( "fatal" );
                    BaseUtils.error( e );
                }

                @Override
                public void error( SAXParseException e ) throws SAXException
                {
                    BaseUtils.error( e );
                }
            } );
            parserAdapter.parse( is );
        }
        catch( Exception ex )
        {
            // Any failure, including a wrapped FatalParserException, ends the parse and is turned
            // into a warning on the root parser.
            BaseUtils.printStackTrace(ex);
            reportWarning("Report file corrupt!\n" + ex.getMessage());
        }
        finally
        {
            // Runs on success and failure alike, so the stacks, buffers and parameter map are
            // always empty after a parse.
            clear();
        }
    }

    /**
     * Add a warning message to the root item. If the root item is not a Engine nothing will happen.
     *
     * @param message the warning message
     */
    private void reportWarning(String message)
    {
        if( parserStack.size() > 0 )
        {
            // Index 0 is the bottom of the stack, the frame pushed by parse, not the current
            // parser.
            ParserFrame parserFrame = parserStack.get( 0 );
            if (parserFrame.parser instanceof Engine) {
                try {
                    // The Warning element parser is expected to be returned; its text receives the
                    // message.
                    parserFrame.parser.parseElement( null, ReportElementType.Warning.name(), null, null ).parseText( message, null );
                } catch (FatalParserException e) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    /**
     * Creates the SAXParser used for parsing the report xml-file.
     *
     * @return the parser
     * @throws ParserConfigurationException if the configuration is wrong
     * @throws SAXException last SAX error received
     */
    protected SAXParser createSAXParser() throws ParserConfigurationException, SAXException
    {
        return parserFactory.newSAXParser();
    }

    @Override
    public void startElement( String uri, String lName, String qName, Attributes atts ) throws SAXException
    {
        try
        {
            // While a DOM parser is collecting, every nested element goes into its tree and the
            // parser chain sees nothing.
            if( domBuilder.hasOpenElements() )
            {
                domBuilder.startElement( uri, lName, qName, atts );
            }
            else
            {
                NodeParser parseBegin = null;
                ReportElementType elementType = ReportElementType.fromName(lName);
                // TextData is not passed to a parser at start; its text is buffered and delivered
                // at the end element.
                inTextData = ReportElementType.TextData == elementType;

                if( inTextData )
                {
                    textBuffer.setLength( 0 );
                    // Only the exact value "true" enables decoding; a missing attribute gives null
                    // and means plain text.
                    base64Encoded = "true".equals( atts.getValue( "base64" ) );
                }
                else
                {
                    ParserFrame parserFrame = parserStack.peek();
                    // The parent type is the innermost container type, not necessarily the element
                    // that encloses this one.
                    parseBegin = parserFrame.parser.parseElement( peekElementType(), lName, atts, parameters );

                    if (parseBegin != null)
                    {
                        // A new frame records the element type that will pop it again when that
                        // element ends.
                        parserFrame = new ParserFrame(parseBegin, elementType);
                        parserStack.push(parserFrame);

                        if( parseBegin.isDOMParser() )
                        {
                            // This starts the DOM tree with the element itself, so parseDOM
                            // receives it as the root.
                            domBuilder.startElement( uri, lName, qName, atts );
                        }
                    }
                    // Only container types become parents for later elements; other types never
                    // enter this stack.
                    if( elementType != null && elementType.getContainer() )
                    {
                        elementTypeStack.push( elementType );
                    }
                }
            }
        }
        catch(FatalParserException e)
        {
            // Fatal errors are wrapped to stop SAX; every other exception only adds a warning and
            // parsing continues.
            throw new SAXException( e );
        }
        catch(Exception e)
        {
            BaseUtils.printStackTrace(e);
            reportWarning("Problem while reading report! Error: '"+e.toString() + "'");
        }
    }

    /**
     * Get the element type of the parent report item
     *
     * @return the element type
     */
    private ReportElementType peekElementType()
    {
        ReportElementType parentElementType = null;
        if( !elementTypeStack.isEmpty() )
        {
            parentElementType = elementTypeStack.peek();
        }
        return parentElementType;
    }

    @Override
    public void endElement( String uri, String lName, String qName ) throws SAXException
    {
        try
        {
            if( domBuilder.hasOpenElements() )
            {
                domBuilder.endElement( uri, lName, qName );
                // The DOM parser's frame is popped and handed the whole tree once its outermost
                // element closes.
                if( !domBuilder.hasOpenElements() )
                {
                    ParserFrame pop = parserStack.pop();
                    pop.parser.parseDOM( domBuilder.getRoot(), parameters );
                }
            }
            else if( ReportElementType.TextData.name().equals( lName ) )
            {
                inTextData = false;
                NodeParser parser = parserStack.peek().parser;
                String textData = textBuffer.toString();
                if (base64Encoded)
                {
                    // The MIME decoder tolerates line breaks within the encoded text; the decoded
                    // bytes are read as UTF-8.
                    textData = new String( Base64.getMimeDecoder().decode( textData ), StandardCharsets.UTF_8 );
                }
                parser.parseText( textData, parameters );
            }
            else
            {
                ReportElementType endElementType = ReportElementType.fromName( lName );
                ParserFrame parserFrame = parserStack.peek();
                // The container stack is popped before parseEndElement, so the parser gets the
                // type of the enclosing container.
                if( !elementTypeStack.isEmpty() && endElementType == elementTypeStack.peek() )
                {
                    elementTypeStack.pop();
                }
                // Unknown elements reach neither parseEndElement nor the stack, matching that they
                // never pushed a frame of their own type.
                if( endElementType != ReportElementType.Unknown)
                {
                    parserFrame.parser.parseEndElement(peekElementType(), lName, parameters);
                    // A frame is popped only when the ending element has the type it was pushed
                    // with; nested elements of other types leave it.
                    if( endElementType == parserFrame.elementType)
                    {
                        parserStack.pop();
                    }
                }
            }
        }
        catch (FatalParserException e)
        {
            throw new SAXException( e );
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace(e);
            reportWarning("Problem while reading report! Error: '"+e.toString() + "'");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if( domBuilder.hasOpenElements() )
        {
            domBuilder.characters( ch, start, length );
        }
        else if( inTextData )
        {
            textBuffer.append(ch, start, length);
        }
    }

    /**
     * Gets the parameter map.
     *
     * @return the Map with all global variables and expressions
     */
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    /**
     * Clean up after parsing.
     */
    public void clear()
    {
        // The base64 flag is not reset; it is set again at every TextData start.
        inTextData = false;
        parserStack.clear();
        domBuilder.clear();
        elementTypeStack.clear();
        textBuffer.setLength( 0 );
        // Clears the map shared with the caller as well.
        parameters.clear();
    }

    /**
     * immutable struct like type
     */
    static class ParserFrame
    {
        final private NodeParser parser;
        final private ReportElementType elementType;

        ParserFrame( NodeParser parser, ReportElementType elementType)
        {
            this.parser = parser;
            this.elementType = elementType;
        }
    }
}
