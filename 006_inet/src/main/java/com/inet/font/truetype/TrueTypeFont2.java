/*
 * Reads the metrics and character-to-glyph map of one face of a TrueType file whose table offsets
 * a TrueTypeFontParser has already found, and keeps them in fields for width, glyph and style
 * queries. The constructor calls load, which opens the file once and then reads the tables in a
 * fixed order: head, hhea, OS/2, maxp, post, hmtx, cmap. Later readers depend on earlier ones:
 * unitsPerEm from head and numberOfHMetrics from hhea are used by OS/2 and hmtx. The file is
 * closed before the constructor returns, so every getter works only on cached values. The static
 * isSymbolic scans the cmap on a file the caller opened, without needing an instance.
 */
package com.inet.font.truetype;

import com.inet.font.CharCodeMap;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A True Type font
 */
public class TrueTypeFont2 {

    private int numGlyphs;

    /**
     * Advance widths per glyph, scaled from font units to 1000 units per em and rounded; there are
     * numberOfHMetrics entries.
     */
    private int[] advanceWidths;

    /**
     * Code point to glyph index map built by readCmap; it stays null when the chosen cmap subtable
     * has a format that is not handled.
     */
    private CharCodeMap charMap;

    private TrueTypeFontParser fontCollection;

    /**
     * Open only while load runs; closeFile sets it back to null.
     */
    private RandomAccessFile file;

    private int faceIndex;

    /**
     * Bit value 1 is bold and 2 is italic, derived from OS/2 fsSelection in readOS2.
     */
    private int styleFlags;

    private String faceName;

    /**
     * Font descriptor style bits computed at the end of readCmap from fixedPitch, the cmap
     * encoding and macStyle.
     */
    private int flags;

    private int headFlags;

    private int unitsPerEm;

    private int xMin;

    private int yMin;

    private int xMax;

    private int yMax;

    private int macStyle;

    private int ascender;

    private int descender;

    private int lineGap;

    private int caretSlopeRise;

    private int caretSlopeRun;

    private int numberOfHMetrics;

    private int typoAscender;

    private int typoDescender;

    private int typoLineGap;

    /**
     * Zero when the OS/2 table is version 0, because readOS2 only sets it for version 1 or higher.
     */
    private int sxHeight;

    private int os2Version;

    private int winAscent;

    private int winDescent;

    private int codePageRange1;

    private int codePageRange2;

    /**
     * When true, getGlyphIndex moves codes below 256 into the 0xF000 block before the lookup.
     */
    private boolean symbolic;

    /**
     * Degrees from the post table; stays 0 when that table is missing or cannot be read.
     */
    private double italicAngle;

    private boolean fixedPitch;

    /**
     * Create a True Type file object
     * 
     * @param fontCollection the True Type file parser
     * @param faceIndex the font number in the parser
     * @param faceName the name of the font face
     */
    TrueTypeFont2( TrueTypeFontParser fontCollection, int faceIndex, String faceName ) {
        // The fields must be set before load, because every table reader indexes the parser's
        // arrays with faceIndex.
        this.fontCollection = fontCollection;
        this.faceIndex = faceIndex;
        this.faceName = faceName;
        load();
        // Runs after load, so symbolic is still false while the cmap is being read.
        symbolic = fontCollection.getFont( faceIndex ).isSymbolic();
    }

    int getNumGlyphs() {
        return numGlyphs;
    }

    int[] getAdvanceWidths() {
        return advanceWidths;
    }

    CharCodeMap getCharMap() {
        return charMap;
    }

    int getStyle() {
        return styleFlags;
    }

    /**
     * Open the true type file and read the information
     */
    private void load() {
        try {
            if( fontCollection == null ) {
                LogManager.getApplicationLogger().info( "font collection null" );
                return;
            }
            file = new RandomAccessFile( fontCollection.getFontPath(), "r" );

            // readTables has to run before readHmtx because the hmtx reader needs numberOfHMetrics
            // from hhea and unitsPerEm from head.
            readTables();

            readHmtx();
            readCmap();
        } catch( Throwable e ) {
            LogManager.getApplicationLogger().error( e );
            throw new RuntimeException( "cannot open file", e );
        } finally {
            closeFile();
        }
    }

