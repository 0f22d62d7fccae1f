/*
 * Embeds a TrueType font, or one face of a font collection, into PostScript output as a Type 0
 * composite font whose descendants are Type 42 fonts sharing one sfnts array. The constructor
 * opens the font file, asks the renderer for the used characters and, when it gets a non-null
 * array, runs createFontType0. That method maps characters to glyph ids, builds a reduced sfnts
 * (head, a rebuilt glyf and loca, and whichever of cvt, fpgm, hhea, hmtx, maxp and prep are
 * present) and passes the finished PostScript text to the renderer through setTTTables. All reads
 * share one RandomAccessFile that is closed when the constructor ends, so every reading step runs
 * inside that call.
 */
package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;
import com.inet.font.IRendererPostscript;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.SuppressFBWarnings;

/**
 * This Class does the Embedding of a Truetype Font.
 */
public class PSFontTT implements Serializable {

    /**
     * Bit masks of the flags word that precedes each component of a composite glyph;
     * markComponents uses them to see whether more components follow and how many argument and
     * transform bytes to skip.
     */
    private static final int ARG_1_AND_2_ARE_WORDS = 1;
    private static final int WE_HAVE_A_SCALE = 8;
    private static final int MORE_COMPONENTS = 32;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 64;
    private static final int WE_HAVE_A_TWO_BY_TWO = 128;

    private static final long serialVersionUID = 157661951349714983L;

    /**
     * Font face being embedded; its fontIndex selects the row of every per-font array read from
     * fontFile2, and getTableOffset gives file offsets of its tables.
     */
    private TTFont fontFile1;

    /**
     * Collection data of fontFile1, holding per-font-index table names, offsets and lengths and
     * the indexes of the head, loca, glyf and maxp tables.
     */
    private FontCollection fontFile2 = null;

    /**
     * Opened in the constructor and closed in its finally block; every seek-and-read helper
     * depends on it being open.
     */
    private RandomAccessFile dataInputStream = null;

    private String fontName;

    /**
     * Maps a character code to a glyph id, with 0xFFFF marking a character that has no glyph.
     */
    private CharGlyphMap cMap;

    private CharGlyphMap fallbackCMap;

    private IRendererPostscript dev;

    /**
     * Filled from dev.getUsedChars(); elements are read as Number, and their order fixes the
     * two-byte code each character gets in the Type 0 font.
     */
    private Object[] usedChars = null; // store the used Chars as Object[]

    //with used chars the Indexes of the glyphs.
    private int glyphIndexes[] = null;

    /**
     * This Constructor embeds a Type0 Font into the PostScript output.
     * 
     * @param fontFile1 the TrueType font
     * @param fileName the path of the font file
     * @param fontName the name of the font
     * @param cMap the character to glyph map
     * @param dev the PostScript renderer that receives the font
     * @throws IOException if somtehing went wrong.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public PSFontTT( TTFont fontFile1, String fileName, String fontName, CharGlyphMap cMap, IRendererPostscript dev )
            throws IOException {
        this.fontFile1 = fontFile1;
        this.fontName = fontName;
        this.cMap = cMap;
        this.fallbackCMap = cMap;

        this.fontFile2 = fontFile1.getFontCollection();

        this.dev = dev;
        try {
            // Open the File in a Buffer

            dataInputStream = new RandomAccessFile( fileName, "r" );

            // The font is built only when the renderer returns a used-character array; a null
            // result leaves setTTTables uncalled.
            usedChars = dev.getUsedChars();
            if( usedChars != null ) {
                createFontType0();
            }

        } catch( Throwable e ) {
            // Any failure while building, including runtime exceptions, is logged and swallowed,
            // so the constructor still returns even if the renderer received no font tables.
            LogManager.getApplicationLogger().error( "Creating PSFont: " + e.getMessage() );
            LogManager.getApplicationLogger().debug( e );
        } finally {
            try {
                // Closing here makes the file unavailable after construction, so no method may
                // read it later.
                if( dataInputStream != null ) {
                    dataInputStream.close();
                }
            } catch( Throwable e ) {
                // ignored
            }

        }
    }

    /**
     * One table of the rebuilt font: tag, checksum and length go into the table directory, offset
     * is assigned in buildSfnts, and data holds the bytes to emit, except for glyf, whose bytes
     * are copied glyph by glyph from the file.
     */
    private class TableEntry {

        private int tag;

        private int checksum;

        private int offset;

        private int length;

        private byte[] data;

        private TableEntry( String tagname, int checksum, int offset, byte[] data, int length ) {
            char[] name = tagname.toCharArray();
            // Packs the four tag characters big-endian into one int, so "glyf" becomes 0x676C7966;
            // each name must have at least four characters.
            tag = ( ( (int)name[0] ) & 0xff ) << 24 | ( ( (int)name[1] ) & 0xff ) << 16
                    | ( ( (int)name[2] ) & 0xff ) << 8 | ( ( (int)name[3] ) & 0xff );
            this.checksum = checksum;
            this.offset = offset;
            this.data = data;
            this.length = length;

        }
    }

