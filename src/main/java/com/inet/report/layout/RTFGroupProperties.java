/*
 * Holds the formatting and destination state of one RTF brace group while the parser reads it, and
 * writes results into the shared parser object passed in at construction. When a destination
 * keyword is seen, setDestination fixes the group type and prepares parser buffers. Each later
 * control word goes through addKeyword, which routes it by group type to text formatting, the font
 * table, the color table, list tables or picture attributes. finishValue closes one font or color
 * table entry, and finish runs when the group closes to commit what the group collected. Font
 * selection and color selection look up the parser's font table and color list, so those tables
 * must be filled before text refers to them.
 */
package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

/**
 * Properties of a single RTF group. A nested group starts with the character and
 * paragraph properties of its parent group.
 */
public class RTFGroupProperties {

    /**
     * Within this class this value appears only in toString, which maps it to its name.
     */
    static final int NOT_A_GROUP = -2;
    /**
     * An unknown group is handled like a document group in addKeyword. In finish, if its parent is
     * a picture group, it also makes the parser prepare the image buffer.
     */
    static final int GROUP_TYPE_UNKNOWN = -1;
    /**
     * setDestination answers this type by setting the parser's passGroup flag.
     */
    static final int GROUP_TYPE_SKIP = 0;
    static final int GROUP_TYPE_DOCUMENT = 1;
    static final int GROUP_TYPE_POSITION = 3;
    static final int GROUP_TYPE_FONTS = 4;
    static final int GROUP_TYPE_FONT = 5;
    static final int GROUP_TYPE_COLORS = 6;
    static final int GROUP_TYPE_STYLES = 8;
    static final int GROUP_TYPE_CHECK_IMPL = 10;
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
    static final int GROUP_TYPE_SHAPE_INST = 56;
    static final int GROUP_TYPE_SHAPE_RSLT = 57;
    static final int GROUP_TYPE_DO = 58;
    static final int GROUP_TYPE_PICTURE = 60;
    static final int GROUP_TYPE_SHP_PICTURE_INST = 61;
    static final int GROUP_TYPE_NON_SHP_PICTURE_INST = 62;
    static final int GROUP_TYPE_OBJECT = 64;
    static final int GROUP_TYPE_RESULT = 65;
    // default font
    static final String DEFAULT_FONT_NAME = "Times New Roman";
    /**
     * Fallback font number, used when a font table entry has no number and when a font selection
     * has a negative id or one with no font table entry.
     */
    static final int DEFAULT_FONT_ID = 0;
    // default font size: 12 points
    static final int DEFAULT_FONT_SIZE_TWIPS = 240;
    // default font color
    static final int DEFAULT_FONT_COLOR = 0;
    // default text alignment
    static final int DEFAULT_FONT_ALIGN = 1;
    static final int DEFAULT_FONT_CCSTYLE = 0;

    // field contains picture source type: Win95 or Win31
    private boolean isWin95Picture = false;

    /**
     * Stays the document type until setGroupType runs; typeHasBeenSet records whether that has
     * happened.
     */
    int groupType = GROUP_TYPE_DOCUMENT;
    /**
     * A value of -1 means no font table entry is pending; startFontDescription sets it and
     * finishFontDescription clears it once the entry is stored.
     */
    int fontNumber = -1;
    private boolean typeHasBeenSet = false;
    /**
     * Null only for the outermost group; many methods compare against or copy from this parent.
     */
    RTFGroupProperties parentGroupProp;
    int groupLevel;
    private RTFParser reader;
    /**
     * Set to the parser's binary/hex state when the group becomes a picture, and never reset here.
     */
    int readerState = 0;
    int fontID;
    String fontName;
    boolean fontBold;
    boolean fontItalic;
    boolean fontUnderlined;
    boolean fontStrikeout;
    int fontSizeTwips;
    int fcharset;
    int textAlignment;
    /**
     * Index into the parser's color list chosen by the last color selection; the three fields
     * below hold the same color split into 0-255 components.
     */
    private int fontColorId;
    private int redColor;
    private int greenColor;
    private int blueColor;
    /**
     * Set by list keywords and list text groups, cleared by a paragraph reset.
     */
    boolean isBulletPara = false;
    int firstLineIndent;
    int leftIndent;
    int tabPosition;
    RTFListItem listElement;
    int listLevel;
    int listID;
    /** flag indicating current group may be skipped if we do not support embedded control currently processed*/
    boolean canSkip = false;
    /** number of bytes to skip after Unicode character */
    int asciiMaxSkip = 1;
    /** asciiMaxSkip value is copied to asciiSkip after a Unicode character */
    int asciiSkip;


