package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Like a Stream, but with different dictionary entries
 */
public class SoftMask extends StreamObject {

    /**
     * Returned as is by getData, so it stays null until setData is called.
     */
    private byte[] data;

    private int width;

    private int height;

    /**
     * @param document the document
     */
    public SoftMask( PdfDocument document ) {
        super( document, ObjectKind.INDIRECT );
    }

    @Override
    protected void writeExtraDict( MemoryStream ms ) {
        // A single 8-bit gray channel, one sample per pixel; width and height write as 0 until
        // set.
        ms.writeASCII( "/BitsPerComponent 8\n/Type /XObject\n/Subtype /Image\n" + "/Width " + width + "\n" + "/Height "
                + height + "\n" + "/ColorSpace /DeviceGray\n" );
    }

    @Override
    protected byte[] getData() {
        return data;
    }

    /**
     * Set the data
     * 
     * @param data the data
     */
    public void setData( byte[] data ) {
        this.data = data;
    }

    /**
     * Set the Width
     * 
     * @param width the width
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * Set the height
     * 
     * @param height the height 
     */
    public void setHeight( int height ) {
        this.height = height;
    }

}
