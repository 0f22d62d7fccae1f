package com.inet.viewer;

import com.inet.viewer.i18n.MessageBundle;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.zip.Adler32;

/**
 * Reads all tokens of the viewer protocol from a byte array.<br>
 * <br>
 * <b>For internal use only!</b>.
 */
public class Loader implements ViewerTokenConstants, Runnable
{

    /**
     * @see ViewerTokenConstants
     */
    protected byte[] data;

    /**
     * The index inside data, where we are currently at.
     */
    protected int offset;

    /**
     * The size of the token that we are currently loading.
     *
     * @see ViewerTokenConstants
     */
    protected int tokenSize;

    /**
     * The index inside data, where the token started that we are currently loading.
     *
     * @see #tokenSize
     */
    protected int oldOffset;

    /**
     * Reads an array of tokens from the given byte array.
     */
    protected void readTokens()
    {
        offset = 0;
        // The length test guards the four header reads; offset is only at the size field when all
        // four bytes matched.
        if( data == null || data.length < 4 || data[offset++] != 0x1A || data[offset++] != 0x58 || data[offset++] != 0x4D || data[offset++] != 0x4C )
        {
            if( data == null )
            {
                data = new byte[0];
            }
            String d = hexDump( data, 0, Math.min( data.length, 200 ) );
            if( data.length > 200 )
            {
                d += "\n................";
            }
            else if( data.length == 0 )
            {
                d = "<no data received>";
            }
            throw new ViewerException( 0, MessageBundle.getMsg( "error.data_received" ), null, null, null, null, 0, d );
        }
        else
        {
            // Bytes 4 to 7 hold the total packet length, header and trailer included.
            int size = read4ByteInt();
            if( size != data.length )
            {
                throw new ViewerException( 0, "The length of the data is different with the received data", null, null, null, null, 0,
                                           "Header length:" + size + "\nPaket length:" + data.length );
            }
            // The last four bytes hold the checksum; reading it moves offset, which is why offset
            // is reset to 8 afterwards.
            offset = data.length - 4;
            int chkSum1 = read4ByteInt();
            Adler32 adler = new Adler32();
            // The checksum covers every byte before the trailer, header included.
            adler.update( data, 0, data.length - 4 );
            // Adler32 yields an unsigned 32-bit value in a long; the cast gives the same signed
            // int that read4ByteInt produced from the trailer.
            int chkSum2 = (int)adler.getValue();
            if( chkSum1 != chkSum2 )
            {
                throw new ViewerException( 0, "There was an error in the data transmission: checksums differ.", null, null, null, null, 0,
                                           "expected: " + chkSum1 + ", got: " + chkSum2 );
            }
            offset = 8;
            int limit = data.length - 4;
            while( offset < limit )
            {
                int token = readInt();
                tokenSize = readInt();
                // Start of the body, after the id and size fields; tokenSize counts body bytes
                // only, and readError uses both to detect the optional path.
                oldOffset = offset;

                if( !load( token ) )
                {
                    break;
                }
                // Jumps to the next token from the recorded body start, so load may read fewer
                // than tokenSize bytes or none at all; unknown tokens are skipped this way.
                offset = oldOffset + tokenSize;
            }
        }
    }

