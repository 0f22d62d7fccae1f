/*
 * Builds an in-memory TrueType font for one face of a font file, reading the face's tables from
 * its file path. toBytes opens the file and copies the face's table checksums and lengths. It then
 * either hands the open file to writeFontFile(RandomAccessFile), or, when the face is flagged as
 * subset, runs buildSubsetTables, which rebuilds the glyf and loca tables and writes them into the
 * inherited data buffer together with a generated name table. The helpers share the open fontFile,
 * locaOffsets and the copied checksum and length arrays, so they only work during a toBytes call
 * and in this order: loca offsets first, then glyph marking, glyf, loca, and finally the file
 * layout.
 */
package com.inet.font.truetype;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Builds a new truetype font file that contains only the subset of the used
 * glyphs of a truetype font. This is done with reducing the glyf table to used
 * indexes of the glyfs. The glyf with index 0 is always kept.
 */
public class TrueTypeSubsetter extends TrueTypeSubsetFont
{
    /**
     * True when the head table selects 16-bit loca entries, which hold half the byte offset;
     * values read are doubled and values written are halved.
     */
    private boolean shortLoca;

    /**
     * Byte offsets of each glyph in the original glyf table: glyph i spans from entry i to entry
     * i+1. Filled by loadGlyphOffsets and cleared at the end of toBytes.
     */
    private int[] locaOffsets;

    /**
     * Unpadded byte length of the rebuilt glyf table, stored in tableLengths by buildSubsetTables.
     */
    private int glyfTableLength;

    /**
     * Opened read-only in toBytes and closed in its finally block; every helper seeks in it, so
     * none of them can run outside toBytes.
     */
    private RandomAccessFile fontFile;

    /**
     * Per-call copy of the face's checksums, so that entries replaced for rebuilt tables never
     * change the arrays held by the font data.
     */
    private int[] tableChecksums;

    private int[] tableLengths;

    /**
     * Unpadded length of the rebuilt loca table, set by buildLocaTable.
     */
    private int locaTableLength;

    public TrueTypeSubsetter( TrueTypeFont3 font )
    {
        super( font );
    }

    /**
     * Generates a new font in TrueType format that is optimized to get a minimal
     * file size.
     *
     * @param compress
     *            compresses the generated font data
     * @param subset
     *            generates a subset for all used glyfs based on the written
     *            string to the unicode char table
     * @return generated font data
     * @throws IOException
     *             if the font file can not be read
     * @throws IllegalStateException
     *             if the font can not be generated
     */
    @Override
    public byte[] toBytes( boolean compress, boolean subset ) throws IOException,
            IllegalStateException
    {
        super.setSubset( subset );
        byte[] content;
        try
        {
            TrueTypeFont3 font = getFontData();
            TrueTypeFont fontData = font.getFontData();

            String fontPath = fontData.getFontPath();

            fontFile = new RandomAccessFile( fontPath, "r" );
            // Cloned because buildSubsetTables and writeFontFile overwrite entries for the glyf,
            // loca, name and hhea tables.
            tableChecksums = fontData.getTableChecksums()[font.fontIndex].clone();
            tableLengths = fontData.getTableLengths()[font.fontIndex].clone();
            // The branch follows the face's own subset flag, set by markEmbedded; the subset
            // argument only reaches setSubset.
            if( font.isSubset() )
            {
                buildSubsetTables();
            }
            else
            {
                writeFontFile( fontFile );
            }
            if( compress )
            {
                compressData();
            }
            dataOffset = 0;
        }
        catch( IOException e )
        {
            // IOExceptions pass through unchanged; every other failure is wrapped in an
            // IllegalStateException, as the signature promises.
            throw e;
        }
        catch( Throwable e )
        {
            throw new IllegalStateException( e );
        }
        finally
        {
            try
            {
                fontFile.close();
                fontFile = null;
            }
            catch( Throwable e )
            {
            }
        }
        // Hands the built bytes to the caller and drops the buffer and loca offsets so the
        // instance does not keep them.
        content = data;
        data = null;
        locaOffsets = null;
        return content;
    }

