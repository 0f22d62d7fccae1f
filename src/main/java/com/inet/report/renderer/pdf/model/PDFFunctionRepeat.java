package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * <p>
 * Represents the PDF/PostScript Function of Type 3 <br>
 * We create a repeating Function by stitching serveral smaller functions.
 * <b>Note:</b> This Function uses a base Function in order to get Color. Which
 * Color is choosen is specified by the Bounds within the Stitching Function
 *
 * @see PDFFunction
 * @see PDFFunctionGradient
 * @see PDFFunctionStitching
 */
public class PDFFunctionRepeat extends PDFFunction {

    /**
     * Creates a repeating Function with lower and upper Bound
     *
     * @param context
     *            the associated PDF context.
     * @param baseFunction
     *            The function which generates the pattern
     * @param stitches
     *            number of repetitions
     */
    public PDFFunctionRepeat( PDFContext context, PDFFunction baseFunction, int stitches ) {
        // With 3 stitches the domain is [-3, 3], which is split into 6 unit intervals.
        super( context, 3, -stitches, stitches ); // domain --> range

        numberOfStitches = stitches;
        this.baseFunction = baseFunction;
    }

    /**
     * Writes the PDFFunction dictionary into the given MemStream.
     *
     * @param out
     *            the MemStream
     */
    @Override
    protected void writeInternal0( MemoryStream out ) {
        super.writeInternal0( out );

        // the domain -stitches..stitches is split into intervals of length 1
        out.writeASCII( "/Bounds [" );
        // This writes the inner bounds only; for 3 stitches it writes -2 -1 0 1 2, which is 5
        // bounds for 6 functions.
        for( int i = -numberOfStitches + 1, max = numberOfStitches; i < max; i++ ) {
            out.writeIntAsString( i );
            out.write( ' ' );
        }
        out.writeASCII( "]\n" );

        // Function list: the base function once per interval
        out.writeASCII( "/Functions [" );
        // The base function is written inline once for each unit interval, which is 2 × stitches
        // copies.
        int len = 2 * numberOfStitches;
        for( int i = 0; i < len; i++ ) {
            baseFunction.writeDirect( out );
            out.write( ' ' );
        }
        out.writeASCII( "]\n" );

        // Encode list
        out.writeASCII( "/Encode [ " );
        // Each pair "1 0 0 1" maps one interval reversed and the next one forward, so the pattern
        // mirrors itself; this gives 2 × stitches pairs, one for each function.
        for( int i = 0; i < numberOfStitches; i++ ) {
            // one reversed and one forward encoding for each pair of intervals
            out.writeASCII( "1 0 0 1 " );
        }
        out.writeASCII( "]\n" );

    }

    private PDFFunction baseFunction;

    private int numberOfStitches;

}