    /**
     * Read the table of this font.
     * @throws IOException if a read error occurs
     */
    private void readTables() throws IOException {
        // head is read first because readOS2 uses its unitsPerEm for the x-height fallback.
        readHead( getTableOffset( fontCollection.getHeadTableIndexes()[faceIndex], "head" ) );
        readHhea( getTableOffset( fontCollection.getHheaTableIndexes()[faceIndex], "hhea" ) );
        readOS2( getTableOffset( fontCollection.getOs2TableIndexes()[faceIndex], "OS/2" ) );
        int maxpOffset = getTableOffset( fontCollection.getMaxpTableIndexes()[faceIndex], "maxp" );
        // The four bytes skipped are the maxp version, so the next unsigned short is the glyph
        // count.
        file.seek( maxpOffset + 4 );
        numGlyphs = file.readUnsignedShort();
        // post is optional here: a missing table or a read error only logs a warning and leaves
        // italicAngle at 0 and fixedPitch false.
        try {
            readPost( getTableOffset( fontCollection.getPostTableIndexes()[faceIndex], "post" ) );
        } catch( Throwable e ) {
            LogManager.getApplicationLogger().warn( e.getMessage() );
        }
    }

    /**
     * read the post table
     * @param offset the table offset
     * @throws IOException if a read error occurs
     */
    private void readPost( int offset ) throws IOException {
        // Skips the 4-byte version. The angle is a 16.16 fixed value: a signed integer part plus
        // an unsigned fraction over 65536, so -12.5 is stored as -13 and 32768 and gives -13 + 0.5
        // = -12.5.
        file.seek( offset + 4 );
        italicAngle = file.readShort() + file.readUnsignedShort() / 65536.0;
        // Skips the underline position and thickness, two shorts, so the next int is isFixedPitch.
        file.skipBytes( 4 );
        fixedPitch = file.readInt() != 0;
    }

    /**
     * Read the os2 table
     * @param offset the table offset / byte number in the true type file
     * @throws IOException if a read error occurs
     */
    private void readOS2( int offset ) throws IOException {
        file.seek( offset );
        os2Version = file.readUnsignedShort(); // version
        file.skipBytes( 2 + 2 + 2 + 2 + 2 + 2 ); // xAvgCharWidth, usWeightClass, usWidthClass,
                                                 // fsType, ySubscriptXSize, ySubscriptYSize
        file.skipBytes( 2 + 2 + 2 + 2 + 2 + 2 ); // ySubscriptXOffset, ySubscriptYOffset, ySuperscriptXSize,
                                                 // ySuperscriptYSize, ySuperscriptXOffset, ySuperscriptYOffset
        file.skipBytes( 2 + 2 + 2 ); // yStrikeoutSize, yStrikeoutPosition, sFamilyClass
        /* Panose */file.skipBytes( 10 );
        file.skipBytes( 4 + 4 + 4 + 4 ); // ulUnicodeRange1, ulUnicodeRange2, ulUnicodeRange3,ulUnicodeRange4
        file.skipBytes( 4 ); // achVendID

        // fsSelection bit 0 is italic, bit 5 is bold and bit 6 is regular.
        int fsSelection = file.readUnsignedShort();
        boolean italic = ( fsSelection & 1 ) == 1;
        boolean bold = ( fsSelection >> 5 & 1 ) == 1;
        boolean regular = ( fsSelection >> 6 & 1 ) == 1;
        // Regular combined with bold or italic contradicts itself, so both are cleared. For
        // example 0x21 gives styleFlags 3 (bold and italic), while 0x41 gives styleFlags 0.
        if( regular && ( italic || bold ) ) {
            LogManager.getApplicationLogger().warn( "font " + faceName + " has false selection parameter " + fsSelection
                + " The style can be errorful" );
            bold = false;
            italic = false;
        }
        if( bold )
            styleFlags |= 1;
        if( italic )
            styleFlags |= 2;

        file.skipBytes( 4 ); // usFirstCharIndex, usLastCharIndex

        // These five values are read for every OS/2 version; the later fields only exist from
        // version 1 on.
        typoAscender = file.readShort();
        typoDescender = file.readShort();
        typoLineGap = file.readShort();
        winAscent = file.readShort();
        winDescent = file.readShort();
        if( os2Version > 0 ) {
            codePageRange1 = file.readInt();
            codePageRange2 = file.readInt();

            // From version 2 on, two bytes are skipped and the next short is taken. Version 1 uses
            // 70 percent of the em instead, for example 0.7 * 2048 gives 1433.
            if( os2Version > 1 ) {
                file.skipBytes( 2 );
                sxHeight = file.readShort();
            } else {
                sxHeight = (int)( 0.7 * unitsPerEm );
            }

        }

    }

