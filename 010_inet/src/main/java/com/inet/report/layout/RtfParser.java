package com.inet.report.layout;

import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.encode.WMFDecoder;
import com.inet.report.renderer.rtf.CharsetMapper;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * This class parses RTF text and adds the text to a text flow layout.
 * 
 */
public class RtfParser extends LayoutProcessor {

    /** Unicode characters for the Windows-1252 bytes 0x80 to 0x9F. */
    static int[] windows1252Table = new int[] { 8364, // 128 &euro; Euro Sign
            129, // 129 < &#129 > &#000129 > control
            8218, // 130 &sbquo; Single Low-9 Quotation Mark
            402, // 131 &fnof; Latin Small Letter F With Hook
            8222, // 132 &bdquo; Double Low-9 Quotation Mark
            8230, // 133 &hellip; Horizontal Ellipsis
            8224, // 134 &dagger; Dagger
            8225, // 135 &Dagger; Double Dagger
            710, // 136 &circ; Modifier Letter Circumflex Accent
            8240, // 137 &permil; Per Mille Sign
            352, // 138 &Scaron; Latin Capital Letter S With Caron
            8249, // 139 &lsaquo; Single Left Angle Quotation Mark
            338, // 140 &OElig; Latin Capital Ligature OE
            141, // 141 < &#141 > &#000141 > control
            381, // 142 &Zcaron; Latin Capital Letter Z With Caron
            143, // 143 < &#143 > &#000143 > control
            144, // 144 < &#144 > &#000144 > control
            8216, // 145 &lsquo; Left Single Quotation Mark
            8217, // 146 &rsquo; Right Single Quotation Mark
            8220, // 147 &ldquo; Left Double Quotation Mark
            8221, // 148 &rdquo; Right Double Quotation Mark
            8226, // 149 &bull; Bullet
            8211, // 150 &ndash; En Dash
            8212, // 151 &mdash; Em Dash
            732, // 152 &tilde; Small Tilde
            8482, // 153 &trade; Trade Mark Sign
            353, // 154 &scaron; Latin Small Letter S With Caron
            8250, // 155 &rsaquo; Single Right Angle Quotation Mark
            339, // 156 &oelig; Latin Small Ligature OE
            157, // 157 < &#157 > &#000157 > control
            382, // 158 &zcaron; Latin Small Letter Z With Caron
            376 // 159 &Yuml; Latin Capital Letter Y With Diaeresis
    };

    /** True after a layout exception was thrown. */
    private boolean errorSeen;

    // parser settings
    private ParseSession session = null;

    private PictureData picture = null;

    int dataState;

    private RtfGroup group;

    private Stack groupStack = new Stack();

    /** Current nesting depth of the group */
    private int groupDepth = 0;

    private Hashtable<String, FontSpec> fontTable = new Hashtable<String, FontSpec>();

    /** True when the font charsets are used to map coded bytes. */
    private boolean inFontTable;

    IntList charPositions = new IntList();

    /** Accumulated text pending flush to the layout target. */
    StringBuilder textBuffer = new StringBuilder();

    StringBuilder controlWord = new StringBuilder();

    private StringBuilder controlParam = new StringBuilder();

    private IntList byteBuffer = new IntList();

    private boolean reuseChar = true;

    private com.inet.font.layout.StyledFontKey currentFontContext;

    private int fontIndex;

    /** Current font name. */
    private String fontName;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strike;

    private int fontSize;

    private int fontOccurrence = -1;

    private int styleId;

    /** RTF document code page used to decode non-Unicode bytes (e.g. {@code \\ansicpg1252}). */
    int codePage;

    private boolean warnUnread = true;

    private boolean textPending = false;

    private int pendingEnds = 0;

    /** Layout target receiving the text. */
    private TextFlowLayout target;

    private ReportContext fontMetrics;

    /** True while the content of an unsupported group is skipped. */
    boolean skipGroup = false;

    /** Input text being parsed. */
    private String input;

    private int index = -1;

    /** The current list. */
    private LayoutContainer currentList;

    /** The root list. */
    private LayoutContainer rootList;

    LineMetrics2 currentItem;

    int fontRef = -1;

    String resolvedFontName;

    int defaultFontSize;

    /** Current language identifier ({@code \\lang}). */
    int language;

    boolean boldState;

    boolean italicState;

    boolean underlineState;

    boolean strikeState;

    int savedStyleId;

    private boolean expectHighByte = true;

    private char pendingChar = 0;

    private int listNestLevel;

    private ObjectList numerations;

    ListNumeration currentNumeration;

    int listLevelId;

    int listOverrideId;

    static {
        // initialize keyword table
        RtfKeyword.initKeywords();
    }

    /**
     * @param text the text
     * @param fontName the name of the font
     * @param fontSize the size of the font
     * @param style the style of the font
     * @param language the RTF language code or {@code -1} for default
     * @param alignment the alignment to be used for the {@code text}
     */
    @Override
    public void drawElement( String text, String fontName, int fontSize, int style, int language, int alignment ) {
        // The index goes back to -1 so the next layout starts at the first character. The style
        // bits are bold, italic, 4 for underline and 8 for strike, the same bits fontFlags builds.
        // Language -1 becomes 0.
        input = text;
        index = -1;

        this.fontName = fontName;
        resolvedFontName = fontName;
        this.fontSize = fontSize;
        defaultFontSize = fontSize;
        boldState = bold = (style & Font.BOLD) > 0;
        italicState = italic = (style & Font.ITALIC) > 0;
        underlineState = underline = (style & 4) > 0;
        strikeState = strike = (style & 8) > 0;

        styleId = alignment;
        savedStyleId = alignment;
        this.language = language != -1 ? language : 0;

        fontOccurrence = 0;
    }

