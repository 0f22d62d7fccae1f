/*
 * Builds a CFF INDEX in memory: each addGlyph call appends the entry bytes and their end offset.
 * writeIndex then emits the count, the offset size, the first offset 1, the stored offsets and the
 * data.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

import javax.annotation.Nonnull;

/**
 * The CFF INDEX structure is used frequently in the Compact Font Format.
 */
public class CffIndexBuilder extends Index
{
    private MemoryStream offsets = new MemoryStream();

    private MemoryStream data2 = new MemoryStream();

    private int count2;

    CffIndexBuilder(int beginOfIndex, int length, DataBuffer2 data) throws EOFException
    {
        super(beginOfIndex, length, data);
    }

    void addGlyph(@Nonnull MemoryStream writeBuffer, int header)
    {
        writeBuffer.writeTo(data2);
        // INDEX offsets are 1-based, so a first entry of 10 bytes stores the offset 11.
        int nextOffset = data2.size() + 1;
        offsets.writeInt(nextOffset, getOffSize());
        count2++;
    }

    void writeIndex(MemoryStream writeBuffer)
    {
        writeBuffer.writeShort(count2);
        // An empty INDEX is just the two-byte count, with no offset size or offsets.
        if (count2 == 0)
        {
            return; // count = 0;
        }
        writeBuffer.write(getOffSize());
        writeBuffer.writeInt(1, getOffSize());
        offsets.writeTo(writeBuffer);
        data2.writeTo(writeBuffer);
    }
    
    int getCount2()
    {
        return count2;
    }


}