    /**
     * Read the hhea ( horizontal font header) table
     * @param offset the table offset / byte number in the true type file
     * @throws IOException if a read error occurs
     */
    private void readHhea( int offset ) throws IOException {
        // Skips the 4-byte table version before ascender, descender and lineGap.
        file.seek( offset + 4 );
        ascender = file.readShort();
        descender = file.readShort();
        lineGap = file.readShort();
        file.skipBytes( 8 ); // skip advanceWidthMax, minLeftSideBearing, minRightSideBearing, xMaxExtent
        caretSlopeRise = file.readShort();
        caretSlopeRun = file.readShort();
        // Skips the six shorts before the count of hmtx entries.
        file.skipBytes( 12 ); // 6 short values
        numberOfHMetrics = file.readUnsignedShort();
    }

    /**
     * Read the head table
     * @param offset the table offset / byte number in the true type file
     * @throws IOException if a read error occurs
     */
    private void readHead( int offset ) throws IOException {
        // Skips four 32-bit fields, so the next reads are the head flags and unitsPerEm.
        file.seek( offset + 4 + 4 + 4 + 4 ); // skip version fontRevision checkSumAdjustment magicNumber
        headFlags = file.readUnsignedShort();
        unitsPerEm = file.readUnsignedShort();
        // Skips the two 8-byte created and modified timestamps to reach the bounding box.
        file.skipBytes( 8 + 8 ); // skip created modified
        xMin = file.readShort();
        yMin = file.readShort();
        xMax = file.readShort();
        yMax = file.readShort();
        // macStyle bit 0 (bold) and bit 1 (italic) are used later in readCmap to set flags.
        macStyle = file.readUnsignedShort();
    }

    /**
     * read the horizontal metric table ( advance widths)
     * @throws IOException if a read error occurs
     */
    private void readHmtx() throws IOException {
        int hmtxOffset = getTableOffset( fontCollection.getHmtxTableIndexes()[faceIndex], "hmtx" );
        file.seek( hmtxOffset );
        // Each hmtx entry is 4 bytes, an advance width and a left side bearing; only the widths
        // are kept.
        advanceWidths = new int[numberOfHMetrics];
        // Half an em is added before dividing so the scaling rounds to the nearest unit instead of
        // truncating. For example width 1024 at 2048 units gives (1024000 + 1024) / 2048 = 500. A
        // unitsPerEm of 0 fails with an ArithmeticException, which load wraps.
        final int nh = unitsPerEm / 2;
        for( int i = 0; i < numberOfHMetrics; i++ ) {
            advanceWidths[i] = ( file.readUnsignedShort() * 1000 + nh ) / unitsPerEm;
            file.skipBytes( 2 );
        }
    }