    /**
     * Build new tables for subsetting
     */
    @SuppressWarnings("resource")
    private void buildSubsetTables() throws IOException
    {
        // Must run first, because markComponentGlyphs and buildGlyfTable read locaOffsets.
        loadGlyphOffsets();
        boolean[] used = getMappedFlags();
        // Without usage flags nothing is written and the method returns early.
        if( used == null )
        {
            LogManager.getApplicationLogger().error( "can not create glyph used" );
            return;
        }
        markUsedGlyphs( used );
        // Same length as locaOffsets: one new offset per glyph plus the trailing end offset.
        int[] offsets = new int[locaOffsets.length];
        byte[] glyfData = buildGlyfTable( used, offsets );

        // The checksum covers the padded glyf bytes, while the recorded length stays unpadded.
        tableChecksums[getFontData().getFontData().getGlyfIndexes()[getFontData().fontIndex]] = calcChecksum( glyfData );
        tableLengths[getFontData().getFontData().getGlyfIndexes()[getFontData().fontIndex]] = glyfTableLength;
        byte[] locaData = buildLocaTable( offsets );
        tableChecksums[getFontData().getFontData().getLocaIndexes()[getFontData().fontIndex]] = calcChecksum( locaData );
        tableLengths[getFontData().getFontData().getLocaIndexes()[getFontData().fontIndex]] = locaTableLength;
        writeFontFile( glyfData, locaData );
    }

    /**
     * Mark all glyfs that are reused by other glyphs also as used.
     *
     * @param used
     *            flag for each used glyfs
     */
    private void markUsedGlyphs( boolean[] used ) throws IOException
    {
        int glyfIndex = getFontData().getFontData().getGlyfIndexes()[getFontData().fontIndex];
        if( glyfIndex == -1 || getTableOffset( glyfIndex ) == -1 )
        {
            throw new IOException( "table glyph not found" );
        }
        // Glyph 0 is always kept, even when no mapped character uses it.
        used[0] = true;
        // Components found here are marked and expanded at once, so a component with a higher
        // index is already complete when the loop reaches it.
        for( int glyph = 1; glyph < used.length; glyph++ )
        {
            if( used[glyph] )
            {
                markComponentGlyphs( glyph, used );
            }
        }
    }

    /**
     * Marks the components of a composite glyph as used.
     */
    private void markComponentGlyphs( int glyph, boolean[] used ) throws IOException
    {
        int start = locaOffsets[glyph];
        int end = locaOffsets[glyph + 1];
        // Equal offsets mean an empty glyph with no outline, so there is nothing to read.
        if( start == end )
        {
            return;
        }
        int glyfIndex = getFontData().getFontData().getGlyfIndexes()[getFontData().fontIndex];
        int glyfPos;
        if( glyfIndex == -1 || (glyfPos = getTableOffset( glyfIndex )) == -1 )
        {
            throw new IOException( "Table glyph not found" );
        }
        fontFile.seek( glyfPos + start );
        // A negative contour count marks a composite glyph; simple glyphs have no components and
        // end the walk.
        int numContours = fontFile.readShort();
        if( numContours >= 0 )
        {
            return;
        }
        // The bounding box is four 16-bit values: xMin, yMin, xMax, yMax.
        fontFile.skipBytes( 8 ); // skip bbox
        while( true )
        {
            // Each component record begins with its flags and the index of the glyph it reuses.
            int flags = fontFile.readUnsignedShort();
            int cGlyph = fontFile.readUnsignedShort();
            boolean expand = false;
            // An index beyond the flag array is caught and logged; expand stays false, so that
            // component is not followed.
            try
            {
                expand = !used[cGlyph];
                used[cGlyph] = true;
            }
            catch( Throwable e )
            {
                LogManager.getApplicationLogger().info( "cGlyph= " + cGlyph + " lenght=" + used.length );
            }
            // Only newly marked glyphs are expanded, which ends recursion on repeated or cyclic
            // references; the file pointer is saved and restored because the recursive call seeks
            // elsewhere.
            if( expand )
            {
                long pos = fontFile.getFilePointer();
                markComponentGlyphs( cGlyph, used );
                fontFile.seek( pos );
            }
            if( (flags & 0x0020) == 0 )
            { // no MORE_COMPONENTS
                break;
            }
            // Skips the arguments and any transform to reach the next record. Argument words take
            // 4 bytes, otherwise 2; a single scale adds 2, an x and y scale 4, a 2x2 matrix 8. For
            // example, flags 0x0029 give 4 + 2 = 6 bytes.
            int skip;
            if( (flags & 0x0001) != 0 )
            { // ARG_1_AND_2_ARE_WORDS
                skip = 4;
            }
            else
            {
                skip = 2;
            }
            if( (flags & 0x0008) != 0 )
            { // WE_HAVE_A_SCALE
                skip += 2;
            }
            else if( (flags & 0x0040) != 0 )
            { // WE_HAVE_AN_X_AND_Y_SCALE
                skip += 4;
            }
            if( (flags & 0x0080) != 0 )
            { // WE_HAVE_A_TWO_BY_TWO
                skip += 8;
            }
            fontFile.skipBytes( skip );
        }
    }

