/*
 * Holds the formatting state of one RTF group while a RichTextParser reads a document, and applies
 * the group's control words to that state or to tables kept on the parser. A new group copies
 * font, style, color, alignment, indent and list settings from its parent, or takes document
 * defaults from the parser when it has no parent. applyControlWord types the group from its
 * opening control word, and that type decides what applyKeyword, endGroup and finishGroup do
 * later. Results land in shared parser state: the font table, the color list in bufferedBytes,
 * numeration, the current paragraph, the text buffer and the text-pending flag, which is raised
 * whenever formatting changes.
 */
package com.inet.report.layout;

import com.inet.report.ReportViewerSupport;

final class RtfGroup {

    // element groups
    static final int GROUP_TYPE_SKIP = 0; // skip group

    static final int GROUP_TYPE_DOCUMENT = 1;// document group

    static final int GROUP_TYPE_POSITION = 3; // position group

    static final int GROUP_TYPE_FONTS = 4; // font table

    static final int GROUP_TYPE_FONT = 5; // font specification

    static final int GROUP_TYPE_COLORS = 6; // color table

    static final int GROUP_TYPE_STYLES = 8; // style table

    static final int GROUP_TYPE_CHECK_IMPL = 10; // check group implementation

    static final int GROUP_TYPE_LISTTABLE = 13;

    static final int GROUP_TYPE_LIST = 14;

    static final int GROUP_TYPE_LISTLEVEL = 15;

    static final int GROUP_TYPE_LEVELTEXT = 16;

    static final int GROUP_TYPE_LEVELNUMBERS = 17;

    static final int GROUP_TYPE_LISTTEXT = 20;

    static final int GROUP_TYPE_WORDPAD_LISTITEM = 22;

    static final int GROUP_TYPE_LISTOVERRIDE_TABLE = 24;

    static final int GROUP_TYPE_LISTOVERRIDE = 25;

    static final int GROUP_TYPE_SHAPE = 55;

    static final int GROUP_TYPE_SHAPE_INSTANCE = 56;

    static final int GROUP_TYPE_SHAPE_RESULT = 57;

    static final int GROUP_TYPE_PICTURE = 60;

    static final int GROUP_TYPE_UNKNOWN = -1; // unknown group

    static final int NOT_A_GROUP = -2;

    /**
     * Null only for the outermost group, which then starts from document defaults.
     */
    RtfGroup parent; // parent group

    /**
     * True when the picture group does not sit directly in a group of type 61, the same case
     * finishGroup treats as inline.
     */
    private boolean pictureStart = false;

    // group type
    int groupType = GROUP_TYPE_DOCUMENT;

    /**
     * Number of the font entry being read in a font table group; -1 means no entry is waiting to
     * be stored.
     */
    int fontNumber = -1; // font number

    /**
     * Font number looked up in parser.fontTable under the key "f" plus this number; it becomes 0
     * when a requested number has no entry.
     */
    int fontIndex; // font index

    String fontName; // font name

    boolean bold; // bold

    boolean italic; // italic font

    boolean underline; // underline

    boolean strike; // "strike" effect

    /**
     * Ten times the parameter of keyword 115.
     */
    int fontSize; // font size

    int alignment; // alignment index

    int depth; // nesting depth

    /**
     * Stays false until setGroupType runs, so a group whose first control word is not handled
     * stays untyped.
     */
    private boolean typeSet = false; // type set

    /**
     * Index into the color list; red, green and blue hold the unpacked color of the current
     * setting.
     */
    private int colorIndex;

    private int red;

    private int green;

    private int blue;

    private RichTextParser parser;

    /**
     * Set to 3 for picture groups, the same value written to parser.state.
     */
    int mode = 0;

    // list info
    boolean listElement = false;

    int firstLineIndent; // firstLineIndent

    int leftIndent;

    int tabIndent;

    ParagraphProperties2 listInfo;

    int listId;

    int listTemplate;

    boolean keepNext = false;

    /**
     * Set by keyword 301 and moved into lastCharCode when keyword 300 writes a character.
     */
    int pendingCharCode;

