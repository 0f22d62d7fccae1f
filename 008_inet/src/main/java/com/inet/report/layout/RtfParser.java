package com.inet.report.layout;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Report;
import com.inet.report.encode.ImageDecoder2;
import com.inet.report.util.PdfBuffer;

import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Parses RTF text character by character, tracks nested groups, and writes formatted runs, lists
 * and pictures to a TextLayoutWriter.
 */
public class RtfParser extends LayoutListener {

    static {
        // The keyword table must be ready before the first typeOf lookup.
        RtfKeywords.initKeywords();
    }

    private Shape shape = null;
    private Picture picture = null;
    private boolean hadError;
    int state;
    private RtfGroup currentGroup;
    private Stack groupStack = new Stack();
    private int groupDepth = 0;

    Hashtable fontTable;
    IntList colorIndexes = new IntList();
    StringBuffer textBuffer = new StringBuffer();
    StringBuffer controlWord = new StringBuffer();
    private StringBuffer numberBuffer = new StringBuffer();

    private IntList byteBuffer = new IntList();

    private boolean unread = true;
    private FontKey currentRun;
    private int savedFlags;
    private String fontName;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strike;
    private int fontSize;
    private int colorIndex = -1;
    private int paragraphStyle;

    private boolean contentPending = true;
    private boolean textPending = false;
    private int pendingEnds = 0;
    boolean skipping = false;

    private String input;
    private int position = -1;

    private ElementContainer currentListLevel;
    private ElementContainer rootListLevel;
    ListDefinition listEntry;

    // text decoding
    int fontIndex = -1;
    String resolvedFontName;
    int codePage;
    int defaultFontSize;
    int defaultFontIndex;
    boolean defaultBold;
    boolean defaultItalic;
    boolean defaultUnderline;
    boolean defaultStrike;
    int defaultParagraphStyle;

    // list
    private int listNesting;
    private ObjectList numerations;
    Numeration currentNumeration;
    int numerationId;
    int numerationRef;

    /**
     * Initialize the RTF parser state and resets all internal variables.
     */
    @Override
    public void emitText( String text,
                          String fontName,
                          int fontSize,
                          int style,
                          int index,
                          int align ) {
        // position -1 means no character has been read yet. Style bits 1, 2, 4 and 8 select bold,
        // italic, underline and strike, and the defaults keep the initial values.
        input = text;
        position = -1;
        this.fontName = fontName;
        resolvedFontName = fontName;
        this.fontSize = fontSize;
        defaultFontSize = fontSize;
        bold = (style & 0x01) > 0;
        defaultBold = bold;
        italic = (style & 0x02) > 0;
        defaultItalic = italic;
        underline = (style & 0x04) > 0;
        defaultUnderline = underline;
        strike = (style & 0x08) > 0;
        defaultStrike = strike;
        paragraphStyle = align;
        defaultParagraphStyle = align;
        // An index of -1 falls back to 0.
        defaultFontIndex = index != -1 ? index : 0;
        colorIndex = 0;
    }

    /**
     * Reads the next character.
     * 
     * @param last the current character
     * @return the next Character
     */
    private char nextChar( char last ) {
        if( unread && position >= input.length() - 1 ) {
            return (char) -1;
        }

        // One-character pushback. When unread is false, the previous character is returned again
        // instead of advancing. readControlWord uses this so the character that ended a control
        // word is processed again by the main loop.
        if( unread ) {
            last = input.charAt( ++position );
        } else {
            unread = true;
        }

        return last;
    }

    private TextLayoutWriter writer;
    private Report fontFactory;