    /**
     * Reads the next character from formatted text.
     *
     * @param ch the current character, returned again if it should be reused
     * @return the next character or {@code '\uffff'} at the end of the text
     */
    private char getChar( char ch ) {
        if( reuseChar && index >= input.length() - 1 ) {
            return '\uffff';
        }
        // With reuseChar false the given character is returned once more and the flag reset, so a
        // delimiter read at the end of a control word is processed again by the main loop.
        if( reuseChar ) {
            ch = input.charAt( ++index );
        } else {
            reuseChar = true;
        }
        return ch;
    }

    /**
     * @param target the container to add the lines.
     * @param fontMetrics the font metrics
     * @throws LayoutException if invalid layout
     */
    @Override
    public void layout( TextFlowLayout target, ReportContext fontMetrics ) throws LayoutException {
        // True when an earlier pass already read input.
        boolean firstCharGroup = index != -1;
        this.target = target;
        this.fontMetrics = fontMetrics;

        int pictureData = 0;
        // Counts the hex digits still needed for one byte; after two digits the byte is emitted
        // and the counter goes back to 2.
        int enc = 2;
        char ch = 0;

        try {
            while( index < input.length() - 1 || !reuseChar && ch != '\uffff' ) {
                ch = getChar( ch );
                switch( ch ) {
                    case '\n':
                    case '\r':
                        // line breaks of the source are ignored
                        continue;

                    case '\\':
                        ch = readControlWord();
                        continue;

                    case '{':
                        openGroup();
                        // A '{' at index 0 means the text began with a group; without it, a
                        // failure is reported as text that does not begin with '{'.
                        if( index == 0 ) {
                            firstCharGroup = true;
                        }
                        continue;

                    case '}':
                        closeGroup();
                        continue;

                    case ';':
                        // In group types 6, 4 and 5 a ';' ends an entry; elsewhere it is ordinary
                        // text.
                        if( group.groupType == 6 || group.groupType == 4 || group.groupType == 5 ) {
                            group.flushText();
                            continue;
                        }
                        // else fall through
                    default:
                        if( skipGroup ) {
                            continue;
                        }
                        // dataState 0 is plain text, 2 is one hex-coded byte after \' and drops
                        // back to 0 once that byte is emitted, and 3 is picture hex data that goes
                        // to the picture stream and stays until endPicture sets 0.
                        if( dataState == 0 ) {
                            emitChar( ch );
                            continue;
                        } else if( dataState == 2 || dataState == 3 ) {
                            // Each hex digit shifts the value by four bits and adds its own value,
                            // so "4" then "1" gives 0x41 = 65. A non-hex character throws, and the
                            // generic handler below writes the message into the target as text.
                            pictureData <<= 4;
                            if( Character.isDigit( ch ) ) {
                                pictureData += (ch - 48);
                            } else if( Character.isLowerCase( ch ) ) {
                                if( ch < 'a' || ch > 'f' ) {
                                    throw new RuntimeException( "invalid hex: " + ch );
                                }
                                pictureData += (ch - 'a' + 10);
                            } else {
                                if( ch < 'A' || ch > 'F' ) {
                                    throw new RuntimeException( "invalid hex: " + ch );
                                }
                                pictureData += (ch - 'A' + 10);
                            }

                            if( --enc == 0 ) {
                                if( dataState == 3 ) {
                                    picture.data.write( pictureData );
                                } else {
                                    emitCodedByte( pictureData );
                                    dataState = 0;
                                }
                                enc = 2;
                                pictureData = 0;
                            }
                        } else {
                            throw new Exception( "Binary state processing is not implemented" );
                        }
                }
            }

            // The flag is only cleared when the outermost group closes, so this warns when the
            // input ends inside a group.
            if( warnUnread && !errorSeen ) {
                BaseUtils.warning( "An unread content may be left" );
            }
            finishText();
        } catch( LayoutException e ) {
            errorSeen = true;
            textBuffer.setLength( 0 );
            throw e;
        } catch( Throwable t ) {
            // Any other failure is not propagated; its message is written into the target in plain
            // Arial 12.
            AwtFontLayout fl = new AwtFontLayout( new Font( "Arial", Font.PLAIN, 12 ), "Arial", 240 );
            StyledFontKey context = new StyledFontKey( fl, 0xFF, 0 );
            target.setFont( context );

            if( !firstCharGroup ) {
                target.addText( "Invalid RTF text:\nThe text doesn't\nbegin with '{'." );
            } else {
                BaseUtils.printStackTrace( t );
                if( t instanceof NullPointerException ) {
                    target.addText( "Error by processing RTF text: " + t );
                } else {
                    target.addText( "Invalid RTF text:\n" + t.getMessage() );
                }
            }
        }
    }

    /**
     * The parent follows the level: same level gives a sibling with the same parent, deeper makes
     * the current group the parent, and shallower walks up to the first group below the new depth.
     * The previous group, even null for the outermost, is pushed so popGroup can restore it.
     */
    private void openGroup() {
        groupDepth++;
        RtfGroup newParent = null;

        if( group != null ) {
            if( group.level == groupDepth ) {
                newParent = group.parent;
            } else if( group.level < groupDepth ) {
                newParent = group;
            } else {
                newParent = group.parent;
                while( newParent != null && newParent.level >= groupDepth ) {
                    newParent = newParent.parent;
                }
            }
        }
        RtfGroup groping = new RtfGroup( this, newParent, groupDepth );
        groupStack.push( group );
        group = groping;

        // A child of a type 0 group inherits type 0 and skipping, so groups nested in a skipped
        // group stay skipped.
        if( newParent != null && newParent.groupType == 0 ) {
            groping.setGroupType( 0 );
            skipGroup = true;
        }
    }

