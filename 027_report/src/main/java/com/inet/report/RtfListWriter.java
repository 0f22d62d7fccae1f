package com.inet.report;

import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.RichTextParser;
import com.inet.report.util.ByteWriter;

/**
 * Writes RTF list definitions.
 */
public final class RtfListWriter {
    /**
     * The maximal count of nested list levels
     */
    private static final int MAX_LEVEL_COUNT = 9;
    /**
     * Flag which levels are defined
     */
    private boolean[] defined;
    /**
     * The level types
     */
    private int[] levelTypes;
    /**
     * The bullet positions for each level
     */
    private int[] firstIndents;
    /**
     * The text positions for each level
     */
    private int[] textPositions;
    /**
     * The list style ID
     */
    int listStyleId;
    /**
     * The list ID used by the override
     */
    int overrideId;
    /**
     * Provides the font indexes used to write the list
     */
    RendererRtf fontTable;
    /**
     * The base Position
     */
    int basePos;
    /**
     * When true, writeLevel prints the whole byte writer content so far to standard out after each
     * level.
     */
    static boolean debug = false;
    /**
     * Font ID for each level.
     */
    private int[] fontIds;
    /**
     * Use a simple list, no hybrid list.
     */
    private boolean simple = false;
    /**
     * If this is true, every level text is written with its own length and number position,
     * otherwise the texts of all previous levels are written.
     */
    private boolean useTextRef = true;
    /**
     * The level text of every level.
     */
    private byte[][] levelTexts;
    /**
     * The text lengths per level
     */
    private int[] textLengths;
    /**
     * The position of the number in the level text.
     * <br>
     * If this is 0, no number is used (like bullets).
     */
    private int[] numberLengths;

    /**
     * Creates a writer for one list.
     * @param id
     * @param basePos
     * @param fontTable
     */
    RtfListWriter(int id, int basePos, final RendererRtf fontTable) {
        super();
        this.fontTable = fontTable;
        this.basePos = basePos;
        this.listStyleId = id;
        // different numbers for list id and override
        this.overrideId = id + 10;

        this.defined = new boolean[RtfListWriter.MAX_LEVEL_COUNT]; // defined, true when a level is defined
        this.levelTypes = new int[RtfListWriter.MAX_LEVEL_COUNT]; // type, only used if defined is true
        this.firstIndents = new int[RtfListWriter.MAX_LEVEL_COUNT]; // first line indent, x position
        this.textPositions = new int[RtfListWriter.MAX_LEVEL_COUNT]; // following line indent
        this.levelTexts = new byte[RtfListWriter.MAX_LEVEL_COUNT][];
        this.textLengths = new int[RtfListWriter.MAX_LEVEL_COUNT];
        this.numberLengths = new int[RtfListWriter.MAX_LEVEL_COUNT];
        this.fontIds = new int[RtfListWriter.MAX_LEVEL_COUNT];

        // -1 marks a position not yet set; the first setBulletPosition or writeTextPosition call
        // for the level stores it.
        for (int i = 0; i < RtfListWriter.MAX_LEVEL_COUNT; i++) {
            this.defined[i] = false;
            this.firstIndents[i] = -1; // not defined
            this.textPositions[i] = -1; // not defined
            this.fontIds[i] = -1; // not used
        }
    }

    /**
     * To define the RTF List Level.
     * @param type       The list type of the level
     * @param levelCount The 1-based level
     */
    final void defineLevel(int type, int levelCount) {
        // levelCount is 1-based and must be 1 to 9; the first definition of a level wins and later
        // ones are ignored.
        if (this.defined[levelCount - 1]) {
            return;
        }
        int rtfType = RichTextParser.getListType(type);
        this.levelTypes[levelCount - 1] = rtfType;
        this.defined[levelCount - 1] = true;
    }

    final void setBulletPosition(int xpos, int level) {
        if (xpos < 0) {
            if (ReportViewerSupport.isWarningEnabled()) {
                ReportViewerSupport.logError("bullet position x=" + xpos);
            }
            xpos = 0;
        }
        // Positions are stored relative to basePos. A later different position is logged, but the
        // first value is kept.
        if (this.firstIndents[level - 1] == -1) {
            this.firstIndents[level - 1] = xpos - this.basePos;
        } else if (this.firstIndents[level - 1] != xpos - this.basePos && ReportViewerSupport.isWarningEnabled()) {
            ReportViewerSupport.logError("bullet position x=" + xpos + "<> xpos=" + this.basePos + '+' + this.firstIndents[level - 1]);
        }
    }