    /**
     * Perform the main parser workflow to convert RTF text to layout elements.
     */
    @Override
    public void layout( TextLayoutWriter writer, Report fontFactory ) throws LayoutException {
        // A second call continues at the stored position. In that case an error is reported with
        // its message and not as a missing '{'.
        boolean firstTabulator = position != -1;
        this.writer = writer;
        this.fontFactory = fontFactory;

        // iteration variables
        char c = 0;

        // state variables
        int binHelper = 0;
        // Counts the hex digits still missing for the current byte, two per byte.
        int binCountHelper = 2;

        try {
            while( position < input.length() - 1 || !unread && c != (char) -1 ) {
                c = nextChar( c );

                // process clear text
                switch( c ) {

                    case '{':
                        enterGroup();

                        // The document began with '{', so later failures report the exception and
                        // not the "doesn't begin with '{'" message.
                        if( position == 0 ) {
                            firstTabulator = true;
                        }

                        continue;
                    case '}':
                        exitGroup();
                        continue;
                    case '\\':
                        c = readControlWord();
                        continue;
                    case '\n':
                    case '\r':
                        continue;
                    // In groups of type 4, 5 and 6, a semicolon ends an entry and is not text. In
                    // any other group it falls through and is treated as a plain character.
                    case ';':
                        if( currentGroup.type == 6
                            || currentGroup.type == 4
                            || currentGroup.type == 5 ) {
                            currentGroup.closeGroup();
                            continue;
                        }
                    // no break
                    default:
                        // read command
                        if( skipping ) {
                            continue;
                        } else if( state == STATE_TEXT ) {
                            emitChar( c );
                        } else if( state == STATE_HEX || state == STATE_NEXT_HEX ) {
                            // Assembles one byte from two hex digits, high nibble first. For
                            // example, "\'e9" gives (14<<4)+9 = 233. Upper and lower case digits
                            // are both accepted, and any other letter throws.
                            binHelper = binHelper << 4;
                            if( Character.isDigit( c ) ) {
                                binHelper += c - '0';
                            } else if( Character.isLowerCase( c ) ) {
                                if( c < 'a' || c > 'f' ) {
                                    throw new RuntimeException( "invalid hex: " + c );
                                }
                                binHelper += c - 'a' + 10;
                            } else {
                                if( c < 'A' || c > 'F' ) {
                                    throw new RuntimeException( "invalid hex: " + c );
                                }
                                binHelper += c - 'A' + 10;
                            }

                            // In STATE_HEX a single byte is emitted and text mode resumes. In
                            // STATE_NEXT_HEX every byte goes into the picture data, and the state
                            // stays until endPicture resets it.
                            if( --binCountHelper == 0 ) {
                                if( state == STATE_NEXT_HEX ) {
                                    picture.data.write( binHelper );
                                } else {
                                    emitCodeUnit( binHelper );
                                    state = STATE_TEXT;
                                }
                                binCountHelper = 2;
                                binHelper = 0;
                            }
                        } else {
                            throw new Exception( "Binary state processing is not implemented" );
                        }

                }
            }
            // contentPending is cleared only when the outermost group closes. If it is still set,
            // the input ended with groups open.
            if( contentPending && !hadError ) {
                BaseUtils.logWarn( "An unread content may be left" );
            }
            finish2();
        } catch( LayoutException e ) {
            hadError = true;
            textBuffer.setLength( 0 );
            throw e;
        } catch( Throwable th ) {
            FontMetricsWidths font = new FontMetricsWidths( new Font( "Arial", 0, 12 ), "Arial",
                240 );
            FontKey errorKey = new FontKey( font, 255, 0 );
            writer.setFont( errorKey );
            if( !firstTabulator ) {
                writer.writeText( "Invalid RTF text:\n" + "The text doesn't\n" + "begin with '{'." );
            } else {
                BaseUtils.printStackTrace( th );
                if( th instanceof NullPointerException ) {
                    writer.writeText( "Error by processing RTF text: " + th );
                } else {
                    writer.writeText( "Invalid RTF text:\n" + th.getMessage() );
                }
            }
        }
    }

    /**
     * Creates a new RTF group and assigns new depth. But this group is not filled.
     */
    private void enterGroup() {
        // starting new RTFGroup
        groupDepth++;

        // gets a parent for the group
        RtfGroup parent = null;
        if( currentGroup != null ) {
            if( currentGroup.level == groupDepth ) {
                parent = currentGroup.parent;
            } else if( currentGroup.level < groupDepth ) {
                parent = currentGroup;
            } else {
                parent = currentGroup.parent;
                while( parent.level >= groupDepth ) {
                    parent = parent.parent;
                }
            }
        }

        // creating new group
        RtfGroup newGroup = new RtfGroup( this, parent, groupDepth );
        // The previous group, which is null for the outermost one, is pushed so popGroup can
        // restore it and its state.
        groupStack.push( currentGroup );
        currentGroup = newGroup;

        // Children of a type 0 group inherit type 0, so the whole nested subtree is skipped.
        if( parent != null && parent.type == 0 ) {
            // adopt ignoreState
            currentGroup.setType( 0 );
            skipping = true;
        }
    }

    /**
     * Decodes the Keyword in the group.
     * 
     * @param intArg the code of the keyword
     * @param value the numeric value of the control symbol
     * @param hasValue if it is known as keyword with numeric value
     * @return if the number has a keyword
     */
    private boolean applyGroupControl( int intArg, int value, boolean hasValue ) {
        // decode control symbol string

        return currentGroup.handleControl( intArg, value, hasValue );
    }

    /**
     * Closes the group and decodes this group. Also it resets the depth level.
     */
    private void exitGroup() {
        // applyGroup must run before popping, while the closing group is still current. popGroup
        // re-enables skipping if the parent is type 0.
        currentGroup.applyGroup();
        skipping = false;
        popGroup();
    }

    /**
     * Closes the current group and re-assigns a depth level for the new group.
     */
    private void popGroup() {
        groupDepth--;
        // More '}' than '{' makes the depth negative, which fails the parse.
        if( groupDepth < 0 ) {
            throw new RuntimeException( "negative group count found= " + groupDepth );
        } else if( groupDepth == 0 ) {
            // At depth 0 the outermost group stays current and is not popped. This marks the
            // document content as complete.
            contentPending = false;
        } else {
            currentGroup = (RtfGroup) groupStack.pop();
            // Returning to the parent restores the parse state the parent had before the nested
            // group.
            state = currentGroup.state;
            if( currentGroup.type == 0 ) {
                skipping = true;
            }
        }
    }

