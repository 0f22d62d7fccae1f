package com.inet.html.utils;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The UrlBMPDecoder class loads a bmp image from a url.
 */
public class UrlBMPDecoder extends BMPDecoder {

    private URL location;
    private InputStream input;
    //  Internal buffers for reading the various length primitives
    private byte[] intArray = new byte[4];
    private byte[] rgb24Array = new byte[3];
    private byte[] shortArray = new byte[2];
    private byte[] byteArray = new byte[1];

    private int readLen;
    private long skipLen;

    /**
     * Create a BMP image decoder from a image url.
     *
     * @param url This URL the image is stored at.
     */
    public UrlBMPDecoder(URL url) {
        location = url;
    }

    @Override
    public Image decodeImage( int size, int deflt ) throws IOException {
        URLConnection con = location.openConnection();
        con.connect();
        // The read methods all use this stream, so it must be open before the base class starts
        // decoding.
        input = con.getInputStream();
        Image img = super.decodeImage( size, deflt );
        input.close();
        return img;
    }
    //  Don't return until the entire buffer has been filled

    private void doRead( byte[] buffer ) throws IOException {
        if ( input == null ) {
            throw new IOException( "Socket not yet open." );
        }

        // A single read may return fewer bytes than requested. The loop keeps reading, pausing 1
        // ms between calls, until the buffer is full or the stream returns -1. In the -1 case the
        // final length check raises the error.
        readLen = input.read( buffer, 0, buffer.length );
        if ( readLen < 0 ) {
            throw new IOException( "Premature end of image data." );
        }
        if ( readLen < buffer.length ) {
            int i = input.read( buffer, readLen, buffer.length - readLen );
            while ( i >= 0 && readLen < buffer.length ) {
                try {
                    Thread.sleep( 1 );
                } catch ( InterruptedException e ) { /* ignore */ }

                readLen += i;
                if ( buffer.length > readLen ) {
                    i = input.read( buffer, readLen, buffer.length - readLen );
                }
            }
        }

        if ( readLen < buffer.length ) {
            throw new IOException( "Premature end of image data." );
        }
    }

    @Override
    protected byte readByte() throws IOException {
        doRead( byteArray );
        return byteArray[0];
    }

    @Override
    protected int readInt() throws IOException {
        doRead( intArray );
        // Little-endian: byte 0 is least significant, so bytes 0x01 0x00 0x00 0x00 give 1.
        return ( intArray[0] & 0xFF ) | ( intArray[1] & 0xFF ) << 8 | ( intArray[2] & 0xFF ) << 16 | ( intArray[3] ) << 24;
    }

    @Override
    protected int readShort() throws IOException {
        doRead( shortArray );
        // The high byte is not masked, so the result is sign-extended: bytes 0xFF 0xFF give -1,
        // and bytes 0x34 0x12 give 0x1234.
        return ( shortArray[0] & 0xFF ) | ( shortArray[1] << 8 );
    }

    @Override
    protected int readRGB24() throws IOException {
        doRead( rgb24Array );
        // Byte 0 lands in the lowest bits and alpha is forced to opaque: bytes 0x10 0x20 0x30 give
        // 0xFF302010.
        return 0xFF000000 | rgb24Array[0] & 0xFF | ( ( rgb24Array[1] & 0xFF ) << 8 ) | ( ( rgb24Array[2] & 0xFF ) << 16 );
    }

    @Override
    protected void skipBytes( int i ) throws IOException {
        if ( i == 0 ) {
            return;
        }
        skipLen = 0;
        // Skip may move fewer bytes than requested, so keep skipping; only a true end of data is
        // reported as an error.
        while ( skipLen < i ) {
            long n = input.skip( i - skipLen );
            if ( n <= 0 ) {
                if ( input.read() < 0 ) {
                    throw new IOException( "Premature end of image data." );
                }
                n = 1;
            }
            skipLen += n;
        }
    }
}
