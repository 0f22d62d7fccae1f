package com.inet.report.parser;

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
 * This class will parse all XML objects of a report (subreports run throw this one too).<BR>
 * It builds dom-trees for the tags whose parsers request a DOM.<BR>
 *
 */
public class ParserXML2 extends DefaultHandler {

    /**
     * The shared SAX-Factory.
     */
    private static SAXParserFactory factory;
    static {
        factory = BaseUtils.newSaxParserFactory();
    }

    private NodeCreator creator = new NodeCreator();

    /**
     * The stack of the active node parsers
     */
    private Stack<StackNode> stack = new Stack<StackNode>();

    /**
     * Save in which group we are
     */
    private Stack<XMLTag> groupStack = new Stack<XMLTag>();

    /**
     * This flag will be set if the TextData-String containing some CDATA section(s) should be parsed.
     */
    private boolean tagTextData = false;

    /**
     * Set from the base64 attribute of a TextData element, so its collected text is decoded as
     * UTF-8 before it is handed on.
     */
    private boolean base64TextData = false;

    /**
     * this StringBuilder will be used to store temporary data in
     */
    private StringBuilder textDataBuilder = new StringBuilder( 1024 );

    private final Map<String, Object> parserMap;

    public ParserXML2() {
        this( null );
    }

    public ParserXML2( Map<String, Object> parserMap ) {
        // Without a map a private HashMap is used. clear empties the map after every parse,
        // including a map passed in by the caller.
        this.parserMap = parserMap == null ? new HashMap<String, Object>() : parserMap;
    }

    /**
     * builds a new instance of the ParserXML object without initialization or parsing.
     *
     * @return ParserXML The new instance.
     */
    public static ParserXML2 getInstance() {
        return new ParserXML2();
    }

    /**
     * Parse the main part, all objects in Report;
     * not within - this is done by the XMLContainer
     * objects implementation of parseNode()
     */
    public void parse( NodeParser parser, XMLTag rootTag, byte[] byteArray ) throws ReportException {
        // Rejects missing input with error id 187 before anything is pushed, so the stack stays
        // empty.
        if( parser == null || rootTag == null || byteArray == null || byteArray.length == 0 ) {
            String tag = rootTag == null ? "null" : rootTag.name();
            throw new FatalParserException( tag, null, "Initializing parser failed", 187 );
        }
        StackNode stackNode = new StackNode( parser, rootTag );
        stack.push( stackNode );
        parse( byteArray );
    }

