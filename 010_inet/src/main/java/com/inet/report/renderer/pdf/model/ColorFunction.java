/*
 * Writes a PDF type 2 function over the domain 0 to 1 that interpolates between a start colour and
 * an end colour, given as /C0 and /C1 RGB arrays.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

public class ColorFunction extends PdfFunction {

    private Color[] colors;

    public ColorFunction( PdfDocument document, Color startColor, Color endColor ) {
        super( document, 2, 0, 1 );
        this.colors = new Color[] { startColor, endColor };
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        super.writeContent( ms );

        // /N 1 makes the interpolation linear. Each channel is divided by 255, so red 255 becomes
        // 1.0 and 128 becomes about 0.502.
        ms.writeASCII( "/N 1\n" );
        for( int i = 0; i < colors.length; i++ ) {
            ms.writeASCII( " /C" + i + " [" );
            ms.writeFloatAsString( colors[i].getRed() / 255f );
            ms.write( 32 );
            ms.writeFloatAsString( colors[i].getGreen() / 255f );
            ms.write( 32 );
            ms.writeFloatAsString( colors[i].getBlue() / 255f );
            // Byte 93 is the ASCII ']' that closes the colour array.
            ms.write( 93 );
            ms.write( '\n' );
        }
    }

}