    /**
     * @param xpos  The textposition
     * @param level The List Level
     * @param hrb   Bytestream to RTF
     */
    final void writeTextPosition(int xpos, int level, ByteWriter hrb) {
        if (xpos < 0) {
            if (ReportViewerSupport.isWarningEnabled()) {
                ReportViewerSupport.logError("text position x=" + xpos);
            }
            xpos = 0;
        }
        if (this.textPositions[level - 1] == -1) {
            this.textPositions[level - 1] = xpos - this.basePos;
        } else if (level < this.textPositions.length && this.textPositions[level] != xpos && ReportViewerSupport.isWarningEnabled()) {
            ReportViewerSupport.logError("bullet position x=" + xpos + "<> xPos=" + this.basePos + '+' + this.textPositions[level]);
        }
        int leftPos = this.textPositions[level - 1];
        // Both values are relative to basePos, so a bullet at 100 and text at 400 with basePos 100
        // give \fi-300 and \li300.
        int indent = this.firstIndents[level - 1] - leftPos;
        hrb.write(ReportViewerSupport.stringToBytes("\\fi"));
        hrb.writeNumber(indent); // indent of the first line, relative to \\li
        hrb.write(ReportViewerSupport.stringToBytes("\\li"));
        hrb.writeNumber(leftPos); // x pos of all other lines (line indent)
        // define first tab at left pos
        hrb.write(ReportViewerSupport.stringToBytes("\\tx"));
        hrb.writeNumber(leftPos);
        hrb.write(ReportViewerSupport.stringToBytes("\\ls"));
        hrb.writeNumber(this.listStyleId);
        hrb.write(ReportViewerSupport.stringToBytes("\\ilvl"));
        hrb.writeNumber(level - 1);
    }

    final void writeLevelLabel(LayoutContext ctx, int level, ByteWriter hrb) {
        hrb.write(ReportViewerSupport.stringToBytes("{\\listtext\\pard\\plain "));
        int type = this.levelTypes[level - 1];
        boolean isNumbered = RtfListWriter.isNumberedLevel(type);
        if (isNumbered) {
            // Numbered levels print the current context number and a period, for example "3.".
            hrb.write(ReportViewerSupport.stringToBytes(ReportViewerSupport.formatPageNumber(ctx.getNumber(), ctx.getNumberFormat()) + "."));
        } else {
            switch (type) {
                case 18: {
                    // bullet style 'o'
                    hrb.write(ReportViewerSupport.stringToBytes("o"));
                    break;
                }
                case -2: {
                    // Wingdings bullet as Unicode escape
                    hrb.write(ReportViewerSupport.stringToBytes("\\u-3929 ?;"));
                    break;
                }
                default: {
                    // the default bullet style
                    hrb.write(ReportViewerSupport.stringToBytes("\\u-3913 ?;"));
                    break;
                }
            }
        }
        hrb.write(ReportViewerSupport.stringToBytes("\\tab}\\plain\\ql"));
    }

    /**
     * Undefined levels copy the type of the nearest defined level above; if none is defined they
     * get type 0.
     */
    final void writeListBody(ByteWriter hrb) {
        // undefined levels get the type of the previous level
        int lastType = 0;
        for (int i = 0; i < RtfListWriter.MAX_LEVEL_COUNT; i++) {
            if (this.defined[i]) {
                lastType = this.levelTypes[i];
            } else {
                this.levelTypes[i] = lastType;
                if (ReportViewerSupport.isWarningEnabled()) {
                    ReportViewerSupport.logError("(0-based) level " + i + " is not defined");
                }
            }
        }
        buildLevelTexts();
        writeListHeader(hrb); // \list...
        for (int i = 0; i < RtfListWriter.MAX_LEVEL_COUNT; i++) {
            writeLevel(i, hrb);
        }
        writeListFooter(hrb); // }
    }