    /**
     * Builds a Type 0 font with Type 42 descendant fonts and passes it to the renderer.
     * @return always null
     * @throws IOException if reading the font file fails
     */
    protected String createFontType0() throws IOException {

        int fontIndex = fontFile1.fontIndex;

        int maxpTableIndex = -1;

        numGlyphs = 0;
        maxpTableIndex = fontFile2.getMaxpTableIndex()[fontFile1.fontIndex];

        // numGlyphs sits two bytes after the four-byte version field of maxp; if maxp or its
        // offset is missing, numGlyphs stays 0.
        if( maxpTableIndex >= 0 ) {
            int offset = fontFile2.getEntriesOffsetsTTC()[fontIndex][maxpTableIndex];
            if( offset >= 0 ) {
                dataInputStream.seek( offset + 4 );
                numGlyphs = dataInputStream.readUnsignedShort();
            }
        }
        // With a cmap the result has one glyph id per used character; without one it is the
        // identity list 0 to numGlyphs-1.
        glyphIndexes = mapCharsToGlyphs( numGlyphs, usedChars );
        // Only the first elen entries get codes. For example, 500 used characters in a 3000-glyph
        // font give elen 500.
        int elen = Math.min( numGlyphs, glyphIndexes.length );

        StringBuffer buffer = new StringBuffer();

        // Indexed by character code, so it covers every 16-bit code.
        glyphNames = new String[65536];

        // The shared sfnts array is defined first because each descendant font below refers to it
        // by name.
        buffer.append( buildSfnts( removeSpecialChars( fontName ) + "_sfnts" ) );

        // Each block of 256 used characters becomes one Type 42 font named after the font plus the
        // block number in hex. With elen 500, c takes 0 and 256, giving fonts _00 and _01, the
        // second with 244 codes.
        for( int c = 0; c < elen; c = c + 256 ) {
            buffer.append( "10 dict begin\n" );

            buffer.append( "/FontName" + " /" + removeSpecialChars( fontName ) );
            buffer.append( "_" + hexByte( (byte)( ( c >> 8 ) & 0xff ) ) + " def\n" );
            buffer.append( "/FontType 42 def\n" );
            buffer.append( "/FontMatrix [1 0 0 1 0 0] def\n" );
            buffer.append( "/FontBBox [" + fontFile1.getBBOX_xmin() + " " + fontFile1.getBBOX_ymin() + " "
                    + fontFile1.getBBOX_xmax() + " " + fontFile1.getBBOX_ymax() + "] def\n" );
            buffer.append( "/PaintType 0 def\n" );
            buffer.append( "/sfnts " );
            buffer.append( removeSpecialChars( fontName ) );
            buffer.append( "_sfnts def\n" );
            buffer.append( "/Encoding 256 array\n" );
            String charNamePrefix = hexByte( (byte)( c >> 8 ) );

            // The k-th used character gets byte code k & 0xff in block k >> 8 and is named /cXX
            // after that byte. For k = 300 this is code 0x2C in font _01, and glyphNames records
            // "012C" for that character.
            for( int e = 0; e < 256 && ( c + e ) < elen; e++ ) {
                int index;
                if( usedChars == null ) {
                    index = c + e;
                } else {
                    index = ( (Number)usedChars[c + e] ).intValue();
                }
                buffer.append( "dup " + e + " /c" + hexByte( (byte)( e ) ) + " put\n" );
                glyphNames[index] = charNamePrefix + hexByte( (byte)( e ) );
            }
            buffer.append( "readonly def\n" );

            // One entry for .notdef plus at most 256 names, each mapped to a glyph id, which Type
            // 42 CharStrings use in place of outlines.
            buffer.append( "/CharStrings 257 dict dup begin\n" );
            buffer.append( "/.notdef 0 def\n" );
            for( int e = 0; e < 256 && ( c + e ) < elen; e++ ) {
                buffer.append( "/c" + hexByte( (byte)( e ) ) + " " + glyphIndexes[c + e] + " def\n" );
            }
            buffer.append( "end readonly def\n" );
            buffer.append( "FontName currentdict end definefont pop\n" );
        }

        // The Type 0 parent uses FMapType 2, so each shown character takes two bytes: the first
        // selects a descendant through Encoding, and the second is the code within it.
        buffer.append( "16 dict begin\n" );
        buffer.append( "/FontName /" + removeSpecialChars( fontName ) + " def\n" );
        buffer.append( "/FontType 0 def\n" );
        buffer.append( "/FontMatrix [1 0 0 1 0 0] def\n" );
        buffer.append( "/FMapType 2 def\n" );
        buffer.append( "/Encoding [\n" );
        // Encoding lists block numbers 0, 1, 2 and so on in the same order as FDepVector, so byte
        // value n picks descendant n, whose name carries n in hex.
        for( int c = 0; c < elen; c = c + 256 ) {
            buffer.append( ( c >> 8 ) + "\n" );
        }
        buffer.append( "] def\n" );

        buffer.append( "/FDepVector [\n" );

        for( int ii = 0; ii < elen; ii = ii + 256 ) {
            buffer.append( "/" );
            buffer.append( removeSpecialChars( fontName ) );
            buffer.append( "_" + hexByte( (byte)( ( ii >> 8 ) & 0xff ) ) + " findfont\n" );
        }
        buffer.append( "] def\n" );
        buffer.append( "FontName currentdict end definefont pop\n" );
        String fontUnicode = null;
        // The whole PostScript text, the sfnts array and every font, goes to the renderer in one
        // call.
        dev.setTTTables( new String( buffer ) );
        return fontUnicode;
    }

