package com.inet.viewer.archive.search;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * A fast, unsynchronized byte array output stream.
 *
 */
public final class ByteBufferStream extends OutputStream implements Serializable {

    /**
     * Only the first count bytes are stream content; the rest is spare capacity or scratch space.
     */
    private byte[] buffer;

    private int count;

    /**
     * Creates an instance.
     *
     */
    public ByteBufferStream() {
        this( 512 );
    }

    /**
     * Creates an instance.
     * 
     * @param size     initial size
     */
    public ByteBufferStream( final int size ) {
        buffer = new byte[size];
    }

    /**
     * Write a string. The length is written as compact int, followed by every character as 2 bytes, high byte first.
     * A null value is written as length -1.
     * 
     * @param text
     *            any sequence of characters
     */
    public void writeString( final CharSequence text ) {
        if( text == null ) {
            writeCompactInt( -1 );
            return;
        }
        final int length = text.length();
        writeCompactInt( length );
        // Each char is written as two bytes, high byte first, so length is the number of chars,
        // not bytes. Example: "A" gives 0x81, then 0x00 0x41. Null gives the single byte 0x0F.
        ensureCapacity( count + 2 * length );
        for( int a = 0; a < length; a++ ) {
            final char c = text.charAt( a );
            buffer[count++] = (byte)( c >> 8 );
            buffer[count++] = (byte)c;
        }
    }

    /**
     * Enlarges the internal buffer so that it can hold at least the given number of bytes.
     *
     * @param size the desired size in bytes
     */
    private void grow( final int size ) {
        int newSize;
        // Up to a million bytes, the buffer doubles, or grows to the requested size if that is
        // larger. Beyond that it grows by a million bytes more than requested, to bound
        // over-allocation.
        if( count > 1000000 ) {
            newSize = size + 1000000;
        } else {
            newSize = ( ( buffer.length << 1 ) > size ) ? ( buffer.length << 1 ) : size;
        }
        byte[] newBuf;
        try {
            newBuf = new byte[newSize];
        } catch( OutOfMemoryError e ) {
            // The message of the Error keeps the requested size.
            throw new Error( "OutOfMemoryError in MemoryStream:" + newSize );
        }
        System.arraycopy( this.buffer, 0, newBuf, 0, this.count );
        buffer = newBuf;

    }

    /**
     * Writes one int value to the output in a variable number of bytes. Values between 0..127 are written as 1 byte
     * with the high bit set, larger and negative values need 2..4 bytes. The high bits of the first byte encode the
     * number of bytes. Values out of the supported range are clamped.
     * 
     * @param value
     *            value to write
     */
    public void writeCompactInt( final int value ) {
        // 5 bytes of room cover the longest encoding, which has 4 bytes.
        if( count + 5 > buffer.length ) {
            grow( count + 5 );
        }
        // For non-negative values the first byte is 1xxxxxxx for one byte, 01xxxxxx for two,
        // 001xxxxx for three and 0001xxxx for four; negative values start with 0000. Examples: 5
        // gives 0x85, 200 gives 0x40 0xC8, -1 gives 0x0F.
        if( value < 0 ) {
            if( value >= -8 ) {
                buffer[count++] = (byte)( value & 0xF );
                return;
            }
            if( value >= -1024 ) {
                buffer[count++] = (byte)( ( value >> 8 ) & 7 );
                buffer[count++] = (byte)value;
                return;
            }
            if( value >= -131072 ) {
                buffer[count++] = (byte)( ( value >> 16 ) & 3 );
                buffer[count++] = (byte)( value >> 8 );
                buffer[count++] = (byte)value;
                return;
            }
            if( value >= -16777216 ) {
                buffer[count++] = (byte)( 1 );
                buffer[count++] = (byte)( value >> 16 );
                buffer[count++] = (byte)( value >> 8 );
                buffer[count++] = (byte)value;
                return;
            }
            // Values below -16777216 are written as -16777216.
            buffer[count++] = (byte)( 1 );
            buffer[count++] = (byte)0;
            buffer[count++] = (byte)0;
            buffer[count++] = (byte)0;
            return;
        }
        if( value <= 0x7F ) {
            buffer[count++] = (byte)( 0x80 | value );
            return;
        }
        if( value <= 0x3FFF ) {
            buffer[count++] = (byte)( 0x40 | ( value >> 8 ) );
            buffer[count++] = (byte)value;
            return;
        }
        if( value <= 0x1FFFFF ) {
            buffer[count++] = (byte)( 0x20 | ( value >> 16 ) );
            buffer[count++] = (byte)( value >> 8 );
            buffer[count++] = (byte)value;
            return;
        }
        if( value <= 0xFFFFFFF ) {
            buffer[count++] = (byte)( 0x10 | ( value >> 24 ) );
            buffer[count++] = (byte)( value >> 16 );
            buffer[count++] = (byte)( value >> 8 );
            buffer[count++] = (byte)value;
            return;
        }
        // Values above 0xFFFFFFF are written as 0xFFFFFFF.
        buffer[count++] = (byte)( 0x1F );
        buffer[count++] = (byte)0xFF;
        buffer[count++] = (byte)0xFF;
        buffer[count++] = (byte)0xFF;
    }

