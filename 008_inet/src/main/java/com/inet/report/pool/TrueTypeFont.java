package com.inet.report.pool;

import com.inet.report.BaseUtils;
import com.inet.report.list.CharIndex;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The class reads a TrueType font file and extracts the glyph widths, the metrics and the character map from it.
 */
public class TrueTypeFont {

    public static boolean checkUserRange = false;

    static private final int STYLE_ITALIC   = 0x02;
    static private final int STYLE_BOLD     = 0x01;

    /**
     * If set, characters below 0xf000 of a symbolic font are looked up in the private use area (+0xf000).
     */
    public static boolean applyPrivateOffset = true;
    public static boolean useCache = true;

    /**
     * The real glyph count of the true type font
     */
    private int glyphCount;

    /**
     * An array of glyph widths
     */
    private int[] glyphWidths;

    private CharIndex charMap;

    /**
     * The font collector where this instance is stored
     */
    private FontCollection fontCollection;
    /**
     * The index of this true type font in the font list of the font collection
     */
    private int fontIndex;
    private RandomAccessFile file;
    private String fontName;
    private int macStyle;
    /** True if the font has a windows symbol cmap (3_0)*/
    private boolean hasSymbolCmap;

    private int styleFlags;
    /** The font descriptor flags, built from the post, cmap and head tables*/
    private int flags;
    private int headFlags;
    private int unitsPerEm;
    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;
    private int ascender;
    private int descender;
    private int lineGap;

    private int caretSlopeRise;
    private int caretSlopeRun;
    private int horizontalMetricCount;

    /**
     * OS/2 table data
     */
    private int typoAscender;
    /**
     * OS/2 table data
     */
    private int typoDescender;
    private int typoLineGap;
    /**
     * OS/2 table data
     */
    private int capHeight;
    private int winAscent;
    private int winDescent;
    private int codePageRange1;
    private int codePageRange2;
    /**
     * True if the font collection marks this font as symbolic
     */
    private boolean isSymbolic;

    private boolean isFixedPitch;
    private int firstCharCode;
    private int lastCharCode;
    private int os2Version;

    int missingGlyph = 0xffff;

    int defaultIndex = 0;
    String defaultFontResource="CourierStd.dat";

    TrueTypeFont( FontCollection fontCollection, int index, String fontName ) {
        this.fontCollection = fontCollection;
        this.fontIndex = index;
        this.fontName = fontName;
        open();
        // Set only after open(), so mapChar sees it only once the character map has been built.
        isSymbolic = fontCollection.getFontInfo( index ).isSymbolic();
    }

    /**
     * Returns the real glyph count of this true type font
     * @return the real glyph count of this true type font
     */
    int getGlyphCount() {
        return glyphCount;
    }

    int[] getGlyphWidths() {
        return glyphWidths;
    }

    CharIndex getCharMap() {
        return charMap;
    }

    int getStyleFlags() {
        return styleFlags;
    }

    /**
     * open the file, read the cmap and the hmtx table
     */
    private void open() {
        if( fontCollection == null ) {
            BaseUtils.error( (Object) "font collection null" );
            return;
        }
        // Any failure while reading is logged and rethrown as a RuntimeException. The finally
        // block closes the file on both paths, so no handle stays open after construction.
        try {
            file = new RandomAccessFile( fontCollection.fileName, "r" );
            readBasicTables();
            // read the glyph widths
            readHmtx();
            // reading the cmap also sets the font flags
            readCmap();
        } catch( Throwable t ) {
            BaseUtils.warning( t );
            throw new RuntimeException( "cannot open file" );
        } finally {
            closeFile();
        }
    }

