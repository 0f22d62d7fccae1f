package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.EncodedStreamSource;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Holds an Encoding dictionary with a Differences array based on the WinAnsiEncoding.
 */
public class DifferencesEncoding extends PdfContentObject
{
    private EncodedStreamSource differences;

    /**
     * @param document {@link PdfDocument}
     * @param differences {@link EncodedStreamSource stream} with the differences from the standard font encoding
     */
    public DifferencesEncoding( PdfDocument document, @Nonnull EncodedStreamSource differences )
    {
        super( document, PdfAnnotationKind.ObjectType.DIRECT );
        this.differences = differences;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfContentObject#writeBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream data )
    {
        // Only the codes that differ from WinAnsiEncoding are listed. The source stream supplies
        // the array entries, and this method adds the brackets.
        data.write( FontUtils.getBytes( " /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" ) );
        differences.getEncodingStream().writeTo( data );
        data.write( '\u005D' );
    }
}
