package com.inet.viewer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.zip.Adler32;

import com.inet.viewer.i18n.Messages;

/**
 * {@link Runnable} holding the Data received from the Server and processing them.
 *
 */
public class ResponseTask implements ViewerTokenConstants, Runnable
{
    /** The data paket received from the server */
    protected byte[] data;

    /**
     * The position in the {@link #data}. This variable is used in combination with the several read methods to read
     * data from the data.
     */
    protected int pos;

    /** The block size. The size of the block we are just reading the data from. */
    protected int blockSize;

    /** Where is our current block. */
    protected int blockStart;

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
    }

    /**
     * parse the response.
     */
    protected void parseResponse()
    {
        pos = 0;
        // no data, not enough data or a wrong header
        if( data == null || data.length < 4 || data[pos++] != 0x1a || data[pos++] != 0x58 || data[pos++] != 0x4d
            || data[pos++] != 0x4c )
        {
            if( data == null )
            {
                // An empty array lets the hex dump below run on a null packet.
                data = new byte[0];
            }
            String extInfo = hexDump( data, 0, Math.min( data.length, 200 ) );
            if( data.length > 200 )
            {
                extInfo += "\n................";
            }
            else if( data.length == 0 )
            {
                extInfo = "<no data received>";
            }
            throw new ViewerException( 0, Messages.getMsg( "error.data_received" ), null, null, null, null, 0, extInfo );
        }
        // Bytes 4-7 hold the total packet length, including header and checksum.
        int len = readInt();
        if( len != data.length )
        {
            throw new ViewerException( 0, "The length of the data is different with the received data", null, null, null,
                null, 0, "Header length:" + len + "\nPaket length:" + data.length );
        }
        // The last 4 bytes hold an Adler32 checksum over everything before them.
        pos = data.length - 4;
        int crc = readInt();
        Adler32 adler32 = new Adler32();
        adler32.update( data, 0, data.length - 4 );
        // The cast keeps the low 32 bits of the unsigned checksum so it matches the signed readInt
        // value, e.g. 0xFFFFFFFF becomes -1.
        int sum = (int)adler32.getValue();
        if( crc != sum )
        {
            throw new ViewerException( 0, "There was an error in the data transmission: checksums differ.", null, null,
                null, null, 0, "expected: " + crc + ", got: " + sum );
        }
        // Blocks start after the 4 magic bytes and the 4 length bytes.
        pos = 8; // start reading the blocks behind the data length

        // The last 4 bytes hold the checksum and are never parsed as a block.
        while( pos < data.length - 4 )
        {
            int id = readVarInt();

            blockSize = readVarInt();
            blockStart = pos;

            if( !handleBlock( id ) )
            {
                break;
            }
            // Jumping to the end of the block lets a handler read only part of a block, and skips
            // unknown block ids entirely.
            pos = blockStart + blockSize; // we set position to the end of the block
        }
    }

    /**
     * handles the different block types.
     * 
     * @param blockType the type of the block read.
     * @return true to continue read blocks, false to stop reading the response
     * @throws ViewerException to notify that an error has occurred on server side.
     */
    protected boolean handleBlock( int blockType )
    {
        switch( blockType )
        {
            case 0: // version
            {
                String server2ViewerVersion = readString();
                ViewerUtils.logServerVersion( server2ViewerVersion );
                String pv = readString();
                ViewerUtils.setVersionInfo( pv, server2ViewerVersion );
                try
                {
                    // Only a numeric protocol version above 2.1 enables the extended protocol; a
                    // non-numeric one is logged and leaves the setting unchanged.
                    ViewerUtils.setNewProtocol( Double.valueOf( pv ) > 2.1 );
                }
                catch( NumberFormatException ex )
                {
                    ViewerUtils.printStackTrace( ex );
                }
            }
                break;
            case 1: // exception
            {
                final ViewerException viewerExcpetion = readException();
                if( viewerExcpetion != null )
                {
                    // An exception block aborts the parsing unless its error number is negative.
                    throw viewerExcpetion;
                }
            }
                break;
            case 80: // prompt data
            {
                final PromptData[] promptDatas = readPromptData();
                if( promptDatas != null )
                {
                    // Prompts are handed to the caller by throwing, which also ends the parsing.
                    throw new ViewerException( promptDatas );
                }
            }
                break;

        }
        // This implementation never stops the block loop.
        return true;
    }

    /**
     * reads the prompt data.
     * 
     * @return the prompts read, or null if there are none
     */
    protected final PromptData[] readPromptData()
    {
        final int length = readVarInt();
        // A count of 0 means no prompts; a null marker (-1) fails in checkCount.
        if( length == 0 )
        {
            return null;
        }
        // Each entry takes at least one byte for its validity flag.
        checkCount( length, 1 );

        PromptData[] result = new PromptData[length];
        for( int i = 0; i < result.length; i++ )
        {
            boolean valid = readVarInt() == 1;
            if( valid )
            {
                // Java evaluates the arguments left to right, so their order must match the order
                // of the fields on the wire.
                result[i] =
                    new PromptData( readString(), readString(), readString(), readStringArray(), readStringArray(),
                        readVarInt(), readVarInt() == 1, readVarInt() == 1, readVarInt() == 1, readVarInt() == 1,
                        readVarInt() == 1, readVarInt() == 1, readString(), readString(), readString() );
                result[i].setCascadingParent( readString() );
                result[i].setDisplayName( readString() );
            }
            else
            {
                result[i] = new PromptData( true );
            }
        }

        return result;
    }

    /**
     * reads an exception sent by the server.
     * 
     * @return the exception read, or null if the error number is negative
     */
    protected ViewerException readException()
    {
        int errorNr = readInt();
        String text = readString();
        String addtionalInfo = readString();
        String resource = readString();
        String method = readString();
        String customText = readString();
        int line = readVarInt();
        String stackTrace = readString();
        // The debug text is read only if the block has bytes left, so blocks that end after the
        // stack trace still parse.
        String debugText = pos < blockStart + blockSize ? readString() : null;
        if( errorNr >= 0 )
        {
            return new ViewerException( errorNr, text, addtionalInfo, resource, method, customText, line, stackTrace,
                debugText );
        }
        else
        {
            return null;
        }
    }

    /**
     * reads an string array.
     * 
     * @return the string array
     */
    protected final String[] readStringArray()
    {
        int length = readVarInt();
        checkCount( length, 1 );
        String[] values = new String[length];
        for( int i = 0; i < values.length; i++ )
        {
            values[i] = readString();
        }
        return values;
    }

    /**
     * reads a float array.
     * 
     * @return the float array
     */
    protected final float[] readFloatArray()
    {
        int length = readVarInt();
        if( length < 0 )
        {
            return null;
        }
        checkCount( length, 4 );
        float[] values = new float[length];
        for( int i = 0; i < values.length; i++ )
        {
            values[i] = readFloat();
        }
        return values;
    }

    /**
     * reads a variable, that means that lower entries use less bytes.
     * 
     * @return the int read.
     */
    protected final int readVarInt()
    {
        int startByte = data[pos++] & 0xFF;
        // A zero byte is the null marker and reads as -1, so the value 0 itself is sent as 0x80.
        if( startByte == 0 )
        {
            return -1;
        }
        int bitLen = 1;
        int mask = 1 << 7;
        // Counts leading zero bits to find the first set bit; bitLen 1-4 gives a non-negative
        // value of bitLen bytes, while 5-8 gives a negative value of bitLen-4 bytes.
        for( ; ( startByte & mask ) != mask && bitLen < 8; mask = mask >> 1, bitLen++ )
        {
            // search the first set bit
        }
        int result;
        if( bitLen > 4 )
        {
            bitLen -= 4;
            // Drops the marker bit and sign-extends the remaining bits, e.g. 0x0A gives bitLen 5,
            // mask 0x08, so (0x0A ^ 0x08) - 8 = -6 in a single byte.
            result = ( startByte ^ mask ) - mask;
        }
        else
        {
            // Drops the marker bit, e.g. 0x41 0x23 gives bitLen 2, mask 0x40, result 0x01, then
            // 0x123 = 291 after the loop.
            result = ( startByte ^ mask );
        }

        for( int i = 1; i < bitLen; i++ )
        {
            result = ( result << 8 ) | ( data[pos++] & 0xFF );
        }
        return result;
    }

    /**
     * reads a boolean.
     * 
     * @return the boolean read.
     */
    protected final boolean readBoolean()
    {
        // Only an encoded zero gives false; the null marker reads -1 and gives true.
        return readVarInt() != 0;
    }

    /**
     * reads a int.
     * 
     * @return the int read.
     */
    protected final int readInt()
    {
        int ch1 = data[pos++];
        int ch2 = data[pos++] & 0xFF;
        int ch3 = data[pos++] & 0xFF;
        int ch4 = data[pos++] & 0xFF;

        // Big-endian order; the sign of the first byte is lost in the shift, so it needs no mask.
        return ( ch1 << 24 ) + ( ch2 << 16 ) + ( ch3 << 8 ) + ch4;
    }

    /**
     * reads a float.
     * 
     * @return the float read.
     */
    protected final float readFloat()
    {
        return Float.intBitsToFloat( readInt() );
    }

    /**
     * reads a long.
     * 
     * @return the long read.
     */
    protected final long readLong()
    {
        // The low word is masked so its sign bit does not overwrite the high word.
        return (long)readInt() << 32 | readInt() & 0xffffffffL;
    }

    /**
     * reads a double.
     * 
     * @return the double read.
     */
    protected final double readDouble()
    {
        return Double.longBitsToDouble( readLong() );
    }

    /**
     * reads a string.
     * 
     * @return the string read.
     */
    protected String readString()
    {
        int len = readVarInt();
        if( len < 0 )
        {
            return null;
        }
        // Each character takes two bytes, read as big-endian UTF-16 code units.
        checkCount( len, 2 );
        char[] chars = new char[len];
        for( int i = 0; i < chars.length; i++ )
        {
            chars[i] = (char)( ( data[pos++] & 0xFF ) << 8 | data[pos++] & 0xFF );
        }
        return new String( chars );
    }

    /**
     * reads a coordinate.
     * 
     * @return the coordinate value read.
     */
    protected int readCoordinate()
    {
        return readVarInt();
    }

    /**
     * read a polygon.
     * 
     * @return the polygon read.
     */
    protected Polygon readPolygon()
    {
        int len = readVarInt();
        checkCount( len, 1 );
        int[] x = new int[len];
        int[] y = new int[len];
        for( int i = 0; i < len; i++ )
        {
            x[i] = readCoordinate();
            y[i] = readCoordinate();
        }
        return new Polygon( x, y, len );
    }

    /**
     * read a shape.
     * 
     * @return the shape read.
     */
    protected Shape readShape()
    {
        // The first value is the winding rule; then segment codes follow until the -1 null marker.
        GeneralPath path = new GeneralPath( readVarInt() );
        loop: while( true )
        {
            switch( readVarInt() )
            {
                case 0:
                    path.moveTo( readFloat(), readFloat() );
                    break;
                case 1:
                    path.lineTo( readFloat(), readFloat() );
                    break;
                case 2:
                    path.quadTo( readFloat(), readFloat(), readFloat(), readFloat() );
                    break;
                case 3:
                    path.curveTo( readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat() );
                    break;
                case 4:
                    path.closePath();
                    break;
                case -1:
                    break loop;
            }
        }
        return path;
    }

    /**
     * read a gradient paint.
     * 
     * @return the gradient paint read.
     */
    protected GradientPaint readGradientPaint()
    {
        // The colors are ARGB values with their alpha kept.
        return new GradientPaint( readFloat(), readFloat(), new Color( readInt(), true ), readFloat(), readFloat(),
            new Color( readInt(), true ), readBoolean() );
    }

    /**
     * reads a byte array
     * 
     * @return the byte array read, or null if the size is invalid.
     */
    protected byte[] readByteArray()
    {
        int len = readVarInt();
        // A length that is not positive or exceeds the remaining bytes is logged and yields null
        // instead of throwing.
        if( len < 1 || len > data.length - pos )
        {
            ViewerUtils.printStackTrace( new Exception( "Invalid byte array size: " + len
                + ". Amount of available bytes: " + ( data.length - pos ) ) );
            return null;
        }
        byte[] result = new byte[len];
        System.arraycopy( data, pos, result, 0, len );
        pos += len;
        int b = 0;
        for( int i = 0; i < result.length; i++ )
        {
            b += result[i];
        }
        return result;
    }

    /**
     * checks that a count of entries read from the data fits into the remaining data.
     * 
     * @param count the number of entries
     * @param minBytesPerEntry the minimum number of bytes each entry occupies
     * @throws ViewerException if the count is negative or larger than the remaining data allows
     */
    private void checkCount( int count, int minBytesPerEntry )
    {
        int available = data.length - pos;
        // The long product prevents overflow, e.g. a count of 0x40000000 with 4 bytes each would
        // wrap to 0 in int arithmetic.
        if( count < 0 || (long)count * minBytesPerEntry > available )
        {
            throw new ViewerException( 0, "Invalid data size: " + count, null, null, null, null, 0,
                "Amount of available bytes: " + available );
        }
    }

    /**
     * read a affine transform
     * 
     * @return the affine transform read.
     */
    protected AffineTransform readAffineTransform()
    {
        return new AffineTransform( readDouble(), readDouble(), readDouble(), readDouble(), readDouble(), readDouble() );
    }

    /**
     * debug method for printing the data as hex values in the log.
     * 
     * @param bytes the byte array to print
     * @param off the offset for printing.
     * @param len the len of the data to print out.
     * @return the string, formatted as debug printout.
     */
    static String hexDump( byte[] bytes, int off, int len )
    {
        StringBuffer buf = new StringBuffer( len );
        // The copy is needed because appendHexLine replaces control bytes with '.' in place.
        bytes = bytes.clone();
        len += off;
        for( ; off < len; off += 16 )
        {
            // The offset is printed as four hex digits, the low 16 bits only.
            buf.append( toHex( (byte)( off >> 8 ) ) ).append( toHex( (byte)off ) ).append( "  " );
            appendHexLine( bytes, off, len - off > 16 ? 16 : len - off, buf );
        }
        buf.append( '\n' );
        return buf.toString();
    }

    /**
     * helper for hexDump.
     * 
     * @param bytes the byte array
     * @param off the offset
     * @param len the len
     * @param buf the stringbuffer
     * @see #hexDump(byte[], int, int)
     */
    static void appendHexLine( byte[] bytes, int off, int len, StringBuffer buf )
    {
        int i;
        for( i = off; i < off + len; i++ )
        {
            buf.append( toHex( bytes[i] ) ).append( ' ' );
            // Bytes are signed, so values 0x80 and above also count as below 32 and are replaced.
            if( bytes[i] < 32 )
                bytes[i] = '.';
        }
        for( ; i < off + 16; i++ )
        {
            buf.append( "   " );
        }
        buf.append( ' ' );
        buf.append( new String( bytes, off, len ) );
        buf.append( '\n' );
    }

    /**
     * helper to get the byte hex encoded.
     * 
     * @param b the byte
     * @return the hex encoded byte.
     */
    static String toHex( byte b )
    {
        String r;
        // High nibble, e.g. (byte)0xAF gives 10, which is printed as 'A'.
        int value = ( b & 0xF0 ) / 16;
        if( value < 10 )
        {
            r = String.valueOf( value );
        }
        else
        {
            r = "" + (char)( value + 'A' - 10 );
        }
        value = b & 0x0F;
        if( value < 10 )
        {
            r += String.valueOf( value );
        }
        else
        {
            r += (char)( value + 'A' - 10 );
        }
        return r;
    }

    /**
     * gets the protocol version from {@link ViewerUtils}.
     * 
     * @return the version we use for communication with the server
     */
    protected final double protocolVersion()
    {
        return Double.valueOf( ViewerUtils.getProtocolVersion() );
    }
}
