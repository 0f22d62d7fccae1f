package com.inet.report.pool;

import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.util.PdfBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A class for a True Type Subset.
 *
 */
public class TrueTypeSubset extends FontMetrics3
{

    /**
     * All Tables used by the font
     */
    final static String[] FULL_TABLE_NAMES = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca",
            "maxp", "prep", "name", "post", "OS/2" };

    /**
     * Tables used for the subset in the PDF/PS export.
     */
    final static String[] SUBSET_TABLE_NAMES = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca",
            "maxp", "prep" };

    /**
     * Indexed by table count; each value is floor(log2(count)). For 13 tables: selector 3,
     * searchRange (1 << 3) * 16 = 128, rangeShift (13 - 8) * 16 = 80. Counts above 36 are out of
     * range.
     */
    private final static int ENTRY_SELECTORS[] = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3,
    3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

    private RandomAccessFile fontFile;
    private boolean initialized = false;
    private int outputSize = 0;
    private byte[] output;
    private int outputPos;
    int maxChar; // 256 or 65536 depending on the font
    private boolean shortLoca;
    private int locaSize;
    private int[] glyphOffsets;
    private int glyfSize;
    public char[] charMap;
    boolean pdfExport;

    private CharList missingChars2;
    private int[] tableChecksums;
    private int[] tableLengths;

    /**
     * Creates a subset builder for the given font.
     * 
     * @param trueTypeFont the font
     * @param pdfExport true if used by the PDF/PS export
     */
    TrueTypeSubset( PageLayout2 trueTypeFont, boolean pdfExport )
    {
        super( trueTypeFont );
        this.pdfExport = pdfExport;
    }

    /**
     * Returns a subset of the true type font as a byte array.
     * 
     * @return a byte array containing a font
     * @throws IOException if the font file can't be read
     */
    public byte[] build() throws IOException
    {
        return build( false );
    }

    /**
     * Returns a subset of the true type font as a byte array.
     * 
     * @param compress true to deflate the font data
     * @return a byte array containing a font, compressed if requested
     * @throws IOException if the font file can't be read
     */
    public byte[] build( boolean compress ) throws IOException
    {
        // working copies of the font's table checksums and lengths, the subset updates glyf and loca
        tableChecksums = new int[getFont().tables.tableLengths[getFont().tableIndex].length];
        // The copies are changed for glyf and loca, so the font's shared table data is left as it
        // is.
        tableLengths = new int[getFont().tables.tableLengths[getFont().tableIndex].length];
        for( int i = 0; i < getFont().tables.tableLengths[getFont().tableIndex].length; i++ )
        {
            this.tableChecksums[i] = getFont().tables.tableChecksums[getFont().tableIndex][i];
            this.tableLengths[i] = getFont().tables.tableLengths[getFont().tableIndex][i];
        }
        this.fontFile = new RandomAccessFile( getFont().tables.fontPath, "r" );

        // A stopped font is written as a glyph subset; otherwise every table is copied as it is.
        if( getFont().stopped )
        {
            buildGlyphTables();
        }
        else
        {
            writeTablesDirect();
        }

        closeFontFile();
        if( compress )
        {
            output = deflate( output, output.length );
        }
        // The buffer is released after use, and outputSize is reset because the writers add to it.
        this.outputPos = 0;
        this.outputSize = 0;
        byte[] save = this.output;
        this.output = null;
        this.glyphOffsets = null;
        return save;
    }

    /**
     * Close file
     */
    public void closeFontFile()
    {
        if( this.fontFile == null )
            return;
        try
        {
            fontFile.close();
            this.fontFile = null;
        }
        catch( Throwable ex )
        {
            // ignoriere beim Schließen
        }
    }

    /**
     * Lazy initialization of the character map; To be called at entry of every getter implementation.
     */
    @Override
    public void ensureInitialized()
    {
        if( initialized )
        {
            return;
        }
        // maxChar and the char map length are set independently; the map is sized by the column
        // count.
        maxChar = getFont().isEnabled() ? 256 : 65536;
        allocateCharMap();
        initialized = true;
    }

    /**
     * allocate character map of max length, length and maxChar are independent.
     */
    protected void allocateCharMap()
    {
        int charMapSize = getFont().getColumnCount();

        this.charMap = new char[charMapSize];

        for( int i = 0; i < charMapSize; i++ )
        {
            // 0xFFFF marks a glyph slot no character maps to; the used glyph mask and
            // countMappedChars rely on it.
            this.charMap[i] = (char)0xFFFF;
        }
    }

    @Override
    public int getCharWidth( char c )
    {
        ensureInitialized();
        int ret = 0;
        switch( c )
        {
            // These control characters always measure 0; a tab takes the width of the last lookup
            // table entry.
            case 0x10:
            case 0x13:
                ret = 0;
                break;
            case 0x09:
                int cols = getFont().getTableCount();
                if( cols > 0 )
                {
                    ret = getFont().lookupTable( cols - 1 );
                }
                break;
            default:
                char temp = getFont().convertChar( c );
                if( temp == 0xFFFF )
                {
                    ret = 0;
                    if( missingChars2 == null )
                    {
                        missingChars2 = new CharList();
                    }
                    // At most 100 distinct missing characters are logged per instance.
                    if( missingChars2.size() < 100 && !missingChars2.contains( c ) )
                    {
                        BaseUtils.logInfo( "character " + c + "=" + (int)c + " not found in font "
                                + getFont().tables.restrictedNames[getFont().tableIndex][0] );
                        missingChars2.addElement( c );
                    }
                }
                else
                {
                    ret = getFont().mapCharToInt( (char)temp );
                    if( ret == 0 )
                    {
                        BaseUtils.logInfo( "character " + c + "=" + (int)c + " : width=0" );
                    }
                    // Only after the font is finished is each measured character recorded against
                    // its glyph, so the subset keeps that glyph.
                    if( getFont().finished )
                    {
                        this.setCharGlyph( c, temp );
                    }
                }
        }
        return ret;
    }

    /**
     * Converts a char to a index used by the pdf-font.
     * 
     * @param c char
     * @return index
     */
    public char getGlyphIndex( char c )
    {
        // Outside the PDF/PS export the character is returned unchanged.
        if( !this.pdfExport )
        {
            BaseUtils.logError( "this function can be call by PDF/PS Export only" );
            return c;
        }
        char temp = getFont().convertChar( c );
        if( temp == 0xFFFF )
        {
            // Unmapped characters use glyph 0, which the subset always keeps.
            return 0;
        }

        return (char)temp;

    }

    /**
     *  Subset a font.
     */
    private void buildGlyphTables() throws IOException
    {
        // The loca offsets must be read first; marking components and copying glyphs both index
        // them.
        if( !readLocaTable() )
        {
            BaseUtils.logError( "can not read loca table" );
            return;
        }
        boolean[] glyphUsed = createUsedGlyphMask();
        if( glyphUsed == null )
        {
            BaseUtils.logError( "can not create glyph used" );
            return;
        }
        markCompositeGlyphs( glyphUsed );

        int[] oldGlyphsOffset = new int[this.glyphOffsets.length];

        // glyf is built before loca because buildGlyfTable fills oldGlyphsOffset with the new
        // offsets that loca stores.
        byte[] glyfTable = this.buildGlyfTable( glyphUsed, oldGlyphsOffset );
        this.tableChecksums[getFont().tables.glyfIndex[getFont().tableIndex]] = computeChecksum( glyfTable );
        this.tableLengths[getFont().tables.glyfIndex[getFont().tableIndex]] = glyfSize;
        byte[] locaTable = this.buildLocaTable( oldGlyphsOffset );
        this.tableChecksums[getFont().tables.locaIndex[getFont().tableIndex]] = computeChecksum( locaTable );
        this.tableLengths[getFont().tables.locaIndex[getFont().tableIndex]] = this.locaSize;

        writeFontTables( glyfTable, locaTable );
    }

    /** create mask indicating needed glyphs */
    private boolean[] createUsedGlyphMask()
    {
        // One flag per glyph index. charMap is indexed by glyph and holds the character.
        boolean[] glyphUsed = new boolean[this.charMap.length];
        for( int i = 0; i < this.charMap.length; i++ )
        {
            glyphUsed[i] = this.charMap[i] != 0xFFFF;
        }
        return glyphUsed;
    }

    /** return tables required by font */
    private String[] getTableNames()
    {
        String[] tableNames = null;
        if( this.pdfExport )
        {
            tableNames = SUBSET_TABLE_NAMES;
        }
        else
        {
            tableNames = FULL_TABLE_NAMES;
        }
        return tableNames;
    }

    /** write the tables with new glyph data */
    private void writeFontTables( byte[] glyfTable, byte[] locaTable ) throws IOException
    {
        int tableLengthOffset = 0;
        String[] tableNames = getTableNames();
        int k = 0;
        // Counted up front because the sizing loop skips glyf and loca when subsetting.
        int tablesUsed = 2; // glyf and loca
        // The PDF/PS export starts at index 1, so cmap is left out.
        int i = pdfExport ? 1 : 0;

        for( ; i < tableNames.length; i++ )
        {
            String name = tableNames[i];
            if( getFont().stopped && (name.equals( "glyf" ) || name.equals( "loca" )) )
            {
                // Both name lists have glyf at index 3 and loca at index 7.
                if( i != 3 && i != 7 )
                {
                    BaseUtils.logInfo( "error in table order i=" + i );
                }
                continue;
            }
            k = getFont().tables.tableIndexMap[getFont().tableIndex][i];

            if( k == -1 )
            {
                BaseUtils.logInfo( "table " + name + " not found" );
                // tables not used by the font (optional)
                continue;
            }
            // Table length is needed for buffer creation.
            tablesUsed += 1;
            // The font's original length is used here, since these tables are copied unchanged.
            tableLengthOffset += (getFont().tables.tableLengths[getFont().tableIndex][k] + 3) & ~3; // calculate longword aligned offset
        }

        if( getFont().stopped )
        {
            // Both rebuilt arrays are already padded to a multiple of 4.
            tableLengthOffset += locaTable.length; // loca table
            tableLengthOffset += glyfTable.length; // glyph table
        }

        // 12 byte header and 16 bytes per table record
        int off = 12 + (tablesUsed << 4);
        tableLengthOffset += off;

        this.outputSize += tableLengthOffset;
        // The new array is zero filled, so padding bytes between tables are zero.
        this.output = new byte[this.outputSize];
        this.outputPos = 0;

        putInt( 0x00010000 ); // sfnt version
        putShort( tablesUsed ); // number of tables

        putShort( ((1 << ENTRY_SELECTORS[tablesUsed]) << 4) ); // searchRange
        putShort( ENTRY_SELECTORS[tablesUsed] ); // entry selectors
        putShort( ((tablesUsed - (1 << ENTRY_SELECTORS[tablesUsed])) << 4) ); // rangeShift

        // Directory records must follow the same order as the data loop below, or the offsets will
        // not match the bytes.
        for( i = pdfExport ? 1 : 0; i < tableNames.length; i++ )
        {
            String name = tableNames[i];
            k = getFont().tables.tableIndexMap[getFont().tableIndex][i];
            // table not present in the font
            if( k == -1 )
            {
                continue;
            }

            putTableTag( name ); // table name
            putInt( this.tableChecksums[k] );
            // Uses the working lengths, so glyf and loca get their rebuilt unpadded sizes.
            int tableLength = this.tableLengths[k];
            putInt( off ); // table offset
            putInt( tableLength );
            off += (tableLength + 3) & ~3;// calculate longword aligned offset
        }

        for( i = pdfExport ? 1 : 0; i < tableNames.length; i++ )
        {
            String name = tableNames[i];
            k = getFont().tables.tableIndexMap[getFont().tableIndex][i];
            // table not present in the font
            if( k == -1 )
            {
                continue;
            }
            if( getFont().stopped && name.equals( "glyf" ) )
            {
                System.arraycopy( glyfTable, 0, this.output, this.outputPos, glyfTable.length );
                this.outputPos += glyfTable.length;
                glyfTable = null;
            }
            else if( getFont().stopped && name.equals( "loca" ) )
            {
                System.arraycopy( locaTable, 0, this.output, this.outputPos, locaTable.length );
                this.outputPos += locaTable.length;
                locaTable = null;
            }
            else
            {
                int start = getFont().tables.tableOffsets[getFont().tableIndex][k];
                int outLength = getFont().tables.tableLengths[getFont().tableIndex][k];
                this.fontFile.seek( start );
                // The output position advances by the padded length, so each table starts on a
                // 4-byte boundary.
                this.fontFile.read( this.output, this.outputPos, outLength );
                // ensure start at longword boundary
                this.outputPos += (outLength + 3) & ~3; // longword boundary
            }
        }
    }

    /**
     * Write all font tables with their records unchanged.
     */
    protected void writeTablesDirect() throws IOException
    {
        int off;
        // The font's own tables are written in the font's order with their original checksums.
        int scanned = this.getFont().tables.tableNames[this.getFont().tableIndex].length;
        int i;

        for( i = 0; i < scanned; i++ )
        {
            this.outputSize += (this.getFont().tables.tableLengths[this.getFont().tableIndex][i] + 3) & ~3; // calculate longword aligned offset
        }
        off = 12 + (scanned << 4); // 12 byte header and 16 bytes per table record
        this.outputSize += off;

        this.output = new byte[this.outputSize];
        this.outputPos = 0;
        putInt( 0x00010000 ); // sfnt version
        putShort( scanned ); // number of tables

        putShort( ((1 << ENTRY_SELECTORS[scanned]) << 4) ); // searchRange
        putShort( ENTRY_SELECTORS[scanned] ); // entry selectors
        putShort( ((scanned - (1 << ENTRY_SELECTORS[scanned])) << 4) ); // rangeShift

        for( i = 0; i < scanned; i++ )
        {
            String tag = this.getFont().tables.tableNames[this.getFont().tableIndex][i];
            putTableTag( tag ); // table name
            putInt( this.getFont().tables.tableChecksums[this.getFont().tableIndex][i] );
            int tableLength = this.getFont().tables.tableLengths[this.getFont().tableIndex][i];
            putInt( off ); // table offset
            putInt( tableLength );
            off += (tableLength + 3) & ~3;
        }
        for( i = 0; i < scanned; i++ )
        {
            int outLength;
            int start;

            start = this.getFont().tables.tableOffsets[this.getFont().tableIndex][i];
            outLength = this.getFont().tables.tableLengths[this.getFont().tableIndex][i];
            this.fontFile.seek( start );
            this.fontFile.read( this.output, this.outputPos, outLength );
            // ensure start at longword boundary
            this.outputPos += (outLength + 3) & ~3; // longword boundary
        }
    }

    /**
     * build table loca
     * 
     * @param oldGlyphsOffset offsets
     */
    byte[] buildLocaTable( int[] oldGlyphsOffset )
    {
        byte[] ret;
        if( this.shortLoca )
        {
            // locaSize is the unpadded length given in the directory; the array is rounded up to
            // 4. Five short entries: locaSize 10, array 12.
            this.locaSize = oldGlyphsOffset.length * 2;
        }
        else
        {
            this.locaSize = oldGlyphsOffset.length * 4;
        }
        // + binds tighter than &, so this is (locaSize + 3) & ~3.
        ret = new byte[this.locaSize + 3 & ~3];
        int indexLoca = 0;
        for( int k = 0; k < oldGlyphsOffset.length; k++ )
        {
            if( this.shortLoca )
            {
                // The short format stores offset / 2; offsets here are even because the short
                // format read them as value * 2.
                indexLoca = writeShortTo( ret, indexLoca, oldGlyphsOffset[k] / 2 );
            }
            else
            {
                indexLoca = writeIntTo( ret, indexLoca, oldGlyphsOffset[k] );
            }
        }
        return ret;
    }

    /**
     * Read the loca table into memory
     *
     * @return true if the table read, false otherwise
     * @throws IOException
     */
    private boolean readLocaTable() throws IOException
    {
        int nTable = getFont().tables.headIndex[getFont().tableIndex];
        int offset = -1;
        if( nTable != -1 && (offset = getTableOffset( nTable )) != -1 )
        {
            int indexToLocFormat = 50 + 1;
            this.fontFile.seek( offset + indexToLocFormat );
            // true to use short offsets
            this.shortLoca = this.fontFile.readUnsignedShort() == 0;
        }
        else
        {
            // getTableOffset throws for a missing table, so this branch only catches a missing
            // head index.
            throw new RuntimeException( "Table head not found" );
        }
        nTable = getFont().tables.locaIndex[getFont().tableIndex];
        if( nTable != -1 && (offset = getTableOffset( nTable )) != -1 )
        {
            this.fontFile.seek( offset );
            int locaBufferSize = getTableLength( nTable );
            // limit the entries to the column count + 1
            int colCount = this.getFont().getColumnCount() ;
            // loca holds one more entry than glyphs (the end of the last glyph). Capping it at
            // column count + 1 keeps glyph indices inside the used glyph mask.
            if( this.shortLoca )
            {
                int entries = locaBufferSize / 2;
                if( entries > colCount + 1 )
                {
                    BaseUtils.logInfo( "entries number " + entries + " corrected through " + ( colCount + 1 ) );
                    entries = colCount + 1;
                }
                this.glyphOffsets = new int[entries];
                for( int k = 0; k < this.glyphOffsets.length; k++ )
                {
                    // Short offsets are stored halved.
                    this.glyphOffsets[k] = this.fontFile.readUnsignedShort() * 2;
                }
            }
            else
            {
                int entries = locaBufferSize / 4;
                if( entries > colCount + 1 )
                {
                    BaseUtils.logInfo( "entries number " + entries + " corrected through " + ( colCount + 1 ) );
                    entries = colCount + 1;
                }
                this.glyphOffsets = new int[entries];
                for( int k = 0; k < this.glyphOffsets.length; k++ )
                {
                    this.glyphOffsets[k] = this.fontFile.readInt();
                }
            }
        }
        else
        {
            throw new RuntimeException( "Table loca not found" );
        }
        return true;
    }

    /**
     * build table glyph
     * 
     * @param glyphUsed mask of the used glyphs
     * @param oldGlyphsOffset receives the new glyph offsets
     */
    private byte[] buildGlyfTable( boolean[] glyphUsed, int[] oldGlyphsOffset ) throws IOException
    {
        int offsetGlyphBuffer = 0;
        byte[] glyphBuffer;
        int offsetGlyphNew = 0;
        PdfBuffer glyphOut;
        int glyfTableOffset = 0;
        int indexGlyph = 0;

        int nTable = getFont().tables.glyfIndex[getFont().tableIndex];
        if( nTable != -1 && (glyfTableOffset = getTableOffset( nTable )) != -1 )
        {
            glyphOut = new PdfBuffer();
            for( indexGlyph = 0; indexGlyph < oldGlyphsOffset.length - 1; indexGlyph++ )
            {
                // Unused glyphs keep their index and get a zero-length entry (the same offset as
                // the next glyph), so glyph numbers in cmap and composite glyphs stay valid.
                oldGlyphsOffset[indexGlyph] = offsetGlyphNew; // RemappingTable
                if( glyphUsed[indexGlyph] )
                {
                    offsetGlyphBuffer = this.glyphOffsets[indexGlyph];
                    int glyphSize = this.glyphOffsets[indexGlyph + 1] - offsetGlyphBuffer;
                    if( glyphSize > 0 ) // avoid empty glyphs
                    {
                        int realGlyphOffset = glyfTableOffset + offsetGlyphBuffer;
                        glyphBuffer = new byte[glyphSize];
                        this.fontFile.seek( realGlyphOffset );
                        this.fontFile.read( glyphBuffer );
                        glyphOut.write( glyphBuffer );
                        offsetGlyphNew += glyphSize;
                    }
                }
            }
            // The last loca entry holds the total glyph data size.
            oldGlyphsOffset[oldGlyphsOffset.length - 1] = offsetGlyphNew;
            // glyfSize stays unpadded for the table record; only the returned array is padded. A
            // total of 10 bytes gives 2 zero bytes.
            this.glyfSize = offsetGlyphNew;

            // pad the glyph table to a longword boundary
            int end = offsetGlyphNew % 4;
            if( end != 0 )
            {
                int tmp = 4 - end;
                for( int k = 0; k < tmp; k++ )
                {
                    glyphOut.write( 0 );
                }
            }
            return glyphOut.toByteArray();
        }
        throw new RuntimeException( "Table glyph not found" );
    }

    /**
     * Modifies the lookuptable, adds composite fonts.
     * 
     * @param glyphUsed the lookuptable
     */
    private boolean markCompositeGlyphs( boolean glyphUsed[] ) throws IOException
    {
        int nTable = getFont().tables.glyfIndex[getFont().tableIndex];
        if( nTable == -1 || getTableOffset( nTable ) == -1 )
        {
            throw new RuntimeException( "table glyph not found" );
        }
        // Glyph 0 is the glyph used for unmapped characters.
        glyphUsed[0] = true; // Glyph 0 always in use
        // Components with a higher index than k are scanned later in this loop, so their own
        // components are marked too.
        for( int k = 1; k < glyphUsed.length; k++ )
        {
            if( glyphUsed[k] )
            {
                markComponents( k, glyphUsed );
            }
        }
        return true;
    }

    /**
     * mark composite glyphs
     * 
     * fill glyphUsed table
     * 
     * @param glyphIndex index of the glyph to scan
     * @param glyphUsed mask of the used glyphs
     */
    private void markComponents( int glyphIndex, boolean[] glyphUsed ) throws IOException
    {
        int size = this.glyphOffsets[glyphIndex];
        // Equal offsets mean the glyph has no outline data.
        if( size == this.glyphOffsets[glyphIndex + 1] ) // avoid empty glyphs
        {
            return;
        }
        int nTable = getFont().tables.glyfIndex[getFont().tableIndex];
        int offNT;
        if( nTable == -1 || (offNT = getTableOffset( nTable )) == -1 )
        {
            throw new RuntimeException( "Table glyph not found" );
        }
        this.fontFile.seek( offNT + size );
        // A negative contour count marks a composite glyph.
        if( this.fontFile.readShort() >= 0 )
        {
            // skip simple glyph
            return;
        }
        int flags = 0;
        int cGlyph = 0;
        // Skips the bounding box (xMin, yMin, xMax, yMax) that follows the contour count.
        this.fontFile.skipBytes( 8 );
        // scan for composite glyph parts
        for( ;; )
        {
            flags = this.fontFile.readUnsignedShort();
            cGlyph = this.fontFile.readUnsignedShort();
            boolean expand = false;
            try
            {
                // A component index outside the mask is logged and ignored.
                expand = !glyphUsed[cGlyph];
                glyphUsed[cGlyph] = true; // glyph used
            }
            catch( Throwable ex )
            {
                BaseUtils.logInfo( "cGlyph= " + cGlyph + " lenght=" + glyphUsed.length );
            }
            if( expand )
            {
                long pos = this.fontFile.getFilePointer();
                markComponents( cGlyph, glyphUsed );
                this.fontFile.seek( pos );
            }
            if( (flags & 0x0020) == 0 ) // MORE_COMPONENTS
            {
                // last component
                break;
            }
            size = 0; // add size of readed block
            // Skips the arguments and the optional transform so the next component's flags can be
            // read.
            if( (flags & 1) != 0 ) // ARG_1_AND_2_ARE_WORDS
            {
                size += 4;
            }
            else
            {
                size += 2;
            }
            if( (flags & 8) != 0 ) // WE_HAVE_A_SCALE
            {
                size += 2;
            }
            else if( (flags & 0x40) != 0 ) // WE_HAVE_AN_X_AND_Y_SCALE
            {
                size += 4;
            }
            if( (flags & 0x80) != 0 ) // WE_HAVE_A_TWO_BY_TWO
            {
                size += 8;
            }
            this.fontFile.skipBytes( size ); // linked component
        }
    }

    @Override
    protected void setCharGlyph( char index, int glyph )
    {
        // The map is indexed by glyph; a later character for the same glyph replaces the earlier
        // one.
        this.charMap[glyph] = index;
    }

    /**
     * Writes a short value to byte array
     * 
     * @param bytes buffer
     * @param num offset in buffer to write
     * @param val value to write
     * @return offset of next byte
     */
    private int writeShortTo( byte[] bytes, int num, int val )
    {
        // Big-endian; only the low 16 bits of val are written.
        bytes[num++] = ((byte)(val >> 8));
        bytes[num++] = (byte)val;
        return num;
    }

    /**
     * Writes an int value to byte array
     * 
     * @param bytes buffer
     * @param num offset in buffer to write
     * @param val value to write
     * @return offset of next byte
     */
    private int writeIntTo( byte[] bytes, int num, int val )
    {
        bytes[num++] = ((byte)(val >> 24));
        bytes[num++] = ((byte)(val >> 16));
        bytes[num++] = ((byte)(val >> 8));
        bytes[num++] = (byte)val;
        return num;
    }

    /**
     * Write a short to output byte array
     * 
     * @param val
     */
    private void putShort( int val )
    {
        this.output[this.outputPos++] = ((byte)(val >> 8));
        this.output[this.outputPos++] = (byte)val;
    }

    /**
     * Write an int to output byte array
     * 
     * @param val
     */
    private void putInt( int val )
    {
        this.output[this.outputPos++] = ((byte)(val >> 24));
        this.output[this.outputPos++] = ((byte)(val >> 16));
        this.output[this.outputPos++] = ((byte)(val >> 8));
        this.output[this.outputPos++] = (byte)val;
    }

    /**
     * Write an tag name
     * 
     * @param tag the table tag
     */
    private void putTableTag( String tag )
    {
        byte[] b = BaseUtils.toBytes(tag);
        System.arraycopy(b, 0, this.output, outputPos, b.length);
        this.outputPos += b.length;
    }

    /**
     * Calculate the checksum of a table from the data
     * 
     * @param outPtr data
     * @return checksum
     */
    private int computeChecksum( byte[] outPtr )
    {
        // the bytes of each position within the words are summed separately and combined at the end
        int tableSize = outPtr.length / 4;
        int sum3 = 0;
        int sum2 = 0;
        int sum1 = 0;
        int sum0 = 0;
        int pos = 0;

        for( int arrIndex = 0; arrIndex < tableSize; arrIndex++ )
        {
            sum0 += outPtr[pos++] & 0xFF;
            sum1 += outPtr[pos++] & 0xFF;
            sum2 += outPtr[pos++] & 0xFF;
            sum3 += outPtr[pos++] & 0xFF;
        }
        // Each column sum is shifted into its byte position; carries between bytes come from the
        // addition.
        return sum3 + (sum2 << 8) + (sum1 << 16) + (sum0 << 24);
    }

    /**
     * Deflate the data
     * 
     * @param data
     * @param ll max size of data
     * @return deflated data
     */
    private static byte[] deflate( byte[] data, int ll )
    {
        PdfBuffer out = new PdfBuffer();
        try
        {
            Deflater deflater = new Deflater();
            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream( out, deflater );
            deflaterOutputStream.write( data, 0, ll );
            deflaterOutputStream.close();
            deflater.end();
            return out.toByteArray();
        }
        catch( Throwable e )
        {
            BaseUtils.logError( "font compress failed because of exception:" );
            BaseUtils.printStackTrace( e );
            // On failure the uncompressed data is returned, so the caller gets an uncompressed
            // result.
            return data;
        }
    }

    /**
     * Return the count of chars which are mapped.
     * 
     * @return count of chars
     */
    public int countMappedChars()
    {
        ensureInitialized();
        int result = 0;
        for( int i = 0; i < this.charMap.length; i++ )
        {
            if( this.charMap[i] != 0xFFFF )
            {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Gets the number of the last glyph.
     * 
     * @return the glyph count
     */
    public int getFontLength()
    {
        return this.getFont() != null ? this.getFont().getRowCount() : 0;
    }

    /**
     * Gets the width of a glyph.
     * 
     * @param glyphNumber glyph number
     * @return the glyph width
     */
    public int getGlyphWidth( char glyphNumber )
    {
        return this.getFont().mapCharToInt( glyphNumber );
    }

    /**
     * Get the offset of a table, if the table was not found an like an error.
     * 
     * @param tableIndex the table index
     * @return the offset
     */
    int getTableOffset( int tableIndex )
    {
        // Throws rather than returning -1, so the -1 checks in the callers never see it from here.
        if( this.getFont().tables.tableOffsets[this.getFont().tableIndex][tableIndex] == -1 )
        {
            throw new RuntimeException( "Table not found " + this.getFont().tableIndex + " : " + tableIndex );
        }
        return this.getFont().tables.tableOffsets[this.getFont().tableIndex][tableIndex];
    }

    /**
     * Get the length of a table, if the table was not found an like an error.
     * 
     * @param tableIndex the table index
     * @return the length
     */
    private int getTableLength( int tableIndex )
    {
        if( this.getFont().tables.tableOffsets[this.getFont().tableIndex][tableIndex] == -1 )
        {
            throw new RuntimeException( "Table not found " + this.getFont().tableIndex + " : " + tableIndex );
        }
        return this.getFont().tables.tableLengths[this.getFont().tableIndex][tableIndex];
    }

}
