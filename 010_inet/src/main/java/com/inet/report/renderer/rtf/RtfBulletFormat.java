package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.RtfParser;
import com.inet.shared.utils.MemoryStream;

/**
 * This class represents information about a list as specified by the list xpos.
 * It writes the list table entry, the list override entry and the paragraph
 * properties of the list.
 *
 */
class RtfBulletFormat {

    /**
     * Number of levels per list (max. 9)
     */
    private static final int MAX_LEVEL_COUNT = 9;
    /**
     * If true a simple list definition is written, else a hybrid list
     * definition.
     */
    private boolean simpleList = false;
    private boolean fullLevelText = true;
    /**
     * This number is the label that is used in RTF to refer to the list
     */
    private int listId;
    /**
     * This number points to the template for the list in the list table
     */
    private int listTemplateId;
    /**
     * Reference x position for relative positioning. Bullet position = x -
     * x pos of first occurrence
     */
    private int xPosition;
    private FontTable fontTable;
    /**
     * Non-zero when a fixed bullet position was set; then the first indent is
     * written unchanged.
     */
    private int fixedIndent = 0;
    private boolean overrideFlag = false;

    /**
     * Main constructor
     *
     */
    RtfBulletFormat(int listId, int xPos, FontTable fontTable) {
        this.fontTable = fontTable;
        this.xPosition = xPos;
        this.listId = listId;
        // The template id is kept apart from the list id by adding 10, e.g. listId 1 is written as
        // \listid11 in the list table and as \ls1 in paragraphs and the override.
        listTemplateId = listId + 10;
        levelDefined = new boolean[MAX_LEVEL_COUNT];
        levelTypes = new int[MAX_LEVEL_COUNT];
        levelStart = new int[MAX_LEVEL_COUNT];
        firstIndents = new int[MAX_LEVEL_COUNT];
        leftIndents = new int[MAX_LEVEL_COUNT];
        levelText = new byte[MAX_LEVEL_COUNT][];
        levelTextLength = new int[MAX_LEVEL_COUNT];
        levelNumberPos = new int[MAX_LEVEL_COUNT];
        fontIndices = new int[MAX_LEVEL_COUNT];

        // -1 marks "not set yet" for indents, fonts and start values, so a real value of -1 cannot
        // be stored in these arrays.
        for (int i = 0; i < MAX_LEVEL_COUNT; i++) {
            levelDefined[i] = false;
            firstIndents[i] = -1;
            leftIndents[i] = -1;
            fontIndices[i] = -1;
            levelStart[i] = -1;
        }
        overrideFlag = false;
    }

    /**
     * Set true if list is an override
     *
     * @param b
     */
    protected void setOverrideFlag(boolean b) {
        overrideFlag = b;
    }

    /**
     * Returns true if list is an override
     *
     * @return overrideFlag
     */
    protected boolean isOverrideFlag() {
        return overrideFlag;
    }

    /**
     * Set the number-type NFC code for the level, if the level was not defined yet.
     *
     * @param numerationType
     *            numeration code that is mapped to the RTF NFC code
     * @param level
     */
    void setLevelType(int numerationType, int level) {

        // The first type set for a level wins and later calls are ignored. Level is 1-based; 0 or
        // above 9 throws ArrayIndexOutOfBoundsException.
        if (levelDefined[level - 1]) {
            return;
        }

        int newNFCType = RtfParser.mapNumerationCode(numerationType);
        levelTypes[level - 1] = newNFCType;
        levelDefined[level - 1] = true;

    }

