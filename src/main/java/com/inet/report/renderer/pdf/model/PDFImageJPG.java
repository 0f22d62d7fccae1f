package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.JpegData;
import com.inet.report.renderer.pdf.writers.JpegReader;
import com.inet.report.util.MemoryStream;

/**
 * A PDFImage using JPG data, if the data is possible to be written as it is.
 */
public class PDFImageJPG extends PDFImage {

    private PDFImageJPG( PDFContext context, byte[] dataArray, int widthArg, int heightArg, JpegData dataArg ) {
        super( context, dataArray, widthArg, heightArg );
        // This field shadows the parent's raw byte data; the parent keeps the JPEG bytes, and this
        // object holds the parsed header.
        data = dataArg;
    }

    @Override
    protected void writeDictionary( MemoryStream os ) {
        super.writeDictionary( os );
        // The JPEG bytes are passed through as they are, so the DCT filter replaces the usual
        // compression, which isCompression switches off.
        os.writeASCII( "/Filter /DCTDecode\n" );
    }

    @Override
    protected boolean isCompression() {
        return false;
    }

    @Override
    protected String getColorSpace() {
        // A single channel means a grayscale JPEG and four channels a CMYK JPEG; everything else is
        // treated as RGB.
        if( data != null && data.getChannelCount() == 1 ) {
            return "DeviceGray";
        }
        if( data != null && data.getChannelCount() == 4 ) {
            return "DeviceCMYK";
        }
        return "DeviceRGB";
    }

    /**
     * Creates an image from the JPG data.
     *
     * @return the image, or null if the data can not be read
     */
    public static PDFImageJPG getInstance( PDFContext context, byte[] dataArray, int width, int height ) {
        JpegData dataArg = new JpegReader( dataArray, width, height ).getData();
        // When the JPEG cannot be read, null is returned so the caller can fall back to another
        // image path.
        if( dataArg != null ) {
            return new PDFImageJPG( context, dataArray, width, height, dataArg );
        }
        return null;
    }

    private JpegData data;
}
