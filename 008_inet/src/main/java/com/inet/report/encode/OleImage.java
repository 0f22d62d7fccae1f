/*
 * Extracts an image embedded in an OLE object container. createImage2 checks a two-byte signature
 * and steps a shared cursor through fixed-layout header structures. Along the way it reads the
 * type, class and program id strings, which are used only for debug output and the error message.
 * It then locates the embedded data block, decodes it through ImageDecoder.decode and returns that
 * image scaled to the requested size. Undecodable content logs a localized message with the three
 * strings and returns null.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.awt.Image;

public class OleImage extends EncodedImage
{
    private int position;

    public OleImage()
    {
    }

    public OleImage(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }

    @Override
    public Image createImage2( int width, int height )
    {
        
        position = this.offset;
        // A buffer that does not start with the bytes 0x15 0x1C is reported through throwMessage.
        if( data[position] != 0x15 || data[position + 1] != 0x1C ) {
            throwMessage("NoOLEObject");
        }

        // read OLEFORMAT structure
        int oleBlockSize = 0;
        position += 2;
        // Java evaluates readUInt16 before position, so this adds the field to the cursor after
        // the read. With offset 0 and a field of 20, the cursor is 4 and the block ends at 24. The
        // cursor later jumps to that end.
        oleBlockSize = readUInt16() + position;

        // read OLEFIXEDINFOHEADER structure
        position += 4;
        int oleTypeSize = readUInt16();
        int oleClassSize = readUInt16();
        position += 8;

        // readString keeps size-1 bytes and advances by size, leaving out one trailing byte. For
        // example, size 6 yields 5 characters and moves the cursor 6. The bytes are decoded with
        // the platform default charset.
        String oleType = readString( oleTypeSize );
        String oleClass = readString( oleClassSize );

        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( (Object) ("oleType:" + oleType) );
          BaseUtils.debug( (Object) ("oleClass:" + oleClass) );
        }

        // skip what we don't know!
        position = oleBlockSize;

        // read OLEINFOHEADER structure
        position += 4;
        int oleProgIdSize = readUInt16();
        position += 2;

        String oleProgId = readString( oleProgIdSize );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object) ("oleProgId:" + oleProgId) );
        }

        // read OLEDATA structure
        position += 8; // 4 -> dwContentSize, ignored; 4 -> OLENativeDataFormat, ignored
        // The embedded image's byte length, read little-endian. It must fit inside this object's
        // range, as checked below.
        int blockSize = readInt32();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object) ("OLE format: length=" + length + " ,idx=" + position + " ,blocksize=" + blockSize) );
        }

        if( blockSize + position > this.offset + length ) {
            throw new RuntimeException( "Error in OLE format: length=" + length + " ,idx=" + position + " ,blocksize=" + blockSize );
        }

        DecodedImage da = ImageDecoder.decode( data, position, blockSize );
        if(da==null) {
            name = Engine.getMsgStatic().getMsg("UnknownOleType", new Object[] {oleType, oleClass, oleProgId});
            BaseUtils.error( (Object) name );
            return null;
        }
        // The encoded bytes are released once decoding succeeds, so the object cannot decode them
        // again.
        data = null;
        return da.getScaledImage( width, height );
    }

    private int readUInt16()
    {
        // Little-endian. The high byte is not masked before the shift.
        int n1 = data[position];
        n1 &= 0xff;
        int n2 = data[position+1];
        n2 = n2 << 8;
        int i = n1 + n2;
        position += 2;
        return i;
    }

    private int readInt32() {
        int n1 = (0xff & data[position]);
        int n2 = (0xff & data[position+1]);
        int n3 = (0xff & data[position+2]);
        int n4 = (0xff & data[position+3]);
        int i =  ((n4<<24) + (n3<<16) + (n2<<8) + (n1<<0));
        position += 4;
        return i;
    }

    private String readString( int size )
    {
        String s = new String( data, position, size-1 );
        position += size;
        return s;
    }
}
