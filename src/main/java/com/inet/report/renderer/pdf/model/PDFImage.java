package com.inet.report.renderer.pdf.model;

import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * Class representing Images in PDF. By default the image data is written as RGB data.
 */
public class PDFImage extends PDFAbstractStream {

    /**
     * If structParentIndex is not set this value is used to reflect the unset state.
     *
     * @see #structParentIndex
     */
    public static final int NOT_DEFINED = -1;

    /**
     * Creates an exception which is thrown, if the format is not supported.
     *
     */
    public static class UnsupportedFormatException extends Exception {
    }

    /**
     * Creates a new Image.
     *
     * @param context
     *            the associated PDF context
     * @param imageIn
     *
     */
    public PDFImage( PDFContext context, Image imageIn ) {
        this( context, convertToBufferedImage( imageIn ), true );
    }

    /**
     * Creates a new Image from a RenderedImage.
     *
     * @param context
     *            the associated PDF context
     * @param imageIn
     *
     */
    public PDFImage( PDFContext context, RenderedImage imageIn ) {
        this( context, convertToBufferedImage( imageIn ), true );
    }

    /**
     * Creates a new Image with RGB data.
     *
     * @param context
     *            the associated PDF context
     * @param imageIn
     *            a image with PDF supported format and image data
     * @param separateAlphaData
     *            if the image contains alpha data it is stored separate
     * @throws IllegalArgumentException
     *             if imageIn is not of type TYPE_INT_ARGB
     */
    protected PDFImage( PDFContext context, BufferedImage imageIn, boolean separateAlphaData ) {
        super( context, Type.INDIRECT );

        // The pixel loop reads one packed ARGB int per element, so any other raster layout would
        // produce wrong bytes.
        if( imageIn.getType() != BufferedImage.TYPE_INT_ARGB ) {
            // only TYPE_INT_ARGB is supported
            throw new IllegalArgumentException();
        }

        width = imageIn.getWidth();
        height = imageIn.getHeight();

        components = 3;
        DataBuffer rgbRaster = imageIn.getData().getDataBuffer();
        // width × height is int arithmetic, and components × numberOfElements must fit in an int
        // as well.
        final int numberOfElements = width * height;
        data = new byte[components * numberOfElements];
        // we assume no alpha channel
        boolean hasAlpha = false;
        // Each pass writes 3 RGB bytes; out is advanced twice inside the body and once more by the
        // loop header, so pixel 1 starts at byte 3.
        for( int i = 0, out = 0; i < numberOfElements; i++, out++ ) {
            int rgb = rgbRaster.getElem( i );
            data[out++] = (byte)( ( rgb >> 16 ) & 0xff );
            data[out++] = (byte)( ( rgb >> 8 ) & 0xff );
            data[out] = (byte)( ( rgb >> 0 ) & 0xff );
            // An alpha byte that is not 0xFF, which reads as -1 when taken as a signed byte, marks
            // the image as partly transparent.
            hasAlpha |= ( ( byte )( ( rgb >> 24 ) & 0xff ) != -1 );
        }
        // The soft mask is built only when some pixel is not fully opaque, so opaque images get no
        // SMask.
        if( hasAlpha && separateAlphaData ) {
            byte[] alphaData = new byte[width * height];
            for( int i = 0; i < numberOfElements; i++ ) {
                alphaData[i] = (byte)( ( rgbRaster.getElem( i ) >> 24 ) & 0xff );
            }
            setAlphaData( alphaData );
        }
    }

    /**
     * This takes data that is already encoded, or null, and does not convert any pixels.
     */
    protected PDFImage( PDFContext context, @Nullable byte[] dataArray, int widthArg, int heightArg ) {
        super( context, Type.INDIRECT );
        data = dataArray;
        width = widthArg;
        height = heightArg;
    }

    /**
     * Sets the data for the alpha mask.
     *
     * @param alphaData
     *            the data
     */
    protected void setAlphaData( byte[] alphaData ) {
        alphaMask = new PDFAlphaMask( getContext() );
        alphaMask.setWidth( width );
        alphaMask.setHeight( height );
        alphaMask.setData( alphaData );
    }

