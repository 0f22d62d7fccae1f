package com.inet.report;

import com.inet.report.layout.BulletChunk;
import com.inet.report.util.PdfBuffer;

/**
 * The RTFListWriter writes list styles: the list levels of a list and its list override.
 *   
 */
public class RtfListWriter
{
    static boolean debug = false;
    
    private static final int MAX_LIST_LEVELS = 9;
    
    int listStyleId;

    int listOverrideId;

    
    /** keeps track which levels have been set 
     */
    private boolean[] levelSet;
    private int[] levelTypes;
    /** A list of 9 text elements = prefix+number+suffix
     */
    private byte[][] levelTexts;
    /**
     * lengths of the levelTexts
     */
    private int[] levelTextLengths;
    /** The character positions of the numbers inside the levelTexts (1-based, 0 if bullet) 
     */
    private int[] numberPositions;

    /** list bullet x-positions relative to xPos
     */
    
    private int[] bulletX;
    /** text x-positions relative to xPos
     */
    private int[] textX;

    /**
     * whether the list is written as \\listsimple instead of \\listhybrid
     */
    private boolean simpleList = false;
    /**
     * text method: start "\\leveltext" with total byte length and end with "\\levelnumbers". Otherwise
     * the simple method is used.
     */
    private boolean useLevelText = true;
    
    /**
     * The font indexes used for the bullet levels
     */
    private int[] fontIndexes;

    int xPos;
    
    FontTable fontTable;
    
    RtfListWriter(int listStyleId, int xPos, FontTable fontTable)
    {
        this.fontTable = fontTable;
        this.xPos = xPos;
        this.listStyleId = listStyleId;
        // The list id written in the list table and the override id are listStyleId + 10. The \ls
        // reference in paragraphs uses listStyleId itself.
        this.listOverrideId = listStyleId + 10;
        
        levelSet = new boolean[MAX_LIST_LEVELS];
        levelTypes = new int[MAX_LIST_LEVELS];
        
        bulletX = new int[MAX_LIST_LEVELS];
        textX = new int[MAX_LIST_LEVELS];
        
        levelTexts = new byte[MAX_LIST_LEVELS][];
        levelTextLengths = new int[MAX_LIST_LEVELS];
        
        numberPositions = new int[MAX_LIST_LEVELS];

        fontIndexes = new int[MAX_LIST_LEVELS];
        
        // -1 marks a position or font index as not yet set. The first call for a level then stores
        // its value.
        for (int index = 0; index < MAX_LIST_LEVELS; index++)
        {
            levelSet[index] = false;
            bulletX[index] = -1;
            textX[index] = -1;
            fontIndexes[index] = -1;
        }      
    }

    /**
     * need to store the unique levels, they have to be written correctly before they can be
     * referenced by any paragraphs \\ls and \\listtext
     * 
     * @param type the list type
     * @param level the 1-based level
     */
    void setLevelType(int type, int level)
    {
        // Level is 1-based (1..9). The first type set for a level wins; later calls are ignored.
        if (levelSet[level-1]) return;
        type = com.inet.report.layout.RtfParser.typeOf(type);
        levelTypes[level - 1] = type;
        levelSet[level - 1] = true;
    }

    /**
     * absolute bullet x-position
     * 
     * @param x The x
     * @param level the 1-based level
     */
    void setBulletPosition(int x, int level)
    {
        if (x < 0)
        {
            if (BaseUtils.isDebug()) BaseUtils.debug("bullet position x=" + x);
            x = 0;
        }
        // Positions are kept relative to xPos. Only the first position per level is kept; later
        // differing values are merely logged.
        if (bulletX[level - 1] == -1)
        {
            bulletX[level - 1] = x - xPos;
        }
        else
        {
            if (bulletX[level - 1] != (x - xPos)) if (BaseUtils.isDebug()) BaseUtils.debug("bullet position x=" + x + "<> xpos=" + xPos + '+'
                + bulletX[level - 1]);
        }
    }

    /** 
     * @param x the absolute text position
     * @param level the 1-based level
     * @param buf the buffer to write to
     */
    void writeTextPosition(int x, int level, PdfBuffer buf)
    {
        if (x < 0)
        {
            if (BaseUtils.isDebug()) BaseUtils.debug("text position x=" + x);
            x = 0;
        }
        if (textX[level - 1] == -1)
        {
            textX[level - 1] = x - xPos;
        }
        else if (level < textX.length)
        {
            if ((textX[level]) != x)
            {
                if (BaseUtils.isDebug()) BaseUtils.debug("bullet position x=" + x + "<> xPos=" + xPos + '+' + textX[level]);
            }
        }
        // The stored first text position is used even if x differs. \fi is bullet minus text. For
        // example, bullet 0 and text 360 give \fi-360\li360\tx360.
        x = textX[level - 1];
        int first = bulletX[level - 1] - x;
        buf.write(BaseUtils.toBytes("\\fi"));
        buf.writeNumber(first);
        buf.write(BaseUtils.toBytes("\\li"));
        buf.writeNumber(x);
        buf.write(BaseUtils.toBytes("\\tx"));
        buf.writeNumber(x);

        buf.write(BaseUtils.toBytes("\\ls"));
        buf.writeNumber(listStyleId);
        buf.write(BaseUtils.toBytes("\\ilvl"));
        buf.writeNumber(level-1);

    }

