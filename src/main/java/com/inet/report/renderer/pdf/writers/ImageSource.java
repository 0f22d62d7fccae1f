package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Base for the image readers: it holds the raw bytes plus the size the caller expects, and one
 * shared stream over those bytes.
 */
public class ImageSource {
    private byte[] data;
    private InputStream stream;
    private int width;
    private int height;

    /**
     * @param data image data for reading
     */
    public ImageSource( byte[] data, int width, int height ) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * @return images data stream
     */
    InputStream getInputStream() {
        // The stream is created once and then reused, so each read moves on from where the
        // previous reader stopped.
        if(stream == null) {
            stream = new ByteArrayInputStream( data );
        }
        return stream;
    }

    /**
     * read two bytes from stream
     * @param stream input stream
     * @param ex   exception message
     * @return 16-bit unsigned number
     */
    static int readUInt16( InputStream stream, String ex ) {
        try {
            int i1 = stream.read();
            if(i1 == -1) {
                BaseUtils.error( ex );
                return -1;
            }
            int i2 = stream.read();
            if(i2 == -1) {
                BaseUtils.error( ex );
                return -1;
            }
            // Big-endian: the bytes 0x01 and 0x02 give 258.
            return (i1 << 8) | i2;
        } catch( Exception e ) {
            BaseUtils.error(e.getMessage());
        }
        // This is reached only after an exception, and the error is logged a second time with the
        // given message.
        BaseUtils.error( ex );
        return -1;
    }

    /**
     * @param stream - input stream
     * @param ex     exception message
     * @return 32-bit unsigned value
     */
    static int readUInt32( InputStream stream, String ex ) {
        int i1 = readUInt16( stream, ex );
        int i2 = readUInt16( stream, ex );
        // A -1 from either half is not detected here; a failed first half yields 0xFFFF0000-style
        // values or -1 only when both fail.
        return (i1 << 16) | i2;
    }

    /**
     * @return png/jpeg image width
     */
    int getWidth() {
        return width;
    }

    /**
     * @return png/jpeg image height
     */
    int getHeight() {
        return height;
    }

    /**
     * @return image stream data as byte array
     */
    byte[] getData() {
        return data;
    }
}