    int lastCharCode;

    RtfGroup( RichTextParser p, RtfGroup parent, int depth ) {
        parser = p;
        this.parent = parent;
        this.depth = depth;
        // Runs last, so the parser and parent fields it reads are already set.
        inherit();
    }// end: RtfGroup

    private void inherit() {
        // if no parent specified we inherit document settings
        if( this.parent == null ) {
            resetFromDocument();
            resetPosition();
        } else {
            // we inherit parent settings
            fontIndex = this.parent.fontIndex;
            fontName = this.parent.fontName;
            bold = this.parent.bold;
            italic = this.parent.italic;
            underline = this.parent.underline;
            strike = this.parent.strike;
            fontSize = this.parent.fontSize;
            blue = this.parent.blue;
            green = this.parent.green;
            red = this.parent.red;
            colorIndex = this.parent.colorIndex;
            alignment = this.parent.alignment;
            listElement = this.parent.listElement;
            firstLineIndent = this.parent.firstLineIndent;
            leftIndent = this.parent.leftIndent;
            listInfo = this.parent.listInfo;
            listId = this.parent.listId;
            listTemplate = this.parent.listTemplate;
            keepNext = this.parent.keepNext;
            lastCharCode = this.parent.lastCharCode;
        }
    }// end: inherit

    /**
     * Handles a control word that starts a group.
     * 
     * @return false if the control word was not handled
     */
    final boolean applyControlWord( int value, int type, boolean hasValue ) {
        RtfGroup parent = this.parent;
        // Every call resets parser.state to 0; only the picture case sets it again.
        parser.state = 0;
        switch( value ) {
            case GROUP_TYPE_SKIP:
                parser.skipGroup = true;
                break;
            case GROUP_TYPE_DOCUMENT:
            case GROUP_TYPE_LEVELTEXT:
            case GROUP_TYPE_LEVELNUMBERS:
            case GROUP_TYPE_LISTOVERRIDE_TABLE:
            case GROUP_TYPE_SHAPE_INSTANCE:
            case GROUP_TYPE_SHAPE_RESULT:
            // These raw codes are accepted and typed without further action.
            case 61:
            case 62:
            case 64:
            case 65:
                break;
            case GROUP_TYPE_FONTS:
                // we expect text between font tag and next opening tag
                // to be a font name, reset text to make sure it is
                parser.createFontTable();
                parser.text.setLength( 0 );
                break;
            case GROUP_TYPE_FONT:
                // A font entry is recognized only directly inside a font table group; anywhere
                // else the call returns false and the group stays untyped.
                if( parent != null && parent.groupType == GROUP_TYPE_FONTS ) {
                    setFontNumber( type, hasValue );
                    // we expect text between font tag and next opening tag
                    // to be a font name, reset text to make sure it is
                    parser.text.setLength( 0 );
                    break;
                }
                return false;
            case GROUP_TYPE_COLORS:
                parser.text.setLength( 0 );
                break;
            case GROUP_TYPE_LISTTABLE:
                parser.text.setLength( 0 );
                break;
            case GROUP_TYPE_LIST:
                parser.createNumeration();
                break;
            case GROUP_TYPE_LISTLEVEL:
                // Advances the level slot that finishGroup later fills in levelTexts, levelNumbers
                // and formats.
                parser.numeration.count++;
                break;
            case GROUP_TYPE_LISTTEXT:
            case GROUP_TYPE_WORDPAD_LISTITEM:
                listElement = true;
                // Starts a fresh list paragraph that carries this group's list template and id,
                // and marks the parent as a list element too.
                parser.paragraph = new ParagraphProperties2();
                parser.paragraph.listTemplate = listTemplate;
                parser.paragraph.listId = listId;
                parent.listElement = true;
                break;
            case GROUP_TYPE_LISTOVERRIDE:
                parser.text.setLength( 0 );
                break;
            case GROUP_TYPE_SHAPE:
                parser.beginShape();
                break;
            case GROUP_TYPE_PICTURE:
                pictureStart = parent == null || parent.groupType != 61;
                parser.beginPicture( pictureStart );
                mode = 3;
                parser.state = 3;
                break;
            // Any unhandled control word returns false before setGroupType, leaving the group
            // untyped.
            default:
                return false;
        }
        setGroupType( value );
        return true; // we handled it -- no more text to be printed
    }