    /**
     * Maps the used characters to glyph indexes of the font.
     * @param actualGlyphNumber the number of glyphs in the font
     * @param usedChars the used characters
     * @return the glyph indexes
     */
    private int[] mapCharsToGlyphs( int actualGlyphNumber, Object[] usedChars ) {
        Object cmap31 = null;
        // Without any cmap each glyph is addressed by its own index, and the result length follows
        // the glyph count rather than usedChars.
        if( cMap == null && fallbackCMap == null ) {
            int ret[] = new int[actualGlyphNumber];
            for( int i = 0; i < actualGlyphNumber; i++ ) {
                ret[i] = i;
            }
            return ret;
        }
        CharGlyphMap cMap = this.cMap;
        if( cMap == null ) {
            cMap = this.fallbackCMap;
        }
        int usedCharsContainer[] = new int[usedChars.length];
        // Symbol fonts map their characters in the 0xF000 range, so code 0x41 is looked up as
        // 0xF041.
        int offset = fontFile1.isSymbolCodePage() ? 0xf000 : 0;
        // Slot 0 is never looked up and stays glyph 0.
        for( int i = 1; i < usedChars.length; i++ ) {
            // Once a used character lies at or above 0xF000, the offset is dropped for it and for
            // every later character.
            if( ( (Number)usedChars[i] ).intValue() >= 0xf000 ) {
                offset = 0;
            }
            char map = cMap.get( ( (Number)usedChars[i] ).intValue() + offset );
            // Glyph 0 is the font's missing-glyph outline.
            if( map == 0xFFFF ) {
                usedCharsContainer[i] = 0; // use the missing glyph
            } else {
                usedCharsContainer[i] = map;
            }
        }
        return usedCharsContainer;
    }

    /**
     * Decides which glyphs go into the embedded glyf table and where each lands. It marks glyph 0,
     * every id in glyphIndexes and, through markGlyphs, every component of a composite glyph. It
     * then assigns packed offsets in glyfOffsets, lists the kept ids in usedGlyphIds and registers
     * a glyf entry with a summed checksum and padded length. Dropped glyphs get zero length, so
     * glyph ids stay unchanged.
     */
    private void buildGlyf() throws IOException {
        if( cMap == null && fallbackCMap == null ) {
            return;
        }
        CharGlyphMap cMap = this.cMap;
        if( cMap == null ) {
            cMap = this.fallbackCMap;
        }

        // locaOffsets and numGlyphs must be loaded before the glyph table can be sized and walked.
        loadGlyphLocations();

        int i = 0;
        int glyfTableIndex = -1;
        int tableOffset1 = -1;
        glyfTableIndex = fontFile2.getGlyfTableIndex()[fontFile1.fontIndex];
        if( glyfTableIndex != -1 ) {
            tableOffset1 = fontFile1.getTableOffset( glyfTableIndex );
        }

        // A font without a glyf table cannot be subset; the exception ends the build and is logged
        // by the constructor.
        if( tableOffset1 == -1 ) {
            throw new RuntimeException( "Table glyph not found" );
        }

        int ad[] = new int[65536];
        ad[0] = 0;
        for( int j = 1; j < ad.length; j++ ) {
            ad[j] = -1;
        }
        for( int j = 0; j < usedChars.length; j++ ) {
            char gNr = cMap.get( ( (Number)usedChars[j] ).intValue() );
            if( gNr != 0xFFFF ) {
                ad[( (Integer)usedChars[j] ).intValue()] = gNr;
            }
        }

        boolean[] addGly = new boolean[locaOffsets.length];
        for( i = 0; i < locaOffsets.length; i++ ) {
            addGly[i] = false;
        }

        // Each glyph id must be below locaOffsets.length, which is numGlyphs + 1.
        for( i = 0; i < glyphIndexes.length; i++ ) {
            addGly[glyphIndexes[i]] = true;
        }

        boolean ok = markGlyphs( addGly );
        if( !ok ) {
            return;
        }
        glyfOffsets = new int[locaOffsets.length];
        for( i = 1; i < glyfOffsets.length; i++ ) {
            glyfOffsets[i] = 0;
        }
        int p = 0;
        // Marked glyphs are flagged -1 and counted, so p becomes the size of usedGlyphIds. Glyph 0
        // is always marked, so p is at least 1.
        for( i = 0; i < addGly.length; i++ ) {
            if( addGly[i] ) {
                glyfOffsets[i] = -1;
                p++;
            }
        }
        int glyphChksum = 0;
        int locaLen = 0;
        int dstOffset = 0;

        usedGlyphIds = new int[p];
        usedGlyphIds[0] = 0;

        // The last slot is the end entry and is set after the loop. Kept glyphs start at the
        // running dstOffset and advance it by their source length, while dropped glyphs take the
        // same offset and so become empty.
        for( i = 0, p = 0; i < glyfOffsets.length - 1; i++ ) {
            if( glyfOffsets[i] == -1 ) {
                glyfOffsets[i] = dstOffset;
                usedGlyphIds[p++] = i;
                int srcOffset = locaOffsets[i];
                int len = ( locaOffsets[i + 1] - srcOffset );
                if( len > 0 ) {
                    // locaLen adds each glyph rounded up to four bytes, matching the padding
                    // toHexString gives each glyph string; 13 bytes count as 16.
                    locaLen += len + ( ( len & 3 ) > 0 ? 4 - ( len & 3 ) : 0 );
                    srcOffset += tableOffset1;
                    byte[] b = new byte[len];
                    dataInputStream.seek( srcOffset );
                    dataInputStream.read( b );
                    // Each glyph starts on a four-byte boundary and its tail is checksummed as if
                    // zero padded. So the sum of per-glyph checksums equals the checksum of the
                    // concatenated padded glyph data.
                    glyphChksum += checksum( b, len );
                    dstOffset += len;
                }
            } else {
                glyfOffsets[i] = dstOffset;
            }
        }
        glyfOffsets[glyfOffsets.length - 1] = dstOffset;
        // data stays null because buildSfnts reads each kept glyph from the file again.
        tables.set( 2, new TableEntry( "glyf", glyphChksum, 0, null, locaLen ) );

    }

