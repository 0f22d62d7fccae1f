package com.inet.report.encode;

import com.inet.lib.io.FastByteArrayInputStream;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * A simple decoder for jpeg and gif images.
 * <p>
 */
public class GifJpegDecoder extends AbstractPicture
{
    private double resolutionScaleX = 1;
    private double resolutionScaleY = 1;

    /**
     * Empty decoder for serialization.
     */
    public GifJpegDecoder()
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
    public GifJpegDecoder( byte[] ba, int offset, int length )
    {
        super( ba, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image decodeImage( int maxWidth, int maxHeight ) throws IOException
    {
        // The bytes are read through an in-memory stream; ImageIO.read returns null when no
        // installed reader accepts the data.
        return ImageIO.read( new MemoryCacheImageInputStream( new FastByteArrayInputStream( buffer,
                                                                                             offset,
                                                                                             length ) ) );
    }

    /**
     * Both scales stay 1 because no code in this class changes them.
     */
    @Override
    public double getResolutionScaleX()
    {
        return resolutionScaleX;
    }

    @Override
    public double getResolutionScaleY()
    {
        return resolutionScaleY;
    }

}