    /**
     * Converts the given image to a BufferedImage with alpha channel.
     *
     * @param image
     * @return a BufferedImage with alpha channel, never null.
     */
    public static BufferedImage convertToBufferedImage( Image image ) {
        // An image that is already ARGB is returned as it is, without a copy.
        if( image instanceof BufferedImage && ( (BufferedImage)image ).getType() == BufferedImage.TYPE_INT_ARGB ) {
            return (BufferedImage)image;
        }
        // The image must be fully loaded before it is drawn, otherwise the width, height or pixels
        // may still be missing.
        ImageUtils.waitForImage( image );
        // Create an image with alpha channel
        BufferedImage bufferedImage = (BufferedImage)ImageUtils.newBufferedImage( image.getWidth( null ), image.getHeight( null ) );
        // Draw the image into the new buffered image.
        Graphics graphics = bufferedImage.createGraphics();
        graphics.drawImage( image, 0, 0, null );
        return bufferedImage;
    }

    /**
     * Converts the given image to a BufferedImage with alpha channel.
     *
     * @param image
     * @return a BufferedImage with alpha channel, never null.
     */
    public static BufferedImage convertToBufferedImage( RenderedImage image ) {
        if( image instanceof BufferedImage && ( (BufferedImage)image ).getType() == BufferedImage.TYPE_INT_ARGB ) {
            return (BufferedImage)image;
        }
        // Create an image with alpha channel
        BufferedImage bufferedImage = (BufferedImage)ImageUtils.newBufferedImage( image.getWidth(), image.getHeight() );
        // Draw the RenderedImage into the new buffered image.
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawRenderedImage( image, new AffineTransform() );
        return bufferedImage;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.inet.report.renderer.pdf.model.PDFAbstractStream#writeDictionary(com.inet.report.util
     * .MemoryStream)
     */
    @Override
    protected void writeDictionary( MemoryStream out ) {
        // There is no newline after the Height value, so the ColorSpace key follows it directly,
        // separated only by the slash of the name.
        out.writeASCII( "/BitsPerComponent 8\n" + "/Type /XObject\n" + "/Subtype /Image\n" /* ObjectType,Image */
                + "/Width " + width + "\n" + /* WIDTH */
                "/Height " + height /* HEIGHT */
                + "/ColorSpace /" + getColorSpace() + "\n" ); /* COLOR SPACE */
        if( alphaMask != null ) {
            out.writeASCII( "/SMask " );
            alphaMask.writeDirect( out );
            out.write( '\n' );
        }
        if( structParentIndex != NOT_DEFINED ) {
            out.writeASCII( "/StructParent " );
            out.writeIntAsString( structParentIndex );
            out.write( '\n' );
        }
    }

    /**
     * Gets the PDF name of the color space of this image.
     *
     * @return the Color space
     */
    protected String getColorSpace() {
        return "DeviceRGB";
    }

    @Override
    protected byte[] getData() {
        return data;
    }

    /**
     * Gets the associated Image key of this instance. This can be null, if there is no Image
     * which represents this instance.
     *
     * @return the key of the associated {@link Image}, or null if there is none.
     */
    public @Nullable String getReportKey() {
        return reportKey;
    }
    
    /**
     * Sets the associated Image key of this instance.
     *
     * @param reportKey the key of the associated {@link Image}, or null if there is none.
     */
    public void setReportKey( @Nullable String reportKey ) {
        this.reportKey = reportKey;
    }

    /**
     * Gets the key to be used in a PDF content stream to refer this image.
     *
     * @return the key
     */
    public String getKey() {
        // The key depends on the object ID, so it stays unique within a document.
        return "img" + getObjectIDInt();
    }

    /**
     * Write image data in a subclass specific format.
     *
     * @param data
     *            the data
     */
    protected void setData( byte[] data ) {
        this.data = data;
    }

    /**
     * The width of this image.
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height of this image.
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns true if alpha data is available for this image.
     *
     * @return true if alpha data is available
     */
    public boolean hasAlphaData() {
        return alphaMask != null;
    }

    /**
     * Sets the index for mapping images to an artifact.
     *
     * @param structParentIndex
     *            the structParentIndex to set
     * @see PDFStructTree
     */
    public void setStructParentIndex( int structParentIndex ) {
        this.structParentIndex = structParentIndex;
    }

    /**
     * Raw data for this image.
     */
    private @Nullable byte[] data;

    /**
     * Width of this image.
     */
    private int width;

    /**
     * Height of this image.
     */
    private int height;

    /**
     * The number of components for this image.
     */
    private int components;

    /**
     * The optional alpha mask.
     */
    private PDFAlphaMask alphaMask;

    /**
     * Index which is used to map this image to an artifact in the structure tree.
     *
     * @see #NOT_DEFINED
     */
    private int structParentIndex = NOT_DEFINED;

    /**
     * Key of the associated Image, or null if there is no one.
     * 
     * @see #getReportKey()
     */
    private String reportKey;
    
}
