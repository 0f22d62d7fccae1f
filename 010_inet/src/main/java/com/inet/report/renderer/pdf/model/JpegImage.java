package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.JpegFrameInfo;
import com.inet.report.renderer.pdf.writers.JpegReader;
import com.inet.shared.utils.MemoryStream;

/**
 * Represents a <code>JPEG</code> image in a PDF document.
 */
public class JpegImage extends ImageObject
{
    private JpegFrameInfo decoder;

    private JpegImage( PdfDocument document, byte[] data, int w, int h, JpegFrameInfo decoder )
    {
        // The JPEG bytes are kept unchanged and later copied into the stream as they are.
        super( document, data, w, h );
        this.decoder = decoder;
    }

    @Override
    protected void writeExtraDict( MemoryStream out3 )
    {
        super.writeExtraDict( out3 );

        // add the DCT for JPEG decoding
        out3.writeASCII( "/Filter /DCTDecode\n" );
    }

    @Override
    protected boolean isCompressed()
    {
        // Returning false prevents the stream from being compressed a second time.
        return false; // the JpegImage is already compressed
    }

    @Override
    protected String getColorSpaceName()
    {
        // A single-component JPEG is greyscale, a four-component one CMYK. Anything else is declared as RGB.
        if( decoder != null && decoder.getComponents() == 1 )
        {
            return "DeviceGray";
        }
        if( decoder != null && decoder.getComponents() == 4 )
        {
            return "DeviceCMYK";
        }
        return "DeviceRGB";
    }

    /**
     * Create the image object for the PDF, but only, when the image is a JPEG image.
     *
     * @param document the document the image is in
     * @param data raw data of the image
     * @param w width of the image
     * @param h height of the image
     * @return the image object, or <code>null</code> if the image is not a JPEG image.
     */
    public static JpegImage create( PdfDocument document, byte[] data, int w, int h )
    {
        // this is not an actual decoding step of the JPEG image, it only gives the component count for the properties
        // of the image object. The actual data is directly copied to the stream.
        JpegFrameInfo decoder = new JpegReader( data, w, h ).getJpegInfo();
        // When the reader cannot parse the frame info, null is returned so the caller can fall
        // back to another image representation.
        if( decoder != null ) // the image is a valid JPEG. If decoder is null it is an unsupported JPEG
        {
            return new JpegImage( document, data, w, h, decoder );
        }
        return null;
    }
}