    /**
     * Makes the marked set closed under composite references: it marks glyph 0 and, for each glyph
     * marked so far, its components through markComponents. It always returns true.
     */
    private boolean markGlyphs( boolean[] glyphAddingData ) throws IOException {
        int i = 0;
        int glyfTableIndex = -1;
        int tableOffset1 = -1;
        glyfTableIndex = fontFile2.getGlyfTableIndex()[fontFile1.fontIndex];
        if( glyfTableIndex != -1 ) {
            tableOffset1 = fontFile1.getTableOffset( glyfTableIndex );
        }
        if( tableOffset1 == -1 ) {
            throw new RuntimeException( "table glyph not found" );
        }
        glyphAddingData[0] = true;

        // Components marked at higher ids during the scan are visited again by this loop, but
        // their own components are already marked by then, so no further recursion follows.
        for( i = 1; i < glyphAddingData.length; i++ ) {
            if( glyphAddingData[i] ) {
                markComponents( i, glyphAddingData );
            }
        }
        return true;
    }

    private void markComponents( int glyphId, boolean[] addGlyphsData ) throws IOException {
        int tableOffset1 = -1;
        int offset = locaOffsets[glyphId];
        // Equal loca offsets mean an empty glyph with no outline and no components.
        if( offset == locaOffsets[glyphId + 1] ) {
            return;
        }
        int glyfTableIndex = -1;
        glyfTableIndex = fontFile2.getGlyfTableIndex()[fontFile1.fontIndex];
        if( glyfTableIndex != -1 ) {
            tableOffset1 = fontFile1.getTableOffset( glyfTableIndex );
        }
        if( tableOffset1 == -1 ) {
            throw new RuntimeException( "Table glyph not found" );
        }
        dataInputStream.seek( tableOffset1 + offset );
        // only composite glyphs (negative contour count) reference other glyphs
        if( dataInputStream.readShort() >= 0 ) {
            return;
        }
        // Skips the four 16-bit bounding-box values after the contour count to reach the first
        // component record.
        dataInputStream.skipBytes( 8 );
        while( true ) {
            // Each component record begins with its flags word and the referenced glyph id.
            int flags = dataInputStream.readUnsignedShort();
            int cGlyph = dataInputStream.readUnsignedShort();
            boolean expand = false;
            try {
                // An id beyond the array raises an exception that is only logged; expand stays
                // false and the component is not followed.
                expand = !addGlyphsData[cGlyph];
                addGlyphsData[cGlyph] = true;
            } catch( Throwable t ) {
                LogManager.getApplicationLogger().info( "cGlyph= " + cGlyph + " lenght=" + addGlyphsData.length );
            }
            if( expand ) {
                // The recursive call moves the shared file pointer, so the position is saved and
                // restored before the rest of this record is skipped.
                long pos = dataInputStream.getFilePointer();
                markComponents( cGlyph, addGlyphsData );
                dataInputStream.seek( pos );
            }
            if( ( flags & MORE_COMPONENTS ) == 0 ) {
                return;
            }
            // Skips the arguments and optional transform: two bytes for byte arguments or four for
            // word arguments, plus two for one scale or four for x and y scales, plus eight when
            // the 2x2 flag is set. Flags 0x0021 thus skip four bytes.
            int skip;
            if( ( flags & ARG_1_AND_2_ARE_WORDS ) != 0 ) {
                skip = 4;
            } else {
                skip = 2;
            }
            if( ( flags & WE_HAVE_A_SCALE ) != 0 ) {
                skip += 2;
            } else if( ( flags & WE_HAVE_AN_X_AND_Y_SCALE ) != 0 ) {
                skip += 4;
            }
            if( ( flags & WE_HAVE_A_TWO_BY_TWO ) != 0 ) {
                skip += 8;
            }
            dataInputStream.skipBytes( skip );
        }
    }

