package com.inet.font.truetype;

import com.inet.font.GlyphMap;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Font cache data base element
 *
 */
public class TrueTypeFont4 {
    /**
     * number of glyphs in the font
     */
    private int numGlyphs;
    /**
     * font glyph advances array
     */
    private int[] advanceWidths;
    /**
     * special class to find glyph index for large character indexes
     */
    private GlyphMap charMap;
    /**
     * the font
     */
    private TrueTypeFont fontCollection;
    /**
     * font file
     */
    private RandomAccessFile fontFile;

    /**
     * Font index in font collection
     */
    private int fontIndex;
    /**
     * style flags: italic and bold
     */
    private int  styleFlags;
    /**
     * font face name
     */
    private String faceName;
    /**
     * font flags obtained from font
     */
    private int flags;
    /**
     * head table flags
     */
    private int headFlags;
    /**
     * number of EM units
     */
    private int unitsPerEm;
    /**
     * the font bounding box: xMin
     */
    private int xMin;
    /**
     * the font bounding box: yMin
     */
    private int yMin;
    /**
     * the font bounding box: xMax
     */
    private int xMax;
    /**
     * the font bounding box: yMax
     */
    private int yMax;
    /**
     * the macStyle (needed for calculation of flags)
     */
    private int macStyle;
    /**
     * the font ascender
     */
    private int ascender;
    /**
     * the font descender
     */
    private int descender;
    /**
     * the font line gap
     */
    private int lineGap;
    /**
     * xMaxExtent
     */
    private int xMaxExtent;
    /**
     * the caret slope rise
     */
    private int caretSlopeRise;
    /**
     * the number of hmetrics entries
     */
    private int numberOfHMetrics;
    /**
     * typo ascender
     */
    private int typoAscender;
    /**
     * typo descender
     */
    private int typoDescender;
    /**
     * typo line gap
     */
    private int typoLineGap;
    /**
     *the font x height
     */
    private int xHeight;
    /**
     * OS2 version id
     */
    private int os2Version;
    /**
     * windows ascender
     */
    private int winAscent;
    /**
     * windows descender
     */
    private int winDescent;
    /**
     * code page range word 1
     */
    private int codePageRange1;
    /**
     * code page range word 2
     */
    private int codePageRange2;
    /**
     * true - the font is symbolic
     */
    private boolean isSymbolic;
    /**
     * true - the font is fixed pitch (from the post table)
     */
    private boolean isFixedPitch;
    /**
     * Constructor
     * @param fontCollection
     * @param fontIndex
     * @param faceName
     */
    TrueTypeFont4(final TrueTypeFont fontCollection, final int fontIndex, String faceName) {
        this.fontCollection = fontCollection;
        this.fontIndex = fontIndex;
        this.faceName = faceName;
        // Every table is read in the constructor and the file is closed again before it returns,
        // so instances never hold an open file handle; a read failure surfaces as a
        // RuntimeException.
        load();
        // Symbol status comes from the collection's face entry, not from this load; getGlyphIndex
        // relies on it to move codes into the 0xF000 range.
        isSymbolic = fontCollection.getFontFace(fontIndex).isSymbolic();
    }

    /**
     * get number of glyphs
     * @return
     */
    int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * get advance widths
     * @return
     */
    int[] getAdvanceWidths() {
        return advanceWidths;
    }

    /**
     * get char map
     * @return
     */
    GlyphMap getCharMap() {
        return charMap;
    }

    /**
     * get style flags
     * @return
     */
    int getStyleFlags() {
        return styleFlags;
    }

    /**
     * Read and load font
     */
    private void load() {
        // With a null collection nothing is read: the metrics stay zero and advanceWidths and
        // charMap stay null, so the glyph lookup methods would throw later.
        if (fontCollection == null) {
            LogManager.getApplicationLogger().info("font collection null");
            return;
        }
        try {
            // The file is opened read-only; every reader below seeks to an absolute offset taken
            // from the collection's table directory.
            fontFile = new RandomAccessFile(fontCollection.getFontPath(), "r");
            readTables();
            readHmtxTable();
            readCmapTable();
        } catch (final Throwable e) {
            LogManager.getApplicationLogger().error( e);
            throw new RuntimeException("cannot open file", e);
        } finally {
            // Runs on both success and failure, so the handle is released even when a table is
            // missing.
            closeFile();
        }
    }