    /**
     * read the char code map, that sets the char numbers to the glyph numbers.
     * @throws IOException if a read error occurs
     */
    private void readCmap() throws IOException {
        int cmapOffset = getTableOffset( fontCollection.getCmapTableIndexes()[faceIndex], "cmap" );
        file.seek( cmapOffset );
        // The subtable to use is the one the parser chose for this face; its offset is relative to
        // the start of the cmap table.
        CmapRecord cmapRecord = fontCollection.getCmap( faceIndex );
        int subtableOffset = cmapOffset + cmapRecord.getOffset();
        file.seek( subtableOffset );
        // isCid ends up true for the Unicode 3, Mac 0 and Windows symbol 3,0 subtables, and false
        // for Windows 3,1 and 3,10; it selects flag value 4 or 32 below.
        boolean isCid = false;
        switch( cmapRecord.getPlatformId() ) {

            case 0: // Unicode
                switch( cmapRecord.getEncodingId() ) {

                    case 3: // Unicode 2.0
                        isCid = true;
                        // The first unsigned short of a subtable is its format number; formats
                        // other than 0, 4 and 6 leave charMap null.
                        switch( file.readUnsignedShort() ) {
                            case 0:
                                charMap = readFormat0();
                                break;
                            case 4:
                                charMap = readFormat4();
                                break;
                            case 6:
                                charMap = readFormat6();
                                break;
                            default:
                                break;
                        }

                        break;
                }

                break;

            case 1: // Mac
                switch( cmapRecord.getEncodingId() ) {

                    case 0:
                        isCid = true;
                        switch( file.readUnsignedShort() ) {
                            case 0:
                                charMap = readFormat0();
                                break;
                            case 4:
                                charMap = readFormat4();
                                break;
                            case 6:
                                charMap = readFormat6();
                                break;
                            default:
                                break;
                        }

                        break;
                }

                break;

            case 3: // windows
                switch( cmapRecord.getEncodingId() ) {
                    case 0: // WIN_SYMBOL
                        isCid = true;
                        // Only format 4 is read for the Windows symbol and Unicode encodings; any
                        // other format is logged and charMap stays null.
                        if( file.readUnsignedShort() == 4 ) {
                            charMap = readFormat4();
                        } else {
                            LogManager.getApplicationLogger().info( "font encoding 3,0: cmap format 4 not found" );
                        }
                        break;
                    case 1: // WIN UNICODE
                        if( file.readUnsignedShort() == 4 ) {
                            charMap = readFormat4();
                        } else {
                            LogManager.getApplicationLogger().info( "font encoding 3,1: cmap format 4 not found" );
                        }
                        break;
                    case 10: // WIN UNICODE 4 byte
                        // The 4-byte Unicode encoding is read only as format 12, through the
                        // static reader that takes the file as an argument.
                        if( file.readUnsignedShort() == 12 ) {
                            charMap = readFormat12( file );
                        }
                        break;
                }
                break;
        }

        // set the font descriptor flags
        flags = 0;
        if( fixedPitch )
            flags |= 1;
        flags |= isCid ? 4 : 32;
        if( ( macStyle & 2 ) != 0 )
            flags |= 1 << ( 7 - 1 );
        if( ( macStyle & 1 ) != 0 )
            flags |= 1 << ( 19 - 1 );

    }

