package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * The transparent part of an image as a grayscale image XObject
 */
public class PDFAlphaMask extends PDFAbstractStream
{

    /**
     * One gray byte per pixel, since the dictionary declares 8 bits and DeviceGray: a 100x50 mask
     * needs 5000 bytes.
     */
    private byte[] data;
    private int width;
    private int height;
    
    /**
     * Create an empty transparent part of an image
     *
     * @param context the context of the document
     */
    public PDFAlphaMask( PDFContext context )
    {
        super( context, PDFObject.Type.INDIRECT );
    }

    /**
     * Width and height must be set before writing; if they are not set, 0 is written.
     */
    @Override
    protected void writeDictionary( MemoryStream out )
    {
        out.writeASCII( "/BitsPerComponent 8\n" ); //NOT_LOCALIZABLE      
        out.writeASCII( "/Type /XObject\n" ); //NOT_LOCALIZABLE
        out.writeASCII( "/Subtype /Image\n" ); //NOT_LOCALIZABLE
        out.writeASCII( "/Width " + width + "\n" ); //NOT_LOCALIZABLE
        out.writeASCII( "/Height " + height + "\n" ); //NOT_LOCALIZABLE
        out.writeASCII( "/ColorSpace /DeviceGray\n" ); //NOT_LOCALIZABLE       
    }

    @Override
    protected byte[] getData()
    {
        return data;
    }

    public void setData( byte[] data )
    {
        this.data = data;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public void setHeight( int height )
    {
        this.height = height;
    }
}
