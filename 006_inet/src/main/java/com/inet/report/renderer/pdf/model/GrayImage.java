package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * This stream objects use for write image data to the pdf file.
 */
public class GrayImage extends PdfStreamObject
{
    private int width;

    private int height;

    private byte[] data;

    /**
     * @param document not null
     */
    public GrayImage( PdfDocument document )
    {
        super( document, ObjectType.INDIRECT );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeImageBody( MemoryStream sb )
    {
        // One 8-bit DeviceGray sample per pixel, so the image data must describe width * height
        // bytes. For example, a 4 x 3 image needs 12 bytes.
        sb.writeASCII( "/BitsPerComponent 8\n" +//
                       "/Type /XObject\n" +//
                       "/Subtype /Image\n" +//
                       "/Width " + width + "\n" +//
                       "/Height " + height + "\n" +//
                       "/ColorSpace /DeviceGray\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] takeData()
    {
        // Returns the array passed to setData, not a copy.
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData( byte[] data )
    {
        this.data = data;
    }

    /**
     * @param width the width to set
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * @param height the height to set
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

}
