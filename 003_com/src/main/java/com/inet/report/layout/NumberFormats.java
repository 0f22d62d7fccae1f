/*
 * Parses an RTF string one character at a time and writes styled text runs, paragraphs, nested
 * lists and WMF pictures into a LayoutContext. addAnchor stores the input and the base font and
 * flags, and layoutElement then reads the input. In that loop, backslashes go to readControlWord
 * and handleControl, braces go to openGroup and closeGroup, and plain or hex-escaped characters go
 * to emitChar or handleByte. Each RtfGroup holds the formatting that applies inside its braces.
 * The handler keeps the formatting of the buffered text in its own fields and flushes that text
 * whenever the group's formatting differs. List items are gathered into an ElementContainer tree
 * and printed by flushLists, while list numbering definitions are kept as ListState objects.
 */
package com.inet.report.layout;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.encode.WmfImage;
import com.inet.report.renderer.rtf.CharsetMapper;
import com.inet.report.util.BinaryWriter;

import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Takes a text given in RTF format and writes it into a LayoutContext.
 *
 * <p>The implementation uses states to read the text. The processing or normal
 * state is STATE_NORM. While a hexadecimal escaped byte is read the state
 * STATE_HEX is used, picture data is read in the state STATE_BIN_HEX.
 *
 * <p>The processing method can throw a LayoutException if the print method of the LayoutContext throws one.
 */
public class NumberFormats extends LayoutHandler {
    private static final boolean SET_SKIP_AFTER_SKIP_RESTORE = true;

    /**
     * Output codes returned by toNumerationType: ARABIC to ALPHA_L use 0 to 4, while CIRCLE and
     * GENERAL_BULLET use other values.
     */
    public final static int ARABIC = 0;    // 1, 2, 3 ...
    public final static int ROMAN_U = 1;   // ROMAN NUMERALS
    public final static int ROMAN_L = 2;   // roman numerals
    public final static int ALPHA_U = 3;   // A, B, C ...
    public final static int ALPHA_L = 4;   // a, b, c ...
    public final static int CIRCLE = 18;
    public final static int GENERAL_BULLET = 23;

    /**
     * Negative codes for bullet shapes; DISK is the fallback of toNumerationType and SQUARE the
     * fallback of mapNumerationType.
     */
    public final static int DISK = -1;
    public final static int SQUARE = -2;

    /**
     * Set in layoutElement when a LayoutException aborts parsing; while it is true, the
     * unread-content warning at the end of the loop is suppressed.
     */
    private boolean parseFailed;

    final static boolean DEBUG = false;
    // if paragraph should be inserted for line breaks
    private final static boolean setPARasLineBreakOnly = true;

    final static boolean readShapes = false;
    final static boolean readPictures = true;
    /**
     * Created on the first initGuard call and reset by init on later calls instead of being
     * replaced.
     */
    private ParseGuard guard = null;
    /**
     * Picture being read; created by beginPicture, and startPictureData and setPictureField
     * dereference it, so beginPicture must run first.
     */
    private PictureState pict = null;

    private final static boolean checkGroupOnlyOnes = true;

    /**
     * normal state
     */
    final static int STATE_NORM = 0;
    /**
     * hexa state defined for the \' command
     */
    final static int STATE_HEX = 2;
    /**
     * binary hex state used while picture data is read
     */
    final static int STATE_BIN_HEX = 3;
    /**
     * the current state
     */
    int state;
    /**
     * Innermost open group; its fields hold the formatting that should apply to the next
     * character.
     */
    private RtfGroup group;

    /**
     * Raw Stack of enclosing groups; openGroup pushes the previous group (null for the outermost
     * brace) and popGroup pops it back.
     */
    private Stack groupStack = new Stack();
    /**
     * Number of open braces; 0 means the parser is outside all groups.
     */
    private int groupDepth = 0;
    /**
     * Fontlist for RTF
     */
    private Hashtable<String, FontEntry> fonts = new Hashtable<>();
    /**
     * When true, handleByte looks up the current font entry so two-byte charsets can be decoded.
     */
    private boolean fontTableMode;

    /**
     * list element styles (symbol, bullet ...)
     */
    IntList listLevels = new IntList();
    /**
     * read buffer
     */
    StringBuffer text = new StringBuffer();
    /**
     * Letters of the control word being read; readControlWord clears it before each word.
     */
    StringBuffer controlWord = new StringBuffer();
    /**
     * Digits of the control word's numeric parameter, parsed into an int by readControlWord.
     */
    private StringBuffer numberText = new StringBuffer();

    /**
     * Raw bytes waiting to be decoded with codePage by flushBytes; they keep their order ahead of
     * later characters because emitChar flushes them first.
     */
    private IntList pendingBytes = new IntList();
    /**
     * When false, the next getChar call returns the character passed in instead of reading a new
     * one; readControlWord uses this to push back the character that ended a word.
     */
    private boolean charPending = true;

    /**
     * Style most recently built by createRun.
     */
    private FontStyleKey lastRun;

    /**
     * the current fontnumber
     */
    private int fontNumber;
    /**
     * current font
     */
    private String fontFace;
    /**
     * current bold
     */
    private boolean bold;
    /**
     * current underline
     */
    private boolean underline;
    /**
     * current italic
     */
    private boolean italic;
    /**
     * Current strike-through flag, bit 8 in currentFlags.
     */
    private boolean strike;
    /**
     * current fontSize
     */
    private int fontSize;

    /**
     * Index into listLevels that createRun uses to pick the item style of a run.
     */
    private int listIndex = -1;
    /**
     * Paragraph style passed to newParagraph; addAnchor starts it at the alignment argument.
     */
    private int styleIndex;

    /**
     * Code page used to decode raw bytes; flushBytes replaces 0 with 1252 and keeps that value.
     */
    int codePage;

    /**
     * Flag for testing if all written characters were read;
     * set to false when the outermost group is closed
     */
    private boolean warnUnread = true;
    /**
     * When true, the next character first prints the buffered text with the old formatting, but
     * only if the group's formatting differs (see needsFlush).
     */
    private boolean pendingFlush = false;
    /**
     * Each count left here makes flushLists emit one paragraph break before the list itself.
     */
    private int pendingGroupEnds = 0;

