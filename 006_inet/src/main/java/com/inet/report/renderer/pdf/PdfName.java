package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A PDF name object: a slash followed by the name, whose characters are written by writeName.
 */
public class PdfName implements PdfWritable
{
    /**
     * The supplied string should contain the name value without the leading
     * slash character because it will be added automatically here.
     *
     * @param name the name.
     */
    public PdfName( String name )
    {
        super();
        this.name = name;
    }

    private String name;

    @Override
    public void writeTo( MemoryStream stream )
    {
        stream.write( '/' );
        PdfStringWriter.writeName( name, stream );
    }
}
