package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Base class of functions for shading patterns.
 */
public abstract class FunctionBase extends EncodingObject{

    /**
     * Written as /FunctionType. The subclasses here pass 2 for exponential functions and 3 for
     * stitching functions.
     */
    private int functionType;
    private float domainStart;
    private float domainEnd;

    /**
     * Creates a new {@link FunctionBase}.
     *
     * @param doc          the pdf document
     * @param functionType the type of function
     * @param domainStart  the minimum value of the shader space (usually 0)
     * @param domainEnd    the maximum value of the shader space (usually 1)
     */
    protected FunctionBase( PdfDocument doc, int functionType, float domainStart, float domainEnd ) {
        super( doc, IndirectKind.INDIRECT );
        this.functionType = functionType;
        this.domainStart = domainStart;
        this.domainEnd = domainEnd;
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        buf.writeASCII( "/FunctionType " );
        buf.writeIntAsString( functionType );
        buf.writeASCII( " /Domain [" );
        buf.writeFloatAsString( domainStart );
        buf.write( ' ' );
        buf.writeFloatAsString( domainEnd );
        buf.writeASCII( "]\n" );
    }

}