    /**
     * The reader must be stored before initProperties runs, because a root group (null parent)
     * takes its font and paragraph defaults from the reader's default fields.
     */
    RTFGroupProperties( RTFParser reader, RTFGroupProperties parProp, int groupLevel ) {

        this.reader = reader;
        this.parentGroupProp = parProp;
        this.groupLevel = groupLevel;
        initProperties();
    }

    /**
     * A root group takes the reader's defaults. A nested group copies its parent's current values,
     * so formatting changed inside the parent before this group opened carries into it. groupType,
     * fontNumber and readerState are not inherited, so each group starts as a document group with
     * no pending font entry.
     */
    private void initProperties() {

        if ( parentGroupProp == null ) {
            setDefaultFont();
            setDefaultPar();
        } else {
            fontID = parentGroupProp.fontID;
            fontName = parentGroupProp.fontName;
            fontBold = parentGroupProp.fontBold;
            fontItalic = parentGroupProp.fontItalic;
            fontUnderlined = parentGroupProp.fontUnderlined;
            fontStrikeout = parentGroupProp.fontStrikeout;
            fontSizeTwips = parentGroupProp.fontSizeTwips;
            fcharset = parentGroupProp.fcharset;
            redColor = parentGroupProp.redColor;
            greenColor = parentGroupProp.greenColor;
            blueColor = parentGroupProp.blueColor;
            fontColorId = parentGroupProp.fontColorId;
            textAlignment = parentGroupProp.textAlignment;
            isBulletPara = parentGroupProp.isBulletPara;
            firstLineIndent = parentGroupProp.firstLineIndent;
            leftIndent = parentGroupProp.leftIndent;
            listElement = parentGroupProp.listElement;
            listLevel = parentGroupProp.listLevel;
            listID = parentGroupProp.listID;
            canSkip = parentGroupProp.canSkip;
            // tabPosition is not copied. It starts at 0 in every new group.
            asciiMaxSkip = parentGroupProp.asciiMaxSkip;
            asciiSkip = parentGroupProp.asciiSkip;
        }
    }

    // report current group is destination of destType
    boolean setDestination( int destType, int param, boolean paramDefined ) {

        // The render state is cleared for every destination, and only a picture destination raises
        // it again below.
        reader.renderState = 0;

        // Types accepted without setup still fall through to setGroupType. A false return leaves
        // the group type unchanged, which happens for a font entry outside a font table and for
        // any type not listed here.
        switch ( destType ) {
            case GROUP_TYPE_SKIP:
                reader.passGroup = true;
                break;

            case GROUP_TYPE_DOCUMENT:
            case GROUP_TYPE_LEVELTEXT:
            case GROUP_TYPE_LEVELNUMBERS:
            case GROUP_TYPE_LISTOVERRIDE_TABLE:
            case GROUP_TYPE_SHAPE_INST:
            case GROUP_TYPE_SHAPE_RSLT:
            case GROUP_TYPE_SHP_PICTURE_INST:
            case GROUP_TYPE_NON_SHP_PICTURE_INST:
            case GROUP_TYPE_OBJECT:
            case GROUP_TYPE_RESULT:
                break;

            case GROUP_TYPE_FONTS:
                reader.valueBuffer.setLength( 0 );
                break;
            case GROUP_TYPE_FONT:
                // A single font entry is accepted only as a direct child of the font table group,
                // because its name and number are stored through the font table logic.
                if ( parentGroupProp != null && parentGroupProp.groupType == GROUP_TYPE_FONTS ) {
                    startFontDescription( param, paramDefined );
                    reader.valueBuffer.setLength( 0 );
                } else {
                    if ( BaseUtils.isParanoid() ) {
                        BaseUtils.paranoid( "super group not defined" );
                    }
                    return false;
                }
                break;

            case GROUP_TYPE_COLORS:
                reader.valueBuffer.setLength( 0 );
                break;

            case GROUP_TYPE_LISTTABLE:
                reader.valueBuffer.setLength( 0 );
                break;

            case GROUP_TYPE_LIST:
                reader.initListsPropertiesArrays();
                break;

            case GROUP_TYPE_LISTLEVEL:
                // increase current level counter
                reader.currNumeration.levelCount++;
                break;

            // A list text group opens a fresh list item that takes the list id and level this
            // group inherited.
            case GROUP_TYPE_LISTTEXT:
            case GROUP_TYPE_WORDPAD_LISTITEM:
                isBulletPara = true;
                reader.currentItem = new RTFListItem();
                reader.currentItem.listID = listID;
                reader.currentItem.elementLevel = listLevel;
                // parent group also refers to the same item
                parentGroupProp.isBulletPara = true;
                break;

            case GROUP_TYPE_LISTOVERRIDE:
                reader.valueBuffer.setLength( 0 );
                break;

            case GROUP_TYPE_SHAPE:
                reader.setCurrentShape();
                break;

            case GROUP_TYPE_PICTURE:

                // The picture counts as the Win95 kind unless it sits directly in a shape picture
                // instance group. finish applies the same test to decide whether attributes are
                // added.
                isWin95Picture = ( parentGroupProp == null ) || ( parentGroupProp.groupType != GROUP_TYPE_SHP_PICTURE_INST );

                reader.resetPictObj( isWin95Picture );
                readerState = RTFParser.STATE_BIN_HEX;
                reader.renderState = RTFParser.STATE_BIN_HEX;
                break;

            default:
                return false;
        }
        // Only reached for accepted destination types, so isGroupTypeSet stays false after a
        // rejected one.
        setGroupType( destType );

        return true;
    }

