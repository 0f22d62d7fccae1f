/*
 * Turns an RTF string into calls on a LineCreator. process walks the string one character at a
 * time and tracks brace groups on a stack of RTFGroupProperties. It hands control words to
 * parseKeyword and translateKeyword, which either set a destination or properties on the current
 * group, or route into the list, numeration and picture helpers. Plain characters and \'hh bytes
 * are buffered in valueBuffer (or byteBuffer for code-page bytes) and flushed as text runs when
 * font attributes change, at paragraph marks and at the end, while bullet paragraphs are gathered
 * into an RTFList tree and written when the list ends. init must run before process; after a
 * LineLayoutPageFullException the read position is kept, so a later process call continues from
 * there.
 */
package com.inet.report.layout;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.encode.WMFDecoder;
import com.inet.report.renderer.rtf.AsiaCharSet;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads RTF raw data.
 */
public class RTFParser extends CCParser
{

    /**
     * When true, returning to an enclosing group whose type is the skip type turns passGroup back
     * on, because finishGroup clears it at every closing brace.
     */
    private static final boolean SET_SKIP_AFTER_SKIP_RESTORE = true;

    /** rtf specific list constants */
    public static final int        ARABIC                    = 0;

    public static final int        ROMAN_U                   = 1;

    public static final int        ROMAN_L                   = 2;

    public static final int        ALPHA_U                   = 3;

    public static final int        ALPHA_L                   = 4;

    public static final int        CIRCLE                    = 18;

    public static final int        GENERAL_BULLET            = 23;                                 // \u2022

    public static final int        DISK                      = -1;

    public static final int        SQUARE                    = -2;

    /**
     * Set once a LineLayoutPageFullException has left process; it suppresses the unread-content
     * warning, since content is then left unread on purpose.
     */
    private boolean                layoutException;

    static final boolean           DEBUG                     = false;

    private final static boolean   setPARasLineBreakOnly     = true;

    static final boolean           readShapes                = false;

    /**
     * One object is reused for all shapes: setCurrentShape creates it on first use and
     * reinitialises it afterwards.
     */
    private Shape                  currentShape              = null;

    static final boolean           readPictures              = true;

    /**
     * Created by resetPictObj; it has to exist before readPictureAttr, prepareImageBuffer or
     * binary hex data use it.
     */
    private Picture                currentPict               = null;

    private final static boolean   checkGroupOnlyOnes        = true;

    private RTFGroupProperties     currentGroupProperties;                                 // current group
                                                                                            // ( not an item of stack!
                                                                                            // )

    private Stack<RTFGroupProperties> groupStack           = new Stack<RTFGroupProperties>();        // stack

    /**
     * Current brace nesting depth; each new group records it as its level, and reaching 0 in
     * restoreGroup marks the end of the document.
     */
    private int                    groupCount                = 0;                       // group counter

    /**
     * Keyed by "f" plus the RTF font number, e.g. "f2" for font 2; proceedHexByte and
     * defineDefaultFont look fonts up with the same key form.
     */
    private Hashtable<String, RTFFontProp> fontTable               = new Hashtable<String, RTFFontProp>();   // font table

    private boolean                asiaCharSetActivated;

    /**
     * Colors in the order addColor received them; getFontContext indexes this list by the saved
     * color id, so id 0 is the first entry.
     */
    IntList                        colors                    = new IntList();           // color table

    /**
     * Holds decoded text not yet passed to the LineCreator; it is also the caption source for
     * bullet items and is emptied after each flush.
     */
    StringBuilder                  valueBuffer               = new StringBuilder();     // buffer to read the value
                                                                                        // name

    StringBuilder                  controlBuffer             = new StringBuilder();                            // buffer
                                                                                                        // to read
                                                                                                        // word

    private StringBuilder          parametersBuffer          = new StringBuilder();                          // buffer
                                                                                                         // to read
                                                                                                         // numbers

    private IntList                byteBuffer                = new IntList();                    // buffer to support
                                                                                              // ascii characters

    private boolean                getNextChar               = true;

    private FontContext            lastFontContext;                                       // the last font context to
                                                                                          // determine font changes

    private int                    fontID;                                                 // last
                                                                                           // fontID

    private String                 fontName;                                              // font name

    /**
     * These font fields describe the text currently buffered; saveCurrentAttributes copies them
     * from the current group and getFontContextChanged compares them against it.
     */
    private boolean                fontBold;                                              // font bold

    private boolean                fontItalic;                                            // font italic

    private boolean                fontUnderlined;                                        // font underlined

    private boolean                fontStrikeout;                                         // font strikeout

    /**
     * 0 means unset, and getFontContext then substitutes defaultFontSize.
     */
    private int                    fontSizeTwips;                                          // font size

    /**
     * -1 until init sets 0, so the first color table entry applies until a group supplies another
     * id.
     */
    private int                    fontColorId               = -1;                // font color

    /**
     * Used as the alignment of the next line after each paragraph or line break.
     */
    private int                    textAlignment;                                          // text alignment

    /**
     * 0 is replaced by 1252 the first time flushByteBuffer decodes bytes; proceedHexByte maps
     * bytes itself only when the value is 1252.
     */
    int                            ansiCodePage;                                          // the default ansi code
                                                                                           // page

    private boolean                hasMoreContent            = true;

    /**
     * While false, fontContextChanged skips the attribute comparison; a page-full during a flush
     * sets it again so the context is rebuilt when layout continues.
     */
    private boolean                fontContextModified       = false;                 // the current font state

    /**
     * Count of pending paragraph breaks that executeNumerationList emits before it writes a list.
     */
    private int                    newLineCount              = 0;                        // void line handling

    private LineCreator            lineCreator;

    private RendererBase           renderer;

    /**
     * While true, process and parseKeyword consume characters without producing output; it is set
     * for skip groups and their children.
     */
    boolean                        passGroup                 = false;                  // in this mode nothing will be
                                                                                       // read

    int                            renderState;                 // detects the rendering state

    /**
     * Values of renderState: in STATE_NORM characters are text, in STATE_HEX the next two hex
     * digits form one text byte, and in STATE_BIN_HEX every hex pair goes to the picture stream
     * until the state is changed.
     */
    final static int               STATE_NORM                = 0;                     // normal reading state

    final static int               STATE_HEX                 = 2;                     // hex reading state

    final static int               STATE_BIN_HEX             = 3;                     // binary reading state

    /**
     * idx is the index of the last character consumed, -1 before the first one; getChar advances
     * it.
     */
    private String                 codeString;

    private int                    idx                       = -1;

    /**
     * DEFAULT_BULLET_TYPE is what getCCListMap returns for unknown formats, and readLevelText
     * accepts a bullet character only over it or over DISK.
     */
    static final int               GENERAL_BULLET_TYPE       = -1;                 // Sonstige Aufzählung

    static final int               DEFAULT_BULLET_TYPE       = -2;                 // Standard-Aufzählung

    /**
     * currList receives items and rootList is the top of the same tree; both are cleared after
     * executeNumerationList writes the tree.
     */
    private RTFList                currList;

    private RTFList                rootList;

    /**
     * Item of the current bullet paragraph; addCaption stores its text and proceedCurrentListItem
     * places it into the tree.
     */
    RTFListItem                    currentItem;

    /**
     * Stays -1 unless assigned; defineDefaultFont then replaces defaultFontName from the font
     * table.
     */
    int                            defaultFontId             = -1;

    String                         defaultFontName;

    int                            defaultFontSize;

    int                            defaultFontColor;

    boolean                        defaultFontBold;

