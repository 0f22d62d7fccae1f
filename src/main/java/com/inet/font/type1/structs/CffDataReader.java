/*
 * Reads CFF data from a byte array with one shared cursor. seek and skip move the cursor, readByte
 * and readUnsigned consume bytes and throw EOFException at the end, and readReal decodes a packed
 * decimal number. getData returns the backing array for copying raw ranges.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * A class used for reading CFF data.
 *
 */
public class CffDataReader
{
    private byte[] data;

    private int position;

    /**
     * Constructor.
     * 
     * @param data
     */
    public CffDataReader( byte[] data ) {
        this.data = data;
    }

    void seek( int off ) {
        // An offset equal to the length is accepted and leaves the cursor at the end, where the
        // next read throws EOFException.
        if( off > data.length ) {
            throw new IndexOutOfBoundsException( "Index " + off + " is greater then the array length: " + data.length );
        }
        position = off;
    }

    byte readByte() throws EOFException {
        if( position >= data.length ) {
            throw new EOFException();
        }
        // The cast makes the result signed again; mask it to get 0 to 255.
        return (byte)(data[position++] & 0x00FF);
    }

    /**
     * Reads big-endian, e.g. 0x01 0x02 with nBytes 2 gives 258. The bound is checked first, so a
     * short read leaves the cursor unchanged.
     */
    int readUnsigned( int nBytes ) throws EOFException {
        int result = 0;
        if( data.length < nBytes + position ) {
            throw new EOFException();
        }
        for( int i = 0; i < nBytes; i++ ) {
            result = (result << 8 | (data[position++] & 0x00FF));
        }
        return result;
    }

    double readReal() {
        double result = 0;
        boolean negativeNumber = false;
        int exp = 0;
        int expSign = 0;
        float exp10 = 1;
        // For -2.5, the bytes 0xE2 0xA5 0xFF give the nibbles minus, 2, point, 5, end: result 2,
        // then 2 + 5 * 0.1, negated on return. Running past the array throws
        // ArrayIndexOutOfBoundsException.
        byte b0 = data[position++];
        for( ;; ) {
            if( b0 == (byte)0xdd ) { // both nibbles consumed, read the next byte
                b0 = data[position++];
            }
            int nib = b0 >> 4 & 0x0F;
            // move the low nibble up and fill the low nibble with 0xd
            b0 = (byte)(b0 << 4 | 0x0D);
            if( nib < 10 ) { // a number
                if( expSign != 0 ) { // exponent.
                    exp = exp * 10 + nib;
                    continue;
                }
                if( exp10 == 1.0F ) {
                    result = result * 10 + nib;
                    continue;
                }
                result = result + nib * exp10;
                exp10 /= 10;
                continue;
            }
            switch( nib ) {
                case 10: { // decimal
                    exp10 = .1F;
                    break;
                }
                case 0x0b: { // exp +
                    expSign = 1;
                    break;
                }
                case 0x0c: { // exp -
                    expSign = -1;
                    break;
                }
                case 0x0e: // neg
                    negativeNumber = true;
                    break;
                // Any other nibble, such as 0xF, returns the value; e.g. the digits 1, E+, 2 give
                // 1 * 10^2 = 100.
                default: // end
                    return (negativeNumber ? -1 : 1) * result * Math.pow( 10, exp * expSign );
            }
        }
    }

    int getPosition() {
        return position;
    }

    /**
     * There is no bounds check here; a later read past the end throws.
     */
    void skip( int l ) {
        position += l;
    }

    byte[] getData() {
        return data;
    }

    int getLength() {
        return data.length;
    }

}
