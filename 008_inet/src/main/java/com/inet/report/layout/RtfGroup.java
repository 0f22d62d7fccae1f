/*
 * Holds the state of one brace-delimited RTF group while RtfParser reads a document: the character
 * formatting, color, paragraph and list settings in effect, plus the group's type code. A new
 * group copies its parent's settings, or loads the parser defaults when it is the outermost group.
 * Nested groups therefore inherit formatting and only ever write their own fields, never the
 * parent's. The parser offers a control word to handleControl, which may fix the group type, and
 * passes control words to handleKeyword, which dispatches on that type. At the group's end,
 * closeGroup stores font and color table entries, and applyGroup finishes lists, pictures, shapes
 * and tables or flags changed attributes. Most effects land in shared parser state such as its
 * text buffer, fonts map, colors vector and list level arrays.
 */
package com.inet.report.layout;

import com.inet.report.BaseUtils;

/**
 * Group of RTF token.
 * @category RTF
 */
public class RtfGroup {
        // flag given to the parser at the start of a picture group
        private boolean pictureStart = false;
        /**
         * Stays 1 until setType stores an accepted keyword; typeSet records whether that happened,
         * so callers can tell a default type from a chosen one.
         */
        int type = 1; // GROUP_TYPE_DOCUMENT
        /**
         * -1 means no font-table number is waiting to be registered; setFontNumber sets it and
         * registerFont puts it back to -1 once the entry is stored.
         */
        int fontNumber = -1;

        private boolean typeSet = false;
        /**
         * A null parent marks the outermost group; initState, handleControl and applyGroup all
         * branch on it.
         */
        RtfGroup parent;
        int level;
        private RtfParser parser;
        /**
         * Set to 3 when this group starts a picture, mirroring the value written to parser.state.
         */
        int state = 0;

        // Text properties
        int fontIndex;
        String fontName;
        boolean bold;
        boolean italic;
        boolean underlined;
        boolean strikethrough;
        int fontSize;
        int alignment;

        // Color properties of text
        private int colorIndex;
        private int colorRed;
        private int colorGreen;
        private int colorBlue;

        // Properties of current list
        boolean listFlag = false;
        int firstLineIndent;
        int leftIndent;
        int tabPosition;
        ListDefinition list;
        int listRight;
        int listLeft;

        // visibility
        boolean hidden = false;

        /**
         * Number of characters skipped after each unicode character. It defaults to 1 and is
         * changed by keyword 301. It is copied from the parent group.
         */
        int unicodeSkip = 1;
        /**
         * Set to unicodeSkip after each unicode character (keyword 300) and copied from the parent
         * like the skip count itself.
         */
        int pendingSkip;

        /**
         * The parser must already hold its default font, color and alignment values, because
         * initState reads them for the outermost group.
         */
        RtfGroup( RtfParser parser, RtfGroup parent, int level ) {
                this.parser = parser;
                this.parent = parent;
                this.level = level;

                // Must run after parser and parent are assigned, since initState reads both.
                initState();
        }

        private void initState() {
                if( parent == null ) {
                        // Initialise the first group
                        loadDefaults();
                        // Only the outermost group starts from default paragraph settings; child
                        // groups copy alignment, indents and list fields from their parent
                        // instead.
                        resetParagraph();
                } else {
                        // Copying rather than sharing keeps formatting scoped: later changes go to
                        // this group's fields only. fontNumber, type, state, pictureStart and
                        // tabPosition are not copied, so tabPosition starts at 0 in every child.
                        fontIndex = parent.fontIndex;
                        fontName = parent.fontName;
                        bold = parent.bold;
                        italic = parent.italic;
                        underlined = parent.underlined;
                        strikethrough = parent.strikethrough;
                        fontSize = parent.fontSize;

                        colorRed = parent.colorRed;
                        colorGreen = parent.colorGreen;
                        colorBlue = parent.colorBlue;
                        colorIndex = parent.colorIndex;

                        alignment = parent.alignment;
                        listFlag = parent.listFlag;
                        firstLineIndent = parent.firstLineIndent;
                        leftIndent = parent.leftIndent;
                        list = parent.list;
                        listRight = parent.listRight;
                        listLeft = parent.listLeft;

                        hidden = parent.hidden;

                        // Inheriting the skip count makes a count set by keyword 301 in an outer
                        // group apply inside nested groups too.
                        pendingSkip = parent.pendingSkip;
                        unicodeSkip = parent.unicodeSkip;
                }
        }