    /**
     * Reads an Control symbol that starts with " \ ". If the string cannot be decoded,
     * undefined behavior appears.
     */
    private char readControlWord() throws LayoutException {
        // set up
        controlWord.setLength( 0 );
        numberBuffer.setLength( 0 );
        char c = 0;
        boolean isNegative = false;
        boolean hasAttr = false;
        int intAttr = 0;

        c = nextChar( c );
        // Inside a skipped group only the character after the backslash is consumed. The rest of
        // the word is then read as ordinary characters, which the main loop also discards.
        if( skipping ) {
            return c;
        } else if( !Character.isLetter( c ) ) {
            if( handleSymbol( c ) ) {
                return c;
            }
        }
        // An unhandled non-letter symbol becomes the first character of the control word, so "\*"
        // yields the control word "*".
        controlWord.append( c );

        for( c = nextChar( c ); Character.isLetter( c ); c = nextChar( c ) ) {
            controlWord.append( c );
        }

        if( c == ' ' && currentGroup.type == 6 ) {
            // skip a blank after the control word in this group type
            c = nextChar( c );
        }

        // attribute
        if( c == -1 ) {
            throw new RuntimeException( "unexpected end of file" );
        } else if( c == '-' ) {
            isNegative = true;
            c = nextChar( c );
            if( c == -1 ) {
                throw new RuntimeException( "unexpected end of file" );
            }
        }
        if( Character.isDigit( c ) ) {
            hasAttr = true;
            while( Character.isDigit( c ) ) {
                numberBuffer.append( c );
                c = nextChar( c );
            }

            // Parsing can only fail on overflow, for example "\fs99999999999". In that case the
            // value stays 0 while hasAttr remains true.
            try {
                intAttr = Integer.parseInt( numberBuffer.toString() );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                numberBuffer.setLength( 0 );
            }

            // The sign is applied after parsing, so "\li-360" yields the word "li" with value
            // -360.
            if( isNegative ) {
                intAttr = -intAttr;
            }
        } else if( isNegative ) {
            // A '-' that is not followed by digits is rejected. The message is then shown as error
            // text by layout.
            throw new RuntimeException( "negative Number not defined" );
        }

        // process attribute
        applyControlWord( intAttr, hasAttr );

        // new binary state?
        if( c == ';' ) {
            currentGroup.closeGroup();
        } else if( Character.isWhitespace( c ) ) {
            // closed with Whitespace
            if( currentGroup.type == 60 ) {
                beginBinaryData();
            }
        } else {
            // The terminator is neither ';' nor whitespace, so it is pushed back and handled by
            // the main loop as text or a new group. A whitespace terminator is consumed as the
            // delimiter.
            unread = false;
        }

        // return the next character
        return c;

    }

    /** state with normal RTF text. */
    private static final int STATE_TEXT = 0;

    /** state with RTF Hex text. */
    private static final int STATE_HEX = 2;

    /** state with RTF Hex text for images. */
    private static final int STATE_NEXT_HEX = 3;

    /**
     * Prepares the character for output. The char is stored in the character buffer and
     * will be displayed with the next formatting control symbol. The effort for the
     * formatting is saved, when several characters has the same format.
     */
    void emitCodeUnit( int code ) throws LayoutException {
        // Only code page 1252 is mapped byte by byte. Other code pages collect raw bytes so that
        // multi-byte sequences are decoded together in flushByteBuffer.
        switch( codePage ) {
            case 1252:
                emitChar( decodeWindows1252( (char) code ) );
                break;
            default:
                emitRawByte( code );
                break;
        }
    }

    void emitChar( char ch ) throws LayoutException {
        // Buffered bytes are decoded first so they stay ahead of this character in textBuffer.
        flushByteBuffer();

        // When the format changed since the last run, the text collected so far is written with
        // the old format before the new one is taken over.
        if( hasPendingFormat() ) {
            if( textBuffer.length() > 0 ) {
                setTextPending( false );
                flushText();
                textBuffer.setLength( 0 );
            }

            restoreFormatting();
            setTextPending( false );
        }
        // While pendingSkip is positive, characters are consumed without being stored.
        if( currentGroup.pendingSkip > 0 ) {
            currentGroup.pendingSkip--;
        } else {
            textBuffer.append( ch );
        }

        // The first non-whitespace character fixes the type of an untyped group to -1.
        if( !currentGroup.isTypeSet() && !Character.isWhitespace( ch ) ) {
            currentGroup.setType( -1 );
        }
    }

    void flushByteBuffer() {
        if( byteBuffer.size() > 0 ) {
            byte[] buffer = new byte[byteBuffer.size()];
            for( int i = 0; i < byteBuffer.size(); i++ ) {
                buffer[i] = (byte) byteBuffer.elementAt( i );
            }

            // A code page of 0 is treated as 1252.
            if( codePage == 0 ) {
                codePage = 1252;
            }

            String str;
            try {
                // The charset name is built from the code page, for example 1251 gives "Cp1251".
                // If that is unsupported, file.encoding is tried, then the platform default.
                str = new String( buffer, "Cp" + codePage );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.printStackTrace( e1 );
                try {
                    String encoding = SecurityUtils.getSystemProperty( "file.encoding" );
                    // normalize the encoding name
                    encoding = new CharEncoding( encoding ).toString();
                    str = new String( buffer, encoding );
                } catch( UnsupportedEncodingException e2 ) {
                    BaseUtils.printStackTrace( e2 );
                    str = new String( buffer );
                }
            }

            // converts str to unicode char and appends
            for( int i = 0; i < str.length(); i++ ) {
                textBuffer.append( str.charAt( i ) );
            }

            byteBuffer.clear();
        }
    }

