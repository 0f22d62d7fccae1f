package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Represents a function which repeats another function several times over the domain <code>[-count, count]</code>.
 */
public class RepeatedStitchFunction extends PdfFunction
{
    private int count;

    private PdfFunction function;

    /**
     * @param document the document where the function is created
     * @param function the function to repeat
     * @param count how many times to repeat the function in each direction
     */
    public RepeatedStitchFunction( PdfDocument document, PdfFunction function, int count )
    {
        // The function type is 3 (stitching) and its domain is [-count, count], so each unit
        // interval gets one copy of the repeated function.
        super( document, 3, -count, count );
        this.count = count;
        this.function = function;
    }

    @Override
    protected void writeContent( MemoryStream out3 )
    {
        super.writeContent( out3 );
        out3.writeASCII( "/Bounds [" );
        // Inner bounds are every integer strictly between -count and count. For example, count 2
        // gives bounds -1 0 1, which makes four sections.
        int start = -count;
        int end = count;
        for( int i = start + 1; i < end; ++i )
        {
            out3.writeIntAsString( i );
            out3.write( ' ' );
        }
        out3.writeASCII( "]\n" );
        out3.writeASCII( "/Functions [" );
        // There must be one sub-function per section: 2 * count entries, one more than the number
        // of bounds.
        int cnt = end - start;
        for( int i = 0; i < cnt; ++i )
        {
            // The same function object is written for every section, so each section references
            // the same definition.
            function.writeTo( out3 );
            out3.write( ' ' );
        }
        out3.writeASCII( "]\n" );
        out3.writeASCII( "/Encode [ " );
        for( int i = 0; i < count; ++i )
        {
            out3.writeASCII( "1 0 0 1 " );
        }
        out3.writeASCII( "]\n" );
    }

}
