package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for all pictures
 */
@SuppressWarnings("serial") //$NON-NLS-1$
public abstract class AbstractPicture implements ImageDecoder {

    /**
     * Buffer of the picture
     */
    protected byte[] buffer;

    /**
     * Position and length of the picture in the buffer
     */
    protected int offset, length;

    /**
     * Cached image
     */
    private transient Image img;

    /**
     * Last required width
     */
    private transient int prefW;

    /**
     * Last required height
     */
    private transient int prefH;

    /**
     * Cache for hash
     */
    private transient int hash = 0;

    /**
     * Sole constructor.
     */
    public AbstractPicture() {
    }

    /**
     * Constructor that sets the buffer and offset
     *
     * @param buffer to read the picture from
     * @param offset start position of the picture
     * @param length length of the picture
     */
    AbstractPicture( byte[] buffer, int offset, int length ) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Sets the buffer to read the picture from.
     *
     * @param buffer to read the picture from
     * @param offset start position of the picture
     * @param length length of the picture
     */
    public void setBuffer( byte[] buffer, int offset, int length ) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Try to load the image data.
     *
     * @param width preferred width
     * @param height preferred height
     */
    private synchronized void loadImage( int width, int height ) {
        // Checked inside the synchronized method so that concurrent callers decode only once for
        // the same size.
        if( img == null || width != prefW || height != prefH ) {
            try {
                img = decodeImage( width, height );
            } catch( Exception e ) {
                BaseUtils.error( e );
                // On a decode failure an error image of the requested size is cached instead.
                img = DecoderFactory.getErrorImage( e.getLocalizedMessage(), width, height );
            }
            prefW = width;
            prefH = height;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleX() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleY() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage( int w, int h ) {
        // The cache holds one image only: a request for a new size decodes again and replaces it,
        // so alternating sizes decode on every call.
        if( img == null || w != prefW || h != prefH ) {
            loadImage( w, h );
        }
        return img;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        // Returns the width of the image decoded for a 100 x 100 request, times 15; for example a
        // 40 pixel wide image gives 600. This decodes the image when none is cached and may
        // replace a cached image of another size.
        return getImage( 100, 100 ).getWidth( null ) * 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        return getImage( 100, 100 ).getHeight( null ) * 15;
    }

    /**
     * Method to decode the picture
     *
     * @param prefW preferred width
     * @param prefH preferred height
     * @return decoded image
     * @throws Exception if no supported image found
     */
    abstract Image decodeImage( int prefW, int prefH ) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        // The order of reads must match the order of writes in writeExternal: buffer, then offset,
        // then length.
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public int hashCode() {
        // A value of 0 means not yet computed; a buffer whose hash really is 0 is hashed again on
        // each call. The cache is not cleared by setBuffer or readExternal.
        if( hash != 0 ) {
            return hash;
        }
        byte[] buffer2 = buffer;
        // Hashes the whole buffer, not only offset to offset + length, so two pictures that share
        // one buffer hash the same.
        for( int i = 0; i < buffer2.length; i++ ) {
            hash = hash * 31 + buffer2[i];
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        AbstractPicture p = (AbstractPicture)o;
        // Compares the cached hashes first as a cheap rejection before the byte-by-byte
        // comparison.
        if( p.hashCode() != hashCode() ) {
            return false;
        }
        if( p.buffer.length != buffer.length ) {
            return false;
        }
        for( int i = 0; i < buffer.length; i++ ) {
            if( p.buffer[i] != buffer[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiPage() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image createThumbnail( int width, int height ) {
        return scaleDownKeepAspectRatio( getImage( width, height ), width, height );
    }

    /**
     * Scale down an image. If the image is smaller than the maximun size it will not scaled.
     *
     * @param img input image
     * @param maxW maximum width for scaling
     * @param maxH maximum height for scaling
     * @return the scaled image. This may the same instance as img, if no scaling is needed
     */
    protected static Image scaleDownKeepAspectRatio( Image img, int maxW, int maxH ) {
        int srcW = img.getWidth( null );
        int srcH = img.getHeight( null );
        if( srcW <= maxW && srcH <= maxH ) {
            return img;
        }
        // Compares srcW/srcH with maxW/maxH without division; when the image is relatively wider,
        // width is the limit and -1 keeps the aspect ratio. For example 400 x 100 into 200 x 200
        // gives 200 x 50.
        if( srcW * maxH > srcH * maxW ) {
            return img.getScaledInstance( maxW, -1, Image.SCALE_DEFAULT );
        }
        return img.getScaledInstance( -1, maxH, Image.SCALE_DEFAULT );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoScaledAndAligned() {
        return false;
    }

}