    /**
     * @param xpos
     *            position of the bullet
     * @param level
     */
    void setBulletPosition(int xpos, int level) {
        // Negative positions are clamped to 0 with a warning, not rejected.
        if (xpos < 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("bullet position x = " + xpos);
            }
            xpos = 0;
        }
        // Indents are stored relative to the list's reference x, e.g. xPosition 1000 and xpos 1360
        // give 360. A later, different position only warns, and the first value is kept.
        if (firstIndents[level - 1] == -1) {
            firstIndents[level - 1] = xpos - xPosition;

        } else {
            if (firstIndents[level - 1] != xpos - xPosition) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("bullet position x=" + xpos + "<> xpos=" + xPosition + '+'
                            + firstIndents[level - 1]);
                }
            }
        }
    }

    /**
     * get bullet position
     *
     * @param level
     *            RTF nesting level; in the range [1...9]
     * @return Position in (twips)
     */
    int getBulletPosition(int level) {
        // Out-of-range and unset levels both report 0, so a caller cannot tell them from a real
        // indent of 0.
        if (level > 0 && level <= MAX_LEVEL_COUNT) {
            if (firstIndents[level - 1] == -1) {
                return 0;
            }
            return firstIndents[level - 1];
        }
        return 0;
    }

    /**
     * @param xpos
     *            position of the bullet
     * @param level
     * @param flag
     */
    void setFixedBulletPosition(int xpos, int level, int flag) {
        // A flag of 0 makes this a no-op. Unlike setBulletPosition, the position is stored as
        // given, not relative to xPosition. The flag also switches writeParagraphProperties to
        // absolute first indents for every level.
        if (flag != 0) {
            if (firstIndents[level - 1] == -1) {
                firstIndents[level - 1] = xpos;
                fixedIndent = flag;

            } else {
                if (firstIndents[level - 1] != xpos) {
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning("bullet position x = " + xpos + "<> xpos=" + xPosition + '+'
                                + firstIndents[level - 1]);
                    }
                }
            }
        }
    }

    /**
     * Lookup with a side effect: the first unset level is claimed for x. With levels 1 and 2 at 0
     * and 360 and x - xPosition = 720, level 3 becomes 720 and 3 is returned. -1 is returned only
     * when all nine levels are set and none matches.
     */
    int findLevelByPosition(int x) {

        int rtfLevel = -1;
        for (int i = 0; i < firstIndents.length; i++) {
            if (firstIndents[i] == -1) {
                // if the first indent is not set, set it
                firstIndents[i] = x - xPosition;
            }
            if (firstIndents[i] == x - xPosition) {
                // we have found an indent level
                rtfLevel = i + 1;
                break;
            }
        }
        return rtfLevel;
    }

    /**
     * @return the list id
     */
    int getListId() {
        return listId;
    }

    /**
     * @return the reference x position
     */
    int getXPosition() {
        return xPosition;
    }

    /**
     * Write the list paragraph properties before the paragraph text.
     *
     * @param posX
     *            text position
     * @param level
     *            RTF nesting level, range [1...9]
     */
    void writeParagraphProperties(int posX, int level, MemoryStream os) {
        if (posX < 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("text position x=" + posX);
            }
            posX = 0;
        }

        if (leftIndents[level - 1] == -1) {
            leftIndents[level - 1] = (posX - xPosition);
        } else {
            if (level < leftIndents.length && leftIndents[level] != posX) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("bullet position x=" + posX + "<> xPos=" + xPosition + '+' + leftIndents[level]);
                }
            }
        }
        // RTF \fi is relative to \li, so the stored absolute first indent is turned into a
        // difference, e.g. first 0 and left 360 give \fi-360\li360.
        int lft = leftIndents[level - 1];
        int fst = firstIndents[level - 1] - lft;
        if (fixedIndent > 0) {
            // take care of fixed indent
            fst = firstIndents[level - 1];
        }

        // write
        os.write(BaseUtils.getBytes("\\fi"));
        os.writeIntAsString(fst);
        os.write(BaseUtils.getBytes("\\li"));
        os.writeIntAsString(lft);
        // take care of negative values
        os.write(BaseUtils.getBytes("\\tx"));
        os.writeIntAsString(lft);

        // list override index
        os.write(BaseUtils.getBytes("\\ls"));
        os.writeIntAsString(listId);
        // level
        os.write(BaseUtils.getBytes("\\ilvl"));
        // \ilvl is 0-based while level is 1-based.
        os.writeIntAsString(level - 1);
    }

    /**
     * Helper method: Writes the listtext label for this list
     *
     * @param bulletChunk
     *            List chunk containing all bullet information.
     * @param level
     *            RTF nesting level, range [1...9]
     */
    void writeListText(BulletChunk bulletChunk, int level, MemoryStream os) {

        // \listtext holds the already rendered label for readers that do not interpret the list
        // table.
        os.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));

        int type = levelTypes[level - 1];
        // Types 3 and 4 are printed as numbers but do not update the start value.
        if (isNumberedType(type) && type != 3 && type != 4) {
            if (levelStart[level - 1] == -1) {
                // set at denoter starting value
                levelStart[level - 1] = bulletChunk.getValue();
            } else {
                // change starting value to denote smaller value
                levelStart[level - 1] = Math.min(levelStart[level - 1], bulletChunk.getValue());
            }
            // number label followed by a dot
            os.write(BaseUtils
                    .getBytes(ListChunk.formatListNumber(bulletChunk.getValue(), bulletChunk.getIndex()) + "."));
        } else {
            // just denote bullet point
            switch (type) {
            case -2:
                os.write(BaseUtils.getBytes("\\u-3929 ?;"));
                break;
            case 18:
                os.write(BaseUtils.getBytes("o"));
                break;
            default:
                os.write(BaseUtils.getBytes("\\u-3913 ?;"));
            }
        }
        os.write(BaseUtils.getBytes("\\tab}"));
        os.write(BaseUtils.getBytes("\\plain\\ql"));

    }

    /**
     * Checks whether this is a listtype with numbers
     *
     * @param type
     * @return true if numbers are used
     */
    private boolean isNumberedType(int type) {
        boolean isNumbers = false;
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            isNumbers = true;
        }
        return isNumbers;
    }

    void writeListDefinition(MemoryStream os) {

        // fill undefined levels with the type of the previous level
        int newNFC = 0;
        // A level with no type inherits the type of the nearest defined level below it; levels
        // before any defined one get type 0.
        for (int i = 0; i < levelDefined.length; i++) {
            if (!levelDefined[i]) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("(0-based) level " + i + " is not defined");
                }
            } else {
                newNFC = levelTypes[i];
            }
            levelTypes[i] = newNFC;
        }

        // Level texts depend on the types filled in above, so this must run after that loop and
        // before the levels are written.
        buildLevelTexts(); // build formats for list levels
        writeListHeader(os);
        for (int level = 0; level < MAX_LEVEL_COUNT; level++) {
            writeListLevel(level, os);
        }
        writeListFooter(os);

    }

    private void buildLevelTexts() {
        MemoryStream os = new MemoryStream();
        for (int nlevel = 0; nlevel < MAX_LEVEL_COUNT; nlevel++) {
            String prefix = getLevelPrefix(levelTypes[nlevel]);
            String suffix = getLevelSuffix(levelTypes[nlevel]);
            boolean isNumbered = isNumberedType(levelTypes[nlevel]);
            int lPos = 0;
            // One buffer is reused for all levels; it is reset so each level's text holds only its
            // own bytes.
            os.setLength(0);
            if (prefix != null) {
                os.write(BaseUtils.getBytes(prefix));
                lPos += prefix.length();
            }

            if (isNumbered) {
                // Positions are 1-based character indexes into the level text; 0 means the level
                // has no number.
                levelNumberPos[nlevel] = lPos + 1;
                // The placeholder byte is the 0-based level index, so a numbered level 2 gets \'02
                // followed by ".".
                writeHexByte(os, nlevel);
                lPos++;
            } else {
                levelNumberPos[nlevel] = 0;
                // write the bullet character; the matching font is set in the list level

                switch (levelTypes[nlevel]) {
                case -2:
                    os.write(BaseUtils.getBytes("\\u-3929 ?;")); // Wingdings character
                    break;
                case 18:
                    os.write(BaseUtils.getBytes("o"));
                    break;
                default:
                    os.write(BaseUtils.getBytes("\\u-3913 ?;")); // Symbol bullet
                }
                lPos++;
            }
            if (suffix != null) {
                os.write(BaseUtils.getBytes(suffix));
                lPos += suffix.length();
            }
            levelTextLength[nlevel] = lPos;
            levelText[nlevel] = os.toByteArray();

        }
    }

    private void writeListHeader(MemoryStream os) {
        // Write header
        os.write(BaseUtils.getBytes("{\\list"));
        if (simpleList) {
            os.write(BaseUtils.getBytes("\\listsimple"));
        } else {
            os.write(BaseUtils.getBytes("\\listhybrid"));
        }
    }

    private void writeListFooter(MemoryStream os) {
        // Write footer of list table entry
        os.write(BaseUtils.getBytes("\\listid"));
        os.writeIntAsString(listTemplateId);
        os.write('}');

        // add line break
        os.write('\n');

    }

    /*
     * Each list level in the RTF list is constructed like: {\listlevel\
     * levelnfc number\levelnfcn number\leveljcn number
     * \leveljc number\levelstartat number {\leveltext\number ;}
     * {\levelnumbers\number ;} \f number \fi number\li number\tx number }
     */
    private void writeListLevel(int level, MemoryStream os) {

        int levelType = levelTypes[level];
        int nfc;
        // Types -1 and -2 have no RTF number format and are written as NFC 23.
        if (levelType != -1 && levelType != -2) {
            nfc = levelType;
        } else {
            // no number
            nfc = 23;
        }

        int levelAlignment = 0;
        // write beginning
        os.write(BaseUtils.getBytes("{\\listlevel\\levelnfc"));
        os.writeIntAsString(nfc); // non-continuous
        os.write(BaseUtils.getBytes("\\levelnfcn"));
        os.writeIntAsString(nfc); // continuous
        os.write(BaseUtils.getBytes("\\leveljc"));
        os.writeIntAsString(levelAlignment); // non-continuous
        os.write(BaseUtils.getBytes("\\leveljcn"));
        os.writeIntAsString(levelAlignment); // continuous

        // Alternative: "\leveljc2\\leveljcn2" are for center-aligned text
        if (levelStart[level] == -1) {
            os.write(BaseUtils.getBytes("\\levelstartat1"));
        } else {
            os.write(BaseUtils.getBytes("\\levelstartat"));
            os.writeIntAsString(levelStart[level]);
        }

        os.write(BaseUtils.getBytes("{\\leveltext")); // leveltext
        // \leveltext starts with a length byte followed by the text, and \levelnumbers lists where
        // the placeholders sit. For "\'00." this gives length 2 and number position 1.
        if (fullLevelText) {
            // prefix char length
            writeHexByte(os, levelTextLength[level]);
            os.write(levelText[level]);
            // end listlevel definition
            os.write(BaseUtils.getBytes(";}{\\levelnumbers")); // levelnumbers
            writeHexByte(os, levelNumberPos[level]);
            os.write(BaseUtils.getBytes(";}"));
        } else {
            // array for char positions (prefix only)
            int maxLength = 0;
            for (int l = 0; l <= level; l++) {
                maxLength += levelTextLength[l];
            }
            writeHexByte(os, maxLength);
            // put number at end of level text chain
            int nCurPos = 0;
            MemoryStream numbers = new MemoryStream();
            // end level text format
            numbers.write(BaseUtils.getBytes(";}{\\levelnumbers")); // levelnumbers
            for (int l = 0; l <= level; l++) {
                // write the prefix for individual level
                os.write(levelText[level]);
                // add positions for the top level number
                writeHexByte(os, nCurPos + levelNumberPos[level]);
                nCurPos += levelTextLength[l];
            }
            numbers.writeTo(os);
            try {
                numbers.close();
            } catch (Throwable t2) {
            }
            // end list number space
            os.write(BaseUtils.getBytes(";}"));
        }

        // use specific fonts for bullets: Wingdings, Courier New for "o", else Symbol
        if (!isNumberedType(levelType)) {
            String font;
            switch (levelType) {
            case -2:
                font = "Wingdings";
                break;
            case 18:
                font = "Courier New";
                break;
            default:
                font = "Symbol";
            }
            // Bullet levels need the font that holds the bullet glyph written in the level text.
            fontIndices[level] = fontTable.getFontIndex(font, -1);
            // write that \f
            os.write(BaseUtils.getBytes("\\f"));
            os.writeIntAsString(fontIndices[level]);
            // should indent to next tab stop; not specified here
        }

        // first indent for this level
        os.write(BaseUtils.getBytes("\\fi"));
        // Levels never positioned write \fi0\li-1\tx-1, since both indents are still -1.
        os.writeIntAsString(firstIndents[level] - leftIndents[level]);
        // left indent for this level
        os.write(BaseUtils.getBytes("\\li"));
        os.writeIntAsString(leftIndents[level]);
        // take care for negative values
        os.write(BaseUtils.getBytes("\\tx"));
        os.writeIntAsString(leftIndents[level]);

        os.write('}');

        // add line break
        os.write('\n');

    }

    private String getLevelPrefix(int type) {
        String prefix = null;
        switch (type) {
        default:
            prefix = null;
        }
        return prefix;
    }

    private String getLevelSuffix(int type) {
        String afterNumberString = null;
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            afterNumberString = ".";
            break;
        default:
            break;
        }
        return afterNumberString;
    }

    /**
     * Write a RTF list override table override text
     *
     * @param os
     */
    void writeListOverride(MemoryStream os) {
        os.write(BaseUtils.getBytes("{\\listoverride\\listid"));
        os.writeIntAsString(listTemplateId);
        // number
        os.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
        os.writeIntAsString(listId);
        // number
        os.write('}');
    }

    /**
     * Writes a single value to the output stream as two hex number
     *
     * @param os
     * @param i
     */
    private void writeHexByte(MemoryStream os, int i) {
        // Values above 255 are logged and nothing is written, so the output then lacks that byte.
        if (i > 255) {
            BaseUtils.error("rtf export: hex number > 255: " + i);
            return;
        }
        os.write(BaseUtils.getBytes("\\'"));
        // Always two lower-case hex digits, e.g. 9 gives \'09 and 200 gives \'c8.
        if (i < 16) {
            os.write('0');
        }
        os.write(BaseUtils.getBytes(Integer.toHexString(i)));
    }

    /**
     * Whether the type of a level has been set
     */
    private boolean[] levelDefined;
    /** RTF NFC numbering type of each level */
    private int[] levelTypes;
    private int[] levelStart;
    private byte[][] levelText;
    private int[] levelTextLength;
    private int[] levelNumberPos;
    private int[] firstIndents; // in TWIPS
    private int[] leftIndents; // in TWIPS
    private int[] fontIndices;

}