        // Check possible control words and handle them
        boolean handleControl( int keyword, int parameter, boolean hasParam ) {
                // parser.state is cleared before the keyword is checked, so even a rejected
                // keyword leaves it at 0; only the picture case sets it back to 3. Returning true
                // means the keyword became this group's type; false leaves type and typeSet
                // untouched.
                parser.state = 0;
                switch( keyword ) {
                case 0: // GROUP_TYPE_SKIP
                        // The group is still typed 0 through setType below, so handleKeyword
                        // ignores all keywords inside it.
                        parser.skipGroup = true;
                        break;
                case 1: // GROUP_TYPE_DOCUMENT
                case 16: // GROUP_TYPE_LEVELTEXT
                case 17: // GROUP_TYPE_LEVELNUMBERS
                case 24: // GROUP_TYPE_LISTOVERRIDE_TABLE
                case 56: // GROUP_TYPE_SHAPE_INSTANCE
                case 57: // GROUP_TYPE_SHAPE_RESULT
                // Keywords 61, 62, 64 and 65 are accepted as group types with no other action; 61
                // also matters as a picture's parent type in the picture cases.
                case 61:
                case 62:
                case 64:
                case 65:
                        break;
                case 4: // GROUP_TYPE_FONTS
                        // The text buffer is cleared so the font names collected next start empty.
                        parser.startFontTable();
                        parser.text.setLength( 0 );
                        break;
                case 5: // GROUP_TYPE_FONT
                        // A font entry is only recognised directly inside a font table group;
                        // elsewhere returning false leaves the group with its default type. The
                        // parameter of this same control word is the font number.
                        if( parent != null && parent.type == 4 )
                                setFontNumber( parameter, hasParam );
                        else
                                return false;
                        parser.text.setLength( 0 );
                        break;
                case 6: // GROUP_TYPE_COLORS
                        parser.text.setLength( 0 );
                        break;
                case 13: // GROUP_TYPE_LISTTABLE
                        parser.text.setLength( 0 );
                        break;
                case 14: // GROUP_TYPE_LIST
                        // Type 14 groups later route their keywords to parser.handleListKeyword.
                        parser.startList();
                        break;
                case 15: // GROUP_TYPE_LISTLEVEL
                        // Each list level group advances the current level index first; LEVELTEXT
                        // and LEVELNUMBERS groups later write into the arrays at that index, so
                        // the increment must precede them.
                        parser.listLevel.current++;
                        break;
                case 20: // GROUP_TYPE_LISTTEXT
                case 22: // GROUP_TYPE_WORDPAD_LISTITEM
                        // Starts a fresh ListDefinition seeded with this group's inherited list
                        // margins. The parent is dereferenced here, so this group type must sit
                        // inside another group.
                        listFlag = true;
                        parser.currentList = new ListDefinition();
                        parser.currentList.left = listLeft;
                        parser.currentList.right = listRight;
                        parent.listFlag = true; // so this is passed ups the chain.
                        break;
                case 25: // GROUP_TYPE_LISTOVERRIDE
                        parser.text.setLength( 0 );
                        break;
                case 55: // GROUP_TYPE_SHAPE
                        parser.startShape();
                        break;
                case 60: // GROUP_TYPE_PICTURE
                        // True unless the direct parent has type 61; applyGroup applies the same
                        // test to choose convertPict, so the start and end calls agree.
                        pictureStart = parent == null || parent.type != 61;
                        parser.startPicture( pictureStart );
                        // Both this group and the parser enter state 3; the parser's value was
                        // cleared at the top of the method.
                        state = 3;
                        parser.state = 3;
                        break;
                default:
                        // return false leads to the default group type
                        return false;
                }
                // Reached only for accepted keywords; every rejected case has already returned
                // false.
                setType( keyword );
                return true;
        } // handleContol