    private void setFontNumber( int type, boolean value ) {
        // A number still waiting from an earlier entry is stored first, provided its name is
        // already known.
        if( fontNumber != -1 ) {
            flushFontName();
        }
        if( value ) {
            fontNumber = type;
        } else {
            // Without a parameter, the entry falls back to number 0.
            ReportViewerSupport.logWarning( "rtf parser: font number not defined" );
            fontNumber = 0;
        }
    }

    private void flushFontName() {
        // Stores nothing while the number is -1 or the name is null or empty, so the pending
        // number is kept.
        if( fontNumber != -1 && fontName != null && fontName.length() > 0 ) {
            String fontName = "f" + fontNumber;
            // Uses the same "f" plus number key that keyword 114 looks up; number 2 with name
            // "Times" maps "f2" to "Times".
            parser.fontTable.put( fontName, this.fontName );
            fontNumber = -1;
        }
    }

    /**
     * Check if group is typed
     * 
     * @return true if the group type was set
     */
    final boolean isTyped() {
        return typeSet;
    }// end: isTyped

    final void setGroupType( int keyword ) {
        groupType = keyword;
        typeSet = true;
    }// end: setGroupType

    final void endGroup( ) {
        switch( groupType ) {
            case GROUP_TYPE_FONTS:
            case GROUP_TYPE_FONT:
                parser.flushBytes();
                // The text gathered since the group began becomes the font name once the
                // surrounding whitespace is trimmed, so "  Times " gives "Times".
                fontName = parser.text.toString().trim();
                parser.text.setLength( 0 );
                flushFontName();
                break;
            case GROUP_TYPE_COLORS:
                {
                    // Packs the current components into one int, hands it to parser.bufferByte,
                    // then clears them so the next entry starts at 0.
                    int color = getColor();
                    parser.bufferByte( color );
                    blue = green = red = 0;
                    return;
                }
            default:
                break;
        }
    }

