/*
 * Writes CFF charset format 2: one format byte 2, then for each run of consecutive glyph ids, its
 * first id and the count following it, both as 16-bit values. One entry point takes per-glyph
 * flags and the other a list of ids. Glyph 0 is not listed, as it is implied in CFF charsets.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.List;

/**
 * Processes a range charset.
 */
public class CharsetRanges extends Block 
{

    private int glyphCount;

    private CharsetRanges(int beginOfBuffer, int length, DataBuffer2 data, int glyphCount) 
    {
        super(beginOfBuffer, length, data);
        this.glyphCount = glyphCount;
    }

    static CharsetRanges create(int offset, int glyphClount, DataBuffer2 dataBuffer) throws EOFException 
    {
        dataBuffer.seek(offset);
        int len = dataBuffer.getPosition() - offset;
        return new CharsetRanges(offset, len, dataBuffer, glyphClount);
    }

    /**
     * Check all glyphs and write the ranges of the used glyphs as charset of format 2.
     */
    void writeRangesFromFlags(MemoryStream writeBuffer, boolean[] usedGlyphs)
    {
        int first = -1;
        int last = -1;
        int len = -1;
        int countRanges = 0;
        // The scan starts at 1 because glyph 0 (.notdef) is never written into a charset.
        for( int i = 1; i < glyphCount; i++ )
        {
            if( !usedGlyphs[i] )
            {
                continue;
            }
            int act = i;
            if( first == -1 )
            {
                last = first = i;
                len = 0;
                continue;
            }

            // last tracks the latest id and len counts the ids after the run start, so the run
            // begins at last - len.
            if( last == act - 1 )
            {
                last = first = i;
                len++;
                continue;
            }
            if( countRanges == 0 )
            {
                writeBuffer.write(2);
            }
            countRanges++;
            // For used ids 1, 2, 3 and 7, the run 1..3 is written as (1, 2) when 7 is reached, and
            // the final flush writes (7, 0).
            writeBuffer.writeShort( last - len );
            writeBuffer.writeShort( len );
            last = first = i;
            len = 0;
        }
        // When no glyph is used, nothing is written, not even the format byte.
        if (first == -1)
        {
            // not found
            return;
        }
        // The format byte is written only once, before the first range.
        if( countRanges == 0 )
        {
            writeBuffer.write(2);
        }
        writeBuffer.writeShort( last - len );
        writeBuffer.writeShort( len );
    }
    
    /**
     * Check all listed glyphs and write their ranges as charset of format 2.
     */
    public static void writeRangesFromList(MemoryStream writeBuffer, List<Character> usedGlyphs)
    {
        int first = -1;
        int last = -1;
        int len = -1;
        int countRanges = 0;
        int start = 1;
        // The first list element is skipped as .notdef unless the list has fewer than two entries;
        // for example, [0, 5, 6] yields the single range (5, 1).
        if( usedGlyphs.size() < 2)
        {
            start = 0;
        }
        int size = usedGlyphs.size();
        for( int i = start; i < size; i++ )
        {
            int act = usedGlyphs.get(i);
            if( first == -1 )
            {
                first = i;
                last = act;
                len = 0;
                continue;
            }

            // Ranges grow only across consecutive ids, so any gap or out-of-order value starts a
            // new range.
            if( last == act - 1 )
            {
                first = i;
                last = act;
                len++;
                continue;
            }
            if( countRanges == 0 )
            {
                writeBuffer.write(2);
            }
            countRanges++;
            writeBuffer.writeShort( last - len );
            writeBuffer.writeShort( len );
            first = i;
            last = act;
            len = 0;
        }
        if (first == -1)
        {
            // not found
            return;
        }
        if( countRanges == 0 )
        {
            writeBuffer.write(2);
        }
        writeBuffer.writeShort( last - len );
        writeBuffer.writeShort( len );
    }
}
