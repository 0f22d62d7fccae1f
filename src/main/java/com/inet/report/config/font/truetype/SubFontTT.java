package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Class expands base font functionality with ability to create subset of font file for embedding into PDF. Create
 * instance for each font needed to embedd. Items for more info about what it is
 * "created subset of font file for embedding into PDF" - deep browse
 * InstalledFontTT and FontFactory.
 *
 */
public class SubFontTT extends InstalledFontTT {

    /**
     * Order matters: assembleFont expects glyf at index 3, loca at 7 and name at 10, and the
     * per-font minimum table positions are indexed in step with this array.
     */
    static final String[] TABLE_NAMES_FROM_MIN_CONFIG3 = new String[] { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea",
            "hmtx", "loca", "maxp", "prep", "name", "post", "OS/2" 
        };
    /**
     * Used when glyphs act as char codes; assembleFont starts at index 1 here, so cmap is never
     * written.
     */
    private static final String[] TABLE_NAMES_FROM_MIN_CONFIG2 = new String[] { "cmap", "cvt ", "fpgm", "glyf", "head",
            "hhea", "hmtx", "loca", "maxp", "prep" };
    /**
     * Indexed by table count; holds floor(log2(n)) for the directory's entrySelector, e.g. 13
     * tables gives 3, so the array caps the table count at 36.
     */
    private static final int[] ENTRY_SELECTORS = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 
        };
    /**
     * Byte offset of indexToLocFormat inside the head table; 0 means short loca entries.
     */
    private static final int HEAD_LOCA_FORMAT_OFFSET = 51;
    private static final int ARG_1_AND_2_ARE_WORDS = 1;

    private static final int WE_HAVE_A_SCALE = 8;
    private static final int MORE_COMPONENTS = 32;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 64;
    private static final int WE_HAVE_A_TWO_BY_TWO = 128;

    private static final int BYTE_SIZE = 8;
    private static final byte[] BIT_VALUES =
            new byte[] { ( byte )0x80, ( byte )0x40, ( byte )0x20, ( byte )0x10, ( byte )0x8, ( byte )0x4, ( byte )0x2,
                    ( byte )0x1 
            };

    /**
     * Value 4 marks every CID up to the last used one in the CIDSet; any other value marks only
     * used CIDs.
     */
    private static int cidCharsVar = 3;

    private RandomAccessFile raFile;
    private boolean initiated;
    private byte[] ffile;
    private int ffile_offset;
    private boolean isShortlocaTable;
    private int locaTableRealSize;
    private int[] locaTable;
    private int glyfTableRealSize;
    /**
     * Maps a glyph index to the character code that uses it (0xffff means the glyph is not used).
     */
    private char charsUsed[];
    private boolean useGlyphsAsCharCode;
    private int[] entriesCheckSum;
    private int[] entriesLengths;

    /**
     * Creates a subset font for the given TrueType font.
     *
     * @param font underlying ttf font.
     */
    public SubFontTT( TTFont font ) {
        super( font );
        initiated = false;
        raFile = null;
        initFontImpl();
    }

    /**
     * Reads the font file again on each call; the result is owned by the caller and the internal
     * buffers are dropped afterwards.
     */
    public byte[] toByteArray( boolean compress, boolean useGlyphsAsCharCode ) throws IOException {
        try {
            this.useGlyphsAsCharCode = useGlyphsAsCharCode;
            TTFont ttFont = getTTFont();
            FontCollection fontCollection = ttFont.fontCollection;
            raFile = new RandomAccessFile( fontCollection.getFontPath(), "r" );
            // Copies are taken because checksums and lengths of rewritten tables are patched below
            // and must not change the shared collection data.
            entriesCheckSum = fontCollection.getEntriesCheckSumTTC()[ttFont.ttcFont_index].clone();
            entriesLengths = fontCollection.getEntriesLengthsTTC()[ttFont.ttcFont_index].clone();
            if( ttFont.isSubset() ) {
                createSubTTFont();
            } else {
                assembleFontFully();
            }
            if( compress ) {
                ffile = compress( ffile, ffile.length );
            }
            ffile_offset = 0;
        } catch( IOException t ) {
            throw t;
        } catch( Throwable t ) {
            // Other failures are wrapped so callers only see IOException or an unchecked
            // exception.
            throw new IllegalStateException( t );
        } finally {
            try {
                // If opening the file failed, raFile is null and the resulting exception is
                // swallowed here.
                raFile.close();
                raFile = null;
            } catch( Throwable t ) {
                // ok
            }
        }
        byte[] result = ffile;
        ffile = null;
        locaTable = null;
        return result;
    }

    /**
     * Do some initialisation after creation of TrueTypeRenderer font
     * implementation object.
     */
    private void initFontImpl() {
        // One slot per glyph index, every slot starting as unused.
        this.charsUsed = new char[getTTFont().getNumberOfGlyphs()];
        Arrays.fill( charsUsed, ( char )0xFFFF );
    }

    /**
     * Returns the glyph index for the character, or 0 if the font has no glyph for it.
     */
    public char getCharCID( char c ) {
        // 0xffff from the font means no glyph; mapping it to 0 points at the .notdef glyph.
        char r = getTTFont().getGlyph( c );
        if( r == 0xffff ) {
            return 0;
        }
        return r;
    }

    /**
     * Builds a font file that contains only the used glyphs.
     */
    private void createSubTTFont() throws IOException {
        // load offset table inside global font file
        readLocaTable();
        // determine which glyphs are used
        boolean[] glyphsUsed = getGlyphsUsed();
        // getGlyphsUsed shown here never returns null, so this branch cannot be taken.
        if( glyphsUsed == null ) {
            BaseUtils.error( "can not create glyph used" );
            return;
        }
        // make glyphs flat from composition
        flatGlyphs( glyphsUsed );
        // begin of assemble real font object
        // create new glyf
        int[] locaOffsets = new int[locaTable.length];
        byte[] newGlyfTable = createNewGlyphTables( glyphsUsed, locaOffsets );
        // Checksum and length of glyf are replaced because the subset table differs from the
        // original; the length is the unpadded size.
        entriesCheckSum[getTTFont().fontCollection.getGlyfIndexesInTTC()[getTTFont().ttcFont_index]] =
                calculateChecksum( newGlyfTable );
        entriesLengths[getTTFont().fontCollection.getGlyfIndexesInTTC()[getTTFont().ttcFont_index]] = glyfTableRealSize;

        // create new loca
        byte[] newLocaTable = locaToBytes( locaOffsets );
        // calculate checksum new loca
        entriesCheckSum[getTTFont().fontCollection.getLocaIndexesInTTC()[getTTFont().ttcFont_index]] =
                calculateChecksum( newLocaTable );
        entriesLengths[getTTFont().fontCollection.getLocaIndexesInTTC()[getTTFont().ttcFont_index]] = locaTableRealSize;
        // Must run after the glyf and loca entries are patched, since the directory is written
        // from those arrays.
        assembleFont( newGlyfTable, newLocaTable );
    }

    private boolean[] getGlyphsUsed() {
        byte[] result = null;
        boolean[] gb = new boolean[charsUsed.length];
        for( int i = 0; i < charsUsed.length; i++ ) {
            gb[i] = charsUsed[i] != 0xFFFF;
        }
        return gb;
    }

    private String[] getMinTableNames() {
        if( useGlyphsAsCharCode ) {
            return TABLE_NAMES_FROM_MIN_CONFIG2;
        } else {
            return TABLE_NAMES_FROM_MIN_CONFIG3;
        }
    }

    private void assembleFont( byte[] newGlyfTable, byte[] newLocaTable ) throws IOException {
        String[] tableNames = getMinTableNames();
        int pos = 0;
        // Skipping index 0 leaves out cmap when glyph ids serve as char codes.
        int i = useGlyphsAsCharCode ? 1 : 0;
        int towrite = 0;
        int numTables = 0;
        int off;
        byte[] newNameTable = createNameTableData();
        int[] entriesClut = getTTFont().fontCollection.getMinTablePositionsTTC()[getTTFont().ttcFont_index];
        for( ; i < tableNames.length; i++ ) {
            String name = tableNames[i];
            off = 0;
            // entriesClut maps the position in tableNames to the font's own directory index, or -1
            // if the font lacks that table.
            int j = entriesClut[i];
            if( j == -1 ) {
                BaseUtils.info( "table " + name + " not found" );
            } else {
                if( getTTFont().subset ) {
                    if( name.equals( "glyf" ) ) {
                        off = newGlyfTable.length;
                        entriesLengths[j] = off;
                        if( i != 3 ) // report if i and tableNames do not match in case a table has moved
                        {
                            BaseUtils.info( "error in table order i=" + i );
                        }
                    } else if( name.equals( "loca" ) ) {
                        off = newLocaTable.length;
                        entriesLengths[j] = off;
                        if( i != 7 ) // report if i and tableNames do not match in case a table has moved
                        {
                            BaseUtils.info( "error in table order i=" + i );
                        }
                    } else if( name.equals( "name" ) ) {
                        off = newNameTable.length;
                        if( i != 10 ) // report if i and tableNames do not match in case a table has moved
                        {
                            BaseUtils.info( "error in table order i=" + i );
                        }
                        entriesLengths[j] = off;
                    }
                }
                numTables++;
                // align pos to 4 bytes
                pos += entriesLengths[j] + 3 & ~0x3;
            }
        }
        // 12 bytes of offset table plus a 16-byte record per table; offsets in the records start
        // after this header.
        towrite = 12 + 16 * numTables;
        int ct = towrite;
        // create 12 offset + 16 * tables
        ffile = new byte[pos + ct];
        ffile_offset = 0;
        // 0x00010000 is the TrueType sfnt version.
        writeFontFileInt( 0x00010000 );
        writeFontFileShort( numTables );
        int log2 = ENTRY_SELECTORS[numTables];
        // searchRange, entrySelector, rangeShift
        writeFontFileShort( 16 * ( 1 << log2 ) );
        writeFontFileShort( log2 );
        writeFontFileShort( 16 * ( numTables - ( 1 << log2 ) ) );
        for( i = useGlyphsAsCharCode ? 1 : 0; i < tableNames.length; i++ ) {
            String vtableName = tableNames[i];
            int k = entriesClut[i];
            if( k != -1 ) {
                // write first part of record
                writeFontFileString( vtableName );
                writeFontFileInt( entriesCheckSum[k] ); // write checksum
                // Each table starts on a 4-byte boundary, but the record keeps the real, unpadded
                // length.
                int aligned = 3 + ( entriesLengths[k] );
                aligned &= ~0x3;
                writeFontFileInt( ct ); // write entry offset
                writeFontFileInt( entriesLengths[k] );
                ct += aligned;
            }
        }
        // next now write tables
        for( i = useGlyphsAsCharCode ? 1 : 0; i < tableNames.length; i++ ) {
            String namec = tableNames[i];
            int k = entriesClut[i];
            if( k != -1 ) {
                byte[] blob = null;
                if( getTTFont().subset ) {
                    if( namec.equals( "glyf" ) ) {
                        blob = newGlyfTable;
                    } else if( namec.equals( "loca" ) ) {
                        blob = newLocaTable;
                    } else if( namec.equals( "name" ) ) {
                        blob = newNameTable;
                    }
                }
                int off2 = 0;
                if( blob != null ) {
                    off2 = blob.length;
                    System.arraycopy( blob, 0, ffile, ffile_offset, blob.length );
                } else { // else write original table
                    int src_off = getTTFont().fontCollection.getEntriesOffsetsTTC()[getTTFont().ttcFont_index][k];
                    off2 = getTTFont().fontCollection.getEntriesLengthsTTC()[getTTFont().ttcFont_index][k];
                    raFile.seek( src_off );
                    // With replacement values, ascender, descender and line gap in hhea are
                    // overwritten and the hhea checksum is recomputed.
                    if( getTTFont().useReplacingValues() && namec.equals( "hhea" ) ) {
                        // read hhea table
                        byte[] ba = new byte[off2];
                        raFile.read( ba, 0, off2 );
                        int ascender = getTTFont().getReplacingAscent();
                        // Negated because hhea stores descender as a negative value.
                        int descender = -getTTFont().getReplacingDescent();
                        int leading = getTTFont().getReplacingLeading();

                        // hhea: ascender = ba[4] ba[5], descender = ba[6] ba[7], line gap = ba[8] ba[9]
                        ba[4] = ( byte )( ascender >> 8 & 0xFF );
                        ba[5] = ( byte )( ascender & 0xFF );
                        ba[6] = ( byte )( descender >> 8 & 0xFF );
                        ba[7] = ( byte )( descender & 0xFF );
                        ba[8] = ( byte )( leading >> 8 & 0xFF );
                        ba[9] = ( byte )( leading & 0xFF );

                        System.arraycopy( ba, 0, ffile, ffile_offset, off2 );
                        // calculate checksum for new hhea
                        entriesCheckSum[getTTFont().fontCollection.getHheaIndexesInTTC()[getTTFont().ttcFont_index]] =
                                calculateChecksum( ba );
                    } else {
                        raFile.read( ffile, ffile_offset, off2 );

                    }
                }
                // Advances to the next 4-byte boundary; the gap stays zero since ffile is a new
                // array.
                off2 = 3 + off2;
                off2 &= ~0x3;
                ffile_offset += off2;
            }
        }
    }

    private byte[] createNameTableData() {
        MemoryStream out = new MemoryStream();

        int cidsum = 0;
        for( int i = 0; i < charsUsed.length; i++ ) {
            /* This method gathers the character codes used and
             * provides a hash of these values to allow name uniqueness
             * in a set of subsets from this source font.
             */
            if( charsUsed[i] != 0xFFFF ) {
                // Hash of the used char codes so that subsets of the same font get distinct names;
                // it may overflow, which only changes the hex text.
                cidsum = cidsum * 31 + charsUsed[i];
            }
        }
        String cidSums = Integer.toHexString( cidsum );
        String pdfTag = filenameOfTTFont() + cidSums;

        int nm_off = 0;
        // Each char is written as a big-endian UTF-16 unit, so the byte length is twice the char
        // count.
        int nm_length = pdfTag.length() * 2;
        byte[] naser = new byte[nm_length];
        int l = 0;
        for( int i = 0; i < pdfTag.length(); i++ ) {
            char c = pdfTag.charAt( i );
            naser[l++] = ( byte )( c >> 8 );
            naser[l++] = ( byte )( c );
        }
        // version
        out.writeShort( 0 );
        // count
        out.writeShort( 14 );
        // string offset
        out.writeShort( 6 + 12 * 14 );
        // All 14 name ids get the same string, stored 14 times back to back.
        for( int i = 0; i < 14; i++ ) { // just replicate for all records
            // platform id = microsoft
            out.writeShort( 3 );
            // encoding id = unicode
            out.writeShort( 1 );
            // language id = english us
            out.writeShort( 1033 );
            // name id
            out.writeShort( i );
            // write string length
            out.writeShort( nm_length );
            // write string offset
            out.writeShort( nm_off );

            // increment string offset
            nm_off += nm_length;
        }
        // write the string data for every record
        for( int i = 0; i < 14; i++ ) {
            out.write( naser );
        }
        return out.toByteArray();
    }

    /**
     * Copies all tables of the font into the font file.
     *
     * @throws IOException if problems with file
     */
    protected void assembleFontFully() throws IOException {
        int towrite = 0;
        int numTables = 0;

        int k = 0;
        int withoutCmap = 0;
        // Every table of the font is copied unchanged, so the original checksums stay valid.
        numTables = getTTFont().fontCollection.getEntriesNamesTTC()[getTTFont().ttcFont_index].length;
        for( int i = 0; i < numTables; i++ ) {
            k = getTTFont().fontCollection.getEntriesLengthsTTC()[getTTFont().ttcFont_index][i];
            k = 3 + k;
            k &= ~0x3;
            withoutCmap += k;
        }
        towrite = 12 + 16 * numTables;
        int ct = towrite;
        int pos = withoutCmap;
        // create 12 offset + 16 * tables
        ffile = new byte[pos + towrite];
        towrite = 0;
        ffile_offset = 0;
        writeFontFileInt( 0x00010000 );
        writeFontFileShort( numTables );
        int log2 = ENTRY_SELECTORS[numTables];
        writeFontFileShort( 16 * ( 1 << log2 ) );
        writeFontFileShort( log2 );
        writeFontFileShort( 16 * ( numTables - ( 1 << log2 ) ) );
        for( int i = 0; i < numTables; i++ ) {
            writeFontFileString( getTTFont().fontCollection.getEntriesNamesTTC()[getTTFont().ttcFont_index][i] ); //name
            writeFontFileInt( getTTFont().fontCollection.getEntriesCheckSumTTC()[getTTFont().ttcFont_index][i] ); // write checksum
            k = getTTFont().fontCollection.getEntriesLengthsTTC()[getTTFont().ttcFont_index][i];
            towrite = 3 + k;
            towrite &= ~0x3;
            writeFontFileInt( ct ); // write entry offset
            writeFontFileInt( k );
            ct += towrite;

        }
        for( int i = 0; i < numTables; i++ ) {
            int off = getTTFont().fontCollection.getEntriesOffsetsTTC()[getTTFont().ttcFont_index][i];
            k = getTTFont().fontCollection.getEntriesLengthsTTC()[getTTFont().ttcFont_index][i];

            raFile.seek( off );
            raFile.read( ffile, ffile_offset, k );

            k = 3 + k;
            k &= ~0x3;
            ffile_offset += k;
        }
    }

    byte[] locaToBytes( int[] loca ) {
        if( isShortlocaTable ) {
            locaTableRealSize = loca.length * 2;
        } else {
            locaTableRealSize = loca.length * 4;
        }
        // align to 4
        byte[] n = new byte[3 + locaTableRealSize & ~0x3];
        int pos = 0;
        for( int i = 0; i < loca.length; i++ ) {
            if( isShortlocaTable ) {
                // Short loca stores offsets divided by 2, so glyph offsets must be even for this
                // to round-trip.
                pos = writeFontShort( n, pos, loca[i] / 2 );
            } else {
                pos = writeFontInt( n, pos, loca[i] );
            }
        }
        return n;
    }

    /**
     * Loads the loca table from the global font file into memory.
     *
     * @throws IOException if problems with seek raFile
     */
    private void readLocaTable() throws IOException {
        int index = getTTFont().fontCollection.getHeadIndexesInTTC()[getTTFont().ttcFont_index];
        int off = -1;
        // The assignment inside the condition sets off only when index is not -1; getTableOffset
        // throws itself rather than returning -1.
        if( index == -1 || ( off = getTableOffset( index ) ) == -1 ) {
            throw new IOException( "Table head not found" );
        }
        raFile.seek( off + HEAD_LOCA_FORMAT_OFFSET );
        isShortlocaTable = raFile.readUnsignedShort() == 0;
        index = getTTFont().fontCollection.getLocaIndexesInTTC()[getTTFont().ttcFont_index];
        if( index == -1 || ( off = getTableOffset( index ) ) == -1 ) {
            throw new IOException( "Table loca not found" );
        }
        raFile.seek( off );
        int locaTableLength = getTableLength( index );
        // loca tables longer than number of glyphs + 1 are truncated
        int numberOfGlyphs = getTTFont().getNumberOfGlyphs();
        if( isShortlocaTable ) {
            int entries = locaTableLength / 2;
            if( entries > numberOfGlyphs + 1 ) {
                BaseUtils.info( "entries number " + entries + " corrected through " + ( numberOfGlyphs + 1 ) );
                entries = numberOfGlyphs + 1;
            }
            locaTable = new int[entries];
            for( int i = 0; i < entries; i++ ) {
                // Short entries are half offsets, doubled here so locaTable always holds byte
                // offsets.
                locaTable[i] = raFile.readUnsignedShort() * 2;
            }
        } else {
            int entries = locaTableLength / 4;
            if( entries > numberOfGlyphs + 1 ) {
                BaseUtils.info( "entries number " + entries + " corrected through " + ( numberOfGlyphs + 1 ) );
                entries = numberOfGlyphs + 1;
            }
            locaTable = new int[entries];
            for( int i = 0; i < entries; i++ ) {
                locaTable[i] = raFile.readInt();
            }
        }
    }

    /**
     * Copies the used glyphs from the original glyf table into a new glyf table and fills the new loca offsets.
     *
     * @param glyphUsed true denotes glyph is used.
     * @param locaOffsets receives the offsets of the glyphs in the new glyf table.
     * @return byte array with the new glyf table, padded to a multiple of 4
     * @throws IOException if problems with structure.
     */
    private byte[] createNewGlyphTables( boolean[] glyphUsed, int[] locaOffsets ) throws IOException {
        int k;
        int glyphGlobalOffset = 0;

        k = getTTFont().fontCollection.getGlyfIndexesInTTC()[getTTFont().ttcFont_index];
        int glyphOff = 0;
        if( k == -1 || ( glyphOff = getTableOffset( k ) ) == -1 ) {
            throw new IOException( "Table glyph not found" );
        }

        MemoryStream outstream = new MemoryStream();
        // locaOffsets has one more entry than glyphs; unused glyphs keep their slot with length 0,
        // so glyph ids stay unchanged.
        for( int i = 0; i < locaOffsets.length - 1; i++ ) {
            // set the offset
            locaOffsets[i] = glyphGlobalOffset;
            // copy only the used glyphs
            if( glyphUsed[i] ) {
                int length = locaTable[i + 1] - locaTable[i];
                if( length > 0 ) {
                    // compute current glyph offset
                    int offset = glyphOff + locaTable[i];
                    byte[] ba = new byte[length];
                    raFile.seek( offset );
                    // A single read call; a short read would leave the rest of the glyph zeroed.
                    raFile.read( ba );
                    outstream.write( ba );
                    glyphGlobalOffset += ba.length;
                }
            }
        }
        // set the final value
        locaOffsets[locaOffsets.length - 1] = glyphGlobalOffset;
        // The unpadded size is what the directory records as the glyf length.
        glyfTableRealSize = glyphGlobalOffset;
        // Padding the glyph tables byte[] to multiple of 4
        int rem = glyphGlobalOffset % 4;
        if( rem != 0 ) {
            for( int i = 0; i < 4 - rem; i++ ) {
                outstream.write( 0 );
            }
        }
        return outstream.toByteArray();
    }

    /**
     * Returns the offset of the table with the given directory index.
     *
     * @param index index of the table in the table directory.
     * @return offset of the table in the font file.
     * @throws IOException if the table is not present.
     */
    private int getTableOffset( int index ) throws IOException {
        if( getTTFont().fontCollection.getEntriesOffsetsTTC()[getTTFont().ttcFont_index][index] == -1 ) {
            throw new IOException( "Table not found " + getTTFont().ttcFont_index + " : " + index );
        }
        return getTTFont().fontCollection.getEntriesOffsetsTTC()[getTTFont().ttcFont_index][index];
    }

    private int getTableLength( int index ) throws IOException {
        if( getTTFont().fontCollection.getEntriesOffsetsTTC()[getTTFont().ttcFont_index][index] == -1 ) {
            throw new IOException( "Table not found " + getTTFont().ttcFont_index + " : " + index );
        }
        return getTTFont().fontCollection.getEntriesLengthsTTC()[getTTFont().ttcFont_index][index];
    }

    private void flatGlyphs( boolean[] glyphsUsed ) throws IOException {
        int k;
        int off = 0;
        k = getTTFont().fontCollection.getGlyfIndexesInTTC()[getTTFont().ttcFont_index];
        off = -1;
        if( k == -1 || ( off = getTableOffset( k ) ) == -1 ) {
            throw new IOException( "table glyph not found" );
        }
        // Glyph 0, the .notdef glyph, is always kept.
        glyphsUsed[0] = true;
        // check composite glyphs
        for( int i = 1; i < glyphsUsed.length; i++ ) {
            // if glyph is used, check composite glyph
            if( glyphsUsed[i] ) {
                checkGlyphComposite( i, glyphsUsed );
            }
        }
    }

    private void checkGlyphComposite( int i, boolean[] glyphsUsed ) throws IOException {
        int k;
        int cGlyph = 0;
        int off = 0;
        int glyphOffset = locaTable[i];
        // Reads locaTable[i + 1], so i must be below the number of loca entries minus one.
        int glyphLength = locaTable[i + 1] - glyphOffset;
        // have a glyph
        if( glyphLength == 0 ) {
            return;
        }
        k = getTTFont().fontCollection.getGlyfIndexesInTTC()[getTTFont().ttcFont_index];
        off = -1;
        if( k == -1 || ( off = getTableOffset( k ) ) == -1 ) {
            throw new IOException( "Table glyph not found" );
        }
        raFile.seek( off + glyphOffset );
        // A negative contour count marks a composite glyph; simple glyphs have no components to
        // follow.
        int numberOfContours = raFile.readShort();
        if( numberOfContours >= 0 ) {
            return;
        }

        // Skips xMin, yMin, xMax and yMax of the glyph header.
        raFile.skipBytes( 8 );
        for( ;; ) {
            int read_flags = raFile.readUnsignedShort();
            cGlyph = raFile.readUnsignedShort();
            boolean expand = false;
            try {
                expand = !glyphsUsed[cGlyph];
                glyphsUsed[cGlyph] = true; // mark component glyph as used
            } catch( Throwable e ) {
                BaseUtils.info( "cGlyph= " + cGlyph + " lenght=" + glyphsUsed.length );
            }
            if( expand ) {
                long pos = raFile.getFilePointer();
                checkGlyphComposite( cGlyph, glyphsUsed );
                raFile.seek( pos );
            }
            if( ( read_flags & MORE_COMPONENTS ) == 0 ) {
                break;
            }
            int skip;
            // Flags and glyph index are already read; what remains is the arguments (2 or 4 bytes)
            // plus the transform (2, 4 or 8 bytes).
            if( ( read_flags & ARG_1_AND_2_ARE_WORDS ) != 0 ) {
                skip = 4;
            } else {
                skip = 4 / 2;
            }
            if( ( read_flags & WE_HAVE_A_SCALE ) != 0 ) {
                skip += 2;
            } else if( ( read_flags & WE_HAVE_AN_X_AND_Y_SCALE ) != 0 ) {
                skip += 4;
            }
            // 2x2
            if( ( read_flags & WE_HAVE_A_TWO_BY_TWO ) != 0 ) {
                skip += 8;
            }
            raFile.skipBytes( skip );
        }
    }

    // records the character code that uses the glyph
    @Override
    protected void setGlyph( char code16, int cid ) {
        // If several codes map to the same glyph, the last code wins; the hash in the name table
        // uses only that one.
        charsUsed[cid] = code16;
    }

    private int writeFontShort( byte[] array, int i, int s ) {
        array[i++] = ( byte )( s >> 8 );
        array[i++] = ( byte )s;
        return i;
    }

    private int writeFontInt( byte[] array, int i, int s ) {
        array[i++] = ( byte )( s >> 24 );
        array[i++] = ( byte )( s >> 16 );
        array[i++] = ( byte )( s >> 8 );
        array[i++] = ( byte )s;
        return i;
    }

    private void writeFontFileShort( int s ) {
        ffile[ffile_offset++] = ( byte )( s >> 8 );
        ffile[ffile_offset++] = ( byte )( s );
    }

    private void writeFontFileInt( int s ) {
        ffile[ffile_offset++] = ( byte )( s >> 24 );
        ffile[ffile_offset++] = ( byte )( s >> 16 );
        ffile[ffile_offset++] = ( byte )( s >> 8 );
        ffile[ffile_offset++] = ( byte )( s );
    }

    private void writeFontFileString( String s ) {
        byte[] b = FontUtils.getBytes( s );
        System.arraycopy( b, 0, ffile, ffile_offset, b.length );
        ffile_offset += b.length;
    }

    private int calculateChecksum( byte[] b ) {
        int c1 = 0, c2 = 0, c3 = 0, c4 = 0;
        // Trailing bytes past a multiple of 4 are ignored; callers pass padded arrays.
        int len = b.length / 4;
        int off = 0;
        for( int i = 0; i < len; i++ ) {
            c4 += b[off++] & 0xff;
            c3 += b[off++] & 0xff;
            c2 += b[off++] & 0xff;
            c1 += b[off++] & 0xff;
        }
        // Sum of big-endian 32-bit words with overflow wrapping, as the sfnt checksum requires.
        return c1 + ( c2 << 8 ) + ( c3 << 16 ) + ( c4 << 24 );
    }

    // compress font file if necessary
    private static byte[] compress( byte[] in, int length ) {
        MemoryStream out = new MemoryStream();
        try {
            java.util.zip.Deflater deflater = new java.util.zip.Deflater();
            DeflaterOutputStream defl_out = new DeflaterOutputStream( out, deflater );
            defl_out.write( in, 0, length );
            defl_out.close();
            deflater.end();
            return out.toByteArray();
        } catch( Throwable t ) {
            BaseUtils.error( "font compress failed because of exception:" );
            BaseUtils.error( t );
            // On failure the uncompressed input is returned, so the caller cannot tell whether the
            // result is compressed.
            return in;
        }
    }

    /**
     * Returns the number of used glyphs.
     */
    public int getCharCount() {
        int sum = 0;

        for( int i = 0; i < charsUsed.length; i++ ) {
            if( charsUsed[i] != 0xFFFF ) {
                sum++;
            }
        }
        return sum;
    }

    public int getGlyphWidth( char glyphCode ) {
        return getTTFont().getGlyphWidth( glyphCode );
    }

    /**
     * Retrieve character code used list.
     *
     * @return character code used list.
     */
    public char[] getCharsUsed() {
        // Returns the live array; changes by the caller alter the subset.
        return charsUsed;
    }

    /**
     * Creates the CIDSet stream, 1 bit per CID, up to the last used CID.
     *
     * @return stream for cid set.
     */
    public MemoryStream getCidSetStream() {
        byte[] cidSetArray;
        boolean found = false;
        int buffSize = charsUsed.length - 1;

        for( int j = buffSize; j >= 0; j-- ) {
            /* scan and find the last used CID. */
            if( charsUsed[j] != 0xFFFF ) {
                buffSize = j;
                found = true;
                break;
            }
        }

        if( found ) {
            // Bits run from the most significant bit per byte, e.g. CID 9 sets bit 0x40 of byte 1.
            cidSetArray = new byte[( buffSize / BYTE_SIZE + 1 )];
            for( int j = 0; j <= buffSize; j++ ) { // inclusive 0-1 count
                // mark all CIDs in mode 4, otherwise only the used ones
                if( getCidCharsVar() == 4 || charsUsed[j] != 0xFFFF ) {
                    // bytes_needed: '>>3' effectively divides by 8
                    int bytes_needed_index = j >> 3;
                    // byte_bit: '&7' keeps the last 3 bits of j
                    int byte_bit = j & 7;
                    cidSetArray[bytes_needed_index] |= BIT_VALUES[byte_bit];
                }
            }
        } else { // no CIDs found
            // With no used CID the set still marks CID 0.
            cidSetArray = new byte[1];
            cidSetArray[0] = BIT_VALUES[0];
        }

        MemoryStream byteStr = new MemoryStream( cidSetArray.length );
        byteStr.write( cidSetArray );
        return byteStr;
    }

    /**
     * @return The cidCharVar to be used
     */
    public static int getCidCharsVar() {
        return cidCharsVar;
    }
}
