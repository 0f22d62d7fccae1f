package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.SuppressFBWarnings;

/**
 * Truetype font data.
 *
 */
public class TTFontData {

    /**
     * start of symbolic code interval ( 0xf000 )
     */
    final static int START_OF_SYMBOLIC_CODE_INTERVAL = 0xf000;

    private int numGlyphs; //is not in the head table
    private int advanceWidths[];
    private CharGlyphMap charMap;

    // Font family data
    private FontCollection collection;
    private RandomAccessFile file;
    private int faceIndex;
    private int styleFlags; //bold, italic etc
    private String faceName; 

    private int cmapFlags;
    /*head table*/
    /**
     * flags of the head table
     */
    private int headFlags;

    private int unitsPerEm;
    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;
    
    /**
     * bit 0 - font is bold
     * bit 1 - font is italic
     * bit 2 - Underline 
     * other bits - disregarded: ( 3 - Outline, 4 -Shadow, 5 - Condensend, 6 - Extended
     */
    private int macStyle;
    /*head table end*/

    /*hhea*/
    private int ascender;
    private int descender;
    private int lineGap;

    private int advanceWidthMax;
    private int minLeftSideBearing;
    /*hhea table end*/

    private int numberOfHMetrics; // hmtx, maxp tables

    /*Os/2 table */
    private int typoAscender;
    private int typoDescender;
    private int typoLineGap;
    private int xHeight;
    private int os2Version;
    private int winAscent;
    private int winDescent;

    private int codePageRange1; // only for OS/2 table version > 0
    private int codePageRange2;

    private boolean symbolic;
    private double italicAngle;
    private boolean fixedPitch;
    /*Os/2 table end*/

    /**
     * Parse truetype font data.
     */
    TTFontData( FontCollection fontCollection, int fontIndex, String faceName ) {
        this.collection = fontCollection;
        this.faceIndex = fontIndex;
        this.faceName = faceName;
        openFontFile();
        symbolic = fontCollection.getFactory( fontIndex ).isSymbolic();
    }

    /**
     * get the number of glyphs
     * @return number of glyphs
     */
    int getNumGlyphs() {
        return this.numGlyphs;
    }

    /**
     * get the advance widths of the glyphs
     * @return advance width array
     */
    int[] getAdvanceWidths() {
        return this.advanceWidths;
    }

    /**
     * get the char map
     * @return char map
     */
    CharGlyphMap getCharMap() {
        return this.charMap;
    }

    /**
     * get style flags from the fontData. (derived from the OS/2 selection field)
     * @return style flags
     */
    int getStyleFlags() {
        return this.styleFlags;
    }

