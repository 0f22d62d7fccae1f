package com.inet.report.renderer.pdf.model;

import com.inet.report.FieldExceptions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.ImageConstants;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * A {@link ImageXObject} is a pdf object that renders an image.
 */
public class ImageXObject extends ByteStreamObject {

    public static class ImageException extends Exception {
    }

    /**
     * Packed RGB, three bytes per pixel, row by row. It is null after detachPixels.
     */
    private @Nullable byte[] pixels;
    private int width;
    private int height;
    private int componentCount;
    private SoftMask softMask;
    /**
     * -1 means no StructParent key is written.
     */
    private int structParent = -1;

    /**
     * Creates the {@link ImageXObject} from an {@link Image}.
     *
     * @param doc   the pdf document to which this object belongs to
     * @param image the image that should be rendered
     */
    public ImageXObject( PdfDocument doc, Image image ) {
        this( doc, convertToBufferedImage( image ), true );
    }

    /**
     * Creates the {@link ImageXObject} from an already converted {@link BufferedImage}.
     *
     * @param doc   the pdf document to which this object belongs to
     * @param bimage the image that should be rendered
     * @param checkTransparency true, if transparency should be checked
     */
    protected ImageXObject( PdfDocument doc, BufferedImage bimage, boolean checkTransparency ) {
        super( doc, IndirectKind.INDIRECT );
        // Only TYPE_INT_ARGB is accepted because each data buffer element is read as one packed
        // ARGB pixel. Convert other images first with convertToBufferedImage or
        // renderToBufferedImage.
        if( bimage.getType() != BufferedImage.TYPE_INT_ARGB ) {
            throw new IllegalArgumentException();
        }
        width = bimage.getWidth();
        height = bimage.getHeight();
        componentCount = 3;
        DataBuffer db = bimage.getData().getDataBuffer();

        int l = width * height;
        pixels = new byte[l * componentCount];

        int index = 0;
        // find transparent pixel
        boolean transparentFound = false;
        // For example, 0x80FF0000 gives the bytes FF 00 00. Its alpha 0x80 is not 0xFF, so the
        // image counts as transparent.
        for( int i = 0; i < l; i++ ) {
            int elem = db.getElem( i );
            pixels[index++] = (byte)( ( elem >> 16 ) & 0xFF );
            pixels[index++] = (byte)( ( elem >> 8 ) & 0xFF );
            pixels[index++] = (byte)( ( elem >> 0 ) & 0xFF );
            transparentFound |= (byte)( ( elem >> 24 ) & 0xFF ) != (byte)0xFF;
        }

        // Alpha is collected in a second pass only when a transparent pixel exists, so fully
        // opaque images get no soft mask. In PDF/A mode transparency raises an error instead.
        if( transparentFound && checkTransparency ) {
            if( getDocument().getSettings().isPdfA() )
                throw FieldExceptions.create( ReportErrorCode.PDFA_TransparentColorsUsed );
            byte[] alpha = new byte[width * height];
            for( int i = 0; i < l; i++ ) {
                int elem = db.getElem( i );
                alpha[i] = (byte)( ( elem >> 24 ) & 0xFF );
            }
            createSoftMask( alpha );
        }
    }

    /**
     * Creates the {@link ImageXObject} from an already converted image.
     *
     * @param doc       the pdf document to which this object will belong to
     * @param pixels    the raw image data
     * @param width     the width of the image
     * @param height    the height of the image
     */
    protected ImageXObject( PdfDocument doc, @Nullable byte[] pixels, int width, int height ) {
        super( doc, IndirectKind.INDIRECT );
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates the opacity mask used for transparency
     * 
     * @param al the alpha values
     */
    public void createSoftMask( byte[] al ) {
        // Replaces any earlier mask. The constructor passes one alpha byte per pixel, width*height
        // in all, in the same order as the pixels.
        softMask = new SoftMask( getDocument() );
        softMask.setWidth( width );
        softMask.setHeight( height );
        softMask.setMaskData( al );
    }

    /**
     * Converts an image in any given type to a {@link BufferedImage} with type {@link BufferedImage#TYPE_INT_ARGB}
     *
     * @param image the image to convert
     * @return the image after conversion
     */
    public static BufferedImage convertToBufferedImage( Image image ) {
        // Returns the same instance when it is already TYPE_INT_ARGB. Otherwise the image is drawn
        // onto a new image from ImageConstants.createImage.
        if( image instanceof BufferedImage && ( (BufferedImage)image ).getType() == BufferedImage.TYPE_INT_ARGB )
            return (BufferedImage)image;
        ImageConstants.loadImage( image );

        BufferedImage b = (BufferedImage)ImageConstants.createImage( image.getWidth( null ), image.getHeight( null ) );
        b.createGraphics().drawImage( image, 0, 0, null );
        return b;
    }

    /**
     * Converts a {@link RenderedImage} to a {@link BufferedImage} with type {@link BufferedImage#TYPE_INT_ARGB}
     * 
     * @param image the image to convert
     * @return the converted image
     */
    public static BufferedImage renderToBufferedImage( RenderedImage image ) {
        if( image instanceof BufferedImage && ( (BufferedImage)image ).getType() == BufferedImage.TYPE_INT_ARGB )
            return (BufferedImage)image;

        BufferedImage b = (BufferedImage)ImageConstants.createImage( image.getWidth(), image.getHeight() );
        b.createGraphics().drawRenderedImage( image, new AffineTransform() );
        return b;
    }

    @Override
    protected void writeImageBody( MemoryStream buf ) {
        // The soft mask, if present, is written inline after the image keys.
        buf.writeASCII( "/BitsPerComponent 8\n/Type /XObject\n/Subtype /Image\n/Width " + width + "\n/Height " +
            height + "/ColorSpace " + getColorSpace() + "\n" );
        if( softMask != null ) {
            buf.writeASCII( "/SMask " );
            softMask.writeContent( buf );
            buf.write( '\n' );
        }
        if( structParent != -1 ) {
            buf.writeASCII( "/StructParent " );
            buf.writeIntAsString( structParent );
            buf.write( '\n' );
        }
    }

    /**
     * @return the name of the color space in which the image is rendered
     */
    protected String getColorSpace() {
        return "/DeviceRGB";
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] detachPixels() {
        // Hands the array to the caller and drops this object's reference, so a second call
        // returns null.
        byte[] b = pixels;
        pixels = null;
        return b;
    }

    /**
     * @return The key to represent this object on a page.
     */
    public String getKey() {
        // The key is as unique on a page as the object number.
        return "img" + getObjectNumber();
    }

    /**
     * @return the width of the image
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return true if a soft mask is set
     */
    public boolean hasSoftMask() {
        return softMask != null;
    }
}