    /**
     * Read all glyph offsets from the loca table.
     */
    @SuppressWarnings("resource")
    private void loadGlyphOffsets() throws IOException
    {
        int headIndex = getFontData().getFontData().getHeadIndexes()[getFontData().fontIndex];
        int headPos;
        if( headIndex == -1 || (headPos = getTableOffset( headIndex )) == -1 )
        {
            throw new IOException( "Table head not found" );
        }
        // Reads the 16-bit value at byte 51 of the head table; zero selects short loca offsets.
        fontFile.seek( headPos + 32 + 16 + 3 ); // loca format, 0 means short offsets
        shortLoca = fontFile.readUnsignedShort() == 0;
        int locaIndex = getFontData().getFontData().getLocaIndexes()[getFontData().fontIndex];
        int locaPos;
        if( locaIndex == -1 || (locaPos = getTableOffset( locaIndex )) == -1 )
        {
            throw new IOException( "Table loca not found" );
        }
        fontFile.seek( locaPos );
        int locaLength = getTableLength( locaIndex );
        int glyphLimit = getFontData().getGlyphLimit();
        if( shortLoca )
        {
            // The loca table holds one more entry than there are glyphs, so the count is capped at
            // numGlyphs + 1; with 1000 glyphs at most 1001 entries are read.
            int entries = locaLength / 2;
            if( entries > glyphLimit + 1 )
            {
                LogManager.getApplicationLogger().info( "entries number " + entries + " corrected through " + (glyphLimit + 1) );
                entries = glyphLimit + 1;
            }
            locaOffsets = new int[entries];
            for( int index = 0; index < entries; index++ )
            {
                // Short entries store half the offset: a stored 0x0120 becomes byte offset 576.
                locaOffsets[index] = fontFile.readUnsignedShort() * 2;
            }
        }
        else
        {
            int entries = locaLength / 4;
            if( entries > glyphLimit + 1 )
            {
                LogManager.getApplicationLogger().info( "entries number " + entries + " corrected through " + (glyphLimit + 1) );
                entries = glyphLimit + 1;
            }
            locaOffsets = new int[entries];
            for( int index = 0; index < entries; index++ )
            {
                locaOffsets[index] = fontFile.readInt();
            }
        }
    }

    /**
     * Builds a new glyf table that contains only the used glyfs.
     * 
     * @param mappedFlags
     *            flags for all glyfs that are used
     * @param offsets
     *            reference object that accepts all glyf index offsets
     * @return bytes of the new table
     */
    @SuppressWarnings("resource")
    private byte[] buildGlyfTable( boolean[] mappedFlags, int[] offsets ) throws IOException
    {
        int total = 0;
        int glyfIndex = getFontData().getFontData().getGlyfIndexes()[getFontData().fontIndex];
        int glyfPos;
        if( glyfIndex == -1 || (glyfPos = getTableOffset( glyfIndex )) == -1 )
        {
            throw new IOException( "Table glyph not found" );
        }
        MemoryStream stream = new MemoryStream();
        // Each glyph's new offset is the running total before its bytes, so unused glyphs get
        // zero-length entries. With sizes 40 (used), 60 (unused) and 20 (used), the offsets become
        // 0, 40, 40, 60.
        for( int glyphIndex = 0; glyphIndex < offsets.length - 1; glyphIndex++ )
        {
            offsets[glyphIndex] = total;
            if( mappedFlags[glyphIndex] )
            {
                int start = locaOffsets[glyphIndex];
                int size = locaOffsets[glyphIndex + 1] - start;
                if( size > 0 )
                {
                    int pos = glyfPos + start;
                    byte[] glyph = new byte[size];
                    fontFile.seek( pos );
                    fontFile.read( glyph );
                    stream.write( glyph );
                    total += size;
                }
            }
        }
        // The last entry closes the final glyph. With short loca every original offset is even, so
        // all sizes and totals stay even and can be halved exactly.
        offsets[offsets.length - 1] = total;
        glyfTableLength = total;

        // align table
        int remainder = total % 4;

        // Pads the table to a 4-byte boundary: a total of 62 gets 2 zero bytes, while
        // glyfTableLength stays 62.
        if( remainder != 0 )
        {
            for( int padIndex = 0; padIndex < 4 - remainder; padIndex++ )
            {
                stream.write( 0 );
            }
        }
        return stream.toByteArray();
    }

