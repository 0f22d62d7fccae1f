package com.inet.report.processbridge.api;

import com.inet.annotations.InternalApi;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads primitive data types in Little-Endian format from an underlying input stream.
 */
@InternalApi
public class LittleEndianInputStream extends DataInputStream
{
    /**
     * Constructor.
     * 
     * @param in the underlying input stream
     */
    public LittleEndianInputStream( InputStream in )
    {
        super( in );
    }

    /**
     * Reads a signed 16-bit Little-Endian number from this stream.
     * @return the signed 16-bit Little-Endian number of this data input stream
     * @throws IOException if this data input stream reaches the end before reading two bytes.
     */
    public short readShortLE() throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        // InputStream.read returns -1 at end, so a negative OR of the bytes means at least one
        // byte was missing.
        if( (ch1 | ch2) < 0 )
            throw new EOFException();
        // The low byte comes first. Example: bytes 0x34 0x12 give 0x1234; the short cast keeps the
        // sign of 0xFFFF as -1.
        return (short)( (ch1 << 0) + (ch2 << 8) );
    }

    /**
     * Reads a signed 32-bit Little-Endian number from this stream.
     * @return the signed 32-bit Little-Endian number of this data input stream
     * @throws IOException if this data input stream reaches the end before reading four bytes.
     */
    public int readIntLE() throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if( (ch1 | ch2 | ch3 | ch4) < 0 )
            throw new EOFException();
        // Shifting the fourth byte by 24 sets the sign bit directly, so no cast is needed for
        // negative values.
        return (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24);
    }

    /**
     * Reads a signed 64-bit Little-Endian number from this stream.
     * @return the signed 64-bit Little-Endian number of this data input stream
     * @throws IOException if this data input stream reaches the end before reading eight bytes.
     */
    public long readLongLE() throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        int ch5 = in.read();
        int ch6 = in.read();
        int ch7 = in.read();
        int ch8 = in.read();
        if( (ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0 )
            throw new EOFException();
        // The first three bytes fit an int without touching the sign bit; from the fourth on each
        // byte is widened to long before shifting, because an int shift of ch4 by 24 would
        // sign-extend into the high half.
        return (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + ((long)ch4 << 24) + ((long)ch5 << 32) + ((long)ch6 << 40) + ((long)ch7 << 48) + ((long)ch8 << 56);
    }

    /**
     * Reads a 32-bit Little-Endian float from this stream.
     * @return the 32-bit Little-Endian float of this data input stream
     * @throws IOException if this data input stream reaches the end before reading four bytes.
     */
    public float readFloatLE() throws IOException
    {
        return Float.intBitsToFloat( readIntLE() );
    }

    /**
     * Reads a 64-bit Little-Endian double from this stream.
     * @return the 64-bit Little-Endian double of this data input stream
     * @throws IOException if this data input stream reaches the end before reading eight bytes.
     */
    public double readDoubleLE() throws IOException
    {
        return Double.longBitsToDouble( readLongLE() );
    }

    /**
     * Reads a string. A variable size string length value is read first. After that the string is read into an UTF-8 string.
     * @return the string in UTF-8 encoding.
     * @throws IOException if the string can not be read or the stream ended.
     */
    public String readString() throws IOException
    {
        // The length counts UTF-8 bytes, not characters.
        byte[] data = readBytes( readVarLength() );
        return new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * Reads a variable length value with 7 bits per byte; a set high bit marks a following byte.
     * @return the read value
     * @throws IOException if the stream ended.
     */
    private int readVarLength() throws IOException
    {
        int res = 0;
        int pos = 0;
        int v;
        do
        {
            v = read();
            if( v < 0 )
                throw new EOFException();
            // Seven payload bits per byte, least significant group first. Example: 0xAC 0x02 gives
            // 0x2C plus 2 shifted by 7, which is 300.
            res |= (v & 0x7f) << pos;
            // There is no limit on the number of bytes, so more than five continuation bytes shift
            // past 32 bits and their high bits are lost; the result can also become negative,
            // which readBytes rejects.
            pos += 7;
        } while( (v & 0x80) != 0 );
        return res;
    }

    /**
     * Reads a byte array. A size value is followed by the array data. The size value is a Int32-LE.
     * @return the read byte array
     * @throws IOException if the byte array can not be read or the stream ended.
     */
    public byte[] readBytesLE() throws IOException
    {
        return readBytes( readIntLE() );
    }

    /**
     * Reads the given count of bytes. The buffer grows with the data actually read.
     * @param length the count of bytes
     * @return the read bytes
     * @throws IOException if the length is negative or the stream ended.
     */
    private byte[] readBytes( int length ) throws IOException
    {
        if( length < 0 )
            throw new IOException( "Invalid length: " + length );
        // The buffer starts at no more than 8192 bytes and doubles only as data really arrives, so
        // a large declared length with a short stream ends in EOFException without allocating the
        // full size first.
        byte[] data = new byte[Math.min( length, 8192 )];
        int count = 0;
        while( count < length )
        {
            if( count == data.length )
            {
                // The long multiply keeps doubling from overflowing int, and the cap makes the
                // final buffer exactly the declared length.
                data = Arrays.copyOf( data, (int)Math.min( length, (long)data.length * 2 ) );
            }
            readFully( data, count, data.length - count );
            // readFully fills the buffer or throws, so after each pass the count equals the buffer
            // size.
            count = data.length;
        }
        return data;
    }
}
