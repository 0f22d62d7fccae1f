package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.FontEncoding;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Create a "Differences" entity in the document. This is used to substitute characters on postions to other "symbols".
 */
public class DifferencesEncoding extends PdfStreamObject {

    private FontEncoding glyphNames;

    /**
     * @param pdf the document
     * @param glyphNames the source of the differences
     */
    public DifferencesEncoding(PdfDocument pdf, @Nonnull FontEncoding glyphNames) {
        // This is written inline into the font dictionary. The array holds WinAnsiEncoding as the
        // base, and only the positions listed by the source are replaced.
        super(pdf, PdfObject.WriteMode.DIRECT);
        this.glyphNames = glyphNames;
    }

    @Override
    protected void writeExtraEntries(MemoryStream ms) {
        ms.write(FontBytes.getBytes(" /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [")); //$NON-NLS-1$
        // The source writes the entries between the brackets, so its output must already be valid
        // Differences array content.
        glyphNames.getDifferences().writeTo(ms);
        ms.write(']');
    }
}
