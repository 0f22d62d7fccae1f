package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * This function allows combining two or more other functions to a new function. The domain of the resulting function is
 * divided into sections. <code>[a,b], (b,c], (c,d], ...</code>, and every section is mapped by a given function. The
 * borders of the sections are set by the bounds.
 */
public class StitchFunction extends PdfFunction
{
    private PdfFunction[] functions;

    private float[] bounds;

    /**
     * Initialize the function so that it can be written later with {@link #writeTo(MemoryStream)}.
     * 
     * @param document the document where the function is created
     * @param functions the sub-function to combine. The length of array must be one larger than the array length of the
     *            parameter <code>bounds</code>
     * @param bounds the inner bounds. The domain of the function is divided into framents!
     */
    public StitchFunction( PdfDocument document, PdfFunction[] functions, float[] bounds )
    {
        // The function type is 3 (stitching) with domain [0, 1], so the bounds are expected to lie
        // inside that range.
        super( document, 3, 0, 1 );
        // A stitching function needs exactly one more sub-function than inner bounds. For example,
        // bounds {0.5} needs two functions.
        if( functions.length - 1 != bounds.length )
        {
            throw new IllegalArgumentException();
        }
        this.functions = functions;
        this.bounds = bounds;
    }

    @Override
    protected void writeContent( MemoryStream out3 )
    {
        super.writeContent( out3 );
        out3.writeASCII( "/Bounds [" );
        for( float bound : bounds )
        {
            out3.writeFloatAsString( bound );
            out3.write( ' ' );
        }
        out3.writeASCII( "]\n" );
        out3.writeASCII( "/Functions [" );
        for( PdfFunction function : functions )
        {
            function.writeTo( out3 );
            out3.write( ' ' );
        }
        out3.writeASCII( "]\n" );
        // Each section is encoded to "0 1", which maps its part of the domain onto the full [0, 1]
        // input of its sub-function.
        out3.writeASCII( "/Encode [ " );
        for( int i = 0; i < functions.length; ++i )
        {
            out3.writeASCII( "0 1 " );
        }
        out3.writeASCII( "]\n" );
    }
}