    void emitRawByte( int code ) throws LayoutException {
        // Unlike emitChar, bytes are flushed here only on a format change, so consecutive bytes
        // accumulate for joint decoding.
        if( hasPendingFormat() ) {
            flushByteBuffer();

            if( textBuffer.length() > 0 ) {
                setTextPending( false );
                flushText();
                textBuffer.setLength( 0 );
            }

            restoreFormatting();
            setTextPending( false );
        }
        if( currentGroup.pendingSkip > 0 ) {
            currentGroup.pendingSkip--;
        } else {
            byteBuffer.addElement( code );
        }

        if( !currentGroup.isTypeSet() && !Character.isWhitespace( (char) code ) ) {
            currentGroup.setType( -1 );
        }
    }

    /**
     * Indicates if there is a pending format.
     * 
     * @return if text is pending and the format is changed
     */
    private boolean hasPendingFormat() {
        // Format changes split text runs only in groups of type 1 or -1.
        return textPending && (currentGroup.type == 1 || currentGroup.type == -1)
            && formatChanged();
    }

    /**
     * Writes the text string to the output writer and clears the buffer.
     * 
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void flushText() throws LayoutException {
        if( currentGroup != null ) {
            writer.setAlignment( currentGroup.getAlignment() );
        }

        flushByteBuffer();

        String text = textBuffer.toString();
        FontKey context = createRunContext( fontFactory, text, null );
        writer.setFont( context );

        try {
            writer.writeText( text );
        } catch( Throwable th ) {
            // textPending is set so the next character checks the formatting again. The text
            // itself is still cleared in finally, so the failed run is not retried.
            if( th instanceof LayoutException ) {
                setTextPending( true );
                throw (LayoutException) th;
            }
            BaseUtils.printStackTrace( th );
        } finally {
            textBuffer.setLength( 0 );
        }
    }

    /** extern accessor to the state "textPending". */
    void setTextPending( boolean textPending ) {
        this.textPending = textPending;
    }