    /**
     * open and read the file and init metrics
     */
    @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "No user input is used")
    private void openFontFile() {
        if( collection != null ) {
            try {
                this.file = new RandomAccessFile( collection.getFontPath(), "r" );
                readTables();
                readHmtxTable();
                readCmapTable();
            } catch( Throwable e ) {
                LogManager.getApplicationLogger().error( e );
                throw new RuntimeException( "cannot open file", e );
            } finally {
                closeFile();
            }
        } else {
            LogManager.getApplicationLogger().info( "font collection null" );
        }
    }

    private void readTables() throws IOException {

        // parse head table - get metrics

        RandomAccessFile file = this.file;
        int headOffset = getTableOffset( collection.getHeadTableIndex()[faceIndex], "head" );
        readHeadTable( headOffset );

        // parse hhea  (horizontal header) table  - gets horizontal header metrics
        int hheaOffset = getTableOffset( collection.getHheaTableIndex()[faceIndex], "hhea" );
        readHheaTable( hheaOffset );

        // parse os/2 table
        int os2Offset = getTableOffset( collection.getOs2TableIndex()[faceIndex], "OS/2" );
        readOs2Table( os2Offset );

        // parse maxp table ( Maximum profile table )
        // we need only number of glyphs

        int maxpOffset = getTableOffset( collection.getMaxpTableIndex()[faceIndex], "maxp" );
        file.seek( maxpOffset + 4 );
        numGlyphs = file.readUnsignedShort();

        // parse post (postScript) table
        // we use it to get italic angle data and to get fixed pitch flag
        try {
            int postOffset = getTableOffset( collection.getPostTableIndex()[faceIndex], "post" );
            readPostTable( postOffset );
        } catch( Throwable e ) {
            LogManager.getApplicationLogger().warn( e.getMessage() );
        }
    }

    private void readPostTable( int offset ) throws IOException {
        this.file.seek( offset + 4 );

        int mantis = this.file.readShort();
        int fraction = this.file.readUnsignedShort();
        // The italic angle is a 16.16 fixed value, so the fraction is divided by 1 << 16 and a
        // fraction of 0x4000 adds 0.25 to the angle.
        this.italicAngle = mantis + fraction / (double) (1 << 16);
        this.file.skipBytes( 4 );
        // A nonzero isFixedPitch marks a monospaced font; it later sets bit 0 of the cmap flags.
        int isFixed = this.file.readInt();
        this.fixedPitch = isFixed != 0;
    }

    private void readOs2Table( int os2Offset ) throws IOException {
        this.file.seek( os2Offset );
        this.os2Version = this.file.readUnsignedShort();
        // These 60 bytes are skipped so that the next read is fsSelection, at offset 62 of the
        // OS/2 table.
        this.file.skipBytes( 60 );
        int fsSelection = this.file.readUnsignedShort();
        boolean isItalic = (fsSelection & 1) == 1;
        boolean isBold = ((fsSelection >> 5) & 1) == 1;
        boolean isRegular = ((fsSelection >> 6) & 1) == 1;

        // The regular bit contradicts italic or bold, so in that case both are cleared and the
        // face is treated as plain instead of trusting either bit.
        if( isRegular && ( isItalic || isBold ) ) {
            LogManager.getApplicationLogger().warn( "font " + faceName + " has false selection parameter " 
                    + fsSelection + " The style can be errorful" );
            isItalic = isBold = false;
        }

        if( isBold ) {
            styleFlags |= 1; // bold
        }

        if( isItalic ) {
            styleFlags |= 2; // italic
        }

        // The first and last char index fields are skipped to reach the typo metrics at offset 68.
        this.file.skipBytes( 4 );

        this.typoAscender = this.file.readShort();
        this.typoDescender = this.file.readShort();
        this.typoLineGap = this.file.readShort();
        this.winAscent = this.file.readShort();
        this.winDescent = this.file.readShort();

        // Code page ranges exist only from version 1 on and the x height only from version 2 on,
        // so a version 0 table leaves xHeight at 0.
        if( this.os2Version > 0 ) {
            this.codePageRange1 = this.file.readInt();
            this.codePageRange2 = this.file.readInt();
            if( this.os2Version > 1 ) {
                this.file.skipBytes( 2 );
                this.xHeight = this.file.readShort();
            } else {
                // Version 1 has no x height field, so 0.7 em stands in for it; with unitsPerEm
                // 2048 that is 1433.
                this.xHeight = (int)(unitsPerEm * 0.7);
            }
        }
    }

    private void readHheaTable( int hheaOffset ) throws IOException {
        this.file.seek( hheaOffset + 4 );
        this.ascender = this.file.readShort();
        this.descender = this.file.readShort();
        this.lineGap = this.file.readShort();
        this.file.skipBytes( 8 );
        this.advanceWidthMax = this.file.readShort();
        this.minLeftSideBearing = this.file.readShort();
        this.file.skipBytes( 12 );
        // numberOfHMetrics is used to calculate the advance widths later in the hmtx table
        this.numberOfHMetrics = this.file.readUnsignedShort();
    }

    private void readHeadTable( int headOffset ) throws IOException {
        this.file.seek( headOffset + 16 );
        // flags at offset 16, units per em at offset 18,
        // bounding box at offset 36 and mac style at offset 44
        //
        // Mac Style bits:
        // 0  bold
        // 1  italic
        // 2  underline
        // 3-6 other styles (outline, shadow, condensed, extended)

        this.headFlags = this.file.readUnsignedShort();
        // unitsPerEm has to be read before the hmtx table, since the width scaling divides by it.
        this.unitsPerEm = this.file.readUnsignedShort();
        // Skipping 16 bytes passes the created and modified timestamps and leaves the file at the
        // bounding box, at offset 36.
        this.file.skipBytes( 16 );
        this.xMin = this.file.readShort();
        this.yMin = this.file.readShort();
        this.xMax = this.file.readShort();
        this.yMax = this.file.readShort();
        this.macStyle = this.file.readUnsignedShort();
    }

    private void readHmtxTable() throws IOException {
        RandomAccessFile file = this.file;
        int hmtxOffset = getTableOffset( collection.getHmtxTableIndex()[faceIndex], "hmtx" );
        file.seek( hmtxOffset );

        this.advanceWidths = new int[this.numberOfHMetrics];
        // Adding half an em before dividing rounds to the nearest unit; with unitsPerEm 2048 an
        // advance of 1229 gives (1229000 + 1024) / 2048 = 600.
        int PSt = (this.unitsPerEm / 2); //is used for rounding
        for( int j = 0; j < this.numberOfHMetrics; j++ ) {
            // Each hmtx entry is 4 bytes long, an unsigned advance followed by a left side
            // bearing, and only the advance is kept.
            this.advanceWidths[j] = ((file.readUnsignedShort() * 1000) + PSt) / this.unitsPerEm;
            file.skipBytes( 2 ); //skip lsb
        }
    }

    private void readCmapTable() throws IOException {
        RandomAccessFile file = this.file;
        int cmapOffset = getTableOffset( collection.getCmapTableIndex()[faceIndex], "cmap" );
        file.seek( cmapOffset );


        // The subtable was already chosen by the collection, so only its platform and encoding ids
        // decide which format readers apply here.
        CmapSubTableInfo subTableInfo = collection.getPreferredSubTableInfo(this.faceIndex);

        int totalOffset = cmapOffset + subTableInfo.getOffset();
        file.seek( totalOffset );

        boolean symbolEncoding = false;
        switch( subTableInfo.getPlatformId() ){
            case 0:
                switch( subTableInfo.getSpecificId() ) {
                    case 3: // Apple unicode
                        symbolEncoding = true;
                        int format = file.readUnsignedShort();
                        switch( format ) {
                            case 0:
                                this.charMap = readFormat0Table();
                                break;
                            case 4:
                                this.charMap = readFormat4Subtable();
                                break;
                            case 6:
                                this.charMap = readFormat6Table();
                                break;
                        }
                }
                break;
            case 1:
                switch( subTableInfo.getSpecificId() ) {
                    case 0: //Macintosh
                        symbolEncoding = true;
                        int format = file.readUnsignedShort();
                        switch( format ) {
                            case 0:
                                this.charMap = readFormat0Table();
                                break;
                            case 4:
                                this.charMap = readFormat4Subtable();
                                break;
                            case 6:
                                this.charMap = readFormat6Table();
                                break;
                        }
                }
                break;
            case 3:
                switch( subTableInfo.getSpecificId() ) {
                    case 0: //Windows symbol
                        symbolEncoding = true;
                        int symbolTableFormat = file.readUnsignedShort();
                        // Any other format leaves charMap empty.
                        if( symbolTableFormat == 4 ) {
                            this.charMap = readFormat4Subtable();
                        } else {
                            LogManager.getApplicationLogger().info( "font encoding 3,0: cmap format 4 not found" );
                        }
                        break;
                    case 1: //Windows unicode
                        int unicodeTableFormat = file.readUnsignedShort();
                        if( unicodeTableFormat == 4 ) {
                            this.charMap = readFormat4Subtable();
                        } else {
                            LogManager.getApplicationLogger().info( "font encoding 3,1: cmap format 4 not found" );
                        }
                        break;
                    case 10: //full unicode
                        int fullUnicodeTableFormat = file.readUnsignedShort();
                        if( fullUnicodeTableFormat == 12 ) {
                            this.charMap = readFormat12Table( file );
                        }
                        break;
                }
                break;
            default:
                break;
        }
        if( this.charMap == null ) {
            this.charMap = new CharGlyphMap();
        }

        this.cmapFlags = 0;
        if( this.fixedPitch ) {
            this.cmapFlags |= 1;
        }
        // Bit 2 (4) marks a symbolic encoding and bit 5 (32) a nonsymbolic one; exactly one of the
        // two is always set.
        this.cmapFlags |= symbolEncoding ? 4 : 32;
        if( (this.macStyle & 2) != 0 ) {
            // Bit 0x40 marks italic and 0x40000 bold, taken from the head table mac style rather
            // than from the OS/2 selection.
            this.cmapFlags |= 0x40;
        }
        if( (this.macStyle & 1) != 0 ) {
            this.cmapFlags |= 0x40000;
        }
    }
    

    /**
     * check is it symbolic truetype font
     * @param collection font collection
     * @param fontIndex index of the font in collection
     * @param file font file
     * @return true is the tt font is symbolic
     * @throws IOException if read error occurs
     */
    static boolean hasSymbolicCmap( FontCollection collection, int fontIndex, RandomAccessFile file) throws IOException {
        boolean result = false;

        RandomAccessFile ttfFile = file;
        int cmapOffset = getTableOffsetFor(collection, fontIndex, collection.getCmapTableIndex()[fontIndex], "cmap" );
        ttfFile.seek( cmapOffset );
        CharGlyphMap charMap = null;

        ttfFile.readUnsignedShort(); // version
        int subTableCount = ttfFile.readUnsignedShort();
        int format4Offset30 = 0;
        int format4Offset31 = 0;
        for( int i=0; i< subTableCount; i++ ) {
            int platformId = ttfFile.readUnsignedShort();
            int specificId = ttfFile.readUnsignedShort();
            int offset = ttfFile.readInt();
            switch( platformId ){
                case 0: //try unicode for mac platform
                    break;
                case 1://try unicode for mac platform
                    break;
                case 2: // ISO010646  (deprecated)
                    break;
                case 3: //Microsoft
                    switch( specificId ) {
                        case 0: //Windows symbol
                               format4Offset30 = offset;
                            break;
                        case 1: // windows unicode bmp
                                format4Offset31 = offset;
                            break;
                        case 2: //ISO ( deprecated)
                            break;
                        case 3: // Windows ucs-4
                            break;
                        case 4:
                            break;
                        case 5:
                            break;
                        case 6:
                            break;
                        case 10: //windows surrogate
                            break;
                        default:
                    }
                    break;
                case 4: // custom
                    break;
            }
        }

        // The Windows symbol subtable (3,0) wins over the Windows Unicode one (3,1); only a format
        // 4 subtable is checked further, and anything else yields false.
        int offset =  format4Offset30 > 0 ? format4Offset30 : format4Offset31;
        int format = 0;
        if( offset > 0 ) {
            ttfFile.seek( cmapOffset + offset );
            format = ttfFile.readUnsignedShort();
            if( format == 4 ) {
                 charMap = readFormat4Table( ttfFile, collection.getFullNames()[fontIndex][0] );
                 result = hasSymbolicGlyphs( charMap );
            }
        }
     return result;
}

    /**
     * has symbolic table ( symbolic codepage )
     * @param charMap char map
     * @return true if only the symbolic codepage has glyphs
     */
    private static boolean hasSymbolicGlyphs( CharGlyphMap charMap ) {
        int i, glyphCode;

        // check the unit codepage
        boolean noCodePage = true;
        // The font counts as symbolic only when no code from 33 to 254 maps to a real glyph, while
        // some code in the 0xF021 to 0xF0FE range does.
        for( i=33; i < 255; i++ ) {
            glyphCode = charMap.get( i );
            // Glyph 0 (.notdef) and Character.MAX_VALUE both mean "no glyph" here.
            if( glyphCode > 0 && glyphCode != Character.MAX_VALUE ) {
                noCodePage = false;
                break;
            }
        }
        if( noCodePage ) {
            //check the symbolic codepage ( f0xx )
            for( i=33; i < 255; i++ ) {
                glyphCode = charMap.get( START_OF_SYMBOLIC_CODE_INTERVAL + i );
                if( glyphCode > 0 && glyphCode != Character.MAX_VALUE ) {
                    return true;
                }
            }
        }
        return false;
    }


    private static CharGlyphMap readFormat4Table( RandomAccessFile ttf, String fontName ) throws IOException {
        CharGlyphMap result = new CharGlyphMap();

        // the format (4) is already read
        int length = ttf.readUnsignedShort();
        ttf.skipBytes( 2 ); // language
        int segCountX2 = ttf.readUnsignedShort();

        int segCount = segCountX2 / 2;
        //check
        if( segCount * 2 != segCountX2 ) {
            LogManager.getApplicationLogger().error( fontName + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount );
        }

        int searchRange = ttf.readUnsignedShort(); // 2 * 2 entry selector
        int entrySelector = ttf.readUnsignedShort();
        ttf.skipBytes( 2 ); // rangeShift: segCountx2 - searchRange
        // searchrange = 2*2**floor(log2(segCount)),
        // check
        if( searchRange != (1 << (entrySelector + 1)) ) {
            LogManager.getApplicationLogger().error( fontName + ": symbolic ttf check: search range=" + searchRange +
                    "<> 1<<( entrySelector+1)=" + (1 << (entrySelector + 1)) );
        }
        if( (segCountX2 < searchRange) || (segCountX2 >= searchRange * 2) ) {
            if( LogManager.getApplicationLogger().isWarning() ) {
                LogManager.getApplicationLogger().warn( fontName + ": symbolic ttf check: seg count x2= " + segCountX2 +
                        " is not in the search range:" + searchRange );
            }
        }
        //segments are unsorted!!!  end code val -RULES!
        int[] endCodes = new int[segCount];
        int[] startCodes = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int i = 0; i < segCount; i++ ) {
            endCodes[i] = ttf.readUnsignedShort();
        }
        ttf.skipBytes( 2 ); // reservedPad
        for( int i = 0; i < segCount; i++ ) {
            startCodes[i] = ttf.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            idDeltas[i] = ttf.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            idRangeOffsets[i] = ttf.readUnsignedShort();
        }
        // glpyId
        int[] glphyIdArray = new int[Math.max( 0, (length / 2) - 8 - (4 * segCount) )];
        for( int i = 0; i < glphyIdArray.length; i++ ) {
            glphyIdArray[i] = ttf.readUnsignedShort();
        }

        // do not handle the case when the char code has different values covered by the different segments
        // we shall take last mapping ( but it is not sorted)
        for( int i = 0; i < segCount; i++ ) {
            int startCode = startCodes[i];
            int endCode = endCodes[i];
            int idOffset = idRangeOffsets[i];
            // Code 0xFFFF is skipped because format 4 uses it as the end marker of the final
            // segment.
            for( int j = startCode; (j <= endCode) && (j != 0xffff); j++ ) {
                int gid;
                if( idOffset == 0 ) {
                    // The delta is added modulo 65536, so a delta read as unsigned also handles
                    // negative offsets; for example 0x41 + 0xFFE3 gives 0x24.
                    gid = (j + idDeltas[i]) & 0xffff;
                } else {
                    // An idRangeOffset counts bytes from its own slot within the idRangeOffsets
                    // array; halving it and subtracting the remaining (segCount - i) entries gives
                    // the index into glphyIdArray. Indices out of range fall back to glyph 0.
                    int k = (i + (idOffset / 2)) - segCount + (j - startCode);
                    if( k >= 0 && k < glphyIdArray.length ) {
                        gid = (glphyIdArray[k] + idDeltas[i]) & 0xffff;
                    } else {
                        gid = 0;
                    }
                }
                // Codes that overlap between segments are resolved by the last segment read.
                if( j < 0x10000 ) {
                    result.put( j, gid );
                }
            }
        }

        return result;
    }



    private CharGlyphMap readFormat0Table() throws IOException {
        CharGlyphMap result = new CharGlyphMap();
        // This skips the length and language fields, leaving the file at the 256-byte glyph index
        // array.
        this.file.skipBytes( 4 );
        try {
            for( int i = 0; i < 256; i++ ) {
                int gid = this.file.readUnsignedByte();
                result.put( i, gid );
            }
        } catch( RuntimeException io ) {
            // ignored, keep the glyphs read so far
        }
        return result;
    }

    private CharGlyphMap readFormat4Subtable() throws IOException {
        CharGlyphMap result = new CharGlyphMap();

        // the format (4) is already read
        int length = this.file.readUnsignedShort();
        this.file.skipBytes( 2 ); // language
        int segCountX2 = this.file.readUnsignedShort();
        int segCount = segCountX2 / 2;
        //check
        if( segCount * 2 != segCountX2 ) {
            LogManager.getApplicationLogger().error( faceName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*" + segCount );
        }

        int searchRange = this.file.readUnsignedShort(); // 2 * 2 entry selector
        int entrySelector = this.file.readUnsignedShort();
        this.file.skipBytes( 2 ); // rangeShift: segCountx2 - searchRange
        // searchrange = 2*2**floor(log2(segCount)),
        // check
        if( searchRange != (1 << (entrySelector + 1)) ) {
            LogManager.getApplicationLogger().error( faceName + ": search range=" + searchRange + " != 1<<( entrySelector+1)="
                    + (1 << (entrySelector + 1)) );
        }
        if( (segCountX2 < searchRange) || (segCountX2 >= searchRange * 2) ) {
            if( LogManager.getApplicationLogger().isWarning() ) {
                LogManager.getApplicationLogger().warn( faceName + ": seg count x2= " + segCountX2 + "  search range=" + searchRange );
            }
        }
        //segments are unsorted!!!  end code val -RULES!
        int[] endCodes = new int[segCount];
        int[] startCodes = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int i = 0; i < segCount; i++ ) {
            endCodes[i] = this.file.readUnsignedShort();
        }
        this.file.skipBytes( 2 ); // reservedPad
        for( int i = 0; i < segCount; i++ ) {
            startCodes[i] = this.file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            idDeltas[i] = this.file.readUnsignedShort();
        }
        for( int i = 0; i < segCount; i++ ) {
            idRangeOffsets[i] = this.file.readUnsignedShort();
        }
        // glpyId
        int[] glphyIdArray = new int[Math.max( 0, (length / 2) - 8 - (4 * segCount) )];
        for( int i = 0; i < glphyIdArray.length; i++ ) {
            glphyIdArray[i] = this.file.readUnsignedShort();
        }

        // do not handle the case when the char code has different values covered by the different segments
        // we shall take last mapping ( but it is not sorted)
        for( int i = 0; i < segCount; i++ ) {
            int startCode = startCodes[i];
            int endCode = endCodes[i];
            int idOffset = idRangeOffsets[i];
            for( int j = startCode; (j <= endCode) && (j != 0xffff); j++ ) {
                int gid;
                if( idOffset == 0 ) {
                    gid = (j + idDeltas[i]) & 0xffff;
                } else {
                    // The index follows the same idRangeOffset arithmetic as readFormat4Table:
                    // bytes from the offset's own slot are turned into an index into glphyIdArray.
                    int k = (i + (idOffset / 2)) - segCount + (j - startCode);
                    if( k >= 0 && k < glphyIdArray.length ) {
                        gid = (glphyIdArray[k] + idDeltas[i]) & 0xffff;
                    } else {
                        gid = 0;
                    }
                }
                if( j < 0x10000 ) {
                    result.put( j, gid );
                }
            }
        }

        return result;
    }

    private CharGlyphMap readFormat6Table() throws IOException {
        CharGlyphMap result = new CharGlyphMap();
        this.file.skipBytes( 4 ); //skip length and language

        int firstCode = this.file.readUnsignedShort();
        int entryCount = this.file.readUnsignedShort();
        for( int i = 0; i < entryCount; i++ ) {
            // Codes run from firstCode up through firstCode + entryCount - 1.
            result.put( i + firstCode, this.file.readUnsignedShort() ); // glyph is unsigned short
        }

        return result;
    }
    
    static CharGlyphMap readFormat12Table( RandomAccessFile file ) throws IOException {
        CharGlyphMap result = new CharGlyphMap( true );

        // The format was read as a 16-bit value, so the 2 bytes skipped here complete the 32-bit
        // format 12.x header.
        file.skipBytes( 2 ); // skip reserved
        file.readInt(); // length int 32
        file.readInt(); // language int 32;

        int nGroups = file.readInt();

        // groups are sorted by start code and do not overlap
        int nextCharCode = 0;
        for( int i = 0; i < nGroups; i++ ) {
            int startCharCode = file.readInt();
            int endCharCode = file.readInt();
            int startGlyphCode = file.readInt();

            // The start is raised to nextCharCode, so codes already mapped by an earlier group are
            // not overwritten when groups overlap or are out of order.
            int first = Math.max( startCharCode, nextCharCode );
            // The range is capped at 0x10FFFF, so a corrupt end code cannot run the loop past
            // valid Unicode.
            int last = Math.min( endCharCode, Character.MAX_CODE_POINT );
            for( int j = first; j <= last; j++ ) {
                result.put( j, startGlyphCode + (j - startCharCode) );
            }
            // nextCharCode only advances when the group added at least one code.
            if( last >= first ) {
                nextCharCode = last + 1;
            }
        }
        return result;
    }

    /**
     * close the file
     */
    private void closeFile() {
        if( this.file != null ) {
            try {
                this.file.close();
            } catch( Throwable e ) {
                //ignore it
            }
            // Nulling the file makes a repeated call a no-op; all tables are read during
            // construction, so nothing later needs the file.
            this.file = null;
        }
    }

    /**
     * Get table offset
     * 
     * @param tableIndex table index
     * @param tableName table name, only used for the exception
     * @return offset in truetype
     */
    private int getTableOffset( int tableIndex, String tableName ) {
        if( collection.getEntriesOffsetsTTC()[faceIndex][tableIndex] == -1 ) {
            throw new RuntimeException( "TTF " + faceIndex + ": table " + tableName+ " not found" );
        }
        return collection.getEntriesOffsetsTTC()[faceIndex][tableIndex];
    }

    /**
     * get table offset static version
     * @param collection font collection
     * @param fontIndex index of the font in collection
     * @param tableIndex index of table
     * @param tableName table name
     * @return offset of table
     */
    private static int getTableOffsetFor( FontCollection collection, int fontIndex, int tableIndex, String tableName ) {
        if( collection.getEntriesOffsetsTTC()[fontIndex][tableIndex] == -1 ) {
            throw new RuntimeException( "TTF " + fontIndex + ": table " + tableName+ " not found" );
        }
        return collection.getEntriesOffsetsTTC()[fontIndex][tableIndex];
    }
    /**
     * get glyph width
     *
     * @param glyph gryph
     * @return the width(in 0, 1000)
     */
    int getAdvanceWidth( int glyph ) {
        if( glyph >= this.advanceWidths.length ) {
            glyph = this.advanceWidths.length - 1;
        }
        return this.advanceWidths[glyph];
    }

    /**
     * get glyph
     * @param codePoin unicode
     * @return glyph code
     */
    char getGlyph( int codePoin ){
        // symbolic fonts map the single byte codes into the 0xf000 interval
        if( this.symbolic && codePoin < 256 ) {
            codePoin |= START_OF_SYMBOLIC_CODE_INTERVAL;
        }
        return this.charMap.get( codePoin );
    }

    int getCharWidth( int ch ) {
        int gid = getGlyph( ch );
        return getAdvanceWidth( gid );
    }

    String getFaceName() {
        return faceName;
    }

    int getCmapFlags() {
        return this.cmapFlags;
    }

    int getUnitsPerEm() {
        return this.unitsPerEm;
    }

    int getWinAscent() {
        return this.winAscent;
    }

    int getWinDescent() {
        return this.winDescent;
    }

    int getLineGap() {
        return this.lineGap;
    }

    int getTypoAscender() {
        return this.typoAscender;
    }

    int getXHeight() {
        return this.xHeight;
    }

    int getTypoDescender() {
        return this.typoDescender;
    }

    int getTypoLineGap() {
        return this.typoLineGap;
    }

    int getAscender() {
        return this.ascender;
    }

    int getDescender() {
        return this.descender;
    }

    int getXMin() {
        return this.xMin;
    }

    int getYMin() {
        return this.yMin;
    }

    int getXMax() {
        return this.xMax;
    }

    int getYMax() {
        return this.yMax;
    }

    boolean canDisplayChar( char c ) {
        int gid = this.charMap.get( c );
        // Glyph 0 and Character.MAX_VALUE both count as not displayable.
        return (gid > 0) && (gid != Character.MAX_VALUE);
    }

    public String getFontFamilyClass() {
        return collection.getFamilyClass( this.faceIndex );
    }

    public double getItalicAngle() {
        return this.italicAngle;
    }
}
