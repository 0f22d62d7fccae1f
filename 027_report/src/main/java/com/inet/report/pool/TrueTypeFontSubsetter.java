package com.inet.report.pool;

import com.inet.report.OutputSink;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.CharMap;
import com.inet.report.list.ObjectList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * This is the class that implements the subset of the TrueType font
 */
public final class TrueTypeFontSubsetter implements Serializable {
    /** Flags of a component in a composite glyph */
    private static final int ARG_1_AND_2_ARE_WORDS = 0x01;
    private static final int WE_HAVE_A_SCALE = 0x08;
    private static final int MORE_COMPONENTS = 0x20;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x40;
    private static final int WE_HAVE_A_TWO_BY_TWO = 0x80;

    /** The instance of the TrueType font */
    private FontInstance fontFile = null;
    private FontTables fontTables = null;
    /** The raf stream */
    private RandomAccessFile file = null;
    /** The name of the font */
    private String fontName;
    /** The CharMap class for this font */
    private CharMap cmap;
    private CharMap fallbackCmap;
    /** The report output */
    private OutputSink output;
    /** The glyph codes used for subset */
    private Object[] glyphIds = null;
    /** The glyphs codes used for subset */
    private int[] usedGlyphs = null;
    /** The glyphs names for subset */
    protected String[] glyphNames;

