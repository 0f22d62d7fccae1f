/*
 * Writes a PDF name as a slash followed by the name text, whose bytes PdfWriterUtils.writeName
 * produces, into the given MemoryStream.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

public class NameObject implements PdfWritable {

    private String name;

    public NameObject( String name ) {
        this.name = name;
    }

    @Override
    public void writeTo( MemoryStream out ) {
        out.write( '/' );
        PdfWriterUtils.writeName( name, out );
    }

}