    /**
     * If an earlier entry is still pending, it is stored first. A missing number is logged as an
     * error and replaced by font 0, so the entry is still recorded later under "f0".
     */
    private void startFontDescription( int fontNum, boolean f ) {

        if ( fontNumber != -1 ) {
            // finish previous font description
            finishFontDescription();
        }

        if ( f ) {
            fontNumber = fontNum;
        } else {
            BaseUtils.error( "rtf parser: font number not defined" );
            fontNumber = DEFAULT_FONT_ID;
        }
    }

    /**
     * An entry is stored only when a non-empty name has been read. For example, number 3 with name
     * "Arial" is put under key "f3". Without a name, fontNumber stays set, and the next
     * startFontDescription simply overwrites it.
     */
    private void finishFontDescription() {

        if ( fontNumber != -1 ) {
            if ( fontName != null && fontName.length() > 0 ) {

                String fontID = "f" + fontNumber; //$NON-NLS-1$
                RTFFontProp fontProp = new RTFFontProp( fontName, fcharset );
                reader.getFontTable().put( fontID, fontProp );
                fontNumber = -1;
            }
        }
    }

    boolean isGroupTypeSet() {
        return typeHasBeenSet;
    }

    void setGroupType( int destType ) {
        groupType = destType;
        typeHasBeenSet = true;
    }

    /**
     * For font groups, pending bytes are flushed into the value buffer first, so the trimmed text
     * includes them. Then the text becomes the name and the entry is stored. For colors, the
     * current components are combined and appended, for example red 255, green 0, blue 0 gives
     * 255. They are then zeroed, so an entry with no components adds 0.
     */
    void finishValue() {

        switch ( groupType ) {
            case GROUP_TYPE_FONTS:
            case GROUP_TYPE_FONT:
                // font name
                reader.flushByteBuffer();
                fontName = reader.valueBuffer.toString().trim();
                reader.valueBuffer.setLength( 0 );

                finishFontDescription();
                break;
            case GROUP_TYPE_COLORS:
                int color = getColorValue();

                // always adding color to a list, ordering of colors is important
                reader.addColor( color );

                // set default colors for next element
                blueColor = 0;
                greenColor = 0;
                redColor = 0;
                break;
            default:
                break;
        }
    }