    /**
     * Target of all output, set again on each layoutElement call.
     */
    private LayoutContext sink;
    /**
     * Supplies LayoutFont objects for createRun.
     */
    private ReportRenderer resolver;
    /**
     * While true, plain characters and control words are dropped, but braces are still counted so
     * the end of the skipped group is found.
     */
    boolean skipGroup = false;
    /**
     * current processed text
     */
    private String input;
    /**
     * Index of the last character read; -1 means nothing has been read, and layoutElement treats
     * any other value as a resumed parse.
     */
    private int inputPos = -1;

    /**
     * numeration types of bullet lists
     */
    static final int GENERAL_BULLET_TYPE = -1;
    /**
     * Together with GENERAL_BULLET_TYPE, these are the only level types that setBulletChar may
     * turn into a bullet.
     */
    static final int DEFAULT_BULLET_TYPE = -2;

    /**
     * the list levels
     */
    private ElementContainer listRoot;
    /**
     * Outermost container of the list being built; listRoot instead moves to the container at the
     * nesting level of the latest item.
     */
    private ElementContainer listTop;
    /**
     * Item being built for the list; storeListText sets its label and addListItem reads it after
     * group.prepareListItem.
     */
    Element2 listItem;

    // ID of the current font.
    int fontId = -1;

    /**
     * Font family name, first the base face and later replaced from the font table by
     * applyFontFamily.
     */
    String fontFamily;
    /**
     * createRun falls back to baseFontSize when the current size is 0.
     */
    int baseFontSize;
    /**
     * Format index from addAnchor, with -1 replaced by 0.
     */
    int baseFont;

    // base formatting flags
    boolean baseBold;
    /**
     * Base flags from addAnchor, decoded from the same bit mask that currentFlags builds.
     */
    boolean baseUnderline;
    boolean baseItalic;
    boolean baseStrike;
    int baseAlignment;

    /**
     * True when the next byte of a two-byte character is the lead byte.
     */
    private boolean highByte = true;
    /**
     * Holds the lead byte in its upper eight bits until the trail byte arrives.
     */
    private char pendingChar = 0;

    /**
     * current depth of list nesting
     */
    private int listDepth;

    /**
     * list of the numeration definitions
     */
    private ObjectList numerationList;
    /**
     * List definition currently selected for new list items.
     */
    ListState numeration;
    /**
     * Set by setNumerationParam and copied into matching definitions by applyNumerationStart.
     */
    int numerationStart;
    int numerationId;

    /**
     * Unicode values for bytes 0x80 to 0x9F, read only through mapCp1252.
     */
    static int[] cp1252Map;

    static {
        // Runs once when the class loads, before any RtfKeyword.getKind lookup in handleControl.
        RtfKeyword.init();
        // 32 entries starting at byte 0x80; positions marked undefined map to the same code value.
        cp1252Map = new int[]{
                // 0x80
                0x20ac, 0x0081, 0x201a, 0x0192, // euro, undefined, single low-9 quote, F with hook
                0x201e, 0x2026, 0x2020, 0x2021, // Double low-9 quote, Horizontal ellipsis, dagger, double dagger
                0x02c6, 0x2030, 0x0160, 0x2039, // Circumflex accent, per mille, S with caron, left single angle quote
                0x0152, 0x008d, 0x017d, 0x008f, // OE Ligature, undefined, Z with caron, undefined

                // 0x90
                0x0090, 0x2018, 0x2019, 0x201c, // undefined, left single quote, right single quote, left double quote
                0x201d, 0x2022, 0x2013, 0x2014, // right double quote, bullet, En dash, Em dash
                0x02dc, 0x2122, 0x0161, 0x203a, // small tilde, trademark, s caron, right single angle quote
                0x0153, 0x009d, 0x017e, 0x0178, // oe ligature, undefined, z caron, Y with diaeresis
        };
    }

    /**
     * Resets inputPos to -1 so the next layoutElement starts at the first character. fontFlags
     * uses bits 1, 2, 4 and 8 for bold, underline, italic and strike; for example, 5 gives bold
     * and italic. A format of -1 gives baseFont 0.
     */
    @Override
    public void addAnchor(String text, String fontFace, int fontSize, int fontFlags, int format, int alignment) {
        this.input = text;
        this.inputPos = -1;
        this.fontFace = fontFace;
        this.fontFamily = fontFace;
        this.fontSize = fontSize;
        this.baseFontSize = fontSize;
        this.baseBold = this.bold = (fontFlags & 1) > 0;
        this.baseUnderline = this.underline = (fontFlags & 2) > 0;
        this.baseItalic = this.italic = (fontFlags & 4) > 0;
        this.baseStrike = this.strike = (fontFlags & 8) > 0;
        this.styleIndex = alignment;
        this.baseAlignment = alignment;
        baseFont = format != -1 ? format : 0;
        this.listIndex = 0;
    }

    /**
     * Returns the next input character. When charPending is false, it returns lastChar once and
     * re-arms charPending, which replays the character that ended a control word. At the end of
     * input it returns (char) -1.
     */
    private char getChar(char lastChar) {
        if (inputPos >= input.length() - 1) {
            return (char) -1;
        } else if (charPending) {
            lastChar = input.charAt(++inputPos);
        } else {
            charPending = true;
        }
        return lastChar;
    }

