package com.inet.report.database.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;

/**
 * A simple non-validating JSON pull reader. It is only capable of resolving the node names and values. It does not
 * support to export namespaces and names, nor is it possible to query attributes. This has to be taken into account at
 * the usage. <br>
 * 
 * @see XmlCursor
 */
public class JsonPullReader implements XmlCursor {

    private final Reader reader;

    /**
     * There is only one character of push-back, so a second pushBack before a read overwrites the
     * first.
     */
    private boolean pushedBack;

    private int pushedChar;

    private String localName;

    private String text;

    /**
     * -1 means nothing is queued. Otherwise next returns this event before reading more input; it
     * is set to START_ELEMENT so that the first next reports the root element.
     */
    private int pendingEvent = -1;

    /**
     * 0 before the ':' of a value occurs.
     */
    private int valueDepth;

    /**
     * The depth of the openings curly braces('{')
     */
    private int objectDepth;

    /**
     * Holds "{" markers for objects and names for arrays. The top entry decides what a ',' closes
     * or reopens.
     */
    private final ArrayList<String> nameStack = new ArrayList<>();

    // shared buffer to prevent instance creation while iteration
    private final StringBuilder buffer = new StringBuilder();

    /**
     * Create a new JSON pull parser for the given reader. The parser expect immediately start with an opening curly
     * brackets '{' or an opening rectangular bracket '[' or it is defined that a name follows. In the latter case
     * the text before the opening parenthesis is used as name of the root element, else the root element is named 'json'.
     * 
     * @param reader the reader containing the JSON data.
     * @throws IOException if the end of the data is reached before the name ends.
     */
    public JsonPullReader( Reader reader ) throws IOException {
        this.reader = reader;
        pendingEvent = XMLStreamConstants.START_ELEMENT;
        // check the beginning of the input data.
        int first = nextNonWhitespace();
        // Pushed back so that the first next sees the '{' or '[', or so that the name loop below
        // reads the first character again.
        pushBack( first );
        switch( first ){
            case '{':
            case '[':
                localName = "json";
                break;
            default:
                // This could be the name of the 'database'.
                StringBuilder db = buffer;
                for( ;; ){
                    int nextChar = read();
                    switch( nextChar ){
                        case -1:
                            // A leading name must be followed by '('. Input that ends before it is
                            // rejected.
                            throw new IOException( "Invalid Json data" ); // unexpected end
                        case '(':
                            // The text before '(' is trimmed and becomes the root name, for
                            // example "data ( {" gives "data".
                            localName = db.toString().trim();
                            return;
                        default:
                            db.append( (char)nextChar );

                    }
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText() {
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalName() {
        return localName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAttribute( String attrName ) {
        return null; // not supported by specification
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNamespaceURI() {
        return null; // not supported by specification
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int next() throws IOException {
        if( pendingEvent >= 0 ){
            int event = pendingEvent;
            pendingEvent = -1;
            return event;
        }
        String currentName = null;
        for( ;; ){
            int nextChar = nextNonWhitespace();
            switch( nextChar ){
                case -1:
                    // At end of input, the open root element is closed first, and END_DOCUMENT
                    // follows on the next call.
                    pendingEvent = XMLStreamConstants.END_DOCUMENT;
                    return XMLStreamConstants.END_ELEMENT;
                case '{':
                    // Later compared by identity at ','. The "{" literal is the same instance each
                    // time, which a name read from input never is.
                    nameStack.add( "{" ); // just used as marker for prepending elements that are Objects.
                    objectDepth++;
                    break;
                case '}':
                    nameStack.remove( nameStack.size() - 1 ); // remove the last Object marker
                    objectDepth--;
                    // Only an object that was the value of a key closes an element. Objects that
                    // are array items are closed by the ',' or ']' handling.
                    if( valueDepth > objectDepth ){ // object ends
                        valueDepth--;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                case '[':
                    // A '[' that is not the value of a key becomes a pseudo element "array".
                    // Otherwise the items reuse the key name, so "row":[{..},{..}] yields two
                    // elements named row.
                    if( valueDepth == 0 ){ // start of the Array pseudo-tag
                        localName = "array";
                        nameStack.add( localName );
                        return XMLStreamConstants.START_ELEMENT;
                    }
                    // the elements of the array are named like the array
                    nameStack.add( localName );
                    break;
                case ']':
                    nameStack.remove( nameStack.size() - 1 ); // remove the last Array marker
                    if( valueDepth >= objectDepth ){ // array ends
                        valueDepth--;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                case '"':
                case '\'':
                    // read quoted string, either as a name or value, must end with a ':' for a name
                    currentName = readQuotedString( (char)nextChar );
                    // The string is a value when a key is open in the current object. Otherwise it
                    // is a key that must be followed by ':'.
                    if( valueDepth >= objectDepth ){
                        text = currentName;
                        if( !inArray() ){ // array items are closed by ',' or ']'
                            pendingEvent = XMLStreamConstants.END_ELEMENT;
                            valueDepth--;
                        }
                        return XMLStreamConstants.CHARACTERS;
                    }
                    break;
                case ':':
                    // we know now it was the name
                    localName = currentName;
                    valueDepth++;
                    return XMLStreamConstants.START_ELEMENT;
                case ',':
                    // just remove the name or close if it was a value without quotations
                    currentName = nameStack.get( nameStack.size() - 1 );
                    if( currentName != "{" ){
                        localName = currentName; // set a new name
                        pendingEvent = XMLStreamConstants.START_ELEMENT;
                        return XMLStreamConstants.END_ELEMENT;
                    }else if( valueDepth >= objectDepth ){ // the last name was quoted
                        valueDepth--;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                default:
                    // value without quotations, it must end by a ',' ':' ']' or '}'
                    pushBack( nextChar );
                    currentName = readValue();
                    if( valueDepth >= objectDepth ){ // close it
                        text = currentName;
                        if( !inArray() ){ // array items are closed by ',' or ']'
                            pendingEvent = XMLStreamConstants.END_ELEMENT;
                            valueDepth--;
                        }
                        return XMLStreamConstants.CHARACTERS;
                    }
            }
        }
    }

    /**
     * Skip all white characters and return the first non white character
     * 
     * @return the first non whitespace character or -1 if end of stream.
     * @throws IOException if the backend reader throws.
     */
    private int nextNonWhitespace() throws IOException {
        int nextChar;
        do{
            nextChar = read();
        }while( nextChar <= 32 && nextChar >= 0 );
        return nextChar;
    }

    /**
     * Read next character return Straight from the reader unless the pushBack buffer has a char.
     * 
     * @return the character read or -1 if end of stream is reached
     * @throws IOException if the backend reader throws.
     */
    private int read() throws IOException {
        if( pushedBack ){
            pushedBack = false;
            return pushedChar;
        }
        return reader.read();
    }

    /**
     * Put back the given character to be read next time.
     * 
     * @param ch the data to push back.
     */
    private void pushBack( int ch ) {
        pushedChar = ch;
        pushedBack = true;
    }

    /**
     * Check whether the innermost open container is an array.
     * 
     * @return true if the top of the name stack is an array name
     */
    private boolean inArray() {
        return !nameStack.isEmpty() && nameStack.get( nameStack.size() - 1 ) != "{";
    }

    /**
     * Read a string that is framed by simple or double quotations which can contain escaped characters. Simple and
     * double quotations within this string must be escaped by '\'. The returned String does not contain the escape
     * characters. If e.g. span a new line or tab the quotations must be escaped by writing directly the escape
     * character within the string, for '\n' or '\t'. '\' followed by any other character will be an error. To set the
     * backslash character ('\') its self it must be printed as '\\'. The definitive escape sequences are: '\\', '\\"',
     * '\\'', '\\/', '\\b', '\\f', '\\n', '\\r', '\\t', '\\uxxxx'
     * 
     * @param quotation type of quotation (single or double)
     * @return the string without quotations.
     * @throws IOException if the reader throws.
     */
    private String readQuotedString( char quotation ) throws IOException {
        StringBuilder textBuffer = buffer;
        textBuffer.setLength( 0 );
        for( ;; ){
            // read next character or '\' escaping
            int nextChar = read();
            switch( nextChar ){
                case '\\':{
                    nextChar = read();
                    switch( nextChar ){
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            textBuffer.append( (char)nextChar );
                            break;
                        case 'b':
                            textBuffer.append( '\b' );
                            break;
                        case 'f':
                            textBuffer.append( '\f' );
                            break;
                        case 'n':
                            textBuffer.append( '\n' );
                            break;
                        case 'r':
                            textBuffer.append( '\r' );
                            break;
                        case 't':
                            textBuffer.append( '\t' );
                            break;
                        case 'u':
                            StringBuilder value = new StringBuilder();
                            for( int chPos = 0; chPos < 4; chPos++ ){
                                value.append( (char)read() );
                            }
                            nextChar = (char)Integer.parseInt( value.toString(), 16 );
                            textBuffer.append( (char)nextChar ); // unicode
                            break;
                        default:
                            throw new IOException( "Illegal escape character:" + (char)nextChar );
                    }

                }
                    break;
                case '\r':
                case '\n':
                case -1:
                    // An unescaped line break inside quotes is an error, as is the end of input.
                    throw new IOException( "Quotation mark not cloesd." );
                default:
                    if( nextChar == quotation ){
                        // the end of the string, do not translate \r or \n until escaped
                        return textBuffer.toString();
                    }
                    textBuffer.append( (char)nextChar );
            }
        }
    }

    /**
     * Read a value that is not framed by simple or double quotation. It ends with one of the characters ',', ':', ']',
     * '}' or the end of the stream.
     * 
     * @return the string that was read.
     * @throws IOException if the reader throws.
     */
    private String readValue() throws IOException {
        StringBuilder textBuffer = buffer;
        textBuffer.setLength( 0 );
        for( ;; ){
            int nextChar = read();
            switch( nextChar ){
                case -1:
                    // The end of the stream ends a value without an error.
                    return textBuffer.toString();
                case ',':
                    // the following characters are never part of the text value.
                case ']':
                case '}':
                case ':':
                    // The terminator is pushed back so that next handles it. For example, "1,"
                    // returns "1" and next then reads the ','.
                    pushBack( nextChar ); // control characters are not read.
                    return textBuffer.toString();
                default:
                    textBuffer.append( (char)nextChar );
            }
        }
    }
}