    /**
     * Loads the token <code>token</code>.
     *
     * @see ViewerTokenConstants
     * @param token the token that is going to be loaded
     * @return true when the next token should be loaded.
     * @throws ViewerException if an error occurs
     */
    protected boolean load( int token )
    {
        switch( token )
        {
            case 0: // server version and protocol version
            {
                String version = readString();
                ViewerUtils.logServerVersion( version );
                String protocol = readString();
                ViewerUtils.setVersionInfo( protocol, version );
                try
                {
                    // Protocols above 2.1 switch on the new protocol; an unparsable value is only
                    // logged and leaves the setting as it was.
                    ViewerUtils.setNewProtocol( Double.valueOf( protocol ).doubleValue() > 2.1 );
                }
                catch( NumberFormatException ignore )
                {
                    ViewerUtils.printStackTrace( ignore );
                }
            }
                break;
            case 1: // error
            {
                ViewerException e = readError();
                if( e != null )
                {
                    throw e;
                }
            }
                break;
            case 80: // prompts
            {
                PromptData[] prompts = readPrompts();
                if( prompts != null )
                {
                    throw new ViewerException( prompts );
                }
            }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads all prompts
     *
     * @return the prompts
     */
    protected final PromptData[] readPrompts()
    {
        PromptData[] prompts;
        int count = readInt();
        // A count of 0 yields null, so load throws nothing; a zero byte reads as -1 and is
        // rejected by checkCount.
        if( count == 0 )
        {
            prompts = null;
        }
        else
        {
            prompts = new PromptData[checkCount( count, 1 )];
            for( int i = 0; i < prompts.length; i++ )
            {
                boolean valid = readInt() == 1;
                if( valid )
                {
                    // Java evaluates arguments left to right, so this argument list is the wire
                    // order of the prompt fields; reordering them changes what is read.
                    prompts[i] =
                        new PromptData( readString(), readString(), readString(), readStringArray(), readStringArray(), readInt(), readInt() == 1,
                                        readInt() == 1, readInt() == 1, readInt() == 1, readInt() == 1, readInt() == 1, readString(), readString(),
                                        readString() );
                    prompts[i].setCascadingParent( readString() );
                    prompts[i].setDisplayName( readString() );
                }
                else
                {
                    prompts[i] = new PromptData( true );
                }
            }
        }
        return prompts;
    }

    /**
     * Reads an Errortoken and returns an {@link ViewerException} if the protocol tries to inform that an error occurred.
     * Called from {@code load} for token 1.
     *
     * @return the ViewerException filled with all Information, or <code>null</code>
     */
    protected ViewerException readError()
    {
        int id = read4ByteInt();
        String message = readString();
        String command = readString();
        String errorCmd = readString();
        String title = readString();
        String details = readString();
        int detailsStatus = readInt();
        String detailsParameter = readString();
        String path = null;
        // The path is optional and is only read when the token body still has bytes left.
        if( offset < oldOffset + tokenSize )
        {
            path = readString();
        }
        // A negative id means no error, so load goes on with the next token.
        if( id >= 0 )
        {
            return new ViewerException( id, message, command, errorCmd, title, details, detailsStatus, detailsParameter, path );
        }
        return null;
    }

    /**
     * reads a string array
     *
     * @return the array
     */
    protected final String[] readStringArray()
    {
        // At least one byte per string, since a null string is a single zero byte.
        String[] ret = new String[checkCount( readInt(), 1 )];
        for( int i = 0; i < ret.length; i++ )
        {
            ret[i] = readString();
        }
        return ret;
    }

    /**
     * reads a float array.
     *
     * @return the array
     */
    protected final float[] readFloatArray()
    {
        int size = readInt();
        if( size < 0 )
        {
            return null;
        }
        float[] ret = new float[checkCount( size, 4 )];
        for( int i = 0; i < ret.length; i++ )
        {
            ret[i] = readFloat();
        }
        return ret;
    }

    /**
     * Reads a packed integer with a variable length of bytes.
     *
     * @return the next read integer in file, or -1 for a zero byte
     */
    protected final int readInt()
    {
        // Packed format: the first set bit of the first byte gives the length. Mask 128 down to 16
        // means 1 to 4 bytes for a positive value, mask 8 down to 1 means 1 to 4 bytes for a
        // negative value. A zero byte reads as -1, so 0 itself is written as 0x80. Examples: 0x85
        // gives 5, 0x41 0x02 gives 258, 0x0F gives -1.
        int v = data[offset++] & 0xFF;
        if( v == 0 )
        {
            return -1;
        }
        int mask = 128;
        int next = 1;
        while( next < 8 && (v & mask) != mask )
        {
            mask = mask >> 1;
            next++;
        }
        if( next > 4 )
        {
            next -= 4;
            // Clearing the marker and subtracting it gives a value from -mask to -1, and the
            // shifts below keep it negative.
            v = v ^ mask;
            v = v - mask;
        }
        else
        {
            v = v ^ mask;
        }
        for( int c = 1; c < next; c++ )
        {
            v = ( v << 8 ) | (data[offset++] & 0xFF);
        }
        return v;
    }

    /**
     * Reads a packed integer and interprets it as boolean.
     *
     * @return true if the read integer is not 0
     */
    protected final boolean readBoolean()
    {
        int b = readInt();
        return b != 0;
    }

    /**
     * Reads a 4Byte integer
     *
     * @return the 4byte integer
     */
    protected final int read4ByteInt()
    {
        // Big-endian; left-to-right evaluation of the operands reads the bytes in order. The first
        // byte needs no mask because shifting by 24 drops its sign bits.
        return (data[offset++] << 24) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 8) + (data[offset++] & 0xFF);
    }

    /**
     * Reads an 32Bit-long float in file (not 8Bit-packed).
     *
     * @return the next 32 bit float value.
     */
    protected final float readFloat()
    {
        return Float.intBitsToFloat( read4ByteInt() );
    }

    /**
     * Reads an 8-Byte-long int in file (not 8Bit-packed).
     *
     * @return the next read integer in file
     */
    protected final long read8ByteLong()
    {
        // The low half is masked so that its sign extension does not overwrite the high 32 bits.
        return ((long)read4ByteInt()) << 32 | (read4ByteInt() & 0xFFFFFFFFl);
    }

    /**
     * Reads an 64Bit-long float in file (not 8Bit-packed).
     *
     * @return the next 64-Bit-long double in file
     */
    protected final double readDouble()
    {
        return Double.longBitsToDouble( read8ByteLong() );
    }

    /**
     * Reads an string in file
     *
     * @return the next read string in file
     */
    protected String readString()
    {
        int length = readInt();
        if( length < 0 )
        {
            return null;
        }
        // Each char takes two bytes, big-endian; a negative length, i.e. a zero byte, means null.
        char[] ca = new char[checkCount( length, 2 )];
        for( int c = 0; c < length;)
        {
            ca[c++] = (char)(((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF));
        }
        return new String( ca );
    }

    /**
     * Checks that an element count read from the data fits into the remaining bytes.
     *
     * @param count the element count
     * @param minBytesPerElement the minimum number of bytes one element occupies
     * @return the count
     */
    private int checkCount( int count, int minBytesPerElement )
    {
        int available = data.length - offset;
        // Dividing the available bytes instead of multiplying the count cannot overflow. Example:
        // count 10, 4 bytes each, 39 bytes left gives 39 / 4 = 9, so it throws. Only a minimum
        // size is checked, so passing does not guarantee that the elements fit.
        if( count < 0 || count > available / minBytesPerElement )
        {
            throw new ViewerException( 0, "Invalid array size: " + count, null, null, null, null, 0, "Amount of available bytes: " + available );
        }
        return count;
    }

    /**
     * reads an integer and interprets it as "twip"
     *
     * @return the integer as "twip"
     */
    protected int readTwip()
    {
        return readInt();
    }

    /**
     * reads an polygon.
     *
     * @return the polygon
     */
    protected Polygon readPolygon()
    {
        // At least two bytes per point: one packed int each for x and y.
        int count = checkCount( readInt(), 2 );
        int[] x = new int[count];
        int[] y = new int[count];
        for( int i = 0; i < count; i++ )
        {
            x[i] = readTwip();
            y[i] = readTwip();
        }
        return new Polygon( x, y, count );
    }

    /**
     * reads a shape
     *
     * @return the shape
     */
    protected Shape readShape()
    {
        // The first packed int is the GeneralPath winding rule; segments follow until a zero byte,
        // which reads as -1.
        GeneralPath path = new GeneralPath( readInt() );
        shapeloop : while( true )
        {
            switch( readInt() )
            {
                case -1:
                {
                    break shapeloop;
                }
                case 0:
                {
                    path.moveTo( readFloat(), readFloat() );
                }
                    break;
                case 1:
                {
                    path.lineTo( readFloat(), readFloat() );
                }
                    break;
                case 2:
                {
                    path.quadTo( readFloat(), readFloat(), readFloat(), readFloat() );
                }
                    break;
                case 3:
                {
                    path.curveTo( readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat() );
                }
                    break;
                case 4:
                {
                    path.closePath();
                }
                    break;
            }
        }
        return path;
    }

    /**
     * reads a gradient paint
     *
     * @return the gradient
     */
    protected GradientPaint readGradientPaint()
    {
        // Read in this order: x1, y1, ARGB color 1, x2, y2, ARGB color 2, cyclic flag.
        return new GradientPaint( readFloat(), readFloat(), new Color( read4ByteInt(), true ), readFloat(), readFloat(), new Color( read4ByteInt(),
                                                                                                                                    true ),
                                  readBoolean() );
    }

    /**
     * reads a byte array
     *
     * @return the byte array
     */
    protected byte[] readByteArray()
    {
        int len = readInt();
        // Zero, negative and over-long lengths are logged and yield null instead of throwing.
        if( len < 1 || len > (data.length - offset) )
        {
            ViewerUtils.printStackTrace( new Exception( "Invalid byte array size: " + len + ". Amount of available bytes: " + (data.length - offset) ) );
            return null;
        }
        byte[] array = new byte[len];
        System.arraycopy( data, offset, array, 0, len );
        offset += len;
        int sum = 0;
        for( byte element : array )
        {
            sum += element;
        }
        return array;
    }

    /**
     * reads a transformation
     *
     * @return the transformation
     */
    protected AffineTransform readTransform()
    {
        return new AffineTransform( readDouble(), readDouble(), readDouble(), readDouble(), readDouble(), readDouble() );
    }

    /**
     * Creates a dump from data starting at startIx with a maxiumum length of size bytes.
     *
     * @param data the data to dump
     * @param startIx the start index where the dump should start
     * @param size the size of bytes
     */
    static String hexDump( byte[] data, int startIx, int size )
    {
        StringBuffer sb = new StringBuffer( size );
        // appendHexLine replaces control bytes with '.' in place, so the dump works on a copy to
        // leave the caller's array intact.
        data = data.clone();
        final int endIx = size + startIx;
        for( int x = startIx; x < endIx; x += 16 )
        {
            sb.append( toHexByte( (byte)(x >> 8) ) ).append( toHexByte( (byte)x ) ).append( "  " );
            appendHexLine( data, x, (endIx - x > 16 ? 16 : endIx - x), sb );
        }
        sb.append( '\n' );
        return sb.toString();
    }

    /**
     * Creates a line for a hex-dump.<br>
     * <i> exmaple - 0xf 0xf 0xf 0xf ................</i>
     *
     * @param data the array possibly containing the bytes that should get a hex line
     * @param start is the index in data, where to start
     * @param size amount of bytes to read
     * @param sb output buffer
     */
    static void appendHexLine( final byte[] data, final int start, final int size, StringBuffer sb )
    {
        int i = start;
        for( ; i < start + size; i++ )
        {
            sb.append( toHexByte( data[i] ) ).append( ' ' );
            // Bytes are signed, so 0x80 to 0xFF are negative here and also become '.'.
            if( data[i] < 32 )
            {
                data[i] = '.';
            }
        }
        // A short last line is padded with three spaces per missing byte so the text column lines
        // up.
        for( ; i < start + 16; i++ )
        {
            sb.append( "   " );
        }
        sb.append( ' ' ).append( new String( data, start, size ) ) //
          .append( '\n' );
    }

    /**
     * Converts a byte into a two-digit hexadecimal string.
     */
    static String toHexByte( byte b )
    {
        int i = (b & 0xf0) / 0x10;
        String c;
        if( i < 0xa )
        {
            c = String.valueOf( i );
        }
        else
        {
            // 0x37 + 10 is 'A', so digits above 9 are upper case; (byte)0xAF gives "AF".
            c = "" + (char)(0x37 + i);
        }
        i = b & 0xf;
        if( i < 0xa )
        {
            c += String.valueOf( i );
        }
        else
        {
            c += (char)(0x37 + i);
        }
        return c;
    }

    // //////
    // Runnable
    //

    /**
     * Currently no code exists.
     *
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
    }

    /**
     * The version number for this protocol.
     *
     * @return the version of the protocol
     */
    protected final double getProtocolVersion()
    {
        return Double.valueOf( ViewerUtils.getProtocolVersion() ).doubleValue();
    }

}