    /**
     * Method for normal writing using writer.
     *
     * @param sink the LayoutContext
     * @throws LayoutException an exception of the print method of the LayoutContext
     */
    @Override
    public void layoutElement(LayoutContext sink, ReportRenderer resolver) throws LayoutException {
        // 1 when resuming after an earlier partial parse, so a later error is reported as invalid
        // RTF and not as a missing opening brace.
        int grpCount = inputPos != -1 ? 1 : 0;
        this.sink = sink;
        this.resolver = resolver;
        // Nibbles still expected for the current hex byte; hextest collects them, so "e9" gives
        // 14, then 14 * 16 + 9 = 233.
        int hexPartsHad = 2;
        int hextest = 0;

        /**
         * read all characters during a loop
         */
        char lastChar = 0;
        try {
            mainloop:

            while (inputPos < input.length() - 1) {
                // May return the character pushed back by readControlWord instead of a new one.
                lastChar = getChar(lastChar);

                /**
                 * List the different characters
                 */
                switch (lastChar) {
                    // In group types 4, 5 and 6 a semicolon ends an entry and is not printed; in
                    // other groups it falls through as ordinary text.
                    case ';':
                        if (group.groupType == 6 || group.groupType == 4 || group.groupType == 5) {
                            group.endEntry();
                            continue mainloop;
                        }
                        break;
                    // Raw line breaks carry no meaning; paragraph breaks come only from control
                    // words.
                    case '\n':
                    case '\r':
                        continue mainloop;

                    case '\\':
                        // readControlWord may leave the terminating character pushed back so it is
                        // handled on the next pass.
                        lastChar = readControlWord();
                        continue mainloop;

                    case '{':// group start
                        openGroup();
                        // inputPos 0 means the very first character was a brace, which marks the
                        // input as starting properly.
                        if (inputPos == 0) {
                            grpCount = 1;
                        }
                        continue mainloop;

                    case '}': // group end
                        closeGroup();
                        continue mainloop;
                }
                // Braces and backslashes above are handled even in a skipped group, so nesting and
                // escaped braces stay correct.
                if (skipGroup) {
                    continue;
                }
                switch (state) {
                    // Buffering the Input string
                    case STATE_NORM: {
                        emitChar(lastChar);
                        break;
                    }

                    // converting hexadecimal encoded bytes
                    case STATE_HEX:
                    // Two hex digits form one byte. STATE_HEX decodes a single byte and returns to
                    // normal, while STATE_BIN_HEX keeps writing bytes into the picture buffer
                    // until endPicture resets the state.
                    case STATE_BIN_HEX: {
                        hextest <<= 4;
                        if (Character.isDigit(lastChar)) {
                            hextest += lastChar - '0';
                        } else if (Character.isLowerCase(lastChar)) {
                            if (lastChar >= 'a' && lastChar <= 'f') {
                                hextest += lastChar - 'a' + 10;
                            } else {
                                // Any other letter aborts the parse; the catch below prints the
                                // message into the output.
                                throw new RuntimeException("invalid hex: " + lastChar);
                            }

                        } else {
                            if (lastChar >= 'A' && lastChar <= 'F') {
                                hextest += lastChar - 'A' + 10;
                            } else {
                                throw new RuntimeException("invalid hex: " + lastChar);
                            }
                        }
                        hexPartsHad--;

                        if (hexPartsHad == 0) {
                            if (state == STATE_BIN_HEX) {
                                pict.data.write(hextest);
                            } else {
                                handleByte(hextest);
                                state = STATE_NORM;
                            }
                            hexPartsHad = 2;
                            hextest = 0;
                        }
                        break;
                    }
                    default:
                        // Any state value other than the three listed aborts the parse through the
                        // generic catch.
                        throw new Exception("Binary state processing is not implemented");
                }
            }
            // warnUnread is still true only if the outermost group was never closed.
            if (warnUnread && !parseFailed) {
                BaseUtils.warning("An unread content may be left");
            }
            finishParse();
        } catch (LayoutException layoutException) {
            parseFailed = true;
            text.setLength(0);
            throw layoutException;
        } catch (Throwable t) {
            // reset layoutContext
            FontSpec font = new FontSpec(new Font("Arial", Font.PLAIN, 12), "Arial", 240);
            FontStyleKey run = new FontStyleKey(font, 0xFF, 0);
            this.sink.setTextStyle(run);

            if (grpCount == 0) {
                this.sink.printText("Invalid RTF text:\nThe text doesn't\nbegin with '{'.");
            } else {
                BaseUtils.printStackTrace(t);
                if (t instanceof NullPointerException) {
                    this.sink.printText("Error by processing RTF text: " + t);
                } else {
                    this.sink.printText("Invalid RTF text:\n" + t.getMessage());
                }
            }
        }
    }

    /*
     * Creation of a new group
     */
    private void openGroup() {
        // The parent depends on where the current group sits. At the same depth the new group is a
        // sibling and shares its parent; one level up, the current group is the parent; otherwise
        // the chain is walked up to the first group with a smaller depth.
        groupDepth++;

        RtfGroup parentGroup = null;
        if (group != null) {
            if (group.depth == groupDepth) {
                parentGroup = group.parent;
            }
            else if (group.depth < groupDepth) {
                parentGroup = group;
            }
            else {
                RtfGroup pg = group.parent;
                while (pg.depth >= groupDepth) {
                    pg = pg.parent;
                }// find the farther one
                parentGroup = pg;
            }
        }
        RtfGroup newGroup = new RtfGroup(this, parentGroup, groupDepth);

        // The previous group is saved, or null for the first brace, so popGroup can restore it on
        // the matching closing brace.
        groupStack.push(group);

        group = newGroup;

        // children of a skipped group are skipped too
        if (parentGroup != null && parentGroup.groupType == 0) {
            group.setGroupType(0);
            skipGroup = true;
        }

    }

    /**
     * Interpreting the different keys and invokes the method handling of lastChar.
     *
     * @param key     the int identifying the key
     * @param value   the value of the command
     * @param hasedOf true if here is an associated numerical value
     * @return true if the corresponding arguments are implemented and accordingly applied
     */
    private boolean applyControl(int key, int value, boolean hasedOf) {
        // The group decides which control words it understands; false sends the word to
        // unhandledControl.
        return group.apply(key, value, hasedOf);
    }

    /**
     * Ends the group and invokes the response methods.
     */
    private void closeGroup() {
        // finish runs while the group is still current so its end handling sees its own
        // formatting; popGroup then sets skipGroup again if the restored group is skipped.
        group.finish();
        skipGroup = false;
        popGroup();
    }

