package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Basic implementation of {@link EncodedPicture} with default implemntation of {@link java.io.Externalizable} and a simple
 * image cache.
 * <p>
 * All image decoder implementations should extend this class.
 * </p>
 *
 */
public abstract class AbstractEncodedPicture implements EncodedPicture
{

    /** the pure data */
    protected byte[] buffer;

    /** the offset in data */
    protected int offset;

    /** the length of stream */
    protected int length;

    /** a cache for the decoded picture */
    private transient Image image;

    /** cached information about the image width */
    private transient int cachedWidth;

    /** cached information about the image height */
    private transient int cachedHeight;

    /**
     * Hash code created by {@link #hashCode()}
     */
    private transient int hash = 0;

    /**
     * Default constructor for {@link java.io.Externalizable}.
     */
    public AbstractEncodedPicture()
    {
    }

    /**
     * Constructor for subclasses.
     *
     * @param buffer the picture data
     * @param offset the offset on the buffer
     * @param length the length of the picture
     */
    AbstractEncodedPicture( byte[] buffer, int offset, int length )
    {
        // The array is kept as given, so later changes to it by the caller show up in this
        // picture.
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @param buffer the buffer to set
     * @param offset the offset on the buffer
     * @param length the length of the buffer
     */
    public void setBuffer( byte[] buffer, int offset, int length )
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * Decodes the image if none is cached yet or another size is asked for. On failure an error
     * image is cached instead.
     *
     * @see #decodeImage(int, int)
     */
    private synchronized void loadImage( int width, int height )
    {
        // Decoding happens while nothing is cached or another size is asked for.
        if( image == null || width != cachedWidth || height != cachedHeight )
        {
            try
            {
                image = decodeImage( width, height );
            }
            catch( Exception e )
            {
                BaseUtils.error( e );
                // The error image is cached like a real one, so a failing decoder is not retried.
                image = DecoderFactory.getErrorImage( e.getLocalizedMessage(), width, height );
            }
            cachedWidth = width;
            cachedHeight = height;
        }
    }

    /**
     * Return the the scale of the image.
     *
     * @return always return 1.0
     * @see com.inet.report.encode.EncodedPicture#getResolutionScaleX()
     */
    @Override
    public double getResolutionScaleX()
    {
        return 1;
    }

    /**
     * Return the the scale of the image.
     *
     * @return always return 1.0
     * @see com.inet.report.encode.EncodedPicture#getResolutionScaleY()
     */
    @Override
    public double getResolutionScaleY()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method call first {@link #loadImage(int, int)} if not already done and than return the chached image.
     * </p>
     */
    @Override
    public Image getImage( int w, int h )
    {
        // loadImage keeps an already decoded image
        if( image == null || w != cachedWidth || h != cachedHeight )
        {
            loadImage( w, h );
        }
        return image;
    }

    @Override
    public int getWidth()
    {
        // The pixel width of the image decoded at the 100 x 100 request is multiplied by 15; for
        // example, 40 px gives 600.
        return getImage( 100, 100 ).getWidth( null ) * 15;
    }

    @Override
    public int getHeight()
    {
        return getImage( 100, 100 ).getHeight( null ) * 15;
    }

    /**
     * Create a new image in the given resolution. Only unscaled images are possible. The report engine scale it for
     * adapt it to the resolution.
     *
     * @param width the requested width in pixel
     * @param height the requested height in pixel
     * @return a image. The valid size can be detect by call of {@link #getWidth()} or {@link #getHeight()}
     * @throws Exception if the image can not be decoded
     */
    abstract Image decodeImage( int width, int height ) throws Exception;

    /**
     * {@inheritDoc}
     * <p>
     * Write the {@link #buffer} to the stream.
     * </p>
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Writes the whole array followed by offset and length. readExternal must read them back
        // in this same order.
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /**
     * {@inheritDoc}
     * <p>
     * Read the {@link #buffer} from the stream.
     * </p>
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    @Override
    public int hashCode()
    {
        // Zero means "not yet computed". A buffer whose hash really is 0 is rehashed on every
        // call.
        if( hash != 0 )
        {
            return hash;
        }
        // The hash runs over the whole array and ignores offset and length, so it matches the
        // array comparison in equals.
        int h = 0;
        for( int i = 0; i < buffer.length; i++ )
        {
            h = h * 31 + buffer[i];
        }
        hash = h;
        return h;
    }

    @Override
    public boolean equals( Object o )
    {
        if( o.getClass() != getClass() )
        {
            return false;
        }
        AbstractEncodedPicture p = (AbstractEncodedPicture)o;
        // Comparing the hashes first rejects most unequal pictures before the byte-by-byte loop.
        if( p.hashCode() != hashCode() )
        {
            return false;
        }
        if( p.buffer.length != buffer.length )
        {
            return false;
        }
        for( int i = 0; i < buffer.length; i++ )
        {
            if( p.buffer[i] != buffer[i] )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isMultiPage()
    {
        return false;
    }

    @Override
    public boolean isAutoScaledAndAligned()
    {
        return false;
    }

    @Override
    public Image createThumbnail( int maxWidth, int maxHeight )
    {
        return AbstractEncodedPicture.scaleDownKeepAspectRatio( getImage( maxWidth, maxHeight ), maxWidth, maxHeight );
    }

    /**
     * Scale down the image and keep the aspect ratio. If the image is already small enough this method will return the
     * input and not create a new image. Otherwise a new scaled image is reteruned. The image will get the maximum
     * width of maxWidth and the maximum height of maxHeight. The aspect ratio will be kept.
     *
     * @param img The image to scale.
     * @param maxWidth maximum wight of the new image in pixels.
     * @param maxHeight maximum height of the new image in pixels.
     * @return Image
     */
    protected static Image scaleDownKeepAspectRatio( Image img, int maxWidth, int maxHeight )
    {
        int width = img.getWidth( null );
        int height = img.getHeight( null );

        if( width <= maxWidth && height <= maxHeight )
        {
            return img;
        }
        // Cross-multiplying compares the aspect ratios without division. For example, a 400x200
        // image fitted into 100x100 gives 40000 > 20000, so the width becomes 100 and the -1 lets
        // the height follow at 50.
        if( width * maxHeight > height * maxWidth )
        {
            return img.getScaledInstance( maxWidth, -1, Image.SCALE_DEFAULT );
        }
        else
        {
            return img.getScaledInstance( -1, maxHeight, Image.SCALE_DEFAULT );
        }
    }
}