    // called when the group is closed
    void finish() {

        switch ( groupType ) {
            case GROUP_TYPE_UNKNOWN:
                if ( parentGroupProp != null ) {
                    if ( parentGroupProp.groupType == GROUP_TYPE_PICTURE ) {
                        // pictObj attributes read; finish reading picture chars
                        reader.prepareImageBuffer();
                    }
                }
                if ( fontAttributesChanged() ) {
                    reader.setFontContextModified( true );
                }
                break;
            case GROUP_TYPE_FONTS:
                // Once the font table is complete, the reader can resolve its default font from
                // it.
                reader.defineDefaultFont();
                break;
            case GROUP_TYPE_COLORS:
                // if old default color exists in array, then override it;
                // in other case add new color
                if ( reader.colors.size() > 0 ) {
                    // Slot 0 of the color list always ends up holding the reader's default font
                    // color. This matches the fallback to color id 0 in getColorId.
                    reader.colors.setElementAt( reader.defaultFontColor, 0 );
                } else {
                    reader.colors.addElement( reader.defaultFontColor );
                }
                break;

            case GROUP_TYPE_LISTOVERRIDE_TABLE:
                // Clearing the current numeration after the override table keeps later list
                // keywords from writing into the last numeration read.
                reader.currNumeration = null;
                break;

            case GROUP_TYPE_LISTOVERRIDE:
                reader.setCurrentLSinNumeration();
                break;

            case GROUP_TYPE_SHAPE:
                reader.finishShape();
                break;

            case GROUP_TYPE_PICTURE: {
                boolean addAttr;

                // Attributes are added only for pictures that are not directly inside a shape
                // picture instance group.
                if ( parentGroupProp == null || parentGroupProp.groupType != GROUP_TYPE_SHP_PICTURE_INST ) {
                    addAttr = true;
                } else {
                    addAttr = false;
                }
                reader.finishPict( addAttr );
                break;
            }
            case GROUP_TYPE_LEVELTEXT:
                char numLevelCharsCount;
                // The first buffered character is a count, not text. For example, a buffer
                // starting with a character of code 3 followed by three characters gives a format
                // array of length 3 holding those three character codes. Counts of 0 or 10 and
                // above leave the level without format data.
                numLevelCharsCount = reader.valueBuffer.charAt( 0 );
                // if there is any levels' format data
                if ( numLevelCharsCount > 0 && numLevelCharsCount < 10 ) {
                    // the first character holds the number of characters following
                    reader.currNumeration.levelFormatArray[reader.currNumeration.levelCount] =
                            new int[numLevelCharsCount];

                    // copy the characters from buffer excepting the length
                    for ( int cnt = 0; cnt < numLevelCharsCount; cnt++ ) {
                        // The array is stored at index levelCount, which was incremented when the
                        // enclosing list level group opened.
                        reader.currNumeration.levelFormatArray[reader.currNumeration.levelCount][cnt] =
                                reader.valueBuffer.charAt( 1 + cnt );
                    }

                    // set level type to bullet if it is unknown
                    // and the level text is o
                    if ( reader.currNumeration.levelTypes[reader.currNumeration.levelCount]
                            == -1 ) {
                        // A level whose type is still -1 is set to type 2 when its level text
                        // begins with the letter 'o'.
                        if ( numLevelCharsCount > 0 && (char)reader.currNumeration.levelFormatArray[reader.currNumeration.levelCount][0] == 'o' ) {
                            reader.currNumeration.levelTypes[reader.currNumeration.levelCount] =
                                    2;
                        }
                    }
                }
                reader.valueBuffer.setLength( 0 );
                break;
            case GROUP_TYPE_LEVELNUMBERS:
                // level number positions are the characters up to the first whitespace or ';'
                int nCurrParam;
                int nStartIdx = 0, nEndIdx;

                // The scan stops at the first whitespace or ';', or at the end of the buffer, so
                // only the leading run of characters is used.
                for ( nCurrParam = 0; nCurrParam < reader.valueBuffer.length(); nCurrParam++ ) {
                    char chr = reader.valueBuffer.charAt( nCurrParam );
                    if ( Character.isWhitespace( chr ) || chr == ';' ) {
                        break;
                    }
                }
                nEndIdx = nCurrParam;

                if ( nEndIdx > nStartIdx ) {
                    reader.currNumeration.levelPosInFormatArray[reader.currNumeration.levelCount] =
                            new int[nEndIdx - nStartIdx];
                    for ( nCurrParam = nStartIdx; nCurrParam < nEndIdx; nCurrParam++ ) {
                        char chr = reader.valueBuffer.charAt( nCurrParam );
                        // Each character code is reduced by one. For example, characters with
                        // codes 1 and 3 give positions 0 and 2 in the level's position array.
                        reader.currNumeration.levelPosInFormatArray[reader.currNumeration.levelCount][nCurrParam -
                                nStartIdx] = chr - 1;
                    }
                }
                reader.valueBuffer.setLength( 0 );
                break;

            case GROUP_TYPE_LISTTEXT:
                reader.valueBuffer.setLength( 0 );
                break;

            default:
                if ( fontAttributesChanged() ) {
                    reader.setFontContextModified( true );
                }
                break;
        }
    }