    private void popGroup() {
        // restore states
        groupDepth--;
        // More closing than opening braces raises an error, which layoutElement prints as invalid
        // RTF.
        if (groupDepth < 0) {
            throw new RuntimeException("negative group count found= " + groupDepth);
        }

        // Closing the outermost brace leaves the last group in place and marks the input as fully
        // read.
        if (groupDepth == 0) {
            warnUnread = false;
        } else {
            // Restores the enclosing group along with its parse state, for example leaving
            // STATE_BIN_HEX when a picture group closes.
            group = (RtfGroup) groupStack.pop();
            state = group.state;
            if (group.groupType == 0) {
                skipGroup = true;
            }
        }
    }

    /**
     * Reading a keyword and processing it. The backslash has been read at this point.
     *
     * @return the character that ended the keyword
     */
    private char readControlWord() throws LayoutException, ReportException {
        // Reads a letter word, an optional minus sign and digits, then the delimiter. For example,
        // "\fs24 " gives the word "fs", the value 24 and hasedOf true, and the space is consumed.
        char lastChar = 0;
        controlWord.setLength(0);
        numberText.setLength(0);
        boolean negative = false;
        boolean hasedOf = false;
        int value = 0;

        lastChar = getChar(lastChar);
        // In a skipped group only the character after the backslash is consumed; an escaped brace
        // is therefore never counted as a group boundary, and the remaining letters are dropped as
        // plain text.
        if (skipGroup) {
            return lastChar;
        }

        // Symbols that handleSymbol does not consume, such as '*', become one-character control
        // words.
        if (!Character.isLetter(lastChar)) {
            if (handleSymbol(lastChar)) {
                return lastChar;
            }
        }

        controlWord.append(lastChar);
        lastChar = getChar(lastChar);
        while (Character.isLetter(lastChar)) {
            controlWord.append(lastChar);
            lastChar = getChar(lastChar);
        }

        // Group type 6 allows a space between the word and its parameter.
        if (lastChar == ' ' && group.groupType == 6) {
            lastChar = getChar(lastChar);
        }

        if (lastChar == -1) {
            throw new RuntimeException("unexpected end of file");
        } else if (lastChar == '-') {
            negative = true;
            lastChar = getChar(lastChar);
            if (lastChar == -1) {
                throw new RuntimeException("unexpected end of file");
            }
        }

        if (Character.isDigit(lastChar)) {
            hasedOf = true;
            while (Character.isDigit(lastChar)) {
                numberText.append(lastChar);
                lastChar = getChar(lastChar);
            }
            // A number too large for an int (for example, eleven digits) is logged and leaves
            // value 0, but hasedOf stays true.
            try {
                value = Integer.parseInt(numberText.toString());
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
                numberText.setLength(0);
            }
            if (negative) {
                value = -value;
            }
        } else if (negative) {
            throw new RuntimeException("negative Number not defined");
        }

        /* making the treatment corresponding to the command */
        handleControl(value, hasedOf);

        // A semicolon ends an entry and whitespace is consumed as the delimiter; in group type 60
        // the whitespace also starts the hex picture data. Any other character is pushed back
        // through charPending.
        if (lastChar == ';') {
            group.endEntry();
        } else if (Character.isWhitespace(lastChar)) {
            if (group.groupType == 60) {
                startPictureData();
            }
        } else {
            charPending = false;
        }
        return lastChar;
    }

    /**
     * Decodes one byte from a \' escape. A font index of -1 falls back to the group's font number
     * when the "f" entry is looked up in the font table.
     */
    void handleByte(int i) throws LayoutException, ReportException {
        /**
         * Encode the byte according to the current codePage
         */
        int cp = codePage;
        if (fontTableMode) {
            // search fontdef for current font
            int findex = group.fontIndex;
            if (findex == -1) {
                findex = group.fontNumber;
            }

            // find font def by font name f{number}
            FontEntry fd = fonts.get("f" + findex);
            if (fd != null) {
                int cpi = fd.getCharset();
                switch (cpi) {
                    // two byte charsets
                    case 128:// SHIFTJIS
                    case 134:// GB2312
                    case 136: {// big5
                        if (highByte) {
                            pendingChar = (char) ((i << 8) & 0xFF00);
                            highByte = false;
                        } else {
                            pendingChar |= i & 0x000FF;
                            highByte = true;

                            CharsetMapper cm = CharsetMapper.forCharset(cpi);
                            if (cm != null) {
                                // Map to unicode
                                pendingChar = cm.mapChar(pendingChar);
                                // add to buffer
                                emitChar(pendingChar);
                                // reset pending char
                                pendingChar = 0x00;
                            }
                        }
                        return;
                    }
                }

            }
        }

        switch (cp) {
            // Windows-1252 bytes are mapped immediately; every other code page is buffered and
            // decoded as a whole by flushBytes.
            case 1252:
                char c = mapCp1252((char) i);
                emitChar(c);
                break;

            default:
                // everything else: Byte is converted later with the code page
                handleRawByte(i);
                break;
        }
    }

    /**
     * Pending bytes are flushed first so they stay ahead of this character. When a flush is due,
     * the buffer is printed with the old formatting before restoreState adopts the group's
     * formatting for the new text.
     */
    void emitChar(char c) throws LayoutException, ReportException {
        flushBytes(); // check if any pending bytes exist

        // flush if needed
        if (needsFlush()) {
            if (text.length() > 0) {
                pendingFlush = false;
                flushText();
                text.setLength(0);
            }
            restoreState();
            pendingFlush = false;
        }

        // While the group's skipCount is positive, characters are consumed without being buffered.
        if (group.skipCount > 0) {
            group.skipCount--;
        } else {
            text.append(c);
        }

        // A visible character in a group that is not ignored sets type -1, one of the two types
        // for which needsFlush allows a flush.
        if (!group.isIgnored() && !Character.isWhitespace(c)) {
            group.setGroupType(-1);
        }
    }

