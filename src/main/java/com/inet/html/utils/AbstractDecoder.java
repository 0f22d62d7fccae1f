package com.inet.html.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>Stateless inefficient image decoder that is currently only
 * needed for display objects. Has no real value in a cached environment.
 * </p><p>
 * This is the abstract baseclass for the image decoders.
 * </p>
 */
public abstract class AbstractDecoder {

    /**
     * Content of the data to decode
     */
    private byte[] buffer;

    /**
     * Start offset in the buffer where the data to decode is located
     */
    private int offset;

    /**
     * Data length
     */
    private int length;

    /**
     * Identification of equal objects:
     * same class, same length, same hashCode, same values
     */
    private int hash = 0;

    /**
     * A drawable instance (not compressed)
     */
    private transient Image image;

    /**
     * Pixel per meter in the horizontal direction (x-axis)
     */
    private float ppmx = 3779.52f;

    /**
     * Pixel per meter in the vertical direction (y-axis)
     */
    private float ppmy = ppmx;

    /**
     * Buffer read cursor to keep the instances stateless
     */
    private int index = 0;

    /**
     * Construct a new image decoder without content
     */
    AbstractDecoder() {
        // nothing
    }

    /**
     * Construct a new image decoder
     * @param buffer byte array that hold the image file content
     * @param offset first byte of the image data
     * @param length array length of the image data
     */
    AbstractDecoder( byte[] buffer, int offset, int length ) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Updates the buffer and resets the reading index
     * @param buffer the new image buffer
     * @return this instance
     */
    public AbstractDecoder setBuffer( byte[] buffer ) {
        this.buffer = buffer;
        this.index = 0;
        return this;
    }

    /**
     * Decode the image data if it hasn't been done previously
     * @param width NOT USED
     * @param height NOT USED
     */
    private synchronized void decodeImageSynchronized( int width, int height ) {
        if( image == null ) {
            try {
                // Any decoder failure leaves image null, so later calls try to decode again
                // instead of caching the failure.
                image = decodeImage( width, height );
            } catch( Exception e ) {
                image = null;
            }
        }
    }

    /**
     * Scale relative to 96 dpi: a 192 dpi image (7560 ppm) gives 0.5, a 96 dpi one gives about
     * 1.0.
     */
    public double getResolutionScaleX() {
        // 3780 = 96dpi in meter
        return 3780f / ppmx;
    }

    public double getResolutionScaleY() {
        return 3780f / ppmy;
    }

    public Image getImage( int width, int height ) {
        // The unsynchronized null check skips the lock once decoded; decodeImageSynchronized
        // repeats the check under the lock.
        if( image == null ) {
            decodeImageSynchronized( width, height );
        }
        return image;
    }

    private Image scaleImageOnServer( Image image, int width, int height, int imageWidth, int imageHeight ) {
        try {
            BufferedImage bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
            Graphics2D g2d = (Graphics2D)bufferedImage.getGraphics();

            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            // Draws the source scaled into a width x height RGB buffer; any transparency is lost
            // in TYPE_INT_RGB.
            g2d.scale( width / (double)imageWidth, height / (double)imageHeight );
            g2d.drawImage( image, null, null );
            return bufferedImage;
        } catch( NoClassDefFoundError e ) {
            // BufferedImage is not available => fall back to Image#getScaledInstance
            return image.getScaledInstance( width, height, Image.SCALE_DEFAULT );
        }
    }

    public Image getScaledImage( int width, int height ) {
        // Uses the field afterwards; if decoding failed the field stays null and null is returned.
        getImage( width, height );
        if( image == null ) {
            return null;
        }
        int imageWidth = image.getWidth( null );
        int imageHeight = image.getHeight( null );

        // Unchanged size returns the cached image itself, not a copy.
        boolean scaleImage = imageWidth != width || imageHeight != height;
        if( !scaleImage ) {
            return image;
        }

        return scaleImageOnServer( image, width, height, imageWidth, imageHeight );

    }

    public final Image getImage() {
        if( image == null ) {
            // 100 x 100 is passed only because decodeImage takes a size; the doc comment marks
            // both arguments unused.
            decodeImageSynchronized( 100, 100 );
        }
        return image;
    }

    /**
     * Decode the image data
     * @param width NOT USED
     * @param height NOT USED
     * @return the image
     * @throws Exception if any error occurs
     */
    abstract Image decodeImage( int width, int height ) throws Exception;