        /**
         * A pending number is offered to registerFont before being replaced; it is only stored if
         * a non-empty name is already known. Example: fontNumber 1 with fontName "Arial" stores
         * "f1" as "Arial", then the new number takes its place.
         */
        private void setFontNumber( int fontNumber, boolean hasParam ) {
                if( this.fontNumber != -1 ) {
                        // if finded a new fontNumber, put the data to the hashtable
                        // N.B.: this is done here because we cannot know whether
                        // the font number comes before the font name or vice versa
                        registerFont();

                }

                // When the tokenizer reports no parameter, a warning is logged and 0 is used
                // instead.
                if( hasParam ) {
                        // N.B.: the parameter is found by the tokenizer
                        // also if there is not parameter set it to 0
                        // yet this is not a parameter (at least MSWord
                        // does not consider it as parameter)
                        this.fontNumber = fontNumber;
                } else {
                        // there is no legal default fontNumber in rtf, any way set
                        // the font number to 0 if anything goes wrong
                        BaseUtils.warning( "rtf parser: font number not defined" );
                        this.fontNumber = 0;
                }
        } // setFontNumber

        /**
         * put the data to the hashtable
         * N.B.: this is done here because we cannot know whether
         * the font number comes before the font name or vice versa
         */
        private void registerFont() {
                // Needs both a number and a non-empty name. The key is "f" plus the number, e.g. 3
                // gives "f3", the same form keyword 114 looks up in applyNumeric. Resetting
                // fontNumber to -1 keeps the same entry from being stored a second time; fontName
                // is kept.
                if( fontNumber != -1 && fontName != null && fontName.length() > 0 ) {
                        // Retrieve the font number as a string like f0, f1, ...
                        String identifier = "f" + fontNumber;

                        // put the font name into te hashtable with key the identifier
                        parser.fonts.put( identifier, fontName );

                        // invalidate the fontNumber
                        fontNumber = -1;
                }
        }

        boolean isTypeSet() {
                return typeSet;
        }

        void setType( int keyword ) {
                type = keyword;
                typeSet = true;
        }

        /**
         * Font groups take their name from the parser's text buffer, trimmed, e.g. "  Arial "
         * becomes "Arial"; the buffer is then cleared and the entry registered. Color groups store
         * one table entry built from the current components.
         */
        void closeGroup() {
                switch( type ) {
                case 4: // GROUP_TYPE_FONTS
                case 5: // GROUP_TYPE_FONT
                        parser.endFontEntry();
                        fontName = parser.text.toString().trim();
                        parser.text.setLength( 0 );
                        registerFont();
                        break;

                case 6: // GROUP_TYPE_COLORS
                        // Example: red 255, green 128, blue 0 packs to 0x0080FF (33023). The
                        // components are zeroed afterwards so the next color entry starts from 0.
                        int color = packColor();
                        parser.addColor( color );
                        colorRed = 0;
                        colorGreen = 0;
                        colorBlue = 0;
                        break;

                default:
                        break;
                }
        }