    /**
     * Decodes the buffered bytes with the Java charset "Cp" plus the code page (1251 gives
     * "Cp1251"). If that name is unsupported, it tries the file.encoding property and then the
     * platform default.
     */
    void flushBytes() {
        if (pendingBytes.size() <= 0) {
            return;
        }
        byte[] ba = new byte[pendingBytes.size()];
        for (int i = 0; i < pendingBytes.size(); i++) {
            ba[i] = (byte) pendingBytes.elementAt(i);
        }
        if (codePage == 0) {
            codePage = 1252;
        }
        String sb = "";
        try {
            sb = new String(ba, "Cp" + codePage);
        } catch (UnsupportedEncodingException e) {
            BaseUtils.printStackTrace(e);
            try {
                String defaultCharset = SecurityUtils.getSystemProperty("file.encoding");
                String charset = new CharEncoding(defaultCharset).toString();
                sb = new String(ba, charset);
            } catch (UnsupportedEncodingException e1) {
                BaseUtils.printStackTrace(e1);
                sb = new String(ba);
            }
        }
        for (int i = 0; i < sb.length(); i++) {
            text.append(sb.charAt(i));
        }
        pendingBytes.clear();
    }

    /**
     * Same flush logic as emitChar, but the byte is buffered for later decoding. Bytes already
     * buffered are flushed inside the branch so they print with the old formatting.
     */
    void handleRawByte(int i) throws LayoutException, ReportException {
        // flush if needed
        if (needsFlush()) {
            flushBytes(); // check if any pending bytes exist
            if (text.length() > 0) {
                pendingFlush = false;
                flushText();
                text.setLength(0);
            }
            restoreState();
            pendingFlush = false;
        }

        if (group.skipCount > 0) {
            group.skipCount--;
        } else {
            pendingBytes.addElement(i);
        }

        // The byte is tested as a char, so only the whitespace values of the single-byte range
        // count as blank.
        if (!group.isIgnored() && !Character.isWhitespace((char) i)) {
            group.setGroupType(-1);
        }
    }

    private boolean needsFlush() {
        // A flush happens only when one is pending, the group is of type 1 or -1, and its
        // formatting differs from that of the buffered text.
        return pendingFlush && (group.groupType == 1 || group.groupType == -1) && stateChanged();
    }

