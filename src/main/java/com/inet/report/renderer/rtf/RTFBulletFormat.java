/*
 * Gathers the format of one RTF list, meaning its per-level numbering type, bullet and text
 * indents and start numbers, while list paragraphs are exported, and later writes the list's
 * definition and override entry. While rendering, addNumerationLevel, setBulletPosition and
 * getListLevel fill nine parallel per-level arrays. setCaptionPosition and addListText write each
 * item's paragraph controls and visible list text. finish must run after every item has been seen,
 * because it fills gaps between levels, builds the level text strings and emits the whole \list
 * group from the recorded positions and start numbers. Horizontal positions are mostly kept
 * relative to the list's own x.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.RTFParser;
import com.inet.report.util.MemoryStream;

public class RTFBulletFormat {

    /**
     * Max number of list levels.
     */
    static final int MAX_LEVEL_NUMBER = 9;

    private static final String DOT = ".";

    /**
     * The per-level arrays below are indexed by level minus one, and -1 marks a value not yet
     * recorded.
     */
    private boolean[] levelDefined;
    private int[] levelTypeWord;
    private int[] startNumber;
    private byte[][] simpleFormatStrings;
    private int[] levelFormatLength;
    private int[] levelFormatIndex;

    private int[] bulletPositions;
    private int[] captionPositions;
    private int[] fontIds;
    
    private boolean simpleList = false;
    private boolean simpleStringFormat = true;

    private int lsId;
    private int listId;
    private int xPos;
    private int rotation = 0;
    
    private boolean listFinished = false;

    private RTFFont fontHandler;

    RTFBulletFormat(int id, int x, RTFFont fontHandler) {

        this.fontHandler = fontHandler;

        this.xPos = x;
        this.lsId = id;
        // \listid is kept distinct from the \ls number, and updateOverrideTable writes the entry
        // that links the two.
        listId = lsId + 10; //e.g. one-to-one relation lsId-listId

        levelDefined = new boolean[ MAX_LEVEL_NUMBER];
        levelTypeWord = new int[ MAX_LEVEL_NUMBER];
        startNumber = new int[ MAX_LEVEL_NUMBER];
        bulletPositions = new int[ MAX_LEVEL_NUMBER];
        captionPositions = new int[ MAX_LEVEL_NUMBER];
        simpleFormatStrings = new byte[ MAX_LEVEL_NUMBER][];
        levelFormatLength = new int[ MAX_LEVEL_NUMBER];
        levelFormatIndex = new int[ MAX_LEVEL_NUMBER];
        fontIds = new int[ MAX_LEVEL_NUMBER];

        // Positions, font ids and start numbers start at -1 so the first real value can be
        // recognised, and getBulletPosition reports an unset slot as 0.
        for (int i = 0; i < MAX_LEVEL_NUMBER; i++) {
            levelDefined[i] = false;
            bulletPositions[i] = -1;
            captionPositions[i] = -1;
            fontIds[i] = -1;
            startNumber[i] = -1;
        }
        listFinished = false;
    }

    /**
     * Sets if the reported list is finished.
     * 
     * @param val true: The list is finished. 
     */
    protected void setListFinished( boolean val){
        this.listFinished = val;
    }
    
    /**
     * Returns if the list is finished.
     * 
     * @return true: The list is finished.
     */
    protected boolean isListFinished(){
        return this.listFinished;
    }

    /**
     * Levels are 1-based, so a level outside 1 to 9 throws an ArrayIndexOutOfBoundsException. Only
     * the first type registered for a level is kept. The converted value is later written as the
     * \levelnfc code.
     */
    void addNumerationLevel(int type, int level) {
        if( levelDefined[ level - 1]){
            return;
        }
        type = RTFParser.ccListType2wordListType( type);
        levelTypeWord[ level - 1] = type;
        levelDefined[ level - 1] = true;
    }

    /**
     * Negative x is clamped to 0 with a warning, and the value stored is relative to the list
     * start: with xPos 720 and x 1080, level 1 stores 360. The first value wins, and a differing
     * later value only produces a warning.
     */
    void setBulletPosition(int x, int listLevel) {
        if (x < 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("bullet position x = " + x);
            }
            x = 0;
        }
        if (bulletPositions[ listLevel - 1] == -1) {
            bulletPositions[ listLevel - 1] = x - xPos;
        } else if (bulletPositions[ listLevel - 1] != x - xPos) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("bullet position x=" + x + "<> xpos=" + xPos + '+' + bulletPositions[ listLevel - 1]);
            }
        }
    }

    /**
     * Levels out of range and unset levels both yield 0, so callers never see the -1 marker.
     */
    int getBulletPosition( int listLevel) {
        return listLevel > 0 && listLevel <= MAX_LEVEL_NUMBER ? bulletPositions[ listLevel - 1] == -1 ? 0 : bulletPositions[ listLevel - 1] : 0;
    }
    
    /**
     * Only acts for rotated output. It stores x absolute rather than relative and remembers the
     * rotation, which makes setCaptionPosition use the bullet position directly as the first
     * indent.
     */
    void setBulletPosition(int x, int listLevel, int rotation) {
        
        if( rotation != 0){
            if (bulletPositions[ listLevel - 1] == -1) {
                bulletPositions[ listLevel - 1] = x;
                this.rotation = rotation;
            } else if (bulletPositions[ listLevel - 1] != x) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("bullet position x = " + x + "<> xpos=" + xPos + '+' + bulletPositions[ listLevel - 1]);
                }
            }
        } 
    }

    /**
     * Scans levels in order and claims the first unset slot for x, so each new indent becomes the
     * next level. Example: xPos 0, slots [0, 360, -1, ...], x 720 sets slot 3 to 720 and returns
     * 3. The result is -1 only when all nine slots are set and none matches.
     */
    int getListLevel(int x) {
        int listLevel = -1;
        for (int i = 0; i < bulletPositions.length; i++) {
            if (bulletPositions[ i] == -1) {
                bulletPositions[ i] = x - xPos;
            }
            if (bulletPositions[ i] == (x - xPos)) {
                listLevel = i + 1;
                break;
            }
        }
        return listLevel;
    }
    
    int getListNumber() {
        return lsId;
    }

    int getListX(){
        return xPos;
    }

    
    /**
     * Writes the paragraph's list controls. The first indent is bullet minus caption, which is
     * negative for a hanging bullet: bullet 0 and caption 360 give \fi-360\li360\tx360. \ilvl is
     * 0-based while listLevel is 1-based.
     */
    void setCaptionPosition(int x, int listLevel, MemoryStream os) {
        if (x < 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("text position x=" + x);
            }
            x = 0;
        }
        if (captionPositions[ listLevel - 1] == -1) {
            captionPositions[ listLevel - 1] = x - xPos;
        } else if (listLevel < captionPositions.length && 
                captionPositions[ listLevel] != x) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("bullet position x=" + x + "<> xPos=" + xPos + '+' + captionPositions[ listLevel]);
            }
        }
        int cap = captionPositions[ listLevel - 1];
        int firstIndent = bulletPositions[ listLevel - 1] - cap;
        
        if(rotation > 0 ){
            firstIndent = bulletPositions[ listLevel - 1];
        }
        
        os.write(BaseUtils.getBytes("\\fi"));
        os.writeIntAsString(firstIndent);
        os.write(BaseUtils.getBytes("\\li"));
        os.writeIntAsString(cap);
        os.write(BaseUtils.getBytes("\\tx"));
        os.writeIntAsString(cap);
        os.write(BaseUtils.getBytes("\\ls"));
        os.writeIntAsString(lsId);
        os.write(BaseUtils.getBytes("\\ilvl"));
        os.writeIntAsString(listLevel - 1);
    }

    /**
     * For numbering types other than 3 and 4, writes the converted number plus a dot and keeps the
     * smallest value seen as the start number. Items 3, 4, 5 give \levelstartat3 in finish. Every
     * other type, including 3 and 4, goes to the switch and writes a bullet glyph.
     */
    void addListText(BulletChunk bc, int listLevel, MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));
        int wordFormat = levelTypeWord[ listLevel - 1];
        if (getIsNumbering( wordFormat) && wordFormat != 3 && wordFormat != 4) {
            if (startNumber[ listLevel - 1] == -1) {
                startNumber[ listLevel - 1] = bc.getValue();
            } else {
                startNumber[ listLevel - 1] = Math.min(startNumber[ listLevel - 1], bc.getValue());
            }
            String number = ListChunk.convertNumber(bc.getValue(), bc.getBulletType()) + RTFBulletFormat.DOT;
            out.write(BaseUtils.getBytes(number));
        } else {
            switch (wordFormat) {
                case -2:
                    out.write(BaseUtils.getBytes("\\u-3929 ?;")); //font wingdings
                    break;
                case 18:
                    out.write(BaseUtils.getBytes("o")); //font courier new
                    break;
                default:
                    out.write(BaseUtils.getBytes("\\u-3913 ?;")); //font symbol
            }
        }
        out.write(BaseUtils.getBytes("\\tab}\\plain\\ql"));
    }

    /**
     * Codes 0 to 4 count as numbering, and getSecondDelimiter appends a dot for exactly the same
     * set.
     */
    private boolean getIsNumbering(int listType) {
        switch (listType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * A level that was never defined copies the type of the nearest defined level above it, or 0
     * if level 1 is also undefined. Example: level 1 typed 23 and level 3 typed 0 give level 2
     * type 23 and levels 4 to 9 type 0.
     */
    void finish(MemoryStream os) {
        int lastWordFormat = 0;
        for (int i = 0; i < MAX_LEVEL_NUMBER; i++) {
            if (levelDefined[ i]) {
                lastWordFormat = levelTypeWord[ i];
            } else {
                levelTypeWord[ i] = lastWordFormat;
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("(0-based) level " + i + " is not defined");
                }
            }
        }

        // Must run before the level descriptions are written, since they read the lengths, indexes
        // and strings built here.
        prepareSimpleFormatStrings();

        writeListBegin(os);
        for (int i = 0; i < MAX_LEVEL_NUMBER; i++) {
            writeLevelDescription(i, os);
        }
        writeListEnd(os);
    }

    /**
     * Builds each level's \leveltext body. It holds an optional first delimiter, then either a
     * placeholder byte carrying the level index (numbering) or a bullet glyph, then the second
     * delimiter. fmtLength counts characters as an RTF reader sees them, so the placeholder and an
     * escaped glyph each count as one. levelFormatIndex is the 1-based position of the
     * placeholder, or 0 for bullets.
     */
    private void prepareSimpleFormatStrings() {
        MemoryStream bos = new MemoryStream();
        for (int i = 0; i < MAX_LEVEL_NUMBER; i++) {
            String delimFirst = getFirstDelimiter(levelTypeWord[ i]);
            String delimSecond = getSecondDelimiter(levelTypeWord[ i]);
            boolean isNumbering = getIsNumbering(levelTypeWord[ i]);
            int fmtLength = 0;
            // One buffer is reused for all levels, so it is emptied before each one.
            bos.setLength(0); //release old values
            if (delimFirst != null) {
                bos.write(BaseUtils.getBytes(delimFirst));
                fmtLength += delimFirst.length();
            }
            if (isNumbering) {
                // Example for numbering level 0: the body is \'00 followed by a dot, the length is
                // 2 and the index is 1, so the output is \leveltext\'02\'00.;} and
                // \levelnumbers\'01;}.
                levelFormatIndex[ i] = fmtLength + 1;
                writeHexNumber(bos, i);
                fmtLength++; //one byte, see writeHexNumber reason
            } else {
                levelFormatIndex[ i] = 0;
                switch (levelTypeWord[ i]) {
                    case -2:
                        bos.write(BaseUtils.getBytes("\\u-3929 ?;")); //font wingdings
                        break;
                    case 18:
                        bos.write(BaseUtils.getBytes("o")); //font courier new
                        break;
                    default:
                        bos.write(BaseUtils.getBytes("\\u-3913 ?;")); //font symbol
                }
                fmtLength++;
            }
            if (delimSecond != null) {
                bos.write(BaseUtils.getBytes(delimSecond));
                fmtLength += delimSecond.length();
            }
            levelFormatLength[ i] = fmtLength;
            simpleFormatStrings[ i] = bos.toByteArray();
        }
    }

    /**
     * simpleList keeps its initial false within this class, so \listhybrid is written.
     */
    private void writeListBegin(MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\list"));
        if (simpleList) {
            out.write(BaseUtils.getBytes("\\listsimple"));
        } else {
            //default
            out.write(BaseUtils.getBytes("\\listhybrid"));
        }
    }

    /**
     * Closes the \list group opened by writeListBegin once all nine \listlevel groups are written
     * in between.
     */
    private void writeListEnd(MemoryStream out) {
        out.write(BaseUtils.getBytes("\\listid"));
        out.writeIntAsString(listId);
        out.write('}');
        out.write('\n');
    }

    /**
     * Symbol types -1 and -2 are written with level number format 23. Justification is always 0. A
     * level with no recorded start number starts at 1.
     */
    private void writeLevelDescription(int level, MemoryStream out) {
        int listFormat = levelTypeWord[ level];
        int levelFormat = listFormat;
        if (listFormat == -1 || listFormat == -2) {
            // symbol lists are written with the bullet format
            levelFormat = 23;
        }
        int levelJustification = 0;

        out.write(BaseUtils.getBytes("{\\listlevel\\levelnfc"));
        out.writeIntAsString(levelFormat);
        out.write(BaseUtils.getBytes("\\levelnfcn"));
        out.writeIntAsString(levelFormat);
        out.write(BaseUtils.getBytes("\\leveljc"));
        out.writeIntAsString(levelJustification);
        out.write(BaseUtils.getBytes("\\leveljcn"));
        out.writeIntAsString(levelJustification);
        if (startNumber[ level] == -1) //no start number recorded, start from 1
        {
            out.write(BaseUtils.getBytes("\\levelstartat1"));
        } else {
            out.write(BaseUtils.getBytes("\\levelstartat"));
            out.writeIntAsString(startNumber[ level]);
        }
        out.write(BaseUtils.getBytes("{\\leveltext"));

        // simpleStringFormat is never changed in this class, so this branch is the one taken.
        if (simpleStringFormat) {
            writeHexNumber(out, levelFormatLength[ level]); //format length

            out.write(simpleFormatStrings[ level]); //format string

            out.write(BaseUtils.getBytes(";}{\\levelnumbers"));
            writeHexNumber(out, levelFormatIndex[ level]); //insert index

            out.write(BaseUtils.getBytes(";}"));
        } else { //not simple string format - not used
            int fmtLength = 0;
            for (int i = 0; i <= level; i++) {
                fmtLength += levelFormatLength[ i];
            }
            writeHexNumber(out, fmtLength); //format length

            int numberIndex = 0;
            MemoryStream os2 = new MemoryStream();
            os2.write(BaseUtils.getBytes(";}{\\levelnumbers"));

            for (int i = 0; i <= level; i++) {
                out.write(simpleFormatStrings[ level]); //format string
                writeHexNumber(out, numberIndex + levelFormatIndex[ level]); //insert index
                numberIndex += levelFormatLength[ i];
            }

            os2.writeTo(out);
            try {
                os2.close();
            } catch (Throwable ex) {
            }
            out.write(BaseUtils.getBytes(";}"));
        }
        // Bullet levels need their glyph font in the font table, so the font is registered with
        // the font handler and its id is written as \f.
        if (!getIsNumbering(listFormat)) {
            // font of the bullet symbol
            String fontName;
            switch (listFormat) {
                case -2:
                    fontName = "Wingdings";
                    break;
                case 18:
                    fontName = "Courier New";
                    break;
                default:
                    fontName = "Symbol";
            }
            fontIds[level] = fontHandler.getFontID(fontName, -1);
            out.write(BaseUtils.getBytes("\\f"));
            out.writeIntAsString(fontIds[level]);
        }
        // Same relative indents as setCaptionPosition writes per paragraph, so the list definition
        // and the paragraphs agree.
        out.write(BaseUtils.getBytes("\\fi"));
        out.writeIntAsString(bulletPositions[ level] - captionPositions[ level]); //first indent is < 0
        out.write(BaseUtils.getBytes("\\li"));
        out.writeIntAsString(captionPositions[ level]); //text position
        out.write(BaseUtils.getBytes("\\tx"));
        out.writeIntAsString(captionPositions[ level]); //text position
        out.write('}');
        out.write('\n');
    }

    /**
     * Always null, so no level text has a leading delimiter.
     */
    private String getFirstDelimiter(int listType) {
        return null;
    }

    private String getSecondDelimiter(int listType) {
        String s = null;
        switch (listType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                s = RTFBulletFormat.DOT;
        }
        return s;
    }

    /**
     * Links the \ls number used by paragraphs to this list's \listid. \listoverridecount0 means no
     * level is overridden.
     */
    void updateOverrideTable(MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\listoverride\\listid"));
        out.writeIntAsString(listId);
        out.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
        out.writeIntAsString(lsId);
        out.write('}');
    }

    /**
     * Writes an RTF hex escape with two lowercase digits, for example 10 becomes \'0a. A value
     * above 255 is logged as an error and nothing is written.
     */
    private void writeHexNumber(MemoryStream os, int number) {
        if (number > 255) {
            //should never occur; level length < 256
            BaseUtils.error("rtf export: hex number > 255: " + number);
            return;
        }
        os.write(BaseUtils.getBytes("\\'"));
        if (number < 16) {
            os.write('0');
        }
        os.write(BaseUtils.getBytes(Integer.toHexString(number)));
    }
}