    /**
     * Always false for the root group, because it has no parent to compare against. Indents, list
     * state and tab position are not compared, only the font, color and alignment fields.
     */
    private boolean fontAttributesChanged() {

        boolean fontChanged = false;
        if ( parentGroupProp != null ) {
            fontChanged = fontID != parentGroupProp.fontID || !fontName.equals( parentGroupProp.fontName )
                    || fontBold != parentGroupProp.fontBold
                    || fontItalic != parentGroupProp.fontItalic || fontUnderlined != parentGroupProp.fontUnderlined
                    || fontStrikeout != parentGroupProp.fontStrikeout
                    || fontSizeTwips != parentGroupProp.fontSizeTwips || redColor != parentGroupProp.redColor
                    || greenColor != parentGroupProp.greenColor || blueColor != parentGroupProp.blueColor
                    || fontColorId != parentGroupProp.fontColorId
                    || textAlignment != parentGroupProp.textAlignment;
        }
        return fontChanged;
    }

    /**
     * Group types not listed in the switch ignore control words entirely, so for example keywords
     * inside a shape or list override table group have no effect here.
     */
    void addKeyword( String keyWord, int param, boolean fParam )
            throws LineLayoutPageFullException, ReportException {

        int propType = RTFKeys.getPropType( keyWord );
        switch ( groupType ) {
            case GROUP_TYPE_UNKNOWN:
            case GROUP_TYPE_DOCUMENT:
                addTextAttribute( param, fParam, propType );
                break;
            case GROUP_TYPE_FONTS:
            case GROUP_TYPE_FONT:
                addFontAttribute( param, fParam, propType );
                break;
            case GROUP_TYPE_COLORS:
                addColorAttribute( param, fParam, propType );
                break;
            case GROUP_TYPE_LIST:
                reader.addListProperties( propType, param );
                break;
            case GROUP_TYPE_LISTLEVEL:
                reader.readNumerationLevel( propType, param );
                break;
            case GROUP_TYPE_LEVELTEXT:
                reader.readLevelText( propType, param );
                break;
            case GROUP_TYPE_LISTOVERRIDE:
                reader.readListOverride( propType, param );
                break;
            case GROUP_TYPE_PICTURE:
                reader.readPictureAttr( propType, param );
                break;
        }
    }