    final void finishGroup( ) {
        switch( groupType ) {
            case GROUP_TYPE_UNKNOWN:
                // Inside a picture group, an untyped child starts the binary data.
                if( parent != null && parent.groupType == GROUP_TYPE_PICTURE ) {
                    parser.beginBinaryData();
                }
                // A child that differs from its parent in any compared font or color setting
                // raises the text-pending flag.
                if( hasChanged() ) {
                    parser.setTextPending( true );
                    return;
                }
                break;
            case GROUP_TYPE_FONTS:
                parser.endFontTable();
                return;
            case GROUP_TYPE_COLORS:
                // Slot 0 of the color list always ends up holding parser.defaultCharWidth: it
                // replaces the first entry if one exists, or is added to an empty list.
                if( parser.bufferedBytes.size() > 0 ) {
                    parser.bufferedBytes.set( parser.defaultCharWidth, 0 );
                    return;
                }
                parser.bufferedBytes.add( parser.defaultCharWidth );
                return;
            case GROUP_TYPE_LEVELTEXT:
                {
                    // The first character gives a count from 1 to 9 of following characters, which
                    // are copied as ints into the current level slot; a count of 2 followed by 'a'
                    // and 'b' stores {'a','b'}. Text starting with any other character is only
                    // cleared.
                    char c0 = (char) parser.text.charAt( 0 );
                    if( c0 > 0 && c0 < 10 ) {
                        // single digit text
                        parser.numeration.levelTexts[ parser.numeration.count ] = new int[ c0 ];
                        for( int i = 0; i < c0; i++ ) {
                            parser.numeration.levelTexts[ parser.numeration.count ][ i ] = parser.text
                                    .charAt( i + 1 );
                        }
                        // A level whose format is still -1 gets format 2 when its first stored
                        // character is 'o'.
                        if( parser.numeration.formats[ parser.numeration.count ] == -1 && c0 > 0 ) {
                            if( (char) parser.numeration.levelTexts[ parser.numeration.count ][ 0 ] == '\u006f' ) {
                                parser.numeration.formats[ parser.numeration.count ] = 2;
                            }
                        }
                    }
                    parser.text.setLength( 0 );
                    return;
                }
            case GROUP_TYPE_LEVELNUMBERS:
                {
                    int i = 0;
                    char c;
                    // Scans up to the first whitespace or ';'.
                    for( ; i < parser.text.length(); i++ ) {
                        c = (char) parser.text.charAt( i );
                        if( Character.isWhitespace( c ) || c == ';' ) {
                            break;
                        }
                    }
                    if( i > 0 ) {
                        parser.numeration.levelNumbers[ parser.numeration.count ] = new int[ i ];
                        for( int j = 0; j < i; j++ ) {
                            c = parser.text.charAt( j );
                            // Each character is stored as its code minus 1, so codes 1 and 3
                            // become {0, 2}.
                            parser.numeration.levelNumbers[ parser.numeration.count ][ j ] = ( c - 1 );
                        }
                    }
                    parser.text.setLength( 0 );
                    return;
                }
            case GROUP_TYPE_LISTTEXT:
                parser.text.toString();
                parser.text.setLength( 0 );
                return;
            case GROUP_TYPE_LISTOVERRIDE_TABLE:
                // Ending the override table drops the current numeration.
                parser.numeration = null;
                return;
            case GROUP_TYPE_LISTOVERRIDE:
                parser.endListOverride();
                return;
            case GROUP_TYPE_SHAPE:
                parser.endShape();
                return;
            case GROUP_TYPE_PICTURE:
                {
                    boolean inline = false;
                    // Same test as pictureStart in applyControlWord.
                    if( parent == null || parent.groupType != 61 ) {
                        inline = true;
                    }
                    parser.endPicture( inline );
                    return;
                }
            default:
                if( hasChanged() ) {
                    parser.setTextPending( true );
                }
                break;
        }
    }

    /**
     * The outermost group never counts as changed, and list and indent fields are not compared.
     */
    private boolean hasChanged( ) {
        boolean changed = false;

        if( parent != null ) {
            changed = fontIndex != parent.fontIndex || !fontName.equals( parent.fontName )
                    || bold != parent.bold || italic != parent.italic
                    || underline != parent.underline || strike != parent.strike
                    || fontSize != parent.fontSize || red != parent.red
                    || green != parent.green || blue != parent.blue
                    || colorIndex != parent.colorIndex || alignment != parent.alignment;
        }
        return changed;
    }

    final void applyKeyword( String keyword, int param, boolean hasParam ) throws LayoutException {
        // RtfKeyword maps keyword names to numeric codes, and the group type picks which handler
        // sees them; types without a case ignore keywords.
        int keywordCode = RtfKeyword.getCode( keyword );
        switch( groupType ) {
            case GROUP_TYPE_UNKNOWN:
            case GROUP_TYPE_DOCUMENT:
                applyIntValue( param, hasParam, keywordCode );
                return;
            case GROUP_TYPE_FONTS:
            case GROUP_TYPE_FONT:
                applyFontValue( param, hasParam, keywordCode );
                return;
            case GROUP_TYPE_COLORS:
                applyColorValue( param, hasParam, keywordCode );
                return;
            case GROUP_TYPE_LISTTABLE:
                return;
            case GROUP_TYPE_LIST:
                parser.setNumerationField( keywordCode, param );
                return;
            case GROUP_TYPE_LISTLEVEL:
                parser.setNumerationValue( keywordCode, param );
                return;
            case GROUP_TYPE_LEVELTEXT:
                parser.setUnicodeNumeration( keywordCode, param );
                return;
            case GROUP_TYPE_LISTOVERRIDE:
                parser.setNumerationCounter( keywordCode, param );
                return;
            case GROUP_TYPE_PICTURE:
                parser.setPictureProperty( keywordCode, param );
                break;
            default:
                break;
        }
    }

