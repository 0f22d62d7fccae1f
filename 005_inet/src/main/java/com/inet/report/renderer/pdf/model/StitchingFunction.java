package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A function that stitches multiple function together.
 */
public class StitchingFunction extends FunctionBase {

    private FunctionBase[] functions;
    private float[] bounds;

    /**
     * Creates a new {@link StitchingFunction}
     *
     * @param doc       the pdf document
     * @param functions the functions to stitch together
     * @param bounds    the bounds for each function
     */
    public StitchingFunction( PdfDocument doc, FunctionBase[] functions, float[] bounds ) {
        super( doc, 3, 0.0f, 1.0f );
        // Stitching needs one bound fewer than functions. For example, three functions with bounds
        // [0.3 0.7] cover 0..0.3, 0.3..0.7 and 0.7..1.
        if( functions.length - 1 != bounds.length ) {
            throw new IllegalArgumentException();
        }
        this.functions = functions;
        this.bounds = bounds;
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        super.writeBody( buf );

        buf.writeASCII( "/Bounds [" );
        for( float bound : bounds ) {
            buf.writeFloatAsString( bound );
            buf.write( ' ' );
        }
        buf.writeASCII( "]\n" );

        buf.writeASCII( "/Functions [" );
        for( FunctionBase function : functions ) {
            function.writeContent( buf );
            buf.write( ' ' );
        }
        buf.writeASCII( "]\n" );

        buf.writeASCII( "/Encode [ " );
        // Each sub function gets one Encode pair, so it sees its own part of the domain mapped to
        // 0..1.
        for( int i = 0; i < functions.length; i++ ) {
            buf.writeASCII( "0 1 " );
        }
        buf.writeASCII( "]\n" );
    }

}
