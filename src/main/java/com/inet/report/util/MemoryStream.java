package com.inet.report.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.inet.annotations.InternalApi;

/**
 * A growable byte buffer that is written like an OutputStream. Besides the plain byte output it has
 * methods for big endian (Java) and little endian ("inverse") numbers, for numbers as text, for hex
 * strings and for patching or inserting bytes at an earlier position. No method throws an
 * IOException, except writing to another stream.
 */
@InternalApi
public class MemoryStream extends OutputStream
{
    private static final byte[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private byte[]              buf;

    private int                 count;

    /**
     * Create a stream with a default start capacity.
     */
    public MemoryStream()
    {
        this( 256 );
    }

    /**
     * Create a stream with the given start capacity. The buffer grows if needed.
     *
     * @param size the start capacity
     */
    public MemoryStream( int size )
    {
        buf = new byte[Math.max( size, 1 )];
    }

    /**
     * Make sure that the buffer can hold the given count of bytes.
     *
     * @param minCapacity the needed capacity
     */
    private void ensureCapacity( int minCapacity )
    {
        if( minCapacity > buf.length )
        {
            int newCapacity = Math.max( buf.length << 1, minCapacity );
            if( newCapacity < 0 )
            {
                newCapacity = Integer.MAX_VALUE - 8;
            }
            buf = Arrays.copyOf( buf, newCapacity );
        }
    }

    /**
     * Open a gap of the given length at the given position.
     *
     * @param pos the position of the gap
     * @param len the length of the gap
     */
    private void openGap( int pos, int len )
    {
        if( pos < 0 || pos > count )
        {
            throw new IndexOutOfBoundsException( "pos: " + pos + ", size: " + count );
        }
        ensureCapacity( count + len );
        System.arraycopy( buf, pos, buf, pos + len, count - pos );
        count += len;
    }

    /**
     * Write a single byte.
     *
     * @param b the byte, only the low 8 bits are used
     */
    @Override
    public void write( int b )
    {
        ensureCapacity( count + 1 );
        buf[count++] = (byte)b;
    }

    /**
     * Write all bytes of the array.
     *
     * @param b the bytes
     */
    @Override
    public void write( byte[] b )
    {
        write( b, 0, b.length );
    }

    /**
     * Write a part of the array.
     *
     * @param b the bytes
     * @param off the start offset in the array
     * @param len the count of bytes
     */
    @Override
    public void write( byte[] b, int off, int len )
    {
        if( off < 0 || len < 0 || off + len > b.length )
        {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Write a single byte.
     *
     * @param b the byte, only the low 8 bits are used
     */
    public void writeByte( int b )
    {
        write( b );
    }

    /**
     * Write a boolean as one byte, 1 for true and 0 for false.
     *
     * @param value the value
     */
    public void writeBoolean( boolean value )
    {
        write( value ? 1 : 0 );
    }

    /**
     * Write a short as 2 bytes, high byte first.
     *
     * @param value the value
     */
    public void writeShort( int value )
    {
        ensureCapacity( count + 2 );
        buf[count++] = (byte)(value >>> 8);
        buf[count++] = (byte)value;
    }

    /**
     * Write an int as 4 bytes, high byte first.
     *
     * @param value the value
     */
    public void writeInt( int value )
    {
        ensureCapacity( count + 4 );
        buf[count++] = (byte)(value >>> 24);
        buf[count++] = (byte)(value >>> 16);
        buf[count++] = (byte)(value >>> 8);
        buf[count++] = (byte)value;
    }

    /**
     * Write the low bytes of an int, high byte first, e.g. for offsets with a variable size.
     *
     * @param value the value
     * @param byteCount the count of bytes, 1 to 4
     */
    public void writeInt( int value, int byteCount )
    {
        ensureCapacity( count + byteCount );
        for( int i = byteCount - 1; i >= 0; i-- )
        {
            buf[count++] = (byte)(value >>> (8 * i));
        }
    }

    /**
     * Write a long as 8 bytes, high byte first.
     *
     * @param value the value
     */
    public void writeLong( long value )
    {
        writeInt( (int)(value >>> 32) );
        writeInt( (int)value );
    }

    /**
     * Write a float as its int bits, high byte first.
     *
     * @param value the value
     */
    public void writeFloat( float value )
    {
        writeInt( Float.floatToIntBits( value ) );
    }

    /**
     * Write a double as its long bits, high byte first.
     *
     * @param value the value
     */
    public void writeDouble( double value )
    {
        writeLong( Double.doubleToLongBits( value ) );
    }

    /**
     * Write a string in the modified UTF-8 format of DataOutput: 2 bytes length, then the bytes.
     *
     * @param str the string, not null
     * @throws IllegalArgumentException if the encoded string is longer than 65535 bytes
     */
    public void writeUTF( String str )
    {
        int start = count;
        writeShort( 0 );
        int len = str.length();
        for( int i = 0; i < len; i++ )
        {
            char c = str.charAt( i );
            if( c >= 0x0001 && c <= 0x007F )
            {
                write( c );
            }
            else if( c <= 0x07FF )
            {
                write( 0xC0 | (c >> 6) );
                write( 0x80 | (c & 0x3F) );
            }
            else
            {
                write( 0xE0 | (c >> 12) );
                write( 0x80 | ((c >> 6) & 0x3F) );
                write( 0x80 | (c & 0x3F) );
            }
        }
        int utfLength = count - start - 2;
        if( utfLength > 0xFFFF )
        {
            count = start;
            throw new IllegalArgumentException( "encoded string too long: " + utfLength + " bytes" );
        }
        buf[start] = (byte)(utfLength >>> 8);
        buf[start + 1] = (byte)utfLength;
    }

    /**
     * Write a short as 2 bytes, low byte first.
     *
     * @param value the value
     */
    public void writeInversShort( int value )
    {
        ensureCapacity( count + 2 );
        buf[count++] = (byte)value;
        buf[count++] = (byte)(value >>> 8);
    }

    /**
     * Write an int as 4 bytes, low byte first.
     *
     * @param value the value
     */
    public void writeInverseInt( int value )
    {
        ensureCapacity( count + 4 );
        buf[count++] = (byte)value;
        buf[count++] = (byte)(value >>> 8);
        buf[count++] = (byte)(value >>> 16);
        buf[count++] = (byte)(value >>> 24);
    }

    /**
     * Write a long as 8 bytes, low byte first.
     *
     * @param value the value
     */
    public void writeInverseLong( long value )
    {
        writeInverseInt( (int)value );
        writeInverseInt( (int)(value >>> 32) );
    }

    /**
     * Write a double as its long bits, low byte first.
     *
     * @param value the value
     */
    public void writeInverseDouble( double value )
    {
        writeInverseLong( Double.doubleToLongBits( value ) );
    }

    /**
     * Write the low byte of every char. Use it only for ASCII text.
     *
     * @param str the string
     */
    public void writeASCII( String str )
    {
        int len = str.length();
        ensureCapacity( count + len );
        for( int i = 0; i < len; i++ )
        {
            buf[count++] = (byte)str.charAt( i );
        }
    }

    /**
     * Write the low byte of every char, i.e. the string in ISO-8859-1 without replacement.
     *
     * @param str the string
     */
    public void writeString( String str )
    {
        writeASCII( str );
    }

    /**
     * Write the string UTF-8 encoded, without a length.
     *
     * @param str the string
     */
    public void writeUTF8( String str )
    {
        write( str.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Write a single code point UTF-8 encoded. A lone surrogate is written as 3 bytes.
     *
     * @param codePoint the code point
     */
    public void writeCharUtf8( int codePoint )
    {
        if( codePoint < 0x80 )
        {
            write( codePoint );
        }
        else if( codePoint < 0x800 )
        {
            write( 0xC0 | (codePoint >> 6) );
            write( 0x80 | (codePoint & 0x3F) );
        }
        else if( codePoint < 0x10000 )
        {
            write( 0xE0 | (codePoint >> 12) );
            write( 0x80 | ((codePoint >> 6) & 0x3F) );
            write( 0x80 | (codePoint & 0x3F) );
        }
        else
        {
            write( 0xF0 | (codePoint >> 18) );
            write( 0x80 | ((codePoint >> 12) & 0x3F) );
            write( 0x80 | ((codePoint >> 6) & 0x3F) );
            write( 0x80 | (codePoint & 0x3F) );
        }
    }

    /**
     * Write the decimal digits of the value, with a leading minus if negative.
     *
     * @param value the value
     */
    public void writeIntAsString( int value )
    {
        writeASCII( Integer.toString( value ) );
    }

    /**
     * Write the value as decimal text with at most the given count of decimal places. Trailing zeros of the
     * fraction and a trailing point are left out. No exponent is written.
     *
     * @param value the value
     * @param decimals the maximum count of decimal places
     */
    public void writeDoubleAsString( double value, int decimals )
    {
        writeDoubleAsString( value, decimals, false );
    }

    /**
     * Write the value as decimal text, rounded half up to the given count of decimal places. No exponent is
     * written.
     *
     * @param value the value
     * @param decimals the count of decimal places
     * @param fixed true, always write exactly this count of decimal places; false, leave out trailing zeros
     */
    public void writeDoubleAsString( double value, int decimals, boolean fixed )
    {
        if( Double.isNaN( value ) || Double.isInfinite( value ) )
        {
            write( '0' );
            return;
        }
        String str = new java.math.BigDecimal( value ).setScale( Math.max( decimals, 0 ), java.math.RoundingMode.HALF_UP ).toPlainString();
        if( !fixed && str.indexOf( '.' ) >= 0 )
        {
            int end = str.length();
            while( str.charAt( end - 1 ) == '0' )
            {
                end--;
            }
            if( str.charAt( end - 1 ) == '.' )
            {
                end--;
            }
            str = str.substring( 0, end );
        }
        if( str.equals( "-0" ) || (!fixed && str.startsWith( "-" ) && isZero( str )) )
        {
            str = "0";
        }
        writeASCII( str );
    }

    /**
     * Check if a number text has only zero digits.
     *
     * @param str the text
     * @return true, if no digit other than 0
     */
    private static boolean isZero( String str )
    {
        for( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            if( c >= '1' && c <= '9' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Write the value as decimal text with at most 3 decimal places, without trailing zeros and without exponent.
     *
     * @param value the value
     */
    public void writeFloatAsString( float value )
    {
        writeDoubleAsString( value, 3, false );
    }

    /**
     * Write a twips value as points (1/20 twip), e.g. 240 gives "12" and 250 gives "12.5".
     *
     * @param twips the value in twips
     */
    public void writeTwipsAsPoints( int twips )
    {
        writeIntAsString( twips / 20 );
        int rest = Math.abs( twips % 20 );
        if( rest != 0 )
        {
            if( twips < 0 && twips / 20 == 0 )
            {
                // the minus sign is lost with the integer part 0
                count--;
                writeASCII( "-0" );
            }
            write( '.' );
            int fraction = rest * 5; // hundredths of a point
            write( '0' + fraction / 10 );
            if( fraction % 10 != 0 )
            {
                write( '0' + fraction % 10 );
            }
        }
    }

    /**
     * Write the low byte of the value as 2 hex digits.
     *
     * @param b the byte value
     */
    public void writeByteAsHexString( int b )
    {
        ensureCapacity( count + 2 );
        buf[count++] = HEX[(b >> 4) & 0xF];
        buf[count++] = HEX[b & 0xF];
    }

    /**
     * Write every byte as 2 hex digits.
     *
     * @param bytes the bytes
     */
    public void writeBytesAsHexString( byte[] bytes )
    {
        for( byte b : bytes )
        {
            writeByteAsHexString( b );
        }
    }

    /**
     * Encode an int in the compact variable length format.
     * <ul>
     * <li>-1 is a single byte 0.</li>
     * <li>The position n of the highest set bit of the first byte (counted from the top) gives the length.</li>
     * <li>n = 1 to 4: positive value with n-1 more bytes (0 to 2^28-1)</li>
     * <li>n = 5 to 8: negative value with n-5 more bytes (-2^24 to -1)</li>
     * </ul>
     *
     * @param value the value
     * @return the encoded bytes
     * @throws IllegalArgumentException if the value is out of the encodable range
     */
    private static byte[] encodeUTF8Int( int value )
    {
        if( value == -1 )
        {
            return new byte[] { 0 };
        }
        if( value >= 0 )
        {
            for( int n = 1; n <= 4; n++ )
            {
                int bits = 8 * n - n; // payload bits of a value with n bytes
                if( value < (1 << bits) )
                {
                    byte[] result = new byte[n];
                    for( int i = n - 1; i > 0; i-- )
                    {
                        result[i] = (byte)(value >>> (8 * (n - 1 - i)));
                    }
                    result[0] = (byte)((0x80 >> (n - 1)) | (value >>> (8 * (n - 1))));
                    return result;
                }
            }
        }
        else
        {
            for( int n = 1; n <= 4; n++ )
            {
                int mask = 0x08 >> (n - 1);
                // the first byte holds the marker bit and below it a sign extended part
                int min = -(mask << (8 * (n - 1)));
                if( value >= min )
                {
                    byte[] result = new byte[n];
                    for( int i = n - 1; i > 0; i-- )
                    {
                        result[i] = (byte)(value >>> (8 * (n - 1 - i)));
                    }
                    int high = (value >> (8 * (n - 1))) + mask; // 0 .. mask-1
                    result[0] = (byte)(mask | high);
                    return result;
                }
            }
        }
        throw new IllegalArgumentException( "value out of range: " + value );
    }

    /**
     * Write an int in the compact variable length format: 1 byte for 0 to 127, up to 4 bytes for 0 to 2^28-1 and
     * -2^24 to -1.
     *
     * @param value the value
     */
    public void writeUTF8Int( int value )
    {
        write( encodeUTF8Int( value ) );
    }

    /**
     * Insert an int in the compact variable length format at the given position, e.g. a length in front of the
     * data it counts.
     *
     * @param pos the position
     * @param value the value
     */
    public void insertUTF8Int( int pos, int value )
    {
        insertBytes( pos, encodeUTF8Int( value ) );
    }

    /**
     * Write a boolean as compact int 1 or 0.
     *
     * @param value the value
     */
    public void writeUTF8Boolean( boolean value )
    {
        writeUTF8Int( value ? 1 : 0 );
    }

    /**
     * Write a string as its char count in the compact int format, followed by every char as 2 bytes, high byte
     * first. A null string is written as count -1.
     *
     * @param str the string or null
     */
    public void writeStringJava2( String str )
    {
        if( str == null )
        {
            writeUTF8Int( -1 );
            return;
        }
        int len = str.length();
        writeUTF8Int( len );
        ensureCapacity( count + 2 * len );
        for( int i = 0; i < len; i++ )
        {
            char c = str.charAt( i );
            buf[count++] = (byte)(c >>> 8);
            buf[count++] = (byte)c;
        }
    }

    /**
     * Reserve 4 zero bytes, to be replaced later with {@link #replaceInt(int, int)}.
     */
    public void skipInt()
    {
        writeInt( 0 );
    }

    /**
     * Overwrite 4 bytes at the given position with an int, high byte first.
     *
     * @param value the value
     * @param pos the position
     */
    public void replaceInt( int value, int pos )
    {
        buf[pos] = (byte)(value >>> 24);
        buf[pos + 1] = (byte)(value >>> 16);
        buf[pos + 2] = (byte)(value >>> 8);
        buf[pos + 3] = (byte)value;
    }

    /**
     * Overwrite 4 bytes at the given position with an int, low byte first.
     *
     * @param value the value
     * @param pos the position
     */
    public void replaceDWord( int value, int pos )
    {
        buf[pos] = (byte)value;
        buf[pos + 1] = (byte)(value >>> 8);
        buf[pos + 2] = (byte)(value >>> 16);
        buf[pos + 3] = (byte)(value >>> 24);
    }

    /**
     * Overwrite 2 bytes at the given position with a short, low byte first.
     *
     * @param value the value
     * @param pos the position
     */
    public void replaceWord( int value, int pos )
    {
        buf[pos] = (byte)value;
        buf[pos + 1] = (byte)(value >>> 8);
    }

    /**
     * Overwrite a single byte.
     *
     * @param value the value
     * @param pos the position
     */
    public void replaceByte( int value, int pos )
    {
        buf[pos] = (byte)value;
    }

    /**
     * Overwrite bytes at the given position. The stream grows if the bytes reach over its end.
     *
     * @param b the new bytes
     * @param off the start offset in b
     * @param pos the position in this stream
     * @param len the count of bytes
     */
    public void replaceBytes( byte[] b, int off, int pos, int len )
    {
        ensureCapacity( pos + len );
        System.arraycopy( b, off, buf, pos, len );
        count = Math.max( count, pos + len );
    }

    /**
     * Insert bytes at the given position, the bytes behind move back.
     *
     * @param pos the position
     * @param b the bytes
     */
    public void insertBytes( int pos, byte[] b )
    {
        openGap( pos, b.length );
        System.arraycopy( b, 0, buf, pos, b.length );
    }

    /**
     * Insert the content of another stream at the given position, the bytes behind move back.
     *
     * @param pos the position
     * @param stream the stream whose bytes are inserted
     */
    public void insertBytes( int pos, MemoryStream stream )
    {
        int len = stream.count;
        openGap( pos, len );
        System.arraycopy( stream.buf, 0, buf, pos, len );
    }

    /**
     * @return the count of written bytes
     */
    public int size()
    {
        return count;
    }

    /**
     * @return the count of written bytes, the same as {@link #size()}
     */
    public int getLength()
    {
        return count;
    }

    /**
     * Cut the stream to the given length. A greater length adds zero bytes.
     *
     * @param length the new length
     */
    public void setLength( int length )
    {
        if( length > count )
        {
            ensureCapacity( length );
            Arrays.fill( buf, count, length, (byte)0 );
        }
        count = length;
    }

    /**
     * Remove all bytes. The buffer is kept.
     */
    public void reset()
    {
        count = 0;
    }

    /**
     * @return a copy of the written bytes
     */
    public byte[] toByteArray()
    {
        return Arrays.copyOf( buf, count );
    }

    /**
     * Get the internal buffer without copy if possible. The returned array has exactly {@link #size()} bytes;
     * changes to it change this stream until the next write.
     *
     * @return the buffer
     */
    public byte[] getBuffer()
    {
        if( buf.length != count )
        {
            buf = Arrays.copyOf( buf, count );
        }
        return buf;
    }

    /**
     * Write all bytes to another stream.
     *
     * @param out the target
     * @throws IOException if the target fails
     */
    public void writeTo( OutputStream out ) throws IOException
    {
        out.write( buf, 0, count );
    }

    /**
     * Write all bytes to another memory stream. This can not fail.
     *
     * @param out the target
     */
    public void writeTo( MemoryStream out )
    {
        out.write( buf, 0, count );
    }

    /**
     * Write a part of the bytes to another memory stream.
     *
     * @param out the target
     * @param off the start position in this stream
     * @param len the count of bytes
     */
    public void writeTo( MemoryStream out, int off, int len )
    {
        if( off < 0 || len < 0 || off + len > count )
        {
            throw new IndexOutOfBoundsException( "off: " + off + ", len: " + len + ", size: " + count );
        }
        out.write( buf, off, len );
    }

    /**
     * Does nothing, the data stays available.
     */
    @Override
    public void flush()
    {
        // nothing to flush
    }

    /**
     * Does nothing, the data stays available.
     */
    @Override
    public void close()
    {
        // nothing to close
    }

    /**
     * @return the bytes UTF-8 decoded
     */
    @Override
    public String toString()
    {
        return new String( buf, 0, count, StandardCharsets.UTF_8 );
    }
}
