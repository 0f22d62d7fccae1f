package com.inet.report.renderer.pdf.model;

import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * Represents an image in a PDF document. Transparent images additionally get a soft mask.
 */
public class ImageObject extends StreamObject
{
    private byte[] data;

    private int width;

    private int height;

    private int componentCount;

    private SoftMask softMask;

    private int structParent = -1;

    /**
     * An exception related to image objects.
     */
    @SuppressWarnings("serial")
    public static class ImageException extends Exception
    {
    }

    /**
     * Creates an image object from the given image. The image is converted to a {@link BufferedImage} of type
     * {@link BufferedImage#TYPE_INT_ARGB} if required, and a soft mask is created for transparent pixels.
     *
     * @param document the document to which the picture should belong to
     * @param image the image you would like to represent in the PDF document
     */
    public ImageObject( PdfDocument document, Image image )
    {
        this( document, toBufferedImage( image ), true );
    }

    /**
     * @param document the document to which the picture should belong to
     * @param bi Buffered depiction of the image to embed. Must be of type {@link BufferedImage#TYPE_INT_ARGB}.
     * @param useTransparence whether a soft mask should be created if the image contains transparent pixels.
     */
    protected ImageObject( PdfDocument document, BufferedImage bi, boolean useTransparence )
    {
        super( document, ObjectKind.INDIRECT );
        // With TYPE_INT_ARGB every data buffer element is one packed pixel, 0xAARRGGBB, which the
        // loop below depends on.
        if( bi.getType() != BufferedImage.TYPE_INT_ARGB )
        {
            throw new IllegalArgumentException();
        }

        width = bi.getWidth();
        height = bi.getHeight();
        // The stream holds 3 bytes (R, G, B) per pixel. A 10x2 image gives 60 bytes.
        componentCount = 3;

        DataBuffer values = ((BufferedImage)bi).getData().getDataBuffer();

        final int vsize = width * height;
        data = new byte[vsize * componentCount];
        int nt = 0;
        boolean withAlpha = false;
        for( int i = 0; i < vsize; ++i )
        {
            int current = values.getElem( i );

            // Red, green and blue are taken from bits 16, 8 and 0 and stored in that order to
            // match DeviceRGB.
            int sw = (current >> 16) & 0xFF;
            data[nt++] = (byte)sw;

            sw = (current >> 8) & 0xFF;
            data[nt++] = (byte)sw;

            sw = (current >> 0) & 0xFF;
            data[nt++] = (byte)sw;

            sw = (current >> 24) & 0xFF;
            // A single pixel that is not fully opaque is enough to mark the image as transparent.
            withAlpha |= sw != 0xFF;
        }

        // The alpha values are collected in a second pass only when they are needed, one byte per
        // pixel in the same order as the colour data.
        if( withAlpha && useTransparence )
        {
            // there is a transparent part within the image
            byte[] alpha = new byte[width * height];
            for( int i = 0; i < vsize; ++i )
            {
                int current = values.getElem( i );
                alpha[i] = (byte)((current >> 24) & 0x0FF);
            }
            createSoftMask( alpha );
        }
    }

    /**
     * Prepares a byte picture for embedding in PDF.
     *
     * @param document the document the image is in
     * @param data data of the image to embed.
     * @param w width of the image.
     * @param h height of the image.
     */
    protected ImageObject( PdfDocument document, @Nullable byte[] data, int w, int h )
    {
        super( document, ObjectKind.INDIRECT );
        this.data = data;
        width = w;
        height = h;
    }

    /**
     * Adds a transparence to the PDF picture.
     *
     * @param alpha opacity information of the picture.
     */
    protected void createSoftMask( byte[] alpha )
    {
        // The soft mask has the same dimensions as the image so that its alpha bytes line up pixel
        // for pixel.
        softMask = new SoftMask( getDocument() );
        softMask.setWidth( width );
        softMask.setHeight( height );
        softMask.setData( alpha );
    }

    /**
     * Converts an image into a {@link BufferedImage}.
     *
     * @param image The image to be converted.
     * @return The buffered image.
     */
    public static BufferedImage toBufferedImage( Image image )
    {
        // An image that is already ARGB is returned as the same instance, without a copy.
        if( (image instanceof BufferedImage) && (((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) )
        {
            return (BufferedImage)image;
        }
        // The image has to be loaded first, because AWT reports a width and height of -1 until it
        // is.
        ImageUtils.waitForImage( image );
        BufferedImage patternImage = (BufferedImage)ImageUtils.createBlankImage( image.getWidth( null ),
            image.getHeight( null ) );
        // Drawing into a blank image converts any image type into the packed pixel layout required
        // by the constructor.
        patternImage.createGraphics().drawImage( image, 0, 0, null );
        return patternImage;
    }

    /**
     * Converts a rendered image into a {@link BufferedImage}.
     *
     * @param image Image to be converted.
     * @return The buffered image.
     */
    public static BufferedImage renderedToBufferedImage( RenderedImage image )
    {
        if( (image instanceof BufferedImage)
            && (((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) )
        {
            return (BufferedImage)image;
        }

        // Same conversion as toBufferedImage, but for rendered images, drawn with an identity
        // transform.
        BufferedImage patternImage = (BufferedImage)ImageUtils.createBlankImage( image.getWidth(), image.getHeight() );
        patternImage.createGraphics().drawRenderedImage( image, new AffineTransform() );
        return patternImage;
    }

    @Override
    protected void writeExtraDict( MemoryStream out3 )
    {
        // DeviceRGB uses 3 components and DeviceGray uses 1, each 8 bits. The colour space name
        // comes from the overridable getColorSpaceName.
        out3.writeASCII( "/BitsPerComponent 8\n" + //
            "/Type /XObject\n" + //
            "/Subtype /Image\n" + //
            "/Width " + width + "\n" + //
            "/Height " + height + "" + //
            "/ColorSpace /" + getColorSpaceName() + "\n" );
        if( softMask != null )
        {
            out3.writeASCII( "/SMask " );
            softMask.writeTo( out3 );
            out3.write( '\n' );
        }
        if( structParent != -1 )
        {
            out3.writeASCII( "/StructParent " );
            out3.writeIntAsString( structParent );
            out3.write( '\n' );
        }
    }

    /**
     * @return the name of the colorspace. affects {@link #writeExtraDict(MemoryStream)}
     */
    protected String getColorSpaceName()
    {
        return "DeviceRGB";
    }

    @Override
    protected byte[] getData()
    {
        // Ownership of the buffer passes to the caller and the reference is dropped, so a second
        // call returns null.
        byte[] stream = data;
        data = null;
        return stream;
    }

    /**
     * @return the resource key of this image
     */
    public String getKey()
    {
        // The resource key is derived from the object number. For example, object 12 gives
        // "img12".
        return "img" + getObjectNumber();
    }

    /**
     * @return the width of the image
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * This method is used to determine the presence or absence of a softmask.
     *
     * @return True if a softmask is present, false if not.
     */
    public boolean hasSoftMask()
    {
        return softMask != null;
    }
}
