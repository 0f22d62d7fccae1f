package com.inet.report.config.font;

import com.inet.report.BaseUtils;
import com.inet.report.util.BinaryWriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A class to generate a TrueType font file for only the requested glyphs of a TrueType font. the class
 * operates on an instance of {@link TrueTypeFontInfo}
 *
 */
public class TrueTypeFontSubsetter extends FontWrapper
{

    /**
     * Byte position inside the head table from which the loca format value is read; a value of 0
     * selects 2-byte loca entries, anything else 4-byte entries.
     */
    private static final int HEAD_LOCA_FORMAT_OFFSET = 51;

    private boolean shortLocaFormat;
    private int[] tableChecksums;
    private int[] tableLengths;

    /**
     * Entry n+1 minus entry n is the byte length of glyph n, so a zero difference is an empty
     * glyph; there are at most glyph count + 1 entries.
     */
    private int[] glyphOffsets; // list of offsets in the original GLYF table
    private int glyfSize; // new size of the glyf table
    private int locaSize; // new size of the loca table

    /**
     * An entry of 0xFFFF means no character maps to that glyph id; createGlyphUsedArray and
     * getCharCount both rely on this marker.
     */
    private char[] glyphMap; // new GID to unicode mapping table
    private boolean glyphMapInitialized = false; // flag to check if GID->Unicode mapping has been generated

    private byte[] outBuffer; // output buffer
    private int outPos; // current write location in outBuffer

    private boolean cidMode;

    /**
     * writeTables depends on these positions: glyf must stay at 3, loca at 7, and cmap at 0 so CID
     * mode can skip it by starting at 1. Position i also indexes the reader's per-font table index
     * array.
     */
    static final String[] ALL_TABLE_NAMES = {
            "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx",
            "loca", "maxp", "prep", "name", "post", "OS/2" };

    /**
     * Same order as ALL_TABLE_NAMES for the first ten positions, so indexes match; the name, post
     * and OS/2 tables are left out of CID output.
     */
    private static final String[] CID_TABLE_NAMES = {
        "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx",
        "loca", "maxp", "prep" };

    /**
     * Composite glyph component flag bits; each decides how many argument or transform bytes
     * follow a component's glyph index.
     */
    private static final int ARG_1_AND_2_ARE_WORDS = 1;
    private static final int WE_HAVE_A_SCALE = 8;
    private static final int MORE_COMPONENTS = 32;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 64;
    private static final int WE_HAVE_A_TWO_BY_TWO = 128;

    private RandomAccessFile fontFile;

    TrueTypeFontSubsetter( TrueTypeFontInfo fontInfo, boolean cidMode )
    {
        super( fontInfo );
        this.cidMode = cidMode;
    }

    public byte[] toByteArray() throws IOException
    {
        return buildFontFile( false );
    }

    /**
     * The returned array belongs to the caller; the instance drops its buffer and glyph offsets so
     * nothing is kept between builds.
     */
    public byte[] buildFontFile( boolean compress ) throws IOException
    {
        // copy the checksums and lengths for client changes
        tableChecksums = new int[getHandle().fontReader.getTableLengths()[getHandle().fontIndex].length];
        // Working copies, so patching the glyf, loca and hhea entries never alters the reader's
        // shared arrays.
        tableLengths = new int[getHandle().fontReader.getTableLengths()[getHandle().fontIndex].length];
        for( int i = 0; i < getHandle().fontReader.getTableLengths()[getHandle().fontIndex].length; i++ )
        {
            tableChecksums[i] = getHandle().fontReader.getTableChecksums()[getHandle().fontIndex][i];
            tableLengths[i] = getHandle().fontReader.getTableLengths()[getHandle().fontIndex][i];
        }

        fontFile = new RandomAccessFile( getHandle().fontReader.getFontPath(), "r" );
        // decide if a full GLYF can be embedded or a subsetted GLYF
        if( getHandle().subsetGlyf )
        {
            buildSubsetTables();
        }
        else
        {
            buildFullTables();
        }
        // Closed before compressing because every read from the font file is already done.
        closeFontFile();

        if( compress )
        {
            // If deflating fails, the uncompressed bytes come back instead, so the caller gets a
            // valid font either way.
            outBuffer = compress( outBuffer, outBuffer.length );
        }

        outPos = 0;
        byte[] result = outBuffer;
        outBuffer = null;
        glyphOffsets = null;
        return result;
    }

