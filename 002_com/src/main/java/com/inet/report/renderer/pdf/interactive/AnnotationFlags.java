/*
 * Writes a flag value inline: a non-zero value emits /A<</Flags, the number and a newline, while
 * zero writes nothing, e.g. 4 gives /A<</Flags 4.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.util.MemoryStream;

public class AnnotationFlags extends PdfObject {

    private int flags;

    public AnnotationFlags( PdfDocument pdf, int flags ) {
        super( pdf, PdfObject.WriteMode.DIRECT );
        this.flags = flags;
    }

    @Override
    protected void writeBody( MemoryStream stream ) {
        if( flags != 0 ) {
            stream.writeASCII( "/A<</Flags " + flags );
            stream.write( '\n' );
        }
    }
}