    /**
     * Read font based information: maxp, head, hhea, os2, post
     *
     */
    private void readTables() throws IOException {
        // Order matters: head must be read before OS/2 because the OS/2 x-height fallback uses
        // unitsPerEm, and hhea before hmtx because numberOfHMetrics sizes the advance array.
        readHeadTable(getTableOffset(fontCollection.getHeadIndexes()[fontIndex], "head"));
        readHheaTable(getTableOffset(fontCollection.getHheaIndexes()[fontIndex], "hhea"));
        readOS2Table(getTableOffset(fontCollection.getOs2Indexes()[fontIndex], "OS/2"));
        int maxpOffset = getTableOffset(fontCollection.getMaxpIndexes()[fontIndex], "maxp");
        // numGlyphs is the big-endian uint16 at offset 4 of maxp, right after the 4-byte version.
        fontFile.seek(maxpOffset + 4);
        numGlyphs= fontFile.readUnsignedShort();
        // A missing or unreadable post table is only logged; isFixedPitch then keeps its default
        // false.
        try {
            readPostTable(getTableOffset(fontCollection.getPostIndexes()[fontIndex], "post"));
        } catch (Throwable e) {
            LogManager.getApplicationLogger().warn(e.getMessage());
        }
    }

    /**
     * Read post table
     * @param offset
     * @throws  IOException
     */
    private void  readPostTable( int offset) throws IOException {
        // Skips the 4-byte post version, then italic angle and underline position (the latter read
        // as one 4-byte skip together with underline thickness), leaving isFixedPitch as a 32-bit
        // value.
        fontFile.seek(offset + 4);
        fontFile.skipBytes(4);//italic angle
        fontFile.skipBytes(4);//underline position
        int isFixedPitchInt = fontFile.readInt();
        isFixedPitch = isFixedPitchInt != 0;
    }
    /**
     * Read OS2 table
     * @param offset table offset
     * @throws IOException
     */
    private void readOS2Table(final int offset) throws IOException {
        fontFile.seek(offset);
        os2Version = fontFile.readUnsignedShort();
        // Skips the 60 bytes from xAvgCharWidth through achVendID so the next read is fsSelection.
        fontFile.skipBytes(60);
        int fsSelection  = fontFile.readUnsignedShort();
        // fsSelection bit 0 is italic, bit 5 bold, bit 6 regular; regular combined with italic or
        // bold contradicts itself, so both are dropped and only the warning is kept.
        boolean isItalic = ((fsSelection & 1) == 1);
        boolean isBold = (((fsSelection >> 5) & 1) == 1);
        final boolean isAdvancedSerif = (((fsSelection >> 6) & 1) == 1);
        if (isAdvancedSerif && ( isItalic ||  isBold)) {//check validity
            LogManager.getApplicationLogger().warn("font " + faceName + " has false selection parameter " + fsSelection + " The style can be errorful");
            isItalic =false;
            isBold = false;
        }
        // styleFlags layout: 1 = bold, 2 = italic.
        if (isBold) {
            styleFlags |= 1;
        }
        if (isItalic) {
            styleFlags |= 2;
        }
        // Skips usFirstCharIndex and usLastCharIndex to reach sTypoAscender.
        fontFile.skipBytes(4);
        typoAscender = fontFile.readShort();
        typoDescender = fontFile.readShort();
        typoLineGap = fontFile.readShort();
        winAscent=fontFile.readShort();
        winDescent = fontFile.readShort();
        // Version 0 tables end after usWinDescent, so the code page ranges and x-height stay 0 for
        // them.
        if (os2Version > 0) {
            codePageRange1 = fontFile.readInt();
            codePageRange2 = fontFile.readInt();
            if (os2Version > 1) {
                fontFile.skipBytes(2);
                xHeight = fontFile.readShort();
            } else {
                // Version 1 has no sxHeight; it is estimated as 70% of the em, e.g. unitsPerEm
                // 2048 gives (int)1433.6 = 1433.
                xHeight = (int)(unitsPerEm * 0.7);
            }
        }

    }

