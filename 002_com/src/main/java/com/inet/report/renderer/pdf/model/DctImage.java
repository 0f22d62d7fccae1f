/*
 * Wraps bytes that are already DCT (JPEG) encoded as a PDF image XObject, adding the DCTDecode
 * filter so readers decode the stream as JPEG.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

public class DctImage extends ImageXObject
{
    public DctImage( PdfDocument doc, byte[] imageBytes, int width, int height )
    {
        super( doc, imageBytes, width, height );
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        out.writeASCII( "/Filter /DCTDecode\n" );
    }

    @Override
    protected boolean isRawEncodable()
    {
        return false;
    }

}