    /**
     * write the listtext values for one item
     * 
     * @param chunk The BulletChunk
     * @param level The level
     * @param buf The pdf buffer
     */
    void writeListText(BulletChunk chunk, int level, PdfBuffer buf)
    {
        buf.write(BaseUtils.toBytes("{\\listtext\\pard\\plain "));
        
        int type = levelTypes[level - 1];
        if (isNumberedLevel(type))
        {
            buf.write(BaseUtils.toBytes(ReportConfig.formatNumber(chunk.getNumber(), chunk.getLevel()) + "."));
        }
        else
        {
            switch (type)
            {
                case -2: // Wingdings
                    buf.write(BaseUtils.toBytes("\\u-3929 ?;"));
                    break;
                case 18: // Courier
                    buf.write(BaseUtils.toBytes("o"));
                    break;
                default:
                    buf.write(BaseUtils.toBytes("\\u-3913 ?;")); // default to symbol
                    break;
            }
        }
                        
        buf.write(BaseUtils.toBytes("\\tab}\\plain\\ql"));
    }

    /**
     * writes the entire List
     * 
     * @param buf the buffer to write to
     */
    void writeList(PdfBuffer buf)
    {
        // level undefined means same number type
        int lastType = 0;
        // Levels that were never set inherit the type of the nearest lower set level; level 0
        // defaults to type 0. This must run before buildLevelTexts, which reads every entry.
        for (int index = 0; index < MAX_LIST_LEVELS; index++)
        {
            if (levelSet[index]) lastType = levelTypes[index];
            else {
                levelTypes[index] = lastType;
                if (BaseUtils.isDebug()) BaseUtils.debug("(0-based) level " + index + " is not defined");
            }
        }

        buildLevelTexts();

        writeListHeader(buf);
        for (int index = 0; index < MAX_LIST_LEVELS; index++)
            writeLevel(index, buf);
        writeListId(buf);
    }

    /**
     * append "\\listoverride" and a 1-based reference to the list
     * 
     * @param buf The pdf buffer
     */
    void writeListOverride(PdfBuffer buf)
    {
        buf.write(BaseUtils.toBytes("{\\listoverride\\listid"));
        buf.writeNumber(listOverrideId);
        buf.write(BaseUtils.toBytes("\\listoverridecount0\\ls"));
        buf.writeNumber(listStyleId);
        buf.write('}');
    }


    /**
     * create levelTexts required for writing "\\listlevel\\leveltext" and listitems
     */
    private void buildLevelTexts()
    {
        PdfBuffer tmp = new PdfBuffer();
        for (int index = 0; index < MAX_LIST_LEVELS; index++)
        {
            String pref = levelPrefix(levelTypes[index]);
            String post = levelSuffix(levelTypes[index]);

            boolean isLetter = isNumberedLevel(levelTypes[index]);
            int strlen = 0;
            tmp.setLength(0);
            if (pref != null)
            {
                tmp.write(BaseUtils.toBytes(pref));
                strlen += pref.length();
            }
            if (isLetter)
            {
                strlen++;
                // The number position is 1-based within the level text. For a level without a
                // prefix it is 1.
                numberPositions[index] = strlen; // 1-based!
                // The placeholder character is the 0-based level index, written as a hex escape.
                writeHexByte(tmp, index);
            }
            else { // bullet
                numberPositions[index] = 0;
                switch (levelTypes[index])
                {
                    case -2: // Wingdings
                        tmp.write(BaseUtils.toBytes("\\u-3929 ?;"));
                        break;
                    case 18: // Courier
                        tmp.write(BaseUtils.toBytes("o"));
                        break;
                    default: // Symbol
                        tmp.write(BaseUtils.toBytes("\\u-3913 ?;"));
                        break;
                }
                strlen++;
            }
            if (post != null)
            {
                tmp.write(BaseUtils.toBytes(post));
                strlen += post.length();
            }
            levelTextLengths[index] = strlen;
            levelTexts[index] = tmp.toBytes();
        }
    }

