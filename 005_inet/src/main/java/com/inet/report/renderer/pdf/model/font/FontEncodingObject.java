package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.HasEncodingDifferences;
import com.inet.report.renderer.pdf.model.EncodingObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Holds an encoding based on the "WinAnsiEncoding" with a list of differences.
 */
public class FontEncodingObject extends EncodingObject {

    private HasEncodingDifferences differences;

    /**
     * Creates new {@link FontEncodingObject}.
     * 
     * @param doc {@link PdfDocument}
     * @param differences the used differences
     */
    public FontEncodingObject( PdfDocument doc, @Nonnull HasEncodingDifferences differences ) {
        // Uses IndirectKind.DIRECT, unlike the other font objects here, which use INDIRECT_FOOT.
        super( doc, IndirectKind.DIRECT );
        this.differences = differences;
    }

    @Override
    protected void writeContent( MemoryStream oos ) {
        // The difference entries override WinAnsiEncoding codes. The closing bracket must follow
        // them.
        oos.write( FontUtils.getBytes( " /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" ) );
        differences.getDifferences().writeTo( oos );
        oos.write( ']' );
    }
}
