/*
 * Holds raw name text and writes it as a PDF name token: a slash followed by the text as written
 * by PdfValueWriter.writeName.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.Writable;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A simple serializable PDF name token.
 */
public class PdfName implements Writable
{

    private String text;

    public PdfName( String text )
    {
        this.text = text;
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        // The slash marker is written here rather than stored in text.
        stream.write( '/' ); //NON-NLS
        PdfValueWriter.writeName( text, stream );
    }
}