    private void readBasicTables() throws IOException {
        int offset;
        // The head table must be read before the OS/2 table, because readOs2 uses unitsPerEm as
        // the capHeight fallback. It must also come before readHmtx, which divides by unitsPerEm.
        offset = lookupTable( fontCollection.headIndex[fontIndex], "head" );
        readHead( offset );

        // hhea supplies horizontalMetricCount, and readHmtx depends on it for the array size, so
        // this must run first.
        offset = lookupTable( fontCollection.hheaIndex[fontIndex], "hhea" );
        readHhea( offset );

        offset = lookupTable( fontCollection.os2Index[fontIndex], "OS/2" );
        readOs2( offset );

        offset = lookupTable( fontCollection.maxpIndex[fontIndex], "maxp" );
        // Skips the 4-byte version of maxp, so that numGlyphs is read next.
        file.seek( offset + 4 );
        glyphCount = file.readUnsignedShort();

        //read post table, a missing table is only logged
        try {
            offset = lookupTable( fontCollection.postIndex[fontIndex], "post" );
            readPost( offset );
        } catch( Throwable t ) {
            BaseUtils.warning( t.getMessage() );
        }

    }

    private void readPost( int offset ) throws IOException {
        file.seek( offset + 4 );
        //Italic angle as a fixed point number
        file.skipBytes( 4 );
        //underline position and thickness
        file.skipBytes( 4 );
        isFixedPitch = 0 != file.readInt();
    }

    private void readOs2( int offset ) throws IOException {
        file.seek( offset );
        os2Version = file.readUnsignedShort(  );
        //skip averageCharWidth up to sFamilyClass
        file.skipBytes( 30 );
        file.skipBytes( 10 );//skip panose
        file.skipBytes( 16 );//skip unicode ranges
        file.skipBytes( 4 );//skip vendor id
        //read the style parameters
        // bit 0 if italic
        // bit 6 if family is regular
        // bit 5 if bold font
        int fsSelection = file.readUnsignedShort();
        boolean italic = ( ( fsSelection >> 0 ) & 1 ) == 1;
        boolean bold = ( ( fsSelection >> 5 ) & 1 ) == 1;
        boolean regular = ( ( fsSelection >> 6 ) & 1 ) == 1;
        // A font that claims regular together with italic or bold is treated as plain regular, so
        // styleFlags gets neither bit.
        if( regular&&( italic||bold ) ) {
            //disable italic and bold if regular is set
            BaseUtils.warning( "font " + fontName + " has false selection parameter " + fsSelection + " The style can be errorful" );
            italic = false;
            bold = false;
        }
        if( bold ) {
            styleFlags |= STYLE_BOLD;
        }
        if( italic ) {
            styleFlags |= STYLE_ITALIC;
        }
        //Skip first and last char index
        file.skipBytes( 4 );
        typoAscender = file.readShort();
        typoDescender = file.readShort();
        typoLineGap = file.readShort();
        winAscent = file.readShort();
        winDescent = file.readShort();
        // Version 0 OS/2 tables end before the code page ranges, so these fields keep their
        // default of 0.
        if( os2Version > 0 ) {
            codePageRange1 = file.readInt();
            codePageRange2 = file.readInt();
            if( os2Version > 1 ) {
                file.skipBytes( 2 );//Skip sTypoXHeight
                capHeight = file.readShort();
            } else {
                // Version 1 tables have no sCapHeight, so 70% of the em is used instead. For
                // example, 2048 units per em gives 1433. For version 0 capHeight stays 0.
                capHeight = (int)( 0.7 * unitsPerEm );
            }
        }
    }

    private void readHhea( int offset ) throws IOException {
        // Skips the 4-byte version of hhea.
        file.seek( offset + 4 );
        ascender = file.readShort();
        descender = file.readShort();
        lineGap = file.readShort(); //line gap
        // advance max width unsignedShort
        //minLeftSideBearing, minRightSideBearing, xMaxExtend signedShort
        file.skipBytes( 8 );
        caretSlopeRise = file.readShort();
        caretSlopeRun = file.readShort();
        // Skips caretOffset, four reserved shorts and metricDataFormat, so that numberOfHMetrics
        // is read next.
        file.skipBytes( 12 );
        horizontalMetricCount = file.readUnsignedShort();
    }

