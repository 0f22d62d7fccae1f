package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.LocalizedMessages;

import java.awt.Image;

/**
 * This decoder reads an OLE object and decodes the image embedded in it.
 */
public class OleDecoder extends ImageDecoder {

    private static final long serialVersionUID = -4129891105802971645L;

    private int cursor;

    /**
     * DO NOT USE in application code. This constructor is only for serialization
     */
    public OleDecoder() {
    }

    /**
     * Create decoder
     *
     * @param buffer is the OLE encoded image
     * @param offset start offset od the image in buffer
     * @param length the length of the image
     */
    public OleDecoder( byte[] buffer, int offset, int length ) {
        super( buffer, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image decodeImage( int imageWidth, int imageHeight ) {
        cursor = offset;
        if( buffer[cursor] != 0x15 || buffer[cursor + 1] != 0x1c ) {
            fail( "NoOLEObject" );
        }
        cursor += 2;
        int size = readShort();
        int endIndex = cursor + size;
        cursor += 4; // skip 4 bytes
        int typeLen = readShort();
        int classLen = readShort();
        cursor += 8; // skip 8 bytes

        String oleType = readString( typeLen );
        String oleClass = readString( classLen );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "oleType:" + oleType );
            BaseUtils.debug( "oleClass:" + oleClass );
        }
        // continue after the internal stream
        cursor = endIndex;
        cursor += 4; // skip unknown bytes
        int progIdLen = readShort();
        cursor += 2; // skip 2 bytes
        String progId = readString( progIdLen );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "oleProgId:" + progId );
        }

        // skip 8 bytes
        cursor += 8;

        // Now the OLE data
        int blockSize = readInt();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "OLE format: length=" + length + " ,idx=" + cursor + " ,blocksize=" + blockSize );
        }
        if( blockSize + cursor > offset + length ) {
            throw new RuntimeException( "Error in OLE format: length=" + length + " ,idx=" + cursor + " ,blocksize=" + blockSize );
        }
        BlobImage blob = null;
        blob = ImageFactory.decodeBytes( buffer, cursor, blockSize );
        if( blob == null ) {
            errorMessage = LocalizedMessages.getMsg( "UnknownOleType", oleType, oleClass, progId );
            BaseUtils.info( errorMessage );
        }
        buffer = null;
        return blob == null ? null : blob.getImage( imageWidth, imageHeight );
    }

    private int readShort() {
        final int value = (buffer[cursor] & 0xff) + (buffer[cursor + 1] << 8);
        cursor += 2;
        return value;
    }

    private int readInt() {
        final int value = (buffer[cursor] & 0xff) + ((buffer[cursor + 1] & 0xff) << 8) + ((buffer[cursor + 2] & 0xff) << 16) + (buffer[cursor + 3] << 24);
        cursor += 4;
        return value;
    }

    private String readString( int len ) {
        String str = new String( buffer, cursor, len - 1 );
        cursor += len;
        return str;
    }
}