    private void parse( byte[] byteArray ) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream( byteArray );
            InputSource inputSource = new InputSource( bais );
            SAXParser sp = createNewSAXParser();
            ParserAdapter pa = new ParserAdapter( sp.getParser() );
            pa.setContentHandler( this );
            pa.setErrorHandler( new ErrorHandler() {

                @Override
                public void warning( SAXParseException exception ) throws SAXException {
                    BaseUtils.warning( exception );
                }

                @Override
                public void fatalError( SAXParseException exception ) throws SAXException {
                    BaseUtils.error( "fatal" );
                    BaseUtils.error( exception );
                }

                @Override
                public void error( SAXParseException exception ) throws SAXException {
                    BaseUtils.error( exception );
                }
            } );
            pa.parse( inputSource );
        } catch( Exception t ) {
            // Parse errors are not rethrown; they reach the engine only as a warning tag, and only
            // if the root parser is an Engine.
            BaseUtils.printStackTrace( t );
            sendWarningTagToEngine( "Report file corrupt!\n" + t.getMessage() );
        } finally {
            // Runs after the warning is sent, because the warning needs the root parser that is
            // still on the stack.
            clear(); // ensure clean up
        }
    }

    /**
     * Send a warning tag to the engine/printjob (Report-Class).
     *
     * @param msg The warning message string.
     */
    private void sendWarningTagToEngine( String msg ) {
        if( stack.size() > 0 && stack.get( 0 ).parser instanceof Engine ) {
            try {
                // The Engine must return a parser for the Warning tag, or this call fails with a
                // NullPointerException that is not caught here.
                stack.get( 0 ).parser.parseElement( null, XMLTag.Warning.name(), null, null ).parseText( msg, null );
            } catch( FatalParserException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * @return the SAX parser
     * @throws ParserConfigurationException -
     * @throws SAXException -
     */
    protected SAXParser createNewSAXParser() throws ParserConfigurationException, SAXException {
        return factory.newSAXParser();
    }

    /**
     * Parse the enclosed tag if this can be done from a single tag; i.e. ReportForm, Form, Page
     *
     * @throws SAXException if the element could not be processed
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
        try {
            // While a DOM subtree is being captured, all nested elements go to the creator and
            // bypass the node parsers and the group stack.
            if( creator.isInProcess() ) {
                creator.startElement( uri, localName, qName, atts );
                return;
            }
            Object group;
            XMLTag xmlTag = XMLTag.getValueOf( localName );
            // TextData is not passed to any parser on start; its text is collected until the end
            // tag.
            tagTextData = XMLTag.TextData == xmlTag;
            if( tagTextData ) {
                textDataBuilder.setLength( 0 );
                base64TextData = "true".equals( atts.getValue( "base64" ) );
                return;
            }
            NodeParser parser = stack.peek().parser.parseElement( (group = getCurrentGroup()) == null ? null : (XMLTag)group, localName, atts, parserMap );
            if( parser != null ) {
                // A parser returned here receives all following events until the end tag that
                // matches its own tag.
                stack.push( new StackNode( parser, xmlTag ) );
                if( parser.isDOMParser() ) {
                    // Starting the creator routes the rest of this element into a DOM subtree for
                    // parseDOM.
                    creator.startElement( uri, localName, qName, atts );
                }
            }
            // save the group tag
            if( xmlTag != null && xmlTag.isGroupTag() ) {
                groupStack.push( xmlTag );
            }
        } catch( FatalParserException e ) {
            // Fatal errors abort the SAX parse; other errors only produce a warning and parsing
            // continues.
            throw new SAXException( e );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            sendWarningTagToEngine( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    /**
     * @return the current group tag
     */
    private XMLTag getCurrentGroup() {
        if( !groupStack.isEmpty() ) {
            return groupStack.peek();
        }
        return null;
    }

    /**
     * called from the SAX parser
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
        try {
            if( creator.isInProcess() ) {
                creator.endElement( uri, localName, qName );
                // When the captured root element closes, its parser is popped and receives the
                // complete subtree.
                if( !creator.isInProcess() ) {
                    StackNode node = stack.pop();
                    node.parser.parseDOM( creator.getNode(), parserMap );
                }
                return;
            }
            if( XMLTag.TextData.name().equals( localName ) ) {
                tagTextData = false;
                NodeParser parser = stack.peek().parser;
                String cdata = textDataBuilder.toString();
                if( base64TextData ) {
                    // The base64 flag belongs to the most recent TextData start tag.
                    cdata = new String( Base64.decode( cdata ), "utf8" );
                }
                parser.parseText( cdata, parserMap );
                return;
            }
            XMLTag xmlTag = XMLTag.getValueOf( localName );
            StackNode node = stack.peek();
            // remove the group tag
            if( !groupStack.isEmpty() && xmlTag == groupStack.peek() ) {
                // The group is popped before parseEndElement, so the parser receives the enclosing
                // group, not the one that is closing.
                groupStack.pop();
            }
            if( xmlTag != XMLTag.Unknown ) {
                // the end event goes to the current parser even if the tag is not its own, so parent parsers get it too
                node.parser.parseEndElement( getCurrentGroup(), localName, parserMap );
                // A parser is popped only at the end of the tag it was pushed for. End tags of
                // nested elements it handled itself leave it in place.
                if( xmlTag == node.tag ) {
                    stack.pop();
                }
            }
        } catch( FatalParserException e ) {
            throw new SAXException( e );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            sendWarningTagToEngine( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    /**
     * Called by the SAX parser
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
        if( creator.isInProcess() ) {
            creator.characters( ch, start, length );
            return;
        }
        // Text outside TextData and outside a DOM capture is ignored.
        if( tagTextData ) {
            textDataBuilder.append( ch, start, length );
        }
    }

    /**
     * @return the map that is passed to the node parsers while parsing
     */
    public Map<String, Object> getParserMap() {
        return parserMap;
    }

    /**
     * Remove all leftovers
     */
    public void clear() {
        tagTextData = false;
        stack.clear();
        creator.clear();
        groupStack.clear();
        // Clears the content but keeps the allocated capacity for the next parse.
        textDataBuilder.setLength( 0 ); // no reallocation of StringBuilder
        parserMap.clear();
    }

    /**
     * @param nodeCreator the creator to use
     */
    void setCreator( NodeCreator nodeCreator ) {
        this.creator = nodeCreator;
    }

    /**
     * Return the node stack used during parsing
     * @return stack as Stack
     */
    Stack<StackNode> getNodeStack() {
        return stack;
    }

    /**
     * Stack node that holds needed data during parsing
     *
     */
    static class StackNode {

        /**
         * The parser
         */
        private NodeParser parser;

        /**
         * The current Tag
         */
        private XMLTag tag;

        /**
         * @param parser The parser
         * @param tag The current Tag
         */
        StackNode( NodeParser parser, XMLTag tag ) {
            super();
            this.parser = parser;
            this.tag = tag;
        }
    }

}