    private void readHead( int offset ) throws IOException {
        // Skips version, fontRevision, checkSumAdjustment and magicNumber, 16 bytes in all.
        file.seek( offset + 16 );
        headFlags = file.readUnsignedShort();
        unitsPerEm = file.readUnsignedShort();
        // Skips the created and modified timestamps, two 8-byte values.
        file.skipBytes( 16 );
        xMin = file.readShort();
        yMin = file.readShort();
        xMax = file.readShort();
        yMax = file.readShort();
        macStyle = file.readUnsignedShort();
    }

    /**
     * Reads the advance widths of the hmtx table, scaled to 1000 units per em.
     */
    private void readHmtx() throws IOException {
        int fptr = lookupTable( fontCollection.hmtxIndex[fontIndex], "hmtx" );
        file.seek( fptr );
        // Only the hhea metric count is read. Glyphs past that index are not stored here, and
        // getGlyphWidth clamps their codes to the last stored width.
        glyphWidths = new int[horizontalMetricCount];
        for( int i = 0; i < horizontalMetricCount; i++ ) {
            int width = file.readUnsignedShort();
            int add = unitsPerEm / 2;
            // Rounds the advance width to 1000 units per em by adding half of unitsPerEm before
            // dividing. For example, 1229 units at 2048 per em gives (1229000 + 1024) / 2048 =
            // 600. unitsPerEm comes from readHead, so zero here throws an ArithmeticException.
            width = ( width * 1000 + add ) / unitsPerEm;
            glyphWidths[i] = width;
            // Each hmtx record holds an advance width and a left side bearing. The bearing is
            // skipped so that the next read lands on the next advance width.
            file.skipBytes( 2 );

        }
    }

