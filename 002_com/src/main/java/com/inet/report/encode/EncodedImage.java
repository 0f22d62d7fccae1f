package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.SkipDotNetCapitalizing;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Container class for holding images in a compressed (raw) form.
 */
@SkipDotNetCapitalizing
public abstract class EncodedImage implements ImageSource {

    /**
     * the raw data array
     */
    protected byte[] buffer;

    /**
     * offset of the data in the byte array
     */
    protected int offset;

    /**
     * the length of the data
     */
    protected int length;

    /**
     * the parsed image
     */
    private transient Image image;

    /**
     * the parsed image size
     */
    private transient int cachedWidth, cachedHeight;

    /**
     * the calculated hash-code (0 means unset)
     */
    private transient int hash = 0;

    /**
     * Create EncodedImage.
     */
    public EncodedImage() {
        // only for externalization
    }

    /**
     * Create EncodedImage for give parameters.
     * @param buffer the raw data array
     * @param offset offset position in the byte array
     * @param length length of the data
     */
    EncodedImage( byte[] buffer, int offset, int length ) {
        // The array is kept by reference, not copied, so later changes by the caller show up in
        // this image.
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @param buffer the raw data array
     * @param offset offset position in the byte array
     * @param length length of the data
     */
    public void setBuffer( byte[] buffer, int offset, int length ) {
        // Does not reset the cached image or hash, so an image decoded or hashed before this call
        // keeps its old value.
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Decodes the image from the buffer if it is not loaded yet.
     * @param width width and
     * @param height height are needed for error image output
     */
    private synchronized void loadImage( int width, int height ) {
        // Checked again inside the synchronized method so two threads asking at once decode only
        // once for the same size.
        if( image == null || width != cachedWidth || height != cachedHeight ) {
            try {
                image = decodeImage( width, height );
            } catch( Exception e ) {// do not crash - display broken picture image instead
                BaseUtils.error( e );
                // Any decode failure becomes an error image of the requested size, so callers
                // never get null from a failed decode.
                image = DecoderFactory.getErrorImage( e.getLocalizedMessage(), width, height );
            }
            cachedWidth = width;
            cachedHeight = height;
        }
    }

    /**
     * {@inheritDoc}
     */
    public double getResolutionScaleX() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    public double getResolutionScaleY() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    public Image getImage( int width, int height ) {
        // A size change needs a new decode, which loadImage does for a size other than the cached
        // one.
        if( image == null || width != cachedWidth || height != cachedHeight ) {
            loadImage( width, height );
        }
        return image;
    }

    /**
     * {@inheritDoc}
     */
    public int getWidth() {
        // Always decodes at 100x100; the pixel width is multiplied by 15, e.g. 40 pixels give 600.
        return getImage( 100, 100 ).getWidth( null ) * 15;
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return getImage( 100, 100 ).getHeight( null ) * 15;
    }

    /**
     * Decode the image.
     * @param width the image width
     * @param height the image height in case it cannot be loaded into an error image.
     * @return the loaded image
     * @throws Exception load errors
     */
    abstract Image decodeImage( int width, int height ) throws Exception;

    /**
     * {@inheritDoc}
     */
    public void writeExternal( ObjectOutput output ) throws IOException {
        // Only the buffer reference, offset and length are written; the decoded image and hash are
        // transient and get rebuilt after reading.
        output.writeObject( buffer );
        output.writeInt( offset );
        output.writeInt( length );
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        buffer = (byte[])input.readObject();
        offset = input.readInt();
        length = input.readInt();
    }

    @Override
    public int hashCode() {
        // A hash that really works out to 0 is computed again on every call, because 0 means
        // unset.
        if( hash != 0 ) {
            return hash;
        }
        // Hashes the whole array and ignores offset and length, so two images over one shared
        // buffer hash the same.
        for( int i = 0; i < buffer.length; i++ ) {
            hash = hash * 31 + buffer[i];
        }
        return hash;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        EncodedImage other = (EncodedImage)o;
        // A cheap check on the cached hash first; equal contents always give equal hashes.
        if( other.hashCode() != hashCode() ) {
            return false;
        }
        // Like hashCode, this compares whole arrays, not the offset and length window.
        if( other.buffer.length != buffer.length ) {
            return false;
        }
        for( int i = 0; i < buffer.length; i++ ) {
            if( other.buffer[i] != buffer[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMultiPage() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Image createThumbnail( int width, int height ) {
        return scaleDownKeepAspectRatio( getImage( width, height ), width, height );
    }

    /**
     * If width, or height are larger than the corresponding area, keep aspect ratio.
     * @param image the image to scale down
     * @param width the max available width
     * @param height the max available height
     * @return the scaled image or the original
     */
    protected static Image scaleDownKeepAspectRatio( Image image, int width, int height ) {
        int w = image.getWidth( null );
        int h = image.getHeight( null );
        if( w <= width && h <= height ) {
            return image;
        }
        // Cross-multiplying compares w/h with width/height without division; e.g. 400x100 into
        // 200x200 gives 400*200 > 100*200, so width is fixed at 200 and height becomes 50.
        if( w * height > h * width ) {
            // A size of -1 tells getScaledInstance to derive that side from the aspect ratio.
            return image.getScaledInstance( width, -1, Image.SCALE_DEFAULT );
        }
        return image.getScaledInstance( -1, height, Image.SCALE_DEFAULT );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAutoScaledAndAligned() {
        return false;
    }

}
