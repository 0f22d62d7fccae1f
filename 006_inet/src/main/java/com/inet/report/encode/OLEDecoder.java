package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;

import java.awt.Image;

/**
 * A simple decoder for OLE images.
 * <p>
 */
public class OLEDecoder extends AbstractPicture
{
    private int idx;

    /**
     * Empty decoder for serialization.
     */
    public OLEDecoder()
    {
    }

    /**
     * Decoder for images of a bytearray
     * 
     * @param ba
     *            resource of the image.
     * @param offset
     *        where the image data in ba starts
     * @param length
     *        of the image data in ba
     */
    public OLEDecoder( byte[] ba, int offset, int length )
    {
        super( ba, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image decodeImage( int maxWidth, int maxHeight )
    {
        // reset idx
        idx = offset;

        // read blocksize
        idx++; // skip first byte
        // The block size is read as little-endian, and the next block starts blocksize bytes after
        // the position where this size ends.
        idx++; // skip second byte
        int blocksize = readUnsignedShort();

        // read startidx next block
        int startidx = idx + blocksize;
        idx += 4; // skip 4 bytes
        int strlen1 = readUnsignedShort(); // short
        int strlen2 = readUnsignedShort(); // short
        idx += 8; // skip 8 bytes

        String oleType = readString( strlen1 );
        String oleClass = readString( strlen2 );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "oleType:" + oleType );
            BaseUtils.debug( "oleClass:" + oleClass );
        }

        idx = startidx;
        idx += 4; // skip 4 bytes
        strlen1 = readUnsignedShort(); // short
        idx += 2; // skip 2 bytes

        String oleProgId = readString( strlen1 );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "oleProgId:" + oleProgId );
        }

        idx += 8; // skip 8 bytes

        blocksize = readInt();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OLE format: length=" + length + " ,idx=" + idx + " ,blocksize=" + blocksize );
        }
        // The check keeps the embedded picture inside the data before it is decoded further.
        if( idx + blocksize > offset + length )
        {
            throw new RuntimeException( "Error in OLE format: length=" + length + " ,idx=" + idx + " ,blocksize="
                    + blocksize );
        }

        // For this OLE type the picture follows four zero-terminated strings and nine plus five
        // further bytes; blocksize shrinks by the number of skipped bytes.
        if( ( "Objekt-Manager-Shellobjekt".equals( oleType ) ) )
        {
            // skip the following null terminated strings
            int strEnd = findNullTerminator( findNullTerminator( findNullTerminator( findNullTerminator( idx ) + 1 )
                    + 1 ) + 9 );
            strEnd += 4 + 1; // skip 5 further bytes
            blocksize += idx - strEnd;
            idx = strEnd;
        }

        // The embedded data is decoded again through the factories, so any registered format can
        // be wrapped.
        ImageDecoder id = DecoderFactory.getDecoder( buffer, idx, blocksize );
        if( id == null || id instanceof ErrDecoder )
        {
            String infoMsg = Msg.getMsg( "UnknownOleType", oleType, oleClass, oleProgId );
            BaseUtils.info( infoMsg );
            return new ErrDecoder( infoMsg ).getImage( maxWidth, maxHeight );
        }
        return id.getImage( maxWidth, maxHeight );
    }

    private int readUnsignedShort()
    {
        // Little-endian; the high byte is not masked, so values of 0x8000 and above come out
        // negative.
        int ret = ( buffer[idx] & 0xff ) + ( buffer[idx + 1] << 8 );
        idx += 2;
        return ret;
    }

    private int readInt()
    {
        int ret = ( buffer[idx] & 0xff ) + ( ( buffer[idx + 1] & 0xff ) << 8 ) + ( ( buffer[idx + 2] & 0xff ) << 16 )
            + ( buffer[idx + 3] << 24 );
        idx += 4;
        return ret;
    }

    private String readString( int len )
    {
        // The length includes a trailing terminator, which is not put into the string, but idx
        // still moves past it.
        String ret = new String( buffer, idx, len - 1 );
        idx += len;
        return ret;
    }

    private int findNullTerminator( int start )
    {
        if( start < 0 )
        {
            return -1;
        }
        // The scan limit is length, not offset plus length, so with a nonzero offset the search
        // ends early.
        for( int i = start; i < length; i++ )
        {
            if( buffer[i] == 0 )
            {
                return i;
            }
        }
        return -1;
    }
}