    private void readCmap() throws IOException {
        int fptr = lookupTable( fontCollection.cmapIndex[fontIndex], "cmap" );
        file.seek( fptr );
        CharIndex macCharMap = null;
        CharIndex result = null;
        CharIndex symbolCharMap = null;
        int version = file.readUnsignedShort();
        if( version != 0 ) {
            BaseUtils.error( (Object) ( "cmap version " + version ) );
        }
        int tables_number = file.readUnsignedShort();
        // Out-of-range counts are only logged, and the loop still reads that many entries.
        if( tables_number < 0 || tables_number > 5 ) {
            BaseUtils.error( (Object) ( "tables_number=" + tables_number ) );
        }
        int macOffset = 0;
        int cmap31 = 0;
        int cmap30 = 0;
        for( int i = 0; i < tables_number; i++ ) {
            // read the cmap entries
            int platform_id = file.readUnsignedShort();
            int platform_encoding = file.readUnsignedShort();
            int tableOffset = file.readInt();
            switch( platform_id ) {
                case 1:
                    if( platform_encoding == 0 ) {
                        macOffset = tableOffset;
                    } else {
                        BaseUtils.error( (Object) ( "platform,encoding : "+platform_id+","+platform_encoding ) );
                    }
                    break;
                case 3:
                    if( platform_encoding == 0 ) { // microsoft symbol
                        hasSymbolCmap = true;
                        cmap30 = tableOffset;
                        // the cmap_30 fonts have the characters in the \uF020-\uF0FF range
                        // necessary to use the offset mechanism
                    } else if( platform_encoding == 1 ) { // unicode table offset
                        cmap31 = tableOffset;
                    } else {
                        BaseUtils.error( (Object) ( "platform,encoding=" + platform_id + "," + platform_encoding ) );
                    }
                    break;
                default:
                    if( BaseUtils.isInfo() ) {
                        BaseUtils.info( (Object) ( "ttf platform " + platform_id ) );
                    }
                    break;
            }
        }

        // Lookup order is the Unicode (3,1) table first, then symbol (3,0), then Mac (1,0). Only
        // one of them is parsed.
        if( cmap31 > 0 ) {
            // read a new table for the cmap entries
            file.seek( fptr + cmap31 );
            int format = file.readUnsignedShort();
            if( format == 4 ) {
                result = readFormat4();
            } else {
                BaseUtils.error( (Object) "ttf format 4 not found" );
            }
        } else if( cmap30 > 0 ) {
            // read a new table for the cmap entries
            file.seek( fptr + cmap30 );
            int format = file.readUnsignedShort();
            if( format == 4 ) {
                symbolCharMap = readFormat4();

                if( checkUserRange ) {
                    checkUserDefinedRange( symbolCharMap, true );
                }
            }
        } else if( macOffset > 0 ) {
            file.seek( fptr + macOffset );
            int format = file.readUnsignedShort();
            switch( format ) {
                case 0:
                    macCharMap = readFormat0();
                    break;
                case 4:
                    macCharMap = readFormat4();
                    break;
                case 6:
                    macCharMap = readFormat6();
                    break;
                default:
                    break;
            }
        }

        flags = 0;
        if( isFixedPitch )
         {
            flags |= 1;
        }
        // Sets bit 4 (symbolic) when there is a Windows symbol cmap and bit 32 (nonsymbolic)
        // otherwise, so exactly one of the two is set.
        flags |= hasSymbolCmap ? 4 : 32;

        if( ( macStyle & 2 ) != 0 ) {
            flags |= 64; //is italic
        }
        if( ( macStyle & 1 ) != 0 ) {
            // 262144 is bit 19 (1 << 18), the force-bold flag of a font descriptor.
            flags |= 262144; //is bold
        }

        // A symbol or Mac map is preferred. The Unicode map is used only when neither was built.
        // If no table was parsed at all, charMap is an empty map.
        if( hasSymbolCmap || null!=macCharMap ) {
            if( null!=symbolCharMap ) {
                charMap = symbolCharMap;
            } else if( null!=macCharMap ) {
                charMap = macCharMap;
            }

        }
        if( null==charMap ) {
            charMap = result;
        }
        if( null==charMap ) {
            charMap = new CharIndex();
        }
    }

    /**
     * Opens no file itself. The caller owns the file handle, and the position is changed by the
     * seeks here.
     */
    static boolean checkSymbolCmap( FontCollection fontCollection, int i, RandomAccessFile file ) throws IOException {
        boolean hasGlyphInPrivateRange = false;
        int fptr = lookupTable( fontCollection, i,fontCollection.cmapIndex[i], "cmap" );
        file.seek( fptr );
        CharIndex result = null;
        int version = file.readUnsignedShort();
        if( version != 0 ) {
            BaseUtils.error( (Object) ( "cmap version " + version ) );
        }
        int tables_number = file.readUnsignedShort();
        if( tables_number < 0 || tables_number > 5 ) {
            BaseUtils.error( (Object) ( "tables_number=" + tables_number ) );
        }
        int cmap30 = 0;
        for( int ii = 0; ii < tables_number; ii++ ) {
            // read the cmap entries
            int platform_id = file.readUnsignedShort();
            int platform_encoding = file.readUnsignedShort();
            int tableOffset = file.readInt();
            switch( platform_id ) {
                case 3:
                    if( platform_encoding == 0 ) { // microsoft symbol
                        cmap30 = tableOffset;
                    }
                    break;
                default:
                    break;
            }
        }

        if( cmap30 > 0 ) {
            file.seek( fptr + cmap30 );
            int format = file.readUnsignedShort();
            if( format == 4 ) {
                result = readSymbolCmap4( file, fontCollection.fontNames[i][0] );
                hasGlyphInPrivateRange = hasGlyphInPrivateRange( result );
            }
        }

        return hasGlyphInPrivateRange;
    }