    /**
     * Writes a new loca table for numGlyphs glyphs from glyfOffsets, rounding each glyph length up
     * to four bytes so the offsets match the padded glyph strings. It needs buildGlyf to have
     * filled glyfOffsets, and it stores the result in slot 6.
     */
    private void buildLoca() {
        int i = 0;
        int locaIndex = 6;
        // One entry per glyph plus the end entry, two or four bytes each depending on the format
        // read from head.
        int locaLen = ( ( numGlyphs + 1 ) * ( shortLocaFormat ? 2 : 4 ) );
        byte[] loca = new byte[locaLen];
        if( shortLocaFormat ) {
            loca[1] = 0;
            loca[0] = 0;
        } else {
            loca[3] = 0;
            loca[2] = 0;
            loca[1] = 0;
            loca[0] = 0;
        }
        int dstOffset = 0;
        for( i = 1; i <= numGlyphs; i++ ) {
            int len = glyfOffsets[i] - glyfOffsets[i - 1];
            if( ( len & 3 ) > 0 ) {
                len += 4 - ( len & 3 );
            }
            dstOffset = dstOffset + len;
            if( shortLocaFormat ) {
                // Short entries hold half the offset: dstOffset 0x1234 becomes 0x091A, written as
                // bytes 0x09 and 0x1A.
                loca[2 * i] = (byte)( dstOffset >> 9 );
                loca[2 * i + 1] = (byte)( dstOffset >> 1 );
            } else {
                loca[4 * i] = (byte)( dstOffset >> 24 );
                loca[4 * i + 1] = (byte)( dstOffset >> 16 );
                loca[4 * i + 2] = (byte)( dstOffset >> 8 );
                loca[4 * i + 3] = (byte)dstOffset;
            }
        }
        tables.set( locaIndex, new TableEntry( "loca", checksum( loca, locaLen ), 0, loca, locaLen ) );

    }

    /**
     * Slot order of the tables list. The tags are in ascending order, as the TrueType table
     * directory expects, and the code uses slots 2, 3 and 6 for glyf, head and loca.
     */
    private String[] requiredTableNames = { "cvt ", //0
            "fpgm", //1
            "glyf", //2
            "head", //3
            "hhea", //4
            "hmtx", //5
            "loca", //6
            "maxp", //7
            "prep" }; //8

    /**
     * Tables taken over byte for byte; glyf, head and loca are rebuilt or patched elsewhere.
     */
    private String[] copiedTableNames = { "cvt ", "fpgm", "hhea", "hmtx", "maxp", "prep" };

    /**
     * One slot per required table name, null when the table is absent; null slots are left out of
     * the directory and the output.
     */
    private ArrayList<TableEntry> tables;

    /**
     * Offset table plus one 16-byte record per present table, built by buildTableDirectory.
     */
    private byte[] tableDirectory;

    /**
     * Copies each table in copiedTableNames that the font lists, reading its bytes and checksum
     * and storing it in the slot its name has in requiredTableNames.
     */
    private void loadTables() throws IOException {
        for( int i = 0; i < copiedTableNames.length; i++ ) {
            int j = 0;
            int fontIndex = fontFile1.fontIndex;
            for( j = 0; j < fontFile2.getTableNames()[fontIndex].length
                    && !fontFile2.getTableNames()[fontIndex][j].equals( copiedTableNames[i] ); j++ ) {
                ;
            }
            // If j reaches the array length, the name is missing and the slot stays null; an
            // offset of -1 also leaves it null.
            if( j <= fontFile2.getTableNames()[fontIndex].length - 1 ) {
                int len = fontFile2.getEntriesLengthsTTC()[fontIndex][j];
                int offset = fontFile2.getEntriesOffsetsTTC()[fontIndex][j];
                if( offset != -1 ) {
                    byte[] data = new byte[len];
                    dataInputStream.seek( offset );
                    dataInputStream.read( data );
                    int tableChksum = checksum( data, len );
                    int ii = 0;
                    for( ii = 0; ii < requiredTableNames.length
                            && !requiredTableNames[ii].equals( copiedTableNames[i] ); ii++ ) {
                        ;
                    }
                    tables.set( ii, new TableEntry( copiedTableNames[i], tableChksum, 0, data, len ) );
                }
            }
        }
    }

