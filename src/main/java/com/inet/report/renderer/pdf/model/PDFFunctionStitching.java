package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Implements a PDFFunction with several sub-functions which are combined into
 * one by stitching
 *
 * @see PDFFunction
 */
public class PDFFunctionStitching extends PDFFunction {
    /**
     * Creates a stitching function
     *
     * @param context
     *            the associated PDF context.
     * @param functions
     *            the several functions involved
     * @param encode
     *            the bounds between the functions, one less than functions
     */
    public PDFFunctionStitching( PDFContext context, PDFFunction[] functions, float[] encode ) {
        super( context, 3, 0, 1 ); // domain --> range
        // The stitching function needs exactly one bound fewer than it has functions, otherwise it
        // fails immediately with IllegalArgumentException.
        if( functions.length - 1 != encode.length ) {
            throw new IllegalArgumentException();
        }
        this.functions = functions;
        bounds = encode;
    }

    @Override
    protected void writeInternal0( MemoryStream out ) {

        super.writeInternal0( out );

        // Bounds basically contains events that determines which
        // function
        // is appropriate to solve the input --> output domain.
        out.writeASCII( "/Bounds [" );
        for( float element : bounds ) {
            out.writeFloatAsString( element );
            out.write( ' ' );
        }
        out.writeASCII( "]\n" );

        // Function list
        out.writeASCII( "/Functions [" );
        for( PDFFunction function : functions ) {
            function.writeDirect( out );
            out.write( ' ' );
        }
        out.writeASCII( "]\n" );

        // Encode list
        out.writeASCII( "/Encode [ " );
        // Every sub-function gets the encoding 0 1, so each one sees its own part of the domain
        // mapped to [0, 1].
        for( int i = 0; i < functions.length; i++ ) {
            out.writeASCII( "0 1 " );
        }
        out.writeASCII( "]\n" );
    }

    private PDFFunction[] functions;

    private float bounds[];
}