    static boolean hasGlyphInPrivateRange( CharIndex result ) {
        char charValue;
        // Probes 0xF021 to 0xF0FE. Glyph 0 and 0xFFFF both count as no glyph.
        for( int i = 0x21; i < 0xff; i++ ) {
            charValue = result.get( 0xf000 + i );
            if( charValue > 0 && charValue != 0xffff ) {
                return true;
            }
        }
        return false;
    }

    private static CharIndex readSymbolCmap4( RandomAccessFile file, String fontName ) throws IOException {
        CharIndex result = new CharIndex();
        int size = file.readUnsignedShort();
        file.skipBytes( 2 ); //uint2 Language Independent code
        int segCountX2 = file.readUnsignedShort(); //uint2 segcountx2
        int segCount = segCountX2 / 2;
        if( segCount * 2 != segCountX2 ) {
            BaseUtils.info( fontName + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount );
        }
        int searchRange = file.readUnsignedShort();
        int entrySelector = file.readUnsignedShort();
        file.skipBytes( 2 ); //uint2 rangeShift

        if( searchRange != ( 1 << ( entrySelector + 1 ) ) ) {
            BaseUtils.info( fontName + ": symbolic ttf check: search range=" + searchRange + "<> 1<<( entrySelector+1)="+(1<<(entrySelector+1)));
        }
        if( ( segCountX2 < searchRange ) || ( segCountX2 >= ( 2 * searchRange ) ) ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( fontName + ": symbolic ttf check: seg count x2= " + segCountX2 + " is not in the search range:" + searchRange );
            }
        }

        //read the endcount, startcount, deltas, offsets
        int[] endCount = new int[segCount];
        int[] startCount = new int[segCount];
        int[] deltas = new int[segCount];
        int[] offsets = new int[segCount];
        int glyph;
        for( int i = 0; i < segCount; i++ ) {
            endCount[i] = file.readUnsignedShort();
        }
        file.skipBytes( 2 ); //pad
        for( int i = 0; i < segCount; i++ ) {
            startCount[i] = file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            deltas[i] = file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            offsets[i] = file.readUnsignedShort();
        }
        //read glyphId array
        //uint2 GlyphId[] array of glyph index values
        size = ( size / 2 ) - 8 - ( segCount * 4 );
        int[] glyphIdArray = new int[size];
        for( int i = 0; i < glyphIdArray.length; i++ ) {
            glyphIdArray[i] = file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            for( int j = startCount[i]; j <= endCount[i]; j++ ) {
                if( j == 0xFFFF ) {
                    break;
                }

                if( offsets[i] == 0 ) {
                    glyph = ( j + deltas[i] ) & 0xFFFF;

                } else {
                    // Follows the format 4 rule that idRangeOffset is a byte distance from the
                    // segment's own offsets entry. Subtracting segCount moves the base from the
                    // offsets array to the start of glyphIdArray, counted in 16-bit units. For
                    // example, i=1, offset 6, segCount 3, j-start 2 gives 1+3-3+2 = 3.
                    int idx = i + offsets[i] / 2 - segCount + j - startCount[i];
                    if( idx >= 0 ) {
                        glyph = ( glyphIdArray[idx] + deltas[i] ) & 0xFFFF;
                    } else {
                        glyph = 0;
                    }

                }
                if( j < 0x10000 ) {
                    result.put( j, glyph );
                }

            }
        }