    /**
     * Decides whether a face behaves as a symbol font by reading the Windows cmap subtables
     * straight from the caller's file; the caller opens the file and keeps ownership of it, and
     * its position is moved.
     */
    static boolean isSymbolic( TrueTypeFontParser fontCollection, int faceIndex, RandomAccessFile file )
            throws IOException {
        boolean symbolic = false;
        int cmapOffset = getTableOffset( fontCollection, faceIndex, fontCollection.getCmapTableIndexes()[faceIndex],
            "cmap" );
        file.seek( cmapOffset );
        CmapRecord cmapRecord = null;
        int version = file.readUnsignedShort(); // cmap table version
        if( version != 0 ) {
            LogManager.getApplicationLogger().info( "cmap version " + version );
        }
        // Each encoding record that follows is 8 bytes: platform ID, encoding ID and a 32-bit
        // offset. An unusual count is only logged, and the loop still reads that many records.
        int tables_number = file.readUnsignedShort(); // number subtables
        if( tables_number < 0 || tables_number > 5 ) {
            LogManager.getApplicationLogger().info( "tables_number=" + tables_number );
        }
        int symbolOffset = 0;
        int unicodeOffset = 0;
        // If a platform and encoding pair repeats, the later record's offset wins.
        for( int i = 0; i < tables_number; i++ ) {
            int platformId = file.readUnsignedShort();
            int encodingId = file.readUnsignedShort();
            int offset = file.readInt();
            switch( platformId ) {

                case 3: // windows
                    switch( encodingId ) {
                        case 0: // WIN_SYMBOL
                            symbolOffset = offset;
                            break;
                        case 1: // WIN UNICODE
                            unicodeOffset = offset;
                            break;
                    }
                    break;
            }

        }
        int subtableOffset;
        // The symbol subtable 3,0 is preferred over Unicode 3,1. An offset of 0 counts as absent,
        // so with neither present the result is false.
        if( symbolOffset > 0 ) {
            subtableOffset = symbolOffset;
        } else if( unicodeOffset > 0 ) {
            subtableOffset = unicodeOffset;
        } else {
            subtableOffset = 0;
        }

        if( subtableOffset > 0 ) {
            file.seek( cmapOffset + subtableOffset );
            // Only a format 4 subtable is checked; any other format leaves the result false.
            if( file.readUnsignedShort() == 4 ) {
                // The first style name of the face is used only as the name shown in log messages.
                symbolic = isSymbolicCharMap( parseFormat4( file, fontCollection.getStyleNames()[faceIndex][0] ) );
            }
        }

        return symbolic;
    }

    /**
     * Returns false as soon as any code from 33 to 254 maps to a real glyph, where 0 and 0xffff
     * count as no glyph. Otherwise it returns true if any code from 0xF021 to 0xF0FE maps to one.
     * For example, a map that only holds U+F041 is symbolic, but adding U+0041 makes it
     * non-symbolic.
     */
    private static boolean isSymbolicCharMap( CharCodeMap charMap ) {
        for( int i = 33; i < 255; i++ ) {
            char c = charMap.lookupCodePoint( i );
            if( c > 0 && c != 0xffff )
                return false;
        }
        int offset = 0xf000;
        for( int i = 33; i < 255; i++ ) {
            char c = charMap.lookupCodePoint( offset + i );
            if( c > 0 && c != 0xffff )
                return true;
        }
        return false;
    }

    /**
     * Expects the file to be positioned just after the format number. The header checks only log
     * and do not stop parsing, so a table that fails them is still read with the stated counts.
     */
    private static CharCodeMap parseFormat4( RandomAccessFile file, String fontName ) throws IOException {
        CharCodeMap charMap = new CharCodeMap();
        int tableSize = file.readUnsignedShort();
        file.skipBytes( 2 ); // skip language
        int segCountX2 = file.readUnsignedShort();
        int segCount = segCountX2 / 2;
        if( segCount * 2 != segCountX2 ) {
            LogManager.getApplicationLogger().error(
                fontName + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount );
        }
        int searchRange = file.readUnsignedShort();
        int entrySelector = file.readUnsignedShort();
        file.skipBytes( 2 ); // skip rangeShift
        if( searchRange != ( 1 << ( entrySelector + 1 ) ) ) {
            LogManager.getApplicationLogger().error(
                fontName + ": symbolic ttf check: search range=" + searchRange + "<> 1<<( entrySelector+1)="
                    + ( 1 << ( entrySelector + 1 ) ) );
        }
        if( ( segCountX2 < searchRange || segCountX2 >= searchRange * 2 ) ) {
            if( LogManager.getApplicationLogger().isWarning() )
                LogManager.getApplicationLogger().warn(
                    fontName + ": symbolic ttf check: seg count x2= " + segCountX2 + " is not in the search range:"
                        + searchRange );
        }

        int[] endCounts = new int[segCount];
        int[] startCounts = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int k = 0; k < segCount; k++ ) {
            endCounts[k] = file.readUnsignedShort();
        }
        file.skipBytes( 2 ); // skip reservedPad
        for( int k = 0; k < segCount; k++ ) {
            startCounts[k] = file.readUnsignedShort();
        }