    /**
     * Read hhea table
     * @param offset
     * @throws  IOException
     */
    private void   readHheaTable(final int offset) throws IOException {
        // Skips the 4-byte hhea version to reach ascender, descender and lineGap.
        fontFile.seek(offset + 4);
        ascender = fontFile.readShort();
        descender = fontFile.readShort();
        lineGap = fontFile.readShort();
        // Skips advanceWidthMax, minLeftSideBearing, minRightSideBearing (6 bytes) plus 2 bytes,
        // so xMaxExtent and caretSlopeRise are read from the two fields after that point.
        fontFile.skipBytes(8);
        xMaxExtent = fontFile.readShort();
        caretSlopeRise = fontFile.readShort();
        // Skips the remaining fields before numberOfHMetrics, the final uint16 of hhea.
        fontFile.skipBytes(12);
        numberOfHMetrics = fontFile.readUnsignedShort();
    }

    /**
     * Read head table
     * @param offset
     * @throws IOException
     */
    private  void readHeadTable(final int offset) throws IOException {
        // Offset 16 skips version, fontRevision, checkSumAdjustment and magicNumber to reach
        // flags.
        fontFile.seek(offset + 16);
        headFlags = fontFile.readUnsignedShort();
        unitsPerEm  =  fontFile.readUnsignedShort();
        // Skips the created and modified timestamps, 8 bytes each.
        fontFile.skipBytes(16);
        xMin = fontFile.readShort();
        yMin = fontFile.readShort();
        xMax = fontFile.readShort();
        yMax= fontFile.readShort();
        macStyle = fontFile.readUnsignedShort();
    }

    /**
     * read hmtx table
     * @throws IOException
     */
    private  void readHmtxTable() throws IOException {
        final int hmtxOffset = getTableOffset(fontCollection.getHmtxIndexes()[fontIndex], "hmtx");
        fontFile.seek(hmtxOffset);
        // Only the first numberOfHMetrics glyphs have their own advance; getGlyphAdvance clamps
        // higher indices to the last entry, which the format defines as shared by the remaining
        // glyphs.
        advanceWidths = new int[numberOfHMetrics];
        final int half = unitsPerEm / 2;
        for (int glyphIndex = 0; glyphIndex < numberOfHMetrics; ++glyphIndex) {
            // Advances are rescaled to a 1000-unit em with rounding, e.g. 1229 units at unitsPerEm
            // 2048: (1229000 + 1024) / 2048 = 600. unitsPerEm 0 would throw ArithmeticException
            // here.
            advanceWidths[glyphIndex]  = (fontFile.readUnsignedShort() * 1000 + half) / unitsPerEm;
            // Skips the left side bearing of each longHorMetric record.
            fontFile.skipBytes(2);
        }
    }


