package com.inet.font.truetype;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Base class for font implementations allowed to subset themselves. This class is able to transform the object into a subset if required.
 */
public abstract class TrueTypeFontBuilder extends TrueTypeFont
{
    /**
     * For fonts directory bytes
     */
    static final int[] entrySelectorTable = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

    /**
     * Full scalable tables
     */
    static final String[] fullTableTags = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep", "name",
            "post", "OS/2" };

    /**
     * subset scalable tables
     */
    private static final String[] subsetTableTags = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep" };

    /**
     * CffType1 font subset tables
     */
    private static final String[] cffSubsetTableTags = { "CFF ", "cmap" };

    /**
     * cff font type full tables
     */
    private static final String[] cffFullTableTags = { "CFF ", "cmap", "head", "hhea", "hmtx", "maxp", "name", "post", "OS/2" };

    private static final byte[] bitMasks = { (byte)0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };

    byte[] outputBuffer;

    int outputPos;

    int[] glyphToChar;

    private boolean subset;

    private static int formatVersion = 3;

    private String fontName;

    /**
     *
     * @param fontData
     *            to be modified
     * @param fallback
     *            needed for fallbacks
     */
    public TrueTypeFontBuilder( TrueTypeFontData fontData, FontFallback fallback )
    {
        super( fontData, fallback );
        initGlyphMap();
    }

    /**
     * Builds Font data for this object by use
     *
     * @param subset
     *            set to true to allow subsetting if possible
     * @param compress
     *            flag to deflate data when true
     * @return the subset font data
     * @throws IOException
     *             if subseting font data fails obviously
     * @throws IllegalStateException
     *             if font type is unknown
     */
    public abstract byte[] buildFontData( boolean subset, boolean compress ) throws IOException, IllegalStateException;

    /**
     *
     * @param subset
     *            desired subseting flag
     */
    protected void setSubset( boolean subset )
    {
        this.subset = subset;
    }

    /**
     * Used to determine if font will be subseted
     *
     * @return true if subested
     */
    protected boolean isSubset()
    {
        return subset;
    }

    /**
     * Inits the glyph map
     */
    void initGlyphMap()
    {
        // map glyph indexes to char unicode value, 65535 marks an unused glyph
        glyphToChar = new int[getFont().getGlyphCount()];
        // 65535 means no char is mapped; getUsedGlyphs, countUsedGlyphs and getGlyphBitmap all
        // rely on this marker.
        Arrays.fill( glyphToChar, 65535 );
    }

    /**
     * Get the char mapped to the given glyph
     *
     * @param mappedGlyph
     *            the glyph
     * @return the char or 0 if none is mapped
     */
    public char getCharAt( int mappedGlyph )
    {
        int codepoint = getFont().getCharMapping( mappedGlyph );
        // 65535 from the char mapping is reported as 0, meaning no char.
        if( codepoint == 65535 )
        {
            codepoint = 0;
        }
        return (char)codepoint;
    }

    /**
     * Gets a bool array of glyphs that are used by this font
     *
     * @return boolean array of glyphs used marked true
     */
    protected boolean[] getUsedGlyphs()
    {
        boolean[] usedGlyphs = null;
        usedGlyphs = new boolean[glyphToChar.length];
        for( int i = 0; i < glyphToChar.length; i++ )
        {
            usedGlyphs[i] = glyphToChar[i] != 65535;
        }
        return usedGlyphs;
    }

    /**
     * Get Table tags to be used for this font final data
     *
     * @return array of tags
     */
    String[] getTableNames()
    {
        if( getFont().getParser().isType1() )
        {
            // Type1 based fonts use CFF table sets; subsetting picks the smaller table lists.
            return subset ? cffSubsetTableTags : cffFullTableTags;
        }
        return subset ? subsetTableTags : fullTableTags;

    }

    /**
     * extract offset for specified table
     *
     * @param tableIndex
     *            the table index
     * @return the byte offset of the specified table
     * @throws IOException
     *             if table not found
     */
    public int getTableOffset( int tableIndex ) throws IOException
    {
        TrueTypeFontData font = getFont();
        int[][] offsets = font.getParser().getTableOffsets();
        // -1 in the offset table marks a table missing from this font.
        int tableOffset = offsets[font.fontIndex][tableIndex];
        if( tableOffset == -1 )
        {
            throw new IOException( "Table not found " + font.fontIndex + " : " + tableIndex );
        }
        return tableOffset;
    }

    /**
     * Extract length for specified table
     *
     * @param tableIndex
     *            the table index
     * @return returns length of specified table in bytes
     * @throws IOException
     *             if index not found
     */
    public int getTableLength( int tableIndex ) throws IOException
    {
        TrueTypeFontData font = getFont();
        int fontIndex = font.getFontIndex();
        if( font.getParser().getTableOffsets()[fontIndex][tableIndex] != -1 )
        {
            return font.getParser().getTableLengths()[fontIndex][tableIndex];
        }
        throw new IOException( "Table not found " + font.fontIndex + " : " + tableIndex );
    }

    /**{@inheritDoc}*/
    @Override
    protected void onGlyphMapped( int codepoint, int mappedGlyph )
    {
        // Records the codepoint that first pulled this glyph into use; a later mapping to the same
        // glyph overwrites it.
        glyphToChar[mappedGlyph] = codepoint;
    }

    /**
     * Helper to write a 16bit integer to a byte buffer
     *
     * @param buffer
     *            to write to
     * @param pos
     *            offset into buffer
     * @param value
     *            to write at offset
     * @return pos of next byte to write
     */
    int putShort( byte[] buffer, int pos, int value )
    {
        int newPos = pos;
        buffer[newPos++] = (byte)( value >> 8 );
        buffer[newPos++] = (byte)value;
        return newPos;
    }

    /**
     * Helper to write a 32bit integer to a byte buffer
     *
     * @param buffer
     *            to write to
     * @param pos
     *            offset into buffer
     * @param value
     *            to write at offset
     * @return pos of next byte to write
     */
    int putInt( byte[] buffer, int pos, int value )
    {
        int newPos = pos;
        buffer[newPos++] = (byte)( value >> 24 );
        buffer[newPos++] = (byte)( value >> 16 );
        buffer[newPos++] = (byte)( value >> 8 );
        buffer[newPos++] = (byte)value;
        return newPos;
    }

    /**
     * Helper to write a 16bit integer to the output buffer
     *
     * @param value
     *            16bit integer
     */
    void writeShort( int value )
    {
        outputBuffer[outputPos++] = (byte)( value >> 8 );
        outputBuffer[outputPos++] = (byte)value;
    }

    /**
     * Helper to write a 32bit integer to the output buffer
     *
     * @param value
     *            32bit integer
     */
    void writeInt( int value )
    {
        outputBuffer[outputPos++] = (byte)( value >> 24 );
        outputBuffer[outputPos++] = (byte)( value >> 16 );
        outputBuffer[outputPos++] = (byte)( value >> 8 );
        outputBuffer[outputPos++] = (byte)value;
    }

    /**
     * Helper to write a String to the output buffer
     *
     * @param value
     *            String to write
     */
    void writeString( String value )
    {
        byte[] encoded = FontUtils.getBytes( value );
        System.arraycopy( encoded, 0, outputBuffer, outputPos, encoded.length );
        outputPos += encoded.length;
    }

    /**
     * Calculates the checksum for a certain table
     *
     * @param buffer
     *            the table
     * @return the checksum
     */
    int computeChecksum( byte[] buffer )
    {
        int checksum = 0;
        int b3 = 0;
        int b2 = 0;
        int b1 = 0;
        int b0 = 0;
        int pos = 0;
        for( int i = 0; i < buffer.length / 4; i++ )
        {
            b0 += buffer[pos++] & 0xff;
            b1 += buffer[pos++] & 0xff;
            b2 += buffer[pos++] & 0xff;
            b3 += buffer[pos++] & 0xff;
        }
        // The four byte lanes are summed separately and shifted only once at the end; int overflow
        // wraps, which matches a sum modulo 2^32. Trailing bytes beyond a multiple of four are
        // ignored.
        checksum += b3 + ( b2 << 8 ) + ( b1 << 16 ) + ( b0 << 24 );
        return checksum;
    }

    /**
     * Compress buffer
     */
    public void compress()
    {
        // Replaces the output buffer with the deflated bytes of the whole buffer.
        outputBuffer = deflate( outputBuffer, outputBuffer.length );
    }

    /**
     * Deflate the given array and return the deflated data.
     *
     * @param buffer
     *            the data
     * @param len
     *            length
     * @return the deflated data or the original data if the deflate fails.
     */
    public static byte[] deflate( byte[] buffer, int len )
    {
        MemoryStream os = new MemoryStream();
        try
        {
            Deflater def = new Deflater();
            DeflaterOutputStream dos = new DeflaterOutputStream( os, def );
            dos.write( buffer, 0, len );
            // close finishes the deflate stream and flushes it; end then frees the native deflater
            // memory.
            dos.close();
            def.end();
            return os.toByteArray();
        }
        catch( Throwable ex )
        {
            LogManager.getApplicationLogger().error( "font compress failed because of exception:" );
            LogManager.getApplicationLogger().error( ex );
        }
        // On any failure the input array is returned as it is, so callers cannot tell from the
        // result whether it was compressed.
        return buffer;
    }

    /**
     * Counts the used glyphs (used by this font)
     * 
     * @return number of used glyphs
     */
    public int countUsedGlyphs()
    {
        int count = 0;
        for( int i = 0; i < glyphToChar.length; i++ )
        {
            if( glyphToChar[i] != 65535 )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Get the glyph index of a char
     *
     * @param codepoint
     *            the char
     * @return the glyph index
     */
    public int getGlyphIndex( char codepoint )
    {
        return getFont().mapChar( codepoint );
    }

    /**
     * @return integer array of used glyph mapped to chars
     */
    public int[] getGlyphMap()
    {
        return glyphToChar;
    }

    /**
     * @return memory stream of glyphs bits as bitmap where each glyphs = 0 or 1 is presented by corresponding bit.
     */
    public MemoryStream getGlyphBitmap()
    {
        boolean hasValue = false;
        int maxIndex = glyphToChar.length - 1;
        for( int i = maxIndex; i >= 0; i-- )
        {
            if( glyphToChar[i] != 65535 )
            {
                hasValue = true;
                maxIndex = i;
                break;
            }
        }

        byte[] bitmasks;
        if( hasValue )
        {
            // One bit per glyph up to the highest used one, most significant bit first; e.g.
            // maxIndex 9 gives 2 bytes, glyph 9 sets 0x40 in byte 1.
            bitmasks = new byte[(maxIndex / 8) + 1];

            for( int i = 0; i <= maxIndex; i++ )
            {
                // With bitmap format 4 every glyph up to the highest used one is marked, not only
                // the used ones.
                if( getBitmapFormat() == 4 || glyphToChar[i] != 65535 )
                {
                    int index = i / 8;
                    int ind = i % 8;
                    bitmasks[index] |= bitMasks[ind];
                }
            }
        }
        else
        {
            // empty set
            bitmasks = new byte[1];
            // With no glyph used, a single byte with only glyph 0 set is written, so the bitmap is
            // never empty.
            bitmasks[0] = bitMasks[0];
        }

        MemoryStream glyphs = new MemoryStream( bitmasks.length );
        glyphs.write( bitmasks );

        return glyphs;
    }

    /**
     * Get the format of the glyph bitmap
     *
     * @return The bitmap format
     */
    public static int getBitmapFormat()
    {
        return formatVersion;
    }

    /**
     * This method writes all truetype tables in the selected font to the output buffer.
     *
     * @param ios
     *            the stream
     * @throws IOException
     *             if the data cannot be read
     */
    protected void writeTables( RandomAccessFile ios ) throws IOException
    {
        TrueTypeFontParser parser = getFont().getParser();

        int fontIndex = getFont().fontIndex;

        int tableCount = parser.getTableTags()[fontIndex].length;
        int[] tableLengths = parser.getTableLengths()[fontIndex];
        int[] tableOffsets = parser.getTableOffsets()[fontIndex];
        int[] tableChecksums = parser.getTableChecksums()[fontIndex];
        if( tableCount > 0xFFFF || tableLengths.length < tableCount || tableOffsets.length < tableCount || tableChecksums.length < tableCount )
        {
            throw new IOException( "Invalid table directory " + fontIndex + " : " + tableCount );
        }
        long fileLength = ios.length();
        long size = 0;
        for( int i = 0; i < tableCount; i++ )
        {
            int len = tableLengths[i];
            int off = tableOffsets[i];
            // Checks each table against the file length before anything is allocated, so a corrupt
            // directory cannot cause a read past the end or a huge buffer.
            if( len < 0 || off < 0 || (long)off + len > fileLength )
            {
                throw new IOException( "Invalid table " + fontIndex + " : " + i );
            }
            // Each table is padded to a 4 byte boundary, e.g. a length of 5 takes 8 bytes.
            size += ( ( len + 3L ) & ~3L );
        }
        // Adds the 12 byte header plus 16 bytes per directory entry; summed in long so the
        // Integer.MAX_VALUE check can catch an overflow.
        size += 16L * tableCount + 12;
        if( size > Integer.MAX_VALUE )
        {
            throw new IOException( "Invalid table directory " + fontIndex + " : " + tableCount );
        }
        outputBuffer = new byte[(int)size];
        outputPos = 0;

        // Table data starts right after the directory; this offset is written into each entry and
        // grows by the padded length.
        int offset = 12 + tableCount * 16;

        // 0x00010000 is the TrueType sfnt version written in the header.
        writeInt( 0x00010000 );

        writeShort( tableCount );

        // entrySelector is floor(log2(tableCount)); the table covers counts up to 36, larger
        // counts use the leading zero count, e.g. 13 tables gives 3.
        int log2 = tableCount < entrySelectorTable.length ? entrySelectorTable[tableCount] : 31 - Integer.numberOfLeadingZeros( tableCount );
        // searchRange is the largest power of two not above tableCount, times 16; for 13 tables
        // 8*16=128, and rangeShift is (13-8)*16=80.
        writeShort( ( 1 << log2 ) * 16 );

        writeShort( log2 );

        writeShort( ( tableCount - ( 1 << log2 ) ) * 16 );

        for( int i = 0; i < tableCount; i++ )
        {
            String tag = parser.getTableTags()[fontIndex][i];

            // Tags are four characters; the encoded bytes must be exactly four or every later
            // directory entry shifts.
            writeString( tag );

            int ch = parser.getTableChecksums()[fontIndex][i];
            writeInt( ch );

            int len = parser.getTableLengths()[fontIndex][i];
            writeInt( offset );
            writeInt( len );

            offset += ( len + 3 ) & ~3;
        }
        for( int i = 0; i < tableCount; i++ )
        {
            int tableOffset = parser.getTableOffsets()[fontIndex][i];

            int tableLen = parser.getTableLengths()[fontIndex][i];
            // Padding bytes stay zero because the buffer is freshly allocated and only tableLen
            // bytes are copied into it.
            copyTableData( ios, tableOffset, tableLen, outputBuffer, outputPos );

            outputPos += ( tableLen + 3 ) & ~3;
        }
    }

    /**
     *
     * @return the output buffer data
     */
    protected byte[] getData()
    {
        return outputBuffer;
    }

    /**
     *
     * @param buf_pred
     *            the data to set
     */
    protected void setData( byte[] buf_pred )
    {
        outputBuffer = buf_pred;
    }

    /**
     * Gets the base font name
     *
     * @return font name
     */
    public String getBaseFontName()
    {
        return fontName;
    }

    /**
     * Sets the base font name
     * 
     * @param fontName
     *            name
     */
    public void setFontName( String fontName )
    {
        this.fontName = fontName;
    }

    /**
     * This method copies a given source range from the stream to a given target in memory.
     *
     * @param ios
     *            the stream to read from
     * @param pos
     *            starting position of the table
     * @param size
     *            size of the table
     * @param buf
     *            target buffer
     * @param targetPos
     *            current write position of the buffer
     * @throws IOException
     *             if the data cannot be read
     */
    void copyTableData( RandomAccessFile ios, int pos, int size, byte[] buf, int targetPos ) throws IOException
    {
        ios.seek( pos );
        // A single read call may return fewer bytes than requested; any unread rest of the table
        // stays zero.
        ios.read( buf, targetPos, size );
    }
}
