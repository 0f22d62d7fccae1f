package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes GIFs and JPEGs.
 */
public class GifJpegDecoder extends AbstractDecoder {

    private static final long serialVersionUID = -6310091060037513309L;

    /**
     * Both scales stay at 1; nothing here changes them.
     */
    private double resolutionX = 1;

    private double resolutionY = 1;

    /**
     * Set once a fallback decode worked; it is never cleared on later calls.
     */
    private boolean useFallBack;

    /**
     * Dummy constructor for serialization.
     */
    public GifJpegDecoder() {
        super();
    }

    public GifJpegDecoder( byte[] buff, int offset, int len ) {
        super( buff, offset, len );
    }


    @Override
    public Image decodeImage( int width, int height ) throws IOException {
        BufferedImage img;
        try {
            ImageInputStream iis = new MemoryCacheImageInputStream( new ByteArrayInputStream( buffer, offset, length ) );
            // ImageIO.read gives null when no reader fits; that null is returned as is, with no
            // fallback.
            img = ImageIO.read( iis );
        } catch( RuntimeException e ) {
            img = decodeImageWithToolkit();
            if( img == null ) {
                throw e;
            }
            BaseUtils.warning( e );
            useFallBack = true;
        }
        // if the image has no direct color model, convert it to an ARGB image
        if( img != null && !( img.getColorModel() instanceof DirectColorModel ) ) {
            return convertImage( img );
        }
        return img;
    }

    private BufferedImage decodeImageWithToolkit() {
        // The toolkit decodes in the background; without the tracker the size and pixels might not
        // be ready yet.
        Image awtImage = Toolkit.getDefaultToolkit().createImage( buffer, offset, length );
        // wait for reading all data in the AWT image
        MediaTracker mt = new MediaTracker( DecoderFactory.getObserver() );
        mt.addImage( awtImage, 0 );
        try {
            mt.waitForAll();
        } catch( InterruptedException e ) {
            // An interrupted wait counts as a failed decode, so the caller throws again the
            // original ImageIO error.
            return null;
        }

        if( mt.isErrorAny() ) {
            return null;
        }

        return convertImage( awtImage );
    }

    /**
     * Convert an Image to an buffered image
     * @param image the image to be converted
     * @return the converted image
     */
    BufferedImage convertImage( Image image ) {
        // convert the image to a buffered image
        BufferedImage img = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
        // ARGB keeps transparency such as GIF transparent pixels.
        Graphics g = img.createGraphics();
        g.drawImage( image, 0, 0, null );
        g.dispose();
        return img;
    }

    @Override
    public double getResolutionScaleX() {
        return resolutionX;
    }

    @Override
    public double getResolutionScaleY() {
        return resolutionY;
    }

    /**
     * @return true if the fallback using AWT-Toolkit is used
     */
    public boolean useFallback() {
        return useFallBack;
    }
}
