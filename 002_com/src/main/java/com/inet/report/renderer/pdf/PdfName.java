package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfStreamWriter;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * A String Object that writes a name with a preceding slash.
 */
public class PdfName implements PdfStreamWriter {

    private String text;

    /**
     * @param text
     */
    public PdfName( String text ) {
        this.text = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo( MemoryStream buffer ) {
        buffer.write( '/' );
        PdfNumberWriter.writeName( text, buffer );
    }
}