    private void applyIntValue( int param, boolean hasParam, int keywordCode )
            throws LayoutException {
        switch( keywordCode ) {
            // Codes 3 and 33 both set the left indent.
            case 3:
            case 33:
                leftIndent = param;
                return;
            case 5:
                firstLineIndent = param;
                return;
            // Codes 20 to 23 select alignments 1 to 4 and raise the text-pending flag.
            case 20:
                alignment = 1;
                parser.setTextPending( true );
                return;
            case 21:
                alignment = 2;
                parser.setTextPending( true );
                return;
            case 22:
                alignment = 3;
                parser.setTextPending( true );
                return;
            case 23:
                alignment = 4;
                parser.setTextPending( true );
                return;
            case 30:
                parser.appendTab();
                return;
            case 31:
                // Resets alignment, indents and list settings to their defaults while keeping the
                // font settings.
                resetPosition();
                parser.setTextPending( true );
                return;
            case 32:
                // Code 32 asks the parser to finish a group, and code 40 ends the document.
                parser.finishGroup();
                return;
            case 34:
                tabIndent = param;
                return;
            case 40:
                parser.finishDocument();
                return;
            case 100:
                // Code 100 stores its parameter in parser.skipCount, the field resetFromDocument
                // uses as the default font index, and then also sets the font size from the same
                // value.
                if( !hasParam ) {
                    throw new RuntimeException( "default font not defined" );
                }
                parser.skipCount = param;
                // falls through to the font size handling
            case 115:
                if( !hasParam ) {
                    throw new RuntimeException( "font size not defined" );
                }
                // Sizes are held at ten times the parameter, so 24 becomes 240; only a real change
                // raises the text-pending flag.
                param *= 10;
                if( param != fontSize ) {
                    fontSize = param;
                    parser.setTextPending( true );
                }
                break;
            case 114:
                if( !hasParam ) {
                    throw new RuntimeException( "font size not defined" );
                }
                if( param != fontIndex ) {
                    // An index is accepted only if the font table has an entry for it. Otherwise
                    // fontIndex becomes 0 and fontName is left as it was.
                    if( param >= 0 && param != fontIndex && parser.fontTable != null
                            && parser.fontTable.get( "f" + param ) != null ) {
                        fontIndex = param;
                        fontName = (String) parser.fontTable.get( "f" + param );
                    } else {
                        fontIndex = 0;
                    }
                    parser.setTextPending( true );
                }
                break;
            case 116:
                if( !hasParam ) {
                    throw new RuntimeException( "font size not defined" );
                }
                // A valid index lies between 1 and the list size minus 1, since slot 0 holds the
                // default. With four entries, index 3 loads entry 3 unless it equals the current
                // color, in which case nothing changes.
                if( param > 0 && parser.bufferedBytes != null
                        && parser.bufferedBytes.size() > param ) {
                    int rgb = parser.bufferedBytes.get( param );
                    if( rgb == getColor() ) {
                        // not changed
                        break;
                    }
                    colorIndex = param;
                    setColor( rgb );
                    parser.setTextPending( true );
                } else {
                    // Index 0, or an index at or past the list end, falls back to the slot 0 color
                    // without raising the text-pending flag.
                    colorIndex = 0;
                    setColor( parser.bufferedBytes.get( 0 ) );
                }
                break;
            case 117:
                boolean _bold;
                if( ( _bold = parseFlag( hasParam, param ) ) != bold ) {
                    bold = _bold;
                    parser.setTextPending( true );
                }
                break;
            case 118:
                boolean _italic;
                if( ( _italic = parseFlag( hasParam, param ) ) != italic ) {
                    italic = _italic;
                    parser.setTextPending( true );
                }
                break;
            case 119:
            case 120:
                // Code 120 always clears underline; code 119 reads the flag.
                boolean _under = ( keywordCode == 120 ? false
                        : parseFlag( hasParam, param ) );
                if( _under != underline ) {
                    underline = _under;
                    parser.setTextPending( true );
                }
                break;
            case 122:
                boolean _strike;
                if( ( _strike = parseFlag( hasParam, param ) ) != strike ) {
                    strike = _strike;
                    parser.setTextPending( true );
                }
                break;
            case 125:
                // Code 125 returns font, style and color to the document defaults.
                resetFromDocument();
                parser.setTextPending( true );
                break;
            case 201:
                listElement = true;
                listTemplate = param;
                // Requires a current parser.paragraph, which is dereferenced here.
                parser.paragraph.listTemplate = param;
                parser.selectNumeration( param );
                break;
            case 212:
                listElement = true;
                listId = param;
                parser.paragraph.listId = param;
                break;
            case 213:
                listElement = true;
                break;
            case 300:
                // Writes the parameter as a character, then records the code kept from the
                // preceding 301 keyword as the last one.
                parser.writeChar( (char) param );
                lastCharCode = pendingCharCode;
                break;
            case 301:
                pendingCharCode = param;
                break;
            case 302:
                // Code 302 sets the parser's code page.
                parser.codePage = param;
                break;
            default:
                break;
        }
    }