    /**
     * Writes the buffer, the offset and the length to the output.
     * @param out the output
     * @throws IOException if an I/O error occurs
     */
    public final void writeExternal( ObjectOutput out )
            throws IOException {
        // Only the source bytes and their bounds are written; the decoded image and resolution are
        // not, so they are rebuilt after reading.
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /**
     * Reads the buffer, the offset and the length from the input.
     * @param in the input
     * @throws IOException if an I/O error occurs
     * @throws ClassNotFoundException if the buffer class can not be found
     */
    public final void readExternal( ObjectInput in )
            throws IOException, ClassNotFoundException {
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Zero doubles as "not yet computed", so a buffer hashing to 0 is rehashed on every call.
        if( hash != 0 ) {
            return hash;
        }
        // Hashes the whole buffer, ignoring offset and length; equals likewise compares whole
        // buffers.
        int h = 0;
        for( int i = 0; i < buffer.length; i++ ) {
            h = h * 31 + buffer[ i ];
        }
        hash = h;
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj.getClass() != getClass() ) {
            return false;
        }
        AbstractDecoder bmp = (AbstractDecoder)obj;
        // The cached hash comparison rejects most unequal decoders before the byte loop.
        if( bmp.hashCode() != hashCode() ) {
            return false;
        }
        if( bmp.buffer.length != buffer.length ) {
            return false;
        }

        for( int i = 0; i < buffer.length; i++ ) {
            if( bmp.buffer[ i ] != buffer[ i ] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Getter for the field offset
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Getter for the field length
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the horizontal pixel per meter
     */
    public float getPpmx() {
        return ppmx;
    }

    /**
     * @return the vertical pixel per meter
     */
    public float getPpmy() {
        return ppmy;
    }

    /**
     * Defines the horizontal pixel per meter
     * @param ppmx the value in pixel
     */
    public void setPpmx( float ppmx ) {
        this.ppmx = ppmx;
    }

    /**
     * Defines the vertical pixel per meter
     * @param ppmy the value in pixel
     */
    public void setPpmy( float ppmy ) {
        this.ppmy = ppmy;
    }

    /**
     * Reads the next four bytes from the buffer and converts it to a 32 bit integer.
     * @return four bytes as 32 bit integer
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected int readInt()
            throws IOException {
        int result;
        try {
            // Little-endian: bytes 01 00 00 00 give 1; the top byte is not masked so its sign
            // carries into the result.
            result = ( buffer[ index ] & 0xFF ) + ( ( buffer[ index + 1 ] & 0xFF ) << 8 )
                    + ( ( buffer[ index + 2 ] & 0xFF ) << 16 ) + ( buffer[ index + 3 ] << 24 );
            index = index + 4;
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new IOException( "Premature end of image data" );
        }
        return result;
    }

    /**
     * Reads the next two bytes from the buffer and converts it to a 32 bit integer.
     * @return two bytes as 32 bit integer
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected int readShort()
            throws IOException {
        int result;
        try {
            // The high byte keeps its sign, so FF FF gives -1 instead of 65535.
            result = ( buffer[ index ] & 0xFF ) + ( buffer[ index + 1 ] << 8 );
            index += 2;
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new IOException( "Premature end of image data" );
        }
        return result;
    }

    /**
     * Reads the next three bytes from the buffer and converts it to the RGBA
     * color model.
     * @return three bytes as 32 bit integer in the format 0xAARRGGBB where AA
     * is always 0xFF
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected int readRGB24()
            throws IOException {
        int result;
        try {
            // Stored byte order is blue, green, red; the result is 0xFFRRGGBB with alpha forced
            // opaque.
            result = 0xFF000000 | ( buffer[ index ] & 0x00FF ) | ( ( buffer[ index + 1 ] & 0x00FF ) << 8 )
                    | ( ( buffer[ index + 2 ] & 0x00FF ) << 16 );
            index = index + 3;
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new IOException( "Premature end of image data" );
        }
        return result;
    }

    /**
     * Reads the next two bytes from the buffer and converts it to a 32 bit integer
     * in the RGBA color model.
     * @return two bytes as 32 bit integer in the format 0xAARRGGBB where AA
     * is always 0xFF
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected int readRGB16()
            throws IOException {
        int s = readShort();
        // Expands 5-5-5 RGB to 8 bits per channel by shifting left 3: a 5-bit value 31 becomes
        // 248.
        return 0xFF000000 | ( ( s & 0x001F ) << 3 ) | ( ( s & 0x03E0 ) >> 2 << 8 )
                | ( ( s & 0x7C00 ) >> 7 << 16 );
    }

    /**
     * Returns the next byte in the buffer. This position in the buffer will be incremented and
     * the pointer will point to the next byte.
     * @return the next byte.
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected byte readByte()
            throws IOException {
        try {
            return buffer[ index++ ];
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new IOException( "Premature end of image data" );
        }
    }

    /**
     * Set the buffer read position to a defined value.
     * @param index the new buffer position
     */
    protected void setIndexTo( int index ) {
        this.index = index;
    }

    /**
     * Skip a defined number of bytes in the buffer.
     * @param count the number of bytes to be ignored
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    protected void skipBytes( int count )
            throws IOException {
        // Moving past the end throws, but stopping exactly at buffer.length is allowed.
        index += count;
        if( index > buffer.length ) {
            throw new IOException( "Premature end of image data" );
        }
    }
}