    /**
     * Return the current size of the stream.
     * 
     * @return buffer size
     */
    public int size() {
        return count;
    }

    /**
     * Writes a length word and moves it in front of a block of already written data.
     * 
     * @param startPos
     *            start position of block
     * @param size
     *            length value to write
     */
    public void insertLengthPrefix( final int startPos, final int size ) {
        // Example: for a 5-byte block at 10..15, the length 0x85 is written at 15 and then
        // rotated, so the stream holds 0x85 at 10 and the block at 11..16.
        int pos = count;
        writeCompactInt( size ); // Length word
        moveTail( pos, startPos );
    }

    /**
     * Moves the data from lowStart to the end of the stream to position highStart. The data between highStart and
     * lowStart is moved behind it.
     */
    public void moveTail( final int lowStart, final int highStart ) {
        rotateBlock( lowStart, count - lowStart, highStart );
    }

    void rotateBlock( final int start, final int size, final int offset ) {
        // Needs size bytes of scratch space past count. count is not changed, so the scratch copy
        // is not part of the stream. Requires offset <= start and start + size == count.
        ensureCapacity( count + size );
        System.arraycopy( buffer, start, buffer, count, size );
        System.arraycopy( buffer, offset, buffer, offset + size, count - offset - size );
        System.arraycopy( buffer, count, buffer, offset, size );
    }

    private void ensureCapacity( final int spaceNeeded ) {
        if( spaceNeeded > buffer.length ) {
            int newSize;
            if( count > 1000000 ) {
                newSize = spaceNeeded + 1000000;
            } else {
                newSize = ( ( buffer.length << 1 ) > spaceNeeded ) ? ( buffer.length << 1 ) : spaceNeeded;
            }
            byte[] newBuf;
            try {
                newBuf = new byte[newSize];
            } catch( OutOfMemoryError e ) {
                throw new Error( "OutOfMemoryError in MemoryStream:" + newSize );
            }
            System.arraycopy( this.buffer, 0, newBuf, 0, this.count );
            buffer = newBuf;
        }
    }

    @Override
    public void write( final byte[] b ) {
        write( b, 0, b.length );
    }

    @Override
    public void write( final byte[] b, final int off, final int len ) {
        final int newcount = count + len;
        ensureCapacity( newcount );
        System.arraycopy( b, off, buffer, count, len );
        count = newcount;
    }

    @Override
    public void write( final int b ) {
        if( count >= buffer.length ) {
            ensureCapacity( count + 1 );
        }
        // Only the low 8 bits of b are stored.
        buffer[count++] = (byte)b;
    }

    public void writeIntFixed( final int value ) {
        ensureCapacity( count + 4 );
        // Big-endian.
        buffer[count++] = (byte)( value >> 24 );
        buffer[count++] = (byte)( value >> 16 );
        buffer[count++] = (byte)( value >> 8 );
        buffer[count++] = (byte)value;
    }

    public void writeLong( final long value ) {
        // High 32 bits first.
        writeIntFixed( (int)( value >> 32 ) );
        writeIntFixed( (int)value );
    }

    /**
     * Creates a copy of the internal buffer.
     * @return byte[] with elements of the stream
     */
    public byte[] toByteArray() {
        final int newsize = count;
        byte[] newbuf = new byte[newsize];
        System.arraycopy( buffer, 0, newbuf, 0, newsize );
        return newbuf;
    }

    /**
     * Write an int at a fixed place in the buffer, but does not expand the buffer. An existing value is
     * overwritten.
     * 
     * @param value
     *            value to write
     * @param pos
     *            target position
     */
    public void patchInt( final int value, final int pos ) {
        // No bounds check or growth: pos through pos + 3 must lie inside the buffer, as with a
        // slot from reserveInt.
        int p = pos;
        buffer[p++] = (byte)( value >> 24 );
        buffer[p++] = (byte)( value >> 16 );
        buffer[p++] = (byte)( value >> 8 );
        buffer[p] = (byte)value;
    }

    public byte[] getBuffer() {
        // The internal array, which may be longer than size(); only the first size() bytes are
        // valid.
        return buffer;
    }

    /**
     * Reserve 4 bytes to write later, for instance a file length that is known only after writing the rest of the
     * file.
     * 
     * @return Position of the new entry
     */
    public int reserveInt() {
        int pos = count;
        ensureCapacity( count + 4 );
        // The 4 bytes keep whatever the buffer held there until they are patched.
        count += 4;
        return pos;
    }
}