    /**
     * Takes the paragraph style from the group but the text style from the handler's current
     * fields, which still describe the buffered text.
     */
    private void flushText() throws LayoutException, ReportException
    {
        if (group != null) {
            sink.setParagraphStyle(group.getParagraphStyle());
        }
        flushBytes();
        String str = text.toString();
        FontStyleKey run = createRun(resolver, str, null);
        sink.setTextStyle(run);
        try {
            sink.printText(str);
        } catch (Throwable t) {
            if (t instanceof LayoutException) {
                // The flush is marked pending again before rethrowing, while the finally block
                // still clears the buffer.
                setPendingFlush(true);
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace(t);
        } finally {
            text.setLength(0);
        }
    }

    void setPendingFlush(boolean pendingFlush) {
        this.pendingFlush = pendingFlush;
    }

    /**
     * Write out the retained text.
     *
     * @throws LayoutException
     */
    private void finishParse() throws LayoutException {
        // Prints leftover text and then any list still open; only a LayoutException is passed on.
        try {
            if (text.length() > 0) {
                flushText();
            }
            flushLists();
        } catch (Throwable t) {
            if (t instanceof LayoutException) {
                text.setLength(0);
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Inside a list-text group, the buffered text becomes the label of a list item added to the
     * tree instead of being printed. Otherwise the text and any open list are printed before the
     * paragraph break.
     */
    void endParagraph() throws LayoutException {
        try {
            if (group.listText) {
                storeListText();
                text.setLength(0);
                addListItem();
            } else {
                if (text.length() > 0 || pendingBytes.size() > 0) {
                    flushText();
                }
                if (listTop != null) {
                    flushLists();
                }
            }
            sink.newParagraph(styleIndex);
            sink.getCurrentLine().setParagraphEnd(true);
        } catch (Throwable t) {
            if (t instanceof LayoutException) {
                text.setLength(0);
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Performs the same steps as endParagraph: text or a list item is flushed, then a paragraph
     * ends.
     */
    void endGroupBlock() throws LayoutException {
        try {
            if (group.listText) {
                storeListText();
                text.setLength(0);
                addListItem();
            } else {
                if (text.length() > 0 || pendingBytes.size() > 0) {
                    flushText();
                }
                if (listTop != null) {
                    flushLists();
                }
            }
            sink.newParagraph(styleIndex);
            sink.getCurrentLine().setParagraphEnd(true);
        } catch (Throwable t) {
            if (t instanceof LayoutException) {
                text.setLength(0);
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Returns true when the symbol is fully handled. Quote switches to STATE_HEX so the main loop
     * decodes the next two characters, and escaped braces and backslashes are printed as text.
     */
    private boolean handleSymbol(char l) throws LayoutException, ReportException {
        switch (l) {
            case '|': // ignore
            case '_': // ignore
            case '-':
            case '~':
            case ':':
                return true;
            case '*':
                return false;
            case '\'':
                state = STATE_HEX;
                return true;
            case '{':
            case '}':
            case '\\':
                emitChar(l);
                return true;
            default:
                return false;/* ignore */
        }

    }

    /**
     * Kind 22 becomes 0 once any numbering definition exists. Kind 10 marks the group ignorable
     * and restores the group's parse state. In an ignorable group an unknown word (-1) applies
     * kind 0. Words with a kind below -1, words in ignored groups and words the group rejects all
     * go to unhandledControl.
     */
    private void handleControl(int value, boolean hasedOf) throws LayoutException, ReportException {
        String s = controlWord.toString();
        int key = RtfKeyword.getKind(s);
        if (key == 22 && (numeration != null || numerationList != null && numerationList.size() != 0)) {
            key = 0;
        }
        if (key >= -1 && !group.isIgnored()) {
            if (key == 10) {
                group.ignorable = true;
                state = group.state;
                return;
            } else if (group.ignorable && key == -1) {
                group.apply(0, 0, false);
                return;
            } else if (applyControl(key, value, hasedOf)) {
                return;
            }
        }
        // pass the control words that are not applied to the group
        group.unhandledControl(s, value, hasedOf);
    }

    /**
     * Stores the style of a list level.
     *
     * @param numState the list style
     */
    void addListLevel(int numState) {
        // Levels are appended in order, and createRun later indexes them with listIndex.
        listLevels.addElement(numState);
    }

    /**
     * A zero font size is replaced by the base size, and that replacement persists. The item style
     * comes from listLevels at listIndex, and a bullet element supplies its own font name, style,
     * size and text.
     */
    private FontStyleKey createRun(ReportRenderer resolver, String text, Element2 bullet) throws ReportException {
        int style = currentFlags();
        if (fontSize == 0) {
            fontSize = baseFontSize;
        }

        int itemstyle = 0;
        if (listLevels != null && listLevels.size() != 0) {
            itemstyle = listLevels.elementAt(listIndex);
        }

        LayoutFont font;
        if (bullet != null) {
            font = resolver.getFont(bullet.name, bullet.style, bullet.lineSpacing, bullet.text);
        } else {
            font = resolver.getFont(fontFace, style, fontSize, text);
        }
        this.lastRun = new FontStyleKey(font, itemstyle, style);
        return lastRun;
    }

    /**
     * After this copy, stateChanged returns false until the group's formatting changes again.
     */
    void restoreState() {
        this.fontNumber = group.fontNumber;
        this.fontFace = group.fontFace;
        bold = group.bold;
        underline = group.underline;
        italic = group.italic;
        strike = group.strike;
        fontSize = group.fontSize;
        listIndex = group.getListIndex();
        styleIndex = group.styleIndex;

    }

    /**
     * calculates the style by creating a bit mask.
     *
     * @return current flags
     */
    int currentFlags() {
        // Bit mask: bold 1, underline 2, italic 4, strike 8; for example, bold with italic gives
        // 5.
        int flags = 0;
        if (bold) {
            flags = 1;
        }
        if (underline) {
            flags |= 2;
        }
        if (italic) {
            flags |= 4;
        }
        if (strike) {
            flags |= 8;
        }
        return flags;
    }

    /**
     * Testing whether the text state of the current group differs from the current state
     *
     * @return true if yes
     */
    private boolean stateChanged() {
        // Compares all nine formatting fields with the group; the face test uses the local equals,
        // so two null faces count as different.
        return fontNumber != group.fontNumber
                || !equals(fontFace, group.fontFace)
                || bold != group.bold
                || underline != group.underline
                || italic != group.italic
                || strike != group.strike
                || fontSize != group.fontSize
                || listIndex != group.getListIndex()
                || styleIndex != group.styleIndex;
    }

    private boolean equals(String s1, String s2) {
        // False when either value is null, unlike Objects.equals.
        return s1 != null && s2 != null && s1.equals(s2);
    }

    /**
     * Looks up the key "f" plus the id, so id 3 uses "f3". With id -1 or no entry, the family is
     * left unchanged.
     */
    void applyFontFamily() {
        if (fontId != -1) {
            String item = "f" + fontId;
            FontEntry fd = fonts.get(item);
            if (fd != null) {
                fontFamily = fd.getFontName();
            }
        }
    }

    void appendSpaces() {
        // Appends exactly four blanks to the buffer.
        for (int h = 0; h < 4; h++) {
            text.append((char) 32);
        }
    }

    @Override
    public boolean isFinished() {
        // Returns true while any text is still buffered.
        return text.length() > 0;
    }

    /************************************
     * Adds the current list item to the list levels
     ************************************/
    private void addListItem() throws LayoutException {
        // Fills listItem and then places it in the tree. The first item must be at level 0. A
        // level-0 item from another source flushes the old list and starts a new one. A deeper
        // item adds one nested container per level, and a shallower item climbs through
        // parent.owner.
        group.prepareListItem();
        Element2 item = listItem;
        if (listRoot == null) {
            // root element - doc start
            if (item.level != 0) {
                throw new RuntimeException("list element level != 0 :" + item.level);
            }
            int t = getNumerationType(0);
            listRoot = new ElementContainer(null, item.sourceIndex, t);
            listTop = listRoot;
        } else if (listRoot.sourceIndex != item.sourceIndex && listRoot.level == 0 && item.level == 0) {
            flushLists();
            // new list - doc start
            int t = getNumerationType(0);
            listRoot = new ElementContainer(null, item.sourceIndex, t);
            listTop = listRoot;
        } else if (item.level > listRoot.level) {
            while (item.level > listRoot.level) {
                Element2 last = listRoot.lastElement();
                if (last == null) {
                    // A level jump with no item above it gets an empty placeholder element, so the
                    // nested list still has a parent.
                    last = listRoot.addNewElement();
                }
                int t = last.level + 1;
                listRoot = new ElementContainer(last, item.sourceIndex, t);
            }
        } else if (item.level < listRoot.level) {
            while (listRoot.level > item.level) {
                Element2 pe = listRoot.parent;
                if (pe == null) {
                    // Without a parent element the climb stops at the outermost container.
                    listRoot = listTop;
                    break;
                }
                listRoot = pe.owner;
            }
        }
        listRoot.addElement(item);
    }

    /**
     * Emits pending paragraph breaks, prints the whole tree from the top, then clears both
     * pointers so the next item starts a new list.
     */
    private void flushLists() throws LayoutException {
        while (pendingGroupEnds > 0) {
            pendingGroupEnds--;
            sink.newParagraph(styleIndex);
            sink.getCurrentLine().setParagraphEnd(true);
        }
        emitList(listTop);
        listRoot = null;
        listTop = null;
    }

    /**
     * Depth-first output: listDepth rises while the container's items and their children are
     * printed. Any error is printed and not rethrown.
     */
    private void emitList(ElementContainer currentList) throws LayoutException {
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        try {
            sink.setList(currentList.type, ++listDepth, true);
            for (int i = 0; i < currentList.size(); i++) {
                Element2 listItem = currentList.elementAt(i);
                emitListItem(listItem, i, currentList.type);
            }
            sink.setList(currentList.type, --listDepth, false);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Items are numbered from 1. Empty items print nothing, but their nested list is still
     * emitted.
     */
    private void emitListItem(Element2 item, int index, int type) throws LayoutException {
        if (!item.empty) {
            try {
                sink.setListDepth(listDepth);
                sink.startListItem(index + 1, type, listDepth);
                FontStyleKey run = createRun(resolver, item.text, item);
                if (run == null) {
                    BaseUtils.error("rtf parser: fontContext==null");
                }
                sink.setTextStyle(run);
                sink.printText(item.text);
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }

        }
        emitList(item.child);
    }

    /**
     * Starts a new numeration definition of the RTF list tables.
     */
    void newNumeration() {
        // Each call appends a fresh definition and makes it current, so setNumerationValue and the
        // other setters write into it.
        numeration = new ListState();
        if (numerationList == null) {
            numerationList = new ObjectList();
        }
        numerationList.addElement(numeration);

    }

    /**
     * Only command 202 is handled; it stores the list id that applyNumerationStart matches
     * against.
     */
    void setNumerationId(int command, int val) {
        switch (command) {
            case 202:
                numeration.listId = val;
                break;
        }
    }

    /**
     * Writes into the slot of currentLevel, so a level from 0 to 8 must be selected first; the
     * initial -1 would throw.
     */
    void setNumerationValue(int command, int val) {
        switch (command) {
            case 3:
            case 33:
                numeration.numerationStarts[numeration.currentLevel] = val;
                break;

            case 5:
                numeration.numerationIndents[numeration.currentLevel] = val;
                break;

            case 36:
            case 37:
                numeration.numerationTypes[numeration.currentLevel] = mapNumerationType(val);
                break;
        }
    }

    /**
     * Only command 300 changes anything. The code marked as bullet turns the level into type 0
     * only from a default or general bullet type and throws for any other type. Unknown characters
     * only log a warning.
     */
    void setBulletChar(int command, int bullet) {
        switch (command) {
            case 300:
                switch (bullet) {
                    case -3929:
                    case 57354:
                        numeration.numerationTypes[numeration.currentLevel] = 1;
                        break;
                    case -3913:
                    case 8226:// bullet
                        if (numeration.numerationTypes[numeration.currentLevel] == DEFAULT_BULLET_TYPE ||
                                numeration.numerationTypes[numeration.currentLevel] == GENERAL_BULLET_TYPE) {
                            numeration.numerationTypes[numeration.currentLevel] = 0;
                        } else {
                            throw new RuntimeException("numeration type not allowed here: " +
                                    numeration.numerationTypes[numeration.currentLevel]);
                        }
                        break;
                    default:
                        BaseUtils.warning("rich text parser unicode character not recognized " + bullet);
                }
                break;
        }
    }

    /**
     * types of List item label
     *
     * @param type the RTF level numbering type
     * @return the list type
     */
    private static int mapNumerationType(int type) {
        // Maps an RTF level numbering type to a list type; unlisted values give SQUARE. For
        // example, 1 gives 6, which toNumerationType turns into ROMAN_U.
        int numType = SQUARE;
        switch (type) {
            case 0:
                numType = 5;
                break;
            case 1:
                numType = 6;
                break;
            case 2:
                numType = 7;
                break;
            case 3:
                numType = 8;
                break;
            case 4:
                numType = 9;
                break;
            // ignore ordinal, cardinal text
            case 5:
            case 6:
            case 7:
                numType = 5;
                break;
            case 14:
            case 15:
                numType = 9;
                break;
            case 18:
                numType = 2;
                break;
            case 23:
                numType = -1;
                break;
        }
        return numType;
    }

    /**
     * Converts a list type to a numeration type
     *
     * @param type the list type
     * @return the numeration type
     */
    public static int toNumerationType(int type) {
        // Turns list types 1, 2 and 5 to 9 into the public codes; anything else, including 0,
        // gives DISK.
        int rc = DISK;
        switch (type) {
            case 1:
                rc = SQUARE;
                break;
            case 2:
                rc = CIRCLE;
                break;
            case 5:
                rc = ARABIC;
                break;
            case 6:
                rc = ROMAN_U;
                break;
            case 7:
                rc = ROMAN_L;
                break;
            case 8:
                rc = ALPHA_U;
                break;
            case 9:
                rc = ALPHA_L;
                break;
        }
        return rc;
    }

    /**
     * save the text of the list item label
     */
    private void storeListText() {
        // Copies the buffered text as the label of the item being built; endParagraph then clears
        // the buffer.
        if (listItem != null) {
            listItem.text = text.toString();
        }
    }

    /**
     * Falls back to ARABIC when no definition is selected or the level lies beyond the type array.
     */
    private int getNumerationType(int level) {
        if (numeration == null) {
            if (BaseUtils.isWarn()) {
                BaseUtils.warning("rich text 6.0 found");
            }
            return ARABIC;
        }

        if (numeration.numerationTypes == null || numeration.numerationTypes.length <= level) {
            return ARABIC;
        }

        return numeration.numerationTypes[level];
    }

    /**
     * read id of the numeration format for the following list
     *
     * @param command - command for the numeration id
     * @param val     - id (count) to set
     */
    void setNumerationParam(int command, int val) {

        // Command 201 sets the start and command 202 sets the id, which applyNumerationStart then
        // uses.
        switch (command) {
            case 201:
                numerationStart = val;
                break;
            case 202:
                numerationId = val;
                break;
        }
    }

    /**
     * Numbering definition with nine level slots for type, start, indent, level text and level
     * font.
     */
    static class ListState {
        int[] numerationTypes;
        int[] numerationStarts;
        int[] numerationIndents;

        int[][] levelTexts;
        int[][] levelFonts;

        /**
         * Stays -1 until a level is chosen, so the value setters need a level set first.
         */
        int currentLevel = -1;
        int listId;

        /**
         * Set by applyNumerationStart and matched by selectNumeration.
         */
        int listNumber;

        ListState() {
            numerationTypes = new int[9];
            numerationStarts = new int[9];
            numerationIndents = new int[9];

            levelTexts = new int[9][];
            levelFonts = new int[9][];
        }
    }

    /**
     * Sets the list number of all numerations with the current numeration id.
     */
    void applyNumerationStart() {
        // Every definition whose listId equals numerationId gets the start value, so duplicates
        // all receive it.
        if (numerationList == null) {
            BaseUtils.error("Numeration not saved");
            return;
        }

        for (int i = 0; i < numerationList.size(); i++) {
            ListState s = (ListState) numerationList.elementAt(i);
            if (s.listId == numerationId) {
                s.listNumber = numerationStart;
            }
        }
    }

    /**
     * activate the numeration with the given list number
     */
    void selectNumeration(int numberList) {
        // Keeps the current definition if it already has this number; otherwise it takes the first
        // match. If nothing matches, it logs an error and the selection is unchanged.
        if (numerationList == null) {
            BaseUtils.error("numeration list not found");
            return;
        }

        if (numeration != null && numeration.listNumber == numberList) {
            return;
        }

        for (int i = 0; i < numerationList.size(); i++) {
            ListState s = (ListState) numerationList.elementAt(i);
            if (s.listNumber == numberList) {
                numeration = s;
                return;
            }
        }

        BaseUtils.error("numeration not found: " + numberList);
    }

    void initGuard() {
        if (guard == null) {
            guard = new ParseGuard();
        } else {
            guard.init();
        }
    }

    void finishGuard() {
        if (guard != null) {
            guard.finish();
        }
    }

    /**
     * Clears the picture buffer; from here on, hex pairs go into it until endPicture restores
     * STATE_NORM.
     */
    void startPictureData() {
        pict.data.setLength(0);
        state = STATE_BIN_HEX;
    }

    /**
     * The existing picture is kept only when a Win95 variant follows a started W97 one, so both
     * variants share one picture; any other begin resets all fields.
     */
    void beginPicture(boolean isWin95) {
        if (pict == null) {
            pict = new PictureState();
        } else if (!isWin95 || !pict.isW97) {
            pict.reset();
        }

        if (isWin95) {
            pict.isW95 = true;
            pict.data.setLength(0);
        } else {
            pict.isW97 = true;
        }
    }

    /**
     * The W97 variant is only marked done. The Win95 variant decodes the buffer as WMF and sizes
     * it from the goal size and scale, for example 1440 * 100 / 1500 = 96. Without a goal size,
     * the picture size divided by 15 is used.
     */
    void endPicture(boolean isWin95) {
        if (pict == null) {
            BaseUtils.error("rtf parser: no current picture found");
            return;
        }
        // check
        if (!isWin95) {
            if (!pict.isW97 || pict.w97Done) {
                BaseUtils.error("rtf parser: picture format w97 expected; found " + pict.isW97 + " : " + pict.w97Done);
                return;
            }
            pict.w97Done = true;
        } else {
            if (!pict.isW95 || pict.w95Done) {
                BaseUtils.error("rtf parser: picture format w95 expected; found " + pict.isW95 + " : " + pict.w95Done);
                return;
            }
            // create image
            byte[] buf = pict.data.toByteArray();
            WmfImage wmf = new WmfImage(buf, 0, buf.length);

            int width = 0;
            int height = 0;
            // scaled:
            if (pict.goalWidth != 0 && pict.goalHeight != 0) {
                width = pict.goalWidth * pict.scaleX / 1500;
                height = pict.goalHeight * pict.scaleY / 1500;
            } else {
                width = pict.picWidth / 15;
                height = pict.picHeight / 15;
            }

            Image im = wmf.getImage(width, height);

            try {
                sink.printImage(im, -1, -1, 0);
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }
            pict.w95Done = true;
        }

        state = STATE_NORM;
    }

    /**
     * Commands 411 to 416 set picture width, height, goal width, goal height and horizontal and
     * vertical scale.
     */
    void setPictureField(int command, int value) {
        switch (command) {
            case 411:
                pict.picWidth = value;
                break;
            case 412:
                pict.picHeight = value;
                break;
            case 413:
                pict.goalWidth = value;
                break;
            case 414:
                pict.goalHeight = value;
                break;
            case 415:
                pict.scaleX = value;
                break;
            case 416:
                pict.scaleY = value;
                break;
        }
    }

    /**
     * Tracks whether the guard has been closed; init reopens it.
     */
    static class ParseGuard {
        boolean closed = false;

        void init() {
            closed = false;
        }

        void finish() {
            if (!closed) {
                closed = true;
            }
        }
    }

    /**
     * Scale values start at 100, and reset restores them to 100.
     */
    static class PictureState {
        boolean isW97 = false;
        boolean w97Done = false;

        boolean isW95 = false;
        boolean w95Done = false;

        int picWidth;
        int picHeight;

        int scaleX = 100;
        int scaleY = 100;

        int goalWidth;
        int goalHeight;

        BinaryWriter data = new BinaryWriter();

        void reset() {
            isW97 = false;
            w97Done = false;

            isW95 = false;
            w95Done = false;

            picWidth = 0;
            picHeight = 0;

            scaleX = 100;
            scaleY = 100;

            goalWidth = 0;
            goalHeight = 0;

            data.setLength(0);
        }
    }

    /**
     * Prints the given text in the current style without parsing RTF. Leading blanks are removed
     * and their count stored, so "  ab" prints "ab" with leadingSpaces 2.
     */
    @Override
    public void layoutElementWithText(LayoutContext target, ReportRenderer resolver, String text)
            throws LayoutException {
        try {
            FontStyleKey run = createRun(resolver, text, null);
            target.setTextStyle(run);

            int i = 0;
            int len = text.length();
            // skip leading blanks
            while (i < len && text.charAt(i) == ' ') {
                i++;
            }

            text = text.substring(i);

            target.leadingSpaces = i;
            target.printText(text);

        } catch (Throwable t) {
            if (t instanceof LayoutException) {
                this.text.setLength(0);
                throw (LayoutException) t;
            }
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Maps the characters from code 128 to 159 of the Windows-1252 code page to Unicode.
     *
     * @param c the character
     * @return the mapped character
     */
    static char mapCp1252(char c) {
        // Only bytes 128 to 159 are replaced; for example, 0x93 gives index 19 and the table value
        // 0x201c.
        if (c < 160 && c >= 128) {
            c = (char) (cp1252Map[((int) c) - 128]);
        }
        return c;
    }

    /**
     * Returns the field itself, so entries added by callers are seen by handleByte and
     * applyFontFamily.
     */
    Hashtable<String, FontEntry> getFonts() {
        return fonts;
    }

    /**
     * Turns on the font-table lookup in handleByte.
     */
    void setFontTableMode(boolean fontTableMode) {
        this.fontTableMode = fontTableMode;
    }

}