    public void closeFontFile()
    {
        if( fontFile == null )
        {
            return;
        }
        // A failure while closing is ignored; fontFile is only reset when close succeeds.
        try
        {
            fontFile.close();
            fontFile = null;
        }
        catch( Throwable ignore )
        {
        }
    }

    @Override
    public void ensureInitialized()
    {
        if( !glyphMapInitialized )
        {
            initGlyphMap();
            glyphMapInitialized = true;
        }
    }

    /**
     * Initializes the GID->Unicode mapping
     */
    protected void initGlyphMap()
    {
        int glyphCount = getHandle().getGlyphCount();
        glyphMap = new char[glyphCount];

        for( int i = 0; i < glyphCount; i++ )
        {
            getGlyphMap()[i] = ( char )0xFFFF;
        }
    }

    /**
     * In CID mode the CID equals the glyph id. A character without a glyph maps to 0, the .notdef
     * glyph.
     */
    public char toCid( char c )
    {
        if( !cidMode )
        {
            // Outside CID mode the character is logged and returned unchanged.
            BaseUtils.error( "char CID function can be call by PDF/PS Export only" ); //$NON-NLS-1$
            return c;
        }
        char gid = getHandle().getGlyphId( c ); // map the Unicode to a GID
        // (char)-1 is 0xFFFF, the value used for a character with no glyph.
        if( gid == ( char )-1 )
        {
            return 0;
        }
        return ( char )gid;
    }

    /**
     * Builds the new subset font file by reading the original font file with the subsetted GLYF and LOCA tables and
     * generates all other necessary table output.
     *
     * @exception IOException if can't build font
     */
    private void buildSubsetTables() throws IOException
    {
        // Must run first: it sets shortLocaFormat and glyphOffsets, which marking, glyf building
        // and loca building all read.
        readHeadAndLoca();
        boolean[] glyphsUsed = createGlyphUsedArray();
        if( glyphsUsed == null )
        {
            BaseUtils.error( "can not create glyph used" ); //$NON-NLS-1$
            return;
        }
        // Marks glyph 0 and the components of used composite glyphs, so the subset can still draw
        // them.
        markCompositeGlyphs( glyphsUsed );

        // One loca entry per original glyph id is kept, so glyph ids stay unchanged in the subset.
        int[] locaOutput = new int[glyphOffsets.length];

        byte[] glyfData = buildGlyf( glyphsUsed, locaOutput );

        // The checksum is taken over the padded glyf data, while the recorded length excludes the
        // padding.
        tableChecksums[getHandle().fontReader.getGlyfIndexes()[getHandle().fontIndex]] = calcChecksum( glyfData );
        tableLengths[getHandle().fontReader.getGlyfIndexes()[getHandle().fontIndex]] = glyfSize;

        byte[] locaData = buildLoca( locaOutput );

        tableChecksums[getHandle().fontReader.getLocaIndexes()[getHandle().fontIndex]] = calcChecksum( locaData );
        tableLengths[getHandle().fontReader.getLocaIndexes()[getHandle().fontIndex]] = locaSize;

        writeTables( glyfData, locaData );
    }

    private boolean[] createGlyphUsedArray()
    {
        boolean[] glyphsUsed = null;
        glyphsUsed = new boolean[getGlyphMap().length];
        for( int i = 0; i < getGlyphMap().length; i++ )
        {
            glyphsUsed[i] = getGlyphMap()[i] != ( char )0xFFFF;
        }
        return glyphsUsed;
    }

    private String[] getTableNames()
    {
        if( cidMode )
        {
            return CID_TABLE_NAMES;
        }
        return ALL_TABLE_NAMES;
    }