    private boolean applyControl( int keywordType, int special, boolean arg ) {
        return group.handleControl( keywordType, special, arg );
    }

    /**
     * The group is finished before it is popped. Skipping is cleared here and set again by
     * popGroup if the restored group is of type 0.
     */
    private void closeGroup() {
        group.finish();
        skipGroup = false;
        popGroup();
    }

    /**
     * At depth 0 the outermost group has closed: the group is not popped and the unread warning is
     * turned off. More '}' than '{' throws, and layout reports it as text.
     */
    private void popGroup() {
        groupDepth--;
        if( groupDepth < 0 ) {
            // unchecked
            throw new RuntimeException( "negative group count found= " + groupDepth );
        }
        if( groupDepth == 0 ) {
            // disable next tests
            warnUnread = false;
        } else {
            group = (RtfGroup) groupStack.pop();
            // The restored group's pending type becomes the data state again, so a picture or hex
            // state set before a nested group resumes after it.
            dataState = group.pendingType;
            if( group.groupType == 0 ) {
                skipGroup = true;
            }
        }
    }

    /**
     * Processes a single control word or control symbol after a backslash.
     * <p>
     * A control symbol is a backslash followed by a single non-letter character.
     * </p>
     * <p>
     * A control word is a sequence of letters, followed by an optional numeric parameter and a delimiter.
     * </p>
     * <p>
     * Some errors in a control word throw an exception.
     * </p>
     * 
     * @return the last character read
     * @throws LayoutException
     * @throws ReportException
     */
    private char readControlWord() throws LayoutException, ReportException {

        // clear control word collector
        controlWord.setLength( 0 );
        controlParam.setLength( 0 );

        boolean negativeParam = false;
        boolean parameterExists = false;
        int parameter = 0;
        char ch = 0;

        // get control word characters
        ch = getChar( ch );

        // While skipping, only the character after the backslash is consumed. Escaped braces are
        // therefore not counted as groups, and the letters that follow are read and dropped by the
        // main loop.
        if( skipGroup ) {
            return ch;
        }

        // A non-letter that handleSpecialChar does not handle ('*' or unknown) becomes the first
        // character of a control word; "\*\" yields the word "*".
        if( !Character.isLetter( ch ) ) {
            // take care about special non text information
            if( handleSpecialChar( ch ) ) {
                // control symbol processed
                return ch;
            }
        }
        controlWord.append( ch );

        for( ch = getChar( ch ); Character.isLetter( ch ); ch = getChar( ch ) ) {
            controlWord.append( ch );
        }

        // In group type 6, one space between the word and its parameter is skipped.
        if( ch == ' ' && group.groupType == 6 ) {
            ch = getChar( ch );
        }
        if( ch == -1 ) {
            // unchecked
            throw new RuntimeException( "unexpected end of file" );
        }

        // get optional control word parameter
        if( ch == '-' ) {
            negativeParam = true;
            ch = getChar( ch );
            if( ch == -1 ) {
                // unchecked
                throw new RuntimeException( "unexpected end of file" );
            }
        }
        if( Character.isDigit( ch ) ) {
            parameterExists = true;
            // Digits form the parameter, e.g. "\fs24" gives 24 and "\li-360" gives -360. If
            // parsing fails, e.g. too many digits for an int, the value stays 0 while
            // parameterExists stays true.
            for( ; Character.isDigit( ch ); ch = getChar( ch ) ) {
                controlParam.append( ch );
            }

            try {
                parameter = Integer.parseInt( controlParam.toString() );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                controlParam.setLength( 0 );
            }

            if( negativeParam ) {
                parameter = -parameter;
            }
        } else if( negativeParam ) {
            // unchecked
            throw new RuntimeException( "negative Number not defined" );
        }

        applyControlWord( parameter, parameterExists );

        // The delimiter decides what happens next. A ';' flushes the group text and is consumed,
        // and whitespace is consumed. Any other character is handed back to the main loop through
        // reuseChar. In group type 60 the whitespace after the word starts picture hex data.
        if( ch == ';' ) {
            // a semicolon flushes the pending group text
            group.flushText();
        } else if( Character.isWhitespace( ch ) ) {
            // whitespace is swallowed
            if( group.groupType == 60 ) {
                startPictureData();
            }
        } else {
            reuseChar = false;
        }
        return ch;
    }

    /**
     * Stores a byte of information into the target tray, depending on the actual mode.
     * 
     * @param ch the character
     */
    void emitCodedByte( int ch ) throws LayoutException, ReportException {
        // The local copy is read once; flushByteBuffer may still change the field from 0 to 1252.
        int codePage = this.codePage;
        if( inFontTable ) {
            int fontNumber = group.fontNumber;
            if( fontNumber == -1 ) {
                fontNumber = group.fontIndex;
            }
            FontSpec fontSpec = fontTable.get( "f" + fontNumber );

            if( fontSpec != null ) {
                int charSet = fontSpec.getStyle();
                // These three font charsets are read as double byte: the first coded byte is the
                // high half and the second the low half, so \'b0\'a1 gives 0xB0A1 before mapping.
                // The high-byte flag is kept across calls, so bytes must arrive in pairs. Without
                // a mapper the character is dropped.
                if( charSet == 136 || charSet == 134 || charSet == 128 ) {
                    // double byte charset: two bytes build one character
                    if( expectHighByte ) {
                        pendingChar = (char) ( ( ch << 8 ) & 0xFF00 );
                        expectHighByte = false;
                    } else {
                        pendingChar |= ( ch ) & 0xFF;
                        expectHighByte = true;
                        CharsetMapper mapper = CharsetMapper.forFontCharset( charSet );
                        if( mapper != null ) {
                            pendingChar = mapper.convert( pendingChar );
                            emitChar( pendingChar );
                            pendingChar = 0;
                        }
                    }
                    return;
                }
            }
        }
        // Code page 1252 is mapped byte by byte. Any other code page is buffered and decoded as a
        // whole string, so multi-byte sequences decode together.
        switch( codePage ) {
            case 1252:
                // map the Windows-1252 range 0x80 to 0x9F
                emitChar( mapCp1252( (char) ch ) );
                break;
            default:
                bufferByte( ch );
                break;
        }
    }

