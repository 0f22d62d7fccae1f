package com.inet.report.parser;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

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
 * This class handles the parsing of the xml. It can be used multiple times.
 *
 *
 */
public class ReportXmlHandler extends DefaultHandler {

    /**
     * Shared by all handlers; each parse creates its own SAXParser from it.
     */
    private static SAXParserFactory saxFactory = BaseUtils.newSaxParserFactory();

    private DomBuilder domBuilder = new DomBuilder();

    private Stack<ParserFrame> stack = new Stack<ParserFrame>();

    private Stack<ReportElementType> elementTypes = new Stack<ReportElementType>();

    private boolean inText = false;

    private final StringBuilder textBuffer = new StringBuilder(1024);

    private final Map<String, Object> context;

    /**
     * The base constructor. The param context is created
     */
    public ReportXmlHandler() {
        this(null);
    }

    /**
     * @param context the context to allow sharing runtime data. If not null, the instance is used as member.
     */
    public ReportXmlHandler(Map<String, Object> context) {
        // A passed map is used directly and is cleared after every parse.
        this.context = (context == null) ? new HashMap<String, Object>() : context;
    }

    /**
     * Create an instance without any further configuration.
     * @return the instance
     */
    public static ReportXmlHandler create() {
        return new ReportXmlHandler();
    }

    /**
     * Parse the report data (xml code).
     * 
     * @param parser the parser to call
     * @param reportType the element type representing the data
     * @param data the xml data
     * @throws ReportException if the parsing can not be initialized
     */
    public void parseWith(NodeParser parser, ReportElementType reportType, byte[] data) throws ReportException {
        // Rejects unusable input before parsing; 187 is the error id handed to the exception.
        if (parser == null || reportType == null || data == null || data.length == 0) {
            String name = reportType == null ? "null" : reportType.name();
            throw new FatalParserException(name, null, "Initializing parser failed", 187);
        }
        // The caller's parser is the bottom frame and receives the top-level elements.
        stack.push(new ParserFrame(parser, reportType));
        parse(data);
    }

    /**
     * Parse the data calling the registered Node parsers.
     * @param data the xml data to parse
     */
    private void parse(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            InputSource is = new InputSource(bais);

            SAXParser saxParser = saxFactory.newSAXParser();
            ParserAdapter parser = new ParserAdapter(saxParser.getParser());

            parser.setContentHandler(this);
            parser.setErrorHandler(new ErrorHandler() {

                public void warning(SAXParseException e) throws SAXException {
                    BaseUtils.warning(e);
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    BaseUtils.error("fatal");
                    BaseUtils.error(e);
                }

                public void error(SAXParseException e) throws SAXException {
                    BaseUtils.error(e);
                }

            });
            parser.parse(is);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
            // Only an Engine at the top is told about a corrupt file, through a Warning element
            // and its text.
            if (stack.size() > 0 && (stack.peek().parser instanceof Engine)) {
                try {
                    stack.peek().parser.parseElement(null, "Warning", null, null)
                            .parseText("Report file corrupt!\n" + e.getMessage(), null);
                } catch (FatalParserException fatal) {
                    // we can ignore
                }
            }
        } finally {
            // Always resets, so the handler can be reused after success or failure, and the
            // context is emptied.
            clear();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        try {
            // While a DOM parser is collecting, every nested element goes into its tree and no
            // node parser sees it.
            if (domBuilder.hasOpenElements()) {
                domBuilder.startElement(uri, localName, qName, attributes);
                return;
            }
            NodeParser newParser = null;
            ReportElementType type = ReportElementType.fromName(localName);
            // TextData is not passed to the parser as an element; its text is buffered and
            // delivered at its end.
            inText = ReportElementType.TextData == type;
            if (inText) {
                textBuffer.setLength(0);
                return; // the text node content is collected in characters(...)
            }
            // The parent is the innermost parser that accepted an element, or the bottom frame.
            NodeParser parent = stack.peek().parser;
            newParser = parent.parseElement(currentElementType(), localName, attributes, context);
            if (newParser != null) {
                stack.push(new ParserFrame(newParser, type));
                // The opening element is the DOM root; its parser gets the whole tree when this
                // element closes.
                if (newParser.isDOMParser()) {
                    domBuilder.startElement(uri, localName, qName, attributes);
                }
            }
            // Only composite types are pushed, so the parent type is the nearest enclosing
            // composite element.
            if (type != null && type.isComposite()) { // push only composite types
                elementTypes.push(type);
            }
        } catch (FatalParserException e) { // for rethrow if needed
            // Fatal errors are wrapped so they abort the SAX parse; other errors are logged and
            // parsing goes on.
            throw new SAXException(e);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    private ReportElementType currentElementType() {
        ReportElementType reportElementType = null; // may stay null if stack is empty
        if (!elementTypes.isEmpty()) {
            reportElementType = elementTypes.peek();
        }
        return reportElementType;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (domBuilder.hasOpenElements()) {
                domBuilder.endElement(uri, localName, qName);
                // The DOM is done when its root closes; that frame is popped and the tree handed
                // to its parser.
                if (!domBuilder.hasOpenElements()) {
                    ReportElementType rootType = ReportElementType.fromName(localName);
                    if (!elementTypes.isEmpty() && rootType == elementTypes.peek()) {
                        elementTypes.pop();
                    }
                    stack.pop().parser.parseDOM(domBuilder.getNode(), context);
                }
                return;
            }
            if (ReportElementType.TextData.name().equals(localName)) {
                inText = false;
                // Delivers the text collected over all character calls of this TextData element.
                stack.peek().parser.parseText(textBuffer.toString(), context);
            } else {
                ReportElementType type = ReportElementType.fromName(localName);
                ParserFrame frame = stack.peek();
                // pop composite subelements only, otherwise composite types like data would not notice the subelements
                // as they never have the type on the top
                if (!elementTypes.isEmpty() && type == elementTypes.peek()) {
                    elementTypes.pop();
                }
                // Unknown elements get no end call and never pop a frame.
                if (type != ReportElementType.Unknown) {
                    frame.parser.parseEndElement(currentElementType(), localName, context);
                    // A frame is popped only when the element that opened it closes, not when a
                    // child of the same parser closes.
                    if (type == frame.type) { // do not pop when subelement is closed
                        stack.pop();
                    }
                }
            }
        } catch (FatalParserException e) { // for rethrow if needed
            throw new SAXException(e);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    @Override
    public void characters(char[] anObject, int start, int length) throws SAXException {
        // Inside a DOM subtree, text goes to the builder and not to the text buffer.
        if (domBuilder.hasOpenElements()) {
            domBuilder.characters(anObject, start, length);
            return;
        }
        if (inText) {
            textBuffer.append(anObject, start, length);
        }
    }

    /**
     * @return the context map shared with the node parsers
     */
    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * Resets the parser internals and clears the context.
     */
    public void clear() {
        this.inText = false;
        stack.clear();
        domBuilder.clear();
        elementTypes.clear();
        textBuffer.setLength(0);
        // Clears the shared context too, which also empties a map passed to the constructor.
        context.clear();
    }

    /**
     * A parsing step: the parser and the element type that opened it.
     * 
     *
     */
    private class ParserFrame {

        /**
         * parser to use
         */
        private NodeParser parser;

        /**
         * the type of the element that opened this step
         */
        private ReportElementType type; // element type

        /**
         * Create a parsing step
         * 
         * @param p parser to use
         * @param type the ReportElementType by the RF xml
         */
        ParserFrame(NodeParser p, ReportElementType type) {
            parser = p;
            this.type = type;
        }

    }

}