    /**
     * Writes the table directory and all tables of the subset font into the output buffer. The glyf and loca tables
     * are taken from the given subsetted data, all other tables are copied from the original font file.
     *
     * @param glyfData contains the glyph table
     * @param locaData contains the location table
     * @throws IOException can't read font
     */
    private void writeTables( byte[] glyfData, byte[] locaData ) throws IOException
    {
        // The first pass only sizes the output buffer; the second writes the directory and the
        // third the table data, both in the same name order.
        String[] tableNames = getTableNames();
        int dataLength = 0;
        // CID mode starts at position 1, which skips cmap.
        int i = cidMode ? 1 : 0;
        // Starts at 2 because glyf and loca are skipped in the sizing loop and counted here.
        int numTables = 2;
        int foundTables = 0;
        for( ; i < tableNames.length; i++ )
        {
            String t = tableNames[i];
            // glyf and loca are counted separately with the length of the subsetted data
            if( getHandle().subsetGlyf && ( t.equals( "glyf" ) || t.equals( "loca" ) ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                if( i == 3 || i == 7 )
                {
                    // continue
                }
                else
                {
                    BaseUtils.info( "error in table order i=" + i ); //$NON-NLS-1$
                }
                continue;
            }

            int tableIndex = getHandle().fontReader.getTableIndexes()[getHandle().fontIndex][i];
            if( tableIndex == -1 )
            {
                BaseUtils.info( "table " + t + " not found" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                numTables++;
                // Every copied table is rounded up to a 4-byte boundary, e.g. a length of 54
                // reserves 56 bytes.
                dataLength += ( getHandle().fontReader.getTableLengths()[getHandle().fontIndex][tableIndex] + 3 ) & ~3;
            }
        }

        if( getHandle().subsetGlyf )
        {
            dataLength += locaData.length; // length of the subsetted loca table
            dataLength += glyfData.length; // length of the subsetted glyf table
        }
        // A 12-byte header followed by 16 bytes per directory entry, e.g. 11 tables give 188
        // bytes.
        int dirSize = 16 * numTables + 12;
        outBuffer = new byte[dataLength + dirSize];
        outPos = 0;

        writeIntBE( 0x00010000 ); // version 1.0
        writeShortBE( numTables ); // number of tables

        // Example for 11 tables: pow2 is 3, searchRange 128, entrySelector 3, rangeShift (11 - 8)
        // * 16 = 48.
        int pow2 = log2Table[numTables];
        writeShortBE( ( 1 << pow2 ) * 16 ); // searchRange
        writeShortBE( pow2 ); // entrySelector
        writeShortBE( ( numTables - ( 1 << pow2 ) ) * 16 ); // rangeShift

        int offset = dirSize;

        // directory
        for( i = cidMode ? 1 : 0; i < tableNames.length; i++ )
        {
            String t = tableNames[i];
            int tableIndex = getHandle().fontReader.getTableIndexes()[getHandle().fontIndex][i];
            if( tableIndex == -1 )
            {
                continue;
            }
            writeTag( t );
            // tableChecksums and tableLengths already hold the subset values for glyf and loca.
            writeIntBE( tableChecksums[tableIndex] );

            int size = tableLengths[tableIndex];
            writeIntBE( offset );
            writeIntBE( size );

            // Offsets advance by the padded size, matching how outPos advances when the tables are
            // written.
            offset += ( size + 3 ) & ~3;
        }
        // write tables (padded to 4byte boundary)
        for( i = cidMode ? 1 : 0; i < tableNames.length; i++ )
        {
            String t = tableNames[i];
            int tableIndex = getHandle().fontReader.getTableIndexes()[getHandle().fontIndex][i];
            if( tableIndex == -1 )
            {
                continue;
            }
            if( getHandle().subsetGlyf && t.equals( "glyf" ) ) //$NON-NLS-1$
            {
                System.arraycopy( glyfData, 0, outBuffer, outPos, glyfData.length );
                outPos += glyfData.length;
                glyfData = null;
            }
            else if( getHandle().subsetGlyf && t.equals( "loca" ) ) //$NON-NLS-1$
            {
                System.arraycopy( locaData, 0, outBuffer, outPos, locaData.length );
                outPos += locaData.length;
                locaData = null;
            }
            else
            {
                int tableOffset = getHandle().fontReader.getTableOffsets()[getHandle().fontIndex][tableIndex];
                int tableLength = getHandle().fontReader.getTableLengths()[getHandle().fontIndex][tableIndex];

                fontFile.seek( tableOffset );

                // Ascender, descender and line gap are replaced by the substitute metrics as
                // signed big-endian 16-bit values. The stored descender is negated back, e.g. a
                // stored 212 is written as -212.
                if( getHandle().hasHheaMetrics() && t.equals( "hhea" ) )
                {
                    byte[] hheaData = new byte[tableLength];
                    fontFile.read( hheaData, 0, tableLength );
                    int asc = getHandle().getHheaAscender();
                    int descNeg = -getHandle().getHheaDescender();
                    int gap = getHandle().getHheaLineGap();
                    // hhea table layout:
                    // version(4), ascender(2), descender(2), lineGap(2), ...
                    hheaData[4] = ( byte )( ( asc >> 8 ) & 0xFF );
                    hheaData[5] = ( byte )( asc & 0xFF );
                    hheaData[6] = ( byte )( ( descNeg >> 8 ) & 0xFF );
                    hheaData[7] = ( byte )( descNeg & 0xFF );
                    hheaData[8] = ( byte )( ( gap >> 8 ) & 0xFF );
                    hheaData[9] = ( byte )( gap & 0xFF );

                    System.arraycopy( hheaData, 0, outBuffer, outPos, tableLength );

                    // The checksum is taken over the patched bytes.
                    tableChecksums[getHandle().fontReader.getHheaIndexes()[getHandle().fontIndex]] = calcChecksum( hheaData );
                }
                else
                {
                    fontFile.read( outBuffer, outPos, tableLength );
                }

                // The gap left by padding stays zero because the new buffer is zero-filled.
                outPos += ( tableLength + 3 ) & ~3;
            }
        }
    }

    /**
     * builds the full font file by copying all the tables.
     *
     * @exception IOException can't read font
     */
    protected void buildFullTables() throws IOException
    {
        // calculate total size
        int dataLength = 0;
        // Copies every table of the font in the reader's order, with its original checksum and
        // length, unchanged.
        int dirSize = 0;
        int numTables = getHandle().fontReader.getTableTags()[getHandle().fontIndex].length;
        for( int i = 0; i < numTables; i++ )
        {
            dataLength += ( getHandle().fontReader.getTableLengths()[getHandle().fontIndex][i] + 3 ) & ~3;
        }

        dirSize = numTables * 16 + 12;

        // allocate buffer and TableDirectory
        outBuffer = new byte[dataLength + dirSize];
        outPos = 0;

        writeIntBE( 0x00010000 ); // version 1.0
        writeShortBE( numTables ); // number of tables

        // log2Table throws for more than 36 tables.
        int pow2 = log2Table[numTables];
        writeShortBE( ( 1 << pow2 ) * 16 ); // searchRange
        writeShortBE( pow2 ); // entrySelector
        writeShortBE( ( numTables - ( 1 << pow2 ) ) * 16 ); // rangeShift

        int offset = dirSize;

        // table directory
        for( int i = 0; i < numTables; i++ )
        {
            // put the next table into the table directory
            String t = getHandle().fontReader.getTableTags()[getHandle().fontIndex][i];
            writeTag( t );
            writeIntBE( getHandle().fontReader.getTableChecksums()[getHandle().fontIndex][i] );

            int size = getHandle().fontReader.getTableLengths()[getHandle().fontIndex][i];
            writeIntBE( offset );
            writeIntBE( size );

            offset += ( size + 3 ) & ~3;
        }

        // write tables (padded to 4byte boundary)
        for( int i = 0; i < numTables; i++ )
        {
            int tableOffset = getHandle().fontReader.getTableOffsets()[getHandle().fontIndex][i];
            int tableLength = getHandle().fontReader.getTableLengths()[getHandle().fontIndex][i];

            fontFile.seek( tableOffset );
            fontFile.read( outBuffer, outPos, tableLength );

            outPos += ( tableLength + 3 ) & ~3;
        }
    }

    /**
     * Each entry is written big-endian. The short format stores offset / 2, so offsets must be
     * even and below 131072.
     */
    byte[] buildLoca( int[] output )
    {
        if( shortLocaFormat )
        {
            locaSize = output.length * 2;
        }
        else
        {
            locaSize = output.length * 4;
        }

        // Padded to 4 bytes for the checksum, while locaSize keeps the unpadded length, e.g. 5
        // short entries give locaSize 10 and an array of 12.
        byte[] outLoca = new byte[( locaSize + 3 ) & ~3];
        int outBufferIndex = 0;

        for( int i = 0; i < output.length; i++ )
        {
            if( shortLocaFormat )
            {
                outBufferIndex = writeUShort16( outLoca, outBufferIndex, output[i] / 2 );
            }
            else
            {
                outBufferIndex = writeInt32( outLoca, outBufferIndex, output[i] );
            }
        }

        return outLoca;
    }

    /**
     * reads the font's head and loca tables to get the right glyph offsets
     *
     * @exception IOException can't read font
     */
    private void readHeadAndLoca() throws IOException
    {
        // A missing head or loca table is reported as an IOException.
        int headTableIndex = getHandle().fontReader.getHeadIndexes()[getHandle().fontIndex];
        if( headTableIndex != -1 )
        {
            int tableOffset = getTableOffset( headTableIndex );
            if( tableOffset != -1 )
            {
                fontFile.seek( tableOffset + HEAD_LOCA_FORMAT_OFFSET );
                shortLocaFormat = fontFile.readUnsignedShort() == 0;
            }
            else
            {
                throw new IOException( "Table head not found" ); //$NON-NLS-1$
            }
        }
        else
        {
            throw new IOException( "Table head not found" ); //$NON-NLS-1$
        }

        int locaTableIndex = getHandle().fontReader.getLocaIndexes()[getHandle().fontIndex];
        if( locaTableIndex != -1 )
        {
            int locaOffset = getTableOffset( locaTableIndex );
            if( locaOffset != -1 )
            {
                fontFile.seek( locaOffset );
                int length = getTableLength( locaTableIndex );
                int glyphCount = getHandle().getGlyphCount();
                if( shortLocaFormat )
                {
                    int entries = length / 2;
                    // Extra trailing loca entries beyond glyph count + 1 are dropped.
                    if( entries > glyphCount + 1 )
                    {
                        BaseUtils.info( "entries number " + entries + " corrected through " + ( glyphCount + 1 ) ); //$NON-NLS-1$ //$NON-NLS-2$
                        entries = glyphCount + 1;
                    }
                    glyphOffsets = new int[entries];
                    for( int i = 0; i < entries; i++ )
                    {
                        // Short entries store half the real offset.
                        glyphOffsets[i] = fontFile.readUnsignedShort() * 2;
                    }
                }
                else
                {
                    int entries = length / 4;
                    if( entries > glyphCount + 1 )
                    {
                        BaseUtils.info( "entries number " + entries + " corrected through " + ( glyphCount + 1 ) ); //$NON-NLS-1$ //$NON-NLS-2$
                        entries = glyphCount + 1;
                    }
                    glyphOffsets = new int[entries];
                    for( int i = 0; i < entries; i++ )
                    {
                        glyphOffsets[i] = fontFile.readInt();
                    }
                }
            }
            else
            {
                throw new IOException( "Table loca not found" ); //$NON-NLS-1$
            }
        }
        else
        {
            throw new IOException( "Table loca not found" ); //$NON-NLS-1$
        }
    }

    /**
     * Builds the new GLYF table containing only the used glyphs.
     *
     * @param glyphsUsed is an array, indicating whether the glyph with the n'th glyph id is used. If a glyph is not
     * used, its entry in outputLoca describes an empty glyph
     * @param outputLoca receives the offsets of the new LOCA table. Its n'th position is the offset of the n'th glyph
     * id in the new GLYF table
     * @return the new GLYF table, padded to a 4 byte boundary
     * @exception IOException if can't create glyf
     */
    private byte[] buildGlyf( boolean[] glyphsUsed, int[] outputLoca ) throws IOException
    {
        // Unused or empty glyphs get a loca entry equal to the next one, so they become
        // zero-length. All other glyph data is copied unchanged, in glyph id order.
        int newOffset = 0;
        int glyfTableIndex = getHandle().fontReader.getGlyfIndexes()[getHandle().fontIndex];
        if( glyfTableIndex != -1 )
        {
            int glyfTableOffset = getTableOffset( glyfTableIndex );
            if( glyfTableOffset != -1 )
            {
                BinaryWriter buffer = new BinaryWriter();
                // The last loca slot has no glyph of its own and is filled after the loop.
                for( int i = 0; i < outputLoca.length - 1; i++ )
                {
                    outputLoca[i] = newOffset;

                    if( glyphsUsed[i] )
                    {
                        int off = glyphOffsets[i];
                        int len = glyphOffsets[i + 1] - off;

                        if( len > 0 )
                        {
                            // we have a glyph
                            int seekIndex = glyfTableOffset + off;
                            byte[] buf = new byte[len];
                            fontFile.seek( seekIndex );
                            fontFile.read( buf );
                            buffer.write( buf );
                            newOffset += len;
                        }
                    }
                }
                outputLoca[outputLoca.length - 1] = newOffset; // special case: the last entry is always the length of the glyf table

                glyfSize = newOffset;

                // Pads to a 4-byte boundary, e.g. 1234 bytes get 2 zero bytes to reach 1236;
                // glyfSize keeps 1234.
                int pos = newOffset % 4;
                if( pos != 0 )
                {
                    for( int i = 0; i < 4 - pos; i++ )
                    {
                        buffer.write( 0 );
                    }
                }
                return buffer.toByteArray();
            }

            throw new IOException( "Table glyph not found" ); //$NON-NLS-1$
        }
        throw new IOException( "Table glyph not found" ); //$NON-NLS-1$
    }

    private int getTableOffset( int tableIndex ) throws IOException
    {
        if( getHandle().fontReader.getTableOffsets()[getHandle().fontIndex][tableIndex] == -1 )
        {
            throw new IOException( "Table not found " + getHandle().fontIndex + " : " + tableIndex ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return getHandle().fontReader.getTableOffsets()[getHandle().fontIndex][tableIndex];
    }

    private int getTableLength( int tableIndex ) throws IOException
    {
        if( getHandle().fontReader.getTableOffsets()[getHandle().fontIndex][tableIndex] == -1 )
        {
            throw new IOException( "Table not found " + getHandle().fontIndex + " : " + tableIndex ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return getHandle().fontReader.getTableLengths()[getHandle().fontIndex][tableIndex];
    }

    /**
     * Scans all "used" composite glyphs for references to other glyphs. When a glyph x is referenced by a used
     * composite glyph, it will be marked as used too.
     *
     * @param glyphsUsed is an array, indicating whether the n'th Glyph in the OpenType font table is used.
     * @exception IOException if can't read font
     */
    private void markCompositeGlyphs( boolean[] glyphsUsed ) throws IOException
    {
        // glyphsUsed must have no more entries than glyphOffsets minus one, since each glyph reads
        // the offset of the next.
        int glyfTableIndex = getHandle().fontReader.getGlyfIndexes()[getHandle().fontIndex];
        if( glyfTableIndex == -1 || getTableOffset( glyfTableIndex ) == -1 )
        {
            throw new IOException( "table glyph not found" ); //$NON-NLS-1$
        }

        // First glyph (.notdef) is always included
        glyphsUsed[0] = true;

        // Check all used glyphs
        for( int i = 1; i < glyphsUsed.length; i++ )
        {
            // A component with a higher glyph id than i is marked before the loop reaches it, so
            // its own components are marked when it is visited.
            if( glyphsUsed[i] )
            {
                // Include all components that are required by it.
                markCompositeComponents( i, glyphsUsed );
            }
        }
    }

    private void markCompositeComponents( int glyph, boolean[] glyphsUsed ) throws IOException
    {
        int offset = glyphOffsets[glyph];
        // An empty glyph has no outline to read.
        if( offset == glyphOffsets[glyph + 1] )
        {
            return;
        }

        int glyfTableIndex = getHandle().fontReader.getGlyfIndexes()[getHandle().fontIndex];
        if( glyfTableIndex == -1 || getTableOffset( glyfTableIndex ) == -1 )
        {
            throw new IOException( "Table glyph not found" ); //$NON-NLS-1$
        }

        int bufferOffset = getTableOffset( glyfTableIndex );

        fontFile.seek( bufferOffset + offset );

        // A negative contour count marks a composite glyph.
        int numberOfContours = fontFile.readShort();
        if( numberOfContours >= 0 )
        {
            // not a composite glyph or empty glyph
            return;
        }

        // min/max x/y
        fontFile.skipBytes( 8 );

        int flags;
        int cGlyph;

        do
        {
            flags = fontFile.readUnsignedShort();
            cGlyph = fontFile.readUnsignedShort();
            boolean expand = false;
            try
            {
                // A component id beyond glyphsUsed is logged and otherwise ignored.
                expand = !glyphsUsed[cGlyph];
                glyphsUsed[cGlyph] = true;
            }
            catch( Throwable e )
            {
                BaseUtils.info( "cGlyph= " + cGlyph + " lenght=" + glyphsUsed.length );
            }
            if( expand )
            {
                long pos = fontFile.getFilePointer();
                markCompositeComponents( cGlyph, glyphsUsed );
                fontFile.seek( pos );
            }

            // read arguments and scale
            int skipArg = 0;
            // Component arguments are two 16-bit words or two bytes; a uniform scale adds 2 bytes,
            // separate x and y scales 4, a 2x2 matrix 8.
            skipArg += ( flags & ARG_1_AND_2_ARE_WORDS ) == ARG_1_AND_2_ARE_WORDS ? 4 : 2;
            if( ( flags & WE_HAVE_A_SCALE ) == WE_HAVE_A_SCALE )
            {
                skipArg += 2;
            }
            else if( ( flags & WE_HAVE_AN_X_AND_Y_SCALE ) == WE_HAVE_AN_X_AND_Y_SCALE )
            {
                skipArg += 4;
            }
            if( ( flags & WE_HAVE_A_TWO_BY_TWO ) == WE_HAVE_A_TWO_BY_TWO )
            {
                skipArg += 8;
            }

            fontFile.skipBytes( skipArg );
        }
        while( ( flags & MORE_COMPONENTS ) != 0 );
    }

    @Override
    protected void onCharMapped( char c, int gid )
    {
        // When several characters map to the same glyph, the last one mapped wins.
        glyphMap[gid] = c;
    }

    private int writeUShort16( byte[] output, int outBufferIndex, int x )
    {
        output[outBufferIndex++] = ( byte )( x >> 8 );
        output[outBufferIndex++] = ( byte )x;
        return outBufferIndex;
    }

    private int writeInt32( byte[] output, int outBufferIndex, int x )
    {
        output[outBufferIndex++] = ( byte )( x >> 24 );
        output[outBufferIndex++] = ( byte )( x >> 16 );
        output[outBufferIndex++] = ( byte )( x >> 8 );
        output[outBufferIndex++] = ( byte )x;
        return outBufferIndex;
    }

    private void writeShortBE( int x )
    {
        outBuffer[outPos++] = ( byte )( x >> 8 );
        outBuffer[outPos++] = ( byte )x;
    }

    private void writeIntBE( int x )
    {
        outBuffer[outPos++] = ( byte )( x >> 24 );
        outBuffer[outPos++] = ( byte )( x >> 16 );
        outBuffer[outPos++] = ( byte )( x >> 8 );
        outBuffer[outPos++] = ( byte )x;
    }

    private void writeTag( String tag )
    {
        byte[] bytes = BaseUtils.getBytes( tag );
        System.arraycopy( bytes, 0, outBuffer, outPos, bytes.length );
        outPos += bytes.length;
    }

    private int calcChecksum( byte[] data )
    {
        // Only whole 4-byte words are summed; a trailing partial word is not counted.
        int len = data.length / 4;
        int b0 = 0;
        int b1 = 0;
        int b2 = 0;
        int b3 = 0;
        int p = 0;

        for( int i = 0; i < len; i++ )
        {
            b3 += data[p++] & 0xFF;
            b2 += data[p++] & 0xFF;
            b1 += data[p++] & 0xFF;
            b0 += data[p++] & 0xFF;
        }
        // The byte columns are summed separately and then shifted; the result equals the sum of
        // big-endian 32-bit words, wrapping modulo 2^32.
        return b0 + ( b1 << 8 ) + ( b2 << 16 ) + ( b3 << 24 );
    }

    /**
     * Entry n is floor(log2 n) for n from 1 to 36.
     */
    private static final int[] log2Table = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

    /**
     * @return the number of chars mapped in the glyphMap
     */
    public int getCharCount()
    {
        ensureInitialized();
        int result = 0;
        for( int i = 0; i < getGlyphMap().length; i++ )
        {
            if( getGlyphMap()[i] != ( char )0xFFFF )
            {
                result++;
            }
        }
        return result;
    }

    public int getGlyphCount()
    {
        return getHandle() != null ? getHandle().getNumGlyphs() : 0;
    }

    public int getGlyphIndex( char index )
    {
        return getHandle().getGlyphIndexOf( index );
    }

    // compress the given data with deflate algorithm
    private static byte[] compress( byte[] data, int len )
    {
        // The stream is written with the zlib format of Deflater's default constructor.
        BinaryWriter out = new BinaryWriter();
        try
        {
            Deflater dflater = new Deflater();
            DeflaterOutputStream compresser = new DeflaterOutputStream( out, dflater );
            compresser.write( data, 0, len );
            compresser.close();
            dflater.end();
        }
        catch( Throwable e )
        {
            BaseUtils.error( "font compress failed because of exception:" );
            BaseUtils.printStackTrace( e );
            return data;
        }

        return out.toByteArray();
    }

    public char[] getGlyphMap()
    {
        return glyphMap;
    }
}
