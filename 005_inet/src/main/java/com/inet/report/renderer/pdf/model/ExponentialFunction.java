package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

/**
 * A pdf function that interpolates between two colors.
 */
public class ExponentialFunction extends FunctionBase {

    /**
     * Always exactly two entries, written as C0 and C1. Their alpha is never written.
     */
    private Color[] colors;

    /**
     * Creates a new function that interpolates between the two given colors.
     *
     * @param doc the pdf document
     * @param left the left color
     * @param right the right color
     */
    public ExponentialFunction( PdfDocument doc, Color left, Color right ) {
        super( doc, 2, 0.0f, 1.0f );
        colors = new Color[] { left, right };
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        super.writeBody( buf );
        // N 1 makes the interpolation linear between C0 and C1 over the domain 0..1.
        buf.writeASCII( "/N 1\n" );
        for( int i = 0; i < colors.length; i++ ) {
            buf.writeASCII( " /C" + i + " [" );
            // Components are scaled from 0..255 to 0..1, so 255 becomes 1.0 and 128 about 0.502.
            buf.writeFloatAsString( colors[i].getRed() / 255.0f );
            buf.write( ' ' );
            buf.writeFloatAsString( colors[i].getGreen() / 255.0f );
            buf.write( ' ' );
            buf.writeFloatAsString( colors[i].getBlue() / 255.0f );
            buf.write( ']' );
            buf.write( '\n' );
        }
    }
}