    /**
     * Writes the font with the new glyf, loca and name tables to the data buffer of this class.
     *
     * @param glyfData
     *            the new glyf table
     * @param locaData
     *            the new loca table
     */
    @SuppressWarnings("resource")
    private void writeFontFile( byte[] glyfData, byte[] locaData ) throws IOException
    {
        String[] tags = getTableTags();
        int tableCount = 0;
        int i;
        int size = 0;
        // When isSubset() is true, the first tag is left out of the written font; the same start
        // index is used in all three loops.
        int j = isSubset() ? 1 : 0;
        int tocSize = 0;
        byte[] nName = buildNameTable();
        int[] tableIndexes = getFontData().getFontData().getTableIndexes()[getFontData().fontIndex];
        // determine number of tables and overall size
        for( i = j; i < tags.length; i++ )
        {
            final String tag = tags[i];
            int tableIndex = tableIndexes[i];
            if( tableIndex == -1 )
            {
                LogManager.getApplicationLogger().info( "table " + tag + " not found" );
                continue;
            }
            // For the rebuilt tables the length becomes the byte length of the new content. The
            // tags are expected at positions 3, 7 and 10, and a mismatch is only logged.
            if( getFontData().subset )
            {
                switch( tag )
                {
                case "glyf" :
                    tableLengths[tableIndex] = glyfData.length;
                    if( i != 3 )
                    {
                        LogManager.getApplicationLogger().info( "error in table order i=" + i );
                    }
                    break;
                case "loca" :
                    tableLengths[tableIndex] = locaData.length;
                    if( i != 7 )
                    {
                        LogManager.getApplicationLogger().info( "error in table order i=" + i );
                    }
                    break;
                case "name" :
                    if( i != 10 )
                    {
                        LogManager.getApplicationLogger().info( "error in table order i=" + i );
                    }
                    tableLengths[tableIndex] = nName.length;
                    break;
                }
            }
            // Each table is rounded up to a multiple of 4 bytes, so a length of 61 counts as 64.
            tableCount++;
            // align table to 32-bit word
            size += (tableLengths[tableIndex] + 0x03) & ~0x03;
        }

        // prepare buffer
        tocSize += 12 + 16 * tableCount;
        // The directory is a 12-byte header plus one 16-byte record per table; 10 tables give 172
        // bytes before the first table.
        data = new byte[size + tocSize];
        dataOffset = 0;

        // write header
        putInt( 0x00010000 ); // version 1.0
        putShort( tableCount );
        // With 10 tables and a searchLog of 3, this writes a search range of 128, an entry
        // selector of 3 and a range shift of 32.
        int searchLog = TABLE_COUNT_LOG2[tableCount];
        putShort( (1 << searchLog) * 16 ); // search range
        putShort( searchLog ); // entry selector
        putShort( (tableCount - (1 << searchLog)) * 16 ); // range shift

        // write table infos
        int dataOff = tocSize;
        for( i = isSubset() ? 1 : 0; i < tags.length; i++ )
        {
            final String tag = tags[i];
            int tableIndex = tableIndexes[i];
            if( tableIndex == -1 )
            {
                continue;
            }
            putTag( tag );
            putInt( tableChecksums[tableIndex] ); // checksum
            int tableLength = tableLengths[tableIndex];
            putInt( dataOff ); // offset
            putInt( tableLength ); // length
            // The offsets advance with the same 4-byte rounding as the size loop, so each record
            // points where the third loop writes its table.
            dataOff += (tableLength + 0x03) & ~0x03;
        }

        // write tables
        for( i = isSubset() ? 1 : 0; i < tags.length; i++ )
        {
            final String tag = tags[i];
            int tableIndex = tableIndexes[i];
            if( tableIndex == -1 )
            {
                continue;
            }
            // Content is set only for the rebuilt tables; every other table is copied from the
            // file at its original offset and length.
            byte[] content = null;
            if( getFontData().subset )
            {
                switch( tag )
                {
                case "glyf" :
                    content = glyfData;
                    break;
                case "loca" :
                    content = locaData;
                    break;
                case "name" :
                    content = nName;
                    break;
                }
            }
            int length;

            if( content != null )
            {
                length = content.length;
                System.arraycopy( content, 0, data, dataOffset, content.length );
            }
            else
            {
                int tableOffset = getFontData().getFontData().getTableOffsets()[getFontData().fontIndex][tableIndex];
                length = getFontData().getFontData().getTableLengths()[getFontData().fontIndex][tableIndex];
                fontFile.seek( tableOffset );
                // Bytes 4 to 9 of hhea are the ascender, descender and line gap as big-endian
                // 16-bit values. The descender is negated back because getHheaDescender returns
                // the negated value.
                if( getFontData().hasHheaMetrics() && tag.equals( "hhea" ) )
                {
                    // replace ascender, descender and line gap of the hhea table
                    byte[] bytes = new byte[length];
                    fontFile.read( bytes, 0, length );

                    int ascender = getFontData().getHheaAscender();
                    int descender = -getFontData().getHheaDescender();
                    int linegap = getFontData().getHheaLineGap();
                    bytes[4] = (byte)( ascender >> 8 & 0xFF );
                    bytes[5] = (byte)( ascender & 0xFF );
                    bytes[6] = (byte)( descender >> 8 & 0xFF );
                    bytes[7] = (byte)( descender & 0xFF );
                    bytes[8] = (byte)( linegap >> 8 & 0xFF );
                    bytes[9] = (byte)( linegap & 0xFF );

                    System.arraycopy( bytes, 0, data, dataOffset, length );
                    tableChecksums[getFontData().getFontData().getHheaIndexes()[getFontData().fontIndex]] = calcChecksum( bytes );
                }
                else
                {
                    fontFile.read( data, dataOffset, length );
                }
            }
            // Advances by the padded length; the padding bytes stay zero from the newly allocated
            // buffer.
            dataOffset += (length + 0x03) & ~0x03;
        }
    }

