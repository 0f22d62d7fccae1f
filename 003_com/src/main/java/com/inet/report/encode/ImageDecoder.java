package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.LocalizedMessages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the superclass of all image decoder implementations, the decoder made a image from a byte array. This decoder
 * decode the image hardly to get the image on demand.
 */
public abstract class ImageDecoder implements BlobImage {

    byte[] buffer;

    int offset, length;

    /**
     * This is the cache image of the getImage() method
     */
    private transient Image image;

    transient String errorMessage;

    int hash = 0;

    float resolutionX = 3779.52F;

    float resolutionY = 3779.52F;


    /**
     * create new image decoder
     */
    public ImageDecoder() {
    }

    /**
     * create new image decoder
     */
    ImageDecoder( byte[] i_buffer, int i_offset, int i_length ) {
        buffer = i_buffer;
        offset = i_offset;
        length = i_length;
    }

    /**
     * set the buffer
     * 
     * @param i_buffer
     *            current image buffer
     * @return reference
     */
    public ImageDecoder setBuffer( byte[] i_buffer ) {
        buffer = i_buffer;
        return this;
    }
 
    /**
     * get the buffer
     * 
     * @return the image buffer
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * load the image from the buffer, this test every type of image to decode the image
     * from the buffer to the Image instance
     * 
     * @param maxWidth
     *            the max. width of the image
     * @param maxHeight
     *            the max. hight of the image
     */
    private synchronized void loadImage( int maxWidth, int maxHeight ) {
        if (image == null) {
            // try decode the image
            try {
                image = decodeImage( maxWidth, maxHeight );
            } catch (Exception e) {
                // set a error image
                BaseUtils.error( e );
                image = ImageFactory.createTextImage( e.getLocalizedMessage(), maxWidth, maxHeight );
            }
        }
    }

    /**
     * fail the decoder throw a exception with the localized message text
     * 
     * @param key the localization message id.
     * @throws RuntimeException the message with the localized message text
     */
    static void fail( String key ) {
        String msg = LocalizedMessages.getMsg( key );
        throw new RuntimeException( msg );
    }

    public double getResolutionScaleX() {
        return 3780f / resolutionX;
    }

    public double getResolutionScaleY() {
        return 3780f / resolutionY;
    }

    /**
     * get the image, if this is the first call, the image was created
     * 
     * @param maxWidth
     *            the max. width of the image
     * @param maxHeight
     *            the max. hight of the image
     * @return the image
     */
    public Image getImage( int maxWidth, int maxHeight ) {
        if (image == null) {
            loadImage( maxWidth, maxHeight );
        }

        return image;
    }

    /**
     * Draw the given image scaled to the result size.
     * 
     * @param scaledImage the image to scale
     * @param resWidth the width of the result
     * @param resHeight the height of the result
     * @param width the current width of the image
     * @param height the current height of the image
     * @return the scaled image
     */
    private Image drawScaled( Image scaledImage, int resWidth, int resHeight, int width, int height ) {
        try {
            BufferedImage result = new BufferedImage( resWidth, resHeight, BufferedImage.TYPE_INT_RGB );

            Graphics2D graphics = (Graphics2D)result.getGraphics();
            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            graphics.scale( resWidth / (double)width, resHeight / (double)height );
            graphics.drawImage( scaledImage, null, null );

            return result;
        } catch (NoClassDefFoundError e) {
            // fallback implementation java.awt.Image.getScaledInstance( int, int, int )
            return scaledImage.getScaledInstance( resWidth, resHeight, Image.SCALE_DEFAULT );
        }
    }

    /**
     * get the image, if this is the first call, the image was created
     * 
     * @param maxWidth
     *            the max. width of the image
     * @param maxHeight
     *            the max. hight of the image
     * @return the image
     */
    public Image getScaledImage( int maxWidth, int maxHeight ) {
        getImage( maxWidth, maxHeight );

        int width = image.getWidth( null );
        int height = image.getHeight( null );
        if( width == maxWidth && height == maxHeight ) {
            return image;
        }

        return drawScaled( image, maxWidth, maxHeight, width, height );
    }

    /**
     * get the image, if this is the first call, the image was created, use a 100x100 max. image width and hight
     * 
     * @return the image
     */
    public final Image getImage() {
        if (image == null) {
            loadImage( 100, 100 );
        }

        return image;
    }

    /**
     * create a new image instance
     * 
     * @param maxWidth
     *            the max. width of the image
     * @param maxHeight
     *            the max. hight of the image
     * @return the image
     */
    abstract Image decodeImage( int maxWidth, int maxHeight ) throws Exception;

    /**
     * write all values
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /**
     * read all values
     */
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    /**
     * get the hash code, calculated over all byte values of the data buffer, the value is cached
     *
     * @return the hash code
     */
    public int hashCode() {
        if (hash != 0) {
            return hash;
        }

        for (int i = 0; i < buffer.length; i++) {
            hash = hash * 31 + buffer[i];
        }

        return hash;
    }

    /**
     * test for same instance
     * 
     * @param obj
     *            other instance
     * @return the result
     */
    public boolean equals( Object obj ) {
        if (obj.getClass() != getClass()) {
            return false;
        }

        ImageDecoder di = (ImageDecoder)obj;

        if (di.hashCode() != hashCode()) {
            return false;
        }

        if (di.buffer.length != buffer.length) {
            return false;
        }

        for (int i = 0; i < buffer.length; i++) {
            if (di.buffer[i] != buffer[i]) {
                return false;
            }
        }

        return true;

    }
}