        return result;
    }

    private CharIndex readFormat0() throws IOException {
        CharIndex result = new CharIndex();
        // Skips the length and language fields of the format 0 header.
        file.skipBytes( 4 );
        try {
            for( int i = 0; i < 256; i++ ) {
                int glyph = file.readUnsignedByte();
                result.put( i, glyph );
            }
        } catch( RuntimeException re ) {
            // ignored, the map keeps the entries read so far
        }
        return result;
    }

    private CharIndex readFormat4() throws IOException {
        CharIndex result = new CharIndex();
        int size = file.readUnsignedShort();
        file.skipBytes( 2 ); //uint2 Language Independent code
        int segCountX2 = file.readUnsignedShort(); //uint2 segcountx2
        int segCount = segCountX2 / 2;
        if( segCount * 2 != segCountX2 ) {
            BaseUtils.info( fontName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*"+segCount );
        }
        int searchRange = file.readUnsignedShort();
        int entrySelector = file.readUnsignedShort();
        file.skipBytes( 2 ); //uint2 rangeShift

        if( searchRange != ( 1 << ( entrySelector + 1 ) ) ) {
            BaseUtils.info( fontName + ": search range=" + searchRange + " != 1<<( entrySelector+1)="+(1<<(entrySelector+1)) );
        }
        if( ( segCountX2 < searchRange ) || ( segCountX2 >= ( 2 * searchRange ) ) ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( fontName + ": seg count x2= " + segCountX2 + "  search range=" + searchRange );
            }
        }

        //read the endcount, startcount, deltas, offsets
        int[] endCount = new int[segCount];
        int[] startCount = new int[segCount];
        int[] deltas = new int[segCount];
        int[] offsets = new int[segCount];
        int glyph;
        for( int i = 0; i < segCount; i++ ) {
            endCount[i] = file.readUnsignedShort();
        }
        file.skipBytes( 2 ); //pad
        for( int i = 0; i < segCount; i++ ) {
            startCount[i] = file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            deltas[i] = file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            offsets[i] = file.readUnsignedShort();
        }
        //read glyphId array
        //uint2 GlyphId[] array of glyph index values
        size = ( size / 2 ) - 8 - ( segCount * 4 );
        int[] glyphIdArray = new int[size];
        for( int i = 0; i < glyphIdArray.length; i++ ) {
            glyphIdArray[i] = file.readUnsignedShort();
        }
        boolean hasGlyphs=true;
        for( int i = 0; i < segCount; i++ ) {
            for( int j = startCount[i]; j <= endCount[i]; j++ ) {
                // 0xFFFF ends the final sentinel segment of a format 4 table and is never stored
                // as a character.
                if( j == 0xFFFF ) {
                    break;
                }

                if( offsets[i] == 0 ) {
                    // The delta is added modulo 65536, so a delta read as unsigned still works as
                    // a negative offset. For example, j=0x41 with delta 0xFFE3 gives glyph 0x24.
                    glyph = ( j + deltas[i] ) & 0xFFFF;

                } else {
                    // Follows the format 4 rule that idRangeOffset is a byte distance from the
                    // segment's own offsets entry. Subtracting segCount moves the base from the
                    // offsets array to the start of glyphIdArray, counted in 16-bit units. A
                    // negative index maps the code to glyph 0.
                    int idx = i + offsets[i] / 2 - segCount + j - startCount[i];
                    if( idx >= 0 ) {
                        glyph = ( glyphIdArray[idx] + deltas[i] ) & 0xFFFF;
                    } else {
                        glyph = 0;
                    }

                }
                if( j < 0x10000 ) {
                    result.put( j, glyph );
                }
                // firstCharCode takes the first code that maps to a nonzero glyph. lastCharCode
                // ignores the final segment, which normally holds only the 0xFFFF sentinel.
                if( glyph!=0 ) {
                    if( hasGlyphs ) {
                        firstCharCode = j;
                        hasGlyphs = false;
                    }
                    // the last segment is not taken into account for the last char code
                    if( i<segCount-1 ) {
                        lastCharCode = j;
                    }
                }
            }
        }
        return result;
    }

    private CharIndex readFormat6() throws IOException {
        CharIndex result = new CharIndex();
        // Skips the length and language fields of the format 6 header. Codes are first to
        // first+count-1.
        file.skipBytes( 4 );
        int first = file.readUnsignedShort();
        int count = file.readUnsignedShort();
        for( int k = 0; k < count; ++k ) {
            int glyph = file.readUnsignedShort();
            result.put( k + first, glyph );
        }
        return result;
    }

    private void closeFile() {
        if( file != null ) {
            try {
                file.close();
            } catch( Throwable t ) {
            }
            file = null;
        }
    }

    /**
     * Returns the offset of this table in the file
     * @param tableIndex the index of the searched table
     * @param tableName the name of the searched table
     * @return the offset in this file
     * @throws RuntimeException if this table was not found
     */
    private int lookupTable( int tableIndex, String tableName ) {
        // -1 marks a table absent from this font's directory.
        if( fontCollection.tableOffsets[fontIndex][tableIndex] == -1 )
         {
            throw new RuntimeException( "TTF " + fontIndex + ": table " + tableName + " not found" );
        }
        return fontCollection.tableOffsets[fontIndex][tableIndex];
    }

    /**
     * Returns the offset of this table in the file. The offset stored in the lookup has a
     * relation to the descriptor with the given index.
     * @param fontCollection   the font collection
     * @param fontIndex        the index of the font descriptor in this collection
     * @param tableIndex       the index of the searched table
     * @param tableName        the name of the searched table
     * @return the offset in this file
     * @throws RuntimeException if this table was not found
     */
    private static int lookupTable( FontCollection fontCollection, int fontIndex, int tableIndex, String tableName ) {
        if( fontCollection.tableOffsets[fontIndex][tableIndex] == -1 )
         {
            throw new RuntimeException( "TTF " + fontIndex + ": table " + tableName + " not found" );
        }
        return fontCollection.tableOffsets[fontIndex][tableIndex];
    }

    int getGlyphWidth( int code ) {
        // Codes past the stored widths use the last width, which by hmtx rules applies to all
        // remaining glyphs. A negative code still throws.
        if( code >= glyphWidths.length ) {
            code = glyphWidths.length - 1;
        }
        int glyphWidth = glyphWidths[code];
        return glyphWidth;
    }

    char mapChar( char c ) {
        // Symbolic fonts map characters into the private use area, so 0x41 becomes 0xF041.
        // Characters at or above 0xF000 are left unchanged.
        if( applyPrivateOffset&&isSymbolic&&c<0xf000 ) {
            c |= 0xf000;
        }
        return charMap.get( c );
    }

    int getCharWidth( char c ) {
        return getGlyphWidth( mapChar( c ) );
    }

    String getFontName() {
        return fontName;
    }

    int getFlags() {
        return flags;
    }

    int getUnitsPerEm() {
        return unitsPerEm;
    }

    int getWinAscent() {
        return winAscent;
    }

    int getWinDescent() {
        return winDescent;
    }

    int getLineGap() {
        return lineGap;
    }

    int getTypoAscender() {
        return typoAscender;
    }

    int getCapHeight() {
        return capHeight;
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

    boolean hasWindowsSymbolCmap() {
        return hasSymbolCmap;
    }

    void checkUserDefinedRange( CharIndex charMap, boolean is30 ) {
        String name = is30 ? "3_0" : " 3_1";
        char charValue;
        char[] codesToTest = new char[] {
                0xf021, 0xf035
        };
        // Stops at the first probe code that has a glyph and logs it. The info message appears
        // only when neither code has a glyph.
        for( int i = 0; i < codesToTest.length; i++ ) {
            charValue = charMap.get( codesToTest[i] );
            if( charValue > 0 && charValue != 0xffff ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "true type font: found in " + name + " in " + fontName + " glyph=" + (int)charValue );
                }
                return;
            }
        }
        if( BaseUtils.isInfo() )
         {
            BaseUtils.info( (Object) "true type font: no glyphs in user-defined range found" );
        }
    }

    private static int instanceCount = 0;

    boolean hasGlyph( char codeToTest ) {
        char charValue = charMap.get( codeToTest );
        // Glyph 0 is the missing glyph and 0xFFFF marks no entry, so neither counts as present.
        return charValue > 0 && charValue != 0xffff;
    }

}