    /**
     * Puts the given Unicode character into the target tray, depending on the actual mode.
     * <p>
     * All properties have been correctly set at this point of time.
     * </p>
     * 
     * @param ch the Unicode character to emit
     */
    void emitChar( char ch ) throws LayoutException, ReportException {
        // Buffered bytes are decoded first, so their text comes before this character. If the
        // attributes changed since text became pending, the old text is flushed with the old
        // attributes before the group's attributes are copied in.
        flushByteBuffer();
        if( hasPendingStateChange() ) {
            if( textBuffer.length() > 0 ) {
                // write the text with the previous attributes
                textPending = false;
                flushText();
                textBuffer.setLength( 0 );
            }
            // Initialize the new character attributes
            restoreFontState();
            textPending = false;
        }
        // Positive ucSkipSaved drops characters, one per call, instead of appending them.
        if( group.ucSkipSaved > 0 ) {
            group.ucSkipSaved--;
        } else {
            textBuffer.append( ch );
        }
        // The first non-whitespace character in a group with no type marks it as type -1.
        if( !group.isGroupTypeSet() ) {
            if( !Character.isWhitespace( ch ) ) {
                group.setGroupType( -1 );
            }
        }
    }

    void flushByteBuffer() {
        if( byteBuffer.size() > 0 ) {
            byte[] outBuf = new byte[byteBuffer.size()];
            for( int q = 0; q < byteBuffer.size(); q++ ) {
                outBuf[q] = (byte) byteBuffer.elementAt( q );
            }
            // No \ansicpg given (0) is treated as 1252, and the field keeps that value. The Java
            // charset name is "Cp" plus the number, e.g. "Cp1251". If that is unsupported,
            // file.encoding is tried, then the platform default.
            if( codePage == 0 ) {
                // default value \\ansicpg1252
                codePage = 1252;
            }
            String charStr;
            try {
                charStr = new String( outBuf, "Cp" + codePage );
            } catch( UnsupportedEncodingException e ) {
                BaseUtils.printStackTrace( e );
                try {
                    CharEncoding enc = new CharEncoding( SecurityUtils.getSystemProperty( "file.encoding" ) );
                    charStr = new String( outBuf, enc.toString() );
                } catch( UnsupportedEncodingException e1 ) {
                    BaseUtils.printStackTrace( e1 );
                    charStr = new String( outBuf ); // using default encoding
                }
            }
            for( int q = 0; q < charStr.length(); q++ ) {
                textBuffer.append( charStr.charAt( q ) );
            }
            byteBuffer.clear();
        }
    }

    /**
     * Same order as emitChar, but the raw byte is kept for later decoding; pending bytes are
     * decoded before an attribute change so they keep the old attributes.
     */
    void bufferByte( int ch ) throws LayoutException, ReportException {
        if( hasPendingStateChange() ) {
            flushByteBuffer();
            if( textBuffer.length() > 0 ) {
                // write the text with the previous attributes
                textPending = false;
                flushText();
                textBuffer.setLength( 0 );
            }
            // Initialize the new character attributes
            restoreFontState();
            textPending = false;
        }
        if( group.ucSkipSaved > 0 ) {
            group.ucSkipSaved--;
        } else {
            byteBuffer.addElement( ch );
        }
        if( !group.isGroupTypeSet() ) {
            if( !Character.isWhitespace( (char) ch ) ) {
                group.setGroupType( -1 );
            }
        }
    }

    private boolean hasPendingStateChange() {
        // An attribute change only matters when text is pending and the group is of type 1 or -1.
        return textPending && ( group.groupType == 1 || group.groupType == -1 ) && fontStateChanged();
    }