        void applyGroup() {
                switch( type ) {
                case -1: // GROUP_TYPE_UNKNOWN
                        // An unknown group directly inside a picture closes a picture subgroup
                        // before the usual formatting comparison.
                        if( parent != null && parent.type == 60 )
                                parser.closePictureSubgroup();

                        // Only differences in character formatting, color index or alignment raise
                        // the parser's change flag.
                        if( differsFromParent() ) {
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 4: // GROUP_TYPE_FONTS
                        // Closing the font table lets the parser finish the table after all
                        // entries were registered.
                        parser.endFontTable();
                        break;

                case 6: // GROUP_TYPE_COLORS
                        // After the table closes, slot 0 holds parser.defaultColor: an existing
                        // first entry is overwritten, an empty table gets it appended.
                        if( parser.colors.size() > 0 )
                                parser.colors.setElementAt( parser.defaultColor, 0 ); // default color
                        else
                                parser.colors.addElement( parser.defaultColor );
                        break;

                case 16: { // GROUP_TYPE_LEVELTEXT
                        // the first char holds the length of the level text
                        char c = parser.text.charAt( 0 );

                        // Only lengths 1 to 9 are taken; other values leave levelText unchanged.
                        // The buffer must hold at least c chars after the length char. Example: a
                        // length char of 3 copies chars 1 to 3 into an int[3].
                        if( c > 0x00 && c < 0x0A ) {
                                parser.listLevel.levelText[parser.listLevel.current] = new int[c];
                                for( int i = 0; i < c; i++ ) {
                                        parser.listLevel.levelText[parser.listLevel.current][i] = parser.text.charAt( i + 1 ); // because list reps the length of the string
                                        // as the first char, then chars...
                                }
                                // if bullet type has not been specified (-1), use the hollow bullet (2)
                                if( parser.listLevel.bulletType[parser.listLevel.current] == -1 && c > 0x00 && (char)parser.listLevel.levelText[parser.listLevel.current][0] == 'o' ) {
                                        // Applied only when no bullet type was given earlier for
                                        // this level.
                                        parser.listLevel.bulletType[parser.listLevel.current] = 2;
                                }
                        }
                        // The buffer is cleared whether or not a level text was stored.
                        parser.text.setLength( 0 );
                        break;
                }

                case 17: { // GROUP_TYPE_LEVELNUMBERS
                        // Scans up to the first whitespace or ';'; that prefix holds the level
                        // number positions.
                        int i = 0;
                        for( ; i < parser.text.length(); i++ ) {
                                char ch = parser.text.charAt( i );

                                if( Character.isWhitespace( ch ) || ch == ';' )
                                        break;
                        }
                        // An empty prefix leaves levelNumbers unchanged. Example: chars 0x01 and
                        // 0x03 followed by ';' give i = 2 and store {0, 2}.
                        if( i > 0 ) {

                                parser.listLevel.levelNumbers[parser.listLevel.current] = new int[i];
                                for( int j = 0; j < i; j++ ) {
                                        char c = parser.text.charAt( j );
                                        parser.listLevel.levelNumbers[parser.listLevel.current][j] = c - 1; // leveltext[1] is indexed by array[0] = 0x01.
                                }
                        }
                        parser.text.setLength( 0 );
                        break;
                }

                case 20: // GROUP_TYPE_LISTTEXT
                        parser.text.setLength( 0 );
                        break;

                case 24: // GROUP_TYPE_LISTOVERRIDE_TABLE
                        // Closing the override table drops the parser's list level data.
                        parser.listLevel = null;
                        break;

                case 25: // GROUP_TYPE_LISTOVERRIDE
                        parser.endListOverride();
                        break;

                case 55: // GROUP_TYPE_SHAPE
                        parser.endShape();
                        break;

                case 60: { // GROUP_TYPE_PICTURE
                        boolean convertPict = false;
                        // Same rule as pictureStart in handleControl, so a picture directly inside
                        // a type 61 group is ended without conversion.
                        if( parent == null || parent.type != 61 )
                                convertPict = true;

                        parser.endPicture( convertPict );
                        break;
                }

                default:
                        // Covers the document type and every other type without its own case.
                        if( differsFromParent() ) {
                                parser.setAttributesChanged( true );
                        }
                        break;
                }
        }

        /**
         * Always false for the outermost group. listFlag, indents, tab position and hidden are not
         * compared, so changes to them alone never raise the change flag here.
         */
        private boolean differsFromParent() {
                boolean bDiffer = false;
                if( parent != null ) {
                        bDiffer = ( fontIndex != parent.fontIndex )
                                          || ( !fontName.equals( parent.fontName ) )
                                          || ( bold != parent.bold )
                                          || ( italic != parent.italic )
                                          || ( underlined != parent.underlined )
                                          || ( strikethrough != parent.strikethrough )
                                          || ( fontSize != parent.fontSize )
                                          || ( colorRed != parent.colorRed )
                                          || ( colorGreen != parent.colorGreen )
                                          || ( colorBlue != parent.colorBlue )
                                          || ( colorIndex != parent.colorIndex )
                                          || ( alignment != parent.alignment );
                }
                return bDiffer;
        }

        /**
         * The keyword text is first mapped to its numeric code by RtfKeywords.valueOf, then
         * handled by the group's type; types without a case here, such as 0, 13, 20, 22 and 24,
         * ignore all keywords.
         */
        void handleKeyword( String keyword, int parameter, boolean hasParam ) throws LayoutException {
                int key = RtfKeywords.valueOf( keyword );
                switch( type ) {
                case -1: // GROUP_TYPE_UNKNOWN
                case 1: // GROUP_TYPE_DOCUMENT
                        // Unknown and document groups carry character, paragraph and list
                        // formatting.
                        applyNumeric( parameter, hasParam, key );
                        break;
                case 4: // GROUP_TYPE_FONTS
                case 5: // GROUP_TYPE_FONT
                        // Font groups only react to keyword 114, the font number.
                        applyFontSelect( parameter, hasParam, key );
                        break;

                case 6: // GROUP_TYPE_COLORS
                        applyColor( parameter, hasParam, key );
                        break;

                case 14: // GROUP_TYPE_LIST
                        parser.handleListKeyword( key, parameter );
                        break;
                case 15: // GROUP_TYPE_LISTLEVEL
                        parser.handleListLevelKeyword( key, parameter );
                        break;
                case 16: // GROUP_TYPE_LEVELTEXT
                        parser.handleLevelTextKeyword( key, parameter );
                        break;
                case 25: // GROUP_TYPE_LISTOVERRIDE
                        parser.handleListOverrideKeyword( key, parameter );
                        break;
                case 60: // GROUP_TYPE_PICTURE
                        parser.handlePictureKeyword( key, parameter );
                        break;

                default:
                        break;
                }
        }

        private void applyNumeric( int parameter, boolean hasParam, int key ) throws LayoutException {
                switch( key ) {
                // Keys 3 and 33 both set the left indent.
                case 3:
                case 33: // left indent
                        leftIndent = parameter;
                        break;
                case 5: // first line indent
                        firstLineIndent = parameter;
                        break;

                // Keys 20 to 23 set alignment codes 1 to 4 and raise the change flag even if the
                // alignment is unchanged.
                case 20:
                        alignment = 1;
                        parser.setAttributesChanged( true );
                        break;

                case 21:
                        alignment = 2;
                        parser.setAttributesChanged( true );
                        break;

                case 22:
                        alignment = 3;
                        parser.setAttributesChanged( true );
                        break;

                case 23:
                        alignment = 4;
                        parser.setAttributesChanged( true );
                        break;

                case 30:
                        parser.addTab();
                        break;

                case 31: // paragraph end, it may also end any listing
                        // resetParagraph restores default alignment and clears list and indent
                        // fields; character formatting is kept.
                        resetParagraph();
                        parser.setAttributesChanged( true );
                        break;

                case 32:
                        parser.imageParagraph();
                        break;

                case 34: // tab position
                        tabPosition = parameter;
                        break;

                case 40:
                        parser.addLineBreak();
                        break;

                case 100: // default font
                        // A missing parameter throws an unchecked RuntimeException, not a
                        // LayoutException.
                        if( !hasParam )
                                throw new RuntimeException( "default font not defined" );

                        parser.defaultFontIndex = parameter;
                        break;

                case 114: // font
                        if( !hasParam )
                                throw new RuntimeException( "font size not defined" );
                        // Nothing changes when the same font index is selected again. Example:
                        // parameter 2 with "f2" mapped to "Arial" gives fontIndex 2 and fontName
                        // "Arial"; parameter 7 with no "f7" entry gives fontIndex 0 and keeps the
                        // old name. The change flag is raised in both branches.
                        if( parameter != fontIndex ) {
                                // An unknown font number, a negative index, or a missing font table
                                // falls back to index 0. The font name is left unchanged in that
                                // case.
                                if( parameter < 0 || parameter == fontIndex || parser.fonts == null || parser.fonts.get( "f" + parameter ) == null ) {
                                        fontIndex = 0;
                                } else {
                                        fontIndex = parameter;
                                        fontName = (String)parser.fonts.get( "f" + parameter );
                                }
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 115: // font size in points
                        if( !hasParam )
                                throw new RuntimeException( "font size not defined" );

                        // The size is stored as ten times the parameter, e.g. 24 becomes 240; the
                        // change flag is raised only when the stored size differs.
                        int newSize = parameter * 10;
                        if( newSize != fontSize ) {
                                fontSize = newSize;
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 116: // foreground color
                        if( !hasParam )
                                throw new RuntimeException( "font size not defined" );

                        // A negative index, a missing table or an index past its end falls back to
                        // index 0 with all color components 0, without raising the change flag.
                        if( parameter < 0 || parser.colors == null || parser.colors.size() <= parameter ) {
                                colorIndex = 0;
                                setColor( 0 );
                        } else {
                                int color = parser.colors.elementAt( parameter );
                                // Only a differing color updates the index and flags a change; if
                                // the table color equals the current one, colorIndex keeps its old
                                // value even when the parameter differs.
                                if( color != packColor() ) {
                                        colorIndex = parameter;
                                        setColor( color );
                                        parser.setAttributesChanged( true );
                                }
                        }
                        break;

                case 117: // bold
                        // parseToggle gives true for no parameter or 1, false for 0, and throws
                        // for any other value.
                        boolean isBold = parseToggle( hasParam, parameter );
                        if( isBold != bold ) {
                                bold = isBold;
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 118: // italic
                        boolean isItalic = parseToggle( hasParam, parameter );
                        if( isItalic != italic ) {
                                italic = isItalic;
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 119: // underline
                case 120: // no underline
                        // Key 120 always turns underlining off, whatever its parameter.
                        boolean isUnderlined = ( key == 120 ) ? false : parseToggle( hasParam, parameter );
                        if( isUnderlined != underlined ) {
                                underlined = isUnderlined;
                                parser.setAttributesChanged( true );
                        }
                        break;
                case 122: // strikethrough
                        boolean isStrikethrough = parseToggle( hasParam, parameter );
                        if( isStrikethrough != strikethrough ) {
                                strikethrough = isStrikethrough;
                                parser.setAttributesChanged( true );
                        }
                        break;

                case 125: // plain
                        // Restores the parser's default character formatting and color; paragraph
                        // and list settings are not touched.
                        loadDefaults();
                        parser.setAttributesChanged( true );
                        break;

                case 201: { // list left indent
                        listFlag = true;
                        // parser.currentList is dereferenced, so a list definition must exist
                        // before this keyword arrives.
                        ListDefinition current = parser.currentList;
                        listLeft = parameter;
                        current.left = parameter;
                        // Only the left indent is reported to the parser; the right indent below
                        // is just stored.
                        parser.listLeftChanged( parameter );
                        break;
                }

                case 212: { // list right indent
                        listFlag = true;
                        ListDefinition current = parser.currentList;
                        listRight = parameter;
                        current.right = parameter;
                        break;
                }

                case 213:
                        listFlag = true;
                        break;

                case 300: // unicode character
                        // The cast keeps the low 16 bits, e.g. a parameter of -10 becomes the char
                        // 0xFFF6 (65526). The skip count then applies to the chars that follow.
                        parser.addChar( (char)parameter );
                        pendingSkip = unicodeSkip;
                        break;

                case 301: // count of chars to skip after a unicode character
                        // Stored without a range check, so zero or negative values pass through.
                        unicodeSkip = parameter;
                        break;

                case 302:
                        parser.extraParameter = parameter;
                        break;

                default:
                        break;
                }
        }

        /**
         * Only keyword 114 matters; the font name is read from the text buffer when the group
         * closes.
         */
        private void applyFontSelect( int parameter, boolean hasParam, int key ) {
                switch( key ) {
                // a font group only needs the font number, the name is read on close
                case 114:
                        setFontNumber( parameter, hasParam );
                        break;
                default:
                        break;
                }
        }

        /**
         * Load the default text properties of the parser.
         */
        private void loadDefaults() {
                // Used for the outermost group and for keyword 125; colorIndex is not reset here.
                fontIndex = parser.defaultFontIndex;
                fontName = parser.defaultFontName;

                bold = parser.defaultBold;
                italic = parser.defaultItalic;
                underlined = parser.defaultUnderlined;
                strikethrough = parser.defaultStrikethrough;
                fontSize = parser.defaultFontSize;
                setColor( parser.defaultColor );
        }

        /**
         * The list reference itself is kept; only the flag, indents, tab position and list margins
         * are reset.
         */
        private void resetParagraph() {
                alignment = parser.defaultAlignment;
                listFlag = false;
                firstLineIndent = 0;
                leftIndent = 0;
                tabPosition = 0;

                listLeft = 0;
                listRight = 0;
        }

        private void applyColor( int parameter, boolean hasParam, int key ) {
                // The parameter check comes before the switch, so any keyword in a color table
                // group without a parameter throws, even one this method ignores.
                if( !hasParam )
                        throw new RuntimeException( "color not defined" );
                switch( key ) {
                case 51: // red
                        colorRed = parameter;
                        break;
                case 52: // green
                        colorGreen = parameter;
                        break;
                case 53: // blue
                        colorBlue = parameter;
                        break;
                default:
                        break;
                }
        }

        // in some cases, the \b call has a parameter
        private boolean parseToggle( boolean hasParam, int parameter ) {
                // from the specs - parameter: the default is a value of 1.
                boolean bValue = true;
                // Only 0 and 1 are accepted as explicit values; any other throws.
                if( hasParam ) {
                        if( parameter == 0 ) {
                                bValue = false;
                        } else if( parameter == 1 ) {
                                bValue = true;
                        } else {
                                throw new RuntimeException( "font param not valid: " + parameter );
                        }
                }
                return bValue;
        } // parseToggle

        int getAlignment() {
                return alignment;
        }

        // Split a packed color into its components
        private void setColor( int color ) {
                // Inverse of packColor for values within 24 bits: the low byte is red, the next
                // green, the next blue; higher bits are dropped. Example: 0x0080FF gives red 255,
                // green 128, blue 0.
                colorRed = color & 0xFF;
                colorGreen = ( color & 0xFF00 ) >> 8;
                colorBlue = ( color & 0xFF0000 ) >> 16;
        }

        // Pack the color components into one value
        private int packColor() {
                // Blue takes bits 16 to 23, green 8 to 15, red 0 to 7; components are stored
                // without range checks.
                return colorBlue << 16 | colorGreen << 8 | colorRed;
        }

        int findColorIndex() {
                // The current components are packed and searched for as one value in the parser's
                // color table.
                int color = packColor();

                // Look in our table
                int index = parser.colors.indexOf( color );
                // A color missing from the table logs a warning and falls back to index 0.
                if( index < 0 ) {
                        BaseUtils.warning( "font color not found" );
                        index = 0;
                }
                return index;
        } // findColorIndex

        /**
         * Checks for an invalid combination of indents.
         * 
         * @return the validity.
         */
        private boolean checkIndents() {
                // Valid means a negative first line indent, a non-negative left indent and a tab
                // position equal to the left indent. Example: -360, 360 and 360 pass. Each failed
                // rule logs its own message.
                boolean isValid = true;
                if( firstLineIndent >= 0 ) {
                        BaseUtils.info( "rtf parser: first line indent " + firstLineIndent );
                        isValid = false;
                }

                if( leftIndent < 0 ) {
                        BaseUtils.info( "rtf parser: left indent " + leftIndent );
                        isValid = false;
                }

                if( tabPosition != leftIndent ) {
                        BaseUtils.info( "rtf parser: left indent " + leftIndent + " <> tab=" + tabPosition );
                        isValid = false;
                }
                return isValid;
        } // checkIndents

        /**
         * Wrap up list element.
         */
        void finishList() {
                // With no current list only a debug message is written.
                if( parser.currentList == null ) {
                        if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "rtf reader: null list found" );
                        }
                } else {
                        // checkIndents is called for its log messages; the values below are copied
                        // whether or not it passes.
                        checkIndents(); // wrap up

                        parser.currentList.fontSize = fontSize;
                        parser.currentList.fontName = fontName;
                        parser.currentList.right = listRight;
                        parser.currentList.left = listLeft;
                }
        } // finishList


        @Override
        public String toString() {
                // The initial value is always replaced, since the default branch assigns "TYPE NOT
                // FOUND"; codes 61, 62, 64 and 65 end there too.
                String name = "NOT FOUND";
                switch( type ) {
                case -2:
                        name = "NOT_A_GROUP";
                        break;
                case -1:
                        name = "GROUP_TYPE_UNKNOWN";
                        break;
                case 0:
                        name = "GROUP_TYPE_SKIP";
                        break;
                case 1:
                        name = "GROUP_TYPE_DOCUMENT";
                        break;
                case 3:
                        name = "GROUP_TYPE_POSITION";
                        break;
                case 4:
                        name = "GROUP_TYPE_FONTS";
                        break;
                case 5:
                        name = "GROUP_TYPE_FONT";
                        break;
                case 6:
                        name = "GROUP_TYPE_COLORS";
                        break;
                case 8:
                        name = "GROUP_TYPE_STYLES";
                        break;
                case 10:
                        name = "GROUP_TYPE_CHECK_IMPL";
                        break;
                case 13:
                        name = "GROUP_TYPE_LISTTABLE";
                        break;
                case 14:
                        name = "GROUP_TYPE_LIST";
                        break;
                case 15:
                        name = "GROUP_TYPE_LISTLEVEL";
                        break;
                case 16:
                        name = "GROUP_TYPE_LEVELTEXT";
                        break;
                case 17:
                        name = "GROUP_TYPE_LEVELNUMBERS";
                        break;
                case 20:
                        name = "GROUP_TYPE_LISTTEXT";
                        break;
                case 22:
                        name = "GROUP_TYPE_WORDPAD_LISTITEM";
                        break;
                case 24:
                        name = "GROUP_TYPE_LISTOVERRIDE_TABLE";
                        break;
                case 25:
                        name = "GROUP_TYPE_LISTOVERRIDE";
                        break;
                case 55:
                        name = "GROUP_TYPE_SHAPE";
                        break;
                case 56:
                        name = "GROUP_TYPE_SHAPE_INSTANCE";
                        break;
                case 57:
                        name = "GROUP_TYPE_SHAPE_RESULT";
                        break;
                case 60:
                        name = "GROUP_TYPE_PICTURE";
                        break;
                default:
                        name = "TYPE NOT FOUND";
                }
                return name;
        }


} // RtfGroup