    /**
     * read the cmap table
     * @throws IOException
     */
    private void readCmapTable() throws IOException {
        final int cmapOffset = getTableOffset(fontCollection.getCmapIndexes()[fontIndex], "cmap");
        fontFile.seek(cmapOffset);
        CmapSubtable cmapSubtable = fontCollection.getCmapTable(fontIndex);
        final int subtableOffset = cmapOffset + cmapSubtable.getOffset();
        fontFile.seek(subtableOffset);
        boolean isUnicode = false;
        // Only the platform/encoding pairs listed below are read; any other pair leaves charMap
        // null and marks the font non-Unicode in flags.
        int platformId = cmapSubtable.getPlatformId();
        // platform / encoding ids, followed by the cmap subtable format (0, 4 or 6)
        switch (platformId) {
            case 0: {
                switch (cmapSubtable.getEncodingId()) {
                    case 3: {
                        isUnicode = true;
                        // Reads the subtable format word; formats other than 0, 4 and 6 leave
                        // charMap null.
                        switch (fontFile.readUnsignedShort()) {
                            case 0: {
                                charMap = readFormat0Cmap();
                                break;
                            }
                            case 4: {
                                charMap = readFormat4Cmap();
                                break;
                            }
                            case 6: {
                                charMap = readFormat6Cmap();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (cmapSubtable.getEncodingId()) {
                    case 0: {
                        isUnicode = true;
                        switch (fontFile.readUnsignedShort()) {
                            case 0: {
                                charMap = readFormat0Cmap();
                                break;
                            }
                            case 4: {
                                charMap = readFormat4Cmap();
                                break;
                            }
                            case 6: {
                                charMap = readFormat6Cmap();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (cmapSubtable.getEncodingId()) {
                    case 0: {
                        isUnicode = true;
                        int format = fontFile.readUnsignedShort();
                        if (format == 4) {
                            charMap = readFormat4Cmap();
                        } else {
                            LogManager.getApplicationLogger().info("font encoding 3,0: cmap format 4 not found");
                        }
                        break;
                    }
                    // Encoding 3,1 is read like 3,0 but does not set isUnicode, so flags gets 32
                    // instead of 4 for it.
                    case 1: {
                        int format = fontFile.readUnsignedShort();
                        if (format == 4) {
                            charMap = readFormat4Cmap();
                        } else {
                            LogManager.getApplicationLogger().info("font encoding 3,1: cmap format 4 not found");
                        }
                        break;
                    }
                }
                break;
            }
        }
        // flags bits built here: 1 fixed pitch, 4 or 32 for Unicode or not, 64 italic and 262144
        // bold taken from macStyle bits 1 and 0.
        flags = 0;
        if(isFixedPitch) {
            flags |= 1;
        }
        flags |= isUnicode ?4 :32;
        if (( macStyle &  2 )!= 0) {
            flags |= 64;//italic
        }
        if (( macStyle &  1 )!= 0) {
            flags |= 262144;//for bold font
        }

    }

    /**
     * Static function, which check if the font is symbolic or not
     * @param fontCollection
     * @param fontIndex
     * @throws IOException
     */
    static boolean isSymbolFont(final TrueTypeFont fontCollection, int fontIndex, RandomAccessFile file) throws IOException {
        boolean isSymbols = false;
        int cmapOffset = findTableOffset(fontCollection, fontIndex, fontCollection.getCmapIndexes()[fontIndex], "cmap");
        file.seek(cmapOffset);
        int format = 0;
        final int formatVersion = file.readUnsignedShort();
        if(formatVersion != 0) {
            LogManager.getApplicationLogger().info("cmap version " + formatVersion);
        }

        /*
         * number of tables
         */
        final int tables_number = file.readUnsignedShort();
        // The count is unsigned, so only a count above 5 gets logged; the loop still walks every
        // entry.
        if(tables_number < 0 || tables_number > 5) {
            LogManager.getApplicationLogger().info("tables_number=" + tables_number);
        }

        /*
         * loop for encoding table entries
         */
        int offset30=0;
        int offset31=0;
        for (int tableIdx = 0; tableIdx < tables_number; ++tableIdx) {
            /*
             * platform id
             */
            final int platform = file.readUnsignedShort();

            /*
             *specific id
             */
            final int encoding = file.readUnsignedShort();

            /*
             *offset
             */
            final int offset = file.readInt();
            switch (platform) {
                case 3: {
                    switch (encoding) {
                        case 0:
                            offset30=offset;
                            break;
                        case 1:
                            offset31 = offset;
                            break;
                    }
                    break;
                }
            }
        }

        // An offset of 0 counts as absent; when neither entry is found the font is reported as not
        // symbolic.
        final int fontOffset = offset30 > 0 ? offset30: offset31;
        if(fontOffset > 0){
            file.seek(cmapOffset + fontOffset);
            format = file.readUnsignedShort();
            if(format == 4){
                GlyphMap result = readFormat4CmapSubtable(file,fontCollection.getFullNames()[fontIndex][0]);
                isSymbols = hasPrivateUseGlyphs(result);
            }
        }
        return isSymbols;
    }

    /**
     * Check if a font has private use glyphs
     * @param map
     * @return
     */
    static boolean hasPrivateUseGlyphs(GlyphMap map) {
        int start = 0xf000;
        // Checks codes 0xF021 through 0xF0FE; glyph 0 (missing) and 0xFFFF (invalid) don't count
        // as mapped.
        for(int i = 33; i < 0xff; i++){
            char glyphIndex = map.get(start + i);
            if (glyphIndex > 0 && glyphIndex != 65535){
                return true;
            }
        }
        return false;
    }

    /**
     * read format 4 cmap subtable of a symbolic font
     * @param file
     * @param name
     * @return
     * @throws IOException
     */
    private static GlyphMap readFormat4CmapSubtable(final RandomAccessFile file, final String name) throws IOException {
        GlyphMap map = new GlyphMap();
        final int length = file.readUnsignedShort();
        file.skipBytes(2);//language
        final int segCountX2 = file.readUnsignedShort();
        int segCount = segCountX2 / 2;
        if (segCount * 2 != segCountX2) {
            LogManager.getApplicationLogger().error(name + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount);
        }
        final int searchRange = file.readUnsignedShort();
        final int entrySelector= file.readUnsignedShort();
        file.skipBytes(2);//rangeShift
        // The format requires searchRange = 2 * 2^entrySelector, e.g. entrySelector 3 gives 16.
        if (searchRange != (1 << (entrySelector + 1))) {
            LogManager.getApplicationLogger().error(name + ": symbolic ttf check: search range=" + searchRange +
                    "<> 1<<( entrySelector+1)=" + (1 << (entrySelector + 1)));
        }
        if (segCountX2 < searchRange || segCountX2 >= 2 * searchRange) {
            if (LogManager.getApplicationLogger().isWarning()) {
                LogManager.getApplicationLogger().warn(name + ": symbolic ttf check: seg count x2= " + segCountX2 + " is not in the search range:" + searchRange);
            }
        }
        /*
         * end codes, with length segCount
         */
        int[] endCodes = new int[segCount];

        /*
         * start codes, with length segCount
         */
        int[] startCodes = new int[segCount];

        /*
         * deltas, with length segCount
         */
        int[] idDeltas = new int[segCount];
        /*
         * Range offsets, with length segCount
         */
        int[] idRangeOffsets = new int[segCount];


        //read the endCode array

        for(int i = 0; i < segCount; i++) {
            endCodes[i] = file.readUnsignedShort();
        }

        //read reserved word
        file.skipBytes(2);

        //read the startCode array
        for(int i = 0; i < segCount; i++){
            startCodes[i] = file.readUnsignedShort();
        }

        //read deltas
        for(int i = 0; i < segCount; i++){
            idDeltas[i] = file.readUnsignedShort();
        }

        //read range offsets
        for(int i = 0; i < segCount; i++){
            idRangeOffsets[i] = file.readUnsignedShort();
        }

        //read glyph array-loop until endcount

        int[] array_index = new int[Math.max(0, length / 2 - 8 - 4 * segCount)];

        for(int i = 0; i < array_index.length; i++){
            array_index[i] = file.readUnsignedShort();
        }

        // Create the arrays
        for(int i = 0; i < segCount; i++){
            //character loop
            final int endCode = endCodes[i];
            //glyph loop
            for(int character = startCodes[i]; character <= endCode; character++){

                // 0xFFFF is the terminator segment's code and is never mapped.
                if(character == 65535){
                    break;
                }
                int offset;
                int glyph = 0;
                if(idRangeOffsets[i] == 0){
                    glyph = (character + idDeltas[i]) & 0xffff;
                } else {
                    // idRangeOffset is a byte offset measured from that segment's own
                    // idRangeOffset slot. Halving it and subtracting the (segCount - i) remaining
                    // slots turns it into an index into the glyph array.
                    offset = i + (idRangeOffsets[i] / 2) - segCount + (character - startCodes[i]);
                    // Out-of-range offsets leave glyph 0, the missing-glyph index, instead of
                    // throwing.
                    if(offset >= 0 && offset < array_index.length){
                        glyph = (array_index[offset] + idDeltas[i]) & 0xffff;
                    }
                }
                if(character < 0x10000){
                    map.put(character,glyph);
                }
            }
        }
        return  map;
    }

    /**
     * reads format 0 from cmap table
     * @throws IOException
     */
    private  GlyphMap readFormat0Cmap() throws IOException {
        GlyphMap map = new GlyphMap();
        // Skips length and language; format 0 is then 256 one-byte glyph ids.
        fontFile.skipBytes(4);
        try {
            for (int i = 0; i < 256; i++) {
                map.put(i, fontFile.readUnsignedByte());
            }
        } catch (RuntimeException e) {
            //ignore
        }
        return map;
    }

    /**
     * reads format 4 from cmap table
     * @throws IOException
     */
    private GlyphMap readFormat4Cmap() throws IOException {
        GlyphMap map = new GlyphMap();
        final int length = fontFile.readUnsignedShort();
        fontFile.skipBytes(2);//language
        final int segCountX2 = fontFile.readUnsignedShort();
        int segCount = segCountX2 / 2;
        if(segCount * 2 != segCountX2){
            LogManager.getApplicationLogger().error(faceName + ": seg countx2=" + segCountX2 +
                    "  doesn't coincide with 2*" + segCount);
        }
        final int searchRange = fontFile.readUnsignedShort();
        final int entrySelector= fontFile.readUnsignedShort();
        fontFile.skipBytes(2);//rangeShift
        if(searchRange != 1 << (entrySelector + 1)) {
            LogManager.getApplicationLogger().error(faceName + ": search range=" + searchRange +
                    " != 1<<( entrySelector+1)=" + (1 << (entrySelector + 1)));
        }
        if((segCountX2 < searchRange) || (segCountX2 >= 2 *searchRange)) {
            if( LogManager.getApplicationLogger().isWarning()) {
                LogManager.getApplicationLogger().warn(faceName + ": seg count x2= " + segCountX2 +
                    "  search range=" + searchRange);
            }
        }
        // end codes, with length segCount
        int[] endCodes = new int[segCount];

        // start codes, with length segCount
        int[] startCodes = new int[segCount];

        // deltas, with length segCount
        int[] idDeltas = new int[segCount];

        // Range offsets, with length segCount
        int[] idRangeOffsets = new int[segCount];


        //read the endCode array

        for(int i = 0; i < segCount; i++) {
            endCodes[i] = fontFile.readUnsignedShort();
        }

        //read reserved word
        fontFile.skipBytes(2);

        //read the startCode array
        for(int i = 0; i < segCount; i++){
            startCodes[i] = fontFile.readUnsignedShort();
        }

        //read deltas
        for(int i = 0; i < segCount; i++){
            idDeltas[i] = fontFile.readUnsignedShort();
        }

        //read range offsets
        for(int i = 0; i < segCount; i++){
            idRangeOffsets[i] = fontFile.readUnsignedShort();
        }

        //read glyph array-loop until endCount

        int[] array_index = new int[Math.max(0, length / 2 - 8 - 4 * segCount)];

        for(int i = 0; i < array_index.length; i++){
            array_index[i] = fontFile.readUnsignedShort();
        }

        // Create the arrays

        for(int i = 0; i < segCount; i++){
            //character loop
            final int endCode = endCodes[i];
            //glyph loop
            for(int character = startCodes[i]; character <= endCode; character++){

                if(character == 65535){
                    break;
                }
                int glyph = 0;
                if(idRangeOffsets[i] == 0){
                    glyph = (character + idDeltas[i]) & 0xffff;
                } else {
                    int offset;
                    offset = i + (idRangeOffsets[i] / 2) - segCount + (character - startCodes[i]);
                    if(offset >= 0 && offset < array_index.length){
                        glyph = (array_index[offset] + idDeltas[i]) & 0xffff;
                    }
                }
                if(character < 0x10000){
                    map.put(character,glyph);
                }
            }
        }
        return  map;
    }

    /**
     * reads format 6 from cmap table
     * @throws IOException
     */
    private GlyphMap readFormat6Cmap() throws IOException {
        GlyphMap map = new GlyphMap();
        // Skips length and language, then firstCode and entryCount give one dense run of glyph ids
        // starting at firstCode.
        fontFile.skipBytes(4);
        final int code = fontFile.readUnsignedShort();
        final int entryCount = fontFile.readUnsignedShort();
        for (int i = 0; i < entryCount; ++i) {
            map.put(i + code, fontFile.readUnsignedShort());
        }
        return map;
    }

/**
 * close the font file
 */
    private void closeFile() {
        if (fontFile != null) {
            try {
                fontFile.close();
            } catch (final Throwable t) {
                // do nothing
            }
            fontFile = null;
        }
    }
    /**
     * Gets table offset for font
     * @param tableIndex
     * @param tableName
     * @return
     */
    private int getTableOffset(int tableIndex, String tableName) {
        // -1 in the collection's offset table marks a table that is absent from this face.
        if (fontCollection.getTableOffsets()[fontIndex][tableIndex] == -1) {
            throw new RuntimeException("TTF " + fontIndex + ": table " + tableName + " not found");
        }
        return fontCollection.getTableOffsets()[fontIndex][tableIndex];
    }

    /**
     * Gets table offset for font
     * @param tableIndex
     * @param tableName
     * @return
     */
    private static int findTableOffset(TrueTypeFont font, int fontIndex, int tableIndex, String tableName) {
        if (font.getTableOffsets()[fontIndex][tableIndex] == -1) {
            throw new RuntimeException("TTF " + fontIndex + ": table " + tableName + " not found");
        }
        return font.getTableOffsets()[fontIndex][tableIndex];
    }

    /**
     * get character advance value
     * @param index
     * @return
     */
    int getGlyphAdvance(int index) {
        // Indices past the hmtx entries reuse the last advance; an empty advance array still
        // throws here.
        if (index >= advanceWidths.length) {
            index = advanceWidths.length - 1;
        }
        return advanceWidths[index];
    }

    /**
     * get glyph index for given character code
     * @param code
     * @return
     */
    char getGlyphIndex(char code) {
        // Symbol fonts map their characters at U+F0xx, so lower codes are shifted into that block,
        // e.g. 0x41 becomes 0xF041. Codes at or above 0xF000 are left as they are.
        if ( isSymbolic && code < 0xf000 ){
            code |= 0xf000;
        }
        return charMap.get(code);
    }

    /**
     * Get char advance
     * @param charCode
     * @return
     */
    int getCharAdvance(char charCode) {
        final char glyphIndex = getGlyphIndex(charCode);
        return getGlyphAdvance(glyphIndex);
    }

    /**
     * get face name
     * @return
     */
    String getFaceName() {
        return faceName;
    }

    /**
     * get flags
     * @return
     */
    int getFlags(){
        return flags;
    }

    /**
     * get units per EM
     * @return
     */
    int getUnitsPerEm() {
        return unitsPerEm;
    }

    /**
     * get windows ascent
     * @return
     */
    int getWinAscent(){
        return winAscent;
    }

    /**
     * get windows descent
     * @return
     */
    int getWinDescent() {
        return winDescent;
    }

    /**
     * get hhead line gap
     * @return
     */
    int getLineGap(){
        return lineGap;
    }

    /**
     * get OS2 table typo ascender
     * @return
     */
    int getTypoAscender(){
        return  typoAscender;
    }

    /**
     * get x height
     * @return
     */
    int getXHeight() {
        return xHeight;
    }

    /**
     * get OS2 table typo descender
     * @return
     */
    int getTypoDescender(){
        return typoDescender;
    }

    /**
     * get OS2 table typo line gap
     * @return
     */
    int getTypoLineGap() {
        return typoLineGap;
    }

    /**
     * get hhea table ascender
     * @return
     */
    int getAscender(){
        return ascender;
    }

    /**
     * get hhea table descender
     * @return
     */
    int getDescender() {
        return descender;
    }

    /**
     * get head table bounding box xMin
     * @return
     */
    int getXMin() {
        return xMin;
    }

    /**
     * get head table bounding box yMin
     * @return
     */
    int getYMin() {
        return yMin;
    }

    /**
     * get head table bounding box xMax
     * @return
     */
    int getXMax() {
        return xMax;
    }

    /**
     * get head table bounding box yMax
     * @return
     */
    int getYMax() {
        return yMax;
    }

    private static int instanceCount = 0;

    /**
     * check if the character for given code can be showed
     * @param ch
     * @return
     */
    boolean canDisplay(char ch) {
        char code  = getGlyphIndex(ch);
        // Glyph 0 is the missing glyph and 0xFFFF the invalid one; neither counts as displayable.
        // Like getGlyphIndex, this applies the symbolic 0xF000 shift.
        return code > 0 && code != 65535;
    }

    /**
     * Get postscript name
     * @return
     */
    public String getPostScriptName() {
        return fontCollection.getFamilyClass(fontIndex);
    }
    /**
     * Glyph index, which should be used for invalid code
     */
    int invalidGlyph=65535;
    /**
     * Default glyph index
     */
    int defaultGlyph=0;
    String path="CourierStd.dat";
}