    /** This is the complete table directory used in font subset */
    private String[] allTableTags = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};
    /** This is the table directory for font subset */
    private String[] subsetTableTags = {"cvt ", "fpgm", "hhea", "hmtx", "maxp", "prep"};

    /** The table directory for the file */
    private ObjectList tables;
    private byte[] tableDirectory;
    private int tableCount = allTableTags.length;
    private boolean shortLocaFormat = true;
    private int glyphCount = 0;
    private int[] glyphOffsets;
    private int[] newGlyphOffsets = null;
    private int[] includedGlyphs = null;

    /**
     * This is the constructor for this class.
     *
     * @param fontFile the FontInstance instance
     * @param fontPath the font file path
     * @param name the font name
     * @param map the char map for this font
     * @param output the report output
     * @throws IOException if do not find the file to open
     */
    public TrueTypeFontSubsetter(FontInstance fontFile, String fontPath, String name, CharMap map, OutputSink output)
            throws IOException {
        this.fontFile = fontFile;
        this.file = new RandomAccessFile(fontPath, "r");
        this.fontName = name;
        this.cmap = map;
        this.fallbackCmap = map;
        this.fontTables = fontFile.owner;
        this.output = output;
        this.glyphIds = output.getGlyphCodes();
    }

    /**
     * This method write the TrueType file in the output.
     *
     * @return always null
     * @throws IOException if issues occurs when reading the file
     */
    final protected String writePostScript() throws IOException {
        int tableCode = fontFile.fontId;
        int tableNumber = fontTables.maxpTable[fontFile.fontId];
        int offset = 0;
        glyphCount = 0;
        if ((tableNumber >= 0) && ((offset = fontTables.tableOffsets[tableCode][tableNumber]) >= 0)) {
            file.seek(offset + 4);
            glyphCount = file.readUnsignedShort(); //get glyph count
        }
        usedGlyphs = mapGlyphs(glyphCount, glyphIds);
        // Only as many glyphs as both the font and the used-glyph list provide are encoded.
        int sz = Math.min(glyphCount, usedGlyphs.length);
        StringBuffer out = new StringBuffer();
        glyphNames = new String[0x10000];
        out.append(buildSfntsArray(stripSpaces(fontName) + "_sfnts"));
        int i = 0;
        // Each sub-font holds up to 256 glyphs and is named with the high byte of its first index,
        // for example the suffix 01 for glyphs 256 to 511.
        for (i = 0; i < sz; i += 256) {
            out.append("10 dict begin\n");
            out.append("/FontName /" + stripSpaces(fontName));
            out.append("_" + toHexByte((byte)((i >> 8) & 255)) + " def\n");
            out.append("/FontType 42 def\n");
            out.append("/FontMatrix [1 0 0 1 0 0] def\n");
            out.append("/FontBBox [" + fontFile.getBboxLeft() + " " + fontFile.getBboxBottom() + " "
                    + fontFile.getBboxRight() + " " + fontFile.getBboxTop() + "] def\n");
            out.append("/PaintType 0 def\n");
            out.append("/sfnts ");
            out.append(stripSpaces(fontName));
            out.append("_sfnts def\n");
            out.append("/Encoding 256 array\n");
            String prefix = toHexByte((byte)(i >> 8));
            for (int k = 0; k < 256; ++k) {
                if ((i + k) >= sz) {
                    break;
                }
                int code = (glyphIds == null ? i + k : ((Number)glyphIds[i + k]).intValue());
                out.append("dup " + k + " /c" + toHexByte((byte)k) + " put\n");
                // glyphNames is indexed by character code and maps each to the sub-font byte
                // followed by the code within it, for example 0105 for position 261.
                glyphNames[code] = prefix + toHexByte((byte)k);
            }
            out.append("readonly def\n");
            // Room for 256 glyphs plus the .notdef entry.
            out.append("/CharStrings 257 dict dup begin\n");
            out.append("/.notdef 0 def\n");
            for (int k = 0; k < 256; ++k) {
                if ((i + k) >= sz) {
                    break;
                }
                out.append("/c" + toHexByte((byte)k) + " " + usedGlyphs[i + k] + " def\n");
            }
            out.append("end readonly def\n");
            out.append("FontName currentdict end definefont pop\n");
        }
        out.append("16 dict begin\n");
        out.append("/FontName /" + stripSpaces(fontName) + " def\n");
        out.append("/FontType 0 def\n");
        out.append("/FontMatrix [1 0 0 1 0 0] def\n");
        // FMapType 2 makes the composite font read two bytes per character: the first picks the
        // sub-font, the second the glyph within it.
        out.append("/FMapType 2 def\n");
        out.append("/Encoding [\n");
        for (i = 0; i < sz; i += 256) {
            out.append((i >> 8) + "\n");
        }
        out.append("] def\n");
        out.append("/FDepVector [\n");
        for (i = 0; i < sz; i += 256) {
            out.append("/");
            out.append(stripSpaces(fontName));
            out.append("_" + toHexByte((byte)((i >> 8) & 255)) + " findfont\n");
        }
        out.append("] def\n");
        out.append("FontName currentdict end definefont pop\n");
        output.write(new String(out));
        return null;
    }

    /**
     * This method maps the glyphs used in the text for the value of the string.
     *
     * @param glyphs the glyphs array
     * @param ids the id array with the glyphs
     * @return the array with the mapped glyphs
     */
    private int[] mapGlyphs(int glyphs, Object[] ids) {
        if (cmap == null && fallbackCmap == null) {
            int[] ans = new int[glyphs];
            for (int k = 0; k < glyphs; ++k) {
                ans[k] = k;
            }
            return ans;
        }
        CharMap map = cmap;
        if (map == null) {
            map = fallbackCmap;
        }
        int[] ans = new int[ids.length];
        // Built-in fonts look up codes shifted by 0xF000; once a code at or above 0xF000 appears,
        // the shift is dropped for it and every later code.
        int diff = fontFile.isBuiltIn() ? 0xF000 : 0;
        // Index 0 is left as 0, so the first entry always maps to .notdef.
        for (int k = 1; k < ids.length; ++k) {
            if (((Number)ids[k]).intValue() >= 0xF000) {
                diff = 0;
            }
            char u;
            // A translate result of 0xFFFF means no glyph, so the character falls back to glyph 0.
            if ((u = map.translate(((Number)ids[k]).intValue() + diff)) == '\uffff') {
                ans[k] = 0;
            } else {
                ans[k] = u;
            }
        }
        return ans;
    }

    /**
     * This method build the glyf table when use some mapping
     *
     * @throws IOException if occur problems in the read of the file
     */
    private void buildGlyfTable() throws IOException {
        if (cmap == null && fallbackCmap == null) {
            return;
        }
        CharMap map = cmap;
        if (map == null) {
            map = fallbackCmap;
        }
        readLocaHeader();
        int tableCode = 0;
        int offset = 0;
        if ((tableCode = fontTables.glyfTable[fontFile.fontId]) == -1
                || (offset = fontFile.getCodeMapping(tableCode)) == -1) {
            throw new RuntimeException("Table glyph not found");
        }
        int[] cmap33 = new int[0x10000];
        cmap33[0] = 0;
        for (int k = 1; k < cmap33.length; ++k) {
            cmap33[k] = -1;
        }
        for (int k = 0; k < glyphIds.length; ++k) {
            char c;
            if ((c = map.translate(((Number)glyphIds[k]).intValue())) != '\uffff') {
                cmap33[((Integer)glyphIds[k]).intValue()] = c;
            }
        }
        boolean[] checkGlyphs = new boolean[glyphOffsets.length];
        for (int k = 0; k < glyphOffsets.length; ++k) {
            checkGlyphs[k] = false;
        }
        for (int k = 0; k < usedGlyphs.length; ++k) {
            // Every mapped glyph id must be below the glyph count from maxp, or this index is out
            // of range.
            checkGlyphs[usedGlyphs[k]] = true;
        }
        // Components of composite glyphs must be marked before offsets are assigned, or the subset
        // would refer to glyphs that were dropped.
        markCompositeGlyphs(checkGlyphs);

        // build new glyphOffsets table
        newGlyphOffsets = new int[glyphOffsets.length];
        for (int k = 1; k < newGlyphOffsets.length; ++k) {
            newGlyphOffsets[k] = 0;
        }
        int nGlyphs = 0;
        for (int k = 0; k < checkGlyphs.length; ++k) {
            if (checkGlyphs[k]) {
                newGlyphOffsets[k] = -1;
                ++nGlyphs;
            }
        }
        int glyfLength = 0;
        int checksum = 0;
        int offset1 = 0;
        includedGlyphs = new int[nGlyphs];
        // Slot 0 is written even before the loop; glyph 0 is always marked by markCompositeGlyphs,
        // so the array is never empty here.
        includedGlyphs[0] = 0;
        nGlyphs = 0;
        for (int k = 0; k < newGlyphOffsets.length - 1; ++k) {
            if (newGlyphOffsets[k] == -1) {
                newGlyphOffsets[k] = offset1; // re-write the new offset.
                includedGlyphs[nGlyphs++] = k;
                int glyphStart = glyphOffsets[k]; // Get start of object from original offset.
                int length = 0;
                // Glyphs with an empty span (for example a space) get an offset but add no bytes
                // to glyf.
                if ((length = glyphOffsets[k + 1] - glyphStart) > 0) {
                    // glyfLength counts each glyph padded to four bytes, because each glyph is
                    // emitted as its own hex string padded the same way.
                    glyfLength += length + ((length & 3) > 0 ? 4 - (length & 3) : 0);
                    int offset2 = offset + glyphStart;
                    byte[] glyphData = new byte[length];
                    file.seek(offset2);
                    file.read(glyphData);
                    checksum += checksum(glyphData, length);
                    offset1 += length;
                }
            } else {
                newGlyphOffsets[k] = offset1;
            }
        }
        newGlyphOffsets[newGlyphOffsets.length - 1] = offset1;
        tables.set(new TrueTypeTable("glyf", checksum, 0, null, glyfLength), 2);
    }

    /**
     * This method mark all the glyphs that are composite.
     *
     * @param checkGlyphs the boolean array to mark the glyphs used
     * @return always true
     * @throws IOException if occur problems in the read of the file
     */
    private boolean markCompositeGlyphs(boolean[] checkGlyphs) throws IOException {
        int tableCode = 0;
        if ((tableCode = fontTables.glyfTable[fontFile.fontId]) == -1
                || fontFile.getCodeMapping(tableCode) == -1) {
            throw new RuntimeException("table glyph not found");
        }
        // Glyph 0 is the .notdef glyph and is always kept.
        checkGlyphs[0] = true;
        // Marking runs in ascending order, so a component with a lower number than its composite
        // is marked but its own components are not visited.
        for (int k = 1; k < checkGlyphs.length; ++k) {
            if (checkGlyphs[k]) {
                markComponents(k, checkGlyphs);
            }
        }
        return true;
    }

    /**
     * This method check for the glyph is composite. If it is a composite glyph then its components are marked as used.
     *
     * @param glyphNumber the number of the glyph
     * @param checkGlyphs the boolean array to mark the glyphs used
     * @throws IOException if issues occurs when reading the file
     */
    private void markComponents(int glyphNumber, boolean[] checkGlyphs) throws IOException {
        int glyphStart = glyphOffsets[glyphNumber];
        // An empty glyph has no header to read.
        if (glyphStart == glyphOffsets[glyphNumber + 1]) {
            return;
        }
        int tableCode;
        int offset;
        if ((tableCode = fontTables.glyfTable[fontFile.fontId]) == -1
                || (offset = fontFile.getCodeMapping(tableCode)) == -1) {
            throw new RuntimeException("Table glyph not found");
        }
        offset += glyphStart;

        file.seek(offset);
        short numberOfContours = file.readShort();
        // A non-negative contour count means a simple glyph with no components.
        if (numberOfContours >= 0) {
            return;
        }
        // Skip xMin, yMin, xMax and yMax, two bytes each, to reach the first component record.
        file.skipBytes(8);
        while (true) {
            int flags = file.readUnsignedShort();
            int cGlyph = file.readUnsignedShort();
            boolean expand = false;
            try {
                // A component number past the glyph count is logged and ignored rather than
                // aborting the subset.
                expand = !checkGlyphs[cGlyph];
                checkGlyphs[cGlyph] = true;
            } catch (Throwable t) {
                ReportViewerSupport.logMessage((Object)("cGlyph= " + cGlyph + " lenght=" + checkGlyphs.length));
            }
            if (expand) {
                long pos = file.getFilePointer();
                markComponents(cGlyph, checkGlyphs);
                file.seek(pos);
            }
            // The loop ends on the first component without MORE_COMPONENTS, so the transform of
            // the last component is never skipped.
            if ((flags & MORE_COMPONENTS) == 0) {
                return;
            }
            // Argument size depends on ARG_1_AND_2_ARE_WORDS: two 16-bit words or two bytes.
            int skip = ((flags & ARG_1_AND_2_ARE_WORDS) != 0 ? 4 : 2);
            if ((flags & WE_HAVE_A_SCALE) != 0) {
                skip += 2; // We have a single scale int F2DOT14 format
            } else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
                skip += 4; // We have x and y scale in F2DOT14 format
            }
            if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
                skip += 8; // We have 2x2 transformation in F2DOT14 format
            }
            file.skipBytes(skip);
        }
    }

    /**
     * This method build the loca table that is new for this font.
     *
     */
    private void buildLocaTable() {
        int size = (glyphCount + 1) * (shortLocaFormat ? 2 : 4); // number glyphs plus 1.
        byte[] newLoca = new byte[size];
        if (shortLocaFormat) {
            newLoca[0] = 0;
            newLoca[1] = 0;
        } else {
            newLoca[0] = 0;
            newLoca[1] = 0;
            newLoca[2] = 0;
            newLoca[3] = 0;
        }
        int checksum = 0;
        for (int k = 1; k <= glyphCount; ++k) {
            int extra;
            // Each glyph span is padded up to a multiple of four to match the padding toHexString
            // adds after each glyph; a 10 byte glyph counts as 12.
            int size1 = newGlyphOffsets[k] - newGlyphOffsets[k - 1];
            if ((extra = size1 & 3) > 0) {
                size1 += 4 - extra;
            }
            // Despite its name this is the running glyf offset, not a checksum.
            checksum += size1;
            if (shortLocaFormat) {
                // Short loca entries hold the offset divided by two, so bits 9..16 and 1..8 of the
                // running total go into the high and low byte; for a total of 1000 this stores
                // 500.
                newLoca[2 * k] = (byte)(checksum >> 9);
                newLoca[2 * k + 1] = (byte)(checksum >> 1);
            } else {
                newLoca[4 * k] = (byte)(checksum >> 24);
                newLoca[4 * k + 1] = (byte)(checksum >> 16);
                newLoca[4 * k + 2] = (byte)(checksum >> 8);
                newLoca[4 * k + 3] = (byte)(checksum);
            }
        }
        tables.set(new TrueTypeTable("loca", checksum(newLoca, newLoca.length), 0, newLoca, newLoca.length), 6);
    }

    /**
     * This method copy the important tables for the subset.
     *
     * @throws IOException if issues occurs when reading the file
     */
    private void copyTables() throws IOException {
        for (int j = 0; j < subsetTableTags.length; ++j) {
            int i = 0;
            int tableCode = fontFile.fontId;
            // The loop stops at the first matching tag, or at the end of the font's tag list when
            // the table is missing.
            for (i = 0; i < fontTables.tableTags[tableCode].length
                    && !fontTables.tableTags[tableCode][i].equals(subsetTableTags[j]); ++i) {
                ;
            }
            if (i > fontTables.tableTags[tableCode].length - 1) {
                continue;
            }
            int length = fontTables.tableLengths[tableCode][i];
            int offset = 0;
            if ((offset = fontTables.tableOffsets[tableCode][i]) == -1) {
                continue;
            }
            byte[] data = new byte[length];
            file.seek(offset);
            file.read(data);
            int checksum = checksum(data, length);
            // Find the slot of this tag in allTableTags so the table lands in sorted directory
            // order.
            for (i = 0; i < allTableTags.length && !allTableTags[i].equals(subsetTableTags[j]); ++i) {
                ;
            }
            tables.set(new TrueTypeTable(subsetTableTags[j], checksum, 0, data, length), i);
        }
    }

    /**
     * This method build the sfntosArray, that is necessary for the printer for embed the font
     *
     * @param name the name of the font
     * @return the sfntoes array fir printer
     * @throws IOException if issues occurs when reading the file
     */
    private String buildSfntsArray(String name) throws IOException {
        tables = new ObjectList(allTableTags.length);
        tables.setSize(allTableTags.length);
        copyHeadTable();
        buildGlyfTable();
        buildLocaTable();
        copyTables();
        tableCount = 0;
        for (int k = 0; k < allTableTags.length; ++k) {
            if (tables.get(k) != null) {
                ++tableCount;
            }
        }
        // The sfnt header takes 12 bytes and each directory entry 16, so with 9 tables the first
        // table starts at 156.
        int offset = 12 + tableCount * 16; // offset to first table;
        for (int k = 0; k < allTableTags.length; ++k) {
            TrueTypeTable table;
            // Slots with no table are skipped; tableCount counts only the tables present.
            if ((table = (TrueTypeTable)tables.get(k)) == null) {
                continue;
            }
            table.offset = offset;
            int size = table.length;
            offset += size;
            if ((offset & 3) > 0) {
                offset += 4 - (size & 3);
            }
        }
        buildTableDirectory();
        int sum = checksum(tableDirectory, 12 + tableCount * 16);
        for (int k = 0; k < allTableTags.length; ++k) {
            TrueTypeTable table;
            if ((table = (TrueTypeTable)tables.get(k)) == null) {
                continue;
            }
            sum += table.checksum;
        }
        // The whole-font checksum plus this adjustment must add up to 0xB1B0AFBA; int arithmetic
        // wraps modulo 2^32, which matches the unsigned 32-bit sum the format expects.
        int checksumAdjust = 0xb1b0afba - sum;
        TrueTypeTable head;
        (head = (TrueTypeTable)tables.get(3)).data[8] = (byte)(checksumAdjust >> 24);
        head.data[9] = (byte)(checksumAdjust >> 16);
        head.data[10] = (byte)(checksumAdjust >> 8);
        head.data[11] = (byte)checksumAdjust;
        StringBuffer out;
        (out = new StringBuffer()).append("/" + name + " [\n");
        out.append(toHexString(tableDirectory));
        for (int k = 0; k < allTableTags.length; ++k) {
            TrueTypeTable table;
            if ((table = (TrueTypeTable)tables.get(k)) == null) {
                continue;
            }
            // Slot 2 is glyf; only the included glyphs are streamed from the file, since the glyf
            // table entry holds no data.
            if (k == 2) {
                //copy just the glyphs used for the mapping
                int tableCode;
                int offsetLocation;
                if ((tableCode = fontTables.glyfTable[fontFile.fontId]) == -1
                        || (offsetLocation = fontFile.getCodeMapping(tableCode)) == -1) {
                    break;
                }
                for (int kk = 0; kk < includedGlyphs.length; ++kk) {
                    int glyphNumber = includedGlyphs[kk];
                    int size = glyphOffsets[glyphNumber + 1] - glyphOffsets[glyphNumber];
                    byte[] glyphData = new byte[size];
                    file.seek(offsetLocation + glyphOffsets[glyphNumber]);
                    file.read(glyphData);
                    out.append(toHexString(glyphData));
                }
            } else {
                out.append(toHexString(table.data));
            }
        }
        out.append("] def\n");
        return new String(out);
    }

    /**
     * This method build the table directory for the sfnts array.
     *
     */
    private void buildTableDirectory() {
        tableDirectory = new byte[12 + tableCount * 16];
        tableDirectory[0] = 0x00;
        tableDirectory[1] = 0x01;
        tableDirectory[2] = 0x00;
        tableDirectory[3] = 0x00;
        tableDirectory[4] = (byte)((tableCount >> 8) & 0xff);
        tableDirectory[5] = (byte)(tableCount & 0xff);
        int searchRange;
        int entrySelector;
        // entrySelector ends as floor(log2(tableCount)); for 9 tables it is 3 and searchRange
        // becomes 16 * 8 = 128, giving a rangeShift of 144 - 128 = 16.
        for (entrySelector = -1, searchRange = tableCount; searchRange > 0; searchRange >>= 1, ++entrySelector) {
            ;
        }
        searchRange = 1 << (4 + entrySelector);
        tableDirectory[6] = (byte)((searchRange >> 8) & 0xff);
        tableDirectory[7] = (byte)(searchRange & 0xff);
        tableDirectory[8] = (byte)((entrySelector >> 8) & 0xff);
        tableDirectory[9] = (byte)(entrySelector & 0xff);
        int i = (tableCount * 16) - searchRange;
        tableDirectory[10] = (byte)((i >> 8) & 0xff);
        tableDirectory[11] = (byte)(i & 0xff);
        int n = 12;
        for (int k = 0; k < allTableTags.length; ++k) {
            TrueTypeTable table;
            if ((table = (TrueTypeTable)tables.get(k)) == null) {
                continue;
            }
            tableDirectory[n] = (byte)(table.tag >> 24);
            tableDirectory[n + 1] = (byte)(table.tag >> 16);
            tableDirectory[n + 2] = (byte)(table.tag >> 8);
            tableDirectory[n + 3] = (byte)(table.tag);
            tableDirectory[n + 4] = (byte)(table.checksum >> 24);
            tableDirectory[n + 5] = (byte)(table.checksum >> 16);
            tableDirectory[n + 6] = (byte)(table.checksum >> 8);
            tableDirectory[n + 7] = (byte)(table.checksum);
            tableDirectory[n + 8] = (byte)(table.offset >> 24);
            tableDirectory[n + 9] = (byte)(table.offset >> 16);
            tableDirectory[n + 10] = (byte)(table.offset >> 8);
            tableDirectory[n + 11] = (byte)(table.offset);
            tableDirectory[n + 12] = (byte)(table.length >> 24);
            tableDirectory[n + 13] = (byte)(table.length >> 16);
            tableDirectory[n + 14] = (byte)(table.length >> 8);
            tableDirectory[n + 15] = (byte)(table.length);
            n += 16;
        }
    }

    /**
     * This method creates the head table.
     *
     * @throws IOException if issues occurs when reading the file
     */
    private void copyHeadTable() throws IOException {
        int offset = 0;
        int tableCode;
        if ((tableCode = fontTables.headTable[fontFile.fontId]) == -1
                || (offset = fontFile.getCodeMapping(tableCode)) == -1) {
            return;
        }
        byte[] newHead = new byte[54];
        file.seek(offset);
        file.read(newHead);
        // Zero checksumAdjustment before taking the table checksum, so the head checksum does not
        // depend on the value written later in buildSfntsArray.
        newHead[8] = 0;
        newHead[9] = 0;
        newHead[10] = 0;
        newHead[11] = 0;
        tables.set(new TrueTypeTable("head", checksum(newHead, 54), 0, newHead, 54), 3);
    }

    /**
     * This method read the header of the loca table
     *
     * @throws IOException if issues occurs when reading the file
     */
    private void readLocaHeader() throws IOException {
        int tableCode = 0;
        int startOffset = 0;
        if ((tableCode = fontTables.locaTable[fontFile.fontId]) == -1
                || (startOffset = fontFile.getCodeMapping(tableCode)) == -1) {
            return;
        }
        int offset = 0;
        if ((tableCode = fontTables.headTable[fontFile.fontId]) == -1
                || (offset = fontFile.getCodeMapping(tableCode)) == -1) {
            return;
        }
        // This reads at offset 51, one byte before indexToLocFormat at offset 50; the result is
        // zero only when the short format is used.
        file.seek(offset + 51);
        shortLocaFormat = (file.readUnsignedShort() == 0);
        tableCode = fontFile.fontId;
        int tableNumber = 0;
        int offset2 = 0;
        glyphCount = 0;
        if ((tableNumber = fontTables.maxpTable[fontFile.fontId]) >= 0 &&
                (offset2 = fontTables.tableOffsets[tableCode][tableNumber]) >= 0) {
            file.seek(offset2 + 4);
            glyphCount = file.readUnsignedShort(); //get glyph count
        }
        file.seek(startOffset);
        // loca holds glyphCount + 1 entries so that the last glyph's length is the difference
        // between the last two offsets.
        glyphOffsets = new int[glyphCount + 1];
        for (int k = 0; k <= glyphCount; ++k) {
            if (shortLocaFormat) {
                // Short loca entries store half the real offset.
                glyphOffsets[k] = file.readUnsignedShort() * 2;
            } else {
                glyphOffsets[k] = file.readInt();
            }
        }
    }

    /**
     * This method convert the byte received in string in hex format
     *
     * @param b the byte received
     * @return the string with the hex format
     */
    private static String toHexByte(byte b) {
        String ans = "";
        int c;
        if ((c = (b & 0xf0) / 16) < 10) {
            ans = ans + String.valueOf(c);
        } else {
            ans = ans + (char)('A' + c - 10);
        }
        if ((c = b & 0xf) < 10) {
            ans = ans + String.valueOf(c);
        } else {
            ans = ans + (char)('A' + c - 10);
        }
        return ans;
    }

    /**
     * This method converts the byte array in the string hexadecimal format.
     *
     * @param b the array of bytes
     * @return the string with the hex format
     */
    private static String toHexString(byte[] b) {
        int lenght = b.length;
        StringBuffer out = new StringBuffer();
        out.append("<");
        int k;
        for (k = 0; k < lenght; k += 32) {
            int j = 0;
            for (j = 0; j < 32; ++j) {
                if ((k + j) >= lenght) {
                    break;
                }
                out.append(toHexByte((byte)(b[k + j] & 0xff)));
            }
            // Strings are closed and reopened about every 64 KB, since PostScript strings are
            // limited to 65535 bytes.
            if (k % (65520 - 16) == (65520 - 48)) {
                out.append(">\n<");
            } else if (k + 32 < lenght) {
                out.append("\n");
            }
        }
        int i;
        if ((i = (lenght & 3)) != 0) {
            for (int j = 0; j < 4 - i; ++j) {
                out.append("00");
            }
        }
        // Pad to four bytes and add one extra zero byte, which PostScript sfnts strings require at
        // the end.
        out.append("00>\n");
        return new String(out);
    }

    /**
     * This method is responsible to calculate the checksum.
     *
     * @param b the byte array
     * @param length the size of the byte array
     * @return the checksum int
     */
    private static int checksum(byte[] b, int length) {
        int checksum = 0;
        int i;
        for (i = 0; i + 3 < length; i += 4) {
            checksum += ((b[i] & 0xff) << 24) + ((b[i + 1] & 0xff) << 16) + ((b[i + 2] & 0xff) << 8)
                    + (b[i + 3] & 0xff);
        }
        // A trailing partial word is zero-padded on the right; the cases fall through on purpose,
        // so a 3-byte tail sets bits 31..8.
        if ((length & 3) > 0) {
            int word = 0;
            i = length & ~3;
            switch (length & 3) {
                case 3:
                    word |= (b[i + 2] & 255) << 8;
                case 2:
                    word |= (b[i + 1] & 255) << 16;
                case 1:
                    word |= (b[i] & 255) << 24;
                default: ;
            }
            checksum += word;
        }
        return checksum;
    }

    /**
     * This method strip the spaces in the text received.
     *
     * @param text the text
     * @return the text without spacer
     */
    private static String stripSpaces(String text) {
        StringBuffer fName = new StringBuffer(text);
        StringBuffer fName2 = new StringBuffer();
        for (int k = 0; k < fName.length(); ++k) {
            if (fName.charAt(k) != ' ') {
                fName2.append(fName.charAt(k));
            }
        }
        return new String(fName2);
    }

    /**
     * This class has the truetype table data
     */
    final class TrueTypeTable {
        /** This is the tag of the table */
        int tag;
        /** The checksum of the table */
        int checksum;
        /** The offset of the table */
        int offset;
        /** The length of the table data */
        int length;
        /** The data in the table */
        byte[] data;

        /**
         * This is the constructor of this class.
         *
         * @param name the name of the table
         * @param checksum the checksum of the table
         * @param offset the offset of the table
         * @param data the data of the table
         * @param length the length of the table
         */
        TrueTypeTable(String name, int checksum, int offset, byte[] data, int length) {
            char[] ch = name.toCharArray();
            // Tag letters are packed big-endian, four characters to one int; names shorter than
            // four characters fail here.
            this.tag = (ch[0] & 255) << 24;
            this.tag |= (ch[1] & 255) << 16;
            this.tag |= (ch[2] & 255) << 8;
            this.tag |= ch[3] & 255;
            this.checksum = checksum;
            this.offset = offset;
            this.data = data;
            this.length = length;
        }
    }
}