    /**
     * Paragraph and character formatting keywords change this group's fields. Changes that affect
     * layout also set the reader's font context modified flag, while indent and tab values are
     * only stored.
     */
    private void addTextAttribute( int param, boolean fParam, int propType )
            throws LineLayoutPageFullException, ReportException {

        switch ( propType ) {
            case RTFKeys.IPROP_LeftInd:
            case RTFKeys.IPROP_LeftIndn:
                // this is left indent for the paragraph
                leftIndent = param;
                break;
            case RTFKeys.IPROP_TabPosition:
                tabPosition = param;
                break;
            case RTFKeys.IPROP_FirstInd:
                firstLineIndent = param;
                break;
            case RTFKeys.IPROP_JustL:
                // Alignment codes are 1 for left, 2 for centered, 3 for right and 4 for justified;
                // 1 is also DEFAULT_FONT_ALIGN.
                textAlignment = 1;
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_JustC:
                textAlignment = 2;
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_JustR:
                textAlignment = 3;
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_JustJ:
                textAlignment = 4;
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_Par:
                reader.addNewPara();
                break;
            case RTFKeys.IPROP_Tab:
                // tab
                reader.add4SpacesInsteadOfTab();
                break;
            case RTFKeys.IPROP_Line:
                reader.addNewLine();
                break;
            case RTFKeys.IPROP_UNICODE_CHAR:
                // Unicode character
                reader.proceedChar( (char)param );
                asciiSkip = asciiMaxSkip;
                break;
            case RTFKeys.IPROP_ASCII_CHAR_COUNT:
                // The skip count is stored per group, and nested groups inherit it through
                // initProperties.
                asciiMaxSkip = param;
                break;
            case RTFKeys.IPROP_Pard:
                // reset all paragraph params to be default
                setDefaultPar();
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_Font_Plain:
                // reset all font params to be default
                setDefaultFont();
                reader.setFontContextModified( true );
                break;
            case RTFKeys.IPROP_Font_ID:
                // font selection
                if ( !fParam ) {
                    throw new RuntimeException( "font size not defined" ); //$NON-NLS-1$
                }
                // Selecting the font already in use does nothing, so the context flag is not
                // raised.
                if ( param != fontID ) {
                    // A negative id or one without a font table entry falls back to id 0 but
                    // keeps the current name and charset.
                    if ( param < 0 || param == fontID || reader.getFontTable().get( "f" + param ) == null ) {
                        fontID = DEFAULT_FONT_ID;
                    } else { // font different from parent font
                        // A valid id takes both name and charset from the table entry stored by
                        // finishFontDescription.
                        fontID = param;
                        RTFFontProp fontProp = reader.getFontTable().get( "f" + fontID );
                        fcharset = fontProp.getFCharSet();
                        fontName = fontProp.getFontName();
                    }
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_Font_Default:
                if ( !fParam ) {
                    throw new RuntimeException( "default font not defined" ); //$NON-NLS-1$
                }
                // Only records the default id. Groups pick it up later through setDefaultFont, for
                // example after a plain-font reset.
                reader.defaultFontId = param;
                break;
            case RTFKeys.IPROP_Font_StrikeOut:
                // strike out obtains layout modification
                if ( fontStrikeout != getBValue( fParam, param ) ) {
                    fontStrikeout = getBValue( fParam, param );
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_Font_Italic:
                // italic obtains layout modification
                if ( fontItalic != getBValue( fParam, param ) ) {
                    fontItalic = getBValue( fParam, param );
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_Font_Underline:
            case RTFKeys.IPROP_Font_Underline_None:
                // underline obtains layout modification; 120 switches underline off
                boolean underlineFormat;
                // Here the property type number is compared directly instead of a named constant.
                if ( propType == 120 ) {
                    underlineFormat = false;
                } else {
                    underlineFormat = getBValue( fParam, param );
                }
                if ( fontUnderlined != underlineFormat ) {
                    fontUnderlined = underlineFormat;
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_Font_Bold:
                // bold obtains layout modification
                if ( fontBold != getBValue( fParam, param ) ) {
                    fontBold = getBValue( fParam, param );
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_Font_Color:
                // font color id
                if ( !fParam ) {
                    throw new RuntimeException( "font size not defined" ); //$NON-NLS-1$
                }

                // A negative index, a missing list or an index past its end falls back to color 0.
                // For example, with three colors, index 3 falls back. This branch does not raise
                // the context flag.
                if ( param < 0 || reader.colors == null || reader.colors.size() <= param ) {
                    fontColorId = DEFAULT_FONT_COLOR; // same as black
                    setBaseColors( DEFAULT_FONT_COLOR ); // set rgb values, like for black color
                } else {
                    // other color setted
                    int color = reader.colors.elementAt( param );
                    // The flag is raised only when the looked-up RGB value differs from the
                    // current components. A different index with the same color changes nothing.
                    if ( color != getColorValue() ) {
                        fontColorId = param;
                        setBaseColors( color );
                        reader.setFontContextModified( true );
                    }
                }
                break;
            case RTFKeys.IPROP_Font_Size:
                // font size in half points
                if ( !fParam ) {
                    throw new RuntimeException( "font size not defined" ); //$NON-NLS-1$
                }

                // convert from half points to twips
                int size = 10 * param;
                if ( size != fontSizeTwips ) { // different size
                    fontSizeTwips = size;
                    reader.setFontContextModified( true );
                }
                break;
            case RTFKeys.IPROP_LSID:
                // list override index
                isBulletPara = true;
                // If reader.currentItem is set, the item is updated along with this group's list
                // id.
                if ( reader.currentItem != null ) {
                    reader.currentItem.listID = param;
                }
                listID = param;
                // The reader also switches to the numeration for this id, regardless of whether a
                // current item exists.
                reader.takeNumeration( param );
                break;
            case RTFKeys.IPROP_ListLevel:
                // list level
                isBulletPara = true;
                // Like list id, the current item is updated only if it is set.
                if ( reader.currentItem != null ) {
                    reader.currentItem.elementLevel = param;
                }
                listLevel = param;
                break;
            case RTFKeys.IPROP_JCListTab: // bullets & numeration
                isBulletPara = true;
                break;
            case RTFKeys.IPROP_ANSI_CODEPAGE:
                // Stored on the reader, so it applies to the whole document, not just this group.
                reader.ansiCodePage = param;
                break;
            default:
                break;
        }
    }

    /**
     * Inside font table groups, only the font number and charset keywords are used; every other
     * keyword is ignored.
     */
    private void addFontAttribute( int param, boolean fParam, int propType ) {

        switch ( propType ) {
            case RTFKeys.IPROP_Font_ID:
                startFontDescription( param, fParam );
                break;
            case RTFKeys.IPROP_Font_CharSet:
                // font charset
                fcharset = param;
                // Charsets 128, 134 and 136 switch the reader into its Asian charset mode, and
                // nothing here switches it back.
                switch ( fcharset ) {
                    // Asian charsets
                    case 128:
                    case 134:
                    case 136:
                        reader.setAsiaCharSetActivated( true );
                        break;
                }
                break;
        }
    }

    /**
     * fontColorId and fcharset are not reset here, so after a plain reset they keep their previous
     * values while the RGB components return to the default color.
     */
    private void setDefaultFont() {
        fontID = reader.defaultFontId;
        fontName = reader.defaultFontName;
        fontBold = reader.defaultFontBold;
        fontItalic = reader.defaultFontItalic;
        fontUnderlined = reader.defaultFontUnderline;
        fontStrikeout = reader.defaultFontStrikeOut;
        fontSizeTwips = reader.defaultFontSize;
        setBaseColors( reader.defaultFontColor );
    }

    /**
     * listElement is not reset, only the list id and level.
     */
    private void setDefaultPar() {
        textAlignment = reader.defaultAlign;
        isBulletPara = false;
        firstLineIndent = 0;
        leftIndent = 0;
        tabPosition = 0;
        listID = 0;
        listLevel = 0;
    }

    /**
     * Color keywords must carry a number; a bare color keyword throws. Components stay stored
     * until finishValue combines them into one entry.
     */
    private void addColorAttribute( int param, boolean fParam, int propType ) {

        if ( !fParam ) {
            throw new RuntimeException( "color not defined" ); //$NON-NLS-1$
        }

        switch ( propType ) {
            case RTFKeys.IPROP_Red:
                redColor = param;
                break;
            case RTFKeys.IPROP_Green:
                greenColor = param;
                break;
            case RTFKeys.IPROP_Blue:
                blueColor = param;
                break;
        }
    }

    /**
     * A missing parameter or 1 means on, and 0 means off. Any other value, for example 2, throws a
     * RuntimeException.
     */
    private boolean getBValue( boolean fParam, int param ) {
        boolean value = true;
        if ( !fParam ) {
            value = true; // option set
        } else if ( param == 0 ) {
            value = false; // option reset
        } else if ( param != 1 ) {
            throw new RuntimeException( "font param not valid: " + param ); //$NON-NLS-1$
        }
        return value;
    }

    int getCurrentAlignment() {
        return textAlignment;
    }

    /**
     * Splits a packed color with red in the low byte. For example, 0x00336699 gives red 0x99,
     * green 0x66 and blue 0x33; getColorValue reverses this.
     */
    private void setBaseColors( int color ) {
        redColor = color & 0x000000FF;
        greenColor = ( color & 0x0000FF00 ) >> 8;
        blueColor = ( color & 0x00FF0000 ) >> 16;
    }

    private static final int vbRed = 0x000000FF; // (255)
    private static final int vbGreen = 0x0000FF00; // (65280)
    private static final int vbBlue = 0x00FF0000; // (16711680)

    /**
     * Packs the components with red in the low byte, the same layout used for entries added to the
     * reader's color list.
     */
    private int getColorValue() {
        return blueColor << 16 | greenColor << 8 | redColor;
    }

    /**
     * Looks up the current RGB value, not fontColorId, so the first matching entry wins when the
     * list holds duplicates. A missing color is logged and mapped to index 0.
     */
    int getColorId() {

        int color = getColorValue();
        int colorID = reader.colors.indexOf( color );
        if ( colorID < 0 ) { // color not in table: use default color id=0
            BaseUtils.error( "font color not found" ); //$NON-NLS-1$
            colorID = 0;
        }
        return colorID;
    }

    /**
     * Returns true only for a hanging indent whose tab stop equals the left indent, for example a
     * first line indent of -360 with left indent and tab both 360. Each failed check logs its own
     * warning.
     */
    private boolean checkListParameters() {

        boolean isListParam = true;

        if ( firstLineIndent >= 0 ) {
            BaseUtils.warning( "rtf parser: first line indent " + firstLineIndent );
            isListParam = false;
        }

        if ( leftIndent < 0 ) {
            BaseUtils.warning( "rtf parser: left indent " + leftIndent );
            isListParam = false;
        }

        if ( tabPosition != leftIndent ) {
            BaseUtils.warning( "rtf parser: left indent " + leftIndent + " <> tab=" + tabPosition );
            isListParam = false;
        }

        return isListParam;
    }

    /**
     * The parameter check only produces warnings. Whenever a current item exists, it receives this
     * group's font size, font name, list level and list id.
     */
    void proceedListElementParameters() {
        if ( reader.currentItem == null ) {
            if ( BaseUtils.isInfo() ) {
                BaseUtils.info( "rtf reader: null list found" );
            }
            return;
        }
        checkListParameters();
        reader.currentItem.captionFontSizeTwips = fontSizeTwips;
        reader.currentItem.fontName = fontName;
        reader.currentItem.elementLevel = listLevel;
        reader.currentItem.listID = listID;
    }

    /**
     * Gives the constant's name for debugging. The initial value is always replaced, and types
     * without a case, such as the object, result and picture instance groups, yield "TYPE NOT
     * FOUND".
     */
    @Override
    public String toString() {

        String sGroupType = "NOT FOUND";

        switch ( groupType ) {
            case GROUP_TYPE_SHAPE:
                sGroupType = "GROUP_TYPE_SHAPE";
                break;
            case GROUP_TYPE_SHAPE_INST:
                // The text here reads INSTANCE and RESULT, not the constant names' abbreviations,
                // so matching these strings against constant names fails for the two shape
                // subgroup types.
                sGroupType = "GROUP_TYPE_SHAPE_INSTANCE";
                break;
            case GROUP_TYPE_SHAPE_RSLT:
                sGroupType = "GROUP_TYPE_SHAPE_RESULT";
                break;
            case GROUP_TYPE_LISTOVERRIDE:
                sGroupType = "GROUP_TYPE_LISTOVERRIDE";
                break;
            case GROUP_TYPE_LISTOVERRIDE_TABLE:
                sGroupType = "GROUP_TYPE_LISTOVERRIDE_TABLE";
                break;
            case GROUP_TYPE_LISTTEXT:
                sGroupType = "GROUP_TYPE_LISTTEXT";
                break;
            case GROUP_TYPE_LEVELNUMBERS:
                sGroupType = "GROUP_TYPE_LEVELNUMBERS";
                break;
            case GROUP_TYPE_LEVELTEXT:
                sGroupType = "GROUP_TYPE_LEVELTEXT";
                break;
            case GROUP_TYPE_LISTLEVEL:
                sGroupType = "GROUP_TYPE_LISTLEVEL";
                break;
            case GROUP_TYPE_LIST:
                sGroupType = "GROUP_TYPE_LIST";
                break;
            case GROUP_TYPE_LISTTABLE:
                sGroupType = "GROUP_TYPE_LISTTABLE";
                break;
            case GROUP_TYPE_DOCUMENT:
                sGroupType = "GROUP_TYPE_DOCUMENT";
                break;
            case GROUP_TYPE_FONTS:
                sGroupType = "GROUP_TYPE_FONTS";
                break;
            case GROUP_TYPE_FONT:
                sGroupType = "GROUP_TYPE_FONT";
                break;
            case GROUP_TYPE_CHECK_IMPL:
                sGroupType = "GROUP_TYPE_CHECK_IMPL";
                break;
            case GROUP_TYPE_STYLES:
                sGroupType = "GROUP_TYPE_STYLES";
                break;
            case GROUP_TYPE_COLORS:
                sGroupType = "GROUP_TYPE_COLORS";
                break;
            case GROUP_TYPE_UNKNOWN:
                sGroupType = "GROUP_TYPE_UNKNOWN";
                break;
            case GROUP_TYPE_SKIP:
                sGroupType = "GROUP_TYPE_SKIP";
                break;
            case GROUP_TYPE_POSITION:
                sGroupType = "GROUP_TYPE_POSITION";
                break;
            case GROUP_TYPE_WORDPAD_LISTITEM:
                sGroupType = "GROUP_TYPE_WORDPAD_LISTITEM";
                break;
            case GROUP_TYPE_PICTURE:
                sGroupType = "GROUP_TYPE_PICTURE";
                break;
            case NOT_A_GROUP:
                sGroupType = "NOT_A_GROUP";
                break;
            default:
                sGroupType = "TYPE NOT FOUND";
                break;
        }

        return sGroupType;
    }


}