    /**
     * writes the remaining text and list entries.
     * 
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void finish2() throws LayoutException {
        try {
            // Any text left after the last paragraph is written, then any list still open.
            if( textBuffer.length() > 0 ) {
                flushText();
            }
            flushListEntries();
        } catch( Throwable th ) {
            if( th instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) th;
            }
            BaseUtils.printStackTrace( th );
        }
    }

    /**
     * finishes the current paragraph.
     * 
     * @throws LayoutException if an error occurred in the text layout process
     */
    void finishParagraph() throws LayoutException {
        try {
            // Inside a list paragraph the text becomes the label of listEntry and is not written
            // directly. Otherwise any accumulated list is written before the paragraph break.
            if( currentGroup.listFlag ) {
                storeListText();
                textBuffer.setLength( 0 );
                updateListLevel();
            } else {
                if( textBuffer.length() > 0 || byteBuffer.size() > 0 ) {
                    flushText();
                }
                if( rootListLevel != null ) {
                    flushListEntries();
                }
            }

            writer.setMode( paragraphStyle );
            writer.addBreak().setHidden( true );

        } catch( Throwable th ) {
            if( th instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) th;
            }
            BaseUtils.printStackTrace( th );
        }
    }

    /**
     * resolves the group and finishes the paragraph.
     * 
     * @throws LayoutException if writing of a paragraph or a list failed
     */
    void finishGroup() throws LayoutException {
        try {
            if( currentGroup.listFlag ) {
                storeListText();
                textBuffer.setLength( 0 );
                updateListLevel();
            } else {
                if( textBuffer.length() > 0 || byteBuffer.size() > 0 ) {
                    flushText();
                }
                if( rootListLevel != null ) {
                    flushListEntries();
                }
            }

            writer.setMode( paragraphStyle );
            writer.addBreak().setHidden( true );

        } catch( Throwable th ) {
            if( th instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) th;
            }
            BaseUtils.printStackTrace( th );
        }
    }

    /**
     * handle special cases.
     * 
     * @param symbol the control symbol to handle
     * @return indicates if the control symbol was handled
     * @throws LayoutException if an error occurred in the text layout process
     */
    private boolean handleSymbol( char symbol ) throws LayoutException {
        switch( symbol ) {
            case '{':
            case '}':
            case '\\':
                emitChar( symbol );
                break;
            case '*':
                return false;
            case '\'':
                state = STATE_HEX;
                break;
            case '_':
            case '~':
            case '-':
            case ':':
            case '|':
                // unsupported
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * passes control word to the current RTF group and sets the alignment.
     * 
     * @param number optional numeric value for the control word
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void applyControlWord( int number, boolean hasNumber ) throws LayoutException {
        String control = controlWord.toString();
        int type = RtfKeywords.typeOf( control );

        // Keyword type 22 is downgraded to 0 once a numeration exists, either current or stored.
        if( type == 22 && (currentNumeration != null ||
            (numerations != null && numerations.size() != 0)) ) {
            type = 0;
        }

        // Group-level keywords are decoded only while the group type is still unset. Otherwise, or
        // if applyGroupControl declines, the keyword handler takes over.
        if( type >= -1 && !currentGroup.isTypeSet() ) {
            if( type == 10 ) {
                currentGroup.hidden = true;
                state = currentGroup.state;
                return;
            } else if( currentGroup.hidden && type == -1 ) {
                // hide the group, so all text will be hidden
                currentGroup.handleControl( 0, 0, false );
                return;
            } else if( applyGroupControl( type, number, hasNumber ) ) {
                return;
            }
        }
        currentGroup.handleKeyword( control, number, hasNumber );
    }

    /**
     * creates a new table to store font information. A former table will be lost.
     */
    void createFontTable() {
        if( fontTable != null ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "rich text parser: font table has been already created" );
            }
        }
        // Any previous table is replaced, and its entries are lost.
        fontTable = new Hashtable();
    }

    /**
     * stores a color index.
     * 
     * @param index the new index to store
     */
    void addColorIndex( int index ) {
        colorIndexes.addElement( index );
    }

    /**
     * creates a new FontKey from the current values.
     *
     * @param fontFactory Link to the Report to get access to font caching
     * @param text The text, associated with this element
     * @param field If non-null, the font of this list entry is used
     * @return a new FontKey
     */
    private FontKey createRunContext( Report fontFactory, String text, ListDefinition field ) {
        // get flags
        int flags = packFlags();

        // get font size and font index for the color
        if( fontSize == 0 ) {
            fontSize = defaultFontSize;
        }
        int index = 0;
        // colorIndex indexes into colorIndexes. Without a color table the index 0 is used.
        if( colorIndexes != null && colorIndexes.size() != 0 ) {
            index = colorIndexes.elementAt( colorIndex );
        }

        // get the font metric
        FontMetricsBase metrics;
        // A list entry uses its own font settings and not the current run's.
        if( field != null ) {
            metrics = fontFactory.createTextLayout( field.fontName, field.fontSize,
                field.lineSpacing, field.text );
        } else {
            metrics = fontFactory.createTextLayout( fontName, flags, fontSize, text );
        }
        // create the FontKey
        currentRun = new FontKey( metrics, index, flags );

        return currentRun;
    }

    /**
     * get the format of the environment group.
     */
    void restoreFormatting() {
        // Copies the group's formatting into the current run so that formatChanged reports false
        // until the group changes again.
        savedFlags = currentGroup.fontIndex;
        fontName = currentGroup.fontName;
        bold = currentGroup.bold;
        italic = currentGroup.italic;
        underline = currentGroup.underlined;
        strike = currentGroup.strikethrough;
        fontSize = currentGroup.fontSize;
        colorIndex = currentGroup.findColorIndex();
        paragraphStyle = currentGroup.alignment;
    }

    /**
     * combine the formatting flags.
     * 
     * @return an int-flag containing the format information
     */
    int packFlags() {

        // Bits 1 bold, 2 italic, 4 underline and 8 strike match the style bits in emitText. For
        // example, bold and underline give 5.
        int flags = 0;

        if( bold ) {
            flags = 1;
        }
        if( italic ) {
            flags |= 2;
        }
        if( underline ) {
            flags |= 4;
        }
        if( strike ) {
            flags |= 8;
        }
        return flags;
    }

    /**
     * indicates if there are new formatting.
     * 
     * @return if there are new formatting
     */
    private boolean formatChanged() {
        return savedFlags != currentGroup.fontIndex || !sameFontName( fontName, currentGroup.fontName ) ||
            bold != currentGroup.bold || italic != currentGroup.italic ||
            underline != currentGroup.underlined || strike != currentGroup.strikethrough ||
            fontSize != currentGroup.fontSize || colorIndex != currentGroup.findColorIndex() ||
            paragraphStyle != currentGroup.alignment;
    }

    /**
     * compares two strings for equal.
     * 
     * @param name1 the first string
     * @param name2 the second string
     * @return if both names are equal
     */
    private boolean sameFontName( String name1, String name2 ) {
        // A null on either side counts as different, so a null font name always reports a format
        // change.
        return name1 != null && name2 != null && name1.equals( name2 );
    }

    /**
     * updates the font name from the font table, if it is available.
     */
    void resolveFontName() {
        if( fontIndex != -1 ) {
            // Font table keys are "f" plus the index, for example 3 gives "f3".
            String key = "f" + fontIndex;
            String name = (String) fontTable.get( key );
            if( name != null ) {
                resolvedFontName = name;
            }
        }
    }

    /**
     * adds four blanks as indent.
     */
    void appendIndent() {
        char c = ' ';
        for( int i = 0; i < 4; i++ ) {
            textBuffer.append( (char) c );
        }
    }

    /**
     * indicates if this layout object has layouted data.
     * 
     * @return if this layout object has layouted data
     */
    @Override
    public boolean isDone() {
        // Returns true while buffered text has not yet been written.
        return textBuffer.length() > 0;
    }

    /**
     * sets this list as the current list field.
     * 
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void updateListLevel() throws LayoutException {

        currentGroup.finishList();
        final ListDefinition list = listEntry;
        if( currentListLevel == null ) {
            // The first entry of a list must be at level 0, otherwise the parse fails.
            if( list.endOffset != 0 ) {
                throw new RuntimeException( "list element level != 0 :" + list.endOffset );
            }
            int type = getNumerationValue( 0 );
            rootListLevel = currentListLevel = new ElementContainer( null, list.startOffset, type );

        } else if( currentListLevel.startPosition != list.startOffset &&
            currentListLevel.level == 0 && list.endOffset == 0 ) {
            flushListEntries();
            int type = getNumerationValue( 0 );
            rootListLevel = currentListLevel = new ElementContainer( null, list.startOffset, type );

        } else if( list.endOffset > currentListLevel.level ) {
            ListDefinition last;
            // Descends one container per missing level. The last child, or a newly created one,
            // becomes the parent of each new level.
            while( list.endOffset > currentListLevel.level ) {
                last = currentListLevel.getLastChild();
                if( last == null ) {
                    last = currentListLevel.createChild();
                }
                int level = getNumerationValue( last.endOffset + 1 );
                currentListLevel = new ElementContainer( last, list.startOffset, level );
            }

        } else if( list.endOffset < currentListLevel.level ) {
            // Climbs through parent.firstRun. An entry without a parent returns to the root.
            while( currentListLevel.level > list.endOffset ) {
                ListDefinition run = currentListLevel.parent;
                if( run == null ) {
                    currentListLevel = rootListLevel;
                    break;
                }
                currentListLevel = run.firstRun;
            }
        }

        currentListLevel.addChild( list );
    }

    /**
     * writes the list entries to the layout writer.
     * 
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void flushListEntries() throws LayoutException {
        // finish the last line of list
        while( pendingEnds > 0 ) {
            --pendingEnds;
            writer.setMode( paragraphStyle );
            writer.addBreak().setHidden( true );
        }

        // write List
        emitListLevel( rootListLevel );
        // Resets so the next list entry starts a new root.
        currentListLevel = null;
        rootListLevel = null;
    }

    /**
     * writes all entries of the current level. If the level was changed, the next layout
     * starts with a new line in the output file.
     * 
     * @param list the list field to write
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void emitListLevel( ElementContainer list ) throws LayoutException {

        // Empty levels write no markers.
        if( list == null || list.getChildCount() == 0 ) {
            return;
        }
        try {
            // beginning marker
            writer.addLevelMarker( list.endPosition, ++listNesting, true );

            // layout all entries for this level
            for( int i = 0; i < list.getChildCount(); i++ ) {
                ListDefinition run = list.getChild( i );
                emitListEntry( run, i, list.endPosition );
            }

            // end marker
            writer.addLevelMarker( list.endPosition, --listNesting, false );

        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * prints the current entry and the sub levels.
     * 
     * @param field the current field
     * @param position the current index
     * @param level the current level
     * @throws LayoutException if an error occurred in the text layout process
     */
    private void emitListEntry( ListDefinition field, int position, int level )
            throws LayoutException {
        // A wrapped entry writes no text of its own, but its sub levels are still written.
        if( !field.wrapped ) {
            try {
                // setup indent
                writer.setIndent( listNesting );
                // addRules before text
                writer.addRule( position + 1, level, listNesting );
                // write number
                FontKey context = createRunContext( fontFactory, field.text, field );
                if( context == null ) {
                    BaseUtils.logError( "rtf parser: fontContext==null" );
                }
                writer.setFont( context );
                writer.writeText( field.text );

            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        // write next level
        emitListLevel( field.lastRun );
    }

    /**
     * creates a new definition.
     */
    void createNumeration() {
        currentNumeration = new Numeration();
        if( numerations == null ) {
            numerations = new ObjectList();
        }
        numerations.addElement( currentNumeration );
    }

    /**
     * stores an attribute for the current numeration object.
     * 
     * @param controlKind the code of the keyword to decode
     * @param attr the new value
     */
    void setNumerationField( int controlKind, int attr ) {
        switch( controlKind ) {
            case 202:
                currentNumeration.numerationId = attr;
                break;
            default:
                break;
        }
    }

    /**
     * stores an attribute for the current Numeration level.
     * 
     * @param control the code of the keyword to decode
     * @param attr the new value
     */
    void setNumerationValue( int control, int attr ) {
        switch( control ) {
            case 3:
            case 33:
                // currentLevel starts at -1, so a level must be selected before any value is
                // stored. The arrays hold levels 0 to 8.
                currentNumeration.starts[currentNumeration.currentLevel] = attr;
                break;
            case 5:
                currentNumeration.suffixes[currentNumeration.currentLevel] = attr;
                break;
            case 36:
            case 37:
                currentNumeration.types[currentNumeration.currentLevel] = toNumerationType( attr );
                break;
        }
    }

    /**
     * applies a Unicode symbol.
     * 
     * @param type the code of the keyword
     * @param symbol the unicode character of the symbol
     */
    void applyUnicodeSymbol( int type, int symbol ) {
        switch( type ) {
            case 300:
                switch( symbol ) {
                    case -3929:
                    case 57354:
                        currentNumeration.types[currentNumeration.currentLevel] = 1;
                        break;
                    case -3913:
                    case 8226:
                        // The bullet type 0 is accepted only on a level whose type is still
                        // unmapped (-2) or -1. Any other type fails the parse.
                        if( currentNumeration.types[currentNumeration.currentLevel] == -2 ||
                            currentNumeration.types[currentNumeration.currentLevel] == -1 ) {
                            currentNumeration.types[currentNumeration.currentLevel] = 0;
                            break;
                        }
                        throw new RuntimeException( "numeration type not allowed here: " +
                            currentNumeration.types[currentNumeration.currentLevel] );
                    default:
                        BaseUtils.logWarn( "rich text parser unicode character not recognized " +
                            symbol );
                        break;
                }
        }
    }

    /**
     * maps RTF numeration types to ListElement types.
     * 
     * @param type the original code
     * @return a defined ListElement type
     */
    private static int toNumerationType( int type ) {
        // Unknown codes give -2 and code 23 gives -1. Several codes share a result, for example 0,
        // 5, 6 and 7 all give 5.
        switch( type ) {
            case 0:
                return 5;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 8;
            case 4:
                return 9;
            case 5:
            case 6:
            case 7:
                return 5;
            case 14:
            case 15:
                return 9;
            case 18:
                return 2;
            case 23:
                return -1;
            default:
                return -2;
        }
    }

    /**
     * maps a ListElement type back to the equivalent RTF numeration type.
     * 
     * @param style the ListElement type
     * @return a corresponding RTF numeration type
     */
    public static int fromRtfStyle( int style ) {
        // This is only a partial inverse of toNumerationType: 5 maps back to 0, although 5, 6 and
        // 7 also map to 5.
        switch( style ) {
            case 1:
                return -2;
            case 2:
                return 18;
            case 5:
                return 0;
            case 6:
                return 1;
            case 7:
                return 2;
            case 8:
                return 3;
            case 9:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * stores the label of a list entry.
     */
    private void storeListText() {
        if( listEntry != null ) {
            listEntry.text = textBuffer.toString();
        }
    }

    /**
     * gets the listing style of the defined level.
     * 
     * @param level the level to check
     * @return a Listing style
     */
    private int getNumerationValue( int level ) {
        // Without a numeration, or for a level beyond the stored types, the style 0 is used.
        if( currentNumeration == null ) {
            // rtf 6.0
            if( BaseUtils.isStatusEnabled() ) {
                BaseUtils.logWarn( "rich text 6.0 found" );
            }
            return 0;
        } else if( currentNumeration.types == null || currentNumeration.types.length <= level ) {
            return 0;
        }
        return currentNumeration.types[level];
    }

    /**
     * stores references on numeration objects. The ids will be linked later in
     * {@link #linkNumerations()}.
     * 
     * @param type an int indicating if the id belongs to the numeration items
     * @param attr the attribute value
     */
    void setNumerationIds( int type, int attr ) {
        switch( type ) {
            case 201:
                numerationId = attr;
                break;
            case 202:
                numerationRef = attr;
                break;
        }
    }

    /**
     * groups the numeration items.
     */
    static class Numeration {
        /** contains the creator ID. */
        int numerationId;

        /** contains the target ID for look ups. */
        int resolvedId;

        /** numeration type for each level. */
        int[] types = new int[9];

        /** starting numbers/letters/... for each level. */
        int[] starts = new int[9];

        /** following character for each level. */
        int[] suffixes = new int[9];

        /** List markers for each level. */
        int[][] levelTexts = new int[9][];

        /** Font information for every entry. */
        int[][] levelFonts = new int[9][];

        /** a zero based index: 0: first dept. */
        int currentLevel = -1;
    }

    /**
     * connects the defined numerationIds with the defined numeration objects.
     */
    void linkNumerations() {
        if( numerations == null ) {
            BaseUtils.logError( "Numeration not saved" );
            return;
        }

        // Every numeration whose id equals numerationRef is linked, so duplicates all receive the
        // same resolvedId.
        for( int i = 0; i < numerations.size(); i++ ) {
            Numeration num = (Numeration) numerations.elementAt( i );
            if( num.numerationId == numerationRef ) {
                num.resolvedId = numerationId;
            }
        }
    }

    /**
     * gets a reference on a numeration item.
     * 
     * @param numerationId the reference number to get a numeration object
     */
    void selectNumeration( int numerationId ) {
        if( numerations == null ) {
            BaseUtils.logError( "numeration list not found" );
            return;
        } else if( currentNumeration != null && currentNumeration.resolvedId == numerationId ) {
            return;
        }
        for( int i = 0; i < numerations.size(); i++ ) {
            Numeration num = (Numeration) numerations.elementAt( i );
            if( num.resolvedId == numerationId ) {
                currentNumeration = num;
                return;
            }
        }
        BaseUtils.logError( "numeration not found: " + numerationId );
    }

    /**
     * called for shape.
     */
    void beginShape() {
        if( shape == null ) {
            shape = new Shape();
        } else {
            shape.reset();
        }
    }

    /**
     * ends a shape.
     */
    void endShape() {
        if( shape != null ) {
            shape.markVisible();
        }
    }

    /**
     * starts reading the hex data of the current picture.
     */
    void beginBinaryData() {
        // Clears earlier data. Hex digits then go into the picture until endPicture returns to
        // text mode.
        picture.data.setSize( 0 );
        state = STATE_NEXT_HEX;
    }

    /**
     * A new picture will be created.
     * 
     * @param type boolean indicating which picture type will be used; false = w97Shp;
     *            true = w95BLipTag
     */
    void beginPicture( boolean type ) {
        if( picture == null ) {
            picture = new Picture();
        } else if( !type || !picture.w97Seen ) {
            picture.reset();
        }

        if( type ) {
            picture.w95Seen = true;
            picture.data.setSize( 0 );
        } else {
            picture.w97Seen = true;
        }
    }

    /**
     * If the image is complete, the picture will be assigned to the current file.
     * 
     * @param type boolean indicating which picture type will be used; false = w97Shp;
     *            true = w95BLipTag
     */
    void endPicture( boolean type ) {
        if( picture == null ) {
            BaseUtils.logError( "rtf parser: no current picture found" );
            return;

        } else if( !type ) {
            // Each part may end only once and only after it began. Otherwise the end is logged and
            // ignored, and the parse state is left unchanged.
            if( !picture.w97Seen || picture.w97Done ) {
                BaseUtils.logError( "rtf parser: picture format w97 expected; found " +
                    picture.w97Seen + " : " + picture.w97Done );
                return;
            }
            picture.w97Done = true;
        } else {
            if( !picture.w95Seen || picture.w95Done ) {
                BaseUtils.logError( "rtf parser: picture format w95 expected; found " +
                    picture.w95Seen + " : " + picture.w95Done );
                return;
            }
            // write binary data to Document
            byte[] byteData = picture.data.toByteArray();
            int offset = 0;
            int length = byteData.length;
            ImageDecoder2 decoder = new ImageDecoder2( byteData, offset, length );
            int w = 0, h = 0;

            if( picture.goalWidth == 0 || picture.goalHeight == 0 ) {
                // raw size in twips, 15 twips per pixel
                w = picture.rawWidth / 15;
                h = picture.rawHeight / 15;

            } else {
                // Converts the goal size in twips to pixels. Twips divided by 20 give points,
                // scale is a percentage, and points times 4/3 give pixels, so twips*scale/1500.
                // For example, 2880 twips at scale 100 gives 192 px. Integer division truncates.
                w = picture.goalWidth * picture.scaleX / (20 * 75);
                h = picture.goalHeight * picture.scaleY / (20 * 75);
            }
            Image image = decoder.createImage( w, h );
            try {
                writer.addImage( image, -1, -1, 0 );

            } catch( Throwable th ) {
                BaseUtils.printStackTrace( th );
            }
            picture.w95Done = true;
        }
        // state processing finished
        state = STATE_TEXT;
    }

    /**
     * sets a size attribute to the current image. The real value will be set by
     * {@link #endPicture(boolean)}.
     * 
     * @param type specifies the kind of information which are stored
     * @param value the new value
     */
    void setPictureProperty( int type, int value ) {
        switch( type ) {
            case 411:
                picture.rawWidth = value;
                break;
            case 412:
                picture.rawHeight = value;
                break;
            case 413:
                picture.goalWidth = value;
                break;
            case 414:
                picture.goalHeight = value;
                break;
            case 415:
                picture.scaleX = value;
                break;
            case 416:
                picture.scaleY = value;
                break;
        }
    }

    static class Shape {
        boolean visible = false;

        /** resets the shape. */
        void reset() {
            visible = false;
        }

        /** marks the shape as visible. */
        void markVisible() {
            if( !visible ) {
                visible = true;
            }
        }

    }

    static class Picture {
        // indicates that picture data was read for windows 97
        boolean w97Seen = false;
        boolean w97Done = false;
        // indicates that picture data was read for windows 95
        boolean w95Seen = false;
        boolean w95Done = false;
        int rawWidth, rawHeight, scaleX = 100, scaleY = 100, goalWidth, goalHeight;
        PdfBuffer data = new PdfBuffer();

        void reset() {
            w97Seen = false;
            w97Done = false;

            w95Seen = false;
            w95Done = false;

            rawWidth = 0;
            rawHeight = 0;
            scaleX = 100;
            scaleY = 100;
            goalWidth = 0;
            goalHeight = 0;

            data.setSize( 0 );
        }
    }

    /**
     * writes a String to the layout writer. This layout object should be used for names.
     * It will ignore all leading blanks.
     * 
     * @param formatter the writer which receives the text
     * @param fontFactory the report to get the font metrics
     * @param text The string which to format
     * @throws LayoutException if an error occurred in the text layout process
     */
    @Override
    public void layoutNamed( TextLayoutWriter formatter, Report fontFactory, String text )
            throws LayoutException {
        try {
            FontKey context = createRunContext( fontFactory, text, null );
            formatter.setFont( context );

            // Leading blanks are dropped and their count is stored in pendingLength. For example,
            // "  Name" writes "Name" with pendingLength 2, and an all-blank text writes "".
            int pos = 0;
            int count = text.length();
            char c;
            for( ; pos < count; pos++ ) {
                c = text.charAt( pos );
                if( c != ' ' ) {
                    break;
                }
            }
            String res = text.substring( pos );
            formatter.pendingLength = pos;
            formatter.writeText( res );
        } catch( Throwable th ) {
            if( th instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) th;
            }
            BaseUtils.printStackTrace( th );
        }
    }

    // ------------------------------------------------ special chars ------------------------------- //
    static int[] windows1252Chars = new int[]{ 0x20AC, // 80
            0x0081, // 81
            0x201A, // 82
            0x0192, // 83
            0x201E, // 84
            0x2026, // 85
            0x2020, // 86
            0x2021, // 87
            0x02C6, // 88
            0x2030, // 89
            0x0160, // 8A
            0x2039, // 8B
            0x0152, // 8c
            0x008D, // 8d
            0x017D, // 8e
            0x008F, // 8f

            0x0090, // 90
            0x2018, // 91
            0x2019, // 92
            0x201C, // 93
            0x201D, // 94
            0x2022, // 95
            0x2013, // 96
            0x2014, // 97
            0x02DC, // 98
            0x2122, // 99
            0x0161, // 9a
            0x203A, // 9b
            0x0153, // 9c
            0x009D, // 9d
            0x017E, // 9e
            0x0178  // 9f
    };

    static char decodeWindows1252( char ch ) {
        // Only 0x80 to 0x9F are remapped, through the 32-entry table at index ch-0x80. For
        // example, 0x80 gives 0x20AC, and 0x81 maps to itself.
        if( ch < 0xA0 && ch >= 0x80 ) {
            // these characters are defined in windows-1252
            return (char) windows1252Chars[ch - 0x80];
        }
        return ch;
    }
}