    boolean                        defaultFontItalic;

    boolean                        defaultFontUnderline;

    boolean                        defaultFontStrikeOut;

    int                            defaultAlign;

    /**
     * Toggles between the first and second byte of a double-byte character; unicodeChar carries
     * the first byte's value between proceedHexByte calls.
     */
    private boolean                isHighByte                = true;

    private char                   unicodeChar               = 0;

    /**
     * Depth of open list chunks; writeRTFList raises it when opening a list and lowers it when
     * closing.
     */
    private int                    currentLevel;

    /**
     * Every numeration read from the list table, in order; takeNumeration searches it by ls id.
     */
    private ObjectList             lists;

    /**
     * Numeration that list-level keywords write into and that getListType reads.
     */
    Numeration                     currNumeration;

    /**
     * Ids from the current list override, linked by setCurrentLSinNumeration.
     */
    int                            currentLsId;

    int                            currentListId;

    static
    {
        // The keyword table is built once when the class loads, before any instance looks up
        // keywords.
        RTFKeys.initKeyWordsTable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( String codeString,
                      String fontName,
                      int fontSizeTwips,
                      int fontStyle,
                      int fontColor,
                      int textAlignment )
    {
        this.codeString = codeString;
        // Resetting idx makes the next process call start at the first character and demand a
        // leading '{' again.
        idx = -1;
        this.fontName = fontName;
        defaultFontName = fontName;
        this.fontSizeTwips = fontSizeTwips;
        defaultFontSize = fontSizeTwips;
        // fontStyle is a bit set: 1 bold, 2 italic, 4 underline, 8 strikeout; e.g. 5 gives bold
        // and underlined. getCCStyle packs the same bits.
        fontBold = ( fontStyle & 1 ) > 0;
        defaultFontBold = fontBold;
        fontItalic = ( fontStyle & 2 ) > 0;
        defaultFontItalic = fontItalic;
        fontUnderlined = ( fontStyle & 4 ) > 0;
        defaultFontUnderline = fontUnderlined;
        fontStrikeout = ( fontStyle & 8 ) > 0;
        defaultFontStrikeOut = fontStrikeout;
        this.textAlignment = textAlignment;
        defaultAlign = textAlignment;
        // A color of -1 falls back to 0; the color id 0 below selects the first color table entry.
        defaultFontColor = fontColor != -1 ? fontColor : 0;
        fontColorId = 0;
    }

    /**
     * Returns the next character, or (char)-1 at the end. When getNextChar is false it returns the
     * argument once more and re-arms the flag, giving a one-character pushback: after "\b1x"
     * parseKeyword stops on 'x', clears the flag, and the next call yields 'x' again.
     */
    private char getChar( char c )
    {

        // With a pushback pending the end check is skipped, so a pushed-back last character is
        // still returned.
        if( getNextChar && idx >= codeString.length() - 1 )
        {
            return (char)-1;
        }
        else
        {
            if( getNextChar )
            {
                return codeString.charAt( ++idx );
            }

            getNextChar = true;
        }

        return c;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process( LineCreator lineCreator, RendererBase renderer ) throws LineLayoutPageFullException
    {
        // An idx other than -1 means this call resumes after an earlier page-full, so the leading
        // brace was already checked.
        boolean rtfFormatCorrect = idx != -1;
        this.lineCreator = lineCreator;
        this.renderer = renderer;
        int hexValue = 0;
        // Number of hex digits still missing for the current byte.
        int nibble = 2;
        char c = 0;

        try
        {
            // Continues while unread characters remain or a pushed-back character other than the
            // end marker is still pending.
            while( idx < codeString.length() - 1 || !getNextChar && c != (char)-1 )
            {
                c = getChar( c );

                switch( c )
                {
                    case ( '{' ):
                        startNewGroup();

                        // Only a brace at the very first position proves the text is RTF; without
                        // it any later error is reported as text not beginning with '{'.
                        if( idx == 0 )
                        {
                            rtfFormatCorrect = true;
                        }

                        break;
                    case ( '}' ):
                        finishGroup();

                        break;
                    case ( '\\' ):
                        c = parseKeyword();

                        break;
                    // Source line breaks are not content, which also lets hex picture data span
                    // several lines.
                    case ( '\n' ):
                    case ( '\r' ):
                        break;
                    case ( ';' ):
                    {
                    	// A semicolon ends one entry in a color or font table; in any other group
                    	// it falls through and is handled as text.
                    	if ((currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_COLORS) 
                    	 || (currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_FONTS)
                    	 || (currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_FONT))
                    	{
                    		currentGroupProperties.finishValue();
                    		break;
                    	}
                    	// no break for other groups
                    }
                    default:

                        // Inside skipped groups each ordinary character is dropped.
                        if( passGroup )
                        {
                            break;
                        }

                        if( renderState == STATE_NORM )
                        {
                            proceedChar( c );
                        }
                        else if( renderState == STATE_HEX || renderState == STATE_BIN_HEX )
                        {
                            // Builds a byte from two hex digits: for \'e4, 'e' gives 14, then
                            // shifting by 4 and adding 4 gives 0xE4.
                            hexValue = hexValue << 4;

                            if( Character.isDigit( c ) )
                            {
                                hexValue = hexValue + ( c - 48 );
                            }
                            else if( Character.isLowerCase( c ) )
                            {
                                if( c >= 0x61 && c <= 0x66 )
                                {
                                    hexValue = hexValue + ( c - 0x61 + 10 );
                                }
                                else
                                {
                                    throw new RuntimeException( "invalid hex: " + c );
                                }
                            }
                            else
                            {
                                // Anything neither a digit nor lowercase must be 'A' to 'F'; other
                                // characters end parsing through the general error handler below.
                                if( c >= 0x41 && c <= 0x46 )
                                {
                                    hexValue = hexValue + ( c - 0x41 + 10 );
                                }
                                else
                                {
                                    throw new RuntimeException( "invalid hex: " + c );
                                }
                            }

                            nibble--;

                            if( nibble == 0 )
                            {
                                // Picture data stays in the binary-hex state for every following
                                // pair, while a single \' escape returns to normal text after one
                                // byte.
                                if( renderState == STATE_BIN_HEX )
                                {
                                    currentPict.imageStream.write( hexValue );
                                }
                                else
                                {
                                    proceedHexByte( hexValue );
                                    renderState = STATE_NORM;
                                }

                                nibble = 2;
                                hexValue = 0;
                            }
                        }
                        else
                        {
                            throw new Exception( "Binary state processing is not implemented" );
                        }

                }
            }

            // hasMoreContent is still set when the outermost brace never closed.
            if( hasMoreContent && !layoutException )
            {
                BaseUtils.warning( "An unread content may be left" );
            }

            // Flushes text still buffered and writes any pending list.
            finishLine();
        }
        catch( LineLayoutPageFullException lex )
        {
            layoutException = true;
            // idx is not reset, so the next process call continues from the current read position.
            valueBuffer.setLength( 0 ); // complete scan process not possible
            throw ( lex );
        }
        catch( Throwable err )
        {
            // Any other failure ends parsing and writes an error message as text in a fixed plain
            // font instead of the content.
            JavaFontLayout layout = new JavaFontLayout( new Font( "Arial", Font.PLAIN, 12 ), "Arial", 240 );
            FontContext context = new FontContext( layout, 0xFF, 0 );
            lineCreator.setFontContext( context );

            if( !rtfFormatCorrect )
            {
                lineCreator.processTextRun( "Invalid RTF text:\nThe text doesn't\nbegin with '{'." );
            }
            else
            {
                BaseUtils.printStackTrace( err );

                if( err instanceof NullPointerException )
                {
                    lineCreator.processTextRun( "Error by processing RTF text: " + err );
                }
                else
                {
                    lineCreator.processTextRun( "Invalid RTF text:\n" + err.getMessage() );
                }
            }
        }
    }

    /**
     * Opens a brace group: finds the parent from the current group's level, pushes the current
     * group so restoreGroup can reinstate it, and makes the new group current. Children of a skip
     * group become skip groups too.
     */
    private void startNewGroup()
    {
        RTFGroupProperties gr;
        RTFGroupProperties currParent;
        groupCount++;
        currParent = null;

        if( currentGroupProperties != null )
        {
            // Usually the current group is the enclosing one with a level one less, because
            // restoreGroup reinstates it at each closing brace; e.g. after "{{}{" the current
            // group has level 1 and the new level 2 group becomes its child.
            if( currentGroupProperties.groupLevel == groupCount )
            {
                currParent = currentGroupProperties.parentGroupProp; // both same parent
            }
            else if( currentGroupProperties.groupLevel < groupCount )
            {
                currParent = currentGroupProperties; // the parent is one level less currentGroup
            }
            else // currentGroup has lower level than [groupCount]
            {
                RTFGroupProperties tempParent = currentGroupProperties.parentGroupProp;

                while( tempParent.groupLevel >= groupCount )
                {
                }

                currParent = tempParent;
            }
        }

        gr = new RTFGroupProperties( this, currParent, groupCount );
        // The stack holds the enclosing groups; for the outermost group a null is pushed.
        groupStack.push( currentGroupProperties ); // first push old and then add
        currentGroupProperties = gr;

        // Skip status is inherited so nested groups inside a skipped destination are skipped too.
        if( currParent != null && currParent.groupType == RTFGroupProperties.GROUP_TYPE_SKIP )
        {
            currentGroupProperties.setGroupType( RTFGroupProperties.GROUP_TYPE_SKIP );
            passGroup = true;
        }
    }

    private boolean setDestination( int groupType, int param, boolean isParam )
    {
        return currentGroupProperties.setDestination( groupType, param, isParam );
    }

    /**
     * Lets the group finish its pending value, then leaves it; passGroup is cleared here and set
     * again by restoreGroup if the enclosing group is a skip group.
     */
    private void finishGroup()
    {
        currentGroupProperties.finish();
        passGroup = false;
        restoreGroup();
    }

    private void restoreGroup()
    {
        groupCount--;

        // More closing than opening braces aborts parsing; closing the outermost group does not
        // pop, so the finished group stays current for trailing characters.
        if( groupCount < 0 )
        {
            throw new RuntimeException( "negative group count found= " + groupCount );
        }
        else if( groupCount == 0 )
        {
            hasMoreContent = false;
            // don't check the next, continue reading
        }
        else
        {
            currentGroupProperties = groupStack.pop();
            // renderState is set back to the reading state recorded in the reinstated group.
            renderState = currentGroupProperties.readerState;

            if( SET_SKIP_AFTER_SKIP_RESTORE )
            {
                if( currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_SKIP )
                {
                    passGroup = true;
                }
            }
        }
    }

    /**
     * Reads one control word or control symbol after a backslash and returns the last character
     * read; process keeps it as its current character, which matters when getNextChar was cleared
     * for pushback. E.g. "\fs24 Hi" gives keyword fs with parameter 24 and consumes the space.
     */
    private char parseKeyword() throws LineLayoutPageFullException, ReportException
    {
        boolean negative = false;
        boolean isParam = false;
        int param = 0;
        controlBuffer.setLength( 0 );
        parametersBuffer.setLength( 0 ); // reset paramBuffer
        char c = 0;
        c = getChar( c );

        // In a skipped group the character after the backslash is consumed unread, so escaped
        // braces there cannot change the nesting.
        if( passGroup )
        {
            return c;
        }

        // Control symbols such as \{ or \' are complete after one character; '*' and unknown
        // symbols continue as a keyword named by that character.
        if( !Character.isLetter( c ) && translateChar( c ) )
        {
            return c;
        }

        controlBuffer.append( c ); // preset first char

        for( c = getChar( c ); Character.isLetter( c ); c = getChar( c ) )
        {
            controlBuffer.append( c );
        }

        // Color tables tolerate one space before the number, so "\red 255" still yields parameter
        // 255.
        if( c == ' ' && currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_COLORS )
        {
            c = getChar( c ); // list property
        }

        // A keyword cut off by the end of the text aborts parsing.
        if( ( int )c == -1 )
        {
            throw new RuntimeException( "unexpected end of file" );
        }
        else if( c == '-' )
        {
            // A minus sign must be followed by digits, as in \li-360 giving -360.
            negative = true;
            c = getChar( c ); // last char after the number

            if( ( int )c == -1 )
            {
                throw new RuntimeException( "unexpected end of file" );
            }
        }

        if( Character.isDigit( c ) )
        {
            isParam = true;

            while( Character.isDigit( c ) )
            {
                parametersBuffer.append( c );
                c = getChar( c ); // last char after the number
            }

            try
            {
                // Digits that overflow int, e.g. eleven nines, are logged and leave param at 0
                // while isParam stays true.
                param = Integer.parseInt( parametersBuffer.toString() );
            }
            catch( Throwable err )
            {
                BaseUtils.printStackTrace( err );
                parametersBuffer.setLength( 0 ); // reset paramBuffer
            }

            if( negative )
            {
                param = -param;
            }
        }
        else if( negative )
        {
            throw new RuntimeException( "negative Number not defined" );
        }

        translateKeyword( param, isParam );

        // A semicolon right after a keyword, as in "\blue0;", closes the table value at once.
        if( c == ';' )
        {
            currentGroupProperties.finishValue(); // end this value to be sure
        }
        else
        {
            // One whitespace delimiter belongs to the keyword and is dropped; in a picture group
            // it also marks where the hex image data begins.
            if( Character.isWhitespace( c ) )
            {
                // rule: if \....[WhiteSpace] ->then remove WhiteSpace;

                if( currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_PICTURE )
                {
                    prepareImageBuffer();
                }
            }
            else
            {
                // Any other delimiter is pushed back, e.g. the backslash of a following keyword or
                // the first text character.
                getNextChar = false; // check again this char in the next loop
            }
        }

        return c;
    }

    /**
     * Handles one byte from a \'hh escape: fonts with a double-byte charset pair bytes into one
     * character, code page 1252 is mapped directly, and other code pages collect bytes for
     * flushByteBuffer.
     */
    void proceedHexByte( int hexByte ) throws LineLayoutPageFullException, ReportException
    {
        int ansiCodePage = this.ansiCodePage;

        if( asiaCharSetActivated )
        {
            int fCharSet;
            // The group's fontNumber is used first; -1 falls back to its fontID to find the font's
            // charset.
            int fontNumber = currentGroupProperties.fontNumber;

            if( fontNumber == -1 )
            {
                fontNumber = currentGroupProperties.fontID;
            }

            RTFFontProp ffp = fontTable.get( "f" + fontNumber );

            // double-byte asian charsets
            if( ffp != null
                && ( ( fCharSet = ffp.getFCharSet() ) == 136
                    || fCharSet == 134 || fCharSet == 128 ) )
            {
                // Byte pairs combine high byte first: \'a4\'40 builds 0xA440, which the charset's
                // converter then translates.
                if( isHighByte )
                {
                    unicodeChar = ( char )( 0xFF00 & ( hexByte << 8 ) );
                    isHighByte = false;
                }
                else
                {
                    unicodeChar = ( char )( unicodeChar | ( hexByte & 0xFF ) );
                    isHighByte = true;

                    AsiaCharSet acs = AsiaCharSet.getAsiaCharSet( fCharSet );
                    // With no converter for the charset the pair produces no character.
                    if( acs != null )
                    {
                        unicodeChar = acs.getUnicodeValue( unicodeChar );

                        proceedChar( unicodeChar );
                        unicodeChar = 0;
                    }
                }
                return;
            }
        }
        
        // Switches on the local copy; code page 0 goes to proceedByte until flushByteBuffer has
        // replaced it with 1252.
        switch( ansiCodePage )
        {
            case 1252:
                proceedChar( map1252ToUnicode( ( char )hexByte ) );
                break;
            default:
                proceedByte( hexByte );
        }
    }

    /**
     * Appends one decoded character to valueBuffer, first flushing earlier text when the font
     * attributes changed, so each run keeps the attributes it was read with.
     */
    void proceedChar( char text ) throws LineLayoutPageFullException, ReportException
    {
        // Pending code-page bytes precede this character, so they are decoded first to keep the
        // text order.
        flushByteBuffer();

        if( fontContextChanged() )
        {
            // The old text is flushed while the fields still hold the old attributes; only then
            // does saveCurrentAttributes copy the new ones, otherwise the earlier text would get
            // the new font.
            if( valueBuffer.length() > 0 )
            {
                fontContextModified = false;
                flushTextBufferInChunks();
                valueBuffer.setLength( 0 ); // reset
            }

            saveCurrentAttributes();
            fontContextModified = false;
        }

        // asciiSkip drops that many following characters, using up one per call.
        if( currentGroupProperties.asciiSkip > 0 )
        {
            currentGroupProperties.asciiSkip--;
        }
        else
        {
            valueBuffer.append( text );
        }

        // first page test
        if( !currentGroupProperties.isGroupTypeSet() )
        {
            // set current group type to normal text
            if( !Character.isWhitespace( text ) )
            {
                // A group with no type yet becomes a text group with its first non-whitespace
                // character; whitespace leaves it untyped so later keywords can still make it a
                // destination.
                currentGroupProperties.setGroupType( -1 );
            }
        }
    }

    /**
     * Decodes the collected code-page bytes with the Java "Cp" charset of ansiCodePage, e.g. 1251
     * gives "Cp1251", appends the text to valueBuffer and empties the byte list.
     */
    void flushByteBuffer( )
    {
        if( byteBuffer.size() > 0 )
        {

            byte byteArray[] = new byte[ byteBuffer.size() ];

            for( int i = 0; i < byteBuffer.size(); i++ )
            {
                // Each int holds one byte from a hex escape; the cast keeps its low 8 bits.
                byteArray[ i ] = ( byte )byteBuffer.elementAt( i );
            }

            if( ansiCodePage == 0 )
            {
                ansiCodePage = 1252;
            }

            String s;

            try
            {
                s = new String( byteArray, "Cp" + ansiCodePage );
            }
            catch( UnsupportedEncodingException e )
            {
                // An unknown code page falls back to the file.encoding property, then to the
                // platform default charset.
                BaseUtils.printStackTrace( e );
                try
                {
                    String fileEnc = SecurityUtils.getSystemProperty( "file.encoding" );
                    String encName = new CharEncoding( fileEnc ).toString();
                    s = new String( byteArray, encName );
                }
                catch( UnsupportedEncodingException e1 )
                {
                    BaseUtils.printStackTrace( e1 );
                    s = new String( byteArray );
                }
            }

            for( int i = 0; i < s.length(); i++ )
            {
                valueBuffer.append( s.charAt( i ) );
            }

            byteBuffer.clear();
        }
    }

    /**
     * Same flow as proceedChar for raw code-page bytes: a font change flushes the bytes and text
     * read so far, then the byte is collected for later decoding.
     */
    void proceedByte( int text ) throws LineLayoutPageFullException, ReportException
    {

        if( fontContextChanged() )
        {
            flushByteBuffer(); // first normal string size must be integrated

            if( valueBuffer.length() > 0 )
            {
                fontContextModified = false;
                flushTextBufferInChunks();
                valueBuffer.setLength( 0 );
            }

            saveCurrentAttributes();
            fontContextModified = false;
        }

        if( currentGroupProperties.asciiSkip > 0 )
        {
            currentGroupProperties.asciiSkip--;
        }
        else
        {
            byteBuffer.addElement( text );
        }

        // test first page
        if( !currentGroupProperties.isGroupTypeSet() && !Character.isWhitespace( ( char )text ) )
        {
            // The byte is tested for whitespace as the character with the same code.
            currentGroupProperties.setGroupType( -1 );
        }
    }

    /**
     * Attribute changes start a new run only in document or unknown groups and only while
     * fontContextModified is set; these checks run before the field-by-field comparison.
     */
    private boolean fontContextChanged()
    {
        return fontContextModified && ( ( currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_DOCUMENT )
            || ( currentGroupProperties.groupType == RTFGroupProperties.GROUP_TYPE_UNKNOWN ) ) && getFontContextChanged();
    }

    /**
     * Passes valueBuffer as one text run with the saved attributes and the group's alignment; the
     * buffer is emptied in every case.
     */
    private void flushTextBufferInChunks( ) throws LineLayoutPageFullException, ReportException
    {

        if( currentGroupProperties != null )
        {
            lineCreator.setAlignmentForCurrentLine( currentGroupProperties.getCurrentAlignment() );
        }

        flushByteBuffer(); // first normal string must be integrated

        String s = valueBuffer.toString();
        FontContext fontContext = getFontContext( renderer, s, null );
        lineCreator.setFontContext( fontContext );

        try
        {
            lineCreator.processTextRun( s );
        }
        catch( Throwable err )
        {

            // On page full the flag is raised again so the font context is rebuilt when layout
            // continues; other errors are logged and the text is dropped.
            if( err instanceof LineLayoutPageFullException )
            {
                setFontContextModified( true );
                throw ( ( LineLayoutPageFullException )err );
            }
            else
            {
                BaseUtils.printStackTrace( err );

                return;
            }
        }
        finally
        {
            valueBuffer.setLength( 0 ); // reset
        }
    }

    void setFontContextModified( boolean fontContextModified )
    {
        this.fontContextModified = fontContextModified;
    }

    /**
     * Final flush at the end of the text; a page-full is rethrown after clearing the buffer, other
     * errors are only logged.
     */
    private void finishLine( ) throws LineLayoutPageFullException
    {

        try
        {
            if( valueBuffer.length() > 0 )
            {
                flushTextBufferInChunks();
            }

            executeNumerationList();
        }
        catch( Throwable err )
        {
            if( err instanceof LineLayoutPageFullException )
            {
                valueBuffer.setLength( 0 ); // reset
                throw ( ( LineLayoutPageFullException )err );
            }
            else
            {
                BaseUtils.printStackTrace( err );
            }
        }
    }

    /**
     * Ends a paragraph. In a bullet paragraph the buffered text becomes the current item's caption
     * and the item joins the list tree without being rendered yet; otherwise the text is flushed
     * and a pending list is written, so a plain paragraph ends the list. Both add a line break
     * with the saved alignment.
     */
    void addNewPara( ) throws LineLayoutPageFullException
    {
        try
        {
            if( currentGroupProperties.isBulletPara )
            {
                addCaption();
                valueBuffer.setLength( 0 ); // reset
                proceedCurrentListItem();
            }
            else
            {
                if( valueBuffer.length() > 0 || byteBuffer.size() > 0 )
                {
                    flushTextBufferInChunks();
                }

                if( rootList != null )
                {
                    executeNumerationList();
                }
            }

            lineCreator.setAlignmentForNextLine( textAlignment );
            lineCreator.addParagraphChunk().setLineBreak( true );
        }
        catch( Throwable err )
        {
            if( err instanceof LineLayoutPageFullException )
            {
                valueBuffer.setLength( 0 ); // reset
                throw ( ( LineLayoutPageFullException )err );
            }
            else
            {
                BaseUtils.printStackTrace( err );
            }
        }
    }

    /**
     * Handles a line break in the same way as addNewPara, including the caption handling in bullet
     * paragraphs.
     */
    void addNewLine( ) throws LineLayoutPageFullException
    {
        try
        {
            if( currentGroupProperties.isBulletPara )
            {
                addCaption();
                valueBuffer.setLength( 0 ); // reset
                proceedCurrentListItem();
            }
            else
            {
                if( valueBuffer.length() > 0 || byteBuffer.size() > 0 )
                {
                    flushTextBufferInChunks();
                }

                if( rootList != null )
                {
                    executeNumerationList();
                }
            }

            lineCreator.setAlignmentForNextLine( textAlignment );
            lineCreator.addParagraphChunk().setLineBreak( true );
        }
        catch( Throwable err )
        {
            if( err instanceof LineLayoutPageFullException )
            {
                valueBuffer.setLength( 0 ); // reset
                throw ( ( LineLayoutPageFullException )err );
            }
            else
            {
                BaseUtils.printStackTrace( err );
            }
        }
    }

    /**
     * Handles a control symbol and returns true when it is complete; false lets parseKeyword treat
     * the character as the start of a keyword.
     */
    private boolean translateChar( char c ) throws LineLayoutPageFullException, ReportException
    {

        switch( c )
        {
            // These symbols produce no output.
            case ( ':' ):
            case ( '-' ):
            case ( '_' ):
            case ( '~' ):
            case ( '|' ):
            {
                return true;
            }
            // Escaped backslash and braces are literal text.
            case ( '\\' ):
            case ( '{' ):
            case ( '}' ):
            {
                proceedChar( c );

                return true;
            }
            case ( '\'' ):
            {
                // Makes process read the next two characters as one hex byte.
                renderState = STATE_HEX;

                return true;
            }
            case ( '*' ):
            {
                // if in \**..group-> pass it
                return false;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Looks up the keyword id and decides whether it names a destination for a still untyped group
     * or is a property added to the current group.
     */
    private void translateKeyword( int param, boolean isParam ) throws LineLayoutPageFullException, ReportException
    {
        String keyword = controlBuffer.toString();
        int keywordId = RTFKeys.getGroupType( keyword );

        // Once a numeration or list table has been read, keyword id 22 is handled as id 0.
        if( keywordId == 22 && ( currNumeration != null || lists != null && lists.size() != 0 ) )
        {
            keywordId = 0;
        }

        //in case of letter-keywords (-1) search for destinations
        if( keywordId >= -1 && !currentGroupProperties.isGroupTypeSet() )
        {
            // Word-Spezifisch:
            // skip headers, footers and everything between.
            if( keywordId == 10 )
            {
                currentGroupProperties.canSkip = true;
                // Keyword 10 only marks the group as skippable and resets the reading state to the
                // group's own; it is not stored as a property.
                renderState = currentGroupProperties.readerState;

                return;
            }
            // check special case after header/footer
            else if( currentGroupProperties.canSkip && keywordId == -1 )
            {
                // In a skippable group the first letter keyword missing from the table turns it
                // into a skip group through destination 0.
                setDestination( 0, 0, false ); // skip it

                return;
            }
            // parse the other destinations
            else if( setDestination( keywordId, param, isParam ) )
            {
                // setDestination returned true, so the keyword was consumed as the group's
                // destination and is not added as a property.
                return;
            }
        }

        // add Keyword to field
        currentGroupProperties.addKeyword( keyword, param, isParam );
    }

    void addColor( int rgb )
    {
        colors.addElement( rgb );
    }

    /**
     * Builds a context from the saved attributes, or from a list item's font name, style, size and
     * caption when one is given, and keeps it in lastFontContext.
     */
    private FontContext getFontContext( RendererBase renderer, String actualString, RTFListItem currItem )
        throws ReportException
    {

        int ccStyle = getCCStyle();
        FontLayout fontLayout;

        if( fontSizeTwips == 0 ) // is set from default text
        {
            fontSizeTwips = defaultFontSize;
        }

        int fontColor = 0;

        // An empty color table gives 0; otherwise the saved color id indexes it, e.g. id 2 takes
        // the third color.
        if( colors != null && colors.size() != 0 )
        {
            fontColor = colors.elementAt( fontColorId ); // the default color
        }

        if( currItem != null )
        {
            fontLayout = renderer.getFontLayout( currItem.fontName,
                                                 currItem.ccStyle,
                                                 currItem.captionFontSizeTwips,
                                                 currItem.caption );
        }
        else
        {
            fontLayout = renderer.getFontLayout( fontName, ccStyle, fontSizeTwips, actualString );
        }
        lastFontContext = new FontContext( fontLayout, fontColor, ccStyle );

        return lastFontContext;
    }

    /**
     * Copies the current group's attributes into the fields describing buffered text;
     * getFontContextChanged then reports false until the group changes.
     */
    void saveCurrentAttributes( )
    {

        fontID = currentGroupProperties.fontID;
        fontName = currentGroupProperties.fontName;
        fontBold = currentGroupProperties.fontBold;
        fontItalic = currentGroupProperties.fontItalic;
        fontUnderlined = currentGroupProperties.fontUnderlined;
        fontStrikeout = currentGroupProperties.fontStrikeout;
        fontSizeTwips = currentGroupProperties.fontSizeTwips;
        fontColorId = currentGroupProperties.getColorId();
        textAlignment = currentGroupProperties.textAlignment;
    }

    /**
     * Packs the saved flags into the bits init decodes, e.g. bold and italic give 3.
     */
    int getCCStyle( )
    {
        int ccStyle = 0;

        if( fontBold )
        {
            ccStyle = 1;
        }

        if( fontItalic )
        {
            ccStyle |= 2;
        }

        if( fontUnderlined )
        {
            ccStyle |= 4;
        }

        if( fontStrikeout )
        {
            ccStyle |= 8;
        }

        return ccStyle;
    }

    /**
     * True when any saved attribute differs from the current group, alignment included, so an
     * alignment change also starts a new run.
     */
    private boolean getFontContextChanged( )
    {

        return fontID != currentGroupProperties.fontID
            || !equals( fontName, currentGroupProperties.fontName )
            || fontBold != currentGroupProperties.fontBold
            || fontItalic != currentGroupProperties.fontItalic
            || fontUnderlined != currentGroupProperties.fontUnderlined
            || fontStrikeout != currentGroupProperties.fontStrikeout
            || fontSizeTwips != currentGroupProperties.fontSizeTwips
            || fontColorId != currentGroupProperties.getColorId() || textAlignment != currentGroupProperties.textAlignment;
    }

    /**
     * True only when both names are non-null and equal.
     */
    private boolean equals( String s1, String s2 )
    {
        return ( s1 != null && s2 != null && s1.equals( s2 ) );
    }

    /**
     * Resolves defaultFontId through the font table, e.g. id 0 looks up "f0"; the name is kept
     * when the id is -1 or absent from the table.
     */
    void defineDefaultFont( )
    {

        if( defaultFontId != -1 )
        {
            String fKey = "f" + defaultFontId;
            RTFFontProp ffp = fontTable.get( fKey );

            if( ffp != null )
            {
                defaultFontName = ffp.getFontName();
            }
        }
    }

    /**
     * A tab is written as four spaces into the current text.
     */
    void add4SpacesInsteadOfTab( )
    {
        int c = ' ';

        for( int n = 0; n < 4; n++ )
        {
            valueBuffer.append( ( char )c );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished( )
    {
        // Reports whether text is still waiting in valueBuffer.
        return valueBuffer.length() > 0;
    }

    /**
     * Places currentItem into the list tree by its element level, creating the root or nested
     * lists, or moving up to an enclosing list.
     */
    private void proceedCurrentListItem( ) throws LineLayoutPageFullException
    {
        // This local 0 shadows the field currentLevel and stands for the top list level.
        final int currentLevel = 0;
        currentGroupProperties.proceedListElementParameters();
        final RTFListItem currItem = currentItem;

        if( currList == null )
        {
            // A tree must start at level 0; a deeper item with no list open aborts parsing.
            if( currItem.elementLevel != currentLevel )
            {
                throw new RuntimeException( "list element level != 0 :" + currItem.elementLevel );
            }

            int listType = getListType( currentLevel );
            rootList = currList = new RTFList( null, currItem.listID, listType );
        }
        else if( currList.listID != currItem.listID && currList.level == currentLevel
            && currItem.elementLevel == currentLevel )
        {
            // A different list id at the top level writes the finished tree and starts a new root.
            executeNumerationList();
            int listType = getListType( currentLevel );
            rootList = currList = new RTFList( null, currItem.listID, listType );
        }
        else
        {
            if( currItem.elementLevel > currList.level ) // items' level is increasing
            {
                // create new lists until currItem.nestingLevel==currList.level !
                while( currItem.elementLevel > currList.level )
                {
                    // Each deeper list hangs under the last item of the current one, or under an
                    // empty placeholder that writeRTFListItem renders without bullet. E.g. in a
                    // level 0 list an item of level 2 creates lists until the current list reaches
                    // level 2.
                    RTFListItem lastItem = currList.getLastElement();

                    if( lastItem == null )
                    {
                        lastItem = currList.getEmptyElement();
                    }

                    int level = getListType( lastItem.elementLevel + 1 );

                    currList = new RTFList( lastItem, currItem.listID, level );
                }
            }
            else if( currItem.elementLevel < currList.level ) // items' level is decreasing
            {
                // jumping directly to the parent might cause a null pointer exception,
                // so we must decrease parent-by-parent
                while( currList.level > currItem.elementLevel )
                {
                    // Walks up one parent item at a time to its containing list; a null parent
                    // means the top, so the root is taken.
                    RTFListItem currParent = currList.parent;

                    if( currParent == null )
                    {
                        currList = rootList;

                        break;
                    }

                    currList = currParent.containingList;
                }
            }

            // else then keep this currNumerationList...
        } // add item

        // The item ends in whichever list now matches its level.
        currList.addListElement( currItem );
    }

    /**
     * Emits pending blank paragraphs, writes the whole tree from its root and forgets it, so the
     * next bullet item starts a new tree.
     */
    private void executeNumerationList( ) throws LineLayoutPageFullException
    {
        // caret only when first para-mark is reached
        while( newLineCount > 0 )
        {
            newLineCount--;
            lineCreator.setAlignmentForNextLine( textAlignment );
            lineCreator.addParagraphChunk().setLineBreak( true );
        }

        writeRTFList( rootList );
        currList = null;
        rootList = null;
    }

    /**
     * Writes one list recursively: an opening list chunk at the next depth, each item with its
     * number, then a closing chunk at the previous depth.
     */
    private void writeRTFList( RTFList bl ) throws LineLayoutPageFullException
    {

        if( bl == null || bl.size() == 0 )
        {
            return;
        }

        // The entry depth is restored on page full so currentLevel is not left raised when the
        // exception leaves.
        final int level = currentLevel;
        try
        {
            lineCreator.addListChunk( bl.type, ++currentLevel, true );

            for( int j = 0; j < bl.size(); j++ )
            {
                final RTFListItem blI = bl.elementAt( j );
                // Index j becomes bullet number j + 1, so the third item is numbered 3.
                writeRTFListItem( blI, j, bl.type );
            }

            lineCreator.addListChunk( bl.type, --currentLevel, false );
        }
        catch( Throwable err )
        {
            if( err instanceof LineLayoutPageFullException )
            {
                currentLevel = level;
                throw ( ( LineLayoutPageFullException )err );
            }
            BaseUtils.printStackTrace( err );
        }
    }

    /**
     * Empty placeholder items get no bullet or caption, but their nested list is still written so
     * deeper levels appear.
     */
    private void writeRTFListItem( RTFListItem bi, int i, int type ) throws LineLayoutPageFullException
    {

        if( !bi.empty )
        {
            try
            {
                lineCreator.setCurrentBulletListLevel( currentLevel );
                lineCreator.addBulletChunk( i + 1, type, currentLevel );
                // The item's own font fields and caption choose the layout.
                FontContext fc = getFontContext( renderer, bi.caption, bi );

                if( fc == null )
                {
                    BaseUtils.error( "rtf parser: fontContext==null" );
                }

                lineCreator.setFontContext( fc );
                lineCreator.processTextRun( bi.caption );
            }
            catch( Throwable err )
            {
                if( err instanceof LineLayoutPageFullException )
                {
                    throw ( ( LineLayoutPageFullException )err );
                }
                BaseUtils.printStackTrace( err );
            }
        }

        writeRTFList( bi.nextLayerList );
    }

    /**
     * Starts a new numeration, adds it to lists and makes it the target of the following
     * list-level keywords.
     */
    void initListsPropertiesArrays( )
    {
        currNumeration = new Numeration();

        if( lists == null )
        {
            lists = new ObjectList();
        }

        lists.addElement( currNumeration );
    }

    /**
     * Only the list id is kept; other list keywords are ignored.
     */
    void addListProperties( int keyWordId, int value )
    {

        switch( keyWordId )
        {
            case ( RTFKeys.IPROP_LISTID ):
                currNumeration.listId = value;

                break;
            default:
                break; //ignore

        }
    }

    /**
     * Stores format, indent or first-line shift of the level at index levelCount, which must lie
     * in 0 to 8 when these keywords arrive.
     */
    void readNumerationLevel( int keyWordId, int value )
    {

        switch( keyWordId )
        {
            case ( RTFKeys.IPROP_ListLevel_lnfc ):
            case ( RTFKeys.IPROP_ListLevel_lnfcn ):

            {
                // The RTF number format is stored as an internal list type through getCCListMap.
                currNumeration.levelTypes[ currNumeration.levelCount ] = getCCListMap( value );

                break;
            }
            case ( RTFKeys.IPROP_LeftInd ):
            case ( RTFKeys.IPROP_LeftIndn ):

            {
                currNumeration.levelPositions[ currNumeration.levelCount ] = value;

                break;
            }
            case ( RTFKeys.IPROP_FirstInd ):

            {
                currNumeration.levelShifts[ currNumeration.levelCount ] = value;

                break;
            }
            default:
                break; //ignore
        }
    }

    /**
     * Adjusts the level type from a Unicode bullet character in the level text; type 0 maps to
     * DISK and type 1 to SQUARE in ccListType2wordListType.
     */
    void readLevelText( int keyWordId, int value )
    {

        switch( keyWordId )
        {
            case ( RTFKeys.IPROP_UNICODE_CHAR ):
            {

                switch( value )
                {
                    case -3913:
                    case 0x2022:
                        // A bullet character is accepted only over a bullet type; over a numbering
                        // type such as 5 it aborts parsing.
                        if( currNumeration.levelTypes[ currNumeration.levelCount ] != DEFAULT_BULLET_TYPE
                            && currNumeration.levelTypes[ currNumeration.levelCount ] != DISK )
                        {
                            throw new RuntimeException( "numeration type not allowed here: "
                                + currNumeration.levelTypes[ currNumeration.levelCount ] );
                        }

                        currNumeration.levelTypes[ currNumeration.levelCount ] = 0;

                        break;

                    case -3929:
                    case 0xe00a:
                        currNumeration.levelTypes[ currNumeration.levelCount ] = 1;
                        break;

                    default:
                        // Other characters keep the type read from the format.
                        BaseUtils.warning( "rich text parser unicode character not recognized " + value );
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps an RTF number format value to an internal list type that ccListType2wordListType maps
     * back: 0 gives 5 and then ARABIC, 1 gives 6 and ROMAN_U, 18 gives 2 and CIRCLE. Unknown
     * values give DEFAULT_BULLET_TYPE, which maps back to DISK.
     */
    private static int getCCListMap( int keywordParam )
    {

        int type = DEFAULT_BULLET_TYPE;

        switch( keywordParam )
        {
            case ( 0 ):
                type = 5;

                break;
            case ( 5 ):
                type = 5;

                break;
            case ( 6 ):
                type = 5;

                break;
            case ( 7 ):
                type = 5;

                break;
            case ( 1 ):
                type = 6;

                break;
            case ( 2 ):
                type = 7;

                break;
            case ( 3 ):
                type = 8;

                break;
            case ( 4 ):
                type = 9;

                break;
            case ( 14 ):
                type = 9;

                break;
            case ( 15 ):
                type = 9;

                break;
            case ( 18 ):
                type = 2;

                break;
            case ( 23 ):
                type = DISK;

                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Maps internal list types to the public list constants; any type not listed, including 0 and
     * the negative bullet types, gives DISK.
     */
    public static int ccListType2wordListType( int ccListType )
    {

        int returnBullet = DISK;

        switch( ccListType )
        {

            case ( 1 ):
                returnBullet = SQUARE;

                break;
            case ( 2 ):
                returnBullet = CIRCLE;

                break;
            case ( 5 ):
                returnBullet = ARABIC;

                break;
            case ( 6 ):
                returnBullet = ROMAN_U;

                break;
            case ( 7 ):
                returnBullet = ROMAN_L;

                break;
            case ( 8 ):
                returnBullet = ALPHA_U;

                break;
            case ( 9 ):
                returnBullet = ALPHA_L;

                break;
            default:
        }

        return returnBullet;
    }

    /**
     * Stores the buffered paragraph text as the item's caption; the callers clear the buffer
     * afterwards.
     */
    private void addCaption( )
    {
        if( currentItem != null )
        {
            currentItem.caption = valueBuffer.toString(); // include caption for item
        }
    }

    /**
     * Reads the type of a nesting level from the current numeration; without one, or for a level
     * beyond its arrays, type 0 is used.
     */
    private int getListType( int level )
    {

        if( currNumeration == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "rich text 6.0 found" );
            }

            return 0;
        }
        else if( currNumeration.levelTypes == null || currNumeration.levelTypes.length <= level )
        {
            return 0;
        }
        else
        {
            return currNumeration.levelTypes[ level ];
        }
    }

    /**
     * Collects the ls and list ids of one list override; setCurrentLSinNumeration links them once
     * both are read.
     */
    void readListOverride( int keyWordId, int value )
    {

        switch( keyWordId )
        {
            case ( RTFKeys.IPROP_LSID ):
            {
                currentLsId = value;

                break;
            }
            case ( RTFKeys.IPROP_LISTID ):
            {
                currentListId = value;

                break;
            }
            default:
                break;
        }
    }

    /**
     * One list-table entry: nine slots, one per nesting level, for type, position and shift, plus
     * the ids linking it to overrides.
     */
    static class Numeration
    {

        //up to 9 levels (0..8) -> levelCount++ for new level is first operation
        int   levelTypes[];

        int   levelPositions[];

        int   levelShifts[];

        int   levelFormatArray[][]; //not used so far

        int   levelPosInFormatArray[][]; //not used so far

        /**
         * -1 until the first level is counted.
         */
        int   levelCount  = -1;

        int   listId;

        int   lsId;

        Numeration(){
            levelTypes = new int[ 9 ]; //max nesting levels; one per nestingLevel
            levelPositions = new int[ 9 ]; //one per nestingLevel
            levelShifts = new int[ 9 ];
            levelFormatArray = new int[ 9 ][];
            levelPosInFormatArray = new int[ 9 ][];
        }
    }

    /**
     * Gives every numeration with the override's list id the override's ls id, so takeNumeration
     * can find it by ls number.
     */
    void setCurrentLSinNumeration( )
    {

        if( lists == null )
        {
            BaseUtils.error( "Numeration not saved" ); // may break program!
        }
        else
        {
            for( int i = 0; i < lists.size(); i++ )
            {
                Numeration currentNumeration = ( Numeration )lists.elementAt( i );

                if( currentNumeration.listId == currentListId )
                {
                    currentNumeration.lsId = currentLsId;
                }
            }
        }
    }

    /**
     * Selects the numeration whose ls id matches, keeping the current one when it already matches;
     * the first match in table order wins.
     */
    void takeNumeration( int lsId )
    {

        if( lists == null )
        {
            BaseUtils.error( "numeration list not found" ); // may break program!
        }
        else if( currNumeration != null && currNumeration.lsId == lsId )
        {
            ; //don't override numeration
        }
        else
        {
            for( int i = 0; i < lists.size(); i++ )
            {
                Numeration currentNumeration = ( Numeration )lists.elementAt( i );

                if( currentNumeration.lsId == lsId )
                {
                    currNumeration = currentNumeration;

                    return;
                }
            }

            BaseUtils.error( "numeration not found: " + lsId ); // may break program!
        }
    }

    /**
     * Creates the shape on first use and reinitialises it afterwards.
     */
    void setCurrentShape( )
    {

        if( currentShape == null )
        {
            currentShape = new Shape(); // has to be set before reading properties
        }
        else
        {
            currentShape.init();
        }
    }

    void finishShape()
    {
        if( currentShape != null )
        {
            currentShape.finish();
        }
    }

    /**
     * Starts collecting image data: clears the stream and makes process write each following hex
     * pair to it.
     */
    void prepareImageBuffer()
    {

        currentPict.imageStream.setLength( 0 );
        renderState = STATE_BIN_HEX;
    }

    /**
     * Prepares currentPict. When is95 is true and the other kind of picture has already started,
     * that state is kept; every other call resets all attributes. The is95 path also empties the
     * data stream.
     */
    void resetPictObj( boolean is95 )
    {
        if( currentPict == null )
        {
            currentPict = new Picture(); // has to be set before reading properties
            currentPict.reset();
        }
        else if( !is95 || !currentPict.isWord97started )
        {
            currentPict.reset();
        }

        if( is95 )
        {
            currentPict.isWord95started = true;
            currentPict.imageStream.setLength( 0 );
        }
        else
        {
            currentPict.isWord97started = true;
        }
    }

    /**
     * Ends a picture. Without is95 it only marks the picture finished; with is95 it decodes the
     * collected bytes through WMFDecoder and adds the image to the line. An end that does not
     * match a started picture is logged and changes nothing.
     */
    void finishPict( boolean is95 )
    {

        if( currentPict == null )
        {
            BaseUtils.error( "rtf parser: no current picture found" );
        }
        else
        {
            if( !is95 )
            {
                if( !currentPict.isWord97started || currentPict.isWord97finished )
                { // picture is started in text stream
                    BaseUtils.error( "rtf parser: picture format w97 expected; found " + currentPict.isWord97started
                        + " : " + currentPict.isWord97finished );
                    return;
                }

                currentPict.isWord97finished = true;
            }
            else
            {
                if( !currentPict.isWord95started || currentPict.isWord95finished )
                { // picture is started on binary way
                    BaseUtils.error( "rtf parser: picture format w95 expected; found " + currentPict.isWord95started
                        + " : " + currentPict.isWord95finished );
                    return;
                }

                byte[] imgBuf = currentPict.imageStream.toByteArray();
                int wmfLength = imgBuf.length;
                int wmfOffset = 0;
                int wmfHeight = 0;
                int wmfWidth = 0;

                WMFDecoder decoder = new WMFDecoder( imgBuf, wmfOffset, wmfLength );
                Image img;

                if( currentPict.pictGoalW_twips != 0 && currentPict.pictGoalH_twips != 0 )
                {
                    // Goal size in twips times scale percent, divided by 100 and 15: 1440 twips at
                    // 100 gives 1440*100/1500 = 96.
                    wmfWidth =
                    currentPict.pictGoalW_twips * currentPict.picscaleX / ( 100 * 15 ); // factor 15 part of the
                    // drill-down formula!
                    wmfHeight =
                    currentPict.pictGoalH_twips * currentPict.picscaleY / ( 100 * 15 ); // factor 15 part of the
                    // drill-down formula!
                }
                else
                {
                    // Without both goal sizes the plain width and height are divided by 15, e.g.
                    // 3000 gives 200.
                    wmfHeight = currentPict.pictH_pixels / 15;
                    wmfWidth = currentPict.pictW_pixels / 15;
                }

                img = decoder.getImage( wmfWidth, wmfHeight );

                try
                {
                    // Errors while adding the image are logged and the picture is still marked
                    // finished.
                    lineCreator.addImageChunk( img, -1, -1, 0 );
                }
                catch( Throwable err )
                {
                    BaseUtils.printStackTrace( err );
                }

                currentPict.isWord95finished = true;
            }

            // Normal text reading resumes after a matching picture end.
            renderState = STATE_NORM;
        }
    }

    /**
     * Stores one size or scale value of the current picture for finishPict.
     */
    void readPictureAttr( int keyWordId, int value )
    {
        switch( keyWordId )
        {
            case ( RTFKeys.IPROP_PictW ):
                currentPict.pictW_pixels = value;
                break;
            case ( RTFKeys.IPROP_PictH ):
                currentPict.pictH_pixels = value;
                break;
            case ( RTFKeys.IPROP_PictW_Goal ):
                currentPict.pictGoalW_twips = value;

                break;
            case ( RTFKeys.IPROP_PictH_Goal ):
                currentPict.pictGoalH_twips = value;

                break;
            case ( RTFKeys.IPROP_PictScaleX ):
                currentPict.picscaleX = value;
                break;
            case ( RTFKeys.IPROP_PictScaleY ):
                currentPict.picscaleY = value;
                break;
            default:
                break;
        }
    }

    /**
     *  State of the shape currently read.
     */
    static class Shape
    {
        boolean closed = false;

        /**
         * Restarts this shape.
         */
        void init()
        {
            closed = false;
        }

        /**
         * Marks this shape as closed.
         */
        void finish()
        {
            if( !closed )
            {
                closed = true;
            }

        }
    }

    /**
     * Attributes and data of the picture being read; the started and finished flags check that
     * each kind of picture ends as it began.
     */
    static class Picture
    {
        boolean        isWord97started  = false;

        boolean        isWord97finished = false;

        boolean        isWord95started  = false;

        boolean        isWord95finished = false;

        int            pictW_pixels;

        int            pictH_pixels;

        int            picscaleX;

        int            picscaleY;

        int            pictGoalW_twips;

        int            pictGoalH_twips;

        MemoryStream   imageStream      = new MemoryStream(); // write the intermediate (binary or hex) values here

        void reset()
        {
            isWord97started = false;
            isWord97finished = false;
            isWord95started = false;
            isWord95finished = false;
            pictW_pixels = 0;
            pictH_pixels = 0;
            // 100 keeps the scale neutral in finishPict's formula.
            picscaleX = 100; // percent
            picscaleY = 100; // percent
            pictGoalW_twips = 0;
            pictGoalH_twips = 0;
            imageStream.setLength( 0 );
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void processHangingText( LineCreator lineCreator, RendererBase renderer, String text )
        throws LineLayoutPageFullException
    {
        try
        {
            // The saved attributes apply to the whole text.
            lineCreator.setFontContext( getFontContext( renderer, text, null ) );

            // count all spaces BEFORE the first non-space letter:
            int i = 0;
            // Leading spaces are counted and cut off, e.g. "   abc" gives 3 and "abc"; text of
            // only spaces becomes empty with its full length as count.
            for( int len = text.length(); i < len; i++ )
            {
                if( text.charAt( i ) != ' ' )
                {
                    break;
                }
            }
            text = text.substring( i );
            lineCreator.numberOfSpacesToAddToPumpingWords = i;

            lineCreator.processTextRun( text );
        }
        catch( Throwable err )
        {
            if( err instanceof LineLayoutPageFullException )
            {
                valueBuffer.setLength( 0 ); // reset
                throw ( ( LineLayoutPageFullException )err );
            }
            else
            {
                BaseUtils.printStackTrace( err );
            }
        }
    }

    /**
     * In code page 1252 only 0x80 to 0x9F differ from Unicode; they are looked up at val - 0x80,
     * e.g. 0x93 uses index 19. All other values are returned unchanged.
     */
    static char map1252ToUnicode( char val )
    {
        if(val<0xa0 && val>=0x80)
        {
            return (char)cp1252ToUnicodeMapping[val-0x80];
        }
        return val;
    }

    /**
     * 32 entries in byte order starting at 0x80.
     */
    static int[] cp1252ToUnicodeMapping = { 0x20AC, 0x81, 0x201A, 0x0192, // 0x80 - 0x83
                                0x201E, 0x2026, 0x2020, 0x2021, // 0x84 - 0x87
                                0x02C6, 0x2030, 0x0160, 0x2039, // 0x88 - 0x8B
                                0x0152, 0x8D, 0x017D, 0x8F, // 0x8C - 0x8F
                                0x90, 0x2018, 0x2019, 0x201C, // 0x90 - 0x93
                                0x201D, 0x2022, 0x2013, 0x2014, // 0x94 - 0x97
                                0x02DC, 0x2122, 0x0161, 0x203A, // 0x98 - 0x9B
                                0x0153, 0x9D, 0x017E, 0x0178, // 0x9C - 0x9f
    };

    /**
     * Returns the parser's own table, so entries added through it are seen by proceedHexByte and
     * defineDefaultFont.
     */
    Hashtable<String, RTFFontProp> getFontTable()
    {
        return fontTable;
    }

    void setAsiaCharSetActivated( boolean asiaCharSetActivated )
    {
        this.asiaCharSetActivated = asiaCharSetActivated;
    }
}