    /**
     * Inside font table groups only code 114 matters, naming the entry's font number.
     */
    private void applyFontValue( int param, boolean hasParam, int keywordCode ) {
        switch( keywordCode ) {
            case 114:
                setFontNumber( param, hasParam );
                break;
            default:
                break;
        }
    }

    /**
     * Reset font to document font
     */
    private final void resetFromDocument( ) {
        // The defaults come from parser fields under their own names: skipCount gives the font
        // index and defaultCharWidth the packed color.
        fontIndex = parser.skipCount;
        fontName = parser.fontName;
        bold = parser.initialBold;
        italic = parser.initialItalic;
        underline = parser.initialUnderline;
        strike = parser.initialStrike;
        fontSize = parser.defaultFontSize;
        setColor( parser.defaultCharWidth );
    }

    private void resetPosition( ) {
        // The default alignment is taken from parser.initialCharset.
        alignment = parser.initialCharset;
        listElement = false;
        firstLineIndent = leftIndent = tabIndent = 0;
        listTemplate = 0;
        listId = 0;
    }

    private void applyColorValue( int param, boolean hasParam, int keywordCode ) {
        // Every color keyword needs a parameter; codes 51, 52 and 53 set red, green and blue.
        if( !hasParam ) {
            throw new RuntimeException( "color not defined" );
        }
        switch( keywordCode ) {
            case 51:
                red = param;
                break;
            case 52:
                green = param;
                break;
            case 53:
                blue = param;
                break;
            default:
                break;
        }
    }

    private static boolean parseFlag( boolean hasParam, int param ) {
        boolean flag = true;

        // A missing parameter means on; 0 means off, 1 means on, and any other value throws.
        if( !hasParam ) {
            return true;
        }
        if( param == 0 ) {
            flag = false;
        } else if( param != 1 ) {
            throw new RuntimeException( "font param not valid: " + param );
        }
        return flag;
    }

    private void setColor( int rgb ) {
        // Red sits in the low byte, green in the next and blue in the third, so 0x0080FF unpacks
        // to red 255, green 128, blue 0.
        red = rgb & 0xff;
        green = ( rgb & 0xff00 ) >> 8;
        blue = ( rgb & 0xff0000 ) >> 16;
    }

    private int getColor( ) {
        // Inverse of setColor: red 255, green 128, blue 0 packs to 0x0080FF.
        return ( blue << 16 ) | ( green << 8 ) | red;
    }

    final int findColorIndex( ) {
        // Returns the first matching entry; a color missing from the list maps to index 0 with a
        // warning.
        int result = parser.bufferedBytes.indexOf( getColor() );

        if( result < 0 ) {
            ReportViewerSupport.logWarning( "font color not found" );
            result = 0;
        }
        return result;
    }

