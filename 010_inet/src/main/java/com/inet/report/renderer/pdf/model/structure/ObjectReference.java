/*
 * Writes an object-reference dictionary that ties an annotation or form field, given as its
 * reference bytes, to the page it sits on, so that a structure element can list it as a kid.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

public class ObjectReference implements PdfWritable
{
    private byte[] objBytes;

    private PdfPage page;

    protected ObjectReference( byte[] objBytes , PdfPage page )
    {
        this.objBytes = objBytes;
        this.page = page;
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        stream.writeASCII( "<</Type/OBJR" );
        stream.writeASCII( "/Pg " );
        stream.write( page.getReference() );
        stream.writeASCII( "/Obj " );
        stream.write( objBytes );
        stream.writeASCII( ">>" );
    }
}