        for( int k = 0; k < segCount; k++ ) {
            idDeltas[k] = file.readUnsignedShort();
        }
        for( int k = 0; k < segCount; k++ ) {
            idRangeOffsets[k] = file.readUnsignedShort();
        }

        // The glyph ID array takes the rest of the table after the header of 8 shorts (including
        // the reserved pad) and the four arrays of segCount shorts. For example, length 64 with 4
        // segments gives 32 - 8 - 16 = 8 entries, and a result below zero becomes an empty array.
        int lengthOfGlyphIdArray = Math.max( 0, tableSize / 2 - 8 - 4 * segCount );
        int[] glyphIdArray = new int[lengthOfGlyphIdArray];
        for( int k = 0; k < glyphIdArray.length; k++ ) {
            glyphIdArray[k] = file.readUnsignedShort();
        }

        for( int i = 0; i < segCount; i++ ) {
            // The code 0xFFFF is never mapped, so the end segment that covers only 0xFFFF adds
            // nothing.
            for( int c = startCounts[i]; c <= endCounts[i] && c != 0xFFFF; c++ ) {
                int glyph;
                if( idRangeOffsets[i] == 0 )
                    glyph = ( c + idDeltas[i] ) & 0xFFFF;
                else {
                    // idRangeOffset counts bytes from its own slot, and the glyph ID array begins
                    // right after the segCount slots of that array. So the index into glyphIdArray
                    // is i - segCount + offset / 2 + (c - start). For example, 2 segments, i = 0,
                    // offset 4 and c = start give index 0. An index outside the array maps to
                    // glyph 0.
                    int idx = i + idRangeOffsets[i] / 2 - segCount + c - startCounts[i];
                    if( idx >= 0 && idx < glyphIdArray.length )
                        glyph = ( ( idDeltas[i] + glyphIdArray[idx] ) & 0xFFFF );
                    else
                        glyph = 0;
                }
                if( c < 65536 )
                    charMap.addMapping( c, glyph );
            }
        }

