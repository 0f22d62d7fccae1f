package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.Color;

/**
 * <p>
 * Represents the PDF/PostScript Function of Type 2 <br>
 * For the gradient we just need some parameters. In the PDF the gradient have
 * the End Points printed in color on the beginning and on the end of the
 * gradient line. <br>
 * We paint the color of the first index in the { @link #colors} Array on the
 * first point and the color of the last index in the { @link #colors} Array on
 * the last point. No matter how much elements are in { @link #colors} The
 * domain is fixed by the parent.
 *
 * @see PDFFunction
 */
public class PDFFunctionGradient extends PDFFunction {

    /**
     * Creates a minimal gradient using just 2 colors.
     *
     * @param context
     *            the associated PDF context.
     * @param c1
     *            the first color of the gradient
     * @param c2
     *            the second color of the gradient
     */
    public PDFFunctionGradient( PDFContext context, Color c1, Color c2 ) {
        // This is type 2 (exponential) with domain [0, 1]; with N 1 the interpolation between C0
        // and C1 is linear.
        super( context, 2, 0, 1 );
        colors = new Color[] { c1, c2 };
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

        // linear interpolation exponent
        out.writeASCII( "/N 1\n" );

        // Each colour channel is scaled from 0..255 to 0..1, for example red 255 becomes 1.0 and
        // 128 becomes about 0.502.
        for( int i = 0; i < colors.length; i++ ) {
            out.writeASCII( " /C" + i + " [" );
            out.writeFloatAsString( colors[i].getRed() / 255f );
            out.write( ' ' );
            out.writeFloatAsString( colors[i].getGreen() / 255f );
            out.write( ' ' );
            out.writeFloatAsString( colors[i].getBlue() / 255f );
            out.write( ']' );
            out.write( '\n' );
        }
    }

    /**
     * The Colors used for mapping
     */
    private Color colors[];
}