    /**
     * Builds the reduced font and returns PostScript that defines font_name_ps as an array of hex
     * strings. Order matters: head is loaded first, then glyf, then loca, which is computed from
     * glyfOffsets, then the copied tables. Offsets come next, then the directory, then the
     * whole-font checksum.
     */
    private String buildSfnts( String font_name_ps ) throws IOException {
        tables = new ArrayList<TableEntry>( numTables );

        tables.ensureCapacity( numTables );
        for( int i = 0; i < numTables; i++ ) {
            tables.add( null );
        }
        loadHead();

        buildGlyf();
        buildLoca();
        loadTables();

        // Each present table gets its offset after the 12-byte header plus 16 bytes per directory
        // entry of a present table; with 9 tables the first table starts at 12 + 9*16 = 156. Later
        // tables shift by the preceding lengths, rounded toward 4-byte alignment.
        int dstOffset = ( 12 + countTables() * 16 );
        for( int i = 0; i < numTables; i++ ) {
            TableEntry table = tables.get( i );
            if( table != null ) {
                table.offset = dstOffset;
                int len = table.length;
                dstOffset = dstOffset + len;
                // With an aligned start, dstOffset & 3 equals len & 3, so this pads to the next
                // multiple of four. For example, a 50-byte table at 156 ends at 206, and the next
                // table starts at 208.
                if( ( dstOffset & 3 ) > 0 ) {
                    dstOffset += 4 - ( len & 3 );
                }
            }
        }
        buildTableDirectory();

        // The whole-font sum is the directory checksum plus every table checksum; head's checksum
        // was taken with its adjustment field zeroed.
        int s = checksum( tableDirectory, tableDirectory.length );

        for( int i = 0; i < numTables; i++ ) {
            TableEntry table = tables.get( i );
            if( table != null ) {
                s += table.checksum;
            }
        }
        // checkSumAdjustment in head bytes 8 to 11 becomes 0xB1B0AFBA minus that sum, as TrueType
        // requires. The head directory entry keeps the checksum taken before this change.
        int chkAdjust = 0xb1b0afba - s;
        TableEntry table1 = tables.get( 3 );
        table1.data[8] = (byte)( chkAdjust >> 24 );
        table1.data[9] = (byte)( chkAdjust >> 16 );
        table1.data[10] = (byte)( chkAdjust >> 8 );
        table1.data[11] = (byte)chkAdjust;

        StringBuffer str = new StringBuffer();
        str.append( "/" + font_name_ps + " [\n" );

        str.append( toHexString( tableDirectory ) );

        for( int i = 0; i < numTables; i++ ) {
            TableEntry table = tables.get( i );

            if( table != null ) {
                // glyf has no data in memory. Each kept glyph is read from the file and emitted as
                // its own hex string in id order, so each is padded to four bytes as the loca
                // offsets assume.
                if( i == 2 ) { //glyf table
                    int glyfStart = -1;
                    int glyfIndex = fontFile2.getGlyfTableIndex()[fontFile1.fontIndex];
                    if( glyfIndex != -1 ) {
                        glyfStart = fontFile1.getTableOffset( glyfIndex );
                    }

                    if( glyfStart != -1 ) {
                        for( int j = 0; j < usedGlyphIds.length; j++ ) {
                            int gid = usedGlyphIds[j];
                            int len = locaOffsets[gid + 1] - locaOffsets[gid];
                            byte[] b = new byte[len];
                            dataInputStream.seek( glyfStart + locaOffsets[gid] );
                            dataInputStream.read( b );
                            str.append( toHexString( b ) );
                        }
                    } else {
                        // Without a glyf offset the loop stops, and no later table is emitted.
                        break;
                    }
                } else {
                    str.append( toHexString( table.data ) );
                }
            }
        }
        str.append( "] def\n" );
        return new String( str );
    }

    /**
     * Number of slots in tables, equal to the length of requiredTableNames.
     */
    private int numTables = 9;

