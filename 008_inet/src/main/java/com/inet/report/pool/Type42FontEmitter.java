/*
 * Converts a TrueType font file into a PostScript composite font that holds only the glyphs for
 * the character codes the writer reports as used, and writes it to the writer. writePostScript
 * reads the glyph count from maxp and maps each used code to a glyph index through the CharIndex.
 * buildFontProgram then assembles one sfnts hex array: head is copied with checkSumAdjustment
 * cleared and later patched, glyf is rebuilt from the used glyphs plus composite components, loca
 * is recomputed, and cvt, fpgm, hhea, hmtx, maxp and prep are copied. One Type 42 subfont is
 * emitted per block of 256 codes, under a Type 0 parent that selects a subfont by the high byte.
 * The private fields shared by these steps (tableList, glyphOffsets, newLocations, usedGlyphs,
 * numGlyphs) require the order head, glyf, loca, then the remaining tables, and the file is closed
 * once writePostScript ends.
 */
package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.FontContext;
import com.inet.report.list.CharIndex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class Type42FontEmitter implements Serializable
{
    /**
     * Opened read-only by the constructor and closed in the finally block of writePostScript, so
     * each instance can emit its font once.
     */
    private RandomAccessFile       file                          = null;
    private FontContext            writer;
    /**
     * The used character codes taken from the writer; each element is read as a Number.
     */
    private Object[]               glyphIds                      = null;
    /**
     * Maps a character code to a glyph index; 0xFFFF means the code has no glyph.
     */
    private CharIndex charMap;
    /**
     * Given the same map as charMap by the constructor; each method uses it only when charMap is
     * null.
     */
    private CharIndex fallbackCharMap;
    private String                 fontName;
    private PageLayout2 fontData    = null;
    private FontCollection fontTables = null;
    /**
     * Glyph index for each entry of glyphIds; index 0 of the array stays 0 when a CharIndex is
     * used, so it names the .notdef glyph.
     */
    private int[]                                                          glyphIndexes                 = null;
    /**
     * Indexed by the glyph code taken from glyphIds, each filled entry holds the four hex digits
     * of the high byte of the block start followed by the low byte within the block.
     */
    protected String[]                                                     glyphNames;

    /**
     * One entry of the sfnts table directory; length is the unpadded byte count (the padded total
     * for glyf), and data is null for glyf because glyphs are streamed straight from the file.
     */
    class TrueTypeTable
    {
        int    tag;
        int    checksum;
        int    offset;
        int    length;
        byte[] data;

        TrueTypeTable( String tag, int checksum, int offset, byte data[], int length )
        {
            char[] tagBase = tag.toCharArray();
            // Packs the four tag characters big-endian, so "head" becomes 0x68656164.
            this.tag = (tagBase[0] & 0xFF) << 24 | (tagBase[1] & 0xFF) << 16 | (tagBase[2] & 0xFF) << 8 | (tagBase[3] & 0xFF);
            this.checksum = checksum;
            this.offset = offset;
            this.data = data;
            this.length = length;
        }
    }

    /**
     * Records the font source, opens the file and fetches the used characters; nothing is read
     * from the file until writePostScript runs.
     */
    public Type42FontEmitter( PageLayout2 fontData, String filename, String fontName, CharIndex charMap, FontContext writer ) throws IOException
    {
        this.fontData = fontData;
        this.file = new RandomAccessFile( filename, "r" );
        this.fontName = fontName;
        this.charMap = charMap;
        this.fallbackCharMap = charMap;
        this.fontTables = fontData.tables;
        this.writer = writer;
        this.glyphIds = writer.getUsedCharacters();
    }

    /**
     * Reads the glyph count, maps used codes to glyphs, builds the sfnts array and the subfonts,
     * and writes the whole program; it always returns null.
     */
    protected String writePostScript() throws IOException
    {
        try
        {
        int tableIndex = fontData.tableIndex;
        int tableLength;
        int tableOffset = -1;
        numGlyphs = 0;
        tableLength = -1;
        tableOffset = tableLength;
        int index = fontTables.maxpIndex[tableIndex];
        if( index >= 0 )
        {
            tableOffset = -1;
            tableOffset = fontTables.tableOffsets[tableIndex][index];
            if( tableOffset >= 0 )
            {
                // numGlyphs sits at byte 4 of the maxp table, after its 4-byte version; a missing
                // maxp leaves the count at 0.
                file.seek( tableOffset + 4 );
                numGlyphs = file.readUnsignedShort();
            }
        }
        glyphIndexes = mapGlyphsToChars( numGlyphs, glyphIds );
        // Only codes that have both a glyphIds entry and a glyph below numGlyphs are encoded.
        int glyphCount = Math.min( numGlyphs, glyphIndexes.length );
        StringBuffer program = new StringBuffer();
        // Sized 65536 so any 16-bit glyph code can serve as an index.
        glyphNames = new String[65536];
        // The sfnts array must be defined before the subfonts below reference it by name.
        program.append( buildFontProgram( removeSpaces( fontName ) + "_sfnts" ) );
        // Each pass emits one Type 42 subfont covering up to 256 consecutive used codes.
        for( int i = 0; i < glyphCount; i += 256 )
        {
            program.append( "10 dict begin\n" );
            program.append( "/FontName /" + removeSpaces( fontName ) );
            // The suffix is the block number in hex; for i = 512 the subfont is named Name_02.
            program.append( "_" + toHex( (byte)(i >> 8 & 0xff) ) + " def\n" );
            program.append( "/FontType 42 def\n" );
            program.append( "/FontMatrix [1 0 0 1 0 0] def\n" );
            program.append( "/FontBBox [" + fontData.getPaddingLeft() + " " + fontData.getPaddingTop() + " " + fontData.getPaddingRight() + " " + fontData.getPaddingBottom() + "] def\n" );
            program.append( "/PaintType 0 def\n" );
            program.append( "/sfnts " );
            program.append( removeSpaces( fontName ) );
            program.append( "_sfnts def\n" );
            program.append( "/Encoding 256 array\n" );
            String unicode = toHex( (byte)(i >> 8) );
            for( int j = 0; j < 256 && i + j < glyphCount; ++j )
            {
                int gl;
                // Without a code list the position itself is used as the code.
                if( glyphIds == null )
                {
                    gl = i + j;
                }
                else
                   {
                    gl = ((Number)glyphIds[i + j]).intValue();
                }
                // Encoding slot j is named /cXX after its low byte, so j = 10 becomes /c0A.
                program.append( "dup " + j + " /c" + toHex( (byte)j ) + " put\n" );
                glyphNames[gl] = unicode + toHex( (byte)j );
            }
            program.append( "readonly def\n" );
            // 257 entries leave room for the 256 block codes plus .notdef.
            program.append( "/CharStrings 257 dict dup begin\n" );
            program.append( "/.notdef 0 def\n" );
            for( int j = 0; j < 256 && i + j < glyphCount; ++j )
            {
                // Each charstring entry of a Type 42 font is a glyph index into the sfnts glyf
                // data.
                program.append( "/c" + toHex( (byte)j ) + " " + glyphIndexes[i + j] + " def\n" );
            }
            program.append( "end readonly def\n" );
            program.append( "FontName currentdict end definefont pop\n" );
        }
        // The parent Type 0 font ties the subfonts together under the plain font name.
        program.append( "16 dict begin\n" );
        program.append( "/FontName /" + removeSpaces( fontName ) + " def\n" );
        program.append( "/FontType 0 def\n" );
        program.append( "/FontMatrix [1 0 0 1 0 0] def\n" );
        // FMapType 2 splits each two-byte code into a high byte choosing the subfont and a low
        // byte choosing the character in it.
        program.append( "/FMapType 2 def\n" );
        program.append( "/Encoding [\n" );
        // Encoding lists the block numbers 0, 1, 2 and so on, one per subfont in FDepVector order.
        for( int i = 0; i < glyphCount; i += 256 )
        {
            program.append( (i >> 8) + "\n" );
        }
        program.append( "] def\n" );
        program.append( "/FDepVector [\n" );
        for( int i = 0; i < glyphCount; i += 256 )
        {
            program.append( "/" );
            program.append( removeSpaces( fontName ) );
            program.append( "_" + toHex( (byte)(i >> 8 & 0xff) ) + " findfont\n" );
        }
        program.append( "] def\n" );
        program.append( "FontName currentdict end definefont pop\n" );
        writer.write( new String( program ) );
        return null;
        }
        finally
        {
            // Runs on success and on failure, so the file is closed even when building throws.
            file.close();
        }
    }

    /**
     * Returns the glyph index for each used code; with no CharIndex it returns the identity
     * mapping 0..numGlyphs-1 and ignores glyphIds.
     */
    private int[] mapGlyphsToChars( int numGlyphs, Object[] glyphIds )
    {
        if( this.charMap == null && this.fallbackCharMap == null )
        {
            int[] idToGid = new int[numGlyphs];
            for( int i = 0; i < numGlyphs; ++i )
            {
                idToGid[i] = i;
            }
            return idToGid;
        }
        CharIndex charMap = this.charMap == null ? this.fallbackCharMap : this.charMap;
        int[] glyphMap = new int[glyphIds.length];
        // Fonts for which hasValidTable() is true are looked up in the 0xF000 range, so code 0x41
        // is looked up as 0xF041.
        int offset = fontData.hasValidTable() ? 0xf000 : 0;
        // Starting at 1 leaves entry 0 as glyph 0.
        for( int i = 1; i < glyphMap.length; ++i )
        {
            // Once any code at or above 0xF000 is met the offset stays 0 for it and all later
            // codes.
            if( ((Number)glyphIds[i]).intValue() >= 0xf000 )
            {
                offset = 0;
            }
            char ch = charMap.get( ((Number)glyphIds[i]).intValue() + offset );
            // Codes the CharIndex cannot map fall back to glyph 0.
            if( ch == 0xFFFF )
            {
                glyphMap[i] = 0;
            }
            else
               {
                glyphMap[i] = ch;
            }
        }
        return glyphMap;
    }

    /**
     * Decides which glyphs the subset keeps, gives each a new offset in newLocations, lists them
     * in usedGlyphs, and registers a glyf entry whose checksum and padded size match the glyph
     * strings later emitted; it does nothing when no CharIndex is set.
     */
    private void buildGlyfTable() throws IOException
    {
        if( charMap == null && fallbackCharMap == null )
        {
            return;
        }
        CharIndex charIndex = charMap == null ? fallbackCharMap : charMap;
        // Fills glyphOffsets, numGlyphs and shortLocaFormat, which every later step reads.
        readLocaOffsets();
        // The glyf position from fontTables goes through getMappedIndex and is then used as a file
        // offset.
        int tableIndex = fontTables.glyfIndex[fontData.tableIndex];
        if( tableIndex != -1 )
        {
            tableIndex = fontData.getMappedIndex( tableIndex );
        }
        if( tableIndex == -1 )
        {
            throw new RuntimeException( "Table glyph not found" );
        }
        int[] codeToGlyph = new int[65536];
        codeToGlyph[0] = 0;
        for( int i = 1; i < codeToGlyph.length; ++i )
        {
            codeToGlyph[i] = -1;
        }
        for( int i = 0; i < glyphIds.length; ++i )
        {
            char ch = charIndex.get( ((Number)glyphIds[i]).intValue() );
            if( ch != 0xFFFF )
            {
                codeToGlyph[((Integer)glyphIds[i]).intValue()] = ch;
            }
        }
        // One flag per loca entry, so the final slot is the end sentinel rather than a glyph.
        boolean[] usedGlyphs = new boolean[glyphOffsets.length];
        for( int i = 0; i < glyphOffsets.length; ++i )
        {
            usedGlyphs[i] = false;
        }
        for( int i = 0; i < glyphIndexes.length; ++i )
        {
            usedGlyphs[glyphIndexes[i]] = true;
        }
        // Adds glyph 0 and the parts of composite glyphs, which the subset needs even if no code
        // maps to them.
        markReferencedGlyphs( usedGlyphs );
        int numUsed = 0;
        newLocations = new int[glyphOffsets.length];
        for( int i = 1; i < newLocations.length; ++i )
        {
            newLocations[i] = 0;
        }
        // -1 marks a kept glyph until its new offset is known in the next loop.
        for( int i = 0; i < usedGlyphs.length; ++i )
        {
            if( usedGlyphs[i] )
            {
                newLocations[i] = -1;
                ++numUsed;
            }
        }
        int checksum = 0;
        int size = 0;
        int currentOffset = 0;
        int elementNumber = 0;
        this.usedGlyphs = new int[numUsed];
        this.usedGlyphs[0] = 0;
        // Stops before the sentinel slot, which receives the end offset afterwards.
        for( int i = 0; i < newLocations.length - 1; ++i )
        {
            if( newLocations[i] == -1 )
            {
                newLocations[i] = currentOffset;
                this.usedGlyphs[elementNumber++] = i;
                int baseOffset = glyphOffsets[i];
                // Glyph length is the gap to the next loca entry; 0 marks an empty glyph such as a
                // space.
                int glyphLength = glyphOffsets[i + 1] - baseOffset;
                if( glyphLength > 0 )
                {
                    // the table length counts every glyph padded to 4 bytes
                    size += glyphLength + ((glyphLength & 3) > 0 ? 4 - (glyphLength & 3) : 0);
                    int glyfOffset = tableIndex + baseOffset;
                    byte[] glyph = new byte[glyphLength];
                    file.seek( glyfOffset );
                    file.read( glyph );
                    checksum += checksum( glyph, glyphLength );
                    currentOffset += glyphLength;
                }
            }
            else
               {
                // A dropped glyph gets the same offset as the next glyph, giving it zero length in
                // the new loca.
                newLocations[i] = currentOffset;
            }
        }
        newLocations[newLocations.length - 1] = currentOffset;
        // Slot 2 of tableList is glyf in the tag order of tableTags.
        TrueTypeTable glyfTable = new TrueTypeTable( "glyf", checksum, 0, null, size );
        tableList.setElementAt( glyfTable, 2 );
    }

    /**
     * Marks glyph 0 and every component of used composite glyphs; always returns true once the
     * glyf table is found.
     */
    private boolean markReferencedGlyphs( boolean[] usedGlyphs ) throws IOException
    {
        int tableIndex = fontTables.glyfIndex[fontData.tableIndex];
        if( tableIndex != -1 )
        {
            tableIndex = fontData.getMappedIndex( tableIndex );
        }
        if( tableIndex == -1 )
        {
            throw new RuntimeException( "table glyph not found" );
        }
        usedGlyphs[0] = true;
        // The scan runs upward in one pass, so a newly marked component is itself scanned only
        // when its index is above the current glyph.
        for( int i = 1; i < usedGlyphs.length; ++i )
        {
            if( usedGlyphs[i] )
            {
                markGlyphComponents( i, usedGlyphs );
            }
        }
        return true;
    }

    /**
     * Reads a glyph header from the file and flags each component glyph of a composite glyph as
     * used.
     */
    private void markGlyphComponents( int baseGlyph, boolean[] usedGlyphs ) throws IOException
    {
        int glyphOffset = glyphOffsets[baseGlyph];
        // Equal consecutive offsets mean an empty glyph, which has no header to read.
        if( glyphOffset == glyphOffsets[baseGlyph + 1] )
        {
            return;
        }
        int tableIndex = fontTables.glyfIndex[fontData.tableIndex];
        if( tableIndex != -1 )
        {
            tableIndex = fontData.getMappedIndex( tableIndex );
        }
        if( tableIndex == -1 )
        {
            throw new RuntimeException( "Table glyph not found" );
        }
        file.seek( tableIndex + glyphOffset );
        int numberOfContours = file.readShort();
        // A non-negative contour count is a simple glyph; only -1 style negative counts are
        // composites.
        if( numberOfContours >= 0 )
        {
            return;
        }
        // Skips xMin, yMin, xMax and yMax, two bytes each.
        file.skipBytes( 8 );
        while( true )
        {
            int flags = file.readUnsignedShort();
            int cGlyph = file.readUnsignedShort();
            try
            {
                // A component index outside the array is logged and skipped instead of stopping
                // the subset.
                usedGlyphs[cGlyph] = true;
            }
            catch( Throwable t )
            {
                BaseUtils.warning( (Object)("cGlyph= " + cGlyph + " lenght=" + usedGlyphs.length) );
            }
            // 0x20 (MORE_COMPONENTS) is set on every component record except the last.
            if( (flags & 0x20) == 0 )
            {
                break;
            }
            // Argument bytes are 4 with ARG_1_AND_2_ARE_WORDS (0x01), else 2; then 2 for one scale
            // (0x08), 4 for x/y scales (0x40), or 8 for a 2x2 matrix (0x80). Flags 0x0021
            // therefore skip 4 bytes.
            int skip = (flags & 1) != 0 ? 4 : 2;
            skip += (flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : 0;
            skip += (flags & 0x80) != 0 ? 8 : 0;
            file.skipBytes( skip );
        }
    }

    /**
     * Builds a new loca from newLocations, padding each glyph length to 4 bytes so the offsets
     * match the padded glyph strings.
     */
    private void buildLocaTable()
    {
        // Slot 6 of tableList is loca in the tag order of tableTags.
        int locaTable = 6;
        int numLocations = numGlyphs + 1;
        int size = numLocations * (shortLocaFormat ? 2 : 4);
        byte[] loca = new byte[size];
        if( shortLocaFormat )
        {
            // The first entry is always offset 0.
            loca[1] = 0;
            loca[0] = 0;
        }
        else
           {
            loca[3] = 0;
            loca[2] = 0;
            loca[1] = 0;
            loca[0] = 0;
        }
        int currentOffset = 0;
        for( int i = 1; i <= numGlyphs; ++i )
        {
            int l = newLocations[i] - newLocations[i - 1];
            // Rounds up to a multiple of 4; a 10-byte glyph takes 12.
            l += (l & 3) > 0 ? 4 - (l & 3) : 0;
            currentOffset += l;
            if( shortLocaFormat )
            {
                // Short entries store offset / 2 big-endian: offset 0x1234 gives 0x091A, written
                // as bytes 0x09 and 0x1A.
                loca[2 * i] = (byte)(currentOffset >> 9);
                loca[2 * i + 1] = (byte)(currentOffset >> 1);
            }
            else
               {
                loca[4 * i] = (byte)(currentOffset >> 24);
                loca[4 * i + 1] = (byte)(currentOffset >> 16);
                loca[4 * i + 2] = (byte)(currentOffset >> 8);
                loca[4 * i + 3] = (byte)currentOffset;
            }
        }
        int checksum = checksum( loca, size );
        TrueTypeTable table = new TrueTypeTable( "loca", checksum, 0, loca, size );
        tableList.setElementAt( table, locaTable );
    }

    /**
     * Slot order of tableList, sorted by tag as the table directory requires; slots 2, 3 and 6 are
     * rebuilt and the rest copied.
     */
    private String[] tableTags          = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};

    /**
     * Tables copied unchanged from the source font.
     */
    private String[] subsetTableTags    = {"cvt ", "fpgm", "hhea", "hmtx", "maxp", "prep"};

    /**
     * Nine slots, one per tag in tableTags; a null slot means the table is absent and is skipped
     * everywhere.
     */
    private ObjectList        tableList;
    private byte[] tableDirectory;

    /**
     * Copies each table named in subsetTableTags from the file into its tableList slot along with
     * its checksum; tables not found, or with offset -1, leave their slot null.
     */
    private void readRequiredTables() throws IOException
    {
        for( int i = 0; i < subsetTableTags.length; ++i )
        {
            int tableIndex = fontData.tableIndex;
            int j = 0;
            while( j < fontTables.tableNames[tableIndex].length )
            {
                if( fontTables.tableNames[tableIndex][j].equals( subsetTableTags[i] ) )
                {
                    break;
                }
                ++j;
            }
            // True only when the search above found the tag.
            if( j <= fontTables.tableNames[tableIndex].length - 1 )
            {
                int tablelength = fontTables.tableLengths[tableIndex][j];
                int tableOffset = fontTables.tableOffsets[tableIndex][j];
                if( tableOffset == -1 )
                {
                    continue;
                }
                byte[] data = new byte[tablelength];
                file.seek( tableOffset );
                file.read( data );
                int checksum = checksum( data, tablelength );
                // Finds the slot for this tag so the copied table lands in sorted position.
                int k = 0;
                while( k < tableTags.length )
                {
                    if( tableTags[k].equals( subsetTableTags[i] ) )
                    {
                        break;
                    }
                    ++k;
                }
                TrueTypeTable table = new TrueTypeTable( subsetTableTags[i], checksum, 0, data, tablelength );
                tableList.setElementAt( table, k );
            }
        }
    }

    /**
     * Builds every table and the directory, patches the head checksum adjustment, and returns the
     * PostScript definition of the sfnts array of hex strings.
     */
    private String buildFontProgram( String fontName ) throws IOException
    {
        // setSize makes all nine slots exist as null so setElementAt can fill them in any order.
        tableList = new ObjectList( 9 );
        tableList.setSize( 9 );
        // glyf must precede loca because loca is computed from the newLocations that
        // buildGlyfTable fills.
        readHeadTable();
        buildGlyfTable();
        buildLocaTable();
        readRequiredTables();
        // The directory is always sized for nine entries (12 + 9 * 16 = 156 bytes), so the first
        // table starts at offset 156.
        int offset = 12 + tableCount * 16;
        for( int i = 0; i < tableCount; ++i )
        {
            TrueTypeTable table = (TrueTypeTable)tableList.elementAt( i );
            if( table == null )
            {
                continue;
            }
            table.offset = offset;
            int l = table.length;
            offset += l;
            // offset is aligned before l is added, so offset & 3 equals l & 3 here; 156 + 54 = 210
            // is rounded to 212.
            offset += (offset & 3) > 0 ? 4 - (l & 3) : 0;
        }
        buildTableDirectory();
        // The directory checksum plus each table checksum gives the font total used for the
        // adjustment.
        int checksum = checksum( tableDirectory, 12 + tableCount * 16 );
        for( int i = 0; i < tableCount; ++i )
        {
            TrueTypeTable table = (TrueTypeTable)tableList.elementAt( i );
            if( table == null )
            {
                continue;
            }
            checksum += table.checksum;
        }
        // checkSumAdjustment of the head table: 0xB1B0AFBA minus the sum of all checksums
        int diff = -1313820742 - checksum;
        // head is read with bytes 8 to 11 cleared, so its directory checksum stays as the
        // adjustment rule expects while the data receives the final value.
        TrueTypeTable headTable = (TrueTypeTable)tableList.elementAt( 3 );
        headTable.data[8] = (byte)(diff >> 24);
        headTable.data[9] = (byte)(diff >> 16);
        headTable.data[10] = (byte)(diff >> 8);
        headTable.data[11] = (byte)diff;
        StringBuffer font = new StringBuffer();
        // Defines the array under the given name; the directory and every table or glyph become
        // separate hex strings.
        font.append( "/" + fontName + " [\n" );
        font.append( toHexString( tableDirectory ) );
        for( int i = 0; i < tableCount; ++i )
        {
            TrueTypeTable table = (TrueTypeTable)tableList.elementAt( i );
            if( table == null )
            {
                continue;
            }
            // glyf is written glyph by glyph from the file in usedGlyphs order, each glyph as its
            // own padded string.
            if( i == 2 )
            {
                int tableIndex = -1;
                tableIndex = fontTables.glyfIndex[fontData.tableIndex];
                if( tableIndex != -1 )
                {
                    tableIndex = fontData.getMappedIndex( tableIndex );
                }
                if( tableIndex == -1 )
                {
                    // Without a resolved glyf position the loop stops, so no table after glyf is
                    // written.
                    break;
                }
                for( int j = 0; j < usedGlyphs.length; ++j )
                {
                    int glyphnr = usedGlyphs[j];
                    int length = glyphOffsets[glyphnr + 1] - glyphOffsets[glyphnr];
                    byte[] glyphTable = new byte[length];
                    int glyphoffset = tableIndex + glyphOffsets[glyphnr];
                    file.seek( glyphoffset );
                    file.read( glyphTable );
                    font.append( toHexString( glyphTable ) );
                }
                continue;
            }
            font.append( toHexString( table.data ) );
        }
        font.append( "] def\n" );
        String result = new String( font );
        return result;
    }

    /**
     * Number of directory slots, matching the length of tableTags.
     */
    private int tableCount = 9;

    /**
     * Writes the 12-byte sfnt header and one 16-byte big-endian record (tag, checksum, offset,
     * length) per present table, in slot order.
     */
    private void buildTableDirectory()
    {
        // Slots for absent tables remain zero bytes at the end of the buffer.
        tableDirectory = new byte[12 + tableCount * 16];
        tableDirectory[0] = 0;
        // Version 0x00010000 marks TrueType outlines.
        tableDirectory[1] = 1;
        tableDirectory[2] = 0;
        tableDirectory[3] = 0;
        int numTables = 0;
        for( int j = 0; j < tableCount; ++j )
        {
            if( tableList.elementAt( j ) != null )
            {
                ++numTables;
            }
        }
        tableDirectory[4] = (byte)(numTables >> 8 & 0xff);
        tableDirectory[5] = (byte)(numTables & 0xff);
        int entrySelector = 0;
        int searchRange;
        int nextRange;
        // searchRange ends as 16 times the largest power of two not above numTables, and
        // entrySelector as its log2; for 9 tables that is 128 and 3.
        for( searchRange = 16; (nextRange = searchRange << 1) <= numTables * 16; searchRange = nextRange )
        {
            entrySelector++;
        }
        tableDirectory[6] = (byte)(searchRange >> 8 & 0xff);
        tableDirectory[7] = (byte)(searchRange & 0xff);
        tableDirectory[8] = (byte)(entrySelector >> 8 & 0xff);
        tableDirectory[9] = (byte)(entrySelector & 0xff);
        // For 9 tables: 9 * 16 - 128 = 16.
        int rangeShift = numTables * 16 - searchRange;
        tableDirectory[10] = (byte)(rangeShift >> 8 & 0xff);
        tableDirectory[11] = (byte)(rangeShift & 0xff);
        int i = 12;
        for( int j = 0; j < tableCount; ++j )
        {
            TrueTypeTable table = (TrueTypeTable)tableList.elementAt( j );
            if( table == null )
            {
                continue;
            }
            tableDirectory[i] = (byte)(table.tag >> 24);
            tableDirectory[i + 1] = (byte)(table.tag >> 16);
            tableDirectory[i + 2] = (byte)(table.tag >> 8);
            tableDirectory[i + 3] = (byte)table.tag;
            tableDirectory[i + 4] = (byte)(table.checksum >> 24);
            tableDirectory[i + 5] = (byte)(table.checksum >> 16);
            tableDirectory[i + 6] = (byte)(table.checksum >> 8);
            tableDirectory[i + 7] = (byte)table.checksum;
            tableDirectory[i + 8] = (byte)(table.offset >> 24);
            tableDirectory[i + 9] = (byte)(table.offset >> 16);
            tableDirectory[i + 10] = (byte)(table.offset >> 8);
            tableDirectory[i + 11] = (byte)table.offset;
            tableDirectory[i + 12] = (byte)(table.length >> 24);
            tableDirectory[i + 13] = (byte)(table.length >> 16);
            tableDirectory[i + 14] = (byte)(table.length >> 8);
            tableDirectory[i + 15] = (byte)table.length;
            i += 16;
        }
    }

    /**
     * Copies the 54-byte head table into slot 3 with checkSumAdjustment zeroed; if head is not
     * found the slot stays null.
     */
    private void readHeadTable() throws IOException
    {
        int tableIndex = -1;
        tableIndex = fontTables.headIndex[fontData.tableIndex];
        if( tableIndex != -1 )
        {
            tableIndex = fontData.getMappedIndex( tableIndex );
        }
        if( tableIndex == -1 )
        {
            return;
        }
        int size = 54;
        byte[] data = new byte[size];
        file.seek( tableIndex );
        file.read( data );
        // checkSumAdjustment must be zero while head checksums are computed; buildFontProgram
        // writes the real value later.
        data[8] = 0;
        data[9] = 0;
        data[10] = 0;
        data[11] = 0;
        int checksum = checksum( data, size );
        TrueTypeTable headTable = new TrueTypeTable( "head", checksum, 0, data, size );
        tableList.setElementAt( headTable, 3 );
    }

    /**
     * Read from head by readLocaOffsets; true selects 2-byte loca entries.
     */
    private boolean shortLocaFormat = true;
    private int     numGlyphs       = 0;
    /**
     * numGlyphs + 1 byte offsets into the source glyf table; glyph i spans glyphOffsets[i] to
     * glyphOffsets[i + 1].
     */
    private int[] glyphOffsets;
    /**
     * New unpadded start offset of each glyph in the subset, with the end offset in the last slot.
     */
    private int[] newLocations    = null;
    /**
     * Indices of the kept glyphs in ascending order; the first is always glyph 0.
     */
    private int[] usedGlyphs      = null;

    /**
     * Loads the loca format, the glyph count and all source glyph offsets; it returns without
     * setting them if loca or head cannot be found.
     */
    private void readLocaOffsets() throws IOException
    {
        int locaIndex = -1;
        locaIndex = fontTables.locaIndex[fontData.tableIndex];
        if( locaIndex != -1 )
        {
            locaIndex = fontData.getMappedIndex( locaIndex );
        }
        if( locaIndex == -1 )
        {
            return;
        }
        int headIndex = -1;
        headIndex = fontTables.headIndex[fontData.tableIndex];
        if( headIndex != -1 )
        {
            headIndex = fontData.getMappedIndex( headIndex );
        }
        if( headIndex == -1 )
        {
            return;
        }
        file.seek( headIndex + 51 );
        // A zero value read here selects short loca entries.
        shortLocaFormat = file.readUnsignedShort() == 0;
        int tableIndex = fontData.tableIndex;
        int tableLength;
        int tableOffset = -1;
        numGlyphs = 0;
        tableLength = -1;
        tableOffset = tableLength;
        // Rereads numGlyphs from maxp so loca is read with the same count as writePostScript.
        int index = fontTables.maxpIndex[fontData.tableIndex];
        if( index >= 0 )
        {
            tableOffset = -1;
            tableOffset = fontTables.tableOffsets[tableIndex][index];
            if( tableOffset >= 0 )
            {
                file.seek( tableOffset + 4 );
                numGlyphs = file.readUnsignedShort();
            }
        }
        file.seek( locaIndex );
        this.glyphOffsets = new int[numGlyphs + 1];
        for( int i = 0; i <= numGlyphs; ++i )
        {
            if( shortLocaFormat )
            {
                // Short entries hold half the byte offset, so stored 0x0100 means byte 0x200.
                glyphOffsets[i] = file.readUnsignedShort() * 2;
            }
            else
               {
                glyphOffsets[i] = file.readInt();
            }
        }
    }

    /**
     * Returns two uppercase hex digits for a byte; 55 + 10 is 'A', so 0xAF gives "AF".
     */
    static String toHex( byte value )
    {
        int b = (value & 0xF0) / 16;
        String result;
        result = b < 10 ? String.valueOf( b ) : "" + (char)(55 + b);
        b = value & 0xF;
        result = b < 10 ? result + String.valueOf( b ) : result + (char)(55 + b);
        return result;
    }

    /**
     * Encodes bytes as a PostScript hex string, 32 bytes per line, padded with zero bytes to a
     * multiple of 4 and followed by one extra zero byte; 10 bytes give 13 in the string.
     */
    private String toHexString( byte[] data )
    {
        int length = data.length;
        StringBuffer result = new StringBuffer();
        result.append( "<" );
        for( int i = 0; i < length; i += 32 )
        {
            for( int j = 0; j < 32; ++j )
            {
                if( i + j >= length )
                {
                    break;
                }
                result.append( toHex( (byte)(data[i + j] & 0xff) ) );
            }
            // After every 65504 bytes (2047 lines) the string is closed and a new one opened,
            // keeping each string below the 65535-byte PostScript string limit.
            if( i % 65504 == 65472 )
            {
                result.append( ">\n<" );
            }
            else if( i + 32 < length )
            {
                result.append( "\n" );
            }
        }
        // Padding is added once after the last byte, so it belongs to the last string only.
        if( (length & 3) != 0 )
        {
            int n = 4 - (length & 3);
            for( int i = 0; i < n; ++i )
            {
                result.append( "00" );
            }
        }
        result.append( "00>\n" );
        String str = new String( result );
        return str;
    }

    /**
     * Sums big-endian 32-bit words with int overflow, i.e. modulo 2^32 as the TrueType checksum
     * requires.
     */
    private int checksum( byte[] data, int length )
    {
        int checksum = 0;
        int offset = 0;
        int end = length - 3;
        // end = length - 3 leaves exactly the full words; for length 6 only bytes 0 to 3 are
        // summed here.
        while( offset < end )
        {
            checksum += ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
            offset += 4;
        }
        // Trailing 1 to 3 bytes count as a word padded with zeros, so a 6-byte table adds bytes 4
        // and 5 in the top two positions.
        if( (length & 3) > 0 )
        {
            int missingBytes = 0;
            int position = length & ~3;
            // The cases fall through on purpose so a 3-byte tail also fills the two higher bytes.
            switch( length & 3 )
            {
                case 3:
                    missingBytes |= (data[position + 2] & 0xff) << 8;
                case 2:
                    missingBytes |= (data[position + 1] & 0xff) << 16;
                case 1:
                    missingBytes |= (data[position] & 0xff) << 24;
                    break;
            }
            checksum += missingBytes;
        }
        return checksum;
    }

    /**
     * Drops only ' ' characters so the name can serve as a PostScript name, which cannot contain
     * spaces.
     */
    private String removeSpaces( String string )
    {
        StringBuffer strWithSpaces = new StringBuffer( string );
        StringBuffer noSpaces = new StringBuffer();
        for( int i = 0; i < strWithSpaces.length(); ++i )
        {
            if( strWithSpaces.charAt( i ) != ' ' )
            {
                noSpaces.append( strWithSpaces.charAt( i ) );
            }
        }
        String ret = new String( noSpaces );
        return ret;
    }
}