    private boolean checkIndents( ) {
        boolean success = true;

        // Logs an error unless firstLineIndent is negative, leftIndent is not negative and
        // tabIndent equals leftIndent; each rule is checked separately, so every violation is
        // logged.
        if( firstLineIndent >= 0 ) {
            ReportViewerSupport.logError( "rtf parser: first line indent " + firstLineIndent );
            success = false;
        }
        if( leftIndent < 0 ) {
            ReportViewerSupport.logError( "rtf parser: left indent " + leftIndent );
            success = false;
        }
        if( tabIndent != leftIndent ) {
            ReportViewerSupport.logError( "rtf parser: left indent " + leftIndent + " <> tab="
                    + tabIndent );
            success = false;
        }
        return success;
    }

    final void finishListElement( ) {
        // Without a current list paragraph nothing is copied.
        if( parser.paragraph == null ) {
            if( ReportViewerSupport.isInfoEnabled() ) {
                ReportViewerSupport.logMessage( "rtf reader: listElement null" );
            }
            return;
        }
        checkIndents();
        // we save font size and name with the list paragraph
        parser.paragraph.fontSize = fontSize;
        parser.paragraph.fontName = fontName;
        parser.paragraph.listId = listId;
        parser.paragraph.listTemplate = listTemplate;
    }

    @Override
    public final String toString( ) {
        String sType = null;

        // Only the named constants get a name; other codes, such as 61, yield "TYPE NOT FOUND".
        switch( groupType ) {
            case GROUP_TYPE_STYLES:
                sType = "GROUP_TYPE_STYLES";
                break;
            case GROUP_TYPE_COLORS:
                sType = "GROUP_TYPE_COLORS";
                break;
            case GROUP_TYPE_FONT:
                sType = "GROUP_TYPE_FONT";
                break;
            case GROUP_TYPE_FONTS:
                sType = "GROUP_TYPE_FONTS";
                break;
            case GROUP_TYPE_SKIP:
                sType = "GROUP_TYPE_SKIP";
                break;
            case GROUP_TYPE_DOCUMENT:
                sType = "GROUP_TYPE_DOCUMENT";
                break;
            case GROUP_TYPE_POSITION:
                sType = "GROUP_TYPE_POSITION";
                break;
            case NOT_A_GROUP:
                sType = "NOT_A_GROUP";
                break;
            case GROUP_TYPE_CHECK_IMPL:
                sType = "GROUP_TYPE_CHECK_IMPL";
                break;
            case GROUP_TYPE_UNKNOWN:
                sType = "GROUP_TYPE_UNKNOWN";
                break;
            case GROUP_TYPE_LIST:
                sType = "GROUP_TYPE_LIST";
                break;
            case GROUP_TYPE_LISTLEVEL:
                sType = "GROUP_TYPE_LISTLEVEL";
                break;
            case GROUP_TYPE_LEVELTEXT:
                sType = "GROUP_TYPE_LEVELTEXT";
                break;
            case GROUP_TYPE_LEVELNUMBERS:
                sType = "GROUP_TYPE_LEVELNUMBERS";
                break;
            case GROUP_TYPE_LISTTEXT:
                sType = "GROUP_TYPE_LISTTEXT";
                break;
            case GROUP_TYPE_LISTTABLE:
                sType = "GROUP_TYPE_LISTTABLE";
                break;
            case GROUP_TYPE_WORDPAD_LISTITEM:
                sType = "GROUP_TYPE_WORDPAD_LISTITEM";
                break;
            case GROUP_TYPE_LISTOVERRIDE_TABLE:
                sType = "GROUP_TYPE_LISTOVERRIDE_TABLE";
                break;
            case GROUP_TYPE_LISTOVERRIDE:
                sType = "GROUP_TYPE_LISTOVERRIDE";
                break;
            case GROUP_TYPE_SHAPE:
                sType = "GROUP_TYPE_SHAPE";
                break;
            case GROUP_TYPE_SHAPE_INSTANCE:
                sType = "GROUP_TYPE_SHAPE_INSTANCE";
                break;
            case GROUP_TYPE_SHAPE_RESULT:
                sType = "GROUP_TYPE_SHAPE_RESULT";
                break;
            case GROUP_TYPE_PICTURE:
                sType = "GROUP_TYPE_PICTURE";
                break;
            default:
                sType = "TYPE NOT FOUND";
        }
        return sType;
    }// end: toString

}// end: RtfGroup