    /**
     * Builds the new name table. The name is the font name followed by a hash code of the
     * used characters.
     * 
     * @return bytes of the new table
     */
    private byte[] buildNameTable()
    {
        MemoryStream stream = new MemoryStream();
        // Hashes every character map entry other than 0xFFFF, in the manner of String.hashCode, so
        // different character sets give different names. Entries 65 and 66 give 31*65+66 = 2081,
        // appended as "821".
        int hash = 0;
        for( int charIndex = 0; charIndex < charMap.length; charIndex++ )
        {
            if( charMap[charIndex] != 0xFFFF )
            {
                hash = 31 * hash + charMap[charIndex];
            }
        }
        String s = getFontName() + Integer.toHexString( hash );
        // Characters are stored as big-endian UTF-16, two bytes each.
        int nameLength = s.length() * 2;
        byte[] nameBytes = new byte[nameLength];
        int byteIndex = 0;
        for( int charPos = 0; charPos < s.length(); charPos++ )
        {
            char c = s.charAt( charPos );
            nameBytes[byteIndex++] = (byte)(c >> 8);
            nameBytes[byteIndex++] = (byte)c;
        }
        // Writes 14 records with name IDs 0 to 13; the string storage starts at 6 + 14*12 = 174.
        int recordCount = 14;
        stream.writeShort( 0 ); /* format selector */
        stream.writeShort( recordCount );
        stream.writeShort( 6 + recordCount * 12 ); /* offset to the string storage */
        int offset = 0;
        for( int recordIndex = 0; recordIndex < recordCount; recordIndex++ )
        {
            stream.writeShort( 3 ); /* PlatformID: Windows=3 */
            stream.writeShort( 1 ); /* encodingID: Unicode BMP=1 */
            stream.writeShort( 1033 ); /* languageID: US */
            stream.writeShort( recordIndex ); /* nameID */
            stream.writeShort( nameLength ); /* length of name */
            stream.writeShort( offset ); /* offset of the string */
            // Each record points at its own copy of the same string, and the string is then
            // written 14 times in record order.
            offset += nameLength;
        }
        for( int recordIndex = 0; recordIndex < recordCount; recordIndex++ )
        {
            stream.write( nameBytes );
        }
        return stream.toByteArray();
    }

    /**
     * Builds a loca table without reading the original table first
     * 
     * @param offsets
     *            list with the new glyf offsets
     * @return bytes of the new table
     */
    byte[] buildLocaTable( int[] offsets )
    {
        // Two or four bytes per offset; 1001 short offsets give a length of 2002 and a buffer
        // padded to 2004.
        if( shortLoca )
        {
            locaTableLength = offsets.length * 2;
        }
        else
        {
            locaTableLength = offsets.length * 4;
        }
        byte[] locaBytes = new byte[(locaTableLength + 0x03) & ~0x03];
        int pos = 0;
        for( int i = 0; i < offsets.length; i++ )
        {
            if( shortLoca )
            {
                // Stores half the offset for the short format, which is exact because every offset
                // is even; pos moves forward with each entry written.
                pos = writeShort( locaBytes, pos, offsets[i] / 2 );
            }
            else
            {
                pos = writeInt( locaBytes, pos, offsets[i] );
            }
        }

        return locaBytes;
    }
}
