/*
 * Reads the metrics, advance widths and character map of one font in a TrueType file that
 * FontTables has already indexed, and keeps the results for width and layout queries. The
 * constructor does all file I/O through load: it opens fontTables.fontPath, reads head, hhea,
 * OS/2, maxp and post, then hmtx, then cmap, and closes the file. The order matters because
 * readOs2 and readWidths divide by unitsPerEm from head, and readWidths sizes its array from
 * numberOfHMetrics in hhea. After construction the accessors only return cached fields.
 * getCharWidth chains mapChar, the chosen CharMap and getGlyphWidth. The static hasUserRangeCmap
 * runs a separate check on a stream the caller supplies.
 */
package com.inet.report.pool;

import com.inet.report.ReportViewerSupport;
import com.inet.report.list.CharMap;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class TrueTypeFont {
    /**
     * Static and mutable, so a change affects every instance; when true, readCmap prints a
     * user-range probe of a decoded (3,0) subtable to standard output.
     */
    public static boolean debugSymbolMap = false;
    /**
     * Static switch read on every mapChar call; together with symbolFont it decides whether
     * characters are moved into the 0xF000 range before lookup.
     */
    public static boolean symbolRemap = true;
    private int numGlyphs;
    /**
     * Advance widths scaled to 1000 units per em and indexed by glyph id; there is one entry per
     * hmtx long metric, so the length is numberOfHMetrics.
     */
    private int[] widths;
    private CharMap charMap;
    private FontTables fontTables;
    private RandomAccessFile file;
    private int fontIndex;
    /**
     * Bit 1 is bold and bit 2 is italic, set from OS/2 fsSelection, so 3 means bold italic.
     */
    private int style;
    private String fontName;
    /**
     * Set when a Windows symbol (3,0) cmap record exists, even if that subtable is not the one
     * decoded.
     */
    private boolean symbolCmap;
    /**
     * Font descriptor bits built at the end of readCmap; they depend on fixedPitch from post and
     * macStyle from head.
     */
    private int flags;
    private int unitsPerEm;
    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;
    private int macStyle;
    private int hheaAscender;
    private int hheaDescender;
    private int hheaLineGap;
    private int numberOfHMetrics;
    private int typoAscender;
    private int typoDescender;
    private int typoLineGap;
    private int capHeight;
    private int os2Version;
    private int winAscent;
    private int winDescent;
    private boolean symbolFont;
    private boolean fixedPitch;

    /**
     * Only the FontTables entry at index is used. symbolFont is assigned after load, so nothing
     * that load calls sees its value.
     */
    TrueTypeFont(FontTables fontTables, int index, String fontName) {
        this.fontTables = fontTables;
        fontIndex = index;
        this.fontName = fontName;
        load();
        symbolFont = fontTables.getFont(index).isSymbolFont();
    }

    final int getNumGlyphs() {
        return numGlyphs;
    }

    final int[] getWidths() {
        return widths;
    }

    final CharMap getCharMap() {
        return charMap;
    }

    final int getStyle() {
        return style;
    }

    /**
     * Any failure while reading, including a missing required table or a zero unitsPerEm, is
     * logged and rethrown as a RuntimeException, so construction fails. The finally block closes
     * the file on success and on failure alike.
     */
    private void load() {
        if (fontTables == null) {
            ReportViewerSupport.logMessage((Object) "font collection null");
            return;
        }
        try {
            file = new RandomAccessFile(fontTables.fontPath, "r");
            readMetrics();
            readWidths();
            readCmap();
        } catch (Throwable t) {
            ReportViewerSupport.logTrace(t);
            throw new RuntimeException("cannot open file");
        } finally {
            close();
        }
    }

    private void readMetrics() throws IOException {
        // head must come first because readOs2 and readWidths use unitsPerEm.
        readHead(findTableOffset(fontTables.headIndex[fontIndex], "head"));
        readHhea(findTableOffset(fontTables.hheaIndex[fontIndex], "hhea"));
        readOs2(findTableOffset(fontTables.os2Index[fontIndex], "OS/2"));
        // In maxp, numGlyphs follows the 4-byte version field.
        int offset = findTableOffset(fontTables.maxpIndex[fontIndex], "maxp");
        file.seek(offset + 4);
        numGlyphs = file.readUnsignedShort();
        // post is optional here: if it is absent or unreadable, the error is only logged and
        // fixedPitch stays false.
        try {
            readPost(findTableOffset(fontTables.postIndex[fontIndex], "post"));
        } catch (Throwable t) {
            ReportViewerSupport.logError(t.getMessage());
        }
    }

    private void readPost(int offset) throws IOException {
        boolean isFixed = true;
        // Skipping version, italicAngle and the two underline shorts puts the read at
        // isFixedPitch, byte 12 of post; any nonzero value means fixed pitch.
        file.seek(offset + 4);
        file.skipBytes(4);
        file.skipBytes(4);
        if (file.readInt() == 0) {
            isFixed = false;
        }
        fixedPitch = isFixed;
    }

    private void readOs2(int offset) throws IOException {
        file.seek(offset);
        os2Version = file.readUnsignedShort();
        // The skips of 30, 10, 16 and 4 bytes step over the fields from xAvgCharWidth through
        // sFamilyClass, the panose bytes, the four Unicode range words and the vendor id, which
        // places the read at fsSelection, byte 62.
        file.skipBytes(30);
        file.skipBytes(10);
        file.skipBytes(16);
        file.skipBytes(4);
        int fsSelection = file.readUnsignedShort();
        // Standard fsSelection bits: 0 is italic, 5 is bold and 6 is regular.
        boolean italic = (fsSelection & 1) == 1;
        boolean bold = ((fsSelection >> 5) & 1) == 1;
        boolean regular = ((fsSelection >> 6) & 1) == 1;
        // Regular set together with italic or bold is contradictory. Both styles are dropped, so
        // the font is treated as plain.
        if (regular && (italic || bold)) {
            ReportViewerSupport.logError(new StringBuffer()
                    .append("font ").append(fontName)
                    .append(" has false selection parameter ")
                    .append(fsSelection)
                    .append(" The style can be errorful")
                    .toString());
            bold = false;
            italic = false;
        }
        if (bold) {
            style |= 1;
        }
        if (italic) {
            style |= 2;
        }
        // Steps over the first and last character index to reach sTypoAscender at byte 66.
        file.skipBytes(4);
        typoAscender = file.readShort();
        typoDescender = file.readShort();
        typoLineGap = file.readShort();
        winAscent = file.readShort();
        winDescent = file.readShort();
        // Version 0 tables end after winDescent, so capHeight stays 0 for them. Versions 1 and up
        // add the two code page words, and versions 2 and up then add sxHeight, which is skipped,
        // before sCapHeight.
        if (os2Version > 0) {
            file.readInt();
            file.readInt();
            if (os2Version > 1) {
                file.skipBytes(2);
                capHeight = file.readShort();
            } else {
                // no cap height in this table version, estimate it from the em size
                capHeight = (int) (0.7d * ((double) unitsPerEm));
            }
        }
    }

    private void readHhea(int offset) throws IOException {
        // Skips the 4-byte version. The 8 skipped bytes hold advanceWidthMax, minLeftSideBearing,
        // minRightSideBearing and xMaxExtent. The two discarded shorts are the caret slope, and
        // the 12 skipped bytes run up to numberOfHMetrics at byte 34.
        file.seek(offset + 4);
        hheaAscender = file.readShort();
        hheaDescender = file.readShort();
        hheaLineGap = file.readShort();
        file.skipBytes(8);
        file.readShort();
        file.readShort();
        file.skipBytes(12);
        numberOfHMetrics = file.readUnsignedShort();
    }

    private void readHead(int offset) throws IOException {
        // Byte 16 holds flags, which are discarded, and unitsPerEm follows. The 16 skipped bytes
        // are the created and modified timestamps that come before the bounding box.
        file.seek(offset + 16);
        file.readUnsignedShort();
        unitsPerEm = file.readUnsignedShort();
        file.skipBytes(16);
        xMin = file.readShort();
        yMin = file.readShort();
        xMax = file.readShort();
        yMax = file.readShort();
        macStyle = file.readUnsignedShort();
    }

    private void readWidths() throws IOException {
        int offset = findTableOffset(fontTables.hmtxIndex[fontIndex], "hmtx");
        file.seek(offset);
        // Each hmtx long metric is an advance width followed by a left side bearing, and the
        // second skip discards the bearing.
        widths = new int[numberOfHMetrics];
        int half = unitsPerEm / 2;
        // advance widths scaled to 1000 units per em, rounded
        for (int loop = 0; loop < numberOfHMetrics; loop++) {
            // Adding half before the integer division rounds to nearest. With unitsPerEm 2048 and
            // advance 1229, (1229000 + 1024) / 2048 = 600.
            widths[loop] = ((file.readUnsignedShort() * 1000) + half) / unitsPerEm;
            file.skipBytes(2);
        }
    }

    /**
     * Only one subtable is decoded. The order of preference is Windows Unicode (3,1) in format 4,
     * then Windows symbol (3,0) in format 4, then Mac Roman (1,0) in format 0, 4 or 6. If no
     * subtable is decoded, charMap is an empty map.
     */
    private void readCmap() throws IOException {
        int offset = findTableOffset(fontTables.cmapIndex[fontIndex], "cmap");
        file.seek(offset);
        CharMap macMap = null;
        CharMap unicodeMap = null;
        CharMap symbolMap = null;
        // Offsets in the encoding records are relative to the start of cmap, so offset is kept for
        // the later seeks.
        int payload = file.readUnsignedShort();
        if (payload != 0) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("cmap version ").append(payload).toString());
        }
        int numberTables = file.readUnsignedShort();
        if (numberTables < 0 || numberTables > 5) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("tables_number=").append(numberTables).toString());
        }
        int symbolTableOffset = 0;
        int iOffset = 0;
        int macTableOffset = 0;
        // Each encoding record is platform id, encoding id and a 4-byte subtable offset. If the
        // same pair appears twice, the later record wins.
        for (int loopn = 0; loopn < numberTables; loopn++) {
            int pid = file.readUnsignedShort();
            int eid = file.readUnsignedShort();
            int subtableOffset = file.readInt();
            switch (pid) {
                case 1:
                    if (eid == 0) {
                        macTableOffset = subtableOffset;
                        break;
                    } else {
                        ReportViewerSupport.logMessage((Object) new StringBuffer().append("platform,encoding : ").append(pid).append(",").append(eid).toString());
                        break;
                    }
                case 3:
                    if (eid == 0) {
                        symbolCmap = true;
                        symbolTableOffset = subtableOffset;
                        break;
                    } else if (eid == 1) {
                        iOffset = subtableOffset;
                        break;
                    } else {
                        ReportViewerSupport.logMessage((Object) new StringBuffer().append("platform,encoding=").append(pid).append(",").append(eid).toString());
                        break;
                    }
                default:
                    if (ReportViewerSupport.isDetailEnabled()) {
                        ReportViewerSupport.logDebug((Object) new StringBuffer().append("ttf platform ").append(pid).toString());
                    }
                    break;
            }
        }
        // The first ushort of a subtable is its format. The chosen read method starts right after
        // it, at the length field.
        if (iOffset > 0) {
            file.seek(offset + iOffset);
            if (file.readUnsignedShort() == 4) {
                unicodeMap = readCmapFormat4();
            } else {
                ReportViewerSupport.logMessage((Object) "ttf format 4 not found");
            }
        } else if (symbolTableOffset > 0) {
            file.seek(offset + symbolTableOffset);
            if (file.readUnsignedShort() == 4) {
                symbolMap = readCmapFormat4();
                if (debugSymbolMap) {
                    reportUserRangeGlyphs(symbolMap, true);
                }
            }
        } else if (macTableOffset > 0) {
            file.seek(offset + macTableOffset);
            switch (file.readUnsignedShort()) {
                case 0:
                    macMap = readCmapFormat0();
                    break;
                case 4:
                    macMap = readCmapFormat4();
                    break;
                case 6:
                    macMap = readCmapFormat6();
                    break;
                default:
                    break;
            }
        }
        // descriptor flags: fixed pitch, symbolic or nonsymbolic, italic, force bold
        flags = 0;
        if (fixedPitch) {
            flags |= 1;
        }
        flags |= symbolCmap ? 4 : 32;
        if ((macStyle & 2) != 0) {
            flags |= 0x40;
        }
        if ((macStyle & 1) != 0) {
            flags |= 0x40000;
        }
        // A symbol or Mac map replaces Unicode only when it was decoded. Because decoding is
        // exclusive, a font with both (3,0) and (3,1) records ends with the Unicode map even
        // though symbolCmap is true.
        if (symbolCmap || macMap != null) {
            if (symbolMap != null) {
                charMap = symbolMap;
            } else if (macMap != null) {
                charMap = macMap;
            }
        }
        if (charMap == null) {
            charMap = unicodeMap;
        }
        if (charMap == null) {
            charMap = new CharMap();
        }
    }

    /**
     * Looks only at a Windows symbol (3,0) subtable in format 4 and returns true when it maps any
     * code from 0xF021 to 0xF0FE to a real glyph. It returns false when no such subtable exists.
     * The caller's stream is moved by seek and is not closed here.
     */
    static boolean hasUserRangeCmap(FontTables collection, int index, RandomAccessFile stream) throws IOException {
        boolean found = false;
        int offset = findTableOffsetIn(collection, index, collection.cmapIndex[index], "cmap");
        stream.seek(offset);
        CharMap charMap = null;
        int payload = stream.readUnsignedShort();
        if (payload != 0) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("cmap version ").append(payload).toString());
        }
        int numberTables = stream.readUnsignedShort();
        if (numberTables < 0 || numberTables > 5) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("tables_number=").append(numberTables).toString());
        }
        int iOffset = 0;
        for (int loopn = 0; loopn < numberTables; loopn++) {
            int pid = stream.readUnsignedShort();
            int eid = stream.readUnsignedShort();
            int subtableOffset = stream.readInt();
            switch (pid) {
                case 3:
                    if (eid == 0) {
                        iOffset = subtableOffset;
                        break;
                    }
                    break;
            }
        }
        if (iOffset > 0) {
            stream.seek(offset + iOffset);
            if (stream.readUnsignedShort() == 4) {
                charMap = readFormat4CharMap(stream);
                found = hasUserRangeGlyphs(charMap);
            }
        }
        return found;
    }

    private static boolean hasUserRangeGlyphs(CharMap charMap) {
        int counter = 0;
        // codes 0xF021..0xF0FE
        for (int i = 0; i < 222; i++) {
            int base = '\uf000' + i + '!';
            char code = charMap.translate(base);
            // Glyph 0 is the missing glyph, and 0xFFFF is not counted as a hit either.
            if (code > 0 && code != 65535) {
                counter++;
            }
        }
        ReportViewerSupport.logMessage((Object) new StringBuffer().append("glyph count in user-defined range: ").append(counter).toString());
        return counter != 0;
    }

    /**
     * Decodes a format 4 subtable from the current stream position, which must be just after the
     * format field.
     */
    private static CharMap readFormat4CharMap(RandomAccessFile stream) throws IOException {
        CharMap result = new CharMap();
        int storedLength = stream.readUnsignedShort();
        stream.skipBytes(2);
        int segCountX2 = stream.readUnsignedShort();
        // segCountX2 stores twice the segment count. An odd value is only logged, and the halved
        // count is used.
        int segCount2 = segCountX2 / 2;
        if (segCount2 * 2 != segCountX2) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("ttf error seg countx2=").append(segCountX2).toString());
        }
        int searchRange = stream.readUnsignedShort();
        int entrySelector = stream.readUnsignedShort();
        stream.skipBytes(2);
        // These header checks only log. Decoding continues with the header values as read.
        if (searchRange != (1 << (entrySelector + 1))) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("search range=").append(searchRange).append("1<<( entrySelector+1)=").append(1 << (entrySelector + 1)).toString());
        }
        if (segCountX2 < searchRange || segCountX2 >= searchRange * 2) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("seg count x2= ").append(segCountX2).append("  search range=").append(searchRange).toString());
        }
        int[] iArrEndCount = new int[segCount2];
        int[] iArrStartCount = new int[segCount2];
        int[] iArrIdDelta = new int[segCount2];
        int[] iArrIdRangeOffset = new int[segCount2];
        for (int loopn = 0; loopn < segCount2; loopn++) {
            iArrEndCount[loopn] = stream.readUnsignedShort();
        }
        // Skips reservedPad, which separates endCount from startCount.
        stream.skipBytes(2);
        for (int loopn2 = 0; loopn2 < segCount2; loopn2++) {
            iArrStartCount[loopn2] = stream.readUnsignedShort();
        }
        for (int loopn3 = 0; loopn3 < segCount2; loopn3++) {
            iArrIdDelta[loopn3] = stream.readUnsignedShort();
        }
        for (int loopn4 = 0; loopn4 < segCount2; loopn4++) {
            iArrIdRangeOffset[loopn4] = stream.readUnsignedShort();
        }
        // The length counts bytes. Halving gives 16-bit words, less the 8 header words (format
        // through rangeShift, plus reservedPad) and 4 arrays of segCount words each. For example,
        // length 40 with 2 segments leaves 20 - 8 - 8 = 4 glyph ids.
        int iLen = (storedLength / 2) - 8;
        int[] iArrGlyphIdArray = new int[iLen - (segCount2 * 4)];
        for (int loopn5 = 0; loopn5 < iArrGlyphIdArray.length; loopn5++) {
            iArrGlyphIdArray[loopn5] = stream.readUnsignedShort();
        }
        for (int loopn2 = 0; loopn2 < segCount2; loopn2++) {
            // Every code from start to end of each segment is mapped, except 0xFFFF. searchRange
            // is reused here to hold the resulting glyph id.
            for (int loopn22 = iArrStartCount[loopn2]; loopn22 <= iArrEndCount[loopn2] && loopn22 != 65535; loopn22++) {
                if (iArrIdRangeOffset[loopn2] == 0) {
                    // idDelta is read unsigned, and masking to 16 bits gives the same result as a
                    // signed add modulo 65536. For example, code 0x41 with delta 65533 (that is,
                    // -3) gives 65598 & 65535 = 62.
                    searchRange = (loopn22 + iArrIdDelta[loopn2]) & 65535;
                } else {
                    // idRangeOffset is a byte distance from its own slot to a glyphIdArray word.
                    // Halving it and subtracting the slots still left in the idRangeOffset array,
                    // segCount - i, converts it to an index into glyphIdArray.
                    int iIndex = (loopn2 + (iArrIdRangeOffset[loopn2] / 2)) - segCount2;
                    if (iIndex + loopn22 - iArrStartCount[loopn2] >= 0) {
                        searchRange = (iArrGlyphIdArray[iIndex + loopn22 - iArrStartCount[loopn2]] + iArrIdDelta[loopn2]) & 65535;
                    } else {
                        // An index before the start of glyphIdArray maps the code to glyph 0.
                        searchRange = 0;
                    }
                }
                if (loopn22 < 65536) {
                    result.addMapping(loopn22, searchRange);
                }
            }
        }
        return result;
    }

    /**
     * Format 0 is a 256-byte table indexed by code. The 4 skipped bytes are length and language. A
     * RuntimeException partway through keeps the mappings already added.
     */
    private CharMap readCmapFormat0() throws IOException {
        CharMap result = new CharMap();
        file.skipBytes(4);
        try {
            for (int i2 = 0; i2 < 256; i2++) {
                result.addMapping(i2, file.readUnsignedByte());
            }
        } catch (RuntimeException e) {
        }
        return result;
    }

    /**
     * Same decoding as readFormat4CharMap, applied to the instance file. It expects the position
     * to be just after the format field.
     */
    private CharMap readCmapFormat4() throws IOException {
        CharMap result = new CharMap();
        int storedLength = file.readUnsignedShort();
        file.skipBytes(2);
        int segCountX2 = file.readUnsignedShort();
        int segCount2 = segCountX2 / 2;
        if (segCount2 * 2 != segCountX2) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("ttf error seg countx2=").append(segCountX2).toString());
        }
        int searchRange = file.readUnsignedShort();
        int entrySelector = file.readUnsignedShort();
        file.skipBytes(2);
        if (searchRange != (1 << (entrySelector + 1))) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("search range=").append(searchRange).append("1<<( entrySelector+1)=").append(1 << (entrySelector + 1)).toString());
        }
        if (segCountX2 < searchRange || segCountX2 >= searchRange * 2) {
            ReportViewerSupport.logMessage((Object) new StringBuffer().append("seg count x2= ").append(segCountX2).append("  search range=").append(searchRange).toString());
        }
        int[] end_count = new int[segCount2];
        int[] start_count = new int[segCount2];
        int[] id_delta = new int[segCount2];
        int[] id_range_offset = new int[segCount2];
        for (int loopn = 0; loopn < segCount2; loopn++) {
            end_count[loopn] = file.readUnsignedShort();
        }
        file.skipBytes(2);
        for (int loopn2 = 0; loopn2 < segCount2; loopn2++) {
            start_count[loopn2] = file.readUnsignedShort();
        }
        for (int loopn3 = 0; loopn3 < segCount2; loopn3++) {
            id_delta[loopn3] = file.readUnsignedShort();
        }
        for (int loopn4 = 0; loopn4 < segCount2; loopn4++) {
            id_range_offset[loopn4] = file.readUnsignedShort();
        }
        int iLen = (storedLength / 2) - 8;
        int[] glyphIdArray = new int[iLen - (segCount2 * 4)];
        for (int loopn5 = 0; loopn5 < glyphIdArray.length; loopn5++) {
            glyphIdArray[loopn5] = file.readUnsignedShort();
        }
        for (int loopn2 = 0; loopn2 < segCount2; loopn2++) {
            for (int loopn22 = start_count[loopn2]; loopn22 <= end_count[loopn2] && loopn22 != 65535; loopn22++) {
                if (id_range_offset[loopn2] == 0) {
                    searchRange = (loopn22 + id_delta[loopn2]) & 65535;
                } else {
                    int iIndex = (loopn2 + (id_range_offset[loopn2] / 2)) - segCount2;
                    if (iIndex + loopn22 - start_count[loopn2] >= 0) {
                        searchRange = (glyphIdArray[iIndex + loopn22 - start_count[loopn2]] + id_delta[loopn2]) & 65535;
                    } else {
                        searchRange = 0;
                    }
                }
                if (loopn22 < 65536) {
                    result.addMapping(loopn22, searchRange);
                }
            }
        }
        return result;
    }

    /**
     * Format 6 maps count consecutive codes starting at the first code. The 4 skipped bytes are
     * length and language.
     */
    private CharMap readCmapFormat6() throws IOException {
        CharMap result = new CharMap();
        file.skipBytes(4);
        int code = file.readUnsignedShort();
        int count = file.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            result.addMapping(i + code, file.readUnsignedShort());
        }
        return result;
    }

    /**
     * Close errors are ignored. Nulling the field makes a second call do nothing.
     */
    private void close() {
        if (file != null) {
            try {
                file.close();
            } catch (Throwable th) {
            }
            file = null;
        }
    }

    /**
     * Table offsets come from the FontTables entry for this font, and -1 marks an absent table.
     * The exception goes through load and ends construction, except for post, which readMetrics
     * catches.
     */
    private int findTableOffset(int offsetIndex, String tableName) {
        if (fontTables.tableOffsets[fontIndex][offsetIndex] == -1) {
            throw new RuntimeException(new StringBuffer().append("TTF ").append(fontIndex).append(": table ").append(tableName).append(" not found").toString());
        }
        return fontTables.tableOffsets[fontIndex][offsetIndex];
    }

    private static int findTableOffsetIn(FontTables collection, int fontIndex, int offsetIndex, String tableName) {
        if (collection.tableOffsets[fontIndex][offsetIndex] == -1) {
            throw new RuntimeException(new StringBuffer().append("TTF ").append(fontIndex).append(": table ").append(tableName).append(" not found").toString());
        }
        return collection.tableOffsets[fontIndex][offsetIndex];
    }

    /**
     * Glyph ids past the last long metric take the last width, since in hmtx the trailing glyphs
     * share the final advance.
     */
    final int getGlyphWidth(int glyph) {
        if (glyph >= widths.length) {
            glyph = widths.length - 1;
        }
        return widths[glyph];
    }

    final char mapChar(char ch) {
        // symbol fonts map their glyphs into the 0xF000 range
        if (symbolRemap && symbolFont && ch < 61440) {
            ch = (char) (61440 | ch);
        }
        return charMap.translate(ch);
    }

    final int getCharWidth(char ch) {
        return getGlyphWidth(mapChar(ch));
    }

    final String getName() {
        return fontName;
    }

    final int getFontFlags() {
        return flags;
    }

    final int getUnitsPerEm() {
        return unitsPerEm;
    }

    final int getWinAscent() {
        return winAscent;
    }

    final int getWinDescent() {
        return winDescent;
    }

    final int getHheaLineGap() {
        return hheaLineGap;
    }

    final int getTypoAscender() {
        return typoAscender;
    }

    final int getCapHeight() {
        return capHeight;
    }

    final int getTypoDescender() {
        return typoDescender;
    }

    final int getTypoLineGap() {
        return typoLineGap;
    }

    final int getHheaAscender() {
        return hheaAscender;
    }

    final int getHheaDescender() {
        return hheaDescender;
    }

    final int getXMin() {
        return xMin;
    }

    final int getYMin() {
        return yMin;
    }

    final int getXMax() {
        return xMax;
    }

    final int getYMax() {
        return yMax;
    }

    /**
     * Probes codes 0xF021 and 0xF035 and prints the first one that maps to a real glyph. If
     * neither does, it prints a not-found line.
     */
    private void reportUserRangeGlyphs(CharMap cMap, boolean symbolEncoding) {
        String encText = symbolEncoding ? "3_0" : " 3_1";
        char[] testChar = {61473, 61493};
        for (int i = 0; i < testChar.length; i++) {
            char code = cMap.translate(testChar[i]);
            if (code > 0 && code != '\uffff') {
                System.out.println(new StringBuffer().append("found in ").append(encText).append(" in ").append(fontName).append(" glyph=").append((int) code).toString());
                return;
            }
        }
        System.out.println("NO glyphs in user-defined range found");
    }
}