    /**
     * This creates a list override that points to the List style.
     * @param byteWriter
     */
    final void writeListOverride(final ByteWriter byteWriter) {
        byteWriter.write(ReportViewerSupport.stringToBytes("{\\listoverride\\listid"));
        byteWriter.writeNumber(this.overrideId);
        byteWriter.write(ReportViewerSupport.stringToBytes("\\listoverridecount0\\ls"));
        byteWriter.writeNumber(this.listStyleId);
        byteWriter.write('}');
    }

    /**
     * Builds the level text, its length and the number position for every level.
     */
    private void buildLevelTexts() {
        ByteWriter hrb = new ByteWriter();
        for (int i = 0; i < RtfListWriter.MAX_LEVEL_COUNT; i++) {
            // The prefix is always null here, so every level text begins at position 0.
            final String prefix = getListPrefix();
            String suffix = RtfListWriter.getLevelSuffix(this.levelTypes[i]);
            int pos = 0;
            boolean isNumbered = RtfListWriter.isNumberedLevel(this.levelTypes[i]);
            hrb.setSize(pos);
            if (prefix != null) {
                hrb.write(ReportViewerSupport.stringToBytes(prefix));
                pos += prefix.length();
            }
            if (isNumbered) {
                // position of the level number
                this.numberLengths[i] = pos + 1;
                writeHexByte(hrb, i);
            } else {
                // no number, write the bullet character
                this.numberLengths[i] = 0;
                switch (this.levelTypes[i]) {
                    case 18: {
                        // bullet style 'o'
                        hrb.write(ReportViewerSupport.stringToBytes("o"));
                        break;
                    }
                    case -2: {
                        // Wingdings bullet as Unicode escape
                        hrb.write(ReportViewerSupport.stringToBytes("\\u-3929 ?;"));
                        break;
                    }
                    default: {
                        // the default bullet style
                        hrb.write(ReportViewerSupport.stringToBytes("\\u-3913 ?;"));
                        break;
                    }
                }
            }
            // Counts the one character taken by the number placeholder or the bullet, even though
            // escaped bullets write more bytes.
            pos++;
            if (suffix != null) {
                hrb.write(ReportViewerSupport.stringToBytes(suffix));
                pos += suffix.length();
            }
            // Example: a numbered level gives the placeholder plus ".", length 2 and number
            // position 1.
            this.textLengths[i] = pos;
            this.levelTexts[i] = hrb.toByteArray();
        }
    }

    private void writeListHeader(final ByteWriter byteWriter) {
        byteWriter.write(ReportViewerSupport.stringToBytes("{\\list"));
        if (this.simple) {
            byteWriter.write(ReportViewerSupport.stringToBytes("\\listsimple"));
        } else {
            byteWriter.write(ReportViewerSupport.stringToBytes("\\listhybrid"));
        }
    }

