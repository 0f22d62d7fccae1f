/*
 * Base class for PDF function dictionaries. It stores a function type and the two domain bounds
 * and writes them as /FunctionType and /Domain; subclasses call this first and then add their own
 * entries. Every instance is created as an indirect object.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A PdfDictionary for a FunctionType.
 */
public abstract class PdfFunction extends DictionaryObject {

    private int functionType;

    private float domainStart;

    private float domainEnd;

    protected PdfFunction( PdfDocument document, int functionType2, float domainStart2, float domainEnd2 ) {
        super( document, ObjectKind.INDIRECT );
        this.functionType = functionType2;
        this.domainStart = domainStart2;
        this.domainEnd = domainEnd2;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        ms.writeASCII( "/FunctionType " );
        ms.writeIntAsString( functionType );
        ms.writeASCII( " /Domain [" );
        ms.writeFloatAsString( domainStart );
        // Byte 32 is an ASCII space that separates the lower and upper domain bounds.
        ms.write( 32 );
        ms.writeFloatAsString( domainEnd );
        ms.writeASCII( "]\n" );
    }
}