    /**
     * writes the start of the list
     * 
     * @param buf The pdf buffer
     */
    private void writeListHeader(PdfBuffer buf)
    {
        buf.write(BaseUtils.toBytes("{\\list"));
        if (simpleList) buf.write(BaseUtils.toBytes("\\listsimple"));
        else buf.write(BaseUtils.toBytes("\\listhybrid"));
    }

    /**
     * @param level the 0-based level
     * @param buf the buffer to write to
     */
    private void writeLevel(int level, PdfBuffer buf)
    {
        int type = levelTypes[level];
        int nType;
        // Types -1 and -2 are bullets and are written with number type 23.
        if (type != -1 && type != -2)
        {
            nType = type;
        }
        else
        {
            nType = 23; // bullets use a fixed number type
        }

        int leveljc = 0;
        
        // --------------------------------------------
        buf.write(BaseUtils.toBytes("{\\listlevel\\levelnfc"));
        buf.writeNumber(nType);
        buf.write(BaseUtils.toBytes("\\levelnfcn"));
        buf.writeNumber(nType);
        buf.write(BaseUtils.toBytes("\\leveljc"));
        buf.writeNumber(leveljc);
        buf.write(BaseUtils.toBytes("\\leveljcn"));
        buf.writeNumber(leveljc);
        buf.write(BaseUtils.toBytes("\\levelstartat1"));

        if (useLevelText)
        {
            buf.write(BaseUtils.toBytes("{\\leveltext"));
            // The leveltext length is written as a hex escape, so the length must stay at most
            // 255.
            writeHexByte(buf, levelTextLengths[level]);
            buf.write(levelTexts[level]);
            buf.write(BaseUtils.toBytes(";}" + "{\\levelnumbers"));
            writeHexByte(buf, numberPositions[level]);
            buf.write(BaseUtils.toBytes(";}"));
        }
        else
        {
            // simple method
            int sum = 0;
            for (int k = 0; k <= level; k++)
                sum += levelTextLengths[k];
            buf.write(BaseUtils.toBytes("{\\leveltext"));
            writeHexByte(buf, sum);
            int s = 0;
            PdfBuffer levelnums = new PdfBuffer();
            levelnums.write(BaseUtils.toBytes(";}" + "{\\levelnumbers"));
            for (int k = 0; k <= level; k++)
            {
                buf.write(levelTexts[level]);
                writeHexByte(buf, s + numberPositions[level]);
                s += levelTextLengths[k];
            }
            levelnums.writeTo(buf);
            try{ levelnums.close();}catch(Throwable t){};

            buf.write(BaseUtils.toBytes(";}"));
        }
        
        // --------------------------------------------
        if (!isNumberedLevel(type)) // bullet -> font
        {
            String fontName = null;
            switch (type)
            {
                case -2:
                    fontName = "Wingdings";
                    break;
                case 18:
                    fontName = "Courier New";
                    break;
                default: // symbol
                    fontName = "Symbol";
                    break;
            }

            // Bullet levels register their font in the shared font table. The returned index is
            // written as \f.
            fontIndexes[level] = fontTable.getFontIndex(fontName, -1);
            buf.write(BaseUtils.toBytes("\\f"));
            buf.writeNumber(fontIndexes[level]);
        }

        // finish
        buf.write(BaseUtils.toBytes("\\fi"));
        // Uses the stored relative positions. A level whose positions were never set writes -1
        // values.
        buf.writeNumber(bulletX[level] - textX[level]);
        buf.write(BaseUtils.toBytes("\\li"));
        buf.writeNumber(textX[level]);
        buf.write(BaseUtils.toBytes("\\tx"));
        buf.writeNumber(textX[level]);
        buf.write('}');
        buf.write('\n');
    }

    /**
     * @param buf The pdf buffer
     */
    private void writeListId(PdfBuffer buf)
    {
        buf.write(BaseUtils.toBytes("\\listid"));
        buf.writeNumber(listOverrideId);
        buf.write('}');
        buf.write('\n');
    }

    private String levelPrefix(int type)
    {
        return null;
    }

    private String levelSuffix(int type)
    {
        String slash = null;
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                slash = ".";
                break;
        }
        return slash;
    }

    private boolean isNumberedLevel(int type)
    {
        boolean b = false;
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:

                b = true;
                break;
        }
        return b;
    }
    
    private void writeHexByte(PdfBuffer buf, int d)
    {
    	// Values above 255 are logged and not written at all. Smaller values are padded to two hex
    	// digits; for example, 9 becomes \'09.
    	if (d>255) {
    		BaseUtils.error("rtf export: hex number > 255: " + d);
    		return;
    	}
        buf.write(BaseUtils.toBytes("\\'"));
        if (d < 16) buf.write('0');
        buf.write(BaseUtils.toBytes(Integer.toHexString(d)));
    }

}