    private void writeLevel(int levelCount, ByteWriter byteWriter) {
        int type = this.levelTypes[levelCount];
        int nfc;
        // Types -1 and -2 are bullets and use format 23; all other types are written unchanged.
        if (type == -1 || type == -2) {
            nfc = 23; // bullet level
        } else {
            nfc = type;
        }
        byteWriter.write(ReportViewerSupport.stringToBytes("{\\listlevel\\levelnfc"));
        byteWriter.writeNumber(nfc);
        byteWriter.write(ReportViewerSupport.stringToBytes("\\levelnfcn"));
        byteWriter.writeNumber(nfc);
        byteWriter.write(ReportViewerSupport.stringToBytes("\\leveljc"));
        byteWriter.writeNumber(0); // leveljustify, left aligned
        byteWriter.write(ReportViewerSupport.stringToBytes("\\leveljcn"));
        byteWriter.writeNumber(0); // 0==left, 1==center, 2==right
        byteWriter.write(ReportViewerSupport.stringToBytes("\\levelstartat1"));
        byteWriter.write(ReportViewerSupport.stringToBytes("{\\leveltext"));
        if (this.useTextRef) {
            // write the length followed by the text of the current level
            RtfListWriter.writeHexByte(byteWriter, this.textLengths[levelCount]);
            byteWriter.write(this.levelTexts[levelCount]);
            // write the end of the \\leveltext (;)
            byteWriter.write(ReportViewerSupport.stringToBytes(";}{\\levelnumbers"));
            // and write the position of the level number
            RtfListWriter.writeHexByte(byteWriter, this.numberLengths[levelCount]);
            // write the end group of the \\levelnumbers
            byteWriter.write(ReportViewerSupport.stringToBytes(";}"));
        } else {
            int lengthSum = 0;
            for (int i = 0; i <= levelCount; i++) {
                lengthSum += this.textLengths[i];
            }
            // write out the total length of the text
            RtfListWriter.writeHexByte(byteWriter, lengthSum);
            ByteWriter postText = new ByteWriter();
            lengthSum = 0;
            postText.write(ReportViewerSupport.stringToBytes(";}{\\levelnumbers"));
            for (int i = 0; i <= levelCount; i++) {
                // Writes the text of the current level on each pass, not that of level i.
                byteWriter.write(this.levelTexts[levelCount]);
                RtfListWriter.writeHexByte(byteWriter, lengthSum + this.numberLengths[levelCount]);
                lengthSum += this.textLengths[i];
            }
            // append the start of the \\levelnumbers group
            postText.writeTo(byteWriter);
            // write the end group of the \\levelnumbers
            byteWriter.write(ReportViewerSupport.stringToBytes(";}"));
        }
        boolean isNumbered = RtfListWriter.isNumberedLevel(type);
        if (!isNumbered) {
            // no numbers, use a font that contains the bullet
            String fontName;
            switch (type) {
                case 18: {
                    // bullet style 'o'
                    fontName = "Courier New";
                    break;
                }
                case -2: {
                    // Wingdings bullet
                    fontName = "Wingdings";
                    break;
                }
                default: {
                    // the default bullet style
                    fontName = "Symbol";
                    break;
                }
            }
            // Bullet levels need a font that contains the glyph; the font index comes from the
            // shared RTF font table.
            this.fontIds[levelCount] = this.fontTable.fontIndex(fontName, -1);
            byteWriter.write(ReportViewerSupport.stringToBytes("\\f"));
            byteWriter.writeNumber(this.fontIds[levelCount]);
        }
        byteWriter.write(ReportViewerSupport.stringToBytes("\\fi"));
        byteWriter.writeNumber(this.firstIndents[levelCount] - this.textPositions[levelCount]); // indent of the first line, relative to \\li
        byteWriter.write(ReportViewerSupport.stringToBytes("\\li"));
        byteWriter.writeNumber(this.textPositions[levelCount]); // x pos of all other lines (line indent)
        byteWriter.write(ReportViewerSupport.stringToBytes("\\tx"));
        byteWriter.writeNumber(this.textPositions[levelCount]);
        byteWriter.write('}');
        byteWriter.write('\n');
        if (RtfListWriter.debug) {
            String s = new String(byteWriter.toByteArray());
            System.out.println("LEVEL: " + levelCount + "\n---------------\n" + s);
        }
    }

    private void writeListFooter(ByteWriter byteWriter) {
        byteWriter.write(ReportViewerSupport.stringToBytes("\\listid"));
        byteWriter.writeNumber(this.overrideId);
        byteWriter.write('}');
        byteWriter.write('\n');
    }

    private static void writeHexByte(final ByteWriter byteWriter, int lengthSum) {
        // Values over 255 write nothing, which leaves the length or position byte missing from the
        // output.
        if (lengthSum > 255) {
            ReportViewerSupport.logWarning("rtf export: hex number > 255: " + lengthSum);
            return;
        }
        byteWriter.write(ReportViewerSupport.stringToBytes("\\'"));
        // Pads to two hex digits. Example: 10 gives \'0a and 18 gives \'12.
        if (lengthSum < 16) {
            byteWriter.write('0');
        }
        byteWriter.write(ReportViewerSupport.stringToBytes(Integer.toHexString((lengthSum))));
    }

    private static String getListPrefix() {
        return null;
    }

    private static String getLevelSuffix(int type) {
        String suffix = null;
        switch (type) {
            // Only types 0 to 4 are numbered and get the "." suffix; this matches isNumberedLevel.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                suffix = ".";
            }
        }
        return suffix;
    }

    private static boolean isNumberedLevel(int type) {
        boolean isNumbered;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                isNumbered = true;
                break;
            }
            default: {
                isNumbered = false;
            }
        }
        return isNumbered;
    }
}