        return charMap;
    }

    /**
     * Format 0 holds one glyph byte for each of the 256 single-byte codes, in code order.
     */
    private CharCodeMap readFormat0() throws IOException {
        CharCodeMap charMap = new CharCodeMap();
        file.skipBytes( 4 ); // skip length and language
        // A RuntimeException from the map stops the loop early and keeps the mappings added so
        // far.
        try {
            for( int i = 0; i < 256; i++ ) {
                charMap.addMapping( i, file.readUnsignedByte() );
            }
        } catch( RuntimeException e ) {
            // ignore
        }
        return charMap;
    }

    /**
     * Same parsing as parseFormat4, but on this instance's file, with faceName in the log
     * messages; the format number has already been read by readCmap.
     */
    private CharCodeMap readFormat4() throws IOException {
        CharCodeMap charMap = new CharCodeMap();
        int tableSize = file.readUnsignedShort();
        file.skipBytes( 2 ); // skip language
        int segCountX2 = file.readUnsignedShort();
        int segCount = segCountX2 / 2;
        if( segCount * 2 != segCountX2 ) {
            LogManager.getApplicationLogger().error(
                faceName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*" + segCount );
        }
        int searchRange = file.readUnsignedShort();

        int entrySelector = file.readUnsignedShort();
        file.skipBytes( 2 ); // skip rangeShift
        if( searchRange != ( 1 << ( entrySelector + 1 ) ) )
            LogManager.getApplicationLogger().error(
                faceName + ": search range=" + searchRange + " != 1<<( entrySelector+1)="
                    + ( 1 << ( entrySelector + 1 ) ) );
        if( ( segCountX2 < searchRange || segCountX2 >= searchRange * 2 )
            && LogManager.getApplicationLogger().isWarning() ) {
            LogManager.getApplicationLogger().warn(
                faceName + ": seg count x2= " + segCountX2 + "  search range=" + searchRange );
        }

        int[] endCounts = new int[segCount];
        int[] startCounts = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int k = 0; k < segCount; k++ ) {
            endCounts[k] = file.readUnsignedShort();
        }
        file.skipBytes( 2 ); // skip reservedPad
        for( int k = 0; k < segCount; k++ ) {
            startCounts[k] = file.readUnsignedShort();
        }

        for( int k = 0; k < segCount; k++ ) {
            idDeltas[k] = file.readUnsignedShort();
        }
        for( int k = 0; k < segCount; k++ ) {
            idRangeOffsets[k] = file.readUnsignedShort();
        }

        int lengthOfGlyphIdArray = Math.max( 0, tableSize / 2 - 8 - 4 * segCount );
        int[] glyphIdArray = new int[lengthOfGlyphIdArray];
        for( int k = 0; k < glyphIdArray.length; k++ ) {
            glyphIdArray[k] = file.readUnsignedShort();
        }

        for( int i = 0; i < segCount; i++ ) {
            for( int c = startCounts[i]; c <= endCounts[i] && c != 0xFFFF; c++ ) {
                int glyph;
                if( idRangeOffsets[i] == 0 )
                    glyph = ( c + idDeltas[i] ) & 0xFFFF;
                else {
                    int idx = i + idRangeOffsets[i] / 2 - segCount + c - startCounts[i];
                    if( idx >= 0 && idx < glyphIdArray.length )
                        glyph = ( ( idDeltas[i] + glyphIdArray[idx] ) & 0xFFFF );
                    else
                        glyph = 0;
                }
                if( c < 65536 )
                    charMap.addMapping( c, glyph );
            }
        }

        return charMap;
    }

    /**
     * Format 6 maps a run of consecutive codes. For example, firstCode 32 with 3 entries maps
     * codes 32, 33 and 34 to the next three glyph IDs.
     */
    private CharCodeMap readFormat6() throws IOException {
        CharCodeMap charMap = new CharCodeMap();
        file.skipBytes( 4 ); // skip length and language
        int firstCode = file.readUnsignedShort();
        int entryCount = file.readUnsignedShort();
        for( int i = 0; i < entryCount; i++ ) {
            charMap.addMapping( i + firstCode, file.readUnsignedShort() );
        }
        return charMap;
    }

    /**
     * After the 16-bit format, format 12 has a 16-bit reserved field, a 32-bit length and a 32-bit
     * language, then groups of three ints: start code, end code and start glyph.
     */
    static CharCodeMap readFormat12( RandomAccessFile file ) throws IOException {
        CharCodeMap cc = new CharCodeMap( true );
        file.skipBytes( 2 ); // skip reserved 2 bytes
        file.readInt(); // skip length
        file.readInt(); // skip language
        int nGroups = file.readInt();
        for( int i = 0; i < nGroups; i++ ) {
            int startCode = Integer.valueOf( file.readInt() );
            // End codes are capped at Character.MAX_CODE_POINT, so a group can never run past
            // 0x10FFFF.
            int endCode = Math.min( Integer.valueOf( file.readInt() ), Character.MAX_CODE_POINT );
            int startGlyph = Integer.valueOf( file.readInt() );
            // Each code in a group gets consecutive glyphs. For example 0x1F600 to 0x1F602 with
            // start glyph 900 gives 900, 901 and 902. A negative start code begins the loop at 0,
            // but the glyph offset is still measured from the original start.
            for( int code = Math.max( startCode, 0 ); code <= endCode; code++ )
                cc.addMapping( code, startGlyph + code - startCode );
        }
        return cc;
    }

    /**
     * Close errors are ignored, and the field is set to null so that a second call does nothing.
     */
    private void closeFile() {
        if( file != null ) {
            try {
                file.close();
            } catch( Throwable t ) {
                // ignore
            }
            file = null;
        }
    }

    /**
     * An offset of -1 from the parser means the face has no such table; the exception is wrapped
     * by load, except for post, which readTables catches.
     */
    private int getTableOffset( int tableIndex, String tableName ) {
        if( fontCollection.getTableOffsets()[faceIndex][tableIndex] == -1 )
            throw new RuntimeException( "TTF " + faceIndex + ": table " + tableName + " not found" );
        return fontCollection.getTableOffsets()[faceIndex][tableIndex];
    }

    /**
     * Static twin of the instance method, for isSymbolic, which has a parser and a face index but
     * no instance.
     */
    private static int getTableOffset( TrueTypeFontParser fontCollection, int faceIndex, int tableIndex,
            String tableName ) {
        if( fontCollection.getTableOffsets()[faceIndex][tableIndex] == -1 )
            throw new RuntimeException( "TTF " + faceIndex + ": table " + tableName + " not found" );
        return fontCollection.getTableOffsets()[faceIndex][tableIndex];
    }

    /**
     * get the advance width of a glyph
     * @param glyphIndex the glyph number / index
     * @return the advance width
     */
    int getAdvanceWidth( int glyphIndex ) {
        // Glyphs beyond the last hmtx entry use the last width, since the entries cover only
        // numberOfHMetrics glyphs.
        if( glyphIndex >= advanceWidths.length )
            glyphIndex = advanceWidths.length - 1;
        return advanceWidths[glyphIndex];
    }

    /**
     * Maps UTF char code to index.
     * @param codePoint the UTF char code
     * @return the index
     */
    char getGlyphIndex( int codePoint ) {
        // In symbolic fonts the single-byte codes live in the 0xF000 block, so 'A' (0x41) is
        // looked up as 0xF041.
        if( symbolic && codePoint < 256 )
            codePoint |= 0xf000;
        return charMap.lookupCodePoint( codePoint );
    }

    /**
     * get the char width
     * @param codePoint the char code
     * @return the width
     */
    int charWidth( int codePoint ) {
        // The glyph index returned as a char is used directly as the index into the scaled advance
        // widths, so the result is in 1000 units per em.
        return getAdvanceWidth( getGlyphIndex( codePoint ) );
    }

    /**
     * get the name of the font
     * @return the face name
     */
    String getFaceName() {
        return faceName;
    }

    /**
     * get the font state / attributes.
     * @return the flags
     */
    int getFlags() {
        // Holds 0 until readCmap has run, so it is always set once construction succeeds.
        return flags;
    }

    /**
     * Get the number of unite per M.
     * @return the unite per M
     */
    int getUnitsPerEm() {
        return unitsPerEm;
    }

    /* the baseline is 0
     * caution: dont change this value
     * 
     * @return the index of ascent used in windows
     */
    int getWinAscent() {
        return winAscent;
    }

    /* the baseline is 0
     * 
     * @return the index of descent used in windows
     */
    int getWinDescent() {
        return winDescent;
    }

    /**
     * @return distance between two lines. the baseline is zero.
     */
    int getLineGap() {
        return lineGap;
    }

    int getTypoAscender() {
        return typoAscender;
    }

    /**
     * get the height of a lower case x in M coordinates. the baseline is 0
     * @return the height
     */
    int getXHeight() {
        return sxHeight;
    }

    int getTypoDescender() {
        return typoDescender;
    }

    int getTypoLineGap() {
        return typoLineGap;
    }

    int getAscender() {
        return ascender;
    }

    int getDescender() {
        return descender;
    }

    /**
     * get the left side of a glyph
     * @return the glyph's left side position
     */
    int getXMin() {
        return xMin;
    }

    int getYMin() {
        return yMin;
    }

    int getXMax() {
        return xMax;
    }

    int getYMax() {
        return yMax;
    }

    boolean canDisplay( char ch ) {
        // Unlike getGlyphIndex, this uses lookup and does not move codes into the 0xF000 block for
        // symbolic fonts; 0 and 0xffff both mean the character has no glyph.
        char c = charMap.lookup( ch );
        return c > 0 && c != 0xffff;
    }

    public String getFontName() {
        // The name comes from the parser for this face index, not from the faceName field.
        return fontCollection.getFamilyClass( faceIndex );
    }

    public double getItalicAngle() {
        return italicAngle;
    }

}