    /**
     * Puts pending text to the target.
     * 
     * @throws ReportException
     */
    private void flushText() throws LayoutException, ReportException {
        // The whole buffer is written with one font context. On LayoutException the text is marked
        // pending again and the exception rethrown. The buffer is cleared in every case, so text
        // of a failed addText is not kept.
        if( group != null ) {
            target.setAlignment( group.getAlignment() );
        }
        flushByteBuffer();
        String text = textBuffer.toString();
        StyledFontKey fontContext = createFontContext( fontMetrics, text, null );
        target.setFont( fontContext );
        try {
            target.addText( text );
        } catch( Throwable t ) {
            if( t instanceof LayoutException ) {
                setTextPending( true );
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace( t );
        } finally {
            textBuffer.setLength( 0 );
        }
    }

    void setTextPending( boolean hasText ) {
        textPending = hasText;
    }

    /**
     * Put a pending paragraph into its target.
     * 
     * @throws LayoutException
     */
    private void finishText() throws LayoutException {
        try {
            if( textBuffer.length() > 0 ) {
                flushText();
            }
            flushList();
        } catch( Throwable t ) {
            if( t instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Adds the info to build a new paragraph to the layout target.
     * 
     * @throws LayoutException
     */
    void endParagraph() throws LayoutException {
        try {
            // A paragraph inside a list becomes a list item instead of text. A plain paragraph
            // after a list writes the whole list before the paragraph end.
            if( group.hasListInfo ) {
                saveListText();
                textBuffer.setLength( 0 );
                addListItem();
            } else {
                if( textBuffer.length() > 0 || byteBuffer.size() > 0 ) {
                    flushText();
                }
                if( rootList != null ) {
                    flushList();
                }
            }
            target.setDefaultAlignment( styleId );
            target.addBlock().setParagraphEnd( true );
        } catch( Throwable t ) {
            if( t instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Adds the info to build a new section to the layout target.
     * 
     * @throws LayoutException
     */
    void endSection() throws LayoutException {
        try {
            // Same steps as endParagraph.
            if( group.hasListInfo ) {
                saveListText();
                textBuffer.setLength( 0 );
                addListItem();
            } else {
                if( textBuffer.length() > 0 || byteBuffer.size() > 0 ) {
                    flushText();
                }
                if( rootList != null ) {
                    flushList();
                }
            }
            target.setDefaultAlignment( styleId );
            target.addBlock().setParagraphEnd( true );
        } catch( Throwable t ) {
            if( t instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Handles the control symbols.
     * 
     * @param ch the RTF character to be handled
     * @return {@code true} if {@code ch} is a known special character, {@code false} otherwise
     * @throws LayoutException
     * @throws ReportException
     */
    private boolean handleSpecialChar( char ch ) throws LayoutException, ReportException {
        // Escaped braces and backslash are emitted as literal characters. \' switches to one
        // hex-coded byte. The symbols in the discard group produce no output, so \~ adds no space.
        switch( ch ) {
            case '\\':
            case '{':
            case '}':
                emitChar( ch );
                break;

            // Character rendering symbols
            case '\'':
                // the next two characters are a hex coded byte
                dataState = 2;
                break;

            // Characters to discard
            case '_':
            case '-':
            case '|':
            case ':':
            case '~':
                break;

            // Optional or unknown
            case '*' /* OPTIONAL_DESTINATION */:
            default:
                return false;
        }
        return true;
    }

    private void applyControlWord( int keywordWord, boolean keywordParam ) throws LayoutException, ReportException {
        String keyword = controlWord.toString();
        int keywordType = RtfKeyword.getType( keyword );
        // ignored while a numeration exists
        if( keywordType == 22 && ( currentNumeration != null || numerations != null && numerations.size() != 0 ) ) {
            keywordType = 0;
        }
        // Keyword types of -1 and above go through applyControl only while the group has no type
        // yet. Type 10 marks the group pending and restores its data state. While pending, an
        // unknown keyword (-1) is passed as control 0. Everything else goes to handleKeyword.
        if( keywordType >= -1 && !group.isGroupTypeSet() ) {
            if( keywordType == 10 ) {
                group.pendingFlag = true;
                dataState = group.pendingType;
                return;
            }
            if( group.pendingFlag && keywordType == -1 ) {
                group.handleControl( 0, 0, false );
                return;
            }
            if( applyControl( keywordType, keywordWord, keywordParam ) ) {
                // control word is applied
                return;
            }
        }
        // apply the keyword, which isn't processed by the keyword type
        group.handleKeyword( keyword, keywordWord, keywordParam );
    }

    void recordPosition( int companyMask ) {
        charPositions.addElement( companyMask );
    }

    /**
     * Creates a new font context instance.
     * 
     * @param fontMetrics the font metrics
     * @param text the text
     * @param item the LineMetric
     * @return The new font context instance
     * @throws ReportException
     */
    private StyledFontKey createFontContext( ReportContext fontMetrics, String text, LineMetrics2 item )
            throws ReportException {
        int flags = fontFlags();

        // A size of 0 is replaced by the default, and the field keeps the replaced value.
        if( fontSize == 0 ) {
            // fall back to the default font size
            fontSize = defaultFontSize;
        }

        int fontToken = 0;
        if( charPositions != null && charPositions.size() != 0 ) {
            // The token is the entry of charPositions at the group's color index, so that index
            // must lie within the list whenever the list is not empty.
            fontToken = charPositions.elementAt( fontOccurrence );
        }

        LayoutFont awtFont;
        if( item != null ) {
            // List items use their own font name and size, with their alignment field passed as
            // the style flags.
            awtFont = fontMetrics.getFont( item.fontName, item.alignment, item.fontSize, item.text );
        } else {
            awtFont = fontMetrics.getFont( fontName, flags, fontSize, text );
        }
        currentFontContext = new StyledFontKey( awtFont, fontToken, flags );
        return currentFontContext;
    }

    /**
     * Copies the font state of the current group into the current values.
     */
    void restoreFontState() {
        fontIndex = group.fontIndex;
        fontName = group.fontName;
        bold = group.bold;
        italic = group.italic;
        underline = group.underline;
        strike = group.strike;
        fontSize = group.fontSize;
        fontOccurrence = group.getColorIndex();
        styleId = group.alignment;
    }

    /**
     * Font flags of the current font characteristics.
     * 
     * @return font flags
     */
    int fontFlags() {
        // Same bits as drawElement: bold with underline gives 1 | 4 = 5.
        int flags = 0;
        if( bold ) {
            flags = Font.BOLD;
        }
        if( italic ) {
            flags |= Font.ITALIC;
        }
        if( underline ) {
            flags |= 4;
        }
        if( strike ) {
            flags |= 8;
        }
        return flags;
    }

    private boolean fontStateChanged() {
        return fontIndex != group.fontIndex || !equals( fontName, group.fontName ) || bold != group.bold
            || italic != group.italic || underline != group.underline || strike != group.strike
            || fontSize != group.fontSize || fontOccurrence != group.getColorIndex() || styleId != group.alignment;
    }

    /**
     * @param name1 the name of first font
     * @param name2 the name of second font
     * @return true if <code>name1</code> equals to <code>name2</code>.
     */
    private boolean equals( String name1, String name2 ) {
        // A null name on either side counts as different, so two null names always count as a font
        // change.
        return name1 != null && name2 != null && name1.equals( name2 );
    }

    /**
     * Tries to resolve the font identifier to a font name.
     * <p>
     * If there isn't found a font for the identifier, the resolved name is not changed.
     * </p>
     */
    void resolveFontName() {
        if( fontRef != -1 ) {
            String key = "f" + fontRef;
            FontSpec id = fontTable.get( key );
            if( id != null ) {
                resolvedFontName = id.getFontName();
            }
        }
    }

    /**
     * Appends 4 spaces for a tabulator.
     */
    void appendTabs() {
        // A tab becomes four spaces, appended directly without the attribute check or character
        // skipping.
        for( int i = 0; i < 4; i++ ) {
            textBuffer.append( (char) ' ' );
        }
    }

    /**
     * @return {@code true} if there is pending text, {@code false} otherwise
     */
    @Override
    public boolean isFinished() {
        return textBuffer.length() > 0;
    }

    /**
     * Adds a new list item to the target tray.
     * 
     * @throws LayoutException
     */
    private void addListItem() throws LayoutException {
        // Items need level (startOffset) 0 while no list exists, otherwise this throws. A new root
        // list starts when the kind (endOffset) changes at root level. Going deeper creates nested
        // containers below the last item, adding an empty item where none exists. Going up walks
        // the parent items' containers, falling back to the root list.
        group.commitListItem();
        LineMetrics2 item = currentItem;
        if( currentList == null ) {
            if( item.startOffset != 0 ) {
                // illegal
                throw new RuntimeException( "list element level != 0 :" + item.startOffset );
            }
            // insert first list
            int firstminute = numerationType( 0 );
            rootList = currentList = new LayoutContainer( null, item.endOffset, firstminute );
        } else if( currentList.kind != item.endOffset && currentList.level == 0 && item.startOffset == 0 ) {
            // start new list; current root layout needs to be flushed
            flushList();
            int fifthminute = numerationType( 0 );
            rootList = currentList = new LayoutContainer( null, item.endOffset, fifthminute );
        } else if( item.startOffset > currentList.level ) {
            while( item.startOffset > currentList.level ) {
                LineMetrics2 parent = currentList.lastElement();
                if( parent == null ) {
                    // no item on this level yet, add an empty one
                    parent = currentList.addEmptyElement();
                }
                int itemNumerationType = numerationType( parent.startOffset + 1 );
                currentList = new LayoutContainer( parent, item.endOffset, itemNumerationType );
            }
        } else if( item.startOffset < currentList.level ) {
            while( currentList.level > item.startOffset ) {
                LineMetrics2 grandChild = currentList.parent;
                if( grandChild == null ) {
                    // no parent item, fall back to the root list
                    currentList = rootList;
                    break;
                }
                currentList = grandChild.leftStyle;
            }
        }
        currentList.addElement( item );
    }

    /**
     * Deferred paragraph ends are written before the list. The list is then written and reset, so
     * the next item starts a new root list.
     */
    private void flushList() throws LayoutException {
        // empty padding at end
        while( pendingEnds > 0 ) {
            pendingEnds--;
            target.setDefaultAlignment( styleId );
            target.addBlock().setParagraphEnd( true );
        }
        writeList( rootList );
        currentList = null;
        rootList = null;
    }

    /**
     * Writes a list into its target, including all subelements.
     * 
     * @param list the list to be written
     * @throws LayoutException
     */
    private void writeList( LayoutContainer list ) throws LayoutException {
        if( list == null || list.size() == 0 ) {
            return;
        }
        int id = list.type;
        try {
            // The nest level is raised for the start marker and lowered for the end marker, so the
            // root list is written at level 1. Errors are logged and not rethrown.
            target.addMarker( id, ++listNestLevel, true );
            for( int i = 0; i < list.size(); i++ ) {
                writeListItem( list.elementAt( i ), i, id );
            }
            target.addMarker( id, --listNestLevel, false );
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
        }
    }

    private void writeListItem( LineMetrics2 item, int row, int itemId ) throws LayoutException {
        if( !item.empty ) {
            try {
                target.setExtraSpacing( listNestLevel );
                // Rows are numbered from 1.
                target.addRule( row + 1, itemId, listNestLevel );
                StyledFontKey context = createFontContext( fontMetrics, item.text, item );
                if( context == null ) {
                    BaseUtils.error( "rtf parser: fontContext==null" );
                }
                target.setFont( context );
                target.addText( item.text );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
            }
        }
        // The child list is written after the item, even when the item is an empty placeholder.
        writeList( item.rightStyle );
    }

    /**
     * Indicates the start of a new numeration for manipulation.
     */
    void startNumeration() {
        // The new numeration becomes current and is appended to the list of numerations.
        currentNumeration = new ListNumeration();
        if( numerations == null ) {
            numerations = new ObjectList();
        }
        numerations.addElement( currentNumeration );
    }

    /**
     * Sets the identifier for the current numeration list.
     * 
     * @param key the key of identification
     * @param list the list number
     */
    void setNumerationId( int key, int list ) {
        // Only key 202 sets the list id; other keys are ignored.
        switch( key ) {
            case 202:
                currentNumeration.listId = list;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the property value of the current list.
     * 
     * @param key the key of the property
     * @param value the value of the property
     */
    void setNumerationValue( int key, int value ) {
        switch( key ) {
            case 3:
            case 33:
                // The current level must already lie in 0 to 8; its initial value of -1 would fail
                // here.
                currentNumeration.levelStarts[currentNumeration.currentLevel] = value;
                break;
            case 5:
                currentNumeration.levelFlags[currentNumeration.currentLevel] = value;
                break;
            case 36:
            case 37:
                currentNumeration.levelTypes[currentNumeration.currentLevel] = mapNumerationType( value );
                break;
            default:
                break;
        }
    }

    /**
     * Sets the property char of the current list.
     * 
     * @param key the key of the property
     * @param value the value of the property
     */
    void setNumerationChar( int key, int value ) {
        switch( key ) {
            case 300:
                switch( value ) {
                    case -3929:
                    case 57354:
                        currentNumeration.levelTypes[currentNumeration.currentLevel] = 1;
                        break;
                    case -3913:
                    case 8226:
                        // A bullet is accepted only if the level type is still -2 or -1; any other
                        // type throws.
                        if( currentNumeration.levelTypes[currentNumeration.currentLevel] != -2
                            && currentNumeration.levelTypes[currentNumeration.currentLevel] != -1 ) {
                            throw new RuntimeException(
                                    "numeration type not allowed here: "
                                        + currentNumeration.levelTypes[currentNumeration.currentLevel] );
                        }
                        currentNumeration.levelTypes[currentNumeration.currentLevel] = 0;
                        break;
                    default:
                        BaseUtils.warning( "rich text parser unicode character not recognized " + value );
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unknown codes give -2. Codes 5 to 7 all give 5, and 14 and 15 give 9.
     */
    private static int mapNumerationType( int rtfCode ) {
        int n = -2;
        switch( rtfCode ) {
            case 0:
                n = 5;
                break;
            case 1:
                n = 6;
                break;
            case 2:
                n = 7;
                break;
            case 3:
                n = 8;
                break;
            case 4:
                n = 9;
                break;
            case 5:
            case 6:
            case 7:
                n = 5;
                break;
            case 14:
            case 15:
                n = 9;
                break;
            case 18:
                n = 2;
                break;
            case 23:
                n = -1;
                break;
            default:
                break;
        }
        return n;
    }

    /**
     * Maps an internal numeration type back to its rich text numbering code.
     * 
     * @param rtfCode the numeration type
     * @return the result of conversion
     */
    public static int mapNumerationCode( int rtfCode ) {
        // This is the inverse for mapped types only: 5 gives 0, so codes 6 and 7 do not
        // round-trip. Unmapped types give -1.
        int number = -1;
        switch( rtfCode ) {
            case 1:
                number = -2;
                break;
            case 2:
                number = 18;
                break;
            case 5:
                number = 0;
                break;
            case 6:
                number = 1;
                break;
            case 7:
                number = 2;
                break;
            case 8:
                number = 3;
                break;
            case 9:
                number = 4;
                break;
            default:
                break;
        }
        return number;
    }

    /**
     * Saves the text of the current list.
     */
    private void saveListText() {
        if( currentItem != null ) {
            currentItem.text = textBuffer.toString();
        }
    }

    /**
     * Without a numeration, or for a level past the array, the type is 0.
     */
    private int numerationType( int level ) {
        if( currentNumeration == null ) {
            // probably rich text version 6.0
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "rich text 6.0 found" );
            }
            return 0;
        }
        if( currentNumeration.levelTypes != null && currentNumeration.levelTypes.length > level ) {
            return currentNumeration.levelTypes[level];
        }
        return 0x0;
    }

    /**
     * Sets the list id for the current numbering.
     * 
     * @param key the key of the property
     * @param value the value of the property
     */
    void setListId( int key, int value ) {
        switch( key ) {
            case 201:
                listLevelId = value;
                break;
            case 202:
                listOverrideId = value;
                break;
            default:
                break;
        }
    }

    static class ListNumeration {
        int[] levelTypes;

        int[] levelStarts;

        int[] levelFlags;

        int[][] levelTexts;

        int[][] levelExtras;

        int currentLevel = -1;

        int listId;

        int overrideId;

        ListNumeration() {
            // Nine levels per list, indices 0 to 8.
            levelTypes = new int[9];
            levelStarts = new int[9];
            levelFlags = new int[9];
            levelTexts = new int[9][];
            levelExtras = new int[9][];
        }
    }

    /**
     * Appends the list ID to current list entries.
     */
    void applyListId() {
        if( numerations == null ) {
            BaseUtils.error( "Numeration not saved" );
            return;
        }
        for( int i = 0; i < numerations.size(); i++ ) {
            ListNumeration ln = (ListNumeration) numerations.elementAt( i );
            // Links numerations by list id: the one whose id equals the stored override id
            // receives the stored level id as its override id. selectNumeration then finds it by
            // that value, so both ids must be set before this is called.
            if( ln.listId == listOverrideId ) {
                ln.overrideId = listLevelId;
            }
        }
    }

    void selectNumeration( int overrideId ) {
        if( numerations == null ) {
            BaseUtils.error( "numeration list not found" );
            return;
        }
        // The current numeration is kept when it already matches.
        if( currentNumeration != null && currentNumeration.overrideId == overrideId ) {
            return;
        }
        for( int i = 0; i < numerations.size(); i++ ) {
            ListNumeration ln = (ListNumeration) numerations.elementAt( i );
            if( ln.overrideId == overrideId ) {
                currentNumeration = ln;
                return;
            }
        }
        BaseUtils.error( "numeration not found: " + overrideId );
    }

    /**
     * Starts a new parsing session.
     */
    void startSession() {
        if( session == null ) {
            // first time
            session = new ParseSession();
        } else {
            session.init();
        }
    }

    /**
     * Ends the current parsing session.
     */
    void endSession() {
        if( session != null ) {
            session.finish();
        }
    }

    /**
     * A picture must exist (beginPicture) before this; its data is cleared before hex input
     * starts.
     */
    void startPictureData() {
        picture.data.setLength( 0 );
        dataState = 3;
    }

    /**
     * Marks beginning of picture.
     */
    void beginPicture( boolean w95 ) {
        // Starting the w95 form after a w97 one keeps the w97 flags; every other start resets the
        // picture.
        if( picture == null ) {
            picture = new PictureData();
        } else if( !w95 || !picture.hasW97 ) {
            picture.reset();
        }

        if( w95 ) {
            picture.hasW95 = true;
            picture.data.setLength( 0 );
        } else {
            picture.hasW97 = true;
        }
    }

    /**
     * Marks end of picture.
     */
    void endPicture( boolean w95 ) {
        if( picture == null ) {
            BaseUtils.error( "rtf parser: no current picture found" );
            return;
        }
        // The w97 form is only marked done; only w95 data is decoded as WMF and added to the
        // target.
        if( !w95 ) {
            if( !picture.hasW97 || picture.w97Done ) {
                BaseUtils.error(
                                 "rtf parser: picture format w97 expected; found " + picture.hasW97 + " : "
                                     + picture.w97Done );
                return;
            }
            picture.w97Done = true;
        } else {
            if( !picture.hasW95 || picture.w95Done ) {
                BaseUtils.error(
                                 "rtf parser: picture format w95 expected; found " + picture.hasW95 + " : "
                                     + picture.w95Done );
                return;
            }
            byte[] imgData = picture.data.toByteArray();
            int offset = 0;
            int length = imgData.length;
            WMFDecoder decoder = new WMFDecoder( imgData, offset, length );
            int desiredW = 0;
            int desiredH = 0;
            if( picture.goalWidth != 0 && picture.goalHeight != 0 ) {
                // goal size scaled by the percent scale factors, 15 units per pixel
                desiredW = ( picture.goalWidth * picture.scaleX ) / 1500;
                desiredH = ( picture.goalHeight * picture.scaleY ) / 1500;
            } else {
                // Without a goal size the picture size is used: 3000 / 15 = 200.
                desiredW = picture.pictureWidth / 15;
                desiredH = picture.pictureHeight / 15;
            }
            Image img = decoder.getImage( desiredW, desiredH );
            try {
                target.addImage( img, -1, -1, 0 );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
            }
            picture.w95Done = true;
        }
        // Characters that follow are text again.
        dataState = 0;
    }

    /**
     * Sets the picture dimension and scale factor.
     * 
     * @param key the key of property
     * @param value the value of property
     */
    void setPictureProperty( int key, int value ) {
        // A picture must exist before properties are set.
        switch( key ) {
            case 411:
                picture.pictureWidth = value;
                break;
            case 412:
                picture.pictureHeight = value;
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
            default:
                break;
        }
    }

    static class ParseSession {
        boolean closed = false;

        void init() {
            closed = false;
        }

        /**
         * Marks the session as closed.
         */
        void finish() {
            if( !closed ) {
                closed = true;
            }
        }
    }

    static class PictureData {
        boolean hasW97 = false;

        boolean w97Done = false;

        /** true when the picture has w95. */
        boolean hasW95 = false;

        /** true if the w95 picture is done. */
        boolean w95Done = false;

        /** The width of the picture. */
        int pictureWidth;

        int pictureHeight;

        /** The horizontal scale factor. */
        int scaleX = 100;

        int scaleY = 100;

        /** The requested width of the picture. */
        int goalWidth;

        int goalHeight;

        /** The decoded picture data. */
        MemoryStream data;

        PictureData() {
            data = new MemoryStream();
        }

        void reset() {
            hasW97 = false;
            w97Done = false;
            hasW95 = false;
            w95Done = false;
            pictureWidth = 0;
            pictureHeight = 0;
            scaleX = 100;
            scaleY = 100;
            goalWidth = 0;
            goalHeight = 0;
            data.setLength( 0 );
        }
    }

    /**
     * Formats already preprocessed text.
     * 
     * @param target the element to write the text
     * @param fontMetrics the current font metrics
     * @param text the text to process
     * @throws LayoutException
     */
    @Override
    public void layoutWithText( TextFlowLayout target, ReportContext fontMetrics, String text )
            throws LayoutException {
        try {
            // build characteristic font
            target.setFont( createFontContext( fontMetrics, text, null ) );
            // count leading spaces
            int leadingSpaces = 0;
            int length = text.length();
            // Leading spaces are passed as a count instead of text: "  ab" gives 2 and "ab".
            while( leadingSpaces < length && text.charAt( leadingSpaces ) == ' ' ) {
                leadingSpaces++;
            }
            text = text.substring( leadingSpaces );
            target.leadingSpaces = leadingSpaces;
            target.addText( text );
        } catch( Throwable t ) {
            if( t instanceof LayoutException ) {
                textBuffer.setLength( 0 );
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Maps a raw byte (Latin codepage CP-1252) to a unicode character.
     * 
     * @param ch the character to be mapped
     * @return the character, which displays proper glyph in utf enabled fonts
     */
    static char mapCp1252( char ch ) {
        // Only 0x80 to 0x9F change, e.g. 0x80 gives 8364 and 0x93 gives 8220; the control codes in
        // the table map to themselves.
        if( ch < 160 && ch >= 128 ) {
            return (char) windows1252Table[ch - 128];
        }
        return ch;
    }

    /**
     * Gets the font table.
     * 
     * @return font table
     */
    Hashtable<String, FontSpec> getFontTable() {
        return fontTable;
    }

    /**
     * Sets the font table mode to inside (true) or outside (false). For applying the mapping charset characters
     */
    void setFontTableMode( boolean inFontTable ) {
        this.inFontTable = inFontTable;
    }

}
