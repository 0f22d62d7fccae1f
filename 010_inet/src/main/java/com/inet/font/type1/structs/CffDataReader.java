/*
 * Reads a CFF byte array through one cursor that seek, skip and every read method share. readByte
 * and readInt consume bytes and throw EOFException at the end. readReal decodes a packed decimal
 * number nibble by nibble. getBuffer hands out the array so callers can copy raw ranges by offset,
 * and callers seek to a structure's offset before reading it.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

public class CffDataReader
{

    /**
     * data to read
     */
    private byte[] data;
    /**
     * current position of the reader
     */
    private int pos;

    public CffDataReader(byte[] data)
    {
        this.data = data;
    }

    /**
     * moves position to the given value.
     *
     * @param pos position to seek
     */
    void seek(int pos)
    {
        // A position equal to the length is rejected too, so the cursor cannot be placed at the
        // end.
        if (pos >= data.length)
       {
            throw new IndexOutOfBoundsException ("Index "+pos+" is greater then the array length: "+(data.length-1) );
        }
        this.pos = pos;
    }

    /**
     * read one byte and increase position.
     *
     * @return the byte
     * @throws EOFException if the end of the data is reached
     */
    byte readByte() throws EOFException
    {
        if (pos >= data.length)
        {
            throw new EOFException();
        }
        // The cast undoes the mask, so the result is signed; a caller wanting 0 to 255 must mask
        // again.
        return (byte) (data[pos++] & 0xFF);
    }

    /**
     * Reads size bytes as a big-endian number, e.g. 0x01 0x02 with size 2 gives 258; with size 4
     * and the top bit set the int comes out negative. The length is checked first, so on
     * EOFException the cursor has not moved.
     */
    int readInt(int size) throws EOFException
    {
        int ret = 0;
        if (data.length < size + pos)
        {
            throw new EOFException();
        }
        for (int i = 0; i < size; i++)
        {
            ret = (ret << 8) | (data[pos++] & 0xFF);
        }
        return ret;
    }

    /**
     * read a packed bcd real number.
     *
     * @return the value
     */
    double readReal()
    {
        double ret = 0;
        boolean neg = false;
        int expSign = 0;
        int e = 0;
        float mul = 1;
        // The high nibble is used first and the low one shifted up with 0xD filled in behind it,
        // so a used byte becomes 0xDD and the next one is fetched. For 0x1A 0x5F the nibbles 1,
        // point, 5, end give 1 + 5 * 0.1 = 1.5. Running past the array throws
        // ArrayIndexOutOfBoundsException.
        byte b = data[pos++];

        while(true)
        {
            if(b == (byte) 0xdd){
                b = data[pos++];
            }
            
            int v = (b >> 4) & 0xF;
            b = (byte) ((b << 4) | 0xD);
            if (v < 10)
            {
                if (expSign != 0)
                {
                    e = e * 10 + v;
                }
                else if (mul == 1)
                {
                    ret = ret * 10 + v;
                }
                else
                {
                    ret += v * mul;
                    mul = mul / 10;
                }
            }
            else
            {
                if (v == 0x0a)
                {
                    mul = 0.1f;
                    continue;
                }
                if (v == 0x0b)
                {
                    expSign = 1;
                    continue;
                }
                if (v == 0x0c)
                {
                    expSign = -1;
                    continue;
                }
                // Any nibble not handled above, such as 0xF, ends the number; 0xE sets neg and
                // decoding goes on.
                if (v != 0xe)
                {
                    break;
                }
                neg = true;
            }
        }

        return (neg ? -1 : 1) * ret * Math.pow(10, e * expSign);
    }

    /**
     * get the current position.
     *
     * @return position in bytes
     */
    int getPosition()
    {
        return pos;
    }

    /**
     * There is no bounds check here; the next read past the end throws.
     */
    void skip(int len)
    {
        pos += len;
    }

    byte[] getBuffer()
    {
        return data;
    }
    
    
    int size()
    {
        return data.length;
    }


}
