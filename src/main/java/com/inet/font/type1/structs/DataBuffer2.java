/*
 * A read cursor over a byte array of font data. seek and skip move the cursor, readByte and
 * readUnsigned read and advance, and readReal decodes a real number packed in nibbles.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

public class DataBuffer2
{
    private byte[] data;

    private int position;

    public DataBuffer2(byte[] arr)
    {
        this.data = arr;
    }

    void seek(int selPosition)
    {
        // The position must lie inside the array; seeking to the length itself throws.
        if (selPosition >= this.data.length)
            throw new IndexOutOfBoundsException("Index " + selPosition + " is greater then the array length: " + (this.data.length - 1));
        this.position = selPosition;
    }

    byte readByte()
            throws EOFException
    {
        if (this.position >= data.length) {
            throw new EOFException();
        }
        return (byte)(data[(this.position++)] & 0xFF);
    }

    int readUnsigned(int byteCount) throws EOFException
    {
        int num = 0;
        // Checks that enough bytes remain before reading, so on EOFException the position is
        // unchanged.
        if (data.length < this.position + byteCount) {
            throw new EOFException();
        }
        for (int i = 0; i < byteCount; i++) {
            // Big-endian: bytes 0x01 0x02 with byteCount 2 give 258.
            num = num << 8 | data[(this.position++)] & 0xFF;
        }
        return num;
    }

    // reads a real number packed as nibbles
    double readReal()
    {
        double number = 0.0D;
        int sign = 0;
        int eSign = 0;
        int exponent = 0;
        float fdValue = 1.0F;

        byte nibblePair = data[(this.position++)];
        while (true) {
            if (nibblePair == -35) {
                nibblePair = data[(this.position++)];
            }

            // Each pass reads the high nibble, then shifts the low nibble up and fills the vacated
            // nibble with 0xD. A pair that has become filler only (0xDD, -35 as a byte) triggers
            // reading the next byte.
            int high = nibblePair >> 4 & 0xF;
            nibblePair = (byte)(nibblePair << 4 | 0xD);
            // Digits 0 to 9 go to the exponent once 11 or 12 was seen. Otherwise they go to the
            // integer part until 10 switches to fractional digits. 14 sets the sign, and any other
            // nibble ends the number. For example, bytes 0x1A 0x5F give 1, then the point, then
            // 0.5, then end: 1.5.
            if (high < 10) {
                if (eSign != 0) {
                    exponent = exponent * 10 + high;
                }
                else if (fdValue == 1.0F) {
                    number = number * 10.0D + high;
                } else {
                    number += fdValue * high;
                    fdValue /= 10.0F;
                }
            } else {
                if (high == 10) {
                    fdValue = 0.1F; continue;
                }
                if (high == 11) {
                    eSign = 1; continue;
                }
                if (high == 12) {
                    eSign = -1; continue;
                }
                if (high != 14) {
                    return (sign != 0 ? -1 : 1) * number * Math.pow(10.0D, exponent * eSign);
                }
                sign = 1;
            }
        }
    }

    int getPosition()
    {
        return this.position;
    }

    /**
     * No bounds check; a later read reports the end instead.
     */
    void skip(int skipLength) {
        this.position += skipLength;
    }

    byte[] getBuffer()
    {
        return this.data;
    }

    int size() {
        return this.data.length;
    }
}