    /**
     * The count of non-null slots is the table count written to the directory.
     */
    private int countTables() {
        int count = 0;
        for( int i = 0; i < numTables; i++ ) {
            if( tables.get( i ) != null ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the sfnt offset table (version 1.0, table count, searchRange, entrySelector and
     * rangeShift), then a big-endian record of tag, checksum, offset and length for each present
     * table in slot order.
     */
    private void buildTableDirectory() {

        int searchRange = 1;
        int entrySelector = -1;
        int count = countTables();
        tableDirectory = new byte[12 + count * 16];
        tableDirectory[0] = 0;
        tableDirectory[1] = 1;
        tableDirectory[2] = 0;
        tableDirectory[3] = 0;
        tableDirectory[4] = (byte)( ( count >> 8 ) & 0xff );
        tableDirectory[5] = (byte)( count & 0xff );
        // Each halving of count raises entrySelector and doubles searchRange. For 9 tables the
        // loop ends with entrySelector 3 and searchRange 128, which is 16 times the largest power
        // of two not above 9.
        for( int i = count; i > 0; i = i >> 1 ) {
            searchRange = 1 << ( 4 + ++entrySelector );
        }
        tableDirectory[6] = (byte)( ( searchRange >> 8 ) & 0xff );
        tableDirectory[7] = (byte)( searchRange & 0xff );
        tableDirectory[8] = (byte)( ( entrySelector >> 8 ) & 0xff );
        tableDirectory[9] = (byte)( entrySelector & 0xff );
        // rangeShift is count * 16 minus searchRange, so 144 - 128 = 16 for 9 tables.
        searchRange = count * 16 - searchRange;
        tableDirectory[10] = (byte)( ( searchRange >> 8 ) & 0xff );
        tableDirectory[11] = (byte)( searchRange & 0xff );

        int dstPos = 12;
        for( int i = 0; i < numTables; i++ ) {
            TableEntry table = tables.get( i );
            if( table != null ) {
                tableDirectory[dstPos++] = (byte)( table.tag >> 24 );
                tableDirectory[dstPos++] = (byte)( table.tag >> 16 );
                tableDirectory[dstPos++] = (byte)( table.tag >> 8 );
                tableDirectory[dstPos++] = (byte)( table.tag );
                tableDirectory[dstPos++] = (byte)( table.checksum >> 24 );
                tableDirectory[dstPos++] = (byte)( table.checksum >> 16 );
                tableDirectory[dstPos++] = (byte)( table.checksum >> 8 );
                tableDirectory[dstPos++] = (byte)( table.checksum );
                tableDirectory[dstPos++] = (byte)( table.offset >> 24 );
                tableDirectory[dstPos++] = (byte)( table.offset >> 16 );
                tableDirectory[dstPos++] = (byte)( table.offset >> 8 );
                tableDirectory[dstPos++] = (byte)( table.offset );
                tableDirectory[dstPos++] = (byte)( table.length >> 24 );
                tableDirectory[dstPos++] = (byte)( table.length >> 16 );
                tableDirectory[dstPos++] = (byte)( table.length >> 8 );
                tableDirectory[dstPos++] = (byte)( table.length );
            }
        }
    }

    /**
     * Reads the 54-byte head table into slot 3; without a head offset the slot stays null.
     */
    private void loadHead() throws IOException {

        int headTableIndex1 = -1;
        int tableOffset1 = -1;
        headTableIndex1 = fontFile2.getHeadTableIndex()[fontFile1.fontIndex];
        if( headTableIndex1 != -1 ) {
            tableOffset1 = fontFile1.getTableOffset( headTableIndex1 );
        }
        if( tableOffset1 == -1 ) {
            return;
        }

        byte[] head = new byte[54];
        dataInputStream.seek( tableOffset1 );
        dataInputStream.read( head );

        // Zeroes checkSumAdjustment before the checksum is taken, since buildSfnts later fills it
        // from the checksum of the whole font.
        head[11] = 0;
        head[10] = 0;
        head[9] = 0;
        head[8] = 0;
        tables.set( 3, new TableEntry( "head", checksum( head, 54 ), 0, head, 54 ) );
    }

    /**
     * Set from head in loadGlyphLocations; true means loca entries are 16-bit halved offsets.
     */
    private boolean shortLocaFormat = true;

    /**
     * Glyph count from maxp, set by createFontType0 and again by loadGlyphLocations.
     */
    private int numGlyphs = 0;

    /**
     * Byte offsets of each glyph within the source glyf table: numGlyphs + 1 entries with the end
     * offset last, so a glyph's length is the difference between neighbouring entries.
     */
    private int[] locaOffsets;

    /**
     * Unpadded offsets of each glyph in the rebuilt glyf, with the total last; buildLoca pads the
     * differences.
     */
    private int glyfOffsets[] = null;

    /**
     * Ids of the kept glyphs in ascending order, used to copy their bytes into the output.
     */
    private int usedGlyphIds[] = null;

    /**
     * Loads the source loca table into locaOffsets, first taking the offset format from head and
     * numGlyphs from maxp. If loca or head has no offset, it returns and leaves locaOffsets unset.
     */
    private void loadGlyphLocations() throws IOException {
        int i = 0;
        int locaTableIndex = -1;
        int tableOffset = -1;
        locaTableIndex = fontFile2.getLocaTableIndex()[fontFile1.fontIndex];
        if( locaTableIndex != -1 ) {
            tableOffset = fontFile1.getTableOffset( locaTableIndex );
        }
        if( tableOffset == -1 ) {
            return;
        }

        int headTableIndex = -1;
        int headTableOffset = -1;
        headTableIndex = fontFile2.getHeadTableIndex()[fontFile1.fontIndex];
        if( headTableIndex != -1 ) {
            headTableOffset = fontFile1.getTableOffset( headTableIndex );
        }
        if( headTableOffset == -1 ) {
            return;
        }

        // Reads the two bytes at head offset 51; a value of zero selects the short format.
        dataInputStream.seek( headTableOffset + 51 );
        shortLocaFormat = dataInputStream.readUnsignedShort() == 0;

        int fontIndex = fontFile1.fontIndex;
        numGlyphs = 0;

        int maxpTableIndex = -1;
        maxpTableIndex = fontFile2.getMaxpTableIndex()[fontFile1.fontIndex];

        if( maxpTableIndex >= 0 ) {
            int offset = fontFile2.getEntriesOffsetsTTC()[fontIndex][maxpTableIndex];
            if( offset >= 0 ) {
                dataInputStream.seek( offset + 4 );
                numGlyphs = dataInputStream.readUnsignedShort();
            }
        }
        dataInputStream.seek( tableOffset );

        locaOffsets = new int[numGlyphs + 1];
        DataInputStream wfmobj = IOFunctions.loadDataInputStream( dataInputStream,
                ( numGlyphs + 1 ) * ( shortLocaFormat ? 2 : 4 ) );
        // Short entries store half the offset, so they are doubled to byte offsets.
        for( i = 0; i < numGlyphs + 1; i++ ) {
            if( shortLocaFormat ) {
                locaOffsets[i] = wfmobj.readUnsignedShort() * 2;
            } else {
                locaOffsets[i] = wfmobj.readInt();
            }
        }
    }

    // some utility functions

    /**
     * The hexByte() function converts a byte (values 0 to 255) to
     * hexadecimal and returns it as a String representation
     * @param value the byte
     * @return String
     */

    static String hexByte( byte value ) {
        String hex;
        // Masking with 0xF0 turns a negative byte into its unsigned high nibble, so byte 0xAB
        // gives "AB".
        int t = ( value & 0xF0 ) / 16;

        if( t < 10 ) {
            hex = String.valueOf( t );
        } else {
            hex = "" + (char)( 'A' + t - 10 );
        }

        t = value & 0x0F;

        if( t < 10 ) {
            hex += String.valueOf( t );
        } else {
            hex += (char)( 'A' + t - 10 );
        }

        return hex;
    }

    /**
     * Converts the data to a PostScript hex string, padded to a multiple of 4 bytes plus a trailing zero byte.
     * @param b the data
     * @return String
     */
    private String toHexString( byte[] b ) {
        StringBuffer str = new StringBuffer();

        str.append( "<" );
        int cData = b.length;
        // Emits 32 bytes per line.
        for( int i = 0; i < cData; i = i + 32 ) {

            int je;
            for( je = 0; je < 32 && i + je < cData; je++ ) {

                str.append( hexByte( (byte)( b[i + je] & 0xff ) ) );

            }
            // Because i steps by 32, the split comes after the chunk starting at 65472, which
            // keeps each string under the 65535-byte PostScript string limit.
            if( i % 65504 == 65472 ) { // close the hex string and start a new one every 65504 bytes
                str.append( ">\n<" );
            } else if( i + 32 < cData ) {
                str.append( "\n" );
            }

        }
        // A 10-byte array gets two padding bytes to reach 12, then the final zero byte.
        if( ( cData & 3 ) != 0 ) {
            int j = 4 - ( cData & 3 );
            for( int i = 0; i < j; i++ ) {
                str.append( "00" );
            }
        }

        str.append( "00>\n" );

        return new String( str );
    }

    /**
     * Adds the data as big-endian 32-bit words with int overflow wrapping, treating a short tail
     * as if zero padded on the right. For example, bytes 01 02 03 04 05 sum to 0x01020304 +
     * 0x05000000 = 0x06020304.
     */
    private int checksum( byte[] b, int nrBytes ) {
        int a;
        int s = 0;

        for( a = 0; a + 3 < nrBytes; a += 4 ) {
            s += ( ( b[a] & 0xff ) << 24 ) + ( ( b[a + 1] & 0xff ) << 16 ) + ( ( b[a + 2] & 0xff ) << 8 )
                    + ( b[a + 3] & 0xff );
        }
        if( ( nrBytes & 3 ) > 0 ) {
            int val = 0;
            int a2 = nrBytes & ~3;
            switch( nrBytes & 3 ) {
                case 3:
                    val |= ( b[a2 + 2] & 0xff ) << 8;
                case 2:
                    val |= ( b[a2 + 1] & 0xff ) << 16;
                case 1:
                    val |= ( b[a2] & 0xff ) << 24;
            }
            s += val;
        }
        return s;
    }

    /**
     * Drops spaces and parentheses, which would end or break a PostScript name, so "My Font (A)"
     * becomes "MyFontA".
     */
    private String removeSpecialChars( String str ) {
        StringBuffer strb1 = new StringBuffer( str );
        StringBuffer strb = new StringBuffer();
        for( int i = 0; i < strb1.length(); i++ ) {
            if( strb1.charAt( i ) != ' ' && strb1.charAt( i ) != '(' && strb1.charAt( i ) != ')' ) {
                strb.append( strb1.charAt( i ) );
            }
        }
        return new String( strb );
    }

    /**
     * For each character code, the four hex digits of its descendant block and code, filled in
     * createFontType0; other entries stay null.
     */
    private String[] glyphNames;

}
