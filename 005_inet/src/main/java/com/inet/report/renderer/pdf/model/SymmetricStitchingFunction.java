package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A stitching function that has one sub function stitched for all steps in a range.
 */
public class SymmetricStitchingFunction extends FunctionBase {
    private FunctionBase subFunction;
    private int bound;

    /**
     * Creates a new {@link SymmetricStitchingFunction}
     *
     * @param doc         the pdf document to which this object will belong to
     * @param subFunction the sub function that will be applied on every stitched function
     * @param bound       the length of ints to be interpolated , both to positive and negative (e.g. on 5 the range
     *                    would be from -5 to 5)
     */
    public SymmetricStitchingFunction( PdfDocument doc, FunctionBase subFunction, int bound ) {
        // The domain is -bound..bound, split into 2*bound unit steps that each run the same sub
        // function.
        super( doc, 3, -bound, bound );
        this.bound = bound;
        this.subFunction = subFunction;
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        super.writeBody( buf );

        // With bound 2 this writes Bounds [-1 0 1], four sub functions and Encode [1 0 0 1 1 0 0
        // 1]. That is one pair per step, so the sub function runs reversed and then forward on
        // alternating steps.
        buf.writeASCII( "/Bounds [" );
        int top = bound;
        int bot = -bound;
        int steps = top - bot;

        for( int i = bot + 1; i < top; i++ ) {
            buf.writeIntAsString( i );
            buf.write( ' ' );
        }
        buf.writeASCII( "]\n" );

        buf.writeASCII( "/Functions [" );

        for( int i = 0; i < steps; i++ ) {
            subFunction.writeContent( buf );
            buf.write( ' ' );
        }
        buf.writeASCII( "]\n" );

        buf.writeASCII( "/Encode [ " );
        for( int i = 0; i < bound; i++ ) {
            buf.writeASCII( "1 0 0 1 " );
        }
        buf.writeASCII( "]\n" );
    }
}
